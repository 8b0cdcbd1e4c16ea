package daltazo.interactions;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.image2d.ImageCanvas2D;
import daltazo.interactions.generic.Interaction3D;
import daltazo.pickable.MovingObject;
import daltazo.pickable.PickableObject;

import java.awt.Component;
import java.awt.GridLayout;

import javax.media.j3d.GeometryArray;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * This class provides a distance weighted movement around
 * the picked point. 3D manipulation and 2D manipulation
 * work. The effect range and effect strength are user defined.
 */
public class GlobalTransformTypeA extends Interaction3D {

	/**
	 * Both sliders are built lazily in createParameterPanel, so radius and power stay zero until
	 * getParameterPanel has been called once.
	 */
	private JSlider effectRadius, effectPower;
	private float radius, scaledRadius, power;
	private JPanel parameterPanel;

	/**
	 * These two vectors are filled in parallel by update3D, one scaled start point and one offset
	 * per call, and update2D consumes them by index and then clears both; they stay null until
	 * createParameterPanel runs.
	 */
	private java.util.Vector accumulatedStarts;
	private java.util.Vector accumulatedMovements;

	/** See <code>Interaction3D</code> for further information. */
	public void update3D(int selectedObjectIndex, MovingObject movingObject, float[] fromPick, float[] toPick) {
		ColorSpace3D colorSpace = movingObject.getColorSpace();
		PickableObject[] objects = movingObject.getObjects();
                float[] scale = colorSpace.getScale();

		// compute the effect radius
		scaledRadius = radius * (float)Math.sqrt(scale[0] * scale[0] + scale[1] * scale[1] + scale[2] * scale[2]);

                // scaled copies of "fromPick" and "toPick" since they are unscaled
                float[] scaledFrom = new float[]{ fromPick[0] * scale[0], fromPick[1] * scale[1], fromPick[2] * scale[2] };
                float[] scaledTo = new float[]{ toPick[0] * scale[0], toPick[1] * scale[1], toPick[2] * scale[2] };

                // compute movement of the point (distance)
		float[] offset = new float[]{	(scaledTo[0] - scaledFrom[0]),
			(scaledTo[1] - scaledFrom[1]),
			(scaledTo[2] - scaledFrom[2]) };
		float[] objectOffset = new float[3];
		float[] newObjectPosition = new float[3];

		// now the results are gathered offline and applied at the next onscreen update (2D manipulation)
		accumulatedStarts.add(scaledFrom);
		accumulatedMovements.add(offset);

		GeometryArray[] geometryArrays = movingObject.getGeometryArrays();
		// Without geometry, each object is moved and recolored on its own; with geometry,
		// positions are edited in place and the vertex coordinates and colors are rewritten as
		// well.
		if(geometryArrays == null || geometryArrays.length == 0) {
			// no geometry -> treat the objects single
			for(int i = 0; i < objects.length; ++i) {
				// This branch scales the returned array in place, so the object's new position is
				// only set through setPosition, and only for objects inside the radius.
				float[] objectPosition = objects[i].getPosition();

				// scale the object position
				objectPosition[0] *= scale[0];
				objectPosition[1] *= scale[1];
				objectPosition[2] *= scale[2];

				float objectDistance = (float)Math.sqrt((objectPosition[0] - scaledFrom[0]) * (objectPosition[0] - scaledFrom[0]) +
						(objectPosition[1] - scaledFrom[1]) * (objectPosition[1] - scaledFrom[1]) +
						(objectPosition[2] - scaledFrom[2]) * (objectPosition[2] - scaledFrom[2]));

				// The weight falls from 1 at the pick point to 0 at the radius. With power 1, an
				// object halfway out moves half the offset; a larger power makes the falloff
				// steeper.
				if(objectDistance < scaledRadius) {
					// affect the object
					float newDistance = (float)Math.pow((scaledRadius - objectDistance) / scaledRadius, power);

					// compute the new object position
					objectPosition[0] += offset[0] * newDistance;
					objectPosition[1] += offset[1] * newDistance;
					objectPosition[2] += offset[2] * newDistance;

					// now undo the effects of the scale
					objectPosition[0] /= scale[0];
					objectPosition[1] /= scale[1];
					objectPosition[2] /= scale[2];

					// set the new position
					objects[i].setPosition(objectPosition);

					// update the color of the object (position=color)
					objects[i].setColor(colorSpace.toSRGB(objectPosition));
				}
			}
		}
		else {
			// we've got some geometry -> work on the single objects and apply the result to the geometry array
			for(int i = 0; i < objects.length; ++i) {
				// This is a reference, so writing to objectPosition below moves the object
				// directly without a setter call, and no color update is made here.
				float[] objectPosition = objects[i].getPositionReference();

				// scale the object position
				newObjectPosition[0] = objectPosition[0] * scale[0];
				newObjectPosition[1] = objectPosition[1] * scale[1];
				newObjectPosition[2] = objectPosition[2] * scale[2];

				// compute the distance from the object to the starting point
				objectOffset[0] = (newObjectPosition[0] - scaledFrom[0]);
				objectOffset[1] = (newObjectPosition[1] - scaledFrom[1]);
				objectOffset[2] = (newObjectPosition[2] - scaledFrom[2]);
				float objectDistance = (float)Math.sqrt(objectOffset[0] * objectOffset[0] +
						objectOffset[1] * objectOffset[1] +
						objectOffset[2] * objectOffset[2]);

				// Unlike the other branch, the object color is not updated here; colors are only
				// rewritten on the geometry arrays below.
				if(objectDistance < scaledRadius) {
					// affect the object
					float newDistance = (float)Math.pow((scaledRadius - objectDistance) / scaledRadius, power);

					// compute the new object position
					objectPosition[0] = (newObjectPosition[0] + offset[0] * newDistance) / scale[0];
					objectPosition[1] = (newObjectPosition[1] + offset[1] * newDistance) / scale[1];
					objectPosition[2] = (newObjectPosition[2] + offset[2] * newDistance) / scale[2];
				}
			}

			// we also need to apply the changes to the geometry
			for(int i = 0; i < geometryArrays.length; ++i) {
				int noOfPoints = geometryArrays[i].getVertexCount();
				float[] array;
				// The buffer is reused while the vertex count stays the same; it is only
				// reallocated when the size differs, so arrays of different sizes cause
				// reallocation on every pass.
				if(temporaryStorage == null || temporaryStorage.length != 3 * noOfPoints)
					// initialize
					array = temporaryStorage = new float[3 * noOfPoints];
				else
					array = temporaryStorage;

				// The coordinates are read, changed for the points inside the radius, and written
				// back; colors are then derived from those same coordinates, which serve as the
				// color values.
				geometryArrays[i].getCoordinates(0, array);
				for(int j = 0; j < noOfPoints; ++j) {
					// scale current point position
					newObjectPosition[0] = array[3 * j] * scale[0];
					newObjectPosition[1] = array[3 * j + 1] * scale[1];
					newObjectPosition[2] = array[3 * j + 2] * scale[2];

					// compute distance to the starting point
					objectOffset[0] = (newObjectPosition[0] - scaledFrom[0]);
					objectOffset[1] = (newObjectPosition[1] - scaledFrom[1]);
					objectOffset[2] = (newObjectPosition[2] - scaledFrom[2]);
					float objectDistance = (float)Math.sqrt(objectOffset[0] * objectOffset[0] +
							objectOffset[1] * objectOffset[1] +
							objectOffset[2] * objectOffset[2]);

					if(objectDistance < scaledRadius) {
						// affect the object
						float newDistance = (float)Math.pow((scaledRadius - objectDistance) / scaledRadius, power);

						// compute the new object position
						array[3 * j] = (newObjectPosition[0] + offset[0] * newDistance) / scale[0];
						array[3 * j + 1] = (newObjectPosition[1] + offset[1] * newDistance) / scale[1];
						array[3 * j + 2] = (newObjectPosition[2] + offset[2] * newDistance) / scale[2];
					}
				}
				geometryArrays[i].setCoordinates(0, array);
				geometryArrays[i].setColors(0, colorSpace.toSRGB(array));
			}
		}
	}

