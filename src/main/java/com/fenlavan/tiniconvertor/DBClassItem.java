/*
 * Keeps the database record for one class: its name, superclass, numeric tag, source file, and
 * lists of methods, native methods, instance fields, static fields and interfaces. Items are kept
 * in Vectors in the order they are added. Most methods and all fields are also indexed in
 * Hashtables, methods by name plus descriptor and fields by name, so tag lookups are fast. Each
 * Add method either gives out the next tag from a per-kind counter or takes an explicit tag from
 * the caller, and the two styles do not update each other's counters. Lookups that find nothing
 * throw JiBDBException, except isSynchronized and isNative, which return false.
 */
package com.fenlavan.tiniconvertor;

import java.util.Hashtable;
import java.util.Vector;

public class DBClassItem
{
   private String Name;
   private String SuperClass;
   /**
    * This is the class's own tag, set by the constructor and replaceable through setTag.
    */
   private int Tag;
   // all the Methods in a class
   private int NextMethodTag;
   /**
    * DBMethodItem entries in the order they were added; the linear searches below walk this
    * Vector, not the Hashtable.
    */
   private Vector Methods;
   /**
    * Keys are name plus descriptor joined with no separator. Methods added through the
    * three-argument tag form of AddMethod are in Methods but not here, so getMethodTag cannot find
    * them.
    */
   private Hashtable hashtableMethods;
   // all the native Methods in a class
   private Vector NativeMethods;
   // all the Fields in a class
   private int NextInstanceFieldTag;
   private Vector InstanceFields;
   /**
    * Keyed by field name alone, so a second field with the same name replaces the earlier mapping
    * while both stay in the Vector.
    */
   private Hashtable hashtableInstanceFields;
   private int NextStaticFieldTag;
   private Vector StaticFields;
   private Hashtable hashtableStaticFields;
   // all the interfaces of a class
   private int NextInterfaceTag;
   private Vector Interfaces;
   /**
    * Stays null unless the four-argument constructor or setSourceFileName sets it.
    */
   private String SourceFile = null;

   // cached method dispatch strings
   private String[] cachedMethodDispatchStrings;

   /**
    * get the class name
    *
    * @return String containing the class name
    */
   public String getName()
   {
      return Name;
   }

   /**
    * get the super class name
    *
    * @return String containing the super class name
    */
   public String getSuperClass()
   {
      return SuperClass;
   }

   /**
    * get the vector of interfaces
    *
    * @return Vector containing the DBItem items defining the interfaces
    */
   public Vector getInterfacesVector()
   {
      return Interfaces;
   }

   /**
    * get the vector of instance fields
    *
    * @return Vector containing the DBItem items defining the instance fields
    */
   public Vector getInstanceFieldsVector()
   {
      return InstanceFields;
   }

   /**
    * get the vector of static fields
    *
    * @return Vector containing the DBItem items defining the static fields
    */
   public Vector getStaticFieldsVector()
   {
      return StaticFields;
   }

   /**
    * get the vector of methods
    *
    * @return Vector containing the DBMethodItem items defining the methods
    */
   public Vector getMethodsVector()
   {
      return Methods;
   }

   /**
    * get the vector of native methods
    *
    * @return Vector containing the DBMethodItem items defining the native methods
    */
   public Vector getNativeMethodsVector()
   {
      return NativeMethods;
   }

   public void setCachedMethodDispatchStrings(String[] strarr)
   {
      // The array reference is stored as given, and nothing in this class fills or clears it.
      cachedMethodDispatchStrings = strarr;
   }

   public String[] getCachedMethodDispatchStrings()
   {
      return cachedMethodDispatchStrings;
   }

   public String[] methodStrings()
      throws JiBDBException
   {
      // Builds one string per method in Methods order by joining name and descriptor; for example,
      // name run with descriptor ()V gives run()V, the same key the method Hashtable and
      // methodObject use.
      String[] strarr = new String[Methods.size()];
      for(int i = 0; i < Methods.size(); i++)
      {
         DBMethodItem item = (DBMethodItem)Methods.elementAt(i);
         strarr[i] = item.Name + item.Name2;
      }
      return strarr;
   }

