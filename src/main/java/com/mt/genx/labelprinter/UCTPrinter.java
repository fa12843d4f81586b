/*
 * Drives a USB label printer by drawing each label's fields into an in-memory bitmap, then sending
 * a prepare-bitmap command and the raw bitmap bytes through the UsbDriver. sendCommand locks on
 * the driver and marks the printer uninitialized after a missing or invalid reply;
 * sendCheckedCommand also refuses to send while uninitialized. setOnline must run first: it opens
 * the driver, initializes the printer, then sends density, speed and stock settings. A print runs
 * print, sendLabel, formatLabel, printLabelAndCheckStatus, sendWholeLabel and sendBitMapStrip,
 * reading status around each label. On stripped stock, a label left in place starts a
 * sensor-monitor thread that polls until it is taken.
 */
package com.mt.genx.labelprinter;

import com.mt.genx.labelprinter.label.BarcodeNode;
import com.mt.genx.labelprinter.label.FieldNode;
import com.mt.genx.labelprinter.label.GraphicsNode;
import com.mt.genx.labelprinter.label.ImageNode;
import com.mt.genx.labelprinter.label.LabelBitmap;
import com.mt.genx.labelprinter.label.PrintableLabel;
import com.mt.genx.labelprinter.label.TextNode;
import com.mt.genx.labelprinter.unicorn.command.UCTGetFirmwareVersion;
import com.mt.genx.labelprinter.unicorn.command.UCTGetLabelLength;
import com.mt.genx.labelprinter.unicorn.command.UCTGetSensorSettings;
import com.mt.genx.labelprinter.unicorn.command.UCTInitializePrinter;
import com.mt.genx.labelprinter.unicorn.command.UCTLabelFeed;
import com.mt.genx.labelprinter.unicorn.command.UCTMeasureLabel;
import com.mt.genx.labelprinter.unicorn.command.UCTPrepareBitmap;
import com.mt.genx.labelprinter.unicorn.command.UCTPrintCalibrate;
import com.mt.genx.labelprinter.unicorn.command.UCTPrintTest;
import com.mt.genx.labelprinter.unicorn.command.UCTReadSensorStatus;
import com.mt.genx.labelprinter.unicorn.command.UCTSetDarkPrint;
import com.mt.genx.labelprinter.unicorn.command.UCTSetLabelRemovalMonitor;
import com.mt.genx.labelprinter.unicorn.command.UCTSetPositionalOffset;
import com.mt.genx.labelprinter.unicorn.command.UCTSetPrintSpeed;
import com.mt.genx.labelprinter.unicorn.command.UCTStatus;
import com.mt.genx.labelprinter.unicorn.command.ULPCommand;
import com.mt.genx.labelprinter.unicorn.command.UnicornFirmwareDownload;
import com.mt.genx.util.CurrentLocale;
import com.mt.genx.util.Logger;
import com.mt.genx.util.NameValueListEntry;
import com.mt.genx.util.comm.IllegalDeviceConfiguration;
import com.mt.genx.util.comm.NoResponseFromDeviceException;
import com.mt.genx.util.comm.SerialDevice;
import com.mt.genx.util.comm.UsbDriver;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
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

/**
 * Fields such as label2print, stock2printOn, simulatePrinter, printspeed, printcontrast,
 * quantityOfLabels and numPrinted are inherited, and every public entry point that touches them
 * locks on this printer object. When simulatePrinter is set, no driver is created and hardware
 * steps are skipped.
 */
public class UCTPrinter extends AbstractLabelPrinter implements SerialDevice {
    Locale currentLocale;
    ResourceBundle mainMessages;
    ResourceBundle loggingMessages;
    ResourceBundle exceptionMessages;

    /**
     * Replaced by sendLabel for each label, so every add and clear method draws into the bitmap of
     * the label being formatted; they need sendLabel to have created it first.
     */
    LabelBitmap graphicsBitmap = null;
    protected UsbDriver myDriver;
    protected boolean debug = false;
    protected boolean allowRetry = false;
    protected boolean lastLabelPopup = false;
    private boolean sendingLabel = false;
    /**
     * Written by the sensor-monitor thread: false while the printer reports an unremoved label,
     * true once the sensor clears.
     */
    protected boolean labelTaken = true;

    protected PrintableLabel lastLabelPrinted = null;

    /**
     * Set by sendWholeLabel and read right after it by printLabelAndCheckStatus, which turns a
     * false value into a PrinterMalfunctionException.
     */
    private boolean writeBitMapStatusOK = false;
    private boolean printerCommError = false;
    /**
     * Taken from the current stock in setStock and setOnline; it is passed to the initialize
     * command and makes sendWholeLabel use the formatted label height as the bitmap length.
     */
    private boolean isContinuous = false;
    /**
     * Label size in pixels, computed in sendLabel from the stock's millimetre sizes times
     * MM_TO_PIX; for example a 60 mm length gives 48 rows.
     */
    protected int labelWidth = 0;
    protected int labelHeight = 0;
    
    /**
     * Label length in bitmap rows as reported by the printer's label-length query in
     * sendPrinterConfig and setOnline. It sizes the prepare-bitmap command and the byte buffer in
     * sendBitMapStrip; zero makes setOnline measure the label before asking again.
     */
    protected int currentLength = 0;

    //
    // Label positioning data.
    //
    private int lastImageOffset = 0;
    private int lastLabelWidth = 512;
    protected boolean lastStripMode = false;
    protected String labelPrinterPort;
    protected String printerName;
    /**
     * Every millimetre value is multiplied by this and rounded; for example 25 mm becomes
     * Math.round(20.0) = 20 pixels.
     */
    protected static final float MM_TO_PIX = 0.8f;
    private static final int TOP_OFFSET = 0;
	private static final int LARGE_HEAD_OFFSET = 56;
	private static final int SMALL_HEAD_OFFSET = 0;
    /**
     * Recomputed in sendLabel as (PRINT_BUFFER_WIDTH - labelWidth) / 2 so the label is centered in
     * the 576-pixel row; a 400-pixel-wide label gives 88. mmToPixX adds it, so positions converted
     * before the first sendLabel use 30.
     */
    private int LEFT_OFFSET = 30;//initialized to something then changed to center justfied in sendLabel()
    private static final int PRINT_BUFFER_WIDTH = 576;
    /**
     * One bit per pixel, so a 576-pixel row packs into 72 bytes; row offsets and lengths are
     * turned into byte counts by multiplying with this.
     */
    protected static final int BYTES_PER_LINE = 72;  // 576 / 8
    //Need to support two models
    private static final int PRINTER_MODEL_LEGACY = 0;
    private static final int PRINTER_MODEL_US     = 8;
	//----------------------------------
	// UCT Printer Model Name/Value Pairs
	//----------------------------------
	private static final NameValueListEntry legacyPrinterModel = new NameValueListEntry("Legacy Printer", new Integer(PRINTER_MODEL_LEGACY));
	/**
	 * Model entries pair a display name with the integer code stored by setPrinterModel;
	 * getAllModels returns them in legacy, US order.
	 */
	private static final NameValueListEntry usPrinterModel = new NameValueListEntry("US Printer", new Integer(PRINTER_MODEL_US));

    /**
     * Per-field allergen tag state. addLabelMultiLineText resets the positions at the start of
     * each text field, and containsAllergenTags overwrites them for every line it scans.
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
     * True while a start tag has been seen without its end tag; it carries across the lines of one
     * text field so later lines keep the style, and is cleared when the field is done.
     */
    private boolean foundAllergenBoldStartTagNoEndTag = false;
    private boolean foundAllergenUnderlineStartTagNoEndTag = false;
    /**
     * Each element is a HashMap with Integer "start" and "end" tag positions for one pairing found
     * on the current line, with -1 for a missing tag; both vectors are cleared before each line is
     * scanned.
     */
    private Vector allergenBoldIndexVector = new Vector();
    private Vector allergenUnderLineIndexVector = new Vector();
    protected String lastBarcodeData = new String();
    private int printerModel;
    private static final int MAX_LINE_SIZE = 55;
    protected static final String ESC = "\u001b";
    private static final String SET_PRINTER_MODE_GRAPHICS = "\u001bM0";
    private static final int GRAPHICS_IMAGE_MAX_DIGITS = 16;

    public static NameValueListEntry getDefaultModelEntry() {
		return usPrinterModel;
    }

	public static int getDefaultModel() {
		return PRINTER_MODEL_US;
    }

	/**
	 * Builds a new Vector on every call, so callers may change it without affecting the shared
	 * entries.
	 */
	public static Vector getAllModels() {
		Vector v = new Vector();
		v.add(legacyPrinterModel);
		v.add(usPrinterModel);
		return v;
 }

    private Hashtable attributemap = new Hashtable();
    private List theGraphicsList;


    /**
     * Both shorter constructors delegate to the full one, giving speed 0, darkness 8 and a
     * separation tolerance of 8 when not given.
     */
    public UCTPrinter(String comport) {
        this(comport, true);
    }

    public UCTPrinter(String comport, boolean isConfigured) {
        this(comport, isConfigured, 0, 8);
    }

    public UCTPrinter(String comport, boolean isConfigured, int speed, int darkness) {
        this (comport, isConfigured, speed, darkness, 8);
    }

    /**
     * Loads the three message bundles for the current locale before anything else, since exception
     * texts come from them. In simulate mode it returns before creating the driver, so myDriver
     * stays null and write and sendCommand then report failure.
     */
    public UCTPrinter(String comport, boolean isConfigured, int speed, int darkness, int tolerance) {
        super(isConfigured);
        currentLocale = CurrentLocale.getInstance().getLocale();
        mainMessages = ResourceBundle.getBundle("rbMainLabelPrinter", currentLocale);
        loggingMessages = ResourceBundle.getBundle("rbLoggingLabelPrinter", currentLocale);
        exceptionMessages = ResourceBundle.getBundle("rbExceptionLabelPrinter", currentLocale);
        printspeed = speed;
        printcontrast = darkness;
        setLabelSeparartionTolerance(tolerance);

        labelPrinterPort = comport;
        printerName = "UsbUCTPrinter" ;
        if (simulatePrinter) {
            return ;
        }
        myDriver = new UsbDriver(this);
    }

    public void destroy() {
        return;
    }

