package net.mcreator.bleachcraft.story.npc.human;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.registry.BleachItems;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The Sternritter kits on the {@link ShinigamiKit} engine. For each of the
 * letters E, D and V there is a spar without the Schrift, a boss with it,
 * and a Vollst&auml;ndig boss that turns at half health.
 */
public final class SternritterKits {
	/**
	 * Holds constants only; no instances.
	 */
	private SternritterKits() {}

	/* Boss bar keys, one per letter. */
	private static final String BAR_E = "bossbar.bleachcraft.captain.sternritter_e";
	/**
	 * The D and V bars follow the same key pattern as the E bar.
	 */
	private static final String BAR_D = "bossbar.bleachcraft.captain.sternritter_d";
	/**
	 * Each letter's spar has no bar; only the bosses pass one to boss().
	 */
	private static final String BAR_V = "bossbar.bleachcraft.captain.sternritter_v";

	/* =====================================================================
	 *  Weapons (a fresh stack on every call)
	 * ===================================================================== */

	private static ItemStack bambiettaSword() {
		// A new stack on every call, so no two fighters share one ItemStack instance.
		return new ItemStack(BleachItems.SPIRITSWORD_BAMBIETTA.get());
	}

	/**
	 * Askin's white longbow, shared by his spar and both bosses.
	 */
	private static ItemStack askinBow() {
		// A new stack each call, like the other weapon suppliers.
		return new ItemStack(BleachItems.BOW_SPIRIT_ASKIN.get());
	}

	/**
	 * Gremmy's imagined bow uses the default spirit bow item.
	 */
	private static ItemStack gremmyBow() {
		return new ItemStack(BleachItems.BOW_SPIRIT_DEFAULT.get());
	}

	/* =====================================================================
	 *  Sternritter E - Bambietta Basterbine (sword; The Explode in the
	 *  bosses)
	 * ===================================================================== */

	/** The spar: fast chains, Hirenkyaku leaps behind you, Licht Schild to rush in behind, arrows between. */
	public static final ShinigamiKit BAMBIETTA_SPAR = ShinigamiKit.kit("bambietta_spar", "Sternritter E", 0, "Sternritter")
			.sternritter("E", ShinigamiKit.Quincy.Weapon.SWORD)
			.summary("Bambietta without her Schrift: fast chains with the forked Reishi sword, over your heavy swings with Hirenkyaku and back into the clash, a rush behind Licht Schild, a fan of Heilig Pfeil from the hand, Schatten away; at low health a Shadow gate and two Soldat. Her temper rises with every hit she takes.")
			.named("Bambietta", "Basterbine", "", NamedFighters.BAMBIETTA_LOOK, SternritterKits::bambiettaSword)
			.palette(0xFF5A48)
			.body(230.0, 0.33, 0.45, 30.0)
			.band(2.0, 7.0)
			.chain(3, 5, 10, 18, 6.5f)
			.guard(0.4, 0.55, 0.45)
			.flash(0.6, 0.45, 40)
			.pressure(4)
			.tempo(18, 30, 3)
			.kidoCooldowns(0.5)
			.lowHealth(0.35)
			// Her temper: it rises with every hit she takes.
			.escalation(new ShinigamiKit.Escalation(0.002, 0.05, 0.004, 0.4, 0.35, 0.2, 0.15,
					List.of(0.5, 1.0)))
			.adaptation(0.6, 0.5)
			.moves(sealedBambietta())
			.punish("chain", "hand_bolts")
			.guardBreak("hirenkyaku_behind", "licht_schild")
			.afterChain("point_blank")
			.build();

