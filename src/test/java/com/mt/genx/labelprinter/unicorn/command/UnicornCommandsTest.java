/*
 * Checks Unicorn and UCT command classes at the byte level. It covers status and sensor replies
 * read into flags, commands holding bytes above 0x7F sent one byte each, a firmware file sent
 * packet by packet, calibration commands and their replies, and the ID reply. The two reply
 * helpers build Response objects. One command object is often fed several replies in turn, and
 * each reply is read afresh in the cases shown.
 */
package com.mt.genx.labelprinter.unicorn.command;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mt.genx.util.comm.Response;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The replies that UnicornPrinter's jobs rest on, read as the command classes read them.
 */
class UnicornCommandsTest {

    /**
     * The ints are narrowed to bytes so that values above 0x7F can be written as plain numbers.
     */
    static Response reply(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
        return new Response(data);
    }

    static Response reply(String s) {
        // getBytes() uses the default charset. Each string here is plain ASCII, so the bytes match
        // under any ASCII-based default.
        return new Response(s.getBytes());
    }

    @Test
    void statusBits() {
        UnicornStatus s = new UnicornStatus();
        // An echo ESC 'Z' comes first, then five status bytes, s1 to s5. With every one zero, no
        // flag is set.
        s.processResponse(reply(0x1B, 'Z', 0, 0, 0, 0, 0));
        assertFalse(s.isError());
        assertFalse(s.labelNotTaken() || s.printHeadTooHot() || s.labelPrinted() || s.printJam() || s.labelLengthUnknown());

        s.processResponse(reply(0x1B, 'Z', 0x05, 0, 0x30, 0, 0x02));   // s1 bits 0 and 2; s3 bits 4 and 5; s5 bit 1
        assertTrue(s.labelNotTaken());
        assertTrue(s.printHeadTooHot());
        // s3 bits 4 and 5 (0x30) read as a jam only together. The reply below with 0x10 alone does
        // not.
        assertTrue(s.printJam(), "too short and too long together");
        assertTrue(s.labelPrinted());
        assertTrue(s.labelLengthUnknown());

        s.processResponse(reply(0x1B, 'Z', 0, 0, 0x10, 0, 0));         // too short alone
        assertFalse(s.printJam());
        assertTrue(s.labelPrinted());
        s.processResponse(reply(0x1B, 'Z', 0, 0, 0x11, 0, 0x40));      // unknown command overrides
        assertTrue(s.labelWrong());
        assertFalse(s.labelPrinted());

        // A second byte other than 'Z' marks the reply as an error even when it has full length.
        s.processResponse(reply(0x1B, 'Y', 0, 0, 0, 0, 0));
        assertTrue(s.isError(), "not a status reply");
        s.processResponse(reply(0x1B, 'Z', 0));
        assertTrue(s.isError(), "short reply");
        // The command sent is ESC Z, the same bytes each reply echoes.
        assertArrayEquals(new byte[] {0x1B, 'Z'}, s.getNextCommand());
    }

    @Test
    void sensorStatusDigits() {
        UnicornReadSensorStatus s = new UnicornReadSensorStatus();
        // A UTF-8 encoding of the char U+009B would give two bytes, so this checks that the raw
        // byte 0x9B is sent.
        assertArrayEquals(new byte[] {0x1B, (byte) 0x9B}, s.getNextCommand(), "one byte 9B under a UTF-8 default");
        s.processResponse(reply("0"));
        assertFalse(s.isError() || s.labelNotTaken() || s.endOfPaper());
        s.processResponse(reply("1"));
        assertTrue(s.labelNotTaken());
        assertFalse(s.endOfPaper());
        for (String eop : new String[] {"2", "3"}) {
            s.processResponse(reply(eop));
            assertTrue(s.endOfPaper(), eop);
            assertFalse(s.labelNotTaken(), eop);
        }
        // A non-digit reply is an error and clears both flags.
        s.processResponse(reply("x"));
        assertTrue(s.isError());
        assertFalse(s.labelNotTaken() || s.endOfPaper());
    }

