/*
 * Turns Hollow cast state into cero draws and renders them through ordered GPU passes. entry
 * resolves a cast into a style, a time in seconds, a frame, an origin, a unit direction and a
 * length. submit updates a HollowCeroModel held per key, replays its pixel emitters, and queue
 * splits the model into Pieces, grouped into Buckets by order key. All buckets of a frame share
 * one FrameGpu. The first prepare packs every piece's uniform block and dynamic geometry into
 * shared buffers, draw binds one slice per piece, and finish resets the frame and drops models
 * whose keys went unsubmitted.
 */
package net.mcreator.bleachcraft.client.vfx.hollow;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.client.vfx.LosLobosCeroMeshes;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.lwjgl.system.MemoryUtil;

/**
 * Hollow arts cero system.
 *
 * Resolves per-cast ceros, updates their models and queues them as ordered GPU passes.
 */
public final class HollowArtsCeros {

    /** Default cero colour, muted Hollow red. */
    public static final int DEFAULT_RGB = 0xFF2A3A;

    /** Per-cast overrides; NaN leaves the style's own value. */
    public record StyleOverrides(double radius, double intensity, double dome, double groundY, double dim) {
        /**
         * NaN in every field, so style.with keeps all style values, dim falls back to the
         * automatic ramp and the world-space submit uses its default ground height.
         */
        public static final StyleOverrides NONE =
                new StyleOverrides(Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN);

        /**
         * Sets only the three fields that style.with consumes; ground and dim stay NaN, so their
         * defaults apply.
         */
        public static StyleOverrides of(double radius, double intensity, double dome) {
            return new StyleOverrides(radius, intensity, dome, Double.NaN, Double.NaN);
        }

        /**
         * Copy with only the ground height replaced; used by the world-space submit in place of
         * origin.y minus 1.4.
         */
        public StyleOverrides withGround(double groundY) {
            return new StyleOverrides(radius, intensity, dome, groundY, dim);
        }

        /**
         * Copy with only the dim factor replaced; a non-NaN value bypasses the near-camera ramp in
         * submit.
         */
        public StyleOverrides withDim(double dim) {
            return new StyleOverrides(radius, intensity, dome, groundY, dim);
        }
    }

    // Static meshes carry position and UV0; dynamic strip/point meshes add UV1.
    static final VertexFormat MESH_FORMAT = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("UV0", GpuFormat.RG32_FLOAT)
            .build();
    /**
     * Seven floats per vertex (position 3, UV0 2, UV1 2), matching the stride used when queue
     * repacks strip and gather data.
     */
    static final VertexFormat DYN_FORMAT = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("UV0", GpuFormat.RG32_FLOAT)
            .addAttribute("UV1", GpuFormat.RG32_FLOAT)
            .build();

    /** One uniform block per draw. Layout in {@link #pack}. */
    private static final BindGroupLayout DRAW = BindGroupLayout.builder()
            .withUniform("CeroDraw", UniformType.UNIFORM_BUFFER)
            .build();

    /**
     * Pipeline kinds; each indexes both the shader table and one half of PIPELINES.
     */
    private static final int K_BEAM = 0;
    private static final int K_SURF = 1;
    private static final int K_RING = 2;
    private static final int K_RING_DARK = 3;
    private static final int K_STRIP = 4;
    private static final int K_POINT = 5;
    private static final int KINDS = 6;

    /** Fx then glow; each set is beam/surf/ring/ring_dark/strip/point. */
    private static final RenderPipeline[] PIPELINES = new RenderPipeline[KINDS * 2];

    /** CeroDraw bytes: matrix 64 + params 96 + palette 64. */
    static final int DRAW_SIZE = 224;

    /** Floats per dynamic vertex. */
    private static final int DYN = 7;

    static {
        // Shader id pairs per kind; ring_dark shares its first id with ring and differs only in
        // the second.
        String[][] shader = {
                {"loslobos_cero_beam", "loslobos_cero_beam"},
                {"loslobos_cero_surf", "loslobos_cero_surf"},
                {"loslobos_cero_ring", "loslobos_cero_ring"},
                {"loslobos_cero_ring", "hollow_cero_ring_dark"},
                {"loslobos_cero_strip", "loslobos_cero_strip"},
                {"loslobos_cero_point", "loslobos_cero_point"},
        };
        String[] names = {"beam", "surf", "ring", "ring_dark", "strip", "point"};
        // p is 0 for FX and 1 for GLOW, so pipeline index p * KINDS + k puts FX at 0..5 and GLOW
        // at 6..11, the offset Bucket.draw adds.
        for (int p = 0; p < 2; p++) {
            HollowArtsPass.Phase phase = p == 0 ? HollowArtsPass.Phase.FX : HollowArtsPass.Phase.GLOW;
            for (int k = 0; k < KINDS; k++) {
                // ring_dark is blended over, everything else is additive light.
                BlendFunction blend = k == K_RING_DARK
                        ? HollowArtsVfxBatch.BLEND_OVER : HollowArtsVfxBatch.BLEND_ADD;
                // Only strip and point (k >= K_STRIP) take the seven-float dynamic layout; beam,
                // surf and both rings use the static mesh layout.
                PIPELINES[p * KINDS + k] = HollowArtsVfxBatch.pipeline(
                        "hollow_cero_" + names[k] + (p == 0 ? "_fx" : "_glow"),
                        HollowArtsVfxBatch.id("core/" + shader[k][0]),
                        HollowArtsVfxBatch.id("core/" + shader[k][1]),
                        phase, Optional.of(blend), false,
                        k >= K_STRIP ? DYN_FORMAT : MESH_FORMAT,
                        PrimitiveTopology.TRIANGLES, List.of(), DRAW);
            }
        }
        // All twelve pipelines are handed over together once the table is full.
        HollowArtsVfxBatch.registerPipelines(PIPELINES);
    }

