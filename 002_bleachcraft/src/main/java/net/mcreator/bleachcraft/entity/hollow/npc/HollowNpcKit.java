/*
 * Gives each static hollow definition a fixed combat kit, built once into static final record
 * instances from moves made with HollowNpcMove's builder. of() hands back the same shared instance
 * for a definition on every call. Each kit bundles an unmodifiable move list from List.of, an
 * optional opener and basic move, and a guard spec shared by tier. It also holds combo and
 * recovery ranges, an ability gap, a pursuit speed, and evade tactics that only the two vasto kits
 * set. Guard constants come before the kits because static finals are initialized in textual
 * order.
 */
package net.mcreator.bleachcraft.entity.hollow.npc;

import java.util.List;

import net.mcreator.bleachcraft.ability.cero.CeroStyle;
import net.mcreator.bleachcraft.entity.StaticHollowDefinition;
import net.mcreator.bleachcraft.entity.hollow.npc.HollowNpcMove.Kind;

/** A hollow's combat kit as data: its moves, opener, basic attack, guard, combo and recovery pacing,
 *  pursuit speed and optional evade tactics. */
public record HollowNpcKit(List<HollowNpcMove> moves, HollowNpcMove opener, HollowNpcMove basic,
        Guard guard, int comboMin, int comboMax, int recoveryMin, int recoveryMax, int abilityGap,
        double pursuitSpeed, Tactics tactics) {

    /** A kit without evade tactics. */
    public HollowNpcKit(List<HollowNpcMove> moves, HollowNpcMove opener, HollowNpcMove basic,
            Guard guard, int comboMin, int comboMax, int recoveryMin, int recoveryMax, int abilityGap,
            double pursuitSpeed) {
        // Delegates to the canonical constructor with tactics set to null, so every kit built
        // through it reports no evade tactics. In this file that covers every kit except
        // VASTO_WATER and VASTO_WHITE, which pass a Tactics object as the eleventh argument.
        this(moves, opener, basic, guard, comboMin, comboMax, recoveryMin, recoveryMax, abilityGap,
                pursuitSpeed, null);
    }

    /** Evade tuning: chance, cooldown and distance of an evade, plus the near and far chances. */
    public record Tactics(float evadeChance, int evadeCooldown, double evadeDistance,
            float nearChance, float farChance) {}

    /** Guard tuning: chance to guard, reaction delay range, hold duration range and cooldown. */
    public record Guard(float chance, int reactMin, int reactMax, int holdMin, int holdMax, int cooldown) {}

    /**
     * Returns one of the shared static kits rather than building a new one, so two calls with the
     * same definition yield the same object. Kits in one tier also share Guard instances; HORNED,
     * MASKED, PANTHER and TENTACLES all hold ADJUCHAS_GUARD.
     */
    public static HollowNpcKit of(StaticHollowDefinition def) {
        // This switch expression has no default and compiles only because each definition constant
        // has a case, so a new constant needs both a kit and a case here. A null definition makes
        // the switch throw NullPointerException.
        return switch (def) {
            // The mindless demi kit is one of five with an opener, here its roar. The others are
            // HORNED, MASKED, PANTHER and DEMON; the remaining kits pass null.
            case DEMI_MINDLESS -> MINDLESS;
            case SCORPION -> SCORPION;
            case MOSQUITO -> MOSQUITO;
            case CYCLOPS -> CYCLOPS;
            case ADJUCHA_HORNED -> HORNED;
            case ADJUCHA_MASKED -> MASKED;
            case ADJUCHA_PANTHER -> PANTHER;
            case ADJUCHA_TENTACLES -> TENTACLES;
            // The demon boss kit is the only one with a basic move: demon_punch, with cooldown 0
            // and two shots 10 apart. It is also the only kit with a null guard and the only one
            // whose combo is fixed at exactly one, with min and max both 1.
            case BOSS_DEMON -> DEMON;
            // Both vasto kits carry Tactics. VASTO_WATER evades with chance 0.35, cooldown 90 and
            // distance 4.5, while VASTO_WHITE uses 0.45, 70 and 5.0.
            case VASTO_WATER -> VASTO_WATER;
            case VASTO_WHITE -> VASTO_WHITE;
        };
    }

    // ---- Guard specs per hollow tier ----
    private static final Guard DEMI_GUARD = new Guard(0.35f, 4, 9, 10, 18, 50);
    /**
     * Guard chance rises and cooldown falls with tier: demi 0.35/50, beast 0.45/44, adjuchas
     * 0.60/36, vasto 0.65/30. Reaction ranges narrow from 4..9 to 2..5. These constants sit above
     * the kits because a static initializer cannot name a static field declared later by its
     * simple name.
     */
    private static final Guard BEAST_GUARD = new Guard(0.45f, 3, 8, 10, 20, 44);
    /**
     * Shared by HORNED, MASKED, PANTHER and TENTACLES. It is the only guard whose hold range,
     * 12..22, reaches past the others' top of 20.
     */
    private static final Guard ADJUCHAS_GUARD = new Guard(0.60f, 2, 6, 12, 22, 36);
    /**
     * Shared by both vasto kits; the demon boss takes no guard at all.
     */
    private static final Guard VASTO_GUARD = new Guard(0.65f, 2, 5, 10, 18, 30);

    // ---- Demi ----
    private static final HollowNpcKit MINDLESS = new HollowNpcKit(List.of(
            HollowNpcMove.of("mindless_lunge", Kind.LUNGE, "beast_mindless_lunge_anim", 32, 7)
                    .range(4.0, 10.0).cooldown(90).damage(8f).radius(1.4).control(8)
                    .vfx("mindless_lunge").weight(14).build(),
            HollowNpcMove.of("mindless_crushing_grab", Kind.GRAB, "beast_mindless_crushing_grab_anim", 44, 7)
                    .range(0.0, 2.0).cooldown(170).damage(5f).radius(2f).control(18)
                    .vfx("mindless_crushing_grab").build(),
            // slam that knocks the target up
            HollowNpcMove.of("mindless_ravenous_slam", Kind.SLAM, "beast_mindless_ravenous_slam_anim", 46, 21)
                    .range(0.0, 3.6).cooldown(140).damage(10f).radius(3.8).control(10)
                    .rider(HollowNpcMove.Rider.KNOCKUP).vfx("mindless_ravenous_slam").build()),
            HollowNpcMove.of("mindless_roar", Kind.ROAR, "roar", 32, 6)
                    .range(0.0, 18.0).damage(0f).radius(6.0).control(12).build(),
            null, DEMI_GUARD,
            2, 2, 16, 26, 50, 1.25);

    // ---- Beasts ----
    private static final HollowNpcKit SCORPION = new HollowNpcKit(List.of(
            HollowNpcMove.of("scorpion_venom_shot", Kind.SHOT, "melee_2", 30, 15)
                    .range(4.0, 20.0).cooldown(80).damage(5f).radius(1.2).control(60)
                    .rider(HollowNpcMove.Rider.POISON).vfx("scorpion_venom_shot").weight(14).build(),
            HollowNpcMove.of("scorpion_venom_pin", Kind.SHOT, "melee_1", 22, 10)
                    .range(3.0, 16.0).cooldown(170).damage(3f).radius(1.0).control(24)
                    .rider(HollowNpcMove.Rider.ROOT).vfx("scorpion_venom_pin").build(),
            HollowNpcMove.of("scorpion_pincer_execution", Kind.SLAM, "melee_2", 30, 15)
                    .range(0.0, 4.2).cooldown(130).damage(10f).radius(4.2).control(10)
                    .vfx("scorpion_pincer_execution").build(),
            HollowNpcMove.of("scorpion_tail_sweep", Kind.ROAR, "melee_1_mirrored", 22, 10)
                    .range(0.0, 4.0).cooldown(90).damage(7f).radius(3.6).control(8)
                    .armored().build()),
            null, null, BEAST_GUARD,
            2, 3, 14, 22, 44, 1.25);

    /**
     * Under HollowNpcMove.ranged(), mosquito_siphon is not ranged, being a LUNGE with minimum 2.5,
     * below 3.0. mosquito_swarm_pierce is ranged even though it is also a LUNGE, because its
     * minimum is exactly 3.0, and blood_scent is ranged as a SHOT. Siphon sets no weight and so
     * keeps the builder default of 10, against 12 for the other two.
     */
    private static final HollowNpcKit MOSQUITO = new HollowNpcKit(List.of(
            HollowNpcMove.of("mosquito_siphon", Kind.LUNGE, "melee", 20, 8)
                    .range(2.5, 6.0).cooldown(120).damage(3f).radius(1.3).control(8)
                    .rider(HollowNpcMove.Rider.SIPHON).vfx("mosquito_siphon").build(),
            HollowNpcMove.of("mosquito_blood_scent", Kind.SHOT, "melee", 20, 9)
                    .range(4.0, 22.0).cooldown(110).damage(1.5f).radius(1.0).control(120)
                    .rider(HollowNpcMove.Rider.MARK).vfx("mosquito_blood_scent").weight(12).build(),
            HollowNpcMove.of("mosquito_swarm_pierce", Kind.LUNGE, "melee", 20, 7)
                    .range(3.0, 9.0).cooldown(100).damage(3.5f).radius(1.3).control(10)
                    .vfx("mosquito_swarm_pierce").weight(12).build()),
            null, null, BEAST_GUARD,
            2, 2, 12, 20, 40, 1.3);

    /**
     * Neither cero sets control or rider, so both keep control 0 and Rider.NONE. Neither sets vfx,
     * leaving it null. The eye burst fires three shots spaced 8 apart, while the focused cero
     * keeps the builder default of one shot with spacing 3.
     */
    private static final HollowNpcKit CYCLOPS = new HollowNpcKit(List.of(
            HollowNpcMove.of("cyclops_eye_burst", Kind.CERO, "beast_cyclops_eye_burst_anim", 34, 16)
                    .range(4.0, 22.0).cooldown(110).damage(5f).radius(0.55)
                    .cero(CeroStyle.CYCLOPS_EYE_BURST).shots(3, 8).weight(14).build(),
            HollowNpcMove.of("cyclops_focused_cero", Kind.CERO, "beast_cyclops_focused_cero_anim", 36, 22)
                    .range(5.0, 30.0).cooldown(220).damage(14f).radius(0.9)
                    .cero(CeroStyle.CYCLOPS_FOCUSED).weight(10).build()),
            null, null, BEAST_GUARD,
            2, 3, 16, 24, 50, 1.2);

    // ---- Adjuchas ----
    private static final HollowNpcKit HORNED = new HollowNpcKit(List.of(
            HollowNpcMove.of("horned_barrage_stomp", Kind.SLAM, "stomp", 68, 29)
                    .range(0.0, 6.0).cooldown(150).damage(9f).radius(6.0).control(14)
                    .vfx("horned_barrage_stomp").build(),
            HollowNpcMove.of("horned_cero_barrage", Kind.CERO, "shout", 60, 18)
                    .range(5.0, 30.0).cooldown(200).damage(4f).radius(0.4)
                    .cero(CeroStyle.HORNED_BARRAGE).shots(8, 3).weight(14).build(),
            HollowNpcMove.of("horned_pressure_shout", Kind.ROAR, "shout", 60, 16)
                    .range(0.0, 5.0).cooldown(220).damage(8f).radius(5.5).control(24)
                    .vfx("adj_pressure_roar").weight(7).build()),
            HollowNpcMove.of("horned_shout", Kind.ROAR, "shout", 60, 16)
                    .range(0.0, 20.0).damage(0f).radius(7.0).control(14).vfx("adj_pressure_roar").build(),
            null, ADJUCHAS_GUARD,
            2, 3, 10, 18, 36, 1.3);

    /**
     * The opener adj_roar sets no cooldown and so carries the builder default of 120; it deals 0
     * damage and applies control 12 in radius 6. adj_savage_crush counts as ranged under ranged()
     * because its minimum of 4.0 is at least 3, whereas adj_pressure_roar, with minimum 0 and kind
     * ROAR, does not. Pacing matches HORNED exactly: combo 2..3, recovery 10..18, gap 36, pursuit
     * 1.3.
     */
    private static final HollowNpcKit MASKED = new HollowNpcKit(List.of(
            HollowNpcMove.of("adj_savage_crush", Kind.LUNGE, "overhead_heavy_slam", 33, 12)
                    .range(4.0, 12.0).cooldown(160).damage(12f).radius(1.8).control(10)
                    .vfx("adj_savage_crush").weight(12).build(),
            HollowNpcMove.of("adj_pressure_roar", Kind.ROAR, "roar", 36, 10)
                    .range(0.0, 5.0).cooldown(220).damage(8f).radius(5.0).control(20)
                    .vfx("adj_pressure_roar").weight(7).build(),
            HollowNpcMove.of("adj_cero", Kind.CERO, "roar", 36, 14)
                    .range(6.0, 26.0).cooldown(200).damage(12f).radius(0.55)
                    .cero(CeroStyle.ADJUCHAS_CERO).weight(10).build()),
            HollowNpcMove.of("adj_roar", Kind.ROAR, "roar", 36, 10)
                    .range(0.0, 18.0).damage(0f).radius(6.0).control(12).vfx("adj_pressure_roar").build(),
            null, ADJUCHAS_GUARD,
            2, 3, 10, 18, 36, 1.3);

    /**
     * Fastest pursuit and shortest recovery of the adjuchas kits: 1.4, recovery 8..16, gap 32.
     * panther_cero copies adj_cero's style, range, cooldown, damage and radius. It uses a shorter
     * clip, though: 22 long with the hit at 12, instead of 36 and 14.
     */
    private static final HollowNpcKit PANTHER = new HollowNpcKit(List.of(
            HollowNpcMove.of("panther_lunge", Kind.LUNGE, "lunge", 45, 18)
                    .range(4.0, 14.0).cooldown(140).damage(13f).radius(2.4).control(10)
                    .vfx("panther_lunge").weight(14).build(),
            HollowNpcMove.of("panther_roar", Kind.ROAR, "roar", 70, 12)
                    .range(0.0, 5.0).cooldown(220).damage(8f).radius(5.0).control(24)
                    .vfx("panther_roar").weight(7).build(),
            HollowNpcMove.of("panther_cero", Kind.CERO, "melee", 22, 12)
                    .range(6.0, 26.0).cooldown(200).damage(12f).radius(0.55)
                    .cero(CeroStyle.ADJUCHAS_CERO).weight(10).build()),
            HollowNpcMove.of("panther_roar_open", Kind.ROAR, "roar", 70, 12)
                    .range(0.0, 18.0).damage(0f).radius(6.0).control(12).vfx("panther_roar").build(),
            null, ADJUCHAS_GUARD,
            2, 3, 8, 16, 32, 1.4);

    /**
     * Five moves, the most of any kit after the demon, with no opener or basic and a combo fixed
     * at two. Ground bind (BIND) and body possession (PULL) count as ranged by kind alone. Ground
     * smash and breakout sweep set no vfx and keep it null, and only the sweep is armored.
     */
    private static final HollowNpcKit TENTACLES = new HollowNpcKit(List.of(
            HollowNpcMove.of("tentacle_ground_bind", Kind.BIND, "arm_inground", 67, 30)
                    .range(3.0, 18.0).cooldown(170).damage(8f).radius(3.0).control(36)
                    .vfx("tentacle_ground_bind").weight(12).build(),
            HollowNpcMove.of("tentacle_body_possession", Kind.PULL, "pull_jaws", 50, 10)
                    .range(4.0, 14.0).cooldown(160).damage(9f).radius(1.2).control(20)
                    .vfx("tentacle_body_possession").build(),
            HollowNpcMove.of("tentacle_ground_smash", Kind.SLAM, "smash_ground", 80, 39)
                    .range(0.0, 4.8).cooldown(150).damage(14f).radius(5.0).control(12)
                    .rider(HollowNpcMove.Rider.KNOCKUP).build(),
            HollowNpcMove.of("tentacle_cero", Kind.CERO, "pull_jaws", 50, 16)
                    .range(6.0, 28.0).cooldown(220).damage(12f).radius(0.6)
                    .cero(CeroStyle.ADJUCHAS_CERO).weight(10).build(),
            HollowNpcMove.of("tentacle_breakout_sweep", Kind.ROAR, "right_sweep", 56, 24)
                    .range(0.0, 4.8).cooldown(90).damage(9f).radius(4.5).control(8)
                    .armored().build()),
            null, null, ADJUCHAS_GUARD,
            2, 2, 10, 18, 36, 1.25);

    // ---- Vasto ----
    // The trident chains into La Gota.
    private static final HollowNpcKit VASTO_WATER = new HollowNpcKit(List.of(
            HollowNpcMove.of("vasto_water_la_gota", Kind.ART, "la_gota", 32, 22)
                    .range(2.5, 11.0).cooldown(150).damage(0f).weight(14).build(),
            HollowNpcMove.of("vasto_water_trident", Kind.ART, "trident", 22, 11)
                    .range(1.5, 9.5).cooldown(220).damage(0f).weight(12)
                    .then("vasto_water_la_gota").build(),
            HollowNpcMove.of("vasto_water_cero", Kind.CERO, "la_gota", 30, 18)
                    .range(9.0, 26.0).cooldown(260).damage(14f).radius(0.6)
                    .cero(CeroStyle.VASTO_WATER).weight(8).build()),
            null, null, VASTO_GUARD,
            2, 4, 8, 14, 30, 1.35, new Tactics(0.35f, 90, 4.5, 0.45f, 0.75f));

    // The projectile slash chains into the triple dash.
    private static final HollowNpcKit VASTO_WHITE = new HollowNpcKit(List.of(
            HollowNpcMove.of("white_vasto_projectile_slash", Kind.ART, "wv_projectile_slash", 24, 8)
                    .range(3.0, 13.0).cooldown(110).damage(16f).weight(16)
                    .then("white_vasto_triple_dash").build(),
            HollowNpcMove.of("white_vasto_triple_dash", Kind.ART, "wv_triple_dash", 36, 3)
                    .range(0.0, 10.0).cooldown(190).damage(10f).weight(14).build(),
            HollowNpcMove.of("white_vasto_flashstep_orbit", Kind.ART, "wv_flashstep_orbit", 76, 2)
                    .range(0.0, 9.0).cooldown(460).damage(22f).weight(8).build(),
            HollowNpcMove.of("white_vasto_leap_slam", Kind.ART, "wv_leap_slam", 44, 3)
                    .range(6.0, 12.0).cooldown(320).damage(22f).weight(6).build()),
            null, null, VASTO_GUARD,
            2, 3, 6, 12, 26, 1.45, new Tactics(0.45f, 70, 5.0, 0.5f, 0.8f));

    // ---- Demon boss: opening roar, punch as its basic attack, no guard ----
    private static final HollowNpcKit DEMON = new HollowNpcKit(List.of(
            HollowNpcMove.of("demon_smash", Kind.SLAM, "smash", 64, 21)
                    .range(0.0, 5.0).cooldown(120).damage(30f).radius(5.5).control(14)
                    .rider(HollowNpcMove.Rider.KNOCKUP).build(),
            HollowNpcMove.of("demon_stomp", Kind.ROAR, "stomp", 53, 22)
                    .range(0.0, 6.0).cooldown(140).damage(18f).radius(7.0).control(16).build(),
            HollowNpcMove.of("demon_lunge", Kind.LUNGE, "lunge", 68, 12)
                    .range(5.0, 16.0).cooldown(160).damage(26f).radius(2.4).control(12)
                    .weight(12).build(),
            HollowNpcMove.of("demon_grab", Kind.GRAB, "grab1", 64, 33)
                    .range(0.0, 2.4).cooldown(260).damage(20f).radius(2.6).control(20).build(),
            HollowNpcMove.of("demon_cero", Kind.CERO, "projectile", 63, 28)
                    .range(6.0, 40.0).cooldown(200).damage(10f).radius(0.8)
                    .cero(CeroStyle.MENOS_BARRAGE).shots(4, 5).weight(12).build(),
            HollowNpcMove.of("demon_roar", Kind.ROAR, "roar", 108, 32)
                    .range(0.0, 9.0).cooldown(400).damage(10f).radius(9.0).control(30)
                    .weight(5).build()),
            HollowNpcMove.of("demon_opening_roar", Kind.ROAR, "roar", 108, 32)
                    .range(0.0, 24.0).damage(0f).radius(10.0).control(20).build(),
            HollowNpcMove.of("demon_punch", Kind.SLAM, "punch", 48, 11)
                    .range(0.0, 4.8).cooldown(0).damage(24f).radius(4.8).control(6)
                    .shots(2, 10).build(),
            null, 1, 1, 14, 22, 40, 1.2);
}
