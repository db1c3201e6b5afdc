/*
 * A checked exception, built with or without a message; methods that throw it must declare it.
 */
package com.fenlavan.tiniconvertor;

/**
 * Thrown when a query of a JiBDebugDB finds nothing, or its file cannot be read or written.
 */
public class JiBDebugDBException extends Exception
{
   public JiBDebugDBException()
   {
      super();
   }

   public JiBDebugDBException(String message)
   {
      super(message);
   }
}
