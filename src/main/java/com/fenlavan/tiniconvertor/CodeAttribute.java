/*
 * Parses a method's Code attribute body, then walks its bytecode one instruction at a time. The
 * walks check that every instruction decodes, mark class references, test which classes and fields
 * the code touches, count and rewrite pool operands, and print. Every walk advances pc by
 * instructionLength, which reads operand widths from OPERANDS, so an unknown opcode or a cut-off
 * instruction throws DisassemblerException in any of them. writeEntry rewrites only pool indices
 * in a copy through pooltrans, so lengths and offsets stay the same, and getModifiedLength gives
 * its size in advance. Line number and local variable tables are found by name among the nested
 * attributes.
 */
package com.fenlavan.tiniconvertor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The Code attribute of a method, read from its AttributeInfo, and its conversion.
 *
 * The method record that writeEntry writes, big-endian like the rest of the class record:
 *   u1  number of arguments in the low 5 bits, 0x40 when the method is synchronized
 *   u2  max_stack
 *   u2  max_locals
 *   u2  code_length
 *   the code, each constant pool operand replaced by its translated index (ldc keeps one byte,
 *       the other pool instructions two); every other byte is copied, so pcs, branch offsets,
 *       switch padding, line numbers and local variable ranges stay valid
 *   u2  exception table length
 *   per entry: u2 start_pc, u2 end_pc, u2 handler_pc, u2 class tag of the caught class
 *       (0xFFFF catches everything)
 */
public class CodeAttribute
{
   /**
    * Pool index of the attribute's name, taken from the AttributeInfo.
    */
   int nameIndex;
   /**
    * The raw attribute body, kept so readData can return it unchanged.
    */
   byte[] data;
   int maxStack;
   int maxLocals;
   /**
    * The bytecode as parsed; writeEntry rewrites a copy, never this array.
    */
   byte[] code;
   /** start_pc, end_pc, handler_pc and catch_type of each entry */
   int[][] exceptionTable;
   /**
    * Nested attributes such as the line number and local variable tables, searched by
    * findAttribute.
    */
   AttributeInfo[] attributes;

   /**
    * Mnemonics of the opcodes of class file version 45.3; 0xba is unused.
    */
   static final String[] MNEMONICS = {
      "nop", "aconst_null", "iconst_m1", "iconst_0", "iconst_1", "iconst_2", "iconst_3",
      "iconst_4", "iconst_5", "lconst_0", "lconst_1", "fconst_0", "fconst_1", "fconst_2",
      "dconst_0", "dconst_1", "bipush", "sipush", "ldc", "ldc_w", "ldc2_w", "iload", "lload",
      "fload", "dload", "aload", "iload_0", "iload_1", "iload_2", "iload_3", "lload_0", "lload_1",
      "lload_2", "lload_3", "fload_0", "fload_1", "fload_2", "fload_3", "dload_0", "dload_1",
      "dload_2", "dload_3", "aload_0", "aload_1", "aload_2", "aload_3", "iaload", "laload",
      "faload", "daload", "aaload", "baload", "caload", "saload", "istore", "lstore", "fstore",
      "dstore", "astore", "istore_0", "istore_1", "istore_2", "istore_3", "lstore_0",
      "lstore_1", "lstore_2", "lstore_3", "fstore_0", "fstore_1", "fstore_2", "fstore_3",
      "dstore_0", "dstore_1", "dstore_2", "dstore_3", "astore_0", "astore_1", "astore_2",
      "astore_3", "iastore", "lastore", "fastore", "dastore", "aastore", "bastore", "castore",
      "sastore", "pop", "pop2", "dup", "dup_x1", "dup_x2", "dup2", "dup2_x1", "dup2_x2", "swap",
      "iadd", "ladd", "fadd", "dadd", "isub", "lsub", "fsub", "dsub", "imul", "lmul", "fmul",
      "dmul", "idiv", "ldiv", "fdiv", "ddiv", "irem", "lrem", "frem", "drem", "ineg", "lneg",
      "fneg", "dneg", "ishl", "lshl", "ishr", "lshr", "iushr", "lushr", "iand", "land", "ior",
      "lor", "ixor", "lxor", "iinc", "i2l", "i2f", "i2d", "l2i", "l2f", "l2d", "f2i", "f2l", "f2d",
      "d2i", "d2l", "d2f", "i2b", "i2c", "i2s", "lcmp", "fcmpl", "fcmpg", "dcmpl", "dcmpg", "ifeq",
      "ifne", "iflt", "ifge", "ifgt", "ifle", "if_icmpeq", "if_icmpne", "if_icmplt", "if_icmpge",
      "if_icmpgt", "if_icmple", "if_acmpeq", "if_acmpne", "goto", "jsr", "ret", "tableswitch",
      "lookupswitch", "ireturn", "lreturn", "freturn", "dreturn", "areturn", "return",
      "getstatic", "putstatic", "getfield", "putfield", "invokevirtual", "invokespecial",
      "invokestatic", "invokeinterface", null, "new", "newarray", "anewarray", "arraylength",
      "athrow", "checkcast", "instanceof", "monitorenter", "monitorexit", "wide",
      "multianewarray", "ifnull", "ifnonnull", "goto_w", "jsr_w"
   };

