/*
 * Stand-in for javax.media.jai.RenderedOp (Java Advanced Imaging), whose jars
 * no package registry serves: the result of JAI.create, holding the decoded image.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;

public class RenderedOp {

    private final BufferedImage image;

    RenderedOp(BufferedImage image) {
        if (image == null) {
            throw new IllegalArgumentException("Not a readable BMP image");
        }
        this.image = image;
    }

    public BufferedImage getAsBufferedImage() {
        return image;
    }
}
