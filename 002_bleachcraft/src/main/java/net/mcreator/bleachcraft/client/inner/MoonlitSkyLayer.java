/*
 * Draws a translucent night sky into the main render target after the level renders, but only
 * while the camera stands over an arena of the moonlit necropolis theme. afterLevel checks that
 * the level exists and the arena theme matches, then hands off to draw. draw fills one staged
 * vertex buffer with quads (a dome, a moon, six cloud layers, a mist bank and layered forest
 * mists), uploads it and issues one indexed draw. Static state carries across frames: disabled
 * ends all drawing after a failure, checked makes the pipeline precompile run only once, and the
 * buffer is created lazily and freed by close.
 */
package net.mcreator.bleachcraft.client.inner;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Optional;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.world.inner.InnerWorldArenaLocator;
import net.mcreator.bleachcraft.world.inner.PlacedArena;
import net.mcreator.bleachcraft.world.inner.arena.InnerWorldArena;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * The Moonlit Necropolis sky: a translucent dome, a moon, a sea of cloud
 * decks with cloud rings above the floor, and drifting forest mists. Any
 * failure disables the layer for the session.
 */
final class MoonlitSkyLayer {
	/**
	 * Each kind code is written with a seed into every vertex's second UV pair by vertex, so the
	 * shader can tell surfaces apart.
	 */
	private static final int KIND_SEA = 0;
	private static final int KIND_MIST = 1;
	private static final int KIND_CLOUD = 2;
	private static final int KIND_MOON = 3;
	private static final int SEA_SEED = 7;
	private static final int MIST_SEED = 19;
	private static final int CLOUD_SEED = 31;

	private static final int FOG = 0x28324E;
	private static final int HORIZON = 0x222C4A;
	private static final int MOON = 0xB4C4EC;
	/**
	 * Normalized at class load to length 1, so MOON_DISTANCE along it is the moon's true distance
	 * from the origin.
	 */
	private static final double[] SUN_DIR = normalize(0.42, 0.42, -0.80);
	private static final double MOON_DISTANCE = 480;
	/**
	 * 90 * 480 / 660 gives a quad edge of about 65.45 blocks.
	 */
	private static final double MOON_SIZE = 90.0 * MOON_DISTANCE / 660.0;
	private static final double DOME_RADIUS = 520;
	/**
	 * Dome and moon vertices get no arena offset, so they are centred on the camera origin; the
	 * zenith sits 520 - 24 = 496 above it.
	 */
	private static final double DOME_DROP = 24;

	// {relY, opacity, repeats, drift speed, tint}
	private static final double[][] SEA = {
			{-28, 0.95, 5, 0.60, 0x141A2C},
			{-19, 0.60, 7, -0.80, 0x1C2440},
			{-11, 0.50, 9, 1.00, 0x252E4A},
			{-4, 0.40, 11, -1.30, 0x2E3856},
			{4, 0.75, 13, 0.90, 0x323D5C},
			{10, 0.50, 9, -0.60, 0x384364},
	};
	/**
	 * Side of the square sea planes centred on the arena; divided by a layer's repeats it also
	 * gives the texture tile, e.g. 3200 / 5 = 640.
	 */
	private static final double SEA_SIZE = 3200;
	private static final double RING_INNER = 120;
	private static final double RING_OUTER = 1600;
	// The ring's ground footprint is shifted along z and stretched, mostly
	// along z.
	private static final double RING_Z = -110;
	private static final double RING_SX = 1.05;
	private static final double RING_SZ = 1.85;
	/**
	 * With six radial bands per segment, each ring emits 64 * 6 = 384 quads.
	 */
	private static final int RING_SEGMENTS = 64;

	// Mist bank sheets: {relY, opacity}.
	private static final double[][] MIST = {
			{1.15, 0.42},
			{1.75, 0.24},
	};

	// Forest slab footprints {width, depth, center x, center z} relative to
	// the arena, each drawn as height-layered mist sheets {relY, opacity}.
	private static final double[][] FOREST = {
			{34.0, 212, 80, -118},
			{196, 18, 0, -214},
			{250, 110, 0, -282},
	};
	/**
	 * Every forest slab is drawn once per entry, so three slabs give fifteen sheets.
	 */
	private static final double[][] FOREST_LAYERS = {
			{1.6, 0.50}, {3.4, 0.40}, {6, 0.30}, {10, 0.26}, {15, 0.18},
	};
	private static final int MIST_COLOR = 0x4A5680;
	private static final int DOME_SEGMENTS = 48;
	private static final int DOME_RINGS = 16;

