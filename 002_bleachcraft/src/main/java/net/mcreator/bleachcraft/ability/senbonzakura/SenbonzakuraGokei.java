package net.mcreator.bleachcraft.ability.senbonzakura;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.client.vfx.SenbonzakuraGokeiMotion;
import net.mcreator.bleachcraft.combat.BossMoveEvents;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.MoveScale;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.network.SenbonzakuraGokeiPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.world.instance.Instances;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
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
 * Senbonzakura Gokei. A ring of blades forms around a target point; while its
 * radius changes, the ring's band cuts and bleeds foes it passes. At the crush
 * tick, foes inside the ring are damaged, bled and held, and nearby foes and
 * the caster are blasted outward.
 */
public final class SenbonzakuraGokei {
    public static final String CLIP = "senbon_gokei";
    public static final int CLIP_TICKS = 28;

    public static final double LOOK_RANGE = 24.0;
    public static final double LOOK_RADIUS = 3.0;
    public static final double CONE_RANGE = 18.0;
    /**
     * Targets must lie within 60 degrees of the look direction.
     */
    public static final double CONE_COS = 0.5;

    /** Damage dealt to foes caught in the crush. */
    public static final float CRUSH_DAMAGE = 22.0F;
    public static final int CRUSH_BLEED = 3;
    /** Hard crowd-control ticks applied to crushed foes. */
    public static final int CRUSH_HOLD = 12;
    /** Damage dealt as the ring's band passes an enemy, the band's half-width,
     *  and the minimum ticks between cuts on the same enemy. */
    public static final float SHELL_DAMAGE = 2.0F;
    /**
     * Scaled by the move scale and widened by half the foe's width. At scale 1 with width 0.6, a
     * cut lands when |d - r| <= 1.0.
     */
    public static final double SHELL_BAND = 0.70;
    public static final int SHELL_EVERY = 10;

    /** The closing blast around the crush center. */
    public static final double BLAST_RADIUS = 7.0;
    public static final double BLAST_PUSH = 1.1;
    public static final double BLAST_LIFT = 0.45;
    /** Blast radius applied to the caster. */
    public static final double SELF_BLAST = 4.5;

    /** Gokei's bleed throttle source, separate from the petal source. */
    public static final String BLEED_SOURCE = "senbonzakura_gokei";

    /** One per live cast. */
    private static final class Run {
        final UUID caster;
        final boolean player;
        final ResourceKey<Level> dimension;
        final Vec3 origin;
        final Vec3 center;
        final long startTick;
        final double scale;
        /** Target UUID -> tick the band last cut that target. */
        final Map<UUID, Integer> shellCut = new HashMap<>();
        int ticked;

        Run(LivingEntity caster, Vec3 center) {
            this.caster = caster.getUUID();
            this.player = caster instanceof net.minecraft.server.level.ServerPlayer;
            this.dimension = caster.level().dimension();
            this.origin = caster.position();
            this.center = center;
            this.startTick = caster.level().getGameTime();
            this.scale = MoveScale.of(caster);
        }
    }

    private static final List<Run> RUNS = new ArrayList<>();
    private static int nextCast = 1;

    private SenbonzakuraGokei() {}

    /** True when a target was found and the move started. */
    static boolean cast(ServerPlayer caster) {
        LivingEntity target = pickTarget(caster);
        if (target == null) {
            SenbonzakuraMovesServer.sendActionBar(caster, "No target for Gokei.");
            return false;
        }
        start(caster, target.getBoundingBox().getCenter());
        return true;
    }

