package com.mt.genx.labelprinter.unicorn.command;

import com.mt.genx.util.comm.Response;

/**
 * UnicornMeasureLabel class.
 * This class contains the bytes needed to initiate a label
 * measurement sequence.
 */

public class UnicornMeasureLabel extends ULPCommand {
    /**
     * Label length in dots. It stays 0 until a valid reply is parsed.
     */
    private int len = 0;

    /**
     * Constructs a new instance of this class.
     */
    public UnicornMeasureLabel() {
        command = "\u001bQ";
    }

    /**
     * Called to retrieve the label length after the command is complete.
     *
     * @param theResponse The retrieved response row.
     *
     * @return The result of the response processing.
     */
    public boolean processResponse(Response theResponse) {
        // Only a 5-char reply is parsed, skipping its first char; e.g. a final "0480" gives 480. A
        // wrong length or non-numeric text leaves len unchanged.
        if (theResponse.getResponse() != null && theResponse.getResponse().length() == getExpectedCharCount()) {
            try {
                len = Integer.parseInt(theResponse.getResponse().substring(1));
            } catch (Exception e) {
            }
        }
        // Always completes, so a failed measurement shows only as an unchanged length.
        return true;
    }

    /**
     * Called to retrieve the label length in dots after the command is complete.
     *
     * @return The result of the response processing.
     */
    public int getLength() {
        return len;
    }

    /**
     * Returns the expected number of characters in the command response.
     */
    public int getExpectedCharCount() {
        return 5;
    }

    /**
     * Returns the timeout period for this command.
     */
    public int getCommandTimeout() {
        return 12000;
    }
}
