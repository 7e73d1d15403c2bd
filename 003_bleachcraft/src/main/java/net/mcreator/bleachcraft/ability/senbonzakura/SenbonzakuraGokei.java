package net.mcreator.bleachcraft.ability.senbonzakura;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.client.vfx.SenbonzakuraGokeiMotion;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.network.SenbonzakuraGokeiPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Senbonzakura Gokei, server side.
 * <p>
 * Targeting is the look target or, failing that, the nearest valid target
 * inside the look cone. After the swarm phase an expanding shell cuts
 * targets it passes (2 damage, at most every {@code SHELL_EVERY} ticks per
 * target) until the crush: targets inside the crushed radius take 22
 * damage, extra bleed stacks and a hard crowd control, and valid targets
 * within the blast radius (and the caster, within a smaller radius) are
 * knocked outwards.
 */
public final class SenbonzakuraGokei {
    public static final String CLIP = "senbon_gokei";
    /**
     * Length of the cast animation clip, in ticks.
     */
    public static final int CLIP_TICKS = 28;
    /**
     * Look-target reach / tolerance.
     */
    public static final double LOOK_RANGE = 24.0;
    public static final double LOOK_RADIUS = 3.0;
    /**
     * Fallback cone: nearest hostile inside this reach and ±60° of look.
     */
    public static final double CONE_RANGE = 18.0;
    /**
     * cos 60° = 0.5, so targets up to 60° off the look direction pass.
     */
    public static final double CONE_COS = 0.5;
    /**
     * The crush, on impact tick.
     */
    public static final float CRUSH_DAMAGE = 22.0f;
    public static final int CRUSH_BLEED = 3;
    public static final int CRUSH_HOLD = 12; // ticks (hard crowd control)
    /**
     * Damage from the expanding shell edge.
     */
    public static final float SHELL_DAMAGE = 2.0f;
    /**
     * Band half-width around the shell edge, in blocks.
     */
    public static final double SHELL_BAND = 0.7;
    /**
     * Per-target cooldown in ticks between shell cuts.
     */
    public static final int SHELL_EVERY = 10;
    /**
     * The blast knockback.
     */
    public static final double BLAST_RADIUS = 7.0;
    public static final double BLAST_PUSH = 1.1;
    public static final double BLAST_LIFT = 0.45;
    /**
     * Smaller blast radius applied to the caster.
     */
    public static final double SELF_BLAST = 4.5;
    /**
     * Blood Loss source id.
     */
    public static final String BLEED_SOURCE = "senbonzakura_gokei";

    /**
     * Runs from every caster and dimension. A run leaves the list after its crush tick, when its
     * caster is lost, or through clear.
     */
    private static final List<Run> RUNS = new ArrayList<>();
    private static int nextCast = 1;

    /**
     * One cast in flight, server side.
     */
    private static final class Run {
        final UUID caster;
        final boolean player;
        final ResourceKey<Level> dimension;
        final Vec3 origin;
        final Vec3 center;
        final long startTick;
        final Map<UUID, Integer> shellCut = new HashMap<>();
        int ticked;

        Run(LivingEntity caster, Vec3 center) {
            this.caster = caster.getUUID();
            this.player = caster instanceof ServerPlayer;
            this.dimension = caster.level().dimension();
            this.origin = caster.position();
            this.center = center;
            this.startTick = caster.level().getGameTime();
        }
    }

    private SenbonzakuraGokei() {
    }

    /**
     * Casts Gokei at whatever the look finds. Returns false when nothing is in sight.
     */
    static boolean cast(ServerPlayer caster) {
        LivingEntity target = pickTarget(caster);
        if (target == null) {
            SenbonzakuraMovesServer.sendActionBar(caster, "No target for Gokei.");
            return false;
        }
        start(caster, target.getBoundingBox().getCenter());
        return true;
    }

