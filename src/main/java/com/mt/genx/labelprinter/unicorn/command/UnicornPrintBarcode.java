package com.mt.genx.labelprinter.unicorn.command;

/**
 * UnicornPrintBarcode class.
 * This class contains the bytes needed to print a barcode.
 */

public class UnicornPrintBarcode extends ULPCommand {
    /**
     * Constructs a new instance of this class.
     */
    public UnicornPrintBarcode(String barcodeString) {
        // The barcode text is ended by a carriage return. No response characters are awaited.
        command = "\u001bC" + barcodeString + '\r';
    }

    /**
     * Returns the expected number of characters in the command response.
     */
    public int getExpectedCharCount() {
        return 0;
    }
}
