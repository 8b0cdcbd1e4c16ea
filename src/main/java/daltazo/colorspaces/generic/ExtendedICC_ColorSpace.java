/*
 * Converts colors between an ICC profile's own components and CIE XYZ by chaining two
 * ICC_Transform stages and passing each pixel through them as unsigned 16-bit values held in
 * shorts. The constructor fills default per-component ranges from the color space type. The first
 * conversion in either direction builds that direction's transform, and once per instance replaces
 * those ranges with the ones ICC_ColorSpace reports and derives the scale factors. Component
 * values map linearly between their range and 0 to 65535, while XYZ values go in scaled by 32768
 * and come out scaled by ALMOST_TWO. The masked overloads convert only flagged pixels and write
 * into an array the caller supplies.
 */
package daltazo.colorspaces.generic;

import java.awt.color.CMMException;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;

import sun.awt.color.ICC_Transform;

/**
 * ICC color space that builds its own transforms to and from CIE XYZ.
 */
public class ExtendedICC_ColorSpace extends ICC_ColorSpace {
    /**
     * Upper bound of each XYZ component: the default range for XYZ-type spaces, and the factor
     * that turns a raw 0 to 65535 transform output back into an XYZ float.
     */
    private final static float ALMOST_TWO = 1.9999695F;

    /**
     * Per-component lower and upper bounds, allocated by setMinMax in the constructor and
     * overwritten in place by setComponentScaling.
     */
    private float[] minValues;
    private float[] maxValues;

    // The diff between min and max values for each component.
    private float[] diffMinMax;
    /**
     * 65535 divided by each range, so a component at its minimum encodes to 0 and at its maximum
     * to 65535; unset until setComponentScaling runs.
     */
    private float[] invDiffMinMax;
    /**
     * Stays true until the first transform is built in either direction, so scaling is derived
     * exactly once even though both directions check it.
     */
    private boolean needScaleInit = true;

    // Transformation to sRGB color space.
    private transient ICC_Transform toSrgbTransform;

    // Transformation from sRGB color space.
    private transient ICC_Transform fromSrgbTransform;

    // Transformation to CIEXYZ color space.
    private transient ICC_Transform toXyzTransform;

    // Transformation from CIEXYZ color space.
    private transient ICC_Transform fromXyzTransform;

    /**
     * Constructor for a color space from the profile.
     * @param profile The ICC Profile.
     */
    public ExtendedICC_ColorSpace(ICC_Profile profile) {
        // setMinMax reads getNumComponents and getType, so it can only run after the superclass
        // holds the profile.
        super(profile);
        setMinMax();
    }

    /**
     * Converts the specified tristimulus values, in CIE XYZ format, to this
     * color space.
     */
    public float[] fromCIEXYZ(float[] components) {
        // The transform is built on the first call and cached; the scaling check follows it so
        // that diffMinMax exists before the decode loop below reads it.
        if (fromXyzTransform == null) {
            ICC_Transform[] transformList = new ICC_Transform[2];
            ICC_ColorSpace cie_XYZ = (ICC_ColorSpace) ColorSpace.getInstance(
                ColorSpace.
                CS_CIEXYZ);

            transformList[0] = new ICC_Transform(cie_XYZ.getProfile(),
                                                 ICC_Transform.Any,
                                                 ICC_Transform.In);
            // Relative colorimetric intent is tried first; if the CMM throws, the stage is rebuilt
            // with ICC_Transform.Any.
            try {
                transformList[1] = new ICC_Transform(getProfile(),
                    ICC_Profile.icRelativeColorimetric,
                    ICC_Transform.Out);
            } catch (CMMException CMMe) {
                transformList[1] = new ICC_Transform(getProfile(),
                    ICC_Transform.Any,
                    ICC_Transform.Out);
            }

            fromXyzTransform = new ICC_Transform(transformList);
            if (needScaleInit) {
                setComponentScaling();
            }
        }
        // Input holds three XYZ values per pixel; any values past the last full group of three are
        // dropped by the integer division.
        int numberOfPixels = components.length / 3;

        int numComp = this.getNumComponents();
        float[] results = new float[numberOfPixels * numComp];

        // Turn the pixels into shorts in XYZ space.
        short[] piece = new short[3];
        short[] profileNumbers = new short[numComp];
        float xyzScale = 32768.0f;
        for (int k = 0; k < numberOfPixels; k++) {
            for (int j = 0; j < 3; j++) {
                // Encoding example: X = 0.5 gives 0.5 * 32768 + 0.5 = 16384.5, truncated to 16384.
                // Values are clamped to 0..65535, and anything above 32767 becomes a negative
                // short that keeps the same 16 bits.
                float temp = components[k * 3 + j] * xyzScale + 0.5f;
                if (temp < 0) {
                    temp = 0;
                } else if (temp > 65535) {
                    temp = 65535;
                }
                piece[j] = (short) temp;
            }
            // The previous output array is passed in for reuse, and the returned array is the one
            // read below.
            profileNumbers = fromXyzTransform.colorConvert(piece, profileNumbers);

            for (int j = 0; j < numComp; j++) {
                // Masking with 0xFFFF reads the short as unsigned, then the raw value is mapped
                // onto the component's range; with a range of 0 to 100, raw 32768 gives 32768 /
                // 65535 * 100, about 50.0.
                results[k * numComp + j] = (float) (profileNumbers[j] & 0xFFFF) /
                        (float) 0xFFFF *
                        diffMinMax[j] + minValues[j];
            }

        }
        return results;
    }

