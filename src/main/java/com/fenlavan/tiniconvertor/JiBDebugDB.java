package com.fenlavan.tiniconvertor;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * JiBDebugDB is used to parse and store different pieces of information contained within
 * a debug version of a standard *.class file.  It also provides a standard external interface
 * to the database.
 */
public class JiBDebugDB
{
   // Define some strings for the Database file header
   static final String DBVersionString = "JiB ROM API Debug Database Version";
   static final String DBSeparator     = ":";
   static final String DBNullField     = "__";

   static final String DBHashDelimiter = "----------------------------";

   // Next unique ID to assign to a class
   int NextClassTag;

   // Database Version Number
   byte[] Version = {0, 0};

   // The "root" of the JiB storage garage.
   Vector Classes;

   /**
    * Exact, case-sensitive name match by linear scan.
    */
   public boolean classExists(String classname)
   {
      DBClassItem ci;

      for(int i=0; i<Classes.size(); i++)
      {
         ci = (DBClassItem)Classes.elementAt(i);

         if(ci.getName().equals(classname))
            return true;
      }//end for i

      return false;
   }//end classExists


   /**
    * Add a class to the database.
    * @param name Name of the added class.
    * @param superclass Superclass of the class being added.
    * @param sourcefile Name of the source file for this class.
    */
   public DBClassItem AddClass(String name, String superclass, String sourcefile) throws JiBDebugDBException
   {
      // Tags are handed out in order of addition from NextClassTag. With NextClassTag at 5, this
      // class gets 5 and the next gets 6. A duplicate name leaves both the database and the
      // counter unchanged.
      if (!(classExists(name)))
      {
         DBClassItem newClass = new DBClassItem(name, superclass, NextClassTag, sourcefile);
         Classes.addElement(newClass);
         NextClassTag++;
         return newClass;
      }//end if
      else
         throw new JiBDebugDBException("Attempted addition of duplicate class \"" + name + "\"");
   }//end AddClass

   /**
    * Linear search by exact name. An absent class throws a JiBDebugDBException with no message.
    */
   private DBClassItem findClass(String classname) throws JiBDebugDBException
   {
      for(int i=0; i<(Classes.size()); i++)
      {
         DBClassItem cl = (DBClassItem)Classes.elementAt(i);
         if (cl.getName().equals(classname))
            return cl;
      }

      throw new JiBDebugDBException();
   }//end findClass

   private DBMethodItem findMethod(DBClassItem cl, String method, String descriptor) throws JiBDebugDBException
   {
      return findMethod(cl, method+descriptor);
   }//end findMethod

   /**
    * Methods are keyed by name and descriptor concatenated, e.g. "main" +
    * "([Ljava/lang/String;)V". The first match wins, and no match throws.
    */
   private DBMethodItem findMethod(DBClassItem cl, String methdes) throws JiBDebugDBException
   {
      for(int j=0; j<cl.getMethodsVector().size(); j++)
      {
         DBMethodItem it = (DBMethodItem)cl.getMethodsVector().elementAt(j);
         if ((it.Name + it.Name2).equals(methdes))
            return it;
      }
      throw new JiBDebugDBException();
   }//end findMethod

   public String getSourceFilename(String classname) throws JiBDebugDBException
   {
      DBClassItem cl = findClass(classname);
      return cl.getSourceFileName();
   }//end getSourceFileName

   public int getLineNumber(String classname, String method, String descriptor, int pc) throws JiBDebugDBException
   {
      return getLineNumber(classname, method+descriptor, pc);
   }//end getLineNumber

