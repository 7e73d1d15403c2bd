package net.mcreator.bleachcraft.story.npc.human;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.ability.kido.NpcKidoCaster;

import org.jspecify.annotations.Nullable;

/**
 * Decides what a duelling NPC does this tick. It is a pure function of the
 * kit, a {@link Situation}, the moves that are {@link Ready} and the
 * {@link Rolls} it is handed, so every branch can be tested without a running
 * world.
 *
 * <p>Priorities, in order: stunned (escape or unbind if possible), escape
 * under pressure, counter or guard a close swing, ranged barrier, support,
 * low-health moves, punish a bound target, break a turtle, opener, attack
 * into an open gap, blink out of a too-close band, chain, approach, hold,
 * keep away, circle.</p>
 */
public final class ShinigamiDuelPlanner {

	/**
	 * Only static members; the class is never instantiated.
	 */
	private ShinigamiDuelPlanner() {
	}

	/** A swing within this distance is answered with a counter or a guard. */
	public static final double GUARD_RANGE = 3.5;

	/** Chain reach for kits that are not bow-chain kits. */
	public static final double CHAIN_RANGE = 3.0;

	/** Closest distance from which the flash-in is used. */
	public static final double FLASH_MIN = 7.0;
	/** Farthest distance from which the flash-in is used. */
	public static final double FLASH_MAX = 20.0;
	public static final int PRESSURE_WINDOW = 50;
	public static final double CORNERED_RANGE = 3.0;
	public static final int CORNERED_TICKS = 30;

	/** Minimum band edge a melee kit without a melee slot holds at. */
	public static final double RANGED_FROM = 7.0;
	public static final int RANGED_TICKS = 40;
	public static final int TURTLE_TICKS = 16;
	/** A turtling target is only punished within this distance. */
	public static final double TURTLE_RANGE = 6.0;

	/** Slack in the range checks of routes and punishes. */
	public static final double ROUTE_LEEWAY = 1.0;

	/** How far past its band a bow-chain kit may still chain. */
	public static final double BOW_REACH_PAST_BAND = 8;

	/** Upper bound on a bow-chain kit's chain reach. */
	public static final double BOW_REACH_MAX = 28;

	/** How far inside its minimum band distance a ranged kit blinks out. */
	public static final double SPACING_MARGIN = 3;

	/** What the planner decided to do. */
	public enum Action {
		/** Controlled - let the effect end. */
		STUNNED,
		/** Use the move named by {@link Decision#key()}. */
		MOVE,
		/** Answer with a guard. */
		GUARD,
		/** Perform the chain. */
		CHAIN,
		/** Flash in towards the target. */
		SHUNPO_IN,
		/** Walk towards the target. */
		APPROACH,
		/** Back away to regain the band. */
		KEEP_AWAY,
		/** Stand still facing the target. */
		HOLD,
		/** Circle the target inside the band. */
		CIRCLE
	}

	/**
	 * Output of decisions.
	 *
	 * @param action what the attacker will attempt.
	 * @param key    the ability to use when {@code action} is {@link Action#MOVE}.
	 */
	public record Decision(Action action, String key) {
		static Decision of(Action action) {
			// Non-move actions carry an empty key.
			return new Decision(action, "");
		}

		static Decision move(String key) {
			return new Decision(Action.MOVE, key);
		}
	}

	/** Input to decisions: one field per fact the planner consults. */
	public record Situation(double distance, boolean sight, double health, boolean controlled, boolean mayBreakOut,
							int recentHits, boolean cornered, boolean targetSwinging, boolean targetBound,
							boolean targetTurtling, boolean rangedPressure, boolean allyHurt, boolean meleeSlot, boolean opened,
							boolean gapOpen, Set<String> lowHealthUsed, String lastKey, Temper temper, boolean rooted) {

		/** A situation that is not rooted. */
		public Situation(double distance, boolean sight, double health, boolean controlled, boolean mayBreakOut,
						 int recentHits, boolean cornered, boolean targetSwinging, boolean targetBound,
						 boolean targetTurtling, boolean rangedPressure, boolean allyHurt, boolean meleeSlot,
						 boolean opened, boolean gapOpen, Set<String> lowHealthUsed, String lastKey, Temper temper) {
			// Rooted defaults to false.
			this(distance, sight, health, controlled, mayBreakOut, recentHits, cornered, targetSwinging,
					targetBound, targetTurtling, rangedPressure, allyHurt, meleeSlot, opened, gapOpen,
					lowHealthUsed, lastKey, temper, false);
		}

		public Situation(double distance, boolean sight, double health, boolean controlled, boolean mayBreakOut,
						 int recentHits, boolean cornered, boolean targetSwinging, boolean targetBound,
						 boolean targetTurtling, boolean rangedPressure, boolean allyHurt, boolean meleeSlot,
						 boolean opened, boolean gapOpen, Set<String> lowHealthUsed, String lastKey) {
			// The temper defaults to Temper.NONE and rooted to false.
			this(distance, sight, health, controlled, mayBreakOut, recentHits, cornered, targetSwinging, targetBound,
					targetTurtling, rangedPressure, allyHurt, meleeSlot, opened, gapOpen, lowHealthUsed, lastKey,
					Temper.NONE);
		}

		public Situation {
			// Set.copyOf gives an unmodifiable set and throws on a null set or a null element. A
			// null temper becomes Temper.NONE instead.
			lowHealthUsed = Set.copyOf(lowHealthUsed);
			temper = temper == null ? Temper.NONE : temper;
		}
	}

