package com.mt.genx.labelprinter;

import com.mt.genx.labelprinter.label.BarcodeNode;
import com.mt.genx.labelprinter.label.FieldNode;
import com.mt.genx.labelprinter.label.GraphicsNode;
import com.mt.genx.labelprinter.label.ImageNode;
import com.mt.genx.labelprinter.label.LabelBitmap;
import com.mt.genx.labelprinter.label.PrintableLabel;
import com.mt.genx.labelprinter.label.TextNode;
import com.mt.genx.labelprinter.unicorn.command.UCTGetLabelLength;
import com.mt.genx.labelprinter.unicorn.command.UCTInitializePrinter;
import com.mt.genx.labelprinter.unicorn.command.UCTLabelFeed;
import com.mt.genx.labelprinter.unicorn.command.UCTMeasureLabel;
import com.mt.genx.labelprinter.unicorn.command.UCTPrepareBitmap;
import com.mt.genx.labelprinter.unicorn.command.UCTPrintCalibrate;
import com.mt.genx.labelprinter.unicorn.command.UCTPrintTest;
import com.mt.genx.labelprinter.unicorn.command.UCTReadSensorStatus;
import com.mt.genx.labelprinter.unicorn.command.UCTRequestID;
import com.mt.genx.labelprinter.unicorn.command.UCTSetDarkPrint;
import com.mt.genx.labelprinter.unicorn.command.UCTSetFormat;
import com.mt.genx.labelprinter.unicorn.command.UCTSetLabelRemovalMonitor;
import com.mt.genx.labelprinter.unicorn.command.UCTSetMotorSpeed;
import com.mt.genx.labelprinter.unicorn.command.UCTSetPositionalOffset;
import com.mt.genx.labelprinter.unicorn.command.UCTSetPrintSpeed;
import com.mt.genx.labelprinter.unicorn.command.UCTSetReleaseMode;
import com.mt.genx.labelprinter.unicorn.command.UCTStatus;
import com.mt.genx.labelprinter.unicorn.command.ULPCommand;
import com.mt.genx.labelprinter.unicorn.command.UnicornFirmwareDownload;
import com.mt.genx.util.FieldTrace;
import com.mt.genx.util.Logger;
import com.mt.genx.util.comm.IllegalDeviceConfiguration;
import com.mt.genx.util.comm.NoResponseFromDeviceException;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.comm.PortInUseException;

import org.krysalis.barcode4j.ChecksumMode;
import org.krysalis.barcode4j.impl.upcean.EAN13Bean;
import org.krysalis.barcode4j.impl.upcean.UPCABean;
import org.krysalis.barcode4j.output.java2d.Java2DCanvasProvider;

/**
 * Uses label, stock and connection state that is not declared here (stock2printOn, currentLength,
 * labelTaken, numPrinted, quantityOfLabels, myDriver, graphicsBitmap). The printing and status
 * methods lock this instance, so a print run, a status check and a cancel do not interleave on it.
 */
public class UCTPrinterPW extends UCTPrinter {

  /**
   * Shared by every instance; a constructor creates it only when no earlier construction has done
   * so.
   */
  private static FieldTrace fieldTrace = null;

  private static final int LARGE_HEAD_OFFSET = 64;
  private static final int SMALL_HEAD_OFFSET = 0;
  /**
   * Left margin in pixels that mmToPixX() adds to every X position. It starts at the large-head
   * value, and sendLabel() recomputes it for each label to center that label in the print buffer.
   */
  private int LEFT_OFFSET = LARGE_HEAD_OFFSET;

  /**
   * At one bit per pixel, 640 pixels take 640 / 8 = 80 bytes, which is the BYTES_PER_LINE value
   * below.
   */
  private static final int PRINT_BUFFER_WIDTH = 640;	//actual width of buffer sent to printer
  private static final int BYTES_PER_LINE = 80; 	//bytes per printed line in the buffer

  /**
   * Number of attempts sendMotorSpeedCommand() makes while the printer's reply to the speed
   * command reports an error.
   */
  private static final int MAX_RETRY_710_SPEED_COMMAND = 9;

  /**
   * With simulation on, the stock check, configuration and online steps return early,
   * sendLabelToPrinter() sends no bitmap, and print() shows the label with showInvertedLabel().
   */
  @Override
  public void simulatePrinters() {
    simulatePrinter = true;
  }

  @Override
  public void clearSimulatePrinters() {
    simulatePrinter = false;
  }

  /**
   * Each constructor passes its arguments to UCTPrinter and then creates the shared FieldTrace if
   * none exists yet.
   */
  public UCTPrinterPW(String comport) {
    super(comport);

    if (fieldTrace == null) {
      fieldTrace = new FieldTrace();
    }

  }

  public UCTPrinterPW(String comport, boolean isConfigured) {
    super(comport, isConfigured);

    if (fieldTrace == null) {
      fieldTrace = new FieldTrace();
    }

  }

  /**
   * Also passes the initial print speed and darkness up to UCTPrinter.
   */
  public UCTPrinterPW(String comport, boolean isConfigured, int speed, int darkness) {
    super(comport, isConfigured, speed, darkness);

    if (fieldTrace == null) {
      fieldTrace = new FieldTrace();
    }

  }

  /**
   * Ignores the map and only recalibrates the gap sensor; the result of the calibration is
   * discarded.
   */
  @Override
  public void reflashPrinter(Map theList) {

    if (FieldTrace.IO) {
      System.out.println("UCTPrinterPW: reflashPrinter(): re-calibrating the " + getName());
    }

    calibrateGapSensor();
  }

  /**
   * Feeds one label and then reads the sensor status. The status reply itself is not examined, so
   * an exception comes only from a failed feed or a failed exchange: no response becomes a
   * malfunction, and an IOException becomes an out-of-labels LowStockException.
   */
  @Override
  public void loadLabelsCheckForLowStock()
 throws PrinterMalfunctionException, LowStockException {

    if (simulatePrinter) {
      return;
    }

    UCTReadSensorStatus us;
    // The lock keeps the feed and the status read together, so no other synchronized print or
    // status call on this printer runs between them.
    synchronized (this) {
      if (!ejectOneLabel()) {
        throw new PrinterMalfunctionException(exceptionMessages.getString("except_Printer_NoResponse") + getName() + ".", PrinterMalfunctionException.PRINTER_UNKNOWN_FAILURE);
      }

      us = new UCTReadSensorStatus();
      try {
        sendCommand(us);
      } catch (NoResponseFromDeviceException ex) {
        Logger.getInstance().log(30, 40, "UCTPrinterPW: loadLabelsCheckForLowStock(): ERROR: " + getName() + ": NoResponseFromDeviceException: " + ex.getMessage());
        throw new PrinterMalfunctionException(exceptionMessages.getString("except_Printer_NoResponse") + getName() + ".", PrinterMalfunctionException.PRINTER_UNKNOWN_FAILURE);
      } catch (IOException ex) {
        Logger.getInstance().log(30, 40, "UCTPrinterPW: loadLabelsCheckForLowStock(): ERROR: " + getName() + ": IOException: " + ex.getMessage());
        throw new LowStockException(getName() + ": " + exceptionMessages.getString("except_GetPrinterStatus_outOfLabels"));
      }
    }
  }

  //////////////////////////////////////////

  @Override
  public void CheckForLowStock()
 throws LowStockException {

    // Unlike loadLabelsCheckForLowStock(), this takes no lock and feeds no label. A missing
    // response is only logged; only an IOException becomes LowStockException.
    UCTReadSensorStatus us = new UCTReadSensorStatus();
    try {
      sendCommand(us);
    } catch (NoResponseFromDeviceException ex) {
      Logger.getInstance().log(30, 40, "UCTPrinterPW: CheckForLowStock(): ERROR: " + getName() + ": NoResponseFromDeviceException: " + ex.getMessage());
    } catch (IOException ex) {
      Logger.getInstance().log(30, 40, "UCTPrinterPW: CheckForLowStock(): ERROR: " + getName() + ": IOException: " + ex.getMessage());
      throw new LowStockException(getName() + ": " + exceptionMessages.getString("except_GetPrinterStatus_outOfLabels"));

    }
  }

  /**
   * In strip mode, queries the printer status and sets labelTaken
   * when no label is waiting to be taken.
   *
   * @throws LabelNotTakenException if the printed label is still present
   */
  @Override
  public void CheckForLabelPresent()
 throws LabelNotTakenException {

    UCTStatus us;
    synchronized (this) {
      if (stock2printOn.isStripped()) {
        us = new UCTStatus(getName());
        // With a repeat count of 4, sendCommand() sends the status request up to four times if the
        // driver gives no response. Every status poll in this class uses the same timeout and
        // repeat pair.
        us.setCommandTimeout(500);
        us.setCommandRepeats(4);

        try {
          sendCommand(us);

          if (us.labelNotTaken()) {
            // The label state is cleared before the exception reports that the printed label is
            // still waiting.
            clearLabel();

            Logger.getInstance().log(30, 40,
                "UCTPrinterPW:CheckForLabelPresent:LabelNotTakenException");

            throw new LabelNotTakenException(exceptionMessages.getString("except_GetPrinterStatus_labelNotTaken"));
          }
          // Reached only when the status shows no label waiting. sendLabel() refuses to run while
          // labelTaken is false, so this is what lets the next label through.
          labelTaken = true;
        } catch (NoResponseFromDeviceException ex) {
          // Communication failures are only logged here, and labelTaken keeps its earlier value.
          Logger.getInstance().log(30, 40, "UCTPrinterPW: labelTakenMonitor(): ERROR: " + getName() + ": NoResponseFromDeviceException: " + ex.getMessage());
        } catch (IOException ex) {
          Logger.getInstance().log(30, 40, "UCTPrinterPW: labelTakenMonitor(): ERROR: " + getName() + ": IOException: " + ex.getMessage());
        }
      }
    } //endif synchronized
  }

