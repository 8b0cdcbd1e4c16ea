/*
 * Replacement for the part of the Java Advanced Imaging codecs that this program calls.
 */
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileSeekableStream extends SeekableStream {

    public FileSeekableStream(String fileName) throws IOException {
        file = new RandomAccessFile(fileName, "r");
    }
}
