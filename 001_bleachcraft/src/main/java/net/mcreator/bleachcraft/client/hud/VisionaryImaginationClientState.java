package net.mcreator.bleachcraft.client.hud;

import java.util.Arrays;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.visionary.VisionaryUtils;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Util;

/**
 * Client-side tracking of Visionary Imagination.
 *
 * Events are inferred from the change of the synced value between client
 * ticks: a gain of a full cast step, or any gain to the maximum shortly after
 * a rail press, counts as a cast, a smaller gain as a hit, and a drop as a
 * consumption attributed to a recent rail press if there was one. Recent
 * events are kept in a small ring for the overlay.
 */
public final class VisionaryImaginationClientState {

    public enum Kind {
        GAIN_CAST,
        GAIN_HIT,
        FULL,
        CONSUME,
        FAIL,
        REFUSED_LIMITLESS,
        LIMITLESS
    }

    public record Event(Kind kind, long at, double from, double to, int index) {
        public boolean hit() {
            return kind == Kind.GAIN_HIT;
        }
    }

    public static final double MAX = 25.0;
    public static final double PER_CAST = 2.5;
    public static final int SEGMENTS = 10;
    public static final double MODE_MAX = 500.0;

    private static final double EPS = 1.0E-6;
    private static final int CAST_WINDOW_TICKS = 20;

    private static boolean seen;
    private static double value;
    private static boolean limitless;
    private static double mode;
    private static long tick;
    private static long lastPressTick = Long.MIN_VALUE / 2;
    private static int lastPressIndex = -1;

    private static final int EVENT_CAPACITY = 16;
    private static final Event[] EVENTS = new Event[EVENT_CAPACITY];
    private static int eventHead;

    private VisionaryImaginationClientState() {}

    public static void clientTick() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft == null ? null : minecraft.player;
        // Clearing state here leaves a fresh baseline for the next world or player, so no stale
        // value turns into a gain or drop on the first tick back.
        if (player == null || minecraft.level == null) {
            reset();
            return;
        }

        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (variables == null || !VisionaryUtils.hasVisionary(variables)) {
            // Only the baseline is dropped; the ring and press memory stay so the overlay keeps
            // recent events while the ability is absent.
            seen = false;
            return;
        }

        tick++;
        double current = Math.max(0.0, Math.min(MAX, variables.VisionaryImagination));
        boolean nowLimitless = variables.VisionaryLimitlessActive;
        double nowMode = Math.max(0.0, variables.ModeMeter);
        // The first observed value only sets the baseline. Logging it would turn a join or respawn
        // at, say, 20.0 into a 20.0 gain.
        if (!seen) {
            seen = true;
            value = current;
            limitless = nowLimitless;
            mode = nowMode;
            return;
        }

        long now = Util.getMillis();
        double delta = current - value;
        if (delta > EPS) {
            boolean recentPress = tick - lastPressTick <= CAST_WINDOW_TICKS;
            // A cast normally adds a full 2.5, but near the cap it is clipped: 23.5 plus 2.5 lands
            // on 25.0, a gain of 1.5, so a recent press reaching the maximum also counts.
            boolean cast = delta >= PER_CAST - 0.000001
                    || recentPress && current >= MAX - 0.000001;
            // The press is used up so a second gain in the same window is not also taken as a
            // cast.
            if (cast) lastPressTick = Long.MIN_VALUE / 2;
            log(new Event(cast ? Kind.GAIN_CAST : Kind.GAIN_HIT, now, value, current, -1));
            // FULL is logged only on the tick the value crosses onto the cap, never while it stays
            // there.
            if (current >= MAX - 0.000001 && value < MAX - 0.000001) {
                log(new Event(Kind.FULL, now, value, current, -1));
            }
        } else if (delta < -EPS) {
            // A drop within 20 ticks of an accepted press carries that rail index; otherwise the
            // index is -1.
            int index = tick - lastPressTick <= CAST_WINDOW_TICKS ? lastPressIndex : -1;
            log(new Event(Kind.CONSUME, now, value, current, index));
        }
        // Only the off-to-on edge of limitless is logged; turning it off logs nothing.
        if (nowLimitless && !limitless) {
            log(new Event(Kind.LIMITLESS, now, value, current, -1));
        }
        value = current;
        limitless = nowLimitless;
        mode = nowMode;
    }

    /**
     * Records a rail key press. A press while on cooldown is logged as a
     * failure; otherwise it is remembered so a following change of the value
     * can be attributed to it.
     */
    public static void onRailPress(LocalPlayer player, int index, int cooldownRemainingTicks) {
        if (player == null || !VisionaryUtils.hasVisionary(BleachcraftModVariables.get(player))) {
            return;
        }
        // A press on cooldown is not remembered, so it can never claim a following gain or drop.
        if (cooldownRemainingTicks > 0) {
            log(new Event(Kind.FAIL, Util.getMillis(), value, value, index));
        } else {
            lastPressTick = tick;
            lastPressIndex = index;
        }
    }

    public static void markRefused(boolean refusedMode) {
        long now = Util.getMillis();
        log(new Event(Kind.FAIL, now, value, value, -1));
        if (refusedMode) {
            log(new Event(Kind.REFUSED_LIMITLESS, now, value, value, -1));
        }
    }

    public static double value() {
        return value;
    }

    public static boolean full() {
        return value >= MAX - 0.000001;
    }

    public static boolean limitless() {
        return limitless;
    }

    public static double modeFraction() {
        return Math.max(0.0, Math.min(1.0, mode / MODE_MAX));
    }

    public static Event latest(Kind kind, long now, long maxAgeMillis) {
        // Walks from newest to oldest, at most one full ring of 16 slots.
        for (int offset = 0; offset < EVENT_CAPACITY; offset++) {
            Event event = EVENTS[Math.floorMod(eventHead - 1 - offset, EVENT_CAPACITY)];
            if (event == null) continue;
            long age = now - event.at();
            // Events are in time order, so once one is older than 1.2 seconds every remaining one
            // is too and the scan stops. A maxAgeMillis above 1200 therefore has no further
            // effect.
            if (age > 1200L) break;
            if (event.kind() == kind && age >= 0L && age < maxAgeMillis) return event;
        }
        return null;
    }

    /**
     * Most recent imagination gain, cast or hit; a cast wins a tie.
     */
    public static Event latestGain(long now, long maxAgeMillis) {
        Event cast = latest(Kind.GAIN_CAST, now, maxAgeMillis);
        Event hit = latest(Kind.GAIN_HIT, now, maxAgeMillis);
        if (cast == null) return hit;
        // On equal timestamps the cast is returned.
        if (hit == null || cast.at() >= hit.at()) return cast;
        return hit;
    }

    public static void reset() {
        seen = false;
        value = 0.0;
        limitless = false;
        mode = 0.0;
        tick = 0L;
        lastPressTick = Long.MIN_VALUE / 2;
        lastPressIndex = -1;
        Arrays.fill(EVENTS, null);
        eventHead = 0;
    }

    private static void log(Event event) {
        // The oldest event is overwritten once 16 are held.
        EVENTS[eventHead] = event;
        eventHead = (eventHead + 1) % EVENT_CAPACITY;
    }
}
