package com.mt.genx.labelprinter;

import com.mt.genx.labelprinter.label.BarcodeNode;
import com.mt.genx.labelprinter.label.FieldNode;
import com.mt.genx.labelprinter.label.GraphicsNode;
import com.mt.genx.labelprinter.label.ImageNode;
import com.mt.genx.labelprinter.label.LabelBitmap;
import com.mt.genx.labelprinter.label.PrintableLabel;
import com.mt.genx.labelprinter.label.TextNode;
import com.mt.genx.util.CurrentLocale;
import com.mt.genx.util.FieldTrace;
import com.mt.genx.util.Logger;
import com.mt.genx.util.comm.IllegalDeviceConfiguration;
import com.mt.genx.util.comm.NoResponseFromDeviceException;
import com.mt.genx.util.comm.SerialDevice;
import com.mt.genx.util.comm.SerialDriver;
import com.sun.media.jai.codec.BMPEncodeParam;
import com.sun.media.jai.codecimpl.BMPImageEncoder;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.comm.PortInUseException;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Generic 317 label printer.
 */
public class Native317LabelPrinter extends AbstractLabelPrinter implements SerialDevice
{
    /** ResourceBundle variables */
    Locale currentLocale = CurrentLocale.getInstance().getLocale();
    ResourceBundle mainMessages = ResourceBundle.getBundle("rbMainLabelPrinter", currentLocale);
    ResourceBundle loggingMessages = ResourceBundle.getBundle("rbLoggingLabelPrinter", currentLocale);
    ResourceBundle exceptionMessages = ResourceBundle.getBundle("rbExceptionLabelPrinter", currentLocale);
    ResourceBundle labelMessages = ResourceBundle.getBundle("rbLabelPCScale", currentLocale);
    /* constant for default Chinese format font */
    private  String DEFAULT_CN_FORMAT_FONT = labelMessages.getString("default_CN_format_font");

    /** SerialDriver */
    private SerialDriver theSerialDriver;

    /** variables to hold labeldata */
    private String barcodeData = "";
    private String labelTextData = "";
    private String graphicsData = "";
    private String graphicsImageData ="";
    private String currentBarcodeData = "";
    StringBuffer currentBarcodeDataStringBuffer = new StringBuffer("");
    private String modifiedBarcodeData="";
    StringBuffer currentLabelFormatString = new StringBuffer("");

    private int currentbarcodeType=0;
    int textDataLength=0;

    private ArrayList textDataArray = new ArrayList();
    private ArrayList textDataNodeArray = new ArrayList();
    private ArrayList barcodeDataArray = new ArrayList();
    private ArrayList graphicsImageNameArray = new ArrayList();
    private HashMap graphicsImageDataMap = new HashMap();
    private HashMap cachedGraphicImages = new HashMap();
    private Hashtable attributemap = new Hashtable();
    private int gnumber=0;
    private int textIndex=0;
    private int barcodeDataArraycount=0;

    /** Variables for printer port and name */
  protected String labelPrinterPort;
  protected String printerName;

    /**  Maximum number of characters on a line */
    final int MAX_LINE_SIZE = 55;
    final int DIGITS_4 = 4;
    final int DIGITS_3 = 3;

    /**  Control characters and printer commands */
    final String SOH = "\u0001";   // start of header
    final String STX =  "\u0002";   // start of text

    final String METRIC_MODE = STX + "i\r";
    final String ENABLE_FEEDBACK = STX + "a\r";
    final String INPUT_GRAPHICS_IMAGE_RAM = STX + "IBB"; // + "imagename" + "\r" + data
    final String INPUT_GRAPHICS_IMAGE_FLASH = STX + "IAB"; // + "imagename" + "\r" + data
    final String CLEAR_RAM_MEMORY = STX + "qB\r";
    final String CLEAR_FLASH_MEMORY = STX + "qA\r";
    final int GRAPHICS_IMAGE_MAX_DIGITS = 16;

    final String FEED_LABEL = STX + "F\r";
    final String START_FORMAT = STX + "L\r";
    final String DOT_SIZE = "D11\r";
    final String END_FORMAT = "X\r";
    final String PRINT_LABEL = STX + "G\r";
    final String SET_DATAFIELDS_AS_REPLACEABLE = "U\r";
    final String LABEL_QUANTITY = "Q";
    final String CANCEL_PRINTING = SOH + "C\r";
    final String RESET_PRINTER = SOH+ "#\r";

     /* font index 0 1 2 3 ... 17  */
     private final String[] fontCharacters = { "9", "s", "9", "Z", "Z", "q", "r", "1", "B", "B", "1", "Z" , "P", "Q", "S", "T", "U", "p"};
     private final double[] fontHeights = {0, 17.5, 0, 16.25, 16.25, 22.5, 22.5, 16.25, 0, 0, 16.25, 16.25 , 16.25, 23.75, 30, 46.25, 46.25, 67.5};

    /* List of graphics stored in the printer */
    private List theGraphicsList;

    /** constant for conversion */
    private final float MM_TO_PIX = (float) 0.8;
    final int TOP_OFFSET = 30;

    boolean sendWholeLabelDone = true;
    boolean sendImageDataLock = false;
    volatile boolean sendGraphicLock = false;
    boolean checkConnectivityOnly = false;
    boolean ignoreLabelNotTaken = false;


  /****************************************************************************
   *  Constructors                                                            *
   ****************************************************************************/

    /**
     * Constructor
     * @param comport COM port to be used
     */
    public Native317LabelPrinter(String comport)
    {
        this(comport, true);
        if (fieldTrace == null)
            fieldTrace = new FieldTrace();
    }

    /**
     * Constructor
     * @param comport COM port to be used
     * @param isConfigured Flag for printer configured
     */
    public Native317LabelPrinter(String comport, boolean isConfigured)
    {
        super(isConfigured);

        labelPrinterPort = comport;
        printerName = "Native317Printer";
        theSerialDriver = new SerialDriver(this, 115200, 8, 1, 0);
        if (fieldTrace == null)
            fieldTrace = new FieldTrace();
    }

    /**
     *  method to convert mm to pixel resolution
     * @param mm metric number to be converted
     * @return pixel number converted
     */
    public int mmToPixDim(int mm)
    {
        return Math.round(mm * MM_TO_PIX);
    }

    /**
     *  method to convert pixel to metric resolution
     * @param pix pixel number to be converted
     * @return metric number converted
     */
    public int pixToMMDim(int pix)
    {
        return Math.round(pix / MM_TO_PIX);
    }

    /* Override empty method in superclass to do any printer specific stuff */
    @Override
    public void sendPrinterConfig()
    {
        // Nothing printer specific to send.
    }

    public String getPrinterSpecificNoResponseMessage()
    {
        String noResponse = "logger_Unknown_noResponse";

        if (printerName.equals("Native317Printer") || printerName.equals("LabelPrinter")) {
            noResponse = "logger_Native317_noResponse";
        }
        else if (printerName.equals("DaygloPrinter")) {
            noResponse = "logger_Dayglo_noResponse";
        }
        else if (printerName.equals("BottomPrinter")) {
            noResponse = "logger_Bottom_noResponse";
        }
        else {
            // use logger_Unknown_noResponse value and log error
            Logger.getInstance().log(40, 30,
                "getPrinterSpecificNoResponseMessage(): Can not find printer: " + printerName);
        }

        return noResponse;
    }

