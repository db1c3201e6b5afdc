package com.fenlavan.tiniconvertor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** The PoolEntry class represents a single Entry in the constant pool.
 *  All entries in the constant pool must be loaded into this class for
 *  processing. The file is read into the PoolEntry objects. They should
 *  be examined for names of file references. Pool references can be accessed
 *  with read.. methods depending on the entry type (entry.tag() gives the type).
 **/

public class PoolEntry {

  int  tag; // Stores the tag of the Constant Pool entry.
  String classname;  // If referred too, store the name of the class here
  String name;       // If referred too, store the name here
  String descriptor; // If referrred too, store the descriptor here
  boolean mark=false;

  public boolean isMark() { return mark; }
  public void mark() { mark = true; }
  public void unmark() { mark = false; }


  /**
   * These tag values follow the JVM class file constant pool tags, and tag 2 has no entry here.
   */
  public static final int cUTF8 = 1;              // Constants for all
  public static final int cInteger = 3;           // of the entry types.
  public static final int cFloat = 4;
  public static final int cLong = 5;
  public static final int cDouble = 6;
  public static final int cClassInfo = 7;
  public static final int cString = 8;
  public static final int cFieldRef = 9;
  public static final int cMethodRef = 10;
  public static final int cInterfaceMethodRef = 11;
  public static final int cNameAndType = 12;

  // Type codes of primitive arrays
  static final int BOOLEANARRAY = 4;
  static final int CHARACTERARRAY = 5;
  static final int FLOATARRAY = 6;
  static final int DOUBLEARRAY = 7;
  static final int BYTEARRAY = 8;
  static final int SHORTARRAY = 9;
  static final int INTARRAY = 10;
  static final int LONGARRAY = 11;
  /**
   * 31 is the largest count that fits the 5-bit field masked with 0x1f.
   */
  static final int MAXNUMARGS = 31;

  byte [] data;      // Stores the data for this entry
  short poolEntryLength=0;

  /** This constructor reads and initializes a PoolEntry object
   *  directly from an input stream. It reads the tag and any data
   *  associated with that tag. The unsigned short from a cUTF8 is
   *  converted into an integer
   **/

  public PoolEntry(DataInputStream dis) throws IOException {
    int bytesToRead,check;
    // poolEntryLength counts every byte read from the stream: 1 for the tag, 2 more for a UTF8
    // length prefix, then the data. A 3-byte UTF8 string gives 1 + 2 + 3 = 6, and an Integer gives
    // 1 + 4 = 5.
    tag = dis.readUnsignedByte();
    poolEntryLength++;
    switch (tag) {           // Depending on tag, read data correctly
      case cUTF8:
        bytesToRead = dis.readUnsignedShort();
        poolEntryLength += 2;
        break;
      case cInteger:
      case cFloat:
      case cMethodRef:
      case cFieldRef:
      case cInterfaceMethodRef:
      case cNameAndType:
        bytesToRead = 4;
        break;
      case cLong:
      case cDouble:
        bytesToRead = 8;
        break;
      case cClassInfo:
      case cString:
        bytesToRead = 2;
        break;
      default:
              // Any tag outside the constants above stops parsing, because the entry size cannot
              // be known.
              throw new ClassFormatError ( "Unrecognized Constant Type "+tag );
         }
         data = new byte[bytesToRead];  // Create the data array,
         poolEntryLength += bytesToRead;
         // Reads until data is full, as a stream may hand over fewer bytes per read. The count
         // is checked so that a stream ending early raises ClassFormatError instead of leaving
         // the tail of data zero-filled.
         int count;
         check = 0;
         while ((check < data.length) &&
                ((count = dis.read(data, check, data.length - check)) > 0))
           check += count;                // and read.
         if (check != data.length) {
           throw new ClassFormatError("Not enough data to fill array");
        }
    }

  /** This method reads the data out of references. It is called by
   * the Disassembler to actually perform a read. The class, name and
   * descriptor variables should be set after this call.
   **/

