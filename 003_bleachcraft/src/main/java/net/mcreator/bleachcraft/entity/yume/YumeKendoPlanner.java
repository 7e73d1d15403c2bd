package net.mcreator.bleachcraft.entity.yume;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** The Yume kendo brain, as pure decisions: a cooldown and move-gap arbiter,
	a rule-based guard model that learns swing timing, and the cast tell.
	The entity acts; this does the choosing. */
public final class YumeKendoPlanner {
	/** Every kendo technique with its cast profile. */
	public enum Move {
		STRIKE("strike", true, false, 26),
		THRUST("thrust", true, true, 20),
		TOBIKOMI("tobikomi", true, false, 10),
		SURIAGE("suriage", false, false, 8),
		HARAI("harai", true, true, 22),
		DEBANA("debana", true, true, 31),
		UCHIOTOSHI("uchiotoshi", true, true, 22),
		KAESHI("kaeshi", false, false, 8),
		EMPOWERED_WAZA("empowered_waza", false, false, 18);

		private final String id;
		private final boolean tell;
		private final boolean big;
		private final int busyTicks;

		Move(String id, boolean tell, boolean big, int busyTicks) {
			this.id = id;
			this.tell = tell;
			this.big = big;
			this.busyTicks = busyTicks;
		}

		public String id() { return id; }
		public boolean tell() { return tell; }
		public boolean big() { return big; }
		public int busyTicks() { return busyTicks; }
	}

	/** Per-move cooldown clocks. Pure: callers pass the game tick. */
	public static final class Cooldowns {
		private final Map<Move, Long> readyAt = new EnumMap<>(Move.class);

		public boolean ready(Move move, long now) {
			// A move never started reads as ready at any tick, since the default is the smallest
			// long.
			return now >= readyAt.getOrDefault(move, Long.MIN_VALUE);
		}

		public void start(Move move, long now, int ticks) {
			// Negative tick counts are treated as zero, so a start never sets a clock earlier than
			// now.
			readyAt.put(move, now + Math.max(0, ticks));
		}

		public long readyAt(Move move) {
			return readyAt.getOrDefault(move, Long.MIN_VALUE);
		}

		public void clear() {
			readyAt.clear();
		}
	}

	/** The facts the planner may look at. */
	public record Situation(
			double distance, double ownerAbove, boolean ownerGrounded, boolean ownerHeld,
			boolean ownerGuarding, boolean lineOfSight, int ownerSwingsRecent,
			boolean pressed, boolean wazaUsed, boolean wazaActive
	) {
	}

	/** The minimum gap in ticks between two committed moves, by stage. */
	public static int moveGap(boolean pressed) {
		return pressed ? YumeTuning.MOVE_GAP_PRESSED : YumeTuning.MOVE_GAP_CALM;
	}

	/** Whether enough time and chains have passed since the last committed move. */
	public static boolean gapOpen(boolean pressed, long now, long lastMoveAt, int chainsSinceMove) {
		// Both conditions must hold: with MIN_CHAINS_BETWEEN_MOVES at 1, a move needs at least one
		// chain since the last one even after the tick gap has passed.
		return now - lastMoveAt >= moveGap(pressed) && chainsSinceMove >= YumeTuning.MIN_CHAINS_BETWEEN_MOVES;
	}

	/** Reactions to the owner's state, checked in priority order; the move gap does not
		apply here, only each move's own cooldown. */
	public static @Nullable Move reaction(Situation s, Cooldowns cooldowns, long now, boolean thrustLinkOpen) {
		// Order is priority: a tobikomi follow-up on an open thrust link beats an air cut, which
		// beats a suriage. The first ready match wins and the rest are not checked.
		if (thrustLinkOpen && s.distance <= YumeTuning.TOBIKOMI_LINK_RANGE && cooldowns.ready(Move.TOBIKOMI, now))
			return Move.TOBIKOMI;
		if (airborneInReach(s) && cooldowns.ready(Move.UCHIOTOSHI, now)) return Move.UCHIOTOSHI;
		if (s.ownerSwingsRecent >= YumeTuning.SURIAGE_SWINGS && s.distance <= YumeTuning.SURIAGE_RANGE
				&& !s.ownerHeld && cooldowns.ready(Move.SURIAGE, now)) return Move.SURIAGE;
		return null;
	}

	static boolean airborneInReach(Situation s) {
		// A held owner counts as airborne even when grounded. The owner must be more than 0.2
		// blocks above, so a small step or a bump does not trigger the air cut.
		return (!s.ownerGrounded || s.ownerHeld) && s.distance <= YumeTuning.UCHIOTOSHI_REACH
				&& s.ownerAbove > 0.2 && s.ownerAbove <= YumeTuning.UCHIOTOSHI_AIR_HEIGHT && s.lineOfSight;
	}

