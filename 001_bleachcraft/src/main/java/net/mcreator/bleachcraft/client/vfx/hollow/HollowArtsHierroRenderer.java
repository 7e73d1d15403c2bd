/*
 * Draws one cast of the Hierro effect each frame. render turns the lab tick into a cast-relative
 * time with the held clock from labOf. If a captured body pose is found whose body bone sits near
 * the caster's feet, it submits the shader-driven skin mesh through skin and, during the peel,
 * camera-facing flake cards through flakes. Gather strands, the sternum flash and the per-hit
 * parry sparks are built up as strip polylines in four lists and submitted together at the end.
 * Flake sources are cached per model in flakeSources, mesh passes come from a shared pool, and the
 * static initializer fills TONES_LIN, registers the three pipelines and asks the body layer to
 * track this move.
 */
package net.mcreator.bleachcraft.client.vfx.hollow;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.DoubleSupplier;

import net.mcreator.bleachcraft.ability.arrancar.hollow.HollowArtsMath;
import net.mcreator.bleachcraft.client.heilig.AbilityFacingHold;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Hierro: the caster's captured model is redrawn as a steel skin driven by a
 * shader, while glow strips gather into the sternum, flash there when the
 * skin sets, spark at each hit, and the skin finally peels off as flakes.
 */
final class HollowArtsHierroRenderer implements HollowArtsRenderer {

    /**
     * Timeline in lab ticks: HOLD is where the lab clock stalls, PEEL0 to PEEL1 is the peel
     * window, END stops the skin and flakes, and LENGTH ends all drawing; TPS turns ticks into
     * seconds.
     */
    static final double TPS     = 20.0;
    /**
     * Top of the skin front's sweep; it is also passed to the shader in the last uniform slot.
     */
    static final double FRONT_REACH = 27.0;
    static final double HOLD    = 30.0;
    static final double PEEL0   = 62.0;
    static final double PEEL1   = 76.0;
    static final double END     = 78.0;
    static final double LENGTH  = 80.0;
    /**
     * Cast values above this stretch the hold, so a cast value of 61 gives a stretch of 10 ticks.
     */
    static final double LAB_STEEL = 51.0;
    static final double RIG     = 0.9375;
    /** Ticks of a cast beyond LAB_STEEL stretch the held pose. */
    static double stretch(HollowArtsClient.Cast cast) { return Math.max(0, cast.value - LAB_STEEL); }
    /** Maps real ticks to lab ticks: the lab clock stalls at HOLD for the stretched span. */
    static double labOf(HollowArtsClient.Cast cast, double g) {
        // With a stretch of 10, g = 25 stays 25, any g from 30 to 40 reads 30, and g = 45 reads
        // 35, so everything after the hold shifts late by the stretch.
        double s = stretch(cast);
        if (g < HOLD) return g;
        return g < HOLD + s ? HOLD : g - s;
    }
    private static final int[] STEEL_GLOW = {0x1A2433, 0x6F8296, 0xCFDBE8, 0xFFFFFF};
    private static final int[] PARRY       = {0xD84800, 0xF07800, 0xFFD800, 0xFFF0C0};

    private final HollowArtsMeshPass.Pool pool = new HollowArtsMeshPass.Pool();

    /**
     * The stretch lengthens the effect by the same ticks the hold was extended; an ended cast is
     * cut to its endLab when that comes earlier.
     */
    @Override public double length(HollowArtsClient.Cast cast) {
        double len = LENGTH + stretch(cast);
        return cast.ended() ? Math.min(len, cast.endLab()) : len;
    }

    /** Position of the skin's spreading front: parked below the body until FLEX,
     *  then sweeping up to FRONT_REACH between SWEEP0 and SWEEP1. */
    static final double FLEX = 11.0, SWEEP0 = 11.0, SWEEP1 = 20.0;
    /**
     * Before FLEX the front sits at -6, below the body; afterwards q eases it from -1 to
     * FRONT_REACH, e.g. t = 15.5 gives q = 0.5, 0.5^0.8 ≈ 0.574 and a front of about 15.1, while t
     * = 20 reaches 27.
     */
    static double front(double t) {
        if (t < FLEX) return -6.0;
        double q = HollowArtsMath.clamp01((t - SWEEP0) / (SWEEP1 - SWEEP0));
        return -1.0 + (FRONT_REACH + 1.0) * Math.pow(q, 0.8);
    }

    /**
     * The divisor 14 equals PEEL1 - PEEL0, so peel runs 0 at tick 62 to 1 at tick 76; t = 69 gives
     * 0.5.
     */
    static double peelOf(double t) { return HollowArtsMath.clamp01((t - PEEL0) / 14.0); }

    /* ── 3D value noise (flake thresholds) ──────────────── */
    static double hh3(double x, double y, double z) {
        // Each coordinate is scaled and wrapped into [0,1), the three are mixed by a cross sum and
        // the product is wrapped again, giving a repeatable value in [0,1) per lattice point.
        double px = x * 0.1031; px -= Math.floor(px);
        double py = y * 0.1031; py -= Math.floor(py);
        double pz = z * 0.1031; pz -= Math.floor(pz);
        double d = px * (py + 31.32) + py * (pz + 31.32) + pz * (px + 31.32);
        px += d; py += d; pz += d;
        double v = (px + py) * pz; return v - Math.floor(v);
    }
    /**
     * Smoothstep weight 3v² − 2v³, flat at 0 and 1, so the interpolated noise has no creases at
     * cell borders.
     */
    private static double s3(double v) { return v * v * (3 - 2 * v); }
    private static double lerp(double a, double b, double t) { return a + (b - a) * t; }
    static double vn3(double x, double y, double z) {
        // Value noise: the eight hashed corners of the unit cell around the point are blended
        // trilinearly with smoothed weights, so the result stays within the range of the corner
        // values.
        double ix = Math.floor(x), iy = Math.floor(y), iz = Math.floor(z);
        double fx = s3(x - ix), fy = s3(y - iy), fz = s3(z - iz);
        double c000 = hh3(ix, iy, iz), c100 = hh3(ix + 1, iy, iz);
        double c010 = hh3(ix, iy + 1, iz), c110 = hh3(ix + 1, iy + 1, iz);
        double c001 = hh3(ix, iy, iz + 1), c101 = hh3(ix + 1, iy, iz + 1);
        double c011 = hh3(ix, iy + 1, iz + 1), c111 = hh3(ix + 1, iy + 1, iz + 1);
        return lerp(lerp(lerp(c000, c100, fx), lerp(c010, c110, fx), fy),
                    lerp(lerp(c001, c101, fx), lerp(c011, c111, fx), fy), fz);
    }
    /** Peel level at which a point comes off: points near the path origin
     *  peel last, with noise breaking up the edge. */
    static double peelThreshold(double d, double[] p) {
        // Near points get a high threshold and peel late: d = 0 gives 0.6 plus up to 0.28 of
        // noise, d = 12 gives 0.32 plus noise, and d of 24 or more gives only 0.04 plus noise.
        return 0.04 + 0.56 * (1 - HollowArtsMath.clamp01(d / 24)) +
                0.28 * vn3(p[0] * 0.38 + 7, p[1] * 0.38 + 7, p[2] * 0.38 + 7);
    }

