/*
 * Defines the Shinigami faction's fighter kits as static constants, each assembled by one chain of
 * ShinigamiKit builder calls that ends in build(), so every kit exists once the class has
 * initialized. Rank-and-file kits, named spar presets and boss kits all use the same builder
 * steps. Boss kits also pass Phase records to boss(...) and mark moves with phase(...) and
 * until(...). The static block indexes the kits by id in ALL and groups some of them into fixed
 * three-member SQUADS. byId looks an id up in this table first, then falls through the Quincy,
 * Arrancar and Sternritter kit tables in that order.
 */
package net.mcreator.bleachcraft.story.npc.human;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.story.npc.human.ShinigamiKit.Use;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

import static net.mcreator.bleachcraft.story.npc.human.ShinigamiKit.Tag.AREA;
import static net.mcreator.bleachcraft.story.npc.human.ShinigamiKit.Tag.BIND;
import static net.mcreator.bleachcraft.story.npc.human.ShinigamiKit.Tag.BREAKER;
import static net.mcreator.bleachcraft.story.npc.human.ShinigamiKit.Tag.CLOSER;
import static net.mcreator.bleachcraft.story.npc.human.ShinigamiKit.Tag.COUNTER;
import static net.mcreator.bleachcraft.story.npc.human.ShinigamiKit.Tag.RANGED;
import static net.mcreator.bleachcraft.story.npc.human.ShinigamiKit.Tell.Shape.CIRCLE_SELF;
import static net.mcreator.bleachcraft.story.npc.human.ShinigamiKit.Tell.Shape.CIRCLE_TARGET;
import static net.mcreator.bleachcraft.story.npc.human.ShinigamiKit.Tell.Shape.CONE;
import static net.mcreator.bleachcraft.story.npc.human.ShinigamiKit.Tell.Shape.LANE;
import static net.mcreator.bleachcraft.story.npc.human.ShinigamiKit.Tell.Shape.RING_SELF;

/**
 * The Bleach Shinigami roster: rank-and-file specialists plus a Lieutenant,
 * and named presets for the spars and boss fights.
 */
public final class ShinigamiKits {
    /** Canon looks for the scenario's own enemy Shinigami. */
    static final List<RaceNpcGear.Outfit> ELEVENTH_GEAR = List.of(
            RaceNpcGear.both("shihakusho_kimono", "shihakusho_hakama", 3),
            RaceNpcGear.both("shihakusho_sleeveless", "shihakusho_hakama", 3),
            RaceNpcGear.maleOnly("shihakusho_open_chest", "shihakusho_hakama", 2));
    /**
     * Second outfit pool, handed to the assassin kit's outfit(...) call. ELEVENTH_GEAR builds all
     * its entries through the both and maleOnly helpers. Here the first entry calls the Outfit
     * constructor directly and passes every argument itself, and the second entry is a maleOnly
     * one. Static fields initialize in textual order, and this pool is declared above
     * ONMITSUKIDO_ASSASSIN, so it is already built when that kit reads it. A pool moved below its
     * user would still be null at that point. List.of makes the pool immutable and rejects null
     * entries.
     */
    static final List<RaceNpcGear.Outfit> ONMITSUKIDO_GEAR = List.of(
            new RaceNpcGear.Outfit(
                    "shihakusho_soifon_kimono", "shihakusho_soifon_hakama",
                    "", 1, false, true),
            RaceNpcGear.maleOnly("shihakusho_sleeveless", "shihakusho_hakama", 1));

    // --- Rank and file --------------------------------------------------

    /** Aggressor: thrust into tobikomi, harai from range, debana up close. */
    public static final ShinigamiKit ELEVENTH_BERSERKER = ShinigamiKit.kit(
                    "eleventh_berserker", "11th Division Berserker", 11, "5th Seat")
            .summary("Close-range pressure with the sword alone (the 11th forgoes Kido): "
                    + "long chains, Thrust into Tobikomi, Harai from range, Debana up close. "
                    + "Shrugs off a combo with Kaeshi; Empowered Waza at half health.")
            .outfit(ELEVENTH_GEAR).palette(0xFF6A3D)
            .body(90.0, 0.31, 0.5, 22)
            .band(0.0, 3.0)
            .chain(3, 5, 10, 20, 5.0F)
            .guard(0.20, 0.25, 0.20)
            .flash(0.55, 0.1, 70)
            .pressure(4).tempo(20, 36, 4).lowHealth(0.5)
            .moves(
                ShinigamiKit.move("thrust").range(3.5, 8.5).weight(3)
                        .armored().onHit("tobikomi").onMiss("harai", "strike"),
                ShinigamiKit.move("tobikomi").use(Use.FOLLOW_UP).range(0, 9.5),
                ShinigamiKit.move("strike").range(0, 2.8).weight(2).onHit("chain"),
                ShinigamiKit.move("harai").range(4.5, 14).weight(2)
                        .armored().onHit("chain", "strike").onMiss("strike"),
                ShinigamiKit.move("debana").range(0, 3.2).weight(2)
                        .armored().onHit("chain"),
                ShinigamiKit.move("kaeshi").range(3.0, 12).weight(1).then("strike", "chain"),
                ShinigamiKit.move("kaeshi_escape", "kaeshi")
                        .use(Use.ESCAPE).range(0, 12).then("strike", "chain"),
                ShinigamiKit.move("senka_escape", "senka")
                        .use(Use.ESCAPE).range(0, 10).cooldown(240).then("strike", "chain"),
                ShinigamiKit.move("empowered_waza").use(Use.LOW_HEALTH).range(0, 30))
            .punish("thrust", "strike", "harai").guardBreak("kaeshi", "debana")
            .build();

    /** Counter-fighter: suriage and debana punish, parries, lunges with thrust. */
    public static final ShinigamiKit ELEVENTH_DUELIST = ShinigamiKit.kit(
                    "eleventh_duelist", "11th Division Duelist", 11, "3rd Seat")
            .summary("A counter-fighter: circles just outside reach, meets your "
                    + "swings with Suriage and Debana, parries and punishes, lunges "
                    + "with Thrust. No Kido. Breaks a combo with Kaeshi.")
            .outfit(ELEVENTH_GEAR).palette(0xFFA040)
            .body(100.0, 0.29, 0.45, 22)
            .band(2.0, 4.0)
            .chain(2, 3, 18, 30, 5.5F)
            .guard(0.55, 0.8, 0.45)
            .flash(0.30, 0.1, 80)
            .pressure(3).tempo(30, 50, 5).lowHealth(0.4)
            .moves(
                ShinigamiKit.move("suriage").use(Use.GUARD_MELEE).range(0, 3.5),
                ShinigamiKit.move("debana").use(Use.GUARD_MELEE).range(0, 3.2).armored().onHit("chain"),
                ShinigamiKit.move("strike").range(0, 2.8).weight(3).onHit("chain"),
                ShinigamiKit.move("thrust").range(3.5, 8.5).weight(2).armored().onHit("tobikomi").onMiss("strike"),
                ShinigamiKit.move("tobikomi").use(Use.FOLLOW_UP).range(0, 9.5),
                ShinigamiKit.move("harai").range(5.0, 14).weight(1).armored().onHit("chain"),
                ShinigamiKit.move("kaeshi_escape", "kaeshi")
                        .use(Use.ESCAPE).range(0, 12).then("strike"),
                ShinigamiKit.move("empowered_waza").use(Use.LOW_HEALTH).range(0, 30))
            .punish("strike", "thrust").guardBreak("thrust")
            .build();

    /** Assassin: flash-step, Sai on close, Byakurai stun, Senka behind. */
    public static final ShinigamiKit ONMITSUKIDO_ASSASSIN = ShinigamiKit.kit(
                    "onmitsukido_assassin", "Onmitsukido Executioner", 2, "7th Seat")
            .summary("An assassin: flash-steps behind you, binds with Sai at "
                    + "arm's length then cuts from behind (Senka), Byakurai's "
                    + "dash-stun, Kaeshi. Fragile; breaks away with Utsusemi or "
                    + "a Sekienton smoke and vanish.")
            .outfit(ONMITSUKIDO_GEAR).palette(0xB57BFF)
            .body(72.0, 0.33, 0.25, 24)
            .band(0, 2.5)
            .chain(2, 4, 8, 16, 4.5F)
            .guard(0.25, 0.6, 0.2)
            .flash(0.70, 0.45, 50)
            .pressure(3).tempo(16, 30, 3).kidoCooldowns(0.5).lowHealth(0.35)
            .moves(
                ShinigamiKit.move("sai").range(0, 3.0).weight(3).instant().onHit("senka").onMiss("kaeshi", "strike"),
                ShinigamiKit.move("byakurai").range(2.0, 6.0).weight(2)
                        .instant().armored().onHit("strike", "chain").onMiss("shunpo_behind"),
                ShinigamiKit.move("kaeshi").range(3.0, 12).weight(2).then("strike", "chain"),
                ShinigamiKit.move("strike").range(0, 2.8).weight(2).onHit("chain"),
                ShinigamiKit.move("shunpo_behind").range(2.5, 12).weight(2).cooldown(60).then("chain"),
                ShinigamiKit.move("senka").use(Use.FOLLOW_UP).range(0, 12).cooldown(40).then("strike", "chain"),
                ShinigamiKit.move("utsusemi").use(Use.ESCAPE).range(0, 6).cooldown(200),
                ShinigamiKit.move("sekienton_escape", "sekienton")
                        .use(Use.ESCAPE).range(0, 10).then("shunpo_behind"))
            .punish("senka", "strike").guardBreak("shunpo_behind", "senka", "kaeshi")
            .build();

    /** Artillery: long-range Kido, Hainawa into Rikujokoro. */
    public static final ShinigamiKit KIDO_CORPS_ARTILLERY = ShinigamiKit.kit(
                    "kido_corps_artillery", "Kido Corps Artillerist", 0, "5th Seat")
            .summary("Artillery at 10-18 blocks: Shakkaho, Haien, an armoured "
                    + "Sokatsui; Hainawa reels you in for Rikujokoro and a "
                    + "Sokatsui; Tenran blows you away. Kites with Shunpo, Danku "
                    + "against ranged fire, an Eishohaki Sho to break away.")
            .palette(0xFFE07A)
            .body(78.0, 0.28, 0.2, 28)
            .band(10, 18)
            .chain(1, 2, 30, 45, 3.5F)
            .guard(0.30, 0.3, 0.3)
            .flash(0.0, 0.0, 60)
            .pressure(3).tempo(20, 34, 5).kidoCooldowns(0.45).lowHealth(0.4)
            .moves(
                ShinigamiKit.move("hainawa").use(Use.OPENER).range(5.0, 12).weight(3)
                        .chant(8).onHit("rikujokoro", "sokatsui").onMiss("shakkaho"),
                ShinigamiKit.move("rikujokoro").use(Use.FOLLOW_UP).range(0, 12)
                        .instant().onHit("sokatsui", "haien", "shakkaho").onMiss("shakkaho"),
                ShinigamiKit.move("shakkaho").range(6.0, 20).weight(3),
                ShinigamiKit.move("sokatsui").range(6.0, 17).weight(2).armored(),
                ShinigamiKit.move("haien").range(6.0, 16).weight(2).chant(10),
                ShinigamiKit.move("shitotsu_sansen").range(5.0, 12).weight(2)
                        .chant(6).onHit("haien", "sokatsui").onMiss("shakkaho"),
                ShinigamiKit.move("tenran").range(2.0, 9).weight(3).armored().then("shakkaho"),
                ShinigamiKit.move("sho_escape", "sho").use(Use.ESCAPE).range(0, 7).instant().then("shunpo_out"),
                ShinigamiKit.move("danku").use(Use.GUARD_RANGED).range(8, 40).armored().cooldown(600))
            .punish("sokatsui", "haien", "shakkaho")
            .build();

