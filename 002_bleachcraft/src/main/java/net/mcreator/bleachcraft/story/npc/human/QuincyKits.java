/*
 * Builds every Quincy enemy kit once, at class initialisation, as a ShinigamiKit made by one
 * fluent chain per kit: identity, weapon, summary, stat calls, a move list, then punish and
 * guardBreak lists, with the boss kit adding named(...) and boss(...) phases. The shared geometry
 * constants feed the tell(...) calls, so every kit that uses one of these moves passes it the same
 * numbers. Moves refer to each other only by string names, so renaming a move means updating every
 * onHit, onMiss, then, punish and guardBreak that names it. Java runs static initialisers in
 * textual order, so every kit field exists before NAMED and the static block read them. The static
 * block indexes the eleven generic kits into ALL and groups kits into SQUADS, and byId normalises
 * a caller's id and searches ALL, then NAMED.
 */
package net.mcreator.bleachcraft.story.npc.human;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.registry.BleachItems;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The Quincy roster, split in two: a <b>generic tier</b> of typed soldiers
 * that arrive in squads (Soldat, Jagdarmee, Echt, Ginto, Shadow, Kirchenlied),
 * and the <b>named</b> tier - Uryu Ishida, the last Quincy, a boss whose
 * {@code Quincy: Letzt Stil} is one of its {@link ShinigamiKit.Phase}s.
 *
 * <p>Damage tells ride the same {@link ShinigamiKit.Tell} shapes as the rest
 * of the game.</p>
 */
public final class QuincyKits {
    /**
     * The class only holds static kits, maps and one lookup method, and this private constructor
     * keeps callers from creating an instance.
     */
    private QuincyKits() {
    }

    // ==========================================================================
    // Shared move geometry.
    // ==========================================================================
    static final double PFEIL_STURM_HALF = 0.95;
    /**
     * Pairs with PFEIL_STURM_HALF just above as the two numbers of the LANE tell for pfeil_sturm,
     * used by ECHT_ARCHER, JAGDARMEE_HUNTER, JAGDARMEE_OFFICER and URYU_BOSS. Those kits give the
     * move an upper range bound of 26 or 28, so the 30.0 length exceeds it by 4 or 2. Changing
     * either value changes the move in all four kits at once; in URYU_BOSS the move carries
     * phase(1), and in JAGDARMEE_OFFICER it is the LOW_HEALTH move.
     */
    static final double PFEIL_STURM_LENGTH = 30.0;
    /**
     * Half value of the LANE tell for licht_regen, shared by ECHT_ARCHER, ECHT_ELDER and
     * URYU_BOSS. Each of them passes it first, then LICHT_REGEN_LENGTH, then TELL, and tags the
     * move RANGED and armored.
     */
    static final double LICHT_REGEN_HALF = 0.90;
    /**
     * licht_regen is given range(0, 5) in the two Echt kits and range(0, 6) in URYU_BOSS, so the
     * 7.0 length exceeds the upper range bound by 2 and by 1. The licht_regen_escape entries name
     * licht_regen as their second argument under ESCAPE with range(0, 4), and they make no tell
     * call of their own.
     */
    static final double LICHT_REGEN_LENGTH = 7.0;
    /**
     * Reach of the CONE tell for seele_schneider in SEELE_DUELIST, JAGDARMEE_VANGUARD,
     * JAGDARMEE_OFFICER and URYU_BOSS. Each of them picks the move at range(1.5, 4.5), so 6.0 lies
     * 1.5 past the far bound. The seele_counter entries name seele_schneider as their second
     * argument and make no tell call.
     */
    static final double SEELE_REACH = 6.0;
    /**
     * Second number of the same CONE tell, always passed right after SEELE_REACH. Every CONE tell
     * in this class uses exactly this pair, so these two constants alone set the seele_schneider
     * cone for every kit that has it.
     */
    static final double SEELE_HALF_ANGLE = 45.0;
    /**
     * Radius of the CIRCLE_TARGET tell for heizen in GINTO_ALCHEMIST, KIRCHENLIED_CANTOR,
     * ECHT_ELDER and URYU_BOSS, each picking it at range(4, 16). Like every circle tell here, the
     * second number passed after the radius is 0. GINTO_ALCHEMIST and ECHT_ELDER reach heizen as a
     * gritz onHit follow-up and also list it under punish.
     */
    static final double HEIZEN_RADIUS = 1.8;
    /**
     * Radius for sprenger in GINTO_ALCHEMIST, ECHT_ELDER and URYU_BOSS, where it is picked at
     * range(5, 16) and tagged AREA and BREAKER, and all three kits name it in guardBreak. At 4.5
     * it ties GELDSCHRANK_RADIUS as the largest named circle radius here; KIRCHENLIED_CANTOR's
     * sankt_bogen passes a literal 5.0 instead.
     */
    static final double SPRENGER_RADIUS = 4.5;
    /**
     * Radius for gritz, the smallest circle here, used at range(4, 22) by GINTO_ALCHEMIST,
     * JAGDARMEE_HUNTER, JAGDARMEE_OFFICER, ECHT_ELDER and URYU_BOSS. In the four generic kits
     * gritz is the OPENER and its onHit names the follow-ups: heizen or sprenger for the Ginto and
     * Elder kits, geldschrank or charged_shot for the hunter, geldschrank or arrow_fan for the
     * officer. URYU_BOSS lists it with no use(...) call.
     */
    static final double GRITZ_RADIUS = 1.0;
    /**
     * Radius for geldschrank in SEELE_DUELIST, GINTO_ALCHEMIST, JAGDARMEE_HUNTER,
     * JAGDARMEE_OFFICER and URYU_BOSS. All share an upper range bound of 22, and the lower bound
     * is 6 except in the officer (4) and the boss (5). The officer gives it FOLLOW_UP use and no
     * weight. The boss reaches it through seele_out's then("geldschrank") after a seele hit.
     */
    static final double GELDSCHRANK_RADIUS = 4.5;
    /**
     * Radius for qual_kreis. Only KIRCHENLIED_CANTOR uses it, picking the move at range(6, 24)
     * with the BIND tag and onHit("chain").
     */
    static final double QUAL_KREIS_RADIUS = 1.9;
    /**
     * Radius for sankt_zwinger, the only CIRCLE_SELF tell here, used only by KIRCHENLIED_CANTOR.
     * That move is picked at range(3, 9.5), so the 10.0 circle is 0.5 wider than the farthest
     * distance at which it is chosen.
     */
    static final double ZWINGER_RADIUS = 10.0;
    /**
     * Last argument of every tell call that uses the shared constants, and also of sankt_bogen's
     * literal 5.0 circle. Only URYU_BOSS's letzt_arrow and final_arrow pass values of their own,
     * 12 and 30, along with their own lane numbers of 2.5 by 46 and 3.0 by 46. Changing TELL
     * therefore changes every other tell in the file at once.
     */
    static final int TELL = 10;

