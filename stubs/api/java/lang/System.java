/*
 * Stand-in for the device's API class java.lang.System: the console stream and array copying.
 */
package java.lang;

import java.io.PrintStream;

public final class System
{
    /**
     * Not final here, unlike Java's System.out.
     */
    public static PrintStream out = new PrintStream();

    public static native void arraycopy(Object src, int srcPos, Object dest, int destPos,
                                        int length);
}
