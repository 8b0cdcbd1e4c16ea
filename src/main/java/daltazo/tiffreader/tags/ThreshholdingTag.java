/*
 * Wraps TIFF tag 263 as one integer. The constructor accepts an entry only if it holds exactly one
 * SHORT value, which it takes from getValue1. The no-argument constructor yields 1, the
 * NO_DITHERING value.
 */
package daltazo.tiffreader.tags;

import daltazo.tiffreader.IFD_Entry;
import daltazo.tiffreader.tags.generic.TIFF_Tag;
import daltazo.utils.RandomAccessFileWrapper;

public class ThreshholdingTag extends TIFF_Tag {

    private int thresh;
    public static final int TAG_ID = 263;
    public static final String TAG_DESCRIPTION = "Threshholding";
    
    public static final int NO_DITHERING = 1;
    public static final int ORDERED_DITHERING = 2;
    public static final int ERROR_DIFFUSION = 3;

    public static int getTagID() {
        return TAG_ID;
    }

    public static String getTagDescription() {
        return TAG_DESCRIPTION;
    }

    public ThreshholdingTag(IFD_Entry field, RandomAccessFileWrapper raf) {
        // only the SHORT field type (3) is accepted
        if (field.getType() != 3)
            throw new RuntimeException("TIFF threshholding tag doesn't contain short/long unsigned integers");
        // An entry holding several values is rejected here rather than cut down to its first one.
        if (field.getCount() != 1L)
            throw new RuntimeException("TIFF threshholding tag doesn't contain the correct number of values");
        // No range check is made, so any SHORT value is kept, not only the three constants above.
        thresh = field.getValue1();
    }

    public ThreshholdingTag() {
        thresh = NO_DITHERING;
    }

    public int getThreshholding() {
        return thresh;
    }

    public void printInfo() {
        System.out.println("Threshholding: " + thresh);
    }
}
