/*
 * Insertion-sorts the array in place: each name is lifted out, larger names before it shift one
 * slot right, and it drops into the gap.
 */
package com.fenlavan.tiniconvertor;

/**
 * Sorts class file names so that class tags do not depend on the order a folder lists in.
 */
public class ClassSort
{
   /**
    * Sorts names in place, in ascending String.compareTo order.
    */
   public static void sort(String[] names)
   {
      for(int i = 1; i < names.length; i++)
      {
         String name = names[i];
         int j = i;
         // Strict > leaves equal names in their order.
         while((j > 0) && (names[j - 1].compareTo(name) > 0))
         {
            names[j] = names[j - 1];
            j--;
         }
         names[j] = name;
      }
   }
}
