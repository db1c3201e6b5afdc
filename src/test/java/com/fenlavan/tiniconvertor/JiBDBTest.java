package com.fenlavan.tiniconvertor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JiBDBTest
{
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void savedDatabaseLoadsBackWithSortedTagsNativesAndInterfaceMethods() throws Exception
   {
      String file = new File(tmp.getRoot(), "api.jibdb").getPath();
      TestClasses.buildApiDB(file);
      JiBDB db = new JiBDB();
      db.LoadDB(file);

      // Tags follow sorted class names: java/io/PrintStream is first of the 11 with tag 0,
      // java/lang/Exception gets 1 and java/lang/Throwable is last with 10.
      assertEquals("0100", db.GetVersion());
      assertEquals(11, db.getClassesCount());
      assertEquals(0, db.classTag("java/io/PrintStream"));
      assertEquals(1, db.classTag("java/lang/Exception"));
      assertEquals(10, db.classTag("java/lang/Throwable"));
      // The six natives are write, hashCode, intern, arraycopy, start and currentThread, so tags 0
      // to 5 are taken and Port.poll below gets 6.
      assertEquals(6, db.getNativeMethodsCount());
      assertTrue(db.isNative("java/lang/Object", "hashCode()I"));
      assertTrue(db.isInterface("java/lang/Runnable"));
      assertEquals(0, db.interfaceMethodHash("java/lang/Runnablerun()V"));
      assertEquals("run()V", db.buildInterfaceMethodStrings("java/lang/Thread")[0][0]);

      // A native added after loading gets the next free tag.
      db.AddClass("Port", "java/lang/Object");
      db.AddNativeMethod("Port", "poll", "()I");
      assertEquals(6, db.nativeMethodTag("Port", "poll", "()I"));
   }

   @Test
   public void loadRefusesAFileWhoseHashDoesNotMatch() throws Exception
   {
      File file = new File(tmp.getRoot(), "api.jibdb");
      TestClasses.buildApiDB(file.getPath());
      String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
      // Only the text changes and the stored hash stays as saved, so LoadDB must see the mismatch.
      Files.write(file.toPath(), text.replaceFirst("Version:0100", "Version:0101").getBytes("UTF-8"));

      try
      {
         new JiBDB().LoadDB(file.getPath());
         fail("loaded a changed file");
      }
      catch(JiBDBException e)
      {
         assertTrue(e.getMessage(), e.getMessage().startsWith("JiBDB File corrupted"));
      }
   }
}
