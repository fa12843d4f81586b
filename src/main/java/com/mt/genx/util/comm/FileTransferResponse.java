package com.mt.genx.util.comm;

/**
 * A reply read during a file transfer.
 */
public class FileTransferResponse extends Response
{
    public FileTransferResponse(byte[] data)
    {
        super(data);
    }
}
