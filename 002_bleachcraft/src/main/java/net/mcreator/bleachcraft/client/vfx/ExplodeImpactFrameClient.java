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
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Optional;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.render.SceneColorCopy;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryStack;

/**
 * Draws the Explode "impact frame" over the whole screen. After the level is rendered, the
 * scene is copied into a scratch texture and drawn back onto the main framebuffer through the
 * {@code explode_impact_frame} shader, in a thresholded mode or an inverted mode chosen per tick.
 *
 * <p>Every GPU object is acquired lazily at first use and released on logout. The pipeline is
 * precompiled once; a compile failure or a failure while drawing turns the effect off for the
 * session. {@code /bcimpactframe} fires a test frame in front of the camera.
 */
public final class ExplodeImpactFrameClient {

	/** The scene sampler plus the single effect UBO in {@code ImpactFrame}. */
	private static final BindGroupLayout LAYOUT = BindGroupLayout.builder()
			.withSampler("SceneSampler")
			.withUniform("ImpactFrame", UniformType.UNIFORM_BUFFER)
			.build();
	private static final RenderPipeline PIPELINE = RenderPipeline.builder()
			.withLocation(id("pipeline/explode_impact_frame"))
			.withVertexShader(id("core/explode_impact_frame"))
			.withFragmentShader(id("core/explode_impact_frame"))
			.withBindGroupLayout(LAYOUT)
			.withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 7))
			.withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
			.withCull(false)
			.build();

	/** std140 size of {@code ImpactFrame}: four vec4s. */
	private static final int UNIFORM_SIZE =
			new Std140SizeCalculator().putVec4().putVec4().putVec4().putVec4().get();

	/** Shader mode for a normal (thresholded) tick. */
	private static final int MODE_THRESHOLD = 1;
	/** Shader mode for an inverted tick. */
	private static final int MODE_INVERTED = 2;

	/** Distance within which the effect still draws when its centre is behind the camera. */
	private static final double BEHIND_GRACE = 3.0;

	// --- state -----------------------------------------------------------------
	private static boolean active;
	private static Vec3 position = Vec3.ZERO;
	private static float radius;
	private static float blast;
	private static int duration;
	private static int age;
	private static boolean alternate;
	/**
	 * -1 means "no mask", so a mask with all 64 bits set cannot be requested.
	 */
	private static long invertMask = -1L;
	private static int tintRgb = 0xFFFFFF;
	private static float tintShare;
	/** Per-shot intensity; see {@link #trigger}. */
	private static float intensity = 1.0F;
	/** Per-burst variation seed. */
	private static float burstSeed;
	/**
	 * Nothing in this class clears this flag or pipelineChecked; logout only releases the GPU
	 * objects.
	 */
	private static boolean disabled;
	private static boolean pipelineChecked;

	// --- GPU resources (lazily acquired, released on disconnect) ---------------
	private static GpuTexture scratch;
	private static GpuTextureView scratchView;
	private static GpuBuffer uniforms;

	private ExplodeImpactFrameClient() {
	}

	/**
	 * The mod bus argument is not used; every listener here goes on the game bus.
	 */
	public static void register(IEventBus modBus) {
		// All listeners go on the game bus.
		NeoForge.EVENT_BUS.addListener(ExplodeImpactFrameClient::afterLevel);
		NeoForge.EVENT_BUS.addListener(ExplodeImpactFrameClient::onClientTick);
		NeoForge.EVENT_BUS.addListener(ExplodeImpactFrameClient::onLogout);
		NeoForge.EVENT_BUS.addListener(ExplodeImpactFrameClient::onRegisterCommands);
	}

	/**
	 * Trigger a non-alternating frame with the default blast radius ({@code radius / 6}).
	 */
	public static void trigger(Vec3 worldPos, float radius, int durationTicks) {
		// Every shorter overload ends in the tinted one, which does all the checks and writes the
		// state.
		trigger(worldPos, radius, durationTicks, false);
	}

	public static void trigger(Vec3 worldPos, float radius, int durationTicks, boolean alternating) {
		// The core defaults to a sixth of the radius, so radius 24 gives a 4-block core.
		trigger(worldPos, radius, durationTicks, alternating, radius / 6.0F);
	}

	/** Full-intensity overload. */
	public static void trigger(Vec3 worldPos, float radius, int durationTicks,
			boolean alternating, float blastRadius) {
		trigger(worldPos, radius, durationTicks, alternating, blastRadius, 1.0F);
	}

	/**
	 * Trigger the impact frame.
	 *
	 * @param worldPos center of the discharge
	 * @param radius distance from the camera within which the frame plays; the strength fades
	 *        out over the outer half of it
	 * @param durationTicks how many client ticks it plays
	 * @param alternating if true, odd ticks draw inverted; if false, only tick 1 does
	 * @param blastRadius world-space size of the core, projected to the screen (at least 0.1)
	 * @param intensity how hard this shot punches, passed to the shader (at least 0)
	 */
	public static void trigger(Vec3 worldPos, float radius, int durationTicks,
			boolean alternating, float blastRadius, float intensity) {
		// No invert mask: the fixed alternation applies.
		trigger(worldPos, radius, durationTicks, alternating, blastRadius, intensity, -1L);
	}

	/**
	 * Variant with an explicit invert mask: bit {@code n} set means tick {@code n} draws
	 * inverted (ticks 64 and later never do). A mask of -1 falls back to the alternation.
	 */
	public static void trigger(Vec3 worldPos, float radius, int durationTicks,
			boolean alternating, float blastRadius, float intensity, long invertMask) {
		// White tint at share 0, so the tint has no weight.
		trigger(worldPos, radius, durationTicks, alternating, blastRadius, intensity, invertMask, 0xFFFFFF, 0.0F);
	}

	/**
	 * Tinted variant: {@code tintRgb} and {@code tintShare} (clamped to 0..1) are passed to the
	 * shader as the tint colour and how much of it to use.
	 */
	public static void trigger(Vec3 worldPos, float radius, int durationTicks,
			boolean alternating, float blastRadius, float intensity, long invertMask,
			int tintRgb, float tintShare) {
		Minecraft mc = Minecraft.getInstance();
		if (worldPos == null || mc == null || mc.level == null || mc.player == null
				|| disabled || radius <= 0.0F || durationTicks <= 0) {
			return;
		}
		// Respect the vanilla "Hide Lightning Flashes" accessibility option.
		if (mc.options.hideLightningFlash().get()) {
			return;
		}
		// Range is checked against the camera only at trigger time. After that, draw measures the
		// distance again every frame and fades the frame to nothing at the radius.
		Vec3 eye = mc.gameRenderer.mainCamera().position();
		if (eye.distanceTo(worldPos) > radius) {
			return; // out of range
		}
		// There is one effect slot: a new trigger replaces any running frame and restarts it at
		// age 0.
		ExplodeImpactFrameClient.position = worldPos;
		ExplodeImpactFrameClient.radius = radius;
		ExplodeImpactFrameClient.blast = Math.max(0.1F, blastRadius);
		ExplodeImpactFrameClient.duration = durationTicks;
		ExplodeImpactFrameClient.age = 0;
		ExplodeImpactFrameClient.alternate = alternating;
		ExplodeImpactFrameClient.invertMask = invertMask;
		ExplodeImpactFrameClient.tintRgb = tintRgb;
		ExplodeImpactFrameClient.tintShare = Math.max(0.0F, Math.min(1.0F, tintShare));
		ExplodeImpactFrameClient.intensity = Math.max(0.0F, intensity);
		// Per-burst seed derived from the position and the game time.
		ExplodeImpactFrameClient.burstSeed = 17.0F
				+ (float) ((worldPos.x * 0.13 + worldPos.z * 0.07 + mc.level.getGameTime() * 0.731) % 13.0);
		// The seed above stays within 17 ± 13, because % keeps the sign of a negative sum. For
		// example, x=100, z=0 and game time 1000 give 744 % 13 = 3, so the seed is 20.
		ExplodeImpactFrameClient.active = true;
	}

	public static boolean isActive() {
		return active;
	}

	private static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		// Leaving the world stops the frame. While the game is paused, age does not advance.
		if (mc.level == null || mc.player == null) {
			active = false;
			return;
		}
		if (!active || mc.isPaused()) {
			return;
		}
		age++;
		// Draws see ages 0 to duration-1. With duration 3, ages 0, 1 and 2 render, and the frame
		// ends when age reaches 3.
		if (age >= duration) {
			active = false;
		}
	}

	private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		active = false;
		closeTargets();
	}

	private static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
		if (!active || disabled) {
			return;
		}
		try {
			draw(event.getLevelRenderState().cameraRenderState);
		} catch (RuntimeException | LinkageError failure) {
			disabled = true;
			active = false;
			closeTargets();
			BleachcraftMod.LOGGER.warn("Explode impact frame disabled for this session: {}", failure.toString());
		}
	}

	private static void draw(CameraRenderState camera) {
		Minecraft mc = Minecraft.getInstance();
		RenderTarget main = mc.gameRenderer.mainRenderTarget();
		GpuTexture colorTex = main.getColorTexture();
		GpuTextureView colorView = main.getColorTextureView();
		// Both the pipeline target and the scratch copy are RGBA8_UNORM, so any other main target
		// format is skipped.
		if (colorTex == null || colorView == null || colorTex.getFormat() != GpuFormat.RGBA8_UNORM) {
			return;
		}
		GpuDevice device = RenderSystem.getDevice();
		if (!pipelineChecked) {
			// The flag is set before compiling, so a compile that throws is not tried again;
			// afterLevel then disables the effect.
			pipelineChecked = true;
			if (!device.precompilePipeline(PIPELINE).isValid()) {
				disabled = true;
				active = false;
				BleachcraftMod.LOGGER.warn("Explode impact frame shader did not compile; the effect is off.");
				return;
			}
		}

		// Visibility + screen position from the live camera state.
		Vec3 rel = position.subtract(camera.pos);
		double dist = rel.length();
		// Full strength out to half the radius, then a linear fade. With radius 24: distance 12
		// gives 1, 18 gives 0.5, 24 gives 0.
		float strength = (float) Math.max(0.0, Math.min(1.0, (radius - dist) / (radius * 0.5)));
		if (strength <= 0.0F) {
			return;
		}
		// rel is already relative to the camera, so only the view rotation is applied, with no
		// translation.
		Matrix4f vp = new Matrix4f(camera.projectionMatrix).mul(camera.viewRotationMatrix);
		Vector4f clip = vp.transform(new Vector4f((float) rel.x, (float) rel.y, (float) rel.z, 1.0F));
		boolean inFront = clip.w > 0.05F;
		// Behind the camera but within 3 blocks, the frame still draws, centred on the screen with
		// a core radius of 0.
		if (!inFront && dist > BEHIND_GRACE) {
			return;
		}
		int w = colorTex.getWidth(0);
		int h = colorTex.getHeight(0);
		float aspect = (float) w / Math.max(1, h);
		float centerX = 0.5F;
		float centerY = 0.5F;
		float coreRadius = 0.0F; // on-screen core radius; 0 when behind
		if (inFront) {
			// NDC is mapped to 0..1 with no Y flip.
			centerX = clip.x / clip.w * 0.5F + 0.5F;
			centerY = clip.y / clip.w * 0.5F + 0.5F;
			// Project the world-space blast radius onto the screen and clamp it to a visible range.
			coreRadius = 0.5F * camera.projectionMatrix.m11() * blast / Math.max(0.5F, clip.w);
			coreRadius = Math.max(0.03F, Math.min(0.30F, coreRadius));
		}
		// A mask drives which ticks draw inverted; without one the fixed alternation applies.
		final boolean inverted;
		if (invertMask != -1L) {
			// The age < 64 test is needed because >>> uses only the low 6 bits of the shift, so
			// age 64 would read bit 0 again.
			inverted = age < 64 && ((invertMask >>> age) & 1L) == 1L;
		} else {
			// When alternating, ages 1, 3, 5 and so on are inverted. Otherwise only age 1 is, so a
			// 1-tick frame is never inverted.
			inverted = alternate ? (age % 2 == 1) : (age == 1);
		}
		int mode = inverted ? MODE_INVERTED : MODE_THRESHOLD;

		float anim = burstSeed;
		// Overall progress through the effect, 0..1.
		float animT = duration > 1 ? Math.min(1.0F, (float) age / (float) (duration - 1)) : 1.0F;

		// Runs before encoding, so the uniform buffer and scratch texture exist and match the
		// current framebuffer size.
		ensureTargets(device, w, h);

		CommandEncoder encoder = device.createCommandEncoder();
		try (MemoryStack stack = MemoryStack.stackPush()) {
			// The four vec4s must match the ImpactFrame block in this order. Mode, age and
			// duration are sent as floats.
			Std140Builder ub = Std140Builder.onStack(stack, UNIFORM_SIZE);
			ub.putVec4(centerX, centerY, aspect, inFront ? 1.0F : 0.0F);
			ub.putVec4(mode, strength, anim, coreRadius);
			ub.putVec4(animT, intensity, age, duration);
			// The 0xRRGGBB channels become 0..1, and any bits above them are dropped.
			ub.putVec4(((tintRgb >> 16) & 0xFF) / 255.0F, ((tintRgb >> 8) & 0xFF) / 255.0F,
					(tintRgb & 0xFF) / 255.0F, tintShare);
			encoder.writeToBuffer(uniforms.slice(), ub.get());
		}

		// Snapshot the current scene so the sampled background never aliases the target.
		SceneColorCopy.copy(encoder, colorTex, colorView, scratch, scratchView);

		// Read the copy, write the overlay back onto the main framebuffer.
		RenderPassDescriptor descriptor = RenderPassDescriptor.create(() -> "BleachCraft Explode impact frame")
				.withColorAttachment(colorView)
				.withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
		// The pass starts after the scene copy, so it samples the frame as it was before the
		// effect while writing onto the main colour view.
		try (RenderPass pass = encoder.createRenderPass(descriptor)) {
			pass.setPipeline(PIPELINE);
			pass.bindTexture("SceneSampler", scratchView,
					RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
			pass.setUniform("ImpactFrame", uniforms);
			// No vertex buffer is bound, so the three vertices get their positions from the vertex
			// shader alone.
			pass.draw(3, 1, 0, 0);
		}
	}

	private static void ensureTargets(GpuDevice device, int w, int h) {
		// Resources are reused while the framebuffer size stays the same. A lone closed uniform
		// buffer is recreated without touching the texture.
		if (scratch != null && !scratch.isClosed() && scratch.getWidth(0) == w && scratch.getHeight(0) == h) {
			if (uniforms == null || uniforms.isClosed()) {
				uniforms = createUniforms(device);
			}
			return;
		}
		// Any resize releases everything before new objects are created at the new size.
		closeTargets();
		scratch = device.createTexture(() -> "BleachCraft Explode impact frame scene",
				13, GpuFormat.RGBA8_UNORM, w, h, 1, 1);
		scratchView = device.createTextureView(scratch);
		uniforms = createUniforms(device);
	}

	private static GpuBuffer createUniforms(GpuDevice device) {
		return device.createBuffer(() -> "BleachCraft Explode impact frame uniforms", 136, UNIFORM_SIZE);
	}

	private static void closeTargets() {
		// This can run more than once: null or closed handles are skipped, and all fields are
		// reset so ensureTargets rebuilds them.
		if (scratchView != null && !scratchView.isClosed()) {
			scratchView.close();
		}
		if (scratch != null && !scratch.isClosed()) {
			scratch.close();
		}
		if (uniforms != null && !uniforms.isClosed()) {
			uniforms.close();
		}
		scratchView = null;
		scratch = null;
		uniforms = null;
	}

	// --- /bcimpactframe --------------------------------------------------------

	private static void onRegisterCommands(RegisterClientCommandsEvent event) {
		// With no arguments the defaults are radius 24 and 3 ticks. Radius must be in 1..256 and
		// ticks in 1..200.
		event.getDispatcher().register(Commands.literal("bcimpactframe")
				.executes(ctx -> fire(ctx, 24.0F, 3))
				.then(Commands.argument("radius", FloatArgumentType.floatArg(1.0F, 256.0F))
						.executes(ctx -> fire(ctx, FloatArgumentType.getFloat(ctx, "radius"), 3))
						.then(Commands.argument("ticks", IntegerArgumentType.integer(1, 200))
								.executes(ctx -> fire(ctx, FloatArgumentType.getFloat(ctx, "radius"),
										IntegerArgumentType.getInteger(ctx, "ticks"))))));
	}

	private static int fire(CommandContext<CommandSourceStack> ctx, float radius, int ticks) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null) {
			return 0;
		}
		// Fire six blocks in front of the camera.
		Camera cam = mc.gameRenderer.mainCamera();
		Vector3fc forward = cam.forwardVector();
		// The point is 6 units along the forward vector, so radii below that distance are rejected
		// by trigger as out of range.
		Vec3 at = cam.position().add(forward.x() * 6.0, forward.y() * 6.0, forward.z() * 6.0);
		trigger(at, radius, ticks);
		// disabled is checked first, because a disabled effect also leaves active false.
		String outcome = disabled ? "disabled (see the log)"
				: active ? "fired" : "skipped (out of range or Hide Lightning Flashes)";
		ctx.getSource().sendSuccess(() -> Component.literal(
				"Explode impact frame " + outcome + ": radius " + radius + ", " + ticks + " ticks"), false);
		return active ? 1 : 0;
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}
}
