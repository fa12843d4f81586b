package com.mt.genx.labelprinter.unicorn.command;

import com.mt.genx.util.comm.Response;

/**
 * UnicornRequestID class.
 * This class contains the bytes needed to query
 * Request identification
 */
public class UnicornRequestID extends ULPCommand {
    private String id;
    private boolean largePrintHead = false;

    /**
     * Constructs a new instance of this class.
     */
    public UnicornRequestID() {
        command = "\u001bJ";
        // Empty until a valid reply arrives; id is never set to null.
        id = new String();
    }

    /**
     * Called to determine if the current command is complete.
     */
    public boolean processResponse(Response theResponse) {
        // Wait for the proper response before proceeding
        if (theResponse != null && theResponse.getResponse() != null) {
            String response = theResponse.getResponse();
            // Only a 27-char reply is parsed. A missing reply or any other length sets isError and
            // keeps the previous id.
            if (response.length() == getExpectedCharCount()) {
                // Chars 13–15 equal to "640" mark a large print head. The id is chars 1–11,
                // skipping the first char and char 12.
                largePrintHead = response.substring(13, 16).equalsIgnoreCase("640");
                id = response.substring(1, 12);
            } else {
                isError = true;
            }
        } else {
            isError = true;
        }
        return true;
    }

    /**
     * Returns the expected number of characters in the command response.
     */
    public int getExpectedCharCount() {
        return 27;
    }

    /**
     * Called to retrieve the Printer's id
     */
    public String getID() {
        return id;
    }

    /**
     * Called to retrieve the Printer's largePrintHead
     */
    public boolean getLargePrintHead() {
        return largePrintHead;
    }
}
