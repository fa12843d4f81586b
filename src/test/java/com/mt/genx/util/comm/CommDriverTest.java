/*
 * Runs SerialDriver, ParallelDriver and UsbDriver against a pseudo-terminal pair made by socat,
 * which must be on the path. The driver opens one end by its link path through a SerialDevice, and
 * the test reads and writes the other end through a RandomAccessFile. sendCommand blocks until a
 * reply comes, so replies come from a background thread that first reads the command. close()
 * shuts the driver, then the peer, then socat.
 */
package com.mt.genx.util.comm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mt.genx.labelprinter.AsnycHandler;
import com.mt.genx.labelprinter.GetPrinterStatus;
import com.mt.genx.labelprinter.LowStockException;
import com.mt.genx.labelprinter.Native317LabelPrinter;
import com.mt.genx.labelprinter.unicorn.command.UnicornDeleteBitmaps;
import com.mt.genx.labelprinter.unicorn.command.UnicornSetDarkPrint;
import com.mt.genx.labelprinter.unicorn.command.UnicornStatus;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives each driver against the other end of a socat pseudo-terminal pair.
 */
class CommDriverTest {

    /**
     * A new folder for each test holds both pty links.
     */
    @TempDir
    Path dir;
    private Process socat;
    private RandomAccessFile peer;
    private CommDriver driver;

    /** Makes the pair: the driver opens dir/name, the test holds dir/peer. */
    private SerialDevice device(String name) throws Exception {
        Path port = dir.resolve(name), other = dir.resolve("peer");
        // raw with echo=0 passes bytes through unchanged and does not echo the driver's writes
        // back. link= makes each end reachable at a fixed path.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + other)
            .redirectErrorStream(true).start();
        // socat creates the links after it starts, so this polls up to 100 x 20 ms = 2 s before
        // opening the peer.
        for (int i = 0; i < 100 && !(Files.exists(port) && Files.exists(other)); i++)
            Thread.sleep(20);
        peer = new RandomAccessFile(other.toFile(), "rw");
        // setSerialPort does nothing, so the driver always opens the link path.
        return new SerialDevice() {
            public String getName() { return "printer"; }
            public String getSerialPort() { return port.toString(); }
            public void setSerialPort(String p) { }
            public void setOnline() { }
            public void setOffline() { }
            public boolean isOnline() { return true; }
        };
    }

    /** n bytes from the peer, or what came of them within 5 s. */
    private byte[] read(int n) throws IOException, InterruptedException {
        // The stream is left open, since closing it would close the descriptor that peer shares.
        FileInputStream stream = new FileInputStream(peer.getFD());
        // Waits up to 250 x 20 ms = 5 s for n bytes, then reads only what is there. Bytes that
        // never came stay zero.
        for (int i = 0; i < 250 && stream.available() < n; i++)
            Thread.sleep(20);
        byte[] got = new byte[n];
        stream.read(got, 0, Math.min(n, stream.available()));
        return got;
    }

    /** The peer takes a command of the given length, then sends the reply. */
    private void answer(int length, byte[] reply) {
        // Exceptions are swallowed, so a failed exchange surfaces only as the test's own assertion
        // or as NoResponseFromDeviceException.
        new Thread(() -> {
            try {
                read(length);
                peer.write(reply);
            } catch (IOException | InterruptedException ex) { }
        }).start();
    }

    @AfterEach
    void close() throws Exception {
        // The driver is closed before the pty goes away. socat gets 2 s to exit and is then
        // killed.
        if (driver != null) driver.close();
        if (peer != null) peer.close();
        if (socat != null) socat.destroy();
        if (socat != null && !socat.waitFor(2, TimeUnit.SECONDS)) socat.destroyForcibly().waitFor(2, TimeUnit.SECONDS);
    }

    @Test
    void serialDriverReadsRepliesByCountAndSteps() throws Exception {
        driver = new SerialDriver(device("COM7"), 115200, 8, 1, 0);
        driver.open();

        // The peer takes the 2-byte ESC Z, sends seven status bytes, then ACKs each of the two
        // 3-byte dark-print steps with 6.
        new Thread(() -> {
            try {
                read(2);
                // s1 0x05 and s5 0x02 give the three flags asserted below, as in the command
                // tests.
                peer.write(new byte[] {0x1B, 'Z', 0x05, 0, 0x20, 0, 0x02});
                read(3);
                peer.write(6);
                read(3);
                peer.write(6);
            } catch (IOException | InterruptedException ex) { }
        }).start();
        UnicornStatus status = new UnicornStatus();
        driver.sendCommand(status);
        assertTrue(status.labelNotTaken());
        assertTrue(status.printHeadTooHot());
        assertTrue(status.labelLengthUnknown());

        UnicornSetDarkPrint dark = new UnicornSetDarkPrint(5);   // ESC H / then ESC H 5
        driver.sendCommand(dark);
        assertFalse(dark.isError());

        driver.sendCommand(new UnicornDeleteBitmaps());   // count 0: nothing is read
        // No reply is awaited, so the test reads the written command itself afterwards.
        assertArrayEquals(new byte[] {0x1B, 'c'}, read(2));
    }

