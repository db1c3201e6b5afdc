package com.fenlavan.tiniconvertor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Commandline class to convert BIN files to Intel hex or debug .ini format.
 */
public class BinToHex
{
   /** The size (in bytes) of each bank - default is 64K */
   public static int BANK_SIZE = 65536;

   String inputFileName;      
   String outputFileName;
        
   int startMemAddress = 0;
   int maxMemAddress = 65535;

   boolean hex386 = false;

   /**
    * Constructor for BinToHex
    *
    * @param  inFile  Input filename
    * @param  outFile  Output filename
    * @param  startMem (if > -1, the memory address to start writing to)
    * @param  maxMem  (if > -1, the maximum memory address to allow)
    * @param  debug  Should be created in debug .ini format?
    * @param  hex386  Should Extended Linear Address Records be written?
    * @param  bankSize  (if > -1, the size of each bank)
    *
    */        
   public BinToHex(String inFile, String outFile, int startMem, int maxMem, 
   
                    boolean debug, boolean hex386, int bankSize)
   {
      this.outputFileName = outFile;
      this.inputFileName = inFile;                
       
      // -1 means "not given" and keeps the default. Any other value, including 0, replaces it.
      if( startMem != -1)
         startMemAddress = startMem;
            
      if(maxMem != -1)
         this.maxMemAddress = maxMem;

      if(bankSize != -1)
         BANK_SIZE = bankSize;
            
      this.hex386 = hex386;
            
      // The constructor performs the whole conversion, and failures inside it end the process
      // through System.exit.
      if(!debug)   // Create Intel Hex File
         convertInputToIntel();
      else         // Create Hex in Ini file
         convertInputToDebug();
   }

    /**
     * Converts this byte to a 2-byte ASCII representation
     * that represents the byte's hex value.
     *
     * @param  x value to turn into hex
     *
     * @return byte array containing the 2-byte ASCII hex value.
     */
    public byte[] toHex(byte x)
    {
        byte[] ret = new byte[2];

        ret[0] = 0x30;  // '0' pad for single digit values
        
        // toHexString yields one or two characters, and the copy right-aligns them so the preset
        // '0' pads single digits. For example, 0x05 becomes "05" and 0xAB stays "AB".
        String temp = Integer.toHexString(x & 0xFF).toUpperCase();

        // need to pad left with '0' values if < 2 bytes long
        System.arraycopy(temp.getBytes(),0,ret,2-temp.length(), temp.length());

        return(ret);
    }
    
   /** 
    * 
    * Inserts the ASCII hex values for the given data array at 
    * the given range in the given return array.  Returns the
    * sum of the byte values inserted in ASCII hex (for checksum); 
    *
    * @param  hexifyThis byte array to convert to hex
    * @param inputStart input start address in <code>hexifyThis</code>
    * @param  here output array
    * @param outputStart start address in output
	* @param  length the number of bytes to convert to hex
    *
    * @return The checksum of this hexified line.
    */
    public int hexify(byte[] hexifyThis, int inputStart, byte[] here, int outputStart, int length)
    {
        byte[] temp;

	    int sum = 0;

        for(int i = 0; i < length; i++)
        {
            // need to add up the bytes in real value form to
            // be used as the checksum entry at the end.                
            sum += hexifyThis[i];

            temp = toHex(hexifyThis[i]);

            // Each input byte takes two output slots starting at outputStart, so a length of n
            // fills 2n bytes.
            here[ (i*2+outputStart) ] = temp[0];
            here[ (i*2+outputStart+1) ] = temp[1];
        }

	    return(sum);
    }   
        