   /**
    * Sorts the method's entries by PC, then returns the line of an exact PC match or else the line
    * of the nearest entry below pc. With entries (0,10), (5,12), (9,15), pc 7 gives 12 and pc 9
    * gives 15. A pc below the first entry or above the last one has no bracketing pair and ends in
    * the exception.
    */
   public int getLineNumber(String classname, String methdes, int pc) throws JiBDebugDBException
   {
      DBClassItem cl = findClass(classname);
      DBMethodItem it = findMethod(cl,methdes);

      it.sortLineNumbersByPC();

      for(int k=0; k<(it.LineNumbers.size()); k++)
      {
         DBLineNumber ln = (DBLineNumber)it.LineNumbers.elementAt(k);
         if (pc==ln.PC)
            return ln.LineNumber;

         if (pc<ln.PC)
            if (k!=0) // ie. discard pc bytecode offsets before first line number
            {
               ln = (DBLineNumber)it.LineNumbers.elementAt(k-1);
               return ln.LineNumber;
            }
            else
               break;
      }//end for k

      throw new JiBDebugDBException();
   }//end getLineNumber

   /**
    * Scans classes, methods and line entries in stored order and returns the first hit.
    * getMethDesName and getOffset use the same scan, so for a given file and line all three refer
    * to the same entry.
    */
   public String getClassName(String filename, int linenumber) throws JiBDebugDBException
   {
      for(int i=0; i<(Classes.size()); i++)
      {
         DBClassItem cl = (DBClassItem)Classes.elementAt(i);
         if (cl.getSourceFileName().equals(filename))
         {
            for(int j=0; j<cl.getMethodsVector().size(); j++)
            {
               DBMethodItem it = (DBMethodItem)cl.getMethodsVector().elementAt(j);
               for(int k=0; k<(it.LineNumbers.size()); k++)
               {
                  DBLineNumber ln = (DBLineNumber)it.LineNumbers.elementAt(k);
                  if (ln.LineNumber == linenumber)
                     return cl.getName();
               }
            }
         }
      }
      throw new JiBDebugDBException();
   }//end getClassName

   public String getMethDesName(String filename, int linenumber) throws JiBDebugDBException
   {
      for(int i=0; i<(Classes.size()); i++)
      {
         DBClassItem cl = (DBClassItem)Classes.elementAt(i);
         if (cl.getSourceFileName().equals(filename))
         {
            for(int j=0; j<cl.getMethodsVector().size(); j++)
            {
               DBMethodItem it = (DBMethodItem)cl.getMethodsVector().elementAt(j);
               for(int k=0; k<(it.LineNumbers.size()); k++)
               {
                  DBLineNumber ln = (DBLineNumber)it.LineNumbers.elementAt(k);
                  if (ln.LineNumber == linenumber)
                     return it.Name + it.Name2;
               }
            }
         }
      }
      throw new JiBDebugDBException();
   }//end getMethDesName

   /**
    * When a source line spans several entries, the PC of the first stored one is returned.
    */
   public int getOffset(String filename, int linenumber) throws JiBDebugDBException
   {
      for(int i=0; i<(Classes.size()); i++)
      {
         DBClassItem cl = (DBClassItem)Classes.elementAt(i);
         if (cl.getSourceFileName().equals(filename))
         {
            for(int j=0; j<cl.getMethodsVector().size(); j++)
            {
               DBMethodItem it = (DBMethodItem)cl.getMethodsVector().elementAt(j);
               for(int k=0; k<(it.LineNumbers.size()); k++)
               {
                  DBLineNumber ln = (DBLineNumber)it.LineNumbers.elementAt(k);
                  if (ln.LineNumber == linenumber)
                     return ln.PC;
               }
            }
         }
      }
      throw new JiBDebugDBException();
   }//end getOffset

   /**
    * Returns the slot indexes of every variable whose range [PC, PC+Length) contains pc. An entry
    * with PC 4 and Length 10 covers pc 4 to 13. No match throws instead of returning an empty
    * array.
    */
   public int[] getLocalVariableList(String classname, String methdes, int pc) throws JiBDebugDBException
   {
      DBClassItem cl = findClass(classname);
      DBMethodItem it = findMethod(cl,methdes);

      int lvlist[] = new int[it.LocalVariables.size()];
      int lvcount = 0;

      for(int k=0; k<(it.LocalVariables.size()); k++)
      {
         DBLocalVariable lv = (DBLocalVariable)it.LocalVariables.elementAt(k);
         if ((pc>=lv.PC) && (pc<(lv.PC+lv.Length)))
            lvlist[lvcount++] = lv.Index;
      }//end for k

      if(lvcount > 0)
      {
         int[] temp = new int[lvcount];
         System.arraycopy(lvlist, 0, temp, 0, lvcount);
         return temp;
      }
      else
      {
         throw new JiBDebugDBException();
      }//end else
   }//end getLocalVariableList

