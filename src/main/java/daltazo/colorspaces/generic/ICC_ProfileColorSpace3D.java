package daltazo.colorspaces.generic;

import daltazo.modules.ColorSpaceManager;
import daltazo.utils.ColorSpaceConverter;

import java.awt.Component;
import java.awt.color.ICC_Profile;
import java.io.File;
import java.util.Arrays;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.swing.JPanel;

/**
 * A ICC_Profile based color space
 */

public class ICC_ProfileColorSpace3D extends ColorSpace3D{

	/**
	 * Holds one '_' per axis for profile-based spaces, since a profile gives no component names.
	 */
	private char colorLabels[];
	private ICC_Profile profile;
	private ExtendedICC_ColorSpace colorSpace;
	/**
	 * Looked up once at construction, so a later change to the registered sRGB space is not seen
	 * here.
	 */
	private ColorSpace3D rgbSpace; //Used for toSRGB
	private String name;
	/**
	 * The profile file name
	 */
	private String fileName;
	/**
	 * The white point of the profile
	 */
	private float whitePoint[];
	
	/**
	 * @return the white point
	 */
	public float[] getWhitePoint(){
		// Stays null when the profile has no white point tag or the tag is shorter than 20 bytes.
		return whitePoint;
	}
	
	/**
	 * The parameter panel
	 */
	private JPanel parameterPanel;
	
	/**
	 * Constructor, that initializes a color space from a profile file
	 * 
	 * @param name	the file name
	 */
	public ICC_ProfileColorSpace3D(String name){

		try {
			profile = ICC_Profile.getInstance(name);
			byte b[] = profile.getData(ICC_Profile.icSigMediaWhitePointTag);
			// The tag has an 8-byte header (type signature plus reserved bytes), then three 4-byte
			// fixed-point values, which is 20 bytes.
			if (b != null && b.length >= 20){
				whitePoint = new float[3];
				//Each value is a 16.16 fixed point number
				for (int i=0; i<3; i++)
					whitePoint[i] = (((((b[8+i*4]&0xff) << 8 ) + (b[9+i*4]&0xff) << 8  ) + (b[10+i*4]&0xff) << 8) + (b[11+i*4]&0xff)) / 65536.0f; 
			}
			colorSpace = new ExtendedICC_ColorSpace(profile);
			File f = new File(name);
			// The display name is the file name cut to at most 20 characters; the directory part
			// is dropped.
			this.name = f.getName().substring(0, Math.min(f.getName().length(), 20));
			fileName = name;
			rgbSpace = ColorSpaceManager.getColorSpace("sRGB");
		}
		catch (Exception e){
			// Any failure to load or parse becomes the same unchecked exception, without the
			// original cause.
			throw new RuntimeException("Unable to create color space from profile");
		}
		colorLabels = new char[]{'_','_','_'};
		
	}
	
	/**
	 * Constructor, that initializes a color space from a profile
	 * 
	 * @param profile	the profile
	 */
	public ICC_ProfileColorSpace3D(ICC_Profile profile){
		try{
			this.profile = profile;
			byte b[] = this.profile.getData(ICC_Profile.icSigMediaWhitePointTag);
			if (b != null && b.length >= 20){
				whitePoint = new float[3];
				//Each value is a 16.16 fixed point number
				for (int i=0; i<3; i++)
					whitePoint[i] = (((((b[8+i*4]&0xff) << 8 ) + (b[9+i*4]&0xff) << 8  ) + (b[10+i*4]&0xff) << 8) + (b[11+i*4]&0xff)) / 65536.0f; 
			}
			colorSpace = new ExtendedICC_ColorSpace(this.profile);
			// No file backs this profile, so the name is empty and fileName stays null.
			this.name = ""; 
			rgbSpace = ColorSpaceManager.getColorSpace("sRGB");
		}
		catch (Exception e){
			throw new RuntimeException("Unable to create color space from profile");
		}
		colorLabels = new char[]{'_','_','_'};
	}

	/**
	 * @see daltazo.colorspaces.generic.ColorSpace3D#getNumberOfComponents()
	 */
	public int getNumberOfComponents(){
		return profile.getNumComponents();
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
		return colorSpace.fromCIEXYZ(v);
	}
	
	/**
	 * @see daltazo.colorspaces.generic.ColorSpace3D#fromCIEXYZ(float[], float[], boolean[])
	 */
	public float[] fromCIEXYZ(float[] v, float[] r, boolean inGamut[]){
		return colorSpace.fromCIEXYZ(v, r, inGamut);
	}
	
	/**
	 * @see daltazo.colorspaces.generic.ColorSpace3D#toCIEXYZ(float[], float[], boolean[])
	 */
	public float[] toCIEXYZ(float v[], float[] r, boolean inGamut[]){
		return colorSpace.toCIEXYZ(v, r, inGamut);
	}
	
	/**
	 * @see daltazo.colorspaces.generic.ColorSpace3D#toCIEXYZ(float[])
	 */
	public float[] toCIEXYZ(float[] v){
		return colorSpace.toCIEXYZ(v);
	}

	/**
	 * @see daltazo.colorspaces.generic.ColorSpace3D#toSRGB(float[])
	 */
	public byte[] toSRGB(float[] v){

		// The value is converted into the shared sRGB space first, and that space produces the
		// bytes.
		return rgbSpace.toSRGB(ColorSpaceConverter.convert(v,this,rgbSpace));
	}

	/**
	 * @see daltazo.colorspaces.generic.ColorSpace3D#getAxis()
	 */
	public BranchGroup getAxis(){
		return getStandardBranch();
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

	/**
	 * @see daltazo.colorspaces.generic.ColorSpace3D#getParameterPanel()
	 */
	public Component getParameterPanel(){
		return getStandardParameterPanel();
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
		// One entry per profile component, so the length follows the profile, not a fixed 3.
		float s[] = new float[getNumberOfComponents()];
		Arrays.fill(s, 1.0f);
		return s;
	}

}
