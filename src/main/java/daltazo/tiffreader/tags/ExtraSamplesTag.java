/*
 * Reads the extra-sample kinds of an IFD entry as SHORT values and checks that each one is a known
 * kind. An unknown kind makes construction throw.
 */
package daltazo.tiffreader.tags;

import daltazo.tiffreader.IFD_Entry;
import daltazo.tiffreader.tags.generic.TIFF_Tag;
import daltazo.utils.RandomAccessFileWrapper;

public class ExtraSamplesTag extends TIFF_Tag {
	public static final int TAG_ID = 338;
	public static final String TAG_DESCRIPTION = "Extra samples";

	public static int getTagID() {
		return TAG_ID;
	}

	public static String getTagDescription() {
		return TAG_DESCRIPTION;
	}

	/**
	 * These are the three kinds the TIFF standard defines: unspecified data, premultiplied
	 * (associated) alpha and unassociated alpha.
	 */
	public static final int UNSPECIFIED_DATA = 0;
	public static final int ASSOCIATED_ALPHA_DATA = 1;
	public static final int UNASSOCIATED_ALPHA_DATA = 2;

	private int length;
	private int[] data;

	public ExtraSamplesTag(IFD_Entry e, RandomAccessFileWrapper raf) {
		super();
		// type 3: SHORT
		if (e.getType() != 3)
			throw new RuntimeException(
					"TIFF extra samples tag doesn't contain short unsigned integers");
		// The count is range-checked before it is narrowed to int.
		if ((e.getCount() < 0) || (e.getCount() > Integer.MAX_VALUE))
			throw new RuntimeException(
					"TIFF extra samples tag doesn't contain a valid number of values");
		length = (int) e.getCount();
		// One or two values stand in the entry itself, more at its offset.
		data = e.getShortData(raf);
		// Each value must lie in 0..2. For example, {1, 2} passes, while {3} or a negative value
		// throws a RuntimeException.
		for (int a = 0; a < length; a++) {
			if ((data[a] > UNASSOCIATED_ALPHA_DATA) || (data[a] < 0))
				throw new RuntimeException("TIFF extra samples tag contains unknown data types");
		}
	}
}
