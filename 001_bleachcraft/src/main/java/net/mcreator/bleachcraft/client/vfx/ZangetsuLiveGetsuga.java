/*
 * Keeps a short list of live wave effects and, each frame, turns each one into textured,
 * camera-relative quads written to a vertex consumer supplied by ExplodeVfxBatch. configure must
 * run first to load the atlas and glow levels; spawn then adds a Wave and, on its first accepted
 * call, registers SOURCE with ExplodeParticleBridge. The batch calls SOURCE.write per pass, which
 * drops expired waves, skips far or not-yet-started ones, and hands each remaining wave to a fresh
 * Builder that computes travel, growth and rise for the current age and emits either the body
 * layers or, on the warp pass, only distortion ribbons. WAVES is locked on itself wherever it is
 * read or changed. Every varied choice comes from hash over the shape's seed, so the same wave at
 * the same age draws the same particles.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.client.explode.ExplodeParticleBridge;
import net.mcreator.bleachcraft.client.explode.ExplodeVfxBatch;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The live getsuga wave: an arc-shaped body that flies forward, plus its
 * cracks, feathers, lanes, eruption particles and crystals, written as
 * camera-relative quads into the shared VFX batch. A separate warp pass
 * draws distortion ribbons along the arc.
 *
 * <p>Shapes are given in local px: radius = arc radius, thick = band
 * thickness, half = arc half-angle, grow = body growth over the wave's
 * length; wisps, lanes, crystals, clumps and cracks control the particle
 * amounts.
 */
public final class ZangetsuLiveGetsuga {
    /**
     * Multiplier from local px to blocks, applied in world() after a local point is built and to
     * every sprite half-size and ribbon width, so positions and sizes end up in the same units.
     */
    private static final float SCALE = 0.05859375F;
    /**
     * Waves whose anchor is farther than this many blocks from the camera are skipped by write but
     * still aged out; the test compares squared distances.
     */
    private static final double RENDER_DISTANCE = 160.0;

    /**
     * Parameters of one wave. centre, dir and cut are three-component vectors in local px, half is
     * in degrees, and fly and length are seconds compared against an age that write derives by
     * dividing ticks by 20.
     */
    public record Shape(boolean dark, double radius, double thick, double half, double[] centre, double[] dir, double[] cut,
            double distance, double fly, double length, double grow, boolean rise, double wisps, double wispSize, double clumps,
            double crystals, double wing, double tint, double cracks, double lanes, double energy, int seed) {
        /**
         * Every field falls back to a default when its key is absent: a missing style means white,
         * a missing rise means false, and seed is truncated from a double to an int. Example:
         * {"radius": 60} gives radius 60, thick 13 and half 66 degrees with the remaining
         * defaults.
         */
        static Shape of(JsonObject o) {
            return new Shape("dark".equals(str(o, "style", "white")), num(o, "radius", 40), num(o, "thick", 13),
                    num(o, "half", 66), vec(o, "centre", 0, 25, -14), vec(o, "dir", 0, 0, -1), vec(o, "cut", 0, 1, 0),
                    num(o, "distance", 320), num(o, "fly", 0.9), num(o, "length", 1.0), num(o, "grow", 1.2),
                    o.has("rise") && o.get("rise").getAsBoolean(), num(o, "wisps", 0), num(o, "wispSize", 1), num(o, "clumps", 1),
                    num(o, "crystals", 0), num(o, "wing", 0), num(o, "tint", 0), num(o, "cracks", 0), num(o, "lanes", 0),
                    num(o, "energy", 0.7), (int) num(o, "seed", 1));
        }
    }

    /**
     * Texture identifier, its pixel width and height, and named regions stored as {x, y, w, h} in
     * pixels.
     */
    record Atlas(Identifier texture, int width, int height, Map<String, int[]> regions) {
        /**
         * Returns {u, v, du, dv} in 0..1; callers add du and dv to reach the far corner. Example:
         * region {64, 0, 32, 32} on a 256 by 128 atlas gives {0.25, 0, 0.125, 0.25}.
         */
        float[] uv(String key) {
            int[] r = regions.get(key);
            // An unknown key yields a one-pixel cell at the atlas origin, so a misspelt tile name
            // draws that texel rather than throwing.
            if (r == null) return new float[]{0, 0, 1f / width, 1f / height};
            return new float[]{(float) r[0] / width, (float) r[1] / height,
                    (float) r[2] / width, (float) r[3] / height};
        }
    }

    /**
     * One live wave: its shape, anchor, facing and palette, plus the frame
     * built from the shape's direction: F (forward), X (the cut direction
     * made orthogonal to F) and N = F × X.
     */
    private static final class Wave {
        /**
         * facing is copied in the constructor, so later changes to the caller's quaternion do not
         * move this wave; startTick uses the same tick units as the now passed to write.
         */
        final Shape s; final Vec3 at; final Quaternionf facing; final int palette; final double startTick;
        /**
         * F, X and N are unit length and mutually perpendicular, which keeps radial() unit length
         * for any angle.
         */
        final double[] F, X, N;
        Wave(Shape s, Vec3 at, Quaternionf facing, int palette, double startTick) {
            this.s = s; this.at = at; this.facing = new Quaternionf(facing); this.palette = palette; this.startTick = startTick;
            // A zero dir becomes straight up through normalize.
            F = normalize(s.dir());
            double[] c = s.cut();
            // Removes the part of cut that lies along F. Example: F = (0, 0, -1), cut = (0, 1, 1)
            // gives d = -1 and x = (0, 1, 0).
            double d = dot(c, F);
            double[] x = {c[0] - F[0] * d, c[1] - F[1] * d, c[2] - F[2] * d};
            // If cut is parallel to F nothing is left, so world up is used instead.
            if (len(x) < 1e-4) x = new double[]{0, 1, 0};
            X = normalize(x); N = cross(F, X);
        }
    }

    /**
     * Shared between spawn and clear and the batch callbacks; every access synchronizes on the
     * list itself. Oldest waves sit at the front.
     */
    private static final List<Wave> WAVES = new ArrayList<>();
    /**
     * Null until configure succeeds; spawn ignores calls while it is null, and it is never reset
     * to null afterwards.
     */
    private static Atlas atlas;
    /**
     * Set on the first accepted spawn so SOURCE is registered only once.
     */
    private static boolean registered;
    /**
     * Alpha levels for white and dark styles; configure overwrites both on every call.
     */
    private static float glowRamp = 0.5f, glowDark = 0.22f;

    private ZangetsuLiveGetsuga() { }

