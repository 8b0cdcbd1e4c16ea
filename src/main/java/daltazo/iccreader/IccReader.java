package daltazo.iccreader;

import daltazo.utils.RandomAccessFileWrapper;

import java.awt.color.ICC_Profile;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.text.NumberFormat;

/**
 * This class reads an ICC profile and extracts
 * all available information.
 */
public class IccReader {

    /**
     * Object for reading out the header information
     * from an ICC profile.
     */
    private IccHeader iccHeader;
    
    /**
     * Number of tags in this ICC profile.
     */
    private int tagCount;
    
    /**
     * List of tag offsets.
     */
    private long[] tagOffset;
    
    /**
     * List of tag element sizes in bytes.
     */
    private int[] tagElementSize;
    
    /**
     * List of tag signatures (4 ASCII characters packed into a long).
     */
    private long[] tagSignature;
    
    /**
     * Content of all tags.
     */
    private byte[][] tagContent;
    
    /**
     * White point read from the media white point tag.
     */
    private float[] whitePoint;
    
    /**
     * Reader for decoding the gamut function.
     * Takes a 3 dimensional vector and returns a
     * 1 dimensional vector.
     */  
    private LutReader lutReader;
    
    /**
	 * Default constructor. 
	 * Just reads all information from the stream and extracts
	 * keys needed by the plugin.
     * @param fileName absolute file path and name
     */
    public IccReader(String fileName){
    	RandomAccessFile file;
    	try{
    		file = new RandomAccessFile(fileName, "r");
    	}catch(FileNotFoundException ffe){
    		throw new RuntimeException("File not found!");
    	}
    	// wrap it
    	RandomAccessFileWrapper accessFile = new RandomAccessFileWrapper(file, false);
    	// Everything is read here, so the file is closed at the end, or when a check throws.
    	try {
        // read icc profile header from byteArray
        // and create header object
        iccHeader = new IccHeader(accessFile);
        // read tag table
        // get number of tags
        tagCount = (int)accessFile.getLong();
        // each tag table entry takes 12 bytes
        if (tagCount < 0 || (long)tagCount * 12L > accessFile.getLength() - accessFile.getOffset()){
        	// Each tag table entry is 12 bytes: signature, offset and size. The count is cast to
        	// int, so a negative result means the stored value did not fit. Both this case and a
        	// table longer than the remaining bytes abort construction.
        	throw new RuntimeException("Tag count exceeds file length");
        }
        // create new arrays for this
        tagOffset = new long[tagCount];
        tagElementSize = new int[tagCount];
        tagSignature = new long[tagCount];
        tagContent = new byte[tagCount][];
        long gamutOffset = 0;
        long whitePointOffset = 0;

        
        // The whole table is read first, because the tag bodies below seek away from the table
        // position.
        for (int i = 0; i < tagCount; i++){
        	// get signatures, offsets and element sizes
        	// for each tag
        	tagSignature[i] = accessFile.getLong();
        	tagOffset[i] = accessFile.getLong();
        	tagElementSize[i] = (int)accessFile.getLong();
        	// Offset plus size is summed as long, so a large size cannot wrap around and pass the
        	// length check.
        	if (tagOffset[i] < 0 || tagElementSize[i] < 0
        			|| tagOffset[i] + (long)tagElementSize[i] > accessFile.getLength()){
        		throw new RuntimeException("Tag data exceeds file length");
        	}
        }
        
        // after reading the tag table: read tag info
        for (int i = 0; i < tagCount; i++){
	       	// check if tag is a gamut tag
	       	if (tagSignature[i] == ICC_Profile.icSigGamutTag){
	       		// special: save offset of the gamut tag
	       		gamutOffset = tagOffset[i];
	       	}
	       	
	       	// check if tag is mediaWhitePoint (XYZ)
	       	if (tagSignature[i] == ICC_Profile.icSigMediaWhitePointTag){
	       		// special: save offset   		
	       		whitePointOffset = tagOffset[i];
	       	}		       	
	       	// create array for tag content
	       	tagContent[i] = new byte[tagElementSize[i]];
	       	// set file pos to current offset
	       	accessFile.setOffset(tagOffset[i]);
	       	// read content into array
	       	accessFile.getBytes(tagContent[i]);	
        }
       	
        // read white point here
        if (whitePointOffset != 0){ // if there was a whitepoint 
        	// set offset
            accessFile.setOffset(whitePointOffset);
            // discard signature and null
            accessFile.getLong();
            // The first two 4-byte reads skip the tag's type signature and its reserved field.
            accessFile.getLong();
            // read white point as 3 * s15Fixed16Number
            float[] readWhitePoint = new float[3];
            byte[] readValue = new byte[4];
            // read 3 long values
            for(int c = 0; c < 3; c++){
                accessFile.getBytes(readValue);
                
                // The four bytes are assembled big-endian. The left shifts carry the top bit into
                // the int sign, so negative s15Fixed16 values come out negative.
                int wholePart = (readValue[0] & 0xFF);
                 wholePart = (wholePart << 8) + (readValue[1] & 0xFF);
                 wholePart = (wholePart << 8) + (readValue[2] & 0xFF);
                 wholePart = (wholePart << 8) + (readValue[3] & 0xFF);
                 
                 // This divides by 2^16 to get the fixed-point value. For example, 0x0000F6D6 /
                 // 65536 is about 0.9642.
                 readWhitePoint[c] = (float)wholePart/65536f;
            }
            // store as internal field
            whitePoint = readWhitePoint;
        }		       
        
        // get gamut reader
        if (gamutOffset != 0){ // if there is a gamut tag
        	lutReader = new LutReader(accessFile, gamutOffset);        	
        }else{ // there is no gamut tag
        	lutReader = null;
        }
    	} finally {
    		try { file.close(); } catch (java.io.IOException e) { }
    	}
	}
	
