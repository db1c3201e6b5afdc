package com.fenlavan.tiniconvertor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An in-memory name and tag database for the JiB ROM API, with text load and save. Class tags
 * count up from a start value in the order classes are added. Native method and interface method
 * tags count up from 0, unless they are read from a file. Saved files end with a hash that LoadDB
 * checks before parsing.
 */
public class JiBDB
{
    // Make this visible to other Classes
    public static final String JiBDBVersion = "JiBDB 0.60 for TINI";
    public static final String JiBDBDate = "November 10, 2000";

    // Used to turn on DEBUG messages
    public boolean debugMessages = false;

    // used easily identify the correct file
    private static final String DBVersionString = "JiB ROM API Name Database Version";

    // used to separate the fields in the file
    private static final String DBSeparator = ":";

    // used in place of a null field
    private static final String DBNullField = "__";

    // used to separate the hash from the body of the file
    private static final String DBHashDelimiter = "----------------------------";

    // What tag to assign the next class to be added
    private int NextClassTag;
    /**
     * Classes keeps the order of addition; hashtableClasses maps a name to the same DBClassItem.
     */
    private Vector Classes; // Vector of DBClassItem
    private Hashtable hashtableClasses;

    // What tag to assign the next native method to be added
    private int NextNativeMethodTag;

    /**
     * A single table shared by all classes, with one entry per native method name.
     */
    private Vector NativeMethods; // Vector of DBItem

    /**
     * InterfaceMethods items hold the interface name, method name and descriptor. InterfaceClasses
     * is mirrored by name in hashtableInterfaceClasses.
     */
    private int NextInterfaceMethodTag;
    private Vector InterfaceMethods; // Vector of DBItem
    private Vector InterfaceClasses; // Vector of DBItem
    private Hashtable hashtableInterfaceClasses;

    // Database version
    // major, minor
    private byte[] Version = new byte[2];

    /**
     * Remove all occurrences of <clinit>()V from an array of strings
     *
     * @param inarr The input array of strings
     */
    private String[] removeCLINIT( String[] inarr )
    {
        // Every "<clinit>()V" is removed and the remaining order is kept. When none is present the
        // same array is returned, not a copy.
        String[] newstr;
        int i;

        // Count up the number of <clinit> entries
        int clinitcount = 0;
        for (i=0;i<inarr.length;i++) {
            if (inarr[i].equals("<clinit>()V")) {
                clinitcount++;
            }
        }

        // trivial return if there are none
        if (clinitcount==0) {
            return inarr;
        }

        newstr = new String[inarr.length - clinitcount];
        int newstrcount = 0;
        for (i=0;i<inarr.length;i++) {
            if (!inarr[i].equals("<clinit>()V")) {
                newstr[newstrcount++] = inarr[i];
            }
        }

        return newstr;
    }


    /**
     * Appends the strings of one array that are not yet in another array
     * to the end of that other array.
     *
     * @param lookat Entries of this array not found in compareto are appended.
     * @param compareto The new entries will be added to this array.
     * @return The new joined array.
     */
    public String[] appendUnique( String[] lookat, String[] compareto )
    {
        // The result is compareto in its original order, followed by the entries of lookat not
        // found in compareto, in lookat order. Entries are compared only against compareto, so a
        // value repeated within lookat is appended more than once. If either argument is null the
        // other is returned as it is (both null gives null), so the result may be one of the
        // caller's own arrays.
        String[] newstr;
        int uniqueindex = 0;

        // Cheap return for common cases
        if (lookat == null) return compareto;
        if (compareto == null) return lookat;

        // This is sized for the case where every lookat entry is new; only the first uniqueindex
        // slots are used.
        String[] uniquestr = new String[lookat.length];

        for (int i=0; i<lookat.length;i++) {
                // compare strings
                boolean methodmatch = false;
                for (int j = 0;j<compareto.length&&!methodmatch;j++) {
                    if (compareto[j].equals(lookat[i])) {
                        methodmatch = true;
                    }
                }

                if (!methodmatch) {
                    // if it is a unique method, save it
                    uniquestr[uniqueindex]= lookat[i];
                    uniqueindex++;
                }
        }

        // build the new array and populate it with the correct methodnames
        newstr = new String[compareto.length + uniqueindex];
        for (int i=0; i<compareto.length;i++){
            newstr[i] = compareto[i];
        }
        for (int i=0; i< uniqueindex; i++){
            newstr[i+compareto.length] = uniquestr[i];
        }

        return newstr;
    }


    /**
     * Appends the entries of one array that are not yet in another array
     * to the end of that other array.  This version takes a String[][] array
     * and compares both columns.
     *
     * @param lookat Entries of this array not found in compareto are appended.
     * @param compareto The new entries will be added to this array.
     * @return The new joined array.
     */
    public String[][] appendUnique( String[][] lookat, String[][] compareto )
    {
        // This works like the String[] version. An entry counts as present only when both the
        // method (column 0) and the interface name (column 1) match, so one method inherited from
        // two interfaces is kept twice.
        String[][] newstr;
        int uniqueindex = 0;

        // Cheap return for common cases
        if (lookat == null) return compareto;
        if (compareto == null) return lookat;

        String[][] uniquestr = new String[lookat.length][2];

        for (int i=0; i<lookat.length;i++) {
                // compare strings
                boolean methodmatch = false;
                for (int j = 0;j<compareto.length&&!methodmatch;j++) {
                    if ((compareto[j][0].equals(lookat[i][0])) && (compareto[j][1].equals(lookat[i][1]))) {
                        methodmatch = true;
                    }
                }

                if (!methodmatch) {
                    // if it is a unique method, save it
                    uniquestr[uniqueindex][0]= lookat[i][0];
                    uniquestr[uniqueindex][1]= lookat[i][1];
                    uniqueindex++;
                }
        }

        // build the new array and populate it with the correct methodnames
        newstr = new String[compareto.length + uniqueindex][2];
        for (int i=0; i<compareto.length;i++){
            newstr[i][0] = compareto[i][0];
            newstr[i][1] = compareto[i][1];
        }
        for (int i=0; i< uniqueindex; i++){
            newstr[i+compareto.length][0] = uniquestr[i][0];
            newstr[i+compareto.length][1] = uniquestr[i][1];
        }

        return newstr;
    }


