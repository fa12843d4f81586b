package com.mt.genx.labelprinter;

import com.mt.genx.util.CurrentLocale;
import com.mt.genx.util.Logger;
import com.mt.genx.util.comm.Command;
import com.mt.genx.util.comm.FileTransferResponse;
import com.mt.genx.util.comm.Response;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 *  Gets the Printer's Setting - when GENX interrogates a printer during
 *  startup, the printer should answer it with its settings. 
 */
public class GetPrinterSettings implements Command
{
    Locale currentLocale = CurrentLocale.getInstance().getLocale();
    ResourceBundle mainMessages = ResourceBundle.getBundle( "rbMainLabelPrinter", currentLocale );
    ResourceBundle exceptionMessages = ResourceBundle.getBundle("rbExceptionLabelPrinter", currentLocale );
    ResourceBundle loggingMessages = ResourceBundle.getBundle("rbLoggingLabelPrinter", currentLocale );
    
	//Start of text character
	final static char STX = (char)2;
	final static String COMMAND = STX + "KD" + '\r';
	/**
	 * Index i holds the expected character for soft switch i + 1, so index 0 is switch 1 and index
	 * 27 is switch 28. The length of 28 also sets the minimum response length checked in
	 * processResponse.
	 */
	final static char[] defaultSoftSwitchSettings = {'2','9','3','4','1','0','1','0','0','1','1','8','1','1','1','1','0','5','5','0','1','1','0','0','0','1','0','5'};
	
	/*Soft switch settings that are ignored by getting printer settings */
	final static int[] ignoreSoftSwitches = {5,6,8,9,10,13,14,15,16,17,19,20,21,22,23,24,25,28};
    
	/*Soft switch 11 indicates whether labels will be printed. This represends labels
	 * for items and whether the barcode or graphic will be printed as well as the format
	 * that prints the price */
	final static int LABEL_WIDTH_SOFTSWITCH_11 = 11;
	/**
	 * Switch numbers are 1-based, while response indexes are 0-based, so switch 7 is checked at
	 * index 6 and switch 11 at index 10.
	 */
	final static int LABEL_STRIPPED_SOFTSWITCH_07 = 7;
	
	private boolean error = false;
    private String errorMessage;
    /**
     * Stays null until the first non-null response, so getSettings returns null and ejectSet
     * cannot be used before that.
     */
    private char[] array = null;
    
	public byte[] getNextCommand()
	{
		return COMMAND.getBytes();
	}

	/**
	 * Compares the first 28 response characters with the defaults. Extra characters are not
	 * checked. A null response leaves error, errorMessage and the stored settings as they were.
	 */
	public boolean processResponse(Response theResponse)
	{	
	    if(theResponse.getResponse() != null){
	    	//data is in theResponse
	        error = false;
	        String response = theResponse.getResponse();
	        // The whole response is kept, including any characters past the 28 soft switches.
	        // getSettings hands this out.
	        array = response.toCharArray();
	       
			// A response shorter than 28 characters is reported as unreadable settings, but it
			// still replaces the stored array.
			if (array.length >= defaultSoftSwitchSettings.length)
			{
				for (int i = 0; i < defaultSoftSwitchSettings.length; i++)
				{
					if (compareSoftSwitch(i))
					{
						if (array[i] != defaultSoftSwitchSettings[i])
						{
						    // A mismatch on switch 11 or switch 7 is only logged. It never sets
						    // error.
						    if (i == (LABEL_WIDTH_SOFTSWITCH_11 - 1))
						    {
						    	//softswitche 11 is the one that tells what is printed on the printed labels
						        Logger.getInstance().log(40, 30,
						         loggingMessages.getString("logger_GetPrinterSettings_config") + (i + 1) + loggingMessages.getString("logger_GetPrinterSettings_set")
						                + array[i] + loggingMessages.getString("logger_GetPrinterSettings_shouldBeConfig") + defaultSoftSwitchSettings[i] + loggingMessages.getString("logger_GetPrinterSettings_printItemLabels") + loggingMessages.getString("logger_GetPrinterSettings_printBarcode"));
						    }
						    else if (i == (LABEL_STRIPPED_SOFTSWITCH_07 - 1))
						    {
						    	//softswitche 07 is the one that handles stripped labels
						        Logger.getInstance().log(40, 30,
     						         loggingMessages.getString("logger_GetPrinterSettings_config") + (i + 1) + loggingMessages.getString("logger_GetPrinterSettings_set") + array[i]
     		                        + loggingMessages.getString("logger_GetPrinterSettings_shouldBeConfig") + defaultSoftSwitchSettings[i] + loggingMessages.getString("logger_GetPrinterSettings_printItemLabels")
								+ loggingMessages.getString("logger_GetPrinterSettings_BottomPrinter"));
						    }
						    else
						    {
								// Every other compared mismatch sets the same error and message,
								// whichever switch differs. Later mismatches overwrite it with
								// identical text.
								error = true;
								errorMessage= mainMessages.getString("string_GetPrinterSettings_softSwitch")
											+ mainMessages.getString("string_GetPrinterSettings_default");
								Logger.getInstance().log(40, 30,
								loggingMessages.getString("logger_GetPrinterSettings_config") + (i + 1) + loggingMessages.getString("logger_GetPrinterSettings_set") + array[i]
		                        + loggingMessages.getString("logger_GetPrinterSettings_shouldBeConfig") + defaultSoftSwitchSettings[i] +loggingMessages.getString( "logger_GetPrinterSettings_PCScale"));
						    }
						}
					}
				}// end for
			}
			else
			{
			    error = true;
			    this.errorMessage = this.mainMessages.getString("string_GetPrinterSettigns_noRetrieve");
			}
		} //end not null
		// Always true. The result is reported only through isError and getErrorMessage.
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
		// 13 is carriage return, the same terminator this command ends with.
		return 13;
	}
	
	public int getExpectedCharCount() 
	{
		// 28 soft switch characters plus 1 plus 70, which is 99 in total.
		return (28 + 1 + 70);
	}	
	public boolean isError()
	{
		return error;
	}
	
	/**
	 * Returns User Readable Error Message
	 * @return details about the error
	 */
	public String getErrorMessage()
	{
		return errorMessage;
	}
	
	/**
	 * Returns the stored array itself, not a copy. SetPrinterSettings writes index 23 of the array
	 * it is given, which changes what ejectSet later reads here.
	 */
	public char[] getSettings()
	{
		return array;
	}
	public boolean processFileTransferResponse(FileTransferResponse theResponse) 
	{
		return false;
	}
	public boolean ejectSet()
	{
		// Index 23 is soft switch 24, the position SetPrinterSettings always sends as '9'. This
		// needs a stored response of at least 24 characters.
		return array[23] == '9';
	}
	
	/*Method returns true if the softswitch settings are compared, false if the 
	 * setting at the passed in index is NOT to be compared */
	private boolean compareSoftSwitch(int i)
	{
		// i is 0-based and the ignore table is 1-based. For example, i = 4 is switch 5, which is
		// listed, so it returns false.
		boolean compareSoftSwitch = true;
		for (int j = 0; j < ignoreSoftSwitches.length; j++)
		{
			if (ignoreSoftSwitches[j] == i + 1)
			{
				//if the setting is to be ignored set to false and break out
				compareSoftSwitch = false;
				break;
			}
		}
		return compareSoftSwitch;
	}
}