  /**
   * Maps printerName to a resource key for loggingMessages. Two names share the Native317 key; any
   * other name is logged and gets the unknown key. equals() is called on printerName, so it must
   * not be null.
   */
  public String getPrinterSpecificNoResponseMessage() {
    if (printerName.equals("Native317Printer") || printerName.equals("LabelPrinter")) {
      return "logger_Native317_noResponse";
    } else if (printerName.equals("DaygloPrinter")) {
      return "logger_Dayglo_noResponse";
    } else if (printerName.equals("BottomPrinter")) {
      return "logger_Bottom_noResponse";
    } else {
      Logger.getInstance().log(40, 30,
              "getPrinterSpecificNoResponseMessage(): Can not find printer: " + printerName);

      return "logger_Unknown_noResponse";
    }
  }

  /**
   * Prepares a label but does not send it. It checks state, scales the label to pixels, makes sure
   * currentLength is known, and renders the fields into a fresh graphicsBitmap that
   * sendLabelToPrinter() transmits later. print() calls it while already holding this lock, and
   * the nested synchronized block re-enters that lock.
   */
  @Override
  public void sendLabel(PrintableLabel theLabel)
          throws PrinterMalfunctionException, LabelNotTakenException,
          LowStockException {
    synchronized (this) {
      if (FieldTrace.IO) {
        System.out.println("UCTPrinterPW: " + getName() + ": sendLabel(): Enter sendLabel() synchronized {}");
      }

      // Checked before any rendering, so nothing is prepared for a printer that is not up; the
      // message key depends on which printer this is.
      if (!isInitialized()) {
        Logger.getInstance().log(30, 40, "UCTPrinterPW: sendLabel(2): ERROR: " + getName() + " is not initialized");
        String printerSpecificMessage = getPrinterSpecificNoResponseMessage();
        throw new PrinterMalfunctionException(loggingMessages.getString(printerSpecificMessage), PrinterMalfunctionException.PRINTER_UNKNOWN_FAILURE);
      }

      // Every later step reads the stock, so a missing stock is reported at once, with a resource
      // message.
      if (stock2printOn == null) {
        throw new java.lang.NullPointerException(exceptionMessages.getString("except_AbstractLabelPrinter_stock"));
      }

      //await the label taken feedback from the driver
      if (labelTaken == false) {
        // labelTaken is set false when a prepare-bitmap command fails in sendLabelToPrinter(), and
        // set true by a status check that finds no label waiting.
        Logger.getInstance().log(30, 40, "UCTPrinterPW:sendLabel:LabelNotTakenException");

        throw new LabelNotTakenException(getName() + ": " + exceptionMessages.getString("except_GetPrinterStatus_labelNotTaken"));
      }

      // Scales the stock dimensions by MM_TO_PIX and rounds to whole pixels. For example, a width
      // of 480 pixels gives LEFT_OFFSET = (640 - 480) / 2 = 80 below; a label wider than 640
      // pixels gives a negative offset.
      labelWidth = Math.round(stock2printOn.getLabelWidth() * MM_TO_PIX);
      labelHeight = Math.round(stock2printOn.getLabelLength() * MM_TO_PIX);

      // This printer always gets a bitmap 192 lines tall, whatever length the stock gives.
      if (this.printerName.equals("DaygloPrinter")) {
        labelHeight = 192;
      }

      // center the label in the print buffer
      LEFT_OFFSET = (PRINT_BUFFER_WIDTH - labelWidth) / 2;

      if (FieldTrace.IO) {
        System.out.println("UCTPrinterPW: " + getName() + ": sendLabel(): width = " + labelWidth + ", height (TEMP FIX) = " + labelHeight + ", left offset = " + LEFT_OFFSET);
      }

      // Records the strip mode this label was prepared for.
      lastStripMode = stock2printOn.isStripped();

      // A zero length means no length has been read from the printer yet. The bitmap sent later is
      // exactly currentLength lines, so it is read now; a simulated printer sends no bitmap.
      if (currentLength == 0 && !simulatePrinter) {
        if (FieldTrace.IO) {
          System.out.println("LOOK HERE: UCTPrinterPW: " + getName() + ": " +
              "sendLabel(): currentLength was = 0");
        }

        try {
          // sendCheckedCommand() also fails when the printer is not initialized. Both failure
          // kinds are mapped as elsewhere: no response becomes a malfunction, and an IOException
          // becomes out of stock.
          UCTGetLabelLength uml = new UCTGetLabelLength();
          sendCheckedCommand(uml, "sendLabel()");
          currentLength = uml.getLength();

        } catch (NoResponseFromDeviceException ex) {
          Logger.getInstance().log(30, 40, "UCTPrinterPW: sendLabel(): ERROR: " + getName() + ": NoResponseFromDeviceException: " + ex.getMessage());
          throw new PrinterMalfunctionException(exceptionMessages.getString("except_Printer_NoResponse") + getName() + ".", PrinterMalfunctionException.PRINTER_UNKNOWN_FAILURE);
        } catch (IOException ex) {
          Logger.getInstance().log(30, 40, "UCTPrinterPW: sendLabel(): ERROR: " + getName() + ": IOException: " + ex.getMessage());
          throw new LowStockException(getName() + ": " + exceptionMessages.getString("except_GetPrinterStatus_outOfLabels"));
        }
      }

      if (FieldTrace.IO) {
        System.out.println("DEBUG: UCTPrinter: " + getName() + ": sendLabel(): calling LabelBitMap()");
      }

      // A new bitmap for every label, 640 pixels wide and labelHeight lines tall; formatUctLabel()
      // draws into it.
      graphicsBitmap = new LabelBitmap(PRINT_BUFFER_WIDTH, labelHeight);

      if (FieldTrace.IO) {
        System.out.println("DEBUG: UCTPrinter: " + getName() + ": sendLabel(): back from LabelBitMap()");
      }

      try {
        // A bad barcode is only logged. The first pass (images and graphics) is already drawn, the
        // second pass stops at the failing barcode, and the label goes on with whatever was drawn.
        formatUctLabel(theLabel);
      } catch (InvalidBarcodeDataException ex) {
        Logger.getInstance().log(30, 40, "UCTPrinterPW: sendLabel(): " + getName() + ": ERROR: " + ex.getMessage());

      }


      label2print = theLabel;
      lastLabelPrinted = theLabel;

      // Checked again after rendering, because the initialized flag can be cleared while the label
      // is prepared, for example when sendCommand() finds no driver. clearLabel() then drops the
      // prepared label before the failure is raised.
      if (!isInitialized()) {
        clearLabel();

        Logger.getInstance().log(30, 40,
            "UCTPrinterPW: sendLabel(1): ERROR: " + getName() + " is not initialized");

        String printerSpecificMessage = getPrinterSpecificNoResponseMessage();
        throw new PrinterMalfunctionException(loggingMessages.getString(printerSpecificMessage), PrinterMalfunctionException.PRINTER_UNKNOWN_FAILURE);
      }

    } //endif synchronized

    if (FieldTrace.IO) {
      System.out.println("UCTPrinterPW: " + getName() + ": sendLabel(): Exit sendLabel() synchronized {}");
    }

  }

