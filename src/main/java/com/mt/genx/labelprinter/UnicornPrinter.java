/*
 * Drives a label printer over a serial or parallel link: it draws a PrintableLabel's visible
 * fields into a 640-pixel-wide LabelBitmap, streams that bitmap to the printer as row strips, and
 * then sends one print command per label while reading the sensors. sendLabel picks between a full
 * redraw and a partial update. The partial update applies when the label equals the last one sent
 * with the same visibility, field heights, image offset and width; it redraws only the changed
 * text and image fields and sends only the rows recorded as changed. print sets the quantity,
 * downloads the label, then draws and sends its barcodes, and hands off to
 * printLabelAndCheckStatus. That loop counts labels and turns sensor states into
 * LowStockException, LabelNotTakenException or PrinterMalfunctionException. Printer commands go
 * through sendCommand, which clears the initialized state on any failure, so setOnline must
 * complete its setup before checked commands are sent again.
 */
package com.mt.genx.labelprinter;

import com.mt.genx.labelprinter.label.BarcodeNode;
import com.mt.genx.labelprinter.label.FieldNode;
import com.mt.genx.labelprinter.label.GraphicsNode;
import com.mt.genx.labelprinter.label.ImageNode;
import com.mt.genx.labelprinter.label.LabelBitmap;
import com.mt.genx.labelprinter.label.PrintableLabel;
import com.mt.genx.labelprinter.label.TextNode;
import com.mt.genx.labelprinter.unicorn.command.ULPCommand;
import com.mt.genx.labelprinter.unicorn.command.UnicornDeleteBitmaps;
import com.mt.genx.labelprinter.unicorn.command.UnicornEEPROM;
import com.mt.genx.labelprinter.unicorn.command.UnicornEOPDetection;
import com.mt.genx.labelprinter.unicorn.command.UnicornFirmwareDownload;
import com.mt.genx.labelprinter.unicorn.command.UnicornGetPrinterModel;
import com.mt.genx.labelprinter.unicorn.command.UnicornInitializePrinter;
import com.mt.genx.labelprinter.unicorn.command.UnicornJamDetection;
import com.mt.genx.labelprinter.unicorn.command.UnicornLabelFeed;
import com.mt.genx.labelprinter.unicorn.command.UnicornLabelSeparationTolerance;
import com.mt.genx.labelprinter.unicorn.command.UnicornMeasureLabel;
import com.mt.genx.labelprinter.unicorn.command.UnicornPrepareBitmap;
import com.mt.genx.labelprinter.unicorn.command.UnicornPrint;
import com.mt.genx.labelprinter.unicorn.command.UnicornPrintCalibrate;
import com.mt.genx.labelprinter.unicorn.command.UnicornPrintTest;
import com.mt.genx.labelprinter.unicorn.command.UnicornReadSensorStatus;
import com.mt.genx.labelprinter.unicorn.command.UnicornRequestID;
import com.mt.genx.labelprinter.unicorn.command.UnicornRotateLabel;
import com.mt.genx.labelprinter.unicorn.command.UnicornSendBitmap;
import com.mt.genx.labelprinter.unicorn.command.UnicornSetBitmapFunction;
import com.mt.genx.labelprinter.unicorn.command.UnicornSetDarkPrint;
import com.mt.genx.labelprinter.unicorn.command.UnicornSetFormat;
import com.mt.genx.labelprinter.unicorn.command.UnicornSetLabelRemovalMonitor;
import com.mt.genx.labelprinter.unicorn.command.UnicornSetModel;
import com.mt.genx.labelprinter.unicorn.command.UnicornSetPaperFeedContinuousLabels;
import com.mt.genx.labelprinter.unicorn.command.UnicornSetPaperRewindContinuousLabels;
import com.mt.genx.labelprinter.unicorn.command.UnicornSetPositionalOffset;
import com.mt.genx.labelprinter.unicorn.command.UnicornSetPrintHeadDistance;
import com.mt.genx.labelprinter.unicorn.command.UnicornSetPrintSpeed;
import com.mt.genx.labelprinter.unicorn.command.UnicornShortIdentification;
import com.mt.genx.labelprinter.unicorn.command.UnicornStatus;
import com.mt.genx.util.CurrentLocale;
import com.mt.genx.util.Logger;
import com.mt.genx.util.NameValueListEntry;
import com.mt.genx.util.comm.CommDriver;
import com.mt.genx.util.comm.IllegalDeviceConfiguration;
import com.mt.genx.util.comm.MTCommDriver;
import com.mt.genx.util.comm.NoResponseFromDeviceException;
import com.mt.genx.util.comm.ParallelDriver;
import com.mt.genx.util.comm.SerialDevice;
import com.mt.genx.util.comm.SerialDriver;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.comm.PortInUseException;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.krysalis.barcode4j.ChecksumMode;
import org.krysalis.barcode4j.impl.upcean.EAN13Bean;
import org.krysalis.barcode4j.impl.upcean.UPCABean;
import org.krysalis.barcode4j.output.java2d.Java2DCanvasProvider;

public class UnicornPrinter extends AbstractLabelPrinter implements SerialDevice {

    /**
     * Read once when the class loads, so the three bundles below keep that locale for the life of
     * the process.
     */
    static Locale
        currentLocale = CurrentLocale.getInstance().getLocale();
    static ResourceBundle
        mainMessages             = ResourceBundle.getBundle("rbMainLabelPrinter", currentLocale),
        loggingMessages          = ResourceBundle.getBundle("rbLoggingLabelPrinter", currentLocale),
        exceptionMessages        = ResourceBundle.getBundle("rbExceptionLabelPrinter", currentLocale);

        /**
         * Raster of the label being printed, always PRINT_BUFFER_WIDTH pixels wide and labelHeight
         * rows tall; a full send in sendLabel replaces it, while the partial path and sendBarCode
         * draw into the existing one, so a full send must come before either of those.
         */
        LabelBitmap graphicsBitmap = null;
        /**
         * Stays null for a simulated printer; write and sendCommand treat a null driver as fatal
         * and clear the initialized state instead of throwing.
         */
        private CommDriver myDriver;
        /**
         * Starts true and is not changed here, so print and the print loop each send an extra
         * UnicornStatus and the drawing methods log their positions.
         */
        private boolean      debug   = true;
        /**
         * Set at the end of setOnline and consumed by the recovery status request in
         * sendBitMapStrip.
         */
        private boolean allowRetry = false;
	// Flag will indiciate if the last label that came out of the printer (after print complete) was a label that had
	// more than 1 quantity of.  This is only useful if the stripper module is used with the stickyPeel/matricePeel
	// stock.
	private boolean lastLabelPopup = false;
	private boolean sendingLabel   = false;
    /**
     * Label whose fields are currently drawn in graphicsBitmap and held by the printer; sendLabel
     * compares against it to choose a partial or full send, and clearLabel or setGraphicMode set
     * it null to force a full send.
     */
    private PrintableLabel lastLabelPrinted = null;
    /**
     * Worked example: stock 60 mm wide and 40 mm long gives 48 by 32 pixels; labelHeight also sets
     * the row count of graphicsBitmap and of the strip sendWholeLabel sends.
     */
    private int labelWidth         = 0;                                    // of the currently downloaded labels
    private int labelHeight        = 0;                                    // of the currently downloaded labels
    /**
     * Pixel offset sendWholeLabel last used; sendLabel forces a full send whenever the stock's
     * image offset in pixels no longer matches it.
     */
    private int lastImageOffset = 0; // only send bitmap stuff if offset changes
	/**
	 * Pixel width compared with the stock width on the reuse check in sendLabel; a full send
	 * overwrites it with the current width.
	 */
	private int lastLabelWidth = 512;                                      // only send stuff if label width changes
	/**
	 * Strip mode sent by the last sendPrinterConfig; on the reuse path the configuration is resent
	 * only when the stock's strip mode differs from this.
	 */
	private boolean lastStripMode    = false;                                // only for continuous labels
	protected String labelPrinterPort; // serial port that this printer is attached to
    /**
     * Worked example: 50 mm gives 40 pixels, and 61 mm gives 48.8, which mmToPixDim rounds to 49.
     */
    private static final float
        MM_TO_PIX = 0.8f;                                                 // Number of pixels for each mm of label length/width
    /**
     * The two head offsets are the LEFT_OFFSET values setOnline chooses from the head size the
     * printer reports.
     */
    private static final int
        TOP_OFFSET = 0,                                                   // offset from the top of the label in pixels
        LARGE_HEAD_OFFSET      = 56,
        SMALL_HEAD_OFFSET      = 24;
    /**
     * Added to every x position by mmToPixX; setOnline sets it to 56 or 24 from the head size, and
     * a width change found on the reuse check in sendLabel recomputes it.
     */
    private int LEFT_OFFSET = 30;
    private static final int
        PRINT_BUFFER_WIDTH     = 640;                                     // width in pixels of the print buffer (in the printer)
    /**
     * One bit per pixel, so each 640-pixel row is 80 bytes; row numbers and row counts are
     * multiplied by this to get byte offsets and lengths in the bitmap.
     */
    private static final int
        BYTES_PER_LINE         = PRINT_BUFFER_WIDTH / 8;                  // in terms of bytes ... for the BitMap
    /**
     * Sent to the printer by sendModelSpecificInitialization, where only the US model turns jam
     * detection on.
     */
    private static final int
	    PRINTER_MODEL_LEGACY     = 0,                    // old printers use a 0
	    PRINTER_MODEL_US       = 8;                      // US version for Compact Printer

    /**
     * Display names come from mainMessages and values are the model numbers; getDefaultModelEntry
     * returns the US entry to match getDefaultModel.
     */
    private static final NameValueListEntry
		legacyPrinterModel  = new NameValueListEntry(UnicornPrinter.mainMessages.getString("string_TowerPrinter"),
			new Integer(PRINTER_MODEL_LEGACY)),
	    usPrinterModel      = new NameValueListEntry(UnicornPrinter.mainMessages.getString("string_CompactPrinter"),
												     new Integer(PRINTER_MODEL_US));
    /**
     * Scan state for allergen tags: containsAllergenTags stores the latest tag positions it found
     * here, and addLabelMultiLineText resets all ten to -1 at the start of each field.
     */
    private int indexOfAllergenBoldTagStart = -1;
    private int indexOfAllergenBoldTagEnd = -1;
    private int indexOfAllergenUnderlineTagStart = -1;
    private int indexOfAllergenUnderlineTagEnd = -1;
    private int linesOfAllergenBoldTag = -1;
    private int linesOfAllergenUnderlineTag = -1;
    private int firstLineAllergenBold = -1;
    private int firstLineAllergenUnderline = -1;
    private int lastLineAllergenBold = -1;
    private int lastLineAllergenUnderline = -1;
    /**
     * True when the last search round of containsAllergenTags found a start tag but no end tag;
     * both flags survive from one line to the next within a field, so following lines are styled
     * whole, and addLabelMultiLineText clears them after the field.
     */
    private boolean foundAllergenBoldStartTagNoEndTag = false;
    private boolean foundAllergenUnderlineStartTagNoEndTag = false;
    /**
     * Per-line lists of HashMaps with Integer keys "start" and "end", -1 meaning that tag was not
     * found in that round; cleared before each line of a tag-capable field and read by the two
     * process methods.
     */
    private Vector allergenBoldIndexVector = new Vector();
    private Vector allergenUnderLineIndexVector = new Vector();
    /**
     * Data of the barcode last drawn, written to the log when rendering fails; sendWholeLabel
     * resets it to empty.
     */
    private String lastBarcodeData = new String();

    /**
     * Model number sent by sendModelSpecificInitialization; set through setPrinterModel.
     */
    private int printerModel;

    private static final int MAX_LINE_SIZE = 55;
    /**
     * ESC prefix for raw strings sent through write; setOnline and setGraphicMode pick the M2
     * string for continuous stock and the M0 string otherwise.
     */
    private static final String ESC = "\u001B",
		SET_PRINTER_MODE_GRAPHICS = ESC + "M0" ;

		private static final String SET_PRINTER_MODE_GRAPHICS_4CONTINUOUS = ESC + "M2" ;
    private static final int GRAPHICS_IMAGE_MAX_DIGITS = 16;
	
        public static NameValueListEntry getDefaultModelEntry() {
            return usPrinterModel;
        }
    public static int getDefaultModel() {
		return PRINTER_MODEL_US;
	}

    /**
     * Builds a new Vector on each call, legacy model first, so a caller may change the result
     * without affecting later calls.
     */
    public static Vector getAllModels() {
		Vector v = new Vector();
		v.add(legacyPrinterModel); // old, tower printers
		v.add(usPrinterModel);
		return v;
	}
	private Hashtable attributemap = new Hashtable();

	private java.util.List theGraphicsList;


    /**
     * Chains to the full constructor, which ends up with isConfigured true, speed 1, darkness 8
     * and separation tolerance 8.
     */
    public UnicornPrinter(String comport)
    {
        this(comport,true);
    }

    public UnicornPrinter (String comport,boolean isConfigured){
    	this(comport,isConfigured, 1, 8);
	}
	public UnicornPrinter (String comport,boolean isConfigured, int speed, int darkness){
		this(comport,isConfigured, speed, darkness, 8);
	}
	/**
	 * Stores the print preferences and creates the driver but does not open it; setOnline opens
	 * the port and sends the print settings.
	 */
	public UnicornPrinter (String comport,boolean isConfigured, int speed, int darkness, int tolerance){
		super(isConfigured);
        printspeed=speed; //Use Preferred speed setting
		printcontrast=darkness; //Use Preferred darkness setting
        // Runs while myDriver is still null, so no tolerance command can reach a printer here; the
        // value is kept for setOnline to send.
        setLabelSeparartionTolerance(tolerance); // Use Preferred separation tolerance

		labelPrinterPort=comport;
		// A simulated printer gets no driver at all, so the methods that use myDriver test
		// simulatePrinter or null first.
		if (simulatePrinter){
			return;
		}
		// Any port name containing "COM", such as "COM2", uses the serial driver at 115200 baud
		// with 8 data bits and 1 stop bit; any other name uses the parallel driver.
		if (comport.indexOf("COM") >=0 ) {
			myDriver = new SerialDriver(this, 115200, 8, 1, 0);
		}
		else {
			myDriver = new ParallelDriver(this);
		}
    }
    public void destroy(){

	}

