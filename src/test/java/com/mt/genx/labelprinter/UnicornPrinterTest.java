package com.mt.genx.labelprinter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mt.genx.labelprinter.label.BarcodeNode;
import com.mt.genx.labelprinter.label.GraphicsNode;
import com.mt.genx.labelprinter.label.TextNode;
import com.mt.genx.util.NameValueListEntry;

import example.LabelExample.Barcode;
import example.LabelExample.Graphic;
import example.LabelExample.Label;
import example.LabelExample.LabelStock;
import example.LabelExample.Picture;
import example.LabelExample.Text;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.PrinterStandIn;

/**
 * Each UnicornPrinter job through its public calls, over the real serial (a port name with COM)
 * or parallel driver, against the printer stand-in.
 */
class UnicornPrinterTest {

    /**
     * Expected messages come from the same bundles the printer reads, so assertions follow
     * whatever text the bundles hold.
     */
    static final ResourceBundle EXCEPTIONS = ResourceBundle.getBundle("rbExceptionLabelPrinter");
    static final ResourceBundle MAIN = ResourceBundle.getBundle("rbMainLabelPrinter");

    @TempDir
    Path dir;
    PrinterStandIn standIn;
    UnicornPrinter printer;
    /**
     * A copy-on-write list lets the sensor monitor's events arrive from another thread while the
     * test reads the list.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    /** Starts the stand-in on dir/name and makes the printer for it (not yet online). */
    UnicornPrinter printer(String name, int speed, int darkness, int tolerance) throws Exception {
        standIn = new PrinterStandIn("unicorn", dir.resolve(name).toString());
        return listen(new UnicornPrinter(standIn.port(), true, speed, darkness, tolerance));
    }

    /** Keeps the printer's events as "name old->new", without the "labelprinter." prefix. */
    UnicornPrinter listen(UnicornPrinter p) {
        // Stores the printer in the field so that tearDown and the bitmap helpers act on the
        // printer most recently made.
        printer = p;
        p.addPropertyChangeListener(e -> events.add(e.getPropertyName().replace("labelprinter.", "")
            + " " + e.getOldValue() + "->" + e.getNewValue()));
        return p;
    }

    /** Online on a serial port (COM7) with gap stock 600 x 400: 480 x 320 dots. */
    LabelStock online() throws Exception {
        printer("COM7", 1, 8, 8).setOnline();
        LabelStock stock = new LabelStock(600, 400);
        printer.setStock(stock);
        return stock;
    }

    @AfterEach
    void tearDown() {
        if (printer != null && !printer.simulatePrinter) printer.setOffline();
        if (standIn != null) standIn.close();
    }

    /** The stand-in's commands from index from on, once it has logged the last one. */
    List<String> since(int from) throws InterruptedException {
        List<String> all = standIn.commands();
        // n starts at -1, so the loop always sleeps at least once; it then polls every 200 ms
        // until two reads give the same size, for at most 50 rounds (about 10 seconds).
        for (int n = -1, i = 0; n != all.size() && i < 50; all = standIn.commands(), i++) {
            n = all.size();
            Thread.sleep(200);
        }
        return all.subList(from, all.size());
    }

    List<String> eventsNamed(String name) {
        List<String> found = new ArrayList<>();
        // Matching on the name plus a space keeps, say, "label.printed" from also matching a
        // longer event name.
        for (String e : events) if (e.startsWith(name + " ")) found.add(e);
        return found;
    }

    /** The printed label's rows are the printer's bitmap (set bits print black). */
    void assertPrintedAsDrawn(BufferedImage printed) {
        byte[] wire = ((DataBufferByte) printed.getRaster().getDataBuffer()).getData();
        byte[] drawn = printer.graphicsBitmap.getBitmap();
        byte[] inverted = new byte[drawn.length];
        // Set bits in the bitmap mean black, while a 1 in the binary image means white, so every
        // drawn byte is inverted before comparing.
        for (int i = 0; i < drawn.length; i++) inverted[i] = (byte) ~drawn[i];
        assertArrayEquals(inverted, wire);
    }

    static boolean black(BufferedImage im, int x, int y) {
        // A pixel counts as black when all 24 RGB bits are zero; the alpha byte is masked off.
        return (im.getRGB(x, y) & 0xFFFFFF) == 0;
    }