  /**
   * Prints the requested number of copies. It checks status first; then, under the lock, it resets
   * the copy counter, prepares the label with sendLabel(), sends it with
   * printLabelAndCheckStatus() and arms the applicator. When isOkToPrint() is false nothing is
   * printed, but fireLabelPrinted() at the end still runs.
   */
  @Override
  public void print(PrintableLabel theCurrentLabel)
 throws PrinterMalfunctionException, LabelNotTakenException,
       LowStockException, InvalidBarcodeDataException {

    if (FieldTrace.IO) {
      System.out.println("UCTPrinterPW: " + getName() + ": print(): calling checkForPrinterErrors()");
    }

    // Runs before the lock is taken. Each exception is logged and rethrown unchanged, so a waiting
    // label or empty stock stops the print before anything is sent. The printer is only queried in
    // strip mode.
    try {
      checkForPrinterErrors();
    } catch (LowStockException ex1) {
      Logger.getInstance().log(30, 40, "UCTPrinterPW:print:LowStockException");
      System.out.println("UCTPrinterPW: " + getName() +
          ": print(): caught LowStockException: " + ex1.getMessage());
      throw ex1;

    } catch (LabelNotTakenException ex2) {
      System.out.println("UCTPrinterPW: " + getName() +
          ": print(): caught LabelNotTakenException: " + ex2.getMessage());
      throw ex2;

    } catch (PrinterMalfunctionException ex3) {
      Logger.getInstance().log(30, 40,
          "UCTPrinterPW:print:PrinterMalfunctionException");
      System.out.println("UCTPrinterPW: " + getName() + ": print(): caught PrinterMalfunctionException: " + ex3.getMessage());
      throw ex3;
    }

    if (FieldTrace.IO) {
      System.out.println("UCTPrinterPW: " + getName() + ": print(): printer is available, Enter print() synchronized {}");
    }

    synchronized (this) {

      numPrinted = 0;	//reset
      //stop monitoring the previous label on a new label request
      killLabelTakenMonitor("print()");

      if (theCurrentLabel.isOkToPrint()) {
        // A quantity of zero or less still prints one copy; for example, getQuantity() of 0 gives
        // quantityOfLabels 1.
        if (theCurrentLabel.getQuantity() > 0) {
          quantityOfLabels = theCurrentLabel.getQuantity();
        } else {
          quantityOfLabels = 1;
        }

        if (FieldTrace.IO) {
          System.out.println("UCTPrinterPW: " + getName() + ": print: Calling sendLabel()");
        }

        // sendLabel() takes this same lock again, which Java allows for the thread that already
        // holds it.
        sendLabel(theCurrentLabel);

        // In simulation no bitmap reaches a device, so the label is shown on screen instead.
        if (simulatePrinter) {
          showInvertedLabel(theCurrentLabel.getName());
        }

        label2print = theCurrentLabel;
        lastLabelPrinted = theCurrentLabel;

        // Can throw LabelNotTakenException with a tear-off prompt partway through a run. The
        // applicator and label-printed events below are then skipped, and printContinue() finishes
        // the run.
        printLabelAndCheckStatus();

        if (FieldTrace.IO) {
          System.out.println("UCTPrinter: " + getName() + ": print(): LABEL PRINTED, " +
              "call PROPERTY_FIRE_APPLICATOR to arm applicator.");
        }

        // Fired inside the lock, only after the copy loop has returned without an exception.
        fireArmApplicator();
      }

    } //endif synchronized

    if (FieldTrace.IO) {
      System.out.println("UCTPrinterPW: " + getName() + ": print(): Exit print() synchronized {}");
    }

    if (FieldTrace.IO) {
      System.out.println("UCTPrinterPW: " + getName() + ": print(): LABEL PRINTED, " +
          "call fireLabelPrinted() to update totals, arm applicator.");
    }

    // Runs after the lock has been released.
    fireLabelPrinted();

  }

  /**
   * Resumes the copy loop from numPrinted without resetting it, after a tear-off prompt, then
   * fires the applicator and label-printed events as print() does.
   */
  @Override
  public void printContinue() throws PrinterMalfunctionException, LabelNotTakenException, LowStockException {
    synchronized (this) {
      // Stops the monitor left from the previous copy before resuming, because the loop can start
      // a new one for BottomPrinter.
      killLabelTakenMonitor("printContinue()");

      printLabelAndCheckStatus();

      fireArmApplicator();
    } //endif synchronized

    fireLabelPrinted();
  }

  /**
   * quantityOfLabels is set to zero before the lock is requested, so this step does not wait for a
   * copy loop that holds the lock; the loop's test counter < quantityOfLabels then fails at its
   * next check. numPrinted is reset under the lock.
   */
  @Override
  public void cancelPrinting() {
    quantityOfLabels = 0;		//stops the print loop
    synchronized (this) {
      killLabelTakenMonitor("cancelPrinting()");
      numPrinted = 0;
    }

  }

  /**
   * Only logs. This printer builds labels with formatUctLabel() and sends them with
   * sendLabelToPrinter().
   */
  @Override
  protected void sendPartLabel(Map theMap) {
    Logger.getInstance().log(20, 30,
            "UCTPrinterPW: " + getName() + ": ERROR: sendPartLabel(): Why is this function being called?.");
  }

  /**
   * Not used; the label is sent as a bitmap by sendLabelToPrinter().
   */
  @Override
  protected void sendWholeLabel() {
    Logger.getInstance().log(20, 30,
            "UCTPrinterPW: " + getName() + ": ERROR: sendWholeLabel(): Why is this function being called?.");
  }

  /**
   * Sets the conveyor motor speed. While the reply reports an error, it retries up to
   * MAX_RETRY_710_SPEED_COMMAND times with a 50 ms sleep between tries; after a success it sleeps
   * 20 ms. A communication exception is logged and ends the loop at once, and no exception reaches
   * the caller.
   */
  protected void sendMotorSpeedCommand(int rate, String from) {
    int i = 0;
    UCTSetMotorSpeed speed = new UCTSetMotorSpeed(rate);

    if (FieldTrace.IO) {
      System.out.println("UCTPrinterPW: sendMotorSpeedCommand() call from: " + from + ", speed = " + rate);
    }

    // i stays below the limit after a success or an exception. It reaches 9 only when all nine
    // replies reported an error, which is the case logged after the loop.
    for (i = 0; i < MAX_RETRY_710_SPEED_COMMAND; i++) {
      try {
        sendCommand(speed);

        if (!speed.isError()) {
          try {
            Thread.currentThread().sleep(20);
            break;
          } catch (Exception e) {
            break;
          }
        } else {

          System.out.println("UCTPrinterPW: " + getName() + ": sendMotorSpeedCommand(): ERROR on send conveyor speed: attempt #" + i + " - RETRY after 50 ms.");
          try {
            Thread.currentThread().sleep(50);
          } catch (Exception e) {
          }
        }
      } catch (NoResponseFromDeviceException ex) {
        Logger.getInstance().log(30, 40,
            "UCTPrinterPW: sendMotorSpeedCommand(): ERROR: " + getName() + ": NoResponseFromDeviceException: " + ex.getMessage());
        break;
      } catch (IOException ex) {
        Logger.getInstance().log(30, 40,
            "UCTPrinterPW: sendMotorSpeedCommand(): ERROR: " + getName() + ": IOException: " + ex.getMessage());
        break;
      }
    }//endfor MAX_RETRY_710_SPEED_COMMAND

    if (i >= MAX_RETRY_710_SPEED_COMMAND) {
      Logger.getInstance().log(30, 40,
          "UCTPrinterPW: sendMotorSpeedCommand(): ERROR: " + getName() + ": Could not set 710 conveyor speed.");
    }
  }

  /**
   * Used only for the printer named BottomPrinter, before each copy's bitmap. It sets the release
   * delay, starts the conveyor, waits, and then starts the thread that watches for the label's
   * removal. The 25 ms and 500 ms sleeps space out the commands sent to the printer.
   */
  protected void controlBottomLabelPrinter()
 throws PrinterMalfunctionException, LowStockException {

    // delay between the strip sensor and the applicator, scaled by conveyor speed
    int releaseDelay = currentLength + 680 + mmToPixDim(labelOffset);
    // Integer arithmetic, left to right. With currentLength 300, an offset of 20 pixels and
    // conveyorSpeed 100: (300 + 680 + 20) * 50 = 50000, / 100 = 500, / 2 = 250, - 75 = 175. A
    // conveyorSpeed of zero throws ArithmeticException.
    releaseDelay = releaseDelay * 50 / conveyorSpeed / 2 - 75;

    if (FieldTrace.IO) {
      System.out.println("UCTPrinterPW: " + getName() + ": sendLabelToPrinter(): send BottomPrinter delayValue = " + releaseDelay);
    }

    try {
      sendCommand(new UCTSetReleaseMode(releaseDelay));

      try {
        Thread.currentThread().sleep(25);
      } catch (Exception e) {
      }

      // conveyorSpeed holds tenths (see setConveyorSpeed()), so a speed of 12.5 is stored as 125
      // and sent as 25.
      sendMotorSpeedCommand(conveyorSpeed / 5, "sendLabelToPrinter()");

      try {
        Thread.currentThread().sleep(500);
      } catch (Exception e) {
      }

    } catch (NoResponseFromDeviceException ex) {
      Logger.getInstance().log(30, 40, "UCTPrinterPW: controlBottomLabelPrinter(): ERROR: " + getName() + ": NoResponseFromDeviceException: " + ex.getMessage());
      throw new PrinterMalfunctionException(exceptionMessages.getString("except_Printer_NoResponse") + getName() + ".", PrinterMalfunctionException.PRINTER_UNKNOWN_FAILURE);
    } catch (IOException ex) {
      Logger.getInstance().log(30, 40, "UCTPrinterPW: controlBottomLabelPrinter(): ERROR: " + getName() + ": IOException: " + ex.getMessage());
      throw new LowStockException(getName() + ": " + exceptionMessages.getString("except_GetPrinterStatus_outOfLabels"));
    }

    // Started after the release setup and before sendLabelToPrinter() sends the bitmap; the
    // monitor sleeps 1500 ms before its first poll.
    launchLabelTakenMonitor();
  }

