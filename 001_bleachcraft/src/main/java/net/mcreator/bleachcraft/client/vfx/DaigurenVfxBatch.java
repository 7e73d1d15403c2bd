/*
 * Collects the Daiguren shard geometry each frame and draws it as an ice-and-glow effect with
 * bloom. The extract event clears both vertex arrays, samples the camera light and opens
 * collection. While collection is open, queueArmor takes held armor quads. In the after-level
 * event the world meshes are added camera-relative, and draw uploads both arrays, renders a base
 * pass and a glow pass, blurs the glow down three half-size levels and composites them over the
 * main target. Collection closes and the counts reset at the end of every frame. Any runtime or
 * linkage failure disables the batch and frees every GPU resource.
 */
package net.mcreator.bleachcraft.client.vfx;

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
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.render.IdleTargetFree;
import net.mcreator.bleachcraft.client.render.PassLabels;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderBridge;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryStack;

/**
 * Batched rendering of the Daiguren shards: held armor quads and world meshes are collected each frame, drawn by two
 * pipelines (the base pass into the main target and a glow pass into a float target sharing the scene depth), the glow
 * is blurred down a three-level pyramid and composited back over the scene. If anything fails, the batch disables
 * itself for the rest of the session.
 */
public final class DaigurenVfxBatch {

    /** Bloom strength written into the composite uniform. */
    static final float BLOOM_STRENGTH = 0.45F;
    /** Base blur radius, scaled up with the target height. */
    static final float BLUR_RADIUS = 1.3F;

    /** Material ids: crystal (0), card (1) and light (2). */
    static final int CRYSTAL = 0, CARD = 1, LIGHT = 2;
    /** Bit set in the light field of armor vertices. */
    static final int ARMOR_BIT = 256;

    /** Frame light (0..255) sampled at the camera during extraction. */
    private static int frameLight = 255;

    /** Bind group layouts of the screen passes; samplers and uniforms are bound by name. */
    private static final BindGroupLayout SCREEN_IN = BindGroupLayout.builder().withSampler("InSampler").build();
    /**
     * Blur passes sample one input and read a vec4 uniform whose x or y holds the per-texel step
     * for that direction.
     */
    private static final BindGroupLayout BLUR = BindGroupLayout.builder()
            .withSampler("InSampler").withUniform("ExplodeBlur", UniformType.UNIFORM_BUFFER).build();
    /**
     * Composite inputs: the scene copy, the full-size glow target, the three blurred levels and
     * the bloom parameters.
     */
    private static final BindGroupLayout COMPOSITE_LAYOUT = BindGroupLayout.builder()
            .withSampler("SceneSampler").withSampler("GlowSampler")
            .withSampler("Bloom0").withSampler("Bloom1").withSampler("Bloom2")
            .withUniform("DaigurenBloom", UniformType.UNIFORM_BUFFER).build();

