package com.mt.genx.labelprinter;

import com.mt.genx.labelprinter.label.PrintableLabel;
import com.mt.genx.util.comm.SerialDevice;

import java.beans.PropertyChangeListener;
import java.util.Map;

/**
 * LabelPrinter interface
 */
public interface LabelPrinter extends SerialDevice
{
    /**
     * The property to use when changing the name of the printer to which the LabelPrinter instance is connected.
     */
    String PROPERTY_LABELPRINTER = "labelprinter.labelprinter";
     
    /**
     * Listeners see these string values, not the constant names. Changing a value breaks any code
     * that matches the literal string.
     */
    String PROPERTY_PRINTSPEED = "labelprinter.printspeed";
    
    String PROPERTY_LABELSEPARATIONTOLERANCE = "labelprinter.labelseparationtolerance";
    
    String PROPERTY_PRINTDENSITY = "labelprinter.printdensity";
    
    /**
     * The constant name and its value differ. Code matching on the string must use
     * "labelprinter.beltspeed".
     */
    String PROPERTY_CONVEYORSPEED = "labelprinter.beltspeed";
    
    String PROPERTY_LABELOFFSET = "labelprinter.labeloffset";
    
    /**
     * Names the property that goes with setEnable710Manual. The Dayglo property below goes with
     * setEnableDaygloManual.
     */
    String PROPERTY_ENABLE710_MANUAL = "labelprinter.enable710Manual";

    String PROPERTY_ENABLEDAYGLO_MANUAL = "labelprinter.enableDaygloManual";

    /**
     * The print test, both calibration and measure label properties are named after printTest,
     * calibrateGapSensor, calibrateBothSensors and measureLabel.
     */
    String PROPERTY_PRINTTEST = "labelprinter.printtest";
    
    String PROPERTY_CALIBRATE_GAP = "labelprinter.calibrate.gap";
    
    String PROPERTY_CALIBRATE_BOTH = "labelprinter.calibrate.both";
    
    String PROPERTY_MEASURELABEL = "labelprinter.measurelabel";
    
    /**
     * Label width property name
     */
    String PROPERTY_LABELWIDTH = "labelprinter.labelwidth";
    
    /**
     * The name of the property that is fired after the printer automatically refreshes its configuration
     */
    String PROPERTY_CONFIGURE_PRINTER = "labelprinter.configurePrinter";
    
    /**
     * The name of the property that is fired after the labels are replenished.
     */
    String PROPERTY_LABEL_STOCK = "labelfactory.labelstock";
    
    /**
     * The name of the property that is fired after the stage label is successfully triggered.
     */
    String PROPERTY_STAGELABEL = "labelprinter.stagelabel";
    
    /**
     * Interface fields are implicitly public static final, so this is a compile-time constant
     * false and cannot be toggled at runtime.
     */
    public static boolean simulatePrinter = false;
    
    String PROPERTY_LABEL_PRINTED = "labelprinter.label.printed";
    
    String PROPERTY_FIRE_APPLICATOR = "labelprinter.arm.applicator";
    
    /**
     * The value ends in "needs.removed". Matching code must use it exactly as written.
     */
    String PROPERTY_BOTTOM_LABEL_NEEDS_REMOVAL = "labelprinter.bottom.label.needs.removed";
    
    String PROPERTY_LOW_STOCK = "labelprinter.lowstock";
    
    String PROPERTY_PRINTER_ONLINE = "labelprinter.printer.online";
    
    String PROPERTY_ERROR = "labelprinter.printererror";
    
    String PROPERTY_SENSOR_BLOCKED = "labelprinter.sensorblocked";
    
    /**
     * Turns printer simulation on. clearSimulatePrinters turns it off.
     */
    void simulatePrinters();
    
    void clearSimulatePrinters();
    
    /**
     * Adds a property change listener.
     * @param listener the listener
     */
    void addPropertyChangeListener(PropertyChangeListener listener);
    
