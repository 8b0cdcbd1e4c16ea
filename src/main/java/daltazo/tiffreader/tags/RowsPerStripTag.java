/*
 * Reads the rows-per-strip value of an IFD entry, accepting SHORT or LONG data and widening it to
 * a long.
 */
package daltazo.tiffreader.tags;

import daltazo.tiffreader.IFD_Entry;
import daltazo.tiffreader.tags.generic.TIFF_Tag;
import daltazo.utils.RandomAccessFileWrapper;

public class RowsPerStripTag extends TIFF_Tag {
	public static final int TAG_ID = 278;
	public static final String TAG_DESCRIPTION = "Rows per strip";

	public static int getTagID() {
		return TAG_ID;
	}

	public static String getTagDescription() {
		return TAG_DESCRIPTION;
	}

	private long rowsPerStrip;

	public RowsPerStripTag(IFD_Entry e, RandomAccessFileWrapper raf) {
		super();
		// type 3: SHORT, type 4: LONG
		if ((e.getType() != 3) && (e.getType() != 4))
			throw new RuntimeException(
					"TIFF rows per strip tag doesn't contain short/long unsigned integers");
		// After the type check, the else branch can only be LONG, and it takes getValueOrOffset as
		// the value. For example, 16 rows stored as a SHORT come from getValue1 instead.
		if (e.getType() == 3)
			rowsPerStrip = e.getValue1();
		else
			rowsPerStrip = e.getValueOrOffset();
	}

	public long getRowsPerStrip() {
		return rowsPerStrip;
	}

	public void printInfo() {
		System.out.println("Rows per strip: " + rowsPerStrip);
	}
}