	/** See <code>Interaction3D</code> for further information. */
	public void update2D(int selectedObjectIndex, float[] ignore1, float[] ignore2, byte[] ignore3, byte[] ignore4, MovingObject movingObject) {
		// Nothing has been queued since the last 2D update, so the image is left untouched.
		int noOfAccumulations = accumulatedStarts.size();
		if(noOfAccumulations == 0)
			return; // no changes

		ColorSpace3D colorSpace = movingObject.getColorSpace();

		float[] sources = null, offsets = null;

		ImageCanvas2D imageCanvas2D = movingObject.getImage2D().getImageCanvas2D();
		// initialize
		boolean[] dirtyColors = imageCanvas2D.getDirtyColors();

		float[] colors = movingObject.getColors();
		int noOfColors = colors.length / 3;

		float[] scale = colorSpace.getScale();

		float[] scaledPosition = new float[3];

		// The queued steps are applied oldest first, because each one measures distances from
		// colors already moved by the earlier steps.
		for(int i = 0; i < noOfAccumulations; ++i) {
			// fetch vectors
			sources = (float[])accumulatedStarts.elementAt(i);
			offsets = (float[])accumulatedMovements.elementAt(i);

			for(int j = 0; j < noOfColors; ++j) {
				// get position of the point
				scaledPosition[0] = colors[j * 3] * scale[0];
				scaledPosition[1] = colors[j * 3 + 1] * scale[1];
				scaledPosition[2] = colors[j * 3 + 2] * scale[2];

				// calculate the distance to the starting point
				float distance = (float)Math.sqrt((scaledPosition[0] - sources[0]) * (scaledPosition[0] - sources[0]) +
						(scaledPosition[1] - sources[1]) * (scaledPosition[1] - sources[1]) +
						(scaledPosition[2] - sources[2]) * (scaledPosition[2] - sources[2]));

				// only if within range
				if(distance < scaledRadius) {
					// this color is dirty
					dirtyColors[j] = true;
					float newDistance = (float)Math.pow((scaledRadius - distance) / scaledRadius, power);

					// apply changes to the scaled position
					scaledPosition[0] += offsets[0] * newDistance;
					scaledPosition[1] += offsets[1] * newDistance;
					scaledPosition[2] += offsets[2] * newDistance;

					// set the colors
					colors[j * 3] = scaledPosition[0] / scale[0];
					colors[j * 3 + 1] = scaledPosition[1] / scale[1];
					colors[j * 3 + 2] = scaledPosition[2] / scale[2];
				}
			}// for
		}// for
		// Both queues are cleared together so their indices stay paired for the next round.
		accumulatedStarts.clear();
		accumulatedMovements.clear();

		// apply changes, update XYZ Colors
		colorSpace.toCIEXYZ(colors, imageCanvas2D.getXYZ_Colors(), dirtyColors);

		// apply changes, display new image
		imageCanvas2D.imageUpdate();
	}

