/*
 * Checked exception that carries only the message passed to Exception.
 */
package com.mt.genx.labelprinter;

public class UnableToPrintException extends Exception
{
	
    public UnableToPrintException(String msg)
    {
        super(msg);
    }    
}
