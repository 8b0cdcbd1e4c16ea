package daltazo.iccreader;

import daltazo.utils.RandomAccessFileWrapper;

/**
 * This class contains all constant information about a
 * ICC profile and is a part of the <code>IccReader</code> class.<br>
 * The header contains all general information about a profile
 * like the profile's name, the creation date and so on.
 * @see IccReader
 */
public class IccHeader {
	   
    /**
     * The entire profile size, has to match file size, checked by constructor.
     */
    private long profileSize;
    
    /**
     * CMM Type signature, which is created by the <code>International Color Consortium</code>.
     */
    private long cmmTypeSignature;
    
    /**
     * The profile version. This field is split into two nibbles for the 
     * major and minor version number. After the two nibbles there are two 
     * bytes following so that the version is the first four bytes in a 
     * four-byte quantity.<br>
     * <dl><dt>Example: </dt></dl>
     * <code>byte[0]: </code> major version<br>
     * <code>byte[1]: </code> minor version<br>     
     */
    private byte[] profileVersion = new byte[4];
    
    /**
     * Device class signature.
     */
    private String deviceClassSignature;
    
    /**
     * Data color space.<br>
     * ex: <code>XYZ, RGB, CMYK</code>
     */
    private String dataColorSpace;
    
    /**
     * PCS (must be <code>XYZ</code> or <code>Lab</code>)
     */
    private String profileConnectionSpace;
    
    /**
     * Year
     */
    private int dateTimeYear;
    
    /**
     * Month
     */
    private int dateTimeMonth;
    
    /**
     * Day
     */
    private int dateTimeDay;

    /**
     * Hour
     */
    private int dateTimeHour;
    
    /**
     * Minute
     */
    private int dateTimeMinute;
    
    /**
     * Second
     */
    private int dateTimeSecond;
    
    /**
     * Profile file signature
     */
    private long profileFileSignature;

    /**
     * Primary platform.<br>
     * ex: <code>Apple: "APPL", Microsoft: "MSFT" and Sun: "SUNW"</code>
     */
    private String primaryPlatformSignature;
            
    /**
     * Flags
     */
    private byte[] flags = new byte[4];

    /**
     * Device manufacturer.
     */
    private byte[] deviceManufacturer = new byte[4];
    
    /**
     * Device model.
     */
    private byte[] deviceModel = new byte[4];
    
    /**
     * Device attributes.
     */
    private byte[] deviceAttributes = new byte[8];
    
    /**
     * Rendering intention.
     */
    private byte[] renderingIntent = new byte[4];
    
    /**
     * Illuminant of the PCS, provided as a measure
     * used to correlate a device's relative luminance data
     * to an absolute luminance scale based upon the CIE XYZ scale.<br> 
     */
    private byte[] iluminantOfPCS = new byte[12];;
    
    /**
     * Profile creator signature. 
     */
    private byte[] profileCreatorSignature = new byte[4];
    
    /**
     * Reserved (for future use). The values of these fields must be set to zero.
     */
    private byte[] reservedForExpansion = new byte[44];
    

    /**
     * Read out header informations from file and
     * store them in the corresponding internal variables.
     */
    public IccHeader(RandomAccessFileWrapper file) {
    	// One 4-byte buffer is reused for every text signature. Each String is built from it
    	// before the next read overwrites it.
    	byte[] byteValue = new byte[4];
    	
        // the number of bytes contained in the ICCprofile
        profileSize = file.getLong();        
        // The declared size must equal the real file length. Any mismatch aborts construction, so
        // truncated or padded profiles are rejected before any further field is read.
        if (profileSize != file.getLength()){
        	throw new RuntimeException("Profile size specified in header does not match file length");
        }
        
        // a preferred CMM type
        cmmTypeSignature = file.getLong();
        
        // the ICCprofile version number
        file.getBytes(profileVersion);
        // rewrite byte code
        // major version
        profileVersion[0] = (byte)( 10 * (profileVersion[0] >> 4) + (profileVersion[0] & 0xf) );
        // minor version (second nibble)
        profileVersion[2] = (byte)(profileVersion[1] & 0xf);
        // rest
        profileVersion[1] = (byte)(profileVersion[1] >> 4);
        
        // the profile class
        file.getBytes(byteValue);        
        // trim() drops the space padding, so a signature shorter than four characters compares
        // without trailing blanks.
        deviceClassSignature = new String(byteValue).trim();
                
        // color space used in the profile
        file.getBytes(byteValue);        
        dataColorSpace = new String(byteValue).trim();

        // the profile connection space
        file.getBytes(byteValue);        
        profileConnectionSpace = new String(byteValue).trim();
        
        // creation time of the profile
        dateTimeYear = file.getInt(); // only 16bit, but ok	
        dateTimeMonth = file.getInt();
        dateTimeDay = file.getInt();
        dateTimeHour = file.getInt();
        dateTimeMinute = file.getInt();
        dateTimeSecond = file.getInt();

        // profile file signature
        profileFileSignature = file.getLong();
        
        // the primary platform for which the profile was created
        file.getBytes(byteValue);
        primaryPlatformSignature = new String(byteValue).trim();
        
        // several bit-flags to indicate various options for the CMM
        file.getBytes(flags);
        
        // the device manufacturer for the device for which this profile is 
        // created.
        file.getBytes(deviceManufacturer);
        
        // the device model for the device for which this profile is created
        file.getBytes(deviceModel);
        
        // a unsigned 64bit number for the device attributes
        file.getBytes(deviceAttributes);
        
        // the rendering intent
        file.getBytes(renderingIntent);
        
        // a XYZNumber transformed into an XYZType value
        file.getBytes(iluminantOfPCS);
        
        // the profile creator
        file.getBytes(profileCreatorSignature);
        
        // reserved space
        file.getBytes(reservedForExpansion);
    }
    
    
	/**
	 * Get all info about this object.
	 */
	public String getInfo() {		
	    // The date is printed as hour:minute:second day.month.year, in the header's own units.
	    return "Profile size: " + profileSize + 	            
	            "\nCMM Type Signature: " + cmmTypeSignature +
	            "\nProfile version: " + profileVersion[0] + "." + profileVersion[1] + "." + profileVersion[2] +
	            "\nDevice class: " + deviceClassSignature +
	            "\nData Color Space: " + dataColorSpace +
	            "\nProfile Connection Space: " + profileConnectionSpace +
	            "\nDate and time: " + dateTimeHour + ":" + dateTimeMinute + ":" + dateTimeSecond + " " +
	            dateTimeDay + "." + dateTimeMonth + "." + dateTimeYear + 
	            "\nProfile file signature: " + profileFileSignature +
	            "\nPrimary platform: " + primaryPlatformSignature;
	}
    
