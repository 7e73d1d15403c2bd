/*
 * Drives three thorn heads from SenbonzakuraThornsMotion toward a locked target or a fixed aim
 * point. cast builds a Run, queues it and sends payload kind 0 with the feet position and yaw.
 * Each server tick, step advances each run's heads up to the elapsed tick: it re-aims at the
 * target, broadcasts head positions (kind 1), and in hunting ticks sweeps each head's path for
 * hits, with a cooldown per head and target. A run ends through end or when the caster is lost
 * (both send kind 2), or when the motion's length is exceeded. Casts made while stepping are
 * parked in STARTED and merged afterwards, so RUNS is never modified during iteration.
 */
package net.mcreator.bleachcraft.ability.senbonzakura;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.client.vfx.SenbonzakuraThornsMotion;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.network.SenbonzakuraThornsPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.world.instance.Instances;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class SenbonzakuraViolentThorns {
    public static final String CLIP = "senbon_violent_thorns";

    public static final int CLIP_TICKS = 20;
    public static final double LOOK_RANGE = 32;
    public static final double LOOK_RADIUS = 3;
    public static final double CONE_RANGE = 24;
    public static final double CONE_COS = 0.5; // 60 度半角

    public static final double LOSE = 48;   // 目标出此距离丢锁

    public static final float HIT_DAMAGE = 1.5f;
    /** 同一 head 对同一目标最多每 0.75 秒一次命中。 */
    public static final int HIT_EVERY = 15;
    public static final int BLEED_EVERY = 10;
    /**
     * The sweep compares the distance against HIT_RADIUS plus half the target's width, so a target
     * 0.6 wide is hit within 1.2.
     */
    public static final double HIT_RADIUS = 0.9;
    public static final double PUSH = 0.28;
    public static final double LIFT = 0.08;
    public static final String BLEED_SOURCE = "senbonzakura_violent_thorns";

    private final static class Run {
        final UUID caster;
        final boolean player;
        final ResourceKey<Level> dimension;
        final int castId;
        final Vec3 origin;
        /**
         * Stored in radians.
         */
        final double yaw;
        final long startTick;
        /**
         * Head positions are offsets from origin, the same frame used for goal and for the hit
         * sweep.
         */
        final SenbonzakuraThornsMotion.Heads heads;
        /** head-target 命中冷却: 键为 "head|目标 UUID", 值为上次命中的 tick。 */
        final Map<String, Long> lastHit = new HashMap<>();
        /**
         * Becomes null once the lock is lost, after which goal stays frozen.
         */
        UUID target;
        Vec3 goal;
        /**
         * Set by end. The run is then dropped at the next step.
         */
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

    private static final List<Run> RUNS = new ArrayList<>();
    // 步进期间发起的施放先暂存, 步进结束后并入 RUNS。
    private static final List<Run> STARTED = new ArrayList<>();
    /**
     * True only inside onServerTick, which makes cast add to STARTED instead of RUNS.
     */
    private static boolean stepping;
    private static int nextCast = 1;


    private SenbonzakuraViolentThorns() {
    }

    static void cast(LivingEntity caster, LivingEntity target, Vec3 aim) {
        cast(caster, target, aim, caster.getYRot());
    }

    // yaw 由调用方给出, 不读 caster 当前朝向。
    static void cast(LivingEntity caster, LivingEntity target, Vec3 aim, float yawDeg) {
        double yaw = Math.toRadians(yawDeg);
        // For example, the second cast by entity 10 gives 2*7919+10 = 15848.
        int castId = nextCast++ * 7919 + caster.getId();
        // The run goes to STARTED while stepping, so the iterator in step never sees a concurrent
        // add.
        var run = new Run(caster, castId, yaw, target == null ? null : target.getUUID(), aim);
        (stepping ? STARTED : RUNS).add(run);
        Vec3 feet = caster.position();
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                new SenbonzakuraThornsPayload(0, caster.getId(), castId,
                        run.startTick, new double[]{feet.x, feet.y, feet.z, yaw}),
                new net.minecraft.network.protocol.common.custom.CustomPacketPayload[0]);
        SenbonzakuraMovesServer.playClip(caster, CLIP, CLIP_TICKS);
        SenbonzakuraMovesServer.playSound((ServerLevel) caster.level(), caster,
                BleachSounds.SENBON_VIOLENT_THORNS, 1f, 1f, SoundEvents.EVOKER_PREPARE_ATTACK);
    }

    /** 目标选取 = 凝视优先, 否则取视线锥内最近的目标。 */
    static LivingEntity pickTarget(ServerPlayer caster) {
        // A gazed-at entity wins outright, and the cone search runs only when there is none.
        var looked = SenbonzakuraMovesServer.findLookTargetEntity(caster, LOOK_RANGE, LOOK_RADIUS);
        if (looked != null) return looked;
        Vec3 eye = caster.getEyePosition(1);
        Vec3 look = caster.getLookAngle().normalize();
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (var e : CombatGeometry.livingEntities(caster.level(), caster,
                caster.getBoundingBox().inflate(CONE_RANGE),
                x -> SenbonzakuraMovesServer.isValidTarget(caster, x))) {
            // Aims from the eye to the target's mid-height.
            Vec3 to = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(eye);
            double d = to.length();
            // Very small distances are skipped to avoid dividing by near zero on the next line.
            if (d > CONE_RANGE || d < 1.0e-3) continue;
            // A dot product of unit vectors of at least 0.5 keeps targets within 60 degrees of the
            // look direction.
            if (to.scale(1 / d).dot(look) < CONE_COS) continue;
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    public static void clear(UUID caster) {
        // Removes only from RUNS and sends no end payload.
        RUNS.removeIf(r -> r.caster.equals(caster));
    }

    /** 结束该 caster 所有进行中的施放并通知客户端。 */
    static void end(LivingEntity caster) {
        // Both lists are scanned, so runs started during this tick also end. Each run is notified
        // once, guarded by ended.
        for (var runs : List.of(RUNS, STARTED))
            for (var run : runs)
                if (!run.ended && run.caster.equals(caster.getUUID())) {
                    run.ended = true;
                    PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                            new SenbonzakuraThornsPayload(2, caster.getId(),
                                    run.castId, caster.level().getGameTime() - run.startTick, null),
                            new net.minecraft.network.protocol.common.custom.CustomPacketPayload[0]);
                }
    }

    static boolean active(UUID caster) {
        for (var runs : List.of(RUNS, STARTED))
            for (var run : runs)
                if (!run.ended && run.caster.equals(caster)) return true;
        return false;
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        // STARTED only fills while stepping, so it is empty whenever this early return happens.
        if (RUNS.isEmpty()) return;
        stepping = true;
        try {
            step(event);
        } finally {
            stepping = false;
            // Merging in finally keeps casts made during step even if step throws.
            RUNS.addAll(STARTED);
            STARTED.clear();
        }
    }

    private static void step(ServerTickEvent.Post event) {
        var it = RUNS.iterator();
        while (it.hasNext()) {
            var run = it.next();
            if (run.ended) {
                it.remove();
                continue;
            }
            ServerLevel level = event.getServer().getLevel(run.dimension);
            LivingEntity caster = SenbonzakuraMovesServer.liveCaster(event.getServer(), level, run.caster, run.player);
            // The run ends if the level is missing, or if the caster is gone, dead or in another
            // dimension. Clients are told only when the caster still resolves.
            if (level == null || caster == null || !caster.isAlive() || caster.level() != level) {
                if (caster != null)
                    PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                            new SenbonzakuraThornsPayload(2, caster.getId(), run.castId,
                                    level == null ? 0 : level.getGameTime() - run.startTick, null),
                            new net.minecraft.network.protocol.common.custom.CustomPacketPayload[0]);
                it.remove();
                continue;
            }
            // With start 500 and now 503, t is 3, and the heads are advanced until heads.tick()
            // reaches 3, catching up any skipped ticks.
            int t = (int) (level.getGameTime() - run.startTick);
            // Past the motion's length, the run is dropped without a kind-2 payload.
            if (t > SenbonzakuraThornsMotion.ticks()) {
                it.remove();
                continue;
            }
            if (t <= 0) continue; // 发起 tick 不推进
            // 在 caster 自己的 instance 内补齐遗漏的 tick。
            var previous = Instances.enter(Instances.instanceOf(caster));
            try {
                while (!run.ended && run.heads.tick() < t) tick(level, caster, run);
            } finally {
                Instances.exit(previous);
            }
        }
    }

    private static void tick(ServerLevel level, LivingEntity caster, Run run) {
        // The lock is re-checked every tick, so goal tracks the target's mid-height while it is
        // alive and within LOSE.
        if (run.target != null) {
            var e = level.getEntity(run.target);
            // 目标死亡或出 48 格即丢锁, goal 停在最后的位置
            if (e instanceof LivingEntity living && living.isAlive()
                    && living.distanceTo(caster) <= LOSE)
                run.goal = living.position().add(0, living.getBbHeight() * 0.5, 0);
            else run.target = null;
        }
        // Converts goal into the same origin-relative frame as the head positions.
        double[] goal = {run.goal.x - run.origin.x, run.goal.y - run.origin.y, run.goal.z - run.origin.z};
        double[][] before = new double[3][];
        // Copies each head's position before step, so the sweep has both ends of this tick's
        // segment.
        for (int k = 0; k < 3; k++) before[k] = run.heads.pos[k].clone();
        SenbonzakuraThornsMotion.step(run.heads, goal, run.yaw);
        int t = run.heads.tick();
        // Packs the three heads in order, each as x, y, z. For example, head 2's y is at index 7.
        double[] data = new double[9];
        for (int k = 0; k < 3; k++)
            for (int i = 0; i < 3; i++)
                data[k * 3 + i] = run.heads.pos[k][i];
        // Kind 1 carries the motion tick t, not the game time.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                new SenbonzakuraThornsPayload(1, caster.getId(), run.castId, t, data),
                new net.minecraft.network.protocol.common.custom.CustomPacketPayload[0]);
        // Hits are tested only on ticks the motion reports as hunting.
        if (SenbonzakuraThornsMotion.hunting(t))
            hit(level, caster, run, before, t);
    }

    // 扫掠命中: 每个 head 上一 tick 到本 tick 的线段与目标竖轴的距离在命中半径内即命中;
    // 同一 head 对同一目标每 HIT_EVERY tick 最多命中一次。
    private static void hit(ServerLevel level, LivingEntity caster, Run run, double[][] before, int t) {
        for (int k = 0; k < 3; k++) {
            Vec3 a = run.origin.add(before[k][0], before[k][1], before[k][2]);
            Vec3 b = run.origin.add(run.heads.pos[k][0], run.heads.pos[k][1], run.heads.pos[k][2]);
            // A broad box for the entity query; the exact segment test follows below.
            var box = new AABB(a, b).inflate(HIT_RADIUS + 2);
            for (var target : CombatGeometry.livingEntities(level, caster, box,
                    e -> SenbonzakuraMovesServer.isValidTarget(caster, e))) {
                // Stops the sweep as soon as the run is marked ended.
                if (run.ended) return;
                double[] feet = {target.getX(), target.getY(), target.getZ()};
                // Feet and top define the target's vertical axis for the segment distance.
                double[] top = {target.getX(), target.getY() + target.getBbHeight(), target.getZ()};
                double miss = SenbonzakuraProjectileShredder.segmentDistance(
                        new double[]{a.x, a.y, a.z}, new double[]{b.x, b.y, b.z}, feet, top);
                if (miss > HIT_RADIUS + target.getBbWidth() * 0.5) continue;
                String key = k + "|" + target.getUUID();
                Long last = run.lastHit.get(key);
                // If head 1 hits a target at t=20, it can't hit that target again until t=35. The
                // other heads use separate keys.
                if (last != null && t - last < HIT_EVERY) continue;
                // The hit is recorded before damage is applied.
                run.lastHit.put(key, (long) t);
                SenbonzakuraMovesServer.damageAndBleed(caster, target, HIT_DAMAGE,
                        "violent_thorns", BLEED_SOURCE, BLEED_EVERY);
                // 沿 head 移动方向水平推开。
                Vec3 way = b.subtract(a);
                Vec3 flat = new Vec3(way.x, 0, way.z);
                // A purely vertical head movement gives no horizontal direction, so no push is
                // applied.
                if (flat.lengthSqr() > 1.0e-6) {
                    flat = flat.normalize().scale(PUSH);
                    // Adds a horizontal shove of length PUSH along the head's path, plus LIFT
                    // upward, and flags the entity so the change reaches clients.
                    target.push(flat.x, LIFT, flat.z);
                    target.hurtMarked = true;
                }
            }
        }
    }
}
