package net.mcreator.bleachcraft.client.souls;

import java.util.List;

import net.mcreator.bleachcraft.souls.SoulItemTier;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The geometry of a souls item: for each {@link SoulItemTier}, a list of solid core
 * {@link SoulsCubes.Cube}s and a list of glow shells around them, animated over time.
 */
public final class SoulItemLook {

    /**
     * The palette below is packed 0xRRGGBB with no alpha; callers add alpha through
     * SoulsCubes.argb or by or-ing 0xFF000000 before scaling.
     */
    static final int PALE_CORE = 0xE2FCFF;

    static final int PALE_GLOW = 0x86E9FF;
    static final int TEAL_CORE = 0x5AA7B0;
    static final int TEAL_GLOW = 0x1F6F7A;
    static final int SMOKE = 0x3B4B50;
    static final int SPECK = 0x0A1214;
    static final int GREEN_CORE = 0x9DFFC6;
    static final int GREEN_GLOW = 0x3FE0A0;
    static final int PILL_WHITE = 0xEEF6FF;
    static final int CRACK = 0xFFF6C8;
    static final int VIOLET_CORE = 0x1C0F30;
    static final int VIOLET_GLOW = 0x7A48C0;
    static final int GOLD_CORE = 0xFFF6D6;
    static final int GOLD_GLOW = 0xFFC23D;

    private SoulItemLook() {
    }

    /** Base edge length per tier, before scaling. */
    public static float size(SoulItemTier tier) {
        // The switch is exhaustive over SoulItemTier, so a new tier fails to compile until it gets
        // a size here and a case in build.
        return switch (tier) {
            case PLUS_SOUL -> 0.24f;
            case WEAK_HOLLOW_SOUL -> 0.28f;
            case BUNDLE_OF_SOULS -> 0.20f;
            case DENSELY_PACKED_SOULS -> 0.36f;
            case MODIFIED_SOUL, HYPER_MODIFIED_SOUL -> 0.20f;
            case SHADOW_SOUL -> 0.24f;
            case SLIVER_OF_REIO -> 0.12f;
            case FRAGMENT_OF_REIO -> 0.40f;
        };
    }