	/**
	 * Translucent blending with the depth test on but depth writes off, so the stacked sheets
	 * never hide each other; culling is off so sheets show from above and below. The RGBA8 format
	 * must match the target, which draw checks.
	 */
	private static final RenderPipeline PIPELINE = RenderPipeline.builder()
			.withLocation(Identifier.fromNamespaceAndPath("bleachcraft", "pipeline/inner_world_mist"))
			.withVertexShader(Identifier.fromNamespaceAndPath("bleachcraft", "core/inner_world_mist"))
			.withFragmentShader(Identifier.fromNamespaceAndPath("bleachcraft", "core/inner_world_mist"))
			.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
			.withBindGroupLayout(BindGroupLayouts.FOG)
			.withColorTargetState(new ColorTargetState(Optional.of(BlendFunction.TRANSLUCENT),
					GpuFormat.RGBA8_UNORM, 7))
			.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
			.withVertexBinding(0, DefaultVertexFormat.PARTICLE)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.withCull(false)
			.build();

	/**
	 * Set only in afterLevel's failure path; nothing here clears it.
	 */
	private static boolean disabled;
	/**
	 * Set before compiling, so the compile check runs at most once.
	 */
	private static boolean checked;
	/**
	 * Created on first draw with a 64 KiB start size and reused every frame until close.
	 */
	private static StagedVertexBuffer staged;

	private MoonlitSkyLayer() {
	}