    public void copyStringsToStructures(ConstantPool myPool) {
     // Field, method and interface method refs share a layout, so one path resolves the class,
     // name and descriptor for all three.
     if (tag == cFieldRef || tag == cMethodRef || tag == cInterfaceMethodRef) { // true for all of them
       RefInfo ri = readRef();
       ri.copyStringsToStructures(myPool);
       classname = ri.classname();
       name = ri.name();
       descriptor = ri.descriptor();
    }
     if (tag == cClassInfo) {
       ClassInfo ci = readClassInfo();
       ci.copyStringsToStructures(myPool);
       classname = ci.name();
    }
     if (tag == cString) {
       int index = readString();
       // A String entry stores only a pool index, and the entry there must be UTF8 or readUTF8
       // throws.
       PoolEntry pe = myPool.read(index);
       name = pe.readUTF8();
    }

  }
    public String classname(){ return classname;}
    public String name() {return name;}
    public String descriptor() {return descriptor;}



  /** This method returns the length of the Constant Pool Entry
   * when it is written out to class file. This length includes
   * the tag (1 byte) as well as the data.
   **/

  public int getPoolEntryLength () {
    // A 3-byte UTF8 string gives 1 + 2 + 3 = 6, an Integer 5 and a Long 9.
    int length = 0;
    length++;                 // add 1 for tag
    switch (tag) {
      case cUTF8:
        length += 2;       // The data length is Stored in a short
        length += data.length;
        break;
      default:
        length += data.length;
        break;
      }
     return length;
    }


  /** This method calculates the Length of this Entry in the ModifiedRAM version
   *  of the class file. Every entry is a tag plus 4 bytes, except long and
   *  double constants, which take two such slots.
   **/

  public int getModifiedLength() {
    // Each converted entry is a tag plus 4 bytes. Long and double take two such slots, so 2 * (1 +
    // 4) = 10, which matches the tag, 4 bytes, tag, 4 bytes that writeEntry emits.
    if (tag != cDouble && tag != cLong) {
      return 5;
    } else {
      return 10;
    }
  }

   /** This method determines if a method descriptor has a return value,
    * i.e. whether the return type after the closing parenthesis is not 'V'.
    **/

    public boolean hasReturnValue(String descriptor) {
    //A single Character 'V' would signify void - no return value.
      int i = descriptor.lastIndexOf(')');    // Check after parenthesis for return

      // "(I)V" gives false and "()J" gives true. RETURN_TYPE is only used once a ')' has been
      // found.
      final int RETURN_TYPE = i+1;       //character denoting the method's return type
      if(i<0){ // no parameter list in the descriptor
        return false;
      }
      else if(descriptor.charAt(RETURN_TYPE)!='V'){ //signifies the method doesn't return void.
        return true;
      }
      else{
        return false;
      }
    }

  /** This method will locate a String in String Array, return its
   * index (as an int). It is used for locating MethodRef references
   * in the method dispatch strings. A JiBDBException is thrown
   * if the string cannot be located.
   **/

  int getMethodRef(String [] methodarr, String methdes) throws JiBDBException {
      // This is a linear search, and the first equal entry wins. Callers cast the result to a
      // byte, so only indices 0-255 survive intact.
      for (int i = 0; i < methodarr.length; i++) {
        if (methdes.equals(methodarr[i])) {
           return i;
        }
      }
      throw new JiBDBException("getMethodRef() failed for "+methdes);

  }


  /** This method will parse the Descriptor of an array, and return its true
   * offset into string. Multidimensional arrays are denoted by [[[[; the
   * return value of this function is the location of the true object offset
   * into the descriptor. The soul purpose of this function is to tell what
   * sort of array when you get a ClassInfo structure. Returns -1 if an exception.
   *
   *  If passed in something that isn't an array, returns -1;
   **/

  public static int getArrayTypeOffset(String arraytype) {
    // "[[I" gives 2 and "[Ljava/lang/String;" gives 1. A string made only of '[' gives -1, and an
    // empty string throws StringIndexOutOfBoundsException from charAt(0).
    if (arraytype.charAt(0) != '[') { // Not an array type
       return -1;
    }
    for (int i = 1; i < arraytype.length(); i++) {
       if (arraytype.charAt(i) != '[') {
          return i;
      }
    }
    return -1;
  }

