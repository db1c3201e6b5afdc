/*
 * Stand-in for the device's API class java.lang.String: the characters of a string, with what
 * string constants and the compiler's string concatenation use.
 */
package java.lang;

public final class String
{
    private char[] value;

    public String(char[] chars, int offset, int count)
    {
        value = new char[count];
        System.arraycopy(chars, offset, value, 0, count);
    }

    public int length()
    {
        return value.length;
    }

    /**
     * An index out of range throws ArrayIndexOutOfBoundsException here; Java throws
     * StringIndexOutOfBoundsException.
     */
    public char charAt(int index)
    {
        return value[index];
    }

    public String toString()
    {
        return this;
    }

    public static String valueOf(Object obj)
    {
        return (obj == null) ? "null" : obj.toString();
    }

    public native String intern();
}
