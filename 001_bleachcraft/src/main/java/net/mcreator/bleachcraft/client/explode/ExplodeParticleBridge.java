package net.mcreator.bleachcraft.client.explode;

import net.mcreator.bleachcraft.ability.explode.ExplodeKitMath;
import net.mcreator.bleachcraft.client.ginto.GintoModel;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The kit-facing API for Explode's particle and glowing-model effects. Kits describe a burst
 * in world terms (position + size); with the {@link ExplodeVfxBatch} on, {@link ExplodeParticles}
 * handles it, otherwise the plain burst falls back to vanilla-engine {@link ExplodeParticle}s.
 */
public final class ExplodeParticleBridge {
        /** Shared spawn RNG for the fallback burst. */
        private static final net.minecraft.util.RandomSource RANDOM = net.minecraft.util.RandomSource.create();

    /** Material ids. */
    public static final int RAMP = 0;
    public static final int LIT = 1;
    public static final int EMIT = 2;
    public static final int HOT = 3;
    public static final int DARK = 4;
    public static final int SMOKE = 5;
    public static final int INK_BURN = 6;

    public static final float PIXEL_GLOW = 0.35F;

    private ExplodeParticleBridge() {
    }

    /** Whether the Explode VFX batch is on. */
    public static boolean batchEnabled() {
        return ExplodeVfxBatch.enabled();
    }

    /** Adds a live source to the batch. */
    public static void registerLive(ExplodeVfxBatch.LiveSource source) {
        ExplodeVfxBatch.addLive(source);
    }

    /** Bakes a clip ahead of its first use; null model or clip is ignored. */
    public static void prebake(GintoModel model, String clip, double length) {
        if (model != null && clip != null) {
            ExplodeBakedClips.get(model, clip, length);
        }
    }

    /** Queues a glowing model draw in the batch. */
    public static boolean drawGlowing(GintoModel model, String clip, double length, boolean loop,
            double seconds, Vec3 at, Quaternionf rotation, Vector3f scale, int rgb, float glow, int material) {
        return ExplodeVfxBatch.addModel(model, clip, length, loop, seconds,
                at, rotation, scale, rgb, glow, material);
    }

    public static boolean drawGlowing(GintoModel model, String clip, double length, boolean loop,
            double seconds, Vec3 at, Quaternionf rotation, Vector3f scale, int rgb,
            float glow, int material, float opacity) {
        return ExplodeVfxBatch.addModel(model, clip, length, loop, seconds,
                at, rotation, scale, rgb, glow, material, opacity);
    }

        /** Queues a single sprite quad in the batch. */
        public static boolean drawSprite(Identifier atlas, float x, float y, float z, Quaternionf rotation,
                        float half, float u0, float u1, float v0, float v1, int rgb, float glow, int material) {
                return ExplodeVfxBatch.addSprite(atlas, x, y, z, rotation, half, u0, u1, v0, v1, rgb, glow, material);
        }

    /** Vertex sink feeding live quads into the batch; null while the batch is off or
     * without a texture. */
    public static com.mojang.blaze3d.vertex.VertexConsumer liveSink(
            net.minecraft.resources.Identifier texture, int palette, float glow, int material) {
        if (!ExplodeVfxBatch.enabled() || texture == null) {
            return null;
        }
        return ExplodeLiveQuads.sink(texture, palette, glow, material);
    }

    /** Batched burst starting now; no-op while the batch is off. */
    public static void burst(ClientLevel level, Vec3 pos, double size, int softs, int stars,
            int palette, int material) {
        burst(level, pos, size, softs, stars, palette, material, 0.0);
    }

    /** Batched burst starting {@code startTick} ticks from now. Negative numbers are treated
     * as zero. */
    public static void burst(ClientLevel level, Vec3 pos, double size, int softs, int stars,
            int palette, int material, double startTick) {
        burst(level, pos, size, softs, stars, palette, material, startTick, false);
    }

    public static void burst(ClientLevel level, Vec3 pos, double size, int softs, int stars,
            int palette, int material, double startTick, boolean shards) {
        // This is the only burst path that requires the batch to be on. With the batch off it
        // draws nothing instead of using the vanilla fallback.
        if (level == null || pos == null || !pos.isFinite() || !ExplodeVfxBatch.enabled()) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        // The start time is in fractional game ticks, with the partial tick added so the animation
        // lines up with the frame being drawn.
        double start = level.getGameTime()
                + client.getDeltaTracker().getGameTimeDeltaPartialTick(false)
                + Math.max(0.0, startTick);
        ExplodeParticles.burst(pos, size, softs, stars, groundUnder(level, pos),
                palette, start, client.gameRenderer.mainCamera().position(),
                material, shards);
    }