   /** 
    * 
    * This method takes the input bin file and writes all of its hex
    * values in .ini debug format in address order.
    *
    */
    public void convertInputToDebug()
    {
            FileInputStream inputFile=null;
            FileOutputStream outputFile=null;
            int index = 0;            
            byte roomOnLine = 0;
            int currentMemAddr = startMemAddress;
            int totalAvailable = 0;
            
            byte newLine = new String("\n").getBytes()[0];
            byte comma = new String(",").getBytes()[0];
            byte equal = new String("=").getBytes()[0];
            byte space = new String(" ").getBytes()[0];
            byte zero = new String("0").getBytes()[0];
            byte x = new String("x").getBytes()[0];            
            // Each line starts "e x:0x", followed by a 4-digit address, " = " and up to 16 "0xNN"
            // values separated by commas.
            byte[] header = new byte[6];
            header[0] = new String("e").getBytes()[0];
            header[1] = space;
            header[2] = x;
            header[3] = new String(":").getBytes()[0];
            header[4] = zero;
            header[5] = x;
            
            System.out.println("");
            System.out.println("Processing file: " + inputFileName + 
               "  Please wait...");
            System.out.println("    Creating " + outputFileName + 
               ".ini in debug hex file format.");
            System.out.print("    Status:  0%  ");
            
            // Open input bin file
            try
            {
               inputFile = new FileInputStream(new File(inputFileName) );
               totalAvailable = inputFile.available();
            }
            catch (FileNotFoundException fnfe)
            {
               System.out.println("Error!  Input file: " + inputFileName + 
                  " not found.");
               System.exit(1);
            }
            catch (IOException ioe)
            {
               System.out.println("Error reading input file: " + 
                  inputFileName + ".");
               System.exit(1);
            }

            // Open output debug .ini file            
            try
            {
               outputFile = new FileOutputStream(
                  new File(outputFileName + ".ini"));  
            } 
            catch(IOException fnfe)
            {
               System.out.println("Error!  Unable to create file: " + 
                  outputFileName + ".  Aborting...");
               System.exit(1);
            }
            
            // for each byte in input bin file...            
            try
            {
               index = 0;
               roomOnLine = 0;            
               while(inputFile.available() > 0)
               {                  
                  if(roomOnLine == 0)
                  {
                     if(index != 0)
                        outputFile.write(newLine);                                                     
                     
                     outputFile.write(header);
                     
                     // Only the low 16 bits of the address appear on the line.
                     outputFile.write( 
                        toHex((byte)((currentMemAddr & 0xFF00)>>8)) );
                     outputFile.write(toHex((byte)(currentMemAddr & 0xFF)));

                     outputFile.write(space);                     
                     outputFile.write(equal);
                     outputFile.write(space);
                                          
                     // The address advances by a full line before any of its data is written.
                     // After 20 input bytes from address 0, the lines start at 0000 and 0010 and
                     // currentMemAddr reaches 0x20, less the 12 left on the last line: 0x14.
                     currentMemAddr+=16;
                     roomOnLine = 16;
                  }
                     
                  byte dByte = (byte)inputFile.read();

                  index++;
                  
                  if(index == totalAvailable/4)
                     System.out.print("25%  ");
                  else if(index == totalAvailable/2)
                     System.out.print("50%  ");
                  else if(index == 3*(totalAvailable/4))
                     System.out.print("75%  ");
                  
                  outputFile.write(zero);
                  outputFile.write(x);
                  outputFile.write(toHex(dByte));
                  
                  roomOnLine--;
                                                                  
                  // A comma follows a value only when more input remains and the line still has
                  // room, so no line ends with a comma.
                  if( (inputFile.available() > 0) && (roomOnLine != 0) )
                     outputFile.write(comma);                     
                     
               }
               // The last line's address was counted whole; take back the room it has left.
               currentMemAddr -= roomOnLine;

               System.out.println("100%");
               
               outputFile.close();                    
               inputFile.close();               
            }
            catch(IOException ioe)
            {
               System.out.println("IOException reading/writing " + 
                  "debug ini file...");
               System.exit(1);
            }

            System.out.println("");               
            System.out.println("Maximum address written: 0x" + 
               Integer.toHexString(currentMemAddr - 1));
            // currentMemAddr is the first address after the last byte. With the defaults, 65536
            // input bytes end at 0xFFFF and fit; 65537 trigger this warning.
            if( (currentMemAddr - 1) > maxMemAddress )
            {
               System.out.println("");
               System.out.println("WARNING:  Output hex file " + 
                  "exceeds maximum memory space.");
               System.out.println("Maximum address written: 0x" + 
               Integer.toHexString(currentMemAddr - 1));
               System.out.println("Maximum address allowed: 0x" + 
               Integer.toHexString(maxMemAddress));
	        }
            System.out.println("");               
            System.out.println("");
   			System.out.println("Processing complete.");
    }
    
