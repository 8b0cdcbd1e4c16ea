/*
 * Replacement for the JDK-internal colour transform of older Java versions, which Java 17 no longer
 * has. It converts through the JDK's public colour management (java.awt.color.ICC_ColorSpace).
 */
package sun.awt.color;

import java.awt.color.CMMException;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;

/**
 * A transform from the colour space of the first profile of a chain to that of the last. Pixels
 * are unsigned 16-bit values: XYZ at 32768 a unit, other spaces spread over each component's
 * range from ICC_ColorSpace.getMinValue to getMaxValue.
 */
public class ICC_Transform {
    public static final int Any = -1;
    public static final int In = 1;
    public static final int Out = 2;

    private final ICC_ColorSpace source;
    private final ICC_ColorSpace destination;

    /** Throws CMMException where the profile holds no transform for the intent in that direction. */
    public ICC_Transform(ICC_Profile profile, int renderingIntent, int direction) {
        boolean matrixProfile = profile.getData(ICC_Profile.icSigRedColorantTag) != null
                || profile.getData(ICC_Profile.icSigGrayTRCTag) != null;
        if (renderingIntent != Any && !matrixProfile) {
            int intent = renderingIntent == ICC_Profile.icAbsoluteColorimetric ? ICC_Profile.icRelativeColorimetric : renderingIntent;
            int tag = (direction == In ? ICC_Profile.icSigAToB0Tag : ICC_Profile.icSigBToA0Tag) + intent;
            if (profile.getData(tag) == null)
                throw new CMMException("Profile has no transform for rendering intent " + renderingIntent);
        }
        source = destination = new ICC_ColorSpace(profile);
    }

    public ICC_Transform(ICC_Transform[] chain) {
        // Only the first and last profiles count and no intent is applied, unlike the JDK
        // transform, which links the whole chain.
        source = chain[0].source;
        destination = chain[chain.length - 1].destination;
    }

    /** Converts one pixel; dst is filled and returned, or a new array where it is too short. */
    public short[] colorConvert(short[] src, short[] dst) {
        float[] in = new float[source.getNumComponents()];
        for (int i = 0; i < in.length; i++)
            in[i] = isXYZ(source) ? (src[i] & 0xFFFF) / 32768f
                    : source.getMinValue(i) + (src[i] & 0xFFFF) / 65535f * (source.getMaxValue(i) - source.getMinValue(i));
        float[] out = destination.fromCIEXYZ(source.toCIEXYZ(in));
        if (dst == null || dst.length < out.length)
            dst = new short[out.length];
        for (int i = 0; i < out.length; i++) {
            float code = isXYZ(destination) ? out[i] * 32768f
                    : (out[i] - destination.getMinValue(i)) / (destination.getMaxValue(i) - destination.getMinValue(i)) * 65535f;
            dst[i] = (short) Math.round(Math.max(0, Math.min(65535, code)));
        }
        return dst;
    }

    private static boolean isXYZ(ColorSpace space) {
        return space.getType() == ColorSpace.TYPE_XYZ;
    }
}
