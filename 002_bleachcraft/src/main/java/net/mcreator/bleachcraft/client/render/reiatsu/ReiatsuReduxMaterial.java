/*
 * Turns a reiatsu draw into a custom material whose uniform data comes from a per-variant JSON
 * preset. The constructor copies the preset floats and recolours the preset's color slots from the
 * material state. It then writes the clock into the first float and appends the pose axes and
 * origin. writeUniform later fills the final vec4 from the draw context and writes everything out
 * as std140 vec4s. Presets are parsed once per variant into a shared, synchronized cache, and a
 * failed load is not cached, so the next lookup retries it.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Custom geometry wrapper for the Reiatsu Redux material.
 *
 * <p>Builds the std140 uniform values from a per-variant preset read from
 * {@code assets/bleachcraft/reiatsu_redux/<id>.json}: preset floats with the color
 * slots hue-shifted towards the reiatsu color, the current time in slot 0, the
 * pose basis and origin, and a final vec4 with the post multipliers and flags.</p>
 */
public final class ReiatsuReduxMaterial implements ReiatsuCustomMaterial {

    /**
     * Each constant pairs a preset file id with a uniform block name; the two-argument constructor
     * reuses the id as the shader id.
     */
    public enum Variant {
        DEFAULT("default", "ReiatsuDefault"),
        BAMBIETTA("bambietta", "ReiatsuBambietta"),
        UNDERBELLY("underbelly", "ReiatsuUnderbelly"),
        ZOMBIE("zombie", "ReiatsuZombie"),
        DDBC("ddbc", "ReiatsuDdbc", "ddbc"),
        // Same block and shader as DDBC, with its own preset data.
        DDBC_MUNCHY("ddbc_munchy", "ReiatsuDdbc", "ddbc"),
        LANZA("lanza", "ReiatsuLanza");

        /**
         * Preset file name under reiatsu_redux, so every id needs a matching JSON resource or
         * preset loading throws IllegalStateException.
         */
        public final String id;
        /** std140 uniform block name. */
        public final String blockName;
        /** Shader variant id. */
        public final String shader;

        Variant(String id, String blockName) {
            this(id, blockName, id);
        }

        Variant(String id, String blockName, String shader) {
            this.id = id;
            this.blockName = blockName;
            this.shader = shader;
        }

        /**
         * Maps the variant onto its pipeline family; the switch covers every constant, and both
         * DDBC variants share one family.
         */
        DeathdealingPipelines.Family family() {
            return switch (this) {
                case DEFAULT -> ReiatsuReduxPipelines.DEFAULT;
                case BAMBIETTA -> ReiatsuReduxPipelines.BAMBIETTA;
                case UNDERBELLY -> ReiatsuReduxPipelines.UNDERBELLY;
                case ZOMBIE -> ReiatsuReduxPipelines.ZOMBIE;
                case DDBC, DDBC_MUNCHY -> ReiatsuReduxPipelines.DDBC;
                case LANZA -> ReiatsuReduxPipelines.LANZA;
            };
        }
    }

    /** Presets loaded lazily, one per variant. */
    private static final Map<Variant, Preset> PRESETS = new EnumMap<>(Variant.class);

    private final Variant variant;
    private final SubmitNodeCollector.CustomGeometryRenderer geometry;
    private final Identifier texture;
    /**
     * Uniform payload laid out as the preset floats, then three pose vec4s, then one post vec4;
     * the constructor fills it and each writeUniform rewrites its last four floats.
     */
    private final float[] values;
    private final boolean captures;
    private final boolean bridgePrepass;
    /**
     * Fixed at construction; adds the GUI bit to the flags in every writeUniform call.
     */
    private final boolean gui;
    /** outlineWidth/outlineIntensity/bloomIntensity multipliers; 1.0 by default. */
    private final float[] post;