    // ==========================================================================
    // Generic tier.
    // ==========================================================================

    /** Soldat archer - the Holy Soldiers' basic bow, holds a line at range. */
    public static final ShinigamiKit SOLDAT_ARCHER = ShinigamiKit
            .kit("soldat_archer", "Soldat Archer", 0, "Soldat")
            .quincy("Soldat", ShinigamiKit.Quincy.Weapon.BOW)
            .summary("A Holy Soldier with the basic bow: holds a line at 10-16 blocks, looses short volleys "
                    + "and a charged Heilig Pfeil, Hirenkyaku-hops out when you close in and sidesteps your "
                    + "shots. Weak alone; Soldat volleys land together.")
            .palette(0x8FC4FF)
            .body(70, 0.28, 0.2, 26).band(10, 16).chain(2, 3, 24, 36, 3.4f).guard(0, 0, 0).flash(0.2, 0.0, 60)
            .pressure(3).tempo(28, 44, 6).kidoCooldowns(1.0).lowHealth(0.35)
            .moves(
                    ShinigamiKit.move("charged_shot").range(8, 26).weight(3).chant(18).armored()
                            .onHit("chain").onMiss("hirenkyaku_out"),
                    ShinigamiKit.move("hirenkyaku_dodge").use(ShinigamiKit.Use.GUARD_RANGED)
                            .range(0, 40).cooldown(50),
                    ShinigamiKit.move("hirenkyaku_escape", "hirenkyaku_out").use(ShinigamiKit.Use.ESCAPE)
                            .range(0, 14).then("charged_shot", "chain"))
            .punish("charged_shot", "chain")
            .build();

    /** Soldat swordsman - Licht Schild bully, heavy chain finisher. */
    public static final ShinigamiKit SOLDAT_SWORDSMAN = ShinigamiKit
            .kit("soldat_swordsman", "Soldat Swordsman", 0, "Soldat")
            .quincy("Soldat", ShinigamiKit.Quincy.Weapon.KATANA)
            .summary("A Holy Soldier with the long katana: rushes in behind Licht Schild (the shield negates "
                    + "your blows from the front, then slams), cuts in chains, flanks with Hirenkyaku. "
                    + "Breaks a combo with a Hirenkyaku breakaway.")
            .palette(0x8FC4FF)
            .body(80, 0.30, 0.35, 22).band(0, 3).chain(2, 4, 14, 24, 4.5f).guard(0.4, 0.5, 0.2).flash(0.5, 0.15, 70)
            .pressure(3).tempo(28, 44, 5).kidoCooldowns(1.0).lowHealth(0.4)
            .moves(
                    ShinigamiKit.move("licht_schild").range(4, 12).weight(3).armored()
                            .tags(ShinigamiKit.Tag.CLOSER).onHit("chain").onMiss("hirenkyaku_in"),
                    ShinigamiKit.move("hirenkyaku_behind").range(3, 12).weight(1).cooldown(80)
                            .tags(ShinigamiKit.Tag.BREAKER).then("chain"),
                    ShinigamiKit.move("hirenkyaku_escape", "hirenkyaku_out").use(ShinigamiKit.Use.ESCAPE)
                            .range(0, 12).then("licht_schild"))
            .punish("chain", "licht_schild").guardBreak("hirenkyaku_behind")
            .build();

    /** Echt archer - Heilig Geschoss opener, Pfeil Sturm binds. */
    public static final ShinigamiKit ECHT_ARCHER = ShinigamiKit
            .kit("echt_archer", "Echt Archer", 0, "Echt")
            .quincy("Archer", ShinigamiKit.Quincy.Weapon.SPIDERWEB_BOW)
            .summary("A master archer at 12-20 blocks: Heilig Geschoss orbs first (every arrow that lands "
                    + "sends one), rapid volleys, Pfeil Sturm (the giant arrow binds you, then eight "
                    + "Hirenkyaku blinks of arrows), a charged shot on a held target, and Licht Regen when "
                    + "you rush it (it meets you, flips away and rains arrows). Sidesteps your shots; "
                    + "Hirenkyaku out.")
            .palette(0x9FD8FF)
            .body(88, 0.29, 0.2, 30).band(12, 20).chain(3, 4, 18, 28, 3.8f).guard(0, 0, 0).flash(0.25, 0.0, 50)
            .pressure(3).tempo(28, 44, 5).kidoCooldowns(1.0).lowHealth(0.4)
            .moves(
                    ShinigamiKit.move("heilig_geschoss").use(ShinigamiKit.Use.OPENER).range(6, 30).weight(3),
                    ShinigamiKit.move("pfeil_sturm").tell(ShinigamiKit.Tell.Shape.LANE, PFEIL_STURM_HALF,
                                    PFEIL_STURM_LENGTH, TELL).range(8, 28).weight(3).armored()
                            .tags(ShinigamiKit.Tag.BIND).onHit("chain").onMiss("hirenkyaku_out"),
                    ShinigamiKit.move("charged_shot").range(10, 30).weight(2).chant(14).armored()
                            .tags(ShinigamiKit.Tag.RANGED).onHit("chain"),
                    ShinigamiKit.move("licht_regen").tell(ShinigamiKit.Tell.Shape.LANE, LICHT_REGEN_HALF,
                                    LICHT_REGEN_LENGTH, TELL).range(0, 5).weight(3).armored()
                            .tags(ShinigamiKit.Tag.RANGED),
                    ShinigamiKit.move("hirenkyaku_dodge").use(ShinigamiKit.Use.GUARD_RANGED)
                            .range(0, 40).cooldown(45),
                    ShinigamiKit.move("hirenkyaku_escape", "hirenkyaku_out").use(ShinigamiKit.Use.ESCAPE)
                            .range(0, 14).then("charged_shot", "chain"),
                    ShinigamiKit.move("licht_regen_escape", "licht_regen").use(ShinigamiKit.Use.ESCAPE)
                            .range(0, 4))
            .punish("charged_shot", "pfeil_sturm", "chain")
            .build();

