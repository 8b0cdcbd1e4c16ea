/*
 * Converts between CIE XYZ and a cylindrical lightness, chroma and hue form of a Lab-style space,
 * relative to the white point held in three fields. From XYZ, each component is divided by its
 * white-point value and passed through LabColorSpace3D.thirdFunc. Scaled differences then give L,
 * a and b, and a and b become a chroma radius and a hue angle scaled to the range 0 to 1. Going to
 * XYZ retraces these steps with LabColorSpace3D.thirdFuncReverse. Colors are packed as triples,
 * and the masked overloads change only flagged colors in the caller's target.
 */
package daltazo.colorspaces;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.modules.ColorSpaceManager;
import daltazo.utils.ColorSpaceConverter;

import java.awt.Component;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.swing.JPanel;

public class LCH_ColorSpace3D extends ColorSpace3D {

    private char[] colorLabels = new char[] {'L', 'C', 'H'};

    /**
     * White point used to normalise X, Y and Z on the way in and to scale them back on the way
     * out.
     */
    private float wpXn = 0.9642f;
    private float wpYn = 1f;
    private float wpZn = 0.8249f;

    private JPanel parameterPanel;
    private ColorSpace3D rgbSpace = ColorSpaceManager.getColorSpace("sRGB");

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

    public char[] getColorLabels() {
        return colorLabels;
    }

    public float[] toCIEXYZ(float[] presentationValues, float[] target, boolean[] moddedColors) {

        int noOfColors = presentationValues.length / 3;

        for (int k = 0; k < noOfColors; k++) {
            if(moddedColors[k]) {
                float L = presentationValues[k*3];
                float C = presentationValues[k*3 +1];
                float H = presentationValues[k*3 +2];

        		// Hue is stored as a fraction of a full turn, so multiplying by 2*pi gives radians
        		// again; for example, 0.375 becomes 3*pi/4.
        		H *= 2*(float)Math.PI;
        		// The cosine part takes the role fromCIEXYZ gives to a, and the sine part that of
        		// b. The 0.5 added to each is taken away again below, since 0.5 * 0.512 = 0.256
        		// and 0.5 * 1.28 = 0.64.
        		float b = C*(float)Math.cos(H)+0.5f;
        		float a = C*(float)Math.sin(H)+0.5f;

        		// Undoes L = 1.16*f_y - 0.16, since 0.86206895 is 1/1.16 and 0.13793103 is
        		// 0.16/1.16; L = 0.42 gives f_y = 0.362069 + 0.137931 = 0.5.
        		float f_y = L*0.86206895f + 0.13793103f;
        		// 0.512 and 1.28 are the reciprocals of the factors 1.953125 and 0.78125 used for
        		// a and b in fromCIEXYZ.
        		float f_x = b*0.512f - 0.256f + f_y;
        		float f_z = f_y - a*1.28f + 0.64f;

        		float Y = LabColorSpace3D.thirdFuncReverse(f_y);
        		float X = LabColorSpace3D.thirdFuncReverse(f_x);
        		float Z = LabColorSpace3D.thirdFuncReverse(f_z);

        		target[k*3] = wpXn*X;
        		target[k*3+1] = wpYn*Y;
        		target[k*3+2] = wpZn*Z;
            }
        }
        return target;
    }

    public float[] toCIEXYZ(float[] nativeValues) {

        int noOfColors = nativeValues.length / 3;
        float[] target = new float[noOfColors * 3];

        for (int k = 0; k < noOfColors; k++) {
            float L = nativeValues[k*3];
            float C = nativeValues[k*3 +1];
            float H = nativeValues[k*3 +2];

    		H *= 2*(float)Math.PI;
    		float b = C*(float)Math.cos(H)+0.5f;
    		float a = C*(float)Math.sin(H)+0.5f;

    		float f_y = L*0.86206895f + 0.13793103f;
    		float f_x = b*0.512f - 0.256f + f_y;
    		float f_z = f_y - a*1.28f + 0.64f;

    		float Y = LabColorSpace3D.thirdFuncReverse(f_y);
    		float X = LabColorSpace3D.thirdFuncReverse(f_x);
    		float Z = LabColorSpace3D.thirdFuncReverse(f_z);

		    target[k*3] = wpXn*X;
    		target[k*3+1] = wpYn*Y;
    		target[k*3+2] = wpZn*Z;
        }
        return target;
    }

