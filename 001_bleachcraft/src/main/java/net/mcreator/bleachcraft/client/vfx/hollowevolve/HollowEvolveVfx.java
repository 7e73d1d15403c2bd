/*
 * Builds and draws a timed effect: a charging sphere with smoke shells, ground and dome glows, a
 * shockwave, rings, jets, shards, arcs and spiral trails, all placed by elapsed time u along a 3.2
 * second timeline. The static initializer fixes every ring, jet, shard, arc and streak schedule
 * once from the deterministic hash, so each frame and run lays them out the same. draw() evaluates
 * each piece's envelope at u and hands submit() a callback that writes camera-relative vertices
 * scaled by a shared Root. Geometry comes from carrier(), which bakes and checks each bone once
 * and caches the result in CARRIERS or INVALID until clear() empties both.
 */
package net.mcreator.bleachcraft.client.vfx.hollowevolve;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingBakedClips;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingRender;
import net.mcreator.bleachcraft.client.render.reiatsu.HollowEvolveMaterial;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * The hollow evolution effect: a charging core sphere with smoke shells, ground glow, rings,
 * jets, shards, arcs and trails, all drawn from baked carrier bones through the hollow
 * evolution material and timed along a {@value #LENGTH} second timeline.
 */
public final class HollowEvolveVfx {

    /** Length of the whole effect timeline. */
    public static final double LENGTH = 3.2;

    /** Bounds of the covered phase. */
    public static final double COVERED_FROM = 0.95;
    public static final double COVERED_TO = 1.75;
    /** The mid-charge event. */
    public static final double SWAP = 1.35;

    /** Radius of the effect sphere in carrier units; the draw scale is the sphere radius over this. */
    public static final double UNIT_SPHERE_R = 1.06 * Math.sqrt(2.0);

    /**
     * Same values as COVERED_FROM and COVERED_TO; C1 is also the punch time that starts the burst
     * rings, big jets, shards, dome, shock and arc flash.
     */
    private static final double C0 = 0.95;
    private static final double C1 = 1.75;
    /**
     * About 1.499 carrier units; every radius, jet base and trail start below is a multiple of it.
     */
    private static final double R = UNIT_SPHERE_R;
    private static final double TAU = Math.PI * 2.0;

    // ── Baked carrier ──
    private static final Identifier GEO = Identifier.fromNamespaceAndPath("bleachcraft", "hollow_evolve_vfx");
    /**
     * Package-private; also handed to every ReiatsuSubmitNode built in submit.
     */
    static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/hollow_evolve_vfx.png");
    /**
     * Only this clip is sampled, and only at time 0.0, so carriers are always the undeformed rest
     * shape.
     */
    private static final String CLIP = "rest";
    /**
     * Packed light value written on every vertex, so the effect does not take light from the world
     * around it.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    // ── Submission order ──
    private static final int CORE_ORDER = 100 - 57;
    /**
     * Orders passed to collector.order: the core gets 43, smoke shells 44, every other piece 45.
     */
    private static final int SMOKE_ORDER = 100 - 56;
    private static final int GLOW_ORDER = 100 - 55;

    /**
     * These three values, along with CORE_GLOW, go into every Frame that submit builds, whatever
     * the mode.
     */
    private static final float[] SMOKE = {0.42f, 0.38f, 0.35f};
    private static final float CORE_GLOW = 0.50f;

    /**
     * Four zero core parameters for every piece but the core, whose four slots carry form, out,
     * hot and strain.
     */
    private static final float[] NO_CORE = new float[]{0f, 0f, 0f, 0f};
    /**
     * Default origin and scale for the shader; only the dome and the core pass their real origin
     * and scale.
     */
    private static final float[] ZERO3 = new float[]{0f, 0f, 0f};
    private static final float[] ONE3 = new float[]{1f, 1f, 1f};
    /**
     * A fresh PoseStack's top pose, shared by every node and vertex, because positions are already
     * camera-relative through Root.
     */
    private static final PoseStack.Pose IDENTITY = new PoseStack().last();

    // ── Arcs: 10 tubes of 36 segments × 4 quads ──
    private static final int ARC_COUNT = 10;
    /**
     * arcAlong demands exactly ARC_RADIAL quads in each of the ARC_SEGMENTS segments, so a valid
     * arc carrier holds 144 unique quads.
     */
    private static final int ARC_SEGMENTS = 36;
    private static final int ARC_RADIAL = 4;

    /** Radial sides of the jet cone. */
    private static final int JET_RADIAL = 12;

    /** Whisper-smoke shells: top radius and height per shell, and spin. */
    private static final double[] SMOKE_SHELL_R = {2.30, 3.20};
    private static final double[] SMOKE_SHELL_H = {3.40, 4.20};
    /**
     * Passed as the shader parameter for the matching shell, so the two shells turn opposite ways.
     */
    private static final double[] SMOKE_SPIN = {0.5, -0.35};

    // ── Trails ──
    private static final int TRAIL_SEG = 20;
    private static final int WISPS = 40;
    /**
     * Seconds for one wisp cycle; the trail lengths below are in progress units of a cycle, not
     * seconds.
     */
    private static final double WISP_LIFE = 1.6;
    private static final double WISP_TRAIL = 0.32;
    private static final double STREAK_TRAIL = 0.45;

    /**
     * Validated carriers by bone name; a bone sits in at most one of this map and INVALID.
     */
    private static final Map<String, Carrier> CARRIERS = new HashMap<>();
    /**
     * Bones whose bake did not match the expected shape; carrier() returns null for them without
     * re-baking.
     */
    private static final Set<String> INVALID = new HashSet<>();

    /**
     * Filled once by the static initializer and only read afterwards.
     */
    private static final RingEvent[] RINGS;
    private static final Jet[] JETS;
    private static final Shard[] SHARDS;

    /** A carrier bone's rest quads: positions, UVs, optional normals and optional per-quad facing. */
    record Carrier(float[] pos, float[] uv, float[] normal, float[] facing, int vertices) {}

    /**
     * t0 start time, life duration, reach extra radius as a fraction of R, gain peak strength,
     * flat for horizontal, tilt and yaw in radians, seed for the shader.
     */
    private record RingEvent(double t0, double life, double reach, double gain, boolean flat, double tilt, double yaw,
                             double seed) {}

    /**
     * Direction (dx, dy, dz) is a unit Fibonacci-sphere vector; len and w are multiples of R, life
     * and grow are seconds.
     */
    private record Jet(double dx, double dy, double dz, double t0, double len, double w, double life, double grow,
                       double seed) {}

    /**
     * Unit direction, out as how many extra R it flies, tumble rates in radians per second, and a
     * seed.
     */
    private record Shard(double dx, double dy, double dz, double out, double sx, double sy, double sz, double seed) {}

    /**
     * life in seconds per loop, off a phase offset, a0 start angle, dir ±1 spin, turns, y0 start
     * height in R, rise, out and w in carrier units.
     */
    private record Streak(double life, double off, double a0, double dir, double turns, double y0, double rise,
                          double out, double w) {}

    /**
     * Time each arc lights during the charge, somewhere in SWAP to SWAP + 0.35.
     */
    private static final double[] ARC_ON = new double[ARC_COUNT];
    private static final double[] ARC_SEED = new double[ARC_COUNT];
    private static final Streak[] STREAKS = new Streak[36];

    static {
        // Charge rings every 0.17 s, then a burst of three per step at the punch.
        List<double[]> rings = new ArrayList<>();
        // Eight charge rings, at 0.5, 0.67 … 1.69; even indices lie flat, the rest get a random
        // tilt and yaw. Row layout: t0, life, reach, gain, flat flag, tilt, yaw.
        int i = 0;
        for (double t = 0.5; t < 1.7; t += 0.17) {
            rings.add(new double[]{t, 0.6, 1.0, 0.5, i % 2 == 0 ? 1.0 : 0.0, 0.45 + 0.7 * hash(i + 400),
                    6.283 * hash(i + 420)});
            i++;
        }
        // Burst: six steps 0.035 s apart from C1, three rings each with the first flat, giving 18
        // more and 26 rings in all.
        for (int p = 0; p < 6; p++) {
            for (int j = 0; j < 3; j++) {
                rings.add(new double[]{C1 + p * 0.035, 0.48, 1.2, 1.0, j == 0 ? 1.0 : 0.0,
                        0.4 + 0.9 * hash(p * 3 + j + 440), 6.283 * hash(p * 3 + j + 460)});
            }
        }
        // Converts the rows into records; the flat flag is read as above 0.5 and the seed is drawn
        // from a separate hash offset.
        RINGS = new RingEvent[rings.size()];
        for (int n = 0; n < RINGS.length; n++) {
            double[] e = rings.get(n);
            RINGS[n] = new RingEvent(e[0], e[1], e[2], e[3], e[4] > 0.5, e[5], e[6], hash(n + 300));
        }
        // 36 large jets at the punch, 12 small ones during the charge.
        double[][] big = fib(36, 500);
        double[][] small = fib(12, 600);
        JETS = new Jet[48];
        // Big jets fire within 0.04 s of C1, are 0.8 to 2.4 R long and 0.07 to 0.13 R wide, and
        // live 0.3 s.
        for (int n = 0; n < 36; n++) {
            double[] d = big[n];
            JETS[n] = new Jet(d[0], d[1], d[2], C1 + 0.04 * hash(n + 520), 0.8 + 1.6 * hash(n + 540),
                    0.07 + 0.06 * hash(n + 560), 0.3, 0.07, hash(n + 1200));
        }
        // Small jets start between 1.15 and 1.70 s; the square root of the hash pushes most starts
        // toward the later end.
        for (int n = 0; n < 12; n++) {
            double[] d = small[n];
            JETS[36 + n] = new Jet(d[0], d[1], d[2], 1.15 + 0.55 * Math.sqrt(hash(n + 620)), 0.3 + 0.5 * hash(n + 640),
                    0.05 + 0.03 * hash(n + 660), 0.16, 0.04, hash(36 + n + 1200));
        }
        double[][] sd = fib(16, 700);
        SHARDS = new Shard[16];
        // Shards fly 2.5 to 4.5 R further out and tumble at up to 14 rad/s about each axis.
        for (int n = 0; n < 16; n++) {
            SHARDS[n] = new Shard(sd[n][0], sd[n][1], sd[n][2], 2.5 + 2.0 * hash(n + 720), 14.0 * hash(n + 740),
                    14.0 * hash(n + 760), 14.0 * hash(n + 780), hash(n + 1300));
        }
        for (int n = 0; n < ARC_COUNT; n++) {
            ARC_ON[n] = SWAP + 0.35 * hash(n + 900);
            ARC_SEED[n] = hash(n + 1400);
        }
        // Streaks loop every 0.25 to 0.5 s, spin alternately, and start between -0.6 R and 0.6 R
        // relative to the sphere centre.
        for (int n = 0; n < STREAKS.length; n++) {
            STREAKS[n] = new Streak(0.25 + 0.25 * hash(n + 1000), hash(n + 1020), 6.283 * hash(n + 1040),
                    n % 2 == 1 ? 1.0 : -1.0, 0.5 + 0.6 * hash(n + 1060), -0.6 + 1.2 * hash(n + 1080),
                    1.2 + 1.6 * hash(n + 1100), 1.0 + 1.8 * hash(n + 1120), 0.045 + 0.04 * hash(n + 1140));
        }
    }

    private HollowEvolveVfx() {}

    /**
     * Empties both caches, so the next carrier() call bakes and judges every bone again, including
     * ones marked invalid.
     */
    public static void clear() {
        CARRIERS.clear();
        INVALID.clear();
    }

    /** Smoothstep. */
    private static double sm(double v) {
        double t = Math.clamp(v, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    /** Rise b1→b2, hold, fall b3→b4, smoothstepped at every edge. max(0.001) keeps a zero-width
     *  edge from dividing by zero. */
    private static double env(double u, double b1, double b2, double b3, double b4) {
        // Example: smoke uses env(u, 0.95, 1.45, 1.95, 2.9); at u = 1.2 the rise is sm(0.5) = 0.5
        // and the fall term is still 1, giving 0.5.
        return sm((u - b1) / Math.max(0.001, b2 - b1)) * (1.0 - sm((u - b3) / Math.max(0.001, b4 - b3)));
    }

    /** A single event tent: rising over {@code up} before the apex, gone by {@code down} after. */
    private static double bump(double u, double at, double up, double down) {
        // Reaches 1 exactly at at, is 0 from at - up back and from at + down on. Example: wash at
        // u = SWAP gets 0.55 from the middle bump while the other two are 0.
        return u < at ? sm(1.0 - (at - u) / up) : 1.0 - sm((u - at) / down);
    }

    private static double frac(double x) {
        // Always in [0, 1), negatives included: frac(-0.25) is 0.75.
        return x - Math.floor(x);
    }

    /** Deterministic [0,1) noise — every random pick is seeded through this, nothing global. */
    static double hash(double n) {
        // Pure function of n, so each offset passed in gives the same value on every frame and
        // run.
        return frac(Math.sin(n * 127.1 + 311.7) * 43758.5453);
    }

    /** {@code n} Fibonacci-sphere directions, jittered by a salt — even coverage. */
    static double[][] fib(int n, int salt) {
        double[][] out = new double[n][];
        for (int i = 0; i < n; i++) {
            // Heights step evenly from near +1 to near -1, and i * 2.39996 turns each point about
            // 137.5 degrees, which spreads them evenly; the salted hash adds up to 0.4 rad of
            // jitter.
            double y = 1.0 - 2.0 * (i + 0.5) / n;
            double r = Math.sqrt(1.0 - y * y);
            double a = i * 2.39996 + 0.4 * hash(i + salt);
            double x = Math.cos(a) * r, z = Math.sin(a) * r;
            // r = sqrt(1 - y*y) already makes the length 1 up to rounding; the division
            // renormalizes.
            double l = Math.sqrt(x * x + y * y + z * z);
            out[i] = new double[]{x / l, y / l, z / l};
        }
        return out;
    }

    /** Environment wash: three event bumps, clamped at 0.85. */
    public static float wash(double u) {
        // Zero outside the timeline. Inside, three bumps peak just before the covered phase
        // (0.30), at SWAP (0.55) and at 1.76 (0.85); the 0.85 cap only matters where bumps
        // overlap.
        if (u < 0 || u > LENGTH) {
            return 0f;
        }
        return (float) Math.min(0.85,
                0.30 * bump(u, COVERED_FROM - 0.02, 0.03, 0.20) + 0.55 * bump(u, SWAP, 0.06, 0.28)
                        + 0.85 * bump(u, 1.76, 0.03, 0.20));
    }

    // ══════════════════════════════════════════════════════════════════════
    // The pieces
    // ══════════════════════════════════════════════════════════════════════

    private static DeathdealingBakedClips.Source source(String bone) {
        // The filter keeps only the bone whose name equals the argument exactly; "hollow_evolve_"
        // + bone names the bake.
        return new DeathdealingBakedClips.Source("hollow_evolve_" + bone, GEO, TEXTURE, GEO,
                b -> b.name().equals(bone));
    }

    /** The undeformed rest carrier, keyed by bone. Null until the baker's caches are warm,
     *  and for good for a bone whose shape does not match, so render frames never retry a
     *  carrier already judged wrong. */
    static Carrier carrier(String bone) {
        Carrier c = CARRIERS.get(bone);
        // A cached carrier, or null for a bone already judged invalid, returns without touching
        // the baker.
        if (c != null || INVALID.contains(bone)) {
            return c;
        }
        DeathdealingBakedClips.Baked baked =
                DeathdealingBakedClips.get(source(bone), CLIP, 0.0);
        // Not recorded anywhere, so the next frame asks the baker again.
        if (baked == null) {
            return null;
        }
        // build's null marks the bone invalid for good until clear().
        c = build(bone, baked);
        if (c == null) {
            INVALID.add(bone);
        } else {
            CARRIERS.put(bone, c);
        }
        return c;
    }

    /** Builds a carrier from the baked rest: duplicate quads are dropped, then every quad gets
     *  UVs from its bone's expected shape. Baked UVs above 1 are read as texel units (1/16).
     *  A shape mismatch drops the carrier with a warning. */
    private static Carrier build(String bone, DeathdealingBakedClips.Baked baked) {
        // Fewer than four vertices or no baked steps means not even one quad exists.
        if (baked.vertices() < 4 || baked.steps().length == 0) {
            BleachcraftMod.LOGGER.warn("Hollow evolution VFX: the carrier {} baked empty", bone);
            return null;
        }
        // First step's positions, three floats per vertex; w holds two UV floats per vertex.
        float[] p = baked.steps()[0];
        float[] w = baked.uv();
        double uvDiv = 1.0;
        // One baked u or v above 1.01 among this bake's vertices switches the whole set to texel
        // units; e.g. a u of 8.0 becomes 0.5.
        for (int i = 0; i < Math.min(w.length, baked.vertices() * 2); i++) {
            if (w[i] > 1.01f) {
                uvDiv = 16.0;
                break;
            }
        }
        // Keep one copy of each quad, keyed by its sorted corner positions.
        Set<Long> seen = new HashSet<>();
        List<double[][]> quads = new ArrayList<>();
        // Only arcAlong reads these u values.
        List<double[]> faceU = new ArrayList<>(); // each corner's u coordinate of its quad
        long[] cornerHash = new long[4];
        // q + 3 < vertices skips a trailing partial quad.
        for (int q = 0; q + 3 < baked.vertices(); q += 4) {
            double[][] quad = new double[4][3];
            double[] uu = new double[4];
            for (int c = 0; c < 4; c++) {
                for (int a = 0; a < 3; a++) {
                    quad[c][a] = p[(q + c) * 3 + a];
                }
                cornerHash[c] = mix(mix(mix(Math.round(quad[c][0] * 2000.0))
                        + Math.round(quad[c][1] * 2000.0)) + Math.round(quad[c][2] * 2000.0));
                // When the UV array is shorter than the positions, the corner's u stays 0.
                if ((q + c) * 2 < w.length) {
                    uu[c] = w[(q + c) * 2] / uvDiv;
                }
            }
            // Sorting makes the key independent of corner order and winding, so two copies of one
            // quad with reversed winding collapse into one.
            Arrays.sort(cornerHash);
            long key = mix(mix(mix(cornerHash[0]) + cornerHash[1]) + cornerHash[2]) + cornerHash[3];
            if (seen.add(key)) {
                quads.add(quad);
                faceU.add(uu);
            }
        }
        int n = quads.size();
        boolean sphere = bone.equals("core");
        boolean shard = bone.equals("shard");
        boolean arc = bone.startsWith("arc_");
        // Arcs need every quad's along-tube coordinate first, since those come from comparing all
        // quads of a segment together.
        double[][] along = arc ? arcAlong(quads, faceU) : null;
        if (arc && along == null) {
            BleachcraftMod.LOGGER.warn(
                    "Hollow evolution VFX: the carrier {} does not have the lab's 36 x 4 tube segments; left out",
                    bone);
            return null;
        }
        // Sized by unique quads: 12 position floats and 8 UV floats per quad, in the order kept
        // above.
        float[] pos = new float[n * 12];
        float[] uv = new float[n * 8];
        // Normals exist only for the core and shard carriers, per-quad facing only for the core,
        // which drawCore needs to sort its quads.
        float[] normal = sphere || shard ? new float[n * 12] : null;
        float[] facing = sphere ? new float[n * 3] : null;
        // Scratch UVs reused for every quad; uvs zeroes it each call and arcFits overwrites every
        // entry it reads.
        double[][] uvq = new double[4][2];
        for (int q = 0; q < n; q++) {
            double[][] quad = quads.get(q);
            double cx = 0, cy = 0, cz = 0;
            for (double[] c : quad) {
                cx += c[0] / 4;
                cy += c[1] / 4;
                cz += c[2] / 4;
            }
            // The first quad that fails its shape check drops the whole carrier.
            boolean fits = arc
                    ? arcFits(quad, along[q], uvq)
                    : uvs(bone, quad, cx, cy, cz, uvq);
            if (!fits) {
                BleachcraftMod.LOGGER.warn(
                        "Hollow evolution VFX: the carrier {} does not match the lab's shape (at {}, {}, {}); left out",
                        bone, cx, cy, cz);
                return null;
            }
            for (int c = 0; c < 4; c++) {
                int v = q * 4 + c;
                pos[v * 3] = (float) quad[c][0];
                pos[v * 3 + 1] = (float) quad[c][1];
                pos[v * 3 + 2] = (float) quad[c][2];
                uv[v * 2] = (float) uvq[c][0];
                uv[v * 2 + 1] = (float) uvq[c][1];
                if (normal != null) {
                    // Sphere: the normalized vertex radius. Shard: the unit-cube corner as is.
                    double l = sphere
                            ? Math.sqrt(quad[c][0] * quad[c][0] + quad[c][1] * quad[c][1] + quad[c][2] * quad[c][2])
                            : 1.0;
                    normal[v * 3] = (float) (quad[c][0] / l);
                    normal[v * 3 + 1] = (float) (quad[c][1] / l);
                    normal[v * 3 + 2] = (float) (quad[c][2] / l);
                }
            }
            if (facing != null) {
                // Unit direction of the quad's centre, used by drawCore to tell near quads from
                // far ones.
                double l = Math.sqrt(cx * cx + cy * cy + cz * cz);
                facing[q * 3] = (float) (cx / l);
                facing[q * 3 + 1] = (float) (cy / l);
                facing[q * 3 + 2] = (float) (cz / l);
            }
        }
        return new Carrier(pos, uv, normal, facing, n * 4);
    }

    /** SplitMix64 finalizer, used to hash quad corners. */
    private static long mix(long z) {
        z = (z ^ z >>> 30) * -4658895280553007687L;
        z = (z ^ z >>> 27) * -7723592293110705685L;
        return z ^ z >>> 31;
    }

    /** Wraps an angle into [-π, π). */
    private static double mod(double a) {
        // Example: a = 4 gives 4 - TAU * floor(7.14 / TAU) = 4 - TAU = -2.28.
        return a - TAU * Math.floor((a + Math.PI) / TAU);
    }

    private static double len(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    /** Whether a quad lies on a sphere of radius {@code r} and faces outward along its centre. */
    private static boolean onSphere(double[][] quad, double cx, double cy, double cz, double r, double tol) {
        // Passes when the centre is non-zero and within 2% of r, the quad normal is within about 8
        // degrees of the centre direction either way (|cos| at least 0.99), and every corner is
        // within tol * r of the radius.
        double l = len(cx, cy, cz);
        double[] e1 = sub(quad[1], quad[0]);
        double[] e2 = sub(quad[3], quad[0]);
        double nx = e1[1] * e2[2] - e1[2] * e2[1];
        double ny = e1[2] * e2[0] - e1[0] * e2[2];
        double nz = e1[0] * e2[1] - e1[1] * e2[0];
        double nl = len(nx, ny, nz);
        if (!(l < 1e-06) && !(nl < 1e-12) && !(Math.abs(l - r) > 0.02 * r)
                && !(Math.abs((nx * cx + ny * cy + nz * cz) / (nl * l)) < 0.99)) {
            for (double[] c : quad) {
                if (Math.abs(len(c[0], c[1], c[2]) - r) > tol * r) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /** Checks a quad against its bone's expected shape and writes its UVs. */
    static boolean uvs(String bone, double[][] quad, double cx, double cy, double cz, double[][] out) {
        // Zeroed first, so shapes that write no UVs (core, dome, shard) end with every UV at 0.
        for (double[] o : out) {
            Arrays.fill(o, 0.0);
        }
        switch (bone) {
            case "core" -> {
                // Unit sphere with 3% tolerance; dome is radius 2.4 with centres at or above y =
                // 0.
                return onSphere(quad, cx, cy, cz, 1.0, 0.03);
            }
            case "dome" -> {
                return cy >= 0.0 && onSphere(quad, cx, cy, cz, 2.4, 0.03);
            }
            case "ground", "shock" -> {
                // A flat square, 12 wide at y 0.03 for the ground and 1 wide at y 0.05 for the
                // shock; UVs map x and -z from [-half, half] onto [0, 1], so ground corner (6,
                // 0.03, -6) gets (1, 1).
                double size = bone.equals("ground") ? 12.0 : 1.0;
                double y = bone.equals("ground") ? 0.03 : 0.05;
                double half = size / 2.0;
                for (int k = 0; k < 4; k++) {
                    if (Math.abs(quad[k][1] - y) > 0.01 || Math.abs(quad[k][0]) > half + 0.01
                            || Math.abs(quad[k][2]) > half + 0.01) {
                        return false;
                    }
                    out[k][0] = (quad[k][0] + half) / size;
                    out[k][1] = (half - quad[k][2]) / size;
                }
                return true;
            }
            case "ring" -> {
                // Unit circle in the XZ plane within 0.04. Each corner's angle is unwrapped
                // against the centre's so a quad across the ±π seam keeps close u values: centre
                // 3.1 and corner -3.1 give corner u 0.507, not -0.49.
                double ac = Math.atan2(-cz, cx);
                for (int k = 0; k < 4; k++) {
                    if (Math.abs(Math.hypot(quad[k][0], quad[k][2]) - 1.0) > 0.04 || Math.abs(quad[k][1]) > 0.04) {
                        return false;
                    }
                    out[k][0] = (ac + mod(Math.atan2(-quad[k][2], quad[k][0]) - ac)) / TAU;
                }
                return true;
            }
            case "jet" -> {
                // Unit cone with its apex at y = 1 and base radius 1, tolerance 0.1. (tx, tz) is
                // the tangent at the centre's azimuth, so side says which edge of the facet a
                // corner lies on.
                double ac = Math.atan2(cx, cz);
                double tx = Math.cos(ac), tz = -Math.sin(ac);
                for (int k = 0; k < 4; k++) {
                    double y = quad[k][1];
                    if (y < -0.01 || y > 1.01 || Math.abs(Math.hypot(quad[k][0], quad[k][2]) - (1.0 - y)) > 0.1) {
                        return false;
                    }
                    double side = (quad[k][0] - cx) * tx + (quad[k][2] - cz) * tz >= 0.0 ? 1.0 : -1.0;
                    // u is the facet's centre angle ± π/12 over TAU, so each facet's edges sit 15
                    // degrees either side and v is the height.
                    out[k][0] = (ac + side * Math.PI / JET_RADIAL) / TAU;
                    out[k][1] = y;
                }
                return true;
            }
            case "shard" -> {
                for (double[] c : quad) {
                    if (Math.abs(len(c[0], c[1], c[2]) - 1.0) > 0.01
                            || Math.max(Math.abs(c[0]), Math.max(Math.abs(c[1]), Math.abs(c[2]))) < 0.99) {
                        return false;
                    }
                }
                return true;
            }
            default -> {
                if (!bone.startsWith("smoke_")) {
                    return false;
                }
                // Reads only the single character after "smoke_"; anything outside the shell
                // arrays fails.
                int i = bone.charAt(6) - '0';
                if (i < 0 || i >= SMOKE_SHELL_R.length) {
                    return false;
                }
                // A cone shell widening from r at the top to 1.15 r at the bottom.
                double r = SMOKE_SHELL_R[i];
                double h = SMOKE_SHELL_H[i];
                double ac = Math.atan2(cx, cz);
                if (ac < 0.0) {
                    ac += TAU;
                }
                for (int k = 0; k < 4; k++) {
                    // v runs from the shell bottom at y = -0.2 to its top at y = h - 0.2. Example
                    // shell 0 (r 2.3, h 3.4) at y = 1.5: v = 0.5 and the expected radius is
                    // 2.4725, allowed 3% off.
                    double v = (quad[k][1] + 0.2) / h;
                    double want = r * 1.15 + (r - r * 1.15) * v;
                    if (v < -0.01 || v > 1.01 || Math.abs(Math.hypot(quad[k][0], quad[k][2]) - want) > 0.03 * want) {
                        return false;
                    }
                    // Same seam unwrap as the ring, with the centre angle first brought into [0,
                    // TAU).
                    out[k][0] = (ac + mod(Math.atan2(quad[k][0], quad[k][2]) - ac)) / TAU;
                    out[k][1] = v;
                }
                return true;
            }
        }
    }

    /** The along-tube coordinate of every arc quad corner: the segment comes from the quad's
     *  baked u, the end from the u split if the baked UVs span the segment, else from geometry.
     *  Null unless every one of the 36 segments has exactly 4 quads. */
    private static double[][] arcAlong(List<double[][]> quads, List<double[]> faceU) {
        // Works in three passes: assign segments and sum segment centres, find each corner's end
        // from geometry while voting on whether u runs against the tube, then write (segment +
        // end) / 36.
        int n = quads.size();
        int[] seg = new int[n];
        int[] count = new int[ARC_SEGMENTS];
        double[][] mid = new double[ARC_SEGMENTS][3];
        boolean uvSplit = true;
        for (int q = 0; q < n; q++) {
            double[] fu = faceU.get(q);
            double uc = (fu[0] + fu[1] + fu[2] + fu[3]) / 4.0;
            // Example: mean u 0.1 gives round(3.1) = segment 3.
            int s = (int) Math.round(uc * ARC_SEGMENTS - 0.5);
            if (s < 0 || s >= ARC_SEGMENTS) {
                return null;
            }
            seg[q] = s;
            count[s]++;
            // uvSplit stays true only if every quad spans more than 1/72 in u, half a segment,
            // which means baked u separates a quad's two ends.
            uvSplit &= Math.max(Math.max(fu[0], fu[1]), Math.max(fu[2], fu[3]))
                    - Math.min(Math.min(fu[0], fu[1]), Math.min(fu[2], fu[3])) > 0.013888888888888888;
            for (double[] c : quads.get(q)) {
                for (int a = 0; a < 3; a++) {
                    // Dividing by 16 averages 4 quads times 4 corners, which is right only because
                    // the count check below requires exactly four quads per segment.
                    mid[s][a] += c[a] / 16.0;
                }
            }
        }
        // Any segment with other than four quads rejects the arc, so gaps and extra quads are both
        // refused.
        for (int c : count) {
            if (c != ARC_RADIAL) {
                return null;
            }
        }
        boolean[][] geoEnd = new boolean[n][4];
        int agree = 0, disagree = 0;
        for (int q = 0; q < n; q++) {
            double[][] quad = quads.get(q);
            int s = seg[q];
            // Tube direction runs from this segment's centre to the next; the last segment uses
            // the previous-to-current direction.
            double[] dir = s + 1 < ARC_SEGMENTS ? sub(mid[s + 1], mid[s]) : sub(mid[s], mid[s - 1]);
            double[] a = sub(quad[1], quad[0]);
            double[] b = sub(quad[3], quad[0]);
            double la = len(a[0], a[1], a[2]);
            double lb = len(b[0], b[1], b[2]);
            double ca = la < 1e-09 ? -1.0 : Math.abs(dot(a, dir)) / la;
            double cb = lb < 1e-09 ? -1.0 : Math.abs(dot(b, dir)) / lb;
            // The quad edge most parallel to the tube is its axis, turned to point forward, so
            // corners ahead of the quad centre are the far end.
            double[] axis = ca >= cb ? a : b;
            if (dot(axis, dir) < 0.0) {
                axis = new double[]{-axis[0], -axis[1], -axis[2]};
            }
            double[] c = {(quad[0][0] + quad[1][0] + quad[2][0] + quad[3][0]) / 4.0,
                    (quad[0][1] + quad[1][1] + quad[2][1] + quad[3][1]) / 4.0,
                    (quad[0][2] + quad[1][2] + quad[2][2] + quad[3][2]) / 4.0};
            double[] fu = faceU.get(q);
            double uc = (fu[0] + fu[1] + fu[2] + fu[3]) / 4.0;
            for (int k = 0; k < 4; k++) {
                geoEnd[q][k] = dot(sub(quad[k], c), axis) > 0.0;
                // Counts corners where geometry and u agree on which end is forward; a disagreeing
                // majority means baked u runs against the tube direction.
                if (geoEnd[q][k] == fu[k] > uc) {
                    agree++;
                } else {
                    disagree++;
                }
            }
        }
        boolean mirrored = disagree > agree;
        double[][] out = new double[n][4];
        for (int q = 0; q < n; q++) {
            double[] fu = faceU.get(q);
            double uc = (fu[0] + fu[1] + fu[2] + fu[3]) / 4.0;
            for (int k = 0; k < 4; k++) {
                // With a usable u split, end is "u above the quad mean" flipped by mirrored;
                // otherwise the geometric end. Example: segment 5 far end is 6/36.
                boolean end = uvSplit ? fu[k] > uc != mirrored : geoEnd[q][k];
                out[q][k] = (seg[q] + (end ? 1 : 0)) / (double) ARC_SEGMENTS;
            }
        }
        return out;
    }

    /**
     * Every corner must lie 0.85 to 1.45 from the origin; u is the along-tube coordinate and v is
     * always 0.
     */
    private static boolean arcFits(double[][] quad, double[] along, double[][] out) {
        for (int k = 0; k < 4; k++) {
            double l = len(quad[k][0], quad[k][1], quad[k][2]);
            if (l < 0.85 || l > 1.45) {
                return false;
            }
            out[k][0] = along[k];
            out[k][1] = 0.0;
        }
        return true;
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    // ══════════════════════════════════════════════════════════════════════
    // Submission + drawers
    // ══════════════════════════════════════════════════════════════════════

    /** Camera-relative draw origin and the scale applied to local coordinates. */
    private record Root(double ox, double oy, double oz, double k) {}

    private static int seedBits(double h) {
        // Maps the fraction onto 30 bits, clamped to 0 through 2^30 - 1; 0.5 becomes 0x20000000.
        long bits = Math.round(frac(h) * 0x40000000L);
        return (int) Math.max(0, Math.min(0x3FFFFFFFL, bits));
    }

    private static int alpha255(double a) {
        // Clamped to [0, 1] then scaled: 0.6 becomes 153.
        return (int) Math.round(Math.clamp(a, 0.0, 1.0) * 255.0);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, Root root,
                               double x, double y, double z, float u, float v, int alpha,
                               int seed, float nx, float ny, float nz) {
        // World position is the camera-relative origin plus k times the local point, so every
        // caller works in local carrier units.
        consumer.addVertex(pose, (float) (root.ox + root.k * x), (float) (root.oy + root.k * y),
                        (float) (root.oz + root.k * z))
                .setColor(255, 255, 255, alpha)
                .setUv(u, v)
                .setUv1(seed & 0x7FFF, seed >>> 15)
                .setLight(FULL_BRIGHT)
                .setNormal(nx, ny, nz);
    }

    /** Emits a carrier translated and scaled per axis, with an up normal. */
    private static void emit(VertexConsumer consumer, PoseStack.Pose pose, Root root,
                             Carrier carrier, double px, double py, double pz,
                             double sx, double sy, double sz, int alpha, int seed) {
        // Scales each axis and then translates, with no rotation, so the up normal stays valid.
        float[] p = carrier.pos();
        float[] w = carrier.uv();
        for (int v = 0; v < carrier.vertices(); v++) {
            vertex(consumer, pose, root,
                    px + sx * p[v * 3],
                    py + sy * p[v * 3 + 1],
                    pz + sz * p[v * 3 + 2],
                    w[v * 2], w[v * 2 + 1], alpha, seed,
                    0f, 1f, 0f);
        }
    }

    /** An affine transform list: origin(3) + row-major 3x3(9) + alpha(1) + seed(1) per instance. */
    private static final int INSTANCE = 14;

    private static void emitInstances(VertexConsumer consumer, PoseStack.Pose pose, Root root,
                                      Carrier carrier, double[] instances, int count) {
        // Each instance is origin + M·p with M row-major; normals go out as baked, untransformed,
        // and fall back to up when the carrier has none.
        float[] p = carrier.pos();
        float[] w = carrier.uv();
        float[] n = carrier.normal();
        for (int i = 0; i < count; i++) {
            int o = i * INSTANCE;
            int alpha = alpha255(instances[o + 12]);
            // Slot 13 already holds the seedBits result, which a double stores exactly.
            int seed = (int) instances[o + 13];
            for (int v = 0; v < carrier.vertices(); v++) {
                double x = p[v * 3], y = p[v * 3 + 1], z = p[v * 3 + 2];
                vertex(consumer, pose, root,
                        instances[o] + instances[o + 3] * x + instances[o + 4] * y + instances[o + 5] * z,
                        instances[o + 1] + instances[o + 6] * x + instances[o + 7] * y + instances[o + 8] * z,
                        instances[o + 2] + instances[o + 9] * x + instances[o + 10] * y + instances[o + 11] * z,
                        w[v * 2], w[v * 2 + 1], alpha, seed,
                        n == null ? 0f : n[v * 3],
                        n == null ? 1f : n[v * 3 + 1],
                        n == null ? 0f : n[v * 3 + 2]);
            }
        }
    }

    private static void putInstance(double[] buffer, int i, double px, double py, double pz,
                                    double[] m, double alpha, double seed) {
        // The alpha slot stays a 0..1 strength; emitInstances converts it with alpha255.
        int o = i * INSTANCE;
        buffer[o] = px;
        buffer[o + 1] = py;
        buffer[o + 2] = pz;
        System.arraycopy(m, 0, buffer, o + 3, 9);
        buffer[o + 12] = alpha;
        buffer[o + 13] = seedBits(seed);
    }

    private static double[] mul(double[] a, double[] b) {
        double[] out = new double[9];
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                // Row-major a·b, so for a column vector b applies first and a second.
                out[r * 3 + c] = a[r * 3] * b[c] + a[r * 3 + 1] * b[3 + c] + a[r * 3 + 2] * b[6 + c];
            }
        }
        return out;
    }

    private static double[] rotX(double a) {
        double c = Math.cos(a), s = Math.sin(a);
        return new double[]{1, 0, 0, 0, c, -s, 0, s, c};
    }

    private static double[] rotY(double a) {
        double c = Math.cos(a), s = Math.sin(a);
        return new double[]{c, 0, s, 0, 1, 0, -s, 0, c};
    }

    private static double[] rotZ(double a) {
        double c = Math.cos(a), s = Math.sin(a);
        return new double[]{c, -s, 0, s, c, 0, 0, 0, 1};
    }

    private static double[] scaled(double[] m, double sx, double sy, double sz) {
        // Scales columns, giving m·diag(sx, sy, sz): the local axes are stretched before m rotates
        // them.
        return new double[]{m[0] * sx, m[1] * sy, m[2] * sz, m[3] * sx, m[4] * sy, m[5] * sz,
                m[6] * sx, m[7] * sy, m[8] * sz};
    }

    /** A rotation from up to the direction (shortest arc), laid row-major. */
    private static double[] fromUp(double tx, double ty, double tz) {
        // Quaternion (up × t, 1 + up·t) = (tz, 0, -tx, 1 + ty), normalized, then turned into a
        // matrix; t must be unit length, as every caller's directions are. Example: t = (1, 0, 0)
        // gives -90 degrees about Z, taking up to +X.
        double w = ty + 1.0;
        double qx, qy, qz, qw;
        // When t points almost straight down the quaternion vanishes, so a half turn about Z is
        // used instead.
        if (w < 2.220446049250313e-16) {
            qx = 0;
            qy = 0;
            qz = 1;
            qw = 0;
        } else {
            qx = tz;
            qy = 0;
            qz = -tx;
            qw = w;
        }
        double l = Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
        qx /= l;
        qy /= l;
        qz /= l;
        qw /= l;
        double x2 = qx + qx, y2 = qy + qy, z2 = qz + qz;
        double xx = qx * x2, xy = qx * y2, xz = qx * z2;
        double yy = qy * y2, yz = qy * z2, zz = qz * z2;
        double wx = qw * x2, wy = qw * y2, wz = qw * z2;
        return new double[]{1 - (yy + zz), xy - wz, xz + wy, xy + wz, 1 - (xx + zz), yz - wx,
                xz - wy, yz + wx, 1 - (xx + yy)};
    }

    /** Draws the effect at time {@code u} around {@code feet}, with the core sphere at height
     *  {@code sphereY} and radius {@code sphereR}. */
    public static void draw(SubmitNodeCollector collector, Vec3 camera, Vec3 feet, double u, double sphereY,
                            double sphereR, int rgb, String key) {
        // Nothing draws outside the timeline, for a radius at or below 0.0001 (NaN included
        // through the negated test), or while the shader is inactive.
        if (u < 0 || u > LENGTH || !(sphereR > 0.0001) || !ReiatsuShaderClient.isActive()) {
            return;
        }
        // Example: sphereR 3 gives k of about 2.0, so one carrier unit draws two blocks.
        double k = sphereR / UNIT_SPHERE_R;
        Vec3 o = feet.subtract(camera);
        Root root = new Root(o.x, o.y, o.z, k);
        double distSq = o.lengthSqr();
        // Example: rgb 0xFF8000 gives tint (1, 0.502, 0).
        float[] tint = {(rgb >> 16 & 0xFF) / 255f, (rgb >> 8 & 0xFF) / 255f, (rgb & 0xFF) / 255f};
        float time = (float) u;
        // Camera position in local units.
        double camX = -o.x / k, camY = -o.y / k, camZ = -o.z / k;
        double cy = sphereY / k;
        // charge is 1 until u = 0.93 and 0 from u = 1.05, shutting off streaks and wisps as the
        // covered phase starts.
        double charge = 1.0 - sm((u - C0 + 0.02) / 0.12);
        // The eye is passed relative to the sphere centre, because drawCore sorts quads against a
        // sphere at the origin.
        drawCore(collector, root, u, time, tint, camX, camY - cy, camZ, cy, distSq, key);
        double smoke = 0.75 * env(u, C0, 1.45, 1.95, 2.9);
        if (smoke > 0.005) {
            // Each shell is its own submission with its own batch key and spin parameter.
            for (int i = 0; i < SMOKE_SHELL_R.length; i++) {
                Carrier c = carrier("smoke_" + i);
                if (c != null) {
                    submit(collector,
                            (pose, buffer) -> emit(buffer, pose, root, c, 0, 0, 0, 1, 1, 1, 255, 0),
                            HollowEvolveMaterial.Mode.SMOKE, time, (float) smoke, (float) SMOKE_SPIN[i], tint,
                            ZERO3, ONE3, NO_CORE, distSq, key + "smoke_" + i, SMOKE_ORDER);
                }
            }
        }
        double ground = env(u, 0.0, 0.3, 2.0, 2.7);
        if (ground > 0.005) {
            Carrier c = carrier("ground");
            if (c != null) {
                submit(collector,
                        (pose, buffer) -> emit(buffer, pose, root, c, 0, 0, 0, 1, 1, 1, 255, 0),
                        HollowEvolveMaterial.Mode.GROUND, time, (float) ground, 0f, tint, ZERO3, ONE3, NO_CORE,
                        distSq, key + "ground", GLOW_ORDER);
            }
        }
        double dome = env(u, 1.73, 1.77, 2.0, 2.2);
        if (dome > 0.005) {
            Carrier c = carrier("dome");
            if (c != null) {
                // After C1 the dome spreads over 0.6 s to 3.6 times wide and 2.3 times tall;
                // origin and scale carry the real placement to the shader.
                double sp = sm((u - C1) / 0.6);
                double sh = 1.0 + 2.6 * sp;
                double sv = 1.0 + 1.3 * sp;
                float[] origin = {(float) o.x, (float) o.y, (float) o.z};
                float[] scale = {(float) (k * sh), (float) (k * sv), (float) (k * sh)};
                submit(collector, (pose, buffer) -> emit(buffer, pose, root, c, 0, 0, 0, sh, sv, sh, 255, 0),
                        HollowEvolveMaterial.Mode.DOME, time, (float) dome, (float) sp, tint, origin, scale,
                        NO_CORE, distSq, key + "dome", GLOW_ORDER);
            }
        }
        // shT runs 0 to 1 over the 0.45 s after C1; the shock holds full until shT 0.6 then fades,
        // its 1-wide carrier drawn 14 wide.
        double shT = (u - C1) / 0.45;
        double shock = shT > 0.0 && shT < 1.0 ? 1.0 - sm((shT - 0.6) / 0.4) : 0.0;
        if (shock > 0.005) {
            Carrier c = carrier("shock");
            if (c != null) {
                submit(collector,
                        (pose, buffer) -> emit(buffer, pose, root, c, 0, 0, 0, 14, 14, 14, 255, 0),
                        HollowEvolveMaterial.Mode.SHOCK, time, (float) shock, (float) (0.15 + 0.8 * sm(shT)), tint,
                        ZERO3, ONE3, NO_CORE, distSq, key + "shock", GLOW_ORDER);
            }
        }
        drawRings(collector, root, u, time, tint, cy, distSq, key);
        drawJets(collector, root, u, time, tint, cy, distSq, key);
        drawShards(collector, root, u, time, tint, cy, distSq, key);
        drawArcs(collector, root, u, time, tint, cy, distSq, key);
        // Before C0 the spread shrinks from 1.5 to 1.0 (1.25 at u = 0.475); for later u it grows
        // after C1, though charge is already 0 by then.
        double streaks = u >= 0.05 ? charge : 0.0;
        if (streaks > 0.005) {
            double spread = u < C0 ? 1.5 - 0.5 * sm(u / C0) : 1.0 + 1.4 * sm((u - C1) / 0.3);
            submit(collector,
                    (pose, buffer) -> drawTrails(buffer, pose, root, false, u, cy, spread, camX, camY, camZ),
                    HollowEvolveMaterial.Mode.STREAK, time, (float) streaks, 0f, tint, ZERO3, ONE3, NO_CORE,
                    distSq, key + "streaks", GLOW_ORDER);
        }
        // Wisps start at u = 0.3 at half the streaks' strength.
        double wisps = u >= 0.3 ? 0.5 * charge : 0.0;
        if (wisps > 0.005) {
            submit(collector, (pose, buffer) -> drawTrails(buffer, pose, root, true, u, cy, 1.0, camX, camY, camZ),
                    HollowEvolveMaterial.Mode.WISP, time, (float) wisps, 0f, tint, ZERO3, ONE3, NO_CORE, distSq,
                    key + "wisps", GLOW_ORDER);
        }
    }

    private static void submit(SubmitNodeCollector collector, BiConsumer<PoseStack.Pose, VertexConsumer> geometry,
                               HollowEvolveMaterial.Mode mode, float time, float k, float param, float[] tint,
                               float[] origin, float[] scale, float[] core, double distSq, String batchKey,
                               int order) {
        // Every piece gets the same smoke colour, glow and core-glow constants; mode, strength k
        // and param differ.
        HollowEvolveMaterial.Frame frame = new HollowEvolveMaterial.Frame(mode, time, k, param, tint, origin, scale,
                core, SMOKE, 1f, 1f, CORE_GLOW);
        HollowEvolveMaterial material = new HollowEvolveMaterial(geometry, frame);
        // batchKey adds the piece's suffix to the caller's key, so different pieces and different
        // effects do not share a batch.
        collector.order(order)
                .submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
                        new ReiatsuSubmitNode(IDENTITY, TEXTURE, DeathdealingRender.state(tint),
                                ReiatsuRenderContext.WORLD, material, distSq, batchKey));
    }

    /** The core sphere. Seen from outside, the far quads go first and the near ones after. */
    private static void drawCore(SubmitNodeCollector collector, Root root, double u, float time, float[] tint,
                                 double ex, double ey, double ez, double cy, double distSq, String key) {
        // form grows from u = 0.42 to 0.92 and out from C1 to 1.95; the core is skipped before it
        // forms or once it has fully gone.
        double form = sm((u - 0.42) / 0.5);
        double out = sm((u - C1) / 0.2);
        if (!(form > 0.001) || !(out < 0.999)) {
            return;
        }
        Carrier c = carrier("core");
        if (c == null) {
            return;
        }
        // Strain ramps from 1.1 s up to C1, then falls as the core goes out; hot adds flashes at
        // C0 and SWAP and a ramp from 1.6 s.
        double strain = u < C1 ? sm((u - 1.1) / 0.6) : 1.0 - out;
        double hot = 0.35 * bump(u, C0, 0.05, 0.3) + 0.4 * bump(u, SWAP, 0.08, 0.3) + 0.6 * sm((u - 1.6) / 0.15);
        // The sphere starts at 0.85 R and reaches R as form completes.
        double rc = R * (0.85 + 0.15 * form);
        boolean outside = ex * ex + ey * ey + ez * ez > rc * rc;
        float[] origin = {(float) root.ox, (float) (root.oy + root.k * cy), (float) root.oz};
        float s = (float) (root.k * rc);
        float[] scale = {s, s, s};
        float[] core = {(float) form, (float) out, (float) hot, (float) strain};
        submit(collector, (pose, buffer) -> {
            float[] pos = c.pos();
            float[] nrm = c.normal();
            float[] facing = c.facing();
            int quads = c.vertices() / 4;
            // From outside, pass 0 draws quads whose centre direction dotted with the eye is at
            // most rc (turned away) and pass 1 the rest, so far quads come first. From inside only
            // pass 1 runs and every quad is drawn once.
            for (int pass = outside ? 0 : 1; pass < 2; pass++) {
                for (int q = 0; q < quads; q++) {
                    if (!outside || (facing[q * 3] * ex + facing[q * 3 + 1] * ey + facing[q * 3 + 2] * ez > rc)
                            == (pass == 1)) {
                        for (int v = q * 4; v < q * 4 + 4; v++) {
                            vertex(buffer, pose, root, rc * pos[v * 3], cy + rc * pos[v * 3 + 1],
                                    rc * pos[v * 3 + 2], 0f, 0f, 255, 0, nrm[v * 3], nrm[v * 3 + 1],
                                    nrm[v * 3 + 2]);
                        }
                    }
                }
            }
        }, HollowEvolveMaterial.Mode.CORE, time, 1f, 0f, tint, origin, scale, core, distSq, key + "core", CORE_ORDER);
    }

    private static void drawRings(SubmitNodeCollector collector, Root root, double u, float time, float[] tint,
                                  double cy, double distSq, String key) {
        // Instances are worked out before the carrier lookup, so no bake is tried while no ring is
        // alive.
        double[] inst = new double[RINGS.length * INSTANCE];
        int n = 0;
        for (RingEvent e : RINGS) {
            double w = (u - e.t0()) / e.life();
            // Strength rises over the first 6% of life and fades from 45% to the end. Example: w =
            // 0.5 gives gain × 0.977.
            double kr = w > 0.0 && w < 1.0 ? e.gain() * sm(w / 0.06) * (1.0 - sm((w - 0.45) / 0.55)) : 0.0;
            if (!(kr <= 0.005)) {
                // Ease-out growth from R to R × (1 + reach): at w = 0.5 with reach 1 the radius is
                // about 1.67 R.
                double rr = R * (1.0 + e.reach() * (1.0 - Math.pow(1.0 - w, 1.6)));
                double[] m = e.flat() ? new double[]{1, 0, 0, 0, 1, 0, 0, 0, 1}
                        : mul(rotY(e.yaw()), rotX(e.tilt()));
                putInstance(inst, n++, 0, cy, 0, scaled(m, rr, rr, rr), kr, e.seed());
            }
        }
        if (n == 0) {
            return;
        }
        Carrier c = carrier("ring");
        if (c == null) {
            return;
        }
        // Final copy so the lambda can capture the count.
        int count = n;
        submit(collector, (pose, buffer) -> emitInstances(buffer, pose, root, c, inst, count),
                HollowEvolveMaterial.Mode.RING, time, 1f, 0f, tint, ZERO3, ONE3, NO_CORE, distSq, key + "rings",
                GLOW_ORDER);
    }

    private static void drawJets(SubmitNodeCollector collector, Root root, double u, float time, float[] tint,
                                 double cy, double distSq, String key) {
        double[] inst = new double[JETS.length * INSTANCE];
        int n = 0;
        for (Jet j : JETS) {
            double a = u - j.t0();
            // Full for the first 35% of life, then fading to 0. Example: a big jet at a = 0.15 has
            // strength 0.859.
            double kj = a > 0.0 && a < j.life() ? 1.0 - sm((a - j.life() * 0.35) / (j.life() * 0.65)) : 0.0;
            if (!(kj <= 0.005)) {
                // Length grows over grow seconds and stretches 30% more by the end, while width
                // narrows to 40%.
                double length = R * j.len() * sm(a / j.grow()) * (1.0 + 0.3 * a / j.life());
                double wid = R * j.w() * (1.0 - 0.6 * a / j.life());
                double[] m = scaled(fromUp(j.dx(), j.dy(), j.dz()), wid, length, wid);
                // The base sits at 0.97 R along the jet's direction, just inside the sphere's
                // surface.
                putInstance(inst, n++, j.dx() * R * 0.97, cy + j.dy() * R * 0.97, j.dz() * R * 0.97, m, kj, j.seed());
            }
        }
        if (n == 0) {
            return;
        }
        Carrier c = carrier("jet");
        if (c == null) {
            return;
        }
        int count = n;
        submit(collector, (pose, buffer) -> emitInstances(buffer, pose, root, c, inst, count),
                HollowEvolveMaterial.Mode.JET, time, 1f, 0f, tint, ZERO3, ONE3, NO_CORE, distSq, key + "jets",
                GLOW_ORDER);
    }

    private static void drawShards(SubmitNodeCollector collector, Root root, double u, float time, float[] tint,
                                   double cy, double distSq, String key) {
        double a = u - C1;
        // Shards live for 0.35 s after C1 and fade over the last 0.15 s.
        double ks = a > 0.0 && a < 0.35 ? 1.0 - sm((a - 0.2) / 0.15) : 0.0;
        if (ks <= 0.005) {
            return;
        }
        Carrier c = carrier("shard");
        if (c == null) {
            return;
        }
        double[] inst = new double[SHARDS.length * INSTANCE];
        int n = 0;
        for (Shard s : SHARDS) {
            // Distance eases out as 1 - exp(-7a): at a = 0.1 a shard has covered about half of its
            // out.
            double reach = R * (1.0 + s.out() * (1.0 - Math.exp(-a * 7.0)));
            // The tumble rotations apply in the shard's own frame before it is turned to its
            // direction; the shard is 0.05 R thick and 0.2 R long.
            double[] m = scaled(mul(mul(fromUp(s.dx(), s.dy(), s.dz()), rotX(s.sx() * a)), rotZ(s.sz() * a)),
                    R * 0.05, R * 0.2, R * 0.05);
            putInstance(inst, n++, s.dx() * reach, cy + s.dy() * reach, s.dz() * reach, m, ks, s.seed());
        }
        int count = n;
        submit(collector, (pose, buffer) -> emitInstances(buffer, pose, root, c, inst, count),
                HollowEvolveMaterial.Mode.SHARD, time, 1f, 0f, tint, ZERO3, ONE3, NO_CORE, distSq, key + "shards",
                GLOW_ORDER);
    }

    private static void drawArcs(SubmitNodeCollector collector, Root root, double u, float time, float[] tint,
                                 double cy, double distSq, String key) {
        // During the flash, C1 to 1.9, every arc is at full strength; before C1 each arc shows at
        // 0.6 from its ARC_ON time.
        boolean flash = u >= C1 && u < 1.9;
        Carrier[] arcs = new Carrier[ARC_COUNT];
        double[] strength = new double[ARC_COUNT];
        boolean any = false;
        for (int i = 0; i < ARC_COUNT; i++) {
            strength[i] = flash ? 1.0 : u >= ARC_ON[i] && u < C1 ? 0.6 : 0.0;
            if (strength[i] > 0.005) {
                // Carriers are fetched only for lit arcs; any records whether at least one of them
                // is available.
                arcs[i] = carrier("arc_" + i);
                any |= arcs[i] != null;
            }
        }
        if (!any) {
            return;
        }
        // In the flash the arcs grow by 0.6 R every 0.15 s, reaching about 1.6 R at u = 1.9.
        double s = R * (flash ? 1.0 + 0.6 * (u - C1) / 0.15 : 1.0);
        submit(collector, (pose, buffer) -> {
            for (int i = 0; i < ARC_COUNT; i++) {
                if (arcs[i] != null) {
                    emit(buffer, pose, root, arcs[i], 0, cy, 0, s, s, s, alpha255(strength[i]),
                            seedBits(ARC_SEED[i]));
                }
            }
        }, HollowEvolveMaterial.Mode.ARC, time, 1f, 0f, tint, ZERO3, ONE3, NO_CORE, distSq, key + "arcs",
                GLOW_ORDER);
    }

    /** A point on a streak's spiral at progress {@code p}. */
    private static void streakAt(Streak s, double p, double cy, double spread, double[] out, int at) {
        // Negative progress clamps to 0, so a young streak's tail piles up at its start point.
        double q = Math.max(0.0, p);
        double a = s.a0() + s.dir() * q * s.turns() * 6.283;
        // Radius starts at 1.08 R and moves out with progress, all times spread; height starts y0
        // R from the sphere centre and rises.
        double r = (R * 1.08 + q * s.out()) * spread;
        double y = cy + s.y0() * R + q * s.rise();
        out[at] = Math.cos(a) * r;
        out[at + 1] = y;
        out[at + 2] = Math.sin(a) * r;
    }

    /** A point on wisp {@code i}'s rising spiral at progress {@code p}. */
    private static void wispAt(int i, double p, double[] out, int at) {
        // Every wisp parameter is a fraction of the golden-ratio value s, so each wisp differs.
        // Wisps are placed from the feet, not the sphere centre.
        double s = i * 0.6180339887 % 1.0;
        double a0 = s * 47.0;
        double dir = i % 2 == 1 ? 1.0 : -1.0;
        double a = a0 + dir * p * (2.2 + frac(s * 7.3) * 1.6) + 0.35 * Math.sin(p * 7.0 + s * 21.0);
        double r = 0.55 + frac(s * 13.7) * 0.9 + p * (1.6 + frac(s * 3.1) * 2.6) + 0.18 * Math.sin(p * 9.0 + s * 31.0);
        double y = 0.1 + frac(s * 5.9) * 1.6 + p * (1.4 + frac(s * 9.7) * 2.6) + 0.15 * Math.sin(p * 11.0 + s * 13.0);
        out[at] = Math.cos(a) * r;
        out[at + 1] = y;
        out[at + 2] = Math.sin(a) * r;
    }

    /** Camera-facing ribbons along the streak or wisp paths, widening toward the head. */
    private static void drawTrails(VertexConsumer buffer, PoseStack.Pose pose, Root root, boolean wisp, double u,
                                   double cy, double spread, double camX, double camY, double camZ) {
        int seg = TRAIL_SEG;
        int trails = wisp ? WISPS : STREAKS.length;
        // Scratch arrays reused for every trail; each is fully rewritten before it is read.
        double[] pts = new double[(seg + 1) * 3];
        double[] left = new double[(seg + 1) * 3];
        double[] right = new double[(seg + 1) * 3];
        for (int w = 0; w < trails; w++) {
            double p;
            boolean on;
            double width;
            double trail;
            if (wisp) {
                // Each wisp loops every WISP_LIFE seconds with its own offset; near the wrap,
                // where the trail would jump back to the start, it is hidden.
                p = frac(u / WISP_LIFE + w * 0.381966 % 1.0);
                on = p > 0.04 && p < 0.96;
                width = 0.07 + 0.09 * frac(w * 0.31);
                trail = WISP_TRAIL;
            } else {
                Streak s = STREAKS[w];
                p = frac(u / s.life() + s.off());
                on = p > 0.03 && p < 0.95;
                width = s.w();
                trail = STREAK_TRAIL;
            }
            if (!on) {
                continue;
            }
            int seed = seedBits(frac(w * 0.754877));
            for (int j = 0; j <= seg; j++) {
                // Samples run from p - trail at the tail to p at the head.
                double at = p - trail * (1.0 - (double) j / seg);
                if (wisp) {
                    wispAt(w, at, pts, j * 3);
                } else {
                    streakAt(STREAKS[w], at, cy, spread, pts, j * 3);
                }
            }
            for (int j = 0; j <= seg; j++) {
                // Central difference along the trail; the two ends use one-sided differences.
                int a = Math.min(seg, j + 1) * 3;
                int b = Math.max(0, j - 1) * 3;
                int c = j * 3;
                double tx = pts[a] - pts[b], ty = pts[a + 1] - pts[b + 1], tz = pts[a + 2] - pts[b + 2];
                double vx = camX - pts[c], vy = camY - pts[c + 1], vz = camZ - pts[c + 2];
                // Side vector is the tangent crossed with the view direction, so each ribbon faces
                // the camera.
                double sx = ty * vz - tz * vy;
                double sy = tz * vx - tx * vz;
                double sz = tx * vy - ty * vx;
                double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
                // Width tapers from 0.4 × width at the tail to full width at the head; a near-zero
                // side vector gives zero width, as when clamped tail points coincide.
                double f = sl > 1e-06 ? width * (0.4 + 0.6 * j / seg) / sl : 0.0;
                sx *= f;
                sy *= f;
                sz *= f;
                left[c] = pts[c] - sx;
                left[c + 1] = pts[c + 1] - sy;
                left[c + 2] = pts[c + 2] - sz;
                right[c] = pts[c] + sx;
                right[c + 1] = pts[c + 1] + sy;
                right[c + 2] = pts[c + 2] + sz;
            }
            for (int j = 0; j < seg; j++) {
                // u runs 0 to 1 from tail to head, v is 0 on the left edge and 1 on the right;
                // alpha is fixed and strength comes through the Frame.
                float u0 = (float) j / seg;
                float u1 = (float) (j + 1) / seg;
                int c0 = j * 3;
                int c1 = (j + 1) * 3;
                vertex(buffer, pose, root, left[c0], left[c0 + 1], left[c0 + 2], u0, 0f, 255, seed, 0f, 1f, 0f);
                vertex(buffer, pose, root, right[c0], right[c0 + 1], right[c0 + 2], u0, 1f, 255, seed, 0f, 1f, 0f);
                vertex(buffer, pose, root, right[c1], right[c1 + 1], right[c1 + 2], u1, 1f, 255, seed, 0f, 1f, 0f);
                vertex(buffer, pose, root, left[c1], left[c1 + 1], left[c1 + 2], u1, 0f, 255, seed, 0f, 1f, 0f);
            }
        }
    }
}