	/**
	 * Adjustments that colour every decision.
	 *
	 * @param guardBonus   added to the kit's guard chance.
	 * @param counterBonus added to the kit's counter chance.
	 * @param flashBonus   added to the kit's flash-in chance.
	 * @param answer       extra weight per move tag when picking moves.
	 */
	public record Temper(double guardBonus, double counterBonus, double flashBonus, Map<ShinigamiKit.Tag, Double> answer) {
		public static final Temper NONE = new Temper(0, 0, 0, Map.of());

		public Temper {
			// Map.copyOf gives an unmodifiable map and throws on a null map, key or value.
			answer = Map.copyOf(answer);
		}

		/** Weight multiplier for a move: one plus its tags' answers, never below 0.05. */
		public double weight(ShinigamiKit.Move move) {
			double w = 1.0;
			for (ShinigamiKit.Tag tag : move.tags())
				w += answer.getOrDefault(tag, 0.0);
			// The floor keeps a move with strongly negative answers pickable at a small share
			// instead of removing it or making the total negative. Example: answers of -1.2 and
			// 0.1 give 1 - 1.2 + 0.1 = -0.1, raised to 0.05.
			return Math.max(0.05, w);
		}
	}

	/**
	 * What the attacker has ready this tick.
	 */
	public record Ready(Set<String> moves, boolean guard, boolean chain, boolean flash) {
		public Ready {
			// Set.copyOf gives an unmodifiable set and throws on a null set or a null key.
			moves = Set.copyOf(moves);
		}
	}


	/** The planner's rolls - passed in rather than drawn, so a decision replays. */
	public record Rolls(double guard, double counter, double flash, double pick) {
	}

	/** Hit often enough recently, or a ranged kit that is cornered. */
	public static boolean pressured(ShinigamiKit kit, Situation situation) {
		// Being cornered counts only for ranged kits, so a melee kit is pressured by hits alone.
		return situation.recentHits() >= kit.pressureHits()
				|| (kit.ranged() && situation.cornered());
	}

