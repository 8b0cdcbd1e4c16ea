/*
 * Reads the byte size of every strip from an IFD entry holding SHORT or LONG values. The sizes are
 * always stored as a long array.
 */
package daltazo.tiffreader.tags;

import daltazo.tiffreader.IFD_Entry;
import daltazo.tiffreader.tags.generic.TIFF_Tag;
import daltazo.utils.RandomAccessFileWrapper;

public class StripByteCountsTag extends TIFF_Tag {
	public static final int TAG_ID = 279;
	public static final String TAG_DESCRIPTION = "Strip byte counts";

	public static int getTagID() {
		return TAG_ID;
	}

	public static String getTagDescription() {
		return TAG_DESCRIPTION;
	}

	private long[] counts;

	public StripByteCountsTag(IFD_Entry e, RandomAccessFileWrapper raf) {
		super();

		// type 3: SHORT, type 4: LONG
		if ((e.getType() != 3) && (e.getType() != 4))
			throw new RuntimeException(
					"TIFF strip byte count tag doesn't contain short/long unsigned integers");
		// SHORT data is copied element by element into a long array so that both branches give the
		// same field type. For example, SHORT counts {8192, 4096} become {8192L, 4096L}.
		if (e.getType() == 3) {
			int[] tempCounts = e.getShortData(raf);
			counts = new long[tempCounts.length];
			for (int a = 0; a < tempCounts.length; a++)
				counts[a] = tempCounts[a];
		} else
			counts = e.getLongData(raf);
	}

	/**
	 * Prints the number of strips first, then each byte count in order.
	 */
	public void printInfo() {
		System.out.println("Strip byte counts: " + counts.length);
		for (int a = 0; a < counts.length; a++)
			System.out.println("\t" + counts[a]);
	}
}
