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
 * Goryutenmetsu. The caster rises and holds in the air while five dragons
 * break out of the ground behind the aim, climb to a crown above their
 * breach and dive one after another onto the aimed point. Each dragon stops
 * on the first hostile body or block in its path, damages and roots hostiles
 * around its landing and breaks the ground there; the last one, landing far
 * enough from the caster, widens into a crater with fissures.
 */
public final class KidoGoryutenmetsu {
    public static final String ID = "goryutenmetsu";

    public static final double REI_COST = 25.0;
    public static final int COOLDOWN_TICKS = 1800;  // 90 s

    private static final int DRAGONS = 5;

    /** Breach offsets per dragon: sideways metres, then metres behind the aim origin. */
    private static final double[][] BREACH = {
            {-8.5, 1.5}, {8.5, 1.5}, {-4.6, 5.2}, {4.6, 5.2}, {0.0, 7.2}
    };

    /** Metres above its breach from which each dragon dives. */
    private static final double CROWN = 16.0;

    /** Seconds each dragon takes to dive. */
    private static final double DIVE_SECONDS = 0.85;

    /** Radius passed to the impact cue. */
    private static final double IMPACT_RADIUS = 3.0;
    private static final double HIT_RANGE = 24.0;
    private static final double BODY_RADIUS = 1.4;

    /** Metres the dragon carries on past the target on its final tick. */
    private static final double OVERSHOOT = 4.0;

    private static final double CRATER_RADIUS = 6.0;
    private static final double CRACK_LENGTH = 11.0;
    private static final double FINAL_RADIUS = 10.0;

    private static final double BREACH_RADIUS = 3.2;
    private static final int CRATER_DEPTH = 4;
    private static final int CRACKS = 5;
    private static final int FINAL_DEPTH = 5;
    private static final int BREACH_DEPTH = 3;

    private static final float DAMAGE = 20.0f;
    private static final int ROOT_TICKS = 35;
    private static final int CLIP_TICKS = 72;

    private KidoGoryutenmetsu() {}