    /**
     * Geometry and texture must be non-null; the preset is fetched, and loaded on first use,
     * before any values are written.
     */
    private ReiatsuReduxMaterial(Variant variant,
                                 PoseStack.Pose pose,
                                 SubmitNodeCollector.CustomGeometryRenderer geometry,
                                 Identifier texture,
                                 ReiatsuMaterialState state,
                                 ReiatsuRenderContext context,
                                 float time) {
        this.variant = variant;
        this.geometry = Objects.requireNonNull(geometry, "geometry");
        this.texture = Objects.requireNonNull(texture, "texture");
        this.captures = state.descriptor().consumerRole() != ReiatsuConsumerRole.TRANSLUCENT_SHELL;
        this.bridgePrepass = ReiatsuFeatureRenderer.needsBridgeDepthPrepass(state.descriptor());
        this.gui = context == ReiatsuRenderContext.GUI;
        Preset preset = preset(variant);
        this.post = preset.post;
        int n = preset.floats.length;
        // Sixteen extra floats: 12 for the three axis vec4s and 4 for the post vec4. writeUniform
        // reads four floats at a time, so the preset float count must be a multiple of four for
        // the last read to stay in range.
        values = new float[n + 16];
        System.arraycopy(preset.floats, 0, values, 0, n);
        // color calibration: a per-slot HSL hue shift from the preset base color
        // towards the reiatsu color.
        float[] reiatsu = {state.red(), state.green(), state.blue()};
        // Each slot writes three consecutive floats starting at its index, so an index must leave
        // room for an RGB triple; slots run in file order, so a later overlapping slot overwrites
        // an earlier one.
        for (int i = 0; i < preset.colorIndex.length; i++) {
            float[] calibrated = tint(preset.colorRgb[i], preset.base, reiatsu);
            int at = preset.colorIndex[i];
            values[at] = calibrated[0];
            values[at + 1] = calibrated[1];
            values[at + 2] = calibrated[2];
        }
        // Set after the colours, so slot 0 holds the time even if a colour slot starts there.
        values[0] = time;
        // pose basis: normalized axes (unit axes when degenerate) plus the origin,
        // one vec4 per axis after the preset floats.
        Matrix4f m = pose.pose();
        // Each axis is one column of the pose matrix in JOML's column-then-row naming; the origin
        // is the translation column.
        Vector3f[] axes = {
            new Vector3f(m.m00(), m.m01(), m.m02()),
            new Vector3f(m.m10(), m.m11(), m.m12()),
            new Vector3f(m.m20(), m.m21(), m.m22()),
        };
        Vector3f[] swap = {
            new Vector3f(1f, 0f, 0f),
            new Vector3f(0f, 1f, 0f),
            new Vector3f(0f, 0f, 1f),
        };
        float[] origin = {m.m30(), m.m31(), m.m32()};
        for (int axisIndex = 0; axisIndex < 3; axisIndex++) {
            float length = axes[axisIndex].length();
            // Axes shorter than 1e-6 fall back to the matching unit axis, so a zero scale never
            // divides by zero; example: a pose scaled by 0.5 gives length 0.5, and the x axis
            // (0.5, 0, 0) becomes (1, 0, 0).
            Vector3f axis = length > 1.0E-6F
                ? axes[axisIndex].div(length) : swap[axisIndex];
            // GUI rendering divides by the axis length a second time.
            if (context == ReiatsuRenderContext.GUI && length > 1.0E-6F) {
                axis.div(length);
            }
            // Pose vec4 k starts at n + 4k and carries axis k in xyz and origin component k in w;
            // with 32 preset floats the axes land at 32, 36 and 40 and the post vec4 at 44.
            int at = n + axisIndex * 4;
            values[at] = axis.x;
            values[at + 1] = axis.y;
            values[at + 2] = axis.z;
            values[at + 3] = origin[axisIndex];
        }
    }

    /**
     * Builds a material stamped with the current clock; route uses this overload.
     */
    public static ReiatsuReduxMaterial wrap(Variant variant,
                                            PoseStack.Pose pose,
                                            SubmitNodeCollector.CustomGeometryRenderer geometry,
                                            Identifier texture,
                                            ReiatsuMaterialState state,
                                            ReiatsuRenderContext context) {
        return new ReiatsuReduxMaterial(variant, pose, geometry, texture, state, context, clock());
    }

    /** Wraps, then lets {@code adjust} modify the uniform values array. */
    public static ReiatsuReduxMaterial wrap(Variant variant,
                                            PoseStack.Pose pose,
                                            SubmitNodeCollector.CustomGeometryRenderer geometry,
                                            Identifier texture,
                                            ReiatsuMaterialState state,
                                            ReiatsuRenderContext context,
                                            Consumer<float[]> adjust) {
        ReiatsuReduxMaterial material =
            new ReiatsuReduxMaterial(variant, pose, geometry, texture, state, context, clock());
        // adjust runs after construction, so it can override time, colours and pose, but the last
        // four floats are rewritten by every writeUniform call and any change there is lost.
        if (adjust != null) adjust.accept(material.values);
        return material;
    }

