package com.mt.genx.labelprinter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mt.genx.labelprinter.label.BarcodeNode;
import com.mt.genx.labelprinter.label.GraphicsNode;

import example.LabelExample.Barcode;
import example.LabelExample.Graphic;
import example.LabelExample.Label;
import example.LabelExample.LabelStock;
import example.LabelExample.Text;

import java.awt.Frame;
import java.awt.image.DataBufferByte;
import java.beans.PropertyChangeEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.PrinterStandIn;

/**
 * UCTPrinter's jobs through its public calls, the USB driver and the uct stand-in.
 */
class UCTPrinterTest {

    @TempDir
    Path dir;
    private PrinterStandIn standin;
    private UCTPrinter printer;
    /**
     * A copy-on-write list lets the test read events while the printer adds them from another
     * thread, for example the sensorblocked event that await polls for.
     */
    private final List<PropertyChangeEvent> events = new CopyOnWriteArrayList<>();

    @BeforeEach
    void start() throws Exception {
        standin = new PrinterStandIn("uct", dir.resolve("usb0").toString());
        printer = new UCTPrinter(standin.port());
        printer.addPropertyChangeListener(events::add);
    }

    @AfterEach
    void stop() {
        printer.setOffline();
        standin.close();
    }

    /** Online, then the stock set, as a caller does; the stand-in's log starts afresh. */
    private LabelStock online(boolean continuous, boolean stripped) throws Exception {
        printer.setOnline();
        LabelStock stock = new LabelStock(600, 400);
        stock.continuous = continuous;
        stock.stripped = stripped;
        printer.setStock(stock);
        return stock;
    }

    /**
     * The label has a text line, a UPC barcode 100 units high and a box, printed quantity times.
     */
    private static Label label(int quantity) {
        Barcode barcode = new Barcode(BarcodeNode.TYPE_UPC, "01234567890", 40, 120);
        barcode.height = 100;
        return new Label("example", quantity, new Text("Fresh bread", 40, 40, "SansSerif", 24), barcode,
            new Graphic(GraphicsNode.G_BOX, 20, 20, 520, 300));
    }

    /**
     * Returns a subList view of commands() from index from to the end, so a test can skip the
     * entries logged by earlier setup.
     */
    private List<String> after(int from) {
        List<String> c = standin.commands();
        return c.subList(from, c.size());
    }

    /**
     * Polls every 50 ms for up to 5 seconds and returns quietly on timeout, so the assertion that
     * follows reports any failure.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; )
            Thread.sleep(50);
    }

    private long printed() {
        // Counts only label.printed events; other property changes in the same list are ignored.
        return events.stream().filter(e -> e.getPropertyName().equals("labelprinter.label.printed")).count();
    }

    @Test
    void goesOnlineWithItsSettingsResetsAndGoesOffline() throws Exception {
        printer.setOnline();
        assertTrue(printer.isOnline() && printer.isInitialized());
        assertEquals(List.of("InitializePrinter 0", "SetDarkPrint 8", "SetPrintSpeed 0", "MeasureLabel", "GetLabelLength"),
            standin.commands());
        assertEquals(400, printer.currentLength);

        LabelStock stock = new LabelStock(600, 400);
        stock.continuous = true;
        stock.peelOff = 10;
        printer.setStock(stock);
        int n = standin.commands().size();
        // With continuous stock and a peelOff of 10, the reset replays the whole setup, and the
        // positional offset comes out as 8 (10 × 0.8).
        printer.resetPrinter();
        assertEquals(List.of("InitializePrinter 2", "SetDarkPrint 8", "SetPrintSpeed 0", "SetPositionalOffset 8",
            "SetLabelRemovalMonitor 0", "GetLabelLength"), after(n));
        assertTrue(printer.isInitialized());

        printer.setOffline();
        assertFalse(printer.isOnline() || printer.isInitialized());
        // After setOffline, printing is refused with a malfunction rather than being queued.
        assertThrows(PrinterMalfunctionException.class, () -> printer.print(label(1)));
    }

    @Test
    void setsStockModeAndConfig() throws Exception {
        LabelStock stock = online(false, true);
        stock.peelOff = 20;
        printer.sendPrinterConfig();
        printer.setGraphicMode(true);
        // A peelOff of 20 is sent as offset 16, and stripped stock switches the label removal
        // monitor to 1.
        assertEquals(List.of("InitializePrinter 0", "SetPositionalOffset 16", "SetLabelRemovalMonitor 1", "GetLabelLength",
            "InitializePrinter 2"), after(5));
    }

    @Test
    void loadsLabelsAndReportsEndOfPaper() throws Exception {
        online(false, false);
        int n = standin.commands().size();
        printer.loadLabels();
        // loadLabels sends the stock settings, feeds a label and reads the sensor, then sends the
        // stock settings again.
        assertEquals(List.of("SetPositionalOffset 0", "SetLabelRemovalMonitor 0", "GetLabelLength", "LabelFeed",
            "ReadSensorStatus", "SetPositionalOffset 0", "SetLabelRemovalMonitor 0", "GetLabelLength"), after(n));
        printer.loadLabelsCheckForLowStock();
        printer.CheckForLowStock();   // the USB port status reads no paper out on a pseudo-terminal

        standin.setPaperOut(true);
        assertThrows(LowStockException.class, printer::loadLabelsCheckForLowStock);
        assertTrue(printer.isInitialized());
    }

    @Test
    void printsTheLabelInAQuantity() throws Exception {
        online(false, false);
        Label label = label(2);
        printer.print(label);

        // Quantity 2 prepares and prints two full labels; the 28800-byte bitmap is 400 rows of 72
        // bytes, which is 576 dots / 8.
        assertEquals(2, standin.printedCount());
        assertEquals(2, standin.commands().stream().filter(c -> c.equals("PrepareBitmap 576 400")).count());
        assertTrue(standin.commands().contains("Bitmap 28800"));
        // The old value of each label.printed event is the number of copies still to print: 1
        // after the first copy, 0 after the last.
        assertEquals(List.of(1, 0), events.stream().filter(e -> e.getPropertyName().equals("labelprinter.label.printed"))
            .map(PropertyChangeEvent::getOldValue).toList());
        // The stand-in's label holds the rendered rows (set bits black), then blank rows up to 400.
        byte[] sent = standin.labels().get(1).getRaster().getDataBuffer() instanceof DataBufferByte d ? d.getData() : null;
        byte[] drawn = printer.graphicsBitmap.getBitmap();
        byte[] expected = new byte[400 * 72];
        // Drawn bytes are inverted for the wire; rows past the drawn length are padded with ~0,
        // that is 0xFF, so they are blank.
        for (int i = 0; i < expected.length; i++)
            expected[i] = (byte) ~(i < drawn.length ? drawn[i] : 0);
        assertArrayEquals(expected, sent);
        // text, barcode and box all drew rows
        for (int row : new int[] { 16, 40, 140 })
            assertTrue(nonBlank(drawn, row), "row " + row);
    }

    /**
     * Counts the set bits in bytes 10 to 57 of a 72-byte row (dots 80 to 463); a row counts as
     * drawn with more than 4 black dots.
     */
    private static boolean nonBlank(byte[] bitmap, int row) {
        int black = 0;
        for (int i = row * 72 + 10; i < row * 72 + 58; i++)
            black += Integer.bitCount(bitmap[i] & 0xFF);
        return black > 4;
    }