    public static boolean cast(LivingEntity caster, KidoAim.Aim aim) {
        if (!(caster.level() instanceof ServerLevel level)) return false;
        KidoAim.Spec spec = KidoAim.spec(ID);
        long start = KidoCues.cast(caster, ID, aim, null);
        // The clip is started late by the aim shift and shortened by the same amount, so it still
        // ends on the cast's original last tick.
        int shift = KidoAim.tick(null, spec.shift());
        KidoCues.clip(caster, "kido_goryutenmetsu", CLIP_TICKS - shift, shift);
        // Plant the caster until just past the last dragon's impact.
        int last = KidoAim.tick(spec, impactSeconds(DRAGONS - 1));
        CasterControl.plant(caster, last + 2, "kido_goryutenmetsu");
        // The game time at cast seeds every destruction sequence number below. Breaches use
        // cast*64+8+k, landings cast*64+20+2k, fissures cast*64+f, so the ids stay apart within
        // one cast.
        long cast = level.getGameTime();

        // Lift the caster on an ease-out cubic, hold, then ease back down.
        Vec3 base = caster.position();
        double risen = 3.5;
        int rise0 = KidoAim.tick(spec, 0.4);
        int rise1 = KidoAim.tick(spec, 1.15);
        int settle = KidoAim.tick(spec, 3.7);
        // The loop runs ten ticks past settle to cover the descent, whose fraction u climbs from 0
        // to 1 over those ticks.
        for (int t = rise0; t <= settle + 10; t++) {
            int at = t;
            KendoScheduler.runLater(level, t, () -> {
                if (!caster.isAlive() || caster.level() != level) return;
                double y;
                if (at <= rise1) {
                    // The divisor is clamped to 1 so a zero-length rise cannot divide by zero.
                    // With u=0.5 the height is 3.5*(1-0.125), about 3.06 m.
                    double u = Math.min(1, (double) (at - rise0) / Math.max(1, rise1 - rise0));
                    y = risen * (1 - Math.pow(1 - u, 3));
                } else if (at <= settle) {
                    y = risen;
                } else {
                    double u = (at - settle) / 10.0;
                    // This is a smoothstep. At u=0.5 it gives 3.5*(1-0.5)=1.75 m, and at u=1 the
                    // caster is back at base height.
                    y = risen * (1 - (u * u * (3 - 2 * u)));       // settle to the ground, easing off
                }
                // Only the height follows the curve. X and Z stay wherever the caster currently
                // is.
                liftCaster(level, caster, new Vec3(caster.getX(), base.y + y, caster.getZ()));
            });
        }

        Vec3 forward = aim.forward();
        // This is the horizontal perpendicular of forward, turned a quarter to the right in
        // Minecraft's x/z plane. Breach offsets and the dragons' target spread are measured along
        // it.
        Vec3 right = new Vec3(-forward.z, 0, forward.x);

        for (int k = 0; k < DRAGONS; k++) {
            int dragon = k;
            Vec3 breach = KidoAim.ground(level, caster,
                    aim.origin().add(right.scale(BREACH[k][0])).add(forward.scale(-BREACH[k][1])),
                    aim.origin().y + 2);

            // Break the ground where this dragon emerges.
            KendoScheduler.runLater(level, KidoAim.tick(spec, 0.55 + 0.08 * k), () -> {
                if (!caster.isAlive() || caster.level() != level) return;
                MoveDestruction.impact(level, caster, "kido_goryutenmetsu", cast * 64 + 8 + dragon,
                        breach, BREACH_RADIUS, BREACH_DEPTH, 1);
            });

            int impact = KidoAim.tick(spec, impactSeconds(k));
            int diveStart = KidoAim.tick(spec, impactSeconds(k) - DIVE_SECONDS);

            // The dive: one handler per tick, each advancing the head along its
            // own segment. The dragons aim slightly apart from each other.
            Dive dive = new Dive(dragon, breach.add(0, CROWN, 0));
            for (int tick = diveStart; tick <= impact; tick++) {
                int at = tick;
                KendoScheduler.runLater(level, tick, () -> {
                    if (dive.done || !caster.isAlive() || caster.level() != level) return;
                    // The +1 makes the first tick already move the head. The final tick (at ==
                    // impact) reaches frac = 1 exactly.
                    double frac = Math.min(1, (double) (at - diveStart + 1) / Math.max(1, impact - diveStart + 1));
                    // The target is recomputed each tick from the aim point. Dragon 2 aims dead
                    // centre, and the others are spread ±0.45 m and ±0.9 m sideways.
                    Vec3 target = aim.point().add(right.scale((dragon - 2) * 0.45)).add(0, 0.6, 0);
                    Vec3 way = target.subtract(dive.crown);
                    // On the final tick the head is pushed 4 m past the target, so a dragon that
                    // has hit nothing still sweeps through the aimed point into the ground.
                    Vec3 next = dive.crown.add(way.scale(frac)).add(way.normalize().scale(frac >= 1 ? OVERSHOOT : 0));
                    step(level, caster, start, cast, dive, next, at >= impact);
                });
            }
        }
        return true;
    }

    private static double impactSeconds(int k) {
        // Each dragon breaches 0.08 s after the previous one and starts later by a further 0.06 s,
        // so impacts fall 0.14 s apart. Dragon 0 lands at 3.0 s and dragon 4 at 3.56 s.
        return 0.55 + 0.08 * k + 1.25 + 0.06 * k + 1.2;
    }