	/**
	 * Bambietta's kit without a Schrift: the forked sword up close (the
	 * chain), her Hirenkyaku leaps in and behind, Licht Schild the closer,
	 * Heilig Pfeil from the hand, Schatten to break away. The bosses append
	 * The Explode.
	 */
	private static ShinigamiKit.MoveBuilder[] sealedBambietta(ShinigamiKit.MoveBuilder... more) {
		// The list is copied into an ArrayList because List.of is fixed; the extra moves passed in
		// are added to the copy.
		var moves = new ArrayList<>(List.of(
				// A rush behind Licht Schild; Hirenkyaku in if it misses.
				ShinigamiKit.move("licht_schild").use(ShinigamiKit.Use.OPENER)
						.range(4.0, 14.0).weight(2).armored()
						.tags(ShinigamiKit.Tag.CLOSER).onHit("chain").onMiss("hirenkyaku_in"),
				// Over your heavy swing with Hirenkyaku, then back into the chain.
				ShinigamiKit.move("over_the_swing", "hirenkyaku_behind")
						.use(ShinigamiKit.Use.GUARD_MELEE).range(0.0, 3.5).cooldown(80)
						.tags(ShinigamiKit.Tag.COUNTER).then("chain"),
				// A fan of Heilig Pfeil from the hand.
				ShinigamiKit.move("hand_bolts", "arrow_fan").range(5.0, 16.0).weight(3)
						.armored().tags(ShinigamiKit.Tag.RANGED).onHit("hirenkyaku_in"),
				ShinigamiKit.move("point_blank").use(ShinigamiKit.Use.FOLLOW_UP)
						.range(0.0, 4.0).armored(),
				ShinigamiKit.move("hirenkyaku_behind").range(3.0, 12.0).weight(2).cooldown(70)
						.tags(ShinigamiKit.Tag.BREAKER).then("chain", "point_blank"),
				// At low health: the Shadow gate.
				ShinigamiKit.move("shadow_gate").use(ShinigamiKit.Use.LOW_HEALTH)
						.range(0.0, 40.0),
				ShinigamiKit.move("schatten_escape", "schatten").use(ShinigamiKit.Use.ESCAPE)
						.range(0.0, 12.0).then("hand_bolts"),
				ShinigamiKit.move("hirenkyaku_escape", "hirenkyaku_out").use(ShinigamiKit.Use.ESCAPE)
						.range(0.0, 12.0).then("hand_bolts")));
		// The moves passed in go after the sealed kit, so a boss's Schrift moves always come after
		// the moves it shares with the spar. With no arguments nothing is added and the result is
		// the spar's kit alone.
		moves.addAll(List.of(more));
		// A fresh array is built on every call, so each kit gets its own move builders.
		return moves.toArray(ShinigamiKit.MoveBuilder[]::new);
	}

	/** The Explode's moves. */
	private static ShinigamiKit.MoveBuilder[] explode() {
		return new ShinigamiKit.MoveBuilder[] {
				ShinigamiKit.move("kick", "explode_kick").range(4.0, 10.0).weight(3)
						.armored()
						.tags(ShinigamiKit.Tag.RANGED).onHit("bombing_run", "chain"),
				// Through you after the kicked bomb.
				ShinigamiKit.move("bombing_run", "explode_bombing_run").range(3.0, 8.0).weight(3)
						.armored().tags(ShinigamiKit.Tag.CLOSER, ShinigamiKit.Tag.BREAKER),
				// Explode "Meltdown": the fired bolts told round you in red;
				// a beat later each bolt is a bomb.
				ShinigamiKit.move("meltdown", "explode_meltdown").range(6.0, 24.0).weight(2)
						.tell(ShinigamiKit.Tell.Shape.CIRCLE_TARGET, 4.5, 0.0, 10)
						.tags(ShinigamiKit.Tag.AREA, ShinigamiKit.Tag.RANGED),
				// The temper nova: a blast round her, told as a red circle.
				ShinigamiKit.move("nova", "boss_explode_nova").range(0.0, 6.0).weight(1).cooldown(420)
						.tell(ShinigamiKit.Tell.Shape.CIRCLE_SELF, 7.0, 0.0, 16)
						.tags(ShinigamiKit.Tag.AREA, ShinigamiKit.Tag.COUNTER)
		};
	}

	/**
	 * Bambietta: The Explode. The kicked bomb, the bombing run, Meltdown.
	 * At 50% her temper goes and the nova opens up round her; at 20% she
	 * panics, quicker and wilder.
	 */
	public static final ShinigamiKit BAMBIETTA_BOSS = ShinigamiKit.kit("bambietta_boss", "Sternritter E", 0, "Sternritter")
			.sternritter("E", ShinigamiKit.Quincy.Weapon.SWORD)
			.summary("Bambietta with The Explode: the kicked bomb, a Bombing Run through you, Meltdown's bolts told round you in red (each a bomb a moment later), her sword between; at 50% her temper goes - a blast round her (a red circle) - and at 20% she panics, quicker and wilder.")
			.named("Bambietta", "Basterbine", "", NamedFighters.BAMBIETTA_LOOK, SternritterKits::bambiettaSword)
			.boss(BAR_E,
					new ShinigamiKit.Phase(0.5, "",
							"Don't you dare look down on me!", 0.85, 1.1, "nova"),
					new ShinigamiKit.Phase(0.2, "",
							"No... I don't lose! Not to you!", 0.75, 1.2, "meltdown"))
			.palette(0xFF5A48)
			.body(480.0, 0.33, 0.55, 32.0)
			.band(3.0, 10.0)
			.chain(3, 5, 10, 18, 7.0f)
			.guard(0.4, 0.55, 0.45)
			.flash(0.6, 0.45, 36)
			.pressure(4)
			.tempo(16, 28, 3)
			.kidoCooldowns(0.45)
			.lowHealth(0.3)
			.escalation(new ShinigamiKit.Escalation(0.002, 0.05, 0.004, 0.4, 0.35, 0.2, 0.15,
					List.of(0.5, 1.0)))
			.adaptation(0.6, 0.55)
			.moves(sealedBambietta(explode()))
			.punish("kick", "bombing_run", "chain")
			.guardBreak("hirenkyaku_behind", "bombing_run")
			.afterChain("kick", "point_blank")
			.build();