	/**
	 * Maps a left position in mm to a bitmap column: with LEFT_OFFSET 24, 10 mm gives round(8 +
	 * 24) = 32.
	 */
	private int mmToPixX(int mm) {
		return Math.round(mm * MM_TO_PIX + LEFT_OFFSET);
	}

	/**
	 * Maps a top position in mm to a bitmap row; TOP_OFFSET is 0, so 5 mm gives row 4.
	 */
	private int mmToPixY(int mm) {
		return Math.round(mm * MM_TO_PIX + TOP_OFFSET);
	}
	/**
	 * Converts a size in mm to pixels with no offset, for widths, heights and the image offset; 12
	 * mm gives round(9.6) = 10.
	 */
	private int mmToPixDim(int mm) {
		return Math.round(mm * MM_TO_PIX);
	}

	/** This method sends the graphics images downloaded with the  <CODE>reflashPrinter</CODE>
	 *
	 * @param theMap Map containing graphics images(values), keys are the alpha (names) of the images
	 *
	 */
	public void sendGraphicImages(java.util.Map theMap) {
	}

	/** Does nothing for this printer.
	 */
	 public void reflashPrinter(java.util.Map theList) {
	 }

	 /**
	  * Dropping both references makes the next sendLabel take the full path: redraw into a new
	  * bitmap and send every row.
	  */
	 public void clearLabel() {
		 label2print = null;
		 lastLabelPrinted = null;
	 }

	/**
	 * Resends the stock configuration, then feeds one label; a failed feed, including one refused
	 * because the printer is not initialized, becomes PrinterMalfunctionException.
	 */
	public void loadLabels() throws LabelNotTakenException, PrinterMalfunctionException, LowStockException {
		if (simulatePrinter) {
			return;
		}
		synchronized(this) {
			sendPrinterConfig();
			if (!ejectOneLabel()) {
				throw new PrinterMalfunctionException(exceptionMessages.getString("except_Unicorn_NoResponse"),PrinterMalfunctionException.PRINTER_UNKNOWN_FAILURE);
			}
		}
	}

    /**
     * Feeds one label without resending the configuration, then reads the sensors; end of paper
     * discards the cached label and throws LowStockException.
     */
    public void loadLabelsCheckForLowStock() throws PrinterMalfunctionException, LowStockException {
    	if (simulatePrinter) {
            return;
        }
		synchronized(this) {
			if (!ejectOneLabel()) {
				throw new PrinterMalfunctionException(exceptionMessages.getString("except_Unicorn_NoResponse"),PrinterMalfunctionException.PRINTER_UNKNOWN_FAILURE);
			}

			UnicornReadSensorStatus us = new UnicornReadSensorStatus();
			if (!sendCommand(us)) {
				throw new PrinterMalfunctionException(exceptionMessages.getString("except_Unicorn_statusRequest"),PrinterMalfunctionException.PRINTER_UNKNOWN_FAILURE);
			}
			if (us.endOfPaper()) {
				clearLabel();
				throw new LowStockException(exceptionMessages.getString("except_GetPrinterStatus_outOfLabels")); // this should have happened before
			}

		}
    }

    /**
     * Reads the sensors once with no simulation check; a failed read or an uninitialized printer
     * throws PrinterMalfunctionException, and end of paper discards the cached label and throws
     * LowStockException.
     */
    public void CheckForLowStock() throws PrinterMalfunctionException, LowStockException {
    	UnicornReadSensorStatus us = new UnicornReadSensorStatus();
	    if (sendCheckedCommand(us)) {
		    if (us.endOfPaper()) {
			clearLabel();
			throw new LowStockException(exceptionMessages.getString("except_GetPrinterStatus_outOfLabels")); // this should have happened before
		    }
	    } else throw new PrinterMalfunctionException(exceptionMessages.getString("except_Unicorn_statusRequest"),PrinterMalfunctionException.PRINTER_UNKNOWN_FAILURE);
    }
	public void CheckForLabelPresent() throws LabelNotTakenException {
	}

    /**
     * Downloads the label into printer memory without printing it. A label equal to the last one
     * sent, with unchanged visibility, field heights, image offset and label width, takes the
     * partial path; anything else is redrawn and sent whole. The printer must be initialized
     * before the send, and it is checked again afterwards because a failed command during the send
     * clears that state.
     */
    public void sendLabel(PrintableLabel theLabel) throws PrinterMalfunctionException, LabelNotTakenException, LowStockException {
    	Logger.getInstance().log(50, 40, "UnicornPrinter::sendLabel() ENTERING");
		synchronized(this) {
			if (!isInitialized()) {
				throw new PrinterMalfunctionException(exceptionMessages.getString("except_Unicorn_notInitialized"),PrinterMalfunctionException.PRINTER_UNKNOWN_FAILURE);
			}

	    	// The else-if chain stops at the first difference, so later checks run only while the
	    	// earlier ones pass; only the width check changes state, by recomputing LEFT_OFFSET
	    	// and lastLabelWidth.
	    	boolean reuse = true;
	    	if (lastLabelPrinted == null) {
	    		reuse = false;
	    		Logger.getInstance().log(50, 40, "lastLabelPrinted is null");
	    	}
	    	else if(!lastLabelPrinted.equals(theLabel)){
	    		reuse = false;
	    		int count=0;
	    		Logger.getInstance().log(50, 40, "lastLabelPrinted is not equal to new label");
	    		for(java.util.Iterator i = theLabel.getFields().iterator(); i.hasNext();){
	    			i.next();
	    			count++;
	    		}
	    		Logger.getInstance().log(50, 40, "lastLabel = "+lastLabelPrinted.getName()+"theLabel  = "+ theLabel.getName());
	    		Logger.getInstance().log(50, 40, "count  = "+ count);
	    	}
	    	//for checking visibility flag
	    	else if (hasVisibilityChanged(theLabel)) {
	    		reuse = false;
	    		Logger.getInstance().log(50, 40, "visibility of label has changed");
	    	}
	    	else if (fieldHeightsHaveChanged(theLabel, lastLabelPrinted)) {
	    		reuse = false;
	    		Logger.getInstance().log(50, 40, "field height of label has changed");
	    	}
	    	else if (lastImageOffset != mmToPixDim(stock2printOn.getImageOffset())) {
	    		reuse = false;
	    		Logger.getInstance().log(50, 40, "image offset of label has changed");
	    	}
	    	else if (lastLabelWidth != mmToPixDim(stock2printOn.getLabelWidth())) {
	    		reuse = false;
	    		// Worked example: a 60 mm wide stock gives (640 - 60) / 2 = 290, then round(232.0)
	    		// + 24 = 256; the full send that follows places every x position with this new
	    		// offset.
	    		LEFT_OFFSET = mmToPixDim((PRINT_BUFFER_WIDTH - stock2printOn.getLabelWidth())/2) + SMALL_HEAD_OFFSET; // centers it better on smaller labels
	    		lastLabelWidth = mmToPixDim(stock2printOn.getLabelWidth());
	    		Logger.getInstance().log(50, 40, "label width of label has changed");
	    	}

	    	// On the partial path the configuration is resent only when strip mode changed, and
	    	// only fields that differ from lastLabelPrinted are redrawn and their rows sent.
	    	if(reuse){
	    		if (stock2printOn.isStripped() != lastStripMode) sendPrinterConfig();
				sendPartLabel(compareLabel(theLabel, lastLabelPrinted));
                // A failed strip or command during the update leaves the printer uninitialized;
                // the cached label is dropped so the next send after recovery is a full one.
                if (!isInitialized()) {
                     clearLabel();
                     throw new PrinterMalfunctionException(exceptionMessages.getString("except_Unicorn_notInitialized"),PrinterMalfunctionException.PRINTER_UNKNOWN_FAILURE);
                }
                lastLabelPrinted = theLabel;
	    	}else {
                // Reached, for example, on the first send, where the reuse chain stopped before
                // reading the stock, so a missing stock is caught here rather than inside the size
                // calculation.
                if (stock2printOn == null) {
                       throw new NullPointerException(
				exceptionMessages.getString("except_AbstractLabelPrinter_stock"));
                }
                labelWidth = Math.round(stock2printOn.getLabelWidth() * MM_TO_PIX);
                labelHeight = Math.round(stock2printOn.getLabelLength() * MM_TO_PIX);
                lastLabelWidth = labelWidth; // a reprint on the same stock is no width change

		Logger.getInstance().log(50, 40,
					 "UnicornPrinter::sendLabel() width=" +labelWidth+
					 ", height=" +labelHeight);

                sendPrinterConfig(); // very important to get labelWidth set first
    	    	Logger.getInstance().captureTimingMsg("UnicornPrinter:sendLabel:Before Initialize:");
    	    	// A new bitmap for every full send, so nothing drawn for the previous label
    	    	// survives; it is always the full print buffer width, whatever the label width.
    	    	graphicsBitmap = new LabelBitmap(PRINT_BUFFER_WIDTH, labelHeight);
    	    	Logger.getInstance().captureTimingMsg("UnicornPrinter:sendLabel:After Initialize:");
		Logger.getInstance().captureTimingMsg("UnicornPrinter:sendLabel:Before Format:");
		// Draws images, graphics and text but not barcodes; print adds those afterwards through
		// sendBarCode.
		formatLabel(theLabel);
	    	Logger.getInstance().captureTimingMsg("UnicornPrinter:sendLabel:After Format:");

		// Both references are set before the send, so the next reuse check compares against this
		// label even if the caller never prints it.
		label2print = theLabel;
		lastLabelPrinted = theLabel;
		sendWholeLabel();
                // As on the partial path, a send that cleared the initialized state drops the
                // cached label and is reported as a malfunction.
                if (!isInitialized()) {
                     clearLabel();
                     throw new PrinterMalfunctionException(exceptionMessages.getString("except_Unicorn_notInitialized"),PrinterMalfunctionException.PRINTER_UNKNOWN_FAILURE);
                }
           }
       }
       Logger.getInstance().log(50, 40, "UnicornPrinter::sendLabel() DONE");

    }

    /**
     * <CODE>cacheLabel</CODE> sends the label to the printer.
     */
    public void cacheLabel(PrintableLabel theLabel) throws PrinterMalfunctionException, LabelNotTakenException, LowStockException {
	  sendLabel(theLabel);
	}

    /**
     * Prints the label quantity times: the label is downloaded first, then its visible barcodes
     * are drawn and their rows sent, and only then does the print loop start. A label whose
     * isOkToPrint is false is skipped without any error.
     */
    public void print(PrintableLabel theCurrentLabel) throws PrinterMalfunctionException, LabelNotTakenException, LowStockException,InvalidBarcodeDataException {
    	synchronized (this ) {
	    	  Logger.getInstance().log(50, 40, "UnicornPrinter:print");
			// Each call starts a fresh count and retires any sensor monitor left by an earlier
			// label-not-taken condition, so that thread stops at its next check.
			numPrinted=0;
			killSensorMonitor(); // shuts down the sensor monitor if it's running

	    	if (theCurrentLabel.isOkToPrint() ){
				// A quantity of zero or less prints one label.
				if (theCurrentLabel.getQuantity()>0){
		       		quantityOfLabels = theCurrentLabel.getQuantity();
				}else{
					quantityOfLabels = 1;
				}
				sendLabel(theCurrentLabel);
				// Barcodes are drawn on every print, also after a partial send, and only the rows
				// they change are sent.
				sendBarCode(theCurrentLabel); // barcode nodes are sent separately
				if (!isInitialized()) {
					clearLabel();
					throw new PrinterMalfunctionException(exceptionMessages.getString("except_Unicorn_notInitialized"),PrinterMalfunctionException.PRINTER_UNKNOWN_FAILURE);
				}
	    		// In simulation the bitmap is shown in a preview window instead of being printed.
	    		if (simulatePrinter) showInvertedLabel(theCurrentLabel.getName());
				label2print = theCurrentLabel;
				lastLabelPrinted = theCurrentLabel;
				printLabelAndCheckStatus();
				// Extra status request after the job, only with debug on and a real printer.
				if (debug && !simulatePrinter) {
					sendCommand(new UnicornStatus());
				}
			}
    	  }
    }
	// Sends only the BarcodeNodes of the label to the printer.
    private void sendBarCode(PrintableLabel theCurrentLabel) throws InvalidBarcodeDataException {
		// Only visible barcode nodes are drawn; nothing is sent when no rows were recorded as
		// changed.
		for (Iterator labelFieldsIterator = theCurrentLabel.getFields().iterator();labelFieldsIterator.hasNext();) {
			FieldNode theLabelField = (FieldNode)labelFieldsIterator.next();
			if (theLabelField.isVisible() && theLabelField instanceof BarcodeNode) {
				addBarcodeField((BarcodeNode)theLabelField);
			}
		}
		if ( graphicsBitmap.getChanges().size() > 0 ) {
			if ( !simulatePrinter ) {
				// Selects bitmap 1 before the rows go out, the same selection sendWholeLabel
				// makes; in simulation sendChanges sends nothing and the change list is just
				// cleared.
				sendCheckedCommand(new UnicornSetBitmapFunction(UnicornSetBitmapFunction.SELECT_BITMAP_1));
			}
			sendChanges(graphicsBitmap);
			graphicsBitmap.clearChanges();
		}

	}