    /** Binder support: binds you and sets you up for its allies. */
    public static final ShinigamiKit KIDO_CORPS_BINDER = ShinigamiKit.kit(
                    "kido_corps_binder", "Kido Corps Binder", 0, "3rd Seat")
            .summary("A binder at 8-14 blocks who sets you up for its allies: "
                    + "Kuyo Shibari into an armoured Senju Koten Taiho, Hainawa "
                    + "into Rikujokoro, Hyapporankan's rain of rods, Shitotsu "
                    + "Sansen. At low health it traps you in Tozansho and heals; "
                    + "breaks away with Sekienton.")
            .palette(0xFFF0A8)
            .body(85.0, 0.28, 0.25, 28)
            .band(8, 14)
            .chain(1, 2, 30, 45, 3.5F)
            .guard(0.35, 0.4, 0.3)
            .flash(0.0, 0.0, 60)
            .pressure(3).tempo(22, 36, 5).kidoCooldowns(0.5).lowHealth(0.45)
            .moves(
                ShinigamiKit.move("kuyo_shibari").use(Use.OPENER).range(6.0, 22).weight(2)
                        .chant(12).onHit("senju_koten_taiho").onMiss("hainawa"),
                ShinigamiKit.move("senju_koten_taiho").use(Use.FOLLOW_UP).range(4.0, 28).armored(),
                ShinigamiKit.move("hainawa").range(5.0, 12).weight(3)
                        .chant(6).onHit("rikujokoro").onMiss("shitotsu_sansen"),
                ShinigamiKit.move("rikujokoro").use(Use.FOLLOW_UP).range(0, 12).instant().onHit("shakkaho"),
                ShinigamiKit.move("hyapporankan").range(4.0, 12).weight(2)
                        .armored().onHit("shakkaho"),
                ShinigamiKit.move("shitotsu_sansen").range(5.0, 12).weight(2).chant(6).onHit("shakkaho"),
                ShinigamiKit.move("sai").range(0, 3.0).weight(3)
                        .instant().onHit("shunpo_out"),
                ShinigamiKit.move("shakkaho").range(6.0, 20).weight(2),
                ShinigamiKit.move("tozansho").use(Use.LOW_HEALTH).range(2.0, 10).instant().armored().onHit("kaido"),
                ShinigamiKit.move("kaido").use(Use.FOLLOW_UP).range(0, 40).cooldown(400),
                ShinigamiKit.move("sekienton_escape", "sekienton")
                        .use(Use.ESCAPE).range(0, 10).then("shunpo_out"),
                ShinigamiKit.move("danku").use(Use.GUARD_RANGED).range(8, 40).armored().cooldown(600))
            .punish("shakkaho", "hyapporankan")
            .build();

    /** Zone-control: Fushibi at point-blank, Shakkaho behind it. */
    public static final ShinigamiKit FIFTH_TRAPPER = ShinigamiKit.kit(
                    "fifth_trapper", "5th Division Kido Trapper", 5, "5th Seat")
            .summary("A trap-setter at 6-12 blocks: weaves a Fushibi web "
                    + "(armoured) when you close in and flash-steps out, reels "
                    + "you into it with Hainawa, detonates it and follows with "
                    + "Shakkaho (Momo's combo). An armoured Sokatsui; lays the "
                    + "web on the way out to break away.")
            .palette(0xFF9FD0)
            .body(80.0, 0.29, 0.25, 24)
            .band(6, 12)
            .chain(2, 2, 22, 34, 4.0F)
            .guard(0.40, 0.5, 0.3)
            .flash(0.0, 0.0, 50)
            .pressure(3).tempo(20, 34, 5).kidoCooldowns(0.5).lowHealth(0.4)
            .moves(
                ShinigamiKit.move("fushibi").range(0, 7).weight(4).armored().then("shunpo_out"),
                ShinigamiKit.move("fushibi_escape", "fushibi")
                        .use(Use.ESCAPE).range(0, 6).then("shunpo_out"),
                ShinigamiKit.move("breakaway", "shunpo_out")
                        .use(Use.ESCAPE).range(0, 6).cooldown(220).then("shakkaho"),
                ShinigamiKit.move("fushibi_detonate")
                        .use(Use.FOLLOW_UP).range(0, 40).cooldown(0).then("shakkaho"),
                ShinigamiKit.move("hainawa").range(6.0, 12).weight(3)
                        .chant(6).onHit("fushibi_detonate", "shakkaho").onMiss("shakkaho"),
                ShinigamiKit.move("shakkaho").range(6.0, 20).weight(3),
                ShinigamiKit.move("sokatsui").range(6.0, 17).weight(1).armored(),
                ShinigamiKit.move("sho").range(0, 5).weight(2).instant().onHit("shunpo_out"),
                ShinigamiKit.move("byakurai").range(2.0, 6).weight(1).instant())
            .punish("shakkaho", "sokatsui")
            .build();

    /** Duelist with Kido: byakurai into cuts, senka breaks a combo. */
    public static final ShinigamiKit SIXTH_SWORDSMAN = ShinigamiKit.kit(
                    "sixth_swordsman", "6th Division Swordsman", 6, "3rd Seat")
            .summary("Textbook sword and Kido at 2-6 blocks: an armoured "
                    + "Byakurai into a cut, Rikujokoro into a Shunpo strike or "
                    + "Thrust, a near-certain parry and Suriage against a "
                    + "flurry, Danku against ranged fire. Breaks a combo with "
                    + "Senka (behind you, then the cut).")
            .palette(0xFF8FB8)
            .body(105.0, 0.29, 0.5, 24)
            .band(2.0, 6.0)
            .chain(3, 3, 16, 26, 5.5F)
            .guard(0.60, 0.90, 0.30)
            .flash(0.50, 0.2, 60)
            .pressure(3).tempo(24, 40, 4).kidoCooldowns(0.65).lowHealth(0.4)
            .moves(
                ShinigamiKit.move("byakurai").range(2.0, 6.0).weight(3)
                                      .instant().armored().onHit("strike", "chain").onMiss("thrust"),
                ShinigamiKit.move("rikujokoro").range(5.0, 12).weight(2)
                             .chant(6).onHit("shunpo_strike", "thrust").onMiss("byakurai"),
                ShinigamiKit.move("thrust").range(3.5, 8.5).weight(2)
                        .armored().onHit("tobikomi").onMiss("strike"),
                ShinigamiKit.move("tobikomi").use(Use.FOLLOW_UP).range(0, 9.5),
                ShinigamiKit.move("strike").range(0, 2.8).weight(2).onHit("chain"),
                ShinigamiKit.move("suriage").use(Use.GUARD_MELEE).range(0, 3.5),
                ShinigamiKit.move("shunpo_strike").use(Use.FOLLOW_UP).range(3, 20).cooldown(40),
                ShinigamiKit.move("senka").use(Use.ESCAPE).range(0, 10).cooldown(240).then("strike", "chain"),
                ShinigamiKit.move("danku").use(Use.GUARD_RANGED).range(8, 40).armored().cooldown(600))
            .punish("shunpo_strike", "thrust", "byakurai").build();

    /** Mobile healer: Kaido, Shitotsu Sansen, Sai/Sho. */
    public static final ShinigamiKit FOURTH_MEDIC = ShinigamiKit.kit(
                    "fourth_medic", "4th Division Relief Officer", 4, "7th Seat")
            .summary("A healer who stays 9-15 blocks back: flash-steps to a "
                    + "hurt ally and channels Kaido (hit it to break the heal), "
                    + "pins you with Shitotsu Sansen and traps you in an "
                    + "armoured Tozansho to heal itself, Sai and Sho if you get "
                    + "close. Breaks away with Sekienton.")
            .palette(0x8CFFB0)
            .body(68.0, 0.28, 0.2, 26)
            .band(9, 15)
            .chain(1, 2, 30, 50, 3.0F)
            .guard(0.45, 0.3, 0.3)
            .flash(0.0, 0.0, 60)
            .pressure(3).tempo(22, 38, 6).kidoCooldowns(0.7).lowHealth(0.55)
            .moves(
                ShinigamiKit.move("kaido_ally", "kaido")
                        .use(Use.SUPPORT).range(0, 40).cooldown(280),
                ShinigamiKit.move("kaido")
                        .use(Use.LOW_HEALTH).range(7, 40).cooldown(360),
                ShinigamiKit.move("tozansho").range(3.0, 10).weight(2).instant().armored().onHit("kaido"),
                ShinigamiKit.move("shitotsu_sansen").range(5.0, 12).weight(3)
                        .chant(6).onHit("kaido", "shunpo_out").onMiss("sho"),
                ShinigamiKit.move("sai").range(0, 3).weight(2).instant().onHit("shunpo_out"),
                ShinigamiKit.move("sho").range(0, 6).weight(2).instant().onHit("shunpo_out"),
                ShinigamiKit.move("shakkaho").range(7.0, 20).weight(1),
                ShinigamiKit.move("sekienton_escape", "sekienton")
                        .use(Use.ESCAPE).range(0, 10).then("shunpo_out"))
            .build();

    /** Sword weaver: sai-opens, sokatsui woven into shitotsu sansen. */
    public static final ShinigamiKit THIRTEENTH_SPELLBLADE = ShinigamiKit.kit(
                    "thirteenth_spellblade", "13th Division Spellblade", 13, "5th Seat")
            .summary("Weaves sword and Kido at 3-8 blocks: Shitotsu Sansen "
                    + "with an instant Sokatsui woven into it (Nijuu Eisho), "
                    + "Sai into a cut, Thrust into Tobikomi, an armoured full "
                    + "Sokatsui. Breaks a combo with an armoured Tenran that "
                    + "blows you away.")
            .palette(0xCFF4FF)
            .body(92.0, 0.30, 0.4, 24)
            .band(3.0, 8.0)
            .chain(2, 3, 18, 28, 5.0F)
            .guard(0.50, 0.6, 0.3)
            .flash(0.45, 0.1, 60)
            .pressure(3).tempo(22, 36, 5).kidoCooldowns(0.6).lowHealth(0.4)
            .moves(
                ShinigamiKit.move("shitotsu_sansen").range(4.0, 12).weight(3)
                        .chant(4).onHit("sokatsui_double").onMiss("thrust", "sho"),
                ShinigamiKit.move("sokatsui_double", "sokatsui")
                        .use(Use.FOLLOW_UP).range(0, 17).instant().armored(),
                ShinigamiKit.move("sokatsui").range(6.0, 17).weight(2).armored(),
                ShinigamiKit.move("sai").range(0, 3.0).weight(2).instant().onHit("strike", "chain"),
                ShinigamiKit.move("sho").range(0, 6).weight(1).instant().onHit("thrust"),
                ShinigamiKit.move("thrust").range(3.5, 8.5).weight(2)
                        .armored().onHit("tobikomi").onMiss("shitotsu_sansen"),
                ShinigamiKit.move("tobikomi").use(Use.FOLLOW_UP).range(0, 9.5),
                ShinigamiKit.move("strike").range(0, 2.8).weight(2).onHit("chain"),
                ShinigamiKit.move("tenran_escape", "tenran")
                        .use(Use.ESCAPE).range(0, 8))
            .punish("sokatsui_double", "thrust", "strike")
            .build();