   /** 
    * 
    * This method takes the input bin file and writes all of its hex
    * values in Intel hex format in address order.
    *
    */
    public void convertInputToIntel()
    {
			// all the necessary IO streams needed...
            FileInputStream inputFile=null;
            FileOutputStream outputFile=null;

            int currentMemAddr = startMemAddress, numBytesOnLine = 0, checkSum = 0;
            int totalLines = 0;
            int linesWritten = 0;
            
            // build up the next line to write to the Intel hex file...
            byte[] line = new byte[44];
            // 44 bytes fit the longest record: a colon, 2 count digits, 4 address digits, 2 type
            // digits, 32 data digits, 2 checksum digits and a newline.
            byte[] tempData = new byte[16];
            
            line[0] = 0x3A;             // ':'
            line[7] = 0x30;
            line[8] = 0x30;
            
   			System.out.println("");
   			System.out.println("Processing file: " + inputFileName + 
                "  Please wait...");
            System.out.println("    Creating " + outputFileName + 
                ".hex in Intel hex file format.");

            // open the  input .bin file for reading!                
            try
            {
               inputFile = new FileInputStream(new File(inputFileName) );
                // This rounds up to whole 16-byte records (40 bytes give 3 lines) and is used only
                // for progress output.
                totalLines = (inputFile.available()/16);
                if( ((inputFile.available()%16) != 0) )
                    totalLines++;
            }
            catch (FileNotFoundException fnfe)
            {
               System.out.println("Error!  Input file: " + inputFileName + 
                  " not found.");
               System.exit(1);
            }
            catch (IOException ioe)
            {
               System.out.println("Error reading input file: " + 
                  inputFileName + ".");
               System.exit(1);
            }

            // open the .hex file for writing...
            try
            {
               outputFile = new FileOutputStream(
                  new File(outputFileName + ".hex")); 
            } 
            catch(IOException fnfe)
            {
               System.out.println("Error!  Unable to create file: " + 
                  outputFileName + ".  Aborting...");
               System.exit(1);
            }
            
            // for each byte in the file, we need to
            // construct an Intel HEX line, containing
            // at most 16 bytes, with the appropriate
            // headers and offsets - will write directly
            // to output file once we know the line is ready to write...
            if(hex386)
               System.out.println("    Using Extended Linear Address Records " + 
                 "(Hex386).");
                  
            System.out.print("\n    Status:  0%  ");
            int bankNum = 0;
            boolean firstTime = true;
            try
            {
               while(inputFile.available() > 0)
               {
                  // In Hex386 mode, a type 04 record is written before the first data record and
                  // again each time the offset reaches the end of a bank.
                  if( hex386 && (currentMemAddr >= BANK_SIZE || firstTime) )
                  {                     
                     if(firstTime)
                     {
                        // This splits the start address into bank and offset. For example, start
                        // 0x18000 with 64K banks gives bank 1, offset 0x8000.
                        bankNum = (startMemAddress / BANK_SIZE);
                        currentMemAddr = (startMemAddress % BANK_SIZE);
                        firstTime = false;
                     }
                     else
                     {
                        currentMemAddr = 0;
                        bankNum++;
                     }
                     
                     line[1] = 0x30;       // byte count = 02
                     line[2] = 0x32;
                     line[3] = 0x30;       // addr = 0000
                     line[4] = 0x30;
                     line[5] = 0x30;
                     line[6] = 0x30;
                     line[7] = 0x30;       // rectType = 04
                     line[8] = 0x34;
                     
                     System.arraycopy( 
                        toHex((byte)((bankNum & 0xFF00)>>8)),
                        0, line, 9, 2); // bankNumHi
                     
                     System.arraycopy( 
                        toHex((byte)(bankNum & 0xFF)),
                        0, line, 11, 2); // bankNumLo
                     
                     // The checksum is the two's complement of the sum of the count (02), the type
                     // (04) and the two bank bytes, since the address bytes are 0. For bank 1 the
                     // sum is 7 and the checksum is F9.
                     checkSum = 0x06 + 
                        ((bankNum & 0xFF00)>>8) +
                        (bankNum & 0xFF);
                     checkSum *= -1; 
                     System.arraycopy(
                        toHex((byte)checkSum),
                        0, line, 13, 2);  // checksum 
                     // These are 15 characters plus a newline. The data record built next
                     // overwrites these positions.
                     line[15] = 0x0A; // going to write 16 bytes (with newline)
                     outputFile.write(line, 0, 16);
                  }
                  
                  // construct this line...                    
                  System.arraycopy(
                     toHex((byte)((currentMemAddr&0xFF00)>>8)),
                     0, line, 3, 2);              // addr addrHi
                    
                  // Only the low 16 bits of currentMemAddr go into the record's address field.
                  System.arraycopy(
                     toHex((byte)(currentMemAddr&0xFF)),
                     0, line, 5, 2);              // addr addrLo
                  
                  if(hex386)
                  {
                     // A record never crosses the end of a bank. At offset 0xFFF8 only 8 bytes go
                     // on the line, and the next pass starts a new bank. With exactly 16 bytes
                     // left, all 16 still fit.
                     if( (currentMemAddr + 16) >= BANK_SIZE )
                     {
						numBytesOnLine = BANK_SIZE - currentMemAddr;
						if( inputFile.available() < numBytesOnLine)
							numBytesOnLine = inputFile.available();
                     }
                     else
                     {
						if(inputFile.available() < 16 )
                           numBytesOnLine = inputFile.available();
						else
                           numBytesOnLine = 16;						
                     }
                  }
                  else
                  {
                     if(inputFile.available() < 16 )
                        numBytesOnLine = inputFile.available();
                     else
                        numBytesOnLine = 16;                        
                  }
                  
                  System.arraycopy(
                     toHex((byte)numBytesOnLine),
                     0, line, 1, 2);              // numBytsOnLine

                  inputFile.read(tempData, 0, numBytesOnLine);

                  // Data digits start at position 9, after the colon, count, address and type.
                  checkSum = hexify(tempData, 0, line, 9, numBytesOnLine);

                  line[7] = 0x30;           // rectType always 00
                  line[8] = 0x30;
                  
                  // add the other two hex bytes to the running
                  // checksum to complete the sum:
                  checkSum += numBytesOnLine;
                  // The checksum covers the count, both address bytes, the 00 type and the data,
                  // then is negated. For example, one byte 0x01 at address 0 sums to 2 and gives
                  // FE.
                  checkSum += (0xFF & (currentMemAddr & 0xFF00)>>8);
                  checkSum += (currentMemAddr & 0xFF);
                  checkSum *= -1;

                  System.arraycopy(
                      toHex((byte)(checkSum&0xFF)),
                      0, line, 9+numBytesOnLine*2,2);

                  // The record ends after the checksum's 2 digits, so n data bytes give a line of
                  // 12 + 2n bytes, or 44 for a full record.
                  line[11+numBytesOnLine*2] = 0x0A;   // newline

                  outputFile.write( line, 0, 12 + numBytesOnLine*2);
                  linesWritten++;
                  if(linesWritten == totalLines/4)
                     System.out.print("25%  ");
                  else if(linesWritten == totalLines/2)
                     System.out.print("50%  ");
                  else if(linesWritten == 3*(totalLines/4))
                     System.out.print("75%  ");
                  currentMemAddr += numBytesOnLine;
            } // end while(input.available() > 0)
				
				System.out.println("100%");
				
				// Add final line to Intel Hex File...
				outputFile.write(0x3A);	// Colon (':') per spec.
				// The end-of-file record reads ":00000001FF". FF is the negation of its one
				// nonzero byte, 01. No newline follows it.
				outputFile.write(toHex((byte) 0x00));     // x00 byte count 
				outputFile.write(toHex((byte) 0x00));     // x00 (2 bytes for address... not needed)
				outputFile.write(toHex((byte) 0x00));     // x00
				outputFile.write(toHex((byte) 0x01));     // x01 end of file record type
				outputFile.write(toHex((byte) 0xFF));     // xFF checksum

                outputFile.close();            
                inputFile.close();               
            }
            catch(IOException ioe)
            {
               System.out.println("IOException writing Intel hex file...");
               System.exit(1);
            }

            System.out.println("\nMaximum address written: 0x" + 
               Integer.toHexString(currentMemAddr - 1));
            // currentMemAddr is the first address after the last byte. In Hex386 mode, it is the
            // offset inside the last bank, so this compares that offset, not the absolute address.
            if( (currentMemAddr - 1) > maxMemAddress )
            {
               System.out.println("WARNING:  Output hex file " + 
                  "exceeds maximum memory space.");
               System.out.println("Maximum address written: 0x" + 
               Integer.toHexString(currentMemAddr - 1));
               System.out.println("Maximum address allowed: 0x" + 
               Integer.toHexString(maxMemAddress));
	        }
            System.out.println("\n\nProcessing complete.");
    }