    /**
     * Live models keyed by cast key; finish keeps only keys submitted in the frame, so a model
     * lasts as long as its cast keeps being drawn.
     */
    private static final Map<Long, HollowCeroModel> MODELS = new HashMap<>();
    /** Palette cache keyed by style and colour; never cleared. */
    private static final Map<Long, double[]> PALETTES = new HashMap<>();
    /**
     * Keys submitted since the last finish; a second submit of the same key in that span is
     * dropped.
     */
    private static final Set<Long> TOUCHED = new HashSet<>();
    /** Cached Gran Rey landing points per cast ({@link #predictFront}). */
    private static final Map<HollowArtsClient.Cast, double[]> GRAN_REY_LANDING = new WeakHashMap<>();
    /**
     * Radius and range handed to predictFront for the Gran Rey landing.
     */
    private static final double GRAN_REY_RADIUS = 1.0;
    private static final double GRAN_REY_RANGE = 30.0;

    /**
     * Single per-frame GPU state shared by every bucket of every cero.
     */
    private static final FrameGpu FRAME = new FrameGpu();

    private HollowArtsCeros() {
    }

    /**
     * Draw a cero by style id; unknown ids are ignored.
     */
    public static void submit(HollowArtsDraw draw, String styleId, long key, double tSeconds,
                              double[] origin, double[] dir, double length, int rgb, StyleOverrides overrides) {
        // byId returning null means an unknown id, and the call then does nothing.
        HollowCeroStyle s = HollowCeroStyle.byId(styleId);
        if (s != null) {
            submit(draw, s, key, tSeconds, origin, dir, length, rgb, overrides);
        }
    }

    /** Draw a cero in the current frame; each key is drawn at most once per frame. */
    public static void submit(HollowArtsDraw draw, HollowCeroStyle style, long key, double tSeconds,
                              double[] origin, double[] dir, double length, int rgb, StyleOverrides overrides) {
        // Missing inputs or a non-finite time or length end the call before any state changes.
        if (draw == null || style == null || origin == null || dir == null
                || !Double.isFinite(tSeconds) || !Double.isFinite(length)) {
            return;
        }
        // Draws only inside the style's lifetime; for example a Gran Rey cast at tick 10 gives t =
        // -0.1 and is skipped.
        if (tSeconds < 0.0 || tSeconds > style.total()) {
            return;
        }
        StyleOverrides effective = overrides == null ? StyleOverrides.NONE : overrides;
        // The model is built from the base style but updated with this overridden copy, so
        // overrides can change between frames without rebuilding it.
        HollowCeroStyle styled = style.with(effective.radius(), effective.intensity(), effective.dome());
        // Marks the key for this frame; the mark also keeps its model alive through finish.
        if (!TOUCHED.add(key)) {
            return;
        }
        HollowCeroModel model = MODELS.get(key);
        // A key whose style changes gets a fresh model, since layouts differ between styles.
        if (model == null || !model.layout.id().equals(style.id())) {
            model = new HollowCeroModel(style);
            MODELS.put(key, model);
        }
        double[] eye = draw.eye();
        model.update(styled, rgb, tSeconds, origin, dir, length, eye);

        double dim = effective.dim();
        if (Double.isNaN(dim)) {
            // Cero and Gran Rey dim near the camera, measured from the current discharge point.
            boolean auto = style.id().equals(HollowCeroStyle.CERO.id())
                    || style.id().equals(HollowCeroStyle.GRAN_REY.id());
            // Distance is taken from source, so once a disc starts flying the dim follows it
            // rather than the fist.
            dim = auto ? nearDim(dist(eye, source(styled, tSeconds, origin, dir, length))) : 1.0;
        }
        model.dim(dim);

        // Pixel emitters recorded by the model are replayed into the draw's pixel FX batch through
        // the Pfx adapter.
        model.pixels.replay(new Pfx(draw.pfx()));
        // Style id hash in the high 32 bits XORed with the RGB in the low 32, so each style and
        // colour pair gets one palette entry.
        long pk = ((long) style.id().hashCode()) << 32 ^ (rgb & 0xffffffffL);
        // Palette comes from the base style, so overrides never affect colour.
        double[] pal = PALETTES.computeIfAbsent(pk, k -> style.palette(rgb));
        queue(draw, model, pal);
    }

    /**
     * Draw a cero from world-space origin and direction. The frame is rooted at the ground below the
     * origin and turned by the given yaw.
     */
    public static void submit(HollowArtsDraw draw, HollowCeroStyle style, long key, double tSeconds,
                              Vec3 originWorld, Vec3 dirWorld, float frameYawDeg, double length, int rgb,
                              StyleOverrides overrides) {
        if (draw == null || originWorld == null || dirWorld == null) {
            return;
        }
        // Frame root sits on the override ground if given, else 1.4 below the origin, so the
        // frame-space origin is normally {0, 1.4, 0}.
        double ground = overrides != null && !Double.isNaN(overrides.groundY())
                ? overrides.groundY() : originWorld.y - 1.4;
        // Sets the frame the draw will use before the frame-space submit queues anything.
        draw.inFrame(new Vec3(originWorld.x, ground, originWorld.z), frameYawDeg);
        // Rotate the world direction into the frame by its yaw.
        double y = Math.toRadians(frameYawDeg);
        double cy = Math.cos(y), sy = Math.sin(y);
        // Inverse yaw rotation whose forward is -z; at yaw 0 a world direction (0, 0, 1) becomes
        // (0, 0, -1), and the y component is kept as is.
        double[] dir = {
                -cy * dirWorld.x - sy * dirWorld.z,
                dirWorld.y,
                sy * dirWorld.x - cy * dirWorld.z
        };
        submit(draw, style, key, tSeconds, new double[]{0.0, originWorld.y - ground, 0.0},
                dir, length, rgb, overrides);
    }

