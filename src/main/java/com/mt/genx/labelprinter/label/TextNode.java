package com.mt.genx.labelprinter.label;

import java.awt.FontMetrics;

/**
 * A label field which can contain text
 */

public interface TextNode extends FieldNode {

	/**
	 * Text directions (orientations)
	 */
	public final static int HORIZONTAL_DIRECTION = 0;
	/**
	 * LabelBitmap.addText rotates any direction other than HORIZONTAL_DIRECTION, not only this
	 * value.
	 */
	public final static int VERTICAL_DIRECTION = 1;

	/**
	 * Text justification constants.
	 */
	public final static int LEFT_TEXT = 0;
	/**
	 * Justification shares the values 0 to 2 with the direction constants, so the two sets must
	 * not be swapped.
	 */
	public final static int CENTER_TEXT = 1;
	public final static int RIGHT_TEXT = 2;

	/**
	 * Font identification
	 */
	public int getFont();

	/**
	 * Text direction
	 */
	public int getDirection();

	/**
	 * Horizontal justification (left, center, right
	 */
	public int getHorizontalJustification();

	/**
	 * Vertical justification (upper, center, lower)
	 */
	public int getVerticalJustification();

	/**
	 * Platform independent font name
	 */
	public String getFontName();

	/**
	 * Nominal point size of font
	 */
	public int getFontSize();

	/**
	 * Font style (bold, italic, underline)
	 */
	public int getFontStyle();

	/**
	 * Font color
	 */
	public int getFontColor();

	/**
	 * Calculated width of this component in millimeters. Certain components like
	 * TextNodes may not have true widths and these may be calculated by the container
	 * object like the label format.
	 */
	public int getWidthMM(FontMetrics metrics);

	/**
	 * True is the text field can ask for context and tags to be replaced by values
	 */
	public boolean canContainAllergenTags();

	/**
	 * Whether the text field can rely on a printer provided font
	 */
	public boolean canUsePrinterFonts();

}
