import com.fenlavan.tiniconvertor.CRC16;
import com.fenlavan.tiniconvertor.CodeAttribute;
import com.fenlavan.tiniconvertor.DBClassItem;
import com.fenlavan.tiniconvertor.DebugState;
import com.fenlavan.tiniconvertor.Disassembler;
import com.fenlavan.tiniconvertor.DisassemblerException;
import com.fenlavan.tiniconvertor.GetOpt;
import com.fenlavan.tiniconvertor.JiBDB;
import com.fenlavan.tiniconvertor.JiBDBException;
import com.fenlavan.tiniconvertor.JiBDebugDB;
import com.fenlavan.tiniconvertor.TINIConvertorException;
import com.fenlavan.tiniconvertor.UserNativeMethodTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * TINIConvertor is a class file to TINI jibblet translator.
 */
public class TINIConvertor
{
    static final String TINIConvertorVersion = "0.68 for TINI";
    static final String TINIConvertorDate = "November 30, 2000";
    static final String TINIConvertorCopyright =
                    "Copyright (C) 1996, 97, 98, 99, 2000 Example Devices Inc.";

	// Current Application start tag.
    static final int APPLICATION_STARTTAG = 0x8000; 

	// Holds the Disassembler objects of the classes added
	private Vector Classes;
	// Holds the current applet to be loaded
	private int AppletIndex;

	// Set this to the name of the class containing the static void main() method 
	// for the Application to be run after firmware reset.  If null, then the
	// application automatically selects the first Application found when adding
	// the files.
	private String mainStartClass;

    /** Should we print the actual modified disassembly code? */
	public boolean printDisassembly;
    /** Should we print debugging messages? */
	public boolean DebugMessages;
    /** Should we print information messages? */
	public boolean InfoMessages;

		/* ASSIGNED TAG NUMBERS */
	/** Top level data block */
private static final int TAG_TOPLEVELBLOCK = 0x01;
	/** CRC16 information */
private static final int TAG_CRC16 = 0x02;
	/** Build time */
private static final int TAG_BUILDTIME = 0x03;
	/** contains information to match to a particular ROM version */
private static final int TAG_BUILDVERSION = 0x04;
	/** api version number to match image with JiBDB */
private static final int TAG_APIVERSION = 0x05;
	/** Offset to main() function */
private static final int TAG_MAINOFFSET = 0x06;
	/** Class blob */
private static final int TAG_CLASSBLOB = 0x07;
	/** User native methods data */
private static final int TAG_USERNATIVEMETHODS = 0x08;
// Next 3 tags are for native libraries as Blobs
	/** native library as a Blob */
private static final int TAG_NATIVELIBRARY = 0x09;
	/** Filename of native library */
private static final int TAG_NATIVELIBRARYFILENAME = 0x0a;
	/** native library image */
private static final int TAG_NATIVELIBRARYIMAGE = 0x0b;
	/** Used to tag the end of all previously defined blobs */
private static final int TAG_STOP = 0xff;
	/** Default target address */
private static final int DEFAULT_TARGET_OFFSET = 0x70100;

    /**
     * Sets whether debugging messages should be output (on stdout)
     * @param mode if <code>true</code> then output debugging messages,
     * otherwise don't.
     */
    public void setDebugMessages(boolean mode){
        DebugMessages = mode;
    }

    /**
     * Sets whether informative messages should be output (on stdout)
     * @param mode if <code>true</code> then output informative messages,
     * otherwise don't.
     */
    public void setInfoMessages(boolean mode){
        InfoMessages = mode;
    }

    /**
     * Sets the the name of the class containing the static void main() method 
     * for the Application to be run after firmware reset.
     * @param name the fully qualified name of the class containing the
     * main method ( e.g. "com/fenlavan/samples/Svlt1Blinker" )
     */
    public void setMainStartClass(String name){
        mainStartClass = name;
    }

    /** gets the the name of the main application class
     * @return the fully qualified name of the class containing the
     * main method ( e.g. "com/fenlavan/samples/Svlt1Blinker" )
     */
    public String getMainStartClass(){
        return mainStartClass;
    }

