package daltazo.colorspaces.generic;

import daltazo.modules.ColorSpaceManager;
import daltazo.utils.ColorSpaceConverter;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.swing.JPanel;

/**
 * Polynomial based color space.
 */

public class PolynomialColorSpace3D extends ColorSpace3D{

	private char colorLabels[];
	private String name;
	/**
	 * Name of the file
	 */
	private String fileName;
	/**
	 * Degree of the polynomial
	 */
	private int order;

	//Scalar coefficients for converting CIEXYZ to RGB
	private float xyzToRGBx[]; 
	private float xyzToRGBy[]; 
	private float xyzToRGBz[]; 

	//Scalar coefficients for converting RGB to CIEXYZ
	private float rgbToXYZr[]; 
	private float rgbToXYZg[]; 
	private float rgbToXYZb[]; 

	/**
	 * The parameter panel
	 */
	private JPanel parameterPanel;
	
	/**
	 * Constructor that initializes the color space from a file
	 * 
	 * @param fileName	the file name
	 */
	public PolynomialColorSpace3D(String fileName){

		try (BufferedReader file = new BufferedReader(new FileReader(fileName)))
		{
			// The file holds the order on the first line, then six blocks of 3*order+1 values, one
			// per line: r, g, b, then x, y, z. For order 2 that is 1 + 6*7 = 43 lines.

			String s = file.readLine();
			order = Integer.parseInt(s);

			rgbToXYZr = new float[3*order+1];
			rgbToXYZg = new float[3*order+1];
			rgbToXYZb = new float[3*order+1];

			xyzToRGBx = new float[3*order+1];
			xyzToRGBy = new float[3*order+1];
			xyzToRGBz = new float[3*order+1];

			// A missing line makes parseFloat fail, and the failure is reported as the
			// RuntimeException below.
			for(int i=0;i<order*3+1;i++)
				rgbToXYZr[i] = Float.parseFloat(file.readLine());

			for(int i=0;i<order*3+1;i++)
				rgbToXYZg[i] = Float.parseFloat(file.readLine());

			for(int i=0;i<order*3+1;i++)
				rgbToXYZb[i] = Float.parseFloat(file.readLine());

			for(int i=0;i<order*3+1;i++)
				xyzToRGBx[i] = Float.parseFloat(file.readLine());

			for(int i=0;i<order*3+1;i++)
				xyzToRGBy[i] = Float.parseFloat(file.readLine());

			for(int i=0;i<order*3+1;i++)
				xyzToRGBz[i] = Float.parseFloat(file.readLine());

			file.close();

			File f = new File(fileName);
			// The display name is the file name cut to at most 20 characters.
			this.name = f.getName().substring(0, Math.min(f.getName().length(), 20));
			this.fileName = fileName;
		}

		catch (Exception e)
		{
			throw new RuntimeException("Unable to create color space from file.");
		}
		colorLabels = new char[]{'R','G','B'};
		createParameterPanel();

	}

	
	/**
	 * @see daltazo.colorspaces.generic.ColorSpace3D#getNumberOfComponents()
	 */
	public int getNumberOfComponents(){
		return 3;
	}

	
	/**
	 * @see daltazo.colorspaces.generic.ColorSpace3D#fromPresentation(float[])
	 */
	public float[] fromPresentation(float[] v){
		float r[] = new float[v.length];
		System.arraycopy(v, 0, r, 0, v.length);
		return r;
	}

	
	/**
	 * @see daltazo.colorspaces.generic.ColorSpace3D#toPresentation(float[])
	 */
	public float[] toPresentation(float[] v){
		float r[] = new float[v.length];
		System.arraycopy(v, 0, r, 0, v.length);
		return r;
	}


