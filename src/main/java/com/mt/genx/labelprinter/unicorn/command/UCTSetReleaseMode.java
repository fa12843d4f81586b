package com.mt.genx.labelprinter.unicorn.command;

import com.mt.genx.util.comm.MTCommDriver;
import java.nio.charset.StandardCharsets;

public class UCTSetReleaseMode extends ULPCommand
{
  /**
   * This constructor sets the command string ESC 0xAD n...
   * @param offset the release mode (0, 1) or an offset
   */
    public UCTSetReleaseMode(int offset)
    {

     byte[] tmp = new byte[3];
     tmp[0] = 27;
     tmp[1] = (byte)0xAD;

     // Offset 0 sends "0" alone and 1 sends "1" with a fixed "100". Any other value sends "2" plus
     // three digits, so 40 sends ESC 0xAD 2 040.
     switch(offset)
     {
      case 0: tmp[2] = '0';
	      command = new String(tmp, StandardCharsets.ISO_8859_1);
	      break;
      case 1: tmp[2] = '1';
	      command = new String(tmp, StandardCharsets.ISO_8859_1) + "100";
	      break;
      default: tmp[2] = '2';
	      command = new String(tmp, StandardCharsets.ISO_8859_1) + MTCommDriver.insertZeros(offset,3);
     }

    }


    public int getExpectedCharCount()
    {
      return 1;
    }
}
