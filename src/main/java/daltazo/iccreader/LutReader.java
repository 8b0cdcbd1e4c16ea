package daltazo.iccreader;

import daltazo.managers.SystemManager;
import daltazo.utils.RandomAccessFileWrapper;

import javax.vecmath.Matrix3f;

/**
 * This class reads a lut8 or lut16 tag (e.g. the gamut tag) from an ICC profile.<br>
 * It gets a file wrapper and the tag offset, which will be used to initialize
 * the class. <code>getOutput()</code> looks up the stored tables without
 * interpolation.
 */
public class LutReader {

    /**
     * We need to know which type of lut tag this is.
     * The constructor gets that from the tag signature.
     */
    private String type;
    /**
     * This is the number of input channels.
     */
    private int inputChannels;
    
    /**
     * This is the number of output channels.
     */
    private int outputChannels;
    
    /**
     * This is the number of entries in input table.
     * (256 for a Lut8)
     */
    private int inputTableEntries;
    
    /**
     * This is the number of entries in output tables.
     * (256 for a Lut8)
     */
    private int outputTableEntries;
    
    /**
     * This is the number of color lookup table grid points.
     * This has the same value for every dimension.
     */
    private int clutGridPoints;
    
    /**
     * This is the input table, which has a size
     * of 256 * inputChannels for Lut8.
     * For Lut16 the number of entries is read from the tag.
     */
    private float[] inputTable;    
    
    /**
     * This holds the values for the color lookup table.
     * The number of values is clutGridPoints^inputChannels * outputChannels.
     */
    private float[] clutValues;
    
    /**
     * This is the output table, which has a size
     * of 256 * outputChannels for Lut8.
     * For Lut16 the number of entries is read from the tag.
     */
    private float[] outputTable;
    
    /**
     * This is the 3x3 matrix, which is applied
     * to the input before the input table lookup.
     */
    private float[][] matrix = new float[3][3];
    
