/*
 * Checked exception that also records whether the label was printed; the one-argument constructor
 * records false.
 */
package com.mt.genx.labelprinter;

public class LabelNotTakenException extends Exception
{
	private boolean labelWasPrinted;
	
    public LabelNotTakenException(String msg)
    {
        super(msg);
        this.labelWasPrinted = false;
    }    

    public LabelNotTakenException(String msg, boolean printed)
    {
        super(msg);
        this.labelWasPrinted = printed;
    }
    
	public boolean labelWasPrinted()
	{
		return this.labelWasPrinted;
	}
}