    static int blackIn(BufferedImage im, int x0, int y0, int x1, int y1) {
        // Counts black pixels in the half-open rectangle from x0, y0 up to but not including x1,
        // y1.
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if (black(im, x, y)) n++;
        return n;
    }

    /** Black-white changes along row y: many for a barcode. */
    static int edges(BufferedImage im, int y) {
        int n = 0;
        for (int x = 1; x < im.getWidth(); x++)
            if (black(im, x, y) != black(im, x - 1, y)) n++;
        return n;
    }

    /** A black w x h image: black pixels print. */
    static byte[] image(String format, int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new TYPE_BYTE_BINARY image is all zeros, and zero is black in its palette, so the
        // encoded picture is solid black.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY), format, out);
        return out.toByteArray();
    }

    static Barcode barcode(int type, String data, int left, int top) {
        Barcode b = new Barcode(type, data, left, top);
        b.height = 50;   // 40 dots at 0.8 a unit; the bars get 20 dots, the digits the rest
        return b;
    }

    // ------------------------------------------------------------------ online and offline

    @Test
    void setOnlineInitializesOverSerialAndSetOfflineCloses() throws Exception {
        // Speed 3, darkness 5 and tolerance 10 show up in the setup as SetPrintSpeed 3,
        // SetDarkPrint 5 and a tolerance of 80 (10 × 8).
        printer("COM7", 3, 5, 10).setOnline();

        assertTrue(printer.isOnline());
        assertTrue(printer.isInitialized());
        // Going online fires exactly one event, printer.online, from null to the bundle's Online
        // text.
        assertEquals(List.of("printer.online null->" + MAIN.getString("string-AbstractLabelPrinter_Online")), events);
        assertEquals(List.of("InitializePrinter", "Status", "RequestID", "GetPrinterModel", "SetModel 0",
            "GetPrinterModel", "JamDetection 0", "EEPROM 1", "GraphicsMode 0", "DeleteBitmaps", "Raw r1",
            "Raw x200001", "Raw 8F 0", "LabelSeparationTolerance 016 80", "SetPrintHeadDistance 160",
            "EOPDetection 1", "SetBitmapFunction 5", "SetBitmapFunction 3", "SetDarkPrint /", "SetDarkPrint 5",
            "RotateLabel 1", "SetPrintSpeed 3", "EEPROM 0"), since(0));
        assertTrue(printer.checkId());

        int before = since(0).size();
        // resetPrinter replays the setup from InitializePrinter, and the printer is initialized
        // again afterwards.
        printer.resetPrinter();
        assertTrue(printer.isInitialized());
        assertEquals("InitializePrinter", since(before).get(0));

        printer.setOffline();
        assertFalse(printer.isOnline());
        assertFalse(printer.isInitialized());
        // The last event after setOffline carries the bundle's Offline text as its new value.
        assertTrue(events.get(events.size() - 1).endsWith(MAIN.getString("string-AbstractLabelPrinter_Offline")));
    }

    // ------------------------------------------------------------------ models

    @Test
    void modelsComeFromTheBundleAndSetPrinterModelSendsIt() throws Exception {
        List<?> models = UnicornPrinter.getAllModels();
        // The first model entry is the tower printer with value 0; the second is the very same
        // default entry object, the compact printer, whose value is 8.
        assertEquals(MAIN.getString("string_TowerPrinter"), ((NameValueListEntry) models.get(0)).getName());
        assertEquals(0, ((NameValueListEntry) models.get(0)).getValue());
        assertSame(UnicornPrinter.getDefaultModelEntry(), models.get(1));
        assertEquals(MAIN.getString("string_CompactPrinter"), UnicornPrinter.getDefaultModelEntry().getName());
        assertEquals(8, UnicornPrinter.getDefaultModel());

        online();
        int before = since(0).size();
        printer.setPrinterModel(UnicornPrinter.getDefaultModel());
        // Setting model 8 reads the model, sends it, reads it back, and then sends JamDetection 1,
        // where model 0 had JamDetection 0 during setOnline.
        assertEquals(List.of("GetPrinterModel", "SetModel 8", "GetPrinterModel", "JamDetection 1"), since(before));
    }

    // ------------------------------------------------------------------ stock

