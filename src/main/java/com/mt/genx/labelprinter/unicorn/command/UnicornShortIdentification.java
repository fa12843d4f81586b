package com.mt.genx.labelprinter.unicorn.command;

import com.mt.genx.util.comm.Response;

/**
 * UnicornShortIdentification class.
 * This class contains the bytes needed to query the printer for
 * the returned firmware version data and related info.
 */
public class UnicornShortIdentification extends ULPCommand {
    boolean idMatched = false;

    /**
     * Constructs a new instance of this class.
     */
    public UnicornShortIdentification() {
        // Sends code 6, carriage return and line feed, with no escape prefix.
        command = "\006\r\n";
    }

    /**
     * Called to determine if the current command is complete.
     */
    public boolean processResponse(Response theResponse) {
        // Any reply containing "LP92" anywhere counts as a match, though six characters are
        // awaited. Always completes, even without a match.
        if (theResponse.getResponse().indexOf("LP92") >= 0) {
            idMatched = true;
        } else {
            idMatched = false;
        }
        return true;
    }

    public boolean getIdMatched() {
        return idMatched;
    }

    /**
     * Returns the expected number of characters in the command response.
     */
    public int getExpectedCharCount() {
        return 6;
    }
}
