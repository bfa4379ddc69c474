public class Debug {
    public static boolean debugOverlay;
    public static boolean traceEnabled;
    public static boolean logEnabled;
    public static boolean soundMuted;
    public static boolean debugDraw;
    public static boolean renderDisabled;
    public static long startTime;
    public static long elapsedTime;

    public static void trace(final String text) {
        if (Debug.traceEnabled) {
            System.out.print("Trace > ");
            System.out.println(text);
        }
    }

    static {
        Debug.debugOverlay = false;
        Debug.traceEnabled = false;
        Debug.logEnabled = false;
        Debug.soundMuted = false;
        Debug.debugDraw = false;
        Debug.renderDisabled = false;
    }
}
