/*
 * Builds an STX KD command carrying the given soft switch characters and sends it to the printer.
 * The constructor writes '9' into index 23 of the caller's own array, so the caller's settings
 * change too, then appends a carriage return. The reply is only logged, processResponse always
 * returns true, and the command waits up to 5000 for a single character.
 */
package com.mt.genx.labelprinter;

import com.mt.genx.util.CurrentLocale;
import com.mt.genx.util.Logger;
import com.mt.genx.util.comm.CommDriver;
import com.mt.genx.util.comm.Command;
import com.mt.genx.util.comm.FileTransferResponse;
import com.mt.genx.util.comm.Response;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 *  Sends the soft switch settings to the printer.
 */
public class SetPrinterSettings implements Command
{
    Locale currentLocale = CurrentLocale.getInstance().getLocale();
    ResourceBundle mainMessages = ResourceBundle.getBundle( "rbMainLabelPrinter", currentLocale );
    ResourceBundle exceptionMessages = ResourceBundle.getBundle("rbExceptionLabelPrinter", currentLocale );
    ResourceBundle loggingMessages = ResourceBundle.getBundle("rbLoggingLabelPrinter", currentLocale );
    
	//Start of text character
	final static char STX = (char)2;

	private String COMMAND = STX + "KD";
    
 
    /**
     * settings needs at least 24 entries, or the write to index 23 throws
     * ArrayIndexOutOfBoundsException.
     */
    public SetPrinterSettings(char[] settings)
	{
    	// Soft switch 24 is always sent as '9'.
    	settings[23] = '9';
    	
        COMMAND += new String(settings) + '\r';
	}

	public byte[] getNextCommand()
	{
		return COMMAND.getBytes();
	}

	public boolean processResponse(Response theResponse)
	{	
        //No error, this is just a reply to the command KD
        Logger.getInstance().log( 50, 40,
                "Response=" + CommDriver.beautifyData(theResponse.getResponse()));
		return true;	
	}

	public int getCommandTimeout()
	{
		return 5000;
	}

	public int getResponseStartChar()
	{
		return 0;
	}

	public int getResponseEndChar()
	{
		return 0;
	}
	
	public int getExpectedCharCount() 
	{
		return 1;
	}	
	public boolean processFileTransferResponse(FileTransferResponse theResponse) 
	{
		return false;
	}
}
