/*
 * Collects the explosion effect's per-frame geometry (cloud particles, banked sprites, live quad
 * stores, baked model clips for live and queued instances, and registered live sources) into one
 * staged vertex buffer and renders it at the after-level stage. During the frame, callers queue
 * work through addSprite, addModel, addBombCore and addLive. afterLevel then builds one draw per
 * texture group, uploads once, and runs base, additive, blend, glow and warp passes, a three-level
 * downsample and blur chain over the glow target, and a composite back onto the main color target.
 * All state is static and shared across frames: queued transients, sprites and live quads are
 * cleared after each frame, while render targets persist until the screen size changes or they are
 * released. A thrown exception or a failed pipeline compile sets a session-wide disabled flag,
 * after which addSprite and addModel return false so callers draw per instance.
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
import net.mcreator.bleachcraft.client.render.SceneColorCopy;
import net.mcreator.bleachcraft.client.render.StaticGpuResourceLifecycle;
import net.mcreator.bleachcraft.client.render.StaticGpuResourceLifecycleClient;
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
 * Batches the Explode VFX geometry (clouds, sprites, live quads, baked model clips and live
 * sources) into one {@link StagedVertexBuffer} and draws it in base, add, blend, glow and warp
 * passes, followed by a bloom chain and a composite over the scene. Any failure disables the
 * batch for the rest of the session so the per-instance path takes over.
 */
public final class ExplodeVfxBatch {

    /**
     * Static-only holder; every member is class-level state shared by all callers.
     */
    private ExplodeVfxBatch() {}

    /** Shader modes, carried per vertex in uv2.x. */
    static final int MODE_RAMP = 0, MODE_LIT = 1, MODE_EMIT = 2, MODE_HOT = 3, MODE_DARK = 4, MODE_SMOKE = 5, MODE_ADD = 7;

    /** Glow strength used for live model instances. */
    static final float PIXEL_GLOW = 0.35f;

    /**
     * First component of the composite uniform's first vec4; the composite shader reads it
     * alongside the bloom levels.
     */
    static final float BLOOM_STRENGTH = 1.2f;
    /**
     * Base blur step in texels of each bloom level; draw multiplies it by screen height over 720
     * once the height exceeds 720, so 1440 pixels gives 2.6.
     */
    static final float BLUR_RADIUS = 1.3f;

    /**
     * Binding names in these layouts must match the names used in the screenPass lambdas inside
     * draw, or the bind calls have nothing to attach to.
     */
    private static final BindGroupLayout SCREEN_IN = BindGroupLayout.builder().withSampler("InSampler").build();
    /**
     * Downsampled input plus one vec4 uniform holding the blur step in UV units.
     */
    private static final BindGroupLayout BLUR = BindGroupLayout.builder().withSampler("InSampler")
            .withUniform("ExplodeBlur", UniformType.UNIFORM_BUFFER).build();
    /**
     * Scene copy, the three bloom levels and the warp target, plus the three-vec4 bloom uniform.
     */
    private static final BindGroupLayout COMPOSITE_LAYOUT = BindGroupLayout.builder().withSampler("SceneSampler")
            .withSampler("Bloom0").withSampler("Bloom1").withSampler("Bloom2").withSampler("Warp")
            .withUniform("ExplodeBloom", UniformType.UNIFORM_BUFFER).build();

