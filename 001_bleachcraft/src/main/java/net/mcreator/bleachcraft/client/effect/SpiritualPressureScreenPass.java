/*
 * Draws a full-screen post effect in two stages that share static state. afterLevel, registered
 * once at lowest priority on the NeoForge bus, writes the uniforms and draws three things: linear
 * depth, a half-size field that reads last frame's field, and a two-pass quarter-size blur.
 * afterLevelAndHand, called later in the frame, composites these onto the main colour target or
 * replays a held frame. prepared and preparedFrame hand the work from the first stage to the
 * second, so each prepare is composited at most once. A runtime or linkage failure in either stage
 * calls fail, which turns the effect off for the session.
 */
package net.mcreator.bleachcraft.client.effect;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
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

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.render.IdleTargetFree;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraMaterials;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryStack;

/**
 * The Spiritual Pressure screen effect.
 *
 * <p>After the level renders: linearise the depth buffer, advance a half-size field against its
 * previous frame, and blur it twice at quarter size into a glow. After the hand: composite the
 * scene, depth, field and glow onto the main target; when the look sets a hold time the composited
 * frame is kept and replayed while the newest pulse is younger than that hold.</p>
 */
public final class SpiritualPressureScreenPass {
	/**
	 * Guards register so the listener is added only once.
	 */
	private static boolean registered;
	/** Set after a failure in a GPU stage: the screen effect stays off for the rest of the session. */
	private static boolean disabled;
	/**
	 * Set before the pipelines are checked, so precompile runs at most once per session even when
	 * it throws.
	 */
	private static boolean checked;

	/**
	 * Size of the full-size targets, or zero after closeTargets; afterLevelAndHand skips
	 * compositing when the main target no longer matches it.
	 */
	private static int width, height;
	/**
	 * Generation of the last prepared frame; a different value clears the field and glow history.
	 */
	private static int generation = Integer.MIN_VALUE;
	/**
	 * lin is full-size linear depth, fieldA and fieldB a half-size ping-pong pair, glowA and glowB
	 * the quarter-size blur pair, scene a copy of the colour target and held the kept composite;
	 * held has no view because it is only copied to and from.
	 */
	private static GpuTexture lin, fieldA, fieldB, glowA, glowB, scene, held;
	private static GpuTextureView linView, fieldAView, fieldBView, glowAView, glowBView, sceneView;
	private static GpuBuffer depthUniform, mainUniform, blurH, blurV;
	/**
	 * Set only when prepare succeeds and cleared by both stages, so afterLevelAndHand never
	 * composites a stale prepare.
	 */
	private static boolean prepared;
	/**
	 * True only while held contains a composite made at the current size and generation with a
	 * positive hold.
	 */
	private static boolean heldValid;
	/**
	 * Receives idle() with closeTargets on frames with nothing visible and active() otherwise.
	 */
	private static final IdleTargetFree IDLE = new IdleTargetFree();
	/**
	 * Zero means there is no previous frame, which gives a dt of 0.
	 */
	private static long lastNanos;
	private static int frameCount;
	/**
	 * Frame whose uniforms were written; the composite reads its hold, pulses and intensity
	 * instead of fetching a new frame.
	 */
	private static SpiritualPressureEffectClient.Frame preparedFrame;
	private static float lastIntensity;
	private static float lastTime;

