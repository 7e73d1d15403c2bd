/*
 * Draws reiatsu with a shader family picked by Variant, reusing the wrapped geometry and texture
 * and changing only the pipeline and uniform data. wrap builds an instance at the current clock.
 * It copies the variant's preset floats (loaded once from a JSON resource and cached), tints the
 * preset colour slots toward the state colour, and appends the pose basis. writeUniform rewrites
 * the last four slots from the DrawContext on each call and streams the whole array as std140
 * vec4s. The other overrides return values fixed at construction.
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The Redux reiatsu shader wrapped as a {@link ReiatsuCustomMaterial}: replays the host geometry, reuses
 * the host texture and replaces only the shading. The {@link ReiatsuMaterialState} supplies the field
 * colour; the pose basis is captured at wrap time.
 */
public final class ReiatsuReduxMaterial implements ReiatsuCustomMaterial {
    /** Which Redux material family this instance draws. */
    public enum Variant {
        /**
         * Each constant pairs a preset file under /assets/bleachcraft/reiatsu_redux/ with the
         * uniform block its shader declares.
         */
        DEFAULT("default", "ReiatsuDefault"),
        BAMBIETTA("bambietta", "ReiatsuBambietta");

        /** Preset file name. */
        public final String id;
        /** Uniform block name in this family's shader. */
        public final String blockName;

        Variant(String id, String blockName) {
            this.id = id;
            this.blockName = blockName;
        }

        DeathdealingPipelines.Family family() {
            return this == BAMBIETTA ? ReiatsuReduxPipelines.BAMBIETTA : ReiatsuReduxPipelines.DEFAULT;
        }
    }

    /** Presets loaded from the variant's JSON file, cached per variant. */
    private static final Map<Variant, Preset> PRESETS = new EnumMap<>(Variant.class);

    private final Variant variant;
    private final SubmitNodeCollector.CustomGeometryRenderer geometry;
    private final Identifier texture;
    /**
     * Layout: preset floats (slot 0 overwritten with time, colour slots tinted), then three
     * pose-axis vec4s, then four per-draw slots that writeUniform rewrites.
     */
    private final float[] values;
    /**
     * False only for translucent-shell consumers.
     */
    private final boolean captures;
    /** Whether this draw needs the bridge depth prepass. */
    private final boolean bridgePrepass;
    /** GUI draws; flagged to the shader through the uniform. */
    private final boolean gui;

    private ReiatsuReduxMaterial(Variant variant, PoseStack.Pose transform, SubmitNodeCollector.CustomGeometryRenderer geometry,
                                 Identifier texture, ReiatsuMaterialState state, ReiatsuRenderContext context, float time) {
        this.variant = variant;
        this.geometry = Objects.requireNonNull(geometry, "geometry");
        this.texture = Objects.requireNonNull(texture, "texture");
        this.captures = state.descriptor().consumerRole() != ReiatsuConsumerRole.TRANSLUCENT_SHELL;
        this.bridgePrepass = ReiatsuFeatureRenderer.needsBridgeDepthPrepass(state.descriptor());
        this.gui = context == ReiatsuRenderContext.GUI;
        Preset preset = preset(variant);
        // Preset floats first, then 16 slots for the pose basis and runtime values; the colour slots
        // get the preset colours tinted toward this reiatsu's colour.
        values = new float[preset.floats.length + 16];
        System.arraycopy(preset.floats, 0, values, 0, preset.floats.length);
        // Each colour slot fills three consecutive floats starting at its index.
        float[] r = {state.red(), state.green(), state.blue()};
        for (int i = 0; i < preset.colorIndex.length; i++) {
            float[] c = tint(preset.colorRgb[i], preset.base, r);
            int at = preset.colorIndex[i];
            values[at] = c[0];
            values[at + 1] = c[1];
            values[at + 2] = c[2];
        }
        // Written after the colour pass, so slot 0 always holds the clock, whatever the preset put
        // there.
        values[0] = time;
        // Normalised pose axes, each followed by one origin component.
        Matrix4f m = transform.pose();
        // JOML names elements mColumnRow, so each vector is one transformed basis axis, including
        // any scale.
        Vector3f[] axes = {
                new Vector3f(m.m00(), m.m01(), m.m02()),
                new Vector3f(m.m10(), m.m11(), m.m12()),
                new Vector3f(m.m20(), m.m21(), m.m22())
        };
        // Replaces an axis that has collapsed to near zero length, such as under a zero scale, to
        // avoid dividing by zero.
        Vector3f[] fallback = {new Vector3f(1, 0, 0), new Vector3f(0, 1, 0), new Vector3f(0, 0, 1)};
        float[] origin = {m.m30(), m.m31(), m.m32()};
        for (int axis = 0; axis < 3; axis++) {
            float length = axes[axis].length();
            Vector3f value = length > 1.0e-6f ? axes[axis].div(length) : fallback[axis];
            // Vector3f.div works in place, so GUI axes end up divided by length squared: (16,0,0)
            // becomes (1,0,0) and then (0.0625,0,0).
            if (context == ReiatsuRenderContext.GUI && length > 1.0e-6f) {
                // GUI draws divide by the axis length a second time.
                value.div(length);
            }
            // Axis n takes four floats from preset length + 4n. With 40 preset floats, the Y axis
            // fills 44..47, with origin y at 47.
            int at = preset.floats.length + axis * 4;
            values[at] = value.x;
            values[at + 1] = value.y;
            values[at + 2] = value.z;
            values[at + 3] = origin[axis];
        }
    }