  /**
   * Sends one copy. It computes the image offset in lines, runs the BottomPrinter setup if this is
   * that printer, announces a 640 by currentLength bitmap, sends the bitmap bytes and then checks
   * status. In strip mode, a LabelNotTakenException from that check means the copy is waiting at
   * the strip position, and it counts as success.
   */
  protected void sendLabelToPrinter()
 throws LabelNotTakenException, PrinterMalfunctionException, LowStockException {
    // Done once per copy (quantity)
    int offset = mmToPixDim(stock2printOn.getImageOffset());

    // Returns after the offset is computed, so a simulated printer sends nothing.
    if (simulatePrinter) {
      return;
    }

    if (FieldTrace.IO) {
    }

    if (printerName.equals("BottomPrinter")) {
      controlBottomLabelPrinter();
    }

    if (FieldTrace.IO) {
      System.out.println("UCTPrinterPW: " + getName() + ": sendLabelToPrinter(): send bitmap, length = " + currentLength + " lines.");
    }

    // The announced size uses currentLength, not labelHeight, so the printer always receives
    // exactly currentLength lines; sendBitMapStrip() pads or clips the image to fit.
    UCTPrepareBitmap pbm = new UCTPrepareBitmap(PRINT_BUFFER_WIDTH, currentLength);
    pbm.setCommandTimeout(500);
    pbm.setCommandRepeats(4);
    try {

      if (FieldTrace.IO) {
        System.out.println("UCTPrinterPW: " + getName() + ": " +
            "sendLabelToPrinter(): prepare bitmap.");
      }

      sendCheckedCommand(pbm, "sendLabelToPrinter()");

      // A rejected prepare leaves labelTaken false, so the next sendLabel() refuses until
      // labelTaken is set true again, for example by a clear status check in
      // checkForPrinterErrors().
      if (pbm.isError()) {
        labelTaken = false;

        Logger.getInstance().log(30, 40,
            "UCTPrinterPW: sendLabelToPrinter(): ERROR: " + getName() +
            ": sendLabelToPrinter(): prepare bit map FAILED - did not send bit map.");

        throw new PrinterMalfunctionException(
            exceptionMessages.getString("except_Printer_communication") +
            getName() + exceptionMessages.getString("except_Printer_reset"), PrinterMalfunctionException.PRINTER_UNKNOWN_FAILURE);
      }

      if (FieldTrace.IO) {
        System.out.println("UCTPrinterPW: " + getName() + ": PRINTING LABEL from thread: " +
            Thread.currentThread().getName() + ", length = " + currentLength + " lines.");
      }

      // Offsets and lengths are in bytes, at 80 bytes per line: an image offset of 10 lines
      // becomes 800 bytes, and a 192-line label becomes 15360 bytes.
      sendBitMapStrip(graphicsBitmap.getBitmap(),
          offset * BYTES_PER_LINE,
          labelHeight * BYTES_PER_LINE);

      if (FieldTrace.IO) {
        System.out.println("UCTPrinterPW: " + getName() + ": " +
            "sendLabelToPrinter(): call checkForPrinterErrors()");
      }

      // Queries the printer only in strip mode; in other modes it returns without checking.
      checkForPrinterErrors();


    } catch (LowStockException ex1) {
      System.out.println("UCTPrinterPW: " + getName() + ": sendLabelToPrinter(): caught LowStockException: " + ex1.getMessage());
      throw ex1;
    } catch (LabelNotTakenException ex2) {
      // the label is waiting to be taken: it was sent

      if (FieldTrace.IO) {
        System.out.println("UCTPrinterPW: " + getName() +
            ": sendLabelToPrinter(): LABEL SENT successfully.");
      }

    } catch (PrinterMalfunctionException ex3) {
      Logger.getInstance().log(30, 40,
          "UCTPrinterPW:sendLabelToPrinter:PrinterMalfunctionException");
      System.out.println("UCTPrinterPW: " + getName() + ": sendLabelToPrinter(): caught PrinterMalfunctionException: " + ex3.getMessage());
      throw ex3;
    } catch (NoResponseFromDeviceException ex) {
      Logger.getInstance().log(30, 40, "UCTPrinterPW: sendLabelToPrinter(): ERROR: " + getName() + ": NoResponseFromDeviceException: " + ex.getMessage());
      // The no-response message is passed through unchanged, whereas sendLabel() builds a resource
      // message.
      throw new PrinterMalfunctionException(ex.getMessage(), PrinterMalfunctionException.PRINTER_UNKNOWN_FAILURE);
    } catch (IOException ex) {
      Logger.getInstance().log(30, 40, "UCTPrinterPW: sendLabelToPrinter(): ERROR: " + getName() + ": IOException: " + ex.getMessage());
      throw new LowStockException(getName() + ": " + exceptionMessages.getString("except_GetPrinterStatus_outOfLabels"));
    }
  }

  /**
   * Sends copies from numPrinted up to quantityOfLabels and counts each one in numPrinted as soon
   * as it is sent. On continuous stock that is not stripped, with the system property
   * Print.Continuous.StockPrompt equal to true (ignoring case), it can stop after a copy with a
   * tear-off prompt; printContinue() then resumes at the next copy.
   */
  private void printLabelAndCheckStatus()
 throws LabelNotTakenException, PrinterMalfunctionException, LowStockException {
    if (FieldTrace.IO) {
      System.out.println("UCTPrinterPW: " + getName() + ": Enter printLabelAndCheckStatus()");
    }

    // numPrinted is reset by print(); printContinue() resumes from it
    for (int counter = numPrinted; counter < quantityOfLabels; counter++) {

      // In simulation, each call counts and reports one copy and then returns, whatever the
      // quantity. For a quantity of 3 it reports 2 remaining.
      if (simulatePrinter) {
        numPrinted++;
        fireLabelPrinted(quantityOfLabels - numPrinted);
        return;
      }

      if (FieldTrace.IO) {
        System.out.println("UCTPrinterPW: " + getName() + ": printLabelAndCheckStatus(): calling sendLabelToPrinter()");
      }

      sendLabelToPrinter();

      numPrinted++;

      boolean prompt = false;
      // The property is read again for every copy, so a change takes effect during a run.
      String promptStr = System.getProperty("Print.Continuous.StockPrompt");
      if (promptStr != null && promptStr.equalsIgnoreCase("true")) {
        prompt = true;
      }

      boolean quantityOK = false;
      // Example with lastLabelPopup false and a quantity of 3: counters 0 and 1 allow the prompt,
      // and counter 2, the last copy, does not. A quantity of 1 never prompts.
      if (lastLabelPopup) {
        quantityOK = true;
      } else {
        // With quantity above one, or lastLabelPopup set, the tear-off prompt below can stop the
        // run after a copy; without lastLabelPopup, not after the last one.
        if (1 < quantityOfLabels && counter < quantityOfLabels - 1) {
          quantityOK = true;
        }
      }

      // on continuous stock, prompt the operator to tear off the label
      if (quantityOK && stock2printOn.isContinuous() && (!stock2printOn.isStripped()) && prompt) {
        String TearLabelPrompt = exceptionMessages.getString("except_Printer_PromptToTakeLabel");
        Logger.getInstance().log(30, 40,
            "UCTPrinterPW:printLabelAndCheckStatus:LabelNotTakenException");
        // numPrinted already counts this copy, so a quantity of 3 interrupted after the first copy
        // resumes at counter 1.
        throw new LabelNotTakenException(TearLabelPrompt, true);
      }

      if (FieldTrace.IO) {
      }

      // Gives other threads, such as the label-taken monitor, a chance to run between copies.
      Thread.yield();
    }

    if (FieldTrace.IO) {
      System.out.println("UCTPrinterPW: " + getName() + ": Exit printLabelAndCheckStatus()");
    }

  }

  /*
   * In strip mode, queries the printer status and maps it to exceptions.
   */
  @Override
  protected void checkForPrinterErrors()
 throws LowStockException, LabelNotTakenException, PrinterMalfunctionException {

    synchronized (this) {
      if (stock2printOn.isStripped()) {

        if (FieldTrace.IO) {
          System.out.println("UCTPrinterPW: " + getName() + ": checkForPrinterErrors(): check printer status");
        }

        // The reply is checked in a fixed order: out of labels, then a communication error, then a
        // label waiting. labelTaken is set true only when all three are clear.
        UCTStatus us = new UCTStatus(getName());
        us.setCommandTimeout(500);
        us.setCommandRepeats(4);

        try {
          sendCommand(us);
        } catch (NoResponseFromDeviceException ex) {
          Logger.getInstance().log(30, 40, "UCTPrinterPW: checkForPrinterErrors(): ERROR: " + getName() + ": NoResponseFromDeviceException: " + ex.getMessage());
          // No response becomes a malfunction and an IOException becomes low stock, the same
          // mapping that sendLabelToPrinter() uses.
          throw new PrinterMalfunctionException(ex.getMessage(), PrinterMalfunctionException.PRINTER_UNKNOWN_FAILURE);
        } catch (IOException ex) {
          Logger.getInstance().log(30, 40, "UCTPrinterPW: checkForPrinterErrors(): ERROR: " + getName() + ": IOException: " + ex.getMessage());
          throw new LowStockException(getName() + ": " + exceptionMessages.getString("except_GetPrinterStatus_outOfLabels"));
        }


        if (us.outOfLabels()) {
          clearLabel();

          System.out.println("UCTPrinterPW: " + getName() + ": checkForPrinterErrors(): OUT OF LABELS - throw LowStockException");

          throw new LowStockException(getName() + ": " + exceptionMessages.getString("except_GetPrinterStatus_outOfLabels"));
        }


        // Raised as a PrinterMalfunctionException with the no-response message.
        if (us.commError()) {
          System.out.println("UCTPrinterPW: " + getName() + ": checkForPrinterErrors(): LOOK HERE");

          Logger.getInstance().log(20, 30,
              "UCTPrinterPW: " + getName() +
              ": Printer USB Comm Error (data underrun): " +
              getName() + ". Resetting printer.");
          throw new PrinterMalfunctionException(exceptionMessages.getString("except_Printer_NoResponse") + getName() + ".", PrinterMalfunctionException.PRINTER_UNKNOWN_FAILURE);
        }

        if (us.labelNotTaken()) {
          clearLabel();

          throw new LabelNotTakenException(getName() + ": " + exceptionMessages.getString("except_GetPrinterStatus_labelNotTaken"));
        }

        labelTaken = true;
      } else if (FieldTrace.IO) {
        System.out.println("UCTPrinterPW: " + getName() + ": checkForPrinterErrors(): RETURN (WHY ???) - stripped mode");
      }
    } //endif synchronized

  }