    @Override
    void checkForPrinterErrors() throws PrinterMalfunctionException, LabelNotTakenException, LowStockException
    {
        GetPrinterStatus status = new GetPrinterStatus();
        try
        {
            theSerialDriver.sendCommand(status);

            if(checkConnectivityOnly)
                return;
            if(status.isError())
            {
                if(status.getError() instanceof LabelNotTakenException)
                {
	            if (ignoreLabelNotTaken || !getStock().isStripped())
		          // Ignore LabelNotTakenException if the stock is not stripped.
		          return;

                    throw (LabelNotTakenException) status.getError();
                }
                else if(status.getError() instanceof LowStockException)
                    throw (LowStockException) status.getError();
                else if(status.getError() instanceof PrinterMalfunctionException)
                    throw (PrinterMalfunctionException) status.getError();
                else
                    throw new PrinterMalfunctionException(status.getError());
            }
        }
        catch(IOException ex)
        {
            checkConnectivityOnly = false;
            ignoreLabelNotTaken = false;
            throw new PrinterMalfunctionException(ex);
        }
        catch(NoResponseFromDeviceException ex)
        {
            String printerSpecificMessage = getPrinterSpecificNoResponseMessage();
            Logger.getInstance().log(40, 30,
                "checkForPrinterErrors(): " + loggingMessages.getString(printerSpecificMessage)
                + " Waited " + status.getCommandTimeout() + " ms. " + ex.getMessage());

          // A stripped label that is still waiting to be taken may keep the printer from answering.
          if (! ignoreLabelNotTaken && getStock().isStripped()) {
              checkConnectivityOnly = false;
              throw new LabelNotTakenException(loggingMessages.getString(printerSpecificMessage));
          } else {
              if (checkConnectivityOnly) {
                  checkConnectivityOnly = false;
                  throw new PrinterMalfunctionException(loggingMessages.getString(printerSpecificMessage) +
                                                        " Verify printer connection, configuration and settings.",
                                                        PrinterMalfunctionException.PRINTER_UNKNOWN_FAILURE);
              }
          }
        }
    }


