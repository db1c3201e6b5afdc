/*
 * Stand-in for the device's API class java.io.PrintStream: writes characters to the device's
 * console through a native method.
 */
package java.io;

public class PrintStream
{
    public void println(String s)
    {
        if (s == null)
            s = "null";
        for (int i = 0; i < s.length(); i++)
            write(s.charAt(i));
        write('\n');
    }

    public native void write(int b);
}
