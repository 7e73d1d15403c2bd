/*
 * Runs a grab-and-bite melee move on a server-side timeline. Players enter through tryUse, which
 * spends rei first, and other casters enter through useNpc; both reach cast. cast locks the caster
 * in place, plays the clip and registers the steps: grab the nearest entity in a sector ahead at
 * tick 3, haul it in over ticks 4 and 5, show a lunge mark, bite at tick 7, then shove at ticks 11
 * and 12. The scheduled steps share the grabbed entity, and each one rechecks it with held before
 * acting. A clean bite bleeds the target and heals the caster, and for players it also refunds
 * cooldown.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import java.util.List;

import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoCues;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoKit;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoPart;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoSfx;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.progression.adaptation.ArrancarAdaptations;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ArrancarBite {
    static final String MOVE = "bite";
    static final double REI_COST = 5.0;
    static final float DAMAGE = 5.0F;
    static final float BLEED_TOTAL = 5.0F;
    static final int BLEED_HITS = 5;
    static final int BLEED_TICKS = 60;
    static final float HEAL_FRACTION = 0.02F;
    static final int COOLDOWN_REFUND_TICKS = 40;
    static final double REACH = 2.5;
    static final double HALF_ANGLE = 45.0;
    static final double BELOW = 1.0;
    static final double ABOVE = 3.0;
    static final String CLIP = "arrancar_kendo_colmillo";
    static final int CLIP_TICKS = 21;
    static final double[][] STEPS = {{0.05, 0.15, 1.6}};
    static final int GRAB_TICK = 3;
    static final double GRAB_AT = 0.16;
    static final double HAUL_TO = 0.8;
    static final double LUNGE_AT = 0.26;
    static final double BITE_AT = 0.35;
    static final int BITE_TICK = 7;
    static final int SHOVE_TICK = 11;
    static final double SHOVE_BLOCKS = 1.0;
    static final int HOLD_TICKS = 9;
    static final double GRIP_REACH = 2.0;
    static final int BUSY_TICKS = 12;

    private ArrancarBite() {
    }

    /**
     * Returns false without casting when the caster is missing, is not on the server, or cannot
     * pay the rei. Once the rei is spent, cast always returns true. slot1to9 is only used for the
     * cooldown refund after a clean bite.
     */
    public static boolean tryUse(ServerPlayer player, int slot1to9) {
        if (player == null || !(player.level() instanceof ServerLevel level)) {
            return false;
        }
        if (!ArrancarKendoKit.spendRei(player, REI_COST)) {
            return false;
        }
        return cast(player, level, slot1to9);
    }

    /**
     * Entry for non-player casters: spends no rei and has no cooldown slot. Returns false for null, players, or a
     * caster that isn't on the server side.
     */
    public static boolean useNpc(LivingEntity caster) {
        if (caster == null || caster instanceof ServerPlayer || !(caster.level() instanceof ServerLevel level)) {
            return false;
        }
        return cast(caster, level, 0);
    }

    /**
     * Sets up the caster first, then registers the timeline steps. Busy and freeze last BUSY_TICKS
     * (12), while facing holds for the full CLIP_TICKS (21).
     */
    private static boolean cast(LivingEntity player, ServerLevel level, int slot1to9) {
        long cast = ArrancarKendoKit.begin(player, MOVE);
        float yaw = ArrancarKendoKit.aimYaw(player);
        Vec3 ahead = ArrancarKendoKit.forward(yaw);
        ArrancarKendoKit.busy(player, BUSY_TICKS);
        ArrancarKendoKit.playClip(player, CLIP, CLIP_TICKS);
        ArrancarKendoKit.face(player, yaw, CLIP_TICKS);
        ArrancarKendoKit.freeze(player, BUSY_TICKS);

        // A one-element array lets the lambdas write and read the grabbed target, because a
        // captured local must be effectively final.
        LivingEntity[] grabbed = {null};

        ArrancarKendoKit.Timeline timeline = new ArrancarKendoKit.Timeline();
        ArrancarKendoKit.route(timeline, STEPS, player, ahead, 0.6);

        // Grab the nearest target inside the jaw sector.
        timeline.on(GRAB_TICK, () -> grabbed[0] = grab(player, level, yaw));

        // Haul the held target toward a point just ahead of the caster's route, closing the horizontal gap over the
        // ticks left before the bite.
        for (int tick = GRAB_TICK + 1; tick <= BITE_TICK - 2; tick++) {
            // left counts the haul ticks still to come, including this one. Tick 4 gives left 2
            // and tick 5 gives left 1, so tick 4 moves the target half the gap and tick 5 closes
            // the rest. left never reaches zero because the loop stops at BITE_TICK - 2.
            int left = BITE_TICK - 1 - tick;
            timeline.on(tick, () -> {
                LivingEntity target = grabbed[0];
                if (!held(player, target)) {
                    return;
                }
                Vec3 goal = ArrancarKendoKit.onRoute(player, STEPS, ahead, 0.2).add(ahead.scale(HAUL_TO));
                Vec3 to = goal.subtract(target.position());
                // Only the horizontal part of the gap is applied, so the haul never lifts or drops
                // the target.
                ArrancarKendoKit.displace(target, new Vec3(to.x, 0.0, to.z).scale(1.0 / left));
            });
        }

        // Lunge: bite mark on the held target and a snarl from the caster.
        timeline.at(LUNGE_AT, delay -> {
            LivingEntity target = grabbed[0];
            if (!held(player, target)) {
                return;
            }
            ArrancarKendoCues.mark(player, ArrancarKendoPart.COLMILLO_BITE)
                    .at(target.position()).facing(target, player).faceCamera().delay(delay).send();
            ArrancarKendoSfx.play(player, player.position(), "colmillo_snarl");
        });

        timeline.on(BITE_TICK,
                () -> bite(player, level, yaw, slot1to9, grabbed[0]));

        ArrancarKendoSfx.cue(timeline, player, "colmillo_tear", 0.55,
                () -> held(player, grabbed[0]) ? grabbed[0].position() : null);

        // Registers ticks 11 and 12, each pushing by half of SHOVE_BLOCKS along the aim, for a
        // total shove of one block.
        for (int tick = SHOVE_TICK; tick <= SHOVE_TICK + 1; tick++) {
            timeline.on(tick, () -> {
                LivingEntity target = grabbed[0];
                if (held(player, target)) {
                    ArrancarKendoKit.displace(target, ahead.scale(SHOVE_BLOCKS * 0.5));
                }
            });
        }

        // live receives the move name and the value begin returned for this cast, so the check
        // handed to start is tied to this particular cast.
        timeline.start(level, () -> ArrancarKendoKit.live(player, level, MOVE, cast));
        return true;
    }

    private static LivingEntity grab(LivingEntity player, ServerLevel level, float yaw) {
        LivingEntity target = nearest(player, level, yaw);
        if (target == null) {
            return null;
        }
        // The stagger lasts HOLD_TICKS (9), which is long enough to cover the haul, the bite at
        // tick 7 and the shove at tick 11.
        CombatControlService.apply(player, target, CombatControlRequest.stagger(HOLD_TICKS)
                .bypassArmor(true).source("arrancar_colmillo_grab").build());
        ArrancarKendoCues.mark(player, ArrancarKendoPart.COLMILLO_GRAB)
                .at(target.position()).facing(target, player).delay(ArrancarKendoKit.sub(GRAB_AT)).send();
        ArrancarKendoSfx.play(player, target.position(), "colmillo_grab");
        return target;
    }

    private static void bite(LivingEntity player, ServerLevel level, float yaw, int slot1to9,
            LivingEntity grabbed) {
        Vec3 feet = player.position();
        // Keeps the grabbed entity only while it is held and within GRIP_REACH plus its own width.
        // For example, a target 0.6 wide stays the bite target up to 2.6 blocks away. Otherwise
        // the jaw sector is searched again, which may return a different entity or null.
        LivingEntity target = held(player, grabbed)
                && grabbed.distanceTo(player) <= GRIP_REACH + grabbed.getBbWidth() ? grabbed : nearest(player, level, yaw);
        // With no target at all, the strike is skipped and the result counts as a miss.
        ArrancarKendoKit.Hit hit = target == null ? ArrancarKendoKit.Hit.MISSED
                : ArrancarKendoKit.strikeInPlace(player, target, level, DAMAGE, feet, 0.0F);
        if (!hit.landed()) {
            // A miss plays the snap sound one forward vector ahead of the caster's starting
            // position.
            ArrancarKendoSfx.play(player, feet.add(ArrancarKendoKit.forward(yaw)), "colmillo_snap");
            return;
        }
        ArrancarKendoSfx.play(player, target.position(), "colmillo_bite");
        // A target other than the grabbed one got no bite mark at the lunge, so it gets one here.
        if (target != grabbed) {
            ArrancarKendoCues.mark(player, ArrancarKendoPart.COLMILLO_BITE)
                    .at(target.position()).facing(target, player).faceCamera().send();
        }
        // A landed hit that is not clean stops here, after the sound and the mark.
        if (hit != ArrancarKendoKit.Hit.CLEAN) {
            return;
        }
        // Clean hits bleed the target, heal the caster and refund part of the cooldown.
        ArrancarKendoCues.mark(player, ArrancarKendoPart.COLMILLO_BLEED)
                .at(target.position()).facing(target, player).followTarget(target).send();
        ArrancarKendoCues.mark(player, ArrancarKendoPart.COLMILLO_FEED)
                .at(feet).yaw(yaw).send();
        ArrancarKendoKit.overTime(player, target, BLEED_TOTAL, BLEED_HITS, BLEED_TICKS);
        // The heal is max health × 0.02 × scale. With 20 max health and a scale of 1.0, the caster
        // heals 0.4. Non-player casters always use a scale of 1.0.
        player.heal(player.getMaxHealth() * HEAL_FRACTION * (player instanceof ServerPlayer keeper
                ? ArrancarAdaptations.biteHealScale(keeper) : 1.0F));
        // Only players have a slot to refund, and they always arrive here through tryUse.
        if (player instanceof ServerPlayer caster) {
            ArrancarKendoAbilityDispatcher.reduceCooldown(caster, slot1to9, COOLDOWN_REFUND_TICKS);
        }
    }

    /** The closest entity inside the jaw sector ahead of the caster. */
    private static LivingEntity nearest(LivingEntity player, ServerLevel level, float yaw) {
        Vec3 feet = player.position();
        Vec3 axis = ArrancarKendoKit.forward(yaw);
        // This box is a coarse pre-filter reaching REACH out on each horizontal side, from 1 below
        // to 3 above the feet. inJaws then narrows it to the sector. Returns null when nothing
        // passes.
        AABB search = new AABB(feet.x - REACH, feet.y - BELOW, feet.z - REACH,
                feet.x + REACH, feet.y + ABOVE, feet.z + REACH);
        return ArrancarKendoKit.within(level, player, search,
                boxes -> inJaws(boxes, feet, axis)).stream()
                .min((first, second) -> Double.compare(first.distanceToSqr(feet), second.distanceToSqr(feet)))
                .orElse(null);
    }

    /**
     * The level check means a target that has changed dimension counts as no longer held.
     */
    private static boolean held(LivingEntity player, LivingEntity target) {
        return target != null && target.isAlive() && !target.isRemoved()
                && target.level() == player.level();
    }

    /**
     * The sector runs from 0 to REACH (2.5) out from the feet, at most 45° either side of the aim,
     * within the same vertical band used for the search box.
     */
    static boolean inJaws(List<BawaBox> boxes, Vec3 feet, Vec3 axis) {
        return ArrancarKendoKit.sector(boxes, feet, axis,
                0.0, REACH, HALF_ANGLE, feet.y - BELOW, feet.y + ABOVE);
    }

    /**
     * Cancels this move through the kit by its name. A null caster is ignored.
     */
    public static void clearRuntimeState(LivingEntity player) {
        if (player != null) {
            ArrancarKendoKit.cancel(player, MOVE);
        }
    }

    /**
     * The guard window equals the busy and freeze duration, so any change to BUSY_TICKS changes
     * all three.
     */
    public static int getGuardTicks() {
        return BUSY_TICKS;
    }
}
