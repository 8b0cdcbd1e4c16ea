/*
 * Displays an image held as packed ARGB ints in imageData, which a MemoryImageSource feeds to an
 * AWT Image so that in-place edits show up after newPixels(). Built from an ImageOpenParameter,
 * the canvas keeps one XYZ triple per unique color plus tables linking colors to pixels.
 * imageUpdate converts XYZ to the view color space, clamps each channel to 0..1, and writes each
 * dirty color into all of its pixels. Built from a PlanarImage, the canvas only copies pixels, so
 * the color tables stay null. A time stamp marks rebuilds, and an optional thumbnail draws the
 * same Image.
 */
package daltazo.image2d;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.modules.ColorSpaceManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Arrays;

import javax.media.jai.PlanarImage;
import javax.media.jai.RasterFactory;
import javax.media.jai.TiledImage;
import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class ImageCanvas2D extends JPanel
    {
     private Image image;
     private MemoryImageSource memoryImageSource;
     private int[] imageData;
     public int width;
     public int height;
     private Color backgroundColor;
     /**
      * Fixed to sRGB and returned by getColorSpace3D; it is separate from viewColorSpace, which
      * drives the conversion.
      */
     private ColorSpace3D colorSpace3D = ColorSpaceManager.getColorSpace("sRGB");
     private long timeStamp;
     private ImageCanvas2D_Thumbnail thumbnail;
     private ColorSpace3D viewColorSpace;
     private ColorSpace3D inputColorSpace;
     /**
      * One flag per unique color; fromViewToImage rewrites pixels only for flagged colors and then
      * clears each flag.
      */
     private boolean dirtyColor[];
     /**
      * Three floats per unique color in the view space, clamped to 0..1 before packing.
      */
     private float viewColor[];
     private float xyzColor[];
     /**
      * Copy of the XYZ data taken at construction, used by revertToOriginal.
      */
     private float originalXYZ[];
     /**
      * For each unique color, the indices into imageData of the pixels that carry it.
      */
     private int colorToPixelIndex[][];
     private int pixelToColorIndex[];
     private int uniqueColors;


     public ImageCanvas2D(ImageOpenParameter parameters)
       {
        viewColorSpace = ColorSpaceManager.getColorSpace("sRGB");

        inputColorSpace = parameters.getInputColorSpace3D();

        setBorder(BorderFactory.createEmptyBorder());

        width = parameters.getWidth();
        height = parameters.getHeight();

        setSize(width,height);
        setPreferredSize(new Dimension(width,height));
        setMinimumSize(new Dimension(width,height));

        // The index tables and the XYZ array are kept by reference, not copied, so they stay
        // shared with the parameter object.
        colorToPixelIndex = parameters.getColorToPixelIndex();

        pixelToColorIndex = parameters.getPixelToColorIndex();

        xyzColor = parameters.getXYZ();

        originalXYZ = new float[xyzColor.length];
        System.arraycopy(xyzColor,0,originalXYZ,0,xyzColor.length);

        viewColor = new float[xyzColor.length];

        // Three floats per color, so an array of 30 floats gives 10 unique colors.
        uniqueColors = (xyzColor.length/3);

        dirtyColor = new boolean[uniqueColors];
        // All colors start dirty so that the first conversion fills every pixel.
        Arrays.fill(dirtyColor, true);
        
        imageData = new int[width*height];

        // Conversion runs before packing because fromViewToImage clears the dirty flags that
        // fromCIEXYZ is handed.
        fromXYZ_ToView();

        fromViewToImage();

        memoryImageSource = new MemoryImageSource(width,height,imageData,0,width);
        // Animated, full-buffer mode lets newPixels() resend the whole imageData array after
        // in-place edits.
        memoryImageSource.setAnimated(true);
        memoryImageSource.setFullBufferUpdates(true);
        image = this.getToolkit().createImage(memoryImageSource);

        backgroundColor = new Color(0.0f, 0.0f, 0.0f);        
       }

      private void fromXYZ_ToView()
        {

        viewColorSpace.fromCIEXYZ(xyzColor, viewColor, dirtyColor);

        // Clamping keeps each channel in 0..1 so that the 255.99 scaling below stays within one
        // byte.
        for(int i=0; i<viewColor.length; i++ )
          {
           if( viewColor[i] > 1.0f ) viewColor[i] = 1.0f;
           else if( viewColor[i] < 0.0f ) viewColor[i] = 0.0f;
          }
        }

      private void fromViewToImage()
        {
         for(int i=0; i<uniqueColors; i++ )
           {
            if( dirtyColor[i] )
              {
               dirtyColor[i] = false;

               // Scaling by 255.99 and truncating maps 1.0 to 255 and 0.5 to 127; alpha is forced
               // opaque.
               int RGB = 0xff000000 |
                       ((int)(viewColor[i*3]*255.99f))<<16 |
                       ((int)(viewColor[i*3+1]*255.99f))<<8 |
                       (int)(viewColor[i*3+2]*255.99f);

               // Every pixel listed for this color gets the same packed value.
               for(int j=0; j<colorToPixelIndex[i].length; j++ )
                   imageData[ colorToPixelIndex[i][j] ] = RGB;
              }

           }
        }


     public ImageCanvas2D(PlanarImage planarImage)
       {
        setBorder(BorderFactory.createEmptyBorder());

        width = planarImage.getWidth();
        height = planarImage.getHeight();

        setSize(width,height);
        setPreferredSize(new Dimension(width,height));
        setMinimumSize(new Dimension(width,height));

        int[] tmpRGB = null;
        Raster data = planarImage.getData();

        imageData = new int[width*height];

        for(int i=0; i<width; i++ )
           for(int j=0; j<height; j++ )
             {
              // After the first call, getPixel reuses tmpRGB instead of allocating an array per
              // pixel.
              tmpRGB = data.getPixel(i, j, tmpRGB);
              // Row-major index: pixel (i, j) lands at j*width+i, and only the first three bands
              // are read.
              imageData[j*width+i] = 0xff000000 + (tmpRGB[0]<<16) | (tmpRGB[1]<<8) | tmpRGB[2];
             }

        memoryImageSource = new MemoryImageSource(width,height,imageData,0,width);
        memoryImageSource.setAnimated(true);
        memoryImageSource.setFullBufferUpdates(true);
        image = this.getToolkit().createImage(memoryImageSource);

        backgroundColor = new Color(0.0f, 0.0f, 0.0f);
       }

      public PlanarImage getPlanarImage()
       {
        // Three bytes per pixel, interleaved in R, G, B order, with a scanline stride of width*3.
        PixelInterleavedSampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, 3, width * 3, new int[]{0, 1, 2});

        ColorModel colorModel = PlanarImage.createColorModel(sampleModel);

        byte bytes[] = new byte[imageData.length*3];

        // Alpha is dropped; each packed int splits into its red, green and blue bytes.
        for(int i=0; i<imageData.length; i++)
          {
           bytes[i*3]   =  (byte) ((imageData[i] & 0x00ff0000)>>16);
           bytes[i*3+1] =  (byte) ((imageData[i] & 0x0000ff00)>>8);
           bytes[i*3+2] =  (byte) (imageData[i] & 0x000000ff);
          }

        WritableRaster raster = RasterFactory.createWritableRaster(sampleModel, new DataBufferByte(bytes, bytes.length), new Point(0, 0));
        TiledImage tiledImage = new TiledImage(0, 0, width, height, 0, 0, sampleModel, colorModel);

        tiledImage.setData(raster);

        return(PlanarImage.wrapRenderedImage(tiledImage));
       }

      public void paint(Graphics g)
        {
         super.paint(g);

         // The image is drawn at the origin at its natural size, and transparent areas show the
         // black background.
         if(image!=null)
            g.drawImage(image, 0, 0, backgroundColor, null);
        }

      public ColorSpace3D getColorSpace3D()
        {
         return(colorSpace3D);
        }

      private void updateTimeStamp()
        {
         timeStamp = System.currentTimeMillis();
        }

      /**
       * Milliseconds of the last rebuild; updateImage, createWritableImage and imageUpdate change
       * it, but addConst does not.
       */
      public long getTimeStamp()
        {
         return(timeStamp);
        }

      /**
       * Adds a constant to each channel of every pixel directly in imageData, clamping to 0..255:
       * red 250 plus 10 gives 255, and red 5 minus 10 gives 0. The XYZ data is untouched, so a
       * later fromViewToImage overwrites these edits for any color it rewrites.
       */
      public void addConst(int r_add, int g_add, int b_add)
        {
         int length = imageData.length;

         int oldRGB;
         int r,g,b;

         for(int i=0; i<length; i++ )
           {
            oldRGB = imageData[i];

            r = (oldRGB & 0x00ff0000)>>16;
            g = (oldRGB & 0x0000ff00)>>8;
            b = oldRGB & 0x000000ff;

            if( r+r_add > 255 ) r = 255;
            else if( r+r_add < 0 ) r = 0;
            else r = r+r_add;

            if( g+g_add > 255 ) g = 255;
            else if( g+g_add < 0 ) g = 0;
            else g = g+g_add;

            if( b+b_add > 255 ) b = 255;
            else if( b+b_add < 0 ) b = 0;
            else b = b+b_add;

            imageData[i] = ( 0xff000000 | (r<<16) | (g<<8) | b );

           }

         // Pushes the changed buffer to the Image before both panels repaint.
         memoryImageSource.newPixels();

         this.repaint();
         if( thumbnail != null ) thumbnail.repaint();
        }

      /**
       * Returns the live buffer; updateImage replaces it, after which a held reference no longer
       * feeds the display.
       */
      public int[] getImageData()
        {
         return( imageData );
        }

      public MemoryImageSource getMemoryImageSource()
        {
         return( memoryImageSource );
        }

      public int getImageWidth()
        {
         return(width);
        }

      public int getImageHeight()
        {
         return(height);
        }

      /**
       * The new image is read at the existing width and height, so it must cover at least that
       * area. The thumbnail is not repainted here.
       */
      public void updateImage(PlanarImage planarImage)
        {
         createWritableImage(planarImage);

          // propagate the change to the render panels
         updateTimeStamp();
         this.repaint();
        }

      private void createWritableImage(PlanarImage planarImage)
        {
         // A fresh buffer, source and Image replace the old ones rather than being refreshed in
         // place.
         memoryImageSource = null;
         imageData = null;

         int[] tmpRGB = null;

         Raster data = planarImage.getData();

         imageData = new int[width*height];

         for(int i=0; i<width; i++ )
           for(int j=0; j<height; j++ )
             {
              tmpRGB = data.getPixel(i, j, tmpRGB);
              imageData[j*width+i] = 0xff000000 + (tmpRGB[0]<<16) | (tmpRGB[1]<<8) | tmpRGB[2];
             }

         memoryImageSource = new MemoryImageSource(width,height,imageData,0,width);
         memoryImageSource.setAnimated(true);
         memoryImageSource.setFullBufferUpdates(true);
         image = this.getToolkit().createImage(memoryImageSource);

         this.updateTimeStamp();
        }

      /**
       * Reapplies XYZ changes: it converts, packs the dirty colors, pushes the buffer and
       * repaints. It needs the ImageOpenParameter constructor, since the other constructor leaves
       * the color tables and viewColorSpace null.
       */
      public void imageUpdate()
        {
        fromXYZ_ToView();

         fromViewToImage();

         memoryImageSource.newPixels();

         // propagate the change to the render panels
         updateTimeStamp();
         this.repaint();
         if( thumbnail != null ) thumbnail.repaint();
        }

      public ImageCanvas2D_Thumbnail createThumbnail(int w, int h)
        {
         thumbnail = new ImageCanvas2D_Thumbnail(this, w, h);
         return(thumbnail);
        }

      /**
       * Returned by reference; setting an entry to true makes the next imageUpdate rewrite that
       * color's pixels.
       */
      public boolean[] getDirtyColors()
        {
         return(dirtyColor);
        }

      /**
       * The live XYZ array, three floats per unique color; edits reach the pixels on the next
       * imageUpdate for flagged colors.
       */
      public float[] getXYZ_Colors()
        {
         return(xyzColor);
        }

      public ColorSpace3D getInputColorSpace()
        {
         return(inputColorSpace);
        }

      public int[][] getColorToPixelIndices()
        {
         return( colorToPixelIndex );
        }

      public int[] getPixelToColorIndex()
        {
         return( pixelToColorIndex );
        }

      public Image getImage()
        {
         return( image );
        }

      public void revertToOriginal()
        {
         // Copies into the existing array so that references handed out by getXYZ_Colors see the
         // restored values.
         System.arraycopy(originalXYZ,0,xyzColor,0,originalXYZ.length);

         Arrays.fill(dirtyColor, true);

         imageUpdate();
        }

      /**
       * Takes effect on the next imageUpdate. No colors are flagged here, so fromViewToImage
       * rewrites only colors that are already dirty.
       */
      public void setViewColorSpace(ColorSpace3D viewSpace)
        {
         viewColorSpace = viewSpace;
        }
    }
