/*
 * Holds the state and print flow shared by label printer drivers: print() checks for errors, has a
 * subclass format the label, then sends either the whole label or only its changed fields before
 * printing, and caches the label for the next comparison. compareLabel and labelToFieldNodeArrays
 * build the change map that sendPartLabel receives. Status changes such as online, printed, low
 * stock, sensor blocked and printer error reach listeners through one PropertyChangeSupport. The
 * package-level event methods are the entry points for asynchronous printer replies. The remaining
 * setters and getters hold tuning values, two of them stored in tenths.
 */
package com.mt.genx.labelprinter;

import com.mt.genx.labelprinter.label.BarcodeNode;
import com.mt.genx.labelprinter.label.FieldNode;
import com.mt.genx.labelprinter.label.GraphicsNode;
import com.mt.genx.labelprinter.label.ImageNode;
import com.mt.genx.labelprinter.label.PrintableLabel;
import com.mt.genx.labelprinter.label.TextNode;
import com.mt.genx.util.CurrentLocale;
import com.mt.genx.util.FieldTrace;
import com.mt.genx.util.comm.SerialDevice;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * This abstract class defines all functionality shared by all labelers.
 */
public abstract class AbstractLabelPrinter implements SerialDevice,
		LabelPrinter {

	// localized resource bundles
	Locale currentLocale = CurrentLocale.getInstance().getLocale();
	/**
	 * Bundles are resolved when each instance is built, using the locale captured in currentLocale
	 * at that moment, so a later locale change affects only printers built afterwards.
	 */
	ResourceBundle mainMessages = ResourceBundle.getBundle(
			"rbMainLabelPrinter", currentLocale);
	ResourceBundle exceptionMessages = ResourceBundle.getBundle(
			"rbExceptionLabelPrinter", currentLocale);

	/**
	 * These localized strings serve as display text and also as the keys of the maps built by
	 * labelToFieldNodeArrays and compareLabel, so code reading those maps must use these same
	 * fields as keys.
	 */
	protected final String MODIFIED_TEXT_NODES = mainMessages.getString("string_AbstractLabelPrinter_textNode");
	protected final String MODIFIED_BARCODE_NODE = mainMessages.getString("string_AbstractLabelPrinter_barcodeNode");
	protected final String MODIFIED_IMAGE_NODE = mainMessages.getString("string_AbstractLabelPrinter_imageNode");

	protected final String PRINTER_ONLINE = mainMessages.getString("string-AbstractLabelPrinter_Online");
	protected final String PRINTER_OFFLINE = mainMessages.getString("string-AbstractLabelPrinter_Offline");

	protected boolean simulatePrinter = false;

	/**
	 * Turns printer simulation on.
	 */
	public void simulatePrinters() {
		simulatePrinter = true;
	}

	/**
	 * Turns printer simulation off.
	 */
	public void clearSimulatePrinters() {
		simulatePrinter = false;
	}

	boolean printerConfigured = false;
	/**
	 * label2print is the last label that print() finished; the next label is compared against it
	 * to choose a whole or a partial send, and null forces a whole send.
	 */
	protected PrintableLabel label2print;
	protected Stock stock2printOn;
	/**
	 * quantityOfLabels is set by print() from the label's quantity and is never below 1;
	 * numPrinted is reset to 0 at the start of each print() call.
	 */
	protected int quantityOfLabels = 1;
	protected int numPrinted = 0;
	protected PropertyChangeSupport support;
	private boolean sensorBlocked = false;

	private boolean isInitialized = false;
	protected int labelSeparationTolerance = 8;
	protected int printspeed = 1;
	protected int printcontrast = 8;
	/**
	 * conveyorSpeed and labelOffset are held in tenths of the values their Double accessors
	 * expose.
	 */
	protected int conveyorSpeed = 175;
	protected int labelOffset = 138;
	private boolean enable710Manual = false;
	private boolean enableDaygloManual = false;

	/**
	 * Shared by all instances and created by the first constructor call.
	 */
	private static FieldTrace fieldTrace = null;
	
	public boolean preFormatPriceLabelFlag = false;

	public boolean isInitialized() {
		return isInitialized;
	}

	public void setInitialized(boolean init) {
		if (fieldTrace.IO) System.out
				.println("AbstractLabelPrinter: setInitialized(): "
						+ this.getName() + ": set printer initialized = "
						+ init);
		isInitialized = init;

		// The old value is passed as null, so PropertyChangeSupport fires the event on every call,
		// even when the state did not change.
		if (isInitialized) {
			support.firePropertyChange("labelprinter.printer.online", null,
					PRINTER_ONLINE);
		} else {
			support.firePropertyChange("labelprinter.printer.online", null,
					PRINTER_OFFLINE);
		}

	}

	public String getStatusMessage() {
		if (isInitialized) {
			return PRINTER_ONLINE;
		} else {
			return PRINTER_OFFLINE;
		}
	}

	public boolean isSensorBlocked() {
		return sensorBlocked;
	}

	/**
	 * Sets the sensorBlocked.
	 * 
	 * @param blocked
	 *            The sensorBlocked to set
	 */
	public void setSensorBlocked(boolean blocked) {
		sensorBlocked = blocked;
	}

	/**
	 * Returns the stock object which is loaded into this printer.
	 * 
	 * @return Stock
	 */
	public Stock getStock() {
		return stock2printOn;
	}

	/**
	 * Sets the stock to print on.
	 * 
	 * @param stock
	 *            The stock to set
	 */
	public void setStock(Stock stock) {
		stock2printOn = stock;
	}

	public abstract int getFontHeight(int numberOfRows, int fontType);

	public void reset() {
		// Clearing the cached label makes the next print() send the whole label instead of only
		// the changed fields.
		label2print = null;
	}

	public boolean isConfigured() {
		return printerConfigured;
	}

	/**
	 * @param printerConfigured
	 *            The printerConfigured to set.
	 */
	public void setConfigured(boolean printerConfigured) {
		this.printerConfigured = printerConfigured;
	}

	abstract void addLabelText(TextNode textNode);

	abstract void addBarcodeField(BarcodeNode barcodeNode)
			throws InvalidBarcodeDataException;

	abstract void addGraphics(GraphicsNode graphicsNode);

	abstract void addGraphicsImage(ImageNode imageNode);

	/**
	 * @param theLabel
	 */
	abstract void formatLabel(PrintableLabel theLabel);

	/**
	 * @throws PrinterMalfunctionException
	 * @throws LabelNotTakenException
	 * @throws LowStockException
	 */
	abstract void checkForPrinterErrors() throws PrinterMalfunctionException, LabelNotTakenException, LowStockException;

	abstract void feedBlankLabel();

	/**
	 * This method is used be each printer to terminate printing of a label that
	 * is in process.
	 */
	public abstract void cancelPrinting();

	/**
	 * @param theConfig
	 */
	public abstract void reflashPrinter(Map theConfig);

	public abstract void sendPrinterConfig();

	/**
	 * @param theLabel
	 * @throws PrinterMalfunctionException
	 * @throws LabelNotTakenException
	 * @throws LowStockException
	 */
	public abstract void sendLabel(PrintableLabel theLabel) throws PrinterMalfunctionException, LabelNotTakenException, LowStockException;


	public abstract void cacheLabel(PrintableLabel theLabel) throws PrinterMalfunctionException, LabelNotTakenException, LowStockException;


	abstract void sendWholeLabel();

	/**
	 * @param theChangedFields
	 */
	abstract void sendPartLabel(Map theChangedFields);

	abstract void printLabel();

	/**
	 * @param printerConfigured
	 */
	public AbstractLabelPrinter(boolean printerConfigured) {
		if(fieldTrace == null){
			fieldTrace = new FieldTrace();
		}
		
		support = new PropertyChangeSupport(this);
		this.printerConfigured = printerConfigured;
	}

	public void loadLabels() throws LabelNotTakenException,
			PrinterMalfunctionException, LowStockException {
		// If checkForPrinterErrors throws, no blank label is fed.
		checkForPrinterErrors();
		feedBlankLabel();
	}

	public void loadLabelsCheckForLowStock()
			throws PrinterMalfunctionException, LowStockException {
	}

	public void CheckForLowStock() throws PrinterMalfunctionException,
			LowStockException {
	}

	public void clearLabel() {
		// Has the same effect as reset(): the next print sends the whole label.
		label2print = null;
	}

	/**
	 * @throws PrinterMalfunctionException
	 * @throws InvalidBarcodeDataException
	 * @throws LowStockException
	 * @throws LabelNotTakenException
	 * @see com.mt.genx.labelprinter.LabelPrinter#print(PrintableLabel )
	 */
	public void print(PrintableLabel theCurrentLabel)
			throws PrinterMalfunctionException, LabelNotTakenException,
			LowStockException, InvalidBarcodeDataException {
		// A label that is not ok to print is skipped silently, which leaves numPrinted at 0 and
		// the cached label unchanged.
		numPrinted = 0;


		if (theCurrentLabel.isOkToPrint()) {
			// A quantity of 0 or less is treated as 1; for example, quantity 3 gives
			// quantityOfLabels 3 and quantity 0 gives 1.
			if (theCurrentLabel.getQuantity() > 0){
				quantityOfLabels = theCurrentLabel.getQuantity();
			} else {
				quantityOfLabels = 1;
			}


			// Missing stock raises a NullPointerException with a localized message before anything
			// is sent to the printer.
			if (stock2printOn == null)
				throw new NullPointerException(
						exceptionMessages.getString("except_AbstractLabelPrinter_stock"));

			// An exception from here on leaves label2print at the previous label, so the next
			// attempt compares against the last label that completed.
			checkForPrinterErrors();
			formatLabel(theCurrentLabel);

			// Does label exist in printer already and are there not
			// changes to the format of the label?
			if (label2print == null || !label2print.equals(theCurrentLabel)
					|| hasVisibilityChanged(theCurrentLabel)
					|| fieldHeightsHaveChanged(theCurrentLabel, label2print)) {
				// A whole send is chosen when nothing is cached, when the labels differ by equals,
				// when any field's visibility flipped, or when any field's height changed. A
				// partial send needs all four checks to pass, because the node numbering in
				// compareLabel depends on both visibility and heights.
				sendWholeLabel();
			}

			else {
				// Only the nodes whose content differs are resent; see compareLabel for the layout
				// of the map.
				Map theChangedFields = compareLabel(theCurrentLabel);
				sendPartLabel(theChangedFields);
			}

			printLabel();

			//
			// update the cached "label2print"
			numPrinted++;
			// Caching happens only after printLabel returns normally.
			label2print = theCurrentLabel;

		}
	}
	
	/**
	 * @param theCurrentLabel
	 * @param theCachedLabel
	 * @return true if the height of any field differs between the two labels
	 */
	protected boolean fieldHeightsHaveChanged(PrintableLabel theCurrentLabel, PrintableLabel theCachedLabel) {
		// Compares heights position by position over the cached label's field count. When nothing
		// is cached it returns false, which leaves that case to the null check in print().
		FieldNode theCachedDataField = null;
		FieldNode theDataField = null;
		if (theCachedLabel != null) {
			for (int i = 0; i < theCachedLabel.getFields().size(); i++) {
				theCachedDataField = (FieldNode) theCachedLabel.getFields().get(
						i);
				theDataField = (FieldNode) theCurrentLabel.getFields().get(i);
				if (theCachedDataField.getHeight() != theDataField.getHeight())
					return true;
			}
		}
		return false;

	}

	public void fireLabelPrinted() {
		support.firePropertyChange("labelprinter.label.printed", null,
				Boolean.TRUE);
	}

	public void fireLabelPrinted(int numOfLblLeftToPrint) {
		// The remaining count travels as the old value and TRUE as the new value, so listeners
		// read the count from getOldValue; because the two values differ, the event always fires.
		support.firePropertyChange("labelprinter.label.printed",
				new Integer(numOfLblLeftToPrint), Boolean.TRUE);
	}

	public void fireArmApplicator() {
		support.firePropertyChange("labelprinter.arm.applicator", null,
				Boolean.TRUE);
	}

	protected boolean hasVisibilityChanged(PrintableLabel theLabel) {

		/*
		 * Here we are going to compare the visible fields against the last
		 * actually printed fields
		 */
		FieldNode theCachedDataField = null;
		FieldNode theDataField = null;

		// Walks the cached label's fields by index and returns true at the first index whose
		// visibility differs from the current label's. With no cached label it returns true.
		if (this.label2print != null) {
			for (int i = 0; i < this.label2print.getFields().size(); i++) {
				theCachedDataField = (FieldNode) this.label2print.getFields()
						.get(i);
				// The cached label may have more fields than the current one.
				if (i < theLabel.getFields().size()) {
					theDataField = (FieldNode) theLabel.getFields().get(i);
				}
				if (!theCachedDataField.isVisible() && theDataField.isVisible()
						|| theCachedDataField.isVisible()
						&& !theDataField.isVisible()) {
					// visibility of one of the fields has changed
					return true;
				}
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 
	 * @param theCurrentLabel
	 * @return map of the modified text nodes, modified barcode nodes and
	 *         whether any image changed
	 */
	protected Map compareLabel(PrintableLabel theCurrentLabel) {

		// Both labels are reduced to lists of visible text, barcode and image fields, so every
		// position below counts visible fields only, in label order.
		Map cachedLabelArray = labelToFieldNodeArrays(this.label2print);
		Map currentLabelArray = labelToFieldNodeArrays(theCurrentLabel);

		ArrayList cachedTextArray = (java.util.ArrayList) cachedLabelArray
				.get(MODIFIED_TEXT_NODES);
		ArrayList cachedBarcodeArray = (java.util.ArrayList) cachedLabelArray
				.get(MODIFIED_BARCODE_NODE);
		ArrayList cachedImageArray = (java.util.ArrayList) cachedLabelArray
				.get(MODIFIED_IMAGE_NODE);
		ArrayList textArray = (java.util.ArrayList) currentLabelArray
				.get(MODIFIED_TEXT_NODES);
		ArrayList barcodeArray = (java.util.ArrayList) currentLabelArray
				.get(MODIFIED_BARCODE_NODE);
		ArrayList imageArray = (java.util.ArrayList) currentLabelArray
				.get(MODIFIED_IMAGE_NODE);

		FieldNode cachedDataField = null;
		FieldNode dataField = null;
		int z;
		int node;
		ArrayList modifiedTextNodes = new ArrayList();
		ArrayList modifiedBarcodeNodes = new ArrayList();
		Iterator cachedDataIterator = cachedTextArray.iterator();
		Iterator dataIterator = textArray.iterator();

		/*
		 * Text nodes are numbered line by line, so a multi-line field
		 * occupies as many node numbers as its height.
		 */

		node = 0;
		// The cached label drives the walk, and heights come from the cached field. Example:
		// cached text heights 1, 3, 1 occupy nodes 0, 1–3 and 4; if only the second field differs,
		// nodes 1, 2 and 3 are reported. A height of 0 or less matches neither branch, so it
		// reports nothing and does not advance the node number.
		while (cachedDataIterator.hasNext()) {
			cachedDataField = (FieldNode) cachedDataIterator.next();
			dataField = (FieldNode) dataIterator.next();
			if (cachedDataField.getHeight() == 1) {
				if (!cachedDataField.equals(dataField)) {
					modifiedTextNodes.add(new Integer(node));
				}
				node++;

			} else if (cachedDataField.getHeight() > 1) {
				if (!cachedDataField.equals(dataField)) {
					for (z = 0; z < cachedDataField.getHeight(); z++) {
						modifiedTextNodes.add(new Integer(node + z));
					}
				}
				node = node + cachedDataField.getHeight();
			}
		}


		/* Do the barcodes */

		for (int j = 0; j < cachedBarcodeArray.size(); j++) {
			// Barcode indices count visible barcodes only: j is the position in the barcode list,
			// not in the label.
			cachedDataField = (FieldNode) cachedBarcodeArray.get(j);
			dataField = (FieldNode) barcodeArray.get(j);
			if (!cachedDataField.equals(dataField))
				modifiedBarcodeNodes.add(new Integer(j));

		}

		/* Do the images */
		boolean imageModified = false;
		// Images are reported as a single flag, set at the first differing image, rather than per
		// node.
		for (int k = 0; k < cachedImageArray.size(); k++) {
			cachedDataField = (FieldNode) cachedImageArray.get(k);
			dataField = (FieldNode) imageArray.get(k);
			if (!cachedDataField.equals(dataField)) {
				imageModified = true;
				break;
			}
		}

		// The text and barcode entries are lists of Integer node numbers; the image entry is a
		// Boolean.
		HashMap theMap = new HashMap();
		theMap.put(MODIFIED_TEXT_NODES, modifiedTextNodes);
		theMap.put(MODIFIED_BARCODE_NODE, modifiedBarcodeNodes);
		theMap.put(MODIFIED_IMAGE_NODE, new Boolean(imageModified));
		return theMap;
	}

	/**
	 *
	 * @param theLabelFormat
	 * @return map composed of the 3 types of field arrays: text, barcode, and
	 *         images
	 */
	protected Map labelToFieldNodeArrays(PrintableLabel theLabelFormat) {

		ArrayList barcodeArray = new ArrayList();
		ArrayList textArray = new ArrayList();
		ArrayList imageArray = new ArrayList();

		for (Iterator labelFieldsIterator = theLabelFormat.getFields()
				.iterator(); labelFieldsIterator.hasNext();) {
			FieldNode theLabelField = (FieldNode) labelFieldsIterator.next();
			// Hidden fields are dropped, and graphics nodes and any other field types go into no
			// list, so changes to them never appear in compareLabel's map.
			if (theLabelField.isVisible()) {
				// Determine if this is a Text or Bar code field
				if (theLabelField instanceof BarcodeNode) {
					barcodeArray.add(theLabelField);
				} else if (theLabelField instanceof TextNode) {
					textArray.add(theLabelField);
				} else if (theLabelField instanceof ImageNode) {
					imageArray.add(theLabelField);
				} else if (theLabelField instanceof GraphicsNode) {
				}

			}
		}

		HashMap mapOfArrays = new HashMap();
		mapOfArrays.put(MODIFIED_BARCODE_NODE, barcodeArray);
		mapOfArrays.put(MODIFIED_TEXT_NODES, textArray);
		mapOfArrays.put(MODIFIED_IMAGE_NODE, imageArray);
		
		return mapOfArrays;

	}

	void printerError() {
		// AsnycHandler calls these event methods through its owner when matching control bytes
		// arrive. Old and new values differ, so every call fires an event.
		support.firePropertyChange("labelprinter.printererror", Boolean.FALSE,
				Boolean.TRUE);
	}

	void lowStock() {
		support.firePropertyChange("labelprinter.lowstock", Boolean.FALSE,
				Boolean.TRUE);
	}

	void sensorBlocked() {
		// The flag is updated before firing, so a listener that calls isSensorBlocked sees the new
		// state.
		setSensorBlocked(true);
		support.firePropertyChange("labelprinter.sensorblocked", Boolean.FALSE,
				Boolean.TRUE);
	}

	void sensorCleared() {
		setSensorBlocked(false);
		support.firePropertyChange("labelprinter.sensorblocked", Boolean.TRUE,
				Boolean.FALSE);
	}

	/**
	 * @param listener
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}

	/**
	 * @param listener
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}

	/**
	 * subclasses need to override as required
	 */
	public abstract double getMaxPeelLength();

	 public void printTest(){

	 }

	 public boolean calibrateGapSensor(){
		 return true;
	 }

	 public boolean calibrateBothSensors(){
		 return true;
	 }

	/**
	 * Measure the label length.
	 * @return The measured length; 0 by default.
	 */
	public float measureLabel() {
		return 0;
	}

	public String getFirmwareVersion() {
		return new String();
	}

	public void setLabelSeparartionTolerance(int tolerance) {
		this.labelSeparationTolerance = tolerance;
	}

	public void setPrintSpeed(int speed){
	}

	public void setPrintDensity(int darkness){
	}

	public void setConveyorSpeed(Double speed){
	}

	public void setLabelOffset(Double offset){
	  // The offset is stored in tenths and truncated: 13.5 becomes 135, and 13.55 also becomes
	  // 135. A null Double throws NullPointerException when unboxed.
	  labelOffset = (int) (offset * 10);
	}
	public void setEnable710Manual(boolean enable) {
		this.enable710Manual = enable;
	}

	public void setEnableDaygloManual(boolean enable) {
		this.enableDaygloManual = enable;
	}
	public int getLabelSeparartionTolerance(){
		return this.labelSeparationTolerance;
	}

	public int getPrintSpeed(){
		return this.printspeed;
	}

	public int getPrintContrast(){
		return this.printcontrast;
	}
	public Double getConveyorSpeed(){
	  // The default 175 reads back as 17.5; multiplying by 1.0 forces floating-point division so
	  // the tenth is kept.
	  return new Double( conveyorSpeed * 1.0 / 10  );
	}

	public Double getLabelOffset(){
	  return new Double( labelOffset * 1.0 / 10  );
	}

	public boolean getEnable710Manual() {
		return this.enable710Manual;
	}

	public boolean getEnableDaygloManual() {
		return this.enableDaygloManual;
	}

	public boolean downloadFirmware(String file){
		return true;
	}
	
	/**
	 * subclasses need to override as required; empty by default
	 */
	public void setGraphicMode(boolean isContinuous) {
	}
	  
}