    @Test
    void promptsToTearOffContinuousStockAndCancels() throws Exception {
        online(true, false);
        // The system property turns on the tear-off prompt for continuous stock; it is global, so
        // the finally block clears it for other tests.
        System.setProperty("Print.Continuous.StockPrompt", "true");
        try {
            // With quantity 3, the first copy prints and then the prompt throws, with
            // labelWasPrinted true; printContinue prints the second copy and throws again.
            LabelNotTakenException e = assertThrows(LabelNotTakenException.class, () -> printer.print(label(3)));
            assertTrue(e.labelWasPrinted());
            assertThrows(LabelNotTakenException.class, printer::printContinue);
            assertEquals(2, standin.printedCount());
            // On continuous stock the bitmap is prepared with 320 rows, not the 400 used for gap
            // stock.
            assertTrue(standin.commands().contains("PrepareBitmap 576 320"));
            // After cancelPrinting, printContinue prints nothing more, so the count and the events
            // stay at 2.
            printer.cancelPrinting();
            printer.printContinue();
            assertEquals(2, standin.printedCount());
            assertEquals(2, printed());
        } finally {
            System.clearProperty("Print.Continuous.StockPrompt");
        }
    }

    @Test
    void promptsBetweenCopiesButNotAfterTheLast() throws Exception {
        online(true, false);
        System.setProperty("Print.Continuous.StockPrompt", "true");
        try {
            // With quantity 2, the prompt comes after the first copy only; printContinue prints
            // the last copy without throwing.
            assertThrows(LabelNotTakenException.class, () -> printer.print(label(2)));
            printer.printContinue();
            assertEquals(2, standin.printedCount());
        } finally {
            System.clearProperty("Print.Continuous.StockPrompt");
        }
    }

    @Test
    void aLabelWhosePrepareIsRefusedIsNotCountedAsPrinted() throws Exception {
        online(false, false);
        printer.print(label(1));
        standin.nakNext();
        assertThrows(PrinterMalfunctionException.class, () -> printer.print(label(1)));
        assertEquals(1, standin.printedCount());
        assertEquals(1, printed());
    }

    /** A two-line text field that may hold allergen tags. */
    private static Text tagged(String data) {
        Text text = new Text(data, 40, 40, "SansSerif", 24);
        // Height 2 lets the text wrap onto a second line, and allergenTags makes the printer read
        // the <<...>> and <_..._> marks.
        text.height = 2;
        text.allergenTags = true;
        return text;
    }

    /** The first rows of the drawn label holding only this text (its first line). */
    private byte[] firstLine(Text text) throws Exception {
        printer.print(new Label("tags", 1, text));
        // Keeps the first 56 rows of 72 bytes, which covers the first line only, so the two labels
        // can be compared on that line alone.
        return Arrays.copyOf(printer.graphicsBitmap.getBitmap(), 56 * 72);
    }

