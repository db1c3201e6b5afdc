package com.fenlavan.tiniconvertor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Holds an MethodInfo structure from a Java classfile.
 */

public class MethodInfo {

  int accessflags;
  int nameIndex;
  private String name;
  int descriptorIndex;
  private String descriptor;
  int numberOfArgs = 0;
  AttributeInfo[] attributes;

  /**
   * Byte length of the method_info as read: 8 header bytes plus each attribute's
   * getAttributeLength(). getMethodLength() returns it.
   */
  int methodInfoLength;

  /**
   * Offsets from the start of the method_info to the Code and Exceptions attributes. 0 means the
   * attribute is absent, since any real offset is at least 8.
   */
  int CodeOffset = 0;
  int ExceptionOffset = 0;
  /** Names of classes that occur in the Exception Table of this method  */
  String ExceptionTableClassNames[];

  /**
   * Bit values of the method access_flags as defined by the JVM classfile format; the isXxx()
   * methods test them.
   */
  public static final int cPublic =       0x0001;
  public static final int cPrivate =      0x0002;
  public static final int cProtected =    0x0004;
  public static final int cStatic =       0x0008;
  public static final int cFinal =        0x0010;
  public static final int cSynchronized = 0x0020;
  public static final int cNative =       0x0100;
  public static final int cAbstract =     0x0400;

	
  /**
   *	Returns a MethodInfo containing information from the stream.
   *
   */
  public MethodInfo(DataInputStream dis, ConstantPool thePool) throws IOException {
    accessflags = dis.readUnsignedShort();
    nameIndex = dis.readUnsignedShort();
    descriptorIndex = dis.readUnsignedShort();
    // Reads the header in classfile order: access_flags, name_index, descriptor_index,
    // attributes_count. The array is sized by the last of these.
    this.attributes = new AttributeInfo[dis.readUnsignedShort()];

    /*
     * calc the length of the method info structure.
     * methodinfo = the 4 2 byte fields above + attribute_lengths.
     */
    methodInfoLength = 8;
    for (int i = 0; i < attributes.length; i++) {
      attributes[i] = new AttributeInfo(dis);
      String attrname = thePool.readUTF8(attributes[i].nameIndex);
      if(attrname.equals("Code")) {
        // The offset is taken before this attribute's length is added, so it marks the attribute's
        // start. If several Code attributes exist, the last one wins.
        CodeOffset = methodInfoLength;
      }
      if(attrname.equals("Exceptions")) {
        ExceptionOffset = methodInfoLength;
      }
      methodInfoLength += attributes[i].getAttributeLength();
    }
  }
		
  /**
   *	Checks all the references in the Code attribute(if there is one) 
   */
  public boolean checkReferences(Hashtable resolvedNames,
                                 ConstantPool pool,
                                 String thisClassName) {
    // Only the first Code attribute is checked, and its result is returned directly. A conversion
    // failure is printed and counts as unresolved; without a Code attribute the result is true.
    for (int i = 0; i < attributes.length; i++) {
      if(attributes[i].name().equals("Code")) {
        try	{
          CodeAttribute ca = new CodeAttribute(attributes[i]);
          return (ca.checkReferences(resolvedNames, pool, thisClassName));
        } catch (IOException e) {
          System.out.println("Problem converting to CodeAttribute 1 "+
                                   e.toString());
          return false;
        }
      }
    }
    return true;
  }

  /**
   *	Prints the linenumbertable associated with this method
   *	(if there is one).
   */
  public void printLineNumberTable(ConstantPool thePool) {
    for (int i = 0; i < attributes.length; i++) {
      if(attributes[i].name().equals("Code")) {
        try	{
          CodeAttribute ca = new CodeAttribute(attributes[i]);
          ca.printLineNumberTable(thePool);
        } catch (IOException e) {
          System.out.println("Problem converting to CodeAttribute "+
                                   e.toString());
        }
      }
    }
  }