    /**
     * Resumes the count at numPrinted, so after a LabelNotTakenException only the remaining labels
     * of the job are printed.
     */
    public void printContinue() throws PrinterMalfunctionException, LabelNotTakenException, LowStockException {
		synchronized(this) {
			killSensorMonitor(); // shuts down the sensor monitor if it's running
	    	printLabelAndCheckStatus();
		}
    }


    /**
     * Cancel printing.
     *
     */
    public void cancelPrinting()
    {
		// Zeroing the quantity happens before waiting for the lock, which print and printContinue
		// hold for their whole print loop.
		quantityOfLabels = 0;
		synchronized(this) {
			killSensorMonitor(); // shuts down the sensor monitor if it's running
			numPrinted = 0;
		}
    }
    /** Clear Label Text
    @param tn TextNode whose area is cleared
    **/
	private void clearLabelText(TextNode tn) {
		Logger.getInstance().captureTimingMsg("UnicornPrinter:clearLabelText:");

		int top = mmToPixY(tn.getTopPosition());
		int left = mmToPixX(tn.getLeftPosition());
		Font font = new Font(tn.getFontName(), tn.getFontStyle(), tn.getFontSize());
		FontMetrics fm = graphicsBitmap.getGraphics2D().getFontMetrics(font);

		if ( fm.getMaxAdvance()==0 || fm.getHeight()==0 || tn.getWidth()==0 ) {
			font = null;
			fm= null;
			return;
		}

        //field width != width of clear rectangle
        for (int row=0; row<tn.getHeight(); row++) {
			int outy, outx, width, height;
			if ( tn.getDirection() == TextNode.HORIZONTAL_DIRECTION ) {
				outy = top + row*fm.getHeight();
				outx = left;
				width = mmToPixDim(tn.getWidthMM(fm));
				height = fm.getHeight();
			} else {
				outy = top - mmToPixDim(tn.getWidthMM(fm));
				outx = left + row*fm.getHeight();
				width = fm.getHeight();
				height = mmToPixDim(tn.getWidthMM(fm));
			}
			if (debug) {
				Logger.getInstance().log(50, 40, "UnicornPrinter::clearLabelText:clearing " + fm.getMaxAdvance() + ":" + new String(tn.getData()) + ":" + outx + ", " + outy + ", " + width + ", " + height);
			}
			if ( outy < 0 ) {
				height += outy;
				outy = 0;
			}
			if ( outx + width > PRINT_BUFFER_WIDTH ) {
				width = PRINT_BUFFER_WIDTH - outx;
			}
			graphicsBitmap.clearRect(outx, outy, width, height);
        }

        font = null;
        fm= null;
		Logger.getInstance().captureTimingMsg("UnicornPrinter:clearLabelText:end");

    }
	/** Clear Barcode Field Data
    @param bn BarcodeNode whose area is marked as changed
    **/
	private void clearBarcodeField(BarcodeNode bn) {
		Logger.getInstance().captureTimingMsg("UnicornPrinter:clearBarcodeField");

		if ( bn.getType() != BarcodeNode.TYPE_RSS ) { // RSS not supported

			int top = mmToPixY(bn.getTopPosition());
			int left = mmToPixDim(bn.getLeftPosition());
			int height = mmToPixDim(bn.getHeight());
			//TODO calculate width better.
			int outy, outx;

			if ( bn.getDirection() == TextNode.HORIZONTAL_DIRECTION ) {
				outy = top;
				outx = left;
			} else {
				outy = top;
				outx = left;
			}

			if (debug) {
				Logger.getInstance().log(50, 40, "UnicornPrinter::clearBarcode():" + outy + "," + height);
			}

			graphicsBitmap.addChange (outy, height);
		}

		Logger.getInstance().captureTimingMsg("UnicornPrinter:clearBarcodeField:end");
	}

	/**
	 * Erases the area an old image covered, before sendPartLabel draws the replacement. A named
	 * graphic takes precedence over embedded data; with neither, or when no image is found,
	 * nothing is cleared. The rectangle uses the image's own pixel size at the node's mapped
	 * position.
	 */
	private void clearImageField(ImageNode in) {
		Logger.getInstance().captureTimingMsg("UnicornPrinter:clearImageField");

		// get image
		Image image = null;
		if (in.getLFGraphicName() != null) {
		    image = graphicsBitmap.getImage(in.getLFGraphicName());
		} else if ( in.getData().length > 0 ) {
		    image = graphicsBitmap.getImage(in.getName(), in.getData());
		}
		if ( image == null) {
		    return;
		}

		// format for graphics bitmap
		int top = mmToPixY(in.getTopPosition());
		int left = mmToPixX(in.getLeftPosition());
		int height = image.getHeight(graphicsBitmap);
		graphicsBitmap.clearRect(left, top, image.getWidth(graphicsBitmap), height);
		if (debug) {
			Logger.getInstance().log(50, 40, "UnicornPrinter::clearImageField()" + in.getName() + ":" + left + ":" + top + ":" + image.getWidth(graphicsBitmap) + ":" + height);
		}

		Logger.getInstance().captureTimingMsg("UnicornPrinter:clearImageField:end");
	}



	/**
	 * Streams the rows of bm recorded as changed; each change is a Point whose x is the first row
	 * and y the row after the last. The printer row is shifted by the stock's image offset while
	 * the data is read from the unshifted row, and a strip that would pass the bitmap's last row
	 * is cut short. Worked example: 320 rows, offset 5 mm = 4 pixels, change 300 to 320: printer
	 * row 304, length cut from 20 to 16, and 1280 bytes sent from byte 24000.
	 */
	private void sendChanges(LabelBitmap bm) {
		byte[] imageData = bm.getBitmap();
		ArrayList changes = bm.getChanges();
		Point p;
		int realImageHeight = imageData.length/BYTES_PER_LINE;
		int labelOffset = mmToPixDim(stock2printOn.getImageOffset());
		//printer firmware adjusts for offset, but getChanges/imageData does not
		for (int i = 0; i < changes.size(); i++) {
			p = (Point) changes.get(i);
			if ( !simulatePrinter ) {
				int imageStart = p.x;
				int totalOffset = imageStart + labelOffset;
				int length = p.y - p.x;
				if ( totalOffset + length > realImageHeight ) { // keep the strip inside the image
					length = realImageHeight - totalOffset;
				}
				// A strip that starts at or past the last row gives a length of zero or less and
				// is skipped.
				if ( length > 0 ) {
					sendCheckedCommand(new UnicornPrepareBitmap(totalOffset, length));
					sendBitMapStrip(imageData, imageStart*BYTES_PER_LINE, length*BYTES_PER_LINE);
				}

			}
		}
	}

	/**
	Send label fields that have changed between the last label, and the currently displayed label.
	@param theMap--value of MODIFIED_TEXT_NODES is an ArrayList containing HashMaps with two values (keys = "old", "new")
	*/
	protected void sendPartLabel(java.util.Map theMap) {
		// Starts from an empty change list so only rows touched by this update are sent.
		graphicsBitmap.clearChanges();
		java.util.ArrayList al = (java.util.ArrayList)theMap.get(MODIFIED_TEXT_NODES);
		int i;
		HashMap newOld;
		// All old text nodes are drawn first and all new ones second, each through addLabelText,
		// which records the rows it covers as changed.
		for (i = 0; i < al.size(); i++) {
			newOld = (HashMap)al.get(i);
			TextNode oldT = (TextNode)newOld.get("old");
			String oldText = new String(oldT.getData());
			if (debug) Logger.getInstance().log(50, 40, "Clearing text with addLabel::" + oldText);
			addLabelText(oldT);
		}
		for (i = 0; i < al.size(); i++) {
			newOld = (HashMap)al.get(i);
			TextNode newT = (TextNode)newOld.get("new");
			String newText = new String(newT.getData());
			if (debug) Logger.getInstance().log(50, 40, "Adding text with addLabel::" + newText);
			addLabelText(newT);
		}

		// The modified and old image lists are parallel: old image i is cleared and new image i
		// drawn in its place; compareLabel puts at most one pair in them.
		al = (java.util.ArrayList)theMap.get(MODIFIED_IMAGE_NODE);
		ArrayList oldImages = (ArrayList)theMap.get("OldImages");
		for (i = 0; i < al.size(); i++) {
			clearImageField((ImageNode)oldImages.get(i));
			addGraphicsImage((ImageNode)al.get(i));
		}

		// With no recorded changes nothing is sent; the change list is cleared either way.
		if ( graphicsBitmap.getChanges().size() > 0 ) {
			if ( !simulatePrinter) {
				sendCheckedCommand(new UnicornSetBitmapFunction(UnicornSetBitmapFunction.SELECT_BITMAP_1));
			}
			sendChanges(graphicsBitmap);
		}
		graphicsBitmap.clearChanges();

	}
    /**
    Sends the whole label to the printer.
    **/
	protected void sendWholeLabel() {

		if (!simulatePrinter ) {
            // All positions here are pixel rows. Worked example: offset 10 mm = 8 pixels after an
            // offset of 0, labelHeight 32: 8 blank rows (640 bytes) go to printer row 0, then rows
            // 8 to 32 are filled from bitmap rows 0 to 24, which is 1920 bytes.
            int offset = mmToPixDim(stock2printOn.getImageOffset());
            if (mmToPixDim(stock2printOn.getImageOffset()) != lastImageOffset && offset != 0) { //send dummy strip to reset offset
            	sendCheckedCommand(new UnicornPrepareBitmap(0, offset));
            	sendBitMapStrip(new LabelBitmap(PRINT_BUFFER_WIDTH, offset).getBitmap(),
				0, offset*BYTES_PER_LINE);
            }
            sendCheckedCommand(new UnicornSetBitmapFunction(UnicornSetBitmapFunction.SELECT_BITMAP_1));
            lastImageOffset = offset;
            // The bitmap is shifted down by the offset, so its last offset rows are not sent.
            int endOfLabel = labelHeight - offset;
            sendCheckedCommand(new UnicornPrepareBitmap(offset, endOfLabel));
            sendBitMapStrip(graphicsBitmap.getBitmap(), 0, endOfLabel*BYTES_PER_LINE);

			lastBarcodeData = "";
		}
	}

	/**
	 * Prints labels until the count reaches quantityOfLabels, one print command per pass. Before
	 * each label the sensors are read, and end of paper throws LowStockException. After a print
	 * reports an error, checkForPrinterErrors decides whether the label counted and whether the
	 * job stops with an exception. In simulation only the count and the listener calls advance.
	 */
	private void printLabelAndCheckStatus() throws LabelNotTakenException, PrinterMalfunctionException, LowStockException {
    	UnicornPrint up = new UnicornPrint();
		// counter starts at numPrinted so printContinue resumes where a previous run stopped; it
		// advances once per pass, while numPrinted advances only for labels that count.
		int counter = numPrinted;
		Logger.getInstance().log(50, 40,
			"UnicornPrinter:printLabelStatusCheck() quantity=" +
		quantityOfLabels);

		while(counter < quantityOfLabels){
			if (simulatePrinter) {
				numPrinted++;
				fireLabelPrinted(quantityOfLabels - numPrinted);
			}
			else {
				if (debug) sendCommand(new UnicornStatus());
			    UnicornReadSensorStatus urss = new UnicornReadSensorStatus();
			    sendCommand(urss);
			    if (urss.endOfPaper()) {
				clearLabel();
				throw new LowStockException(exceptionMessages.getString("except_GetPrinterStatus_outOfLabels")); // this should have happened before
			    }

				// A link failure on the print command itself leaves the printer uninitialized and
				// is reported with the not-initialized message.
				if ( !sendCommand(up) ) {
					Logger.getInstance().log(50, 40,
						"UnicornPrinter:printLabelStatusCheck() PrinterMalfunctionException");
					throw new PrinterMalfunctionException(
						exceptionMessages.getString("except_Unicorn_notInitialized"),PrinterMalfunctionException.PRINTER_UNKNOWN_FAILURE);
				}
				// Worked example: quantity 3 on stripped stock, second label printed but not
				// taken: numPrinted becomes 2 and one label remains, so the exception goes to the
				// caller, and printContinue later starts counter at 2. On the third label the same
				// condition returns without an exception.
				if (up.isError()) {
					// The LabelNotTaken exception is caught here so the number of printed labels
					// can be updated before it is passed on.
					try {
						checkForPrinterErrors(); // This handles the LabelNotTaken exception
						numPrinted++; // no exception: the label counts as printed, as below
					}
					catch (LabelNotTakenException le) {
						if(le.labelWasPrinted()) {
							numPrinted++;
							fireLabelPrinted(quantityOfLabels - numPrinted);
						}
						// Only pass the exception on while labels remain to be printed
						if((quantityOfLabels - numPrinted) > 0)
							throw le;
						else {
							// checkForPrinterErrors started a monitor before throwing; dropping
							// the reference lets that thread end at its next check.
							killSensorMonitor(); // shuts down the sensor monitor if it's running

							return;
						}
					}
				}
				else {
					numPrinted++;
				}

				Logger.getInstance().log(50, 40,
				"UnicornPrinter:printLabelAndCheckStatus:numPrinted=" + numPrinted);

				// Listeners receive the number of labels still to print.
				fireLabelPrinted(quantityOfLabels - numPrinted);
				// Determine if we should fire the prompt to take the label.
				boolean prompt = false;
				// The take-label prompt stays off unless the system property
				// Print.Continuous.StockPrompt equals true, ignoring case.
				String promptStr = System.getProperty("Print.Continuous.StockPrompt");
				if (promptStr != null) {
					if (promptStr.equalsIgnoreCase("true") == true) {
						prompt = true;
					}
				}


					// The prompt is thrown only for continuous, unstripped stock with the property
					// on, and only when more than one label was requested or lastLabelPopup is
					// set; numPrinted already includes this label, so printContinue carries on
					// with the next one.
					boolean quantityOK = false;

					if ((lastLabelPopup== true)) {
						quantityOK = true;
					} else if ((1 < quantityOfLabels) &&
						(counter < quantityOfLabels)) {
						quantityOK = true;
					}

					if (quantityOK == true && stock2printOn.isContinuous() && !stock2printOn.isStripped() && prompt == true) {

					String TearLabelPrompt = exceptionMessages.getString("except_Printer_PromptToTakeLabel");

					throw new LabelNotTakenException(TearLabelPrompt, true);
				}
			    // Give other processes a chance to execute.
			    Logger.getInstance().log(50, 40,
				"UnicornPrinter:printLabelStatusCheck() yeilding thread");

			    Thread.yield();
			}
			counter++;
		}
    }


