/*
 * Runs the server side of a three-head thorn attack. cast records a Run, sends a start payload
 * (kind 0) to the caster and the players tracking it, and plays the clip and sound. Each server
 * tick, onServerTick advances every Run to its current game-time offset. It steps the
 * SenbonzakuraThornsMotion heads one tick at a time, re-aims them at the tracked target,
 * broadcasts head positions (kind 1), and damages entities the heads sweep through while
 * hunting(t) holds. Runs created during a tick wait in STARTED and join RUNS afterwards. end, or a
 * lost caster, sends a kind 2 payload.
 */
package net.mcreator.bleachcraft.ability.senbonzakura;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.client.vfx.SenbonzakuraThornsMotion;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.network.SenbonzakuraThornsPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server side of Senbon Violent Thorns: steers three heads toward a tracked target
 * and damages what they sweep through.
 */
public final class SenbonzakuraViolentThorns {
    public static final String CLIP = "senbon_violent_thorns";
    public static final int CLIP_TICKS = 20;
    public static final double LOOK_RANGE = 32.0;
    public static final double LOOK_RADIUS = 3.0;
    public static final double CONE_RANGE = 24.0;
    /**
     * Minimum dot product between the look direction and the direction to a candidate; 0.50 is the
     * cosine of 60 degrees, so the cone is 120 degrees wide.
     */
    public static final double CONE_COS = 0.50;
    /**
     * Once the tracked target is farther than this from the caster, tracking is dropped and the
     * goal stays at its last position.
     */
    public static final double LOSE = 48.0;
    public static final float HIT_DAMAGE = 1.5F;
    /**
     * HIT_EVERY is a cooldown in motion ticks, counted per head and per target.
     */
    public static final int HIT_EVERY = 15, BLEED_EVERY = 10;
    public static final double HIT_RADIUS = 0.9, PUSH = 0.28, LIFT = 0.08;
    public static final String BLEED_SOURCE = "senbonzakura_violent_thorns";

    /**
     * Runs being stepped; ended runs stay here until the next step pass removes them.
     */
    private static final List<Run> RUNS = new ArrayList<>();
    /**
     * Holds runs cast while step is iterating RUNS, so the iterator is not modified under it.
     */
    private static final List<Run> STARTED = new ArrayList<>();
    private static boolean stepping;
    private static int nextCast = 1;

    private SenbonzakuraViolentThorns() {}

    /**
     * One cast. origin and yaw are fixed at cast time, and head positions and the goal handed to
     * the motion are relative to origin.
     */
    private static final class Run {
        final UUID caster;
        final boolean player;
        final ResourceKey<Level> dimension;
        final int castId;
        final Vec3 origin;
        final double yaw;
        final long startTick;
        final SenbonzakuraThornsMotion.Heads heads;
        /**
         * Keyed by head index and target UUID, holding the motion tick of that head's last hit on
         * that target.
         */
        final Map<String, Long> lastHit = new HashMap<>();
        UUID target;
        Vec3 goal;
        boolean ended;

        Run(LivingEntity caster, int castId, double yaw, UUID target, Vec3 goal) {
            this.caster = caster.getUUID();
            this.player = caster instanceof ServerPlayer;
            this.dimension = caster.level().dimension();
            this.castId = castId;
            this.origin = caster.position();
            this.yaw = yaw;
            this.startTick = caster.level().getGameTime();
            this.heads = SenbonzakuraThornsMotion.start(yaw);
            this.target = target;
            this.goal = goal;
        }
    }

    static void cast(LivingEntity caster, LivingEntity target, Vec3 aim) {
        cast(caster, target, aim, caster.getYRot());
    }