	/**
	 * Use this to get the output of the gamut lookup table.
	 * @param input input coordinate
	 * @return output of the gamut lookup table
	 */
	public float[] getOutput(float[] input){
		// This calls lutReader directly, so it can only be used when getGamutReader() is non-null.
		return lutReader.getOutput(input);
	}


	/**
	 * Get the name of a tag type
	 * @param signature tag signature
	 * @return padded tag name, or the signature characters for unknown tags
	 */
	 public String tagType(long signature){
	 	// The names are padded to 22 characters so that the columns line up in getInfo's listing.
	 	if(signature == 0x41324230L) return "AToB0Tag              ";
	 	if(signature == 0x41324231L) return "AToB1Tag              ";
	 	if(signature == 0x41324232L) return "AToB2Tag              ";
	 	if(signature == 0x6258595AL) return "blueColorantTag       ";
	 	if(signature == 0x62545243L) return "blueTRCTag            ";
	 	if(signature == 0x42324130L) return "BToA0Tag              ";
	 	if(signature == 0x42324131L) return "BToA1Tag              ";
	 	if(signature == 0x42324132L) return "BToA2Tag              ";
	 	if(signature == 0x63616C74L) return "calibrationDateTimeTag";
	 	if(signature == 0x74617267L) return "charTargetTag         ";
	 	if(signature == 0x63707274L) return "copyrightTag          ";
	 	if(signature == 0x63726469L) return "crdInfoTag            ";
	 	if(signature == 0x646D6E64L) return "deviceMfgDescTag      ";
	 	if(signature == 0x646D6464L) return "deviceModelDescTag    ";
	 	if(signature == 0x64657673L) return "deviceSettingsTag     ";
	 	if(signature == 0x67616D74L) return "gamutTag              ";
	 	if(signature == 0x6b545243L) return "grayTRCTag            ";
	 	if(signature == 0x6758595AL) return "greenColorantTag      ";
	 	if(signature == 0x67545243L) return "greenTRCTag           ";
	 	if(signature == 0x6C756D69L) return "luminanceTag          ";
	 	if(signature == 0x6D656173L) return "measurementTag        ";
	 	if(signature == 0x626B7074L) return "mediaBlackPointTag    ";
	 	if(signature == 0x77747074L) return "mediaWhitePointTag    ";
	 	if(signature == 0x6E636f6CL) return "namedColorTag         ";
	 	if(signature == 0x6e636C32L) return "namedColor2Tag        ";
	 	if(signature == 0x72657370L) return "outputResponseTag     ";
	 	if(signature == 0x70726530L) return "preview0Tag           ";
	 	if(signature == 0x70726531L) return "preview1Tag           ";
	 	if(signature == 0x70726532L) return "preview2Tag           ";
	 	if(signature == 0x64657363L) return "profileDescriptionTag ";
	 	if(signature == 0x70736571L) return "profileSequenceDescTag";
	 	if(signature == 0x70736430L) return "ps2CRD0Tag            ";
	 	if(signature == 0x70736431L) return "ps2CRD1Tag            ";
	 	if(signature == 0x70736432L) return "ps2CRD2Tag            ";
	 	if(signature == 0x70736433L) return "ps2CRD3Tag            ";
	 	if(signature == 0x70733273L) return "ps2CSATag             ";
	 	if(signature == 0x70733269L) return "ps2RenderingIntentTag ";
	 	if(signature == 0x7258595AL) return "redColorantTag        ";
	 	if(signature == 0x72545243L) return "redTRCTag             ";
	 	if(signature == 0x73637264L) return "screeningDescTag      ";
	 	if(signature == 0x7363726EL) return "screeningTag          ";
	 	if(signature == 0x74656368L) return "technologyTag         ";
	 	if(signature == 0x62666420L) return "ucrbgTag              ";
	 	if(signature == 0x76756564L) return "viewingCondDescTag    ";
	 	if(signature == 0x76696577L) return "viewingConditionsTag  ";
	 	// unknown tag type
	 	byte[] name = new byte[22];
	 	// fill with white spaces
	 	for (int i = 0; i < 22; i++){
	 		name[i] = 32;
	 	}
	 	// For unknown tags, the signature's four bytes are written big-endian as characters into
	 	// the first four slots. The rest of the name stays as spaces.
	 	name[3] = (byte)(signature & 0xffL);
	 	name[2] = (byte)((signature >> 8) & 0xffL);
	 	name[1] = (byte)((signature >> 16) & 0xffL);
	 	name[0] = (byte)((signature >> 24) & 0xffL);
	 	return new String(name);
	 }

