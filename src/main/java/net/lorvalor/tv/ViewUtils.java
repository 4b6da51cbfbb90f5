/*
 * Static view and preference helpers. One builds a LinearLayout with a given orientation, one
 * stores an EditText's trimmed text in preferences, and parseUnsignedLong reads a decimal string
 * across the full unsigned 64-bit range. Values above Long.MAX_VALUE come back as negative longs
 * with the same bits.
 */
package net.lorvalor.tv;

import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.LinearLayout;

public abstract class ViewUtils {
    public static LinearLayout createLinearLayout(MainActivity context, int orientation) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(orientation);
        return layout;
    }

    public static SharedPreferences.Editor putTrimmedText(EditText input, SharedPreferences.Editor pref, String key) {
        // Returns the editor so calls can be chained, and the caller still has to apply or commit
        // it; for example, "  abc " is stored as "abc".
        return pref.putString(key, input.getText().toString().trim());
    }

    // Parses a decimal string as an unsigned 64-bit value.
    public static long parseUnsignedLong(String text) {
        int length = text.length();
        // An empty string is rejected up front; a lone "+" passes the sign check below but then
        // fails as a non-digit.
        if (length == 0) throw new NumberFormatException("empty string");
        long radix = 10;
        int index = 0;
        long limit;
        if (radix < 0L) {
            limit = Long.MAX_VALUE < (radix ^ 0x8000000000000000L) ? 0L : 1L;
        } else {
            // limit is the largest value that can still be multiplied by 10 without passing 2^64 -
            // 1. (Long.MAX_VALUE / 10) << 1 gives 1844674407370955160, and the unsigned remainder
            // 15 is at least 10, so one is added, giving 1844674407370955161; XOR with the sign
            // bit turns the signed comparison into an unsigned one.
            long quotient = Long.MAX_VALUE / radix << 1;
            limit = quotient + ((-1L - quotient * radix ^ 0x8000000000000000L) >= (radix ^ 0x8000000000000000L) ? 1 : 0);
        }
        // A leading '+' is skipped only when digits follow it; a '-' is not accepted and fails as
        // a non-digit.
        if (text.charAt(0) == '+' && length > 1) index = 1;
        long result = 0L;
        while (index < length) {
            // Character.digit also accepts decimal digits from other Unicode scripts, not only
            // ASCII 0 to 9.
            int digit = Character.digit(text.charAt(index), 10);
            if (digit == -1) throw new NumberFormatException(text.toString());
            // A negative result means the value already exceeds 2^63 - 1, so, like any result
            // above limit, it cannot take another digit and falls through to the overflow error.
            if (result >= 0L && result <= limit) {
                if (result != limit) {
                    result = result * radix + digit;
                    index++;
                    continue;
                }
                long lastDigitLimit;
                if (radix < 0L) {
                    lastDigitLimit = Long.MAX_VALUE < (radix ^ 0x8000000000000000L) ? -1L : -1L - radix;
                } else {
                    // At the limit only a last digit up to 5 fits: the remainder 15 minus 10 gives
                    // 5, because 1844674407370955161 * 10 + 5 = 18446744073709551615 = 2^64 - 1.
                    // So "18446744073709551615" returns -1L and "18446744073709551616" throws.
                    long remainder = -1L - (Long.MAX_VALUE / radix << 1) * radix;
                    lastDigitLimit = remainder - ((remainder ^ 0x8000000000000000L) >= (radix ^ 0x8000000000000000L) ? radix : 0L);
                }
                if (digit <= (int) lastDigitLimit) {
                    result = result * radix + digit;
                    index++;
                    continue;
                }
            }
            throw new NumberFormatException("Too large for unsigned long: ".concat(text.toString()));
        }
        return result;
    }
}