    /** Opaque geometry: writes scene color and depth. */
    static final RenderPipeline BASE = RenderPipeline.builder()
            .withLocation(id("pipeline/explode_vfx_base"))
            .withVertexShader(id("core/explode_vfx"))
            .withFragmentShader(id("core/explode_vfx"))
            .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 7))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
            .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false)
            .build();
    /**
     * Additive blend with no depth write: it still tests against depth, so it is hidden behind
     * world geometry and behind the base pass output, but does not occlude later passes. Fed by
     * the addGroups of live sources.
     */
    static final RenderPipeline ADD = RenderPipeline.builder()
            .withLocation(id("pipeline/explode_vfx_add"))
            .withVertexShader(id("core/explode_vfx"))
            .withFragmentShader(id("core/explode_vfx"))
            .withShaderDefine("ADD")
            .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(Optional.of(BlendFunction.ADDITIVE), GpuFormat.RGBA8_UNORM, 7))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false)
            .build();
    /**
     * Same as ADD but compiled with the ADD_TEX define; fed by the ExplodeLiveQuads add stores,
     * which are also replayed into the glow pass.
     */
    static final RenderPipeline ADD_TEX = RenderPipeline.builder()
            .withLocation(id("pipeline/explode_vfx_add_tex"))
            .withVertexShader(id("core/explode_vfx"))
            .withFragmentShader(id("core/explode_vfx"))
            .withShaderDefine("ADD_TEX")
            .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(Optional.of(BlendFunction.ADDITIVE), GpuFormat.RGBA8_UNORM, 7))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false)
            .build();
    /**
     * Translucent blending with the PUFF define and no depth write; fed only by
     * LiveSource.writeBlend quads.
     */
    static final RenderPipeline BLEND = RenderPipeline.builder()
            .withLocation(id("pipeline/explode_vfx_blend"))
            .withVertexShader(id("core/explode_vfx"))
            .withFragmentShader(id("core/explode_vfx"))
            .withShaderDefine("PUFF")
            .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(Optional.of(BlendFunction.TRANSLUCENT), GpuFormat.RGBA8_UNORM, 7))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false)
            .build();
    /**
     * No blending, into the FP16 glow target; draw clears that target to zero before this pass, so
     * the result holds only this frame's glow, which the bloom chain then blurs.
     */
    static final RenderPipeline GLOW = RenderPipeline.builder()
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
    /**
     * Additive into the FP16 warp target, using its own fragment shader; the composite samples
     * this target with the Warp sampler.
     */
    static final RenderPipeline WARP = RenderPipeline.builder()
            .withLocation(id("pipeline/explode_vfx_warp"))
            .withVertexShader(id("core/explode_vfx"))
            .withFragmentShader(id("core/explode_warp"))
            .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(Optional.of(BlendFunction.ADDITIVE), GpuFormat.RGBA16_FLOAT, 15))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false)
            .build();
    /**
     * Downsample from the previous level (or the glow target) into a half-size level.
     */
    static final RenderPipeline DOWN = screen("explode_bloom_down", SCREEN_IN, GpuFormat.RGBA16_FLOAT);
    /**
     * One separable blur direction, chosen by the step vector in its uniform.
     */
    static final RenderPipeline BLUR_PASS = screen("explode_bloom_blur", BLUR, GpuFormat.RGBA16_FLOAT);
    /**
     * Writes the final image in the main target's RGBA8 format, matching the format check at the
     * top of draw.
     */
    static final RenderPipeline COMPOSITE = screen("explode_bloom_composite", COMPOSITE_LAYOUT, GpuFormat.RGBA8_UNORM);

    /**
     * std140 size of one vec4, the full content of each blur uniform buffer.
     */
    private static final int BLUR_SIZE = new Std140SizeCalculator().putVec4().get();
    /**
     * std140 size of three vec4s: strength constants, flash tint, darken.
     */
    private static final int COMPOSITE_SIZE = new Std140SizeCalculator().putVec4().putVec4().putVec4().get();
    /**
     * Number of bloom levels; each halves the previous size, and the composite layout binds
     * exactly three (Bloom0 to Bloom2), so the two must change together.
     */
    private static final int LEVELS = 3;
    /** Horizontal + vertical blur rounds per bloom level. */
    private static final int BLUR_ITERATIONS = 2;
    /**
     * Sticky for the session: once set, no batch path runs again. releaseGpuResources does not
     * reset it.
     */
    private static boolean disabled;
    /**
     * Set at the start of precompile, so the pipelines are checked at most once until
     * releaseGpuResources clears it.
     */
    private static boolean checked;
    /**
     * Tracks idle frames; draw frames call active(), and empty frames pass closeTargets to idle().
     */
    private static final IdleTargetFree IDLE = new IdleTargetFree();
    /**
     * Eight prebuilt labels each, indexed by bloom level, so the per-frame pass names need no
     * string building.
     */
    private static final String[] DOWN_LABELS = PassLabels.of("down ", 8);
    private static final String[] BLUR_H_LABELS = PassLabels.of("blur h ", 8);
    private static final String[] BLUR_V_LABELS = PassLabels.of("blur v ", 8);
    /**
     * True after the targets are rebuilt; the blur step vectors are rewritten only then, because
     * they depend on the level sizes.
     */
    private static boolean blurUniformsDirty = true;
    /**
     * True when the warp target may hold stale content and must be cleared by one pass even with
     * no warp geometry.
     */
    private static boolean warpDirty = true;
    /**
     * Created lazily on the first draw and reused across frames; endFrame runs after every draw.
     */
    private static StagedVertexBuffer staged;
    /**
     * Size the targets were built for; zero means no targets, which forces ensureTargets to
     * rebuild them.
     */
    private static int width;
    private static int height;
    private static GpuTexture glow;
    private static GpuTexture scene;
    private static GpuTexture warp;
    private static GpuTextureView glowView;
    private static GpuTextureView sceneView;
    private static GpuTextureView warpView;
    /**
     * Two textures per level: index 0 holds the downsampled and final blurred result, and index 1
     * is the ping-pong buffer for the horizontal blur.
     */
    private static final GpuTexture[][] level = new GpuTexture[LEVELS][2];
    private static final GpuTextureView[][] levelView = new GpuTextureView[LEVELS][2];
    /**
     * Per level, [0] holds the horizontal step and [1] the vertical step.
     */
    private static final GpuBuffer[][] blurUniforms = new GpuBuffer[LEVELS][2];
    /**
     * Composite uniform, rewritten every drawn frame because the screen tint changes per frame.
     */
    private static GpuBuffer bloomUniform;

    /**
     * Lets callers choose between queuing into the batch and rendering each effect themselves.
     */
    public static boolean enabled() {
        return !disabled;
    }

    /** Vertex color with half the glow strength, clamped to 0-255, in the alpha slot. */
    static int vertexColor(int rgb, float glowStrength) {
        // The glow is halved before clamping, so strength 2 or above saturates at 255 and any
        // negative strength gives 0. Example: glow 0.35 gives 0.175 × 255 = 44.6, rounded to 45.
        int a = Math.round(Math.clamp(glowStrength * 0.5f, 0f, 1f) * 255f);
        // The top byte of rgb is dropped and replaced by the glow alpha, so any alpha passed in
        // rgb is ignored.
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * A source that writes its own quads every frame. Inactive sources are skipped.
     */
    public interface LiveSource {
        /**
         * Checked every frame before each of the source's writers and before its screen tint is
         * read.
         */
        boolean active();

        /**
         * One texture is bound for all four of the source's draws: base, warp, add and blend.
         */
        Identifier texture();

        /** Writes the base quads, or the warp quads when {@code warp} is true; returns the vertex count. */
        int write(VertexConsumer out, boolean warp, double now, Vec3 cam);

        /** Quads for the additive pass; 0 = nothing. */
        default int writeAdd(VertexConsumer out, double now, Vec3 cam) {
            return 0;
        }

        /**
         * Quads for the translucent blend pass; {@code right}/{@code up} are the camera basis.
         * 0 = nothing.
         */
        default int writeBlend(VertexConsumer out, double now, Vec3 cam, Vector3f right, Vector3f up) {
            return 0;
        }

        /** Screen tint as {r, g, b, flash, darken}; null = nothing. */
        default float[] screenTint(double now, Vec3 cam) {
            return null;
        }
    }

    private static final List<LiveSource> LIVE = new CopyOnWriteArrayList<>();

    /** Idempotent. */
    static void addLive(LiveSource source) {
        // Null is ignored, and a source already present is not added twice; there is no removal
        // path, so a source stops drawing only by reporting inactive.
        if (source != null && !LIVE.contains(source))
            LIVE.add(source);
    }

    /**
     * Any single active source keeps the frame out of the idle path, even with no other geometry.
     */
    private static boolean liveActive() {
        for (LiveSource source : LIVE) {
            if (source.active())
                return true;
        }
        return false;
    }

    /**
     * Pairs a staged draw slot with the texture bound when it is drawn; each group becomes one
     * indexed draw call.
     */
    private record Group(Identifier texture, StagedVertexBuffer.Draw draw) {
    }

    /** A one-frame model burst queued for the next batch. */
    private record Transient(GintoModel model, String clip, double length, boolean loop,
            double seconds, Vec3 at, Quaternionf rotation, Vector3f scale, int argb, int mode,
            int fade) {
    }

    /**
     * Cleared after every frame whether or not it was drawn, so a transient is drawn at most once.
     */
    private static final List<Transient> TRANSIENTS = new ArrayList<>();

    /** Models drawn in their own shared group; transients of other models are grouped per model. */
    private static final List<GintoModel> BATCHED_MODELS =
            Stream.concat(ExplodeModels.PIXEL_MODELS.stream(), Stream.of(ExplodeModels.BOMB)).toList();

    /**
     * Floats per banked sprite: 3 position, 4 quaternion, 1 half size, 4 UV bounds, 1 color and 1
     * mode, stored as raw int bits.
     */
    private static final int SPRITE_STRIDE = 14;
    /**
     * Capacity doubles from 1024 and reaches exactly this count after five doublings, so the array
     * never grows past 32768 × 14 floats.
     */
    private static final int MAX_SPRITES = 32768;

    /** Live instances farther than this (squared, 160 blocks) are not drawn. */
    static final double MAX_DISTANCE2 = 160.0 * 160.0;

    /**
     * Queues a bomb core as a transient of ExplodeModels.BOMB, so it joins the same shared draw as
     * live bomb instances. The glow strength of 1.2 gives alpha round(0.6 × 255) = 153, and the
     * rotation is null.
     */
    static void addBombCore(String clip, double length, boolean loop, double seconds,
            Vec3 at, float scale, int palette) {
        // Nothing is queued while disabled or without a position; the caller gets no signal
        // because the method returns nothing.
        if (disabled || at == null) return;
        // Counts every queued transient, not just bomb cores; a bomb core is still added while the
        // queue holds 512 or fewer, so the queue can reach 513 through this path.
        if (TRANSIENTS.size() > 512) return;
        TRANSIENTS.add(new Transient(ExplodeModels.BOMB, clip, length, loop, seconds, at,
                null, new Vector3f(scale, scale, scale), vertexColor(palette, 1.2f),
                /* lit mode, no fade */
                1, 0));
    }

    /**
     * Full opacity, which yields fade 0.
     */
    static boolean addModel(GintoModel model, String clip, double length, boolean loop,
            double seconds, Vec3 at, Quaternionf rotation, Vector3f scale, int rgb, float glow,
            int mode) { return addModel(model, clip, length, loop, seconds, at, rotation, scale, rgb, glow, mode, 1f); }
    /**
     * Returns false only when the batch cannot take the burst (disabled, null model or null
     * position); true means it was queued or deliberately dropped.
     */
    static boolean addModel(GintoModel model, String clip, double length, boolean loop,
            double seconds, Vec3 at, Quaternionf rotation, Vector3f scale, int rgb, float glow,
            int mode, float opacity) {
        if (disabled || model == null || at == null) return false;
        // Fully transparent bursts are accepted but not drawn.
        if (opacity <= 0f) return true;
        // When more than 4096 transients are queued, the burst is dropped but still reported as
        // handled, so the caller does not draw it itself either.
        if (TRANSIENTS.size() > 4096) return true;
        // Fade is the inverse opacity, 0-255.
        int fade = Math.round((1f - Math.clamp(opacity, 0f, 1f)) * 255f);
        TRANSIENTS.add(new Transient(model, clip, length, loop, seconds, at,
                rotation, scale, vertexColor(rgb, glow), mode, fade));
        return true;
    }

    /**
     * Banked sprites, SPRITE_STRIDE floats each: position, rotation quaternion, half size,
     * u0/u1/v0/v1, packed color bits and mode bits.
     */
    private static float[] sprites = new float[SPRITE_STRIDE * 1024];
    /**
     * Number of filled sprite slots; afterLevel resets it to zero after each frame, even on
     * failure.
     */
    private static int spriteCount;
    /**
     * Overwritten on each addSprite, so all banked sprites of a frame are drawn with the atlas of
     * the last call.
     */
    private static Identifier spriteAtlas;

    /**
     * Quad corners in unit space, in winding order. The UV choice in writeSprites maps them to
     * (u0,v0), (u0,v1), (u1,v1) and (u1,v0).
     */
    private static final float[][] SPRITE_CORNERS = {
        {-1, 1}, {-1, -1}, {1, -1}, {1, 1}
    };

    /** False when the batch is disabled, so the caller renders the sprite itself. */
    static boolean addSprite(
            Identifier atlas,
            float x, float y, float z,
            Quaternionf rotation,
            float half,
            float u0, float u1, float v0, float v1,
            int rgb, float glow,
            int mode
    ) {
        // False tells the caller to render the sprite itself.
        if (disabled) return false;
        // At the cap the sprite is silently dropped, but true is returned so the caller does not
        // draw it either.
        if (spriteCount >= MAX_SPRITES) return true;
        int needed = (spriteCount + 1) * SPRITE_STRIDE;
        // Example: with the initial 1024 slots, the 1025th sprite needs 1025 × 14 = 14350 floats,
        // more than 14336, so the array doubles to 28672.
        if (needed > sprites.length) sprites = Arrays.copyOf(sprites, sprites.length * 2);
        spriteAtlas = atlas;
        int o = spriteCount++ * SPRITE_STRIDE;
        float[] s = sprites;
        s[o] = x; s[o + 1] = y; s[o + 2] = z;
        s[o + 3] = rotation.x; s[o + 4] = rotation.y;
        s[o + 5] = rotation.z; s[o + 6] = rotation.w;
        s[o + 7] = half;
        s[o + 8] = u0; s[o + 9] = u1; s[o + 10] = v0; s[o + 11] = v1;
        // Packed color and mode are stored as float bit patterns and read back with
        // floatToRawIntBits, so the exact int bits survive the trip through the float array.
        s[o + 12] = Float.intBitsToFloat(vertexColor(rgb, glow));
        s[o + 13] = Float.intBitsToFloat(mode);
        return true;
    }

    /**
     * Expands each banked sprite into four vertices: each corner offset is scaled by half, rotated
     * by the sprite's quaternion and added to its position. Returns spriteCount × 4, the number of
     * vertices written.
     */
    private static int writeSprites(VertexConsumer out) {
        // Shared scratch objects, reused for every corner to avoid per-vertex allocation; the
        // method therefore must not run twice at once.
        Quaternionf q = SPRITE_Q;
        Vector3f v = SPRITE_V;
        float[] s = sprites;
        for (int i = 0; i < spriteCount; i++) {
            int o = i * SPRITE_STRIDE;
            q.set(s[o + 3], s[o + 4], s[o + 5], s[o + 6]);
            float half = s[o + 7];
            int argb = Float.floatToRawIntBits(s[o + 12]);
            int mode = Float.floatToRawIntBits(s[o + 13]);
            for (float[] c : SPRITE_CORNERS) {
                q.transform(v.set(c[0] * half, c[1] * half, 0f));
                out.addVertex(s[o] + v.x, s[o + 1] + v.y, s[o + 2] + v.z)
                        .setUv(c[0] > 0 ? s[o + 9] : s[o + 8], c[1] > 0 ? s[o + 10] : s[o + 11])
                        .setColor(argb)
                        .setUv2(mode, 0);
            }
        }
        return spriteCount * 4;
    }

    /**
     * Declared after use, which is legal for static fields because writeSprites runs only after
     * class initialization.
     */
    private static final Quaternionf SPRITE_Q = new Quaternionf();
    private static final Vector3f SPRITE_V = new Vector3f();

    /**
     * AFTER_LEVEL: draws everything queued this frame. Sprites and live quads are always
     * cleared afterwards; any failure disables the batch for the session.
     */
    static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
        // The finally clears the per-frame sprite and live-quad queues even when batching throws,
        // so a failed frame does not leave stale geometry for the next one.
        try {
            afterLevelBatch(event);
        } finally {
            spriteCount = 0;
            ExplodeLiveQuads.clear();
        }
    }

    /**
     * Chooses between the idle path and drawing, and turns any failure during drawing into the
     * session-wide disabled state.
     */
    private static void afterLevelBatch(RenderLevelStageEvent.AfterLevel event) {
        if (disabled) {
            // Transients must still be dropped while disabled; otherwise anything queued before
            // the switch would stay in the list forever.
            TRANSIENTS.clear();
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            TRANSIENTS.clear();
            return;
        }
        // Any of these sources makes the frame non-empty. Cloud particles are checked separately
        // below, because they alone can also trigger a draw.
        boolean models = ExplodeClient.hasModelVfx()
                || !TRANSIENTS.isEmpty()
                || spriteCount > 0
                || !ExplodeLiveQuads.isEmpty()
                || liveActive();
        if (ExplodeParticles.isEmpty() && !models) {
            // Reset so the stats display zeros instead of the last drawn frame's numbers.
            clearStats();
            // Release the large GPU targets while nothing is drawn.
            IDLE.idle(ExplodeVfxBatch::closeTargets);
            /* Compile every pipeline once, so a missing shader disables the batch before it is needed. */
            if (!checked) {
                try {
                    precompile(RenderSystem.getDevice());
                } catch (RuntimeException | LinkageError failure) {
                    // Unlike the draw failure path, no GPU resources are released here; nothing
                    // has been built by precompile.
                    disabled = true;
                    ExplodeVfxStats.active = 0;
                    BleachcraftMod.LOGGER.warn(
                            "Explode VFX batch disabled for this session (the per-instance path takes over): {}",
                            failure.toString());
                }
            }
            return;
        }
        // Marks the frame as drawing, so the idle helper does not free targets that are about to
        // be used.
        IDLE.active();
        long started = System.nanoTime();
        try {
            // Errors from shader linking as well as runtime exceptions are caught, and either
            // disables the batch.
            draw(minecraft, event);
        } catch (RuntimeException | LinkageError failure) {
            disabled = true;
            ExplodeVfxStats.active = 0;
            // Requests release through the lifecycle client instead of closing directly, since the
            // failure may have happened mid-pass.
            close();
            BleachcraftMod.LOGGER.warn(
                "Explode VFX batch disabled for this session (the per-instance path takes over): {}",
                failure.toString()
            );
        } finally {
            TRANSIENTS.clear();
        }

        // Covers the whole draw, including geometry building, upload and pass recording, in
        // microseconds. It is written on success and failure alike.
        ExplodeVfxStats.buildMicros = (int)((System.nanoTime() - started) / 1000L);
    }

    private static void clearStats() {
        ExplodeVfxStats.drawnClouds = 0;
        ExplodeVfxStats.coverageCulledClouds = 0;
        ExplodeVfxStats.modelInstances = 0;
        ExplodeVfxStats.vertices = 0;
        ExplodeVfxStats.drawCalls = 0;
        // Idle stats must not retain the last active number.
        ExplodeVfxStats.renderPasses = 0;
        ExplodeVfxStats.cloudCoverage = 0;
    }

    /**
     * Builds all draw groups, uploads them once, then records the render passes in a fixed order:
     * base, add, blend, glow, warp, bloom levels, composite. Each later stage reads what an
     * earlier one wrote.
     */
    private static void draw(
        Minecraft minecraft,
        RenderLevelStageEvent.AfterLevel event
    ) {
        RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
        GpuTexture color = target.getColorTexture();
        GpuTextureView colorView = target.getColorTextureView();
        GpuTextureView depthView = target.getDepthTextureView();
        // The pipelines target RGBA8_UNORM, so a main target in any other format is skipped for
        // the frame without disabling the batch.
        if (color == null || colorView == null || depthView == null
                || color.getFormat() != GpuFormat.RGBA8_UNORM) return;
        GpuBufferSlice projection = RenderSystem.getProjectionMatrixBuffer();
        if (projection == null) return;

        GpuDevice device = RenderSystem.getDevice();
        // Covers the case where no idle frame ran before the first draw. A compile failure throws
        // here and is caught by afterLevelBatch.
        if (!checked) precompile(device);

        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Time in ticks with the partial tick added, so animations advance smoothly between game
        // ticks.
        double now = minecraft.level.getGameTime() + partial;
        Vec3 cam = camera.pos;
        // Camera right and up axes in world space, used by particles and blend writers to build
        // camera-facing quads.
        Vector3f right = camera.orientation.transform(new Vector3f(1f, 0f, 0f));
        Vector3f up = camera.orientation.transform(new Vector3f(0f, 1f, 0f));

        // The projection's vertical scale, passed with the aspect ratio so particle code can
        // relate world size to screen coverage.
        float projScale = camera.projectionMatrix.m11();
        int w = color.getWidth(0), h = color.getHeight(0);
        // Math.max guards against a zero-height target dividing by zero.
        float aspect = (float) w / Math.max(1, h);

        if (staged == null) staged = new StagedVertexBuffer(() -> "BleachCraft Explode VFX", 65_536);

        // groups feed the base pass and the glow pass, addTexGroups feed ADD_TEX and the glow
        // pass, and addGroups, blendGroups and warpGroups feed only their own pipelines.
        List<Group> groups = new ArrayList<>();
        List<Group> warpGroups = new ArrayList<>();
        List<Group> addGroups = new ArrayList<>();
        List<Group> addTexGroups = new ArrayList<>();
        List<Group> blendGroups = new ArrayList<>();
        int vertices = 0, instances = 0;
        // All geometry writing happens inside this scope, which try-with-resources closes even
        // when a writer throws.
        try (ReiatsuRenderBridge.Scope ignored = ReiatsuRenderBridge.openGeometry()) {
            SpriteSet clouds = ExplodeParticle.sprites(ExplodeParticle.Kind.CLOUD);
            SpriteSet sparkles = ExplodeParticle.sprites(ExplodeParticle.Kind.SPARKLE);
            SpriteSet motes = ExplodeParticle.sprites(ExplodeParticle.Kind.MOTE);
            SpriteSet shards = ExplodeParticle.sprites(ExplodeParticle.Kind.SHARD);
            if (!ExplodeParticles.isEmpty() && clouds != null) {
                StagedVertexBuffer.Draw draw = staged.appendDraw(DefaultVertexFormat.PARTICLE, PrimitiveTopology.QUADS);
                VertexConsumer out = staged.getVertexBuilder(draw);
                ExplodeParticles.write(
                    out,
                    now,
                    cam,
                    right.x,
                    right.y,
                    right.z,
                    up.x,
                    up.y,
                    up.z,
                    projScale,
                    aspect,
                    clouds,
                    sparkles,
                    motes,
                    shards
                );
                // The whole particle draw is bound to the atlas of the first cloud sprite, so
                // sparkle, mote and shard sprites must come from that same atlas.
                groups.add(new Group(clouds.first().atlasLocation(), draw));
            }

            if (spriteCount > 0 && spriteAtlas != null) {
                StagedVertexBuffer.Draw draw = staged.appendDraw(DefaultVertexFormat.PARTICLE, PrimitiveTopology.QUADS);
                vertices += writeSprites(staged.getVertexBuilder(draw));
                groups.add(new Group(spriteAtlas, draw));
            }

            /* One draw per store, keyed by the store's texture; stores with less than a quad are skipped. */
            for (ExplodeLiveQuads.Store store : ExplodeLiveQuads.stores()) {
                // A store with fewer than four vertices cannot form one quad and would add an
                // empty draw.
                if (store.count < 4) continue;
                StagedVertexBuffer.Draw draw = staged.appendDraw(DefaultVertexFormat.PARTICLE, PrimitiveTopology.QUADS);
                vertices += ExplodeLiveQuads.write(staged.getVertexBuilder(draw), store);
                groups.add(new Group(store.texture, draw));
            }
            for (ExplodeLiveQuads.Store store : ExplodeLiveQuads.addStores()) {
                if (store.count < 4) continue;
                StagedVertexBuffer.Draw draw = staged.appendDraw(DefaultVertexFormat.PARTICLE, PrimitiveTopology.QUADS);
                vertices += ExplodeLiveQuads.write(staged.getVertexBuilder(draw), store);
                addTexGroups.add(new Group(store.texture, draw));
            }

            for (GintoModel model : BATCHED_MODELS) {
                // The draw is created only when the first instance actually renders, so a model
                // with nothing visible adds no draw and no empty group.
                StagedVertexBuffer.Draw draw = null;
                VertexConsumer out = null;
                /* Live instances of this model, then its transients, share one draw. */
                for (ExplodeClient.Vfx v : ExplodeClient.vfx()) {
                    if (v.model() != model) continue;
                    // Ticks converted to seconds at 20 ticks per second. Example: startTick 100
                    // and now 130.5 give 1.525 seconds.
                    double seconds = (now - v.startTick()) / 20.0;
                    // Instances that have not started yet or have passed their clip length are
                    // skipped, not clamped.
                    if (seconds < 0 || seconds > v.length()) continue;
                    double dx = v.at().distanceToSqr(cam);
                    if (dx > MAX_DISTANCE2) continue;
                    /* Frustum cull against a box grown by the instance's largest scale. */
                    double reach = 6.0f * Math.max(v.scale().x, Math.max(v.scale().y, v.scale().z)) + 2.0f;
                    if (camera.cullFrustum != null
                            && !camera.cullFrustum.isVisible(new AABB(v.at(), v.at()).inflate(reach)))
                        continue;
                    ExplodeBakedClips.Baked baked = ExplodeBakedClips.get(model, v.clip(), v.length());
                    if (baked == null) continue;
                    if (draw == null) {
                        draw = staged.appendDraw(DefaultVertexFormat.PARTICLE, PrimitiveTopology.QUADS);
                        out = staged.getVertexBuilder(draw);
                    }
                    // Positions are written relative to the camera, matching the model-view
                    // transform used by every geometry pass.
                    vertices += ExplodeBakedClips.write(out, baked, seconds, false,
                            v.at().subtract(cam), v.rotation(), v.scale(),
                            // Tinted with the caster's palette.
                            ExplodeVfxBatch.vertexColor(ExplodeModels.palette(minecraft.level, v.casterId()), PIXEL_GLOW), 0);
                    instances++;
                }
                // Transients of this model are appended to the same draw as its live instances,
                // which share its texture.
                for (Transient t : TRANSIENTS) {
                    if (t.model() != model) continue;
                    ExplodeBakedClips.Baked baked = ExplodeBakedClips.get(model, t.clip(), t.length());
                    if (baked == null) continue;
                    if (draw == null) {
                        draw = staged.appendDraw(DefaultVertexFormat.PARTICLE, PrimitiveTopology.QUADS);
                        out = staged.getVertexBuilder(draw);
                    }
                    vertices += ExplodeBakedClips.write(out, baked, t.seconds(), t.loop(), t.at().subtract(cam), t.rotation(), t.scale(), t.argb(), t.mode(), t.fade());
                    instances++;
                }
                if (draw != null) groups.add(new Group(model.texture(), draw));
            }

            // A LinkedHashMap keeps each model in the order its first transient was queued, giving
            // one draw per model in a stable order.
            Map<GintoModel, List<Transient>> others = new LinkedHashMap<>();
            for (Transient t : TRANSIENTS) {
                if (!BATCHED_MODELS.contains(t.model())) others.computeIfAbsent(t.model(), k -> new ArrayList<>()).add(t);
            }
            for (Map.Entry<GintoModel, List<Transient>> entry : others.entrySet()) {
                StagedVertexBuffer.Draw draw = null;
                VertexConsumer out = null;
                for (Transient t : entry.getValue()) {
                    ExplodeBakedClips.Baked baked = ExplodeBakedClips.get(entry.getKey(), t.clip(), t.length());
                    if (baked == null) continue;
                    if (draw == null) {
                        draw = staged.appendDraw(DefaultVertexFormat.PARTICLE, PrimitiveTopology.QUADS);
                        out = staged.getVertexBuilder(draw);
                    }

                    vertices += ExplodeBakedClips.write(out, baked, t.seconds(), t.loop(), t.at().subtract(cam), t.rotation(), t.scale(), t.argb(), t.mode(), t.fade());
                    instances++;
                }
                if (draw != null) groups.add(new Group(entry.getKey().texture(), draw));
            }

            // Cleared here after consumption; the finally in afterLevelBatch clears it again when
            // a writer throws first.
            TRANSIENTS.clear();

            for (LiveSource source : LIVE) {
                if (!source.active()) continue;
                // Four draws are always appended per active source, even when a writer returns
                // zero vertices. Empty draws are filtered out later when their execute info is
                // null.
                StagedVertexBuffer.Draw draw = staged.appendDraw(DefaultVertexFormat.PARTICLE, PrimitiveTopology.QUADS);
                vertices += source.write(staged.getVertexBuilder(draw), false, now, cam);
                StagedVertexBuffer.Draw warpDraw = staged.appendDraw(DefaultVertexFormat.PARTICLE, PrimitiveTopology.QUADS);
                vertices += source.write(staged.getVertexBuilder(warpDraw), true, now, cam);
                StagedVertexBuffer.Draw addDraw = staged.appendDraw(DefaultVertexFormat.PARTICLE, PrimitiveTopology.QUADS);
                vertices += source.writeAdd(staged.getVertexBuilder(addDraw), now, cam);
                StagedVertexBuffer.Draw blendDraw = staged.appendDraw(DefaultVertexFormat.PARTICLE, PrimitiveTopology.QUADS);
                vertices += source.writeBlend(staged.getVertexBuilder(blendDraw), now, cam, right, up);
                // All four groups of a source use its single texture; instances counts each active
                // source once.
                groups.add(new Group(source.texture(), draw));
                warpGroups.add(new Group(source.texture(), warpDraw));
                addGroups.add(new Group(source.texture(), addDraw));
                blendGroups.add(new Group(source.texture(), blendDraw));
                instances++;
            }
        }

        ExplodeVfxStats.modelInstances = instances;
        // One upload for every draw written this frame, before any render pass reads the buffer.
        staged.upload();

        try {
            List<StagedVertexBuffer.ExecuteInfo> infos = new ArrayList<>();
            List<AbstractTexture> textures = new ArrayList<>();
            // Each collect loop skips a null info together with its texture, so the textures list
            // stays index-aligned with infos, which geometry() relies on.
            for (Group g : groups) {
                StagedVertexBuffer.ExecuteInfo info = staged.getExecuteInfo(g.draw());
                if (info == null) continue;
                infos.add(info);
                textures.add(minecraft.getTextureManager().getTexture(g.texture()));
            }

            List<StagedVertexBuffer.ExecuteInfo> warpInfos = new ArrayList<>();
            List<AbstractTexture> warpTextures = new ArrayList<>();
            for (Group g : warpGroups) {
                StagedVertexBuffer.ExecuteInfo info = staged.getExecuteInfo(g.draw());
                if (info == null) continue;
                warpInfos.add(info);
                warpTextures.add(minecraft.getTextureManager().getTexture(g.texture()));
            }

            List<StagedVertexBuffer.ExecuteInfo> addInfos = new ArrayList<>();
            List<AbstractTexture> addTextures = new ArrayList<>();
            for (Group g : addGroups) {
                StagedVertexBuffer.ExecuteInfo info = staged.getExecuteInfo(g.draw());
                if (info == null) continue;
                addInfos.add(info);
                addTextures.add(minecraft.getTextureManager().getTexture(g.texture()));
            }

            List<StagedVertexBuffer.ExecuteInfo> addTexInfos = new ArrayList<>();
            List<AbstractTexture> addTexTextures = new ArrayList<>();
            for (Group g : addTexGroups) {
                StagedVertexBuffer.ExecuteInfo info = staged.getExecuteInfo(g.draw());
                if (info == null) continue;
                addTexInfos.add(info);
                addTexTextures.add(minecraft.getTextureManager().getTexture(g.texture()));
            }

            List<StagedVertexBuffer.ExecuteInfo> blendInfos = new ArrayList<>();
            List<AbstractTexture> blendTextures = new ArrayList<>();
            for (Group g : blendGroups) {
                StagedVertexBuffer.ExecuteInfo info = staged.getExecuteInfo(g.draw());
                if (info == null) continue;
                blendInfos.add(info);
                blendTextures.add(minecraft.getTextureManager().getTexture(g.texture()));
            }

            int drawCalls = 0, passes = 0;
            // Warp geometry alone does not trigger any pass. When nothing visible was produced,
            // the stats are zeroed and no targets are created.
            if (infos.isEmpty() && addInfos.isEmpty() && blendInfos.isEmpty() && addTexInfos.isEmpty()) {
                clearStats();
                return;
            }

            // The glow pass draws the base geometry plus the textured additive stores.
            List<StagedVertexBuffer.ExecuteInfo> glowInfos = infos;
            List<AbstractTexture> glowTextures = textures;
            if (!addTexInfos.isEmpty()) {
                glowInfos = new ArrayList<>(infos);
                glowInfos.addAll(addTexInfos);
                glowTextures = new ArrayList<>(textures);
                glowTextures.addAll(addTexTextures);
            }

            int total = 0;
            // Each quad uses 6 indices and 4 vertices. Example: 600 indices count as 400 vertices.
            // Only the glow geometry is counted.
            for (StagedVertexBuffer.ExecuteInfo info : glowInfos) total += info.indexCount() / 6 * 4;
            ExplodeVfxStats.vertices = total;

            // The event's model-view matrix is copied into a new Matrix4f before it is written to
            // the per-frame dynamic uniforms.
            GpuBufferSlice transform = RenderSystem.getDynamicUniforms()
                    .writeTransform(new Matrix4f(event.getModelViewMatrix()));

            // Must run before any uniform write below, because it may rebuild the uniform buffers
            // and set blurUniformsDirty.
            ensureTargets(device, w, h);
            CommandEncoder encoder = device.createCommandEncoder();
            /* Blur radius grows with the screen height above 720 pixels. */
            float radius = BLUR_RADIUS * Math.max(1f, h / 720f);

            try (MemoryStack stack = MemoryStack.stackPush()) {
                // Blur step sizes depend on the level sizes, so they are rewritten only after the targets change.
                if (blurUniformsDirty) {
                    for (int l = 0; l < LEVELS; l++) {
                        // The step is measured in UV units of that level. Example: at 1920×1080,
                        // level 0 is 960×540, so the horizontal step is 1.95 / 960.
                        int lw = levelView[l][0].getWidth(0), lh = levelView[l][0].getHeight(0);
                        encoder.writeToBuffer(
                                blurUniforms[l][0].slice(),
                                Std140Builder.onStack(stack, BLUR_SIZE)
                                        .putVec4(radius / lw, 0f, 0f, 0f)
                                        .get()
                        );
                        encoder.writeToBuffer(
                                blurUniforms[l][1].slice(),
                                Std140Builder.onStack(stack, BLUR_SIZE)
                                        .putVec4(0f, radius / lh, 0f, 0f)
                                        .get()
                        );
                    }

                    blurUniformsDirty = false;
                }

                // The strongest flash wins; darken takes the maximum.
                float tr = 0f, tg = 0f, tb = 0f, flash = 0f, darken = 0f;
                for (LiveSource source : LIVE) {
                    if (!source.active()) continue;
                    float[] t = source.screenTint(now, cam);
                    if (t == null) continue;
                    if (t[3] > flash) { tr = t[0]; tg = t[1]; tb = t[2]; flash = t[3]; }
                    darken = Math.max(darken, t[4]);
                }

                // Three vec4s in the order of COMPOSITE_SIZE: strength constants, tint with flash,
                // darken.
                encoder.writeToBuffer(
                        bloomUniform.slice(),
                        Std140Builder.onStack(stack, COMPOSITE_SIZE)
                                .putVec4(BLOOM_STRENGTH, 0.55f, 0.75f, 1.0f)
                                .putVec4(tr, tg, tb, flash)
                                .putVec4(darken, 0f, 0f, 0f)
                                .get()
                );
            }

            /* Base pass: writes scene color and depth. */
            RenderPassDescriptor base = RenderPassDescriptor.create(() -> "BleachCraft Explode VFX base")
                    .withColorAttachment(colorView)
                    .withDepthAttachment(depthView)
                    .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
            // BASE writes depth, so the later passes that test but do not write depth are hidden
            // behind the base geometry.
            try (RenderPass pass = encoder.createRenderPass(base)) {
                drawCalls += geometry(pass, BASE, transform, projection, infos, textures);
            }
            passes++;

            // ADD and ADD_TEX share one render pass on the main color and depth targets, each
            // binding its own pipeline.
            if (!addInfos.isEmpty() || !addTexInfos.isEmpty()) {
                RenderPassDescriptor addPass = RenderPassDescriptor.create(() -> "BleachCraft Explode VFX add")
                        .withColorAttachment(colorView)
                        .withDepthAttachment(depthView)
                        .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
                try (RenderPass pass = encoder.createRenderPass(addPass)) {
                    if (!addInfos.isEmpty()) drawCalls += geometry(pass, ADD, transform, projection, addInfos, addTextures);
                    if (!addTexInfos.isEmpty()) drawCalls += geometry(pass, ADD_TEX, transform, projection, addTexInfos, addTexTextures);
                }
                passes++;
            }

            if (!blendInfos.isEmpty()) {
                RenderPassDescriptor blend = RenderPassDescriptor.create(() -> "BleachCraft Explode VFX blend")
                        .withColorAttachment(colorView)
                        .withDepthAttachment(depthView)
                        .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
                try (RenderPass pass = encoder.createRenderPass(blend)) {
                    drawCalls += geometry(pass, BLEND, transform, projection, blendInfos, blendTextures);
                }
                passes++;
            }

            /* Glow: same geometry into the FP16 glow target, cleared to zero. */
            RenderPassDescriptor glowPass = RenderPassDescriptor.create(() -> "BleachCraft Explode VFX glow")
                    .withColorAttachment(glowView, Optional.of(new Vector4f(0f, 0f, 0f, 0f)))
                    .withDepthAttachment(depthView)
                    .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
            try (RenderPass pass = encoder.createRenderPass(glowPass)) {
                drawCalls += geometry(pass, GLOW, transform, projection, glowInfos, glowTextures);
            }
            passes++;

            // The pass also runs, with no geometry, to clear a warp target that may still hold old
            // content.
            if (!warpInfos.isEmpty() || warpDirty) {
                RenderPassDescriptor warpPass = RenderPassDescriptor.create(() -> "BleachCraft Explode VFX warp")
                        .withColorAttachment(warpView, Optional.of(new Vector4f(0f, 0f, 0f, 0f)))
                        .withDepthAttachment(depthView)
                        .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
                try (RenderPass pass = encoder.createRenderPass(warpPass)) {
                    if (!warpInfos.isEmpty()) drawCalls += geometry(pass, WARP, transform, projection, warpInfos, warpTextures);
                }
                passes++;
                // Example: frames with warp, with warp, without, without run the warp pass on the
                // first three frames only; the third is the clearing pass.
                warpDirty = !warpInfos.isEmpty(); // one clearing pass after the last warp, then idle
            }

            /* Bloom: downsample each level, then separable blur. */
            for (int l = 0; l < LEVELS; l++) {
                final int lv = l;
                // Level 0 reads the full-size glow target; each later level reads the previous
                // level's result texture.
                GpuTextureView source = l == 0 ? glowView : levelView[l - 1][0];
                screenPass(encoder, DOWN_LABELS[l], DOWN, levelView[l][0], p -> p.bindTexture("InSampler", source, linear()));
                for (int k = 0; k < BLUR_ITERATIONS; k++) {
                    // Ping-pong: horizontal from [l][0] into [l][1], then vertical back into
                    // [l][0], so the blurred result always ends in index 0, which the composite
                    // samples.
                    screenPass(encoder, BLUR_H_LABELS[l], BLUR_PASS, levelView[l][1], p -> {
                        p.bindTexture("InSampler", levelView[lv][0], linear());
                        p.setUniform("ExplodeBlur", blurUniforms[lv][0]);
                    });
                    screenPass(encoder, BLUR_V_LABELS[l], BLUR_PASS, levelView[l][0], p -> {
                        p.bindTexture("InSampler", levelView[lv][1], linear());
                        p.setUniform("ExplodeBlur", blurUniforms[lv][1]);
                    });
                }
                // One downsample plus two passes per iteration: 5 per level, 15 in all with three
                // levels.
                drawCalls += 1 + BLUR_ITERATIONS * 2;
                passes += 1 + BLUR_ITERATIONS * 2;
            }

            // Composite the scene copy with the bloom levels and the warp target.
            SceneColorCopy.copy(encoder, color, colorView, scene, sceneView);
            screenPass(encoder, "composite", COMPOSITE, colorView, p -> {
                p.bindTexture("SceneSampler", sceneView, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
                p.bindTexture("Bloom0", levelView[0][0], linear());
                p.bindTexture("Bloom1", levelView[1][0], linear());
                p.bindTexture("Bloom2", levelView[2][0], linear());
                p.bindTexture("Warp", warpView, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
                p.setUniform("ExplodeBloom", bloomUniform);
            });
            drawCalls++;
            passes++;

            ExplodeVfxStats.drawCalls = drawCalls;
            ExplodeVfxStats.renderPasses = passes;
        } finally {
            staged.endFrame();
        }
    }

    /**
     * Compiles all nine pipelines in turn and throws on the first one that is not valid. Because
     * checked is set first, a failed check is not retried.
     */
    private static void precompile(GpuDevice device) {
        checked = true;
        for (RenderPipeline pipeline : List.of(BASE, ADD, ADD_TEX, BLEND, GLOW, WARP, DOWN, BLUR_PASS, COMPOSITE)) {
            if (!device.precompilePipeline(pipeline).isValid())
                throw new IllegalStateException("pipeline " + pipeline.getLocation() + " did not compile");
        }
    }

    /**
     * Records one indexed draw per info with the given pipeline, binding the texture at the same
     * list index as Sampler0. Returns the number of draws recorded.
     */
    private static int geometry(
            RenderPass pass,
            RenderPipeline pipeline,
            GpuBufferSlice transform,
            GpuBufferSlice projection,
            List<StagedVertexBuffer.ExecuteInfo> infos,
            List<AbstractTexture> textures) {
        pass.setPipeline(pipeline);
        // Default uniforms, the model-view transform and the projection are bound once per pass;
        // only the sampler and the buffers change per draw.
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("DynamicTransforms", transform);
        pass.setUniform("Projection", projection);
        int draws = 0;
        for (int i = 0; i < infos.size(); i++) {
            StagedVertexBuffer.ExecuteInfo info = infos.get(i);
            pass.bindTexture("Sampler0", textures.get(i).getTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            pass.setVertexBuffer(0, info.vertexBuffer().slice());
            pass.setIndexBuffer(info.indexBuffer(), info.indexType());
            pass.drawIndexed(info.indexCount(), 1, info.firstIndex(), info.baseVertex(), 0);
            draws++;
        }
        return draws;
    }

    /**
     * Runs one full-target pass with three vertices and no vertex buffer. The render area equals
     * the output size, so each downsample renders at its level's resolution.
     */
    private static void screenPass(CommandEncoder encoder, String label, RenderPipeline pipeline, GpuTextureView output, Consumer<RenderPass> inputs) {
        RenderPassDescriptor descriptor = RenderPassDescriptor.create(() -> "BleachCraft Explode bloom " + label)
                .withColorAttachment(output)
                .withRenderArea(new RenderPass.RenderArea(0, 0, output.getWidth(0), output.getHeight(0)));
        try (RenderPass pass = encoder.createRenderPass(descriptor)) {
            pass.setPipeline(pipeline);
            inputs.accept(pass);
            pass.draw(3, 1, 0, 0);
        }
    }

    private static GpuSampler linear() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
    }

    /**
     * Rebuilds every target and uniform buffer when there are none yet, the glow texture was
     * closed, or the screen size changed; otherwise it returns at once.
     */
    private static void ensureTargets(GpuDevice device, int w, int h) {
        if (glow != null && !glow.isClosed() && width == w && height == h) return;

        closeTargets();
        // New level sizes need new blur steps.
        blurUniformsDirty = true; // new level sizes need new blur steps
        warpDirty = true; // a fresh warp target must be cleared once
        width = w;
        height = h;

        int usage = 12;
        glow = device.createTexture(() -> "BleachCraft Explode glow", usage, GpuFormat.RGBA16_FLOAT, w, h, 1, 1);
        glowView = device.createTextureView(glow);
        warp = device.createTexture(() -> "BleachCraft Explode warp", usage, GpuFormat.RGBA16_FLOAT, w, h, 1, 1);
        warpView = device.createTextureView(warp);
        scene = device.createTexture(() -> "BleachCraft Explode scene copy", 13, GpuFormat.RGBA8_UNORM, w, h, 1, 1);
        sceneView = device.createTextureView(scene);

        int lw = w, lh = h;
        for (int l = 0; l < LEVELS; l++) {
            // Each level halves the previous one and never drops below 1 pixel. Example: 1920×1080
            // gives 960×540, 480×270 and 240×135.
            lw = Math.max(1, lw / 2);
            lh = Math.max(1, lh / 2);
            for (int k = 0; k < 2; k++) {
                final int fl = l, fk = k;
                level[l][k] = device.createTexture(() -> "BleachCraft Explode bloom " + fl + (fk == 0 ? "a" : "b"), usage, GpuFormat.RGBA16_FLOAT, lw, lh, 1, 1);
                levelView[l][k] = device.createTextureView(level[l][k]);
                blurUniforms[l][k] = device.createBuffer(() -> "BleachCraft Explode blur", 136, BLUR_SIZE);
            }
        }

        bloomUniform = device.createBuffer(() -> "BleachCraft Explode bloom", 136, COMPOSITE_SIZE);
    }

    /**
     * Closes views before their textures, then nulls every field and zeroes the size so the next
     * ensureTargets rebuilds. The staged vertex buffer is left in place.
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
                if (blurUniforms[l][k] != null && !blurUniforms[l][k].isClosed()) blurUniforms[l][k].close();
                blurUniforms[l][k] = null;
            }
        }

        if (bloomUniform != null && !bloomUniform.isClosed()) bloomUniform.close();
        bloomUniform = null;
        height = width = 0;
    }

    /** Requests a release of the static GPU resources. */
    static void close() { StaticGpuResourceLifecycleClient.requestRelease(); }

    /** Retires every GPU resource through the lifecycle owner and resets the batch state. */
    static void releaseGpuResources(StaticGpuResourceLifecycle resources) {
        // Each resource is handed, with a label and its close action, to the lifecycle owner, and
        // the field is nulled so no later frame uses a retired object.
        if (glowView != null) { GpuTextureView owned = glowView; resources.retire(owned, "Explode glow view", owned::close); glowView = null; }
        if (sceneView != null) { GpuTextureView owned = sceneView; resources.retire(owned, "Explode scene view", owned::close); sceneView = null; }
        if (warpView != null) { GpuTextureView owned = warpView; resources.retire(owned, "Explode warp view", owned::close); warpView = null; }
        for (int l = 0; l < LEVELS; l++) {
            for (int k = 0; k < 2; k++) {
                if (levelView[l][k] != null) { GpuTextureView owned = levelView[l][k]; resources.retire(owned, "Explode bloom view", owned::close); levelView[l][k] = null; }
            }
        }
        if (glow != null) { GpuTexture owned = glow; resources.retire(owned, "Explode glow texture", owned::close); glow = null; }
        if (scene != null) { GpuTexture owned = scene; resources.retire(owned, "Explode scene texture", owned::close); scene = null; }
        if (warp != null) { GpuTexture owned = warp; resources.retire(owned, "Explode warp texture", owned::close); warp = null; }

        for (int l = 0; l < LEVELS; l++) {
            for (int k = 0; k < 2; k++) {
                if (level[l][k] != null) { GpuTexture owned = level[l][k]; resources.retire(owned, "Explode bloom texture", owned::close); level[l][k] = null; }
                if (blurUniforms[l][k] != null) { GpuBuffer owned = blurUniforms[l][k]; resources.retire(owned, "Explode blur uniform", owned::close); blurUniforms[l][k] = null; }
            }
        }
        if (bloomUniform != null) { GpuBuffer owned = bloomUniform; resources.retire(owned, "Explode bloomUniform buffer", owned::close); bloomUniform = null; }
        // The staged buffer is retired too, so the next draw creates a new one.
        if (staged != null) { StagedVertexBuffer owned = staged; resources.retire(owned, "Explode staged geometry", owned::close); staged = null; }
        // Clearing checked makes the pipelines compile again before next use, and the dirty flags
        // make a rebuilt target set rewrite its blur steps and clear the warp target. disabled is
        // left as it is.
        height = width = 0; checked = false; IDLE.active(); spriteCount = 0; ExplodeLiveQuads.clear();
        warpDirty = true; blurUniformsDirty = true;
    }

    private static void closeView(GpuTextureView view) {
        if (view != null && !view.isClosed()) view.close();
    }
    private static void closeTexture(GpuTexture texture) {
        if (texture != null && !texture.isClosed()) texture.close();
    }

    /**
     * Builds a screen pass pipeline: shared explode_screen vertex shader, a fragment shader named
     * after the pass, triangle topology, and no blending or depth state.
     */
    private static RenderPipeline screen(String name, BindGroupLayout layout, GpuFormat format) {
        return RenderPipeline.builder()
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
     * Every pipeline and shader location lives in the bleachcraft namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }

}