   /**
    * The operands of each opcode, one character per opcode from 0x00: a digit is that many plain
    * operand bytes, p a one-byte pool index, P a two-byte pool index, I a two-byte pool index and
    * two more bytes, M a two-byte pool index and one more byte, b and B a two- and four-byte
    * branch offset, t tableswitch, l lookupswitch, w wide and x an unused opcode.
    */
   static final String OPERANDS =
      "0000000000000000" + "12pPP11111000000" + "0000000000000000" + "0000001111100000" +
      "0000000000000000" + "0000000000000000" + "0000000000000000" + "0000000000000000" +
      "0000200000000000" + "000000000bbbbbbb" + "bbbbbbbbb1tl0000" + "00PPPPPPPIxP1P00" +
      "PP00wMbbBB";

   /**
    * Reads the body in Code attribute order: u2 max_stack, u2 max_locals, a four-byte code length
    * and the code, four u2 per exception entry, then the nested attributes. A body shorter than
    * its counts claim ends in an IOException from DataInputStream.
    */
   public CodeAttribute(AttributeInfo ai) throws IOException
   {
      nameIndex = ai.nameIndex();
      data = ai.getInfoArray();

      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

      maxStack = dis.readUnsignedShort();
      maxLocals = dis.readUnsignedShort();
      code = new byte[dis.readInt()];
      dis.readFully(code);

      // A catch_type of 0 in the last column means any exception.
      exceptionTable = new int[dis.readUnsignedShort()][4];
      for(int i = 0; i < exceptionTable.length; i++)
         for(int j = 0; j < 4; j++)
            exceptionTable[i][j] = dis.readUnsignedShort();

      attributes = new AttributeInfo[dis.readUnsignedShort()];
      for(int i = 0; i < attributes.length; i++)
         attributes[i] = new AttributeInfo(dis);
   }

   public int nameIndex()
   {
      return nameIndex;
   }

   /**
    * Returns the body of the attribute as it was read.
    */
   public byte[] readData()
   {
      return data;
   }

   private int u1(int pos)
   {
      return code[pos] & 0xff;
   }

   private int u2(int pos)
   {
      // e.g. bytes 0x01 0x2c give 300.
      return ((code[pos] & 0xff) << 8) | (code[pos + 1] & 0xff);
   }

   private int s4(int pos)
   {
      // Signed, as switch offsets and bounds need: bytes ff ff ff fe give -2.
      return ((code[pos] & 0xff) << 24) | ((code[pos + 1] & 0xff) << 16) |
         ((code[pos + 2] & 0xff) << 8) | (code[pos + 3] & 0xff);
   }