    /** Mesh pipeline for the main colour target, with depth writes. */
    static final RenderPipeline BASE = RenderPipeline.builder()
            .withLocation(id("pipeline/daiguren_vfx_base"))
            .withVertexShader(id("core/daiguren_vfx")).withFragmentShader(id("core/daiguren_vfx"))
            .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION).withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 7))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
            .withVertexBinding(0, DefaultVertexFormat.ENTITY)
            .withPrimitiveTopology(PrimitiveTopology.QUADS).withCull(false).build();

    /** Mesh pipeline for the glow target: depth-tested against the scene, no depth write. */
    static final RenderPipeline GLOW = RenderPipeline.builder()
            .withLocation(id("pipeline/daiguren_vfx_glow"))
            .withVertexShader(id("core/daiguren_vfx")).withFragmentShader(id("core/daiguren_vfx"))
            .withShaderDefine("GLOW")
            .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION).withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(Optional.of(BlendFunction.LIGHTNING), GpuFormat.RGBA16_FLOAT,
                    15))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withVertexBinding(0, DefaultVertexFormat.ENTITY)
            .withPrimitiveTopology(PrimitiveTopology.QUADS).withCull(false).build();

    /** Bloom pipelines: downsample, separable blur and the final composite, all full-screen triangles. */
    static final RenderPipeline DOWN = screen("daiguren_bloom_down", "explode_bloom_down", SCREEN_IN, GpuFormat.RGBA16_FLOAT);
    /**
     * The blur pipeline serves both directions; only the bound uniform buffer differs.
     */
    static final RenderPipeline BLUR_PASS = screen("daiguren_bloom_blur", "explode_bloom_blur", BLUR, GpuFormat.RGBA16_FLOAT);
    /**
     * Composite writes RGBA8_UNORM because its output is the main colour view itself.
     */
    static final RenderPipeline COMPOSITE = screen("daiguren_bloom_composite", "daiguren_bloom_composite", COMPOSITE_LAYOUT, GpuFormat.RGBA8_UNORM);

    /**
     * Every uniform buffer holds a single std140 vec4.
     */
    private static final int UNIFORM_SIZE = new Std140SizeCalculator().putVec4().get();
    /**
     * Pyramid depth; the level, levelView and blurUniforms arrays and the composite's
     * Bloom0..Bloom2 samplers all assume three.
     */
    private static final int LEVELS = 3;
    /** Floats per vertex: xyz, u, v, normal xyz, colour, uv1, material (the last three as raw int bits). */
    private static final int STRIDE = 11;
    /**
     * Per-array vertex cap; room refuses a quad whose four vertices would pass it.
     */
    private static final int MAX_VERTICES = 1048576;

    /**
     * registered makes register idempotent, disabled is sticky for the session, and checked
     * ensures pipelines are precompiled once.
     */
    private static boolean registered, disabled, checked;
    /**
     * Tracks frames with and without geometry so closeTargets can be handed over when the batch
     * sits idle.
     */
    private static final IdleTargetFree IDLE = new IdleTargetFree();

    /**
     * True only between extract and afterLevel, the window in which queueArmor accepts quads.
     */
    private static boolean collecting;
    /**
     * Created on the first draw and reused across frames until close.
     */
    private static StagedVertexBuffer staged;
    /**
     * Two CPU-side vertex arrays, crystal for ice quads and cards for the rest; initial room is
     * 2048 and 512 vertices and room doubles them as needed.
     */
    private static float[] crystal = new float[STRIDE * 2048], cards = new float[STRIDE * 512];
    /**
     * Counts are in vertices, not floats; a vertex starts at count * STRIDE.
     */
    private static int crystalCount, cardCount;
    /**
     * Scratch vectors reused for every vertex, so queueing must stay on the render thread.
     */
    private static final Vector3f P = new Vector3f(), N = new Vector3f();

    // Targets sized to the main target; a resize rebuilds the whole pyramid.
    private static int width, height;
    /**
     * scene is a same-size copy of the main colour target, needed because the composite samples
     * the scene while writing to it.
     */
    private static GpuTexture glow, scene;
    private static GpuTextureView glowView, sceneView;
    /**
     * Each level has a ping-pong pair; after the blur rounds the result always sits in index 0.
     */
    private static final GpuTexture[][] level = new GpuTexture[LEVELS][2];
    private static final GpuTextureView[][] levelView = new GpuTextureView[LEVELS][2];
    /**
     * Index 0 holds the horizontal step and index 1 the vertical step for that level's size.
     */
    private static final GpuBuffer[][] blurUniforms = new GpuBuffer[LEVELS][2];
    private static GpuBuffer bloomUniform;

    /**
     * Static-only holder; never instantiated.
     */
    private DaigurenVfxBatch() { }

    /**
     * Hooks the batch onto the event bus once; calling again does nothing.
     */
    static void register() {
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(DaigurenVfxBatch::extract);
        NeoForge.EVENT_BUS.addListener(DaigurenVfxBatch::afterLevel);
        // Clears the queued quads on logout.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            cardCount = 0;
            crystalCount = 0;
        });
    }

    /** False once the batch has been disabled for this session. */
    public static boolean enabled() { return !disabled; }

    /**
     * Queues the held armor quads for this frame. Returns false when the batch is not collecting, so the caller
     * renders the quads itself; during the shadow pass the quads are dropped.
     */
    public static boolean queueArmor(PoseStack.Pose pose, List<DaigurenMotion.Quad> quads) {
        // Outside the collection window (or after a failure) the caller must draw the quads
        // itself.
        if (disabled || !collecting) return false;
        // Returning true in the shadow pass tells the caller the quads are handled, so they appear
        // in no shadow.
        if (SenbonzakuraMaterials.renderingShadowPass()) return true;
        // Positions go through the pose matrix and normals through its normal matrix, so armor
        // arrives already in camera space like the camera-relative world meshes.
        Matrix4f matrix = pose.pose();
        Matrix3f normals = pose.normal();
        for (DaigurenMotion.Quad q : quads) {
            // Quads whose m() is 2 are not queued here.
            if (q.m() == 2) continue;
            boolean ice = DaigurenMaterials.isIce(q);
            // Once an array hits MAX_VERTICES the remaining quads of this call are dropped, still
            // reporting true.
            if (!room(ice)) return true;
            int colour, uv1, material;
            if (ice) {
                colour = grey(q.g());
                // Packs the clamped r() into the low 16 bits and tone() above them; r 0.5 and tone
                // 3 give 16384 | 196608 = 212992.
                uv1 = (int) Math.round(Math.clamp(q.r(), 0.0, 1.0) * 32767.0) | (q.tone() << 16);
                // Zero is the CRYSTAL id.
                material = 0;
            } else {
                colour = grey(DaigurenClient.glow(q));
                uv1 = 0;
                material = CARD;
            }
            for (int k = 0; k < 4; k++) {
                // Model coordinates are in sixteenths of a block.
                matrix.transformPosition((float) (q.p()[k][0] / 16.0), (float) (q.p()[k][1] / 16.0),
                        (float) (q.p()[k][2] / 16.0), P);
                // Uses per-vertex normals when the quad has them, otherwise the one face normal
                // for all four corners.
                double[] nk = q.ns() != null ? q.ns()[k] : q.n();
                normals.transform((float) nk[0], (float) nk[1], (float) nk[2], N);
                // Ice quads take their texture coordinates from f(), card quads from uv().
                double[] t = ice ? q.f()[k] : q.uv()[k];
                // The light field carries frameLight plus 0x100, the ARMOR_BIT; a frame light of
                // 200 yields (200 | 256) << 16 over the material id.
                put(ice, P.x, P.y, P.z, (float) t[0], (float) t[1], N, colour, uv1,
                        material | ((frameLight | 0x100) << 16));
            }
        }
        // True tells the caller not to render these quads itself.
        return true;
    }

    /**
     * Queues a world mesh given in world coordinates. Each quad record holds 45 values: four positions, four normals,
     * card uvs, ice uvs, then material, glow, tone, the packed uv1 value and the ice flag.
     */
    private static void queueWorld(double[] data, Vec3 camera) {
        // A source with no mesh this frame contributes nothing.
        if (data == null) return;
        // Records are read in whole steps of 45; a trailing partial record is ignored by the loop
        // bound.
        int stride = 45, q = 0;
        while (q + stride <= data.length) {
            // The ice flag is stored as a double, so anything above 0.5 counts as ice.
            boolean ice = data[q + 44] > 0.5;
            if (!room(ice)) return;
            // Values 40 to 43 hold material, glow, tone and the packed uv1 input, after the 40
            // geometry values.
            int m = (int) data[q + 40];
            double g = data[q + 41];
            int colour, uv1, material;
            if (ice) {
                colour = grey(g);
                // Same packing as armor: the clamped value at 43 in the low 16 bits and the tone
                // from 42 shifted up by 16.
                uv1 = (int) Math.round(Math.clamp(data[q + 43], 0.0, 1.0) * 32767.0) | ((int) data[q + 42] << 16);
                material = 0;
            } else {
                colour = grey(DaigurenClient.glow(m, g));
                uv1 = 0;
                // World card meshes keep m 2 as the LIGHT material instead of skipping it.
                material = m == 2 ? LIGHT : CARD;
            }
            // Card uvs occupy values 24 to 31 and ice uvs 32 to 39, two per corner.
            int t = ice ? q + 32 : q + 24;
            for (int k = 0; k < 4; k++) {
                // Normals follow the 12 position values, three per corner.
                N.set((float) data[q + 12 + 3 * k], (float) data[q + 13 + 3 * k], (float) data[q + 14 + 3 * k]);
                // Subtracting the camera keeps the floats small and matches the camera-relative
                // armor vertices; no pose matrix applies here.
                put(ice, (float) (data[q + 3 * k] - camera.x), (float) (data[q + 3 * k + 1] - camera.y),
                        (float) (data[q + 3 * k + 2] - camera.z),
                        (float) data[t + 2 * k], (float) data[t + 2 * k + 1], N, colour, uv1, material | frameLight << 16);
            }
            // Moves to the next record; the loop ends when fewer than 45 values remain.
            q += stride;
        }
    }

    /** Opaque grey colour for a value clamped to 0..1. */
    private static int grey(double value) {
        // Clamping first keeps g in 0..255 so it cannot spill into the neighbouring channel.
        int g = (int) Math.round(255 * Math.clamp(value, 0.0, 1.0));
        // Alpha is always 0xFF; the three colour bytes are equal.
        return 0xFF000000 | g << 16 | g << 8 | g;
    }

    /**
     * Ensures the chosen array can take one more quad, growing it when needed, and reports false
     * only at the vertex cap.
     */
    private static boolean room(boolean ice) {
        int count = ice ? crystalCount : cardCount;
        // Four vertices are checked because every queued quad is written whole.
        if (count + 4 > MAX_VERTICES) return false;
        float[] array = ice ? crystal : cards;
        // Example: crystal starts at 22528 floats; at 2045 vertices, 2049 * 11 = 22539 no longer
        // fits, so it grows to 45056.
        if ((count + 4) * STRIDE <= array.length) return true;
        // Doubling keeps growth amortised; the max covers any request larger than double.
        float[] grown = Arrays.copyOf(array, Math.max(array.length * 2, (count + 4) * STRIDE));
        // The grown array replaces the field so later put calls write into it.
        if (ice) {
            crystal = grown;
        } else {
            cards = grown;
        }
        return true;
    }

    /**
     * Appends one vertex to the ice or card array; room must have been called for the quad first.
     */
    private static void put(boolean ice, float x, float y, float z, float u, float v,
                            Vector3f normal, int colour, int uv1, int material) {
        // Near-zero normals are left as they are rather than divided by a tiny length.
        if (normal.lengthSquared() > 1.0E-12F) normal.normalize();
        float[] data = ice ? crystal : cards;
        // Post-increment reserves this vertex's slot and advances the count in one step.
        int q = (ice ? crystalCount++ : cardCount++) * STRIDE;
        data[q] = x;
        data[q + 1] = y;
        data[q + 2] = z;
        data[q + 3] = u;
        data[q + 4] = v;
        data[q + 5] = normal.x;
        data[q + 6] = normal.y;
        data[q + 7] = normal.z;
        // Integer fields ride in the float array as raw bits; write recovers them with
        // floatToRawIntBits.
        data[q + 8] = Float.intBitsToFloat(colour);
        data[q + 9] = Float.intBitsToFloat(uv1);
        data[q + 10] = Float.intBitsToFloat(material);
    }

    /**
     * Copies count vertices into a staged draw using the ENTITY argument order: position, colour,
     * u, v, then uv1 and material in the overlay and light slots, then the normal.
     */
    private static int write(VertexConsumer out, float[] data, int count) {
        for (int i = 0; i < count; i++) {
            int q = i * STRIDE;
            out.addVertex(data[q], data[q + 1], data[q + 2], Float.floatToRawIntBits(data[q + 8]),
                    data[q + 3], data[q + 4], Float.floatToRawIntBits(data[q + 9]),
                    Float.floatToRawIntBits(data[q + 10]), data[q + 5], data[q + 6], data[q + 7]);
        }
        return count;
    }

    /**
     * Runs before the level draws: clears the counts, opens collection unless disabled, and
     * samples this frame's light.
     */
    private static void extract(ExtractLevelRenderStateEvent event) {
        cardCount = 0;
        crystalCount = 0;
        collecting = !disabled;
        frameLight = worldLight(event);
    }

    /** The brighter of sky light (minus sky darkening) and block light at the camera, scaled to 0..255. */
    private static int worldLight(ExtractLevelRenderStateEvent event) {
        // Without a level the light defaults to full.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return 255;
        BlockPos pos = BlockPos.containing(event.getCamera().position());
        // Sky light is reduced by sky darkening and may go negative, which the clamp below
        // absorbs.
        int sky = level.getBrightness(LightLayer.SKY, pos) - level.getSkyDarken();
        int block = level.getBrightness(LightLayer.BLOCK, pos);
        // Example: sky 15 minus darkening 4 gives 11, block 7, so max 11 becomes 11/15 * 255 =
        // 187.
        return Math.round(255.0F * Math.clamp(Math.max(sky, block) / 15.0F, 0.0F, 1.0F));
    }

    /**
     * Closes collection before drawing so armor quads arriving after this point are drawn by their
     * callers.
     */
    private static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
        collecting = false;
        // The finally clears the counts whether drawing succeeds, returns early or throws.
        try {
            afterLevelBatch(event);
        } finally {
            // Queued quads never carry over to the next frame.
            cardCount = 0;
            crystalCount = 0;
        }
    }

    /**
     * Adds the world meshes, then either idles or draws; any failure turns the batch off.
     */
    private static void afterLevelBatch(RenderLevelStageEvent.AfterLevel event) {
        // After a failure nothing is drawn for the rest of the session.
        if (disabled) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        try {
            // World meshes are made camera-relative.
            Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
            queueWorld(DaigurenClient.worldMesh(event), camera);
            queueWorld(HyorinMovesClient.worldMesh(event), camera);

            // With no queued vertices there is no draw this frame.
            if (crystalCount == 0 && cardCount == 0) {
                // Nothing to draw: still precompile once, and let idle targets be released.
                if (!checked) precompile(RenderSystem.getDevice());
                IDLE.idle(DaigurenVfxBatch::closeTargets);
                return;
            }
            // Marks the targets as in use so they are kept.
            IDLE.active();
            draw(minecraft, event);
        } catch (RuntimeException | LinkageError failure) {
            // Setting disabled first keeps enabled() false and stops queueArmor from accepting
            // quads again.
            disabled = true;
            // Frees targets, uniforms and the staged buffer so a disabled batch holds no GPU
            // memory.
            close();
            BleachcraftMod.LOGGER.warn("Daiguren VFX batch disabled for this session (the registered four-pass path takes over): {}", failure.toString());
        }
    }

    /**
     * Uploads both vertex arrays, draws them into the main and glow targets, runs the bloom
     * pyramid and composites the result; it returns without drawing when the main target or
     * projection is unavailable.
     */
    private static void draw(Minecraft minecraft, RenderLevelStageEvent.AfterLevel event) {
        RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
        GpuTexture color = target.getColorTexture();
        GpuTextureView colorView = target.getColorTextureView();
        GpuTextureView depthView = target.getDepthTextureView();
        if (color == null || colorView == null || depthView == null) return;
        // The scene copy and the composite output are both RGBA8_UNORM, so another main format is
        // skipped.
        if (color.getFormat() != GpuFormat.RGBA8_UNORM) return;
        GpuBufferSlice projection = RenderSystem.getProjectionMatrixBuffer();
        // Both geometry passes need the current projection buffer.
        if (projection == null) return;
        GpuDevice device = RenderSystem.getDevice();
        // Precompiles here too in case the first frame already has geometry.
        if (!checked) precompile(device);
        int w = color.getWidth(0);
        int h = color.getHeight(0);

        // Created lazily on the first frame with geometry and kept until close.
        if (staged == null) {
            staged = new StagedVertexBuffer(() -> "BleachCraft Daiguren VFX", 65536);
        }
        // Either draw stays null when its array is empty, and null draws are skipped by drawGroup.
        StagedVertexBuffer.Draw crystalDraw = null, cardDraw = null;
        try (ReiatsuRenderBridge.Scope ignored = ReiatsuRenderBridge.openGeometry()) {
            if (crystalCount > 0) {
                crystalDraw = staged.appendDraw(DefaultVertexFormat.ENTITY, PrimitiveTopology.QUADS);
                write(staged.getVertexBuilder(crystalDraw), crystal, crystalCount);
            }
            if (cardCount > 0) {
                cardDraw = staged.appendDraw(DefaultVertexFormat.ENTITY, PrimitiveTopology.QUADS);
                write(staged.getVertexBuilder(cardDraw), cards, cardCount);
            }
        }
        // Upload must follow all vertex writes and precede getExecuteInfo.
        staged.upload();
        // endFrame runs in the finally, including after the early return below.
        try {
            StagedVertexBuffer.ExecuteInfo crystalInfo = crystalDraw == null ? null : staged.getExecuteInfo(crystalDraw);
            StagedVertexBuffer.ExecuteInfo cardInfo = cardDraw == null ? null : staged.getExecuteInfo(cardDraw);
            // With neither draw available there is nothing to render.
            if (crystalInfo == null && cardInfo == null) return;
            TextureManager textures = minecraft.getTextureManager();
            // Base pass samples the plain textures and the glow pass the glow variants, both for
            // crystal and for cards.
            GpuTextureView skins = textures.getTexture(DaigurenMaterials.SKINS).getTextureView();
            GpuTextureView skinsGlow = textures.getTexture(DaigurenMaterials.SKINS_GLOW).getTextureView();
            GpuTextureView atlas = textures.getTexture(DaigurenMaterials.ICE_TEXTURE).getTextureView();
            GpuTextureView atlasGlow = textures.getTexture(DaigurenMaterials.GLOW_TEXTURE).getTextureView();
            // One model-view transform serves both geometry passes.
            GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(new Matrix4f(event.getModelViewMatrix()));

            // Rebuilds the targets only when the main target size changed or they were freed.
            ensureTargets(device, w, h);
            CommandEncoder encoder = device.createCommandEncoder();

            // Blur step sizes per level and the composite parameters, written every frame.
            float radius = BLUR_RADIUS * Math.max(1.0F, h / 720.0F);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                for (int l = 0; l < LEVELS; l++) {
                    // Steps are divided by each level's own size so the radius is in that level's
                    // texels.
                    int lw = levelView[l][0].getWidth(0);
                    int lh = levelView[l][0].getHeight(0);
                    encoder.writeToBuffer(blurUniforms[l][0].slice(),
                            Std140Builder.onStack(stack, UNIFORM_SIZE).putVec4(radius / lw, 0.0F, 0.0F, 0.0F).get());
                    encoder.writeToBuffer(blurUniforms[l][1].slice(),
                            Std140Builder.onStack(stack, UNIFORM_SIZE).putVec4(0.0F, radius / lh, 0.0F, 0.0F).get());
                }
                // The composite vec4 starts with BLOOM_STRENGTH; the other three values go to the
                // shader as written.
                encoder.writeToBuffer(bloomUniform.slice(), Std140Builder.onStack(stack, UNIFORM_SIZE)
                        .putVec4(BLOOM_STRENGTH, 0.55F, 0.75F, 1.0F).get());
            }

            // Base: the geometry drawn into the main target.
            RenderPassDescriptor base = RenderPassDescriptor.create(() -> "BleachCraft Daiguren VFX base")
                    .withColorAttachment(colorView).withDepthAttachment(depthView)
                    .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
            // Base writes depth, so the glow pass below is depth-tested against the shards as well
            // as the scene.
            try (RenderPass pass = encoder.createRenderPass(base)) {
                geometry(pass, BASE, transform, projection, crystalInfo, skins, cardInfo, atlas);
            }
            // The glow target is cleared to transparent black every frame, so no glow carries
            // over.
            RenderPassDescriptor glowPass = RenderPassDescriptor.create(() -> "BleachCraft Daiguren VFX glow")
                    .withColorAttachment(glowView, Optional.of(new Vector4f(0.0F, 0.0F, 0.0F, 0.0F)))
                    .withDepthAttachment(depthView)
                    .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
            // Same geometry and transform, drawn with the GLOW pipeline into the float target
            // without depth writes.
            try (RenderPass pass = encoder.createRenderPass(glowPass)) {
                geometry(pass, GLOW, transform, projection, crystalInfo, skinsGlow, cardInfo, atlasGlow);
            }

            // The pyramid down; each level ping-pongs two rounds of horizontal then vertical blur.
            for (int l = 0; l < LEVELS; l++) {
                // A final copy of l for the lambdas, which cannot capture the loop variable.
                final int lv = l;
                // Level 0 downsamples the full-size glow; each later level reads the previous
                // level's result in index 0.
                GpuTextureView source = l == 0 ? glowView : levelView[l - 1][0];
                screenPass(encoder, PassLabels.DOWN[l], DOWN, levelView[l][0], bound ->
                        bound.bindTexture("InSampler", source, linear()));
                // Each round blurs index 0 into 1 horizontally and back into 0 vertically, so the
                // result lands in index 0.
                for (int k = 0; k < 2; k++) {
                    screenPass(encoder, PassLabels.BLUR_H[l], BLUR_PASS, levelView[l][1], bound -> {
                        bound.bindTexture("InSampler", levelView[lv][0], linear());
                        bound.setUniform("ExplodeBlur", blurUniforms[lv][0]);
                    });
                    screenPass(encoder, PassLabels.BLUR_V[l], BLUR_PASS, levelView[l][0], bound -> {
                        bound.bindTexture("InSampler", levelView[lv][1], linear());
                        bound.setUniform("ExplodeBlur", blurUniforms[lv][1]);
                    });
                }
            }

            // Composite reads a copy of the scene (the target it writes) and mixes the bloom levels back in.
            encoder.copyTextureToTexture(color, scene, 0, 0, 0, 0, 0, w, h);
            // The composite overwrites the main colour target, reading the scene from the copy
            // taken just before.
            screenPass(encoder, "composite", COMPOSITE, colorView, bound -> {
                bound.bindTexture("SceneSampler", sceneView, nearest());
                bound.bindTexture("GlowSampler", glowView, nearest());
                bound.bindTexture("Bloom0", levelView[0][0], linear());
                bound.bindTexture("Bloom1", levelView[1][0], linear());
                bound.bindTexture("Bloom2", levelView[2][0], linear());
                bound.setUniform("DaigurenBloom", bloomUniform);
            });
        } finally {
            // Frees the staged per-frame state whatever happened in the passes.
            staged.endFrame();
        }
    }

    /**
     * Checks every pipeline once; a failed compile throws and afterLevelBatch disables the batch.
     */
    private static void precompile(GpuDevice device) {
        // Set before the checks so a failure is not retried each frame.
        checked = true;
        for (RenderPipeline pipeline : List.of(BASE, GLOW, DOWN, BLUR_PASS, COMPOSITE)) {
            if (!device.precompilePipeline(pipeline).isValid())
                throw new IllegalStateException("pipeline " + pipeline.getLocation() + " did not compile");
        }
    }

    /**
     * Binds the pipeline and shared uniforms once, then draws crystal and card groups with their
     * own textures.
     */
    private static void geometry(RenderPass pass, RenderPipeline pipeline, GpuBufferSlice transform, GpuBufferSlice projection,
                                 StagedVertexBuffer.ExecuteInfo crystalInfo, GpuTextureView crystalTexture,
                                 StagedVertexBuffer.ExecuteInfo cardInfo, GpuTextureView cardTexture) {
        pass.setPipeline(pipeline);
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("DynamicTransforms", transform);
        pass.setUniform("Projection", projection);
        drawGroup(pass, crystalInfo, crystalTexture);
        drawGroup(pass, cardInfo, cardTexture);
    }

    /**
     * Draws one staged group with its texture; null info means that group was empty.
     */
    private static void drawGroup(RenderPass pass, StagedVertexBuffer.ExecuteInfo info, GpuTextureView texture) {
        if (info == null) return;
        pass.bindTexture("Sampler0", texture, nearest());
        pass.setVertexBuffer(0, info.vertexBuffer().slice());
        pass.setIndexBuffer(info.indexBuffer(), info.indexType());
        // Indexed draw of the staged quads, one instance, at the offsets the staged buffer
        // reported.
        pass.drawIndexed(info.indexCount(), 1, info.firstIndex(), info.baseVertex(), 0);
    }

    /**
     * Runs one full-screen pass sized to its output, so each level renders at its own resolution.
     */
    private static void screenPass(CommandEncoder encoder, String label, RenderPipeline pipeline, GpuTextureView output, Consumer<RenderPass> inputs) {
        RenderPassDescriptor descriptor = RenderPassDescriptor.create(() -> "BleachCraft Daiguren bloom " + label)
                .withColorAttachment(output)
                .withRenderArea(new RenderPass.RenderArea(0, 0, output.getWidth(0), output.getHeight(0)));
        try (RenderPass pass = encoder.createRenderPass(descriptor)) {
            pass.setPipeline(pipeline);
            inputs.accept(pass);
            // Three vertices with no vertex buffer form the full-screen triangle.
            pass.draw(3, 1, 0, 0);
        }
    }

    /**
     * Linear clamp-to-edge sampling for the blurred levels and downsampling.
     */
    private static GpuSampler linear() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
    }

    /**
     * Nearest clamp-to-edge sampling for one-to-one reads such as the scene copy and full-size
     * glow.
     */
    private static GpuSampler nearest() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
    }

    /** Sizes the targets to the main target; a resize rebuilds every level at successive halves. */
    private static void ensureTargets(GpuDevice device, int w, int h) {
        // Keeps the current targets when they are open and the size is unchanged.
        if (glow != null && !glow.isClosed() && width == w && height == h) return;
        // Frees the old set before sizing new ones, so a resize rebuilds everything.
        closeTargets();
        width = w;
        height = h;
        int usage = 12;
        glow = device.createTexture(() -> "BleachCraft Daiguren glow", usage, GpuFormat.RGBA16_FLOAT, w, h, 1, 1);
        glowView = device.createTextureView(glow);
        scene = device.createTexture(() -> "BleachCraft Daiguren scene copy",
                5, GpuFormat.RGBA8_UNORM, w, h, 1, 1);
        sceneView = device.createTextureView(scene);
        // Example: at 1920x1080 the levels become 960x540, 480x270 and 240x135.
        int lw = w, lh = h;
        for (int l = 0; l < LEVELS; l++) {
            // Halving never goes below 1, so tiny targets still get valid textures.
            lw = Math.max(1, lw / 2);
            lh = Math.max(1, lh / 2);
            for (int k = 0; k < 2; k++) {
                // Final copies for the label lambda.
                final int fl = l, fk = k;
                level[l][k] = device.createTexture(() -> "BleachCraft Daiguren bloom " + fl + (fk == 0 ? "a" : "b"),
                        usage, GpuFormat.RGBA16_FLOAT, lw, lh, 1, 1);
                levelView[l][k] = device.createTextureView(level[l][k]);
                blurUniforms[l][k] = device.createBuffer(() -> "BleachCraft Daiguren blur", 136, UNIFORM_SIZE);
            }
        }
        // One composite uniform shared by the whole frame.
        bloomUniform = device.createBuffer(() -> "BleachCraft Daiguren bloom", 136, UNIFORM_SIZE);
    }

    /**
     * Closes and clears every target, view and uniform buffer, skipping ones already null or
     * closed.
     */
    private static void closeTargets() {
        closeView(glowView); closeTexture(glow); glow = null; glowView = null;
        closeView(sceneView); closeTexture(scene); scene = null; sceneView = null;
        for (int l = 0; l < LEVELS; l++) {
            for (int k = 0; k < 2; k++) {
                closeView(levelView[l][k]); closeTexture(level[l][k]); levelView[l][k] = null; level[l][k] = null;
                if (blurUniforms[l][k] != null && !blurUniforms[l][k].isClosed()) blurUniforms[l][k].close();
                blurUniforms[l][k] = null;
            }
        }
        if (bloomUniform != null && !bloomUniform.isClosed()) bloomUniform.close();
        bloomUniform = null;
        // Zeroing the size with glow null forces the next ensureTargets to rebuild.
        width = height = 0;
    }

    /**
     * Full teardown after a failure: targets plus the staged vertex buffer.
     */
    private static void close() {
        closeTargets();
        if (staged != null) staged.close();
        staged = null;
    }

    private static void closeView(GpuTextureView view) {
        if (view != null && !view.isClosed()) view.close();
    }

    private static void closeTexture(GpuTexture texture) {
        if (texture != null && !texture.isClosed()) texture.close();
    }

    /**
     * Builds a full-screen pipeline with a shared vertex shader, the given fragment shader and
     * layout, no blending and no vertex binding.
     */
    private static RenderPipeline screen(String name, String fragment, BindGroupLayout layout, GpuFormat format) {
        return RenderPipeline.builder()
                .withLocation(id("pipeline/" + name))
                .withVertexShader(id("core/explode_screen")).withFragmentShader(id("core/" + fragment))
                .withBindGroupLayout(layout)
                .withColorTargetState(new ColorTargetState(Optional.empty(), format, 15))
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES).withCull(false).build();
    }

    /**
     * All pipeline and shader locations live in the bleachcraft namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }
}