    /**
     * Horizontal position for a field's left edge: millimetres scaled and shifted by the centering
     * offset; with LEFT_OFFSET 88, 10 mm gives Math.round(8.0 + 88) = 96.
     */
    protected int mmToPixX (int mm) {
        return Math.round(mm * MM_TO_PIX + LEFT_OFFSET);
    }
    
    protected int mmToPixY (int mm) {
		return Math.round(mm * MM_TO_PIX + TOP_OFFSET);
    }
    
    /**
     * Size only, with no offset added, so it is used for widths, heights and distances rather than
     * positions.
     */
    protected int mmToPixDim (int mm) {
        return Math.round(mm * MM_TO_PIX);
    }

    public void sendGraphicImages(Map theList) {
    }

    @Override
    public void reflashPrinter(Map theList) {
    }

    @Override
    public void clearLabel() {
        label2print = null;
        lastLabelPrinted = null;
    }

    /**
     * Re-sends the initialize command whenever the stock changes, because the continuous flag it
     * carries comes from the stock.
     */
    @Override
    public void setStock(Stock stock) {
        super.setStock(stock);
        isContinuous = (getStock() != null && getStock().isContinuous());
        if (!simulatePrinter)
            sendCommand(new UCTInitializePrinter(isContinuous));
    }

    /**
     * Refreshes stock settings, feeds one label, then checks the paper state; a failed feed throws
     * PrinterMalfunctionException. When the sensor read gets no reply, the out-of-labels check is
     * skipped rather than failing.
     */
    @Override
    public void loadLabels() throws LabelNotTakenException, PrinterMalfunctionException, LowStockException {
        if (simulatePrinter) {
            return;
        }
     
        synchronized (this) {
            sendPrinterConfig();         
            if (!ejectOneLabel())
				throw new PrinterMalfunctionException(exceptionMessages.getString("except_UCTPrinter_NoResponse"), PrinterMalfunctionException.PRINTER_UNKNOWN_FAILURE);
 
            UCTReadSensorStatus us = new UCTReadSensorStatus();
            // The driver's status flag is only consulted after a successful read; a true flag
            // means no labels, so the pending label is dropped and LowStockException is thrown.
            if (sendCommand(us)) {
                if (myDriver.getStatus()) {
                    // No labels available
                    clearLabel();
                    throw new LowStockException(exceptionMessages.getString("except_GetPrinterStatus_outOfLabels"));
                }
            }
            // Refresh the stock settings after confirming that the stock is in place.
            sendPrinterConfig();
        }
    }

    /**
     * Same feed-then-check sequence as loadLabels, but here an unanswered status request is itself
     * a PrinterMalfunctionException, and the end-of-paper decision comes from the status reply
     * rather than the driver flag.
     */
    @Override
    public void loadLabelsCheckForLowStock() throws PrinterMalfunctionException, LowStockException  {
     	if (simulatePrinter){
			return;
    	}
		synchronized (this) {
	    	if (!ejectOneLabel())
				throw new PrinterMalfunctionException(
					exceptionMessages.getString("except_UCTPrinter_NoResponse"),
					PrinterMalfunctionException.PRINTER_UNKNOWN_FAILURE);
		
			UCTReadSensorStatus us = new UCTReadSensorStatus();
			if (!sendCommand(us))
				throw new PrinterMalfunctionException(
					exceptionMessages.getString("except_UCTPrinter_statusRequest"),
					PrinterMalfunctionException.PRINTER_UNKNOWN_FAILURE);

	         // No labels available
	        if (us.endOfPaper()){        	
	        	clearLabel();
				throw new LowStockException(
					exceptionMessages.getString("except_GetPrinterStatus_outOfLabels"));
			}
		}
    }
    
    /**
     * Reads the driver's status flag directly, with no simulate check and no lock; a true flag
     * clears the pending label and throws LowStockException.
     */
    @Override
    public void CheckForLowStock() throws LowStockException {
        if (myDriver.getStatus()) {
            // No labels available
            clearLabel();
            throw new LowStockException(exceptionMessages.getString("except_GetPrinterStatus_outOfLabels"));
        }
    }

    /**
     * Builds the bitmap for one label without sending it: sizes come from the stock, the
     * horizontal offset is recentered, a fresh bitmap replaces the old one, and formatLabel draws
     * the fields. Throws if the printer is not initialized before or after formatting, or
     * NullPointerException when no stock is set.
     */
    @Override
    public void sendLabel(PrintableLabel theLabel) throws PrinterMalfunctionException, LabelNotTakenException, LowStockException {
        Logger.getInstance().log(50, 40, "UCTPrinter::sendLabel() ENTERING");
        synchronized (this) {
            if (!isInitialized())
				throw new PrinterMalfunctionException(exceptionMessages.getString("except_UCTPrinter_notInitialized"), PrinterMalfunctionException.PRINTER_UNKNOWN_FAILURE);

            if (stock2printOn == null) {
                throw new NullPointerException(exceptionMessages.getString("except_AbstractLabelPrinter_stock"));
            }

            labelWidth = Math.round(stock2printOn.getLabelWidth() * MM_TO_PIX);
            labelHeight = Math.round(stock2printOn.getLabelLength() * MM_TO_PIX);
            Logger.getInstance().log(50, 40, "UCTPrinter::sendLabel() width=" + labelWidth + ", height=" + labelHeight);
            // Must happen before formatLabel, because every mmToPixX call during formatting adds
            // this offset; for example a 70 mm label is 56 pixels wide, giving (576 - 56) / 2 =
            // 260.
            LEFT_OFFSET = ( PRINT_BUFFER_WIDTH - labelWidth ) / 2;
            Logger.getInstance().captureTimingMsg("UCTPrinter:sendLabel:Before Initialize:");
            graphicsBitmap = new LabelBitmap(PRINT_BUFFER_WIDTH, labelHeight);
            Logger.getInstance().captureTimingMsg("UCTPrinter:sendLabel:After Initialize:");
            Logger.getInstance().captureTimingMsg("UCTPrinter:sendLabel:Before Format:");
            formatLabel(theLabel);
            Logger.getInstance().captureTimingMsg("UCTPrinter:sendLabel:After Format:");
           label2print = theLabel;
           lastLabelPrinted = theLabel;
            // Checked again after formatting because a command failing meanwhile clears the
            // initialized flag; in that case the just-built label is discarded.
            if (!isInitialized()) {
                clearLabel();
                throw new PrinterMalfunctionException(exceptionMessages.getString("except_UCTPrinter_notInitialized"), PrinterMalfunctionException.PRINTER_UNKNOWN_FAILURE);
            }

        }
        Logger.getInstance().log(50, 40, "UCTPrinter::sendLabel() DONE");
    }

    @Override
    public void cacheLabel (PrintableLabel theLabel) throws PrinterMalfunctionException, LabelNotTakenException, LowStockException {
    }

    /**
     * Runs one print job under the printer lock: resets the printed count, stops any sensor
     * monitor, formats the label and prints quantityOfLabels copies. Labels not marked OK to print
     * are ignored, and a quantity of zero or less prints one copy.
     */
    @Override
    public void print (PrintableLabel theCurrentLabel) throws PrinterMalfunctionException, LabelNotTakenException, LowStockException, InvalidBarcodeDataException { 
       synchronized (this) {
 
            numPrinted = 0;
           killSensorMonitor();
           if (theCurrentLabel.isOkToPrint()) {
                if (theCurrentLabel.getQuantity() > 0) {
                    quantityOfLabels = theCurrentLabel.getQuantity();
                } else {
                    quantityOfLabels = 1;
                }
                sendLabel (theCurrentLabel);

                 // In simulate mode the formatted bitmap is shown in a preview window before the
                 // simulated print loop runs.
                 if (simulatePrinter) {
                   showInvertedLabel(theCurrentLabel.getName());
                }
                label2print = theCurrentLabel;
                lastLabelPrinted = theCurrentLabel;
                printLabelAndCheckStatus();
                   if (debug) {
                    sendCommand(new UCTStatus());
                }
            }
        }
    }

    /**
     * Resumes a job stopped by LabelNotTakenException: numPrinted is left as it was, so the loop
     * in printLabelAndCheckStatus starts at the next unprinted copy instead of repeating printed
     * ones.
     */
    public void printContinue () throws PrinterMalfunctionException, LabelNotTakenException, LowStockException {  
        synchronized (this) {
             killSensorMonitor();
           printLabelAndCheckStatus();  
        }
    }

    @Override
    public void cancelPrinting() {
        // The quantity is cleared before taking the lock, so it does not wait for a print in
        // progress to release it; the loop bound then reads zero at its next check.
        quantityOfLabels = 0;
        synchronized (this) {
           killSensorMonitor();
            numPrinted = 0;
        }
    }

    /**
     * For any barcode type but RSS, marks the band of rows from the barcode's top for its height
     * as changed in the bitmap; RSS barcodes are never drawn, so there is nothing to mark.
     */
    private void clearBarcodeField(BarcodeNode bn) {
        Logger.getInstance().captureTimingMsg("UCTPrinter:clearBarcodeField");

        int outx = 0;
        int outy = 0;
        int height = 0;

        if (bn.getType() != BarcodeNode.TYPE_RSS) {
            // Adjust bitmap limits
            int top = mmToPixY(bn.getTopPosition());
			int left = mmToPixDim(bn.getLeftPosition());
            height = mmToPixDim(bn.getHeight());

            if (bn.getDirection() == TextNode.HORIZONTAL_DIRECTION) {
                outy = top;
                outx = left;
            } else {
                outy = top;
                outx = left;
            }
            if (debug)
                Logger.getInstance().log(50, 40, "UCTPrinter::clearBarcode():" + outy + "," + height);
            graphicsBitmap.addChange(outy, height);
        }
        Logger.getInstance().captureTimingMsg("UCTPrinter:clearBarcodeField:end");
    }

    /**
     * Looks up the image by its graphic name if it has one, else by name and data, then blanks a
     * rectangle of that image's size at the field's position. An image with no name and empty
     * data, or one the bitmap cannot find, leaves the bitmap untouched.
     */
    private void clearImageField(ImageNode in) {
        Logger.getInstance().captureTimingMsg("UCTPrinter:clearImageField");

        Image image = null;
        int height = 0;
            if (in.getLFGraphicName() != null) {
                image = graphicsBitmap.getImage(in.getLFGraphicName());
            } else {
                if (in.getData().length > 0) {
              image = graphicsBitmap.getImage(in.getName(), in.getData());
        }
            }
            // Unknown Image - safe not to clear
            if (image == null)
            	return;
        // Adjust bitmap limits
		int top = mmToPixY(in.getTopPosition());
		int left = mmToPixX(in.getLeftPosition());
        height = image.getHeight(graphicsBitmap);

        graphicsBitmap.clearRect(left, top, image.getWidth(graphicsBitmap), height);

        if (debug)
           Logger.getInstance().log(50, 40, "UCTPrinter::clearImageField()" + in.getName() + ":" + left + ":" + top + ":" + image.getWidth(graphicsBitmap) + ":" + height);
        Logger.getInstance().captureTimingMsg("UCTPrinter:clearImageField:end");
    }

