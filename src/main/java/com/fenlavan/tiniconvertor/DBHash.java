/*
 * Feeds bytes into a CRC32 checksum and reports it as eight uppercase hex digits, padded with
 * leading zeros; for example, 0x1A2B becomes 00001A2B.
 */
package com.fenlavan.tiniconvertor;

import java.util.zip.CRC32;

class DBHash
{
   CRC32 HashValue;

   public DBHash()
   {
      HashValue = new CRC32();
   }

   public void hashByte(byte inbyte)
   {
      HashValue.update(inbyte);
   }

   public String getHash()
   {
      String result = "";
      long value = HashValue.getValue();
      result += Long.toHexString(value);
      while(result.length() < 8)
         result = "0" + result;
      result = result.toUpperCase();
      return result;
   }
}
