package com.mt.genx.util;

import java.util.Locale;

/**
 * Holds the locale that the message bundles are loaded in: the JVM's default.
 */
public class CurrentLocale
{
    private static final CurrentLocale instance = new CurrentLocale();

    private CurrentLocale() { }

    public static CurrentLocale getInstance()
    {
        return instance;
    }

    public Locale getLocale()
    {
        return Locale.getDefault();
    }
}
