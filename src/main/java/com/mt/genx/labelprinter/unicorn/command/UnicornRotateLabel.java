package com.mt.genx.labelprinter.unicorn.command;

/**
 * UnicornRotateLabel class.
 * This class contains the bytes needed to rotate the bitmap image by 180 degrees.
 */

public class UnicornRotateLabel extends ULPCommand {
    /**
     * Constructs a new instance of this class.
     */
    public UnicornRotateLabel() {
        // Escape, 't', '1'. Response handling is inherited unchanged.
        command = "\u001bt1";
    }
}
