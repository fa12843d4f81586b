package com.mt.genx.labelprinter.unicorn.command;

/**
 * UnicornEnableBitmapToggle class.
 * This class contains the bytes needed to enable bitmap toggle sequence.
 */

public class UnicornEnableBitmapToggle extends ULPCommand {
    /**
     * Constructs a new instance of this class.
     */
    public UnicornEnableBitmapToggle() {
        // Escape, 'i', '0'. Zero expected characters means no response is awaited.
        command = "\u001bi0";
    }

    /**
     * Returns the expected number of characters in the command response.
     */
    public int getExpectedCharCount() {
        return 0;
    }
}