	/**
	 * Turns an error reported after a print into an exception or a normal return. End of paper
	 * discards the cached label and throws LowStockException. When the label-not-taken sensor is
	 * clear, a hot head or a jam throws PrinterMalfunctionException; otherwise a sensor monitor
	 * starts and LabelNotTakenException is thrown without the printed flag. When the sensor is
	 * set, processLabelNotTakenCondition decides; on stock that is not stripped it returns, and
	 * the caller counts the label.
	 */
	protected void checkForPrinterErrors() throws PrinterMalfunctionException, LabelNotTakenException, LowStockException {
	    UnicornReadSensorStatus uss = new UnicornReadSensorStatus();
	    synchronized(this) {
		  if (!sendCommand(uss)) {
		 	throw new PrinterMalfunctionException(exceptionMessages.getString("except_Unicorn_statusRequest"),
						      PrinterMalfunctionException.PRINTER_UNKNOWN_FAILURE);
		    }

	      // we should have beaten any EOF situation
		if (uss.endOfPaper()) {
		    clearLabel();
		    throw new LowStockException(exceptionMessages.getString("except_GetPrinterStatus_outOfLabels")); // this should have happened before
		}
		if (!uss.labelNotTaken()) { // this might be leftover from before, or the ID has been changed

		        Logger.getInstance().log(50, 40,
		                "UnicornPrinter:checkForPrinterErrors():Check the status for ALL NAK responses");

			// Full status is read only on this branch, to tell a hot head or a jam apart from a
			// plain retry.
			UnicornStatus uStat = new UnicornStatus();
			sendCommand(uStat);
			if (uStat.printHeadTooHot()) {
				String errorPrompt = exceptionMessages.getString("except_Printer_printerTooHot");
				throw new PrinterMalfunctionException(errorPrompt,PrinterMalfunctionException.PRINTER_HEAD_TOO_HOT);
			}
			if (uStat.printJam()) {
				String errorPrompt = exceptionMessages.getString("except_Printer_printerJammed");

				throw new PrinterMalfunctionException(errorPrompt,PrinterMalfunctionException.PRINTER_TRANSPORT_JAM);
			}

    		        Logger.getInstance().log(50, 40,
					 "UnicornPrinter:checkForPrinterErrors():NAK Returned,Status OK, Print again");
			// The monitor polls the sensors every 500 ms and calls sensorCleared once neither end
			// of paper nor label-not-taken is reported.
			launchSensorMonitor();
			throw new LabelNotTakenException(exceptionMessages.getString("except_GetPrinterStatus_labelNotTaken"));
		}
	      // label not taken
	      processLabelNotTakenCondition();
	   }
	}

    /**
    Handles the label-not-taken states reported by the printer when the stripper is used.
    **/
	private void processLabelNotTakenCondition() throws LabelNotTakenException {

	    // Only stripped stock is checked. Of the four combinations of label-not-taken and
	    // label-printed in the full status, only printed-and-taken returns normally;
	    // printed-but-not-taken throws with the printed flag true, so the caller counts it, and
	    // the other two throw without it. Each throwing case starts the sensor monitor first.
	    if (stock2printOn.isStripped()) {
	      // check the status to verify no other errors have been set
	      UnicornStatus us = new UnicornStatus();
	      sendCommand(us);
	      if ((!us.labelNotTaken())&&(!us.labelPrinted())){
		  	Logger.getInstance().log(50,
				40,
				"UnicornPrinter:: !labelNotTaken && !labelPrinted"
						 );
			launchSensorMonitor();
			throw new LabelNotTakenException(exceptionMessages.getString("except_GetPrinterStatus_labelNotTaken"));
		}
	     if ((us.labelNotTaken())&&(!us.labelPrinted())) {
	          Logger.getInstance().log(50,
				40,
				"UnicornPrinter:: labelNotTaken && !labelPrinted"
						 );
		launchSensorMonitor();
		throw new LabelNotTakenException(exceptionMessages.getString("except_GetPrinterStatus_labelNotTaken"));
		}
	     if ((!us.labelNotTaken())&&(us.labelPrinted())){
		   Logger.getInstance().log(50,
				40,
				"UnicornPrinter:: !labelNotTaken && labelPrinted"
						 );
		return;
		} else
		if ((us.labelNotTaken())&&(us.labelPrinted())){
		Logger.getInstance().log(50,
				40,
				"UnicornPrinter:: labelNotTaken && labelPrinted"
						 );

		launchSensorMonitor();
		throw new LabelNotTakenException(exceptionMessages.getString("except_GetPrinterStatus_labelNotTaken"), true);
		}
	    }	// if stripped

	}

	/**
	This method prints the currently downloaded label.
	*/
	protected void printLabel() {
	    // Sends one print command with no sensor checks and no count; an uninitialized printer
	    // receives nothing.
	    synchronized(this) {
			UnicornPrint up = new UnicornPrint();
			sendCheckedCommand(up);
		}
	}

	/**
	 * volatile so the polling thread sees a change made by another thread; the monitor loop runs
	 * only while this field holds that thread, so setting it null or launching a new monitor ends
	 * the old one at its next check.
	 */
	private volatile Thread sensorMonitorThread = null;
	/**
	 * Starts a new named thread and replaces the reference, which also retires any monitor already
	 * running.
	 */
	private void launchSensorMonitor() {
			sensorMonitorThread = new Thread ( new Runnable() {
				public void run() {
				    sensorMonitor();
				}
			});
			sensorMonitorThread.setName("sensorMonitorThread");
			sensorMonitorThread.start();
	}
	/**
	 * Does not interrupt the thread; the monitor stops at its next loop check, after its current
	 * sleep or command.
	 */
	private void killSensorMonitor() {
		Logger.getInstance().captureTimingMsg("killSensorMonitor:");

		sensorMonitorThread = null;
	}

	/**
	 * Waits 500 ms, then polls the sensors every 500 ms while end of paper or label-not-taken is
	 * reported, dropping the cached label on each end-of-paper reading. The first reading with
	 * neither condition calls sensorCleared once and ends. A failed command, an interrupted sleep
	 * while polling, or being replaced ends the loop without that call.
	 */
	private void sensorMonitor() {
	    UnicornReadSensorStatus urss = new UnicornReadSensorStatus();
		Logger.getInstance().log(50, 40, "sensorMonitorThread: Starting sensorMonitor in 500 msec.");
		try {
			Thread.sleep(500);
		} catch (Exception e) {}
	    while (sensorMonitorThread == Thread.currentThread() &&
		   sendCheckedCommand(urss)) {
		if (urss.endOfPaper()) {
		    clearLabel();
		    try {
			Thread.sleep(500);
		    } catch (Exception e) {
			break;
		    }
		} else if (urss.labelNotTaken()) {
		    try {
			Thread.sleep(500);
		    } catch (Exception e) {
			break;
		    }
		} else {
		    sensorCleared();
		    break;
		}
	    }
	    Logger.getInstance().log(50, 40, "sensorMonitorThread: Thread Completed");
	}

	/**
	 * Feeds one label and ignores whether the feed worked; a simulated printer does nothing.
	 */
	protected void feedBlankLabel() {
		if (simulatePrinter) {
			return;
		}
		ejectOneLabel();
	}

	/**
	 * Returns false without sending when the printer is not initialized; continuous stock is
	 * advanced with a raw escape string through write, other stock with the label feed command.
	 */
	private boolean ejectOneLabel() {
		if (!isInitialized()) {
			return false;
		}
		if (stock2printOn.isContinuous()) {
			return write("\u001Bx000508");
		}
		return sendCheckedCommand(new UnicornLabelFeed());
	}

	public String getPrinterName() {
		return "UnicornPrinter";
	}

	public boolean getPreFormatPriceLabelFlag() {
		return preFormatPriceLabelFlag;
	}

	public void setPreFormatPriceLabelFlag(boolean flag) {
		preFormatPriceLabelFlag = false;
	}

	public void preFormatLabel(PrintableLabel theLabelFormat) {
		preFormatPriceLabelFlag = false;
	}

	/**
	Draws the label fields into the graphics bitmap: images and graphics first, then the text.
	Barcodes are added separately.
	*/
	protected void formatLabel(PrintableLabel theLabelFormat) {
		Logger.getInstance().captureTimingMsg("UnicornPrinter:formatLabel:BEGIN");
		// Two passes over the fields, so all text is drawn after every image and graphic
		// regardless of the order of the fields.
		for (Iterator labelFieldsIterator = theLabelFormat.getFields().iterator(); labelFieldsIterator.hasNext();) {
			FieldNode theLabelField = (FieldNode)labelFieldsIterator.next();
			if (theLabelField.isVisible()) {
				if (theLabelField instanceof ImageNode) {
					addGraphicsImage((ImageNode)theLabelField);
				} else if (theLabelField instanceof GraphicsNode) {
					addGraphics((GraphicsNode)theLabelField);
				}
			}
		}
		for (Iterator labelFieldsIterator2 = theLabelFormat.getFields().iterator(); labelFieldsIterator2.hasNext();) {
			FieldNode theLabelField = (FieldNode)labelFieldsIterator2.next();
			// Barcode nodes are left out of the text pass; print draws them later through
			// sendBarCode.
			if (theLabelField.isVisible() && theLabelField instanceof TextNode
					&& !(theLabelField instanceof BarcodeNode)) {
				addLabelText((TextNode)theLabelField);
			}
		}
		// Only fills the references when none are set; sendLabel assigns both itself right after
		// calling this.
		if (lastLabelPrinted == null) {
			label2print = theLabelFormat;
			lastLabelPrinted = theLabelFormat;
		}
		Logger.getInstance().captureTimingMsg("UnicornPrinter:formatLabel:END");
	}

	/**
	Compares the current label with the last label sent to the printer.
	 * @param currentLabel
	 * @param lastLabel
	 * @return A list of the changed items.
	 */
	private java.util.Map compareLabel(PrintableLabel currentLabel, PrintableLabel lastLabel){
		// labelToFieldNodeArrays splits each label into text, barcode and image lists, and fields
		// are paired by position. The current label's lists must be at least as long as the cached
		// label's and in the same order: a shorter text list makes the iterator's next call throw
		// NoSuchElementException, and a shorter barcode or image list throws
		// IndexOutOfBoundsException.
		java.util.Map cachedLabelArray = labelToFieldNodeArrays(lastLabel);
		java.util.Map currentLabelArray = labelToFieldNodeArrays(currentLabel);
		java.util.ArrayList cachedTextArray = (java.util.ArrayList)cachedLabelArray.get(MODIFIED_TEXT_NODES);
		java.util.ArrayList cachedBarcodeArray = (java.util.ArrayList)cachedLabelArray.get(MODIFIED_BARCODE_NODE);
		java.util.ArrayList cachedImageArray = (java.util.ArrayList)cachedLabelArray.get(MODIFIED_IMAGE_NODE);
		java.util.ArrayList textArray = (java.util.ArrayList)currentLabelArray.get(MODIFIED_TEXT_NODES);
		java.util.ArrayList barcodeArray = (java.util.ArrayList)currentLabelArray.get(MODIFIED_BARCODE_NODE);
		java.util.ArrayList imageArray = (java.util.ArrayList)currentLabelArray.get(MODIFIED_IMAGE_NODE);
		// the field data in the current label
		FieldNode dataField = null,
				  // the field data that existed in the cached label
				  cachedDataField = null;
		java.util.ArrayList modifiedTextNodes = new java.util.ArrayList(),
		                    modifiedBarcodeNodes = new java.util.ArrayList(),
		                    modifiedImageNodes = new java.util.ArrayList(),
		                    oldImageNodes = new java.util.ArrayList();
		Iterator cachedDataIterator = cachedTextArray.iterator(),
				   dataIterator = textArray.iterator();
		// Walks the cached list; extra fields at the end of the current list are not compared.
		while(cachedDataIterator.hasNext()){
			cachedDataField = (FieldNode)cachedDataIterator.next();
			dataField = (FieldNode)dataIterator.next();

			if (!cachedDataField.equals(dataField)) {
				// put the whole nodes in there..they contain all the needed info: color, direction, position, etc
				java.util.HashMap dataF = new java.util.HashMap();
				dataF.put("old", cachedDataField);
				dataF.put("new", dataField);
				modifiedTextNodes.add(dataF);
			}
		}
		// Differing barcodes are collected, but sendPartLabel does not read this list; sendBarCode
		// draws barcodes on every print.
		for (int j = 0; j < cachedBarcodeArray.size(); j++) {
			cachedDataField = (FieldNode)cachedBarcodeArray.get(j);
			dataField = (FieldNode)barcodeArray.get(j);
			if (!cachedDataField.equals(dataField)) {
				modifiedBarcodeNodes.add(dataField);
			}


		}
		boolean imageModified = false;
		// Stops at the first differing image, so at most one image pair is returned and later
		// changed images are not included.
		for (int k = 0; k < cachedImageArray.size(); k++) {
			cachedDataField = (FieldNode)cachedImageArray.get(k);
			dataField = (FieldNode)imageArray.get(k);
			if (!cachedDataField.equals(dataField)) {
				modifiedImageNodes.add(dataField);
				oldImageNodes.add(cachedDataField);
				break;
			}
		}

		java.util.HashMap theMap = new java.util.HashMap();
		theMap.put(MODIFIED_TEXT_NODES, modifiedTextNodes);
		theMap.put(MODIFIED_BARCODE_NODE, modifiedBarcodeNodes);
		theMap.put(MODIFIED_IMAGE_NODE, modifiedImageNodes);
		// sendPartLabel reads this list by the same index as the modified image list.
		theMap.put("OldImages", oldImageNodes);
		return theMap;
	}