    /**
     * Construct a gamut reader based on an ICC profile
     * and an offset for the gamut tag.
     * The reader can be used to calculate
     * output values.
     */
    public LutReader(RandomAccessFileWrapper file, long offset){
    	// set file pointer to offset
    	file.setOffset(offset);    	
    	// now determine type (lut8, lut16 or unknown)    	
    	byte[] dataBuffer = new byte[4];
    	byte[] oneByte = new byte[1];
    	byte[] twoBytes = new byte[2];
    	
    	// read signature
    	long signature = file.getLong();
    	// check type
    	if (signature == 0x6D667431L){    		// "mft1"
    		type = "Lut8";
    	}else if(signature == 0x6D667432L){ // "mft2"
    		type = "Lut16";
    	}else{
    		// error handling
    		throw new RuntimeException("Unknown lut type: " + Long.toHexString(signature));
    	}
    	
    	// read reserved bytes
    	file.getBytes(dataBuffer);
    	// check if 0
    	if (dataBuffer[0] != 0 || dataBuffer[1] != 0 || dataBuffer[2] != 0 || dataBuffer[3] != 0){
    		// Non-zero reserved bytes only trigger a warning. Parsing continues.
    		SystemManager.displayError("Warning", "Reserved bytes contain data.");
    	}
    			
		// number of input channels in the lut
    	file.getBytes(oneByte);
    	// The channel counts and grid size are unsigned bytes, range 0 to 255.
    	inputChannels = (oneByte[0] & 0xFF);
    	
		// number of output channels in the lut
    	file.getBytes(oneByte);
    	outputChannels = (oneByte[0] & 0xFF);
    	
    	// number of CLUT grid points
    	file.getBytes(oneByte);
    	clutGridPoints = (oneByte[0] & 0xFF);
    	
        // read pad byte
        file.getBytes(oneByte);
        if (oneByte[0] != 0){
    		SystemManager.displayError("Warning", "Reserved bytes contain data.");        	
        }
    	
    	// read matrix
    	byte[] readInt = new byte[4];
    	// read 9 s15Fixed16 values
    	for(int c = 0; c < 3; c++){
    		// The matrix is stored row by row: matrix[row][column], with nine s15Fixed16 values.
    		for(int i = 0; i < 3; i++){
		        file.getBytes(readInt);
		        int fixed16Result = (readInt[0] & 0xFF);
		        fixed16Result = (fixed16Result << 8) + (readInt[1] & 0xFF);
		        fixed16Result = (fixed16Result << 8) + (readInt[2] & 0xFF);
		        fixed16Result = (fixed16Result << 8) + (readInt[3] & 0xFF);
		             
		        // Example: 0x00010000 decodes as 1.0, and 0xFFFF0000 decodes as -1.0.
		        matrix[c][i] = (float)fixed16Result/65536f;	                
    		}
    	}
    	    	
    	// if LUT8 then there are 8bit entries
    	if (signature == 0x6D667431L){ 
    		// initialize table entries (one-dimensional!)
    		inputTableEntries = 256;    		
    		// The tables are channel-major: channel c occupies indices c*entries to
    		// c*entries+entries-1.
    		inputTable = new float[inputTableEntries * inputChannels];    		
    		// read in all 8bit values
    		float newValue;
    		for(int i = 0; i < inputTableEntries * inputChannels; i++){
    			file.getBytes(oneByte);
    			// 8-bit entries are scaled to [0, 1] by dividing by 255.
    			newValue = (float)(oneByte[0] & 0xFF) / 255f;
    			inputTable[i] = newValue; 
    		}    		
        	// allocate space for CLUT
        	checkRemaining(file, Math.pow(clutGridPoints, inputChannels) * outputChannels, 1);
        	int clutArraySize = (int)Math.pow(clutGridPoints, inputChannels) * outputChannels;
        	clutValues = new float[clutArraySize];
        	// now read in clutValues
        	for(int i = 0; i < clutArraySize; i++){
	       		file.getBytes(oneByte);
	       		newValue = (float)(oneByte[0] & 0xFF) / 255f;
	       		clutValues[i] = newValue;
        	}
        	
        	// read output table entries (always 256 for Lut8)
        	outputTableEntries = 256;
        	outputTable = new float[outputTableEntries * outputChannels];
        	for(int i = 0; i < outputChannels * outputTableEntries; i++){
        		file.getBytes(oneByte);
        		newValue = (float)(oneByte[0] & 0xFF) / 255f;
        		outputTable[i] = newValue; 
        	}
    	// if LUT16 then there are 16bit entries 
    	}else if (signature == 0x6D667432L){    		
    		// number of input table entries (N)
    		inputTableEntries = file.getInt();    		
    		// number of output table entries (M)
    		outputTableEntries = file.getInt();    		    		
    		// use one dimensional array for all input channels    		
    		checkRemaining(file, (double)inputChannels * inputTableEntries, 2);
    		inputTable = new float[inputChannels * inputTableEntries];
    		// read 16bit input entries
    		for(int i = 0; i < inputChannels * inputTableEntries; i++){
    			int value = file.getInt();
    			// 16-bit values are scaled by 65535, so 0xFFFF maps to exactly 1.0.
    			float absoluteValue = (float)value / 65535f;
    			inputTable[i] = absoluteValue;
    		}    		
    		// allocate space for CLUT
    		checkRemaining(file, Math.pow(clutGridPoints, inputChannels) * outputChannels, 2);
    		int clutArraySize = (int)Math.pow(clutGridPoints, inputChannels) * outputChannels;
    		clutValues = new float[clutArraySize];
    		// read in clutValues
        	for(int i = 0; i < clutArraySize; i++){
        		int value = file.getInt();
        		float absoluteValue = (float)value / 65535f;
        		clutValues[i] = absoluteValue;
        	}
        	// read 16bit output entries
        	checkRemaining(file, (double)outputChannels * outputTableEntries, 2);
        	outputTable = new float[outputChannels * outputTableEntries];
        	for(int i = 0; i < outputChannels * outputTableEntries; i++){        		
        		long currentPos = file.getOffset();        		
        		int value = file.getInt();        		
        		float outputValue = (float) value / 65535f;
        		outputTable[i] = outputValue;
        	}
    	}
    }
        
    
    /**
     * Checks that the given number of table entries fits into the remaining file data.
     */
    private static void checkRemaining(RandomAccessFileWrapper file, double count, int bytesPerEntry){
    	// This is computed in double, so huge products are compared without overflowing. A
    	// negative count is rejected as well.
    	if (count < 0 || count * bytesPerEntry > (double)(file.getLength() - file.getOffset())){
    		throw new RuntimeException("Lut table size exceeds file length");
    	}
    }