    /** A resolved per-cast cero in its caster frame. */
    public record Entry(HollowCeroStyle style, long key, double t, HollowArtsClient.Frame frame,
                        double[] origin, double[] dir, double length, StyleOverrides o) {
    }

    /**
     * Resolve the cero this cast should have at {@code labTick}, or null.
     */
    public static Entry entry(HollowArtsClient.Cast cast, double labTick) {
        // Ceros need an aim target; casts without one resolve to nothing.
        if (cast == null || !cast.hasTarget()) {
            return null;
        }
        // Caster id fills the high 32 bits; the low 32 hold castId * 16 + move ordinal, masked
        // after the addition. For example castId 3 with ordinal 1 gives 49.
        long key = ((long) cast.casterId << 32) | (cast.castId * 16L + cast.move.ordinal() & 0xffffffffL);
        // Caster frame by default; Escalon 3 replaces it below.
        HollowArtsClient.Frame frame = cast.frame();
        HollowCeroStyle style;
        double t;
        double[] to;
        double[] origin;
        StyleOverrides o = null;
        switch (cast.move) {
            case CERO -> {
                style = HollowCeroStyle.CERO;
                t = labTick / 20.0; // ticks to seconds
                // The fist pose stops advancing after tick 14, so the beam leaves from a fixed
                // point once the wind-up ends.
                origin = cast.fist(Math.min(labTick, 14.0), true).ahead(0.2);
                to = cast.targetInFrame();
                // Only Cero sets per-tick overrides, from ceroPulse.
                o = HollowCeroStyle.ceroPulse(labTick);
            }
            case GRAN_REY -> {
                // Beam time starts 12 ticks into the cast.
                style = HollowCeroStyle.GRAN_REY;
                t = (labTick - 12.0) / 20.0;
                origin = cast.fist(Math.min(labTick, 48.0), true).ahead(0.3);
                // Aim is a landing point that can come from a hit or a world prediction rather
                // than the raw target.
                to = granReyLanding(cast, labTick);
            }
            case ESCALON_1 -> {
                // Escalon 1 ends at tick 19; t reaches 0 at tick 1.6, so submit skips the first
                // ticks.
                if (labTick >= 19.0) {
                    return null;
                }
                style = HollowCeroStyle.ESCALON_1;
                t = (labTick - 1.6) / 20.0;
                origin = cast.fist(Math.min(labTick, 4.0), true).ahead(0.2);
                to = cast.targetInFrame();
            }
            case ESCALON_2 -> {
                // Escalon 2 exists only for ticks 14 to 38; t stays negative until tick 16, so
                // submit skips the first two ticks.
                if (labTick < 14.0 || labTick >= 38.0) {
                    return null;
                }
                style = HollowCeroStyle.ESCALON_2;
                t = (labTick - 16.0) / 20.0;
                // Left fist here, unlike the other moves.
                origin = cast.fist(Math.min(labTick, 20.0), false).ahead(0.2);
                to = cast.targetInFrame();
            }
            case ESCALON_3 -> {
                // Fired from above the midpoint of both fists, in a frame rooted just behind the target.
                if (labTick < 34.0) {
                    return null;
                }
                style = HollowCeroStyle.ESCALON_3;
                t = (labTick - 35.0) / 20.0;
                // World direction of frame forward (-z), flattened below to push the root 0.22
                // behind the target.
                Vec3 fwd = frame.dirToWorld(new double[]{0, 0, -1});
                Vec3 feet = cast.target.subtract(fwd.x * 0.22, 0.0, fwd.z * 0.22);
                frame = new HollowArtsClient.Frame(feet, cast.yaw);
                // Both fist poses freeze from tick 46.
                double tk = Math.min(labTick, 46.0);
                double[] r = cast.fist(tk, true).ahead(0.25);
                double[] l = cast.fist(tk, false).ahead(0.25);
                // Midpoint of the two fists lifted 4.0 on the frame's y axis.
                origin = new double[]{(r[0] + l[0]) / 2.0, (r[1] + l[1]) / 2.0 + 4.0, (r[2] + l[2]) / 2.0};
                // The target, 0.22 ahead of the new frame's feet.
                to = new double[]{0, 0, -0.22};
            }
            default -> {
                return null;
            }
        }
        // Aim vector from origin to the landing point; it is split into a unit direction and a
        // length.
        double[] d = {to[0] - origin[0], to[1] - origin[1], to[2] - origin[2]};
        double length = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
        // A zero-length shot has no direction to normalise, so the cast resolves to nothing.
        if (length < 1e-6) {
            return null;
        }
        return new Entry(style, key, t, frame, origin,
                new double[]{d[0] / length, d[1] / length, d[2] / length}, length, o);
    }