    /**
     * The two float arguments are fallbacks that a glow object inside live may override. With a
     * null live only the glow levels change and any earlier atlas stays. Otherwise texture, size
     * and regions are required; a missing one throws before atlas is reassigned, so the earlier
     * atlas survives a failed load while the glow levels have already changed.
     */
    static void configure(JsonObject live, float rampGlow, float darkGlow) {
        glowRamp = rampGlow; glowDark = darkGlow;
        if (live == null) return;
        if (live.has("glow")) {
            JsonObject glow = live.getAsJsonObject("glow");
            if (glow.has("ramp")) glowRamp = glow.get("ramp").getAsFloat();
            if (glow.has("dark")) glowDark = glow.get("dark").getAsFloat();
        }
        JsonArray size = live.getAsJsonArray("size");
        Map<String, int[]> regions = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : live.getAsJsonObject("regions").entrySet()) {
            JsonArray a = e.getValue().getAsJsonArray();
            // Each region must hold at least four integers; extra entries are ignored.
            regions.put(e.getKey(), new int[]{a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt(), a.get(3).getAsInt()});
        }
        // size gives the atlas pixel width then height, the divisors used by Atlas.uv; Map.copyOf
        // makes the region map unmodifiable.
        atlas = new Atlas(Identifier.parse(live.get("texture").getAsString()), size.get(0).getAsInt(), size.get(1).getAsInt(),
                Map.copyOf(regions));
    }

    /**
     * Returns without effect when shape or position is null, before configure has set an atlas, or
     * while the bridge reports batching off. A startTick later than the current tick keeps the
     * wave hidden until its time comes.
     */
    static void spawn(Shape shape, Vec3 at, Quaternionf facing, int palette, double startTick) {
        if (shape == null || at == null || atlas == null) return;
        if (!ExplodeParticleBridge.batchEnabled()) return;
        // Registration is lazy and permanent; clear does not undo it.
        if (!registered) { registered = true; ExplodeParticleBridge.registerLive(SOURCE); }
        synchronized (WAVES) {
            WAVES.add(new Wave(shape, at, facing, palette, startTick));
            while (WAVES.size() > 24) WAVES.removeFirst(); // runaway guard
        }
    }

    /**
     * Drops every wave at once; the atlas and the registration stay.
     */
    static void clear() { synchronized (WAVES) { WAVES.clear(); } }

    /**
     * Callbacks the VFX batch polls; each reads WAVES under its lock.
     */
    private static final ExplodeVfxBatch.LiveSource SOURCE = new ExplodeVfxBatch.LiveSource() {
        // Expired waves are removed only by write, so this can report work until the next write
        // pass clears them.
        @Override public boolean active() {
            synchronized (WAVES) { return !WAVES.isEmpty(); }
        }

        // atlas is non-null here because SOURCE is registered only by spawn after its atlas check,
        // and atlas is never set back to null.
        @Override public Identifier texture() { return atlas.texture(); }

        /**
         * Screen tint from waves within 48 blocks: a quick palette-coloured
         * flash on launch (up to 0.85) followed by a darkening (up to 0.6).
         */
        @Override public float[] screenTint(double now, Vec3 cam) {
            // flash and darken are maxima over all qualifying waves, and rgb follows whichever
            // wave gives the strongest flash.
            float flash = 0, darken = 0; int rgb = 0;
            synchronized (WAVES) {
                for (Wave w : WAVES) {
                    if (w.s.tint() <= 0 || w.at.distanceToSqr(cam) > 48 * 48) continue;
                    // Ticks to seconds; waves that have not started yet add nothing.
                    double age = (now - w.startTick) / 20.0;
                    if (age < 0) continue;
                    // Flash rises linearly to tint over the first 0.05 s, then decays with a 0.16
                    // s time constant. Example: tint 1 at age 0.21 s gives exp(-1), about 0.37.
                    double f = w.s.tint() * (age < 0.05 ? age / 0.05 : Math.exp(-(age - 0.05) / 0.16));
                    // Darkening eases in between 0.35 and 0.7 s and out between 0.75 and 1.2 s,
                    // peaking at 0.9 times tint. Example: tint 1 at age 0.72 s gives 0.9 before
                    // the 0.6 cap.
                    double d = w.s.tint() * 0.9 * (smooth(0.35, 0.7, age) - smooth(0.75, 1.2, age));
                    if (f > flash) { flash = (float) f; rgb = w.palette; }
                    darken = Math.max(darken, (float) d);
                }
            }
            // Null when both effects are negligible; otherwise {r, g, b, flash, darken}, with
            // colour channels taken from the palette's 0xRRGGBB bits and scaled to 0..1.
            if (flash <= 0.003 && darken <= 0.003) return null;
            return new float[]{((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f,
                    Math.min(0.85f, flash), Math.min(0.6f, darken)};
        }

        // warpPass chooses which Builder consumer receives out while the other is null; the return
        // value is the number of vertices written, four per quad.
        @Override public int write(VertexConsumer out, boolean warpPass, double now, Vec3 cam) {
            int written = 0;
            synchronized (WAVES) {
                Iterator<Wave> it = WAVES.iterator();
                while (it.hasNext()) {
                    Wave w = it.next();
                    double age = (now - w.startTick) / 20.0;
                    // Expiry happens here, on either pass and whether or not the wave would be
                    // drawn; removal goes through the iterator so the loop stays valid.
                    if (age > w.s.length()) { it.remove(); continue; }
                    // Far waves and waves whose start lies ahead are skipped but kept.
                    if (age < 0 || w.at.distanceToSqr(cam) > RENDER_DISTANCE * RENDER_DISTANCE) continue;
                    // A new Builder per wave per pass holds this frame's kinematics and vertex
                    // count; nothing from it outlives the call.
                    written += new Builder(w, age, warpPass ? null : out, warpPass ? out : null, cam).build();
                }
            }
            return written;
        }
    };

    /** Minimum height (local px) of a rising wave's lowest arc point. */
    static final double GROUND_CLEAR = 5.0;

    /** Per-frame builder: local-space wave geometry → camera-relative vertices. */
    private static final class Builder {
        final Wave w; final Shape s; final double age;
        /**
         * Exactly one of base and warp is non-null; a null base tells build this is the warp pass.
         */
        final VertexConsumer base, warp; final Vec3 cam;
        /**
         * argb is the default vertex colour, alpha from half the style's glow level over the
         * palette RGB; bright uses fixed levels of 0.45 for dark and 0.6 for white. mode is
         * written as the material value of every base-pass vertex: 4 for dark, 0 for white.
         */
        final int argb, mode, bright; final String style; int vertices;
        /**
         * axes holds screen right and up at the arc centre and toward the unit vector from that
         * centre to the camera, both set by build before any drawing; layer counts sprites and
         * ribbons drawn so far for the depth bias.
         */
        double[][] axes; double[] toward; int layer;
        /**
         * Per-frame values: along is travel, g body growth, lift rise, fray 0..1 over the last 28%
         * of length, intro 0..1 over the first 0.07 s, H the half-angle in radians.
         */
        final double along, g, lift, fray, intro, H;
        /**
         * Distance in blocks inside which sprites, ribbons and band segments are skipped.
         */
        static final double NEAR = 3.0;

        Builder(Wave w, double age, VertexConsumer base, VertexConsumer warp, Vec3 cam) {
            this.w = w; this.s = w.s; this.age = age;
            this.base = base; this.warp = warp; this.cam = cam;
            style = s.dark() ? "dark" : "white";
            float glow = s.dark() ? glowDark : glowRamp;
            // Example: glowRamp 0.5 gives alpha round(0.25 × 255) = 64 over the palette's RGB.
            argb = (Math.round(Math.clamp(glow * 0.5f, 0f, 1f) * 255f) << 24) | (w.palette & 0x00FFFFFF);
            mode = s.dark() ? 4 : 0;
            bright = (Math.round(Math.clamp((s.dark() ? 0.45f : 0.6f) * 0.5f, 0f, 1f) * 255f) << 24)
                    | (w.palette & 0x00FFFFFF);
            along = alongAt(age);
            g = growAt(age);
            lift = liftAt(age);
            // Example: length 1.0 s at age 0.86 s gives (0.86 - 0.72) / 0.28 = 0.5.
            fray = Math.clamp((age - s.length() * 0.72) / (s.length() * 0.28), 0.0, 1.0);
            intro = Math.clamp(age / 0.07, 0.0, 1.0); // ramp the wave in over ~3 frames, never pop
            H = Math.toRadians(s.half());
        }

        // ── kinematics ──
        double alongAt(double t) { // decaying-drag travel of the centre
            // u is flight progress clamped to 0..1, so travel holds at the full distance once t
            // passes fly.
            double u = Math.clamp(t / s.fly(), 0.0, 1.0);
            // Eases out as 1 - (1 - u)^1.6. Example: distance 320, fly 0.9, t 0.45 gives 320 × (1
            // - 0.5^1.6), about 214 px.
            return s.distance() * (1 - Math.pow(1 - u, 1.6));
        }

        /**
         * Derivative of alongAt in px per second, zero once flight is over. Example: at t = 0 with
         * the defaults it is 320 × 1.6 / 0.9, about 569.
         */
        double speedAt(double t) { double u = Math.clamp(t / s.fly(), 0.0, 1.0); return u >= 1 ? 0 : s.distance() * 1.6 * Math.pow(1 - u, 0.6) / s.fly(); }

        /** Recoil punch then slow growth; grow = total body multiplier at LENGTH. */
        double growAt(double t) {
            double L = s.length();
            // mid lies 60% of the way from 1 to grow; grow 1.2 gives 1.12.
            double mid = 1 + (s.grow() - 1) * 0.6;
            // Recoil rises from 0.55 to 1.05 over 0.08 s, then settles to 1.0 by 0.16 s.
            if (t < 0.08) return lerp(0.55, 1.05, t / 0.08);
            if (t < 0.16) return lerp(1.05, 1.0, (t - 0.08) / 0.08);
            // The max keeps the span positive when length is short, and lerp clamps progress, so
            // short waves still end at grow.
            if (t < L * 0.7) return lerp(1.0, mid, (t - 0.16) / Math.max(0.001, L * 0.7 - 0.16));
            return lerp(mid, s.grow(), (t - L * 0.7) / Math.max(0.001, L * 0.3));
        }

        /**
         * Rising waves start below their centre and ease up over 0.14 s; the
         * anchor is also lifted so the lowest arc point stays at least
         * GROUND_CLEAR high.
         */
        double liftAt(double t) {
            if (!s.rise()) return 0;
            double k = Math.clamp(t / 0.14, 0.0, 1.0);
            // Smoothstep of k; the rising offset goes from -0.8 × radius to 0 as k reaches 1.
            double k2 = k * k * (3 - 2 * k);
            // low is the local y of the arc's lowest point at this age, from the launch height,
            // travel along F, and the most negative radial y scaled by radius and growth; it
            // leaves out lift itself.
            double low = s.centre()[1] + w.F[1] * alongAt(t)
                    + s.radius() * growAt(t) * lowest(w.F, w.X, Math.toRadians(s.half()));
            // Example: centre y 25, horizontal F, radius 40, growth 1 and lowest radial y -0.5
            // give low 5, so no extra lift is added.
            return -s.radius() * 0.8 * (1 - k2) + Math.max(0, GROUND_CLEAR - low);
        }

        // ── arc geometry ──
        /** Arc swell sin^0.7: thickest mid-arc, thin at the caps. */
        static double swell(double u) { return Math.max(0.05, Math.pow(Math.sin(Math.PI * Math.clamp(u, 0, 1)), 0.7)); }

        /** The arc centre at `alongPx` travel plus `liftPx` rise (local px). */
        double[] centre(double alongPx, double liftPx) {
            // Travel follows F on all three axes, while lift is added to y only.
            double[] c = s.centre();
            return new double[]{c[0] + w.F[0] * alongPx, c[1] + w.F[1] * alongPx + liftPx, c[2] + w.F[2] * alongPx};
        }

        /** Unit radial at angle θ from F, in the F/X plane. */
        double[] radial(double theta) {
            // θ = 0 points along F and ±H reach the arc's two caps.
            double c = Math.cos(theta), sn = Math.sin(theta);
            return new double[]{w.F[0] * c + w.X[0] * sn, w.F[1] * c + w.X[1] * sn, w.F[2] * c + w.X[2] * sn};
        }

        /** Local px → scaled local px → world → camera-relative blocks. */
        double[] world(double[] p) {
            // Scale first, then rotate by the wave's facing, then offset by the anchor minus the
            // camera, so every vertex is camera-relative in blocks.
            Vector3f v = w.facing.transform(new Vector3f((float) p[0], (float) p[1], (float) p[2])
                    .mul(SCALE));
            return new double[]{w.at.x + v.x - cam.x, w.at.y + v.y - cam.y, w.at.z + v.z - cam.z};
        }

        /** Arc point at angle θ, radial offset rr (local px), uniform scale k. */
        double[] arcPoint(double[] O, double theta, double rr, double k) {
            // rr and k multiply together, so growth scales distance from O but leaves O in place.
            double[] r = radial(theta);
            return new double[]{O[0] + r[0] * rr * k, O[1] + r[1] * rr * k, O[2] + r[2] * rr * k};
        }

        int build() {
            // The centre for this age, in local px and in camera-relative blocks.
            double[] O = centre(along, lift);
            double[] Ow = world(O);
            // axes and toward must be set before any drawing call, since sprite, ribbon,
            // screenAngle and phasedBlob all read them.
            axes = screenAxes(Ow);
            toward = normalize(new double[]{-Ow[0], -Ow[1], -Ow[2]});
            if (base == null) { shimmer(O); return vertices; } // warp pass: shimmer ribbons only
            // Draw order fixes which layer each sprite or ribbon receives: cracks and the band go
            // through quad and take no bias, while each later sprite and ribbon is pulled a little
            // further toward the camera.
            cracks();
            wing();
            band(O);
            clumps(O);
            lanes();
            eruption();
            crystals();
            return vertices;
        }

        /**
         * Feather sprites fanning out around the chest in two layers during
         * the first 0.42 s, each shrinking away after its short life.
         */
        void wing() {
            if (s.wing() <= 0 || age > 0.42) return;
            // Fixed chest point in local px; it does not follow the wave's travel.
            double[] chest = {s.centre()[0], 22, -6};
            double Rw = 30 * s.wing();
            // Feather count per layer; wing 1 gives 16, so 32 sprites across both layers.
            int n = (int) Math.round(16 * s.wing());
            final String[] names = {"feather0_", "feather1_"};
            for (int layer = 0; layer < 2; layer++) {
                for (int i = 0; i < n; i++) {
                    double q = (i + 0.5) / n;
                    // q spreads feathers evenly over 0..1; they are born in turn over 0.07 s, the
                    // second layer 0.02 s behind the first.
                    double born = 0.07 * q + 0.02 * layer;
                    double local = age - born;
                    if (local < 0) continue;
                    // Life is 0.30 s in the first layer and 0.24 s in the second; each feather
                    // shrinks over the second half of it.
                    double life = 0.30 - 0.06 * layer;
                    double shrink = 1 - smooth(life * 0.5, life, local);
                    if (shrink <= 0.02) continue;
                    // Angles sweep from 150 degrees down to -70 degrees as q goes from 0 to 1.
                    double theta = Math.toRadians(150 - 220 * q);
                    // The outer layer sits 28% farther out, with ±10% per-feather jitter from the
                    // hash.
                    double rr = Rw * (1 + 0.28 * layer) * (0.90 + 0.20 * hash(s.seed(), 61 + layer, i));
                    double[] r = radial(theta);
                    double[] p = {chest[0] + r[0] * rr, chest[1] + r[1] * rr, chest[2] + r[2] * rr};
                    double[] c = world(p);
                    // tangent along the arc, projected to screen to orient the feather
                    double[] tn = {-(-w.F[0] * Math.sin(theta) + w.X[0] * Math.cos(theta)),
                            -(-w.F[1] * Math.sin(theta) + w.X[1] * Math.cos(theta)),
                            -(-w.F[2] * Math.sin(theta) + w.X[2] * Math.cos(theta))};
                    // The point one local px along the tangent, after the same transform, gives
                    // the on-screen heading.
                    double[] ahead = world(new double[]{p[0] + tn[0], p[1] + tn[1], p[2] + tn[2]});
                    double angle = screenAngle(c, sub(ahead, c));
                    // Length is 16 to 24 px scaled by wing and shrink, then converted to blocks;
                    // width is about a third of it.
                    double len = (16 + 8 * hash(s.seed(), 63, i)) * s.wing() * shrink
                            * SCALE;
                    double wid = len * 0.34;
                    // Tiles alternate between the two feather names by index and layer.
                    sprite(c, wid, len, angle, atlas.uv(names[(i + layer) % 2] + style));
                }
            }
        }

        /** Crystal shards bursting out from inside the arc and shrinking away. */
        void crystals() {
            if (s.crystals() <= 0) return;
            int n = (int) Math.round(s.crystals());
            // One size factor from the radius: radius 120 gives 1, clamped to 0.45..1.7.
            double size = Math.clamp(s.radius() / 120.0, 0.45, 1.7);
            for (int k = 0; k < n; k++) {
                double h0 = hash(s.seed(), 71, k), h1 = hash(s.seed(), 73, k);
                double h2 = hash(s.seed(), 75, k), h3 = hash(s.seed(), 77, k);
                // The first 70% burst within 0.03 s of launch; the rest start from 0.08 s on,
                // spread over 60% of the flight time.
                double ts = k < n * 0.70 ? 0.03 * h0 : 0.08 + h0 * s.fly() * 0.6;
                double life = 0.22 + 0.22 * h1;
                double local = age - ts;
                // A shard is drawn only during its own 0.22 to 0.44 s life.
                if (local < 0 || local > life) continue;
                // Birth position keeps to the middle 80% of the arc, away from the caps.
                double u = 0.10 + 0.80 * h2;
                double theta = -H + 2 * H * u;
                double gs = growAt(ts);
                // The shard starts just inside the rim where the arc was at its birth time, not
                // where it is now.
                double[] P0 = arcPoint(centre(alongAt(ts), liftAt(ts)), theta, s.radius() - s.thick() * 0.4, gs);
                // zz and ph pick a uniform direction on the unit sphere; adding 0.3 of the radial
                // then tilts it outward.
                double zz = 2 * h3 - 1, ph = 2 * Math.PI * hash(s.seed(), 79, k);
                double rxy = Math.sqrt(1 - zz * zz);
                double[] r = radial(theta);
                double[] dir = normalize(new double[]{rxy * Math.cos(ph) + r[0] * 0.3,
                        rxy * Math.sin(ph) + r[1] * 0.3, zz + r[2] * 0.3});
                double speed = (700 + 600 * h1) * size, drag = 0.08;
                // Reach approaches speed × drag, so a shard stops about 0.08 × speed px from its
                // start. Example: speed 1000 gives at most 80 px.
                double reach = speed * drag * (1 - Math.exp(-local / drag));
                double[] head = {P0[0] + dir[0] * reach, P0[1] + dir[1] * reach, P0[2] + dir[2] * reach};
                double shrink = 1 - smooth(life * 0.5, life, local);
                if (shrink <= 0.02) continue;
                double[] c = world(head);
                double[] ahead = world(new double[]{head[0] + dir[0], head[1] + dir[1], head[2] + dir[2]});
                // Length scales with growth at birth, not current growth.
                double len = (10 + 12 * h2) * size * gs * shrink * SCALE;
                // Half-width is half the length, and shards use the bright colour instead of argb.
                sprite(c, len * 0.5, len, screenAngle(c, sub(ahead, c)),
                        atlas.uv("crystal" + (k % 2) + "_" + style), bright);
            }
        }

        /** Ground crack decal in front of the caster, stepping through four stages. */
        void cracks() {
            if (s.cracks() <= 0 || age > 1.4) return;
            // Half-size starts at half and reaches full by 0.08 s.
            double half = s.cracks() * 16 / 0.9375 * 0.27
                    * Math.min(1.0, 0.5 + (age / 0.08) * 0.5); // pop then stamp
            // Fixed spot just above local ground ahead of the anchor; it does not follow the
            // wave's travel.
            double[] c = {s.centre()[0], 0.6, -70};
            int frame = Math.min(3, (int) Math.floor(age / 0.35)); // 4 stages over 1.4s
            float[] reg = atlas.uv("crack" + frame + "_" + style);
            // A flat square in the local x/z plane, turned by facing like everything else.
            double[] a = world(new double[]{c[0] - half, c[1], c[2] - half});
            double[] b = world(new double[]{c[0] + half, c[1], c[2] - half});
            double[] cc = world(new double[]{c[0] + half, c[1], c[2] + half});
            double[] d = world(new double[]{c[0] - half, c[1], c[2] + half});
            // Drawn through quad, so it gets no depth bias and no near-camera skip.
            quad(base, a, b, cc, d, reg[0], reg[1], reg[0] + reg[2], reg[1] + reg[3]);
        }

        /**
         * The main body: one textured strip along the arc, widest mid-arc,
         * pulsing with energy, animated through four band frames and frayed
         * away segment by segment near the end of the wave's life.
         */
        void band(double[] O) {
            // T eases in with intro; t offsets the pulse phase by the seed so separate waves do
            // not throb in step.
            double T = s.thick() * intro, e = s.energy(), t = age + s.seed() * 0.37;
            if (T <= 0.3) return;
            // About one segment per 14 px of arc length, clamped to 10..56. Example: radius 40 and
            // half 66 degrees give 2 × 40 × 1.152 / 14, about 6.6, raised to 10.
            int segs = Math.clamp(Math.round(s.radius() * 2 * H / 14), 10, 56);
            double[][] mids = new double[segs + 1][];
            double[][] outs = new double[segs + 1][];
            double[] widths = new double[segs + 1];
            for (int j = 0; j <= segs; j++) {
                double u = j / (double) segs, theta = -H + 2 * H * u;
                double sw = swell(u);
                // Width follows the swell plus a pulse of 10% × energy at 11 rad/s.
                double width = T * sw * (1 + 0.10 * e * Math.sin(t * 11));
                // The rim breathes by 1.2% × energy at 9 rad/s.
                double rim = s.radius() * (1 + 0.012 * e * Math.sin(t * 9));
                // mids runs along the band's centre line, half a width inside the rim; outs lies
                // on the rim and is used only to choose the outward side.
                mids[j] = world(arcPoint(O, theta, rim - width * 0.5, g));
                outs[j] = world(arcPoint(O, theta, rim, g));
                // Widths are converted to blocks with growth applied.
                widths[j] = width * g * SCALE;
            }
            // Strip sides face the camera; the segment whose side best matches
            // the rim direction fixes the sign, then neighbours are kept
            // consistent so the strip never flips.
            double[][] sides = new double[segs + 1][];
            int best = 0; double bestShow = -1;
            for (int j = 0; j <= segs; j++) {
                // Central difference of neighbouring centres, one-sided at the two ends.
                double[] along = sub(mids[Math.min(segs, j + 1)], mids[Math.max(0, j - 1)]);
                double c = dot(normalize(along), normalize(mids[j]));
                // c is the cosine between the strip direction and the view ray; the width is
                // multiplied by the sine, floored at 4%, so it narrows as the arc turns edge-on.
                widths[j] *= Math.max(0.04, Math.sqrt(Math.max(0.0, 1.0 - c * c)));
                // Perpendicular to both the strip and the view ray, so it lies across the screen.
                sides[j] = normalize(cross(along, new double[]{-mids[j][0], -mids[j][1], -mids[j][2]}));
                // show measures how closely this side matches the rim direction; the best match
                // fixes the sign for all others.
                double show = Math.abs(dot(sides[j], normalize(sub(outs[j], mids[j]))));
                if (show > bestShow) { bestShow = show; best = j; }
            }
            if (dot(sides[best], sub(outs[best], mids[best])) < 0) sides[best] = new double[]{-sides[best][0], -sides[best][1], -sides[best][2]};
            // Signs propagate outward from best in both directions, each side compared with its
            // already fixed neighbour.
            for (int j = best + 1; j <= segs; j++) if (dot(sides[j], sides[j - 1]) < 0) sides[j] = new double[]{-sides[j][0], -sides[j][1], -sides[j][2]};
            for (int j = best - 1; j >= 0; j--) if (dot(sides[j], sides[j + 1]) < 0) sides[j] = new double[]{-sides[j][0], -sides[j][1], -sides[j][2]};
            double[][] in = new double[segs + 1][];
            double[][] out = new double[segs + 1][];
            for (int j = 0; j <= segs; j++) {
                // Strip edges sit half a width either side of the centre line.
                out[j] = add(mids[j], sides[j], widths[j] * 0.5);
                in[j] = add(mids[j], sides[j], -widths[j] * 0.5);
            }
            // band frames cycle at 14 per second
            int frame0 = (int) Math.floor(age * 14);
            for (int j = 0; j < segs; j++) {
                // fray drops segments as the wave ends; skip segments at the camera
                double h = hash(s.seed(), 1, j);
                // Each segment has a fixed hash, so once fray passes it the segment stays gone;
                // with the 1.05 factor all are gone once fray reaches about 0.95.
                if (fray > 0 && h < fray * 1.05) continue;
                // A segment is dropped when either end lies within NEAR of the camera.
                if (tooNear(mids[j]) || tooNear(mids[j + 1])) continue;
                // floorMod wraps frame0 onto band0..band3.
                float[] reg = atlas.uv("band" + Math.floorMod(frame0, 4) + "_" + style);
                // u runs along the segment and v from rim side to inner side; each segment repeats
                // the whole region.
                quad(base, out[j], out[j + 1], in[j + 1], in[j], reg[0], reg[1], reg[0] + reg[2], reg[1] + reg[3]);
            }
        }

        /** Three depth rows of pulsing, churning splats along the arc. */
        void clumps(double[] O) {
            double T = s.thick() * intro, t = age;
            if (T <= 0.3 || s.clumps() <= 0) return;
            // Each row is {depth inside the rim in thicknesses, size factor, spacing in
            // thicknesses}.
            double[][] rows = {{0.18, 0.42, 0.26}, {0.50, 0.62, 0.34}, {0.82, 0.50, 0.30}};
            for (int row = 0; row < rows.length; row++) {
                double depth = rows[row][0], sizeK = rows[row][1], spacing = rows[row][2];
                // Count follows arc length over spacing. Example: radius 40, half 66 degrees,
                // thick 13, clumps 1 give round(92.2 / 3.38) = 27 in the first row.
                int n = (int) Math.round(s.radius() * 2 * H / (s.thick() * spacing) * s.clumps());
                for (int i = 0; i < n; i++) {
                    // Rows are offset by 4096 in the hash index so their values differ while a row
                    // holds fewer than 4096 splats.
                    int id = row * 4096 + i;
                    double h0 = hash(s.seed(), 51, id), h1 = hash(s.seed(), 53, id);
                    double h2 = hash(s.seed(), 55, id), h3 = hash(s.seed(), 57, id);
                    // Fray removes splats by their own hash, all of them once fray reaches about
                    // 0.91.
                    if (fray > 0 && h3 < fray * 1.10) continue;
                    double u = (i + h0) / n; // jittered position along the arc
                    double theta = -H + 2 * H * u;
                    double sw = swell(u);
                    // Depth is measured inward from the rim in thicknesses, with ±10% jitter.
                    double rr = s.radius() - T * sw * (depth + (h1 - 0.5) * 0.2);
                    double[] c = world(arcPoint(O, theta, rr, g));
                    double pulse = 0.85 + 0.20 * Math.sin(t * 13 + i * 1.7 + row);
                    double size = T * Math.max(0.25, sw) * sizeK * (0.8 + 0.4 * h2) * g * pulse
                            * SCALE;
                    // Shape changes about nine times per second, offset per splat so they do not
                    // switch together.
                    int shape = Math.floorMod(i + row + (int) Math.floor(t * 9 + h3 * 4), 4);
                    double angle = h0 * Math.PI * 2 + t * (h1 - 0.5) * 6;
                    // Every third splat in rows 1 and 2 becomes a curl with one of three shapes.
                    String key = (row > 0 && Math.floorMod(i, 3) == 0) ? "curl" + Math.floorMod(shape, 3) : "splat" + shape;
                    sprite(c, size, size, angle, atlas.uv(key + "_" + style));
                }
            }
        }

        /**
         * Particles erupting from the arc at `wisps` per second; each one
         * flies its own trajectory as a streak, blob, stroke or drop.
         */
        void eruption() {
            if (s.wisps() <= 0) return;
            double rate = s.wisps(); // particles/second along the arc
            // Same radius-based factor as the crystals, scaled by wispSize.
            double size = Math.clamp(s.radius() / 120.0, 0.45, 1.7) * s.wispSize(); // scale with the body
            // Births stop at 95% of flight, and slots born more than 0.9 s ago are skipped since
            // life is at most 0.85 s. Example: rate 40, age 1.0, fly 0.9 visit slots 4 through 34.
            int last = (int) Math.floor(Math.min(age, s.fly() * 0.95) * rate);
            int first = Math.max(0, (int) Math.floor((age - 0.9) * rate));
            for (int k = first; k <= last; k++) {
                double h0 = hash(s.seed(), 21, k), h1 = hash(s.seed(), 23, k);
                double h2 = hash(s.seed(), 25, k), h3 = hash(s.seed(), 27, k);
                double h4 = hash(s.seed(), 29, k), h5 = hash(s.seed(), 31, k);
                double h6 = hash(s.seed(), 33, k), h7 = hash(s.seed(), 35, k);
                // stratified birth: slot k plus jitter, so particles keep coming as the wave flies
                double ts = (k + h0 * 0.8) / rate;
                double life = 0.40 + 0.45 * h1;
                double local = age - ts;
                if (local < 0 || local > life) continue;
                double u = 0.04 + 0.92 * h2;
                double theta = -H + 2 * H * u;
                double sw = swell(u);
                double gs = growAt(ts);
                // some particles start behind the arc, in its wake
                double wake = h7 < 0.35 ? s.radius() * 0.6 * h3 : 0;
                // Starts from the arc's position and lift at birth time, pulled back along F by
                // the wake.
                double[] Os = centre(alongAt(ts) - wake, liftAt(ts));
                double[] r = radial(theta);
                // Start lies between 10% and 90% of the local thickness inside the rim.
                double[] P0 = arcPoint(Os, theta, s.radius() - s.thick() * sw * (0.1 + 0.8 * h3), gs);
                // random direction, biased outward and against the flight
                double zz = 2 * h4 - 1, ph = 2 * Math.PI * h5, rxy = Math.sqrt(1 - zz * zz);
                double[] dir = normalize(new double[]{rxy * Math.cos(ph) + r[0] * 0.45 - w.F[0] * 0.35,
                        rxy * Math.sin(ph) + r[1] * 0.45 - w.F[1] * 0.35,
                        zz + r[2] * 0.45 - w.F[2] * 0.35});
                // Drag 0.12 s caps the burst at 0.12 × speed; forward drift is a quarter of the
                // wave's speed at birth, and curl turns the heading by up to 4.5 rad per second
                // around F.
                Flight f = new Flight(P0, dir, (380 + 520 * h6) * size, 0.12, speedAt(ts) * 0.25, (h3 - 0.5) * 9);
                // kind sets the look: 36% streaks, 20% blobs, 36% strokes, 8% drops.
                double kind = hash(s.seed(), 37, k);
                double scale = (0.6 + 1.0 * h3 * h3) * gs * size; // mostly small spray, a few big embers
                if (kind < 0.36) phasedStreak(f, local, life, (8 + 6 * h6) * scale, 0.09 + 0.06 * h2, "streak", "dash", argb, k);
                else if (kind < 0.56) phasedBlob(f, local, life, (9 + 7 * h6) * scale, k);
                else if (kind < 0.92) phasedStroke(f, local, life, (8 + 7 * h6) * scale, kind, h7);
                else {
                    // Drops shrink from 30% of their life onward.
                    double sh = 1 - smooth(life * 0.3, life, local);
                    if (sh <= 0.02) continue;
                    double R = (2.5 + 3.0 * h6) * scale * sh * SCALE;
                    sprite(world(f.at(local)), R, R, 0, atlas.uv("drop_" + style));
                }
            }
        }

        /** One particle trajectory: decaying burst along dir + constant forward drift + heading curl around F. */
        final class Flight {
            /**
             * speed is px per second, drag a time constant in seconds, fwd px per second along F,
             * curl radians per second.
             */
            final double[] p0, dir; final double speed, drag, fwd, curl;
            Flight(double[] p0, double[] dir, double speed, double drag, double fwd, double curl) {
                this.p0 = p0; this.dir = dir; this.speed = speed; this.drag = drag; this.fwd = fwd; this.curl = curl;
            }
            double[] at(double tau) {
                // Negative times clamp to the start point, so trails that reach back before birth
                // collapse onto it.
                tau = Math.max(0, tau);
                double reach = speed * drag * (1 - Math.exp(-tau / drag));
                // The burst direction rotates about F by curl × tau, while the drift stays along
                // F.
                double[] d = turn(dir, w.F, curl * tau);
                return new double[]{p0[0] + w.F[0] * fwd * tau + d[0] * reach,
                        p0[1] + w.F[1] * fwd * tau + d[1] * reach, p0[2] + w.F[2] * fwd * tau + d[2] * reach};
            }
        }

        /**
         * A streak in three phases: a ribbon trailing the head, then three
         * shrinking dashes, then fading drops along the trail.
         */
        void phasedStreak(Flight f, double local, double life, double width, double trail,
                String streakTile, String dashTile, int color, int salt) {
            // q is the fraction of life used and selects one of three phases.
            double q = local / life;
            if (q < 0.5) { // ribbon trailing the head
                // The trail lengthens to its full time span over the first 0.08 s.
                double grow = Math.min(1, local / 0.08);
                int seg = 5;
                double[][] pts = new double[seg + 1][]; double[] widths = new double[seg + 1];
                // Samples the flight over the last trail × grow seconds, so the ribbon traces the
                // real path.
                double t0 = Math.max(0, local - trail * grow);
                for (int i = 0; i <= seg; i++) {
                    double t = t0 + (local - t0) * i / seg;
                    pts[i] = world(f.at(t));
                    widths[i] = width * SCALE;
                }
                ribbon(pts, widths, streakTile, color);
            } else if (q < 0.8) { // three shrinking dashes
                double p = (q - 0.5) / 0.3;
                for (int d = 0; d < 3; d++) {
                    // Dash centres fall further back and spread apart as p goes from 0 to 1.
                    double centre = local - trail * (0.15 + 0.35 * d) * (1 + 0.5 * p);
                    double half = trail * 0.11 * (1 - 0.5 * p);
                    double[][] pts = {world(f.at(centre - half)), world(f.at(centre)), world(f.at(centre + half))};
                    // Nearer dashes are wider, at 0.85, 0.60 and 0.35 of the width before
                    // shrinking.
                    double wd = width * (0.85 - 0.25 * d) * (1 - 0.45 * p)
                            * SCALE;
                    ribbon(pts, new double[]{wd, wd, wd}, dashTile, color);
                }
            } else { // drops at the trailing positions
                double p = (q - 0.8) / 0.2;
                for (int d = 0; d < 3; d++) {
                    // Drops shrink with p and reach zero only at the end of life.
                    double R = width * 0.32 * (1 - p) * (1 - 0.2 * d) * SCALE;
                    if (R <= 0) continue;
                    sprite(world(f.at(local - trail * (0.2 + 0.4 * d))), R, R, 0,
                            atlas.uv("drop_" + style), color);
                }
            }
        }

        /**
         * A brush-stroke sprite oriented along its flight: grows in, shrinks,
         * then breaks into two drops.
         */
        void phasedStroke(Flight f, double local, double life, double size, double kind, double h) {
            double q = local / life;
            double[] c = world(f.at(local));
            // Heading comes from the position 0.02 s ahead on the same flight.
            double[] ahead = world(f.at(local + 0.02));
            double angle = screenAngle(c, sub(ahead, c));
            // kind arrives in [0.56, 0.92): scythes cover up to 0.68, claws to 0.78, flames to
            // 0.86, tents the rest; h picks the variant, with three for flames.
            String tile = kind < 0.68 ? "scythe" + (h < 0.5 ? 0 : 1) : kind < 0.78 ? "claw" + (h < 0.5 ? 0 : 1)
                    : kind < 0.86 ? "flame" + (int) (h * 2.99) : "tent" + (h < 0.5 ? 0 : 1);
            // Width-to-height ratio per tile family.
            double ax = tile.startsWith("scythe") ? 1.0 : tile.startsWith("flame") ? 0.5 : 0.75;
            // Grows in over the first 10% of life.
            double grow = Math.min(1, q / 0.1);
            if (q < 0.7) {
                double R = size * grow * SCALE;
                sprite(c, R * ax, R, angle, atlas.uv(tile + "_" + style));
            } else if (q < 0.88) { // shrinking; scythes switch to their fading tile
                double p = (q - 0.7) / 0.18;
                double R = size * (1 - 0.45 * p) * SCALE;
                sprite(c, R * ax, R, angle, atlas.uv((tile.startsWith("scythe") ? "scythe2" : tile) + "_" + style));
            } else {
                double p = (q - 0.88) / 0.12;
                for (int d = 0; d < 2; d++) {
                    double R = size * 0.22 * (1 - p) * SCALE;
                    if (R > 0) sprite(world(f.at(local - 0.03 * (d + 1))), R, R, 0, atlas.uv("drop_" + style));
                }
            }
        }

        /** A flying splat that splits into three spreading parts and ends as drops. */
        void phasedBlob(Flight f, double local, double life, double size, int k) {
            double q = local / life;
            double h = hash(s.seed(), 39, k);
            double[] c = world(f.at(local));
            // Gives 0..3, one of the four splat tiles.
            int shape = (int) (h * 3.99);
            if (q < 0.45) {
                double R = size * Math.min(1, q / 0.15) * SCALE;
                sprite(c, R, R, h * Math.PI * 2 + q * 0.6, atlas.uv("splat" + shape + "_" + style));
            } else {
                // Split progress: 0 at 45% of life, 1 from 80% on.
                double p = q < 0.8 ? (q - 0.45) / 0.35 : 1;
                for (int i = 0; i < 3; i++) { // three parts spreading on screen
                    double a = h * Math.PI * 2 + i * Math.PI * 2 / 3;
                    double spread = size * 0.9 * p * SCALE;
                    // Offsets lie in the screen plane from the axes at the arc centre, so the
                    // parts spread across the screen rather than in depth.
                    double[] off = {axes[0][0] * Math.cos(a) + axes[1][0] * Math.sin(a),
                            axes[0][1] * Math.cos(a) + axes[1][1] * Math.sin(a),
                            axes[0][2] * Math.cos(a) + axes[1][2] * Math.sin(a)};
                    double[] ci = add(c, off, spread);
                    if (q < 0.8) {
                        double R = size * (0.55 - 0.15 * p) * SCALE;
                        // Each part steps to a different splat tile.
                        sprite(ci, R, R, a + q, atlas.uv("splat" + (shape + i) % 4 + "_" + style));
                    } else {
                        double R = size * 0.28 * (1 - (q - 0.8) / 0.2) * SCALE;
                        if (R > 0) sprite(ci, R, R, 0, atlas.uv("drop_" + style));
                    }
                }
            }
        }

        /**
         * Side streams launched beside the arc at `lanes` per second,
         * alternating sides and running forward with the wave.
         */
        void lanes() {
            if (s.lanes() <= 0) return;
            double rate = s.lanes(); // streams/second
            double size = Math.clamp(s.radius() / 120.0, 0.45, 1.7);
            // Births stop at 90% of flight, and slots born more than 0.8 s ago are skipped, longer
            // than the 0.70 s maximum life.
            int last = (int) Math.floor(Math.min(age, s.fly() * 0.9) * rate);
            int first = Math.max(0, (int) Math.floor((age - 0.8) * rate));
            for (int k = first; k <= last; k++) {
                double h0 = hash(s.seed(), 81, k), h1 = hash(s.seed(), 83, k);
                double h2 = hash(s.seed(), 85, k), h3 = hash(s.seed(), 87, k);
                double ts = (k + h0 * 0.8) / rate;
                double life = 0.35 + 0.35 * h1;
                double local = age - ts;
                // Streams born in the first 0.12 s are skipped.
                if (local < 0 || local > life || ts < 0.12) continue;
                double side = (k & 1) == 0 ? 1 : -1; // alternate sides
                double gs = growAt(ts);
                // θ lies between -0.25 H and -0.95 H, so every stream starts on the same half of
                // the arc.
                double theta = -H * (0.25 + 0.7 * h2);
                double[] base0 = arcPoint(centre(alongAt(ts), liftAt(ts)), theta, s.radius() - s.thick() * 0.5, gs);
                double offset = (s.thick() * 0.55 + 10 + 14 * h3) * gs; // clear of the band
                // Pushed out along N, off one side of the arc's plane.
                double[] P0 = {base0[0] + w.N[0] * side * offset, base0[1] + w.N[1] * side * offset,
                        base0[2] + w.N[2] * side * offset};
                // Mostly forward, angled away on its side and slightly upward.
                double[] dir = normalize(new double[]{w.F[0] * 0.85 + w.N[0] * side * 0.35,
                        w.F[1] * 0.85 + w.N[1] * side * 0.35 + 0.05, w.F[2] * 0.85 + w.N[2] * side * 0.35});
                // Forward drift is 45% of the wave's speed at birth.
                Flight f = new Flight(P0, dir, (300 + 300 * h3) * size, 0.12, speedAt(ts) * 0.45, side * (h1 - 0.3) * 2.5);
                // Narrow streams drawn with the lane tiles in the bright colour.
                phasedStreak(f, local, life, (3 + 2 * h2) * size * gs, 0.10 + 0.06 * h0,
                        "lane", "ldash", bright, k);
            }
        }

        /**
         * Warp pass: a distortion ribbon along the arc, plus a fainter one
         * where the arc was 0.12 s earlier. Fades with fray.
         */
        void shimmer(double[] O) {
            // Strength follows energy and the intro ramp and drops to 30% at full fray.
            double strength = Math.clamp(s.energy() * intro * (1 - 0.7 * fray), 0.0, 2.0);
            if (strength <= 0.01) return;
            shimmerBand(O, strength, 1);
            double t = age - 0.12;
            // The echo uses the centre 0.12 s ago and its growth divided by g, because shimmerBand
            // multiplies the scale by g again.
            if (t > 0) shimmerBand(centre(alongAt(t), liftAt(t)), strength * 0.6, growAt(t) / g);
        }

        /** One warp ribbon: alpha carries the strength, red a scrolling phase. */
        void shimmerBand(double[] O, double strength, double scaleK) {
            int segs = 24;
            // ribbon centred slightly inside the rim
            double k = g * scaleK;
            double mid = s.radius() - s.thick() * 0.45;
            // Phase wraps in 0..1 at 0.9 cycles per second, offset per seed.
            float phase = (float) ((age * 0.9 + s.seed() * 0.13) % 1.0);
            // Example: strength 0.7 gives alpha round(0.35 × 255) = 89; green and blue stay zero.
            int color = (Math.round(Math.clamp((float) strength * 0.5f, 0f, 1f) * 255f) << 24)
                    | (Math.round(phase * 255f) << 16);
            double[][] pts = new double[segs + 1][]; double[] widths = new double[segs + 1];
            for (int j = 0; j <= segs; j++) {
                double u = j / (double) segs, theta = -H + 2 * H * u;
                double sw = swell(u);
                pts[j] = world(arcPoint(O, theta, mid, k));
                // Warp ribbons are much wider than the band: 2.6 thicknesses at mid-arc plus 0.8
                // everywhere.
                widths[j] = (s.thick() * sw * 2.6 + s.thick() * 0.8) * k * SCALE;
            }
            // Texture u repeats once per 40 px of arc length.
            float span = (float) (s.radius() * 2 * H / 40);
            int n = pts.length; double[] prev = null; double[][] sides = new double[n][];
            for (int i = 0; i < n; i++) {
                double[] a = pts[Math.max(0, i - 1)], b = pts[Math.min(n - 1, i + 1)];
                double[] seg = sub(b, a);
                double[] side = cross(seg, new double[]{-pts[i][0], -pts[i][1], -pts[i][2]});
                // A degenerate side falls back to the previous one, or to the x axis at the first
                // point.
                if (len(side) < 1e-9) side = prev == null ? new double[]{1, 0, 0} : prev;
                side = normalize(side);
                // Flips to the same side as the previous point so the ribbon does not twist.
                if (prev != null && dot(side, prev) < 0) side = new double[]{-side[0], -side[1], -side[2]};
                prev = side;
                sides[i] = new double[]{side[0] * widths[i] * 0.5, side[1] * widths[i] * 0.5, side[2] * widths[i] * 0.5};
            }
            for (int i = 0; i + 1 < n; i++) { // u runs along the arc
                double[] p = pts[i], q = pts[i + 1], sp = sides[i], sq = sides[i + 1];
                float ua = span * i / (n - 1), ub = span * (i + 1) / (n - 1);
                // Warp vertices carry material 0 and v from 0 to 1 across the ribbon.
                vertex(warp, p[0] - sp[0], p[1] - sp[1], p[2] - sp[2], ua, 0, color, 0);
                vertex(warp, p[0] + sp[0], p[1] + sp[1], p[2] + sp[2], ua, 1, color, 0);
                vertex(warp, q[0] + sq[0], q[1] + sq[1], q[2] + sq[2], ub, 1, color, 0);
                vertex(warp, q[0] - sq[0], q[1] - sq[1], q[2] - sq[2], ub, 0, color, 0);
            }
        }

        // ── screen-space billboarding ──
        static double[][] screenAxes(double[] c) {
            // c is camera-relative, so it already is the view ray to that point.
            double[] view = normalize(c);
            double[] right = cross(view, new double[]{0, 1, 0});
            // Looking straight up or down makes the cross with world up vanish, so x is used.
            if (len(right) < 1e-6) right = new double[]{1, 0, 0};
            else right = normalize(right);
            // up is perpendicular to both right and the view ray.
            double[] up = cross(right, view);
            return new double[][]{right, up};
        }

        double screenAngle(double[] c, double[] d) {
            double[][] ax = axes;
            // Angle of d on screen measured from up toward negative right; sprite rotates its axes
            // the same way, so its y axis, the hy extent, points along d.
            return Math.atan2(-dot(d, ax[0]), dot(d, ax[1]));
        }

        void sprite(double[] c, double hx, double hy, double angle, float[] reg) {
            sprite(c, hx, hy, angle, reg, argb);
        }

        /** A camera-facing strip along a polyline, textured from tail to head. */
        void ribbon(double[][] pts, double[] widths, String tile, int color) {
            // The whole ribbon is skipped if any point is near the camera.
            for (double[] p : pts) if (tooNear(p)) return;
            float[] reg = atlas.uv(tile + "_" + style);
            int n = pts.length; double[] prev = null; double[][] sides = new double[n][];
            for (int i = 0; i < n; i++) {
                double[] a = pts[Math.max(0, i - 1)], b = pts[Math.min(n - 1, i + 1)];
                double[] side = cross(sub(b, a), new double[]{-pts[i][0], -pts[i][1], -pts[i][2]});
                // Falls back to the previous side, or to screen right at the first point.
                if (len(side) < 1e-12) side = prev == null ? axes[0] : prev;
                side = normalize(side);
                if (prev != null && dot(side, prev) < 0) side = new double[]{-side[0], -side[1], -side[2]};
                prev = side;
                sides[i] = new double[]{side[0] * widths[i] * 0.5, side[1] * widths[i] * 0.5, side[2] * widths[i] * 0.5};
            }
            // One depth-bias layer for the whole ribbon.
            double bias2 = Math.min(0.6, 0.0012 * layer++);
            for (int i = 0; i + 1 < n; i++) {
                double[] p = add(pts[i], toward, bias2), q = add(pts[i + 1], toward, bias2);
                double[] sp = sides[i], sq = sides[i + 1];
                // v runs from the bottom of the region at the tail to the top at the head.
                float va = reg[1] + reg[3] * (1 - (float) i / (n - 1)), vb = reg[1] + reg[3] * (1 - (float) (i + 1) / (n - 1));
                vertex(base, p[0] - sp[0], p[1] - sp[1], p[2] - sp[2], reg[0], va, color, mode);
                vertex(base, p[0] + sp[0], p[1] + sp[1], p[2] + sp[2], reg[0] + reg[2], va, color, mode);
                vertex(base, q[0] + sq[0], q[1] + sq[1], q[2] + sq[2], reg[0] + reg[2], vb, color, mode);
                vertex(base, q[0] - sq[0], q[1] - sq[1], q[2] - sq[2], reg[0], vb, color, mode);
            }
        }

        /**
         * Input is camera-relative, so this is distance to the camera, compared squared.
         */
        static boolean tooNear(double[] c) { return c[0] * c[0] + c[1] * c[1] + c[2] * c[2] < NEAR * NEAR; } // ~3 blocks

        /**
         * hx and hy are half extents in blocks along the rotated screen axes; corners go out
         * top-left, top-right, bottom-right, bottom-left, the same order quad uses.
         */
        void sprite(double[] c, double hx, double hy, double angle, float[] reg, int color) {
            if (tooNear(c)) return; // skip sprites right at the camera
            double[][] ax = axes;
            // each layer is pulled slightly further toward the camera so
            // overlapping quads don't z-fight
            double bias = Math.min(0.6, 0.0012 * layer++);
            c = add(c, toward, bias);
            double cs = Math.cos(angle), sn = Math.sin(angle);
            // The screen axes rotated by angle.
            double[] x = {ax[0][0] * cs + ax[1][0] * sn, ax[0][1] * cs + ax[1][1] * sn, ax[0][2] * cs + ax[1][2] * sn};
            double[] y = {-ax[0][0] * sn + ax[1][0] * cs, -ax[0][1] * sn + ax[1][1] * cs, -ax[0][2] * sn + ax[1][2] * cs};
            double[] tl = {c[0] - x[0] * hx + y[0] * hy, c[1] - x[1] * hx + y[1] * hy, c[2] - x[2] * hx + y[2] * hy};
            double[] tr = {c[0] + x[0] * hx + y[0] * hy, c[1] + x[1] * hx + y[1] * hy, c[2] + x[2] * hx + y[2] * hy};
            double[] br = {c[0] + x[0] * hx - y[0] * hy, c[1] + x[1] * hx - y[1] * hy, c[2] + x[2] * hx - y[2] * hy};
            double[] bl = {c[0] - x[0] * hx - y[0] * hy, c[1] - x[1] * hx - y[1] * hy, c[2] - x[2] * hx - y[2] * hy};
            vertex(base, tl[0], tl[1], tl[2], reg[0], reg[1], color, mode);
            vertex(base, tr[0], tr[1], tr[2], reg[0] + reg[2], reg[1], color, mode);
            vertex(base, br[0], br[1], br[2], reg[0] + reg[2], reg[1] + reg[3], color, mode);
            vertex(base, bl[0], bl[1], bl[2], reg[0], reg[1] + reg[3], color, mode);
        }

        /**
         * Always uses argb and the style's material, with no depth bias or near-camera check.
         */
        void quad(VertexConsumer out, double[] a, double[] b, double[] c, double[] d,
                  float u0, float v0, float u1, float v1) {
            vertex(out, a[0], a[1], a[2], u0, v0, argb, mode);
            vertex(out, b[0], b[1], b[2], u1, v0, argb, mode);
            vertex(out, c[0], c[1], c[2], u1, v1, argb, mode);
            vertex(out, d[0], d[1], d[2], u0, v1, argb, mode);
        }

        void vertex(VertexConsumer out, double x, double y, double z, float u, float v, int color, int material) {
            // The second UV channel carries the material value in its first component; every call
            // is counted so write can report a total.
            out.addVertex((float) x, (float) y, (float) z).setUv(u, v).setColor(color).setUv2(material, 0);
            vertices++;
        }
    }

    /** Lowest y component of the arc's unit radials within ±half of F. */
    static double lowest(double[] F, double[] X, double half) {
        // Candidates start as the radial y at the two caps, ±half.
        double low = Math.min(F[1] * Math.cos(half) + X[1] * Math.sin(half), F[1] * Math.cos(half) - X[1] * Math.sin(half));
        // The radial y peaks downward at angle atan2(-X.y, -F.y) with value -hypot(F.y, X.y); that
        // replaces the caps only if the angle lies within the arc. Example: horizontal F, X up,
        // half 66 degrees: the minimum sits at -90 degrees, outside, so the caps give about -0.91.
        if (Math.abs(Math.atan2(-X[1], -F[1])) <= half) low = -Math.hypot(F[1], X[1]);
        return low;
    }

    /**
     * t is clamped, so callers may pass progress outside 0..1.
     */
    private static double lerp(double a, double b, double t) { t = Math.clamp(t, 0.0, 1.0); return a + (b - a) * t; }

    /**
     * 0 before a, 1 after b, with zero slope at both ends.
     */
    private static double smooth(double a, double b, double x) { double t = Math.clamp((x - a) / (b - a), 0.0, 1.0); return t * t * (3 - 2 * t); }

    /** Deterministic per-particle hash in [0, 1). */
    static double hash(int seed, int salt, int k) {
        // Mixes seed, salt and index with int multiplies that wrap on overflow, then folds high
        // bits down.
        int h = seed * 374761393 + salt * 668265263 + k * -2048144777;
        h = (h ^ (h >>> 13)) * 1274126177;
        h = h ^ (h >>> 16);
        // Reads the int as unsigned and divides by 2^32, giving a value in [0, 1).
        return (h & 0xffffffffL) / 4294967296.0;
    }

    /**
     * Rotates v about axis a by angle radians (Rodrigues' formula); a must be unit length, as F
     * is.
     */
    private static double[] turn(double[] v, double[] a, double angle) {
        double c = Math.cos(angle), s = Math.sin(angle), d = dot(a, v);
        double[] x = cross(a, v);
        return new double[]{v[0] * c + x[0] * s + a[0] * d * (1 - c),
                v[1] * c + x[1] * s + a[1] * d * (1 - c), v[2] * c + x[2] * s + a[2] * d * (1 - c)};
    }

    private static double dot(double[] a, double[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }

    private static double len(double[] a) { return Math.sqrt(dot(a, a)); }

    private static double dist(double[] a, double[] b) { return len(sub(a, b)); }

    private static double[] sub(double[] a, double[] b) { return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]}; }

    private static double[] mid(double[] a, double[] b) { return new double[]{(a[0] + b[0]) * 0.5, (a[1] + b[1]) * 0.5, (a[2] + b[2]) * 0.5}; }

    private static double[] add(double[] a, double[] d, double k) { return new double[]{a[0] + d[0] * k, a[1] + d[1] * k, a[2] + d[2] * k}; }

    private static double[] normalize(double[] a) {
        double l = len(a);
        // Near-zero vectors become straight up instead of dividing by zero.
        return l < 1e-12 ? new double[]{0, 1, 0} : new double[]{a[0] / l, a[1] / l, a[2] / l};
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static String str(JsonObject o, String key, String fallback) { return o.has(key) ? o.get(key).getAsString() : fallback; }

    /**
     * Present values that are not numbers throw from Gson's getter rather than using the fallback.
     */
    private static double num(JsonObject o, String key, double fallback) { return o.has(key) ? o.get(key).getAsDouble() : fallback; }

    private static double[] vec(JsonObject o, String key, double x, double y, double z) {
        if (!o.has(key)) return new double[]{x, y, z};
        JsonArray a = o.getAsJsonArray(key);
        // Takes the first three entries; a shorter array throws.
        return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
    }
}