    /**
     * Merges interface method overrides.  Entries of compareto whose method
     * matches an entry of lookat are replaced by that entry; the remaining
     * entries of lookat are appended.  This version takes a String[][] array.
     *
     * @param lookat The overriding entries.
     * @param compareto The entries to be overridden and appended to.
     * @return The new joined array.
     */
    public String[][] mergeAndAppend( String[][] lookat, String[][] compareto )
    {
        // Matching uses column 0 only. A matched row of compareto is overwritten in place, so the
        // caller's array changes as well as the returned one, and each replacement is logged to
        // standard output. For each lookat entry only the first matching row is replaced.
        String[][] newstr;
        int uniqueindex = 0;

        // Cheap return for common cases
        if (lookat == null) return compareto;
        if (compareto == null) return lookat;

        String[][] uniquestr = new String[lookat.length][2];

        for (int i=0; i<lookat.length;i++) {
                // compare strings
                boolean methodmatch = false;
                for (int j = 0;j<compareto.length&&!methodmatch;j++) {
                    if (compareto[j][0].equals(lookat[i][0])) {
                        methodmatch = true;
                        System.out.print ("Replaced interface method ");
                        System.out.print (compareto[j][0]+compareto[j][1]+" with ");
                        System.out.println (lookat[i][0]+lookat[i][1]);
                        compareto[j][0] = lookat[i][0];
                        compareto[j][1] = lookat[i][1];
                    }
                }

                if (!methodmatch) {
                    // if it is a unique method, save it
                    uniquestr[uniqueindex][0]= lookat[i][0];
                    uniquestr[uniqueindex][1]= lookat[i][1];
                    uniqueindex++;
                }
        }

        // build the new array and populate it with the correct methodnames
        newstr = new String[compareto.length + uniqueindex][2];
        for (int i=0; i<compareto.length;i++){
            newstr[i][0] = compareto[i][0];
            newstr[i][1] = compareto[i][1];
        }
        for (int i=0; i< uniqueindex; i++){
            newstr[i+compareto.length][0] = uniquestr[i][0];
            newstr[i+compareto.length][1] = uniquestr[i][1];
        }

        return newstr;
    }





    /**
     * Returns an array of all interface methods recursively
     * from this class and all superclasses.
     * The string array format is [n][0] = interface method and
     * [n][1] = interface name.
     *
     * @param classname The name of the class to be analyzed.
     * @return An array of strings as specified above.
     */
    public String[][] buildInterfaceMethodStrings( String classname )
        throws JiBDBException
    {
        // Test for the base case
        if (classname.equals("java/lang/Object")) return null;

        // Get class info
        DBClassItem ci = classObject(classname);

        // Get superclass methods
        String[][] superstrarr = buildInterfaceMethodStrings( ci.getSuperClass() );

        // Get superInterface methods
        String interfaces[] = ci.interfaceStrings();

        // Entries from several superinterfaces are merged pairwise. An entry is dropped only when
        // both its method and its interface name match an earlier entry.
        String[][] superintstrarr = null;
        for (int i=0;i<interfaces.length;i++) {
            superintstrarr = appendUnique(superintstrarr, buildInterfaceMethodStrings(interfaces[i]));
        }

        // Get your own methods, but only if you are an interface
        String[][] intmethstrarr;
        // Only interfaces contribute methods of their own. For a class, only the interface methods
        // it inherits are collected.
        if (isInterface(classname)) {
            String[] methods = ci.methodStrings();
            methods = removeCLINIT(methods); // remove <clinit>
            intmethstrarr = new String[methods.length][2];
            for (int i=0;i<intmethstrarr.length;i++) {
                intmethstrarr[i][0] = new String(methods[i]);
                intmethstrarr[i][1] = new String(classname);
            }
        } else {
            // empty return
            intmethstrarr = null;
        }

        // Add them all up
        String[][] finalstrarr = appendUnique(intmethstrarr,superintstrarr);
        // The result order is superinterface methods, then this interface's own methods, then
        // whatever the superclass chain adds that is not already present, because appendUnique
        // puts its second argument first. The result is null when nothing was found;
        // java/lang/Object always gives null.
        finalstrarr = appendUnique(superstrarr,finalstrarr);

        return finalstrarr;
    }


    /**
     * This routine returns an array of all methods that the
     * input class can dispatch to, include superclass methods
     * and this class' methods.  Non-dispatchable methods are
     * removed from the list.  (i.e. <clinit>(); );
     * This algorithm caches the generated array of strings, so
     * subclasses that call this routine will reuse the string array.
     *
     * @param classname The name of the class to be analyzed
     */
    public String[] buildMethodDispatchStrings( String classname )
        throws JiBDBException
    {
        String[] strarr1;
        String[] newstrarr;

        // Special code for java/lang/Object since it has no superclass.
        if (classname.equals("java/lang/Object")) {
            // Get class info
            DBClassItem ci = classObject(classname);
            // java/lang/Object ends the recursion. Its list is its own method strings as returned,
            // and it is cached again on every call.
            newstrarr = ci.methodStrings();

            // Cache the strings away
            ci.setCachedMethodDispatchStrings(newstrarr);
            return newstrarr;
        }

        // Get class info
        DBClassItem ci = classObject( classname );

        // See if we have a cached copy
        newstrarr = ci.getCachedMethodDispatchStrings();
        // The cache is filled on first use and never cleared here, so methods added to a class or
        // to its superclasses afterwards do not appear in its dispatch list.
        if (newstrarr==null) {

            // Get strings for superclass's methods
            strarr1 = buildMethodDispatchStrings( ci.getSuperClass() );

            // Add to those strings this class's methods
            String[] strarr2 = ci.methodStrings();

            // Remove any non-dispatchable methods from the strings
            strarr2 = removeCLINIT(strarr2);

            String[] uniquestrarr = new String[strarr2.length];
            int uniqueindex = 0;
            for (int index2=0; index2<strarr2.length;index2++) {
                    // compare strings
                    boolean methodmatch = false;
                    for (int index1=0;index1<strarr1.length&&!methodmatch;index1++){
                        if (strarr1[index1].equals(strarr2[index2])) {
                            methodmatch = true;
                        }
                    }

                    if (!methodmatch) {
                        // if it is a unique method, save it
                        uniquestrarr[uniqueindex]= strarr2[index2];
                        uniqueindex++;
                    }
            }

            // build the new array and populate it with the correct class and methodnames

            newstrarr = new String[strarr1.length + uniqueindex];
            // Superclass entries are copied first and unchanged, so every inherited method keeps
            // the index it has in the superclass. A method that overrides one matches an inherited
            // string and is not appended, so it reuses the parent's slot. The position in this
            // array is the method number that methodNumberFromName returns and
            // methNameAndDescFromNumber reads back. Example: the superclass list is
            // {"a()V","b()V"} and this class declares "b()V" and "c()V"; the result is
            // {"a()V","b()V","c()V"}, so c gets number 2.
            System.arraycopy( strarr1, 0, newstrarr, 0, strarr1.length );
            System.arraycopy( uniquestrarr, 0, newstrarr, strarr1.length, uniqueindex );

            // Cache the strings away
            ci.setCachedMethodDispatchStrings(newstrarr);
        }

        return newstrarr;
    }


    /**
     * This routine returns an array of all interface classes
     * from this class and all superclasses.
     * inheritance is correctly handled, so that multiple
     * inheritance of the same interface will only cause that
     * one interface to be included.
     *
     * @param classname The name of the class to be analyzed.
     * @return An array of strings containing all super-
     *         interfaces.
     */
    public String[] buildInterfaceClassStrings( String classname )
        throws JiBDBException
    {
        // return for base case
        if (classname.equals("java/lang/Object")) return new String[0];

        // Get class object
        DBClassItem ci = classObject(classname);

        // Get superclasses interfaces
        String[] superclass = buildInterfaceClassStrings(ci.getSuperClass());

        // Get interfaces of my own class
        String[] interfacestrings = ci.interfaceStrings();

        // A null interface list is treated as empty. Each direct interface is followed by its own
        // superinterfaces, merged without duplicates.
        String[] superint;
        if (interfacestrings!=null) superint = interfacestrings;
        else superint = new String[0];

        if (interfacestrings!=null) {
            for (int i=0;i<interfacestrings.length;i++){
                // Build list of interfaces for each interface
                String[] str = buildInterfaceClassStrings(interfacestrings[i]);
                // append them if unique
                superint = appendUnique(str,superint);
            }
        }

        // combine superinterfaces with interfaces
        String[] str = appendUnique(superint,superclass);

        // The result lists the superclass's interfaces first, then this class's interfaces not
        // already listed. For java/lang/Object it is an empty array, never null.
        return str;
    }


