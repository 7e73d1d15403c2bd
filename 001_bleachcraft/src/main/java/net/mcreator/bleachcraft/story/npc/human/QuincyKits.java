/*
 * Declares a fixed set of Quincy combat kits as static constants, each built through the
 * ShinigamiKit builder. Each kit carries its tuning values and a move graph whose moves name their
 * follow-ups by string through onHit, onMiss and then, plus punish and guardBreak lists. After the
 * constants, three static tables index them: ALL holds the eleven regular kits in declaration
 * order, NAMED holds the boss alone, and SQUADS groups regular kits into named follower lists.
 * byId resolves a free-form string against ALL and then NAMED. The tables sit below the constants
 * because static initialisers run in textual order.
 */
package net.mcreator.bleachcraft.story.npc.human;

import static net.mcreator.bleachcraft.story.npc.human.ShinigamiKit.kit;
import static net.mcreator.bleachcraft.story.npc.human.ShinigamiKit.move;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.registry.BleachItems;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Quincy combatants - the kit data for Quincy followers, for Quincy hostiles spawned as NPC fighters, and
 * for Uryu Ishida, the encounter's boss.
 *
 * <ul>
 *   <li>{@link #SOLDAT_ARCHER} - the common Soldat: holds a distance, looses volleys, breaks off with
 *   Hirenkyaku when closed on.</li>
 *   <li>{@link #SOLDAT_SWORDSMAN} - the Soldat swordsman: Licht Schild into the katana, chains, flanks.</li>
 *   <li>{@link #ECHT_ARCHER} - the master archer: Heilig Geschoss opener, Pfeil Sturm barrage, and the
 *   upgraded moves: a charged Heilig Pfeil when it holds a firing solution, Licht Regen on anyone who
 *   rushes it. Fast and vicious at 12-20 blocks.</li>
 *   <li>{@link #SEELE_DUELIST} - blade-caster of the elite ranks: Seele Schneider cut into chains,
 *   Hirenkyaku flanks, Geldschrank to bind.</li>
 *   <li>{@link #GINTO_ALCHEMIST} - the long-range Ginto caster: Gritz first (enclosure prison), then
 *   Heizen's explosive blocks, Sprenger when you turtle. Ransotengai when rooted.</li>
 *   <li>{@link #JAGDARMEE_HUNTER} - hunting-army hunter: immobilise with Gritz/Geldschrank, finish with
 *   volleys, Hirenkyaku after fleeing prey.</li>
 *   <li>{@link #JAGDARMEE_VANGUARD} - close Quincy fighter with the Seele Schneider: Licht Schild
 *   rushes, Masaki's point-blank counter, flanks. Ransotengai when rooted.</li>
 *   <li>{@link #SHADOW_MARKSMAN} - crossbow marksman: falls back and shoots, breaks guards with
 *   Schatten, Hirenkyaku in for a point-blank shot; opens a shadow gate at low health.</li>
 *   <li>{@link #KIRCHENLIED_CANTOR} - rite-caster: Heilig Geschoss first, the Sankt Zwinger
 *   dome when rushed, Qual Kreis/Sankt Bogen area fire, Schatten to reposition.</li>
 *   <li>{@link #JAGDARMEE_OFFICER} - decision-maker: Gritz into a Geldschrank cage, a Hirenkyaku flank
 *   with an arrow fan, Ransotengai to escape annoyances, Seele Schneider counters.</li>
 *   <li>{@link #ECHT_ELDER} - traditionalist master: Klavier's rapid fire, Licht Regen anti-rush,
 *   Gritz binds, Ransotengai escapes.</li>
 *   <li>{@link #URYU_BOSS} - the boss fight. Gritz into Sprenger/Heizen pressure, the Seele Schneider's
 *   Geldschrank fired after a Hirenkyaku breakaway; at 50% "Quincy: Letzt Stil": the Letzt Stil arrow
 *   told down a lane, Pfeil Sturm; at 12% a final arrow.</li>
 * </ul>
 */
public final class QuincyKits {

    /**
     * The class is final and its only constructor is private, so it serves purely as a holder of
     * static kits and lookup tables and can never be instantiated or subclassed. Every field is a
     * public static final value that is built once, when the class is first initialised. Callers
     * reach the kits through the constants, the three maps or byId, never through an instance.
     */
    private QuincyKits() {}

    // -- common tier ---------------------------------------------------------

    /** Common Soldat: holds the line at range, breaks off when closed on. */
    public static final ShinigamiKit SOLDAT_ARCHER = kit("soldat_archer", "Soldat Archer", 0, "Soldat")
            .quincy("Soldat", ShinigamiKit.Quincy.Weapon.BOW)
            .summary("A Holy Soldier with the basic bow: holds a line at 10-16 blocks, looses short volleys "
                    + "and a charged Heilig Pfeil, Hirenkyaku-hops out when you close in and sidesteps your "
                    + "shots. Weak alone; Soldat volleys land together.")
            .palette(0x8FC4FF).body(70.0, 0.28, 0.2, 26.0).band(10.0, 16.0).chain(2, 3, 24, 36, 3.4F)
            .guard(0.0, 0.0, 0.0).flash(0.2, 0.0, 60).pressure(3).tempo(26, 42, 6).kidoCooldowns(0.6)
            .lowHealth(0.35)
            .moves(
                    move("charged_shot").range(8.0, 26.0).weight(3).chant(18).armored()
                            .onHit("chain").onMiss("hirenkyaku_out"),
                    move("hirenkyaku_dodge").use(ShinigamiKit.Use.GUARD_RANGED).range(0.0, 40.0).cooldown(50),
                    move("hirenkyaku_escape", "hirenkyaku_out").use(ShinigamiKit.Use.ESCAPE)
                            .range(0.0, 14.0).then("charged_shot", "chain"))
            .punish("charged_shot", "chain").build();

    /** Soldat swordsman: licht schild rushes behind the shield, cuts in chains, jumps around. */
    public static final ShinigamiKit SOLDAT_SWORDSMAN = kit("soldat_swordsman", "Soldat Swordsman", 0, "Soldat")
            .quincy("Soldat", ShinigamiKit.Quincy.Weapon.KATANA)
            .summary("A Holy Soldier with the long katana: rushes in behind Licht Schild (the shield negates "
                    + "your blows from the front, then slams), cuts in chains, flanks with Hirenkyaku. "
                    + "Breaks a combo with a Hirenkyaku breakaway.")
            .palette(0x8FC4FF).body(80.0, 0.3, 0.35, 22.0).band(0.0, 3.0).chain(2, 4, 14, 24, 4.5F)
            .guard(0.4, 0.5, 0.2).flash(0.5, 0.15, 70).pressure(3).tempo(22, 38, 5).kidoCooldowns(0.55)
            .lowHealth(0.4)
            .moves(
                    move("licht_schild").range(4.0, 12.0).weight(3).armored()
                            .tags(ShinigamiKit.Tag.CLOSER).onHit("chain").onMiss("hirenkyaku_in"),
                    move("hirenkyaku_behind").range(3.0, 12.0).weight(1).cooldown(80)
                            .tags(ShinigamiKit.Tag.BREAKER).then("chain"),
                    move("hirenkyaku_escape", "hirenkyaku_out").use(ShinigamiKit.Use.ESCAPE)
                            .range(0.0, 12.0).then("licht_schild"))
            .punish("chain", "licht_schild").guardBreak("hirenkyaku_behind").build();

    // -- elite tier ----------------------------------------------------------

    /**
     * Echt archer. Stops at twenty blocks; Heilig Geschoss is its opener; the Pfeil Sturm barrage binds
     * you, and if it misses, it Hirenkyakus clear. Its two UPGRADED moves: a charged Heilig Pfeil when it
     * holds a firing solution, and Licht Regen - the rain that greets anyone who rushes it.
     */
    public static final ShinigamiKit ECHT_ARCHER = kit("echt_archer", "Echt Archer", 0, "Echt")
            .quincy("Archer", ShinigamiKit.Quincy.Weapon.SPIDERWEB_BOW)
            .summary("A master archer at 12-20 blocks: Heilig Geschoss orbs first (every arrow that lands "
                    + "sends one), rapid volleys, Pfeil Sturm (the giant arrow binds you, then eight "
                    + "Hirenkyaku blinks of arrows), a charged shot on a held target, and Licht Regen when "
                    + "you rush it (it meets you, flips away and rains arrows). Sidesteps your shots; "
                    + "Hirenkyaku out.")
            .palette(0x9FD8FF).body(88.0, 0.29, 0.2, 30.0).band(12.0, 20.0).chain(3, 4, 18, 28, 3.8F)
            .guard(0.0, 0.0, 0.0).flash(0.25, 0.0, 50).pressure(3).tempo(22, 36, 5).kidoCooldowns(0.5)
            .lowHealth(0.4)
            .moves(
                    move("heilig_geschoss").use(ShinigamiKit.Use.OPENER).range(6.0, 30.0).weight(3),
                    move("pfeil_sturm").range(8.0, 28.0).weight(3).armored().tags(ShinigamiKit.Tag.BIND)
                            .onHit("chain").onMiss("hirenkyaku_out"),
                    // Upgrades: precise and punishing.
                    move("charged_shot").range(10.0, 30.0).weight(2).chant(14).armored()
                            .tags(ShinigamiKit.Tag.RANGED).onHit("chain"),
                    move("licht_regen").range(0.0, 5.0).weight(3).armored().tags(ShinigamiKit.Tag.RANGED),
                    move("hirenkyaku_dodge").use(ShinigamiKit.Use.GUARD_RANGED).range(0.0, 40.0).cooldown(45),
                    move("hirenkyaku_escape", "hirenkyaku_out").use(ShinigamiKit.Use.ESCAPE)
                            .range(0.0, 14.0).then("charged_shot", "chain"),
                    move("licht_regen_escape", "licht_regen").use(ShinigamiKit.Use.ESCAPE)
                            .range(0.0, 4.0))
            .punish("charged_shot", "pfeil_sturm", "chain").build();

    /** Elite blade-caster: Seele Schneider cuts, Hirenkyaku flanks, Geldschrank binds a retreat. */
    public static final ShinigamiKit SEELE_DUELIST = kit("seele_duelist", "Seele Schneider Duellist", 0, "Gemischt")
            .quincy("Seele Schneider", ShinigamiKit.Quincy.Weapon.SWORD)
            .summary("A Quincy swordsman at 2-6 blocks: dashes in with the Seele Schneider (it drinks your "
                    + "Reishi), Hirenkyaku behind you for the next cut, Wolke flings you onto its blade "
                    + "when you hang back, and Geldschrank (the blade fired as an arrow, a cage that "
                    + "implodes) to finish.")
            .palette(0x7FE0FF).body(95.0, 0.31, 0.35, 24.0).band(2.0, 6.0).chain(2, 3, 16, 26, 5.0F)
            .guard(0.45, 0.6, 0.35).flash(0.45, 0.35, 55).pressure(3).tempo(24, 40, 5).kidoCooldowns(0.5)
            .lowHealth(0.4)
            .moves(
                    move("seele_schneider").range(1.5, 4.5).weight(3).armored()
                            .onHit("hirenkyaku_behind", "chain").onMiss("wolke"),
                    move("seele_counter", "seele_schneider").use(ShinigamiKit.Use.GUARD_MELEE)
                            .range(0.0, 3.5).armored().tags(ShinigamiKit.Tag.COUNTER).onHit("chain"),
                    move("wolke").range(4.5, 13.0).weight(2).tags(ShinigamiKit.Tag.CLOSER).onHit("chain"),
                    move("hirenkyaku_behind").range(3.0, 12.0).weight(2).cooldown(70)
                            .tags(ShinigamiKit.Tag.BREAKER).then("seele_schneider", "chain"),
                    move("geldschrank").range(6.0, 22.0).weight(1).armored().tags(ShinigamiKit.Tag.BIND),
                    move("hirenkyaku_escape", "hirenkyaku_out").use(ShinigamiKit.Use.ESCAPE)
                            .range(0.0, 12.0).then("wolke"))
            .punish("geldschrank", "seele_schneider", "chain").guardBreak("hirenkyaku_behind", "wolke").build();

    /** Long-range Ginto caster: opens with Gritz, then Heizen blocks, Sprenger on a turtle. */
    public static final ShinigamiKit GINTO_ALCHEMIST = kit("ginto_alchemist", "Ginto Alchemist", 0, "Gemischt")
            .quincy("Ginto", ShinigamiKit.Quincy.Weapon.BOW)
            .summary("A Ginto caster at 8-14 blocks: opens with Gritz (a tube that seals you in a coffin), "
                    + "then Heizen's silver block onto the coffin or Sprenger's pentagon round it. Heizen's "
                    + "chant is its opening; Sprenger when you turtle; Geldschrank's cage. Ransotengai when "
                    + "rooted.")
            .palette(0xC8E4FF).body(80.0, 0.28, 0.2, 28.0).band(8.0, 14.0).chain(1, 2, 30, 44, 3.2F)
            .guard(0.0, 0.0, 0.0).flash(0.1, 0.0, 60).pressure(3).tempo(20, 34, 5).kidoCooldowns(0.55)
            .lowHealth(0.45)
            .moves(
                    move("gritz").use(ShinigamiKit.Use.OPENER).range(4.0, 22.0).weight(3)
                            .tags(ShinigamiKit.Tag.BIND).onHit("heizen", "sprenger").onMiss("chain"),
                    move("heizen").range(4.0, 16.0).weight(3).tags(ShinigamiKit.Tag.RANGED),
                    move("sprenger").range(5.0, 16.0).weight(2).armored()
                            .tags(ShinigamiKit.Tag.AREA, ShinigamiKit.Tag.BREAKER),
                    move("geldschrank").range(6.0, 22.0).weight(2).armored().tags(ShinigamiKit.Tag.BIND),
                    move("ransotengai").use(ShinigamiKit.Use.UNBIND).range(0.0, 40.0),
                    move("hirenkyaku_dodge").use(ShinigamiKit.Use.GUARD_RANGED).range(0.0, 40.0).cooldown(60),
                    move("hirenkyaku_escape", "hirenkyaku_out").use(ShinigamiKit.Use.ESCAPE)
                            .range(0.0, 12.0).then("heizen"))
            .punish("heizen", "sprenger", "chain").guardBreak("sprenger").build();

    /** Hunting-army hunter: ensnare with Gritz/Geldschrank, then Pfeil Sturm volleys. */
    public static final ShinigamiKit JAGDARMEE_HUNTER = kit("jagdarmee_hunter", "Jagdarmee Hunter", 0, "Jagdarmee")
            .quincy("Hunter", ShinigamiKit.Quincy.Weapon.BOW)
            .summary("A hunter of the Hunting Army at 6-12 blocks: Gritz first (then Geldschrank's cage or "
                    + "a charged shot while you are held, its party punishing), Pfeil Sturm's binding "
                    + "barrage, Hirenkyaku after you when you run. Binds first against Arrancar and Hollows.")
            .palette(0x6FB0FF).body(90.0, 0.3, 0.25, 30.0).band(6.0, 12.0).chain(2, 3, 20, 32, 3.6F)
            .guard(0.0, 0.0, 0.0).flash(0.6, 0.1, 55).pressure(3).tempo(22, 36, 5).kidoCooldowns(0.5)
            .lowHealth(0.4)
            .moves(
                    move("gritz").use(ShinigamiKit.Use.OPENER).range(4.0, 22.0).weight(3)
                            .tags(ShinigamiKit.Tag.BIND).onHit("geldschrank", "charged_shot")
                            .onMiss("charged_shot"),
                    move("geldschrank").range(6.0, 22.0).weight(1).armored().tags(ShinigamiKit.Tag.BIND),
                    move("pfeil_sturm").range(8.0, 26.0).weight(2).armored().tags(ShinigamiKit.Tag.BIND)
                            .onHit("chain").onMiss("hirenkyaku_in"),
                    move("charged_shot").range(6.0, 26.0).weight(2).chant(14).armored().onHit("chain"),
                    move("hirenkyaku_dodge").use(ShinigamiKit.Use.GUARD_RANGED).range(0.0, 40.0).cooldown(50),
                    move("hirenkyaku_escape", "hirenkyaku_out").use(ShinigamiKit.Use.ESCAPE)
                            .range(0.0, 14.0).then("charged_shot"))
            .punish("charged_shot", "geldschrank", "chain").build();

    /** Close Quincy fighter with the Seele Schneider: rushes, flanks, counters, jumps away when pinned. */
    public static final ShinigamiKit JAGDARMEE_VANGUARD = kit("jagdarmee_vanguard", "Jagdarmee Vanguard", 0, "Jagdarmee")
            .quincy("Vanguard", ShinigamiKit.Quincy.Weapon.SWORD)
            .summary("A close fighter with the Quincy sword: Licht Schild rushes through your blows into a "
                    + "slam, long chains, the Seele Schneider cut; it takes your swing under armour and "
                    + "answers point-blank (Masaki's bait). Ransotengai when rooted.")
            .palette(0x5FA0FF).body(110.0, 0.31, 0.5, 22.0).band(0.0, 3.0).chain(3, 4, 12, 22, 5.0F)
            .guard(0.4, 0.55, 0.35).flash(0.5, 0.2, 60).pressure(4).tempo(20, 34, 4).kidoCooldowns(0.55)
            .lowHealth(0.45)
            .moves(
                    move("licht_schild").range(4.0, 14.0).weight(3).armored()
                            .tags(ShinigamiKit.Tag.CLOSER).onHit("chain").onMiss("hirenkyaku_in"),
                    move("seele_schneider").range(1.5, 4.5).weight(2).armored().onHit("chain"),
                    move("point_blank").use(ShinigamiKit.Use.GUARD_MELEE).range(0.0, 3.5).armored()
                            .tags(ShinigamiKit.Tag.COUNTER).onHit("chain"),
                    move("hirenkyaku_behind").range(3.0, 12.0).weight(1).cooldown(90)
                            .tags(ShinigamiKit.Tag.BREAKER).then("chain"),
                    move("ransotengai").use(ShinigamiKit.Use.UNBIND).range(0.0, 40.0),
                    move("hirenkyaku_escape", "hirenkyaku_out").use(ShinigamiKit.Use.ESCAPE)
                            .range(0.0, 12.0).then("licht_schild"))
            .punish("chain", "seele_schneider").guardBreak("hirenkyaku_behind", "licht_schild").build();

    /** Crossbow marksman: keeps its distance and shoots; Schatten for the turtlers; dark-gate backup. */
    public static final ShinigamiKit SHADOW_MARKSMAN = kit("shadow_marksman", "Shadow Marksman", 0, "Jagdarmee")
            .quincy("Shadow", ShinigamiKit.Quincy.Weapon.CROSSBOW)
            .summary("A crossbow marksman at 5-10 blocks: rapid volleys, Hirenkyaku in for a point-blank "
                    + "shot and out again, Schatten (it sinks into the shadows and emerges behind you, a "
                    + "stab and a kick). At low health it opens a Shadow gate and two Soldat step out.")
            .palette(0x6F7FD0).body(85.0, 0.31, 0.25, 26.0).band(5.0, 10.0).chain(3, 5, 16, 26, 3.4F)
            .guard(0.0, 0.0, 0.0).flash(0.5, 0.3, 45).pressure(3).tempo(20, 32, 4).kidoCooldowns(0.5)
            .lowHealth(0.3)
            .moves(
                    move("schatten").use(ShinigamiKit.Use.OPENER).range(4.0, 14.0).weight(2).armored()
                            .tags(ShinigamiKit.Tag.BREAKER).then("chain"),
                    move("blitz", "hirenkyaku_in").range(6.0, 16.0).weight(2)
                            .tags(ShinigamiKit.Tag.CLOSER).then("point_blank"),
                    move("point_blank").range(0.0, 4.0).weight(2).armored().onHit("hirenkyaku_out"),
                    move("hirenkyaku_dodge").use(ShinigamiKit.Use.GUARD_RANGED).range(0.0, 40.0).cooldown(45),
                    move("schatten_escape", "schatten").use(ShinigamiKit.Use.ESCAPE).range(0.0, 12.0),
                    move("hirenkyaku_escape", "hirenkyaku_out").use(ShinigamiKit.Use.ESCAPE)
                            .range(0.0, 12.0).then("chain"),
                    move("shadow_gate").use(ShinigamiKit.Use.LOW_HEALTH).range(0.0, 40.0))
            .punish("point_blank", "chain").guardBreak("schatten").build();

    /** Rite-caster: dome caster, area fire, Schatten. Tough and zoning. */
    public static final ShinigamiKit KIRCHENLIED_CANTOR = kit("kirchenlied_cantor", "Kirchenlied Cantor", 0, "Jagdarmee")
            .quincy("Kirchenlied", ShinigamiKit.Quincy.Weapon.LONGBOW)
            .summary("A rite-caster at 10-18 blocks: Heilig Geschoss first, Kirchenlied: Sankt Zwinger when "
                    + "you close in (the ward strikes you every 3 s and shields its allies), Qual Kreis' "
                    + "pillars bind you and fire, and Sankt Bogen's six giant arrows told on the ground in "
                    + "red. Schatten away.")
            .palette(0xDDEEFF).body(95.0, 0.28, 0.25, 30.0).band(10.0, 18.0).chain(2, 3, 24, 36, 3.6F)
            .guard(0.0, 0.0, 0.0).flash(0.1, 0.0, 60).pressure(3).tempo(24, 40, 6).kidoCooldowns(0.5)
            .lowHealth(0.4)
            .moves(
                    move("heilig_geschoss").use(ShinigamiKit.Use.OPENER).range(6.0, 30.0).weight(2),
                    move("sankt_zwinger").range(3.0, 9.5).weight(3).armored().tags(ShinigamiKit.Tag.AREA),
                    move("qual_kreis").range(6.0, 24.0).weight(3).armored().tags(ShinigamiKit.Tag.BIND)
                            .onHit("chain"),
                    move("sankt_bogen").range(8.0, 30.0).weight(2)
                            .tell(ShinigamiKit.Tell.Shape.CIRCLE_TARGET, 5.0, 0.0, 10)
                            .tags(ShinigamiKit.Tag.AREA),
                    move("heizen").range(4.0, 16.0).weight(1),
                    move("charged_shot").range(8.0, 26.0).weight(1).chant(16).armored(),
                    move("hirenkyaku_dodge").use(ShinigamiKit.Use.GUARD_RANGED).range(0.0, 40.0).cooldown(60),
                    move("schatten_escape", "schatten").use(ShinigamiKit.Use.ESCAPE).range(0.0, 12.0),
                    move("hirenkyaku_escape", "hirenkyaku_out").use(ShinigamiKit.Use.ESCAPE)
                            .range(0.0, 12.0).then("heizen"))
            .punish("heizen", "charged_shot", "chain").build();

    /** Hunting-army officer: decides, cages, flanks, counters, escapes when anything goes wrong. */
    public static final ShinigamiKit JAGDARMEE_OFFICER = kit("jagdarmee_officer", "Jagdarmee Officer", 0, "Jagdarmee")
            .quincy("Hunter", ShinigamiKit.Quincy.Weapon.SWORD)
            .summary("A Hunting Army officer at 2-10 blocks, deciding fastest: the Quincy sword's chains, "
                    + "a six-arrow fan fired from the blade, Hirenkyaku behind you unseen, Gritz into "
                    + "Geldschrank (the captain's capture), a Seele Schneider counter, Ransotengai when "
                    + "rooted, Pfeil Sturm when losing.")
            .palette(0x4F90FF).body(150.0, 0.31, 0.5, 30.0).band(2.0, 10.0).chain(3, 4, 12, 20, 5.5F)
            .guard(0.55, 0.7, 0.4).flash(0.5, 0.35, 50).pressure(3).tempo(18, 30, 3).kidoCooldowns(0.45)
            .lowHealth(0.4)
            .moves(
                    move("gritz").use(ShinigamiKit.Use.OPENER).range(4.0, 22.0).weight(2)
                            .tags(ShinigamiKit.Tag.BIND).onHit("geldschrank", "arrow_fan")
                            .onMiss("arrow_fan"),
                    move("arrow_fan").range(5.0, 18.0).weight(3).armored().tags(ShinigamiKit.Tag.RANGED)
                            .onHit("hirenkyaku_behind", "chain"),
                    move("geldschrank").use(ShinigamiKit.Use.FOLLOW_UP).range(4.0, 22.0).armored(),
                    move("hirenkyaku_behind").range(3.0, 12.0).weight(2).cooldown(70)
                            .tags(ShinigamiKit.Tag.BREAKER).then("chain"),
                    move("seele_schneider").range(1.5, 4.5).weight(2).armored().onHit("chain"),
                    move("seele_counter", "seele_schneider").use(ShinigamiKit.Use.GUARD_MELEE)
                            .range(0.0, 3.5).armored().tags(ShinigamiKit.Tag.COUNTER).onHit("chain"),
                    move("pfeil_sturm").use(ShinigamiKit.Use.LOW_HEALTH).range(8.0, 26.0).armored(),
                    move("ransotengai").use(ShinigamiKit.Use.UNBIND).range(0.0, 40.0),
                    move("hirenkyaku_escape", "hirenkyaku_out").use(ShinigamiKit.Use.ESCAPE)
                            .range(0.0, 12.0).then("arrow_fan"),
                    move("schatten_escape", "schatten").use(ShinigamiKit.Use.ESCAPE).range(0.0, 12.0))
            .punish("geldschrank", "arrow_fan", "chain").guardBreak("hirenkyaku_behind", "gritz").build();

    /** Traditionalist master: rapid fire, binds, escapes clean. A solid duel. */
    public static final ShinigamiKit ECHT_ELDER = kit("echt_elder", "Echt Elder", 0, "Echt")
            .quincy("Elder", ShinigamiKit.Quincy.Weapon.BOW)
            .summary("A traditionalist master at 8-16 blocks: Klavier's rapid one-handed volleys, Gritz "
                    + "into Heizen or Sprenger, Licht Regen when you rush it, a charged shot; Ransotengai "
                    + "the moment it is rooted, and again when it is losing (its threads move a body that "
                    + "should have fallen).")
            .palette(0xE0ECFF).body(120.0, 0.27, 0.35, 30.0).band(8.0, 16.0).chain(3, 5, 20, 30, 3.8F)
            .guard(0.0, 0.0, 0.0).flash(0.2, 0.0, 55).pressure(4).tempo(22, 36, 5).kidoCooldowns(0.5)
            .lowHealth(0.4)
            .moves(
                    move("gritz").use(ShinigamiKit.Use.OPENER).range(4.0, 22.0).weight(2)
                            .tags(ShinigamiKit.Tag.BIND).onHit("heizen", "sprenger").onMiss("chain"),
                    move("heizen").range(4.0, 16.0).weight(2),
                    move("sprenger").range(5.0, 16.0).weight(2).armored()
                            .tags(ShinigamiKit.Tag.AREA, ShinigamiKit.Tag.BREAKER),
                    move("licht_regen").range(0.0, 5.0).weight(3).armored().tags(ShinigamiKit.Tag.RANGED),
                    move("charged_shot").range(8.0, 26.0).weight(2).chant(12).armored().onHit("chain"),
                    move("ransotengai").use(ShinigamiKit.Use.UNBIND).range(0.0, 40.0),
                    move("ransotengai_rally", "ransotengai").use(ShinigamiKit.Use.LOW_HEALTH)
                            .range(0.0, 40.0),
                    move("hirenkyaku_dodge").use(ShinigamiKit.Use.GUARD_RANGED).range(0.0, 40.0).cooldown(55),
                    move("hirenkyaku_escape", "hirenkyaku_out").use(ShinigamiKit.Use.ESCAPE)
                            .range(0.0, 12.0).then("charged_shot"))
            .punish("charged_shot", "heizen", "chain").guardBreak("sprenger").build();

    // -- the boss: Uryu Ishida -----------------------------------------------

    public static final ShinigamiKit URYU_BOSS = kit("uryu_boss", "The Last Quincy", 0, "Echt")
            .quincy("Ishida", ShinigamiKit.Quincy.Weapon.SPIDERWEB_BOW)
            .summary("Uryu Ishida: a calm sniper at 11-19 blocks with Ginrei Kojaku - Hirenkyaku beside "
                    + "or behind you for a point-blank arrow, volleys, a charged shot, Licht Regen when "
                    + "you rush him, the Seele Schneider cut and the blade fired after you (Geldschrank), "
                    + "Gritz into Sprenger or Heizen, Ransotengai when pinned. At 50% \"Quincy: Letzt "
                    + "Stil\", healed full: arrows doubled, Hirenkyaku twice as quick, the charged arrow "
                    + "told as a red lane, Pfeil Sturm; it burns out after 3 minutes and leaves him open. "
                    + "At 12% one last arrow.")
            // a named fighter: Uryu Ishida with his own look and bow
            .named("Uryu", "Ishida", "", NamedFighters.URYU_LOOK,
                    () -> new ItemStack(BleachItems.BOW_SPIRIT_SPIDERWEB.get()))
            .boss("bossbar.bleachcraft.captain.last_quincy",
                    // phases by health fraction: Letzt Stil at 50%, then 30% and the final arrow at 12%
                    new ShinigamiKit.Phase(0.50, "letzt_stil", "Forgive me, Grandfather.",
                            0.80, 1.0, "letzt_blink", true),
                    new ShinigamiKit.Phase(0.30, "", "I won't miss again.", 0.85, 1.1, "pfeil_sturm"),
                    new ShinigamiKit.Phase(0.12, "", "It's over.", 0.80, 1.15, "final_arrow"))
            // The sniper wants space, so his spells are ranged: Gritz (catch), Heizen (distance),
            // Sprenger (area), Licht Regen (on anyone who rushes him).
            .palette(0x8FD0FF).body(460.0, 0.31, 0.5, 34.0).band(11.0, 19.0).chain(3, 5, 14, 22, 3.6F)
            .guard(0.0, 0.0, 0.0).flash(0.35, 0.45, 40).pressure(4).tempo(16, 28, 3).kidoCooldowns(0.45)
            .lowHealth(0.3).adaptation(1.1, 0.75)
            .moves(
                    // -- opener: Ginrei Kojaku's mobility ----------------------------------------
                    move("blink_shot", "hirenkyaku_behind").use(ShinigamiKit.Use.OPENER)
                            .range(3.0, 16.0).weight(2).cooldown(70)
                            .tags(ShinigamiKit.Tag.BREAKER, ShinigamiKit.Tag.CLOSER)
                            .then("point_blank", "chain"),
                    // -- the point-blank follow-up ---------------------------------------------
                    move("point_blank").use(ShinigamiKit.Use.FOLLOW_UP).range(0.0, 5.0).armored()
                            .onHit("hirenkyaku_out"),
                    // -- core ------------------------------------------------------------------
                    move("charged_shot").range(10.0, 30.0).weight(2).chant(12).armored()
                            .tags(ShinigamiKit.Tag.RANGED).onHit("chain"),
                    move("licht_regen").range(0.0, 6.0).weight(3).armored().tags(ShinigamiKit.Tag.RANGED),
                    move("seele_schneider").range(1.5, 4.5).weight(2).armored()
                            .onHit("seele_out").onMiss("hirenkyaku_out"),
                    move("seele_counter", "seele_schneider").use(ShinigamiKit.Use.GUARD_MELEE)
                            .range(0.0, 3.5).armored().tags(ShinigamiKit.Tag.COUNTER).onHit("seele_out"),
                    move("seele_flank", "hirenkyaku_behind").range(3.0, 12.0).weight(1).cooldown(90)
                            .tags(ShinigamiKit.Tag.BREAKER).then("seele_schneider"),
                    // after the cut: Hirenkyaku out, then the blade fired after you as Geldschrank
                    move("seele_out", "hirenkyaku_out").use(ShinigamiKit.Use.FOLLOW_UP)
                            .range(0.0, 30.0).then("geldschrank"),
                    move("geldschrank").range(5.0, 22.0).weight(1).armored().tags(ShinigamiKit.Tag.BIND),
                    move("gritz").range(4.0, 22.0).weight(2).tags(ShinigamiKit.Tag.BIND)
                            .onHit("sprenger", "heizen").onMiss("chain"),
                    move("sprenger").range(5.0, 16.0).weight(2).armored()
                            .tags(ShinigamiKit.Tag.AREA, ShinigamiKit.Tag.BREAKER),
                    move("heizen").range(4.0, 16.0).weight(1).tags(ShinigamiKit.Tag.RANGED),
                    move("ransotengai").use(ShinigamiKit.Use.UNBIND).range(0.0, 40.0),
                    // -- phase 1 (<=50%): Letzt Stil: the blink behind into a point-blank shot, the
                    //    Letzt Stil arrow told down a lane, Pfeil Sturm.
                    move("letzt_blink", "hirenkyaku_behind").use(ShinigamiKit.Use.FOLLOW_UP)
                            .range(0.0, 30.0).phase(1).then("point_blank"),
                    move("letzt_arrow", "letzt_stil_arrow").range(6.0, 40.0).weight(3).phase(1)
                            .cooldown(360).tell(ShinigamiKit.Tell.Shape.LANE, 2.5, 46.0, 12)
                            .tags(ShinigamiKit.Tag.RANGED, ShinigamiKit.Tag.AREA),
                    move("pfeil_sturm").range(8.0, 28.0).weight(2).phase(1).armored()
                            .tags(ShinigamiKit.Tag.BIND).onHit("chain"),
                    // -- phase 3 (<=12%): the final arrow, told down its lane.
                    move("final_arrow", "letzt_stil_arrow").range(4.0, 40.0).weight(1).phase(3)
                            .cooldown(400).tell(ShinigamiKit.Tell.Shape.LANE, 3.0, 46.0, 30)
                            .tags(ShinigamiKit.Tag.AREA),
                    // -- defence ---------------------------------------------------------------
                    move("ransotengai_rally", "ransotengai").use(ShinigamiKit.Use.LOW_HEALTH)
                            .range(0.0, 40.0),
                    move("hirenkyaku_dodge").use(ShinigamiKit.Use.GUARD_RANGED).range(0.0, 40.0).cooldown(40),
                    move("hirenkyaku_escape", "hirenkyaku_out").use(ShinigamiKit.Use.ESCAPE)
                            .range(0.0, 14.0).then("charged_shot", "chain"),
                    move("licht_regen_escape", "licht_regen").use(ShinigamiKit.Use.ESCAPE)
                            .range(0.0, 4.0))
            .punish("charged_shot", "geldschrank", "sprenger", "chain")
            .guardBreak("blink_shot", "seele_flank", "sprenger").build();

    // -- registry + squads ----------------------------------------------------

    public static final Map<String, ShinigamiKit> ALL;
    static {
        // A LinkedHashMap keeps insertion order, so iterating ALL follows the list below, with
        // SOLDAT_ARCHER first and ECHT_ELDER last, rather than hash order. That gives a stable,
        // repeatable order to any code that walks the registry. The map is local to this block
        // until it is wrapped, so nothing else can see it half-filled.
        Map<String, ShinigamiKit> all = new LinkedHashMap<>();
        // The kits are keyed by each kit's own id(), not by the constant's field name. All eleven
        // constants are declared earlier in the file, so by the time this block runs they are
        // already non-null and List.of accepts them; List.of would throw on a null element. If two
        // kits ever reported the same id, put would keep the later one silently, and ALL would
        // hold fewer than eleven entries. URYU_BOSS is deliberately absent from this list.
        for (ShinigamiKit kit : List.of(SOLDAT_ARCHER, SOLDAT_SWORDSMAN, ECHT_ARCHER, SEELE_DUELIST,
                GINTO_ALCHEMIST, JAGDARMEE_HUNTER, JAGDARMEE_VANGUARD, SHADOW_MARKSMAN,
                KIRCHENLIED_CANTOR, JAGDARMEE_OFFICER, ECHT_ELDER)) all.put(kit.id(), kit);
        // Collections.unmodifiableMap wraps the local map, so put, remove or clear on ALL throws
        // UnsupportedOperationException. Because the backing map never escapes this block, the
        // registry cannot change after class initialisation. Its iteration order is still the
        // insertion order of the LinkedHashMap underneath.
        ALL = Collections.unmodifiableMap(all);
    }

    /**
     * The boss lives in its own single-entry table, so code that walks ALL never sees it, while
     * byId can still resolve it. URYU_BOSS differs from the eleven regular kits in that it calls
     * named() and boss(). boss() receives three Phase entries at health fractions 0.50, 0.30 and
     * 0.12, and the boss's moves are tagged phase(1) or phase(3). Map.of yields an immutable map
     * that rejects null keys and values, so URYU_BOSS.id() must be non-null when this line runs.
     * This constant follows URYU_BOSS in the file, so that holds for the field itself.
     */
    public static final Map<String, ShinigamiKit> NAMED = Map.of(URYU_BOSS.id(), URYU_BOSS);

    /** Quincy follower squads. */
    public static final Map<String, List<ShinigamiKit>> SQUADS;
    static {
        // Squad names such as "soldat" or "ishida" form their own namespace and are not kit ids,
        // so byId cannot resolve them. Each value is an immutable List.of, and a list may repeat
        // the same kit constant: the entries are shared references to the static kits, not
        // separate builds. The LinkedHashMap keeps the squads in the order they are put below.
        Map<String, List<ShinigamiKit>> squads = new LinkedHashMap<>();
        // Four entries built from only two distinct kits, each appearing twice. The swordsmen have
        // band(0.0, 3.0) and the archers have band(10.0, 16.0), so the squad splits evenly between
        // two close fighters and two that keep their distance.
        squads.put("soldat", List.of(SOLDAT_SWORDSMAN, SOLDAT_ARCHER, SOLDAT_ARCHER, SOLDAT_SWORDSMAN));
        // Three distinct kits, all of them ranged by their bands: the hunter sits at 6-12, the
        // echt archer at 12-20 and the alchemist at 8-14. No kit here has a band that starts at
        // zero. Both the hunter and the alchemist open with gritz, which is tagged BIND.
        squads.put("hunting_party", List.of(JAGDARMEE_HUNTER, ECHT_ARCHER, GINTO_ALCHEMIST));
        // A mixed group of four. The officer's band of 2-10 overlaps both sides, with the
        // swordsman's 0-3 on one end and the hunter's 6-12 and archer's 10-16 on the other. The
        // officer carries the largest first body() value among the regular kits, 150.0 against the
        // others' 70.0 to 120.0.
        squads.put("jagdarmee", List.of(JAGDARMEE_OFFICER, JAGDARMEE_HUNTER, SOLDAT_ARCHER, SOLDAT_SWORDSMAN));
        // Three kits: the marksman at band 5-10 with a swordsman at 0-3 and an archer at 10-16.
        // SHADOW_MARKSMAN is the only kit with a move of Use.LOW_HEALTH named shadow_gate, and its
        // summary describes two Soldat stepping out. That summary is text only; this squad list
        // does not depend on it.
        squads.put("shadow_raid", List.of(SHADOW_MARKSMAN, SOLDAT_SWORDSMAN, SOLDAT_ARCHER));
        // Holds ECHT_ARCHER and SEELE_DUELIST, pairing a 12-20 archer with a 2-6 swordsman.
        // Despite the squad's name, it does not include URYU_BOSS, which is reachable only through
        // NAMED or byId.
        squads.put("ishida", List.of(ECHT_ARCHER, SEELE_DUELIST));
        // A rite-caster at band 10-18 backed by a close vanguard at 0-3 and an echt archer at
        // 12-20. The vanguard has the highest pressure() among these three, 4 against 3 for the
        // others.
        squads.put("kirchenlied", List.of(KIRCHENLIED_CANTOR, JAGDARMEE_VANGUARD, ECHT_ARCHER));
        // As with ALL, the unmodifiable view over a map that never escapes makes SQUADS fixed
        // after initialisation. The individual lists are also immutable, since List.of rejects
        // changes.
        SQUADS = Collections.unmodifiableMap(squads);
    }

    /** Registry first, then the named pool (Uryu). */
    public static @Nullable ShinigamiKit byId(@Nullable String id) {
        // A null id returns null straight away. Without this check, the trim call on the next line
        // would throw NullPointerException. Callers therefore get the same null for a null id as
        // for an unknown one.
        if (id == null) return null;
        String key = id.trim().toLowerCase(Locale.ROOT);
        // The regular registry is checked first. If a regular kit ever shared an id with the boss,
        // the regular kit would win and the boss would become unreachable through byId.
        ShinigamiKit kit = ALL.get(key);
        // NAMED is only consulted when ALL misses. For example, a key equal to URYU_BOSS.id()
        // falls through ALL and is found here. A key found in neither map returns null, which
        // matches the @Nullable return type. key is never null at this point, so Map.of's get,
        // which throws on a null key, is called safely.
        return kit != null ? kit : NAMED.get(key);
    }
}