   private static char operands(int opcode)
   {
      // OPERANDS ends at 0xc9, so 0xca and above count as unused.
      return (opcode < OPERANDS.length()) ? OPERANDS.charAt(opcode) : 'x';
   }

   /**
    * Width of the constant pool index that follows the opcode: 0, 1 or 2 bytes.
    */
   private static int poolIndexWidth(int opcode)
   {
      switch(operands(opcode))
      {
         case 'p':
            return 1;
         case 'P':
         case 'I':
         case 'M':
            return 2;
         default:
            return 0;
      }
   }

   /**
    * Start of the first switch operand: the switch opcode is followed by padding to the next
    * multiple of 4, counted from the start of the code.
    */
   private static int switchBase(int pc)
   {
      // e.g. a switch at pc 1 has padding at 2 and 3 and operands from 4; at pc 3 it has none and
      // operands from 4; at pc 4 padding 5 to 7 and operands from 8.
      return (pc + 4) & ~3;
   }

   /**
    * Returns the length of the instruction at pc, operands included.
    *
    * @exception DisassemblerException for an unknown opcode, or an instruction that runs past
    * the end of the code.
    */
   int instructionLength(int pc)
   {
      int opcode = u1(pc);
      // A long, so a huge table count cannot overflow int arithmetic and wrap back into range.
      long end;

      switch(operands(opcode))
      {
         case 'x':
            throw new DisassemblerException("pc " + pc + ": unknown opcode 0x" +
               Integer.toHexString(opcode));
         case 't':
            // Default, low and high take 12 bytes, then one four-byte offset per value from low to
            // high: at pc 0 with low 0 and high 2, end is 4 + 12 + 12 = 28. The count is read only
            // once the fixed part fits, so s4 never reads past the code.
            end = switchBase(pc) + 12;
            if(end <= code.length)
               end += 4 * ((long)s4(switchBase(pc) + 8) - s4(switchBase(pc) + 4) + 1);
            break;
         case 'l':
            // Default and npairs take 8 bytes, then eight bytes per match and offset pair.
            end = switchBase(pc) + 8;
            if(end <= code.length)
               end += 8 * (long)s4(switchBase(pc) + 4);
            break;
         case 'w':
            // Opcode, modified opcode and a two-byte local index make four bytes; wide iinc adds a
            // two-byte constant for six. With the modified opcode missing, pc + 4 fails the check
            // below.
            end = pc + 4;
            if((pc + 1 < code.length) && (u1(pc + 1) == 0x84))
               end = pc + 6;
            break;
         case 'p':
            end = pc + 2;
            break;
         case 'P':
         case 'b':
            end = pc + 3;
            break;
         case 'M':
            end = pc + 4;
            break;
         case 'I':
         case 'B':
            end = pc + 5;
            break;
         default:
            // A digit is that many plain operand bytes, e.g. '2' for sipush gives length 3.
            end = pc + 1 + (operands(opcode) - '0');
            break;
      }

      // end <= pc catches a switch whose negative count pulls end back to or before the opcode.
      if((end > code.length) || (end <= pc))
         throw new DisassemblerException("pc " + pc + ": opcode 0x" +
            Integer.toHexString(opcode) + " runs past the end of the code");

      return (int)(end - pc);
   }

   /**
    * Walks every instruction of the code.
    *
    * @exception DisassemblerException naming pc and opcode of an unknown opcode, or of an
    * instruction or switch table that runs past the end of the code.
    */
   public void verifyByteCodes() throws DisassemblerException
   {
      // The loop stops exactly at code.length, since instructionLength never lets an instruction
      // extend past it.
      for(int pc = 0; pc < code.length; pc += instructionLength(pc))
         ;
   }

   /**
    * Returns the class name that a ClassInfo entry, or the class of a field or method ref, names.
    */
   static String className(ConstantPool pool, int index)
   {
      PoolEntry pe = pool.read(index);

      // new and the other class instructions name a ClassInfo directly; getstatic, invokestatic
      // and the like name a field or method ref, whose class index is followed first.
      if(pe.tag() != PoolEntry.cClassInfo)
         pe = pool.read(pe.readRef().classIndex());

      return pool.readUTF8(pe.readClassInfo().nameIndex());
   }

