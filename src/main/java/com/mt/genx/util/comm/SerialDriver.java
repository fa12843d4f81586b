/*
 * Opens a serial port through jSerialComm, applying the baud rate, data bits, stop bits and parity
 * given at construction, and passes the port's streams to CommDriver. A name jSerialComm rejects,
 * or a port that fails to open and has no file, becomes IllegalDeviceConfiguration. A failed open
 * on an existing path becomes PortInUseException.
 */
package com.mt.genx.util.comm;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.io.File;
import java.io.IOException;

import javax.comm.PortInUseException;

/**
 * Drives a device on a serial port.
 */
public class SerialDriver extends CommDriver
{
    private int baud;
    private int dataBits;
    private int stopBits;
    private int parity;
    private SerialPort port;

    /**
     * @param stopBits 1 for one stop bit
     * @param parity   0 for none
     */
    public SerialDriver(SerialDevice device, int baud, int dataBits, int stopBits, int parity)
    {
        super(device);
        this.baud = baud;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }

    protected void openPort(String portName) throws IllegalDeviceConfiguration, PortInUseException
    {
        SerialPort candidate;
        try
        {
            candidate = SerialPort.getCommPort(portName);
        }
        catch (SerialPortInvalidPortException ex)
        {
            throw new IllegalDeviceConfiguration(device.getName() + ": no serial port " + portName);
        }
        // The parameters and timeouts are set before openPort so they apply from the first byte.
        candidate.setComPortParameters(baud, dataBits, stopBits, parity);
        // Semi-blocking reads return once a byte arrives or after 200 ms. This lets CommDriver's
        // read loop see within that time that it is no longer the current reader.
        candidate.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 200, 0);
        if (!candidate.openPort())
        {
            // When the open fails, an existing device path is taken to mean the port is in use;
            // otherwise the port is absent.
            if (new File(portName).exists())
                throw new PortInUseException(portName);
            throw new IllegalDeviceConfiguration(device.getName() + ": no serial port " + portName);
        }
        // port is assigned only after a successful open, and closePort runs only on an open
        // driver.
        port = candidate;
        in = port.getInputStream();
        out = port.getOutputStream();
    }

    protected void closePort() throws IOException
    {
        port.closePort();
    }
}