  /** This function will return the number of array dimensions in a
   * give array. Obviously, the import thing here is to see if you have
   * an array, or a 2 dimensional array, et al.
   **/
  public static int getArrayDimensions(String arraytype) {
    if (arraytype.charAt(0) != '[') { // Not an array type
       return -1;
    }
    // Because the scan starts at index 0, the index of the first non-'[' equals the number of
    // dimensions: "[[I" gives 2.
    for (int i = 0; i < arraytype.length(); i++) {
       if (arraytype.charAt(i) != '[') {
          return i;
       }
    }
    return -1;
  }

    /**
      * Local function to return a string value that represents
      * the character passed, in hex.
      */
    public String hexString (int value)
    {
        String outval;
        // Only the low byte is shown, padded to two digits: 10 gives "0a" and 255 gives "ff".
        value = value & 0xFF;
        if ( value < 16 ) {
            outval = "0" + Integer.toHexString ( value );
        } else {
            outval = Integer.toHexString ( value );
        }
        return ( outval );
    }

    /** This method takes the information from a constant pool entry
      * and converts it to the Dallas Scheme. Two methods
      * are required - one to get the entry, and another to actually
      * write the data out.
      **/

    public byte [] getEntry (JiBDB mydb, String [] methodDispatchStrings,
                             String [] StringBlock, String ClassNameString,
                             boolean  debugMessages,
                             UserNativeMethodTable unmt)
    throws JiBDBException, DisassemblerException
    {

// Numeric constants are returned unchanged.

      if (tag == cInteger || tag == cFloat || tag == cLong || tag == cDouble ) {
        return data;
      }

// Check to see if entry is a reference entry
      if (tag == cFieldRef || tag == cMethodRef || tag == cInterfaceMethodRef  ) {

        // FieldRef layout: bytes 0-1 hold the class tag with the high byte first. Byte 2 holds
        // flags, 0x80 for static and 0x40 for a 64-bit field, with 0 marking an instance field.
        // Byte 3 holds the field tag.
        byte  barr [] = new byte[4];  // output byte array

        switch (tag) {
          case cFieldRef:
             int classtag = mydb.classTagDeclaredField ( classname, name );
             barr[0] = (byte)((classtag >> 8) & 0xff);
             barr[1] = (byte)(classtag & 0xff);
             barr[2] = 0;
             if ( FieldInfo.isDoubleSize ( descriptor ) ) {
                barr [2] = (byte)(barr[2] | 0x40 ); // 64 bit field
             }
             if ( mydb.isInstanceField ( classtag, name ) ) {
                barr [2] = (byte)(barr[2] |
                                  0 ); // instance field
                // The cast to byte keeps only the low 8 bits of the field tag.
                barr [3] = ( byte ) mydb.instanceFieldTag ( classtag, name );
             } else {
                barr [2] = (byte)(barr[2] |
                                  0x80 ); // static field
                barr [3] = ( byte ) mydb.staticFieldTag ( classtag, name );
             }

             break;
           case cMethodRef:
             // MethodRef byte 2 holds bits 0-4 for the argument count, 0x40 for synchronized and
             // 0x80 for native. For natives, byte 0 holds 0x80 for a return value, 0x40 for a long
             // or double return and 0x20 for a user native.
             barr[2] = 0;
             // The argument count lives in the low 5 bits of byte 2. The range check must come
             // before the mask, because 33 & 0x1f would quietly become 1.
             int nargs = MethodInfo.calcNumberOfArgs ( descriptor );
             if ( nargs > MAXNUMARGS )
                throw new DisassemblerException ( "Nargs > " + MAXNUMARGS + ": " + nargs );
             barr [2] = (byte)(barr[2] | ( nargs & 0x1f ));

// Check to see if this method is in nativemethodtable. If so, handle specially
             if ( mydb.isNative ( classname, name + descriptor ) ) {
                barr [0] = 0;
                barr [1] = 0;
                barr [2] = (byte)(barr[2] | 0x80 ); // native method
                if ( hasReturnValue ( descriptor ) ) {
                   barr [0] = (byte)(barr[0] | 0x80 ); // has return value
                   if ( MethodInfo.isDoubleSizeReturn ( descriptor ) ) {
                      barr [0] = (byte)(barr[0] | 0x40 ); // returns long or double
                   }
                }
                barr [3] = ( byte ) mydb.nativeMethodTag ( classname, name, descriptor );
                if ( debugMessages ) System.out.println ( "Next Ref replacement is Native." );
                break;
             }
             // If mydb cannot resolve the class or the method, a JiBDBException ends up in the
             // catch, which tries the user native table instead.
             try {
                int conditionaltag = mydb.classTag ( classname );
                barr [0] = (byte)((conditionaltag >> 8) & 0xff);
                barr [1] = (byte)(conditionaltag & 0xff);
                if ( mydb.isSynchronized ( classname, name + descriptor ) )
                   barr [2] = (byte)(barr[2] | 0x40 ); // synchronized method

                if ( ClassNameString.equals ( classname ) ) {
                   if ( debugMessages ) System.out.println ( "Ref in this class" );
                   barr [3] = ( byte ) getMethodRef ( methodDispatchStrings, name + descriptor );
                   break;
                }
                if ( debugMessages ) System.out.println ( "Ref outside this class" );
                String [] metharr = mydb.buildMethodDispatchStrings ( classname );
                barr [3] = ( byte ) getMethodRef ( metharr, name + descriptor );
                break;

            }
            catch ( JiBDBException e ) {
              // Bytes 0 and 1 are cleared because the lookup may have stored a class tag before it
              // failed. A method the user table does not know rethrows the original exception.
              if ( unmt.isNativeMethod ( name + descriptor ) ) {
                 barr [0] = 0;
                 barr [1] = 0;
                 barr [2] = (byte)(barr[2] | 0x80 ); // native method
                 barr [0] = (byte)(barr[0] | 0x20 ); // user native method
                 if ( hasReturnValue ( descriptor ) ) {
                    barr [0] = (byte)(barr[0] | 0x80 ); // has return value

                    if ( MethodInfo.isDoubleSizeReturn ( descriptor ) ) {
                       barr [0] = (byte)(barr[0] | 0x40 ); // returns long or double
                    }
                 }

                 barr [3] = ( byte ) unmt.methodIndex ( name + descriptor );
                 if ( debugMessages ) System.out.println ( "Next Ref replacement is USER Native." );
                 // Every path through the try and the catch ends in break or throw, so control
                 // never falls into the interface case below.
                 break;
              }
              else {
                throw e;
              }
            }

          case cInterfaceMethodRef:
             barr [0] = 0;
             barr [1] = 0;
             barr [2] = 0;
             // nargs here is the variable declared in the MethodRef case, since both cases share
             // the switch block's scope.
             nargs = MethodInfo.calcNumberOfArgs ( descriptor );
             if ( nargs > MAXNUMARGS )
                throw new DisassemblerException ( "Nargs > " + MAXNUMARGS + ": " + nargs );
             barr [2] = (byte)(barr[2] | ( nargs & 0x1f ));
             if ( mydb.isSynchronized ( classname, name + descriptor ) ) {
                barr [2] = (byte)(barr[2] | 0x40 ); // synchronized method
             }
             // Byte 3 is mydb's hash of class, name and descriptor joined without separators. Only
             // its low 8 bits are kept.
             barr [3] = ( byte ) mydb.interfaceMethodHash (classname + name + descriptor);
             break;

          default:
             // The outer if admits only the three ref tags, so this case is reached only if the
             // two tag lists drift apart.
             barr [0] = ( byte ) 0xff;
             barr [1] = ( byte ) 0xff;
             barr [2] = ( byte ) 0xff;
             barr [3] = ( byte ) 0xff;
             throw new DisassemblerException ( "PoolEntry.getEntry(): I don't understand " + tag );
        }
        if ( debugMessages ) {
           System.out.print ( "Replaced Ref for: " );
           System.out.print ( classname + ", " );
           System.out.print ( name + ", " );
           System.out.print ( descriptor );
           System.out.print ( ", With " + hexString ( barr [0] & 0xFF ) );
           System.out.print ( " " + hexString ( barr [1] & 0xFF ) );
           System.out.print ( " " + hexString ( barr [2] & 0xFF ) );
           System.out.println ( " " + hexString ( barr [3] & 0xFF ) );
        }
        return barr;
     }

// This section deals with converting classinfo structure, including arrays
     if ( tag == cClassInfo ) {
        int classtag;
        byte barr [] = new byte[4];
        int arrayTypeOffset = 0;

        // Arrays of objects get 0x10 plus 0x40 or 0x80 in byte 2, with the element class tag in
        // bytes 0-1. Primitive arrays get 0x20 in byte 2, a type code in byte 1 and 0 in byte 0.
        // Byte 3 is the dimension count, and 0 for a plain class.
        if ( classname.charAt ( 0 ) == '[' ) {
           if ( ( arrayTypeOffset = getArrayTypeOffset ( classname ) ) < 0 ) {
              System.out.println ( "getEntry() found a problem with: " + classname );
              throw new DisassemblerException ( "getEntry() found a problem with: " + classname );
           }
           if ( classname.charAt ( arrayTypeOffset ) == 'L' ) { // array of objects
              // This strips the leading 'L' and the trailing ';'. "[[Ljava/lang/String;" has
              // offset 2 and yields "java/lang/String".
              String realname = classname.substring ( arrayTypeOffset + 1, classname.length () - 1 );
              classtag = mydb.classTag ( realname );
              barr [2] = (byte)(barr[2] | 0x10 ); // array of class
              if ( mydb.isInterface ( realname ) )
                 barr [2] = (byte)(barr[2] | 0x40 ); // interface
              else
                 barr [2] = (byte)(barr[2] | 0x80 ); // class
              barr [0] = ( byte )( ( classtag >> 8 ) & 0xff );
              barr [1] = ( byte )( classtag & 0xff );
           } else { // must be a primitive array type
              barr [2] = (byte)(barr[2] | 0x20 ); // array of primitive
              switch ( classname.charAt ( arrayTypeOffset ) ) {
                case 'B': // byte
                   barr [1] = BYTEARRAY;
                   break;
                case 'C': // character
                   barr [1] = CHARACTERARRAY;
                   break;
                case 'D': // double
                   barr [1] = DOUBLEARRAY;
                   break;
                case 'F': // float
                   barr [1] = FLOATARRAY;
                   break;
                case 'I': // int
                   barr [1] = INTARRAY;
                   break;
                case 'J': // long
                   barr [1] = LONGARRAY;
                   break;
                case 'S': // short
                   barr [1] = SHORTARRAY;
                   break;
                case 'Z': // boolean
                   barr [1] = BOOLEANARRAY;
                   break;
                default:
                   System.out.println ( "ModifyRef() found a problem with ClassInfo pointing to unknown arrray type " + classname );
                   throw new DisassemblerException ( "ModifyRef() found a problem with ClassInfo pointing to unknown arrray type " + classname );
              }
           }
           if ( getArrayDimensions ( classname ) < 0 ) {
              System.out.println ( "getEntry() found a problem (how many dimensions?) with: " + classname );
              throw new DisassemblerException ( "getEntry() found a problem (how many dimensions?) with: " + classname );
           }
           // The dimension count is the number of leading '[' characters, so "[[I" stores 2.
           barr [3] = ( byte ) getArrayDimensions ( classname );
        } else { // must be a normal class
           classtag = mydb.classTag ( classname );
           if ( mydb.isInterface ( classname ) )
                 barr [2] = (byte)(barr[2] | 0x40 ); // interface
              else
                 barr [2] = (byte)(barr[2] | 0x80 ); // class
          barr [0] = ( byte )( ( classtag >> 8 ) & 0xff );
          barr [1] = ( byte )( classtag & 0xff );
          barr [3] = 0;
        }

        if ( debugMessages ) {
           System.out.print ( "Replaced ClassInfo for: " );
           System.out.print ( classname () );
           if ( barr.length > 2 ) {
              System.out.print ( ", With " + hexString ( barr [0] & 0xFF ) );
              System.out.print ( " " + hexString ( barr [1] & 0xFF ) );
              System.out.print ( " " + hexString ( barr [2] & 0xFF ) );
              System.out.println ( " " + hexString ( barr [3] & 0xFF ) );
           } else {
              System.out.print ( ", With " + hexString ( barr [0] & 0xFF ) );
              System.out.println ( " " + hexString ( barr [1] & 0xFF ) );
           }
        }
        return barr;
     }


// This section converts string structure into reference

     if ( tag == cString ) {
       // A String constant becomes its position in StringBlock: high byte first, then the low
       // byte, then two zero bytes. It matches on the resolved text, so copyStringsToStructures
       // must run first. The first equal entry wins when there are duplicates.
       for ( int i = 0; i < StringBlock.length; i++ ) {
         if ( StringBlock[i].equals(this.name()) ) {
           byte barr [] = new byte[4];
           barr[0] = ( byte )( ( i >> 8 ) & 0xff );
           barr[1] = ( byte )( i & 0xff );
           barr[2] = 0;
           barr[3] = 0;
           if ( debugMessages ) {
              System.out.print ( "Replaced String reference for: " + this.name() );
              System.out.print ( ", with: " + hexString ( barr[0] & 0xFF ) );
              System.out.println ( " " + hexString ( barr[1] & 0xFF ) );
           }
           return barr;
         }
       }
       throw new ClassFormatError("String not found in String Block: " + this.name());
     }

     // UTF8 and NameAndType entries reach this point because they have no converted form.
     throw new JiBDBException("Found unknown constant pool reference tag: " + tag);

 }

// Writes the converted entry; long and double values are written as two tagged halves.

