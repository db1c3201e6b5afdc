/*
 * Stand-in for the device's API class java.lang.RuntimeException.
 */
package java.lang;

public class RuntimeException extends Exception
{
    public RuntimeException()
    {
    }

    public RuntimeException(String message)
    {
        super(message);
    }
}
