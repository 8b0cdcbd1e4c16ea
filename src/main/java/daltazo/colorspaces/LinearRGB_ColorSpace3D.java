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
 * The 3D color space that corresponds to the java.awt.color.ColorSpace.CS_LINEAR_RGB color space.
 */
public class LinearRGB_ColorSpace3D extends ColorSpace3D {
	/**
	 * Linear RGB has three components, so colors are stored as RGB triples in both this space and
	 * XYZ.
	 */
	private ColorSpace	colorSpace;		// The built-in linear RGB ColorSpace.
	
	
	public LinearRGB_ColorSpace3D() {
		this.colorSpace = ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB);
	}
	
	public int getNumberOfComponents() {
		return colorSpace.getNumComponents();
	}
	
	/**
	 * Presentation values equal the internal ones, so only a copy is returned.
	 */
	public float[] fromPresentation(float[] data) {
		float[] convertedData = new float[data.length];
		
		System.arraycopy(data, 0, convertedData, 0, data.length);
		
		return convertedData;
	}
	
	public float[] toPresentation(float[] data) {
		float[] convertedData = new float[data.length];
		
		System.arraycopy(data, 0, convertedData, 0, data.length);
		
		return convertedData;
	}
	
	public char[] getColorLabels() {
		return new char[] {'R', 'G', 'B'};
	}
	
	/**
	 * The XYZ is taken relative to D50, the same white LabColorSpace3D divides by.
	 */
	public float[] fromCIEXYZ(float[] coordsXYZ) {
		int    numComp = colorSpace.getNumComponents();
		int    n       = coordsXYZ.length / 3;
		
		float [] data  = new float [n*numComp];
		// One buffer is reused for every color. The library's conversion returns its own result
		// array, so the buffer is never aliased in the output.
		float [] color = new float [numComp];
		
		for (int i=0; i<n; i++) {
			int offset = i * numComp;
			int i3    = i * 3;
			
			for (int j=0; j<3; j++) {
				color[j] = coordsXYZ[i3+j];
			}
			
			float[] colorData = colorSpace.fromCIEXYZ(color);
			
			for (int j=0; j<numComp; j++) {
				data[offset + j] = colorData[j];
			}
		}
		
		return data;
	}
	
	/**
	 * Only flagged colors are overwritten in coordsUV. changed must cover coordsXYZ.length/3
	 * entries.
	 */
	public float[] fromCIEXYZ(float[] coordsXYZ, float[] coordsUV, boolean[] changed) {
		int    numComp = colorSpace.getNumComponents();
		int    n       = coordsXYZ.length / 3;
		
		float [] color = new float [numComp];
		
		for (int i=0; i<n; i++) {
			if (changed[i]) {
				int offset = i * numComp;
				int i3    = i * 3;
				
				for (int j=0; j<3; j++) {
					color[j] = coordsXYZ[i3+j];
				}
				
				float[] colorData = colorSpace.fromCIEXYZ(color);
				
				for (int j=0; j<numComp; j++) {
					coordsUV[offset + j] = colorData[j];
				}
			}
		}
		
		return coordsUV;
	}
	
	public float[] toCIEXYZ(float[] data, float[] coordsXYZ, boolean[] changed) {
		int    numComp = colorSpace.getNumComponents();
		// The count is taken from the component number, so a trailing partial color is ignored.
		int    n       = data.length / numComp;
		
		float [] color = new float [numComp];
		
		for (int i=0; i<n; i++) {
			if (changed[i]) {
				int offset = i * numComp;
				int i3    = i * 3;
				
				for (int j=0; j<numComp; j++) {
					color[j] = data[offset+j];
				}
				
				float[] colorData = colorSpace.toCIEXYZ(color);
				
				for (int j=0; j<3; j++) {
					coordsXYZ[i3 + j] = colorData[j];
				}
			}
		}
		
		return coordsXYZ;
	}
	
	public float[] toCIEXYZ(float[] data) {
		int    numComp = colorSpace.getNumComponents();
		int    n       = data.length / numComp;
		
		float [] coordsXYZ = new float [n*3];
		float [] color     = new float [numComp];
		
		for (int i=0; i<n; i++) {
			int offset = i * numComp;
			int i3    = i * 3;
			
			for (int j=0; j<numComp; j++) {
				color[j] = data[offset+j];
			}
			
			float[] colorData = colorSpace.toCIEXYZ(color);
			
			for (int j=0; j<3; j++) {
				coordsXYZ[i3 + j] = colorData[j];
			}
		}
		
		return coordsXYZ;
	}
	
	
	/**
	 * Convert a color from linear RGB to sRGB.
	 * 
	 * @param colors the color in the linear RGB color space.
	 * 
	 * @return an array containing the color in the sRGB color space.
	 */
	public byte[] toSRGB(float[] colors) {
		// The "sRGB" space is looked up on every call rather than kept in a field.
		ColorSpace3D space = ColorSpaceManager.getColorSpace("sRGB");
		
		return space.toSRGB(ColorSpaceConverter.convert(colors, this, space));
	}
	
	
	
	public BranchGroup getAxis() {
		return getStandardAxis();
	}
	
	
	
	/**
	 * Get the name of this color space.
	 */
	public String getName() {
		return "linear RGB";
	}
	
	
	
	/**
	 * Get the priority of this color space.
	 * 
	 * @return the priority of this color space.
	 */
	public int getPriority() {
		return 200;
	}
	
	
	
	/**
	 * Return the configuration panel of the linear RGB color space.
	 * 
	 * @return the panel containing the configuration options.
	 */
	public Component getParameterPanel() {
		return new JPanel();
	}
	
	
	
	/**
	 * Return the transform for the position of the linear RGB color space.
	 * 
	 * @return the transform that positions the linear RGB color space.
	 */
	public Transform3D getTransform() {
		return new Transform3D();
	}

	
	
	/**
	 * Signal that the transformations for the letters along the axis were changed.
	 */
	public void signalMovement() {
	}
	
	
	
	/**
	 * Does this color space convert from a ICC profile color space to another space.
	 */
	public boolean isProfile() {
		return false;
	}

	@Override
	public float[] getScale() {
		// All components already lie in 0..1, so no rescaling is applied.
		return new float[] {1,1,1};
	}
	
}