    /**
     * Starts the clip at {@code center}: the swords fall, then the crush.
     */
    static void start(LivingEntity caster, Vec3 center) {
        ServerLevel level = (ServerLevel) caster.level();
        Run run = new Run(caster, center);
        RUNS.add(run);
        // Cast ids mix a running counter with the caster's entity id. For example, the third cast
        // by entity 42 gives 3 * 7919 + 42 = 23799.
        int castId = nextCast++ * 7919 + caster.getId();
        // Visual start offset relative to the caster: 1.5 blocks along the facing, 2 blocks up.
        double yaw = Math.toRadians(caster.getYRot());
        // At yaw 0 this is (0, 2, -1.5), and at yaw 90° it is (1.5, 2, 0).
        Vec3 from = new Vec3(Math.sin(yaw) * 1.5, 2.0, -Math.cos(yaw) * 1.5);
        // The target is sent as an offset from the origin, and startTick lets clients line up the
        // motion with the server's game time.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, new SenbonzakuraGokeiPayload(castId, run.startTick, run.origin, run.center.subtract(run.origin), from));
        SenbonzakuraMovesServer.playClip(caster, CLIP, CLIP_TICKS);
        SenbonzakuraMovesServer.playSound(level, caster, BleachSounds.SENBON_GOKEI, 1.0f, 1.0f, SoundEvents.EVOKER_PREPARE_ATTACK);
    }

