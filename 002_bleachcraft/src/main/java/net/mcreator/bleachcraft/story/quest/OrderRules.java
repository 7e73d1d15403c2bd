package net.mcreator.bleachcraft.story.quest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.random.RandomGenerator;

import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.souls.SoulsCurve;
import net.mcreator.bleachcraft.story.quest.QuestDefinition.OrderSpec;

import org.jspecify.annotations.Nullable;

/**
 * The order board minus Minecraft.
 *
 * <p>Pure. The issue, accept, expire and difficulty-scaling rules live here,
 * so they can be verified without a running game.
 */
public final class OrderRules {
    private OrderRules() {}

    // ─── The standing board ───────────────────────────────────────────────────

    /** A board holds no more papers than this. */
    public static final int CAP = 3;
    /** How long after a player first needs orders before the board first answers. */
    public static final long FIRST_DELAY = 15 * 60;
    /** Mean gap between issues. */
    public static final long INTERVAL = 80 * 60;
    /** ± jitter around the mean, so issues do not land on a fixed beat. */
    public static final long INTERVAL_JITTER = 20 * 60;
    /** Odds that a given poll produces an emergency. */
    public static final double EMERGENCY_CHANCE = 0.08;
    /** How close an emergency ideally starts, in blocks. */
    public static final double EMERGENCY_RANGE = 256;

    /**
     * Standing lost when an order is abandoned
     * (see {@link #dropped()}).
     */
    public static final int DROP_STANDING = 5;

    // ─── Size: the price of a crew ────────────────────────────────────────────

    /** Multiplier on a kit's own health, per difficulty. */
    static final double[] KIT_HEALTH = {0.80, 1.00, 1.00, 1.15};
    /** Share of the player's max health a fighter gets, per difficulty. */
    static final double[] PLAYER_SHARE = {0.6, 0.8, 1.0, 1.25};
    /** Multiplier on a fighter's hit, per difficulty. */
    static final double[] HIT = {0.75, 0.90, 1.0, 1.15};
    /** Exponent applied to the player's offense when scaling fighter health. */
    public static final double OFFENSE_EXP = 0.75;

    /**
     * Cumulative ceiling on player-facing damage within a burst window, per
     * difficulty, as a fraction of the player's health.
     */
    static final double[] BURST_CAP = {0.55, 0.45, 0.35, 0.28};
    public static final int BURST_TICKS = 30;
    /**
     * The fraction of damage above the burst cap that still gets through in burstGuard.
     */
    public static final double BURST_OVERFLOW = 0.10;
    public static final int STOP_MIN = 80;
    public static final int STOP_MAX = 160;

    /**
     * An unknown difficulty makes indexOf return -1, which is clamped to 0, so it is priced as
     * "easy". The same fallback applies wherever a difficulty indexes a table here.
     */
    public static float burstCap(String difficulty) {
        int d = Math.max(0, OrderSpec.DIFFICULTIES.indexOf(difficulty));
        return (float) BURST_CAP[d];
    }

    /** Lets damage through up to the remaining room under the cap; only a fraction of the excess passes. */
    public static float burstGuard(float amount, float taken, float cap) {
        // A non-positive cap turns the guard off, and zero or negative damage passes unchanged.
        if (amount <= 0f || cap <= 0f) return amount;
        float room = Math.max(0f, cap - Math.max(0f, taken));
        // With cap 0.35, taken 0.25 and amount 0.30, the room is 0.10, so 0.10 + 0.20 × 0.10 =
        // 0.12 passes.
        return amount <= room ? amount : room + (float) ((amount - room) * BURST_OVERFLOW);
    }

    /**
     * One fighter's life: the kit's health scaled by difficulty and by the
     * player's offense, but never below a difficulty-scaled share of the
     * player's max health spread over the crew.
     */
    public static float fighterHealth(double kitHealth, float playerMaxHealth,
                                      String difficulty, int fighters) {
        // An offense of 1 makes the power term 1, so the kit is scaled by difficulty only.
        return fighterHealth(kitHealth, playerMaxHealth, difficulty, fighters, 1);
    }

