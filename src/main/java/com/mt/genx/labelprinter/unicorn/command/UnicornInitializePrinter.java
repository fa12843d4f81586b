package com.mt.genx.labelprinter.unicorn.command;

/**
 * UnicornInitializePrinter class.
 * This class contains the bytes needed to reset the printer.
 */

public class UnicornInitializePrinter extends ULPCommand {
    /**
     * Constructs a new instance of this class.
     */
    public UnicornInitializePrinter() {
        // Escape followed by 'I'. Response handling is inherited unchanged.
        command = "\u001bI";
    }
}
