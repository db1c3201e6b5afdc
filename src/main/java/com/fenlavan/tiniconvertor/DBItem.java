/*
 * Holds one database record of up to three names and an integer tag; constructors copy each given
 * string, so none may be null, and Name3 stays null unless given.
 */
package com.fenlavan.tiniconvertor;

/**
 * One named record of a JiBDB: a field, interface, native method, interface method or interface
 * class, with up to three names and a tag.
 */
class DBItem
{
   String Name;
   String Name2;
   String Name3;
   int Tag;

   DBItem(String name, int tag)
   {
      Name = new String(name);
      // DumpDB writes Name2 of every item, so a missing one is the null-field marker.
      Name2 = new String("__");
      Tag = tag;
   }

   DBItem(String name, String name2, int tag)
   {
      Name = new String(name);
      Name2 = new String(name2);
      Tag = tag;
   }

   DBItem(String name, String name2, String name3, int tag)
   {
      Name = new String(name);
      Name2 = new String(name2);
      Name3 = new String(name3);
      Tag = tag;
   }
}
