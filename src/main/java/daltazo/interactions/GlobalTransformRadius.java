/*
 * Scales every object's distance from the vertical axis through x = z = 0.5 by the ratio of a
 * drag's end and start distances from that axis, leaving y unchanged. update3D applies each drag
 * step to the pickable objects, and also to every geometry array's vertices when there are any. It
 * then recolours from the moved coordinates through the colour space's toSRGB. It keeps the first
 * start point and the latest end point, which update2D uses to apply one combined ratio to the
 * colour array, convert it to CIE XYZ for the 2D canvas and clear both points.
 */
package daltazo.interactions;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.image2d.ImageCanvas2D;
import daltazo.interactions.generic.Interaction3D;
import daltazo.pickable.MovingObject;
import daltazo.pickable.PickableObject;

import java.awt.Component;
import java.util.Arrays;

import javax.media.j3d.GeometryArray;
import javax.swing.JPanel;

public class GlobalTransformRadius extends Interaction3D {

	private float[] startingPoint;
	private float[] endPoint;
	
	@Override
	public void update3D(int vertex, MovingObject movingObject, float[] start, float[] end) {
		ColorSpace3D colorSpace = movingObject.getColorSpace();
		PickableObject[] pickableObjects = movingObject.getObjects();
		
		// Distances are measured in the x-z plane only, so the height of the drag has no effect.
		float startDist = (float) Math.sqrt((start[0]-0.5f)*(start[0]-0.5f)+(start[2]-0.5f)*(start[2]-0.5f));
		float endDist = (float) Math.sqrt((end[0]-0.5f)*(end[0]-0.5f)+(end[2]-0.5f)*(end[2]-0.5f));
		
		// A zero start distance would divide by zero in the ratio below. A zero end distance would
		// collapse every object onto the axis. Because this return comes before the fields are
		// set, startingPoint and endPoint always have a non-zero distance when update2D uses them.
		if (startDist == 0 || endDist == 0) {
			return;
		}
		
		// Only the first step after a reset sets startingPoint, while endPoint follows every step,
		// so update2D sees the span of the whole drag.
		if (startingPoint == null) {
			startingPoint = start;
		}
		endPoint = end;
		// Example: a start at (0.7, y, 0.5) gives 0.2 and an end at (0.8, y, 0.5) gives 0.3, so
		// radius is 1.5 and a point at x = 0.6 moves to 0.1*1.5+0.5 = 0.65. A ratio below 1 pulls
		// points toward the axis.
		float radius = endDist/startDist;
		
		// The inherited buffer is reused across calls and is reallocated only when its length no
		// longer matches three floats per object.
		if (temporaryStorage == null || temporaryStorage.length != pickableObjects.length*3) {
			temporaryStorage = new float[pickableObjects.length*3];
		}
		
		GeometryArray[] geometryArrays = movingObject.getGeometryArrays();
		
			if (geometryArrays == null || geometryArrays.length == 0) {
			// render points
			for (int i = 0; i < pickableObjects.length; i++) {
				float[] position = pickableObjects[i].getPositionReference();
				
				// scale the distance from the centre axis
				position[0] = (position[0]-0.5f)*radius+0.5f;
				position[2] = (position[2]-0.5f)*radius+0.5f;
				
				temporaryStorage[i*3] = position[0];
				temporaryStorage[i*3+1] = position[1];
				temporaryStorage[i*3+2] = position[2];
			}
			// The moved positions are themselves colour-space coordinates, so converting them
			// gives the new colours as three sRGB bytes per object, in object order.
			float[] colors = temporaryStorage;
			byte[] srgbColors = colorSpace.toSRGB(colors);
			
			for (int i = 0; i < pickableObjects.length; i++) {
				byte[] colorReference = pickableObjects[i].getColorReference();
				colorReference[0] = srgbColors[i*3];
				colorReference[1] = srgbColors[i*3+1];
				colorReference[2] = srgbColors[i*3+2];
				pickableObjects[i].updatePosition();
				pickableObjects[i].updateColor();
			}
		} else {
			// render surfaces
			for (int i = 0; i < pickableObjects.length; i++) {
				// Positions are scaled here without updatePosition, because the visible shapes
				// come from the geometry arrays below.
				float[] position = pickableObjects[i].getPositionReference();
				
				// scale the distance from the centre axis
				position[0] = (position[0]-0.5f)*radius+0.5f;
				position[2] = (position[2]-0.5f)*radius+0.5f;
			}
			
			for (int i = 0; i < geometryArrays.length; i++) {
				int vertexCount = geometryArrays[i].getVertexCount();
				float[] coords;
				// Arrays with different vertex counts force a new buffer each time the count
				// changes.
				if (temporaryStorage == null || temporaryStorage.length != vertexCount*3) {
					temporaryStorage = new float[vertexCount*3];
					coords = temporaryStorage;
				} else {
					coords = temporaryStorage;
				}
				
				geometryArrays[i].getCoordinates(0, coords);
				for (int j = 0; j < vertexCount; j++) {
					coords[j*3] = (coords[j*3]-0.5f)*radius+0.5f;
					coords[j*3+2] = (coords[j*3+2]-0.5f)*radius+0.5f;
				}
				geometryArrays[i].setCoordinates(0, coords);
				// Colours are computed from the already scaled coordinates, so each vertex takes
				// the colour of its new place.
				geometryArrays[i].setColors(0, colorSpace.toSRGB(coords));
			}
		}
	}
	
	@Override
	public void update2D(int vertex, float[] start, float[] end, byte[] startColor, byte[] endColor,
			MovingObject movingObject) {
		// No drag step has been applied since the last 2D update, so there is nothing to replay.
		if (startingPoint == null) {
			return;
		}
		ImageCanvas2D imageCanvas2D = movingObject.getImage2D().getImageCanvas2D();
		ColorSpace3D colorSpace = movingObject.getColorSpace();
		movingObject.getObjects();
		float[] colors = movingObject.getColors();
		
		boolean[] dirty = imageCanvas2D.getDirtyColors();
		// The transform moves every colour, so all of them are flagged for toCIEXYZ to reconvert.
		Arrays.fill(dirty, true);
		
		float startDist = (float) Math.sqrt((startingPoint[0]-0.5f)*(startingPoint[0]-0.5f)+(startingPoint[2]-0.5f)*(startingPoint[2]-0.5f));
		float endDist = (float) Math.sqrt((endPoint[0]-0.5f)*(endPoint[0]-0.5f)+(endPoint[2]-0.5f)*(endPoint[2]-0.5f));
		
		
		float radius = endDist/startDist;
		
		int vertexCount = colors.length/3;
		for (int j = 0; j < vertexCount; j++) {
			colors[j*3] = (colors[j*3]-0.5f)*radius+0.5f;
			colors[j*3+2] = (colors[j*3+2]-0.5f)*radius+0.5f;
		}
		// Clearing both points ends the span, so the next update3D call starts a new one.
		startingPoint = null;
		endPoint = null;
		
		colorSpace.toCIEXYZ(colors, imageCanvas2D.getXYZ_Colors(), dirty);
		imageCanvas2D.imageUpdate();
	}
	
	@Override
	public Component getParameterPanel() {
		return new JPanel();
	}

	@Override
	public boolean isSupported(PickableObject pickableObject) {
		return true;
	}

	@Override
	public String getName() {
		return "Radius";
	}
	
	@Override
	public int getPriority() {
		return 4;
	}
	
	@Override
	public byte getType() {
		return GLOBAL;
	}
}
