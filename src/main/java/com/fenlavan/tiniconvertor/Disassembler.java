/*
 * Parses one class file from a DataInputStream and turns it into a compact image with its own
 * offsets, dispatch tables and string block. disassemble() reads every section in file order into
 * the pool, the field and method arrays and the class references, then sorts fields into static
 * and instance slots. doAllModifications() uses a JiBDB to build the string block, mark the pool
 * entries to keep, work out the method offsets and fill the dispatch and interface tables.
 * writeNewClass() or writeRomImage() then writes these in a fixed order. Other methods register
 * the class in the class or debug databases, or print a source-like listing.
 */
package com.fenlavan.tiniconvertor;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Most public methods read the arrays and the pool filled by disassemble(), so that method must
 * run before any of them.
 */
public class Disassembler
{
	public static String Version = "Disassembler/Builder Version 0.15 TINI";
	public static String Date = "October 30, 2000";

	/**
	 * Defaults to true, so progress lines are printed and output() writes its listing unless a
	 * caller clears the flag.
	 */
	public boolean debugMessages=true;
	public boolean doingROMBuild=false;

	DataInputStream theInput;
	PrintStream theOutput;
    
	DataOutputStream outputfile;

	/**
	 * These counts are in slots, not fields: a double-size field adds two. Each is written as a
	 * single byte, so only the low 8 bits reach the image.
	 */
	int staticFieldCount = 0;
	int instanceFieldCount = 0;
	/**
	 * Both are byte offsets from the start of the modified pool section, set by
	 * findClassOffsets(); 0 means the method was not found or was skipped.
	 */
	short clinitOffset=0;
	short initOffset=0;
	short interfaceArrayOffset;
	short fieldsCountOffset;
	short methodsCountOffset;
	int mainOffset=0;
	
	public String ClassNameString;
	private String SuperClassNameString;
	private String FileNameString;

	static final int BOOLEANARRAY = 4;
	static final int BYTEARRAY = 8;
	static final int SHORTARRAY = 9;
	static final int INTARRAY = 10;

	/**
	 * Filled by stripUselessEntries(): for each old pool index it holds the new index after
	 * unmarked entries are dropped. writeEntry() of each method receives it.
	 */
	int[] poolEntryTranslation;

	/**
	 * Every constructor except the last two sends listing output to System.out; the output-stream
	 * constructors send it to the given stream.
	 */
	public Disassembler(String infile) throws IOException
	{
		FileInputStream fis = new FileInputStream(infile);
		theInput = new DataInputStream(fis);
		theOutput = new PrintStream(System.out);
	}

	public Disassembler(DataInputStream dis)
	{
		theInput = dis;
		theOutput = new PrintStream(System.out);
	}
    
	public Disassembler(String theFile,OutputStream os) throws IOException
	{
		this(new File(theFile),os);
	}
    
	public Disassembler(File theFile,OutputStream os) throws IOException
	{
		FileInputStream fis = new FileInputStream(theFile);
		theInput = new DataInputStream(fis);
		theOutput = new PrintStream(os);
	}

	public Disassembler(OutputStream os) throws IOException
	{
		this(chooseFile(),os);
	}

	/**
	 * Besides asking for a file, this constructor creates or truncates a file named "out" in the
	 * working directory and keeps it in outputfile.
	 */
	public Disassembler() throws IOException
	{
		this(chooseFile(),System.out);
		FileOutputStream fos = new FileOutputStream("out");
		outputfile = new DataOutputStream(fos);
	}
    
	/**
	 * FileDialog is modal by default, so show() blocks until the user picks or cancels. The result
	 * joins the chosen directory and file name.
	 */
	public static File chooseFile()
	{
		FileDialog fd = new FileDialog(new Frame(),
			"Please choose a file:",FileDialog.LOAD);
		fd.show();
		return new File(fd.getDirectory(),fd.getFile());
	}
    
	/**
	 * The read calls consume the stream in class-file order, so they cannot be reordered. Each one
	 * relies on the bytes the previous call left behind, and readClass onward need thePool to
	 * resolve indices.
	 */
	public void disassemble() throws DisassemblerException, IOException
	{
		readMagic();
		readMinorVersion();
		readMajorVersion();
		readConstantPool();
		readAccessFlags();
		readClass();
		readSuperclass();
		readInterfaces();
		readFields();
		readMethods(thePool);
		readAttributes();

		ClassNameString = thePool.readUTF8(thisClass.nameIndex());
		if (superClass != null)
			SuperClassNameString = thePool.readUTF8(superClass.nameIndex());
		else
			SuperClassNameString = "java/lang/Object";

		copyStringsToStructures();

		// Runs last because it searches each method named <clinit>, and readMethods has only just
		// filled the methods array.
		countFields();
	}

	/**
	 * Prints nothing unless debugMessages is set. The calls build a Java-like declaration in
	 * source order, then dump the whole constant pool inside a block comment.
	 */
	public void output()
	{
		if(debugMessages)
		{
			writeImports();
			writeAccess();
			writeClassName();
			writeSuperclass();
			writeInterfaces();
			writeFields();
			writeMethods();
			theOutput.println("}");
			theOutput.println("\n/*\n" + thePool + "\n*/");
		}
	}

	/**
	 * Uses two passes over the fields: the first sizes the array, the second fills it. Static
	 * final fields that countFields() did not flag are left out. Each row holds the field name and
	 * its descriptor.
	 */
	public String[][] getFieldStrings()
	{
		int i, index, count = 0;

		for (i=0; i<fields.length; i++)
			if (fields[i].isStaticField() || fields[i].isInstanceField())
				count++;

		String[][] retarr = new String[count][2];

		index = 0;
		for (i=0; i<fields.length; i++)
			if (fields[i].isStaticField() || fields[i].isInstanceField())
			{
				retarr[index][0] = fields[i].name();
				retarr[index][1] = fields[i].descriptor();
				index++;
			}

		return retarr;
	}

	/**
	 * Each method gives one row of name and descriptor, in class-file order. This order is also
	 * the order methodAndDescriptorOffset() uses when it adds up lengths.
	 */
	public String[][] getMethodStrings()
	{
		String[][] retarr = new String[methods.length][2];

		for (int i=0; i<methods.length; i++)
		{
			retarr[i][0] = methods[i].name();
			retarr[i][1] = methods[i].descriptor();
		}

		return retarr;
	}

	public int getStaticFieldCount()
	{
		return staticFieldCount;
	}

	public int getInstanceFieldCount()
	{
		return instanceFieldCount;
	}

	public String getClassName()
	{
		return ClassNameString;
	}

	public String getFileName()
	{
		return FileNameString;
	}

	public void setFileName(String name)
	{
		FileNameString = new String(name);
	}

	/**
	 * Only the first method named <clinit> is checked, and its result is returned. A class with no
	 * <clinit> passes with true.
	 */
	public boolean checkReferences(Hashtable resolvedNames)
	{
		for (int i=0; i<methods.length; i++)
			if (methods[i].name().equals("<clinit>"))
				return methods[i].checkReferences(resolvedNames,
					 							  thePool,
					 							  ClassNameString);

		return true;
	}   

	/**
	 * The order matters. findApplicationOffsets() reads interfacearray, so buildInterfaceArray()
	 * must come first. buildMethodDispatchTable() takes methodsCountOffset from
	 * findApplicationOffsets(). buildInterfaceTable() looks names up in methodDispatchStrings, so
	 * it must come last.
	 */
	public void doAllModifications(JiBDB apiDB)
		throws DisassemblerException, JiBDBException
	{
		buildStringBlock();
		stripUselessEntries(); 
		buildInterfaceArray(apiDB);
		findApplicationOffsets();
		buildMethodDispatchTable(apiDB, methodsCountOffset);
		buildInterfaceTable(apiDB);
	}