    private static LivingEntity pickTarget(ServerPlayer caster) {
        LivingEntity looked = SenbonzakuraMovesServer.findLookTargetEntity(caster, LOOK_RANGE, LOOK_RADIUS);
        if (looked != null) return looked;
        // Nearest valid target inside the look cone; no line of sight required.
        Vec3 eye = caster.getEyePosition(1f);
        Vec3 look = caster.getLookAngle().normalize();
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : CombatGeometry.livingEntities(caster.level(), caster, caster.getBoundingBox().inflate(CONE_RANGE), x -> SenbonzakuraMovesServer.isValidTarget(caster, x))) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double d = to.length();
            // Skips entities beyond the cone reach, entities that sit on the eye (d < 0.001 also
            // avoids dividing by a near-zero length), and entities outside the cone.
            if (d > CONE_RANGE || d < 0.001 || to.scale(1 / d).dot(look) < CONE_COS) continue;
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        if (RUNS.isEmpty()) return;
        // Iterates over a copy so runs can be removed mid-loop. The contains check skips runs
        // already removed during this pass.
        for (Run run : List.copyOf(RUNS)) {
            if (!RUNS.contains(run)) continue; // removed while scanning
            ServerLevel level = event.getServer().getLevel(run.dimension);
            LivingEntity caster = SenbonzakuraMovesServer.liveCaster(event.getServer(), level, run.caster, run.player);
            // Ends the run if its dimension is gone, or the caster is missing, dead, or in another
            // level.
            if (level == null || caster == null || !caster.isAlive() || caster.level() != level) {
                RUNS.remove(run);
                continue;
            }
            // Catch-up: every game tick missed since the last pass is processed once and in order,
            // up to crushAt. Steps are numbered from 1.
            int t = (int) (level.getGameTime() - run.startTick);
            while (run.ticked < Math.min(t, SenbonzakuraGokeiMotion.crushAt())) tick(level, caster, run, ++run.ticked);
            // The crush step has run, so the cast is over.
            if (run.ticked >= SenbonzakuraGokeiMotion.crushAt()) RUNS.remove(run);
        }
    }

    private static void tick(ServerLevel level, LivingEntity caster, Run run, int t) {
        // Entities are searched in a box 10.2 blocks each way from the centre.
        double reach = 10.2;
        List<LivingEntity> near = CombatGeometry.livingEntities(level, caster, new AABB(run.center, run.center).inflate(reach), x -> x.isAlive() && !x.isSpectator());
        if (t < SenbonzakuraGokeiMotion.crushAt()) {
            // Before the crush, only the expanding shell acts.
            if (t < 12) return;
            double r = SenbonzakuraGokeiMotion.radiusAt(t);
            for (LivingEntity e : near) {
                if (!SenbonzakuraMovesServer.isValidTarget(caster, e)) continue;
                double d = distance(e, run.center);
                Integer last = run.shellCut.get(e.getUUID());
                // The hit band is widened by half the entity's width. At width 0.6 that is ±1.0
                // around the shell radius r.
                if (Math.abs(d - r) > SHELL_BAND + e.getBbWidth() * 0.5 || (last != null && t - last < SHELL_EVERY)) continue;
                run.shellCut.put(e.getUUID(), t);
                SenbonzakuraMovesServer.damageAndBleed(caster, e, SHELL_DAMAGE, BLEED_SOURCE, 10);
            }
            return;
        }
        // The crush.
        level.playSound(null, run.center.x, run.center.y, run.center.z, BleachSounds.SENBON_GOKEI_CRUSH.get(), SoundSource.PLAYERS, 1f, 1f);
        // The seed is derived from the start tick, so a given cast always uses the same value.
        MoveDestruction.impact(level, caster, "senbon_gokei", run.startTick * 64, run.center, 3.0, 2);
        // The crush radius is fixed at the shell radius of tick 20, whatever crushAt is.
        double crushed = SenbonzakuraGokeiMotion.radiusAt(20);
        for (LivingEntity e : near) {
            double d = distance(e, run.center);
            boolean target = SenbonzakuraMovesServer.isValidTarget(caster, e);
            if (target && d <= crushed + e.getBbWidth() * 0.5) {
                SenbonzakuraMovesServer.damageAndBleed(caster, e, CRUSH_DAMAGE, null, 0);
                // Starts at 1, so this adds CRUSH_BLEED - 1 = 2 stacks. It stops if the target
                // dies.
                for (int k = 1; k < CRUSH_BLEED; k++) {
                    if (!e.isAlive()) break;
                    SenbonzakuraBloodLossHelper.addStack(e, caster);
                }
                if (e.isAlive()) CombatControlService.applyHardCc(caster, e, CRUSH_HOLD, true, "senbonzakura_gokei");
            }
            // The blast pushes valid targets and, within a smaller radius, the caster.
            if (!e.isAlive()) continue;
            boolean self = e == caster;
            // The caster is pushed within SELF_BLAST whether or not it is a valid target. Others
            // must be valid targets within BLAST_RADIUS.
            if (self ? d > SELF_BLAST : !target || d > BLAST_RADIUS) continue;
            Vec3 out = new Vec3(e.getX() - run.center.x, 0, e.getZ() - run.center.z);
            // An entity directly over the centre has no horizontal direction, so it is pushed
            // along +X.
            out = out.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : out.normalize();
            // Falloff runs from 1 at the centre to 0.5 at the edge. At d = 3.5 of 7, k = 0.75,
            // giving a horizontal push of 0.825. Lift is not scaled.
            double k = 1.0 - d / (self ? SELF_BLAST : BLAST_RADIUS) * 0.5;
            e.setDeltaMovement(out.x * BLAST_PUSH * k, BLAST_LIFT, out.z * BLAST_PUSH * k);
            // Marks the velocity change so it is sent to clients.
            e.hurtMarked = true;
        }
    }

    private static double distance(LivingEntity e, Vec3 c) {
        // Measures to the nearest point of the entity's vertical span, so a tall entity beside the
        // centre counts as horizontally close.
        double y = Math.max(e.getY(), Math.min(e.getY() + e.getBbHeight(), c.y));
        double dx = e.getX() - c.x, dy = y - c.y, dz = e.getZ() - c.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Drops every run of this caster without sending anything to clients.
     */
    public static void clear(UUID caster) {
        RUNS.removeIf(r -> r.caster.equals(caster));
    }
}
