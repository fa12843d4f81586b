package com.mt.genx.labelprinter.unicorn.command;

import com.mt.genx.util.comm.Response;

/**
 * This class issues a command to get the sensor settings of the
 * printer. This will return 24 bytes comprising of the position sensor intensity,
 * the position sensor threshold, the take label sensor threshold, the contrast, the
 * current take label sensor level, the current position sensor value, the take
 * label sensor ID value and the current head temperature.
 * <b>BYTES SENT:</b> ESC j<br>
 * <b>RESPONSE:</b> [3-5]n [6-8]n [9-11]n [12]n [13-15]n [16-18]n [19-21]n [22-24]n<br>
 *
 */

public class UCTGetSensorSettings extends ULPCommand
{
  private int positionSensorIntensity = 0;
  private int positionSensorThreshold = 0;
  private int takeLabelSensorThreshold = 0;
  private int contrast = 0;
  private int takeLabelSensorReading = 0;
  private int positionSensorReading = 0;
  private int takeLabelSensorIDReading = 0;
  private int headTemperature = 0;

  /**
   * This constructor sets the command string ESC j.
   */
  public UCTGetSensorSettings()
  {
    command = new String("\u001bj");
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
    // Only a reply of exactly 24 characters is parsed. Any other reply leaves every field at its
    // current value, which starts at 0.
    if (theResponse.getResponse() != null &&
        theResponse.getResponse().length() == getExpectedCharCount())
    {
      try {
          String response = theResponse.getResponse();
      // Each field has its own try block, so one unparsable field keeps its old value without
      // stopping the rest. The ranges are zero-based after the two-byte echo: substring(2,5) is
      // reply characters 3-5.
      try {
        positionSensorIntensity = Integer.parseInt(response.substring(2,5));
      }
      catch (Exception ex) {}
      try {
        positionSensorThreshold = Integer.parseInt(response.substring(5,8));
      }
      catch (Exception ex) {}
      try {
        takeLabelSensorThreshold = Integer.parseInt(response.substring(8,11));
      }
      catch (Exception ex) {}
      try {
        // Contrast is the only single-digit field, reply character 12.
        contrast = Integer.parseInt(response.substring(11,12));
      }
      catch (Exception ex) {}
      try {
        takeLabelSensorReading = Integer.parseInt(response.substring(12,15));
      }
      catch (Exception ex) {}
      try {
        positionSensorReading = Integer.parseInt(response.substring(15,18));
      }
      catch (Exception ex) {}
      try {
        takeLabelSensorIDReading = Integer.parseInt(response.substring(18,21));
      }
      catch (Exception ex) {}
      try {
        // The last field ends at index 24, the full expected length, so any shorter reply was
        // already rejected above.
        headTemperature = Integer.parseInt(response.substring(21,24));
      }
      catch (Exception ex) {}
      }
      catch (Exception ex) {}
    }
    // This always returns true. A reply that was wrong or could not be parsed is not reported.
    return true;
  }

  public int getPositionSensorIntensity()
  {
    return positionSensorIntensity;
  }

  public int getPositionSensorThreshold()
  {
    return positionSensorThreshold;
  }

  public int getTakeLabelSensorThreshold()
  {
    return takeLabelSensorThreshold;
  }

  public int getContrast()
  {
    return contrast;
  }

  public int getTakeLabelSensorReading()
  {
    return takeLabelSensorReading;
  }

  public int getPositionSensorReading()
  {
    return positionSensorReading;
  }

  public int getTakeLabelSensorIDReading()
  {
    return takeLabelSensorIDReading;
  }

  public int getHeadTemperature()
  {
    return headTemperature;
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
