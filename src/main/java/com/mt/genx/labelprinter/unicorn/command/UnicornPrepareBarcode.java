package com.mt.genx.labelprinter.unicorn.command;

/**
 * UnicornPrepareBarcode class.
 * This class contains the bytes needed to prepare the
 * printer for a barcode print operation.
 */

public class UnicornPrepareBarcode extends ULPCommand {
    /**
     * Constructs a new instance of this class.
     */
    public UnicornPrepareBarcode(String barcodeString) {
        // barcodeString is appended as given with no terminator; UnicornPrintBarcode adds a
        // carriage return instead.
        command = "\u001bB" + barcodeString;
    }

    /**
     * Returns the expected number of characters in the command response.
     */
    public int getExpectedCharCount() {
        return 0;
    }
}
