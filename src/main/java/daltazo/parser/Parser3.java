package daltazo.parser;

import daltazo.managers.SystemManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * 
 * Class to parse mdd color data files.
 * It reads the color data values as [a, b, L] and returns an 
 * array with the color values stored as [L, a, b].
 */

public class Parser3 {

	private BufferedReader in = null;	// File reader
	private float[] array; 				// Array of color sets
	private String fileName;			// File Name

	/**
	 * Constructor
	 *
	 * @param  file  	File name with extension
	 */
	public Parser3(String file) {
        // Open input file.
        in=openFile(file);
	}

	/**
	 * Opens the given file, creates a stream reader and return it.
	 *
	 * @param  file  	File name with extension (may be a real path)
	 */
	private BufferedReader openFile(String file) {
		
		try {
			BufferedReader in =  new BufferedReader
									(new InputStreamReader(new FileInputStream(file)));
			this.fileName = file;
			return in;
		}
  	    catch (FileNotFoundException e) {
			SystemManager.displayError("Error","File not found");
			return null;
	    }
	}

	/**
	 * Parse the given color data file.
	 */
	public boolean parse() {
		boolean ret = false;
		if(in==null)
			return ret;
		ret = parseData();
		try{
			in.close();
		}
		catch(IOException e){};
		return ret;
	}

	/**
	 * Parse the data of the given color data file (mdd).
	 * Reading stops at the first line that cannot be parsed or at the end of the file.
	 */
	private boolean parseData() {

		try{
			float[] abL;
			ArrayList list=new ArrayList();

			try{
				for(;;){
					// The loop only ends by an exception: at end of file readLine returns null and
					// the tokenizer throws, which is how reading normally stops.
					String line=in.readLine();
					StringTokenizer st=new StringTokenizer(line);
					abL=new float[3];
					abL[0]=Float.parseFloat(st.nextToken());
					abL[1]=Float.parseFloat(st.nextToken());
					abL[2]=Float.parseFloat(st.nextToken());
					list.add(abL);
				}
			}
			catch(Exception e){
				// The catch is the normal exit; rows read before the failing line are kept.
				if(list.size()>0){
					array=new float[list.size()*3];
					for(int i=0;i<list.size();i++){
						// File order is [a, b, L]; it is stored as [L, a, b], so element 0 of each
						// row goes to offset +1 and element 2 to offset 0.
						array[i*3+1]=((float[])list.get(i))[0];
						array[i*3+2]=((float[])list.get(i))[1];
						array[i*3]=((float[])list.get(i))[2];
						}
					}
				else
					return false;
			}
		}
		catch(Exception e){
			return false;
		}

		return true;
	}

	/**
	 * Returns the Array of color values in Lab space.
	 */
	public float[] getData(){	
		return array;
	}

	/**
	 * Displays the elements of the Array.
	 */
	public void displayArray() {

		int numArrays=array.length/3;
		System.out.println("ArrayLen: "+numArrays);
		int i=0;
		for(int j=0;j<numArrays;j++,i=j*3)
			System.out.println(j+": "+array[i]+", "+array[i+1]+", "+array[i+2]);
   	}

}
