/*
 * Replacement for the part of the Java Advanced Imaging codecs that this program calls.
 */
package com.sun.media.jai.codec;

public class JPEGEncodeParam extends ImageEncodeParam {
    float quality = 0.75f;

    /** The compression quality, from 0 (smallest file) to 1 (best picture). */
    public void setQuality(float quality) {
        this.quality = quality;
    }
}