    @Override
    protected void sendPartLabel(Map theMap) {
    }
 
    /**
     * Sends the current bitmap as one label. The stock's image offset is converted to rows and
     * then to bytes, for example 5 mm gives 4 rows and 288 bytes of leading blank space.
     */
    @Override
    protected void sendWholeLabel() {
        if (!simulatePrinter ) {
 
            int offset = mmToPixDim(stock2printOn.getImageOffset());
             // Continuous stock has no measured label length, so the prepare command and the
             // buffer use the formatted label height instead of the printer's reported length.
             if (isContinuous) {
                currentLength = labelHeight;
            }
            UCTPrepareBitmap pbm = new UCTPrepareBitmap(PRINT_BUFFER_WIDTH, currentLength);
            writeBitMapStatusOK = false;
           // Bitmap bytes are written only when the prepare command was sent and reports no
           // error; otherwise writeBitMapStatusOK stays false.
           if (sendCheckedCommand(pbm) && !pbm.isError())  {
                Logger.getInstance().log(50, 40, "Printing label from thread: "+Thread.currentThread().getName());
                writeBitMapStatusOK = sendBitMapStrip (graphicsBitmap.getBitmap(), BYTES_PER_LINE * offset, BYTES_PER_LINE * labelHeight);
           }
        }
    }
 
 /**
  * Prints copies from numPrinted up to quantityOfLabels. For each copy it checks stock and the
  * unremoved-label status, sends the bitmap, reads status again and then counts the copy and
  * notifies listeners with the number remaining. Exceptions stop the loop partway; numPrinted
  * keeps the progress so printContinue can go on.
  */
 private void printLabelAndCheckStatus() throws LabelNotTakenException, PrinterMalfunctionException, LowStockException {
        Logger.getInstance().log(50,40,"UCTPrinter:printLabelStatusCheck() quantity="+quantityOfLabels);
        for (int counter = numPrinted; counter < quantityOfLabels;counter++) {
             if (simulatePrinter) {
                numPrinted++;
                fireLabelPrinted(quantityOfLabels - numPrinted);
            } else {
               // A true driver status flag means out of labels: the pending label is cleared so it
               // is not reprinted, and LowStockException ends the job.
               if (myDriver.getStatus()) {
                    // No labels available
                    clearLabel();
                   throw new LowStockException(exceptionMessages.getString("except_GetPrinterStatus_outOfLabels"));
                }
 
                UCTStatus us = new UCTStatus();
                if(sendCommand(us)){
                    // A label still waiting at the printer goes through checkForPrinterErrors,
                    // which on stripped stock may start the sensor monitor and throw; the
                    // exception is passed on only while copies remain, otherwise the monitor is
                    // stopped and the job ends quietly.
                    if (us.labelNotTaken()){
                       try {
                            checkForPrinterErrors();
                        } catch (LabelNotTakenException le) {
                            if(quantityOfLabels-numPrinted > 0){ 
                               Logger.getInstance().log(30,40, "UCTPrinter:printLabelAndCheckStatus:LabelNotTakenException");
                               throw le;
                            } 
                            else{
                               killSensorMonitor();
                               return ;
                            }
                        }
                    }
                }else{
                   // An unanswered status read is only logged; the label is still sent.
                   Logger.getInstance().log(20,30,"No status from printer (no response).");
                }

                sendWholeLabel();
                 if (!writeBitMapStatusOK) {
                    throw new PrinterMalfunctionException(exceptionMessages.getString("except_Unicorn_NoResponse"), PrinterMalfunctionException.PRINTER_UNKNOWN_FAILURE);
                }
               // The same status object is sent again after printing; only a successful reply
               // counts the copy, so a copy sent without a reply is not added to numPrinted.
               if(sendCommand(us)){
                   if(us.printerCommError()){
                        Logger.getInstance().log(50,40,"ERROR Printing label number: "+numPrinted);
                    }
                   numPrinted++;
                   Logger.getInstance().log(50,40,"UnicornPrinter:printLabelAndCheckStatus:numPrinted="+numPrinted);
                   fireLabelPrinted(quantityOfLabels - numPrinted);
                   Logger.getInstance().log(50,40,"Printing label number: "+numPrinted);
               }
                boolean prompt = false;
                // The tear-off prompt is enabled only when the system property
                // Print.Continuous.StockPrompt equals true, ignoring case.
                String promptStr = System.getProperty("Print.Continuous.StockPrompt");
                if (promptStr != null && promptStr.equalsIgnoreCase("true")) {
                    prompt = true;
                }

                // Every label but the last of the batch qualifies, and the last one too with
                // lastLabelPopup.
                boolean quantityOK = false;
                // With a quantity of 3, counters 0 and 1 qualify and counter 2 does not; with a
                // quantity of 1 none qualify unless lastLabelPopup is set.
                if (lastLabelPopup) {
                    quantityOK = true;
                } else if (1 < quantityOfLabels && counter < quantityOfLabels - 1) {
                    quantityOK = true;
                }
                // On continuous, non-stripped stock with the prompt enabled, a qualifying copy
                // stops the loop with a LabelNotTakenException flagged true, asking the user to
                // tear off the label; printContinue resumes with the next copy.
                if (  quantityOK && stock2printOn.isContinuous() && !stock2printOn.isStripped() && prompt ) {
                    String TearLabelPrompt = exceptionMessages.getString("except_Printer_PromptToTakeLabel");
                    Logger.getInstance().log(30, 40, "UCTPrinter:printLabelAndCheckStatus:LabelNotTakenException");
                    throw new LabelNotTakenException(TearLabelPrompt, true);
                }
                Logger.getInstance().log(50,40,"UCTPrinter:printLabelStatusCheck() yeilding thread");
                Thread.yield();
            }
        }
    }

    /**
     * On stripped stock, asks the printer whether a label is still waiting and lets
     * processLabelNotTakenCondition decide; on any stock it then checks the driver's out-of-labels
     * flag. Does nothing in simulate mode.
     */
    @Override
    protected void checkForPrinterErrors() throws LowStockException, LabelNotTakenException, PrinterMalfunctionException {
        if (simulatePrinter) {
            return;
        }
     
      synchronized (this) {
            if (stock2printOn.isStripped()) {
                UCTStatus us = new UCTStatus();
                 sendCommand(us);
                if (us.labelNotTaken()) {
                    processLabelNotTakenCondition();
                }

            }
            if (myDriver.getStatus()) {
                // No labels available
                clearLabel();
                throw new LowStockException(exceptionMessages.getString("except_GetPrinterStatus_outOfLabels"));
            }
        }
    }


    /**
     * Reads status again and branches on the two flags: when no label is waiting it returns
     * whether or not one was printed. When a label is waiting it starts the sensor monitor and
     * throws LabelNotTakenException, flagged true when the printer also reports the label printed.
     * Non-stripped stock returns at once.
     */
    private void processLabelNotTakenCondition() throws LabelNotTakenException{
            if (stock2printOn.isStripped()){
                 UCTStatus us = new UCTStatus();
                 sendCommand(us);
              if(!us.labelNotTaken() && !us.labelPrinted()){
                    Logger.getInstance().log(50,40,"UCTPrinter:: !labelNotTaken && !labelPrinted");
                    return;
               }else if(us.labelNotTaken() && (!us.labelPrinted())){
                     Logger.getInstance().log(50,40,"UCTPrinter:: labelNotTaken && !labelPrinted");
                     launchSensorMonitor();                    
                   throw new  LabelNotTakenException(exceptionMessages.getString("except_GetPrinterStatus_labelNotTaken"));
                } else if((!us.labelNotTaken()) && us.labelPrinted()){
                   Logger.getInstance().log(50,40,"UCTPrinter:: !labelNotTaken && labelPrinted");  
                   return;
                }else if(us.labelNotTaken() && us.labelPrinted()){
                     Logger.getInstance().log(50,40,"UCTPrinter:: labelNotTaken && labelPrinted");
                     launchSensorMonitor();                    
                     Logger.getInstance().log(30, 40, "UCTPrinter:processLabelNotTakenCondition:LabelNotTakenException");
                    throw new  LabelNotTakenException(exceptionMessages.getString("except_GetPrinterStatus_labelNotTaken"), true);
                }
            }
}     
 
    @Override
    protected void printLabel() {
    }

    /**
     * The thread reference doubles as a stop signal: the monitor loop runs only while this field
     * still points to its own thread, so replacing or clearing it ends the loop.
     */
    private volatile Thread sensorMonitorThread = null;

    /**
     * Storing a new thread here also retires any monitor already running, since the old thread no
     * longer matches the field at its next loop check.
     */
    private void launchSensorMonitor() {
        sensorMonitorThread = new Thread(new Runnable() {
                    public void run() {
                        sensorMonitor();
                    }

        });
        sensorMonitorThread.setName("sensorMonitorThread");
        sensorMonitorThread.start();
    }

     /**
      * Only clears the reference; the running monitor is not interrupted and ends after its
      * current sleep or status read, when the loop condition fails.
      */
     private void killSensorMonitor(){
        Logger.getInstance().captureTimingMsg("killSensorMonitor:");
        sensorMonitorThread = null;
    }