   /** 
    *
    * The main method parses the commandline arguments and runs the
    * conversion.
    *
	* @param  args  commandline args
    *
    * @see #showSyntax()
    */
    public static void main(String[] args)
    {
        String inputFile = "";
        String outputFile = "";
        int startMem = -1;
        int maxMem = -1;
        int bankSize = -1;
        
        boolean debug = false, hex386 = false;
        int startBank = -1;

        int i;
        
        // Parse run parameters
        try {
            for(i = 0; i < args.length; i++)
            {
                if(args[i].equalsIgnoreCase("-input"))
                {
                    // A flag given without a value runs past the array end. The catch below then
                    // prints the syntax and exits.
                    i++;
                    inputFile = args[i];
                }
                else if(args[i].equalsIgnoreCase("-output"))
                {
                   i++;
                   outputFile = args[i];
                    
                   String temp = outputFile;
                   temp = temp.toUpperCase();

                   // The extension is cut at its first occurrence, case-insensitively, because the
                   // converter appends ".hex" or ".ini" itself. For example, "a.hex" becomes "a".
                   if(temp.indexOf(".HEX") != -1)
                      outputFile = outputFile.substring(0, temp.indexOf(".HEX") );
                   else if(temp.indexOf(".INI") != -1)
                      outputFile = outputFile.substring(0, temp.indexOf(".INI") );                        
                }
                else if(args[i].equalsIgnoreCase("-debug"))
                {
					debug = true;
                }
                else if(args[i].equalsIgnoreCase("-start"))
                {
                    i++;
                    String temp = args[i];
                    
                    temp = temp.toUpperCase();
                    
                    // temp is already upper case, so a hex value is recognized by its X. "0x8000"
                    // keeps "8000" and parses as 32768.
                    if( (temp.indexOf("x") != -1) || (temp.indexOf("X") != -1) )
                    {
                       temp = temp.substring(temp.indexOf("X") + 1);
                       startMem = Integer.parseInt(temp,16);   
                    }
                    else
                       startMem = Integer.parseInt(temp,10);   
                }
                else if(args[i].equalsIgnoreCase("-startBank"))
                {
                    i++;
                    String temp = args[i];
                    
                    temp = temp.toUpperCase();
                    
                    if( (temp.indexOf("x") != -1) || (temp.indexOf("X") != -1) )
                    {
                       temp = temp.substring(temp.indexOf("X") + 1);
                       startBank = Integer.parseInt(temp,16);   
                    }
                    else
                       startBank = Integer.parseInt(temp,10);   
                }
                else if(args[i].equalsIgnoreCase("-max"))
                {
                    i++;
                    String temp = args[i];
                    
                    temp = temp.toUpperCase();
                    
                    if( (temp.indexOf("x") != -1) || (temp.indexOf("X") != -1) )
                    {
                       temp = temp.substring(temp.indexOf("X") + 1);
                       maxMem = Integer.parseInt(temp,16);   
                    }
                    else
                       maxMem = Integer.parseInt(temp,10);   
                }
                else if(args[i].equalsIgnoreCase("-bankSize"))
                {
                    i++;
                    String temp = args[i];
                    
                    temp = temp.toUpperCase();
                    
                    if( (temp.indexOf("x") != -1) || (temp.indexOf("X") != -1) )
                    {
                       temp = temp.substring(temp.indexOf("X") + 1);
                       bankSize = Integer.parseInt(temp,16);   
                    }
                    else
                       bankSize = Integer.parseInt(temp,10);   
                }
                else if(args[i].equalsIgnoreCase("-hex386"))
                {
					hex386 = true;
                }
                else
                {
                    System.out.println("Unknown option: " + args[i]);
                    // showSyntax always exits, so an unknown option stops the program here.
                    showSyntax();
                }
            }
        }
        catch(ArrayIndexOutOfBoundsException e) {
            showSyntax();
        }

        if(outputFile.equals("") || inputFile.equals(""))
        {
            System.out.println("You MUST provide both input and output filenames.");
            showSyntax();
        }
        
        // -startBank overrides -start. With the default 64K banks, bank 2 gives 0x20000.
        if(startBank != -1)
        {
           if(bankSize == -1)
              startMem = startBank*BANK_SIZE;
           else
              startMem = startBank * bankSize;
        }
            
        new BinToHex(inputFile, outputFile, startMem, maxMem, 
                                       debug, hex386, bankSize);
    }

