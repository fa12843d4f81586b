package com.mt.genx.util.comm;

import javax.comm.PortInUseException;

/**
 * A device attached to a port, which a driver opens by the device's port name.
 */
public interface SerialDevice
{
    String getName();

    String getSerialPort();

    void setSerialPort(String port);

    void setOnline() throws IllegalDeviceConfiguration, PortInUseException;

    void setOffline();

    boolean isOnline();
}
