package com.mt.genx.labelprinter;

/**
 * Stock describes the label stock. An implementing class should be device-aware. For example, the Printronix has additional information regarding peel off length.
 */
public interface Stock 
{
	/**
	 * The name of the property for peel off length.
	 */
	String PROPERTY_PEELOFF_LENGTH = "labelprinter.peeloff.length";
	
	/**
	 * The name of the property for image offset. The use of this property is device-specific. For example, certain printers may not use the image offset.
	 */
	String PROPERTY_IMAGE_OFFSET = "labelprinter.image.offset";
	
	/**
	 * The name of the property for label width.
	 */
	String PROPERTY_LABEL_WIDTH = "labelprinter.label.width";
	
	/**
	 * Determines if the labels are stripped when delivered to the user.
	 */
	String PROPERTY_STRIPPED_DELIVERY = "labelprinter.stripped.delivery";
	
	/**
	 * Returns the length of the gap between the labels.
	 * @return the length represented in dots
	 */
	int getGapLength();
	
	/**
	 * Returns the length of the labels.
	 * @return the length represented in dots (mm is not very precise enough)
	 */
	int getLabelLength();
	
	/**
	 * Returns the image offset.
	 * @return the image offset represented in dots
	 */
	int getImageOffset();
	
	/**
	 * Returns the peel off length.
	 * @return the peel off length represented in dots
	 */
	int getPeelOffLength();
	
	/**
	 * Returns the label width.
	 * @return the label width represented in dots
	 */
	int getLabelWidth();
	
	/**
	 * Returns if loaded stock is stripped.
	 * @return the boolean stripped.
	 */
	boolean isStripped();
	
	/**
	 * Returns the label size id.
	 * @return the size ID
	 */
	int getSizeId();
	
	/**
	 * The other getters report sizes in dots, while this only reports whether the
	 * stock is continuous.
	 */
	boolean isContinuous();
	
	/**
	 * Sets the label length.
	 * @param labelLength the label length.
	 */
	void setLabelLength(int labelLength);
	
}
