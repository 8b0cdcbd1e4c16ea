package daltazo.gma;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.gma.generic.GamutMappingAlgorithm;
import daltazo.image2d.ImageCanvas2D;
import daltazo.managers.SystemManager;
import daltazo.pickable.MovingObject;
import daltazo.pickable.PickableObject;
import daltazo.triangulation.Tetrahedron;

import java.awt.Component;
import java.util.Arrays;

import javax.media.j3d.GeometryArray;
import javax.swing.JPanel;

/**
 * This class linearly maps the lightness range of the source image onto the
 * lightness range of the target gamut
 */
public class LinearLightnessAlgorithm extends GamutMappingAlgorithm {
	
	/**
     * Empty constructor
     */
	public LinearLightnessAlgorithm() {
	}
	
	/* (non-Javadoc)
	 * @see daltazo.gma.generic.GamutMappingAlgorithm#map(daltazo.pickable.MovingObject, daltazo.triangulation.Tetrahedron[], daltazo.triangulation.Tetrahedron[])
	 */
	public void map(MovingObject movingObject, Tetrahedron[] destinationGamut, Tetrahedron[] sourceGamut) {
		boolean image2DAvailable = movingObject.getImage2D() != null;
		boolean objectsAvailable = movingObject.getObjects() != null;
		// The lightness range of the source comes from the image colours, so an image is required.
		if (!image2DAvailable) {
			SystemManager.displayError("Error","Algorithm requires a source image");
			return;
		}
		
		// Read data
		ColorSpace3D colorSpace = movingObject.getColorSpace();
		PickableObject[] objects = movingObject.getObjects();
		GeometryArray[] geomArrays = movingObject.getGeometryArrays();
		
		// Source lightness range comes from the image colours and target range from destinationGamut
		// corners, all in the normalised coordinate units.
		float[] colorArray = movingObject.getColors();
		float L_cMax = findMax(colorArray);
		float L_cMin =findMin(colorArray);
		float L_gMax = findMax(destinationGamut);
		float L_gMin = findMin(destinationGamut);
		
		if (objectsAvailable && (geomArrays==null || geomArrays.length==0)) {
			// Map the pickable objects
			// If the data in the original geometries is not available, use the
			// values stored in the PickableObject references
			int numPickables = objects.length;
			if (temporaryStorage==null || (temporaryStorage.length != (numPickables*3))) {
				temporaryStorage = new float[numPickables*3];
			}
			for (int i=0; i<numPickables ;i++) {
				float[] pos = objects[i].getPositionReference();
				temporaryStorage[i*3] = pos[0]; 
				temporaryStorage[i*3+1] = pos[1]; 
				temporaryStorage[i*3+2] = pos[2];
			}
			map(temporaryStorage,L_cMax,L_cMin,L_gMax,L_gMin);
			byte[] rgbArray = colorSpace.toSRGB(temporaryStorage);
			for (int i=0; i<numPickables ; i++) {
				byte[] col = objects[i].getColorReference();
				col[0] = rgbArray[i*3];
				col[1] = rgbArray[i*3+1];
				col[2] = rgbArray[i*3+2];
				float[] pos = objects[i].getPositionReference();
				pos[0] = temporaryStorage[i*3];
				pos[1] = temporaryStorage[i*3+1];
				pos[2] = temporaryStorage[i*3+2];
				objects[i].updatePosition();
				objects[i].updateColor();
			}
		}
		else if (geomArrays!=null) {
			// Map the pickable objects
			if (objectsAvailable) {
				for (int i=0;i<objects.length;i++) {
					float[] pos = objects[i].getPositionReference();
					map(pos,L_cMax,L_cMin,L_gMax,L_gMin);
					System.arraycopy(colorSpace.toSRGB(pos),0,objects[i].getColorReference(),0,3);
				}
			}
			// Map the geometry arrays
			for (int i=0;i<geomArrays.length;i++) {
				// Obtain geometry data into float array
				int nVertex = geomArrays[i].getVertexCount();
				float[] posFloatArray;
				if (temporaryStorage!=null && temporaryStorage.length == nVertex * 3) {
					posFloatArray = temporaryStorage;
				}
				else {
					posFloatArray = temporaryStorage = new float[nVertex*3];
				}
				geomArrays[i].getCoordinates(0,posFloatArray);
				map(posFloatArray,L_cMax,L_cMin,L_gMax,L_gMin);
				geomArrays[i].setCoordinates(0,posFloatArray);
				// Update colors
				byte[] rgbColorBytes = colorSpace.toSRGB(posFloatArray);
				geomArrays[i].setColors(0,rgbColorBytes);
			}
		}
		if (image2DAvailable) {
			// Get a reference to the ImageCanvas2D
			ImageCanvas2D imageCanvas2D = movingObject.getImage2D().getImageCanvas2D();
			boolean[] dirtyColors = imageCanvas2D.getDirtyColors();
			// Update image
			Arrays.fill(dirtyColors,true);
			map(colorArray,L_cMax,L_cMin,L_gMax,L_gMin);
			colorSpace.toCIEXYZ(colorArray,imageCanvas2D.getXYZ_Colors(),dirtyColors);
			imageCanvas2D.imageUpdate();
		}
	}

