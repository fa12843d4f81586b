package com.mt.genx.labelprinter.unicorn.command;

/**
 * UnicornPrint class.
 * This class contains the bytes needed to deliver the current
 * printer configuration to the printer.
 */

public class UnicornPrint extends ULPCommand {
    /**
     * Constructs a new instance of this class.
     */
    public UnicornPrint() {
        // Escape followed by 'W'. Response handling is inherited unchanged.
        command = "\u001bW";
    }
}
