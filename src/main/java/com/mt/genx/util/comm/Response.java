package com.mt.genx.util.comm;

import java.nio.charset.StandardCharsets;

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
     * @return the reply, one char a byte (ISO-8859-1), or null where there is none.
     */
    public String getResponse()
    {
        return data == null ? null : new String(data, StandardCharsets.ISO_8859_1);
    }

    /**
     * @return the reply's raw bytes.
     */
    public byte[] getResponseBytes()
    {
        return data;
    }
}