   /**
    * Returns the first entry, in stored order, that matches both the name and the live range.
    */
   public int getLocalVariableID(String classname, String methdes, String varname, int pc) throws JiBDebugDBException
   {
      DBClassItem cl = findClass(classname);
      DBMethodItem it = findMethod(cl,methdes);

      for(int k=0; k<(it.LocalVariables.size()); k++)
      {
         DBLocalVariable lv = (DBLocalVariable)it.LocalVariables.elementAt(k);
         if (lv.Name.equals(varname))
            if ((pc>=lv.PC) && (pc<(lv.PC+lv.Length)))
               return lv.Index;
      }//end for k

      throw new JiBDebugDBException();
   }//end getLocalVariableID

   public String getLocalVariableName(String classname, String method,
                                      String descriptor, int index, int pc)
      throws JiBDebugDBException
   {
      return getLocalVariableName(classname, method+descriptor, index, pc);
   }//end getLocalVariableName

   /**
    * Inverse of getLocalVariableID: returns the first entry with this slot index whose range
    * contains pc.
    */
   public String getLocalVariableName(String classname, String methdes,
                                      int index, int pc)
      throws JiBDebugDBException
   {
      DBClassItem cl = findClass(classname);
      DBMethodItem it = findMethod(cl,methdes);

      for(int k=0; k<(it.LocalVariables.size()); k++)
      {
         DBLocalVariable lv = (DBLocalVariable)it.LocalVariables.elementAt(k);
         if ((pc>=lv.PC) && (pc<(lv.PC+lv.Length))
               && (index == lv.Index))
            return lv.Name;
      }//end for k

      throw new JiBDebugDBException();
   }//end getLocalVariableName

   public String getLocalVariableDescriptor(String classname, String methdes, int pc, int index) throws JiBDebugDBException
   {
      DBClassItem cl = findClass(classname);
      DBMethodItem it = findMethod(cl,methdes);

      for(int k=0; k<(it.LocalVariables.size()); k++)
      {
         DBLocalVariable lv = (DBLocalVariable)it.LocalVariables.elementAt(k);
         if ((pc>=lv.PC) && (pc<(lv.PC+lv.Length))
               && (index == lv.Index))
            return lv.Descriptor;
      }//end for k

      throw new JiBDebugDBException();
   }//end getLocalVariableDescriptor

   int getClassesCount()
   {
      return (Classes.size());
   }//end getClassCount

   /**
    * Only the low 16 bits of the hex value are kept: "1A3" gives {0x01, 0xA3}, and "12345" gives
    * {0x23, 0x45}. Non-hex input throws NumberFormatException.
    */
   public void SetVersion(String versionString)
   {
      // The version is a hex number - parse it.
      // Do this by converting to an integer.
      int num = Integer.parseInt(versionString.toUpperCase(), 16);
      // Convert to a byte array.
      Version = new byte[2];
      Version[0] = (byte)((num >> 8) & 0xFF);
      Version[1] = (byte)(num & 0xFF);
   }//end SetVersion

   /**
    * Always four lowercase hex digits, zero-padded per byte, so {0x01, 0xA3} gives "01a3".
    */
   public String GetVersion()
   {
      // Just print out the hex data as a string.
      String returnstring = "";
      if((Version[0]&0xFF)<0x10)
         returnstring += "0";
      returnstring += Integer.toHexString(Version[0]&0xFF);

      if((Version[1]&0xFF)<0x10)
         returnstring += "0";
      returnstring += Integer.toHexString(Version[1]&0xFF);
      return returnstring;
   }//end GetVersion