    /** Patrol all-rounder: packs a bit of everything. */
    public static final ShinigamiKit NINTH_ENFORCER = ShinigamiKit.kit(
                    "ninth_enforcer", "9th Division Enforcer", 9, "3rd Seat")
            .summary("A policing all-rounder at 2-7 blocks: Hainawa reels you "
                    + "in and it dashes after you with Thrust or a Shunpo "
                    + "strike (a miss gets a Shakkaho), Thrust into Tobikomi, "
                    + "an armoured Harai. Breaks a combo with an armoured "
                    + "Shunpo out and a Shakkaho.")
            .palette(0x7FA8FF)
            .body(100.0, 0.30, 0.45, 24)
            .band(2.0, 7.0)
            .chain(3, 4, 16, 26, 5.5F)
            .guard(0.50, 0.65, 0.30)
            .flash(0.55, 0.2, 60)
            .pressure(3).tempo(22, 36, 4).kidoCooldowns(0.7).lowHealth(0.4)
            .moves(
                ShinigamiKit.move("hainawa").range(6.0, 12).weight(3)
                        .chant(6).onHit("thrust", "shunpo_strike").onMiss("shakkaho"),
                ShinigamiKit.move("thrust").range(3.5, 8.5).weight(2)
                        .armored().onHit("tobikomi").onMiss("harai", "strike"),
                ShinigamiKit.move("tobikomi").use(Use.FOLLOW_UP).range(0, 9.5),
                ShinigamiKit.move("harai").range(4.5, 14).weight(2)
                        .armored().onHit("chain").onMiss("strike"),
                ShinigamiKit.move("strike").range(0, 2.8).weight(2).onHit("chain"),
                ShinigamiKit.move("shakkaho").range(7.0, 20).weight(2),
                ShinigamiKit.move("sho").range(0, 5).weight(1).instant().onHit("thrust"),
                ShinigamiKit.move("shunpo_strike").use(Use.FOLLOW_UP).range(3, 20).cooldown(40),
                ShinigamiKit.move("breakaway", "shunpo_out")
                        .use(Use.ESCAPE).range(0, 6).cooldown(220).then("shakkaho"))
            .punish("thrust", "shunpo_strike", "harai").build();

    /** The squad leader: everything, best everywhere, Danku, Zangerin. */
    public static final ShinigamiKit FIRST_LIEUTENANT = ShinigamiKit.kit(
                    "first_lieutenant", "Lieutenant", 1, "Lieutenant")
            .summary("The elite (1st Division Lieutenant, badge and all): "
                    + "decides fastest, armoured Byakurai, Rikujokoro into a "
                    + "Shunpo strike, Thrust, Harai, Debana and Suriage against "
                    + "your swings, Danku against ranged fire, Empowered Waza "
                    + "and an armoured Zangerin when it is losing. Kaeshi and "
                    + "Sekienton to break away.")
            .palette(0xFF7A3A)
            .body(150.0, 0.31, 0.6, 26)
            .band(2.0, 7.0)
            .chain(3, 4, 12, 22, 6.0F)
            .guard(0.60, 0.90, 0.35)
            .flash(0.60, 0.3, 50)
            .pressure(3).tempo(16, 28, 2).kidoCooldowns(0.5).lowHealth(0.4)
            .moves(
                ShinigamiKit.move("byakurai").range(2.0, 6.0).weight(2)
                                      .instant().armored().onHit("strike", "chain").onMiss("thrust"),
                ShinigamiKit.move("rikujokoro").range(5.0, 12).weight(2)
                             .chant(4).onHit("shunpo_strike", "thrust").onMiss("shakkaho"),
                ShinigamiKit.move("shakkaho").range(7.0, 20).weight(1),
                ShinigamiKit.move("thrust").range(3.5, 8.5).weight(2)
                        .armored().onHit("tobikomi").onMiss("harai"),
                ShinigamiKit.move("tobikomi").use(Use.FOLLOW_UP).range(0, 9.5),
                ShinigamiKit.move("harai").range(4.5, 14).weight(2)
                        .armored().onHit("chain"),
                ShinigamiKit.move("strike").range(0, 2.8).weight(2).onHit("chain"),
                ShinigamiKit.move("debana").use(Use.GUARD_MELEE).range(0, 3.2).armored().onHit("chain"),
                ShinigamiKit.move("suriage").use(Use.GUARD_MELEE).range(0, 3.5),
                ShinigamiKit.move("empowered_waza").use(Use.LOW_HEALTH).range(0, 30),
                ShinigamiKit.move("zangerin").use(Use.LOW_HEALTH).range(0, 9).armored(),
                ShinigamiKit.move("shunpo_strike").use(Use.FOLLOW_UP).range(3, 20).cooldown(40),
                ShinigamiKit.move("senka").use(Use.FOLLOW_UP).range(0, 12).cooldown(40).then("strike", "chain"),
                ShinigamiKit.move("kaeshi_escape", "kaeshi").use(Use.ESCAPE).range(0, 12).then("strike", "chain"),
                ShinigamiKit.move("sekienton_escape", "sekienton")
                        .use(Use.ESCAPE).range(0, 10).then("senka"),
                ShinigamiKit.move("danku").use(Use.GUARD_RANGED).range(8, 40).armored().cooldown(600))
            .punish("shunpo_strike", "thrust", "byakurai").guardBreak("senka", "debana")
            .build();

    // --- Named presets --------------------------------------------------

    /** Ichigo – shikai Zangetsu, berserker at his best. */
    public static final ShinigamiKit ICHIGO_SPAR = ShinigamiKit.kit(
                    "ichigo_spar", "Substitute Shinigami", 0, "Substitute")
            .summary("Ichigo before his Bankai: presses with the cleaver, "
                    + "chases his Getsuga Tensho, dashes in with the cleave, "
                    + "counters a rush. Grows faster and harder the longer you "
                    + "fight and answers your habits; bursts his Reiatsu when "
                    + "cornered.")
            .named("Ichigo", "Kurosaki", "", NamedFighters.ICHIGO_LOOK,
                    () -> new ItemStack(BleachItems.SHIKAI_ZANGETSU.get()))
            .palette(0x8FC8FF)
            .body(210.0, 0.31, 0.55, 28)
            .band(0, 4.0)
            .chain(3, 5, 8, 16, 6.5F)
            .guard(0.25, 0.4, 0.15)
            .flash(0.60, 0.2, 55)
            .pressure(4).tempo(18, 32, 4).lowHealth(0.45)
            .escalation(new ShinigamiKit.Escalation(
                    0.006, 0.020, 0.012, 0.40, 0.50, 0.35, 0.15,
                    List.of(0.34, 0.67, 1.0)
            ))
            .adaptation(0.6, 0.60)
            .moves(
                ShinigamiKit.move("getsuga", "zangetsu_c").range(6.0, 22).weight(3)
                        .armored().tags(RANGED, AREA).onHit("cleave", "shunpo_in").onMiss("shunpo_in"),
                ShinigamiKit.move("cleave", "zangetsu_z").range(3.0, 9.0).weight(3)
                        .tags(CLOSER, BREAKER).onHit("chain").onMiss("getsuga"),
                ShinigamiKit.move("counter", "zangetsu_x").use(Use.GUARD_MELEE).range(0, 3.5).tags(COUNTER),
                ShinigamiKit.move("getsuga_close", "zangetsu_c")
                        .use(Use.FOLLOW_UP).range(0, 6).armored().resolve(0.5).then("shunpo_in"),
                ShinigamiKit.move("shunpo_strike").range(6.0, 16).weight(2).resolve(0.3).tags(CLOSER),
                ShinigamiKit.move("shunpo_behind").range(2.5, 10).weight(1).cooldown(80).resolve(0.6).tags(BREAKER).then("chain"),
                ShinigamiKit.move("shunpo_escape", "shunpo_out")
                        .use(Use.ESCAPE).range(0, 8).then("getsuga"),
                ShinigamiKit.move("reiatsu_burst").use(Use.LOW_HEALTH).range(0, 30))
            .punish("cleave", "chain")
            .guardBreak("cleave", "shunpo_behind")
            .afterChain("getsuga_close", "cleave")
            .build();

    /** Byakuya – the Senka signature and precise Kido. */
    public static final ShinigamiKit BYAKUYA_SPAR = ShinigamiKit.kit(
                    "byakuya_spar", "6th Division Captain", 6, "Captain")
            .summary("Byakuya with Kido only, all without incantation: "
                    + "Byakurai and Sokatsui at range, Rikujokoro into Senka "
                    + "(behind you, the cut), Sai against a rush, Danku "
                    + "against ranged fire, Utsusemi to slip a combo. Calm and "
                    + "exact; reads you a little.")
            .named("Byakuya", "Kuchiki", "Captain", NamedFighters.BYAKUYA_LOOK,
                    () -> new ItemStack(BleachItems.ZANPAKUTO_SENBONZAKURA.get()))
            .palette(0xF4F2FF)
            .body(200.0, 0.30, 0.6, 28)
            .band(3.0, 9.0)
            .chain(2, 3, 16, 26, 6.5F)
            .guard(0.60, 0.85, 0.40)
            .flash(0.65, 0.4, 40)
            .pressure(4).tempo(24, 40, 3).kidoCooldowns(0.45).kidoPower(1.30).lowHealth(0.4)
            .adaptation(0.5, 0.45)
            .moves(
                ShinigamiKit.move("rikujokoro").use(Use.OPENER).range(0, 12).weight(2)
                             .instant().tags(BIND).onHit("senka", "sokatsui").onMiss("sokatsui", "byakurai"),
                ShinigamiKit.move("byakurai").range(3.0, 15).weight(3)
                                      .instant().armored().tags(RANGED).onHit("senka", "chain").onMiss("shunpo_behind"),
                ShinigamiKit.move("sokatsui").range(5.0, 16).weight(2)
                             .instant().armored().tags(RANGED, AREA).onHit("rikujokoro").onMiss("byakurai"),
                ShinigamiKit.move("senka").use(Use.FOLLOW_UP).range(0, 14).cooldown(40).tags(BREAKER).then("chain"),
                ShinigamiKit.move("shunpo_behind").range(3.0, 12).weight(1)
                             .cooldown(60).tags(BREAKER, CLOSER).then("chain"),
                ShinigamiKit.move("sai").use(Use.GUARD_MELEE).range(0, 3.2).instant().tags(COUNTER).onHit("senka", "chain"),
                ShinigamiKit.move("danku").use(Use.GUARD_RANGED).range(7, 40).instant().armored().cooldown(400),
                ShinigamiKit.move("utsusemi").use(Use.ESCAPE).range(0, 6).cooldown(160).then("byakurai"),
                ShinigamiKit.move("rikujokoro_finish", "rikujokoro")
                             .use(Use.LOW_HEALTH).range(0, 14).instant().onHit("sokatsui"))
            .punish("sokatsui", "senka", "byakurai")
            .guardBreak("shunpo_behind", "senka")
            .afterChain("byakurai")
            .build();

