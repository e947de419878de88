/*
 * Checks TextUtil's compact number format and its zero-padded hex formats.
 */
package rs.lib.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextUtilTest {
    @Test
    public void formatCompactRoundsDownPerMagnitude() {
        assertEquals("999", TextUtil.INSTANCE.formatCompact(999));
        // Values are rounded down: 1999 gives 1.9k, not 2.0k, and 2,359,999 gives 2.35M, while
        // 1,000,000,000 shows as the infinity sign.
        assertEquals("1.9k", TextUtil.INSTANCE.formatCompact(1999));
        assertEquals("2.35M", TextUtil.INSTANCE.formatCompact(2_359_999));
        assertEquals("\u221e", TextUtil.INSTANCE.formatCompact(1_000_000_000L));
    }

    @Test
    public void hexIsPaddedWithZeros() {
        assertEquals("000000", TextUtil.INSTANCE.toHexPadded(0));
        assertEquals("000005", TextUtil.INSTANCE.toHexPadded(5));
        // Each char becomes two hex digits: newline gives 0a and A gives 41.
        assertEquals("0a41", TextUtil.INSTANCE.toHexBytes("\nA"));
    }
}