	/**
	 * Converts the added classes into the class image of a JiBlet.
	 */
	public byte[] getJiBletImage(JiBDB apiDB, UserNativeMethodTable unmt) throws
								DisassemblerException, JiBDBException,
								TINIConvertorException {
		// Lays out a 2-byte class count, a 3-byte offset per class, then each class record in list
		// order. Every class is modified before any length is read.
		int currentoffset, i;
		ByteArrayOutputStream baos;
		currentoffset = 0;
		try {
			baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
	   	  	Disassembler d;

			if (DebugMessages){
                PrintWriter pw = new PrintWriter(System.out, true);
                apiDB.DumpDB(pw);
				CodeAttribute.showModifiedByteCodes();
			}

	    	// Insure that all modifications are done before calculating lengths
			for (i = 0; i < Classes.size(); i++){
                d = (Disassembler)Classes.elementAt(i);
	   	  		if (DebugMessages && printDisassembly) d.output();

                d.doAllModifications(apiDB);

                if (DebugMessages) d.printStats();
 	   	  		if (DebugMessages) d.printMethodDispatchTable();
	   	  		if (DebugMessages) d.printInterfaceTable();
	   	  		if (DebugMessages) d.printInterfaceArray();
	   	  		if (DebugMessages) d.printStringBlock();
			}
            if (InfoMessages){
            	System.out.print("Using ROM API Version: ");
				System.out.println(apiDB.GetVersion());
			}
            if (InfoMessages) System.out.println("Writing Class Offsets");
			// class count followed by a 24 bit offset for each class
			dos.writeShort(Classes.size());
			// writeShort is big-endian, so the count and the 24-bit offsets below are big-endian,
			// unlike the little-endian lengths in the outer blocks.

			for (i=0; i < Classes.size(); i++){
				// write out offset to the class
				dos.write((currentoffset >> 16) & 0xff);
				// The offsets count from the first class record, not from this table, so the first
				// class is always at 0.
				dos.write((currentoffset >> 8) & 0xff);
				dos.write(currentoffset & 0xff);

				// Each class record takes 2 tag bytes plus its modified length plus its info
				// block. With classes of 100+10 and 50+6 bytes, the offsets come out as 0 and 112.
				// These sizes must equal what writeNewClass emits, or every later offset is off.
				currentoffset += 2;	// Two more bytes in the tag 
                d = (Disassembler)Classes.elementAt(i);
				currentoffset += d.getModifiedLength();
				currentoffset += d.getInfoBlockLength();
			}

	    	// Write out each class
			for (i = 0; i < Classes.size(); i++){
                d = (Disassembler)Classes.elementAt(i);
				if ((i==AppletIndex) && InfoMessages)
                    System.out.println("Writing Application: " + d.getClassName());
				if (InfoMessages)
                    System.out.println("Writing: " + d.getClassName());

				d.writeNewClass(dos, apiDB, unmt);
			}
		} catch (java.io.IOException e){
			System.out.println(e);
			e.printStackTrace();
			throw new TINIConvertorException("Error: IOException caught!");
		}
        byte classarr[] = baos.toByteArray( );
		if (InfoMessages)
            System.out.println("Total Application length: " + classarr.length);
		return classarr;
	}

	/**
	 * Builds one blob per readable file, in list order. Missing or unreadable files are skipped
	 * with a message, so an empty or all-missing list gives an empty array.
	 */
	private byte[] buildNativeLibraryBlocks(Vector nativeInputFiles)
							throws Exception {
		// See if we can find the native library
		String filenames[] = new String[nativeInputFiles.size()];
		nativeInputFiles.copyInto(filenames);

		// totalImage to hold all the native libraries that we will add
		ByteArrayOutputStream totalImage = new ByteArrayOutputStream();

		for (int i = 0; i < filenames.length; i++)
		{
			File f = new File(filenames[i]);
			// Skip any that do not exist
			if (!f.exists()) {
				if (InfoMessages) {
					System.out.println("Native library not found, skipping: " +
					filenames[i]);
				}
				continue;
			}

			/* Try to read the entire file */
			ByteArrayOutputStream libraryImage =
								new ByteArrayOutputStream();
			try {
				FileInputStream fis = new FileInputStream(f);
				byte copyArray[] = new byte[1024];
				int retVal;
				while ((retVal=fis.read(copyArray)) >= 0) {
					libraryImage.write(copyArray, 0, retVal);
				}
				fis.close();
			}
			catch(IOException e)
			{
				libraryImage = null;
			}
			// Skip any that could not be read
			if (libraryImage == null)
			{
				if (InfoMessages) {
					System.out.println("Could not read native library, skipping: " +
					filenames[i]);
				}
				continue;
			}

			String newfilename = filenames[i];
			// remove path from the file name
			int lastSlash = newfilename.lastIndexOf(File.separatorChar);
			// lastSlash steps past the separator so it is not part of the name. A name with no
			// separator is kept whole.
			if (lastSlash >= 0) {
				lastSlash++;
				newfilename = newfilename.substring(lastSlash,
								newfilename.length());
			}
			// Only the base name is stored, encoded with the platform default charset.
			byte[] onefilename = newfilename.getBytes();
			if (InfoMessages) System.out.println("Writing native library: " + newfilename);

			// Now we have the filename of the native library
			// and the complete file image, so 
			// write out the pairs of
			//	TAG_NATIVELIBRARYFILENAME (0xa)
			//	TAG_NATIVELIBRARYIMAGE (0xb)
			// in their own blob
			ByteArrayOutputStream thisImage =
									new ByteArrayOutputStream();
			// write filename
			thisImage.write(TAG_NATIVELIBRARYFILENAME);
			thisImage.write(onefilename.length);
			thisImage.write((onefilename.length) >>> 8);
			thisImage.write((onefilename.length) >>> 16);
			thisImage.write((onefilename.length) >>> 24);
			thisImage.write(onefilename);
			// write library
			thisImage.write(TAG_NATIVELIBRARYIMAGE);
			thisImage.write(libraryImage.size());
			thisImage.write((libraryImage.size()) >>> 8);
			thisImage.write((libraryImage.size()) >>> 16);
			thisImage.write((libraryImage.size()) >>> 24);
			thisImage.write(libraryImage.toByteArray());

			thisImage.write(TAG_STOP);

			// Now create a 9 tag with this new native library data
			byte barr[] = thisImage.toByteArray();
			totalImage.write(TAG_NATIVELIBRARY);
			// The blob length is 4 bytes little-endian: 0x1234 bytes gives 34 12 00 00. Each
			// library gets its own TAG_NATIVELIBRARY blob holding a filename and an image
			// sub-block, closed by TAG_STOP.
			totalImage.write(barr.length);
			totalImage.write(barr.length >>> 8);
			totalImage.write(barr.length >>> 16);
			totalImage.write(barr.length >>> 24);
			totalImage.write(barr);
		} // end outer for loop

		return totalImage.toByteArray();
	}

