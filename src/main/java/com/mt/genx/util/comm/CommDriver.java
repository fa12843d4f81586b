package com.mt.genx.util.comm;

import com.mt.genx.util.FieldTrace;
import com.mt.genx.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.comm.PortInUseException;

/**
 * Sends commands to a device and reads its replies. The subclasses open their own kind
 * of port; this class does the rest. A reading thread takes everything the device sends:
 * bytes that arrive while a command waits are its reply, other bytes go to the async
 * handler, if one is set, or are dropped. The event bytes that a handler acts on (11,
 * 18, 19, 1C to 1F) go to the handler even while a command waits.
 */
public abstract class CommDriver
{
    protected SerialDevice device;
    protected InputStream in;
    protected OutputStream out;

    private volatile Command asyncHandler;
    /** The thread that reads for this opening of the port; null while the port is closed. */
    private volatile Thread reader;
    private final Object commandLock = new Object();
    private final Object writeLock = new Object();
    /** The reply being read; guards waiting and lastArrival too. */
    private final ByteArrayOutputStream reply = new ByteArrayOutputStream();
    private boolean waiting = false;
    private long lastArrival;

    protected CommDriver(SerialDevice device)
    {
        this.device = device;
    }

    /**
     * Opens the named port and sets in and out.
     */
    protected abstract void openPort(String portName) throws IllegalDeviceConfiguration, PortInUseException;

    protected abstract void closePort() throws IOException;

    /**
     * Opens the port the device names now.
     */
    public synchronized void open() throws IllegalDeviceConfiguration, PortInUseException
    {
        if (reader != null)
            return;
        openPort(device.getSerialPort());
        Thread thread = new Thread(new Runnable() {
            public void run() { readLoop(); }
        }, device.getName() + " reader");
        thread.setDaemon(true);
        reader = thread;
        thread.start();
    }

