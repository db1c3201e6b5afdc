package com.fenlavan.tiniconvertor;

/*
 *	This class holds the NameAndType_info structure from a classfile.
 */

    public class NameAndType {

	int nameIndex;
	String name;	// assigned by copyStringsToStructures()
	int descriptorIndex;
	String descriptor; // assigned by copyStringsToStructures()
	/**
	 * Tag value exactly as passed to the constructor.
	 */
	int tag;


	/**
	 *	Returns a NameAndType_info strut built from the tag and
	 *	constant pool indices passed in.
	 */
	public NameAndType(int t, int c, int d) {
	    // The arguments are t = tag, c = name index and d = descriptor index. name and descriptor
	    // stay null until copyStringsToStructures() runs.
	    tag = t;
	    nameIndex = c;
	    descriptorIndex = d;
	}
	
	/*
	 *		Reads the String values into the structures themselves.
	 */
	public void copyStringsToStructures(ConstantPool myPool) {
		// Must run before name() or descriptor() return anything other than null.
		name = myPool.readUTF8(nameIndex);
		descriptor = myPool.readUTF8(descriptorIndex);
	}

	/**
	 *	returns the name in string form.
	 */
	public String name() {
		return name;
	}

	/**
	 *	returns the descriptor name in string form.
	 */
	public String descriptor() {
		return descriptor;
	}

	/**
	 *	Returns the nameIndex which is an index into the class's 
	 *	constant pool.
	 */
	public int nameIndex() {
		return nameIndex;
	}
	
	/**
	 *	Returns the descriptorIndex which is an index into the class's 
	 *	constant pool.
	 */
	public int descriptorIndex() {
		return descriptorIndex;
	}


	public String toString() {
	    // Shows only the indices, so it works before the strings are copied.
	    return new StringBuffer("NameIndex: ").append(nameIndex).
		append(";\tDescriptorIndex: ").append(descriptorIndex).
		toString();
	}
	
} // End NameAndType Class
