/*
 * Checked exception whose sole content is the message given to it.
 */
package com.mt.genx.labelprinter;

public class LabelFormatNotFoundException extends Exception
{
	
	public LabelFormatNotFoundException(String message)
	{
		super(message);
	}	
}
