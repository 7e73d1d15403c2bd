/*
 * Turns the effects staged during a frame into GPU passes and composites them over the main colour
 * target. Producers fill the static lists and fields. render then clears an RGBA16F fx target,
 * draws glow cubes, one full-screen pass per element (sorted by layer, then farthest first) and
 * additive light cubes into it. It then builds a five-level bloom chain and composites the scene
 * copy, fx, bloom levels, noise and depth onto the main target. Targets and uniform buffers are
 * built lazily at the frame size by ensureTargets and freed when idle. render's finally block
 * resets all staged state on every call, so producers must stage again each frame before render
 * runs. A runtime or linkage failure disables the batch for the rest of the session.
 */
package net.mcreator.bleachcraft.client.trialfx;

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
import com.mojang.blaze3d.platform.BlendFactor;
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

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.render.IdleTargetFree;
import net.mcreator.bleachcraft.client.render.SceneColorCopy;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraMaterials;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryStack;

/**
 * Draws the staged trial VFX elements into an HDR target, blooms it over five levels and composites the result, together
 * with the frame's screen effects, over a copy of the scene colour.
 */
final class TrialFxBatch {
	/** vec4 slots per element. */
	static final int SLOTS = 20;
	/**
	 * Only the first 32 staged elements are drawn. It also sizes volUniforms, which holds one
	 * uniform buffer per drawn element index.
	 */
	static final int MAX_ELEMENTS = 32;
	/**
	 * Caps the warps written to the composite uniform; COMPOSITE_SIZE always reserves room for all
	 * 8, four vec4s each.
	 */
	static final int MAX_WARPS = 8;
	/**
	 * Caps the cracks written to the composite uniform; each takes five vec4s, and unused slots
	 * are zero-filled.
	 */
	static final int MAX_CRACKS = 3;
	/**
	 * Written as x of the bright-pass uniform on frames without a clash.
	 */
	private static final float THRESHOLD = 1.1F;
	/**
	 * Replaces THRESHOLD in the bright-pass uniform while clash is set.
	 */
	private static final float CLASH_THRESHOLD = 1.2F;
	private static final float BLOOM = 1.0F;
	/**
	 * Blur step in pixels at a 720-line frame. It scales with height/720 above that, so a
	 * 1440-line frame gets 2, and it is divided by each level's size to give a texture-space step.
	 */
	private static final float BLUR_RADIUS = 1.0F;
	/** Bloom mip levels. */
	private static final int LEVELS = 5;
	/**
	 * The value exposure is restored to each frame. render treats an exposure below it as a reason
	 * to draw.
	 */
	private static final float EXPOSURE = 1.05F;

	/** Volume element kinds; each gets its own pipeline with the kind name as shader define. */
	enum Kind {

		// ───── shared volume program ─────
		FIRE,
		BLAST,
		BEAM,
		COLUMN,
		FLAME,
		DOME,
		GLOW,
		FLARE,
		GATHER,

		// ───── clash program ─────
		AURA(true),
		SEAM(true),
		CARC(true),
		CGROUND(true),
		CDUST(true),

		// ───── page programs ─────
		NRIFT("nega"),
		NPILLAR("nega"),
		NCOLUMN("nega"),
		NGROUND("nega"),
		NDUST("nega"),
		SVOL("shunko"),
		SWIND("shunko"),
		SBURST("shunko"),
		SGROUND("shunko"),
		GLENS("garganta"),
		GSHADE("garganta"),
		G2HOLE("garganta"),
		G2RIM("garganta"),
		TUBE("tube"),
		LINK("link"),
		TORRENT("torrent"),
		SHEET("sheet");

		/**
		 * True only for kinds built through the boolean constructor with true, namely AURA, SEAM,
		 * CARC, CGROUND and CDUST.
		 */
		final boolean clash;
		/**
		 * Fragment shader path for this kind. For example, FIRE gives "core/trial_fx_vol", AURA
		 * gives "core/trial_fx_clash" and NRIFT gives "core/trial_fx_nega".
		 */
		final String program;

		/**
		 * Plain kinds delegate with false, so they use the shared volume program.
		 */
		Kind() {
			this(false);
		}

		/**
		 * The boolean picks between the clash program and the shared volume program.
		 */
		Kind(boolean clash) {
			this.clash = clash;
			this.program = clash ? "core/trial_fx_clash" : "core/trial_fx_vol";
		}

		/** Kinds drawn by one of the page programs. */
		Kind(String page) {
			// Page kinds are never clash kinds; the page name becomes the shader suffix, so TUBE
			// uses "core/trial_fx_tube".
			this.clash = false;
			this.program = "core/trial_fx_" + page;
		}
    }

    /** One drawn element: the kind plus the shape floats its uniform carries. */
	static final class Element {

		/**
		 * Selects this element's pipeline from VOLUME when its pass is drawn.
		 */
		final Kind kind;
		/** World origin; the camera position is subtracted on the host. */
		final Vec3 origin;
		/** 20 vec4 slots of shape floats the uniform carries verbatim. */
		final float[] e = new float[20 * 4];
		/** Squared camera distance used to draw farthest first within a layer. */
		double order;
		/** Primary sort key; lower layers draw first. */
		int layer;

        /**
         * layer starts at 0 and order at 0.0; draw overwrites order every frame before sorting.
         */
        Element(Kind kind, Vec3 origin) {
            this.kind = kind;
            this.origin = origin;
        }

        /** Writes slot s as (x,y,z,w). */
		Element put(int s, float x, float y, float z, float w) {
			// Slot s occupies floats s*4 to s*4+3, so put(2, ...) writes e[8..11]. s must be 0 to
			// 19, or the array index throws, which render's catch turns into disabling the batch.
			e[s * 4] = x;
			e[s * 4 + 1] = y;
			e[s * 4 + 2] = z;
			e[s * 4 + 3] = w;
			return this;
        }