	/**
	 * Bambietta's Vollst&auml;ndig: The Explode until 50%, then Zofiel,
	 * healed full, with Midnight and Pulverize; the nova at 30%, panic at 12%.
	 */
	public static final ShinigamiKit BAMBIETTA_VOLLSTANDIG_BOSS = ShinigamiKit.kit("bambietta_vollstandig_boss",
			"Sternritter E", 0, "Sternritter")
			.sternritter("E", ShinigamiKit.Quincy.Weapon.SWORD)
			.summary("Bambietta's Vollst\u00e4ndig boss: The Explode until 50%, then \"Quincy Vollst\u00e4ndig: Zofiel\", healed full: up into the air carpet-bombing (Midnight, each volley's arc told in red), Pulverize's passes through you, the kick harder; the blast round her at 30%; at 12% she panics.")
			.named("Bambietta", "Basterbine", "", NamedFighters.BAMBIETTA_LOOK, SternritterKits::bambiettaSword)
			.boss(BAR_E,
					new ShinigamiKit.Phase(0.5, "vollstandig", "", 0.8, 1.0, "midnight", true),
					new ShinigamiKit.Phase(0.3, "",
							"I'll blow this whole place apart!", 0.85, 1.1, "nova"),
					new ShinigamiKit.Phase(0.12, "",
							"No... I don't lose! Not to you!", 0.75, 1.2, "pulverize"))
			.palette(0xFF5A48)
			.body(500.0, 0.33, 0.6, 34.0)
			.band(3.0, 10.0)
			.chain(3, 5, 10, 18, 7.0f)
			.guard(0.4, 0.55, 0.45)
			.flash(0.6, 0.45, 34)
			.pressure(4)
			.tempo(16, 28, 3)
			.kidoCooldowns(0.45)
			.lowHealth(0.25)
			.escalation(new ShinigamiKit.Escalation(0.002, 0.05, 0.004, 0.4, 0.35, 0.2, 0.15,
					List.of(0.5, 1.0)))
			.adaptation(0.6, 0.55)
			.moves(sealedBambietta(explode(
					ShinigamiKit.move("pulverize", "explode_pulverize").range(3.0, 9.0).weight(3)
							.phase(1).armored().tags(ShinigamiKit.Tag.CLOSER, ShinigamiKit.Tag.BREAKER),
					ShinigamiKit.move("midnight", "explode_midnight").range(6.0, 30.0).weight(2)
							.phase(1).cooldown(500).armored()
							.tags(ShinigamiKit.Tag.AREA, ShinigamiKit.Tag.RANGED))))
			.punish("kick", "pulverize", "bombing_run", "chain")
			.guardBreak("hirenkyaku_behind", "pulverize", "bombing_run")
			.afterChain("kick", "point_blank")
			.build();

	/** The Explode's moves with the given ones after them. */
	private static ShinigamiKit.MoveBuilder[] explode(ShinigamiKit.MoveBuilder... more) {
		// This overload takes varargs while the no-argument explode() builds the base moves; a
		// call with no arguments resolves to that no-argument method, not to this one, so the base
		// list is built there and the extra moves go after it here.
		var moves = new ArrayList<>(List.of(explode()));
		// The extra moves are appended after The Explode's own, so the Vollständig moves come last
		// in the list.
		moves.addAll(List.of(more));
		return moves.toArray(ShinigamiKit.MoveBuilder[]::new);
	}

	/* =====================================================================
	 *  Sternritter D - Askin Nakk Le Vaar (bow; The Deathdealing in the
	 *  bosses)
	 * ===================================================================== */