    /** Seele Schneider duellist - Wolke in, Geldschrank to catch. */
    public static final ShinigamiKit SEELE_DUELIST = ShinigamiKit
            .kit("seele_duelist", "Seele Schneider Duellist", 0, "Gemischt")
            .quincy("Seele Schneider", ShinigamiKit.Quincy.Weapon.SWORD)
            .summary("A Quincy swordsman at 2-6 blocks: dashes in with the Seele Schneider (it drinks your "
                    + "Reishi), Hirenkyaku behind you for the next cut, Wolke flings you onto its blade "
                    + "when you hang back, and Geldschrank (the blade fired as an arrow, a cage that "
                    + "implodes) to finish.")
            .palette(0x7FE0FF)
            .body(95, 0.31, 0.35, 24).band(2, 6).chain(2, 3, 16, 26, 5.0f).guard(0.45, 0.6, 0.35).flash(0.45, 0.35, 55)
            .pressure(3).tempo(28, 44, 5).kidoCooldowns(1.0).lowHealth(0.4)
            .moves(
                    ShinigamiKit.move("seele_schneider").tell(ShinigamiKit.Tell.Shape.CONE, SEELE_REACH,
                                    SEELE_HALF_ANGLE, TELL).range(1.5, 4.5).weight(3).armored()
                            .onHit("hirenkyaku_behind", "chain").onMiss("wolke"),
                    ShinigamiKit.move("seele_counter", "seele_schneider").use(ShinigamiKit.Use.GUARD_MELEE)
                            .range(0, 3.5).armored().tags(ShinigamiKit.Tag.COUNTER).onHit("chain"),
                    ShinigamiKit.move("wolke").range(4.5, 13).weight(2).tags(ShinigamiKit.Tag.CLOSER)
                            .onHit("chain"),
                    ShinigamiKit.move("hirenkyaku_behind").range(3, 12).weight(2).cooldown(70)
                            .tags(ShinigamiKit.Tag.BREAKER).then("seele_schneider", "chain"),
                    ShinigamiKit.move("geldschrank").tell(ShinigamiKit.Tell.Shape.CIRCLE_TARGET,
                                    GELDSCHRANK_RADIUS, 0, TELL).range(6, 22).weight(1).armored()
                            .tags(ShinigamiKit.Tag.BIND),
                    ShinigamiKit.move("hirenkyaku_escape", "hirenkyaku_out").use(ShinigamiKit.Use.ESCAPE)
                            .range(0, 12).then("wolke"))
            .punish("geldschrank", "seele_schneider", "chain").guardBreak("hirenkyaku_behind", "wolke")
            .build();

    /** Ginto alchemist - Gritz/Heizen/Sprenger pressure, Ransotengai escapes. */
    public static final ShinigamiKit GINTO_ALCHEMIST = ShinigamiKit
            .kit("ginto_alchemist", "Ginto Alchemist", 0, "Gemischt")
            .quincy("Ginto", ShinigamiKit.Quincy.Weapon.BOW)
            .summary("A Ginto caster at 8-14 blocks: opens with Gritz (a tube that seals you in a coffin), "
                    + "then Heizen's silver block onto the coffin or Sprenger's pentagon round it. Heizen's "
                    + "chant is its opening; Sprenger when you turtle; Geldschrank's cage. Ransotengai when "
                    + "rooted.")
            .palette(0xC8E4FF)
            .body(80, 0.28, 0.2, 28).band(8, 14).chain(1, 2, 30, 44, 3.2f).guard(0, 0, 0).flash(0.1, 0.0, 60)
            .pressure(3).tempo(28, 44, 5).kidoCooldowns(1.0).lowHealth(0.45)
            .moves(
                    ShinigamiKit.move("gritz").tell(ShinigamiKit.Tell.Shape.CIRCLE_TARGET, GRITZ_RADIUS,
                                    0, TELL).use(ShinigamiKit.Use.OPENER).range(4, 22).weight(3)
                            .tags(ShinigamiKit.Tag.BIND).onHit("heizen", "sprenger").onMiss("chain"),
                    ShinigamiKit.move("heizen").tell(ShinigamiKit.Tell.Shape.CIRCLE_TARGET, HEIZEN_RADIUS,
                                    0, TELL).range(4, 16).weight(3).tags(ShinigamiKit.Tag.RANGED),
                    ShinigamiKit.move("sprenger").tell(ShinigamiKit.Tell.Shape.CIRCLE_TARGET, SPRENGER_RADIUS,
                                    0, TELL).range(5, 16).weight(2).armored()
                            .tags(ShinigamiKit.Tag.AREA, ShinigamiKit.Tag.BREAKER),
                    ShinigamiKit.move("geldschrank").tell(ShinigamiKit.Tell.Shape.CIRCLE_TARGET,
                                    GELDSCHRANK_RADIUS, 0, TELL).range(6, 22).weight(2).armored()
                            .tags(ShinigamiKit.Tag.BIND),
                    ShinigamiKit.move("ransotengai").use(ShinigamiKit.Use.UNBIND).range(0, 40),
                    ShinigamiKit.move("hirenkyaku_dodge").use(ShinigamiKit.Use.GUARD_RANGED)
                            .range(0, 40).cooldown(60),
                    ShinigamiKit.move("hirenkyaku_escape", "hirenkyaku_out").use(ShinigamiKit.Use.ESCAPE)
                            .range(0, 12).then("heizen"))
            .punish("heizen", "sprenger", "chain").guardBreak("sprenger")
            .build();