  public int writeEntry(DataOutputStream dos, JiBDB mydb,
                        String [] methdisp,  String [] StringBlock,
                        String classname, boolean debug,
                        UserNativeMethodTable unmt)
    throws JiBDBException, DisassemblerException, IOException {
     int byteswritten = 0;
     byte [] arr;
     // For long and double, arr is the raw 8 big-endian bytes from getEntry. They are split into
     // two tagged halves, so byteswritten is 1 + 1 + 8 = 10, in step with getModifiedLength.
     arr = this.getEntry(mydb,methdisp,StringBlock,classname,debug,unmt);
     switch (tag) {
     case cLong:
     case cDouble:
         dos.write(tag);  // Write Type Tag first;
         byteswritten++;
         dos.write(arr, 0, 4);
         dos.write(tag);  // write out Type Tag first;
         byteswritten++;
             dos.write(arr, 4, 4);
         byteswritten += arr.length;
         break;
     default:
         dos.write(tag);  // Write Type Tag first;
         byteswritten++;
         dos.write(arr);
         byteswritten += arr.length;
         break;
     }
  return byteswritten;
  }

  /** This method will write an array into the data array.
   * Only Works with UTF8 strings, Refs and ClassInfo entries.
   **/

  public void writeArray (byte [] arr) {
     if (this.tag != cUTF8 &&
        this.tag != cFieldRef &&
        this.tag != cMethodRef &&
        this.tag != cInterfaceMethodRef &&
        this.tag != cClassInfo) {
        throw new ClassFormatError("writeArray(): This is not a UTF8 string or Ref");
    }
    // The new length is the tag, the 2-byte prefix and the data, so 4 bytes give 7.
    this.poolEntryLength = ( short )( arr.length + 3 );
    data = new byte[arr.length];
    // The bytes are copied, so later changes to the caller's array do not reach this entry.
    for (int i = 0; i < arr.length; i++) {
          data[i] = arr[i];
    }
  }


