package com.mt.genx.util;

/**
 * Trace switches for field diagnosis: IO traces the printers' I/O, Pkg their
 * events. Both are off unless switched on with the system properties
 * genx.trace.io and genx.trace.pkg.
 */
public class FieldTrace
{
    public static boolean IO = Boolean.getBoolean("genx.trace.io");

    public static boolean Pkg = Boolean.getBoolean("genx.trace.pkg");

    public FieldTrace() { }
}