	/**
	 * Pick what to do this tick.
	 *
	 * @param rolls four uniform doubles in {@code [0,1)}, so the caller owns
	 *              the randomness and tests do not have to
	 */
	public static Decision decide(ShinigamiKit kit, Situation s, Ready r, Rolls rolls) {
		double d = s.distance();

		// 1. Controlled: only a move that escapes or unbinds is allowed.
		if (s.controlled()) {
			// While controlled, an escape is tried only when breaking out is allowed and the kit
			// is pressured. Sight is passed as true, so line of sight is not required.
			if (s.mayBreakOut() && pressured(kit, s)) {
				String escape = first(kit, kit.moves(ShinigamiKit.Use.ESCAPE), d, true, r);
				if (escape != null)
					return Decision.move(escape);
			}
			// An unbind move is tried only when rooted, and only after the escape has failed to
			// fit.
			if (s.rooted()) {
				String unbind = first(kit, kit.moves(ShinigamiKit.Use.UNBIND), d, true, r);
				if (unbind != null)
					return Decision.move(unbind);
			}
			// Nothing below runs while controlled, even when no escape or unbind move is ready.
			return Decision.of(Action.STUNNED);
		}

		// 2. Under pressure: escape if possible.
		if (pressured(kit, s)) {
			// Same escape list as when controlled, but without the break-out check.
			String escape = first(kit, kit.moves(ShinigamiKit.Use.ESCAPE), d, true, r);
			if (escape != null)
				return Decision.move(escape);
		}

		// 3. Reactive answers to a close swing: counter, else guard.
		Temper t = s.temper();

		if (s.targetSwinging() && d <= GUARD_RANGE) {
			// The counter gets the first roll and is picked from GUARD_MELEE moves with no key
			// avoided. If none fits, the guard still gets its own roll.
			if (rolls.counter() < kit.counterChance() + t.counterBonus()) {
				String counter = pick(kit.moves(ShinigamiKit.Use.GUARD_MELEE), d, true, r, rolls.pick(), "", t);
				if (counter != null)
					return Decision.move(counter);
			}

			// The guard needs both the guard ready and a passing roll. A failed roll falls through
			// to the ranged barrier and the later steps.
			if (r.guard() && rolls.guard() < kit.guardChance() + t.guardBonus())
				return Decision.of(Action.GUARD);
		}

		// 3c. Being shot at: a ranged barrier.
		if (s.rangedPressure()) {
			String barrier = first(kit, kit.moves(ShinigamiKit.Use.GUARD_RANGED), d, true, r);
			if (barrier != null)
				return Decision.move(barrier);
		}

		// 3d. An ally is hurt: support.
		if (s.allyHurt()) {
			String support = first(kit, kit.moves(ShinigamiKit.Use.SUPPORT), d, true, r);
			if (support != null)
				return Decision.move(support);
		}

		// 3e. Low health: each low-health move is used once.
		if (s.health() < kit.lowHealthAt()) {
			// Moves are tried in the kit's order. The planner never adds to lowHealthUsed, so the
			// caller must record a used key or it is picked again on the next tick.
			for (ShinigamiKit.Move move : kit.moves(ShinigamiKit.Use.LOW_HEALTH))
				if (!s.lowHealthUsed().contains(move.key())
						&& usable(move, d, s.sight(), r, 0)) {
					return Decision.move(move.key());
				}
		}

		// 3f. Punish a bound target.
		if (s.targetBound()) {
			// Punishes use ROUTE_LEEWAY, so a move may still be picked up to one block past its
			// max.
			String punish = firstKey(kit, kit.punish(), d, s.sight(), r, ROUTE_LEEWAY);
			if (punish != null)
				return Decision.move(punish);
		}

		// 3g. Break a turtling target's guard.
		if (s.targetTurtling() && d <= TURTLE_RANGE) {
			// Guard breaks get no leeway, unlike punishes.
			String around = firstKey(kit, kit.guardBreak(), d, s.sight(), r, 0);
			if (around != null)
				return Decision.move(around);
		}

		// 4. Open the fight.
		if (!s.opened()) {
			// Openers are tried only until the fight counts as opened.
			String opener = pick(kit.moves(ShinigamiKit.Use.OPENER), d, s.sight(), r, rolls.pick(), "", t);
			if (opener != null)
				return Decision.move(opener);
		}

		// 5. A gap is open: attack into it.
		if (s.gapOpen()) {
			// Openers stay available as gap attacks after the fight has opened. The last key used
			// is avoided when another attack fits.
			List<ShinigamiKit.Move> attacks = new ArrayList<>(kit.moves(ShinigamiKit.Use.OPENER));
			attacks.addAll(kit.moves(ShinigamiKit.Use.ATTACK));
			// Without the melee slot a melee kit only uses moves that start out of close range.
			if (!s.meleeSlot() && !kit.ranged())
				attacks.removeIf(m -> m.min() < 3.5);
			String attack = pick(attacks, d, s.sight(), r, rolls.pick(), s.lastKey(), t);
			if (attack != null)
				return Decision.move(attack);
		}

		// A bow-chain kit far inside its band blinks back out.
		if (kit.bowChain() && s.sight() && r.flash() && d < kit.bandMin() - SPACING_MARGIN) {
			String out = firstKey(kit, List.of("hirenkyaku_out", "shunpo_out"), d, true, r, 0);
			if (out != null)
				return Decision.move(out);
		}

		// 6. Chain when in reach and allowed.
		boolean mayCut = kit.bowChain()
				? s.sight() && (d >= kit.bandMin() - SPACING_MARGIN || s.cornered())
				: !kit.ranged() ? s.meleeSlot() : d < CHAIN_RANGE;
		if (d <= chainReach(kit) && r.chain() && mayCut)
			return Decision.of(Action.CHAIN);

		// A ranged kit without line of sight closes in.
		if (!s.sight() && kit.ranged())
			return Decision.of(Action.APPROACH);

		// A melee kit without the melee slot treats everything up to at least RANGED_FROM as in
		// range. Example: bandMax 3 gives 7, so it holds between 3 and 7 instead of walking in.
		double far = kit.ranged() || s.meleeSlot() ? kit.bandMax() : Math.max(kit.bandMax(), RANGED_FROM);
		if (d > far) {
			// The flash-in needs sight, the flash ready, a distance between FLASH_MIN and
			// FLASH_MAX inclusive, and a roll under the kit's chance plus the temper bonus.
			// Otherwise the kit walks.
			boolean flash = s.sight() && r.flash()
					&& d >= FLASH_MIN && d <= FLASH_MAX
					&& rolls.flash() < kit.flashInChance() + t.flashBonus();
			return Decision.of(flash ? Action.SHUNPO_IN : Action.APPROACH);
		}

		// A melee kit without the melee slot waits in place.
		if (!kit.ranged() && !s.meleeSlot())
			return Decision.of(Action.HOLD);

		// Too close for the band: blink out or back away.
		if (d < kit.bandMin()) {
			// Blinking out needs the distance to be more than SPACING_MARGIN inside bandMin.
			// Nearer the band edge the kit backs away instead.
			if (kit.ranged() && r.flash() && s.sight()
					&& d < kit.bandMin() - SPACING_MARGIN) {
				String out = firstKey(kit, List.of(kit.isQuincy() ? "hirenkyaku_out" : "shunpo_out"), d, true, r, 0);
				if (out != null)
					return Decision.move(out);
			}
			// Also reached by melee kits holding the melee slot whenever they are closer than
			// bandMin.
			return Decision.of(Action.KEEP_AWAY);
		}

		// Reached only when the distance lies between bandMin and far, inclusive.
		return Decision.of(Action.CIRCLE);
	}