    /** Steel tones for the skin shader and the flakes, dark to light. */
    private static final int[] TONES = {0x15181E, 0x262B34, 0x3B424E, 0x565F6D,
        0x7A8492, 0xA3ADBA, 0xCFD7E1, 0xF3F7FC};
    /**
     * Linear-light copies of TONES, filled in the static initializer; used for the flake colours
     * and for uniform slots 32 to 63 of the skin.
     */
    private static final double[][] TONES_LIN = new double[TONES.length][];

    @Override public void render(HollowArtsClient.Cast cast, double labTick,
                                 HollowArtsClient.Frame frame, HollowArtsDraw draw) {
        // g is real lab ticks since the cast started, and t is the same time with the hold
        // applied; shapes follow t, while the shader clock follows g.
        double g = labTick - cast.move.labOffset;
        double t = labOf(cast, g);
        if (t >= LENGTH) return;
        double sec = g / TPS;                     // shader time stays real
        Minecraft mc = Minecraft.getInstance();
        // Partial tick used to interpolate the caster's feet, body yaw and the facing-hold lookup
        // between game ticks.
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Entity caster = cast.caster();
        Vec3 feet = cast.casterFeet(partial);
        // Living casters use their interpolated body yaw; any other entity falls back to the yaw
        // stored on the cast.
        float yaw = caster instanceof LivingEntity le
                ? Mth.rotLerp(partial, le.yBodyRotO, le.yBodyRot) : cast.yaw;
        /* A held facing overrides the body yaw. */
        AbilityFacingHold.Facing held =
                mc.level == null ? null : AbilityFacingHold.active(cast.casterId, mc.level.getGameTime() + partial);
        // The hold's weight blends from the body yaw toward the held yaw, so a weight of 1 fully
        // replaces it.
        if (held != null) yaw = Mth.rotLerp(held.weight(), yaw, held.yaw());
        // Sets the draw frame from feet and yaw before anything below is placed with toSpace,
        // right, up or camera.
        draw.inFrame(feet, yaw);
        Vec3 cam = draw.camera();
        /* The captured pose is dropped when its body bone is far from the caster's feet. */
        HollowArtsBodyLayer.Capture capture = HollowArtsBodyLayer.capture(cast.casterId);
        // Bone matrices are camera-relative, so the body bone's origin is compared with feet minus
        // camera; a missing body bone or a gap above 3 blocks discards the capture, which skips
        // skin and flakes and makes fists and sternum use their fallbacks.
        if (capture != null) {
            HollowArtsBodyLayer.BonePose body = capture.bone("bipedBody");
            Vector3f o = body == null ? null
                    : body.matrix().transformPosition(0, 0, 0, new Vector3f());
            Vec3 expect = feet.subtract(cam);
            if (o == null || o.distance((float) expect.x, (float) expect.y,
                    (float) expect.z) > 3f) capture = null;   // stale
        }
        int rgb = cast.rgb;
        // Caster-tinted palette; skin reads entries 3 to 8 from it as two colours.
        double[] pal = HollowArtsStrips.palette(rgb);
        // Each list is submitted with its own strip style at the end of render; every entry is a
        // polyline of 5-double points (position, width, intensity).
        List<double[]> lines = new ArrayList<>();
        List<double[]> haze = new ArrayList<>();
        List<double[]> steel = new ArrayList<>();
        List<double[]> parry = new ArrayList<>();
        double[] camR = draw.right(), camU = draw.up();
        // Skin and flakes are drawn only before END, while strips and sparks may run on to LENGTH.
        boolean skinOn = t < END;

        if (skinOn && capture != null)
            skin(cast, capture, draw, t, sec, g, pal, feet, yaw);

        // C0 is the sternum in frame space; K is the gather point, which equals C0 once the gather
        // phase is over.
        double[] C0 = sternum(capture, draw);
        double[] K = C0;
        // Gather phase, drawn only for the first 12 ticks.
        if (t < 12) {
            /* Gather point: between the fists, drifting to the sternum. */
            double[][] fr = fist(cast, capture, draw, t, true);
            double[][] fl = fist(cast, capture, draw, t, false);
            // Midpoint of the two fists, each pulled back 0.22 along its own axis.
            double[] cross = {(fr[0][0] + fr[1][0] * -0.22 + fl[0][0] + fl[1][0] * -0.22) * 0.5,
                              (fr[0][1] + fr[1][1] * -0.22 + fl[0][1] + fl[1][1] * -0.22) * 0.5,
                              (fr[0][2] + fr[1][2] * -0.22 + fl[0][2] + fl[1][2] * -0.22) * 0.5};
            // K slides from the fists' midpoint to the sternum between ticks 9.3 and 10.8.
            double kk = HollowArtsMath.smooth(9.3, 10.8, t);
            K = new double[]{cross[0] + (C0[0] - cross[0]) * kk, cross[1] + (C0[1] - cross[1]) * kk,
                             cross[2] + (C0[2] - cross[2]) * kk};
            // 26 strands, each with its own hashed launch time, origin and twist.
            int N = 26;   // gathering strands
            for (int i = 0; i < N; i++) {
                // Launch times grow with i from about -0.6 up to about 8, and later strands get
                // shorter lives: dur runs from 2.8 down to 1.7.
                double launch = 8.6 * Math.pow((i + 0.6 * HollowArtsMath.hash(i * 7.1)) / N, 0.8) - 0.6;
                double dur = 2.8 - 1.1 * HollowArtsMath.clamp01(launch / 8.6);
                double q = (t - launch) / dur;
                // q is each strand's progress; it is drawn while 0 < q < 1.3, fading out over the
                // last 0.3.
                if (q <= 0.0 || q >= 1.3) continue;
                // Azimuth advances by a fixed step per strand with a little jitter, spreading the
                // origins around K; el and r0 choose height and radius.
                double az = i * 2.39996 + HollowArtsMath.hash(i * 1.9) * 0.4;
                double el = -1.05 + 1.9 * HollowArtsMath.hash(i * 3.3);
                double r0 = 0.75 + 0.45 * HollowArtsMath.hash(i * 5.7);
                /* Strand origin on a stretched sphere around K. */
                double[] O = {Math.cos(el) * Math.sin(az) * r0, Math.sin(el) * r0 * 1.3,
                              Math.cos(el) * Math.cos(az) * r0};
                // Random sign and strength of the spiral twist, between 0.35 and 0.7 radians over
                // the whole path.
                double twist = (HollowArtsMath.hash(i * 2.9) > 0.5 ? 1 : -1)
                        * (0.35 + 0.35 * HollowArtsMath.hash(i * 9.1));
                // Head and tail positions along the spiral in [0,1]: at q = 0.5 the head is 0.25 ×
                // 1.3 = 0.325 and the tail clamps to 0, so the visible piece is 0.325 long.
                double sh = Math.min(1.0, q * q * (1.6 - 0.6 * q));    // head along the spiral
                double st = Math.max(0.0, Math.min(1.0, sh - 0.42 * (1.0 - 0.4 * q))); // tail
                // Strands shorter than 0.01 of the path are skipped to avoid degenerate strips.
                if (sh - st < 0.01) continue;
                // Early strands are thinner and dimmer, from 0.6 of full tension up to 1 for those
                // launched at tick 8 or later.
                double tension = 0.6 + 0.4 * HollowArtsMath.clamp01(launch / 8.0);
                double fade = 1.0 - HollowArtsMath.smooth(1.0, 1.3, q);
                double[] pts = new double[55], hz = new double[55];
                // Eleven samples from tail to head fill the 55-double arrays (11 × 5).
                for (int k = 0; k <= 10; k++) {
                    double u = st + (sh - st) * (k / 10.0);
                    double kq = k / 10.0;                                 // 0 tail → 1 head
                    double a = twist * u, ca = Math.cos(a), sa = Math.sin(a);
                    // m shrinks the origin's offset to 0 at u = 1, so the head ends exactly on K
                    // while the twist turns it about the vertical axis.
                    double m = Math.pow(1 - u, 1.1);                      // spiral in towards K
                    double[] p = {(O[0] * ca + O[2] * sa) * m + K[0], O[1] * m + K[1],
                                  (-O[0] * sa + O[2] * ca) * m + K[2]};
                    // Width and intensity both grow toward the head, so each strand tapers to a
                    // thin tail.
                    double w = (0.006 + 0.026 * kq * kq) * tension, h = (0.3 + 0.95 * kq) * fade * tension;
                    set(pts, k, p, w, h);
                    /* The haze shares the geometry, wider and fainter. */
                    set(hz, k, p, w * 4.0 + 0.01, h * 0.3);
                }
                lines.add(pts);
                haze.add(hz);
            }
            /* Flickering sparkle at the gather point. */
            double k = HollowArtsMath.smooth(2.0, 9.0, t) * (1.0 - HollowArtsMath.smooth(10.6, 11.4, t));
            if (k > 0.01) {
                int n = 7;
                for (int i = 0; i < n; i++) {
                    // Seven rays in the screen plane, their angles re-rolled three times per tick
                    // through floor(t × 3) to make the flicker.
                    double th = i / (double) n * Math.PI * 2 + HollowArtsMath.hash(i) * 0.5
                            + Math.floor(t * 3.0) * 0.7;
                    double L = (0.05 + 0.08 * HollowArtsMath.vnoise(t * 7 + i * 3)) * k;
                    double[] U = {camR[0] * Math.cos(th) + camU[0] * Math.sin(th),
                                  camR[1] * Math.cos(th) + camU[1] * Math.sin(th),
                                  camR[2] * Math.cos(th) + camU[2] * Math.sin(th)};
                    // Sideways jitter of the sparkle centre along camR, re-hashed eight times per
                    // tick.
                    double j = (HollowArtsMath.hash(Math.floor(t * 8) + i) - 0.5) * 0.012 * k;
                    double[] a = add(K, camR, j);
                    lines.add(line(pt(a, 0.03 * k, 1.25),
                                   pt(add(a, U, L), 0.002, 0.9)));
                }
                // Short wide segment centred on K that acts as a soft halo.
                haze.add(line(pt(add(K, camR, -0.03), 0.24 * k, 0.7 * k),
                              pt(add(K, camR, 0.03), 0.24 * k, 0.7 * k)));
            }
        }
        /* The steel flash at the sternum when the skin sets, with a burst of sparks. */
        double ft = t - FLEX;
        if (ft >= -0.5 && ft < 5.0) {
            // gl rises over the half tick before FLEX, then decays to 0 at ft = 4; for example ft
            // = 2 gives 0.5^1.6 ≈ 0.33.
            double gl = ft < 0 ? HollowArtsMath.smooth(-0.5, 0, ft)
                               : Math.pow(HollowArtsMath.clamp01(1 - ft / 4.0), 1.6);
            double grow = HollowArtsMath.smooth(-0.5, 0.6, ft);
            // Diagonals of the screen plane, used for the two short rays of the star.
            double[] ru = norm(new double[]{camR[0] + camU[0], camR[1] + camU[1], camR[2] + camU[2]});
            double[] rd = norm(new double[]{camR[0] - camU[0], camR[1] - camU[1], camR[2] - camU[2]});
            double[][] rays = {camR, camU, ru, rd};
            double[] lens = {0.75, 0.55, 0.22, 0.22};
            // Four star axes, each drawn in both directions as three-point strips that taper from
            // bright at C0 to thin at the tip.
            for (int r = 0; r < 4; r++) {
                double L = lens[r] * (0.5 + 0.5 * grow) * (0.4 + 0.6 * gl);
                for (int sgn = -1; sgn <= 1; sgn += 2)
                    steel.add(line(pt(C0, 0.05 * gl, 1.3 * gl),
                                   pt(add(C0, rays[r], sgn * L * 0.4), 0.02 * gl, 1.0 * gl),
                                   pt(add(C0, rays[r], sgn * L), 0.002, 0.5 * gl)));
            }
            // Short wide bar at C0 giving the flash a soft core.
            steel.add(line(pt(add(C0, camR, -0.04), 0.26 * gl, 0.45 * gl),
                           pt(add(C0, camR, 0.04), 0.26 * gl, 0.45 * gl)));
            // Sparks start only once the skin sets; a is seconds since FLEX and each of the 22
            // sparks lives 0.14 to 0.26 s.
            if (ft >= 0) {
                double a = ft / 20.0;
                for (int i = 0; i < 22; i++) {
                    double life = 0.14 + 0.12 * HollowArtsMath.hash(i * 4.3);
                    if (a > life) continue;

                    double az = HollowArtsMath.hash(i * 1.7) * Math.PI * 2;
                    double el = (HollowArtsMath.hash(i * 2.3) - 0.35) * 1.4;
                    double[] dir = norm(new double[]{Math.cos(el) * Math.sin(az),
                            Math.sin(el), -Math.abs(Math.cos(el) * Math.cos(az)) * 0.8 - 0.2});
                    double sp = 5.0 + 4.0 * HollowArtsMath.hash(i * 3.1);
                    // Distance eases toward sp/9 and never passes it; sp = 9 caps at 1 block, and
                    // a = 0.1 gives 1 − e^-0.9 ≈ 0.59 blocks.
                    double dist = sp * (1 - Math.exp(-a * 9)) / 9;
                    double[] head = add(C0, dir, 0.08 + dist);
                    double q = a / life, L = 0.08 + 0.2 * (1 - q)
                            * HollowArtsMath.hash(i * 6.7 + 1);
                    steel.add(line(pt(add(head, dir, -L), 0.002, 0.5 * (1 - q)),
                                   pt(add(head, dir, -L * 0.3), 0.022, 1.15 * (1 - q)),
                                   pt(head, 0.002, 0.9 * (1 - q))));
                }
            }
        }

        /* ── Parry flash and sparks at each hit target. ── */
        double[] view = {camR[1] * camU[2] - camR[2] * camU[1],
                         camR[2] * camU[0] - camR[0] * camU[2],
                         camR[0] * camU[1] - camR[1] * camU[0]};
        for (HollowArtsClient.Hit hit : cast.hits()) {
            // age is lab ticks since the hit; each hit is shown for 14 ticks, and a is that age in
            // seconds.
            double age = g - (hit.labTick() - cast.move.labOffset);
            if (age < 0 || age >= 14 || !isFinite(hit.target())) continue;
            double a = age / 20.0;
            double[] C = draw.toSpace(hit.target());
            /* Sparks fly outward from the caster, horizontally. */
            double[] out = {C[0], 0, C[2]}, across;
            out = norm(out);
            if (out[0] == 0 && out[2] == 0) { out[0] = 1; }
            across = new double[]{-out[2], 0, out[0]};
            // Mostly downward direction with some sideways lean, used as the flash's slanted ray
            // and as the sparks' spread axis.
            double[] b = norm(new double[]{across[0] * 0.62, -0.78, across[2] * 0.62});
            // Points back toward the caster; it is applied with -0.3, which adds a push along out.
            double[] motion = {-out[0], -out[1], -out[2]};
            // The flash lasts 0.16 s; at a = 0.08 it is 0.5^1.5 ≈ 0.35.
            double gl = Math.pow(HollowArtsMath.clamp01(1 - a / 0.16), 1.5);
            if (gl > 0.01) {
                double bv = b[0] * view[0] + b[1] * view[1] + b[2] * view[2];
                // b projected into the screen plane so the third ray never points at the camera.
                double[] bp = norm(new double[]{b[0] - view[0] * bv, b[1] - view[1] * bv,
                                                b[2] - view[2] * bv});
                double[][] dirs = {camR, camU, bp};
                double[] lens = {0.42, 0.3, 0.6};
                for (int r = 0; r < 3; r++)
                    for (int sgn = -1; sgn <= 1; sgn += 2) {
                        double len = lens[r];
                        parry.add(line(pt(C, 0.05 * gl, 1.35 * gl),
                                pt(add(C, dirs[r], sgn * len * (0.6 + 0.4 * gl) * 0.35), 0.018 * gl, 1.1 * gl),
                                pt(add(C, dirs[r], sgn * len * (0.6 + 0.4 * gl)), 0.002, 0.6 * gl)));
                    }
                parry.add(line(pt(add(C, camR, -0.03), 0.3 * gl, 0.85 * gl),
                               pt(add(C, camR, 0.03), 0.3 * gl, 0.85 * gl)));
            }
            // 34 sparks per hit, all from fixed hashes of i, so every hit throws the same pattern.
            for (int i = 0; i < 34; i++) {
                /* The first 26 sparks fire at once, the rest trail in one by one. */
                double delay = i < 26 ? 0 : (i - 26) * 0.035;
                double sa = a - delay;
                double life = 0.22 + 0.4 * HollowArtsMath.hash(i * 3.7);
                // Each spark lives 0.22 to 0.62 s after its own start.
                if (sa < 0 || sa > life) continue;
                double along = (HollowArtsMath.hash(i * 1.3) - 0.5) * 2;
                double ko = 0.8 + 1.8 * HollowArtsMath.hash(i * 2.1);    // outward
                double kb = along * (1.5 + 2.2 * HollowArtsMath.hash(i * 5.3)); // sideways spread
                double ku = 0.4 + 1.6 * HollowArtsMath.hash(i * 7.9);    // upward
                // Velocity mixes outward speed, sideways spread along b, a lift of 0.4 to 2 on y,
                // and the push from motion.
                double[] v = {out[0] * ko + b[0] * kb + motion[0] * -0.3,
                              out[1] * ko + b[1] * kb + ku + motion[1] * -0.3,
                              out[2] * ko + b[2] * kb + motion[2] * -0.3};
                double[] p0 = add(C, b, (HollowArtsMath.hash(i * 8.8) - 0.5) * 0.05);
                // The tail is the same path 0.028 s earlier, so each spark draws as a short
                // streak.
                double[] head = spark(p0, v, sa);
                double[] tail = spark(p0, v, Math.max(0, sa - 0.028));
                // Sparks whose head has fallen to frame height 0.01 or below are dropped.
                if (head[1] < 0.01) continue;
                double q = sa / life;
                parry.add(line(pt(tail, 0.004, 0.6 * (1.2 - q)),
                                pt(head, 0.02 * (1 - q * 0.5), 1.25 * (1 - q * 0.85))));
            }
        }

        /* ── The skin peels off as flakes. ── */
        double peel = peelOf(t);
        // Flakes need the peel to have started, the skin still on, and a valid capture.
        if (peel > 0 && skinOn && capture != null) flakes(capture, draw, peel, camR, camU, yaw);

        // The four lists are submitted in a fixed order, each with its own style.
        draw.strips(accentLines(rgb), lines);
        draw.strips(accentHaze(rgb), haze);
        draw.strips(STEEL_LINES, steel);
        draw.strips(PARRY_LINES, parry);
    }

