package net.mcreator.bleachcraft.combat;

import java.util.function.BooleanSupplier;

/** Scoped hurt-sound mute for ability damage, plus a short client-side mute for one entity. */
public final class AbilityHurtSound {
    /** Ticks after a mark during which a client hurt sound for the marked entity is still muted. */
    static final long CLIENT_MUTE_WINDOW_TICKS = 2L;

    /**
     * A one-element array lets the depth be bumped in place without boxing a new value into the
     * thread-local on every call.
     */
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    /** Entity and game time of the pending client mute. */
    private static int clientMuteEntity = Integer.MIN_VALUE;
    /**
     * MIN_VALUE marks "no pending mute"; both fields are reset together.
     */
    private static long clientMuteTick = Long.MIN_VALUE;

    private AbilityHurtSound() {
    }

    /**
     * Runs the damage call with hurt sounds muted on this thread; nested calls keep the mute until the
     * outermost one returns.
     */
    public static boolean muted(BooleanSupplier damageCall) {
        if (damageCall == null) {
            return false;
        }
        int[] depth = DEPTH.get();
        depth[0]++;
        try {
            return damageCall.getAsBoolean();
        } finally {
            // Removing the entry at depth zero leaves no per-thread state behind once the
            // outermost call returns, even if the damage call throws.
            if (--depth[0] <= 0) {
                DEPTH.remove();
            }
        }
    }

    public static boolean active() {
        // On a thread with no open scope this creates a fresh zero depth, so it reports false.
        return DEPTH.get()[0] > 0;
    }

    /** Replaces any pending client mute with this one. */
    public static void markClientMute(int entityId, long gameTime) {
        clientMuteEntity = entityId;
        clientMuteTick = gameTime;
    }

    /** Returns whether the pending mute covers this entity and time, consuming it when it does. */
    public static boolean consumeClientMute(int entityId, long gameTime) {
        // A time before the mark never matches; with a window of 2, a mark at tick 100 covers
        // ticks 100 to 102.
        boolean match = clientMuteEntity == entityId
                && clientMuteTick != Long.MIN_VALUE
                && gameTime >= clientMuteTick
                && gameTime - clientMuteTick <= CLIENT_MUTE_WINDOW_TICKS;
        // A mark for another entity is left pending until it goes stale, so a single later check
        // can still consume it.
        if (match || (clientMuteTick != Long.MIN_VALUE && gameTime - clientMuteTick > CLIENT_MUTE_WINDOW_TICKS)) {
            // A match consumes the mute; a mark older than the window is cleared as stale.
            clientMuteEntity = Integer.MIN_VALUE;
            clientMuteTick = Long.MIN_VALUE;
        }
        return match;
    }

    public static void resetClientMute() {
        clientMuteEntity = Integer.MIN_VALUE;
        clientMuteTick = Long.MIN_VALUE;
    }
}
