/*
 * Stand-in for the device's API class java.lang.Thread: runs its target; the scheduling is the
 * device's, reached through native methods.
 */
package java.lang;

public class Thread implements Runnable
{
    private Runnable target;

    public Thread(Runnable target)
    {
        this.target = target;
    }

    public void run()
    {
        if (target != null)
            target.run();
    }

    public native void start();

    public static native Thread currentThread();
}