    /**
     * Returns true if this class is a Throwable.
     * @param classIndex The index of the class in the Class Vector
     */
    public boolean isThrowable( int classIndex )
    {
        // The walk up the superclass chain starts at the class itself, so java/lang/Throwable
        // counts as a Throwable. It stops at java/lang/Object. A class missing from the database
        // ends the walk with false.
        try {
            DBClassItem ci = (DBClassItem)Classes.elementAt(classIndex);
            // traverse up the superclass looking for "java/lang/Throwable"
            while (! ci.getName().equals("java/lang/Object")) {
                if (ci.getName().equals("java/lang/Throwable")) return true;
                ci = classObject(ci.getSuperClass());
            }
        } catch (JiBDBException e) {
        }

        return false;
    }


    /**
     * This is the same walk as the index version, starting from a name. An unknown name gives
     * false.
     */
    public boolean isThrowable( String classname )
    {
        try {
            DBClassItem ci = classObject(classname);
            // traverse up the superclass looking for "java/lang/Throwable"
            while (! ci.getName().equals("java/lang/Object")) {
                if (ci.getName().equals("java/lang/Throwable")) return true;
                ci = classObject(ci.getSuperClass());
            }
        } catch (JiBDBException e) {
        }

        return false;
    }

    public boolean isNative( String classname, String methoddes ) {
        // An unknown class prints a message and gives false instead of throwing.
        try {
            DBClassItem ci = classObject(classname);
            return ci.isNative(methoddes);
        } catch (JiBDBException e) {
            System.out.println ("JiBDB.isNative() Exception: "+classname+":"+methoddes);
        }

        return false;
    }

    public boolean isSynchronized( String classname, String methoddes ) {
        try {
            DBClassItem ci = classObject(classname);
            return ci.isSynchronized(methoddes);
        } catch (JiBDBException e) {
            System.out.println ("JiBDB.isSynchronized Exception: "+classname+":"+methoddes);
        }

        return false;

    }

    /**
     * isInstanceField() checks to see if the field in classtag is an instance field
     */
    public boolean isInstanceField( int classtag, String fieldname )
    {
        // A JiBDBException from getInstanceFieldTag is how a missing field is detected; an unknown
        // classtag also gives false. Only this class is checked, not its superclasses.
        try {
                DBClassItem ci = classObject(classtag);
                ci.getInstanceFieldTag(fieldname);
                return true;
        } catch (JiBDBException e) {
                return false;
        }
    }

    /**
     * isInterface() figures out if a specific class is an interface or
     * implementation.
     */
    public boolean isInterface( String classname )
    {
        DBItem item = (DBItem)hashtableInterfaceClasses.get(classname);

        if (item!=null) return true;
        else return false;
    }

    /**
     * interfaceMethodHash() returns the tag of the requested interface method
     */
    public int interfaceMethodHash( String interfacemethname )
        throws JiBDBException
    {
        // The key is Name+Name2+Name3 joined with no separator. AddInterfaceMethod stores the
        // interface name, method name and descriptor in that order, so callers must pass the three
        // concatenated the same way. The search is linear and the first match wins.
        int i;
        for (i=0;i<InterfaceMethods.size();i++) {
                DBItem item = (DBItem)InterfaceMethods.elementAt(i);
                String tname = item.Name+item.Name2+item.Name3;

                // let me know if the right one was found.
                if (tname.equals(interfacemethname)) return item.Tag;
        }

        throw new JiBDBException( "Interface Method \"" +
                interfacemethname + "\" not found." );
    }


    /**
     * nativeMethodTag returns an integer of the native method within the class.
     *
     * @param classname The name of the class to look for the method
     * @param method The name of the method to find
     * @param descriptor The descriptor of the method to find
     * @return The native method tag
     */
    public int nativeMethodTag( String classname, String method, String descriptor )
        throws JiBDBException
    {
        // Find the correct DBItemList, and search for the name
        DBClassItem ci = classObject(classname);

        if (ci==null) {
            System.out.println ("Bad lookup in JiBDB");
            throw new JiBDBException("Native Method \""+classname+":"+method+descriptor+"\" not found in JiBDB");
        }

        return ci.nativeMethodTag(method,descriptor);
    }



    /**
     * classTagDeclaredField returns a tag of the class that actually
     * declares this field.
     *
     * @param classname The name of the class to start looking in
     * @param fieldname The name of the field to find
     * @return The tag of the class declaring this field
     */
    public int classTagDeclaredField( String classname, String fieldname )
        throws JiBDBException
    {
        // Search order: an instance field of this class, then a static field of this class, then
        // the superclass, recursively. java/lang/Object itself is never searched; reaching it
        // throws. The tag returned is that of the declaring class, not of classname.
        boolean gotValue = false;

        // Find the class object
        DBClassItem ci = classObject(classname);

        // If it is an instance field, return this tag
        try {
            ci.getInstanceFieldTag(fieldname);
            gotValue = true;
        } catch ( JiBDBException e ) {
            // If it is a static field, return this tag
            try {
                ci.getStaticFieldTag(fieldname);
                gotValue = true;
            } catch ( JiBDBException e1 ) {
            }
        }

        if (gotValue) {
            return ci.getTag();
        } else {
            // Search the superclass for this field
            if (!ci.getSuperClass().equals("java/lang/Object")) {
                return classTagDeclaredField(ci.getSuperClass(), fieldname);
            } else { // giveup and return
                throw new JiBDBException("Class \""+classname+"\" with field "+fieldname+" not found (even in superclasses).");
            }
        }
    }


    /**
     * classTag() returns an integer of the class within the JiB ROM.
     *
     * @param classname The name of the class to find the tag for.
     * @return The unique integer representing the specified class
     */
    public int classTag( String classname )
        throws JiBDBException
    {
        DBClassItem ci = (DBClassItem)hashtableClasses.get(classname);

        if (ci!=null) return ci.getTag();

        throw new JiBDBException("Class \""+classname+"\" not found.");
    }


    /**
     * classTag(int) returns the class tag from a class Index into the Classes Vector
     *
     */
    public int classTag(int arrindex){
        // The argument is a position in Classes, not a tag. After swapClassTag, position and tag
        // need not agree.
        DBClassItem ci;

        ci = (DBClassItem)Classes.elementAt(arrindex);
        return ci.getTag();
    }


    /**
     * classTagString(int) returns the class tag in printable
     * string format from a class Index into the Classes Vector
     *
     */
    public String classTagString(int i){
        DBClassItem ci = (DBClassItem)Classes.elementAt(i);
        return toHexString(ci.getTag());
    }

    /**
     * getClassObject() returns the DBClassItem object from a class Index into the Classes
     * Vector.
     *
     * @param i Index into the Class vector of listed available classes
     * @return DBClassItem object for that class'
     */
    public Object getClassObject(int i)
    {
        return Classes.elementAt(i);
    }


