/*
 * Turns a snapshot of a fight into one action per tick, and holds timing tables for the abilities
 * a fighter can use. Callers build a Situation, a Ready record and a Rolls record, then call
 * decide. decide walks a fixed priority ladder: being held, escape, defence, support, low-health
 * moves, attacks, the chain, and finally movement relative to the kit's distance band. The helpers
 * usable, first, firstKey and pick filter candidate moves by readiness, distance band and sight,
 * and pick draws among them by weight reshaped by the fight's Temper. route reuses the same
 * filtering for follow-ups, and the tick tables give when a hit lands, when a tell shows, and when
 * follow-ups and outcomes may be read.
 */
package net.mcreator.bleachcraft.story.npc.human;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Pure duel decisions for a fighter: everything is read from the kit, the
 * situation, what is ready and the rolls handed in, so the same inputs always
 * give the same decision.
 */
public final class ShinigamiDuelPlanner {

	/**
	 * Only static members; no instances are made.
	 */
	private ShinigamiDuelPlanner() {
	}

	// -- reach -------------------------------------------------------------

	public static final double GUARD_RANGE = 3.5;
	/**
	 * Reach of the chain for kits without a bow chain. It is also the distance within which moves
	 * still work out of sight, and within which plain ranged kits may cut.
	 */
	public static final double CHAIN_RANGE = 3.0;
	/**
	 * A flash in is only considered when the distance lies from FLASH_MIN to FLASH_MAX inclusive
	 * and the target is beyond the kit's band.
	 */
	public static final double FLASH_MIN = 7.0;
	public static final double FLASH_MAX = 20.0;
	public static final int PRESSURE_WINDOW = 50;

	// -- the fight's read on itself ------------------------------------------

	public static final double CORNERED_RANGE = 3.0;
	public static final int CORNERED_TICKS = 30;
	public static final double RANGED_FROM = 7.0;
	public static final int RANGED_TICKS = 40;

	public static final int TURTLE_TICKS = 16;
	/**
	 * A turtling target is only met with guard-break moves within this distance.
	 */
	public static final double TURTLE_RANGE = 6.0;

	/** Extra distance past a move's band still accepted when following a route or punishing. */
	public static final double ROUTE_LEEWAY = 1.0;
	/**
	 * A bow chain reaches this far past the band's outer edge, capped at BOW_REACH_MAX; see
	 * chainReach.
	 */
	public static final double BOW_REACH_PAST_BAND = 8.0;
	public static final double BOW_REACH_MAX = 28.0;
	/** How far inside the band a ranged fighter may drift before it flashes back out. */
	public static final double SPACING_MARGIN = 3.0;

	/**
	 * Only MOVE carries a move key in Decision; every other action comes with an empty key.
	 */
	public enum Action {
		STUNNED,
		MOVE,
		GUARD,
		CHAIN,
		SHUNPO_IN,
		APPROACH,
		KEEP_AWAY,
		HOLD,
		CIRCLE
	}

	/** What to do this tick; {@code key} names the move for {@link Action#MOVE}, else empty. */
	public record Decision(Action action, String key) {
		static Decision of(Action action) {
			return new Decision(action, "");
		}

		static Decision move(String key) {
			return new Decision(Action.MOVE, key);
		}
	}