   // Add a simple hash to the end of the Debug Database file.
   private void AddHash(String filename) throws IOException
   {
      // The hash covers every line already in the file, read before the delimiter and hash lines
      // are appended. VerifyHash stops at the delimiter, so it recomputes the same value. Line
      // terminators are not hashed.
      DBHash myhash = new DBHash();

      try
      {
         FileReader fd = new FileReader(filename);
         LineNumberReader lr = new LineNumberReader(fd);
         String tempstr;

         // Read through the whole file and update the hash.
         while((tempstr = lr.readLine()) != null)
         {
            byte temparr[] = tempstr.getBytes("UTF8");
            for(int i=0; i<temparr.length; i++)
               myhash.hashByte(temparr[i]);
         }//end while myfile...

         fd.close();

         FileWriter fw = new FileWriter(filename, true);
         PrintWriter pw = new PrintWriter(fw, true);
         pw.println(DBHashDelimiter);
         pw.println(myhash.getHash());
         fw.close();
         return;
      }//end try
      catch(IOException e)
      {
         System.out.println("JiBDebugDB file "+filename+" could not be opened.");
         System.out.println(e.toString());
         throw e;
      }//end catch
   }//end AddHash

   /**
    * Mirrors AddHash. Each line is hashed as its UTF-8 bytes without line terminators, stopping at
    * the first line equal to DBHashDelimiter. The line right after the delimiter must equal the
    * recomputed hash. A file with no delimiter, or with nothing after it, yields false.
    */
   private boolean VerifyHash(String filename) throws IOException
   {
      boolean hashing = true;
      boolean returnval = false;
      DBHash myhash = new DBHash();

      try
      {
         FileReader fd = new FileReader(filename);
         LineNumberReader lr = new LineNumberReader(fd);
         String tempstr = lr.readLine();

         // Read through until you find the DBHashDelimiter
         while(hashing && (tempstr != null))
         {
            if(tempstr.equals(DBHashDelimiter))
            {
               hashing = false;
            }//end if tempstr...
            else
            {
               byte temparr[] = tempstr.getBytes("UTF8");
               for(int i=0; i<temparr.length; i++)
                  myhash.hashByte(temparr[i]);
               tempstr = lr.readLine();
            }//end else
         }//end while hashing...

         // Just return false if no hash delimiter was found.
         if(tempstr != null)
         {
            // A hash was found; verify it against the current hash.
            tempstr = lr.readLine();

            if(tempstr != null && tempstr.equals(myhash.getHash()))
               returnval = true;
         }//end if tempstr != null
         fd.close();
         return(returnval);
      }//end try
      catch(IOException e)
      {
         System.out.println("JiBDebugDB file "+filename+" could not be opened.");
         System.out.println(e.toString());
         throw e;
      }//end catch
   }//end VerifyHash