    /**
     * The accent styles are built on each call from the cast colour; the steel and parry styles
     * are fixed and built once.
     */
    private static HollowArtsStrips.Style accentLines(int rgb) {
        return HollowArtsStrips.Style.glow(rgb).soft(1.2).max(3000);
    }

    private static HollowArtsStrips.Style accentHaze(int rgb) {
        return HollowArtsStrips.Style.glow(rgb).soft(2.4).gain(1.1).max(2000);
    }
    private static final HollowArtsStrips.Style STEEL_LINES =
            forStrips(HollowArtsStrips.Style.glow(0xFFFFFF), STEEL_GLOW)
                    .soft(1.0).max(2000);
    private static final HollowArtsStrips.Style PARRY_LINES =
            forStrips(HollowArtsStrips.Style.glow(0xFFFFFF), PARRY)
                    .soft(0.9).gain(2.0).max(2000);

    /* ── the fist transforms ─────────────────── */

    /** A fist as { position, direction }: read off the first captured arm
     *  bone found, otherwise from the cast's procedural fist. */
    private static double[][] fist(HollowArtsClient.Cast cast,
            HollowArtsBodyLayer.Capture capture, HollowArtsDraw draw,
            double t, boolean right) {
        // Arm bones are tried in the listed order and the first one present wins; the fist point
        // is (±1, -9, 0) in pivot-relative pixels and the axis is bone -y.
        if (capture != null) {
            for (String n : right
                    ? new String[]{"rightNormal", "rightSmall", "bipedRightArm"}
                    : new String[]{"leftNormal", "leftSmall", "bipedLeftArm"}) {
                HollowArtsBodyLayer.BonePose bp = capture.bone(n);
                if (bp == null) continue;
                Matrix4f m = local(bp);
                Vector3f p = m.transformPosition(right ? 1f : -1f, -9f, 0f, new Vector3f());
                Vector3f a = m.transformDirection(0, -1, 0, new Vector3f()).normalize();
                Vec3 cam = draw.camera();
                // local() yields camera-relative positions, so the camera is added back before
                // converting into frame space.
                double[] pos = draw.toSpace(cam.add(p.x, p.y, p.z));
                double[] tip = draw.toSpace(cam.add(p.x + a.x, p.y + a.y, p.z + a.z));
                return new double[][]{pos, norm(new double[]{tip[0] - pos[0], tip[1] - pos[1], tip[2] - pos[2]})};
            }
        }
        // Procedural fallback, queried at t plus the move's lab offset and mapped to the world
        // through the cast's frame.
        HollowArtsMath.Fist f = cast.fist(t + cast.move.labOffset, right);
        Vec3 pw = cast.frame().toWorld(f.pos());
        Vec3 aw = cast.frame().dirToWorld(f.axis());
        double[] pos = draw.toSpace(pw);
        double[] tip = draw.toSpace(pw.add(aw));
        return new double[][]{pos, norm(new double[]{tip[0] - pos[0], tip[1] - pos[1], tip[2] - pos[2]})};
    }