    /**
     * getAllClassObjects() returns an Enumeration of all class objects in
     * the Classes vector.
     *
     * @return Enumeration of all DBClassItem objects
     */
    public Enumeration getAllClassObjects()
    {
        return Classes.elements();
    }


    /**
     * classObject() returns the DBClassItem object for the specified
     * class.
     *
     * @param classname Name of the class to find the tag for
     * @return DBClassItem object for that class'
     */
    private DBClassItem classObject(String classname)
        throws JiBDBException
    {
        // Name lookups go through hashtableClasses, which must hold the same DBClassItem objects
        // as Classes. AddClass and LoadDB add to both.
        DBClassItem ci = (DBClassItem)hashtableClasses.get(classname);
        if (ci!=null) return ci;

        throw new JiBDBException("Class Object for \""+classname+"\" not found");
    }


    /**
     * classObject(int) returns the DBClassItem object for the specified
     * class.
     *
     * @param classnum Tag of the class to find
     * @return DBClassItem object for that class'
     */
    private DBClassItem classObject(int classnum)
        throws JiBDBException
    {
        // The search is linear by tag rather than by index, because tags start from a chosen value
        // and can be swapped. It throws when no class has the tag.
        int i;
        DBClassItem ci = null;

        for (i=0;i<Classes.size();i++) {
                ci = (DBClassItem)Classes.elementAt(i);

                // let me know if the right one was found.
                if (ci.getTag() == classnum) return ci;
        }

        throw new JiBDBException("Class Object for \""+classnum+"\" not found");
    }



    /**
     * classNameFromNumber returns the FULL class name
     * that corresponds to the integer supplied.
     *
     * @param classnum The integer record
     * @return Full class name corresponding to the integer record
     */
    public String classNameFromNumber( int classnum )
        throws JiBDBException
    {
        DBClassItem ci = classObject(classnum);
        return ci.getName();
    }


    /**
     * methNameAndDescFromNumber() returns method name and
     * description string ( a()La/String concatenated
     *
     * @param classnum Tag of the class to find the method in
     * @param methnum Tag of the method to find in the supplied class
     */
    public String methNameAndDescFromNumber(int classnum, int methnum)
        throws JiBDBException
    {
        // -1 is the reserved number for "<clinit>()V", matching methodNumberFromName. Any other
        // number indexes the dispatch list and throws ArrayIndexOutOfBoundsException when out of
        // range.
        if (methnum==-1) {
            return (new String("<clinit>()V"));
        }

        DBClassItem ci = classObject(classnum);

        String[] methdispatch = buildMethodDispatchStrings(ci.getName());
        return methdispatch[methnum];
    }


    /**
     * staticVarNameFromNumber() returns a static variable name as
     * requested by the supplied class and variable number.
     *
     * @param classnum Tag of the class to find the variable in
     * @param varnum Tag of the variable to find in the supplied class
     */
    public String staticVarNameFromNumber(int classnum, int varnum)
        throws JiBDBException
    {
        DBClassItem ci = classObject(classnum);

        return ci.staticFieldNameFromNumber(varnum);
    }


    /**
     * staticVarDescriptorFromNumber() returns a static variable descriptor as
     * requested by the supplied class and variable number.
     *
     * @param classnum Tag of the class to find the variable in
     * @param varnum Tag of the variable to find in the supplied class
     */
    public String staticVarDescriptorFromNumber(int classnum, int varnum)
        throws JiBDBException
    {
        DBClassItem ci = classObject(classnum);

        return ci.staticFieldDescriptorFromNumber(varnum);
    }


    /**
     * instanceVarNameFromNumber() returns an instance variable name as
     * requested by the supplied class and variable number.
     *
     * @param classnum Tag of the class to find the variable in
     * @param varnum Tag of the variable to find in the supplied class
     */
    public String instanceVarNameFromNumber(int classnum, int varnum)
        throws JiBDBException
    {
        DBClassItem ci = classObject(classnum);

        return ci.instanceFieldNameFromNumber(varnum);
    }


    /**
     * instanceVarDescriptorFromNumber() returns an instance variable descriptor as
     * requested by the supplied class and variable number.
     *
     * @param classnum Tag of the class to find the variable in
     * @param varnum Tag of the variable to find in the supplied class
     */
    public String instanceVarDescriptorFromNumber(int classnum, int varnum)
        throws JiBDBException
    {
        DBClassItem ci = classObject(classnum);

        return ci.instanceFieldDescriptorFromNumber(varnum);
    }


    /**
     * classNumberFromName() returns the class number for the
     * class name supplied.
     *
     * @param classname Name of the class to find the tag for
     * @return the tag for the supplied class
     */
    public int classNumberFromName(String classname)
        throws JiBDBException
    {
        DBClassItem ci = classObject(classname);
        return ci.getTag();
    }

    /**
     * methodNumberFromName() returns the method tag for the
     * class and method name supplied.
     *
     * @param classname Name of the class to find the method in
     * @param methdesname Name of the method to find (with desc)
     */
    public int methodNumberFromName(String classname, String methdesname)
        throws JiBDBException
    {
        // <clinit> never appears in a dispatch list, so it gets the reserved -1. Other methods get
        // their position in the class's dispatch list, inherited methods included.
        if (methdesname.equals("<clinit>()V")) {
            return -1;
        }

        DBClassItem ci = classObject(classname);
        String[] methdispatch = buildMethodDispatchStrings(ci.getName());
        for (int i=0; i< methdispatch.length; i++)
            if (methdispatch[i].equals(methdesname)) {
                return i;
            }

        throw new JiBDBException("Method number for \""+classname+" "+methdesname+"\" not found");
    }


    /**
     * staticVarNumberFromName() returns the static variable
     * number for the class and variable name supplied.
     *
     * @param classname Name of the class to find the variable in
     * @param varname Name of the variable to find
     */
    public int staticVarNumberFromName(String classname, String varname)
        throws JiBDBException
    {
        DBClassItem ci = classObject(classname);
        return ci.getStaticFieldTag(varname);
    }


    /**
     * instanceVarNumberFromName() returns the instance variable
     * number for the class and variable name supplied.
     *
     * @param classname Name of the class to find the variable in
     * @param varname Name of the variable to find
     */
    public int instanceVarNumberFromName(String classname, String varname)
        throws JiBDBException
    {
        DBClassItem ci = classObject(classname);
        return ci.getInstanceFieldTag(varname);
    }


    /**
     * classExists() checks whether the class is in the database
     *
     * @param classname The name of the class to find
     * @return True if the class was found
     */
    public boolean classExists(String classname)
    {
        try {
                classObject(classname);
                return true;
        } catch (JiBDBException e) {
        }

        return false;
    }


    /**
     * swapClassTag() swaps the tag of the two classes in the parameters.
     *
     * @param classname Name of one class to swap.
     * @param tag Number of the other class to swap.
     * @return boolean indicating success of the swap.
     */
    public boolean swapClassTag( String classname, int tag )
    {
        // Tags are changed on the existing objects, so lookups through hashtableClasses see the
        // new tags too. The result is false when the name or the tag is not present. Passing the
        // class's own tag succeeds and changes nothing.
        int i,j;

        // search for the first class
        for (i=0;i<Classes.size();i++) {
                DBClassItem ci = (DBClassItem)Classes.elementAt(i);

                if (ci.getName().equals(classname)) {

                        // We found the first class, now it searches for the second
                        for (j=0;j<Classes.size();j++) {
                                DBClassItem ci2 = (DBClassItem)Classes.elementAt(j);

                                // We found the second class, now swap the tags
                                if (ci2.getTag() == tag) {
                                        int tempTag = ci2.getTag();
                                        ci2.setTag(ci.getTag());
                                        ci.setTag(tempTag);
                                        return true;
                                }
                        }
                }
        }

        return false;
    }