   public String[] interfaceStrings()
      throws JiBDBException
   {
      // Interface names come back in the order they were added.
      String[] strarr = new String[Interfaces.size()];
      for(int i = 0; i < Interfaces.size(); i++)
      {
         DBItem item = (DBItem)Interfaces.elementAt(i);
         strarr[i] = item.Name;
      }
      return strarr;
   }

   public void AddInstanceField(String name, String descriptor, boolean doublesize)
   {
      // The item gets the current counter value, and a double-size field then advances the counter
      // by two. For example, an ordinary field and then a double-size one get tags 0 and 1, and
      // the next field gets 3.
      DBItem item = new DBItem(name, descriptor, NextInstanceFieldTag);
      // add it to both the vector and the hashtable
      InstanceFields.addElement(item);
      hashtableInstanceFields.put(name, item);
      NextInstanceFieldTag++;
      if(doublesize)
      {
         NextInstanceFieldTag++;
      }
   }


   public void AddStaticField(String name, String descriptor, boolean doublesize)
   {
      // Numbered like AddInstanceField, but with its own counter for static fields.
      DBItem item = new DBItem(name, descriptor, NextStaticFieldTag);
      StaticFields.addElement(item);
      hashtableStaticFields.put(name, item);
      NextStaticFieldTag++;
      if(doublesize)
      {
         NextStaticFieldTag++;
      }
   }

   public void AddNativeMethod(String name, String descriptor,
                               int tag)
      throws JiBDBException
   {
      // make sure the native method is not already in the class
      {
         // Duplicates are detected by name alone, so a second native method with the same name and
         // a different descriptor is still rejected.
         for(int i = 0; i < NativeMethods.size(); i++)
         {
            DBMethodItem existing = (DBMethodItem) NativeMethods.elementAt(i);
            if(name.equals(existing.Name))
            {
               throw new JiBDBException("duplicate native method " +
                                        name + " in DBClassItem::AddNativeMethod()");
            }
         }
      }

      // Native methods take the caller's tag and advance no counter. They live only in
      // NativeMethods, never in the method Hashtable.
      DBMethodItem method = new DBMethodItem(name, descriptor, tag);
      NativeMethods.addElement(method);
   }


   public DBMethodItem AddMethod(String name, String descriptor,  boolean sync)
   {
      // The new method gets the next method tag. If the same name plus descriptor is added again,
      // the Vector holds both entries and the Hashtable points at the newer one.
      DBMethodItem item = new DBMethodItem(name, descriptor, NextMethodTag, sync);
      Methods.addElement(item);
      hashtableMethods.put(name + descriptor, item);
      NextMethodTag++;
      return item;
   }


   public void AddLineNumbers(String name, String descriptor, int index, int linenumber)
      throws JiBDBException
   {
      // This is a linear search over Methods, so it also finds methods that have no Hashtable
      // entry; only the first match receives the line number.
      for(int i = 0; i < Methods.size(); i++)
      {
         DBMethodItem item = (DBMethodItem)Methods.elementAt(i);
         if((item.Name.equals(name)) && (item.Name2.equals(descriptor)))
         {
            item.AddLineNumbers(index, linenumber);
            return;
         }
      }
      // the method was not found
      throw new JiBDBException("Method \"" + name +
                               "\" not found in JiBDB");

   }

   public void AddInterface(String name)
   {
      // Counted interfaces get consecutive tags starting at 0, in the order they are added.
      DBItem item = new DBItem(name, NextInterfaceTag);
      Interfaces.addElement(item);
      NextInterfaceTag++;
   }

   public void AddInstanceField(String name, String descriptor, int tag)
   {
      // The tagged forms leave the counters untouched, so mixing them with the counted forms can
      // give two items the same tag.
      DBItem item = new DBItem(name, descriptor, tag);
      InstanceFields.addElement(item);
      hashtableInstanceFields.put(name, item);
   }


   public void AddStaticField(String name, String descriptor, int tag)
   {
      DBItem item = new DBItem(name, descriptor, tag);
      StaticFields.addElement(item);
      hashtableStaticFields.put(name, item);
   }