    /** Jagdarmee hunter - the anti-Arrancar specialist (binds, then executes). */
    public static final ShinigamiKit JAGDARMEE_HUNTER = ShinigamiKit
            .kit("jagdarmee_hunter", "Jagdarmee Hunter", 0, "Jagdarmee")
            .quincy("Hunter", ShinigamiKit.Quincy.Weapon.BOW)
            .summary("A hunter of the Hunting Army at 6-12 blocks: Gritz first (then Geldschrank's cage or "
                    + "a charged shot while you are held, its party punishing), Pfeil Sturm's binding "
                    + "barrage, Hirenkyaku after you when you run. Binds first against Arrancar and Hollows.")
            .palette(0x6FB0FF)
            .body(90, 0.30, 0.25, 30).band(6, 12).chain(2, 3, 26, 40, 3.6f).guard(0, 0, 0).flash(0.4, 0.1, 90)
            .pressure(3).tempo(36, 56, 6).kidoCooldowns(1.0).lowHealth(0.4)
            .moves(
                    ShinigamiKit.move("gritz").tell(ShinigamiKit.Tell.Shape.CIRCLE_TARGET, GRITZ_RADIUS,
                                    0, TELL).use(ShinigamiKit.Use.OPENER).range(4, 22).weight(3)
                            .tags(ShinigamiKit.Tag.BIND).onHit("geldschrank", "charged_shot")
                            .onMiss("charged_shot"),
                    ShinigamiKit.move("geldschrank").tell(ShinigamiKit.Tell.Shape.CIRCLE_TARGET,
                                    GELDSCHRANK_RADIUS, 0, TELL).range(6, 22).weight(1).armored()
                            .tags(ShinigamiKit.Tag.BIND),
                    ShinigamiKit.move("pfeil_sturm").tell(ShinigamiKit.Tell.Shape.LANE, PFEIL_STURM_HALF,
                                    PFEIL_STURM_LENGTH, TELL).range(8, 26).weight(2).armored()
                            .tags(ShinigamiKit.Tag.BIND).onHit("chain").onMiss("hirenkyaku_in"),
                    ShinigamiKit.move("charged_shot").range(6, 26).weight(2).chant(14).armored()
                            .cooldown(160).onHit("chain"),
                    ShinigamiKit.move("hirenkyaku_dodge").use(ShinigamiKit.Use.GUARD_RANGED)
                            .range(0, 40).cooldown(80),
                    ShinigamiKit.move("hirenkyaku_escape", "hirenkyaku_out").use(ShinigamiKit.Use.ESCAPE)
                            .range(0, 14).then("charged_shot"))
            .punish("charged_shot", "geldschrank", "chain")
            .build();

    /** Jagdarmee vanguard - close-quarters Quincy sword fighter. */
    public static final ShinigamiKit JAGDARMEE_VANGUARD = ShinigamiKit
            .kit("jagdarmee_vanguard", "Jagdarmee Vanguard", 0, "Jagdarmee")
            .quincy("Vanguard", ShinigamiKit.Quincy.Weapon.SWORD)
            .summary("A close fighter with the Quincy sword: Licht Schild rushes through your blows into a "
                    + "slam, long chains, the Seele Schneider cut; it takes your swing under armour and "
                    + "answers point-blank (Masaki's bait). Ransotengai when rooted.")
            .palette(0x5FA0FF)
            .body(110, 0.31, 0.5, 22).band(0, 3).chain(3, 4, 12, 22, 5.0f).guard(0.4, 0.55, 0.35).flash(0.5, 0.2, 60)
            .pressure(4).tempo(28, 44, 4).kidoCooldowns(1.0).lowHealth(0.45)
            .moves(
                    ShinigamiKit.move("licht_schild").range(4, 14).weight(3).armored()
                            .tags(ShinigamiKit.Tag.CLOSER).onHit("chain").onMiss("hirenkyaku_in"),
                    ShinigamiKit.move("seele_schneider").tell(ShinigamiKit.Tell.Shape.CONE, SEELE_REACH,
                                    SEELE_HALF_ANGLE, TELL).range(1.5, 4.5).weight(2).armored().onHit("chain"),
                    ShinigamiKit.move("point_blank").use(ShinigamiKit.Use.GUARD_MELEE).range(0, 3.5).armored()
                            .tags(ShinigamiKit.Tag.COUNTER).onHit("chain"),
                    ShinigamiKit.move("hirenkyaku_behind").range(3, 12).weight(1).cooldown(90)
                            .tags(ShinigamiKit.Tag.BREAKER).then("chain"),
                    ShinigamiKit.move("ransotengai").use(ShinigamiKit.Use.UNBIND).range(0, 40),
                    ShinigamiKit.move("hirenkyaku_escape", "hirenkyaku_out").use(ShinigamiKit.Use.ESCAPE)
                            .range(0, 12).then("licht_schild"))
            .punish("chain", "seele_schneider").guardBreak("hirenkyaku_behind", "licht_schild")
            .build();

