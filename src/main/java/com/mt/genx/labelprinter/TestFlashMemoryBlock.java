/*
 * Sends STX, w and a carriage return to check whether the printer's flash memory can be read,
 * recording only whether any reply arrived. processResponse sets receivedData on any non-null
 * reply without looking at its content, and nothing resets the flag, so each check needs a new
 * instance.
 */
package com.mt.genx.labelprinter;

import com.mt.genx.util.comm.Command;
import com.mt.genx.util.comm.FileTransferResponse;
import com.mt.genx.util.comm.Response;

/**
 * Reads Flash memory block
 * 
 * we are reading to see if we can read the flash memory.
 */
public class TestFlashMemoryBlock implements Command
{
	private boolean receivedData = false;
	
	protected static int CR = 13;
	
	//Start of text character
	final static char STX = (char)2;
	
	final static String COMMAND =  STX + "w" + '\r';

	public byte[] getNextCommand()
	{
		return COMMAND.getBytes();
	}

	public boolean processResponse(Response theResponse)
	{
		if(theResponse.getResponse() != null)
		{
			// The reply text is read and discarded.
			theResponse.getResponse();
			
			receivedData = true;
		}
		
		return true;
	}

	public int getCommandTimeout()
	{
		return 10000;
	}

	public int getResponseStartChar()
	{
		return 0;
	}

	public int getResponseEndChar()
	{
		return CR;
	}
	
	public int getExpectedCharCount() 
	{
		return 32;
	}	
	
	public boolean hasReceivedData() 
	{
		return receivedData;
	}
	public boolean processFileTransferResponse(FileTransferResponse theResponse) 
	{
		return false;
	}
}