    public static float fighterHealth(double kitHealth, float playerMaxHealth,
                                      String difficulty, int fighters, double playerOffense) {
        int d = Math.max(0, OrderSpec.DIFFICULTIES.indexOf(difficulty));
        // Dividing by √fighters thins the floor more slowly than the crew grows. On "hard" with 20
        // max health and 4 fighters, the floor is 1.0 × 20 / 2 = 10.
        double share = PLAYER_SHARE[d] * Math.max(1, playerMaxHealth)
                / Math.sqrt(Math.max(1, fighters));
        // With a 40-health kit on "medium" and offense 16, 16^0.75 = 8, giving 40 × 1.0 × 8 = 320.
        double base = kitHealth * KIT_HEALTH[d] * Math.pow(Math.max(1, playerOffense), OFFENSE_EXP);
        return (float) Math.max(base, share);
    }

    /**
     * The player's offense: Quincy use their Heilig score, everyone else the
     * stronger of Kendo and Kido. Never below one.
     */
    public static double offense(String race, double kendoDamage,
                                 double kidoPotency, double heiligScore) {
        // The race must equal "quincy" exactly. A null or differently cased race takes the
        // Kendo/Kido branch.
        double best = "quincy".equals(race) ? heiligScore
                : Math.max(kendoDamage, kidoPotency);
        return Math.max(1, best);
    }

    public static float fighterHitScale(float playerMaxHealth, String difficulty) {
        int d = Math.max(0, OrderSpec.DIFFICULTIES.indexOf(difficulty));
        // Fighters hit at the base table rate up to 100 player health and then grow linearly. At
        // 200 health on "hard", the scale is 2 × 1.0 = 2.0.
        return (float) (Math.max(1, playerMaxHealth / 100.0) * HIT[d]);
    }

    /** The stop a trail kill sequence has reached. The last stop never advances by itself. */
    public static int stopFor(int killed, int perStop, int stops) {
        // For 7 kills at 3 per stop over 3 stops, 7 / 3 = 2, the last stop. Further kills stay
        // clamped at 2. With 0 stops the result is 0, and the lower bound keeps clamp's range
        // valid.
        return Math.clamp(Math.max(0, killed) / Math.max(1, perStop), 0, Math.max(0, stops - 1));
    }

    /**
     * The bearing from an offset: {@code "n"}/{@code "ne"}/…,
     * {@code east = +x}, {@code south = +z}. Returned as a key, not a word.
     */
    public static String compass(double dx, double dz) {
        // The argument order makes north (-z) 0° and east (+x) 90°, so the angle is measured
        // clockwise from north.
        double angle = Math.toDegrees(Math.atan2(dx, -dz));
        // Rounding to the nearest 45° then floorMod folds -180° and 180° into the same "s"
        // segment.
        int segment = Math.floorMod(Math.round(angle / 45.0), 8);
        return new String[] {"n", "ne", "e", "se", "s", "sw", "w", "nw"}[segment];
    }

    // ─── Price ────────────────────────────────────────────────────────────────

    /** Share of the level's SoulsCurve cost an order pays, per difficulty. */
    static final double[] LEVEL_PAY = {0.20, 0.35, 0.60, 1.00};

    /** A table price already past the level's price pays what the table says. */
    public static long souls(long tablePrice, String difficulty, int level) {
        int d = Math.max(0, OrderSpec.DIFFICULTIES.indexOf(difficulty));
        // The result rounds to the nearest 10 souls. For example, a level cost of 1234 on "medium"
        // gives 431.9, which pays 430.
        long levelPrice = Math.round(SoulsCurve.levelCost(level) * LEVEL_PAY[d] / 10.0) * 10L;
        return Math.max(tablePrice, levelPrice);
    }

