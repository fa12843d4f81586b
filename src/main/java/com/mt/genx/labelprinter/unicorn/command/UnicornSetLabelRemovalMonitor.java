package com.mt.genx.labelprinter.unicorn.command;

/**
 * UnicornSetLabelRemovalMonitor class.
 * This class contains the bytes needed to set label removal
 * monitoring off/on.
 */

public class UnicornSetLabelRemovalMonitor extends ULPCommand {
    /**
     * Constructs a new instance of this class.
     */
    public UnicornSetLabelRemovalMonitor(boolean monitorRemoval) {
        command = "\u001bA";
        // A trailing '1' turns monitoring on and '0' turns it off. No response characters are
        // awaited.
        if (monitorRemoval == true) {
            command += '1';
        } else {
            command += '0';
        }
    }

    /**
     * Returns the expected number of characters in the command response.
     */
    public int getExpectedCharCount() {
        return 0;
    }
}
