package net.mcreator.bleachcraft.network;

/**
 * Picks the tick a clip should be played from on the client, given the
 * client's current tick and the server's start tick (negative when the server
 * sent none).
 */
public final class LateClipClock {

    /**
     * How many ticks a server start may lag behind the client clock before it
     * is treated as a late start rather than a fresh one.
     */
    public static final int SLACK_TICKS = 6;

    /** Server's "no start" sentinel — the client clock is used instead. */
    public static final long NOW = -1L;

    private LateClipClock() {
    }

    /** The server start if it is older than the slack, otherwise the client clock. */
    public static long clipStart(long clientNow, long serverStartedTick) {
        // A start only a few ticks behind is treated as fresh, e.g. now 100, start 96: lag 4
        // within 6, so 100 is returned.
        if (serverStartedTick >= 0 && clientNow - serverStartedTick > SLACK_TICKS) {
            return serverStartedTick;
        }
        return clientNow;
    }

    /** The server start whenever there is one, otherwise the client clock. */
    public static long anchoredStart(long clientNow, long serverStartedTick) {
        // Unlike clipStart, any non-negative start is honoured regardless of lag.
        return serverStartedTick < 0 ? clientNow : serverStartedTick;
    }

    /**
     * Within the slack, the later of the server start and the client clock;
     * beyond it, the server start; without one, the client clock.
     */
    public static long scheduledStart(long clientNow, long serverStartedTick) {
        if (serverStartedTick < 0) {
            return clientNow;
        }
        // A start ahead of the client clock is kept; a slightly late one is moved up to now, e.g.
        // now 100, start 97 gives 100.
        return clientNow - serverStartedTick <= SLACK_TICKS
                ? Math.max(serverStartedTick, clientNow)
                : serverStartedTick;
    }

    /**
     * True once a non-looping clip has played out at {@code now}. A clip with
     * no known length (negative {@code durationTicks}) is never finished here.
     */
    public static boolean finished(long now, long serverStartedTick, int durationTicks, boolean looping) {
        // With now 50, start 40 and duration 10 the clip is finished, since the end is exclusive.
        return !looping && durationTicks >= 0 && now - serverStartedTick >= durationTicks;
    }
}
