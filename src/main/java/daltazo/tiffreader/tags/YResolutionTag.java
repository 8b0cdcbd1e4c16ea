/*
 * Reads tag 283 the same way as the x-resolution tag: it checks for one RATIONAL value, moves raf
 * to the entry's value-or-offset position and converts the rational found there to a float.
 */
package daltazo.tiffreader.tags;

import daltazo.tiffreader.IFD_Entry;
import daltazo.tiffreader.tags.generic.TIFF_Tag;
import daltazo.utils.RandomAccessFileWrapper;

public class YResolutionTag extends TIFF_Tag {

    public static final int TAG_ID = 283;
    public static final String TAG_DESCRIPTION = "Pixels per unit (y)";
    
    public static int getTagID() {
        return TAG_ID;
    }

    public static String getTagDescription() {
        return TAG_DESCRIPTION;
    }

    /**
     * Package-visible, unlike xRes in XResolutionTag, so classes in this package can read it
     * directly.
     */
    float yRes;

    public YResolutionTag(IFD_Entry field, RandomAccessFileWrapper raf) {
        // field type 5 is RATIONAL
        if (field.getType() != 5)
            throw new RuntimeException("TIFF y-resolution tag doesn't contain rational numbers");
        if (field.getCount() != 1L)
            throw new RuntimeException("TIFF y-resolution tag doesn't contain the correct number of values");

        raf.setOffset(field.getValueOrOffset());
        yRes = raf.getRational();
    }

    public void printInfo() {
        System.out.println("Y resolution: " + yRes);
    }
}
