/*
 * Holds the fixed combat tuning for each static Hollow kind: a list of special moves, an optional
 * opening move, an optional basic move, an optional guard profile, and numbers for combo length,
 * recovery, ability spacing and pursuit speed. HollowNpcKit.of maps each StaticHollowDefinition to
 * one of seven shared constants built once at class load. HollowNpcCombatGoal reads these values
 * each tick: comboMin and comboMax size melee combos, recoveryMin and recoveryMax size the pause
 * after one, abilityGap spaces special moves, and pursuitSpeed drives pathing. Moves are built
 * with the HollowNpcMove builder, and each kit's move list order fixes the index of its cooldown
 * slot in the goal.
 */
package net.mcreator.bleachcraft.entity.hollow.npc;

import java.util.List;

import net.mcreator.bleachcraft.ability.cero.CeroStyle;
import net.mcreator.bleachcraft.entity.StaticHollowDefinition;

/** One static Hollow's move set and combat tuning. */
public record HollowNpcKit(
                List<HollowNpcMove> moves,
                HollowNpcMove opener,
                HollowNpcMove basic,
                Guard guard,
                int comboMin,
                int comboMax,
                int recoveryMin,
                int recoveryMax,
                int abilityGap,
                double pursuitSpeed) {
        /**
         * Guard reaction tuning read by the combat goal: chance is the probability a guard starts
         * once reaction time has passed, reactMin..reactMax is the delay in ticks after a threat
         * appears, holdMin..holdMax is how long the guard is held, and cooldown plus 0..19 random
         * ticks must pass after a guard ends before another can begin. Each range is rolled as min
         * + nextInt(max(1, max - min + 1)), so equal bounds give a fixed value.
         */
        public record Guard(
                        float chance,
                        int reactMin,
                        int reactMax,
                        int holdMin,
                        int holdMax,
                        int cooldown) {
        }

        /**
         * Returns a shared constant, so every hollow of one definition gets the same kit instance
         * and the same move objects.
         */
        public static HollowNpcKit of(StaticHollowDefinition definition) {
                // The switch expression has no default, so it compiles only while every constant
                // of StaticHollowDefinition has a case here.
                return switch (definition) {
                        // Mindless kit: lunge at 4 to 10 blocks, grab within 2, slam within 3.6
                        // with knock-up, and an opening roar usable up to 18 blocks. comboMin and
                        // comboMax are both 2, so every combo is exactly two steps; recovery is
                        // 16..26 ticks and specials come every 50..69 ticks.
                        case DEMI_MINDLESS -> MINDLESS;
                        // Scorpion kit: poison shot from 4 to 20 blocks, rooting pin from 3 to 16,
                        // pincer slam within 4.2; no opener, so a new engagement starts straight
                        // into normal play. Combos run 2 or 3 steps, recovery 14..22 ticks,
                        // specials every 44..63 ticks.
                        case SCORPION -> SCORPION;
                        // Mosquito kit: three moves whose ranges all start at 2.5 blocks or more,
                        // so at closer gaps only melee steps remain. Combos are fixed at 2 steps,
                        // recovery 12..20 ticks, and pursuit speed 1.30 rises to 1.56 beyond 10
                        // blocks.
                        case MOSQUITO -> MOSQUITO;
                        // Cyclops kit: two cero moves, the eye burst from 4 to 22 blocks and the
                        // focused cero from 5 to 30 with a 220-tick cooldown. Below 4 blocks
                        // neither is eligible, so close fights use only melee combos of 2 or 3
                        // steps with 16..24 ticks of recovery.
                        case CYCLOPS -> CYCLOPS;
                        // Horned kit: stomp within 6 blocks, cero barrage from 5 to 30, pressure
                        // shout within 5 at weight 7, and an opening shout usable up to 20 blocks.
                        // With the Adjuchas guard it blocks most often, and its 10..18 tick
                        // recovery and 36..55 tick ability spacing are the shortest among the
                        // non-boss kits.
                        case ADJUCHA_HORNED -> HORNED;
                        // Tentacled kit: four moves covering 0 to 28 blocks, with the bind and
                        // possession reaching outward and the ground smash within 4.8 adding
                        // knock-up. No opener; combos are fixed at 2 steps with 10..18 ticks of
                        // recovery.
                        case ADJUCHA_TENTACLES -> TENTACLES;
                        // Demon boss kit: six moves, an opening roar up to 24 blocks and a basic
                        // punch. Its guard is null, so the goal's guard check returns false at
                        // once and the boss never blocks. Combos are exactly one step, recovery
                        // 14..22 ticks, and its own roar has the longest cooldown at 400 ticks
                        // with weight 5.
                        case BOSS_DEMON -> DEMON;
                };
        }

        /**
         * Weakest guard: 35% chance, 4..9 ticks to react, held 10..18 ticks, then 50..69 ticks
         * before the next. These guard constants sit above the kits that use them, because Java
         * rejects a static initializer that names a later static field by its simple name.
         */
        private static final Guard DEMI_GUARD = new Guard(0.35F, 4, 9, 10, 18, 50);
        /**
         * Middle guard for the beast kits: 45% chance, 3..8 tick reaction, 10..20 tick hold,
         * 44..63 ticks between guards.
         */
        private static final Guard BEAST_GUARD = new Guard(0.45F, 3, 8, 10, 20, 44);
        /**
         * Strongest guard for the Adjuchas kits: 60% chance, 2..6 tick reaction, 12..22 tick hold,
         * 36..55 ticks between guards.
         */
        private static final Guard ADJUCHAS_GUARD = new Guard(0.60F, 2, 6, 12, 22, 36);

        // Demi-Mindless
        private static final HollowNpcKit MINDLESS = new HollowNpcKit(
                        List.of(
                                        HollowNpcMove.of("mindless_lunge", HollowNpcMove.Kind.LUNGE,
                                                        "beast_mindless_lunge_anim", 32, 7)
                                                        .range(4.0, 10.0).cooldown(90).damage(8.0F).radius(1.4)
                                                        .control(8).vfx("mindless_lunge").weight(14).build(),
                                        HollowNpcMove.of("mindless_crushing_grab", HollowNpcMove.Kind.GRAB,
                                                        "beast_mindless_crushing_grab_anim", 44, 7)
                                                        .range(0.0, 2.0).cooldown(170).damage(5.0F).radius(2.0)
                                                        .control(18).vfx("mindless_crushing_grab").build(),
                                        HollowNpcMove.of("mindless_ravenous_slam", HollowNpcMove.Kind.SLAM,
                                                        "beast_mindless_ravenous_slam_anim", 46, 21)
                                                        .range(0.0, 3.6).cooldown(140).damage(10.0F).radius(3.8)
                                                        .control(10).rider(HollowNpcMove.Rider.KNOCKUP)
                                                        .vfx("mindless_ravenous_slam").build()),
                        HollowNpcMove.of("mindless_roar", HollowNpcMove.Kind.ROAR, "roar", 32, 6)
                                        .range(0.0, 18.0).damage(0.0F).radius(6.0).control(12).build(),
                        null, DEMI_GUARD, 2, 2, 16, 26, 50, 1.25);

        // Scorpion
        private static final HollowNpcKit SCORPION = new HollowNpcKit(
                        List.of(
                                        HollowNpcMove.of("scorpion_venom_shot", HollowNpcMove.Kind.SHOT,
                                                        "melee_2", 30, 14)
                                                        .range(4.0, 20.0).cooldown(80).damage(5.0F).radius(1.2)
                                                        .control(60).rider(HollowNpcMove.Rider.POISON)
                                                        .vfx("scorpion_venom_shot").weight(14).build(),
                                        HollowNpcMove.of("scorpion_venom_pin", HollowNpcMove.Kind.SHOT,
                                                        "melee_1", 22, 9)
                                                        .range(3.0, 16.0).cooldown(170).damage(3.0F).radius(1.0)
                                                        .control(24).rider(HollowNpcMove.Rider.ROOT)
                                                        .vfx("scorpion_venom_pin").build(),
                                        HollowNpcMove.of("scorpion_pincer_execution", HollowNpcMove.Kind.SLAM,
                                                        "melee_2", 30, 14)
                                                        .range(0.0, 4.2).cooldown(130).damage(10.0F).radius(4.2)
                                                        .control(10).vfx("scorpion_pincer_execution").build()),
                        null, null, BEAST_GUARD, 2, 3, 14, 22, 44, 1.25);

        // Mosquito
        private static final HollowNpcKit MOSQUITO = new HollowNpcKit(
                        List.of(
                                        HollowNpcMove.of("mosquito_siphon", HollowNpcMove.Kind.LUNGE,
                                                        "melee", 20, 8)
                                                        .range(2.5, 6.0).cooldown(120).damage(3.0F).radius(1.3)
                                                        .control(8).rider(HollowNpcMove.Rider.SIPHON)
                                                        .vfx("mosquito_siphon").build(),
                                        HollowNpcMove.of("mosquito_blood_scent", HollowNpcMove.Kind.SHOT,
                                                        "melee", 20, 9)
                                                        .range(4.0, 22.0).cooldown(110).damage(1.5F).radius(1.0)
                                                        .control(120).rider(HollowNpcMove.Rider.MARK)
                                                        .vfx("mosquito_blood_scent").weight(12).build(),
                                        HollowNpcMove.of("mosquito_swarm_pierce", HollowNpcMove.Kind.LUNGE,
                                                        "melee", 20, 7)
                                                        .range(3.0, 9.0).cooldown(100).damage(3.5F).radius(1.3)
                                                        .control(10).vfx("mosquito_swarm_pierce").weight(12).build()),
                        null, null, BEAST_GUARD, 2, 2, 12, 20, 40, 1.30);

        // Cyclops
        private static final HollowNpcKit CYCLOPS = new HollowNpcKit(
                        List.of(
                                        HollowNpcMove.of("cyclops_eye_burst", HollowNpcMove.Kind.CERO,
                                                        "beast_cyclops_eye_burst_anim", 34, 16)
                                                        .range(4.0, 22.0).cooldown(110).damage(5.0F).radius(0.55)
                                                        .cero(CeroStyle.CYCLOPS_EYE_BURST).shots(3, 8)
                                                        .weight(14).build(),
                                        HollowNpcMove.of("cyclops_focused_cero", HollowNpcMove.Kind.CERO,
                                                        "beast_cyclops_focused_cero_anim", 36, 22)
                                                        .range(5.0, 30.0).cooldown(220).damage(14.0F).radius(0.9)
                                                        .cero(CeroStyle.CYCLOPS_FOCUSED).weight(10).build()),
                        null, null, BEAST_GUARD, 2, 3, 16, 24, 50, 1.20);

        // Horned Adjuchas
        private static final HollowNpcKit HORNED = new HollowNpcKit(
                        List.of(
                                        HollowNpcMove.of("horned_barrage_stomp", HollowNpcMove.Kind.SLAM,
                                                        "stomp", 68, 29)
                                                        .range(0.0, 6.0).cooldown(150).damage(9.0F).radius(6.0)
                                                        .control(14).vfx("horned_barrage_stomp").build(),
                                        HollowNpcMove.of("horned_cero_barrage", HollowNpcMove.Kind.CERO,
                                                        "shout", 60, 18)
                                                        .range(5.0, 30.0).cooldown(200).damage(4.0F).radius(0.4)
                                                        .cero(CeroStyle.HORNED_BARRAGE).shots(8, 3)
                                                        .weight(14).build(),
                                        HollowNpcMove.of("horned_pressure_shout", HollowNpcMove.Kind.ROAR,
                                                        "shout", 60, 16)
                                                        .range(0.0, 5.0).cooldown(220).damage(8.0F).radius(5.5)
                                                        .control(24).vfx("adj_pressure_roar").weight(7).build()),
                        HollowNpcMove.of("horned_shout", HollowNpcMove.Kind.ROAR, "shout", 60, 16)
                                        .range(0.0, 20.0).damage(0.0F).radius(7.0).control(14)
                                        .vfx("adj_pressure_roar").build(),
                        null, ADJUCHAS_GUARD, 2, 3, 10, 18, 36, 1.30);

        // Tentacled Adjuchas
        private static final HollowNpcKit TENTACLES = new HollowNpcKit(
                        List.of(
                                        HollowNpcMove.of("tentacle_ground_bind", HollowNpcMove.Kind.BIND,
                                                        "arm_inground", 67, 30)
                                                        .range(3.0, 18.0).cooldown(170).damage(8.0F).radius(3.0)
                                                        .control(36).vfx("tentacle_ground_bind").weight(12).build(),
                                        HollowNpcMove.of("tentacle_body_possession", HollowNpcMove.Kind.PULL,
                                                        "pull_jaws", 50, 10)
                                                        .range(4.0, 14.0).cooldown(160).damage(9.0F).radius(1.2)
                                                        .control(20).vfx("tentacle_body_possession").build(),
                                        HollowNpcMove.of("tentacle_ground_smash", HollowNpcMove.Kind.SLAM,
                                                        "smash_ground", 80, 39)
                                                        .range(0.0, 4.8).cooldown(150).damage(14.0F).radius(5.0)
                                                        .control(12).rider(HollowNpcMove.Rider.KNOCKUP).build(),
                                        HollowNpcMove.of("tentacle_cero", HollowNpcMove.Kind.CERO,
                                                        "pull_jaws", 50, 16)
                                                        .range(6.0, 28.0).cooldown(220).damage(12.0F).radius(0.6)
                                                        .cero(CeroStyle.ADJUCHAS_CERO).weight(10).build()),
                        null, null, ADJUCHAS_GUARD, 2, 2, 10, 18, 36, 1.25);

        // Demon boss
        private static final HollowNpcKit DEMON = new HollowNpcKit(
                        List.of(
                                        HollowNpcMove.of("demon_smash", HollowNpcMove.Kind.SLAM,
                                                        "smash", 64, 21)
                                                        .range(0.0, 5.0).cooldown(120).damage(30.0F).radius(5.5)
                                                        .control(14).rider(HollowNpcMove.Rider.KNOCKUP).build(),
                                        HollowNpcMove.of("demon_stomp", HollowNpcMove.Kind.ROAR,
                                                        "stomp", 53, 22)
                                                        .range(0.0, 6.0).cooldown(140).damage(18.0F).radius(7.0)
                                                        .control(16).build(),
                                        HollowNpcMove.of("demon_lunge", HollowNpcMove.Kind.LUNGE,
                                                        "lunge", 68, 12)
                                                        .range(5.0, 16.0).cooldown(160).damage(26.0F).radius(2.4)
                                                        .control(12).weight(12).build(),
                                        HollowNpcMove.of("demon_grab", HollowNpcMove.Kind.GRAB,
                                                        "grab1", 64, 33)
                                                        .range(0.0, 2.4).cooldown(260).damage(20.0F).radius(2.6)
                                                        .control(20).build(),
                                        HollowNpcMove.of("demon_cero", HollowNpcMove.Kind.CERO,
                                                        "projectile", 63, 28)
                                                        .range(6.0, 40.0).cooldown(200).damage(10.0F).radius(0.8)
                                                        .cero(CeroStyle.MENOS_BARRAGE).shots(4, 5).weight(12).build(),
                                        HollowNpcMove.of("demon_roar", HollowNpcMove.Kind.ROAR,
                                                        "roar", 108, 32)
                                                        .range(0.0, 9.0).cooldown(400).damage(10.0F).radius(9.0)
                                                        .control(30).weight(5).build()),
                        HollowNpcMove.of("demon_opening_roar", HollowNpcMove.Kind.ROAR, "roar", 108, 32)
                                        .range(0.0, 24.0).damage(0.0F).radius(10.0).control(20).build(),
                        HollowNpcMove.of("demon_punch", HollowNpcMove.Kind.SLAM, "punch", 48, 11)
                                        .range(0.0, 4.8).cooldown(0).damage(24.0F).radius(4.8)
                                        .control(6).shots(2, 10).build(),
                        null, 1, 1, 14, 22, 40, 1.20);
}
