/*
 * Casts Goryutenmetsu on the server by scheduling all of its work up front. One set of per-tick
 * tasks raises the caster 3.5 blocks, holds them there and lowers them again. For each of five
 * dragons there is a breach crater behind the aim origin, followed by per-tick dive steps from a
 * crown 16 blocks above that breach toward the aim point. A dragon's ticks share one Dive, whose
 * head advances until step meets a body, a block or the final tick; step then calls land, which
 * marks the dive done and deals area damage, roots targets and carves terrain.
 */
package net.mcreator.bleachcraft.ability.kido.spells;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import net.mcreator.bleachcraft.ability.explode.ExplodeUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.ability.kido.KidoAim;
import net.mcreator.bleachcraft.ability.kido.KidoCues;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CasterControl;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Goryutenmetsu.
 *
 * <p>Five dragons break out of the ground behind the aim origin, rise to a crown above their breach,
 * then dive one after another on the aim point while the caster is lifted and held in place.</p>
 */
public final class KidoGoryutenmetsu {
    public static final String ID = "goryutenmetsu";
    public static final double REI_COST = 25d;
    public static final int COOLDOWN_TICKS = 1800;

    private static final int DRAGONS = 5;
    /**
     * Each pair gives a sideways offset along the aim's right vector and a distance behind the aim
     * origin. Dragons 0 and 1 sit 8.5 blocks to either side, and dragon 4 sits 7.2 blocks straight
     * back.
     */
    private static final double[][] BREACH = {
            {-8.5, 1.5}, {8.5, 1.5}, {-4.6, 5.2}, {4.6, 5.2}, {0, 7.2}
    };
    private static final double CROWN = 16;
    private static final double DIVE_SECONDS = 0.85;
    private static final double IMPACT_RADIUS = 3.6;
    private static final double HIT_RANGE = 28.8;
    private static final double BODY_RADIUS = 1.4;
    private static final double OVERSHOOT = 4;
    private static final double CRATER_RADIUS = 7.2;
    private static final double CRACK_LENGTH = 13.2;
    private static final double FINAL_RADIUS = 12;
    private static final double BREACH_RADIUS = 3.2;
    private static final int CRATER_DEPTH = 4;
    private static final int CRACKS = 5;
    private static final int FINAL_DEPTH = 5;
    private static final int BREACH_DEPTH = 3;
    private static final float DAMAGE = 30f;
    private static final int ROOT_TICKS = 35;
    private static final int CLIP_TICKS = 72;

    private KidoGoryutenmetsu() {}

    /**
     * Returns false only when not on the server. Every scheduled task later rechecks that the
     * caster is alive and still in this level.
     */
    public static boolean cast(LivingEntity caster, KidoAim.Aim aim) {
        if (!(caster.level() instanceof ServerLevel level)) {
            return false;
        }
        KidoAim.Spec spec = KidoAim.spec(ID);
        long start = KidoCues.cast(caster, ID, aim, null);
        int shift = KidoAim.tick(null, spec.shift());
        // The clip starts after the spec's shift and is shortened by the same amount.
        KidoCues.clip(caster, "kido_goryutenmetsu", CLIP_TICKS - shift, shift);
        // Plants the caster until two ticks after the last dragon's impact tick.
        int last = KidoAim.tick(spec, impactSeconds(DRAGONS - 1));
        CasterControl.plant(caster, last + 2, "kido_goryutenmetsu");
        // The game time at cast, multiplied by 64, gives each effect of this cast its own sequence
        // number: fissures 0 to 3, breaches 8 to 12, slams 20 to 28 in steps of 2, and the final
        // crater 29.
        long cast = level.getGameTime();
        Vec3 base = caster.position();
        int rise0 = KidoAim.tick(spec, 0.40), rise1 = KidoAim.tick(spec, 1.15), settle = KidoAim.tick(spec, 3.70);
        for (int t = rise0; t <= settle + 10; t++) {
            int at = t;
            KendoScheduler.runLater(level, t, () -> {
                if (!caster.isAlive() || caster.level() != level) {
                    return;
                }
                double y;
                if (at <= rise1) {
                    double u = Math.min(1, (at - rise0) / (double) Math.max(1, rise1 - rise0));
                    y = 3.5 * (1 - Math.pow(1 - u, 3));
                } else if (at <= settle) {
                    y = 3.5;
                } else {
                    // Smoothstep down from 3.5; at settle plus 10, u is 1 and y is 0, putting the
                    // caster back at base height.
                    double u = (at - settle) / 10d; y = 3.5 * (1 - u * u * (3 - 2 * u));
                }
                liftCaster(level, caster, new Vec3(caster.getX(), base.y + y, caster.getZ()));
            });
        }
        // This is the horizontal perpendicular of forward; for example, forward (0,0,1) gives
        // right (-1,0,0).
        Vec3 forward = aim.forward(), right = new Vec3(-forward.z, 0, forward.x);
        for (int k = 0; k < DRAGONS; k++) {
            int dragon = k;
            Vec3 breach = KidoAim.ground(level, caster, aim.origin()
                    .add(right.scale(BREACH[k][0]))
                    .add(forward.scale(-BREACH[k][1])), aim.origin().y + 2);
            KendoScheduler.runLater(level, KidoAim.tick(spec, 0.55 + .08 * k), () -> {
                if (caster.isAlive() && caster.level() == level) {
                    MoveDestruction.impact(level, caster, "kido_goryutenmetsu",
                            cast * 64 + 8 + dragon, breach, BREACH_RADIUS, BREACH_DEPTH, 1);
                }
            });
            // Each dive covers the ticks from 0.85 s before its impact through the impact tick
            // itself.
            int impact = KidoAim.tick(spec, impactSeconds(k));
            int diveStart = KidoAim.tick(spec, impactSeconds(k) - DIVE_SECONDS);
            Vec3 crown = breach.add(0, CROWN, 0);
            Dive dive = new Dive(dragon, crown);
            for (int tick = diveStart; tick <= impact; tick++) {
                int at = tick;
                KendoScheduler.runLater(level, tick, () -> {
                    if (dive.done || !caster.isAlive() || caster.level() != level) {
                        return;
                    }
                    // The +1 makes the first dive tick already move off the crown. On the impact
                    // tick u reaches 1, and the head is pushed 4 blocks past the target.
                    double u = Math.min(1, (at - diveStart + 1)
                            / (double) Math.max(1, impact - diveStart + 1));
                    // Spreads the five targets sideways by -0.9, -0.45, 0, 0.45 and 0.9 blocks.
                    double split = (dragon - 2) * .45;
                    Vec3 target = aim.point().add(right.scale(split)).add(0, .6, 0);
                    Vec3 way = target.subtract(dive.crown);
                    Vec3 next = dive.crown.add(way.scale(u)).add(way.normalize().scale(u >= 1 ? OVERSHOOT : 0));
                    step(level, caster, start, cast, dive, next, at >= impact);
                });
            }
        }
        return true;
    }

