package net.mcreator.bleachcraft.combat;

import java.util.function.Supplier;

/** Scopes a partial tick to one picking query on the current thread. */
public final class BawaPickingContext {
    private static final ThreadLocal<Float> PARTIAL_TICK = new ThreadLocal<>();

    private BawaPickingContext() {
    }

    /** Partial tick of the current query, or 1 outside of one. */
    public static float partialTick() {
        Float value = PARTIAL_TICK.get();
        // Outside a query the value 1 stands for the full-tick position.
        return value == null ? 1.0F : value.floatValue();
    }

    public static <T> T withPartialTick(float partialTick, Supplier<T> query) {
        // Restoring the previous value lets queries nest without losing the outer partial tick.
        Float previous = PARTIAL_TICK.get();
        PARTIAL_TICK.set(partialTick);
        try {
            return query.get();
        } finally {
            if (previous == null) {
                PARTIAL_TICK.remove();
            } else {
                PARTIAL_TICK.set(previous);
            }
        }
    }
}