    @Test
    void stockSettingsForGapAndContinuousStockAndGraphicMode() throws Exception {
        LabelStock stock = online();
        stock.peelOff = 20;
        int before = since(0).size();
        printer.sendPrinterConfig();
        // Gap stock with a peelOff of 20 sends offset 16 (20 × 0.8) and then the 480 × 320 format.
        assertEquals(List.of("SetPositionalOffset 16", "SetLabelRemovalMonitor 0", "SetFormat 480 320"), since(before));

        stock.continuous = true;
        stock.stripped = true;
        before = since(0).size();
        printer.sendPrinterConfig();
        // Continuous stock sends the offset as feed and rewind values instead, and stripped stock
        // turns the removal monitor on.
        assertEquals(List.of("SetPaperFeedContinuousLabels 16", "SetPaperRewindContinuousLabels 16",
            "SetLabelRemovalMonitor 1", "SetFormat 480 320"), since(before));

        before = since(0).size();
        printer.setGraphicMode(true);
        printer.setGraphicMode(false);
        // Each graphics mode change is sent between EEPROM 1 and EEPROM 0.
        assertEquals(List.of("EEPROM 1", "GraphicsMode 2", "EEPROM 0", "EEPROM 1", "GraphicsMode 0", "EEPROM 0"),
            since(before));
        assertTrue(printer.isInitialized());
    }

    // ------------------------------------------------------------------ printing

    @Test
    void printsTextBarcodesLinesAndImagesInAQuantityOverParallel() throws Exception {
        Path images = Files.createDirectories(dir.resolve("labelimages"));
        Files.write(images.resolve("logo.bmp"), image("bmp", 16, 16));
        Files.write(images.resolve("dot.png"), image("png", 8, 8));
        String userDir = System.getProperty("user.dir");
        // Pictures named by file are loaded from labelimages under user.dir, so user.dir points at
        // the temp directory until the finally block restores it.
        System.setProperty("user.dir", dir.toString());
        try {
            printer("lp0", 1, 8, 8).setOnline();
            printer.setStock(new LabelStock(600, 400));
            Text lines = new Text("one two three four", 10, 60, "SansSerif", 14);
            lines.height = 2;
            lines.width = 40;
            Text rotated = new Text("Up", 500, 200, "SansSerif", 14);
            rotated.direction = TextNode.VERTICAL_DIRECTION;
            rotated.width = 20;
            Text allergens = new Text("Flour, <<milk>>, <_egg_>", 10, 320, "SansSerif", 14);
            allergens.height = 2;
            allergens.allergenTags = true;
            // With no graphic name, this picture is drawn from its data bytes instead of from a
            // file.
            Picture bytes = new Picture("logo", 400, 300) {
                public String getLFGraphicName() { return null; }
            };
            bytes.data = image("bmp", 8, 8);
            Label label = new Label("all", 3,
                new Text("Fresh bread", 10, 10, "SansSerif", 24), lines, rotated, allergens,
                barcode(BarcodeNode.TYPE_UPC, "01234567890", 10, 120),
                barcode(BarcodeNode.TYPE_EAN, "4006381333931", 10, 220),
                new Graphic(GraphicsNode.G_BOX, 0, 0, 580, 390),
                new Graphic(GraphicsNode.G_HORIZONTAL_LINE, 300, 100, 200, 0),
                new Graphic(GraphicsNode.G_FILLED_BOX, 300, 120, 50, 20),
                new Picture("logo.bmp", 400, 100), new Picture("dot.png", 450, 100), bytes);
            printer.print(label);

            // Quantity 3 fires one event per copy; the old values 2, 1 and 0 are the copies left,
            // and each new value is true.
            assertEquals(List.of("label.printed 2->true", "label.printed 1->true", "label.printed 0->true"),
                eventsNamed("label.printed"));
            List<BufferedImage> printed = standIn.labels();
            assertEquals(3, printed.size());
            // The last of the three printed images is compared with the bitmap, which still holds
            // the label just drawn.
            BufferedImage im = printed.get(2);
            assertPrintedAsDrawn(im);
            // The margin comes from the ID's head size: 640 dots, a large head, 56 dots.
            assertTrue(black(im, 56, 100) && !black(im, 54, 100) && !black(im, 60, 100), "box edge at the margin");
            assertTrue(blackIn(im, 64, 8, 160, 30) > 50, "text");
            assertTrue(edges(im, 110) > 40, "UPC bars");
            assertTrue(edges(im, 190) > 40, "EAN bars");
            assertTrue(blackIn(im, 300, 96, 500, 120) > 300, "filled box");
            assertTrue(blackIn(im, 376, 80, 392, 96) > 200, "BMP from labelimages");
            assertTrue(blackIn(im, 416, 80, 424, 88) > 50, "PNG from labelimages");
            assertTrue(blackIn(im, 376, 240, 384, 248) > 50, "BMP bytes");
            assertTrue(blackIn(im, 56, 48, 96, 100) > 50, "two lines");
            assertTrue(blackIn(im, 456, 140, 476, 160) > 20, "rotated text");
            assertTrue(blackIn(im, 60, 256, 300, 300) > 50, "allergen text");
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }

    @Test
    void badBarcodeDataAndAHotHeadThrow() throws Exception {
        online();
        // A UPC holding letters is rejected before anything is sent to print.
        assertThrows(InvalidBarcodeDataException.class, () -> printer.print(
            new Label("bad", 1, barcode(BarcodeNode.TYPE_UPC, "ABCDEFGHIJK", 10, 10))));
        standIn.setHeadTooHot(true);
        PrinterMalfunctionException hot = assertThrows(PrinterMalfunctionException.class,
            () -> printer.print(new Label("hot", 1, new Text("Hot", 10, 10, "SansSerif", 24))));
        assertEquals(EXCEPTIONS.getString("except_Printer_printerTooHot"), hot.getMessage());
        assertEquals(0, standIn.printedCount());
    }

    @Test
    void aFieldNarrowerThanOneCharacterWrapsOneCharacterALine() throws Exception {
        online();
        Text narrow = new Text("Milk", 10, 10, "SansSerif", 24);
        narrow.height = 2;
        // Width 0 is narrower than any character; the timeout guards against wrapping that never
        // ends.
        narrow.width = 0;
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> printer.print(new Label("narrow", 1, narrow)));
        BufferedImage im = standIn.labels().get(0);
        assertPrintedAsDrawn(im);
        // The first letter lands in rows 8 to 36 and the next in rows 36 to 64, so each line holds
        // one character.
        assertTrue(blackIn(im, 60, 8, 90, 36) > 20 && blackIn(im, 60, 36, 90, 64) > 5, "M and i on two lines");
    }

