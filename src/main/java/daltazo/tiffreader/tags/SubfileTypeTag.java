/*
 * Reads the single SHORT subfile type code of an IFD entry. The constants name three codes, and
 * printInfo prints the code.
 */
package daltazo.tiffreader.tags;

import daltazo.tiffreader.IFD_Entry;
import daltazo.tiffreader.tags.generic.TIFF_Tag;
import daltazo.utils.RandomAccessFileWrapper;

public class SubfileTypeTag extends TIFF_Tag {
	public static final int TAG_ID = 255;
	public static final String TAG_DESCRIPTION = "Subfile type";

	public static int getTagID() {
		return TAG_ID;
	}

	public static String getTagDescription() {
		return TAG_DESCRIPTION;
	}

	/**
	 * Named codes for full-resolution images, reduced-resolution images and pages of a multi-page
	 * file.
	 */
	public static final int FULL_RESOLUTION_DATA = 1;
	public static final int REDUCED_RESOLUTION_DATA = 2;
	public static final int PART_OF_MULTI_PAGE = 3;

	private long type;

	public SubfileTypeTag(IFD_Entry e, RandomAccessFileWrapper raf) {
		super();
		// type 3: SHORT
		if (e.getType() != 3)
			throw new RuntimeException(
					"TIFF subfile type tag doesn't contain short unsigned integers");
		if (e.getCount() != 1)
			throw new RuntimeException(
					"TIFF subfile type tag doesn't contain the correct number of values");
		// The code is stored without being checked against the constants and is kept in a long.
		type = e.getValue1();
	}

	/**
	 * Prints the raw code. For example, a reduced-resolution image prints "Subfile type 2".
	 */
	public void printInfo() {
		System.out.println("Subfile type " + type);
	}
}
