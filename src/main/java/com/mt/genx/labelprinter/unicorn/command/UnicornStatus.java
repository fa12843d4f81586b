/*
 * Sends the ESC Z status request, set in the constructor, and turns the printer's 7-character
 * reply into boolean flags that the query methods return. Call processResponse before the queries.
 * Until then, every flag is false except labelLengthUnknown, which starts true. A null reply, one
 * of the wrong length, or one without the ESC Z header leaves isError true and keeps the previous
 * flags.
 */
package com.mt.genx.labelprinter.unicorn.command;

import com.mt.genx.util.comm.Response;
import java.nio.charset.StandardCharsets;

public class UnicornStatus extends ULPCommand
{
  static final boolean debug = true;

  /**
   * Bit positions inside reply byte 2.
   */
  public static final int LABEL_NOT_TAKEN          = 0;
  public static final int PAPER_END_TEXT_MODE      = 1;
  public static final int THERMISTOR_TOO_HOT       = 2;
  public static final int LABEL_TAKEN_QUESTION_ON  = 3;
  public static final int GRAPHIC_ON               = 4;
  public static final int STATUS_WITH_FFE          = 5;
  public static final int MOLDING                  = 6;
  
  /**
   * Bit positions inside reply bytes 4 and 6; the values overlap those above, so each only means
   * something for the byte it is tested against.
   */
  public static final int UNKNOWN_COMMAND          = 0;
  public static final int LABEL_TOO_SHORT          = 4;
  public static final int LABEL_TOO_LONG           = 5;
  public static final int LABEL_LENGTH_UNKNOWN     = 1;
  public static final int LABEL_WRONG_LABEL        = 6;

  // the byte is masked to its unsigned value before the bit is tested
  public boolean bitSet( byte value, int bit )
  {
    // For example, value 0x21 with bit 5 gives 0x21 & 0x20 = 0x20, which is greater than 0, so the
    // result is true.
    return ( ( value & 255 & ( 1 << bit ) ) > 0 );
  }
    
  private boolean labelLengthUnknown   = true;
  private boolean labelNotTaken        = false;
  private boolean printHeadTooHot      = false;
  private boolean labelWrongLabel      = false;
  private boolean labelTooLong         = false;
  private boolean labelTooShort        = false;
  private boolean unknownCommandError  = false;
    
    
    
  public UnicornStatus() { command = "\u001BZ"; }
    
  public boolean processResponse( Response theResponse )
  {
    // isError is cleared only after a reply passes every check below.
    this.isError = true;
        
    if ( theResponse.getResponse() != null )
    {
      String responseStr = theResponse.getResponse();

      if ( responseStr.length() == getExpectedCharCount() )
      {
        // ISO-8859-1 maps each char up to 0xFF to one byte, so byte indexes match string
        // positions.
        byte[] responseBytes = responseStr.getBytes(StandardCharsets.ISO_8859_1);

        if ( responseBytes[ 0 ] != 0x1B || responseBytes[ 1 ] != 'Z' )
          return true; // a response, but not the expected status reply
               
        labelNotTaken        = bitSet( responseBytes[ 2 ] , LABEL_NOT_TAKEN );
        printHeadTooHot      = bitSet( responseBytes[ 2 ] , THERMISTOR_TOO_HOT );
        labelTooLong         = bitSet( responseBytes[ 4 ] , LABEL_TOO_LONG );
        labelTooShort        = bitSet( responseBytes[ 4 ] , LABEL_TOO_SHORT );
        unknownCommandError  = bitSet( responseBytes[ 4 ] , UNKNOWN_COMMAND );
        labelLengthUnknown   = bitSet( responseBytes[ 6 ] , LABEL_LENGTH_UNKNOWN );
        labelWrongLabel      = bitSet( responseBytes[ 6 ] , LABEL_WRONG_LABEL );

        isError = false;

        if ( debug )
        {
          // Prints bytes 2 to 6 as s1 to s5, each as eight bits, lowest bit first.
          for( int i = 2; i < 7; i++ )
          {
            System.out.print( "s" + (i-1) + ":" );

            for ( int j = 0; j < 8; j++ )
              System.out.print( j + "=" + ( bitSet( responseBytes[ i ], j ) ? "1" : "0" ) + "," );

            System.out.println("");
          }
        }
      }
    }
        
    return true;
  }
    
  public int getExpectedCharCount()
  {
    return 7;
  }

  public boolean labelLengthUnknown()
  {
    return labelLengthUnknown;
  }
  
  public boolean labelNotTaken()
  {
    return labelNotTaken;
  }

  public boolean labelWrong() 
  {
    return labelWrongLabel;
  }
    
  public boolean labelPrinted()
  {
    // An unknown-command bit means no print; any length or wrong-label bit counts as printed,
    // while labelLengthUnknown is not considered.
    if ( unknownCommandError )
      return false;
           
    if ( labelWrongLabel || labelTooLong || labelTooShort )
      return true;
        
    return false;
  }
    
  public boolean printHeadTooHot()
  {
    return printHeadTooHot;
  }
    
  public boolean printJam()
  {
    // True only when both length bits of byte 4 are set together.
    return labelTooLong && labelTooShort;
  }
}