	/**
	 * Distance within which {@link Action#CHAIN} may be used: past the band for
	 * bow-chain kits (capped at {@link #BOW_REACH_MAX}), {@link #CHAIN_RANGE}
	 * otherwise.
	 */
	public static double chainReach(ShinigamiKit kit) {
		// Example: bandMax 15 gives min(28, 23) = 23, while bandMax 24 would give 32 and is capped
		// at 28.
		return kit.bowChain() ? Math.min(BOW_REACH_MAX, kit.bandMax() + BOW_REACH_PAST_BAND) : CHAIN_RANGE;
	}

	/**
	 * The first move of the move's follow-up route that can be used right now,
	 * or {@code null} if none can.
	 */
	public static @Nullable String route(ShinigamiKit kit, ShinigamiKit.Move move, boolean hit, double distance,
							   boolean sight, Ready r) {
		// Follow-ups get ROUTE_LEEWAY, so a route step may be used up to one block past its max.
		return firstKey(kit, move.route(hit), distance, sight, r, ROUTE_LEEWAY);
	}

	/**
	 * Map.ofEntries throws during class initialisation on a duplicate key, so each ability may
	 * appear only once. Abilities without a row hit at tick 4.
	 */
	static final Map<String, Integer> HIT_TICKS = Map.ofEntries(
			// Kido.
			Map.entry("sho", 11), Map.entry("byakurai", 11), Map.entry("fushibi", 16),
			Map.entry("shakkaho", 12), Map.entry("sokatsui", 15), Map.entry("haien", 11),
			Map.entry("tenran", 18), Map.entry("zangerin", 19), Map.entry("senju_koten_taiho", 27),
			Map.entry("sai", 7), Map.entry("hainawa", 34), Map.entry("sekienton", 25),
			Map.entry("shitotsu_sansen", 36), Map.entry("rikujokoro", 20), Map.entry("hyapporankan", 24),
			Map.entry("tozansho", 6), Map.entry("kuyo_shibari", 20), Map.entry("danku", 30),
			Map.entry("kurohitsugi", 24),
			Map.entry("strike", 12), Map.entry("thrust", 10), Map.entry("tobikomi", 17),
			Map.entry("harai", 10), Map.entry("debana", 21), Map.entry("suriage", 40),
			Map.entry("kaeshi", 6), Map.entry("empowered_waza", 2), Map.entry("kaido", 36),
			Map.entry("fushibi_detonate", 6),
			Map.entry("zangetsu_c", 12), Map.entry("zangetsu_z", 9),
			Map.entry("zangetsu_x", 60), Map.entry("zangetsu_g", 14), Map.entry("zangetsu_r", 23),
            Map.entry("reiatsu_burst", 3),
			Map.entry("hyorinmaru_c", 36), Map.entry("hyorinmaru_x", 20), Map.entry("hyorinmaru_z", 15),
			Map.entry("hyorinmaru_g", 10), Map.entry("hyorinmaru_r", 14), Map.entry("senbonzakura_c", 2),
			Map.entry("senbonzakura_x", 34),
			Map.entry("hyorinmaru_bankai_c", 60), Map.entry("hyorinmaru_bankai_x", 14),
			Map.entry("hyorinmaru_bankai_z", 70), Map.entry("hyorinmaru_bankai_g", 11),
			Map.entry("hyorinmaru_bankai_r", 50), Map.entry("senbonzakura_bankai_c", 6),
			Map.entry("senbonzakura_bankai_x", 24), Map.entry("senbonzakura_bankai_r", 34),
			Map.entry("senbonzakura_bankai_g", 16), Map.entry("senbonzakura_bankai_z", 16),
			Map.entry("hozukimaru_lunge", 7), Map.entry("hozukimaru_sakero", 7), Map.entry("hozukimaru_ground_rip", 10),
			Map.entry("hozukimaru_hundred_thrusts", 3), Map.entry("hozukimaru_vault_crash", 17), Map.entry("hozukimaru_rejoin", 7),
			Map.entry("hozukimaru_tassel_leap", 11), Map.entry("hozukimaru_chain_bind", 7), Map.entry("hozukimaru_windmill", 6),
			Map.entry("hozukimaru_chain_catch", 12), Map.entry("hozukimaru_rising", 7), Map.entry("hozukimaru_spade_drop", 19),
			Map.entry("hozukimaru_wheel", 12), Map.entry("hozukimaru_onslaught", 5), Map.entry("hozukimaru_finale", 21),
			Map.entry("shinso_ikorose", 5), Map.entry("shinso_sweep", 5), Map.entry("shinso_drag", 5),
			Map.entry("shinso_urozuki", 3), Map.entry("shinso_serpent", 12), Map.entry("shinso_shove", 4),
			Map.entry("shinso_bankai_ikorose", 5), Map.entry("shinso_buto", 5), Map.entry("shinso_renjin", 5),
			Map.entry("shinso_sleeve", 6), Map.entry("shinso_thirteen_km", 6), Map.entry("shinso_korose", 12),
			Map.entry("boss_sennen_hyoro", 1), Map.entry("boss_senka_mark", 9), Map.entry("boss_getsuga_slam", 1),
			Map.entry("boss_explode_nova", 1),
			Map.entry("gritz", 16), Map.entry("heizen", 38), Map.entry("wolke", 21),
			Map.entry("sprenger", 27), Map.entry("ransotengai", 13), Map.entry("seele_schneider", 12),
			Map.entry("geldschrank", 18), Map.entry("heilig_geschoss", 20), Map.entry("licht_schild", 40),
			Map.entry("licht_regen", 12), Map.entry("schatten", 14), Map.entry("pfeil_sturm", 26),
			Map.entry("qual_kreis", 2),
			Map.entry("sankt_bogen", 64), Map.entry("sankt_zwinger", 60),
			Map.entry("letzt_stil_arrow", 40),
			Map.entry("explode_kick", 13), Map.entry("explode_bombing_run", 8),
			Map.entry("explode_meltdown", 24), Map.entry("explode_pulverize", 11),
			Map.entry("explode_midnight", 44),
			Map.entry("gift_ball", 39), Map.entry("gift_ball_max", 75),
			Map.entry("quick_gift", 6),
			Map.entry("gift_bad", 51), Map.entry("gift_bad_beam", 17), Map.entry("gift_ring", 36),
			Map.entry("gift_ball_deluxe", 82), Map.entry("lethal_overdrive", 68),
			Map.entry("visionary_hand", 13), Map.entry("visionary_arsenal", 20), Map.entry("visionary_pillar", 11),
			Map.entry("visionary_cookie", 54), Map.entry("visionary_water", 4), Map.entry("visionary_space", 26),
			Map.entry("visionary_bombs", 124),
			Map.entry("charged_shot", 8), Map.entry("point_blank", 4), Map.entry("arrow_fan", 9),
			Map.entry("cero", 14), Map.entry("bala", 12), Map.entry("sonido_burst", 4),
			Map.entry("gran_rey_cero", 50), Map.entry("cero_oscuras", 87), Map.entry("cero_escalonado", 5),
			Map.entry("hierro_endurecer", 2), Map.entry("wild_cut", 3), Map.entry("bite", 7),
			Map.entry("el_rechazo", 26), Map.entry("la_flebotomia", 13), Map.entry("la_estocada", 6),
			Map.entry("dia_de_la_luna", 54), Map.entry("desgarro_carmesi", 6), Map.entry("corte_del_silencio", 17),
			Map.entry("filo_del_cero", 2),
			Map.entry("pantera_pierce", 17),
			Map.entry("pantera_garra", 16), Map.entry("pantera_strike", 2), Map.entry("pantera_roar", 20),
			Map.entry("pantera_desgarron", 24),
			Map.entry("tiburon_la_gota", 23), Map.entry("tiburon_ola_azul", 9),
			Map.entry("tiburon_trident", 14), Map.entry("tiburon_tsunami", 36), Map.entry("tiburon_cascada", 12),
			Map.entry("los_lobos_shot", 4), Map.entry("los_lobos_wolves", 62),
			Map.entry("los_lobos_trigger", 84), Map.entry("los_lobos_carrera", 3), Map.entry("los_lobos_metralleta", 122),
			Map.entry("los_lobos_fanged", 12), Map.entry("los_lobos_bladedance", 2), Map.entry("los_lobos_chain", 2),
			Map.entry("los_lobos_judging", 62), Map.entry("los_lobos_stance", 7), Map.entry("brawl_head_kick", 8),
			Map.entry("brawl_leg_drop", 13), Map.entry("brawl_launch", 7),
			Map.entry("brawl_spear_hand", 8), Map.entry("brawl_flurry", 4));

