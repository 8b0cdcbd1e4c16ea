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
 * Scales the colors in the a and b channels relative to the L axis, based on the intersection point.
 */
public class GlobalTransformFancyRadius extends Interaction3D
{
	/**
	 * Intersection point of the first update3D of a drag, and null when no drag is pending.
	 * update2D ignores calls while it is null and clears it once it has run.
	 */
	private float[] startingPoint;

	@Override
	public void update2D(int selectedObjectIndex, float[] sourcePosition, float[] destinationPosition, byte[] sourceSRGB, byte[] destinationSRGB, MovingObject movingObject)
	{
		if (startingPoint == null)
			return;

		final ImageCanvas2D imageCanvas = movingObject.getImage2D().getImageCanvas2D();
		final ColorSpace3D colorSpace = movingObject.getColorSpace();
		final PickableObject[] pickableObjects = movingObject.getObjects();

		final float[] globalColors = movingObject.getColors();

		// All colors in the scene are dirty after this operation
		final boolean[] dirtyColors = imageCanvas.getDirtyColors();
		// Every color is rescaled, so all of them must be reconverted.
		Arrays.fill(dirtyColors, true);

		final float radius_in_a = destinationPosition[0] - startingPoint[0]; // Radius in a - axis
		// Factor is relative to the distance from the L axis at 0.5. For example, a start at a=0.7
		// with destinationPosition a=0.8 gives 0.1/0.2 = 0.5, so each a value moves 50% further away from 0.5.
		final float factor_a = radius_in_a / (startingPoint[0] - 0.5f); // scaling factor
		final float radius_in_b = destinationPosition[2] - startingPoint[2]; // Radius in b - axis
		final float factor_b = radius_in_b / (startingPoint[2] - 0.5f); // scaling factor

		int pos = 0;
		final int len = globalColors.length / 3;
		for (int i = 0; i < len; i++)
		{
			// Stride is three: index pos is a, pos+1 (L) is skipped, and pos+2 is b.
			globalColors[pos] += (globalColors[pos] - 0.5f) * factor_a;
			pos += 2;
			globalColors[pos] += (globalColors[pos] - 0.5f) * factor_b;
			pos++;
		}

		// reset intersection point
		startingPoint = null;

		// convert the colors for the image
		colorSpace.toCIEXYZ(globalColors, imageCanvas.getXYZ_Colors(), dirtyColors);

		// update image
		imageCanvas.imageUpdate();

	}

	/**
	 * Unless the intersection point has a or b at 0.5, we scale the colors in the a and b channel
	 * depending on the user actions.
	 */
	@Override
	public void update3D(int selectedObjectIndex, MovingObject movingObject, float[] sourcePosition, float[] destinationPosition)
	{
		/*
		 * global geometry array we have to update i.e. update coordinates and color
		 */
		final ColorSpace3D colorSpace = movingObject.getColorSpace();
		// The order within each triple is a, L, b. Index 1 is never touched, so lightness stays
		// unchanged.
		final PickableObject[] pickableObjects = movingObject.getObjects();

		/*
		 * If the intersection point has a or b at 0.5, the scaling factor can't be computed, so we
		 * don't scale.
		 */
		if (sourcePosition[0] == 0.5f || sourcePosition[2] == 0.5f)
			return;

		// Keeps the reference to the first sourcePosition array, which update2D later uses to compute
		// the same factors.
		if (startingPoint == null)
			startingPoint = sourcePosition;

		// global updates
		final float radius_in_a = destinationPosition[0] - sourcePosition[0]; // Radius in a - axis
		final float radius_in_b = destinationPosition[2] - sourcePosition[2]; // Radius in b - axis
		// Uses the current sourcePosition and not startingPoint, so each 3D step scales from that step's
		// own point. The 0.5 check above keeps the divisor from being zero.
		final float factor_a = radius_in_a / (sourcePosition[0] - 0.5f); // scaling factor
		final float factor_b = radius_in_b / (sourcePosition[2] - 0.5f); // scaling factor

		final GeometryArray[] geometryArrays = movingObject.getGeometryArrays();

		if (geometryArrays == null || geometryArrays.length == 0)
		{
			// The buffer is reused and reallocated only when the required length changes.
			if (temporaryStorage == null || temporaryStorage.length != pickableObjects.length * 3)
				temporaryStorage = new float[pickableObjects.length * 3];

			// no geometry arrays, update pickable objects only
			for (int i = 0; i < pickableObjects.length; i++)
			{
				final float[] pickableObjectPosition = pickableObjects[i].getPositionReference();
				// Scales the object position in place through its reference, pushing it away from
				// or toward the L axis.
				pickableObjectPosition[0] += (pickableObjectPosition[0] - 0.5f) * factor_a;
				pickableObjectPosition[2] += (pickableObjectPosition[2] - 0.5f) * factor_b;

				// update the shape3d colors
				temporaryStorage[i * 3] = pickableObjectPosition[0];
				temporaryStorage[i * 3 + 1] = pickableObjectPosition[1];
				temporaryStorage[i * 3 + 2] = pickableObjectPosition[2];
			}

			// update the colors of the 3D scene
			byte[] srgbColors = colorSpace.toSRGB(temporaryStorage);

			// Colors are written back only after toSRGB has converted the whole batch, which
			// relies on three output bytes per object.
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
				final float[] pickableObjectPosition = pickableObjects[i].getPositionReference();
				pickableObjectPosition[0] += (pickableObjectPosition[0] - 0.5f) * factor_a;
				pickableObjectPosition[2] += (pickableObjectPosition[2] - 0.5f) * factor_b;
			}

			// update geometry arrays
			for (int i = 0; i < geometryArrays.length; i++)
			{
				final int vertexCount = geometryArrays[i].getVertexCount();
				final float[] coordinates;
				// The buffer is shared across geometry arrays of different sizes and is
				// reallocated whenever the vertex count differs.
				if (temporaryStorage == null || temporaryStorage.length != vertexCount * 3)
					coordinates = temporaryStorage = new float[vertexCount * 3];
				else
					coordinates = temporaryStorage;

				geometryArrays[i].getCoordinates(0, coordinates);

				for (int j = 0; j < vertexCount; j++)
				{
					coordinates[j * 3] += (coordinates[j * 3] - 0.5f) * factor_a;
					coordinates[j * 3 + 2] += (coordinates[j * 3 + 2] - 0.5f) * factor_b;
				}

				// Coordinates must be set before the colors are derived from the same scaled
				// buffer, so that position and color stay consistent.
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
	public boolean isSupported(PickableObject pickableObject)
	{
		return true;
	}

	@Override
	public String getName()
	{
		return "Fancy Radius";
	}

	@Override
	public int getPriority()
	{
		return 5;
	}

	@Override
	public byte getType()
	{
		return GLOBAL;
	}

}
