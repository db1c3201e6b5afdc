/*
 * Holds one local variable entry; the constructor copies name and descriptor into new Strings, so
 * neither may be null.
 */
package com.fenlavan.tiniconvertor;

/**
 * One entry of a method's local variable table: the variable in slot Index is live from PC for
 * Length bytes of code.
 */
class DBLocalVariable
{
   int PC;
   int Length;
   String Name;
   String Descriptor;
   int Index;

   DBLocalVariable(int pc, int length, String name, String descriptor, int index)
   {
      PC = pc;
      Length = length;
      Name = new String(name);
      Descriptor = new String(descriptor);
      Index = index;
   }
}
