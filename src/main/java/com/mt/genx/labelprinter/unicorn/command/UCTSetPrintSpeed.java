package com.mt.genx.labelprinter.unicorn.command;

public class UCTSetPrintSpeed extends ULPCommand
{

/**
 * This constructor sets the command string ESCG1<BR><BR>
 * <b>lower numbers 'Slower' higher numbers 'Faster'
 */

	public UCTSetPrintSpeed()
	{
	    command = new String("\u001bG1");
	}

	public UCTSetPrintSpeed(int speed)
        {
	    // The speed is sent as decimal without padding, so 3 sends ESC G 3.
	    command = new String("\u001bG" + String.valueOf(speed));
	}



}
