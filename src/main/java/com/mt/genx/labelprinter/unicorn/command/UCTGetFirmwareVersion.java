package com.mt.genx.labelprinter.unicorn.command;

import com.mt.genx.util.comm.Response;

/**
 * This class issues a command to get the current firmware version of the
 * printer. This command will also return the available print width, the
 * available shadow ram size, cpld version number and the printer identity.<br>
 * <b>BYTES SENT:</b> ESC J<br>
 * <b>RESPONSE:</b> [3-14]n [15-17]n [18-21]n [22-23]n [24]n<br>
 *
 */

public class UCTGetFirmwareVersion extends ULPCommand
{
  private String version = "Non Accessible";
  private int printHeadWidth = 0;
  private int bitMapLength = 0;
  private int cpld = 0;
  private int printerID = 0;

  /**
   * This constructor sets the command string ESC J.
   */
  public UCTGetFirmwareVersion()
  {
    command = new String("\u001bJ");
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
    // Fields are parsed only from a reply of exactly 24 characters. Otherwise every field keeps
    // its current value, which starts as "Non Accessible" or 0.
    if (theResponse.getResponse() != null &&
        theResponse.getResponse().length() == getExpectedCharCount())
    {
      try {
          String response = theResponse.getResponse();
      // Each field has its own try block, so a bad field keeps its current value and the later
      // fields are still parsed.
      try {
        // Indices are zero-based after the two-byte echo: substring(2,14) is reply characters 3-14
        // in the class comment.
        version = response.substring(2,14);
      }
      catch (Exception ex) {}
      try {
        printHeadWidth = Integer.parseInt(response.substring(14,17));
      }
      catch (Exception ex) {}
      try {
        bitMapLength = Integer.parseInt(response.substring(17,21));
      }
      catch (Exception ex) {}
      try {
        cpld = Integer.parseInt(response.substring(21,23));
      }
      catch (Exception ex) {}
      try {
        printerID = Integer.parseInt(response.substring(23,24));
      }
      catch (Exception ex) {}
      }
      catch (Exception ex) {}
    }
    // This always returns true. A bad reply shows only as unchanged field values.
    return true;
  }

  public String getVersion()
  {
    return version;
  }

  public int getPrintHeadWidth()
  {
    return printHeadWidth;
  }

  public int getBitMapLength()
  {
    return bitMapLength;
  }

  public int getCPLD()
  {
    return cpld;
  }

  public int getPrinterID()
  {
    return printerID;
  }

  /**
   * Overidden method (see Command.java). Returns the number of characters
   * expected in the response from the printer.
   *
   * @return expected characters in the printers return (24)
   */
  public int getExpectedCharCount()
  {
    return 24;
  }

}
