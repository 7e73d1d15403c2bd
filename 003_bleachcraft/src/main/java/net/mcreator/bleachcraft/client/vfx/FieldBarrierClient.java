package net.mcreator.bleachcraft.client.vfx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.mcreator.bleachcraft.client.explode.ExplodeParticleBridge;
import net.mcreator.bleachcraft.client.explode.ExplodeVfxBatch;
import net.mcreator.bleachcraft.network.FieldBarrierPayload;
import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Claims client-side rendering of {@link FieldBarrierPayload}: a ring-shaped
 * wall of pixel cells around the field's centre.
 *
 * <p>The wall is written into {@link ExplodeParticleBridge}'s shared
 * single-texture batch as columns of perimeter cells. When the batch is
 * disabled, vanilla particles are spawned along the ring instead.</p>
 */
public final class FieldBarrierClient {

    private FieldBarrierClient() {
    }

    /** Texture atlas holding the four cell bands. */
    static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(
            "bleachcraft", "textures/vfx/field_barrier.png");

    /** Barrier tint (RGB). */
    static final int PALETTE = 0x7FD8FF;

    /** Opacity of the wall cells. */
    static final float GLOW = 0.65F;

    /** Horizontal width of one pixel cell, in blocks. */
    static final double CELL = 0.375;

    /** Height of the ground course, in blocks. */
    static final double SEAM = 0.1875;

    /** Courses rendered above the ground course. */
    static final int ROWS = 12;

    /** Rising motes layered over the wall while mostly risen. */
    static final int MOTES = 90;

    /** Rise-from-ground duration, in game ticks. */
    static final double RISE = 24.0;

    /** Ticks without a payload before the barrier starts to sink. */
    static final double GRACE = 30.0;

    /** Sink-into-ground duration once the grace lapses, in game ticks. */
    static final double SINK = 16.0;

    /** Camera distance beyond the radius past which the wall is not drawn. */
    static final double DRAW_REACH = 112.0;

    /** The live barrier. */
    private static Barrier barrier;

    /** The level {@link #barrier} was lit on; a different level drops it. */
    private static ClientLevel activeLevel;

    private static boolean registered;

    /**
     * One barrier's appearance state.
     *
     * <p>The geometry is a deterministic function of (centre, radius, time,
     * world), so the client derives the whole wall locally rather than
     * receiving per-cell state.</p>
     */
    private static final class Barrier {
        final Vec3 centre;
        final double radius;
        /** Client game time (fractional ticks) the barrier started rising. */
        final double born;
        final int columns;
        /** Per-column ground level, resolved from the client's own chunk
         * data on first use. NaN = not yet resolved. */
        final double[] base;
        /** Game time the latest payload arrived. */
        double lastSeen;

        Barrier(Vec3 centre, double radius, double now) {
            this.centre = centre;
            this.radius = radius;
            this.born = now;
            this.lastSeen = now;
            // Roughly one column per CELL of circumference, with at least 24; radius 10 gives
            // round(167.55) = 168 columns, and radius 1 gives 17, which is raised to 24.
            this.columns = Math.max(24, (int) Math.round(2.0 * Math.PI * radius / CELL));
            this.base = new double[columns];
            Arrays.fill(base, Double.NaN);
        }

        double angle(int i) {
            // The half-step offset puts each column at the middle of its arc, so column 0 starts
            // just past angle 0 rather than on it.
            return 2.0 * Math.PI * (i + 0.5) / columns;
        }

        /** 0 → 1 over the rise after {@code born}, minus the sink after
         * {@code lastSeen} has fallen {@link #GRACE} behind {@code now}. */
        double presence(double now) {
            // Both terms use a clamped smoothstep: 12 ticks after born gives smooth(0.5) = 0.5,
            // and the sink stays 0 until lastSeen is more than GRACE ticks old.
            double rise = smooth((now - born) / RISE);
            double sink = smooth((now - lastSeen - GRACE) / SINK);
            return rise * (1.0 - sink);
        }

        boolean gone(double now) {
            // After GRACE + SINK (46) ticks without a payload the sink term has reached 1, so
            // presence is already 0 and the barrier can be dropped.
            return now - lastSeen > GRACE + SINK;
        }
    }