	/**
	 * Snapshot built for one decision; decide only reads it. lowHealthUsed holds keys of
	 * low-health moves already spent, and the gap attack draw avoids lastKey when another move
	 * fits.
	 */
	public record Situation(double distance, boolean sight, double health, boolean controlled, boolean mayBreakOut, int recentHits,
			boolean cornered, boolean targetSwinging, boolean targetBound, boolean targetTurtling, boolean rangedPressure, boolean allyHurt,
			boolean meleeSlot, boolean opened, boolean gapOpen, Set<String> lowHealthUsed, String lastKey, Temper temper, boolean rooted) {
		public Situation {
			// Copied so later changes to the caller's set cannot alter this snapshot; Set.copyOf
			// throws on a null set or a null element.
			lowHealthUsed = Set.copyOf(lowHealthUsed);
			// A null temper is read as no learned adjustments.
			if (temper == null) {
				temper = Temper.NONE;
			}
		}

		/** Not rooted. */
		public Situation(double distance, boolean sight, double health, boolean controlled, boolean mayBreakOut, int recentHits, boolean cornered,
				boolean targetSwinging, boolean targetBound, boolean targetTurtling, boolean rangedPressure, boolean allyHurt, boolean meleeSlot,
				boolean opened, boolean gapOpen, Set<String> lowHealthUsed, String lastKey, Temper temper) {
			this(distance, sight, health, controlled, mayBreakOut, recentHits, cornered, targetSwinging, targetBound, targetTurtling, rangedPressure, allyHurt,
					meleeSlot, opened, gapOpen, lowHealthUsed, lastKey, temper, false);
		}

		/** Not rooted, no temper. */
		public Situation(double distance, boolean sight, double health, boolean controlled, boolean mayBreakOut, int recentHits, boolean cornered,
				boolean targetSwinging, boolean targetBound, boolean targetTurtling, boolean rangedPressure, boolean allyHurt, boolean meleeSlot,
				boolean opened, boolean gapOpen, Set<String> lowHealthUsed, String lastKey) {
			this(distance, sight, health, controlled, mayBreakOut, recentHits, cornered, targetSwinging, targetBound, targetTurtling, rangedPressure, allyHurt,
					meleeSlot, opened, gapOpen, lowHealthUsed, lastKey, Temper.NONE);
		}
	}

	/**
	 * Adjustments learned during a fight: bonuses to the guard, counter and
	 * flash chances, and a draw-weight bias per move tag.
	 */
	public record Temper(double guardBonus, double counterBonus, double flashBonus, Map<ShinigamiKit.Tag, Double> answer) {
		/**
		 * Zero bonuses and no tag bias, so weight() gives 1.0 for every move.
		 */
		public static final Temper NONE = new Temper(0.0, 0.0, 0.0, Map.of());

		public Temper {
			// Copied into an unmodifiable map; Map.copyOf rejects null keys and values.
			answer = Map.copyOf(answer);
		}

		/** Draw weight: 1.0 plain, plus the bias of each of the move's tags, never below 0.05. */
		public double weight(ShinigamiKit.Move move) {
			// Tag biases add up, so a move with several favoured tags gains from each.
			double w = 1.0;
			for (ShinigamiKit.Tag tag : move.tags()) {
				w += answer.getOrDefault(tag, 0.0);
			}
			// Example: tags with biases -0.7 and -0.5 give 1.0 - 1.2 = -0.2, raised to 0.05 so the
			// move can still be drawn.
			return Math.max(0.05, w);
		}
	}

	/** What is ready right now. */
	public record Ready(Set<String> moves, boolean guard, boolean chain, boolean flash) {
		public Ready {
			// Copied, so readiness stays fixed for the decision being made.
			moves = Set.copyOf(moves);
		}
	}

	/** The random rolls for one decision. */
	public record Rolls(double guard, double counter, double flash, double pick) {
	}

	/** Hit often enough recently, or a ranged kit that is cornered. */
	public static boolean pressured(ShinigamiKit kit, Situation s) {
		// Example: with pressureHits 3, three recent hits count as pressured; a ranged kit that is
		// cornered is pressured whatever its hit count.
		return (s.recentHits() >= kit.pressureHits()) || (kit.ranged() && s.cornered());
	}

	// -- the decision --------------------------------------------------------

