package net.mcreator.bleachcraft.story.npc.human;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Team tactics for the squad NPCs: the trainee, the unseated officer and the lieutenant.
 * Each rank only supplies a {@link Tuning}; the decision ladder itself is shared by all of them.
 */
public final class ShinigamiSquadPlanner {
	// ---- Detection ranges (blocks) ----
	public static final double GUARD_RANGE = 3.5;
	public static final double FLASH_MIN = 7.0;
	public static final double FLASH_MAX = 20.0;
	public static final double FLASH_LAND = 2.2;
	public static final double BEHIND_MIN = 2.5;
	public static final double BEHIND_MAX = 12.0;
	public static final double BEHIND_LAND = 2.0;
	public static final double CHAIN_RANGE = 3.0;
	public static final double CHAIN_REACH = 2.9;
	public static final double CHAIN_HALF_ANGLE = 70.0;
	public static final double CHAIN_CONTINUE = 4.0;

	// ---- Kendo move ranges ----
	public static final double STRIKE_RANGE = 3.0;
	public static final double THRUST_MIN = 3.5;
	public static final double THRUST_MAX = 7.0;
	public static final double TOBIKOMI_MIN = 2.5;
	public static final double TOBIKOMI_MAX = 4.6;
	public static final double TOBIKOMI_LINK_RANGE = 9.5;
	public static final double HARAI_MIN = 4.5;
	public static final double HARAI_MAX = 14.0;
	public static final double HOLD_MIN = 5.0;
	public static final double HOLD_MAX = 7.0;
	public static final double HOLD_RADIUS = 6.0;

	// ---- Squad ----
	/** Melee slots around one target: the rest hold back until a slot frees up. */
	public static final int MELEE_SLOTS = 2;
	/** A melee slot is recycled this many ticks after its holder stops renewing it. */
	public static final int SLOT_TICKS = 40;
	/** Cap on the followers of one leader. */
	public static final int MAX_FOLLOWERS = 6;
	public static final double SQUAD_RADIUS = 24.0;
	/** The leader rallies his squad once his health falls below this fraction. */
	public static final double RALLY_AT = 0.5;
	public static final int GUARD_COOLDOWN = 60;
	public static final int GUARD_TICKS = 24;

	public enum Action {
		PATROL, FLEE, PANIC, RETREAT, CALL_SQUAD, RALLY, INTERCEPT, GUARD, FLASH_IN,
		FLASH_BEHIND, KENDO, HOLD, CHAIN, APPROACH
	}

	/**
	 * The whole per-rank delta. {@code panicAt} is the health fraction that breaks morale (negative
	 * means never) and {@code recoverAt} the fraction a broken soldier must regain before he will
	 * stand again. {@code leads} gates every commander-only step in one place: calling the squad,
	 * rallying it and the interception all read the same flag.
	 */
	public record Tuning(String rank, double health, double speed, double knockbackResistance,
						 double sight, int chainMin, int chainMax, int restMin, int restMax,
						 float cutDamage, double guardChance, double parryChance,
						 double flashChance, int flashCooldown, double behindChance,
						 List<String> kit, double kendoChance, int kendoExtraGap,
						 double panicAt, double recoverAt, float healPerSecond,
						 boolean breaksWithoutLeader, boolean leads) {
		public Tuning {
			// This stores an unmodifiable copy, and List.copyOf rejects a null list or null
			// elements.
			kit = List.copyOf(kit);
		}
	}

	/**
	 * Trainee — breaks and flees once his leader falls.
	 * No flash steps and no kendo moves: just plain cutting.
	 */
	public static final Tuning TRAINEE = new Tuning("Academy Student", 24, 0.25, 0.10, 14,
			1, 1, 40, 70, 3f, 0.20, 0f, 0f, 0, 0, List.of(),
			0.0, 0, 0.40, 0.70, 0.5f, true, false);