    /** Applies one server announcement (client thread). */
    public static synchronized void accept(FieldBarrierPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (payload == null || mc.level == null) {
            return;
        }
        // A barrier belongs to one world; switching levels drops it.
        if (mc.level != activeLevel) {
            barrier = null;
            activeLevel = mc.level;
        }
        // Registers once per class lifetime, not per barrier; active() reports false while no
        // barrier exists.
        if (!registered) {
            registered = true;
            ExplodeParticleBridge.registerLive(SOURCE);
        }
        // Same clock the renderer receives as its now.
        double now = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);

        if (payload.shatter()) {
            // With no live barrier, born is set RISE ticks in the past so the ring is treated as
            // fully risen; only its geometry is used here.
            Barrier b = barrier != null ? barrier
                    : new Barrier(payload.centre(), payload.radius(), now - RISE);
            shatter(mc.level, b, now);
            barrier = null;
            return;
        }
        // Tolerances: the centre may drift up to 0.5 blocks (squared distance 0.25) and the radius
        // up to 0.01 before the wall is rebuilt.
        if (barrier == null
                || barrier.centre.distanceToSqr(payload.centre()) > 0.25
                || Math.abs(barrier.radius - payload.radius()) > 0.01) {
            // New field (or a reissue with a new circle): the wall rises
            // fresh rather than sliding an old one across the arena.
            barrier = new Barrier(payload.centre(), payload.radius(), now);
        }
        // Every payload refreshes lastSeen, which holds off the sink; a barrier that is still
        // rising keeps rising.
        barrier.lastSeen = now;

