/*
 * Reads the image width from an IFD entry holding one SHORT or one LONG, keeping it as a long so
 * both sizes fit.
 */
package daltazo.tiffreader.tags;

import daltazo.tiffreader.IFD_Entry;
import daltazo.tiffreader.tags.generic.TIFF_Tag;
import daltazo.utils.RandomAccessFileWrapper;

public class ImageWidthTag extends TIFF_Tag {
	public static final int TAG_ID = 256;
	public static final String TAG_DESCRIPTION = "Image width";

	public static int getTagID() {
		return TAG_ID;
	}

	public static String getTagDescription() {
		return TAG_DESCRIPTION;
	}

	private long width;

	public ImageWidthTag(IFD_Entry e, RandomAccessFileWrapper raf) {
		super();

		// type 3: SHORT, type 4: LONG
		if ((e.getType() != 3) && (e.getType() != 4))
			throw new RuntimeException(
					"TIFF image width tag doesn't contain short/long unsigned integers");
		// Exactly one value is allowed.
		if (e.getCount() != 1)
			throw new RuntimeException(
					"TIFF image width tag doesn't contain the correct number of values");
		// A single value sits in the entry's four-byte field for either type, so the LONG branch
		// reads getValueOrOffset as the width. For example, 640 comes through getValue1, and
		// 100000 must be a LONG because a SHORT stops at 65535.
		if (e.getType() == 3)
			width = e.getValue1();
		if (e.getType() == 4)
			width = e.getValueOrOffset();
	}

	public void printInfo() {
		System.out.println("Image width " + width);
	}
}
