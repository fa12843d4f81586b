package com.mt.genx.labelprinter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.LabelExample.Barcode;
import example.LabelExample.Graphic;
import example.LabelExample.Label;
import example.LabelExample.LabelStock;
import example.LabelExample.Picture;
import example.LabelExample.Text;

import com.mt.genx.labelprinter.label.BarcodeNode;
import com.mt.genx.labelprinter.label.GraphicsNode;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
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
 * UCTPrinterPW's jobs through its public calls, the USB driver and the uct stand-in.
 * The stand-in measures 400 rows, so a printed label is 400 rows of 640 dots.
 */
class UCTPrinterPWTest {

    @TempDir
    Path dir;
    private PrinterStandIn standin;
    private UCTPrinterPW printer;
    /**
     * Listeners may fire while a job runs after print() has returned; a copy-on-write list lets
     * them add while a test streams over it.
     */
    private final List<PropertyChangeEvent> events = new CopyOnWriteArrayList<>();

    @BeforeEach
    void start() throws Exception {
        standin = new PrinterStandIn("uct", dir.resolve("usblp0").toString());
    }

    @AfterEach
    void stop() {
        // Guarded because a test can fail before the field is set.
        if (printer != null) {
            printer.cancelPrinting();
            printer.setOffline();
        }
        standin.close();
    }

    /** A printer named name, with a listener, online. */
    private UCTPrinterPW online(String name, UCTPrinterPW p) throws Exception {
        // Stored in the field so teardown reaches it. The listener goes on before setOnline so the
        // online event itself is collected.
        printer = p;
        printer.setName(name);
        printer.addPropertyChangeListener(events::add);
        printer.setOnline();
        return printer;
    }

    private UCTPrinterPW online(String name) throws Exception {
        return online(name, new UCTPrinterPW(standin.port()));
    }

    private long count(String command) {
        // Exact match, so a count of "SetMotorSpeed 40" ignores other speeds.
        return standin.commands().stream().filter(c -> c.equals(command)).count();
    }

    private long events(String name) {
        return events.stream().filter(e -> e.getPropertyName().equals(name)).count();
    }

    private static LabelStock stock(boolean stripped) {
        LabelStock s = new LabelStock(600, 400);
        s.stripped = stripped;
        return s;
    }

    /** The printed labels, once the stand-in has taken in n of them (print() does not wait for it). */
    private List<BufferedImage> printed(int n) throws Exception {
        // until() gives up silently, so a short wait shows up as a failed size check rather than a
        // timeout.
        until(() -> standin.printedCount() >= n);
        return standin.labels();
    }

    private static void until(BooleanSupplier done) throws Exception {
        // At most 200 tries of 100 ms, about 20 seconds, and no exception when time runs out.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
            Thread.sleep(100);
    }

    /** Black dots of a printed label in the column range, over all rows. */
    private static int black(BufferedImage im, int x0, int x1) {
        int n = 0;
        for (int x = x0; x < x1; x++)
            for (int y = 0; y < im.getHeight(); y++)
                if ((im.getRGB(x, y) & 0xFFFFFF) == 0) n++;
        return n;
    }

    @Test
    void setOnlineInitializesAndReadsTheLength_resetReinitializes_setOffline() throws Exception {
        online("LabelPrinter");
        assertTrue(printer.isInitialized());
        // With no stock set yet, start-up sends only these five commands, in this order.
        assertEquals(List.of("InitializePrinter 0", "SetDarkPrint 8", "SetPrintSpeed 0", "MeasureLabel", "GetLabelLength"),
            standin.commands());
        assertEquals(1, events("labelprinter.printer.online"));

        printer.setStock(stock(true));
        printer.reset();
        assertTrue(printer.isInitialized() && printer.isOnline());
        // Index 6 skips the five start-up commands and the one after them, leaving only what reset
        // sent.
        List<String> again = standin.commands().subList(6, standin.commands().size());
        // With a stripped stock set, re-initialising also sends the offset, removal monitor and
        // format commands before reading the length.
        assertEquals(List.of("InitializePrinter 0", "SetDarkPrint 8", "SetPrintSpeed 0", "SetPositionalOffset 0",
            "SetLabelRemovalMonitor 1", "SetFormat 320", "GetLabelLength"), again);

        printer.setOffline();
        assertFalse(printer.isOnline() || printer.isInitialized());
    }

