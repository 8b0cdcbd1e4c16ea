/*
 * Replacement for the part of the Java Advanced Imaging codecs that this program calls.
 */
package com.sun.media.jai.codec;

public class TIFFEncodeParam extends ImageEncodeParam {
}