    /** Hitsugaya – Kido read fast. */
    public static final ShinigamiKit HITSUGAYA_SPAR = ShinigamiKit.kit(
                    "hitsugaya_spar", "10th Division Captain", 10, "Captain")
            .summary("Hitsugaya with Kido only: quick Shakkaho, an armoured "
                    + "Sokatsui chased by a Shakkaho, Hyapporankan and Rikujokoro "
                    + "into Sokatsui, Danku without incantation, Sai and his "
                    + "sealed blade up close. Reads your habits fast and flanks; "
                    + "Sho to break away.")
            .named("Toshiro", "Hitsugaya", "Captain", NamedFighters.HITSUGAYA_LOOK,
                    () -> new ItemStack(BleachItems.ZANPAKUTO_HYORINMARU.get()))
            .palette(0x9FE8FF)
            .body(185.0, 0.33, 0.4, 28)
            .band(4.0, 12)
            .chain(2, 4, 12, 22, 6.0F)
            .guard(0.55, 0.8, 0.45)
            .flash(0.60, 0.3, 45)
            .pressure(3).tempo(20, 34, 3).kidoCooldowns(0.5).kidoPower(1.20).lowHealth(0.4)
            .adaptation(1.0, 0.60)
            .moves(
                ShinigamiKit.move("rikujokoro").use(Use.OPENER).range(0, 12).weight(1)
                             .chant(8).tags(BIND).onHit("sokatsui").onMiss("shakkaho"),
                ShinigamiKit.move("shakkaho").range(5.0, 18).weight(3).chant(6).tags(RANGED),
                ShinigamiKit.move("sokatsui").range(5.0, 16).weight(2).chant(12)
                             .armored().tags(RANGED, AREA).then("shakkaho_combo"),
                ShinigamiKit.move("shakkaho_combo", "shakkaho")
                             .use(Use.FOLLOW_UP).range(3, 20).instant(),
                ShinigamiKit.move("hyapporankan").range(6.0, 16).weight(2)
                             .chant(10).tags(BIND, AREA).onHit("sokatsui", "shakkaho_combo").onMiss("shakkaho"),
                ShinigamiKit.move("shunpo_behind").range(3.0, 10).weight(1)
                             .cooldown(70).tags(BREAKER, CLOSER).then("chain"),
                ShinigamiKit.move("sai").use(Use.GUARD_MELEE).range(0, 3.2).instant().tags(COUNTER).onHit("chain"),
                ShinigamiKit.move("danku").use(Use.GUARD_RANGED).range(7, 40).instant().armored().cooldown(420),
                ShinigamiKit.move("sho_escape", "sho").use(Use.ESCAPE).range(0, 7).instant().then("shunpo_out"),
                ShinigamiKit.move("rikujokoro_finish", "rikujokoro")
                             .use(Use.LOW_HEALTH).range(0, 14).instant().onHit("sokatsui"))
            .punish("sokatsui", "shakkaho_combo", "chain")
            .guardBreak("shunpo_behind", "hyapporankan")
            .afterChain("shakkaho_combo")
            .build();

    // --- Bosses ---------------------------------------------------------

    /**
     * Ichigo – the boss: Getsuga told as a lane, the slam as a circle round
     * him; Bankai at 55%, and at 20% he will not lose.
     */
    public static final ShinigamiKit ICHIGO_BOSS = ShinigamiKit.kit(
                    "ichigo_boss", "Substitute Shinigami", 0, "Substitute")
            .summary("Ichigo as a boss: the spar's berserker, harder, reading "
                    + "you faster; Getsuga told as a lane, the ground-struck "
                    + "Getsuga as a circle. At 55% he releases his Bankai (black "
                    + "Getsuga lanes, the air barrage, the afterimage blitz, the "
                    + "Getsuga Blast, the point-blank); at 20% he will not lose.")
            .named("Ichigo", "Kurosaki", "", NamedFighters.ICHIGO_LOOK,
                    () -> new ItemStack(BleachItems.SHIKAI_ZANGETSU.get()))
            .boss("bossbar.bleachcraft.captain.substitute",
                    new ShinigamiKit.Phase(0.55, "bankai", "", 0.85, 1.15, "kuroi"),
                    new ShinigamiKit.Phase(0.20, "", "I'm not losing here!", 0.75, 1.15, "getsuga_slam"))
            .palette(0x8FC8FF)
            .body(480.0, 0.32, 0.7, 32)
            .band(0, 5)
            .chain(3, 6, 6, 14, 7.0F)
            .guard(0.30, 0.45, 0.20)
            .flash(0.65, 0.25, 45)
            .pressure(5).tempo(16, 28, 3).lowHealth(0.30)
            .escalation(new ShinigamiKit.Escalation(
                    0.008, 0.020, 0.012, 0.45, 0.50, 0.35, 0.18,
                    List.of(0.34, 0.67, 1.0)
            ))
            .adaptation(0.9, 0.80)
            .moves(
                // Getsuga told as a lane.
                ShinigamiKit.move("getsuga", "zangetsu_c").range(6.0, 24).weight(3)
                        .until(0).tell(LANE, 6.5, 34, 12).tags(RANGED, AREA).onHit("cleave", "shunpo_in").onMiss("shunpo_in"),
                ShinigamiKit.move("cleave", "zangetsu_z").range(3.0, 9.0).weight(3)
                        .until(0).tags(CLOSER, BREAKER).onHit("chain").onMiss("getsuga"),
                ShinigamiKit.move("counter", "zangetsu_x").use(Use.GUARD_MELEE).range(0, 3.5).until(0).tags(COUNTER),
                ShinigamiKit.move("getsuga_close", "zangetsu_c")
                        .use(Use.FOLLOW_UP).range(0, 6).armored().until(0).then("shunpo_in"),
                // The ground-struck Getsuga: a round shockwave around him.
                ShinigamiKit.move("getsuga_slam", "boss_getsuga_slam").range(0.0, 5.0).weight(2).cooldown(320)
                        .tell(CIRCLE_SELF, 6.0, 0, 16).tags(AREA, COUNTER).then("cleave", "blitz", "chain"),
                ShinigamiKit.move("shunpo_strike").range(6.0, 16).weight(2).tags(CLOSER),
                ShinigamiKit.move("shunpo_behind").range(2.5, 10).weight(1).cooldown(70).resolve(0.4).tags(BREAKER).then("chain"),
                // Bankai patterns join at 55%.
                ShinigamiKit.move("kuroi", "zangetsu_c").range(6.0, 30).weight(3).phase(1)
                        .tell(LANE, 10.0, 40, 14).tags(RANGED, AREA).then("shunpo_in"),
                ShinigamiKit.move("barrage", "zangetsu_x").range(4.0, 20).weight(2).phase(1)
                        .armored().tags(RANGED),
                ShinigamiKit.move("blitz", "zangetsu_z").range(2.0, 16).weight(3).phase(1)
                        .armored().tags(CLOSER, BREAKER),
                /** The Getsuga Blast: a long lane. */
                ShinigamiKit.move("blast", "zangetsu_g").range(4.0, 26).weight(2).phase(1)
                        .tell(LANE, 8.5, 37, 16).tags(AREA),
                /** At point-blank the answer is the point-blank, not Getsuga. */
                ShinigamiKit.move("point_blank", "zangetsu_r").range(0.0, 7.0).weight(2).phase(1)
                        .armored().tags(BREAKER),
                ShinigamiKit.move("kuroi_close", "zangetsu_c")
                        .use(Use.FOLLOW_UP).range(0, 7).phase(1).armored().then("shunpo_in"),
                ShinigamiKit.move("shunpo_escape", "shunpo_out")
                        .use(Use.ESCAPE).range(0, 8).then("getsuga", "kuroi"),
                ShinigamiKit.move("reiatsu_burst").use(Use.LOW_HEALTH).range(0, 30))
            .punish("cleave", "blitz", "point_blank", "chain")
            .guardBreak("cleave", "blitz", "shunpo_behind")
            .afterChain("getsuga_close", "kuroi_close", "point_blank", "cleave")
            .build();

    /**
     * Byakuya – the boss: instant Kido and the marked Senka; at 70%
     * "Scatter, Senbonzakura", the reassembly a red ring round him; quicker
     * again at 30%.
     */
    public static final ShinigamiKit BYAKUYA_BOSS = ShinigamiKit.kit(
                    "byakuya_boss", "6th Division Captain", 6, "Captain")
            .summary("Byakuya as a boss: instant Kido and the marked Senka (a "
                    + "red circle at your feet, then him behind you), then at "
                    + "70% \"Scatter, Senbonzakura\": Violent Thorns after a "
                    + "bind, the Sakura Vortex (a red circle round him), the "
                    + "reassembling blade (a red ring), petal strikes; quicker "
                    + "again at 30%.")
            .named("Byakuya", "Kuchiki", "Captain", NamedFighters.BYAKUYA_LOOK,
                    () -> new ItemStack(BleachItems.ZANPAKUTO_SENBONZAKURA.get()))
            .boss("bossbar.bleachcraft.captain", new ShinigamiKit.Phase(0.70, "shikai", "", 0.90, 1.10, "thorns"),
                    new ShinigamiKit.Phase(0.30, "", "You leave me no choice.", 0.80, 1.15, "senka_mark"))
            .palette(0xF4F2FF)
            .body(440.0, 0.31, 0.7, 32)
            .band(3.0, 10)
            .chain(2, 3, 14, 24, 7.0F)
            .guard(0.65, 0.90, 0.45)
            .flash(0.70, 0.45, 36)
            .pressure(4).tempo(22, 36, 3).kidoCooldowns(0.40).kidoPower(1.45).lowHealth(0.30)
            .adaptation(0.6, 0.55)
            .moves(
                ShinigamiKit.move("rikujokoro").use(Use.OPENER).range(0, 12).weight(2)
                             .instant().tags(BIND).onHit("thorns", "senka", "sokatsui").onMiss("sokatsui", "byakurai"),
                ShinigamiKit.move("byakurai").range(3.0, 15).weight(3)
                                      .instant().armored().tags(RANGED).onHit("senka", "chain").onMiss("shunpo_behind"),
                ShinigamiKit.move("sokatsui").range(5.0, 16).weight(2)
                             .instant().armored().tags(RANGED, AREA).onHit("rikujokoro", "thorns").onMiss("byakurai"),
                ShinigamiKit.move("senka").use(Use.FOLLOW_UP).range(0, 14).cooldown(40).tags(BREAKER).then("chain"),
                ShinigamiKit.move("shunpo_behind").range(3.0, 12).weight(1).cooldown(60).tags(BREAKER, CLOSER).then("chain"),
                ShinigamiKit.move("sai").use(Use.GUARD_MELEE).range(0, 3.2).instant().tags(COUNTER).onHit("senka", "chain"),
                ShinigamiKit.move("danku").use(Use.GUARD_RANGED).range(7, 40).instant().armored().cooldown(400),
                ShinigamiKit.move("utsusemi").use(Use.ESCAPE).range(0, 6).cooldown(160).then("byakurai", "thorns"),
                /** "Scatter, Senbonzakura": the petal moves join at 70%. */
                ShinigamiKit.move("scatter", "senbonzakura_c")
                             .range(0.0, 30).weight(3).phase(1).armored().cooldown(40),
                ShinigamiKit.move("thorns", "senbonzakura_x")
                             .range(4.0, 24).weight(3).phase(1).tags(RANGED, BIND).then("byakurai"),
                /** The Sakura Vortex: a circle round him. */
                ShinigamiKit.move("vortex", "senbonzakura_z")
                             .range(0.0, 9).weight(2).phase(1)
                             .tell(CIRCLE_SELF, 14.0, 0, 22).tags(AREA, COUNTER),
                // The reassembling blade: a red ring round him.
                ShinigamiKit.move("reassemble", "senbonzakura_c")
                             .range(2.8, 4.6).weight(3)
                             .phase(1).cooldown(300).tell(RING_SELF, 3.0, 4.6, 12)
                             .tags(COUNTER, AREA).then("senka", "chain"),
                ShinigamiKit.move("senka_mark", "boss_senka_mark")
                             .range(2.0, 16).weight(2).cooldown(220)
                             .tell(CIRCLE_TARGET, 2.4, 0, 20)
                             .tags(CLOSER, BREAKER).then("sokatsui", "thorns"),
                ShinigamiKit.move("rikujokoro_finish", "rikujokoro")
                             .use(Use.LOW_HEALTH).range(0, 14).instant().onHit("sokatsui", "thorns"))
            .punish("thorns", "sokatsui", "senka", "byakurai")
            .guardBreak("shunpo_behind", "senka", "senka_mark")
            .afterChain("byakurai", "thorns")
            .build();