    /** Starts a run centred on the given point and notifies tracking clients. */
    static void start(LivingEntity caster, Vec3 center) {
        ServerLevel level = (ServerLevel) caster.level();
        Run run = new Run(caster, center);
        RUNS.add(run);
        // The value changes with each cast and with each caster.
        int castId = nextCast++ * 7919 + caster.getId();
        double yaw = Math.toRadians(caster.getYRot());
        // Offset the blades gather from, relative to the caster.
        Vec3 from = new Vec3(Math.sin(yaw) * 1.5 * run.scale, 2.0 * run.scale,
                -Math.cos(yaw) * 1.5 * run.scale);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                new SenbonzakuraGokeiPayload(castId, run.startTick, run.origin,
                        run.center.subtract(run.origin), from, (float) run.scale), new CustomPacketPayload[0]);
        SenbonzakuraMovesServer.playClip(caster, CLIP, CLIP_TICKS);
        SenbonzakuraMovesServer.playSound(level, caster, BleachSounds.SENBON_GOKEI, 1.0F, 1.0F,
                SoundEvents.EVOKER_PREPARE_ATTACK);
    }

    private static LivingEntity pickTarget(ServerPlayer caster) {
        // The looked-at entity wins. Otherwise the nearest valid foe in the cone is taken.
        LivingEntity looked = SenbonzakuraMovesServer.findLookTargetEntity(caster, LOOK_RANGE, LOOK_RADIUS);
        if (looked != null) return looked;
        Vec3 eye = caster.getEyePosition(1.0F);
        Vec3 look = caster.getLookAngle().normalize();
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : CombatGeometry.livingEntities(caster.level(), caster,
                caster.getBoundingBox().inflate(CONE_RANGE),
                x -> SenbonzakuraMovesServer.isValidTarget(caster, x))) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double d = to.length();
            // Skips entities at the eye point, where normalizing would divide by almost zero.
            if (d > CONE_RANGE || d < 1.0E-3) continue;
            if (to.scale(1.0 / d).dot(look) < CONE_COS) continue;
            if (d < bestDist) { bestDist = d; best = e; }
        }
        return best;
    }

    // ----- tick -----

    public static void onServerTick(ServerTickEvent.Post event) {
        if (RUNS.isEmpty()) return;
        // Iterates over a copy so runs can be removed during the pass. The contains check skips
        // runs already removed in this pass.
        for (Run run : List.copyOf(RUNS)) {
            if (!RUNS.contains(run)) continue;
            ServerLevel level = event.getServer().getLevel(run.dimension);
            LivingEntity caster = SenbonzakuraMovesServer.liveCaster(event.getServer(), level, run.caster, run.player);
            if (level == null || caster == null || !caster.isAlive() || caster.level() != level) {
                RUNS.remove(run);
                continue;
            }
            int t = (int) (level.getGameTime() - run.startTick);
            // Catch up on any ticks elapsed since the last pass, up to the crush.
            UUID previous = Instances.enter(Instances.instanceOf(caster));
            try {
                while (run.ticked < Math.min(t, SenbonzakuraGokeiMotion.crushAt())) tick(level, caster, run, ++run.ticked);
            } finally {
                // Restores the previous instance even if a step throws.
                Instances.exit(previous);
            }
            // Finished once the crush step has run.
            if (run.ticked >= SenbonzakuraGokeiMotion.crushAt()) RUNS.remove(run);
        }
    }

    private static void tick(ServerLevel level, LivingEntity caster, Run run, int t) {
        double s = run.scale;
        // One search box covers both the band cuts and the crush blast.
        double reach = 10.2 * s;
        List<LivingEntity> near = CombatGeometry.livingEntities(level, caster,
                new AABB(run.center, run.center).inflate(reach),
                x -> x.isAlive() && !x.isSpectator());

        if (t < SenbonzakuraGokeiMotion.crushAt()) {
            // No cuts during the first 11 steps.
            if (t < 12) return;
            double r = SenbonzakuraGokeiMotion.radiusAt(t) * s;
            for (LivingEntity e : near) {
                if (!SenbonzakuraMovesServer.isValidTarget(caster, e)) continue;
                double d = distance(e, run.center);
                // The ring's band cuts and bleeds a foe it passes, at most
                // once every SHELL_EVERY ticks.
                Integer last = run.shellCut.get(e.getUUID());
                if (Math.abs(d - r) <= SHELL_BAND * s + e.getBbWidth() * 0.5
                        && (last == null || t - last >= SHELL_EVERY)) {
                    run.shellCut.put(e.getUUID(), t);
                    SenbonzakuraMovesServer.damageAndBleed(caster, e, SHELL_DAMAGE, "gokei",
                            BLEED_SOURCE, 10);
                }
            }
            return;
        }

        // The crush: damage, bleed and hold foes inside the crushed radius,
        // then blast nearby foes and the caster outward.
        level.playSound(null, run.center.x, run.center.y, run.center.z,
                BleachSounds.SENBON_GOKEI_CRUSH.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        MoveDestruction.impact(level, caster, CLIP, run.startTick * 64, run.center, 3.0 * s, (int) Math.round(2.0 * s));
        // The ring's radius at step 20, scaled, defines the crush area.
        double crushed = SenbonzakuraGokeiMotion.radiusAt(20.0) * s;
        boolean closedOn = false;
        for (LivingEntity e : near) {
            double d = distance(e, run.center);
            boolean target = SenbonzakuraMovesServer.isValidTarget(caster, e);
            if (target && d <= crushed + e.getBbWidth() * 0.5) {
                closedOn = true;
                SenbonzakuraMovesServer.damageAndBleed(caster, e, CRUSH_DAMAGE, "gokei", null, 0);
                // k starts at 1, so this adds CRUSH_BLEED - 1 = 2 unthrottled stacks, stopping if
                // the foe dies. Either stack can trigger the hemorrhage burst.
                for (int k = 1; k < CRUSH_BLEED && e.isAlive(); k++) {
                    SenbonzakuraBloodLossHelper.addStack(e, caster);
                }
                if (e.isAlive()) {
                    CombatControlService.applyHardCc(caster, e, CRUSH_HOLD, true, "senbonzakura_gokei");
                }
            }
            // Dead foes get no knockback.
            if (!e.isAlive()) continue;
            boolean self = e == caster;
            double blast = (self ? SELF_BLAST : BLAST_RADIUS) * s;
            // Only the caster and valid foes are pushed, and the caster uses the smaller
            // SELF_BLAST radius.
            if (!((self || target) && d <= blast)) continue;
            Vec3 out = new Vec3(e.getX() - run.center.x, 0.0, e.getZ() - run.center.z);
            // A foe standing exactly on the center is pushed along +X.
            out = out.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : out.normalize();
            // Falloff runs from 1.0 at the center to 0.5 at the blast edge. For example, d = 3.5
            // with blast 7 gives k = 0.75 and a push of 0.825 at scale 1.
            double k = 1.0 - (d / blast) * 0.5;
            double push = BLAST_PUSH * s;
            // Lift grows with the square root of scale, so scale 4 gives 0.9, while horizontal
            // push grows linearly.
            double lift = BLAST_LIFT * Math.sqrt(s);
            e.setDeltaMovement(out.x * push * k, lift, out.z * push * k);
            // Marks the entity so the new velocity is sent to clients.
            e.hurtMarked = true;
        }
        // Notify boss logic whether the crush caught anyone.
        BossMoveEvents.fire(caster, closedOn ? "gokei_hit" : "gokei_whiff");
    }

    /** Distance from the center to the nearest point on the entity's
     *  vertical axis between its feet and its top. */
    private static double distance(LivingEntity e, Vec3 center) {
        // Clamps the center's height to the entity's span. For example, feet at y = 64 with height
        // 1.8 and a center at y = 70 give y = 65.8.
        double y = Math.max(e.getY(), Math.min(e.getY() + e.getBbHeight(), center.y));
        double dx = e.getX() - center.x;
        double dy = y - center.y;
        double dz = e.getZ() - center.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public static void clear(UUID caster) {
        // Removes every live run of this caster.
        RUNS.removeIf(r -> r.caster.equals(caster));
    }
}
