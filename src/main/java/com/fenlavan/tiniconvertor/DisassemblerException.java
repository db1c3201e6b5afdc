/*
 * Carries only a message, which instructionLength fills with the pc and opcode at fault.
 */
package com.fenlavan.tiniconvertor;

/**
 * Thrown when a class file cannot be read or converted. Unchecked, because it is thrown from
 * methods that declare no exception.
 */
public class DisassemblerException extends RuntimeException
{
   public DisassemblerException(String message)
   {
      super(message);
   }
}