	public void verifyByteCodes() throws DisassemblerException
	{
		for(int i = 0; i < methods.length ; i++)
			methods[i].verifyByteCodes();
	}
	/**
	 * Sorts fields into three groups. Static non-final fields and static final fields that
	 * <clinit> references become static fields. Static final fields that no <clinit> references
	 * get neither flag and are not counted. Every non-static field is an instance field. For
	 * example, a static long, an instance int and an unreferenced static final int give
	 * staticFieldCount 2 and instanceFieldCount 1.
	 */
	private void countFields()
	{
		for (int i=0; i<fields.length; i++)
		{
			if (fields[i].isStatic())
			{
				if (!fields[i].isFinal())
				{
					// Not a final field.  Thus not a constant.  Count it
					// as a static.
					fields[i].setStaticField(true);

					staticFieldCount++;
					if (fields[i].isDoubleSize())
						staticFieldCount++;
				}
				else
				{
					// This is a final field.  Might be a constant.  Look
					// for it in <clinit>
					for (int j=0; j<methods.length; j++)
						if (methods[j].name().equals("<clinit>"))
						{
							if (debugMessages)
								System.out.println("M: " + methods[j].name() +
									methods[j].descriptor());

							if (methods[j].isFieldReferenced(fields[i].name(), 
								thePool))
							{
								// It was found, count it as a static.  We
								// will have to init it in <clinit>
								if (debugMessages)
									System.out.println(fields[i].name()
										+ " was referenced in " +
										methods[j].name());

								fields[i].setStaticField(true);

								staticFieldCount++;
								if (fields[i].isDoubleSize())
									staticFieldCount++;
								break;
							}
						}
				}
			}
			else
			{
				// Instance fields are counted whether or not they are final.
				fields[i].setInstanceField(true);

				instanceFieldCount++;
				if (fields[i].isDoubleSize())
					instanceFieldCount++;
			}
		}
	}

	/**
	 * Keeps everything except Class, Utf8 and NameAndType entries. Class entries survive only if a
	 * method marks them again. Index 0 is never used, and a long or double also takes the index
	 * after it, so every loop skips that index.
	 */
	public void stripUselessEntries() throws DisassemblerException
	{
		int i;
		PoolEntry pe;

		// Sized to the pool's entry count, so old indices map straight into the array. Index 0 and
		// the second slot of a long or double are never assigned and stay 0.
		poolEntryTranslation = new int[thePool.howMany()];

		// Mark every entry.  Long and double entries take two slots.
		for (i=1; i<thePool.howMany(); i++)
		{
			thePool.mark(i);

			pe = thePool.read(i);

			if (pe.tag() == PoolEntry.cDouble ||
				pe.tag() == PoolEntry.cLong)
				i++;
		}

		// Unmark all ClassInfo entries.
		for (i=1; i<thePool.howMany(); i++)
		{		    
			pe = thePool.read(i);

			if (pe.tag() == PoolEntry.cClassInfo)
				thePool.unmark(i);

			if (pe.tag() == PoolEntry.cDouble ||
				pe.tag() == PoolEntry.cLong)
				i++;
		}

		// Each method re-marks the ClassInfo entries it refers to. This runs after the ClassInfo
		// unmark pass, so those entries survive and all other ClassInfo entries stay dropped.
		for (i=0; i<methods.length; i++)
			methods[i].markClassInfoRefs(thePool);

		// Unmark all Utf8 and NameAndType entries.
		for (i=1; i<thePool.howMany(); i++)
		{
			pe = thePool.read(i);

			if (pe.tag() == PoolEntry.cUTF8 ||
				pe.tag() == PoolEntry.cNameAndType)
				thePool.unmark(i);

			if (pe.tag() == PoolEntry.cDouble ||
				pe.tag() == PoolEntry.cLong)
				i++;
		}

		// Build translation table.

		int newposition = 1;

		i = 1;
		while (i < thePool.howMany())
		{
			pe = thePool.read(i);

			// The position is recorded before it is advanced, so a kept entry gets the slot it
			// will occupy. A kept long or double then moves newposition on by two.
			poolEntryTranslation[i] = newposition;

			if (thePool.isMark(i))
			{
				newposition++;

				if(pe.tag() == PoolEntry.cDouble ||
					pe.tag() == PoolEntry.cLong)
					newposition++;
			}

			if(pe.tag() == PoolEntry.cDouble ||
				pe.tag() == PoolEntry.cLong)
				i++;

			i++;
		}
	}

	/**
	 * Adds up the modified lengths of the methods before the match. For example, with methods of
	 * lengths 10 and 20 ahead of the target, the result is 30. Returns -1 if no method's name plus
	 * descriptor equals namedes.
	 */
	int methodAndDescriptorOffset(String namedes)
		throws DisassemblerException
	{
		int i, offset=0;

		String str;

		for (i=0; i<methods.length; i++)
		{
			str = methods[i].name();
			str += methods[i].descriptor();
			if (str.equals(namedes))
				return offset;

			offset += methods[i].getModifiedLength();
		}

		return -1;
	}

	/**
	 * StringBlockOffsets[i] holds a relative offset to StringBlock[i]; buildStringBlock() fills
	 * both arrays in parallel.
	 */
	private short[] StringBlockOffsets=null;
	private String[] StringBlock=null;

	private int[] interfacearray;

	private String[] interfacestringarray;

	/**
	 * One row per interface method: a hash byte and the method's index in methodDispatchStrings.
	 * interfaceStrings keeps the matching method and interface names.
	 */
	private byte[][] hashInterfaceTable;
	private String[][] interfaceStrings;

	/**
	 * One entry per name in methodDispatchStrings. A local method holds its byte offset, a native
	 * method holds 0xFE00 plus its native tag, and any other method holds 0xFF00.
	 */
	short[] methodDispatchTable;
	String[] methodDispatchStrings;

	int magic;
	int minor_version;
	int major_version;

	public ConstantPool thePool;

	/**
	 * A copy of access_flags that findClassOffsets() may add bit 0x8000 to. This copy is what gets
	 * written, not access_flags.
	 */
	short fake_access_flags;
	short access_flags;
	boolean isPublic, isFinal, isInterface, isAbstract, isSpecial;

	ClassInfo thisClass;
	int this_class;

	ClassInfo superClass;
	int super_class;

	ClassInfo[] interfaces;
	int[] interface_indices;

	FieldInfo[] fields;

	MethodInfo[] methods;

	AttributeInfo[] attributes;

