/*
 * Treats CIE XYZ itself as a 3D color space, so every conversion to or from XYZ and to or from
 * presentation order is a plain copy. The white point is exposed as three public constants.
 * Display bytes come from routing values through ColorSpaceConverter into the sRGB space fetched
 * from ColorSpaceManager, which then quantizes them.
 */
package daltazo.colorspaces;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.modules.ColorSpaceManager;
import daltazo.utils.ColorSpaceConverter;

import java.awt.Component;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;

// a ColorSpace3D for the CIEXYZ color space

public class XYZ_ColorSpace3D extends ColorSpace3D{
	
	public static final float whiteX = 0.9642f;
	public static final float whiteY = 1.0000f;
	public static final float whiteZ = 0.8249f;
	
	/**
	 * Looked up as each instance is constructed, so the manager must already be able to supply the
	 * sRGB space at that moment; toSRGB depends on it.
	 */
	private ColorSpace3D rgbSpace = ColorSpaceManager.getColorSpace("sRGB");	
	private char[] colorLabels = {'X', 'Y', 'Z' };

	public int getNumberOfComponents() {
		return 3;
	}

	public float[] toCIEXYZ(float[] normalizedFloats){
		// dummy - just return XYZ values
		float[] retArray = new float[normalizedFloats.length];
		System.arraycopy(normalizedFloats, 0, retArray, 0, normalizedFloats.length);
		return retArray;			
	}
	
	/**
	 * Copies all of colorArray regardless of enables. writeArray must be at least as long, or
	 * System.arraycopy throws IndexOutOfBoundsException.
	 */
	public float[] toCIEXYZ(float[] colorArray, float[] writeArray, boolean[] enables){
		// dummy
		System.arraycopy(colorArray, 0, writeArray, 0, colorArray.length);
		return writeArray;
	}
	
	public float[] fromCIEXYZ(float[] CIEXYZ){
		// dummy - just return XYZ values
		float[] retArray = new float[CIEXYZ.length];
		System.arraycopy(CIEXYZ, 0, retArray, 0, CIEXYZ.length);
		return retArray;			
	}

	public float[] fromCIEXYZ(float[] CIEXYZ, float[] writeArray, boolean[] enableTuples) {
		// dummy - just return XYZ values
		System.arraycopy(CIEXYZ, 0, writeArray, 0, CIEXYZ.length);
		return writeArray;
	}
	
	public float[] fromPresentation(float[] values3D) {
		// dummy - just return unmodified 3D values
		float[] retArray = new float[values3D.length];
		System.arraycopy(values3D, 0, retArray, 0, values3D.length);
		return retArray;			
	}
	
	public float[] toPresentation(float[] values3D) {
		// dummy - just return unmodified 3D values
		float[] retArray = new float[values3D.length];
		System.arraycopy(values3D, 0, retArray, 0, values3D.length);
		return retArray;			
	}	
	
	public char[] getColorLabels(){
		return colorLabels;
	}
	
	public byte[] toSRGB(float[] values3D) {
		// Two stages: the converter turns XYZ triples into sRGB components, and the sRGB space
		// then clamps and quantizes them to bytes.
		return rgbSpace.toSRGB(ColorSpaceConverter.convert(values3D, this, rgbSpace));				
	}
	
	public BranchGroup getAxis(){
		return this.getStandardBranch();
	}
	
	public String getName(){
		return "XYZ";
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
		return new float[] {1,1,1};
	}
}
