/*
 * Stand-in for com.sun.media.jai.codec.BMPEncodeParam (Java Advanced Imaging
 * codecs), whose jars no package registry serves: the BMP encoding options.
 */
package com.sun.media.jai.codec;

public class BMPEncodeParam {

    private boolean compressed = false;

    /**
     * Run-length compression exists only for 4- and 8-bit images; this
     * library encodes one-bit images, which are written uncompressed.
     */
    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }
}