	private void WriteJiBlet(String outfile,
						JiBDB apiDB,
						UserNativeMethodTable unmt,
						Vector nativeInputFiles,
						boolean useFlashFormat,
						int targetOffset) throws Exception {
		Disassembler d;
		byte byteblock[];
		/* This will contain the top level block	*/
		ByteArrayOutputStream baos;

		// get jib application image 
		byte classarr[] = getJiBletImage(apiDB, unmt);

		// The top-level block is a run of entries, each a tag byte, a 4-byte little-endian length
		// and that many bytes, ending with TAG_STOP. write(int) keeps only the low 8 bits, so each
		// >>> shift emits one byte. The order is native libraries, API version, main offset, user
		// natives when present, then the class blob.
		baos = new ByteArrayOutputStream();

		// add any native libraries
		if(nativeInputFiles.size() != 0) {
			byte nativearr[] = buildNativeLibraryBlocks(nativeInputFiles);
			baos.write(nativearr);
		}

		// write the API number
		baos.write(TAG_APIVERSION);
		// The declared length is 2, so GetVersionBytes must yield exactly 2 bytes for a reader to
		// find the next tag.
		baos.write(2);
		baos.write(0);
		baos.write(0);
		baos.write(0);
		baos.write(apiDB.GetVersionBytes());

		// write the address of the Application to run
		if (InfoMessages) System.out.println("Writing Application Entry point");
		baos.write(TAG_MAINOFFSET);
		baos.write(4);
		baos.write(0);
		baos.write(0);
		baos.write(0);
		// Write the offset for the start of the started class
		d = (Disassembler)Classes.elementAt(0);
		int mainOffset = 0;
		// AppletIndex is 0 whenever this runs, because FindApplication sets it before returning
		// true. The loop therefore adds nothing, and mainOffset is class 0's own main offset.
		for (int i = 0; i < AppletIndex; i++){
			d = (Disassembler)Classes.elementAt(i);
			mainOffset += d.getModifiedLength();
		}
		mainOffset += d.getMainOffset();
		// These are 4 little-endian bytes, matching the length of 4 declared above.
		baos.write(mainOffset);
		baos.write(mainOffset >>> 8);
		baos.write(mainOffset >>> 16);
		baos.write(mainOffset >>> 24);

		// write user native method table, if needed
		byteblock = unmt.toByteArray();
		if(byteblock.length > 0) {
			System.out.println("Writing user native method table. Size = " + byteblock.length);
			int totalsize;
			totalsize = byteblock.length;
			baos.write(TAG_USERNATIVEMETHODS);
			baos.write(totalsize);
			baos.write(totalsize >>> 8);
			baos.write(totalsize >>> 16);
			baos.write(totalsize >>> 24);
			baos.write(byteblock);
		}

		// write the class information
		baos.write(TAG_CLASSBLOB);
		baos.write(classarr.length);
		baos.write(classarr.length >>> 8);
		baos.write(classarr.length >>> 16);
		baos.write(classarr.length >>> 24);
		baos.write(classarr);

		baos.write(TAG_STOP);

		byteblock = baos.toByteArray();

		short myCRC = 0;

		// Calculate the CRC.
		myCRC = CRC16.update(byteblock, 0, byteblock.length, myCRC);

		// The CRC covers the whole top-level payload and is taken before the header is added. It
		// goes into the file as its low 16 bits, low byte first, to fill the declared length of 2.
		baos = new ByteArrayOutputStream();

		// Write the header
		baos.write('T');
		baos.write('I');
		baos.write('N');
		baos.write('I');
		baos.write(0);
		baos.write(0);
		baos.write(TAG_TOPLEVELBLOCK);

		// Write the data 
		baos.write(byteblock.length);
		baos.write(byteblock.length >>> 8);
		baos.write(byteblock.length >>> 16);
		baos.write(byteblock.length >>> 24);
		baos.write(byteblock);

		// Write the CRC information
		baos.write(TAG_CRC16);
		baos.write(0x02);
		baos.write(0);
		baos.write(0);
		baos.write(0);
		baos.write(myCRC);
		baos.write(myCRC >>> 8);

		baos.write(TAG_STOP);	

		// convert to byte array
		byteblock = baos.toByteArray();

		// The flash records wrap the finished file, header and CRC block included, so each
		// record's CRC covers file bytes.
		if (useFlashFormat){
			// write to flash file 
			// note: the "targetOffset" is used as a starting address for
			//		writing out flash files.
			byteblock = convertTINIToFlash(byteblock, targetOffset);
		}

		// Write out the image
		try {
			File jibfile = new File(outfile);
			FileOutputStream fos = new FileOutputStream(jibfile);
			try {
				fos.write(byteblock);
			} finally {
				fos.close();
			}
		}
		catch(java.io.IOException e){
			System.out.println(e);
			e.printStackTrace();
			throw new TINIConvertorException("Fatal I/O Error in WriteJiBlet()");
		}
	}