	/** Tick of the ability's first damage; {@code 4} for abilities without a row. */
	public static int hitTick(String ability) {
		return HIT_TICKS.getOrDefault(ability, 4);
	}

	/**
	 * Ticks between the ability's tell and its hit. Known kido without a row
	 * use their prelude plus their {@link #KIDO_LANDING} time; anything else
	 * without a row has no lead.
	 */
	public static int tellLead(String ability) {
                switch (ability) {
                    case "zangetsu_c" -> { return 9; }
                    case "zangetsu_g" -> { return 11; }
                    case "hyorinmaru_c" -> { return 34; }
                    case "hyorinmaru_x" -> { return 8; }
                    case "hyorinmaru_r" -> { return 9; }
                    case "senbonzakura_z" -> { return 6; }
                    case "hyorinmaru_bankai_c" -> { return 60; }
                    case "hyorinmaru_bankai_x" -> { return 10; }
                    case "hyorinmaru_bankai_z" -> { return 70; }
                    case "hyorinmaru_bankai_g" -> { return 11; }
                    case "senbonzakura_bankai_x" -> { return 24; }
                    case "senbonzakura_bankai_g" -> { return 16; }
                    case "senbonzakura_bankai_z" -> { return 16; }
                    case "hozukimaru_lunge", "hozukimaru_chain_bind", "hozukimaru_rising" -> { return 7; }
                    case "hozukimaru_hundred_thrusts" -> { return 3; }
                    case "hozukimaru_ground_rip" -> { return 10; }
                    case "hozukimaru_vault_crash" -> { return 17; }
                    case "hozukimaru_tassel_leap" -> { return 11; }
                    case "hozukimaru_windmill" -> { return 6; }
                    case "hozukimaru_spade_drop" -> { return 19; }
                    case "hozukimaru_wheel" -> { return 12; }
                    case "hozukimaru_onslaught" -> { return 5; }
                    case "hozukimaru_finale" -> { return 21; }
                    case "shinso_ikorose", "shinso_sweep", "shinso_bankai_ikorose", "shinso_buto",
                         "shinso_renjin" -> { return 5; }
                    case "shinso_shove" -> { return 4; }
                    case "shinso_serpent", "shinso_korose" -> { return 12; }
                    case "shinso_sleeve", "shinso_thirteen_km" -> { return 6; }
                    case "sankt_bogen" -> { return 64; }
                    case "letzt_stil_arrow" -> { return 36; }
                    case "pfeil_sturm" -> { return 24; }
                    case "licht_regen" -> { return 10; }
                    case "seele_schneider" -> { return 12; }
                    case "heizen" -> { return 38; }
                    case "sprenger" -> { return 27; }
                    case "gritz" -> { return 14; }
                    case "geldschrank" -> { return 63; }
                    case "qual_kreis" -> { return 18; }
                    case "sankt_zwinger" -> { return 60; }
                    case "explode_meltdown" -> { return 24; }
                    case "gift_ball_max" -> { return 70; }
                    case "gift_bad_beam" -> { return 17; }
                    case "visionary_hand" -> { return 13; }
                    case "visionary_pillar" -> { return 11; }
                    case "visionary_space" -> { return 26; }
                    case "visionary_bombs" -> { return 120; }
                    case "gran_rey_cero" -> { return 48; }
                    case "dia_de_la_luna" -> { return 46; }
                    case "los_lobos_metralleta" -> { return 120; }
                    case "los_lobos_judging" -> { return 62; }
                    case "tiburon_tsunami" -> { return 32; }
                    case "tiburon_cascada" -> { return 12; }
                    case "pantera_roar" -> { return 20; }
                    case "pantera_garra" -> { return 12; }
                    case "pantera_desgarron" -> { return 20; }

                    default -> {
                        // A known kido without a row gets its prelude plus its landing time, or
                        // its prelude alone if it has no landing row; anything else gets 0.
                        // HIT_TICKS is not consulted here, so changing a hit tick does not move a
                        // tell lead.
                        return NpcKidoCaster.known(ability)
                                ? NpcKidoCaster.prelude(ability)
                                + KIDO_LANDING.getOrDefault(ability, 0) : 0;
                    }
                }
	}