    /**
     * Move the hanging caster one tick along the lift curve.
     *
     * <p>Players are moved with a server teleport keeping their rotation;
     * other entities take {@code setPos}. The move is skipped if it would
     * collide.</p>
     */
    private static void liftCaster(ServerLevel level, LivingEntity caster, Vec3 to) {
        AABB moved = caster.getBoundingBox().move(to.subtract(caster.position()));
        // The whole moved box is tested, so a low ceiling simply stops the lift for that tick.
        if (!level.noCollision(caster, moved)) return;     // never lift INTO a block
        if (caster instanceof ServerPlayer player) {
            // Only the rotations are relative, so the player keeps looking where they were while
            // position is set absolutely.
            player.teleportTo(level, to.x, to.y, to.z,
                    EnumSet.of(Relative.X_ROT, Relative.Y_ROT), 0, 0, false);
        } else {
            caster.setPos(to.x, to.y, to.z);
        }
        caster.setDeltaMovement(Vec3.ZERO);
        caster.fallDistance = 0;
        // This flags the velocity change to be synced to clients.
        caster.hurtMarked = true;
    }

    /** One dragon mid-dive. */
    private static final class Dive {
        final int index;
        final Vec3 crown;
        Vec3 head;
        /**
         * Set once the dragon lands. Later scheduled ticks for this dragon then return
         * immediately, so each dragon lands at most once.
         */
        boolean done;
        Dive(int index, Vec3 crown) { this.index = index; this.crown = crown; this.head = crown; }
    }

    /** Advance the dragon one tick, stopping it on the first thing in its path. */
    private static void step(ServerLevel level, LivingEntity caster, long start, long cast,
                             Dive dive, Vec3 next, boolean last) {
        Vec3 from = dive.head;
        BlockHitResult block = level.clip(new ClipContext(from, next,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, caster));
        // The body search is cut at the block hit, so an entity behind a wall is never struck.
        Vec3 end = block.getType() == HitResult.Type.BLOCK ? block.getLocation() : next;
        LivingEntity body = firstBody(level, caster, from, end);

        if (body != null) {
            // The landing kind passed on is 2 for a body, 1 for a block and 0 for the end of the
            // dive.
            land(level, caster, start, cast, dive,
                    body.position().add(0, body.getBbHeight() * 0.5, 0), 2, body);
        } else if (block.getType() == HitResult.Type.BLOCK) {
            land(level, caster, start, cast, dive, end, 1, null);
        } else if (last) {
            land(level, caster, start, cast, dive, end, 0, null);
        } else {
            dive.head = next;   // still falling
        }
    }

    /** The dragon reaches the ground, a body in its way, or the end of its dive. */
    private static void land(ServerLevel level, LivingEntity caster, long start, long cast,
                             Dive dive, Vec3 at, int what, LivingEntity struck) {
        dive.done = true;
        KidoCues.hit(caster, ID, start, at, what, dive.index, (float) IMPACT_RADIUS, struck);

        // Damage and root every hostile within range of the landing point.
        Set<LivingEntity> hit = new HashSet<>();
        // The search box is 25 m around the point, which covers the 24 m hit range plus half a
        // body width.
        AABB box = new AABB(at, at).inflate(IMPACT_RADIUS * 5 + 10);
        for (LivingEntity target : CombatGeometry.livingEntities(level, caster, box, e -> hostile(caster, e))) {
            Vec3 centre = target.position().add(0, target.getBbHeight() * 0.5, 0);
            if (centre.distanceToSqr(at) > (HIT_RANGE + target.getBbWidth() * 0.5)
                    * (HIT_RANGE + target.getBbWidth() * 0.5)) continue;
            // The set keeps an entity that is returned twice from being struck twice by one
            // landing.
            if (hit.add(target)) strike(level, caster, target);
        }

        // Slam the ground if it is close below, otherwise blast at the landing point.
        Vec3 floor = MoveDestruction.ground(level, at.add(0, 0.6, 0),
                (int) Math.ceil(CRATER_RADIUS) + 2);
        // Ground counts as close only if it is within 4.8 m below the landing point, which is 0.8
        // of the crater radius.
        boolean grounded = floor != null && at.y - floor.y <= CRATER_RADIUS * 0.8;
        long seq = cast * 64 + 20 + dive.index * 2;
        if (grounded) {
            MoveDestruction.slam(level, caster, "kido_goryutenmetsu", seq,
                    floor, CRATER_RADIUS, CRATER_DEPTH, CRACKS, CRACK_LENGTH, 1);
        } else if (what != 0) {
            MoveDestruction.blast(level, caster, "kido_goryutenmetsu", seq, at,
                    CRATER_RADIUS * 0.85, 0.8);
        }

        // The last dragon, landing far enough from the caster, leaves a crater
        // kept short of the caster and fissures that avoid the caster's side.
        double away = Math.hypot(caster.getX() - at.x, caster.getZ() - at.z) - 2;
        if (dive.index == DRAGONS - 1 && grounded && away > CRATER_RADIUS) {
            MoveDestruction.crater(level, caster, "kido_goryutenmetsu", seq + 1, floor,
                    Math.min(FINAL_RADIUS, away), FINAL_DEPTH, 1);
            for (int f = 0; f < 4; f++) {
                // The four fissures are a quarter turn apart, rotated by 2.8 rad for dragon 4.
                double a0 = Math.PI / 2 * f + dive.index * 0.7;
                Vec3 out = new Vec3(Math.cos(a0), 0, Math.sin(a0));
                // A fissure is skipped if it heads within 60° of the direction toward the caster,
                // where the dot product exceeds 0.5.
                if (out.dot(new Vec3(caster.getX() - at.x, 0, caster.getZ() - at.z).normalize()) > 0.5) continue;
                MoveDestruction.fissure(level, caster, "kido_goryutenmetsu/fissure", cast * 64 + f,
                        floor, out, FINAL_RADIUS * 1.8, 2.5, CRATER_DEPTH, 3);
            }
        }
    }

