package com.mt.genx.labelprinter.unicorn.command;

import com.mt.genx.util.comm.MTCommDriver;

/**
 * UnicornSetPositionalOffset class.
 * This class contains the bytes needed to set the positional offset.
 */

public class UnicornSetPositionalOffset extends ULPCommand {
    /**
     * Constructs a new instance of this class.
     *
     * @param offset The positional offset.
     */
    public UnicornSetPositionalOffset(int offset) {
        // The offset goes in a 3-digit field after escape and 'O'.
        command = "\u001bO" + MTCommDriver.insertZeros(offset, 3);
    }
}
