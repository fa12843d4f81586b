package com.mt.genx.labelprinter.unicorn.command;

import java.nio.charset.StandardCharsets;

/**
 * UnicornSetPrintHeadDistance class.
 * This class contains the bytes needed to set the printer's
 * print head distance.
 *
 **/
public class UnicornSetPrintHeadDistance extends ULPCommand {
    static final String distance = "160";

    /**
     * Constructs a new instance of this class.
     */
    public UnicornSetPrintHeadDistance() {
        byte[] tmp = new byte[2];
        tmp[0] = (byte) 0x1b;
        tmp[1] = (byte) 0x88;
        // Always sends the fixed distance "160". One reply character is awaited under the
        // inherited response handling.
        command = new String(tmp, StandardCharsets.ISO_8859_1) + distance;
    }

    /**
     * Returns the expected number of characters in the command response.
     */
    public int getExpectedCharCount() {
        return 1;
    }

}
