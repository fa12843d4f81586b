package com.mt.genx.labelprinter.unicorn.command;

import com.mt.genx.util.comm.Response;

/**
 * This command retrieves the remaining length of the current label. The label
 * length in 'thou's (1/1000ths of an inch) is returned in the response
 * message. <br>
 * <b>BYTES SENT:</b> [1]ESC [2]0x90<br>
 * <b>RESPONSE:</b> [1-2]echo [3-6]n<br>
 *
 */

public class UCTGetLabelLength extends ULPCommand
{
  /**
   * command is never set here. These bytes are what getNextCommand sends.
   */
  private byte[] bcommand = new byte[2];
  private int len = 0;

  /**
   * This constructor sets the command string ESC 0x90.
   */
  public UCTGetLabelLength()
  {
    bcommand[0] = 27;
    bcommand[1] = (byte)0x90;
  }

  /**
   * Overriden method to process the response since it is not a simple
   * acknowledge/Not-acknowledge check. Returns true if there aren't any
   * problems.
   *
   * @param theResponse
   *            The response from the printer
   * @return true always (just need an extra chance to check things out)
   */
  public boolean processResponse(Response theResponse)
  {
    // len changes only for a 6-character reply that parses. Otherwise it keeps its value, starting
    // at 0.
    if (theResponse.getResponse() != null &&
        theResponse.getResponse().length() == getExpectedCharCount())
    {
      try {
        // This takes the four digits after the two-byte echo, so a reply ending "1250" gives 1250
        // thou.
        len = Integer.parseInt(theResponse.getResponse().substring(2));
      }
      catch (Exception ex) {}
    }
    return true;
  }

  public byte[] getNextCommand()
  {
    return bcommand;
  }
/**
 *  Return the recorded length in 'thou's (1/1000ths of an inch).
 * @return the recorded length in 'thou's (1/1000ths of an inch).
 */
  public int getLength()
  {
    return len;
  }
/**
 * Give the expected character count a reading specific to the length.
 * @return the number of characters expected back
 */
  public int getExpectedCharCount()
  {
    return 6;
  }
}