  /**
   *	Adds the linenumbertable associated with this method
   *	(if there is one) to the debugfile item.
   */
  public void addLineNumberTable(DBMethodItem item, ConstantPool thePool) {
    for (int i = 0; i < attributes.length; i++) {
      if(attributes[i].name().equals("Code")) {
        try	{
          CodeAttribute ca = new CodeAttribute(attributes[i]);
          ca.addLineNumberTable(item, thePool);
        } catch (IOException e) {
          System.out.println("Problem converting to CodeAttribute "+
                                   e.toString());
        }
      }
    }
  }

  /**
   *	Prints the Local Variable table associated with this method
   *	(if there is one).
   */
  public void printLocalVariableTable(ConstantPool thePool) {
    for (int i = 0; i < attributes.length; i++) {
      if(attributes[i].name().equals("Code")) {
        try	{
          CodeAttribute ca = new CodeAttribute(attributes[i]);
          ca.printLocalVariableTable(thePool);
        } catch (IOException e) {
          System.out.println("Problem converting to CodeAttribute "+
                                   e.toString());
        }
      }
    }
  }

  /**
   *	Adds the Local Variable table associated with this method
   *	(if there is one) to the DBMethodItem.
   */
  public void addLocalVariableTable(DBMethodItem item, ConstantPool thePool) {
    for (int i = 0; i < attributes.length; i++) {
      if(attributes[i].name().equals("Code")) {
        try	{
          CodeAttribute ca = new CodeAttribute(attributes[i]);
          ca.addLocalVariableTable(item, thePool);
        } catch (IOException e) {
          System.out.println("Problem converting to CodeAttribute "+
                                   e.toString());
        }
      }
    }
  }

  /**
   *		Reads the String values into the structures themselves.
   */
  public void copyStringsToStructures(ConstantPool myPool)
    throws DisassemblerException {
    // Must run before name(), descriptor() or writeEntry(); until then name and descriptor are
    // null. ExceptionTableClassNames stays null when there is no Code attribute.
    name = myPool.readUTF8(nameIndex);
    descriptor = myPool.readUTF8(descriptorIndex);
    for(int i = 0; i < attributes.length; i++) {
      attributes[i].copyStringsToStructures(myPool);
      if (attributes[i].name().equals("Code")) {
        ExceptionTableClassNames = 
          attributes[i].getExceptionTableClassNames(myPool);
      }
    }

  }

  /**
   *	Returns true if this field is referenced by the Code attribute of
   *	this method.
   */
  public boolean isFieldReferenced(String fieldname, ConstantPool pool) {
    for(int i = 0; i < attributes.length; i++) {
      if (attributes[i].name().equals("Code")) {
        // Only the first Code attribute is consulted.
        return(attributes[i].isFieldReferenced(fieldname, pool));
      }
    }
    return false;
  }


  /**
   * returns the name of this method in string form.
   */
  public String name() {
    return name;
  }

  /**
   * returns the descriptor of this method in string form.
   */
  public String descriptor() {
    return descriptor;
  }

  /**
   * Writes the Code attribute of this MethodInfo to a DataOutputStream.
   * 
   * Returns - the number of bytes written
   */
  public int writeEntry(DataOutputStream dos,
                        int[] pooltrans,
                        JiBDB mydb)
    throws JiBDBException, IOException {      
    int byteswritten = 0;

    // calculate the number of arguments this method has for writing into
    // the Code Attribute. 
    int nargs = calcNumberOfArgs(descriptor);
    // nargs counts parameter slots from descriptor, so copyStringsToStructures() must have run
    // first. Every Code attribute is written and the byte counts are summed.
    for(int i = 0; i < attributes.length; i++) {
      if(attributes[i].name().equals("Code")) {
        byteswritten +=
          attributes[i].writeEntry(dos, nargs, isSynchronized(), pooltrans, mydb,
                                   ExceptionTableClassNames);
      }
    }
    return byteswritten;
  }		

  /**
   * Returns the length of this method and all attributes in classfile form.
   */
  public int getMethodLength() {
    return methodInfoLength;
  }