    /**
     * method to send partial label
     * @param theMap to send to printer
     */
    @Override
    void sendPartLabel(Map theMap)
    {
        Boolean haveImagesChanged = (Boolean)theMap.get(MODIFIED_IMAGE_NODE);

        //Label's have pasted images, print whole label; so does a quantity the stored format lacks
        if (haveImagesChanged == true || this.quantityOfLabels > 1
            || currentLabelFormatString.indexOf(getLabelQuantity()) < 0) {
            sendWholeLabel();
            return;
        }

        graphicsImageData = "";
        graphicsImageDataMap.clear();

        ArrayList modifiedTextPositions = (ArrayList)theMap.get(MODIFIED_TEXT_NODES);

        for(Iterator textIterator = modifiedTextPositions.iterator(); textIterator.hasNext();)
        {
            textIndex = ((Integer) textIterator.next()).intValue();
            addBitmapLabelText(((TextNode)textDataNodeArray.get(textIndex)), ((String)graphicsImageNameArray.get(textIndex)));
        }

        try
        {
            Logger.getInstance().captureTimingMsg("Native317LabelPrinter:sendPartLabel: Calling sendGraphics");
            // If we are sending graphics with another thread, wait until done.
            while(sendGraphicLock) {try{Thread.sleep(1);}catch(Exception eee) {}};
            sendGraphics();
            Logger.getInstance().captureTimingMsg("Native317LabelPrinter:sendPartLabel: Done sendGraphics");
            // replace the printer-font text in the stored label format
            int textstart=currentLabelFormatString.indexOf(START_FORMAT + DOT_SIZE) + (START_FORMAT + DOT_SIZE).length();
            currentLabelFormatString=currentLabelFormatString.replace(textstart,textDataLength,labelTextData);
            textDataLength=textstart + labelTextData.length();
            if (currentBarcodeData.length() > 15) {
                // replace the barcodes in the stored label format, up to the end of its barcode records
                int currentbarcodestart=currentLabelFormatString.toString().indexOf(currentBarcodeData.substring(0,14));
                if (currentbarcodestart>0) {
                    int currentbarcodeend=currentLabelFormatString.indexOf("\r" + SET_DATAFIELDS_AS_REPLACEABLE, currentbarcodestart) + 1;
                    currentLabelFormatString=currentLabelFormatString.replace(currentbarcodestart,currentbarcodeend,currentBarcodeData);
                }
            }
            theSerialDriver.write(currentLabelFormatString.toString());
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        initDataContainers();
    }

    /**
     * method to send label to printer to print
     * @param theLabel to be formatted and sent
     */
    @Override
    public void sendLabel(PrintableLabel theLabel) throws PrinterMalfunctionException, LabelNotTakenException, LowStockException
    {
        preFormatPriceLabelFlag = false;
        if(stock2printOn == null)
            throw new NullPointerException(exceptionMessages.getString("except_AbstractLabelPrinter_stock"));

        // Only check the printer connection here
        checkConnectivityOnly = true;
        checkForPrinterErrors();

        checkConnectivityOnly = false;

        Logger.getInstance().captureTimingMsg("Native317LabelPrinter:sendLabel: Calling formatLabel");
        formatLabel(theLabel);

        Logger.getInstance().captureTimingMsg("Native317LabelPrinter:sendLabel: Done formatLabel");
        label2print = theLabel;

        Logger.getInstance().captureTimingMsg("Native317LabelPrinter:sendLabel: Calling sendWholeLabel");
        sendWholeLabel();
        Logger.getInstance().captureTimingMsg("Native317LabelPrinter:sendLabel: Done sendWholeLabel");
    }

    /**
     * method to  Send label to printer to hold in memory for immediate printing
     * @param theLabel to be formatted
     */
    @Override
    public void cacheLabel(PrintableLabel theLabel) throws PrinterMalfunctionException,
        LabelNotTakenException, LowStockException
    {
	    sendLabel(theLabel);
    }

    // method to build the start of the label format
    StringBuffer formatStartOfLabel(StringBuffer labelString) {

        labelString.append(ENABLE_FEEDBACK);

	    if (printerName.equals("BottomPrinter"))
	        labelString.append(getLabelCommand_STX_z());
	    if (stock2printOn.isContinuous())
            labelString.append(getLabelCommand_STX_c());
        else
            labelString.append(getLabelCommand_STX_c0000());
        labelString.append(getLabelCommand_STX_M());

        labelString.append(getLabelCommand_STX_O());
        labelString.append(getLabelCommand_STX_f());
        labelString.append(getLabelCommand_STX_V());
        labelString.append(START_FORMAT);
        labelString.append(DOT_SIZE);
        return labelString;

    }

    // method to Send complete label to printer to print
    @Override
    void sendWholeLabel()
    {
        sendWholeLabelDone = false;
        StringBuffer theLabelString = new StringBuffer(METRIC_MODE);
        theLabelString = formatStartOfLabel(theLabelString);
        theLabelString.append(labelTextData);
        textDataLength = theLabelString.length();
        theLabelString.append(SET_DATAFIELDS_AS_REPLACEABLE);
        theLabelString.append(barcodeData);
        theLabelString.append(SET_DATAFIELDS_AS_REPLACEABLE);
        theLabelString.append(graphicsImageData);
        theLabelString.append(SET_DATAFIELDS_AS_REPLACEABLE);
        theLabelString.append(graphicsData);
        theLabelString.append(SET_DATAFIELDS_AS_REPLACEABLE);
        theLabelString.append(getLabelQuantity());
        theLabelString.append(END_FORMAT);

        currentLabelFormatString=theLabelString;

        // Before sending new label, perform cancel printing to clear pending print jobs.
        cancelPrinting();

        try
        {
            Logger.getInstance().captureTimingMsg("Native317LabelPrinter:sendWholeLabel: Calling SerialDriver CLEAR_RAM_MEMORY");
            // Clear RAM before sending images followed by the label.
            theSerialDriver.write(CLEAR_RAM_MEMORY);

            Logger.getInstance().captureTimingMsg("Native317LabelPrinter:sendWholeLabel: Calling sendGraphics");
            // If we are sending graphics with another thread, wait until done.
            while(sendGraphicLock) {try{Thread.sleep(1);}catch(Exception eee) {}};
            sendGraphics();
            Logger.getInstance().captureTimingMsg("Native317LabelPrinter:sendPartLabel: Done sendGraphics");
            theSerialDriver.write(theLabelString.toString());
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        initDataContainers();
        sendWholeLabelDone = true;
    }

    /** method to send graphics data to printer */
    private synchronized void sendGraphics()
    {
        while(sendGraphicLock) {try{Thread.sleep(1);}catch(Exception eee) {}};
        sendGraphicLock = true;

        // Only send graphics that are not cached in the printer already
        List theList = theGraphicsList;
        ArrayList removeList = new ArrayList();
        String imageName = "";

        //Verify graphics not already in printer memory store
        Iterator i = graphicsImageDataMap.entrySet().iterator();
        //first loop through graphics hashmap

        if(theList != null)
        {
            while (i.hasNext())
            {
                imageName = ((Map.Entry)i.next()).getKey().toString();

                //loop through cache graphics list
                for (int j=0; j < theList.size(); j++)
                {
                    String theData = theList.get(j).toString();

                    if (imageName.equals(theData))
                        removeList.add(theData);
                }
            }
        }
        if (removeList != null)
        {
            for (int k=0; k < removeList.size(); k++)
                graphicsImageDataMap.remove(removeList.get(k));
        }

        Logger.getInstance().captureTimingMsg("Native317LabelPrinter:sendGraphics: Calling sendImageData");
        sendImageData(INPUT_GRAPHICS_IMAGE_RAM, graphicsImageDataMap);
        Logger.getInstance().captureTimingMsg("Native317LabelPrinter:sendGraphics: Done sendImageData");
        sendGraphicLock = false;
    }

    // Method to print the label
    @Override
    void printLabel()
    {
        try
        {
            setSensorBlocked(true);
            theSerialDriver.write(PRINT_LABEL);
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
    }

private String getLabelQuantity()
    {
        // Override label quantity if greater than 9999.
        if (quantityOfLabels > 9999)
          this.quantityOfLabels = 1;

        return new String(LABEL_QUANTITY + insertZeros(quantityOfLabels, DIGITS_4) + "\r");
    }

    /**
     * method to Send Label Image Data to Label Printer
     * @param memoryBlock command selecting the memory to store the images in
     * @param theList image names mapped to image data
     */
    private void sendImageData(String memoryBlock, Map theList)
    {
        // Wait while another thread is writing image data to the serial port.
	    while (sendImageDataLock);
	    sendImageDataLock = true;

        try
        {
            Iterator i = theList.entrySet().iterator();
            String theImageName = null;
            byte[] theImageData = null;
            while (i.hasNext())
            {
                Map.Entry theEntry = (Map.Entry)i.next();
                theImageName = (String)theEntry.getKey();
                theImageData = (byte[])theEntry.getValue();

                if (theImageData != null && theImageData.length > 0)
                {
                    theSerialDriver.write(memoryBlock + theImageName + "\r");
                    theSerialDriver.writeBytes(theImageData);
                    if(memoryBlock.equals(INPUT_GRAPHICS_IMAGE_FLASH)) {
                        TestFlashMemoryBlock cmd = new TestFlashMemoryBlock();

                        try
                        {
                            theSerialDriver.sendCommand(cmd);
                        }
                        catch (IOException e)
                        {
		    		        sendImageDataLock = false;
                            e.printStackTrace();
                        }
                        catch(NoResponseFromDeviceException ex)
                        {

		    		        sendImageDataLock = false;

                            String printerSpecificMessage = getPrinterSpecificNoResponseMessage();
                            Logger.getInstance().log(40, 30,
                                "sendImageData(): " + loggingMessages.getString(printerSpecificMessage) + ex.getMessage());

                        }
                    }
                }
            }
        }
        catch(IOException ex)
        {
	    sendImageDataLock = false;
            ex.printStackTrace();
        }
	    sendImageDataLock = false;
    }

    /** method to Initialize the containers holding the Label data fields */
    private void initDataContainers()
    {
        labelTextData = "";
        barcodeData = "";
        graphicsData = "";
        graphicsImageData = "";
        gnumber=0;
        barcodeDataArraycount=0;
        textDataArray.clear();
        textDataNodeArray.clear();
        graphicsImageNameArray.clear();
        barcodeDataArray.clear();
	    graphicsImageDataMap.clear();
    }

    /**
     * Method for metric command Feed mode and Form width command.
     * @return label length, gap length
     */
    private String getLabelCommand_STX_M()
    {
        return new String(STX + "M" + insertZeros(this.stock2printOn.getGapLength() + this.stock2printOn.getLabelLength(), DIGITS_4) + "\r");
    }

    private String getLabelCommand_STX_z()
    //command z sets conveyor speed
    {
	return new String(STX + "z" + insertZeros(this.conveyorSpeed*2/10, DIGITS_3) + "\r");
    }
    private String getLabelCommand_STX_z000()
    //command z000 sets conveyor speed to 0
    {
	return new String(STX + "z000\r");
    }

    private String getLabelCommand_STX_c() {
        return new String(STX + "c" + insertZeros((this.stock2printOn.getGapLength() + this.stock2printOn.getLabelLength()), DIGITS_4) + "\r");
    }

    private String getLabelCommand_STX_c0000() {
        return new String(STX + "c0000" + "\r");
    }

    private String getLabelCommand_STX_O() {
	return new String(STX + "O" + insertZeros(this.stock2printOn.getImageOffset(), DIGITS_4) + "\r");
    }

    private String getLabelCommand_STX_f() {
        return new String(STX + "f" + insertZeros(this.stock2printOn.getPeelOffLength(), DIGITS_3) + "\r");
    }

    private String getLabelCommand_STX_V() {
        String labelSettings = "";
        int forwardMode = 0;
        int mediaSize = 0;

        if (this.getStock().isStripped())
            forwardMode = 1;

        if (this.stock2printOn.getLabelWidth() < 450)
        {
            mediaSize = 0;
        }
        else if (this.stock2printOn.getLabelWidth() < 700)
        {
            mediaSize = 1;
        }
        else
        {
            mediaSize = 2;
        }
       labelSettings = STX + "V" + forwardMode + mediaSize + insertZeros(this.stock2printOn.getLabelLength(), DIGITS_4) + insertZeros(this.stock2printOn.getGapLength(), DIGITS_3) +"\r";

        return labelSettings;
    }


    // Method for Cancel all printing jobs command
    @Override
    public void cancelPrinting()
    {
        try
        {
            theSerialDriver.write(CANCEL_PRINTING);
        }
        catch(IOException ex)
        {
            Logger.getInstance().log(ex);
        }
    }

    /**
     * Method to feed blank label to take out erroneous label data
     */
    @Override
    void feedBlankLabel()
    {
        StringBuffer theLabelString = new StringBuffer(METRIC_MODE + ENABLE_FEEDBACK);

        if (stock2printOn.isContinuous())
            theLabelString.append(getLabelCommand_STX_c());
        else
            theLabelString.append(getLabelCommand_STX_c0000());
        theLabelString.append(getLabelCommand_STX_M()); // Need these for gap advance to occur for null labels
        theLabelString.append(getLabelCommand_STX_O());
        theLabelString.append(getLabelCommand_STX_f());
        theLabelString.append(getLabelCommand_STX_V());
        theLabelString.append(START_FORMAT);
        theLabelString.append(DOT_SIZE);
        theLabelString.append(END_FORMAT);
        theLabelString.append(PRINT_LABEL);
        try
        {
            label2print = null;
            theSerialDriver.write(theLabelString.toString());

            Logger.getInstance().captureTimingMsg("Native317LabelPrinter:feedBlankLabel: Calling SerialDriver CLEAR_RAM_MEMORY");
            theSerialDriver.write(CLEAR_RAM_MEMORY);
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
   }

    /**
     * Method to format Text String
     * @param originalString string to be padded
     * @param maxDigits length to pad to
     * @param justification 0 left, 1 centered, 2 right
     * @return formatted string
     */
    public String formatText(String originalString, int maxDigits, int justification)
    {
       String formattedString = "";
       int originalLength = originalString.length();

       if(originalLength < maxDigits)
       {
           //if justification is centered
           if(justification == TextNode.CENTER_TEXT)
           {
               for(int j = 0; j < (maxDigits - originalLength)/2; j++)
                   formattedString += " ";

               if(((maxDigits - originalLength) % 2) == 1)
                   return (formattedString += " " + originalString + formattedString);
               else
                   return(formattedString += originalString + formattedString);
           }

           for(int j = 0; j < maxDigits - originalLength; j++)
               formattedString += " ";

           //if justification is right
           if(justification == TextNode.RIGHT_TEXT)
               return(formattedString += originalString);
           else if(justification == TextNode.LEFT_TEXT)
               return(originalString += formattedString);
       }

       return originalString;
    }

    /**
     * Gets the name of this printer.
     * @return name of this printer
     */
    public String getPrinterName()
    {
        return printerName;
    }


    /**
     * Get flag indicating whether formatting should be skipped
     * due to pre-formatting.
     */
    public boolean getPreFormatPriceLabelFlag()
    {
	      return preFormatPriceLabelFlag;
    }

    /**
     * Set flag to indicate whether formatting should be skipped
     * due to pre-formatting.
     * @param flag flag boolean
     */
    public void setPreFormatPriceLabelFlag(boolean flag)
    {
        preFormatPriceLabelFlag = flag;
    }

    /**
     * Formats the label ahead of printing, once per label.
     * @param theLabelFormat the label to be pre-formatted.
     */
    public void preFormatLabel(PrintableLabel theLabelFormat)
    {
      if(preFormatPriceLabelFlag)
      {
          if (FieldTrace.Pkg)
              System.out.println(printerName + ": preFormatLabel(true) was already called for this label, return");
	        return;
      }

      formatLabel(theLabelFormat);
      if (FieldTrace.Pkg)
          System.out.println(printerName + ": preFormatLabel(): formatLabel() completed - set preFormatPriceLabelFlag = true");
      preFormatPriceLabelFlag = true;
    }

    /**
     * Format the fields of the label into printer commands
     * @param theLabelFormat the label to be formatted
     */
    @Override
    public void formatLabel(PrintableLabel theLabelFormat)
    {
      if(preFormatPriceLabelFlag)
      {
          // The label has already been formatted; skip formatting once
          // and reset the flag for the next label.
          if (FieldTrace.Pkg)
              System.out.println(printerName + ": formatLabel(): label was already pre-formatted - set preFormatPriceLabelFlag = false for next label.");
          preFormatPriceLabelFlag = false;
          return;
      }

      // Pre-formatting was not previously done so format the label now.
      if (FieldTrace.Pkg)
          System.out.println(printerName + ": formatLabel(): pre-Formating NOT previously done - format the label now.");

        // Add formatting of each line item to labeldata variable.
        for(Iterator labelFieldsIterator = theLabelFormat.getFields().iterator(); labelFieldsIterator.hasNext();)
        {
            FieldNode theLabelField = (FieldNode) labelFieldsIterator.next();
            // Filter for invisible fields
            if(!theLabelField.isVisible())
                continue;

            // check if the field is barcode
            if (theLabelField instanceof BarcodeNode)
            {
                try
                {
                    addBarcodeField((BarcodeNode)theLabelField);
                }
                catch(Exception ex)
                {
                    // Skip a barcode that cannot be formatted
                }
            }
            else if (theLabelField instanceof TextNode)
            {
                TextNode tn = (TextNode)theLabelField;

                if (tn.canUsePrinterFonts()) {
                   // Use printer fonts, otherwise render the text as a bitmap image
                   addPrinterLabelText(tn);
                } else {
                   addLabelText(tn);
                }
            }
            // Check if this is an image
            else if (theLabelField instanceof ImageNode)
            {
                // Process images
                addGraphicsImage((ImageNode)theLabelField);
            }
            // Check if this is a graphic
            else if (theLabelField instanceof GraphicsNode) {
                addGraphics((GraphicsNode) theLabelField);
            }
        }
    }

    private static FieldTrace fieldTrace = null;

    void addBitmapLabelText(TextNode theLabelText, String name) {

		LabelBitmap lb = new LabelBitmap(50,50);

		int paragraphStart = 0;
		int paragraphEnd = 0;
		LineBreakMeasurer lineMeasurer = null;

        	int left = 0;
        	int top = 0;
        int preservedTop,preservedLeft;

		Font font=new Font(theLabelText.getFontName(),theLabelText.getFontStyle(),theLabelText.getFontSize());
		attributemap.put(TextAttribute.FONT,font);
		Graphics2D g2 = lb.getGraphics2D();
        	FontMetrics fm = g2.getFontMetrics(font);

		StringBuffer buffer = new StringBuffer(new String(theLabelText.getData()));

		int width = mmToPixDim(theLabelText.getWidthMM(fm));
		int height = theLabelText.getHeight()*fm.getHeight();

		if (width<=0) width=1;
		if (height<=0) height=1;

        	if (theLabelText.getDirection()==TextNode.HORIZONTAL_DIRECTION) {
	        	lb = new LabelBitmap(width,height);
			lb.addGraphicFilledRectangle(0,0,width, height);
        	} else {
	        	lb = new LabelBitmap(height,width);
			lb.addGraphicFilledRectangle(0,0,height,width);
			top=width;
		}
		preservedTop = top;
		preservedLeft = left;

		textDataArray.add(buffer.toString());
		textDataNodeArray.add(theLabelText);
		for(int lineIndex=0; lineIndex<theLabelText.getHeight(); lineIndex++){
			String theLine = "  ";
			StringTokenizer st=new StringTokenizer(buffer.toString(), "\n", false);
			top=preservedTop;
			left=preservedLeft;
			if(st.hasMoreTokens()){
				theLine = st.nextToken();

				if(buffer.length()>0)
				{
					AttributedString as=new
					AttributedString(buffer.toString(),attributemap);
					AttributedCharacterIterator paragraph = as.getIterator();
					paragraphStart = paragraph.getBeginIndex();
					paragraphEnd = paragraph.getEndIndex();
					lineMeasurer = new LineBreakMeasurer(paragraph, new FontRenderContext(null, false, false));
				}
				else
					lineMeasurer = null;

				// Wrap lines that do not fit into the field width
				if (lineMeasurer!=null && lineMeasurer.getPosition() < paragraphEnd) {
					TextLayout layout = lineMeasurer.nextLayout(width);
					if (theLine.length() > layout.getCharacterCount()) {
						theLine = buffer.substring(0,layout.getCharacterCount());
						buffer.delete(0,layout.getCharacterCount());
					} else {
						if(st.hasMoreTokens())
				    			buffer.delete(0,theLine.length()+1);
						else
							buffer.delete(0,theLine.length());
			    		}
				}

				if(theLabelText.getHorizontalJustification() == TextNode.CENTER_TEXT)
				{
					int diff = (mmToPixDim(theLabelText.getWidthMM(fm))-fm.stringWidth(theLine))/2;
					if (theLabelText.getDirection()==TextNode.HORIZONTAL_DIRECTION)
		    				left += diff;
		    			else
						top -= diff;
				}
				else if (theLabelText.getHorizontalJustification() == TextNode.RIGHT_TEXT)
				{
					int diff = mmToPixDim(theLabelText.getWidthMM(fm))-fm.stringWidth(theLine);
					if (theLabelText.getDirection()==TextNode.HORIZONTAL_DIRECTION)
						left +=diff;
					else
					top -=diff;
				}

        			int outx=0,outy=0;
        			if (theLabelText.getDirection()==TextNode.HORIZONTAL_DIRECTION) {
        				outy=(lineIndex*fm.getHeight()) + (int)(fm.getAscent()*.80f);
        				outx=left;
        			} else {
					outy=top;
        				outx=(lineIndex*fm.getHeight()) + (int)(fm.getAscent()*.80f);
        			}
        			theLine.trim();
        			if (theLine.trim().length()==0) continue;

        			lb.addText(theLine,outx,outy,theLabelText.getDirection(),1,font);
			}
		}
		String imageNameFormatted = formatText(name,GRAPHICS_IMAGE_MAX_DIGITS,0);
		graphicsImageNameArray.add(name);

if (theLabelText.getDirection()==TextNode.HORIZONTAL_DIRECTION) {
	// bitmap text position is measured from the bottom of the label
	int outy=this.stock2printOn.getLabelLength()-theLabelText.getTopPosition()-theLabelText.getHeight()*pixToMMDim(fm.getHeight());
	if (outy<0) outy = 0;  //handle long description on short labels
		graphicsImageData += "1" + "Y11000" + insertZeros(outy, DIGITS_4) + insertZeros(theLabelText.getLeftPosition(), DIGITS_4) + imageNameFormatted + "\r" + SET_DATAFIELDS_AS_REPLACEABLE;
} else {
		int outy=this.stock2printOn.getLabelLength()-theLabelText.getTopPosition();
		if (outy<0) outy = 0;
		graphicsImageData += "1" + "Y11000" + insertZeros(outy, DIGITS_4) + insertZeros(theLabelText.getLeftPosition(), DIGITS_4) + imageNameFormatted + "\r" + SET_DATAFIELDS_AS_REPLACEABLE;
}

		byte[] imageData = lb.getBitmap();
		ByteArrayOutputStream baos = new ByteArrayOutputStream(imageData.length+100);
		BMPEncodeParam bmpep = new BMPEncodeParam();
		bmpep.setCompressed(true);
		BMPImageEncoder bmpie = new BMPImageEncoder(baos,bmpep);
		try { bmpie.encode(lb.getImage());} catch (IOException ioe) { ioe.printStackTrace();}
		graphicsImageDataMap.put(imageNameFormatted, baos.toByteArray());
	}


	@Override
	void addLabelText(TextNode theLabelText)
	{
          addBitmapLabelText(theLabelText, "sample" + gnumber);

          gnumber ++;
	}  // end of method

    int mapFontSize(int fontSize){

        int fontIndex;

        if (fontSize <= 16)
            fontIndex = 11;
        else if (fontSize <= 19)
            fontIndex = 12;
        else if ( fontSize <= 22)
            fontIndex = 13;
        else if (fontSize <= 25)
            fontIndex = 14;
        else if (fontSize <= 28)
            fontIndex = 15;
        else
            fontIndex = 16; /* treat as largest size */

        return fontIndex;
    }

	// Adds a text field printed with the printer's built-in fonts
	void addPrinterLabelText(TextNode theLabelText)
	{
        // strip carriage returns from the text field data
        StringBuffer buffer = new StringBuffer();
        String theLabelTextString = new String(theLabelText.getData());
        char [] array = theLabelTextString.toCharArray();
        for(int i=0;i < theLabelTextString.length();i++)
        {
           if (array[i] != '\r')
           {
              buffer.append(array[i]);
           }
        }

        StringTokenizer st=new StringTokenizer(buffer.toString(), "\n", false);


        String theLine;
        int outx=0,outy=0;
        int labelStart = this.stock2printOn.getLabelLength();

        int top = theLabelText.getTopPosition();
        int left = theLabelText.getLeftPosition();
        int height = theLabelText.getHeight();
        int font = theLabelText.getFont();

        int width = ((theLabelText.getWidth()) < MAX_LINE_SIZE ) ? theLabelText.getWidth() : MAX_LINE_SIZE;

        for(int i = 1; i <= height; i++)
        {

            theLine = "  ";
            if(st.hasMoreTokens())
                theLine = st.nextToken();

            // A single row that is longer than the width is printed as asterisks.
            if((height == 1) && (theLine.length() > width))
            {
                StringBuffer outData = new StringBuffer(width);
                for(int cnt=width;cnt >0 ;cnt--)
                {
                    outData.append("*");
                }
                theLine = outData.toString();
            }

            theLine = formatText(theLine, width, theLabelText.getHorizontalJustification());

            if(theLabelText.getDirection() == TextNode.HORIZONTAL_DIRECTION)
            {
                outy = labelStart - top - getFontHeight(i, font);
                outx = left;
            }
            else
            {
                outy = labelStart - top;
                outx = left + getFontHeight(i, font);
            }

            if( outy <= 0)
                outy = outy + this.stock2printOn.getLabelLength() + this.stock2printOn.getGapLength();

            String initialChar;

            if(theLabelText.getDirection() == TextNode.HORIZONTAL_DIRECTION) {
                initialChar = "1";
            } else {
                initialChar = "4";
            }

            int fontIndex = mapFontSize(theLabelText.getFontSize());

            labelTextData += initialChar + getFontCharacter(fontIndex) + "11000" + insertZeros(outy, DIGITS_4) + insertZeros(outx, DIGITS_4) + theLine + "\r";
            textDataArray.add(theLine);
        }
	}  // end of method

    @Override
    void addBarcodeField(BarcodeNode theBarcode) throws InvalidBarcodeDataException
		{

        if(theBarcode.getType() == BarcodeNode.TYPE_RSS)
        {
            // RSS barcodes are sent as a graphic image
            label2print = null;
            RSSBarcodeImage theImage = new RSSBarcodeImage(theBarcode);
            addGraphicsImage(theImage);
            currentbarcodeType=2;
        }
        else {
            int outx=0,outy=0;
            int labelStart = this.stock2printOn.getLabelLength();

        int top = theBarcode.getTopPosition();
        int left = theBarcode.getLeftPosition();
        int height = theBarcode.getHeight();
        int font = theBarcode.getFont();

        if(theBarcode.getDirection() == TextNode.HORIZONTAL_DIRECTION)
        {
            outy = labelStart - top - height;
            outx = left;
            barcodeData += "1";
        }
        else
        {
            outy = labelStart - top;
            outx = left + height;
            barcodeData += "4";
        }

        // Translate the barcode types to 317 barcode types
        if(theBarcode.getType() == BarcodeNode.TYPE_UPC)
        {
            barcodeData += "B22";
            currentbarcodeType=0;
        }
        else if(theBarcode.getType() == BarcodeNode.TYPE_EAN)
        {
            barcodeData += "F22";
            currentbarcodeType=1;
        }
        else if(theBarcode.getType() == BarcodeNode.TYPE_ITF)
        {
            barcodeData += "D52";
            currentbarcodeType=3;
        }

        String theData = new String(theBarcode.getData());

        // Use insertZeroes() to make left reference 4 digits
        barcodeData += insertZeros(height, DIGITS_3) + insertZeros(outy, DIGITS_4) + insertZeros(outx, DIGITS_4) + theData + "\r";
        barcodeDataArray.add(theData);
        barcodeDataArraycount++;
        currentBarcodeData=barcodeData;
        }
    }

		@Override
		void addGraphics(GraphicsNode theGraphics)
		{
			int xStart = theGraphics.getLeftPosition();
			int yStart = stock2printOn.getLabelLength() - theGraphics.getTopPosition() - theGraphics.getHeight() + 1;

			switch (theGraphics.getType())
			{
				case GraphicsNode.G_HORIZONTAL_LINE: // horizontal line
					drawGraphic(xStart, yStart + theGraphics.getHeight(), theGraphics.getWidth(), 1);
				break;

				case GraphicsNode.G_VERTICAL_LINE: // vertical line
					drawGraphic(xStart, yStart, 1, theGraphics.getHeight());
				break;

				case GraphicsNode.G_BOX: // box
					drawGraphic(xStart, yStart, 1, theGraphics.getHeight());
					drawGraphic(xStart + theGraphics.getWidth(), yStart, 1, theGraphics.getHeight());
					drawGraphic(xStart, yStart, theGraphics.getWidth(), 1);
					drawGraphic(xStart, yStart  + theGraphics.getHeight(), theGraphics.getWidth(), 1);
				break;

				case GraphicsNode.G_FILLED_BOX: // filled box
					drawGraphic(xStart, yStart, theGraphics.getWidth(), theGraphics.getHeight());
				break;
			}
		}

	/**
	* method to handle drawing boxes that are too wide to fit
	* on the label
	*/
	private void drawGraphic(int xStart, int yStart, int width, int height)
	{
		int outx=0,outy=0;

      if (yStart>this.stock2printOn.getLabelLength() || xStart > this.stock2printOn.getLabelWidth())
			return;

		if (yStart<0) {
			height += yStart;
			yStart = 0;
		}

		if (xStart<0) {
			width += xStart;
			xStart = 0;
		}

      if (yStart+height > this.stock2printOn.getLabelLength())
      height = (this.stock2printOn.getLabelLength() - yStart);

      if (xStart+width > this.stock2printOn.getLabelWidth())
      width = (this.stock2printOn.getLabelWidth() - xStart);

		int localWidth = width;

		outx = xStart;
		if (yStart<0) {
			while (localWidth>0) {

				int subWidth = localWidth;
				if (subWidth>999) subWidth = 999;

                outy = yStart + this.stock2printOn.getLabelLength() + this.stock2printOn.getLabelLength();

				int localHeight = height < (-yStart)? height : (-yStart);
				while (localHeight>0) {
					int subHeight = localHeight;
					if (subHeight>999) subHeight=999;

                    graphicsData += "1" + "X11000" + insertZeros(outy, DIGITS_4) + insertZeros(outx, DIGITS_4) + "L" + insertZeros(subWidth, DIGITS_3) + insertZeros(subHeight, DIGITS_3) + "\r";
					localHeight -= subHeight;
					outy += subHeight;
				}
				outx += subWidth;
				localWidth -= subWidth;
			}

			//adjust for printing the rest from top
			localWidth = width;
			outx = xStart;
			height = height+yStart;
			yStart = 0;
		}

		//normal full height, split into pieces of at most 999
		while (localWidth>0) {
			int subWidth = localWidth;
			if (subWidth>999) subWidth = 999;

			outy = yStart;
			int localHeight = height;
			while (localHeight>0) {
				int subHeight = localHeight;
				if (subHeight>999) subHeight = 999;

				graphicsData += "1" + "X11000" + insertZeros(outy, DIGITS_4) + insertZeros(outx, DIGITS_4) + "L" + insertZeros(subWidth, DIGITS_3) + insertZeros(subHeight, DIGITS_3) + "\r";
				localHeight -= subHeight;
				outy += subHeight;
			}
			outx += subWidth;
			localWidth -= subWidth;
		}

	}

    @Override
    public void reflashPrinter(Map theList2Send) {
		try {
			theSerialDriver.write(CLEAR_FLASH_MEMORY);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		cachedGraphicImages = (HashMap)formatImageKeyNames(theList2Send);

		sendImageData(INPUT_GRAPHICS_IMAGE_FLASH, cachedGraphicImages);
	}

    public void sendGraphicImages(Map theList2Send)
    {
        //Ask printer for list of current stored graphic images

        GetListOfStoredGraphicImages cmd = new GetListOfStoredGraphicImages();

        try
        {
            theSerialDriver.sendCommand(cmd);

	     }catch (IOException e)
	      {
	         e.printStackTrace();
	      }
        catch(NoResponseFromDeviceException ex)
        {
            String printerSpecificMessage = getPrinterSpecificNoResponseMessage();
            Logger.getInstance().log(40, 30,
                "sendGraphicImages(): " + loggingMessages.getString(printerSpecificMessage) + ex.getMessage());
        }

        List printerCache = cmd.getList();

        cachedGraphicImages = (HashMap)formatImageKeyNames(theList2Send);

        if(printerCache.isEmpty())
        {
            try
            {
                theSerialDriver.write(CLEAR_FLASH_MEMORY);
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
            }
            sendImageData(INPUT_GRAPHICS_IMAGE_FLASH, cachedGraphicImages);
        }
        else
        {
            String gKey = "";
            HashMap addedImages = new HashMap();

            Iterator i = cachedGraphicImages.entrySet().iterator();

            //loop through list to send to printer
            while (i.hasNext())
            {
                boolean found = false;
                Map.Entry theEntry = (Map.Entry)i.next();
                gKey = theEntry.getKey().toString();

                //loop through printer cache
                for (int j=0; j < printerCache.size(); j++)
                {
                    String theData = printerCache.get(j).toString();

                    if (gKey.equals(theData))
                    {
                        found = true;
                        break;
                    }//end if
                }//end inner for loop

                //did not find in printer cache
                if(!found)
                {
                    byte[] imageData = ((byte[])(theEntry.getValue()));
                    addedImages.put(gKey, imageData);
                }
            }//end outer loop
            sendImageData(INPUT_GRAPHICS_IMAGE_FLASH, addedImages);
        } //end else

        //Now update graphics list
        getImageList();
	}

    private void getImageList()
    {
        GetListOfStoredGraphicImages cmd = new GetListOfStoredGraphicImages();

        try
        {
            theSerialDriver.sendCommand(cmd);
        }
        catch (IOException e)
        {
             e.printStackTrace();
        }
        catch(NoResponseFromDeviceException ex)
        {
            Logger.getInstance().log(40, 30,
                "getImageList(): The " + printerName +  " is not responding (waited " +
                                             cmd.getCommandTimeout() + " ms). " + ex.getMessage());
        }

        theGraphicsList = cmd.getList();
    }

    private Map formatImageKeyNames(Map theList2Send) {

		HashMap newMap = new HashMap();

		if (theList2Send instanceof HashMap) {

            Iterator i = theList2Send.entrySet().iterator();
            while (i.hasNext())
            {
                Map.Entry theEntry = (Map.Entry)i.next();
                String imageNameFull, imageNameFormatted="";
                imageNameFull = theEntry.getKey().toString();

		        if ((imageNameFull.length() >= GRAPHICS_IMAGE_MAX_DIGITS))
		        {
			        imageNameFormatted = imageNameFull.substring(0, GRAPHICS_IMAGE_MAX_DIGITS);
			        newMap.put(imageNameFormatted, theEntry.getValue());

		        }
		        else
		        {
            		imageNameFormatted = formatText(imageNameFull, GRAPHICS_IMAGE_MAX_DIGITS, 0);
			        newMap.put(imageNameFormatted, theEntry.getValue());

			    }
            }
		}

		return newMap;
	}

    /**
     * Method to add a Graphics Image data field
     * @param theGraphicsImage data field object
     */
    @Override
    void addGraphicsImage(ImageNode theGraphicsImage)
    {
        int labelStart = this.stock2printOn.getLabelLength();
        int top = theGraphicsImage.getTopPosition();
        int left = theGraphicsImage.getLeftPosition();
        int height = this.mmToPixDim(theGraphicsImage.getHeight());
        int width = this.mmToPixDim(theGraphicsImage.getWidth());
        int forw = this.stock2printOn.getImageOffset();

        if(width <= 0 || height <= 0)
            return;

        // Image names sent to the printer are padded or cut to 16 characters

	    LabelBitmap tempLB = new LabelBitmap(width,height);

	    int outx = left;
        int outy = 0;

	    String imageNameFormatted="";
	    if (theGraphicsImage.getLFGraphicName() != null)
	    {
    		outy=labelStart-top - theGraphicsImage.getHeight();

	    	if (outy<0) outy = 0;

	    	if(theGraphicsImage.getLFGraphicName().length() >= GRAPHICS_IMAGE_MAX_DIGITS)
	    	{
	    		imageNameFormatted = theGraphicsImage.getLFGraphicName().substring(0, GRAPHICS_IMAGE_MAX_DIGITS);
	    	}
	    	else
	    	{
	    		imageNameFormatted = formatText(theGraphicsImage.getLFGraphicName(), GRAPHICS_IMAGE_MAX_DIGITS, 0);
	    	}

	    	graphicsImageData += "1" + "Y11000" + insertZeros(outy, DIGITS_4) + insertZeros(outx, DIGITS_4) + imageNameFormatted + "\r";

	    	tempLB.addGraphicImage(theGraphicsImage.getLFGraphicName(),0,0);

        	    	byte[] imageData = tempLB.getBitmap();
        	    	ByteArrayOutputStream baos = new ByteArrayOutputStream(imageData.length+100);
        	    	BMPEncodeParam bmpep = new BMPEncodeParam();
        	    	bmpep.setCompressed(true);
        	    	BMPImageEncoder bmpie = new BMPImageEncoder(baos,bmpep);
        	    	try { bmpie.encode(tempLB.getImage());} catch (IOException ioe) { ioe.printStackTrace();}
        	    	graphicsImageDataMap.put(imageNameFormatted, baos.toByteArray());

	    }
	    else
	    {

    		outy=labelStart-top - theGraphicsImage.getHeight();

    		if (outy<0) outy = 0;

	    	if(theGraphicsImage.getName().length() >= GRAPHICS_IMAGE_MAX_DIGITS)
		    {
			    imageNameFormatted = theGraphicsImage.getName().substring(0, GRAPHICS_IMAGE_MAX_DIGITS);
	    	}
	    	else
	    	{
	    		imageNameFormatted = formatText(theGraphicsImage.getName(), GRAPHICS_IMAGE_MAX_DIGITS, 0);
	    	}

	    	graphicsImageData += "1" + "Y11000" + insertZeros(outy, DIGITS_4) + insertZeros(outx, DIGITS_4) + imageNameFormatted + "\r";
	    	graphicsImageDataMap.put(imageNameFormatted, theGraphicsImage.getData());
	  }

    }

    /**
     * Method to format int number to STR format
     * @param num the number to be formatted
     * @param maxDigits int value of expected length
     * @return formatted string
     */
    private String insertZeros(int num, int maxDigits)
    {
        String originalNum = (new Integer(num)).toString();
        String formattedNum = "";
        int originalLength = originalNum.length();

        if(originalLength < maxDigits)
        {
            for(int j = 0; j < maxDigits - originalLength; j++)
                formattedNum += "0";

            formattedNum += num;
            return formattedNum;
        }

        return originalNum;
    }

  /**
   * Get the printer specific font character for a font type
   * @return string printer specific font character
   */
  private String getFontCharacter(int fontType)
      {
    return fontCharacters[fontType];
  }

    /**
     * Change conveyor speed of printer
     */
    @Override
    public void setConveyorSpeed(Double speed)
    {
        conveyorSpeed = (int)(speed.doubleValue() * 10);
    }

    /**
     * Method to get the conveyor speed of printer
     */
    @Override
    public Double getConveyorSpeed() {
        return new Double(conveyorSpeed*1.0/10);
    }

  /**
   * Method to reset conveyor speed to 0
   */
  public void conveyOnly()
  {
        if(printerName.equals("BottomPrinter")) {
                try {
              theSerialDriver.write(getLabelCommand_STX_z000());
            } catch(IOException ex) {
              ex.printStackTrace();
            }
        }
  }


  /**
   * reset the printer
   */
  @Override
  public void reset()
  {
        try
        {
            theSerialDriver.write(RESET_PRINTER);
        }
        catch(IOException ex)
        {
            Logger.getInstance().log(ex);
        }
    }

    /**
     * Method to get font height for computing vertical displacement
     * Place 0 values for any corresponding character fonts that are not alphanumeric.
     */
    @Override
    public int getFontHeight(int numberOfRows, int fontType)
    {
    return (int) (.5 + numberOfRows * fontHeights[fontType] + (numberOfRows - 1)*6);
    }

    /**
     * Reset printer parameters after a printer error.
     */
    void printerReset()
    {
        super.reset();

        label2print = null;

        try
        {
            theSerialDriver.write(ENABLE_FEEDBACK);
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Method prepare the printer to begin printing
     * Performs printer setup
     */
    public void setOnline() throws IllegalDeviceConfiguration, PortInUseException
    {
        boolean no_response = false;

        if (printerConfigured) {
            initDataContainers();


            if(!isOnline())
            {
                theSerialDriver.open();
                theSerialDriver.setAsyncHandler(new AsnycHandler(this));
            }

            // Try twice if the printer does not respond
            for (int i=0; i<2; i++) {

                if (isOnline()) {

                    try
                    {
                        GetPrinterSettings settings = new GetPrinterSettings();
                        this.theSerialDriver.sendCommand(settings);

                        // Enable printer status reporting
                        theSerialDriver.write(ENABLE_FEEDBACK);

                        if(settings.isError())
                        {
                            String matchError = settings.getErrorMessage();
                            Logger.getInstance().log(50, 30, matchError);
                            throw new IllegalDeviceConfiguration(matchError);
                        } else {
                            /* no need for loop */
                            return;
                        }
                    }
                    catch(NoResponseFromDeviceException ex)
                    {
                        no_response = true;

                        if (i > 0) {
                            String printerSpecificMessage = getPrinterSpecificNoResponseMessage();
			    String errorMessage = "setOnline(): " + loggingMessages.getString(printerSpecificMessage) +
                                                  exceptionMessages.getString("except_Native317_softSwitch");
                            Logger.getInstance().log(40, 30, errorMessage + "\n" + ex.getMessage());
                            throw new IllegalDeviceConfiguration(errorMessage);
                        }
                    }
                    catch(IOException ex)
                    {
                        throw new IllegalDeviceConfiguration(exceptionMessages.getString("except_Natvie317_enableFeedback") + ex.getMessage());
                    }
                }
                // Reset the printer after no response and wait 2 seconds
                // so the reset is done before the next try.
                if (no_response) {
                    no_response = false;

                    super.reset();

                    try {
                        Thread.sleep(2000);
                    }
                    catch (Exception ex) {}
                }
            }
        } //end if (printerConfigured)
    }

    /**
     * Method shutdown the printer
     */
    public void setOffline()
    {
        theSerialDriver.close();
    }


    /**
     * Method to check if printer online
     * @return status if online
     */
    public boolean isOnline()
    {
        if(theSerialDriver.isOpen())
            return true;
        else
            return false;
    }

  /**
   * Method to set COM port to be used
   * @param name of serial port
   */
    public void setSerialPort(String name) throws IllegalStateException
    {
        if(!isOnline())
            labelPrinterPort = name;
        else
            throw new IllegalStateException(exceptionMessages.getString("except_Native317_serialDevice"));
    }

  /**
   * Method to get serial port
   * @return serial port name
   */
    public String getSerialPort()
    {
        return labelPrinterPort;
    }

    public void setName(String name)
    {
        printerName = name;
    }

  /**
     * Method to get printer name
   * @return printer name
   */
    public String getName()
    {
            return printerName;
    }

    @Override
    public double getMaxPeelLength()
    {
      return 99.9;
    }

        private JFrame imageFrame = null;
        private JLabel imageLabel = null;

        private void showImage(Image image)
        {
                ImageIcon testImage = new ImageIcon(image, "Test Image");

                if(imageFrame == null) {
                        imageFrame = new JFrame("Showing Image");
                        imageLabel = new JLabel();
                        imageFrame.getContentPane().add("Center", imageLabel);
                }

                imageLabel.setIcon(testImage);
                imageFrame.pack();
                imageFrame.show();
                imageFrame.repaint();
        }


    /** RSS barcode passed to the printer as an image */
    public class RSSBarcodeImage implements ImageNode
    {
        private String RSS_BARCODE_IMAGE_NAME = "rss barcode";

        private int top;
        private int left;
        private int width;
        private int height;
        private byte[] data;
        private boolean visible;

        public RSSBarcodeImage(BarcodeNode theBarcode)
        {
            top = theBarcode.getTopPosition();
            left = theBarcode.getLeftPosition();
            width = theBarcode.getWidth();
            height = theBarcode.getHeight();
            data = theBarcode.getData();
            visible = theBarcode.isVisible();
        }

        public int getTopPosition()
        {
             return top;
        }

        public int getLeftPosition()
        {
            return left;
        }

        public int getWidth()
        {
            return width;
        }

        public int getHeight()
        {
            return height;
        }

        public byte[] getData()
        {
            return data;
        }

        public boolean isVisible()
        {
            return visible;
        }

        /* Should never use */
        @Override
        public boolean equals(Object obj)
        {
            return false;
        }

        public String getName()
        {
            return RSS_BARCODE_IMAGE_NAME;
        }

        public String getLFGraphicName()
        {
            return null;
        }
    }

	public void printContinue() {}


    @Override
    public void print(PrintableLabel theCurrentLabel) throws PrinterMalfunctionException,
            LabelNotTakenException, LowStockException, InvalidBarcodeDataException
    {
	    numPrinted = 0;

	    if(theCurrentLabel.isOkToPrint())
	    {
	      //check for valid quantity
	      if(theCurrentLabel.getQuantity() > 0)
          quantityOfLabels = theCurrentLabel.getQuantity();     // Save quantity of labels to quantityOfLabels
	      else
          quantityOfLabels = 1;

          // Make sure stock is loaded.
          if(stock2printOn == null)
		          throw new NullPointerException(exceptionMessages.getString("except_AbstractLabelPrinter_stock"));

	        ignoreLabelNotTaken = false;

          checkForPrinterErrors();

        ignoreLabelNotTaken = false;

  	    // Wait until a label being sent by another thread is done
  	    while(!sendWholeLabelDone);

  	    Logger.getInstance().captureTimingMsg("Native317LabelPrinter:print: Call formatLabel");

  	    formatLabel(theCurrentLabel);

  	    Logger.getInstance().captureTimingMsg("Native317LabelPrinter:print: Done formatLabel");

	if ((label2print != null) && (label2print.equals(theCurrentLabel)) &&
	    (!hasVisibilityChanged(theCurrentLabel)) && !fieldHeightsHaveChanged(theCurrentLabel, label2print))
	{
          Logger.getInstance().captureTimingMsg("Native317LabelPrinter:print: Start sendPartLabel");
        		// Send partial label (which fields are modified or not modified)
        		sendPartLabel(compareLabel(theCurrentLabel));
			Logger.getInstance().captureTimingMsg("Native317LabelPrinter:print: Done sendPartLabel");
		}
		else
		{
        		Logger.getInstance().captureTimingMsg("Native317LabelPrinter:Print: Start sendWholeLabel");
        		sendWholeLabel();
			Logger.getInstance().captureTimingMsg("Native317LabelPrinter:Print: Done sendWholeLabel");
        	}

        	label2print = theCurrentLabel;
        	printLabel();
		numPrinted = quantityOfLabels;
        }
    }

    /**
     * Finds the field in the current label that corresponds to the data field that
     * was in the cached labelfield array
     **/
    int findCurrentLabelArrayIndex(ArrayList currLabelTextArray, String data)
    {
        int index = 0;

        int uses317Fonts = 0;

        for(Iterator dataIterator = currLabelTextArray.iterator(); dataIterator.hasNext();)
        {
            FieldNode dataField = (FieldNode) dataIterator.next();
    	      String textData = new String(dataField.getData());

            if(textData.equals(data))
            {
               	// Index among the fields rendered as bitmaps
              	return (index - uses317Fonts);
			       }

            if (((TextNode)dataField).canUsePrinterFonts())
            {
                uses317Fonts++;
            	}

            index++;
        }

        // no match found
        return -1;
    }

    // method to Compare current label to label2print and determine which fields have changed
    @Override
    protected Map compareLabel(PrintableLabel theCurrentLabel)
    {
        Map cachedLabelArray = labelToFieldNodeArrays(label2print);

        Map currentLabelArray = labelToFieldNodeArrays(theCurrentLabel);

        ArrayList cachedTextArray = (ArrayList)cachedLabelArray.get(MODIFIED_TEXT_NODES);
        ArrayList cachedBarcodeArray = (ArrayList)cachedLabelArray.get(MODIFIED_BARCODE_NODE);
        ArrayList cachedImageArray = (ArrayList)cachedLabelArray.get(MODIFIED_IMAGE_NODE);

        ArrayList textArray = (ArrayList)currentLabelArray.get(MODIFIED_TEXT_NODES);
        ArrayList barcodeArray = (ArrayList)currentLabelArray.get(MODIFIED_BARCODE_NODE);
        ArrayList imageArray = (ArrayList)currentLabelArray.get(MODIFIED_IMAGE_NODE);

        FieldNode cachedDataField = null;
        FieldNode dataField = null;

        ArrayList modifiedTextNodes = new ArrayList();
        ArrayList modifiedBarcodeNodes = new ArrayList();

        Iterator cachedDataIterator = cachedTextArray.iterator();
        Iterator dataIterator = textArray.iterator();

        int index = 0;   // index for compare array positions

        while(cachedDataIterator.hasNext())
        {
            cachedDataField = (FieldNode)cachedDataIterator.next();
            dataField = (FieldNode)dataIterator.next();

            if (((TextNode)dataField).canUsePrinterFonts())
            {
                index++;
                continue;
        	  }

            if(!cachedDataField.equals(dataField))
            {
                if (FieldTrace.Pkg) {
                    StringBuffer dataFieldStrBuffer = new StringBuffer(new String(dataField.getData()));
                    StringBuffer cachedDataFieldStrBuffer = new StringBuffer(new String(cachedDataField.getData()));
                    System.out.println(printerName + ": compareLabel(): Modified dataField, Cached Data Index = " + index + ", dataField = " + dataFieldStrBuffer + ", cachedDataField = " + cachedDataFieldStrBuffer);
                }

                int graphicImageIndex = findCurrentLabelArrayIndex(textArray, new String(dataField.getData()));
                // Log and skip the field if it is missing from the current label
                if(graphicImageIndex == -1)
                {
                    StringBuffer dataFieldStrBuffer = new StringBuffer(new String(dataField.getData()));
                    StringBuffer cachedDataFieldStrBuffer = new StringBuffer(new String(cachedDataField.getData()));

                    Logger.getInstance().log(20, 30,
                        "compareLabel(): ERROR: graphicImageIndex == -1, Cached Data Index = " + index + ", dataField = " + dataFieldStrBuffer + ", cachedDataField = " + cachedDataFieldStrBuffer);

                    index++;
                    continue;
                }

                modifiedTextNodes.add(new Integer(graphicImageIndex));
            }

            index++;   // increment for next loop iteration
        }

        // Now, do barcodes and images
        for (int j = 0; j < cachedBarcodeArray.size(); j++) {

          cachedDataField = (FieldNode)cachedBarcodeArray.get(j);
          dataField = (FieldNode)barcodeArray.get(j);

          if(!cachedDataField.equals(dataField)) {
            modifiedBarcodeNodes.add(new Integer(j));
          }
        }

        boolean imageModified = false;

        for (int k = 0; k < cachedImageArray.size(); k++) {

            cachedDataField = (FieldNode)cachedImageArray.get(k);
            dataField = (FieldNode)imageArray.get(k);


            if(!cachedDataField.equals(dataField))
	          {
                imageModified = true;
                break;
            }
        }

        // Return data array with modified field information
        HashMap theMap = new HashMap();
        theMap.put(MODIFIED_TEXT_NODES, modifiedTextNodes);
        theMap.put(MODIFIED_BARCODE_NODE, modifiedBarcodeNodes);
        theMap.put(MODIFIED_IMAGE_NODE, new Boolean(imageModified));

        return theMap;
    }  // end of method

    @Override
    public void loadLabelsCheckForLowStock() throws PrinterMalfunctionException, LowStockException{}
    @Override
    public void CheckForLowStock() throws PrinterMalfunctionException, LowStockException{}
    public void CheckForLabelPresent() throws LabelNotTakenException{}
    public void sensorSettings() {}
}  // end of top level class
