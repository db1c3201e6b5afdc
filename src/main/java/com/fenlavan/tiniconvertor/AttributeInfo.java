package com.fenlavan.tiniconvertor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Class file <code>AttributeInfo</code> structure class
 */

public class AttributeInfo
{

    /**
     * Constant pool index of the attribute's name.
     */
    int nameIndex;

    /**
     * The name of the attribute as determined by the nameIndex value in the
     * constant pool.
     */
    private String name;

    /**
     * Length of the attribute.
     */
    int attributeLength = 0;

    /**
     * The raw attribute data.  This content of this structure is different for
     * each attribute (depending on the attribute type).
     */
    byte[] data;

    /**
     * AttributeInfo file constructor.
     */
    public AttributeInfo(DataInputStream dis) throws IOException {

        int bytesRead;

        nameIndex    = dis.readUnsignedShort();

        // The header is a 2-byte name index, then a 4-byte body length. A negative length makes
        // this allocation throw.
        data         = new byte[dis.readInt()];

        // Reads until the declared length is filled, since a stream such as a zip entry may hand
        // over fewer bytes per read. A stream that ends first is rejected below as a malformed
        // attribute.
        int count;
        bytesRead    = 0;
        while((bytesRead < data.length) &&
              ((count = dis.read(data, bytesRead, data.length - bytesRead)) > 0))
            bytesRead += count;

        // 6 covers the 2-byte name index and the 4-byte length, so a 10-byte body gives 16.
        attributeLength = 6 + data.length;

        if(bytesRead != data.length)
            throw new ClassFormatError("Insufficient bytes in attribute");
    }

    /**
     * AttributeInfo file constructor.
     */
    public AttributeInfo(CodeAttribute ca) {

        nameIndex    = ca.nameIndex();

        // The name is set directly here instead of from the constant pool, and attributeLength
        // stays 0 for this constructor.
        name = "Code";

        data = ca.readData();
    }

    /**
     * Copy all strings to structure data.
     */
    public void copyStringsToStructures(ConstantPool myPool) {

        // For attributes read from a stream, name() returns null until this has run.
        name = myPool.readUTF8( nameIndex );
    }

    /**
     * Get the number of bytes in the modified attribute.
     *
     * @return The length of the attribute in bytes.
     */
    public int getModifiedLength()
        throws DisassemblerException
    {
        try
        {
            // Each call parses the raw data into a new CodeAttribute, and nothing is cached
            // between calls.
            CodeAttribute ca = new CodeAttribute(this);

            return ca.getModifiedLength();
        }
        catch (IOException e)
        {
            throw new DisassemblerException("getModifiedLength() exception: " +
                e);
        }
    }

    /**
     * Verifies the byte codes of the method held in this attribute.
     *
     * @exception DisassemblerException  If the code cannot be read or
     * fails verification.
     */
    public void verifyByteCodes()
        throws DisassemblerException
    {
        try
        {
            CodeAttribute ca = new CodeAttribute(this);

            ca.verifyByteCodes();
        }
        catch (IOException e)
        {
            throw new DisassemblerException("verifyByteCodes failed with: " +
                e);
        }
    }

    /**
     * This method scans the opcodes and where applicable references to classes are marked
     * in the constant pool.
     * @param pool The ConstantPool containing the class reference to be marked.
     * @exception DisassemblerException When the opcodes cannot be decompiled properly.
     */
    public void markClassInfoRefs(ConstantPool pool)
        throws DisassemblerException
    {
        try
        {
            CodeAttribute ca = new CodeAttribute(this);

            ca.markClassInfoRefs(pool);
        }
        catch (IOException e)
        {
            throw new DisassemblerException("markClassInfoRefs() failed with: " +
                e);
        }
    }

    /**
     * This method returns the name of the attribute in <code>String</code> form.
     *
     * @return The name of this <code>AttributeInfo</code>.
     */
    public String name() {
        return name;
    }

    /**
     * This function returns true if the field name passed exists in the
     * code, or false if it does not.
     */
    public boolean isFieldReferenced(String fieldname, ConstantPool pool)
    {
        try {
            CodeAttribute ca = new CodeAttribute(this);

            return ca.isFieldReferenced(fieldname, pool);
        }
        catch (IOException e)
        {
            // A parse failure is reported as "not referenced" rather than as an exception.
            return false;
        }
    }

    /**
     * Returns the class names found in the exception table of the code
     * held in this attribute.
     *
     * @return An array of class names.
     */
    String[] getExceptionTableClassNames(ConstantPool myPool)
        throws DisassemblerException {
            
        try {
        
            CodeAttribute ca = new CodeAttribute(this);
        
            return ca.getExceptionTableClassNames(myPool);
        }
        catch (IOException e) {
            throw new DisassemblerException(
                "getExceptionTableClassNames() exception: " + e);
        }
    }

    /**
     * <code>writeEntry</code> output writer for CodeAttribute class.
     *
     * @param nargs Number of arguments for the owning method.
     * @param isSynchronized Whether or not the method owning this AttributeInfo entry is synchronized. Needed for proper code conversion.
     *
     * @return Number of bytes written.
     */
    int writeEntry(DataOutputStream dos, int nargs, boolean isSynchronized,
        int [] pooltrans, JiBDB mydb,
        String[] ExceptionNames)
        throws JiBDBException, IOException {
        int byteswritten = 0;

        CodeAttribute ca = new CodeAttribute(this);

        byteswritten += ca.writeEntry(dos, nargs, isSynchronized,
            pooltrans, mydb, ExceptionNames);

        return byteswritten;
    }

