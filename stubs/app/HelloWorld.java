/*
 * Example application for the converter, compiled against the stand-in API in stubs/api: main, a
 * static initializer, a call through an interface, a try/catch, a native method of its own (it
 * goes into the user native method table), string constants and arrays.
 */
public class HelloWorld implements Runnable
{
    static String[] greetings;
    static int count;

    static
    {
        greetings = new String[] { "Hello", "World" };
        count = greetings.length;
    }

    static native int readSwitches();

    public void run()
    {
        for (int i = 0; i < count; i++)
            System.out.println(greetings[i]);
    }

    public static void main(String[] args)
    {
        Runnable greeter = new HelloWorld();
        greeter.run();

        int[] switches = new int[1];
        try
        {
            switches[0] = readSwitches();
            if (switches[0] < 0)
                throw new Exception("switches not read");
            System.out.println("Switches: " + switches[0]);
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
        }
    }
}
