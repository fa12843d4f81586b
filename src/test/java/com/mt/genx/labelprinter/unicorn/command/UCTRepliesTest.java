package com.mt.genx.labelprinter.unicorn.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mt.genx.util.comm.Response;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * How UCTPrinter's commands read the uct printer's replies.
 */
class UCTRepliesTest {

    private static Response reply(String s) {
        return new Response(s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    @Test
    void statusReadsTheBitsOfItsFirstStatusByte() {
        UCTStatus s = new UCTStatus();
        s.processResponse(new Response(new byte[] { 27, 'Z', 0x17, 0 }));
        assertFalse(s.isError());
        assertTrue(s.labelNotTaken() && s.outOfLabels() && s.printHeadTooHot() && s.printerCommError());
        s.processResponse(new Response(new byte[] { 27, 'Z', 0x01, (byte) 0xFF }));
        assertTrue(s.labelNotTaken());
        assertFalse(s.outOfLabels() || s.printHeadTooHot() || s.printerCommError() || s.labelPrinted());
        s.processResponse(new Response(new byte[] { 27, 'Z', 0 }));   // short: an error, flags kept
        assertTrue(s.isError() && s.labelNotTaken());
    }

    @Test
    void sensorStatusDigitsGiveEndOfPaperOrLabelNotTaken() {
        // digit -> endOfPaper, labelNotTaken, isError
        List<String> expected = List.of("0 false false false", "1 false true false", "2 true false false",
            "3 true false false", "4 false false true");
        for (String e : expected) {
            UCTReadSensorStatus s = new UCTReadSensorStatus();
            s.processResponse(reply("\u001b\u009b" + e.charAt(0)));
            assertEquals(e, e.charAt(0) + " " + s.endOfPaper() + " " + s.labelNotTaken() + " " + s.isError());
        }
        UCTReadSensorStatus s = new UCTReadSensorStatus();
        s.processResponse(reply("\u001b\u009b"));
        assertTrue(s.isError(), "short reply");
    }

    @Test
    void lengthRepliesGiveTheFourDigitsAfterTheEcho() {
        UCTGetLabelLength length = new UCTGetLabelLength();
        length.processResponse(reply("\u001b\u00900412"));
        assertEquals(412, length.getLength());
        UCTMeasureLabel measure = new UCTMeasureLabel();
        measure.processResponse(reply("\u001bQ0480"));
        assertEquals(480, measure.getLength());
        measure.processResponse(reply("\u001bQ04"));
        assertEquals(480, measure.getLength());
    }

    @Test
    void calibrationReportsWhichSensorFailed() {
        UCTPrintCalibrate c = new UCTPrintCalibrate(UCTPrintCalibrate.CALIBRATE_GAP_SENSOR);
        c.processResponse(reply("\u001b!"));
        assertFalse(c.isError() || c.labelTakenSensorHasFailed());
        c.processResponse(reply("\u001bp"));
        assertTrue(c.isError());
        assertFalse(c.labelTakenSensorHasFailed());
        c.processResponse(reply("\u001ba"));
        assertTrue(c.isError() && c.labelTakenSensorHasFailed());
        c.processResponse(reply("\u0006!"));
        assertTrue(c.isError() && c.labelTakenSensorHasFailed());
    }
}
