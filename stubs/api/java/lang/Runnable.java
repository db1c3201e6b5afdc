/*
 * Stand-in for the device's API interface java.lang.Runnable.
 */
package java.lang;

public interface Runnable
{
    public void run();
}
