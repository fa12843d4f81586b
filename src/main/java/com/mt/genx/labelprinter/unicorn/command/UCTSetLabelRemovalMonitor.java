package com.mt.genx.labelprinter.unicorn.command;

/**
 * This class issues a command to set the label removal monitor on or off.<br>
 * <b>BYTES SENT:</b> ESC A and then either 0 or 1 (Off and on respectively)<br>
 * <b>RESPONSE:</b> None (but full response will arrive if it fails)<br>
 *
 */

public class UCTSetLabelRemovalMonitor extends ULPCommand
{
  /**
   * This constructor sets the command string ESCA.
   * @param on turn on if true
   */
  public UCTSetLabelRemovalMonitor(boolean on)
  {
	// Both states use the inherited check, which expects one ACK or NAK character in reply.
	if(on) {
		command = "\u001bA1";
    	}
	else {
		  command = "\u001bA0";
	}
  }

}
