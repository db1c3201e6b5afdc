package com.fenlavan.tiniconvertor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The Exceptions_attribute is a variable-length attribute in
 * the attributes table of a method_info structure (§4.6 in <TITLE>The Java
 * Virtual Machine Specification</TITLE>). The Exceptions_attribute
 * indicates which exceptions may be thrown by the method. There must
 * be at most one Exceptions attribute for each method.<br><br>
 *
 * The Exceptions_attribute is an attribute in the attributes
 * table of a method_info structure in the class file. The
 * attribute_name_index item of an Exceptions_attribute structure
 * must be a valid unsigned 16-bit index into the constant pool of
 * the class. The constant pool entry referenced by the
 * attribute_name_index item must be a CONSTANT_Utf8_info structure
 * encoding the string "Exceptions".<br><br>
 *
 * The value of the attribute_length item gives the length of the
 * attribute, excluding the initial six bytes. The value of
 * number_of_exceptions items gives the number of checked
 * exceptions the method can throw. A name must be present in this
 * table at position i for some 0 <= i < number_of_exceptions;
 * this indicates that the method may throw the named exception.<br><br>
 *
 * Each value of the exception_index_table items must be a valid
 * unsigned 16-bit index into the constant pool of the class. The
 * constant pool entry referenced by each table item must be a
 * CONSTANT_Class_info structure representing a class type that this
 * method is declared to throw (§4.3.3 in <TITLE>The Java Virtual
 * Machine Specification</TITLE>).<br><br>
 *
 * In addition, the value of an exception_index_table item indicates
 * that the method can throw a class or its subclass.<br><br>
 *
 * Reference the <TITLE>The Java Virtual Machine Specification</TITLE> for a
 * formal description of the ClassFile structure.
 */
public class ExceptionsAttribute
{
 int nameIndex;
 int[] exceptions;

 /**
  * Constructor, raw bytes in and data out
  */
 public ExceptionsAttribute( AttributeInfo ai )
   throws IOException
  {
   nameIndex = ai.nameIndex();
   
   // ai.data is read from its first byte as number_of_exceptions, so it must hold only the
   // attribute body, without the name index and length.
   ByteArrayInputStream bis = new ByteArrayInputStream( ai.data );

   DataInputStream dis = new DataInputStream( bis );

   // The count is unsigned 16-bit (0 to 65535). Zero gives an empty table. Data shorter than 2 + 2
   // * count bytes makes DataInputStream throw EOFException.
   exceptions = new int[ dis.readUnsignedShort() ];

   for (int i = 0; i < exceptions.length; i++)
    exceptions[i] = dis.readUnsignedShort();
  }

 public int nameIndex()
  {
   return nameIndex;
  }

 public int howMany()
  {
   return exceptions.length;
  }

 public int getIndex(int i)
  {
   // i must be from 0 to howMany() - 1. Each value is a constant pool index of a
   // CONSTANT_Class_info entry.
   return exceptions[i];
  }

 public String toString()
  {
   // Only the name index is shown, not the exception table.
   return String.valueOf(nameIndex);
  }
}
