package com.mt.genx.labelprinter.unicorn.command;

/**
 *This class issues a command to initialize the printer.<br>
 *<b>BYTES SENT:</b> ESC M 0<br>
 *<b>RESPONSE:</b> S/I <br>
 *
 */

public class UCTInitializePrinter extends ULPCommand
{
  /**
   * This constructor sets the command string ESCM0.
   */
  public UCTInitializePrinter()
  {
    command = new String("\u001bM0");
  }

  /**
   * This constructor sets the command string ESCM2 if this is for
   * continuous paper and ESCM0 if not.
   *
   * @param continuous
   */

  public UCTInitializePrinter(boolean continuous)
  {
	  // Continuous paper sends mode 2 in place of mode 0. The no-argument constructor matches
	  // passing false.
	  if(continuous) {
		  command = new String("\u001bM2");
	  }
	  else {
		   command = new String("\u001bM0");
	  }
  }
}