    public double getMaxPeelLength() {
    	return 20; //units in mm
    }

	/**
	This method adds the <CODE>TextNode</CODE> to the label bitmap.
	@param tn TextNode to be added to label.
	*/
	protected void addLabelText(TextNode tn) {
	    // Text fields more than one line tall go through addLabelMultiLineText; the rest are drawn
	    // here as a single line with no wrapping.
	    if (tn.getHeight() > 1) {
	        addLabelMultiLineText(tn);
	    } else {
		int top = mmToPixY(tn.getTopPosition());
		int left = mmToPixX(tn.getLeftPosition());
		java.awt.Font font = new java.awt.Font(tn.getFontName(), tn.getFontStyle(), tn.getFontSize());
		Graphics2D g2 = graphicsBitmap.getGraphics2D();
		FontMetrics fm = g2.getFontMetrics(font);

		int fieldwidth = mmToPixDim(tn.getWidthMM(fm));
		String data = new String(tn.getData());

		// Worked example: a 50 mm field is 40 pixels, so centered text 30 pixels wide gets extra =
		// 5; horizontal text moves 5 right, vertical text moves its start 5 rows up. Text wider
		// than the field gives a negative extra and shifts the other way.
		if ( tn.getHorizontalJustification() == TextNode.CENTER_TEXT ) { // centered
			int extra = (mmToPixDim(tn.getWidthMM(fm)) - fm.stringWidth(data))/2;
			if ( tn.getDirection() == TextNode.HORIZONTAL_DIRECTION ) {
				left += extra;
			} else {
				top -= extra;
			}
		} else if ( tn.getHorizontalJustification() == TextNode.RIGHT_TEXT ) { // right justified
			int extra = mmToPixDim(tn.getWidthMM(fm)) - fm.stringWidth(data);
			if ( tn.getDirection() == TextNode.HORIZONTAL_DIRECTION ) {
				left += extra;
			} else {
				top -= extra;
			}
		}
		int outy, outx;

		// The baseline sits 80 percent of the ascent past the top, e.g. ascent 20 gives 16;
		// vertical text is offset the same way along x.
		if ( tn.getDirection()  == TextNode.HORIZONTAL_DIRECTION ) {
			outy = top + (int)(fm.getAscent()*.8f);
			outx = left;
		} else {
			outy = top;
			outx = left + (int)(fm.getAscent()*.8f);
		}

		// A field whose baseline row, or for vertical text its start row, is at or above row 0 is
		// logged and skipped.
		if ( outy <= 0 ) {
            // The Y point is off the top of the label
            Logger.getInstance().log(40,
                                     10,
                "UnicornPrinter:addLabelText:Skipping Field:Data Not On Label X:" + outx + ", Y:" + outy);
            return;
        }

		graphicsBitmap.addText(data, outx, outy, tn.getDirection(), 1, font);

		// Records the rows the text covers so they are sent. Vertical text runs upward from top,
		// so its rows are top minus the field width up to top, clamped at row 0: top 30 with a
		// 40-pixel width gives rows 0 to 30.
		if ( tn.getDirection() == TextNode.HORIZONTAL_DIRECTION ) {
			graphicsBitmap.addChange (top, fm.getHeight());
		} else {
			int realTop, height;
			height = mmToPixDim(tn.getWidthMM(fm));

			if ( top <= height ) {
				height = top;
				realTop = 0;
			} else {
				realTop = top - height;
			}
			graphicsBitmap.addChange (realTop, height);
		}

		if (debug) {
		    Logger.getInstance().log(50, 40, "UnicornPrinter:addLabelText: " + data + ", " + outx + ", " + outy);
		}

	    } // if multiline

	}



	/**
	This method adds the <CODE>BarcodeNode</CODE> to the label bitmap.
	@param bn BarcodeNode to be added to label.
	*/
	protected void addBarcodeField(BarcodeNode bn) throws InvalidBarcodeDataException {

		//TODO Need some better value logic for the barcode width
		if ( bn.getType() != BarcodeNode.TYPE_RSS ) { // RSS not supported

		    // As for text and images, the image offset is added when the rows are sent. Left adds
		    // 30 mm before scaling, so 10 mm gives 32 pixels. The canvas is 300 mm, which is 240
		    // pixels, wide.
		    int top = mmToPixY(bn.getTopPosition());
		    int left = mmToPixDim(bn.getLeftPosition() + 30);
		    int height = mmToPixDim(bn.getHeight());
		    int width = mmToPixDim(300);
		    int outy, outx;

		    if ( bn.getDirection() == TextNode.HORIZONTAL_DIRECTION ) {
				outy = top;
				outx = left;
		    } else {
				outy = top;
				outx = left;
		    }
			// Kept in the field so the catch block can log the data that failed.
			lastBarcodeData = new String(bn.getData());
		    try{
		        if (bn.getType() == BarcodeNode.TYPE_UPC) {
                    UPCABean bean = new UPCABean();
					bean.setHeight(height-20);
					bean.setModuleWidth(2);
					bean.setFontSize(24);
					bean.setQuietZone(20);
					bean.doQuietZone(true);

					// Each barcode is rendered on its own 1-bit canvas of width by height pixels
					// and then copied into the label at outx, outy; both direction branches above
					// give the same position.
					BufferedImage barcodeImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
					Graphics2D g2 = barcodeImage.createGraphics();
					Java2DCanvasProvider canvas = new Java2DCanvasProvider(g2, 0);
					bean.generateBarcode(canvas, lastBarcodeData);

			        // Vertical barcodes are copied onto a height-by-width canvas through a
			        // translate by width and a -90 degree rotation, which maps a point (x, y) to
			        // (y, width - x); the barcode's left edge ends up at the bottom.
			        if (bn.getDirection() != TextNode.HORIZONTAL_DIRECTION) {
			            BufferedImage rotatedBarcodeImage = new BufferedImage(height, width, BufferedImage.TYPE_BYTE_BINARY);
				    Graphics2D g3 = rotatedBarcodeImage.createGraphics();
				    AffineTransform at = new AffineTransform();
				    at.translate(0.0, (double)width);
				    at.rotate(Math.toRadians(-90.0), 0.0, 0.0);
				    g3.transform(at);
				    g3.drawImage(barcodeImage, 0, 0, null);
				    graphicsBitmap.addGraphicImage(rotatedBarcodeImage, outx, outy);
                } else {
                    graphicsBitmap.addGraphicImage(barcodeImage, outx, outy);
                }
		        } else { // EAN-13 for any other type
		            EAN13Bean bean = new EAN13Bean();
					bean.setHeight(height-20);
					bean.setModuleWidth(2);
					bean.setFontSize(24);
					bean.setQuietZone(20);
					bean.doQuietZone(true);

					BufferedImage barcodeImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
					Graphics2D g2 = barcodeImage.createGraphics();
					Java2DCanvasProvider canvas = new Java2DCanvasProvider(g2, 0);
					// allow 13 digit EAN barcodes to be generated
                    if (lastBarcodeData.length() > 12) {
                        // Data longer than 12 characters is encoded with the library's checksum
                        // processing off, so the 13th digit is used as given.
                        bean.setChecksumMode(ChecksumMode.CP_IGNORE);
                    }
					bean.generateBarcode(canvas, lastBarcodeData);

			        if (bn.getDirection() != TextNode.HORIZONTAL_DIRECTION) {
			            BufferedImage rotatedBarcodeImage = new BufferedImage(height, width, BufferedImage.TYPE_BYTE_BINARY);
				    Graphics2D g3 = rotatedBarcodeImage.createGraphics();
				    AffineTransform at = new AffineTransform();
				    at.translate(0.0, (double)width);
				    at.rotate(Math.toRadians(-90.0), 0.0, 0.0);
				    g3.transform(at);
				    g3.drawImage(barcodeImage, 0, 0, null);
				    graphicsBitmap.addGraphicImage(rotatedBarcodeImage, outx, outy);
                } else {
                    graphicsBitmap.addGraphicImage(barcodeImage, outx, outy);
                }
		        }
			}
			catch (Exception ex) {
			    // Any rendering failure, including data the library rejects, is logged and turned
			    // into InvalidBarcodeDataException, which print passes to its caller.
			    Logger.getInstance().log(30,
                           40,
		           "Barcode exception: Barcode string = " + lastBarcodeData
            );
			    ex.printStackTrace();
			    Logger.getInstance().log(ex);
			    throw new InvalidBarcodeDataException(ex.getMessage());
			}

			if (debug) Logger.getInstance().log(50, 40, "AddBarcodeField:" + outx + ", " + outy + ", " + lastBarcodeData);
		} else {
            Logger.getInstance().log(40, 40, "RSS barcode not supported for Unicorn Printer");
		}
	}

	/**
	 * Draws lines and boxes from mm values; unknown types draw nothing. Worked example with
	 * LEFT_OFFSET 24: a horizontal line at left 10 mm, top 5 mm, width 50 mm runs from (32, 4) to
	 * (72, 4).
	 */
	protected void addGraphics(GraphicsNode gn) {
	    int xStart = mmToPixX(gn.getLeftPosition());
        int yStart = mmToPixY(gn.getTopPosition());
        int height = mmToPixDim(gn.getHeight());
        int width = mmToPixDim(gn.getWidth());
        if (debug) Logger.getInstance().log(50, 40, "Graphic = " + gn.getType() + xStart + ", " + yStart + ", " + gn.getWidth() + ", " + gn.getHeight());
        switch (gn.getType()) {
		case GraphicsNode.G_HORIZONTAL_LINE: // horizontal line
			graphicsBitmap.addGraphicLine(xStart, yStart,
                xStart + width, yStart);
			break;
		case GraphicsNode.G_VERTICAL_LINE: // vertical line
			graphicsBitmap.addGraphicLine(xStart, yStart,
                xStart, yStart + height);
			break;
		case GraphicsNode.G_BOX: // rectangle
			graphicsBitmap.addGraphicRectangle(xStart, yStart,
                width, height);
			break;
		case GraphicsNode.G_FILLED_BOX: // filled rectangle
			graphicsBitmap.addGraphicFilledRectangle(xStart, yStart,
                width, height);
			break;
		default:
			break;
		}
	}

	/**
	This method adds the <CODE>ImageNode</CODE> to the label bitmap.
	@param in ImageNode to be added to label.
	*/
	protected void addGraphicsImage(ImageNode in) {
		// A named graphic takes precedence over embedded data, and a node with neither draws
		// nothing; images are drawn inverted at the mapped left and top positions.
		Image image = null;
		if (in.getLFGraphicName() != null) {
		    graphicsBitmap.addInvertedGraphicImage(in.getLFGraphicName(), mmToPixX(in.getLeftPosition()), mmToPixY(in.getTopPosition()));
		    image = graphicsBitmap.getImage(in.getLFGraphicName());
		}
		else {
		    if ( debug ) Logger.getInstance().log(50, 40, "UnicornPrinter::addGraphicsImage()  Data Length = " + in.getData().length);

		    if ( in.getData().length > 0 ) {
	            graphicsBitmap.addInvertedGraphicImage(in.getName(),  in.getData(), mmToPixX(in.getLeftPosition()), mmToPixY(in.getTopPosition()));
			    image = graphicsBitmap.getImage(in.getName(), in.getData());
		    }
		}

	}

	private String insertZeros(int num, int maxDigits) {
		String originalNum = ""+ num;
		String formattedNum = "";
		int originalLength = originalNum.length();

		if(originalLength < maxDigits) { //then prepend more beginning zeros
			for(int j = 0; j < (maxDigits - originalLength); j ++) {
				formattedNum = formattedNum + "0";
			}
			formattedNum = formattedNum + num;
		} else {
			formattedNum = originalNum;
		}

		return formattedNum;
	}


	public int getFontHeight(int numberOfRows, int fontType){
		return numberOfRows * fontType;
	}


    /**
     * Sends a raw string. An IO failure returns false but, unlike sendCommand, leaves the
     * initialized state alone, while a missing driver clears it. Writes are serialized on the
     * driver object, the same lock sendCommand uses.
     */
    private boolean write(String command) {
		if (myDriver==null){
			Logger.getInstance().log(
						 20,
						 30,
						 "No Parallel Driver available - reboot.");

			setInitialized(false);
			return false;
		}
        synchronized (myDriver) {
            try {
                Logger.getInstance().log(
                        50,
                        40,
                        "UnicornPrinter: writing:" + command);
                myDriver.write(command);
                return true;
            } catch (IOException ioe) {
                Logger.getInstance().log(
                        20,
                        30,
                        "write:Received IO Exception while sending command to printer"
                                + ioe.getMessage());

    			return false;
            }
        }
    }

