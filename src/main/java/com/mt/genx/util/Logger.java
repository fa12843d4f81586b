package com.mt.genx.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes log entries to standard error. Levels: 20 error, 30 warning, 40 information,
 * 50 detail. Entries up to the threshold are written; the threshold is warnings and
 * errors (30) unless the system property genx.log.level sets another.
 */
public class Logger
{
    private static final Logger instance = new Logger();

    private final int threshold = Integer.getInteger("genx.log.level", 30).intValue();

    private Logger() { }

    public static Logger getInstance()
    {
        return instance;
    }

    public void log(int level, int category, String message)
    {
        if (level <= threshold)
        {
            System.err.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date())
                + " [" + level + "/" + category + "] " + message);
        }
    }

    public void log(int level, int category, Exception ex, String message)
    {
        log(level, category, message + ": " + ex);
    }

    /** Logs an exception as an error. */
    public void log(Exception ex)
    {
        log(20, 0, ex, "Exception");
    }

    /** Logs a timing point as detail. */
    public void captureTimingMsg(String message)
    {
        log(50, 0, System.currentTimeMillis() + " " + message);
    }
}