    /**
     * Remove a property change listener.
     * @param listener the listener
     */
    void removePropertyChangeListener(PropertyChangeListener listener);
    
    /**
     * Returns true if the printer is configured and running
     * this is set by the implementing classes.
     * 
     * @return whether printer is ready to receive print commands
     */
    boolean isConfigured();
    
    /**
     * Indicates whether the printer is running
     * this is set by the printer server
     * @return initialized or not
     */
    boolean isInitialized();

    /**
     * Returns the printer status error messages
     * that will be output to command line and log file
     * @return statusMessage message for details
     */
    String getStatusMessage();

    /**
     * Sets whether the printer is initialized 
     * For use by printer server
     * @param initialized
     */
    public void setInitialized(boolean initialized);

    
    /**
     * Counterpart to isConfigured. The Javadoc on isConfigured says implementing classes set this
     * state.
     */
    public void setConfigured(boolean configured);

    /**
     * Read side of setSensorBlocked. Its name matches PROPERTY_SENSOR_BLOCKED.
     */
    boolean isSensorBlocked();

    /**
     * Sets whether the sensor has become blocked.  
     * For use by printer server
     * @param sensorBlocked
     */
    public void setSensorBlocked(boolean sensorBlocked);


    /** 
     * Sets the printer configuration
     */
    public void sendPrinterConfig();
    
	/**
	 * Stores the label stock on this printer.
	 * @param stock
	 */
	void setStock(Stock stock);

	/**
	 * Retrieves the current stock loaded on this printer.
	 * @return the stock
	 */
	Stock getStock();
	
	/**
	 * The meaning of numberOfRows and fontType, and the unit of the height returned, are left to each
	 * implementation.
	 */
	int getFontHeight(int numberOfRows, int fontType);
	
    /**
     * Reset the printer
     */
    void reset();
        
    /**
     * Tells the printer that there are labels available
     * @throws LabelNotTakenException
     * @throws PrinterMalfunctionException
     * @throws LowStockException when supply labels are almost out
     */
    void loadLabels() throws LabelNotTakenException, PrinterMalfunctionException, LowStockException;

    /**
     * This method informs the printer that a new roll has been loaded.
     * @throws PrinterMalfunctionException
     * @throws LowStockException
     */
    public void loadLabelsCheckForLowStock() throws PrinterMalfunctionException, LowStockException;

    /**
     * Checks whether the label stock is low.
     * @throws PrinterMalfunctionException
     * @throws LowStockException
     */
    public void CheckForLowStock() throws PrinterMalfunctionException, LowStockException;

    /**
     * This method checks the peel-off sensor if there is a label that hasn't been taken.
     * @throws LabelNotTakenException
     */
    public void CheckForLabelPresent() throws LabelNotTakenException;

    /**
     * Prints the given label
     * @param label the label to be printed
     * @throws PrinterMalfunctionException
     * @throws LabelNotTakenException
     * @throws LowStockException
     * @throws InvalidBarcodeDataException
     */
    void print(PrintableLabel label) throws PrinterMalfunctionException, LabelNotTakenException, LowStockException, InvalidBarcodeDataException;

    /**
     * Sends the next label in the printer cache
     * @throws PrinterMalfunctionException
     * @throws LabelNotTakenException
     * @throws LowStockException
     */
    void printContinue() throws PrinterMalfunctionException, LabelNotTakenException, LowStockException;

    /**
     * This method will return the flag that is set when it is not known what label needs to be formatted. 
     * @return true if there is a pre format label, false if loaded in other process
     */
    boolean getPreFormatPriceLabelFlag();
    
    /**
     * This method will set the flag that specifies when it is not known what label needs to be formatted.
     * @param flag true if there is a pre format label, false if loaded in other process
     */
    void setPreFormatPriceLabelFlag(boolean flag);
    
    /**
     * This method will pre-format a label. Used for pre-loading price labels
     * @param label
     */
    void preFormatLabel(PrintableLabel label);
       
	/**
     * Returns the printer that is used to print labels
     * @return printer name
     */
    String getPrinterName(); 
        