	/** The spar: the longbow at distance, Hirenkyaku to run with, rites between. */
	public static final ShinigamiKit ASKIN_SPAR = ShinigamiKit.kit("askin_spar", "Sternritter D", 0, "Sternritter")
			.sternritter("D", ShinigamiKit.Quincy.Weapon.BOW)
			.summary("Askin without his Schrift: his white longbow at 9-16 blocks, two or three arrows at once, a finger shot under your swing, Hirenkyaku behind you, Qual Kreis' pillars, Licht Regen when you rush him; he runs mid-fight and shoots when you follow. Reads your habits.")
			.named("Askin", "Nakk Le Vaar", "", NamedFighters.ASKIN_LOOK, SternritterKits::askinBow)
			.palette(0x9B6BFF)
			.body(220.0, 0.32, 0.35, 32.0)
			.band(9.0, 16.0)
			.chain(2, 4, 16, 26, 4.2f)
			.guard(0.0, 0.0, 0.0) // no melee guard
			.flash(0.4, 0.5, 34)
			.pressure(3)
			.tempo(18, 30, 3)
			.kidoCooldowns(0.5)
			.lowHealth(0.35)
			.adaptation(1.2, 0.8) // reads your habits
			.moves(sealedAskin())
			.punish("charged_shot", "triple_shot", "chain")
			.guardBreak("behind")
			.build();

	/**
	 * Askin's kit without a Schrift: two or three arrows at once, the
	 * charged shot, a finger shot under your swing, Hirenkyaku behind you
	 * and away, Qual Kreis' pillars, Licht Regen when you rush him.
	 */
	private static ShinigamiKit.MoveBuilder[] sealedAskin(ShinigamiKit.MoveBuilder... more) {
		// Same pattern as Bambietta's kit: the sealed moves first, then whatever the boss adds.
		var moves = new ArrayList<>(List.of(
				ShinigamiKit.move("heilig_geschoss").use(ShinigamiKit.Use.OPENER)
						.range(6.0, 30.0).weight(1),
				// Two or three arrows at once.
				ShinigamiKit.move("triple_shot", "arrow_fan").range(6.0, 20.0).weight(3)
						.armored().tags(ShinigamiKit.Tag.RANGED).onHit("chain"),
				// Chanted before release.
				ShinigamiKit.move("charged_shot").range(10.0, 28.0).weight(2).chant(14)
						.armored().tags(ShinigamiKit.Tag.RANGED),
				// The finger shot under your swing, then away.
				ShinigamiKit.move("finger_shot", "point_blank")
						.use(ShinigamiKit.Use.GUARD_MELEE).range(0.0, 3.5).armored()
						.tags(ShinigamiKit.Tag.COUNTER).then("hirenkyaku_out"),
				ShinigamiKit.move("point_blank").use(ShinigamiKit.Use.FOLLOW_UP)
						.range(0.0, 5.0).armored().onHit("hirenkyaku_out"),
				ShinigamiKit.move("behind", "hirenkyaku_behind").range(3.0, 12.0).weight(2)
						.cooldown(70).tags(ShinigamiKit.Tag.BREAKER, ShinigamiKit.Tag.CLOSER)
						.then("point_blank"),
				ShinigamiKit.move("qual_kreis").range(6.0, 24.0).weight(2).armored()
						.tags(ShinigamiKit.Tag.BIND).onHit("charged_shot", "chain"),
				// Licht Regen when you rush him.
				ShinigamiKit.move("licht_regen").range(0.0, 5.0).weight(2).armored()
						.tags(ShinigamiKit.Tag.RANGED),
				// Hirenkyaku dodge: he sidesteps your shots.
				ShinigamiKit.move("hirenkyaku_dodge").use(ShinigamiKit.Use.GUARD_RANGED)
						.range(0.0, 40.0).cooldown(40),
				ShinigamiKit.move("run_away", "hirenkyaku_out").use(ShinigamiKit.Use.ESCAPE)
						.range(0.0, 14.0).then("charged_shot", "triple_shot")));
		// The bosses pass the Deathdealing's moves here, so they follow the sealed kit.
		moves.addAll(List.of(more));
		return moves.toArray(ShinigamiKit.MoveBuilder[]::new);
	}

