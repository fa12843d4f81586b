/*
 * Sends ESC c; an expected count of zero makes processResponse report success.
 */
package com.mt.genx.labelprinter.unicorn.command;

public class UnicornDeleteBitmaps extends ULPCommand
{
  public UnicornDeleteBitmaps()
  {
    command = "\u001bc";
  }

   public int getExpectedCharCount()
   {
     return 0;
   }
}