    /**
     * Get profile size
     * included in the header for checking validity
     * @return number of bytes in the file.
     */
    public long getProfileSize(){
    	return profileSize;
    }

    /**
     * Get CMM type signature
     * @return Signature as Long
     */
    public long getCmmTypeSignature(){
    	return cmmTypeSignature;
    }
    
    /**
     * Get major, minor and revision of Profile Version
     * as byte array.
     * @return Profile Version as byte array
     */
    public byte[] getProfileVersion(){
    	// This returns the internal array, not a copy. Writes by a caller change this header's
    	// stored version.
    	return profileVersion;
    }
    
    /**
     * Get Device class signature
     * @return Signature as String
     */
    public String getDeviceClassSignature(){
    	return deviceClassSignature;
    }
    
    /**
     * Get Data Color Space
     * @return Color Space as String
     */
    public String getDataColorSpace(){
    	return dataColorSpace;
    }
    
    /**
     * Get Profile Connection Space
     * @return PCS as String
     */
    public String getProfileConnectionSpace(){
    	return profileConnectionSpace;
    }
    
    
    // Get date and time below
    
    /**
     * Get year of creation of this profile
     * @return year
     */
    public int getDateTimeYear(){
    	return dateTimeYear;	
    }
    /**
     * Get month of creation of this profile
     * @return month
     */
    public int getDateTimeMonth(){
    	return dateTimeMonth;	
    }
    /**
     * Get day of creation of this profile
     * @return day
     */
    public int getDateTimeDay(){
    	return dateTimeDay;	
    }
    /**
     * Get hour of creation of this profile
     * @return hour
     */
    public int getDateTimeHour(){
    	return dateTimeHour;	
    }
    /**
    * Get minute of creation of this profile
    * @return minute
    */    
    public int getDateTimeMinute(){
    	return dateTimeMinute;	
    }
    /**
     * Get second of creation of this profile
     * @return second
      */
    public int getDateTimeSecond(){
    	return dateTimeSecond;	
    }
    /**
     * Get Profile File signature
     * @return Profile file signature
     */
    public long getProfileFileSignature(){
    	return profileFileSignature;
    }
    /**
     * Get Primary Platform Signature
     * @return Platform Signature
     */
    public String getPrimaryPlatformSignature(){
    	return primaryPlatformSignature;
    }
    
    /**
     * Get profile flags 
     * @return Flags as byte array
     */
    public byte[] getFlags(){
    	// This returns the internal array. The same holds for all the byte[] getters below.
    	return flags;
    }
    /**
     * The ASCII device manufacturer.
     * @return manufacturer
     */
    public byte[] getDeviceManufacturer(){
    	return deviceManufacturer;
    }
    /**
     * The ASCII device model.
     * @return model
     */
    public byte[] getDeviceModel(){
    	return deviceModel;
    }
    /**
     * Get device attributes. It is a 64bit integer
     * @return attributes
     */
    public byte[] getDeviceAttributes(){
    	return deviceAttributes;
    }
    /**
     * Get rendering intent (0-3) as array.
     * <br>Just take the rendering[0] value.<br>
     * <b>0</b> -> 	Perceptual<br>
     * <b>1</b> -> 	Relative_colorimetric<br>
     * <b>2</b> -> 	Saturation<br>
     * <b>3</b> -> 	Absolute_colorimetric<br>
     * @return rendering intent
     */
    public byte[] getRenderingIntent(){
    	// Only element 0 carries the intent value described above. The other three bytes are
    	// returned as read.
    	return renderingIntent;
    }
    /**
     * Get Illuminant for PCS, as raw 12 byte array (XYZ).
     * @return Illuminant
     */
    public byte[] getIluminantOfPCS(){
    	return iluminantOfPCS;
    }
    /**
     * Get profile creator signature
     * @return Creator Signature
     */
    public byte[] getProfileCreatorSignature(){
    	return profileCreatorSignature;
    }
}
