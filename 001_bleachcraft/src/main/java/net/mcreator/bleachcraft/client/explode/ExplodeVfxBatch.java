/*
 * Collects every explode effect queued or running this frame (particles, sprites, live-quad
 * stores, baked model clips and live sources) into one staged vertex buffer after the level
 * renders, then draws it through a fixed chain of GPU passes. Callers feed it during the frame
 * through addSprite, addModel, addBombCore and addLive, and afterLevel consumes and resets that
 * per-frame state. Drawing runs a base pass into the main target, a glow pass and an optional warp
 * pass into private float targets, and a three-level downsample-and-blur pyramid. A composite then
 * writes the bloom, warp and screen tint back over a copy of the scene. All offscreen targets and
 * uniform buffers are static, are sized to the main target and are freed after idle frames. Any
 * failure sets a sticky disabled flag, after which every add method refuses work.
 */
package net.mcreator.bleachcraft.client.explode;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.ginto.GintoModel;
import net.mcreator.bleachcraft.client.render.IdleTargetFree;
import net.mcreator.bleachcraft.client.render.PassLabels;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderBridge;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryStack;

/**
 * Batches every explode VFX visible this frame (particles, sprites, live quads, baked models and live
 * sources) into one staged vertex buffer and draws it in a few passes: a base pass into the main target,
 * a glow pass and an optional warp pass into private targets, a downsample/blur bloom pyramid and a
 * final composite back into the main target.
 */
public final class ExplodeVfxBatch {

    /** Render modes, passed to the shader per vertex. */
    static final int MODE_RAMP = 0;
    /**
     * Sprites carry the mode to the shader as the first UV2 component (setUv2(mode, 0)). Model
     * instances hand it to ExplodeBakedClips.write.
     */
    static final int MODE_LIT = 1;
    static final int MODE_EMIT = 2;
    static final int MODE_HOT = 3;
    static final int MODE_DARK = 4;
    static final int MODE_SMOKE = 5;

    /** Glow strength used for the in-flight pixel models. */
    static final float PIXEL_GLOW = 0.35f;

    /** Bloom strength written to the composite uniform. */
    static final float BLOOM_STRENGTH = 1.2f;

    /** Blur step in texels of the blur level target, scaled up with the screen height. */
    static final float BLUR_RADIUS = 1.3f;

    /**
     * Layout of the downsample pipeline: one sampler whose name must match the "InSampler" bound
     * in the pyramid loop.
     */
    private static final BindGroupLayout SCREEN_IN = BindGroupLayout.builder()
            .withSampler("InSampler")
            .build();
    /**
     * Layout of both blur directions: the input sampler plus a per-level uniform block holding the
     * texel step; the pyramid loop binds blurUniforms[level][0] or [1] under "ExplodeBlur".
     */
    private static final BindGroupLayout BLUR = BindGroupLayout.builder()
            .withSampler("InSampler")
            .withUniform("ExplodeBlur", UniformType.UNIFORM_BUFFER)
            .build();
    /**
     * Every sampler and uniform name here must match a bindTexture or setUniform call in the
     * composite pass; the three bloom samplers tie this layout to LEVELS.
     */
    private static final BindGroupLayout COMPOSITE_LAYOUT = BindGroupLayout.builder()
            .withSampler("SceneSampler")
            .withSampler("Bloom0")
            .withSampler("Bloom1")
            .withSampler("Bloom2")
            .withSampler("Warp")
            .withUniform("ExplodeBloom", UniformType.UNIFORM_BUFFER)
            .build();