    @Test
    void printsAQuantityOfTheCallersLabelWithItsEvents() throws Exception {
        online("LabelPrinter");
        printer.setStock(stock(false));
        Barcode upc = new Barcode(BarcodeNode.TYPE_UPC, "01234567890", 40, 160);
        upc.height = 150;
        Label label = new Label("bread", 2, new Text("Fresh bread", 40, 40, "SansSerif", 24), upc,
            new Graphic(GraphicsNode.G_BOX, 20, 20, 520, 360));
        // Returns before the copies are printed; printed(2) waits for them.
        printer.print(label);

        assertEquals(2, printed(2).size());
        // One bitmap per copy: 640 × 400 dots at one bit each is 640 × 400 / 8 = 32000 bytes.
        assertEquals(2, count("PrepareBitmap 640 400"));
        assertEquals(2, count("Bitmap 32000"));
        BufferedImage im = printed(2).get(0);
        assertEquals(640, im.getWidth());
        assertEquals(400, im.getHeight());
        assertTrue(new File(standin.port() + "-label-1.png").isFile());
        // the stock is 480 dots wide, centred: dots 80-560; the box edges at 96 and 512
        assertEquals(0, black(im, 0, 90));
        assertTrue(black(im, 96, 97) > 250);
        assertTrue(black(im, 120, 300) > 2000, "text and barcode");
        // A quantity of 2 still raises each event once, so events are per job, not per copy.
        assertEquals(1, events("labelprinter.arm.applicator"));
        assertEquals(1, events("labelprinter.label.printed"));
    }

    @Test
    void promptsToTearOffBetweenCopiesButNotAfterTheLast() throws Exception {
        online("LabelPrinter");
        LabelStock continuous = stock(false);
        continuous.continuous = true;
        printer.setStock(continuous);
        // The system property turns on the tear-off prompt; the finally block clears it so later
        // tests print without it.
        System.setProperty("Print.Continuous.StockPrompt", "true");
        try {
            Label label = new Label("tear", 2, new Text("Tear off", 40, 40, "SansSerif", 24));
            // After the first copy, print() throws to ask for a tear-off, and printContinue()
            // prints the rest. printContinue() returns normally, so no prompt follows the last
            // copy.
            assertThrows(LabelNotTakenException.class, () -> printer.print(label));
            printer.printContinue();
            assertEquals(2, printed(2).size());
            assertEquals(1, events("labelprinter.arm.applicator"));
            assertEquals(1, events("labelprinter.label.printed"));
        } finally {
            System.clearProperty("Print.Continuous.StockPrompt");
        }
    }

    @Test
    void daygloCentresTheCallersImage() throws Exception {
        ByteArrayOutputStream bmp = new ByteArrayOutputStream();   // all black: printed inverted
        ImageIO.write(new BufferedImage(80, 40, BufferedImage.TYPE_BYTE_BINARY), "bmp", bmp);
        // The graphic name is overridden to null; the image comes from the bytes set below.
        Picture picture = new Picture("logo", 0, 20) {
            public String getLFGraphicName() { return null; }
        };
        picture.data = bmp.toByteArray();

        // Only the printer name differs here; under it, the picture is centred across the full
        // width and its x of 0 is not used.
        online("DaygloPrinter");
        printer.setStock(stock(false));
        printer.print(new Label("dayglo", 1, picture));
        BufferedImage im = printed(1).get(0);
        assertEquals(0, black(im, 0, 280) + black(im, 360, 640));
        // The expected count is 80 × 40 = 3200 black dots.
        assertEquals(80 * 40, black(im, 280, 360), "80 dots wide at (640 - 80) / 2");
    }

    @Test
    void bottomPrinterDrivesTheConveyorAndReportsALabelLeftOnIt() throws Exception {
        // The name and the extra constructor arguments make this a printer that runs the conveyor.
        online("BottomPrinter", new UCTPrinterPW(standin.port(), true, 0, 8));
        printer.setStock(stock(true));
        standin.setStripped(true);
        printer.setConveyorSpeed(20.0);
        printer.setLabelOffset(10.0);
        printer.conveyOnly();
        // conveyOnly sends a single command, so it sits right after the start-up commands and the
        // one that follows them.
        assertEquals(List.of("SetMotorSpeed 40"), standin.commands().subList(6, 7));

        printer.print(new Label("bottom", 2, new Text("Bottom", 40, 40, "SansSerif", 24)));
        // (400 + 680 + 80) * 50 / 200 / 2 - 75 = 70 for each label
        assertEquals(2, count("SetReleaseMode 2 070"));
        // This count includes the one sent by conveyOnly.
        assertEquals(3, count("SetMotorSpeed 40"));
        assertEquals(1, standin.printedCount(), "the second waits for the first to be taken");

        // The monitor raises this event on its own schedule, so the test waits for it.
        until(() -> events("labelprinter.bottom.label.needs.removed") > 0);
        assertEquals(1, events("labelprinter.bottom.label.needs.removed"));
        assertEquals(4, count("SetMotorSpeed 40"), "the conveyor is started again");

        standin.takeLabel();                // the second label prints and is taken too
        standin.takeLabel();
        assertEquals(2, standin.printedCount());
        // Status is counted after one pause and again after another; an unchanged count shows
        // polling stopped once the label was taken.
        Thread.sleep(1500);
        long polls = count("Status");
        Thread.sleep(1200);
        assertEquals(polls, count("Status"), "the monitor ends once the label is taken");
    }

