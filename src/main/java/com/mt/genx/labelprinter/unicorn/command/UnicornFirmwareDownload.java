package com.mt.genx.labelprinter.unicorn.command;

import com.mt.genx.util.Logger;
import com.mt.genx.util.comm.CommDriver;
import com.mt.genx.util.comm.Response;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;

/**
 * UnicornFirmwareDownload class.
 * This class contains the bytes needed to download
 * firmware content read from a file to the printer.
 */

public class UnicornFirmwareDownload extends ULPCommand {
    private BufferedReader in = null;
    /**
     * Reply length awaited: 1 per packet, 5 after a page's last packet, 0 after the end marker.
     */
    private int expectedCount = 1;
    private int pagecount = 0;
    private int packagecount = 0;
    /**
     * Each data packet is read into this 256-char array; the chars read are sent as one command string.
     */
    private char[] bytePackage = new char[256];

    /**
     * Constructs a new instance of this class.
     *
     * @param filename The filename to be read for bytes to be downloaded.
     */
    public UnicornFirmwareDownload(String filename) {
        // Starts the download. processResponse then replaces command with page numbers and data
        // packets as replies arrive.
        command = "\u001bD";


        try {
            in = new BufferedReader(new FileReader(filename, StandardCharsets.ISO_8859_1));
        } catch (Exception ex) {
            // An unreadable file only sets isError, and in stays null.
            isError = true;
        }
    }

    /**
     * Returns the timeout period for this command.
     */
    public int getCommandTimeout() {
        return 5000;
    }

    /**
     * Called to determine if the current command is complete.
     */
    public boolean processResponse(Response theResponse) {
        int result = 0;
        // Wait for the proper response before proceeding
        if (theResponse.getResponse() != null) {
            Logger
                .getInstance()
                .log(50, 40, CommDriver.beautifyData(theResponse.getResponse()));

            // A reply of code 6 or code 22 advances the transfer. After a page's last packet, any
            // reply does, because expectedCount is then 5.
            if (theResponse.getResponse().equals("\006") ||
                theResponse.getResponse().equals("\026") ||
                expectedCount == 5) {

                // Eight pages of 256 packets of 256 chars: at most 8 × 65536 = 524288 chars.
                if (pagecount == 8) {
                    try {
                        in.close();
                    } catch (Exception ioex) {
                    }
                    return true;
                }
                // Each page opens with its number as a one-digit string, "0" to "7".
                if (packagecount == 0) {
                    command = String.valueOf(pagecount);
                    pagecount++;
                    packagecount++;
                    expectedCount = 1;
                    return false;
                } else if (packagecount == 256) {
                    packagecount = 0;
                    expectedCount = 5;
                }
                try {
                    result = in.read(bytePackage);
                    if (result != -1) {
                        command = new String(bytePackage, 0, result);
                                dump(command);
                        if (packagecount != 0) {
                            packagecount++;
                        }
                    } else {
                        // At end of file, "8" is sent and no reply characters are awaited.
                        command = "" + 8;
                        expectedCount = 0;
                        in.close();
                    }
                    return false;
                } catch (Exception ex) {
                    // Any read failure ends the command, and close errors are ignored.
                    try {
                        in.close();
                    } catch (Exception ioex) {
                        return true;
                    }
                    return true;
                }
            }

        }
        // Null replies, and other codes before a page ends, leave the command waiting.
        return false;

    }

    /**
     * Returns the expected number of characters in the command response.
     */
    public int getExpectedCharCount() {
        return expectedCount;
    }

    /**
     * Prints each char to standard output as index=0xhex, e.g. "0=0x1b 1=0x44".
     */
    private void dump(String s) {
        char c;
        String hexPrefix = "=0x";
        String aSpace = " ";
        int len = s.length();

        System.out.println("Length:" + len);
        for (int i = 0; i < len; i++) {
            c = s.charAt(i);
            if (i != 0) {
                System.out.print(aSpace);
            }
            System.out.print(i + hexPrefix + Integer.toHexString(c));
        }
        System.out.println();
    }

}