    /**
     * The shot's landing point in the caster frame: the first recorded hit when there is one,
     * else from tick 48 on the predicted front along the aim line, else the aim point.
     */
    public static double[] granReyLanding(HollowArtsClient.Cast cast, double labTick) {
        // A recorded first hit wins over any prediction, as long as it converts into the frame.
        HollowArtsClient.Hit hit = cast.hit(0);
        if (hit != null) {
            double[] point = hit.inFrame(cast.frame());
            if (point != null) {
                return point;
            }
        }
        double[] aim = cast.targetInFrame();
        // Before tick 48 the raw aim point is used, so the world query waits until the fist pose
        // used for the origin is final.
        if (aim == null || labTick < 48.0) {
            return aim;
        }
        // The prediction is computed once per cast and held.
        double[] cached = GRAN_REY_LANDING.get(cast);
        // The WeakHashMap entry stays only while the cast object is still referenced elsewhere.
        if (cached != null) {
            return cached;
        }
        // Same origin formula as the Gran Rey case in entry, at its frozen tick 48.
        double[] origin = cast.fist(48.0, true).ahead(0.3);
        cached = predictFront(cast, origin, aim, GRAN_REY_RADIUS, GRAN_REY_RANGE);
        GRAN_REY_LANDING.put(cast, cached);
        return cached;
    }

