/*
 * Reads the ASCII date and time of an IFD entry into a String after checking the data type and the
 * exact byte count.
 */
package daltazo.tiffreader.tags;

import daltazo.tiffreader.IFD_Entry;
import daltazo.tiffreader.tags.generic.TIFF_Tag;
import daltazo.utils.RandomAccessFileWrapper;

public class DateTimeTag extends TIFF_Tag {
	public static final int TAG_ID = 306;
	public static final String TAG_DESCRIPTION = "Date and time";

	public static int getTagID() {
		return TAG_ID;
	}

	public static String getTagDescription() {
		return TAG_DESCRIPTION;
	}

	private String datetime;
	private int length;

	public DateTimeTag(IFD_Entry e, RandomAccessFileWrapper raf) {
		super();
		// type 2: ASCII
		if (e.getType() != 2)
			throw new RuntimeException("TIFF datetime tag doesn't contain ASCII data");
		length = (int) e.getCount();
		// A TIFF date-time is "YYYY:MM:DD HH:MM:SS", which is 19 characters plus a NUL, so the
		// count must be exactly 20. Any other count throws.
		if (length != 20)
			throw new RuntimeException(
					"TIFF datetime tag doesn't contain the correct number of values");
		byte[] data = new byte[length];
		// Twenty bytes never fit the four-byte value field, so the offset is always followed here.
		raf.setOffset(e.getValueOrOffset());
		raf.getBytes(data);
		datetime = new String(data);
	}

	public String getDatetime() {
		return datetime;
	}
}
