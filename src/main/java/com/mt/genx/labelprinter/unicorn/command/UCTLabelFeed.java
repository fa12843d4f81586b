package com.mt.genx.labelprinter.unicorn.command;

/**
 * This class issues a command to feed the current label out of the printer.
 * It will have the net effect of pressing the FEED button on the printer front panel.
 * <b>BYTES SENT:</b> ESC S<br>
 * <b>RESPONSE:</b> SI
 *
 */

public class UCTLabelFeed extends ULPCommand
{
  /**
   * Constructor sets the command string ESCS.
   */
  public UCTLabelFeed()
  {
    // The reply goes through the inherited check, which expects one ACK or NAK character.
    command = new String ("\u001bS");
  }
} //UCTLabelFeed
