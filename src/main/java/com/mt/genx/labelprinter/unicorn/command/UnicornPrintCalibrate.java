package com.mt.genx.labelprinter.unicorn.command;

import com.mt.genx.util.comm.Response;
import java.nio.charset.StandardCharsets;

/**
 * UnicornPrintCalibrate class.
 * This class contains the bytes needed to perform a label measure,
 * and appropriate gap sensor calibration.
 */

public class UnicornPrintCalibrate extends ULPCommand {
    public static final int CALIBRATE_GAP_SENSOR = 1;
    public static final int CALIBRATE_BOTH = 2;

    private boolean gapSensorFailed = false;
    private boolean labelTakenSensorFailed = false;
    private boolean defaultTimeOutChanged = false;

    /**
     * Constructs a new instance of this class.
     */
    public UnicornPrintCalibrate(int calType) {
        // Any calType other than CALIBRATE_BOTH selects the gap-sensor-only command.
        if (calType == CALIBRATE_BOTH) {
            command = "\u001bm";
        } else {    // (calType == CALIBRATE_GAP_SENSOR)
            command = "\u001b{";
        }
    }

    /**
     * Constructs a new instance of this class.
     */
    public UnicornPrintCalibrate(int calType, boolean continousPaper) {
        if (calType == CALIBRATE_BOTH) {
            command = "\u001bm";
        } else {
            // do calibrate gap only for continous paper
            setCommandTimeout(10000);
            // The 10 s timeout is restored to the default once any reply is processed, whatever
            // its content.
            defaultTimeOutChanged = true;
            byte[] tmp = new byte[2];
            tmp[0] = (byte) 0x1b;
            tmp[1] = (byte) 0x98;
            command = new String(tmp, StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * Called to determine if the current command is complete.
     */
    public boolean processResponse(Response theResponse) {
        // Starts pessimistic: only the exact two-char replies below clear flags, and anything else
        // leaves all three set.
        isError = true;
        gapSensorFailed = true;
        labelTakenSensorFailed = true;
        if (theResponse.getResponse() != null && theResponse.getResponse().length() == getExpectedCharCount()) {
            // Code 6 then '!' clears all failures. 'p' marks only the gap sensor failed, and 'a'
            // only the label-taken sensor.
            if (theResponse.getResponse().equals("\006!")) {
                isError = false;
                gapSensorFailed = false;
                labelTakenSensorFailed = false;
                if (defaultTimeOutChanged) {
                    setDefaultCommandTimeout();
                }
                return true;
            } else if (theResponse.getResponse().equals("\006p")) {
                isError = true;
                gapSensorFailed = true;
                labelTakenSensorFailed = false;
                if (defaultTimeOutChanged) {
                    setDefaultCommandTimeout();
                }
                return true;
            } else if (theResponse.getResponse().equals("\006a")) {
                isError = true;
                gapSensorFailed = false;
                labelTakenSensorFailed = true;
                if (defaultTimeOutChanged) {
                    setDefaultCommandTimeout();
                }
                return true;
            }
        }
        // Unrecognised or missing replies still restore the timeout and complete the command, with
        // isError set.
        if (defaultTimeOutChanged) {
            setDefaultCommandTimeout();
        }

        return true;
    }

    /**
     * Returns false only after a reply of code 6 followed by '!' or 'p'.
     */
    public boolean labelTakenSensorHasFailed() {
        return labelTakenSensorFailed;
    }

    /**
     * Returns the expected number of characters in the command response.
     */
    public int getExpectedCharCount() {
        return 2;
    }
}
