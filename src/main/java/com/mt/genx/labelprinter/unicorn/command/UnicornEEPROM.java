/*
 * Sends ESC l followed by 1 when enabled and 0 otherwise, expecting no reply.
 */
package com.mt.genx.labelprinter.unicorn.command;

public class UnicornEEPROM extends ULPCommand
{
  public UnicornEEPROM(boolean enable)
  {
    command = "\u001bl" + (enable ? "1" : "0");
  }

   public int getExpectedCharCount()
   {
     return 0;
   }
}