	/** The Deathdealing's moves. */
	private static ShinigamiKit.MoveBuilder[] deathdealing(ShinigamiKit.MoveBuilder... more) {
		// The extra moves passed in, such as the Vollständig's phase moves, are appended after the
		// Deathdealing's own.
		var moves = new ArrayList<>(List.of(
				// Each Gift Ball a dose; arrows follow a hit.
				ShinigamiKit.move("gift_ball").range(5.0, 18.0).weight(3).armored()
						.tags(ShinigamiKit.Tag.RANGED, ShinigamiKit.Tag.BIND)
						.onHit("triple_shot", "charged_shot"),
				// The full-charge ball, told in red.
				ShinigamiKit.move("gift_ball_max").range(6.0, 20.0).weight(1).cooldown(300)
						.tell(ShinigamiKit.Tell.Shape.CIRCLE_TARGET, 6.0, 0.0, 14)
						.tags(ShinigamiKit.Tag.AREA),
				ShinigamiKit.move("quick_gift").range(0.0, 6.0).weight(3).armored()
						.tags(ShinigamiKit.Tag.AREA, ShinigamiKit.Tag.COUNTER),
				// Gift Bad: the pool round him.
				ShinigamiKit.move("gift_bad").range(0.0, 14.0).weight(2).cooldown(600).armored()
						.tags(ShinigamiKit.Tag.AREA),
				ShinigamiKit.move("run_away", "hirenkyaku_out").use(ShinigamiKit.Use.ESCAPE)
						.range(0.0, 14.0).then("gift_ball", "charged_shot")));
		// With no arguments only the Deathdealing's five moves are returned.
		moves.addAll(List.of(more));
		return moves.toArray(ShinigamiKit.MoveBuilder[]::new);
	}

	/**
	 * Askin: The Deathdealing. At 50% Gift Bad, at 20% the full-charge
	 * ball - quicker each time.
	 */
	public static final ShinigamiKit ASKIN_BOSS = ShinigamiKit.kit("askin_boss", "Sternritter D", 0, "Sternritter")
			.sternritter("D", ShinigamiKit.Quincy.Weapon.BOW)
			.summary("Askin with The Deathdealing: Gift Balls (each a dose), Quick Gift's bursts up close, Gift Bad's pool round him, the full-charge ball told in red; he runs and leaves a ball behind him, then arrows into the weakened. At 10 doses you drop. Quicker at 50% and 20%.")
			.named("Askin", "Nakk Le Vaar", "", NamedFighters.ASKIN_LOOK, SternritterKits::askinBow)
			.boss(BAR_D,
					new ShinigamiKit.Phase(0.5, "",
							"You keep doing that. That's fatal, you know.", 0.85, 1.1, "gift_bad"),
					new ShinigamiKit.Phase(0.2, "",
							"Alright. Let's raise the dose.", 0.8, 1.15, "gift_ball_max"))
			.palette(0x9B6BFF)
			.body(470.0, 0.33, 0.45, 34.0)
			.band(8.0, 15.0)
			.chain(2, 4, 14, 24, 4.6f)
			.guard(0.0, 0.0, 0.0)
			.flash(0.45, 0.5, 32)
			.pressure(3)
			.tempo(16, 28, 3)
			.kidoCooldowns(0.45)
			.lowHealth(0.3)
			.adaptation(1.3, 0.85)
			.moves(sealedAskin(deathdealing()))
			.punish("triple_shot", "charged_shot", "gift_ball", "chain")
			.guardBreak("behind", "quick_gift")
			.build();

	/**
	 * Askin's Vollst&auml;ndig: The Deathdealing until 50%, then Hasshein,
	 * healed full, with Gift Ring; Gift Ball Deluxe at 30%, Lethal Overdrive
	 * and the Gift Bad beam at 12%.
	 */
	public static final ShinigamiKit ASKIN_VOLLSTANDIG_BOSS = ShinigamiKit.kit("askin_vollstandig_boss",
			"Sternritter D", 0, "Sternritter")
			.sternritter("D", ShinigamiKit.Quincy.Weapon.BOW)
			.summary("Askin's Vollst\u00e4ndig boss: The Deathdealing until 50%, then \"Quincy Vollst\u00e4ndig: Hasshein\", healed full: Gift Ring (the bracelet thrown), his zigzag Hirenkyaku; at 30% the Gift Ball Deluxe's dome (no one inside can leave; survive its 20 s rite); at 12% Lethal Overdrive (the giant ball, 21 balls, Gift Bad's beam told in red).")
			.named("Askin", "Nakk Le Vaar", "", NamedFighters.ASKIN_LOOK, SternritterKits::askinBow)
			.boss(BAR_D,
					new ShinigamiKit.Phase(0.5, "vollstandig", "", 0.85, 1.0, "gift_ring", true),
					new ShinigamiKit.Phase(0.3, "",
							"Let's see how long you last in here.", 0.8, 1.1, "gift_ball_deluxe"),
					new ShinigamiKit.Phase(0.12, "",
							"That was fatal. Let's raise the concentration.", 0.75, 1.15, "lethal_overdrive"))
			.palette(0x9B6BFF)
			.body(490.0, 0.33, 0.5, 34.0)
			.band(8.0, 15.0)
			.chain(2, 4, 14, 24, 4.6f)
			.guard(0.0, 0.0, 0.0)
			.flash(0.45, 0.5, 30)
			.pressure(3)
			.tempo(16, 28, 3)
			.kidoCooldowns(0.45)
			.lowHealth(0.25)
			.adaptation(1.3, 0.85)
			.moves(sealedAskin(deathdealing(
					ShinigamiKit.move("gift_ring").range(4.0, 24.0).weight(3).phase(1).armored()
							.tags(ShinigamiKit.Tag.BIND, ShinigamiKit.Tag.RANGED),
					ShinigamiKit.move("gift_ball_deluxe").use(ShinigamiKit.Use.FOLLOW_UP)
							.range(0.0, 40.0).phase(2).armored().tags(ShinigamiKit.Tag.AREA),
					ShinigamiKit.move("lethal_overdrive").use(ShinigamiKit.Use.FOLLOW_UP)
							.range(0.0, 40.0).phase(3).armored().tags(ShinigamiKit.Tag.AREA),
					// Gift Bad's beam, its lane told in red.
					ShinigamiKit.move("gift_beam", "gift_bad_beam").range(4.0, 26.0).weight(3).phase(3)
							.tell(ShinigamiKit.Tell.Shape.LANE, 2.5, 28.0, 10)
							.tags(ShinigamiKit.Tag.RANGED, ShinigamiKit.Tag.AREA))))
			.punish("gift_ring", "triple_shot", "charged_shot", "gift_ball", "chain")
			.guardBreak("behind", "quick_gift")
			.build();

