/*
 * Rotates all colour coordinates about a horizontal axis through a chosen tilt point, in three
 * steps selected with radio buttons. In update3D, a click in the first mode picks and highlights
 * the tilt point, and a click in the second mode picks a rotation point from which the axis is
 * derived. Later drags rotate the objects and geometry vertices by 0.01 radians per step, with the
 * sign set by the drag direction, while the angles are summed. update2D applies the summed angle
 * to the colour array in one pass and sends it to the 2D canvas as CIE XYZ. Coordinates are
 * multiplied by the colour space's scale before rotating and divided by it afterwards.
 */
package daltazo.interactions;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.image2d.ImageCanvas2D;
import daltazo.interactions.generic.Interaction3D;
import daltazo.pickable.MovingObject;
import daltazo.pickable.PickableObject;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.Arrays;

import javax.media.j3d.GeometryArray;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.vecmath.Vector3f;

public class GlobalTransformTilt extends Interaction3D {
	
	/**
	 * Index of the object picked as the rotation point; it defaults to 0.
	 */
	private int rotationPointIndex = 0;
	/**
	 * Sum of the per-step angles since the last update2D, replayed there and then reset.
	 */
	private float totalAngle = 0f;
	/**
	 * Tilt point in scaled coordinates; it stays null until a tilt point is picked.
	 */
	private float[] tiltPoint;
	private Vector3f u;

