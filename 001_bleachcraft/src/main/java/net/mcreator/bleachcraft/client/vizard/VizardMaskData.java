package net.mcreator.bleachcraft.client.vizard;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.vizard.VizardMaskCatalog;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * The mask's baked data, loaded lazily from the mod's assets: the per-mask
 * texel grids with their model positions, the reveal front curve, the ink
 * plan, and each texel's colour sampled from the mask's texture.
 *
 * <p>Masks are looked up through {@link VizardMaskCatalog}, so every mask the
 * catalogue lists is read from the same texel file.
 */
public final class VizardMaskData {

    private VizardMaskData() {}

    private static final String ROOT = "/assets/bleachcraft/vizard/";

    /**
     * One texel t sits at uv[2t], uv[2t+1] and xyz[3t..3t+2]; colors holds one entry per texel, so
     * its length is the texel count.
     */
    public record Mask(int id, int w, int h, int[] uv, float[] xyz, int[] colors) {
        int count() {
            return colors.length;
        }

        int u(int t) {
            return uv[t * 2];
        }

        int v(int t) {
            return uv[t * 2 + 1];
        }

        float x(int t) {
            return xyz[t * 3];
        }

        float y(int t) {
            return xyz[t * 3 + 1];
        }

        float z(int t) {
            return xyz[t * 3 + 2];
        }

        int color(int t) {
            return colors[t];
        }
    }

    /**
     * Null until the first lookup; load() runs once under the class lock and leaves empty data,
     * never null, even when reading fails.
     */
    private static Map<Integer, Mask> masks;
    private static float[] front;
    /** Ink-plan streaks: { startSec, endSec }, in stroke order. */
    private static float[][] inkPlan;

    /** The mask with this id, or null if none was loaded for it. */
    static synchronized Mask mask(int id) {
        if (masks == null) load();
        return masks.get(VizardMaskCatalog.normalizeId(id));
    }

    /** The reveal front at {@code seconds}, or -99 when no curve is loaded. */
    static synchronized float front(double seconds) {
        if (masks == null) load();
        if (front == null || front.length == 0) return -99f;
        // Rounded to the nearest sample, so 1.0 s reads index 60; times before the start or past
        // the end clamp to the first or last sample.
        int i = (int) Math.round(seconds * 60.0); // curve sampled 60 times per second
        return front[Math.clamp(i, 0, front.length - 1)];
    }

    /** The ink plan: { startSec, endSec } per streak, in stroke order. */
    static synchronized float[][] inkPlan() {
        if (masks == null) load();
        return inkPlan;
    }

    private static void load() {
        // Empty defaults are set first, so a failure part way leaves the masks read so far and
        // empty curve and plan instead of nulls.
        masks = new HashMap<>();
        front = new float[0];
        inkPlan = new float[0][];
        try {
            // One file holds every mask, keyed by name; read each one the
            // catalogue knows about.
            JsonObject all = read("vizard_mask_texels.json");
            // Mask ids run from 1 to the catalogue count; an id with no entry in the file is
            // skipped, and mask() then returns null for it.
            for (int id = 1; id <= VizardMaskCatalog.count(); id++) {
                JsonObject m = all.getAsJsonObject("vizard_mask" + id);
                if (m == null) continue;
                JsonArray t = m.getAsJsonArray("texels");
                // Each texel is five numbers: u, v, x, y, z. A trailing partial group is dropped
                // by the integer division, so 11 numbers give 2 texels.
                int count = t.size() / 5;
                int[] uv = new int[count * 2];
                float[] xyz = new float[count * 3];
                for (int k = 0; k < count; k++) {
                    uv[k * 2] = t.get(k * 5).getAsInt();
                    uv[k * 2 + 1] = t.get(k * 5 + 1).getAsInt();
                    xyz[k * 3] = t.get(k * 5 + 2).getAsFloat();
                    xyz[k * 3 + 1] = t.get(k * 5 + 3).getAsFloat();
                    xyz[k * 3 + 2] = t.get(k * 5 + 4).getAsFloat();
                }
                int w = m.get("w").getAsInt(), h = m.get("h").getAsInt();
                // The colour sampling needs the client resource manager, so this load can only run
                // on the client.
                masks.put(id, new Mask(id, w, h, uv, xyz,
                        colors(VizardMaskCatalog.getTexture(id), uv, count, w, h)));
            }

            JsonArray f = read("vizard_mask_form_curve.json").getAsJsonArray("front");
            front = new float[f.size()];
            for (int i = 0; i < front.length; i++) front[i] = f.get(i).getAsFloat();

            JsonArray plan = read("vizard_mask_ink_plan.json").getAsJsonArray("streaks");
            inkPlan = new float[plan.size()][];
            for (int i = 0; i < inkPlan.length; i++) {
                JsonObject p = plan.get(i).getAsJsonObject();
                inkPlan[i] = new float[]{p.get("t0").getAsFloat(), p.get("t1").getAsFloat()};
            }
        } catch (RuntimeException | IOException failure) {
            BleachcraftMod.LOGGER.warn(
                    "Vizard mask: could not load its data: {}", failure.toString());
        }
    }

    private static JsonObject read(String name) throws IOException {
        try (InputStream in = VizardMaskData.class.getResourceAsStream(ROOT + name)) {
            // getResourceAsStream returns null for a missing resource, so this turns that into an
            // IOException the caller already handles.
            if (in == null) throw new FileNotFoundException(ROOT + name);
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(r).getAsJsonObject();
            }
        }
    }

    /**
     * The colour of every texel, sampled from the mask's own texture at the
     * texel's UV. Falls back to a light grey if the texture is missing, cannot
     * be read, or has a different size than the baked grid.
     */
    private static int[] colors(Identifier texture, int[] uv, int count, int w, int h) {
        int[] out = new int[count];
        Arrays.fill(out, 0xFFE0E0E0);
        if (texture == null) return out;
        try (InputStream in = Minecraft.getInstance().getResourceManager().open(texture);
             NativeImage image = NativeImage.read(in)) {
            // Sampling is only done when the texture matches the baked grid size, since the texel
            // UVs index that grid.
            if (image.getWidth() != w || image.getHeight() != h) return out;
            for (int k = 0; k < count; k++)
                out[k] = image.getPixel(uv[k * 2], uv[k * 2 + 1]);
        } catch (RuntimeException | IOException failure) {
            BleachcraftMod.LOGGER.warn(
                    "Vizard mask: could not read {}: {}", texture, failure.toString());
        }
        return out;
    }
}
