package com.mt.genx.labelprinter.unicorn.command;

import com.mt.genx.util.comm.MTCommDriver;

/**
 * UnicornPrepareBitmap class.
 * This class contains the bytes needed to prepare the
 * printer for a bitmap download operation.
 */

public class UnicornPrepareBitmap extends ULPCommand {
    /**
     * Constructs a new instance of this class.
     * This constructor is used to send a single monochrome bitmap.
     *
     * @param length Length of the bitmap.
     */
    public UnicornPrepareBitmap(int length) {
        // Any value other than "false" (case-insensitive), including an unset property, selects
        // the 'p' variant.
        String disablePrinterTimeoutStr = System.getProperty("Printer.disableTimeout");
        boolean disablePrinterTimeout = true;
        if (disablePrinterTimeoutStr != null) {
            if (disablePrinterTimeoutStr.equalsIgnoreCase("false")) {
                disablePrinterTimeout = false;
            }
        }

        if (disablePrinterTimeout == true) {
            // Length goes in an 8-digit field from insertZeros after the four prefix chars.
            command = "\u001bdp0" + MTCommDriver.insertZeros(length, 8);
        } else {
            command = "\u001bd00" + MTCommDriver.insertZeros(length, 8);
        }
    }

    /**
     * Constructs a new instance of this class.
     * This constructor is used to send a part of a monochrome bitmap.
     *
     * @param offset Offset (in bytes) for the bitmap to be sent.
     * @param length Length (in bytes) of the bitmap.
     */

    public UnicornPrepareBitmap(int offset, int length) {
        // This uses the same property check as the single-bitmap constructor, and both must stay
        // in step.
        String disablePrinterTimeoutStr = System.getProperty("Printer.disableTimeout");
        boolean disablePrinterTimeout = true;
        if (disablePrinterTimeoutStr != null) {
            if (disablePrinterTimeoutStr.equalsIgnoreCase("false")) {
                disablePrinterTimeout = false;
            }
        }

        if (disablePrinterTimeout == true) {
            // Offset and length each take a 4-digit field here, versus one 8-digit length field
            // above.
            command = "\u001bdp0" + MTCommDriver.insertZeros(offset, 4) + MTCommDriver.insertZeros(length, 4);
        } else {
            command = "\u001bd00" + MTCommDriver.insertZeros(offset, 4) + MTCommDriver.insertZeros(length, 4);
        }
    }
}
