/*
 * Stand-in for the device's API class java.lang.ThreadGroup: reports an exception that ended a
 * thread.
 */
package java.lang;

public class ThreadGroup
{
    /**
     * Prints only the message, to System.out; Java's default prints a stack trace to System.err.
     */
    public void uncaughtException(Thread thread, Throwable e)
    {
        System.out.println("Uncaught exception: " + e.getMessage());
    }
}