    /**
     * Get the output for the submitted position.<br>
     * The input is multiplied by the matrix and then looked up in the
     * input table, the CLUT and the output table without interpolation.
     * @param input position (three components)
     * @return output value (one component)
     */
    public float[] getOutput(float[] input){
    	float[] unscaledInput;
    	int[] discreteTableInput;
    	float[] discrTableInput = null;
    	int[] discreteCLUTInput;
    	int discreteCLUTValue;
    	float[] outputValue = null;
    	
    	// [x']            [e00 e01 e02]  [x]
    	// [y'] = Matrix × [e10 e11 e12]  [y]
    	// [z']            [e20 e21 e22]  [z]
    	float newx = input[0]* matrix[0][0] + input[1]* matrix[0][1] + input[2]* matrix[0][2];
    	float newy = input[0]* matrix[1][0] + input[1]* matrix[1][1] + input[2]* matrix[1][2];
    	float newz = input[0]* matrix[2][0] + input[1]* matrix[2][1] + input[2]* matrix[2][2];    	
        unscaledInput = new float[3];
    	unscaledInput[0] = newx;
    	unscaledInput[1] = newy;
    	unscaledInput[2] = newz;
        
        
    	// now select positions in the input table
    	discreteTableInput = new int[3];
    	for(int c = 0; c < 3; c++){
    		// expect input values to be within [0, 1]   		
    		int lowerPosition = (int)(unscaledInput[c] * (float)inputTableEntries);
    		
    		// overflow?
    		if (lowerPosition > (inputTableEntries - 1) ) lowerPosition = inputTableEntries - 1;
			// This offset selects channel c's block in the channel-major input table.
			discreteTableInput[c] = lowerPosition + (inputTableEntries*c);
    	}
    	
    	// do not interpolate input table
    	discrTableInput = new float[3];
    	for(int c = 0; c < 3; c++){
    		discrTableInput[c] = (inputTable[discreteTableInput[c]]);       
    	}
    	
    	// now select points for CLUT
    	discreteCLUTInput = new int[3];
    	for(int c = 0; c < 3; c++){
    		float upperBound = (float)(clutGridPoints-1);
    		// The index is scaled by grid-1, so an input-table value of 1.0 lands exactly on the
    		// last grid point.
    		int lowerPosition = (int)(discrTableInput[c] * upperBound);
    		// overflow?
    		if (lowerPosition > (clutGridPoints-1)) lowerPosition = (clutGridPoints-1);
    		discreteCLUTInput[c] = lowerPosition;
    	}
    	// index of the selected CLUT grid point
    	discreteCLUTValue = discreteCLUTInput[0]*clutGridPoints*clutGridPoints +
    						discreteCLUTInput[1]*clutGridPoints +
    						discreteCLUTInput[2];    	
    	
    	// get value and set as output
    	float unscaledValue = clutValues[discreteCLUTValue];
    	// get index into the output table
    	int lowerPosition = (int)(unscaledValue * (float)outputTableEntries);
    	// overflow?
    	if (lowerPosition > (outputTableEntries-1)) lowerPosition = (outputTableEntries-1);
    	outputValue = new float[1];    	
    	// The result always has exactly one component.
    	outputValue[0] = outputTable[lowerPosition];
        
        
    	return outputValue;
    }
    
