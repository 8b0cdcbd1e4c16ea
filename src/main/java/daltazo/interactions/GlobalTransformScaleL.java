/*
 * Stretches or squeezes the colour coordinates along y about the plane y = 0.5, according to how
 * far a drag moves away from or toward that plane. update3D applies each drag step to the pickable
 * objects, and to every geometry array's vertices when there are any, then recolours them from the
 * new coordinates. x and z stay unchanged. The first start point and the latest end point are
 * kept, so update2D can apply one combined scale to the colour array, send it to the 2D canvas as
 * CIE XYZ and reset both points.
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

public class GlobalTransformScaleL extends Interaction3D {

	private float[] startingPoint;
	private float[] endPoint;
	
	@Override
	public void update3D(int vertex, MovingObject movingObject, float[] start, float[] end) {
		ColorSpace3D colorSpace = movingObject.getColorSpace();
		PickableObject[] pickableObjects = movingObject.getObjects();
		
		// A start on the centre plane would make the divisor start[1]-0.5 zero.
		if (start[1] == 0.5f) {
			return;
		}
		// Steps that reach or cross the centre plane are ignored. This keeps the factor 1+scale =
		// (end[1]-0.5)/(start[1]-0.5) positive, so no point is mirrored to the other side of the
		// plane.
		if (end[1] >= 0.5f && start[1] < 0.5f || end[1] <= 0.5f && start[1] > 0.5f) {
			return;
		}
		
		if (startingPoint == null) {
			startingPoint = start;
		}
		endPoint = end;
		// Example: a start y of 0.7 and an end y of 0.8 give scale 0.1/0.2 = 0.5. Then y = 0.6
		// becomes 0.6+0.1*0.5 = 0.65 and y = 0.3 becomes 0.2, so every distance from 0.5 grows by
		// a factor of 1.5.
		float scale = (end[1]-start[1])/(start[1]-0.5f);
		
		GeometryArray[] geometryArrays = movingObject.getGeometryArrays();
		
		if (geometryArrays == null || geometryArrays.length == 0) {
			// render points
			if (temporaryStorage == null || temporaryStorage.length != pickableObjects.length*3) {
				// The inherited buffer is replaced only when the object count no longer matches
				// its length.
				temporaryStorage = new float[pickableObjects.length*3];
			}
			
			for (int i = 0; i < pickableObjects.length; i++) {
				float[] position = pickableObjects[i].getPositionReference();
				
				// an object on the centre plane stays where it is
				if (position[1] != 0.5f) {
					position[1] += (position[1]-0.5f)*scale;
				}
				temporaryStorage[i*3] = position[0];
				temporaryStorage[i*3+1] = position[1];
				temporaryStorage[i*3+2] = position[2];
			}
			float[] colors = temporaryStorage;
			// Positions double as colour-space coordinates, giving one sRGB triple per object in
			// object order.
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
				float[] position = pickableObjects[i].getPositionReference();
				
				// an object on the centre plane stays where it is
				if (position[1] != 0.5f) {
					position[1] += (position[1]-0.5f)*scale;
				}
			}
			
			for (int i = 0; i < geometryArrays.length; i++) {
				int vertexCount = geometryArrays[i].getVertexCount();
				float[] coords;
				if (temporaryStorage == null || temporaryStorage.length != vertexCount*3) {
					temporaryStorage = new float[vertexCount*3];
					coords = temporaryStorage;
				} else {
					coords = temporaryStorage;
				}
				
				geometryArrays[i].getCoordinates(0, coords);
				for (int j = 0; j < vertexCount; j++) {
					// Only the y component of each vertex changes; x and z are written back as
					// they were read.
					coords[j*3+1] += (coords[j*3+1]-0.5f)*scale;
				}
				geometryArrays[i].setCoordinates(0, coords);
				geometryArrays[i].setColors(0, colorSpace.toSRGB(coords));
			}
		}
	}
	
	@Override
	public void update2D(int vertex, float[] start, float[] end, byte[] startColor, byte[] endColor,
			MovingObject movingObject) {
		// startingPoint is only ever set after its y passed the centre-plane check, so the divisor
		// below cannot be zero.
		if (startingPoint == null || endPoint == null) {
			return;
		}
		ImageCanvas2D imageCanvas2D = movingObject.getImage2D().getImageCanvas2D();
		ColorSpace3D colorSpace = movingObject.getColorSpace();
		float[] colors = movingObject.getColors();
		
		boolean[] dirty = imageCanvas2D.getDirtyColors();
		// Every colour moves, so every one is flagged for XYZ reconversion.
		Arrays.fill(dirty, true);
		
		// The scale runs from the first start to the latest end of the drag and is applied once to
		// the whole colour array.
		float scale = (endPoint[1]-startingPoint[1])/(startingPoint[1]-0.5f);
		
		int vertexCount = colors.length/3;
		for (int j = 0; j < vertexCount; j++) {
			colors[j*3+1] += (colors[j*3+1]-0.5f)*scale;
		}
		// Resetting both points lets the next drag record a fresh starting point.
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
		return "Scale L";
	}
	
	@Override
	public int getPriority() {
		return 3;
	}
	
	@Override
	public byte getType() {
		return GLOBAL;
	}
}