	/** Unseated officer — may flash step in and knows strike and thrust. */
	public static final Tuning UNSEATED = new Tuning("Unseated Officer", 40, 0.27, 0.20, 16,
			2, 2, 22, 36, 4f, 0.40, 0.50, 0.50, 80, 0,
			List.of("strike", "thrust"), 0.50, 30, 0.30, 0.60, 1f, false, false);

	/**
	 * Lieutenant — the full kit and the leader: calls the squad and rallies it. His morale never breaks.
	 */
	public static final Tuning LIEUTENANT = new Tuning("Lieutenant", 110, 0.29, 0.50, 20,
			3, 4, 16, 28, 5.5f, 0.55, 1.0, 0.60, 60, 0.25,
			List.of("strike", "thrust", "tobikomi", "harai"), 0.45, 15, -1, 0, 0f, false, true);

	public static Tuning tuning(RaceNpcArchetype archetype) {
		return switch (archetype) {
			case SHINIGAMI_LIEUTENANT -> LIEUTENANT;
			case SHINIGAMI_UNSEATED -> UNSEATED;
			// Every other archetype falls back to the trainee tuning.
			default -> TRAINEE;
		};
	}

	/** Everything a rank needs to know about the moment, gathered once by the brain. */
	public record Situation(double distance, boolean lineOfSight, double healthFraction,
							boolean recovering, boolean targetSwinging, boolean hasLeader, boolean leaderFell,
							boolean meleeSlot, boolean squadCalled, boolean rallied,
							boolean interceptWanted, boolean thrustLinkOpen) {
	}

	/** Which moves the rank can currently spend. */
	public record Ready(boolean chain, boolean guard, boolean flash, List<String> kendo) {
		public Ready {
			kendo = List.copyOf(kendo);
		}
	}

	/** A single decision: what to do and, for a kendo action, which move. */
	public record Decision(Action action, String move) {
		static Decision of(Action action) {
			return new Decision(action, "");
		}
	}

	private ShinigamiSquadPlanner() {
	}

	/**
	 * The decision ladder; the first matching step wins. Every random draw arrives pre-rolled.
	 */
	public static Decision decide(Tuning t, boolean hasTarget, Situation s, Ready ready,
								  double roll, double kendoRoll) {
		if (!hasTarget)
			return Decision.of(Action.PATROL);
		// Leader loss is checked before morale, so a trainee flees at full health once his leader
		// falls.
		if (s.leaderFell() && t.breaksWithoutLeader())
			return Decision.of(Action.FLEE);
		double hp = s.healthFraction();
		// morale: ranks that hold without a leader retreat, the others panic toward their leader or flee
		boolean broken = hp <= t.panicAt()
				|| (s.recovering() && hp < t.recoverAt());
		// A negative panicAt switches morale off entirely, so the lieutenant (-1) is never broken
		// even while flagged as recovering. Once broken, a soldier stays broken until he is back
		// at recoverAt. For the trainee that means breaking at 0.40 and standing again at 0.70.
		if (t.panicAt() >= 0 && broken) {
			if (!t.breaksWithoutLeader())
				return Decision.of(Action.RETREAT);
			return Decision.of(s.hasLeader() ? Action.PANIC : Action.FLEE);
		}
		// The three commander steps run in order: call the squad first, then rally below RALLY_AT,
		// then intercept.
		if (t.leads() && !s.squadCalled())
			return Decision.of(Action.CALL_SQUAD);
		if (t.leads() && !s.rallied() && hp < RALLY_AT)
			return Decision.of(Action.RALLY);
		if (t.leads() && s.interceptWanted() && ready.flash())
			return Decision.of(Action.INTERCEPT);
		double d = s.distance();
		if (s.targetSwinging() && d <= GUARD_RANGE && ready.guard() && roll < t.guardChance())
			return Decision.of(Action.GUARD);
		// an open thrust link is taken with tobikomi before any fresh opener
		if (s.thrustLinkOpen() && d <= TOBIKOMI_LINK_RANGE && ready.kendo().contains("tobikomi"))
			return new Decision(Action.KENDO, "tobikomi");
		if (s.lineOfSight() && ready.flash()) {
			// Both flash checks share one roll, so within 7–12 blocks the chances stack. For the
			// lieutenant, a roll under 0.25 flashes behind and a roll from 0.25 to 0.60 flashes
			// in.
			if (d >= BEHIND_MIN && d <= BEHIND_MAX && roll < t.behindChance())
				return Decision.of(Action.FLASH_BEHIND);
			if (d > FLASH_MIN && d <= FLASH_MAX && roll < t.flashChance())
				return Decision.of(Action.FLASH_IN);
		}

		// without a melee slot: thrust from range if possible, otherwise hold back
		if (!s.meleeSlot()) {
			if (s.lineOfSight() && d >= THRUST_MIN && d <= THRUST_MAX && ready.kendo().contains("thrust"))
				return new Decision(Action.KENDO, "thrust");
			return Decision.of(Action.HOLD);
		}
		// the kendo roll is tried before the strike chain
		if (kendoRoll < t.kendoChance()) {
			// Dividing by kendoChance rescales the roll that passed the gate back to 0..1, so one
			// draw both gates and picks. With chance 0.5 and roll 0.3, pick is 0.6, which chooses
			// index 1 of two usable moves.
			String move = kendo(t, d, s.lineOfSight(), ready, kendoRoll / t.kendoChance());
			// An empty result falls through to the chain or the approach, so a failed kendo gate
			// never wastes the tick.
			if (!move.isEmpty())
				return new Decision(Action.KENDO, move);
		}
		if (d <= CHAIN_RANGE && ready.chain())
			return Decision.of(Action.CHAIN);
		return Decision.of(Action.APPROACH);
	}

