package rs.lib.util;

import java.text.NumberFormat;
import java.util.Locale;

public final class FormatUtil {
    /**
     * Whole numbers of at least two digits, without grouping, e.g. 07 or 1234.
     */
    public static final NumberFormat numberFormat = NumberFormat.getIntegerInstance(Locale.US);

    static {
        numberFormat.setGroupingUsed(false);
        numberFormat.setMinimumIntegerDigits(2);
    }

    private FormatUtil() {
    }
}
