package com.fenlavan.tiniconvertor;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 *  Build a JiBDB using a bunch of .class files
 */
public class BuildJiBDB
{
   // some parameters
   JiBDB newDB;
   /**
    * One Disassembler per file passed to AddFile, in the order added. Null until go() runs, so
    * getClasses() returns null before then.
    */
   Vector classDisassemObjects;
   public boolean debugMessages = false;

   public BuildJiBDB()
   {
   }

   public Vector getClasses()
   {
      return classDisassemObjects;
   }

   /**
    * The disassembler is recorded before disassemble() runs, so it stays in classDisassemObjects
    * even if disassembly or the DB add then throws. An IOException is rethrown as a JiBDBException
    * carrying only its message.
    */
   void AddFile(String filename, JiBDB newDB)
      throws JiBDBException
   {
      try
      {
         // open the file
         FileInputStream fis = new FileInputStream(filename);
         DataInputStream dis = new DataInputStream(fis);
         System.out.println("Adding file: " + filename);
         // disassemble the class
         Disassembler disassembler = new Disassembler(dis);
         // save the disassembler for later use
         classDisassemObjects.addElement(disassembler);
         disassembler.disassemble();
         disassembler.setFileName(filename);
         // close the file
         fis.close();
         // add it to the JiBDB
         try
         {
            disassembler.AddClassToDB(newDB, null, false);
         }
         catch(JiBDBException ex)
         {
            System.out.println("Could not Add class " +
               disassembler.ClassNameString + " JiBDB Error: " + ex);
            throw ex;
         }
      }
      catch(IOException e)
      {
         System.out.println("Could not open: " + filename);
         System.out.println(e);
         throw new JiBDBException(e.getMessage());
      }
      catch(DisassemblerException de)
      {
         System.out.println("Could not Add class " + filename +
                            " Disassembler Error: " + de);
         // DisassemblerException is unchecked, so it passes the throws clause.
         throw de;
      }
   }

   /**
    * Depth-first walk that appends full paths to filenames and returns that same vector. The order
    * follows File.list(), which is unspecified.
    */
   private Vector Recurse(String directory, Vector filenames)
   {
      File topdir = new File(directory);
      String[] curdir = topdir.list();
      String curpath = topdir.getAbsolutePath() + File.separatorChar;

      // A folder that cannot be listed is reported and skipped, like a top folder that is not one.
      if(curdir == null)
      {
         System.out.println("Could not read directory: " + directory);
         return filenames;
      }

      for(int i = 0; i < curdir.length; i++)
      {
         File curfile = new File(curpath + curdir[i]);
         if(curfile.isDirectory())
         {
            System.out.println("directory: " + curfile.getAbsolutePath());
            Recurse(curpath + curdir[i], filenames);
         }
         else
         {
            // Matches ".class" anywhere in the name, so "Foo.class.bak" is collected too.
            if(curdir[i].indexOf(".class") > -1)
            {
               filenames.addElement(curpath + curdir[i]);
               System.out.println(curpath + curdir[i]);
            }
         }
      }
      return filenames;
   }

   /**
    * If directory is not a directory, only a message is printed, and an empty DB is still saved to
    * outfile.
    */
   public void go(String directory, String outfile, String version)
      throws JiBDBException
   {
      File topdir = new File(directory);

      newDB = new JiBDB();
      newDB.debugMessages = debugMessages;
      newDB.SetVersion(version);

      Vector filenamevect = new Vector();
 
      // see if the top-level directory is a legal directory
      if(topdir.isDirectory() == false)
      {
         System.out.println(directory + " is not a directory.");
      }
      else
      {
         // build a list of all the files in all the subdirectories
         filenamevect = Recurse(directory, filenamevect);
      }

      String[] filenames = new String[filenamevect.size()];
      filenamevect.copyInto(filenames);
      // Files are added in ClassSort order rather than directory-listing order.
      ClassSort.sort(filenames);
      for(int i = 0; i < filenames.length; i++)
         System.out.println(filenames[i]);

      // Reset on every go() call, so getClasses() holds only this run's disassemblers.
      classDisassemObjects = new Vector();
      // add all the files
      for(int i = 0; i < filenames.length; i++)
         AddFile(filenames[i], newDB);
      // Reached only if every file was added; the first failing file aborts before anything is
      // written.
      newDB.SaveDB(outfile);
   }

   /**
    * Needs exactly three arguments. The exit status is 0 even after a usage error or an exception.
    */
   public static void main(String argv[])
   {
      if( argv.length != 3 )
      {
         System.out.println("USAGE: BuildJiBDB <directory> <outfile> <version>");
         System.exit(0);
      }
      try
      {
         BuildJiBDB builder = new BuildJiBDB();
         builder.go(argv[0], argv[1], argv[2]);
      }
      catch(Exception e)
      {
         System.out.println("BuildJiBDB Unhandled exception: " + e);
         e.printStackTrace();
      }
      System.exit(0);
   }
}
