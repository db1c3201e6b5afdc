/*
 * A checked exception whose only constructor takes a message for the caller to report.
 */
package com.fenlavan.tiniconvertor;

/**
 * Thrown when TINIConvertor cannot read its input, find the application or write the image.
 */
public class TINIConvertorException extends Exception
{
   public TINIConvertorException(String message)
   {
      super(message);
   }
}
