/*
 * Opens a TIFF file for reading, checks its header, and loads its chain of image file directories
 * into an array, then has each directory build its tags through the same file wrapper. The
 * constructor reads the byte order mark and sets the wrapper's endianness. It checks for the
 * identifier 42, follows the first directory offset, and sizes the array from the count the first
 * IFD reports before filling it. The wrapper stays open after a successful construction because
 * getICC_Profiles reads profile data through it later.
 */
package daltazo.tiffreader;

import daltazo.utils.RandomAccessFileWrapper;

import java.awt.color.ICC_Profile;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class TIFF_Reader
{
    private RandomAccessFileWrapper rafw;
	private long firstOffset;
	private IFD firstIFD;
	private IFD[] ifd;

	public TIFF_Reader(String fileName)
	{
		RandomAccessFile raf;
		try
		{
			raf = new RandomAccessFile(fileName, "r");
		}
		catch(FileNotFoundException fnfe)
		{
			throw new RuntimeException("File not found!");
		}
		// The false endian flag holds only until setEndian below replaces it with the order read
		// from the file's first two bytes.
		rafw = new RandomAccessFileWrapper(raf, false);
		// A file that is refused is closed; an accepted one stays open for getICC_Profiles.
		try {

        // Determine endian-ness of file
	    byte[] endians = new byte[2];
		rafw.getBytes(endians);
		boolean littleEndian;
		if (endians[0] == Byte.parseByte("49", 16) &&
			endians[1] == Byte.parseByte("49", 16))
		    littleEndian = true;
		else if (endians[0] == Byte.parseByte("4D", 16) &&
			endians[1] == Byte.parseByte("4D", 16))
		    littleEndian = false;
		else
		    throw new RuntimeException(fileName+
				" does not seem to be a TIFF file");
		// The bytes "II" select little-endian and "MM" select big-endian, and every later read
		// through the wrapper uses this order.
		rafw.setEndian(littleEndian);

		// Check for ID number
		if (rafw.getInt() != 42)
			throw new RuntimeException(fileName+
				" does not seem to be a TIFF file");

		// Get first IFD
		firstOffset = rafw.getLong();
		ensureWordBoundary(firstOffset);
		firstIFD = new IFD(rafw, firstOffset);
		ifd = new IFD[firstIFD.getNumIfds()];
		firstIFD.populate(ifd, 0);
		
		makeTags();
		} catch (RuntimeException e) {
			try { raf.close(); } catch (java.io.IOException x) { }
			throw e;
		}
	}

	public boolean hasAlpha() {
	    // Only the first directory is asked, so an alpha channel in later directories is not
	    // reported.
	    return ifd[0].hasAlpha();
	}
	
	public ICC_Profile[] getICC_Profiles() {
    	Vector v = new Vector();
    	for (int i=0;i<ifd.length;++i) {
    	    ICC_Profile p = ifd[i].getICC_Profile(rafw);
    	    if (p != null)
    	        v.add(p);
    	}
    	
    	if (v.size() < 1)
    	   return new ICC_Profile[0];

    	ICC_Profile[] profiles = new ICC_Profile[v.size()];
    	for (int i=0;i<profiles.length;++i)
    	   profiles[i] = (ICC_Profile)v.elementAt(i);
    	   
    	return profiles;
	}
		

	public void print()
	{
		for (int i=0; i<ifd.length; i++)
		{
			System.out.println("IFD "+i);
			ifd[i].print();
		}
	}

	public void printChildren()
	{
		for (int i=0; i<ifd.length; i++)
		{
			ifd[i].printChildren();
		}
	}


	private void makeTags()
	{
		for (int i=0; i<ifd.length; i++)
		{
			ifd[i].makeTags(rafw);
		}
	}

	private void ensureWordBoundary(long offset)
	{
		// Odd offsets are rejected: for 7, 7/2 is 3, and 2*3 is 6, which differs from 7.
		if (offset != 2*(offset/2)) // is offset a multiple of 2?
		{
			throw new RuntimeException("Offset not on a word boundary");
		}
	}
}