	static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
		if (disabled)
			return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null)
			return;
		Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
		// The mist rides the arena's own location record, so a theme never
		// inherits another theme's sky: only the necropolis theme draws it.
		PlacedArena arena = InnerWorldArenaLocator.at(mc.level, cam.x, cam.z);
		InnerWorldArena world = arena == null ? null : arena.arena();
		if (world == null || !"moonlit_necropolis".equals(world.themeId()))
			return;

		try {
			draw(mc, event, arena, cam);
		} catch (RuntimeException | LinkageError failure) {
			disabled = true;
			close();
			BleachcraftMod.LOGGER.warn("Moonlit Necropolis sky layer disabled for this session: {}", failure.toString());
		}
	}

	private static void draw(Minecraft mc, RenderLevelStageEvent.AfterLevel event, PlacedArena arena, Vec3 cam) {
		RenderTarget target = mc.gameRenderer.mainRenderTarget();
		GpuTextureView colorView = target.getColorTextureView();
		GpuTextureView depthView = target.getDepthTextureView();
		// The frame is skipped, not failed, when the target lacks views or uses a format other
		// than the pipeline's.
		if (colorView == null || depthView == null)
			return;
		if (target.getColorTexture().getFormat() != GpuFormat.RGBA8_UNORM)
			return;
		GpuBufferSlice projection = RenderSystem.getProjectionMatrixBuffer();
		if (projection == null)
			return;

		GpuDevice device = RenderSystem.getDevice();
		if (!checked) {
			checked = true;
			if (!device.precompilePipeline(PIPELINE).isValid())
				throw new IllegalStateException("moonlit sky pipeline did not compile");
		}

		float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		// Time in seconds, wrapped every 1,728,000 ticks (86,400 s) to keep the float drift
		// products precise; the drift jumps once at each wrap.
		double t = (mc.level.getGameTime() % 1_728_000L + partial) / 20.0;

		if (staged == null)
			staged = new StagedVertexBuffer(() -> "BleachCraft Moonlit Necropolis sky", 64 * 1024);
		StagedVertexBuffer.Draw drawn = staged.appendDraw(DefaultVertexFormat.PARTICLE, PrimitiveTopology.QUADS);
		VertexConsumer out = staged.getVertexBuilder(drawn);

		// Everything anchors to the arena, not the camera standing in it.
		double ox = arena.centerX() - cam.x;
		// The arena floor is taken to be y 72; all layer heights are relative to it.
		double oy = 72.0 - cam.y;
		double oz = arena.centerZ() - cam.z;
		dome(out, t);
		moon(out);
		for (double[] layer : SEA) {
			int tint = tint((int) layer[4]);
			double rep = layer[2];
			double sp = layer[3];
			double y = oy + layer[0];
			// Drift is wrapped into [0, 1); e.g. at t = 100 with speed 0.6, du = frac(0.24) = 0.24
			// and dv = 0.12.
			double du = frac(t * 0.004 * sp);
			double dv = frac(t * 0.002 * sp);
			// Of the six layers, only those at y 4 and y 10 become rings; y 10 gets the 200-block
			// fade band and y 4 gets 110.
			if (layer[0] > 0) {
				// Layers above the floor become rings that fade in over a
				// band, wider for the highest layer.
				ring(out, ox, y, oz + RING_Z, rep, du, dv, tint, (float) layer[1], layer[0] > 6 ? 200 : 110);
			} else {
				// UVs run from the arena centre, so with 5 repeats the 640-block tiles span -2.5
				// to 2.5 plus drift.
				double h = SEA_SIZE / 2;
				double tile = SEA_SIZE / rep;
				plane(out, ox - h, oz - h, ox + h, oz + h, y, ox, oz, tile, tile, du, dv,
						tint, (float) layer[1], KIND_SEA, SEA_SEED);
			}
		}
		// The mists follow the sea's drift, slower.
		int mist = tint(MIST_COLOR);
		double mu = frac(t * 0.004 * 0.3);
		double mv = frac(t * 0.002 * 0.3);
		// A mist bank beside the arena.
		for (double[] m : MIST) {
			// The bank covers x -97..97 and z -223..-63 relative to the arena, with UVs from its
			// corner; 194 / 48.5 gives 4 tiles across and 320 / (160 / 3) gives 6 along.
			plane(out, ox - 97, oz - 63 - 160, ox + 97, oz - 63 + 160, oy + m[0],
					ox - 97, oz - 223, 48.5, 160.0 / 3, mu, mv, mist, (float) m[1], KIND_MIST, MIST_SEED);
		}

		double fu = frac(t * 0.004 * 0.4);
		double fv = frac(t * 0.002 * 0.4);
		double tile = 48;
		for (double[] f : FOREST) {
			double w = f[0];
			double d = f[1];
			double x0 = ox + f[2] - w / 2;
			double z0 = oz + f[3] - d / 2;
			// Tiles of 48, or the slab's own size if it is smaller.
			double tu = w / Math.max(1, w / tile);
			double tv = d / Math.max(1, d / tile);
			for (double[] layer : FOREST_LAYERS) {
				plane(out, x0, z0, x0 + w, z0 + d, oy + layer[0], x0, z0, tu, tv, fu, fv,
						mist, (float) layer[1], KIND_MIST, MIST_SEED);
			}
		}

		// Upload has to come before getExecuteInfo; endFrame runs in finally, so the frame is
		// closed out even when there is no info or the pass throws.
		staged.upload();
		try {
			StagedVertexBuffer.ExecuteInfo info = staged.getExecuteInfo(drawn);
			if (info == null)
				return;
			GpuBufferSlice transform = RenderSystem.getDynamicUniforms()
					.writeTransform(new Matrix4f(event.getModelViewMatrix()));
			int w = target.getColorTexture().getWidth(0);
			int h = target.getColorTexture().getHeight(0);
			RenderPassDescriptor descriptor = RenderPassDescriptor.create(() -> "BleachCraft Moonlit Necropolis sky")
					.withColorAttachment(colorView)
					.withDepthAttachment(depthView)
					.withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
			try (RenderPass pass = device.createCommandEncoder().createRenderPass(descriptor)) {
				pass.setPipeline(PIPELINE);
				RenderSystem.bindDefaultUniforms(pass);
				pass.setUniform("DynamicTransforms", transform);
				pass.setUniform("Projection", projection);
				pass.setVertexBuffer(0, info.vertexBuffer().slice());
				pass.setIndexBuffer(info.indexBuffer(), info.indexType());
				// All quads appended this frame go out in this single indexed call.
				pass.drawIndexed(info.indexCount(), 1, info.firstIndex(), info.baseVertex(), 0);
			}
		} finally {
			staged.endFrame();
		}
	}

	/**
	 * One horizontal quad at height y; each UV is the distance from (ux, uz) over the tile size
	 * plus drift, and corners go x0z0, x1z0, x1z1, x0z1 as QUADS expects.
	 */
	private static void plane(VertexConsumer out, double x0, double z0, double x1, double z1, double y,
			double ux, double uz, double tileU, double tileV, double du, double dv,
			int rgb, float alpha, int kind, int seed) {
		vertex(out, x0, y, z0, (x0 - ux) / tileU + du, (z0 - uz) / tileV + dv, rgb, alpha, kind, seed);
		vertex(out, x1, y, z0, (x1 - ux) / tileU + du, (z0 - uz) / tileV + dv, rgb, alpha, kind, seed);
		vertex(out, x1, y, z1, (x1 - ux) / tileU + du, (z1 - uz) / tileV + dv, rgb, alpha, kind, seed);
		vertex(out, x0, y, z1, (x0 - ux) / tileU + du, (z1 - uz) / tileV + dv, rgb, alpha, kind, seed);
	}

	/** A cloud ring: inner edge at 120, a wide blend band, flat to 1600. */
	private static void ring(VertexConsumer out, double cx, double y, double cz, double rep,
			double du, double dv, int rgb, float alpha, double fade) {
		// With fade 110 the radii are 120, 140, 167.5, 195, 222.5, 250 and 1600, and the alpha
		// factors are 0, 0, 0.156, 0.5, 0.844, 1 and 1. The band from 120 to 140 is fully clear.
		double[] radii = {RING_INNER, 140, 140 + fade * 0.25, 140 + fade * 0.5, 140 + fade * 0.75, 140 + fade, RING_OUTER};
		double tile = SEA_SIZE / rep;
		for (int s = 0; s < RING_SEGMENTS; s++) {
			double a0 = Math.PI * 2 * s / RING_SEGMENTS;
			double a1 = Math.PI * 2 * (s + 1) / RING_SEGMENTS;
			double c0 = Math.cos(a0);
			double s0 = Math.sin(a0);
			double c1 = Math.cos(a1);
			double s1 = Math.sin(a1);
			for (int r = 0; r + 1 < radii.length; r++) {
				double ra = radii[r];
				double rb = radii[r + 1];
				// Each edge takes smoothstep of its distance past 140 over the fade width; a
				// negative distance clamps to zero.
				float fa = alpha * smooth((ra - 140) / fade);
				float fb = alpha * smooth((rb - 140) / fade);
				ringVertex(out, cx, y, cz, ra * c0, ra * s0, tile, du, dv, rgb, fa);
				ringVertex(out, cx, y, cz, rb * c0, rb * s0, tile, du, dv, rgb, fb);
				ringVertex(out, cx, y, cz, rb * c1, rb * s1, tile, du, dv, rgb, fb);
				ringVertex(out, cx, y, cz, ra * c1, ra * s1, tile, du, dv, rgb, fa);
			}
		}
	}

	private static void ringVertex(VertexConsumer out, double cx, double y, double cz, double lx, double lz,
			double tile, double du, double dv, int rgb, float alpha) {
		// The stretch and z shift move only positions. UVs come from the unstretched local offsets
		// plus RING_OUTER, keeping them positive, so the texture stretches with the ring.
		vertex(out, cx + lx * RING_SX, y, cz + lz * RING_SZ,
				(lx + RING_OUTER) / tile + du, (lz + RING_OUTER) / tile + dv, rgb, alpha, KIND_SEA, SEA_SEED);
	}

	/** A translucent dome over the sea, clear at the zenith. */
	private static void dome(VertexConsumer out, double t) {
		// The dome colour sits 12% of the way from HORIZON toward MOON.
		int rgb = lerp(HORIZON, MOON, 0.12);
		double drift = frac(t * 0.0015);
		for (int s = 0; s < DOME_SEGMENTS; s++) {
			double u0 = s / (double) DOME_SEGMENTS;
			double u1 = (s + 1) / (double) DOME_SEGMENTS;
			for (int r = 0; r < DOME_RINGS; r++) {
				double e0 = r / (double) DOME_RINGS;
				double e1 = (r + 1) / (double) DOME_RINGS;
				domeVertex(out, u0, e0, drift, rgb);
				domeVertex(out, u1, e0, drift, rgb);
				domeVertex(out, u1, e1, drift, rgb);
				domeVertex(out, u0, e1, drift, rgb);
			}
		}
	}

	private static void domeVertex(VertexConsumer out, double u, double e, double drift, int rgb) {
		// e = 0 is the zenith (theta 0) and e = 1 the horizon (theta pi / 2). Alpha climbs from 0
		// at the zenith to 0.9 at e = 1/3 and stays there, the texture wraps three times around,
		// and v runs from 1 down to 0.
		double theta = e * Math.PI / 2;
		double phi = u * Math.PI * 2;
		double x = -Math.cos(phi) * Math.sin(theta) * DOME_RADIUS;
		double y = Math.cos(theta) * DOME_RADIUS - DOME_DROP;
		double z = Math.sin(phi) * Math.sin(theta) * DOME_RADIUS;
		float alpha = (float) (Math.min(1, e * 3) * 0.90);
		vertex(out, x, y, z, u * 3 + drift, 1 - e, rgb, alpha, KIND_CLOUD, CLOUD_SEED);
	}

	/**
	 * The moon: a quad placed along SUN_DIR at MOON_DISTANCE, with UVs
	 * running from -1 to 1 across it.
	 */
	private static void moon(VertexConsumer out) {
		double dx = SUN_DIR[0];
		double dy = SUN_DIR[1];
		double dz = SUN_DIR[2];
		// A camera-ish stable frame (world up is good enough far away).
		double[] right = normalize(-dz, 0, dx);
		double[] up = {
				right[1] * dz - right[2] * dy,
				right[2] * dx - right[0] * dz,
				right[0] * dy - right[1] * dx,
		};
		double h = MOON_SIZE / 2;
		double px = dx * MOON_DISTANCE;
		double py = dy * MOON_DISTANCE;
		double pz = dz * MOON_DISTANCE;
		// Corners go in the same order as plane's, and each corner's signs double as UVs from -1
		// to 1; the moon is fully opaque with seed 0.
		for (int[] c : new int[][]{{-1, -1}, {1, -1}, {1, 1}, {-1, 1}}) {
			vertex(out, px + (right[0] * c[0] + up[0] * c[1]) * h,
					py + (right[1] * c[0] + up[1] * c[1]) * h,
					pz + (right[2] * c[0] + up[2] * c[1]) * h,
					c[0], c[1], MOON, 1.0f, KIND_MOON, 0);
		}
	}

	private static void vertex(VertexConsumer out, double x, double y, double z, double u, double v,
			int rgb, float alpha, int kind, int seed) {
		// Alpha is clamped to [0, 1], scaled to 0..255 and packed into the top byte above the
		// 24-bit colour.
		int a = Math.round(Math.clamp(alpha, 0, 1) * 255);
		out.addVertex((float) x, (float) y, (float) z)
				.setUv((float) u, (float) v)
				.setColor((a << 24) | (rgb & 0xFFFFFF))
				.setUv2(kind, seed);
	}

	private static int tint(int rgb) {
		// Pulls a colour 30% toward FOG; e.g. 0x141A2C becomes 0x1A2136 (channels 20, 26, 44
		// become 26, 33, 54).
		return lerp(rgb, FOG, 0.30);
	}

	private static int lerp(int a, int b, double f) {
		// Mixes each 8-bit channel linearly and rounds; with f in [0, 1] the results stay within
		// 0..255.
		int r = (int) Math.round(((a >> 16) & 0xFF) * (1 - f) + ((b >> 16) & 0xFF) * f);
		int g = (int) Math.round(((a >> 8) & 0xFF) * (1 - f) + ((b >> 8) & 0xFF) * f);
		int bl = (int) Math.round((a & 0xFF) * (1 - f) + (b & 0xFF) * f);
		return (r << 16) | (g << 8) | bl;
	}

	private static float smooth(double x) {
		double a = Math.clamp(x, 0, 1);
		// Smoothstep 3a² - 2a³: 0 at 0, 0.5 at 0.5, 1 at 1, with flat ends.
		return (float) (a * a * (3 - 2 * a));
	}

	private static double frac(double v) {
		// The result is in [0, 1) for negative input too, e.g. frac(-0.3) = 0.7, so negative drift
		// speeds wrap correctly.
		return v - Math.floor(v);
	}

	private static double[] normalize(double x, double y, double z) {
		double l = Math.sqrt(x * x + y * y + z * z);
		return new double[]{x / l, y / l, z / l};
	}

	/**
	 * Nulling the field lets a later draw build a fresh buffer.
	 */
	static void close() {
		if (staged != null) {
			staged.close();
			staged = null;
		}
	}
}