	/**
	 * Get all information stored in the ICC profile.
	 */
	public String getInfo() {
	    // get header info
	    String info = iccHeader.getInfo();
	    String tagInfo = "\n\nTag count: " + tagCount;	
	    // general information created
	    NumberFormat format = NumberFormat.getInstance();
	    // The format is configured but never used to build the text.
	    format.setMinimumIntegerDigits(0);
	    
	    // get further infos for each tag
	    for (int i = 0; i < tagCount; i++){
	    	tagInfo += "\nTag signature: 0x" + Long.toHexString(tagSignature[i]) + " type: " + tagType(tagSignature[i]) + " offset: " + tagOffset[i]; 
	    }
	    
	    String lutInfo = "";
	    // The LUT section is omitted when the profile has no gamut tag.
	    if (lutReader != null){
	    	lutInfo = lutReader.getInfo();
	    }
	    
	    return info + tagInfo + "\n\n" + lutInfo;
	}
	
	
    /**
     * Getter for the IccHeader object
     * for displaying the info.
     * @return header object of this profile.
     */
	public IccHeader getHeader(){
		return iccHeader;
	}
	
	
	/**
	 * Get tag count.
	 * @return number of tags in this profile.
	 */
	public int getTagCount(){
		return tagCount;
	}
	
	/**
	 * Get tag offsets.
	 * @return an array as number of tags containing the file offset of each tag.
	 */
	public long[] getTagOffset(){
		return tagOffset;
	}
	
	/**
	 * Get tag element sizes
	 * @return an array as number of tags containing the byte size for each tag.
	 */
	public int[] getTagElementSize(){
		return tagElementSize;
	}
	
	/**
	 * Get tag signature
	 * @return an array as number of tags containing the signature (4 ASCII) for each tag.
	 */
	public long[] getTagSignature(){
		return tagSignature;
	}
	
	/**
	 * Get tag content
	 * @return a two dimensional byte array containing the content of each tag.
	 */
	public byte[][] getTagContent(){
		return tagContent;
	}
	
	/**
	 * Getter
	 * @return gamut data
	 */
	public LutReader getGamutReader(){
		return lutReader;
	}
	
	/**
	 * Getter for white point
	 * @return float[3] containing white point coordinates
	 */
	public float[] getWhitePoint(){
		return whitePoint;
	}
}
