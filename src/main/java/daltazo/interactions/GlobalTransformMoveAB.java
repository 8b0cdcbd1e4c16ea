/*
 * Shifts colors and 3D elements by the drag delta in a (index 0) and b (index 2) only, leaving L
 * (index 1) untouched. update2D applies the shift to the moving object's flat color array, marks
 * every color dirty, converts into the canvas XYZ buffer and redraws. update3D shifts pickable
 * positions and any geometry array vertices, then recomputes sRGB colors from the new coordinates.
 * Changes are made in place, so repeated calls accumulate.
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

public class GlobalTransformMoveAB extends Interaction3D
{
	@Override
	public void update2D(int selectedObjectIndex, float[] sourcePosition, float[] destinationPosition, byte[] sourceSRGB, byte[] destinationSRGB, MovingObject movingObject)
	{
		final ImageCanvas2D imageCanvas = movingObject.getImage2D().getImageCanvas2D();
		final ColorSpace3D colorSpace = movingObject.getColorSpace();
		final PickableObject[] pickableObjects = movingObject.getObjects();

		final boolean[] dirtyColors = imageCanvas.getDirtyColors();
		final float[] globalColors = movingObject.getColors();

		// All colors in the scene are dirty after this operation
		Arrays.fill(dirtyColors, true);

		// global updates
		final float global_a = destinationPosition[0] - sourcePosition[0];
		// For example, source {0.4, 0.5, 0.6} and destination {0.5, 0.9, 0.4} give an a delta of
		// 0.1 and a b delta of -0.2; the L change of 0.4 is ignored.
		final float global_b = destinationPosition[2] - sourcePosition[2];

		int pos = 0;
		final int len = globalColors.length / 3;
		// pos shifts a, steps over L, then shifts b; with the deltas above the triple {0.3, 0.5,
		// 0.5} becomes {0.4, 0.5, 0.3}.
		for (int i = 0; i < len; i++)
		{
			globalColors[pos++] += global_a;
			pos++;
			globalColors[pos] += global_b;
			pos++;
		}

		// convert the colors for the image
		colorSpace.toCIEXYZ(globalColors, imageCanvas.getXYZ_Colors(), dirtyColors);

		// update image
		imageCanvas.imageUpdate();
	}

	@Override
	public void update3D(int selectedObjectIndex, MovingObject movingObject, float[] sourcePosition, float[] destinationPosition)
	{
		final ColorSpace3D colorSpace = movingObject.getColorSpace();
		final PickableObject[] pickableObjects = movingObject.getObjects();

		final float global_a = destinationPosition[0] - sourcePosition[0];
		final float global_b = destinationPosition[2] - sourcePosition[2];

		final GeometryArray[] geometryArrays = movingObject.getGeometryArrays();

		// Without geometry arrays the pickable objects hold the displayed colors, so their sRGB
		// values are recomputed here.
		if (geometryArrays == null || geometryArrays.length == 0)
		{
			// Reused inherited buffer, reallocated only when its length is not three floats per
			// object.
			if (temporaryStorage == null || temporaryStorage.length != pickableObjects.length * 3)
				temporaryStorage = new float[pickableObjects.length * 3];

			// no geometry arrays, update pickable objects only
			for (int i = 0; i < pickableObjects.length; i++)
			{
				final float[] pickableObjectPosition = pickableObjects[i].getPositionReference();
				pickableObjectPosition[0] += global_a;
				pickableObjectPosition[2] += global_b;

				// update the shape3d colors
				temporaryStorage[i * 3] = pickableObjectPosition[0];
				// The unchanged L is still copied so that toSRGB receives complete triples.
				temporaryStorage[i * 3 + 1] = pickableObjectPosition[1];
				temporaryStorage[i * 3 + 2] = pickableObjectPosition[2];
			}

			// update the colors of the 3D scene
			byte[] srgbColors = colorSpace.toSRGB(temporaryStorage);

			// Writes each converted triple into the object's color reference, then has the object
			// apply its new position and color.
			for (int i = 0; i < pickableObjects.length; i++)
			{
				//update objects colors
				byte[] colorReference = pickableObjects[i].getColorReference();
				colorReference[0] = srgbColors[i * 3];
				colorReference[1] = srgbColors[i * 3 + 1];
				colorReference[2] = srgbColors[i * 3 + 2];

				pickableObjects[i].updatePosition();
				pickableObjects[i].updateColor();
			}
		}
		else
		{
			// update pickable objects
			for (int i = 0; i < pickableObjects.length; i++)
			{
				// Positions are shifted in place; in this branch display colors go only to the
				// geometry arrays.
				final float[] pickableObjectPosition = pickableObjects[i].getPositionReference();
				pickableObjectPosition[0] += global_a;
				pickableObjectPosition[2] += global_b;
			}

			// update geometry arrays
			for (int i = 0; i < geometryArrays.length; i++)
			{
				final int vertexCount = geometryArrays[i].getVertexCount();
				final float[] coordinates;
				// A single buffer is shared across geometry arrays and reallocated whenever a
				// vertex count does not match its length divided by three.
				if (temporaryStorage == null || temporaryStorage.length != vertexCount * 3)
					coordinates = temporaryStorage = new float[vertexCount * 3];
				else
					coordinates = temporaryStorage;

				// Loads the current coordinates, from vertex 0, into the buffer.
				geometryArrays[i].getCoordinates(0, coordinates);

				for (int j = 0; j < vertexCount; j++)
				{
					coordinates[j * 3] += global_a;
					coordinates[j * 3 + 2] += global_b;
				}

				// Coordinates are written back first, and the same shifted buffer then drives the
				// sRGB colors.
				geometryArrays[i].setCoordinates(0, coordinates);
				// update the colors of the 3D scene
				geometryArrays[i].setColors(0, colorSpace.toSRGB(coordinates));
			}
		}
	}

	@Override
	public Component getParameterPanel()
	{
		return new JPanel();
	}

	@Override
	public byte getType()
	{
		return GLOBAL;
	}

	@Override
	public int getPriority()
	{
		return 1;
	}

	@Override
	public boolean isSupported(PickableObject pickableObject)
	{
		return true;
	}

	@Override
	public String getName()
	{
		return "Move ab";
	}
}
