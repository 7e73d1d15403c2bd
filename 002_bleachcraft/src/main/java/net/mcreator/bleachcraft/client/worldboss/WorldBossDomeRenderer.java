/*
 * Draws the dome and beacon with static GPU state that is built lazily and shared by both draw
 * calls. drawDome and drawBeacon each resolve the main render target, call ensure to compile the
 * pipelines and create the meshes and uniform buffers, and write a two-vec4 std140 uniform block.
 * They then pass through the shared draw method, which opens a render pass and issues one indexed
 * quad draw. Any RuntimeException or LinkageError goes to fail, which sets disabled and releases
 * every buffer through close.
 */
package net.mcreator.bleachcraft.client.worldboss;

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
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;

import java.util.Optional;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.system.MemoryStack;

/**
 * Draws the world boss dome (a sphere shell plus petals) and its beacon column
 * with two custom pipelines. The pipelines are precompiled on first use; any
 * render failure disables both for the rest of the session.
 */
final class WorldBossDomeRenderer {
	/**
	 * The shell has 64 × 128 = 8192 quads and the petals follow, so the dome mesh holds 12288
	 * quads. Shell quads are 0 to 8191 and petal quads are 8192 to 12287, which is the range that
	 * drawDome's firstQuad and quads select from.
	 */
	static final int SEGMENTS = 128;
	static final int RINGS = 64;
	static final int SHELL_QUADS = RINGS * SEGMENTS;
	static final int PETALS = 4096;
	/** Height the beacon column rises to, passed to the shader. */
	static final float BEACON_HEIGHT = 420.0F;

	/**
	 * The block names given here are the same strings that draw passes to setUniform, which is how
	 * each uniform buffer binds to its layout.
	 */
	private static final BindGroupLayout DOME_LAYOUT = BindGroupLayout.builder().withUniform("WorldBossDome", UniformType.UNIFORM_BUFFER).build();
	private static final BindGroupLayout BEACON_LAYOUT = BindGroupLayout.builder().withUniform("WorldBossBeacon", UniformType.UNIFORM_BUFFER).build();