	public static Decision decide(ShinigamiKit kit, Situation s, Ready r, Rolls rolls) {
		// Every branch below returns, so the order of the blocks is the priority order; moving one
		// block changes which need wins.
		double d = s.distance();
		if (s.controlled()) {
			// held: escape under pressure, slip a root, otherwise wait it out
			if (s.mayBreakOut() && pressured(kit, s)) {
				// Every call to first passes sight as true, so sight never blocks escape, unbind,
				// barrier or support moves.
				String escape = first(kit, kit.moves(ShinigamiKit.Use.ESCAPE), d, true, r);
				if (escape != null) {
					return Decision.move(escape);
				}
			}
			if (s.rooted()) {
				String unbind = first(kit, kit.moves(ShinigamiKit.Use.UNBIND), d, true, r);
				if (unbind != null) {
					return Decision.move(unbind);
				}
			}
			// Held with no escape or unbind that fits, so no other rule is tried this tick.
			return Decision.of(Action.STUNNED);
		}
		// Free but pressured, an escape comes before any defence or attack.
		if (pressured(kit, s)) {
			String escape = first(kit, kit.moves(ShinigamiKit.Use.ESCAPE), d, true, r);
			if (escape != null) {
				return Decision.move(escape);
			}
		}
		Temper t = s.temper();
		// The counter roll is checked before the guard roll. A counter needs no ready guard, while
		// GUARD does. Example: counterChance 0.2 plus counterBonus 0.1 counters on a counter roll
		// below 0.3.
		if (s.targetSwinging() && d <= GUARD_RANGE) {
			if (rolls.counter() < kit.counterChance() + t.counterBonus()) {
				// The counter draw avoids no key, so repeating the last move is allowed here.
				String counter = pick(kit.moves(ShinigamiKit.Use.GUARD_MELEE), d, true, r, rolls.pick(), "", t);
				if (counter != null) {
					return Decision.move(counter);
				}
			}
			if (r.guard() && rolls.guard() < kit.guardChance() + t.guardBonus()) {
				return Decision.of(Action.GUARD);
			}
		}
		// Barrier against ranged pressure, then support for a hurt ally; each takes the first
		// ready move of its use that fits the distance.
		if (s.rangedPressure()) {
			String barrier = first(kit, kit.moves(ShinigamiKit.Use.GUARD_RANGED), d, true, r);
			if (barrier != null) {
				return Decision.move(barrier);
			}
		}
		if (s.allyHurt()) {
			String support = first(kit, kit.moves(ShinigamiKit.Use.SUPPORT), d, true, r);
			if (support != null) {
				return Decision.move(support);
			}
		}
		if (s.health() < kit.lowHealthAt()) {
			// each low-health move is used once
			for (ShinigamiKit.Move move : kit.moves(ShinigamiKit.Use.LOW_HEALTH)) {
				// The once-only rule depends on used keys being added to lowHealthUsed for the
				// next Situation. These moves also pass usable out of sight.
				if (!s.lowHealthUsed().contains(move.key()) && usable(move, d, s.sight(), r, 0.0)) {
					return Decision.move(move.key());
				}
			}
		}
		if (s.targetBound()) {
			// The kit's punish keys are tried in order with ROUTE_LEEWAY extra reach; a "chain"
			// key there means the chain rather than a move.
			String punish = firstKey(kit, kit.punish(), d, s.sight(), r, ROUTE_LEEWAY);
			if (punish != null) {
				return Decision.move(punish);
			}
		}
		if (s.targetTurtling() && d <= TURTLE_RANGE) {
			// Guard-break keys get no leeway, unlike punishes.
			String around = firstKey(kit, kit.guardBreak(), d, s.sight(), r, 0.0);
			if (around != null) {
				return Decision.move(around);
			}
		}
		if (!s.opened()) {
			// Until the fight is opened, an opener is drawn by weight; if none fits, the ladder
			// goes on.
			String opener = pick(kit.moves(ShinigamiKit.Use.OPENER), d, s.sight(), r, rolls.pick(), "", t);
			if (opener != null) {
				return Decision.move(opener);
			}
		}
		if (s.gapOpen()) {
			// In a gap, openers and attacks are drawn together, avoiding the last key when
			// something else fits.
			List<ShinigamiKit.Move> attacks = new ArrayList<>(kit.moves(ShinigamiKit.Use.OPENER));
			attacks.addAll(kit.moves(ShinigamiKit.Use.ATTACK));
			// without the melee slot a melee kit only throws from outside guard range
			if (!s.meleeSlot() && !kit.ranged()) {
				// Example: a move with min 2.0 is dropped and one with min 4.0 stays.
				attacks.removeIf(m -> m.min() < GUARD_RANGE);
			}
			String attack = pick(attacks, d, s.sight(), r, rolls.pick(), s.lastKey(), t);
			if (attack != null) {
				return Decision.move(attack);
			}
		}
		// A bow-chain kit that is too close flashes out, trying hirenkyaku_out then shunpo_out.
		// With bandMin 10 this happens below 7.
		if (kit.bowChain() && s.sight() && r.flash() && d < kit.bandMin() - SPACING_MARGIN) {
			String out = firstKey(kit, List.of("hirenkyaku_out", "shunpo_out"), d, true, r, 0.0);
			if (out != null) {
				return Decision.move(out);
			}
		}
		// Bow chains cut with sight when not too far inside the band, or when cornered. Melee kits
		// cut only with the melee slot. Other ranged kits cut only below CHAIN_RANGE.
		boolean mayCut = kit.bowChain() ? s.sight() && (d >= kit.bandMin() - SPACING_MARGIN || s.cornered())
				: !kit.ranged() ? s.meleeSlot() : d < CHAIN_RANGE;
		// Example: a bow chain with bandMax 12 chains up to 20; other kits only within 3.0.
		if (d <= chainReach(kit) && r.chain() && mayCut) {
			return Decision.of(Action.CHAIN);
		}
		// A ranged kit without sight closes in rather than holding its spacing.
		if (!s.sight() && kit.ranged()) {
			return Decision.of(Action.APPROACH);
		}
		if (d > kit.bandMax()) {
			// Example: bandMax 5, distance 12, flashInChance 0.3 and flashBonus 0.1 give SHUNPO_IN
			// on a flash roll of 0.35 and APPROACH on 0.45.
			boolean flash = s.sight() && r.flash() && d >= FLASH_MIN && d <= FLASH_MAX
					&& rolls.flash() < kit.flashInChance() + t.flashBonus();
			return Decision.of(flash ? Action.SHUNPO_IN : Action.APPROACH);
		}
		// Here the distance is within bandMax. A melee kit without the melee slot waits rather
		// than closing further.
		if (!kit.ranged() && !s.meleeSlot()) {
			return Decision.of(Action.HOLD);
		}
		if (d < kit.bandMin()) {
			// A ranged kit too far inside its band flashes out with the one move matching the kit.
			// If that move is not usable, it backs off on foot.
			if (kit.ranged() && r.flash() && s.sight() && d < kit.bandMin() - SPACING_MARGIN) {
				String out = firstKey(kit, List.of(kit.isQuincy() ? "hirenkyaku_out" : "shunpo_out"), d, true, r, 0.0);
				if (out != null) {
					return Decision.move(out);
				}
			}
			return Decision.of(Action.KEEP_AWAY);
		}
		// Inside the band with nothing else to do.
		return Decision.of(Action.CIRCLE);
	}