	/**
	 * Refuses to send while uninitialized. sendCommand clears that state on any failure, so after
	 * one failed command every later checked command is skipped until setOnline sets it again (the
	 * strip retry sets it only for its one status request).
	 */
	private boolean sendCheckedCommand(ULPCommand command) {
		if (!isInitialized()) return false;
		return sendCommand(command);
	}

	/**
	 * Sends a command whatever the initialized state, which is why setOnline and the model setup
	 * can use it before initialization. A missing driver, an IO failure, no response, or a reply
	 * the command judges invalid all clear the initialized state and return false.
	 */
	private boolean sendCommand(ULPCommand command) {
		if (myDriver==null){
			Logger.getInstance().log(
						 20,
						 30,
						 "No Parallel Driver available - reboot.");

			setInitialized(false);
			return false;
		}
        synchronized (myDriver) {
            try {
                myDriver.sendCommand(command);
            } catch (IOException ioe) {
                Logger.getInstance().log(20,
                                         30,
                                         "Received IO Exception while send command " + command.toString() + " to printer" + ioe.getMessage());

                Logger.getInstance().log(20,
                                         30,
                                         "Fatal printer error has occurred - check printer and reboot.");
                setInitialized(false);
                return false;
            } catch (NoResponseFromDeviceException nrde)  {


                Logger.getInstance().log(20,
                                         30,
                                         "Fatal printer error has occurred - check printer and reboot.");
                setInitialized(false);
                return false;
            }
        }
		if (command.isValid()) {
			return true;
		} else {
			setInitialized(false);
			return false;
		}
	}
	/**
	 * True only when the identification command succeeds and reports a matching ID.
	 */
	public boolean checkId() {
			UnicornShortIdentification usi = new UnicornShortIdentification();
			if (sendCommand(usi)) {
				return usi.getIdMatched();
		    }
			else {
				return false;
			}
	}

	public void sendPrinterConfig(){
		if (simulatePrinter || stock2printOn == null) {return;}

		// Peel-off length in pixels, e.g. 10 mm gives 8.0, truncated to 8 by the casts below.
		double eject = stock2printOn.getPeelOffLength();
		//to convert mm to pix,
		eject *= MM_TO_PIX;

		//Set Positional Offset or Paper feed paramters
		if (stock2printOn.isContinuous()) {
	   		// Continuous stock gets the same value for feed and rewind; other stock gets it as a
	   		// positional offset.
	   		sendCheckedCommand(new UnicornSetPaperFeedContinuousLabels( (int)eject ));
	   		sendCheckedCommand(new UnicornSetPaperRewindContinuousLabels( (int)eject ));
		} else {
			sendCheckedCommand(new UnicornSetPositionalOffset( (int)eject ));
		}

   		// Set Label removal mode
   		sendCheckedCommand(new UnicornSetLabelRemovalMonitor(stock2printOn.isStripped()));

        // Set the label format
        int labelWidth = (int) (Math.round(stock2printOn.getLabelWidth()) * MM_TO_PIX);
		// The mm values are rounded before scaling and the product truncated, so 61 mm gives 48
		// pixels here; these locals shadow the labelWidth and labelHeight fields, which are not
		// changed.
		int labelHeight = (int) (Math.round(stock2printOn.getLabelLength()) * MM_TO_PIX);
		sendCheckedCommand(new UnicornSetFormat( labelWidth, labelHeight));
		lastStripMode = stock2printOn.isStripped();
	}


		/**
		 * On a failed send with allowRetry set, the initialized state is forced back on for one
		 * status request. The failed strip itself is not sent again, so the printer is left
		 * uninitialized either way and the label counts as not sent. allowRetry stays cleared
		 * unless that status request succeeds.
		 */
		private void sendBitMapStrip(byte[] theImage, int offset, int length) {

			Logger.getInstance().captureTimingMsg("UnicornPrinter:sendBitMapStrip:Before Send:");
			// offset and length are byte positions in theImage; callers pass row numbers times
			// BYTES_PER_LINE.
			UnicornSendBitmap sendBMP = new UnicornSendBitmap(theImage,offset,length);
			if ( !sendCheckedCommand(sendBMP) ) {
				Logger.getInstance().captureTimingMsg("UnicornPrinter:sendBitMapStrip:After Send with ERROR:");
				if (allowRetry) { //avoid loops
	                allowRetry  = false;
					setInitialized(true);
	                try {Thread.sleep(10);} catch(Exception ex) {}
					sendCheckedCommand(new UnicornStatus());
					if (isInitialized()) allowRetry = true;
					setInitialized(false); // the strip is lost
				}
	    	}
			Logger.getInstance().captureTimingMsg("UnicornPrinter:sendBitMapStrip:After Send:");

		}





    /**
     * Closes and reopens the port and reruns the setOnline setup. Configuration and port-in-use
     * exceptions are swallowed, and success is judged only by the initialized state afterwards.
     */
    public void resetPrinter() throws PrinterMalfunctionException {
		Logger.getInstance().log(	50,
					   	 		 	40,
					   	 		 	"Printer not initialized, Attempt Re-initialization");
		try {
	    	clearLabel();
	    	setOffline();
	    	setOnline();
		} catch (IllegalDeviceConfiguration ex1) {
		} catch (PortInUseException ex2) {
		}
		if (!isInitialized()) {
			throw new PrinterMalfunctionException(exceptionMessages.getString("except_Unicorn_notInitializedPlease contact a technician"),PrinterMalfunctionException.PRINTER_UNKNOWN_FAILURE);
		}
    }

        /**
         * Stores the model and, on a real printer, sends it straight away.
         */
        public void setPrinterModel(int newModel){
            printerModel = newModel;
            if(!simulatePrinter){
		sendModelSpecificInitialization();
	    }
        }
	public void sendModelSpecificInitialization(){


		// Model query, set, then query again; these use sendCommand, so they go out even before
		// setOnline marks the printer initialized.
		sendCommand(new UnicornGetPrinterModel());
		sendCommand(new UnicornSetModel(printerModel));

		sendCommand(new UnicornGetPrinterModel());

		//Paper jam detection on
		if  (printerModel == PRINTER_MODEL_US) {
			// Jam detection is on only for the US model and off for every other value.
			sendCommand(new UnicornJamDetection(true));
		} else { //Paper jam detection off
			sendCommand(new UnicornJamDetection(false));
		}
	}

    public void setOnline() throws IllegalDeviceConfiguration,PortInUseException {


		if (!printerConfigured) return; // intentionally offline
		if (simulatePrinter) return;
		// Runs only when the port is closed, so calling setOnline on an open printer changes
		// nothing.
		if (!isOnline()) {

			myDriver.open();

			// Only the initialize and status commands are checked; a failure of either throws
			// IllegalDeviceConfiguration.
			if ( !sendCommand(new UnicornInitializePrinter())) { // no response
				throw new IllegalDeviceConfiguration(exceptionMessages.getString("except_Unicorn_NoResponse"));
			}

			// One-second pause between initialize and the status request; an interrupted sleep is
			// ignored.
			try {Thread.sleep(1000);} catch (Exception e) {}

			UnicornStatus us = new UnicornStatus();
			if (!sendCommand(us)) { // no response
				throw new IllegalDeviceConfiguration(exceptionMessages.getString("except_Unicorn_NoResponse"));
			}

			//catch head size here
			UnicornRequestID uri = new UnicornRequestID();
			sendCommand(uri);
			// The head size picks the left margin in pixels: 56 for a large head, 24 otherwise.
			if (uri.getLargePrintHead()) {
				LEFT_OFFSET = LARGE_HEAD_OFFSET;
			} else {
				LEFT_OFFSET = SMALL_HEAD_OFFSET;
			}

			sendModelSpecificInitialization();

	 	/* Dealing with the eeprom chip */
	 		sendCommand(new UnicornEEPROM(true));

	 		/*
	 		 * Should send the graphics command to enable continuous stock graphics
	 		 * so that stripping will work.  If the default is set then it should not
	 		 * need to be resent, the worse thing that will happen is that the stripper
	 		 * won't work correctly.
	 		 */
	 		if((getStock() != null) && (getStock().isContinuous() == true)) {
	 			// Set the printer into graphics mode for continuous stock.
	 			write(SET_PRINTER_MODE_GRAPHICS_4CONTINUOUS);
	 			sendCommand(new UnicornDeleteBitmaps());
	 			write("\u001Br1");
				// The peel-off length is written in pixels, e.g. 10 mm gives 8.
				double eject = stock2printOn.getPeelOffLength();
				eject *= MM_TO_PIX;
	 			write("\u001Bx7" + MTCommDriver.insertZeros(new Double(eject).intValue(), 5));

			} else {
				// Other stock: M0 graphics mode, then stored bitmaps are deleted.
				write(SET_PRINTER_MODE_GRAPHICS);
				sendCommand(new UnicornDeleteBitmaps());
				// Send the Feed Label Prompt except when in continuous mode.
				// Sending the feed command in continuous mode and resetting the
				// stock causes the printer to blow off one label.
				write("\u001Br1");
				write("\u001Bx20" + "0001");
			}

            // Sets the time out for picture commands to 0 (no time out)
            byte[] tmp = new byte[3];
            tmp[0]=(byte)27;
            tmp[1]=(byte)143;
            tmp[2]=(byte)48;
			try {
                Logger.getInstance().log(
                        50,
                        40,
                        "UnicornPrinter: writing:"+ "byte0: " +tmp[0]+" byte1: " +tmp[1]+ " byte2: " +tmp[2]);
                // A failure here is only logged, and setup goes on.
                myDriver.writeBytes(tmp);
            } catch (IOException ioe) {
                Logger.getInstance().log(
                        20,
                        30,
                        "write:Received IO Exception while sending command to printer"
                                + ioe.getMessage());
            }

	 		// Sends the tolerance, contrast and speed read from the inherited getters, so values
	 		// stored by the setters while offline reach the printer here.
	 		sendCommand(new UnicornLabelSeparationTolerance(getLabelSeparartionTolerance()));
	 		sendCommand(new UnicornSetPrintHeadDistance());

	 		sendCommand(new UnicornEOPDetection());
			sendCommand(new UnicornSetBitmapFunction(UnicornSetBitmapFunction.DISABLE_BITMAP_DELETE_AFTER_PRINT));
			sendCommand(new UnicornSetBitmapFunction(UnicornSetBitmapFunction.DISABLE_BITMAP_COMBINATION));
			sendCommand(new UnicornSetDarkPrint(getPrintContrast()));

			//rotate the lable so the printer head is on the correct side of the printer
			sendCommand(new UnicornRotateLabel());

			//Use the preset printspeed to print labels

			sendCommand(new UnicornSetPrintSpeed(getPrintSpeed()));

			// Failures among these unchecked commands clear the initialized state, but the call
			// after this sets it again, so only the initialize and status commands decide whether
			// setOnline fails.
			sendCommand(new UnicornEEPROM(false));
			setInitialized(true);// cannot print unless this is first set!
	 		allowRetry = true;
		}
	}
    /**
     * Clears the initialized state before closing, so checked commands stop at once.
     */
    public void setOffline() {
		if (!simulatePrinter) {
	 	   setInitialized(false);
	 	   myDriver.close();
		}
	}

    /**
     * A simulated printer always reports online; otherwise online means the driver is open.
     */
    public boolean isOnline() {
		if (!simulatePrinter) {
			if (myDriver.isOpen()){
	 		   	return true;
	 	    }
	 	    else {
	 		   	return false;
	 	    }
		} else {
			return true;
		}
	}

    /**
     * The port name can only change while offline; a simulated printer never throws here.
     */
    public void setSerialPort(String name) throws IllegalStateException {
		if (isOnline() && !simulatePrinter) {
			throw new IllegalStateException( exceptionMessages.getString("except_Native317_serialDevice"));
		}
		labelPrinterPort = name;
	}


	/**
	 * Writes the graphics mode between the two UnicornEEPROM commands and drops the cached label,
	 * so the next sendLabel takes the full path.
	 */
	public void setGraphicMode(boolean isContinuous) {
		if ( isContinuous ) {
			sendCommand(new UnicornEEPROM(true));
			write(SET_PRINTER_MODE_GRAPHICS_4CONTINUOUS);
			sendCommand(new UnicornEEPROM(false));
			lastLabelPrinted = null;
		} else {
			sendCommand(new UnicornEEPROM(true));
			write(SET_PRINTER_MODE_GRAPHICS);
			sendCommand(new UnicornEEPROM(false));
			lastLabelPrinted = null;
		}
	}
    public String getSerialPort() {
		return labelPrinterPort;
	}

	/**
    @return String containing the name of this object.
    */
	public String getName() {
		return "UnicornPrinter";
	}

	public void setName(String name) {
	}

	/**
	Does nothing for this printer.
	*/
    public void conveyOnly() {
	}

    private JFrame imageFrame = null;
	private JLabel imageLabel = null;
    private JLabel leftImageLabel = null;

