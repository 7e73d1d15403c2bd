/*
 * Each client custom-geometry pass walks the active resurreccion runs, keeps those inside their
 * time window and within 128 blocks of the camera, and reads each run's cutscene "fx" section. It
 * builds a placement frame from the run's origin and yaw, then hands the frame to one of three
 * painters chosen by the run's release name. Each painter samples eased keyframe curves at the
 * run's elapsed ticks. It then submits geometry through ZangetsuBankaiVfx, either as deformed
 * shared shapes (drawCarrier) or as procedural quads written through a corner callback
 * (drawQuads). The class holds no mutable state: particle positions are rebuilt every frame from
 * hashes of particle index and lifetime cycle, and each stream key carries the caster id.
 */
package net.mcreator.bleachcraft.client.arrancar;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.mcreator.bleachcraft.client.cutscene.AuthoredCutscene;
import net.mcreator.bleachcraft.client.cutscene.ZangetsuBankaiFx;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingBakedClips;
import net.mcreator.bleachcraft.client.render.reiatsu.ZangetsuBankaiMaterial;
import net.mcreator.bleachcraft.client.vfx.zangetsu.ZangetsuBankaiVfx;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/**
 * Client-side release effects for running resurreccion cutscenes: Pantera,
 * Los Lobos and Murcielago, each driven by the cutscene's "fx" section.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class ResurreccionReleaseVfx {

    /** Distance culling radius around a run's origin. */
    private static final double VIEW = 128.0;
    /**
     * Final argument to drawCarrier and drawQuads. Smoke shells use 44, and glow layers use 45
     * plus offsets: the outer billow uses 44, puffs, tip and splashes 46, rain 47, and spiral
     * bands 48.
     */
    private static final int SMOKE_ORDER = 44;
    private static final int GLOW_ORDER = 45;

    /** Upper bound on the rain streaks drawn per run. */
    static final int RAIN_BUDGET = 1400;

    /**
     * Static-only holder; never instantiated.
     */
    private ResurreccionReleaseVfx() {
    }

    /**
     * Render-time entry point; everything after the early exits below runs once per frame for
     * every qualifying run.
     */
    @SubscribeEvent
    public static void submit(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing to draw without a loaded level or at least one run, and the clip bake below is
        // skipped too.
        if (mc.level == null || ResurreccionReleaseClient.runs().isEmpty())
            return;
        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        if (camera == null)
            return;
        // Bake any pending clips at render time.
        if (DeathdealingBakedClips.hasPending())
            DeathdealingBakedClips.bakePending(event.getSubmitNodeCollector(), camera);
        // Fractional game time keeps motion smooth between ticks, e.g. game time 1000 with partial
        // 0.25 gives now = 1000.25.
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + partial;
        for (ResurreccionReleaseClient.Run run : ResurreccionReleaseClient.runs()) {
            // T is the elapsed ticks since the run started, e.g. a run at tick 990 gives T =
            // 10.25. The window ends at the larger of the cutscene length and the fx length, so
            // either one may outlast the other.
            double T = now - run.tick();
            // Squared distance against VIEW * VIEW (16384) avoids a square root per run.
            if (T < 0 || T > Math.max(run.ticks(), run.fxTicks())
                    || run.origin().distanceToSqr(camera.pos) > VIEW * VIEW)
                continue;
            JsonObject fx;
            // Any RuntimeException from the lookup or the section read skips only this run; later
            // runs in the loop still draw.
            try {
                fx = AuthoredCutscene.get(run.cutscene()).section("fx");
            } catch (RuntimeException missing) {
                continue; // missing cutscene: draw nothing
            }
            // A cutscene without an "fx" section draws nothing.
            if (fx == null)
                continue;
            // Two perpendicular horizontal unit vectors from the yaw; yaw 0 gives (-1, 0, 0) and
            // (0, 0, -1).
            double r = Math.toRadians(run.yaw());
            double s = Math.sin(r), c = Math.cos(r);
            ZangetsuBankaiVfx.Place place = new ZangetsuBankaiVfx.Place(
                    run.origin(), new Vec3(-c, 0, -s), new Vec3(s, 0, -c));
            // Per-caster key so concurrent runs use separate streams.
            String key = "res_release_" + run.casterId() + "_";
            // Release names are matched exactly, so an unrecognised release draws nothing.
            if ("pantera".equals(run.release()))
                pantera(event.getSubmitNodeCollector(), camera.pos, place, fx, T, key);
            else if ("loslobos".equals(run.release()))
                losLobos(event.getSubmitNodeCollector(), camera.pos, place, fx, T, key);
            else if ("murcielago".equals(run.release()))
                murcielago(event.getSubmitNodeCollector(), camera.pos, place, fx, T, key);
        }
    }

    /** Smoothstep-eased interpolation through the authored {t, v} keys, held flat outside. */
    static double at(JsonObject fx, String name, double T) {
        // An unauthored curve reads as 0, which turns that layer off.
        if (!fx.has(name))
            return 0;
        JsonArray keys = fx.getAsJsonArray(name);
        // Keys are parsed again on every call, once per curve per frame. Each key must be an array
        // of at least two numbers.
        double[][] k = new double[keys.size()][];
        for (int i = 0; i < k.length; i++) {
            JsonArray p = keys.get(i).getAsJsonArray();
            k[i] = new double[] { p.get(0).getAsDouble(), p.get(1).getAsDouble() };
        }
        // An empty array also reads as 0.
        if (k.length == 0)
            return 0;
        // Before the first key the first value is held. Keys must be in ascending t, because the
        // scan below takes the first key whose time is at or past T.
        if (T <= k[0][0])
            return k[0][1];
        for (int i = 1; i < k.length; i++)
            if (T <= k[i][0]) {
                // f is the fraction through the segment; the 1e-6 floor stops a zero-length span
                // (two keys at one time) from dividing by zero.
                double f = (T - k[i - 1][0]) / Math.max(1e-6, k[i][0] - k[i - 1][0]);
                // Smoothstep f*f*(3-2f) eases in and out. Keys [[0,0],[10,1]] at T=5 give f=0.5
                // and 0.5; at T=2.5 they give f=0.25 and 0.0625*2.5 = 0.15625.
                return k[i - 1][1] + (k[i][1] - k[i - 1][1]) * f * f * (3 - 2 * f);
            }
        // Past the last key the last value is held.
        return k[k.length - 1][1];
    }

    /**
     * A null object is allowed, so subsections fetched with getAsJsonObject, which gives null when
     * absent, fall back to defaults.
     */
    private static double num(JsonObject o, String name, double fallback) {
        return o != null && o.has(name) ? o.get(name).getAsDouble() : fallback;
    }

    /**
     * Accepts either an integer or a hex string with an optional '#'. The fallback 0x3FE6FF splits
     * into 63, 230 and 255, giving about 0.247, 0.902 and 1.0.
     */
    private static float[] rgb(JsonObject fx, String name, int fallback) {
        int v = fallback;
        if (fx.has(name)) {
            JsonElement e = fx.get(name);
            v = e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
                    ? e.getAsInt()
                    : Integer.parseInt(e.getAsString().replace("#", ""), 16);
        }
        // The masks keep only the low 24 bits, so any higher bits are ignored.
        return new float[] { (v >> 16 & 255) / 255f, (v >> 8 & 255) / 255f, (v & 255) / 255f };
    }

    /** A float RGB triple from the fx section, or the fallback when absent. */
    private static float[] colour(JsonObject fx, String name, float[] fallback) {
        if (!fx.has(name))
            return fallback;
        // Values are used as authored, without clamping. Extra elements are ignored, and fewer
        // than three makes JsonArray.get throw.
        JsonArray a = fx.getAsJsonArray(name);
        return new float[] { a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat() };
    }

    // ======================================================================
    // PANTERA -- aura column, ground layer, smoke shells and wisps.
    // ======================================================================

    private static void pantera(SubmitNodeCollector out, Vec3 camera, ZangetsuBankaiVfx.Place place,
                                JsonObject fx, double T, String key) {
        // Seconds at 20 ticks per second, passed to the material as its time input.
        float time = (float) (T / 20.0);
        float[] tint = rgb(fx, "tint", 0x3FE6FF), smoke = colour(fx, "smokeColor", new float[] { 0.8f, 0.82f, 0.85f });
        // May be null when the section has no AURA object; num then returns the defaults.
        JsonObject aura = fx.getAsJsonObject("AURA");
        // Index 0 and 2 act as the base shape's bottom radius and height, judging by how the Los
        // Lobos deformers read the same array. A null shape skips the aura.
        double[] col = ZangetsuBankaiVfx.cylinderShape("column");
        if (col != null) {
            // Scales the stored shape to the authored size, e.g. a shape radius of 0.31 with the
            // default 0.62 gives sh = 2.
            double sh = num(aura, "radius", 0.62) / col[0];
            double sv = num(aura, "height", 2.6) / col[2];
            ZangetsuBankaiVfx.drawCarrier(out, camera, place, "column", ZangetsuBankaiMaterial.Mode.COLUMN, time, (float) at(fx, "aura", T), 0, 0, tint, smoke, 0,
                    (x, y, z, o) -> { o[0] = x * sh; o[1] = y * sv; o[2] = z * sh; }, key + "aura", GLOW_ORDER);
        }
        // Ground is scaled in x and z only; its height stays as stored.
        double gs = num(fx, "GROUND_SIZE", 4.0) / ZangetsuBankaiVfx.groundSize();
        ZangetsuBankaiVfx.drawCarrier(out, camera, place, "ground", ZangetsuBankaiMaterial.Mode.GROUND, time, (float) at(fx, "ground", T), 0, 0, tint, smoke, 0,
                (x, y, z, o) -> { o[0] = x * gs; o[1] = y; o[2] = z * gs; }, key + "ground", GLOW_ORDER);
        // All shells share one intensity but take their own spin. The loop relies on
        // ZangetsuBankaiFx's shells array having at least smokeShells() entries.
        float sk = (float) at(fx, "smoke", T);
        for (int i = 0; i < ZangetsuBankaiVfx.smokeShells(); i++)
            ZangetsuBankaiVfx.drawCarrier(out, camera, place, "smoke_" + i, ZangetsuBankaiMaterial.Mode.SMOKE, time, sk,
                    (float) ZangetsuBankaiFx.get().shells[i].spin(), 0, tint, smoke, 0, null, key + "smoke_" + i, SMOKE_ORDER);
        // WISP_SCALE defaults to 0.45.
        ZangetsuBankaiVfx.drawWisps(out, camera, place, time, (float) at(fx, "wisps", T), tint,
                num(fx, "WISP_SCALE", 0.45), key + "wisps");
    }

    // ======================================================================
    // LOS LOBOS -- ground smoke, aura, a billowing column, puffs, vacuum
    // rings and streaks, and sparks.
    // ======================================================================

    /** Deterministic hash for the value noise below. */
    private static double h31(double x, double y, double z) {
        // The fractional part of a large scaled sine gives a value in [0, 1) that is the same for
        // the same inputs.
        double v = Math.sin(x * 127.1 + y * 311.7 + z * 74.7) * 43758.5453;
        return v - Math.floor(v);
    }

    /**
     * Value noise: hashes at the eight surrounding lattice corners are blended trilinearly, so the
     * result stays in [0, 1).
     */
    private static double vnoise(double x, double y, double z) {
        double ix = Math.floor(x), iy = Math.floor(y), iz = Math.floor(z);
        double fx = x - ix, fy = y - iy, fz = z - iz;
        // The smoothstep fade gives zero slope at lattice points, which avoids visible creases
        // along cell edges.
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        fz = fz * fz * (3 - 2 * fz);
        double a = lerp(lerp(h31(ix, iy, iz), h31(ix + 1, iy, iz), fx),
                lerp(h31(ix, iy + 1, iz), h31(ix + 1, iy + 1, iz), fx), fy);
        double b = lerp(lerp(h31(ix, iy, iz + 1), h31(ix + 1, iy, iz + 1), fx),
                lerp(h31(ix, iy + 1, iz + 1), h31(ix + 1, iy + 1, iz + 1), fx), fy);
        return lerp(a, b, fz);
    }

    /**
     * Five octaves with halving weights 0.5 down to 0.03125 add up to at most 0.96875. Each octave
     * scales coordinates by 2.03 and shifts them so octaves do not line up.
     */
    private static double fbm(double x, double y, double z) {
        double a = 0.5, s = 0;
        for (int k = 0; k < 5; k++) {
            s += a * vnoise(x, y, z);
            x = x * 2.03 + 1.7;
            y = y * 2.03 + 9.2;
            z = z * 2.03 + 3.1;
            a *= 0.5;
        }
        return s;
    }

    private static double lerp(double a, double b, double f) { return a + (b - a) * f; }
    private static double frac(double v) { return v - Math.floor(v); }

    /**
     * Two-input form of the same hash: i is the particle index and s a salt, so each attribute of
     * one particle draws its own value.
     */
    private static double hash(double i, double s) {
        return frac(Math.sin(i * 127.1 + s * 311.7) * 43758.5453);
    }

    private static void losLobos(SubmitNodeCollector out, Vec3 camera, ZangetsuBankaiVfx.Place place,
                                 JsonObject fx, double T, String key) {
        // t is the same seconds value kept in double precision for the deformers and particle
        // maths.
        float time = (float) (T / 20.0);
        double t = T / 20.0;
        // blue is used only for the sparks.
        float[] glow = rgb(fx, "glow", 0x5FF2FF), blue = rgb(fx, "tint", 0x6F95FF);
        float[] smoke = colour(fx, "smokeColor", new float[] { 0.84f, 0.93f, 0.97f });
        // Every curve is sampled once per frame and then captured by the lambdas below.
        double ground = at(fx, "ground", T), stretch = at(fx, "stretch", T);
        double clear = at(fx, "clear", T), rise = at(fx, "rise", T), column = at(fx, "column", T);

        // 1. ground smoke shells, stretched upward and outward over time
        double sx = 0.38 + 0.20 * stretch + 0.30 * clear, sy = 0.38 + 1.25 * stretch;
        // Uses at most the first two smoke shells.
        for (int i = 0; i < Math.min(2, ZangetsuBankaiVfx.smokeShells()); i++)
            ZangetsuBankaiVfx.drawCarrier(out, camera, place, "smoke_" + i, ZangetsuBankaiMaterial.Mode.SMOKE, time, (float) ground,
                    (float) ZangetsuBankaiFx.get().shells[i].spin(), 0, glow, smoke, 0,
                    (x, y, z, o) -> { o[0] = x * sx; o[1] = y * sy; o[2] = z * sx; }, key + "ground_" + i, SMOKE_ORDER);

        // narrow aura column around the caster
        double aura = at(fx, "aura", T);
        double[] colShape = ZangetsuBankaiVfx.cylinderShape("column");
        // Intensities at or below 0.005 are treated as invisible and skipped here and in the later
        // layers.
        if (aura > 0.005 && colShape != null) {
            // Fixed 0.5 radius and 2.3 height, unlike Pantera's authored AURA sizes; intensity is
            // boosted by 1.3.
            double ah = 0.5 / colShape[0], av = 2.3 / colShape[2];
            ZangetsuBankaiVfx.drawCarrier(out, camera, place, "column", ZangetsuBankaiMaterial.Mode.COLUMN, time, (float) (aura * 1.3),
                    0, 0, glow, smoke, 0, (x, y, z, o) -> { o[0] = x * ah; o[1] = y * av; o[2] = z * ah; }, key + "aura", GLOW_ORDER);
        }

        // 2. the billowing column: two turbulent shells, inner and outer, whose
        //    radius follows fbm churn and twists with height and time.
        JsonObject C = fx.getAsJsonObject("COLUMN");
        // COLUMN may be absent; num and pair then return the defaults.
        if (column > 0.005 && colShape != null) {
            double H = num(C, "height", 7.5);
            // Each pair gives the bottom and top radius of one shell.
            double[][] radii = { pair(C, "inner", 1.05, 1.55), pair(C, "outer", 1.6, 2.4) };
            for (int i = 0; i < 2; i++) {
                final double r0 = radii[i][0], r1 = radii[i][1];
                // Seeds 1 and 9001 and noise offsets 0 and 3.7 keep the two shells from churning
                // in step. The inner shell gets order 45 and the outer 44.
                final int seed = 1 + i * 9000;
                final double seedOff = i * 3.7;
                ZangetsuBankaiVfx.drawCarrier(out, camera, place, "column", ZangetsuBankaiMaterial.Mode.BILLOW, time, (float) column,
                        (float) rise, (float) clear, glow, smoke, seed, (x, y, z, o) -> {
                    // v is the vertex height normalised over the shape's span, where index 3 is
                    // its base y and index 2 its height, clamped to [0, 1].
                    double v = Math.clamp((y - colShape[3]) / colShape[2], 0, 1);
                    double a = Math.atan2(z, x);
                    double yy = v * H;
                    // Sampling noise on a circle of radius 1.3 makes the churn wrap seamlessly
                    // around the axis. The -t*1.9 term makes each noise feature appear at greater
                    // yy as time passes, so the pattern climbs.
                    double churn = fbm(Math.cos(a) * 1.3 + seedOff, yy * 0.75 - t * 1.9, Math.sin(a) * 1.3 + t * 0.4);
                    // churn lies in [0, 0.97), so the first term spans about -0.275 to +0.258. The
                    // two sines add up to ±0.19, so bulge stays roughly between 0.54 and 1.45.
                    double bulge = 1 + 0.55 * (churn - 0.5) + 0.12 * Math.sin(a * 3 + yy * 1.6 - t * 3.0)
                            + 0.07 * Math.sin(a * 7 - yy * 2.9 + t * 2.2);
                    // Angular twist that varies with height and time, so the surface ripples
                    // sideways.
                    double turn = a + 0.25 * Math.sin(yy * 1.1 - t * 2.5);
                    // For the inner shell at v=0.5 with bulge 1 and clear 1, the radius is 1.3 *
                    // 1.35 = 1.755.
                    double rr = (r0 + (r1 - r0) * v) * bulge * (1 + 0.35 * clear);
                    o[0] = Math.cos(turn) * rr;
                    // Clearing lifts the top of the column by up to 1.2.
                    o[1] = yy + clear * 1.2 * v;
                    o[2] = Math.sin(turn) * rr;
                }, key + "column_" + i, GLOW_ORDER - i);
            }
        }

        // 3. camera-facing puffs spawned on the column's outer radius, drifting
        //    outward and upward over their lifetime.
        double[] cam = ZangetsuBankaiVfx.cameraLocal(camera, place);
        double puff = at(fx, "puffs", T);
        if (puff > 0.005) {
            final int n = (int) num(fx, "PUFFS", 80);
            final double[] life = pair(fx, "PUFF_LIFE", 1.1, 2.0);
            final double[] size = pair(fx, "PUFF_SIZE", 0.45, 1.9);
            final double H = num(C, "height", 7.5);
            final double[] outer = pair(C, "outer", 1.6, 2.4);
            ZangetsuBankaiVfx.drawQuads(out, camera, place, ZangetsuBankaiMaterial.Mode.PUFF, time, (float) puff, 0, glow, smoke,
                    key + "puffs", GLOW_ORDER + 1, corner -> {
                for (int i = 0; i < n; i++) {
                    // Each puff's lifetime is fixed by its index and lies in the PUFF_LIFE range.
                    double lf = life[0] + (life[1] - life[0]) * hash(i, 11);
                    // p is the 0..1 progress through the current life, and floor(ph) counts the
                    // lives already completed.
                    double ph = t / lf + hash(i, 12), p = frac(ph);
                    // Puff 4 in its third life (floor 2) uses s = 110, so each new life picks
                    // fresh spawn values.
                    int s = i + (int) Math.floor(ph) * 53;           // reseed per lifetime
                    // Spawn height runs from 0.30 to 1.15 of H, scaled by rise with a cap of 1, so
                    // puffs stay low until the column has risen.
                    double y0 = (0.30 + 0.85 * hash(s, 13)) * H * Math.min(1.0, rise * 1.05);
                    // Outer radius at that height fraction, pulled in to 0.92 so puffs start just
                    // inside the surface.
                    double r0 = (outer[0] + (outer[1] - outer[0]) * (y0 / H)) * 0.92;
                    // The angle drifts by up to ±0.8 rad over one life.
                    double a = hash(s, 14) * Math.PI * 2 + (hash(s, 15) - 0.5) * 1.6 * p;
                    double rr = r0 + (0.5 + 1.1 * hash(s, 16)) * p;             // drag away from the axis
                    double[] c = { Math.cos(a) * rr, y0 + (0.5 + 0.9 * hash(s, 17)) * p, Math.sin(a) * rr };
                    // Size grows from 0.5x to 1.2x of the base value over the life.
                    double sz = (size[0] + (size[1] - size[0]) * hash(s, 18)) * (0.5 + 0.7 * p);
                    // Alpha is 0 at birth and death and 255 at p=0.5.
                    int alpha = (int) Math.round(Math.clamp(Math.sin(Math.PI * p), 0, 1) * 255);
                    // Height is 0.7 to 1.2 of the width, extra carries p, and the seed is at least
                    // 1.
                    billboard(corner, c, sz, sz * (0.7 + 0.5 * hash(s, 19)), cam, null, alpha, (float) p,
                            Math.max(1, (int) Math.round(hash(s, 20) * 30000)));
                }
            });
        }

        // 4. the vacuum: rings rushing up the column and vertical streaks.
        double vac = at(fx, "vacuum", T);
        // May be null; every value then comes from the defaults.
        JsonObject V = fx.getAsJsonObject("VACUUM");
        if (vac > 0.005) {
            final int rings = (int) num(V, "rings", 5);
            final int streaks = (int) num(V, "streaks", 26);
            // Seconds per ring climb.
            final double period = num(V, "period", 0.75);
            final double top = num(V, "top", 9.0);
            final double[] rr = pair(V, "r", 1.0, 2.05);
            double[] shell = ZangetsuBankaiVfx.cylinderShape("smoke_0");

            // thin rings, each widening as it climbs
            if (shell != null) {
                for (int i = 0; i < rings; i++) {
                    // Offsets i/rings stagger the rings evenly, e.g. with 5 rings and period 0.75
                    // a new ring starts every 0.15 s.
                    double p = frac(t / period + (double) i / rings);
                    // Each ring climbs from 0.30 to 0.30 + top.
                    double y = 0.30 + p * top;
                    double r = rr[0] + (rr[1] - rr[0]) * p;
                    double band = 0.55 * (1 + 0.6 * p);
                    // Brightness peaks at 0.45 * vac halfway up and is 0 at both ends.
                    float k = (float) (vac * Math.sin(Math.PI * p) * 0.45);
                    // Offsetting time by i and using seed 1 + 37i keep the rings from looking
                    // identical.
                    ZangetsuBankaiVfx.drawCarrier(out, camera, place, "smoke_0", ZangetsuBankaiMaterial.Mode.AIR, time + i, k,
                            1, 0, glow, smoke, 1 + i * 37, (x, yy, z, o) -> {
                        double v = Math.clamp((yy - shell[3]) / shell[2], 0, 1);
                        double rad = shell[0] + (shell[1] - shell[0]) * v;
                        // Pushes every vertex horizontally onto a circle of radius r; the 1e-6
                        // floor guards vertices on the axis.
                        double sc = r / Math.max(1e-6, Math.hypot(x, z));
                        // Flattens the shell into a band centred on y, 0.55 thick at the bottom
                        // and 0.88 at the top.
                        o[0] = x * sc; o[1] = y - band / 2 + v * band; o[2] = z * sc;
                    }, key + "ring_" + i, GLOW_ORDER);
                }
            }
            // streaks -- long, near-vertical lines in radial lanes
            ZangetsuBankaiVfx.drawQuads(out, camera, place, ZangetsuBankaiMaterial.Mode.AIR, time, (float) vac, 0, glow, smoke,
                    key + "streaks", GLOW_ORDER, corner -> {
                // A fixed up axis keeps each streak vertical, so it turns only about y to face the
                // camera.
                final double[] up = { 0, 1, 0 };
                for (int i = 0; i < streaks; i++) {
                    // Streak lifetimes run from 0.35 to 0.65 s, and the slot is reseeded each
                    // cycle as the puffs are.
                    double lf = 0.35 + 0.30 * hash(i, 21), ph = t / lf + hash(i, 22), p = frac(ph);
                    int s = i + (int) Math.floor(ph) * 71;
                    double a = hash(s, 23) * Math.PI * 2;
                    // Streak lanes sit 0.3 to 1.5 beyond the vacuum's inner radius.
                    double rad = rr[0] + 0.3 + 1.2 * hash(s, 24);
                    double len = 0.8 + 1.6 * hash(s, 25);
                    // The centre climbs from 0.2 + len/2 to top - 0.8 + len/2.
                    double[] c = { Math.cos(a) * rad, 0.2 + p * (top - 1.0) + len / 2, Math.sin(a) * rad };
                    int alpha = (int) Math.round(Math.clamp(Math.sin(Math.PI * p), 0, 1) * 255);
                    // billboard takes half-extents, so len/2 gives a streak of full length len;
                    // half-widths run from 0.025 to 0.045.
                    billboard(corner, c, 0.025 + 0.02 * hash(s, 26), len / 2, cam, up, alpha, 0,
                            Math.max(1, (int) Math.round(hash(s, 27) * 30000)));
                }
            });
        }

        // 5. flickering sparks thrown up and out from the column, falling back
        //    under gravity; `rate` thins how many are live.
        double rate = at(fx, "sparks", T);
        // rate serves both as the on/off gate and as the live fraction below.
        if (rate > 0.005) {
            final int n = (int) num(fx, "SPARKS", 90);
            // Intensity is fixed at 1 here; visibility comes from each spark's alpha instead.
            ZangetsuBankaiVfx.drawQuads(out, camera, place, ZangetsuBankaiMaterial.Mode.SPARK, time, 1, 0, blue, smoke,
                    key + "sparks", GLOW_ORDER, corner -> {
                for (int i = 0; i < n; i++) {
                    // Lifetimes run from 0.5 to 1.1 s.
                    double lf = 0.5 + 0.6 * hash(i, 1), ph = t / lf + hash(i, 2), p = frac(ph);
                    int s = i + (int) Math.floor(ph) * 31;
                    // A slot is lit for a whole cycle only when its hash is below rate, so rate
                    // 0.3 lights about 30% of slots.
                    if (hash(s, 7) >= rate) continue;
                    double a = hash(s, 3) * Math.PI * 2;
                    double r0 = 0.25 + 1.1 * hash(s, 4);                    // scatter off the column core
                    double up = 1.2 + 1.8 * hash(s, 5);                     // rise speed
                    double o = 0.3 + 0.6 * hash(s, 6);                      // spread growing with age
                    double rr = r0 + o * p;
                    // A parabola in p: with up=1.2 the peak is at p≈0.43 at height 0.51, and the
                    // spark ends 0.2 below the origin. Any up of 1.4 or more ends at or above it.
                    double[] c = { Math.cos(a) * rr, up * p - 1.4 * p * p, Math.sin(a) * rr };  // rise, then gravity
                    // Per-spark flicker between 0.2 and 1.0, phase-shifted by index.
                    double flick = 0.6 + 0.4 * Math.sin(t * 40 + i * 7.1);
                    // The 1.2 factor makes a spark vanish once p reaches 5/6 of its life.
                    int alpha = (int) Math.round(Math.clamp(Math.sin(Math.PI * Math.min(1, p * 1.2)) * flick, 0, 1) * 255);
                    // Size is hashed from i rather than s, so a slot keeps its size across lives.
                    double sz = 0.035 + 0.035 * hash(i, 8);
                    billboard(corner, c, sz, sz, cam, null, alpha, 0, 0);
                }
            });
        }
    }

    // ======================================================================
    // MURCIELAGO -- swaying rising strands, the glowing tip, spiral bands,
    // an aura column, and rain with splashes.
    // ======================================================================

    private static double smooth(double e0, double e1, double x) {
        // Returns 0 at or below e0 and 1 at or above e1, eased in between.
        double f = Math.clamp((x - e0) / (e1 - e0), 0, 1);
        return f * f * (3 - 2 * f);
    }

    private static void murcielago(SubmitNodeCollector out, Vec3 camera, ZangetsuBankaiVfx.Place place,
                                   JsonObject fx, double T, String key) {
        float time = (float) (T / 20.0);
        double t = T / 20.0;
        // All colours are float triples with defaults. Core/rim pairs go to drawQuads with the rim
        // first.
        float[] tipColour = colour(fx, "tipColor", new float[] { 0.45f, 1.0f, 0.82f });
        float[] riseCore = colour(fx, "riseCore", new float[] { 0.0015f, 0.0035f, 0.0025f });
        float[] riseRim = colour(fx, "riseRim", new float[] { 0.018f, 0.22f, 0.10f });
        float[] bandCore = colour(fx, "bandCore", new float[] { 0.0015f, 0.0035f, 0.0025f });
        float[] bandRim = colour(fx, "bandRim", new float[] { 0.022f, 0.26f, 0.115f });
        float[] core = colour(fx, "rainCore", new float[] { 0.0015f, 0.0030f, 0.0022f });
        float[] rim = colour(fx, "rainRim", new float[] { 0.020f, 0.24f, 0.110f });
        double[] cam = ZangetsuBankaiVfx.cameraLocal(camera, place);

        // Rising strands: vertical ribbons turned edge-on toward the camera,
        // swaying sideways with height and time.
        double rising = at(fx, "rising", T);
        if (rising > 0.005) {
            // Strands have fixed bases and heights with no lifecycle; only the sway moves.
            final int n = (int) num(fx, "RISING", 22);
            ZangetsuBankaiVfx.drawQuads(out, camera, place, ZangetsuBankaiMaterial.Mode.RISE, time, (float) rising, 0, riseRim, riseCore, key + "rising", GLOW_ORDER, corner -> {
                // Corner pattern: side -1 or +1, bottom 0 or top 1, also used as uv.
                final double[][] k = { { -1, 0 }, { 1, 0 }, { 1, 1 }, { -1, 1 } };
                for (int i = 0; i < n; i++) {
                    // Bases lie in x from -2.1 to 2.1 and z from 0.5 to 2.7; heights run from 2.4
                    // to 5.0.
                    double bx = (hash(i, 31) - 0.5) * 4.2, bz = 0.5 + 2.2 * hash(i, 32);
                    double hgt = 2.4 + 2.6 * hash(i, 33), ph = hash(i, 34);
                    // Horizontal direction to the camera; a strand with the camera on its vertical
                    // axis is skipped.
                    double tx = cam[0] - bx, tz = cam[2] - bz, tl = Math.hypot(tx, tz);
                    if (tl < 1e-6) continue;
                    // The side vector is perpendicular to that direction in xz, so each ribbon
                    // turns its face toward the camera.
                    double sx = -tz / tl, sz = tx / tl;                       // sideways to the camera
                    int seed = Math.max(1, (int) Math.round(ph * 30000));
                    for (double[] q : k) {
                        double y = q[1] * hgt;
                        // Sway depends on y, so the two bottom corners share one offset and the
                        // two top corners another, shearing the quad. The half-width is 0.16.
                        double sway = 0.18 * Math.sin(y * 1.7 + t * 2.3 + ph * 6.28)
                                + 0.08 * Math.sin(y * 4.1 - t * 3.1 + ph * 12.0);
                        double off = sway + q[0] * 0.16;
                        corner.put(bx + sx * off, y, bz + sz * off, (float) q[0], (float) q[1],
                                255, 0, seed);
                    }
                }
            });
        }

        // The tip: a small billboard along TIP_PATH, nudged toward the camera.
        double tipK = at(fx, "tip", T);
        // null when TIP_PATH is missing or T lies outside its keys, which hides the tip.
        double[] tip = tipAt(fx, T);
        if (tipK > 0.005 && tip != null) {
            double dx = cam[0] - tip[0], dy = cam[1] - tip[1], dz = cam[2] - tip[2];
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Skipped when the camera is within 0.08 of the tip.
            if (d > 0.08) {
                // Half-size grows with distance up to 1: 0.0725 at d=0.5 and 0.12 from d=1 on.
                double size = (0.05 + 0.19 * Math.min(1, d)) / 2.0;
                // The nudge is at most 0.04 and at most 0.3 * d, so it never reaches the camera.
                double lift = Math.min(0.04, d * 0.3);
                double[] c = { tip[0] + dx / d * lift, tip[1] + dy / d * lift, tip[2] + dz / d * lift };
                ZangetsuBankaiVfx.drawQuads(out, camera, place, ZangetsuBankaiMaterial.Mode.TIP, time, (float) tipK, 0, tipColour, tipColour,
                        key + "tip", GLOW_ORDER + 1, corner -> billboard(corner, c, size, size, cam, null, 255, 0, 0));
            }
        }

        // Spiral bands climbing around the axis, spinning faster early on.
        double sp = at(fx, "spiral", T);
        JsonObject S = fx.getAsJsonObject("SPIRAL");
        if (sp > 0.005) {
            // SPIRAL may be null; the defaults then apply.
            final int bands = (int) num(S, "bands", 3);
            final int segs = 96;
            final double turns = num(S, "turns", 1.3);
            final double height = num(S, "height", 2.9);
            final double width = num(S, "width", 0.6);
            final double spin = num(S, "spin", 1.9);            // rad/s about the axis
            final double[] radius = pair(S, "radius", 0.95, 1.9);
            // The speed factor is 2.5 at T=73 ticks and falls linearly to 1 at T=88, staying 1
            // after. Before 73 it keeps rising, e.g. 4 at T=58. The minus sign sets the turning
            // direction.
            double rot = -t * spin * (1 + 1.5 * Math.max(0, 1 - (T - 73.0) / 15.0));
            // One rotation about y is applied to every band point.
            double cr = Math.cos(rot), sr = Math.sin(rot);
            ZangetsuBankaiVfx.drawQuads(out, camera, place, ZangetsuBankaiMaterial.Mode.BAND, time, (float) sp, 0, bandRim, bandCore,
                    key + "bands", GLOW_ORDER + 3, corner -> {
                // One buffer is reused for every band in a frame.
                final double[][] ring = new double[segs + 1][];
                for (int b = 0; b < bands; b++) {
                    // Alpha pulses between 0.6 and 1.0 (153 to 255), phase-shifted per band.
                    int alpha = (int) Math.round(Math.clamp(0.8 + 0.2 * Math.sin(t * 5 + b), 0, 1) * 255);
                    for (int i = 0; i <= segs; i++) {
                        double f = (double) i / segs;
                        // Each band makes turns revolutions along its length, and bands start
                        // evenly spaced, 120 degrees apart for three.
                        double ang = f * turns * Math.PI * 2 + b / (double) bands * Math.PI * 2;
                        // The radius is radius[0] at both ends and radius[1] at mid-height; each
                        // later band is 0.1 wider.
                        double r = radius[0] + (radius[1] - radius[0]) * Math.sin(Math.PI * f) + 0.1 * b;
                        double x = Math.cos(ang) * r, z = Math.sin(ang) * r;
                        // The fourth entry keeps f for use as the u coordinate.
                        ring[i] = new double[] { x * cr + z * sr, 0.1 + f * height, -x * sr + z * cr, f };
                    }
                    // one vertical strip quad per segment
                    for (int i = 0; i < segs; i++) {
                        double[] p0 = ring[i], p1 = ring[i + 1];
                        // Each segment becomes a vertical strip of the given width centred on the
                        // path, seeded b+1 per band.
                        corner.put(p0[0], p0[1] - width / 2, p0[2], (float) p0[3], 0, alpha, 0, b + 1);
                        corner.put(p0[0], p0[1] + width / 2, p0[2], (float) p0[3], 1, alpha, 0, b + 1);
                        corner.put(p1[0], p1[1] + width / 2, p1[2], (float) p1[3], 1, alpha, 0, b + 1);
                        corner.put(p1[0], p1[1] - width / 2, p1[2], (float) p1[3], 0, alpha, 0, b + 1);
                    }
                }
            });
        }

        // Aura column, tinted with the display-encoded aura colour.
        double aura = at(fx, "aura", T);
        double[] colShape = ZangetsuBankaiVfx.cylinderShape("column");
        if (aura > 0.005 && colShape != null) {
            // auraColor is treated as linear and encoded for display before use as both colours.
            float[] auraTint = displayRgb(colour(fx, "auraColor", new float[] { 0.18f, 0.62f, 0.42f }));
            // Same fixed 0.5 radius and 2.3 height as the Los Lobos aura.
            double ah = 0.5 / colShape[0], av = 2.3 / colShape[2];
            ZangetsuBankaiVfx.drawCarrier(out, camera, place, "column", ZangetsuBankaiMaterial.Mode.COLUMN, time, (float) (aura * 1.3),
                    0, 0, auraTint, auraTint, 0,
                    (x, y, z, o) -> { o[0] = x * ah; o[1] = y * av; o[2] = z * ah; }, key + "aura", GLOW_ORDER);
        }

        // Rain over the arena, and splash rings where the drops land.
        double rain = at(fx, "rain", T);
        JsonObject R = fx.getAsJsonObject("RAIN");
        if (rain > 0.005) {
            // The authored count is capped at RAIN_BUDGET.
            final int n = Math.min(RAIN_BUDGET, (int) num(R, "count", RAIN_BUDGET));
            final double top = num(R, "top", 9.0);
            final double[] radius = pair(R, "radius", 0.7, 7.5);
            final double[] speed = pair(R, "speed", 13.0, 17.0);
            final double[] length = pair(R, "length", 0.45, 0.8);
            final double[] width = pair(R, "width", 0.012, 0.02);
            // Wind gives the x and z drift per unit of fall.
            final double[] wind = pair(R, "wind", 0.06, 0.02);
            // Normalises (wx, -1, wz); with the defaults the length is about 1.002.
            double wl = Math.sqrt(wind[0] * wind[0] + 1.0 + wind[1] * wind[1]);
            final double[] dir = { wind[0] / wl, -1.0 / wl, wind[1] / wl };   // normalized fall direction
            ZangetsuBankaiVfx.drawQuads(out, camera, place, ZangetsuBankaiMaterial.Mode.RAIN, time, 1, 0, rim, core,
                    key + "rain", GLOW_ORDER + 2, corner -> {
                double[][] k = { { -1, 0 }, { 1, 0 }, { 1, 1 }, { -1, 1 } };
                for (int i = 0; i < n; i++) {
                    // Presence is fixed per drop index and not per cycle, so raising rain adds
                    // drops without reshuffling those already shown.
                    if (hash(i, 7) > rain) continue;
                    double ang = hash(i, 1) * Math.PI * 2;
                    // sqrt of the hash biases drops toward the outer radius.
                    double r = radius[0] + (radius[1] - radius[0]) * Math.sqrt(hash(i, 2));
                    double x = Math.cos(ang) * r, z = Math.sin(ang) * r;
                    double sp2 = speed[0] + (speed[1] - speed[0]) * hash(i, 4);
                    double len = length[0] + (length[1] - length[0]) * hash(i, 5);
                    double w = width[0] + (width[1] - width[0]) * hash(i, 6);
                    // Each drop falls from top to 0 in top/speed seconds, e.g. 0.6 s for top 9 at
                    // speed 15, with a per-drop phase offset.
                    double y = top * (1 - frac(t / (top / sp2) + hash(i, 3)));
                    for (double[] q : k) {
                        // Top corners trail back along the fall direction and therefore sit above
                        // the head. Heights are clamped at 0 so streaks never dip below the
                        // ground.
                        double cx = x - dir[0] * len * q[1];
                        double cy = Math.max(0, y - dir[1] * len * q[1]);
                        double cz = z - dir[2] * len * q[1];
                        double tx = cam[0] - cx, ty = cam[1] - cy, tz = cam[2] - cz;
                        // The side vector is the fall direction crossed with the direction to the
                        // camera, so the streak faces the camera while staying along its fall
                        // line.
                        double sx = dir[1] * tz - dir[2] * ty, sy = dir[2] * tx - dir[0] * tz, sz = dir[0] * ty - dir[1] * tx;
                        double sl = Math.max(1e-6, Math.sqrt(sx * sx + sy * sy + sz * sz));
                        // Offsets each corner by the half-width w to its side.
                        cx += sx / sl * w * q[0]; cy += sy / sl * w * q[0]; cz += sz / sl * w * q[0];
                        double ex = cam[0] - cx, ey = cam[1] - cy, ez = cam[2] - cz;
                        // fade streaks passing close to the camera
                        double near = smooth(0.9, 1.8, Math.sqrt(ex * ex + ey * ey + ez * ez));
                        corner.put(cx, cy, cz, (float) q[0], (float) q[1], (int) Math.round(near * 255), 0, 0);
                    }
                }
            });

            // The splash pass reuses the rain's salts 1, 2, 3, 4 and 7, so each splash sits under
            // its own drop and shares its fall cycle.
            ZangetsuBankaiVfx.drawQuads(out, camera, place, ZangetsuBankaiMaterial.Mode.SPLASH, time, 1,
                    0, rim, core, key + "splash", GLOW_ORDER + 1, corner -> {
                double[][] k = { { -1, -1 }, { 1, -1 }, { 1, 1 }, { -1, 1 } };
                for (int i = 0; i < n; i++) {
                    if (hash(i, 7) > rain) continue;
                    double sp2 = speed[0] + (speed[1] - speed[0]) * hash(i, 4);
                    double fall = top / sp2;                  // synced to the falling drop above it
                    // The drop restarts at the top when the frac wraps, just after landing. The
                    // splash lives only while age is at most 1, e.g. the first 0.22/0.6 ≈ 37% of a
                    // 0.6 s cycle.
                    double age = frac(t / fall + hash(i, 3)) * fall / 0.22;   // ~0.22 s impact burst
                    if (age > 1) continue;
                    double ang = hash(i, 1) * Math.PI * 2;
                    double r = radius[0] + (radius[1] - radius[0]) * Math.sqrt(hash(i, 2));
                    double x = Math.cos(ang) * r, z = Math.sin(ang) * r;
                    // The splash radius grows from 0.03 to 0.14 over the burst.
                    double rr = 0.03 + 0.11 * age;
                    for (double[] q : k)
                        corner.put(x + q[0] * rr, 0.012, z + q[1] * rr, (float) q[0], (float) q[1], 255, (float) age, 0);
                }
            });
        }
    }

    /** Linear interpolation along the {t, x, y, z} TIP_PATH keys; null outside them. */
    static double[] tipAt(JsonObject fx, double T) {
        // At least two keys are needed. When T sits exactly on a shared key, the earlier segment
        // answers first, giving the same point.
        if (!fx.has("TIP_PATH")) return null;
        JsonArray keys = fx.getAsJsonArray("TIP_PATH");
        for (int i = 0; i + 1 < keys.size(); i++) {
            JsonArray a = keys.get(i).getAsJsonArray(), b = keys.get(i + 1).getAsJsonArray();
            double t0 = a.get(0).getAsDouble(), t1 = b.get(0).getAsDouble();
            if (T < t0 || T > t1) continue;
            double f = (T - t0) / Math.max(1e-6, t1 - t0);
            return new double[] {
                lerp(a.get(1).getAsDouble(), b.get(1).getAsDouble(), f),
                lerp(a.get(2).getAsDouble(), b.get(2).getAsDouble(), f),
                lerp(a.get(3).getAsDouble(), b.get(3).getAsDouble(), f) };
        }
        return null;
    }

    /** Linear RGB to sRGB-encoded display RGB, clamped to [0, 1]. */
    static float[] displayRgb(float[] linear) {
        // Piecewise sRGB encoding, e.g. linear 0.18 becomes about 0.461.
        float[] out = new float[3];
        for (int i = 0; i < 3; i++) {
            double v = Math.clamp(linear[i], 0, 1);
            out[i] = (float) (v <= 0.0031308 ? v * 12.92 : 1.055 * Math.pow(v, 1 / 2.4) - 0.055);
        }
        return out;
    }

    private static double[] pair(JsonObject o, String name, double a, double b) {
        // Missing object or key gives the defaults; otherwise only the first two numbers are read.
        if (o == null || !o.has(name)) return new double[] { a, b };
        JsonArray p = o.getAsJsonArray(name);
        return new double[] { p.get(0).getAsDouble(), p.get(1).getAsDouble() };
    }

    /** One billboard quad, oriented toward the camera; axis == null faces it fully. */
    private static void billboard(ZangetsuBankaiVfx.Corner corner, double[] c, double w, double h, double[] cam,
                                 double[] axis, int alpha, float extra, int seed) {
        // Invisible quads are not emitted.
        if (alpha <= 0) return;
        double tx = cam[0] - c[0], ty = cam[1] - c[1], tz = cam[2] - c[2];
        double tl = Math.sqrt(tx * tx + ty * ty + tz * tz);
        // A camera sitting on the centre gives no facing direction, so the quad is dropped.
        if (tl < 1e-6) return;
        tx /= tl; ty /= tl; tz /= tl;
        // Without an axis, world up steers the side vector. With an axis, the quad's up edge stays
        // locked to it, like a cylindrical billboard.
        double ux = axis == null ? 0 : axis[0], uy = axis == null ? 1 : axis[1], uz = axis == null ? 0 : axis[2];
        // The side vector is up crossed with the direction to the camera.
        double sx = uy * tz - uz * ty, sy = uz * tx - ux * tz, sz = ux * ty - uy * tx;
        double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
        // When the camera lies straight along the up vector the cross product vanishes and the
        // quad is dropped.
        if (sl < 1e-6) return;
        sx /= sl; sy /= sl; sz /= sl;
        double vx = ux, vy = uy, vz = uz;
        if (axis == null) {   // up perpendicular to both the view direction and the side vector
            // Recomputes up as the view direction crossed with side, so the quad lies flat toward
            // the camera.
            vx = ty * sz - tz * sy; vy = tz * sx - tx * sz; vz = tx * sy - ty * sx;
        }
        // Corners map from -1..1 to uv 0..1.
        final double[][] k = { { -1, -1 }, { 1, -1 }, { 1, 1 }, { -1, 1 } };
        for (double[] q : k)
            corner.put(c[0] + sx * q[0] * w + vx * q[1] * h, c[1] + sy * q[0] * w + vy * q[1] * h,
                    c[2] + sz * q[0] * w + vz * q[1] * h, (float) (q[0] * 0.5 + 0.5), (float) (q[1] * 0.5 + 0.5),
                    alpha, extra, seed);
    }
}
