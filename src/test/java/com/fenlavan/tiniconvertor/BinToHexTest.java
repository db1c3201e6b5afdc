/*
 * Checks the converter's three output forms by writing a three-byte image into a temporary folder,
 * running BinToHex on it and reading back the file it writes: Intel HEX with 16-bit addresses,
 * Intel HEX led by an extended linear address record, and one debug .ini line.
 */
package com.fenlavan.tiniconvertor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BinToHexTest
{
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private String convert(boolean debug, boolean hex386, int start) throws Exception
   {
      File in = new File(tmp.getRoot(), "image.tbin");
      Files.write(in.toPath(), new byte[] {1, 2, (byte)0xA3});
      String out = new File(tmp.getRoot(), "image").getPath();
      new BinToHex(in.getPath(), out, start, -1, debug, hex386, -1);
      return new String(Files.readAllBytes(new File(out + (debug ? ".ini" : ".hex")).toPath()),
         "US-ASCII");
   }

   @Test
   public void intelHexRecordCarriesItsChecksum() throws Exception
   {
      // 03 + 01 + 00 + 00 + 01 + 02 + A3 = AA; its two's complement is 56.
      assertEquals(":030100000102A356\n:00000001FF", convert(false, false, 0x100));
   }

   @Test
   public void hex386StartsWithAnExtendedLinearAddressRecord() throws Exception
   {
      // Start 0x18000 splits in two: the type 04 record carries the upper half 0x0001, with
      // checksum 02+00+00+04+00+01 = 07, complemented to F9. The data record carries the low half
      // 0x8000, where 03+80+00+00+01+02+A3 = 0x129, whose low byte 29 complements to D7.
      assertEquals(":020000040001F9\n:038000000102A3D7\n:00000001FF", convert(false, true, 0x18000));
   }

   @Test
   public void debugIniLineHoldsAddressAndBytes() throws Exception
   {
      assertEquals("e x:0x0100 = 0x01,0x02,0xA3", convert(true, false, 0x100));
   }
}
