package com.mt.genx.labelprinter.unicorn.command;

import com.mt.genx.util.comm.MTCommDriver;

/**
 * This class issues a command to prepare a bitmap within the printers memory
 * for printing.<br>
 * <b>BYTES SENT:</b> ESC W...<br>
 * <b>RESPONSE:</b> None (A full response will arrive if it fails)<br>
 *
 */

public class UCTPrepareBitmap extends ULPCommand
{
  /**
   * This constructor sets the command string ESC W followed by the length as 7 digits.
   * @param length the actual amount of data in the label. It may differ from actual data supplied
   */
  public UCTPrepareBitmap(int length)
  {
    // The length goes out as seven digits, so 1234 sends ESC W 0001234.
    command = new String("\u001bW" + MTCommDriver.insertZeros(length,7));
  }

/**
 * This constructor sets the command string ESC W followed by the width
 * as 3 digits and the length as 4 digits.
 * @param width the width of the bitmap
 *
 * @param length the length of the bitmap
 */
  public UCTPrepareBitmap(int width, int length)
  {
    // The same seven digits are split 3 + 4: width 96 and length 500 send ESC W 0960500.
    command = new String("\u001bW" + MTCommDriver.insertZeros(width,3) + MTCommDriver.insertZeros(length,4));
  }

}