    @Test
    void aBitmapStripWithoutReplyFailsThePrint() throws Exception {
        online();
        Label label = new Label("lost", 1, new Text("Lost rows", 10, 10, "SansSerif", 24),
            barcode(BarcodeNode.TYPE_UPC, "01234567890", 10, 120));
        // With the bitmap strip unanswered, the print fails with the bundle's not-initialized
        // message and no label comes out.
        standIn.dropNextRows();   // the whole label's strip
        PrinterMalfunctionException e = assertThrows(PrinterMalfunctionException.class, () -> printer.print(label));
        assertEquals(EXCEPTIONS.getString("except_Unicorn_notInitialized"), e.getMessage());
        assertEquals(0, standIn.printedCount());
        // After a reset the same label prints in full and matches the bitmap.
        printer.resetPrinter();
        printer.print(label);
        assertPrintedAsDrawn(standIn.labels().get(0));
        // Dropping the next strip also fails the reprint, so the printed count stays at 1.
        standIn.dropNextRows();   // a reprint sends only the barcode's strip
        assertThrows(PrinterMalfunctionException.class, () -> printer.print(label));
        assertEquals(1, standIn.printedCount());
    }

    // ------------------------------------------------------------------ reprint

    @Test
    void aReprintWithOneChangedTextSendsOnlyItsBand() throws Exception {
        online();
        printer.print(new Label("price", 1, new Text("Bread", 10, 10, "SansSerif", 24),
            new Text("1.00", 10, 200, "SansSerif", 24)));
        int before = since(0).size();
        // Same label name with only the price changed: the printer reuses the previous drawing and
        // prepares a single band.
        printer.print(new Label("price", 1, new Text("Bread", 10, 10, "SansSerif", 24),
            new Text("2.50", 10, 200, "SansSerif", 24)));

        List<String> sent = since(before);
        List<String> prepares = new ArrayList<>();
        for (String c : sent) if (c.startsWith("PrepareBitmap")) prepares.add(c);
        assertEquals(1, prepares.size(), sent.toString());
        String[] band = prepares.get(0).split(" ");
        int top = Integer.parseInt(band[1]), rows = Integer.parseInt(band[2]);
        // The changed text sits at 200 units, which is 160 dots (200 × 0.8); the band must cover
        // it without reaching up to the first text and must stay under 60 rows.
        assertTrue(top <= 160 && top + rows > 170 && top > 40 && rows < 60, prepares.get(0));
        assertEquals(2, standIn.printedCount());
        assertPrintedAsDrawn(standIn.labels().get(1));
    }