    /** Shadow marksman - Schatten stealth, low-health Shadow squads. */
    public static final ShinigamiKit SHADOW_MARKSMAN = ShinigamiKit
            .kit("shadow_marksman", "Shadow Marksman", 0, "Jagdarmee")
            .quincy("Shadow", ShinigamiKit.Quincy.Weapon.CROSSBOW)
            .summary("A crossbow marksman at 5-10 blocks: rapid volleys, Hirenkyaku in for a point-blank "
                    + "shot and out again, Schatten (it sinks into the shadows and emerges behind you, a "
                    + "stab and a kick). At low health it opens a Shadow gate and two Soldat step out.")
            .palette(0x6F7FD0)
            .body(85, 0.31, 0.25, 26).band(5, 10).chain(3, 5, 16, 26, 3.4f).guard(0, 0, 0).flash(0.5, 0.3, 45)
            .pressure(3).tempo(28, 44, 4).kidoCooldowns(1.0).lowHealth(0.3)
            .moves(
                    ShinigamiKit.move("schatten").use(ShinigamiKit.Use.OPENER).range(4, 14).weight(2)
                            .armored().tags(ShinigamiKit.Tag.BREAKER).then("chain"),
                    ShinigamiKit.move("blitz", "hirenkyaku_in").range(6, 16).weight(2)
                            .tags(ShinigamiKit.Tag.CLOSER).then("point_blank"),
                    ShinigamiKit.move("point_blank").range(0, 4).weight(2).armored().onHit("hirenkyaku_out"),
                    ShinigamiKit.move("hirenkyaku_dodge").use(ShinigamiKit.Use.GUARD_RANGED)
                            .range(0, 40).cooldown(45),
                    ShinigamiKit.move("schatten_escape", "schatten").use(ShinigamiKit.Use.ESCAPE).range(0, 12),
                    ShinigamiKit.move("hirenkyaku_escape", "hirenkyaku_out").use(ShinigamiKit.Use.ESCAPE)
                            .range(0, 12).then("chain"),
                    ShinigamiKit.move("shadow_gate").use(ShinigamiKit.Use.LOW_HEALTH).range(0, 40))
            .punish("point_blank", "chain").guardBreak("schatten")
            .build();

    /** Kirchenlied cantor - rite casting, Sankt Zwinger, Qual Kreis, Sankt Bogen. */
    public static final ShinigamiKit KIRCHENLIED_CANTOR = ShinigamiKit
            .kit("kirchenlied_cantor", "Kirchenlied Cantor", 0, "Jagdarmee")
            .quincy("Kirchenlied", ShinigamiKit.Quincy.Weapon.LONGBOW)
            .summary("A rite-caster at 10-18 blocks: Heilig Geschoss first, Kirchenlied: Sankt Zwinger when "
                    + "you close in (the ward strikes you every 3 s and shields its allies), Qual Kreis' "
                    + "pillars bind you and fire, and Sankt Bogen's six giant arrows told on the ground in "
                    + "red. Schatten away.")
            .palette(0xDDEEFF)
            .body(95, 0.28, 0.25, 30).band(10, 18).chain(2, 3, 24, 36, 3.6f).guard(0, 0, 0).flash(0.1, 0.0, 60)
            .pressure(3).tempo(28, 44, 6).kidoCooldowns(1.0).lowHealth(0.4)
            .moves(
                    ShinigamiKit.move("heilig_geschoss").use(ShinigamiKit.Use.OPENER).range(6, 30).weight(2),
                    ShinigamiKit.move("sankt_zwinger").tell(ShinigamiKit.Tell.Shape.CIRCLE_SELF,
                                    ZWINGER_RADIUS, 0, TELL).range(3, 9.5).weight(3).armored()
                            .tags(ShinigamiKit.Tag.AREA),
                    ShinigamiKit.move("qual_kreis").tell(ShinigamiKit.Tell.Shape.CIRCLE_TARGET,
                                    QUAL_KREIS_RADIUS, 0, TELL).range(6, 24).weight(3).armored()
                            .tags(ShinigamiKit.Tag.BIND).onHit("chain"),
                    ShinigamiKit.move("sankt_bogen").range(8, 30).weight(2)
                            .tell(ShinigamiKit.Tell.Shape.CIRCLE_TARGET, 5.0, 0, TELL)
                            .tags(ShinigamiKit.Tag.AREA),
                    ShinigamiKit.move("heizen").tell(ShinigamiKit.Tell.Shape.CIRCLE_TARGET,
                                    HEIZEN_RADIUS, 0, TELL).range(4, 16).weight(1),
                    ShinigamiKit.move("charged_shot").range(8, 26).weight(1).chant(16).armored(),
                    ShinigamiKit.move("hirenkyaku_dodge").use(ShinigamiKit.Use.GUARD_RANGED)
                            .range(0, 40).cooldown(60),
                    ShinigamiKit.move("schatten_escape", "schatten").use(ShinigamiKit.Use.ESCAPE).range(0, 12),
                    ShinigamiKit.move("hirenkyaku_escape", "hirenkyaku_out").use(ShinigamiKit.Use.ESCAPE)
                            .range(0, 12).then("heizen"))
            .punish("heizen", "charged_shot", "chain")
            .build();

