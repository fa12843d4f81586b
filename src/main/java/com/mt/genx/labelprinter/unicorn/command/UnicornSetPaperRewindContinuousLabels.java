package com.mt.genx.labelprinter.unicorn.command;

import com.mt.genx.util.comm.MTCommDriver;
import java.nio.charset.StandardCharsets;

/**
 * UnicornSetPaperRewindContinuousLabels class.
 * This class contains the bytes needed to set paper rewind for continuous labels
 */
public class UnicornSetPaperRewindContinuousLabels extends ULPCommand {
    public UnicornSetPaperRewindContinuousLabels(int length) {
        byte[] tmp = new byte[2];
        tmp[0] = (byte) 0x1b;
        tmp[1] = (byte) 0xA5;
        command = new String(tmp, StandardCharsets.ISO_8859_1);
        // Length follows the two command bytes in a 3-digit field from insertZeros.
        command += MTCommDriver.insertZeros(length, 3);
    }
}
