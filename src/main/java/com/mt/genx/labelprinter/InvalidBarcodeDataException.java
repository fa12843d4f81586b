/*
 * Checked exception that carries only the message passed to Exception.
 */
package com.mt.genx.labelprinter;

public class InvalidBarcodeDataException extends Exception
{
    public InvalidBarcodeDataException(String msg)
    {
        super(msg);
    }    
}