    /**
     * Evaluates to 3.0 s plus 0.14 s per dragon: 3.0 s for dragon 0 and 3.56 s for dragon 4.
     */
    private static double impactSeconds(int k) {
        // Seconds from the cast until dragon k reaches the aim point.
        return 0.55 + .08 * k + 1.25 + .06 * k + 1.2;
    }

    /**
     * When the moved box would collide, that tick's lift is skipped and the caster stays put.
     */
    private static void liftCaster(ServerLevel level, LivingEntity caster, Vec3 to) {
        AABB moved = caster.getBoundingBox().move(to.subtract(caster.position()));
        if (!level.noCollision(caster, moved)) {
            return;
        }
        if (caster instanceof ServerPlayer player) {
            player.teleportTo(level, to.x, to.y, to.z,
                    EnumSet.of(Relative.X_ROT, Relative.Y_ROT), 0, 0, false);
        } else {
            caster.setPos(to.x, to.y, to.z);
        }
        // Clearing velocity and fall distance stops gravity and fall damage between lift ticks.
        caster.setDeltaMovement(Vec3.ZERO);
        caster.fallDistance = 0;
        caster.hurtMarked = true;
    }

    private static void step(ServerLevel level, LivingEntity caster, long start, long cast,
                             Dive dive, Vec3 next, boolean last) {
        Vec3 from = dive.head;
        BlockHitResult block = level.clip(new ClipContext(from, next,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, caster));
        // Stops the segment at the first collider block, so bodies behind a wall are not struck.
        Vec3 end = block.getType() == HitResult.Type.BLOCK ? block.getLocation() : next;
        LivingEntity body = firstBody(level, caster, from, end);
        // Checks in priority order: a body (2), then a block (1), then the final tick in open air
        // (0). If none applies, the head advances to next.
        if (body != null) {
            land(level, caster, start, cast, dive, body.position()
                    .add(0, body.getBbHeight() * 0.5, 0), 2, body);
        } else if (block.getType() == HitResult.Type.BLOCK) {
            land(level, caster, start, cast, dive, end, 1, null);
        } else if (last) {
            land(level, caster, start, cast, dive, end, 0, null);
        } else {
            dive.head = next;
        }
    }