    public static ReiatsuReduxMaterial wrap(Variant variant, PoseStack.Pose transform, SubmitNodeCollector.CustomGeometryRenderer geometry,
                                            Identifier texture, ReiatsuMaterialState state, ReiatsuRenderContext context) {
        // Time is sampled once, so one instance keeps the same time for all its draws.
        return new ReiatsuReduxMaterial(variant, transform, geometry, texture, state, context, clock());
    }

    /** Which material family this instance draws. */
    public Variant variant() {
        return variant;
    }

    @Override
    public void render(PoseStack.Pose pose, VertexConsumer buffer) {
        geometry.render(pose, buffer);
    }

    @Override
    public RenderPipeline pipeline(Pass pass) {
        return this.variant.family().pipeline(pass);
    }

    @Override
    public boolean prepare() { return true; }

    @Override
    public String uniformBlock() { return this.variant.blockName; }

    @Override
    public void bindTextures(RenderPass render) {
        // Looks the host texture up on every bind and samples it with nearest filtering and
        // clamp-to-edge.
        AbstractTexture atlas = Minecraft.getInstance().getTextureManager().getTexture(texture);
        render.bindTexture("Sampler0", atlas.getTextureView(),
                RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
    }

    @Override
    public boolean captures() { return captures; }

    @Override
    public boolean bridgeDepthPrepass() { return bridgePrepass; }

    @Override
    public void writeUniform(ByteBuffer memory, DrawContext ctx) {
        // The last four slots: outline width, outline intensity, bloom intensity, flags.
        // Flags form a bitmask: 1 = forward depth, 2 = debug view, 4 = GUI draw.
        int tail = values.length - 4;
        values[tail] = ctx.outlineWidth();
        values[tail + 1] = ctx.outlineIntensity();
        values[tail + 2] = ctx.bloomIntensity();
        // Flags add as separate powers of two, so a forward-depth GUI draw gives 1 + 4 = 5. The
        // debug bit follows the bleachcraft.reduxDebugView system property, read on every write.
        values[tail + 3] = (ctx.forwardDepth() ? 1f : 0f)
                + (Boolean.getBoolean("bleachcraft.reduxDebugView") ? 2f : 0f)
                + (gui ? 4f : 0f);
        var builder = Std140Builder.intoBuffer(memory);
        // Reads four floats per step, so the preset float count must be a multiple of four or the
        // last vec4 would read past the array.
        for (int i = 0; i < values.length; i += 4) {
            builder.putVec4(values[i], values[i + 1], values[i + 2], values[i + 3]);
        }
    }

    /** Game time in seconds, wrapping each day, including the partial tick. */
    static float clock() {
        Minecraft minecraft = Minecraft.getInstance();
        // The clock reads 0 when no level is loaded.
        if (minecraft.level == null) return 0f;
        float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Takes ticks modulo 24000 and divides by 20, so the clock runs from 0 up to 1200 seconds
        // and then restarts. For example, tick 24010 with partial 0.5 gives 10.5/20 = 0.525.
        return (minecraft.level.getGameTime() % 24000L + partial) / 20f;
    }

    private record Preset(float[] floats, int[] colorIndex, float[][] colorRgb, float[] base) {
    }

    private static synchronized Preset preset(Variant variant) {
        // The synchronized method guards the EnumMap. If load throws, nothing is stored and the
        // next call retries.
        return PRESETS.computeIfAbsent(variant, ReiatsuReduxMaterial::load);
    }

    private static Preset load(Variant variant) {
        String path = "/assets/bleachcraft/reiatsu_redux/" + variant.id + ".json";
        try (InputStream stream = ReiatsuReduxMaterial.class.getResourceAsStream(path)) {
            // A missing resource or an IO error becomes IllegalStateException; malformed JSON or
            // absent keys are not caught here.
            if (stream == null) throw new IllegalStateException("missing " + path);
            var root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray floatValues = root.getAsJsonArray("floats");
            float[] floats = new float[floatValues.size()];
            for (int i = 0; i < floats.length; i++) floats[i] = floatValues.get(i).getAsFloat();
            JsonArray slots = root.getAsJsonArray("colorSlots");
            int[] index = new int[slots.size()];
            float[][] rgb = new float[slots.size()][];
            for (int i = 0; i < index.length; i++) {
                JsonObject slot = slots.get(i).getAsJsonObject();
                index[i] = slot.get("index").getAsInt();
                rgb[i] = hexRgb(slot.get("hex").getAsString());
            }
            return new Preset(floats, index, rgb, hexRgb(root.get("base").getAsString()));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }

    private static float[] hexRgb(String hex) {
        // Skips one leading character before parsing six hex digits, so #3366FF gives 0.2, 0.4 and
        // 1.0.
        int value = Integer.parseInt(hex.substring(1), 16); // "#RRGGBB"
        return new float[]{(value >> 16 & 255) / 255f, (value >> 8 & 255) / 255f, (value & 255) / 255f};
    }

    /**
     * Shifts the authored colour's hue by the difference between the reiatsu and base hues and scales
     * its saturation by their ratio (capped at 1.4); the authored lightness stays.
     */
    static float[] tint(float[] authored, float[] base, float[] r) {
        float[] h0 = hsl(base);
        float[] h1 = hsl(r);
        float[] h = hsl(authored);
        // Hue shift: with base 0.5, reiatsu 0.6 and authored 0.55, the result is 0.65. The hue may
        // leave 0..1, and rgb wraps it back.
        float hue = h[0] + h1[0] - h0[0];
        // The 0.001 floor stops a grey base from dividing by zero. For example, authored 0.5 with
        // ratio 0.8/0.4 = 2, capped to 1.4, gives 0.7; the product is capped at 1.
        float saturation = Math.min(1f, h[1] * Math.min(1.4f, h1[1] / Math.max(0.001f, h0[1])));
        return rgb(hue, saturation, h[2]);
    }

    private static float[] hsl(float[] c) {
        float r = c[0], g = c[1], b = c[2];
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float l = (max + min) / 2f;
        float d = max - min;
        // Greys have no hue, so saturation and hue are both 0.
        if (d < 1e-6f) return new float[]{0f, 0f, l};
        float s = d / (1f - Math.abs(2f * l - 1f));
        float h;
        // Adding 6 before % 6 keeps red-dominant hues non-negative; sectors run 0..6 and are
        // divided by 6 at the end.
        if (max == r) h = ((g - b) / d + 6f) % 6f;
        else if (max == g) h = (b - r) / d + 2f;
        else h = (r - g) / d + 4f;
        return new float[]{h / 6f, s, l};
    }

    private static float[] rgb(float h, float s, float l) {
        float c = (1f - Math.abs(2f * l - 1f)) * s;
        float x = c * (1f - Math.abs((h * 6f % 2f + 2f) % 2f - 1f));
        float m = l - c / 2f;
        // Wraps the hue into 0..1 first, so 1.1 lands in sector 0 and -0.1 in sector 5; the table
        // gives the channel order for each 60-degree sector.
        int k = (int) Math.floor((h % 1f + 1f) % 1f * 6f) % 6;
        float[][] table = {{c, x, 0f}, {x, c, 0f}, {0f, c, x}, {0f, x, c}, {x, 0f, c}, {c, 0f, x}};
        float[] t = table[k];
        // Clamping absorbs float rounding past 0 or 1.
        return new float[]{clamp(t[0] + m), clamp(t[1] + m), clamp(t[2] + m)};
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
