/*
 * PrinterStandIn - a STAND-IN FOR THE PRINTER DEVICE, for testing the label-printer drivers.
 *
 * This is not a real printer and not part of the library's work: it has no job of its own. It
 * only plays the device's end of the wire so that UnicornPrinter, UCTPrinter, UCTPrinterPW and
 * Native317LabelPrinter can be driven end to end without hardware. It answers each command the
 * way the library's command classes read the reply (by count or end character), from a small
 * device state that tests can set, and it keeps what it was sent so tests can check it.
 *
 * socat makes a pseudo-terminal pair: the drivers open <port>, the stand-in serves
 * <port>.standin. The byte stream is handled as raw bytes (ISO-8859-1), never as UTF-8.
 *
 * Families: "unicorn" (UnicornPrinter), "uct" (UCTPrinter 576 dots, UCTPrinterPW 640 dots) and
 * "native317" (Native317LabelPrinter). Run on its own:
 *   java -cp target/classes standin.PrinterStandIn unicorn /tmp/printer/COM7
 */
package standin;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

public class PrinterStandIn implements AutoCloseable {
    private static final int ESC = 0x1B, STX = 0x02, SOH = 0x01, CR = 0x0D, ACK = 0x06, NAK = 0x15;
    /** Longest pause allowed inside one command, and before the rows that follow a PrepareBitmap. */
    private static final long IDLE_MS = 2000, DATA_MS = 5000;
    /** Bytes in one unicorn bitmap row (640 dots). */
    private static final int ROW = 80;
    /** The soft switches the native317 driver accepts (GetPrinterSettings' defaults). */
    public static final String DEFAULT_SETTINGS = "2934101001181111055011000105";

    private final String family, port;
    private final boolean unicorn, native317;
    private final Path link, peer;
    private final Process socat;
    private final FileInputStream in;
    private final FileOutputStream out;
    private final Thread reader, server;
    private volatile boolean running = true;

    // Input: the reader thread queues chunks; the server thread holds this object's lock except
    // while it waits for bytes, so every state access below is under the same lock.
    private final ArrayDeque<byte[]> chunks = new ArrayDeque<>();
    private boolean eof;
    private byte[] cur = new byte[0];
    private int pos;

    // What it keeps.
    private final List<String> log = new ArrayList<>();
    private final List<BufferedImage> labels = new ArrayList<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private int printed;

    // Device state.
    private boolean paperOut, headTooHot, stripped, labelPresent, lengthError, silent, nak;
    private boolean unknownCommand, removalMonitor, graphicsMode, deleteAfterPrint, commError;
    private boolean dropRows;
    private int measure = 400, labelLength, formatRows, headWidth = 576, darkness = 8;
    private char model = '0';
    private String firmware;
    private byte[] bitmap = new byte[0];          // unicorn label buffer, ROW bytes a row
    private int extent;                           // rows of it written so far
    private final List<BufferedImage> held = new ArrayList<>(); // uct labels waiting for a take
    private int fw, fwPackets, fwSum;             // firmware download: 0 off, 1 page digit next, 2 packets
    private long fwBytes;
    private String settings = DEFAULT_SETTINGS, lastFormat;
    private StringBuilder format;                 // native317 format being received (after STX L)
    private int formatQuantity = 1, quantity = 1, pendingPrints;
    private boolean feedback, batch;
    private final Map<String, byte[]> ram = new LinkedHashMap<>(), flash = new LinkedHashMap<>(),
            images = new LinkedHashMap<>();