    /**
     * Get information
     */
    public String getInfo(){
    	StringBuffer returnValue = new StringBuffer();
    	returnValue.append("Gamut tag info:\n");
    	returnValue.append("LUT type: ");
    	returnValue.append(type);
    	returnValue.append("\n");
    	returnValue.append("Input channels: ");
    	returnValue.append(inputChannels);
    	returnValue.append("\n");
    	returnValue.append("Input table entries: ");
    	returnValue.append(inputTableEntries);
    	returnValue.append("\n");
    	returnValue.append("Output channels: ");
    	returnValue.append(outputChannels);
    	returnValue.append("\n");
    	returnValue.append("Output table entries: ");
    	returnValue.append(outputTableEntries);
    	returnValue.append("\n");
    	returnValue.append("CLUT grid points: ");
    	returnValue.append(clutGridPoints);
    	returnValue.append("\n\n");
    	returnValue.append("Matrix (3x3):\n");
    	Matrix3f readMatrix = new Matrix3f(matrix[0][0], matrix[0][1], matrix[0][2],
										   matrix[1][0], matrix[1][1], matrix[1][2],
										   matrix[2][0], matrix[2][1], matrix[2][2]);
    	returnValue.append(readMatrix.toString());
    	returnValue.append("\n");
    	
    	// print tables
    	returnValue.append("\nInput Table: \n");
    	for (int c = 0; c < inputTableEntries; c++){
    		returnValue.append(c);
    		returnValue.append(": ");
    		for(int i = 0; i < inputChannels; i++){
    			// Rows are entries and columns are channels, read from the channel-major layout.
    			returnValue.append(inputTable[c + (i * inputTableEntries)]);
    			returnValue.append(" ");
    		}
    	
    		returnValue.append("\n");    		
    	}
    	
    	// print output table
    	returnValue.append("\nOutput Table: \n");
    	for(int c = 0; c < outputTableEntries; c++){
    		returnValue.append(c);
    		returnValue.append(": ");
    		for(int i = 0; i < outputChannels; i++){
    			returnValue.append(outputTable[c + (i * outputTableEntries)]);
    			returnValue.append(" ");
    		}
    		returnValue.append("\n");
    	}
    	
    	// print CLUT values
    	returnValue.append("\nCLUT values: \n");
        int[] position = new int[inputChannels];
        // The grid is walked like an odometer: the last channel changes fastest, and maxIndex < 0
        // signals that every point has been passed.
        int maxIndex = inputChannels-1;
        while (maxIndex >= 0){
        	// calculate index
        	int index = 0;
        	for (int c = 0; c < inputChannels; c++){
        		index *= clutGridPoints;
        		index += position[c];
        	}
        	
        	if (maxIndex >= 0){ // part of the grid (no overflow)
	        	for (int c = 0; c < inputChannels; c++){
	        		returnValue.append(position[c]);
	        		returnValue.append(" ");
	        	}
	        	returnValue.append(": ");
	        	returnValue.append(clutValues[index]);
	        	returnValue.append("\n");
        	}
        	
        	// advance the grid position
        	maxIndex = inputChannels-1;        	
        	position[maxIndex]++;
        	// A digit that reaches the grid size resets to 0 and carries into the next channel to
        	// the left.
        	while (maxIndex >= 0 && position[maxIndex] >= clutGridPoints){        		
        		position[maxIndex] = 0;        		
        		maxIndex--;        		
        		if (maxIndex >= 0){
            		position[maxIndex]++;
        		}
        	}
        }   	
    	
    	
    	return returnValue.toString();
    }
}
