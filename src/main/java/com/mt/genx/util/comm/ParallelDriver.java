/*
 * Opens the device path as a single read-write RandomAccessFile and builds both CommDriver streams
 * from it, so reads and writes share one file descriptor. A missing path and open failures become
 * IllegalDeviceConfiguration, except a "busy" failure, which becomes PortInUseException. Closing
 * the file ends both streams at once.
 */
package com.mt.genx.util.comm;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;

import javax.comm.PortInUseException;

/**
 * Drives a device through its device file (/dev/lp0, /dev/usb/lp0 or a
 * pseudo-terminal), opened once for reading and writing.
 */
public class ParallelDriver extends CommDriver
{
    protected RandomAccessFile port;

    public ParallelDriver(SerialDevice device)
    {
        super(device);
    }

    protected void openPort(String portName) throws IllegalDeviceConfiguration, PortInUseException
    {
        // A null or missing path is refused before any open is tried.
        if (portName == null || !new File(portName).exists())
            throw new IllegalDeviceConfiguration(device.getName() + ": no port " + portName);
        try
        {
            port = new RandomAccessFile(portName, "rw");
            in = Channels.newInputStream(port.getChannel());   // closing the channel wakes a blocked read
            out = new FileOutputStream(port.getFD());
        }
        catch (FileNotFoundException ex)
        {
            // String.valueOf turns a null message into "null", so the check cannot throw.
            if (String.valueOf(ex.getMessage()).contains("busy"))
                throw new PortInUseException(portName);
            throw new IllegalDeviceConfiguration(device.getName() + ": " + ex.getMessage());
        }
        catch (IOException ex)
        {
            throw new IllegalDeviceConfiguration(device.getName() + ": " + ex.getMessage());
        }
    }

    protected void closePort() throws IOException
    {
        // Closing the file also closes its channel and the input stream built on it.
        port.close();
    }
}