	/**
	 * Computes the minimum L
	 * @param tetrahedrons The tetrahedrons of the gamut
	 * @return The minimum L
	 */
	public final static float findMin(Tetrahedron[] tetrahedrons) {
		// Starts from the first corner rather than a sentinel, so the array must be non-empty.
		float min = tetrahedrons[0].cornerpos0_1;
		for (int i=0;i<tetrahedrons.length;i++) {
			Tetrahedron tet = tetrahedrons[i];
			if (tet.cornerpos0_1 < min) min = tet.cornerpos0_1;
			if (tet.cornerpos1_1 < min) min = tet.cornerpos1_1;
			if (tet.cornerpos2_1 < min) min = tet.cornerpos2_1;
			if (tet.cornerpos3_1 < min) min = tet.cornerpos3_1;
		}
		return min;
	}
	
	/**
	 * Computes the maximum L
	 * @return The maximum L
	 */
	public final static float findMax(Tetrahedron[] tetrahedrons) {
		float max = tetrahedrons[0].cornerpos0_1;
		for (int i=0;i<tetrahedrons.length;i++) {
			Tetrahedron tet = tetrahedrons[i];
			if (tet.cornerpos0_1 > max) max = tet.cornerpos0_1;
			if (tet.cornerpos1_1 > max) max = tet.cornerpos1_1;
			if (tet.cornerpos2_1 > max) max = tet.cornerpos2_1;
			if (tet.cornerpos3_1 > max) max = tet.cornerpos3_1;
		}
		return max;
	}

	/**
	 * Computes the minimum L
	 * @return The minimum L
	 */
	public final static float findMin(float[] colors) {
		int numpoints = colors.length / 3;
		// The second coordinate of each triple is lightness; an empty array throws because index 1
		// is read first.
		float min = colors[1];
		for (int i=0;i<numpoints;i++) {
			if (colors[i*3+1] < min) min = colors[i*3+1];
		}
		return min;
	}
	
	/**
	 * Computes the maximum L
	 * @return The maximum L
	 */
	public final static float findMax(float[] colors) {
		int numpoints = colors.length / 3;
		float max = colors[1];
		for (int i=0;i<numpoints;i++) {
			if (colors[i*3+1] > max) max = colors[i*3+1];
		}
		return max;
	}

	/* (non-Javadoc)
	 * @see daltazo.gma.generic.GamutMappingAlgorithm#getName()
	 */
	public String getName() {
		return "Linear lightness mapping";
	}

	/* (non-Javadoc)
	 * @see daltazo.gma.generic.GamutMappingAlgorithm#getPriority()
	 */
	public int getPriority() {
		return 1400;
	}
	
	/**
	 * Performs the coordinate remapping
	 * @param coord The coordinates
	 * @param L_cMax The maximum of the source L range
	 * @param L_cMin The minimum of the source L range
	 * @param L_gMax The maximum of the target L range
	 * @param L_gMin The minimum of the target L range
	 */
	public final static void map(float[] coord, float L_cMax, float L_cMin, float L_gMax, float L_gMin) {
		int nPoints = coord.length/3;
		for (int i=0;i<nPoints ;i++) {
			// Linear rescale of [L_cMin, L_cMax] onto [L_gMin, L_gMax]; source 0.2..0.8 onto
			// 0.1..0.7 maps 0.5 to 0.4. With equal source limits there is no range to rescale, and
			// the lightness is kept, then clamped.
			float L_gNew = L_cMax == L_cMin ? coord[i*3+1] : (L_gMax - L_gMin) * (coord[i*3+1] - L_cMin) / (L_cMax - L_cMin) + L_gMin;
			// Clamping keeps values from outside the source range, such as geometry points, inside
			// the target range.
			if (L_gNew < L_gMin) {
				L_gNew = L_gMin;
			}
			else if (L_gNew > L_gMax) {
				L_gNew = L_gMax;
			}
			coord[i*3+1] = L_gNew;
		}
	}
	
	/* (non-Javadoc)
	 * @see daltazo.gma.generic.GamutMappingAlgorithm#getParameterPanel()
	 */
	public Component getParameterPanel() {
		return new JPanel();
	}
}
