/*
 * Stand-in for the device's API class java.lang.Object: only what the example application, the
 * compiler's output for it and BuildTINIROM use.
 */
package java.lang;

public class Object
{
    public Object()
    {
    }

    public boolean equals(Object other)
    {
        return this == other;
    }

    public native int hashCode();

    /**
     * Gives "Object@" and the hash in decimal, unlike Java, which gives the class name and the
     * hash in hex.
     */
    public String toString()
    {
        return "Object@" + hashCode();
    }
}
