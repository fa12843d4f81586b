package com.mt.genx.labelprinter.unicorn.command;

/**
 * UnicornSetPrintSpeed class.
 * This class contains the bytes needed to set the printer's
 * print speed.
 **/

public class UnicornSetPrintSpeed extends ULPCommand {
    /**
     * Constructs a new instance of this class.
     */
    public UnicornSetPrintSpeed() {
        command = "\u001bG1";
    }

    /**
     * Constructs a new instance of this class.
     */
    public UnicornSetPrintSpeed(int speed) {
        // Speed is appended as unpadded decimal. The default constructor equals speed 1.
        command = "\u001bG" + String.valueOf(speed);
    }
}
