package com.mt.genx.util.comm;

/**
 * A reply read from a device.
 */
public class Response
{
    private final byte[] data;

    public Response(byte[] data)
    {
        this.data = data;
    }

    /**
     * @return the reply decoded with the default charset.
     */
    public String getResponse()
    {
        return new String(data);
    }

    /**
     * @return the reply's raw bytes.
     */
    public byte[] getResponseBytes()
    {
        return data;
    }
}
