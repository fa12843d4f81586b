/*
 * Stand-in for com.sun.media.jai.codec.SeekableStream (Java Advanced Imaging
 * codecs), whose jars no package registry serves. Only wrapInputStream, which
 * buffers the wrapped stream so that it can be read again from a mark.
 */
package com.sun.media.jai.codec;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class SeekableStream extends BufferedInputStream {

    private SeekableStream(InputStream in) {
        super(in);
    }

    public static SeekableStream wrapInputStream(InputStream is, boolean canSeekBackwards) {
        return new SeekableStream(is);
    }
}
