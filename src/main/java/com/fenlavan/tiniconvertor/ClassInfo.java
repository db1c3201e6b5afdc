/*
 * Holds a class constant-pool entry's tag and name index, and keeps the name string once
 * copyStringsToStructures reads it from a ConstantPool; until then name() returns null.
 */
package com.fenlavan.tiniconvertor;

public class ClassInfo
{
   int tag;
   int nameIndex;
   String name;

   public ClassInfo(int tag, int nameIndex)
   {
      this.tag = tag;
      this.nameIndex = nameIndex;
   }

   public void copyStringsToStructures(ConstantPool pool)
   {
      name = pool.readUTF8(nameIndex);
   }

   public String name()
   {
      return name;
   }

   public int nameIndex()
   {
      return nameIndex;
   }

   public String toString()
   {
      return String.valueOf(nameIndex);
   }

   public int getLength()
   {
      return 3;
   }
}
