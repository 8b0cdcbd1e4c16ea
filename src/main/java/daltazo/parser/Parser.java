package daltazo.parser;

import daltazo.managers.SystemManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * 
 * Class to parse CLI color data files.
 * It reads the header to find the LAB_L, LAB_A and LAB_B columns and returns
 * an array with the (l,a,b) values of every color set.
 */

public class Parser {

	private BufferedReader in = null;	// File reader
	private int indexLab_L;				// Index of Lab_L of the read line
	private int indexLab_A;				// Index of Lab_A of the read line
	private int indexLab_B;				// Index of Lab_B of the read line
	private int nFields = 0; 			// # of columns
	private int nSets = 0; 				// # of color sets
	private float[] array=null; 		// Array of color sets
	private String data = new String(); // Temporal buffer to read and Parse
	private String fileName;			// File Name

	/**
	 * Constructor
	 *
	 * @param  file  	File name with extension
	 */
	public Parser(String file) {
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
		if(in==null)
			return false;
		boolean result=parseHeaderData();
		if(result){
			parseData();
			// A bad number leaves no data, and that is no success.
			result=array!=null;
		}
		try{
			in.close();
		}
		catch(IOException e){};
		return result;
	}

	/**
	 * Parse the header of the given color data file (.cli).
	 */
	private boolean parseHeaderData() {

		int index = 0; // Index of the tokens.
	    boolean loop = true;

	    try {

		    do {

		    	// Check for loop end.
		        if (data.startsWith("NUMBER_OF_FIELDS")) { 
	        		// Everything after the first space is taken as the count, so "NUMBER_OF_FIELDS
	        		// 12" gives 12; a line with no space makes indexOf return -1 and substring
	        		// throws.
	        		data = data.substring(data.indexOf(" "));
	            	nFields = Integer.parseInt(data.trim());
					// Each branch must read the next line itself or the loop would test the same
					// line forever; lines are upper-cased and trimmed so startsWith matches
					// regardless of case or indentation.
					data = in.readLine();
					if (data != null) 
						data = data.toUpperCase().trim();
		        } 
		        else if (data.startsWith("BEGIN_DATA_FORMAT")) {
		        	// Leaves data holding the last token of the format block, which matches no
		        	// keyword, so the else branch reads the next line.
		        	if (!parseBEGIN_DATA_FORMAT())
		            	return false;
		        } 
		        else if (data.startsWith("NUMBER_OF_SETS")) {
		        	// "NUMBER_OF_SETS" is tested after "NUMBER_OF_FIELDS" but neither is a prefix
		        	// of the other; nSets sizes the result array in parseData.
		        	data = data.substring(data.indexOf(" "));
		            nSets = Integer.parseInt(data.trim());
		            data = in.readLine();
		            if (data != null)
		            	data = data.toUpperCase().trim();
		        } 
		        else if (data.startsWith("BEGIN_DATA"))
		            loop = false;
		        else {
		        	data = in.readLine();
		        	if (data != null)
		        		data = data.toUpperCase().trim();
		        }
		    } while (loop);
	    }
	    catch(Exception e) {
	    	SystemManager.displayError("Error","IO error");
	    	return false;
	    }

	    return true;
	}

	/**
	 * Parse the data format of the given color data file (.cli).
	 */
	private boolean parseBEGIN_DATA_FORMAT() {

        int index=0;
        try {

        	// The first line after BEGIN_DATA_FORMAT starts the field list; further lines up to
        	// END_DATA_FORMAT are appended with a space so the tokens stay separate.
        	data = in.readLine();
        	if (data != null)
        		data = data.toUpperCase().trim();

        	String buffer = in.readLine();
        	if (buffer != null)
        		buffer = buffer.toUpperCase().trim();

        	while (!buffer.startsWith("END_DATA_FORMAT")){
        		data = data + " " + buffer;
        		buffer = in.readLine();
        		if (buffer != null)
        			buffer = buffer.toUpperCase().trim();
        	}
        } 
        catch (IOException e) {}

        // Token position equals column position in each data row, e.g. "SAMPLE_ID LAB_L LAB_A
        // LAB_B" gives indices 1, 2 and 3.
        StringTokenizer st = new StringTokenizer(data);
        // -1 marks a column not found; all three must be present for the header to be accepted.
        indexLab_L = indexLab_A = indexLab_B = -1;

        while (st.hasMoreTokens()) {

        	data = st.nextToken();

        	if (data.equalsIgnoreCase("LAB_L"))
        		indexLab_L=index;
            else if (data.equalsIgnoreCase("LAB_A"))
            	indexLab_A=index;
            else if (data.equalsIgnoreCase("LAB_B"))
            	indexLab_B=index;
        	index++;
        }
	    if (indexLab_L!=-1 && indexLab_A!=-1 && indexLab_B!=-1)
	    	return true;

	    SystemManager.displayError("Error","Color data not found in file.");
	    return false;
	}

	/**
	 * Parse the data of the given color data file (.cli).
	 */
	private void parseData() {

		int index = 0;
		int indexArray = 0;
		// Three floats per set, stored as [L, a, b] for set 0, then set 1, and so on.
		float[] tmpArray = new float[nSets*3];

		try {

			String line = in.readLine();
			if (line!=null)
				line=line.toUpperCase().trim();
			// Reading stops at END_DATA or at the end of the file; more rows than nSets are an
			// error, like a bad number.
			while (line != null && !line.startsWith("END_DATA")) {

				try {

					// Blank lines and lines starting with '#' are comments and do not count as sets.
					if (line.length()==0 || line.charAt(0)=='#'){
						line = in.readLine();
						if (line!=null)
        		    	line=line.toUpperCase().trim();
						continue;
					}

					StringTokenizer st = new StringTokenizer(line);
					int indexToken=0;
					while (st.hasMoreTokens()) {
						String tmp=st.nextToken();
						if (indexToken==indexLab_L)
							tmpArray[indexArray]=Float.parseFloat(tmp);
						else if (indexToken==indexLab_A)
							tmpArray[indexArray + 1]=Float.parseFloat(tmp);
						else if (indexToken==indexLab_B)
							tmpArray[indexArray + 2]=Float.parseFloat(tmp);
						indexToken++;
					}

					index++;
					// Each row advances the write position by three, e.g. the fourth row writes
					// from offset 9.
					indexArray=index * 3;
					line = in.readLine();
					if (line!=null)
        		    	line=line.toUpperCase().trim();
				}
				catch(NumberFormatException | ArrayIndexOutOfBoundsException e) {
					SystemManager.displayError("Error","Internal parser error");
					// A bad number discards all data, so getData returns null instead of a partial
					// array.
					tmpArray = null;
					break;
				}
			}
		}
		catch(IOException e) {
			SystemManager.displayError("Error","IO error");
		}

		array = tmpArray;
	}

	/**
	 * Returns the Array of color values in Lab space.
	 */
	public float[] getData(){	
		return array;
	}
	
	/**
	 * Returns the number of samples (numbers of sets) in the data array.
	 *
	 * @return		number of sets
	 */
	public int getLength(){	
		// Taken from the header, not from the number of rows read.
		return nSets;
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
