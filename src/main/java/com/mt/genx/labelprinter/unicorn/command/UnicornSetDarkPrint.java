package com.mt.genx.labelprinter.unicorn.command;

import com.mt.genx.util.comm.Response;

/**
 * UnicornSetDarkPrint class.
 * This class contains the bytes needed to reconfigure the
 * printer's print darkness.
 **/

public class UnicornSetDarkPrint extends ULPCommand {
    int commandIndex = 0;
    /**
     * Two steps sent in order: a fixed "H/" command, then the darkness value.
     */
    private String[] commandSteps = new String[2];

    /**
     * Constructs a new instance of this class.
     */
    public UnicornSetDarkPrint() {
        commandIndex = 0;
        commandSteps[0] = "\u001bH/";
        commandSteps[1] = "\u001bH8";
    }

    /**
     * Constructs a new instance of this class.
     */
    public UnicornSetDarkPrint(int darkness) {
        commandIndex = 0;
        commandSteps[0] = "\u001bH/";
        // Darkness is appended as unpadded decimal; 8 gives escape, 'H', '8', matching the default
        // constructor.
        commandSteps[1] = "\u001bH" + String.valueOf(darkness);
    }

    /**
     * Returns the bytes which make up this command.
     *
     * @return A byte array containing the command bytes.
     */
    public byte[] getNextCommand() {
        // Sends the step at commandIndex, which processResponse advances.
        return commandSteps[commandIndex].getBytes();
    }

    /**
     * Called to determine if the current command is complete.
     *
     * @param theResponse The retrieved response row.
     *
     * @return The result of the response processing.
     */
    public boolean processResponse(Response theResponse) {
        isError = true;
        if (theResponse.getResponse() != null) {
            String response = theResponse.getResponse();
            if (response.length() == getExpectedCharCount() &&
                response.charAt(0) == (char) 6) {

                // The first acknowledged step returns false so the second is sent. A reply not
                // starting with code 6 ends the command with isError.
                if (commandIndex == 0) {
                    commandIndex++;
                    isError = false;
                    return false;
                }
                isError = false;
                return true;
            }
        }
        return true;
    }
}