	/* =====================================================================
	 *  Sternritter V - Gremmy Thoumeaux (an imagined bow; The Visionary in
	 *  the bosses)
	 * ===================================================================== */

	/** The spar: an imagined bow at a distance, his rites, sidesteps your shots. */
	public static final ShinigamiKit GREMMY_SPAR = ShinigamiKit.kit("gremmy_spar", "Sternritter V", 0, "Sternritter")
			.sternritter("V", ShinigamiKit.Quincy.Weapon.BOW)
			.summary("Gremmy without his Schrift: he won't lift a finger - an imagined bow at 11-19 blocks, Heilig Geschoss first, his \"stage\" of rites (Sankt Zwinger's ward when you close in, Qual Kreis' pillars, Sankt Bogen's giant arrows told in red), Licht Regen when you rush him; sidesteps your shots.")
			.named("Gremmy", "Thoumeaux", "", NamedFighters.GREMMY_LOOK, SternritterKits::gremmyBow)
			.palette(0xBFD8FF)
			.body(200.0, 0.31, 0.3, 32.0)
			.band(11.0, 19.0)
			.chain(2, 3, 22, 34, 3.8f)
			.guard(0.0, 0.0, 0.0) // the Zwinger is his close-range answer instead
			.flash(0.2, 0.2, 50)
			.pressure(3)
			.tempo(22, 36, 4)
			.kidoCooldowns(0.5)
			.lowHealth(0.35)
			.adaptation(0.8, 0.6)
			.moves(sealedGremmy())
			.punish("charged_shot", "chain")
			.build();

	/**
	 * Gremmy's kit without a Schrift: the Heilig Geschoss opener, his
	 * "stage" of rites - Sankt Zwinger when you close in, Qual Kreis'
	 * pillars, Sankt Bogen's giant arrows - Licht Regen when you rush him,
	 * a charged shot. The bosses append The Visionary.
	 */
	private static ShinigamiKit.MoveBuilder[] sealedGremmy(ShinigamiKit.MoveBuilder... more) {
		// Same pattern: the sealed moves first, then the Visionary's moves from the bosses.
		var moves = new ArrayList<>(List.of(
				ShinigamiKit.move("heilig_geschoss").use(ShinigamiKit.Use.OPENER)
						.range(6.0, 30.0).weight(2),
				// Sankt Zwinger's ward when you close in.
				ShinigamiKit.move("sankt_zwinger").range(3.0, 9.5).weight(3).armored()
						.tags(ShinigamiKit.Tag.AREA),
				ShinigamiKit.move("qual_kreis").range(6.0, 24.0).weight(3).armored()
						.tags(ShinigamiKit.Tag.BIND).onHit("chain"),
				// Sankt Bogen's giant arrows, told in red at your feet.
				ShinigamiKit.move("sankt_bogen").range(8.0, 30.0).weight(2)
						.tell(ShinigamiKit.Tell.Shape.CIRCLE_TARGET, 5.0, 0.0, 10)
						.tags(ShinigamiKit.Tag.AREA),
				// Licht Regen when you rush him.
				ShinigamiKit.move("licht_regen").range(0.0, 5.0).weight(2).armored()
						.tags(ShinigamiKit.Tag.RANGED),
				ShinigamiKit.move("charged_shot").range(10.0, 28.0).weight(1).chant(16).armored(),
				// Sidesteps your shots.
				ShinigamiKit.move("hirenkyaku_dodge").use(ShinigamiKit.Use.GUARD_RANGED)
						.range(0.0, 40.0).cooldown(50),
				ShinigamiKit.move("hirenkyaku_escape", "hirenkyaku_out").use(ShinigamiKit.Use.ESCAPE)
						.range(0.0, 12.0).then("qual_kreis")));
		// An empty varargs adds nothing, giving the spar's list.
		moves.addAll(List.of(more));
		return moves.toArray(ShinigamiKit.MoveBuilder[]::new);
	}