    /**
     * Closes the port and ends its reader; no byte reaches this driver afterwards.
     */
    public synchronized void close()
    {
        Thread thread = reader;
        if (thread == null)
            return;
        reader = null;
        try
        {
            closePort();
        }
        catch (IOException ex)
        {
            Logger.getInstance().log(30, 40, ex, device.getName() + ": closing the port");
        }
        if (thread != Thread.currentThread())
        {
            try
            {
                thread.join(2000);
            }
            catch (InterruptedException ex)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isOpen()
    {
        return reader != null;
    }

    /**
     * Sets the command that takes what the device sends unasked.
     */
    public void setAsyncHandler(Command handler)
    {
        asyncHandler = handler;
    }

    public void write(String data) throws IOException
    {
        writeBytes(data.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Writes at once; a write never waits for a command's reply.
     */
    public void writeBytes(byte[] data) throws IOException
    {
        synchronized (writeLock)
        {
            if (reader == null)
                throw new IOException(device.getName() + ": port is not open");
            out.write(data);
            out.flush();
        }
    }

    /**
     * Sends the command and hands each reply to it, until it is done. A command that
     * expects no characters is done once it is sent.
     */
    public void sendCommand(Command command) throws IOException, NoResponseFromDeviceException
    {
        synchronized (commandLock)
        {
            boolean done = false;
            while (!done)
            {
                byte[] answer = transact(command);
                if (answer == null)
                    return;
                done = command.processResponse(new Response(answer));
            }
        }
    }

    private byte[] transact(Command command) throws IOException, NoResponseFromDeviceException
    {
        int count = command.getExpectedCharCount();
        byte[] data = command.getNextCommand();
        synchronized (reply)
        {
            reply.reset();   // stale input
            waiting = count > 0;
        }
        try
        {
            writeBytes(data);
            if (FieldTrace.IO)
                Logger.getInstance().log(50, 40, device.getName() + " sent: " + beautifyData(new String(data, StandardCharsets.ISO_8859_1)));
            if (count <= 0)
                return null;
            byte[] answer = awaitReply(command, count);
            if (FieldTrace.IO)
                Logger.getInstance().log(50, 40, device.getName() + " received: " + beautifyData(new String(answer, StandardCharsets.ISO_8859_1)));
            return answer;
        }
        finally
        {
            synchronized (reply)
            {
                waiting = false;
            }
        }
    }

    private byte[] awaitReply(Command command, int count) throws NoResponseFromDeviceException
    {
        int start = command.getResponseStartChar();
        int end = command.getResponseEndChar();
        int charTimeout = command instanceof ExtCommand ? ((ExtCommand) command).getCharTimeout() : 0;
        long deadline = System.currentTimeMillis() + command.getCommandTimeout();
        synchronized (reply)
        {
            while (true)
            {
                byte[] got = reply.toByteArray();
                int from = 0;
                if (start != 0)
                {
                    from = indexOf(got, start, 0) + 1;
                    if (from == 0)
                        from = got.length;
                }
                int stop = end != 0 ? indexOf(got, end, from) : -1;
                if (stop >= 0 && stop - from <= count)
                    return Arrays.copyOfRange(got, from, stop);
                if (got.length - from >= count)
                    return Arrays.copyOfRange(got, from, from + count);
                long now = System.currentTimeMillis();
                long wait = deadline - now;
                if (charTimeout > 0 && got.length > from)
                    wait = Math.min(wait, lastArrival + charTimeout - now);
                if (wait <= 0)
                {
                    if (got.length > from)
                        return Arrays.copyOfRange(got, from, got.length);
                    throw new NoResponseFromDeviceException(device.getName() + ": no response on " + device.getSerialPort());
                }
                try
                {
                    reply.wait(wait);
                }
                catch (InterruptedException ex)
                {
                    Thread.currentThread().interrupt();
                    throw new NoResponseFromDeviceException(device.getName() + ": interrupted");
                }
            }
        }
    }

    private static int indexOf(byte[] data, int value, int from)
    {
        for (int i = from; i < data.length; i++)
        {
            if ((data[i] & 0xFF) == value)
                return i;
        }
        return -1;
    }

    private void readLoop()
    {
        Thread self = Thread.currentThread();
        InputStream stream = in;
        byte[] buffer = new byte[1024];
        while (reader == self)
        {
            int n;
            try
            {
                n = stream.read(buffer);
            }
            catch (InterruptedIOException ex)
            {
                continue;
            }
            catch (IOException ex)
            {
                if (reader == self)
                    Logger.getInstance().log(30, 40, ex, device.getName() + ": reading the port");
                return;
            }
            if (n < 0)
                return;
            if (n > 0 && reader == self)
                received(Arrays.copyOf(buffer, n));
        }
    }

    private void received(byte[] data)
    {
        Command handler = asyncHandler;
        ByteArrayOutputStream events = new ByteArrayOutputStream();
        synchronized (reply)
        {
            for (int i = 0; i < data.length; i++)
            {
                if (handler != null && (!waiting || isEvent(data[i])))
                    events.write(data[i]);
                else if (waiting)
                    reply.write(data[i]);
            }
            lastArrival = System.currentTimeMillis();
            reply.notifyAll();
        }
        if (events.size() > 0)
        {
            try
            {
                handler.processResponse(new Response(events.toByteArray()));
            }
            catch (RuntimeException ex)
            {
                Logger.getInstance().log(30, 40, ex, device.getName() + ": async handler");
            }
        }
    }

    private static boolean isEvent(byte b)
    {
        return b == 0x11 || b == 0x18 || b == 0x19 || (b >= 0x1C && b <= 0x1F);
    }

    /**
     * @return the data with each control character shown as its hex code in angle
     *         brackets, for the log.
     */
    public static String beautifyData(String data)
    {
        if (data == null)
            return "null";
        StringBuffer readable = new StringBuffer();
        for (int i = 0; i < data.length(); i++)
        {
            char c = data.charAt(i);
            if (c < 0x20 || c >= 0x7F)
                readable.append('<').append(Integer.toHexString(c).toUpperCase()).append('>');
            else
                readable.append(c);
        }
        return readable.toString();
    }
}
