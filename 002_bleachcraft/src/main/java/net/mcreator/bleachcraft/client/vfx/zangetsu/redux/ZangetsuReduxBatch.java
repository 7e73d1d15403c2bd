/*
 * Renders the redux effect once per frame after the level. afterLevel resets the two vertex
 * streams, records the camera position and basis, runs the client's build step, and copies
 * whatever the streams then hold into a staged vertex buffer as at most two draw ranges. draw
 * writes the blur, bloom and clock uniforms, draws the geometry into the main target and into a
 * separate float glow target, blurs the glow down a three-level pyramid, copies the scene and
 * composites scene plus bloom back into the main target. All state is static and shared by these
 * steps. GPU targets are rebuilt when the size changes, closed directly while the effect is idle,
 * and retired through the lifecycle on release; failures caught in afterLevel go through fail,
 * which stops all further drawing.
 */
package net.mcreator.bleachcraft.client.vfx.zangetsu.redux;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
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

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.render.IdleTargetFree;
import net.mcreator.bleachcraft.client.render.PassLabels;
import net.mcreator.bleachcraft.client.render.SceneColorCopy;
import net.mcreator.bleachcraft.client.render.StaticGpuResourceLifecycle;
import net.mcreator.bleachcraft.client.render.StaticGpuResourceLifecycleClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderBridge;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraMaterials;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryStack;

/**
 * The redux's owned renderer.
 *
 * <p>Each frame the effect and puff vertex streams are built camera-relative, drawn into the
 * main target and into an isolated glow target, then the glow goes through a three-level
 * pyramid bloom and is composited back onto the main target.
 *
 * <p>The first exception anywhere disables the whole redux for the rest of the session.
 */
public final class ZangetsuReduxBatch {
	/** Bloom strength handed to the composite. */
	static final float BLOOM_STRENGTH = 1.1F;
	/** Blur tap offset in pixels, authored for a 720-line target and scaled up with the target height. */
	static final float BLUR_RADIUS = 1.2F;

	/** Material ids, written into the low 16 bits of a vertex's material word. */
	static final int BODY_SHEET = 1;
	static final int BODY_BAND = 2;
	static final int TRAIL = 3;
	static final int AURA = 4;
	static final int SCAR = 5;
	static final int FLAME = 6;
	static final int RING = 7;
	static final int WAKE = 8;
	static final int PILLAR = 9;
	static final int PILLAR_RING = 10;
	static final int PUFF = 11;
	static final int SPARK = 12;
	/**
	 * DARK_BIT is 0x20, above every id listed here (the highest is 12), so it can be OR-ed onto an
	 * id without turning it into a different one.
	 */
	static final int DARK_BIT = 0x20;

	/**
	 * Carries the clock buffer; drawGroup binds timeUniform under this same uniform name, so the
	 * two strings must stay in step.
	 */
	private static final BindGroupLayout REDUX_LAYOUT = BindGroupLayout.builder()
			.withUniform("ZangetsuRedux", UniformType.UNIFORM_BUFFER)
			.build();
	private static final BindGroupLayout SCREEN_IN = BindGroupLayout.builder()
			.withSampler("InSampler")
			.build();
	/**
	 * Used by both blur directions; the uniform holds the tap offset already divided into
	 * texture-space units for one level.
	 */
	private static final BindGroupLayout BLUR = BindGroupLayout.builder()
			.withSampler("InSampler")
			.withUniform("ExplodeBlur", UniformType.UNIFORM_BUFFER)
			.build();
	/**
	 * Sampler and uniform names here must match the bindings made in the composite screen pass at
	 * the end of draw.
	 */
	private static final BindGroupLayout COMPOSITE_LAYOUT = BindGroupLayout.builder()
			.withSampler("SceneSampler")
			.withSampler("Bloom0")
			.withSampler("Bloom1")
			.withSampler("Bloom2")
			.withUniform("ZangetsuReduxBloom", UniformType.UNIFORM_BUFFER)
			.build();