   /**
    * Marks the ClassInfo entries named by new, anewarray, checkcast, instanceof and
    * multianewarray.
    */
   public void markClassInfoRefs(ConstantPool pool) throws DisassemblerException
   {
      for(int pc = 0; pc < code.length; pc += instructionLength(pc))
      {
         switch(u1(pc))
         {
            case 0xbb: // new
            case 0xbd: // anewarray
            case 0xc0: // checkcast
            case 0xc1: // instanceof
            case 0xc5: // multianewarray
               // For all five the two bytes after the opcode are the ClassInfo index.
               pool.mark(u2(pc + 1));
               break;
         }
      }
   }

   /**
    * Returns false when getstatic, putstatic, invokestatic or new, the instructions that start a
    * class's initialisation, names a class other than thisClassName that is not a key of
    * resolvedNames.
    */
   public boolean checkReferences(Hashtable resolvedNames, ConstantPool pool,
                                  String thisClassName)
   {
      for(int pc = 0; pc < code.length; pc += instructionLength(pc))
      {
         int opcode = u1(pc);

         // 0xb2 getstatic, 0xb3 putstatic, 0xb8 invokestatic, 0xbb new.
         if((opcode == 0xb2) || (opcode == 0xb3) || (opcode == 0xb8) || (opcode == 0xbb))
         {
            String name = className(pool, u2(pc + 1));

            // The code's own class always counts as resolved; the first other unresolved name ends
            // the walk with false.
            if(!name.equals(thisClassName) && !resolvedNames.containsKey(name))
               return false;
         }
      }
      return true;
   }

   /**
    * Returns true when a getstatic, putstatic, getfield or putfield names a field of this name.
    */
   public boolean isFieldReferenced(String fieldname, ConstantPool pool)
   {
      for(int pc = 0; pc < code.length; pc += instructionLength(pc))
      {
         int opcode = u1(pc);

         // 0xb2 to 0xb5 are getstatic, putstatic, getfield and putfield.
         if((opcode >= 0xb2) && (opcode <= 0xb5))
         {
            RefInfo ri = pool.read(u2(pc + 1)).readRef();
            NameAndType nat = pool.readNameAndType(ri.nameAndTypeIndex());

            // Only the field's name is compared, not its class or descriptor, so a same-named
            // field of any class matches.
            if(pool.readUTF8(nat.nameIndex()).equals(fieldname))
               return true;
         }
      }
      return false;
   }

   /**
    * Returns the name of the class each exception table entry catches, null for a catch-all.
    */
   public String[] getExceptionTableClassNames(ConstantPool pool)
   {
      String[] names = new String[exceptionTable.length];

      // catch_type 0 leaves the entry null, which writeEntry writes as 0xFFFF.
      for(int i = 0; i < exceptionTable.length; i++)
         if(exceptionTable[i][3] != 0)
            names[i] = className(pool, exceptionTable[i][3]);

      return names;
   }

   /**
    * Returns the number of instructions that carry a two-byte constant pool index.
    */
   public int get16BitConstantPoolOffsetCount()
   {
      int count = 0;

      for(int pc = 0; pc < code.length; pc += instructionLength(pc))
         if(poolIndexWidth(u1(pc)) == 2)
            count++;

      return count;
   }

   /**
    * Returns the number of bytes writeEntry writes.
    */
   public int getModifiedLength() throws DisassemblerException
   {
      // 7 is the flags byte plus max_stack, max_locals and code_length; 2 is the exception count
      // and 8 each entry, so 10 bytes of code and one handler give 7 + 10 + 2 + 8 = 27.
      return 7 + code.length + 2 + 8 * exceptionTable.length;
   }

