/*
 * Replacement for the part of the Java Advanced Imaging codecs that this program calls.
 */
package com.sun.media.jai.codec;

/** Settings for writing an image; the subclasses name the format. */
public class ImageEncodeParam {
}
