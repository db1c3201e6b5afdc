package com.fenlavan.tiniconvertor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Each field is described by a field_info structure. No two
 * fields in one class file may have the same name and descriptor
 * (§4.3.2 in <TITLE>The Java Virtual Machine Specification</TITLE>).
 * The items of the ClassFile structure are as follows:<br><br>
 *
 * access_flags<br>
 * This field describes the access permissions and properties
 * of the field.The value of the access_flags item is a mask
 * of modifiers used with field declarations as defined in
 * [8] and summarized in the table below. Only the ACC_PUBLIC,
 * ACC_PRIVATE, ACC_PROTECTED, ACC_STATIC, ACC_FINAL, ACC_VOLATILE,
 * and ACC_TRANSIENT flags are allowed in a field declaration.
 * All other flags used in the composition of an access_flags
 * item are ignored.<br><br>
 *
 * Table X - flags used by access_flags values<br><br>
 *
 * AccName    Meaning                Set in -
 * ACC_PUBLIC Can be access everywhere all
 * ACC_PRIVATE Can be access in same class all
 * ACC_PROTECTED Can be access in subclasses all
 * ACC_STATIC field is static all
 * ACC_FINAL field is constant all
 * ACC_VOLATILE inform compiler multi-threaded data all
 * ACC_TRANSIENT Do not save w/ persistence all
 *
 * name_index<br>
 * The value of the name_index item must be a valid index
 * into the constant pool table. The constant pool entry
 * referenced by the name_index item must be a CONSTANT_Utf8_info
 * structure representing a valid Java field name stored as a
 * simple name.<br><br>
 *
 * descriptor_index<br>
 * The value of the descriptor_index item must be a valid
 * index into the constant pool table. The constant pool entry
 * referenced by the descriptor_index item must be a CONSTANT_Utf8_info
 * structure representing a valid Java field descriptor.<br><br>
 *
 * attributes_count<br>
 * The value of the attributes_count item gives the number
 * of additional attributes of this field. A field can have
 * any number of optional attributes associated with it.<br><br>
 *
 * attributes<br>
 *
 * Each of the 'attributes_count' members of the array attributes
 * must be a valid attribute for fields (§4.7 in <TITLE>The Java
 * Virtual Machine Specification</TITLE>).<br><br>
 *
 * Reference the <TITLE>The Java Virtual Machine Specification</TITLE> for a
 * formal description of the ClassFile structure.
 */
public class FieldInfo
{
 int accessflags; //16bit
 int nameIndex; //16bit
   String name;
 int descriptorIndex; //16bit
   String descriptor;
   int fieldLength = 0;
   AttributeInfo[] attributes;
   //will be true if set by user
   boolean staticField = false;
   boolean instanceField = false;
 /**
  * Public - Accessible everywhere all
  */
 public final static int cPublic = 0x0001;

 /**
  * Private - Accessible in same class all
  */
 public final static int cPrivate = 0x0002;

 /**
  * Protected - Accessible in its subclasses all
  */
 public final static int cProtected = 0x0004;

 /**
  * Static - Not per instance all
  */
 public final static int cStatic = 0x0008;

 /**
  * Final - Constant all
  */
 public final static int cFinal = 0x0010;

 /**
  * Volatile -  inform compiler multi-threaded data all
  */
 public final static int cVolatile = 0x0040;
 /**
  * Transient - Do not save w/ persistence all
  */
 public final static int cTransient = 0x0080;

 /**
  * Constructor, raw bytes in and data out
  */
 public FieldInfo( DataInputStream dis, ConstantPool thePool )
   throws IOException
   {
    // Read order follows the field_info layout: access_flags, name_index, descriptor_index,
    // attributes_count, each an unsigned 16-bit value.
    accessflags = dis.readUnsignedShort();
    nameIndex = dis.readUnsignedShort();
    descriptorIndex = dis.readUnsignedShort();
    
    attributes = new AttributeInfo[ dis.readUnsignedShort() ];
    
    // 8 bytes for the four 16-bit header items. fieldLength is set only here, so stripAttributes
    // does not change it; getLength recomputes from the current attributes.
    fieldLength += 8;
    for (int i = 0; i < attributes.length; i++)
      {
       attributes[i] = new AttributeInfo( dis );
       
       fieldLength += attributes[i].getAttributeLength();
      }
   }

