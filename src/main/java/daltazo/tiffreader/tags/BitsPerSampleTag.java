package daltazo.tiffreader.tags;

import daltazo.tiffreader.IFD_Entry;
import daltazo.tiffreader.tags.generic.TIFF_Tag;
import daltazo.utils.RandomAccessFileWrapper;

/**
 * Holds the bit width of each sample, one SHORT per sample.
 */
public class BitsPerSampleTag extends TIFF_Tag {
	public static final int TAG_ID = 258;
	public static final String TAG_DESCRIPTION = "Bits per sample";

	public static int getTagID() {
		return TAG_ID;
	}

	public static String getTagDescription() {
		return TAG_DESCRIPTION;
	}

	private int length;
	private int[] bits;

	public BitsPerSampleTag(IFD_Entry e, RandomAccessFileWrapper raf) {
		super();

		// type 3: SHORT
		if (e.getType() != 3)
			throw new RuntimeException(
					"TIFF bits per sample tag doesn't contain short unsigned integers");
		// The count is checked before the cast to int, so the cast below cannot wrap to a negative
		// length.
		if ((e.getCount() < 0) || (e.getCount() > Integer.MAX_VALUE))
			throw new RuntimeException(
					"TIFF bits per sample tag doesn't contain a valid number of values");
		length = (int) e.getCount();
		// One or two values stand in the entry itself, more at its offset.
		bits = e.getShortData(raf);
	}

	/**
	 * Creates a dummy bits per sample tag with one bit per sample.
	 */
	public BitsPerSampleTag() {
		super();
		length = 1;
		bits = new int[1];
		bits[0] = 1;
	}

	/**
	 * Samples past the stored values read as one bit, the same width the dummy tag gives.
	 */
	public int getBitPerSample(int sample) {
		if (sample >= bits.length)
			return 1;
		return bits[sample];
	}

	public void printInfo() {
		System.out.println("Bits per sample");
		for (int a = 0; a < length; a++)
			System.out.println("\t" + bits[a]);
	}
}
