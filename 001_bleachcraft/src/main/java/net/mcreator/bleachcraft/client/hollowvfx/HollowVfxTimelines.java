package net.mcreator.bleachcraft.client.hollowvfx;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;

/**
 * The authored visual effects, read from {@code /assets/bleachcraft/hollow_vfx/timelines.json}:
 * <pre>{@code
 *   effect  := {form, length, range, melee, color,
 *               steps:[{clip, ticks, hit, hitAt, stomp}],
 *               instances:[{m, c, len, t0, t1, loop, rgb, glow, hide, anchor, s:[tp]}],
 *               rings:, stomps:, shakes:, blood:, sigils:}
 *   tp      := [t, x, y, z, qx, qy, qz, qw, sx, sy, sz, fade]
 * }</pre>
 *
 * <p><b>Melee.</b> A melee effect is also keyed by {@code melee:<form>:<first step clip id>}.
 */
final class HollowVfxTimelines {

    /** One sample of a part. */
    record Sample(float t, float x, float y, float z, float qx, float qy, float qz, float qw,
                  float sx, float sy, float sz, float fade) {}

    /** One model part animated on an absolute timeline. */
    record Instance(String model, String clip, float length, float t0, float t1, boolean loop,
                    int rgb, float glow, List<String> hide, boolean onTarget, Sample[] samples) {}

    /** A flat ring. {@code dir} is the forward axis; null when none is given. */
    record Ring(boolean radiate, float t0, float[] at, float[] dir, int pulses, float radius,
                float speed, float every, float life, int[] colors) {}

    /** A screen shake. */
    record Shake(float t, float strength, float duration, boolean onTarget) {}

    /** A ground-slam footfall. */
    record Stomp(float t, String kind, float[] at, float radius) {}

    /** One blood burst. */
    record Blood(float t, int stacks, float dx, float dz, boolean hemorrhage) {}

    /** A kido circle drawn on the ground. */
    record Sigil(float[] at, int rgb, float[][] samples) {}

    /**
     * One step of a melee sequence.
     *
     * @param clip  clip id the step animates
     * @param ticks the step's length
     * @param hit   the step's hit tick
     * @param hitAt that hit's fraction through the step
     * @param stomp whether the step carries a ground stomp
     */
    record Step(String clip, int ticks, int hit, float hitAt, boolean stomp) {}

    /** An effect timeline. `id` is the timelines key; `form` groups the move's clips. */
    record Effect(String id, String form, float length, float range, boolean melee,
                  List<Step> steps, List<Instance> instances,
                  List<Ring> rings, List<Shake> shakes, List<Stomp> stomps,
                  List<Blood> blood, List<Sigil> sigils, int color) {

        /** Where the authored timeline ends. */
        float end() {
            float end = length;
            for (final Instance i : instances) {
                // A looping instance contributes only its t1 and t0, never its clip length; the
                // 0.05 pad keeps the last sample inside the window, e.g. t0 1.0, length 0.5, t1
                // 1.2 gives 1.55.
                end = Math.max(end, Math.max(i.t1(), i.t0() + (i.loop() ? 0 : i.length())) + 0.05f);
            }
            return end;
        }
    }

    private static Map<String, Effect> effects;
    /** {@code melee:<form>:<first step clip>} → effect. */
    private static final Map<String, Effect> MELEE = new HashMap<>();

    private HollowVfxTimelines() {
    }

    static Effect get(final String id) {
        return all().get(id);
    }

    /** The authored timeline for one of a form's attack clips, or null. */
    static Effect melee(final String key) {
        // Called only to force the load, since MELEE is filled as a side effect of all().
        all();
        return MELEE.get(key);
    }

