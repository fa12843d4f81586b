package com.mt.genx.labelprinter.unicorn.command;

/**
 * This class issues the command to change the 'darkness' of the print.
 * This is done via a numeric parameter. <br>
 * <b>BYTES SENT:</b>ESC H 8<br>
 * <b>RESPONSE:</b> None<br>
 *
 */

public class UCTSetDarkPrint extends ULPCommand
{
  /**
   * this constructor sets the command string ESC H w which will set the
   * print 'darkness' to 8.
   */
  public UCTSetDarkPrint()
  {
    command = new String("\u001bH8");
  }
  /**
   * this constructor sets the command string ESC H w which will set the
   * print darkness to the parameter passed in.
   *
   * @param darkness The 'darkness' of the print to affect.
   */

  public UCTSetDarkPrint(int darkness)
  {
    // Darkness is sent as decimal text without padding, so 8 sends ESC H 8 and 12 sends ESC H 12.
    command = new String("\u001bH" + String.valueOf(darkness));
  }
}