    /** Jagdarmee officer - the squad captain: sword chains, arrow fan, Gritz into Geldschrank. */
    public static final ShinigamiKit JAGDARMEE_OFFICER = ShinigamiKit
            .kit("jagdarmee_officer", "Jagdarmee Officer", 0, "Jagdarmee")
            .quincy("Hunter", ShinigamiKit.Quincy.Weapon.SWORD)
            .summary("A Hunting Army officer at 2-10 blocks, deciding fastest: the Quincy sword's chains, a "
                    + "six-arrow fan fired from the blade, Hirenkyaku behind you unseen, Gritz into "
                    + "Geldschrank (the captain's capture), a Seele Schneider counter, Ransotengai when "
                    + "rooted, Pfeil Sturm when losing.")
            .palette(0x4F90FF)
            .body(150, 0.31, 0.5, 30).band(2, 10).chain(3, 4, 12, 20, 5.5f).guard(0.55, 0.7, 0.4).flash(0.5, 0.35, 50)
            .pressure(3).tempo(28, 44, 3).kidoCooldowns(1.0).lowHealth(0.4)
            .moves(
                    ShinigamiKit.move("gritz").tell(ShinigamiKit.Tell.Shape.CIRCLE_TARGET, GRITZ_RADIUS,
                                    0, TELL).use(ShinigamiKit.Use.OPENER).range(4, 22).weight(2)
                            .tags(ShinigamiKit.Tag.BIND).onHit("geldschrank", "arrow_fan").onMiss("arrow_fan"),
                    ShinigamiKit.move("arrow_fan").range(5, 18).weight(3).armored()
                            .tags(ShinigamiKit.Tag.RANGED).onHit("hirenkyaku_behind", "chain"),
                    ShinigamiKit.move("geldschrank").tell(ShinigamiKit.Tell.Shape.CIRCLE_TARGET,
                                    GELDSCHRANK_RADIUS, 0, TELL).use(ShinigamiKit.Use.FOLLOW_UP)
                            .range(4, 22).armored(),
                    ShinigamiKit.move("hirenkyaku_behind").range(3, 12).weight(2).cooldown(70)
                            .tags(ShinigamiKit.Tag.BREAKER).then("chain"),
                    ShinigamiKit.move("seele_schneider").tell(ShinigamiKit.Tell.Shape.CONE, SEELE_REACH,
                                    SEELE_HALF_ANGLE, TELL).range(1.5, 4.5).weight(2).armored().onHit("chain"),
                    ShinigamiKit.move("seele_counter", "seele_schneider").use(ShinigamiKit.Use.GUARD_MELEE)
                            .range(0, 3.5).armored().tags(ShinigamiKit.Tag.COUNTER).onHit("chain"),
                    ShinigamiKit.move("pfeil_sturm").tell(ShinigamiKit.Tell.Shape.LANE, PFEIL_STURM_HALF,
                                    PFEIL_STURM_LENGTH, TELL).use(ShinigamiKit.Use.LOW_HEALTH)
                            .range(8, 26).armored(),
                    ShinigamiKit.move("ransotengai").use(ShinigamiKit.Use.UNBIND).range(0, 40),
                    ShinigamiKit.move("hirenkyaku_escape", "hirenkyaku_out").use(ShinigamiKit.Use.ESCAPE)
                            .range(0, 12).then("arrow_fan"),
                    ShinigamiKit.move("schatten_escape", "schatten").use(ShinigamiKit.Use.ESCAPE).range(0, 12))
            .punish("geldschrank", "arrow_fan", "chain").guardBreak("hirenkyaku_behind", "gritz")
            .build();

    /** Echt elder - slow Ginto caster; Ransotengai when rooted and again when losing. */
    public static final ShinigamiKit ECHT_ELDER = ShinigamiKit
            .kit("echt_elder", "Echt Elder", 0, "Echt")
            .quincy("Elder", ShinigamiKit.Quincy.Weapon.BOW)
            .summary("A traditionalist master at 8-16 blocks: Klavier's rapid one-handed volleys, Gritz into "
                    + "Heizen or Sprenger, Licht Regen when you rush it, a charged shot; Ransotengai the "
                    + "moment it is rooted, and again when it is losing (its threads move a body that "
                    + "should have fallen).")
            .palette(0xE0ECFF)
            .body(120, 0.27, 0.35, 30).band(8, 16).chain(3, 5, 20, 30, 3.8f).guard(0, 0, 0).flash(0.2, 0.0, 55)
            .pressure(4).tempo(28, 44, 5).kidoCooldowns(1.0).lowHealth(0.4)
            .moves(
                    ShinigamiKit.move("gritz").tell(ShinigamiKit.Tell.Shape.CIRCLE_TARGET, GRITZ_RADIUS,
                                    0, TELL).use(ShinigamiKit.Use.OPENER).range(4, 22).weight(2)
                            .tags(ShinigamiKit.Tag.BIND).onHit("heizen", "sprenger").onMiss("chain"),
                    ShinigamiKit.move("heizen").tell(ShinigamiKit.Tell.Shape.CIRCLE_TARGET, HEIZEN_RADIUS,
                                    0, TELL).range(4, 16).weight(2),
                    ShinigamiKit.move("sprenger").tell(ShinigamiKit.Tell.Shape.CIRCLE_TARGET, SPRENGER_RADIUS,
                                    0, TELL).range(5, 16).weight(2).armored()
                            .tags(ShinigamiKit.Tag.AREA, ShinigamiKit.Tag.BREAKER),
                    ShinigamiKit.move("licht_regen").tell(ShinigamiKit.Tell.Shape.LANE, LICHT_REGEN_HALF,
                                    LICHT_REGEN_LENGTH, TELL).range(0, 5).weight(3).armored()
                            .tags(ShinigamiKit.Tag.RANGED),
                    ShinigamiKit.move("charged_shot").range(8, 26).weight(2).chant(12).armored().onHit("chain"),
                    ShinigamiKit.move("ransotengai").use(ShinigamiKit.Use.UNBIND).range(0, 40),
                    ShinigamiKit.move("ransotengai_rally", "ransotengai").use(ShinigamiKit.Use.LOW_HEALTH)
                            .range(0, 40),
                    ShinigamiKit.move("hirenkyaku_dodge").use(ShinigamiKit.Use.GUARD_RANGED)
                            .range(0, 40).cooldown(55),
                    ShinigamiKit.move("hirenkyaku_escape", "hirenkyaku_out").use(ShinigamiKit.Use.ESCAPE)
                            .range(0, 12).then("charged_shot"))
            .punish("charged_shot", "heizen", "chain").guardBreak("sprenger")
            .build();

    // ==========================================================================
    // Named tier - Uryu Ishida, the last Quincy.
    // ==========================================================================

