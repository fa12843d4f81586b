package com.mt.genx.labelprinter.label;

import java.util.List;

/**
 * Represents a label on disk or memory that can be printed by the
 * label printer.
 */

public interface PrintableLabel {

	/**
	 * A raw List, so element types are unchecked and callers must cast each entry.
	 */
	public List getFields();

	public String getName();

	public boolean isOkToPrint();

	public boolean equals(Object o);
	
	public int getQuantity();
	
}