    public float[] fromCIEXYZ(float[] nativeValues) {

        int noOfColors = nativeValues.length / 3;
        float[] target = new float[noOfColors * 3];

        for (int k = 0; k < noOfColors; k++) {
            float f_x = (float) nativeValues[k*3] / wpXn;
            float f_y = (float) nativeValues[k*3 +1] / wpYn;
            float f_z = (float) nativeValues[k*3 +2] / wpZn;

      		f_x = LabColorSpace3D.thirdFunc(f_x);
    		f_y = LabColorSpace3D.thirdFunc(f_y);
    		f_z = LabColorSpace3D.thirdFunc(f_z);

            // f_y = 0.5 gives L = 0.42, and a and b are scaled differences of the transformed
            // components.
            float L = 1.16f*f_y - 0.16f;
            float a = 1.953125f*(f_x - f_y);
            float b = 0.78125f*(f_y - f_z);
            // A tiny value stands in for zero so that b / a below does not divide by zero; when b
            // is also zero, the angle comes out as 0.
            if(a == 0)
            	a = 0.00000000000001f;
            float theta = (float)Math.atan(b / a);
            // Math.atan only returns angles between -pi/2 and pi/2, so the signs fix the quadrant:
            // a < 0 adds pi, and a > 0 with b < 0 adds 2*pi, giving an angle from 0 to 2*pi. For a
            // = -0.1 and b = 0.1, atan(-1) = -pi/4, plus pi gives 3*pi/4, so hue is 0.375 and
            // chroma is sqrt(0.02) = 0.1414.
            if(b < 0 && a > 0) {
            	theta += 2*(float)Math.PI;
            } else if(a < 0) {
            	theta += (float)Math.PI;
            }
            // keep the hue just below a full turn
            if(theta >= 6.2831845f)
            	theta = 6.2831845f;

            theta /= 2*(float)Math.PI;
            float beta = theta;

            target[k*3] = L;
            target[k*3 +1] = (float)Math.sqrt((a*a)+(b*b));
            target[k*3 +2] = beta;
        }
        return target;
    }

    public float[] fromCIEXYZ(float[] nativeValues, float[] target, boolean[] moddedColors) {

        int noOfColors = nativeValues.length / 3;

        // Same steps as the one-argument version, but written into the caller's target only for
        // colors whose flag is set.
        for (int k = 0; k < noOfColors; k++) {
            if(moddedColors[k]) {
                float f_x = (float) nativeValues[k*3] / wpXn;
                float f_y = (float) nativeValues[k*3 +1] / wpYn;
                float f_z = (float) nativeValues[k*3 +2] / wpZn;

		f_x = LabColorSpace3D.thirdFunc(f_x);
		f_y = LabColorSpace3D.thirdFunc(f_y);
		f_z = LabColorSpace3D.thirdFunc(f_z);

                float L = 1.16f*f_y - 0.16f;
                float a = 1.953125f*(f_x - f_y);
                float b = 0.78125f*(f_y - f_z);
                if(a == 0)
                	a = 0.00000000000001f;
                float theta = (float)Math.atan(b / a);
                if(b < 0 && a > 0) {
                	theta += 2*(float)Math.PI;
                } else if(a < 0) {
                	theta += (float)Math.PI;
                }
                // keep the hue just below a full turn
                if(theta >= 6.2831845f)
                	theta = 6.2831845f;

                theta /= 2*(float)Math.PI;
                float beta = theta;

                target[k*3] = L;
                target[k*3 +1] = (float)Math.sqrt((a*a)+(b*b));
                target[k*3 +2] = beta;
            }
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
        return "LCH";
    }

    public int getPriority() {
        return 12;
    }
    /*Method needed by parent*/
    public Component getParameterPanel() {
        return super.getStandardParameterPanel();
    }


    public void signalMovement() {
        //Do nothing
    }

    public boolean isProfile() {
        return false;
    }

     public Transform3D getTransform() {

        Transform3D trans = new Transform3D();

        return trans;

    }


    public float[] getScale() {

        return new float[] {1, 1, 1};
    }
}