    /**
     * swapClassTag() swaps the tag of the two classes in the parameters.
     *
     * @param classname1 Name of first class to swap.
     * @param classname2 Name of the other class to swap.
     * @return boolean indicating success of the swap.
     */
    public boolean swapClassTag( String classname1, String classname2 )
    {
        // If both names refer to the same class, its tag stays the same and the result is true.
        int i,j;

        for (i=0;i<Classes.size();i++) {
                DBClassItem ci = (DBClassItem)Classes.elementAt(i);

                if (ci.getName().equals(classname1)) {

                        // We found the first class, now it searches for the second and swaps
                        for (j=0;j<Classes.size();j++) {
                                DBClassItem ci2 = (DBClassItem)Classes.elementAt(j);

                                if (ci2.getName().equals(classname2)) {
                                        int tempTag = ci2.getTag();
                                        ci2.setTag(ci.getTag());
                                        ci.setTag(tempTag);
                                        return true;
                                }
                        }
                }
        }

        return false;
    }


    /**
     * methodTag returns an integer of the method within the class.
     *
     * @param classtag The tag of the class to look for the methodname
     * @param methodname The name of the method to find
     * @param methoddes The description string of the method to find
     * @return The unique (within the class) integer representing this method
     */
    public int methodTag( int classtag, String methodname, String methoddes )
        throws JiBDBException
    {
        // Find the correct DBItemList, and search for the name
        DBClassItem ci = classObject(classtag);

        if (ci==null) {
            System.out.println ("Bad lookup in JiBDB");
            throw new JiBDBException("Method \""+methodname+"\" not found in JiBDB");
        }

        return ci.getMethodTag(methodname, methoddes);
    }


    /**
     * instanceFieldTag returns an integer of the field within the class.
     *
     * @param classtag The tag of the class to look for the fieldname
     * @param fieldname The name of the field to find
     * @return The unique (within the class) integer representing this field
     */
    public int instanceFieldTag( int classtag, String fieldname )
        throws JiBDBException
    {
        // Find the class object, and search for the field name
        DBClassItem ci = classObject(classtag);

        if (ci==null) {
            System.out.println ("Bad lookup in JiBDB");
            throw new JiBDBException("Instance Field \""+fieldname+"\" not found in JiBDB");
        }

        return ci.getInstanceFieldTag(fieldname);
    }


    /**
     * staticFieldTag returns an integer of the field within the class.
     *
     * @param classtag The tag of the class to look for the fieldname
     * @param fieldname The name of the field to find
     * @return The unique (within the class) integer representing this field
     */
    public int staticFieldTag( int classtag, String fieldname )
        throws JiBDBException
    {
        // Find the class object, and search for the field name
        DBClassItem ci = classObject(classtag);

        if (ci==null) {
            System.out.println ("Bad lookup in JiBDB for class "+classtag);
            throw new JiBDBException("Static Field \""+fieldname+"\" not found in JiBDB "+classtag);
        }

        return ci.getStaticFieldTag(fieldname);
    }


    /**
     * interfaceTag returns an integer of the interface within the class.
     *
     * @param classtag The tag of the class to look for the interface
     * @param interfacename The name of the interface to find
     * @return The tag of the interface within the class
     */
    public int interfaceTag( int classtag, String interfacename )
        throws JiBDBException
    {
        // Find the class object, and search for the interface
        DBClassItem ci = classObject(classtag);

        if (ci==null) {
            System.out.println ("Bad lookup in JiBDB");
            throw new JiBDBException("Interface \""+interfacename+"\" not found in JiBDB");
        }

        return ci.interfaceTag( interfacename );
    }


    /**
     * className() returns the name of the selected class
     * @param i index of the class in the Classes vector
     * @return string name of the class
     */
    public String className( int i )
    {
        return ((DBClassItem)Classes.elementAt(i)).getName();
    }

    /**
     * nativeMethodName() returns the name of the selected
     * native method
     * @param nativenum index of the native method
     * @return string name of the native method
     */
    public String nativeMethodName( int nativenum )
    {
        // Only the name is returned, not the descriptor; nativenum is a position in NativeMethods.
        return ((DBItem)NativeMethods.elementAt(nativenum)).Name;
    }

    /**
     * AddClass() adds a class to the ROM database.
     * @param name the full name of the class.
     * @param superclass the full name of the superclass.
     * @return the DBClassItem created for this class
     */
    public DBClassItem AddClass( String name, String superclass )
        throws JiBDBException
    {
        // if the class already exists, discard add
        if (classExists(name)) {
            throw new JiBDBException("Attempted addition of duplicate class \""+name+"\"");
        }
        else {
            // Add this info
            DBClassItem classItem = new DBClassItem(name,superclass,NextClassTag);

            // The class goes into both Classes and hashtableClasses. NextClassTag advances only
            // after a successful add, so a rejected duplicate uses no tag.
            Classes.addElement(classItem);
            hashtableClasses.put(name,classItem);

            NextClassTag++;
            return classItem;
        }
    }


    /**
     * AddNativeMethod() adds a native method to the ROM database
     * @param classname name of the class declaring the method
     * @param name name of the method to be added
     * @param name2 descriptor of the method to be added
     * @exception JiBDBException duplicates with a different signature not allowed
     */
    public void AddNativeMethod( String classname, String name, String name2 )
        throws JiBDBException
    {
        // specify a new native method
        boolean newnativemethod = true;
        // The global table is matched on method name only. For the same name and descriptor,
        // nothing is added to the global table, a warning is printed, and the class records the
        // position of the existing entry. For the same name with a different descriptor, an
        // exception is thrown before anything changes.
        int count = 0;

        // check for duplicates
        for (int i=0;i<NativeMethods.size();i++) {
            DBItem nativeItem = (DBItem)NativeMethods.elementAt(i);

            if (name.equals(nativeItem.Name)) {
                    // original specification was correct
                    if (name2.equals(nativeItem.Name2)) {
                            System.out.println ("duplicate native method "+name+name2+" for class "+classname+" in JiBDB::AddNativeMethod");
                            newnativemethod = false;
                            count = i;
                    } else {
                            throw new JiBDBException("duplicate native method "+name+name2+" for class "+classname+" with wrong signature in JiBDB::AddNativeMethod()");
                    }
            }
        }

        // A new native method gets the same tag, NextNativeMethodTag, in the class and in the
        // global table; the counter then advances.
        if (newnativemethod) {
            // test to make sure Class already exists
            DBClassItem ci = classObject(classname);

            // Add the native method to the class list
            if (ci != null) ci.AddNativeMethod(name, name2, NextNativeMethodTag);

            // add it to the native method table
            DBItem nativeItem = new DBItem(name, name2, NextNativeMethodTag);
            NativeMethods.addElement(nativeItem);
            NextNativeMethodTag++;

        } else {
            // test to make sure Class already exists
            DBClassItem ci = classObject(classname);

            // add it to the class' native method table
            if (ci != null) ci.AddNativeMethod(name, name2, count);
        }

    }


