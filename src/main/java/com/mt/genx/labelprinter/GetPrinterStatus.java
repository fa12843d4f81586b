/*
 * Polls the printer for a three-character status code and turns each known fault code into a
 * matching exception. getNextCommand sends SOH, S and a carriage return; the reply ends at a
 * carriage return (13) and is expected to be three characters long, with a timeout of 100.
 * processResponse clears isError, compares the reply case-insensitively against the codes, and on
 * a match sets isError and stores an exception. Callers should check isError before reading
 * getError, since exception is not cleared between responses.
 */
package com.mt.genx.labelprinter;

import com.mt.genx.util.CurrentLocale;
import com.mt.genx.util.comm.Command;
import com.mt.genx.util.comm.FileTransferResponse;
import com.mt.genx.util.comm.Response;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 *  Queries the printer status.
 */
public class GetPrinterStatus implements Command
{
    Locale currentLocale = CurrentLocale.getInstance().getLocale();
    
    ResourceBundle exceptionMessages = ResourceBundle.getBundle("rbExceptionLabelPrinter", currentLocale );
    
    static final String NORMAL_OPERATION = "E00";
    final static String OUT_OF_PAPER = "E07";
    final static String LABEL_PRESENT = "E10";
    final static String PRINT_HEAD_ERROR = "E12";
    final static String LABEL_LENGTH_ERROR = "E14";
    
	//Start of heading character
	final static char SOH = (char)1;
	
    final static String COMMAND = SOH + "S" + '\r';
    private boolean isError;
    private Exception exception;
        
	public byte[] getNextCommand()
	{
		return COMMAND.getBytes();
	}

	public boolean processResponse(Response theResponse)
	{
	    // Reset on every call so a fault from an earlier poll does not carry over; the stored
	    // exception itself is left as it was.
	    isError = false;
	    
	    if(theResponse.getResponse() != null){
	        //data is in theResponse
	        String response = theResponse.getResponse();
	        
			// An empty reply is treated like normal operation and sets no error.
			if (response.length() > 0)
			{
			    // A code not listed below, for example E05, also leaves isError false.
			    if (!response.equalsIgnoreCase(NORMAL_OPERATION))
			    {
					if (response.equalsIgnoreCase(OUT_OF_PAPER))
					{
						exception = new LowStockException(this.exceptionMessages.getString("except_GetPrinterStatus_outOfLabels"));
						isError = true;
					
					}
					else if (response.equalsIgnoreCase(LABEL_PRESENT))
					{
							exception = new LabelNotTakenException(this.exceptionMessages.getString("except_GetPrinterStatus_labelNotTaken"));
							isError = true;
						
					}
					else if (response.equalsIgnoreCase(PRINT_HEAD_ERROR))
					{
							// Print head and label length faults share PrinterMalfunctionException
							// and are told apart by failure type 10 or 11.
							exception = new PrinterMalfunctionException(this.exceptionMessages.getString("except_GetPrinterStatus_printHeadError"),
												PrinterMalfunctionException.PRINTER_HEAD_FAILURE);
							isError = true;
						
					}
					else if (response.equalsIgnoreCase(LABEL_LENGTH_ERROR))
					{
							exception = new PrinterMalfunctionException(this.exceptionMessages.getString("except_GetPrinterStatus_labelLengthError"),
										PrinterMalfunctionException.PRINTER_LABEL_ERROR);
							isError = true;
					
					}
			    }
			}
		} //end not null
		else{
			//No response from the printer, so return a null pointer exception.
			exception = new NullPointerException(this.exceptionMessages.getString("except_GetPrinterStatus_sent")
					               + COMMAND + this.exceptionMessages.getString("except_GetPrinterStatus_noResponse"));
			// A null reply counts as an error, and its message embeds COMMAND, control characters
			// included.
			isError = true;
		}
		// Always returns true; the outcome is carried only by isError and getError.
		return true;
	}

	public int getCommandTimeout()
	{
		return 100;
	}

	public int getResponseStartChar()
	{
		return 0;
	}

	public int getResponseEndChar()
	{
		return 13;
	}
	
	public int getExpectedCharCount() 
	{
		// Matches the length of codes such as E00.
		return 3;
	}

	
	public boolean isError()
	{
	    return isError;
	}
	
	public Exception getError()
	{
	    return exception;
	}
		

	public boolean processFileTransferResponse(FileTransferResponse theResponse) 
	{
		return false;
	}

}