	// Opaque, depth-writing, fogged.
	private static final RenderPipeline DOME = RenderPipeline.builder()
			.withLocation(id("pipeline/world_boss_dome"))
			.withVertexShader(id("core/world_boss_dome"))
			.withFragmentShader(id("core/world_boss_dome"))
			.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
			.withBindGroupLayout(BindGroupLayouts.FOG)
			.withBindGroupLayout(DOME_LAYOUT)
			.withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 7))
			.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
			.withVertexBinding(0, DefaultVertexFormat.PARTICLE)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.withCull(false)
			.build();
	// Additive, no depth write, no fog.
	private static final RenderPipeline BEACON = RenderPipeline.builder()
			.withLocation(id("pipeline/world_boss_beacon"))
			.withVertexShader(id("core/world_boss_beacon"))
			.withFragmentShader(id("core/world_boss_beacon"))
			.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
			.withBindGroupLayout(BEACON_LAYOUT)
			.withColorTargetState(new ColorTargetState(Optional.of(BlendFunction.ADDITIVE), GpuFormat.RGBA8_UNORM, 7))
			.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
			.withVertexBinding(0, DefaultVertexFormat.PARTICLE)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.withCull(false)
			.build();

	/**
	 * Each block is two vec4s, so both sizes come to 32 bytes under std140.
	 */
	private static final int DOME_SIZE = new Std140SizeCalculator().putVec4().putVec4().get();
	private static final int BEACON_SIZE = new Std140SizeCalculator().putVec4().putVec4().get();

	/**
	 * Only fail sets disabled, and nothing here clears it. checked is set before precompiling, so
	 * compilation is attempted once per session even if it throws.
	 */
	private static boolean disabled;
	private static boolean checked;
	private static GpuBuffer domeMesh;
	private static GpuBuffer beaconMesh;
	private static GpuBuffer domeUniform;
	private static GpuBuffer beaconUniform;

	/** Stage and quad count of the last dome drawn. */
	static String lastStage = "-";
	/**
	 * Reset to 0, and lastStage to "-", by close.
	 */
	static int lastQuads;

	private WorldBossDomeRenderer() {
	}

	static boolean disabled() {
		return disabled;
	}

	/** Draws {@code quads} quads of the dome mesh starting at {@code firstQuad}. */
	static void drawDome(Matrix4fc modelView, double cx, double cy, double cz, float radius, float time, float forming, float dissolve, float dissolveSeconds, int firstQuad, int quads, String stage) {
		// A non-positive quad count draws nothing and leaves lastStage and lastQuads unchanged.
		if (disabled || quads <= 0) return;
		try {
			// A missing or unsuitable target skips this frame only; it does not disable the
			// renderer.
			Target target = target();
			if (target == null) return;
			GpuDevice device = RenderSystem.getDevice();
			// ensure must run before the uniform write, because domeUniform is null on the first
			// call and again after close.
			ensure(device);
			CommandEncoder encoder = device.createCommandEncoder();
			try (MemoryStack stack = MemoryStack.stackPush()) {
				// The first vec4 is the centre, narrowed from double to float, plus the radius.
				// The second holds time, forming, dissolve and dissolveSeconds, in the order the
				// shader block reads them.
				encoder.writeToBuffer(domeUniform.slice(),
						Std140Builder.onStack(stack, DOME_SIZE)
								.putVec4((float) cx, (float) cy, (float) cz, radius)
								.putVec4(time, forming, dissolve, dissolveSeconds)
								.get());
			}
			WorldBossDomeRenderer.draw(encoder, target, DOME, modelView, domeMesh, "WorldBossDome",
					domeUniform, firstQuad, quads, "BleachCraft world boss dome");
			// These are recorded only after the draw returns without throwing.
			lastStage = stage;
			lastQuads = quads;
		} catch (RuntimeException | LinkageError failure) {
			fail("dome", failure);
		}
	}

	/** The beacon column; skipped while nearly transparent. */
	static void drawBeacon(Matrix4fc modelView, double fx, double fy, double fz, float scale, float opacity, float time) {
		// Opacity at or below 0.003 returns before any GPU work is done.
		if (disabled || opacity <= 0.003F) return;
		try {
			Target target = target();
			if (target == null) return;
			GpuDevice device = RenderSystem.getDevice();
			ensure(device);
			CommandEncoder encoder = device.createCommandEncoder();
			try (MemoryStack stack = MemoryStack.stackPush()) {
				encoder.writeToBuffer(beaconUniform.slice(),
						Std140Builder.onStack(stack, BEACON_SIZE)
								.putVec4((float) fx, (float) fy, (float) fz, scale)
								.putVec4(BEACON_HEIGHT, opacity, time, 0.0F)
								.get());
			}
			// Quads 0 to 2 are the whole 12-vertex beacon mesh.
			WorldBossDomeRenderer.draw(encoder, target, BEACON, modelView, beaconMesh, "WorldBossBeacon",
					beaconUniform, 0, 3, "BleachCraft world boss beacon");
		} catch (RuntimeException | LinkageError failure) {
			fail("beacon", failure);
		}
	}

	/**
	 * width and height are those of mip level 0 of the colour texture, and they become the
	 * full-screen render area.
	 */
	private record Target(GpuTextureView color, GpuTextureView depth, int width, int height,
						  GpuBufferSlice projection) {
	}

	private static Target target() {
		RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
		GpuTexture color = target.getColorTexture();
		GpuTextureView colorView = target.getColorTextureView();
		GpuTextureView depthView = target.getDepthTextureView();
		if (color == null || colorView == null || depthView == null) return null;
		// The pipelines are built for this color format; skip the frame otherwise.
		if (color.getFormat() != GpuFormat.RGBA8_UNORM) return null;
		GpuBufferSlice projection = RenderSystem.getProjectionMatrixBuffer();
		if (projection == null) return null;
		return new Target(colorView, depthView, color.getWidth(0), color.getHeight(0), projection);
	}

	private static void draw(CommandEncoder encoder, Target target, RenderPipeline pipeline,
							 Matrix4fc modelView, GpuBuffer mesh, String uniformName, GpuBuffer buffer,
							 int firstQuad, int quads, String label) {
		// The model-view matrix is copied into a new Matrix4f and written as this draw's transform
		// slice.
		GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(new Matrix4f(modelView));
		RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
		// Each quad takes six indices from the shared sequential quad index buffer. For example,
		// 8192 shell quads need 49152 indices.
		int count = quads * 6;
		GpuBuffer index = indices.getBuffer(count);
		RenderPassDescriptor descriptor = RenderPassDescriptor.create(() -> label)
				.withColorAttachment(target.color())
				.withDepthAttachment(target.depth())
				.withRenderArea(new RenderPass.RenderArea(0, 0, target.width(), target.height()));
		try (RenderPass pass = encoder.createRenderPass(descriptor)) {
			pass.setPipeline(pipeline);
			RenderSystem.bindDefaultUniforms(pass);
			pass.setUniform("DynamicTransforms", transform);
			pass.setUniform("Projection", target.projection());
			pass.setUniform(uniformName, buffer);
			pass.setVertexBuffer(0, mesh.slice());
			pass.setIndexBuffer(index, indices.type());
			// The indices always start at zero, so the fourth argument, firstQuad * 4, shifts the
			// start by four vertices per skipped quad. A firstQuad of 8192 lands on vertex 32768,
			// the first petal.
			pass.drawIndexed(count, 1, 0, firstQuad * 4, 0);
		}
	}

	private static void ensure(GpuDevice device) {
		if (!checked) {
			checked = true;
			// A pipeline that fails to compile throws here, and the caller's catch routes that
			// through fail.
			for (RenderPipeline pipeline : new RenderPipeline[]{DOME, BEACON}) {
				if (!device.precompilePipeline(pipeline).isValid()) {
					throw new IllegalStateException("pipeline " + pipeline.getLocation() + " did not compile");
				}
			}
		}
		// Buffers are rebuilt whenever they are null or were closed, so drawing after close
		// recreates them.
		if (domeMesh == null || domeMesh.isClosed()) domeMesh = domeMesh(device);
		if (beaconMesh == null || beaconMesh.isClosed()) beaconMesh = beaconMesh(device);
		if (domeUniform == null || domeUniform.isClosed()) {
			domeUniform = device.createBuffer(() -> "BleachCraft world boss dome", 128 | 8, DOME_SIZE);
		}
		if (beaconUniform == null || beaconUniform.isClosed()) {
			beaconUniform = device.createBuffer(() -> "BleachCraft world boss beacon", 128 | 8, BEACON_SIZE);
		}
	}

	/**
	 * A latitude-longitude grid of unit-sphere quads (uv2 0), followed by the
	 * petals: one point per quad scattered over the upper hemisphere with a fixed
	 * seed, its corner in uv, a random color and its index in uv2.
	 */
	private static GpuBuffer domeMesh(GpuDevice device) {
		// The capacity is exactly 12288 quads × 4 vertices × the PARTICLE vertex size.
		int quads = SHELL_QUADS + PETALS;
		try (ByteBufferBuilder builder = new ByteBufferBuilder(quads * 4 * DefaultVertexFormat.PARTICLE.getVertexSize())) {
			BufferBuilder out = new BufferBuilder(builder, PrimitiveTopology.QUADS, DefaultVertexFormat.PARTICLE);
			for (int i = 0; i < RINGS; i++) {
				// Latitude runs from -π/2 at i = 0 to π/2 at the top of the last band, so the 64
				// bands cover the full sphere from pole to pole.
				double lat0 = Math.PI * i / RINGS - Math.PI / 2.0;
				double lat1 = Math.PI * (i + 1) / RINGS - Math.PI / 2.0;
				for (int j = 0; j < SEGMENTS; j++) {
					double lon0 = 2.0 * Math.PI * j / SEGMENTS;
					double lon1 = 2.0 * Math.PI * (j + 1) / SEGMENTS;
					// Corners are emitted in the order (lat0, lon0), (lat0, lon1), (lat1, lon1),
					// (lat1, lon0), which walks around each quad.
					sphere(out, lat0, lon0);
					sphere(out, lat0, lon1);
					sphere(out, lat1, lon1);
					sphere(out, lat1, lon0);
				}
			}
			// A fixed seed gives the same petal layout every time the mesh is rebuilt.
			RandomSource random = RandomSource.create(386225L);
			for (int petal = 0; petal < PETALS; petal++) {
				// y falls in [0.02, 1.0), and ring = sqrt(1 − y²) keeps the point on the unit
				// sphere. For example, y = 0.6 gives a ring of 0.8.
				double y = 0.02 + 0.98 * random.nextDouble();
				double ring = Math.sqrt(1.0 - y * y);
				double angle = random.nextDouble() * (2.0 * Math.PI);
				float bx = (float) (Math.cos(angle) * ring);
				float by = (float) y;
				float bz = (float) (Math.sin(angle) * ring);
				int color = random.nextInt();
				// All four corners share one position and differ only in uv, which runs ±1.
				int[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
				for (int[] c : corners) {
					// uv2.x is 1 here and 0 on shell vertices, which tells petals apart from shell
					// quads.
					out.addVertex(bx, by, bz).setUv(c[0], c[1]).setColor(color).setUv2(1, petal);
				}
			}
			return upload(device, out, "BleachCraft world boss dome mesh");
		}
	}

	/**
	 * This converts latitude and longitude to a unit vector and maps both angles to uv in 0 to 1.
	 * For example, lat = 0 and lon = π give position (−1, 0, 0) and uv (0.5, 0.5).
	 */
	private static void sphere(BufferBuilder out, double lat, double lon) {
		float cosLat = (float) Math.cos(lat);
		out.addVertex((float) (Math.cos(lon) * cosLat), (float) Math.sin(lat), (float) (Math.sin(lon) * cosLat))
				.setUv((float) (lon / (2.0 * Math.PI)), (float) (lat / Math.PI + 0.5)).setColor(0xFFFFFFFF).setUv2(0, 0);
	}

	/** Three quads at the origin, one per layer in uv2; the shader places them. */
	private static GpuBuffer beaconMesh(GpuDevice device) {
		// Three planes × 4 vertices = 12 vertices.
		try (ByteBufferBuilder builder = new ByteBufferBuilder(12 * DefaultVertexFormat.PARTICLE.getVertexSize())) {
			BufferBuilder out = new BufferBuilder(builder, PrimitiveTopology.QUADS, DefaultVertexFormat.PARTICLE);
			for (int plane = 0; plane < 3; plane++) {
				out.addVertex(0.0F, 0.0F, 0.0F).setUv(-1.0F, 0.0F).setColor(0xFFFFFFFF).setUv2(plane, 0);
				out.addVertex(0.0F, 0.0F, 0.0F).setUv(1.0F, 0.0F).setColor(0xFFFFFFFF).setUv2(plane, 0);
				out.addVertex(0.0F, 0.0F, 0.0F).setUv(1.0F, 1.0F).setColor(0xFFFFFFFF).setUv2(plane, 0);
				out.addVertex(0.0F, 0.0F, 0.0F).setUv(-1.0F, 1.0F).setColor(0xFFFFFFFF).setUv2(plane, 0);
			}
			return upload(device, out, "BleachCraft world boss beacon mesh");
		}
	}

	private static GpuBuffer upload(GpuDevice device, BufferBuilder out, String label) {
		// A null result from build counts as an empty mesh, and the exception it raises ends in
		// fail.
		try (MeshData mesh = out.build()) {
			if (mesh == null) throw new IllegalStateException(label + " is empty");
			return device.createBuffer(() -> label, 32, mesh.vertexBuffer());
		}
	}

	/**
	 * disabled is set before close runs, so later draw calls return early. Only failure.toString()
	 * is logged, not the stack trace.
	 */
	private static void fail(String what, Throwable failure) {
		disabled = true;
		close();
		BleachcraftMod.LOGGER.warn("World boss {} disabled for this session: {}", what, failure.toString());
	}

	static void close() {
		// Null or already-closed buffers are skipped. disabled and checked are left as they are,
		// so after a failure rendering stays off.
		for (GpuBuffer buffer : new GpuBuffer[]{domeMesh, beaconMesh, domeUniform, beaconUniform}) {
			if (buffer != null && !buffer.isClosed()) buffer.close();
		}
		domeUniform = beaconUniform = beaconMesh = domeMesh = null;
		lastStage = "-";
		lastQuads = 0;
	}

	/**
	 * All of this class's pipelines and shaders are looked up under the bleachcraft namespace.
	 */
	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}
}