	/** A planned move. When pressed, the unused empowered waza comes first; otherwise
		{@code roll} decides whether a move happens at all and, rescaled, which ready
		candidate is picked by weight. The previous move is skipped unless it is the only fit. */
	public static @Nullable Move planned(Situation s, Cooldowns cooldowns, long now,
			@Nullable Move previous, double roll) {
		// The empowered waza ignores the roll entirely, so once pressed it fires as soon as its
		// cooldown and distance allow, at most once while wazaUsed stays false.
		if (s.pressed && !s.wazaUsed && !s.wazaActive && s.distance >= YumeTuning.WAZA_MIN_DISTANCE
				&& cooldowns.ready(Move.EMPOWERED_WAZA, now)) return Move.EMPOWERED_WAZA;

		double chance = s.pressed ? YumeTuning.MOVE_CHANCE_PRESSED : YumeTuning.MOVE_CHANCE_CALM;
		// Written as a negated test so that a NaN roll also yields no move.
		if (!(roll < chance)) return null;

		List<Weighted> fits = new ArrayList<>();
		for (Weighted w : candidates(s)) if (cooldowns.ready(w.move(), now)) fits.add(w);
		// The previous move is dropped only when something else is left, so a lone fit may repeat.
		if (fits.size() > 1) fits.removeIf(w -> w.move() == previous);
		if (fits.isEmpty()) return null;

		double total = 0;
		for (Weighted w : fits) total += w.weight();
		// The roll already passed roll < chance, so roll / chance spreads it over 0 to 1 again and
		// reuses it for the pick. The clamp keeps pick below total. Example: chance 0.5, roll 0.3
		// gives 0.6; with weights 3 and 2 (total 5), pick is 3.0, which passes the first entry and
		// lands on the second.
		double pick = Math.clamp(roll / chance, 0.0, 0.999999) * total;
		for (Weighted w : fits) {
			pick -= w.weight();
			if (pick < 0) return w.move();
		}
		// Reached only if rounding leaves pick at or above zero after the last subtraction.
		return fits.getLast().move();
	}

	record Weighted(Move move, double weight) {
	}

	/** The situational pool, weighted by distance and the owner's state. */
	static List<Weighted> candidates(Situation s) {
		List<Weighted> out = new ArrayList<>();
		double d = s.distance;
		// A NaN or infinite distance, or a held owner, gives an empty pool, and planned then
		// returns null.
		if (!Double.isFinite(d) || s.ownerHeld) return out;
		// Uchiotoshi is offered from the pool only against a grounded, unguarded owner. Airborne
		// owners are handled by reaction.
		boolean clean = s.ownerGrounded && !s.ownerGuarding;
		if (d <= YumeTuning.STRIKE_RANGE) out.add(new Weighted(Move.STRIKE, 3.0));
		// Debana is weighted down against a guarding owner
		if (d <= YumeTuning.DEBANA_RANGE) out.add(new Weighted(Move.DEBANA, s.ownerGuarding ? 0.5 : 2.0));
		if (d <= YumeTuning.UCHIOTOSHI_REACH && clean) out.add(new Weighted(Move.UCHIOTOSHI, 3.0));
		if (d >= YumeTuning.TOBIKOMI_MIN && d <= YumeTuning.TOBIKOMI_MAX && s.lineOfSight)
			out.add(new Weighted(Move.TOBIKOMI, 2.0));
		if (d >= YumeTuning.THRUST_MIN && d <= YumeTuning.THRUST_MAX && s.lineOfSight)
			out.add(new Weighted(Move.THRUST, 3.0));
		if (d >= YumeTuning.HARAI_MIN && d <= YumeTuning.HARAI_MAX && s.lineOfSight)
			out.add(new Weighted(Move.HARAI, 2.0));
		if (d >= YumeTuning.KAESHI_MIN && d <= YumeTuning.KAESHI_MAX && s.lineOfSight)
			out.add(new Weighted(Move.KAESHI, s.ownerGuarding ? 4.0 : 1.5));
		return out;
	}

	/** The cast warning length, by stage and move weight. */
	public static int tellTicks(Move move, boolean pressed) {
		int base = pressed ? YumeTuning.TELL_TICKS_PRESSED : YumeTuning.TELL_TICKS_CALM;
		// Example: a big move while calm gets 10 + 4 = 14 tell ticks, and while pressed 7 + 4 =
		// 11.
		return base + (move.big() ? YumeTuning.BIG_TELL_EXTRA : 0);
	}

	/** Where the slip-behind step lands: {@code distance} behind {@code feet} from the
		given facing (yaw 0 faces +Z). */
	public static Vec3 behind(Vec3 feet, float yawDegrees, double distance) {
		double yaw = Math.toRadians(yawDegrees);
		// At yaw 0 the offset is (0, 0, -distance), which is straight back along -Z, opposite the
		// +Z facing.
		return feet.add(Math.sin(yaw) * distance, 0, -Math.cos(yaw) * distance);
	}