    /**
     * AddInterfaceMethod() adds the name of an Interface Method. It automatically assigns
     * the tag number to the interface method.
     * @param classname The name of the interface
     * @param name The name of the method
     * @param name2 The description for the method
     */
    public void AddInterfaceMethod( String classname, String name, String name2 )
    {
        // Tags are handed out in call order. LoadDB moves NextInterfaceMethodTag past every loaded
        // tag, so later additions do not reuse a loaded tag.
        DBItem methodItem = new DBItem(classname, name, name2, NextInterfaceMethodTag);
        InterfaceMethods.addElement(methodItem);
        NextInterfaceMethodTag++;
    }


    /**
     * AddInterfaceClass() adds the name of an Interface to the list of interface classes.
     *
     * @param classname The name of the interface
     * @param superclass The superclass of the interface
     */
    public void AddInterfaceClass( String classname, String superclass )
    {
        // Interface classes are stored with tag 0. isInterface checks only whether the name is
        // present in hashtableInterfaceClasses.
        DBItem classItem = new DBItem(classname, superclass, 0);
        InterfaceClasses.addElement(classItem);
        hashtableInterfaceClasses.put(classname, classItem);
    }


    /**
     * getClassesCount() returns the number of classes in the database
     * @return The number of classes
     */
    public int getClassesCount(){
        return Classes.size();
    }


    /**
     * getNativeMethodsCount() returns the number of native methods in the database
     * @return the number of native methods in the database
     */
    public int getNativeMethodsCount(){
        return NativeMethods.size();
    }


    /**
     * SetVersion() changes the version of the database
     * @param versionString the new version as a hex string
     */
    public void SetVersion(String versionString){
        // The string is parsed as hex and split big-endian into two bytes; only the low 16 bits
        // are kept. Example: "010A" gives 266, stored as {0x01, 0x0A}.
        int num = Integer.parseInt(versionString.toUpperCase(), 16);
        Version = new byte[2];
        Version[0]= (byte)((num >> 8) & 0xff);
        Version[1]= (byte)(num & 0xff);
    }


    /**
     * GetVersion() returns the version of the database
     * @return the version number of this database
     */
    public String GetVersion(){
        // Each byte is masked to unsigned and padded to two hex digits, so the result is always
        // four characters; {0x01, 0x0A} gives "010a".
        String returnstring="";

        // pad each byte to two hex digits
        if ((Version[0] & 0xff)< 16) returnstring +="0";
        returnstring += Integer.toHexString(Version[0] & 0xff);

        if ((Version[1] & 0xff)< 16) returnstring +="0";
        returnstring += Integer.toHexString(Version[1] & 0xff);

        return returnstring;
    }


    /**
     * GetVersionBytes() returns the version of the database in bytes
     * @return the version number of this database
     */
    public byte[] GetVersionBytes(){
        // This returns the internal array itself, so writes by the caller change this database's
        // version.
        return Version;
    }


    /**
     * AddHash() hashes the entire JiBDB file and appends this
     * hash to the end of the file, along with a proper divider,
     * to allow checking the file integrity.
     * */
    private void AddHash(String filename)
        throws IOException
    {
        // generate the hash
        DBHash myhash = new DBHash();
        try {
                // open the file and read the contents in
                FileInputStream fis = new FileInputStream(filename);
                InputStreamReader isr = new InputStreamReader(fis);
                LineNumberReader lr = new LineNumberReader(isr);

                // generate the hash
                String tempstr;
                // Line terminators are not hashed, so the stored hash still matches after line
                // endings change between CR LF and LF.
                while((tempstr = lr.readLine()) != null) {
                    byte[] temparr = tempstr.getBytes("UTF8");
                    for (int i=0;i<temparr.length;i++) myhash.hashByte(temparr[i]);
                }

                // close the file
                fis.close();

                // The file is opened in append mode so the delimiter and the hash go after the
                // dumped body. SaveDB closes its writer first, so the whole body is on disk before
                // it is read back above.
                FileOutputStream fw = new FileOutputStream(filename,true);
                PrintWriter pw = new PrintWriter(fw, true);
                pw.println(DBHashDelimiter);
                pw.println(myhash.getHash());
                fw.close();

        } catch (IOException e) {
                System.out.println(e.toString());
                throw e;
        }
    }


    /**
     * VerifyHash() returns true if the file is not corrupt.
     */
    private boolean VerifyHash(String filename)
        throws IOException
    {
        // open the file and read the contents in
        boolean hashing = true;
        boolean returnval = false;

        DBHash myhash = new DBHash();
        try {
            FileInputStream fis = new FileInputStream (filename);
            InputStreamReader isr = new InputStreamReader (fis);
            LineNumberReader lr = new LineNumberReader (isr);

            // hash all the contents until we reach DBHashDelimiter
            String tempstr = lr.readLine();
            // Hashing stops at the delimiter line, which is not hashed itself. Each line is hashed
            // as its UTF-8 bytes without the line terminator, exactly as AddHash does, so the two
            // methods must change together.
            while(hashing && (tempstr != null)){
                    if (tempstr.equals(DBHashDelimiter)) {
                            hashing = false;
                    } else {
                            byte[] temparr = tempstr.getBytes("UTF8");
                            for (int i=0;i<temparr.length;i++) myhash.hashByte(temparr[i]);
                            tempstr = lr.readLine();
                    }
            }

            // If the next line is the stored hash, we should compare
            if (tempstr!=null) {
                // The line right after the delimiter must equal the freshly computed hash. A file
                // with no delimiter, or with nothing after it, fails verification. Lines after the
                // hash line are ignored.
                tempstr = lr.readLine();
                if (tempstr != null && tempstr.equals(myhash.getHash())) returnval = true;
            }

            // close the file
            fis.close();

               return returnval;
        } catch (IOException e) {
            System.out.println(e.toString());
           throw e;
        }
    }


