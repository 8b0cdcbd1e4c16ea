package daltazo.interactions;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.image2d.ImageCanvas2D;
import daltazo.interactions.generic.SimpleInteraction3D;
import daltazo.managers.SystemManager;
import daltazo.pickable.MovingObject;
import daltazo.pickable.PickableObject;
import daltazo.pickable.PickableTetrahedronObject;
import daltazo.triangulation.Tetrahedron;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * Class to move a tetrahedron in color space. All colors of a tetrahedron
 * are affected similar to a barycentric interpolation.
 */
public class TetrahedronInterpolationInteraction3D extends SimpleInteraction3D {

	/** See <code>Interaction3D</code> for further information. */
	public void update2D(int selectedObjectIndex, float[] fromPick, float[] toPick, byte[] sourceSRGB, byte[] destinationSRGB, MovingObject movingObject) {
		ImageCanvas2D imageCanvas2D = movingObject.getImage2D().getImageCanvas2D();
		ColorSpace3D colorSpace = movingObject.getColorSpace();
		PickableObject[] objects = movingObject.getObjects();
		PickableTetrahedronObject[] tetrahedrons = null;

		try {
			tetrahedrons = (PickableTetrahedronObject[])objects;
		}
		catch(Exception e) {
			// cast failed -> nothing to do
			return;
		}

		// initialize
		boolean[] dirtyColors = imageCanvas2D.getDirtyColors();
		float[] colors = movingObject.getColors();

		// selectedObjectIndex is the index of the picked object; all tetrahedra it belongs to
		// are processed.
		Tetrahedron[] myTetrahedrons = tetrahedrons[selectedObjectIndex].getTetrahedra();
		// After the error is shown, execution goes on, so the color space conversion and image
		// update still run with no changes.
		if(myTetrahedrons == null || myTetrahedrons.length == 0) {
			// no tetrahedrons -> error
			SystemManager.displayError("Error", "Object does not belong to any tetrahedron.\nAre you sure the visualization parameters are correct?");
		}

		// try all tetrahedrons
		for(int tetrahedronsIndex = 0; myTetrahedrons != null && tetrahedronsIndex < myTetrahedrons.length && myTetrahedrons[tetrahedronsIndex] != null; ++tetrahedronsIndex) {

			float[] pickCoordinates = myTetrahedrons[tetrahedronsIndex].getPositions();
			float[][] pickWeights = myTetrahedrons[tetrahedronsIndex].getWeights();
			int[] pickColors = myTetrahedrons[tetrahedronsIndex].getColorIndices();
			float[][] tetrahedronCurrent = myTetrahedrons[tetrahedronsIndex].getCorners();
			float[][] tetrahedronOrigin = myTetrahedrons[tetrahedronsIndex].getStartCorners();

			System.out.println("Colors " + pickColors.length);

			// all points are interpolated between the two tetrahedrons by a barycentric approach
			for(int pickIndex = 0; pickIndex < pickColors.length; ++pickIndex) {
				int colorIndex = pickColors[pickIndex] * 3;

				dirtyColors[pickColors[pickIndex]] = true;

				// Each color is set to its stored start position plus the corner displacements
				// weighted by its four weights. The result is absolute, taken from the start
				// corners, so repeated updates do not add up. For example, weights (1,0,0,0) make
				// the color follow corner 0 exactly.
				colors[colorIndex] = pickCoordinates[pickIndex * 3] + pickWeights[pickIndex][0] * (tetrahedronCurrent[0][0] - tetrahedronOrigin[0][0]) +
						pickWeights[pickIndex][1] * (tetrahedronCurrent[1][0] - tetrahedronOrigin[1][0]) +
						pickWeights[pickIndex][2] * (tetrahedronCurrent[2][0] - tetrahedronOrigin[2][0]) +
						pickWeights[pickIndex][3] * (tetrahedronCurrent[3][0] - tetrahedronOrigin[3][0]);

				colors[colorIndex + 1] = pickCoordinates[pickIndex * 3 + 1] + pickWeights[pickIndex][0] * (tetrahedronCurrent[0][1] - tetrahedronOrigin[0][1]) +
						pickWeights[pickIndex][1] * (tetrahedronCurrent[1][1] - tetrahedronOrigin[1][1]) +
						pickWeights[pickIndex][2] * (tetrahedronCurrent[2][1] - tetrahedronOrigin[2][1]) +
						pickWeights[pickIndex][3] * (tetrahedronCurrent[3][1] - tetrahedronOrigin[3][1]);

				colors[colorIndex + 2] = pickCoordinates[pickIndex * 3 + 2] + pickWeights[pickIndex][0] * (tetrahedronCurrent[0][2] - tetrahedronOrigin[0][2]) +
						pickWeights[pickIndex][1] * (tetrahedronCurrent[1][2] - tetrahedronOrigin[1][2]) +
						pickWeights[pickIndex][2] * (tetrahedronCurrent[2][2] - tetrahedronOrigin[2][2]) +
						pickWeights[pickIndex][3] * (tetrahedronCurrent[3][2] - tetrahedronOrigin[3][2]);
			}
		}
		// apply changes, update XYZ Colors
		colorSpace.toCIEXYZ(colors, imageCanvas2D.getXYZ_Colors(), dirtyColors);

		// apply changes, display new image
		imageCanvas2D.imageUpdate();
	}

	/** See <code>Interaction3D</code> for further information. */
	public void update3D(int selectedObjectIndex, MovingObject movingObject, float[] fromPick, float[] toPick) {
		PickableTetrahedronObject[] tetrahedrons = null;

		try {
			// The cast rejects non-tetrahedron visualizations before the generic move is made.
			tetrahedrons = (PickableTetrahedronObject[])movingObject.getObjects();
			super.update3D(selectedObjectIndex, movingObject, fromPick, toPick);
		}
		catch(Exception e) {
			// cast failed -> error
			SystemManager.displayError("Error", "Visualization does not support tetrahedron interpolation.");
			return;
		}
	}

	/** Only tetrahedron objects are supported. */
	public boolean isSupported(PickableObject object) {
		// a null object passes the cast as well
		return (object == null || object instanceof PickableTetrahedronObject);
	}

	
	public Component getParameterPanel() {
		return new JPanel();
	}

	public String getName() {
		return "Tetrahedron interpolation";
	}

	public int getPriority() {
		return 3;
	}

	public byte getType() {
		return LOCAL;
	}
}