    /** Batched motes from {@code from} to {@code to}; no-op while the batch is off. */
    public static void motes(ClientLevel level, Vec3 from, Vec3 to, int palette, int material, double startTick) {
        if (level == null || from == null || to == null || !ExplodeVfxBatch.enabled()) {
            return;
        }
        double start = level.getGameTime()
                + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false)
                + Math.max(0.0, startTick);
        // The trailing true is passed without explanation. It is left for ExplodeParticles to
        // interpret.
        ExplodeParticles.motes(from, to, palette, start, material, true);
    }

    /** Size-scaled convenience: counts come from the shared {@link ExplodeKitMath#burstOf}
     * formula. */
    public static void burst(ClientLevel level, Vec3 pos, double size, int palette) {
        ExplodeKitMath.Burst c = ExplodeKitMath.burstOf(size);
        // This calls the six-argument overload, so it gets the vanilla fallback when the batch is
        // off.
        burst(level, pos, size, c.count(), c.sparkles(), palette);
    }

    /** The shared burst. With the batch on it goes to {@link ExplodeParticles}; otherwise
     * cloud puffs and sparkles are spawned in the vanilla particle engine, kept above the
     * ground found under {@code pos} and tinted by mixing {@code palette} with white. */
    public static void burst(ClientLevel level, Vec3 pos, double size, int softs, int stars, int palette) {
        if (level == null || pos == null || !pos.isFinite()) {
            return;
        }
        double ground = groundUnder(level, pos);
        if (ExplodeVfxBatch.enabled()) {
            Minecraft mc = Minecraft.getInstance();
            double start = level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            ExplodeParticles.burst(pos, size, softs, stars, ground, palette, start,
                    mc.gameRenderer.mainCamera().position());
            return;
        }
        // At least one cloud puff is always spawned, and negative sparkle counts become zero.
        ExplodeKitMath.Burst b = new ExplodeKitMath.Burst(size, Math.max(1, softs), Math.max(0, stars));
        // The cloud tint is 25% of the way toward white, and the sparkle tint is 50%.
        int cloud = GeckoMaterialLayers.mix(palette, 0xFFFFFF, 0.25f);
        int spark = GeckoMaterialLayers.mix(palette, 0xFFFFFF, 0.5f);
        ParticleEngine engine = Minecraft.getInstance().particleEngine;
        // 1. Cloud puffs scattered through a ball of half the burst size, upper half only.
        for (int i = 0; i < b.count(); i++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2;
            double u = RANDOM.nextDouble() * 2.0 - 1.0;
            // The cube root of a uniform sample spreads points evenly through the ball's volume
            // instead of bunching them at the center.
            double r = b.size() * 0.5 * Math.cbrt(RANDOM.nextDouble());
            double s = Math.sqrt(1.0 - u * u);
            // abs(u) folds the lower hemisphere up, and the 0.8 factor flattens the ball
            // vertically.
            Vec3 off = new Vec3(Math.cos(angle) * s * r, Math.abs(u) * r * 0.8, Math.sin(angle) * s * r);
            double width = b.size() * (0.5 + 0.4 * RANDOM.nextDouble()) * 2.0;
            // With width = 2, the floor sits 0.64 above the ground, so most of the quad stays
            // above the surface.
            double floor = ground + width * 0.32;                 // keep the quad clear of the ground
            Vec3 post = new Vec3(pos.x + off.x, Math.max(pos.y + off.y, floor), pos.z + off.z);
            // The drift pushes outward at 2.5% of the offset per tick and rises 0.02–0.04 per
            // tick.
            Vec3 drift = new Vec3(off.x * 0.025, 0.02 + 0.02 * RANDOM.nextDouble(), off.z * 0.025);
            ExplodeParticle puff = ExplodeParticle.create(level, ExplodeParticle.Kind.CLOUD,
                    post, drift, width, 16, RANDOM.nextInt(2), 0f, RANDOM.nextBoolean(), cloud);
            if (puff != null) {
                engine.add(puff);
            }
        }
        // 2. Sparkles sprayed out from the center.
        for (int i = 0; i < b.sparkles(); i++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2;
            double elevation = (RANDOM.nextDouble() * 0.9 - 0.15) * Math.PI / 2;   // -13.5°..67.5° above the horizon
            double speed = b.size() * (0.08 + 0.10 * RANDOM.nextDouble());
            Vec3 vel = new Vec3(Math.cos(angle) * Math.cos(elevation) * speed,
                    Math.sin(elevation) * speed + 0.05,
                    Math.sin(angle) * Math.cos(elevation) * speed);
            // Sparkle width grows with the square root of the size, capped at double, so at size
            // 6.4 or more the width is 0.22–0.66.
            double width = 0.22 + 0.22 * RANDOM.nextDouble() * Math.min(2.0, Math.sqrt(b.size() / 1.6));
            // Sparkles start at least 0.3 above the ground so the decayed drift does not begin
            // inside a block.
            Vec3 post = new Vec3(pos.x, Math.max(pos.y, ground + 0.3), pos.z);
            ExplodeParticle star = ExplodeParticle.create(level, ExplodeParticle.Kind.SPARKLE,
                    post, vel, width, 8 + RANDOM.nextInt(8), RANDOM.nextInt(3),
                    0f, false, spark);
            if (star != null) {
                engine.add(star);
            }
        }
    }

    /** Scans down from {@code pos}'s block through the 6 blocks below it for the first
     * collision shape and returns its top; {@code pos.y - 100} when there is none. */
    private static double groundUnder(ClientLevel level, Vec3 pos) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int x = (int) Math.floor(pos.x);
        int z = (int) Math.floor(pos.z);
        int top = (int) Math.floor(pos.y);
        // Checks 7 blocks: the block holding pos plus the 6 below it.
        for (int y = top; y >= top - 6; y--) {
            m.set(x, y, z);
            VoxelShape shape = level.getBlockState(m).getCollisionShape(level, m);
            if (!shape.isEmpty()) {
                // shape.max is relative to the block, so a bottom slab gives y + 0.5.
                return y + shape.max(Direction.Axis.Y);   // the solid block's top face
            }
        }
        return pos.y - 100.0;   // nothing below: effectively no floor
    }
}