    /**
     * Predicts where the beam stops: the nearest living entity front along the aim line within
     * range, else the block hit, else the range end. Returned in the caster frame.
     */
    static double[] predictFront(HollowArtsClient.Cast cast, double[] origin,
                                 double[] aim, double radius, double range) {
        // Works in world space and converts back at the end; without a level, or with aim on the
        // origin, the aim point is returned unchanged.
        ClientLevel level = Minecraft.getInstance().level;
        HollowArtsClient.Frame frame = cast.frame();
        Vec3 start = frame.toWorld(origin);
        Vec3 to = frame.toWorld(aim).subtract(start);
        if (level == null || to.lengthSqr() < 1e-6) {
            return aim;
        }
        // The ray always runs the full range along the aim direction, past the aim point if it is
        // nearer.
        Vec3 end = start.add(to.normalize().scale(range));
        Entity caster = cast.caster(); // may be null
        // Blocks are clipped by collider shape with fluids ignored; the caster's collision context
        // is used when the caster entity is known.
        BlockHitResult block = level.clip(caster != null
                ? new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)
                : new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                        CollisionContext.empty()));
        boolean miss = block.getType() == HitResult.Type.MISS;
        // Entity search is bounded by the first block hit, so targets behind a wall are ignored.
        Vec3 limit = miss ? end : block.getLocation();
        // Nearest living non-caster entity; a box containing the start is hit at the start.
        Vec3 best = limit;
        double bestD = Double.MAX_VALUE;
        // Box spanning the ray grown by radius + 1 to catch bodies the thickened ray can touch.
        AABB query = new AABB(start, limit).inflate(radius + 1.0);
        // Excludes the caster by id, dead entities and spectators.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, query,
                v -> v.getId() != cast.casterId && v.isAlive() && !v.isSpectator())) {
            // A body enclosing the start counts as hit at distance 0, so it always beats any other
            // candidate.
            java.util.Optional<Vec3> hitAt = e.getBoundingBox().contains(start)
                   ? java.util.Optional.of(start) : CombatGeometry.clip(e, start, limit, radius);
            if (hitAt.isEmpty()) {
                continue;
            }
            // Nearest is chosen by clip-point distance; the later move to the centre depth does
            // not change bestD.
            double d = start.distanceToSqr(hitAt.get());
            if (d < bestD) {
                bestD = d;
                best = hitAt.get();
                // Move on to the centre's depth along the ray when that lies beyond the clip point.
                Vec3 dir = to.normalize();
                // Projection of the box centre onto the ray direction. For a clip at 5 (d = 25)
                // and a centre projection of 5.6, best moves to 5.6 along the ray; a projection
                // under 5 keeps the clip point.
                double s = e.getBoundingBox().getCenter().subtract(start).dot(dir);
                if (s * s > d && s < range) {
                    best = start.add(dir.scale(s));
                }
            }
        }
        // Back into the caster frame used by entry.
        return frame.toFrame(best);
    }

    /**
     * Resolve and submit the cero for a cast; returns the resolved entry, or null.
     */
    public static Entry submit(HollowArtsDraw draw, HollowArtsClient.Cast cast, double labTick) {
        Entry found = entry(cast, labTick);
        // The entry goes back to the caller even without a draw, so the resolved shot can still be
        // used.
        if (found == null || draw == null) {
            return found;
        }
        // Escalon 3 draws in its target-rooted frame; the other moves draw in the caster frame.
        draw.inFrame(found.frame().feet(), found.frame().yaw());
        // Passes the array-based submit so origin and dir stay in frame space.
        submit(draw, found.style(), found.key(), found.t(), found.origin(), found.dir(),
                found.length(), cast.rgb, found.o());
        return found;
    }

    /** Shared near-camera dim ramp. */
    public static double nearDim(double distance) {
        return HollowCeroModel.nearDim(distance);
    }

    /** Current discharge point: the origin until the charge ends, then along dir at the disc speed, capped at length. */
    static double[] source(HollowCeroStyle s, double t, double[] origin, double[] dir, double length) {
        // Styles without a disc always emit from the origin.
        if (s.disc() == null) {
            return origin;
        }
        // Time since the charge phase ended; during charge the source stays at the origin.
        double flightT = t - s.timing().charge();
        if (flightT < 0.0) {
            return origin;
        }
        double len = Math.sqrt(dir[0] * dir[0] + dir[1] * dir[1] + dir[2] * dir[2]);
        // Dividing by the direction's length lets a non-unit dir still move the true distance; a
        // zero dir is guarded by using 1.
        double invLen = len == 0.0 ? 1.0 : 1.0 / len;
        // Distance is flightT * speed capped at length; for example charge 0.5 s, speed 20 and t =
        // 1.0 give 10 units, or length if that is shorter.
        double travel = Math.min(length, flightT * s.disc().speed()) * invLen;
        return new double[]{origin[0] + dir[0] * travel, origin[1] + dir[1] * travel, origin[2] + dir[2] * travel};
    }

    /**
     * Euclidean distance between two 3-vectors.
     */
    private static double dist(double[] a, double[] b) {
        double x = a[0] - b[0], y = a[1] - b[1], z = a[2] - b[2];
        return Math.sqrt(x * x + y * y + z * z);
    }

    /** Adapts the pixel FX batch to the cero model's emitter interface. */
    private record Pfx(HollowArtsPixelFx pfx) implements HollowCeroPixels {
        /**
         * Linear search of the pixel FX sheet names; an unknown name throws
         * IllegalArgumentException instead of drawing a wrong sheet.
         */
        private static int sheet(String name) {
            for (int i = 0; i < HollowArtsPixelFx.NAMES.length; i++) {
                if (HollowArtsPixelFx.NAMES[i].equals(name)) {
                    return i;
                }
            }
            throw new IllegalArgumentException("no PixelFx sheet " + name);
        }

        @Override
        public void billboard(String sheet, double[] at, double size, double frame,
                              double[] tint, double spin, boolean flip) {
            // Square billboard: the same size is passed for both dimensions.
            pfx.billboard(sheet(sheet), at, size, size, frame, tint, spin, flip);
        }

        @Override
        public void soft(String sheet, double[] at, double size, double[] tint) {
            pfx.soft(sheet(sheet), at, size, tint);
        }

        @Override
        public void streak(double[] at, double[] dir, double len, double width, double[] tint) {
            pfx.streak(at, dir, len, width, tint);
        }

        @Override
        public void flat(String sheet, double[] at, double[] normal, double size, double frame, double[] tint) {
            pfx.flat(sheet(sheet), at, normal, size, frame, tint);
        }

        @Override
        public void beamImpact(double[] at, double ip, double span, double size, double[] tint,
                               double seed, String smokeSheet) {
            // Smoke amount is forced to 0.0; a given smoke sheet only picks which sheet index the
            // options carry.
            HollowArtsImpacts.Opts o = new HollowArtsImpacts.Opts()
                    .tint(tint).seed(seed).smoke(0.0);
            if (smokeSheet != null) {
                o.sheet(sheet(smokeSheet));
            }
            HollowArtsImpacts.beamImpact(pfx, at, ip, span, size, o);
        }

        @Override
        public void granRey(double[] at, double ip, double span, double ring, double[] sky,
                            double[] flash) {
            // Gran Rey impact with the sky tint, a hot flash colour, no pillar and a dark ring.
            HollowArtsImpacts.granRey(pfx, at, ip, span, ring,
                    new HollowArtsImpacts.Opts().tint(sky).hot(flash).pillar(false).darkRing(true));
        }
    }

    /** One queued cero draw. */
    private record Piece(int kind, int geo, double[] model, double[] params, double[] pal, int layer,
                         boolean dark, float[] dyn, int[] idx) {
    }

    /**
     * Order key of the bucket a model mesh goes into.
     */
    private static double order(HollowCeroModel model, int index) {
        // Meshes at or past projBase use a separate table on their offset from projBase; all
        // unlisted indices fall into bucket 4.0.
        if (index >= model.projBase) {
            int sub = index - model.projBase;
            if (sub == 1 || sub == 8 || sub == 4) return 3.0;
            if (sub == 5 || sub == 6) return 8.0;
            return 4.0;
        }
        // Lower keys land in earlier buckets; strips use 7.0 and gather points 8.0 in queue.
        return switch (index) {
            case 0, 4, 14 -> 3.0;
            case 2, 6, 15 -> 5.0;
            case 3, 7 -> 7.0;
            case 10, 11 -> 8.0;
            case 12 -> 2.0;
            default -> 4.0;
        };
    }

    /**
     * Builds ordered buckets of Pieces from the model and hands each to the draw as its own pass.
     */
    private static void queue(HollowArtsDraw draw, HollowCeroModel model, double[] pal) {
        float[] spaceMatrix = draw.spaceMatrix();
        // Space matrix widened to doubles so it can be multiplied with the model's group matrix.
        double[] m = new double[16];
        for (int i = 0; i < 16; i++) m[i] = spaceMatrix[i];
        double[] group = HollowCeroModel.mul(m, model.groupMatrix());

        // TreeMap iteration later yields buckets by ascending key, which sets the pass order for
        // this cero.
        Map<Double, Bucket> buckets = new TreeMap<>(); // ascending order key
        for (HollowCeroModel.Mesh m2 : model.meshes) {
            // Null or hidden meshes produce no piece.
            if (m2 == null || !m2.visible) {
                continue;
            }
            // Material 0 is the beam, 1 a surface, 2 a ring (dark or additive).
            int kind = m2.mat == 0 ? K_BEAM : (m2.mat == 1 ? K_SURF : (m2.dark ? K_RING_DARK : K_RING));
            // Geometry slot is 0 beam, 1 orb, 2 ring for both ring kinds; parameters are cloned so
            // later model updates cannot alter a queued piece. Rings always take layer 0.
            buckets.computeIfAbsent(order(model, m2.index), Bucket::new).pieces.add(new Piece(
                    kind, kind == K_RING_DARK ? 2 : Math.min(kind, K_RING),
                    HollowCeroModel.mul(group, m2.local()), m2.u.clone(), pal,
                    m2.mat == 2 ? 0 : m2.layer, m2.dark, null, null));
        }
        // Strips are drawn only when the model has indices this frame.
        if (model.stripIndexCount > 0) {
            // Repack 5-float strip vertices into the 7-float dynamic layout.
            int vn = model.stripVertCount;
            // Source fields 0 to 2 go to position, field 3 to UV0.x and field 4 to UV1.x; UV0.y
            // and UV1.y stay 0.
            float[] dyn = new float[vn * 7];
            for (int i = 0; i < vn; i++) {
                int o = i * 7, s = i * 5;
                dyn[o] = model.stripVerts[s]; dyn[o + 1] = model.stripVerts[s + 1];
                dyn[o + 2] = model.stripVerts[s + 2];
                dyn[o + 3] = model.stripVerts[s + 3];
                dyn[o + 5] = model.stripVerts[s + 4];
            }
            // Copy cut to the live index count, since the model's array can be longer.
            int[] idx = Arrays.copyOf(model.stripIndex, model.stripIndexCount);
            buckets.computeIfAbsent(7.0, Bucket::new).pieces.add(new Piece(K_STRIP, 3, group,
                    gainOnly(model.stripGain), pal, 0, false, dyn, idx));
        }
        // Each gather record holds five values: a position and two extra values copied into UV1.
        if (model.gatherOn) {
            // Gather points, one four-corner quad each.
            int n = model.gather.length / 5;
            // Four corners per point at seven floats each, plus six indices per point.
            float[] dyn = new float[n * 4 * 7];
            int[] idx = new int[n * 6];
            // Corner offsets go into UV0 with each point's position repeated, so the quad is
            // spread out from one point.
            int[][] corner = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
            for (int i = 0; i < n; i++) {
                for (int k = 0; k < 4; k++) {
                    int o = (i * 4 + k) * 7, s = i * 5;
                    dyn[o] = (float) model.gather[s]; dyn[o + 1] = (float) model.gather[s + 1];
                    dyn[o + 2] = (float) model.gather[s + 2];
                    dyn[o + 3] = corner[k][0]; dyn[o + 4] = corner[k][1];
                    dyn[o + 5] = (float) model.gather[s + 3]; dyn[o + 6] = (float) model.gather[s + 4];
                }
                // Two triangles per quad, (b, b+1, b+2) and (b, b+2, b+3); point 2 gives 8, 9, 10,
                // 8, 10, 11.
                int b = i * 4, o = i * 6;
                idx[o] = b; idx[o + 1] = b + 1; idx[o + 2] = b + 2;
                idx[o + 3] = b; idx[o + 4] = b + 2; idx[o + 5] = b + 3;
            }
            buckets.computeIfAbsent(8.0, Bucket::new).pieces.add(new Piece(K_POINT, 3, group,
                    gainOnly(model.pointGain), pal, 0, false, dyn, idx));
        }
        // Each bucket is recorded in FRAME before it is passed, so the first prepare sees all
        // buckets queued so far.
        for (Bucket bucket : buckets.values()) {
            FRAME.buckets.add(bucket);
            draw.pass(bucket);
        }
    }

    /** Draw params for strip and point pieces: only the gain and u[13] are set. */
    private static double[] gainOnly(double gain) {
        // 21 parameters to match the mesh pieces; all remaining entries stay 0.
        double[] u = new double[21];
        u[17] = gain;
        u[13] = 1;
        return u;
    }

    // Renderer.

    /**
     * One order-key bucket of pieces, drawing from the CeroDraw slots written once in
     * {@code prepare}. Each piece sets its own pipeline, uniform slice and mesh.
     */
    private static final class Bucket implements HollowArtsPass {
        /**
         * Order key also used as this bucket's pass order.
         */
        final double order;
        final List<Piece> pieces = new ArrayList<>();
        /**
         * Per-piece uniform slot, first index and base vertex, filled by FrameGpu.write; null
         * until then.
         */
        int[] slot;
        int[] first;
        int[] base;

        Bucket(double order) {
            this.order = order;
        }

        @Override
        public double order() {
            return order;
        }

        @Override
        public void prepare(HollowArtsPass.Prepare ctx) {
            // Every bucket forwards here, but FRAME.write runs only on the first call of a frame.
            FRAME.write(ctx);
        }

        @Override
        public void draw(HollowArtsPass.Phase phase, HollowArtsPass.Target target) {
            // Skips buckets that missed the frame's single write, such as ones queued after it.
            if (!FRAME.written || slot == null) return;
            RenderPass pass = target.pass();
            // GLOW selects the second half of PIPELINES.
            int off = phase == HollowArtsPass.Phase.GLOW ? KINDS : 0;
            for (int i = 0; i < pieces.size(); i++) {
                Piece p = pieces.get(i);
                pass.setPipeline(PIPELINES[off + p.kind()]);
                target.bindCommon();
                // Each piece reads its own 224-byte block at slot * stride in the shared uniform
                // buffer.
                pass.setUniform("CeroDraw", FRAME.uniforms
                        .slice((long) slot[i] * FRAME.stride, DRAW_SIZE));
                // Geo 0 to 2 draw a static mesh; strip and point pieces draw from the shared
                // dynamic buffers.
                switch (p.geo()) {
                    case 0 -> FRAME.mesh(pass, FRAME.beamVerts, FRAME.beamIndex, FRAME.beamCount);
                    case 1 -> FRAME.mesh(pass, FRAME.orbVerts, FRAME.orbIndex, FRAME.orbCount);
                    case 2 -> FRAME.mesh(pass, FRAME.ringVerts, FRAME.ringIndex, FRAME.ringCount);
                    default -> {
                        pass.setVertexBuffer(0, FRAME.dynVerts.slice());
                        pass.setIndexBuffer(FRAME.dynIndex, IndexType.INT);
                        // Draws the piece's index count starting at its first-index and
                        // base-vertex offsets in the shared buffers.
                        pass.drawIndexed(p.idx().length, 1, first[i], base[i], 0);
                    }
                }
            }
        }

        @Override
        public void finish() {
            // Called per bucket; after the first call the frame is empty and later calls return at
            // once.
            FRAME.finish();
        }
    }

    /** GPU buffers shared by all buckets of a frame: one buffer per stream, one uniform slot per piece. */
    private static final class FrameGpu {
        /**
         * Buckets queued this frame, in submission order, which is also the order of slots in the
         * uniform buffer.
         */
        final List<Bucket> buckets = new ArrayList<>();
        /**
         * Set by the first write of a frame and cleared by finish, so write runs once per frame.
         */
        boolean written;
        /**
         * Bytes between uniform slots, aligned to the device limit.
         */
        int stride;
        GpuBuffer beamVerts, beamIndex, orbVerts, orbIndex, ringVerts, ringIndex, dynVerts, dynIndex, uniforms;
        /**
         * Index counts of the static meshes, used by mesh.
         */
        int beamCount, orbCount, ringCount;

        /**
         * Packs every queued piece in one go; later calls in the same frame, or with nothing
         * queued, return at once.
         */
        void write(HollowArtsPass.Prepare ctx) {
            if (written || buckets.isEmpty()) {
                return;
            }
            written = true;
            GpuDevice device = ctx.device();
            // Builds the static meshes the first time, or again after they were closed.
            ensureMeshes(device);

            int align = Math.max(16, device.getDeviceInfo().limits().minUniformOffsetAlignment());
            // CeroDraw rounded up to the alignment; with align 256, stride is 256, and with align
            // 16 it stays 224.
            stride = (DRAW_SIZE + align - 1) / align * align;

            // First pass over the buckets only counts slots, dynamic vertices and indices, to size
            // the buffers.
            int slots = 0, dv = 0, di = 0;
            for (Bucket b : buckets) {
                slots += b.pieces.size();
                for (Piece p : b.pieces) {
                    if (p.dyn() != null) {
                        dv += p.dyn().length / 7;
                        di += p.idx().length;
                    }
                }
            }
            uniforms = ensure(device, uniforms, "uniforms", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST,
                    (long) stride * slots);

            // Zero-filled, so padding between slots is written as zeros.
            ByteBuffer ub = MemoryUtil.memCalloc(stride * slots);
            ByteBuffer vb = dv > 0 ? MemoryUtil.memAlloc(dv * 7 * 4) : null;
            ByteBuffer ib = di > 0 ? MemoryUtil.memAlloc(di * 4) : null;
            try {
                // Running slot, vertex and index offsets across all buckets, so each piece gets a
                // distinct range.
                int slotIdx = 0, vertBase = 0, idxBase = 0;
                for (Bucket bucket : buckets) {
                    int n = bucket.pieces.size();
                    bucket.slot = new int[n];
                    bucket.first = new int[n];
                    bucket.base = new int[n];
                    for (int i = 0; i < n; i++) {
                        Piece p = bucket.pieces.get(i);
                        bucket.slot[i] = slotIdx;
                        // Frame size is passed so pack can store the screen width, height and
                        // height / 720.
                        float[] f = pack(p.model(), p.params(), p.pal(), p.layer(), p.dark(),
                                ctx.width(), ctx.height());
                        for (int k = 0; k < f.length; k++) {
                            // Absolute puts at slotIdx * stride leave the buffer position at 0.
                            ub.putFloat(slotIdx * stride + k * 4, f[k]);
                        }
                        slotIdx++;
                        if (p.dyn() != null) {
                            bucket.first[i] = idxBase;
                            bucket.base[i] = vertBase;
                            // Float view indexed by vertex * 7 and int view indexed by index
                            // offset, so pieces sit back to back.
                            vb.asFloatBuffer().put(vertBase * 7, p.dyn());
                            ib.asIntBuffer().put(idxBase, p.idx());
                            vertBase += p.dyn().length / 7;
                            idxBase += p.idx().length;
                        }
                    }
                }
                // Limit cut to the bytes actually used, since the device buffer may be larger.
                ub.position(0).limit(stride * slots);
                ctx.encoder().writeToBuffer(uniforms.slice(0, (long) stride * slots), ub);
                // Dynamic buffers are grown and uploaded only when some piece has dynamic
                // vertices.
                if (dv > 0) {
                    dynVerts = ensure(device, dynVerts, "dynamic vertices",
                            GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST, dv * 7L * 4L);
                    dynIndex = ensure(device, dynIndex, "dynamic indices",
                            GpuBuffer.USAGE_INDEX | GpuBuffer.USAGE_COPY_DST, di * 4L);
                    ctx.encoder().writeToBuffer(dynVerts.slice(0, dv * 7L * 4L), vb);
                    ctx.encoder().writeToBuffer(dynIndex.slice(0, di * 4L), ib);
                }
            } finally {
                // Native staging memory is freed on every path, including when an upload throws.
                MemoryUtil.memFree(ub);
                if (vb != null) MemoryUtil.memFree(vb);
                if (ib != null) MemoryUtil.memFree(ib);
            }
        }

        void finish() {
            // Nothing queued and nothing written: no frame to reset.
            if (buckets.isEmpty() && !written) {
                return;
            }
            buckets.clear();
            written = false;
            // Drops models for keys not submitted since the last reset, then opens the next frame
            // for submits.
            MODELS.keySet().retainAll(TOUCHED);
            TOUCHED.clear();
        }

        /**
         * Draws a whole static mesh from index 0.
         */
        void mesh(RenderPass pass, GpuBuffer verts, GpuBuffer index, int count) {
            pass.setVertexBuffer(0, verts.slice());
            pass.setIndexBuffer(index, IndexType.INT);
            pass.drawIndexed(count, 1, 0, 0, 0);
        }

        private void ensureMeshes(GpuDevice device) {
            // Open beam buffers are taken as a sign that all three meshes exist.
            if (beamVerts != null && !beamVerts.isClosed()) {
                return;
            }
            LosLobosCeroMeshes.Geo beam = LosLobosCeroMeshes.beam();
            LosLobosCeroMeshes.Geo orb = LosLobosCeroMeshes.orb();
            LosLobosCeroMeshes.Geo ring = LosLobosCeroMeshes.ring();
            beamVerts = vertices(device, "beam", beam);
            beamIndex = indices(device, "beam", beam);
            beamCount = beam.index().length;
            orbVerts = vertices(device, "orb", orb);
            orbIndex = indices(device, "orb", orb);
            orbCount = orb.index().length;
            ringVerts = vertices(device, "ring", ring);
            ringIndex = indices(device, "ring", ring);
            ringCount = ring.index().length;
        }

        private static GpuBuffer vertices(GpuDevice device, String name, LosLobosCeroMeshes.Geo geo) {
            // Interleaves three position floats and two UV floats per vertex, matching
            // MESH_FORMAT.
            int n = geo.pos().length / 3;
            ByteBuffer data = MemoryUtil.memAlloc(n * 5 * 4);
            try {
                for (int i = 0; i < n; i++) {
                    data.putFloat(geo.pos()[i * 3]).putFloat(geo.pos()[i * 3 + 1]).putFloat(geo.pos()[i * 3 + 2]);
                    data.putFloat(geo.uv()[i * 2]).putFloat(geo.uv()[i * 2 + 1]);
                }
                // Flip sets the limit to the bytes written before the buffer is created from them.
                data.flip();
                return device.createBuffer(() -> "BleachCraft Hollow Cero " + name,
                        GpuBuffer.USAGE_VERTEX, data);
            } finally {
                MemoryUtil.memFree(data);
            }
        }

        /**
         * The int view writes from offset 0 without moving the byte buffer's position, so the
         * whole buffer holds the indices.
         */
        private static GpuBuffer indices(GpuDevice device, String name, LosLobosCeroMeshes.Geo geo) {
            ByteBuffer data = MemoryUtil.memAlloc(geo.index().length * 4);
            try {
                data.asIntBuffer().put(geo.index());
                return device.createBuffer(() -> "BleachCraft Hollow Cero " + name + " indices",
                        GpuBuffer.USAGE_INDEX, data);
            } finally {
                MemoryUtil.memFree(data);
            }
        }

        private static GpuBuffer ensure(GpuDevice device, GpuBuffer buffer, String name, int usage, long size) {
            // Reuses an open buffer that is already large enough; otherwise closes it and makes a
            // larger one, so buffers only grow.
            if (buffer != null && !buffer.isClosed() && buffer.size() >= size) {
                return buffer;
            }
            if (buffer != null && !buffer.isClosed()) {
                buffer.close();
            }
            // Smallest power of two at or above size, at least 4096; 5000 gives 8192 and 4096
            // stays 4096.
            long cap = Math.max(4096L, Long.highestOneBit(Math.max(1L, size - 1L)) << 1);
            return device.createBuffer(() -> "BleachCraft Hollow Cero " + name, usage, cap);
        }
    }

    /** Packs one CeroDraw block: 16 matrix floats, 24 params, 4 palette rows. */
    static float[] pack(double[] model, double[] params, double[] pal, int layer, boolean dark,
                        int width, int height) {
        // 56 floats: 16 matrix, 24 parameters and 16 palette.
        float[] out = new float[DRAW_SIZE / 4];
        for (int i = 0; i < 16; i++) {
            out[i] = (float) model[i];
        }
        int o = 16;
        // params[18] is replaced by the layer; the last three slots hold height / 720 (1.5 at
        // 1080), width and height.
        double[] vals = {
                params[0], params[1], params[2], params[3], params[4], params[5], params[6],
                params[7], params[8], params[9], params[10], params[11], params[12], params[13],
                params[14], params[15], params[16], params[17],
                layer, params[19], params[20], (double) height / 720.0, (double) width, (double) height
        };
        for (double v : vals) {
            out[o++] = (float) v;
        }
        // Four RGB rows from a flat array with 3 doubles per row; a dark piece reads row 4, so its
        // palette needs at least 15 values.
        for (int i = 0; i < 4; i++) {
            // Dark rings take palette row 4 in place of row 0.
            int colour = dark && i == 0 ? 4 : i;
            out[o++] = (float) pal[colour * 3];
            out[o++] = (float) pal[colour * 3 + 1];
            out[o++] = (float) pal[colour * 3 + 2];
            // Alpha is always 1.
            out[o++] = 1.0F;
        }
        return out;
    }
}