	// Prepare a JiBlet for loading at a specified address
	private byte[] convertTINIToFlash(byte inarr[], int address) throws Exception {
		// Splits the image into flash records, each holding a 3-byte little-endian load address, a
		// 2-byte little-endian length minus one, the data, and a little-endian CRC16 of that data.
		// A record never crosses a 64K boundary. At 0x70100, an image of 0x20000 bytes gives
		// records of 0xFF00 bytes at 0x70100, 0x10000 at 0x80000 and 0x100 at 0x90000. An empty
		// input gives no records.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		System.out.println("Converting to flash format. (" + inarr.length + " bytes)");
		try {
			int offset = 0;
			int bytestogo = inarr.length;
			int bytesnow;
			// lastaddress moves in step with offset+address. Its low 16 bits say how far into its
			// 64K segment the current record starts.
			int lastaddress = address;
			short crc;
			while (bytestogo > 0){
				// This only warns. Records past 0x7ffff are still written with those addresses.
				if ((offset+address) > 0x7ffff)
				{
					System.out.println("**************************************************************************************");
					System.out.println("**************************************************************************************");
					System.out.println("Warning, address exceeds normal TINI flash memory boundaries! (0x"
							+Integer.toHexString(address + offset)+ ")");
					System.out.println("**************************************************************************************");
					System.out.println("**************************************************************************************");
				}
				// write out address
				bos.write(offset+address);
				bos.write(offset+address >>> 8);
				bos.write(offset+address >>> 16);

				// determine how many bytes in this segment
				if (bytestogo > (0x10000-(lastaddress & 0xffff))){
					// a flash record ends on a 64K segment boundary
					bytesnow = (0x10000-(lastaddress & 0xffff));
				}
				else	
					// generic part of algorithm for breaking up large images into
					// 64K flash records and calculating CRCs
					bytesnow = bytestogo;

				// write out the length
				bos.write(bytesnow-1);
				// Storing length minus one lets a full 0x10000-byte record fit in 16 bits as
				// 0xFFFF, so a reader must add one back.
				bos.write((bytesnow-1) >>> 8);

				// calculate and write out the CRC sum
				crc = 0;
				crc = CRC16.update(inarr, offset, bytesnow, crc);
				bos.write(inarr, offset, bytesnow);
				bos.write(crc);
				bos.write(crc >>> 8);

				if (InfoMessages) {
					System.out.print("Segment start address: " +
					Integer.toHexString(offset+address));
					System.out.print(", length: " + bytesnow);
					System.out.println(", CRC: " + Integer.toHexString(crc & 0xffff));
				}

				// update counters
				bytestogo -= bytesnow;
				offset += bytesnow;
				lastaddress += bytesnow;
			} // while

			// Close the stream
			bos.close();

			if (InfoMessages)  {
				System.out.println("Flash file size: " + bos.size());
			}

		}
		catch(java.io.IOException e){
			System.out.println(e);
			e.printStackTrace();
			throw new TINIConvertorException("Fatal I/O Error in convertTINIToFlash()"); 
		}

		return bos.toByteArray();
	}

