package com.mt.genx.labelprinter.label;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LabelBitmapTest {

    /** A 16 x 8 one-bit BMP, white (set) in its left half. */
    static byte[] bmp() throws Exception {
        BufferedImage image = new BufferedImage(16, 8, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 8, 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "bmp", out);
        return out.toByteArray();
    }

    @Test
    void decodesBmpBytesAndDrawsThemIntoTheBitmap() throws Exception {
        LabelBitmap bitmap = new LabelBitmap(32, 16);
        Image image = bitmap.getImage("logo", bmp());
        assertEquals(16, image.getWidth(null));

        bitmap.addGraphicImage(image, 8, 4);
        byte[] rows = bitmap.getBitmap();   // 4 bytes a row
        assertEquals((byte) 0xFF, rows[4 * 4 + 1], "left half of the image at x 8-15");
        assertEquals(0, rows[4 * 4 + 2], "right half of the image stays clear");
        assertEquals(0, rows[3 * 4 + 1], "nothing above the image");
        assertNull(bitmap.getImage("broken", new byte[] {1, 2, 3}));
    }

    @Test
    void loadsBmpFilesFromTheLabelImagesFolder(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("labelimages"));
        Files.write(dir.resolve("labelimages").resolve("x.bmp"), bmp());
        String userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", dir.toString());
        try {
            LabelBitmap bitmap = new LabelBitmap(16, 8);
            Image image = bitmap.getImage("x.bmp");
            assertNotNull(image);
            assertEquals(8, image.getHeight(null));
            bitmap.addGraphicImage("x.bmp", 0, 0);
            assertEquals((byte) 0xFF, bitmap.getBitmap()[0]);
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }
}
