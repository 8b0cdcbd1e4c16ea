/*
 * Replacement for the part of Java Advanced Imaging that this program calls: the "fileload" and
 * "lookup" operations, done with javax.imageio and java.awt.image.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class JAI {

    /** "fileload": reads the named file; throws IllegalArgumentException where it is no image. */
    public static PlanarImage create(String operation, String fileName) {
        if (!operation.equals("fileload"))
            throw new IllegalArgumentException("Unknown operation " + operation);
        try {
            BufferedImage image = ImageIO.read(new File(fileName));
            if (image == null)
                throw new IllegalArgumentException("No reader for " + fileName);
            return PlanarImage.wrapRenderedImage(image);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** "lookup": each output band b takes table[b] of the source's first band. */
    public static PlanarImage create(String operation, PlanarImage source, LookupTableJAI lookup) {
        if (!operation.equals("lookup"))
            throw new IllegalArgumentException("Unknown operation " + operation);
        int bands = lookup.table.length;
        int width = source.getWidth(), height = source.getHeight();
        BufferedImage result = new BufferedImage(width, height, bands == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR);
        Raster in = source.getData();
        WritableRaster out = result.getRaster();
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                // Only band 0 of the source is read, unlike JAI, which looks up each band of a
                // multi-band source in its own table.
                int index = in.getSample(x + in.getMinX(), y + in.getMinY(), 0);
                for (int b = 0; b < bands; b++)
                    out.setSample(x, y, b, lookup.table[b][index] & 0xFF);
            }
        return PlanarImage.wrapRenderedImage(result);
    }
}
