/*
 * Carries the result of opening an image to ImageCanvas2D: size, input color space, per-color XYZ
 * and input data, and the tables linking unique colors to pixels. set stores every array by
 * reference and marks the read as successful. fail only clears that flag, which also starts out
 * false.
 */
package daltazo.image2d;

import daltazo.colorspaces.generic.ColorSpace3D;

public class ImageOpenParameter
  {
   private ColorSpace3D cs3d;
   private int width;
   private int height;
   /**
    * Three floats per unique color, the layout that ImageCanvas2D reads.
    */
   private float xyzData[];
   private float inData[];
   /**
    * For each pixel, the index of its unique color.
    */
   private int pixelToColorIndex[];
   /**
    * For each unique color, the pixel indices that use it.
    */
   private int colorToPixelIndex[][];
   private boolean imageReadSuccessfully;
   private boolean quantizeImage;

   public ImageOpenParameter()
     {
     }

   public void fail()
     {
      imageReadSuccessfully = false;
     }

   public void set(ColorSpace3D nuCS3D,
                   int nuWidth,
                   int nuHeight,
                   float nuXYZData[],
                   float nuInData[],
                   int nuPixelToColorIndex[],
                   int nuColorToPixelIndex[][],
                   boolean quantize   
                   )
     {
      imageReadSuccessfully = true;

      cs3d = nuCS3D;
      width = nuWidth;
      height = nuHeight;
      xyzData = nuXYZData;
      inData = nuInData;
      pixelToColorIndex = nuPixelToColorIndex;
      colorToPixelIndex = nuColorToPixelIndex;
      quantizeImage = quantize;
     }

   public boolean imageReadSuccessfully()
     {
      return( imageReadSuccessfully );
     }

   public int getWidth()
     {
      return( width );
     }

   public int getHeight()
     {
      return( height );
     }

   public int[] getPixelToColorIndex()
     {
      return( pixelToColorIndex );
     }

   public int[][] getColorToPixelIndex()
     {
      return( colorToPixelIndex );
     }

   public float[] getXYZ()
     {
      return( xyzData );
     }

   public ColorSpace3D getInputColorSpace3D()
     {
      return( cs3d );
     }

   public float[] getInput()
     {
      return( inData );
     }

   public boolean getQuantize()
     {
      return( quantizeImage );
     }
  }
