/*
 * Shows a scaled copy of an ImageCanvas2D by drawing that canvas's own Image, so pixel changes
 * pushed through the canvas appear here once this panel repaints.
 */
package daltazo.image2d;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class ImageCanvas2D_Thumbnail extends JPanel
    {
     private ImageCanvas2D imageCanvas2D;
     private Color backgroundColor;
     private int width;
     private int height;

     public ImageCanvas2D_Thumbnail(ImageCanvas2D imageCanvas2D, int w, int h )
       {
        int imageWidth = imageCanvas2D.getImageWidth();
        int imageHeight = imageCanvas2D.getImageHeight();

        this.imageCanvas2D = imageCanvas2D;

        setBorder(BorderFactory.createEmptyBorder());

        // Fits the image inside w×h while keeping its aspect ratio. An 800×400 image in 200×200
        // has ratio 2 against 1, so width becomes 200 and height 400*200/800 = 100; otherwise
        // height is the limit.
        if( ((float)imageWidth / (float)imageHeight) > ((float)w/(float)h) )
          {
           width = w;
           height = (int)((float)imageHeight * width / (float)imageWidth);
          }
        else
          {
           height = h;
           width = (int)((float)imageWidth * height / (float)imageHeight);
          }

        setSize(width,height);
        setPreferredSize(new Dimension(width,height));
        setMinimumSize(new Dimension(width,height));

        backgroundColor = new Color(0.0f, 0.0f, 0.0f);
       }

      public void paint(Graphics g)
        {
         super.paint(g);
         Image image = imageCanvas2D.getImage();


         if(image!=null)
             g.drawImage(image, 0, 0, width, height, 0, 0, imageCanvas2D.width, imageCanvas2D.height, backgroundColor, null);
        }


    }