    /** Append the tier's cubes for time {@code t} (seconds) at {@code at}. */
    public static void build(
            SoulItemTier tier, Vector3f at, float scale, double t, float squeeze,
            List<SoulsCubes.Cube> cores, List<SoulsCubes.Cube> glows) {
        // Squeezing shrinks the whole shape (down to a quarter at full squeeze).
        float k = scale * (1f - 0.75f * squeeze);
        // Worked example: a plus soul in the item renderer at no squeeze is 0.24 * 1.9 = 0.456
        // edge; at full squeeze k is a quarter, so 0.114.
        float s = size(tier) * k;
        // Yaw turns 1.2 rad per second while the tilt wobbles between 17 and 33 degrees; every
        // tier that takes spin shares this motion.
        Quaternionf spin = new Quaternionf().rotateY((float) (t * 1.2))
                .rotateX((float) Math.toRadians(25 + 8 * Math.sin(t * 1.3)));

        switch (tier) {
            case PLUS_SOUL -> {
                // A pale cube with a single orbiting satellite.
                cube(cores, glows, at, s, spin, PALE_CORE, PALE_GLOW, 0.8f);
                // One satellite at radius 2.4 half-edges, so it orbits just outside the glow
                // shells.
                satellites(cores, glows, at, s, t, 1, 2.4, 0.28f, PALE_CORE, PALE_GLOW);
            }
            case WEAK_HOLLOW_SOUL -> {
                // A dim teal cube with a dark speck on one face.
                cube(cores, glows, at, s, spin, TEAL_CORE, TEAL_GLOW, 0.55f);
                // The speck sits just past the front face (-0.52 of the edge against a 0.5 half)
                // so it is not hidden inside the cube.
                Vector3f speck = spin.transform(new Vector3f(0f, 0.08f * s, -0.52f * s)).add(at);
                cores.add(SoulsCubes.Cube.of(speck, 0.14f * s, spin, SoulsCubes.argb(1f, SPECK)));
                // A wisp of smoke rising out of it.
                for (int i = 0; i < 3; i++) {
                    // Each puff loops from 0 to 1 once every 1/0.6 seconds; the i/3 offsets keep
                    // the three puffs evenly spaced along the rise.
                    double u = (t * 0.6 + i / 3.0) % 1.0;
                    Vector3f p = new Vector3f(at).add(
                            (float) (Math.sin(i * 2.1 + t) * 0.18 * s),
                            (float) (0.4 * s + u * 1.6 * s),
                            (float) (Math.cos(i * 2.1) * 0.12 * s));
                    // Puffs rise 1.6 edges, shrinking to half size and fading to black; u stays in
                    // [0,1) for t >= 0, so the scale factor never goes negative.
                    glows.add(SoulsCubes.Cube.of(p, (float) (0.18 * s * (1 - u * 0.5)),
                            spin, SoulsCubes.scaleRgb(0xFF3B4B50, (float) (1 - u))));
                }
            }
            case BUNDLE_OF_SOULS -> {
                // A tight cluster of four pale cubes circling the centre.
                for (int i = 0; i < 4; i++) {
                    // The four cubes sit a quarter turn apart; alternating heights keep the
                    // cluster from looking flat.
                    double a = t * 0.9 + i * Math.PI / 2;
                    Vector3f p = new Vector3f(
                            (float) (Math.cos(a) * 0.42 * s),
                            (float) ((i % 2 == 0 ? 0.25 : -0.20) * s),
                            (float) (Math.sin(a) * 0.42 * s)).add(at);
                    Quaternionf r = new Quaternionf().rotateXYZ(
                            (float) a, (float) a * 0.7f, 0.3f);
                    // The first cube is slightly larger so the cluster does not look perfectly
                    // regular.
                    cube(cores, glows, p, s * (i == 0 ? 0.95f : 0.80f), r, 0xB0F8FF, 0x31D4F0, 0.9f);
                }
            }
            case DENSELY_PACKED_SOULS -> {
                // A larger, brighter cube with a loose shell of cubes.
                cube(cores, glows, at, s, spin, 0xF0FEFF, 0x31D4F0, 1.3f);
                // Four satellites orbit faster (t * 1.8) and closer (1.6) than the plus soul's
                // one.
                satellites(cores, glows, at, s * 0.8f, t * 1.8, 4, 1.6, 0.20f,
                        0xB0F8FF, 0x31D4F0);
            }
            case MODIFIED_SOUL, HYPER_MODIFIED_SOUL -> {
                // A capsule held on its side: a green half and a white half, each with its own glow.
                boolean hyper = tier == SoulItemTier.HYPER_MODIFIED_SOUL;
                // The capsule has its own yaw at the same rate as spin but a fixed 40 degree roll,
                // with no wobble.
                Quaternionf pill = new Quaternionf().rotateY((float) (t * 1.2))
                        .rotateZ((float) Math.toRadians(40));
                // Each half is 1.24 edges tall, and the halves are offset by ±0.6 edges, so they
                // overlap slightly at the seam.
                Vector3f half = new Vector3f(0.5f * s, 0.62f * s, 0.5f * s);
                Vector3f up = pill.transform(new Vector3f(0, 0.6f * s, 0));
                Vector3f a = new Vector3f(at).add(up);
                Vector3f b = new Vector3f(at).sub(up);
                // A hyper capsule glows brighter and flickers unevenly.
                float glow = hyper ? 1.3f : 0.8f;
                if (hyper) {
                    // The product of two sines at unrelated rates gives a non-periodic looking
                    // flicker; the factor stays in [0.75, 1], so glow ranges 0.975 to 1.3.
                    glow *= (float) (0.75 + 0.25 * Math.abs(
                            Math.sin(t * 23) * Math.sin(t * 7 + 1)));
                }
                pillHalf(cores, glows, a, half, pill, GREEN_CORE, GREEN_GLOW, glow);
                pillHalf(cores, glows, b, half, pill, PILL_WHITE, 0x31D4F0, glow);
                if (hyper) {
                    // Three thin crack plates along the side, plus fast sparks.
                    for (int i = 0; i < 3; i++) {
                        // The plates sit just outside the box face at x = 0.51 edges, spaced 0.55
                        // edges apart and tilted -30, 0 and +30 degrees.
                        Vector3f c = pill.transform(
                                new Vector3f(0.51f * s, (i - 1) * 0.55f * s, 0)).add(at);
                        Quaternionf q = new Quaternionf(pill).rotateZ(
                                (float) Math.toRadians(30 * (i - 1)));
                        // Very thin in x, so each plate reads as a line on the face; the ARGB
                        // literal is opaque CRACK.
                        cores.add(new SoulsCubes.Cube(c,
                                new Vector3f(0.03f * s, 0.30f * s, 0.32f * s), q,
                                0xFFFFF6C8,
                                0xFFFFF6C8, false));
                    }
                    satellites(cores, glows, at, s * 0.6f, t * 3.0, 3, 3.0, 0.18f,
                            CRACK, GREEN_GLOW);
                }
            }
            case SHADOW_SOUL -> {
                // A pale cube inside a dark violet shell.
                cores.add(SoulsCubes.Cube.of(at, s / 2, spin, SoulsCubes.argb(1f, 0xB0F8FF)));
                glows.add(SoulsCubes.Cube.of(at, s * 0.68f, spin, SoulsCubes.scaleRgb(0xFF31D4F0, 0.55f)));
                // The violet shell turning against the spin.
                Quaternionf shell = new Quaternionf().rotateY((float) (-t * 0.8)).rotateX(0.7f).rotateZ(0.5f);
                glows.add(SoulsCubes.Cube.of(at, s * 1.05f, shell, SoulsCubes.scaleRgb(0xFF7A48C0, 0.5f)));
                glows.add(SoulsCubes.Cube.of(at, s * 1.4f, shell, SoulsCubes.scaleRgb(0xFF7A48C0, 0.22f)));
                // Passing -t runs the satellites backwards, matching the shell.
                satellites(cores, glows, at, s, -t, 2, 2.6, 0.26f, VIOLET_CORE, VIOLET_GLOW);
            }
            case SLIVER_OF_REIO -> {
                // A tall, thin crystal with a warm white core and a gold haze.
                Quaternionf crystal = new Quaternionf().rotateY((float) (t * 1.0))
                        .rotateZ((float) Math.toRadians(22));
                // Half extents give a crystal 1 edge wide and 4.8 edges tall.
                Vector3f half = new Vector3f(0.5f * s, 2.4f * s, 0.5f * s);
                cores.add(new SoulsCubes.Cube(at, half, crystal,
                        SoulsCubes.argb(1f, 0xFFF6D6),   // warm white bottom
                        SoulsCubes.argb(1f, 0xFFFFFF),   // pure white top
                        true));
                // The glow shells stretch less in height than in width so the haze stays close
                // around the tips.
                glows.add(new SoulsCubes.Cube(at, new Vector3f(half).mul(1.35f, 1.15f, 1.35f), crystal,
                        SoulsCubes.scaleRgb(0xFFFFC23D, 0.7f), SoulsCubes.scaleRgb(0xFFFFC23D, 0.7f),
                        true));
                // A wide, faint outer haze.
                glows.add(new SoulsCubes.Cube(at, new Vector3f(half).mul(2.6f, 1.3f, 2.6f), crystal,
                        SoulsCubes.scaleRgb(0xFFFFC23D, 0.2f), SoulsCubes.scaleRgb(0xFFFFC23D, 0.2f),
                        true));
                // A couple of fragments spinning around it.
                satellites(cores, glows, at, s * 1.6f, t, 2, 2.0, 0.35f, GOLD_CORE, GOLD_GLOW);
            }
            case FRAGMENT_OF_REIO -> {
                // A bright gold diamond, ringed by small fragments.
                Quaternionf gem = new Quaternionf().rotateY((float) (t * 0.7))
                        .rotateX((float) Math.toRadians(35))
                        .rotateZ((float) Math.toRadians(45));
                cube(cores, glows, at, s, gem, GOLD_CORE, GOLD_GLOW, 1.4f);
                // An extra faint shell between the 1.35 and 1.9 halos of cube() softens the gem's
                // outline.
                glows.add(SoulsCubes.Cube.of(at, s * 1.35f, gem, SoulsCubes.scaleRgb(0xFFFFF2C0, 0.12f)));
                // Seven fragments, so with n = 7 each is 2π/7 apart.
                satellites(cores, glows, at, s, t * 0.9, 7, 1.9, 0.18f, GOLD_CORE, GOLD_GLOW);
            }
        }
    }