    @Test
    void endCharEndsTheReplyAndSilenceIsNoResponse() throws Exception {
        driver = new ParallelDriver(device("lp0"));
        driver.open();

        // The reply runs up to the carriage return, and "E07" is expected to map to
        // LowStockException.
        answer(3, "E07\r".getBytes());
        GetPrinterStatus status = new GetPrinterStatus();
        driver.sendCommand(status);
        assertTrue(status.isError());
        assertInstanceOf(LowStockException.class, status.getError());

        // Without an answer thread nothing comes back, so sendCommand throws once it stops
        // waiting.
        assertThrows(NoResponseFromDeviceException.class, () -> driver.sendCommand(new GetPrinterStatus()));
    }

    @Test
    void aClosedDriverLeavesThePortToTheNextOne() throws Exception {
        SerialDevice device = device("lp5");
        ParallelDriver first = new ParallelDriver(device);
        first.open();
        first.close();
        // The thread named "printer reader" must already be gone when close() returns.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("printer reader")),
            "the reader ends with its driver");

        // A new driver on the same link path must open and get a reply, and "E00" is no error.
        driver = new ParallelDriver(device);
        driver.open();
        answer(3, "E00\r".getBytes());
        GetPrinterStatus status = new GetPrinterStatus();
        driver.sendCommand(status);
        assertFalse(status.isError());
    }

    @Test
    void unaskedBytesReachTheAsyncHandlerEvenDuringACommand() throws Exception {
        Native317LabelPrinter printer = new Native317LabelPrinter("unused");
        List<String> events = new CopyOnWriteArrayList<>();
        printer.addPropertyChangeListener(e -> events.add(e.getPropertyName()));
        driver = new SerialDriver(device("COM3"), 115200, 8, 1, 0);
        driver.setAsyncHandler(new AsnycHandler(printer));
        driver.open();

        // 0x1E arrives while no command is waiting and must reach the handler as one printed
        // event.
        peer.write(0x1E);   // print complete, no command waiting
        // A 0x1E inside the reply must go to the handler and be left out of the reply, so the
        // status reads "E00".
        answer(3, new byte[] {'E', 0x1E, '0', '0', '\r'});
        GetPrinterStatus status = new GetPrinterStatus();
        driver.sendCommand(status);
        assertFalse(status.isError(), "the event byte is not part of the reply");
        // Gives the listener 200 ms to record the events before the check.
        Thread.sleep(200);
        // One event for each 0x1E byte.
        assertEquals(List.of("labelprinter.label.printed", "labelprinter.label.printed"), events);
    }

    @Test
    void usbDriverOnAPseudoTerminal() throws Exception {
        UsbDriver usb = new UsbDriver(device("usblp"));
        driver = usb;
        // Before open(), getStatus is false, sendCommand finds no response and write throws
        // IOException.
        assertFalse(usb.getStatus(), "closed");
        assertThrows(NoResponseFromDeviceException.class, () -> usb.sendCommand(new UnicornStatus()));
        assertThrows(IOException.class, () -> usb.write("x"));

        usb.open();
        // Even when open, a pseudo-terminal reports no paper-out status.
        assertFalse(usb.getStatus(), "no paper-out status on a pseudo-terminal");
        usb.write("\u001bU");
        assertArrayEquals(new byte[] {0x1B, 'U'}, read(2));
    }

    @Test
    void openRefusesAMissingPort() throws Exception {
        SerialDevice device = device("COM9");
        // socat still runs, but without the link the path is missing, and both open() calls reject
        // it.
        Files.delete(dir.resolve("COM9"));
        assertThrows(IllegalDeviceConfiguration.class, () -> new SerialDriver(device, 115200, 8, 1, 0).open());
        assertThrows(IllegalDeviceConfiguration.class, () -> new ParallelDriver(device).open());
    }
}
