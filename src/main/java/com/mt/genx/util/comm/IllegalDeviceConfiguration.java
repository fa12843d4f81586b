package com.mt.genx.util.comm;

/**
 * The device or its port is not set up as it must be.
 */
public class IllegalDeviceConfiguration extends Exception
{
    public IllegalDeviceConfiguration(String message)
    {
        super(message);
    }
}
