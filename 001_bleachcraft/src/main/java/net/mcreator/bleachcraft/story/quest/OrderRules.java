package net.mcreator.bleachcraft.story.quest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.random.RandomGenerator;

import net.mcreator.bleachcraft.faction.FactionIdentity;

import org.jspecify.annotations.Nullable;

/**
 * The order board's rules: the weighted draw, the site allowance, the cadence,
 * and what each way of walking away from an order costs. Spawning, timing and
 * the scroll live in {@link OrderService}/{@link OrderSites}; everything
 * decidable without a server is decided here.
 */
public final class OrderRules {
    /** How many orders may be open at once. */
    public static final int CAP = 3;

    /** First order arrives this soon, in ticks. */
    public static final long FIRST_DELAY = 900L;
    /** The average gap between orders. */
    public static final long INTERVAL = 4 * 60 * 20L;
    /** +- jitter on that gap. */
    public static final long INTERVAL_JITTER = 60 * 20L;

    /** The rare kind of order. */
    public static final double EMERGENCY_CHANCE = 0.08;
    public static final double EMERGENCY_RANGE = 256.0;

    /** Standing cost of walking away from an order once the scroll says go. */
    public static final int DROP_STANDING = 5;

    /** A time that never comes. */
    public static final long NEVER = Long.MAX_VALUE;

    private OrderRules() {
    }

    /** Whether an order belongs to the player's band. A maxLevel of 0 is uncapped upward. */
    public static boolean forLevel(QuestDefinition.OrderSpec order, int level) {
        // Example: with minLevel 5 and maxLevel 0, levels 5 and above qualify; with maxLevel 10,
        // only levels 5 to 10 qualify.
        return level >= order.minLevel() && (order.maxLevel() <= 0 || level <= order.maxLevel());
    }

    /**
     * Weighted draw from the Shinigami pool. Only the requested kind is
     * considered: routine issuances draw from routine orders, emergencies from
     * emergencies. Returns null when nothing is eligible.
     */
    public static @Nullable QuestDefinition draw(Collection<QuestDefinition> orders, int level, boolean emergency,
                                       Set<String> exclude, RandomGenerator random) {
        return draw(orders, FactionIdentity.Faction.SHINIGAMI, level, emergency, exclude, random);
    }

    /**
     * The same draw, from one faction's pool. An order's faction is part of its
     * definition and is matched before anything else is considered.
     */
    public static @Nullable QuestDefinition draw(Collection<QuestDefinition> orders, FactionIdentity.Faction faction,
                                       int level, boolean emergency, Set<String> exclude, RandomGenerator random) {
        List<QuestDefinition> eligible = new ArrayList<>();
        int weight = 0;
        for (QuestDefinition order : orders) {
            QuestDefinition.OrderSpec spec = order.order();
            // Orders without an OrderSpec are ordinary quests and are never drawn.
            if (spec == null || spec.faction() != faction || spec.emergency() != emergency
                    || exclude.contains(order.id()) || !forLevel(spec, level)) {
                continue;
            }
            eligible.add(order);
            weight += spec.weight();
        }
        if (eligible.isEmpty()) {
            return null;
        }
        // Cumulative-weight pick: with weights 3 and 1, a pick of 0 to 2 selects the first order
        // and 3 selects the second. This throws if all eligible weights sum to zero or less.
        int pick = random.nextInt(weight);
        for (QuestDefinition order : eligible) {
            pick -= order.order().weight();
            if (pick < 0) {
                return order;
            }
        }
        // Reached only if weights change during the loop or some weight is negative.
        return eligible.getLast();
    }

    /**
     * A random spot in the allowed ring around an anchor: uniform angle, and a
     * distance uniform between the inner and outer radius.
     */
    public static int[] site(int anchorX, int anchorZ, int minRadius, int maxRadius, RandomGenerator random) {
        double angle = random.nextDouble() * Math.PI * 2;
        // A max radius below the min radius collapses the ring to the min radius. The distance is
        // uniform in radius, not in area, so points cluster toward the inner edge.
        double distance = minRadius + random.nextDouble() * Math.max(0, maxRadius - minRadius);
        // Floor rather than a cast, so negative coordinates round down to the containing block.
        return new int[]{(int) Math.floor(anchorX + Math.cos(angle) * distance),
                (int) Math.floor(anchorZ + Math.sin(angle) * distance)};
    }

