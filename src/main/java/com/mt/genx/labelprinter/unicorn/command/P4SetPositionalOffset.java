package com.mt.genx.labelprinter.unicorn.command;

import com.mt.genx.util.comm.MTCommDriver;
import java.nio.charset.StandardCharsets;

/**
 * This class issues a command to set the positional offset on the printer.<br>
 * <b>BYTES SENT:</b> ESC 0xAD 1 n...<br>
 * <b>RESPONSE:</b> None (but full response will arrive if it fails)<br>
 *
 */

public class P4SetPositionalOffset extends ULPCommand
{
    /**
     * This constructor sets the command string ESC 0xAD 1 n...
     * @param offset the positional offset
     */
    public P4SetPositionalOffset(int offset)
    {
      // The command is built from bytes because of the 0xAD code. The offset follows as three
      // zero-padded digits, so an offset of 5 is appended as "005".
      byte[] tmp = new byte[3];
      tmp[0] = 27;
      tmp[1] = (byte)0xAD;
      tmp[2] = '1';

      command = new String(tmp, StandardCharsets.ISO_8859_1);
      command += MTCommDriver.insertZeros(offset,3);
    }

    /**
     * Since this command does not produce a response, always return 0 for the
     * expected  character count.
     * @return 0
     */
    public int getExpectedCharCount()
    {
      // Zero makes the base processResponse accept the command without reading any reply.
      return 0;
    }
}
