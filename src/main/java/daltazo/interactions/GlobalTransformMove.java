/*
 * Translates every color and every 3D element by the drag delta on all three axes, with index 0 as
 * a, 1 as L and 2 as b. update2D shifts the moving object's flat color array, marks all colors
 * dirty, converts them into the canvas XYZ buffer and redraws. update3D applies the same shift to
 * pickable object positions and, when geometry arrays exist, to their vertex coordinates. It then
 * recomputes sRGB display colors from the shifted coordinates. Both methods change shared arrays
 * in place, so each call adds one more delta to the current values.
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

/**
 * Translates every color and object by the drag delta, in a, L and b.
 */
public class GlobalTransformMove extends Interaction3D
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
		// For example, source {0.4, 0.5, 0.6} and destination {0.5, 0.7, 0.6} give an a delta of
		// 0.1, b 0.0 and L 0.2.
		final float global_b = destinationPosition[2] - sourcePosition[2];
		final float global_L = destinationPosition[1] - sourcePosition[1];

		int pos = 0;
		final int len = globalColors.length / 3;
		// Walks the colors as consecutive a, L, b triples, and integer division drops any trailing
		// partial triple; with the deltas above, {0.3, 0.5, 0.5} becomes {0.4, 0.7, 0.5}.
		for (int i = 0; i < len; i++)
		{
			globalColors[pos++] += global_a;
			globalColors[pos++] += global_L;
			globalColors[pos++] += global_b;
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
		// L sits at index 1.
		final float global_L = destinationPosition[1] - sourcePosition[1];

		final GeometryArray[] geometryArrays = movingObject.getGeometryArrays();

		// Without geometry arrays the pickable objects carry both position and displayed color, so
		// their sRGB values are recomputed here; otherwise the arrays receive the new colors.
		if (geometryArrays == null || geometryArrays.length == 0)
		{
			// temporaryStorage is an inherited field kept across calls, reallocated only when its
			// length differs from three floats per object.
			if (temporaryStorage == null || temporaryStorage.length != pickableObjects.length * 3)
				temporaryStorage = new float[pickableObjects.length * 3];

			// no geometry arrays, update pickable objects only
			for (int i = 0; i < pickableObjects.length; i++)
			{
				final float[] pickableObjectPosition = pickableObjects[i].getPositionReference();
				pickableObjectPosition[0] += global_a;
				pickableObjectPosition[1] += global_L;
				pickableObjectPosition[2] += global_b;

				// update the shape3d colors
				temporaryStorage[i * 3] = pickableObjectPosition[0];
				temporaryStorage[i * 3 + 1] = pickableObjectPosition[1];
				temporaryStorage[i * 3 + 2] = pickableObjectPosition[2];
			}

			// update the colors of the 3D scene
			byte[] srgbColors = colorSpace.toSRGB(temporaryStorage);

			// Copies each converted triple into the object's color array through its reference,
			// then has the object apply the new position and color.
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
				// In this branch positions are shifted in place, and display colors are written
				// only to the geometry arrays below.
				final float[] pickableObjectPosition = pickableObjects[i].getPositionReference();
				pickableObjectPosition[0] += global_a;
				pickableObjectPosition[1] += global_L;
				pickableObjectPosition[2] += global_b;
			}

			// update geometry arrays
			for (int i = 0; i < geometryArrays.length; i++)
			{
				final int vertexCount = geometryArrays[i].getVertexCount();
				final float[] coordinates;
				// One buffer serves every geometry array, so each change of vertex count allocates
				// anew; for example, 100 then 50 vertices allocate 300 and then 150 floats.
				if (temporaryStorage == null || temporaryStorage.length != vertexCount * 3)
					coordinates = temporaryStorage = new float[vertexCount * 3];
				else
					coordinates = temporaryStorage;

				// Fills the buffer with the current vertex coordinates starting at vertex 0, so
				// the shift builds on the present positions.
				geometryArrays[i].getCoordinates(0, coordinates);

				for (int j = 0; j < vertexCount; j++)
				{
					coordinates[j * 3] += global_a;
					coordinates[j * 3 + 1] += global_L;
					coordinates[j * 3 + 2] += global_b;
				}

				// The shifted coordinates are written back first, and the same buffer then gives
				// each vertex the color of its new location.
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
		// Move ab and Move L return 1 and 2 from this same method.
		return 0;
	}

	@Override
	public boolean isSupported(PickableObject pickableObject)
	{
		return true;
	}

	@Override
	public String getName()
	{
		return "Move";
	}

}