	/** How far the chain reaches: past the band for bow chains, capped; melee range otherwise. */
	public static double chainReach(ShinigamiKit kit) {
		// Example: bandMax 12 gives min(28, 20) = 20; bandMax 25 gives min(28, 33) = 28.
		return kit.bowChain() ? Math.min(BOW_REACH_MAX, kit.bandMax() + BOW_REACH_PAST_BAND) : CHAIN_RANGE;
	}

	/** The first usable follow-up on the move's route for a hit or a miss. */
	public static @Nullable String route(ShinigamiKit kit, ShinigamiKit.Move move, boolean hit, double distance, boolean sight, Ready r) {
		// Follow-ups get ROUTE_LEEWAY extra reach; null when none of the route's keys fit.
		return firstKey(kit, move.route(hit), distance, sight, r, ROUTE_LEEWAY);
	}

	/** Tick within each ability's animation at which its hit lands. */
	static final Map<String, Integer> HIT_TICKS;

	static {
		// Map.ofEntries builds an unmodifiable map and fails at class load on a duplicate key, so
		// each ability may be listed only once.
		HIT_TICKS = Map.ofEntries(
				Map.entry("sho", 11), Map.entry("byakurai", 11), Map.entry("fushibi", 16), Map.entry("shakkaho", 12),
				Map.entry("sokatsui", 15), Map.entry("haien", 11), Map.entry("tenran", 18), Map.entry("zangerin", 19),
				Map.entry("senju_koten_taiho", 27), Map.entry("sai", 7), Map.entry("hainawa", 34), Map.entry("sekienton", 25),
				Map.entry("shitotsu_sansen", 36), Map.entry("rikujokoro", 20), Map.entry("hyapporankan", 24), Map.entry("tozansho", 6),
				Map.entry("kuyo_shibari", 20), Map.entry("danku", 30), Map.entry("kurohitsugi", 24), Map.entry("strike", 12),
				Map.entry("thrust", 10), Map.entry("tobikomi", 17), Map.entry("harai", 10), Map.entry("debana", 21),
				Map.entry("suriage", 40), Map.entry("kaeshi", 6), Map.entry("empowered_waza", 2), Map.entry("kaido", 36),
				Map.entry("fushibi_detonate", 6), Map.entry("zangetsu_c", 12), Map.entry("zangetsu_z", 9), Map.entry("zangetsu_x", 60),
				Map.entry("zangetsu_g", 14), Map.entry("zangetsu_r", 23), Map.entry("reiatsu_burst", 3),
				Map.entry("hyorinmaru_c", 36), Map.entry("hyorinmaru_x", 20), Map.entry("hyorinmaru_z", 6), Map.entry("hyorinmaru_g", 10), Map.entry("hyorinmaru_r", 14), Map.entry("senbonzakura_c", 2),
				Map.entry("senbonzakura_x", 34), Map.entry("senbonzakura_z", 22), Map.entry("hyorinmaru_bankai_c", 60), Map.entry("hyorinmaru_bankai_x", 14), Map.entry("hyorinmaru_bankai_z", 70),
				Map.entry("hyorinmaru_bankai_g", 11), Map.entry("hyorinmaru_bankai_r", 50), Map.entry("senbonzakura_bankai_c", 6), Map.entry("senbonzakura_bankai_x", 24), Map.entry("senbonzakura_bankai_r", 34),
				Map.entry("senbonzakura_bankai_g", 16), Map.entry("senbonzakura_bankai_z", 16), Map.entry("boss_sennen_hyoro", 1), Map.entry("boss_senka_mark", 9), Map.entry("boss_getsuga_slam", 1),
				Map.entry("boss_explode_nova", 1), Map.entry("gritz", 16), Map.entry("heizen", 38), Map.entry("wolke", 21),
				Map.entry("sprenger", 27), Map.entry("ransotengai", 13), Map.entry("seele_schneider", 12), Map.entry("geldschrank", 18), Map.entry("heilig_geschoss", 20),
				Map.entry("licht_schild", 40), Map.entry("licht_regen", 12), Map.entry("schatten", 14), Map.entry("pfeil_sturm", 26), Map.entry("qual_kreis", 2),
				Map.entry("sankt_bogen", 64), Map.entry("sankt_zwinger", 60), Map.entry("letzt_stil_arrow", 40), Map.entry("explode_kick", 13), Map.entry("explode_bombing_run", 8),
				Map.entry("explode_meltdown", 24), Map.entry("explode_pulverize", 11), Map.entry("explode_midnight", 44), Map.entry("gift_ball", 39),
				Map.entry("gift_ball_max", 75), Map.entry("quick_gift", 6), Map.entry("gift_bad", 51), Map.entry("gift_bad_beam", 17), Map.entry("gift_ring", 36),
				Map.entry("gift_ball_deluxe", 82), Map.entry("lethal_overdrive", 68), Map.entry("visionary_hand", 13), Map.entry("visionary_arsenal", 20), Map.entry("visionary_pillar", 11),
				Map.entry("visionary_cookie", 54), Map.entry("visionary_water", 4), Map.entry("visionary_space", 26), Map.entry("visionary_bombs", 124), Map.entry("charged_shot", 8),
				Map.entry("point_blank", 4), Map.entry("arrow_fan", 9), Map.entry("cero", 14), Map.entry("bala", 12), Map.entry("sonido_burst", 4),
				Map.entry("gran_rey_cero", 50), Map.entry("cero_oscuras", 87), Map.entry("cero_escalonado", 5), Map.entry("hierro_endurecer", 2), Map.entry("wild_cut", 3),
				Map.entry("bite", 7), Map.entry("el_rechazo", 26), Map.entry("la_flebotomia", 13), Map.entry("la_estocada", 6), Map.entry("dia_de_la_luna", 54),
				Map.entry("desgarro_carmesi", 6), Map.entry("corte_del_silencio", 17), Map.entry("filo_del_cero", 2), Map.entry("pantera_pierce", 17), Map.entry("pantera_garra", 16),
				Map.entry("pantera_strike", 2), Map.entry("pantera_roar", 20), Map.entry("pantera_desgarron", 24), Map.entry("tiburon_la_gota", 23), Map.entry("tiburon_ola_azul", 9),
				Map.entry("tiburon_trident", 14), Map.entry("tiburon_tsunami", 36), Map.entry("tiburon_cascada", 12), Map.entry("los_lobos_shot", 4), Map.entry("los_lobos_wolves", 62),
				Map.entry("los_lobos_trigger", 84), Map.entry("los_lobos_carrera", 3), Map.entry("los_lobos_metralleta", 122), Map.entry("los_lobos_fanged", 12), Map.entry("los_lobos_bladedance", 2),
				Map.entry("los_lobos_chain", 2), Map.entry("los_lobos_judging", 62), Map.entry("los_lobos_stance", 7), Map.entry("brawl_head_kick", 8), Map.entry("brawl_leg_drop", 13),
				Map.entry("brawl_launch", 7), Map.entry("brawl_spear_hand", 8), Map.entry("brawl_flurry", 4));
	}

