package com.mt.genx.util.comm;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Drives a USB printer through its device file, and reads the port's paper-out status.
 */
public class UsbDriver extends ParallelDriver
{
    /** The Linux printer driver's status request, and its paper-out bit. */
    private static final int LPGETSTATUS = 0x060b;
    private static final int LP_POUTPA = 0x20;

    interface CLibrary extends Library
    {
        int ioctl(int fd, NativeLong request, IntByReference status);
    }

    private static CLibrary libc;

    public UsbDriver(SerialDevice device)
    {
        super(device);
    }

    public void sendCommand(Command command) throws NoResponseFromDeviceException
    {
        try
        {
            super.sendCommand(command);
        }
        catch (IOException ex)
        {
            throw new NoResponseFromDeviceException(device.getName() + ": " + ex.getMessage());
        }
    }

    /**
     * @return true when the USB printer port reports paper out; false where the status
     *         cannot be read (a closed port, a pseudo-terminal).
     */
    public boolean getStatus()
    {
        if (!isOpen())
            return false;
        try
        {
            int fd = descriptor(new File(device.getSerialPort()).toPath().toRealPath());
            if (fd < 0)
                return false;
            synchronized (UsbDriver.class)
            {
                if (libc == null)
                    libc = Native.load("c", CLibrary.class);
            }
            IntByReference status = new IntByReference();
            if (libc.ioctl(fd, new NativeLong(LPGETSTATUS), status) != 0)
                return false;
            return (status.getValue() & LP_POUTPA) != 0;
        }
        catch (IOException | RuntimeException | LinkageError ex)
        {
            return false;
        }
    }

    /**
     * @return the number of this process's descriptor open on the device, -1 if none.
     */
    private static int descriptor(Path device) throws IOException
    {
        File[] fds = new File("/proc/self/fd").listFiles();
        if (fds == null)
            return -1;
        for (int i = 0; i < fds.length; i++)
        {
            try
            {
                if (Files.readSymbolicLink(fds[i].toPath()).equals(device))
                    return Integer.parseInt(fds[i].getName());
            }
            catch (IOException | NumberFormatException ex)
            {
                // closed meanwhile, or not a descriptor
            }
        }
        return -1;
    }
}