	/**
	 * @see daltazo.colorspaces.generic.ColorSpace3D#getColorLabels()
	 */
	public char[] getColorLabels(){
		return colorLabels;
	}

	
	/**
	 * @see daltazo.colorspaces.generic.ColorSpace3D#fromCIEXYZ(float[])
	 */
	public float[] fromCIEXYZ(float[] v){
		// Input is read as consecutive triples; a trailing incomplete triple is dropped.
		float r[] = new float[(v.length/3)*3];
		for(int j=0;j<v.length/3;j++){
			float v2[] = new float[]{v[3*j],v[3*j+1],v[3*j+2]};
			r[3*j] = get(v2, xyzToRGBx);
			r[3*j+1] = get(v2, xyzToRGBy);
			r[3*j+2] = get(v2, xyzToRGBz);
		}
		return r;
	}

	
	/**
	 * This method calculates one color component value of the color
	 * specified in the source space using the provided coefficients for it.
	 * 
	 * @param v		the input values
	 * @param idx	the coefficients for the color component
	 * 
	 * @return the color component
	 */
	private float get(float[] v, float idx[]) {
		// Sums the constant and each component raised to powers 1..order. For order 2: c0 + c1*x +
		// c2*y + c3*z + c4*x^2 + c5*y^2 + c6*z^2. With order 0 only the constant is returned.
		float r = idx[0];

		for(int i=1;i<=order;i++)
			for(int j=0;j<3;j++)
				r+=java.lang.Math.pow(v[j],i)*idx[1+(i-1)*3+j];
		return r;
	}

	
	/**
	 * @see daltazo.colorspaces.generic.ColorSpace3D#fromCIEXYZ(float[], float[], boolean[])
	 */
	public float[] fromCIEXYZ(float[] v, float[] r, boolean inGamut[]){
		for(int j=0;j<v.length/3;j++){
			// inGamut is indexed per triple, not per float; skipped triples leave r unchanged.
			if(!inGamut[j]) continue;
			float v2[] = new float[]{v[3*j],v[3*j+1],v[3*j+2]};
			r[3*j] = get(v2, xyzToRGBx);
			r[3*j+1] = get(v2, xyzToRGBy);
			r[3*j+2] = get(v2, xyzToRGBz);
		}
		return r;    
	}

	
	/**
	 * @see daltazo.colorspaces.generic.ColorSpace3D#toCIEXYZ(float[], float[], boolean[])
	 */
	public float[] toCIEXYZ(float[] v, float[] r, boolean inGamut[]){
		for(int j=0;j<v.length/3;j++){
			// Same per-triple rule as fromCIEXYZ: entries outside the gamut keep their existing
			// values in r.
			if(!inGamut[j]) continue;
			float v2[] = new float[]{v[3*j],v[3*j+1],v[3*j+2]};
			r[3*j] = get(v2, rgbToXYZr);
			r[3*j+1] = get(v2, rgbToXYZg);
			r[3*j+2] = get(v2, rgbToXYZb);
		}
		return r;
	}

	
	/**
	 * @see daltazo.colorspaces.generic.ColorSpace3D#toCIEXYZ(float[])
	 */
	public float[] toCIEXYZ(float[] v){
		float r[] = new float[(v.length/3)*3];
		for(int j=0;j<v.length/3;j++){
			float v2[] = new float[]{v[3*j],v[3*j+1],v[3*j+2]};
			r[3*j] = get(v2, rgbToXYZr);
			r[3*j+1] = get(v2, rgbToXYZg);
			r[3*j+2] = get(v2, rgbToXYZb);
		}
		return r;
	}

	
	/**
	 * @see daltazo.colorspaces.generic.ColorSpace3D#toSRGB(float[])
	 */
	public byte[] toSRGB(float[] v){

		// Looked up on each call rather than cached.
		ColorSpace3D rgbSpace = ColorSpaceManager.getColorSpace("sRGB");

		return rgbSpace.toSRGB(ColorSpaceConverter.convert(v,this,rgbSpace));
	}

	
	/**
	 * @see daltazo.colorspaces.generic.ColorSpace3D#getAxis()
	 */
	public BranchGroup getAxis(){
		return getStandardAxis();
	}

	
	/**
	 * @see daltazo.colorspaces.generic.ColorSpace3D#getName()
	 */
	public String getName(){
		return name;
	}

	
	/**
	 * @see daltazo.colorspaces.generic.ColorSpace3D#getFileName()
	 */
	public String getFileName(){
		return fileName;
	}

	
	/**
	 * Priority of this color space
	 */
	public int getPriority(){
		return 1000;
	}
	
	private void createParameterPanel(){
		parameterPanel = new JPanel();
	}
	
	/**
	 * @see daltazo.colorspaces.generic.ColorSpace3D#getParameterPanel()
	 */
	public Component getParameterPanel(){
		return parameterPanel;
	}
	
	/**
	 * @see daltazo.colorspaces.generic.ColorSpace3D#getTransform()
	 */
	public Transform3D getTransform(){
		return new Transform3D();
	}
	
	/**
	 * @see daltazo.colorspaces.generic.ColorSpace3D#signalMovement()
	 */
	public void signalMovement(){
	
	}
	
	/**
	 * @see daltazo.colorspaces.generic.ColorSpace3D#isProfile()
	 */
	public boolean isProfile(){
		return true;
	}
	
	/**
	 * @see daltazo.colorspaces.generic.ColorSpace3D#getScale()
	 */
	public float[] getScale(){
		return new float[]{1,1,1};
	}

}
