package com.mt.genx.labelprinter.unicorn.command;

import com.mt.genx.util.comm.Response;
import java.nio.charset.StandardCharsets;

/**
 * This class issues the command for the printer to return a basic check
 * of sensor status.<br>
 * <b>BYTES SENT:</b>:[1]ESC [2]0x9B<br>
 * <b>RESPONSE:</b> [1-2]echo [3]Present value could be<br>
 * 0 EOL Monitor:Out Packe:In<BR>
 * 1 EOL Monitor:Out Packe:Out<BR>
 * 2 EOL Monitor:In Packe:In<BR>
 * 3 EOL Monitor:In Packe:Out<BR>
 *
 */

public class UCTReadSensorStatus extends ULPCommand
{
  static final boolean debug = true;

  private boolean endOfPaper = false;
  private boolean labelNotTaken = false;
  /**
   * These bytes are what gets sent. command holds the same two bytes so replies can be compared
   * against it as the echo.
   */
  private byte[] bcommand = new byte[2];
  /**
   * This constructor sets the command string ESC 0x9B.
   */
  public UCTReadSensorStatus()
  {
    bcommand[0] = 27;
    bcommand[1] = (byte)0x9b;

    byte[] tmp = new byte[2];
    tmp[0] = 27;
    tmp[1] = (byte)0x9b;

    command = new String(tmp, StandardCharsets.ISO_8859_1);
  }

  /**
   * Overriden method to process the response since it is not a simple
   * acknowledge/Not-acknowledge check. Returns true if there aren't any problems.
   *
   * @param theResponse
   *            The response from the printer
   * @return true always (just need an extra chance to check things out)
   */

  public boolean processResponse(Response theResponse)
  {
    isError = true;
    if (theResponse.getResponse() != null)
    {
      endOfPaper = false;
      labelNotTaken = false;
      isError = false;
      String responseStr = theResponse.getResponse();
      if(responseStr.length() == getExpectedCharCount())
      {
        // A valid reply is the two-byte echo plus one status digit. For example, echo plus "1"
        // sets only labelNotTaken.
        if(responseStr.equals(command + "0"))
        {
          endOfPaper = false;
          labelNotTaken = false;
          isError = false;
        }
        else if(responseStr.equals(command + "1"))
        {
          endOfPaper = false;
          labelNotTaken = true;
          isError = false;

        }
        else if(responseStr.equals(command + "2"))
        {
          endOfPaper = true;
          labelNotTaken = false;
          isError = false;

        }
        else if(responseStr.equals(command + "3"))
        {
          endOfPaper = true;
          labelNotTaken = false;
          isError = false;
        }
        else
        {
          // Any other status digit counts as an error, with both flags cleared.
          endOfPaper = false;
          labelNotTaken = false;
          isError = true;
        }
      }
      else isError = true;
    }
    return true;
  }

  public byte[] getNextCommand()
  {
    return bcommand;
  }

  /**
   * Overidden method (see Command.java). Returns the number of characters
   * expected in the response from the printer.
   *
   * @return expected characters in the printers return (3)
   */
  public int getExpectedCharCount()
  {
    return 3;
  }

  public boolean endOfPaper()
  {
    return endOfPaper;
  }

  public boolean labelNotTaken()
  {
    return labelNotTaken;
  }

} //UCTReadSensorStatus