	/** Ticks from the end of a kido's prelude to its landing. */
	static final Map<String, Integer> KIDO_LANDING = Map.ofEntries(Map.entry("sho", 11), Map.entry("byakurai", 11),
			Map.entry("sai", 7), Map.entry("hainawa", 34), Map.entry("rikujokoro", 20),
			Map.entry("shitotsu_sansen", 36), Map.entry("tozansho", 6), Map.entry("kuyo_shibari", 30),
			Map.entry("shakkaho", 12), Map.entry("haien", 9), Map.entry("sokatsui", 2), Map.entry("zangerin", 6),
			Map.entry("senju_koten_taiho", 10), Map.entry("fushibi", 4), Map.entry("tenran", 18),
			Map.entry("hyapporankan", 28));

	/** How long the ability's tell stays active; {@code 6} by default. */
	public static int tellActive(String ability) {
        switch (ability) {
            case "zangetsu_c" -> { return 16; }
            case "zangetsu_g" -> { return 18; }
            case "hyorinmaru_x" -> { return 26; }
            case "hyorinmaru_r" -> { return 18; }
            case "hyorinmaru_c" -> { return 12; }
            case "senbonzakura_z" -> { return 90; }
            case "hyorinmaru_bankai_c" -> { return 110; }
            case "hyorinmaru_bankai_x" -> { return 60; }
            case "hyorinmaru_bankai_z" -> { return 20; }
            case "senbonzakura_bankai_g" -> { return 8; }
            case "hozukimaru_hundred_thrusts" -> { return 25; }
            case "hozukimaru_windmill" -> { return 27; }
            case "hozukimaru_wheel" -> { return 16; }
            case "hozukimaru_onslaught" -> { return 18; }
            case "hozukimaru_finale" -> { return 8; }
            case "hozukimaru_tassel_leap" -> { return 3; }
            case "shinso_serpent" -> { return 6; }
            case "shinso_shove" -> { return 14; }
            case "shinso_renjin" -> { return 20; }
            case "shinso_thirteen_km" -> { return 12; }
            case "los_lobos_metralleta" -> { return 200; }
            case "los_lobos_judging" -> { return 40; }
            case "pantera_roar" -> { return 42; }
            case "tiburon_tsunami" -> { return 16; }
            case "pantera_desgarron", "pantera_garra" -> { return 14; }
            case "gran_rey_cero" -> { return 12; }
            case "letzt_stil_arrow" -> { return 10; }
            case "gift_bad_beam" -> { return 15; }
            case "visionary_space" -> { return 60; }
            // Abilities without a row keep their tell for 6 ticks.
            default -> { return 6; }
        }
	}

