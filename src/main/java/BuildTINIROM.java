/*
 * Turns a set of disassembled class files into assembler include files that make up a ROM image.
 * main reads the options, builds the class list and database with BuildJiBDB, and passes both to
 * go, which loads a JiBDB and calls WriteJiBROM. WriteJiBROM modifies every class, then writes an
 * offset table, the class images, the native method externs and jump table, an equates file and an
 * exception translation table. The Classes vector is shared by every instance method and is set
 * only by go, so the statistics methods must run after it; main calls them only with -s. The
 * static console stream stays on the real standard output, while System.out may be redirected to a
 * debug file.
 */
import com.fenlavan.tiniconvertor.A51OutputStream;
import com.fenlavan.tiniconvertor.BuildJiBDB;
import com.fenlavan.tiniconvertor.CodeAttribute;
import com.fenlavan.tiniconvertor.Disassembler;
import com.fenlavan.tiniconvertor.DisassemblerException;
import com.fenlavan.tiniconvertor.GetOpt;
import com.fenlavan.tiniconvertor.JiBDB;
import com.fenlavan.tiniconvertor.JiBDBException;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class BuildTINIROM
{

   static final String BuildTINIROMVersion = "0.60 for TINI";
   static final String BuildTINIROMDate = "November 10, 2000";
   static final String BuildTINIROMCopyright = "Copyright (C) 1996, 97, 98, 99, 2000 Example Vendor Ltd.";
   /**
    * One Disassembler per class. The order here is the ROM order of the offset table and class
    * images. The equates writer also indexes it by database class number, so position i must hold
    * database class i.
    */
   private Vector Classes;
   /**
    * Copied into each Disassembler in AddFile and WriteJiBROM. When true it turns on the per-class
    * dumps during modification.
    */
   public boolean debugMessages = false;
  
   private static String jibversion = "Widget";
   private static String javacardversion = "2.0";

   /* Output to which debugging and output messages should be sent */
   private  static PrintStream console = null;

   /**
    * Set only by the -r option. When true, the two class loops in WriteJiBROM print every 20th
    * class index to the console, for example "0, 20, 40, ".
    */
   private static boolean useProgressMessages = false;

   /**
    * Makes two passes over Classes. The first sums each class's ROM size: 2 handle bytes, plus the
    * info block, plus the modified length, which are the same amounts WriteJiBROM adds between
    * offset table entries. The second prints each class's share of that sum. For example, classes
    * totalling 100 and 300 bytes print as 25.000% and 75.000%. main calls it after go, so the
    * lengths are the ones after modification.
    */
   public void printPercentages() throws DisassemblerException
   {
      int totalbytes = 0;
      try
      {
         // get total
         for(int i = 0; i < Classes.size(); i++)
         {

            Disassembler d = (Disassembler)Classes.elementAt(i);

            // The same 2-byte handle allowance that WriteJiBROM adds per class, so the total
            // matches the span of the written API.
            totalbytes += 2; //handles
            totalbytes += d.getInfoBlockLength();
            totalbytes += d.getModifiedLength();
         }

         // percentage formatting
         NumberFormat nf = NumberFormat.getInstance();

         // Percentages always show three decimals and at least two integer digits; 5.5 prints as
         // 05.500 in an English locale.
         nf.setMinimumFractionDigits(3);
         nf.setMaximumFractionDigits(3);
         nf.setMinimumIntegerDigits(2);
         nf.setMaximumIntegerDigits(3);

         // integer formatting
         NumberFormat nfint = NumberFormat.getInstance();

         nfint.setMinimumFractionDigits(0);
         nfint.setMaximumFractionDigits(0);
         // Byte counts are padded to at least six integer digits, so 1234 prints as 001234.
         nfint.setMinimumIntegerDigits(6);
         nfint.setMaximumIntegerDigits(6);

         // print percentages
         for(int i = 0; i < Classes.size(); i++)
         {
            Disassembler d = (Disassembler)Classes.elementAt(i);

            int classbytes = 2; /* handles */

            classbytes += d.getInfoBlockLength();
            classbytes += d.getModifiedLength();

            // getLength is the size read from the class file, which AddFile prints as the total
            // size. The printed row compares the ROM size with that original size.
            int origClassBytes = d.getLength();

            // Each class adds at least 2 to totalbytes, so whenever this loop runs the divisor is
            // non-zero. With an empty Classes the loop does not run at all.
            System.out.print(nf.format((float)classbytes/(float)totalbytes*100.0));
            System.out.print("%: " + nfint.format(classbytes) + " ");
            System.out.print(nfint.format(origClassBytes) + " ");
            System.out.println(d.getClassName());
         }
      }
      catch(IOException e)
      {
         // An IOException from any Disassembler getter stops the whole report after printing the
         // exception. Rows already printed remain.
         System.out.println("Exception in printPercentages() " + e);
      }
   }

   /**
    * Prints one block per class and adds most of its figures into build totals. The string block
    * count is printed per class but not totalled. Output goes to System.out, so it lands in the
    * debug file when -r is used.
    */
   public void printStats()
   {
      int totalchar = 0;
      int totalstring = 0;
      int totalcode = 0;
      int totalmethods = 0;
      int totalclasses = 0;
      int totalstringblock = 0;
      int totalstaticfields = 0;
      int totalinstancefields = 0;
      int total16BitCPOffsets = 0;
      int totalCPEntries = 0;
      int totalCPLength = 0;

      for(int i = 0; i < Classes.size(); i++)
      {
         Disassembler d = (Disassembler)Classes.elementAt(i);

         System.out.println("Stats block for: " + d.ClassNameString);

         System.out.println("String block length: " + d.getStringBlockLength());
         totalstringblock += d.getStringBlockLength();

         // temp is reused below for the three constant pool related figures before each is added
         // to its total.
         int temp = d.getStringBlockCount();

         System.out.println("Number of strings kept: " + temp);

         System.out.println("Static field count: " + d.getStaticFieldCount());
         totalstaticfields += d.getStaticFieldCount();

         System.out.println("Instance field count: " + d.getInstanceFieldCount());
         totalinstancefields += d.getInstanceFieldCount();

         System.out.println("Number of string characters: " + d.getNumChars());
         totalchar += d.getNumChars();

         System.out.println("Number of strings: " + d.getNumStrings());
         totalstring += d.getNumStrings();

         System.out.println("Code length: " + d.getCodeLength());
         totalcode += d.getCodeLength();

         System.out.println("Number of methods: " + d.getMethodCount());
         totalmethods += d.getMethodCount();

         temp = d.get16BitConstantPoolOffsetCount();
         System.out.println("Number of 16 bit offset bytecodes: " + temp);
         total16BitCPOffsets += temp;

         temp = d.getModifiedConstantPoolCount();
         System.out.println("Constant Pool entry count: " + temp);
         totalCPEntries += temp;

         temp = d.getModifiedConstantPoolLength();
         System.out.println("Constant Pool size: " + temp);
         totalCPLength += temp;

         // Ends equal to Classes.size(), since the loop has no early exit.
         totalclasses++;
      }

      System.out.println("---> Totals for build <---");

      System.out.println("Code length: " + totalcode);
      System.out.println("Number of bytes in String Block: " + totalstringblock);

      System.out.println("Constant pool size: " + totalCPLength);
      System.out.println("Constant pool entries: " + totalCPEntries);

      System.out.println("Number of Strings: " + totalstring);
      System.out.println("Number of characters: " + totalchar);

      System.out.println("Bytecodes with 16 bit CP offsets: " + total16BitCPOffsets);
      System.out.println("Number of Methods: " + totalmethods);
      System.out.println("Number of Static Fields: " + totalstaticfields);
      System.out.println("Number of Instance Fields: " + totalinstancefields);

      System.out.println("Number of Classes: " + totalclasses);
   }

   /**
    * A string paired with the number of times it has been seen. It is stored as the Hashtable
    * value under the same string as key.
    */
   private class BryanInt
   {
      String name;
      int value;

      public BryanInt(String name, int value)
      {
         this.name = name;
         this.value = value;
      }
   }

   /**
    * Adds up the length of each distinct key once, whatever its count. For example, "ab" seen
    * three times and "xyz" seen once give 5. String.length counts chars.
    */
   private int totalStringLengths(Hashtable h)
   {
      int totalbytecount = 0;

      Enumeration en = h.elements();

      while(en.hasMoreElements())
      {
         BryanInt bi = (BryanInt)en.nextElement();

         totalbytecount += bi.name.length();
      }

      return totalbytecount;
   }

   /**
    * Because the stored value is a mutable object, a repeat only needs its count incremented, with
    * no second put. name must not be null, since Hashtable.get throws NullPointerException for a
    * null key.
    */
   private void updateHash(Hashtable h, String name)
   {
      BryanInt element = (BryanInt)h.get(name);

      //If this string does not exist then add it.
      if(element == null)
         h.put(name, new BryanInt(name, 1));
      //If it does exist, increment its count.
      else
         element.value++;
   }

   /**
    * Measures how much reflection-style name data would be shared across the whole build. The six
    * tables live outside the class loop, so uniqueness is counted over all classes together.
    * Column 0 of each row is counted as the name and column 1 as the signature. Each kind is
    * counted three ways: the name joined to the signature, the name alone, and the signature
    * alone.
    */
   private void printReflectionStats()
   {
      Hashtable fhash = new Hashtable(); //Strings
      Hashtable mhash = new Hashtable(); //Strings

      Hashtable fnhash = new Hashtable(); //Strings
      Hashtable mnhash = new Hashtable(); //Strings

      Hashtable fshash = new Hashtable(); //Strings
      Hashtable mshash = new Hashtable(); //Strings

      int totalmethods = 0, totalfields = 0;

      for(int i = 0; i < Classes.size(); i++)
      {
         Disassembler d = (Disassembler)Classes.elementAt(i);

         if(debugMessages==true)
            System.out.println("Reflection count for: " + d.ClassNameString);

         String[][] strarr = d.getFieldStrings();

         for(int j = 0; j < strarr.length; j++)
         {

            // The pieces are joined with no separator, so "ab"+"c" and "a"+"bc" make the same key
            // and count as one unique field.
            String tempstr = strarr[j][0] + strarr[j][1];

            updateHash(fhash, tempstr);
            // Counts every field row, duplicates included; fhash.size() printed beside it gives
            // the distinct count.
            totalfields++;
         }

         for(int j = 0; j < strarr.length; j++)
         {
            String tempstr = strarr[j][0];

            updateHash(fnhash, tempstr);
         }

         for(int j = 0; j < strarr.length; j++)
         {
            String tempstr = strarr[j][1];

            updateHash(fshash, tempstr);
         }

         // The same three tallies are repeated for methods, reusing strarr.
         strarr = d.getMethodStrings();

         for(int j = 0; j < strarr.length; j++)
         {
            String tempstr = strarr[j][0] + strarr[j][1];

            updateHash(mhash, tempstr);
            totalmethods++;
         }

         for(int j = 0; j < strarr.length; j++)
         {
            String tempstr = strarr[j][0];

            if(tempstr == null)
               System.out.println("Method name null: " + tempstr);

            updateHash(mnhash, tempstr);
         }

         for(int j = 0; j < strarr.length; j++)
         {
            String tempstr = strarr[j][1];

            if(tempstr == null)
               System.out.println("Method name null: " + tempstr + " " + strarr[j][0]);

            updateHash(mshash, tempstr);
         }
      }

      System.out.println("Total fields"); System.out.println(totalfields);
      System.out.println("Unique fields"); System.out.println(fhash.size());
      System.out.println("Unique fields total bytes"); System.out.println(totalStringLengths(fhash));

      System.out.println("Unique field names"); System.out.println(fnhash.size());
      System.out.println("Unique field names total bytes"); System.out.println(totalStringLengths(fnhash));

      System.out.println("Unique field sigs"); System.out.println(fshash.size());
      System.out.println("Unique field sigs total bytes"); System.out.println(totalStringLengths(fshash));

      System.out.println("Total methods"); System.out.println(totalmethods);
      System.out.println("Unique methods"); System.out.println(mhash.size());
      System.out.println("Unique methods total bytes"); System.out.println(totalStringLengths(mhash));

      System.out.println("Unique method names"); System.out.println(mnhash.size());
      System.out.println("Unique method names total bytes"); System.out.println(totalStringLengths(mnhash));

      System.out.println("Unique method sigs"); System.out.println(mshash.size());
      System.out.println("Unique method sigs total bytes"); System.out.println(totalStringLengths(mshash));
   }

   /**
    * Every line starts with ';', so the notice is an assembler comment at the head of an include
    * file.
    */
   private void printCopyright(PrintWriter pw)
   {
      pw.println(";    Copyright (C) 1996, 97, 98, 99, 2000 Example Vendor Ltd. ");
      pw.println(";    All rights Reserved. Printed in U.S.A.");
      pw.println(";    This software is protected by copyright laws of");
      pw.println(";    the United States and of foreign countries.");
      pw.println(";    This material may also be protected by patent laws of the United States ");
      pw.println(";    and of foreign countries.");
      pw.println(";    This software is furnished under a license agreement and/or a");
      pw.println(";    nondisclosure agreement and may only be used or copied in accordance");
      pw.println(";    with the terms of those agreements.");
      pw.println(";    The mere transfer of this software does not imply any licenses");
      pw.println(";    of trade secrets, proprietary technology, copyrights, patents,");
      pw.println(";    trademarks, maskwork rights, or any other form of intellectual");
      pw.println(";    property whatsoever. Example Vendor retains all ownership rights.");
      pw.println();
   }

   /**
    * Produces three outputs in sequence, each in its own try block. The first is the API data:
    * offset table, class images and native method tables. The second is the equates file, and the
    * third is the exception translation table. Any IOException prints a message and exits with
    * status 1, so later files are not written. When apioffsets is null, the offsets, class images
    * and native tables all go into apibytes in that order. Otherwise they are split across
    * apioffsets, apibytes and nativeoffsets.
    */
   private void WriteJiBROM(String apibytes, String apiequ, String apioffsets, String nativeoffsets,
                            String exceptiontrans, JiBDB apiDB) throws DisassemblerException, JiBDBException
   {
      /* class file location counter, current location in bytes */
      int currentoffset = 0;

      try
      {
         PrintWriter pw;
         BufferedWriter bw;
         FileWriter apioffsetsFw;
         FileWriter fw;

         console.println("Writing: " + apibytes);

         // In split mode the offset table is written first, to its own file. apibytes is only
         // opened once the table is finished.
         if(apioffsets != null)
         { /* separate offset file */
            apioffsetsFw = new FileWriter(apioffsets);
            bw = new BufferedWriter(apioffsetsFw);
            pw = new PrintWriter(bw);
         }
         else
         { /* non-separate offset file */
            fw = new FileWriter(apibytes);
            bw = new BufferedWriter(fw);
            pw = new PrintWriter(bw);
         }

         /* print copy rights */
         printCopyright(pw);

         /* Modify the API before writing offset table or class data images */
         console.println("Modifying API");

         // Every class must be modified before any offset is computed, because the offsets are
         // built from the modified lengths.
         for(int i = 0; i < Classes.size(); i++)
         {
            if(useProgressMessages)
            {
               if((i % 20) == 0)
                  console.print(i + ", ");
            }

            Disassembler d = (Disassembler)Classes.elementAt(i);

            //XXX Are these needed???
            d.debugMessages = debugMessages;

            if(debugMessages)
               d.output();

            d.doAllModifications(apiDB);

            if(debugMessages)
               d.printMethodDispatchTable();

            if(debugMessages)
               d.printInterfaceTable();

            if(debugMessages)
               d.printInterfaceArray();

            if(debugMessages)
               d.printStringBlock();
         }

         if(useProgressMessages)
            console.println();

         /* output the API offset table */
         pw.println();
         pw.println("ROM_API_Offset_Table:");

         // Bytes written to conv reach the PrintWriter through a51. DataOutputStream supplies the
         // big-endian writeShort used for the class count.
         A51OutputStream a51 = new A51OutputStream(pw);
         DataOutputStream conv = new DataOutputStream(a51);

         /* write the number of classes */
         conv.writeShort(Classes.size());
         // Flushing first makes sure the two count bytes have passed through a51 before its
         // counter is reset.
         conv.flush();
         a51.resetCounter();

         // Writes one 3-byte big-endian location per class, then advances by that class's ROM
         // size. For example, a first class at 0 with a 40-byte info block and a 100-byte modified
         // body puts the next class at 2+40+100 = 142, written as 00 00 8E. Only the low 24 bits
         // of an offset are written.
         for(int i = 0; i < Classes.size(); i++)
         {
            /* write location */
            conv.write((currentoffset >> 16) & 0xff);
            conv.write((currentoffset >> 8) & 0xff);
            conv.write((currentoffset) & 0xff);

            //XXX Define me.
            /* bump by handles size */
            currentoffset += 2;

            Disassembler d = (Disassembler)Classes.elementAt(i);

            /* bump current classes infoblock and modified code/bytecode block */
            currentoffset += d.getInfoBlockLength();
            currentoffset += d.getModifiedLength();
         }

         /* write out offset for user classes (ignored for TINI) */
         for(int i = 0; i < apiDB.getClassesCount(); i++)
         {
            String classname = apiDB.className(i);

            classname = classname.substring(classname.lastIndexOf("/") + 1,classname.length());
         }

         // Pushes every table byte into pw before the file is closed or the class image label is
         // printed.
         conv.flush();

         pw.println();

         if(apioffsets != null)
         { /* there's a separate offset file switch the file out */
            // Closing flushes the offsets file. apibytes is then opened fresh, and FileWriter
            // truncates any earlier contents.
            pw.close();

            fw = new FileWriter(apibytes);
            bw = new BufferedWriter(fw);
            pw = new PrintWriter(bw);
         }

         console.println("Writing API");

         /* output the API */
         pw.println();
         pw.println("ROM_API_Start:");

         for(int i = 0; i < Classes.size(); i++)
         {
            if(useProgressMessages)
            {
               if((i % 20) == 0)
                  console.print(i + ", ");
            }

            Disassembler d = (Disassembler)Classes.elementAt(i);

            // This goes to System.out, which may be the debug file, while the progress counter
            // goes to the console.
            System.out.println("Writing Class: " + d.getClassName());

            //XXX Remove need of second argument?
            d.writeRomImage(pw, apiDB, null);
         }

         if(useProgressMessages)
            console.println();

         pw.println();

         if(apioffsets != null)
         { /* there's a separate offset file switch the file out */
            pw.close();

            fw = new FileWriter(nativeoffsets);
            bw = new BufferedWriter(fw);
            pw = new PrintWriter(bw);

            /* add copy rights */
            printCopyright(pw);
         }

         pw.println();
         pw.println("; Native Method table externs");

         for(int i = 0; i < apiDB.getNativeMethodsCount(); i++)
         {
            // Everything from the last "Native" onward is cut off and "Native_" is prefixed. So
            // "fooNative" gives Native_foo, "readNativeBytes" gives Native_read, and "bar" gives
            // Native_bar.
            String str = apiDB.nativeMethodName(i);

            if(str.lastIndexOf("Native") > -1)
           str = str.substring(0, str.lastIndexOf("Native"));

            str = "Native_" + str;

            pw.println("extrn code (" + str + ")");
         }

         pw.println();
         pw.println("; Native Method jump table");
         pw.println("NM_ADDRS:");

         // Builds the labels exactly as the extern loop does and in the same order. Entry i of
         // NM_ADDRS is therefore the routine for database native method i.
         for(int i = 0; i < apiDB.getNativeMethodsCount(); i++)
         {
            String str = apiDB.nativeMethodName(i);

            if(str.lastIndexOf("Native") > -1)
           str = str.substring(0, str.lastIndexOf("Native"));

            str = "Native_" + str;

            pw.println("DT " + str);
         }

         pw.close();
      }
      catch(IOException e)
      {
         // Reached for any I/O failure in this block, including the offsets and native files, but
         // the message always names apibytes.
         System.out.println("Could not open: " + apibytes);
         System.out.println(e);
         System.exit(1);
      }

      try
      {
         PrintWriter pw;
         BufferedWriter bw;
         FileWriter fw;

         System.out.println("Writing: " + apiequ);

         fw = new FileWriter(apiequ);
         bw = new BufferedWriter(fw);
         pw = new PrintWriter(bw);

         byte[] version;

         // The first two version bytes are used; each is masked to 0..255 before printing.
         version = apiDB.GetVersionBytes();

         pw.println();

         pw.print("ROMAPIVersion1 equ 0");

         // A byte below 16 gets an extra 0, and every value gets a leading 0, so the literal
         // always starts with a digit. For example, 0x0A prints 00AH and 0xA5 prints 0A5H.
         if((version[0] & 0xff) < 16)
            pw.print("0");

         pw.println((Integer.toHexString(version[0] & 0xff)).toUpperCase() + "H");

         pw.print("ROMAPIVersion2 equ 0");

         if((version[1] & 0xff) < 16)
            pw.print("0");

         pw.println((Integer.toHexString(version[1] & 0xff)).toUpperCase() + "H");

         pw.println();
         pw.print("API1 equ '");
         // Each nibble becomes a one-character literal in lowercase hex. Version bytes 0x12 and
         // 0xAB give '1', '2', 'a', 'b'.
         pw.println(Integer.toHexString((version[0] >> 4) & 0xf) + "'");
         pw.print("API2 equ '");
         pw.println(Integer.toHexString(version[0] & 0xf) + "'");

         pw.print("API3 equ '");
         pw.println(Integer.toHexString((version[1] >> 4) & 0xf) + "'");
         pw.print("API4 equ '");
         pw.println(Integer.toHexString(version[1] & 0xf) + "'");

         pw.println();

         /* add exception equates */

         int count = 0;
         // Starts outside any real index range so the first throwable class sets both bounds.
         int minexception = 999999, maxexception = 0;

         pw.println("; ***** Begin Throwable Equates *****");

         String str;

         // Throwable classes are numbered 1, 2, 3 and so on in database order, written in
         // lowercase hex. For example, the eleventh one gets equ 0bH, and '/' in the class name
         // becomes '_' for the label.
         for(int i = 0; i < apiDB.getClassesCount(); i++) // i is JiB Class Number
         {
            if(apiDB.isThrowable(i))
            {
               if(i < minexception)
              minexception = i;

               if(i > maxexception)
              maxexception = i;

            str = apiDB.className(i);

            pw.print(str.replace('/', '_'));
            pw.print("\tequ\t0");
            pw.print(Integer.toHexString(count + 1));
            pw.println("H");
            count++;
            }
         }

         /* print min and max exception classnums */
         pw.print("MinExceptionNum equ 0");
         // The bounds are the lowest and highest database indexes of throwables, converted to tags
         // here. The equate is therefore the tag of the lowest-indexed throwable, whether or not
         // its tag is the smallest.
         pw.println(Integer.toHexString(apiDB.classTag(minexception)) + "H");

         pw.print("MaxExceptionNum equ 0");
         pw.println(Integer.toHexString(apiDB.classTag(maxexception)) + "H");

         // Printed in decimal, unlike the hex equates around it.
         pw.println("ThrowableCount equ " + count);
         pw.println("; ***** End Throwable Equates *****");
         pw.println();
         pw.println("; Class number equate area");

         // Every class, throwable or not, gets a NAME_CLASSNUM equate built from its tag string.
         for(int i = 0; i < apiDB.getClassesCount(); i++)
         {
            pw.print(apiDB.className(i).replace('/', '_'));
            pw.println("_CLASSNUM equ 0" + apiDB.classTagString(i) + "H");

            if(apiDB.className(i).equals("java/lang/Thread"))
            {
               pw.print("THREAD_RUN_METHODNUMBER equ 0");

               // Fetches the Disassembler at the database index i, which relies on Classes being
               // in database order.
               Disassembler tempd = (Disassembler)Classes.elementAt(i);

               pw.print(Integer.toHexString(tempd.getRunMethodDispatchNumber()));
               pw.println("H");
            }

            if(apiDB.className(i).equals("java/lang/ThreadGroup"))
            {
               pw.print("THREADGROUP_UNCAUGHTEXCEPTION_METHODNUMBER equ 0");

               Disassembler tempd = (Disassembler)Classes.elementAt(i);

               pw.print(Integer.toHexString(tempd.getUncaughtExceptionMethodDispatchNumber()));
               pw.println("H");
            }
         }

         pw.close();
      }
      catch(IOException e)
      {
         System.out.println("Could not open: " + apiequ);
         System.out.println(e);
         System.exit(1);
      }

      //XXX Do different exception translate offset files even make sense?
      try
      {
         FileWriter fw;
         BufferedWriter bw;
         PrintWriter pw;

         // Written in every mode, to its own file.
         fw = new FileWriter(exceptiontrans);
         bw = new BufferedWriter(fw);
         pw = new PrintWriter(bw);

         A51OutputStream a51 = new A51OutputStream(pw);

         pw.println("; Exception Translation Table");
         pw.println("Exception_Trans:");
         pw.flush();

         // Emits each throwable's 2-byte big-endian tag in database order, so entry k−1 is the
         // class numbered k in the equates file. A tag of 0x0123 is written as 01 23.
         for(int i = 0; i < apiDB.getClassesCount(); i++)
         {
            if(apiDB.isThrowable(i))
            {
            int classtag = apiDB.classTag(i);

            a51.write((classtag >> 8) & 0xff);
            a51.write((classtag) & 0xff);
            }
         }

         pw.println();
         a51.flush();
         a51.close();
      }
      catch(IOException e)
      {
         System.out.println("Could not open: " + exceptiontrans);
         System.out.println(e);
         System.exit(1);
      }
   }

   /**
    * Reads and disassembles one class file with the ROM-build flag set, then appends it to
    * Classes, so Classes must already be set. An I/O failure ends the program with status 1. A
    * DisassemblerException only prints a message; the class is left out and the build goes on.
    */
   private void AddFile(String filename, JiBDB DB)
   {
      try
      {
         FileInputStream fis = new FileInputStream(filename);
         DataInputStream dis = new DataInputStream(fis);

         System.out.println("Adding file: " + filename);

         Disassembler d = new Disassembler(dis);

         d.debugMessages = debugMessages;
         d.doingROMBuild = true;

         d.disassemble();

         // Records the file name on the Disassembler after disassembly.
         d.setFileName(filename);
         System.out.println("Total size: " + d.getLength());

         fis.close();
         Classes.addElement(d);
      }
      catch(IOException e)
      {
         System.out.println("Could not open: " + filename);
         System.out.println(e);
         System.exit(1);
      }
      catch(DisassemblerException e)
      {
         System.out.println("Could not Add class " + filename + " Disassembler Error: " + e);
      }
   }

   /**
    * When database class 0 is throwable, swaps it with the first non-throwable class i. The
    * database tag is swapped, and the two vector entries exchange places. For example, [Throwable,
    * Error, Object] becomes [Object, Error, Throwable]. If every class is throwable, nothing
    * changes.
    */
   private void makeSureExceptionIsNotFirst(JiBDB DB)
   {
      if(DB.isThrowable(0) == true)
      {
         Disassembler throwable = (Disassembler)Classes.elementAt(0);

         for(int i = 1; i < Classes.size(); i++)
         {
            if(DB.isThrowable(i) == false)
            {
               Disassembler next = (Disassembler)Classes.elementAt(i);

               DB.swapClassTag(next.getClassName(), 0);

               // After the first remove and insert, position i still holds next. The second pair
               // then replaces that copy with the throwable.
               Classes.removeElementAt(0);
               Classes.insertElementAt(next, 0);

               Classes.removeElementAt(i);
               Classes.insertElementAt(throwable, i);

               /* only the first non-throwable class is swapped to the front */
               break;
            }
         }
      }
   }

   /**
    * Walks the tree depth first in File.list order, adding every file whose name contains ".class"
    * anywhere, so "a.class.bak" also matches. directory must name a readable directory, since
    * File.list returns null otherwise and the length check would throw.
    */
   private void Recurse(String directory, JiBDB DB)
   {
      File topdir = new File(directory);
      String[] curdir = topdir.list();
      String curpath = topdir.getAbsolutePath() + File.separatorChar;

      for(int i = 0; i < curdir.length; i++)
      {
         File curfile = new File(curpath + curdir[i]);

         if(curfile.isDirectory())
         {
            System.out.println("directory: " + curfile.getAbsolutePath());
            Recurse(curpath + curdir[i], DB);
         }
         else if(curdir[i].indexOf(".class")>-1)
         {
            AddFile(curpath + curdir[i], DB);
         }
      }
   }

   /**
    * Stores the caller's vector itself, not a copy, so later changes to the classes are visible to
    * the caller. It loads the database from DBname and writes all outputs. The null offset file
    * names select single-file mode.
    */
   public void go(Vector classvect, String DBname,
          String apibytes, String apiequ, String apioffsets, String nativeoffsets,
       String exceptiontrans)
       throws DisassemblerException, JiBDBException
   {
      /* Our internal classes vector */
      Classes = classvect;

      JiBDB DB = new JiBDB();

      /* Load the database description */
      DB.LoadDB(DBname);

      WriteJiBROM(apibytes, apiequ, apioffsets, nativeoffsets, exceptiontrans, DB);
   }

   public static void main(String[] args)
   {
      /* command line arguments */
      String directory = null;
      String jibdbfile = null;
      String version = null;
      String debugfile = null;
      boolean separateoffsets = false;
      boolean doStats = false;
      boolean doDebug = false;
      PrintStream newPrintStream = null;

      /* Use standard output as our "console" output.  This may be redirected
       * below to a file.
       */
      console = System.out;

      console.println("BuildTINIROM (BA)");
      console.println("Version " + BuildTINIROM.BuildTINIROMVersion);
      console.println(BuildTINIROM.BuildTINIROMDate);
      console.println(Disassembler.Version + ", " + Disassembler.Date);
      console.println(JiBDB.JiBDBVersion + ", " + JiBDB.JiBDBDate);
      console.println(BuildTINIROM.BuildTINIROMCopyright);

      /* TODO Rename switches */
      GetOpt myopts= new GetOpt(args, "f:d:i:xsr:b");

      int opt;

      /* Parse command-line arguments */
      while((opt = myopts.getopt()) != GetOpt.optEOF)
      {
         switch(opt)
         {
            case 'b':
               doDebug = true;
               break;

            case 'd':
               jibdbfile = myopts.optArgGet();
               break;

            case 'f':
               directory = myopts.optArgGet();
               break;

            case 'i':
               version = myopts.optArgGet();
               break;

            case 'r':
               debugfile = myopts.optArgGet();

               /* Always use progress messages when going to a file, they are
                * added to the console (or in this case standard output).
                */
               useProgressMessages = true;
               break;

            case 's':
               doStats = true;
               break;

            case 'x':
               separateoffsets = true;
               break;
         }
      }

      /* Make sure we have everything we need */

      /* TODO Give a decent usage message. */
      if((directory == null) || (jibdbfile == null) || (version == null))
      {
         console.println(
            "USAGE: BuildTINIROM -f <directory> -d <JiB database> -i <version>");

         console.println("Other options");
         console.println("-x (separate offset file into apioffsets.inc)");
         console.println("-s (generate statistics)");
         console.println("-b (generate debug messages)");
         console.println("-r < file> (redirect debug output to file, with console stats)");

         System.exit(0);
      }

      /* Now that options are set up, output those used for the current build */
      if(doStats == true)
         console.println("Compiling stats on this run.");

      if(doDebug == true)
         console.println("Copious debug mode.");
      else
         console.println("Minimal debug mode.");

      /* Redirect the out stream if a file is passed.
       * Redirect using PrintStream so we can output class names on the command
       * line.
       */
      if(debugfile != null)
      {
         try
         {
            console.println("Setting debug output to file: " + debugfile);

            /* Auto flush on writes so we can track in real time */
            newPrintStream =
                  new PrintStream(new FileOutputStream(debugfile), true);

            // From here on, System.out calls in this class go to the file, including build output
            // and the statistics, while console still reaches the terminal.
            System.setOut(newPrintStream);
         }
         catch(java.io.IOException e)
         {
            console.println("Error opening debugfile: " + debugfile +
                            " exception " + e);
            System.exit(1);
         }
      }

      try
      {
         CodeAttribute.showModifiedByteCodes();

         console.println("Building database");

         /* Construct the JiBDB database */
         BuildJiBDB b = new BuildJiBDB();

         b.debugMessages = doDebug;

         // BuildJiBDB scans the directory and database file. Its class vector and the same
         // database file name are then handed to the writer.
         b.go(directory, jibdbfile, version);

         BuildTINIROM a = new BuildTINIROM();

         a.debugMessages = doDebug;

         // The outputs are fixed relative names in the working directory. Split mode writes five
         // files; otherwise the offsets and native tables go into apibytes.inc and three files are
         // written.
         if(separateoffsets == true)
         {
            a.go(b.getClasses(), jibdbfile, "apibytes.inc", "apiequ.inc",
                 "apioffs.inc", "natoffs.inc", "etrans.inc");
         }
         else
         {
            a.go(b.getClasses(), jibdbfile, "apibytes.inc", "apiequ.inc",
                 null, null, "etrans.inc");
         }

         /* Now print out statistics if flag is set */
         if(doStats == true)
         {
            a.printPercentages();
            a.printStats();
            a.printReflectionStats();
         }

         System.out.println("BuildTINIROM Finished");
      }
      catch(Exception e)
      {
         // Any exception ends the program with status 1; a normal finish exits with 0.
         console.println("BuildTINIROM Unhandled exception: " + e);
         e.printStackTrace();
         System.exit(1);
      }

      System.exit(0);
   }
}
