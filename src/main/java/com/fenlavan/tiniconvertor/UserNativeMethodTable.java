/*
 * Gives each distinct native method signature a sequential number in first-added order, then
 * serializes the table as a count byte, a little-endian 16-bit offset per method, and
 * length-prefixed names in number order.
 */
package com.fenlavan.tiniconvertor;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class UserNativeMethodTable
{

	private int nextMethodNumber;
	/**
	 * Maps each signature to its Integer number; numbers run from 0 to size-1 without gaps, which
	 * toByteArray needs to fill its array.
	 */
	private Hashtable methodNumbers;

	public UserNativeMethodTable()
	{
		nextMethodNumber = 0;
		methodNumbers    = new Hashtable();
	}

	/**
	 * A repeated signature keeps the number from its first add.
	 */
	public void addNativeMethod(String fullmethodname)
	{
		System.out.println("Trying to add user method: " + fullmethodname);
		if(methodNumbers.get(fullmethodname) == null)
		{
			System.out.println("Adding user method: " + fullmethodname);
			methodNumbers.put(fullmethodname, new Integer(nextMethodNumber));
			nextMethodNumber++;
		}
	}

	public boolean isNativeMethod(String fullmethodname)
	{
		if(methodNumbers.get(fullmethodname) != null)
			return true;
		else
			return false;
	}

	public int methodIndex(String fullmethodname)
	{
		Integer index = (Integer) methodNumbers.get(fullmethodname);
		if(index != null)
			return index.intValue();
		return -1;
	}

	public byte[] toByteArray()
	{
		String methodnames[] = new String[methodNumbers.size()];
		int    method_offsets[] = new int[methodNumbers.size()];

		if(methodnames.length == 0)
			return new byte[0];

		for(Enumeration e = methodNumbers.keys();e.hasMoreElements();)
		{
			String onemethodname = (String) e.nextElement();
			int number = ((Integer) methodNumbers.get(onemethodname)).intValue();
			// Keeps only the text before '(', so every signature must contain one or substring
			// throws.
			onemethodname = "Native_" + onemethodname.substring(0, onemethodname.indexOf('('));
			methodnames[number] = onemethodname;
		}

		// Determine offsets

		int currentoffset = 0;
		for(int i = 0; i < methodnames.length; i++)
		{
			// Counts from the byte after this entry's field: skip the later offset fields, then
			// earlier strings with prefixes; names of 10 and 12 chars give 2 and 12.
			method_offsets[i] = currentoffset + 2 * (methodnames.length - (i + 1));
			currentoffset += methodnames[i].length() + 2;
		}

		for(int i = 0; i < method_offsets.length; i++)
			System.out.println(methodnames[i] + ":" + i + ":" + method_offsets[i]);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Only the low 8 bits of the count are written.
		baos.write(methodnames.length);

		for(int i = 0; i < method_offsets.length; i++)
		{
			baos.write(method_offsets[i]);
			baos.write(method_offsets[i] >>> 8);
		}

		// Write out the strings 
		for(int i = 0; i < methodnames.length; i++)
		{
			byte tempstr[] = methodnames[i].getBytes();
			baos.write(tempstr.length);
			baos.write(tempstr.length >>> 8);
			baos.write(tempstr, 0, tempstr.length);
		}

		return baos.toByteArray();
	}
}
