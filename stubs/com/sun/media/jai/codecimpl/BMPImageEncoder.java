/*
 * Stand-in for com.sun.media.jai.codecimpl.BMPImageEncoder (Java Advanced
 * Imaging codecs), whose jars no package registry serves. The encoding is
 * handed on to the JDK's javax.imageio; a one-bit image is written
 * uncompressed, as BMP has no compression for it.
 */
package com.sun.media.jai.codecimpl;

import com.sun.media.jai.codec.BMPEncodeParam;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class BMPImageEncoder {

    private final OutputStream out;

    public BMPImageEncoder(OutputStream out, BMPEncodeParam param) {
        this.out = out;
    }

    public void encode(RenderedImage image) throws IOException {
        if (!ImageIO.write(image, "bmp", out)) {
            throw new IOException("No BMP writer for this image");
        }
    }
}