	/** Whether to blink behind the owner: only when ready, within range, and the roll passes. */
	public static boolean flashBehind(boolean pressed, double distance, boolean ready, double roll) {
		if (!ready || !Double.isFinite(distance)
				|| distance < YumeTuning.BEHIND_MIN || distance > YumeTuning.BEHIND_MAX) return false;
		return roll < (pressed ? YumeTuning.BEHIND_CHANCE_PRESSED : YumeTuning.BEHIND_CHANCE_CALM);
	}

	/** The Uchiotoshi air state machine, decision half only: extend the hang, cut,
		finish, or wait. */
	public enum AirAction { EXTEND, CUT, FINISH, WAIT }

	public static AirAction air(long holdRemaining, boolean uchiotoshiReady,
			long sinceLastCut, int cutsDone) {
		// With no hold left there is nothing to decide, whatever the other inputs are.
		if (holdRemaining <= 0) return AirAction.WAIT;
		// Extending has priority over the cut spacing, so it can happen right after a cut.
		if (uchiotoshiReady && holdRemaining <= YumeTuning.AIR_EXTEND_WINDOW) return AirAction.EXTEND;
		if (sinceLastCut < YumeTuning.AIR_CUT_GAP) return AirAction.WAIT;
		if (cutsDone < YumeTuning.AIR_CUTS_BEFORE_FINISH) return AirAction.CUT;
		// Finish needs exactly the required cut count and the uchiotoshi cooldown still running.
		// Otherwise the hang would be extended again first.
		if (cutsDone == YumeTuning.AIR_CUTS_BEFORE_FINISH
				&& !uchiotoshiReady && holdRemaining <= YumeTuning.AIR_FINISH_WINDOW) return AirAction.FINISH;
		return AirAction.WAIT;
	}

	/** The guard model: a frontal, close attack off guard cooldown may be parried or
		blocked, by roll and stage. */
	public enum Defense { NONE, BLOCK, PARRY }

	public static Defense defense(boolean pressed, double distance, boolean frontal,
			long ticksSinceLastGuard, double roll) {
		if (!frontal || distance > YumeTuning.GUARD_DISTANCE
				|| ticksSinceLastGuard < YumeTuning.GUARD_COOLDOWN) return Defense.NONE;
		double parry = pressed ? YumeTuning.PARRY_CHANCE_PRESSED : YumeTuning.PARRY_CHANCE_CALM;
		double guard = pressed ? YumeTuning.GUARD_CHANCE_PRESSED : YumeTuning.GUARD_CHANCE_CALM;
		// Parry and block share one roll: below the parry chance gives a parry, between parry and
		// guard chance gives a block. Guard chance must stay above parry chance, or blocks never
		// occur.
		if (roll < parry) return Defense.PARRY;
		return roll < guard ? Defense.BLOCK : Defense.NONE;
	}

	/** The parry delay in ticks, from the contact estimate; the estimate itself is
		updated by {@link #learnContact}. */
	public static int parryDelay(double contactTicks) {
		if (!Double.isFinite(contactTicks)) contactTicks = YumeTuning.DEFAULT_CONTACT_TICKS;
		// Parry comes about 2 ticks before the estimated contact, clamped to 0 to 4. Example: an
		// estimate of 5.0 gives a delay of 3.
		return Math.clamp(Math.round(contactTicks) - 2, 0, 4);
	}

	/** Blends an observed contact time (1 to 12 ticks) into the running estimate. */
	public static double learnContact(double previous, long observed) {
		if (observed < 1 || observed > 12) return previous;
		// Exponential blend weighing the new sample at 40%. Example: 5.0 then observed 8 gives
		// 6.2. A non-finite previous value is replaced by the first valid sample.
		return Double.isFinite(previous) ? previous * 0.6 + observed * 0.4 : observed;
	}

	/** Whether a landed hit stuns: not while guarding, in suriage stance or defeated. */
	public static boolean hitStuns(boolean landed, boolean guarding, boolean suriageStance, boolean defeated) {
		return hitStuns(landed, guarding, suriageStance, defeated, false);
	}

	/** As above, and not while armored. */
	public static boolean hitStuns(boolean landed, boolean guarding, boolean suriageStance,
			boolean defeated, boolean armored) {
		return landed && !guarding && !suriageStance && !defeated && !armored;
	}

	/** Whether an in-flight attack currently armors Yume: the thrust, for its first
		THRUST_ARMOR_TICKS ticks. */
	public static boolean hyperArmor(@Nullable Move move, long sinceCast) {
		// The window includes both ends: ticks 0 through THRUST_ARMOR_TICKS, so 12 ticks at the
		// value 11.
		return move == Move.THRUST
				&& sinceCast >= 0 && sinceCast <= YumeTuning.THRUST_ARMOR_TICKS;
	}

	/** Armor rejects only stagger and hitstun, and not when they come from a parry. */
	public static boolean armorRejects(boolean armored, boolean hitstunOrStagger, boolean fromParry) {
		// A parry's stagger always gets through armor.
		return armored && hitstunOrStagger && !fromParry;
	}

	private YumeKendoPlanner() {
	}
}
