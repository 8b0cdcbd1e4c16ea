/*
 * Reads the single SHORT photometric interpretation code of an IFD entry. The constants name codes
 * 0 to 4, and getType returns the stored code.
 */
package daltazo.tiffreader.tags;

import daltazo.tiffreader.IFD_Entry;
import daltazo.tiffreader.tags.generic.TIFF_Tag;
import daltazo.utils.RandomAccessFileWrapper;

public class PhotometricInterpretationTag extends TIFF_Tag {
	public static final int TAG_ID = 262;
	public static final String TAG_DESCRIPTION = "Photometric interpretation";

	public static int getTagID() {
		return TAG_ID;
	}

	public static String getTagDescription() {
		return TAG_DESCRIPTION;
	}

	/**
	 * Codes as the TIFF standard numbers them. With WHITE_IS_ZERO a sample of 0 is shown as white,
	 * and with BLACK_IS_ZERO it is shown as black.
	 */
	public static final int WHITE_IS_ZERO = 0;
	public static final int BLACK_IS_ZERO = 1;
	public static final int RGB = 2;
	public static final int PALETTE_COLOR = 3;
	public static final int TRANSPARENCY_MASK = 4;

	private int pInter;

	public PhotometricInterpretationTag(IFD_Entry e, RandomAccessFileWrapper raf)
			{
		super();
		// type 3: SHORT
		if (e.getType() != 3) {
			throw new RuntimeException(
					"TIFF photometric interpretation tag doesn't contain short unsigned integers");
		}
		if (e.getCount() != 1) {
			throw new RuntimeException(
					"TIFF photometric interpretation tag doesn't contain the correct number of values");
		}
		// The code is stored without being compared to the constants, so a value such as 5 is kept
		// and printed as a plain number.
		pInter = e.getValue1();
	}

	public void printInfo() {
		System.out.println("Photometric interpretation " + pInter);
	}

	/**
	 * Returns the interpretation code, not the entry's data type. For example, an RGB image gives
	 * 2.
	 */
	public int getType() {
		return pInter;
	}
}
