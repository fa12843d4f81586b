package com.mt.genx.util.comm;

/**
 * The device sent no reply within the command's timeout.
 */
public class NoResponseFromDeviceException extends Exception
{
    public NoResponseFromDeviceException(String message)
    {
        super(message);
    }
}
