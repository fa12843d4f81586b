package com.mt.genx.labelprinter.unicorn.command;

/**
 * UnicornSetBitmapFunction class.
 * This class contains the bytes needed to set or manipulate bitmaps stored in the printer.
 */

public class UnicornSetBitmapFunction extends ULPCommand {
    public static final int SELECT_BITMAP_0 = 0;
    public static final int SELECT_BITMAP_1 = 1;
    public static final int AUTO_BITMAP_TOGGLE = 2;
    public static final int DISABLE_BITMAP_COMBINATION = 3;
    public static final int ENABLE_BITMAP_COMBINATION = 4;
    public static final int DISABLE_BITMAP_DELETE_AFTER_PRINT = 5;
    public static final int ENABLE_BITMAP_DELETE_AFTER_PRINT = 6;

    /**
     * Constructs a new instance of this class.
     */
    public UnicornSetBitmapFunction(int bitmapFunction) {
        // The constant is appended as decimal text; e.g. AUTO_BITMAP_TOGGLE gives escape, 'g',
        // '2'. Values are not range-checked.
        command = "\u001bg" + bitmapFunction;
    }

    /**
     * Returns the expected number of characters in the command response.
     */
    public int getExpectedCharCount() {
        return 0;
    }
}
