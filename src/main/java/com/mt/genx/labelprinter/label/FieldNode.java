package com.mt.genx.labelprinter.label;

/**
 * FieldNode
 * Abstracts label components which can be placed on a label.
 */

public interface FieldNode {

	public int getTopPosition();
	public int getLeftPosition();

	public int getWidth();
	public int getHeight();

	public byte[] getData();

	public boolean isVisible();

	/**
	 * Redeclaring Object.equals here adds no contract the compiler enforces.
	 */
	public boolean equals(Object o);

}
