/*
 * Draws the client-side release effects for each active Resurreccion run, once per custom-geometry
 * submission. submit walks the runs from ResurreccionReleaseClient, turns game time plus partial
 * tick into elapsed ticks T, and loads the run's authored "fx" section. It builds a yaw-oriented
 * Place and dispatches to pantera or losLobos. Both sample keyed curves from that section with
 * at(), then hand shared carrier meshes or procedural quads to ZangetsuBankaiVfx. Every particle
 * position comes from deterministic hashes of its index and elapsed time, so nothing is stored
 * between frames.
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
 * The two held-release effect families for the released Resurreccion, driven
 * by the "fx" section of the run's authored cutscene:
 *
 *   PANTERA — aura column + ground disc + radial smoke shells + wisps. Carriers
 *   and wisps are shared with Zangetsu's bankai VFX.
 *
 *   LOS LOBOS — ground smoke + aura column + a tall twisted two-ribbon column
 *   + rising puffs + a rising vacuum of rings and streaks + spark skirt.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class ResurreccionReleaseVfx {
    /**
     * Cull distance in blocks; submit compares it squared against the squared camera distance to
     * avoid a square root.
     */
    private static final double VIEW = 128.0;
    /**
     * Ordering values passed with each draw; smoke shells use the lower one, glow layers the
     * higher one.
     */
    private static final int SMOKE_ORDER = 44, GLOW_ORDER = 45;

    /**
     * Only static members; no instances are made.
     */
    private ResurreccionReleaseVfx() {
    }

    @SubscribeEvent
    public static void submit(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // With no level or no runs there is nothing to draw, so this skips even the pending-clip
        // bake below.
        if (mc.level == null || ResurreccionReleaseClient.runs().isEmpty()) return;
        CameraRenderState cam = event.getLevelRenderState().cameraRenderState;
        if (cam == null) return;
        // Pending clips are baked on this event before any run is drawn.
        if (DeathdealingBakedClips.hasPending()) DeathdealingBakedClips.bakePending(event.getSubmitNodeCollector(), cam);
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Fractional game time in ticks, so effects move smoothly between ticks.
        double now = mc.level.getGameTime() + partial;

        for (ResurreccionReleaseClient.Run run : ResurreccionReleaseClient.runs()) {
            double T = now - run.tick();
            // T is ticks since the run started; runs that have not begun or have outlived their
            // length draw nothing.
            if (T < 0.0 || T > run.ticks()) continue;
            if (run.origin().distanceToSqr(cam.pos) > VIEW * VIEW) continue;
            JsonObject fx;
            try {
                // A cutscene that fails to load or parse skips only this run, not the whole frame.
                fx = AuthoredCutscene.get(run.cutscene()).section("fx");
            } catch (RuntimeException e) {
                continue;
            }
            if (fx == null) continue;
            double r = Math.toRadians(run.yaw());
            // The two horizontal basis vectors below come from the caster's yaw, so every local
            // offset in the effects turns with the caster.
            double sf = Math.sin(r), cf = Math.cos(r);
            ZangetsuBankaiVfx.Place place = new ZangetsuBankaiVfx.Place(run.origin(),
                    new Vec3(-cf, 0.0, -sf), new Vec3(sf, 0.0, -cf));
            // Per-caster key prefix, so two casters' effects get distinct draw keys.
            String key = "res_release_" + run.casterId() + "_";
            // Any release name other than these two draws nothing.
            if ("pantera".equals(run.release()))
                pantera(event.getSubmitNodeCollector(), cam.pos, place, fx, T, key);
            else if ("loslobos".equals(run.release()))
                losLobos(event.getSubmitNodeCollector(), cam.pos, place, fx, T, key);
        }
    }

    // --- small timeline helpers ------------------------------------------

    // Smoothstep-interpolated value of the [time, value] key list at T.
    static double at(JsonObject fx, String name, double T) {
        // A missing curve reads as 0, which the callers treat as the layer being off.
        if (!fx.has(name)) return 0.0;
        JsonArray keys = fx.getAsJsonArray(name);
        // Keys are parsed on every call; each entry must be a [time, value] pair, and times are
        // expected to ascend.
        double[][] k = new double[keys.size()][];
        for (int i = 0; i < k.length; i++) {
            JsonArray p = keys.get(i).getAsJsonArray();
            k[i] = new double[]{p.get(0).getAsDouble(), p.get(1).getAsDouble()};
        }
        if (k.length == 0) return 0.0;
        // Before the first key the first value is held; past the last key the last value is held.
        if (T <= k[0][0]) return k[0][1];
        for (int i = 1; i < k.length; i++) {
            if (T <= k[i][0]) {
                // f is the 0..1 progress between neighbouring keys; the 1e-6 floor keeps two keys
                // at the same time from dividing by zero. With keys [0,0] and [10,1] and T=2.5,
                // f=0.25 and the smoothstep gives 0.0625*2.5=0.15625.
                double f = (T - k[i - 1][0]) / Math.max(1e-6, k[i][0] - k[i - 1][0]);
                return k[i - 1][1] + (k[i][1] - k[i - 1][1]) * f * f * (3.0 - 2.0 * f);
            }
        }
        return k[k.length - 1][1];
    }

    private static double num(JsonObject o, String name, double fallback) {
        // Accepts a null object, so optional sub-sections such as AURA or COLUMN fall back to
        // defaults.
        return o != null && o.has(name) ? o.get(name).getAsDouble() : fallback;
    }

    private static float[] rgb(JsonObject fx, String name, int fallback) {
        int v = fallback;
        if (fx.has(name)) {
            JsonElement e = fx.get(name);
            // The colour may be a JSON number or a hex string with or without a leading '#'; for
            // example 0xFF8000 unpacks to (1.0, 0.502, 0.0).
            v = e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
                    ? e.getAsInt() : Integer.parseInt(e.getAsString().replace("#", ""), 16);
        }
        return new float[]{((v >> 16) & 0xFF) / 255.0f, ((v >> 8) & 0xFF) / 255.0f, (v & 0xFF) / 255.0f};
    }

    private static float[] colour(JsonObject fx, String name, float[] fallback) {
        if (!fx.has(name)) return fallback;
        JsonArray a = fx.getAsJsonArray(name);
        // Reads the first three entries of a float array as RGB.
        return new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()};
    }

    // =====================================================================
    // PANTERA — aura column + shared bankai carriers
    // =====================================================================

    private static void pantera(SubmitNodeCollector out, Vec3 camera, ZangetsuBankaiVfx.Place place,
                                JsonObject fx, double T, String key) {
        // Carrier time is in seconds, at 20 ticks per second.
        float time = (float) (T / 20.0);
        float[] tint = rgb(fx, "tint", 0x3FE6FF);
        float[] smoke = colour(fx, "smokeColor", new float[]{0.8f, 0.82f, 0.85f});

        // the aura column, fitted to the authored radius and height
        JsonObject aura = fx.getAsJsonObject("AURA");
        double[] col = ZangetsuBankaiVfx.cylinderShape("column");
        if (col != null) {
            // Entries 0 and 2 of the shape are read as the mesh's radius and height, so the scale
            // maps them onto the authored size; a radius of 0.62 on a mesh of radius 0.31 gives
            // sh=2.
            double sh = num(aura, "radius", 0.62) / col[0];
            double sv = num(aura, "height", 2.6) / col[2];
            // Horizontal axes share one scale so the column stays round.
            ZangetsuBankaiVfx.drawCarrier(out, camera, place, "column", ZangetsuBankaiMaterial.Mode.COLUMN, time,
                    (float) at(fx, "aura", T), 0f, 0f, tint, smoke, 0,
                    (x, y, z, o) -> {
                        o[0] = x * sh;
                        o[1] = y * sv;
                        o[2] = z * sh;
                    }, key + "aura", GLOW_ORDER);
        }

        // ground shockwave disc (shared mesh, scaled to GROUND_SIZE)
        double gs = num(fx, "GROUND_SIZE", 4.0) / ZangetsuBankaiVfx.groundSize();
        ZangetsuBankaiVfx.drawCarrier(out, camera, place, "ground", ZangetsuBankaiMaterial.Mode.GROUND, time,
                (float) at(fx, "ground", T), 0f, 0f, tint, smoke, 0,
                (x, y, z, o) -> {
                    o[0] = x * gs;
                    o[1] = y;
                    o[2] = z * gs;
                }, key + "ground", GLOW_ORDER);

        // radial smoke: every smoke shell
        float sk = (float) at(fx, "smoke", T);
        // Assumes the shared shell table has at least smokeShells() entries, since each shell's
        // spin is read by index.
        for (int i = 0; i < ZangetsuBankaiVfx.smokeShells(); i++) {
            // A null transform is passed here, unlike the other carriers.
            ZangetsuBankaiVfx.drawCarrier(out, camera, place, "smoke_" + i, ZangetsuBankaiMaterial.Mode.SMOKE,
                    time, sk, (float) ZangetsuBankaiFx.get().shells[i].spin(), 0f,
                    tint, smoke, 0, null, key + "smoke_" + i, SMOKE_ORDER);
        }
        ZangetsuBankaiVfx.drawWisps(out, camera, place, time, (float) at(fx, "wisps", T), tint,
                num(fx, "WISP_SCALE", 0.45), key + "wisps");
    }

    // =====================================================================
    // LOS LOBOS — tall corkscrew column + upward vacuum + ground + sparks
    // =====================================================================

    // Noise for the turbulent column form (static, tiny).
    private static double h31(double x, double y, double z) {
        // Pseudo-random value in [0,1) taken from the fractional part of a scaled sine of the
        // lattice point.
        double v = Math.sin(x * 127.1 + y * 311.7 + z * 74.7) * 43758.5453;
        return v - Math.floor(v);
    }

    /**
     * Value noise: hashes the eight lattice corners around the point and blends them trilinearly
     * with smoothstep weights, so the result is continuous across cells.
     */
    private static double vnoise(double x, double y, double z) {
        double ix = Math.floor(x), iy = Math.floor(y), iz = Math.floor(z);
        double fx = x - ix, fy = y - iy, fz = z - iz;
        fx = fx * fx * (3.0 - 2.0 * fx);
        fy = fy * fy * (3.0 - 2.0 * fy);
        fz = fz * fz * (3.0 - 2.0 * fz);
        double a = lerp(lerp(h31(ix, iy, iz), h31(ix + 1, iy, iz), fx),
                lerp(h31(ix, iy + 1, iz), h31(ix + 1, iy + 1, iz), fx), fy);
        double b = lerp(lerp(h31(ix, iy, iz + 1), h31(ix + 1, iy, iz + 1), fx),
                lerp(h31(ix, iy + 1, iz + 1), h31(ix + 1, iy + 1, iz + 1), fx), fy);
        return lerp(a, b, fz);
    }

    private static double fbm(double x, double y, double z) {
        double a = 0.5, s = 0.0;
        // Five octaves with halving amplitude and roughly doubling frequency; the offsets
        // decorrelate octaves, and the sum stays below 0.96875.
        for (int k = 0; k < 5; k++) {
            s += a * vnoise(x, y, z);
            x = x * 2.03 + 1.7;
            y = y * 2.03 + 9.2;
            z = z * 2.03 + 3.1;
            a *= 0.5;
        }
        return s;
    }

    private static double lerp(double a, double b, double f) {
        return a + (b - a) * f;
    }

    private static double frac(double v) {
        return v - Math.floor(v);
    }

    private static double hash(double i, double s) {
        // Deterministic per-particle random in [0,1); s picks an independent stream for each
        // attribute of the same particle.
        return frac(Math.sin(i * 127.1 + s * 311.7) * 43758.5453);
    }

    private static void losLobos(SubmitNodeCollector out, Vec3 camera, ZangetsuBankaiVfx.Place place,
                                 JsonObject fx, double T, String key) {
        float time = (float) (T / 20.0);
        // The same elapsed seconds as time, kept in double precision for the noise and phase
        // maths.
        double t = T / 20.0;
        float[] glow = rgb(fx, "glow", 0x5FF2FF);
        float[] blue = rgb(fx, "tint", 0x6F95FF);
        float[] smoke = colour(fx, "smokeColor", new float[]{0.84f, 0.93f, 0.97f});

        double ground = at(fx, "ground", T);
        double stretch = at(fx, "stretch", T);
        double clear = at(fx, "clear", T);
        double rise = at(fx, "rise", T);
        double column = at(fx, "column", T);

        // --- ground smoke: widens with stretch and clear, grows taller with
        // stretch ---
        double sx = 0.38 + 0.20 * stretch + 0.30 * clear;
        double sy = 0.38 + 1.25 * stretch;
        // Only the first two smoke shells are used here, fewer if fewer exist.
        for (int i = 0; i < Math.min(2, ZangetsuBankaiVfx.smokeShells()); i++) {
            ZangetsuBankaiVfx.drawCarrier(out, camera, place, "smoke_" + i, ZangetsuBankaiMaterial.Mode.SMOKE,
                    time, (float) ground, (float) ZangetsuBankaiFx.get().shells[i].spin(), 0f,
                    glow, smoke, 0, (x, y1, z, o) -> {
                        o[0] = x * sx;
                        o[1] = y1 * sy;
                        o[2] = z * sx;
                    }, key + "ground_" + i, SMOKE_ORDER);
        }

        // --- aura column around the caster ---
        double aura = at(fx, "aura", T);
        double[] colShape = ZangetsuBankaiVfx.cylinderShape("column");
        // A near-zero curve skips the draw entirely; the same 0.005 cut-off is used for every
        // later layer.
        if (aura > 0.005 && colShape != null) {
            // Unlike pantera, the aura size is fixed here and not read from the fx section.
            double ah = 0.50 / colShape[0];
            double av = 2.30 / colShape[2];
            ZangetsuBankaiVfx.drawCarrier(out, camera, place, "column", ZangetsuBankaiMaterial.Mode.COLUMN, time,
                    (float) (aura * 1.3), 0f, 0f, glow, smoke, 0,
                    (x, y1, z, o) -> {
                        o[0] = x * ah;
                        o[1] = y1 * av;
                        o[2] = z * ah;
                    }, key + "aura", GLOW_ORDER);
        }

        // --- the spiral column: two ribbons (inner + outer) ---
        JsonObject C = fx.getAsJsonObject("COLUMN");
        // The ribbon transform needs the column mesh's height range, so it is skipped when the
        // shape is unavailable.
        if (column > 0.005 && colShape != null) {
            double H = num(C, "height", 7.5);
            double[][] radii = new double[][]{
                    pair(C, "inner", 1.05, 1.55),
                    pair(C, "outer", 1.60, 2.40)
            };
            // Each ribbon is fbm-churned under a corkscrew twist, tapering
            // from r0 at the base to r1 at the top
            for (int i = 0; i < 2; i++) {
                final double r0 = radii[i][0], r1 = radii[i][1];
                // Seeds 1 and 9001 and the angle offset keep the two ribbons from churning in
                // step.
                int seed = 1 + i * 9000;
                double seedOff = i * 3.7;
                ZangetsuBankaiVfx.drawCarrier(out, camera, place, "column", ZangetsuBankaiMaterial.Mode.BILLOW,
                        time, (float) column, (float) rise, (float) clear, glow, smoke, seed,
                        (x, y1, z, o) -> {
                            // v is the vertex's 0..1 height on the source mesh, which is then
                            // stretched to the authored height H.
                            double v = Math.clamp((y1 - colShape[3]) / colShape[2], 0.0, 1.0);
                            double a = Math.atan2(z, x);
                            double yy = v * H;
                            // slow rising swirl + radial puff around
                            // the rim, both scrolling upward
                            double churn = fbm(Math.cos(a) * 1.3 + seedOff, yy * 0.75 - t * 1.9,
                                    Math.sin(a) * 1.3 + t * 0.4);
                            // Bulge swings radius by about ±27% from the noise, plus two
                            // travelling sine ripples.
                            double bulge = 1.0 + 0.55 * (churn - 0.5)
                                    + 0.12 * Math.sin(a * 3.0 + yy * 1.6 - t * 3.0)
                                    + 0.07 * Math.sin(a * 7.0 - yy * 2.9 + t * 2.2);
                            // Twists each height by a time-varying angle, giving the corkscrew.
                            double turn = a + 0.25 * Math.sin(yy * 1.1 - t * 2.5);
                            // At v=0.5 the inner ribbon's base radius is 1.30 before bulge; at
                            // clear=1 it widens by 35% and the top lifts another 1.2 units.
                            double rr = (r0 + (r1 - r0) * v) * bulge * (1.0 + 0.35 * clear);
                            o[0] = Math.cos(turn) * rr;
                            o[1] = yy + clear * 1.2 * v;
                            o[2] = Math.sin(turn) * rr;
                        }, key + "column_" + i, GLOW_ORDER - i);
            }
        }

        // puffs drifting up and out from the column, looping continuously
        double[] cam = ZangetsuBankaiVfx.cameraLocal(camera, place);
        double puff = at(fx, "puffs", T);
        if (puff > 0.005) {
            int n = (int) num(fx, "PUFFS", 80);
            double[] life = pair(fx, "PUFF_LIFE", 1.1, 2.0);
            double[] size = pair(fx, "PUFF_SIZE", 0.45, 1.9);
            double H = num(C, "height", 7.5);
            double[] outer = pair(C, "outer", 1.6, 2.4);
            ZangetsuBankaiVfx.drawQuads(out, camera, place, ZangetsuBankaiMaterial.Mode.PUFF, time, (float) puff, 0f,
                    glow, smoke, key + "puffs", GLOW_ORDER + 1, corner -> {
                        for (int i = 0; i < n; i++) {
                            double lf = life[0] + (life[1] - life[0]) * hash(i, 11);
                            // ph counts lifetimes elapsed plus a per-puff offset; its fraction p
                            // is the current age and its integer part changes the seed s, so each
                            // loop respawns the puff at a new spot.
                            double ph = t / lf + hash(i, 12);
                            double p = frac(ph);
                            int s = i + (int) Math.floor(ph) * 53;
                            // spawn along the outer column radius
                            double y0 = (0.30 + 0.85 * hash(s, 13)) * H
                                    * Math.min(1.0, rise * 1.05);
                            // Starts just inside the outer ribbon's radius interpolated at that
                            // height.
                            double r0 = (outer[0] + (outer[1] - outer[0]) * (y0 / H)) * 0.92;
                            double a = hash(s, 14) * Math.PI * 2.0 + (hash(s, 15) - 0.5) * 1.6 * p;
                            double rr = r0 + (0.5 + 1.1 * hash(s, 16)) * p;
                            double[] c = {Math.cos(a) * rr,
                                    y0 + (0.5 + 0.9 * hash(s, 17)) * p,
                                    Math.sin(a) * rr};
                            double sz = (size[0] + (size[1] - size[0]) * hash(s, 18)) * (0.5 + 0.7 * p);
                            // Alpha follows sin(pi*p): zero at birth and death, full at p=0.5.
                            int alpha = (int) Math.round(Math.clamp(Math.sin(Math.PI * p), 0.0, 1.0) * 255.0);
                            billboard(corner, c, sz, sz * (0.7 + 0.5 * hash(s, 19)), cam, null, alpha,
                                    (float) p, Math.max(1, (int) Math.round(hash(s, 20) * 30000.0)));
                        }
                    });
        }

        // --- the vacuum: rings and streaks rising upward ---
        double vac = at(fx, "vacuum", T);
        JsonObject V = fx.getAsJsonObject("VACUUM");
        if (vac > 0.005) {
            int rings = (int) num(V, "rings", 5);
            int streaks = (int) num(V, "streaks", 26);
            double period = num(V, "period", 0.75);
            double top = num(V, "top", 9.0);
            double[] rr = pair(V, "r", 1.0, 2.05);
            // rising bands remapped from the first smoke shell (AIR mode)
            double[] shell = ZangetsuBankaiVfx.cylinderShape("smoke_0");
            if (shell != null) {
                for (int i = 0; i < rings; i++) {
                    // Rings are evenly staggered in phase; with 5 rings and period 0.75 s, a new
                    // ring starts every 0.15 s.
                    double p = frac(t / period + (double) i / rings);
                    // At p=0.5 and top=9 a ring sits at y=4.8, radius midway through r, in a band
                    // 0.715 tall.
                    double y = 0.3 + p * top;
                    double r = rr[0] + (rr[1] - rr[0]) * p;
                    double band = 0.55 * (1.0 + 0.6 * p);
                    // Ring strength peaks halfway up and fades to zero at both ends.
                    float k = (float) (vac * Math.sin(Math.PI * p) * 0.45);
                    ZangetsuBankaiVfx.drawCarrier(out, camera, place, "smoke_0",
                            ZangetsuBankaiMaterial.Mode.AIR, time + i, k, 1f, 0f,
                            glow, smoke, 1 + i * 37, (x, yy, z, o) -> {
                                double v = Math.clamp((yy - shell[3]) / shell[2], 0.0, 1.0);
                                double rad = shell[0] + (shell[1] - shell[0]) * v;
                                // Rescales each vertex horizontally so every ring sits exactly at
                                // radius r, whatever the shell's own radius.
                                double sc = r / Math.max(1e-6, Math.hypot(x, z));
                                o[0] = x * sc;
                                // Squeezes the shell's full height into a band centred on y.
                                o[1] = y - band / 2.0 + v * band;
                                o[2] = z * sc;
                            }, key + "ring_" + i, GLOW_ORDER);
                }
            }
            // upward streaks, locked to the vertical axis
            ZangetsuBankaiVfx.drawQuads(out, camera, place, ZangetsuBankaiMaterial.Mode.AIR, time, (float) vac, 0f,
                    glow, smoke, key + "streaks", GLOW_ORDER, corner -> {
                        // Locking the quad's up vector to world vertical makes streaks stretch
                        // upward while still turning toward the camera.
                        double[] up = {0, 1, 0};
                        for (int i = 0; i < streaks; i++) {
                            // Streak lifetimes run from 0.35 to 0.65 seconds.
                            double lf = 0.35 + 0.3 * hash(i, 21);
                            double ph = t / lf + hash(i, 22);
                            double p = frac(ph);
                            int s = i + (int) Math.floor(ph) * 71;
                            double a = hash(s, 23) * Math.PI * 2.0;
                            double rad = rr[0] + 0.3 + 1.2 * hash(s, 24);
                            double len = 0.8 + 1.6 * hash(s, 25);
                            double[] c = {Math.cos(a) * rad,
                                    0.2 + p * (top - 1.0) + len / 2.0,
                                    Math.sin(a) * rad};
                            int alpha = (int) Math.round(Math.clamp(Math.sin(Math.PI * p), 0.0, 1.0) * 255.0);
                            // Width and height are half-extents: 0.025 to 0.045 across and len/2
                            // tall.
                            billboard(corner, c, 0.025 + 0.02 * hash(s, 26), len / 2.0, cam, up, alpha,
                                    0f, Math.max(1, (int) Math.round(hash(s, 27) * 30000.0)));
                        }
                    });
        }

        // spark skirt
        double rate = at(fx, "sparks", T);
        if (rate > 0.005) {
            int n = (int) num(fx, "SPARKS", 90);
            ZangetsuBankaiVfx.drawQuads(out, camera, place, ZangetsuBankaiMaterial.Mode.SPARK, time, 1f, 0f,
                    blue, smoke, key + "sparks", GLOW_ORDER, corner -> {
                        for (int i = 0; i < n; i++) {
                            double lf = 0.5 + 0.6 * hash(i, 1);
                            double ph = t / lf + hash(i, 2);
                            double p = frac(ph);
                            int s = i + (int) Math.floor(ph) * 31;
                            // The curve value acts as a per-cycle spawn probability; the negated
                            // comparison also drops every spark when rate is NaN.
                            if (!(hash(s, 7) < rate)) continue;
                            double a = hash(s, 3) * Math.PI * 2.0;
                            double r0 = 0.25 + 1.1 * hash(s, 4);
                            double up = 1.2 + 1.8 * hash(s, 5);
                            double o = 0.3 + 0.6 * hash(s, 6);
                            double rr = r0 + o * p;
                            // Ballistic arc: up*p-1.4*p*p, so with up=1.2 the spark is back at
                            // -0.2 by p=1.
                            double[] c = {Math.cos(a) * rr, up * p - 1.4 * p * p, Math.sin(a) * rr};
                            double flick = 0.6 + 0.4 * Math.sin(t * 40.0 + i * 7.1);
                            int alpha = (int) Math.round(Math.clamp(
                                    Math.sin(Math.PI * Math.min(1.0, p * 1.2)) * flick, 0.0, 1.0) * 255.0);
                            // Size uses the slot index rather than s, so a slot keeps its size
                            // across respawns.
                            double sz = 0.035 + 0.035 * hash(i, 8);
                            billboard(corner, c, sz, sz, cam, null, alpha, 0f, 0);
                        }
                    });
        }
    }

    private static double[] pair(JsonObject o, String name, double a, double b) {
        if (o != null && o.has(name)) {
            JsonArray p = o.getAsJsonArray(name);
            // Reads the first two entries; a missing object or key returns the defaults.
            return new double[]{p.get(0).getAsDouble(), p.get(1).getAsDouble()};
        }
        return new double[]{a, b};
    }

    /** Camera-facing quad; with an axis given, the quad's up direction is locked to it. */
    private static void billboard(ZangetsuBankaiVfx.Corner corner, double[] c, double w, double h,
                                  double[] cam, double[] axis, int alpha, float extra, int seed) {
        // Fully transparent quads emit no vertices.
        if (alpha <= 0) return;
        // t is the unit direction from the centre to the camera; a quad exactly at the camera is
        // skipped.
        double tx = cam[0] - c[0], ty = cam[1] - c[1], tz = cam[2] - c[2];
        double tl = Math.sqrt(tx * tx + ty * ty + tz * tz);
        if (tl < 1e-6) return;
        tx /= tl;
        ty /= tl;
        tz /= tl;
        double ux = axis == null ? 0.0 : axis[0], uy = axis == null ? 1.0 : axis[1],
                uz = axis == null ? 0.0 : axis[2];
        // Side vector is up × t; it vanishes when the camera lies along the up or axis direction,
        // and the quad is then skipped.
        double sx = uy * tz - uz * ty, sy = uz * tx - ux * tz, sz = ux * ty - uy * tx;
        double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (sl < 1e-6) return;
        sx /= sl;
        sy /= sl;
        sz /= sl;
        double vx = ux, vy = uy, vz = uz;
        // Without an axis, the quad's up is t × side, so the quad fully faces the camera; with an
        // axis it keeps that axis.
        if (axis == null) {
            vx = ty * sz - tz * sy;
            vy = tz * sx - tx * sz;
            vz = tx * sy - ty * sx;
        }
        // Corners run counter-clockwise in (side, up); w and h are half-extents, and UVs map the
        // ±1 signs to 0..1.
        double[][] k = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        for (double[] q : k)
            corner.put(c[0] + sx * q[0] * w + vx * q[1] * h,
                    c[1] + sy * q[0] * w + vy * q[1] * h,
                    c[2] + sz * q[0] * w + vz * q[1] * h,
                    (float) (q[0] * 0.5 + 0.5), (float) (q[1] * 0.5 + 0.5), alpha, extra, seed);
    }

}
