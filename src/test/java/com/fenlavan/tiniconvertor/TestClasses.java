package com.fenlavan.tiniconvertor;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;

import org.eclipse.jdt.core.compiler.batch.BatchCompiler;

/**
 * Makes the tests' input: class files of version 45.3 compiled with ECJ from the stand-in API in
 * stubs/api and from small sources, and the .jibdb of the stand-in API.
 */
public class TestClasses
{
   private static File api;

   /** The stand-in API, compiled once into target/test-api. */
   public static synchronized File api()
   {
      // The synchronized method and the null check make the API compile only once even if tests
      // run in parallel; it uses its own source folder as boot class path, since it defines
      // java.lang itself.
      if(api == null)
      {
         api = new File("target/test-api");
         compile("stubs/api", new File("stubs/api"), api, "");
      }
      return api;
   }

   /**
    * Compiles sources, given as file name and text pairs, against the stand-in API into
    * folder/classes, and returns that folder.
    */
   public static File compile(File folder, String[] sources, String options) throws IOException
   {
      File src = new File(folder, "src");
      src.mkdirs();
      // Names and texts alternate, so an array of odd length throws ArrayIndexOutOfBoundsException
      // at its last name.
      for(int i = 0; i < sources.length; i += 2)
         Files.write(new File(src, sources[i]).toPath(), sources[i + 1].getBytes("UTF-8"));
      File classes = new File(folder, "classes");
      compile(api().getPath(), src, classes, options);
      return classes;
   }

   private static void compile(String bootclasspath, File src, File classes, String options)
   {
      StringWriter messages = new StringWriter();
      // trim drops the leading space when options is empty, so split gives no empty first
      // argument: "" yields -1.3, -target, 1.1, -bootclasspath, then the path, -d, the output
      // folder and the source folder.
      String[] args = (options + " -1.3 -target 1.1 -bootclasspath").trim().split(" ");
      String[] all = new String[args.length + 4];
      System.arraycopy(args, 0, all, 0, args.length);
      all[args.length] = bootclasspath;
      all[args.length + 1] = "-d";
      all[args.length + 2] = classes.getPath();
      all[args.length + 3] = src.getPath();
      PrintWriter pw = new PrintWriter(messages);
      boolean compiled = BatchCompiler.compile(all, pw, pw, null);
      // A failed compile fails the calling test with the compiler's messages as its text.
      assertTrue(messages.toString(), compiled);
   }

   /** Writes the .jibdb of the stand-in API, version 0100, and returns its builder. */
   public static BuildJiBDB buildApiDB(String jibdb) throws JiBDBException
   {
      BuildJiBDB builder = new BuildJiBDB();
      builder.go(api().getPath(), jibdb, "0100");
      return builder;
   }
}