   public void LoadDB(String filename) throws JiBDebugDBException
   {
      String tempstr="";
      DBClassItem curclass = null;
      DBMethodItem curmethod = null;
      int loadmode = 0; // 0 = none, 2 = Class, 3 = Method,
                        // 9=LineNumber, 10=LocalVar, 11=SourceFileName
      LineNumberReader lr = null;

      // Open the file.
      try
      {
         // Verify the check sum.
         if(!VerifyHash(filename))
         {
            System.out.println ("JiBDebugDB File corrupted: "+filename);
            throw (new JiBDebugDBException("JiBDebugDB File corrupted: "+filename));
         }//end if
         // Initialize the Classes structure
         Classes = new Vector();

         // The file is read a second time for parsing. Classes was only reset after the hash
         // matched, so a corrupt file leaves the earlier contents in place.
         FileReader fd = new FileReader(filename);
         lr = new LineNumberReader(fd);

         // Read the header.
         tempstr = lr.readLine();

         if (tempstr == null)
         {
            System.out.println ("JiBDebugDB File corrupted: "+filename);
            throw (new JiBDebugDBException("JiBDebugDB File corrupted: "+filename));
         }//end if

         // The header must contain DBVersionString, and the text after the first separator is the
         // version. For example, "JiB ROM API Debug Database Version:01a3" gives {0x01, 0xA3}.
         if(tempstr.indexOf(DBVersionString) > -1)
         {
            StringTokenizer toktempstr = new StringTokenizer(tempstr, DBSeparator);
            toktempstr.nextToken();
            String versionString = toktempstr.nextToken();
            // Set the Debug Database Version.
            SetVersion(versionString);
         }//end if
         else
         {
            System.out.println ("JiBDebugDB File corrupted: "+filename);
            throw (new JiBDebugDBException("JiBDebugDB File corrupted: "+filename));
         }//end else

         // A line equal to a keyword switches the section, and a line starting with a space is an
         // entry of that section. Method and SourceFile entries attach to the last Class read.
         // LineNumbers and LocalVariables entries attach to the last Method. Any other line is
         // skipped.
         while ((tempstr = lr.readLine()) != null)
         {
            // Check for keywords.
            if(tempstr.equals("Class"))
               loadmode = 2;
            else if(tempstr.equals("SourceFile"))
               loadmode = 11;
            else if(tempstr.equals("Method"))
               loadmode =3;
            else if (tempstr.equals("LineNumbers"))
               loadmode = 9;
            else if (tempstr.equals("LocalVariables"))
               loadmode = 10;

            // Check if there's leading white-space (i.e. a switch to indicate
            // that the next entry is actually a component of the
            // previous one)
            else if(tempstr.charAt(0)==' ')
            {
               // Eat any leading/trailing white-space
               tempstr = tempstr.trim();
               // Fields are split on ':', so no field may contain a colon. StringTokenizer drops
               // empty fields, which shifts the rest.
               StringTokenizer toktempstr1 = new StringTokenizer(tempstr, DBSeparator);

               switch (loadmode)
               {
               // Classes read from the file bypass AddClass, so there is no duplicate check and
               // NextClassTag is left as it is. Tags are hex, matching toHexString in DumpDB.
               case 2://Class
                  String name = toktempstr1.nextToken();
                  String name2 = toktempstr1.nextToken();
                  int num = Integer.parseInt(toktempstr1.nextToken().toUpperCase(), 16);
                  curclass = new DBClassItem(name, name2, num);
                  Classes.addElement(curclass);
                  break;
               case 3://Method
                  name = toktempstr1.nextToken();
                  name2 = toktempstr1.nextToken();
                  num = Integer.parseInt(toktempstr1.nextToken().toUpperCase(), 16);
                  curclass.AddMethod(name, name2, num);
                  // Line numbers and local variables that follow belong to this method
                  curmethod = findMethod(curclass, name, name2);
                  break;
               case 11: //SourceFileName
                  name = toktempstr1.nextToken();
                  curclass.setSourceFileName(name);
                  break;
               // PC and line number are decimal, in the order PC:line, as DumpDB writes them.
               case 9: //LineNumbers
                  int num1 = Integer.parseInt(toktempstr1.nextToken().toUpperCase());
                  int num2 = Integer.parseInt(toktempstr1.nextToken().toUpperCase());
                  curmethod.AddLineNumbers(num1, num2);
                  break;
               // The field order PC:Length:Name:Descriptor:Index must match what DumpDB writes.
               case 10: //LocalVariables
                  num1 = Integer.parseInt(toktempstr1.nextToken().toUpperCase());
                  num2 = Integer.parseInt(toktempstr1.nextToken().toUpperCase());
                  name = toktempstr1.nextToken();
                  name2 = toktempstr1.nextToken();
                  int num3 = Integer.parseInt(toktempstr1.nextToken().toUpperCase());
                  curmethod.AddLocalVariables(num1, num2, name, name2, num3);
                  break;
               }//end switch
            }//end if tempstr.charAt(0)...
         }//end while tempstr != null
      }//end try
      catch(IOException e)
      {
         System.out.println ("JiBDebugDB file "+filename+" could not be opened.");
         throw (new JiBDebugDBException("JiBDebugDB file "+filename+" could not be opened."));
      }//end catch
      finally
      {
         // The file is closed on every way out, a parse error included.
         if(lr != null)
            try { lr.close(); } catch(IOException e) { }
      }//end finally
   }//end LoadDB

