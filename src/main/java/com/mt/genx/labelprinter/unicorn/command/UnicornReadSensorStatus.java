package com.mt.genx.labelprinter.unicorn.command;

import com.mt.genx.util.comm.Response;
import java.nio.charset.StandardCharsets;

/**
 * UnicornReadSensorStatus class.
 * This class contains the bytes needed to read sensor
 * status, specifically the printer's L (end of paper) and
 * J (label not taken) sensors.
 */

public class UnicornReadSensorStatus extends ULPCommand {
    private boolean endOfPaper = false;
    private boolean labelNotTaken = false;

    static final boolean debug = true;

    /**
     * Constructs a new instance of this class.
     */
    public UnicornReadSensorStatus() {
        // A two-byte query whose reply is a single character.
        byte[] tmp = new byte[2];
        tmp[0] = (byte) 0x1b;
        tmp[1] = (byte) 0x9B;
        command = new String(tmp, StandardCharsets.ISO_8859_1);
    }

    /**
     * Called to determine if the current command is complete.
     */
    public boolean processResponse(Response theResponse) {
        // A null reply sets isError and keeps both flags. A reply of the wrong length clears both flags and sets
        // isError.
        isError = true;
        if (theResponse.getResponse() != null) {
            endOfPaper = false;
            labelNotTaken = false;
            isError = false;
            String responseStr = theResponse.getResponse();
            if (responseStr.length() == getExpectedCharCount()) {
                // For a single-digit reply, '1' sets labelNotTaken and '2' or '3' sets endOfPaper.
                // Any other character sets isError.
                if (responseStr.equals("0")) {
                    endOfPaper = false;
                    labelNotTaken = false;
                    isError = false;
                } else if (responseStr.equals("1")) {
                    endOfPaper = false;
                    labelNotTaken = true;
                    isError = false;
                } else if (responseStr.equals("2")) {
                    endOfPaper = true;
                    labelNotTaken = false;
                    isError = false;
                } else if (responseStr.equals("3")) {
                    endOfPaper = true;
                    labelNotTaken = false;
                    isError = false;
                } else {
                    endOfPaper = false;
                    labelNotTaken = false;
                    isError = true;
                }
            } else {
                isError = true;
            }
        }
        // Always completes. Read endOfPaper() and labelNotTaken() together with isError.
        return true;
    }

    /**
     * Returns the expected number of characters in the command response.
     */
    public int getExpectedCharCount() {
        return 1;
    }

    /**
     * Called to retrieve the Printer's end of paper indicator.
     */
    public boolean endOfPaper() {
        return endOfPaper;
    }

    /**
     * Called to retrieve the Printer's label not taken indicator.
     */
    public boolean labelNotTaken() {
        return labelNotTaken;
    }
}