	/** Tick at which the ability's hit lands; 4 when it is not listed. */
	public static int hitTick(String ability) {
		// Unlisted abilities fall back to 4; the defaults of followAt and confirmTicks build on
		// this value.
		return HIT_TICKS.getOrDefault(ability, 4);
	}

	/** Lead of the ability's tell, in ticks; 0 when it has none. */
	public static int tellLead(String ability) {
		// Leads are set here on their own; changing an ability's entry in HIT_TICKS does not move
		// its tell.
		return switch (ability) {
			case "zangetsu_c" -> 9;
			case "zangetsu_g" -> 11;
			case "hyorinmaru_c" -> 34;
			case "hyorinmaru_x" -> 8;
			case "hyorinmaru_r" -> 9;
			case "senbonzakura_z" -> 6;
			case "hyorinmaru_bankai_c" -> 60;
			case "hyorinmaru_bankai_x" -> 10;
			case "hyorinmaru_bankai_z" -> 70;
			case "hyorinmaru_bankai_g" -> 11;
			case "senbonzakura_bankai_x" -> 24;
			case "senbonzakura_bankai_g" -> 16;
			case "senbonzakura_bankai_z" -> 16;
			case "sankt_bogen" -> 64;
			case "letzt_stil_arrow" -> 36;
			case "explode_meltdown" -> 24;
			case "gift_ball_max" -> 70;
			case "gift_bad_beam" -> 17;
			case "visionary_hand" -> 13;
			case "visionary_pillar" -> 11;
			case "visionary_space" -> 26;
			case "visionary_bombs" -> 120;
			case "gran_rey_cero" -> 48;
			case "dia_de_la_luna" -> 46;
			case "los_lobos_metralleta" -> 120;
			case "los_lobos_judging" -> 62;
			case "tiburon_tsunami" -> 32;
			case "tiburon_cascada" -> 12;
			case "pantera_roar" -> 20;
			case "pantera_garra" -> 12;
			case "pantera_desgarron" -> 20;
			default -> 0;
		};
	}

