package com.mt.genx.labelprinter.unicorn.command;

import com.mt.genx.util.comm.MTCommDriver;
import com.mt.genx.util.comm.Response;

/**
 * UnicornPrintMultiple class.
 * This class contains the bytes needed to get the printer to
 * print a specific number of labels.
 */

public class UnicornPrintMultiple extends ULPCommand {
    private int numToPrint = 0;
    private int numPrinted = 0;

    /**
     * Constructs a new instance of this class.
     *
     * @param quantity The number of labels to be printed.
     */
    public UnicornPrintMultiple(int quantity) {
        numToPrint = quantity;
        numPrinted = 0;
        // The quantity is sent in a 5-digit field from insertZeros.
        command = "\u001bN" + MTCommDriver.insertZeros(quantity, 5);
    }

    /**
     * Called to determine if the current command is complete.
     */
    public boolean processResponse(Response theResponse) {
        isError = false;
        if (theResponse.getResponse() != null) {
            String response = theResponse.getResponse();
            // One reply character per label is expected. Any other count, or no reply, sets
            // isError, but the command always completes.
            if (response.length() != numToPrint) {
                isError = true;
            }
        } else {
            isError = true;
        }
        return true;
    }

    /**
     * Returns the timeout value for this command.
     */
    public int getCommandTimeout() {
        // One second per label: 25 labels allow 25000 ms, and quantity 0 gives a zero timeout.
        return 1000 * numToPrint;
    }

    /**
     * Returns the expected number of characters in the command response.
     */
    public int getExpectedCharCount() {
        return numToPrint;
    }
}