    /**
     * LoadDB() loads up the specified JiB ROM Database and fills our the variables.
     * This function expects JiB specific data.
     *
     * @param filename Filename of the JiBDB linking database file.
     */
    public void LoadDB(String filename)
        throws JiBDBException
    {
        String tempstr = "";
        DBClassItem curclass = null;
        int loadmode = 0;

        // settings the load mode we should know what mode are are in
        final int MODE_NONE = 0;
        final int MODE_NATIVETAG = 1;
        final int MODE_CLASS = 2;
        final int MODE_METHOD = 3;
        final int MODE_INSTANCEVAR = 4;
        final int MODE_STATICVAR = 5;
        final int MODE_INTERFACE = 6;
        final int MODE_INTERFACEMETHOD = 7;
        final int MODE_INTERFACECLASS = 8;
        final int MODE_NATIVETAGC = 9;
        LineNumberReader lr = null;


        try {
            // check the stored hash of the file
            if (!VerifyHash(filename)) {
                    System.out.println("JiBDB File corrupted: "+filename);
                    throw new JiBDBException("JiBDB File corrupted: "+filename);
            }

            // re-open the file for reading
            FileInputStream fis = new FileInputStream(filename);
            InputStreamReader isr = new InputStreamReader(fis);
            lr = new LineNumberReader(isr);

            tempstr = lr.readLine();
            if (tempstr == null) {
                System.out.println("JiBDB File corrupted: "+filename);
                throw new JiBDBException("JiBDB File corrupted: "+filename);
            }

            // search for the appropriate file tag
            if (tempstr.indexOf(DBVersionString) <= -1) {
                System.out.println("JiBDB File corrupted: "+filename);
                throw new JiBDBException("JiBDB File corrupted: "+filename);
            }
            // The header line must contain DBVersionString. Its second ':'-separated token is the
            // version in hex; for example "...Version:010a" sets Version to {0x01, 0x0A}.
            StringTokenizer toktempstr = new StringTokenizer(tempstr,DBSeparator);
            tempstr = toktempstr.nextToken();					// remove the name
            tempstr = toktempstr.nextToken();					// hold the version number
            SetVersion(tempstr); 							// jam this var to the version

            // A line equal to a section keyword switches the load mode. Any other line is data
            // only if it starts with a space. The hash delimiter starts with '-', so it is
            // skipped.
            while((tempstr = lr.readLine()) != null){

                if (tempstr.equals("NativeMethods")) {
                        loadmode = MODE_NATIVETAG;
                        continue;
                }
                if (tempstr.equals("InterfaceMethods")) {
                        loadmode = MODE_INTERFACEMETHOD;
                        continue;
                }
                if (tempstr.equals("InterfaceClasses")) {
                        loadmode = MODE_INTERFACECLASS;
                        continue;
                }
                if (tempstr.equals("Class")) {
                        loadmode = MODE_CLASS;
                        continue;
                }
                if (tempstr.equals("NativeMethodsC")) {
                        loadmode = MODE_NATIVETAGC;
                        continue;
                }
                if (tempstr.equals("Methods")) {
                        loadmode = MODE_METHOD;
                        continue;
                }
                if (tempstr.equals("InstanceFields")) {
                        loadmode = MODE_INSTANCEVAR;
                        continue;
                }
                if (tempstr.equals("StaticFields")) {
                        loadmode = MODE_STATICVAR;
                        continue;
                }
                if (tempstr.equals("Interfaces")) {
                        loadmode = MODE_INTERFACE;
                        continue;
                }

                // From this point on, every load depends on space as the first character
                // if there is a space then do the data load, otherwise if it is one of the
                // protected strings, then update the loadmode variable.
                if (tempstr.charAt(0)!=' ') continue;
                // Strip the leading space to make this easier to handle.
                tempstr = tempstr.trim();

                // setup the string parser
                StringTokenizer toktempstr1 = new StringTokenizer(tempstr,DBSeparator);
                // StringTokenizer treats consecutive ':' as one separator, so a field may not be
                // empty and may not contain ':'. A missing field raises NoSuchElementException and
                // a bad hex tag raises NumberFormatException; neither is caught in this method.
                String name,name2;
                String name3;
                int num;

                DBItem item;

                // While loadmode is still MODE_NONE (data before any keyword), no case matches and
                // the line is ignored.
                switch (loadmode) {

                        //if the loading mode is class then we need to make a new class and jam it in the db
                        case MODE_CLASS:
                                name = toktempstr1.nextToken();
                                name2 = toktempstr1.nextToken();
                                // Tags in the file are hexadecimal, as written by toHexString.
                                num = Integer.parseInt(toktempstr1.nextToken().toUpperCase(), 16);
                                curclass = new DBClassItem(name, name2, num);
                                Classes.addElement(curclass);
                                hashtableClasses.put(name, curclass);
                                break;

                        // If the loading mode is method, create a new method and stuff it into curclass
                        case MODE_METHOD:
                                // Methods, InstanceFields, StaticFields, NativeMethodsC and
                                // Interfaces lines attach to the most recent Class line. DumpDB
                                // writes these sections after each Class record.
                                name = toktempstr1.nextToken();
                                name2 = toktempstr1.nextToken();
                                num = Integer.parseInt(toktempstr1.nextToken().toUpperCase(), 16);
                                boolean sync;
                                // The synchronized flag is decimal; only 1 means synchronized, any
                                // other number means not.
                                if (Integer.parseInt(toktempstr1.nextToken())==1) sync = true;
                                else sync = false;

                                // add the extracted token
                                curclass.AddMethod(name, name2, num, sync);
                                break;

                        // If the loading mode is instancevar, create a new instance var and shove it into curclass
                        case MODE_INSTANCEVAR:
                                name = toktempstr1.nextToken();
                                name2 = toktempstr1.nextToken();
                                num = Integer.parseInt(toktempstr1.nextToken().toUpperCase(), 16);

                                curclass.AddInstanceField(name, name2, num);
                                break;

                        // If the loading mode is staticvar, create a new static var and shove it into curclass
                        case MODE_STATICVAR:
                                name = toktempstr1.nextToken();
                                name2 = toktempstr1.nextToken();
                                num = Integer.parseInt(toktempstr1.nextToken().toUpperCase(), 16);

                                curclass.AddStaticField(name, name2, num);
                                break;

                        // If the loading mode is interface, create a new interface and shove it into curclass
                        case MODE_INTERFACE:
                                name = toktempstr1.nextToken();
                                // DumpDB writes a second field for interfaces. It is read here
                                // only so that the tag is taken from the third position.
                                name2 = toktempstr1.nextToken(); 		// discard this extra field
                                num = Integer.parseInt(toktempstr1.nextToken().toUpperCase(), 16);

                                // shove the interface down the interfaces hole
                                curclass.AddInterface(name, num);
                                break;

                        // If the loading mode is InterfaceMethods, create a new interface method and shove it into InterfaceMethods
                        case MODE_INTERFACEMETHOD:
                                name = toktempstr1.nextToken();
                                name2 = toktempstr1.nextToken();
                                name3 = toktempstr1.nextToken();
                                num = Integer.parseInt(toktempstr1.nextToken().toUpperCase(), 16);

                                // construct a small DBItem
                                item = new DBItem(name, name2, name3, num);
                                InterfaceMethods.addElement(item);

                                // keep the next interface method tag past every loaded one
                                if (num >= NextInterfaceMethodTag) NextInterfaceMethodTag = num + 1;
                                break;

                        // If the loading mode is native method, add it to the global native method table
                        // This only adds natives to one IDB database, independent of classes or packages
                        case MODE_NATIVETAG:
                                name = toktempstr1.nextToken();
                                name2 = toktempstr1.nextToken();
                                num = Integer.parseInt(toktempstr1.nextToken().toUpperCase(), 16);

                                item = new DBItem(name, name2, num);
                                NativeMethods.addElement(item);

                                // keep the next native method tag past every loaded one
                                if (num >= NextNativeMethodTag) NextNativeMethodTag = num + 1;
                                break;

                        // If the loading mode is interface class, add it to the interface class list
                        case MODE_INTERFACECLASS:
                                name = toktempstr1.nextToken();
                                name2 = toktempstr1.nextToken();
                                num = Integer.parseInt(toktempstr1.nextToken().toUpperCase(), 16);

                                item = new DBItem(name, name2, num);
                                InterfaceClasses.addElement(item);
                                hashtableInterfaceClasses.put(name, item);
                                break;

                        // If the loading mode is class native method, add it to curclass
                        case MODE_NATIVETAGC:
                                name = toktempstr1.nextToken();
                                name2 = toktempstr1.nextToken();
                                num = Integer.parseInt(toktempstr1.nextToken().toUpperCase(), 16);

                                curclass.AddNativeMethod( name, name2, num );
                                break;

                }
            }

        } catch (IOException e){
            System.out.println("JiBDB file "+filename+" could not be opened.");
            throw new JiBDBException("JiBDB file "+filename+" could not be opened.");
        } finally {
            // The file is closed on every way out, a parse error included.
            if (lr != null)
                try { lr.close(); } catch (IOException e) { }
        }
    }