	/** How long the ability's tell stays active, in ticks; 6 by default. */
	public static int tellActive(String ability) {
		// Kept apart from tellLead; an ability listed here but not there still has a lead of 0.
		return switch (ability) {
			case "zangetsu_c" -> 16;
			case "zangetsu_g" -> 18;
			case "hyorinmaru_x" -> 26;
			case "hyorinmaru_r" -> 18;
			case "hyorinmaru_c" -> 12;
			case "senbonzakura_z" -> 90;
			case "hyorinmaru_bankai_c" -> 110;
			case "hyorinmaru_bankai_x" -> 60;
			case "hyorinmaru_bankai_z" -> 20;
			case "senbonzakura_bankai_g" -> 8;
			case "los_lobos_metralleta" -> 200;
			case "los_lobos_judging" -> 40;
			case "pantera_roar" -> 42;
			case "tiburon_tsunami" -> 16;
			case "pantera_desgarron", "pantera_garra" -> 14;
			case "gran_rey_cero" -> 12;
			case "letzt_stil_arrow" -> 10;
			case "gift_bad_beam" -> 15;
			case "visionary_space" -> 60;
			default -> 6;
		};
	}

	/** Tick at which a follow-up may come after the ability; two past its hit by default. */
	public static int followAt(String ability) {
		// Example: sho hits at 11 and is not listed here, so a follow-up may come at 13; an
		// ability missing from HIT_TICKS gives 4 + 2 = 6.
		return switch (ability) {
			case "hainawa" -> 50;
			case "sokatsui" -> 16;
			case "thrust" -> 11;
			case "wolke" -> 38;
			case "sprenger" -> 47;
			case "seele_schneider" -> 26;
			case "schatten" -> 36;
			case "pfeil_sturm" -> 82;
			case "qual_kreis" -> 72;
			case "sankt_bogen" -> 74;
			case "sankt_zwinger" -> 46;
			case "licht_regen" -> 70;
			case "gift_ball_deluxe" -> 414;
			case "lethal_overdrive" -> 112;
			case "gift_bad" -> 42;
			case "la_estocada" -> 33;
			case "cero_escalonado" -> 30;
			case "tiburon_trident" -> 19;
			case "tiburon_tsunami" -> 40;
			case "pantera_garra" -> 23;
			case "pantera_strike" -> 9;
			case "pantera_roar" -> 61;
			case "los_lobos_fanged" -> 15;
			case "los_lobos_chain" -> 34;
			case "los_lobos_bladedance" -> 40;
			case "los_lobos_judging" -> 101;
			case "los_lobos_trigger" -> 246;
			case "los_lobos_metralleta" -> 322;
			case "brawl_head_kick" -> 16;
			case "brawl_leg_drop" -> 22;
			case "brawl_launch" -> 28;
			case "brawl_spear_hand" -> 18;
			case "brawl_flurry" -> 28;
			default -> hitTick(ability) + 2;
		};
	}

