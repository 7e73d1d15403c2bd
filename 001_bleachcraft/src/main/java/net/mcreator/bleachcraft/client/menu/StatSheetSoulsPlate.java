package net.mcreator.bleachcraft.client.menu;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.ToDoubleBiFunction;

import net.mcreator.bleachcraft.client.souls.SoulsNumbers;

/**
 * Chooses the souls figure for the stat sheet's plate and the rung it is drawn at: the full grouped figure
 * when it fits, otherwise the compact one.
 */
final class StatSheetSoulsPlate {
    /** The figure to install and the rung it needs. */
    record Fit(String text, int texel) {}

    private StatSheetSoulsPlate() {}

    /**
     * The full figure and then the compact one, each at the first rung of {@code texels} whose width fits
     * {@code room}; failing all, the compact figure at the last rung. {@code width} measures a figure at a rung.
     */
    static Fit fit(long souls, int[] texels, float room, ToDoubleBiFunction<String, Integer> width) {
        String full = SoulsNumbers.format(souls);
        String compact = compact(souls);
        // When the compact form equals the full figure it is tried once rather than twice.
        for (String text : full.equals(compact) ? new String[] {full} : new String[] {full, compact}) {
            for (int texel : texels) {
                if (width.applyAsDouble(text, texel) <= room) return new Fit(text, texel);
            }
        }
        // Falls back to the compact figure even if it overflows room at the last rung; texels must
        // be non-empty or this throws.
        return new Fit(compact, texels[texels.length - 1]);
    }

    /**
     * A short souls count that is never rounded up: under a thousand it stays whole, then it moves to K, then
     * M — with two decimals below ten, one below a hundred and none from a hundred on, trailing zeros dropped.
     * From a billion on the full grouped figure is used.
     */
    static String compact(long souls) {
        // Negative counts show as zero.
        long value = Math.max(0, souls);
        if (value >= 1_000_000_000L) return SoulsNumbers.format(value);
        long unit = value >= 1_000_000L ? 1_000_000L : value >= 1_000L ? 1_000L : 1L;
        if (unit == 1) return Long.toString(value);
        // Exact division is safe since the unit is a power of ten.
        BigDecimal count = BigDecimal.valueOf(value).divide(BigDecimal.valueOf(unit));
        int places = count.compareTo(BigDecimal.valueOf(100)) >= 0 ? 0 : count.compareTo(BigDecimal.TEN) >= 0 ? 1 : 2;
        // FLOOR keeps the figure from rounding up; for example 1,999,999 gives 1.99M, not 2M.
        String text = count.setScale(places, RoundingMode.FLOOR).toPlainString();
        // Trailing zeros are trimmed only after a decimal point, so 100K keeps its zeros; 1,500
        // gives 1.5K.
        if (text.indexOf('.') >= 0) text = text.replaceAll("0+$", "").replaceAll("\\.$", "");
        return text + (unit == 1_000_000L ? "M" : "K");
    }
}
