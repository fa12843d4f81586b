package com.mt.genx.labelprinter;

public class PrinterMalfunctionException extends Exception
{
	Exception ex;
	/**
	 * Failure codes are not contiguous. Values 3 to 8 are unassigned.
	 */
	public final static int PRINTER_HEAD_TOO_HOT = 1;
	public final static int PRINTER_TRANSPORT_JAM = 2;
	public final static int PRINTER_UNKNOWN_FAILURE = 9;
	public final static int PRINTER_HEAD_FAILURE = 10;
	public final static int PRINTER_LABEL_ERROR = 11;
	
	
	// Failure type. Default to PRINTER_UNKNOWN_FAILURE.
	private int failureType = PRINTER_UNKNOWN_FAILURE;
	
	
	public PrinterMalfunctionException(Exception ex)
	{
		// The cause is kept with its message, and failureType stays PRINTER_UNKNOWN_FAILURE.
		super(ex.getMessage(), ex);
		this.ex = ex;
	}

	/**
	 * Constructs an exception with a message and failure type.
	 * @param message the message (msg)
	 * @param failType the failure type
	 */
	public PrinterMalfunctionException(String message, int failType)
	{
		super(message);
		// Replaces the default PRINTER_UNKNOWN_FAILURE.
		this.failureType = failType;
	}

	/**
	 * Gets the failure type.
	 * @return the failure type
	 */
	public int getFailureType()
	{
		return failureType;
	}
}
