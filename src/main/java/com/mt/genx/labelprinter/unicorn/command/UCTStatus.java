/*
 * Sends ESC Z and decodes the four-byte reply, ESC Z plus two status bytes, into flags that the
 * accessors read. processResponse updates the flags only when the reply length and echo match. The
 * first status byte drives the label-not-taken, out-of-labels, head-too-hot and comm-error flags,
 * and both status bytes are printed bit by bit to standard output.
 */
package com.mt.genx.labelprinter.unicorn.command;

import com.mt.genx.util.FieldTrace;
import com.mt.genx.util.comm.Response;

public class UCTStatus extends ULPCommand {
    static final boolean debug = true;

    /**
     * Bit positions, counted from 0 at the least significant bit, in the first status byte as
     * tested by bitSet.
     */
    public static final int LABEL_NOT_TAKEN = 0;
    public static final int PAPER_END_TEXT_MODE = 1;
    public static final int THERMISTOR_TOO_HOT = 2;
    public static final int LABEL_TAKEN_QUESTION_ON = 3;
    public static final int PRINTER_COMM_ERROR = 4;
    private boolean labelLengthUnknown = true;
    private boolean labelNotTaken = false;
    private boolean printHeadTooHot = false;
    private boolean labelWrongLabel = false;
    private boolean labelTooLong = false;
    private boolean labelTooShort = false;
    private boolean unknownCommandError = false;
    private boolean printerCommError = false;
    private boolean outOfLabels = false;
    private String printerName = "Not Set";
    /**
     * Shared by all instances and created once, by the first constructor call that takes a printer
     * name.
     */
    private static FieldTrace fieldTrace = null;
    

    public UCTStatus() {
        command = new String("\u001bZ");
    }

    /**
     * pName only labels the trace line printed in processResponse.
     */
    public UCTStatus(String pName) {
    	 if (fieldTrace == null) fieldTrace = new FieldTrace();
        printerName = pName;
        command = new String("\u001bZ");
    }

    /**
     * Masks to 0..255 first so a negative byte still tests correctly; for example (byte)0x80 with
     * bit 7 gives 128 & 128 > 0, so true.
     */
    public boolean bitSet(byte value,int bit){
    	return( ((value &0xFF) & 1 << bit) >0);
    }
    
    /**
     * Overriden method to process the response since it is not a simple
     * acknowledge/Not-acknowledge check. Returns true if there aren't any
     * problems.
     * @param theResponse
     *            The response from the printer (ESC Z followed by two status bytes)
     * @return true always (just need an extra chance to check things out)
     */
    public boolean processResponse(Response theResponse) {
        // Starts as an error, so a null, wrong-length or wrongly echoed reply leaves isError set
        // and keeps the flags from the last good reply.
        isError = true;

        if (theResponse.getResponse() != null) {
            byte[] responseBytes = theResponse.getResponseBytes();
            // The length test comes first so indexes 0 to 3 are in range before they are read.
            if(responseBytes.length ==getExpectedCharCount() 
                    && responseBytes[0] == 27
                    && responseBytes[1] == (byte) 'Z') {

               
                labelNotTaken = bitSet(responseBytes[2], LABEL_NOT_TAKEN);
                printHeadTooHot = bitSet(responseBytes[2], THERMISTOR_TOO_HOT);
                printerCommError =  bitSet(responseBytes[2], PRINTER_COMM_ERROR);
               
                outOfLabels = bitSet(responseBytes[2], PAPER_END_TEXT_MODE);
                if(FieldTrace.IO) System.out.println("UCTStatus: "+ printerName+", labelPresent = "+labelNotTaken +", outOfLabels = " + outOfLabels +", CommError = "+ printerCommError +", HeadTooHot = "+printHeadTooHot);
               
                isError = false;
                // Prints both status bytes as s1 and s2 with bits 0 to 7 on every matching reply,
                // whatever FieldTrace.IO is.
                for(int i =2;i < 4;i++){
                	System.out.print("s"+(i-1)+":");
                for(int j =0;j < 8;j++){             	
                	System.out.print(j+"="+ (bitSet(responseBytes[i], j) ? "1":"0")  +","); 
                
                }
                System.out.println("");
                }
            }

        }
        return true;
    }

    public int getExpectedCharCount() {
        return 4;
    }

    public boolean labelLengthUnknown() {
        return labelLengthUnknown;
    }

    public boolean labelNotTaken() {
        return labelNotTaken;
    }

    public boolean printerCommError() {
        return printerCommError;
    }

    public boolean labelWrong() {
        return labelWrongLabel;
    }

    /**
     * True only when no unknown-command error is flagged and a wrong-label, too-long or too-short
     * flag is set.
     */
    public boolean labelPrinted() {
    	if(unknownCommandError)
    		return false;
        return (labelWrongLabel || labelTooLong || labelTooShort);
    }

    public boolean printHeadTooHot() {
        return printHeadTooHot;
    }

    public boolean printJam() {
        return (labelTooLong && labelTooShort);
    }

    public boolean commError()
    {
    	return printerCommError();
    }

	public boolean outOfLabels() {
		return outOfLabels;
	}
}