	/** Tick by which the ability's outcome is settled; six past its hit by default. */
	public static int confirmTicks(String ability) {
		// Example: sho gives 11 + 6 = 17; an ability in neither table gives 4 + 6 = 10.
		return switch (ability) {
			case "kuyo_shibari" -> 125;
			case "hyapporankan" -> 40;
			case "zangetsu_c" -> 40;
			case "senbonzakura_x" -> 70;
			case "hyorinmaru_c" -> 50;
			case "hyorinmaru_bankai_c" -> 175;
			case "hyorinmaru_bankai_x" -> 72;
			case "gritz" -> 34;
			case "licht_schild" -> 92;
			case "licht_regen" -> 18;
			case "pfeil_sturm" -> 36;
			case "geldschrank" -> 34;
			case "sankt_bogen" -> 72;
			case "charged_shot", "arrow_fan" -> 22;
			case "letzt_stil_arrow" -> 48;
			case "explode_kick" -> 30;
			case "explode_meltdown" -> 40;
			case "explode_midnight" -> 160;
			case "gift_ball" -> 64;
			case "gift_ball_max" -> 100;
			case "quick_gift" -> 14;
			case "gift_bad" -> 70;
			case "gift_bad_beam" -> 32;
			case "gift_ring" -> 120;
			case "gift_ball_deluxe" -> 120;
			case "lethal_overdrive" -> 100;
			case "visionary_hand", "visionary_pillar" -> 30;
			case "visionary_arsenal" -> 90;
			case "visionary_cookie" -> 70;
			case "visionary_water" -> 50;
			case "visionary_space" -> 60;
			case "visionary_bombs" -> 140;
			case "cero" -> 45;
			case "bala", "desgarro_carmesi" -> 26;
			case "gran_rey_cero" -> 85;
			case "cero_oscuras" -> 115;
			case "el_rechazo" -> 40;
			case "dia_de_la_luna" -> 62;
			case "pantera_garra", "pantera_desgarron" -> 40;
			case "pantera_roar" -> 66;
			case "tiburon_la_gota" -> 34;
			case "tiburon_trident" -> 30;
			case "tiburon_tsunami" -> 52;
			case "los_lobos_shot" -> 40;
			case "los_lobos_wolves" -> 110;
			case "los_lobos_carrera" -> 45;
			case "los_lobos_chain" -> 52;
			case "los_lobos_judging" -> 102;
			case "los_lobos_trigger" -> 250;
			case "los_lobos_metralleta" -> 330;
			default -> hitTick(ability) + 6;
		};
	}