    @Test
    void aTagOpenedOnAWrappedLineMarksTheLineFromTheTagOn() throws Exception {
        online(false, false);
        // A tag opened on the first line and closed on the second must mark the first line just as
        // a tag closed on that line would.
        assertArrayEquals(firstLine(tagged("aaaa <<bbbb>>\ncccc")), firstLine(tagged("aaaa <<bbbb\ncccc>>")));
        assertArrayEquals(firstLine(tagged("aaaa <_bbbb_>\ncccc")), firstLine(tagged("aaaa <_bbbb\ncccc_>")));
    }

    @Test
    void aFieldNarrowerThanOneCharacterStillWraps() throws Exception {
        online(false, false);
        Text narrow = new Text("ab", 40, 40, "SansSerif", 24);
        narrow.height = 3;
        narrow.width = 5;
        // Width 5 is narrower than any character; the preemptive timeout fails the test if
        // wrapping never ends, and one label must still print.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> printer.print(new Label("narrow", 1, narrow)));
        assertEquals(1, standin.printedCount());
    }

    @Test
    void labelNotTakenOnStrippedStockUntilTaken() throws Exception {
        online(false, true);
        standin.setStripped(true);
        assertThrows(LabelNotTakenException.class, () -> printer.print(label(2)));
        assertEquals(1, standin.printedCount());

        standin.takeLabel();
        // Taking the label clears the sensor asynchronously; the first sensorblocked event must go
        // from true to false.
        await(() -> events.stream().anyMatch(e -> e.getPropertyName().equals("labelprinter.sensorblocked")));
        PropertyChangeEvent cleared = events.stream().filter(e -> e.getPropertyName().equals("labelprinter.sensorblocked"))
            .findFirst().orElseThrow();
        assertEquals(List.of(true, false), List.of(cleared.getOldValue(), cleared.getNewValue()));

        // Once the label is taken, printContinue prints the second copy and fires the second
        // label.printed event.
        printer.printContinue();
        assertEquals(2, standin.printedCount());
        assertEquals(2, printed());
    }

    @Test
    void serviceCalls() throws Exception {
        online(false, false);
        printer.printTest();
        assertFalse(printer.calibrateGapSensor());
        standin.setLabelNotTaken(true);
        assertTrue(printer.calibrateBothSensors());
        standin.setMeasure(480);
        assertEquals(60.0f, printer.measureLabel());
        standin.setMeasure(3000);
        assertEquals(0f, printer.measureLabel());
        standin.setFirmwareVersion("UCT V02.03.4");
        assertEquals("UCT V02.03.4", printer.getFirmwareVersion());
        printer.sensorSettings();

        Path firmware = Files.write(dir.resolve("fw.bin"), new byte[600]);
        // A 600-byte file is accepted and a missing file is rejected; the transfer finishes after
        // the call returns, so the test waits for FirmwareEnd 600.
        assertTrue(printer.downloadFirmware(firmware.toString()));
        assertFalse(printer.downloadFirmware(dir.resolve("none.bin").toString()));
        await(() -> standin.commands().contains("FirmwareEnd 600"));
        assertEquals(List.of("PrintTest", "PrintCalibrate", "PrintCalibrate", "MeasureLabel", "MeasureLabel",
            "GetFirmwareVersion", "GetSensorSettings", "FirmwareDownload", "FirmwarePage 0", "FirmwareEnd 600"), after(6));
        assertTrue(printer.isInitialized());
        printer.setOffline();
        // Once the printer is offline and no longer initialized, the download is refused.
        assertFalse(printer.downloadFirmware(firmware.toString()), "not initialized");
    }

    @Test
    void setsSpeedAndDensity() throws Exception {
        online(false, false);
        printer.setPrintSpeed(3);
        printer.setPrintDensity(12);
        // Each setter sends one command, and the getters report the values that were set.
        assertEquals(List.of("SetPrintSpeed 3", "SetDarkPrint 12"), after(6));
        assertEquals(3, printer.getPrintSpeed());
        assertEquals(12, printer.getPrintContrast());
    }

    @Test
    void simulatesWithoutAPort() throws Exception {
        UCTPrinter sim = new UCTPrinter(dir.resolve("none").toString());
        sim.addPropertyChangeListener(events::add);
        sim.simulatePrinters();
        sim.setOnline();
        sim.setInitialized(true);   // as the printer server marks it
        sim.setStock(new LabelStock(600, 400));
        sim.print(label(2));
        assertEquals(2, printed());
        // A simulated print opens a visible preview frame titled with the label name; all frames
        // are disposed so later tests start without them.
        assertTrue(Arrays.stream(Frame.getFrames()).anyMatch(f -> f.isVisible() && f.getTitle().equals("Preview Label: example")));
        Arrays.stream(Frame.getFrames()).forEach(Frame::dispose);
        assertEquals(List.of(), standin.commands());
    }
}