    /**
     * Hitsugaya – the boss: quick-cast Kido until 70%, then Hyorinmaru, its
     * moves told in advance; Sennen Hyoro at 30%. The wide Sokatsui is told
     * as a lane.
     */
    public static final ShinigamiKit HITSUGAYA_BOSS = ShinigamiKit.kit(
                    "hitsugaya_boss", "10th Division Captain", 10, "Captain")
            .summary("Hitsugaya as a boss: quick Kido read fast, then at 70% "
                    + "Hyorinmaru: the ice dragon (a red circle where it dives), "
                    + "the ice wave (a red cone), Kori no Ha (a red lane), "
                    + "Ryusenka after a bind, the ice wall against ranged "
                    + "fire; at 30% Sennen Hyoro, the ice prison (a red "
                    + "circle at your feet). His wide Sokatsui is told as a red lane.")
            .named("Toshiro", "Hitsugaya", "Captain", NamedFighters.HITSUGAYA_LOOK,
                    () -> new ItemStack(BleachItems.ZANPAKUTO_HYORINMARU.get()))
            .boss("bossbar.bleachcraft.captain", new ShinigamiKit.Phase(0.70, "shikai", "", 0.90, 1.10, "wave"),
                    new ShinigamiKit.Phase(0.30, "", "This ends now.", 0.80, 1.15, "sennen_hyoro"))
            .palette(0x9FE8FF)
            .body(420.0, 0.34, 0.5, 32)
            .band(4.0, 13)
            .chain(2, 4, 10, 20, 6.5F)
            .guard(0.60, 0.85, 0.50)
            .flash(0.65, 0.35, 40)
            .pressure(3).tempo(18, 30, 3).kidoCooldowns(0.45).kidoPower(1.35).lowHealth(0.30)
            .adaptation(1.2, 0.75)
            .moves(
                ShinigamiKit.move("rikujokoro").use(Use.OPENER).range(0, 12).weight(1)
                             .chant(8).tags(BIND).onHit("ryusenka", "sokatsui").onMiss("shakkaho"),
                ShinigamiKit.move("shakkaho").range(5.0, 18).weight(3).chant(6).tags(RANGED),
                ShinigamiKit.move("sokatsui").range(5.0, 16).weight(2).chant(12)
                             .armored().tags(RANGED, AREA).then("shakkaho_combo"),
                ShinigamiKit.move("shakkaho_combo", "shakkaho")
                             .use(Use.FOLLOW_UP).range(3, 20).instant(),
                // The wide Sokatsui, told as a lane.
                ShinigamiKit.move("sokatsui_wide", "sokatsui")
                             .range(5.0, 16).weight(2).instant()
                             .tell(LANE, 2.6, 18, 12).tags(RANGED, AREA).then("shakkaho_combo"),
                ShinigamiKit.move("hyapporankan").range(6.0, 16).weight(2)
                             .chant(10).tags(BIND, AREA).onHit("ryusenka", "sokatsui").onMiss("shakkaho"),
                ShinigamiKit.move("shunpo_behind").range(3.0, 10).weight(1)
                             .cooldown(70).tags(BREAKER, CLOSER).then("chain"),
                ShinigamiKit.move("sai").use(Use.GUARD_MELEE).range(0, 3.2).instant().tags(COUNTER).onHit("chain"),
                ShinigamiKit.move("danku").use(Use.GUARD_RANGED).range(7, 40).instant().armored().cooldown(420).until(0),
                ShinigamiKit.move("sho_escape", "sho").use(Use.ESCAPE).range(0, 7).instant().then("shunpo_out"),
                // Hyorinmaru joins at 70%.
                ShinigamiKit.move("dragon", "hyorinmaru_c")
                             .range(6.0, 26).weight(3).phase(1)
                             .tell(CIRCLE_TARGET, 4.0, 0, 14).tags(RANGED, AREA),
                ShinigamiKit.move("wave", "hyorinmaru_x")
                             .range(3.0, 22).weight(3).phase(1)
                             .tell(CONE, 26.0, 36.0, 14).tags(AREA, RANGED),
                ShinigamiKit.move("ryusenka", "hyorinmaru_z")
                             .range(2.0, 8.5).weight(2).phase(1).armored()
                             .tags(CLOSER).onHit("shakkaho_combo", "chain"),
                ShinigamiKit.move("ice_wall", "hyorinmaru_g")
                             .use(Use.GUARD_RANGED).range(7, 40).phase(1).armored().cooldown(320),
                ShinigamiKit.move("crescent", "hyorinmaru_r")
                             .range(4.0, 24).weight(2).phase(1)
                             .tell(LANE, 6.0, 29, 12).tags(AREA, CLOSER),
                // 30%: Sennen Hyoro, the ice prison at your feet.
                ShinigamiKit.move("sennen_hyoro", "boss_sennen_hyoro").range(0.0, 18).weight(3).phase(2).cooldown(260)
                             .tell(CIRCLE_TARGET, 3.5, 0, 28).tags(BIND, AREA).onHit("dragon", "sokatsui"),
                ShinigamiKit.move("rikujokoro_finish", "rikujokoro")
                             .use(Use.LOW_HEALTH).range(0, 14).instant().onHit("ryusenka", "sokatsui"))
            .punish("ryusenka", "sokatsui", "shakkaho_combo", "chain")
            .guardBreak("shunpo_behind", "hyapporankan", "ryusenka")
            .afterChain("shakkaho_combo", "ryusenka")
            .build();

    /**
     * Ichigo's Bankai boss: his Shikai kit until 50%, then Bankai, healed
     * full; the Hollow mask at 45%; at 15% everything into one Getsuga.
     */
    public static final ShinigamiKit ICHIGO_BANKAI_BOSS = ShinigamiKit.kit(
                    "ichigo_bankai_boss", "Substitute Shinigami", 0, "Substitute")
            .summary("Ichigo's Bankai boss: his Shikai until 50%, then \"Bankai! "
                    + "Tensa Zangetsu\", healed full: hyper-speed, afterimages, "
                    + "black Getsuga lanes, the crossfire (a Getsuga, Shunpo "
                    + "behind you, another from behind), the point-blank; at 45% "
                    + "his Hollow mask (stronger; it cracks, shatters, leaves him "
                    + "open, comes back); at 15% everything into one Getsuga.")
            .named("Ichigo", "Kurosaki", "", NamedFighters.ICHIGO_LOOK,
                    () -> new ItemStack(BleachItems.SHIKAI_ZANGETSU.get()))
            .boss("bossbar.bleachcraft.captain.substitute",
                    new ShinigamiKit.Phase(0.50, "bankai", "", 0.80, 1.15, "blitz", true),
                    new ShinigamiKit.Phase(0.45, "mask", "", 0.90, 1.10, "kuroi_cross"),
                    new ShinigamiKit.Phase(0.15, "", "This is everything I've got!", 0.85, 1.15, "final_getsuga"))
            .palette(0x8FC8FF)
            .body(500.0, 0.33, 0.75, 32)
            .band(0, 5)
            .chain(3, 6, 5, 12, 7.5F)
            .guard(0.35, 0.50, 0.25)
            .flash(0.75, 0.30, 40)
            .pressure(5).tempo(14, 26, 3).lowHealth(0.30)
            .escalation(new ShinigamiKit.Escalation(
                    0.008, 0.020, 0.012, 0.45, 0.50, 0.35, 0.18,
                    List.of(0.34, 0.67, 1.0)
            ))
            .adaptation(1.0, 0.85)
            .moves(
                // His shikai-era answers stand until the release.
                ShinigamiKit.move("getsuga", "zangetsu_c").range(6.0, 24).weight(3)
                        .until(0).tell(LANE, 6.5, 34, 12).tags(RANGED, AREA).onHit("cleave", "shunpo_in").onMiss("shunpo_in"),
                ShinigamiKit.move("cleave", "zangetsu_z").range(3.0, 9.0).weight(3)
                        .until(0).tags(CLOSER, BREAKER).onHit("chain").onMiss("getsuga"),
                ShinigamiKit.move("counter", "zangetsu_x").use(Use.GUARD_MELEE).range(0, 3.5).until(0).tags(COUNTER),
                ShinigamiKit.move("getsuga_close", "zangetsu_c")
                        .use(Use.FOLLOW_UP).range(0, 6).armored().until(0).then("shunpo_in"),
                ShinigamiKit.move("getsuga_slam", "boss_getsuga_slam").range(0.0, 5.0).weight(2).cooldown(320)
                        .tell(CIRCLE_SELF, 6.0, 0, 16).tags(AREA, COUNTER).then("cleave", "blitz", "chain"),
                ShinigamiKit.move("shunpo_strike").range(6.0, 16).weight(2).tags(CLOSER),
                ShinigamiKit.move("shunpo_behind").range(2.5, 10).weight(1).cooldown(70).resolve(0.4).tags(BREAKER).then("chain"),
                // The Bankai.
                ShinigamiKit.move("blitz", "zangetsu_z").range(2.0, 16).weight(3).phase(1)
                        .armored().tags(CLOSER, BREAKER),
                ShinigamiKit.move("kuroi", "zangetsu_c").range(6.0, 30).weight(3).phase(1)
                        .tell(LANE, 10.0, 40, 14).tags(RANGED, AREA).then("shunpo_in"),
                ShinigamiKit.move("barrage", "zangetsu_x").range(4.0, 20).weight(2).phase(1)
                        .armored().tags(RANGED),
                ShinigamiKit.move("blast", "zangetsu_g").range(4.0, 26).weight(2).phase(1)
                        .tell(LANE, 8.5, 37, 16).tags(AREA),
                ShinigamiKit.move("point_blank", "zangetsu_r").range(0.0, 7.0).weight(2).phase(1)
                        .armored().tags(BREAKER),
                ShinigamiKit.move("kuroi_close", "zangetsu_c")
                        .use(Use.FOLLOW_UP).range(0, 7).phase(1).armored().then("shunpo_in"),
                // The crossfire: a Getsuga, a Shunpo behind you, then another
                // Getsuga from behind.
                ShinigamiKit.move("kuroi_cross", "zangetsu_c").range(6.0, 24).weight(2).phase(1)
                        .cooldown(10).spacing(240).tell(LANE, 10.0, 40, 12).tags(RANGED, AREA).then("cross_behind"),
                ShinigamiKit.move("cross_behind", "shunpo_behind").use(Use.FOLLOW_UP).range(0, 40)
                        .phase(1).then("kuroi_back"),
                ShinigamiKit.move("kuroi_back", "zangetsu_c").use(Use.FOLLOW_UP).range(0, 14).phase(1)
                        .tell(LANE, 10.0, 40, 22).tags(AREA),
                // The last fight.
                ShinigamiKit.move("final_getsuga", "zangetsu_c").range(4.0, 30).weight(1).phase(3)
                        .cooldown(400).tell(LANE, 10.0, 46, 34).tags(AREA),
                ShinigamiKit.move("shunpo_escape", "shunpo_out")
                        .use(Use.ESCAPE).range(0, 8).then("getsuga", "kuroi"),
                ShinigamiKit.move("reiatsu_burst").use(Use.LOW_HEALTH).range(0, 30))
            .punish("cleave", "blitz", "point_blank", "chain")
            .guardBreak("cleave", "blitz", "shunpo_behind")
            .afterChain("getsuga_close", "kuroi_close", "point_blank", "cleave")
            .build();