    /**
     * Waits 500 ms, then polls every 500 ms while it is still the current monitor. Out of labels
     * clears the pending label and keeps waiting; a waiting label sets labelTaken false and polls
     * again. Once the sensor is clear it sets labelTaken true and calls sensorCleared, then ends.
     * It also ends on an unanswered status read or an interrupted sleep.
     */
    private void sensorMonitor() {
        UCTStatus us = new UCTStatus();
        Logger.getInstance().log(50,40,"sensorMonitorThread: Starting sensorMonitor in 500 msec.");
        try {
            Thread.sleep(500);
        } catch (Exception e) {
        }
        while (sensorMonitorThread == Thread.currentThread()) {
            if (myDriver.getStatus()) {
                // No labels available
                clearLabel();
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    break;
                }
            }
            if (!sendCommand(us))
                break;
            if (us.labelNotTaken()) { // label not taken
            	labelTaken = false;
            	try {
                    Thread.sleep(500);
                    continue;
                } catch (Exception e) {
                }
            } else {
                labelTaken = true;
                sensorCleared();
            }
           break;
       }
       Logger.getInstance().log(50,40,"sensorMonitorThread: Thread Completed");

    }

    @Override
    protected void feedBlankLabel() {
        if (simulatePrinter) {
            return;
        }

        ejectOneLabel();
    }

    /**
     * Returns false both when the printer is not initialized and when the feed command gets no
     * valid reply.
     */
    private boolean ejectOneLabel() {
        if (!isInitialized())
            return false;

        return sendCheckedCommand(new UCTLabelFeed());
    }

    public boolean getPreFormatPriceLabelFlag() {
        return preFormatPriceLabelFlag;
    }

    public void setPreFormatPriceLabelFlag(boolean flag) {
        preFormatPriceLabelFlag = flag;
    }

    public void preFormatLabel (PrintableLabel theLabelFormat) {
    }

    /**
     * Draws visible fields in two passes: images and graphics first, then barcodes and text, so
     * text and barcodes are drawn over images that share the same area. Invisible fields are
     * skipped; if no label has been printed yet, this one also becomes the current and last label.
     */
    @Override
    protected void formatLabel (PrintableLabel theLabelFormat) {
		Logger.getInstance().captureTimingMsg("UCTPrinter:formatLabel:BEGIN");
        Iterator labelFieldsIterator = theLabelFormat.getFields().iterator();
       FieldNode theLabelField;
       // Images and graphics are added first, then barcodes and text.
       while (labelFieldsIterator.hasNext()) {
            theLabelField = (FieldNode) labelFieldsIterator.next();
			if (theLabelField.isVisible()) {
                if (theLabelField instanceof ImageNode)
                    addGraphicsImage((ImageNode) theLabelField);
                else if (theLabelField instanceof GraphicsNode)
					addGraphics((GraphicsNode) theLabelField);
            }
        }
        // Need to reset iterator
        Iterator labelFieldsIterator2 = theLabelFormat.getFields().iterator();
        while (labelFieldsIterator2.hasNext()) {
            theLabelField = (FieldNode) labelFieldsIterator2.next();
			if (theLabelField.isVisible()) {
                if (theLabelField instanceof BarcodeNode)
					addBarcodeField((BarcodeNode) theLabelField);
                else if (theLabelField instanceof TextNode) {
                    if (!(theLabelField instanceof BarcodeNode)) { 
                        addLabelText ( (TextNode) theLabelField);
                    }
                }
            }
        }
        if (lastLabelPrinted == null) {
            label2print = theLabelFormat;
            lastLabelPrinted = theLabelFormat;
        }
		Logger.getInstance().captureTimingMsg("UCTPrinter:formatLabel:END");
    }
 
    /**
     * Draws one line of text; fields whose height is more than one line go to
     * addLabelMultiLineText instead. Justification moves the start by the spare width: with a
     * 32-pixel field and 20-pixel text, centering adds 6 and right alignment adds 12.
     */
    @Override
    protected void addLabelText(TextNode tn) {
        // If it's multiline text then we need to add the text differently
        if (tn.getHeight()>1) {
            addLabelMultiLineText (tn);
            return;
        }

        	int top = mmToPixY(tn.getTopPosition());
			int left = mmToPixX(tn.getLeftPosition());
        int outx = 0;
        int outy = 0;

        Font font = new Font(tn.getFontName(), tn.getFontStyle(), tn.getFontSize());
        Graphics2D g2 = graphicsBitmap.getGraphics2D();
        FontMetrics fm = g2.getFontMetrics(font);
		int fieldwidth = mmToPixDim(tn.getWidthMM(fm));
        String data = new String(tn.getData());
        if (tn.getHorizontalJustification() == TextNode.CENTER_TEXT) {
            int extra = (mmToPixDim(tn.getWidthMM(fm)) - fm.stringWidth(data)) / 2;

            // Vertical text runs upward from its anchor, so justification moves the start up by
            // reducing top instead of moving it right.
            if (tn.getDirection() == TextNode.HORIZONTAL_DIRECTION)
                left += extra;
            else
                top -= extra;
        } else if (tn.getHorizontalJustification() == TextNode.RIGHT_TEXT) {
            int extra = mmToPixDim(tn.getWidthMM(fm)) - fm.stringWidth(data);

            if (tn.getDirection() == TextNode.HORIZONTAL_DIRECTION)
                left += extra;
            else
                top -= extra;
        }

        // The draw point is the baseline: top plus the scaled ascent for horizontal text, e.g. top
        // 10 and ascent 16 give outy = 10 + 12 = 22; vertical text shifts x the same way.
        if (tn.getDirection() == TextNode.HORIZONTAL_DIRECTION) {
            outy = top + (int) (fm.getAscent() * MM_TO_PIX);
            outx = left;
        } else {
            outy = top;
            outx = left + (int) (fm.getAscent() * MM_TO_PIX);
        }

        // A baseline at or above row 0 means the text would start off the label, so the field is
        // logged and skipped without touching the bitmap.
        if (outy <= 0){
               Logger.getInstance().log(40,10,"UCTPrinter:addLabelText:Skipping Field:Data Not On Label X:"+outx+", Y:"+outy);
               return;
        }

        graphicsBitmap.addText(data, outx, outy, tn.getDirection(), 1, font);

        if (tn.getDirection() == TextNode.HORIZONTAL_DIRECTION) {
            graphicsBitmap.addChange(top, fm.getHeight());
        } else {
        	int height = mmToPixDim(tn.getWidthMM(fm));
        	int realTop;
        	// Vertical text covers the field width going upward from top, so the changed band is
        	// [top - height, top), clamped at row 0; for example top 20 with a 32-row field gives
        	// band 0 to 20.
        	if (top <= height) {
        		height = top;
        		realTop = 0;
        	}
        	else {
        	    realTop = top - height;
        	}
			graphicsBitmap.addChange(realTop, height);
        }

        if (debug)
            Logger.getInstance().log(50,40,"UCTPrinter:addLabelText: " + data + ", " + outx + ", " + outy);
    }

    /**
     * Renders UPC-A for TYPE_UPC and EAN-13 for every other type but RSS, using the barcode4j
     * beans on a one-bit image 240 pixels wide (300 mm converted) and the field's height, with 20
     * pixels less for the bars to leave room for the human-readable digits. Non-horizontal
     * barcodes are rotated before being placed at the field's position.
     */
    @Override
    protected void addBarcodeField(BarcodeNode bn) {
        if (bn.getType() != BarcodeNode.TYPE_RSS) {
            // Add barcode to graphics
            int outx = 0;
            int outy = 0;
          		int top = mmToPixY(bn.getTopPosition());
			int left = mmToPixX(bn.getLeftPosition());
          		int height = mmToPixDim(bn.getHeight());
          // Arbitrary width - fill entire label
          		int width = mmToPixDim(300);
            outx = left;
            outy = top;
            lastBarcodeData = new String(bn.getData());
            if (debug)
                Logger.getInstance().log(50, 40, "Barcode string=" + lastBarcodeData + " (length=" + lastBarcodeData.length() + ") Type=" + bn.getType());
            try {
                if (bn.getType() == BarcodeNode.TYPE_UPC) {
                    UPCABean bean = new UPCABean();
                    bean.setHeight(height - 20);
                    bean.setModuleWidth(2);
                    bean.setFontSize(24);
                    bean.setQuietZone(20);
                    bean.doQuietZone(true);
                    java.awt.image.BufferedImage barcodeImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
                    java.awt.Graphics2D g2 = barcodeImage.createGraphics();
                    Java2DCanvasProvider canvas = new Java2DCanvasProvider(g2, 0);
                    bean.generateBarcode(canvas, lastBarcodeData);
                    // The rotated image swaps width and height; translating by width and then
                    // rotating by -90 degrees maps a point (x, y) to (y, width - x), so the
                    // barcode reads from bottom to top.
                    if (bn.getDirection() != TextNode.HORIZONTAL_DIRECTION) {
                        BufferedImage rotatedBarcodeImage = new BufferedImage(height, width, BufferedImage.TYPE_BYTE_BINARY);
                        Graphics2D g3 = rotatedBarcodeImage.createGraphics();
                        AffineTransform at = new AffineTransform();
                        at.translate(0, width);
                        at.rotate(Math.toRadians(-90), 0, 0);
                        g3.transform(at);
                        // Copy the barcode over with the text in it.
                        g3.drawImage(barcodeImage, 0, 0, null);
                        graphicsBitmap.addGraphicImage(rotatedBarcodeImage, outx, outy);
                    } else
						graphicsBitmap.addGraphicImage(barcodeImage, outx, outy);
                } else {
                    EAN13Bean bean = new EAN13Bean();
                    bean.setHeight(height - 20);
                    bean.setModuleWidth(2);
                    bean.setFontSize(24);
                    bean.setQuietZone(20);
                    bean.doQuietZone(true);
                    // A 13-character string is treated as already holding its check digit, so the
                    // library does not validate it; other lengths use the library's automatic
                    // checksum mode.
                    if (lastBarcodeData.length() == 13)
                        bean.setChecksumMode(ChecksumMode.CP_IGNORE);
                    else
                        bean.setChecksumMode(ChecksumMode.CP_AUTO);
                    java.awt.image.BufferedImage barcodeImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
                    java.awt.Graphics2D g2 = barcodeImage.createGraphics();
                    Java2DCanvasProvider canvas = new Java2DCanvasProvider(g2, 0);
                    bean.generateBarcode(canvas, lastBarcodeData);
                    if (bn.getDirection() != TextNode.HORIZONTAL_DIRECTION) {
                        BufferedImage rotatedBarcodeImage = new BufferedImage(height, width, BufferedImage.TYPE_BYTE_BINARY);
                        Graphics2D g3 = rotatedBarcodeImage.createGraphics();
                        AffineTransform at = new AffineTransform();
                        at.translate(0, width);
                        at.rotate(Math.toRadians(-90), 0, 0);
                        g3.transform(at);
                        // Copy the barcode over with the text in it.
                        g3.drawImage(barcodeImage, 0, 0, null);
                        graphicsBitmap.addGraphicImage(rotatedBarcodeImage, outx, outy);
                    } else
						graphicsBitmap.addGraphicImage(barcodeImage, outx, outy);
                }
            } catch (Exception ex) {
                Logger.getInstance().log(30, 40, "Barcode exception: Barcode string = " + lastBarcodeData + "( length=" + lastBarcodeData.length());
                ex.printStackTrace();

                Logger.getInstance().log(ex);
            }
            if (debug)
                Logger.getInstance().log(50, 40, "AddBarcodeField:" + outx + ", " + outy + ", " + lastBarcodeData);
        } else
            Logger.getInstance().log(40, 40, "RSS barcode not supported for Unicorn Printer");
    }

    /**
     * Converts the field's position with offsets and its size without, then draws by type:
     * horizontal lines use the width, vertical lines the height, boxes both. An unknown type draws
     * nothing.
     */
    @Override
    protected void addGraphics(GraphicsNode gn) {
     	int xStart = mmToPixX(gn.getLeftPosition());
    	int yStart = mmToPixY(gn.getTopPosition());
    	int height = mmToPixDim(gn.getHeight());
    	int width = mmToPixDim(gn.getWidth());	
        if (debug)
            Logger.getInstance().log(50, 40, "Graphic = " + gn.getType() + xStart + ", " + yStart + ", " + gn.getWidth() + ", " + gn.getHeight());

        switch (gn.getType()) {
        case GraphicsNode.G_HORIZONTAL_LINE: // horizontal line
            graphicsBitmap.addGraphicLine(xStart, yStart, xStart + width, yStart);
            break;
        case GraphicsNode.G_VERTICAL_LINE: // vertical line
            graphicsBitmap.addGraphicLine(xStart, yStart, xStart, yStart + height);
            break;
        case GraphicsNode.G_BOX: // rectangle
            graphicsBitmap.addGraphicRectangle(xStart, yStart, width, height);
            break;
        case GraphicsNode.G_FILLED_BOX: // filled box
            graphicsBitmap.addGraphicFilledRectangle(xStart, yStart, width, height);
            break;
        }
    }

    /**
     * Draws an image inverted at the field's position, taken from the bitmap by its graphic name
     * when set, otherwise by name from the node's own bytes. A node with neither a graphic name
     * nor data adds nothing.
     */
    @Override
    protected void addGraphicsImage (ImageNode in) {
        Image image = null;

        if (in.getLFGraphicName() != null) {
            graphicsBitmap.addInvertedGraphicImage(in.getLFGraphicName(),
            		mmToPixX (in.getLeftPosition()),
                    mmToPixY (in.getTopPosition()));
            image = graphicsBitmap.getImage(in.getLFGraphicName());
        } else {
            if (debug)
                Logger.getInstance().log(50, 40, "UCTPrinter::addGraphicsImage()  Data Length = " + in.getData().length);
            if (in.getData().length > 0) {
                graphicsBitmap.addInvertedGraphicImage(in.getName(),
                        in.getData(),
                        mmToPixX (in.getLeftPosition()),
                        mmToPixY (in.getTopPosition()));
                 image = graphicsBitmap.getImage(in.getName(), in.getData());
            }
        }
    }

        /**
         * Left-pads the decimal form of num with zeros to maxDigits characters, e.g. (42, 5) gives
         * "00042"; a number already that long or longer is returned unchanged.
         */
        private String insertZeros(int num, int maxDigits) {
        String originalNum = "" + num;
        String formattedNum = "";
        int originalLength = originalNum.length();
        if (originalLength < maxDigits) {
            for (int j=0;j<maxDigits-originalLength;j++)
            {formattedNum = formattedNum + "0";}
            formattedNum = formattedNum + num;
        return formattedNum;
        } else return originalNum;
    }

    /**
     * Height is simply rows times the font type value, e.g. 3 rows of type 24 give 72.
     */
    @Override
    public int getFontHeight(int numberOfRows, int fontType) {
        return numberOfRows * fontType;
    }

    /**
     * Sends a raw string while holding the driver lock. A missing driver clears the initialized
     * flag and returns false; an IOException returns false but leaves the flag as it was.
     */
    protected boolean write(String command) {
      if(myDriver==null){
            Logger.getInstance().log(20,30,"No USB Driver available - reboot.");
            setInitialized(false);
            return false;
        }
        synchronized (myDriver) {
            try {
                myDriver.write(command);
            } catch (IOException ioe) {
                Logger.getInstance().log(20,30,"write:Received IO Exception while sending command to printer"+ioe.getMessage());
                return false;
            }
        }
      return true;
    }

   /**
    * Guards commands that need a set-up printer: nothing is sent while uninitialized, and the
    * result is false.
    */
   private boolean sendCheckedCommand(ULPCommand command) {
        if (!isInitialized())
            return false;

        return sendCommand(command);
    }

    /**
     * Sends a command while holding the driver lock, so commands from the print thread and the
     * sensor monitor do not interleave. A missing driver, no response (after a 100 ms pause) or an
     * invalid reply all clear the initialized flag, so later checked commands are refused until
     * the printer is brought back online.
     */
    private boolean sendCommand(ULPCommand command) {
         if(myDriver==null){
            Logger.getInstance().log(20,30,"No USB Driver available - reboot.");
            setInitialized(false);
            return false;
        }
        synchronized (myDriver) {
            try {
                myDriver.sendCommand(command);
            } catch (NoResponseFromDeviceException nrde) {
                Logger.getInstance().log(20,30,"Fatal printer error has occurred - "+nrde.getMessage());
                try {
                    Thread.sleep (100);
                } catch (Exception ex) {}

                setInitialized (false);
                return false;
            }
        }
        if (command.isValid())
            return true;
      setInitialized(false);
      return false;
    }
 
    /**
     * Pushes stock settings to the printer and reads back the label length: peel-off length, the
     * removal monitor (on for stripped stock) and then the length into currentLength. Without
     * stock, or in simulate mode, nothing is sent.
     */
    @Override
    public void sendPrinterConfig() {
         if (!simulatePrinter && (stock2printOn != null ) ){  

            double eject = stock2printOn.getPeelOffLength ();
            // The peel-off length is scaled and then truncated by the int cast, e.g. 12.6 mm
            // becomes 10.08 and then 10.
            eject *= MM_TO_PIX;
 
            // Set peel offset
            sendCheckedCommand(new UCTSetPositionalOffset((int)eject));

			sendCheckedCommand(new UCTSetLabelRemovalMonitor(stock2printOn.isStripped()));

            int labelHeight = (int)(Math.round(stock2printOn.getLabelLength()) * MM_TO_PIX);
              lastStripMode = stock2printOn.isStripped();

            UCTGetLabelLength uml = new UCTGetLabelLength();
            sendCheckedCommand(uml);
            currentLength = uml.getLength();
        }
    }

	/**
	 * Builds a buffer of exactly currentLength rows of 72 bytes: offset blank bytes, then image
	 * bytes, then blanks to fill it. With currentLength 400, offset 288 and length 27360, the
	 * 28800-byte buffer gets 27360 image bytes and 1152 trailing zeros. When offset plus length is
	 * larger, only maxLabel - offset image bytes are copied.
	 */
	private boolean sendBitMapStrip (byte[] theImage, int offset, int length) {
		int maxLabel = currentLength * BYTES_PER_LINE;
		boolean status = true;
         
        Logger.getInstance().captureTimingMsg("UCTPrinter:sendBitMapStrip:Before Send:");
     
      byte[] partialBM = new byte[maxLabel];
        int maxPointer;
        if (length + offset > maxLabel) {
            maxPointer = maxLabel - offset;
        } else {
            maxPointer = length;
        }

        int i = 0;
        int j = 0;
        
        // Zero the area before the offset and after the image so no old data is left over.
        for (i=0; i<offset; i++) {
            partialBM [i] = 0;
        }
        for (j=0; j<maxPointer; j++) {
            partialBM [i++] = theImage[j];
        }
        for (; i < maxLabel; i++) {
            partialBM[i] = 0;
        }

        try {
            synchronized (myDriver) {
                // The whole buffer is written in one call while holding the driver lock; an
                // IOException makes the method return false, which sendWholeLabel passes on as a
                // failed write.
                myDriver.writeBytes(partialBM);
            }
        } catch (IOException ioe) {
            Logger.getInstance().log(20,30,"sendBitMapStrip: failure - "+ioe.getMessage());
            status = false;
        }
         
        Logger.getInstance().captureTimingMsg("UCTPrinter:sendBitMapStrip:After Send:");
        return status;

    }
     
    /**
     * Drops the pending label, closes the driver and runs setOnline again; configuration and port
     * errors are ignored here, and only the initialized flag afterwards decides whether
     * PrinterMalfunctionException is thrown.
     */
    public void resetPrinter() throws PrinterMalfunctionException {

        Logger.getInstance().log(50, 40, "Printer not initialized, Attempt Re-initialization");

        try {
            clearLabel();
            setOffline();
            setOnline();
        } catch (IllegalDeviceConfiguration ex1) {
        } catch (PortInUseException ex2) {}

        if (!isInitialized())
            throw new PrinterMalfunctionException(exceptionMessages.getString("except_UCTPrinter_notInitializedPlease contact a technician"), PrinterMalfunctionException.PRINTER_UNKNOWN_FAILURE);
     }
 
	/**
	 * Stores the model code and, outside simulate mode, runs the model-specific setup, which does
	 * nothing for this printer.
	 */
	public void setPrinterModel(int newModel) {
		printerModel = newModel;
		if (!simulatePrinter) {
			sendModelSpecificInitialization();
		}
	}

	// EMPTY IMPLEMENTATION for Unicorn.
	public void sendModelSpecificInitialization() {}
    
	/**
	 * Brings the printer up only when configured, not simulated and not already open: opens the
	 * driver, sends initialize with the stock's continuous flag (throwing
	 * IllegalDeviceConfiguration on no reply), waits one second, then applies density, speed and
	 * stock settings.
	 */
	public void setOnline() throws IllegalDeviceConfiguration, PortInUseException {
        if (!printerConfigured)
            return;

        if (simulatePrinter) {
            return;
        }

        if (!isOnline()) {
            myDriver.open();
            isContinuous = (getStock() != null && getStock().isContinuous());
            if (!sendCommand(new UCTInitializePrinter(isContinuous)))
                throw new IllegalDeviceConfiguration(exceptionMessages.getString("except_UCTPrinter_NoResponse") +" (fail initialize)");
            try {
                 Thread.sleep(1000);
            } catch (Exception e) {
            }
            // Marked initialized before the settings, so sendCheckedCommand sends them.
            setInitialized(true);
            setPrintDensity (this.getPrintContrast());
            setPrintSpeed (this.getPrintSpeed());

            sendPrinterConfig();
            // A zero length means the printer had none stored, so the label is measured first and
            // its length queried again.
            if (currentLength == 0) {
                measureLabel();

                UCTGetLabelLength uml = new UCTGetLabelLength();
                sendCheckedCommand(uml);
                currentLength = uml.getLength();
            }

            allowRetry = true;
        }

    }

	// Reinitializes the printer for continuous or non-continuous stock.
    @Override
    public void setGraphicMode(boolean isContinuous) {
        // Sent through sendCommand rather than sendCheckedCommand, so it goes out even while the
        // printer is marked uninitialized; a failed reply clears the flag.
        sendCommand(new UCTInitializePrinter(isContinuous));
    }

    /**
     * Clears the initialized flag before closing the driver, so checked commands are refused from
     * that point until setOnline runs again.
     */
    public void setOffline() {
        if (!simulatePrinter) {
            setInitialized(false);

            myDriver.close();
        }
    }

    public boolean isOnline() {
        if (!simulatePrinter) {
            if (myDriver.isOpen())
                return true;
            else
                return false;
        } else
            return true;
    }

    /**
     * The port can only be changed while offline; the new name is just stored and is not opened
     * here.
     */
    public void setSerialPort(String name) throws IllegalStateException {
        if (isOnline() && !simulatePrinter)
            throw new IllegalStateException(exceptionMessages.getString("except_Native317_serialDevice"));

        labelPrinterPort = name;
    }

    public String getSerialPort() {
        return labelPrinterPort;
    }

    public String getName() {
        return printerName;
    }

    public void setName(String name) {
        printerName = name;
    }

    public String getPrinterName() {
        return printerName;
    }

    public void conveyOnly() {
    }
 
    /**
     * Pairs fields of the last and current labels by position within each list from
     * labelToFieldNodeArrays. Changed text pairs are kept as maps with "old" and "new"; changed
     * barcodes keep only the new node; for images only the first changed pair is kept, with its
     * old node under "OldImages". The current label needs at least as many fields in each list as
     * the last one, or the paired lookup runs out of elements.
     */
    private Map compareLabel(PrintableLabel currentLabel, PrintableLabel lastLabel) {
        Map cachedLabelArray = labelToFieldNodeArrays (lastLabel);
        Map currentLabelArray = labelToFieldNodeArrays (currentLabel);

        ArrayList cachedTextArray = (ArrayList) cachedLabelArray.get(MODIFIED_TEXT_NODES);
        ArrayList cachedBarcodeArray = (ArrayList) cachedLabelArray.get(MODIFIED_BARCODE_NODE);
        ArrayList cachedImageArray = (ArrayList) cachedLabelArray.get(MODIFIED_IMAGE_NODE);
        ArrayList textArray = (ArrayList) currentLabelArray.get(MODIFIED_TEXT_NODES);
        ArrayList barcodeArray = (ArrayList) currentLabelArray.get(MODIFIED_BARCODE_NODE);
      	ArrayList imageArray = (ArrayList) currentLabelArray.get(MODIFIED_IMAGE_NODE);
        FieldNode cachedDataField = null;
        FieldNode dataField = null;
  		ArrayList modifiedTextNodes = new ArrayList();
        ArrayList modifiedBarcodeNodes = new ArrayList();
        ArrayList modifiedImageNodes = new ArrayList();
        ArrayList oldImageNodes = new ArrayList();

        Iterator cachedDataIterator = cachedTextArray.iterator();
        Iterator dataIterator = textArray.iterator();

        while (cachedDataIterator.hasNext()) {
            cachedDataField = (FieldNode) cachedDataIterator.next();
            dataField = (FieldNode) dataIterator.next();
            if (!cachedDataField.equals(dataField)) {
                HashMap dataF = new HashMap ();
                dataF.put("old", cachedDataField);
                dataF.put("new", dataField);
                modifiedTextNodes.add(dataF);
            }

        }

        for (int j = 0; j < cachedBarcodeArray.size(); j++) {
            cachedDataField = (FieldNode) cachedBarcodeArray.get(j);
            dataField = (FieldNode) barcodeArray.get(j);

            if (!cachedDataField.equals(dataField)) {
                modifiedBarcodeNodes.add(dataField);
            }

        }

        boolean imageModified = false;

        for (int k = 0; k < cachedImageArray.size(); k++) {
            cachedDataField = (FieldNode) cachedImageArray.get(k);
            dataField = (FieldNode) imageArray.get(k);

            if (!cachedDataField.equals(dataField)) {
                modifiedImageNodes.add(dataField);
                oldImageNodes.add(cachedDataField);//put the old images in cached
                break;
            }
        }

 		// hashmap structure : Iteration[ TEXT, BARCODE, IMAGE];
 		HashMap theMap = new HashMap ();
        theMap.put(MODIFIED_TEXT_NODES, modifiedTextNodes);
        theMap.put(MODIFIED_BARCODE_NODE, modifiedBarcodeNodes);
        theMap.put(MODIFIED_IMAGE_NODE, modifiedImageNodes);
        theMap.put("OldImages", oldImageNodes);
        return theMap;
    }

    @Override
    public double getMaxPeelLength() {
        return 20.0;
    }

    private JFrame imageFrame = null;
    private JLabel imageLabel = null;
    private JLabel leftImageLabel = null;

    /**
     * Creates the preview frame on first use and reuses it, replacing the icon on each call.
     */
    private void showImage(Image image) {
        ImageIcon testImage = new ImageIcon(image, "Test Image");
        if (imageFrame == null) {
            imageFrame = new JFrame("Showing Image");
            imageLabel = new JLabel();
            imageFrame.getContentPane().add("Center", imageLabel);
        }
        imageLabel.setIcon(testImage);
        imageFrame.pack();
        imageFrame.setVisible(true);
        imageFrame.repaint();
    }

    /**
     * Makes a copy of the label bitmap with each pixel's colour bits flipped and shows it at 60
     * percent width in the shared preview frame. XOR with 0xffffff keeps the alpha byte and flips
     * red, green and blue, so 0xFF000000 becomes 0xFFFFFFFF.
     */
    public void showInvertedLabel(String labelFormatName) {
        BufferedImage staticImage = graphicsBitmap.getImage();
        int width = staticImage.getWidth();
        int height = staticImage.getHeight();
        BufferedImage combinedImage = new BufferedImage(width, height, staticImage.getType());

		// Invert static label, then display it.
       for (int w = 0; w<staticImage.getWidth(); w++) {
            for (int h=0; h < staticImage.getHeight(); h++) {
               int pixel = staticImage.getRGB(w, h);

               int invertedPixel = pixel ^ 0xffffff;

                combinedImage.setRGB(w, h, invertedPixel);
            }
        }

        // A height of -1 makes getScaledInstance keep the aspect ratio, so a 576-pixel-wide image
        // becomes 345 pixels wide and proportionally shorter.
        Image scaled = combinedImage.getScaledInstance((int) (width * 0.6), -1, Image.SCALE_SMOOTH);
        ImageIcon image = new ImageIcon(scaled, "Static Image");
        if (imageFrame == null) {
            imageFrame = new JFrame();
            imageLabel = new JLabel();
            imageFrame.getContentPane().add(imageLabel);

        }
        imageFrame.setTitle("Preview Label: " + labelFormatName);
        imageLabel.setIcon(image);
        imageFrame.pack();
        imageFrame.setVisible(true);
        imageFrame.repaint();
    }

    @Override
    public void printTest() {
        sendCheckedCommand(new UCTPrintTest());
    }

    /**
     * Returns the command's error flag, so true reports a failed calibration rather than success.
     */
    @Override
    public boolean calibrateGapSensor() {
        UCTPrintCalibrate upc = new UCTPrintCalibrate(UCTPrintCalibrate.CALIBRATE_GAP_SENSOR);
        sendCheckedCommand(upc);

        return upc.isError();
    }

    @Override
    public boolean calibrateBothSensors() {
        UCTPrintCalibrate upc = new UCTPrintCalibrate(UCTPrintCalibrate.CALIBRATE_BOTH);
        sendCheckedCommand(upc);

        return upc.isError();
    }
 

    /**
     * Converts the measured length in rows back to millimetres and divides by ten, keeping two
     * decimals: 400 rows give round(5000) / 100 = 50.0, and 401 rows give 50.13. Readings above
     * 2400 are reported as 0.
     */
    @Override
    public float measureLabel() {
        UCTMeasureLabel uml = new UCTMeasureLabel();
        sendCheckedCommand(uml);
        if(uml.getLength() > 2400){
            return 0;
        }else
            return Math.round(uml.getLength() * 10.0f / MM_TO_PIX) / 100f;
    }

    public void sensorSettings() {
           UCTGetSensorSettings uss = new UCTGetSensorSettings();
           sendCheckedCommand(uss);

           uss.getPositionSensorIntensity();
    }

    /**
     * The version is read from the command object even when sendCheckedCommand did not send it
     * because the printer is not initialized.
     */
    @Override
    public String getFirmwareVersion() {
        UCTGetFirmwareVersion ugfv = new UCTGetFirmwareVersion();
        sendCheckedCommand(ugfv);

        return ugfv.getVersion();
    }
 
    @Override
    public void setPrintSpeed(int speed) {
        // The value is stored before sending, so it is kept even when the printer is offline and
        // the command is refused.
        printspeed = speed;
        UCTSetPrintSpeed usps = new UCTSetPrintSpeed(speed);
        sendCheckedCommand(usps);
    }

    @Override
    public void setPrintDensity(int darkness) {
        printcontrast = darkness;
        UCTSetDarkPrint usdp = new UCTSetDarkPrint(darkness);
        sendCheckedCommand(usdp);
    }

    @Override
    public boolean downloadFirmware(String filename) {
        UnicornFirmwareDownload ufd = new UnicornFirmwareDownload(filename);
        // Returns false if the download could not be prepared, or was not sent or failed.
        if (ufd.isError())
            return false;

        return sendCheckedCommand(ufd);
    }

    // Multiline text, with optional allergen bold (<< >>) and underline (<_ _>) tags.
    void addLabelMultiLineText(TextNode tn) {
		// reset the tag indexes since we are writing a new text field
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
        // Stays 0 for every line when the field cannot contain allergen tags; otherwise it is
        // recomputed for each line: 1 bold, 2 underline, 3 both.
        int containsAllergenTag = 0;//no tag = 0, bold tag = 1, _underline = 2, both = 3
        int top = mmToPixY(tn.getTopPosition());
  	    int left = mmToPixX(tn.getLeftPosition());

        int outx = 0;
        int outy = 0;
        int preservedTop = top;
        int preservedLeft = left;
        Font font = new Font(tn.getFontName(), tn.getFontStyle(), tn.getFontSize());
        Graphics2D g2 = graphicsBitmap.getGraphics2D();
        FontMetrics fm = g2.getFontMetrics(font);

		int fieldwidth = mmToPixDim(tn.getWidthMM(fm));
        FontRenderContext frc = g2.getFontRenderContext();
        Font alergenBoldFont = new Font(tn.getFontName(), Font.BOLD, tn.getFontSize());
        AttributedString as = new AttributedString("");
        String tmpStr = new String(tn.getData());

        // Carriage returns become line breaks before wrapping, so "a\r\nb" yields "a", an empty
        // line and "b"; the empty line is not drawn but still takes up a line slot and its
        // spacing.
        Vector multiTextLines = breakIntoLines(tmpStr.replace('\r', '\n'), fieldwidth, fm, false);

        // Lines beyond the field's height in lines are dropped.
        for (int i=0;i<multiTextLines.size() && i<tn.getHeight(); i++) {
            String currentTextString = (String) multiTextLines.get(i);
            //if allergentag is true then we will eliminate the tags in the text being written
            //once we are ready to write out the current line

            if (tn.canContainAllergenTags())
            {
              allergenBoldIndexVector.clear();
              allergenUnderLineIndexVector.clear();
              containsAllergenTag = containsAllergenTags(currentTextString);
            }

            if (containsAllergenTag>0) {
                // Tags are replaced by two spaces rather than removed, so the string length stays
                // the same and the positions recorded by containsAllergenTags still point at the
                // same characters.
                currentTextString = currentTextString.replaceAll("<_","  ");
                currentTextString = currentTextString.replaceAll("_>","  ");
                currentTextString = currentTextString.replaceAll("<<","  ");
                currentTextString = currentTextString.replaceAll(">>","  ");
                currentTextString = currentTextString.replaceAll("_ >","  ");
                as  = new AttributedString(currentTextString);
            }else if(foundAllergenBoldStartTagNoEndTag || foundAllergenUnderlineStartTagNoEndTag){
                as  = new AttributedString(currentTextString);
            }

            outx=0;
            outy=0;
            // Each line starts again from the field's own position because justification moves top
            // or left by a different amount for each line.
            top = preservedTop;
            left = preservedLeft;
            if (currentTextString!=null) {
                if (currentTextString.length()>0) {
            		if (tn.getHorizontalJustification() == TextNode.CENTER_TEXT) {
                    	int extra = (mmToPixDim(tn.getWidthMM(fm)) - fm.stringWidth(currentTextString)) / 2;
                        if (tn.getDirection() == TextNode.HORIZONTAL_DIRECTION)
                            left += extra;
                        else
                            top -= extra;
                    } else if (tn.getHorizontalJustification() == TextNode.RIGHT_TEXT){
						int extra = mmToPixDim(tn.getWidthMM(fm)) - fm.stringWidth(currentTextString);
                        if (tn.getDirection() == TextNode.HORIZONTAL_DIRECTION)
                            left += extra;
                        else
             		        top -= extra;
                    }
         
                    if (tn.getDirection() == TextNode.HORIZONTAL_DIRECTION) {
                        outy = top + (i * fm.getHeight()) + (int) (fm.getAscent() * MM_TO_PIX);
                        outx = left;
                    } else {
                        outy = top;
                        outx = left + (i * fm.getHeight()) + (int) (fm.getAscent() * MM_TO_PIX);
                    }

                    // A baseline at or above row 0 is moved down by one label plus gap length; for
                    // a 50 mm label and a 3 mm gap, -5 becomes -5 + 42 = 37.
                    if (outy <= 0){
                        outy += mmToPixDim(stock2printOn.getLabelLength() + stock2printOn.getGapLength());
                    }
                    
                    // The style branch follows the tags on this line; a run left open from an
                    // earlier line adds its style too. Lines with both kinds are drawn with the
                    // bold font as base.
                    if (containsAllergenTag==1) {

                        if(foundAllergenUnderlineStartTagNoEndTag){
                            as = processAllergenUnderline(as, currentTextString, font, i, tn);
                            as.addAttribute(TextAttribute.FONT, font);
                        }

                        as = processAllergenBold(as, currentTextString, font, i, tn);
						graphicsBitmap.addText(as,outx, outy, tn.getDirection(),1,font,false);
                    } else if (containsAllergenTag==2) {

                        as = processAllergenUnderline(as, currentTextString, font, i, tn);
                        as.addAttribute(TextAttribute.FONT, font);
                       
                        if (foundAllergenBoldStartTagNoEndTag) {
                            as = processAllergenBold(as, currentTextString, font, i, tn);
                        }
                        
                        graphicsBitmap.addText(as,outx, outy, tn.getDirection(),1,font,true);
                    } else if (containsAllergenTag>2) {
                        as = processAllergenUnderline(as, currentTextString, font, i, tn);
                        as.addAttribute(TextAttribute.FONT, font);
                        as = processAllergenBold(as, currentTextString, font, i, tn);
                        graphicsBitmap.addText(as,outx, outy, tn.getDirection(),1,alergenBoldFont,true);
                    } else if (containsAllergenTag==0 && (foundAllergenBoldStartTagNoEndTag || foundAllergenUnderlineStartTagNoEndTag)){
                        if (foundAllergenUnderlineStartTagNoEndTag && !foundAllergenBoldStartTagNoEndTag) {
                            as = processAllergenUnderline(as, currentTextString, font, i, tn);
                            graphicsBitmap.addText(as, outx, outy, tn.getDirection(), 1, font,true);
                        } else if (foundAllergenBoldStartTagNoEndTag && !foundAllergenUnderlineStartTagNoEndTag) {
                            as = processAllergenBold(as, currentTextString, font, i, tn);
                            graphicsBitmap.addText(as, outx, outy, tn.getDirection(), 1, font,false);
                        } else if (foundAllergenBoldStartTagNoEndTag && foundAllergenUnderlineStartTagNoEndTag) {
                            as = processAllergenUnderline(as, currentTextString, font, i, tn);
                            as.addAttribute(TextAttribute.FONT, font);
                            as = processAllergenBold(as, currentTextString, font, i, tn);
                            graphicsBitmap.addText(as, outx, outy, tn.getDirection(), 1, alergenBoldFont,true);
                        } else {
                            as = processAllergenUnderline(as, currentTextString, font, i, tn);
                            as.addAttribute(TextAttribute.FONT, font);
                            as = processAllergenBold(as, currentTextString, font, i, tn);
                            graphicsBitmap.addText(as, outx, outy, tn.getDirection(), 1, alergenBoldFont, true);
                        }
                    } else {
                        graphicsBitmap.addText(currentTextString, outx, outy, tn.getDirection(), 1, font);
                    }

                    // Horizontal lines mark their own row band as changed, so later partial
                    // updates know which rows this text covers.
                    if (tn.getDirection() == TextNode.HORIZONTAL_DIRECTION) {
                        graphicsBitmap.addChange(top + (i * fm.getHeight()), fm.getHeight());
                    } else {
                    	int height = mmToPixDim(tn.getWidthMM(fm));                         
                        // For vertical lines the band height is measured again with the bold font
                        // for bold-only lines and the normal font for underline-only lines.
                        if(containsAllergenTag==1) {
                            fm = g2.getFontMetrics(alergenBoldFont);
                            height = mmToPixDim(tn.getWidthMM(fm));
                        } else if (containsAllergenTag==2) {
                            fm = g2.getFontMetrics(font);
                            height = mmToPixDim(tn.getWidthMM(fm));
                        }
                        
                        int realTop;
                        if (top <= height) {
                            height = top;
                            realTop = 0;
                        }
                        else {
                            realTop = top - height;
                        }
                        graphicsBitmap.addChange(realTop, height);
                    }

                    if (debug)
                        Logger.getInstance().log(50, 40, "UCTPrinter:addLabelMultiLineText: " + currentTextString + ", " + outx + ", " + outy);

                }
            }
        }
        // Cleared at the end of the field so a tag left open in one field does not style the next
        // one.
        foundAllergenBoldStartTagNoEndTag = false;
        foundAllergenUnderlineStartTagNoEndTag = false;

        frc = null;
        alergenBoldFont = null;
        font = null;
        fm = null;
    }

    /**
     * Adds underline ranges from the recorded tag pairs: start only underlines to the line's end,
     * end only from position 0, and a pair from start to end. When the end comes before the start,
     * as in "xx_>yy<_zz" with end 2 and start 6, both [0, 2) and [6, length) are underlined. The
     * base font is set for each range so unstyled parts keep it.
     */
    protected AttributedString processAllergenUnderline(  AttributedString as, String currentTextString, Font font, int i, TextNode tn){
        // the whole line only for a run from an earlier line; a tag on this line has its pair
        if (foundAllergenUnderlineStartTagNoEndTag && allergenUnderLineIndexVector.isEmpty()) {
            as.addAttribute(TextAttribute.FONT, font);
            as.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON, 0, currentTextString.length());
        }else {
            for (int j = 0; j < allergenUnderLineIndexVector.size(); j++) {
                HashMap tagRange = (HashMap) allergenUnderLineIndexVector.get(j);
                int start = (Integer) tagRange.get("start");
                int end = (Integer) tagRange.get("end");
                
                if ((start >= 0 && end == -1))  {
                    // start tag only: underline to end of line
                    as.addAttribute(TextAttribute.FONT, font);
                    as.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON, start ,currentTextString.length());
                }        
                else if ((start == -1 && end >= 0)) // end tag only: underline from start of line
                {
                    as.addAttribute(TextAttribute.FONT, font);
                    as.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON, 0,end);
                }
                else if (start>=0 && end>=0){
                    if(end < start) {
                        as.addAttribute(TextAttribute.FONT, font);
                        as.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON, 0,end);
                        as.addAttribute(TextAttribute.FONT, font);
                        as.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON, start ,currentTextString.length());
                    }else{
                        as.addAttribute(TextAttribute.FONT, font);
                        as.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON, start,end );
                    }
                }else if(foundAllergenUnderlineStartTagNoEndTag){
                    as.addAttribute(TextAttribute.FONT, font);
                    as.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON, 0 , currentTextString.length());
                } else if (start==-1 && end==-1){
                    as.addAttribute(TextAttribute.FONT, font);
                }else{
                    as.addAttribute(TextAttribute.FONT, font);
                }
            }
        }
        return as;
    }
 
     /**
      * Sets the plain font across the line first, then overlays the bold font and ultrabold weight
      * on each range using the same rules as underlining: start to line end, 0 to end, start to
      * end, or both edges when the end comes first. A run open from an earlier line with no tags
      * here makes the whole line bold.
      */
     protected AttributedString processAllergenBold(AttributedString as, String currentTextString, Font font, int i, TextNode tn){
        Font alergenBoldFont = new Font(tn.getFontName(), Font.BOLD, tn.getFontSize());
        as.addAttribute(TextAttribute.FONT, font);
        // the whole line only for a run from an earlier line; a tag on this line has its pair
        if (foundAllergenBoldStartTagNoEndTag && allergenBoldIndexVector.isEmpty()) {
                as.addAttribute(TextAttribute.FONT, alergenBoldFont, 0, currentTextString.length());
                as.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_ULTRABOLD, 0, currentTextString.length());
        }else{
            for (int j = 0; j < allergenBoldIndexVector.size(); j++) {
                HashMap tagRange = (HashMap) allergenBoldIndexVector.get(j);
                int start = (Integer) tagRange.get("start");
                int end = (Integer) tagRange.get("end");
                if ((start >= 0 && end == -1))  {
                    // start tag only: bold to end of line
                    as.addAttribute(TextAttribute.FONT, alergenBoldFont, start ,currentTextString.length());
                    as.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_ULTRABOLD,start ,currentTextString.length());
                }        
                else if((start == -1 && end >= 0)) // end tag only: bold from start of line
                {
                    as.addAttribute(TextAttribute.FONT, alergenBoldFont, 0,end);
                    as.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_ULTRABOLD,0,end);
                }
                else if (start>=0 && end>=0){
                    if(end < start) {
                        as.addAttribute(TextAttribute.FONT, alergenBoldFont, 0,end);
                        as.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_ULTRABOLD,0,end);
                        as.addAttribute(TextAttribute.FONT, alergenBoldFont, start ,currentTextString.length());
                        as.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_ULTRABOLD,start ,currentTextString.length());
                    }else{
                        as.addAttribute(TextAttribute.FONT, alergenBoldFont, start,end );
                        as.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_ULTRABOLD,start,end);
                    }
                }else if (foundAllergenBoldStartTagNoEndTag) {
                    as.addAttribute(TextAttribute.FONT, alergenBoldFont, 0, currentTextString.length());
                    as.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_ULTRABOLD, 0, currentTextString.length());
                } else if (start==-1 && end==-1){
                    as.addAttribute(TextAttribute.FONT, font);
                } else{
                    as.addAttribute(TextAttribute.FONT, font);
                }
            }
        }
        return as;
    }

   /**
    * Greedy word wrap: each line takes as many space-separated words as fit within width, and a
    * newline always ends a line. For "milk and eggs" where "milk and eggs" is too wide, the lines
    * are "milk and" and "eggs". With singleLine only the first line is returned; an empty string
    * gives one empty line.
    */
   protected Vector breakIntoLines(String s, int width, FontMetrics fm, boolean singleLine) {
        int fromIndex = 0, pos = 0;
        Vector lines = new Vector();
        String text = s;
        while (fromIndex != -1) {
            // trim spaces at the beginning of line
            while (fromIndex < text.length() && text.charAt(fromIndex) == ' ') {
                fromIndex++;
                if (fromIndex >= text.length()) {
                    break;
                }
            }
            pos = fromIndex;
            int bestpos = -1;
            String largestString = null;
            while (pos >= fromIndex) {
                boolean bHardNewline = false;
                int newlinePos = text.indexOf('\n', pos);
                int spacePos = text.indexOf(' ', pos);
				// Whichever of the next newline or next space comes first ends the candidate
				// piece; with neither left, the rest of the text is the candidate.
				if (newlinePos != -1 && (spacePos == -1 || (spacePos != -1 && newlinePos < spacePos))) {
                    pos = newlinePos;
                    bHardNewline = true;

                } else {
                    pos = spacePos;
                    bHardNewline = false;
                }
                if (pos == -1) {
                    s = text.substring(fromIndex);
                } else {
                    s = text.substring(fromIndex, pos);
                }
                if (fm.stringWidth(s) > width) {
                    break;
                }
                largestString = s;
                bestpos = pos;
                // skip past the hard newline
                if (bHardNewline) {
                    bestpos++;
                }
				if (pos == -1 || bHardNewline) {
                    break;
                }
                pos++;
            }
            // The first word alone is wider than the field, so it is cut by characters. The line
            // stays strictly narrower than width, because a character that would reach width
            // exactly is left for the next line, unless it is the line's first character: each
            // line takes at least one, so a field narrower than one character still ends.
            if (largestString == null) {
                // no spaces - just write line up to the width, and then add
                // the separator
                int totalWidth = 0;
                int oneCharWidth = 0;
                // For example with width 30 and 8-pixel characters, widths 8, 16 and 24 fit;
                // adding one more would reach 32, so the line ends after three characters.
                for (pos = fromIndex; pos < text.length(); pos++) {
                    oneCharWidth = fm.charWidth(text.charAt(pos));
                    if (totalWidth + oneCharWidth >= width && pos > fromIndex) {
                        break;
                    }
                    totalWidth += oneCharWidth;
                }
                lines.addElement(text.substring(fromIndex, pos));
                fromIndex = pos;
            } else {
                lines.addElement(largestString);
                // bestpos is -1 when the last piece ran to the end of the text, which ends the
                // outer loop; after a newline it points past it.
                fromIndex = bestpos;
            }
            if (singleLine && lines.size() > 0) {
                return lines;
            }
        }
        return lines;
    }

    //pass in a line of text and will return 0, 1, 2 or 3
    //no tag = 0, bold tag = 1, _underline = 2, both = 3
    public int containsAllergenTags(String currentLine) {
        // Finds bold and underline tags on one line, recording one start and end pairing per loop
        // step in the index vectors. Each step looks for the next start and the next end tags
        // separately and sets the open-run flag true on a start and false on an end. For "a
        // <<milk>> b" the first step records start 2, end 8 and leaves the flag false; for
        // "<<milk" it records start 0, end -1 and leaves the flag true for the following lines.
        int foundBoldTag = 0;
        int foundUnderLineTag = 0;
        HashMap allergenBoldStartEndMap = new HashMap();
        HashMap allergenUnderlineStartEndMap = new HashMap();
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
        // Searches start one past the last position found, so a tag at index 0 is only found when
        // the search begins from -1.
        if (findBoldTagStartPos == 0 && data.indexOf("<<") == 0) {
            findBoldTagStartPos = -1;
        }
           
        if (findUnderlineTagStartPos == 0 && data.indexOf("<_") == 0) {
            findUnderlineTagStartPos = -1;
        }

        while (continueLookingForBoldTags) {
            allergenBoldStartEndMap = new HashMap();
            indexOfAllergenBoldTagStart = data.indexOf("<<",findBoldTagStartPos + 1);

            if (indexOfAllergenBoldTagStart != -1) {
                findBoldTagStartPos = indexOfAllergenBoldTagStart;
                foundBoldTag = 1;
                foundAllergenBoldStartTagNoEndTag = true;
            }
            indexOfAllergenBoldTagEnd = data.indexOf(">>",findBoldTagEndPos + 1);

            if (indexOfAllergenBoldTagEnd != -1) {
                findBoldTagEndPos = indexOfAllergenBoldTagEnd;
                foundBoldTag = 1;
                foundAllergenBoldStartTagNoEndTag = false;

            }

            if (indexOfAllergenBoldTagStart != -1 || indexOfAllergenBoldTagEnd != -1) {
                //there is a <<, a >> or both in current element
                allergenBoldStartEndMap.put("start", new Integer(indexOfAllergenBoldTagStart));
                allergenBoldStartEndMap.put("end", new Integer(indexOfAllergenBoldTagEnd));
                allergenBoldIndexVector.add(allergenBoldStartEndMap);
            }
            if (indexOfAllergenBoldTagStart == -1 && indexOfAllergenBoldTagEnd == -1) {
                continueLookingForBoldTags = false;
            }
        }
                   
        while (continueLookingForUnderlineTags) {
            allergenUnderlineStartEndMap = new HashMap();
            indexOfAllergenUnderlineTagStart = data.indexOf("<_",findUnderlineTagStartPos + 1);

            if (indexOfAllergenUnderlineTagStart != -1) {
                findUnderlineTagStartPos = indexOfAllergenUnderlineTagStart;
                foundUnderLineTag=2;
                foundAllergenUnderlineStartTagNoEndTag = true;
            }
            indexOfAllergenUnderlineTagEnd = data.indexOf("_>",findUnderlineTagEndPos + 1);

            if (indexOfAllergenUnderlineTagEnd != -1) {
           
                findUnderlineTagEndPos = indexOfAllergenUnderlineTagEnd;
                foundUnderLineTag=2;
                foundAllergenUnderlineStartTagNoEndTag = false;

            }

            if (indexOfAllergenUnderlineTagStart != -1 || indexOfAllergenUnderlineTagEnd != -1) {
                //there is a <_, a _> or both in current element
                allergenUnderlineStartEndMap.put("start", new Integer(indexOfAllergenUnderlineTagStart));
                allergenUnderlineStartEndMap.put("end", new Integer(indexOfAllergenUnderlineTagEnd));
                allergenUnderLineIndexVector.add(allergenUnderlineStartEndMap);
            }
                   
            if (indexOfAllergenUnderlineTagStart == -1 && indexOfAllergenUnderlineTagEnd == -1) {
                continueLookingForUnderlineTags = false;
            }
        }
        // Bold adds 1 and underline adds 2, so a line with both kinds returns 3.
        return foundBoldTag + foundUnderLineTag;
    }
 
    public void CheckForLabelPresent() throws LabelNotTakenException {
     }
}
