package com.mt.genx.labelprinter.unicorn.command;

import com.mt.genx.util.comm.Response;

/**
 * This class returns the length of the current label in use. The label
 * length in 'thous' (1/1000ths of an inch) is returned in the response
 * message. <br>
 * <b>BYTES SENT:</b> [1]ESC [2]'Q'<br>
 * <b>RESPONSE:</b> [1-2]echo [3-6]n<br>
 *
 */

public class UCTMeasureLabel extends ULPCommand
{
  private int len = 0;

  /**
   * This constructor sets the command string ESCQ.
   */
  public UCTMeasureLabel()
  {
    command = new String("\u001bQ");
  }

  /**
   * Overriden method to process the response since it is not a simple
   * acknowledge/Not-acknowledge check. Returns true if there aren't any problems.
   *
   * @param theResponse
   *            The response from the printer
   * @return true (just need an extra chance to check things out)
   */

  public boolean processResponse(Response theResponse)
  {
    // len changes only for a 6-character reply that parses. Otherwise it keeps its value, starting
    // at 0; a reply whose digits do not parse sets isError.
    if (theResponse.getResponse() != null &&
        theResponse.getResponse().length() == getExpectedCharCount())
    {
      try {
        // This takes the digits after the two-byte echo, so a reply ending "0850" gives 850 thou.
        len = Integer.parseInt(theResponse.getResponse().substring(2));
      }
      catch (Exception ex) { isError = true; }
    }
    return true;
  }
/**
 * The retrieved length in 'thous' (1/1000ths of an inch).
 * @return returns the measured length (in 'thous').
 */
  public int getLength()
  {
    return len;
  }

  /**
   * Overidden method (see ULPCommand.java). Returns the number of characters
   * expected in the response from the printer.
   *
   * @return expected characters in the printer's return (6)
   */

  public int getExpectedCharCount()
  {
    return 6;
  }

  /**
   * Overidden method (see ULPCommand.java). Returns the timeout for this command
   * (12 seconds).
   *
   * @return the timeout in milliseconds (12000)
   */

  public int getCommandTimeout()
  {
    // This replaces the 100*100 = 10000 ms default with 12000 ms, and it does so for every
    // instance.
    return 12000;
  }
}