    public PrinterStandIn(String family, String portPath) throws IOException {
        this.family = family.toLowerCase(Locale.ROOT);
        if (!List.of("unicorn", "uct", "native317").contains(this.family))
            throw new IllegalArgumentException("family must be unicorn, uct or native317: " + family);
        unicorn = this.family.equals("unicorn");
        native317 = this.family.equals("native317");
        firmware = this.family.equals("uct") ? "UCT V01.00.0" : "LP92 V01.00";
        port = portPath;
        link = Paths.get(portPath).toAbsolutePath();
        peer = Paths.get(portPath + ".standin").toAbsolutePath();
        if (link.getParent() != null) Files.createDirectories(link.getParent());
        Files.deleteIfExists(link);
        Files.deleteIfExists(peer);
        socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0,link=" + link,
                "pty,raw,echo=0,link=" + peer).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        long end = System.currentTimeMillis() + 5000;
        while (!(Files.exists(link) && Files.exists(peer))) {
            if (!socat.isAlive()) throw new IOException("socat exited with " + socat.exitValue());
            if (System.currentTimeMillis() > end) {
                socat.destroy();
                throw new IOException("socat made no pty links for " + link);
            }
            try { Thread.sleep(20); } catch (InterruptedException e) { socat.destroy(); throw new IOException(e); }
        }
        FileInputStream i = null;
        try {
            i = new FileInputStream(peer.toFile());
            out = new FileOutputStream(peer.toFile());
        } catch (IOException e) {
            if (i != null) i.close();
            socat.destroy();
            throw e;
        }
        in = i;
        reader = new Thread(this::readLoop, "standin-read-" + this.family);
        server = new Thread(this::serve, "standin-" + this.family);
        reader.setDaemon(true);
        server.setDaemon(true);
        reader.start();
        server.start();
        say("ready on " + port);
    }

    // ---------------------------------------------------------------- state setters (tests)

    public synchronized void setPaperOut(boolean b) {
        paperOut = b;
        if (b && native317) event(0x19);
        if (!b) resume();
    }
    public synchronized void setHeadTooHot(boolean b) { headTooHot = b; if (!b) resume(); }
    /** Label-length error: native317 status E14; unicorn status s3 bits 4+5 and Print refused. */
    public synchronized void setLabelLengthError(boolean b) { lengthError = b; }
    /** Stripped stock: a printed label stays on the sensor until takeLabel(). */
    public synchronized void setStripped(boolean b) { stripped = b; resume(); }
    /** The printed label is taken off the sensor; native317 reports 1D, held labels go on. */
    public synchronized void takeLabel() {
        boolean was = labelPresent;
        labelPresent = false;
        if (native317 && was) event(0x1D);
        resume();
    }
    /** Sets the label-present (label not taken) state directly, without events. */
    public synchronized void setLabelNotTaken(boolean b) { labelPresent = b; if (!b) resume(); }
    /** The next command that awaits an ACK gets NAK (15) instead. */
    public synchronized void nakNext() { nak = true; }
    /** The rows after the next unicorn PrepareBitmap get no answer and are dropped. */
    public synchronized void dropNextRows() { dropRows = true; }
    /** No replies and no events at all (sendEvent still sends). */
    public synchronized void setSilent(boolean b) { silent = b; }
    public synchronized void setSettings(String s) { settings = s; }
    /** native317: the images already in flash (names as the driver pads them, up to 16 chars). */
    public synchronized void setStoredImages(String... names) {
        flash.clear();
        for (String n : names) flash.put(key(n), new byte[0]);
    }
    /** Sends one raw byte unasked. */
    public synchronized void sendEvent(int b) { write(new byte[] { (byte) b }); say("event " + hex(b)); }
    /** Label length in dots that MeasureLabel and the calibrations find. */
    public synchronized void setMeasure(int dots) { measure = dots; }
    /** unicorn: the id in RequestID chars 1-11; uct: the 12-char version in GetFirmwareVersion. */
    public synchronized void setFirmwareVersion(String v) { firmware = v; }

    // ---------------------------------------------------------------- observation (tests)

    public synchronized List<String> commands() { return new ArrayList<>(log); }
    public synchronized List<BufferedImage> labels() { return new ArrayList<>(labels); }
    public synchronized int printedCount() { return printed; }
    /** native317: the last label format, the records after STX L up to X, each ending CR. */
    public synchronized String lastFormat() { return lastFormat; }
    /** native317: every BMP received (RAM or flash), by name without trailing blanks. */
    public synchronized Map<String, byte[]> images() { return new LinkedHashMap<>(images); }
    public synchronized Map<String, byte[]> ramImages() { return new LinkedHashMap<>(ram); }
    public synchronized Map<String, byte[]> flashImages() { return new LinkedHashMap<>(flash); }
    public byte[] received() { return received.toByteArray(); }
    public String port() { return port; }

    @Override
    public void close() {
        synchronized (this) {
            if (!running) return;
            running = false;
            notifyAll();
        }
        socat.destroy();
        try {
            if (!socat.waitFor(2, TimeUnit.SECONDS)) socat.destroyForcibly();
            server.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try { in.close(); } catch (IOException e) { /* already gone */ }
        try { out.close(); } catch (IOException e) { /* already gone */ }
        try { Files.deleteIfExists(link); Files.deleteIfExists(peer); } catch (IOException e) { /* left */ }
        say("closed");
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java standin.PrinterStandIn unicorn|uct|native317 <port path>");
            System.exit(2);
        }
        PrinterStandIn p = new PrinterStandIn(args[0], args[1]);
        Runtime.getRuntime().addShutdownHook(new Thread(p::close));
        p.server.join();
    }

    // ---------------------------------------------------------------- input

    private void readLoop() {
        byte[] buf = new byte[8192];
        try {
            for (int n; running && (n = in.read(buf)) >= 0; ) {
                if (n == 0) continue;
                byte[] c = Arrays.copyOf(buf, n);
                received.write(c, 0, n);
                synchronized (this) { chunks.add(c); notifyAll(); }
            }
        } catch (IOException e) {
            if (running) say("port read ended: " + e.getMessage());
        }
        synchronized (this) { eof = true; notifyAll(); }
    }

    /** Makes a byte available, waiting up to ms (negative: forever); false on timeout. */
    private boolean fill(long ms) throws InterruptedException, EOFException {
        long end = System.currentTimeMillis() + ms;
        while (pos >= cur.length) {
            byte[] c = chunks.poll();
            if (c != null) { cur = c; pos = 0; continue; }
            if (eof || !running) throw new EOFException();
            long left = ms < 0 ? 0 : end - System.currentTimeMillis();
            if (ms >= 0 && left <= 0) return false;
            wait(left);                           // releases the lock while idle
        }
        return true;
    }
    private int next(long ms) throws Exception { return fill(ms) ? cur[pos++] & 0xFF : -1; }
    private int peek(long ms) throws Exception { return fill(ms) ? cur[pos] & 0xFF : -1; }
    private int nb(String what) throws Exception {
        int b = next(IDLE_MS);
        if (b < 0) throw new Truncated(what);
        return b;
    }
    private char ch(String what) throws Exception { return (char) nb(what); }
    private String str(int n, String what) throws Exception {
        StringBuilder s = new StringBuilder(n);
        while (s.length() < n) s.append((char) nb(what));
        return s.toString();
    }
    /** Up to max decimal digits, as many as follow at once (for unpadded numbers). */
    private String digits(int max) throws Exception {
        StringBuilder s = new StringBuilder();
        for (int p; s.length() < max && (p = peek(50)) >= '0' && p <= '9'; pos++) s.append((char) p);
        return s.toString();
    }
    private String until(int end, String what) throws Exception {
        StringBuilder s = new StringBuilder();
        for (int b; (b = nb(what)) != end; ) s.append((char) b);
        return s.toString();
    }
    /** n raw bytes (fewer if the sender stops). */
    private byte[] bytes(int n, long firstMs) throws Exception {
        byte[] b = new byte[n];
        int i = 0;
        while (i < n && fill(i == 0 ? firstMs : IDLE_MS)) {
            int k = Math.min(n - i, cur.length - pos);
            System.arraycopy(cur, pos, b, i, k);
            pos += k;
            i += k;
        }
        return i == n ? b : Arrays.copyOf(b, i);
    }
    /** Bytes until the line goes quiet for ms, or (stopAtEsc) an ESC comes next. */
    private byte[] untilIdle(long ms, boolean stopAtEsc) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int p; (p = peek(ms)) >= 0 && !(stopAtEsc && p == ESC); pos++) b.write(p);
        return b.toByteArray();
    }

    private static final class Truncated extends Exception {
        private static final long serialVersionUID = 1L;
        Truncated(String what) { super(what, null, false, false); }
    }

    // ---------------------------------------------------------------- output and log

    private void write(byte[] b) {
        try {
            out.write(b);
            out.flush();
        } catch (IOException e) {
            say("write failed: " + e.getMessage());
        }
    }
    /** A reply (nothing while silent). */
    private void send(String s) { send(s.getBytes(StandardCharsets.ISO_8859_1)); }
    private void send(byte[] b) {
        if (silent) return;
        write(b);
        StringBuilder h = new StringBuilder("  ->");
        for (int i = 0; i < Math.min(b.length, 40); i++) h.append(' ').append(hex(b[i] & 0xFF));
        say(h + (b.length > 40 ? " ..." : ""));
    }
    /**
     * One-byte answer: ACK if ok, else NAK; a pending nakNext turns it into NAK. The action (the
     * work the ACK confirms) runs before the ACK goes out. Returns 1 ACK, 0 NAK, -1 silent.
     */
    private int answer(boolean ok, Runnable action) {
        if (silent) return -1;
        if (nak) { nak = false; ok = false; }
        if (ok && action != null) action.run();
        send(new byte[] { (byte) (ok ? ACK : NAK) });
        return ok ? 1 : 0;
    }
    private int ack() { return answer(true, null); }
    /** An event the printer sends unasked (native317, with feedback on). */
    private void event(int b) {
        if (!feedback || silent) return;
        write(new byte[] { (byte) b });
        say("event " + hex(b));
    }
    private void cmd(String s) { log.add(s); say(s); }
    private void unknown(String s) { unknownCommand = true; cmd("Unknown " + s); }
    private void say(String s) { System.out.println("standin[" + family + "] " + s); }
    private static String hex(int b) { return String.format("%02X", b); }
    private static String fit(String s, int n) { return String.format("%-" + n + "." + n + "s", s); }
    private static String num(int v, int n) { return String.format("%0" + n + "d", Math.max(0, Math.min(v, (int) Math.pow(10, n) - 1))); }
    private static int parse(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return -1; }
    }

    // ---------------------------------------------------------------- serving

    private void serve() {
        synchronized (this) {
            while (running) {
                try {
                    int b = next(-1);
                    if (native317) native317(b);
                    else if (fw == 0 || !firmwareStep(b)) escape(b);
                } catch (Truncated t) {
                    cmd("Truncated " + t.getMessage());
                } catch (EOFException | InterruptedException e) {
                    break;
                } catch (Exception e) {
                    say("error: " + e);
                }
            }
        }
    }

    private boolean canPrint() { return !paperOut && !headTooHot; }
    private char sensorDigit() { return paperOut ? (labelPresent ? '3' : '2') : labelPresent ? '1' : '0'; }
    private int measureNow() {
        if (paperOut) return 0;
        labelLength = measure;
        return measure;
    }
    /** Calibration result: '!' ok, 'p' gap sensor failed (no stock), 'a' label-taken sensor covered. */
    private char calibrate() {
        if (paperOut) return 'p';
        if (labelPresent) return 'a';
        labelLength = measure;
        return '!';
    }

    private void escape(int b) throws Exception {
        if (unicorn && b == ACK) {                                // ShortIdentification 06 0D 0A
            str(2, "ShortIdentification");
            cmd("ShortIdentification");
            send("LP92 " + model);
            return;
        }
        if (b != ESC) { unknown("byte " + hex(b)); return; }
        int c = nb("ESC");
        if (unicorn) unicornCommand(c); else uctCommand(c);
    }

    // unicorn family: UnicornPrinter and unicorn/command/Unicorn*
    private void unicornCommand(int c) throws Exception {
        switch (c) {
            case 'I' -> { cmd("InitializePrinter"); ack(); }
            case 'Z' -> {
                cmd("Status");
                int s1 = (labelPresent ? 1 : 0) | (paperOut ? 2 : 0) | (headTooHot ? 4 : 0)
                        | (removalMonitor ? 8 : 0) | (graphicsMode ? 16 : 0);
                int s3 = (unknownCommand ? 1 : 0) | (lengthError ? 0x30 : 0);
                int s5 = labelLength == 0 && formatRows == 0 ? 2 : 0;
                send(new byte[] { ESC, 'Z', (byte) s1, 0, (byte) s3, 0, (byte) s5 });
                unknownCommand = false;
            }
            case 'J' -> { cmd("RequestID"); send(fit("J" + fit(firmware, 11) + " 640 M" + model + " L" + num(labelLength, 4), 27)); }
            case 0xA2 -> { cmd("GetPrinterModel"); send(String.valueOf(model)); }
            case 0x9E -> { model = ch("SetModel"); cmd("SetModel " + model); }
            case 0xAA -> cmd("JamDetection " + ch("JamDetection"));
            case 'l' -> cmd("EEPROM " + ch("EEPROM"));
            case 'c' -> { cmd("DeleteBitmaps"); bitmap = new byte[0]; extent = 0; }
            case ']' -> { String f = str(3, "LabelSeparationTolerance"); cmd("LabelSeparationTolerance " + f + " " + digits(5)); }
            case 0x88 -> { cmd("SetPrintHeadDistance " + str(3, "SetPrintHeadDistance")); ack(); }
            case 0x9A -> cmd("EOPDetection " + ch("EOPDetection"));
            case 'g' -> {
                char f = ch("SetBitmapFunction");
                cmd("SetBitmapFunction " + f);
                if (f == '5' || f == '6') deleteAfterPrint = f == '6';
            }
            case 'H' -> {
                String d = peek(50) == '/' ? str(1, "SetDarkPrint") : digits(2);
                cmd("SetDarkPrint " + d);
                if (!d.equals("/")) darkness = parse(d);
                ack();
            }
            case 't' -> { cmd("RotateLabel " + ch("RotateLabel")); ack(); }
            case 'G' -> { cmd("SetPrintSpeed " + digits(2)); ack(); }
            case 'O' -> { cmd("SetPositionalOffset " + parse(str(3, "SetPositionalOffset"))); ack(); }
            case 0xA4 -> { cmd("SetPaperFeedContinuousLabels " + parse(str(3, "SetPaperFeed"))); ack(); }
            case 0xA5 -> { cmd("SetPaperRewindContinuousLabels " + parse(str(3, "SetPaperRewind"))); ack(); }
            case 'A' -> { removalMonitor = ch("SetLabelRemovalMonitor") == '1'; cmd("SetLabelRemovalMonitor " + (removalMonitor ? 1 : 0)); }
            case 'L' -> {
                int w = parse(str(3, "SetFormat")), l = parse(str(4, "SetFormat"));
                cmd("SetFormat " + w + " " + l);
                formatRows = Math.max(0, l);
                ack();
            }
            case 'd' -> unicornBitmap();
            case 'W' -> { cmd("Print"); answer(unicornReady(), this::printBuffer); }
            case 'N' -> {
                int n = parse(str(5, "PrintMultiple"));
                cmd("PrintMultiple " + n);
                for (int i = 0; i < n; i++) answer(unicornReady(), this::printBuffer);
            }
            case 0x9B -> { cmd("ReadSensorStatus"); send(String.valueOf(sensorDigit())); }
            case 'S' -> { cmd("LabelFeed"); answer(canPrint(), null); }
            case 'U' -> { cmd("PrintTest"); answer(canPrint(), null); }
            case 'm', '{', 0x98 -> {
                cmd("PrintCalibrate " + (c == 'm' ? "both" : c == '{' ? "gap" : "gapContinuous"));
                send("\u0006" + calibrate());
            }
            case 'Q' -> { cmd("MeasureLabel"); send("\u0006" + num(measureNow(), 4)); }
            case 'D' -> firmwareStart();
            case 'M' -> { cmd("GraphicsMode " + ch("GraphicsMode")); graphicsMode = true; }
            case 'r' -> cmd("Raw r" + ch("r"));
            case 'x' -> cmd("Raw x" + str(6, "x"));
            case 0x8F -> cmd("Raw 8F " + ch("8F"));
            case 'P' -> cmd("SetCursorPosition " + str(7, "SetCursorPosition"));
            case 'i' -> cmd("EnableBitmapToggle " + ch("EnableBitmapToggle"));
            case 'B' -> cmd("PrepareBarcode " + new String(untilIdle(100, true), StandardCharsets.ISO_8859_1));
            case 'C' -> cmd("PrintBarcode " + until(CR, "PrintBarcode"));
            default -> unknown("ESC " + hex(c));
        }
    }

    /** Print refused (NAK) with no stock, a hot head, a length error or a label not taken. */
    private boolean unicornReady() { return canPrint() && !lengthError && !(stripped && labelPresent); }

    /** ESC d p|0 0 oooo llll, then llll rows of 80 bytes (UnicornSendBitmap). */
    private void unicornBitmap() throws Exception {
        String a = str(10, "PrepareBitmap");
        int off = parse(a.substring(2, 6)), len = parse(a.substring(6));
        cmd("PrepareBitmap " + off + " " + len);
        int r = answer(off >= 0 && len >= 0, null);
        if (r < 0 || len <= 0) return;                // unanswered: the driver sends no rows
        byte[] rows = bytes(len * ROW, DATA_MS);
        cmd("SendBitmap " + rows.length);
        if (rows.length < len * ROW) { say("bitmap short: " + rows.length + " of " + len * ROW + " bytes"); return; }
        if (dropRows) { dropRows = false; say("rows dropped, no answer"); return; }
        answer(true, r == 1 ? () -> {                 // after a NAKed prepare the rows are dropped
            int need = (off + len) * ROW;
            if (bitmap.length < need) bitmap = Arrays.copyOf(bitmap, need);
            System.arraycopy(rows, 0, bitmap, off * ROW, rows.length);
            extent = Math.max(extent, off + len);
        } : null);
    }

    private void printBuffer() {
        int h = Math.max(formatRows, extent);
        printImage(image(Arrays.copyOf(bitmap, h * ROW), ROW, h));
        if (deleteAfterPrint) { bitmap = new byte[0]; extent = 0; }
    }

    // uct family: UCTPrinter, UCTPrinterPW and unicorn/command/UCT*
    private void uctCommand(int c) throws Exception {
        switch (c) {
            case 'M' -> { cmd("InitializePrinter " + ch("InitializePrinter")); ack(); }
            case 'I' -> { cmd("InitializePrinter"); ack(); }
            case 'Z' -> {
                cmd("Status");
                int s1 = (labelPresent ? 1 : 0) | (paperOut ? 2 : 0) | (headTooHot ? 4 : 0) | (commError ? 16 : 0);
                send(new byte[] { ESC, 'Z', (byte) s1, 0 });
                commError = false;
            }
            case 0x9B -> { cmd("ReadSensorStatus"); send("\u001b\u009b" + sensorDigit()); }
            case 0x90 -> { cmd("GetLabelLength"); send("\u001b\u0090" + num(labelLength, 4)); }
            case 'Q' -> { cmd("MeasureLabel"); send("\u001bQ" + num(measureNow(), 4)); }
            case 'W' -> uctBitmap();
            case 'd' -> { int l = parse(str(4, "SetFormat")); cmd("SetFormat " + l); labelLength = Math.max(0, l); ack(); }
            case 'O' -> { cmd("SetPositionalOffset " + parse(str(3, "SetPositionalOffset"))); ack(); }
            case 'A' -> { removalMonitor = ch("SetLabelRemovalMonitor") == '1'; cmd("SetLabelRemovalMonitor " + (removalMonitor ? 1 : 0)); ack(); }
            case 'G' -> { cmd("SetPrintSpeed " + digits(2)); ack(); }
            case 'H' -> { String d = digits(2); cmd("SetDarkPrint " + d); darkness = parse(d); ack(); }
            case 'S' -> { cmd("LabelFeed"); answer(canPrint(), null); }
            case 'U' -> { cmd("PrintTest"); answer(canPrint(), null); }
            case '{' -> { cmd("PrintCalibrate"); send("\u001b" + calibrate()); }
            case 'J' -> {
                cmd("GetFirmwareVersion");
                send("\u001bJ" + fit(firmware, 12) + num(headWidth, 3) + num(labelLength, 4) + "01" + "1");
            }
            case 'j' -> {
                cmd("GetSensorSettings");
                send("\u001bj" + "128" + "100" + "100" + Math.max(0, Math.min(9, darkness))
                        + (labelPresent ? "200" : "020") + (paperOut ? "000" : "180") + "000"
                        + (headTooHot ? "075" : "035"));
            }
            case 0xAD -> {
                char m = ch("SetReleaseMode");
                cmd("SetReleaseMode " + m + (m == '0' ? "" : " " + str(3, "SetReleaseMode")));
                ack();
            }
            case 0xAF -> {                                    // "0900" 'P' 04 02 "MA" h h 03 ck
                String s = str(13, "SetMotorSpeed");
                int speed;
                try { speed = Integer.parseInt(s.substring(9, 11), 16); } catch (NumberFormatException e) { speed = -1; }
                cmd("SetMotorSpeed " + speed);
                ack();
            }
            case 'D' -> firmwareStart();
            case 'x' -> cmd("Raw x" + str(6, "x"));
            default -> unknown("ESC " + hex(c));
        }
    }

    /** ESC W www llll (width in dots, length in rows); after the ACK, llll * www/8 raw bytes print. */
    private void uctBitmap() throws Exception {
        String a = str(7, "PrepareBitmap");
        int w = parse(a.substring(0, 3)), l = parse(a.substring(3));
        cmd("PrepareBitmap " + w + " " + l);
        if (answer(w > 0 && l > 0, null) != 1) return;    // the drivers send rows only after ACK
        int rowBytes = (w + 7) / 8;
        byte[] data = bytes(rowBytes * l, DATA_MS);
        cmd("Bitmap " + data.length);
        if (data.length < rowBytes * l) {
            commError = true;                                 // data underrun
            say("bitmap short: " + data.length + " of " + rowBytes * l + " bytes");
            return;
        }
        headWidth = w;
        BufferedImage im = image(data, rowBytes, l);
        if (!canPrint()) say("label not printed: " + (paperOut ? "out of labels" : "head too hot"));
        else if (stripped && labelPresent) { held.add(im); say("label held until the one on the sensor is taken"); }
        else printImage(im);
    }

    // firmware download (UnicornFirmwareDownload): ESC D, then per page a digit and 256 packets
    // of 256 chars, "8" alone at the end of the file.
    private void firmwareStart() {
        cmd("FirmwareDownload");
        if (ack() == 1) { fw = 1; fwBytes = 0; }
    }

    private boolean firmwareStep(int b) throws Exception {
        if (fw == 1) {
            if (b == '8') { fw = 0; cmd("FirmwareEnd " + fwBytes); return true; }
            if (b < '0' || b > '7') { fw = 0; return false; }    // all 8 pages sent: a command
            fw = 2;
            fwPackets = 0;
            fwSum = 0;
            cmd("FirmwarePage " + (char) b);
            ack();
            return true;
        }
        if (b == '8' && peek(300) < 0) { fw = 0; cmd("FirmwareEnd " + fwBytes); return true; }
        byte[] rest = bytes(255, IDLE_MS);                // a shorter packet is the file's last
        fwSum += b;
        for (byte x : rest) fwSum += x & 0xFF;
        fwBytes += 1 + rest.length;
        if (++fwPackets < 256) ack();
        else { fw = 1; send("\u0006" + String.format("%04X", fwSum & 0xFFFF)); }  // page done: 5 chars
        return true;
    }

    // native317 family: STX / SOH records ending CR, label format records after STX L up to X
    private void native317(int b) throws Exception {
        if (b == STX || b == SOH) {
            String rec = until(CR, b == STX ? "STX record" : "SOH record");
            if (format != null) { say("label format broken off by a command"); format = null; }
            if (b == SOH) soh(rec); else stx(rec);
        } else if (format != null) {
            formatLine(b == CR ? "" : (char) b + until(CR, "format record"));
        } else if (b != CR && b != '\n') {
            unknown("byte " + hex(b));
        }
    }

    private void soh(String r) {
        switch (r) {
            case "S" -> {
                cmd("GetPrinterStatus");
                send((paperOut ? "E07" : headTooHot ? "E12" : lengthError ? "E14" : labelPresent ? "E10" : "E00") + "\r");
            }
            case "C" -> { cmd("CancelPrinting"); pendingPrints = 0; batch = false; }
            case "#" -> {
                cmd("Reset");
                pendingPrints = 0;
                batch = false;
                ram.clear();
                if (!silent) { write(new byte[] { 'R' }); say("event 52 (R)"); }
                feedback = false;
            }
            default -> unknown("SOH " + r);
        }
    }

    private void stx(String r) throws Exception {
        if (r.equals("KD")) { cmd("GetPrinterSettings"); send(settings + "\r"); }
        else if (r.startsWith("KD")) { settings = r.substring(2); cmd("SetPrinterSettings " + settings); ack(); }
        else if (r.equals("WG")) {
            cmd("GetListOfStoredGraphicImages");
            StringBuilder s = new StringBuilder("MODULE A\r");
            long used = 0;
            for (Map.Entry<String, byte[]> e : flash.entrySet()) {
                s.append(fit(e.getKey(), 16)).append('\r');
                used += e.getValue().length;
            }
            send(s.append("MEMORY AVAILABLE ").append(num((int) Math.max(0, 1048576 - used), 7)).append('\r').toString());
        }
        else if (r.equals("w")) { cmd("TestFlashMemoryBlock"); send("FLASH A OK " + num(flash.size(), 3) + " IMAGES\r"); }
        else if (r.equals("a")) { cmd("EnableFeedback"); feedback = true; }
        else if (r.equals("i")) cmd("MetricMode");
        else if (r.equals("qB")) { cmd("ClearRAMImages"); ram.clear(); }
        else if (r.equals("qA")) { cmd("ClearFlashImages"); flash.clear(); }
        else if (r.startsWith("IBB") || r.startsWith("IAB")) image(r.charAt(1) == 'A', r.substring(3));
        else if (r.equals("L")) { format = new StringBuilder(); formatQuantity = 1; }
        else if (r.equals("G")) {
            cmd("PrintLabel");
            if (lastFormat == null) { say("no label format to print"); return; }
            pendingPrints += quantity;
            batch = true;
            printPending();
        }
        else if (r.equals("F")) cmd("FeedLabel");
        else if (r.startsWith("z")) cmd("ConveyorSpeed " + r.substring(1));
        else if (!r.isEmpty() && "cMOfV".indexOf(r.charAt(0)) >= 0) cmd("LabelSetting " + r);
        else unknown("STX " + r);
    }

    private void formatLine(String line) {
        format.append(line).append('\r');
        if (line.matches("Q\\d{4}")) formatQuantity = Math.max(1, Integer.parseInt(line.substring(1)));
        if (!line.equals("X")) return;
        lastFormat = format.toString();
        quantity = formatQuantity;
        format = null;
        cmd("LabelFormat " + lastFormat.split("\r").length + " records, quantity " + quantity);
    }

    /** STX IBB|IAB name16 CR, then a BMP file whose length is in header bytes 2-5 (little-endian). */
    private void image(boolean toFlash, String name) throws Exception {
        byte[] head = bytes(6, IDLE_MS), data;
        int size = head.length < 6 ? -1 : (head[2] & 0xFF) | (head[3] & 0xFF) << 8 | (head[4] & 0xFF) << 16 | (head[5] & 0xFF) << 24;
        if (head.length == 6 && head[0] == 'B' && head[1] == 'M' && size >= 6 && size < (64 << 20)) {
            byte[] rest = bytes(size - 6, IDLE_MS);
            data = Arrays.copyOf(head, 6 + rest.length);
            System.arraycopy(rest, 0, data, 6, rest.length);
            if (data.length < size) say("BMP short: " + data.length + " of " + size + " bytes");
        } else {                                   // not a BMP: take what comes until a pause
            byte[] rest = untilIdle(200, false);
            data = Arrays.copyOf(head, head.length + rest.length);
            System.arraycopy(rest, 0, data, head.length, rest.length);
            say("image data is not a BMP file");
        }
        String k = key(name);
        cmd((toFlash ? "ImageToFlash " : "ImageToRAM ") + k + " " + data.length);
        (toFlash ? flash : ram).put(k, data);
        images.put(k, data);
    }

    private static String key(String name) {
        String n = name.length() > 16 ? name.substring(0, 16) : name;
        return n.replaceAll("\\s+$", "");
    }

    /** native317 printing: one 1E per label, 1C when it stays on the sensor, 1F at batch end. */
    private void printPending() {
        while (pendingPrints > 0 && !(stripped && labelPresent)) {
            if (paperOut || headTooHot || lengthError) {
                say("labels not printed: " + (paperOut ? "out of labels" : "printer error"));
                event(paperOut ? 0x19 : 0x18);
                pendingPrints = 0;
                batch = false;
                return;
            }
            pendingPrints--;
            printed++;
            say("printed label " + printed + " from the label format");
            event(0x1E);
            if (stripped) { labelPresent = true; event(0x1C); }
        }
        if (pendingPrints == 0 && batch) { batch = false; event(0x1F); }
    }

    /** Goes on with labels held while the sensor was blocked. */
    private void resume() {
        if (native317) printPending();
        else if (!held.isEmpty() && canPrint() && !(stripped && labelPresent)) printImage(held.remove(0));
    }

    // ---------------------------------------------------------------- printed labels

    /** One-bit image from rows of packed bits (MSB = leftmost dot), set bits black. */
    private static BufferedImage image(byte[] data, int rowBytes, int rows) {
        BufferedImage im = new BufferedImage(rowBytes * 8, Math.max(1, rows), BufferedImage.TYPE_BYTE_BINARY);
        byte[] dst = ((DataBufferByte) im.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < dst.length; i++) dst[i] = (byte) (i < data.length ? ~data[i] : 0xFF);
        return im;
    }

    private void printImage(BufferedImage im) {
        labels.add(im);
        printed++;
        File f = new File(port + "-label-" + printed + ".png");
        try {
            ImageIO.write(im, "png", f);
        } catch (IOException e) {
            say("PNG not written: " + e.getMessage());
        }
        say("printed label " + printed + " (" + im.getWidth() + "x" + im.getHeight() + ") -> " + f);
        if (stripped) labelPresent = true;
    }
}