  /** This method will read the data array back into an array.
   * This will only work with UTF8 strings.
   **/

  public byte[] readArray () {
    if (this.tag != cUTF8) {
      throw new ClassFormatError("readArray(): This is not a UTF8 string ");
    }
    // A copy is returned, so callers cannot alter the stored bytes.
    byte [] b = new byte[data.length];
    for (int i = 0; i < data.length; i++) {
       b[i] = data[i];
    }
    return b;
  }

  /** This method will read the data out of UTF8 as a string)
   * This will only work with UTF8 stings
   **/

  public String readUTF8() {
    if (this.tag != cUTF8) {
      throw new ClassFormatError("This is not a UTF8 string ");
    }
    try {
      int len = data.length;
      // DataInputStream.readUTF expects a 2-byte big-endian length before the bytes, so it is
      // rebuilt here: 300 bytes give 0x01 0x2C. Malformed modified UTF-8 raises
      // UTFDataFormatException, which is reported as ClassFormatError.
      byte [] newdata = new byte [len+2];
      newdata[0] = (byte)(len >>> 8);
      newdata[1] = (byte)(len);
      System.arraycopy(data,0,newdata,2,data.length);
      java.io.ByteArrayInputStream bis = new
      ByteArrayInputStream(newdata);
      java.io.DataInputStream dis = new java.io.DataInputStream(bis);
      return dis.readUTF();
     }
    catch ( IOException e ) {
      throw new ClassFormatError(e + " Bad UTF8 string");
    }
  }

