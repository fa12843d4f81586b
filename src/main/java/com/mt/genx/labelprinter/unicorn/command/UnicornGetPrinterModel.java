package com.mt.genx.labelprinter.unicorn.command;

import com.mt.genx.util.comm.Response;
import java.nio.charset.StandardCharsets;

/**
 * UnicornGetPrinterModel class.
 * This class contains the bytes needed to get the printer's
 * model, returned as a single character.
 */

public class UnicornGetPrinterModel extends ULPCommand {
    char model;

    /**
     * Constructs a new instance of this class.
     */
    public UnicornGetPrinterModel() {
        byte[] tmp = new byte[2];
        tmp[0] = (byte) 0x1b;
        tmp[1] = (byte) 0xA2;
        command = new String(tmp, StandardCharsets.ISO_8859_1);
    }

    /**
     * Returns the expected number of characters in the command response.
     */
    public int getExpectedCharCount() {
        return 1;
    }

    /**
     * Called to determine if the current command is complete.
     */
    public boolean processResponse(Response theResponse) {
        // Wait for the proper response before proceeding
        if (theResponse != null) {
            String response = theResponse.getResponse();
            // Only an exactly one-character reply is accepted. Any other length, or a null
            // Response, sets isError. The command completes either way.
            if (response.length() == getExpectedCharCount()) {
                model = response.charAt(0);
            } else {
                isError = true;
            }

        } else {
            isError = true;
        }
        return true;
    }
}
