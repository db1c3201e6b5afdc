/*
 * Checks that GetOpt skips an empty argument word, then returns -f with its argument "app", then
 * the end marker.
 */
package com.fenlavan.tiniconvertor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GetOptTest
{
   @Test
   public void emptyWordIsSkipped()
   {
      GetOpt options = new GetOpt(new String[] {"", "-f", "app"}, "f:v");

      assertEquals('f', options.getopt());
      assertEquals("app", options.optArgGet());
      assertEquals(GetOpt.optEOF, options.getopt());
   }
}
