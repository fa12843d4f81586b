package com.mt.genx.util;

/**
 * A name to show with the value it stands for, as offered in a selection list.
 */
public class NameValueListEntry
{
    private final String name;
    private final Object value;

    public NameValueListEntry(String name, Object value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public Object getValue()
    {
        return value;
    }

    public String toString()
    {
        return name;
    }
}