    /** One capsule half: a solid shaded box plus two glow shells around it. */
    private static void pillHalf(
            List<SoulsCubes.Cube> cores, List<SoulsCubes.Cube> glows,
            Vector3f at, Vector3f half, Quaternionf rotation,
            int core, int glow, float brightness) {
        // Both colours are the same, so the box is evenly coloured and only its shading varies.
        cores.add(new SoulsCubes.Cube(at, half, rotation,
                SoulsCubes.argb(1f, core), SoulsCubes.argb(1f, core), true));
        // The shells follow the box's proportions.
        glows.add(new SoulsCubes.Cube(at, new Vector3f(half).mul(1.35f), rotation,
                SoulsCubes.scaleRgb(0xFF000000 | glow, 0.6f * brightness),
                SoulsCubes.scaleRgb(0xFF000000 | glow, 0.6f * brightness), true));
        glows.add(new SoulsCubes.Cube(at, new Vector3f(half).mul(1.9f), rotation,
                SoulsCubes.scaleRgb(0xFF000000 | glow, 0.16f * brightness),
                SoulsCubes.scaleRgb(0xFF000000 | glow, 0.16f * brightness), true));
    }

    /** A shell of small cubes circling {@code at}. */
    private static void satellites(
            List<SoulsCubes.Cube> cores, List<SoulsCubes.Cube> glows,
            Vector3f at, float s, double t, int n, double radius, float size, int core, int glow) {
        for (int i = 0; i < n; i++) {
            // Satellites always orbit 2.1 times faster than the t given; callers scale t to set
            // the speed.
            double a = t * 2.1 + i * Math.PI * 2 / n;
            // radius is in half-edges of s: 2.4 means 1.2 edges from the centre.
            double r = s / 2 * radius;
            // Each satellite bobs in height by up to 0.35 edges at its own phase.
            Vector3f c = new Vector3f(
                    (float) (Math.cos(a) * r),
                    (float) (Math.sin(a * 1.7 + i) * s * 0.35),
                    (float) (Math.sin(a) * r)).add(at);
            cube(cores, glows, c, s * size,
                    new Quaternionf().rotateXYZ((float) a, (float) a * 1.3f, 0), core, glow, 0.85f);
        }
    }

    /** A cube with a soft glow shell and a wide halo. */
    static void cube(
            List<SoulsCubes.Cube> cores, List<SoulsCubes.Cube> glows,
            Vector3f centre, float edge, Quaternionf rotation,
            int coreRgb, int glowRgb, float brightness) {
        // edge is the full length; Cube.of takes the half extent.
        float half = edge / 2;
        // Skips collapsed cubes, so a fully shrunk or zero-scale look adds nothing to either list.
        if (half <= 0.0001f) {
            return; // shrunk to nothing
        }
        cores.add(SoulsCubes.Cube.of(centre, half, rotation, SoulsCubes.argb(1f, coreRgb)));
        // Brightness is capped at 1 per shell, so for 0.6 * brightness the cap is reached at
        // brightness ≥ 1.67.
        glows.add(SoulsCubes.Cube.of(centre, half * 1.35f, rotation,
                SoulsCubes.scaleRgb(0xFF000000 | glowRgb, Math.min(1f, 0.6f * brightness))));
        glows.add(SoulsCubes.Cube.of(centre, half * 1.9f, rotation,
                SoulsCubes.scaleRgb(0xFF000000 | glowRgb, Math.min(1f, 0.16f * brightness))));
    }
}
