package com.mt.genx.util.comm;

/**
 * A command that a driver sends to a device, with the shape of the reply it awaits.
 */
public interface Command
{
    /**
     * @return the bytes to send next.
     */
    byte[] getNextCommand();

    /**
     * Takes the reply to the bytes last sent.
     *
     * @return true when the command is done; false to send getNextCommand() again and
     *         read another reply.
     */
    boolean processResponse(Response theResponse);

    /**
     * @return how long to wait for the reply, in milliseconds.
     */
    int getCommandTimeout();

    /**
     * @return the character a reply starts with, 0 for none.
     */
    int getResponseStartChar();

    /**
     * @return the character a reply ends with (not part of the reply), 0 for none.
     */
    int getResponseEndChar();

    /**
     * @return the number of characters to read; 0 when no reply is read.
     */
    int getExpectedCharCount();

    boolean processFileTransferResponse(FileTransferResponse theResponse);
}