   /**
    * Writes the method record described at the top of this class.
    *
    * @param pooltrans the new index of each old constant pool index
    * @param ExceptionNames the caught class of each exception table entry, null for a catch-all
    * @return the number of bytes written
    */
   public int writeEntry(DataOutputStream dos, int nargs, boolean isSynchronized,
                         int[] pooltrans, JiBDB mydb, String[] ExceptionNames)
      throws JiBDBException, IOException
   {
      // Refused before anything is written, so dos is left untouched.
      if(nargs > PoolEntry.MAXNUMARGS)
         throw new DisassemblerException("Nargs > " + PoolEntry.MAXNUMARGS + ": " + nargs);

      // Operands are read from code and written into the copy, so code stays as parsed and
      // instructionLength still decodes the same instructions.
      byte[] newcode = new byte[code.length];
      System.arraycopy(code, 0, newcode, 0, code.length);

      for(int pc = 0; pc < code.length; pc += instructionLength(pc))
      {
         int opcode = u1(pc);
         int width = poolIndexWidth(opcode);

         if(width == 0)
            continue;

         // e.g. ldc #5 with pooltrans[5] = 9 becomes ldc #9; getfield #0x104 with pooltrans[0x104]
         // = 0x120 gets bytes 01 20.
         int oldindex = (width == 1) ? u1(pc + 1) : u2(pc + 1);
         int newindex = pooltrans[oldindex];

         if(width == 1)
            newcode[pc + 1] = (byte)newindex;
         else
         {
            newcode[pc + 1] = (byte)(newindex >> 8);
            newcode[pc + 2] = (byte)newindex;
         }

         if(DebugState.debugOn)
            System.out.println("pc " + pc + ": " + MNEMONICS[opcode] + " #" + oldindex +
               " -> #" + newindex);
      }

      // e.g. 3 arguments in a synchronized method give 0x43; bits of nargs above the low five are
      // dropped.
      dos.write((nargs & 0x1f) | (isSynchronized ? 0x40 : 0));
      dos.writeShort(maxStack);
      dos.writeShort(maxLocals);
      dos.writeShort(code.length);
      dos.write(newcode);

      dos.writeShort(exceptionTable.length);
      for(int i = 0; i < exceptionTable.length; i++)
      {
         dos.writeShort(exceptionTable[i][0]);
         dos.writeShort(exceptionTable[i][1]);
         dos.writeShort(exceptionTable[i][2]);
         // ExceptionNames needs one entry per exception table row, as getExceptionTableClassNames
         // returns.
         if(ExceptionNames[i] == null)
            dos.writeShort(0xFFFF);
         else
            dos.writeShort(mydb.classTag(ExceptionNames[i]));
      }

      // Matches the bytes just written, since it is computed from the same code and table lengths.
      return getModifiedLength();
   }

   /**
    * Prints the opcodes whose operands the conversion rewrites.
    */
   public static void showModifiedByteCodes()
   {
      System.out.println("Byte codes with modified constant pool operands:");

      // Prints ldc, ldc_w, ldc2_w, the field and invoke instructions, new, anewarray, checkcast,
      // instanceof and multianewarray.
      for(int opcode = 0; opcode < OPERANDS.length(); opcode++)
         if(poolIndexWidth(opcode) > 0)
            System.out.println("0x" + Integer.toHexString(opcode) + " " + MNEMONICS[opcode]);
   }

   /**
    * Returns the attribute of this Code attribute with the given name, or null.
    */
   private AttributeInfo findAttribute(String name, ConstantPool pool)
   {
      // The first attribute whose name matches wins.
      for(int i = 0; i < attributes.length; i++)
         if(pool.readUTF8(attributes[i].nameIndex()).equals(name))
            return attributes[i];

      return null;
   }

   /**
    * This and the three methods below do nothing when the named table is absent.
    */
   public void printLineNumberTable(ConstantPool pool)
   {
      AttributeInfo ai = findAttribute("LineNumberTable", pool);

      if(ai != null)
         ai.printLineNumberTable();
   }