    // ─── The draw ─────────────────────────────────────────────────────────────

    /** Whether an order is available at this level; a max level of 0 or less means no upper bound. */
    public static boolean forLevel(OrderSpec order, int level) {
        // Both level bounds are inclusive.
        return level >= order.minLevel() && (order.maxLevel() <= 0 || level <= order.maxLevel());
    }

    /**
     * Draws one order from the level-eligible pool by weight. Null when
     * nothing qualifies.
     *
     * @param held ids of orders already held, so the same order is not drawn twice
     */
    public static @Nullable QuestDefinition draw(Collection<QuestDefinition> catalog, int level,
                                                 boolean emergency, Set<String> held, RandomGenerator rng) {
        // Orders drawn through this overload always come from the Shinigami board.
        return draw(catalog, FactionIdentity.Faction.SHINIGAMI,
                level, emergency, held, rng);
    }

    /** Draws only from orders of the given faction. */
    public static @Nullable QuestDefinition draw(Collection<QuestDefinition> catalog,
                                                 FactionIdentity.Faction faction,
                                                 int level, boolean emergency, Set<String> held,
                                                 RandomGenerator rng) {
        List<QuestDefinition> pool = new ArrayList<>();
        int total = 0;
        for (QuestDefinition order : catalog) {
            OrderSpec spec = order.order();
            if (spec == null || spec.faction() != faction || spec.emergency() != emergency
                    || held.contains(order.id()) || !forLevel(spec, level)) continue;
            // Weights of zero or less are never drawn. Skipping them keeps total positive, which
            // nextInt requires.
            if (spec.weight() <= 0) continue;
            pool.add(order);
            total += spec.weight();
        }
        if (pool.isEmpty()) return null;
        // This is a cumulative pick. With weights 3 and 1, a pick of 0–2 returns the first order
        // and 3 returns the second.
        int pick = rng.nextInt(total);
        for (QuestDefinition order : pool) {
            pick -= order.order().weight();
            if (pick < 0) return order;
        }
        // The loop returns first whenever pick is below the weight sum.
        return pool.getLast();
    }

    // ─── Siting ───────────────────────────────────────────────────────────────

    /**
     * A site at a random bearing and at a random distance between the minimum
     * and maximum from the anchor.
     */
    public static int[] site(int anchorX, int anchorZ, int minDistance, int maxDistance,
                             RandomGenerator rng) {
        double bearing = rng.nextDouble() * Math.PI * 2;
        // If the maximum is below the minimum, every site lands exactly at the minimum distance.
        double distance = minDistance + rng.nextDouble() * Math.max(0, maxDistance - minDistance);
        return new int[] {
                (int) Math.floor(anchorX + Math.cos(bearing) * distance),
                (int) Math.floor(anchorZ + Math.sin(bearing) * distance)
        };
    }

    // ─── Timing ───────────────────────────────────────────────────────────────

    /** The timing of the board, bundled so it can be passed in rather than read from the constants. */
    public record Cadence(long firstDelay, long interval, long jitter, int cap,
                          double emergencyChance) {
        /** The default cadence, built from the constants above. */
        public static final Cadence DEFAULT = new Cadence(
                FIRST_DELAY, INTERVAL, INTERVAL_JITTER, CAP, EMERGENCY_CHANCE);
    }

    /** The next issue time: one interval from now, plus or minus the jitter. */
    public static long nextIssue(long now, RandomGenerator rng) {
        return nextIssue(now, rng, Cadence.DEFAULT);
    }

    public static long nextIssue(long now, RandomGenerator rng, Cadence cadence) {
        // Capping the jitter at the interval keeps the next issue from landing before now. By
        // default it falls in [now + 3600, now + 6000).
        long jitter = Math.min(cadence.jitter(), cadence.interval());
        return now + cadence.interval()
                + (long) ((rng.nextDouble() * 2 - 1) * jitter);
    }

