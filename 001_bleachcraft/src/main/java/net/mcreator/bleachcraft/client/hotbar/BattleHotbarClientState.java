/*
 * Mirrors on the client the per-slot battle hotbar cooldowns and one Flashstep cooldown, and
 * stamps clock times for feedback events that come from comparing each cooldown update with the
 * last. setCooldown and setFlashstepCooldown take incoming remaining ticks, and clientTick counts
 * every active cooldown down by one tick while the game is not paused. notePress records local
 * presses so that an unchanged update soon after reads as refused. All state is static, shared
 * through trackedIndex, and wiped when no level or player exists.
 */
package net.mcreator.bleachcraft.client.hotbar;

import java.util.Arrays;
import java.util.function.LongSupplier;

import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.minecraft.client.Minecraft;

/**
 * Client-side mirror of the battle hotbar cooldowns, the Flashstep cooldown and
 * the feedback events (ready, reset, reduced, refused) derived from them.
 */
public final class BattleHotbarClientState {
    public enum Event { READY, RESET, REDUCED, REFUSED }
    /**
     * A quarter of Long.MIN_VALUE, so now - NEVER stays in long range as a huge age; with
     * Long.MIN_VALUE, 1000 - MIN_VALUE would wrap negative and pass the refuse window check.
     */
    private static final long NEVER = Long.MIN_VALUE / 4;
    /** Time after a local press in which an unchanged cooldown counts as refused. */
    static final long REFUSE_WINDOW_MILLIS = 600;
    /** Tick drift tolerated before a cooldown update counts as a reduction or a fresh cooldown. */
    static final int RESEND_TOLERANCE_TICKS = 2;
    /**
     * Every per-slot array is indexed by BattleHotbarSlots.trackedIndex; the long arrays hold
     * clock millis.
     */
    private static final int[] COOLDOWN_REMAINING = new int[BattleHotbarSlots.TRACKED_SLOT_COUNT];
    private static final int[] COOLDOWN_TOTAL = new int[BattleHotbarSlots.TRACKED_SLOT_COUNT];
    private static final long[] READY_AT = new long[BattleHotbarSlots.TRACKED_SLOT_COUNT];
    private static final long[] RESET_AT = new long[BattleHotbarSlots.TRACKED_SLOT_COUNT];
    private static final long[] REDUCED_AT = new long[BattleHotbarSlots.TRACKED_SLOT_COUNT];
    private static final long[] REFUSED_AT = new long[BattleHotbarSlots.TRACKED_SLOT_COUNT];
    private static final long[] PRESSED_AT = new long[BattleHotbarSlots.TRACKED_SLOT_COUNT];
    /**
     * The Flashstep cooldown is kept apart from the slot arrays and has no event stamps.
     */
    private static int flashstepCooldownRemaining;
    private static int flashstepCooldownTotal;
    /** Monotonic clock in millis; replaceable. */
    static LongSupplier clock = () -> System.nanoTime() / 1_000_000;

    static {
        // New long arrays start at 0, which is an ordinary clock reading, so without this now -
        // PRESSED_AT could fall inside the refuse window before any press.
        clearEvents();
    }

    private BattleHotbarClientState() {
    }

    /**
     * With a previous value of 40, an update of 20 stamps REDUCED, 39 stamps REFUSED if pressed
     * within 600 ms, 50 restarts the total at 50, and 0 stamps RESET; clearing from 2 stamps
     * nothing.
     */
    public static void setCooldown(int slot1to9, int ticks) {
        if (!BattleHotbarSlots.isTrackedSlot(slot1to9)) return;
        int idx = BattleHotbarSlots.trackedIndex(slot1to9);
        int safeTicks = Math.max(0, ticks);
        int previous = COOLDOWN_REMAINING[idx];
        long now = clock.getAsLong();
        if (safeTicks == 0) {
            // Clearing a cooldown that still had more than the tolerance left counts as a reset.
            if (previous > 2) {
                RESET_AT[idx] = now;
            }
            COOLDOWN_REMAINING[idx] = 0;
            COOLDOWN_TOTAL[idx] = 0;
        } else if (previous > 0 && safeTicks <= previous + RESEND_TOLERANCE_TICKS) {
            if (safeTicks < previous - RESEND_TOLERANCE_TICKS) {
                REDUCED_AT[idx] = now;
            } else if (now - PRESSED_AT[idx] <= REFUSE_WINDOW_MILLIS) {
                REFUSED_AT[idx] = now;
            }
            COOLDOWN_REMAINING[idx] = safeTicks;
            // Keeps the larger of the old total and the new remaining.
            COOLDOWN_TOTAL[idx] = Math.max(COOLDOWN_TOTAL[idx], safeTicks);
        } else {
            // A fresh or longer cooldown restarts the total.
            COOLDOWN_REMAINING[idx] = safeTicks;
            COOLDOWN_TOTAL[idx] = safeTicks;
        }
    }