    /**
     * Sets done first, so the dive's remaining scheduled ticks return immediately.
     */
    private static void land(ServerLevel level, LivingEntity caster, long start, long cast,
                             Dive dive, Vec3 at, int what, LivingEntity struck) {
        dive.done = true;
        KidoCues.hit(caster, ID, start, at, what, dive.index, (float) IMPACT_RADIUS, struck);
        Set<LivingEntity> hit = new HashSet<>();
        // Searches a box one block larger than the range. Each target's mid-height point is then
        // tested against 28.8 blocks plus half the target's width.
        AABB box = new AABB(at, at).inflate(HIT_RANGE + 1);
        for (LivingEntity target : CombatGeometry.livingEntities(level, caster, box,
                e -> hostile(caster, e))) {
            Vec3 centre = target.position().add(0, target.getBbHeight() * 0.5, 0);
            if (centre.distanceToSqr(at) <= (HIT_RANGE + target.getBbWidth() * 0.5)
                    * (HIT_RANGE + target.getBbWidth() * 0.5) && hit.add(target)) {
                // Cleared before and after the hit, so each dragon can damage the same target in
                // quick succession.
                target.invulnerableTime = 0;
                AbilityHurtSound.muted(() -> target.hurtServer(level,
                        caster.damageSources().mobAttack(caster), DAMAGE));
                target.invulnerableTime = 0;
                CombatControlService.lockMovement(caster, target, ROOT_TICKS, "kido_goryutenmetsu");
                // Keeps only downward motion, pinning the target alongside the root.
                target.setDeltaMovement(0, Math.min(0, target.getDeltaMovement().y), 0);
                target.fallDistance = 0;
                target.hurtMarked = true;
                KidoHitEvent.post(caster, target, ID);
            }
        }
        Vec3 floor = MoveDestruction.ground(level, at.add(0, .6, 0), (int) Math.ceil(CRATER_RADIUS) + 2);
        // Grounded means a floor was found within a search range of 10 and the impact is at most
        // 5.76 blocks above it. An open-air miss (0) that is not grounded leaves terrain
        // untouched.
        boolean grounded = floor != null && at.y - floor.y <= CRATER_RADIUS * 0.8;
        long seq = cast * 64 + 20 + dive.index * 2L;
        if (grounded) {
            MoveDestruction.slam(level, caster, "kido_goryutenmetsu", seq, floor,
                    CRATER_RADIUS, CRATER_DEPTH, CRACKS, CRACK_LENGTH, 1);
        } else if (what != 0) {
            // Too far above the floor for a crater: blast at the impact point instead.
            MoveDestruction.blast(level, caster, "kido_goryutenmetsu", seq, at,
                    6.12, 0.8);
        }
        // Horizontal distance from the caster to the impact, minus 2. It caps the final crater's
        // radius so the crater stops short of the caster.
        double away = Math.hypot(caster.getX() - at.x, caster.getZ() - at.z) - 2;
        if (dive.index == DRAGONS - 1 && grounded && away > CRATER_RADIUS) {
            MoveDestruction.crater(level, caster, "kido_goryutenmetsu", seq + 1, floor,
                    Math.min(FINAL_RADIUS, away), FINAL_DEPTH, 1);
            // Four fissures at right angles, rotated 2.8 radians for the last dragon. Any fissure
            // whose direction is within 60 degrees of the caster's side is skipped.
            for (int f = 0; f < 4; f++) {
                double a0 = Math.PI * .5 * f + dive.index * .7;
                Vec3 out = new Vec3(Math.cos(a0), 0, Math.sin(a0));
                if (out.dot(new Vec3(caster.getX() - at.x, 0, caster.getZ() - at.z).normalize()) > .5) {
                    continue;
                }
                MoveDestruction.fissure(level, caster, "kido_goryutenmetsu/fissure",
                        cast * 64 + f, floor, out, 18, 2.5, 4, 3);
            }
        }
    }

    /**
     * Among hostiles that the segment passes within reach of, returns the one nearest the segment
     * start, or null.
     */
    private static LivingEntity firstBody(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 to) {
        AABB search = new AABB(from, to).inflate(BODY_RADIUS + 1);
        LivingEntity best = null;
        double bestAlong = Double.MAX_VALUE;
        Vec3 seg = to.subtract(from);
        double len2 = Math.max(1e-6, seg.lengthSqr());
        for (LivingEntity target : CombatGeometry.livingEntities(level, caster, search,
                e -> hostile(caster, e))) {
            Vec3 centre = target.position().add(0, target.getBbHeight() * 0.5, 0);
            // Projects the target's centre onto the segment and clamps it to the ends; t of 0.5
            // means halfway. The length floor avoids dividing by zero on a zero-length step.
            double t = Math.clamp(centre.subtract(from).dot(seg) / len2, 0, 1);
            Vec3 near = from.add(seg.scale(t));
            // Closest point on the segment must come within the body radius of the target's centre.
            double reach = BODY_RADIUS + target.getBbWidth() * 0.5 + target.getBbHeight() * 0.25;
            // For a body 0.6 wide and 1.8 tall, the reach is 1.4 + 0.3 + 0.45 = 2.15.
            if (near.distanceToSqr(centre) <= reach * reach && t < bestAlong) {
                bestAlong = t; best = target;
            }
        }
        return best;
    }

    private static boolean hostile(LivingEntity caster, LivingEntity entity) {
        return entity != caster && entity.isAlive() && !entity.isSpectator()
                && !ExplodeUtils.isSameTeamOrSelf(caster, entity);
    }

    /**
     * Per-dragon state shared by that dragon's tick tasks. The head starts at the crown.
     */
    private static final class Dive { final int index; final Vec3 crown; Vec3 head; boolean done;
        Dive(int index, Vec3 crown) { this.index = index; this.crown = crown; this.head = crown; }
    }
}