	/** The Visionary's moves. */
	private static ShinigamiKit.MoveBuilder[] visionary(ShinigamiKit.MoveBuilder... more) {
		// The Vollständig boss passes its phase-1 moves here to go after these five.
		var moves = new ArrayList<>(List.of(
				// A stone hand slammed down, its shadow told in red.
				ShinigamiKit.move("hand", "visionary_hand").range(3.0, 16.0).weight(3)
						.tell(ShinigamiKit.Tell.Shape.CIRCLE_TARGET, 4.5, 0.0, 10)
						.tags(ShinigamiKit.Tag.AREA, ShinigamiKit.Tag.BIND),
				ShinigamiKit.move("pillar", "visionary_pillar").range(4.0, 18.0).weight(3)
						.tell(ShinigamiKit.Tell.Shape.CIRCLE_TARGET, 2.75, 0.0, 8)
						.tags(ShinigamiKit.Tag.AREA).onHit("hand"),
				// Rifles and missiles.
				ShinigamiKit.move("arsenal", "visionary_arsenal").range(8.0, 24.0).weight(2)
						.armored().tags(ShinigamiKit.Tag.RANGED),
				// The water cube.
				ShinigamiKit.move("water", "visionary_water").range(4.0, 12.0).weight(2)
						.armored().tags(ShinigamiKit.Tag.BIND),
				// The cookie.
				ShinigamiKit.move("cookie", "visionary_cookie").range(4.0, 16.0).weight(1)
						.armored().tags(ShinigamiKit.Tag.CLOSER)));
		// The given moves go after the Visionary's own.
		moves.addAll(List.of(more));
		return moves.toArray(ShinigamiKit.MoveBuilder[]::new);
	}

	/**
	 * Gremmy: The Visionary. The hand, pillars, arsenal, water cube and
	 * cookie with his rites between; quicker at 50% and 20%.
	 */
	public static final ShinigamiKit GREMMY_BOSS = ShinigamiKit.kit("gremmy_boss", "Sternritter V", 0, "Sternritter")
			.sternritter("V", ShinigamiKit.Quincy.Weapon.BOW)
			.summary("Gremmy with The Visionary: a stone hand slammed down (its shadow told in red), stone pillars under you, rifles and missiles, the water cube, the cookie; his rites between. Imagination grows with each cast; full, he imagines bigger. Quicker at 50% and 20%.")
			.named("Gremmy", "Thoumeaux", "", NamedFighters.GREMMY_LOOK, SternritterKits::gremmyBow)
			.boss(BAR_V,
					new ShinigamiKit.Phase(0.5, "",
							"Imagination is the strongest power there is.", 0.85, 1.1, "water"),
					new ShinigamiKit.Phase(0.2, "",
							"I can't lose. I won't imagine it.", 0.8, 1.15, "arsenal"))
			.palette(0xBFD8FF)
			.body(450.0, 0.32, 0.4, 34.0)
			.band(9.0, 17.0)
			.chain(2, 3, 20, 30, 4.0f)
			.guard(0.0, 0.0, 0.0)
			.flash(0.25, 0.25, 44)
			.pressure(3)
			.tempo(18, 30, 3)
			.kidoCooldowns(0.45)
			.lowHealth(0.3)
			.adaptation(0.9, 0.65)
			.moves(sealedGremmy(visionary()))
			.punish("hand", "water", "charged_shot", "chain")
			.build();