    // ------------------------------------------------------------------ continue and cancel

    @Test
    void printContinueAfterLabelNotTakenAndCancelPrinting() throws Exception {
        LabelStock stock = online();
        stock.stripped = true;
        standIn.setStripped(true);
        Label label = new Label("two", 2, new Text("Take me", 10, 10, "SansSerif", 24));
        // Stripped stock lets the first of two copies print, then throws with the bundle's
        // label-not-taken message.
        LabelNotTakenException e = assertThrows(LabelNotTakenException.class, () -> printer.print(label));
        assertEquals(EXCEPTIONS.getString("except_GetPrinterStatus_labelNotTaken"), e.getMessage());
        assertEquals(1, standIn.printedCount());

        standIn.takeLabel();
        // After the label is taken, printContinue prints the second copy, and the events count
        // down 1 and then 0.
        printer.printContinue();
        assertEquals(2, standIn.printedCount());
        assertEquals(List.of("label.printed 1->true", "label.printed 0->true"), eventsNamed("label.printed"));

        label.quantity = 3;
        // The earlier label is taken first so that this print starts clear; then the first copy of
        // three prints and the next one waits.
        standIn.takeLabel();
        assertThrows(LabelNotTakenException.class, () -> printer.print(label));
        // The cancel drops the remaining copies, so printContinue prints nothing and the total
        // stays at 3.
        printer.cancelPrinting();
        standIn.takeLabel();
        printer.printContinue();
        assertEquals(3, standIn.printedCount(), "nothing after the cancel");
    }

    // ------------------------------------------------------------------ stock checks

    @Test
    void loadLabelsAndLowStockAndTheSensorMonitor() throws Exception {
        LabelStock stock = online();
        int before = since(0).size();
        printer.loadLabels();
        // loadLabels sends the stock settings with offset 0 and then a single LabelFeed.
        assertEquals(List.of("SetPositionalOffset 0", "SetLabelRemovalMonitor 0", "SetFormat 480 320", "LabelFeed"),
            since(before));
        printer.loadLabelsCheckForLowStock();
        printer.CheckForLowStock();

        standIn.setPaperOut(true);
        // With paper out, the load check, the plain check and a print all throw LowStockException
        // with the out-of-labels message.
        LowStockException low = assertThrows(LowStockException.class, printer::loadLabelsCheckForLowStock);
        assertEquals(EXCEPTIONS.getString("except_GetPrinterStatus_outOfLabels"), low.getMessage());
        assertThrows(LowStockException.class, printer::CheckForLowStock);
        assertThrows(LowStockException.class, () -> printer.print(new Label("a", 1, new Text("A", 10, 10, "SansSerif", 24))));
        standIn.setPaperOut(false);

        stock.stripped = true;
        standIn.setStripped(true);
        Label label = new Label("b", 1, new Text("B", 10, 10, "SansSerif", 24));
        printer.print(label);
        // The first label stays in the sensor, so the second print is refused, and no
        // sensorblocked event fires until the label is taken.
        assertThrows(LabelNotTakenException.class, () -> printer.print(label));
        assertEquals(List.of(), eventsNamed("sensorblocked"));
        standIn.takeLabel();
        // Waits up to 4 seconds for the monitor to report the sensor clear.
        for (int i = 0; i < 40 && eventsNamed("sensorblocked").isEmpty(); i++) Thread.sleep(100);
        assertEquals(List.of("sensorblocked true->false"), eventsNamed("sensorblocked"));
        assertFalse(printer.isSensorBlocked());
    }

    // ------------------------------------------------------------------ service