	private void showImage(Image image) {
	    ImageIcon testImage = new ImageIcon(image, "Test Image");

	    if (imageFrame == null) {
		imageFrame = new JFrame("Showing Image");
		imageLabel = new JLabel();
		imageFrame.getContentPane().add("Center", imageLabel);
	    }
	    imageLabel.setIcon(testImage);
	    imageFrame.pack();
	    imageFrame.show();
	    imageFrame.repaint();
	}
        //Overloaded showImage
    public void showImage(BufferedImage staticImage) {
        // Shows the image in the shared preview window with its colors inverted: XOR with
        // 0x00FFFFFF flips each RGB channel and keeps alpha. The copy is scaled to 60 percent
        // width with the height following the aspect ratio, e.g. 640 pixels wide becomes 384.
        int width = staticImage.getWidth();
        int height = staticImage.getHeight();
        BufferedImage combinedImage = new BufferedImage(width, height, staticImage.getType());

        for( int w = 0; w < staticImage.getWidth(); w++ ) {
            for( int h = 0; h < staticImage.getHeight(); h++ ) {
                int pixel = staticImage.getRGB( w, h );
                int invertedPixel = pixel^0x00FFFFFF;
                combinedImage.setRGB( w, h, invertedPixel );
            }
        }

        Image scaled = combinedImage.getScaledInstance((int)( width * .6), -1, Image.SCALE_SMOOTH);
        ImageIcon image = new ImageIcon(scaled, "Static Image");

        if (imageFrame == null) {
            imageFrame = new JFrame();
            imageLabel = new JLabel();
            imageFrame.getContentPane().add(imageLabel);
        }
        imageFrame.setTitle("Image");
	imageLabel.setIcon(image);
	imageFrame.pack();
	imageFrame.show();
	imageFrame.repaint();
    }

	public void showInvertedLabel(String labelFormatName) {
        // Same inverted, scaled preview for the current bitmap, titled with the label name; print
        // calls it in simulation.
        BufferedImage staticImage = graphicsBitmap.getImage();
        int width = staticImage.getWidth();
        int height = staticImage.getHeight();
        BufferedImage combinedImage = new BufferedImage(width, height, staticImage.getType());

        for( int w = 0; w < staticImage.getWidth(); w++ ) {
            for( int h = 0; h < staticImage.getHeight(); h++ ) {
                int pixel = staticImage.getRGB( w, h );
                int invertedPixel = pixel^0x00FFFFFF;
                combinedImage.setRGB( w, h, invertedPixel );
            }
        }

        Image scaled = combinedImage.getScaledInstance((int)( width * .6), -1, Image.SCALE_SMOOTH);
        ImageIcon image = new ImageIcon(scaled, "Static Image");

        if (imageFrame == null) {
            imageFrame = new JFrame();
            imageLabel = new JLabel();
            imageFrame.getContentPane().add(imageLabel);
        }
        imageFrame.setTitle("Preview Label: " +  labelFormatName);
		imageLabel.setIcon(image);
		imageFrame.pack();
		imageFrame.show();
		imageFrame.repaint();
    }



    public void printTest() {
        sendCheckedCommand(new UnicornPrintTest());
    }

    // Calibrates the gap sensor; returns true on error
    public boolean calibrateGapSensor() {
   		// Continuous stock uses the form of the calibration command that takes true; the result
   		// comes only from the calibration command, and failures of the two UnicornEEPROM commands
   		// are not reported.
   		sendCheckedCommand(new UnicornEEPROM(true));
        UnicornPrintCalibrate upc = null;
        if (stock2printOn.isContinuous()) {
        	upc = new UnicornPrintCalibrate(UnicornPrintCalibrate.CALIBRATE_GAP_SENSOR, true);
        }
        else {
        	upc = new UnicornPrintCalibrate(UnicornPrintCalibrate.CALIBRATE_GAP_SENSOR);
        }
        sendCheckedCommand(upc);
        sendCheckedCommand(new UnicornEEPROM(false));
        return  upc.isError();
    }
    // Calibrates both sensors; returns true on error
    public boolean calibrateBothSensors() {
   		// Same bracket as the gap calibration, for both sensors at once.
   		sendCheckedCommand(new UnicornEEPROM(true));
        UnicornPrintCalibrate upc = new UnicornPrintCalibrate(UnicornPrintCalibrate.CALIBRATE_BOTH);
        sendCheckedCommand(upc);
        sendCheckedCommand(new UnicornEEPROM(false));
        return  upc.isError();
    }
    public float measureLabel() {
	UnicornMeasureLabel uml = new UnicornMeasureLabel();
	sendCheckedCommand(uml);
	// Worked example: a reported length of 81 gives 81 * 10 / 0.8 = 1012.5, rounded to 1013, then
	// 10.13.
	return Math.round(uml.getLength() * 10 / MM_TO_PIX) / 100f; //mm
    }
    public String getFirmwareVersion() {
		// The ID is read even when the request was not sent because the printer is not
		// initialized.
		UnicornRequestID urid = new UnicornRequestID();
                sendCheckedCommand(urid);
                return urid.getID();
    }

	/**
     * Sets the tolerance or margin of error allowed when comparing
     * the detected label and gap sizes
     * against the specified sizes.
     *
     * @param tolerance
     */
    public void setLabelSeparartionTolerance(int tolerance) {
        // The value is stored even when the command cannot be sent; setOnline sends the current
        // tolerance again, and speed and density follow the same pattern.
        labelSeparationTolerance = tolerance;
		UnicornLabelSeparationTolerance ulst = new UnicornLabelSeparationTolerance(tolerance);
        sendCheckedCommand(ulst);
    }
    // sets the Print speed
    public void setPrintSpeed(int speed){
         printspeed = speed;
		 UnicornSetPrintSpeed usps = new UnicornSetPrintSpeed(speed);
         sendCheckedCommand(usps);
    }


    // sets print contrast
    public void setPrintDensity(int darkness){
         printcontrast = darkness;
		 UnicornSetDarkPrint usdp = new UnicornSetDarkPrint(darkness);
         sendCheckedCommand(usdp);
    }
    /**
     * A download object that reports an error on creation returns false before anything is sent.
     * A download that fails, or a printer that is not initialized, also returns false.
     */
    public boolean downloadFirmware(String filename){
			UnicornFirmwareDownload ufd = new UnicornFirmwareDownload(filename);
			if (ufd.isError()) {
				return false;
		    	}
			else {
				return sendCheckedCommand(ufd);
			}
	 }






    /**
     * Wraps the text to the field width and draws up to getHeight lines, each justified on its own
     * and placed one font height further along. For fields that allow allergen tags, each line is
     * scanned, its tags replaced by spaces, and bold or underline ranges applied through an
     * AttributedString before drawing. The rows each line covers are recorded as changed.
     */
    void addLabelMultiLineText(TextNode tn) {
    	indexOfAllergenBoldTagStart = -1;
        indexOfAllergenBoldTagEnd = -1;
        indexOfAllergenUnderlineTagStart = -1;
        indexOfAllergenUnderlineTagEnd = -1;
        linesOfAllergenBoldTag = -1;
        linesOfAllergenUnderlineTag = -1;
        firstLineAllergenBold = -1;
        firstLineAllergenUnderline = -1;
        lastLineAllergenBold = -1;
        lastLineAllergenUnderline = -1;
        int containsAllergenTag = 0;
		int top = mmToPixY(tn.getTopPosition());
		int left = mmToPixX(tn.getLeftPosition());
		int preservedTop = top;
        int preservedLeft = left;

		java.awt.Font font = new java.awt.Font(tn.getFontName(), tn.getFontStyle(), tn.getFontSize());
		Graphics2D g2 = graphicsBitmap.getGraphics2D();
        FontMetrics fm = g2.getFontMetrics(font);

		int fieldwidth = mmToPixDim(tn.getWidthMM(fm));
        FontRenderContext frc = g2.getFontRenderContext();

        Font alergenBoldFont = new Font(tn.getFontName(), Font.BOLD,tn.getFontSize());
        AttributedString as = new AttributedString("");

		String tmpStr = new String(tn.getData());
        // Carriage returns become newlines so both force a break; lines past the field height are
        // dropped.
        Vector multiTextLines = breakIntoLines(tmpStr.replace('\r', '\n'), fieldwidth, fm, false);
        for ( int i = 0; i < multiTextLines.size() && i < tn.getHeight(); i++ ) {
			String currentTextString = (String)multiTextLines.get(i);

			if (tn.canContainAllergenTags() == true) {
                //Clear out the previous vectors.
                allergenBoldIndexVector.clear();
                allergenUnderLineIndexVector.clear();
                // 0 means no tags on the line, 1 bold only, 2 underline only and 3 both; for
                // fields that do not allow tags it stays 0.
                containsAllergenTag = containsAllergenTags(currentTextString);
            }
            if(containsAllergenTag > 0) {
    	        // Each two-character tag becomes two spaces, so the positions containsAllergenTags
    	        // recorded still point at the same characters.
    	        currentTextString = currentTextString.replaceAll("<_", "  ");
    	        currentTextString = currentTextString.replaceAll("_>", "  ");
    	        currentTextString = currentTextString.replaceAll("<<", "  ");
    	        currentTextString = currentTextString.replaceAll(">>", "  ");
  	            currentTextString = currentTextString.replaceAll("_ >", "  ");
    	        as = new AttributedString(currentTextString);
            }
            else if(foundAllergenBoldStartTagNoEndTag || foundAllergenUnderlineStartTagNoEndTag) {
            	as = new AttributedString(currentTextString);
           }

             // Every line starts again from the field origin before its own justification.
             top = preservedTop;
             left = preservedLeft;
            if (currentTextString != null && currentTextString.length() > 0) {

                if ( tn.getHorizontalJustification() == TextNode.CENTER_TEXT ) { // centered
                        int extra = (mmToPixDim(tn.getWidthMM(fm)) - fm.stringWidth(currentTextString))/2;
                        if ( tn.getDirection() == TextNode.HORIZONTAL_DIRECTION ) {
                                left += extra;
                        } else {
                                top -= extra;
                        }
                } else if ( tn.getHorizontalJustification() == TextNode.RIGHT_TEXT ) { // right justified
                        int extra = mmToPixDim(tn.getWidthMM(fm)) - fm.stringWidth(currentTextString);
                        if ( tn.getDirection() == TextNode.HORIZONTAL_DIRECTION ) {
                                left += extra;
                        } else {
                                top -= extra;
                        }
                }
				int outy, outx;

				if ( tn.getDirection()  == TextNode.HORIZONTAL_DIRECTION ) {
					outy = top + i*fm.getHeight() + (int)(fm.getAscent()*.8f);
					outx = left;
				} else {
					outy = top;
					outx = left + i*fm.getHeight() + (int)(fm.getAscent()*.8f);
				}

                // Unlike the single-line path, a line above row 0 is moved down by one label
                // pitch: gap 3 mm plus length 40 mm gives round(34.4) = 34 rows.
                if (outy <= 0 ) {
	                // The Y point is off the top of the label
	                outy += mmToPixDim(stock2printOn.getGapLength() + stock2printOn.getLabelLength());
                }

                // 1: bold ranges, drawn with the plain font and false as the last argument; 2:
                // underline ranges, with true; 3: both, with the bold font and true. A tag of the
                // other kind left open on an earlier line adds that style over the whole line.
                if(containsAllergenTag == 1) {
                	if(foundAllergenUnderlineStartTagNoEndTag) {
                		as = processAllergenUnderline(as, currentTextString, font, i, tn);
                		as.addAttribute(TextAttribute.FONT, font);
                	}
                	as = processAllergenBold(as, currentTextString, font, i, tn);
                    graphicsBitmap.addText(as, outx, outy, tn.getDirection(),1,font,false);
                }
                else if(containsAllergenTag == 2) {
                    as = processAllergenUnderline(as, currentTextString, font, i, tn);
                    as.addAttribute(TextAttribute.FONT, font);
                    if(foundAllergenBoldStartTagNoEndTag) {
                        as = processAllergenBold(as, currentTextString, font, i, tn);
                    }
                    graphicsBitmap.addText(as, outx, outy, tn.getDirection(),1,font,true);
                }
                else if(containsAllergenTag > 2) {
                	as = processAllergenUnderline(as, currentTextString, font, i, tn);
                	as.addAttribute(TextAttribute.FONT, font);
                	as = processAllergenBold(as, currentTextString, font, i, tn);
                	graphicsBitmap.addText(as, outx, outy, tn.getDirection(),1,alergenBoldFont,true);
                }
                else if(containsAllergenTag == 0 &&
                   (foundAllergenBoldStartTagNoEndTag || foundAllergenUnderlineStartTagNoEndTag)) {
                    // No tag on this line but one left open on an earlier line: each open style is
                    // applied to the whole line.
                    if(foundAllergenUnderlineStartTagNoEndTag && !foundAllergenBoldStartTagNoEndTag) {

                    	as = processAllergenUnderline(as, currentTextString, font, i, tn);
                    	graphicsBitmap.addText(as, outx, outy, tn.getDirection(),1,font,true);
                    }
                    else if(foundAllergenBoldStartTagNoEndTag && !foundAllergenUnderlineStartTagNoEndTag) {
                        as = processAllergenBold(as, currentTextString, font, i, tn);
                        graphicsBitmap.addText(as, outx, outy, tn.getDirection(),1,font,false);
                    }
                    else if(foundAllergenBoldStartTagNoEndTag && foundAllergenUnderlineStartTagNoEndTag) {
                    	 as = processAllergenUnderline(as, currentTextString, font, i, tn);
                    	 as.addAttribute(TextAttribute.FONT, font);
                         as = processAllergenBold(as, currentTextString, font, i, tn);
                         graphicsBitmap.addText(as, outx, outy, tn.getDirection(),1,alergenBoldFont,true);
                    }
                    else {

                    	 as = processAllergenUnderline(as, currentTextString, font, i, tn);
                         as.addAttribute(TextAttribute.FONT, font);
                         as = processAllergenBold(as, currentTextString, font, i, tn);
                         graphicsBitmap.addText(as, outx, outy, tn.getDirection(),1,alergenBoldFont,true);
                    }
                }
                else {
                    // Plain lines are drawn as a String with the field's font.
                    graphicsBitmap.addText(currentTextString, outx, outy, tn.getDirection(), 1, font);
                }

				if ( tn.getDirection() == TextNode.HORIZONTAL_DIRECTION ) {
					// Horizontal lines record one font height of rows per line; vertical lines
					// record the field width above top, measured with the bold font for bold-tag
					// lines, clamped at row 0.
					graphicsBitmap.addChange (top + i*fm.getHeight(), fm.getHeight());
				} else {
					int realTop, height;
					height = mmToPixDim(tn.getWidthMM(fm));

					if(containsAllergenTag == 1) {
                		fm = g2.getFontMetrics(alergenBoldFont);
                		height = mmToPixDim(tn.getWidthMM(fm));

            		}
            		else if(containsAllergenTag == 2) {
                		fm = g2.getFontMetrics(font);
                        height = mmToPixDim(tn.getWidthMM(fm));

            		}


					if ( top <= height ) {
						height = top;
						realTop = 0;
					} else {
						realTop = top - height;
					}
					graphicsBitmap.addChange (realTop, height);
				}

                if (debug) Logger.getInstance().log(50, 40, "UnicornPrinter:addLabelMultiLineText: " + currentTextString + ", " + outx + ", " + outy);
            }
        }
        // The open-tag flags are cleared so they do not carry into the next field.
        foundAllergenBoldStartTagNoEndTag = false;
        foundAllergenUnderlineStartTagNoEndTag = false;

	fm = null;
	font = null;
	alergenBoldFont = null;
	frc = null;
    }