   public void addLineNumberTable(DBMethodItem item, ConstantPool pool)
   {
      AttributeInfo ai = findAttribute("LineNumberTable", pool);

      if(ai != null)
         ai.addLineNumberTable(item);
   }

   public void printLocalVariableTable(ConstantPool pool)
   {
      AttributeInfo ai = findAttribute("LocalVariableTable", pool);

      if(ai != null)
         ai.printLocalVariableTable(pool);
   }

   public void addLocalVariableTable(DBMethodItem item, ConstantPool pool)
   {
      AttributeInfo ai = findAttribute("LocalVariableTable", pool);

      if(ai != null)
         ai.addLocalVariableTable(item, pool);
   }

   /**
    * The code one instruction a line, pc first, pool operands as #index and branch targets as
    * pcs, then the exception table.
    */
   public String toString()
   {
      StringBuffer sb = new StringBuffer();

      for(int pc = 0; pc < code.length; pc += instructionLength(pc))
      {
         int opcode = u1(pc);

         sb.append("    ").append(pc).append(": ").append(MNEMONICS[opcode]);

         switch(operands(opcode))
         {
            case 'p':
               sb.append(" #").append(u1(pc + 1));
               break;
            case 'P':
               sb.append(" #").append(u2(pc + 1));
               break;
            case 'I':
            case 'M':
               sb.append(" #").append(u2(pc + 1)).append(' ').append(u1(pc + 3));
               break;
            case 'b':
               // The cast sign-extends the offset, which counts from the branch opcode: at pc 20,
               // bytes ff f6 give target 10.
               sb.append(' ').append(pc + (short)u2(pc + 1));
               break;
            case 'B':
               sb.append(' ').append(pc + s4(pc + 1));
               break;
            case '1':
               // bipush's byte is signed; the local index of a load, store or ret and the newarray
               // type stay unsigned.
               sb.append(' ').append((opcode == 0x10) ? (byte)u1(pc + 1) : u1(pc + 1));
               break;
            case '2':
               // iinc prints its unsigned local index and signed increment; sipush prints its
               // signed short.
               if(opcode == 0x84) // iinc
                  sb.append(' ').append(u1(pc + 1)).append(' ').append((byte)u1(pc + 2));
               else
                  sb.append(' ').append((short)u2(pc + 1));
               break;
            case 'w':
               // Prints the modified opcode and its two-byte index, plus the signed constant for
               // iinc.
               sb.append(' ').append(MNEMONICS[u1(pc + 1)]).append(' ').append(u2(pc + 2));
               if(u1(pc + 1) == 0x84)
                  sb.append(' ').append((short)u2(pc + 4));
               break;
            case 't':
            {
               int base = switchBase(pc);
               int low = s4(base + 4);
               int high = s4(base + 8);

               sb.append(' ').append(low).append(" to ").append(high);
               // Targets are printed as pc plus offset, as in the branch cases.
               sb.append(": default->").append(pc + s4(base));
               for(int i = 0; i <= high - low; i++)
                  sb.append(", ").append(low + i).append("->").append(pc + s4(base + 12 + 4 * i));
               break;
            }
            case 'l':
            {
               int base = switchBase(pc);
               int npairs = s4(base + 4);

               sb.append(' ').append(npairs).append(": default->").append(pc + s4(base));
               for(int i = 0; i < npairs; i++)
                  sb.append(", ").append(s4(base + 8 + 8 * i)).append("->").
                     append(pc + s4(base + 12 + 8 * i));
               break;
            }
         }
         sb.append('\n');
      }

      if(exceptionTable.length > 0)
         sb.append("    Exception table: from to target type\n");
      for(int i = 0; i < exceptionTable.length; i++)
      {
         sb.append("    ").append(exceptionTable[i][0]).append(' ').append(exceptionTable[i][1]);
         sb.append(' ').append(exceptionTable[i][2]).append(' ');
         if(exceptionTable[i][3] == 0)
            sb.append("any\n");
         else
            sb.append('#').append(exceptionTable[i][3]).append('\n');
      }

      return sb.toString();
   }
}
