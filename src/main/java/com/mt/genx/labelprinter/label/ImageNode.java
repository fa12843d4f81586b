package com.mt.genx.labelprinter.label;

/**
 * A label field type that contains image data.
 */

public interface ImageNode extends FieldNode {

    public String getName();
    public String getLFGraphicName();

}