    /**
     * Optimized version of <code>fromCIEXYZ(float[] components</code>) which
     * performs the conversion on the specified pixels only, based on the given
     * mask. The result is stored in the specified output array.
     */
    public float[] fromCIEXYZ(float[] components, float[] xyzarray,
                              boolean[] mask) {
        if (fromXyzTransform == null) {
            ICC_Transform[] transformList = new ICC_Transform[2];
            ICC_ColorSpace cie_XYZ = (ICC_ColorSpace) ColorSpace.getInstance(
                ColorSpace.
                CS_CIEXYZ);

            transformList[0] = new ICC_Transform(cie_XYZ.getProfile(),
                                                 ICC_Transform.Any,
                                                 ICC_Transform.In);
            try {
                transformList[1] = new ICC_Transform(getProfile(),
                    ICC_Profile.icRelativeColorimetric,
                    ICC_Transform.Out);
            } catch (CMMException CMMe) {
                transformList[1] = new ICC_Transform(getProfile(),
                    ICC_Transform.Any,
                    ICC_Transform.Out);
            }

            fromXyzTransform = new ICC_Transform(transformList);
            if (needScaleInit) {
                setComponentScaling();
            }
        }
        int numberOfPixels = components.length / 3;

        int numComp = this.getNumComponents();

        // Turn the pixels into shorts in XYZ space.
        short[] piece = new short[3];
        short[] profileNumbers = new short[numComp];
        float xyzScale = 32768.0f;
        for (int k = 0; k < numberOfPixels; k++) {
            // Pixels whose mask entry is false keep whatever the caller's array already held; mask
            // needs one entry per pixel and xyzarray numComp entries per pixel.
            if (mask[k]) {
                for (int j = 0; j < 3; j++) {
                    float temp = components[k * 3 + j] * xyzScale + 0.5f;
                    if (temp < 0) {
                        temp = 0;
                    } else if (temp > 65535) {
                        temp = 65535;
                    }
                    piece[j] = (short) temp;
                }
                profileNumbers = fromXyzTransform.colorConvert(piece, profileNumbers);

                for (int j = 0; j < numComp; j++) {
                    xyzarray[k * numComp + j] = (float) (profileNumbers[j] & 0xFFFF) /
                            (float) 0xFFFF *
                            diffMinMax[j] + minValues[j];
                }
            }

        }
        return xyzarray;
    }

    /**
     * Converts the specified colors, as numbers in the range [0,1] (expected for
     * the internal representation), to the CIE XYZ space.
     */
    public float[] toCIEXYZ(float[] components) {
        // Mirrors fromCIEXYZ with the stages reversed, this profile as input and CIE XYZ as
        // output, with the same intent fallback.
        if (toXyzTransform == null) {
            ICC_Transform[] transformList = new ICC_Transform[2];
            ICC_ColorSpace cie_XYZ = (ICC_ColorSpace) ColorSpace.getInstance(
                ColorSpace.
                CS_CIEXYZ);
            try {
                transformList[0] = new ICC_Transform(getProfile(),
                    ICC_Profile.icRelativeColorimetric,
                    ICC_Transform.In);
            } catch (CMMException CMMe) {
                transformList[0] = new ICC_Transform(getProfile(),
                    ICC_Transform.Any,
                    ICC_Transform.In);
            }
            transformList[1] = new ICC_Transform(cie_XYZ.getProfile(),
                                                 ICC_Transform.Any,
                                                 ICC_Transform.Out);
            toXyzTransform = new ICC_Transform(transformList);
            if (needScaleInit) {
                setComponentScaling();
            }
        }

        int numComp = this.getNumComponents();
        // Here the pixel count comes from the profile's component count, since the input is in
        // this space.
        int numberOfPixels = components.length / numComp;

        // Turn the pixels into shorts in XYZ space.
        short[] piece = new short[numComp];
        short[] xyzNumbers = new short[3];
        float[] xyzarray = new float[numberOfPixels * 3];
        for (int k = 0; k < numberOfPixels; k++) {
            for (int i = 0; i < numComp; i++) {
                // A component of 0.5 in a 0 to 1 range gives 0.5 * 65535 + 0.5 = 32768 after
                // truncation; out-of-range values clamp to 0 or 65535.
                float temp = (components[k * numComp + i] - minValues[i]) *
                             invDiffMinMax[i] + .5f;
                if (temp < 0) {
                    temp = 0;
                } else if (temp > 65535) {
                    temp = 65535;
                }
                piece[i] = (short) temp;
            }
            xyzNumbers = toXyzTransform.colorConvert(piece, xyzNumbers);

            for (int j = 0; j < 3; j++) {
                // Raw XYZ is scaled back onto 0 to ALMOST_TWO, so raw 32768 yields about 1.0.
                xyzarray[k * 3 + j] = (float) (xyzNumbers[j] & 0xFFFF) /
                        (float) 0xFFFF * ALMOST_TWO;
            }
        }
        return xyzarray;
    }

