package net.mcreator.bleachcraft.story.quest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.random.RandomGenerator;

import net.mcreator.bleachcraft.faction.FactionIdentity;

import org.jspecify.annotations.Nullable;

/**
 * The pure rules of the contract board. No Minecraft dependencies: {@link OrderService} and
 * {@link OrderBoard} keep the state, this class keeps the decisions.
 *
 * <p>Characterisation rides on {@link QuestDefinition}: priority, weight, level band and
 * fail standing. Nothing here is hardcoded to one mission, one NPC or one race.
 */
public final class OrderRules {

	/** How many orders may be open at once by default. */
	public static final int CAP = 3;

	/** Default delay before the first order, in ticks. */
	public static final long FIRST_DELAY = 20 * 45;

	/** Default ticks between orders: four minutes. */
	public static final long INTERVAL = 20 * 60 * 4;

	/** The plus or minus of {@link #INTERVAL}. */
	public static final long INTERVAL_JITTER = 20 * 60;

	/**
	 * Chance, 0 to 1, that an issue is an emergency instead of a routine order.
	 */
	public static final double EMERGENCY_CHANCE = 0.08;

	public static final double EMERGENCY_RANGE = 256.0;

	/** Standing lost when an order is dropped. */
	public static final int DROP_STANDING = 5;

	/** The deadline of an endless order, in absolute ticks. */
	public static final long NEVER = Long.MAX_VALUE;

	/** Issue timing, cap and emergency chance of a board. */
	public record Cadence(long firstDelay, long interval, long jitter, int cap, double emergencyChance) {
		public static final Cadence DEFAULT = new Cadence(FIRST_DELAY, INTERVAL, INTERVAL_JITTER, CAP, EMERGENCY_CHANCE);
	}

	private OrderRules() {}

	/** True when the order's level band covers {@code level} (a {@code maxLevel <= 0} band is open-ended). */
	public static boolean forLevel(QuestDefinition.OrderSpec order, int level) {
		return level >= order.minLevel() && (order.maxLevel() <= 0 || level <= order.maxLevel());
	}

	/**
	 * Draws one Shinigami order from the pool, weighted. Returns {@code null} when nothing fits: the
	 * player is below every band, or {@code excluding} holds the whole of them.
	 */
	public static @Nullable QuestDefinition draw(Collection<QuestDefinition> pool, int level,
												 boolean emergency, Set<String> excluding, RandomGenerator random) {
		return draw(pool, FactionIdentity.Faction.SHINIGAMI, level, emergency, excluding, random);
	}

	/** The faction-aware draw: only orders of the asked faction are eligible. */
	public static @Nullable QuestDefinition draw(Collection<QuestDefinition> pool, FactionIdentity.Faction faction,
												 int level, boolean emergency, Set<String> excluding,
												 RandomGenerator random) {
		List<QuestDefinition> candidates = new ArrayList<>();
		int total = 0;
		for (QuestDefinition quest : pool) {
			QuestDefinition.OrderSpec order = quest.order();
			if (order == null || order.faction() != faction) continue;
			if (order.emergency() != emergency) continue;
			if (excluding.contains(quest.id())) continue;
			if (!forLevel(order, level)) continue;
			// Weights of zero or less are dropped, so total is positive whenever a candidate
			// exists and nextInt never gets 0.
			if (order.weight() <= 0) continue;
			candidates.add(quest);
			total += order.weight();
		}
		if (candidates.isEmpty()) return null;
		// Weights 3 and 1 give a total of 4; rolls 0 to 2 pick the first, 3 picks the second.
		int roll = random.nextInt(total);
		for (QuestDefinition quest : candidates) {
			roll -= quest.order().weight();
			if (roll < 0) return quest;
		}
		// Reached only if the weights change between the two loops; it keeps the method from
		// returning null with candidates.
		return candidates.getLast();
	}

	/**
	 * A site at a random angle from {@code (cx, cz)}, at a distance between the two radii.
	 *
	 * @param minRadius the disc's inner edge, in blocks
	 * @param maxRadius the disc's outer edge, in blocks
	 */
	public static int[] site(int cx, int cz, int minRadius, int maxRadius, RandomGenerator random) {
		double angle = random.nextDouble() * 2.0 * Math.PI;
		// A max radius below the min collapses to a fixed distance of minRadius.
		double radius = minRadius + random.nextDouble() * Math.max(0, maxRadius - minRadius);
		return new int[]{
			(int) Math.floor(cx + Math.cos(angle) * radius),
			(int) Math.floor(cz + Math.sin(angle) * radius)
		};
	}

