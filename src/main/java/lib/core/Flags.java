package lib.core;

/**
 * Feature switches, all off by default.
 */
public final class Flags {
    public static boolean enabled = false;

    private Flags() {
    }
}