	/**
	 * Picks the first class that isApplication and, when a name is given, also matches it. Dots
	 * become slashes, so "a.b.C" and "a/b/C" both match. The match is tagged APPLICATION_STARTTAG
	 * and exchanged with element 0, so the application is written first. Returns false, with the
	 * order unchanged, if nothing matches.
	 */
	private boolean FindApplication(String name, JiBDB appDB){
		// Go through this and look for the Application to load
		if (name != null)
			// assume name passed in is a class name
			name = name.replace('.', '/');

		for (int i = 0; i < Classes.size(); i++){
			Disassembler app = (Disassembler)Classes.elementAt(i);
			if (app.isApplication()){
				/* common case, no name specified */
				if ((name == null) || (app.ClassNameString.equals(name))){
					appDB.swapClassTag(app.getClassName(), APPLICATION_STARTTAG);
					// swap the Application to sit first
					Disassembler first = (Disassembler)Classes.elementAt(0);
					// When the match is already at index 0, these four steps leave it where it
					// was.
					Classes.removeElementAt(0);
					Classes.insertElementAt(app, 0);
					Classes.removeElementAt(i);
					Classes.insertElementAt(first, i);
					// load the first application found
					AppletIndex = 0;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reorders classes so that checkReferences passes for each one against API class names and the
	 * names of classes before it. A failing class is exchanged with the first later class that
	 * passes. Class 0, the application, is never moved; its failure is only reported.
	 */
	private void SortStaticDependencies(JiBDB apiDB) throws
															TINIConvertorException,
										                    JiBDBException {
		// Create a table to hold the resolved class names
		Hashtable resolvedNames = new Hashtable();

		Disassembler currentClass;
		try {
			Enumeration apiClasses = apiDB.getAllClassObjects();
			// Go through apiClasses and put only those without SYSTEM tags
			// in the hash table so that they match what is loaded in 
			// and do not get interpreted as outstanding dependencies.
			// Of course, this is potentially only as good as the jibdb.
			while (apiClasses.hasMoreElements())
			{
				String nametoadd = ((DBClassItem)apiClasses.nextElement()).getName();
				// Classes whose tag has the APPLICATION_STARTTAG bit are left out, so they count
				// as unresolved until reached in the list.
				if ((apiDB.classTag(nametoadd) & APPLICATION_STARTTAG) == 0)    
				{
					if (DebugMessages) System.out.println(
										  "Adding API name: " + nametoadd +
										  " to hashtable");
					// Only the keys are looked up. The value is never read.
					resolvedNames.put(nametoadd, nametoadd+"MYKEY");
				}
			}
			for (int i = 0; i < Classes.size(); i++){
				currentClass = (Disassembler)Classes.elementAt(i);
				// Check this class for dependencies
				if (!currentClass.checkReferences(resolvedNames)){
					int j;
					Disassembler swapClass;
					if (i==0) {
						System.out.println("ERROR: Class " +
								currentClass.ClassNameString +
								" in main() has dependencies on " +
								"class initializers elsewhere in build.");
					}
					else {
						//Check to see which subsequent class resolves this
						j = i+1;
						//Go to the end of the table and exchange or break if
						// the table gets to the end
						if (j >= Classes.size()) {
							System.out.println("ERROR: Class " + currentClass.ClassNameString +
								" has dependencies on class initializers not in build.");
							return;
						}
						swapClass = (Disassembler)Classes.elementAt(j);
						while (!swapClass.checkReferences(resolvedNames)){
							j++;
							if (j >= Classes.size()) {
								System.out.println("ERROR: Possible class circularity involving: " +
								currentClass.ClassNameString + " and " +
								swapClass.ClassNameString);
								// Returns without throwing and leaves the remaining classes
								// unchecked, so the build goes on with the current order.
								return;
							}
							swapClass = (Disassembler)Classes.elementAt(j);
						}

						// swap the class tag within the JiBDB
						apiDB.swapClassTag(currentClass.ClassNameString, swapClass.ClassNameString);

						// Exchange placement of currentClass and swapClass

						Classes.removeElementAt(i);
						// The class moved to j is checked again when the loop reaches j.
						Classes.insertElementAt(swapClass, i);
						Classes.removeElementAt(j);
						Classes.insertElementAt(currentClass, j);

						if (DebugMessages) System.out.println("Dependency found, Class " +
							  currentClass.ClassNameString + " reordered, exchanged with " + swapClass.ClassNameString);
					}
				}
				else if (DebugMessages) System.out.println("Class OK " + i+ ": " + currentClass.ClassNameString);
				// add the class now at this position to the table of resolved names
				String addedName = ((Disassembler)Classes.elementAt(i)).ClassNameString;
				// The name added is whichever class now sits at i, after any exchange.
				resolvedNames.put(addedName, addedName+"MYKEY");
			}
		} catch (JiBDBException e){
			throw new JiBDBException("Exception while sorting dependencies " + e);
		}
	}

	/**
	 * Disassembles one class and closes dis. The class is appended to Classes only if AddClassToDB
	 * succeeds, so call order sets the class order before sorting.
	 */
	private void AddFileFromStream(DataInputStream dis,
						String filename,
						JiBDB apiDB,
						JiBDebugDB debugDB,
						UserNativeMethodTable unmt) throws Exception {
		try {
            Disassembler d = new Disassembler(dis);
			d.setFileName(filename);	// for messages
            d.debugMessages = DebugMessages;
            d.disassemble();

			dis.close();

			try {
    	    	d.AddClassToDB(apiDB, unmt, true);
            	Classes.addElement(d);
            	d.AddClassToDebugDB(debugDB);
			} catch (JiBDBException e){
				System.out.println("Could not Add class " + d.ClassNameString + " JiBDB Error: " + e);

            	throw new JiBDBException("Could not Add class " +
												d.ClassNameString +
												" JiBDB Error: " +
												e);
			}
        } catch(java.io.IOException e){
            System.out.println("Could not open: " + filename);
            System.out.println(e);
            throw new TINIConvertorException("Could not open: " + filename);
        }
	}

	private void AddZipFile(String filename,
				JiBDB apiDB,
				JiBDebugDB debugDB,
				UserNativeMethodTable unmt) throws Exception {
		byte[] buf = new byte[256];

		// process Zip files using the java.util.zip libraries
   		if (InfoMessages) System.out.println("Adding Zip file: " +filename);
		try {
	        FileInputStream fis = new FileInputStream(filename);
	        ZipInputStream zis = new ZipInputStream(fis);

			// Process the compressed data
			ZipEntry zentry = zis.getNextEntry();

			while (zentry != null){
				int retval;
				if (!zentry.isDirectory()){ // skip directories
					// extract the bytes for the entries directly
					String entryname = zentry.getName();
					// Only entries named *.class are parsed. Other files are reported and skipped,
					// and directories are skipped silently.
					if (entryname.endsWith(".class")){
						if (InfoMessages) System.out.println("Adding Zip entry: " + entryname);
						// Each entry is copied to memory first because AddFileFromStream closes
						// its stream. Closing a wrapper around zis would close the zip stream and
						// end reading of later entries.
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						while ((retval = zis.read(buf)) != -1){ // copy data out to our stream
							baos.write(buf, 0, retval);
						}
						// Create an array of bytes exactly the length of the file
						ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());

       	                 // Now try to disassemble the file
						DataInputStream dis = new DataInputStream(bais);
						AddFileFromStream(dis, entryname, apiDB, debugDB, unmt);
					}
					else {
						System.out.println("Skipping non-class file: " + entryname);
					}
				} // if isDirectory
                zis.closeEntry();

				// Next entry
				zentry = zis.getNextEntry();
			} // while
    	    fis.close();
    	} catch(java.io.IOException e){
			System.out.println("Could not open zip Stream file: " + filename);
			System.out.println(e);
            throw new TINIConvertorException("Could not open: " + filename);
		}
	}

	private void AddFile(String filename,
						 JiBDB apiDB,
						 JiBDebugDB debugDB,
						 UserNativeMethodTable unmt) throws Exception {
		// Check to see if this is a zip or jar file
		if (filename.endsWith(".zip") || filename.endsWith(".jar")){
			// The choice rests on a case-sensitive suffix, so x.JAR is read as a class file.
			AddZipFile(filename, apiDB, debugDB, unmt);
		}
		else {
    	    try {
        	    FileInputStream fis = new FileInputStream(filename);
				DataInputStream dis = new DataInputStream(fis);

            	// Now try to disassemble the file
				if (InfoMessages) System.out.println("Adding file: " + filename);

				AddFileFromStream(dis, filename, apiDB, debugDB, unmt);

				fis.close();
    		} catch(java.io.IOException e){
				System.out.println("Could not open: " + filename);
				System.out.println(e);
				throw new TINIConvertorException("Could not open: " + filename);
			}
		} // else
	}

	/**
	 * Appends class files under directory to filenames, subdirectories first, so deeper classes
	 * come before shallower ones. Order within a level follows File.list, which Java leaves
	 * unspecified. Any name containing ".class", not only ending in it, is taken.
	 */
	private Vector Recurse(String directory, Vector filenames) throws Exception {
		File topdir = new File(directory);
		String curdir[] = topdir.list();
		if (curdir == null)
			throw new TINIConvertorException("Could not open: " + directory);
		// build fully qualified path
		String curpath = topdir.getAbsolutePath()+File.separatorChar;
		int i;

		// First, recurse
		for (i = 0; i < curdir.length ; i++){
			File curfile = new File(curpath+curdir[i]);
			if (curfile.isDirectory()){
				System.out.println("directory: " + curfile.getAbsolutePath());
				filenames = Recurse(curpath+curdir[i], filenames);
			}
		}
		// Next, process files in the current directory
		for (i = 0; i < curdir.length ; i++){
			if (curdir[i].indexOf(".class") > -1)
				filenames.addElement(curpath+curdir[i]);
		}
		return filenames;
	}

	/**
	 * The four short overloads save no .jibdb or debug database and add no native libraries. Those
	 * without targetOffset use DEFAULT_TARGET_OFFSET, which only matters in flash format.
	 */
	public void doBuild(String filenames[],
					    String outfile,
					    String apiDBFile,
					    boolean useFlashFormat) throws Exception {
		System.out.println("No debug files will be written.");
		Vector nativefilenames = new Vector();
		Vector vfilenames = new Vector();
		for(int i = 0; i < filenames.length; i++) vfilenames.addElement(filenames[i]);
		doBuild(vfilenames, outfile, apiDBFile, null, null, nativefilenames,
											useFlashFormat, DEFAULT_TARGET_OFFSET);
	}

	public void doBuild(String directory,
					    String outfile,
					    String apiDBFile,
					    boolean useFlashFormat) throws Exception {
		System.out.println("No debug files will be written.");
		Vector nativefilenames = new Vector();
		Vector vfilenames = new Vector();
		vfilenames.addElement(directory); // Vector directory
		doBuild(vfilenames, outfile, apiDBFile, null, null, nativefilenames,
										useFlashFormat, DEFAULT_TARGET_OFFSET);
	}

	public void doBuild(String filenames[],
					    String outfile,
					    String apiDBFile,
					    boolean useFlashFormat,
					    int targetOffset) throws Exception {
		System.out.println("No debug files will be written.");
		Vector nativefilenames = new Vector();
		Vector vfilenames = new Vector();
		for(int i = 0; i < filenames.length; i++) vfilenames.addElement(filenames[i]);
		doBuild(vfilenames, outfile, apiDBFile, null, null, nativefilenames,
											useFlashFormat, targetOffset);
	}

	public void doBuild(String directory,
					    String outfile,
					    String apiDBFile,
					    boolean useFlashFormat,
					    int targetOffset) throws Exception {
		System.out.println("No debug files will be written.");
		Vector nativefilenames = new Vector();
		Vector vfilenames = new Vector();
		vfilenames.addElement(directory); // Vector directory
		doBuild(vfilenames, outfile, apiDBFile, null, null, nativefilenames,
											useFlashFormat, targetOffset);
	}

	public void doBuild(Vector filenames,
					    String outfile,
					    String apiDBFile,
					    String newjibDBFile,
					    String debugDBFile,
					    Vector nativeInputFiles,
					    boolean useFlashFormat,
						int targetOffset) throws Exception {
		// the list of Disassembler objects for adding classes and jibletification
		Classes = new Vector();
		// Database to hold information about API classes and methods available
		JiBDB apiDB = new JiBDB();
		// Database of class information for offline debugging
		JiBDebugDB debugDB = new JiBDebugDB(); 

		// Database of user native methods implemented
		UserNativeMethodTable unmt = new UserNativeMethodTable();

		// Keeps LoadDB and SaveDB from using one path. A null newjibDBFile never matches.
		if (apiDBFile.equals(newjibDBFile)) {
				System.out.println("Input .jibdb file and output .jibdb file have the same name!");
				throw new TINIConvertorException("Input .jibdb file and output .jibdb file have the same name!");
		}

		// Load and prepare to update the database
		apiDB.LoadDB(apiDBFile);			// This db will become the new DB once done
		apiDB.changeTag(APPLICATION_STARTTAG); // Mark all older classes as being for loading only

		// check for supplied directories
		for (int i = 0; i < filenames.size(); ){
			String directory = (String)filenames.elementAt(i);
			File topdir = new File(directory);
			// A directory entry is replaced by the files Recurse appends at the end. i is not
			// advanced, so the entry that slid into slot i is examined next.
			if (topdir.isDirectory()) {
				System.out.println( "Recursing directory: " +
							topdir.toString() );
				// remove this from the filename list and recurse down to get a full
				// list of files to process
				filenames.remove(i);
				filenames = Recurse(directory, filenames);
			} else 
				i++; // only increment if we aren't removing
		}

		for (int i = 0; i < filenames.size(); i++){
			AddFile((String)filenames.elementAt(i), apiDB, debugDB, unmt);
		}

		if (FindApplication(mainStartClass, apiDB)) {
			// make sure the program will run by checking for proper initialization 
			// order of all global variables and static class initializers.  If necessary,
			// reorder class files

			SortStaticDependencies(apiDB);

			// The databases are saved only after sorting, because FindApplication and
			// SortStaticDependencies swap tags in apiDB.
			if (debugDBFile != null) debugDB.SaveDB(debugDBFile);
			if (newjibDBFile != null) apiDB.SaveDB(newjibDBFile);

			WriteJiBlet(outfile, apiDB, unmt, nativeInputFiles, useFlashFormat, targetOffset);
			if (InfoMessages) System.out.println("Finished with build.");
		}
		else {
			if (mainStartClass == null) {
				System.out.println("No Application with main() found.");
				throw new TINIConvertorException("Error: No Application with main() found.");
			}
			System.out.println("No Application " + mainStartClass + " with main() found.");
			throw new TINIConvertorException("Error: No Application " + mainStartClass + " with main() found.");
		}
	}

	// Main entry point for TINIConvertor
	// get options and filenames

	public static void main(String[] args) throws Exception {
		String outputfile = null;
		String jibdbfile = null;
		String jibdebugdbfile = null;
		String newjibdbfile = null;
		String tempstr;
		boolean useFlashFormat = false;
		// By default, target address is 0x70100
		int	targetOffset = DEFAULT_TARGET_OFFSET;
		Vector inputfiles = new Vector();
		Vector nativeInputFiles = new Vector(); 

		System.out.println("TINIConvertor + ZIP");
		System.out.println("Version " + TINIConvertor.TINIConvertorVersion);
		System.out.println("built on or around " + TINIConvertor.TINIConvertorDate);

		System.out.println(Disassembler.Version + ", " + Disassembler.Date);
		System.out.println(JiBDB.JiBDBVersion + ", " + JiBDB.JiBDBDate);
		System.out.println(TINIConvertorCopyright);

		try {
			TINIConvertor converter = new TINIConvertor();
			converter.InfoMessages = true;

			// Options f, o, d, m, t and n take an argument. -f and -n may repeat, and their values
			// accumulate.
			GetOpt myopts = new GetOpt(args, "f:o:d:vm:lt:n:");
			int opt;
			while ((opt=myopts.getopt())!=GetOpt.optEOF){
				switch(opt){
					case 'f':
						if (myopts.optArgGet() != null)
							inputfiles.addElement(myopts.optArgGet());
						else
							System.out.println("Null filename ignored");
						break;
					case 'o':
						outputfile = myopts.optArgGet();
						break;
					case 'd':
						jibdbfile = myopts.optArgGet();
						break;
					case 'v':
						converter.printDisassembly = true;
						converter.DebugMessages = true;
						DebugState.debugOn = true;
						break;
					case 'm':
						converter.setMainStartClass(myopts.optArgGet());
						break;
					case 'l':
						useFlashFormat = true;
						break;
					case 'n':
						if (myopts.optArgGet() != null)
							nativeInputFiles.addElement(myopts.optArgGet());
						else
							System.out.println("Null filename ignored");
						break;

					case 't':
						tempstr = myopts.optArgGet();
						try {
							// Integer.decode reads 0x or # as hex, a leading 0 as octal, and
							// anything else as decimal. An invalid value keeps the previous target
							// address.
							targetOffset = Integer.decode(tempstr).intValue();
						}
						catch (NumberFormatException e){
							System.out.println("Target address " + tempstr+ " invalid.");
						}
						break;
				}
			}

			if (converter.getMainStartClass() == null)
				System.out.println("MainStartClass: First available.");
			else
				System.out.println("MainStartClass: " + converter.getMainStartClass());

			System.out.println("Target address: 0x" + Integer.toHexString(targetOffset));

			if (nativeInputFiles.size() != 0)
			{
				System.out.println("Native binaries to add:");
				for(int i = 0; i < nativeInputFiles.size(); i++) {
					System.out.println(nativeInputFiles.elementAt(i));
				}
			}

			// If -f, -o or -d is missing, usage is printed and the program exits with status 0.
			if ((inputfiles.size() == 0) || (outputfile == null) ||
				(jibdbfile == null)){
				System.out.println("USAGE: TINIConvertor -f <classfile/ZIPfile/directory> -o <outfile> -d <JiBDB>");
				System.out.println("Other options");
				System.out.println("-v (verbose output)");
				System.out.println("-m <class containing the static void main() to execute>");
				System.out.println("-n <native file>");
				System.out.println("-l (use flash file format)");
				System.out.println("-t <target address> (starting address, defaults to 0x" +
						Integer.toHexString(DEFAULT_TARGET_OFFSET) + ")");
				System.exit(0);
			}

			// main never sets newjibdbfile or jibdebugdbfile, so they stay null and no database
			// files are saved.
			converter.doBuild(inputfiles,
								outputfile,
								jibdbfile,
								newjibdbfile,
								jibdebugdbfile,
								nativeInputFiles,
								useFlashFormat,
								targetOffset);
		}
		catch (Exception e){
			System.out.println("Uncaught exception: " + e);
			e.printStackTrace();
			throw e;
		}
	}
}
