package com.mt.genx.labelprinter.unicorn.command;

import com.mt.genx.util.Logger;
import com.mt.genx.util.comm.ExtCommand;

/**
 * UnicornSendBitmap class.
 * This class contains the bytes needed to download a bitmap
 * image to the printer.
 */

public class UnicornSendBitmap extends ULPCommand implements ExtCommand {
    /**
     * Variable which holds the bitmap data to be delivered.
     */
    private byte[] imageData = null;

    /**
     * Constructs a new instance of this class.
     *
     * @param theImage A byte array holding the bitmap image data.
     */
    public UnicornSendBitmap(byte[] theImage) {
        // The caller's array is kept, not copied, so later changes to it alter what is sent.
        imageData = theImage;
    }

    /**
     * Constructs a new instance of this class.
     *
     * @param theImage Array with image data to be downloaded.
     * @param offset   Offset into the image for the package.
     * @param length   Length of the bitmap to be sent.
     */
    public UnicornSendBitmap(byte[] theImage, int offset, int length) {
        // copy only the requested part of the image
        imageData = new byte[length];
        try {
            // Copies image[offset .. offset+length-1]; e.g. offset 512, length 256 copies bytes
            // 512–767. An out-of-range slice is only logged, and the zero-filled buffer is still
            // sent.
            System.arraycopy(theImage, offset, imageData, 0, length);
            Logger
                .getInstance()
                .log(50, 40,
                     "SendBitmap: offset=" + offset + ",length=" + length + ",imageSize=" + theImage.length);
        } catch (Exception ex) {
            Logger
                .getInstance()
                .log(30, 40, ex,
                     "offset=" + offset + ",length=" + length + ",imageSize=" + theImage.length);
        }
    }

    /**
     * Returns the bytes which make up this command.
     *
     * @return A byte array containing the command bytes.
     */
    public byte[] getNextCommand() {
        // The raw image bytes are sent as they are, with no command prefix.
        return imageData;
    }

    public int getCharTimeout() {
        return 0;
    }
}
