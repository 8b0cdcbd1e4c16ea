/*
 * Reads the single SHORT resolution unit of an IFD entry. A static lookup turns unit codes into
 * names, and printInfo uses that lookup.
 */
package daltazo.tiffreader.tags;

import daltazo.tiffreader.IFD_Entry;
import daltazo.tiffreader.tags.generic.TIFF_Tag;
import daltazo.utils.RandomAccessFileWrapper;

public class ResolutionUnitTag extends TIFF_Tag {
	public static final int TAG_ID = 296;
	public static final String TAG_DESCRIPTION = "Resolution unit";

	public static int getTagID() {
		return TAG_ID;
	}

	public static String getTagDescription() {
		return TAG_DESCRIPTION;
	}

	public static final int NO_UNIT = 1;
	public static final int INCH = 2;
	public static final int CENTIMETER = 3;
	/**
	 * In the TIFF standard, inches is the unit assumed when no unit is given. Here the constant
	 * only gives that code a name.
	 */
	public static final int DEFAULT_UNIT = INCH;

	private int resUnit;

	public ResolutionUnitTag(IFD_Entry e, RandomAccessFileWrapper raf) {
		super();
		// type 3: SHORT
		if (e.getType() != 3)
			throw new RuntimeException(
					"TIFF resolution unit tag doesn't contain short unsigned integers");
		if (e.getCount() != 1)
			throw new RuntimeException(
					"TIFF resolution unit tag doesn't contain the correct number of values");

		// The code is stored unchecked, so a value outside 1..3 is kept and later prints as
		// "Unknown".
		resUnit = e.getValue1();
	}

	/**
	 * Static, so a caller can name a code without an instance. For example, 1 gives "No unit
	 * specified", 3 gives "Centimetres", and 0 or 4 give "Unknown".
	 */
	public static String getResolutionUnit(int unit) {
		if (unit == NO_UNIT)
			return "No unit specified";
		if (unit == INCH)
			return "Inches";
		if (unit == CENTIMETER)
			return "Centimetres";
		return "Unknown";
	}

	public void printInfo() {
		System.out.println("Resolution unit: " + getResolutionUnit(resUnit));
	}
}
