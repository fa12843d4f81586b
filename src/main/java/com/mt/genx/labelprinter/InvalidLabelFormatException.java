/*
 * Checked exception holding only the given message, with no extra fields.
 */
package com.mt.genx.labelprinter;

public class InvalidLabelFormatException extends Exception
{
    public InvalidLabelFormatException(String message)
    {
        super(message);
    }
}