    @Test
    void highByteCommandsSendOneByteEach() {
        // The value goes out as three digits after a mode digit: 5 gives "1005", and 40 below
        // gives "2040".
        assertArrayEquals(new byte[] {0x1B, (byte) 0xAD, '1', '0', '0', '5'}, new P4SetPositionalOffset(5).getNextCommand());
        assertArrayEquals(new byte[] {0x1B, (byte) 0x9E, '3'}, new UnicornSetModel(3).getNextCommand());
        assertArrayEquals(new byte[] {0x1B, (byte) 0x9A, '1'}, new UnicornEOPDetection().getNextCommand());
        assertArrayEquals(new byte[] {0x1B, (byte) 0xAD, '2', '0', '4', '0'}, new UCTSetReleaseMode(40).getNextCommand());
        byte[] speed = new UCTSetMotorSpeed(20).getNextCommand();
        // 11 header bytes, plus two hex digits, the 0x03 byte and the checksum, make 15.
        assertEquals(15, speed.length);
        assertEquals((byte) 0xAF, speed[1]);
    }

    @Test
    void firmwareDownloadSendsTheFileAsItIs(@TempDir Path dir) throws Exception {
        // (byte) (0x80 + i) gives bytes above 0x7F for i 0-127, then 0x00-0x7F, then high bytes
        // again, so any character conversion would alter the packets.
        byte[] file = new byte[300];
        for (int i = 0; i < file.length; i++) file[i] = (byte) (0x80 + i);
        UnicornFirmwareDownload d = new UnicornFirmwareDownload(Files.write(dir.resolve("fw.bin"), file).toString());
        // The first ACK (6) makes the next command "0". From then on, each ACK yields a packet
        // until getExpectedCharCount() reaches zero, and after that the command is "8".
        d.processResponse(reply(6));
        assertArrayEquals("0".getBytes(), d.getNextCommand());
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        for (d.processResponse(reply(6)); d.getExpectedCharCount() > 0; d.processResponse(reply(6)))
            sent.write(d.getNextCommand());
        assertArrayEquals(file, sent.toByteArray(), "the last packet holds only the file's last bytes");
        assertArrayEquals("8".getBytes(), d.getNextCommand());
    }

    @Test
    void calibrationCommandsAndReplies() {
        assertArrayEquals("\u001bm".getBytes(), new UnicornPrintCalibrate(UnicornPrintCalibrate.CALIBRATE_BOTH).getNextCommand());
        assertArrayEquals("\u001b{".getBytes(), new UnicornPrintCalibrate(UnicornPrintCalibrate.CALIBRATE_GAP_SENSOR).getNextCommand());
        // The two-argument form with true sends ESC 0x98 instead of a letter.
        assertArrayEquals(new byte[] {0x1B, (byte) 0x98}, new UnicornPrintCalibrate(1, true).getNextCommand());

        UnicornPrintCalibrate c = new UnicornPrintCalibrate(1, true);
        // This form waits up to 10000 ms for its reply. Once a reply is read, the timeout goes
        // back to DEFAULTCOMMANDTIMEOUT.
        assertEquals(10000, c.getCommandTimeout());
        // After ACK, '!' means no failure, 'p' means only the gap sensor failed, and 'a' means the
        // label-taken sensor failed as well.
        c.processResponse(reply("\006!"));
        assertFalse(c.isError());
        assertFalse(c.labelTakenSensorHasFailed());
        assertEquals(ULPCommand.DEFAULTCOMMANDTIMEOUT, c.getCommandTimeout());

        c.processResponse(reply("\006p"));
        assertTrue(c.isError(), "gap sensor failed");
        assertFalse(c.labelTakenSensorHasFailed());
        c.processResponse(reply("\006a"));
        assertTrue(c.isError());
        assertTrue(c.labelTakenSensorHasFailed());
        c.processResponse(reply("\025!"));
        assertTrue(c.isError() && c.labelTakenSensorHasFailed(), "anything else fails both");
    }

    @Test
    void idGivesTheHeadSize() {
        UnicornRequestID id = new UnicornRequestID();
        // getID drops the leading 'J' and keeps the first two fields. A third field of 640 counts
        // as a large head, and 576 does not.
        id.processResponse(reply("JLP92 V01.00 640 M8 L0400  "));
        assertEquals("LP92 V01.00", id.getID());
        assertTrue(id.getLargePrintHead());
        id.processResponse(reply("JLP92 V01.00 576 M8 L0400  "));
        assertFalse(id.getLargePrintHead());
    }
}
