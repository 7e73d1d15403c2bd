/*
 * Switches Distant Horizons' LOD and cloud rendering config values off through reflection and
 * later clears those overrides. resolve looks up the two config values and the setValue/clearValue
 * methods lazily and caches the outcome; update and restore call apply only after a successful
 * resolve. Static flags record whether the mod is absent, whether the API is available, whether
 * anything has failed and whether suppression is in effect. Once failed is set, the whole
 * integration stays off for the rest of the session; state holds the text that debugState returns.
 */
package net.mcreator.bleachcraft.client.deathdealing;

import java.lang.reflect.Method;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.neoforged.fml.ModList;

/**
 * Turns off Distant Horizons LOD and cloud rendering near the Gift Bereich dome. The Distant
 * Horizons API is used through reflection so the game runs without that mod installed. After any
 * failure this integration disables itself.
 */
final class GiftBereichDhCompat {

    private GiftBereichDhCompat() {}

    private static boolean absent;
    private static boolean available;
    private static boolean failed;
    private static boolean suppressed;
    private static Object lodRendering;
    private static Object cloudRendering;
    private static Method setValue;
    private static Method clearValue;
    /**
     * nanoTime after which an unwanted update may restore; each wanted call pushes it 1 s ahead.
     */
    private static long clearAt;
    private static String state = "absent";

    /** Set the system property {@code bleachcraft.gbdKeepDistantHorizons} to leave Distant Horizons untouched. */
    private static final boolean KEEP_DH = Boolean.getBoolean("bleachcraft.gbdKeepDistantHorizons");

    /** Suppresses rendering while wanted; restores it once it has not been wanted for a second. */
    static void update(boolean wanted) {
        // With the property set, after a failure, or while the API cannot be resolved, calls do
        // nothing.
        if (KEEP_DH || failed || !resolve()) return;
        long now = System.nanoTime();
        if (wanted) {
            // Example: wanted at t = 10 s and unwanted from then on; calls before 11 s keep
            // suppression, and the first one at or after 11 s restores.
            clearAt = now + 1_000_000_000L;
            if (!suppressed) apply(true);
        } else if (suppressed && now >= clearAt) apply(false);
    }

    /** Restores Distant Horizons' values immediately if they are suppressed. */
    static void restore() {
        if (suppressed && !failed && resolve()) apply(false);
    }

    /** Current integration state, for diagnostics. */
    static String debugState() {
        return state;
    }

    private static void apply(boolean off) {
        try {
            if (off) {
                // setValue's Boolean results are only recorded in state for diagnostics.
                boolean a = (Boolean) setValue.invoke(lodRendering, Boolean.FALSE);
                boolean b = (Boolean) setValue.invoke(cloudRendering, Boolean.FALSE);
                state = "suppressed (lods " + a + ", clouds " + b + ")";
            } else {
                // Restoring clears the overrides instead of writing true back.
                clearValue.invoke(lodRendering);
                clearValue.invoke(cloudRendering);
                state = "restored";
            }
            suppressed = off;
            BleachcraftMod.LOGGER.info("Gift Bereich: Distant Horizons LOD and cloud rendering {}",
                    off ? "suppressed near the dome" : "restored");
        } catch (ReflectiveOperationException | RuntimeException failure) {
            // On any failure the integration disables itself and tries to clear both values,
            // ignoring further errors, so that suppressed ends false.
            failed = true;
            state = "failed: " + failure;
            BleachcraftMod.LOGGER.warn("Gift Bereich: Distant Horizons API override failed; left alone: {}",
                    failure.toString());
            try {
                clearValue.invoke(lodRendering);
                clearValue.invoke(cloudRendering);
            } catch (ReflectiveOperationException | RuntimeException ignored) {}
            suppressed = false;
        }
    }

    private static boolean resolve() {
        if (available) return true;
        if (absent) return false;
        // A missing mod is cached in absent, so the mod list is checked only once.
        if (!ModList.get().isLoaded("distanthorizons")) {
            absent = true;
            state = "absent";
            return false;
        }
        try {
            Class<?> delayed = Class.forName("com.seibel.distanthorizons.api.DhApi$Delayed");
            Object configs = delayed.getField("configs").get(null);
            // Null configs mean the API is not ready yet. Neither absent nor failed is set, so the
            // next call retries.
            if (configs == null) {
                state = "waiting";
                return false;
            }
            Object graphics = configs.getClass().getMethod("graphics").invoke(configs);
            lodRendering = graphics.getClass().getMethod("renderingEnabled").invoke(graphics);
            Object generic = graphics.getClass().getMethod("genericRendering").invoke(graphics);
            cloudRendering = generic.getClass().getMethod("cloudRenderingEnabled").invoke(generic);
            Class<?> value = Class.forName("com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue");
            setValue = value.getMethod("setValue", Object.class);
            clearValue = value.getMethod("clearValue");
            // If either config value is null, state becomes unavailable and nothing is cached, so
            // the lookup repeats on later calls.
            available = lodRendering != null && cloudRendering != null;
            state = available ? "ready" : "unavailable";
            return available;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            failed = true;
            state = "failed: " + failure;
            BleachcraftMod.LOGGER.warn("Gift Bereich: Distant Horizons API not usable; left alone: {}",
                    failure.toString());
            return false;
        }
    }
}