	@Override
	public void update3D(int vertex, MovingObject movingObject, float[] start, float[] end) {
		// This method reads the radio buttons, so getParameterPanel must have built them first.
		ColorSpace3D colorSpace = movingObject.getColorSpace();
		PickableObject[] pickableObjects = movingObject.getObjects();
		// All rotation maths runs on coordinates multiplied by these per-axis factors, and the
		// results are divided back afterwards.
		float[] scale = colorSpace.getScale();
		
		// first step: pick the tilt point and highlight it
		if (tiltPointButton.isSelected()) {
			// Restores the previously highlighted object's colour from its position. oldIndex
			// starts at 0, so the first pick recolours object 0 this way, and the bounds check
			// covers an object list that has shrunk since.
			if (oldIndex < pickableObjects.length) {
				pickableObjects[oldIndex].setColor(colorSpace.toSRGB(pickableObjects[oldIndex].getPosition()));
			}
			
			pickableObjects[vertex].getColor();
			tiltPoint = pickableObjects[vertex].getPosition();
			tiltPoint[0] *= scale[0];
			tiltPoint[1] *= scale[1];
			tiltPoint[2] *= scale[2];
			
			// The tilt point stays yellow until another tilt point is picked.
			pickableObjects[vertex].setColor(new byte[] {(byte)255, (byte)255, (byte)0});
			oldIndex = vertex;
			// Moving the selection on means the next click is read as the rotation point.
			rotationPointButton.setSelected(true);
			return;
		}
		
		
		// The drag start is scaled in the same way as the tilt point, so the two can be compared
		// and subtracted.
		float[] scaledStart = {start[0]*scale[0], start[1]*scale[1], start[2]*scale[2]};

		// second step: the rotation point defines the axis u = (0,1,0) x (point - tiltPoint)
		if (rotationPointButton.isSelected()) {
			// No tilt point yet, or a rotation point equal to it, which would give a zero vector
			// to normalize.
			if (tiltPoint == null || tiltPoint[0] == scaledStart[0] && tiltPoint[1] == scaledStart[1] && tiltPoint[2] == scaledStart[2]) {
				// same point (just in case)
				return;
			}
			// Because (0,1,0) x (a,b,c) = (c,0,-a), the axis u always has a zero y component and
			// is at right angles to the tilt-to-rotation direction. For example, a direction of
			// (1,0,0) gives u = (0,0,-1).
			rotationPointIndex = vertex;
			Vector3f u1 = new Vector3f(scaledStart[0]-tiltPoint[0],scaledStart[1]-tiltPoint[1],scaledStart[2]-tiltPoint[2]);
			u1.normalize();
			Vector3f u2 = new Vector3f(0,1f,0);
			u = new Vector3f();
			u.cross(u2, u1);
			u.normalize();
			upos = new float[3];
			u.get(upos);
			// From here on, drags rotate.
			rotateButton.setSelected(true);
			return;
		} else if (tiltPoint == null || upos == null) {
			// Rotating needs both the tilt point and the axis; until both are chosen, a drag does
			// nothing.
			return;
		}
		float[] q = pickableObjects[rotationPointIndex].getPosition();
		q[0] *= scale[0];
		q[1] *= scale[1];
		q[2] *= scale[2];
		
		new Vector3f(q[0]-tiltPoint[0],q[1]-tiltPoint[1], q[2]-tiltPoint[2]);

		// Only the sign of the vertical drag counts, so every call turns by exactly 0.01 radians
		// whatever the drag length.
		float angle;
		if (end[1]*scale[1] > scaledStart[1]) {
			angle = 0.01f;
		} else {
			angle = -0.01f;
		}
		
		// Example: five upward steps and two downward steps leave totalAngle at 0.03 radians for
		// update2D.
		totalAngle += angle;

		// This step turns by angle alone, because earlier steps have already moved the 3D
		// coordinates.
		float cosTotal = (float) Math.cos(angle);
		float sinTotal = (float) Math.sin(angle);
		
		float ux = upos[0];
		float uy = upos[1];
		float uz = upos[2];


		// These are the terms of the align, rotate and align-back sequence for the unit axis u.
		// With |u| = 1, x1 is 1, so cosy = len2 and siny = ux. Since x2 is len2 squared, cosz and
		// sinz equal cosx and sinx.
		float len2 = (float) Math.sqrt(uy*uy+uz*uz);
		float cosx = uz/len2;
		float sinx = uy/len2;
		float x2 = uz*uz + uy*uy;
		float x1 = len2*len2 + ux*ux;
		float cosz = uz*len2/x2;
		float sinz = len2*uy/x2;
		float minusSinz = -sinz;
		float cosy = len2/x1;
		float siny = ux/x1;
		float minusSiny = -siny;

		GeometryArray[] geometryArrays = movingObject.getGeometryArrays();
		
		
		if (geometryArrays == null || geometryArrays.length == 0) {
			// render points
			for (int i = 0; i < pickableObjects.length; i++) {
				// Each position is taken relative to the tilt point in scaled space, turned, moved
				// back and unscaled, then stored through setPosition and setColor.
				float[] position = pickableObjects[i].getPosition();
				position[0] *= scale[0];
				position[1] *= scale[1];
				position[2] *= scale[2];
				
				float py = position[1]-tiltPoint[1];
				float pz = position[2]-tiltPoint[2];
				float px = position[0]-tiltPoint[0];
				
				// x-rotation
				float qy = py*cosx-pz*sinx;
				float qz = py*sinx+pz*cosx;
				// y-rotation
				float qx = px*len2-qz*ux;
				qz = px*ux+qz*len2;
				// z rotation
				float rx = qx*cosTotal-qy*sinTotal;
				float ry = qx*sinTotal+qy*cosTotal;
				// rotate back
				float rz = rx*minusSiny+qz*cosy;
				
				position[0] = (rx*cosy+qz*siny+tiltPoint[0])/scale[0];
				position[1] = (ry*cosz+rz*sinz+tiltPoint[1])/scale[1];
				position[2] = (ry*minusSinz+rz*cosz+tiltPoint[2])/scale[2];
				pickableObjects[i].setPosition(position);
				pickableObjects[i].setColor(colorSpace.toSRGB(position));
			}
		} else {
			// render surfaces
			for (int i = 0; i < pickableObjects.length; i++) {
				// The same rotation is written into the position array directly, with no
				// setPosition, because the visible shapes come from the geometry arrays below.
				float[] position = pickableObjects[i].getPositionReference();
				
				float py = position[1]*scale[1]-tiltPoint[1];
				float pz = position[2]*scale[2]-tiltPoint[2];
				float px = position[0]*scale[0]-tiltPoint[0];
				
				// x-rotation
				float qy = py*cosx-pz*sinx;
				float qz = py*sinx+pz*cosx;
				// y-rotation
				float qx = px*len2-qz*ux;
				qz = px*ux+qz*len2;
				// z rotation
				float rx = qx*cosTotal-qy*sinTotal;
				float ry = qx*sinTotal+qy*cosTotal;
				// rotate back
				float rz = rx*minusSiny+qz*cosy;
				
				position[0] = (rx*cosy+qz*siny+tiltPoint[0])/scale[0];
				position[1] = (ry*cosz+rz*sinz+tiltPoint[1])/scale[1];
				position[2] = (ry*minusSinz+rz*cosz+tiltPoint[2])/scale[2];
			}
			
			for (int i = 0; i < geometryArrays.length; i++) {
				int vertexCount = geometryArrays[i].getVertexCount();
				float[] coords;
				// The inherited buffer is reused while successive arrays share a vertex count.
				if (temporaryStorage == null || temporaryStorage.length != vertexCount*3) {
					temporaryStorage = new float[vertexCount*3];
					coords = temporaryStorage;
				} else {
					coords = temporaryStorage;
				}
				
				geometryArrays[i].getCoordinates(0, coords);
				for (int j = 0; j < vertexCount; j++) {
					float py = coords[j*3+1]*scale[1]-tiltPoint[1];
					float pz = coords[j*3+2]*scale[2]-tiltPoint[2];
					float px = coords[j*3]*scale[0]-tiltPoint[0];
					
					// x-rotation
					float qy = py*cosx-pz*sinx;
					float qz = py*sinx+pz*cosx;
					// y-rotation
					float qx = px*len2-qz*ux;
					qz = px*ux+qz*len2;
					// z rotation
					float rx = qx*cosTotal-qy*sinTotal;
					float ry = qx*sinTotal+qy*cosTotal;
					// rotate back
					float rz = rx*minusSiny+qz*cosy;
					
					coords[j*3] = (rx*cosy+qz*siny+tiltPoint[0])/scale[0];
					coords[j*3+1] = (ry*cosz+rz*sinz+tiltPoint[1])/scale[1];
					coords[j*3+2] = (ry*minusSinz+rz*cosz+tiltPoint[2])/scale[2];				
				}
				geometryArrays[i].setCoordinates(0, coords);
				// Colours follow the rotated coordinates.
				geometryArrays[i].setColors(0, colorSpace.toSRGB(coords));
			}
		}
	}
	