    /**
     * Byakuya's Bankai boss: Senbonzakura at 75%, then Bankai at 50%, healed
     * full; Senkei at 40%, Shukei at 15%.
     */
    public static final ShinigamiKit BYAKUYA_BANKAI_BOSS = ShinigamiKit.kit(
                    "byakuya_bankai_boss", "6th Division Captain", 6, "Captain")
            .summary("Byakuya's Bankai boss: instant Kido and Senka, \"Scatter\" "
                    + "at 75%, then at 50% \"Bankai. Senbonzakura Kageyoshi\", "
                    + "healed full: Gokei after a bind (a red circle at your "
                    + "feet), the petal shroud, the blade strokes, Shunpo out of "
                    + "reach; at 40% Senkei walls you in with him (Ikka "
                    + "Senjinka, a red circle; the called sword; point-blank "
                    + "Byakurai); at 15% Shukei: Hakuteiken, the white sword's "
                    + "flash cut (a red lane).")
            .named("Byakuya", "Kuchiki", "Captain", NamedFighters.BYAKUYA_LOOK,
                    () -> new ItemStack(BleachItems.ZANPAKUTO_SENBONZAKURA.get()))
            .boss("bossbar.bleachcraft.captain", new ShinigamiKit.Phase(0.75, "shikai", "", 0.90, 1.10, "thorns"),
                    new ShinigamiKit.Phase(0.50, "bankai", "", 0.85, 1.15, "gokei", true),
                    new ShinigamiKit.Phase(0.40, "", "Senkei. Senbonzakura Kageyoshi.", 0.85, 1.15, "senkei"),
                    new ShinigamiKit.Phase(0.15, "", "The next blow decides it.", 0.80, 1.20, "shukei"))
            .palette(0xF4F2FF)
            .body(460.0, 0.31, 0.7, 32)
            .band(5.0, 12)
            .chain(2, 3, 14, 24, 7.0F)
            .guard(0.65, 0.90, 0.45)
            .flash(0.70, 0.45, 36)
            .pressure(4).tempo(20, 34, 3).kidoCooldowns(0.40).kidoPower(1.45).lowHealth(0.30)
            .adaptation(0.6, 0.55)
            .moves(
                // Kido and Senka.
                ShinigamiKit.move("rikujokoro").use(Use.OPENER).range(0, 12).weight(2)
                             .instant().tags(BIND).onHit("gokei", "thorns", "senka", "sokatsui").onMiss("sokatsui", "byakurai"),
                ShinigamiKit.move("byakurai").range(3.0, 15).weight(3)
                                      .instant().armored().tags(RANGED).onHit("senka", "chain").onMiss("shunpo_behind"),
                ShinigamiKit.move("sokatsui").range(5.0, 16).weight(2)
                             .instant().armored().tags(RANGED, AREA).onHit("rikujokoro", "gokei").onMiss("byakurai"),
                ShinigamiKit.move("senka").use(Use.FOLLOW_UP).range(0, 14).cooldown(40).tags(BREAKER).then("chain"),
                ShinigamiKit.move("shunpo_behind").range(3.0, 12).weight(1).cooldown(60)
                             .until(1).tags(BREAKER, CLOSER).then("chain"),
                ShinigamiKit.move("sai").use(Use.GUARD_MELEE).range(0, 3.2).instant().tags(COUNTER).onHit("senka", "chain"),
                ShinigamiKit.move("danku").use(Use.GUARD_RANGED).range(7, 40).instant().armored().cooldown(400),
                ShinigamiKit.move("utsusemi").use(Use.ESCAPE).range(0, 6).cooldown(160).then("byakurai", "gokei"),
                ShinigamiKit.move("scatter", "senbonzakura_c")
                             .range(0.0, 30).weight(3).phase(1).until(1).armored().cooldown(40),
                ShinigamiKit.move("thorns", "senbonzakura_x")
                             .range(4.0, 24).weight(3).phase(1).until(1).tags(RANGED, BIND).then("byakurai"),
                ShinigamiKit.move("vortex", "senbonzakura_z")
                             .range(0.0, 9).weight(2).phase(1).until(1)
                             .tell(CIRCLE_SELF, 14.0, 0, 22).tags(AREA, COUNTER),
                ShinigamiKit.move("reassemble", "senbonzakura_c")
                             .range(2.8, 4.6).weight(3)
                             .phase(1).until(1).cooldown(300).tell(RING_SELF, 3.0, 4.6, 12)
                             .tags(COUNTER, AREA).then("senka", "chain"),
                ShinigamiKit.move("senka_mark", "boss_senka_mark")
                             .range(2.0, 16).weight(2).cooldown(220)
                             .tell(CIRCLE_TARGET, 2.4, 0, 20)
                             .tags(CLOSER, BREAKER).then("sokatsui", "gokei"),
                // Bankai – three arrivals (the release + 40% + 15%).
                ShinigamiKit.move("gokei", "senbonzakura_bankai_x")
                             .range(6.0, 22).weight(3).phase(2)
                             .tell(CIRCLE_TARGET, 2.9, 0, 14).tags(AREA, BIND).then("byakurai"),
                ShinigamiKit.move("shroud", "senbonzakura_bankai_c")
                             .use(Use.GUARD_MELEE).range(0, 6).phase(2).armored()
                             .cooldown(260).tags(COUNTER),
                ShinigamiKit.move("shroud_ranged", "senbonzakura_bankai_c")
                             .use(Use.GUARD_RANGED).range(6, 30).phase(2).armored().cooldown(260),
                ShinigamiKit.move("step_out", "shunpo_out")
                             .range(0.0, 2.6).weight(3).phase(2).until(2).cooldown(80).then("byakurai", "gokei"),
                ShinigamiKit.move("senkei", "senbonzakura_bankai_r")
                             .range(0.0, 12).weight(1).phase(3).cooldown(600)
                             .tell(CIRCLE_SELF, 12.0, 0, 14).tags(AREA).then("chain"),
                ShinigamiKit.move("ikka", "senbonzakura_bankai_g")
                             .range(2.0, 10.5).weight(3).phase(3).cooldown(300)
                             .tell(CIRCLE_TARGET, 2.1, 0, 14).tags(AREA, BREAKER).then("chain"),
                ShinigamiKit.move("byakurai_close", "byakurai")
                             .use(Use.FOLLOW_UP).range(0, 7).instant().phase(3),
                /** The 15% release: Shukei, and the Hakuteiken flash cut told as a lane. */
                ShinigamiKit.move("shukei", "senbonzakura_bankai_z").range(0.0, 16).weight(1)
                             .phase(4).armored().cooldown(40),
                ShinigamiKit.move("flash_cut", "senbonzakura_bankai_z")
                             .range(3.0, 12).weight(3).phase(4).cooldown(120)
                             .tell(LANE, 1.4, 12, 10).tags(CLOSER, BREAKER),
                ShinigamiKit.move("rikujokoro_finish", "rikujokoro")
                             .use(Use.LOW_HEALTH).range(0, 14).instant().onHit("gokei", "ikka", "sokatsui"))
            .punish("gokei", "sokatsui", "senka", "byakurai")
            .guardBreak("senka", "senka_mark", "ikka")
            .afterChain("byakurai_close", "byakurai")
            .build();

