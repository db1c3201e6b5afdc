/*
 * Tests the class-file disassembler and the rewriting of method code against classes that ECJ
 * compiles at test time, with the JDK's javap as an independent reference for instruction offsets
 * and pool operands. Most tests compile a source through TestClasses into the temporary folder and
 * parse it with a Disassembler whose debugMessages flag is cleared before disassemble(). They then
 * find a method and its Code attribute by name. Other tests build Code attributes by hand, read
 * through a stream that yields one byte at a time, or write to a stream that always fails, to
 * reach the error paths.
 */
package com.fenlavan.tiniconvertor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.spi.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CodeAttributeTest
{
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * pick is shaped to use many pool operands (a string ldc, static field access, method calls,
    * the catch class and the new int[2][3] class). It also has a dense switch over 1 to 3, one
    * exception handler, and static synchronized flags with an int and a long parameter.
    */
   static final String SAMPLE =
      "public class Sample {\n" +
      "   static int total;\n" +
      "   static synchronized int pick(int k, long w) {\n" +
      "      String s = \"x\";\n" +
      "      switch (k) { case 1: total = 10; break; case 2: total = 20; break;\n" +
      "                   case 3: total = 5; break; default: total = 0; }\n" +
      "      try { s = s + k; } catch (RuntimeException e) { total = -1; }\n" +
      "      int[][] grid = new int[2][3];\n" +
      "      return s.length() + grid.length;\n" +
      "   }\n" +
      "}\n";

   private Disassembler disassemble(File classfile) throws Exception
   {
      Disassembler d = new Disassembler(new DataInputStream(new FileInputStream(classfile)));
      d.debugMessages = false;
      d.disassemble();
      return d;
   }

   /**
    * Linear search: an overloaded name gives the first match in class-file order, and a missing
    * name fails the test with that name as its message.
    */
   private MethodInfo method(Disassembler d, String name)
   {
      for(int i = 0; i < d.methods.length; i++)
         if(d.methods[i].name().equals(name))
            return d.methods[i];
      throw new AssertionError(name);
   }

   /**
    * The attribute's name comes from the constant pool at its nameIndex; a method without a "Code"
    * attribute fails the test.
    */
   private CodeAttribute code(Disassembler d, MethodInfo m) throws Exception
   {
      AttributeInfo[] attributes = m.getAttributes();
      for(int i = 0; i < attributes.length; i++)
         if(d.thePool.readUTF8(attributes[i].nameIndex()).equals("Code"))
            return new CodeAttribute(attributes[i]);
      throw new AssertionError("no Code");
   }

   /** The instructions of a method as the JDK's javap lists them: pc, mnemonic, pool index. */
   private Matcher javap(File classfile) throws Exception
   {
      StringWriter listing = new StringWriter();
      ToolProvider.findFirst("javap").get().run(new PrintWriter(listing), new PrintWriter(listing),
         "-c", "-p", classfile.getPath());
      String text = listing.toString();
      // The text is cut from pick's signature to its exception table, so only pick's instructions
      // match; SAMPLE's try/catch ensures an "Exception table" line follows.
      text = text.substring(text.indexOf("int pick("));
      text = text.substring(0, text.indexOf("Exception table"));
      // Group 1 is the pc, group 2 the mnemonic and group 4 the pool index after '#', absent when
      // the instruction has no pool operand; requiring a lowercase letter keeps tableswitch's "n:
      // target" lines out.
      return Pattern.compile("(?m)^\\s+(\\d+): ([a-z]\\w*)(\\s+#(\\d+))?").matcher(text);
   }

   @Test
   public void writeEntryTranslatesPoolOperandsAndKeepsTheRest() throws Exception
   {
      File classes = TestClasses.compile(tmp.getRoot(), new String[] {"Sample.java", SAMPLE}, "");
      File classfile = new File(classes, "Sample.class");
      Disassembler d = disassemble(classfile);
      // Stripping comes first so that poolEntryTranslation, used by writeEntry and below, maps
      // each original pool index to its index in the reduced pool.
      d.stripUselessEntries();
      // Only the class of the catch clause and Sample itself are registered; the catch type's tag
      // is checked at the end.
      JiBDB db = new JiBDB();
      db.AddClass("java/lang/RuntimeException", "java/lang/Exception");
      db.AddClass("Sample", "java/lang/Object");

      MethodInfo m = method(d, "pick");
      CodeAttribute ca = code(d, m);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      int written = m.writeEntry(new DataOutputStream(bytes), d.poolEntryTranslation, db);
      byte[] out = bytes.toByteArray();

      // The entry must be as long as getModifiedLength() predicts and as writeEntry reports.
      assertEquals(ca.getModifiedLength(), out.length);
      assertEquals(out.length, written);
      // pick's int and long parameters fill 1 + 2 = 3 local slots; the expected first byte is 3 |
      // 0x40 = 0x43, and bytes 5 and 6 hold the code length big-endian.
      assertEquals(3 | 0x40, out[0]);
      assertEquals(ca.code.length, ((out[5] & 0xff) << 8) | (out[6] & 0xff));

      // The expected code is the original with each pool operand javap reports replaced by its
      // translation. ldc gets one byte; every other instruction gets two big-endian bytes after
      // the opcode. For example, #7 translated to 3 at pc 4 makes bytes 5 and 6 0x00 and 0x03.
      // Every other byte must stay as it was.
      byte[] expected = (byte[])ca.code.clone();
      Matcher instruction = javap(classfile);
      int rewritten = 0;
      while(instruction.find())
      {
         if(instruction.group(4) == null)
            continue;
         int pc = Integer.parseInt(instruction.group(1));
         int index = d.poolEntryTranslation[Integer.parseInt(instruction.group(4))];
         if(instruction.group(2).equals("ldc"))
            expected[pc + 1] = (byte)index;
         else
         {
            expected[pc + 1] = (byte)(index >> 8);
            expected[pc + 2] = (byte)index;
         }
         rewritten++;
      }
      // More than eight rewritten operands shows the pattern really matched pick's listing, so the
      // comparison cannot pass on an empty match.
      assertTrue(rewritten > 8);
      byte[] newcode = new byte[ca.code.length];
      // The code starts at offset 7 of the written entry.
      System.arraycopy(out, 7, newcode, 0, newcode.length);
      assertArrayEquals(expected, newcode);

      // The exception table follows the code; the test expects a count of 1 in the byte at table +
      // 1, and the tag of java/lang/RuntimeException, big-endian, at table + 8 and table + 9.
      int table = 7 + newcode.length;
      assertEquals(1, out[table + 1]);
      assertEquals(db.classTag("java/lang/RuntimeException"),
         ((out[table + 8] & 0xff) << 8) | (out[table + 9] & 0xff));
   }

   @Test
   public void listingShowsEveryInstructionAtItsPc() throws Exception
   {
      File classes = TestClasses.compile(tmp.getRoot(), new String[] {"Sample.java", SAMPLE}, "");
      File classfile = new File(classes, "Sample.class");
      Disassembler d = disassemble(classfile);
      String listing = code(d, method(d, "pick")).toString();

      Matcher instruction = javap(classfile);
      // Each instruction javap lists must appear as four spaces, its pc, a colon, a space and the
      // mnemonic.
      while(instruction.find())
         assertTrue(instruction.group(0), listing.indexOf("    " + instruction.group(1) + ": " +
            instruction.group(2)) >= 0);
      // The dense switch over cases 1 to 3 compiles to a tableswitch, whose range and default the
      // listing must name.
      assertTrue(listing, listing.indexOf("tableswitch 1 to 3: default->") >= 0);
   }

   /**
    * Lays out a Code attribute by hand. It has name index 1 and length 12 + code length, where 12
    * = 2 + 2 + 4 for max_stack, max_locals and code_length plus 2 + 2 for the empty handler and
    * attribute tables. Then come max_stack and max_locals of 2 and the code.
    */
   private CodeAttribute rawCode(int[] code) throws Exception
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bytes);
      dos.writeShort(1);
      dos.writeInt(12 + code.length);
      dos.writeShort(2);
      dos.writeShort(2);
      dos.writeInt(code.length);
      for(int i = 0; i < code.length; i++)
         dos.write(code[i]);
      dos.writeShort(0);
      dos.writeShort(0);
      AttributeInfo ai = new AttributeInfo(new DataInputStream(
         new ByteArrayInputStream(bytes.toByteArray())));
      return new CodeAttribute(ai);
   }

   @Test
   public void verifyByteCodesRefusesUnknownOpcodesAndCodeThatRunsPastTheEnd() throws Exception
   {
      // Accepted: nop, then wide iinc (0xc4 0x84) with a two-byte index 1 and a two-byte constant
      // 2, then return, so wide's longer operand form is counted correctly.
      rawCode(new int[] {0x00, 0xc4, 0x84, 0, 1, 0, 2, 0xb1}).verifyByteCodes();

      // Each bad sequence starts with nop so the fault sits at pc 1, which the exception message
      // must begin with; sipush needs two operand bytes and gets one.
      int[][] bad = {
         {0x00, 0xba},                                    // unused opcode
         {0x00, 0x11, 0x01},                              // sipush without its second byte
         {0x00, 0xaa, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5} // tableswitch 0 to 5 without targets
      };
      for(int i = 0; i < bad.length; i++)
      {
         try
         {
            rawCode(bad[i]).verifyByteCodes();
            fail("accepted " + i);
         }
         catch(DisassemblerException e)
         {
            assertTrue(e.getMessage(), e.getMessage().startsWith("pc 1: "));
         }
      }
   }

   @Test
   public void checkReferencesWaitsForTheClassesAStaticInitializerUses() throws Exception
   {
      File classes = TestClasses.compile(tmp.getRoot(), new String[] {
         "B.java", "public class B { static int y = C.x + 1; }",
         "C.java", "public class C { static int x = 7; }"}, "");
      Hashtable resolved = new Hashtable();

      Disassembler b = disassemble(new File(classes, "B.class"));
      // B's static initializer reads C.x, so B is expected to be unready until "C" is in the table
      // of resolved names; C, which reads no other class, is ready with an empty table.
      assertFalse(b.checkReferences(resolved));
      resolved.put("C", "C");
      assertTrue(b.checkReferences(resolved));
      assertTrue(disassemble(new File(classes, "C.class")).checkReferences(new Hashtable()));
   }

   @Test
   public void staticFinalGetsASlotOnlyWhenTheInitializerReferencesIt() throws Exception
   {
      File classes = TestClasses.compile(tmp.getRoot(), new String[] {"F.java",
         "public class F { static final int K = 5; static final int[] T = new int[K]; }"}, "");
      Disassembler f = disassemble(new File(classes, "F.class"));

      // K is a compile-time constant, so 5 is inlined into new int[K] and the initializer never
      // reads K; only T, which it assigns, is expected to count as a static field.
      assertEquals(1, f.getStaticFieldCount());
      assertEquals("T", f.getFieldStrings()[0][0]);
   }

   @Test
   public void codeLengthCountsEveryMethod() throws Exception
   {
      File classes = TestClasses.compile(tmp.getRoot(), new String[] {"E.java",
         "public class E { }"}, "");

      // An empty class still has its default constructor: aload_0, invokespecial with a two-byte
      // index, return, so 1 + 3 + 1 = 5 bytes.
      assertEquals(5, disassemble(new File(classes, "E.class")).getCodeLength());
   }

   @Test
   public void classReadsFromAStreamThatHandsOverOneByteAtATime() throws Exception
   {
      File classes = TestClasses.compile(tmp.getRoot(), new String[] {"Sample.java", SAMPLE}, "");
      Disassembler d = new Disassembler(new DataInputStream(new FilterInputStream(
         new FileInputStream(new File(classes, "Sample.class"))) {
         public int read(byte[] b, int off, int len) throws IOException
         {
            // Each read call hands over at most one byte, so the parser must loop until it has
            // what it needs; pick's code must still equal that of a normal read.
            return super.read(b, off, Math.min(len, 1));
         }
      }));
      d.debugMessages = false;
      d.disassemble();

      Disassembler whole = disassemble(new File(classes, "Sample.class"));
      assertArrayEquals(code(whole, method(whole, "pick")).code, code(d, method(d, "pick")).code);
   }

   @Test
   public void longConstantShowsItsFullValue() throws Exception
   {
      File classes = TestClasses.compile(tmp.getRoot(), new String[] {"L.java",
         "public class L { static long k = 0x0102030405060708L; }"}, "");
      String pool = disassemble(new File(classes, "L.class")).thePool.toString();

      // 0x0102030405060708 must appear as one 64-bit decimal value in the pool listing.
      assertTrue(pool, pool.indexOf("long               72623859790382856") >= 0);
   }

   @Test
   public void argumentCountTakesEachArrayAsOne() throws Exception
   {
      File classes = TestClasses.compile(tmp.getRoot(), new String[] {"E.java",
         "public class E { }"}, "");

      // A String array, a two-dimensional int array and an int make 3; an array counts once,
      // whatever its number of dimensions.
      assertEquals(3, disassemble(new File(classes, "E.class"))
         .calcNumberOfArgs("([Ljava/lang/String;[[II)V"));
   }

   @Test
   public void writeFailureReachesTheCaller() throws Exception
   {
      File classes = TestClasses.compile(tmp.getRoot(), new String[] {"Sample.java", SAMPLE}, "");
      String file = new File(tmp.getRoot(), "api.jibdb").getPath();
      TestClasses.buildApiDB(file);
      JiBDB db = new JiBDB();
      db.LoadDB(file);
      // The full write path is set up first: the API database with changeTag(0x8000), Sample added
      // with a user native method table, and all modifications done before writeNewClass.
      db.changeTag(0x8000);
      UserNativeMethodTable unmt = new UserNativeMethodTable();
      Disassembler d = disassemble(new File(classes, "Sample.class"));
      d.AddClassToDB(db, unmt, true);
      d.doAllModifications(db);

      try
      {
         // Every byte written throws, so the test passes only if writeNewClass lets the
         // IOException reach the caller.
         d.writeNewClass(new DataOutputStream(new OutputStream() {
            public void write(int b) throws IOException
            {
               throw new IOException("disk full");
            }
         }), db, unmt);
         fail("write failure ignored");
      }
      catch(IOException e)
      {
      }
   }
}
