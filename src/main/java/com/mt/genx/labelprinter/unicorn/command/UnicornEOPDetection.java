package com.mt.genx.labelprinter.unicorn.command;

import java.nio.charset.StandardCharsets;

/**
 * UnicornEOPDetection class.
 * This class contains the bytes needed to set eop detection off/on.
 */

public class UnicornEOPDetection extends ULPCommand {
    /**
     * Constructs a new instance of this class.
     */
    public UnicornEOPDetection() {
        byte[] tmp = new byte[3];
        tmp[0] = (byte) 0x1b;
        tmp[1] = (byte) 0x9A;
        tmp[2] = (byte) 0x31;
        // Always sends the same three bytes; the last byte 0x31 is fixed and no constructor
        // argument changes it.
        command = new String(tmp, StandardCharsets.ISO_8859_1);
    }

    /**
     * Returns the expected number of characters in the command response.
     */
    public int getExpectedCharCount() {
        return 0;
    }
}