    /**
     * Clears the label
     */
    void clearLabel();
    
    /**
     * Declares the same three exceptions as cacheLabel and printContinue. Unlike print, it does
     * not declare InvalidBarcodeDataException.
     */
    void sendLabel(PrintableLabel label) throws PrinterMalfunctionException, LabelNotTakenException, LowStockException;
    
    /**
     * Caches a label on the printer 
     * @param label
     * @throws PrinterMalfunctionException
     * @throws LabelNotTakenException
     * @throws LowStockException
     */
	void cacheLabel(PrintableLabel label) throws PrinterMalfunctionException, LabelNotTakenException, LowStockException;

    /**
	 * Cancels printing.
	 */
    void cancelPrinting();
    
    /**
     * Send the graphic images to the printer
     * @param graphicImages
     */
    void sendGraphicImages(Map graphicImages);
    
    /**
     * Reflash printer
     * @param firmware - Printer firmware
     */
    void reflashPrinter(Map firmware);

    /**
     * Get max peel length
     * @return the max peel length
     */
	double getMaxPeelLength();

    /**
     * Fire print test print to the printer
     */
    void printTest();

    /**
     * Fire calibrate gap sensor to the printer
     * @return the calibration result
     */
	boolean calibrateGapSensor();
	
    /**
     * Fire calibrate both sensors to the printer
     * @return the calibration result
     */
	boolean calibrateBothSensors();
	
    /**
     * Fire measure label to the printer
     * @return the measured label
     */
	float measureLabel();
	
    /**
     * Fire interrogation to the printer
     * @return the firmware version
     */
	String getFirmwareVersion();
	
	/**
	 * Sets the print speed
	 * @param value the print speed
	 */
	void setPrintSpeed(int value);
	
	/**
	 * Sets the printer density
	 * @param value the density
	 */
	void setPrintDensity(int value);
	
	/**
	 * Sets the conveyor speed
	 * @param value the conveyor speed
	 */
	void setConveyorSpeed(Double value);
	
	/**
	 * Sets the label offset
	 * @param value the label offset
	 */
	void setLabelOffset(Double value);
	
	/**
	 * Enables or disables a 7/10 manual
	 * @param value enables or disables
	 */
	void setEnable710Manual(boolean value);

	/**
	 * Enables or disables a Dayglo manual
	 * @param value enables or disables
	 */
	void setEnableDaygloManual(boolean value);

    /**
     * Get the print speed
     * @return the print speed
	 */
	int getPrintSpeed();

	/**
	 * Get the printer contrast 
     * @return the contrast
	 */
	int getPrintContrast();

	/**
	 * Get the conveyor speed
     * @return the conveyor speed
	 */
	Double getConveyorSpeed();
	
	/**
	 * Get the label offset
     * @return the label offset
	 */
	Double getLabelOffset();
	
	/**
	 * Get if we are using a 7/10 or Dayglo manual
	 * @return the value
	 */
	boolean getEnable710Manual();
	/**
	 * Read side of setEnableDaygloManual. The Javadoc on getEnable710Manual covers both manual
	 * flags.
	 */
	boolean getEnableDaygloManual();

	/**
	 * Downloads the new firmware to the printer.
	 * @param fileName the name of the file to be downloaded to the printer
	 */
	boolean downloadFirmware(String fileName);
	
	/**
	 * Sets the printer name
	 * @param name the new name
	 */
	public void setName(String name);
	
	/**
	 * Set the graphic calibration mode
	 * @param mode the graphic calibration mode
	 */
	public void setGraphicMode(boolean mode);
	
	/**
	 * Convey only
	 */
	public void conveyOnly();
	
	/**
	 * Sensor setting
	 */
	public void sensorSettings();
	
	/**
	 * get the label separation tolerance
	 */
	public int getLabelSeparartionTolerance();
	
	/** 
	 * Set the label separation tolerance
	 * @param value the label separation tolerance
	 */
	public void setLabelSeparartionTolerance(int value);

}
