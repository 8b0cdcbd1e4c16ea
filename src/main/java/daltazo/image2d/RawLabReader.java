/*
 * Reads a headerless file of 8-bit CIELAB triples into a three-band byte PlanarImage. The user is
 * first asked for width and height. The reader then takes width*height*3 bytes, shifts the a* and
 * b* bytes by 128, and wraps the bytes in a TiledImage. A dialog answer other than 0, or any read
 * failure, ends in a RuntimeException.
 */
package daltazo.image2d;

import daltazo.ProgressBar;
import daltazo.managers.SystemManager;

import java.awt.GridLayout;
import java.awt.Point;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.io.FileInputStream;

import javax.media.jai.PlanarImage;
import javax.media.jai.RasterFactory;
import javax.media.jai.TiledImage;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public abstract class RawLabReader
  {
   public static PlanarImage getPlanarImage(String filename, ProgressBar progressBar)
     {
      JPanel panel;

      int confirm=0,width=0,height=0;

      JTextField widthField = new JTextField();
      JTextField heightField = new JTextField();

      panel = new JPanel(new GridLayout(0, 2));

      panel.add (new JLabel ("Width"));
      panel.add (widthField);
      panel.add (new JLabel ("Height"));
      panel.add (heightField);

      // Repeats while either size fails to parse or is zero and the dialog returned 0; any other
      // return leaves the loop and throws below.
      do
       {
        confirm = SystemManager.confirmYesNo("Attempt to read raw CIELAB image data", new Object[]{"Read raw image data?", panel});

        try {
             width = Integer.parseInt (widthField.getText());
             height = Integer.parseInt (heightField.getText());

            }
        catch (Exception ex)
            {
             width =0;
             height = 0;
            }
       } while( ((width == 0) || (height == 0)) && (confirm == 0) );

     if(confirm != 0) throw(new RuntimeException("Unknown file format encountered") );

     progressBar.show();
     progressBar.setDescription("Attempting to read raw image data");

     FileInputStream fileInput = null;

     int[] tmpRGB = new int[width*height*3];

     try {
          fileInput = new FileInputStream(filename);

          int tmpByte;

          // Reads one byte at a time, and a short file hits -1 and fails. The cast to byte stores
          // values above 127 as negatives.
          for(int i=0; i<width*height*3; i++ )
            {
             tmpByte = fileInput.read();
             if( tmpByte == -1 ) throw(new RuntimeException("Error reading raw data"));
             tmpRGB[i] = (byte)tmpByte;
            }
         }
     catch(Exception e)
         {
          // Every failure, including the end-of-file case, is rethrown as the same generic
          // exception after the stream is closed.
          try { fileInput.close(); } catch (Exception closeException) {}
          throw(new RuntimeException("Error reading raw data"));
         }

     PixelInterleavedSampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, 3, width * 3, new int[]{0, 1, 2});

     ColorModel colorModel = PlanarImage.createColorModel(sampleModel);

     byte bytes[] = new byte[width*height*3];

     for(int i=0; i<width*height; i++ )
       {
        bytes[i*3]   =  (byte) tmpRGB[i*3]; // l*
        // Subtracting 128 from the signed value and casting back wraps to the raw value minus 128
        // modulo 256: raw 128 becomes 0, raw 200 becomes 72, and raw 0 becomes -128.
        bytes[i*3+1] =  (byte) (tmpRGB[i*3+1]-128); // a*
        bytes[i*3+2] =  (byte) (tmpRGB[i*3+2]-128); // b*
       }

     WritableRaster raster = RasterFactory.createWritableRaster(sampleModel, new DataBufferByte(bytes, bytes.length), new Point(0, 0));
     TiledImage tiledImage = new TiledImage(0, 0, width, height, 0, 0, sampleModel, colorModel);

     tiledImage.setData(raster);

     // The stream stays open on the success path until the image is built.
     try { fileInput.close(); } catch (Exception closeException) {}
       
     return( PlanarImage.wrapRenderedImage(tiledImage) );
    }

  }
