/*
 * Tests Native317LabelPrinter end to end over SerialDriver against a PrinterStandIn. The
 * PrinterStandIn listens on a port in a temporary directory and records each command by name, the
 * last label format and the images it holds. Every test gets a fresh printer, a fresh
 * PrinterStandIn and an online() call, and collects the printer's property-change events. Replies
 * and events arrive on another thread, so the tests poll with await instead of asserting at once.
 * The later tests feed the command classes and the async handler raw responses directly to check
 * their parsing.
 */
package com.mt.genx.labelprinter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mt.genx.labelprinter.label.BarcodeNode;
import com.mt.genx.labelprinter.label.GraphicsNode;
import com.mt.genx.util.comm.IllegalDeviceConfiguration;
import com.mt.genx.util.comm.Response;

import example.LabelExample.Barcode;
import example.LabelExample.Graphic;
import example.LabelExample.Label;
import example.LabelExample.LabelStock;
import example.LabelExample.Picture;
import example.LabelExample.Text;

import java.beans.PropertyChangeEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.PrinterStandIn;

/**
 * Native317LabelPrinter's jobs through its public calls, SerialDriver and the native317 stand-in.
 */
class Native317LabelPrinterTest {

    /**
     * JUnit gives each test a fresh directory, which holds both the port path and labelimages.
     */
    @TempDir
    Path dir;
    private PrinterStandIn standIn;
    private Native317LabelPrinter printer;
    private LabelStock stock = new LabelStock(600, 400);
    /**
     * Events are added from the driver's reader thread while the test thread reads them, hence a
     * copy-on-write list.
     */
    private final List<PropertyChangeEvent> events = new CopyOnWriteArrayList<>();
    private String userDir;

    @BeforeEach
    void start() throws Exception {
        // The port lives in the per-test directory, so no two tests share one.
        standIn = new PrinterStandIn("native317", dir.resolve("COM5").toString());
        printer = new Native317LabelPrinter(standIn.port());
        printer.addPropertyChangeListener(events::add);
        // Pictures come from labelimages/ under user.dir
        Files.createDirectories(dir.resolve("labelimages"));
        Files.write(dir.resolve("labelimages").resolve("logo.bmp"), bmp(16));
        userDir = System.getProperty("user.dir");
        // user.dir is switched so the printer finds labelimages/logo.bmp under the test directory;
        // stop restores it.
        System.setProperty("user.dir", dir.toString());
    }

    @AfterEach
    void stop() {
        System.setProperty("user.dir", userDir);
        // The printer goes offline before the PrinterStandIn closes its end of the port.
        printer.setOffline();
        standIn.close();
    }

    private void online() throws Exception {
        // online() runs setOnline and setStock. The tests count on these sending exactly two
        // commands, which is why they read commandsSince(2).
        printer.setOnline();
        printer.setStock(stock);
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls at most 250 times, 20 ms apart, about five seconds. It then checks once more so a
        // failure carries the message.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++)
            Thread.sleep(20);
        assertTrue(condition.getAsBoolean(), what);
    }

    private void awaitCommand(String command, int times) throws InterruptedException {
        // Passes at "at least times" because commands pile up over a test; the message lists all
        // commands.
        await(times + " x " + command + " in " + standIn.commands(),
            () -> standIn.commands().stream().filter(command::equals).count() >= times);
    }

    private List<String> commandsSince(int from) {
        List<String> all = standIn.commands();
        // The index is a count of commands taken earlier, so this yields what was sent after that
        // point.
        return all.subList(from, all.size());
    }

    private long count(String name) {
        return events.stream().filter(e -> e.getPropertyName().equals(name)).count();
    }