    /** The first hostile body along the segment, by how far along it lies. */
    private static LivingEntity firstBody(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 to) {
        AABB search = new AABB(from, to).inflate(2.4);
        LivingEntity best = null;
        double bestAlong = Double.MAX_VALUE;
        Vec3 seg = to.subtract(from);
        // The floor on the squared length avoids dividing by zero when the head does not move.
        double len2 = Math.max(1.0e-6, seg.lengthSqr());
        for (LivingEntity target : CombatGeometry.livingEntities(level, caster, search, e -> hostile(caster, e))) {
            Vec3 centre = target.position().add(0, target.getBbHeight() * 0.5, 0);
            // t is the projection of the body's centre onto the segment, clamped to the segment.
            // The smallest t is the body the dragon meets first.
            double t = Math.clamp(centre.subtract(from).dot(seg) / len2, 0, 1);
            Vec3 near = from.add(seg.scale(t));
            double reach = BODY_RADIUS + target.getBbWidth() * 0.5 + target.getBbHeight() * 0.25;
            if (near.distanceToSqr(centre) <= reach * reach && t < bestAlong) {
                bestAlong = t;
                best = target;
            }
        }
        return best;
    }

    /** Damage a struck target, bypassing hurt cooldown, and root it. */
    private static void strike(ServerLevel level, LivingEntity caster, LivingEntity target) {
        // Hurt cooldown is cleared before the hit so repeated dragons still deal damage. It is
        // cleared again after so the next dragon's hit is not absorbed either.
        target.invulnerableTime = 0;
        AbilityHurtSound.muted(() -> target.hurtServer(level, caster.damageSources().mobAttack(caster), DAMAGE));
        target.invulnerableTime = 0;
        CombatControlService.lockMovement(caster, target, ROOT_TICKS, "kido_goryutenmetsu");
        // Horizontal motion is zeroed and only downward vertical speed is kept, so the target
        // cannot be launched upward.
        target.setDeltaMovement(0, Math.min(0, target.getDeltaMovement().y), 0); // held down
        target.fallDistance = 0;
        target.hurtMarked = true;
        KidoHitEvent.post(caster, target, ID);
    }

    private static boolean hostile(LivingEntity caster, LivingEntity entity) {
        return entity != caster
                && entity.isAlive()
                && !entity.isSpectator()
                && !ExplodeUtils.isSameTeamOrSelf(caster, entity);
    }
}
