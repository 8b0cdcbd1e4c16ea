package daltazo.parser;

import daltazo.managers.SystemManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * 
 * Class to parse color data files with RGB and (l,a,b) columns.
 * It reads the values from RGB and (l,a,b) and returns two arrays
 * with the color information.
 */

public class Parser2 {

	private RandomAccessFile in = null; // File reader
	private int[] arrayRGB=null; 		// Array of color sets
	private float[] arrayLab=null;
	private String fileName;			// File Name

	public Parser2(String file){
        // Open input file.
		in=openFile(file);
		if(in!=null) {
			parse();
			try{
				in.close();
			}
			catch(IOException e){}
		}
	}

	private RandomAccessFile openFile(String file) {
		try{
			RandomAccessFile in =  new RandomAccessFile(file,"r");
			this.fileName = file;
			return in;
		}
  	    catch (FileNotFoundException e){
			SystemManager.displayError("Error","File not found");
			return null;
	    }
	}

	public boolean parse() {

		try{

			// A file shorter than 300 bytes is read from its start.
			in.seek(Math.max(0, in.length()-300)); // Read only the tail of the file to find its last line
			String previousLine=null;
			String line=in.readLine();
			while(line!=null){
				previousLine=line;
				try{
					line=in.readLine();
				}
				catch(IOException e){
					line=null;
				}
			}


			// The first token of the last line is taken as the highest set number; with numbering
			// from 0 that gives nSets+1 rows, hence the (nSets+1) sizes below.
			StringTokenizer st=new StringTokenizer(previousLine);
			try {
				int nSets=Integer.parseInt(st.nextToken());
				arrayRGB=new int[(nSets+1) * 3];
				arrayLab=new float[(nSets+1) * 3];
				// Rows are then read from the start of the file, so the data must begin on the
				// first line with no header.
				in.seek(0);
				for(int i=0; i<nSets+1; i++){
					line=in.readLine();
					st=new StringTokenizer(line);
					// Columns after the first are R, G, B, then L, a, b; fewer tokens, or fewer
					// rows, are a wrong format like a bad number.
					st.nextToken(); //skip the first column
					arrayRGB[i*3]=Integer.parseInt(st.nextToken());
					arrayRGB[i*3+1]=Integer.parseInt(st.nextToken());
					arrayRGB[i*3+2]=Integer.parseInt(st.nextToken());
					arrayLab[i*3]=Float.parseFloat(st.nextToken());
					arrayLab[i*3+1]=Float.parseFloat(st.nextToken());
					arrayLab[i*3+2]=Float.parseFloat(st.nextToken());
				}
			}catch (NumberFormatException | NullPointerException | NoSuchElementException e){
				SystemManager.displayError("Error","Internal parser error. Probably wrong file format");
				arrayRGB=null;
				arrayLab=null;
				return false;
			}
		}
		catch(IOException e){
			arrayRGB=null;
			arrayLab=null;
			return false;
		}
		return true;
	}

	public int[] getRGBData(){
		return arrayRGB;
	}

	public float[] getLabData(){
		return arrayLab;
	}

	public void displayLab(){
		int numArrays;
		if(arrayLab!=null){
			numArrays=arrayLab.length/3;
			for(int i=0;i<numArrays;i++)
				System.out.println(i+": "+arrayLab[i*3]+" , "+arrayLab[i*3+1]+" , "+arrayLab[i*3+2]);
		}
   	}
}