	/** DepthSampler + DepthUniform (invProj, (pack, zeroToOne, far, 0)). */
	private static final BindGroupLayout DEPTH_LAYOUT = BindGroupLayout.builder()
			.withSampler("DepthSampler")
			.withUniform("SpiritualPressureDepth", UniformType.UNIFORM_BUFFER)
			.build();
	/** SceneSampler + LinSampler (linear depth) + PrevSampler (previous field) + Pressure. */
	private static final BindGroupLayout FIELD_LAYOUT = BindGroupLayout.builder()
			.withSampler("SceneSampler")
			.withSampler("LinSampler")
			.withSampler("PrevSampler")
			.withUniform("SpiritualPressure", UniformType.UNIFORM_BUFFER)
			.build();
	/** SrcSampler + BlurUniform (blur step direction). */
	private static final BindGroupLayout BLUR_LAYOUT = BindGroupLayout.builder()
			.withSampler("SrcSampler")
			.withUniform("SpiritualPressureBlur", UniformType.UNIFORM_BUFFER)
			.build();
	/** SceneSampler + LinSampler + FieldSampler + GlowSampler + Pressure. */
	private static final BindGroupLayout COMPOSITE_LAYOUT = BindGroupLayout.builder()
			.withSampler("SceneSampler")
			.withSampler("LinSampler")
			.withSampler("FieldSampler")
			.withSampler("GlowSampler")
			.withUniform("SpiritualPressure", UniformType.UNIFORM_BUFFER)
			.build();

	/**
	 * The output format of each pipeline matches the texture it writes: R32 for lin, RGBA16 for
	 * the field and glow, and RGBA8 for the main target.
	 */
	static final RenderPipeline DEPTH = pipeline("spiritual_pressure_depth", DEPTH_LAYOUT, GpuFormat.R32_FLOAT);
	static final RenderPipeline FIELD = pipeline("spiritual_pressure_field", FIELD_LAYOUT, GpuFormat.RGBA16_FLOAT);
	static final RenderPipeline BLUR = pipeline("spiritual_pressure_blur", BLUR_LAYOUT, GpuFormat.RGBA16_FLOAT);
	static final RenderPipeline COMPOSITE = pipeline("spiritual_pressure_composite", COMPOSITE_LAYOUT, GpuFormat.RGBA8_UNORM);

	/**
	 * std140 sizes: 64 + 16 = 80 bytes for depth and 16 for blur; MAIN_SIZE is 4 × 64 + 21 × 16 =
	 * 592, which must match the 21 putVec4 calls in mainUniforms.
	 */
	private static final int DEPTH_SIZE = new Std140SizeCalculator().putMat4f().putVec4().get();
	private static final int BLUR_SIZE = new Std140SizeCalculator().putVec4().get();
	/** Four matrices followed by 21 vec4s. */
	private static final int MAIN_SIZE;
	static {
		var c = new Std140SizeCalculator().putMat4f().putMat4f().putMat4f().putMat4f();
		for (int i = 0; i < 21; i++) c.putVec4();
		MAIN_SIZE = c.get();
	}

	/** Palette colours: core, grey and dust. */
	static final int CORE = 0xF6F4FF;
	static final int GREY = 0x6C6A72;
	static final int DUST = 0x9A9184;

	/** At or below this intensity the frame does no GPU work. */
	static final float MIN_VISIBLE_INTENSITY = 0.01f;

	private SpiritualPressureScreenPass() {}

