package com.mt.genx.labelprinter.unicorn.command;

import com.mt.genx.util.comm.Response;

/**
 *This command runs a calibrate on the ULP, and tests the sensors for errors.
 *<BR><b>BYTES SENT:</b> ESC { <BR><b>RESPONSE:</b> ESC ! (If OK) or ESC p (If
 *Gap Sensor Failure) or ESC a (If Label Taken Sensor Failure)<br>
 *
 *
 */

public class UCTPrintCalibrate extends ULPCommand
{
  private boolean gapSensorFailed = false;
  private boolean labelTakenSensorFailed = false;
  private boolean defaultTimeOutChanged = false;

  /**
   * Both calibration types send the same bytes. calType only affects whether the default timeout
   * is restored later.
   */
  public final static int CALIBRATE_GAP_SENSOR = 1;
  public final static int CALIBRATE_BOTH = 2;

  /**
   * This constructor sets the command string ESC{
   */
  public UCTPrintCalibrate(int calType)
  {
    // Both branches set a timeout of 100*125 = 12500 ms and send ESC {.
    if(calType == CALIBRATE_BOTH) {
      setCommandTimeout(100*125);
      command = new String("\u001b{");
    }
    else {
      setCommandTimeout(100*125);
      command = new String("\u001b{");
    }
  }

  /*
   * Same as above; for any type other than CALIBRATE_BOTH the default
   * timeout is restored once the response has been processed.
   */

  public UCTPrintCalibrate(int calType,boolean continousPaper)
  {
    if(calType == CALIBRATE_BOTH) {
      setCommandTimeout(100*125);
      command = new String("\u001b{");
    }
    else {
      setCommandTimeout(100*125);
      // Only this constructor, and only for types other than CALIBRATE_BOTH, marks the timeout to
      // be reset after the reply.
      defaultTimeOutChanged = true;
      command = new String("\u001b{");
    }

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
    // Everything starts as failed. A null reply, a reply of the wrong length or an unrecognised
    // reply leaves isError and both sensor flags set.
    isError = true;
    gapSensorFailed = true;
    labelTakenSensorFailed = true;

    if (theResponse.getResponse() != null &&
        theResponse.getResponse().length() == getExpectedCharCount())
    {
        if(theResponse.getResponse().equals("\u001b!"))
        {
          isError=false;
          gapSensorFailed = false;
          labelTakenSensorFailed = false;
        }
        else if(theResponse.getResponse().equals("\u001bp"))
        {

          isError=true;
          gapSensorFailed = true;
          labelTakenSensorFailed = false;

        }
        else if(theResponse.getResponse().equals("\u001ba"))
        {

          isError=true;
          gapSensorFailed = false;
          labelTakenSensorFailed = true;

        }
    }

    // This restores the 10000 ms default once the reply has been processed, so a reused instance
    // no longer waits 12500 ms.
    if(defaultTimeOutChanged) {
      setDefaultCommandTimeout();
    }

    return true;
  }

  public boolean labelTakenSensorHasFailed()
  {
    return labelTakenSensorFailed;
  }

  /**
   * Overidden method (see Command.java). Returns the number of characters
   * expected in the response from the printer.
   *
   * @return expected characters in the printers return (2)
   */
  public int getExpectedCharCount()
  {
    return 2;
  }

}