    /**
     * Hitsugaya's Bankai boss: Hyorinmaru at 75%, then Bankai at 50%, healed
     * full; Hyoten Hyakkaso at 35%, Sennen Hyoro at 15%.
     */
    public static final ShinigamiKit HITSUGAYA_BANKAI_BOSS = ShinigamiKit.kit(
                    "hitsugaya_bankai_boss", "10th Division Captain", 10, "Captain")
            .summary("Hitsugaya's Bankai boss: quick Kido, Hyorinmaru at 75%, "
                    + "then at 50% \"Bankai! Daiguren Hyorinmaru\", healed full: "
                    + "dragons and the crescent, the ice wave from behind you, "
                    + "Kori no Jujika (a red circle), Shinku's beam (a red "
                    + "lane), Tenso Jurin round him (a red circle), Ryusenka; at "
                    + "35% Hyoten Hyakkaso (a slow red circle); at 15% Sennen "
                    + "Hyoro and the ice likeness.")
            .named("Toshiro", "Hitsugaya", "Captain", NamedFighters.HITSUGAYA_LOOK,
                    () -> new ItemStack(BleachItems.ZANPAKUTO_HYORINMARU.get()))
            .boss("bossbar.bleachcraft.captain", new ShinigamiKit.Phase(0.75, "shikai", "", 0.90, 1.10, "wave"),
                    new ShinigamiKit.Phase(0.50, "bankai", "", 0.85, 1.15, "jujika", true),
                    new ShinigamiKit.Phase(0.35, "", "Hyoten Hyakkaso.", 0.85, 1.15, "hyakkaso"),
                    new ShinigamiKit.Phase(0.15, "", "This ends now.", 0.80, 1.20, "sennen_hyoro"))
            .palette(0x9FE8FF)
            .body(440.0, 0.34, 0.5, 32)
            .band(4.0, 13)
            .chain(2, 4, 10, 20, 6.5F)
            .guard(0.60, 0.85, 0.50)
            .flash(0.65, 0.35, 40)
            .pressure(3).tempo(18, 30, 3).kidoCooldowns(0.45).kidoPower(1.35).lowHealth(0.30)
            .adaptation(1.2, 0.75)
            .moves(
                // The Shikai kit stands until the release.
                ShinigamiKit.move("rikujokoro").use(Use.OPENER).range(0, 12).weight(1)
                             .chant(8).until(1).tags(BIND).onHit("ryusenka", "sokatsui").onMiss("shakkaho"),
                ShinigamiKit.move("shakkaho").range(5.0, 18).weight(3).chant(6).tags(RANGED),
                ShinigamiKit.move("sokatsui").range(5.0, 16).weight(2).chant(12)
                             .armored().until(1).tags(RANGED, AREA).then("shakkaho_combo"),
                ShinigamiKit.move("shakkaho_combo", "shakkaho")
                             .use(Use.FOLLOW_UP).range(3, 20).instant(),
                ShinigamiKit.move("sokatsui_wide", "sokatsui")
                             .range(5.0, 16).weight(2).instant().until(1)
                             .tell(LANE, 2.6, 18, 12).tags(RANGED, AREA).then("shakkaho_combo"),
                ShinigamiKit.move("hyapporankan").range(6.0, 16).weight(2)
                             .chant(10).until(1).tags(BIND, AREA).onHit("ryusenka", "sokatsui").onMiss("shakkaho"),
                ShinigamiKit.move("shunpo_behind").range(3.0, 10).weight(1)
                             .cooldown(70).tags(BREAKER, CLOSER).then("chain"),
                ShinigamiKit.move("sai").use(Use.GUARD_MELEE).range(0, 3.2).instant().until(1).tags(COUNTER).onHit("chain"),
                ShinigamiKit.move("danku").use(Use.GUARD_RANGED).range(7, 40).instant().armored().cooldown(420),
                ShinigamiKit.move("sho_escape", "sho").use(Use.ESCAPE).range(0, 7).instant().then("shunpo_out"),
                // Hyorinmaru (phase 1+).
                ShinigamiKit.move("dragon", "hyorinmaru_c")
                             .range(6.0, 26).weight(3).phase(1)
                             .tell(CIRCLE_TARGET, 4.0, 0, 14).tags(RANGED, AREA),
                ShinigamiKit.move("wave", "hyorinmaru_x")
                             .range(3.0, 22).weight(3).phase(1)
                             .tell(CONE, 26.0, 36.0, 14).tags(AREA, RANGED),
                ShinigamiKit.move("ryusenka", "hyorinmaru_z")
                             .range(2.0, 8.5).weight(2).phase(1).armored()
                             .tags(CLOSER).onHit("shakkaho_combo", "chain"),
                ShinigamiKit.move("ice_wall", "hyorinmaru_g")
                             .use(Use.GUARD_RANGED).range(7, 40).phase(1).armored().cooldown(320),
                ShinigamiKit.move("crescent", "hyorinmaru_r")
                             .range(4.0, 24).weight(2).phase(1)
                             .tell(LANE, 6.0, 29, 12).tags(AREA, CLOSER).onMiss("dragon"),
                // 50%: the Bankai.
                ShinigamiKit.move("jujika", "hyorinmaru_bankai_g")
                             .range(3.0, 24).weight(3).phase(2)
                             .tell(CIRCLE_TARGET, 3.0, 0, 12).tags(AREA).onHit("ryusenka", "wave"),
                ShinigamiKit.move("shinku", "hyorinmaru_bankai_x")
                             .range(4.0, 24).weight(2).phase(2)
                             .tell(LANE, 1.4, 25, 12).tags(RANGED),
                ShinigamiKit.move("tenso", "hyorinmaru_bankai_c")
                             .range(0, 9).weight(2).phase(2).cooldown(700)
                             .tell(CIRCLE_SELF, 10.0, 0, 16).tags(AREA, COUNTER),
                ShinigamiKit.move("crescent_flank", "hyorinmaru_r")
                             .range(6.0, 22).weight(2).phase(2)
                             .cooldown(40).spacing(220).tell(LANE, 6.0, 29, 10).tags(AREA).then("flank"),
                ShinigamiKit.move("flank", "shunpo_behind")
                             .use(Use.FOLLOW_UP).range(0, 40).phase(2).then("wave_back"),
                ShinigamiKit.move("wave_back", "hyorinmaru_x")
                             .use(Use.FOLLOW_UP).range(0, 22).phase(2)
                             .tell(CONE, 26.0, 36.0, 10).tags(AREA),
                // 35%: Hyoten Hyakkaso.
                ShinigamiKit.move("hyakkaso", "hyorinmaru_bankai_z")
                             .range(4.0, 26).weight(2).phase(3).cooldown(500)
                             .tell(CIRCLE_TARGET, 3.0, 0, 14).tags(AREA, BIND),
                // 15%: Sennen Hyoro.
                ShinigamiKit.move("sennen_hyoro", "boss_sennen_hyoro").range(0.0, 18).weight(3).phase(4).cooldown(260)
                             .tell(CIRCLE_TARGET, 3.5, 0, 28).tags(BIND, AREA).onHit("dragon", "ryusenka"),
                ShinigamiKit.move("zanhyo", "hyorinmaru_bankai_r")
                             .use(Use.LOW_HEALTH).range(0, 12).phase(2).then("dragon"))
            .punish("ryusenka", "jujika", "shakkaho_combo", "chain")
            .guardBreak("shunpo_behind", "ryusenka", "jujika")
            .afterChain("shakkaho_combo", "ryusenka")
            .build();

    /**
     * Aizen – the boss: instant Kido, Rikujokoro into the Kurohitsugi circle
     * at your feet, Senka from behind, Sai, Danku and Utsusemi.
     */
    public static final ShinigamiKit AIZEN_BOSS = ShinigamiKit.kit(
                    "aizen_boss", "Former 5th Division Captain", 5, "Captain")
            .summary("Aizen as the Hollow line's last fight: instant Kido "
                    + "(Byakurai, Sokatsui), Rikujokoro into Kurohitsugi (a red "
                    + "circle at your feet), Senka from behind, Sai, Danku, "
                    + "Utsusemi. Shatters like glass at half health and stands "
                    + "again (AizenTrial).")
            .named("Sosuke", "Aizen", "", NamedFighters.AIZEN_LOOK,
                    () -> new ItemStack(BleachItems.ASAUCHI.get()))
            .boss("bossbar.bleachcraft.captain.former")
            .palette(0xB89CFF)
            .body(520.0, 0.31, 0.75, 32)
            .band(3.0, 10)
            .chain(3, 5, 10, 20, 7.0F)
            .guard(0.60, 0.85, 0.45)
            .flash(0.70, 0.45, 40)
            .pressure(4).tempo(18, 30, 3).kidoCooldowns(0.40).kidoPower(1.35).lowHealth(0.35)
            .adaptation(0.8, 0.60)
            .moves(
                ShinigamiKit.move("rikujokoro").use(Use.OPENER).range(0, 12).weight(2)
                             .instant().tags(BIND).onHit("kurohitsugi", "senka").onMiss("byakurai"),
                ShinigamiKit.move("byakurai").range(3.0, 16).weight(3)
                                      .instant().armored().tags(RANGED).onHit("senka", "chain").onMiss("shunpo_behind"),
                ShinigamiKit.move("sokatsui").range(5.0, 16).weight(2)
                             .instant().armored().tags(RANGED, AREA).onHit("rikujokoro").onMiss("byakurai"),
                ShinigamiKit.move("kurohitsugi").range(4.0, 18).weight(1)
                             .cooldown(400).tell(CIRCLE_TARGET, 3.5, 0, 30)
                             .tags(AREA).then("shunpo_behind"),
                ShinigamiKit.move("senka").use(Use.FOLLOW_UP).range(0, 14).cooldown(40).tags(BREAKER).then("chain"),
                ShinigamiKit.move("shunpo_behind").range(3.0, 12).weight(2)
                             .cooldown(50).tags(BREAKER, CLOSER).then("chain"),
                ShinigamiKit.move("sai").use(Use.GUARD_MELEE).range(0, 3.2).instant().tags(COUNTER).onHit("senka", "chain"),
                ShinigamiKit.move("danku").use(Use.GUARD_RANGED).range(7, 40).instant().armored().cooldown(400),
                ShinigamiKit.move("utsusemi").use(Use.ESCAPE).range(0, 6).cooldown(140).then("byakurai"),
                /** At low health, a last Kurohitsugi. */
                ShinigamiKit.move("kurohitsugi_finish", "kurohitsugi")
                             .use(Use.LOW_HEALTH).range(0, 18)
                             .tell(CIRCLE_TARGET, 3.5, 0, 26).cooldown(400))
            .punish("sokatsui", "senka", "byakurai")
            .guardBreak("shunpo_behind", "senka")
            .afterChain("byakurai", "senka")
            .build();

    /**
     * Gin – the former captain as a duel: Shinso's long thrusts from range,
     * the sweep and the drag up close, Urozuki from behind, Shunpo and instant
     * Kido between them. ArrancarBosses ends the duel at half health.
     */
    public static final ShinigamiKit GIN_BOSS = ShinigamiKit.kit(
                    "gin_boss", "Former 3rd Division Captain", 3, "Captain")
            .summary("Gin as a duel: \"Shoot to kill, Shinso\" from range (a red "
                    + "lane), the sweep and the serpent up close (red cones), "
                    + "Urozuki from behind, the shove, Shunpo and instant Byakurai. "
                    + "Yields at half health (ArrancarBosses).")
            .named("Gin", "Ichimaru", "", NamedFighters.GIN_LOOK,
                    () -> new ItemStack(BleachItems.SHIKAI_SHINSO.get()))
            .boss("bossbar.bleachcraft.captain.former")
            .palette(0xC9BEE0)
            .body(480.0, 0.32, 0.7, 32)
            .band(4.0, 12)
            .chain(3, 5, 10, 20, 7.0F)
            .guard(0.55, 0.85, 0.45)
            .flash(0.75, 0.55, 36)
            .pressure(4).tempo(18, 30, 3).kidoCooldowns(0.45).kidoPower(1.25).lowHealth(0.35)
            .adaptation(0.7, 0.55)
            .moves(
                ShinigamiKit.move("ikorose", "shinso_ikorose").use(Use.OPENER).range(6.0, 18).weight(3)
                             .tell(LANE, 0.9, 21, 12).tags(RANGED).onHit("shunpo_behind").onMiss("byakurai"),
                ShinigamiKit.move("sweep", "shinso_sweep").range(2.0, 13).weight(3)
                             .tell(CONE, 16.5, 135, 12).tags(AREA).then("chain"),
                ShinigamiKit.move("serpent", "shinso_serpent").range(3.0, 12).weight(2)
                             .tell(CONE, 12.7, 61, 12).tags(RANGED).onHit("urozuki"),
                ShinigamiKit.move("shove", "shinso_shove").range(2.0, 15).weight(2)
                             .tell(LANE, 1.6, 18, 10).tags(CLOSER, BREAKER).then("chain"),
                ShinigamiKit.move("urozuki", "shinso_urozuki").use(Use.FOLLOW_UP).range(0.5, 6)
                             .tags(BREAKER).then("chain"),
                ShinigamiKit.move("byakurai").range(3.0, 16).weight(2)
                             .instant().armored().tags(RANGED).onHit("ikorose").onMiss("shunpo_behind"),
                ShinigamiKit.move("shunpo_behind").range(3.0, 12).weight(2)
                             .cooldown(50).tags(BREAKER, CLOSER).then("urozuki", "chain"),
                ShinigamiKit.move("sai").use(Use.GUARD_MELEE).range(0, 3.2).instant().tags(COUNTER).onHit("urozuki", "chain"),
                ShinigamiKit.move("utsusemi").use(Use.ESCAPE).range(0, 6).cooldown(140).then("ikorose"),
                ShinigamiKit.move("ikorose_finish", "shinso_ikorose").use(Use.LOW_HEALTH).range(4.0, 18)
                             .tell(LANE, 0.9, 21, 10).cooldown(200))
            .punish("ikorose", "shove", "byakurai")
            .guardBreak("shunpo_behind", "shove")
            .afterChain("serpent", "byakurai")
            .build();

