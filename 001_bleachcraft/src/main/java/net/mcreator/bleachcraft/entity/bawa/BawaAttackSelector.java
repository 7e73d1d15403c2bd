package net.mcreator.bleachcraft.entity.bawa;

import java.util.EnumMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Bawa's combat move choice. A pure decision core: the caller grades the situation and supplies
 * a die roll, and this class applies eligibility, weights, cooldowns and the anti-repeat rule.
 */
public final class BawaAttackSelector {
    public enum Move {
        HEADBUTT, CRAWL_LUNGE, BODY_SWEEP, BURROW, DIVE
    }

    /**
     * The geometry measured before choosing: everything a move's eligibility depends on.
     */
    public record Situation(
        boolean headContact, boolean bodyClose, double distance, double rise,
        boolean laneClear, boolean aligned, boolean stalled, boolean canFly) {
    }

    /**
     * Game tick at which each move becomes ready; a missing entry means it is ready at once.
     */
    private final Map<Move, Long> readyAt = new EnumMap<>(Move.class);
    private @Nullable Move last;

    public static int cooldown(Move move) {
        return switch (move) {
            case HEADBUTT -> 24;
            case CRAWL_LUNGE -> 70;
            case BODY_SWEEP -> 60;
            case BURROW -> 200;
            case DIVE -> 160;
        };
    }

    public static boolean eligible(Move move, Situation s) {
        return switch (move) {
            case HEADBUTT -> s.headContact();
            // Needs a clear, aligned lane at mid range with little height difference.
            case CRAWL_LUNGE -> s.laneClear() && s.aligned() && !s.bodyClose()
                && Math.abs(s.rise()) <= 4.0 && s.distance() >= 22.0 && s.distance() <= 36.0;
            case BODY_SWEEP -> s.bodyClose() && !s.headContact();
            // Eligible when stuck, far away, or blocked by a large height gap.
            case BURROW -> s.stalled() || s.distance() >= 16.0 || Math.abs(s.rise()) > 6.0;
            case DIVE -> s.canFly() && s.laneClear() && s.distance() >= 16.0 && s.distance() <= 48.0;
        };
    }

    static double weight(Move move, Situation s) {
        // Burrowing takes over the roll when travel is forced.
        boolean forcedTravel = s.stalled() || s.distance() > 44.0 || Math.abs(s.rise()) > 6.0;
        return switch (move) {
            case HEADBUTT -> 3.0;
            case CRAWL_LUNGE -> 2.6;
            case BODY_SWEEP -> 3.5;
            case BURROW -> forcedTravel ? 12.0 : 1.1;
            case DIVE -> 1.2;
        };
    }

    public boolean ready(Move move, long gameTime) {
        // Long.MIN_VALUE makes moves that were never used ready at once.
        return gameTime >= readyAt.getOrDefault(move, Long.MIN_VALUE);
    }

    public @Nullable Move last() {
        return last;
    }

    /**
     * Rolls one move among the currently ready and eligible ones; [roll] is clamped into [0,1).
     * The move used last time keeps only a reduced weight.
     */
    public @Nullable Move choose(Situation situation, long gameTime, double roll) {
        double total = 0.0;
        double[] weights = new double[Move.values().length];
        for (Move move : Move.values()) {
            if (!ready(move, gameTime) || !eligible(move, situation)) continue;
            // The last move keeps 30% of its weight, so repeats are possible but unlikely.
            double weight = weight(move, situation) * (move == last ? 0.3 : 1.0);
            weights[move.ordinal()] = weight;
            total += weight;
        }
        if (total <= 0.0) return null;
        // The clamp keeps pick below total, so a roll of 1.0 still lands on the last positive
        // weight.
        double pick = Math.clamp(roll, 0.0, 0.999999) * total;
        for (Move move : Move.values()) {
            pick -= weights[move.ordinal()];
            // Zero-weight moves are skipped even when pick is already negative, so an ineligible
            // move is never returned.
            if (weights[move.ordinal()] > 0.0 && pick < 0.0) return move;
        }
        // Only reached through floating-point rounding.
        return null;
    }

    public void used(Move move, long gameTime) {
        // For example, a headbutt used at tick 100 is ready again at tick 124.
        readyAt.put(move, gameTime + cooldown(move));
        last = move;
    }

    /** Postpones a move's readiness to at least the given number of ticks from now. */
    public void deferred(Move move, long gameTime, int ticks) {
        // Never shortens an existing cooldown.
        readyAt.put(move, Math.max(readyAt.getOrDefault(move, Long.MIN_VALUE),
            gameTime + ticks));
    }

    public void reset() {
        readyAt.clear();
        last = null;
    }
}
