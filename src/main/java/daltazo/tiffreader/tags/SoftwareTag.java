/*
 * Reads the ASCII software name of an IFD entry into a String. The bytes come from the entry
 * itself or from its offset, depending on length, and printInfo prints the result.
 */
package daltazo.tiffreader.tags;

import daltazo.tiffreader.IFD_Entry;
import daltazo.tiffreader.tags.generic.TIFF_Tag;
import daltazo.utils.RandomAccessFileWrapper;

public class SoftwareTag extends TIFF_Tag {
	public static final int TAG_ID = 305;
	public static final String TAG_DESCRIPTION = "Software";

	public static int getTagID() {
		return TAG_ID;
	}

	public static String getTagDescription() {
		return TAG_DESCRIPTION;
	}

	private String software;
	private int length;

	public SoftwareTag(IFD_Entry e, RandomAccessFileWrapper raf) {
		super();
		// type 2: ASCII
		if (e.getType() != 2)
			throw new RuntimeException("TIFF software tag doesn't contain ASCII data");
		// The count is checked against the int range before the cast, so the byte array size stays
		// valid.
		if ((e.getCount() < 0) || (e.getCount() > Integer.MAX_VALUE))
			throw new RuntimeException(
					"TIFF software tag doesn't contain a valid number of values");
		length = (int) e.getCount();
		byte[] data = new byte[length];
		// Text of up to four bytes stands in the entry itself.
		raf.setOffset(length > 4 ? e.getValueOrOffset() : e.getValueField());
		// The count includes the trailing NUL, which new String keeps. For example, "ab" plus NUL
		// is 3 bytes and fits the value field, while "abcdef" plus NUL is 7 bytes and is read at
		// the offset.
		raf.getBytes(data);
		software = new String(data);

	}

	public String getSoftware() {
		return software;
	}

	public void printInfo() {
		System.out.println("Software: " + software);
	}
}
