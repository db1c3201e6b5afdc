package com.fenlavan.tiniconvertor;

/** This class is used as a temporary dump to read fieldRef, methodRef
 * and InterfaceMethodRef. Perhaps we may decide to encapsulate everything in classes for the
 * constant pool members.
 */

public class RefInfo  {

    int tag;            // Tag is either FieldRef, MethodRef or InterfaceMethodRef
    int classIndex;     // Index into constant pool containing ClassInfo
    int nameAndTypeIndex; // Index into Constant Pool containing NameAndType Info
    String classname;
    String name;
    String descriptor;

    /**
     * Only the indices are stored here. The names stay null until copyStringsToStructures has run.
     */
    public RefInfo (int t, int c, int n) {
    tag = t;
    classIndex = c;
    nameAndTypeIndex = n;
  }

   /** Copies class name, name and descriptor from the constant pool to the structure. */

    public void copyStringsToStructures(ConstantPool myPool) {
     // classIndex must name a ClassInfo entry and nameAndTypeIndex a NameAndType entry. The class
     // name is resolved first, then the member name and descriptor.
     ClassInfo info = myPool.readClassInfo(classIndex);
     info.copyStringsToStructures(myPool);
        classname = info.name();
        NameAndType nat = myPool.readNameAndType(nameAndTypeIndex);
     nat.copyStringsToStructures(myPool);
        name = nat.name();
        descriptor = nat.descriptor();
  }
    public String classname(){ return classname;}
    public String name() {return name;}
    public String descriptor() {return descriptor;}

  public int classIndex() {return classIndex;}
  public int nameAndTypeIndex() {return nameAndTypeIndex;}

  public String toString() {
     return "ClassIndex: "+classIndex+";\tNameAndTypeIndex: "+nameAndTypeIndex;
  }

} // class RefInfo
