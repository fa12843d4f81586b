package com.mt.genx.labelprinter.unicorn.command;

import com.mt.genx.util.comm.MTCommDriver;

/**
 * This class issues a command to set the positional offset on the printer.<br>
 * <b>BYTES SENT:</b> ESCO...<br>
 * <b>RESPONSE:</b> a single acknowledge character<br>
 *
 */

public class UCTSetPositionalOffset extends ULPCommand
{
  /**
   * This constructor sets the command string ESCO.
   * @param offset the positional offset
   */
  public UCTSetPositionalOffset(int offset)
  {
    // The offset goes out as three digits, so 25 sends ESC O 025. Exactly one ACK or NAK character
    // is expected back.
    command = new String("\u001bO" + MTCommDriver.insertZeros(offset,3));
  }

  /**
   * This command is answered by a single acknowledge character, so always
   * return 1 for the expected character count.
   * @return 1
   */
  public int getExpectedCharCount()
  {
    return 1;
  }
}