  /**
   * The current monitor thread, or null. A monitor keeps polling only while this field refers to
   * itself, so clearing or replacing the field stops the old monitor after its current pass.
   * volatile makes the change visible to that thread without a lock.
   */
  private volatile Thread labelTakenMonitorThread = null;

  // Starts a thread that polls the printer until the label has been taken
  private void launchLabelTakenMonitor() {

    if (FieldTrace.IO) {
      System.out.println("UCTPrinterPW: " + getName() + ": Enter launchLabelTakenMonitor()");
    }

    // A new monitor replaces any earlier one in the field, and the earlier one ends at its next
    // loop check.
    labelTakenMonitorThread =
        new Thread(new Runnable() {

      public void run() {
        UCTPrinterPW.this.labelTakenMonitor();
      }
    });

    labelTakenMonitorThread.setName("labelTakenMonitorThread");
    labelTakenMonitorThread.start();
  }

  /**
   * Does not interrupt the thread. A monitor that is sleeping or in a status exchange finishes
   * that step before it sees the null and exits.
   */
  private void killLabelTakenMonitor(String from) {

    if (FieldTrace.IO) {
    }

    labelTakenMonitorThread = null;
  }

  /**
   * Runs on the monitor thread. It waits 1500 ms for the print, then polls status, sleeping 500 ms
   * after each poll that finds the label still there, until no label is waiting. For BottomPrinter
   * it counts those polls: after 12 it restarts the conveyor and fires
   * labelprinter.bottom.label.needs.removed, and it does so again after every further 16.
   */
  private void labelTakenMonitor() {

    // Countdown of not-taken polls before the first conveyor restart; it is reset to 16 after each
    // restart.
    int loop = 12;
    final int PAUSE_AFTER_PRINT_TIME = 1500;

    if (FieldTrace.IO) {
      System.out.println("UCTPrinterPW: labelTakenMonitor(): " + getName() + " - sleep(" + PAUSE_AFTER_PRINT_TIME + ") " +
          "to allow print, then wait for label to finish printing.");
    }

    try {
      Thread.currentThread().sleep(PAUSE_AFTER_PRINT_TIME);
    } catch (Exception e) {
    }

    // runs until killLabelTakenMonitor() or a new monitor replaces this thread
    while (labelTakenMonitorThread == Thread.currentThread()) {

      if (FieldTrace.IO) {
        System.out.println("UCTPrinterPW: " + getName() + ": labelTakenMonitor(): check printer status");
      }

      UCTStatus us = new UCTStatus(getName());
      us.setCommandTimeout(500);
      us.setCommandRepeats(4);

      try {
        // This exchange holds the driver's lock, not this object's, so it can run while a print
        // holds the lock on this printer.
        sendCommand(us);

        if (us.labelNotTaken()) {
          Logger.getInstance().log(30, 40,
              "UCTPrinterPW:labelTakenMonitor:us.labelNotTaken");

          if (FieldTrace.IO) {
            System.out.println("UCTPrinterPW: " + getName() + ": labelTakenMonitor(): Label NOT taken - retry");
          }

          try {
            Thread.currentThread().sleep(500);
          } catch (Exception e) {
          }

          if (printerName.equals("BottomPrinter")) {
            loop--;
            if (loop == 0) {
              if (FieldTrace.IO) {
                System.out.println("UCTPrinterPW: " + getName() + ": labelTakenMonitor(): loop = " + loop + ": Retrigger motor control.");
              }

              loop = 16;

              sendMotorSpeedCommand(conveyorSpeed / 5, "labelTakenMonitor()");

              try {
                Thread.currentThread().sleep(20);
              } catch (Exception e) {
              }

              System.out.println("UCTPrinterPW: " + getName() + ": fire PROPERTY_BOTTOM_LABEL_NEEDS_REMOVAL");
              support.firePropertyChange("labelprinter.bottom.label.needs.removed", null, null);

            } else {
              if (FieldTrace.IO) {
                System.out.println("UCTPrinterPW: " + getName() + ": labelTakenMonitor(): loop = " + loop);
              }
            }
          }

          // Only logs that the monitor has been replaced; the while condition does the actual
          // exit.
          if (labelTakenMonitorThread != Thread.currentThread()) {

            if (FieldTrace.IO) {
              System.out.println("UCTPrinterPW: " + getName() + ": labelTakenMonitor(): Exit: Thread = NULL");
            }
          }

        } else {

          if (FieldTrace.IO) {
            System.out.println("UCTPrinterPW: " + getName() + ": labelTakenMonitor(): LABEL TAKEN (end monitor).");
          }

          break; //break loop in monitor thread
        }

      } catch (NoResponseFromDeviceException ex) {
        // A failed exchange is logged, and the loop polls again without the 500 ms pause for as
        // long as this thread is still the monitor.
        Logger.getInstance().log(30, 40, "UCTPrinterPW: labelTakenMonitor(): ERROR: " + getName() + ": NoResponseFromDeviceException: " + ex.getMessage());
      } catch (IOException ex) {
        Logger.getInstance().log(30, 40, "UCTPrinterPW: labelTakenMonitor(): ERROR: " + getName() + ": IOException: " + ex.getMessage());
      }

    } //endwhile

  }

  /**
   * Ignores every property change event.
   */
  public void propertyChange(PropertyChangeEvent evt) {
  }

  /**
   * Feeds one label. For continuous stock it writes a raw escape sequence with write() and returns
   * its result; otherwise it sends a label-feed command and returns false if the exchange fails.
   * stock2printOn is dereferenced without a null check.
   */
  private boolean ejectOneLabel() {
    if (!isInitialized()) {
      Logger.getInstance().log(30, 40,
          "UCTPrinterPW: " + "ejectOneLabel(): ERROR: " + getName() + " is not initialized");

      return false;
    }

    if (stock2printOn.isContinuous()) {
      return write("\033" + "x" + "000508");
    } else {
      try {
        sendCheckedCommand(new UCTLabelFeed(), "ejectOneLabel()");

        return true;
      } catch (NoResponseFromDeviceException ex) {
        Logger.getInstance().log(30, 40,
                "UCTPrinterPW: ejectOneLabel(): ERROR: " + getName() + ": NoResponseFromDeviceException: " + ex.getMessage());
        return false;
      } catch (IOException ex) {
        Logger.getInstance().log(30, 40,
                "UCTPrinterPW: ejectOneLabel(): ERROR: " + getName() + ": IOException: " + ex.getMessage());
        return false;
      }
    }
  }

  /**
   * Only logs; this printer's labels are rendered by formatUctLabel().
   */
  @Override
  protected void formatLabel(PrintableLabel theLabelFormat) {
    Logger.getInstance().log(30, 40,
            "UCTPrinterPW: " + "formatLabel(): ERROR: SHOULD NOT GET HERE");

  }


  /*
   * Renders the label fields into graphicsBitmap: images and graphics first,
   * then barcodes and text.
   */
  protected void formatUctLabel(PrintableLabel theLabelFormat)
 throws InvalidBarcodeDataException {
    // Walks the field list twice, so every image and graphic is added before any barcode or text,
    // whatever order the fields are stored in. Invisible fields are skipped in both passes.
    Iterator labelFieldsIterator = theLabelFormat.getFields().iterator();
    try {
      if (FieldTrace.IO) {
        System.out.println("DEBUG: UCTPrinter: " + getName() + ": formatUctLabel(): first iteration");
      }

      while (labelFieldsIterator.hasNext()) {
        FieldNode theLabelField = (FieldNode) labelFieldsIterator.next();

        if (theLabelField.isVisible()) {
          if (theLabelField instanceof ImageNode) {
            addGraphicsImage((ImageNode) theLabelField);
          } else if (theLabelField instanceof GraphicsNode) {
            addGraphics((GraphicsNode) theLabelField);
          }

        }
      }

      Iterator labelFieldsIterator2 = theLabelFormat.getFields().iterator();
      if (FieldTrace.IO) {
        System.out.println("DEBUG: UCTPrinter: " + getName() + ": formatUctLabel(): second iteration");
      }

      while (labelFieldsIterator2.hasNext()) {
        FieldNode theLabelField = (FieldNode) labelFieldsIterator2.next();

        if (theLabelField.isVisible()) {
          // Barcodes are tested first, and the TextNode test also excludes BarcodeNode, so a field
          // that is both is drawn only as a barcode.
          if (theLabelField instanceof BarcodeNode) {
            addUctBarcodeField((BarcodeNode) theLabelField);
          } else if (theLabelField instanceof TextNode && !(theLabelField instanceof BarcodeNode)) {
            addLabelText((TextNode) theLabelField);
          }
        }
      }

      if (FieldTrace.IO) {
        System.out.println("DEBUG: UCTPrinter: " + getName() + ": formatUctLabel(): done");
      }

    } catch (InvalidBarcodeDataException ex) {
      Logger.getInstance().log(30, 40,
          "Caught Barcode exception in formatUctLabel = " + ex.getMessage());
      // Rethrown after logging. The first pass has already drawn into graphicsBitmap, and the rest
      // of the second pass is not drawn.
      throw ex;

    }

    // Set here only for the first label, or when the record has been cleared; sendLabel() and
    // print() set both fields themselves afterwards.
    if (lastLabelPrinted == null) {	//first label or cleared
      label2print = theLabelFormat;
      lastLabelPrinted = theLabelFormat;
    }
  }