  /** Writes byte version of a string to the data array. **/
   public void writeUTF8(String str) {
     if (this.tag != cUTF8) {
        throw new ClassFormatError("This is not a UTF8 string ");
  }
    // The bytes are modified UTF-8, as readUTF8 reads them: DataOutputStream.writeUTF without
    // its 2-byte length.
    try {
      java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
      new DataOutputStream(bos).writeUTF(str);
      data = new byte[bos.size() - 2];
      System.arraycopy(bos.toByteArray(), 2, data, 0, data.length);
    }
    catch ( IOException e ) {
      throw new ClassFormatError(e + " Bad UTF8 string");
    }
  }

  /** This method will read the data out of Constant_Integer
    * and return it as an integer.
    **/

  public int readInteger() {
    if (this.tag != cInteger) {
      throw new ClassFormatError("This is not an integer.");
    }
    // Masking with 0xFF stops sign extension. Without it, a byte 0x80 would become 0xFFFFFF80 and
    // spill into the higher bytes. The value is big-endian, most significant byte first.
    return ((data[0] & 0xFF) << 24 |  /* Convert signed bytes to unsigned bytes */
            (data[1] & 0xFF) << 16 |
            (data[2] & 0xFF) << 8 |
            (data[3] & 0xFF) );
  }

  /** This method will read the data out of Constant_Long
   * and return it as a long.
   **/