    /**
     * Untracked slots report 0.
     */
    public static int remainingTicks(int slot1to9) {
        if (!BattleHotbarSlots.isTrackedSlot(slot1to9)) return 0;
        return COOLDOWN_REMAINING[BattleHotbarSlots.trackedIndex(slot1to9)];
    }

    public static int totalTicks(int slot1to9) {
        if (!BattleHotbarSlots.isTrackedSlot(slot1to9)) return 0;
        return COOLDOWN_TOTAL[BattleHotbarSlots.trackedIndex(slot1to9)];
    }

    /** Records a local key press so a following unchanged cooldown reads as refused. */
    public static void notePress(int slot1to9) {
        if (BattleHotbarSlots.isTrackedSlot(slot1to9)) {
            PRESSED_AT[BattleHotbarSlots.trackedIndex(slot1to9)] = clock.getAsLong();
        }
    }

    /**
     * Untracked slots report NEVER, like a tracked slot that has had no event.
     */
    public static long eventAt(int slot1to9, Event event) {
        if (!BattleHotbarSlots.isTrackedSlot(slot1to9)) return NEVER;
        int idx = BattleHotbarSlots.trackedIndex(slot1to9);
        return switch (event) {
            case READY -> READY_AT[idx];
            case RESET -> RESET_AT[idx];
            case REDUCED -> REDUCED_AT[idx];
            case REFUSED -> REFUSED_AT[idx];
        };
    }

    /**
     * With remaining 30 and total 0 after a total of 60, the total stays 60; remaining 80 with
     * total 60 gives 80.
     */
    public static void setFlashstepCooldown(int remainingTicks, int totalTicks) {
        int remaining = Math.max(0, remainingTicks);
        if (remaining == 0) {
            flashstepCooldownRemaining = 0;
            flashstepCooldownTotal = 0;
            return;
        }
        flashstepCooldownRemaining = remaining;
        flashstepCooldownTotal = totalTicks > 0
                ? Math.max(remaining, totalTicks)
                : Math.max(remaining, flashstepCooldownTotal);
    }

    public static int flashstepCooldownRemaining() {
        return flashstepCooldownRemaining;
    }

    public static int flashstepCooldownTotal() {
        return flashstepCooldownTotal;
    }

    public static void clientTick() {
        Minecraft minecraft = Minecraft.getInstance();
        // With no level or player, everything is wiped rather than ticked.
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            clearAll();
            return;
        }
        tickCooldowns(minecraft.isPaused());
    }

    /**
     * READY is stamped only when a countdown here reaches zero, not when setCooldown sets zero.
     */
    static void tickCooldowns(boolean paused) {
        if (paused) return; // cooldowns freeze while the game is paused
        long now = clock.getAsLong();
        for (int i = 0; i < COOLDOWN_REMAINING.length; i++) {
            if (COOLDOWN_REMAINING[i] > 0) {
                COOLDOWN_REMAINING[i]--;
                if (COOLDOWN_REMAINING[i] == 0) {
                    READY_AT[i] = now;
                }
            }
        }
        if (flashstepCooldownRemaining > 0) {
            flashstepCooldownRemaining--;
            // The Flashstep total is reset when it runs out, so the next update starts fresh.
            if (flashstepCooldownRemaining == 0) {
                flashstepCooldownTotal = 0;
            }
        }
    }

    public static void clearAll() {
        Arrays.fill(COOLDOWN_REMAINING, 0);
        Arrays.fill(COOLDOWN_TOTAL, 0);
        clearEvents();
        flashstepCooldownRemaining = 0;
        flashstepCooldownTotal = 0;
    }

    /**
     * PRESSED_AT is reset along with the event stamps.
     */
    private static void clearEvents() {
        Arrays.fill(READY_AT, NEVER);
        Arrays.fill(RESET_AT, NEVER);
        Arrays.fill(REDUCED_AT, NEVER);
        Arrays.fill(REFUSED_AT, NEVER);
        Arrays.fill(PRESSED_AT, NEVER);
    }
}
