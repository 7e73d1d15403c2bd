package net.mcreator.bleachcraft.client.vfx;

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

import java.util.Optional;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.system.MemoryStack;

/**
 * The post-process pass of Los Lobos's Judging. While a judging view is live
 * and the viewer is near enough, the screen greys toward the judged grade,
 * takes on the verdict's form and, during a shatter, shows a frozen capture of
 * the scene. The pass fades out with distance from the judging's origin.
 *
 * <p>A GPU failure disables the pass for the session (flag off, owned targets
 * closed, warning logged).
 *
 * <p>The frozen cut is captured once per cast, only inside the
 * {@link #CUT}..{@link #LASERS_GONE} window, and shown for the shatter that
 * follows.
 */
public final class LosLobosJudgingScreen {
	/**
	 * Distance (blocks) within which the pass is at full strength; it eases to
	 * nothing by {@link #FADE_OUT}.
	 */
	static final double FULL_WITHIN = 13.0;
	static final double FADE_OUT = 15.0;

	/**
	 * The window, in cast-local ticks, in which the frozen cut may be captured.
	 */
	static final double CUT = 62.0;
	static final double LASERS_GONE = 64.0;

	/** The hash seed passed to the shader. */
	static final float SEED = 3.7F;

	/** The painted cut's epicenter: screen center. */
	static final float CENTER_X = 0.5F;

	static final float CENTER_Y = 0.5F;

	private static final BindGroupLayout LAYOUT = BindGroupLayout.builder()
			.withSampler("SceneSampler")
			.withSampler("FrozenSampler")
			.withUniform("LosLobosJudging", UniformType.UNIFORM_BUFFER)
			.build();