    /**
     * Byakuya as the world boss a raid fights in its arena (WorldBossService):
     * Senbonzakura at 90%, Bankai at 60%, Senkei at 30%. The raid
     * sets its health and hit scale.
     */
    public static final ShinigamiKit BYAKUYA_WORLD_BOSS = ShinigamiKit.kit(
                    "byakuya_world_boss", "6th Division Captain", 6, "Captain")
            .summary("Byakuya as the world boss: Kido and Senka, \"Scatter\" at 90% "
                    + "(thorns, the vortex as a red circle round him), Kido "
                    + "and Senka; at 60% \"Bankai. Senbonzakura Kageyoshi\": Gokei "
                    + "(a red circle at your feet) and the shroud; at 30% Senkei "
                    + "and Ikka Senjinka (a red circle).")
            .named("Byakuya", "Kuchiki", "Captain", NamedFighters.BYAKUYA_LOOK,
                    () -> new ItemStack(BleachItems.ZANPAKUTO_SENBONZAKURA.get()))
            .boss("bossbar.bleachcraft.captain",
                    new ShinigamiKit.Phase(0.90, "shikai", "", 0.90, 1.10, "thorns"),
                    new ShinigamiKit.Phase(0.60, "bankai", "", 0.85, 1.15, "gokei"),
                    new ShinigamiKit.Phase(0.30, "", "Senkei. Senbonzakura Kageyoshi.", 0.85, 1.15, "senkei"))
            .palette(0xF4F2FF)
            .body(1024.0, 0.31, 0.9, 64)
            .band(5.0, 14)
            .chain(2, 4, 12, 22, 7.0F)
            .guard(0.60, 0.85, 0.45)
            .flash(0.70, 0.45, 36)
            .pressure(5).tempo(18, 32, 3).kidoCooldowns(0.40).kidoPower(1.45).lowHealth(0.20)
            .adaptation(0.5, 0.50)
            .moves(
                ShinigamiKit.move("rikujokoro").use(Use.OPENER).range(0, 12).weight(2)
                             .instant().tags(BIND).onHit("senka", "sokatsui").onMiss("byakurai"),
                ShinigamiKit.move("scatter", "senbonzakura_c").range(0.0, 30).weight(3).phase(1).until(1)
                             .armored().cooldown(40),
                ShinigamiKit.move("thorns", "senbonzakura_x").range(4.0, 24).weight(3).phase(1).until(1)
                             .tags(RANGED, BIND).then("byakurai"),
                ShinigamiKit.move("vortex", "senbonzakura_z").range(0.0, 9).weight(2).phase(1).until(1)
                             .tell(CIRCLE_SELF, 14.0, 0, 22).tags(AREA, COUNTER),
                ShinigamiKit.move("byakurai").range(3.0, 15).weight(2)
                             .instant().armored().tags(RANGED).onHit("senka", "chain").onMiss("shunpo_behind"),
                ShinigamiKit.move("sokatsui").range(5.0, 16).weight(2)
                             .instant().armored().tags(RANGED, AREA).onHit("gokei").onMiss("byakurai"),
                ShinigamiKit.move("senka").use(Use.FOLLOW_UP).range(0, 14).cooldown(40).tags(BREAKER).then("chain"),
                ShinigamiKit.move("shunpo_behind").range(3.0, 12).weight(1).cooldown(60)
                             .tags(BREAKER, CLOSER).then("chain"),
                ShinigamiKit.move("danku").use(Use.GUARD_RANGED).range(7, 40).instant().armored().cooldown(400),
                ShinigamiKit.move("gokei", "senbonzakura_bankai_x").range(6.0, 22).weight(3).phase(2)
                             .tell(CIRCLE_TARGET, 2.9, 0, 14).tags(AREA, BIND).then("byakurai"),
                ShinigamiKit.move("shroud", "senbonzakura_bankai_c").use(Use.GUARD_MELEE).range(0, 6).phase(2)
                             .armored().cooldown(260).tags(COUNTER),
                ShinigamiKit.move("senkei", "senbonzakura_bankai_r").range(0.0, 12).weight(1).phase(3).cooldown(600)
                             .tell(CIRCLE_SELF, 12.0, 0, 14).tags(AREA).then("chain"),
                ShinigamiKit.move("ikka", "senbonzakura_bankai_g").range(2.0, 10.5).weight(3).phase(3).cooldown(300)
                             .tell(CIRCLE_TARGET, 2.1, 0, 14).tags(AREA, BREAKER).then("chain"))
            .punish("sokatsui", "senka", "byakurai")
            .guardBreak("senka", "shunpo_behind")
            .afterChain("byakurai")
            .build();

    // --- Registry and squads --------------------------------------------

    /** Every kit by id. */
    public static final Map<String, ShinigamiKit> ALL;

    /** Squad compositions by name. */
    public static final Map<String, List<ShinigamiKit>> SQUADS;

    static {
        // A LinkedHashMap keeps insertion order, so ALL iterates in the order listed below: rank
        // and file first, then the Lieutenant, the spar presets and the bosses. A plain HashMap
        // would give any caller walking the registry an unspecified order instead.
        Map<String, ShinigamiKit> all = new LinkedHashMap<>();
        // Static initializers run in textual order. This block sees all 23 kit constants already
        // built only because every one of them is declared above it. A kit constant added below
        // the block would still be null here, and List.of throws NullPointerException on a null
        // element, which fails class initialization. A kit left out of this list is absent from
        // ALL, so byId cannot find it, even though the constant itself stays public.
        for (ShinigamiKit kit : List.of(
                ELEVENTH_BERSERKER, ELEVENTH_DUELIST, ONMITSUKIDO_ASSASSIN,
                KIDO_CORPS_ARTILLERY, KIDO_CORPS_BINDER, FIFTH_TRAPPER,
                SIXTH_SWORDSMAN, FOURTH_MEDIC, THIRTEENTH_SPELLBLADE, NINTH_ENFORCER,
                FIRST_LIEUTENANT,
                ICHIGO_SPAR, BYAKUYA_SPAR, HITSUGAYA_SPAR,
                ICHIGO_BOSS, BYAKUYA_BOSS, HITSUGAYA_BOSS,
                ICHIGO_BANKAI_BOSS, BYAKUYA_BANKAI_BOSS, HITSUGAYA_BANKAI_BOSS,
                AIZEN_BOSS, GIN_BOSS, BYAKUYA_WORLD_BOSS)) {
            // Keyed by each kit's own id. If two kits reported the same id, the later put would
            // silently replace the earlier kit, and the entry would keep the first one's position
            // in the iteration order. byId trims and lowercases the lookup key before reading this
            // map, so a kit can be found through byId only when its id is stored lowercase with no
            // surrounding spaces.
            all.put(kit.id(), kit);
        }
        // Collections.unmodifiableMap returns a read-only view, so put, remove or clear on ALL
        // throws UnsupportedOperationException. The local map is not referenced after this block,
        // so nothing can change the entries under that view once initialization ends.
        ALL = Collections.unmodifiableMap(all);

        // Squads also keep insertion order, like ALL. Each value is a list of kit references. The
        // same kit may appear more than once, and each appearance is the same constant object, so
        // a squad's size counts its members, not its distinct kits.
        Map<String, List<ShinigamiKit>> squads = new LinkedHashMap<>();
        // Example of repeats: the eleventh squad lists ELEVENTH_DUELIST once and
        // ELEVENTH_BERSERKER twice. Iterating it yields three entries built from only two distinct
        // kits, and both berserker entries share one object.
        squads.put("eleventh", List.of(ELEVENTH_DUELIST, ELEVENTH_BERSERKER, ELEVENTH_BERSERKER));
        // All three members are the same ONMITSUKIDO_ASSASSIN constant, so this squad has one
        // distinct kit.
        squads.put("onmitsukido", List.of(ONMITSUKIDO_ASSASSIN, ONMITSUKIDO_ASSASSIN, ONMITSUKIDO_ASSASSIN));
        // One KIDO_CORPS_BINDER and two entries of KIDO_CORPS_ARTILLERY: three members from two
        // distinct kits, like the eleventh squad.
        squads.put("kido_corps", List.of(KIDO_CORPS_BINDER, KIDO_CORPS_ARTILLERY, KIDO_CORPS_ARTILLERY));
        // FOURTH_MEDIC is listed here and again in the vanguard and elite squads. Any change to
        // that one constant therefore changes the makeup of all three squads at once.
        squads.put("patrol", List.of(NINTH_ENFORCER, THIRTEENTH_SPELLBLADE, FOURTH_MEDIC));
        // Three distinct kits: SIXTH_SWORDSMAN, FIFTH_TRAPPER and the shared FOURTH_MEDIC.
        squads.put("vanguard", List.of(SIXTH_SWORDSMAN, FIFTH_TRAPPER, FOURTH_MEDIC));
        // The only squad containing FIRST_LIEUTENANT. Across all six squads only the rank-and-file
        // kits and the Lieutenant appear; no spar preset or boss kit is in any squad.
        squads.put("elite", List.of(FIRST_LIEUTENANT, KIDO_CORPS_BINDER, FOURTH_MEDIC));
        // The outer map is an unmodifiable view, and each inner list from List.of is immutable
        // too. Neither the set of squads nor any squad's members can be changed after
        // initialization.
        SQUADS = Collections.unmodifiableMap(squads);
    }

    /**
     * A private constructor on a final class: the class only holds constants and static lookups,
     * so outside code can neither create an instance nor subclass it.
     */
    private ShinigamiKits() {
    }

    /** Resolve an id across every faction's cast; null when unknown. */
    public static @Nullable ShinigamiKit byId(@Nullable String id) {
        // A null id returns null at once, before trim() could throw, and none of the other faction
        // tables is consulted.
        if (id == null) {
            return null;
        }
        // The normalizing applies only to this faction's table. Surrounding whitespace is trimmed
        // and letters are lowercased with Locale.ROOT, so the result does not depend on the
        // server's default locale; under a Turkish default, for example, lowercasing "I" would
        // give a dotless i. Example: " Ichigo_Boss " becomes "ichigo_boss", which matches
        // ICHIGO_BOSS.
        ShinigamiKit kit = ALL.get(id.trim().toLowerCase(Locale.ROOT));
        // A match here is returned immediately. An id present both in this table and in another
        // faction's table therefore resolves to the Shinigami kit.
        if (kit != null) {
            return kit;
        }
        // The original, unnormalized id is passed on. Any trimming or case folding for the other
        // factions is left to their own byId methods, so the same spelling can behave differently
        // from one table to the next.
        kit = QuincyKits.byId(id);
        // Only a non-null result ends the search; a null result moves on to the next faction
        // table.
        if (kit != null) {
            return kit;
        }
        // Arrancar is tried before Sternritter, so the order of these calls also sets precedence
        // between those two tables when both know an id.
        kit = ArrancarKits.byId(id);
        // The Sternritter result is returned as it is. When no table knows the id, the method
        // yields whatever that last lookup returns, which this method's contract describes as
        // null.
        return kit != null ? kit : SternritterKits.byId(id);
    }
}