	/** Tick at which a follow-up may start; two ticks after the hit by default. */
	public static int followAt(String ability) {
        switch (ability) {
            case "hainawa" -> { return 50; }
            case "sokatsui" -> { return 16; }
            case "thrust" -> { return 11; }
            case "wolke" -> { return 38; }
            case "sprenger" -> { return 47; }
            case "seele_schneider" -> { return 26; }
            case "schatten" -> { return 36; }
            case "pfeil_sturm" -> { return 82; }
            case "qual_kreis" -> { return 72; }
            case "sankt_bogen" -> { return 74; }
            case "sankt_zwinger" -> { return 46; }
            case "licht_regen" -> { return 70; }
            case "gift_ball_deluxe" -> { return 414; }
            case "lethal_overdrive" -> { return 112; }
            case "gift_bad" -> { return 42; }
            case "la_estocada" -> { return 33; }
            case "cero_escalonado" -> { return 30; }
            case "tiburon_trident" -> { return 19; }
            case "tiburon_tsunami" -> { return 40; }
            case "pantera_garra" -> { return 23; }
            case "pantera_strike" -> { return 9; }
            case "pantera_roar" -> { return 61; }
            case "los_lobos_fanged" -> { return 15; }
            case "los_lobos_chain" -> { return 34; }
            case "los_lobos_bladedance" -> { return 40; }
            case "los_lobos_judging" -> { return 101; }
            case "los_lobos_trigger" -> { return 246; }
            case "los_lobos_metralleta" -> { return 322; }
            case "brawl_head_kick" -> { return 16; }
            case "brawl_leg_drop" -> { return 22; }
            case "brawl_launch" -> { return 28; }
            case "brawl_spear_hand" -> { return 18; }
            case "brawl_flurry" -> { return 28; }
            // Example: strike hits at 12, so its follow-up may start at 14, and an ability without
            // a hit row gets 6. Rows here are fixed and do not follow changes to the hit tick.
            default -> { return hitTick(ability) + 2; }
        }
	}

	/** Ticks to wait before judging whether the ability hit; six after the hit by default. */
	public static int confirmTicks(String ability) {
        switch (ability) {
            case "kuyo_shibari" -> { return 125; }
            case "hyapporankan" -> { return 40; }
            case "zangetsu_c" -> { return 40; }
            case "senbonzakura_x" -> { return 70; }
            case "hyorinmaru_c" -> { return 50; }
            case "hyorinmaru_bankai_c" -> { return 175; }
            case "hyorinmaru_bankai_x" -> { return 72; }
            case "gritz" -> { return 34; }
            case "licht_schild" -> { return 92; }
            case "licht_regen" -> { return 18; }
            case "pfeil_sturm" -> { return 36; }
            case "geldschrank" -> { return 34; }
            case "sankt_bogen" -> { return 72; }
            case "charged_shot", "arrow_fan" -> { return 22; }
            case "letzt_stil_arrow" -> { return 48; }
            case "explode_kick" -> { return 30; }
            case "explode_meltdown" -> { return 40; }
            case "explode_midnight" -> { return 160; }
            case "gift_ball" -> { return 64; }
            case "gift_ball_max" -> { return 100; }
            case "quick_gift" -> { return 14; }
            case "gift_bad" -> { return 70; }
            case "gift_bad_beam" -> { return 32; }
            case "gift_ring" -> { return 120; }
            case "gift_ball_deluxe" -> { return 120; }
            case "lethal_overdrive" -> { return 100; }
            case "visionary_hand", "visionary_pillar" -> { return 30; }
            case "visionary_arsenal" -> { return 90; }
            case "visionary_cookie" -> { return 70; }
            case "visionary_water" -> { return 50; }
            case "visionary_space" -> { return 60; }
            case "visionary_bombs" -> { return 140; }
            case "cero" -> { return 45; }
            case "bala", "desgarro_carmesi" -> { return 26; }
            case "gran_rey_cero" -> { return 85; }
            case "cero_oscuras" -> { return 115; }
            case "el_rechazo" -> { return 40; }
            case "dia_de_la_luna" -> { return 62; }
            case "pantera_garra", "pantera_desgarron" -> { return 40; }
            case "pantera_roar" -> { return 66; }
            case "tiburon_la_gota" -> { return 34; }
            case "tiburon_trident" -> { return 30; }
            case "tiburon_tsunami" -> { return 52; }
            case "los_lobos_shot" -> { return 40; }
            case "los_lobos_wolves" -> { return 110; }
            case "los_lobos_carrera" -> { return 45; }
            case "los_lobos_chain" -> { return 52; }
            case "los_lobos_judging" -> { return 102; }
            case "los_lobos_trigger" -> { return 250; }
            case "los_lobos_metralleta" -> { return 330; }

            // Example: strike hits at 12 and is judged at 18, and an ability without a hit row is
            // judged at 10.
            default -> { return hitTick(ability) + 6; }
        }
	}