        /**
         * Copies the vector's components at call time; the vector itself is not kept.
         */
        Element put(int s, Vector3f v, float w) {
            return put(s, v.x, v.y, v.z, w);
        }

        /** Writes an sRGB colour as linear values; w is stored as given. */
		Element colour(int s, int rgb, float w) {
			// Each shift leaves the wanted channel in the low byte, which lin masks. For 0xFF8000:
			// red 255 gives 1.0, green 128 gives about 0.216, and blue 0 gives 0.
			return put(s, lin(rgb >> 16), lin(rgb >> 8), lin(rgb), w);
		}

        /** The slot's w component. */
        float w(int s) {
            // Reads back what put or colour stored in the fourth float of slot s.
            return e[s * 4 + 3];
        }
	}

	/** Screen-space distortion centred at a world position. */
	record Warp(Vec3 at, float r, int kind, float strength, float t, float ring, float[] axis, float th, float[] col,
            float glow) {
        /** Warp without axis or colour. */
        Warp(Vec3 at, float r, int kind, float strength, float t, float ring) {
            // When the composite finds these nulls, it writes the axis as (0,1,0) and the colour
            // as zero; th and glow are 0.
            this(at, r, kind, strength, t, ring, null, 0, null, 0);
        }
	}

	/** Ground crack drawn by the composite. */
	record Crack(Vec3 at, float rad, float seed, float rays, float len, float w, float glow, float crater, float bowl,
            float[] col, float[] hot, float c, float s) {}

    /** The elements staged for the current frame, drained when the frame renders. */
	static final List<Element> ELEMENTS = new ArrayList<>();
	/** Warps staged for the current frame. */
	static final List<Warp> WARPS = new ArrayList<>();
	/** Cracks staged for the current frame. */
	static final List<Crack> CRACKS = new ArrayList<>();
	/** Screen flash: world point, colour and strength. */
	static Vec3 flashAt;
	/**
	 * Flash colour channels, written to the composite uniform unchanged and never linearised here.
	 */
	static float flashR;
	static float flashG;
	static float flashB;
	/**
	 * render counts the flash as drawable only above 0.002.
	 */
	static float flash;
	/** Motion blur centre and strength. */
	static Vec3 smearAt;
	/**
	 * smearAt is projected only when smear is above 0. The frame counts as drawable only above
	 * 0.001.
	 */
	static float smear;
	/** Full-screen saturation; 1 is unchanged. */
	static float sat = 1f;
	/** Full-screen exposure multiplier. */
	static float exposure = EXPOSURE;
	/** Full-screen invert colour and amount. */
	static float invertR;
	static float invertG;
	static float invertB;
	/**
	 * Counts as a reason to draw only above 0.001.
	 */
	static float invert;
	/** Clash state passed to the composite. */
	static boolean clash;
	/**
	 * These three plus the clash flag form one composite vec4: flag, impact, amount, clock.
	 */
	static float clashImpact;
	static float clashAmount;
	static float clashT;
	/** Seam anchor projected for the composite while a clash is active. */
	static Vec3 seamAt;
	/** Bloom strength; -1 means unset and draws with 1. */
	static float bloom = -1f;
	/** Palette tone the composite maps the finished frame to. */
	static int tone;
	/** Impact rings: world point, world radius and amplitude. Empty slots keep a zero amplitude. */
	static final Vec3[] RING_AT = new Vec3[3];
	/**
	 * World radius, multiplied by the projected focal scale to get the ring's screen-space radius.
	 */
	static final float[] RING_R = new float[3];
	/**
	 * A ring is written only while clash is set and its amplitude is above 0. A ring alone does
	 * not make a frame draw.
	 */
	static final float[] RING_AMP = new float[3];

	/** Merges a page's look: the strongest bloom wins and tone 1 overrides any other tone. */
	static void look(float bloom, int tone) {
		// bloom starts at -1, so the first call's value wins when it is at least -1. For example,
		// look(0.8, 2), look(1.5, 1), look(1.2, 3) leaves bloom 1.5 and tone 1.
		TrialFxBatch.bloom = Math.max(TrialFxBatch.bloom, bloom);
		// Once tone is 1 it stays 1 for the frame; otherwise the latest call's tone replaces the
		// earlier one.
		TrialFxBatch.tone = TrialFxBatch.tone == 1 || tone == 1 ? 1 : tone;
	}

	/**
	 * The binding names here must match the bindTexture and setUniform names used in each
	 * element's pass lambda.
	 */
	private static final BindGroupLayout VOL = BindGroupLayout.builder()
            .withSampler("NoiseSampler")
            .withSampler("DepthSampler")
            .withUniform("TrialFx", UniformType.UNIFORM_BUFFER)
            .build();
	/**
	 * Used only by the level-0 bright pass, which reads the fx target.
	 */
	private static final BindGroupLayout BRIGHT_LAYOUT = BindGroupLayout.builder()
            .withSampler("InSampler")
            .withUniform("TrialBright", UniformType.UNIFORM_BUFFER)
            .build();
    /**
     * Downsample passes need only the previous level as input.
     */
    private static final BindGroupLayout SCREEN_IN = BindGroupLayout.builder().withSampler("InSampler").build();
    /**
     * Each blur pass pairs one input level with one of the blurUniforms step buffers.
     */
    private static final BindGroupLayout BLUR = BindGroupLayout.builder()
            .withSampler("InSampler")
            .withUniform("ExplodeBlur", UniformType.UNIFORM_BUFFER)
            .build();
	/**
	 * Nine samplers plus one uniform; the composite lambda binds every one of these names.
	 */
	private static final BindGroupLayout COMPOSITE_LAYOUT = BindGroupLayout.builder()
            .withSampler("SceneSampler")
            .withSampler("Fx")
            .withSampler("Bloom0")
            .withSampler("Bloom1")
            .withSampler("Bloom2")
            .withSampler("Bloom3")
            .withSampler("Bloom4")
            .withSampler("NoiseSampler")
            .withSampler("DepthSampler")
            .withUniform("TrialComposite", UniformType.UNIFORM_BUFFER)
            .build();