   public long readLong() {
    if (this.tag != cLong) {
      throw new ClassFormatError("This is not a long.");
    }
    // Each byte is widened to long before shifting, as in readDouble.
    return (((long)(data[0] & 0xFF)) << 56 |  /* Convert signed bytes to unsigned bytes */
            ((long)(data[1] & 0xFF)) << 48 |
            ((long)(data[2] & 0xFF)) << 40 |  /* Convert signed bytes to unsigned bytes */
            ((long)(data[3] & 0xFF)) << 32 |
            ((long)(data[4] & 0xFF)) << 24 |  /* Convert signed bytes to unsigned bytes */
            ((long)(data[5] & 0xFF)) << 16 |
            ((long)(data[6] & 0xFF)) << 8 |
            ((long)(data[7] & 0xFF)) );
  }

  /** This method will read the data out of Constant_Float
   * and return it as a float.
   **/

  public float readFloat() {
    if (this.tag != cFloat) {
      throw new ClassFormatError("This is not a float");
    }
    // These are big-endian IEEE bits: 3F 80 00 00 gives 1.0f.
    int bits = ((data[0] & 0xFF) << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | (data[3] & 0xFF));
    return Float.intBitsToFloat(bits);
  }

  /** This method will read the data out of Constant_Double
   * and return it as a double.
   **/

  public double readDouble() {
    if (this.tag != cDouble) {
      throw new ClassFormatError("This is not a double");
    }
    // Each byte is widened to long before shifting, because an int shift count is taken mod 32. 3F
    // F0 followed by six zero bytes gives 1.0.
    long bits = (((long)(data[0] & 0xFF)) << 56 | ((long)(data[1] & 0xFF)) << 48 |
                 ((long)(data[2] & 0xFF)) << 40 | ((long)(data[3] & 0xFF)) << 32 |
                 ((long)(data[4] & 0xFF)) << 24 | ((long)(data[5] & 0xFF)) << 16 |
                 ((long)(data[6] & 0xFF)) << 8  | ((long)(data[7] & 0xFF)) );
    return Double.longBitsToDouble(bits);
  }


  /** This method produced a ClassIndexStructure from the data. It should
   * be called when tag is cClassInfo, and you are not expecting
   * a String.
   **/

