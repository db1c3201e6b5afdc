/*
 * Reads a class file's constant pool from a DataInputStream into an array of PoolEntry objects
 * indexed from 1, then forwards reads, writes, marks and length queries to the entry at a given
 * index. Double and long entries take two slots, so every loop that walks the pool skips the slot
 * after one, and that slot stays null. getLength recomputes the byte size that the constructor
 * counts while reading, and getModifiedLength sums only the marked entries.
 */
package com.fenlavan.tiniconvertor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConstantPool
{
   // note; index 0 is unused
   PoolEntry[] thePool;
   short poolLength = 0;
   static String lineSeparator;

   public ConstantPool(DataInputStream input)
      throws IOException
   {
      // The count includes the unused slot 0, so slots 1 through length-1 are read; a count of 1
      // reads nothing.
      int length = input.readUnsignedShort();
      // The byte size starts with the two bytes of the count field itself.
      poolLength += 2;
      thePool = new PoolEntry[length];
      for(int i = 1; i < length; i++)
      {
         thePool[i] = new PoolEntry(input);
         poolLength += thePool[i].getPoolEntryLength();
         // double and long entries take two slots
         if((thePool[i].tag == PoolEntry.cDouble) ||
            (thePool[i].tag == PoolEntry.cLong))
         {
            // The skipped slot holds null, so callers must not pass the index that follows a
            // double or long entry to any accessor here.
            i++;
         }
      }
   }

   public PoolEntry read(int index)
   {
      return thePool[index];
   }

   public int writeEntry(int index, DataOutputStream output, JiBDB db,
                         String[] methodDispatchStrings,
                         String[] StringBlock,
                         String classname, boolean debug,
                         UserNativeMethodTable userNativeMethodTable)
      throws JiBDBException, DisassemblerException, IOException
   {
      return thePool[index].writeEntry(output, db, methodDispatchStrings, 
                                       StringBlock, classname, debug, userNativeMethodTable);
   }

   public void writeArray(int index, byte[] arr)
   {
      thePool[index].writeArray(arr);
   }

   public void mark(int index)
   {
      thePool[index].mark();
   }

   public void unmark(int index)
   {
      thePool[index].unmark();
   }

   public boolean isMark(int index)
   {
      return thePool[index].isMark();
   }

   public byte[] readArray(int index)
   {
      return thePool[index].readArray();
   }

   public String readUTF8(int index)
   {
      return thePool[index].readUTF8();
   }

   public void writeUTF8(int index, String value)
   {
      thePool[index].writeUTF8(value);
   }

   public int readInteger(int index)
   {
      return thePool[index].readInteger();
   }

   public ClassInfo readClassInfo(int index)
   {
      return thePool[index].readClassInfo();
   }

   public RefInfo readMethodRef(int index)
   {
      return thePool[index].readMethodRef();
   }

   public RefInfo readInterfaceMethodRef(int index)
   {
      return thePool[index].readInterfaceMethodRef();
   }


   public NameAndType readNameAndType(int index)
   {
      return thePool[index].readNameAndType();
   }

   public int howMany()
   {
      // This is the array length, which includes slot 0 and the empty second slots of double and
      // long entries, so it is one more than the highest usable index.
      return(thePool.length);
   }

   public int getLength()
   {
      // Starts at 2 for the count field, which matches the value the constructor builds in
      // poolLength.
      int returnval = 2;
      for(int i = 1; i < thePool.length; i++)
      {
         returnval += thePool[i].getPoolEntryLength();
         if((thePool[i].tag == PoolEntry.cDouble) ||
            (thePool[i].tag == PoolEntry.cLong))
         {
            i++;
         }
      }
      return returnval;
   }

   public int getModifiedLength()
   {
      // There is no count field here, and unmarked entries add nothing; for example, if only
      // entries 3 and 5 are marked, the result is the sum of their two modified lengths.
      int returnval = 0;
      for(int i = 1; i < thePool.length; i++)
      {
         if(thePool[i].isMark())
         {
            returnval += thePool[i].getModifiedLength();
         }
         if((thePool[i].tag == PoolEntry.cDouble) ||
            (thePool[i].tag == PoolEntry.cLong))
         {
            i++;
         }
      }
      return returnval;
   }

   public String toString()
   {
      String result = "";
      // The separator is looked up once and cached in a static field that every pool shares.
      if(lineSeparator == null)
      {
         lineSeparator = System.getProperty("line.separator");
      }
      for(int i = 1; i < thePool.length; i++)
      {
         // Each line shows the slot index and the entry's own text, and the numbering jumps by two
         // after a double or long.
         result += i + ":  " + thePool[i].toString() + lineSeparator;
         if((thePool[i].tag == PoolEntry.cDouble) ||
            (thePool[i].tag == PoolEntry.cLong))
         {
            i++;
         }
      }
      return result;
   }
}
