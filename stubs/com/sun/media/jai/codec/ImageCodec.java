/*
 * Replacement for the part of the Java Advanced Imaging codecs that this program calls.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.media.jai.PlanarImage;

/** Decoders and encoders by format name, done by javax.imageio. */
public class ImageCodec {

    /** The formats whose readers recognise the stream. */
    public static String[] getDecoderNames(SeekableStream stream) throws IOException {
        ArrayList<String> names = new ArrayList<String>();
        Iterator<ImageReader> readers = ImageIO.getImageReaders(open(stream));
        while (readers.hasNext())
            names.add(readers.next().getFormatName());
        return names.toArray(new String[0]);
    }

    private static ImageInputStream open(SeekableStream stream) throws IOException {
        stream.file.seek(0);
        return new FileImageInputStream(stream.file);
    }

    public static ImageDecoder createImageDecoder(final String name, final SeekableStream stream, Object param) {
        return new ImageDecoder() {
            public RenderedImage decodeAsRenderedImage() throws IOException {
                ImageReader reader = ImageIO.getImageReadersByFormatName(name).next();
                reader.setInput(open(stream));
                return reader.read(0);
            }
        };
    }

    /** The formats that can write the image. */
    public static String[] getEncoderNames(RenderedImage image, ImageEncodeParam param) {
        // Image and param are ignored and every javax.imageio writer format is listed, unlike JAI,
        // which names only encoders that can write this image.
        return ImageIO.getWriterFormatNames();
    }

    /** Writes in the named format; a JPEGEncodeParam sets the quality. */
    public static ImageEncoder createImageEncoder(final String name, final OutputStream out, final ImageEncodeParam param) {
        return new ImageEncoder() {
            public void encode(RenderedImage image) throws IOException {
                Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(name);
                if (!writers.hasNext())
                    throw new IOException("No encoder for " + name);
                ImageWriter writer = writers.next();
                ImageWriteParam writeParam = writer.getDefaultWriteParam();
                if (param instanceof JPEGEncodeParam) {
                    writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    writeParam.setCompressionQuality(((JPEGEncodeParam) param).quality);
                }
                ImageOutputStream stream = ImageIO.createImageOutputStream(out);
                writer.setOutput(stream);
                writer.write(null, new IIOImage(PlanarImage.wrapRenderedImage(image).getAsBufferedImage(), null, null), writeParam);
                stream.flush();
                writer.dispose();
            }
        };
    }
}