	/**
	 * Picks a move from the rank kit: every move that is ready and fits the range competes and
	 * the draw picks one. Empty means nothing fits this gap.
	 */
	static String kendo(Tuning t, double distance, boolean lineOfSight, Ready ready, double pick) {
		List<String> usable = new ArrayList<>();
		// Kit order decides which move each pick band maps to.
		for (String move : t.kit())
			if (ready.kendo().contains(move) && fits(move, distance, lineOfSight))
				usable.add(move);
		if (usable.isEmpty())
			return "";
		// The clamp keeps a pick of 1.0 from indexing one past the end.
		return usable.get(Math.min(usable.size() - 1, (int) (Math.clamp(pick, 0, 0.999999) * usable.size())));
	}

	/** Whether a kendo move fits the current gap. */
	static boolean fits(String move, double distance, boolean lineOfSight) {
		return switch (move) {
			case "tobikomi" -> lineOfSight && distance >= TOBIKOMI_MIN && distance <= TOBIKOMI_MAX;
			case "thrust" -> lineOfSight && distance >= THRUST_MIN && distance <= THRUST_MAX;
			case "harai" -> lineOfSight && distance >= HARAI_MIN && distance <= HARAI_MAX;
			case "strike" -> distance <= STRIKE_RANGE;
			default -> false;
		};
	}

	/** How many cuts a committed chain lands: rank-bounded and mapped from the roll. */
	public static int chainLength(Tuning t, double roll) {
		// Both ends of the band are inclusive. For the lieutenant (3–4), roll 0.4 gives 3 +
		// (int)(0.8) = 3 and roll 0.5 gives 4. A roll of 1.0 or more clamps and still gives 4.
		return t.chainMin() + (int) (Math.clamp(roll, 0, 0.999999) * (t.chainMax() - t.chainMin() + 1));
	}

	/** The breather between chains, mapped from the roll over the rank's rest band. */
	public static int restTicks(Tuning t, double roll) {
		// Both ends are inclusive. For the lieutenant, roll 0 gives 16 ticks and roll 1 gives 28.
		return t.restMin() + (int) (Math.clamp(roll, 0, 0.999999) * (t.restMax() - t.restMin() + 1));
	}