  /**
   * Only logs; barcodes are drawn by addUctBarcodeField().
   */
  @Override
  protected void addBarcodeField(BarcodeNode dummy) {
    Logger.getInstance().log(30, 40,
            "UCTPrinterPW: " + "addBarcodeField: ERROR: SHOULD NOT GET HERE");
  }

  /*
   * Renders a UPC-A or EAN-13 barcode as an image into graphicsBitmap.
   */
  protected void addUctBarcodeField(BarcodeNode bn)
 throws InvalidBarcodeDataException {

    // An RSS barcode is logged and skipped without an exception, so the label is prepared without
    // it.
    if (bn.getType() == BarcodeNode.TYPE_RSS) {
      Logger.getInstance().log(40, 40,
          "RSS barcode not supported for Unicorn Printer");
    } else {
      // Positions go through mmToPixX() and mmToPixY(), so left already includes LEFT_OFFSET. The
      // image is a fixed mmToPixDim(300) wide and as tall as the field's height.
      int top = mmToPixY(bn.getTopPosition());
      int left = mmToPixX(bn.getLeftPosition());

      int height = mmToPixDim(bn.getHeight());
      int width = mmToPixDim(300);

      int outx, outy;

      if (bn.getDirection() == TextNode.HORIZONTAL_DIRECTION) {
        outy = top;
        outx = left;
      } else {
        outy = top;
        outx = left;
      }

      // Kept in a field so the catch block below can log it.
      lastBarcodeData = new String(bn.getData());

      try {
        if (bn.getType() == BarcodeNode.TYPE_UPC) {
          UPCABean bean = new UPCABean();
          // The bars are set 20 units shorter than the image height, with a quiet zone of 20 and
          // human-readable digits at font size 24.
          bean.setHeight(height - 20);
          bean.setModuleWidth(2);
          bean.setFontSize(24);

          bean.setQuietZone(20);
          bean.doQuietZone(true);

          // One bit per pixel, the same depth as the 80-bytes-per-line print buffer.
          BufferedImage barcodeImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);

          Graphics2D g2 = barcodeImage.createGraphics();
          // The second argument is the orientation, so a value of 0 draws the barcode unrotated
          // into g2.
          Java2DCanvasProvider canvas = new Java2DCanvasProvider(g2, 0);

          bean.generateBarcode(canvas, lastBarcodeData);

          graphicsBitmap.addGraphicImage(barcodeImage, outx, outy);
        } else {

          EAN13Bean bean = new EAN13Bean();
          bean.setHeight(height - 20);
          bean.setModuleWidth(2);
          bean.setFontSize(24);
          bean.setQuietZone(20);
          bean.doQuietZone(true);

          // Thirteen digits already carry the check digit, and it is then not checked; shorter
          // data, such as 12 digits, gets its check digit computed.
          if (lastBarcodeData.length() == 13) {
            bean.setChecksumMode(ChecksumMode.CP_IGNORE); //check digit already included
          } else {
            bean.setChecksumMode(ChecksumMode.CP_AUTO); //check digit calculated
          }

          BufferedImage barcodeImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);

          Graphics2D g2 = barcodeImage.createGraphics();
          Java2DCanvasProvider canvas = new Java2DCanvasProvider(g2, 0);
          bean.generateBarcode(canvas, lastBarcodeData);

          graphicsBitmap.addGraphicImage(barcodeImage, outx, outy);
        }
      } catch (Exception ex) {
        Logger.getInstance().log(30, 40,
            "UCTPrinterPW: addUctBarcodeField: Barcode exception: Barcode string = " + lastBarcodeData + ", length = " + lastBarcodeData.length());
        // Any failure from the barcode library, such as a bad character or a wrong length, is
        // raised again as InvalidBarcodeDataException with the library's message.
        throw new InvalidBarcodeDataException(ex.getMessage());
      }

