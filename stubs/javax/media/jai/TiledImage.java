/*
 * Replacement for the part of Java Advanced Imaging that this program calls: a writable image,
 * held here as one java.awt.image.BufferedImage.
 */
package javax.media.jai;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;

public class TiledImage extends PlanarImage {

    public TiledImage(int minX, int minY, int width, int height, int tileGridXOffset, int tileGridYOffset,
                      SampleModel sampleModel, ColorModel colorModel) {
        // Tile grid offsets are ignored: unlike JAI, one tile.
        super(new BufferedImage(colorModel,
                RasterFactory.createWritableRaster(sampleModel.createCompatibleSampleModel(width, height), new Point(minX, minY)),
                colorModel.isAlphaPremultiplied(), null));
    }

    public void setData(Raster raster) {
        ((BufferedImage) source).setData(raster);
    }
}
