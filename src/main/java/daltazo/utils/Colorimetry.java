package daltazo.utils;

import daltazo.colorspaces.CAT02_ColorSpace3D;

import java.util.Arrays;

public class Colorimetry
{
	/**
	 * Converts color values from absolute to relative,
	 * with any white in XYZ
	 */
	public static void toRelativeXYZ(float[] colorValues, float X, float Y, float Z)
	{
		// Values are changed in place as XYZ triplets, and trailing values beyond a multiple of
		// three are left unchanged. A zero white component yields Infinity or NaN.
		int colorCount = colorValues.length / 3;
		int index;
		
		for (int color = 0; color < colorCount; ++color)
		{
			index = color * 3;
			// Each channel is scaled so the given white lands on the perfect white (0.9642, 1,
			// 0.8249). With Y = 0.9, a Y of 0.9 becomes 1.0.
			colorValues[index]   =  colorValues[index]   * 0.9642f / X;
			colorValues[index+1] =  colorValues[index+1] * 1/        Y;
			colorValues[index+2] =  colorValues[index+2] * 0.8249f / Z;
		}
	}
	
	/**
	 * Converts color values from relative to absolute,
	 * with any white in XYZ
	 */
	public static void toAbsoluteXYZ(float[] colorValues, float X, float Y, float Z)
	{
		int colorCount = colorValues.length / 3;
		int index;
		
		for (int color = 0; color < colorCount; ++color)
		{
			index = color * 3;
			// This is the inverse of toRelativeXYZ for the same white, so a round trip returns the
			// input up to float rounding.
			colorValues[index]   =  colorValues[index]   * X / 0.9642f;
			colorValues[index+1] =  colorValues[index+1] * Y / 1;
			colorValues[index+2] =  colorValues[index+2] * Z / 0.8249f;
		}
	}
	
	/**
	 * Converts color values from absolute to relative,
	 * with white in CAT02
	 */
	public static void toRelativeXYZ_CAT02(float[] colorValues, float X, float Y, float Z)
	{				
		int colorCount = colorValues.length / 3;
		CAT02_ColorSpace3D cat02=new CAT02_ColorSpace3D();
		
		//get CAT02 colors
		float[] cat02_color=cat02.fromCIEXYZ(colorValues);
		float[] cat02_paperWhite=cat02.fromCIEXYZ(new float[]{X, Y, Z});
		float[] cat02_perfectWhite=cat02.fromCIEXYZ(new float[]{0.9642f, 1, 0.8249f});
		
		for (int color = 0; color < colorCount; ++color)
		{
			int index = color * 3;
			
			// The white scaling is done per channel in CAT02 space rather than directly in XYZ,
			// and it maps the paper white onto the perfect white.
			cat02_color[index]   = cat02_color[index]   * cat02_perfectWhite[0] / cat02_paperWhite[0];
			cat02_color[index+1] = cat02_color[index+1] * cat02_perfectWhite[1] / cat02_paperWhite[1];
			cat02_color[index+2] = cat02_color[index+2] * cat02_perfectWhite[2] / cat02_paperWhite[2];
		}
		
		//convert it back to original XYZ
		boolean[] outOfGamut=new boolean[colorCount];
		Arrays.fill(outOfGamut,  true);
		cat02.toCIEXYZ(cat02_color, colorValues, outOfGamut);
	}
	
	/**
	 * Converts color values from relative to absolute,
	 * with white in CAT02
	 */
	public static void toAbsoluteXYZ_CAT02(float[] colorValues, float X, float Y, float Z)
	{				
		int colorCount = colorValues.length / 3;
		CAT02_ColorSpace3D cat02=new CAT02_ColorSpace3D();
		
		//get CAT02 colors
		float[] cat02_color=cat02.fromCIEXYZ(colorValues);
		float[] cat02_paperWhite=cat02.fromCIEXYZ(new float[]{X, Y, Z});
		float[] cat02_perfectWhite=cat02.fromCIEXYZ(new float[]{0.9642f, 1, 0.8249f});
		
		for (int color = 0; color < colorCount; ++color)
		{
			int index = color * 3;

			// This uses the inverse ratio of toRelativeXYZ_CAT02, so the perfect white maps back
			// to the paper white.
			cat02_color[index]   = cat02_color[index]   * cat02_paperWhite[0] / cat02_perfectWhite[0];
			cat02_color[index+1] = cat02_color[index+1] * cat02_paperWhite[1] / cat02_perfectWhite[1];
			cat02_color[index+2] = cat02_color[index+2] * cat02_paperWhite[2] / cat02_perfectWhite[2];
		}
		
		//convert it back to original XYZ
		boolean[] outOfGamut=new boolean[colorCount];
		Arrays.fill(outOfGamut,  true);
		cat02.toCIEXYZ(cat02_color, colorValues, outOfGamut);
	}
}