	@Override
	public void update2D(int vertex, float[] start, float[] end, byte[] startColor, byte[] endColor,
			MovingObject movingObject) {
		ImageCanvas2D imageCanvas2D = movingObject.getImage2D().getImageCanvas2D();
		ColorSpace3D colorSpace = movingObject.getColorSpace();
		float[] scale = colorSpace.getScale();
		
		boolean[] dirty = imageCanvas2D.getDirtyColors();
		// All colours are flagged before the zero-angle check, so an early return still leaves
		// them flagged.
		Arrays.fill(dirty, true);
		
		// Either no rotate steps have run since the last call, or their sum came back to exactly
		// zero.
		if (totalAngle == 0f) {
			return;
		}

		// The whole summed angle is applied at once, because the colour array has not seen any of
		// the 3D steps yet.
		float cosTotal = (float) Math.cos(totalAngle);
		float sinTotal = (float) Math.sin(totalAngle);
		
		float color[] = movingObject.getColors();
		int vertexCount = color.length/3;
		
		// The axis and tilt point are not cleared here, so later drags keep the same axis until
		// new points are picked.
		float ux = upos[0];
		float uy = upos[1];
		float uz = upos[2];


		float len2 = (float) Math.sqrt(uy*uy+uz*uz);
		float cosx = uz/len2;
		float sinx = uy/len2;
		float x2 = uz*uz + uy*uy;
		float x1 = len2*len2 + ux*ux;
		float cosz = uz*len2/x2;
		float sinz = len2*uy/x2;
		float minusSinz = -sinz;
		float cosy = len2/x1;
		float siny = ux/x1;
		float minusSiny = -siny;
		
		
        for (int j = 0; j < vertexCount; j++) {
			float py = color[j*3+1]*scale[1]-tiltPoint[1];
			float pz = color[j*3+2]*scale[2]-tiltPoint[2];
			float px = color[j*3]*scale[0]-tiltPoint[0];
			
			// x-rotation
			float qy = py*cosx-pz*sinx;
			float qz = py*sinx+pz*cosx;
			// y-rotation
			float qx = px*len2-qz*ux;
			qz = px*ux+qz*len2;
			// z rotation
			float rx = qx*cosTotal-qy*sinTotal;
			float ry = qx*sinTotal+qy*cosTotal;
			// rotate back
			float rz = rx*minusSiny+qz*cosy;
			
			color[j*3] = (rx*cosy+qz*siny+tiltPoint[0])/scale[0];
			color[j*3+1] = (ry*cosz+rz*sinz+tiltPoint[1])/scale[1];
			color[j*3+2] = (ry*minusSinz+rz*cosz+tiltPoint[2])/scale[2];				
		}
		// Resetting the sum makes the next update2D replay only newer steps.
		totalAngle = 0f;
		colorSpace.toCIEXYZ(color, imageCanvas2D.getXYZ_Colors(), dirty);
		imageCanvas2D.imageUpdate();
	}
	
	private JCheckBox choosePoint;
	private JPanel parameterPanel;
	private JRadioButton tiltPointButton;
	private JRadioButton rotateButton;
	private JRadioButton rotationPointButton;
	/**
	 * Unit axis components copied from u; null until a rotation point has been picked, and
	 * rotation is blocked until then.
	 */
	private float[] upos;
	/**
	 * Index of the highlighted tilt-point object, whose colour is restored at the next tilt pick.
	 */
	private int oldIndex;
	
	@Override
	public Component getParameterPanel() {
		// The panel and its three buttons are built once, on first request, and start in
		// tilt-point mode.
		if (parameterPanel == null) {
			createParameterPanel();
		}
		return parameterPanel;
	}
	private void createParameterPanel() {
		parameterPanel = new JPanel();
		parameterPanel.setLayout(new GridLayout(0,1));
		parameterPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Settings"));
		// Grouping makes the three modes exclusive, so selecting one in update3D clears the
		// others.
		ButtonGroup buttGroup = new ButtonGroup();
		tiltPointButton = new JRadioButton("Select tilt point", true);
		rotationPointButton = new JRadioButton("Select rotation point", false);
		rotateButton = new JRadioButton("Rotate", false);

		tiltPointButton.setVisible(true);
		rotationPointButton.setVisible(true);
		rotateButton.setVisible(true);
		buttGroup.add(tiltPointButton);
		buttGroup.add(rotationPointButton);
		buttGroup.add(rotateButton);
		parameterPanel.add(tiltPointButton);
		parameterPanel.add(rotationPointButton);
		parameterPanel.add(rotateButton);
	}

	@Override
	public boolean isSupported(PickableObject pickableObject) {
		return true;
	}
	
	@Override
	public String getName() {
		return "Tilt";
	}
	
	@Override
	public int getPriority() {
		return 6;
	}
	
	@Override
	public byte getType() {
		return GLOBAL;
	}
}
