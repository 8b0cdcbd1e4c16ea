/*
 * Moves only the colors that belong to the selected pickable object by the drag delta, then
 * refreshes the 2D image. update2D reads the object's color indices and shifts each matching
 * triple in place in the shared color array. It flags those entries dirty, converts the array into
 * the canvas XYZ buffer through the color space, and asks the canvas to redraw.
 */
package daltazo.interactions;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.image2d.ImageCanvas2D;
import daltazo.interactions.generic.SimpleInteraction3D;
import daltazo.pickable.MovingObject;
import daltazo.pickable.PickableObject;

import java.awt.Component;

import javax.swing.JPanel;

public class BasicInteraction3D extends SimpleInteraction3D
{
	@Override
	public void update2D(int selectedObjectIndex, float[] sourcePosition, float[] destinationPosition, byte[] sourceSRGB, byte[] destinationSRGB, MovingObject movingObject)
	{
		final ImageCanvas2D imageCanvas = movingObject.getImage2D().getImageCanvas2D();
		final ColorSpace3D colorSpace = movingObject.getColorSpace();
		final PickableObject[] pickableObjects = movingObject.getObjects();

		final boolean[] dirtyColors = imageCanvas.getDirtyColors();

		final PickableObject object = pickableObjects[selectedObjectIndex];

		final int[] colorIndices = object.getColorIndices();

		final float[] globalColors = movingObject.getColors();

		final float[] offsetColor = new float[3];
		for (int i = 0; i < 3; i++)
		{
			// Drag delta per channel. For example, sourcePosition {0.4, 0.5, 0.6} and
			// destinationPosition {0.5, 0.5, 0.5} give {0.1, 0.0, -0.1}.
			offsetColor[i] = destinationPosition[i] - sourcePosition[i];
		}

		int pos = 0;
		// Only entries for this object's indices are set to true here; every other dirty flag
		// keeps the value it already had when passed to toCIEXYZ.
		for (int i = 0; i < colorIndices.length; i++)
		{
			// index in globalColors
			pos = colorIndices[i];
			dirtyColors[pos] = true;
			// Color index k starts its triple at 3k, so index 4 covers globalColors[12] to
			// globalColors[14].
			pos *= 3;
			globalColors[pos] += offsetColor[0];
			globalColors[pos + 1] += offsetColor[1];
			globalColors[pos + 2] += offsetColor[2];
		}

		colorSpace.toCIEXYZ(globalColors, imageCanvas.getXYZ_Colors(), dirtyColors);

		// update image
		imageCanvas.imageUpdate();
	}

	@Override
	public boolean isSupported(PickableObject pickableObject)
	{
		return true;
	}

	@Override
	public Component getParameterPanel()
	{
		return new JPanel();
	}

	@Override
	public String getName()
	{
		return "Standard";
	}

	@Override
	public byte getType()
	{
		// LOCAL, unlike the GLOBAL transforms, which mark and shift every color rather than one
		// object's.
		return LOCAL;
	}

	@Override
	public int getPriority()
	{
		return 1;
	}


}
