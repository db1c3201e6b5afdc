/*
 * Pairs a code pc with the source line that begins there.
 */
package com.fenlavan.tiniconvertor;

/**
 * One entry of a method's line number table: the pc where a source line starts.
 */
class DBLineNumber
{
   int PC;
   int LineNumber;

   DBLineNumber(int pc, int linenumber)
   {
      PC = pc;
      LineNumber = linenumber;
   }
}