	/** Is this move ready and is the distance inside its band (plus leeway)? */
	static boolean usable(ShinigamiKit.Move move, double d, boolean sight, Ready r, double leeway) {
		// A move missing from the ready set is never usable, whatever the distance.
		if (!r.moves().contains(move.key())) {
			return false;
		}
		// Example: a band of 2 to 10 with leeway 1 accepts 10.8 and rejects 11.2; leeway only
		// stretches the outer edge.
		if (d < move.min() || d > move.max() + leeway) {
			return false;
		}
		// out of sight only close range or moves that need no sight still go
		return sight || d <= CHAIN_RANGE
				|| move.kind() == ShinigamiKit.Kind.SPECIAL
				|| move.use() == ShinigamiKit.Use.LOW_HEALTH
				|| move.use() == ShinigamiKit.Use.ESCAPE
				|| move.use() == ShinigamiKit.Use.GUARD_RANGED
				|| move.use() == ShinigamiKit.Use.SUPPORT;
	}

	/**
	 * Returns the first usable move in list order with no leeway, so the order the kit lists moves
	 * in sets their priority.
	 */
	private static @Nullable String first(ShinigamiKit kit, List<ShinigamiKit.Move> moves, double d, boolean sight, Ready r) {
		for (ShinigamiKit.Move move : moves) {
			if (usable(move, d, sight, r, 0.0)) {
				return move.key();
			}
		}
		return null;
	}

	static @Nullable String firstKey(ShinigamiKit kit, List<String> keys, double d, boolean sight, Ready r, double leeway) {
		for (String key : keys) {
			// The chain is not a kit move: it counts when it is ready and within chainReach plus
			// leeway.
			if ("chain".equals(key)) {
				if (r.chain() && d <= chainReach(kit) + leeway) {
					return key;
				}
				continue;
			}
			// A key for which kit.find returns null is skipped, and the next key is tried.
			ShinigamiKit.Move move = kit.find(key);
			if (move != null && usable(move, d, sight, r, leeway)) {
				return key;
			}
		}
		return null;
	}

	static @Nullable String pick(List<ShinigamiKit.Move> moves, double d, boolean sight, Ready r, double roll, String avoid) {
		return pick(moves, d, sight, r, roll, avoid, Temper.NONE);
	}

	static @Nullable String pick(List<ShinigamiKit.Move> moves, double d, boolean sight, Ready r, double roll, String avoid, Temper temper) {
		// weighted draw, reweighted by the temper; avoid is only dropped when something else fits
		List<ShinigamiKit.Move> fits = new ArrayList<>();
		for (ShinigamiKit.Move move : moves) {
			if (usable(move, d, sight, r, 0.0)) {
				fits.add(move);
			}
		}
		// Example: if lastKey is the only fit, it is still returned.
		if (fits.size() > 1) {
			fits.removeIf(m -> m.key().equals(avoid));
		}
		double total = 0.0;
		for (ShinigamiKit.Move move : fits) {
			// A move's share is its weight, counted as at least 1, times its temper weight, which
			// is at least 0.05. An empty fits list is what normally leaves the total at zero.
			total += Math.max(1, move.weight()) * temper.weight(move);
		}
		if (total <= 0.0) {
			return null;
		}
		// The roll is clamped below 1 so at starts under total. Example: weights 2 and 1 with roll
		// 0.5 give at 1.5, which drops to -0.5 after the first move, so the first is chosen. Roll
		// 0.9 gives 2.7, then 0.7, then -0.3, so the second is chosen.
		double at = Math.clamp(roll, 0.0, 0.999999) * total;
		for (ShinigamiKit.Move move : fits) {
			at -= Math.max(1, move.weight()) * temper.weight(move);
			if (at < 0.0) {
				return move.key();
			}
		}
		// Reached only if rounding leaves at non-negative after the last subtraction; the last fit
		// is then returned.
		return fits.getLast().key();
	}
}