   // this one does not add the method to the hashtable
   public DBMethodItem AddMethod(String name, String descriptor, int tag)
   {
      // This constructor does not set isSynchronized, so the item reports false for it.
      DBMethodItem item = new DBMethodItem(name, descriptor, tag);
      Methods.addElement(item);
      return item;
   }

   public DBMethodItem AddMethod(String name, String descriptor, int tag,
                                 boolean sync)
   {
      // Like the counted AddMethod, but it uses the caller's tag and leaves NextMethodTag
      // unchanged.
      DBMethodItem item = new DBMethodItem(name, descriptor, tag, sync);
      Methods.addElement(item);
      hashtableMethods.put(name + descriptor, item);
      return item;
   }

   public void AddInterface(String name, int tag)
   {
      DBItem item = new DBItem(name, tag);
      Interfaces.addElement(item);
   }

   public int getInstanceFieldTag(String name)
      throws JiBDBException
   {
      // A Hashtable lookup by name; a missing name raises JiBDBException instead of returning a
      // marker value.
      DBItem item = (DBItem) hashtableInstanceFields.get(name);
      if(item != null)
      {
         return item.Tag;
      }
      throw new JiBDBException("Instance Field \"" + name +
                               "\" not found in JiBDB");
   }

   public String instanceFieldNameFromNumber(int fieldnum)
      throws JiBDBException
   {
      // Scans by tag. The tag skipped after a double-size counted field belongs to no item, so
      // asking for it throws.
      for(int i = 0; i < InstanceFields.size(); i++)
      {
         DBItem item = (DBItem)InstanceFields.elementAt(i);
         if(item.Tag == fieldnum)
         {
            return item.Name;
         }
      }
      throw new JiBDBException("Instance Field \"" + fieldnum +
                               "\" not found in JiBDB");
   }

   public String instanceFieldDescriptorFromNumber(int fieldnum)
      throws JiBDBException
   {
      for(int i = 0; i < InstanceFields.size(); i++)
      {
         DBItem item = (DBItem)InstanceFields.elementAt(i);
         if(item.Tag == fieldnum)
         {
            // Name2 holds the descriptor that was passed when the field was added.
            return item.Name2;
         }
      }
      throw new JiBDBException("Instance Field \"" + fieldnum +
                               "\" not found in JiBDB");
   }

   public int getStaticFieldTag(String name)
      throws JiBDBException
   {
      DBItem item = (DBItem) hashtableStaticFields.get(name);
      if(item != null)
      {
         return item.Tag;
      }
      throw new JiBDBException("Static Field \"" + name +
                               "\" not found in JiBDB for class " + Name);
   }

   public String staticFieldNameFromNumber(int fieldnum)
      throws JiBDBException
   {
      for(int i = 0; i < StaticFields.size(); i++)
      {
         DBItem item = (DBItem)StaticFields.elementAt(i);
         if(item.Tag == fieldnum)
         {
            return item.Name;
         }
      }
      throw new JiBDBException("Static Field \"" + fieldnum +
                               "\" not found in JiBDB");
   }

   public String staticFieldDescriptorFromNumber(int fieldnum)
      throws JiBDBException
   {
      for(int i = 0; i < StaticFields.size(); i++)
      {
         DBItem item = (DBItem)StaticFields.elementAt(i);
         if(item.Tag == fieldnum)
         {
            return item.Name2;
         }
      }
      throw new JiBDBException("Static Field \"" + fieldnum +
                               "\" not found in JiBDB");
   }

   public int getMethodTag(String name, String descriptor)
      throws JiBDBException
   {
      // The key is name followed by descriptor, the same form that methodStrings produces.
      DBMethodItem item = (DBMethodItem) hashtableMethods.get(name + descriptor);
      if(item != null)
      {
         return item.Tag;
      }
      throw new JiBDBException("Method \"" + name +
                               "\" not found in JiBDB");
   }


   // this translates an existing native method description into
   // a tag number
   public int nativeMethodTag(String name, String descriptor)
      throws JiBDBException
   {
      // Matches both name and descriptor, unlike the duplicate check in AddNativeMethod, which
      // compares names only.
      for(int i = 0; i < NativeMethods.size(); i++)
      {
         DBMethodItem item = (DBMethodItem) NativeMethods.elementAt(i);
         if((item.Name.equals(name) && item.Name2.equals(descriptor)))
         {
            return item.Tag;
         }
      }
      throw new JiBDBException("Native Method \"" + name +
                               descriptor + "\" not found in JiBDB");
   }

