/*
 * Reads the file position of every strip from an IFD entry holding SHORT or LONG values. The
 * positions are always stored as a long array.
 */
package daltazo.tiffreader.tags;

import daltazo.tiffreader.IFD_Entry;
import daltazo.tiffreader.tags.generic.TIFF_Tag;
import daltazo.utils.RandomAccessFileWrapper;

public class StripOffsetsTag extends TIFF_Tag {
	public static final int TAG_ID = 273;
	public static final String TAG_DESCRIPTION = "Strip offsets";

	public static int getTagID() {
		return TAG_ID;
	}

	public static String getTagDescription() {
		return TAG_DESCRIPTION;
	}

	private long[] offsets;

	public StripOffsetsTag(IFD_Entry e, RandomAccessFileWrapper raf) {
		super();

		// type 3: SHORT, type 4: LONG
		if ((e.getType() != 3) && (e.getType() != 4))
			throw new RuntimeException(
					"TIFF strip offsets tag doesn't contain short/long unsigned integers");
		// SHORT values are widened one by one into long so that later code sees one type. For
		// example, SHORT offsets {8, 1032} become {8L, 1032L}, and LONG data goes straight through
		// getLongData.
		if (e.getType() == 3) {
			int[] tempOffsets = e.getShortData(raf);
			offsets = new long[tempOffsets.length];
			for (int a = 0; a < tempOffsets.length; a++)
				offsets[a] = tempOffsets[a];
		} else
			offsets = e.getLongData(raf);
	}

	/**
	 * Prints the number of offsets first, then each offset in order.
	 */
	public void printInfo() {
		System.out.println("Strip offsets: " + offsets.length);
		for (int a = 0; a < offsets.length; a++)
			System.out.println("\t" + offsets[a]);
	}
}
