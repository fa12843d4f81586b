package com.mt.genx.labelprinter.unicorn.command;

import java.nio.charset.StandardCharsets;

/**
 * UnicornJamDetection class.
 * This class contains the bytes needed to set label jam
 * detection off/on.
 */

public class UnicornJamDetection extends ULPCommand {
    /**
     * Constructs a new instance of this class.
     */
    public UnicornJamDetection(boolean detectEnable) {
        byte[] tmp = new byte[3];
        tmp[0] = (byte) 0x1b;
        tmp[1] = (byte) 0xAA;
        // The third byte is ASCII '1' (0x31) to enable and '0' (0x30) to disable detection.
        if (detectEnable == true) {
            tmp[2] = (byte) 0x31;
        } else {
            tmp[2] = (byte) 0x30;
        }
        command = new String(tmp, StandardCharsets.ISO_8859_1);

    }

    /**
     * Returns the expected number of characters in the command response.
     */
    public int getExpectedCharCount() {
        // No response characters are awaited.
        return 0;
    }
}