    /** A one-bit BMP, width x 8. */
    static byte[] bmp(int width) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // TYPE_BYTE_BINARY yields a one-bit image, the depth the printer's images are sent in.
        ImageIO.write(new BufferedImage(width, 8, BufferedImage.TYPE_BYTE_BINARY), "bmp", out);
        return out.toByteArray();
    }

    private static Text printerText(String data, int left, int top) {
        Text t = new Text(data, left, top, "SansSerif", 20);
        // Printer-font text is written into the format as a text record. Bitmap text, as the print
        // test shows, goes to the printer's RAM as an image named sample0, sample1 and so on.
        t.printerFont = true;
        return t;
    }

    private static Picture picture(String file) {
        // Every picture sits at 300,200 with size 20 x 10.
        Picture p = new Picture(file, 300, 200);
        p.width = 20;
        p.height = 10;
        return p;
    }

    // ---------------------------------------------------------------- the jobs

    @Test
    void setOnlineChecksTheSoftSwitchesEnablesFeedbackAndRetriesOnce() throws Exception {
        // The first GetPrinterSettings goes unanswered. The thread below waits until it has been
        // received and then lets the PrinterStandIn answer again, so the retry succeeds and two
        // GetPrinterSettings appear.
        standIn.setSilent(true);
        new Thread(() -> {
            try {
                awaitCommand("GetPrinterSettings", 1);
                standIn.setSilent(false);
            } catch (InterruptedException e) { }
        }).start();
        printer.setOnline();
        assertTrue(printer.isOnline());
        awaitCommand("EnableFeedback", 1);
        assertEquals(List.of("GetPrinterSettings", "GetPrinterSettings", "EnableFeedback"), standIn.commands());
        // 0x1E is the label-printed byte (see asyncHandlerEventBytes); an event here shows
        // setOnline installed the async handler.
        standIn.sendEvent(0x1E);   // the events handler is set
        await("label printed", () -> count("labelprinter.label.printed") == 1);
        printer.setOffline();
        assertFalse(printer.isOnline());

        // The two settings strings differ only at the switch each line names.
        standIn.setSettings("2934101001181111055011000106");   // switch 28 is ignored
        printer.setOnline();
        printer.setOffline();
        standIn.setSettings("2934101001181111055011000115");   // switch 27 differs
        assertThrows(IllegalDeviceConfiguration.class, printer::setOnline);
        // After a failed setOnline the printer is taken offline before the next try.
        printer.setOffline();
        standIn.setSilent(true);
        // With both tries unanswered, setOnline reports a configuration error rather than a
        // missing reply.
        assertThrows(IllegalDeviceConfiguration.class, printer::setOnline);
    }

    @Test
    void printsPrinterFontTextBitmapTextBarcodesBoxAndImageInAQuantity() throws Exception {
        online();
        printer.print(new Label("all", 3, printerText("Price", 40, 30), new Text("Fresh bread", 40, 80, "SansSerif", 24),
            new Barcode(BarcodeNode.TYPE_UPC, "01234567890", 40, 200), new Graphic(GraphicsNode.G_BOX, 20, 20, 520, 300),
            picture("logo.bmp")));
        // Quantity 3 makes the PrinterStandIn count three labels from one format.
        await("3 printed", () -> standIn.printedCount() == 3);
        String format = standIn.lastFormat();
        assertTrue(format.startsWith("D11\r1Q110000370" + "0040Price "), format);   // size 20 = font Q, y = 400 - 30
        assertTrue(format.contains("\r1Y11000"), format);
        // Image names are padded to 16 characters: "sample0" plus nine spaces, and "logo.bmp" plus
        // eight.
        assertTrue(format.contains("sample0         \rU\r"), format);
        assertTrue(format.contains("\r1B220010199004001234567890\r"), format);
        assertTrue(format.contains("\r1X1100000810020L001300\r"), format);   // the box's left side
        assertTrue(format.contains("logo.bmp        \r"), format);
        // The format ends with the quantity record, 3 as Q0003, and then X.
        assertTrue(format.endsWith("\rQ0003\rX\r"), format);
        for (String image : new String[] {"sample0", "logo.bmp"})
            assertNotNull(ImageIO.read(new ByteArrayInputStream(standIn.ramImages().get(image))), image);
        // The printer reports one label-printed event for each of the three labels.
        await("3 events", () -> count("labelprinter.label.printed") == 3);

        printer.print(new Label("ean", 1, new Barcode(BarcodeNode.TYPE_EAN, "4012345678901", 40, 200)));
        awaitCommand("PrintLabel", 2);
        // EAN and ITF barcodes start with their own record codes, unlike the UPC record asserted
        // above.
        assertTrue(standIn.lastFormat().contains("\r1F22001"), standIn.lastFormat());
        printer.print(new Label("itf", 1, new Barcode(BarcodeNode.TYPE_ITF, "12345678901231", 40, 200)));
        awaitCommand("PrintLabel", 3);
        assertTrue(standIn.lastFormat().contains("\r1D52001"), standIn.lastFormat());
    }

    @Test
    void reprintSendsOnlyTheChangedImageAndTheStoredFormat() throws Exception {
        online();
        printer.print(new Label("shop", 1, printerText("Price", 40, 30), new Text("Bread", 40, 80, "SansSerif", 24),
            new Text("Rye", 40, 140, "Serif", 24), new Barcode(BarcodeNode.TYPE_UPC, "01234567890", 40, 200)));
        awaitCommand("PrintLabel", 1);
        String first = standIn.lastFormat();
        // The second bitmap text, Rye, is held as sample1 because bitmap texts are numbered in
        // field order.
        byte[] rye = standIn.ramImages().get("sample1");
        int from = standIn.commands().size();

        // Same label name; only the Serif text and the barcode data change.
        printer.print(new Label("shop", 1, printerText("Price", 40, 30), new Text("Bread", 40, 80, "SansSerif", 24),
            new Text("Wheat", 40, 140, "Serif", 24), new Barcode(BarcodeNode.TYPE_UPC, "01234567899", 40, 200)));
        awaitCommand("PrintLabel", 2);
        List<String> sent = commandsSince(from);
        // A reprint first checks status, then resends only the changed image, sample1. There is no
        // ClearRAMImages, and the format is the stored one with the new barcode data.
        assertEquals("GetPrinterStatus", sent.get(0));
        assertEquals("ImageToRAM sample1 " + standIn.ramImages().get("sample1").length, sent.get(1));
        assertEquals(1, sent.stream().filter(c -> c.startsWith("ImageTo")).count(), sent.toString());
        assertFalse(sent.contains("ClearRAMImages"), sent.toString());
        assertFalse(Arrays.equals(rye, standIn.ramImages().get("sample1")));
        assertEquals(first.replace("01234567890", "01234567899"), standIn.lastFormat());

        Label two = new Label("two", 2, printerText("Price", 40, 30));
        printer.print(two);
        awaitCommand("PrintLabel", 3);
        two.quantity = 1;   // the stored format holds Q0002: sent whole again
        printer.print(two);
        awaitCommand("PrintLabel", 4);
        // The second print of two ends with Q0001, matching its new quantity.
        assertTrue(standIn.lastFormat().endsWith("\rQ0001\rX\r"), standIn.lastFormat());
    }

    @Test
    void everyBarcodeOfALabelIsPrintedAndReprinted() throws Exception {
        online();
        printer.print(new Label("codes", 1, new Barcode(BarcodeNode.TYPE_UPC, "01234567890", 40, 100),
            new Barcode(BarcodeNode.TYPE_EAN, "4012345678901", 40, 250)));
        awaitCommand("PrintLabel", 1);
        String first = standIn.lastFormat();
        // Both barcode records appear in field order before the closing U, the second one after
        // the first.
        assertTrue(first.contains("\r1B2200102990040" + "01234567890\r1F2200101490040" + "4012345678901\rU\r"), first);
        printer.print(new Label("codes", 1, new Barcode(BarcodeNode.TYPE_UPC, "01234567890", 40, 100),
            new Barcode(BarcodeNode.TYPE_EAN, "4099999999999", 40, 250)));
        awaitCommand("PrintLabel", 2);
        assertEquals(first.replace("4012345678901", "4099999999999"), standIn.lastFormat());
    }

    @Test
    void reprintReplacesABarcodeWhoseDataChangedLength() throws Exception {
        online();
        printer.print(new Label("itf", 1, printerText("Price", 40, 30), new Barcode(BarcodeNode.TYPE_ITF, "12345678901231", 40, 200)));
        awaitCommand("PrintLabel", 1);
        String first = standIn.lastFormat();
        printer.print(new Label("itf", 1, printerText("Price", 40, 30), new Barcode(BarcodeNode.TYPE_ITF, "123456", 40, 200)));
        awaitCommand("PrintLabel", 2);
        // The ITF data shrinks from 14 to 6 digits and the reprinted format carries the shorter
        // data in the same place.
        assertEquals(first.replace("12345678901231", "123456"), standIn.lastFormat());
    }

    @Test
    void reprintSendsChangedPrinterFontText() throws Exception {
        online();
        printer.print(new Label("p", 1, printerText("Price 1.00", 40, 30), new Text("Bread", 40, 80, "SansSerif", 24)));
        awaitCommand("PrintLabel", 1);
        String first = standIn.lastFormat();
        printer.print(new Label("p", 1, printerText("Price 2.00", 40, 30), new Text("Bread", 40, 80, "SansSerif", 24)));
        awaitCommand("PrintLabel", 2);
        // A change in printer-font text reaches the reprinted format.
        assertEquals(first.replace("Price 1.00", "Price 2.00"), standIn.lastFormat());
    }

    @Test
    void sendLabelCacheLabelAndPreFormatLabel() throws Exception {
        online();
        Label label = new Label("pre", 1, printerText("Price", 40, 30), new Text("Bread", 40, 80, "SansSerif", 24));
        // preFormatLabel raises the flag, and the print below lowers it again.
        printer.preFormatLabel(label);
        assertTrue(printer.getPreFormatPriceLabelFlag());
        printer.preFormatLabel(label);   // already formatted: nothing added
        printer.print(label);
        assertFalse(printer.getPreFormatPriceLabelFlag());
        awaitCommand("PrintLabel", 1);
        // The second preFormatLabel added nothing, so sample0 and Price each appear once.
        assertEquals(1, standIn.lastFormat().split("sample0", -1).length - 1, standIn.lastFormat());
        assertEquals(1, standIn.lastFormat().split("Price", -1).length - 1, standIn.lastFormat());

        // sendLabel sends the label's image without printing: sample0 reaches RAM a second time
        // and PrintLabel stays at one.
        printer.sendLabel(new Label("sent", 2, new Text("Rye", 40, 80, "SansSerif", 24)));
        await("Rye sent to RAM", () -> standIn.commands().stream().filter(c -> c.startsWith("ImageToRAM sample0")).count() >= 2);
        // cacheLabel sends a format but prints nothing.
        printer.cacheLabel(new Label("cached", 1, printerText("Cheese", 40, 30)));
        await("cached format", () -> standIn.lastFormat().contains("Cheese"));
        assertEquals(1, standIn.commands().stream().filter("PrintLabel"::equals).count());
        // An equal label (same name) prints from the cached format.
        printer.print(new Label("cached", 1, printerText("Cheese", 40, 30)));   // no resend
        awaitCommand("PrintLabel", 2);
        // Three RAM clears in all across the labels pre, sent and cached; the reprint of cached
        // adds none.
        assertEquals(3, standIn.commands().stream().filter("ClearRAMImages"::equals).count());
    }

    @Test
    void printerEventsReachTheListenersAndResetClearsTheCachedLabel() throws Exception {
        online();
        // Stripped stock must be set both on the stock and on the PrinterStandIn for it to report
        // a waiting label.
        stock.stripped = true;
        standIn.setStripped(true);
        Label label = new Label("ev", 1, new Text("Bread", 40, 80, "SansSerif", 24));
        printer.print(label);
        // On stripped stock the printed label blocks the sensor until it is taken.
        await("printed, blocked", () -> count("labelprinter.label.printed") == 1 && printer.isSensorBlocked());
        standIn.takeLabel();
        await("cleared", () -> !printer.isSensorBlocked());
        standIn.setPaperOut(true);
        // With paper out, event byte 0x18 raises one low-stock event and one printer-error event.
        standIn.sendEvent(0x18);
        await("low stock, error", () -> count("labelprinter.lowstock") == 1 && count("labelprinter.printererror") == 1);
        standIn.setPaperOut(false);
        // The sensor-blocked events carry exactly one block and one release, in that order.
        assertEquals(List.of(Boolean.TRUE, Boolean.FALSE), events.stream()
            .filter(e -> e.getPropertyName().equals("labelprinter.sensorblocked")).map(e -> e.getNewValue()).toList());

        standIn.sendEvent('R');   // the printer was reset: feedback on again, the cached label is gone
        awaitCommand("EnableFeedback", 3);
        int from = standIn.commands().size();
        printer.print(label);
        awaitCommand("PrintLabel", 2);
        // After the reset the cached label is gone, so the next print starts over with
        // ClearRAMImages.
        assertTrue(commandsSince(from).contains("ClearRAMImages"), commandsSince(from).toString());
    }

    @Test
    void statusErrorsBeforePrinting() throws Exception {
        online();
        Label label = new Label("st", 1, printerText("Price", 40, 30));
        standIn.setPaperOut(true);
        // Status is checked before every print. Paper out throws LowStockException, and the hot
        // head and label-length errors throw PrinterMalfunctionException.
        assertThrows(LowStockException.class, () -> printer.print(label));
        standIn.setPaperOut(false);
        standIn.setHeadTooHot(true);
        assertThrows(PrinterMalfunctionException.class, () -> printer.print(label));
        standIn.setHeadTooHot(false);
        standIn.setLabelLengthError(true);
        assertThrows(PrinterMalfunctionException.class, () -> printer.print(label));
        standIn.setLabelLengthError(false);
        standIn.setLabelNotTaken(true);
        printer.print(label);   // label present is ignored on unstripped stock
        stock.stripped = true;
        // Once the stock is stripped, a label still present blocks the print.
        assertThrows(LabelNotTakenException.class, () -> printer.print(label));
        standIn.setLabelNotTaken(false);
        standIn.setSilent(true);
        // An unanswered status check on stripped stock is taken as a label not taken.
        assertThrows(LabelNotTakenException.class, () -> printer.print(label));
        stock.stripped = false;
        // The same silence on unstripped stock is reported as a malfunction.
        assertThrows(PrinterMalfunctionException.class, () -> printer.sendLabel(label));
        // Seven status checks, one for each print or sendLabel call in this test. Only the print
        // on unstripped stock got through to a format.
        awaitCommand("GetPrinterStatus", 7);
        assertEquals(1, standIn.commands().stream().filter(c -> c.startsWith("LabelFormat")).count());
    }

    @Test
    void sendLabelUnansweredOnStrippedStockLeavesLaterStatusChecksOn() throws Exception {
        online();
        stock.stripped = true;
        Label label = new Label("st", 1, printerText("Price", 40, 30));
        standIn.setSilent(true);
        // sendLabel on stripped stock with no status reply throws LabelNotTakenException.
        assertThrows(LabelNotTakenException.class, () -> printer.sendLabel(label));
        standIn.setSilent(false);
        standIn.setHeadTooHot(true);
        // The next print still checks status and reports the hot head, so the unanswered check
        // left status checks on.
        assertThrows(PrinterMalfunctionException.class, () -> printer.print(label));
    }

    @Test
    void sendGraphicImagesSendsTheMissingOnesToFlashAndReflashSendsAll() throws Exception {
        online();
        // A raw HashMap of name to BMP bytes, as sendGraphicImages takes it.
        HashMap images = new HashMap();
        images.put("logo.bmp", bmp(16));
        images.put("a very long image name", bmp(24));
        // With no images stored the flash is cleared first. Then each image is sent and followed
        // by TestFlashMemoryBlock, two in all.
        printer.sendGraphicImages(images);   // the printer holds none: flash cleared, all sent
        List<String> sent = commandsSince(2);
        assertEquals(List.of("GetListOfStoredGraphicImages", "ClearFlashImages"), sent.subList(0, 2));
        assertEquals(2, sent.stream().filter("TestFlashMemoryBlock"::equals).count(), sent.toString());
        assertEquals(2, standIn.flashImages().size());

        standIn.setStoredImages("logo.bmp");
        int from = standIn.commands().size();
        printer.sendGraphicImages(images);
        // Only the missing image is sent. Its name is cut to 16 characters, "a very long imag",
        // and the list is fetched again afterwards.
        assertEquals(List.of("GetListOfStoredGraphicImages", "ImageToFlash a very long imag " + bmp(24).length,
            "TestFlashMemoryBlock", "GetListOfStoredGraphicImages"), commandsSince(from));
        assertEquals(2, standIn.flashImages().size());

        printer.print(new Label("pic", 1, picture("logo.bmp")));   // in flash: not sent again
        awaitCommand("PrintLabel", 1);
        // A picture found in flash is never sent to RAM.
        assertFalse(standIn.commands().stream().anyMatch(c -> c.startsWith("ImageToRAM")), standIn.commands().toString());

        from = standIn.commands().size();
        printer.reflashPrinter(images);
        // reflashPrinter clears flash and sends every image, whatever is stored.
        assertEquals("ClearFlashImages", commandsSince(from).get(0));
        assertEquals(2, commandsSince(from).stream().filter("TestFlashMemoryBlock"::equals).count());
        assertEquals(2, standIn.flashImages().size());
    }

    @Test
    void cancelResetLoadLabelsAndTheBottomPrintersConveyor() throws Exception {
        online();
        printer.cancelPrinting();
        printer.reset();
        // The printer's reset is followed by feedback being switched on again.
        awaitCommand("EnableFeedback", 2);   // after the printer's R
        printer.loadLabels();
        awaitCommand("ClearRAMImages", 1);
        // loadLabels gets a status check, metric mode, feedback, the label settings and a
        // two-record format, then prints and clears RAM images.
        assertEquals(List.of("CancelPrinting", "Reset", "EnableFeedback", "GetPrinterStatus", "MetricMode", "EnableFeedback",
            "LabelSetting c0000", "LabelSetting M0424", "LabelSetting O0000", "LabelSetting f000", "LabelSetting V010400024",
            "LabelFormat 2 records, quantity 1", "PrintLabel", "ClearRAMImages"), commandsSince(2));

        // Under the name BottomPrinter a print sends a conveyor speed, and conveyOnly sends speed
        // 000.
        printer.setName("BottomPrinter");
        printer.setConveyorSpeed(Double.valueOf(20.0));
        printer.print(new Label("bottom", 1, printerText("Price", 40, 30)));
        awaitCommand("ConveyorSpeed 040", 1);
        printer.conveyOnly();
        awaitCommand("ConveyorSpeed 000", 1);
    }

    // ---------------------------------------------------------------- the rules they rest on

    @Test
    void formatRecordsForTextLinesBarcodesAndGraphics() throws Exception {
        online();
        // A 1200-dot-wide stock lets the filled box go past 999 dots.
        stock = new LabelStock(1200, 400);
        printer.setStock(stock);
        Text twoLines = printerText("Line one\nLine two", 40, 30);
        // Two lines of height 2 give two text records, one for each line.
        twoLines.height = 2;
        twoLines.font = 13;
        Text vertical = printerText("Up", 100, 30);
        vertical.direction = 1;
        vertical.font = 13;
        vertical.width = 6;
        vertical.justification = 2;
        Text tooLong = printerText("Far too long", 100, 130);
        // "Far too long" does not fit a width of 5 and comes out as five asterisks.
        tooLong.width = 5;
        Text centred = printerText("ab", 100, 160);
        centred.width = 5;
        // Justification 1 centres "ab" in width 5 as two spaces, ab and one space.
        centred.justification = 1;
        Barcode up = new Barcode(BarcodeNode.TYPE_UPC, "01234567890", 200, 100);
        up.direction = 1;
        printer.sendLabel(new Label("records", 1, twoLines, vertical, tooLong, centred, up,
            new Graphic(GraphicsNode.G_HORIZONTAL_LINE, 10, 50, 300, 2), new Graphic(GraphicsNode.G_VERTICAL_LINE, 10, 50, 3, 100),
            new Graphic(GraphicsNode.G_FILLED_BOX, 0, 300, 1100, 20)));
        await("format", () -> standIn.lastFormat() != null);
        List<String> records = List.of(standIn.lastFormat().split("\r"));
        // The 1100-wide filled box becomes two records, 999 wide at 0 and 101 wide at 999, since
        // 999 + 101 = 1100.
        assertEquals(List.of("D11", "1Q1100003460040Line one" + " ".repeat(47), "1Q1100003160040Line two" + " ".repeat(47),
            "4Q1100003700124    Up", "1Q1100002700100*****", "1Q1100002400100  ab ", "U", "4B220010300020101234567890", "U", "U",
            "1X1100003510010L300001", "1X1100002510010L001100", "1X1100000810000L999020", "1X1100000810999L101020", "U", "Q0001", "X"),
            records);
    }

    @Test
    void getPrinterSettingsComparesAllButTheIgnoredSwitchesAndSwitches7And11() {
        for (int sw = 1; sw <= 28; sw++) {
            char[] settings = PrinterStandIn.DEFAULT_SETTINGS.toCharArray();
            // Each pass changes one switch by one digit, with '9' going to '8', leaving the others
            // at their defaults.
            settings[sw - 1] = settings[sw - 1] == '9' ? '8' : (char) (settings[sw - 1] + 1);
            GetPrinterSettings cmd = new GetPrinterSettings();
            assertTrue(cmd.processResponse(new Response(new String(settings).getBytes())));
            // Only switches 1 to 4, 12, 18, 26 and 27 count as an error.
            assertEquals(List.of(1, 2, 3, 4, 12, 18, 26, 27).contains(sw), cmd.isError(), "switch " + sw);
        }
        GetPrinterSettings cmd = new GetPrinterSettings();
        // The same command is reused, so each response sets the error state anew.
        cmd.processResponse(new Response("2934101".getBytes()));
        assertTrue(cmd.isError(), "too short to read");
        cmd.processResponse(new Response((PrinterStandIn.DEFAULT_SETTINGS + "99").getBytes()));
        assertFalse(cmd.isError(), "past switch 28 nothing is compared");
    }

    @Test
    void getPrinterStatusCodes() {
        // The lowercase "e12" counts as a malfunction. An unknown code (E99) and an empty reply
        // raise no error.
        Object[][] cases = {{"E00", null}, {"E10", LabelNotTakenException.class}, {"e12", PrinterMalfunctionException.class},
            {"E14", PrinterMalfunctionException.class}, {"E99", null}, {"", null}};
        GetPrinterStatus status = new GetPrinterStatus();
        for (Object[] c : cases) {
            status.processResponse(new Response(((String) c[0]).getBytes()));
            assertEquals(c[1] != null, status.isError(), (String) c[0]);
            if (c[1] != null)
                assertEquals(c[1], status.getError().getClass(), (String) c[0]);
        }
    }

    @Test
    void storedGraphicImagesListSkipsTheModuleLineAndEndsAtMemoryAvailable() {
        GetListOfStoredGraphicImages cmd = new GetListOfStoredGraphicImages();
        // The MODULE line and the empty line are skipped. Names keep their trailing spaces, and
        // reading stops at MEMORY AVAILABLE, so "late" is dropped.
        cmd.processResponse(new Response("MODULE A\r\rlogo            \rbadge\rMEMORY AVAILABLE 0001024\rlate\r".getBytes()));
        assertEquals(List.of("logo            ", "badge"), cmd.getList());
    }

    @Test
    void asyncHandlerEventBytes() {
        Label label = new Label("cached", 1);
        // label2print is set directly so the test can see whether the handler clears it.
        printer.label2print = label;
        AsnycHandler handler = new AsnycHandler(printer);
        // The bytes give five events in byte order: 0x1E printed, 0x1C and 0x1D sensor blocked,
        // 0x19 low stock, 0x18 error. 0x1F, T, 0x11 and E01 raise none.
        handler.processResponse(new Response(new byte[] {0x1E, 0x1C, 0x1D, 0x19, 0x18, 0x1F, 'T', 0x11, 'E', '0', '1', '\r'}));
        assertEquals(List.of("labelprinter.label.printed", "labelprinter.sensorblocked", "labelprinter.sensorblocked",
            "labelprinter.lowstock", "labelprinter.printererror"), events.stream().map(e -> e.getPropertyName()).toList());
        assertEquals(label, printer.label2print, "no reset among them");
        handler.processResponse(new Response(new byte[] {'R'}));
        assertEquals(null, printer.label2print);
        printer.label2print = label;
        handler.processResponse(new Response(new byte[] {'7'}));   // unknown: taken as a reset
        assertEquals(null, printer.label2print);
    }
}