    /** The sternum point in bipedBody's local pixel space. */
    private static final double[] STERNUM = {0.0, -3.5, -2.6};
    private static double[] sternum(HollowArtsBodyLayer.Capture capture, HollowArtsDraw draw) {
        HollowArtsBodyLayer.BonePose body = capture == null ? null : capture.bone("bipedBody");
        // Fixed frame-space fallback point, used when there is no capture or no body bone.
        if (body == null) return new double[]{0, 1.201171875, -0.15234375};
        // STERNUM is in pivot-relative pixels, the units local() expects.
        Vector3f w = local(body).transformPosition(
                (float) STERNUM[0], (float) STERNUM[1], (float) STERNUM[2], new Vector3f());
        return draw.toSpace(draw.camera().add(w.x, w.y, w.z));
    }

    /* ── skin-peel flakes ──────────────────────────── */

    /** Per bone: the origin the peel distance is measured from (xyz) and a
     *  distance offset (w). */
    private static double[] path(String bone) {
        // d for a flake is w plus its pixel distance to xyz, so a larger w gives a lower threshold
        // and an earlier peel; legs (w = 9) go before arms (5.6), then the head (4), then the body
        // (0).
        switch (bone) {
            case "bipedBody":
                return new double[]{0.0, -3.5, -2.0, 0.0};
            case "bipedHead":
            case "bipedHeadwear":
                return new double[]{0.0, 0.0, 0.0, 4.0};
            case "bipedRightArm":
            case "rightNormal":
            case "rightSmall":
                return new double[]{1.0, 0.0, 0.0, 5.6};
            case "bipedLeftArm":
            case "leftNormal":
            case "leftSmall":
                return new double[]{-1.0, 0.0, 0.0, 5.6};
            case "bipedRightLeg":
            case "bipedLeftLeg":
                return new double[]{0.0, 0.0, 0.0, 9.0};
            default:
                return new double[]{0.0, 0.0, 0.0, 0.0};
        }
    }