	/**
	 * Entry 0 is always the class name with '/' replaced by '.'. String constants follow in pool
	 * order.
	 */
	public void buildStringBlock()
	{
		Vector tmpvec = new Vector();

		PoolEntry pe;
		int i;

		tmpvec.addElement(ClassNameString.replace('/','.'));

		for (i=1; i<thePool.howMany(); i++)
		{
			pe = thePool.read(i);

			// String constant: collect the Utf8 text it refers to
			if (pe.tag() == PoolEntry.cString)
			{
				// A String entry holds the index of its Utf8 text, so pe now points at the Utf8
				// entry. The long/double test below then looks at that Utf8 entry, which never
				// matches.
				pe = thePool.read(pe.readString());
				tmpvec.addElement(pe.readUTF8());
			}

			if (pe.tag() == PoolEntry.cDouble ||
				pe.tag() == PoolEntry.cLong)
				i++;
		}

		StringBlock = new String[tmpvec.size()];
		tmpvec.copyInto(StringBlock);

		// Each offset counts the offset slots that follow entry i, then the writeUTF bytes of the
		// strings before it. Since writeNewClass() puts the strings right after the offset array,
		// this is the distance from the end of slot i to string i. Example with "A", "BC", "X": 4,
		// then 2+3=5, then 0+3+4=7.
		StringBlockOffsets = new short[StringBlock.length];
		for (i=0; i<StringBlock.length; i++)
		{
			int length = (StringBlock.length - i -1) * 2;
			for (int j=0; j<i; j++)
			 try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos2 = new DataOutputStream(baos);
				dos2.writeUTF(StringBlock[j]);
				dos2.flush();
				byte[] temparr = baos.toByteArray();

				length += temparr.length;
				}
				catch (IOException e)
				{
					// writeUTF fails on strings longer than 65535 encoded bytes. DisassemblerException
					// is unchecked, so this method declares no exception.
					throw new DisassemblerException("Failure: " + e);
				}

			StringBlockOffsets[i] = (short)length;
		}
	}

	public void printStringBlock()
	{
		if (StringBlock != null)
		{
			System.out.println("String Block");

			for (int i=0; i<StringBlock.length; i++)
				System.out.println(Integer.toHexString(i) + ": " +
					StringBlock[i]);
		}
	}

	/**
	 * Asks the database for the interface names that apply to this class, and stores the tag of
	 * each one at the same index.
	 */
	public void buildInterfaceArray(JiBDB newDB) throws JiBDBException
	{
		interfacestringarray = newDB.buildInterfaceClassStrings(ClassNameString);
		interfacearray=new int[interfacestringarray.length];
		for(int i = 0; i < interfacestringarray.length; i++)
		{
			interfacearray[i] = newDB.classTag(interfacestringarray[i]);
			if(debugMessages)
				System.out.println("Array value for " + interfacestringarray[i] +
					" is " + interfacearray[i]);
		}
	}

	public void printInterfaceArray()
	{
		if (interfacestringarray != null && interfacearray != null)
		{
			System.out.println("Interface Array");

			for (int i=0; i<interfacearray.length; i++)
			{
				System.out.print(Integer.toHexString(interfacearray[i] & 0xFF) + " ");
				System.out.println("  " + interfacestringarray[i]);
			}
		}
	}

	/**
	 * Both tables start empty so that getInfoBlockLength() and the writers still work for
	 * interfaces, and when the database returns null.
	 */
	public void buildInterfaceTable(JiBDB newDB) throws JiBDBException
	{
		String[][] methodnames = null;

		hashInterfaceTable = new byte[0][0];
		interfaceStrings = new String[0][0];

		if(isInterface)
			return;

		methodnames = newDB.buildInterfaceMethodStrings(ClassNameString);
		if (methodnames != null)
		{
			hashInterfaceTable = new byte[methodnames.length][2];
			interfaceStrings = methodnames;
			for (int i=0;i<interfaceStrings.length; i++)
			{
				// The hash input is the interface name (column 1) followed by the method string
				// (column 0). It is cast to a byte, so only its low 8 bits are kept.
				hashInterfaceTable[i][0] = (byte) newDB.interfaceMethodHash(
					interfaceStrings[i][1] + interfaceStrings[i][0]);
				// The method's position in the dispatch table, cast to a byte. getMethodRef()
				// throws JiBDBException if the method is not in the table.
				hashInterfaceTable[i][1] = (byte) getMethodRef(
					methodDispatchStrings, interfaceStrings[i][0]);
			}
		}
	}

	public void printInterfaceTable()
	{
		int i;

		if (interfaceStrings != null && hashInterfaceTable != null)
		{
			System.out.println("Interface Dispatch Table");
			for (i=0; i<hashInterfaceTable.length; i++)
			{
				System.out.print(Integer.toHexString(
					hashInterfaceTable[i][0]) + ":");
				System.out.print(Integer.toHexString(hashInterfaceTable[i][1]));
				System.out.print("  " + interfaceStrings[i][0]);
				System.out.println(", from interface " + interfaceStrings[i][1]);
			}
		}
	}

	/**
	 * OffsetToMethodArray is the offset of the first method in the modified image. Each method's
	 * modified length is added as the scan moves on, so a local entry gets that method's absolute
	 * offset.
	 */
	void buildMethodDispatchTable(JiBDB myDB,int OffsetToMethodArray)
		throws JiBDBException, DisassemblerException
	{
		int disindex, methindex;
		int offset;
		boolean methodmatch;
		String tmpstring="bogus";
		int natmethnum;

		methodDispatchStrings = myDB.buildMethodDispatchStrings(ClassNameString);
		methodDispatchTable = new short[methodDispatchStrings.length];
		// The count is written as length*2 in a single byte. At 127 entries that byte is 254 and
		// still fits; at 128 it would not.
		if(methodDispatchStrings.length > 127)
		{
			System.out.println("ERROR: Maximum Class Methods Allowed: 127, found: " +
				methodDispatchStrings.length);
			throw new JiBDBException("ERROR: Maximum Class Methods Allowed: 127, found: " +
				methodDispatchStrings.length);
		}

		// set every element to unused entry 0xFF
		for(int i = 0; i < methodDispatchTable.length; i++)
			methodDispatchTable[i] = (short)0xFF00;

		// Each dispatch name is checked against every method in order until one matches. Names
		// with no match keep 0xFF00.
		for(disindex = 0; disindex < methodDispatchStrings.length; disindex++)
		{
			offset = OffsetToMethodArray;

			methodmatch = false;
			methindex = 0;
			while(methindex < methods.length && !methodmatch)
			{
				tmpstring = methods[methindex].name() +
					methods[methindex].descriptor();

				if(tmpstring.equals(methodDispatchStrings[disindex]))
				{
					// Native methods store 0xFE00 with the low 8 bits of the tag from the
					// database. For example, tag 5 gives 0xFE05.
					if (methods[methindex].isNative())
					  {
					  natmethnum = myDB.nativeMethodTag(ClassNameString,
						methods[methindex].name(),
						methods[methindex].descriptor());
					  methodDispatchTable[disindex] = (short)
						(0xFE00 | (natmethnum & 0xFF));
					  System.out.println("MethodDispatch: " +
						methodDispatchStrings[disindex] +
						" is a native method in this class.");
					  methodmatch = true;
					  }
					else
					  {
						 if(debugMessages)
						   System.out.println("MethodDispatch: " + tmpstring
							+ " is local.");
					  methodDispatchTable[disindex] = (short)offset;
					  methodmatch = true;
					}
				}
				// The length is added even after a match. This is harmless, because methodmatch
				// ends the while loop before offset is used again.
				offset+=methods[methindex].getModifiedLength();
				methindex++;
			}
			if(!methodmatch)
			{
				if(debugMessages)
					System.out.println("MethodDispatch: " +
						methodDispatchStrings[disindex] +
						" is in a superclass.");
			}
		}
	}

	/**
	 * Prints each entry as four hex digits, high nibble first. Masking each nibble with 0xf
	 * removes the sign extension, so 0xFF00 prints as "ff00".
	 */
	public void printMethodDispatchTable()
	{
		int i, j;
		String numstr=new String();

		if (methodDispatchStrings != null && methodDispatchTable != null)
		{
			System.out.println("Method Dispatch Table");
			for (i=0; i<methodDispatchTable.length; i++)
			{
				numstr="";
				for (j=0; j<4; j++)
					numstr +=  Integer.toHexString(
						(methodDispatchTable[i] >> ((3-j) * 4)) & 0xf);

				System.out.println(methodDispatchStrings[i] + ":" + numstr);
			}
		}
	}

	public void printStats()
	{
		System.out.println("Static field count: " + getStaticFieldCount());
		System.out.println("Instance field count: " + getInstanceFieldCount());
	}

	/**
	 * Offsets are counted from the start of the modified pool. That section is the pool, one count
	 * byte, two bytes per interface tag, and then the methods. For example, a 100-byte pool with 2
	 * interfaces gives interfaceArrayOffset 100 and methodsCountOffset 105.
	 */
	public void findClassOffsets() throws DisassemblerException
	{
		int offset;
		String initStr = "<init>()V";
		String tempstr;
		int i;

		interfaceArrayOffset = (short)thePool.getModifiedLength();
		methodsCountOffset = (short)(interfaceArrayOffset + 1);
		methodsCountOffset += (short)(interfacearray.length * 2);

		// if there is a <clinit> method,  find the offset
		if((offset = (short)methodAndDescriptorOffset("<clinit>()V")) >= 0)
			clinitOffset = (short)(offset + methodsCountOffset);

		// bit 0x8000 of the fake access flags marks a class that has <init>()V
		fake_access_flags = access_flags;
		// Bit 0x8000 is set whenever <init>()V exists, even a private one. initOffset is set only
		// when that method is not private.
		for(i = 0; i < methods.length; i++)
		{
			tempstr = methods[i].name();
			tempstr += methods[i].descriptor();

			if(initStr.equals(tempstr))
			{
				fake_access_flags |= 0x8000;
				if((methods[i].isPrivate()))  // if a user defined ()V was private
				{
					if(debugMessages)
						System.out.println("Found private <init>()V in class: " + ClassNameString);
				}
				else
				{
					if ((offset = (short)methodAndDescriptorOffset(initStr)) >= 0)
						initOffset = (short) (offset + methodsCountOffset);
				}
			}
		}

		if(debugMessages)
			System.out.println("Fake access flags: " + Integer.toHexString(fake_access_flags & 0xFFFF));
		if(debugMessages)
			System.out.println("Real access flags: " + Integer.toHexString(access_flags & 0xFFFF));

		if(debugMessages&&(initOffset == 0))
			System.out.println("initOffset is zero, no method <init>()V found.");
		if(debugMessages&&(clinitOffset == 0))
			System.out.println("clinitOffset is zero, no method <clinit>()V found.");
	}

	/**
	 * Returns the index of run()V in the dispatch table. It throws instead of returning a sentinel
	 * value.
	 */
	public int getRunMethodDispatchNumber() throws DisassemblerException
	{
		for(int i = 0; i < methodDispatchStrings.length; i++)
			if(methodDispatchStrings[i].equals("run()V"))
				return i;

		throw new DisassemblerException("run()V method not found.");
	}

	public int getUncaughtExceptionMethodDispatchNumber() throws DisassemblerException
	{
		for(int i = 0; i < methodDispatchStrings.length; i++)
			if(methodDispatchStrings[i].equals("uncaughtException(Ljava/lang/Thread;Ljava/lang/Throwable;)V"))
				return i;

		throw new DisassemblerException("uncaughtException(Ljava/lang/Thread;Ljava/lang/Throwable;)V method not found.");
	}

	/**
	 * Calls findClassOffsets() first, because methodsCountOffset must already be set before main's
	 * relative offset can be made absolute.
	 */
	public void findApplicationOffsets() throws DisassemblerException
	{
		int offset;

		findClassOffsets();

		// mainOffset stays 0 when the class has no main([Ljava/lang/String;)V.
		if ((offset = (short)methodAndDescriptorOffset(
			"main([Ljava/lang/String;)V")) >= 0)
			mainOffset = (short) (offset + methodsCountOffset);

		if(debugMessages)
			System.out.println("MainOffset " + mainOffset);
	}

	/**
	 * Resolves names from the pool into the methods, fields, interfaces and each pool entry. The
	 * pool loop starts at 1 and steps over the second slot of a long or double.
	 */
	public void copyStringsToStructures() throws DisassemblerException
	{
		int i;

		ClassNameString =
			thePool.readUTF8(thisClass.nameIndex());
		if (superClass != null)
			SuperClassNameString =
				thePool.readUTF8(superClass.nameIndex());
		else
			SuperClassNameString = "java/lang/Object";

		for (i=0; i<methods.length; i++)
			methods[i].copyStringsToStructures(thePool);

		for (i=0; i<fields.length; i++)
			fields[i].copyStringsToStructures(thePool);

		for (i=0; i<interfaces.length; i++)
			interfaces[i].copyStringsToStructures(thePool);

		PoolEntry pe;
		for(i=1; i<thePool.howMany(); i++)
		{
			pe = thePool.read(i);

			pe.copyStringsToStructures(thePool);

			if(pe.tag() == PoolEntry.cDouble || pe.tag() == PoolEntry.cLong)
				i++;
		}
	}

	/**
	 * Counts the 2-byte length field, two bytes per offset slot and the writeUTF bytes of each
	 * string. Each writeUTF result includes its own 2-byte length prefix.
	 */
	public int getStringBlockLength()
	{
		int length=0;
		length+=2; // for StringBlockLength
		length += StringBlock.length * 2; // offset array

		for(int i=0; i<StringBlock.length; i++)
		  try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos2 = new DataOutputStream(baos);
			dos2.writeUTF(StringBlock[i]);
			dos2.flush();
			byte[] temparr = baos.toByteArray();
			length+=temparr.length;
			}
			catch (IOException e)
			{
				throw new DisassemblerException("failure: " + e);
			}

		return length;
	}

	public int getStringBlockCount()
	{
		return StringBlock.length;
	}

	/**
	 * Counts every info-block byte that follows the leading length short. With 3 dispatch entries,
	 * 1 interface row and the strings "A" and "BC", the total is 14 fixed bytes plus 7, plus 3,
	 * plus 2, plus 4, plus 7, which makes 37.
	 */
	public int getInfoBlockLength()
	{
		int length=0;

		length++; // class tag, high byte
		length++; // class tag, low byte
		length += 2; // superclass tag
		length++; // staticFieldCount
		length++; // instanceFieldCount
		length+=2; // clinitOffset;
		length+=2; // initOffset
		length+=2; // fake_access_flags
		length+=2; // interfaceArrayOffset

		length++;  // # of method dispatch elements
		length+=methodDispatchTable.length*2;

		length++;  // # of interface table elements (each one is 2 bytes long)
		length+=hashInterfaceTable.length*2;

		length+=2;  // stringBlockLength
		length += StringBlock.length * 2; // String offsets

		for(int i=0; i<StringBlock.length; i++)
		  try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(StringBlock[i]);
			dos.flush();
			byte[] temparr = baos.toByteArray();
			length+=temparr.length;
			}
			catch (IOException e)
			{
				throw new DisassemblerException("Fail: " + e);
			}

		return length;
	}

	/**
	 * Adds up the class-file section sizes after the header: the pool, the three 2-byte indices,
	 * and each counted list with its 2-byte count.
	 */
	public int getLength() throws IOException
	{
		int length=0;
		int i;

		length+=thePool.getLength();   // variable
		length+= 2;   // access_flags;
		length+= 2;   // this_class;
		length+= 2;   // super_class;
		length+= 2;   // interfaces.length;
		for (i=0; i<interfaces.length; i++)
			length += interfaces[i].getLength(); // variable
		length+=2;   // fields.length;
		for (i=0; i<fields.length; i++)
			length += fields[i].getLength();     // variable
		length+=2;   // methods.length;
		for (i=0; i<methods.length; i++)
			length += methods[i].getLength();    // variable
		length+=2;   // attributes.length;
		for (i=0; i<attributes.length; i++)
			length += attributes[i].getLength(); // variable

		return length;
	}

	public int get16BitConstantPoolOffsetCount()
	{
		int count=0;

		for (int i=0; i<methods.length; i++)
			count += methods[i].get16BitConstantPoolOffsetCount();

		return count;
	}

	public int getModifiedConstantPoolLength()
	{
		return thePool.getModifiedLength();
	}

	/**
	 * Counts the entries that are still marked. A long or double counts once, even though it uses
	 * two indices.
	 */
	public int getModifiedConstantPoolCount()
	{
		int count=0;
		PoolEntry pe;

		for (int i=1; i<thePool.howMany(); i++)
		{
			pe = thePool.read(i);
			if (thePool.isMark(i))
				count++;

			if(pe.tag() == PoolEntry.cDouble || pe.tag() == PoolEntry.cLong)
				i++;
		}

		return count;
	}

	/**
	 * Covers the part written after the info block: the kept pool bytes, the interface count byte
	 * with two bytes per tag, and each method's modified length.
	 */
	public int getModifiedLength() throws DisassemblerException
	{
		int length=0;
		int i;

		length+=thePool.getModifiedLength();   // variable
		length++;   // interfacearray.length;
		length+= (interfacearray.length) * 2; // variable
		for (i=0; i<methods.length; i++)
			length += methods[i].getModifiedLength();    // variable

		return length;
	}

	public int getCodeLength()
	{
		int returnval=0;
		
		for (int i=0; i<methods.length; i++)
			returnval += methods[i].getCodeLength(thePool);
			
		return returnval;		
	}
	
	public int getMethodCount()
	{
		return methods.length;
	}

	/**
	 * Adds up String.length() of every Utf8 entry. This counts chars, not encoded bytes.
	 */
	public int getNumChars()
	{
		PoolEntry pe;
		int returnval=0;

		for (int i=1; i<thePool.howMany(); i++)
		{
			pe = thePool.read(i);
			if (pe.tag() == PoolEntry.cUTF8)
			{
				String name = thePool.readUTF8(i);
				returnval += name.length();
			}

			if(pe.tag() == PoolEntry.cDouble ||
				pe.tag() == PoolEntry.cLong)
				i++;
		}

		return returnval;
	}

	public int getNumStrings()
	{
		PoolEntry pe;
		int returnval=0;

		for (int i=1; i<thePool.howMany(); i++)
		{
			pe = thePool.read(i);
			if (pe.tag() == PoolEntry.cUTF8)
			{
				thePool.readUTF8(i);
				returnval ++;
			}

			if(pe.tag() == PoolEntry.cDouble || pe.tag() == PoolEntry.cLong)
				i++;
		}

		return returnval;
	}

	/**
	 * True only when a method matches the exact standard main signature.
	 */
	public boolean isApplication()
	{
		String methname;

		for (int i=0; i<methods.length; i++)
		{
			methname = methods[i].name() + methods[i].descriptor();

			if (methname.equals("main([Ljava/lang/String;)V"))
				return true;
		}

		return false;
	}

	/**
	 * The field flags set by countFields() decide what is added, so unreferenced static final
	 * fields are skipped. Native methods go to unmt when the boolean argument is set, and to the
	 * database otherwise. Non-native methods of an interface are also recorded as interface
	 * methods.
	 */
	public void AddClassToDB(JiBDB newDB,
							 UserNativeMethodTable unmt,
							 boolean buildingTINIExecutable
							 ) throws JiBDBException
	{
		int i;
		DBClassItem newclass;
		if (isInterface)
			newDB.AddInterfaceClass(thePool.readUTF8(thisClass.nameIndex()),
				thePool.readUTF8(superClass.nameIndex()));

		if (superClass == null)
			newclass = newDB.AddClass(thePool.readUTF8(thisClass.nameIndex()),
									  "java/lang/Object");
		else
			newclass = newDB.AddClass(thePool.readUTF8(thisClass.nameIndex()),
									  thePool.readUTF8(superClass.nameIndex()));

		for (i=0; i<fields.length; i++)
			if (fields[i].isStaticField())
				newclass.AddStaticField(thePool.readUTF8(fields[i].nameIndex()),
										thePool.readUTF8(fields[i].descriptorIndex()),
								             fields[i].isDoubleSize());
			else if (fields[i].isInstanceField())
				newclass.AddInstanceField(thePool.readUTF8(fields[i].nameIndex()),
										  thePool.readUTF8(fields[i].descriptorIndex()),
								             fields[i].isDoubleSize());

		for (i=0; i<methods.length; i++)
			if(methods[i].isNative())
				if(buildingTINIExecutable)
				{
					unmt.addNativeMethod(
						thePool.readUTF8(methods[i].nameIndex()) +
						thePool.readUTF8(methods[i].descriptorIndex()));
				}
				else
				{
					newDB.AddNativeMethod(newclass.getName(), thePool.readUTF8(methods[i].nameIndex()),
						thePool.readUTF8(methods[i].descriptorIndex()));
				}
			else
			{
				if(isInterface)
					newDB.AddInterfaceMethod(thePool.readUTF8(thisClass.nameIndex()),
							thePool.readUTF8(methods[i].nameIndex()),
							thePool.readUTF8(methods[i].descriptorIndex()));
				newclass.AddMethod(thePool.readUTF8(methods[i].nameIndex()),
								   thePool.readUTF8(methods[i].descriptorIndex()),
								   methods[i].isSynchronized());
			}

		for (i=0; i<interfaces.length; i++)
			newclass.AddInterface(thePool.readUTF8(interfaces[i].nameIndex()));
	}
    
	/**
	 * Adds this class, its source file (DBNullField without a SourceFile attribute) and each
	 * method with its line number and local variable tables to the debug database.
	 */
	public void AddClassToDebugDB(JiBDebugDB debugDB) throws JiBDebugDBException
	{
		String sourcefile = JiBDebugDB.DBNullField;

		// If more than one SourceFile attribute is present, the last one wins.
		for (int i=0; i<attributes.length; i++)
			if (thePool.readUTF8(attributes[i].nameIndex()).equals("SourceFile"))
			{
				byte[] info = attributes[i].getInfoArray();
				// The first two info bytes form a big-endian pool index. For example, 0x00 and
				// 0x1A give Utf8 entry 26.
				sourcefile = thePool.readUTF8(((info[0] & 0xff) << 8) | (info[1] & 0xff));
			}

		DBClassItem newclass = debugDB.AddClass(ClassNameString, SuperClassNameString,
			sourcefile);

		for (int i=0; i<methods.length; i++)
		{
			DBMethodItem item = newclass.AddMethod(methods[i].name(), methods[i].descriptor(),
				methods[i].isSynchronized());
			methods[i].addLineNumberTable(item, thePool);
			methods[i].addLocalVariableTable(item, thePool);
		}
	}
    
	public boolean isArray(String descriptor)
	{
		if(descriptor.charAt(0) == '[')
			return true;
		else
			return false;
	}
    
	/**
	 * Looks at the character after the last ')'. "(I)V" gives false and "(I)[J" gives true. A
	 * descriptor with no ')' gives false.
	 */
	public boolean hasReturnValue(String descriptor)
	{
		int i = descriptor.lastIndexOf(')');  //find end of arguments

		if (i < 0) //if no end of arguments
			return false;

		if ( descriptor.charAt(i+1) != 'V' )
			return true;
		else
			return false;
	}

	/**
	 * Counts one argument for each object, each array (of any depth) and each I, S, Z, B or C. For
	 * example, "(ILjava/lang/String;[[I)V" gives 3.
	 */
	public int calcNumberOfArgs(String descriptor)
	{
		int i, numberOfArgs =0;

		i = descriptor.indexOf('(');

		if ( i < 0 )
			return 0;   // should never happen

		i++;   // move past the opening paren

		while( i < descriptor.length() && i < descriptor.lastIndexOf(')') )
		{
			switch(descriptor.charAt(i))
			{
			// indexOf leaves i on the ';', and the i++ at the end of the loop then moves past it.
			case 'L':                                  // we found an object
				numberOfArgs++;
				i = descriptor.indexOf(';', i);  // skip to the end of the
				if(i < 0) i = descriptor.length();  // class name
				break;

			// After the brackets, i sits on the element type. The shared i++ skips a primitive
			// code; for an object element it skips the ';'.
			case '[':                                  // we found an array
				numberOfArgs++;                 // so move past the []
				while(descriptor.charAt(i) == '[')
					i++;
				if(descriptor.charAt(i) == 'L')     // and past an element
				{                                   // class name
					i = descriptor.indexOf(';', i);
					if(i < 0) i = descriptor.length();
				}
				break;

			case 'I':                                  // all primitives get
			case 'S':                                  // shoved on the stack
			case 'Z':                                  // as an int or binary
			case 'B':                                  // 32-bit word
			case 'C':
				numberOfArgs++;
				break;

			default:
				break;

			}
			i++;
		}

		return numberOfArgs;
	}

	/**
	 * Returns the position of the first exact match in methodarr. If there is none, it throws
	 * JiBDBException.
	 */
	int getMethodRef(String[] methodarr, String methdes) throws JiBDBException
	{
		for(int i = 0; i < methodarr.length; i++)
		{
			if(methdes.equals(methodarr[i]))
				return i;
		}
		throw new JiBDBException("getMethodRef() failed for " + methdes);
	}

	public int getMainOffset()
	{
		return mainOffset;
	}

	/**
	 * Writes the info-block length, the class tag, the superclass tag, the counts, the offsets,
	 * the flags, the dispatch table, the interface table and the string block. It then writes the
	 * kept pool entries, the interface tags and the methods. Returns the total bytes written,
	 * including the leading length short.
	 */
	public int writeNewClass(DataOutputStream dos,JiBDB apiDB, UserNativeMethodTable unmt)
		throws DisassemblerException, JiBDBException, IOException
	{
		byte[] barr = new byte[2];
		int classtag;
		int i;
		int length;
		int byteswritten=0;

		try
		{
			// getInfoBlockLength() must agree with the bytes written below. Otherwise a reader
			// would misplace the pool that follows.
			dos.writeShort(getInfoBlockLength());  // length of class in bytes which
			byteswritten += 2;                      // follows
			classtag = apiDB.classTag(ClassNameString);
			barr[0] = (byte)((classtag >> 8) & 0xFF);
			barr[1] = (byte)(classtag & 0xFF);
			dos.write(barr);
			byteswritten += barr.length;
			classtag = apiDB.classTag(SuperClassNameString);
			barr[0] = (byte)((classtag >> 8) & 0xFF);
			barr[1] = (byte)(classtag & 0xFF);
			dos.write(barr);
			byteswritten += barr.length;

			// DataOutputStream.write(int) writes only the low 8 bits of the count.
			dos.write(staticFieldCount);
			byteswritten++;
			dos.write(instanceFieldCount);
			byteswritten++;
			dos.writeShort(clinitOffset);
			byteswritten += 2;
			dos.writeShort(initOffset);
			byteswritten += 2;
			dos.writeShort(fake_access_flags);
			byteswritten += 2;
			dos.writeShort(interfaceArrayOffset);
			byteswritten += 2;

			// This count is in bytes, not entries: two bytes per 16-bit entry.
			dos.write(methodDispatchTable.length * 2);
			byteswritten++;
			for(i = 0; i < methodDispatchTable.length; i++)
				dos.writeShort(methodDispatchTable[i]);
			byteswritten += methodDispatchTable.length * 2;

			dos.write(hashInterfaceTable.length * 2);
			byteswritten++;
			for(i = 0; i < hashInterfaceTable.length; i++)
				dos.write(hashInterfaceTable[i]);
			byteswritten += hashInterfaceTable.length * 2;

			// The string block length covers only the offset slots and the UTF bytes, not its own
			// 2 bytes. getStringBlockLength() does include those 2 bytes.
			length=0;
			length += StringBlockOffsets.length * 2;
			for(i=0; i<StringBlock.length; i++)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos2 = new DataOutputStream(baos);
				dos2.writeUTF(StringBlock[i]);
				dos2.flush();
				byte[] temparr = baos.toByteArray();
				length+=temparr.length;
			}

			dos.writeShort(length);
			byteswritten += 2;

			for (i=0; i<StringBlockOffsets.length; i++)
			{
				dos.writeShort(StringBlockOffsets[i]);
				byteswritten += 2;
			}

			for (i=0; i<StringBlock.length; i++)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos2 = new DataOutputStream(baos);
				dos2.writeUTF(StringBlock[i]);
				dos2.flush();
				byte[] temparr = baos.toByteArray();
				dos.write(temparr);
				byteswritten += temparr.length;
			}

			// Only marked entries are written, which matches the numbering in
			// poolEntryTranslation. The second slot of a long or double is skipped.
			for (i=1; i<thePool.howMany(); i++)
			{
				if (thePool.isMark(i))
					byteswritten += thePool.writeEntry(i,
						dos,
						apiDB,
						methodDispatchStrings,
						StringBlock,
						ClassNameString,
						debugMessages,
						unmt);
				if(thePool.read(i).tag() == PoolEntry.cDouble ||
					thePool.read(i).tag() == PoolEntry.cLong)
					i++;
			}

			// Only the low 8 bits of the tag count are written, followed by one short per tag.
			dos.write(interfacearray.length);  //temp length byte
			byteswritten++;
			for (i=0; i<interfacearray.length; i++)
				dos.writeShort(interfacearray[i]);
			byteswritten += interfacearray.length * 2;

			for(i = 0; i < methods.length; i++)
			{
				if(debugMessages)
					System.out.println("Writing Method: " + methods[i].name() + methods[i].descriptor());
				// Each method gets poolEntryTranslation so it can rewrite its pool references to
				// the new indices.
				byteswritten += methods[i].writeEntry(dos, poolEntryTranslation, apiDB);
			}
		}
		catch (IOException e)
		{

			System.out.println("Error writing class " + ClassNameString);
			throw e;
		}

		return byteswritten;
	}

   /**
    * Writes the same layout as writeNewClass() through an A51OutputStream over pw, with comment
    * and label lines printed to pw around it. It does not count bytes.
    */
   public void writeRomImage(PrintWriter pw, JiBDB apiDB, UserNativeMethodTable unmt)
	throws DisassemblerException, JiBDBException, IOException
	{
	 byte[] classtag = new byte[2];
	 int tag;
	 A51OutputStream a51 = new A51OutputStream(pw);
	 DataOutputStream dataOut = new DataOutputStream(a51);

	 pw.println();
	 pw.println("; " + FileNameString);
	 pw.println("; SuperClass is " + SuperClassNameString);
	 try
	 {
	  String labelname=";";
	  // Uses the text after the last '/' of the class name. For a name with no '/', lastIndexOf
	  // gives -1 and the whole name is used.
	  labelname += ClassNameString.substring(ClassNameString.lastIndexOf("/")+1,ClassNameString.length());
	  pw.println(labelname + ":");

	  dataOut.writeShort(getInfoBlockLength());
	  tag = apiDB.classTag(ClassNameString);
	  classtag[0] = (byte)((tag >> 8) & 0xFF);
	  classtag[1] = (byte)(tag & 0xFF);
	  dataOut.write(classtag);
	  tag = apiDB.classTag(SuperClassNameString);
	  classtag[0] = (byte)((tag >> 8) & 0xFF);
	  classtag[1] = (byte)(tag & 0xFF);
	  dataOut.write(classtag);

	  dataOut.flush();
	  pw.println();
	  // Each group is flushed into a51 before resetCounter() is called. Flushing first means no
	  // buffered bytes carry into the next group.
	  a51.resetCounter();

	  dataOut.write(staticFieldCount);
	  dataOut.write(instanceFieldCount);
	  dataOut.writeShort(clinitOffset);
	  dataOut.writeShort(initOffset);
	  dataOut.writeShort(fake_access_flags);
	  dataOut.writeShort(interfaceArrayOffset);

	  dataOut.flush();
	  a51.resetCounter();

	  dataOut.write(methodDispatchTable.length * 2);
	  for(int i = 0; i < methodDispatchTable.length; i++)
		dataOut.writeShort(methodDispatchTable[i]);

	  dataOut.flush();
	  a51.resetCounter();

	  dataOut.write(hashInterfaceTable.length * 2);
	  for(int i = 0; i < hashInterfaceTable.length; i++)
		dataOut.write(hashInterfaceTable[i]);


	  int length=0;
	  length += StringBlockOffsets.length * 2;
	  for(int i=0; i<StringBlock.length; i++)
	  {
		  ByteArrayOutputStream baos = new ByteArrayOutputStream();
		  DataOutputStream dos2 = new DataOutputStream(baos);
		  dos2.writeUTF(StringBlock[i]);
		  dos2.flush();
		  byte[] temparr = baos.toByteArray();
		  length+=temparr.length;
	  }

	  dataOut.writeShort(length);

	  for (int i=0; i<StringBlockOffsets.length; i++)
		dataOut.writeShort(StringBlockOffsets[i]);

	  for(int i=0; i<StringBlock.length; i++)
	  {
		  ByteArrayOutputStream baos = new ByteArrayOutputStream();
		  DataOutputStream dos = new DataOutputStream(baos);
		  dos.writeUTF(StringBlock[i]);
		  dos.flush();
		  byte[] temparr = baos.toByteArray();
		  dataOut.write(temparr);
	  }

	  dataOut.flush();
	  a51.resetCounter();

	  for (int i=1; i<thePool.howMany(); i++)
		{
		 if(thePool.isMark(i))
		   thePool.writeEntry(i,
			dataOut,
			 apiDB,
			 methodDispatchStrings,
			 StringBlock,
			 ClassNameString,

			 debugMessages,
			 unmt);

		 if(thePool.read(i).tag() == PoolEntry.cDouble ||
			thePool.read(i).tag() == PoolEntry.cLong)
		  i++;

		}

	  dataOut.write(interfacearray.length);  //temp length byte
	  for (int i=0; i<interfacearray.length; i++)
		dataOut.writeShort(interfacearray[i]);

	  for(int i = 0; i < methods.length; i++)
	  {
	   if(debugMessages)
		System.out.println("Writing Method: " + methods[i].name() + methods[i].descriptor());
	   methods[i].writeEntry(dataOut, poolEntryTranslation, apiDB);
	  }

	  dataOut.flush();
	  pw.println();
	 }
	 catch (IOException e)
	 {

	  System.out.println("Error writing class " + ClassNameString);
	  throw e;
	 }
	}

	/**
	 * The value must equal the class-file magic 0xcafebabe. ClassFormatError is an Error, so it
	 * escapes the declared IOException.
	 */
	void readMagic() throws IOException
	{
		magic = theInput.readInt();
		if (magic != 0xcafebabe)
			throw new ClassFormatError( "Incorrect Magic Number: " + magic);
	}

	/**
	 * Only minor version 3 with major version 45 is accepted; any other pair stops parsing.
	 */
	void readMinorVersion() throws IOException
	{
		minor_version = theInput.readUnsignedShort();
		if (minor_version != 3)
			throw new ClassFormatError( "Minor Version not 3");
	}

	void readMajorVersion() throws IOException
	{
		major_version = theInput.readUnsignedShort();
		if (major_version != 45)
			throw new ClassFormatError( "Major Version not 45");
	}

	int readConstantPool() throws IOException
	{
		thePool = new ConstantPool(theInput);

		return thePool.getLength() + 2;
	}

	/**
	 * The bit values are the standard class access flags. Abstract together with final, and final
	 * together with interface, are both rejected.
	 */
	void readAccessFlags() throws IOException
	{
		access_flags = theInput.readShort();

		isPublic = (access_flags & 0x0001) != 0;
		isFinal = (access_flags & 0x0010) != 0;
		isInterface = (access_flags & 0x0200) != 0;
		isAbstract = (access_flags & 0x0400) != 0;
		isSpecial = (access_flags & 0x0020) != 0;  // INVOKESPECIAL new compiler recognized
		if (isAbstract && isFinal)
			throw new ClassFormatError("This class is abstract and final!");
		if (isFinal && isInterface)
			throw new ClassFormatError("This interface is final!");
	}

	void readClass() throws IOException
	{
		this_class = theInput.readUnsignedShort();
		thisClass = thePool.readClassInfo(this_class);
	}

	/**
	 * Index 0 means the class has no superclass. Callers treat superClass null as
	 * java/lang/Object.
	 */
	void readSuperclass() throws IOException
	{
		super_class = theInput.readUnsignedShort();
		if (super_class == 0)
			superClass = null;
		else
			superClass = thePool.readClassInfo(super_class);
	}

	/**
	 * Returns the bytes this section used in the class file: a 2-byte count plus one 2-byte index
	 * per interface.
	 */
	int readInterfaces() throws IOException
	{
		int length = theInput.readUnsignedShort();

		interfaces = new ClassInfo[length];
		interface_indices = new int[length];
		for (int i = 0; i < interfaces.length; i++)
		{
			int index = theInput.readUnsignedShort();
			interface_indices[i] = index;
			interfaces[i] = thePool.readClassInfo( index );
		}

		return 2 + (interfaces.length * 2);
	}

	/**
	 * FieldInfo reads its own bytes from theInput. The return value adds the 2-byte count to each
	 * field's length.
	 */
	int readFields() throws IOException
	{
		int fieldLength = 2;

		fields = new FieldInfo[theInput.readUnsignedShort()];

		for (int i = 0; i < fields.length; i++)
		{
			fields[i] = new FieldInfo(theInput, thePool);
			fieldLength += fields[i].getFieldLength();
		}

		return fieldLength;
	}

	int readMethods(ConstantPool thePool) throws IOException
	{
		methods = new MethodInfo[theInput.readUnsignedShort()];

		for (int i = 0; i < methods.length; i++)
		{
			methods[i] = new MethodInfo(theInput, thePool);

			thePool.readUTF8(methods[i].nameIndex());
		}

		return 0;
	}

	/**
	 * Reads the class-level attributes that follow the methods. For example, AddClassToDebugDB()
	 * later looks for SourceFile among these.
	 */
	int readAttributes() throws IOException
	{
		attributes =
			new AttributeInfo[theInput.readUnsignedShort()];

		int attributeLength = 2;

		for (int i = 0; i < attributes.length; i++)
		{
			attributes[i] = new AttributeInfo(theInput);
			attributeLength += attributes[i].getAttributeLength();
		}

		return attributeLength;
	}

	public void writeAccess()
	{
		if (isPublic)
			theOutput.print("public ");
		if (isFinal)
			theOutput.print("final ");
		if (isAbstract)
			theOutput.print("abstract ");
		if (isInterface)
			theOutput.print("interface ");
		else
			theOutput.print( "class ");
	}

	public void writeClassName()
	{
		String name = thePool.readUTF8(thisClass.nameIndex());
		theOutput.print(name + " ");
	}

	public void writeSuperclass()
	{
		if (superClass != null)
		{
			if (superClass.nameIndex() != 0)
			{
				String name = thePool.readUTF8(superClass.nameIndex());
				name = name.replace('/','.');
				theOutput.print("extends "+name+" ");
			}
		}
		else
			theOutput.print("extends itself!!! ");
	}

	/**
	 * Prints an import for each ClassInfo entry except those under java.lang. Names use '.' in
	 * place of '/'.
	 */
	public void writeImports()
	{
		PoolEntry pe = null;
		String thisname = thePool.readUTF8(thisClass.nameIndex());

		for (int i=1; i<thePool.howMany(); i++)
		{
			pe = thePool.read(i);

			if (pe.tag() == PoolEntry.cClassInfo)
			{
				ClassInfo ci = pe.readClassInfo();
				String name = thePool.readUTF8(ci.nameIndex());
				name = name.replace('/','.');

				if (name.startsWith("java.lang.") ||
					name.equals(thisname))
					continue;

				theOutput.println("import "+name+";");
			}

			if (pe.tag() == PoolEntry.cDouble ||
				pe.tag() == PoolEntry.cLong)
				i++;
		}

		theOutput.println();
	}

	/**
	 * Always ends with the opening brace of the class body, even when the class has no interfaces.
	 */
	public void writeInterfaces()
	{
		if (interfaces.length > 0)
		{
			String name = thePool.readUTF8(interfaces[0].nameIndex());
			theOutput.print("implements " + name + " ");

			for (int i = 1; i < interfaces.length; i++)
			{
				name = thePool.readUTF8(interfaces[i].nameIndex());
				theOutput.print(", " + name);
			}
		}
		theOutput.println(" {\n");
	}

	/**
	 * Modifiers are printed in a fixed order, followed by the decoded type and the name.
	 */
	public void writeFields()
	{
		for (int i=0; i<fields.length; i++)
		{
			theOutput.print("  ");

			if (fields[i].isPublic())
				theOutput.print("public ");
			if (fields[i].isPrivate())
				theOutput.print("private ");
			if (fields[i].isProtected())
				theOutput.print("protected ");
			if (fields[i].isStatic())
				theOutput.print("static ");
			if (fields[i].isVolatile())
				theOutput.print("volatile ");
			if (fields[i].isTransient())
				theOutput.print("transient ");
			if (fields[i].isFinal())
				theOutput.print("final ");

			String descriptor =
				thePool.readUTF8(fields[i].descriptorIndex());
			theOutput.print(decodeDescriptor(descriptor)+" ");

			theOutput.print(thePool.readUTF8(fields[i].nameIndex()));
			theOutput.println(";");
		}
	}

	/**
	 * Prints the line number and local variable tables of each method before its header, then its
	 * bytecode listing from getCode().
	 */
	public void writeMethods()
	{
		for (int i=0; i<methods.length; i++)
		{
			methods[i].printLineNumberTable(thePool);
			methods[i].printLocalVariableTable(thePool);
			// Here we want to know about the CodeAttribute and its
			// corresposing LineNumber and LocalVariable attributes

			theOutput.println();
			theOutput.print("  ");

			if (methods[i].isPublic())
				theOutput.print("public ");
			if (methods[i].isPrivate())
				theOutput.print("private ");
			if (methods[i].isProtected())
				theOutput.print("protected ");
			if (methods[i].isStatic())
				theOutput.print("static ");
			if (methods[i].isNative())
				theOutput.print("native ");
			if (methods[i].isSynchronized())
				theOutput.print("synchronized ");
			if (methods[i].isAbstract())
				theOutput.print("abstract ");

			theOutput.print(getReturnType(methods[i])+" ");
			theOutput.print(thePool.readUTF8(methods[i].nameIndex()));

			theOutput.print("(");

			theOutput.print(getArguments(methods[i]));

			theOutput.print(")");

			theOutput.print(getExceptions(methods[i]));

			theOutput.println(" {\n");
			theOutput.println(getCode(methods[i]));
			theOutput.println("  }\n");
		}
	}


	/**
	 * Uses the first Exceptions attribute. If it cannot be parsed, the IOException is ignored and
	 * the result is empty. For example: " throws java.io.IOException, java.lang.Exception".
	 */
	public String getExceptions(MethodInfo mi)
	{
		ExceptionsAttribute theExceptions = null;
		String result="";

		AttributeInfo[] mAttributes = mi.getAttributes();

		for (int i=0; i<mAttributes.length; i++)
		{
			String name = thePool.readUTF8(mAttributes[i].nameIndex());
			if (name.equals("Exceptions"))
			{
			  try {
				theExceptions = new ExceptionsAttribute(mAttributes[i]);
				}
				catch (IOException e) {
				}
				break;
			}
		}

		if (theExceptions != null)
		{
			for (int i=0; i<theExceptions.howMany(); i++)
			{
				if (i == 0)
					result += " throws ";
				else
					result += ", ";
				ClassInfo ci =
					thePool.readClassInfo( theExceptions.getIndex(i));
				result +=thePool.readUTF8(ci.nameIndex()).replace('/','.');
			}
		}

		return result;
	}

	/**
	 * Uses the first Code attribute. It returns "" when there is no such attribute or parsing
	 * fails; a failure prints a message.
	 */
	public String getCode(MethodInfo mi)
	{
		CodeAttribute theCode = null;
		AttributeInfo[] mAttributes = mi.getAttributes();

		for(int i=0; i<mAttributes.length; i++)
		{
			String name = thePool.readUTF8(mAttributes[i].nameIndex());
			if (name.equals("Code"))
			{
			  try {
				theCode = new CodeAttribute(mAttributes[i]);
				}
				catch (IOException e) {
					System.out.println("Exception occured in getCode()");
					System.out.println(e);
				}
				break;
			}
		}

		if (theCode != null)
			return theCode.toString();
		else
			return "";
	}


	/**
	 * Decodes the text after ')'. For example, "(I)[J" gives "long[]".
	 */
	public String getReturnType(MethodInfo mi)
	{
		String descriptor = thePool.readUTF8(mi.descriptorIndex());
		String d =
			descriptor.substring(descriptor.indexOf(')')+1);

		return decodeDescriptor(d);
	}

	/**
	 * Splits the text between the parentheses into types joined by ", ". For example,
	 * "(I[Ljava/lang/String;J)V" gives "int, java.lang.String[], long". If an index goes out of
	 * range, the text built so far is returned.
	 */
	public String getArguments(MethodInfo mi)
	{
		String descriptor = thePool.readUTF8(mi.descriptorIndex());
		String params =
			descriptor.substring(1,descriptor.indexOf(")"));

		String result = "";
		try
		{
			int i = 0;
			int argCount = 0;
		while ( i < params.length() )
		{
			char c = params.charAt(i);
			switch (c)
			{
            case 'Z':
            case 'B':
            case 'C':
            case 'S':
            case 'J':
            case 'F':
            case 'I':
            case 'D':
				if ( argCount++ != 0 )
					result += ", ";
				result += decodeDescriptor(String.valueOf(c));
				i++;
				break;
			case 'L':
				if ( argCount++ != 0 )
					result += ", ";
				{
					// If there is no ';', indexOf returns -1 and substring throws. The catch below
					// then ends parsing.
					String o = params.substring(i+1, params.indexOf(';', i));
					result += o.replace('/', '.');
				}
				i = (params.indexOf(';', i) + 1);
				break;
			case '[':
				if ( argCount++ != 0 )
					result += ", ";
				{
					// Counts the leading '[' characters, decodes the element type and appends one
					// "[]" per dimension.
					int dimensions = 0;
					while ( params.charAt(i) == '[')
					{ i++; dimensions++; }
					char t = params.charAt(i);
					String type;
					if (t == 'L' )
					{
						type = decodeDescriptor(params.substring(i, params.indexOf(";", i)+1));
						i = (params.indexOf(";", i) + 1);
					}
					else
					{
						type = decodeDescriptor(String.valueOf(t));
						i++;
					}
                for(int j = 0; j<dimensions; j++)
                    type += "[]";
                result += type;
				}
				break;
			case 'V':
				i++;
				break;
			default:
				throw
					new ClassFormatError(
					"Bad Parameter String: " + params+ " " + c);
			}
		}
		}
		catch (StringIndexOutOfBoundsException e)
		{
		}

		return result;
	}

	/**
	 * Only the first character picks the type, so extra trailing text is ignored. An object type
	 * must end with ';', because the last character is cut off. For example, "[[I" gives
	 * dimensions 2 and "int[][]".
	 */
	public String decodeDescriptor(String d)
	{
		if (d.startsWith("B"))
			return "byte";
		if (d.startsWith("C"))
			return "char";
		if (d.startsWith("D"))
			return "double";
		if (d.startsWith("F"))
			return "float";
		if (d.startsWith("I"))
			return "int";
		if (d.startsWith("J"))
			return "long";
		if (d.startsWith("S"))
			return "short";
		if (d.startsWith("Z"))
			return "boolean";
		if (d.startsWith("V"))
			return "void";
		if (d.startsWith("L"))
		{
			String r = d.substring(1, d.length()-1);
			r = r.replace('/', '.');
			return r;
		}
		if (d.startsWith("["))
		{
			// The index after the last '[' equals the number of leading brackets, because brackets
			// only appear at the start of a valid descriptor.
			int dimensions = d.lastIndexOf('[')+1;
			String type = decodeDescriptor(
				d.substring(dimensions));
			for(int i = 0; i<dimensions; i++)
                type += "[]";
            return type;
		}

		throw new ClassFormatError("Unrecognized Type: " + d);
	}
}
