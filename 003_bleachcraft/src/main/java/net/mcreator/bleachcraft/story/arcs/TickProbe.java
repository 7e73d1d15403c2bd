package net.mcreator.bleachcraft.story.arcs;

import java.util.Locale;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/// Optional tick timing, enabled by the `bleachcraft.tickProbe` system property: times single steps, or watches a
/// span of server ticks and logs the slow ones and a summary.
@EventBusSubscriber(modid = "bleachcraft")
public final class TickProbe {
    private TickProbe() {}

    /**
     * Read once at class load; changing the property later has no effect until restart.
     */
    public static final boolean ENABLED = Boolean.getBoolean("bleachcraft.tickProbe");

    /// A watched tick slower than this is logged on its own line.
    static final double SLOW_MS = 50.0 / 2;

    private static String label = "";
    private static int ticksLeft;
    private static long tickStart;
    private static boolean armed;
    private static double worst;
    private static double total;
    private static int slow;
    private static int counted;

    /// Time one step on the caller's thread. Disabled: the step runs with zero overhead beyond the branch.
    public static <T> T time(String name, Supplier<T> step) {
        if (!ENABLED) {
            return step.get();
        }
        long start = System.nanoTime();
        // The step's time is logged only if it returns normally; a step that throws logs nothing.
        T result = step.get();
        BleachcraftMod.LOGGER.info("[tick-probe] {} took {} ms", name, String.format(Locale.ROOT, "%.1f", (System.nanoTime() - start) / 1_000_000.0));
        return result;
    }

    public static void time(String name, Runnable step) {
        time(name, () -> {
            step.run();
            return null;
        });
    }

    /// Watch the next `ticks` server ticks: a long frame names the tick, a summary closes the span.
    public static void watch(String name, int ticks) {
        if (!ENABLED) {
            return;
        }
        // A new watch replaces any watch in progress, and its partial figures are dropped without
        // a summary.
        label = name;
        ticksLeft = ticks;
        worst = total = 0.0;
        counted = slow = 0;
        // Disarmed so a post event arriving before this watch's first pre is not timed from an old
        // start.
        armed = false;
    }

    @SubscribeEvent
    public static void pre(ServerTickEvent.Pre event) {
        if (ticksLeft <= 0) {
            return;
        }
        tickStart = System.nanoTime();
        armed = true;
    }

    @SubscribeEvent
    public static void post(ServerTickEvent.Post event) {
        // A post is counted only after a pre has armed the tick, so the first tick of a watch is
        // never measured from an unset start.
        if (ticksLeft <= 0 || !armed) {
            return;
        }
        double ms = (System.nanoTime() - tickStart) / 1_000_000.0;
        counted++;
        total += ms;
        worst = Math.max(worst, ms);
        if (ms > SLOW_MS) {
            slow++;
            BleachcraftMod.LOGGER.info("[tick-probe] {} tick +{}: {} ms", label, counted, String.format(Locale.ROOT, "%.1f", ms));
        }
        // Closing logs the summary once; the mean divides by at least 1 so no division by zero can
        // happen.
        if (--ticksLeft == 0) {
            BleachcraftMod.LOGGER.info("[tick-probe] {} summary: {} ticks, mean {} ms, worst {} ms, {} over {} ms",
                    label, counted, String.format(Locale.ROOT, "%.1f", total / Math.max(1, counted)), String.format(Locale.ROOT, "%.1f", worst), slow, SLOW_MS);
        }
    }
}
