package com.mt.genx.labelprinter.unicorn.command;

import com.mt.genx.util.comm.Response;
import java.nio.charset.StandardCharsets;

/**
 * This class issues a command to request the name of the print module and the
 * software version installed on the printer.<br>
 * <b>BYTES SENT:</b> ESC J<br>
 * <b>RESPONSE:</b> [3-24]id<br>
 *
 */

public class UCTRequestID extends ULPCommand
{
  private String id;
  /**
   * getNextCommand sends these bytes, ESC J, rather than the command string.
   */
  private byte[] bcommand = new byte[2];
  private boolean largePrintHead = true;

  /**
   * This constructor sets the command bytes ESC J, and performs some housekeeping.
   */
  public UCTRequestID()
  {
    bcommand[0] = 27;
    bcommand[1] = (byte)'J';

    byte[] tmp = new byte[2];
    tmp[0] = 27;
    tmp[1] = (byte)0x9e;

    command = new String(tmp, StandardCharsets.ISO_8859_1);
    id = new String();
  }

  /**
   * Overriden method to process the response since it is not a simple
   * acknowledge/Not-acknowledge check.
   *
   * @param theResponse  The response from the printer
   * @return true always (just need an extra chance to check things out)
   */
  public boolean processResponse(Response theResponse)
  {
    // A missing reply, or a reply that is not 24 characters long, sets isError and leaves
    // id unchanged.
    if (theResponse != null && theResponse.getResponse() != null)
    {
      String response = theResponse.getResponse();
      if(response.length() == getExpectedCharCount())
      {
        // This keeps reply characters 3-24, which is 22 characters after the two-byte echo.
        id = response.substring(2,24);
      }
      else isError = true;
    }
    else isError = true;
    return true;
  }

  /**
   * Overidden method (see ULPCommand.java). Returns the number of characters
   * expected in the response from the printer.
   *
   * @return expected characters in the printers return (24)
   */
  public int getExpectedCharCount()
  {
    return 24;
  }

  public String getID()
  {
    return id;
  }

  public boolean getLargePrintHead()
  {
    return largePrintHead;
  }

  public byte[] getNextCommand()
  {
    return bcommand;
  }
}