    /**
     * Uryu Ishida as a boss: Hirenkyaku blinks into point-blank arrows, the
     * Seele Schneider cut followed by Geldschrank, Gritz into Sprenger or
     * Heizen; Quincy: Letzt Stil at 50% health unlocks the phase-1 moves, and
     * one last arrow at 12%.
     */
    public static final ShinigamiKit URYU_BOSS = ShinigamiKit
            .kit("uryu_boss", "The Last Quincy", 0, "Echt")
            .quincy("Ishida", ShinigamiKit.Quincy.Weapon.SPIDERWEB_BOW)
            .summary("Uryu Ishida: a calm sniper at 11-19 blocks with Ginrei Kojaku - Hirenkyaku beside or "
                    + "behind you for a point-blank arrow, volleys, a charged shot, Licht Regen when you "
                    + "rush him, the Seele Schneider cut and the blade fired after you (Geldschrank), Gritz "
                    + "into Sprenger or Heizen, Ransotengai when pinned. At 50% \"Quincy: Letzt Stil\", "
                    + "healed full: arrows doubled, Hirenkyaku twice as quick, the charged arrow told as a "
                    + "red lane, Pfeil Sturm; it burns out after 3 minutes and leaves him open. At 12% one "
                    + "last arrow.")
            .named("Uryu", "Ishida", "", NamedFighters.URYU_LOOK,
                    () -> new ItemStack(BleachItems.BOW_SPIRIT_SPIDERWEB.get()))
            .boss("bossbar.bleachcraft.captain.last_quincy",
                    new ShinigamiKit.Phase(0.50, "letzt_stil", "Forgive me, Grandfather.", 0.80, 1.0, "letzt_blink", true),
                    new ShinigamiKit.Phase(0.30, "", "I won't miss again.", 0.85, 1.1, "pfeil_sturm"),
                    new ShinigamiKit.Phase(0.12, "", "It's over.", 0.80, 1.15, "final_arrow"))
            .palette(0x8FD0FF).body(460, 0.31, 0.5, 34).band(11, 19).chain(3, 5, 14, 22, 3.6f).guard(0, 0, 0)
            .flash(0.35, 0.45, 40)
            .pressure(4).tempo(16, 28, 3).kidoCooldowns(0.45).lowHealth(0.3).adaptation(1.1, 0.75)
            .moves(
                    ShinigamiKit.move("blink_shot", "hirenkyaku_behind").use(ShinigamiKit.Use.OPENER)
                            .range(3, 16).weight(2).cooldown(70)
                            .tags(ShinigamiKit.Tag.BREAKER, ShinigamiKit.Tag.CLOSER)
                            .then("point_blank", "chain"),
                    ShinigamiKit.move("point_blank").use(ShinigamiKit.Use.FOLLOW_UP).range(0, 5).armored()
                            .onHit("hirenkyaku_out"),
                    ShinigamiKit.move("charged_shot").range(10, 30).weight(2).chant(12).armored()
                            .tags(ShinigamiKit.Tag.RANGED).onHit("chain"),
                    ShinigamiKit.move("licht_regen").tell(ShinigamiKit.Tell.Shape.LANE, LICHT_REGEN_HALF,
                                    LICHT_REGEN_LENGTH, TELL).range(0, 6).weight(3).armored()
                            .tags(ShinigamiKit.Tag.RANGED),
                    ShinigamiKit.move("seele_schneider").tell(ShinigamiKit.Tell.Shape.CONE, SEELE_REACH,
                                    SEELE_HALF_ANGLE, TELL).range(1.5, 4.5).weight(2).armored()
                            .onHit("seele_out").onMiss("hirenkyaku_out"),
                    ShinigamiKit.move("seele_counter", "seele_schneider").use(ShinigamiKit.Use.GUARD_MELEE)
                            .range(0, 3.5).armored().tags(ShinigamiKit.Tag.COUNTER).onHit("seele_out"),
                    ShinigamiKit.move("seele_flank", "hirenkyaku_behind").range(3, 12).weight(1).cooldown(90)
                            .tags(ShinigamiKit.Tag.BREAKER).then("seele_schneider"),
                    ShinigamiKit.move("seele_out", "hirenkyaku_out").use(ShinigamiKit.Use.FOLLOW_UP)
                            .range(0, 30).then("geldschrank"),
                    ShinigamiKit.move("geldschrank").tell(ShinigamiKit.Tell.Shape.CIRCLE_TARGET,
                                    GELDSCHRANK_RADIUS, 0, TELL).range(5, 22).weight(1).armored()
                            .tags(ShinigamiKit.Tag.BIND),
                    ShinigamiKit.move("gritz").tell(ShinigamiKit.Tell.Shape.CIRCLE_TARGET, GRITZ_RADIUS,
                                    0, TELL).range(4, 22).weight(2).tags(ShinigamiKit.Tag.BIND)
                            .onHit("sprenger", "heizen").onMiss("chain"),
                    ShinigamiKit.move("sprenger").tell(ShinigamiKit.Tell.Shape.CIRCLE_TARGET, SPRENGER_RADIUS,
                                    0, TELL).range(5, 16).weight(2).armored()
                            .tags(ShinigamiKit.Tag.AREA, ShinigamiKit.Tag.BREAKER),
                    ShinigamiKit.move("heizen").tell(ShinigamiKit.Tell.Shape.CIRCLE_TARGET, HEIZEN_RADIUS,
                                    0, TELL).range(4, 16).weight(1).tags(ShinigamiKit.Tag.RANGED),
                    ShinigamiKit.move("ransotengai").use(ShinigamiKit.Use.UNBIND).range(0, 40),
                    // Quincy: Letzt Stil moves (phase 1).
                    ShinigamiKit.move("letzt_blink", "hirenkyaku_behind").use(ShinigamiKit.Use.FOLLOW_UP)
                            .range(0, 30).phase(1).then("point_blank"),
                    ShinigamiKit.move("letzt_arrow", "letzt_stil_arrow").range(6, 40).weight(3)
                            .phase(1).cooldown(360)
                            .tell(ShinigamiKit.Tell.Shape.LANE, 2.5, 46, 12)
                            .tags(ShinigamiKit.Tag.RANGED, ShinigamiKit.Tag.AREA),
                    ShinigamiKit.move("pfeil_sturm").tell(ShinigamiKit.Tell.Shape.LANE, PFEIL_STURM_HALF,
                                    PFEIL_STURM_LENGTH, TELL).range(8, 28).weight(2).phase(1)
                            .armored().tags(ShinigamiKit.Tag.BIND).onHit("chain"),
                    // Phase 3 (12%): one last arrow.
                    ShinigamiKit.move("final_arrow", "letzt_stil_arrow").range(4, 40).weight(1).phase(3)
                            .cooldown(400)
                            .tell(ShinigamiKit.Tell.Shape.LANE, 3.0, 46, 30)
                            .tags(ShinigamiKit.Tag.AREA),
                    ShinigamiKit.move("ransotengai_rally", "ransotengai").use(ShinigamiKit.Use.LOW_HEALTH)
                            .range(0, 40),
                    ShinigamiKit.move("hirenkyaku_dodge").use(ShinigamiKit.Use.GUARD_RANGED)
                            .range(0, 40).cooldown(40),
                    ShinigamiKit.move("hirenkyaku_escape", "hirenkyaku_out").use(ShinigamiKit.Use.ESCAPE)
                            .range(0, 14).then("charged_shot", "chain"),
                    ShinigamiKit.move("licht_regen_escape", "licht_regen").use(ShinigamiKit.Use.ESCAPE)
                            .range(0, 4))
            .punish("charged_shot", "geldschrank", "sprenger", "chain")
            .guardBreak("blink_shot", "seele_flank", "sprenger")
            .build();

