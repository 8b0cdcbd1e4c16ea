package daltazo.colorspaces;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.modules.ColorSpaceManager;
import daltazo.utils.ColorSpaceConverter;

import java.awt.Component;
import java.awt.color.ColorSpace;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.swing.JPanel;

/**
 * This class is for handling all the operations that have to be done in the
 * Photo YCC color space.
 * 
 * For the conversion between PhotoYCC and CIEXYZ, the methods of the standard
 * Java library classes are used.
 * 
 */
public class PhotoYCC_ColorSpace3D extends ColorSpace3D {

    /** Java's internal color space for conversion */
    private ColorSpace colorSpace;

    /**
     * Constructor, uses the internal methods to ensure correct conversions
     */
    public PhotoYCC_ColorSpace3D() {
        // All conversions go through Java's built-in PhotoYCC space.
        colorSpace = ColorSpace.getInstance(ColorSpace.CS_PYCC);
    }

    /**
     * Returns the number of color components
     */
    public int getNumberOfComponents() {
        return colorSpace.getNumComponents();
    }

    /**
     * Returns a copy of the array, as it is
     */
    public float[] fromPresentation(float[] in) {
        // The internal values are already the presented values, so only a copy is made and the
        // caller's array is never shared.
        float[] out = new float[in.length];
        System.arraycopy(in, 0, out, 0, in.length);
        return out;
    }

    /**
     * Returns a copy of the array, as it is
     */
    public float[] toPresentation(float[] in) {
        float[] out = new float[in.length];
        System.arraycopy(in, 0, out, 0, in.length);
        return out;
    }

    /* (non-Javadoc)
	 * @see daltazo.colorspaces.generic.ColorSpace3D#getColorLabels()
	 */
    public char[] getColorLabels() {
        return new char[] { 'Y', 'C', 'C' };
    }

    /* (non-Javadoc)
	 * @see daltazo.colorspaces.generic.ColorSpace3D#fromCIEXYZ(float[])
	 */
    public float[] fromCIEXYZ(float[] in) {
        int components = colorSpace.getNumComponents();
        // Input XYZ always has 3 values per pixel; the output has getNumComponents() values per
        // pixel.
        int numPixels = in.length / 3;
        float[] result = new float[numPixels * components];
        // One scratch array is reused for every pixel; each result is copied out right after
        // conversion.
        float[] pix = new float[components];
        for (int i = 0; i < numPixels; i++) {
            int pos1 = i * components;
            int pos2 = i * 3;
            for (int k = 0; k < 3; k++) {
                pix[k] = in[pos2 + k];
            }
            float[] converted = colorSpace.fromCIEXYZ(pix);
            for (int k = 0; k < components; k++) {
                result[pos1 + k] = converted[k];
            }
        }
        return result;
    }

    /* (non-Javadoc)
	 * @see daltazo.colorspaces.generic.ColorSpace3D#fromCIEXYZ(float[], float[], boolean[])
	 */
    public float[] fromCIEXYZ(float[] in, float[] out, boolean[] mask) {
        int components = colorSpace.getNumComponents();
        int numPixels = in.length / 3;
        float[] pix = new float[components];
        for (int i = 0; i < numPixels; i++) {
            // Only masked pixels are converted; other entries of out keep their values.
            if (mask[i]) {
                int pos1 = i * components;
                int pos2 = i * 3;
                for (int k = 0; k < 3; k++) {
                    pix[k] = in[pos2 + k];
                }
                float[] converted = colorSpace.fromCIEXYZ(pix);
                for (int k = 0; k < components; k++) {
                    out[pos1 + k] = converted[k];
                }
            }
        }
        return out;
    }

    /* (non-Javadoc)
	 * @see daltazo.colorspaces.generic.ColorSpace3D#toCIEXYZ(float[], float[], boolean[])
	 */
    public float[] toCIEXYZ(float in[], float out[], boolean mask[]) {
        int components = colorSpace.getNumComponents();
        // Here the stride is reversed: components per pixel in, 3 XYZ values out.
        int numPixels = in.length / components;
        float[] pix = new float[components];
        for (int i = 0; i < numPixels; i++) {
            if (mask[i]) {
                int pos1 = i * components;
                int pos2 = i * 3;
                for (int k = 0; k < components; k++) {
                    pix[k] = in[pos1 + k];
                }
                float[] converted = colorSpace.toCIEXYZ(pix);
                for (int k = 0; k < 3; k++) {
                    out[pos2 + k] = converted[k];
                }
            }
        }
        return out;
    }

    /* (non-Javadoc)
	 * @see daltazo.colorspaces.generic.ColorSpace3D#toCIEXYZ(float[])
	 */
    public float[] toCIEXYZ(float in[]) {
        int components = colorSpace.getNumComponents();
        int numPixels = in.length / components;
        float[] result = new float[numPixels * 3];
        float[] pix = new float[components];
        for (int i = 0; i < numPixels; i++) {
            int pos1 = i * components;
            int pos2 = i * 3;
            for (int k = 0; k < components; k++) {
                pix[k] = in[pos1 + k];
            }
            float[] converted = colorSpace.toCIEXYZ(pix);
            for (int k = 0; k < 3; k++) {
                result[pos2 + k] = converted[k];
            }
        }
        return result;
    }

    /* (non-Javadoc)
	 * @see daltazo.colorspaces.generic.ColorSpace3D#toSRGB(float[])
	 */
    public byte[] toSRGB(float[] in) {
        ColorSpace3D srgb;
        // Looked up on every call rather than stored.
        srgb = ColorSpaceManager.getColorSpace("sRGB");
        return srgb.toSRGB(ColorSpaceConverter.convert(in, this, srgb));
    }

    /* (non-Javadoc)
	 * @see daltazo.colorspaces.generic.ColorSpace3D#getAxis()
	 */
    public BranchGroup getAxis() {
        return getStandardAxis();
    }

    /* (non-Javadoc)
	 * @see daltazo.colorspaces.generic.ColorSpace3D#getName()
	 */
    public String getName() {
        return "Photo YCC";
    }

    /* (non-Javadoc)
	 * @see daltazo.modules.CSModule#getPriority()
	 */
    public int getPriority() {
        return 200;
    }

    // Im Moment gibt es erst einmal keine Parameter
    /* (non-Javadoc)
	 * @see daltazo.modules.CSModule#getParameterPanel()
	 */
    public Component getParameterPanel() {
        // A new empty panel on every call; this space has no parameters.
        return new JPanel();
    }

    /* (non-Javadoc)
	 * @see daltazo.colorspaces.generic.ColorSpace3D#getTransform()
	 */
    public Transform3D getTransform() {
        // Identity: values are drawn in their 0..1 range without scaling or shifting.
        return new Transform3D();
    }

    // nothing happens
    /* (non-Javadoc)
	 * @see daltazo.modules.CSModule#signalMovement()
	 */
    public void signalMovement() {
    }

    /* (non-Javadoc)
	 * @see daltazo.colorspaces.generic.ColorSpace3D#isProfile()
	 */
    public boolean isProfile() {
        return false;
    }

    @Override
    /* (non-Javadoc)
	 * @see daltazo.colorspaces.generic.ColorSpace3D#getScale()
	 */
    public float[] getScale() {
        // All three components share the same unit range, matching the identity transform.
        return new float[] { 1.0f, 1.0f, 1.0f };

    }

}
