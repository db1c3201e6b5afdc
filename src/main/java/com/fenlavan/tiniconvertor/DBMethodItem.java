/*
 * Holds one method's database record: name, descriptor in Name2, optional Name3, tag, synchronized
 * flag, and Vectors of DBLineNumber and DBLocalVariable entries added in call order.
 * sortLineNumbersByPC orders the line numbers by PC on its first call and then sets Sorted, so
 * later calls do nothing even after more line numbers are added.
 */
package com.fenlavan.tiniconvertor;

import java.util.Vector;

class DBMethodItem
{
   String Name;
   String Name2;
   String Name3;
   int Tag;
   boolean isSynchronized;
   boolean Sorted = false;
   public Vector LineNumbers;                     // the Vector entries are DBLineNumber
   public Vector LocalVariables;                  // the Vector entries are DBLocalVariable

   DBMethodItem(String name, int tag)
   {
      LineNumbers = new Vector();
      LocalVariables = new Vector();
      Name = new String(name);
      // Without a descriptor, Name2 is set to "__", so this constructor never leaves it null.
      Name2 = new String("__");
      Tag = tag;

   }

   DBMethodItem(String name, String descriptor, int tag)
   {
      LineNumbers = new Vector();
      LocalVariables = new Vector();
      Name = new String(name);
      Name2 = new String(descriptor);
      Tag = tag;
   }

   DBMethodItem(String name, String descriptor, String name3, int tag)
   {
      LineNumbers = new Vector();
      LocalVariables = new Vector();
      Name = new String(name);
      Name2 = new String(descriptor);
      Name3 = new String(name3);
      Tag = tag;
   }

   DBMethodItem(String name, String descriptor, int tag, boolean sync)
   {
      LineNumbers = new Vector();
      LocalVariables = new Vector();
      Name = new String(name);
      Name2 = new String(descriptor);
      Tag = tag;
      isSynchronized = sync;
   }

   public void AddLineNumbers(int pc, int linenumber)
   {
      DBLineNumber entry = new DBLineNumber(pc, linenumber);
      LineNumbers.addElement(entry);
   }

   public Vector getLineNumbers()
   {
      return LineNumbers;
   }

   public void sortLineNumbersByPC()
   {
      if(!Sorted)
      {
         for(int i = 0; i < LineNumbers.size(); i++)
         {
            // This is a selection sort that moves the smallest PC from i onward into place. Only a
            // strictly smaller PC replaces the candidate, so among equal PCs the first one found
            // is kept.
            int smallest = i;
            for(int j = i; j < LineNumbers.size(); j++)
            {
               if(((DBLineNumber)LineNumbers.elementAt(j)).PC <
                  ((DBLineNumber)LineNumbers.elementAt(smallest)).PC)
               {
                  smallest = j;
               }
            }
            if(i != smallest)
            {
               Object currentitem = LineNumbers.elementAt(i);
               Object smallitem = LineNumbers.elementAt(smallest);
               // The swap uses remove and insert pairs. Since i is below smallest, removing and
               // reinserting at i leaves the position of smallest unchanged before its own pair
               // runs.
               LineNumbers.removeElementAt(i);
               LineNumbers.insertElementAt(smallitem, i);
               LineNumbers.removeElementAt(smallest);
               LineNumbers.insertElementAt(currentitem, smallest);
            }
         }
      }
      Sorted = true;
   }

   public void AddLocalVariables(int pc, int length, String name,
                                 String descriptor, int index)
   {
      DBLocalVariable variable = new DBLocalVariable(pc, length, name, descriptor, index);
      LocalVariables.addElement(variable);
   }

   public Vector getLocalVariables()
   {
      return LocalVariables;
   }
}