	static final RenderPipeline PIPELINE = RenderPipeline.builder(new RenderPipeline.Snippet[0])
			.withLocation(id("pipeline/loslobos_judging_post"))
			.withVertexShader(id("core/explode_screen"))
			.withFragmentShader(id("core/loslobos_judging_post"))
			.withBindGroupLayout(LAYOUT)
			.withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 15))
			.withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
			.withCull(false)
			.build();

	private static final int UNIFORM_SIZE = new Std140SizeCalculator().putVec4().putVec4().putVec4().get();
	private static boolean registered;
	private static boolean disabled;
	private static boolean checked;
	private static int width;
	private static int height;
	private static GpuTexture scene;
	private static GpuTexture frozen;
	private static GpuTextureView sceneView;
	private static GpuTextureView frozenView;
	private static GpuBuffer uniform;

	/** The caster of the cast behind the frozen cut, or {@link Integer#MIN_VALUE}. */
	private static int frozenCaster = Integer.MIN_VALUE;

	/** The cast tick of the cast behind the frozen cut, or {@link Long#MIN_VALUE}. */
	private static long frozenTick = Long.MIN_VALUE;

	private LosLobosJudgingScreen() {}

	public static void register() {
		// Repeated calls add no second logout listener.
		if (registered)
			return;
		registered = true;
		// On logout the frozen cast identity is cleared, so a cut never carries over into the next
		// session.
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> forgetFrozen());
	}

	/** Whether the pass is still on (off after a failure). */
	public static boolean enabled() {
		return !disabled;
	}

	/** The live pass's inputs right now -- {@code {grade, form, shatter,
	 * strength}} -- or null when no judging view is live. */
	public static float[] debugValues() {
		LosLobosMovesClient.JudgingView view = liveView(Minecraft.getInstance());
		if (view == null) {
			return null;
		}
		LosLobosMovesMotion.Post post = view.post();
		return new float[] {(float) post.grade(), (float) post.form(), (float) post.shatter(), strength(Minecraft.getInstance(), view)};
	}

	/** Runs after the level and the hand have drawn, so the pass covers both. */
	public static void afterLevelAndHand() {
		if (disabled) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			return;
		}
		try {
			if (!checked) {
				precompile(RenderSystem.getDevice());
			}
			LosLobosMovesClient.JudgingView view = liveView(mc);
			if (view == null) {
				return;
			}
			LosLobosMovesMotion.Post post = view.post();
			// With no grade, shatter or form there is nothing to draw, so the two copies and the
			// pass are skipped.
			if (post.grade() <= 0.001 && post.shatter() <= 0.0 && post.form() <= 0.0) {
				return;
			}
			float strength = strength(mc, view);
			if (strength <= 0.001F) {
				return;
			}
			draw(mc, view, strength);
		} catch (RuntimeException | LinkageError failure) {
			disabled = true;
			close();
			BleachcraftMod.LOGGER.warn("Los Lobos Judging screen pass disabled for this session (the grey grade and the glass are not drawn): {}", failure.toString());
		}
	}

	/**
	 * The judging this pass may show: only when its cast tick plus its local time
	 * matches the current game time, otherwise null.
	 */
	private static LosLobosMovesClient.JudgingView liveView(Minecraft mc) {
		LosLobosMovesClient.JudgingView view = LosLobosMovesClient.judging();
		if (view == null || mc.level == null) {
			return null;
		}
		double now = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		// A view whose cast tick plus local time drifts more than 0.001 ticks from the current
		// partial game time is stale, and the pass stays off.
		if (Math.abs((view.castTick() + view.t()) - now) > 0.001) {
			return null;
		}
		return view;
	}

	/**
	 * How strongly the grade may dim this view: full inside {@link #FULL_WITHIN}
	 * (and for a camera that is the caster, whatever the distance), eased to
	 * nothing by {@link #FADE_OUT}.
	 */
	static float strength(Minecraft mc, LosLobosMovesClient.JudgingView view) {
		Entity camera = mc.getCameraEntity();
		// The caster always sees the full effect, however far the camera is from the origin.
		if (camera != null && camera.getId() == view.casterId()) {
			return 1.0F;
		}
		Vec3 eye = mc.gameRenderer.mainCamera().position();
		return strengthAt(eye.distanceTo(view.origin()));
	}

	/** The far-fade's smoothstep falloff from {@link #FULL_WITHIN} to {@link #FADE_OUT}. */
	static float strengthAt(double distance) {
		// Smoothstep over the 13..15 band: at 14 blocks u = 0.5 and strength = 1 - 0.25 * 2 = 0.5;
		// at 13 or nearer it is 1, and at 15 or beyond it is 0.
		double u = Math.clamp((distance - FULL_WITHIN) / (FADE_OUT - FULL_WITHIN), 0.0, 1.0);
		return (float) (1.0 - u * u * (3.0 - 2.0 * u));
	}

	private static void draw(Minecraft mc, LosLobosMovesClient.JudgingView view, float strength) {
		RenderTarget target = mc.gameRenderer.mainRenderTarget();
		GpuTexture color = target.getColorTexture();
		GpuTextureView colorView = target.getColorTextureView();
		// Only an RGBA8_UNORM main target matches the pipeline's color target and the copies; any
		// other format skips the pass for this frame.
		if (color == null || colorView == null || color.getFormat() != GpuFormat.RGBA8_UNORM) {
			return;
		}
		GpuDevice device = RenderSystem.getDevice();
		// Targets are sized from mip level 0 of the main color texture and are rebuilt whenever
		// that size changes.
		int w = color.getWidth(0);
		int h = color.getHeight(0);
		ensureTargets(device, w, h);
		CommandEncoder encoder = device.createCommandEncoder();
		LosLobosMovesMotion.Post post = view.post();
		boolean shattering = post.shatter() > 0.0 && post.frozen();
		// Only a capture from this same cast (caster id and cast tick both equal) is shown; a
		// stale cut from an earlier cast is never reused.
		boolean sameCast = frozenCaster == view.casterId() && frozenTick == view.castTick();
		// The capture happens once per cast: after it, sameCast is true and the condition fails
		// for the rest of the shatter, so the cut stays frozen.
		if (shattering && !sameCast && view.t() >= CUT && view.t() < LASERS_GONE) {
			// The cut, captured from this frame's scene.
			encoder.copyTextureToTexture(color, frozen, 0, 0, 0, 0, 0, w, h);
			frozenCaster = view.casterId();
			frozenTick = view.castTick();
			sameCast = true;
		}
		boolean useFrozen = shattering && sameCast;
		// The pass samples the scene copy and writes into the main color target, so it never reads
		// the texture it draws into.
		encoder.copyTextureToTexture(color, scene, 0, 0, 0, 0, 0, w, h);
		try (MemoryStack stack = MemoryStack.stackPush()) {
			// The three vec4s follow the std140 layout that UNIFORM_SIZE was computed from. Aspect
			// is w / max(1, h), so a zero height never divides by zero.
			encoder.writeToBuffer(uniform.slice(), Std140Builder.onStack(stack, UNIFORM_SIZE)
					.putVec4((float) post.grade(), (float) post.form(), (float) post.shatter(), useFrozen ? 1.0F : 0.0F)
					.putVec4(SEED, (float) w / Math.max(1, h), CENTER_X, CENTER_Y)
					.putVec4(strength, 0.0F, 0.0F, 0.0F)
					.get());
		}
		GpuSampler linear = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
		RenderPassDescriptor descriptor = RenderPassDescriptor.create(() -> "BleachCraft Los Lobos Judging screen").withColorAttachment(colorView).withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
		try (RenderPass pass = encoder.createRenderPass(descriptor)) {
			pass.setPipeline(PIPELINE);
			pass.bindTexture("SceneSampler", sceneView, linear);
			// When no cut applies, the scene copy is bound in both slots, so the frozen slot
			// always has a valid texture.
			pass.bindTexture("FrozenSampler", useFrozen ? frozenView : sceneView, linear);
			pass.setUniform("LosLobosJudging", uniform);
			// A single 3-vertex, non-culled triangle is drawn to cover the full render area.
			pass.draw(3, 1, 0, 0);
		}
	}

	private static void precompile(GpuDevice device) {
		checked = true;
		if (!device.precompilePipeline(PIPELINE).isValid()) {
			throw new IllegalStateException("pipeline " + PIPELINE.getLocation() + " did not compile");
		}
	}

	private static void ensureTargets(GpuDevice device, int w, int h) {
		// The targets are reused only while they are open and still the same size.
		if (scene != null && !scene.isClosed() && width == w && height == h) {
			return;
		}
		closeTargets();
		width = w;
		height = h;
		// Copied into from the main target, then sampled by the pass.
		int usage = 5;
		scene = device.createTexture(() -> "BleachCraft Los Lobos Judging scene", usage, GpuFormat.RGBA8_UNORM, w, h, 1, 1);
		sceneView = device.createTextureView(scene);
		frozen = device.createTexture(() -> "BleachCraft Los Lobos Judging frozen cut", usage, GpuFormat.RGBA8_UNORM, w, h, 1, 1);
		frozenView = device.createTextureView(frozen);
		uniform = device.createBuffer(() -> "BleachCraft Los Lobos Judging", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, UNIFORM_SIZE);
		// New textures hold no captured cut, so the frozen cast identity is cleared; otherwise a
		// resized frame could show an empty frozen texture as the cut.
		forgetFrozen();
	}

	private static void forgetFrozen() {
		frozenCaster = Integer.MIN_VALUE;
		frozenTick = Long.MIN_VALUE;
	}

	private static void closeTargets() {
		// Views are closed before the textures they were created from.
		for (GpuTextureView v : new GpuTextureView[] {sceneView, frozenView}) {
			if (v != null && !v.isClosed())
				v.close();
		}
		for (GpuTexture t : new GpuTexture[] {scene, frozen}) {
			if (t != null && !t.isClosed())
				t.close();
		}
		if (uniform != null && !uniform.isClosed())
			uniform.close();
		// References and size are reset, so the next ensureTargets call always rebuilds.
		frozen = null;
		scene = null;
		frozenView = null;
		sceneView = null;
		uniform = null;
		height = 0;
		width = 0;
	}

	/**
	 * Used on failure: it releases the GPU objects and forgets the cut.
	 */
	private static void close() {
		closeTargets();
		forgetFrozen();
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}
}
