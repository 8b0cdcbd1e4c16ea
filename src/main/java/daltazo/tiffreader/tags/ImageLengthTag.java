/*
 * Reads the image height from an IFD entry holding one SHORT or one LONG. The value is stored as a
 * long so either width fits.
 */
package daltazo.tiffreader.tags;

import daltazo.tiffreader.IFD_Entry;
import daltazo.tiffreader.tags.generic.TIFF_Tag;
import daltazo.utils.RandomAccessFileWrapper;

public class ImageLengthTag extends TIFF_Tag {
	public static final int TAG_ID = 257;
	public static final String TAG_DESCRIPTION = "Image height";

	public static int getTagID() {
		return TAG_ID;
	}

	public static String getTagDescription() {
		return TAG_DESCRIPTION;
	}

	private long height;

	public ImageLengthTag(IFD_Entry e, RandomAccessFileWrapper raf) {
		super();
		// type 3: SHORT, type 4: LONG
		if ((e.getType() != 3) && (e.getType() != 4))
			throw new RuntimeException(
					"TIFF image length tag doesn't contain short/long unsigned integers");
		// Exactly one value is allowed, whatever the type.
		if (e.getCount() != 1)
			throw new RuntimeException(
					"TIFF image length tag doesn't contain the correct number of values");
		// One value of either type fits in the four-byte value field, so the LONG case uses
		// getValueOrOffset as the value itself. For example, 480 arrives as a SHORT via getValue1,
		// but 70000 is above the SHORT maximum of 65535 and needs a LONG.
		if (e.getType() == 3)
			height = e.getValue1();
		if (e.getType() == 4)
			height = e.getValueOrOffset();
	}

	public void printInfo() {
		System.out.println("Image height " + height);
	}
}