	/**
	 * Base geometry draws into the main RGBA8 target; GLOW shares the same shaders with the GLOW
	 * define and targets the RGBA16_FLOAT glow texture.
	 */
	static final RenderPipeline BASE = geometry("zangetsu_redux_base", false, false);
	/** The smoke puffs' base variant; unlike the other geometry pipelines it writes depth. */
	static final RenderPipeline BASE_PUFF = geometry("zangetsu_redux_base_puff", false, true);
	static final RenderPipeline GLOW = geometry("zangetsu_redux_glow", true, false);
	/**
	 * The downsample and blur pipelines output RGBA16_FLOAT to match the pyramid textures made in
	 * ensureTargets, while COMPOSITE outputs RGBA8_UNORM, the only main-target format afterLevel
	 * accepts.
	 */
	static final RenderPipeline DOWN = screen("zangetsu_redux_bloom_down", "explode_bloom_down", SCREEN_IN,
			GpuFormat.RGBA16_FLOAT);
	static final RenderPipeline BLUR_PASS = screen("zangetsu_redux_bloom_blur", "explode_bloom_blur", BLUR,
			GpuFormat.RGBA16_FLOAT);
	static final RenderPipeline COMPOSITE = screen("zangetsu_redux_bloom_composite", "zangetsu_redux_composite",
			COMPOSITE_LAYOUT, GpuFormat.RGBA8_UNORM);

	/**
	 * Byte size of one std140 vec4; every uniform buffer this class creates holds exactly one vec4
	 * of this size.
	 */
	private static final int VEC4_SIZE = new Std140SizeCalculator().putVec4().get();
	/** Number of bloom pyramid levels. */
	private static final int LEVELS = 3;
	/**
	 * Floats per vertex: position xyz, uv, packed color, packed intensity pair, packed
	 * material/param word, normal xyz; vertex and write index the same offsets 0 through 10.
	 */
	private static final int STRIDE = 11;
	/** Per-frame vertex ceilings. Overflow skips the batch (room returns false before anything is
	 * written), so an incomplete range is never drawn. */
	static final int MAX_VERTICES = 65536 * 4;
	/** The puffs have their own stream and ceiling, so effect traffic cannot starve them. */
	static final int MAX_PUFF_VERTICES = 16384;

	/**
	 * Set once by fail and never cleared in this class, so one failure stops drawing until the
	 * game restarts.
	 */
	private static boolean disabled;
	/**
	 * True once precompile has started; releaseGpuResources clears it so the pipelines are checked
	 * again after a release.
	 */
	private static boolean checked;
	private static final IdleTargetFree IDLE = new IdleTargetFree();
	private static StagedVertexBuffer staged;
	/** Flat vertex streams, STRIDE floats per vertex; room() grows them on demand. */
	private static float[] effects = new float[16384 * STRIDE];
	private static float[] puffs = new float[1024 * STRIDE];
	private static int effectCount;
	private static int puffCount;
	/**
	 * Camera position and basis for the current frame, written in afterLevel before build runs;
	 * vertex subtracts the position so positions are kept relative to the camera.
	 */
	static double camX;
	static double camY;
	static double camZ;
	static float rightX;
	static float rightY;
	static float rightZ;
	static float upX;
	static float upY;
	static float upZ;

	/**
	 * Size the targets were built for; zero means none exist, which forces ensureTargets to
	 * rebuild.
	 */
	private static int width;
	private static int height;
	private static GpuTexture glow;
	private static GpuTexture scene;
	private static GpuTextureView glowView;
	private static GpuTextureView sceneView;
	/** [level][0 = downsample and vertical blur target, 1 = horizontal blur target]; level 0 runs at
	 * half resolution. */
	private static final GpuTexture[][] level = new GpuTexture[LEVELS][2];
	private static final GpuTextureView[][] levelView = new GpuTextureView[LEVELS][2];
	private static final GpuBuffer[][] blurUniforms = new GpuBuffer[LEVELS][2];
	private static GpuBuffer bloomUniform;
	private static GpuBuffer timeUniform;

