/*
 * Parses the one SHORT cell length value of an IFD entry and keeps it for printInfo, throwing a
 * RuntimeException for any other type or count.
 */
package daltazo.tiffreader.tags;

import daltazo.tiffreader.IFD_Entry;
import daltazo.tiffreader.tags.generic.TIFF_Tag;
import daltazo.utils.RandomAccessFileWrapper;

public class CellLengthTag extends TIFF_Tag {
	public static final int TAG_ID = 265;
	public static final String TAG_DESCRIPTION = "Cell length";

	public static int getTagID() {
		return TAG_ID;
	}

	public static String getTagDescription() {
		return TAG_DESCRIPTION;
	}

	private int data;

	/**
	 * The type and count checks run before any read, so a malformed entry stops construction. raf
	 * is not read because the lone SHORT sits in the entry itself and comes from getValue1.
	 */
	public CellLengthTag(IFD_Entry e, RandomAccessFileWrapper raf) {
		super();
		// type 3: SHORT
		if (e.getType() != 3)
			throw new RuntimeException(
					"TIFF cell length tag doesn't contain short unsigned integers");

		if ((int) e.getCount() != 1)
			throw new RuntimeException(
					"TIFF cell length tag doesn't contain the correct amount of values");
		data = e.getValue1();
	}

	public void printInfo() {
		System.out.println("Cell length " + data);
	}
}
