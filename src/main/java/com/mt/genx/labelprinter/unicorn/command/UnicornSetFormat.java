package com.mt.genx.labelprinter.unicorn.command;

import com.mt.genx.util.comm.MTCommDriver;

/**
 * UnicornSetFormat class.
 * This class contains the bytes needed to set label width
 * and height.
 */

public class UnicornSetFormat extends ULPCommand {
    /**
     * Constructs a new instance of this class.
     *
     * @param width  Width of the label.
     * @param length Length of the label.
     */
    public UnicornSetFormat(int width, int length) {
        // Width goes in a 3-digit field and length in a 4-digit field, matching
        // UnicornSetCursorPosition's layout.
        command = "\u001bL" + MTCommDriver.insertZeros(width, 3) + MTCommDriver.insertZeros(length, 4);
    }
}