   /**
    * Copy data from constantPool to actual structures, for
    * data that cannot be processed until constantPool created
    * (ie fill descriptor, name).
    */
   public void copyStringsToStructures( ConstantPool myPool )
    {
     // Call only after the pool is fully read. Until then name and descriptor are null, and
     // isDoubleSize() throws NullPointerException.
     name = myPool.readUTF8( nameIndex );
     descriptor = myPool.readUTF8( descriptorIndex );
    }

   public String name()
     {
      return name;
     }

   public String descriptor()
    {
     return descriptor;
    }
    
   /**
    * This flag is separate from the ACC_STATIC bit tested by isStatic(); only this setter changes
    * it.
    */
   public void setStaticField( boolean value )
    {
     staticField = value;
    }  
    
   public boolean isDoubleSize()
    {
     // 'J' (long) and 'D' (double) are the field descriptors of the two types that take two 32-bit
     // slots in the JVM. An empty descriptor throws StringIndexOutOfBoundsException.
     if ((descriptor.charAt(0) != 'J') && (descriptor.charAt(0) != 'D'))
      return false;
     else
      return true;
    }
    
   /**
    * Same test on a bare descriptor string, for callers without a FieldInfo.
    */
   public static boolean isDoubleSize( String descriptor )
    {
     if ((descriptor.charAt(0) != 'J') && (descriptor.charAt(0) != 'D'))
      return false;
     else
      return true;
    }
    
   public boolean isStaticField()
    {
     return staticField;
    }
  
   public void setInstanceField( boolean value )
    {
     instanceField = value;
    }
  
   public boolean isInstanceField()
    {
     return instanceField;
    }

   /** Writes a field_info entry.
    * <P>
    * This method returns the number of bytes written out to the
    * output stream in order to store the field entry.
    * @param dos Data output stream to write entry to
    * @return the size of the written entry
    * @exception java.io.IOException
    */
   public int writeEntry( DataOutputStream dos )
	   throws IOException
	   {
    // Returns the header plus what each attribute reports as written. For the same attributes this
    // should equal getLength().
    int byteswritten = 0;
    
    dos.writeShort( accessflags );
    dos.writeShort( nameIndex );
    dos.writeShort( descriptorIndex );
    // The count comes from the current array, so after stripAttributes it is written as 0.
    dos.writeShort( attributes.length );
    byteswritten += 8;
    
    for (int i = 0; i < attributes.length; i++)
    	byteswritten += attributes[i].writeEntry( dos );
    
    return byteswritten;
   }
   
   public int getFieldLength()
   	{
   	 return fieldLength;
   	}
   	
   //Strip away the attributes in order to save space
   public void stripAttributes()
   	{
   	 // An empty array rather than null keeps the loops in writeEntry and getLength working. For
   	 // example, a stripped field then has getLength() of 8.
   	 attributes = new AttributeInfo[0];
   	}

    public int getLength()
        throws IOException
    {
        int length = 0;

        // access_flags, name_index, descriptor_index and attributes_count take 2 bytes each, so a
        // field with no attributes is 8 bytes.
        length += 2;
        length += 2;
        length += 2;
        length += 2;
        for (int i = 0; i < attributes.length; i++)
        {
            length += attributes[i].getLength();
        }

        return length;
    }

   public int nameIndex()
    {
     return nameIndex;
    }

   public int descriptorIndex()
    {
     return descriptorIndex;
    }

   public boolean isPublic()
    {
     return (accessflags & cPublic) != 0;
    }

   public boolean isPrivate()
    {
     return (accessflags & cPrivate) != 0;
    }

   public boolean isProtected()
    {
     return (accessflags & cProtected) != 0;
    }

   public boolean isStatic()
    {
     return (accessflags & cStatic) != 0;
    }

   public boolean isVolatile()
    {
     return (accessflags & cVolatile) != 0;
    }

   public boolean isTransient()
    {
     return (accessflags & cTransient) != 0;
    }

   public boolean isFinal()
    {
     return (accessflags & cFinal) != 0;
    }
}