    /**
     * Optimized version of <code>toCIEXYZ(float[] components</code>) which
     * performs the conversion on the specified pixels only, based on the given
     * mask. The result is stored in the specified XYZ array.
     */
    public float[] toCIEXYZ(float[] components, float[] xyzarray,
                            boolean[] mask) {
        if (toXyzTransform == null) {
            ICC_Transform[] transformList = new ICC_Transform[2];
            ICC_ColorSpace cie_XYZ = (ICC_ColorSpace) ColorSpace.getInstance(
                ColorSpace.
                CS_CIEXYZ);
            try {
                transformList[0] = new ICC_Transform(getProfile(),
                    ICC_Profile.icRelativeColorimetric,
                    ICC_Transform.In);
            } catch (CMMException CMMe) {
                transformList[0] = new ICC_Transform(getProfile(),
                    ICC_Transform.Any,
                    ICC_Transform.In);
            }
            transformList[1] = new ICC_Transform(cie_XYZ.getProfile(),
                                                 ICC_Transform.Any,
                                                 ICC_Transform.Out);
            toXyzTransform = new ICC_Transform(transformList);
            if (needScaleInit) {
                setComponentScaling();
            }
        }

        int numComp = this.getNumComponents();
        int numberOfPixels = components.length / numComp;

        // Turn the pixels into shorts in XYZ space.
        short[] piece = new short[numComp];
        short[] xyzNumbers = new short[3];
        for (int k = 0; k < numberOfPixels; k++) {
            // Unflagged pixels are skipped, and their three slots in xyzarray are left unchanged.
            if (mask[k]) {
                for (int i = 0; i < numComp; i++) {
                    float temp = (components[k * numComp + i] - minValues[i]) *
                                 invDiffMinMax[i] + .5f;
                    if (temp < 0) {
                        temp = 0;
                    } else if (temp > 65535) {
                        temp = 65535;
                    }
                    piece[i] = (short) temp;
                }
                xyzNumbers = toXyzTransform.colorConvert(piece, xyzNumbers);

                for (int j = 0; j < 3; j++) {
                    xyzarray[k * 3 + j] = (float) (xyzNumbers[j] & 0xFFFF) /
                            (float) 0xFFFF * ALMOST_TWO;
                }
            }
        }
        return xyzarray;
    }

    /**
     * Figures out the range of values for this color space.
     */
    private void setComponentScaling() {
        // This replaces the ranges from setMinMax with the ones ICC_ColorSpace reports; minValues
        // must already be allocated by the constructor.
        int n = this.getNumComponents();
        diffMinMax = new float[n];
        invDiffMinMax = new float[n];
        for (int i = 0; i < n; i++) {
            minValues[i] = this.getMinValue(i);
            maxValues[i] = this.getMaxValue(i);
            diffMinMax[i] = maxValues[i] - minValues[i];
            // For a 0 to 1 range this is 65535, the factor toCIEXYZ applies to each component's
            // offset from its minimum.
            invDiffMinMax[i] = 65535.0f / diffMinMax[i];
        }
        needScaleInit = false;
    }

    /**
     * Sets the min and max for this color space.
     */
    private void setMinMax() {
        int n = this.getNumComponents();
        int type = getType();
        minValues = new float[n];
        maxValues = new float[n];

        // Lab defaults: L from 0 to 100, a and b from -128 to 127; these hold only until
        // setComponentScaling replaces them.
        if (type == ColorSpace.TYPE_Lab) {
            minValues[0] = 0.0f;
            maxValues[0] = 100.0f;
            minValues[1] = -128.0f;
            maxValues[1] = 127.0f;
            minValues[2] = -128.0f;
            maxValues[2] = 127.0f;
        } else if (type == ColorSpace.TYPE_XYZ) {
            minValues[0] = minValues[1] = minValues[2] = 0.0f;
            maxValues[0] = maxValues[1] = maxValues[2] = ALMOST_TWO;
        } else {
            for (int i = 0; i < n; i++) {
                minValues[i] = 0.0f;
                maxValues[i] = 1.0f;
            }
        }
    }
}