	/** A broken soldier stands only once he is back over the recover line. */
	public static boolean recovered(Tuning t, double healthFraction) {
		return healthFraction >= t.recoverAt();
	}

	/**
	 * Wedge formation behind the leader: soldiers fan alternately left and right and each pair
	 * stands one row deeper, up to four blocks back. Returns {side, back} as leader-local offsets.
	 */
	public static double[] wedge(int index) {
		// A negative index falls into row 0. Its sign still follows index % 2, so -1 goes to the
		// right.
		int n = Math.max(0, index);
		int row = n / 2;
		// Index 0 stands at -1.6, index 1 at +1.6, index 2 at -2.8 one row deeper. Sideways spread
		// keeps growing past the depth cap.
		double side = (1.6 + 1.2 * row) * (index % 2 == 0 ? -1 : 1);
		// Depth is capped at 4 from row 2 on, so index 4 stands at side -4.0, back 4.
		double back = Math.min(4, 2 + 1.0 * row);
		return new double[]{side, back};
	}

	/**
	 * A world-space wedge offset for a given yaw (0 looks south, the Minecraft convention):
	 * the leader's facing frame turns the {side, back} fan into x/z offsets.
	 */
	public static double[] wedgeOffset(int index, float yawDegrees) {
		double[] rel = wedge(index);
		double rad = Math.toRadians(yawDegrees);
		// At yaw 0 the forward vector is (0, 1) along +z and the right vector is (-1, 0). Index 0
		// then lands at x +1.6, z -2, which is behind the leader.
		double fx = -Math.sin(rad);
		double fz = Math.cos(rad);
		double rx = -fz;
		double rz = fx;
		return new double[]{rx * rel[0] - fx * rel[1], rz * rel[0] - fz * rel[1]};
	}

	/**
	 * Hold angle: followers spread alternately to either flank of the leader's angle, each pair
	 * further round, plus a shared drift.
	 */
	public static double holdAngle(double leaderAngle, int index, double drift) {
		int s = Math.max(0, index);
		int ring = s / 2;
		// Index 0 turns +70°, index 1 turns -70° and index 2 turns +105°. Each pair moves 35°
		// further round.
		double a = Math.toRadians(70 + 35 * ring);
		double side = (index % 2 == 0 ? 1 : -1);
		return leaderAngle + side * a + drift;
	}

	/**
	 * Turn-taking in melee. Slots are leases that must be renewed: a holder that stops
	 * requesting ages out and a waiting soldier can take its place.
	 */
	public static final class MeleeSlots {
		/**
		 * Each value is the tick of the holder's last renewal. Slots are counted only after stale
		 * entries are pruned.
		 */
		private final Map<UUID, Long> held = new LinkedHashMap<>();

		/** true while this soldier may hold a slot. Renews the lease while it already holds one. */
		public boolean request(UUID npc, long now) {
			prune(now);
			// Renewal comes before the capacity check, so current holders keep their slots while
			// the slots are full.
			if (held.containsKey(npc)) {
				held.put(npc, now);
				return true;
			}
			if (held.size() >= MELEE_SLOTS)
				return false;
			held.put(npc, now);
			return true;
		}

		public void release(UUID npc) {
			held.remove(npc);
		}

		/** Whether this soldier holds a slot that has not lapsed. */
		public boolean holds(UUID npc, long now) {
			prune(now);
			return held.containsKey(npc);
		}

		public int size(long now) {
			prune(now);
			return held.size();
		}

		public void clear() {
			held.clear();
		}

		private void prune(long now) {
			Iterator<Long> it = held.values().iterator();
			while (it.hasNext())
				if (now - it.next() > SLOT_TICKS)
					it.remove();
		}
	}
}