	private ZangetsuReduxBatch() {
	}

	static boolean enabled() {
		return !disabled;
	}

	/** First failure wins and disables the redux for the rest of the session; requests the
	 * release of this renderer's GPU resources. */
	static void fail(String what, Throwable failure) {
		if (disabled) {
			return;
		}
		disabled = true;
		close();
		BleachcraftMod.LOGGER.warn("Zangetsu Getsuga redux disabled for this session ({}): {}", what, failure.toString());
	}

	/** Whether the stream can take this many more vertices; grows its array when needed. */
	static boolean room(boolean puff, int vertices) {
		int count = puff ? puffCount : effectCount;
		if (count + vertices > (puff ? MAX_PUFF_VERTICES : MAX_VERTICES)) {
			return false;
		}
		float[] data = puff ? puffs : effects;
		if ((count + vertices) * STRIDE <= data.length) {
			return true;
		}
		float[] grown = Arrays.copyOf(data, Math.max(data.length * 2, (count + vertices) * STRIDE));
		if (puff) {
			puffs = grown;
		}
		else {
			effects = grown;
		}
		return true;
	}

	/** Packs one camera-relative vertex into the puff or effect stream. */
	static void vertex(boolean puff, double x, double y, double z, int rgb, double alpha, double u, double v, double i0,
			double i1, int material, int param, float nx, float ny, float nz) {
		float[] data = puff ? puffs : effects;
		int slot;
		if (puff) {
			slot = puffCount++;
		}
		else {
			slot = effectCount++;
		}
		int o = slot * STRIDE;
		// Example: alpha 0.5 rounds 127.5 up to 128, giving a color word 0x80RRGGBB; alpha above 1
		// or below 0 is clamped first.
		int al = (int) Math.round(Math.clamp(alpha, 0.0D, 1.0D) * 255.0D);
		data[o] = (float) (x - camX);
		data[o + 1] = (float) (y - camY);
		data[o + 2] = (float) (z - camZ);
		data[o + 3] = (float) u;
		data[o + 4] = (float) v;
		data[o + 5] = Float.intBitsToFloat((al << 24) | (rgb & 0xFFFFFF));
		// Each intensity is clamped to a signed 16-bit range and masked; i0 = 100, i1 = -1 packs
		// to 0xFFFF0064.
		data[o + 6] = Float.intBitsToFloat(short16(i0) | (short16(i1) << 16));
		data[o + 7] = Float.intBitsToFloat((material & 0xFFFF) | ((param & 0xFFFF) << 16));
		data[o + 8] = nx;
		data[o + 9] = ny;
		data[o + 10] = nz;
	}

	private static int short16(double value) {
		// Clamps to ±32767 before masking, so oversized values saturate instead of wrapping
		// around.
		return ((int) Math.round(Math.clamp(value, -32767.0D, 32767.0D))) & 0xFFFF;
	}

	/** Feeds one stream into the staging builder as ENTITY vertices; the packed intensity and
	 * material words travel in the overlay and light slots. */
	private static int write(VertexConsumer out, float[] data, int count) {
		for (int i = 0; i < count; i++) {
			int o = i * STRIDE;
			out.addVertex(data[o], data[o + 1], data[o + 2], Float.floatToRawIntBits(data[o + 5]), data[o + 3], data[o + 4],
					Float.floatToRawIntBits(data[o + 6]), Float.floatToRawIntBits(data[o + 7]), data[o + 8], data[o + 9],
					data[o + 10]);
		}
		return count;
	}

