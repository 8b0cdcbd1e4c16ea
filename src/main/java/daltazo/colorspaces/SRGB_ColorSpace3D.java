/*
 * Converts packed float color triples between sRGB components and CIE XYZ, and supplies the fixed
 * metadata the generic 3D color space framework asks for: name, labels, white point, identity
 * transform and scale, and a one-label panel. Each conversion direction has two forms: one
 * allocates a new result array, and the other writes into a caller-supplied array only for tuples
 * whose enable flag is set. Going to XYZ, each component is linearized with the piecewise sRGB
 * transfer curve and then mixed by a 3x3 matrix. Coming back, a second matrix is applied first and
 * then the curve is inverted per channel.
 */
package daltazo.colorspaces;

import daltazo.colorspaces.generic.ColorSpace3D;

import java.awt.Component;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.swing.JLabel;
import javax.swing.JPanel;

// a ColorSpace3D for the sRGB color space

public class SRGB_ColorSpace3D extends ColorSpace3D{
	
	/**
	 * Static and returned by getWhitePoint without copying, so a write through that array changes
	 * it for every instance and caller.
	 */
	protected static final float[] whitePoint = {0.95047f, 1.0f, 1.08883f};
	private char[] colorLabels = {'R', 'G', 'B' };
	
	private JPanel parameterPanel;	// Panel with UI controls

	public SRGB_ColorSpace3D(){
		createParameterPanel();
	}
	
	public int getNumberOfComponents() {
		return 3;
	}
		
	/**
	 * Input is packed as R,G,B per color, and any elements after the last full triple stay 0 in
	 * the result. Example: R=0.5 linearizes to ((0.5+0.055)/1.055)^2.4 ≈ 0.214, while R=0.02 falls
	 * under the 0.03928 cutoff and becomes 0.02/12.92 ≈ 0.00155.
	 */
	public float[] toCIEXYZ(float[] normalizedFloats){
		float fRed, fGreen, fBlue;
		
		int numColors = normalizedFloats.length / 3;
		
		float[] retArray = new float[normalizedFloats.length];
		
		for(int i = 0; i < numColors; i++){
			fRed = normalizedFloats[i * 3];
			fGreen = normalizedFloats[i * 3 + 1];
			fBlue = normalizedFloats[i * 3 + 2];
			
			if (fRed <= 0.03928f)
				fRed = fRed/12.92f;
			else
				fRed = (float)Math.pow((fRed+0.055f)/1.055f,2.4);
			if (fGreen <= 0.03928f)
				fGreen = fGreen/12.92f;
			else
				fGreen = (float)Math.pow((fGreen+0.055f)/1.055f,2.4);
			if (fBlue <= 0.03928f)
				fBlue = fBlue/12.92f;
			else
				fBlue = (float)Math.pow((fBlue+0.055f)/1.055f,2.4);
			
			// The rows give X, Y, Z. The Y row sums to exactly 1.0, so linear white (1,1,1) maps
			// to about (0.964, 1.0, 0.825).
			retArray[i * 3] = 0.4361f*fRed + 0.3851f*fGreen + 0.1431f*fBlue;
			retArray[i * 3 + 1] = 0.2225f*fRed + 0.7169f*fGreen + 0.0606f*fBlue;
			retArray[i * 3 + 2] = 0.0139f*fRed + 0.0971f*fGreen + 0.7141f*fBlue;
		}
		
		return retArray;
	}
	
	public float[] fromCIEXYZ(float[] CIEXYZ){
		float fRed, fGreen, fBlue;
		
		int numColors = CIEXYZ.length/3;
		
		float[] retArray = new float[CIEXYZ.length];
		
		for(int i = 0; i < numColors; i++){
		
			// The 0.0030402 cutoff is the forward cutoff 0.03928 divided by 12.92, so both
			// directions switch branches at the same point. Negative values take the linear
			// branch, so Math.pow never gets a negative base. Example: linear 0.214 gives
			// 1.055*0.214^(1/2.4)-0.055 ≈ 0.500, which undoes the toCIEXYZ example. Results are
			// not clamped to 0..1.
			fRed = 3.1336026f*CIEXYZ[i*3] + -1.6168214f*CIEXYZ[i*3+1] + -0.49074236f*CIEXYZ[i*3+2];
		    if (fRed <= 0.0030402f)
		      fRed = 12.92f*fRed;
		    else
		      fRed = 1.055f*(float)Math.pow(fRed, 1.0/2.4) - 0.055f;
		    
		    retArray[i*3] = fRed;
		    
		    fGreen = -0.9786503f*CIEXYZ[i*3] + 1.916061f*CIEXYZ[i*3+1] +0.033512883f*CIEXYZ[i*3+2];
		    if (fGreen <= 0.0030402f)
		      fGreen = 12.92f*fGreen;
		    else
		      fGreen = 1.055f*(float)Math.pow(fGreen, 1.0/2.4) - 0.055f;
		    
		    retArray[i*3+1] = fGreen;
		    
		    fBlue = 0.07207655f*CIEXYZ[i*3] + -0.22906554f*CIEXYZ[i*3+1] + 1.4053595f*CIEXYZ[i*3+2];
		    if (fBlue <= 0.0030402f)
		      fBlue = 12.92f*fBlue;
		    else
		      fBlue = 1.055f*(float)Math.pow(fBlue, 1.0/2.4) - 0.055f;
		    
		    retArray[i*3+2] = fBlue;
		}
		
		return retArray;
	}
	