	/** Initialize the parameter panel. */
	private void createParameterPanel() {
		radius = .3f;
		power = 1f;

		effectRadius = new JSlider(JSlider.HORIZONTAL, 0, 1000, (int)(radius * 1000));
		effectRadius.addChangeListener(new javax.swing.event.ChangeListener() {

			public void stateChanged(javax.swing.event.ChangeEvent e) {
				radius = effectRadius.getValue() / 1000f;
			}
		});

		// The slider is inverted: slider value v gives power 5 - v/100, so the default power 1
		// maps to 400, and the right end of 500 gives power 0, where the weight is 1 anywhere
		// inside the radius.
		effectPower = new JSlider(JSlider.HORIZONTAL, 0, 500, (int)((5 - power) * 100));
		effectPower.addChangeListener(new javax.swing.event.ChangeListener() {

			public void stateChanged(javax.swing.event.ChangeEvent e) {
				power = 5f - effectPower.getValue() / 100f;
			}
		});

		// The queues are created here, so update3D and update2D must not run before
		// getParameterPanel has been called.
		accumulatedStarts = new java.util.Vector();
		accumulatedMovements = new java.util.Vector();

		parameterPanel = new JPanel();
		parameterPanel.setLayout(new GridLayout(0, 1));
		parameterPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Settings"));
		parameterPanel.add(new JLabel("Effect radius"));
		parameterPanel.add(effectRadius);
		parameterPanel.add(new JLabel("Effect power"));
		parameterPanel.add(effectPower);
	}
	
	public Component getParameterPanel() {
		if(parameterPanel == null)
			createParameterPanel();

		return parameterPanel;
	}

	public boolean isSupported(PickableObject object) {
		return true;
	}

	public String getName() {
		return "Stretch";
	}

	public int getPriority() {
		return 9;
	}

	public byte getType() {
		return GLOBAL;
	}
}
