package com.mt.genx.labelprinter.unicorn.command;

/**
 * UnicornLabelSeparationTolerance class.
 *
 * This class contains the bytes needed to set label separation tolerance.
 */

public class UnicornLabelSeparationTolerance extends ULPCommand {
    private int tolerance = 64;

    /**
     * Constructs a new instance of this class.
     */
    public UnicornLabelSeparationTolerance() {
        // Fixed argument "64", the same as passing tolerance 8 to the other constructor.
        command = "\u001b]01664";
    }

    /**
     * Constructs a new instance of this class; the tolerance is sent multiplied by 8.
     */
    public UnicornLabelSeparationTolerance(int tolerance) {
        // The value is unpadded decimal: tolerance 8 gives "]01664" after escape, and 12 gives
        // "]01696".
        command = "\u001b]016" + Integer.toString(tolerance * 8);
    }

    /**
     * Returns the expected number of characters in the command response.
     */
    public int getExpectedCharCount() {
        return 0;
    }
}