   /**
    * Called from the commandline interpreter (the main method), this 
    * method simply lists the syntax used to run this program.
    */
    static void showSyntax()
    {
      System.out.println("\nBinToHex             Version 2.0");
      System.out.println("\nExample Devices Ltd.");
      System.out.println("-==============================-");
      System.out.println("\nUsage:  java BinToHex <-options>");
      System.out.println("where options include:");
      System.out.println("-input  <filename>    Specifies the input bin file to convert.");
      System.out.println("-output <filename>    Specifies the name of the output file to produce.");
      System.out.println("-start  <hex address> Specifies where the output data should start in memory.");
      System.out.println("                          The default is 0x0000.");
      System.out.println("-startBank <Bank Num> Specifies to start writing in this bank.");
      System.out.println("                          This OVERRIDES the -start option if given.");
      System.out.println("-max    <hex address> Specifies the upper limit in memory.");
      System.out.println("                          The default is 0xFFFF.");
      System.out.println("-debug  <hex address> Specifies the output file produced should be");
      System.out.println("                          in Debug instead of Intel Hex format.");
      System.out.println("-Hex386               Specifies the output hex file should contain");
      System.out.println("                          Extended Linear Address Records (Hex386).");
      System.out.println("-bankSize             Specifies the size of each bank.");
      System.out.println("                          The default is 0x10000.");
      System.out.println("");
                        
      // Every path through here ends the process with status 1, including the missing-filename
      // check in main.
      System.exit(1);
    } 

}