    @Test
    void labelPresentAndStockChecks() throws Exception {
        online("LabelPrinter");
        printer.setStock(stock(true));
        standin.setLabelNotTaken(true);
        assertThrows(LabelNotTakenException.class, printer::CheckForLabelPresent);
        standin.takeLabel();
        printer.CheckForLabelPresent();

        // Marks where these calls start, so only their commands are compared.
        int from = standin.commands().size();
        printer.loadLabelsCheckForLowStock();
        printer.CheckForLowStock();
        printer.loadLabels();
        // Both loading calls end by sending the stock's setup again and rereading the label
        // length.
        assertEquals(List.of("LabelFeed", "ReadSensorStatus", "ReadSensorStatus",
            "SetPositionalOffset 0", "SetLabelRemovalMonitor 1", "SetFormat 320", "GetLabelLength",
            "LabelFeed", "ReadSensorStatus",
            "SetPositionalOffset 0", "SetLabelRemovalMonitor 1", "SetFormat 320", "GetLabelLength"),
            standin.commands().subList(from, standin.commands().size()));
    }

    @Test
    void service() throws Exception {
        online("LabelPrinter");
        printer.printTest();
        // The return value is true on failure, so false means the gap sensor calibrated.
        assertFalse(printer.calibrateGapSensor(), "calibrated without error");
        standin.setPaperOut(true);
        assertTrue(printer.calibrateBothSensors(), "gap sensor failed");
        standin.setPaperOut(false);
        standin.setMeasure(480);
        assertEquals(60.0f, printer.measureLabel());
        standin.setFirmwareVersion("PW V02.03.04");
        assertTrue(printer.getFirmwareVersion().startsWith("PW V02.03.04"));
        // Even an empty map sends a calibrate command, the last entry expected below.
        printer.reflashPrinter(Collections.emptyMap());
        // Index 5 skips the start-up commands, leaving the six service commands in call order.
        assertEquals(List.of("PrintTest", "PrintCalibrate", "PrintCalibrate", "MeasureLabel",
            "GetFirmwareVersion", "PrintCalibrate"), standin.commands().subList(5, 11));

        Path firmware = dir.resolve("firmware.hex");
        Files.writeString(firmware, "F".repeat(300));
        // Returns true before the transfer ends; 300 bytes go as one page, and the end command
        // carries the length.
        assertTrue(printer.downloadFirmware(firmware.toString()));
        until(() -> count("FirmwareEnd 300") > 0);
        assertEquals(List.of("FirmwareDownload", "FirmwarePage 0", "FirmwareEnd 300"),
            standin.commands().subList(11, standin.commands().size()));
    }

    @Test
    void settings() throws Exception {
        online("LabelPrinter");
        printer.setPrintSpeed(3);
        printer.setPrintDensity(12);
        // Each setter sends one command; the getters return the values that were set, and contrast
        // reads back the density.
        assertEquals(List.of("SetPrintSpeed 3", "SetDarkPrint 12"), standin.commands().subList(5, 7));
        assertEquals(3, printer.getPrintSpeed());
        assertEquals(12, printer.getPrintContrast());
    }

    @Test
    void simulationDrawsAndCountsWithoutThePort() throws Exception {
        printer = new UCTPrinterPW(standin.port());
        printer.addPropertyChangeListener(events::add);
        // Simulation is switched on before setOnline, so nothing reaches the port and no commands
        // are recorded.
        printer.simulatePrinters();
        printer.setOnline();
        printer.setStock(stock(false));
        // Set by hand, since no start-up commands ran to initialise it.
        printer.setInitialized(true);
        printer.print(new Label("sim", 1, new Text("Simulated", 40, 40, "SansSerif", 24)));
        assertEquals(1, events("labelprinter.arm.applicator"));
        // In simulation, one copy raises the printed event twice.
        assertEquals(2, events("labelprinter.label.printed"));
        assertEquals(List.of(), standin.commands());
        // The preview opens as a visible frame; it is disposed so later tests do not find it.
        Frame preview = Arrays.stream(Frame.getFrames()).filter(Frame::isVisible).findFirst().orElseThrow();
        assertEquals("Preview Label: sim", preview.getTitle());
        preview.dispose();

        // With simulation cleared, going online talks to the port, and the first recorded command
        // is the initialise command.
        printer.clearSimulatePrinters();
        printer.setOnline();
        assertEquals("InitializePrinter 0", standin.commands().get(0));
    }

    @Test
    void noReplyIsRetriedByTheStatusAndANakedMotorSpeedIsSentAgain() throws Exception {
        online("BottomPrinter");
        printer.setStock(stock(true));
        // With no replies, the check still returns normally after its Status tries.
        standin.setSilent(true);
        printer.CheckForLabelPresent();
        assertEquals(4, count("Status"), "four tries, then only logged");
        standin.setSilent(false);

        standin.nakNext();
        printer.conveyOnly();
        assertEquals(2, count("SetMotorSpeed 35"));
    }
}
