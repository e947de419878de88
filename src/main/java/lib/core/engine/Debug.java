package lib.core.engine;

/**
 * Debug switches, all off in a release run.
 */
public final class Debug {
    /**
     * A debug build.
     */
    public static boolean enabled = false;
    public static boolean strict = false;
    public static boolean validate = false;
    public static boolean glDebug = false;
    public static boolean throwOnError = false;
    /**
     * Set while tests run.
     */
    public static boolean testRun = false;
    public static boolean verbose = false;

    private Debug() {
    }
}
