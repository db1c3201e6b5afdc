/*
 * A checked exception, built with or without a message, so callers must declare or catch it.
 */
package com.fenlavan.tiniconvertor;

/**
 * Thrown when a name, tag or file of a JiBDB cannot be found, added or read.
 */
public class JiBDBException extends Exception
{
   public JiBDBException()
   {
      super();
   }

   public JiBDBException(String message)
   {
      super(message);
   }
}
