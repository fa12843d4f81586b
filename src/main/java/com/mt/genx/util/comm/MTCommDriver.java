package com.mt.genx.util.comm;

/**
 * Formatting shared by the commands that the drivers send.
 */
public class MTCommDriver
{
    /**
     * @return the number with zeros put in front up to the given digits; a longer
     *         number as it is.
     */
    public static String insertZeros(int number, int digits)
    {
        String formatted = "" + number;
        while (formatted.length() < digits)
        {
            formatted = "0" + formatted;
        }
        return formatted;
    }
}