   public int interfaceTag(String name)
      throws JiBDBException
   {
      // The first interface with the given name wins.
      for(int i = 0; i < Interfaces.size(); i++)
      {
         DBItem item = (DBItem)Interfaces.elementAt(i);
         if(item.Name.equals(name))
         {
            return item.Tag;
         }
      }
      throw new JiBDBException("Interface Method \"" + name +
                               "\" not found in JiBDB");
   }

   public boolean isSynchronized(String methoddes)
   {
      try
      {
         // methoddes is name plus descriptor joined, as in methodStrings; a method not found in
         // Methods counts as not synchronized.
         DBMethodItem method = methodObject(methoddes);
         return method.isSynchronized;
      }
      catch(JiBDBException e)
      {
         return false;
      }
   }

   public boolean isNative(String methoddes)
   {
      try
      {
         // Presence in NativeMethods is the only test, and the returned item is discarded.
         nativeMethodObject(methoddes);
         return true;
      }
      catch(JiBDBException e)
      {
         return false;
      }
   }


   // return the method object for one of the native methods
   private DBMethodItem nativeMethodObject(String methoddes)
      throws JiBDBException
   {
      DBMethodItem mi = null;
      for(int i = 0; i < NativeMethods.size(); i++)
      {
         mi = (DBMethodItem)NativeMethods.elementAt(i);
         // The name plus descriptor string is rebuilt for each entry, so the lookup is linear in
         // the number of native methods.
         if((mi.Name + mi.Name2).equals(methoddes))
            return mi;
      }
      throw new JiBDBException("Method Object for \"" + methoddes +
                               "\" not found");
   }


   // return the method object for one of the normal Java methods
   private DBMethodItem methodObject(String methoddes)
      throws JiBDBException
   {
      DBMethodItem mi = null;
      for(int i = 0; i < Methods.size(); i++)
      {
         mi = (DBMethodItem)Methods.elementAt(i);
         if((mi.Name + mi.Name2).equals(methoddes))
            return mi;
      }
      throw new JiBDBException("Method Object for \"" + methoddes +
                               "\" not found");
   }

   private DBMethodItem methodObject(int methnum)
      throws JiBDBException
   {
      DBMethodItem mi = null;
      for(int i = 0; i < Methods.size(); i++)
      {
         mi = (DBMethodItem)Methods.elementAt(i);
         if(mi.Tag == methnum)
            return mi;
      }
      throw new JiBDBException("Class Object for \"" + methnum +
                               "\" not found");
   }

   public void setSourceFileName(String filename)
   {
      // A copy of the string is stored; a null filename makes the String constructor throw
      // NullPointerException.
      SourceFile = new String(filename);
   }

   public String getSourceFileName()
   {
      return SourceFile;
   }

   public void setTag(int tag)
   {
      Tag = tag;
   }

   public int getTag()
   {
      return Tag;
   }

   public DBClassItem(String name, String superclass, int tag, String filename)
   {
      // Delegates to the three-argument constructor, then records the source file.
      this(name, superclass, tag);
      SourceFile = new String(filename);
   }

   public DBClassItem(String name, String superclass, int tag)
   {
      // The arguments are copied with new String, so a null name or superclass makes the
      // constructor throw NullPointerException.
      Name = new String(name);
      SuperClass = new String(superclass);
      Tag = tag;
      // All counters start at 0, so the first counted method, field or interface of each kind gets
      // tag 0.
      NextMethodTag = 0;
      NextInstanceFieldTag = 0;
      NextStaticFieldTag = 0;
      NextInterfaceTag = 0;
      Methods = new Vector();
      hashtableMethods = new Hashtable();
      NativeMethods = new Vector();
      InstanceFields = new Vector();
      hashtableInstanceFields = new Hashtable();
      StaticFields = new Vector();
      hashtableStaticFields = new Hashtable();
      Interfaces = new Vector();

   }
}
