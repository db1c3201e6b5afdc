/*
 * Stand-in for the device's API class java.lang.StringBuffer: a growing array of characters, with
 * what the compiler's string concatenation calls.
 */
package java.lang;

public final class StringBuffer
{
    private char[] value = new char[16];
    private int count;

    /**
     * A null str leaves "null" in the buffer here, while Java's StringBuffer(String) throws
     * NullPointerException.
     */
    public StringBuffer(String str)
    {
        append(str);
    }

    public StringBuffer append(String str)
    {
        if (str == null)
            str = "null";
        for (int i = 0; i < str.length(); i++)
            append(str.charAt(i));
        return this;
    }

    public StringBuffer append(Object obj)
    {
        return append(String.valueOf(obj));
    }

    public StringBuffer append(char c)
    {
        if (count == value.length)
        {
            char[] larger = new char[value.length * 2];
            System.arraycopy(value, 0, larger, 0, count);
            value = larger;
        }
        value[count++] = c;
        return this;
    }

    public StringBuffer append(int i)
    {
        if (i < 0)
        {
            append('-');
            i = -i;
        }
        if (i >= 10)
            append(i / 10);
        return append((char)('0' + i % 10));
    }

    public String toString()
    {
        return new String(value, 0, count);
    }
}