   /**
    * Pads to at least two hex digits: 5 gives "05" and 0x1A3 gives "1a3". LoadDB parses tags with
    * radix 16, so the width does not matter when reading back.
    */
   public String toHexString(int value)
   {
      String returnstring = "";
      if(value < 0x10)
         returnstring += "0";
      returnstring += Integer.toHexString(value);
      return returnstring;
   }//end toHexString

   /**
    * Writes the text format that LoadDB reads: one keyword line per section, with entries indented
    * by one space. Tags are in hex and all other numbers in decimal. Empty LineNumbers and
    * LocalVariables sections are left out.
    */
   public void DumpDB(PrintWriter pw)
   {
      pw.println(DBVersionString + ":" + GetVersion());

      // Dump out the relevant data about the class.
      // This will include everything that isn't a
      // full branch or instruction tree.
      for(int i=0; i<Classes.size(); i++)
      {
         DBClassItem curclass = (DBClassItem) Classes.elementAt(i);
         pw.println("Class");
         pw.println(" "+curclass.getName()+":"+curclass.getSuperClass()+
            ":"+toHexString(curclass.getTag()));

         pw.println("SourceFile");
         pw.println(" "+curclass.getSourceFileName()+":");

         for(int j=0; j<curclass.getMethodsVector().size(); j++)
         {
            pw.println("Method");
            DBMethodItem methitem = (DBMethodItem) curclass.getMethodsVector().elementAt(j);
            pw.println(" "+methitem.Name+":"+methitem.Name2+":"
               +toHexString(methitem.Tag));

            Vector arr = methitem.getLineNumbers();
            if (arr.size() > 0)
               pw.println("LineNumbers");
            for(int k=0; k<(arr.size()); k++)
            {
               DBLineNumber ln = (DBLineNumber) arr.elementAt(k);
               pw.print(" "+ln.PC+":");
               pw.println(ln.LineNumber);
            }//end for ln...

            arr = methitem.getLocalVariables();
            if (arr.size() > 0)
               pw.println("LocalVariables");
            for(int k=0; k<(arr.size()); k++)
            {
               DBLocalVariable lv = (DBLocalVariable) arr.elementAt(k);
               pw.print(" "+lv.PC+":"+lv.Length+":");
               pw.print(lv.Name+":"+lv.Descriptor+":");
               pw.println(lv.Index);
            }//end for lv...
         }//end for j...
      }//end for i...
   }//end DumpDB

   public void SaveDB(String filename) throws JiBDebugDBException
   {
      // A null filename is not an error: nothing is written and no exception is thrown.
      if(filename == null)
      {
         System.out.println("No Debug Database saved.");
         return;
      }//end if

      System.out.println ("Saving JiBDebugDB to "+filename);

      try
      {
         FileWriter fd = new FileWriter(filename);
         PrintWriter pw = new PrintWriter(fd, true);
         DumpDB(pw);
         // The dump must be complete on disk before AddHash rereads it to compute the hash.
         // AddHash then reopens the file in append mode.
         pw.close();

         // Add the checksum.
         AddHash(filename);
      }//end try
      catch(IOException e)
      {
         System.out.println ("JiBDebugDB file "+filename+" could not be opened.");
         throw (new JiBDebugDBException("JiBDebugDB file "+filename+" could not be opened."));
      }//end catch
   }//end SaveDB

   /**
    * Sets the tag the next AddClass will use. Existing tags are not renumbered.
    */
   public void changeTag(int starttag)
   {
      NextClassTag = starttag;
   }//end changeTag

/**
 * Create and empty JiBDebugDB
 */
   public JiBDebugDB()
   {
      Classes = new Vector();
   }//end JiBDebugDB

/**
 * Create a JiBDebugDB from a file.
 */
   public JiBDebugDB(String filename) throws JiBDebugDBException
   {
      Classes = new Vector();
      LoadDB(filename);
   }//end JiBDebugDB
}//end class JiBDebugDB
