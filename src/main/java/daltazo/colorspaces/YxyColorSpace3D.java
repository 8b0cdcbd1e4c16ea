/*
 * Represents colors as a luminance plus two ratios of the component sum, converting them to and
 * from CIE XYZ and reordering them for display. Internally each triple is stored as Z/(X+Y+Z), Y,
 * X/(X+Y+Z). toPresentation rotates this so Y comes first, matching the label order, and
 * fromPresentation undoes the rotation. Display bytes come from converting into the sRGB space
 * fetched from ColorSpaceManager, which then quantizes them.
 */
package daltazo.colorspaces;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.modules.ColorSpaceManager;
import daltazo.utils.ColorSpaceConverter;

import java.awt.Component;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;

// a ColorSpace3D for the CIExyY color space

public class YxyColorSpace3D extends ColorSpace3D{
	
	private ColorSpace3D rgbSpace = ColorSpaceManager.getColorSpace("sRGB");	
	private char[] colorLabels = {'Y', 'x', 'y' };

	public int getNumberOfComponents() {
		return 3;
	}

	public float[] toCIEXYZ(float[] normalizedFloats, float[] writeArray, boolean[] enables){
		int numColors = normalizedFloats.length / 3;
		for(int i = 0; i < numColors; i++){
			// Disabled triples leave writeArray untouched, and enables needs at least
			// normalizedFloats.length/3 entries.
			if(enables[i]){
				// For stored ratios (a, Y, b), the denominator a+b-1 equals -Y/(X+Y+Z), so each
				// quotient cancels back to the original component. Example: stored (0.5, 0.3, 0.2)
				// gives denominator -0.3, X = -(0.2*0.3)/-0.3 = 0.2 and Z = 0.5. If a+b is exactly
				// 1, the division is by zero and yields NaN or infinity. The all-zero sentinel
				// (1/3, 0, 1/3) avoids this and comes back as 0,0,0.
				writeArray[i * 3] = (-normalizedFloats[i*3+2]*normalizedFloats[i*3+1])/(normalizedFloats[i*3] + normalizedFloats[i*3+2] - 1);
				writeArray[i * 3 + 1] = normalizedFloats[i * 3 +1];
				writeArray[i * 3 + 2] = (-normalizedFloats[i*3]*normalizedFloats[i*3+1])/(normalizedFloats[i*3] + normalizedFloats[i*3+2] - 1);
			}
		}
		return writeArray;
	}
	
	public float[] toCIEXYZ(float[] normalizedFloats){
		float[] retArray = new float[normalizedFloats.length];

		int numColors = normalizedFloats.length / 3;
		for(int i = 0; i < numColors; i++){
				retArray[i * 3] = (-normalizedFloats[i*3+2]*normalizedFloats[i*3+1])/(normalizedFloats[i*3] + normalizedFloats[i*3+2] - 1);
				retArray[i * 3 + 1] = normalizedFloats[i * 3 +1];
				retArray[i * 3 + 2] = (-normalizedFloats[i*3]*normalizedFloats[i*3+1])/(normalizedFloats[i*3] + normalizedFloats[i*3+2] - 1);
		}
		
		return retArray;			
	}
	
	public float[] fromCIEXYZ(float[] CIEXYZ){
		float[] retArray = new float[CIEXYZ.length];

		int numColors = CIEXYZ.length / 3;
		for(int i = 0; i < numColors; i++){
			// Example: X=0.2, Y=0.3, Z=0.5 sums to 1.0 and is stored as (0.5, 0.3, 0.2). Only the
			// exact all-zero triple is special-cased. Any other triple whose components sum to
			// zero divides by zero and yields NaN or infinity.
			if(CIEXYZ[i*3] == 0 && CIEXYZ[i*3+1] == 0 && CIEXYZ[i*3+2] == 0){	// special case 0,0,0 is chromaticity 0.3333, 0.3333
				retArray[i*3] = 0.33333334f;
				retArray[i*3+1] = 0.0f;
				retArray[i*3+2] = 0.33333334f;
			}
			else{
				retArray[i * 3] = CIEXYZ[i*3+2]/(CIEXYZ[i*3] + CIEXYZ[i*3+1] + CIEXYZ[i*3+2]);
				retArray[i * 3 + 1] = CIEXYZ[i * 3 +1];
				retArray[i * 3 + 2] = CIEXYZ[i*3]/(CIEXYZ[i*3] + CIEXYZ[i*3+1] + CIEXYZ[i*3+2]);
			}
		}

		return retArray;			
	}

	public float[] fromCIEXYZ(float[] CIEXYZ, float[] writeArray, boolean[] enableTuples) {
		int numTuples = CIEXYZ.length / 3;
		for(int i = 0; i < numTuples; i++){
			if(enableTuples[i]){
				if(CIEXYZ[i*3] == 0 && CIEXYZ[i*3+1] == 0 && CIEXYZ[i*3+2] == 0){	// special case 0,0,0 is chromaticity 0.3333, 0.3333
					writeArray[i*3] = 0.33333334f;
					writeArray[i*3+1] = 0.0f;
					writeArray[i*3+2] = 0.33333334f;
				}
				else{
					writeArray[i * 3] = CIEXYZ[i*3+2]/(CIEXYZ[i*3] + CIEXYZ[i*3+1] + CIEXYZ[i*3+2]);
					writeArray[i * 3 + 1] = CIEXYZ[i * 3 +1];
					writeArray[i * 3 + 2] = CIEXYZ[i*3]/(CIEXYZ[i*3] + CIEXYZ[i*3+1] + CIEXYZ[i*3+2]);
				}
			}
		}
		
		return writeArray;
	}
	
	public float[] fromPresentation(float[] values3D) {
		// reorder components from presentation order
		float[] retArray = new float[values3D.length];
		int numColors = values3D.length / 3;
		for (int i = 0; i < numColors ; i++){
			retArray[i * 3] = values3D[i * 3 + 2];
			retArray[i * 3 + 1] = values3D[i * 3];
			retArray[i * 3 + 2] = values3D[i * 3 + 1];
		}
		return retArray;			
	}
	
	public float[] toPresentation(float[] values3D) {
		// reorder components into presentation order
		float[] retArray = new float[values3D.length];
		int numColors = values3D.length / 3;
		for (int i = 0; i < numColors ; i++){
			// Internal (a, Y, b) becomes (Y, b, a). fromPresentation applies the inverse mapping,
			// so the two round-trip exactly.
			retArray[i * 3] = values3D[i * 3 + 1];
			retArray[i * 3 + 1] = values3D[i * 3 + 2];
			retArray[i * 3 + 2] = values3D[i * 3];
		}
		return retArray;			
	}	
	
	public char[] getColorLabels(){
		return colorLabels;
	}
	
	public byte[] toSRGB(float[] values3D) {
		return rgbSpace.toSRGB(ColorSpaceConverter.convert(values3D, this, rgbSpace));				
	}
	
	public BranchGroup getAxis(){
		return this.getStandardBranch();
	}
	
	public String getName(){
		return "Yxy";
	}
	
	public int getPriority(){
		return 3;
	}
	
	public Component getParameterPanel(){
		return this.getStandardParameterPanel();
	}

	@Override
	public Transform3D getTransform() {
		return new Transform3D();
	}

	@Override
	public void signalMovement() {		
	}

	@Override
	public boolean isProfile() {
		return false;
	}

	@Override
	public float[] getScale() {
		return new float[]{1,1,1};
	}
}
