/*
 * Decodes unsolicited single-character messages from a printer and turns each one into a callback
 * on its owning printer: error, low stock, sensor blocked or cleared, label printed, or reset.
 * processResponse walks the reply one character at a time, so several events that arrive together
 * are each handled in order. The handler sends nothing itself: its command is empty, and it
 * reports a zero timeout and a one-character expected count.
 */
package com.mt.genx.labelprinter;

import com.mt.genx.util.FieldTrace;
import com.mt.genx.util.comm.Command;
import com.mt.genx.util.comm.FileTransferResponse;
import com.mt.genx.util.comm.Response;

/**
 * <code>AsnycHandler.java</code>
 */
public class AsnycHandler implements Command {

	private String thisCommand = "";
	private int timeout;
	protected static final int TIMEOUT = 0;
	private int expectedCharacterCount = 1;
	/**
	 * processResponse calls back into this owner for most characters, so the handler needs to be
	 * built with the owner constructor before any responses arrive.
	 */
	private Native317LabelPrinter myOwner = null;

	/**
	 * Shared by all instances and created by whichever constructor runs first.
	 */
	private static FieldTrace fieldTrace = null;

	protected static final int PRINTER_ERROR_CAN = 0x18;//  Cancel
	protected static final int LOW_STOCK_EM      = 0x19;//  End of Medium
	protected static final int LABEL_SENSOR_BLOCKED_FS  = 0x1C;//  File Separator (Hex value)
	protected static final int LABEL_SENSOR_CLEARED_GS  = 0x1D;//  Group Separator
	protected static final int PRINT_COMPLETED_RS  = 0x1E;//  Record Separator
	protected static final int BATCH_RUN_COMPLETE_US  = 0x1F;//  Unit Separator

	protected static final int PRINTER_RESET = 'R'; //0x52; // 82 - Upper case R

	protected static final int IGNORED_T = 'T';      // 84
	protected static final int IGNORED_DC1 = 0x11;
	protected static final int E = 'E';      // 69
	protected static final int ZERO = '0';   // 48
	protected static final int ONE = '1';    // 49
	protected static final int CR = '\r';

	/**
	 * Constructor for AsnycHandler.
	 */
	public AsnycHandler() {
		timeout = TIMEOUT;
		if(fieldTrace == null){
			fieldTrace = new FieldTrace();
		}
	}

	/**
	 * Constructor for AsnycHandler.
	 */
	public AsnycHandler(Native317LabelPrinter _myOwner) {
		// Delegates to the no-argument constructor for the timeout and trace setup, then records
		// the owner; the repeated trace check here finds the trace already created.
		this();
		myOwner = _myOwner;
		if(fieldTrace == null){
			fieldTrace = new FieldTrace();
		}

	}

	public boolean processResponse(Response theResponse) {

		/**
		 * This is the highest level responder for asyncronous printer responses
		 */

		int x = 0;
		StringBuffer responseData =
			new StringBuffer(theResponse.getResponse());
		// Each character is handled on its own. For example, a reply holding a sensor-blocked
		// byte, a print-completed byte and a sensor-cleared byte produces three callbacks in that
		// order.
		for (x = 0; x < responseData.length(); x++) {

			switch (responseData.charAt(x)) {

				case PRINTER_ERROR_CAN :
				{ //0x18, Cancel

					myOwner.printerError();
					break;
				}
				case LOW_STOCK_EM :
				{ //0x19, End of Medium

					myOwner.lowStock();
					break;
				}
				case LABEL_SENSOR_BLOCKED_FS :
				{ //0x1C, File Separator
					if (fieldTrace.Pkg)
						System.out.println(this.myOwner.getName() + ": AsyncHandler: LABEL_SENSOR_BLOCKED_FS");
					myOwner.sensorBlocked();
					break;

				}
				case LABEL_SENSOR_CLEARED_GS :
				{ //0x1D, Group Separator

					if (fieldTrace.Pkg)
						System.out.println(this.myOwner.getName() + ": AsyncHandler: LABEL_SENSOR_CLEARED_GS");
					myOwner.sensorCleared();
					break;

				}
				case PRINT_COMPLETED_RS : //0x1E, Record Separator
				{

					if (fieldTrace.Pkg)
						System.out.println(this.myOwner.getName() + ": AsyncHandler: PRINT_COMPLETED_RS");
					myOwner.fireLabelPrinted();
					break;

				}
				case BATCH_RUN_COMPLETE_US : //0x1F ,Unit Separator

				{
					// Batch completion is accepted but triggers no callback.
					break;

				}
				case IGNORED_T : // ascii 84
				{
					// ignored
					break;
				}
				case IGNORED_DC1 : // 0x11
				{
					// ignored
					break;
				}
				case PRINTER_RESET : //ascii 82

				{
					if (fieldTrace.Pkg)
						System.out.println(this.myOwner.getName() + ": AsyncHandler: PRINTER_RESET");
					myOwner.printerReset();
					break;

				}

				// Carriage return, '0', '1' and 'E' are only logged, regardless of trace settings,
				// and cause no callback.
				case CR :
					{
						
					System.out.println(this.myOwner.getName() + ": Async Event Handler caught 'CR': "
						+ responseData.toString().substring(x, x + 1));

					break;
					}
				case ZERO : //ascii 48
					{

					System.out.println(this.myOwner.getName() + ": Async Event Handler caught ZERO: "
						+ responseData.toString().substring(x, x + 1));

					break;
					}
				case ONE : //ascii 49
					{

					System.out.println(this.myOwner.getName() + ": Async Event Handler caught ONE: "
						+ responseData.toString().substring(x, x + 1));

					break;
					}
				case E : // ascii 69
					{

					System.out.println(this.myOwner.getName() + ": Async Event Handler caught 'E': "
						+ responseData.toString().substring(x, x + 1));

					break;
					}

				default :

					{

					// Any unrecognised character is treated like a reset report: it is logged with
					// its numeric code, and printerReset is called on the owner.
					System.out.println(this.myOwner.getName() + ": Async Event Handler doesn't know what to do with this character:'"
						+ responseData.toString().substring(x, x + 1) + " chr("
						+ new Integer(responseData.charAt(x)) + ")");

					myOwner.printerReset();

				}
			}

		}

		// Returns true no matter which characters were seen.
		return true;
	}

	/**
	 * getCommandTimeout()
	 */
	public int getCommandTimeout() {
		return timeout;
	}

	/**
	 * getExpectedCharCount()
	 */
	public int getExpectedCharCount() {
		return expectedCharacterCount;
	}

	/**
	 * getNextCommand()
	 * Returns thisCommand, which is empty.
	 */
	public byte[] getNextCommand() {
		// The command is empty, so the handler only listens for replies.
		return thisCommand.getBytes();
	}

	/**
	 * getResponseEndChar()
	 */
	public int getResponseEndChar() {
		return 0;
	}

	/**
	 * getResponseStartChar()
	 */
	public int getResponseStartChar() {
		return 0;
	}

	public boolean processFileTransferResponse(FileTransferResponse theResponse) {
		return false;
	}

}
