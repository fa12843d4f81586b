/*
 * Builds a 15-byte ESC 0xAF frame and expects a one-character reply; a speed from 10 to 60
 * replaces the two '0' data bytes with its hex digits and XORs each digit into the last byte,
 * while any other speed sends the frame as it stands.
 */
package com.mt.genx.labelprinter.unicorn.command;

import java.nio.charset.StandardCharsets;

public class UCTSetMotorSpeed extends ULPCommand
{
  public UCTSetMotorSpeed(int speed)
  {
		  byte[] tmp = new byte[15];
		  tmp[0] = 27;
		  tmp[1] = (byte)0xAF;
		  tmp[2] = (byte)'0';
		  tmp[3] = (byte)'9';
		  tmp[4] = (byte)'0';
		  tmp[5] = (byte)'0';  //-- Command
		  tmp[6] = 80;  //Checksum
		  tmp[7] = 4;  //count
		  tmp[8] = 2;

		  tmp[9] = 77;
		  tmp[10] = 65;
		  tmp[11] = 48; //0  //-- data
		  tmp[12] = 48; //0

		  tmp[13] = (byte)3; //-- CRC
		  tmp[14] = (byte)15; //-- checksum

         // speed is written into tmp[11..12] as two hex digits, updating the checksum
         if(speed > 9 && speed < 61)
	 {

	   // Speed 20: 20/16 = 1 gives '1' and 15 ^ 1 = 14; 20 % 16 = 4 gives '4' and 14 ^ 4 = 10.
	   int value = speed / 16;
	    tmp[11] += value;
	    tmp[14]  = (byte) (tmp[14] ^ value);
	    value = speed % 16;
	    if(value > 9 && value < 16)
		{
		  value += (65-10) ;
		  tmp[12] = (byte)value;
		  tmp[14]  = (byte) (tmp[14] ^ (byte)(value + 48));
		}
	    else
		{
		  tmp[12] += value;
		  tmp[14]  = (byte) (tmp[14] ^ (char)(value));
		}
	  }

	  command = new String(tmp, StandardCharsets.ISO_8859_1);

  }

    public int getExpectedCharCount()
   {
     return 1;
   }
}
