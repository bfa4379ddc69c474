/**
 * Global debug switches, all cleared by the static initializer, plus trace, which prints its text
 * to standard output behind a "Trace > " prefix only while traceEnabled is set; the memory
 * counters get no value here.
 */
public class Debug {
    public static boolean memoryLog;
    public static boolean traceEnabled;
    public static boolean logEnabled;
    public static boolean keyLog;
    public static boolean debugDraw;
    public static boolean renderDisabled;
    public static long freeMemory;
    public static long usedMemory;

    public static void trace(final String text) {
        if (Debug.traceEnabled) {
            System.out.print("Trace > ");
            System.out.println(text);
        }
    }

    static {
        Debug.memoryLog = false;
        Debug.traceEnabled = false;
        Debug.logEnabled = false;
        Debug.keyLog = false;
        Debug.debugDraw = false;
        Debug.renderDisabled = false;
    }
}
