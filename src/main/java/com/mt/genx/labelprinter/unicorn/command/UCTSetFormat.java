package com.mt.genx.labelprinter.unicorn.command;

import com.mt.genx.util.comm.MTCommDriver;

/**
 * This class issues a command to set the format of the label. This will remove
 * the requirements of passing in the exact length for a subsequent call to
 * prepare bitmap.<br>
 * <b>BYTES SENT:</b> ESC d...<br>
 * <b>RESPONSE:</b> None (A full response will arrive if it fails)<br>
 *
 */

public class UCTSetFormat extends ULPCommand
{

	  public UCTSetFormat(int length)
	  {
	    // The length goes out as four zero-padded digits, so 300 sends ESC d 0300.
	    command = new String("\u001bd" + MTCommDriver.insertZeros(length,4));
	  }

}
