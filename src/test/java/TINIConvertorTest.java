/*
 * Compiles small Java sources, converts them with TINIConvertor.doBuild against a freshly built
 * API database, and parses the binary image it writes. topLevelBlock checks the "TINI" header and
 * trailing CRC block and returns the block between them, entries walks its tagged entries, and
 * classTags reads each class record's tag from the class blob. Lengths in the image are
 * little-endian, read by le32, while class blob values are big-endian, read by be.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenlavan.tiniconvertor.CRC16;
import com.fenlavan.tiniconvertor.JiBDB;
import com.fenlavan.tiniconvertor.JiBDebugDB;
import com.fenlavan.tiniconvertor.TINIConvertorException;
import com.fenlavan.tiniconvertor.TestClasses;

public class TINIConvertorTest
{
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private String apiDB;
   private String newDB;

   @Before
   public void buildApiDB() throws Exception
   {
      apiDB = new File(tmp.getRoot(), "api.jibdb").getPath();
      newDB = new File(tmp.getRoot(), "app.jibdb").getPath();
      TestClasses.buildApiDB(apiDB);
   }

   private File example() throws Exception
   {
      // The path is relative to the working directory, so the tests must run from the project
      // root.
      String source = new String(Files.readAllBytes(new File("stubs/app/HelloWorld.java").toPath()),
         "UTF-8");
      return TestClasses.compile(tmp.newFolder(), new String[] {"HelloWorld.java", source}, "");
   }

   private Vector files(File classes, String[] names)
   {
      Vector files = new Vector();
      for(int i = 0; i < names.length; i++)
         files.addElement(new File(classes, names[i] + ".class").getPath());
      return files;
   }

   private byte[] build(TINIConvertor converter, Vector files, String debugDB, Vector natives,
                        boolean flash, int target) throws Exception
   {
      File out = new File(tmp.getRoot(), "app.tbin");
      // doBuild writes the image to out and a database to newDB, which tests reload to look up
      // class tags.
      converter.doBuild(files, out.getPath(), apiDB, newDB, debugDB, natives, flash, target);
      return Files.readAllBytes(out.toPath());
   }

   private byte[] build(Vector files) throws Exception
   {
      return build(new TINIConvertor(), files, null, new Vector(), false, 0x70100);
   }

   static int le32(byte[] b, int pos)
   {
      return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8 | (b[pos + 2] & 0xff) << 16 |
         (b[pos + 3] & 0xff) << 24;
   }

   static int be(byte[] b, int pos, int count)
   {
      int value = 0;
      for(int i = 0; i < count; i++)
         value = (value << 8) | (b[pos + i] & 0xff);
      return value;
   }

   /** Checks header and CRC block, and returns the top-level block. */
   static byte[] topLevelBlock(byte[] image) throws Exception
   {
      assertEquals("TINI", new String(image, 0, 4, "US-ASCII"));
      // Bytes 4 to 6 must be 0, 0, 1; bytes 7 to 10 hold the block's length.
      assertArrayEquals(new byte[] {0, 0, 1}, new byte[] {image[4], image[5], image[6]});
      byte[] block = new byte[le32(image, 7)];
      System.arraycopy(image, 11, block, 0, block.length);
      // A CRC block follows: tag 2, length 2, the little-endian CRC16 of the block from seed 0,
      // then a 0xff that must end the image.
      int crc = 11 + block.length;
      assertEquals(2, image[crc]);
      assertEquals(2, le32(image, crc + 1));
      assertEquals(CRC16.update(block, 0, block.length, (short)0) & 0xffff,
         (image[crc + 5] & 0xff) | (image[crc + 6] & 0xff) << 8);
      assertEquals((byte)0xff, image[crc + 7]);
      assertEquals(crc + 8, image.length);
      return block;
   }

   /** Returns the position of each entry of the top-level block, keyed by its tag. */
   static int[] entries(byte[] block, StringBuffer tags)
   {
      int[] where = new int[256];
      int pos = 0;
      // Each entry is a tag byte, a four-byte little-endian length and its data, and 0xff ends the
      // list: tag 5 with length 2 at pos 0 has data at 5 and the next entry at 7.
      while(block[pos] != (byte)0xff)
      {
         tags.append(Integer.toHexString(block[pos])).append(' ');
         where[block[pos]] = pos + 5;
         pos += 5 + le32(block, pos + 1);
      }
      assertEquals(block.length, pos + 1);
      return where;
   }

   /** Returns the class tag of each class record in the class blob. */
   static int[] classTags(byte[] block) throws Exception
   {
      // Entry 7 is the class blob: a u2 count, count three-byte record offsets, then the records,
      // each with its u2 tag two bytes in. With count 2 the records start at blob + 8, and a
      // record at offset 0x10 has its tag at blob + 0x1a.
      int blob = entries(block, new StringBuffer())[7];
      int count = be(block, blob, 2);
      int[] tags = new int[count];
      for(int i = 0; i < count; i++)
         tags[i] = be(block, blob + 2 + 3 * count + be(block, blob + 2 + 3 * i, 3) + 2, 2);
      return tags;
   }

   @Test
   public void imageHoldsVersionMainOffsetNativesAndClassBlobUnderItsCrc() throws Exception
   {
      byte[] block = topLevelBlock(build(files(example(), new String[] {"HelloWorld"})));
      StringBuffer tags = new StringBuffer();
      int[] where = entries(block, tags);

      assertEquals("5 6 8 7 ", tags.toString());
      // Entry 5 must begin 1, 0, entry 6 hold a positive value, entry 7 one class at offset 0
      // tagged 0x8000, and entry 8 a name with its length byte 3 bytes in and its text 5 bytes in.
      assertArrayEquals(new byte[] {1, 0}, new byte[] {block[where[5]], block[where[5] + 1]});
      assertTrue(le32(block, where[6]) > 0);
      assertEquals(1, be(block, where[7], 2));
      assertEquals(0, be(block, where[7] + 2, 3));
      assertArrayEquals(new int[] {0x8000}, classTags(block));
      assertEquals("Native_readSwitches",
         new String(block, where[8] + 5, be(block, where[8] + 3, 1), "US-ASCII"));
   }

   @Test
   public void flashRecordsSplitAt64KBoundaries() throws Exception
   {
      Vector files = files(example(), new String[] {"HelloWorld"});
      byte[] image = build(files);
      // At 0x7ff00 the 64K boundary falls 0x100 bytes into the image, so two records are expected:
      // 0x100 bytes at 0x7ff00, then the rest at 0x80000.
      byte[] flash = build(new TINIConvertor(), files, null, new Vector(), true, 0x7ff00);

      int[] addresses = {0x7ff00, 0x80000};
      int[] lengths = {0x100, image.length - 0x100};
      int pos = 0;
      for(int i = 0; i < 2; i++)
      {
         // Each record is a three-byte little-endian address, the length minus one in two
         // little-endian bytes, the data, then its little-endian CRC16.
         assertEquals(addresses[i], le32(flash, pos) & 0xffffff);
         assertEquals(lengths[i] - 1, (flash[pos + 3] & 0xff) | (flash[pos + 4] & 0xff) << 8);
         byte[] data = new byte[lengths[i]];
         System.arraycopy(flash, pos + 5, data, 0, data.length);
         byte[] expected = new byte[lengths[i]];
         // The data must equal the plain image at the same distance from the start address.
         System.arraycopy(image, addresses[i] - 0x7ff00, expected, 0, expected.length);
         assertArrayEquals(expected, data);
         pos += 5 + data.length;
         assertEquals(CRC16.update(data, 0, data.length, (short)0) & 0xffff,
            (flash[pos] & 0xff) | (flash[pos + 1] & 0xff) << 8);
         pos += 2;
      }
      assertEquals(flash.length, pos);
   }

   @Test
   public void nativeLibraryFoundGetsABlobAndMissingOneIsSkipped() throws Exception
   {
      File library = tmp.newFile("serial.tlib");
      Files.write(library.toPath(), new byte[] {7, 8, 9});
      Vector natives = new Vector();
      natives.addElement(library.getPath());
      // This path does not exist, so only serial.tlib may appear.
      natives.addElement(new File(tmp.getRoot(), "missing.tlib").getPath());

      byte[] block = topLevelBlock(build(new TINIConvertor(),
         files(example(), new String[] {"HelloWorld"}), null, natives, false, 0x70100));
      StringBuffer tags = new StringBuffer();
      int blob = entries(block, tags)[9];

      assertEquals("9 5 6 8 7 ", tags.toString());
      // Inside entry 9: sub-entry 0x0a with the 11-byte file name, then 0x0b with the 3 library
      // bytes, then 0xff.
      assertEquals(0x0a, block[blob]);
      assertEquals(11, le32(block, blob + 1));
      assertEquals("serial.tlib", new String(block, blob + 5, 11, "US-ASCII"));
      assertEquals(0x0b, block[blob + 16]);
      assertEquals(3, le32(block, blob + 17));
      assertArrayEquals(new byte[] {7, 8, 9, (byte)0xff},
         new byte[] {block[blob + 21], block[blob + 22], block[blob + 23], block[blob + 24]});
   }

   @Test
   public void namedMainClassGoesFirstAndAnUnknownOneIsRefused() throws Exception
   {
      File classes = TestClasses.compile(tmp.newFolder(), new String[] {
         "A.java", "public class A { public static void main(String[] args) { } }",
         "B.java", "public class B { public static void main(String[] args) { } }"}, "");
      TINIConvertor converter = new TINIConvertor();
      // B is named main though A comes first in the list; it must take tag 0x8000 and lead the
      // class blob.
      converter.setMainStartClass("B");

      byte[] block = topLevelBlock(build(converter, files(classes, new String[] {"A", "B"}), null,
         new Vector(), false, 0x70100));
      JiBDB db = new JiBDB();
      db.LoadDB(newDB);
      assertEquals(0x8000, db.classTag("B"));
      assertArrayEquals(new int[] {0x8000, db.classTag("A")}, classTags(block));

      converter.setMainStartClass("C");
      try
      {
         build(converter, files(classes, new String[] {"A", "B"}), null, new Vector(), false, 0);
         fail("built without the named main class");
      }
      catch(TINIConvertorException e)
      {
      }
   }

   @Test
   public void staticInitializerDependenciesReorderTheClasses() throws Exception
   {
      File classes = TestClasses.compile(tmp.newFolder(), new String[] {
         "A.java", "public class A { public static void main(String[] args) { B.y++; } }",
         "B.java", "public class B { static int y = C.x + 1; }",
         "C.java", "public class C { static int x = 7; public static void main(String[] a) { } }"},
         "");

      // B's static initialiser reads C.x, so C must be tagged before B: A keeps 0x8000, then C
      // gets 0x8001 and B 0x8002.
      byte[] block = topLevelBlock(build(files(classes, new String[] {"A", "B", "C"})));
      JiBDB db = new JiBDB();
      db.LoadDB(newDB);

      assertArrayEquals(new int[] {0x8000, 0x8001, 0x8002}, classTags(block));
      assertEquals(0x8001, db.classTag("C"));
      assertEquals(0x8002, db.classTag("B"));

      // A database saved by a build tags its classes from 0x8000, so C, built before, doesn't
      // count as resolved: the last class waits on it, which is reported, and the order kept.
      build(files(classes, new String[] {"C"}));
      // The database saved by that build becomes the API database of the next, and newDB moves to
      // a new file so it is not overwritten.
      apiDB = newDB;
      newDB = new File(tmp.getRoot(), "next.jibdb").getPath();
      block = topLevelBlock(build(files(classes, new String[] {"A", "B"})));
      assertArrayEquals(new int[] {0x8000, 0x8001}, classTags(block));
   }

   @Test
   public void debugDatabaseAnswersSourceLineAndVariableQueries() throws Exception
   {
      // Compiled with "-g" so the class carries the line number and local variable tables the
      // queries below need.
      File classes = TestClasses.compile(tmp.newFolder(), new String[] {"Counter.java",
         "public class Counter {\n" +
         "   static int shown;\n" +
         "   public static void main(String[] args) {\n" +
         "      int total = 0;\n" +
         "      for (int i = 0; i < 3; i++)\n" +
         "         total += i;\n" +
         "      shown = total;\n" +
         "   }\n" +
         "}\n"}, "-g");
      String debugDB = new File(tmp.getRoot(), "app.jibdebugdb").getPath();
      build(new TINIConvertor(), files(classes, new String[] {"Counter"}), debugDB, new Vector(),
         false, 0x70100);

      // Reopens the debug database from its file, so the answers come from what doBuild wrote.
      JiBDebugDB db = new JiBDebugDB(debugDB);
      String main = "main([Ljava/lang/String;)V";
      assertEquals("Counter.java", db.getSourceFilename("Counter"));
      // The loop body, line 6, is iload_1 iload_2 iadd istore_1 from pc 7; i is slot 2 from pc 4.
      assertEquals(6, db.getLineNumber("Counter", main, 9));
      assertEquals("i", db.getLocalVariableName("Counter", main, 2, 9));
   }
}
