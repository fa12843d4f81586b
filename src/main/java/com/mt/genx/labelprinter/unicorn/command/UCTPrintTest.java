package com.mt.genx.labelprinter.unicorn.command;

/**
 * This commands the ULP to fire up the (hidden) test features on the
 * printer.
 *
 */
public class UCTPrintTest extends ULPCommand
{
  /**
   * Constructor sets the command string ESCU
   */
    public UCTPrintTest()
    {
      // The reply goes through the inherited single-character ACK/NAK check.
      command = new String("\u001bU");
    }

} //UCTPrintTest