    // ==========================================================================
    // Lookup maps and squads.
    // ==========================================================================

    public static final Map<String, ShinigamiKit> ALL;

    /**
     * Holds only the boss kit, keyed by its id. Map.of gives an immutable map and throws on a null
     * key or value, so URYU_BOSS must already be built, and it is, because its field initialiser
     * comes first in textual order. Since NAMED is kept apart from ALL, the boss is in neither ALL
     * nor any squad, and byId reaches it only after ALL misses.
     */
    public static final Map<String, ShinigamiKit> NAMED =
            Map.of(URYU_BOSS.id(), URYU_BOSS);

    /**
     * Maps a squad key to an ordered member list, assigned once in the static block below. A kit
     * may appear more than once in a list (the "soldat" squad holds each Soldat kit twice), so a
     * list is a headcount and not a set.
     */
    public static final Map<String, List<ShinigamiKit>> SQUADS;

    static {
        // LinkedHashMap keeps insertion order, so iterating ALL yields the kits in the order
        // listed below rather than in hash order.
        Map<String, ShinigamiKit> all = new LinkedHashMap<>();
        // Lists the eleven generic kits. URYU_BOSS is not in this list, so ALL holds only the
        // generic tier. List.of throws on a null element, which would surface if a kit field were
        // read here before its own initialiser had run.
        for (ShinigamiKit kit : List.of(SOLDAT_ARCHER, SOLDAT_SWORDSMAN, ECHT_ARCHER, SEELE_DUELIST,
                GINTO_ALCHEMIST, JAGDARMEE_HUNTER, JAGDARMEE_VANGUARD, SHADOW_MARKSMAN,
                KIRCHENLIED_CANTOR, JAGDARMEE_OFFICER, ECHT_ELDER)) {
            // Keys each kit by kit.id(). put replaces the value on a repeated key, so two kits
            // sharing an id would leave only the later one in ALL, with no error. The ids passed
            // to kit(...) above are all different.
            all.put(kit.id(), kit);
        }
        // Wraps the local map read-only. Nothing else keeps the local reference after the block,
        // so ALL cannot change afterwards, and put or remove through it throws
        // UnsupportedOperationException.
        ALL = Collections.unmodifiableMap(all);

        // For the same reason as ALL, squads iterate in the order they are put below.
        Map<String, List<ShinigamiKit>> squads = new LinkedHashMap<>();
        // Four members, two of each Soldat kit, ordered swordsman, archer, archer, swordsman. The
        // archers' band is 10-16 and the swordsmen's is 0-3, so the squad mixes a close band with
        // a ranged one.
        squads.put("soldat", List.of(SOLDAT_SWORDSMAN, SOLDAT_ARCHER, SOLDAT_ARCHER, SOLDAT_SWORDSMAN));
        // Three ranged kits whose bands overlap: the hunter at 6-12, the Ginto caster at 8-14 and
        // the Echt archer at 12-20, which together span 6 to 20.
        squads.put("hunting_party", List.of(JAGDARMEE_HUNTER, ECHT_ARCHER, GINTO_ALCHEMIST));
        // Four members led by JAGDARMEE_OFFICER, whose first body(...) value of 150 is the largest
        // among the generic kits, with the hunter and one of each Soldat kit.
        squads.put("jagdarmee", List.of(JAGDARMEE_OFFICER, JAGDARMEE_HUNTER, SOLDAT_ARCHER, SOLDAT_SWORDSMAN));
        // SHADOW_MARKSMAN, band 5-10, with one of each Soldat kit. Of the three, only the marksman
        // lists a LOW_HEALTH move (shadow_gate).
        squads.put("shadow_raid", List.of(SHADOW_MARKSMAN, SOLDAT_SWORDSMAN, SOLDAT_ARCHER));
        // URYU_BOSS is not a member despite the key. The squad pairs ECHT_ARCHER (band 12-20) with
        // SEELE_DUELIST (band 2-6), one long-range kit and one close kit.
        squads.put("ishida", List.of(ECHT_ARCHER, SEELE_DUELIST));
        // KIRCHENLIED_CANTOR (band 10-18) with JAGDARMEE_VANGUARD and ECHT_ARCHER. The vanguard is
        // the only close-band member, at 0-3.
        squads.put("kirchenlied", List.of(KIRCHENLIED_CANTOR, JAGDARMEE_VANGUARD, ECHT_ARCHER));
        // The outer map is read-only and the inner lists come from List.of and are immutable as
        // well, so callers can change neither a squad's keys nor its members.
        SQUADS = Collections.unmodifiableMap(squads);
    }

    /** Looks a kit up by id (trimmed, lower-cased): generic kits first, then named ones. */
    public static @Nullable ShinigamiKit byId(@Nullable String id) {
        // A null id returns null instead of throwing, which matches the @Nullable on both the
        // parameter and the result.
        if (id == null) return null;
        String key = id.trim().toLowerCase(Locale.ROOT);
        // Checks the generic tier first; ALL.get returns null on a miss rather than throwing.
        ShinigamiKit kit = ALL.get(key);
        // Falls back to the boss map. NAMED comes from Map.of, whose get throws on a null key, but
        // key is never null here because of the earlier check. An id found in neither map yields
        // null, and if a generic and a named kit ever shared an id, the generic one would win
        // because ALL is checked first.
        return kit != null ? kit : NAMED.get(key);
    }
}