    /** Number of preset floats for the variant. */
    public static int presetSize(Variant variant) {
        // Loads the preset on first call, so it can throw the same IllegalStateException a render
        // would.
        return preset(variant).floats.length;
    }

    public Variant variant() {
        return variant;
    }

    @Override
    public void render(PoseStack.Pose pose, VertexConsumer consumer) {
        geometry.render(pose, consumer);
    }

    /**
     * Delegates pass selection to the variant's family, so DDBC_MUNCHY draws with the DDBC
     * pipelines.
     */
    @Override public RenderPipeline pipeline(ReiatsuCustomMaterial.Pass pass) {
        return variant.family().pipeline(pass);
    }

    /**
     * Nothing to prepare per frame: every value except the post vec4 is fixed at construction.
     */
    @Override public boolean prepare() {
        return true;
    }

    @Override
    public String uniformBlock() {
        return variant.blockName;
    }

    @Override
    public void bindTextures(RenderPass pass) {
        // Looks the texture up on each bind; the sampler name matches the Sampler0 entry of the
        // pipeline layout, with nearest filtering and clamp-to-edge addressing.
        AbstractTexture atlas = Minecraft.getInstance().getTextureManager().getTexture(texture);
        pass.bindTexture("Sampler0", atlas.getTextureView(),
            RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
    }

    @Override
    public boolean captures() {
        return captures;
    }

    @Override public boolean bridgeDepthPrepass() {
        return bridgePrepass;
    }

    /** Writes all values as vec4s; the last vec4 carries the post multipliers
     *  applied to the draw context intensities and a flag field. */
    @Override
    public void writeUniform(ByteBuffer buffer, DrawContext context) {
        // The post vec4 is the last four floats of values.
        int p = values.length - 4;
        values[p]     = context.outlineWidth()     * post[0];
        values[p + 1] = context.outlineIntensity() * post[1];
        values[p + 2] = context.bloomIntensity()   * post[2];
        // flags: 1 = forward depth, 2 = debug view (system property), 4 = GUI.
        values[p + 3] = (context.forwardDepth() ? 1.0F : 0.0F)
            + (Boolean.getBoolean("bleachcraft.reduxDebugView") ? 2.0F : 0.0F)
            + (gui ? 4.0F : 0.0F);
        // Writes values.length / 4 vec4s in array order: preset floats, the three pose vec4s, then
        // the post vec4.
        Std140Builder builder = Std140Builder.intoBuffer(buffer);
        for (int i = 0; i < values.length; i += 4) {
            builder.putVec4(values[i], values[i + 1], values[i + 2], values[i + 3]);
        }
    }

    /** Game time in seconds, wrapped every 24000 ticks; 0 without a level. */
    static float clock() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return 0.0F;
        }
        // The partial tick interpolates between ticks; example: game time 48010 with partial 0.5
        // gives (10 + 0.5) / 20 = 0.525 seconds, and the modulo restarts the clock at 0 every 1200
        // seconds.
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        return (mc.level.getGameTime() % 24_000L + partial) / 20.0F;
    }

    // --- preset data ---

    /** Preset floats, color slot indices and colors, base color and post multipliers. */
    private record Preset(float[] floats, int[] colorIndex, float[][] colorRgb,
                          float[] base, float[] post) {
    }

    /**
     * Synchronized so concurrent first uses of a variant parse its file once; if load throws,
     * computeIfAbsent records nothing and the next call retries.
     */
    private static synchronized Preset preset(Variant variant) {
        return PRESETS.computeIfAbsent(variant, ReiatsuReduxMaterial::load);
    }

    private static Preset load(Variant variant) {
        String path = "/assets/bleachcraft/reiatsu_redux/" + variant.id + ".json";
        // The leading slash resolves the path from the classpath root instead of this class's
        // package.
        try (InputStream in = ReiatsuReduxMaterial.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("missing " + path);
            }
            JsonObject root = JsonParser.parseReader(
                new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // floats, colorSlots and base are required; a missing key fails with a runtime
            // exception from the JSON accessors, which the IOException handler does not catch.
            JsonArray f = root.getAsJsonArray("floats");
            float[] floats = new float[f.size()];
            for (int i = 0; i < floats.length; i++) {
                floats[i] = f.get(i).getAsFloat();
            }
            JsonArray slots = root.getAsJsonArray("colorSlots");
            int[] index = new int[slots.size()];
            float[][] rgb = new float[slots.size()][];
            for (int i = 0; i < index.length; i++) {
                JsonObject s = slots.get(i).getAsJsonObject();
                // Each slot gives the first float of an RGB triple and its authored colour as a
                // hex string.
                index[i] = s.get("index").getAsInt();
                rgb[i] = hexRgb(s.get("hex").getAsString());
            }
            return new Preset(floats, index, rgb, hexRgb(root.get("base").getAsString()),
                post(root));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }

    /**
     * Optional post object; each of the three keys overrides its multiplier independently, and
     * absent ones stay 1.
     */
    static float[] post(JsonObject root) {
        float[] p = {1f, 1f, 1f};
        if (root.has("post")) {
            JsonObject post = root.getAsJsonObject("post");
            String[] keys = {"outlineWidth", "outlineIntensity", "bloomIntensity"};
            for (int i = 0; i < keys.length; i++) {
                if (post.has(keys[i])) {
                    p[i] = post.get(keys[i]).getAsFloat();
                }
            }
        }
        return p;
    }

    private static float[] hexRgb(String hex) {
        // Skips the first character, such as '#', and keeps the low 24 bits; example: "#FF8000"
        // becomes 0xFF8000 and then {1.0, 0.502, 0.0}. Malformed hex throws NumberFormatException.
        int v = Integer.parseInt(hex.substring(1), 16);
        return new float[]{((v >> 16) & 0xFF) / 255f, ((v >> 8) & 0xFF) / 255f, (v & 0xFF) / 255f};
    }

    /** Shifts the hue of {@code authored} by the hue difference between {@code reiatsu}
     *  and {@code base}, keeping its lightness. Saturation is scaled by the saturation
     *  ratio, capped at 1.4x and clamped to 1. */
    static float[] tint(float[] authored, float[] base, float[] reiatsu) {
        float[] h0 = hsl(base);
        float[] h1 = hsl(reiatsu);
        float[] h = hsl(authored);
        // Hue is in turns and may leave 0..1 here, because rgb wraps it; example: base red (0),
        // reiatsu blue (0.667) and authored yellow (0.167) give 0.833, a magenta.
        float hue = h[0] + h1[0] - h0[0];
        // A grey base has saturation 0, so the 0.001 floor avoids division by zero and the ratio
        // then hits the 1.4 cap.
        float sat = Math.min(1f, h[1] * Math.min(1.4f, h1[1] / Math.max(0.001f, h0[1])));
        return rgb(hue, sat, h[2]);
    }

    /**
     * Standard RGB to HSL with hue in turns (0..1); a grey input returns hue and saturation 0 plus
     * its lightness.
     */
    private static float[] hsl(float[] c) {
        float r = c[0], g = c[1], b = c[2];
        float mx = Math.max(r, Math.max(g, b));
        float mn = Math.min(r, Math.min(g, b));
        float l = (mx + mn) / 2f;
        float d = mx - mn;
        if (d < 1e-6f) {
            return new float[]{0f, 0f, l};
        }
        // The hue sector follows the largest channel, and the +6 then % 6 keeps the red case
        // non-negative; example: (1, 0.5, 0) gives l 0.5, d 1, s 1 and h 0.5, so hue 0.083.
        float s = d / (1f - Math.abs(2f * l - 1f));
        float h = mx == r ? ((g - b) / d + 6f) % 6f
            : mx == g ? (b - r) / d + 2f : (r - g) / d + 4f;
        return new float[]{h / 6f, s, l};
    }

    /**
     * Standard HSL to RGB: c is the chroma, x the middle component and m the offset added to every
     * channel.
     */
    private static float[] rgb(float h, float s, float l) {
        float c = (1f - Math.abs(2f * l - 1f)) * s;
        float x = c * (1f - Math.abs(((h * 6f % 2f) + 2f) % 2f - 1f));
        float m = l - c / 2f;
        // Wraps any hue, negatives included, into 0..1 before picking one of six sectors; the
        // trailing % 6 maps a rounded-up 6 back to sector 0.
        int k = (int) Math.floor(((h % 1f + 1f) % 1f) * 6f) % 6;
        float[][] table = {
            {c, x, 0}, {x, c, 0}, {0, c, x}, {0, x, c}, {x, 0, c}, {c, 0, x}
        };
        float[] t = table[k];
        // Clamping keeps each channel within 0..1 despite rounding.
        return new float[]{clamp(t[0] + m), clamp(t[1] + m), clamp(t[2] + m)};
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
