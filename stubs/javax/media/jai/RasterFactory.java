/*
 * Replacement for the part of Java Advanced Imaging that this program calls.
 */
package javax.media.jai;

import java.awt.Point;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

public class RasterFactory {

    public static WritableRaster createWritableRaster(SampleModel sampleModel, DataBuffer dataBuffer, Point location) {
        return Raster.createWritableRaster(sampleModel, dataBuffer, location);
    }

    static WritableRaster createWritableRaster(SampleModel sampleModel, Point location) {
        return Raster.createWritableRaster(sampleModel, location);
    }
}