    /**
     * Bone name, pixel position on the face, face normal, peel distance, threshold from
     * peelThreshold, and a per-flake random seed.
     */
    private record Flake(String bone, double[] p, double[] n,
                         double d, double thr, double seed) {}

    /** Flake sources sampled once per model from its cuboid quads, about one
     *  per 8 square pixels, snapped to the pixel grid within the face plane. */
    private final Map<BakedGeoModel, List<Flake>> flakeSources = new IdentityHashMap<>();

    /**
     * Keyed by model identity, so each baked model instance is sampled once and the list is reused
     * every frame.
     */
    private List<Flake> sources(BakedGeoModel model) {
        return flakeSources.computeIfAbsent(model, mdl -> {
            List<Flake> out = new ArrayList<>();
            // Park–Miller generator restarted at seed 1 for each model, so a given model always
            // yields the same flakes; seed × 16807 fits in a long because seed stays below 2^31 −
            // 1.
            long[] seed = {1};
            DoubleSupplier rnd =
                    () -> (seed[0] = seed[0] * 16807 % 2147483647) / 2147483647.0;
            List<GeoBone> order = new ArrayList<>();
            for (GeoBone top : mdl.topLevelBones()) collect(top, order);
            for (GeoBone bone : order) {
                // Headwear is never sampled for flakes.
                if (bone.name().equals("bipedHeadwear")) continue;
                if (!(bone instanceof CuboidGeoBone cuboid)) continue;
                double[] path = path(bone.name());
                for (GeoCube cube : cuboid.cubes) {
                    if (cube.quads() == null) continue;
                    for (GeoQuad quad : cube.quads()) {
                        if (quad == null || quad.vertices().length != 4) continue;
                        double[][] q = new double[4][];
                        for (int k = 0; k < 4; k++) {
                            GeoVertex gv = quad.vertices()[k];
                            // Vertex positions are scaled by 16 and made relative to the bone
                            // pivot, the same pixel space local() maps from.
                            q[k] = new double[]{gv.posX() * 16 - bone.pivotX(),
                                    gv.posY() * 16 - bone.pivotY(), gv.posZ() * 16 - bone.pivotZ()};
                        }
                        double[] n = {quad.normalX(), quad.normalY(), quad.normalZ()};
                        double e1 = dist(q[1], q[0]), e3 = dist(q[3], q[0]);
                        // The quad is treated as a parallelogram on edges 0→1 and 0→3; an 8 × 12
                        // face has area 96 and gets 12 flakes.
                        long count = Math.round(e1 * e3 / 8.0);
                        for (int i = 0; i < count; i++) {
                            double r1 = rnd.getAsDouble(), r2 = rnd.getAsDouble();
                            double[] p = new double[3];
                            for (int a = 0; a < 3; a++)
                                p[a] = q[0][a] + (q[1][a] - q[0][a]) * r1 + (q[3][a] - q[0][a]) * r2;
                            // Snaps to pixel centres within the face plane but keeps the exact
                            // coordinate along the dominant normal axis, so the flake stays on the
                            // face.
                            double[] s = {Math.floor(p[0]) + 0.5, Math.floor(p[1]) + 0.5, Math.floor(p[2]) + 0.5};
                            for (int a = 0; a < 3; a++) if (Math.abs(n[a]) > 0.5) s[a] = p[a];
                            double d = path[3] + dist(s, path);
                            out.add(new Flake(bone.name(), s, n, d, peelThreshold(d, s),
                                    rnd.getAsDouble() * 1000));
                        }
                    }
                }
            }
            return out;
        });
    }

    /**
     * Depth-first pre-order, which fixes the bone order and so the random stream each bone
     * receives.
     */
    private static void collect(GeoBone bone, List<GeoBone> out) {
        out.add(bone);
        for (GeoBone c : bone.children()) collect(c, out);
    }

