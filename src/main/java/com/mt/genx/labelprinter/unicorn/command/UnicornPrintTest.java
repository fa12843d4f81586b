package com.mt.genx.labelprinter.unicorn.command;

/**
 * UnicornPrintTest class.
 * This class contains the bytes needed to print a test label.
 */

public class UnicornPrintTest extends ULPCommand {
    /**
     * Constructs a new instance of this class.
     */
    public UnicornPrintTest() {
        command = "\u001bU";
    }
}
