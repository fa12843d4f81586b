package com.mt.genx.labelprinter.unicorn.command;

/**
 * UnicornLabelFeed class.
 * This class contains the bytes needed to advance the printed
 * medium by one label.
 */

public class UnicornLabelFeed extends ULPCommand {
    /**
     * Constructs a new instance of this class.
     */
    public UnicornLabelFeed() {
        // Escape followed by 'S'. Response handling is inherited unchanged.
        command = "\u001bS";
    }
}
