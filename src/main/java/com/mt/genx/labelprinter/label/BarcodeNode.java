package com.mt.genx.labelprinter.label;

/**
 * A label field node which represents a barcode. 
 */

public interface BarcodeNode extends TextNode {

	/**
	 * Bar code types
	 */
	public final static int TYPE_UPC = 0;
	public final static int TYPE_EAN = 1;
	public final static int TYPE_RSS = 2;
	public final static int TYPE_ITF = 3;

	/**
	 * Returns one of the TYPE_ constants above.
	 */
	public int getType();

}