    /**
     * Draws the quads into the main RGBA8 target and writes depth without blending. The depth test
     * includes equality, so the glow pass that redraws the same quads at the same depth still
     * passes against the depth this pass wrote.
     */
    static final RenderPipeline BASE = RenderPipeline.builder(new RenderPipeline.Snippet[0])
            .withLocation(id("pipeline/explode_vfx_base"))
            .withVertexShader(id("core/explode_vfx"))
            .withFragmentShader(id("core/explode_vfx"))
            .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            // write mask 7: color channels only
            .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 7))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
            .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false)
            .build();
    /** The glow mask pass: same geometry, GLOW shader define, depth tested but not written. */
    static final RenderPipeline GLOW = RenderPipeline.builder(new RenderPipeline.Snippet[0])
            .withLocation(id("pipeline/explode_vfx_glow"))
            .withVertexShader(id("core/explode_vfx"))
            .withFragmentShader(id("core/explode_vfx"))
            .withShaderDefine("GLOW")
            .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA16_FLOAT, 15))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false)
            .build();
    /** The warp pass: live source geometry drawn additively into the warp target with the warp fragment. */
    static final RenderPipeline WARP = RenderPipeline.builder(new RenderPipeline.Snippet[0])
            .withLocation(id("pipeline/explode_vfx_warp"))
            .withVertexShader(id("core/explode_vfx"))
            .withFragmentShader(id("core/explode_warp"))
            .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(Optional.of(BlendFunction.ADDITIVE),
                    GpuFormat.RGBA16_FLOAT, 15))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false)
            .build();
    /**
     * Downsample pipeline; writes RGBA16_FLOAT like the glow mask so the pyramid keeps values
     * above 1.
     */
    static final RenderPipeline DOWN = screen("explode_bloom_down", SCREEN_IN, GpuFormat.RGBA16_FLOAT);
    /**
     * Blur pipeline, used for both directions; the direction comes only from which uniform buffer
     * is bound.
     */
    static final RenderPipeline BLUR_PASS = screen("explode_bloom_blur", BLUR, GpuFormat.RGBA16_FLOAT);
    /**
     * The composite writes straight into the main color view, so its format has to match the RGBA8
     * main target checked in draw.
     */
    static final RenderPipeline COMPOSITE = screen("explode_bloom_composite", COMPOSITE_LAYOUT,
            GpuFormat.RGBA8_UNORM);

    /**
     * One vec4: x or y holds the blur step in UV units for one level, the rest is padding.
     */
    private static final int BLUR_SIZE = new Std140SizeCalculator().putVec4().get();        // texel step + pad
    /**
     * Three vec4s, in the order draw writes them: bloom parameters, tint with flash, and darken.
     */
    private static final int COMPOSITE_SIZE = new Std140SizeCalculator()
            .putVec4().putVec4().putVec4().get();                                          // bloom, tint, darken

    /**
     * Pyramid depth; changing it also needs matching Bloom samplers in COMPOSITE_LAYOUT and the
     * composite pass, and it must stay at most 8 because the label arrays hold 8 entries.
     */
    private static final int LEVELS = 3;

    /**
     * Set once anything in precompile or draw throws; it is never reset here, so the batch stays
     * off for the rest of the session.
     */
    private static boolean disabled;
    /**
     * Set before the pipelines compile, so a failing compile is attempted only once.
     */
    private static boolean checked;

    /** Frees the targets after the batch has been idle for a while. */
    private static final IdleTargetFree IDLE = new IdleTargetFree();

    /** Pass labels, built once. */
    private static final String[] DOWN_LABELS = PassLabels.of("down ", 8);
    /**
     * Indexed by pyramid level, so each level's passes get a distinct debug label without building
     * strings every frame.
     */
    private static final String[] BLUR_H_LABELS = PassLabels.of("blur h ", 8);
    private static final String[] BLUR_V_LABELS = PassLabels.of("blur v ", 8);

    /** The blur uniforms only depend on the target size, so they are rewritten only after a resize. */
    private static boolean blurUniformsDirty = true;

    /** The warp target has to be cleared once after (re)creation and once after the last warp draw. */
    private static boolean warpDirty = true;
    /**
     * Created lazily in draw with 1 << 16 as its constructor size and reused every frame; upload
     * and endFrame bracket each frame's use.
     */
    private static StagedVertexBuffer staged;
    /**
     * Size the targets were last created for; closeTargets resets both to 0 so the next
     * ensureTargets rebuilds.
     */
    private static int width;
    private static int height;

    /** The glow mask target, source of the bloom pyramid. */
    private static GpuTexture glow;
    /** Copy of the scene color, sampled by the composite. */
    private static GpuTexture scene;
    /** The warp accumulator, sampled by the composite. */
    private static GpuTexture warp;
    /**
     * Views are created together with their textures in ensureTargets and closed before them in
     * closeTargets.
     */
    private static GpuTextureView glowView;
    private static GpuTextureView sceneView;
    private static GpuTextureView warpView;
    /** The downsample pyramid: {@code [level][0]} holds the downsample result, {@code [level][1]} the
     * horizontal blur waiting for the vertical pass. */
    private static final GpuTexture[][] level = new GpuTexture[LEVELS][2];
    /**
     * Same layout as level; the pyramid and composite sample and render through these views.
     */
    private static final GpuTextureView[][] levelView = new GpuTextureView[LEVELS][2];
    /** One blur uniform per level, horizontal first then vertical. */
    private static final GpuBuffer[][] blurUniforms = new GpuBuffer[LEVELS][2];
    /**
     * Composite uniform, rewritten every drawn frame because the tint and darken change per frame.
     */
    private static GpuBuffer bloomUniform;

    /**
     * Only static state and helpers; no instances.
     */
    private ExplodeVfxBatch() {
    }

    /**
     * Callers check this to choose between the batch and their own per-instance rendering.
     */
    public static boolean enabled() {
        return !disabled;
    }

    /** Packs the RGB color with {@code 0.5 * glow} (clamped) as the alpha byte. */
    static int vertexColor(int rgb, float glow) {
        // Half the glow, clamped to [0, 1], scaled to a byte. For example glow 0.35 gives
        // round(0.175 * 255) = 45, and any glow of 2 or more saturates at 255.
        int a = Math.round(Math.clamp(glow * 0.5f, 0f, 1f) * 255f);
        // Any alpha already in rgb is masked off. With rgb 0xFF8800 and alpha 45 (0x2D) the result
        // is 0x2DFF8800.
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    /** A quad source that rewrites its geometry every frame; it is drawn once normally and once into the
     * warp target. */
    public interface LiveSource {
        /** Writes this source's quads for the current frame and returns the number of vertices written;
         * {@code warp} selects the warp variant. */
        int write(VertexConsumer out, boolean warp, double now, Vec3 cam);

        /** True while the source still draws. */
        boolean active();

        /** The texture its quads sample. */
        Identifier texture();

        /** This frame's screen tint (r, g, b, flash, darken), or null for none. */
        default float[] screenTint(double nowTicks, Vec3 cam) {
            // Sources without a screen effect inherit this, and the tint loop in draw skips null
            // results.
            return null;
        }
    }

    /**
     * Copy-on-write, so the loops in draw and liveActive walk a snapshot and a source added
     * meanwhile does not break iteration.
     */
    private static final List<LiveSource> LIVE = new CopyOnWriteArrayList<>();

    static void addLive(LiveSource source) {
        // A null or already registered source is ignored, so registering the same source twice
        // never draws it twice.
        if (source != null && !LIVE.contains(source)) {
            LIVE.add(source);
        }
    }

    /** True while any registered live source still draws. */
    private static boolean liveActive() {
        // Counts toward keeping the batch out of its idle path even when nothing else is queued.
        for (LiveSource source : LIVE) {
            if (source.active()) {
                return true;
            }
        }
        return false;
    }

    /** One staged draw and the texture it samples. */
    private record Group(Identifier texture, StagedVertexBuffer.Draw draw) {
    }

    /** A one-shot model instance handed in for the current frame only. */
    private record Transient(GintoModel model, String clip, double length, boolean loop, double seconds,
            Vec3 at, Quaternionf rotation, Vector3f scale, int argb, int mode, int fade) {
    }

    /**
     * Per-frame queue filled by addModel and addBombCore; afterLevelBatch empties it on every
     * path, drawn or not.
     */
    private static final List<Transient> TRANSIENTS = new ArrayList<>();

    /** Models drawn in a fixed order, one draw per model: the pixel models plus the bomb. */
    private static final List<GintoModel> BATCHED_MODELS = Stream.concat(ExplodeModels.PIXEL_MODELS.stream(),
            Stream.of(ExplodeModels.BOMB)).toList();

    /**
     * Bomb cores get their own small cap: once more than 512 transients are queued, further cores
     * are dropped for the frame.
     */
    static void addBombCore(String clip, double length, boolean loop, double seconds, Vec3 at,
            float scale, int palette) {
        if (disabled || at == null || TRANSIENTS.size() > 512) {
            return;
        }
        // No rotation, fade 0 and MODE_LIT; BLOOM_STRENGTH 1.2 as glow gives alpha round(0.6 *
        // 255) = 153.
        TRANSIENTS.add(new Transient(ExplodeModels.BOMB, clip, length, loop, seconds, at,
                null, new Vector3f(scale, scale, scale), vertexColor(palette, BLOOM_STRENGTH), ExplodeVfxBatch.MODE_LIT, 0));
    }

    /**
     * Full opacity overload.
     */
    static boolean addModel(GintoModel model, String clip, double length, boolean loop, double seconds,
            Vec3 at, Quaternionf rotation, Vector3f scale, int rgb, float glow, int mode) {
        return addModel(model, clip, length, loop, seconds, at, rotation, scale, rgb, glow, mode, 1f);
    }

    /** Queues a model instance for this frame; {@code opacity} 0 or below draws nothing, lower values fade
     * it out. Returns false only when the batch cannot take models at all. */
    static boolean addModel(GintoModel model, String clip, double length, boolean loop, double seconds,
            Vec3 at, Quaternionf rotation, Vector3f scale, int rgb, float glow, int mode, float opacity) {
        // False tells the caller the batch can take no models, so it can fall back to its own
        // path.
        if (disabled || model == null || at == null) {
            return false;
        }
        // A fully faded instance is treated as handled (true) even though nothing is queued, so
        // the caller does not fall back and draw it itself.
        if (opacity <= 0f) {
            return true;
        }
        // Past 4096 queued transients the instance is dropped silently but still reported as
        // accepted.
        if (TRANSIENTS.size() > 4096) {
            return true;
        }
        // Fade is the inverse of opacity as a byte: opacity 0.25 gives round(0.75 * 255) = 191,
        // opacity 1 or more gives 0.
        int fade = Math.round((1f - Math.clamp(opacity, 0f, 1f)) * 255f);
        TRANSIENTS.add(new Transient(model, clip, length, loop, seconds, at, rotation,
                scale, vertexColor(rgb, glow), mode, fade));
        return true;
    }

    /** Sprite layout: x,y,z, q.x,q.y,q.z,q.w, half, u0,u1,v0,v1, argb bits, mode bits. */
    private static final int SPRITE_STRIDE = 14;
    /** Sprites past this count are dropped for the frame. */
    private static final int MAX_SPRITES = 32768;
    private static float[] sprites = new float[SPRITE_STRIDE * 1024];
    private static int spriteCount;
    private static Identifier spriteAtlas;
    private static final float[][] SPRITE_CORNERS = {
            {-1f, 1f}, {-1f, -1f}, {1f, -1f}, {1f, 1f}
    };

    /** Queues one rotated sprite quad for this frame; returns false only while the batch is disabled. */
    static boolean addSprite(Identifier atlas, float x, float y, float z, Quaternionf rotation,
            float half, float u0, float u1, float v0, float v1, int rgb, float glow, int mode) {
        // Returns before touching any state, so disabled frames queue nothing.
        if (disabled) {
            return false;
        }
        // At the cap the sprite is dropped but true is still returned, so callers do not draw it
        // another way.
        if (spriteCount >= MAX_SPRITES) {
            return true;
        }
        // The buffer doubles from its initial 1024 sprites; the cap bounds it at 32768 * 14
        // floats.
        if ((spriteCount + 1) * SPRITE_STRIDE > sprites.length) {
            sprites = Arrays.copyOf(sprites, sprites.length * 2);
        }
        // The atlas is overwritten on every call, so all of a frame's sprites are drawn with
        // whichever atlas was passed last.
        spriteAtlas = atlas;
        int o = spriteCount++ * SPRITE_STRIDE;
        float[] s = sprites;
        s[o] = x;
        s[o + 1] = y;
        s[o + 2] = z;
        s[o + 3] = rotation.x;
        s[o + 4] = rotation.y;
        s[o + 5] = rotation.z;
        s[o + 6] = rotation.w;
        s[o + 7] = half;
        s[o + 8] = u0;
        s[o + 9] = u1;
        s[o + 10] = v0;
        s[o + 11] = v1;
        // The packed color and the mode are ints stored as raw float bits so one float array holds
        // the whole record; writeSprites reads them back with floatToRawIntBits.
        s[o + 12] = Float.intBitsToFloat(vertexColor(rgb, glow));
        s[o + 13] = Float.intBitsToFloat(mode);
        return true;
    }

    /**
     * Expands each queued sprite into a quad whose corners are offset from its centre by the
     * rotated half-size, and returns 4 vertices per sprite. Corner (-1, 1) gets (u0, v0), (-1, -1)
     * gets (u0, v1), (1, -1) gets (u1, v1) and (1, 1) gets (u1, v0).
     */
    private static int writeSprites(VertexConsumer out) {
        Quaternionf q = SPRITE_Q;
        Vector3f v = SPRITE_V;
        float[] s = sprites;
        for (int i = 0; i < spriteCount; i++) {
            int o = i * SPRITE_STRIDE;
            // The shared scratch quaternion and vector are reused for every sprite, so no
            // per-corner objects are allocated.
            q.set(s[o + 3], s[o + 4], s[o + 5], s[o + 6]);
            float half = s[o + 7];
            int argb = Float.floatToRawIntBits(s[o + 12]);
            int mode = Float.floatToRawIntBits(s[o + 13]);
            for (float[] c : SPRITE_CORNERS) {
                v.set(c[0] * half, c[1] * half, 0f);
                // Rotates the flat corner offset, built in the sprite's local XY plane, into world
                // orientation before adding the centre.
                q.transform(v);
                out.addVertex(s[o] + v.x, s[o + 1] + v.y, s[o + 2] + v.z)
                        .setUv(c[0] > 0f ? s[o + 9] : s[o + 8], c[1] > 0f ? s[o + 10] : s[o + 11])
                        .setColor(argb).setUv2(mode, 0);
            }
        }
        // Counts every queued sprite, as each one always writes all four corners.
        return spriteCount * 4;
    }

    /**
     * Scratch objects shared by all writeSprites calls, so writeSprites must not run concurrently
     * with itself.
     */
    private static final Quaternionf SPRITE_Q = new Quaternionf();
    private static final Vector3f SPRITE_V = new Vector3f();

    /** Draws everything queued for this frame, then drops the per-frame sprites and live quads. */
    static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
        // The finally resets the sprite count and live quads even when drawing fails or returns
        // early, so stale geometry never carries into the next frame.
        try {
            afterLevelBatch(event);
        } finally {
            spriteCount = 0;
            ExplodeLiveQuads.clear();
        }
    }

    private static void afterLevelBatch(RenderLevelStageEvent.AfterLevel event) {
        Minecraft minecraft = Minecraft.getInstance();
        // While disabled or without a level, queued transients are still dropped so the list
        // cannot grow across frames.
        if (disabled) {
            TRANSIENTS.clear();
            return;
        }
        if (minecraft.level == null) {
            TRANSIENTS.clear();
            return;
        }
        // True when any model-type work exists; only particles can be present without this.
        boolean models = ExplodeClient.hasModelVfx()
                || !TRANSIENTS.isEmpty()
                || spriteCount > 0
                || !ExplodeLiveQuads.isEmpty()
                || liveActive();
        // Nothing to draw: stats are zeroed and the idle tracker may free the offscreen targets
        // after enough such frames.
        if (ExplodeParticles.isEmpty() && !models) {
            clearStats();
            IDLE.idle(ExplodeVfxBatch::closeTargets);
            // Compiling the pipelines on an idle frame lets a broken shader disable the batch
            // before any effect has to render.
            if (!checked) {
                try {
                    precompile(RenderSystem.getDevice());
                } catch (RuntimeException | LinkageError failure) {
                    // Sticky for the session; callers then get false from the add methods and take
                    // their own path.
                    disabled = true;
                    ExplodeVfxStats.active = 0;
                    BleachcraftMod.LOGGER.warn("Explode VFX batch disabled for this session (the per-instance path takes over): {}", failure.toString());
                }
            }
            return;
        }
        // Marks the batch as used so the idle countdown restarts.
        IDLE.active();
        long started = System.nanoTime();
        try {
            draw(minecraft, event);
        } catch (RuntimeException | LinkageError failure) {
            // On any failure while drawing, all GPU resources are released before logging so
            // nothing half-built stays referenced.
            disabled = true;
            ExplodeVfxStats.active = 0;
            close();
            BleachcraftMod.LOGGER.warn("Explode VFX batch disabled for this session (the per-instance path takes over): {}", failure.toString());
        } finally {
            // Transients are always one-frame, whether draw succeeded, returned early or threw.
            TRANSIENTS.clear();
        }
        // Recorded even after a failure; nanoseconds divided by 1000 give microseconds.
        ExplodeVfxStats.buildMicros = (int) ((System.nanoTime() - started) / 1_000L);
    }

    private static void clearStats() {
        ExplodeVfxStats.drawnClouds = 0;
        ExplodeVfxStats.coverageCulledClouds = 0;
        ExplodeVfxStats.modelInstances = 0;
        ExplodeVfxStats.vertices = 0;
        ExplodeVfxStats.drawCalls = 0;
        ExplodeVfxStats.renderPasses = 0;
        ExplodeVfxStats.cloudCoverage = 0f;
    }

    /**
     * Writes all groups into the staged buffer, uploads it, then encodes base, glow, optional
     * warp, pyramid and composite passes. Returns early without drawing when the main target is
     * not usable, no projection is bound, or no draw produced execute info.
     */
    private static void draw(Minecraft minecraft, RenderLevelStageEvent.AfterLevel event) {
        RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
        GpuTexture color = target.getColorTexture();
        GpuTextureView colorView = target.getColorTextureView();
        GpuTextureView depthView = target.getDepthTextureView();
        // The pipelines and the scene copy assume an RGBA8 main target.
        if (color == null || colorView == null || depthView == null || color.getFormat() != GpuFormat.RGBA8_UNORM) {
            return;
        }

        // Without a bound projection matrix the geometry passes cannot be set up, so the frame is
        // skipped.
        GpuBufferSlice projection = RenderSystem.getProjectionMatrixBuffer();
        if (projection == null) {
            return;
        }

        GpuDevice device = RenderSystem.getDevice();
        // Also compiles here in case the first frame already has work; a failure throws into the
        // catch in afterLevelBatch.
        if (!checked) {
            precompile(device);
        }

        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        // For example game time 130 with partial tick 0.5 gives now = 130.5.
        float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Render-frame time in ticks.
        double now = minecraft.level.getGameTime() + partial;
        Vec3 cam = camera.pos;
        // Camera right and up vectors, given to the particle writer to build camera-facing quads.
        Vector3f right = camera.orientation.transform(new Vector3f(1f, 0f, 0f));
        Vector3f up = camera.orientation.transform(new Vector3f(0f, 1f, 0f));
        // m11 of the projection matrix, passed with the aspect to the particle writer; Math.max
        // keeps the aspect finite when the height is 0.
        float projScale = camera.projectionMatrix.m11();
        int w = color.getWidth(0);
        int h = color.getHeight(0);
        float aspect = (float) w / Math.max(1, h);

        if (staged == null) {
            staged = new StagedVertexBuffer(() -> "BleachCraft Explode VFX", 1 << 16);
        }

        // groups feed the base and glow passes, warpGroups only the warp pass; each entry pairs
        // one staged draw with the texture it samples.
        List<Group> groups = new ArrayList<>();
        List<Group> warpGroups = new ArrayList<>();
        int vertices = 0;
        int instances = 0;
        // All vertex writing happens inside this scope, which is closed before the buffer is
        // uploaded.
        try (ReiatsuRenderBridge.Scope ignored = ReiatsuRenderBridge.openGeometry()) {

            // Camera-facing particles.
            SpriteSet clouds = ExplodeParticle.sprites(ExplodeParticle.Kind.CLOUD);
            SpriteSet sparkles = ExplodeParticle.sprites(ExplodeParticle.Kind.SPARKLE);
            SpriteSet motes = ExplodeParticle.sprites(ExplodeParticle.Kind.MOTE);
            SpriteSet shards = ExplodeParticle.sprites(ExplodeParticle.Kind.SHARD);
            // Particles need the cloud sprite set; the whole particle draw binds the atlas of the
            // first cloud sprite.
            if (!ExplodeParticles.isEmpty() && clouds != null) {
                StagedVertexBuffer.Draw draw = staged.appendDraw(DefaultVertexFormat.PARTICLE, PrimitiveTopology.QUADS);
                VertexConsumer out = staged.getVertexBuilder(draw);
                ExplodeParticles.write(out, now, cam,
                        right.x, right.y, right.z,
                        up.x, up.y, up.z,
                        projScale, aspect, clouds, sparkles, motes, shards);
                groups.add(new Group(clouds.first().atlasLocation(), draw));
            }

            // Queued sprites, one draw on the last atlas handed in.
            if (spriteCount > 0 && spriteAtlas != null) {
                StagedVertexBuffer.Draw draw = staged.appendDraw(DefaultVertexFormat.PARTICLE,
                        PrimitiveTopology.QUADS);
                vertices += writeSprites(staged.getVertexBuilder(draw));
                groups.add(new Group(spriteAtlas, draw));
            }
            // Live-quad stores, one draw each; stores below one quad are skipped.
            for (ExplodeLiveQuads.Store store : ExplodeLiveQuads.stores()) {
                // A store with fewer than 4 vertices cannot form one quad, so it gets no draw.
                if (store.count < 4) {
                    continue;
                }
                StagedVertexBuffer.Draw draw = staged.appendDraw(DefaultVertexFormat.PARTICLE,
                        PrimitiveTopology.QUADS);
                vertices += ExplodeLiveQuads.write(staged.getVertexBuilder(draw), store);
                groups.add(new Group(store.texture, draw));
            }

            // Batched models: running VFX and transients of the same model share one draw.
            for (GintoModel model : BATCHED_MODELS) {
                StagedVertexBuffer.Draw draw = null;
                VertexConsumer out = null;
                for (ExplodeClient.Vfx v : ExplodeClient.vfx()) {
                    if (v.model() != model) {
                        continue;
                    }
                    // Ticks to seconds at 20 ticks per second: started at tick 100 with now 130.5
                    // gives 1.525 s; instances before start or past their length are skipped.
                    double seconds = (now - v.startTick()) / 20.0;
                    if (seconds < 0.0 || seconds > v.length()) {
                        continue;
                    }
                    // Distance and frustum culling per instance.
                    double distanceSq = v.at().distanceToSqr(cam);
                    // Instances more than 160 blocks from the camera are not drawn.
                    if (distanceSq > 160.0 * 160.0) {
                        continue;
                    }
                    // Culling radius grows with the largest scale axis: scale (1, 2, 1.5) gives 6
                    // * 2 + 2 = 14 blocks around the origin point.
                    double reach = 6.0f * Math.max(v.scale().x, Math.max(v.scale().y, v.scale().z)) + 2.0f;
                    // Without a cull frustum, only the distance test applies.
                    if (camera.cullFrustum != null && !camera.cullFrustum.isVisible(new AABB(v.at(), v.at()).inflate(reach))) {
                        continue;
                    }
                    // A clip with no baked data is skipped rather than drawn.
                    ExplodeBakedClips.Baked baked = ExplodeBakedClips.get(model, v.clip(), v.length());
                    if (baked == null) {
                        continue;
                    }
                    // The draw is opened on the first instance actually written, so a model with
                    // nothing visible adds no empty draw.
                    if (draw == null) {
                        draw = staged.appendDraw(DefaultVertexFormat.PARTICLE, PrimitiveTopology.QUADS);
                        out = staged.getVertexBuilder(draw);
                    }
                    // Running effects are positioned relative to the camera, never loop, use the
                    // caster's palette at glow 0.35 (alpha 45) and pass 0 as the last argument.
                    vertices += ExplodeBakedClips.write(out, baked, seconds, false,
                            v.at().subtract(cam), v.rotation(), v.scale(),
                            vertexColor(ExplodeModels.palette(minecraft.level, v.casterId()), PIXEL_GLOW),
                            0);
                    instances++;
                }
                // Transients of the same model append to the same draw after the running effects.
                for (Transient t : TRANSIENTS) {
                    if (t.model() != model) {
                        continue;
                    }
                    ExplodeBakedClips.Baked baked = ExplodeBakedClips.get(model, t.clip(), t.length());
                    if (baked == null) {
                        continue;
                    }
                    if (draw == null) {
                        draw = staged.appendDraw(DefaultVertexFormat.PARTICLE, PrimitiveTopology.QUADS);
                        out = staged.getVertexBuilder(draw);
                    }
                    vertices += ExplodeBakedClips.write(out, baked, t.seconds(), t.loop(), t.at().subtract(cam),
                            t.rotation(), t.scale(), t.argb(), t.mode(), t.fade());
                    instances++;
                }
                if (draw != null) {
                    groups.add(new Group(model.texture(), draw));
                }
            }

            // Transients of any other model, grouped per model so each gets one draw.
            Map<GintoModel, List<Transient>> others = new LinkedHashMap<>();
            // Insertion order of the linked map keeps these draws in the order the models were
            // first queued.
            for (Transient t : TRANSIENTS) {
                if (!BATCHED_MODELS.contains(t.model())) {
                    others.computeIfAbsent(t.model(), k -> new ArrayList<>()).add(t);
                }
            }
            for (Map.Entry<GintoModel, List<Transient>> entry : others.entrySet()) {
                StagedVertexBuffer.Draw draw = null;
                VertexConsumer out = null;
                for (Transient t : entry.getValue()) {
                    ExplodeBakedClips.Baked baked = ExplodeBakedClips.get(entry.getKey(), t.clip(), t.length());
                    if (baked == null) {
                        continue;
                    }
                    if (draw == null) {
                        draw = staged.appendDraw(DefaultVertexFormat.PARTICLE, PrimitiveTopology.QUADS);
                        out = staged.getVertexBuilder(draw);
                    }
                    vertices += ExplodeBakedClips.write(out, baked, t.seconds(), t.loop(), t.at().subtract(cam),
                            t.rotation(), t.scale(), t.argb(), t.mode(), t.fade());
                    instances++;
                }
                if (draw != null) {
                    groups.add(new Group(entry.getKey().texture(), draw));
                }
            }
            // Cleared here as soon as it has been consumed.
            TRANSIENTS.clear();

            // Live sources: written twice, once for the base/glow passes and once for the warp pass.
            for (LiveSource source : LIVE) {
                // Inactive sources add no draw to either list.
                if (!source.active()) {
                    continue;
                }
                StagedVertexBuffer.Draw draw = staged.appendDraw(DefaultVertexFormat.PARTICLE,
                        PrimitiveTopology.QUADS);
                // The normal and warp variants are written back to back, each into its own draw,
                // and both count toward the vertex total.
                vertices += source.write(staged.getVertexBuilder(draw), false, now, cam);
                StagedVertexBuffer.Draw warpDraw = staged.appendDraw(DefaultVertexFormat.PARTICLE,
                        PrimitiveTopology.QUADS);
                vertices += source.write(staged.getVertexBuilder(warpDraw), true, now, cam);
                groups.add(new Group(source.texture(), draw));
                warpGroups.add(new Group(source.texture(), warpDraw));
                // A live source counts as one instance although it produces two draws.
                instances++;
            }

        }
        ExplodeVfxStats.modelInstances = instances;

        // Upload must precede getExecuteInfo; endFrame in the finally runs on every exit,
        // including the early return.
        staged.upload();
            try {
                List<StagedVertexBuffer.ExecuteInfo> infos = new ArrayList<>();
                List<AbstractTexture> textures = new ArrayList<>();
                for (Group g : groups) {
                    StagedVertexBuffer.ExecuteInfo info = staged.getExecuteInfo(g.draw());
                    // Skipping a draw without execute info keeps infos and textures the same
                    // length, since geometry pairs them by index.
                    if (info == null) {
                        continue;
                    }
                    infos.add(info);
                    textures.add(minecraft.getTextureManager().getTexture(g.texture()));
                }
                List<StagedVertexBuffer.ExecuteInfo> warpInfos = new ArrayList<>();
                List<AbstractTexture> warpTextures = new ArrayList<>();
                for (Group g : warpGroups) {
                    StagedVertexBuffer.ExecuteInfo info = staged.getExecuteInfo(g.draw());
                    if (info == null) {
                        continue;
                    }
                    warpInfos.add(info);
                    warpTextures.add(minecraft.getTextureManager().getTexture(g.texture()));
                }

            int drawCalls = 0;
            int passes = 0;
            // If no base draw survived, the stats are cleared and no pass is encoded at all, not
            // even the warp clear.
            if (infos.isEmpty()) {
                clearStats();
                return;
            }

            // Vertex count derived from the quad index count (6 indices, 4 vertices per quad).
            int total = 0;
            for (StagedVertexBuffer.ExecuteInfo info : infos) {
                // indexCount is counted in quads of 6 indices and 4 vertices: 600 indices give 100
                // quads and 400 vertices.
                total += (info.indexCount() / 6) * 4;
            }
            ExplodeVfxStats.vertices = total;

            // Model-view matrix of this level render, shared by every geometry pass.
            GpuBufferSlice transform = RenderSystem.getDynamicUniforms()
                    .writeTransform(new Matrix4f(event.getModelViewMatrix()));

            // Targets must exist before the uniform writes below, which read level sizes and need
            // the buffers.
            ensureTargets(device, w, h);
            CommandEncoder encoder = device.createCommandEncoder();

            // The step grows with screen height above 720: at 1080 it is 1.3 * 1.5 = 1.95 texels,
            // at 720 or less it stays 1.3.
            float radius = BLUR_RADIUS * Math.max(1f, h / 720f);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // At 1920x1080 level 0 is 960 wide, so its horizontal step is 1.95 / 960, about
                // 0.00203 in UV units.
                if (blurUniformsDirty) {
                    for (int l = 0; l < LEVELS; l++) {
                        int lw = levelView[l][0].getWidth(0);
                        int lh = levelView[l][0].getHeight(0);
                        encoder.writeToBuffer(blurUniforms[l][0].slice(),
                                Std140Builder.onStack(stack, BLUR_SIZE)
                                        .putVec4(radius / lw, 0f, 0f, 0f).get());
                        encoder.writeToBuffer(blurUniforms[l][1].slice(),
                                Std140Builder.onStack(stack, BLUR_SIZE)
                                        .putVec4(0f, radius / lh, 0f, 0f).get());
                    }
                    blurUniformsDirty = false;
                }
                // Screen tint: the brightest flash wins, darken takes the maximum over all sources.
                float tr = 0f;
                float tg = 0f;
                float tb = 0f;
                float flash = 0f;
                float darken = 0f;
                // The color of the source with the strongest flash wins, while darken takes the
                // largest value over all active sources.
                for (LiveSource entry : LIVE) {
                    if (!entry.active()) {
                        continue;
                    }
                    float[] tint = entry.screenTint(now, cam);
                    if (tint == null) {
                        continue;
                    }
                    // Strictly greater, so on a tie the earlier registered source keeps the color.
                    if (tint[3] > flash) {
                        tr = tint[0];
                        tg = tint[1];
                        tb = tint[2];
                        flash = tint[3];
                    }
                    darken = Math.max(darken, tint[4]);
                }
                // The first vec4 holds the bloom strength and three fixed values, the second the
                // winning tint and flash, the third the darken amount.
                encoder.writeToBuffer(bloomUniform.slice(),
                        Std140Builder.onStack(stack, COMPOSITE_SIZE)
                                .putVec4(BLOOM_STRENGTH, 0.55f, 0.75f, 1f)
                                .putVec4(tr, tg, tb, flash)
                                .putVec4(darken, 0f, 0f, 0f)
                                .get());
            }

            // Base pass into the main target.
            RenderPassDescriptor base = RenderPassDescriptor.create(() -> "BleachCraft Explode VFX base")
                    .withColorAttachment(colorView)
                    .withDepthAttachment(depthView)
                    .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
            // Depth from the base pass stays in depthView for the glow and warp tests.
            try (RenderPass pass = encoder.createRenderPass(base)) {
                drawCalls += geometry(pass, BASE, transform, projection, infos, textures);
            }
            passes++;
            // Glow mask: the same geometry over a target cleared to transparent black.
            RenderPassDescriptor glowPass = RenderPassDescriptor.create(() -> "BleachCraft Explode VFX glow")
                    .withColorAttachment(glowView, Optional.of(new Vector4f(0f, 0f, 0f, 0f)))
                    .withDepthAttachment(depthView)
                    .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
            // The glow target is cleared every frame, so the pyramid only sees this frame's quads.
            try (RenderPass pass = encoder.createRenderPass(glowPass)) {
                drawCalls += geometry(pass, GLOW, transform, projection, infos, textures);
            }
            passes++;

            // Warp pass: cleared and drawn while warp geometry exists, plus once more to clear it
            // after the target was recreated or the last warp draw ended.
            if (!warpInfos.isEmpty() || warpDirty) {
                RenderPassDescriptor warpPass = RenderPassDescriptor.create(() -> "BleachCraft Explode VFX warp")
                        .withColorAttachment(warpView, Optional.of(new Vector4f(0f, 0f, 0f, 0f)))
                        .withDepthAttachment(depthView)
                        .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
                try (RenderPass pass = encoder.createRenderPass(warpPass)) {
                    if (!warpInfos.isEmpty()) {
                        drawCalls += geometry(pass, WARP, transform, projection, warpInfos, warpTextures);
                    }
                }
                passes++;
                // Stays dirty after a frame with warp draws, so the first frame without any still
                // gets one clearing pass; after that the pass is skipped.
                warpDirty = !warpInfos.isEmpty();
            }

            // Bloom pyramid: each level downsamples the glow mask or the level above, then is blurred
            // twice horizontally and vertically.
            for (int l = 0; l < LEVELS; l++) {
                // Copy of the loop index for the lambdas, which need an effectively final value.
                int lv = l;
                // Level 0 reads the full-size glow mask, each further level the blurred result of
                // the level above.
                GpuTextureView source = l == 0 ? glowView : levelView[l - 1][0];
                screenPass(encoder, DOWN_LABELS[l], DOWN, levelView[l][0], pass -> pass.bindTexture("InSampler", source, linear()));
                // Two rounds of horizontal then vertical blur, each ping-ponging between the
                // level's two textures and ending back in [level][0].
                for (int k = 0; k < 2; k++) {
                    screenPass(encoder, BLUR_H_LABELS[l], BLUR_PASS, levelView[l][1], pass -> {
                        pass.bindTexture("InSampler", levelView[lv][0], linear());
                        pass.setUniform("ExplodeBlur", blurUniforms[lv][0]);
                    });
                    screenPass(encoder, BLUR_V_LABELS[l], BLUR_PASS, levelView[l][0], pass -> {
                        pass.bindTexture("InSampler", levelView[lv][1], linear());
                        pass.setUniform("ExplodeBlur", blurUniforms[lv][1]);
                    });
                }
                // One downsample plus two rounds of two blurs gives 5 draws and 5 passes per
                // level, 15 for three levels.
                drawCalls += 5;
                passes += 5;
            }

            // Composite: the scene is copied first because the composite writes into the main target.
            encoder.copyTextureToTexture(color, scene, 0, 0, 0, 0, 0, w, h);
            // Scene is sampled nearest to keep it pixel-exact; the bloom levels are sampled
            // linearly so the smaller levels upscale smoothly.
            screenPass(encoder, "composite", COMPOSITE, colorView, pass -> {
                pass.bindTexture("SceneSampler", sceneView,
                        RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
                pass.bindTexture("Bloom0", levelView[0][0], linear());
                pass.bindTexture("Bloom1", levelView[1][0], linear());
                pass.bindTexture("Bloom2", levelView[2][0], linear());
                pass.bindTexture("Warp", warpView, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
                pass.setUniform("ExplodeBloom", bloomUniform);
            });
            // The composite counts as one draw and one pass, giving 2 or 3 geometry passes plus 16
            // screen passes in total.
            drawCalls++;
            passes++;

            ExplodeVfxStats.drawCalls = drawCalls;
            ExplodeVfxStats.renderPasses = passes;
            } finally {
                // Releases this frame's staging whether or not drawing completed.
                staged.endFrame();
            }
    }

    /**
     * Linear, clamp-to-edge sampler for reading the pyramid levels.
     */
    private static GpuSampler linear() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
    }

    /**
     * Compiles all six pipelines and throws on the first invalid one; the caller turns that into
     * the disabled state.
     */
    private static void precompile(GpuDevice device) {
        checked = true;
        for (RenderPipeline pipeline : List.of(BASE, GLOW, WARP, DOWN, BLUR_PASS, COMPOSITE)) {
            if (!device.precompilePipeline(pipeline).isValid()) {
                throw new IllegalStateException("pipeline " + pipeline.getLocation() + " did not compile");
            }
        }
    }

    /**
     * Binds the pipeline, default uniforms, transform and projection once, then issues one indexed
     * draw per execute info with its paired texture, and returns how many draws it issued.
     */
    private static int geometry(RenderPass pass, RenderPipeline pipeline, GpuBufferSlice transform,
                               GpuBufferSlice projection, List<StagedVertexBuffer.ExecuteInfo> infos, List<AbstractTexture> textures) {
        pass.setPipeline(pipeline);
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("DynamicTransforms", transform);
        pass.setUniform("Projection", projection);
        int draws = 0;
        for (int i = 0; i < infos.size(); i++) {
            StagedVertexBuffer.ExecuteInfo info = infos.get(i);
            // Each draw binds its own texture with a nearest clamp-to-edge sampler, since draws
            // can sample different atlases.
            pass.bindTexture("Sampler0", textures.get(i).getTextureView(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            pass.setVertexBuffer(0, info.vertexBuffer().slice());
            pass.setIndexBuffer(info.indexBuffer(), info.indexType());
            // firstIndex and baseVertex place each draw inside the shared staged buffers.
            pass.drawIndexed(info.indexCount(), 1, info.firstIndex(), info.baseVertex(), 0);
            draws++;
        }
        return draws;
    }

    /**
     * Runs one fullscreen pass into output with no depth attachment; the render area follows the
     * output's own size, so pyramid levels render at their reduced resolution.
     */
    private static void screenPass(CommandEncoder encoder, String label, RenderPipeline pipeline, GpuTextureView output,
                                   Consumer<RenderPass> inputs) {
        RenderPassDescriptor descriptor = RenderPassDescriptor.create(() -> "BleachCraft Explode bloom " + label)
                .withColorAttachment(output)
                .withRenderArea(new RenderPass.RenderArea(0, 0, output.getWidth(0), output.getHeight(0)));
        try (RenderPass pass = encoder.createRenderPass(descriptor)) {
            pass.setPipeline(pipeline);
            inputs.accept(pass);
            // Fullscreen triangle.
            pass.draw(3, 1, 0, 0);
        }
    }

    private static void ensureTargets(GpuDevice device, int w, int h) {
        // All targets are built and closed together, so checking the glow texture and stored size
        // is enough to know the whole set is current.
        if (glow != null && !glow.isClosed() && width == w && height == h) {
            return;
        }

        // Any change rebuilds everything and marks the blur uniforms and the warp target for
        // refresh.
        closeTargets();
        blurUniformsDirty = true;
        warpDirty = true;
        width = w;
        height = h;
        // Usage flags for render targets that are also sampled.
        int usage = 12;
        glow = device.createTexture(() -> "BleachCraft Explode glow", usage,
                GpuFormat.RGBA16_FLOAT, w, h, 1, 1);
        glowView = device.createTextureView(glow);
        warp = device.createTexture(() -> "BleachCraft Explode warp", usage,
                GpuFormat.RGBA16_FLOAT, w, h, 1, 1);
        warpView = device.createTextureView(warp);
        scene = device.createTexture(() -> "BleachCraft Explode scene copy",
                5, GpuFormat.RGBA8_UNORM, w, h, 1, 1);
        sceneView = device.createTextureView(scene);

        int lw = w;
        int lh = h;
        for (int l = 0; l < LEVELS; l++) {
            // Each level halves the previous size with a minimum of 1: 1920x1080 gives 960x540,
            // 480x270 and 240x135, and a 3x1 source gives 1x1.
            lw = Math.max(1, lw / 2);
            lh = Math.max(1, lh / 2);
            for (int k = 0; k < 2; k++) {
                int fl = l;
                int fk = k;
                level[l][k] = device.createTexture(() -> "BleachCraft Explode bloom " + fl + (fk == 0 ? "a" : "b"),
                        usage, GpuFormat.RGBA16_FLOAT, lw, lh, 1, 1);
                levelView[l][k] = device.createTextureView(level[l][k]);
                // Two blur uniforms per level, index 0 horizontal and 1 vertical, matching how the
                // pyramid loop binds them.
                blurUniforms[l][k] = device.createBuffer(() -> "BleachCraft Explode blur",
                        136, BLUR_SIZE);
            }
        }
        bloomUniform = device.createBuffer(() -> "BleachCraft Explode bloom",
                136, COMPOSITE_SIZE);
    }

    /**
     * Closes views before their textures, nulls every reference so later null checks hold, and
     * zeroes the stored size so ensureTargets rebuilds. It is safe to call repeatedly because each
     * close is guarded.
     */
    private static void closeTargets() {
        closeView(glowView);
        closeTexture(glow);
        closeView(sceneView);
        closeTexture(scene);
        closeView(warpView);
        closeTexture(warp);
        warp = null;
        scene = null;
        glow = null;
        warpView = null;
        sceneView = null;
        glowView = null;
        for (int l = 0; l < LEVELS; l++) {
            for (int k = 0; k < 2; k++) {
                closeView(levelView[l][k]);
                closeTexture(level[l][k]);
                levelView[l][k] = null;
                level[l][k] = null;
                if (blurUniforms[l][k] != null && !blurUniforms[l][k].isClosed()) {
                    blurUniforms[l][k].close();
                }
                blurUniforms[l][k] = null;
            }
        }
        if (bloomUniform != null && !bloomUniform.isClosed()) {
            bloomUniform.close();
        }
        bloomUniform = null;
        height = 0;
        width = 0;
    }

    /**
     * Also drops the staged vertex buffer; draw recreates it lazily if the batch is still enabled.
     */
    static void close() {
        closeTargets();
        if (staged != null) {
            staged.close();
        }
        staged = null;
    }

    /**
     * Skips null and already closed views so repeated closing does nothing.
     */
    private static void closeView(GpuTextureView view) {
        if (view != null && !view.isClosed()) {
            view.close();
        }
    }

    /**
     * Same guard as closeView for textures.
     */
    private static void closeTexture(GpuTexture texture) {
        if (texture != null && !texture.isClosed()) {
            texture.close();
        }
    }

    /**
     * Builds a fullscreen pipeline sharing one vertex shader, with the fragment shader named after
     * the pass, no depth state, and all four color channels written.
     */
    private static RenderPipeline screen(String name, BindGroupLayout layout, GpuFormat format) {
        return RenderPipeline.builder(new RenderPipeline.Snippet[0])
                .withLocation(id("pipeline/" + name))
                .withVertexShader(id("core/explode_screen"))
                .withFragmentShader(id("core/" + name))
                .withBindGroupLayout(layout)
                .withColorTargetState(new ColorTargetState(Optional.empty(), format, 15))
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withCull(false)
                .build();
    }

    /**
     * Resolves a path in the mod's own namespace, used for pipeline locations and shader names.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }
}
