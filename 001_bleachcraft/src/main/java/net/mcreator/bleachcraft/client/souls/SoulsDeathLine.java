/*
 * Keeps one shared static count of souls dropped: accept stores it with negatives raised to zero,
 * dropped reads it, and clear resets it to zero.
 */
package net.mcreator.bleachcraft.client.souls;

import java.util.Locale;

public final class SoulsDeathLine {
    private static long dropped;

    private SoulsDeathLine() {
    }

    public static void accept(long souls) {
        dropped = Math.max(0L, souls);
    }

    public static long dropped() {
        return dropped;
    }

    public static void clear() {
        dropped = 0L;
    }

    /** Thousands-grouped, never negative. */
    public static String format(long souls) {
        // Locale.ROOT fixes the grouping comma, so 1234567 gives "1,234,567" whatever the user's
        // locale.
        return String.format(Locale.ROOT, "%,d", Math.max(0L, souls));
    }
}
