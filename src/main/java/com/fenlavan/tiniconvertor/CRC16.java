package com.fenlavan.tiniconvertor;

/**
 *  CRC16 allows you to perform 16-bit CRC on bytes or groups of bytes fast <P>
 */

public class CRC16
{
   /**
    * Static-only utility; the private constructor prevents instances.
    */
   private CRC16()
   {
   }

   // compute the new CRC from the previous CRC value and the
   // next input character, bit by bit
   static short CRC16TGen(int x, short crc)
	{
		// Bit-serial, LSB-first CRC-16 using the reflected polynomial 0xA001. Only the low 8 bits
		// of x are consumed.
		int n,v;
		for (n=0; n<8; n++)
		{
			v=(crc ^ x)&1;
			// crc is sign-extended to int before >>>. Masking with 0x7fff clears bit 15 so this
			// acts as a true 16-bit logical shift.
			crc = (short)((crc >>> 1)&0x7fff);
			if (v==1)
				crc = (short)(crc^0xa001);
			x>>>=1;
		}
	   return crc;
	}

	static short[] CRCTable;

	static void GenCRC16Table()
	{
		short i;
		for (i=0; i<256; i++)
			CRCTable[i] = CRC16TGen(i, (short) 0);
	}


	/**
	 * <p>
	 * Perform a 16 bit CRC update using the previous CRC
	 * and the given character.  <p>
	 *
	 * This method will use a table lookup to increase speed.
	 *
	 * @param   c current character to update for  (made of an int
	 *                 so as to hold unsigned character value)
	 * @param   crc previous CRC value
	 * @return  updated CRC
	 **/
	public static short update(int c, short crc)
	{
		// if there is no table, generate one
		if (CRCTable == null) {
			// Built lazily on the first table update. Entry i is the CRC of byte i starting from
			// 0.
			CRCTable = new short[256];
			GenCRC16Table();
		}
		// Both masks undo the short's sign extension. For crc 0x1234 and c 0x56: index 0x62, shift
		// 0x12.
		int index = (crc ^ c) & 0x00ff;
		int shift = (crc >>> 8) & 0x00ff;
		return (short)(CRCTable[index]^shift);
	}


	/**
	 * <p>
	 * Perform a 16 bit CRC update over an array of data using the
	 * previous CRC value and the new data  <p>
	 *
	 * This method will use a table lookup to increase speed.
	 *
	 * @param   ba data to update for
	 * @param   crc previous CRC value
	 * @return  updated CRC
	 **/
	public static short update(byte[] ba, int offset, int len, short crc)
	{
		for (int i=0; i<len; i++)
		{
			// The & 0xff maps signed bytes to 0..255, e.g. (byte)0xFF becomes 255 rather than -1.
			crc = update(ba[i+offset]&0x00ff, crc);
		}
		return crc;
	}

	/**
	 * Perform a 16 bit CRC update using the previous CRC
	 * and the given character.  <p>
	 *
	 * This method calculates the CRC every time that it is called
	 * (in contrast to the update method which makes a table
	 * to increase speed)  <p>
	 *
	 * @param   c current character to update for  (made of an int
	 *                 so as to hold unsigned character value)
	 * @param   crc previous CRC value
	 * @return  updated CRC
	 **/
	public static short nonTableUpdate(int c, short crc)
	{
		return CRC16TGen(c, crc);
	}


	/**
	 * Perform a 16 bit CRC update over an array of data using the
	 * previous CRC value and the new data  <p>
	 *
	 * This method calculates the CRC without a table lookup.
	 *
	 * @param   ba data to update for
	 * @param   crc previous CRC value
	 * @return  updated CRC
	 **/
	public static short nonTableUpdate(byte[] ba, int offset, int len, short crc)
	{
		for (int i=0; i<len; i++)
		{
			crc = nonTableUpdate(ba[i+offset]&0x00ff, crc);
		}
		return crc;
	}
}