    private static double dist(double[] a, double[] b) {
        double x = a[0] - b[0], y = a[1] - b[1], z = a[2] - b[2];
        return Math.sqrt(x * x + y * y + z * z);
    }

    private void flakes(HollowArtsBodyLayer.Capture capture, HollowArtsDraw draw,
                        double peel, double[] camR, double[] camU, float yaw) {
        // A capture without a model yields no flakes.
        if (capture.model == null) return;
        double span = 0.7;
        HollowArtsMeshPass pass = null;   // one quad buffer, one draw
        int cards = 0;
        Vec3 cam = draw.camera();
        for (Flake f : sources(capture.model)) {
            // a is how far the peel has passed this flake's threshold, scaled by 0.7; a flake
            // shows while 0 ≤ a ≤ life, with life from 0.6 to 1.1.
            double a = (peel - f.thr()) * span;
            double life = 0.6 + 0.5 * HollowArtsMath.hash(f.seed());
            // Cards are capped at 600 per frame; further flakes are skipped.
            if (a < 0 || a > life || cards >= 600) continue;
            HollowArtsBodyLayer.BonePose bp = capture.bone(f.bone());
            if (bp == null) continue;
            Matrix4f m = local(bp);
            Vector3f pw = m.transformPosition((float) f.p()[0], (float) f.p()[1], (float) f.p()[2], new Vector3f());
            Vector3f nw = m.transformDirection((float) f.n()[0], (float) f.n()[1], (float) f.n()[2], new Vector3f()).normalize();
            double[] P = draw.toSpace(cam.add(pw.x, pw.y, pw.z));
            // The face normal is rotated into the caster's yaw frame so the flake leaves along its
            // face.
            double[] n = HollowArtsMath.dirToFrame(new Vec3(nw.x, nw.y, nw.z), yaw);
            double s = f.seed();
            double kn = 0.35 + 0.45 * HollowArtsMath.hash(s + 1);
            double[] vel = {n[0] * kn + (HollowArtsMath.hash(s + 2) - 0.5) * 0.3,
                            n[1] * kn + 0.25 + 0.4 * HollowArtsMath.hash(s + 3),
                            n[2] * kn + (HollowArtsMath.hash(s + 4) - 0.5) * 0.3};
            double sway = Math.sin(a * 9.0 + s) * 0.05 * a;
            // Starts 0.02 off the surface, drifts along vel, sways sideways and falls under a 2.6
            // a² drop.
            double[] p = {P[0] + n[0] * 0.02 + vel[0] * a + sway,
                          P[1] + n[1] * 0.02 + vel[1] * a - 2.6 * a * a,
                          P[2] + n[2] * 0.02 + vel[2] * a};
            // Flakes that reach the ground stay at height 0.015 instead of sinking.
            if (p[1] < 0.015) p[1] = 0.015;   // rest on the ground
            /* Tumble: how face-on the flake is drives its width and tone. */
            double tumble = s + a * (9 + 10 * HollowArtsMath.hash(s + 5));
            // face is 1 when the flake faces the camera and 0 edge-on; edge-on flakes shrink to
            // 20% width.
            double face = Math.abs(Math.cos(tumble));
            double size = (0.022 + 0.016 * HollowArtsMath.hash(s + 6)) * (1 - 0.3 * a / life);
            double spin = s * 3 + a * 4;
            double kx = size * (0.2 + 0.8 * face);
            double[] ax = {(camR[0] * Math.cos(spin) + camU[0] * Math.sin(spin)) * kx,
                           (camR[1] * Math.cos(spin) + camU[1] * Math.sin(spin)) * kx,
                           (camR[2] * Math.cos(spin) + camU[2] * Math.sin(spin)) * kx};
            // ax and ay are the camera right and up axes turned by spin, giving a rotating card in
            // the screen plane.
            double[] ay = {(camU[0] * Math.cos(spin) - camR[0] * Math.sin(spin)) * size,
                           (camU[1] * Math.cos(spin) - camR[1] * Math.sin(spin)) * size,
                           (camU[2] * Math.cos(spin) - camR[2] * Math.sin(spin)) * size};
            double glint = Math.pow(face, 10);
            // Tone index rises with face and with the sharp glint: face 0 gives tone 1, face 0.5
            // gives 3, and face 1 gives 7.
            int ti = (int) Math.min(TONES.length - 1, Math.floor(1.5 + 3.0 * face + 3.0 * glint));
            double[] c = TONES_LIN[ti];
            // Alpha is full until 45% of the flake's life, then fades to 0.
            double alpha = 1 - HollowArtsMath.smooth(0.45, 1.0, a / life);
            // The pass is taken lazily, so frames with no visible flake take no pass.
            if (pass == null)
                pass = pool.take().setup(null, CARD_FX, null, "HierroCard", 7, 9.0);
            int base = pass.vn;
            // Corners in order around the card, split into two triangles that share corner 0.
            int[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
            for (int[] k : corners) {
                float[] q = draw.toCamera(new double[]{
                        p[0] + ax[0] * k[0] + ay[0] * k[1],
                        p[1] + ax[1] * k[0] + ay[1] * k[1],
                        p[2] + ax[2] * k[0] + ay[2] * k[1]});
                pass.vertex(q[0], q[1], q[2], (float) c[0], (float) c[1], (float) c[2], (float) alpha);
            }
            pass.tri(base, base + 1, base + 2);
            pass.tri(base, base + 2, base + 3);
            cards++;
        }
        if (pass != null) {
            // Fills the card shader's HierroCard uniform block before the single draw.
            pass.uniforms(new float[]{1, 0, 0, 0});
            draw.pass(pass);
        }
    }

    /**
     * Ballistic path with s in seconds: 4.9 s² is half of 9.8 s² for gravity.
     */
    private static double[] spark(double[] p0, double[] v, double s) {
        return new double[]{p0[0] + v[0] * s, p0[1] + v[1] * s - 4.9 * s * s, p0[2] + v[2] * s};
    }

    /* ── the skin shader ─────────── */

    static final VertexFormat SKIN_FORMAT = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("UV0", GpuFormat.RG32_FLOAT)
            .addAttribute("NrmL", GpuFormat.RGB32_FLOAT)       // bone-local face normal
            .addAttribute("LocalPos", GpuFormat.RGB32_FLOAT)   // bone-local position (pixels)
            .addAttribute("FaceCenter", GpuFormat.RGB32_FLOAT) // face centre
            .addAttribute("FaceHalf", GpuFormat.RGB32_FLOAT)   // face half-extent
            .addAttribute("Row0", GpuFormat.RGBA32_FLOAT)      // bone matrix rows
            .addAttribute("Row1", GpuFormat.RGBA32_FLOAT)
            .addAttribute("Row2", GpuFormat.RGBA32_FLOAT)
            .addAttribute("PathO", GpuFormat.RGBA32_FLOAT)     // bone peel path
            .build();
    /**
     * Floats per skin vertex: 3+2+3+3+3+3 plus 4 × 4 for the three matrix rows and PathO, giving
     * 33.
     */
    static final int SKIN_STRIDE = 33;

    static final VertexFormat CARD_FORMAT = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("Color", GpuFormat.RGBA32_FLOAT)
            .build();

    private static final BindGroupLayout SKIN_U = BindGroupLayout.builder()
            .withUniform("HierroSkin", UniformType.UNIFORM_BUFFER)
            .build();
    private static final BindGroupLayout CARD_U = BindGroupLayout.builder()
            .withUniform("HierroCard", UniformType.UNIFORM_BUFFER).build();
    /**
     * Both skin pipelines use the same shader; the glow one adds the GLOW define, runs in the glow
     * phase and has no blend state.
     */
    static final RenderPipeline SKIN_FX = HollowArtsMeshPass.pipeline(
            "hollow_hierro_skin_fx", "hollow_hierro_skin", HollowArtsPass.Phase.FX,
            Optional.of(HollowArtsMeshPass.PREMULTIPLIED), false, 0b1111,
            1f, 2.0f, SKIN_FORMAT, List.of(), BindGroupLayouts.SAMPLER0, SKIN_U);
    static final RenderPipeline SKIN_GLOW = HollowArtsMeshPass.pipeline(
            "hollow_hierro_skin_glow", "hollow_hierro_skin", HollowArtsPass.Phase.GLOW,
            Optional.empty(), false, 0b1111,
            1f, 2.0f, SKIN_FORMAT, List.of("GLOW"), BindGroupLayouts.SAMPLER0, SKIN_U);
    static final RenderPipeline CARD_FX = HollowArtsMeshPass.pipeline(
            "hollow_hierro_card_fx", "hollow_hierro_card", HollowArtsPass.Phase.FX,
            Optional.of(HollowArtsMeshPass.PREMULTIPLIED), false, 0b1111, 0f, 0f,
            CARD_FORMAT, List.of(), CARD_U);
    static {
        // Must run before any frame reads TONES_LIN.
        for (int i = 0; i < TONES.length; i++) TONES_LIN[i] = lin(TONES[i]);
        HollowArtsVfxBatch.registerPipelines(SKIN_FX, SKIN_GLOW, CARD_FX);
        HollowArtsBodyLayer.track(HollowArtsMath.Move.HIERRO);
    }

    /**
     * Splits the packed colour into 0 to 1 channels, red in the high byte, and converts each to
     * linear.
     */
    static double[] lin(int hex) {
        /* sRGB bytes → linear. */
        return new double[]{HollowArtsPixelFx.srgbToLinear(((hex >> 16) & 0xFF) / 255.0),
                HollowArtsPixelFx.srgbToLinear(((hex >> 8) & 0xFF) / 255.0),
                HollowArtsPixelFx.srgbToLinear((hex & 0xFF) / 255.0)};
    }

    /** Applies a four-colour palette to a strip style, each channel passed
     *  through linearToSrgb. */
    static HollowArtsStrips.Style forStrips(HollowArtsStrips.Style style, int[] pal) {
        // Palette entries are read as linear and re-encoded to sRGB per channel; ch counts down
        // from 2, so the shifts rebuild 0xRRGGBB in the same byte order.
        int[] enc = new int[4];
        for (int i = 0; i < 4; i++) {
            int out = 0;
            for (int ch = 2; ch >= 0; ch--) {
                double c = ((pal[i] >> ch * 8) & 0xFF) / 255.0;
                int b = (int) Math.round(Math.max(0.0, Math.min(1.0, HollowArtsPixelFx.linearToSrgb(c))) * 255.0);
                out = out << 8 | b;
            }
            enc[i] = out;
        }
        return style.palette(enc[0], enc[1], enc[2], enc[3]);
    }

    private void skin(HollowArtsClient.Cast cast, HollowArtsBodyLayer.Capture capture, HollowArtsDraw draw,
                      double t, double sec, double g, double[] pal, Vec3 feet, float yaw) {
        // Without a GPU texture for the captured skin, nothing is drawn.
        GpuTextureView tex = HollowArtsSonidoRenderer.texture(capture.texture);
        if (tex == null) return;
        // Texel width defaults to 64 when the texture lookup throws; the Math.max keeps the width
        // at least 1.
        int texW = 64;
        try { texW = Math.max(1, Minecraft.getInstance().getTextureManager()
                .getTexture(capture.texture).getTexture().getWidth(0)); } catch (RuntimeException ignored) { }
        // One pass covers every bone, using both the FX and GLOW pipelines with 33-float vertices.
        HollowArtsMeshPass pass = pool.take().setup(null, SKIN_FX, SKIN_GLOW, "HierroSkin", SKIN_STRIDE, 5.0);
        pass.texture = tex;
        pass.sampler = HollowArtsVfxBatch.nearest();
        float[] v = new float[SKIN_STRIDE];
        for (HollowArtsBodyLayer.BonePose bp : capture.bones) {
            if (!(bp.bone() instanceof CuboidGeoBone cuboid)) continue;
            GeoBone bone = bp.bone();
            /* Quad corners in pivot-relative pixel units, as local() expects. */
            Matrix4f m = local(bp);
            double[] path = path(bone.name());
            for (GeoCube cube : cuboid.cubes) {
                if (cube.quads() == null) continue;
                for (GeoQuad quad : cube.quads()) {
                    if (quad == null || quad.vertices().length != 4) continue;
                    float[][] lp = new float[4][3];
                    // Bounding box of the quad in pivot-relative pixels, giving the face centre
                    // and half-extent for the shader.
                    float[] lo = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
                    float[] hi = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
                    for (int k = 0; k < 4; k++) {
                        GeoVertex gv = quad.vertices()[k];
                        lp[k][0] = gv.posX() * 16 - bone.pivotX();
                        lp[k][1] = gv.posY() * 16 - bone.pivotY();
                        lp[k][2] = gv.posZ() * 16 - bone.pivotZ();
                        for (int a = 0; a < 3; a++) {
                            lo[a] = Math.min(lo[a], lp[k][a]);
                            hi[a] = Math.max(hi[a], lp[k][a]);
                        }
                    }
                    int base = pass.vn;
                    Vector3f w = new Vector3f();
                    for (int k = 0; k < 4; k++) {
                        GeoVertex gv = quad.vertices()[k];
                        // Camera-relative position of the corner, written as the vertex position.
                        m.transformPosition(lp[k][0], lp[k][1], lp[k][2], w);
                        int o = 0;
                        v[o++] = w.x; v[o++] = w.y; v[o++] = w.z;
                        v[o++] = gv.texU(); v[o++] = gv.texV();
                        v[o++] = quad.normalX(); v[o++] = quad.normalY(); v[o++] = quad.normalZ();
                        v[o++] = lp[k][0]; v[o++] = lp[k][1]; v[o++] = lp[k][2];
                        for (int aa = 0; aa < 3; aa++) v[o++] = (lo[aa] + hi[aa]) / 2;
                        for (int aa = 0; aa < 3; aa++) v[o++] = (hi[aa] - lo[aa]) / 2;
                        // Rows 0 to 2 of m, since JOML's mCR is column C and row R, so the shader
                        // can rebuild the bone transform.
                        v[o++] = m.m00(); v[o++] = m.m10(); v[o++] = m.m20(); v[o++] = m.m30();
                        v[o++] = m.m01(); v[o++] = m.m11(); v[o++] = m.m21(); v[o++] = m.m31();
                        v[o++] = m.m02(); v[o++] = m.m12(); v[o++] = m.m22(); v[o++] = m.m32();
                        v[o++] = (float) path[0]; v[o++] = (float) path[1];
                        v[o++] = (float) path[2]; v[o++] = (float) path[3];
                        pass.vertex(v);
                    }
                    pass.tri(base, base + 1, base + 2);
                    pass.tri(base, base + 2, base + 3);
                }
            }
        }
        // Clench builds over ticks 0 to 6 and releases over 9.5 to 11.5.
        double clench = HollowArtsMath.smooth(0, 6, t)
                * (1 - HollowArtsMath.smooth(9.5, 11.5, t));
        /* The latest hit that has happened, camera-relative. */
        double[] hitP = null;
        double hitAge = -1;
        // Keeps the last hit in cast.hits() order that has already started; age is in seconds.
        for (HollowArtsClient.Hit hit : cast.hits()) {
            double age = (g - (hit.labTick() - cast.move.labOffset)) / 20.0;
            if (age < 0 || !isFinite(hit.target())) continue;
            Vec3 c = hit.target().subtract(draw.camera());
            hitP = new double[]{c.x, c.y, c.z};
            hitAge = age;
        }
        // With no hit, the hit point is placed far below so it has no effect near the caster.
        if (hitP == null) hitP = new double[]{0, -9999, 0};
        // 19 vec4 slots: timing and phase values in 0 to 11, the hit in 8, colours, lights and
        // origin in 12 to 31, eight tones in 32 to 63, parry colours in 64 to 71, and constants in
        // 72.
        float[] u = new float[76];
        // Slot 0 holds real seconds, the front height, skin alpha (0.95, fading out over ticks 76
        // to 78) and a 0.3 flash that decays over the 3 ticks after FLEX.
        put(u, 0, sec, front(t), 0.95 * (1 - HollowArtsMath.smooth(76, 78, t)),
            t >= FLEX ? 0.3 * Math.pow(
                HollowArtsMath.clamp01(1 - (t - FLEX) / 3.0), 2) : 0);
        // Slot 4 holds clench strength, a set pulse over ticks 10.6 to 23, a steel phase over
        // ticks 16 to 66, and the peel level.
        put(u, 4, clench * (0.45 + 0.55 * HollowArtsMath.smooth(2.0, 9.0, t)),
            HollowArtsMath.smooth(10.6, 11.4, t) * (1 - HollowArtsMath.smooth(19.0, 23.0, t)),
            HollowArtsMath.smooth(16.0, 24.0, t) * (1 - HollowArtsMath.smooth(62.0, 66.0, t)),
            peelOf(t));
        put(u, 8, hitP[0], hitP[1], hitP[2], hitAge);
        put(u, 12, pal[3], pal[4], pal[5], 1);
        put(u, 16, pal[6], pal[7], pal[8], 1);
        /* Key light and sheen directions, fixed relative to the caster's yaw. */
        Vec3 sun = HollowArtsMath.dirToWorld(0.20, 1.0, -0.7, yaw).normalize();
        put(u, 20, sun.x, sun.y, sun.z, 0);
        Vec3 sheen = HollowArtsMath.dirToWorld(0.55, 1.0, -0.3, yaw).normalize();
        put(u, 24, sheen.x, sheen.y, sheen.z, 0);
        /* Camera-relative feet, plus the skin texture's texel width. */
        Vec3 origin = feet.subtract(draw.camera());
        put(u, 28, origin.x, origin.y, origin.z, 1.0 / texW);
        for (int i = 0; i < 8; i++)
            put(u, 32 + i * 4, TONES_LIN[i][0], TONES_LIN[i][1], TONES_LIN[i][2], 1);
        double[] ph = lin(PARRY[2]);
        double[] pb = lin(PARRY[1]);
        put(u, 64, ph[0], ph[1], ph[2], 1);
        put(u, 68, pb[0], pb[1], pb[2], 1);
        // Also passes FRONT_REACH so the shader can normalize the front height.
        put(u, 72, 0.01171875, FRONT_REACH, 0, 0);
        pass.uniforms(u);
        draw.pass(pass);
    }

    /** A bone's matrix in pivot-relative pixel units: pivot translated in,
     *  then scaled by 1/16. */
    private static Matrix4f local(HollowArtsBodyLayer.BonePose bp) {
        GeoBone b = bp.bone();
        // Multiplies on the right: a pivot-relative pixel point p maps through the bone matrix at
        // (pivot + p) / 16, so (0, -9, 0) lands 9/16 of a block below the pivot.
        return new Matrix4f(bp.matrix())
                .translate(b.pivotX() / 16f, b.pivotY() / 16f, b.pivotZ() / 16f)
                .scale(0.0625f);
    }

    /* ── helpers ────────────────────────────────────────────────────────── */

    private static boolean isFinite(Vec3 v) {
        // Rejects null targets and any NaN or infinite component, so bad hits are skipped.
        return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }

    /** A strip point: position, width, intensity. */
    private static double[] pt(double[] p, double w, double h) {
        return new double[]{p[0], p[1], p[2], w, h};
    }

    private static double[] line(double[]... pts) {
        // Concatenates the 5-double points into one flat polyline, as the strip lists expect.
        double[] out = new double[pts.length * 5];
        for (int i = 0; i < pts.length; i++) System.arraycopy(pts[i], 0, out, i * 5, 5);
        return out;
    }

    private static void set(double[] line, int i, double[] p, double w, double h) {
        line[i * 5] = p[0];
        line[i * 5 + 1] = p[1];
        line[i * 5 + 2] = p[2];
        line[i * 5 + 3] = w;
        line[i * 5 + 4] = h;
    }

    private static double[] add(double[] a, double[] b, double k) {
        return new double[]{a[0] + b[0] * k, a[1] + b[1] * k, a[2] + b[2] * k};
    }

    private static double[] norm(double[] a) {
        double l = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
        // Near-zero vectors are returned unchanged rather than divided by zero; the parry code
        // relies on this to detect a zero horizontal direction.
        if (l < 1e-12) return a;
        return new double[]{a[0] / l, a[1] / l, a[2] / l};
    }

    private static void put(float[] u, int at, double x, double y, double z, double w) {
        // Writes one vec4 into the uniform array at the given offset, using the Sonido renderer's
        // packing.
        HollowArtsSonidoRenderer.put(u, at, x, y, z, w);
    }
}
