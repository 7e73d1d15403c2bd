package net.mcreator.bleachcraft.ability.senbonzakura;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.mcreator.bleachcraft.client.vfx.SenbonzakuraPetalMotion;
import net.mcreator.bleachcraft.network.SenbonzakuraFxPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Destroys incoming projectiles that touch Senbonzakura's sweeping petal swarm.
 *
 * <p>The swarm is read as a bounded tube: each server tick the current swept route is sampled, the
 * segment-to-segment distance to each projectile's movement slice this tick is measured, and the
 * projectile is discarded on the server when it falls within the local swarm radius plus a small margin.
 * The client is told to render a petal shred at the projectile's last position.
 *
 * <ul>
 *   <li>Only non-living entities no larger than {@link #MAX_SIZE} in width or height are considered.
 *   <li>Accepted targets are any {@link Projectile}, entity types in {@link #SHREDDABLE}, or entity-type ids
 *       whose path contains {@code projectile}, {@code arrow} or {@code shot}.
 *   <li>Entity types in {@link #PETAL_PROOF} and entities owned by the caster are always spared.
 * </ul>
 */
public final class SenbonzakuraProjectileShredder {
    /** Entity types treated as projectile-like in addition to built-in projectile classes. */
    public static final TagKey<EntityType<?>> SHREDDABLE =
            TagKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("bleachcraft", "petal_shreddable"));

    /** Entity types that are never shredded. */
    public static final TagKey<EntityType<?>> PETAL_PROOF =
            TagKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("bleachcraft", "petal_proof"));

    /** Entities wider or taller than this are never shredded. */
    public static final double MAX_SIZE = 2.5;
    /** Extra radius added to the swarm body when testing contact. */
    public static final double MARGIN = 0.35;
    /** Number of samples taken along the current swept route each tick. */
    static final int SAMPLES = 24;

    /**
     * Holds active strokes across ticks. It is only modified by start, clear and the server-tick
     * loop, and it has no synchronization.
     */
    private static final List<Run> RUNS = new ArrayList<>();

    private SenbonzakuraProjectileShredder() {
    }

    record Run(ResourceKey<Level> dimension,
               UUID caster,
               boolean player,
               int stroke,
               Vec3 origin,
               float yaw,
               long startTick) {
        /**
         * Defaults player to true, so liveCaster looks the caster up as a player.
         */
        Run(ResourceKey<Level> dimension, UUID caster, int stroke, Vec3 origin, float yaw, long startTick) {
            this(dimension, caster, true, stroke, origin, yaw, startTick);
        }
    }

    /** Register one stroke for server-side interception. */
    public static void start(LivingEntity caster, int stroke, long startTick) {
        // Out-of-range stroke indices are ignored, so STROKES[run.stroke] can never throw later.
        if (caster == null || stroke < 0 || stroke >= SenbonzakuraPetalMotion.STROKES.length) {
            return;
        }
        RUNS.add(new Run(caster.level().dimension(), caster.getUUID(), caster instanceof ServerPlayer,
                stroke, caster.position(), caster.getYRot(), startTick));
    }

    /** Stop interception for a caster. */
    public static void clear(UUID caster) {
        // Removes every run for this caster, not just the latest one.
        RUNS.removeIf(run -> run.caster.equals(caster));
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        if (RUNS.isEmpty()) {
            return;
        }
        Iterator<Run> it = RUNS.iterator();
        while (it.hasNext()) {
            Run run = it.next();
            ServerLevel level = event.getServer().getLevel(run.dimension);
            LivingEntity caster = SenbonzakuraMovesServer.liveCaster(event.getServer(), level, run.caster, run.player);
            // liveCaster is called before the null check on level, so it must accept a null level.
            // A caster that is dead, missing or has changed dimension ends its run.
            if (level == null || caster == null || !caster.isAlive() || caster.level() != level) {
                it.remove();
                continue;
            }
            SenbonzakuraPetalMotion.Stroke def = SenbonzakuraPetalMotion.STROKES[run.stroke];
            // Elapsed time is taken from the level's game time, so all runs in a level advance
            // together. It is negative if startTick is in the future.
            double t = level.getGameTime() - run.startTick;
            // The trailing edge of the swarm has finished the route, so the stroke is over and the
            // run is dropped.
            if (SenbonzakuraPetalMotion.routeAt(def, def.emit(), t) >= 1.0) {
                it.remove();
                continue;
            }
            shred(level, caster, run, def, t);
        }
    }

    private static void shred(ServerLevel level, LivingEntity caster, Run run,
                              SenbonzakuraPetalMotion.Stroke def, double elapsed) {
        double[][] body = body(def, elapsed);
        if (body == null) {
            return;
        }
        // Cheap candidate query around all sampled positions. The exact per-projectile test below is the
        // real geometry; the AABB only avoids scanning the entire world each tick.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (double[] sample : body) {
            Vec3 world = toWorld(run, sample[0], sample[1], sample[2]);
            minX = Math.min(minX, world.x); minY = Math.min(minY, world.y); minZ = Math.min(minZ, world.z);
            maxX = Math.max(maxX, world.x); maxY = Math.max(maxY, world.y); maxZ = Math.max(maxZ, world.z);
        }
        // The candidate box is padded past the sampled centres. The pad has to cover the largest
        // sample radius plus the projectile radius and one tick of projectile travel, or fast
        // projectiles are filtered out before the exact test runs.
        double reach = 5.6;
        AABB near = new AABB(minX, minY, minZ, maxX, maxY, maxZ).inflate(reach);
        for (Entity projectile : level.getEntities((Entity) null, near, e -> isShreddable(e, caster))) {
            // Map the projectile's movement slice this tick into the caster-local frame and test it
            // against the swarm polyline.
            double[] from = toLocal(run, new Vec3(projectile.xOld, projectile.yOld + projectile.getBbHeight() * 0.5, projectile.zOld));
            double[] to = toLocal(run, projectile.position().add(0, projectile.getBbHeight() * 0.5, 0));
            double projectileRadius = Math.max(projectile.getBbWidth(), projectile.getBbHeight()) * 0.5;
            if (!touches(body, from, to, projectileRadius)) {
                continue;
            }
            // The client renders its shred effect at the projectile's last position, keyed on its id.
            Vec3 seen = projectile.position().add(0, projectile.getBbHeight() * 0.5, 0);
            Vec3 motion = projectile.getDeltaMovement();
            // Size is sent in tenths of a block. MAX_SIZE of 2.5 bounds this value at 25.
            int sizeByte = Math.round(Math.max(projectile.getBbWidth(), projectile.getBbHeight()) * 10.0F);
            // The projectile is removed before its id is sent, and the payload uses the position
            // captured just above.
            projectile.discard();
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                    new SenbonzakuraFxPayload(2, projectile.getId(), seen, motion, sizeByte), new CustomPacketPayload[0]);
            // Slightly randomized pitch so many interceptions in a row don't sound identical.
            level.playSound(null, seen.x, seen.y, seen.z, (SoundEvent) BleachSounds.SENBON_PETAL_SHRED.get(),
                    SoundSource.PLAYERS, 1.0F, 0.94F + level.getRandom().nextFloat() * 0.12F);
        }
    }

    /** Sampled swept tube at this moment, in caster-local coordinates: x, y, z and radius per sample. */
    static double[][] body(SenbonzakuraPetalMotion.Stroke def, double elapsed) {
        double head = SenbonzakuraPetalMotion.routeAt(def, 0.0, elapsed);
        double tail = SenbonzakuraPetalMotion.routeAt(def, def.emit(), elapsed);
        // Nothing has left the caster yet, so there is no tube to test this tick.
        if (head <= 0.0) {
            return null;
        }
        double[][] out = new double[SAMPLES][];
        for (int i = 0; i < SAMPLES; i++) {
            // Samples run from the trailing edge at index 0 to the leading edge at index
            // SAMPLES-1. SAMPLES must be at least 2, because SAMPLES - 1.0 is the divisor.
            double progress = tail + (head - tail) * i / (SAMPLES - 1.0);
            double[] p = SenbonzakuraPetalMotion.routePoint(def, progress);
            double run = SenbonzakuraPetalMotion.runAt(progress);
            // Age of the petals at this route progress since they were emitted. scaled normalizes
            // that age to [0,1] over def.emit(). A stroke with zero emit duration always uses
            // bodyWidth(0).
            double age = elapsed - def.start() - run * def.run();
            double scaled = Math.clamp(def.emit() > 0.0 ? age / def.emit() : 0.0, 0.0, 1.0);
            out[i] = new double[] { p[0], p[1], p[2], def.radius() * SenbonzakuraPetalMotion.bodyWidth(scaled) + MARGIN };
        }
        return out;
    }

    /** Whether a projectile movement slice comes within reach of any segment of the swept tube. */
    static boolean touches(double[][] body, double[] from, double[] to, double projectileRadius) {
        // Each pair of consecutive samples is tested as a segment with the larger of the two radii.
        for (int i = 0; i + 1 < body.length; i++) {
            // Using the larger radius of the two endpoints keeps each segment conservative where
            // the tube width changes.
            double reach = Math.max(body[i][3], body[i + 1][3]) + projectileRadius;
            if (segmentDistance(body[i], body[i + 1], from, to) <= reach) {
                return true;
            }
        }
        return false;
    }

    /** Any projectile-like, non-living entity no larger than {@link #MAX_SIZE} that the caster does not
     *  own. Types in {@link #PETAL_PROOF} are always spared. */
    public static boolean isShreddable(Entity entity, LivingEntity caster) {
        // Living entities and the caster itself are never targets, whatever their tags say.
        if (entity == null || !entity.isAlive() || entity == caster || entity instanceof LivingEntity) {
            return false;
        }
        if (entity.getBbWidth() > MAX_SIZE || entity.getBbHeight() > MAX_SIZE) {
            return false;
        }
        if (entity.typeHolder().is(PETAL_PROOF)) {
            return false;
        }
        // Our own projectiles / summons must never be shredded — they are caster-owned.
        if (entity instanceof TraceableEntity traceable && traceable.getOwner() == caster) {
            return false;
        }
        // Built-in projectile classes and tagged entity types are shredded.
        if (entity instanceof Projectile || entity.typeHolder().is(SHREDDABLE)) {
            return true;
        }
        // A fallback by name, so projectile types without the Projectile class or the tag are
        // still caught. Any type whose id path contains "shot" or "arrow" matches, including
        // non-projectiles.
        return namedProjectile(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }

    /** Recognizes a projectile by its entity-type id alone. */
    static boolean namedProjectile(Identifier id) {
        if (id == null) {
            return false;
        }
        String path = id.getPath().toLowerCase(Locale.ROOT);
        return path.contains("projectile") || path.contains("arrow") || path.contains("shot");
    }

    static Vec3 toWorld(Run run, double localX, double y, double localZ) {
        double yaw = Math.toRadians(run.yaw);
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        // Inverse of toLocal. Local x points to the caster's right as the yaw is read here, and
        // local z points forward. With yaw 0 and origin (0,0,0), the local point (1,0,2) maps to
        // world (-1,0,-2), and toLocal maps it back to (1,0,2).
        return new Vec3(run.origin.x - cos * localX + sin * localZ,
                run.origin.y + y,
                run.origin.z - sin * localX - cos * localZ);
    }

    static double[] toLocal(Run run, Vec3 world) {
        double yaw = Math.toRadians(run.yaw);
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        double dx = world.x - run.origin.x;
        double dz = world.z - run.origin.z;
        // Must stay the exact inverse of toWorld, or projectile slices and swarm samples end up in
        // different frames. Only yaw is applied, so the local frame never pitches with the caster.
        return new double[] { -cos * dx - sin * dz, world.y - run.origin.y, sin * dx - cos * dz };
    }

    /**
     * Closest-approach distance between segment a0-a1 and segment b0-b1, with both parameters
     * clamped to [0,1]. When either segment is shorter than about 1e-6, it is treated as a point
     * so the code never divides by a near-zero length. If both are that short, the result is just
     * the distance between a0 and b0.
     */
    static double segmentDistance(double[] a0, double[] a1, double[] b0, double[] b1) {
        // Closest points of two bounded segments.
        double[] u = { a1[0] - a0[0], a1[1] - a0[1], a1[2] - a0[2] };
        double[] v = { b1[0] - b0[0], b1[1] - b0[1], b1[2] - b0[2] };
        double[] w = { a0[0] - b0[0], a0[1] - b0[1], a0[2] - b0[2] };
        double a = dot(u, u), b = dot(u, v), c = dot(v, v), d = dot(u, w), e = dot(v, w);
        double den = a * c - b * b;
        double sc, tc;
        if (a < 1.0e-12 && c < 1.0e-12) {
            sc = tc = 0.0;
        } else if (a < 1.0e-12) {
            sc = 0.0;
            tc = Math.clamp(e / c, 0.0, 1.0);
        } else if (c < 1.0e-12) {
            tc = 0.0;
            sc = Math.clamp(-d / a, 0.0, 1.0);
        } else {
            // Parallel or near-parallel segments give den near zero, so sc is pinned to 0 and tc
            // is solved from that. After tc is clamped below, sc is recomputed, because clamping
            // one parameter moves the other segment's closest point.
            sc = den > 1.0e-12 ? Math.clamp((b * e - c * d) / den, 0.0, 1.0) : 0.0;
            tc = (b * sc + e) / c;
            if (tc < 0.0) {
                tc = 0.0;
                sc = Math.clamp(-d / a, 0.0, 1.0);
            } else if (tc > 1.0) {
                tc = 1.0;
                sc = Math.clamp((b - d) / a, 0.0, 1.0);
            }
        }
        double dx = w[0] + sc * u[0] - tc * v[0];
        double dy = w[1] + sc * u[1] - tc * v[1];
        double dz = w[2] + sc * u[2] - tc * v[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}
