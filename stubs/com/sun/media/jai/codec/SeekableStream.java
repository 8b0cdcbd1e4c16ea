/*
 * Replacement for the part of the Java Advanced Imaging codecs that this program calls.
 */
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/** A stream over a file that the codecs may read more than once from its start. */
public abstract class SeekableStream extends InputStream {
    protected RandomAccessFile file;

    public int read() throws IOException {
        return file.read();
    }

    public void close() throws IOException {
        file.close();
    }
}
