package daltazo.utils;

import daltazo.colorspaces.generic.ColorSpace3D;

public abstract class ColorSpaceConverter
{
	/**
	 * Converts colors between two different ColorSpace3D
	 * classes.
	 * @param colorValues input color values
	 * @param input ColorSpace3D from which colors are converting
	 * @param output ColorSpace3D to which colors are converting
	 * @return output color values
	 */
	public static float[] convert(float[] colorValues, ColorSpace3D input, ColorSpace3D output)
	{
		//check if color spaces are the same
		if (input.getName().equals(output.getName()))
		{
			// Equal names skip the CIEXYZ round trip. A new copy is returned so the caller can
			// change it without touching colorValues.
			float[] copy=new float[colorValues.length];
			System.arraycopy(colorValues, 0, copy, 0, colorValues.length);
			return copy;
		}
		else
		{
			float[] cieXYZ=input.toCIEXYZ(colorValues);
			return output.fromCIEXYZ(cieXYZ);
		}
	}
}