     /**
      * Adds underline ranges to as from allergenUnderLineIndexVector, and each entry also sets the
      * plain font over the whole string. An underline tag left open on an earlier line underlines
      * the whole line, and the recorded ranges are not read. Per entry: start only underlines to
      * the end of the line, end only from index 0, both in order the span between, and an end
      * before a start both the head and the tail. Worked example: start 2, end 5 underlines
      * characters 2 to 4.
      */
     protected AttributedString processAllergenUnderline(AttributedString as,
                                              String currentTextString,
                                              Font font,
                                              int i,
                                              TextNode tn) {

    	if(foundAllergenUnderlineStartTagNoEndTag) {
    		as.addAttribute(TextAttribute.FONT, font);
    		as.addAttribute(TextAttribute.UNDERLINE,TextAttribute.UNDERLINE_ON,0, currentTextString.length());
    	}
    	else {
        	for(int j = 0; j < allergenUnderLineIndexVector.size(); j++) {
            	HashMap tagRange = (HashMap)allergenUnderLineIndexVector.get(j);
             	int start = ((Integer)tagRange.get("start")).intValue();
            	int end = ((Integer)tagRange.get("end")).intValue();

            	if (start >= 0 && end == -1) {
                	as.addAttribute(TextAttribute.FONT, font);
    	            as.addAttribute(TextAttribute.UNDERLINE,TextAttribute.UNDERLINE_ON,start, currentTextString.length());
            	}
            	else if (start == -1 && end >= 0) {
                	as.addAttribute(TextAttribute.FONT, font);
    	            as.addAttribute(TextAttribute.UNDERLINE,TextAttribute.UNDERLINE_ON,0, end);

                }
            	else if (start >= 0 && end >= 0) {
            		if(end < start) {
               			as.addAttribute(TextAttribute.FONT, font);
    	            	as.addAttribute(TextAttribute.UNDERLINE,TextAttribute.UNDERLINE_ON,0, end);
    	            	as.addAttribute(TextAttribute.FONT, font);
    	            	as.addAttribute(TextAttribute.UNDERLINE,TextAttribute.UNDERLINE_ON,start, currentTextString.length());

            	    }
            		else {
                		as.addAttribute(TextAttribute.FONT, font);
    	            	as.addAttribute(TextAttribute.UNDERLINE,TextAttribute.UNDERLINE_ON,start, end);
            		}
                }
                else if(foundAllergenUnderlineStartTagNoEndTag) {
                	as.addAttribute(TextAttribute.FONT, font);
    	            as.addAttribute(TextAttribute.UNDERLINE,TextAttribute.UNDERLINE_ON,0, currentTextString.length());
                }

            	else if (start == -1 && end == -1) {

                		as.addAttribute(TextAttribute.FONT, font);
                }
                	else {

                		as.addAttribute(TextAttribute.FONT, font);
                }

        	}
    	}
        return as;
     }

    /**
     * Sets the plain font over the whole line, then bolds the recorded ranges with a bold font of
     * the same name and size plus ultrabold weight; the range rules match
     * processAllergenUnderline, and a bold tag left open on an earlier line bolds the whole line.
     */
    protected AttributedString processAllergenBold(AttributedString as,
                                              String currentTextString,
                                              Font font,
                                              int i,
                                              TextNode tn) {
        Font alergenBoldFont = new Font(tn.getFontName(), Font.BOLD,tn.getFontSize());

                as.addAttribute(TextAttribute.FONT, font);
        if(foundAllergenBoldStartTagNoEndTag) {
             as.addAttribute(TextAttribute.FONT, alergenBoldFont, 0, currentTextString.length());
             as.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_ULTRABOLD, 0, currentTextString.length());
         }
        else {
        for(int j = 0; j < allergenBoldIndexVector.size(); j++) {
            HashMap tagRange = (HashMap)allergenBoldIndexVector.get(j);
             int start = ((Integer)tagRange.get("start")).intValue();
            int end = ((Integer)tagRange.get("end")).intValue();

            if (start >= 0 && end == -1) {
                as.addAttribute(TextAttribute.FONT, alergenBoldFont, start, currentTextString.length());
                as.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_ULTRABOLD, start, currentTextString.length());

            }
            else if (start == -1 && end >= 0) {
                as.addAttribute(TextAttribute.FONT, alergenBoldFont, 0, end);
                as.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_ULTRABOLD, 0, end);
            }
            else if (start >= 0 && end >= 0) {
            if(end < start) {
                as.addAttribute(TextAttribute.FONT, alergenBoldFont, 0, end);
                as.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_ULTRABOLD, 0, end);
                as.addAttribute(TextAttribute.FONT, alergenBoldFont, start, currentTextString.length());
                as.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_ULTRABOLD, start, currentTextString.length());
            }
            else {
                as.addAttribute(TextAttribute.FONT, alergenBoldFont, start, end);
                as.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_ULTRABOLD, start, end);
            }
            }
            else if(foundAllergenBoldStartTagNoEndTag) {
                as.addAttribute(TextAttribute.FONT, alergenBoldFont, 0, currentTextString.length());
                as.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_ULTRABOLD, 0, currentTextString.length());
            }
            else if (start == -1 && end == -1) {
                as.addAttribute(TextAttribute.FONT, font);
            }
            else {
                as.addAttribute(TextAttribute.FONT, font);
            }
        }
        }
        return as;
    }

    /**
     * Greedy word wrap to width pixels. Leading spaces are skipped, then each space or newline is
     * tried as a break and the longest prefix that fits is kept; a newline ends the line there and
     * is skipped. Worked example with 10-pixel characters and width 50: "ab cd ef" gives "ab cd"
     * (exactly 50 fits) and "ef". Empty input gives one empty line, and singleLine returns after
     * the first line.
     */
    protected Vector breakIntoLines(String s, int width, FontMetrics fm, boolean singleLine) {
		int fromIndex = 0,
		pos = 0;
		Vector lines = new Vector();
		String text = s;
		while ( fromIndex != -1 ) {
				while ( fromIndex < text.length() && text.charAt(fromIndex) == ' ' ) {
					fromIndex++;
					if ( fromIndex >= text.length() ) break;
				}
				pos = fromIndex;
				int bestpos = -1;
				String largestString = null;
				// A candidate at pos -1 means the rest of the text fits, which also sets bestpos
				// to -1 and ends the outer loop.
				while ( pos >= fromIndex ) {
						boolean bHardNewline = false;
			            int newlinePos = text.indexOf('\n', pos);
			            int spacePos = text.indexOf(' ', pos);
			            if ( newlinePos != -1 && (spacePos == -1 || (spacePos != -1 && newlinePos < spacePos))) {
			                pos = newlinePos;
			                bHardNewline = true;
			            } else {
			                pos = spacePos;
			                bHardNewline = false;
			            }
						if ( pos == -1 ) {
							s = text.substring(fromIndex);
						} else {
							s = text.substring(fromIndex, pos);
						}
						if (fm.stringWidth(s) > width) {
								break;
						} else {
								largestString = s;
								bestpos = pos;
			                    if ( bHardNewline ) bestpos++; //skip newline char
								if ( pos == -1 || (bHardNewline) ) break;
						}
						pos++;
				}
				// When even the first word is too wide, the line is cut by characters and its
				// total stays strictly below width. The character that would reach width starts
				// the next line; a line always takes at least one character, even one wider than
				// width.
				if ( largestString == null ) {
						//Use character lengths instead
					int totalWidth = 0;
					int oneCharWidth = 0;
					for ( pos = fromIndex; pos < text.length(); pos++ ) {
						oneCharWidth = fm.charWidth(text.charAt(pos));
						if ( totalWidth + oneCharWidth >= width && pos > fromIndex ) break;
						totalWidth += oneCharWidth;
					}
					// When this split reaches the end of the text, the next pass adds one empty
					// line before the loop ends.
					lines.addElement(text.substring(fromIndex, pos));
					fromIndex = pos;
				} else {
						lines.addElement(largestString);
                        fromIndex = bestpos;
				}
				if ( singleLine && lines.size() > 0 ) return lines;
		}
		return lines;
    }

    /**
     * Scans one line for bold (<< and >>) and underline (<_ and _>) tags and returns 1 if any bold
     * tag was found plus 2 if any underline tag was found. Each search round looks for the next
     * start and next end past the previous hits and records them as one pair, -1 for whichever is
     * missing. The open-tag flags are not reset here, so they carry over from earlier lines.
     * Worked example: "<<a>> b <<c>>" yields pairs (0,3) and (8,11) and returns 1.
     */
    public int containsAllergenTags(String currentLine) {

        int foundBoldTag = 0;
        int foundUnderLineTag = 0;
        HashMap allergenBoldStartEndMap =  new HashMap();
        HashMap allergenUnderlineStartEndMap =  new HashMap();

        int startFindUnderLineTagSearch = 0;

        String data = currentLine;

        boolean continueLookingForBoldTags = true;
        boolean continueLookingForUnderlineTags = true;
        boolean underlineTagStartFound = false;
        boolean underlineTagEndFound = false;
        int findUnderlineTagStartPos = 0;
        int findUnderlineTagEndPos = 0;
        int findBoldTagStartPos = 0;
        int findBoldTagEndPos = 0;

       // Setting the position to -1 makes the first search begin at index 0, so a start tag at the
       // very start is found; later searches begin one past the last hit.
       if(findBoldTagStartPos == 0) {
           if(data.indexOf("<<") == 0) {
               findBoldTagStartPos = -1;
           }
       }
       if(findUnderlineTagStartPos == 0) {
           if(data.indexOf("<_") == 0) {
               findUnderlineTagStartPos = -1;
           }
       }

       while(continueLookingForBoldTags) {
           allergenBoldStartEndMap =  new HashMap();

           indexOfAllergenBoldTagStart = data.indexOf("<<", findBoldTagStartPos + 1);
           if(indexOfAllergenBoldTagStart != -1) {
               findBoldTagStartPos = indexOfAllergenBoldTagStart;
               foundBoldTag = 1;
               foundAllergenBoldStartTagNoEndTag = true;
           }

           indexOfAllergenBoldTagEnd = data.indexOf(">>", findBoldTagEndPos + 1);
           if(indexOfAllergenBoldTagEnd != -1) {
               findBoldTagEndPos = indexOfAllergenBoldTagEnd;
               foundBoldTag = 1;
               foundAllergenBoldStartTagNoEndTag = false;
           }

           if((indexOfAllergenBoldTagStart != -1) ||
              (indexOfAllergenBoldTagEnd != -1)) {
               allergenBoldStartEndMap.put("start", new Integer(indexOfAllergenBoldTagStart));
               allergenBoldStartEndMap.put("end", new Integer(indexOfAllergenBoldTagEnd));
               allergenBoldIndexVector.add(allergenBoldStartEndMap);
           }

           if((indexOfAllergenBoldTagStart == -1) &&
              (indexOfAllergenBoldTagEnd == -1)) {
                  continueLookingForBoldTags = false;
           }
       }

       while(continueLookingForUnderlineTags) {

           allergenUnderlineStartEndMap =  new HashMap();

           indexOfAllergenUnderlineTagStart = data.indexOf("<_", findUnderlineTagStartPos + 1);
           if(indexOfAllergenUnderlineTagStart != -1) {
               findUnderlineTagStartPos = indexOfAllergenUnderlineTagStart;
               foundUnderLineTag = 2;
               foundAllergenUnderlineStartTagNoEndTag = true;
           }

           indexOfAllergenUnderlineTagEnd = data.indexOf("_>", findUnderlineTagEndPos + 1);
           if(indexOfAllergenUnderlineTagEnd != -1) {
               findUnderlineTagEndPos = indexOfAllergenUnderlineTagEnd;
               foundUnderLineTag = 2;
               foundAllergenUnderlineStartTagNoEndTag = false;
           }

           if((indexOfAllergenUnderlineTagStart != -1) ||
              (indexOfAllergenUnderlineTagEnd != -1)) {
               allergenUnderlineStartEndMap.put("start", new Integer(indexOfAllergenUnderlineTagStart));
               allergenUnderlineStartEndMap.put("end", new Integer(indexOfAllergenUnderlineTagEnd));
               allergenUnderLineIndexVector.add(allergenUnderlineStartEndMap);
           }

           if((indexOfAllergenUnderlineTagStart == -1) &&
              (indexOfAllergenUnderlineTagEnd == -1)) {
                  continueLookingForUnderlineTags = false;
           }

       }
        return foundBoldTag + foundUnderLineTag;
    }

	public void sensorSettings() {
	}

}
