package net.mcreator.bleachcraft.client.souls;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Short counter text: exact below a billion, then compressed with a B/T/Q suffix. */
public final class SoulsNumbers {

    /** Suffixes and their magnitudes: quadrillion, trillion, billion. */
    private static final long[] SIZES = {
            1_000_000_000_000_000L, // Q
            1_000_000_000_000L,     // T
            1_000_000_000L,         // B
    };
    private static final String[] UNITS = {"Q", "T", "B"};

    private SoulsNumbers() {
    }

    /**
     * Formats without spaces. Below a billion, the exact number; from there, the value in the largest
     * fitting unit with two decimals under 10, one under 100 and none above, trailing zeros dropped:
     * {@code 5.02B}, {@code 43.7B}, {@code 143B}. Negative values count as zero.
     *
     * <p>Always <em>floor</em> (truncate): the shown number never rounds up.
     */
    public static String format(long n) {
        // Negative values are clamped to zero before formatting.
        long v = Math.max(0, n);
        if (v < 1_000_000_000L) {
            return Long.toString(v);
        }
        for (int i = 0; i < SIZES.length; i++) {
            if (v >= SIZES[i]) {
                BigDecimal scaled = BigDecimal.valueOf(v)
                        .divide(BigDecimal.valueOf(SIZES[i]));
                int decimals;
                if (scaled.compareTo(BigDecimal.valueOf(100)) >= 0) decimals = 0;
                else if (scaled.compareTo(BigDecimal.TEN) >= 0) decimals = 1;
                else decimals = 2;
                // FLOOR truncates instead of rounding, so 9.999B shows as 9.99B and never as 10B.
                String text = scaled.setScale(decimals, RoundingMode.FLOOR).toPlainString();
                // Trailing zeros are stripped only when there is a decimal point, so 143B keeps
                // its digits. 5.00B becomes 5B.
                if (text.indexOf('.') >= 0) text = text.replaceAll("0+$", "").replaceAll("\\.$", "");
                return text + UNITS[i];
            }
        }
        // This line is never reached, because any v of at least a billion already matches the B
        // unit.
        return Long.toString(v);
    }
}
