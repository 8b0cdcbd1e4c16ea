/*
 * Adapts the platform's built-in gray ColorSpace to the ColorSpace3D interface by handing it one
 * color at a time. The XYZ side is packed three floats per color, while the native side uses the
 * AWT space's component count per color, so the arrays on the two sides differ in length. Each
 * conversion copies one color into a small holder array, calls the AWT conversion and copies the
 * result out. The masked overloads do this only for flagged colors and leave the rest of target
 * untouched. Presentation values are plain copies, and display goes through the sRGB space.
 */
package daltazo.colorspaces;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.modules.ColorSpaceManager;
import daltazo.utils.ColorSpaceConverter;

import java.awt.Component;
import java.awt.color.ColorSpace;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.swing.JPanel;

public class GrayColorSpace3D extends ColorSpace3D {

    /** A java.awt.color.ColorSpace to perform the conversions */
    private ColorSpace colorSpace = ColorSpace.getInstance(ColorSpace.CS_GRAY);

    public GrayColorSpace3D() {
        super();
    }

    public int getNumberOfComponents() {
        // The count comes from the AWT space rather than being fixed, and every native array below
        // is sized and stepped through by it.
        return colorSpace.getNumComponents();
    }

    public float[] fromPresentation(float[] presentationValues) {
        float[] nativeValues = new float[presentationValues.length];
        System.arraycopy(presentationValues, 0, nativeValues, 0, nativeValues.length);
        return nativeValues;
    }

    public float[] toPresentation(float[] nativeValues) {
        float[] presentationValues = new float[nativeValues.length];
        System.arraycopy(nativeValues, 0, presentationValues, 0, presentationValues.length);
        return presentationValues;
    }

    public char[] getColorLabels() {
        return new char[] {'0','0','0'};
    }

    public float[] fromCIEXYZ(float[] nativeValues) {

        int noOfComps = colorSpace.getNumComponents();
        // For example, six XYZ floats hold two colors, and with a one-component gray space the
        // result has 2 * 1 = 2 entries. Floats past the last full triple are ignored.
        int noOfColors = nativeValues.length / 3;
        float[] target = new float[noOfColors * noOfComps];
        // holds one XYZ triple
        float[] holder = new float[3];

        for (int k = 0; k < noOfColors; k++) {
            for(int i = 0; i < 3; i++) {
                holder[i] = nativeValues[k*3+i];
            }
            // The holder is refilled for every color, so each result is copied into target before
            // the next call.
            float[] converted = colorSpace.fromCIEXYZ(holder);
            for (int i = 0; i < noOfComps; i++) {
                target[k*noOfComps +i] = converted[i];
            }
        }
        return target;
    }

    /**
     * Input is read three floats per color but target is written noOfComps per color, so target
     * needs noOfColors*noOfComps entries. Colors whose moddedColors flag is false are left unchanged.
     */
    public float[] fromCIEXYZ(float[] nativeValues, float[] target, boolean[] moddedColors) {

        int noOfComps = colorSpace.getNumComponents();
        int noOfColors = nativeValues.length / 3;
        // holds one XYZ triple
        float[] holder = new float[3];

        for (int k = 0; k < noOfColors; k++) {
            if(moddedColors[k]) {
                for(int i = 0; i < 3; i++) {
                    holder[i] = nativeValues[k*3+i];
                }
                float[] converted = colorSpace.fromCIEXYZ(holder);
                for (int i = 0; i < noOfComps; i++) {
                    target[k*noOfComps +i] = converted[i];
                }
            }
        }
        return target;
    }

    public float[] toCIEXYZ(float[] presentationValues, float[] target, boolean[] moddedColors) {

        int noOfComps = colorSpace.getNumComponents();
        // Here the stride is the component count, and target needs three entries per color.
        // Unflagged colors keep their old XYZ values.
        int noOfColors = presentationValues.length / noOfComps;
        float[] holder = new float[noOfComps];

        for(int k = 0; k < noOfColors; k++) {
            if(moddedColors[k]) {
                for(int i = 0; i < noOfComps; i++) {
                    holder[i] = presentationValues[k*noOfComps + i];
                }
                float[] xyz = colorSpace.toCIEXYZ(holder);
                for(int i = 0; i < 3; i++) {
                    target[k*3+i] = xyz[i];
                }
            }
        }
        return target;
    }

    public float[] toCIEXYZ(float[] nativeValues) {

        int noOfComps = colorSpace.getNumComponents();
        int noOfColors = nativeValues.length / noOfComps;
        // Two gray values give 2 * 3 = 6 XYZ floats, one triple per value.
        float[] target = new float[noOfColors*3];
        float[] holder = new float[noOfComps];

        for(int k = 0; k < noOfColors; k++) {
            for(int i = 0; i < noOfComps; i++) {
                holder[i] = nativeValues[k*noOfComps + i];
            }
            float[] xyz = colorSpace.toCIEXYZ(holder);
            for(int i = 0; i < 3; i++) {
                target[k*3+i] = xyz[i];
            }
        }
        return target;
    }

    public byte[] toSRGB(float[] nativeValues) {
        // Looks up the sRGB space on every call rather than keeping it in a field. It then
        // converts to sRGB components and lets that space make the bytes.
        ColorSpace3D rgbSpace = ColorSpaceManager.getColorSpace("sRGB");
        return rgbSpace.toSRGB(ColorSpaceConverter.convert(nativeValues, this, rgbSpace));
    }

    public BranchGroup getAxis() {
        return getStandardAxis();
    }

    public String getName() {
        return "Grayscale";
    }

    public int getPriority() {
        return 200;
    }

    /** @return an empty JPanel. */
    public Component getParameterPanel() {
        return new JPanel();
    }

    /**
     * @return a new, empty Transform3D.
     */
    public Transform3D getTransform() {
        return new Transform3D();
    }

    public void signalMovement() {
        //Do nothing
    }


    public boolean isProfile() {
        return false;
    }

    public float[] getScale() {

        // Holds one factor, matching the single component of the gray space.
        return new float[] {1};
    }
}