    /**
     * Loads once; effects is set before parsing, so a read or parse failure leaves whatever was
     * parsed so far and later calls return that partial map instead of retrying.
     */
    private static synchronized Map<String, Effect> all() {
        if (effects != null) {
            return effects;
        }
        effects = new HashMap<>();
        final String resource = "/assets/bleachcraft/hollow_vfx/timelines.json";
        try (final InputStream in = HollowVfxTimelines.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("missing " + resource);
            }
            final JsonObject root = JsonParser
                    .parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (final Map.Entry<String, JsonElement> entry : root.getAsJsonObject("effects").entrySet()) {
                final Effect effect = parse(entry.getKey(), entry.getValue().getAsJsonObject());
                effects.put(effect.id(), effect);
                // Index melee effects by their first attack clip.
                if (effect.melee() && !effect.steps().isEmpty()) {
                    // putIfAbsent keeps the first effect met in the JSON object's iteration order
                    // when two melee effects share a form and first clip.
                    MELEE.putIfAbsent("melee:" + effect.form() + ":" + effect.steps().getFirst().clip(), effect);
                }
            }
        } catch (final Exception failure) {
            // Any failure, including a missing key or a sample array shorter than twelve numbers,
            // is logged rather than thrown, so callers see null lookups.
            BleachcraftMod.LOGGER.warn("Hollow VFX: could not read {}: {}", resource, failure.toString());
        }
        return effects;
    }

    private static Effect parse(final String id, final JsonObject o) {
        final List<Step> steps = new ArrayList<>();
        if (o.has("steps")) {
            for (final JsonElement e : o.getAsJsonArray("steps")) {
                final JsonObject s = e.getAsJsonObject();
                // clip, ticks, hit and hitAt are required per step; only stomp may be absent and
                // then reads false.
                steps.add(new Step(s.get("clip").getAsString(), s.get("ticks").getAsInt(),
                        s.get("hit").getAsInt(), s.get("hitAt").getAsFloat(),
                        s.has("stomp") && s.get("stomp").getAsBoolean()));
            }
        }
        final List<Instance> instances = new ArrayList<>();
        // instances, rings, shakes, stomps, blood and sigils must all be present as arrays, even
        // if empty; a missing one aborts the load at this effect.
        for (final JsonElement e : o.getAsJsonArray("instances")) {
            final JsonObject i = e.getAsJsonObject();
            final JsonArray raw = i.getAsJsonArray("s");
            final Sample[] samples = new Sample[raw.size()];
            for (int k = 0; k < samples.length; k++) {
                // Each sample needs at least twelve numbers in tp order; extra entries are
                // ignored.
                final float[] v = floats(raw.get(k).getAsJsonArray());
                samples[k] = new Sample(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7],
                        v[8], v[9], v[10], v[11]);
            }
            final List<String> hide = new ArrayList<>();
            if (i.has("hide")) {
                for (final JsonElement h : i.getAsJsonArray("hide")) {
                    hide.add(h.getAsString());
                }
            }
            // len defaults to 1.0; anchor is required and any value other than "target" anchors to
            // the user.
            instances.add(new Instance(i.get("m").getAsString(), i.get("c").getAsString(),
                    i.has("len") ? i.get("len").getAsFloat() : 1.0f,
                    i.get("t0").getAsFloat(), i.get("t1").getAsFloat(),
                    i.get("loop").getAsBoolean(), i.get("rgb").getAsInt(), i.get("glow").getAsFloat(),
                    List.copyOf(hide), "target".equals(i.get("anchor").getAsString()), samples));
        }
        final List<Ring> rings = new ArrayList<>();
        for (final JsonElement e : o.getAsJsonArray("rings")) {
            final JsonObject r = e.getAsJsonObject();
            final boolean radiate = "radiate".equals(r.get("type").getAsString());
            // White is used only when no colors array is given; an empty array yields zero
            // colours.
            int[] colors = {0xFFFFFF};
            if (r.has("colors")) {
                final JsonArray c = r.getAsJsonArray("colors");
                colors = new int[c.size()];
                for (int k = 0; k < colors.length; k++) {
                    final String text = c.get(k).getAsString();
                    // A "#" string is hex, any other entry is read as a number, e.g. "#FF8000"
                    // gives 0xFF8000.
                    colors[k] = text.startsWith("#") ? Integer.parseInt(text.substring(1), 16)
                            : c.get(k).getAsInt();
                }
            }
            rings.add(new Ring(radiate, r.get("t0").getAsFloat(), floats(r.getAsJsonArray("at")),
                    r.has("dir") && r.get("dir").isJsonArray() ? floats(r.getAsJsonArray("dir")) : null,
                    num(r, "pulses", radiate ? 4 : 8).intValue(),
                    num(r, "radius", radiate ? 5 : 8).floatValue(),
                    num(r, "speed", 0.75).floatValue(), num(r, "every", 0.16).floatValue(),
                    num(r, "life", 0.7).floatValue(), colors));
        }
        final List<Shake> shakes = new ArrayList<>();
        for (final JsonElement e : o.getAsJsonArray("shakes")) {
            final JsonObject s = e.getAsJsonObject();
            shakes.add(new Shake(s.get("t").getAsFloat(), s.get("s").getAsFloat(),
                    s.get("dur").getAsFloat(), "target".equals(s.get("anchor").getAsString())));
        }
        final List<Stomp> stomps = new ArrayList<>();
        for (final JsonElement e : o.getAsJsonArray("stomps")) {
            final JsonObject s = e.getAsJsonObject();
            stomps.add(new Stomp(s.get("t").getAsFloat(), s.get("kind").getAsString(),
                    floats(s.getAsJsonArray("at")), s.get("radius").getAsFloat()));
        }
        final List<Blood> blood = new ArrayList<>();
        for (final JsonElement e : o.getAsJsonArray("blood")) {
            final JsonObject b = e.getAsJsonObject();
            final float[] dir = floats(b.getAsJsonArray("dir"));
            // Only the first two dir values are kept, as dx and dz.
            blood.add(new Blood(b.get("t").getAsFloat(), b.get("stacks").getAsInt(),
                    dir[0], dir[1], b.get("hemorrhage").getAsBoolean()));
        }
        final List<Sigil> sigils = new ArrayList<>();
        for (final JsonElement e : o.getAsJsonArray("sigils")) {
            final JsonObject s = e.getAsJsonObject();
            final JsonArray raw = s.getAsJsonArray("s");
            final float[][] samples = new float[raw.size()][];
            for (int k = 0; k < samples.length; k++) {
                samples[k] = floats(raw.get(k).getAsJsonArray());
            }
            sigils.add(new Sigil(floats(s.getAsJsonArray("at")), s.get("rgb").getAsInt(), samples));
        }
        return new Effect(id, o.get("form").getAsString(), o.get("length").getAsFloat(),
                o.get("range").getAsFloat(), o.get("melee").getAsBoolean(),
                List.copyOf(steps), List.copyOf(instances), List.copyOf(rings), List.copyOf(shakes),
                List.copyOf(stomps), List.copyOf(blood), List.copyOf(sigils), o.get("color").getAsInt());
    }

    private static Number num(final JsonObject o, final String key, final double fallback) {
        // A present non-primitive value such as an object falls back to the default rather than
        // failing.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsNumber() : fallback;
    }

    private static float[] floats(final JsonArray a) {
        final float[] v = new float[a.size()];
        for (int i = 0; i < v.length; i++) {
            v[i] = a.get(i).getAsFloat();
        }
        return v;
    }
}
