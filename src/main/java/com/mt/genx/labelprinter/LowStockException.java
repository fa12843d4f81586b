package com.mt.genx.labelprinter;

/**
 * Class used to represent a Low Stock warnign
 */
public class LowStockException extends Exception
{
	/**
	 * Initializes a new exception.
	 * @param msg the msg
	 */
    public LowStockException(String msg)
    {
        // Checked exception whose only state is the message passed in.
        super(msg);
    }    
}
