package daltazo.interactions;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.image2d.ImageCanvas2D;
import daltazo.interactions.generic.SimpleInteraction3D;
import daltazo.managers.SystemManager;
import daltazo.pickable.MovingObject;
import daltazo.pickable.PickableObject;
import daltazo.pickable.PickableSegmentObject;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * Segment interaction (extracts the information from a {@link daltazo.pickable.PickableSegmentObject}
 * and moves all its color indices, each proportional to its distance from the segment center).
 */
public class SegmentInteraction3D extends SimpleInteraction3D {

	/** See <code>Interaction3D</code> for further information. */
	public void update2D(int selectedObjectIndex, float[] fromPick, float[] toPick, byte[] sourceSRGB, byte[] destinationSRGB, MovingObject movingObject) {
		ImageCanvas2D imageCanvas2D = movingObject.getImage2D().getImageCanvas2D();
		ColorSpace3D colorSpace = movingObject.getColorSpace();
		PickableObject[] objects = movingObject.getObjects();
		PickableSegmentObject[] segments = null;

		try {
			// If the array's runtime type is not a segment array, the ClassCastException is caught
			// and no colors change.
			segments = (PickableSegmentObject[])objects;
		}
		catch(Exception e) {
			// cast failed -> nothing to do
			return;
		}

		// initialize
		boolean[] dirtyColors = imageCanvas2D.getDirtyColors();
		// selectedObjectIndex is the index of the picked segment within the object array.
		int[] colorIndices = objects[selectedObjectIndex].getColorIndices();
		float[] segmentCenter = segments[selectedObjectIndex].getCenter();
		float distanceFrom, distance;
		float[] colors = movingObject.getColors();
		float[] offset = new float[3];

		// compute the offset
		for(int i = 0; i < 3; ++i)
			offset[i] = toPick[i] - fromPick[i];

		// calculate the distance to the starting point
		distanceFrom = (float)Math.sqrt((fromPick[0] - segmentCenter[0]) * (fromPick[0] - segmentCenter[0]) +
				(fromPick[1] - segmentCenter[1]) * (fromPick[1] - segmentCenter[1]) +
				(fromPick[2] - segmentCenter[2]) * (fromPick[2] - segmentCenter[2]));
		// A pick exactly at the segment center would mean dividing by zero, so the drag is
		// ignored.
		if(distanceFrom == 0f)
			return;

		// apply changes
		for(int i = 0; i < colorIndices.length; ++i) {
			int index = colorIndices[i] * 3;

			// Every color of the segment is marked dirty, even those at the center, which do not
			// move.
			dirtyColors[colorIndices[i]] = true;

			// calculate distance
			distance = (float)Math.sqrt((colors[index] - segmentCenter[0]) * (colors[index] - segmentCenter[0]) +
					(colors[index + 1] - segmentCenter[1]) * (colors[index + 1] - segmentCenter[1]) +
					(colors[index + 2] - segmentCenter[2]) * (colors[index + 2] - segmentCenter[2]));

			// apply changes proportional to the offset
			colors[index] += offset[0] * distance / distanceFrom;
			colors[index + 1] += offset[1] * distance / distanceFrom;
			colors[index + 2] += offset[2] * distance / distanceFrom;
		}
		// apply changes, update XYZ Colors
		colorSpace.toCIEXYZ(colors, imageCanvas2D.getXYZ_Colors(), dirtyColors);

		// apply changes, display new image
		imageCanvas2D.imageUpdate();
	}

	/** See <code>Interaction3D</code> for further information. */
	public void update3D(int selectedObjectIndex, MovingObject movingObject, float[] fromPick, float[] toPick) {
		try {
			// The cast is there only to reject non-segment objects before the generic move runs;
			// any exception from super.update3D is also reported with this same message.
			PickableSegmentObject[] segments = (PickableSegmentObject[])movingObject.getObjects();
			super.update3D(selectedObjectIndex, movingObject, fromPick, toPick);
		}
		catch(Exception e) {
			// cast failed -> error
			SystemManager.displayError("Error", "Visualization does not support segment interaction.");
		}
	}

	/** Only segment objects are supported. */
	public boolean isSupported(PickableObject object) {
		// a null object passes the cast as well
		return (object == null || object instanceof PickableSegmentObject);
	}

	
	public Component getParameterPanel() {
		return new JPanel();
	}

	public String getName() {
		return "Segment";
	}

	public int getPriority() {
		return 2;
	}

	public byte getType() {
		return LOCAL;
	}
}
