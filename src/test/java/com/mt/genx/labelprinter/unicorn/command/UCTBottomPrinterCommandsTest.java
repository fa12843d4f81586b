package com.mt.genx.labelprinter.unicorn.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The bytes of the two commands UCTPrinterPW sends the BottomPrinter before each label.
 */
class UCTBottomPrinterCommandsTest {

    private static String sent(ULPCommand c) {
        return new String(c.getNextCommand(), StandardCharsets.ISO_8859_1);
    }

    @Test
    void releaseModeSendsOffOnOrADelayOfThreeDigits() {
        assertEquals("\u001b\u00ad0", sent(new UCTSetReleaseMode(0)));
        assertEquals("\u001b\u00ad1100", sent(new UCTSetReleaseMode(1)));
        assertEquals("\u001b\u00ad2070", sent(new UCTSetReleaseMode(70)));
    }

    @Test
    void motorSpeedSendsTenToSixtyAsTwoHexDigitsWithTheChecksum() {
        String head = "\u001b\u00af0900P\u0004\u0002MA";
        assertEquals(head + "28\u0003" + (char) (15 ^ 2 ^ 8), sent(new UCTSetMotorSpeed(40)));
        assertEquals(head + "1A", sent(new UCTSetMotorSpeed(26)).substring(0, 13));
        assertEquals(head + "00\u0003\u000f", sent(new UCTSetMotorSpeed(5)));
        assertEquals(head + "00\u0003\u000f", sent(new UCTSetMotorSpeed(61)));
    }
}