        // Vanilla fallback when the batch is unavailable.
        if (!ExplodeParticleBridge.batchEnabled()) {
            fallback(mc.level, barrier);
        }
    }

    /** Batch participation: the wall draws only in the non-warp pass. */
    private static final ExplodeVfxBatch.LiveSource SOURCE = new ExplodeVfxBatch.LiveSource() {
        @Override
        public boolean active() {
            synchronized (FieldBarrierClient.class) {
                return barrier != null;
            }
        }

        @Override
        public Identifier texture() {
            return TEXTURE;
        }

        @Override
        public int write(VertexConsumer out, boolean warp, double now, Vec3 cam) {
            if (warp) {
                return 0;
            }
            synchronized (FieldBarrierClient.class) {
                Minecraft mc = Minecraft.getInstance();
                if (barrier == null) {
                    return 0;
                }
                // Stale state is cleared here as well as in accept, so a barrier outlives neither
                // its level nor its sink.
                if (mc.level == null || mc.level != activeLevel || barrier.gone(now)) {
                    barrier = null;
                    return 0;
                }
                double reach = barrier.radius + DRAW_REACH;
                // Squared distances avoid a square root; radius 20 culls beyond 132 blocks from
                // the centre.
                if (barrier.centre.distanceToSqr(cam) > reach * reach) {
                    return 0;
                }
                return draw(out, mc.level, barrier, now, cam);
            }
        }
    };

    /** Emits the wall and the motes as cells, one draw pass. */
    private static int draw(VertexConsumer out, ClientLevel level, Barrier b, double now, Vec3 cam) {
        double p = b.presence(now);
        if (p <= 0.0) {
            return 0;
        }
        double t = now / 20.0;
        // One colour for every cell in the pass; only the band, meaning the UV column, varies.
        int argb = PixelDebris.color(PALETTE, GLOW);
        int vertices = 0;

        // Half of one column's arc length.
        double half = Math.PI * b.radius / b.columns;
        for (int i = 0; i < b.columns; i++) {
            double base = base(level, b, i);
            double a = b.angle(i);
            double cx = b.centre.x + Math.cos(a) * b.radius;
            double cz = b.centre.z + Math.sin(a) * b.radius;
            // Tangent (tx, tz): cell width runs along the circle.
            double tx = -Math.sin(a) * half;
            double tz = Math.cos(a) * half;
            // Ground course, growing in during the first part of the rise.
            vertices += cell(out, cam, cx, cz, tx, tz, base,
                    base + SEAM * Math.min(1.0, p * 3.0), 0, argb);
            // A few columns carry a pulsing streak: solid cells up to a
            // bright tip, replacing the noise bands below it.
            double streakSeed = hash(i, 7, 3);
            // Roughly 7% of columns (hash above 0.93) carry a streak. Its height swings between
            // round(12 * 0.35) = 4 and round(12 * 0.8) = 10 courses, and the top course is band 0.
            int streak = streakSeed > 0.93
                    ? (int) Math.round(ROWS * (0.35 + 0.45
                    * (0.5 + 0.5 * Math.sin(t * 2.2 + streakSeed * 40.0)))) : 0;
            // Courses appear bottom-up as presence grows.
            int rows = (int) Math.ceil(ROWS * p);
            for (int j = 0; j < rows; j++) {
                double y0 = base + SEAM + j * CELL;
                int band = j < streak ? (j == streak - 1 ? 0 : 1)
                        : band(cx, cz, j, t, p);
                // Cells that erode to -1 are skipped and emit no vertices.
                if (band >= 0) {
                    vertices += cell(out, cam, cx, cz, tx, tz, y0, y0 + CELL, band, argb);
                }
            }
        }
        if (p > 0.5) {
            vertices += motes(out, level, b, t, cam, argb);
        }
        return vertices;
    }

    /** Which shape band a cell shows, or -1 for an erosion gap. Higher
     * courses and lower presence erode more. */
    static int band(double x, double z, int j, double t, double presence) {
        double h = j / (double) ROWS;
        double n = noise(x * 0.55, z * 0.55, j * 0.42 - t * 1.6);
        // A threshold above 1 erodes every cell, because noise is in [0, 1]. At full presence the
        // bottom course has threshold 0.40 and the top rises to about 0.88; low presence adds up
        // to 0.80.
        double threshold = 0.52 + 0.40 * Math.pow(h, 1.3) + (1.0 - presence) * 0.80
                - (j == 0 ? 0.12 : 0.0);
        if (n < threshold) {
            return -1;
        }
        // Rescales the margin above the threshold to 0..1. The 0.05 floor keeps a threshold near 1
        // from dividing by almost zero.
        double over = (n - threshold) / Math.max(0.05, 1.0 - threshold);
        return over > 0.75 ? 0 : over > 0.50 ? 1 : over > 0.25 ? 2 : 3;
    }

    /** The rising motes, rendered as batch cells. Their ages are offset
     * per mote, so the stream is continuous. */
    private static int motes(VertexConsumer out, ClientLevel level, Barrier b, double t, Vec3 cam, int argb) {
        int vertices = 0;
        double top = 6.1875;
        double size = SEAM;
        for (int k = 0; k < MOTES; k++) {
            // hash is below 1, so the index is below columns; the fixed seeds keep each mote on
            // the same column every frame.
            int i = (int) (hash(k, 11, 5) * b.columns) % b.columns;
            double speed = 0.6 + 0.6 * hash(k, 13, 5); // 0.6–1.2 blocks/s
            double life = top / speed;
            // The phase offset spreads the motes' ages across one life, so they do not all restart
            // together.
            double age = (t + hash(k, 17, 5) * life) % life;
            double y = base(level, b, i) + age * speed;
            // Slight wander along the ring as the mote climbs.
            double a = b.angle(i) + (hash(k, 19, 5) - 0.5) * 0.004 * Math.sin(t * 2.0 + k);
            double cx = b.centre.x + Math.cos(a) * b.radius;
            double cz = b.centre.z + Math.sin(a) * b.radius;
            double tx = -Math.sin(a) * size * 0.5;
            double tz = Math.cos(a) * size * 0.5;
            int band = (age / life) < 0.6 ? 0 : 1; // Bright low, dim high.
            vertices += cell(out, cam, cx, cz, tx, tz, y, y + size, band, argb);
        }
        return vertices;
    }

    /** One vertical cell: a rectangle spanning ({@code cx ± tx},
     * {@code cz ± tz}) from {@code y0} to {@code y1}, sampling the inner
     * part of band {@code band} in the atlas. */
    private static int cell(VertexConsumer out, Vec3 cam, double cx, double cz,
            double tx, double tz, double y0, double y1, int band, int argb) {
        if (y1 <= y0) {
            return 0;
        }
        // The atlas holds four bands, each 4/16 wide; only the middle half is sampled, so band 2
        // uses u = 9/16 to 11/16.
        float u0 = (band * 4 + 1) / 16.0F;
        float u1 = (band * 4 + 3) / 16.0F;
        float v0 = 0.25F;
        float v1 = 0.75F;
        // Positions are made camera-relative in double before narrowing to float, which keeps
        // precision far from the origin.
        float x0 = (float) (cx - tx - cam.x);
        float z0 = (float) (cz - tz - cam.z);
        float x1 = (float) (cx + tx - cam.x);
        float z1 = (float) (cz + tz - cam.z);
        float b = (float) (y0 - cam.y);
        float top = (float) (y1 - cam.y);
        // Emits a full-bright quad: lightmap coordinate (0, 0) on every vertex, with the four
        // corners in winding order top, bottom, bottom, top.
        out.addVertex(x0, top, z0).setUv(u0, v0).setColor(argb).setUv2(0, 0);
        out.addVertex(x0, b, z0).setUv(u0, v1).setColor(argb).setUv2(0, 0);
        out.addVertex(x1, b, z1).setUv(u1, v1).setColor(argb).setUv2(0, 0);
        out.addVertex(x1, top, z1).setUv(u1, v0).setColor(argb).setUv2(0, 0);
        return 4;
    }

    /**
     * The resolved ground level under column {@code i}.
     *
     * <p>Resolved from the client's own chunks. An unloaded column falls
     * back to the centre height and is not cached, so it is re-read once
     * its chunk arrives.</p>
     */
    private static double base(ClientLevel level, Barrier b, int i) {
        double y = b.base[i];
        if (!Double.isNaN(y)) {
            return y;
        }
        double a = b.angle(i);
        // floor plus >> 4 gives correct block and chunk coordinates for negative positions too.
        int x = (int) Math.floor(b.centre.x + Math.cos(a) * b.radius);
        int z = (int) Math.floor(b.centre.z + Math.sin(a) * b.radius);
        if (!level.hasChunk(x >> 4, z >> 4)) {
            // This value is not cached in base, so the column is read again once its chunk is
            // loaded.
            return b.centre.y;
        }
        double surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        // A surface far from the centre height (overhang, tower) keeps the
        // centre height instead.
        y = Math.abs(surface - b.centre.y) <= 10.0 ? surface : b.centre.y;
        b.base[i] = y;
        return y;
    }

    /**
     * The break: the wall's cells launch outward and fall as
     * {@link PixelDebris} using the same atlas, plus bursts along the ring.
     */
    private static void shatter(ClientLevel level, Barrier b, double now) {
        double t = now / 20.0;
        List<PixelDebris.Piece> pieces = new ArrayList<>();
        int argb = PixelDebris.color(PALETTE, 0.78000003F);
        // Only every other column breaks, which halves the debris count.
        for (int i = 0; i < b.columns; i += 2) { // Every other column.
            double base = base(level, b, i);
            double a = b.angle(i);
            double ox = Math.cos(a);
            double oz = Math.sin(a);
            double cx = b.centre.x + ox * b.radius;
            double cz = b.centre.z + oz * b.radius;
            for (int j = 0; j < ROWS; j++) {
                // Bands use full presence, so the erosion pattern matches a fully risen wall at
                // this moment.
                int band = (j == 0) ? 0 : band(cx, cz, j, t, 1.0); // Bottom course always breaks.
                if (band < 0) {
                    continue;
                }
                double r1 = hash(i, j, 21);
                double r2 = hash(i, j, 22);
                double r3 = hash(i, j, 23);
                // Outward plus a little tangential scatter and a strong
                // upward component.
                double out = 1.5 + 4.0 * r1;
                double up = 1.0 + 3.5 * r2;
                // Radial speed is 1.5 to 5.5, the tangential scatter is within ±1 along the
                // tangent, and the upward speed is 1.0 to 4.5.
                Vec3 v = new Vec3(ox * out - oz * (r3 - 0.5) * 2.0, up,
                        oz * out + ox * (r3 - 0.5) * 2.0);
                Vec3 p0 = new Vec3(cx, base + SEAM + (j + 0.5) * CELL, cz);
                float u0 = (band * 4 + 1) / 16.0F;
                float u1 = (band * 4 + 3) / 16.0F;
                // Launch times are staggered by up to 0.08 seconds, and each piece gets a lifetime
                // of 0.9 to 1.8 and a starting spin of up to about one turn.
                pieces.add(new PixelDebris.Piece(t + r3 * 0.08, 0.9 + 0.9 * r1,
                        p0, v, (float) (CELL * (0.6 + 0.4 * r2)),
                        u0, 0.25F, u1, 0.75F, 0, argb, PixelDebris.Motion.THROWN,
                        (float) (r3 * 6.28)));
            }
        }
        PixelDebris.add(TEXTURE, pieces);

        // Bursts at eight points on the perimeter.
        for (int k = 0; k < 8; k++) {
            double a = 2.0 * Math.PI * k / 8.0 + 0.3;
            // Maps the angle back to its column so each burst sits on that column's ground level.
            int i = (int) (a / (2.0 * Math.PI) * b.columns) % b.columns;
            Vec3 at = new Vec3(b.centre.x + Math.cos(a) * b.radius,
                    base(level, b, i) + 1.2, b.centre.z + Math.sin(a) * b.radius);
            ExplodeParticleBridge.burst(level, at, 1.4, 4, 6, PALETTE, 0, k * 0.75);
        }
        if (!ExplodeParticleBridge.batchEnabled()) {
            int step = particleStep();
            // A step of 0 (minimal particles) skips the loop entirely; decreased particles halve
            // the count.
            for (int k = 0; step > 0 && k < 48; k += step) {
                double a = 2.0 * Math.PI * k / 48.0;
                level.addParticle(BleachParticleTypes.REISHI_IMPACT,
                        b.centre.x + Math.cos(a) * b.radius, b.centre.y + 1.5,
                        b.centre.z + Math.sin(a) * b.radius,
                        Math.cos(a) * 0.2, 0.15, Math.sin(a) * 0.2);
            }
        }
    }

    private static int particleStep() {
        // This switch covers every constant of the setting, so it needs no default case.
        return switch (Minecraft.getInstance().options.particles().get()) {
            case ALL -> 1;
            case DECREASED -> 2;
            case MINIMAL -> 0;
        };
    }

    private static void fallback(ClientLevel level, Barrier b) {
        // Evenly spaced points around the ring, thinned by the particle
        // setting.
        int step = particleStep();
        for (int k = 0; step > 0 && k < 64; k += step) {
            double a = 2.0 * Math.PI * k / 64.0;
            // Uses the same angle-to-column mapping as the bursts, so particles follow the
            // resolved ground level.
            int i = (int) (a / (2.0 * Math.PI) * b.columns) % b.columns;
            level.addParticle(BleachParticleTypes.REISHI_PARTICLE,
                    b.centre.x + Math.cos(a) * b.radius,
                    base(level, b, i) + 0.3 + 2.5 * hash(k, 3, 9),
                    b.centre.z + Math.sin(a) * b.radius,
                    0.0, 0.04, 0.0);
        }
    }

    /** Deterministic 0–1 hash of three integers. */
    static double hash(int x, int y, int z) {
        // Integer overflow wraps in Java, which is part of the mixing, so the output is
        // deterministic on every platform.
        int h = x * 374761393 + y * 668265263 + z * 1274126177;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        // Clearing the sign bit and dividing by 2^31 gives a result in [0, 1) that never reaches
        // 1.
        return (h & 0x7FFFFFFF) / 2147483648.0;
    }

    /** 3D value noise in [0, 1], smoothly interpolated. */
    static double noise(double x, double y, double z) {
        int ix = (int) Math.floor(x);
        int iy = (int) Math.floor(y);
        int iz = (int) Math.floor(z);
        // The smoothstep fade makes the noise continuous in slope across lattice cells.
        double fx = fade(x - ix);
        double fy = fade(y - iy);
        double fz = fade(z - iz);
        double a = lerp(fx, hash(ix, iy, iz), hash(ix + 1, iy, iz));
        double b = lerp(fx, hash(ix, iy + 1, iz), hash(ix + 1, iy + 1, iz));
        double c = lerp(fx, hash(ix, iy, iz + 1), hash(ix + 1, iy, iz + 1));
        double d = lerp(fx, hash(ix, iy + 1, iz + 1), hash(ix + 1, iy + 1, iz + 1));
        return lerp(fz, lerp(fy, a, b), lerp(fy, c, d));
    }

    private static double fade(double t) {
        return t * t * (3.0 - 2.0 * t);
    }

    private static double lerp(double t, double a, double b) {
        return a + (b - a) * t;
    }

    private static double smooth(double t) {
        // Clamping keeps values before the start at 0 and values past the end at 1.
        t = Math.clamp(t, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    public static void forgetLevel() {
        activeLevel = null;
    }
}