  public ClassInfo readClassInfo () {
    if (tag != cClassInfo) {
      throw new ClassFormatError("This is not a ClassInfoStructure");
    }
    // The two data bytes are the big-endian pool index of the UTF8 class name.
    return new ClassInfo(tag,
                         ((data[0] & 0xFF) << 8 | (data[1] & 0xFF)));
  }


 /**
  * Read a reference structure (FieldRef, MethodRef, InterfaceMethodRef).
  * Returns a reference. Throws exception if reference is not
  * this type.
  */

  public RefInfo readRef () {
     if ((tag != cFieldRef) && (tag != cMethodRef)
         && (tag != cInterfaceMethodRef )) {
        throw new ClassFormatError("This is not a RefStructure");
    }
    // Bytes 0-1 hold the class index and bytes 2-3 hold the NameAndType index, both big-endian.
    // All three ref kinds share this layout.
    return new RefInfo(tag,
                       ((data[0] & 0xFF) << 8 | (data[1] & 0xFF)),
                       ((data[2] & 0xFF) << 8 | (data[3] & 0xFF)));
  }

 /**
  * Read a reference structure (FieldRef).
  * Returns a reference. Throws exception if reference is not
  * this type.
  */

  public RefInfo readFieldRef () {
    if (tag != cFieldRef) {
      throw new ClassFormatError("This is not a FieldRefStructure");
    }
    return new RefInfo(tag,
                       ((data[0] & 0xFF) << 8 | (data[1] & 0xFF)),
                       ((data[2] & 0xFF) << 8 | (data[3] & 0xFF)));
  }

  /** Read a reference structure (MethodRef) */
  public RefInfo readMethodRef () {
    if (tag != cMethodRef) {
      throw new ClassFormatError("This is not a methodRef");
    }
    return new RefInfo(tag,
                       ((data[0] &0xFF) << 8 | (data[1] & 0xFF)),
                       ((data[2] & 0xFF) << 8 | (data[3] & 0xFF)));
  }

  /** Read an interface method reference structure */
  public RefInfo readInterfaceMethodRef () {
    if (tag != cInterfaceMethodRef) {
      throw new ClassFormatError("This is not an InterfaceMethodRef");
    }
    return new RefInfo(tag,
                       ((data[0] &0xFF) << 8 | (data[1] & 0xFF)),
                       ((data[2] & 0xFF) << 8 | (data[3] & 0xFF)));

  }

  /** Read a NameAndType stucture */
  public NameAndType readNameAndType() {
    if (tag != cNameAndType) {
      throw new ClassFormatError("This is not a Name and Type structure");
    }
    return new NameAndType(tag,
                           ((data[0] &0xFF) << 8 | (data[1] & 0xFF)),
                           ((data[2] & 0xFF) << 8 | (data[3] & 0xFF)));
  }

  /** This method will read the data out of Constant_String
   * and return it as an integer. The integer is the constant
   * pool index of the UTF8 entry holding the string.
   * Only works with String Structures.
   **/

  public int readString() {
    if (tag != cString) {
      throw new ClassFormatError("This is not a String");
    }
    return ((data[0] & 0xFF) << 8 | (data[1] & 0xFF));
  }

  /** This method will get the tag that corresponds to the entry
   **/

  public int tag() {
    return tag;
  }

  /** The method will return a string representation of the constant pool data
   **/

  public String toString() {
    switch (tag) {
      case cUTF8:
        return "UTF8               " + this.readUTF8();
      case cInteger:
        return "int                " + this.readInteger();
      case cFloat:
        return "float              " + this.readFloat();
      case cLong:
        return "long               " + this.readLong();
      case cDouble:
        return "double             " + this.readDouble();
      case cClassInfo:
        return "ClassInfo          " + this.readClassInfo();
      case cString:
        return "String             " + this.readString();
      case cFieldRef:
        return "FieldRef           " + this.readFieldRef();
      case cMethodRef:
        return "MethodRef          " + this.readMethodRef();
      case cInterfaceMethodRef:
        return "InterfaceMethodRef " + this.readInterfaceMethodRef();
      case cNameAndType:
        return "NameAndType        " + this.readNameAndType();
      default:
        throw new ClassFormatError("Unrecognized Constant Type");
    }
  }
}                       // End of Class
