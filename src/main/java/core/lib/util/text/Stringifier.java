package core.lib.util.text;

/**
 * Formats a multi-line description as a nested block: each line indented.
 */
public class Stringifier {
    public static final Stringifier instance = new Stringifier();

    public String format(String text) {
        return "  " + text.trim().replace("\n", "\n  ");
    }
}
