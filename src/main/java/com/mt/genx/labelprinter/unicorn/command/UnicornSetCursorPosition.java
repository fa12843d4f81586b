package com.mt.genx.labelprinter.unicorn.command;

import com.mt.genx.util.comm.MTCommDriver;

/**
 * UnicornSetCursorPosition class.
 * This class contains the bytes needed to re-position the
 * print cursor to a given location.
 */

public class UnicornSetCursorPosition extends ULPCommand {
    /**
     * Constructs a new instance of this class.
     *
     * @param x Distance from the left edge of the print medium.
     * @param y Distance from the top edge of the print medium.
     */
    public UnicornSetCursorPosition(int x, int y) {
        // x goes in a 3-digit field and y in a 4-digit one, the same layout UnicornSetFormat uses.
        command = "\u001bP" + MTCommDriver.insertZeros(x, 3) + MTCommDriver.insertZeros(y, 4);
    }

    /**
     * Returns the expected number of characters in the command response.
     */
    public int getExpectedCharCount() {
        return 0;
    }
}
