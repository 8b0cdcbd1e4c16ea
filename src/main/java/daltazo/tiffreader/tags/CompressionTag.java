/*
 * Reads the single SHORT compression code of an IFD entry and turns codes into names.
 * getCompression() returns the raw code, and the overload getCompression(int) maps a code to a
 * label for printInfo.
 */
package daltazo.tiffreader.tags;

import daltazo.tiffreader.IFD_Entry;
import daltazo.tiffreader.tags.generic.TIFF_Tag;
import daltazo.utils.RandomAccessFileWrapper;

public class CompressionTag extends TIFF_Tag {
	public static final int TAG_ID = 259;
	public static final String TAG_DESCRIPTION = "Compression";

	public static int getTagID() {
		return TAG_ID;
	}

	public static String getTagDescription() {
		return TAG_DESCRIPTION;
	}

	/**
	 * Known codes. PACKBITS is written in hex: 0x8005 is 32773.
	 */
	public static final int NO_COMPRESSION = 1;
	public static final int CCITT_HUFFMAN_RLE = 2;
	public static final int PACKBITS = 0x8005;

	private int compression;

	public CompressionTag(IFD_Entry e, RandomAccessFileWrapper raf) {
		super();
		// type 3: SHORT
		if (e.getType() != 3)
			throw new RuntimeException(
					"TIFF compression tag doesn't contain short unsigned integers");
		if (e.getCount() != 1)
			throw new RuntimeException(
					"TIFF compression tag doesn't contain the correct number of values");
		compression = e.getValue1();

		if ((compression != NO_COMPRESSION) && (compression != CCITT_HUFFMAN_RLE) && (compression != PACKBITS)) {
			;
		}
	}

	public int getCompression() {
		return compression;
	}

	/**
	 * Works on any value passed in, not only this tag's own. For example, 1 gives "Uncompressed",
	 * 32773 gives "Packbits", and a code such as 5 falls through every test to "Unknown".
	 */
	public String getCompression(int value) {
		if (value == NO_COMPRESSION)
			return "Uncompressed";
		if (value == CCITT_HUFFMAN_RLE)
			return "Huffman";
		if (value == PACKBITS)
			return "Packbits";
		return "Unknown";
	}

	public void printInfo() {
		System.out.println("Image compression: " + getCompression(compression));
	}
}
