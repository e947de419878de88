package rs.lib.util;

import java.text.NumberFormat;
import java.util.Locale;

public final class FormatUtil {
    /**
     * Whole numbers without grouping, e.g. 1234.
     */
    public static final NumberFormat numberFormat = NumberFormat.getIntegerInstance(Locale.US);

    static {
        numberFormat.setGroupingUsed(false);
    }

    private FormatUtil() {
    }
}