	/** A move is usable when it is ready and the distance is inside its range (plus leeway). */
	static boolean usable(ShinigamiKit.Move move, double d, boolean sight, Ready r, double leeway) {
		// A move the kit has is never usable unless its key is in the ready set.
		if (!r.moves().contains(move.key()))
			return false;
		// The minimum is strict and gets no leeway; only the maximum is widened.
		if (d < move.min() || d > move.max() + leeway)
			return false;
		// Without sight only close range or moves that do not need to see the target qualify.
		return sight || d <= CHAIN_RANGE
				|| move.kind() == ShinigamiKit.Kind.SPECIAL
				|| move.use() == ShinigamiKit.Use.LOW_HEALTH
				|| move.use() == ShinigamiKit.Use.ESCAPE
				|| move.use() == ShinigamiKit.Use.GUARD_RANGED
				|| move.use() == ShinigamiKit.Use.SUPPORT;
	}

	private static @Nullable String first(ShinigamiKit kit, List<ShinigamiKit.Move> moves,
									   double d, boolean sight, Ready r) {
		for (ShinigamiKit.Move move : moves)
			if (usable(move, d, sight, r, 0))
				return move.key();
		return null;
	}

	/**
	 * First usable key in order; {@code "chain"} stands for the chain and is
	 * usable when it is ready and within {@link #chainReach} plus leeway.
	 */
	static @Nullable String firstKey(ShinigamiKit kit, List<String> keys, double d, boolean sight,
								  Ready r, double leeway) {
		for (String key : keys) {
			if ("chain".equals(key)) {
				// The chain pseudo-key checks only readiness and reach, not sight.
				if (r.chain() && d <= chainReach(kit) + leeway)
					return key;
				continue;
			}
			// Keys the kit cannot find are skipped rather than treated as an error.
			ShinigamiKit.Move move = kit.find(key);
			if (move != null && usable(move, d, sight, r, leeway))
				return key;
		}
		return null;
	}

	/** Weighted pick among usable moves, avoiding {@code avoid} when there is another. */
	static @Nullable String pick(List<ShinigamiKit.Move> moves, double d, boolean sight, Ready r, double roll, String avoid) {
		return pick(moves, d, sight, r, roll, avoid, Temper.NONE);
	}

	static @Nullable String pick(List<ShinigamiKit.Move> moves, double d, boolean sight, Ready r, double roll, String avoid, Temper temper) {
		List<ShinigamiKit.Move> fits = new ArrayList<>();

		for (ShinigamiKit.Move move : moves)
			if (usable(move, d, sight, r, 0))
				fits.add(move);

		// The avoided key is dropped only when another move is usable, so a lone repeat is still
		// chosen rather than returning nothing.
		if (fits.size() > 1)
			fits.removeIf(m -> m.key().equals(avoid));

		double total = 0;
		for (ShinigamiKit.Move move : fits)
			total += Math.max(1, move.weight()) * temper.weight(move);
		// Every term is at least 0.05, because the move weight is floored at 1 and the temper
		// weight at 0.05, so the total is zero only when no move is usable.
		if (total <= 0)
			return null;

		// Clamping keeps the point strictly below the total, so a roll of 1 or more still lands in
		// the last move's share and a negative roll counts as 0. Example: usable weights 2 and 3
		// with no temper give a total of 5; a roll of 0.5 gives 2.5, subtracting 2 leaves 0.5,
		// subtracting 3 goes negative, so the second move is chosen.
		double at = Math.clamp(roll, 0, 0.999999) * total;
		for (ShinigamiKit.Move move : fits) {
			at -= Math.max(1, move.weight()) * temper.weight(move);
			if (at < 0)
				return move.key();
		}

		// Reached only if floating-point rounding leaves the point at or above zero after every
		// subtraction, so the last usable move takes it.
		return fits.getLast().key();
	}
}