      if (debug) {
        Logger.getInstance().log(50, 40,
              "AddBarcodeField:" + outx + ", " + outy + ", " + lastBarcodeData);
      }
    }

  } //endaddBarcode()

  /**
   * Draws an image field into graphicsBitmap: either a named graphic given by getLFGraphicName(),
   * or the field's own image data. A field with no name and empty data draws nothing.
   */
  @Override
  protected void addGraphicsImage(ImageNode in) {
    Image image = null;
    if (in.getLFGraphicName() != null) {
      graphicsBitmap.addInvertedGraphicImage(in.getLFGraphicName(),
              mmToPixX(in.getLeftPosition()), mmToPixY(in.getTopPosition()));
      image =
          graphicsBitmap.getImage(in.getLFGraphicName());
    } else {
      if (debug) {
        Logger.getInstance().log(50, 40,
            "UCTPrinterPW::addGraphicsImage()  Data Length = " + in.getData().length);
      }

      if (in.getData().length > 0) {
        image =
            graphicsBitmap
                .getImage(in.getName(), in.getData());

        // For this printer the image is centered and the field's left position is ignored. With
        // labelWidth 400, an image 200 wide and LEFT_OFFSET 120, the X position is (400 - 200) / 2
        // + 120 = 220.
        if (this.printerName.equals("DaygloPrinter")) {
          // center the image horizontally on the label
          int DGoffset = (labelWidth - image.getWidth(graphicsBitmap)) / 2 + LEFT_OFFSET;
          graphicsBitmap.addInvertedGraphicImage(in.getName(), in.getData(), DGoffset, mmToPixY(in.getTopPosition()));
        } else {
          graphicsBitmap.addInvertedGraphicImage
            (in.getName(), in.getData(), mmToPixX(in.getLeftPosition()),
            mmToPixY(in.getTopPosition()));
        }
      }
    }
  }

  /*
   * Sends the command only if the printer is initialized.
   *
   * @throws NoResponseFromDeviceException
   * @throws IOException
   */
  private void sendCheckedCommand(ULPCommand in, String from)
 throws NoResponseFromDeviceException, IOException {

    if (FieldTrace.IO) {
      System.out.println("UCTPrinterPW: sendCheckedCommand(): " + this.getName() + ": called from: " + from);
    }

    // Fails before touching the driver, so callers handle a printer that is not initialized the
    // same way as one that does not answer.
    if (!isInitialized()) {
      Logger.getInstance().log(
          30, 40,
          "UCTPrinterPW: sendCheckedCommand(): ERROR: " + getName() + " is not initialized.");

      throw new NoResponseFromDeviceException(
          exceptionMessages.getString("except_Printer_NoResponse") + getName() + ". Please Refresh printer via SERIAL DEVICES SETUP");
    }

    try {
      sendCommand(in);
    } catch (NoResponseFromDeviceException ex) {
      Logger.getInstance().log(30, 40,
          "UCTPrinterPW: sendCheckedCommand(): ERROR: " + getName() + ": NoResponseFromDeviceException: " + ex.getMessage());
      throw ex;
    } catch (IOException ex) {
      Logger.getInstance().log(30, 40,
          "UCTPrinterPW: sendCheckedCommand(): ERROR: " + getName() + ": IOException: " + ex.getMessage());
      throw ex;
    }
  }

  /*
   * Sends the command to the driver, repeating it on no response up to
   * the command's repeat count, and checks the response is valid.
   *
   * @throws NoResponseFromDeviceException
   * @throws IOException
   */
  private void sendCommand(ULPCommand in)
 throws NoResponseFromDeviceException, IOException {

    int noResponseRepeatCounter = 0;
    boolean IamFinished = true;

    // A missing driver also clears the initialized flag, so later sendCheckedCommand() calls fail
    // at once.
    if (myDriver == null) {

      Logger.getInstance().log(20, 30,
          "No USB Driver available - reboot.");

      setInitialized(false);

      throw new NoResponseFromDeviceException(
          exceptionMessages.getString("except_Printer_NoResponse") + getName() + ". Please Refresh printer via SERIAL DEVICES SETUP");
    }

    // With 4 repeats, the first three missing responses are retried and the fourth is rethrown, so
    // the command is sent at most four times. A count of 0 or 1 allows one send.
    noResponseRepeatCounter = in.getCommandRepeats();
    do {
      IamFinished = true;

      System.out.println("UCTPrinterPW: sendCommand(): noResponseRepeatCounter = " + noResponseRepeatCounter);

      // The driver lock is held for one attempt at a time, so commands from other threads can go
      // out between retries. An IOException is not retried and passes straight out.
      synchronized (myDriver) {
        try {
          myDriver.sendCommand(in);
        } catch (NoResponseFromDeviceException nrde) {
          System.out.println("UCTPrinterPW: " + getName() + ": sendCommand(): caught NoResponseFromDeviceException exception");

          noResponseRepeatCounter--;

          if (noResponseRepeatCounter <= 0) {
            System.out.println("UCTPrinterPW: " + getName() + ": sendCommand(): command noResponseRepeatCounter = " + noResponseRepeatCounter);

            Logger.getInstance().log(
                20, 30,
                "UCTPrinterPW: sendCommand(): Fatal printer error occurred on " +
                getName() + ", Error = " + nrde.getMessage());

            throw nrde;
          }

          if (FieldTrace.IO) {
            System.out.println("UCTPrinterPW: " + getName() + ": sendCommand(): repeat command up to " + noResponseRepeatCounter + " more times.");
          }
          IamFinished = false;
        }
      }//end sync
    } while (!IamFinished);

    // Checked once, after the last attempt; an invalid reply waits 100 ms and is reported as no
    // response.
    if (!in.isValid()) {
      Logger.getInstance().log(
          20, 30,
          "UCTPrinterPW: sendCommand(): Invalid command response from " +
          getName());

      try {
        Thread.currentThread().sleep(100);
      } catch (Exception ex) {}

      throw new NoResponseFromDeviceException(
          exceptionMessages.getString("except_Printer_NoResponse") + getName() + "command NOT Valid" + ". Please Refresh printer via SERIAL DEVICES SETUP");
    }

  }

  /**
   * Does the same as sendUCTPrinterConfig(), but logs its failures instead of passing them on.
   */
  @Override
  public void sendPrinterConfig() {

    if (FieldTrace.IO) {
      System.out.println("UCTPrinterPW: sendPrinterConfig(): calling sendUCTPrinterPWConfig()");
    }


    try {
      sendUCTPrinterConfig();
    } catch (NoResponseFromDeviceException ex) {
      Logger.getInstance().log(30, 40, "UCTPrinterPW: sendPrinterConfig(): ERROR: " + getName() + ": NoResponseFromDeviceException: " + ex.getMessage());
    } catch (IOException ex) {
      Logger.getInstance().log(30, 40, "UCTPrinterPW: sendPrinterConfig(): ERROR: " + getName() + ": IOException: " + ex.getMessage());
    }
  }

  /**
   * Sends the stock settings (peel-off offset, strip mode, label length)
   * to the printer and reads back the label length.
   *
   * @throws NoResponseFromDeviceException
   * @throws IOException
   */
  public void sendUCTPrinterConfig()
 throws NoResponseFromDeviceException, IOException {

    if (simulatePrinter) {
      return;
    }

    if (stock2printOn != null) {

      double eject = stock2printOn.getPeelOffLength();
      // Scaled to pixels here; the int cast truncates it when it is sent.
      eject = eject * MM_TO_PIX;

      try {
        sendCommand(new UCTSetPositionalOffset((int) eject));
        // Sent in order: peel-off offset, the label removal monitor (on or off following strip
        // mode), label length, then a read-back of the length the printer actually uses.
        sendCommand(new UCTSetLabelRemovalMonitor(stock2printOn.isStripped()));

        lastStripMode = stock2printOn.isStripped();

        // The stock length is rounded before scaling, and the product is truncated: 50.4 becomes
        // 50 times MM_TO_PIX. sendLabel() instead scales first and then rounds.
        int setLength = (int) (Math.round(stock2printOn.getLabelLength()) * MM_TO_PIX);

        sendCommand(new UCTSetFormat(setLength));

        UCTGetLabelLength uml = new UCTGetLabelLength();
        sendCommand(uml);
        // currentLength is the printer's reply, which can differ from setLength; every later
        // bitmap is this many lines.
        currentLength = uml.getLength();

        if (FieldTrace.IO) {
          System.out.println("UCTPrinterPW: " + getName() + ": sendUCTPrinterConfig(): Eject len = " + (int) eject + ", Stripped = " + stock2printOn.isStripped() + ", desired len = " + setLength + " lines, actual len = " + currentLength + " lines.");
        }
      } catch (NoResponseFromDeviceException ex) {
        Logger.getInstance().log(30, 40, "UCTPrinterPW: sendUCTPrinterConfig(): ERROR: " + getName() + ": NoResponseFromDeviceException: " + ex.getMessage());
        throw ex;
      } catch (IOException ex) {
        Logger.getInstance().log(30, 40, "UCTPrinterPW: sendUCTPrinterConfig(): ERROR: " + getName() + ": IOException: " + ex.getMessage());
        throw ex;
      }
    } else {
      // Without stock nothing is sent, and currentLength keeps its value.
      System.out.println("LOOK HERE UCTPrinterPW: " + getName() + ": sendPrinterConfig(): stock2printon == null.");
    }
  } //public void sendUCTPrinterConfig()

  /**
   * Builds a buffer of exactly currentLength lines at 80 bytes each: zeros for the first offset
   * bytes, then image bytes, then zeros to the end. It writes the buffer in one call under the
   * driver lock, and an IOException from the write becomes NoResponseFromDeviceException.
   */
  private void sendBitMapStrip(byte[] theImage, int offset, int length)
 throws NoResponseFromDeviceException {

    int maxLabel = currentLength * BYTES_PER_LINE;
    byte[] partialBM = new byte[maxLabel];

    int maxPointer;
    int i;
    // clip the image to the label length
    if (length + offset > maxLabel) {
      // currentLength 200 gives 16000 bytes. With offset 800 and length 15360 the sum 16160 is too
      // large, so 16000 - 800 = 15200 image bytes are copied into positions 800 to 15999.
      maxPointer = maxLabel - offset;
    } else {
      // An image that fits is copied whole, and the rest of the buffer stays zero.
      maxPointer = length;
    }

    for (i = 0; i < offset; i++) {
      partialBM[i] = 0;
    }

    for (int j = 0; j < maxPointer; i++, j++) {
      partialBM[i] = theImage[j];
    }

    for (; i < maxLabel; i++) {
      partialBM[i] = 0;
    }

    try {
      synchronized (myDriver) {
        myDriver.writeBytes(partialBM);
      }
    } catch (IOException ioe) {
      Logger.getInstance().log(20, 30,
              "UCTPrinterPW: sendBitMapStrip(): failure - " + ioe.getMessage());
      throw new NoResponseFromDeviceException(ioe.getMessage());
    }
  }

  /**
   * Does the same as resetPrinter(), but drops the failure.
   */
  @Override
  public void reset() {
    try {
      resetPrinter();
    } catch (PrinterMalfunctionException ex) {
    }
  }

  /**
   * Restarts the connection with clearLabel(), setOffline() and setOnline(), and swallows their
   * configuration and port errors. Success is judged only by whether the printer ends up
   * initialized.
   */
  @Override
  public void resetPrinter()
 throws PrinterMalfunctionException {

    Logger.getInstance().log(50, 40,
        "Printer not initialized, Attempt Re-initialization");

    try {
      clearLabel();

      setOffline();

      setOnline();

    } catch (IllegalDeviceConfiguration ex) {
    } catch (PortInUseException ex) {
    }

    if (!isInitialized()) {
      Logger.getInstance().log(30, 40,
          "UCTPrinterPW: " + "resetPrinter(): ERROR: " + getName() + " is not initialized");

      String printerSpecificMessage = getPrinterSpecificNoResponseMessage();
      throw new PrinterMalfunctionException(loggingMessages.getString(printerSpecificMessage), PrinterMalfunctionException.PRINTER_UNKNOWN_FAILURE);
    }
  }

  /**
   * Opens the driver and configures the printer: initialize, a one-second pause, darkness, print
   * speed, stock settings and a logged firmware version. If no label length is known after that,
   * it measures the label and reads the length. It returns early without marking the printer
   * initialized when the printer is not configured or is simulated; a printer that is already
   * online is only marked initialized.
   */
  @Override
  public void setOnline()
 throws IllegalDeviceConfiguration, PortInUseException {
    if (!printerConfigured) {
      return;
    }

    if (simulatePrinter) {
      return;
    }

    if (isOnline()) {
      setInitialized(true);
      return;
    }

    if (FieldTrace.IO) {
      System.out.println("UCTPrinterPW: " + getName() + ": setOnline()");
    }

    try {
      myDriver.open();

      sendCommand(new UCTInitializePrinter());

      try {
        Thread.currentThread().sleep(1000); //give time before sending settings to printer
      } catch (Exception ex) {
      }


      // sendCommand() has no initialized check, unlike setPrintDensity(). Failures here and in the
      // configuration and measurement steps are raised as IllegalDeviceConfiguration, and
      // initialized and allowRetry are set only once every step has passed.
      sendCommand(new UCTSetDarkPrint(getPrintContrast()));
      setPrintSpeed(getPrintSpeed());

      if (FieldTrace.IO) {
        System.out.println("UCTPrinterPW: " + getName() + ", setOnline(): calling sendPrinterConfig()");
      }
      sendUCTPrinterConfig();

      // getFirmwareVersion() goes through sendCheckedCommand(), so it yields ERROR if the
      // initialized flag is not yet set at this point.
      Logger.getInstance().log(50, 40, "UCTPrinterPW: Firmware Version String='" + getFirmwareVersion() + "'");

    } catch (NoResponseFromDeviceException ex) {
      Logger.getInstance().log(30, 40, "UCTPrinterPW: setOnline(): ERROR: " + getName() + ": NoResponseFromDeviceException: " + ex.getMessage());
      throw new IllegalDeviceConfiguration(exceptionMessages.getString("except_Printer_NoResponse") + getName() + ": " + ex.getMessage());
    } catch (IOException ex) {
      Logger.getInstance().log(30, 40, "UCTPrinterPW: setOnline(): ERROR: " + getName() + ": IOException: " + ex.getMessage());
      throw new IllegalDeviceConfiguration(exceptionMessages.getString("except_GetPrinterStatus_outOfLabels") + getName() + ": " + ex.getMessage());
    } catch (IllegalDeviceConfiguration ex) {
      Logger.getInstance().log(30, 40, "UCTPrinterPW: setOnline(): ERROR: " + getName() + ": IllegalDeviceConfiguration: " + ex.getMessage());
      throw new IllegalDeviceConfiguration(exceptionMessages.getString("except_Printer_NoResponse") + getName() + ": " + ex.getMessage());
    }

    // The label is measured and its length read only when the configuration step left no length,
    // for example when no stock is set.
    if (currentLength == 0) {

      UCTGetLabelLength uml = new UCTGetLabelLength();
      try {
        sendCommand(new UCTMeasureLabel());
        sendCommand(uml);
      } catch (NoResponseFromDeviceException ex) {
        Logger.getInstance().log(30, 40, "UCTPrinterPW: setOnline(): ERROR: " + getName() + ": NoResponseFromDeviceException: " + ex.getMessage());
        throw new IllegalDeviceConfiguration(exceptionMessages.getString("except_Printer_NoResponse") + getName() + ": " + ex.getMessage());
      } catch (IOException ex) {
        Logger.getInstance().log(30, 40, "UCTPrinterPW: setOnline(): ERROR: " + getName() + ": IOException: " + ex.getMessage());
        throw new IllegalDeviceConfiguration(exceptionMessages.getString("except_GetPrinterStatus_outOfLabels") + getName() + ": " + ex.getMessage());
      }

      currentLength = uml.getLength();
    }

    setInitialized(true);
    allowRetry = true;
  } //public void setOnline()

  @Override
  public boolean getPreFormatPriceLabelFlag()
  {
    return preFormatPriceLabelFlag;
  }

  @Override
  public void setPreFormatPriceLabelFlag(boolean flag)
  {
    preFormatPriceLabelFlag = false;
  }

  @Override
  public void preFormatLabel(PrintableLabel theLabelFormat) {
    preFormatPriceLabelFlag = false;
  }

  @Override
  public void setConveyorSpeed(Double speed) {
    // Stored in tenths and truncated: 12.57 becomes 125, and getConveyorSpeed() then returns 12.5.
    // A null Double throws when it is unboxed.
    conveyorSpeed = (int) (speed * 10.0);
  }

  @Override
  public Double getConveyorSpeed() {
    return new Double(conveyorSpeed * 1.0 / 10.0);
  }

  /**
   * Only the printer named BottomPrinter gets a conveyor command; for any other printer this does
   * nothing. It sends one fifth of the stored tenths value, so 125 sends 25.
   */
  @Override
  public void conveyOnly() {
    if (printerName.equals("BottomPrinter")) {
      sendMotorSpeedCommand(conveyorSpeed / 5, "conveyOnly()");
    }
  }

  /**
   * Failures are only logged.
   */
  @Override
  public void printTest() {
    try {
      sendCheckedCommand(new UCTPrintTest(), "printTest()");
    } catch (NoResponseFromDeviceException ex) {
      Logger.getInstance().log(30, 40, "UCTPrinterPW: printTest(): ERROR: " + getName() + ": NoResponseFromDeviceException: " + ex.getMessage());
    } catch (IOException ex) {
      Logger.getInstance().log(30, 40, "UCTPrinterPW: printTest(): ERROR: " + getName() + ": IOException: " + ex.getMessage());
    }
  }

  /**
   * Returns what the calibrate command's isError() reports after the exchange, and false when the
   * exchange fails or the printer is not initialized.
   */
  @Override
  public boolean calibrateGapSensor() {
    try {
      UCTPrintCalibrate upc = new UCTPrintCalibrate(UCTPrintCalibrate.CALIBRATE_GAP_SENSOR);
      sendCheckedCommand(upc, "calibrateGapSensor()");
      return upc.isError();
    } catch (NoResponseFromDeviceException ex) {
      Logger.getInstance().log(30, 40, "UCTPrinterPW: calibrateGapSensor(): ERROR: " + getName() + ": NoResponseFromDeviceException: " + ex.getMessage());
      return false;
    } catch (IOException ex) {
      Logger.getInstance().log(30, 40, "UCTPrinterPW: calibrateGapSensor(): ERROR: " + getName() + ": IOException: " + ex.getMessage());
      return false;
    }
  }

  /**
   * Same pattern as calibrateGapSensor(), but asks the printer to calibrate both sensors.
   */
  @Override
  public boolean calibrateBothSensors() {
    try {
      UCTPrintCalibrate upc = new UCTPrintCalibrate(UCTPrintCalibrate.CALIBRATE_BOTH);
      sendCheckedCommand(upc, "calibrateBothSensors()");
      return upc.isError();
    } catch (NoResponseFromDeviceException ex) {
      Logger.getInstance().log(30, 40, "UCTPrinterPW: calibrateBothSensors(): ERROR: " + getName() + ": NoResponseFromDeviceException: " + ex.getMessage());
      return false;
    } catch (IOException ex) {
      Logger.getInstance().log(30, 40, "UCTPrinterPW: calibrateBothSensors(): ERROR: " + getName() + ": IOException: " + ex.getMessage());
      return false;
    }
  }

  /**
   * Returns the length reply divided by MM_TO_PIX and by 10, rounded to two decimals, or -1 when
   * the exchange fails. For example, a reply that comes to 52.3 after the division by MM_TO_PIX
   * returns 5.23.
   */
  @Override
  public float measureLabel() {
    try {
      UCTMeasureLabel uml = new UCTMeasureLabel();
      sendCheckedCommand(uml, "measureLabel()");
      // convert printer lines back to label units
      return Math.round(uml.getLength() * 10.0f / MM_TO_PIX) / 100.0f;
    } catch (NoResponseFromDeviceException ex) {
      Logger.getInstance().log(30, 40, "UCTPrinterPW: measureLabel(): ERROR: " + getName() + ": NoResponseFromDeviceException: " + ex.getMessage());
      return -1.0f;
    } catch (IOException ex) {
      Logger.getInstance().log(30, 40, "UCTPrinterPW: measureLabel(): ERROR: " + getName() + ": IOException: " + ex.getMessage());
      return -1.0f;
    }
  }

  /**
   * Returns the printer's ID reply, or the string ERROR when the exchange fails or the printer is
   * not initialized.
   */
  @Override
  public String getFirmwareVersion() {
    try {
      UCTRequestID urid = new UCTRequestID();
      sendCheckedCommand(urid, "getFirmwareVersion()");
      return urid.getID();
    } catch (NoResponseFromDeviceException ex) {
      Logger.getInstance().log(30, 40, "UCTPrinterPW: getFirmwareVersion(): ERROR: " + getName() + ": NoResponseFromDeviceException: " + ex.getMessage());
      return "ERROR";
    } catch (IOException ex) {
      Logger.getInstance().log(30, 40, "UCTPrinterPW: getFirmwareVersion(): ERROR: " + getName() + ": IOException: " + ex.getMessage());
      return "ERROR";
    }
  }

  /**
   * printspeed keeps the new value even when the send fails. The command goes through
   * sendCommand() with no initialized check, and failures are only logged.
   */
  @Override
  public void setPrintSpeed(int speed) {
    try {
      printspeed = speed;
      UCTSetPrintSpeed usps = new UCTSetPrintSpeed(speed);
      sendCommand(usps);
    } catch (NoResponseFromDeviceException ex) {
      Logger.getInstance().log(30, 40, "UCTPrinterPW: setPrintSpeed(): ERROR: " + getName() + ": NoResponseFromDeviceException: " + ex.getMessage());
    } catch (IOException ex) {
      Logger.getInstance().log(30, 40, "UCTPrinterPW: setPrintSpeed(): ERROR: " + getName() + ": IOException: " + ex.getMessage());
    }
  }

  /**
   * printcontrast keeps the new value even when the send fails. Unlike setPrintSpeed(), this
   * requires the initialized flag, and failures are only logged.
   */
  @Override
  public void setPrintDensity(int darkness) {
    try {
      printcontrast = darkness;
      UCTSetDarkPrint usdp = new UCTSetDarkPrint(darkness);
      sendCheckedCommand(usdp, "setPrintDensity()");
    } catch (NoResponseFromDeviceException ex) {
      Logger.getInstance().log(30, 40, "UCTPrinterPW: setPrintDensity(): ERROR: " + getName() + ": NoResponseFromDeviceException: " + ex.getMessage());
    } catch (IOException ex) {
      Logger.getInstance().log(30, 40, "UCTPrinterPW: setPrintDensity(): ERROR: " + getName() + ": IOException: " + ex.getMessage());
    }
  }

  /**
   * Returns false without contacting the printer if the download command reports an error when it
   * is constructed, and true once the exchange completes.
   */
  @Override
  public boolean downloadFirmware(String filename) {
    UnicornFirmwareDownload ufd = new UnicornFirmwareDownload(filename);
    if (ufd.isError()) {
      return false;
    }
    try {
      sendCheckedCommand(ufd, "downloadFirmware()");
      return true;
    } catch (NoResponseFromDeviceException ex) {
      Logger.getInstance().log(30, 40, "UCTPrinterPW: downloadFirmware(): ERROR: " + getName() + ": NoResponseFromDeviceException: " + ex.getMessage());
      return false;
    } catch (IOException ex) {
      Logger.getInstance().log(30, 40, "UCTPrinterPW: downloadFirmware(): ERROR: " + getName() + ": IOException: " + ex.getMessage());
      return false;
    }
  }

  /**
   * Adds LEFT_OFFSET after scaling, then rounds: a position that scales to 40 pixels, with
   * LEFT_OFFSET 80, gives 120. sendLabel() sets LEFT_OFFSET before formatUctLabel() runs, so
   * positions follow the current label's centering.
   */
  @Override
  protected int mmToPixX(int mm) {
    return Math.round(mm * MM_TO_PIX + LEFT_OFFSET);
  }

}
