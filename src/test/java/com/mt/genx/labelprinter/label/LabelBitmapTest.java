/*
 * Tests LabelBitmap as a one-bit drawing surface read back as packed row bytes. The tests cover
 * BMP bytes decoded and placed, images loaded by name from a labelimages folder under user.dir,
 * changed row ranges merged into bands, text drawn across or up, and white text clearing set
 * pixels. Every test builds its own bitmap, and the extent and cleared helpers read the result
 * back through getImage().
 */
package com.mt.genx.labelprinter.label;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.AttributedString;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LabelBitmapTest {

    /** A 16 x 8 one-bit BMP, white (set) in its left half. */
    static byte[] bmp() throws Exception {
        // TYPE_BYTE_BINARY stores one bit a pixel, so ImageIO writes a one-bit BMP. Filling x 0-7
        // sets exactly the left half.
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
        // A 32-pixel row packs into 32 / 8 = 4 bytes, so row y starts at y * 4. The image placed
        // at (8, 4) puts its set half, x 8-15, in byte 1 of row 4 (index 17) and its clear half, x
        // 16-23, in byte 2 (index 18). Row 3 (index 13) lies above it.
        byte[] rows = bitmap.getBitmap();   // 4 bytes a row
        assertEquals((byte) 0xFF, rows[4 * 4 + 1], "left half of the image at x 8-15");
        assertEquals(0, rows[4 * 4 + 2], "right half of the image stays clear");
        assertEquals(0, rows[3 * 4 + 1], "nothing above the image");
        // Three bytes that are not a BMP give null instead of throwing.
        assertNull(bitmap.getImage("broken", new byte[] {1, 2, 3}));
    }

    @Test
    void loadsBmpFilesFromTheLabelImagesFolder(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("labelimages"));
        Files.write(dir.resolve("labelimages").resolve("x.bmp"), bmp());
        // The name is looked up in labelimages under the user.dir property, so the test points
        // user.dir at the temp folder and restores it in finally for the tests that follow.
        String userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", dir.toString());
        try {
            LabelBitmap bitmap = new LabelBitmap(16, 8);
            Image image = bitmap.getImage("x.bmp");
            assertNotNull(image);
            assertEquals(8, image.getHeight(null));
            bitmap.addGraphicImage("x.bmp", 0, 0);
            // A 16-pixel row is 2 bytes, and byte 0 of row 0 holds x 0-7, the image's set half.
            assertEquals((byte) 0xFF, bitmap.getBitmap()[0]);
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }

    @Test
    void changedRowsFoldIntoBands() {
        LabelBitmap bitmap = new LabelBitmap(16, 200);
        // Each change covers rows start to start + count, so 10 + 20 gives 10-30.
        bitmap.addChange(10, 20);    // rows 10-30
        bitmap.addChange(100, 5);    // 100-105, apart
        bitmap.addChange(25, 10);    // 25-35 overlaps 10-30: 10-35
        // The start -5 becomes 0 while the count 8 stays, giving 0-8 rather than 0-3.
        bitmap.addChange(-5, 8);     // clamped at row 0: 0-8, apart
        // 190 + 50 = 240 is cut to 199, the last row of a 200-row bitmap.
        bitmap.addChange(190, 50);   // clamped at the last row: 190-199
        // Each Point holds the first and last row of a band. The expected list is not in row
        // order: the merged 10-35 band comes after 100-105.
        assertEquals(List.of(new Point(100, 105), new Point(10, 35), new Point(0, 8), new Point(190, 199)),
            bitmap.getChanges());

        bitmap.clearChanges();
        bitmap.addGraphicLine(0, 50, 15, 50);
        bitmap.addText("x", 0, 60, 0, 1, new Font("SansSerif", Font.PLAIN, 10));
        assertEquals(List.of(), bitmap.getChanges(), "lines and text mark no rows themselves");
        bitmap.clearRect(0, 40, 16, 30);
        // clearRect marks rows y to y + height: 40 + 30 = 70.
        assertEquals(List.of(new Point(40, 70)), bitmap.getChanges());
        // Row 50 of a 2-byte-wide bitmap starts at index 100.
        assertEquals(0, bitmap.getBitmap()[50 * 2], "clearRect blanks the line");
    }

    /** Width and height of the set pixels. */
    static int[] extent(LabelBitmap bitmap) {
        BufferedImage image = bitmap.getImage();
        // The minimums start at the far edge and the maximums at -1, so the first set pixel fixes
        // all four. On a bitmap with no set pixel the result is -width by -height.
        int x0 = image.getWidth(), y0 = image.getHeight(), x1 = -1, y1 = -1;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if ((image.getRGB(x, y) & 0xFFFFFF) != 0) {
                    x0 = Math.min(x0, x); x1 = Math.max(x1, x);
                    y0 = Math.min(y0, y); y1 = Math.max(y1, y);
                }
        return new int[] {x1 - x0 + 1, y1 - y0 + 1};
    }

    @Test
    void textRunsAcrossOrUp() {
        Font font = new Font("SansSerif", Font.PLAIN, 20);
        LabelBitmap across = new LabelBitmap(200, 200);
        across.addText("Bread", 20, 100, TextNode.HORIZONTAL_DIRECTION, 1, font);
        int[] a = extent(across);
        assertTrue(a[0] > 2 * a[1], "wider than tall: " + a[0] + "x" + a[1]);

        LabelBitmap up = new LabelBitmap(200, 200);
        up.addText("Bread", 100, 150, TextNode.VERTICAL_DIRECTION, 1, font);
        int[] u = extent(up);
        assertTrue(u[1] > 2 * u[0], "taller than wide: " + u[0] + "x" + u[1]);
        // Within 2 pixels, the upward run's height equals the across run's width, so the same text
        // length is turned on its side.
        assertEquals(a[0], u[1], 2);
    }

    /** Number of clear pixels. */
    static int cleared(LabelBitmap bitmap) {
        BufferedImage image = bitmap.getImage();
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if ((image.getRGB(x, y) & 0xFFFFFF) == 0) n++;
        return n;
    }

    @Test
    void whiteTextClearsPixelsOverAFilledArea() {
        Font font = new Font("SansSerif", Font.PLAIN, 20);
        LabelBitmap plain = new LabelBitmap(200, 60);
        // The label is filled first so that white text has set pixels to clear.
        plain.addGraphicFilledRectangle(0, 0, 200, 60);
        plain.addText("Bread", 20, 40, TextNode.HORIZONTAL_DIRECTION, plain.FONT_COLOR_WHITE, font);
        // More than 50 cleared pixels shows that the glyphs cut into the fill.
        assertTrue(cleared(plain) > 50, "String text cleared " + cleared(plain));

        LabelBitmap styled = new LabelBitmap(200, 60);
        styled.addGraphicFilledRectangle(0, 0, 200, 60);
        AttributedString as = new AttributedString("Bread");
        as.addAttribute(TextAttribute.FONT, font);
        // The AttributedString overload has to clear pixels the same way the String overload does.
        styled.addText(as, 20, 40, TextNode.HORIZONTAL_DIRECTION, styled.FONT_COLOR_WHITE, font, false);
        assertTrue(cleared(styled) > 50, "AttributedString text cleared " + cleared(styled));

        LabelBitmap blank = new LabelBitmap(200, 60);
        blank.addText("Bread", 20, 40, TextNode.HORIZONTAL_DIRECTION, blank.FONT_COLOR_WHITE, font);
        // 200 * 60 = 12000, so every pixel stays clear.
        assertEquals(200 * 60, cleared(blank), "white text on a blank label prints nothing");
    }
}