    /** Whether the board has room for another paper. */
    public static boolean room(int board) {
        return room(board, CAP);
    }

    /** {@link #room(int)} with an explicit cap. */
    public static boolean room(int board, int cap) {
        // A cap of zero or less never has room.
        return board < cap;
    }

    // ─── Consequences ─────────────────────────────────────────────────────────

    /** What an unkept order costs in standing. */
    public record Penalty(int standing, boolean ignoredEmergency) {
        public static final Penalty NONE = new Penalty(0, false);
    }

    /**
     * Expiry — the deadline passing with work undone. Routine work costs
     * nothing; urgent work costs half the fail standing (at least one);
     * emergencies cost the whole fail standing and count as ignored.
     * World bosses cost nothing.
     */
    public static Penalty expired(OrderSpec order) {
        if (order.worldBoss()) return Penalty.NONE;
        return switch (order.priority()) {
            // A fail standing of 5 costs 2. A fail standing of 1, 0 or less still costs 1.
            case "urgent" -> new Penalty(Math.max(1, order.failStanding() / 2), false);
            case "emergency" -> new Penalty(order.failStanding(), true);
            // Routine and any unrecognised priority cost nothing.
            default -> Penalty.NONE;
        };
    }

    /** Turning an emergency away costs its fail standing; other orders cost nothing. */
    public static Penalty declined(OrderSpec order) {
        if (order.worldBoss()) return Penalty.NONE;
        return order.emergency() ? new Penalty(order.failStanding(), true) : Penalty.NONE;
    }

    /** Failure costs the order's fail standing. */
    public static Penalty failed(OrderSpec order) {
        // Unlike the other consequences, failure is not waived for world bosses.
        return new Penalty(order.failStanding(), false);
    }

    /** Abandonment — a fixed price, waived for world bosses. */
    public static Penalty dropped() {
        return new Penalty(DROP_STANDING, false);
    }

    public static Penalty dropped(OrderSpec order) {
        return order.worldBoss() ? Penalty.NONE : dropped();
    }

    // ─── Display & recovery ───────────────────────────────────────────────────

    /** Whole seconds until a tick deadline, never negative. */
    public static int secondsLeft(long deadline, long now) {
        // At 20 ticks per second with truncating division, 39 ticks left shows 1 second and -19
        // ticks shows 0.
        return (int) Math.max(0, (deadline - now) / 20);
    }

    /** Draws one sender from the order's sender pool, or empty when the pool is empty. */
    public static String drawSender(OrderSpec order, RandomGenerator rng) {
        List<String> pool = order.senderPool();
        // An empty result makes sender() fall back to the fixed sender.
        return pool.isEmpty() ? "" : pool.get(rng.nextInt(pool.size()));
    }

    /**
     * The sender to show: the drawn one when present, the order's fixed
     * sender otherwise.
     */
    public static String sender(OrderSpec order, @Nullable String drawn) {
        return drawn == null || drawn.isEmpty() ? order.sender() : drawn;
    }

    /**
     * The instant the board next needs attention — the earliest offer expiry
     * or positive deadline, or the next issue time; {@code now} when no issue
     * is scheduled yet but the player receives orders.
     */
    public static long due(OrderBoard board, Collection<Long> questDeadlines, boolean live, long now) {
        // If nothing is pending, this stays at Long.MAX_VALUE, the same as NEVER.
        long due = Long.MAX_VALUE;
        for (OrderBoard.Offer offer : board.offers()) due = Math.min(due, offer.expiresAt());
        // Deadlines of zero or less mean "no deadline" and are ignored.
        for (long deadline : questDeadlines) if (deadline > 0) due = Math.min(due, deadline);
        if (board.nextIssueAt() > 0) due = Math.min(due, board.nextIssueAt());
        else if (live) due = Math.min(due, now);
        return due;
    }

    public static final long NEVER = Long.MAX_VALUE;
}
