/*
 * Shifts only the L channel (index 1) of colors and 3D elements by the L component of the drag.
 * update2D adds the delta to every L value in the flat color array, marks all colors dirty,
 * reconverts into the canvas XYZ buffer and redraws. update3D shifts pickable positions and any
 * geometry array vertices in L and recomputes their sRGB colors. Values change in place, so
 * successive calls add up.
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

public class GlobalTransformMoveL extends Interaction3D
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
		final float global_L = destinationPosition[1] - sourcePosition[1];

		// Starting at 1 and stepping by 3 visits only L slots, so a six-float array has indices 1
		// and 4 touched; a delta of 0.2 turns {0.3, 0.5, 0.5} into {0.3, 0.7, 0.5}.
		for (int i = 1; i < globalColors.length; i += 3)
		{
			globalColors[i] += global_L;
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

		// Only index 1 of the drag is used; movement in a and b has no effect.
		final float global_L = destinationPosition[1] - sourcePosition[1];

		final GeometryArray[] geometryArrays = movingObject.getGeometryArrays();

		// Without geometry arrays the pickable objects carry the displayed colors, so those are
		// recomputed here.
		if (geometryArrays == null || geometryArrays.length == 0)
		{
			// Inherited buffer reused between calls, reallocated only when it does not hold
			// exactly three floats per object.
			if (temporaryStorage == null || temporaryStorage.length != pickableObjects.length * 3)
				temporaryStorage = new float[pickableObjects.length * 3];

			// no geometry arrays, update pickable objects only
			for (int i = 0; i < pickableObjects.length; i++)
			{
				final float[] pickableObjectPosition = pickableObjects[i].getPositionReference();
				pickableObjectPosition[1] += global_L;

				// update the shape3d colors
				temporaryStorage[i * 3] = pickableObjectPosition[0];
				// a and b are copied unchanged so each triple passed to toSRGB is complete.
				temporaryStorage[i * 3 + 1] = pickableObjectPosition[1];
				temporaryStorage[i * 3 + 2] = pickableObjectPosition[2];
			}

			// update the colors of the 3D scene
			byte[] srgbColors = colorSpace.toSRGB(temporaryStorage);

			// Each converted triple goes into the object's color reference before the object
			// applies its position and color.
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
				// Shifted in place; in this branch display colors come from the geometry arrays.
				final float[] pickableObjectPosition = pickableObjects[i].getPositionReference();
				pickableObjectPosition[1] += global_L;
			}

			// update geometry arrays
			for (int i = 0; i < geometryArrays.length; i++)
			{
				final int vertexCount = geometryArrays[i].getVertexCount();
				final float[] coordinates;
				// One buffer is shared by all geometry arrays and reallocated whenever a vertex
				// count needs a different length.
				if (temporaryStorage == null || temporaryStorage.length != vertexCount * 3)
					coordinates = temporaryStorage = new float[vertexCount * 3];
				else
					coordinates = temporaryStorage;

				geometryArrays[i].getCoordinates(0, coordinates);

				for (int j = 0; j < vertexCount; j++)
				{
					// Only the middle float of each vertex triple changes.
					coordinates[j * 3 + 1] += global_L;
				}

				// Coordinates are written back, then the same buffer feeds the sRGB color
				// conversion.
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
		return 2;
	}

	@Override
	public boolean isSupported(PickableObject pickableObject)
	{
		return true;
	}

	@Override
	public String getName()
	{
		return "Move L";
	}
}