	/**
	 * Holds one pipeline per Kind, filled in the static block; element passes look their pipeline
	 * up here.
	 */
	private static final Map<Kind, RenderPipeline> VOLUME = new EnumMap<>(Kind.class);
	private static final RenderPipeline BRIGHT;
	private static final RenderPipeline DOWN;
	private static final RenderPipeline BLUR_PASS;
	private static final RenderPipeline COMPOSITE;
	/** Cube pass blended over the fx target. */
	private static final RenderPipeline TRIAL_GLOW;
	/** Cube pass drawn additively. */
	private static final RenderPipeline TRIAL_ADD;

	/**
	 * Two mat4s (128 bytes) plus two vec4s (32) come to 160 bytes, plus 20 slots of 16 bytes, for
	 * 480 in all. The builder in passes must write in exactly this order.
	 */
	private static final int VOL_SIZE = new Std140SizeCalculator().putMat4f().putMat4f().putVec4().putVec4().get()
            + SLOTS * 16;
	/**
	 * One vec4, 16 bytes, whose x is the threshold.
	 */
	private static final int BRIGHT_SIZE = new Std140SizeCalculator().putVec4().get();
	private static final int BLUR_SIZE = new Std140SizeCalculator().putVec4().get();
	/** Main block, then seam and three rings, then four vec4s per warp and five per crack. */
	private static final int COMPOSITE_SIZE = new Std140SizeCalculator().putMat4f().putMat4f()
            .putVec4()
            .putVec4()
            .putVec4()
            .putVec4()
            .get()
            + 112 + MAX_WARPS * 4 * 16 + MAX_CRACKS * 5 * 16;

    /**
     * Set by render's catch; nothing in this class clears it, so every later render returns at
     * once.
     */
    private static boolean disabled;
    /**
     * Set by precompile before it compiles anything, so a pipeline that fails is not compiled
     * again.
     */
    private static boolean checked;
    /**
     * Receives idle() with closeTargets on frames with nothing to draw, and active() on frames
     * that draw.
     */
    private static final IdleTargetFree IDLE = new IdleTargetFree();
    /**
     * Size the current targets were built for. closeTargets zeroes it, so the next ensureTargets
     * rebuilds.
     */
    private static int width, height;
    /**
     * fx is the HDR target that cube and element passes draw into. scene holds the copy of the
     * main colour that the composite samples.
     */
    private static GpuTexture fx,
            scene;
    private static GpuTextureView fxView,
            sceneView;
	/**
	 * Created on the first drawn frame. It holds the glow and light quads, and endFrame is called
	 * after every draw.
	 */
	private static StagedVertexBuffer staged;
	/**
	 * Indexed [level][ping]: ping 0 holds the level's result and ping 1 the horizontal-blur
	 * intermediate.
	 */
	private static final GpuTexture[][] level = new GpuTexture[5][2];
	private static final GpuTextureView[][] levelView = new GpuTextureView[5][2];
	/**
	 * [lvl][0] holds the horizontal step (x only) and [lvl][1] the vertical step (y only).
	 */
	private static final GpuBuffer[][] blurUniforms = new GpuBuffer[5][2];
	/**
	 * All element uniforms are written before any element pass is recorded, so each drawn index
	 * needs its own buffer.
	 */
	private static final GpuBuffer[] volUniforms = new GpuBuffer[MAX_ELEMENTS];
	private static GpuBuffer brightUniform,
            compositeUniform;
    /**
     * Blur steps depend only on level sizes, so they are rewritten only after ensureTargets
     * rebuilds the targets.
     */
    private static boolean blurUniformsDirty = true;

    private TrialFxBatch() {}

    static {
		// For FIRE this gives location "pipeline/trial_fx_fire" with define "FIRE". The ONE,
		// ONE_MINUS_SRC_ALPHA blend layers each pass over earlier ones, which is why draw order
		// matters.
		for (Kind kind : Kind.values()) {
			VOLUME.put(kind, RenderPipeline.builder()
                    .withLocation(id("pipeline/trial_fx_" + kind.name().toLowerCase()))
                    .withVertexShader(id("core/explode_screen"))
                    .withFragmentShader(id(kind.program))
                    .withShaderDefine(kind.name())
                    .withBindGroupLayout(VOL)
                    .withColorTargetState(
                            new ColorTargetState(Optional.of(new BlendFunction(BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_ALPHA)), GpuFormat.RGBA16_FLOAT, 15))
                    .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                    .withCull(false)
                    .build());
        }
        // Screen pipelines have no blend function, so each pass replaces its output's contents.
        BRIGHT = screen("trial_fx_bright", "trial_fx_bright", BRIGHT_LAYOUT, GpuFormat.RGBA16_FLOAT);
        DOWN = screen("trial_fx_down", "explode_bloom_down", SCREEN_IN, GpuFormat.RGBA16_FLOAT);
        BLUR_PASS = screen("trial_fx_blur", "explode_bloom_blur", BLUR, GpuFormat.RGBA16_FLOAT);
        // The composite writes RGBA8, the only main-target format draw accepts.
        COMPOSITE = screen("trial_fx_composite", "trial_fx_composite", COMPOSITE_LAYOUT, GpuFormat.RGBA8_UNORM);
        // Glow cubes blend over the fx target with the same premultiplied blend as the element
        // passes.
        TRIAL_GLOW = cubes(
                "trial_fx_glow",
                "TRIAL_GLOW",
                new BlendFunction(BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_ALPHA));
        // Light cubes add onto whatever the fx target already holds.
        TRIAL_ADD = cubes("trial_fx_light", "TRIAL_ADD", BlendFunction.ADDITIVE);
    }

    /** 8-bit sRGB channel to linear. */
	static float lin(int channel) {
		// Masking keeps only the low byte, so callers can pass shifted packed colours. For
		// example, 128 gives about 0.216, while 10 (about 0.039, under 0.04045) takes the linear
		// branch and gives about 0.003.
		float c = (channel & 0xFF) / 255f;
		return c <= 0.04045f ? c / 12.92f : (float) Math.pow((c + 0.055f) / 1.055f, 2.4f);
	}