	/**
	 * Idempotent; only the first call adds the listener.
	 */
	static void register() {
		if (registered) return;
		registered = true;
		NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, SpiritualPressureScreenPass::afterLevel);
	}

	/**
	 * Returns false for the rest of the session once fail has run.
	 */
	public static boolean enabled() { return !disabled; }

	/** Last composited values, for debugging: {intensity, seconds}. */
	public static float[] debugValues() { return new float[] { lastIntensity, lastTime }; }

	private static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
		// Cleared first, so any early return leaves nothing for the composite to draw.
		prepared = false;
		if (disabled) {
			return;
		}
		var mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null) return;
		float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		var frame = SpiritualPressureEffectClient.frame(partial);
		// A null frame or an intensity of 0.01 or less also drops the held frame, so a later
		// pressure cannot replay it.
		if (frame == null || frame.intensity() <= MIN_VISIBLE_INTENSITY) {
			heldValid = false;
			// Nothing visible: the idle tracker frees the targets.
			IDLE.idle(SpiritualPressureScreenPass::closeTargets);
			return;
		}
		IDLE.active();
		// Nothing is prepared during a senbonzakura shadow pass.
		if (SenbonzakuraMaterials.renderingShadowPass()) {
			return;
		}
		try {
			// A pipeline that fails to compile throws here and is caught below, so the effect is
			// disabled before any target is allocated.
			if (!checked) precompile(RenderSystem.getDevice());
			prepared = prepare(mc, frame, event.getLevelRenderState().cameraRenderState);
			if (prepared) preparedFrame = frame;
		} catch (RuntimeException | LinkageError failure) {
			fail(failure);
		}
	}

	/**
	 * Returns false without drawing when the main target lacks a colour texture, colour view or
	 * depth view, is not RGBA8, or has zero size.
	 */
	private static boolean prepare(Minecraft mc, SpiritualPressureEffectClient.Frame f, CameraRenderState camera) {
		var target = mc.gameRenderer.mainRenderTarget();
		var color = target.getColorTexture();
		var colorView = target.getColorTextureView();
		var depthView = target.getDepthTextureView();
		// RGBA8 is required because the scene and held copies are RGBA8 and COMPOSITE writes
		// RGBA8.
		if (color == null || colorView == null || depthView == null || color.getFormat() != GpuFormat.RGBA8_UNORM) {
			return false;
		}
		var device = RenderSystem.getDevice();
		int w = color.getWidth(0), h = color.getHeight(0);
		if (w <= 0 || h <= 0) return false;
		boolean fresh = ensureTargets(device, w, h);
		var encoder = device.createCommandEncoder();
		// Recreated targets and a new generation both start from cleared history, and heldValid is
		// dropped so no earlier frame is replayed.
		if (fresh || f.generation() != generation) {
			generation = f.generation();
			heldValid = false;
			// A new pressure must not inherit the last one's field or glow.
			for (var view : new GpuTextureView[] { fieldAView, fieldBView, glowAView, glowBView }) {
				clear(encoder, view);
			}
		}

		long now = System.nanoTime();
		// For example, the first frame gives 0, a 16.7 ms frame gives 0.0167, a 2-second stall is
		// clamped to 0.1, and a backwards clock is clamped to 0.
		float dt = lastNanos == 0 ? 0.0f : Math.min(0.1f, Math.max(0.0f, (now - lastNanos) / 1e9f));
		lastNanos = now;
		// Cycles through 0..996, so the value frameCount * 0.137 in the uniforms stays between 0
		// and about 136.5.
		frameCount = (frameCount + 1) % 997;

		// The camera's matrices are copied before invert, which works in place; translation is
		// handled separately by subtracting cam from the source.
		var proj = new Matrix4f(camera.projectionMatrix);
		var invProj = new Matrix4f(proj).invert();
		var camRot = new Matrix4f().rotation(camera.orientation);
		var viewRot = new Matrix4f(camRot).invert();
		Vec3 cam = camera.pos;

		try (var stack = MemoryStack.stackPush()) {
			boolean pack = SenbonzakuraMaterials.shaderPackInUse();
			boolean zeroToOne = device.getDeviceInfo().isZZeroToOne();
			// The vec4 carries the shader-pack flag, the zero-to-one depth flag and the far plane.
			encoder.writeToBuffer(depthUniform.slice(),
					Std140Builder.onStack(stack, DEPTH_SIZE).putMat4f(invProj)
							.putVec4(pack ? 1f : 0f, zeroToOne ? 1f : 0f, camera.depthFar, 0f).get());
			encoder.writeToBuffer(mainUniform.slice(),
					mainUniforms(stack, f, w, h, dt, proj, invProj, camRot, viewRot, cam));
			// The step is 4 full-size texels; at w = 1920 that is about 0.00208 in UV, which is
			// one texel of the 480-wide glow.
			encoder.writeToBuffer(blurH.slice(),
					Std140Builder.onStack(stack, BLUR_SIZE).putVec4(4f / w, 0f, 0f, 0f).get());
			encoder.writeToBuffer(blurV.slice(),
					Std140Builder.onStack(stack, BLUR_SIZE).putVec4(0f, 4f / h, 0f, 0f).get());
		}
		// Depth and linear depth are read with nearest filtering, so their values are not
		// interpolated; colour and field use linear filtering.
		GpuSampler linear = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
		GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);

		// 1. Linear depth.
		try (var pass = encoder.createRenderPass(descriptor("depth", linView, w, h))) {
			pass.setPipeline(DEPTH);
			pass.bindTexture("DepthSampler", depthView, nearest);
			pass.setUniform("SpiritualPressureDepth", depthUniform);
			pass.draw(3, 1, 0, 0);
		}

		// 2. The half-size field, read against the previous field.
		int hw = fieldA.getWidth(0), hh = fieldA.getHeight(0);
		try (var pass = encoder.createRenderPass(descriptor("field", fieldBView, hw, hh))) {
			pass.setPipeline(FIELD);
			pass.bindTexture("SceneSampler", colorView, linear);
			pass.bindTexture("LinSampler", linView, nearest);
			// The shader reads the previous field from fieldA and writes fieldB, so no texture is
			// read and written in the same pass.
			pass.bindTexture("PrevSampler", fieldAView, linear);
			pass.setUniform("SpiritualPressure", mainUniform);
			pass.draw(3, 1, 0, 0);
		}
		// Ping-pong: the written field becomes the current one and the next frame's history.
		GpuTexture t = fieldA; fieldA = fieldB; fieldB = t;
		GpuTextureView tv = fieldAView; fieldAView = fieldBView; fieldBView = tv;

		// 3. The glow blur, separable, at quarter size.
		int qw = glowA.getWidth(0), qh = glowA.getHeight(0);
		try (var pass = encoder.createRenderPass(descriptor("glow h", glowAView, qw, qh))) {
			pass.setPipeline(BLUR);
			// After the swap, fieldAView is the field written just now.
			pass.bindTexture("SrcSampler", fieldAView, linear);
			pass.setUniform("SpiritualPressureBlur", blurH);
			pass.draw(3, 1, 0, 0);
		}
		// The vertical pass reads the horizontal result; glowB holds the final glow that the
		// composite samples.
		try (var pass = encoder.createRenderPass(descriptor("glow v", glowBView, qw, qh))) {
			pass.setPipeline(BLUR);
			pass.bindTexture("SrcSampler", glowAView, linear);
			pass.setUniform("SpiritualPressureBlur", blurV);
			pass.draw(3, 1, 0, 0);
		}
		return true;
	}

	/**
	 * The order of the put calls is the uniform layout, so it must match the shader block and
	 * MAIN_SIZE.
	 */
	private static ByteBuffer mainUniforms(MemoryStack stack, SpiritualPressureEffectClient.Frame f,
			int w, int h, float dt, Matrix4f proj, Matrix4f invProj, Matrix4f camRot, Matrix4f viewRot, Vec3 cam) {
		SpiritualPressureLook l = f.look();
		float s = f.strength();
		boolean srcOn = f.source() != null;
		float rx = 0, ry = 0, rz = 0, su = 0.5f, sv = 0.5f;
		if (srcOn) {
			Vec3 rel = f.source().subtract(cam);
			rx = (float) rel.x; ry = (float) rel.y; rz = (float) rel.z;
			// The source's position on screen.
			Vector4f v = viewRot.transform(new Vector4f(rx, ry, rz, 1f));
			// A view-space z below -0.05 means the source is in front of the camera; for example,
			// a source dead ahead projects to x = 0, so su = 0.5.
			if (v.z < -0.05f) {
				Vector4f c = proj.transform(new Vector4f(v));
				su = c.x / c.w * 0.5f + 0.5f;
				sv = c.y / c.w * 0.5f + 0.5f;
			} else {
				// Behind or beside the camera: placed off-screen along its lateral direction,
				// straight down when it lies exactly behind.
				float len = (float) Math.sqrt(v.x * v.x + v.y * v.y);
				float dx = len < 0.001f ? 0f : v.x / len;
				float dy = len < 0.001f ? -1f : v.y / len;
				su = 0.5f + dx * 2f;
				sv = 0.5f + dy * 2f;
			}
		}
		// At most four pulses are uploaded and extra ones are ignored; unused slots keep age -1
		// and amplitude 0.
		float[] ages = { -1, -1, -1, -1 };
		float[] amps = new float[4];
		List<SpiritualPressureEffectClient.Pulse> pulses = f.pulses();
		for (int i = 0; i < Math.min(4, pulses.size()); i++) {
			ages[i] = pulses.get(i).age();
			// Each amplitude is scaled by look value 5 and by the frame strength.
			amps[i] = pulses.get(i).amp() * l.get(5) * s;
		}
		var b = Std140Builder.onStack(stack, MAIN_SIZE);
		b.putMat4f(invProj).putMat4f(proj).putMat4f(camRot).putMat4f(viewRot);
		// At 1920×1080 this gives texel sizes 1/1920 and 1/1080 and an aspect ratio of about
		// 1.778.
		b.putVec4(1f / w, 1f / h, (float) w / h, f.intensity());
		b.putVec4(f.seconds(), dt, f.pulseNow(), f.impulse());
		b.putVec4(rx, ry, rz, srcOn ? 1f : 0f);
		b.putVec4(su, sv, l.get(2), l.get(3));
		b.putVec4(l.get(1), l.get(6), l.get(7), f.swell());
		b.putVec4(ages[0], ages[1], ages[2], ages[3]);
		b.putVec4(amps[0], amps[1], amps[2], amps[3]);
		// 2/w and 2/h are the half-size field's texel size when the width and height are even.
		b.putVec4(2f / w, 2f / h, l.get(38), l.get(41));
		b.putVec4(l.get(42), l.get(43), l.get(44), l.get(45));
		b.putVec4(l.get(46), l.get(55), l.get(56), l.get(39));
		b.putVec4(l.get(40), 0f, 0f, frameCount * 0.137f);
		b.putVec4(r(f.tint()), g(f.tint()), bl(f.tint()), l.get(4));
		b.putVec4(r(CORE), g(CORE), bl(CORE), l.get(33));
		b.putVec4(r(DUST), g(DUST), bl(DUST), l.get(34));
		b.putVec4(r(GREY), g(GREY), bl(GREY), l.get(35));
		b.putVec4(l.get(36), l.get(23), l.get(37), l.get(51));
		// The last component is 1 only when look value 55 is positive.
		b.putVec4(l.get(52), l.get(53), l.get(54), l.get(55) > 0f ? 1f : 0f);
		b.putVec4(l.get(47), l.get(48), l.get(49), l.get(50));
		b.putVec4(l.get(10), l.get(11), l.get(19), l.get(20));
		b.putVec4(l.get(15), l.get(16), l.get(17), l.get(13));
		b.putVec4(l.get(14), l.get(21), l.get(22), 0f);
		return b.get();
	}

	/** Composites the frame prepared in afterLevel onto the main target. */
	public static void afterLevelAndHand() {
		// Reset first, so debugValues reports 0 intensity on any frame that composites nothing.
		lastIntensity = 0.0f;
		if (disabled || !prepared) {
			return;
		}
		// Cleared before any work, so a second call in the same frame does nothing.
		prepared = false;
		var mc = Minecraft.getInstance();
		var f = preparedFrame;
		try {
			RenderTarget target = mc.gameRenderer.mainRenderTarget();
			var color = target.getColorTexture();
			var colorView = target.getColorTextureView();
			// The targets were sized in prepare; a resize between the stages skips this frame
			// instead of copying mismatched sizes.
			if (color == null || colorView == null || color.getWidth(0) != width || color.getHeight(0) != height) {
				return;
			}
			CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
			// Look value 18 is divided by 60 and compared with pulse ages; for example, 30 gives
			// 0.5.
			float hold = f.look().get(18) / 60.0f;
			// While the newest pulse is younger than the hold time, the held frame replaces the
			// composite.
			if (heldValid && hold > 0f && !f.pulses().isEmpty() && f.pulses().get(0).age() < hold) {
				// A replay skips the composite, so the field and glow drawn this frame go unused.
				encoder.copyTextureToTexture(held, color, 0, 0, 0, 0, 0, width, height);
				lastIntensity = f.intensity();
				lastTime = f.seconds();
				return;
			}
			// The composite writes the colour target, so it reads a copy of the scene.
			encoder.copyTextureToTexture(color, scene, 0, 0, 0, 0, 0, width, height);
			var linear = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
			var nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
			try (var pass = encoder.createRenderPass(descriptor("composite", colorView, width, height))) {
				pass.setPipeline(COMPOSITE);
				pass.bindTexture("SceneSampler", sceneView, linear);
				pass.bindTexture("LinSampler", linView, nearest);
				pass.bindTexture("FieldSampler", fieldAView, linear);
				pass.bindTexture("GlowSampler", glowBView, linear);
				pass.setUniform("SpiritualPressure", mainUniform);
				pass.draw(3, 1, 0, 0);
			}
			// The copy is taken after the composite, so the held frame includes the effect.
			if (hold > 0f) {
				// Keep the composited frame for the hold.
				encoder.copyTextureToTexture(color, held, 0, 0, 0, 0, 0, width, height);
			}
			heldValid = hold > 0f;
			lastIntensity = f.intensity();
			lastTime = f.seconds();
		} catch (RuntimeException | LinkageError failure) {
			fail(failure);
		}
	}

	/**
	 * The pass covers the w×h area starting at the origin of the given view.
	 */
	private static RenderPassDescriptor descriptor(String name, GpuTextureView view, int w, int h) {
		return RenderPassDescriptor.create(() -> "BleachCraft spiritual pressure " + name)
				.withColorAttachment(view)
				.withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
	}

	/** Clears a target to transparent black with an empty pass. */
	private static void clear(CommandEncoder encoder, GpuTextureView view) {
		var d = RenderPassDescriptor.create(() -> "BleachCraft spiritual pressure clear")
				.withColorAttachment(view, Optional.of(new Vector4f(0f, 0f, 0f, 0f)))
				.withRenderArea(new RenderPass.RenderArea(0, 0, view.texture().getWidth(0), view.texture().getHeight(0)));
		RenderPass pass = encoder.createRenderPass(d);
		// Creating and closing the pass is enough to apply the clear colour; a null pass is
		// skipped.
		if (pass != null) pass.close();
	}

	/** Once per session: a pipeline that doesn't compile throws here and disables the effect. */
	private static void precompile(GpuDevice device) {
		checked = true;
		for (var p : new RenderPipeline[] { DEPTH, FIELD, BLUR, COMPOSITE }) {
			if (!device.precompilePipeline(p).isValid()) {
				throw new IllegalStateException("pipeline " + p.getLocation() + " did not compile");
			}
		}
	}

	/** Disables the effect for the session, frees its targets and logs the cause. */
	private static void fail(Throwable failure) {
		disabled = true;
		prepared = false;
		closeTargets();
		BleachcraftMod.LOGGER.warn(
				"Spiritual pressure screen effect disabled for this session (camera and sound carry on): {}",
				failure.toString());
	}

	/** Recreates the full-, half- and quarter-size targets and the uniform buffers when the size
	 *  changes. Returns whether they were recreated. */
	private static boolean ensureTargets(GpuDevice device, int w, int h) {
		// scene is checked alone because all targets are created and closed together.
		if (scene != null && !scene.isClosed() && width == w && height == h) {
			return false;
		}
		// Old targets are freed before new ones are made, so a resize never holds both sets.
		closeTargets();
		width = w; height = h;
		int attach = 12;
		// A shift halves or quarters rounding down, with a minimum of 1; for example, w = 1921
		// gives 960 and 480, and w = 1 gives 1 and 1.
		int hw = Math.max(1, w >> 1), hh = Math.max(1, h >> 1);
		int qw = Math.max(1, w >> 2), qh = Math.max(1, h >> 2);
		lin = device.createTexture(() -> "BleachCraft spiritual pressure distance",
				attach, GpuFormat.R32_FLOAT, w, h, 1, 1);
		fieldA = device.createTexture(() -> "BleachCraft spiritual pressure field A",
				attach, GpuFormat.RGBA16_FLOAT, hw, hh, 1, 1);
		fieldB = device.createTexture(() -> "BleachCraft spiritual pressure field B",
				attach, GpuFormat.RGBA16_FLOAT, hw, hh, 1, 1);
		glowA = device.createTexture(() -> "BleachCraft spiritual pressure glow A",
				attach, GpuFormat.RGBA16_FLOAT, qw, qh, 1, 1);
		glowB = device.createTexture(() -> "BleachCraft spiritual pressure glow B",
				attach, GpuFormat.RGBA16_FLOAT, qw, qh, 1, 1);
		scene = device.createTexture(() -> "BleachCraft spiritual pressure scene",
				5, GpuFormat.RGBA8_UNORM, w, h, 1, 1);
		held = device.createTexture(() -> "BleachCraft spiritual pressure held frame",
				3, GpuFormat.RGBA8_UNORM, w, h, 1, 1);
		linView = device.createTextureView(lin);
		fieldAView = device.createTextureView(fieldA);
		fieldBView = device.createTextureView(fieldB);
		glowAView = device.createTextureView(glowA);
		glowBView = device.createTextureView(glowB);
		sceneView = device.createTextureView(scene);
		// Every uniform buffer is created with the same usage value and sized by its std140
		// constant.
		int u = 136;
		depthUniform = device.createBuffer(() -> "BleachCraft spiritual pressure depth", u, DEPTH_SIZE);
		mainUniform = device.createBuffer(() -> "BleachCraft spiritual pressure", u, MAIN_SIZE);
		blurH = device.createBuffer(() -> "BleachCraft spiritual pressure blur h", u, BLUR_SIZE);
		blurV = device.createBuffer(() -> "BleachCraft spiritual pressure blur v", u, BLUR_SIZE);
		// A new held texture has no content yet, so nothing is replayed until a composite fills
		// it.
		heldValid = false;
		return true;
	}

	/**
	 * The null and isClosed checks let this run with nothing allocated, as it does from the idle
	 * tracker and from fail.
	 */
	private static void closeTargets() {
		for (var view : new GpuTextureView[] { linView, fieldAView, fieldBView, glowAView, glowBView, sceneView }) {
			if (view != null && !view.isClosed()) {
				view.close();
			}
		}
		for (var texture : new GpuTexture[] { lin, fieldA, fieldB, glowA, glowB, scene, held }) {
			if (texture != null && !texture.isClosed()) {
				texture.close();
			}
		}
		for (var buffer : new GpuBuffer[] { depthUniform, mainUniform, blurH, blurV }) {
			if (buffer != null && !buffer.isClosed()) {
				buffer.close();
			}
		}
		// Nulling the fields and zeroing the size makes ensureTargets recreate everything and
		// makes the composite's size check fail until then.
		lin = fieldA = fieldB = glowA = glowB = scene = held = null;
		linView = fieldAView = fieldBView = glowAView = glowBView = sceneView = null;
		depthUniform = mainUniform = blurH = blurV = null;
		width = height = 0;
		heldValid = false;
	}

	/**
	 * Unpacks 0xRRGGBB into 0..1; for CORE, r = 0xF6 / 255 = 246 / 255 ≈ 0.965.
	 */
	private static float r(int rgb) { return ((rgb >> 16) & 0xFF) / 255f; }
	private static float g(int rgb) { return ((rgb >> 8) & 0xFF) / 255f; }
	private static float bl(int rgb) { return (rgb & 0xFF) / 255f; }

	/**
	 * All four pipelines share the core/explode_screen vertex shader, take their fragment shader
	 * and location from name, and use no blending and no culling.
	 */
	private static RenderPipeline pipeline(String name, BindGroupLayout layout, GpuFormat format) {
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
	 * Places the path in the bleachcraft namespace.
	 */
	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}
}