	/** The next issue time with the default cadence. */
	public static long nextIssue(long now, RandomGenerator random) {
		return nextIssue(now, random, Cadence.DEFAULT);
	}

	public static long nextIssue(long now, RandomGenerator random, Cadence cadence) {
		// A misconfigured jitter cannot pull the next order into the past.
		long jitter = Math.min(cadence.jitter(), cadence.interval());
		// The offset is uniform in plus or minus jitter; with the defaults, 4800 ticks plus up to
		// 1200 either way, so 3600 to 6000.
		long offset = (long) ((random.nextDouble() * 2.0 - 1.0) * jitter);
		return now + cadence.interval() + offset;
	}

	/** True while another order may be answered. */
	public static boolean room(int openCount) {
		return room(openCount, CAP);
	}

	public static boolean room(int openCount, int cap) {
		return openCount < cap;
	}

	/** The standing consequences of letting an order lapse. */
	public record Penalty(int standing, boolean ignoredEmergency) {
		public static final Penalty NONE = new Penalty(0, false);
	}

	/**
	 * An accepted order ran past its deadline: {@code urgent} costs half the fail standing (at
	 * least one), {@code emergency} all of it plus the mark, anything else nothing.
	 */
	public static Penalty expired(QuestDefinition.OrderSpec order) {
		return switch (order.priority()) {
			case "emergency" -> new Penalty(order.failStanding(), true);
			// Integer halving rounds down, so failStanding 5 costs 2 and 1 still costs 1.
			case "urgent" -> new Penalty(Math.max(1, order.failStanding() / 2), false);
			default -> Penalty.NONE;
		};
	}

	/** A distress signal turned away is remembered; anything else is nothing. */
	public static Penalty declined(QuestDefinition.OrderSpec order) {
		return order.emergency() ? new Penalty(order.failStanding(), true) : Penalty.NONE;
	}

	/** The order was dropped: a flat {@link #DROP_STANDING}. */
	public static Penalty dropped() {
		return new Penalty(DROP_STANDING, false);
	}

	/** The price of a failed order: what the definition prices its own failure. */
	public static Penalty failed(QuestDefinition.OrderSpec order) {
		return new Penalty(order.failStanding(), false);
	}

	/** Seconds left on a deadline, clamped at zero. */
	public static int secondsLeft(long deadline, long now) {
		// Whole seconds at 20 ticks each, rounded toward zero: 39 ticks left reads as 1.
		return (int) Math.max(0, (deadline - now) / 20L);
	}

	/**
	 * The signing officer, drawn from {@link QuestDefinition.OrderSpec#senderPool()}. A pool that
	 * names nobody draws an empty name, and {@link #sender} then falls back to the authored sender.
	 */
	public static String drawSender(QuestDefinition.OrderSpec order, RandomGenerator random) {
		List<String> pool = order.senderPool();
		// An empty pool draws an empty name and does not touch the random generator.
		return pool.isEmpty() ? "" : pool.get(random.nextInt(pool.size()));
	}

	/** The name an order is delivered under: the one drawn for it, else the authored single sender. */
	public static String sender(QuestDefinition.OrderSpec order, @Nullable String issuer) {
		return issuer == null || issuer.isEmpty() ? order.sender() : issuer;
	}

	/**
	 * The next moment the ticker has something to do: an offer's deadline, an accepted order's
	 * deadline, or the next issue. {@link Long#MAX_VALUE} when there is nothing.
	 *
	 * <p>A deadline of {@code 0} or less is not a deadline. With no next issue scheduled, a board
	 * whose player receives orders is due now.
	 */
	public static long due(OrderBoard board, Collection<Long> accepted, boolean firing, long now) {
		long moment = Long.MAX_VALUE;
		// Offer expiries are taken as they are, with no check for values of zero or less.
		for (OrderBoard.Offer offer : board.offers()) moment = Math.min(moment, offer.expiresAt());
		for (long deadline : accepted) if (deadline > 0) moment = Math.min(moment, deadline);
		if (board.nextIssueAt() > 0) moment = Math.min(moment, board.nextIssueAt());
		else if (firing) moment = Math.min(moment, now);
		return moment;
	}
}