    /**
     * toHexString(b) returns b in hex, padded to at least two digits
     */
    public String toHexString(int b)
    {
        // Pads only to two digits: 10 gives "0a", 255 gives "ff", 300 gives "12c". LoadDB parses
        // any width.
        String returnstring="";

        // pad the i with leading 0's
        if (b < 16) returnstring += "0";
        returnstring += Integer.toHexString(b);

        return returnstring;
    }


    public void DumpDB(PrintWriter pw)
    {
        // This layout must match LoadDB. The header is "<DBVersionString>:<hex version>". Next
        // come the global NativeMethods, InterfaceMethods and InterfaceClasses sections. Then, for
        // each class, a Class line followed by its member sections. Data lines start with one
        // space, fields are joined with ':', and tags are hex.
        pw.println(DBVersionString+DBSeparator+GetVersion());
        pw.println("NativeMethods");

        int i;
        for (i=0;i<NativeMethods.size();i++) {
                DBItem curitem = (DBItem)NativeMethods.elementAt(i);
                pw.println( " " +
                curitem.Name+DBSeparator+
                curitem.Name2+DBSeparator+
                toHexString(curitem.Tag));
        }

        pw.println("InterfaceMethods");
        for (i=0;i<InterfaceMethods.size();i++) {
                DBItem curitem = (DBItem)InterfaceMethods.elementAt(i);
                pw.println( " " +
                curitem.Name+DBSeparator+
                curitem.Name2+DBSeparator+
                curitem.Name3+DBSeparator+
                toHexString(curitem.Tag));
        }

        pw.println("InterfaceClasses");
        for (i=0;i<InterfaceClasses.size();i++) {
                DBItem curitem = (DBItem)InterfaceClasses.elementAt(i);
                pw.println( " " +
                curitem.Name+DBSeparator+
                curitem.Name2+DBSeparator+
                toHexString(curitem.Tag));
        }

        for (i=0;i<Classes.size();i++) {
                DBClassItem curclass = (DBClassItem)Classes.elementAt(i);

                // Dump class
                pw.println("Class");
                // The class record must come right after the "Class" keyword so that LoadDB sets
                // curclass before reading the member sections.
                pw.println(" " +
                curclass.getName()+DBSeparator+
                curclass.getSuperClass()+DBSeparator+
                toHexString(curclass.getTag()));

                // Dump InstanceFields
                pw.println("InstanceFields");

                Vector instf = curclass.getInstanceFieldsVector();
                int j;
                for (j = 0; j < instf.size(); j++) {
                    DBItem curitem = (DBItem)instf.elementAt(j);
                    pw.println( " " +
                    curitem.Name + DBSeparator +
                    curitem.Name2 + DBSeparator +
                    toHexString(curitem.Tag));
                }

                // Dump StaticFields
                pw.println("StaticFields");
                Vector statf = curclass.getStaticFieldsVector();
                for (j = 0; j < statf.size(); j++) {
                    DBItem curitem = (DBItem)statf.elementAt(j);
                    pw.println( " " +
                    curitem.Name+DBSeparator+
                    curitem.Name2+DBSeparator+
                    toHexString(curitem.Tag));
                }

                // Dump NativeMethodsC
                pw.println("NativeMethodsC");
                Vector natmeth = curclass.getNativeMethodsVector();
                for (j=0;j<natmeth.size();j++) {
                        DBMethodItem methitem = (DBMethodItem)natmeth.elementAt(j);
                        pw.println ( " " +
                        methitem.Name+DBSeparator+
                        methitem.Name2+DBSeparator+
                        toHexString(methitem.Tag));
                }

                // Dump Methods
                pw.println("Methods");
                Vector meth = curclass.getMethodsVector();
                for (j = 0; j < meth.size(); j++) {
                    DBMethodItem methitem = (DBMethodItem)meth.elementAt(j);
                    // Method records carry a fourth field, 1 or 0 for synchronized, which LoadDB
                    // reads as decimal.
                    pw.println( " " +
                    methitem.Name+DBSeparator+
                    methitem.Name2+DBSeparator+
                    toHexString(methitem.Tag)+DBSeparator+
                    (methitem.isSynchronized?1:0));
                }

                // Dump Interfaces
                pw.println("Interfaces");
                Vector intf = curclass.getInterfacesVector();
                for (j = 0; j < intf.size(); j++) {
                    DBItem curitem = (DBItem)intf.elementAt(j);
                    pw.println( " " +
                    curitem.Name+DBSeparator+
                    curitem.Name2+DBSeparator+
                    toHexString(curitem.Tag));
                }
        }
    }


    /**
     * SaveDB() saves the database to the file specified.
     *
     * @param filename Filename of the file to save the JiBDB to.
     */
    public void SaveDB(String filename)
        throws JiBDBException
    {
        System.out.println("Saving JiBDB to "+filename);

        // open file for writing
        try {
            // create output stream to save data.
            FileOutputStream fd = new FileOutputStream(filename);
            // FileOutputStream truncates an existing file, so an old hash is dropped before the
            // new one is appended.
            PrintWriter pw = new PrintWriter(fd, false);
            // dump the links db file to pw (the printwriter)
            DumpDB(pw);

            // close the output streams
            pw.close();
            fd.close();
            // This must come after the closes above. DumpDB writes through a PrintWriter without
            // auto-flush, and AddHash reads the file back from disk.
            AddHash(filename);		// append the hash to the JiBDB for integrity checks

        } catch (IOException e) {
            System.out.println("JiBDB file "+filename+" could not be opened.");
            throw new JiBDBException("JiBDB file "+filename+" could not be opened.");
        }

        return;
    }


    /**
     * changeTag sets the tag that will be assigned to the next class added
     * to the JiBDB.
     */
    public void changeTag( int starttag )
    {
        // This affects only classes added afterwards; existing tags stay as they are.
        System.out.println("Changed tag to "+ Integer.toHexString(starttag));
        NextClassTag = starttag;
    }


    /**
     * This JiBDB constructor, by default, starts the class tag assignments at 0.
     */
    public JiBDB(){
        this( 0 );
    }


    /**
     * This JiBDB constructor starts the class tag assignments at the
     * supplied integer.
     */
    public JiBDB(int starttag){
        // Initializes the Class Tag
        NextClassTag = starttag;

        // Initializes the DBClassItem Vector
        Classes = new Vector();

        // Initialize the class hashtable
        hashtableClasses = new Hashtable();

        // Initializes the Native method Tag
        NextNativeMethodTag = 0;

        // Initializes the Native Method Vector
        NativeMethods = new Vector();

        // Initializes the interface Methods Tag
        NextInterfaceMethodTag = 0;

        // Initializes the Interface Methods Vector
        InterfaceMethods = new Vector();

        // Initializes the Interface Classes Vector
        InterfaceClasses = new Vector();

        // Initialize the interface classes hashtable
        hashtableInterfaceClasses = new Hashtable();
    }
}
