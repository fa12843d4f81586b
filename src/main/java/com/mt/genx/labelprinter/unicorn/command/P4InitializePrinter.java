package com.mt.genx.labelprinter.unicorn.command;

/**
 * This class issues a command to initialize the printer.<br>
 * <b>BYTES SENT:</b> ESC M 0 ESC I<br>
 * <b>RESPONSE:</b> S/I<br>
 *
 */

public class P4InitializePrinter extends ULPCommand
{
  /**
   * This constructor sets the command string ESC M0 ESC I.
   */
  public P4InitializePrinter()
  {
    // Two escape sequences go out in one send: ESC M 0 and then ESC I.
    command = "\u001bM0\u001bI";
  }

}