    /** Draws the staged elements and screen effects, then clears the frame's staged state. */
	static void render(CameraRenderState camera, Matrix4fc modelView) {
		try {
            if (disabled) { return; }
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level == null) { return; }
			// Rings, tone, bloom and seamAt alone never make a frame draw; an element, warp,
			// crack, visible screen effect, clash or glowing voxel must be present.
			boolean durable = !ELEMENTS.isEmpty() || !WARPS.isEmpty() || !CRACKS.isEmpty()
					|| flash > 0.002f || smear > 0.001f || invert > 0.001f
					|| sat < 0.999f || exposure < EXPOSURE || TrialFxBatch.clash
					|| TrialFxVoxels.glowing();
			if (!durable) {
				// Nothing to draw: let the idle tracker free the targets.
				IDLE.idle(TrialFxBatch::closeTargets);
				// Compile the pipelines early so a failure shows before the first effect.
				if (!checked) { precompile(RenderSystem.getDevice()); }
				return;
			}
            // A null noise view skips the frame; the finally block still discards what was staged.
            GpuTextureView noise = TrialFxNoise.view();
            if (noise == null) { return; }
			// Marks the frame as in use so the idle tracker keeps the targets.
			IDLE.active();

            // Exceptions from draw and every pass reach the catch below.
            draw(minecraft, camera, modelView, noise);
		} catch (RuntimeException | LinkageError visualFailure) {
			// One unsupported pipeline feature must not become a per-frame crash loop.
			disabled = true;
            // Frees targets, the staged vertex buffer and the noise texture, so nothing stays
            // allocated once disabled.
            close();
            BleachcraftMod.LOGGER.warn("Trial VFX disabled for this session: {}", visualFailure.toString());
        } finally {
            // Runs on every exit, including early returns and failures, so staged work never
            // carries into the next frame.
            ELEMENTS.clear();
            WARPS.clear();
            CRACKS.clear();
            // The frame-scoped conditions are one-shot; reset them so a later frame does not reuse them.
			flash = 0; flashAt = null;
            invert = 0;
            smear = 0;
			sat = 1f; exposure = EXPOSURE;
            smearAt = null;
			clash = false; clashAmount = 0; clashImpact = 0;
			bloom = -1; tone = 0; seamAt = null;
            for (int i = 0; i < 3; i++) {
                RING_AT[i] = null;
                RING_AMP[i] = 0;
            }
        }
    }

    private static void draw(
            Minecraft minecraft, CameraRenderState camera, Matrix4fc modelView, GpuTextureView noise) {
		// Source and destination are the same main colour texture, read through the scene copy and
		// written by the composite.
		RenderTarget renderTarget = minecraft.gameRenderer.mainRenderTarget();
        GpuTexture source = renderTarget.getColorTexture();
        GpuTextureView destination = renderTarget.getColorTextureView();
        GpuTextureView depthView = renderTarget.getDepthTextureView();
		// Any missing attachment skips the frame without error.
		if (source == null || destination == null || depthView == null) { return; }
		// The scene copy and the composite output are both RGBA8, so other main-target formats are
		// skipped.
		if (source.getFormat() != GpuFormat.RGBA8_UNORM) { return; }

        GpuDevice device = RenderSystem.getDevice();
        // Also covers frames that draw before any idle frame has triggered precompilation.
        if (!checked) {
            precompile(device);
        }
        int width = source.getWidth(0);
        int height = source.getHeight(0);
        // Rebuilds every target and buffer when the frame size changes or nothing exists yet.
        ensureTargets(device, width, height);

        Vec3 cam = camera.pos;
        Matrix4f inverseProjection =
                new Matrix4f(camera.projectionMatrix).invert();
        // Rotation only, so shaders work in camera-centred space; the camera position goes
        // separately per element.
        Matrix4f inverseView = new Matrix4f().rotation(camera.orientation);
        // 1 when the device's clip depth runs 0 to 1, so shaders can unproject the depth buffer
        // correctly.
        float zeroToOne = device.getDeviceInfo().isZZeroToOne() ? 1 : 0;
		float packShadows = SenbonzakuraMaterials.shaderPackInUse() ? 1 : 0;
        float cameraFar =
                camera.depthFar;
        // Game ticks plus partial tick, divided by 20. For example, tick 200 with partial 0.5
        // gives 10.025.
        float authorClock = (minecraft.level.getGameTime() + minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false)) / 20;
        // Copying at most 32 leaves ELEMENTS unsorted and keeps each index within volUniforms.
        List<Element> drawn = new ArrayList<>(ELEMENTS.subList(0, Math.min(ELEMENTS.size(), MAX_ELEMENTS)));
		// Distance is taken to the origin offset by the element's first slot.
		for (Element el : drawn) { el.order = el.origin.add(el.e[0], el.e[1], el.e[2]).distanceToSqr(cam); }
		// By layer, then farthest first.
		drawn.sort(Comparator.comparingInt((Element element) -> element.layer).thenComparing(
				Comparator.comparingDouble((Element element) -> element.order).reversed()));
		// When this is null, both execute infos below are null and cubePass skips the cube passes.
		GpuBufferSlice projection = RenderSystem.getProjectionMatrixBuffer();
		if (staged == null) { staged = new StagedVertexBuffer(() -> "BleachCraft trial VFX glow", 65_536); }
		// Both draws are appended and written before the single upload.
		StagedVertexBuffer.Draw glowDraw = staged.appendDraw(DefaultVertexFormat.PARTICLE, PrimitiveTopology.QUADS);
		TrialFxVoxels.writeGlow(staged.getVertexBuilder(glowDraw), cam);
		StagedVertexBuffer.Draw lightDraw = staged.appendDraw(DefaultVertexFormat.PARTICLE, PrimitiveTopology.QUADS);
		TrialFxVoxels.writeLight(staged.getVertexBuilder(lightDraw), cam);
        // Must follow writing both draws and precede getExecuteInfo.
        staged.upload();
        try {
            StagedVertexBuffer.ExecuteInfo glow =
					projection == null ? null : staged.getExecuteInfo(glowDraw);
            StagedVertexBuffer.ExecuteInfo light =
					projection == null ? null : staged.getExecuteInfo(lightDraw);
            // The model-view is copied into the dynamic uniforms for both cube passes.
            GpuBufferSlice cubeTransform = RenderSystem.getDynamicUniforms()
                    .writeTransform(new Matrix4f(modelView));
            GpuTextureView cubeView = minecraft
                    .getTextureManager()
                    .getTexture(TrialFxVoxels.TEXTURE)
                    .getTextureView();
			// Every uniform, texture and draw the passes need is gathered here, so passes reads no
			// Minecraft state itself.
			passes(device, camera, noise, drawn, width, height, destination, source, depthView, cam, inverseProjection,
                    inverseView, zeroToOne, packShadows, cameraFar, authorClock, glow, light, cubeTransform, projection, cubeView);
		} finally {
			// In finally so the staged buffer's frame closes even when a pass throws.
			staged.endFrame();
        }
    }

    private static void passes(
            GpuDevice device, CameraRenderState camera, GpuTextureView noise,
            List<Element> drawn,
			int width, int height, GpuTextureView destination, GpuTexture source, GpuTextureView depthView,
            Vec3 cam,
            Matrix4f
                    inverseProjection,
            Matrix4f inverseView,
            float zeroToOne,
            float packShadows,
            float cameraFar,
            float authorClock,
            StagedVertexBuffer.ExecuteInfo glowDraw,
            StagedVertexBuffer.ExecuteInfo lightDraw, GpuBufferSlice cubeTransform, GpuBufferSlice projection,
            GpuTextureView cubeView) {
        CommandEncoder encoder = device.createCommandEncoder();
        // Every Std140 block below is built on this stack frame and released when the block exits.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            for (int index = 0; index < drawn.size(); index++) {
                Element element = drawn.get(index);
                // The second vec4 is the camera relative to the element origin. For example,
                // camera (10, 64, 5) and origin (8, 60, 5) give (2, 4, 0, 0).
                Std140Builder builder = Std140Builder.onStack(stack, VOL_SIZE)
                        .putMat4f(inverseProjection)
                        .putMat4f(inverseView)
						.putVec4(zeroToOne, packShadows, cameraFar, 1)
						.putVec4((float) (cam.x - element.origin.x), (float) (cam.y - element.origin.y), (float) (cam.z - element.origin.z), 0);
                for (int s = 0; s < SLOTS; s++) {
                    builder.putVec4(element.e[s * 4], element.e[s * 4 + 1], element.e[s * 4 + 2], element.e[s * 4 + 3]);
                }
                // The uniform's index follows the sorted order, matching the pass loop later.
                encoder.writeToBuffer(volUniforms[index].slice(), builder.get());
            }

            if (blurUniformsDirty) {
                // For example, a 1080-line frame gives 1.5; 720 lines or fewer give 1.
                float blurRadius = TrialFxBatch.BLUR_RADIUS * Math.max(1, height / 720f);
                for (int lvl = 0; lvl < TrialFxBatch.LEVELS; lvl++) {
                    // Ping 0 sets the size for both pings, which are created equal. A 1920-wide
                    // frame has level 0 at 960, so its horizontal step is 1.5/960.
                    int w = levelView[lvl][0].getWidth(0);
                    int h = levelView[lvl][0].getHeight(0);
                    encoder.writeToBuffer(
                            blurUniforms[lvl][0].slice(),
                            Std140Builder.onStack(stack, BLUR_SIZE)
                                    .putVec4(blurRadius / w, 0, 0, 0)
                                    .get());
                    encoder.writeToBuffer(
                            blurUniforms[lvl][1].slice(),
                            Std140Builder.onStack(stack, BLUR_SIZE)
                                    .putVec4(0, blurRadius / h, 0, 0)
                                    .get());
                }
                blurUniformsDirty = false;
            }
			// The bloom threshold rises while a clash is active.
			encoder.writeToBuffer(
                    brightUniform.slice(),
                    Std140Builder.onStack(stack, BRIGHT_SIZE)
                            .putVec4(clash ? TrialFxBatch.CLASH_THRESHOLD : TrialFxBatch.THRESHOLD, 0, 0, 0)
                    .get());
            // A missing or behind-camera flash point falls back to screen centre (0.5, 0.5).
            float[] viewer = onScreen(camera, flashAt);
            float flashX = viewer != null ? viewer[0] : 0.5f;
            float flashY = viewer != null ? viewer[1] : 0.5f;
            // Skipping projection when smear is 0 avoids work for an effect that is off.
            float[] motion = smear > 0 ? onScreen(camera, smearAt) : null;
			float smearX = motion != null ? motion[0] : 0.5f;
			float smearY = motion != null ? motion[1] : 0.5f;
            // A null seam makes the composite get the centre fallback below.
            float[] seam = clash ? onScreen(camera, seamAt) : null;
            // Warps past 8 are dropped, and the count the shader sees matches.
            int warpCount = Math.min(WARPS.size(), MAX_WARPS);
            // Layout: two mat4s, seven vec4s, a seam, three rings, 32 warp vec4s and 15 crack
            // vec4s, 1056 bytes, matching COMPOSITE_SIZE. The unset bloom of -1 is sent as 1; the
            // aspect guards against a zero height (1920×1080 gives about 1.78).
            Std140Builder compositeBuilder = Std140Builder.onStack(stack, COMPOSITE_SIZE)
                    .putMat4f(inverseProjection)
                    .putMat4f(inverseView)
					.putVec4(zeroToOne, packShadows, cameraFar, 1)
					.putVec4(bloom < 0 ? 1 : bloom, (float) width / Math.max(1, height), warpCount, authorClock)
					.putVec4(flashR, flashG, flashB, flash)
					.putVec4(flashX, flashY, tone, exposure)
					// w carries the saturation.
					.putVec4(smearX, smearY, smear, sat)
					// rgb the invert colour, a the amount.
					.putVec4(invertR, invertG, invertB, invert)
					// x clash on/off, y impact, z amount, w clash clock. The seam position follows.
					.putVec4(clash ? 1 : 0, clashImpact, clashAmount, clashT);
            if (seam != null) {
                compositeBuilder.putVec4(seam[0], seam[1], seam[2], 0);
            } else {
                // With no seam, the centre with z 1 is sent.
                compositeBuilder.putVec4(0.5f, 0.5f, 1, 0);
            }
            for (int i = 0; i < 3; i++) {
                // z is the projected ring radius; rings closer than 0.1 blocks are skipped.
				float[] circle = clash && RING_AMP[i] > 0 ? onScreen(camera, RING_AT[i]) : null;
				// For example, with m11 2 and distance 10 the focal scale is 0.1, so RING_R 3
				// gives a screen radius of 0.3.
				if (circle != null && circle[3] > 0.1f) {
					compositeBuilder.putVec4(circle[0], circle[1], RING_R[i] * circle[2], RING_AMP[i]);
                } else {
                    compositeBuilder.putVec4(0, 0, 0, 0);
                }
            }
            // Four vec4s per warp; unused slots are zeroed.
            for (int i = 0; i < MAX_WARPS; i++) {
                // Positions are made camera-relative, matching how the composite unprojects with
                // the rotation-only view.
                if (i < warpCount) {
                    Warp warp = WARPS.get(i);
                    compositeBuilder.putVec4(
                            (float)
							(warp.at().x - cam.x),
                            (float) (warp.at().y - cam.y),
                            (float) (warp.at().z - cam.z),
                            warp.r());
                    compositeBuilder.putVec4(warp.kind(), warp.strength(), warp.t(), warp.ring());
                    // A null axis defaults to straight up, (0, 1, 0).
                    if (warp.axis() != null) {
                        compositeBuilder.putVec4(warp.axis()[0], warp.axis()[1], warp.axis()[2], warp.th());
                    } else {
                        compositeBuilder.putVec4(
								0,
                                1,
                                0,
                                warp.th());
                    }
                    if (warp.col() != null) {
                        compositeBuilder.putVec4(warp.col()[0], warp.col()[1], warp.col()[2], warp.glow());
                    } else {
                        compositeBuilder.putVec4(0, 0, 0, 0);
                    }
                } else {
                    compositeBuilder
                            .putVec4(0, 0, 0, 0)
                            .putVec4(0, 0, 0, 0)
                            .putVec4(0, 0, 0, 0)
                            .putVec4(0, 0, 0, 0);
                }
            }
            for (int i = 0; i < MAX_CRACKS; i++) {
				// Five vec4s per crack; unused slots are zeroed.
                if (i < CRACKS.size()) {
                    // col and hot are read unconditionally, so each must hold at least three
                    // floats; otherwise the exception disables the batch.
                    Crack mark = CRACKS.get(i);
                    compositeBuilder.putVec4(
                            (float)
							(mark.at().x - cam.x),
                            (float) (mark.at().y - cam.y),
                            (float) (mark.at().z - cam.z),
                            mark.rad());
                    compositeBuilder.putVec4(mark.seed(), mark.rays(), mark.len(), mark.w());
                    compositeBuilder.putVec4(mark.glow(), mark.crater(), mark.bowl(), 0);
                    compositeBuilder.putVec4(mark.col()[0], mark.col()[1], mark.col()[2], mark.c());
                    compositeBuilder.putVec4(mark.hot()[0], mark.hot()[1], mark.hot()[2], mark.s());
                } else {
                    for (int s = 0; s < 5; s++) compositeBuilder.putVec4(0, 0, 0, 0);
                }
            }
            // One write covers the whole composite block for this frame.
            encoder.writeToBuffer(compositeUniform.slice(), compositeBuilder.get());
        }

        GpuSampler linear = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        GpuSampler nearest =
                RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        GpuSampler repeat = RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR);
        // Opening and closing this pass only clears fx to transparent black before any cube or
        // element draws.
        RenderPassDescriptor clear = RenderPassDescriptor.create(() -> "BleachCraft trial VFX clear")
                .withColorAttachment(
                        fxView, Optional.of(new Vector4f(0, 0, 0, 0)))
                .withRenderArea(new RenderPass.RenderArea(0, 0, width, height));
        RenderPass ignored = encoder.createRenderPass(clear);
        if (ignored != null) {
            ignored.close();
        }

        // Glow cubes come first, element volumes layer over them, and light cubes are added last.
        cubePass(encoder, "glow", TRIAL_GLOW, glowDraw, depthView, cubeTransform, projection, cubeView, width, height);
        for (int index = 0; index < drawn.size(); index++) {
            // Captured per element for the pass lambda.
			GpuBuffer uniform = volUniforms[index];
            Element element = drawn.get(index);
            // One full-screen pass per element, so later elements blend over earlier ones in
            // sorted order.
            screenPass(
                    encoder,
                    "element " + element.kind,
                    VOLUME.get(element.kind),
                    fxView,
                    pass -> {
                        pass.bindTexture(
                                "NoiseSampler",
                                noise,
                                repeat);
                        pass.bindTexture("DepthSampler", depthView, nearest);
                        pass.setUniform("TrialFx", uniform);
                    });
        }
        cubePass(encoder, "light", TRIAL_ADD, lightDraw, depthView, cubeTransform, projection, cubeView, width, height);

        // For 1920×1080 the levels are 960×540, 480×270, 240×135, 120×67 and 60×33. Each level is
        // produced into ping 0, blurred horizontally into ping 1, then vertically back into ping
        // 0. The next level downsamples that blurred result.
        for (int lvl = 0; lvl < TrialFxBatch.LEVELS; lvl++) {
            // A per-iteration copy the lambdas can capture.
            int levelIndex = lvl;
            if (lvl == 0) {
                screenPass(encoder, "bright", BRIGHT, levelView[0][0], pass -> {
                    pass.bindTexture("InSampler", fxView, linear);
                    pass.setUniform("TrialBright", brightUniform);
                });
            } else {
                screenPass(encoder, "down", DOWN, levelView[lvl][0], pass -> {
                    pass.bindTexture("InSampler", levelView[levelIndex - 1][0], linear);
                });
            }
            screenPass(encoder, "blur h", BLUR_PASS, levelView[lvl][1], pass -> {
                pass.bindTexture("InSampler", levelView[levelIndex][0], linear);
                pass.setUniform("ExplodeBlur", blurUniforms[levelIndex][0]);
            });
            screenPass(encoder, "blur v", BLUR_PASS, levelView[lvl][0], pass -> {
                pass.bindTexture("InSampler", levelView[levelIndex][1], linear);
                pass.setUniform("ExplodeBlur", blurUniforms[levelIndex][1]);
            });
        }
        // Fills scene from the current main colour before the composite overwrites the destination
        // it reads.
        SceneColorCopy.copy(encoder, source, destination, scene, sceneView);
		// The composite replaces every destination pixel, since the screen pipeline has no
		// blending.
		screenPass(encoder, "composite", COMPOSITE, destination, pass -> {
            pass.bindTexture("SceneSampler", sceneView, linear);
            pass.bindTexture("Fx", fxView, nearest);
            pass.bindTexture("Bloom0", levelView[0][0], linear);
            pass.bindTexture("Bloom1", levelView[1][0], linear);
            pass.bindTexture("Bloom2", levelView[2][0], linear);
            pass.bindTexture("Bloom3", levelView[3][0], linear);
            pass.bindTexture("Bloom4", levelView[4][0], linear);
            pass.bindTexture("NoiseSampler", noise, repeat);
            pass.bindTexture("DepthSampler", depthView, nearest);
            pass.setUniform("TrialComposite", compositeUniform);
        });
	}

	/** Projects a world position to screen space: {x, y}, the focal scale P[1][1]/(2·distance) and the view distance, or null behind the camera. */
	private static float[] onScreen(CameraRenderState camera, Vec3 at) {
		// A null point, such as an unset flash, projects to nothing.
		if (at == null) { return null; }
        Vec3 from =
                camera.pos;
		Vector3f view =
                new Vector3f(
                        (float) (at.x - from.x), (float) (at.y - from.y), (float) (at.z - from.z));
        // The conjugated orientation turns the world offset into view space.
        new Quaternionf(camera.orientation).conjugate().transform(view);
        Vector4f clip =
                new Matrix4f(camera.projectionMatrix).transform(new Vector4f(view, 1));
		// A w at or under 1e-4 means the point is behind or at the camera.
		if (clip.w <= 1.0e-4f) { return null; }
		float distance = -view.z; // view space looks down -z
		// Maps NDC -1..1 to 0..1, so an NDC x of -0.5 gives 0.25. Y is not flipped.
		return new float[] { clip.x / clip.w * 0.5f + 0.5f, clip.y / clip.w * 0.5f + 0.5f,
				camera.projectionMatrix.m11() / (2 * Math.max(distance, 1e-3f)), distance };
    }

    private static void precompile(GpuDevice device) {
		// Set first, so a failing pipeline throws once and is not retried.
		checked = true;

        List<RenderPipeline> all = new ArrayList<>(VOLUME.values());
		all.addAll(List.of(BRIGHT, DOWN, BLUR_PASS, COMPOSITE, TRIAL_GLOW, TRIAL_ADD));
		for (RenderPipeline pipeline : all) {
			// The first invalid pipeline throws, and render's catch then disables the batch.
			if (!device.precompilePipeline(pipeline).isValid()) {
				throw new IllegalStateException("pipeline " + pipeline.getLocation() + " did not compile");
			}
		}
    }

    /** A cube pass onto the fx target. Depth is tested but not written. */
	private static void cubePass(CommandEncoder encoder, String label, RenderPipeline pipeline,
            StagedVertexBuffer.ExecuteInfo draw, GpuTextureView depthView, GpuBufferSlice cubeTransform,
            GpuBufferSlice projection, GpuTextureView cubeView, int width, int height) {
        // Null when the projection buffer was missing for this frame.
        if (draw == null) { return; }
        RenderPassDescriptor pass = RenderPassDescriptor.create(() -> "BleachCraft trial VFX " + label)
                .withColorAttachment(fxView)
                .withDepthAttachment(depthView)
                .withRenderArea(new RenderPass.RenderArea(0, 0, width, height));
        try (RenderPass render = encoder.createRenderPass(pass)) {
            render.setPipeline(pipeline);
            RenderSystem.bindDefaultUniforms(render);
            render.setUniform("DynamicTransforms", cubeTransform);
            render.setUniform("Projection", projection);
            render.bindTexture(
                    "Sampler0", cubeView, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            render.setVertexBuffer(0, draw.vertexBuffer().slice());
            render.setIndexBuffer(
                    draw.indexBuffer(), draw.indexType());
            // One instance, drawing the index range this draw staged.
            render.drawIndexed(
                    draw.indexCount(), 1, draw.firstIndex(), draw.baseVertex(), 0);
        }
	}

	/**
	 * The render area equals the output size, so bloom passes cover their smaller levels. Three
	 * vertices are drawn with no vertex buffer bound.
	 */
	private static void screenPass(CommandEncoder encoder, String label, RenderPipeline pipeline,
			GpuTextureView output, Consumer<RenderPass> inputs) {
        RenderPassDescriptor pass = RenderPassDescriptor.create(() -> "BleachCraft trial VFX " + label)
                .withColorAttachment(output)
                .withRenderArea(new RenderPass.RenderArea(0, 0, output.getWidth(0), output.getHeight(0)));
        try (RenderPass render = encoder.createRenderPass(pass)) {
            render.setPipeline(pipeline);
            inputs.accept(render);
            render.draw(3, 1, 0, 0);
        }
    }

    private static void ensureTargets(GpuDevice device, int width, int height) {
		// Reuses existing targets only when fx is still open and the size matches.
		if (fx != null && !fx.isClosed() && TrialFxBatch.width == width && TrialFxBatch.height == height) { return; }

        // Frees everything first, including the staged uniforms, so nothing of the old size leaks.
        closeTargets();
        blurUniformsDirty = true;
        TrialFxBatch.width = width;
        TrialFxBatch.height = height;
		// Bloom levels share this usage, since they are both drawn into and sampled.
		int usage = GpuTexture.USAGE_RENDER_ATTACHMENT | GpuTexture.USAGE_TEXTURE_BINDING;
        fx = device.createTexture(() -> "BleachCraft trial VFX", usage, GpuFormat.RGBA16_FLOAT, width, height, 1, 1);
		fxView = device.createTextureView(fx);
		scene = device.createTexture(
                () -> "BleachCraft trial VFX scene copy",
                GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_RENDER_ATTACHMENT,
                GpuFormat.RGBA8_UNORM,
                width,
                height,
                1,
                1);
        sceneView = device.createTextureView(scene);
        int levelWidth = width;
        int levelHeight = height;
        for (int lvl = 0; lvl < TrialFxBatch.LEVELS; lvl++) {
			// Halving happens before the first level, so level 0 is half size; the floor of 1
			// keeps tiny frames valid.
			levelWidth = Math.max(1, levelWidth / 2);
			levelHeight = Math.max(1, levelHeight / 2);
			for (int ping = 0; ping < 2; ping++) {
				level[lvl][ping] = device.createTexture(() -> "BleachCraft trial VFX bloom", usage,
						GpuFormat.RGBA16_FLOAT, levelWidth, levelHeight, 1, 1);
                levelView[lvl][ping] = device.createTextureView(level[lvl][ping]);
                blurUniforms[lvl][ping] = device.createBuffer(() -> "BleachCraft trial VFX blur",
                        GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, BLUR_SIZE);
            }
        }
        // Element uniform buffers are rebuilt with the targets, even though their size does not
        // depend on the frame.
        for (int i = 0; i < MAX_ELEMENTS; i++) {
            volUniforms[i] = device.createBuffer(() -> "BleachCraft trial VFX element",
                    GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, VOL_SIZE);
        }
        brightUniform = device.createBuffer(
                () -> "BleachCraft trial VFX bright",
                GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST,
                BRIGHT_SIZE);
        compositeUniform = device.createBuffer(
                () -> "BleachCraft trial VFX composite",
                GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST,
                COMPOSITE_SIZE);
    }

	/**
	 * Views close before their textures. Every slot is nulled so ensureTargets and later closes
	 * see nothing left.
	 */
	private static void closeTargets() {
        closeView(fxView);
        closeTexture(fx);
        closeView(sceneView);
        closeTexture(scene);
		fx = scene = null;
		fxView = sceneView = null;
        for (int lvl = 0; lvl < TrialFxBatch.LEVELS; lvl++) {
			for (int ping = 0; ping < 2; ping++) {
                closeView(levelView[lvl][ping]);
                closeTexture(level[lvl][ping]);
				levelView[lvl][ping] = null;
                level[lvl][ping] = null;
                closeBuffer(blurUniforms[lvl][ping]);
                blurUniforms[lvl][ping] = null;
            }
        }
        for (int i = 0; i < MAX_ELEMENTS; i++) {
            closeBuffer(volUniforms[i]);
			volUniforms[i] = null;
        }
        closeBuffer(brightUniform);
        closeBuffer(compositeUniform);
		compositeUniform = brightUniform = null;
		// Zeroing forces the next ensureTargets to rebuild.
		height = width = 0;
    }

    /** Releases every GPU resource the batch holds. */
	static void close() {
        // Also used by render's failure path; the close helpers skip nulls and already-closed
        // objects, so repeat calls are harmless.
        closeTargets();
        if (staged != null) { staged.close(); }
        staged = null;
        TrialFxNoise.close();
    }

    private static void closeView(GpuTextureView view) {
        if (view != null && !view.isClosed()) {
            view.close();
        }
    }

    private static void closeTexture(GpuTexture texture) {
        if (texture != null && !texture.isClosed()) {
            texture.close();
        }
    }

    private static void closeBuffer(GpuBuffer buffer) {
		if (buffer != null && !buffer.isClosed()) { buffer.close(); }
    }

    /**
     * Every screen pipeline shares the full-screen vertex shader and differs in fragment shader,
     * layout and output format.
     */
    private static RenderPipeline screen(
            String name, String fragment, BindGroupLayout layout, GpuFormat format) {
		return RenderPipeline.builder()
                .withLocation(id("pipeline/" + name))
                .withVertexShader(id("core/explode_screen"))
                .withFragmentShader(id("core/" + fragment))
                .withBindGroupLayout(layout)
                .withColorTargetState(new ColorTargetState(Optional.empty(), format, 15))
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withCull(false)
                .build();
    }

    /** A cube pipeline onto the fx target. */
	private static RenderPipeline cubes(String name, String mode, BlendFunction blend) {
		// Cubes use particle-format quads sampled through Sampler0, with the define selecting glow
		// or light shading.
		return RenderPipeline.builder()
                .withLocation(id("pipeline/" + name))
                .withVertexShader(id("core/explode_vfx"))
                .withFragmentShader(id("core/explode_vfx"))
                .withShaderDefine(mode)
                .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                .withColorTargetState(new ColorTargetState(Optional.of(blend), GpuFormat.RGBA16_FLOAT, 15))
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withCull(false)
                .build();
    }

	/**
	 * Every pipeline and shader path is resolved in the bleachcraft namespace.
	 */
	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}
}
