/*
 * Loads an image file into a JAI planar image and returns null on any failure rather than
 * throwing. By default the JAI "fileload" operation reads the file. When the system property
 * JAI_IMAGE_READER_USE_CODECS is set to any value, the codec layer is used instead, taking the
 * first decoder that recognises the stream. Palette images are then expanded through their colour
 * map, so callers get direct colour bands.
 */
package daltazo.image2d;

import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.IndexColorModel;

import javax.media.jai.JAI;
import javax.media.jai.LookupTableJAI;
import javax.media.jai.PlanarImage;

public abstract class FileReader {

    /**
     * Loads and returns an image from the specified file.
     *
     * @param fileName the file from which to load the image
     *
     * @return an image or <code>null</code>
     */

    public static PlanarImage readImage(String fileName) {
        PlanarImage img = null;
        try {
            if (System.getProperty("JAI_IMAGE_READER_USE_CODECS") == null) {
                img = JAI.create("fileload", fileName).createInstance();
            } else {
                try (SeekableStream fis = new FileSeekableStream(fileName)) {
                    // Decoders are found by name from the stream's header; an empty list makes the
                    // index lookup throw, and the inner catch turns that into null.
                    String[] decoders = ImageCodec.getDecoderNames(fis);
                    ImageDecoder dec = ImageCodec.createImageDecoder(decoders[0], fis, null);

                    img = PlanarImage.wrapRenderedImage(dec.decodeAsRenderedImage());
                    fis.close();
                } catch (Exception e) {
                    img = null;
                }
            }

            if (img != null) {
                if (img.getColorModel() instanceof IndexColorModel) {
                    IndexColorModel cm = (IndexColorModel)img.getColorModel();
                    // There is one row per channel, each sized to the palette. The lookup replaces
                    // each index pixel with its red, green and blue entries, giving a three-band
                    // image.
                    byte[][] palette = new byte[3][cm.getMapSize()];
                    cm.getReds(palette[0]);
                    cm.getGreens(palette[1]);
                    cm.getBlues(palette[2]);
                    img = JAI.create("lookup", img, new LookupTableJAI(palette));
                }
            }
        } catch (IllegalArgumentException e) {
            img = null;
        } catch (Exception e) {
            img = null;
        }
        return img;
    }
}