    @Test
    void serviceCallsReachTheStandIn() throws Exception {
        LabelStock stock = online();
        int before = since(0).size();
        printer.printTest();
        assertFalse(printer.calibrateGapSensor());
        assertFalse(printer.calibrateBothSensors());
        stock.continuous = true;
        assertFalse(printer.calibrateGapSensor());
        // Each calibration is sent between EEPROM 1 and EEPROM 0; continuous stock turns the gap
        // calibration into gapContinuous.
        assertEquals(List.of("PrintTest", "EEPROM 1", "PrintCalibrate gap", "EEPROM 0", "EEPROM 1", "PrintCalibrate both",
            "EEPROM 0", "EEPROM 1", "PrintCalibrate gapContinuous", "EEPROM 0"), since(before));
        standIn.setPaperOut(true);
        // With paper out, calibrateBothSensors returns true.
        assertTrue(printer.calibrateBothSensors(), "gap sensor failed");
        standIn.setPaperOut(false);

        standIn.setMeasure(320);
        assertEquals(40.0f, printer.measureLabel());   // 320 dots at 0.8 a mm
        standIn.setFirmwareVersion("LP92 V02.10");
        assertEquals("LP92 V02.10", printer.getFirmwareVersion());

        Path file = dir.resolve("firmware.bin");
        byte[] image = new byte[600];
        for (int i = 0; i < image.length; i++) image[i] = (byte) ('A' + i % 26);
        Files.write(file, image);
        before = since(0).size();
        assertTrue(printer.downloadFirmware(file.toString()));
        Thread.sleep(500);   // the stand-in takes the end mark "8" after 300 ms without more data
        assertEquals(List.of("FirmwareDownload", "FirmwarePage 0", "FirmwareEnd 600"), since(before));
        // A missing file returns false, and the printer stays initialized after both downloads.
        assertFalse(printer.downloadFirmware(dir.resolve("missing").toString()));
        assertTrue(printer.isInitialized());
    }

    @Test
    void firmwareDownloadFailsBeforeSetOnlineAndWithoutReplies() throws Exception {
        Path file = Files.write(dir.resolve("firmware.bin"), new byte[600]);
        printer("COM7", 1, 8, 8);
        // The printer is made but not yet online, so the download is refused.
        assertFalse(printer.downloadFirmware(file.toString()), "not initialized");
        printer.setOnline();
        standIn.setSilent(true);
        assertFalse(printer.downloadFirmware(file.toString()), "no reply");
    }

    // ------------------------------------------------------------------ settings

    @Test
    void settingsSendTheirCommands() throws Exception {
        online();
        int before = since(0).size();
        printer.setPrintSpeed(4);
        printer.setPrintDensity(6);
        printer.setLabelSeparartionTolerance(12);
        // The density command is preceded by "SetDarkPrint /", and a tolerance of 12 is sent as 96
        // (12 × 8).
        assertEquals(List.of("SetPrintSpeed 4", "SetDarkPrint /", "SetDarkPrint 6", "LabelSeparationTolerance 016 96"),
            since(before));
    }

    // ------------------------------------------------------------------ simulation

    @Test
    void simulatedPrintsAreDrawnShownAndCountedWithoutAPort() throws Exception {
        listen(new UnicornPrinter(dir.resolve("COM5").toString())).simulatePrinters();   // no stand-in, no port
        printer.setOnline();
        assertTrue(printer.isOnline());
        printer.setInitialized(true);
        printer.setStock(new LabelStock(600, 400));
        printer.print(new Label("sim", 2, new Text("Simulated", 10, 10, "SansSerif", 24)));
        printer.print(new Label("sim", 1, new Text("Again", 10, 10, "SansSerif", 24)));

        assertTrue(printer.isInitialized());
        // Quantity 2 fires old values 1 and 0, and the single reprint fires 0 again.
        assertEquals(List.of("label.printed 1->true", "label.printed 0->true", "label.printed 0->true"),
            eventsNamed("label.printed"));
        // Drawn: set bits show white in the bitmap itself.
        assertTrue(144 * 32 - blackIn(printer.graphicsBitmap.getImage(), 56, 8, 200, 40) > 50, "drawn");
        assertTrue(frameTitled("Preview Label: sim").isVisible());
        printer.showImage(printer.graphicsBitmap.getImage());
        assertTrue(frameTitled("Image").isVisible());
        // clearSimulatePrinters leaves the printer offline, since no real port was ever opened.
        printer.clearSimulatePrinters();
        assertFalse(printer.isOnline(), "no port was opened");
        for (Frame f : Frame.getFrames()) f.dispose();
    }

    static Frame frameTitled(String title) {
        // Returns the first visible frame with the exact title, or fails the test when none is
        // found.
        for (Frame f : Frame.getFrames()) if (title.equals(f.getTitle()) && f.isVisible()) return f;
        throw new AssertionError("no window " + title);   // other tests' windows stay listed once disposed
    }
}