    /** Next order time: base interval with symmetric jitter. */
    public static long nextIssue(long now, RandomGenerator random) {
        // Jitter spans -1200 to +1200 ticks, so the next issue falls 3 to 5 minutes after now
        // (4800 ticks ± 1200).
        double jitter = (random.nextDouble() * 2 - 1) * INTERVAL_JITTER;
        return now + INTERVAL + (long) jitter;
    }

    /** New orders are only minted when there is room for them. */
    public static boolean room(int offered) {
        return offered < CAP;
    }

    /** Deadline in whole seconds, never negative. */
    public static int secondsLeft(long deadline, long now) {
        // Integer division truncates, so 39 ticks left reads as 1 s.
        return (int) Math.max(0, (deadline - now) / 20);
    }

    // --- consequences --------------------------------------------------------

    /**
     * What a way of walking away costs. Standing is the thing the board can
     * actually take; {@code ignoredEmergency} tells the caller that an
     * emergency was ignored, a consequence the board does not handle itself.
     */
    public record Penalty(int standing, boolean ignoredEmergency) {
        public static final Penalty NONE = new Penalty(0, false);
    }

    /**
     * The scroll timing out. Ordinary orders fade without a word. Urgent ones
     * cost half their fail standing (at least one). Emergencies cost the full
     * fail standing and count as ignored.
     */
    public static Penalty expired(QuestDefinition.OrderSpec spec) {
        return switch (spec.priority()) {
            // Example: a failStanding of 1 would halve to 0, so it is raised to the minimum cost
            // of 1.
            case "urgent" -> new Penalty(Math.max(1, spec.failStanding() / 2), false);
            case "emergency" -> new Penalty(spec.failStanding(), true);
            // Any other priority string, including unknown values, carries no cost.
            default -> Penalty.NONE;
        };
    }

    /**
     * Flatly refusing an emergency costs its fail standing. Routine orders
     * carry no penalty.
     */
    public static Penalty declined(QuestDefinition.OrderSpec spec) {
        return spec.emergency() ? new Penalty(spec.failStanding(), true) : Penalty.NONE;
    }

    /** Failing mid-mission: the mission's own price. */
    public static Penalty failed(QuestDefinition.OrderSpec spec) {
        return new Penalty(spec.failStanding(), false);
    }

    /** Dropping the scroll is always the same flat cost. */
    public static Penalty dropped() {
        return new Penalty(DROP_STANDING, false);
    }

    /**
     * One entry drawn from the order's sender pool, so the same summons does
     * not read identically twice running. Empty pool yields an empty string,
     * meaning the fixed sender stands.
     */
    public static String drawSender(QuestDefinition.OrderSpec spec, RandomGenerator random) {
        List<String> pool = spec.senderPool();
        return pool.isEmpty() ? "" : pool.get(random.nextInt(pool.size()));
    }

    /**
     * The name a scroll actually carries: the sender drawn with this summons
     * when there is one, the order's fixed sender otherwise. A blank draw is
     * treated as no draw.
     */
    public static String sender(QuestDefinition.OrderSpec spec, @Nullable String drawn) {
        return drawn == null || drawn.isEmpty() ? spec.sender() : drawn;
    }

    /**
     * When the board next demands the player's attention, as an absolute game
     * tick: the soonest offer expiry, positive active-order deadline, and
     * scheduled issue time. With no issue scheduled, a player who receives
     * orders is due {@code now}. {@link #NEVER} means there is nothing to wait
     * for.
     */
    public static long due(OrderBoard board, Collection<Long> activeDeadlines, boolean receives, long now) {
        long due = NEVER;
        for (OrderBoard.Offer offer : board.offers()) {
            due = Math.min(due, offer.expiresAt());
        }
        for (long deadline : activeDeadlines) {
            // A deadline of 0 or below means the active order has no deadline and is skipped.
            if (deadline > 0) {
                due = Math.min(due, deadline);
            }
        }
        // A nextIssueAt of 0 or below means no issue is scheduled; a player who receives orders is
        // then due at once, so one gets scheduled.
        if (board.nextIssueAt() > 0) {
            due = Math.min(due, board.nextIssueAt());
        } else if (receives) {
            due = Math.min(due, now);
        }
        return due;
    }
}
