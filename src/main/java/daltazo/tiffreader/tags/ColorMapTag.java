/*
 * Reads the color map values of an IFD entry into an int array and prints them. The constructor
 * checks the type and count, moves raf to the entry's offset and reads the values one after
 * another.
 */
package daltazo.tiffreader.tags;

import daltazo.tiffreader.IFD_Entry;
import daltazo.tiffreader.tags.generic.TIFF_Tag;
import daltazo.utils.RandomAccessFileWrapper;

public class ColorMapTag extends TIFF_Tag {
	public static final int TAG_ID = 320;
	public static final String TAG_DESCRIPTION = "Color map";

	public static int getTagID() {
		return TAG_ID;
	}

	public static String getTagDescription() {
		return TAG_DESCRIPTION;
	}

	private int length;
	private int[] data;

	public ColorMapTag(IFD_Entry e, RandomAccessFileWrapper raf) {
		super();

		// type 3: SHORT
		if (e.getType() != 3)
			throw new RuntimeException(
					"TIFF color map tag doesn't contain short unsigned integers");
		// The count is a wider integer than int, so it is range-checked before the narrowing cast
		// below. A count of zero gives an empty array and no reads.
		if ((e.getCount() < 0) || (e.getCount() > Integer.MAX_VALUE))
			throw new RuntimeException(
					"TIFF color map tag doesn't contain a valid number of values");

		length = (int) e.getCount();
		data = new int[length];
		// The values are always read starting at getValueOrOffset, never from the entry itself.
		// The read position of raf is moved, so a caller reading on must set its own offset again.
		raf.setOffset(e.getValueOrOffset());
		for (int a = 0; a < length; a++) {
			data[a] = raf.getInt();
		}
	}

	public void printInfo() {
		System.out.println("Color map length " + length);
		for (int a = 0; a < length; a++)
			System.out.println("\t" + data[a]);
	}
}
