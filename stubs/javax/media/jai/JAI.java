/*
 * Stand-in for javax.media.jai.JAI (Java Advanced Imaging), whose jars no
 * package registry serves. Only the "BMP" operation this library calls; the
 * decoding is handed on to the JDK's javax.imageio.
 */
package javax.media.jai;

import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class JAI {

    private JAI() { }

    /**
     * Runs the named operation; "BMP" decodes the stream held as the block's
     * first source or parameter.
     */
    public static RenderedOp create(String operation, ParameterBlock block) {
        if (!"BMP".equalsIgnoreCase(operation)) {
            throw new IllegalArgumentException("Operation not supported: " + operation);
        }
        Object source = block.getNumSources() > 0 ? block.getSource(0) : block.getObjectParameter(0);
        try {
            return new RenderedOp(ImageIO.read((InputStream) source));
        } catch (IOException ex) {
            throw new IllegalArgumentException("BMP decoding failed: " + ex.getMessage(), ex);
        }
    }
}