	/**
	 * Gremmy's last stage: The Visionary until 50%, then Limitless
	 * Imagination, healed full: the pocket of space round you, bomb clones
	 * at 30%, the hand again at 12%.
	 */
	public static final ShinigamiKit GREMMY_VOLLSTANDIG_BOSS = ShinigamiKit.kit("gremmy_vollstandig_boss",
			"Sternritter V", 0, "Sternritter")
			.sternritter("V", ShinigamiKit.Quincy.Weapon.BOW)
			.summary("Gremmy's last stage: The Visionary until 50%, then Limitless Imagination (his clone, a meteor told in red), healed full: a pocket of outer space round you, bomb clones that grab and explode, the hand, pillars and arsenal bigger, his clone fighting beside him.")
			.named("Gremmy", "Thoumeaux", "", NamedFighters.GREMMY_LOOK, SternritterKits::gremmyBow)
			.boss(BAR_V,
					new ShinigamiKit.Phase(0.5, "vollstandig", "", 0.85, 1.0, "space_in", true),
					new ShinigamiKit.Phase(0.3, "",
							"Let's see you survive this.", 0.8, 1.1, "bombs"),
					new ShinigamiKit.Phase(0.12, "",
							"I can't lose. I won't imagine it.", 0.75, 1.15, "hand"))
			.palette(0xBFD8FF)
			.body(470.0, 0.32, 0.45, 34.0)
			.band(9.0, 17.0)
			.chain(2, 3, 20, 30, 4.0f)
			.guard(0.0, 0.0, 0.0)
			.flash(0.25, 0.25, 40)
			.pressure(3)
			.tempo(18, 30, 3)
			.kidoCooldowns(0.45)
			.lowHealth(0.25)
			.adaptation(0.9, 0.65)
			.moves(sealedGremmy(visionary(
					// The pocket of outer space round you.
					ShinigamiKit.move("space", "visionary_space").range(1.5, 10.0).weight(2).phase(1)
							.tell(ShinigamiKit.Tell.Shape.CIRCLE_TARGET, 4.0, 0.0, 8)
							.tags(ShinigamiKit.Tag.BIND, ShinigamiKit.Tag.AREA),
					ShinigamiKit.move("space_in", "hirenkyaku_in").use(ShinigamiKit.Use.FOLLOW_UP)
							.range(6.0, 30.0).phase(1).then("space"),
					// Bomb clones that grab and explode.
					ShinigamiKit.move("bombs", "visionary_bombs").range(4.0, 20.0).weight(2).phase(1)
							.cooldown(500)
							.tell(ShinigamiKit.Tell.Shape.CIRCLE_TARGET, 9.0, 0.0, 10)
							.tags(ShinigamiKit.Tag.AREA))))
			.punish("hand", "water", "charged_shot", "chain")
			.build();

	/** Every Sternritter kit, by id - spars and bosses. */
	public static final Map<String, ShinigamiKit> ALL;
	static {
		// A LinkedHashMap rather than a plain HashMap keeps the order the kits are listed below. A
		// second kit with an id already present would silently replace the first here, so each
		// kit's id must stay unique.
		Map<String, ShinigamiKit> map = new LinkedHashMap<>();
		// Every kit must be listed here to be found by byId; a kit left out of this list is never
		// in ALL.
		for (ShinigamiKit kit : List.of(
				BAMBIETTA_SPAR, BAMBIETTA_BOSS, BAMBIETTA_VOLLSTANDIG_BOSS,
				ASKIN_SPAR, ASKIN_BOSS, ASKIN_VOLLSTANDIG_BOSS,
				GREMMY_SPAR, GREMMY_BOSS, GREMMY_VOLLSTANDIG_BOSS))
			map.put(kit.id(), kit);
		// The map is wrapped read-only so callers of ALL cannot add or drop kits; insertion order
		// (spar, boss, Vollständig per letter) is kept by the LinkedHashMap, so iteration runs E,
		// D, V in that order.
		ALL = Collections.unmodifiableMap(map);
	}

	/** The three spars (E, D, V). */
	public static final List<ShinigamiKit> SPARS = List.of(BAMBIETTA_SPAR, ASKIN_SPAR, GREMMY_SPAR);

	/** The three Schrift bosses. */
	public static final List<ShinigamiKit> BOSSES = List.of(BAMBIETTA_BOSS, ASKIN_BOSS, GREMMY_BOSS);

	/** The three Vollst&auml;ndig bosses. */
	public static final List<ShinigamiKit> VOLLSTANDIG_BOSSES = List.of(BAMBIETTA_VOLLSTANDIG_BOSS,
			ASKIN_VOLLSTANDIG_BOSS, GREMMY_VOLLSTANDIG_BOSS);

	/** Looks a kit up by id, trimmed and lower-cased; null for a null or unknown id. */
	public static @Nullable ShinigamiKit byId(@Nullable String id) {
		// The id is trimmed and lower-cased with Locale.ROOT so a lookup does not depend on the
		// default locale; a padded or upper-case id such as " Askin_Boss " still finds
		// "askin_boss". Kit ids must therefore be written in lower case to be found.
		return id == null ? null : ALL.get(id.trim().toLowerCase(Locale.ROOT));
	}
}
