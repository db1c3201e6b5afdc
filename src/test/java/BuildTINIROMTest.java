/*
 * Runs BuildTINIROM.go on the classes of an API database built in a temporary folder and checks
 * the assembler include files it writes. Each test builds the database afresh, calls go with or
 * without the separate offset and native table files, and reads the outputs back as UTF-8 text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenlavan.tiniconvertor.BuildJiBDB;
import com.fenlavan.tiniconvertor.JiBDB;
import com.fenlavan.tiniconvertor.TestClasses;

public class BuildTINIROMTest
{
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private String apiDB;
   private BuildJiBDB builder;

   @Before
   public void buildApiDB() throws Exception
   {
      // main sends its messages to standard output through this field before it calls go.
      Field console = BuildTINIROM.class.getDeclaredField("console");
      console.setAccessible(true);
      console.set(null, System.out);
      apiDB = new File(tmp.getRoot(), "api.jibdb").getPath();
      // builder keeps the classes that go later converts.
      builder = TestClasses.buildApiDB(apiDB);
   }

   private String path(String name)
   {
      // A null name stays null, which go receives when no separate file is wanted.
      return (name == null) ? null : new File(tmp.getRoot(), name).getPath();
   }

   private String read(String name) throws Exception
   {
      return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), "UTF-8");
   }

   private void go(String apioffsets, String nativeoffsets) throws Exception
   {
      // apibytes, apiequ and etrans are always written; the two offset files are optional.
      new BuildTINIROM().go(builder.getClasses(), apiDB, path("apibytes.inc"), path("apiequ.inc"),
         path(apioffsets), path(nativeoffsets), path("etrans.inc"));
   }

   @Test
   public void separateFilesHoldEquatesExceptionTableAndNativeTables() throws Exception
   {
      go("apioffs.inc", "natoffs.inc");
      JiBDB db = new JiBDB();
      db.LoadDB(apiDB);

      String equ = read("apiequ.inc");
      assertTrue(equ, equ.indexOf("ROMAPIVersion1 equ 001H\nROMAPIVersion2 equ 000H\n") >= 0);
      // Expects the three throwable classes equated as 01H to 03H, one per line, with
      // ThrowableCount matching.
      assertTrue(equ, equ.indexOf("java_lang_Exception\tequ\t01H\njava_lang_RuntimeException\tequ\t02H\n" +
         "java_lang_Throwable\tequ\t03H\n") >= 0);
      assertTrue(equ, equ.indexOf("ThrowableCount equ 3\n") >= 0);
      assertTrue(equ, equ.indexOf("java_lang_String_CLASSNUM equ 005H\n") >= 0);
      // Method numbers come from the same database, written in hex with a leading 0.
      assertTrue(equ, equ.indexOf("THREAD_RUN_METHODNUMBER equ 0" + Integer.toHexString(
         db.methodNumberFromName("java/lang/Thread", "run()V")) + "H\n") >= 0);
      assertTrue(equ, equ.indexOf("THREADGROUP_UNCAUGHTEXCEPTION_METHODNUMBER equ 0" +
         Integer.toHexString(db.methodNumberFromName("java/lang/ThreadGroup",
         "uncaughtException(Ljava/lang/Thread;Ljava/lang/Throwable;)V")) + "H\n") >= 0);

      assertTrue(read("etrans.inc").endsWith("Exception_Trans:\n\nDB 000H, 001H, 000H, 004H, 000H, 00AH\n"));
      assertTrue(read("apioffs.inc").indexOf("ROM_API_Offset_Table:") >= 0);
      // With a separate offsets file the offset table appears only there.
      assertTrue(read("apibytes.inc").indexOf("ROM_API_Offset_Table:") < 0);
      String natives = read("natoffs.inc");
      assertTrue(natives, natives.indexOf("extrn code (Native_hashCode)\n") >= 0);
      assertTrue(natives, natives.indexOf("NM_ADDRS:\nDT Native_write\nDT Native_hashCode\n") >= 0);
   }

   @Test
   public void withoutSeparateFilesEverythingGoesIntoApibytes() throws Exception
   {
      // With both optional files null, apibytes must hold the offset table, then ROM_API_Start,
      // then NM_ADDRS.
      go(null, null);

      String bytes = read("apibytes.inc");
      int table = bytes.indexOf("ROM_API_Offset_Table:");
      int start = bytes.indexOf("ROM_API_Start:");
      assertTrue(table >= 0);
      assertTrue(start > table);
      assertTrue(bytes.indexOf("NM_ADDRS:") > start);
      String[] files = tmp.getRoot().list();
      Arrays.sort(files);
      // No other file may appear, so neither optional file was created.
      assertEquals("[api.jibdb, apibytes.inc, apiequ.inc, etrans.inc]", Arrays.asList(files).toString());
   }
}
