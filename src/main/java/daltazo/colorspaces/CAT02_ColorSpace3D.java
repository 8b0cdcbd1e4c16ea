/*
 * Converts colors between CIE XYZ and a three-component space with the fixed CAT02 matrix, using
 * its inverse for the way back, so each conversion is one matrix product per color. Colors are
 * packed as consecutive triples in flat float arrays, and presentation values are plain copies of
 * native values. The two-argument overloads write into the caller's array only for colors whose
 * flag is set, while the one-argument ones build a new array. For display, ColorSpaceConverter
 * turns native values into sRGB components, and the sRGB space turns those into bytes.
 */
package daltazo.colorspaces;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.modules.ColorSpaceManager;
import daltazo.utils.ColorSpaceConverter;

import java.awt.Component;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;

public class CAT02_ColorSpace3D extends ColorSpace3D {


    /**
     * Looked up once per instance, as the instance is built, and reused by every toSRGB call.
     */
    private ColorSpace3D rgbSpace = ColorSpaceManager.getColorSpace("sRGB");

    private char[] colorLabels = new char[] {'R', 'G', 'B'};

    public CAT02_ColorSpace3D() {
        super();
    }

    public int getNumberOfComponents() {
        return 3;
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

    /**
     * Returns the field's own array, so a caller that changes it changes the labels for later
     * calls too.
     */
    public char[] getColorLabels() {
        return colorLabels;
    }

    public float[] fromCIEXYZ(float[] nativeValues) {

        // Integer division drops a trailing partial triple, and those entries of target stay 0.
        // Each row of the matrix sums to 1, so the XYZ triple (1, 1, 1) gives 0.7328 + 0.4296 -
        // 0.1624 = 1.0000 in the first component and 1.0000 in the other two.
        int noOfColors = nativeValues.length / 3;
        float[] target = new float[nativeValues.length];

        for(int k = 0; k < noOfColors; k++) {
            target[k*3] = 0.7328f*nativeValues[k*3] + 0.4296f*nativeValues[k*3 +1] - 0.1624f*nativeValues[k*3 +2];
            target[k*3 +1] = -0.7036f*nativeValues[k*3] + 1.6975f*nativeValues[k*3 +1] + 0.0061f*nativeValues[k*3 +2];
            target[k*3 +2] = 0.003f*nativeValues[k*3] + 0.0136f*nativeValues[k*3 +1] + 0.9834f*nativeValues[k*3 +2];

        }

        return target;

    }


    public float[] fromCIEXYZ(float[] nativeValues, float[] target, boolean[] moddedColors) {

                // target needs at least nativeValues.length entries, and moddedColors needs one
                // flag per color; entries of unflagged colors keep whatever target already held.
                int noOfColors = nativeValues.length / 3;

        for(int k = 0; k < noOfColors; k++) {
            if(moddedColors[k]) {
                target[k*3] = 0.7328f*nativeValues[k*3] + 0.4296f*nativeValues[k*3 +1] - 0.1624f*nativeValues[k*3 +2];
                target[k*3 +1] = -0.7036f*nativeValues[k*3] + 1.6975f*nativeValues[k*3 +1] + 0.0061f*nativeValues[k*3 +2];
                target[k*3 +2] = 0.003f*nativeValues[k*3] + 0.0136f*nativeValues[k*3 +1] + 0.9834f*nativeValues[k*3 +2];
            }
        }

        return target;
    }

    public float[] toCIEXYZ(float[] presentationValues, float[] target, boolean[] moddedColors) {

        int noOfColors = presentationValues.length / 3;


        for(int k = 0; k < noOfColors; k++) {
            if(moddedColors[k]) {
                // These rows undo the matrix in fromCIEXYZ, and each row also sums to 1, e.g.
                // 1.096124 - 0.278869 + 0.182745 = 1.0000, so (1, 1, 1) comes back as (1, 1, 1).
                target[k*3] = 1.096124f*presentationValues[k*3] - 0.278869f*presentationValues[k*3 +1] + 0.182745f*presentationValues[k*3 +2];
                target[k*3 +1] = 0.454369f*presentationValues[k*3] + 0.473533f*presentationValues[k*3 +1] + 0.072098f*presentationValues[k*3 +2];
                target[k*3 +2] = -0.009628f*presentationValues[k*3] - 0.005698f*presentationValues[k*3 +1] + 1.015326f*presentationValues[k*3 +2];
            }
        }

        return target;
    }

    public float[] toCIEXYZ(float[] nativeValues) {

        int noOfColors = nativeValues.length / 3;
        float[] target = new float[nativeValues.length];

        for(int k = 0; k < noOfColors; k++) {
            target[k*3] = 1.096124f*nativeValues[k*3] - 0.278869f*nativeValues[k*3 +1] + 0.182745f*nativeValues[k*3 +2];
            target[k*3 +1] = 0.454369f*nativeValues[k*3] + 0.473533f*nativeValues[k*3 +1] + 0.072098f*nativeValues[k*3 +2];
            target[k*3 +2] = -0.009628f*nativeValues[k*3] - 0.005698f*nativeValues[k*3 +1] + 1.015326f*nativeValues[k*3 +2];
        }

        return target;
    }

    public byte[] toSRGB(float[] nativeValues) {
        return rgbSpace.toSRGB(ColorSpaceConverter.convert(nativeValues, this, rgbSpace));
    }

    public BranchGroup getAxis() {

        return super.getStandardBranch();
    }

    public String getName() {

        return "CAT02";
    }

    public int getPriority() {

        return 1001;

    }

    public Component getParameterPanel() {
        return getStandardParameterPanel();
    }

    public void signalMovement() {
    }

    public boolean isProfile() {
        return false;
    }

      public Transform3D getTransform() {

        // A new Transform3D starts as the identity, so no movement, rotation or scaling is
        // applied.
        Transform3D trans = new Transform3D();

        return trans;

    }


    public float[] getScale() {
        return new float[] {1, 1, 1};
    }
}
