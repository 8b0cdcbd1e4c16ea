/*
 * Replacement for the part of the Java Advanced Imaging codecs that this program calls.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

public interface ImageDecoder {
    RenderedImage decodeAsRenderedImage() throws IOException;
}
