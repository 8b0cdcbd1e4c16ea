/*
 * Replacement for the part of Java Advanced Imaging that this program calls: an image wrapping a
 * java.awt.image.RenderedImage.
 */
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Vector;

public class PlanarImage implements RenderedImage {
    protected RenderedImage source;

    protected PlanarImage(RenderedImage source) {
        this.source = source;
    }

    public static PlanarImage wrapRenderedImage(RenderedImage image) {
        return image instanceof PlanarImage ? (PlanarImage) image : new PlanarImage(image);
    }

    /** A component colour model for 1 to 4 bands: grey, grey and alpha, RGB, RGB and alpha. */
    public static ColorModel createColorModel(SampleModel sampleModel) {
        int bands = sampleModel.getNumBands();
        if (bands < 1 || bands > 4)
            return null;
        ColorSpace space = ColorSpace.getInstance(bands < 3 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
        boolean alpha = bands == 2 || bands == 4;
        return new ComponentColorModel(space, alpha, false, alpha ? ColorModel.TRANSLUCENT : ColorModel.OPAQUE,
                sampleModel.getDataType());
    }

    /** This image itself: the operations of this replacement are carried out when created. */
    public PlanarImage createInstance() {
        return this;
    }

    public int getNumBands() {
        return getSampleModel().getNumBands();
    }

    public BufferedImage getAsBufferedImage() {
        // A wrapped BufferedImage is returned itself, not copied as in JAI, so writes to the
        // result change this image.
        if (source instanceof BufferedImage)
            return (BufferedImage) source;
        WritableRaster raster = getColorModel().createCompatibleWritableRaster(getWidth(), getHeight());
        copyData(raster);
        return new BufferedImage(getColorModel(), raster, getColorModel().isAlphaPremultiplied(), null);
    }

    public Vector<RenderedImage> getSources() { return source.getSources(); }
    public Object getProperty(String name) { return source.getProperty(name); }
    public String[] getPropertyNames() { return source.getPropertyNames(); }
    public ColorModel getColorModel() { return source.getColorModel(); }
    public SampleModel getSampleModel() { return source.getSampleModel(); }
    public int getWidth() { return source.getWidth(); }
    public int getHeight() { return source.getHeight(); }
    public int getMinX() { return source.getMinX(); }
    public int getMinY() { return source.getMinY(); }
    public int getNumXTiles() { return source.getNumXTiles(); }
    public int getNumYTiles() { return source.getNumYTiles(); }
    public int getMinTileX() { return source.getMinTileX(); }
    public int getMinTileY() { return source.getMinTileY(); }
    public int getTileWidth() { return source.getTileWidth(); }
    public int getTileHeight() { return source.getTileHeight(); }
    public int getTileGridXOffset() { return source.getTileGridXOffset(); }
    public int getTileGridYOffset() { return source.getTileGridYOffset(); }
    public Raster getTile(int tileX, int tileY) { return source.getTile(tileX, tileY); }
    public Raster getData() { return source.getData(); }
    public Raster getData(Rectangle rect) { return source.getData(rect); }
    public WritableRaster copyData(WritableRaster raster) { return source.copyData(raster); }
}