  /**
   * Calculates the number of arguments for this method given its descriptor.
   * Longs and doubles count as two entries each.
   */
  public static int calcNumberOfArgs(String descriptor) {
    // Example: "(IJ[Ljava/lang/String;D)V" gives 1 + 2 + 1 + 2 = 6. No slot is added for the
    // receiver of an instance method.
    int numberOfArgs =  0;
    int i = descriptor.indexOf('(');
    // A descriptor without '(' has no parameter list and counts as 0.
    if (i < 0) {
      return 0;
    }
    // Scanning stops at the last ')', so the return type is never counted.
    for (i = i + 1; (i < descriptor.length()) &&
           (i < descriptor.lastIndexOf(')')); i++) {
      switch (descriptor.charAt(i)) {
      case 'B' : // byte
      case 'S' : // short
      case 'C' : // char
      case 'I' : // integer
      case 'Z' : // Boolean
      case 'F' : // float
        numberOfArgs++;
        break;
      case 'D' : // double
      case 'J' : // long
        numberOfArgs += 2;
        break;
      case 'L' : // classname;
        numberOfArgs++;
        // Jumps to the ';' that ends the class name, and the loop's i++ then steps past it. With
        // no ';' the scan simply ends.
        i = descriptor.indexOf(';', i );
        if ( i < 0 ) {
          i = descriptor.length();
        }
        break;
      case '[' : // array
        // An array takes one slot whatever its element type, so "[[J" counts 1, not 2.
        numberOfArgs++;
        for (i = i+1; descriptor.charAt(i) == '['; i++) {
          // next character is also a [.
        }
        if (descriptor.charAt(i) == 'L') {
          // next character is also a L, this is an object array.
          i = descriptor.indexOf(';', i );
          if ( i < 0 ) {
            i = descriptor.length();
          }
        }
        break;
      // Any other character, including 'V', is printed and then thrown as a DisassemblerException.
      default :
        System.out.println("MethodInfo.calcNumberOfArgs() Could not calc args for "+
                           descriptor.charAt(i) + " in " + descriptor );
        throw new 
          DisassemblerException("MethodInfo.calcNumberOfArgs() Could not calc args for "+descriptor.charAt(i) + " in " + descriptor);
      }
    }
    return numberOfArgs;
  }

  public void verifyByteCodes() throws DisassemblerException {
    for(int i = 0; i < attributes.length; i++) {
      if(attributes[i].name().equals("Code")) {
        attributes[i].verifyByteCodes();
      }
    }
  }


  /**
   * Returns the lengths of this entry as it occured in the classfile
   * Format of this entry
   * accessflags(S) + nameindex(S) + descindex(S) + attcount(S) +
   * attributelengths(*)
   */
  public int getLength() {
    // Uses the same 8-byte header as methodInfoLength, but sums each attribute's getLength()
    // instead of getAttributeLength().
    int length = 0;

    length += 2;			//nameIndex
    length += 2;			//descriptor Index
    length += 2;			//attribute count
    length += 2;			//access flags

    //and now add each attribute's length to this one.
    for(int i = 0; i < attributes.length; i++) {
      length += attributes[i].getLength();
    }
    return length;
  }

  /**
   *	Get the number of 16 bit constant pool offsets in this attribute
   *	(method could contain a code attribute).
   */
  public int get16BitConstantPoolOffsetCount() {
    int count = 0;

    // Sums over every Code attribute; 0 when there is none.
    for(int i = 0; i < attributes.length; i++) {
      if(attributes[i].name().equals("Code")) {
        count += attributes[i].get16BitConstantPoolOffsetCount();
      }
    }
    return count;
  }

  /**
   * Returns the sum of the modified lengths of the Code attributes
   * of this method.
   */
  public int getModifiedLength() throws DisassemblerException {
    int length = 0;

    for(int i = 0; i < attributes.length; i++) {
      if(attributes[i].name().equals("Code")) {
        length += attributes[i].getModifiedLength();
      }
    }
    return length;
  }

