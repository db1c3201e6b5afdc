/*
 * Stand-in for the device's API class java.lang.Throwable: a message that a handler can read.
 */
package java.lang;

public class Throwable
{
    private String message;

    public Throwable()
    {
    }

    public Throwable(String message)
    {
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }
}
