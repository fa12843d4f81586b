package com.mt.genx.labelprinter.unicorn.command;

import com.mt.genx.util.CurrentLocale;
import com.mt.genx.util.comm.Command;
import com.mt.genx.util.comm.FileTransferResponse;
import com.mt.genx.util.comm.Response;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.ResourceBundle;

public abstract class ULPCommand implements Command
{
  Locale currentLocale = CurrentLocale.getInstance().getLocale();
  ResourceBundle exceptionMessages = ResourceBundle.getBundle("rbExceptionLabelPrinter", currentLocale);
  protected String command;
  protected boolean isError = false;
  protected boolean isValid = true;
  protected Exception exception;

  protected static int DEFAULTCOMMANDTIMEOUT = 100*100;
  protected int commandTimeout = DEFAULTCOMMANDTIMEOUT;
  protected int commandRepeats = 0;

  public ULPCommand() { }

  /**
   * Returns the next command.  Get the command String and return it as a byte [].
   * @return the next command String as a byte array.
   */
  public byte[] getNextCommand()
  {
    return command.getBytes(StandardCharsets.ISO_8859_1);
  }

  /**
   * Processes the response from the printer.  This concrete version covers
   * the information common to most commands (ACK,NAK).
   *
   * @param theResponse
   *            The response from the printer
   * @return true if no problems.
   */
  public boolean processResponse(Response theResponse)
  {
    isError = true;
    isValid = false;
    if (getExpectedCharCount() > 0)
    {
      if(theResponse.getResponse() != null)
      {
          String response = theResponse.getResponse();
          if(response.length() == getExpectedCharCount())
          {
            if(response.charAt(0) == '\u0006')
            {
              isError=false;
              isValid = true;
            }
            if(response.charAt(0) == '\u0015')
            {
              isValid = true;
            }
          }
      }
    }
    else
    {
      isError=false;
      isValid = true;
    }
    return true;
  }

  /**
   * Gets the number of times to try this command in case of failure.
   *
   * @return The number of times to try this command in case of failure.
   */
  public int getCommandRepeats()
  {
    return commandRepeats;
  }

  /**
   * Sets the number of times to try this command in case of failure.
   *
   * @param repeats
   *            The number of times to try this command.
   */
  public void setCommandRepeats(int repeats)
  {
    commandRepeats = repeats;
  }

  /**
   * Gets the timeout value in milliseconds for this command.
   *
   * @return The timeout value in milliseconds for this command.
   */
  public int getCommandTimeout()
  {
    return commandTimeout;
  }

  /**
   * Sets the timeout value in milliseconds for this command.
   *
   * @param timeout
   *            The timeout for this command
   */
  public void setCommandTimeout(int timeout)
  {
    commandTimeout = timeout;
  }

  public void setDefaultCommandTimeout()
  {
    commandTimeout = DEFAULTCOMMANDTIMEOUT;
  }

  /**
   * Gets the expected character indicating the start of the response from the
   * printer. Responses have no start character here.
   *
   * @return 0
   */
  public int getResponseStartChar()
  {
    return 0;
  }

  /**
   * Gets the expected character indicating the end of the response from the
   * printer. Responses have no end character here.
   *
   * @return 0
   */
  public int getResponseEndChar()
  {
    return 0;
  }

  /**
   * Gets the number of characters expected as a response from the printer, in
   * the generic case.
   *
   * @return number of characters expected as a response (generic case).
   */
  public int getExpectedCharCount()
  {
    return 1;
  }

  public boolean isError()
  {
    return isError;
  }

  public boolean isValid()
  {
    return isValid;
  }

  public boolean processFileTransferResponse(FileTransferResponse theResponse)
  { return false; }

}
