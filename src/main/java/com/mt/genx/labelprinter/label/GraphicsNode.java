/*
 * Defines a label field for drawn lines, boxes and ellipses, adding an int type code to
 * FieldNode's position, size, data and visibility; the twelve G_ constants give the codes 0 to 11.
 */
package com.mt.genx.labelprinter.label;

/**
 * A label field node to represent a drawn line or box.
 */

public interface GraphicsNode extends FieldNode {

    /**
     * The codes run from 0 with no gaps, so a getType value outside 0 to 11 matches none of these
     * constants.
     */
    public final static int G_HORIZONTAL_LINE = 0;
    public final static int G_VERTICAL_LINE = 1;
    public final static int G_DIAGONAL_LINE = 2;
    public final static int G_BOX = 3;
    public final static int G_FILLED_BOX = 4;
    public final static int G_DASHED_LINE = 5;
    public final static int G_DASHDOT_LINE = 6;
    public final static int G_ROUNDDOT_LINE = 7;
    public final static int G_ELLIPSE = 8;
    public final static int G_FILLED_ELLIPSE = 9;
    public final static int G_ROUND_BOX = 10;
    public final static int G_FILLED_ROUND_BOX = 11;

    public int getType();

}