    static void cast(LivingEntity caster, LivingEntity target, Vec3 aim, float yawDeg) {
        double yaw = Math.toRadians(yawDeg);
        // Example: the first cast by entity id 42 gets 1 * 7919 + 42 = 7961.
        int castId = nextCast++ * 7919 + caster.getId();
        // With a null target the goal stays at aim for the whole run. The run goes to STARTED if a
        // tick is in progress and is merged into RUNS in onServerTick's finally block.
        Run run = new Run(caster, castId, yaw, target == null ? null : target.getUUID(), aim);
        (stepping ? STARTED : RUNS).add(run);

        net.minecraft.world.phys.Vec3 feet = caster.position();
        // Kind 0 carries the start tick, the caster's feet and the yaw in radians, so clients can
        // replay the motion from the same starting state.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                new SenbonzakuraThornsPayload(0, caster.getId(), castId, run.startTick,
                        new double[]{feet.x, feet.y, feet.z, yaw}),
                new CustomPacketPayload[0]);

        SenbonzakuraMovesServer.playClip(caster, CLIP, CLIP_TICKS);
        SenbonzakuraMovesServer.playSound((ServerLevel) caster.level(), caster, BleachSounds.SENBON_VIOLENT_THORNS,
                1.0F, 1.0F, SoundEvents.EVOKER_PREPARE_ATTACK);
    }

    /**
     * Prefers the entity under the look ray. Otherwise it picks the nearest valid living entity
     * whose mid-body is within CONE_RANGE and the look cone, and returns null if there is none.
     */
    static LivingEntity pickTarget(ServerPlayer caster) {
        LivingEntity looked = SenbonzakuraMovesServer.findLookTargetEntity(caster, LOOK_RANGE, LOOK_RADIUS);
        if (looked != null) return looked;
        net.minecraft.world.phys.Vec3 eye = caster.getEyePosition(1.0F);
        net.minecraft.world.phys.Vec3 look = caster.getLookAngle().normalize();
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : CombatGeometry.livingEntities(caster.level(), caster,
                caster.getBoundingBox().inflate(CONE_RANGE), x -> SenbonzakuraMovesServer.isValidTarget(caster, x))) {
            net.minecraft.world.phys.Vec3 to = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(eye);
            double d = to.length();
            // d < 1e-3 avoids scaling by 1/d near zero. d >= bestDist keeps the earlier entity on
            // a tie.
            if (d > CONE_RANGE || d < 1.0e-3 || to.scale(1.0 / d).dot(look) < CONE_COS || d >= bestDist) continue;
            bestDist = d;
            best = e;
        }
        return best;
    }

    /**
     * Drops runs from RUNS only, without sending an end payload.
     */
    public static void clear(UUID caster) {
        RUNS.removeIf(r -> r.caster.equals(caster));
    }

    /**
     * Only marks runs ended and notifies clients with kind 2 and the elapsed ticks. Removal
     * happens on the next step pass, including for runs still in STARTED.
     */
    static void end(LivingEntity caster) {
        for (List<Run> runs : List.of(RUNS, STARTED))
            for (Run r : runs)
                if (!r.ended && r.caster.equals(caster.getUUID())) {
                    r.ended = true;
                    PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                            new SenbonzakuraThornsPayload(2, caster.getId(), r.castId,
                                    caster.level().getGameTime() - r.startTick, null),
                            new CustomPacketPayload[0]);
                }
    }

    static boolean active(UUID caster) {
        for (List<Run> runs : List.of(RUNS, STARTED))
            for (Run r : runs) if (!r.ended && r.caster.equals(caster)) return true;
        return false;
    }

    /**
     * STARTED can only fill while stepping, so an empty RUNS means there is nothing to do. The
     * finally block clears the flag and merges new runs even if step throws.
     */
    public static void onServerTick(ServerTickEvent.Post event) {
        if (RUNS.isEmpty()) return;
        stepping = true;
        try {
            step(event);
        } finally {
            stepping = false;
            RUNS.addAll(STARTED);
            STARTED.clear();
        }
    }

    private static void step(ServerTickEvent.Post event) {
        Iterator<Run> it = RUNS.iterator();
        while (it.hasNext()) {
            Run r = it.next();
            if (r.ended) {
                it.remove();
                continue;
            }
            // liveCaster is given the level before its null check, and a null level then ends the
            // run with elapsed 0.
            ServerLevel level = event.getServer().getLevel(r.dimension);
            LivingEntity caster = SenbonzakuraMovesServer.liveCaster(event.getServer(), level, r.caster, r.player);
            if (level == null || caster == null || !caster.isAlive() || caster.level() != level) {
                if (caster != null) {
                    PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                            new SenbonzakuraThornsPayload(2, caster.getId(), r.castId,
                                    level == null ? 0 : level.getGameTime() - r.startTick, null),
                            new CustomPacketPayload[0]);
                }
                it.remove();
                continue;
            }

            int t = (int) (level.getGameTime() - r.startTick);
            // Past the motion's length the run is dropped without a kind 2 payload.
            if (t > SenbonzakuraThornsMotion.ticks()) {
                it.remove();
                continue;
            }
            // On the cast tick (t = 0) nothing moves. Afterwards the heads catch up one motion
            // tick at a time until heads.tick() reaches t, so skipped ticks are replayed, and a
            // run marked ended stops mid-catch-up.
            if (t <= 0) continue;

            while (!r.ended && r.heads.tick() < t) tick(level, caster, r);
        }
    }

    /**
     * Advances one run by one motion tick and runs its hit test.
     */
    private static void tick(ServerLevel level, LivingEntity caster, Run r) {
        if (r.target != null) {
            Entity te = level.getEntity(r.target);
            // The goal is the target's mid-height while it is alive and within LOSE. Otherwise
            // tracking ends and the last goal is kept.
            if (te instanceof LivingEntity le && le.isAlive() && le.distanceTo(caster) <= LOSE)
                r.goal = le.position().add(0, le.getBbHeight() * 0.5, 0);
            else r.target = null;
        }
        double[] goal = {r.goal.x - r.origin.x, r.goal.y - r.origin.y, r.goal.z - r.origin.z};
        double[][] before = new double[3][];
        // Positions before the step are copied so hit can test the segment each head swept this
        // tick.
        for (int k = 0; k < 3; k++) before[k] = r.heads.pos[k].clone();
        SenbonzakuraThornsMotion.step(r.heads, goal, r.yaw);
        int t = r.heads.tick();

        double[] data = new double[9];
        // Packs the three heads as x,y,z triples into nine doubles, head 0 first.
        for (int k = 0; k < 3; k++) for (int q = 0; q < 3; q++) data[k * 3 + q] = r.heads.pos[k][q];
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                new SenbonzakuraThornsPayload(1, caster.getId(), r.castId, t, data),
                new CustomPacketPayload[0]);

        if (SenbonzakuraThornsMotion.hunting(t)) hit(level, caster, r, before, t);
    }

    /**
     * For each head, a box around its swept segment, inflated by 2.9, gathers candidates. The
     * exact test is the distance between the head segment and the target's vertical axis from feet
     * to top.
     */
    private static void hit(ServerLevel level, LivingEntity caster, Run r, double[][] before, int t) {
        for (int k = 0; k < 3; k++) {
            Vec3 a = r.origin.add(before[k][0], before[k][1], before[k][2]);
            Vec3 b = r.origin.add(r.heads.pos[k][0], r.heads.pos[k][1], r.heads.pos[k][2]);
            AABB box = new AABB(a, b).inflate(2.9);
            for (LivingEntity target : CombatGeometry.livingEntities(level, caster, box,
                    e -> SenbonzakuraMovesServer.isValidTarget(caster, e))) {
                // Stops once the run is ended, for example during damage handling.
                if (r.ended) return;
                double[] feet = {target.getX(), target.getY(), target.getZ()};
                double[] top = {target.getX(), target.getY() + target.getBbHeight(), target.getZ()};
                double miss = SenbonzakuraProjectileShredder.segmentDistance(
                        new double[]{a.x, a.y, a.z}, new double[]{b.x, b.y, b.z}, feet, top);
                // Example: a target 0.6 wide is hit when the segments come within 0.9 + 0.3 = 1.2.
                if (miss > HIT_RADIUS + target.getBbWidth() * 0.5) continue;
                String key = k + "|" + target.getUUID();
                Long last = r.lastHit.get(key);
                // With HIT_EVERY 15, a head that hit at tick 20 cannot hit that target again
                // before tick 35. Other heads have their own cooldowns.
                if (last != null && t - last < HIT_EVERY) continue;
                r.lastHit.put(key, (long) t);
                SenbonzakuraMovesServer.damageAndBleed(caster, target, HIT_DAMAGE, BLEED_SOURCE, BLEED_EVERY);
                Vec3 way = b.subtract(a);
                Vec3 flat = new Vec3(way.x, 0, way.z);
                // Knockback follows the head's horizontal travel, scaled to PUSH with LIFT upward,
                // and is skipped when the head moved almost straight up or down. hurtMarked makes
                // the new velocity reach clients.
                if (flat.lengthSqr() > 1.0e-6) {
                    flat = flat.normalize().scale(PUSH);
                    target.push(flat.x, LIFT, flat.z);
                    target.hurtMarked = true;
                }
            }
        }
    }
}