	/**
	 * Convert from CIE XYZ to this colorspace. Values are written into an array, and modifications can be enabled/disabled on a per-tuple basis
	 */
	public float[] fromCIEXYZ(float[] CIEXYZ, float[] writeArray, boolean[] enableTuples) {
		// enableTuples is indexed per triple and needs at least CIEXYZ.length/3 entries. Disabled
		// triples keep whatever writeArray already held, and the same array is returned.
		float fRed, fGreen, fBlue;
		
		int numColors = CIEXYZ.length/3;
				
		for(int i = 0; i < numColors; i++){
			
			if(enableTuples[i]){
			
			fRed = 3.1336026f*CIEXYZ[i*3] + -1.6168214f*CIEXYZ[i*3+1] + -0.49074236f*CIEXYZ[i*3+2];
		    if (fRed <= 0.0030402f)
		      fRed = 12.92f*fRed;
		    else
		      fRed = 1.055f*(float)Math.pow(fRed, 1.0/2.4) - 0.055f;
		    
		    writeArray[i*3] = fRed;
		    
		    fGreen = -0.9786503f*CIEXYZ[i*3] + 1.916061f*CIEXYZ[i*3+1] +0.033512883f*CIEXYZ[i*3+2];
		    if (fGreen <= 0.0030402f)
		      fGreen = 12.92f*fGreen;
		    else
		      fGreen = 1.055f*(float)Math.pow(fGreen, 1.0/2.4) - 0.055f;
		    
		    writeArray[i*3+1] = fGreen;
		    
		    fBlue = 0.07207655f*CIEXYZ[i*3] + -0.22906554f*CIEXYZ[i*3+1] + 1.4053595f*CIEXYZ[i*3+2];
		    if (fBlue <= 0.0030402f)
		      fBlue = 12.92f*fBlue;
		    else
		      fBlue = 1.055f*(float)Math.pow(fBlue, 1.0/2.4) - 0.055f;
		    
		    writeArray[i*3+2] = fBlue;
			}
		}
		
		return writeArray;
	}
	
	private float firstStep(float value){
		float retval;
		
		if (value <= 0.03928f)
			retval = value/12.92f;
		else
			retval = (float)Math.pow((value+0.055f)/1.055f, 2.4);
		
		return retval;
	}

	/**
	 * Only triples with enables[i] set are linearized and written. The others are left as they
	 * were in writeArray, which must hold at least colorArray.length/3*3 elements.
	 */
	public float[] toCIEXYZ(float[] colorArray, float[] writeArray, boolean[] enables){
		float fRed, fGreen, fBlue;
		float fRedTmp, fGreenTmp, fBlueTmp;
		
		int numColors = colorArray.length / 3;
		for(int i = 0; i < numColors; i++){
			if(enables[i]){
				fRed = colorArray[i * 3];
				fGreen = colorArray[i * 3 + 1];
				fBlue = colorArray[i * 3 + 2];
				
				if (fRed <= 0.03928f)
					fRedTmp = fRed/12.92f;
				else
					fRedTmp = (float)Math.pow((fRed+0.055f)/1.055f,2.4);
				if (fGreen <= 0.03928f)
					fGreenTmp = fGreen/12.92f;
				else
					fGreenTmp = (float)Math.pow((fGreen+0.055f)/1.055f,2.4);
				if (fBlue <= 0.03928f)
					fBlueTmp = fBlue/12.92f;
				else
					fBlueTmp = (float)Math.pow((fBlue+0.055f)/1.055f,2.4);
				
				writeArray[i * 3] = 0.4361f*fRedTmp + 0.3851f*fGreenTmp + 0.1431f*fBlueTmp;
				writeArray[i * 3 + 1] = 0.2225f*fRedTmp + 0.7169f*fGreenTmp + 0.0606f*fBlueTmp;
				writeArray[i * 3 + 2] = 0.0139f*fRedTmp + 0.0971f*fGreenTmp + 0.7141f*fBlueTmp;
			}
		}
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
	
	/**
	 * Example: 0.5 becomes (byte)127.995 = 127, and 1.0 becomes 255. The 255.99 factor lets 1.0
	 * reach 255 while truncation keeps every result at or below 255. The cast yields signed bytes,
	 * so levels above 127 read back as negative unless masked with 0xFF.
	 */
	public byte[] toSRGB(float[] values3D) {
		// 3D values are sRGB, just return the values as bytes (includes normalization)
		int numFloats = values3D.length;
		byte[] retArray = new byte[numFloats];
		float helperFloat;

		for (int i=0; i < numFloats; i++){
			helperFloat = values3D[i];
			// Clamping first stops out-of-range values from wrapping in the byte cast; for example
			// 1.2 would otherwise give 307 and wrap to 51.
			if (helperFloat < 0.0f)
				helperFloat = 0.0f;
			if (helperFloat > 1.0f)
				helperFloat = 1.0f;
			retArray[i] = (byte)(255.99f*helperFloat);
		}
				
		return retArray;
	}

	public String getName(){
		return "sRGB";
	}
	

	public BranchGroup getAxis(){
		return super.getStandardAxis();
	}

	
	public int getPriority(){
		return 2;
	}
	
	private void createParameterPanel(){
		parameterPanel = new JPanel();
		parameterPanel.add(new JLabel("sRGB"));
	}
		
	public Component getParameterPanel(){
		return parameterPanel;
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

	@Override
	public float[] getWhitePoint() {
		return whitePoint;
	}
}
