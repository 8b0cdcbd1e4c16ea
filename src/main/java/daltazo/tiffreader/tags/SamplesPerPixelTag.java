/*
 * Reads the single SHORT samples-per-pixel count of an IFD entry. A separate no-argument
 * constructor sets the value to one sample.
 */
package daltazo.tiffreader.tags;

import daltazo.tiffreader.IFD_Entry;
import daltazo.tiffreader.tags.generic.TIFF_Tag;
import daltazo.utils.RandomAccessFileWrapper;

public class SamplesPerPixelTag extends TIFF_Tag {
	public static final int TAG_ID = 277;
	public static final String TAG_DESCRIPTION = "Samples per pixel";

	public static int getTagID() {
		return TAG_ID;
	}

	public static String getTagDescription() {
		return TAG_DESCRIPTION;
	}

	private long samplesPerPixel;

	public SamplesPerPixelTag(IFD_Entry e, RandomAccessFileWrapper raf) {
		super();
		// type 3: SHORT
		if (e.getType() != 3)
			throw new RuntimeException(
					"TIFF samples per pixel tag doesn't contain short/long unsigned integers");
		// Exactly one value is allowed.
		if (e.getCount() != 1)
			throw new RuntimeException(
					"TIFF samples per pixel tag doesn't contain the correct number of values");
		// The value is kept in a long, although a SHORT never exceeds 65535.
		samplesPerPixel = e.getValue1();
	}

	/**
	 * Creates a dummy SamplesPerPixel tag with one sample per pixel.
	 */
	public SamplesPerPixelTag() {
		super();
		samplesPerPixel = 1;
	}

	/**
	 * Returns either the parsed count or 1 when the dummy constructor was used.
	 */
	public long getSamplesPerPixel() {
		return samplesPerPixel;
	}

	public void printInfo() {
		System.out.println("Samples per pixel: " + samplesPerPixel);
	}
}