  /**
   *	Marks classinfos that are referenced from the Code attribute
   *	of this method.
   */
  public void markClassInfoRefs(ConstantPool pool)
    throws DisassemblerException {

    for(int i = 0; i < attributes.length; i++) {
      if(attributes[i].name().equals("Code")) {
        attributes[i].markClassInfoRefs(pool);
      }
    }
  }

  /**
   * Returns an int with the length of the code chunk for this
   * methodinfo, or 0 if there is none.
   */
  public int getCodeLength(ConstantPool thePool) {
    int returnval = 0;
    for (int i = 0; i < attributes.length; i++) {
      String attrname = thePool.readUTF8(attributes[i].nameIndex);
      if(attrname.equals("Code")) {
        byte[] barr = attributes[i].getInfoArray();
        // A Code attribute's info starts with max_stack (u2), max_locals (u2) and code_length
        // (u4). Bytes 4..7 are code_length in big-endian order, e.g. 00 00 01 2C gives 300. Info
        // of 8 bytes or fewer yields 0, and with several Code attributes the last one wins.
        if (barr.length > 8) {
          returnval =  (barr[4] & 0xff) << 24 |
            (barr[5] & 0xff) << 16 |
          (barr[6] & 0xff) << 8 |
            (barr[7] & 0xff);
        }
      }

    }
    return returnval;
  }

  /**
   *	Returns the name_index in the Static constant pool for this
   *	method_info 	
   */
  public int nameIndex() {
    return nameIndex;
  }


  /**
   *
   * Scans through the method info structures looking for the code
   * attribute and returns its offset from the beginning of the
   * method info structure.
   *
   * @return int - offset to Code attribute from beginning of
   *               methodinfo structure.
   */
  public int getCodeOffset(ConstantPool thePool) throws IOException {
    int offset = 8;             // initially skip the 4 2 byte fields

    for (int i = 0; i < attributes.length; i++) {
      AttributeInfo ai = attributes[i];
      String name = thePool.readUTF8(ai.nameIndex());
      if (name.equals("Code")) {
        break;
      }
      // If there is no Code attribute, the loop runs to the end and returns 8 plus every
      // attribute's getLength(), not 0.
      offset += attributes[i].getLength();
    }
	
    return offset;
  }

  /**
   *	Determines if this method info returns a double word type;
   *	either double or long.
   */
  public static boolean isDoubleSizeReturn(String descriptor) {
    // Expects a return type character after ')', e.g. "(I)J" gives true and "(J)V" gives false.
    // Only a missing ')' returns false early.
    int index = descriptor.indexOf(")");
    if (index < 0) {
      return false;
    }
    if((descriptor.charAt(index+1) == 'J') ||
       (descriptor.charAt(index+1) == 'D')) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns 0 when no Exceptions attribute was read.
   */
  public int getExceptionOffset() {
    return ExceptionOffset;
  }

  /**
   *	Returns the descriptor index in the Static constant pool for
   *	this method_info
   */
  public int descriptorIndex() {
    return descriptorIndex;
  }


  public boolean isPublic() {
    return((accessflags & cPublic) != 0);
  }
  
  public boolean isPrivate() {
    return((accessflags & cPrivate) != 0);
  }

  public boolean isProtected() {
    return((accessflags & cProtected) != 0);
  }

  public boolean isStatic() {
	return((accessflags & cStatic) != 0);
  }
  
  public boolean isSynchronized() {
    return((accessflags & cSynchronized ) != 0);
  }

  public boolean isNative() {
    return((accessflags & cNative) != 0);
  }

  public boolean isAbstract() {
     return((accessflags & cAbstract) != 0);   
  }
  
  public AttributeInfo[] getAttributes() {
    return attributes;
  }


  public String toString() {
    return new StringBuffer("NameIndex: ").append(nameIndex).
        append(";\tDescriptorIndex: ").append(descriptorIndex).toString();
  }

} // End MethodInfo class
