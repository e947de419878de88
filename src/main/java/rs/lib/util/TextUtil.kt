/*
 * String and number helpers with no state. Hex text is built one digit at a time by toHex through
 * hexDigit. Character checks work by Unicode block. Compact numbers pick a tier with
 * CompactNumber.forValue and render it with formatValue.
 */
package rs.lib.util

import lib.core.Logger
import java.io.UnsupportedEncodingException
import java.math.RoundingMode
import java.net.URLDecoder
import java.text.DecimalFormat
import java.util.Date
import java.util.Locale

object TextUtil {
    
    private val falseText = "false"
    private val trueText = "true"

    fun arrayContains(array: Array<String>, s: String): Boolean {
        for (item in array) {
            if (ObjectUtil.equal(s, item)) {
                return true
            }
        }
        return false
    }

    fun boolText(flag: Boolean): String {
        return if (flag) trueText else falseText
    }

    fun capitalize(s: String?): String? {
        if (s == null) return null
        // Expects at least one character, because substring(0, 1) throws on an empty string.
        // Locale.US keeps the uppercasing independent of the device locale.
        return s.substring(0, 1).uppercase(Locale.US) + s.substring(1)
    }

    fun containsCjk(s: String): Boolean {
        val charArray = s.toCharArray()
        for (c in charArray) {
            if (isCjkOrHangul(c)) return true
        }
        return false
    }

    fun currentTimeHex(): String {
        val time = Date().time
        // Milliseconds since the epoch as lowercase hex, with no padding.
        return java.lang.Long.toHexString(time)
    }

    private fun hexDigit(d: Long): String? {
        if (d < 0 || d > 15) {
            Logger.error("D.getHexChar(), unexpected digit passed in, d=$d")
            return null
        }
        // Values 0..9 become their decimal digit and 10..15 become the uppercase letters below.
        if (d < 10) return d.toString()
        if (d == 10L) {
            return "A"
        }
        if (d == 11L) {
            return "B"
        }
        if (d == 12L) {
            return "C"
        }
        if (d == 13L) {
            return "D"
        }
        if (d == 14L) {
            return "E"
        }
        return if (d == 15L) {
            "F"
        } else null
    }

    fun isCjkOrHangul(c: Char): Boolean {
        // Only these two blocks count, so CJK extension blocks and Hangul Jamo return false.
        val block = Character.UnicodeBlock.of(c)
        return block === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || block === Character.UnicodeBlock.HANGUL_SYLLABLES
    }

    fun isKana(c: Char): Boolean {
        val block = Character.UnicodeBlock.of(c)
        return block === Character.UnicodeBlock.HIRAGANA || block === Character.UnicodeBlock.KATAKANA || block === Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS
    }

    fun toHex(n: Long, minLength: Int = 0): String? {
        // -1 returns null without logging, while other negatives log an error first.
        if (n == -1L) {
            return null
        }
        if (n < 0) {
            Logger.error("hex(), negative number, n=$n")
            return null
        }
        var rest = n
        var result = ""
        // Builds digits from least significant upward: 255 gives 15 and then 15 again, so "FF".
        // Zero never enters the loop and yields an empty string unless minLength pads it, e.g.
        // toHex(0, 2) gives "00".
        while (rest != 0L) {
            // rest is non-negative here, so rest % 16 is always 0..15 and hexDigit never returns null.
            result = hexDigit(rest % 16)!! + result
            rest /= 16
        }
        // Only pads with leading zeros and never truncates: toHex(26, 4) gives "1A" padded to
        // "001A".
        if (minLength != 0 && result.length < minLength) {
            val paddingLength = minLength - result.length
            for (i in 0 until paddingLength) {
                result = "0$result"
            }
        }
        return result
    }

    /**
     * Six digits at least, as an RGB color reads: 255 gives "0000FF".
     */
    fun toHexPadded(n: Long): String? {
        return toHex(n, 6)
    }

    fun toHexBytes(source: String): String {
        val sb = StringBuilder()
        val textBytes = source.toByteArray(Charsets.UTF_8)
        for (b in textBytes) {
            // A negative Byte prints as its unsigned two's-complement value, so each byte gives
            // exactly two lowercase hex characters; "é" gives "c3a9".
            val byteAsHex = String.format("%02x", b)
            sb.append(byteAsHex)
        }
        return sb.toString()
    }
    
    fun twoDigits(value: Int): String? {
        val s = value.toString()
        // Only single-character results get a leading zero, so -5 comes back as "-5" and 123 as
        // "123".
        if (s.length == 1) {
            return "0$value"
        }
        return value.toString()
    }

    fun urlDecode(str: String): String {
        try {
            // Plus signs become spaces and %XX escapes decode as UTF-8 bytes. The input comes back
            // unchanged only when the charset name is rejected.
            return URLDecoder.decode(str, "utf-8")
        } catch (e: UnsupportedEncodingException) {
        }
        return str
    }

    
    /**
     * Entries run from the largest divisor down, and forValue depends on that order.
     */
    enum class CompactNumber constructor(divisor: Int, private val format: DecimalFormat?) {
        MLRDS(1000000000, null), 
        MILLIONS(1000000, DecimalFormat("#.##M")), 
        THOUSANDS(1000, DecimalFormat("#.#k")), 
        /**
         * A divisor of 0 matches every value of zero or more that falls below a thousand.
         */
        SMALL(0, null);

        var divisor: Long = divisor.toLong()
            private set
        
        init {
            // FLOOR truncates instead of rounding, so 1999 shows as "1.9k" and not "2k".
            this.format?.roundingMode = RoundingMode.FLOOR
        }

        fun formatValue(v: Long): String {
            if (this == SMALL) return String.format("%d", v)
            // A value of one billion or more prints only the infinity sign.
            if (this == MLRDS) return "\u221e"
            val result = v.toDouble() / this.divisor.toDouble()
            // Only MILLIONS and THOUSANDS reach this line, and both have a format. For example,
            // 2500000 gives 2.5 and then "2.5M".
            return this.format!!.format(result)
        }
        
        companion object {
            // First entry whose divisor does not exceed the value
            fun forValue(v: Long): CompactNumber {
                val all = values()
                val size = all.size
                // For 1500, MLRDS and MILLIONS are skipped and THOUSANDS matches, giving "1.5k". A
                // negative value is below every divisor, including SMALL's 0, so it falls through
                // to the return below.
                for (i in 0 until size) {
                    val e = all[i]
                    if (e.divisor <= v) return e
                }
                return SMALL
            }
        }
    }

    
    fun formatCompact(value: Long): String {
        val mult = CompactNumber.forValue(value)
        return mult.formatValue(value)
    }

    /**
     * The parts joined as they are, for log text.
     */
    @JvmStatic
    fun buildMessage(vararg parts: String): String = parts.joinToString("")
}