	static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
		// Cleared both before the early returns and in the finally block, so no path leaves stale
		// counts for the next frame.
		puffCount = 0;
		effectCount = 0;
		if (disabled) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null) {
			return;
		}
		try {
			// Shadow passes are skipped entirely; the counts were already cleared.
			if (SenbonzakuraMaterials.renderingShadowPass()) {
				return;
			}
			if (!ZangetsuReduxClient.active()) {
				// Compile while idle so a broken pipeline disables the redux before any effect draws.
				if (!checked) {
					// precompile sits inside the try, so a pipeline that fails to compile lands in
					// the catch and disables the redux.
					precompile(RenderSystem.getDevice());
				}
				// The idle tracker receives closeTargets, so targets are closed directly here
				// rather than retired through the lifecycle.
				IDLE.idle(ZangetsuReduxBatch::closeTargets);
				return;
			}
			// Marks the renderer active so the idle tracker does not free targets this frame.
			IDLE.active();
			CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
			Vec3 cam = camera.pos;
			camX = cam.x;
			camY = cam.y;
			camZ = cam.z;
			// Camera basis vectors in world space, taken from the camera orientation each frame;
			// stored as package-visible fields beside the position.
			Vector3f right = camera.orientation.transform(new Vector3f(1.0F, 0.0F, 0.0F));
			Vector3f up = camera.orientation.transform(new Vector3f(0.0F, 1.0F, 0.0F));
			rightX = right.x;
			rightY = right.y;
			rightZ = right.z;
			upX = up.x;
			upY = up.y;
			upZ = up.z;
			float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
			double now = minecraft.level.getGameTime() + partial;
			RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
			GpuTexture color = target.getColorTexture();
			GpuTextureView colorView = target.getColorTextureView();
			GpuTextureView depthView = target.getDepthTextureView();
			// The composite pipeline and the scene copy texture are RGBA8_UNORM, so any other
			// main-target format skips drawing instead of mismatching.
			if (color == null || colorView == null || depthView == null
					|| color.getFormat() != GpuFormat.RGBA8_UNORM) {
				return;
			}
			GpuBufferSlice projection = RenderSystem.getProjectionMatrixBuffer();
			if (projection == null) {
				return;
			}
			GpuDevice device = RenderSystem.getDevice();
			// The check flag is cleared when GPU resources are released, so re-verify here too.
			if (!checked) {
				precompile(device);
			}
			if (staged == null) {
				// Created lazily on the first active frame and released by releaseGpuResources.
				staged = new StagedVertexBuffer(() -> "BleachCraft Zangetsu redux", 1 << 16);
			}
			StagedVertexBuffer.Draw puffDraw = null;
			StagedVertexBuffer.Draw effectDraw = null;
			// The bridge scope is closed before draw runs, so it covers only building and staging.
			try (ReiatsuRenderBridge.Scope ignored = ReiatsuRenderBridge.openGeometry()) {
				ZangetsuReduxClient.build(minecraft.level, now, partial);
				// Puffs are appended first so their draw range can be drawn before the effects in
				// the base pass.
				if (puffCount > 0) {
					puffDraw = staged.appendDraw(DefaultVertexFormat.ENTITY, PrimitiveTopology.QUADS);
					write(staged.getVertexBuilder(puffDraw), puffs, puffCount);
				}
				if (effectCount > 0) {
					effectDraw = staged.appendDraw(DefaultVertexFormat.ENTITY, PrimitiveTopology.QUADS);
					write(staged.getVertexBuilder(effectDraw), effects, effectCount);
				}
			}
			// Nothing was built this frame; the finally block still resets the counts.
			if (puffDraw == null && effectDraw == null) {
				return;
			}
			draw(event, now, device, color, colorView, depthView, projection, puffDraw, effectDraw);
		}
		catch (RuntimeException | LinkageError failure) {
			fail("draw", failure);
		}
		finally {
			puffCount = 0;
			effectCount = 0;
		}
	}

	private static void draw(RenderLevelStageEvent.AfterLevel event, double now, GpuDevice device,
			GpuTexture color, GpuTextureView colorView, GpuTextureView depthView, GpuBufferSlice projection,
			StagedVertexBuffer.Draw puffDraw, StagedVertexBuffer.Draw effectDraw) {
		// Width and height of mip level 0 of the main color texture size every full-resolution
		// target.
		int w = color.getWidth(0);
		int h = color.getHeight(0);
		// The upload must precede getExecuteInfo; endFrame in the finally block closes the frame
		// even when a pass throws.
		staged.upload();
		try {
			StagedVertexBuffer.ExecuteInfo puffInfo = puffDraw == null ? null : staged.getExecuteInfo(puffDraw);
			StagedVertexBuffer.ExecuteInfo effectInfo = effectDraw == null ? null : staged.getExecuteInfo(effectDraw);
			if (puffInfo == null && effectInfo == null) {
				return;
			}
			GpuBufferSlice transform = RenderSystem.getDynamicUniforms()
					.writeTransform(new Matrix4f(event.getModelViewMatrix()));
			ensureTargets(device, w, h);
			CommandEncoder encoder = device.createCommandEncoder();
			// Blur taps scale with the target height, authored for 720 lines.
			float radius = BLUR_RADIUS * Math.max(1.0F, h / 720.0F);
			try (MemoryStack stack = MemoryStack.stackPush()) {
				for (int l = 0; l < LEVELS; l++) {
					int lw = levelView[l][0].getWidth(0);
					int lh = levelView[l][0].getHeight(0);
					// Offsets are divided by the level's own size, so a 2.4 pixel radius at a
					// 1280-wide level 0 becomes 2.4 / 1280 in texture space.
					encoder.writeToBuffer(blurUniforms[l][0].slice(),
							Std140Builder.onStack(stack, VEC4_SIZE).putVec4(radius / lw, 0.0F, 0.0F, 0.0F).get());
					encoder.writeToBuffer(blurUniforms[l][1].slice(),
							Std140Builder.onStack(stack, VEC4_SIZE).putVec4(0.0F, radius / lh, 0.0F, 0.0F).get());
				}
				encoder.writeToBuffer(bloomUniform.slice(),
						Std140Builder.onStack(stack, VEC4_SIZE).putVec4(BLOOM_STRENGTH, 0.55F, 0.75F, 1.0F).get());
				// Shader clock: seconds of level game time, wrapped to one hour.
				float seconds = (float) ((now / 20.0D) % 3600.0D);
				encoder.writeToBuffer(timeUniform.slice(),
						Std140Builder.onStack(stack, VEC4_SIZE).putVec4(seconds, 0.0F, 0.0F, 0.0F).get());
			}
			// Pass 1: the base into the main target, puffs first.
			RenderPassDescriptor base = RenderPassDescriptor.create(() -> "BleachCraft Zangetsu redux base")
					.withColorAttachment(colorView)
					.withDepthAttachment(depthView)
					.withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
			try (RenderPass pass = encoder.createRenderPass(base)) {
				// BASE_PUFF writes depth, so the effect geometry drawn next is depth-tested
				// against the puffs.
				drawGroup(pass, BASE_PUFF, transform, projection, puffInfo);
				drawGroup(pass, BASE, transform, projection, effectInfo);
			}
			// Pass 2: the glow isolated in its own cleared target, tested against the scene depth.
			RenderPassDescriptor glowPass = RenderPassDescriptor.create(() -> "BleachCraft Zangetsu redux glow")
					.withColorAttachment(glowView, Optional.of(new Vector4f(0.0F, 0.0F, 0.0F, 0.0F)))
					.withDepthAttachment(depthView)
					.withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
			try (RenderPass pass = encoder.createRenderPass(glowPass)) {
				drawGroup(pass, GLOW, transform, projection, puffInfo);
				drawGroup(pass, GLOW, transform, projection, effectInfo);
			}
			// Pass 3: the pyramid bloom.
			for (int l = 0; l < LEVELS; l++) {
				int lv = l;
				// Level 0 downsamples the glow; each later level downsamples the previous level's
				// blurred result in slot 0.
				GpuTextureView source = l == 0 ? glowView : levelView[l - 1][0];
				screenPass(encoder, PassLabels.DOWN[l], DOWN, levelView[l][0],
						pass -> pass.bindTexture("InSampler", source, linear()));
				// Two horizontal/vertical rounds ping-pong between slots 1 and 0, so every level's
				// final blur lands back in slot 0, which the next level and the composite read.
				for (int k = 0; k < 2; k++) {
					screenPass(encoder, PassLabels.BLUR_H[l], BLUR_PASS, levelView[l][1], pass -> {
						pass.bindTexture("InSampler", levelView[lv][0], linear());
						pass.setUniform("ExplodeBlur", blurUniforms[lv][0]);
					});
					screenPass(encoder, PassLabels.BLUR_V[l], BLUR_PASS, levelView[l][0], pass -> {
						pass.bindTexture("InSampler", levelView[lv][1], linear());
						pass.setUniform("ExplodeBlur", blurUniforms[lv][1]);
					});
				}
			}
			// Pass 4: copy the scene so the composite can sample it while writing the main target.
			SceneColorCopy.copy(encoder, color, colorView, scene, sceneView);
			// Pass 5: composite scene and bloom back into main.
			screenPass(encoder, "composite", COMPOSITE, colorView, pass -> {
				// Nearest sampling reads the full-resolution scene one texel to one pixel; the
				// smaller bloom levels use linear sampling to upscale.
				pass.bindTexture("SceneSampler", sceneView, nearest());
				pass.bindTexture("Bloom0", levelView[0][0], linear());
				pass.bindTexture("Bloom1", levelView[1][0], linear());
				pass.bindTexture("Bloom2", levelView[2][0], linear());
				pass.setUniform("ZangetsuReduxBloom", bloomUniform);
			});
		}
		finally {
			staged.endFrame();
		}
	}

	/** Draws one pipeline's range of the frame's vertex/index buffers. */
	private static void drawGroup(RenderPass pass, RenderPipeline pipeline, GpuBufferSlice transform,
			GpuBufferSlice projection, StagedVertexBuffer.ExecuteInfo info) {
		// Missing ranges are skipped, so either stream may be empty.
		if (info == null) {
			return;
		}
		pass.setPipeline(pipeline);
		// Default uniforms are bound before the redux's own uniforms are set on the same pass.
		RenderSystem.bindDefaultUniforms(pass);
		pass.setUniform("DynamicTransforms", transform);
		pass.setUniform("Projection", projection);
		pass.setUniform("ZangetsuRedux", timeUniform);
		pass.setVertexBuffer(0, info.vertexBuffer().slice());
		pass.setIndexBuffer(info.indexBuffer(), info.indexType());
		// Draws only this range's indices, starting at its first index and offset by its base
		// vertex.
		pass.drawIndexed(info.indexCount(), 1, info.firstIndex(), info.baseVertex(), 0);
	}

	/** Compiles every pipeline the redux draws with; throws if the device refuses one. */
	private static void precompile(GpuDevice device) {
		// Set before compiling, so the check runs only once until releaseGpuResources clears the
		// flag.
		checked = true;
		for (RenderPipeline pipeline : List.of(BASE, BASE_PUFF, GLOW, DOWN, BLUR_PASS, COMPOSITE)) {
			if (!device.precompilePipeline(pipeline).isValid()) {
				throw new IllegalStateException("pipeline " + pipeline.getLocation() + " did not compile");
			}
		}
	}

	private static void screenPass(CommandEncoder encoder, String label, RenderPipeline pipeline,
			GpuTextureView output, Consumer<RenderPass> inputs) {
		// No depth attachment; the render area is the output's full size, so each level pass
		// covers its own smaller texture.
		RenderPassDescriptor descriptor = RenderPassDescriptor.create(() -> "BleachCraft Zangetsu redux bloom " + label)
				.withColorAttachment(output)
				.withRenderArea(
						new RenderPass.RenderArea(0, 0, output.getWidth(0), output.getHeight(0)));
		try (RenderPass pass = encoder.createRenderPass(descriptor)) {
			pass.setPipeline(pipeline);
			inputs.accept(pass);
			// Three vertices with no vertex buffer bound, so the screen vertex shader alone must
			// place them.
			pass.draw(3, 1, 0, 0);
		}
	}

	private static GpuSampler linear() {
		return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
	}

	private static GpuSampler nearest() {
		return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
	}

	/** Rebuilds all targets and uniform buffers when the main target's size changes. */
	private static void ensureTargets(GpuDevice device, int w, int h) {
		// A closed glow texture also forces a rebuild, not just a size change.
		if (glow != null && !glow.isClosed() && width == w && height == h) {
			return;
		}
		// Old targets and buffers are closed before new ones are made, and the new size is
		// recorded.
		closeTargets();
		width = w;
		height = h;
		int usage = 12;
		glow = device.createTexture(() -> "BleachCraft Zangetsu redux glow", usage,
				GpuFormat.RGBA16_FLOAT, w, h, 1, 1);
		glowView = device.createTextureView(glow);
		scene = device.createTexture(() -> "BleachCraft Zangetsu redux scene copy",
				13, GpuFormat.RGBA8_UNORM,
				w, h, 1, 1);
		sceneView = device.createTextureView(scene);
		int lw = w;
		int lh = h;
		for (int l = 0; l < LEVELS; l++) {
			// Halving starts before level 0 is created, which makes level 0 half size. Example:
			// 1919 × 1079 gives 959 × 539, 479 × 269 and 239 × 134; the max keeps tiny targets at
			// least 1 × 1.
			lw = Math.max(1, lw / 2);
			lh = Math.max(1, lh / 2);
			for (int k = 0; k < 2; k++) {
				int fl = l;
				int fk = k;
				level[l][k] = device.createTexture(() -> "BleachCraft Zangetsu redux bloom " + fl + (fk == 0 ? "a" : "b"),
						usage, GpuFormat.RGBA16_FLOAT, lw, lh, 1, 1);
				levelView[l][k] = device.createTextureView(level[l][k]);
				blurUniforms[l][k] = device.createBuffer(() -> "BleachCraft Zangetsu redux blur", 8 | 128,
						VEC4_SIZE);
			}
		}
		bloomUniform = device.createBuffer(() -> "BleachCraft Zangetsu redux bloom", 8 | 128, VEC4_SIZE);
		timeUniform = device.createBuffer(() -> "BleachCraft Zangetsu redux clock", 8 | 128, VEC4_SIZE);
	}

	private static void closeTargets() {
		// Views are closed before their textures, and every field is nulled so ensureTargets sees
		// nothing left to reuse.
		closeView(glowView);
		closeTexture(glow);
		closeView(sceneView);
		closeTexture(scene);
		scene = null;
		glow = null;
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
		if (timeUniform != null && !timeUniform.isClosed()) {
			timeUniform.close();
		}
		timeUniform = null;
		bloomUniform = null;
		// Zeroed size forces the next ensureTargets to rebuild even at the same resolution.
		height = 0;
		width = 0;
	}

	/** Asks the lifecycle client to release the GPU resources. */
	private static void close() {
		// Does not close anything itself; the release is left to the lifecycle client, which
		// reaches releaseGpuResources.
		StaticGpuResourceLifecycleClient.requestRelease();
	}

	static void releaseGpuResources(StaticGpuResourceLifecycle resources) {
		// Each resource is handed to the lifecycle with its own close action instead of being
		// closed here, then its field is nulled so this class no longer uses it. Views are retired
		// before textures.
		if (glowView != null) {
			GpuTextureView owned = glowView;
			resources.retire(owned, "Zangetsu Redux glow view", owned::close);
			glowView = null;
		}
		if (sceneView != null) {
			GpuTextureView owned = sceneView;
			resources.retire(owned, "Zangetsu Redux scene view", owned::close);
			sceneView = null;
		}
		for (int l = 0; l < LEVELS; l++) {
			for (int k = 0; k < 2; k++) {
				if (levelView[l][k] != null) {
					GpuTextureView owned = levelView[l][k];
					resources.retire(owned, "Zangetsu Redux bloom view", owned::close);
					levelView[l][k] = null;
				}
			}
		}
		if (glow != null) {
			GpuTexture owned = glow;
			resources.retire(owned, "Zangetsu Redux glow texture", owned::close);
			glow = null;
		}
		if (scene != null) {
			GpuTexture owned = scene;
			resources.retire(owned, "Zangetsu Redux scene texture", owned::close);
			scene = null;
		}
		for (int l = 0; l < LEVELS; l++) {
			for (int k = 0; k < 2; k++) {
				if (level[l][k] != null) {
					GpuTexture owned = level[l][k];
					resources.retire(owned, "Zangetsu Redux bloom texture", owned::close);
					level[l][k] = null;
				}
				if (blurUniforms[l][k] != null) {
					GpuBuffer owned = blurUniforms[l][k];
					resources.retire(owned, "Zangetsu Redux blur uniform", owned::close);
					blurUniforms[l][k] = null;
				}
			}
		}
		if (bloomUniform != null) {
			GpuBuffer owned = bloomUniform;
			resources.retire(owned, "Zangetsu Redux bloomUniform buffer", owned::close);
			bloomUniform = null;
		}
		if (timeUniform != null) {
			GpuBuffer owned = timeUniform;
			resources.retire(owned, "Zangetsu Redux timeUniform buffer", owned::close);
			timeUniform = null;
		}
		if (staged != null) {
			StagedVertexBuffer owned = staged;
			resources.retire(owned, "Zangetsu Redux staged geometry", owned::close);
			staged = null;
		}
		height = 0;
		width = 0;
		checked = false;
		// Resets the idle tracker and the stream counts, so the next frame starts from an empty
		// state.
		IDLE.active();
		puffCount = 0;
		effectCount = 0;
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

	private static RenderPipeline geometry(String name, boolean glowPass, boolean depthWrite) {
		// Both geometry variants share one shader pair; only the GLOW define, color target and
		// depth write differ.
		RenderPipeline.Builder builder = RenderPipeline.builder(new RenderPipeline.Snippet[0])
				.withLocation(id("pipeline/" + name))
				.withVertexShader(id("core/zangetsu_redux"))
				.withFragmentShader(id("core/zangetsu_redux"));
		if (glowPass) {
			builder = builder.withShaderDefine("GLOW");
		}
		return builder.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
				.withBindGroupLayout(REDUX_LAYOUT)
				// The glow variant writes all channels of a float target; the base writes color only.
				.withColorTargetState(glowPass
						? new ColorTargetState(Optional.empty(), GpuFormat.RGBA16_FLOAT, 15)
						: new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM,
								7))
				.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, depthWrite))
				.withVertexBinding(0, DefaultVertexFormat.ENTITY)
				.withPrimitiveTopology(PrimitiveTopology.QUADS)
				.withCull(false)
				.build();
	}

	private static RenderPipeline screen(String name, String fragment, BindGroupLayout layout, GpuFormat format) {
		// Screen pipelines have no vertex binding or depth state, matching screenPass, which draws
		// without a vertex buffer or depth attachment.
		return RenderPipeline.builder(new RenderPipeline.Snippet[0])
				.withLocation(id("pipeline/" + name))
				.withVertexShader(id("core/explode_screen"))
				.withFragmentShader(id("core/" + fragment))
				.withBindGroupLayout(layout)
				.withColorTargetState(new ColorTargetState(Optional.empty(), format, 15))
				.withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
				.withCull(false)
				.build();
	}

	private static Identifier id(String path) {
		// Every pipeline and shader location lives under the bleachcraft namespace.
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}
}
