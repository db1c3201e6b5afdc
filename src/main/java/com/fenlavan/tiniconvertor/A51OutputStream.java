package com.fenlavan.tiniconvertor;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Formats bytes written to it as assembler hex constants on a
 * <code>PrintWriter</code>: eight values per <code>DB</code> line,
 * separated by commas.
 */
public class A51OutputStream extends OutputStream
{
   PrintWriter pw;
   int counter;

   // -------------------------------------------------------------------------   
   /**
    * Constructor.  Give it a PrintWriter to hold the output of formatted assembly
    *
    * @param  pw a PrintWriter to which the formatted assembly code is written.
    */
   public A51OutputStream(PrintWriter pw)
   {
      this.pw = pw;
      counter = 0;
   }

   // -------------------------------------------------------------------------   
   /**
    * Resets the <code>counter</code> (which controls when a new
    * <code>DB</code> line is started).
    */
   public void resetCounter()
   {
      counter = 0;
   }

   // -------------------------------------------------------------------------   
   /**  Flush the PrintWriter. */
   public void flush()
   {
      pw.flush();
   }
   

   // -------------------------------------------------------------------------   
   /**  Close the PrintWriter. */
   public void close()
   {
      pw.close();
   }
   
   // -------------------------------------------------------------------------   
   /**
    * Write formatted hex assembly code to the <code>PrintWriter</code>.
    *
    * @param  inbyte the assembly code byte to send to the <code>PrintWriter</code>
    */
    public void write(int inbyte) throws IOException
    {
       // A new DB line starts on every eighth value, including the very first, so the output
       // begins with a blank line.
       if ((counter % 8) == 0)
       {
          pw.println();
          pw.print("DB ");
       }
       else
          pw.print(", ");          
       // The leading 0 keeps every constant starting with a digit, so 0xAF prints as 0AFH rather
       // than AFH.
       pw.write('0');
       int digit = (inbyte >> 4) & 0x0f;
       // '7' is 10 below 'A', so nibble values 10 to 15 map to A to F. Only the low 8 bits of
       // inbyte reach the output.
       pw.write((digit >= 0 && digit <= 9) ? digit + '0' : digit + '7');
       digit = inbyte & 0x0f;
       pw.write((digit >= 0 && digit <= 9) ? digit + '0' : digit + '7');
       pw.write('H');
       counter++;
    }
}
