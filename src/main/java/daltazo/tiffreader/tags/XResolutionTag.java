/*
 * Reads tag 282 as a float. After checking for exactly one RATIONAL value, it moves the file
 * wrapper to the entry's value-or-offset position, reads the rational stored there and keeps it
 * for printInfo.
 */
package daltazo.tiffreader.tags;

import daltazo.tiffreader.IFD_Entry;
import daltazo.tiffreader.tags.generic.TIFF_Tag;
import daltazo.utils.RandomAccessFileWrapper;

public class XResolutionTag extends TIFF_Tag {

    private float xRes;
    public static final int TAG_ID = 282;
    public static final String TAG_DESCRIPTION = "Pixels per unit (x)";

    public static int getTagID() {
        return TAG_ID;
    }

    public static String getTagDescription() {
        return TAG_DESCRIPTION;
    }

    public XResolutionTag(IFD_Entry field, RandomAccessFileWrapper raf) {
        // field type 5 is RATIONAL
        if (field.getType() != 5)
            throw new RuntimeException("TIFF x-resolution tag doesn't contain rational numbers");
        if (field.getCount() != 1L)
            throw new RuntimeException("TIFF x-resolution tag doesn't contain the correct number of values");

        // The rational is read from the file at the position held in the entry, not from the entry
        // itself, so raf is left at a different position than before.
        raf.setOffset(field.getValueOrOffset());
        xRes = raf.getRational();
    }

    public void printInfo() {
        System.out.println("X resolution: " + xRes);
    }
}
