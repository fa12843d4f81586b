package com.mt.genx.labelprinter.unicorn.command;

import java.nio.charset.StandardCharsets;

/**
 * UnicornSetModel class.
 * This class contains the bytes needed to set the printer's
 * model to the given model number (0-9).
 */

public class UnicornSetModel extends ULPCommand {
    public UnicornSetModel(int model) {
        byte[] tmp = new byte[2];
        tmp[0] = (byte) 0x1b;
        tmp[1] = (byte) 0x9E;
        // Out-of-range models fall back to 0, so exactly one digit follows the two command bytes;
        // e.g. 12 sends '0'.
        if (model < 0 || model > 9) {
            model = 0;
        }
        Integer im = new Integer(model);
        String m = im.toString();
        command = new String(tmp, StandardCharsets.ISO_8859_1);
        command += m;
    }

    /**
     * Returns the expected number of characters in the command response.
     */
    public int getExpectedCharCount() {
        return 0;
    }
}