    /**
     * <code>writeEntry</code> output writer for non-CodeAttribute class.
     *
     * @return Number of bytes written.
     */
    int writeEntry(DataOutputStream dos) throws IOException {

        int byteswritten = 0;

        // This uses the same layout the stream constructor reads, so the count returned equals
        // getLength().
        dos.writeShort(nameIndex);
        dos.writeInt(data.length);
        dos.write(data);

        byteswritten += 6 + data.length;

        return byteswritten;
    }

    /**
     * Returns the attribute length
     *
     * @return The length of the attribute.
     */
    public int getAttributeLength()
        { return attributeLength; }

    /**
     * Returns the length of the attribute in bytes.
     *
     * @return The length of the attribute.
     */
    public int getLength() {
        return 6 + data.length;
    }

    /**
     * Returns the number of 16-bit (2 byte) constant pool offsets found within
     * this attribute.
     *
     * @return The number of 16-bit constant pool offsets.
     */
    public int get16BitConstantPoolOffsetCount()
    {
        try
        {
            CodeAttribute ca = new CodeAttribute(this);

            return ca.get16BitConstantPoolOffsetCount();
        }
        catch (IOException e)
        {
            // DisassemblerException is unchecked, so this throw is not declared.
            throw new DisassemblerException(
                "get16BitConstantPoolOffsetCount exception: " + e);
        }
    }

    /**
     * For debug purposes.
     */
    public void printLineNumberTable()
    {
        System.out.println("Line Number Table");

        // The first two bytes hold the entry count, but the loop is bounded by the array length
        // instead. It steps over 4-byte entries (start PC, line number), so a 10-byte body yields
        // entries at offsets 2 and 6.
        for(int i = 2; i < data.length; i += 4)
        {
            int startpc =
                ((data[i] & 0xff) << 8) + (data[i+1] & 0xff);

            int linenumber =
                ((data[i+2] & 0xff) << 8) + (data[i+3] & 0xff);

            System.out.println("Start PC: " + startpc + " Line Number: " +
                linenumber);
        }
    }

    /**
     * Adds the line number table entries to the given method item.
     */
    public void addLineNumberTable(DBMethodItem item)
    {
        // Same layout as printLineNumberTable: a 2-byte count, then 4-byte big-endian entries.
        for(int i = 2; i < data.length; i += 4)
        {
            int startpc =
                ((data[i] & 0xff) << 8) + (data[i+1] & 0xff);

            int linenumber =
                ((data[i+2] & 0xff) << 8) + (data[i+3] & 0xff);

            item.AddLineNumbers(startpc,linenumber);
        }
    }

    /**
     * For debug purposes.
     */
    public void printLocalVariableTable(ConstantPool thePool)
    {
        System.out.println("Local Variable Table");

        // After the 2-byte count, each entry is 10 bytes: start PC, length, name index, descriptor
        // index and slot index, all 16-bit big-endian.
        for(int i = 2; i < data.length; i += 10)
        {
            //  Display startpc and Length
            int startpc =
                ((data[i] & 0xff) << 8) + (data[i+1] & 0xff);

            int length =
                ((data[i+2] & 0xff) << 8) + (data[i+3] & 0xff);

            System.out.println("Start PC: " + startpc + " Length: " + length);

            //  Display Name and Descriptor
            int index =
                ((data[i+4] & 0xff) << 8) + (data[i+5] & 0xff);

            String name = thePool.readUTF8(index);

            index =
                ((data[i+6] & 0xff) << 8) + (data[i+7] & 0xff);

            String descriptor = thePool.readUTF8(index);

            System.out.println("Name: " + name + " " + descriptor);

            //  Display index
            index =
                ((data[i+8] & 0xff) << 8) + (data[i+9] & 0xff);

            System.out.println("Index: " + index);
        }
    }

    /**
     * Adds the local variable table entries to the given method item.
     */
    public void addLocalVariableTable(DBMethodItem item, ConstantPool thePool)
    {
        // Same 10-byte entry layout as printLocalVariableTable. The name and descriptor indexes
        // are resolved to strings through the pool.
        for(int i = 2; i < data.length; i += 10)
        {
            int startpc =
                ((data[i] & 0xff) << 8) + (data[i+1] & 0xff);

            int length =
                ((data[i+2] & 0xff) << 8) + (data[i+3] & 0xff);

            int index =
                ((data[i+4] & 0xff) << 8) + (data[i+5] & 0xff);

            String name = thePool.readUTF8(index);

            index =
                ((data[i+6] & 0xff) << 8) + (data[i+7] & 0xff);

            String descriptor = thePool.readUTF8(index);

            index =
                ((data[i+8] & 0xff) << 8) + (data[i+9] & 0xff);

            item.AddLocalVariables(startpc,length,name,descriptor,index);
        }
    }

    /**
     * @return the nameindex to the constant pool
     */
    public int nameIndex() {
        return nameIndex;
    }

    /**
     * Returns the byte array corresponding to this attributes info field.
     * @return The byte array.
     */
    public byte[] getInfoArray() {
        // This returns the internal array itself, so changes made by the caller alter this
        // attribute.
        return data;
    }
}
