/*
 * Collects model geometry during each frame and draws a coloured edge and glow around each model
 * part. Vertices go into static per-atlas batches, each tagged with a colour hashed from owner and
 * layer. A highest-priority frame-start listener clears that state, and a lowest-priority
 * after-level listener consumes it. That listener uploads the batches and paints the colours into
 * an offscreen id texture, using one of four depth pipelines picked by shader-pack and bridge
 * state. It then additively draws a full-screen triangle onto the main colour target, scissored to
 * the projected bounds. A runtime failure while drawing, or a pipeline that fails precompilation,
 * sets disabled, after which accepting refuses all input.
 */
package net.mcreator.bleachcraft.client.deathdealing;

import com.mojang.blaze3d.systems.ScissorState;

import java.util.Map;

import net.mcreator.bleachcraft.client.vfx.SenbonzakuraMaterials;

/**
 * The per-part outline for the Hasshein.
 *
 * <p>Submitted quads are grouped by atlas and each part gets a stable id
 * colour. A private pass renders the parts into their own colour target, depth
 * tested either against the main depth or against a private depth target; a
 * full-screen pass then outlines the id image and adds a short glow over the
 * frame.
 *
 * <p>Faults disable it for the session with one warning.
 */
public final class HassheinPartOutline {
	/**
	 * Cap on vertices summed over all batches per frame; a submission that would pass it is
	 * dropped whole, not cut short.
	 */
	private static final int MAX_VERTICES = 65536;

	// Depth bias for the native id pass.
	private static final float BIAS_FACTOR = 1.0F;
	private static final float BIAS_UNITS = 4.0F;

	/**
	 * Extra bind group, added only to the scene pipelines, that exposes the scene depth to the id
	 * shader.
	 */
	private static final com.mojang.blaze3d.pipeline.BindGroupLayout SCENE_DEPTH =
			com.mojang.blaze3d.pipeline.BindGroupLayout.builder().withSampler("SceneDepthSampler").build();

	private static final com.mojang.blaze3d.pipeline.BindGroupLayout COMPOSITE_LAYOUT =
			com.mojang.blaze3d.pipeline.BindGroupLayout.builder()
					.withSampler("PartSampler")
					.withUniform("HassheinPartOutline", com.mojang.blaze3d.shaders.UniformType.UNIFORM_BUFFER)
					.build();

	/**
	 * Tests against the main depth buffer, which the id pass loads rather than clears, so parts
	 * hidden by the world are left out of the id image.
	 */
	private static final com.mojang.blaze3d.pipeline.RenderPipeline ID_NATIVE = id("native",
			new com.mojang.blaze3d.pipeline.DepthStencilState(com.mojang.blaze3d.platform.CompareOp.GREATER_THAN_OR_EQUAL,
					true, BIAS_FACTOR, BIAS_UNITS),
			false, false);

	/**
	 * Used with the private depth target, which the id pass clears to 0.0, so under
	 * GREATER_THAN_OR_EQUAL the parts only occlude one another.
	 */
	private static final com.mojang.blaze3d.pipeline.RenderPipeline ID_PRIVATE = id("private",
			new com.mojang.blaze3d.pipeline.DepthStencilState(
					com.mojang.blaze3d.platform.CompareOp.GREATER_THAN_OR_EQUAL, true),
			false, false);

	/**
	 * Scene pipelines compile with HP_SCENE_DEPTH and sample the bridge's scene depth; the forward
	 * one also defines HP_FORWARD and is picked when the bridge reports forwardDepth.
	 */
	private static final com.mojang.blaze3d.pipeline.RenderPipeline ID_SCENE = id("scene",
			new com.mojang.blaze3d.pipeline.DepthStencilState(
					com.mojang.blaze3d.platform.CompareOp.GREATER_THAN_OR_EQUAL, true),
			true, false);

	private static final com.mojang.blaze3d.pipeline.RenderPipeline ID_SCENE_FORWARD = id("scene_forward",
			new com.mojang.blaze3d.pipeline.DepthStencilState(
					com.mojang.blaze3d.platform.CompareOp.GREATER_THAN_OR_EQUAL, true),
			true, true);

	/**
	 * Blends additively into the main colour target, so the outline and glow add light and never
	 * darken the frame.
	 */
	private static final com.mojang.blaze3d.pipeline.RenderPipeline COMPOSITE =
			com.mojang.blaze3d.pipeline.RenderPipeline.builder()
					.withLocation(rl("pipeline/hasshein_part_outline"))
					.withVertexShader(rl("core/reiatsu/screen_triangle"))
					.withFragmentShader(rl("core/reiatsu/hasshein_part_outline"))
					.withBindGroupLayout(COMPOSITE_LAYOUT)
					.withColorTargetState(new com.mojang.blaze3d.pipeline.ColorTargetState(
							java.util.Optional.of(com.mojang.blaze3d.pipeline.BlendFunction.ADDITIVE),
							com.mojang.blaze3d.GpuFormat.RGBA8_UNORM,
							7))
					.withPrimitiveTopology(com.mojang.blaze3d.PrimitiveTopology.TRIANGLES)
					.withCull(false)
					.build();

	/**
	 * Four std140 vec4s, 16 bytes each, so 64 bytes, matching the four putVec4 calls in
	 * writeUniforms.
	 */
	private static final int UNIFORM_SIZE = new com.mojang.blaze3d.buffers.Std140SizeCalculator()
			.putVec4().putVec4().putVec4().putVec4().get();

	/**
	 * Insertion-ordered, so atlases are drawn in the order they were first seen. Batches are never
	 * removed, only reset to size 0, so their arrays are kept across frames.
	 */
	private static final Map<net.minecraft.resources.Identifier, Batch> BATCHES = new java.util.LinkedHashMap<>();
	private static int vertices;
	/**
	 * Glow colour of the nearest glowing submission this frame, held by reference; null means
	 * writeUniforms falls back to the layout colour.
	 */
	private static float[] glow;
	private static double glowDistance = Double.MAX_VALUE;
	private static boolean disabled;
	/**
	 * Pipelines already precompiled successfully, so each is checked only once per session.
	 */
	private static final java.util.Set<com.mojang.blaze3d.pipeline.RenderPipeline> CHECKED = new java.util.HashSet<>();

	private static net.minecraft.client.renderer.StagedVertexBuffer staged;
	private static com.mojang.blaze3d.textures.GpuTexture idTexture;
	private static com.mojang.blaze3d.textures.GpuTextureView idView;
	private static com.mojang.blaze3d.textures.GpuTexture privateDepth;
	private static com.mojang.blaze3d.textures.GpuTextureView privateDepthView;
	private static com.mojang.blaze3d.buffers.GpuBuffer uniforms;
	private static boolean registered;

	private HassheinPartOutline() {
	}

	/**
	 * Guarded so repeated calls do not attach the listeners twice. The HIGHEST priority on frame
	 * start and LOWEST on after-level bracket the window in which submit can fill batches.
	 */
	public static void register() {
		if (registered)
			return;
		registered = true;
		net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.HIGHEST,
				HassheinPartOutline::onFrameStart);
		net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOWEST,
				HassheinPartOutline::afterLevel);
	}

	/** Whether the part outline should be drawn for the ability rendering now. */
	public static boolean accepting() {
		// Refuses while disabled, while colour output is redirected elsewhere, when the bridge
		// says not to render, or during a shadow pass.
		return !disabled && com.mojang.blaze3d.systems.RenderSystem.outputColorTextureOverride == null
				&& net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderBridge.shouldRender()
				&& !SenbonzakuraMaterials.renderingShadowPass();
	}

	/**
	 * Queues entity quads (POSITION_TEX_COLOR, four vertices per face) under one
	 * part's id. {@code glowRgb} is the glow colour of this geometry; the
	 * submission with the smallest {@code distanceSq} wins. Pass null for none.
	 */
	public static void submit(int ownerId, String layerKey, net.minecraft.resources.Identifier atlas,
			float[] xyz, float[] uv, int from, int count, float[] glowRgb, double distanceSq) {
		// Fewer than four vertices cannot form a quad. A submission is either taken whole or not
		// at all, so batches always hold complete quads when callers pass multiples of four.
		if (count < 4 || !accepting() || vertices + count > MAX_VERTICES)
			return;
		Batch batch = BATCHES.computeIfAbsent(atlas, key -> new Batch());
		// Every vertex of this call gets the same colour, which is what lets the composite shader
		// tell this part from its neighbours.
		int colour = colour(ownerId, layerKey);
		batch.ensure(count);
		// xyz is read three floats per vertex and uv two, starting at vertex from, so both arrays
		// must cover from + count vertices.
		for (int v = from; v < from + count; v++) {
			batch.put(xyz[v * 3], xyz[v * 3 + 1], xyz[v * 3 + 2], uv[v * 2], uv[v * 2 + 1], colour);
		}
		vertices += count;
		// Strict less-than, so on equal distances the earlier submission keeps the glow.
		if (glowRgb != null && distanceSq < glowDistance) {
			glowDistance = distanceSq;
			glow = glowRgb;
		}
	}

	/**
	 * Records the vertices {@code geometry} emits for {@code pose} and queues
	 * them.
	 */
	public static void submit(int ownerId, String layerKey, net.minecraft.resources.Identifier atlas,
			com.mojang.blaze3d.vertex.PoseStack.Pose pose,
			java.util.function.BiConsumer<com.mojang.blaze3d.vertex.PoseStack.Pose, com.mojang.blaze3d.vertex.VertexConsumer> geometry,
			float[] glowRgb, double distanceSq) {
		if (!accepting())
			return;
		// One recorder per thread is reused; resetting count discards the previous call's
		// vertices. This is only sound because they are copied into a batch before this method
		// returns.
		Recorder recorder = RECORDER.get();
		recorder.count = 0;
		geometry.accept(pose, recorder);
		// Normals captured by the recorder are not passed on; only position and UV reach the
		// batch.
		submit(ownerId, layerKey, atlas, recorder.xyz, recorder.uv, 0, recorder.count, glowRgb, distanceSq);
	}

	/**
	 * Stable id colour per (owner, layer), derived from an FNV-1a hash and kept
	 * bright so neighbouring parts stay distinguishable.
	 */
	static int colour(int ownerId, String layerKey) {
		// Key is the owner id, a bar, then the layer, so (1, "a") and (1, "b") hash differently.
		String key = ownerId + "|" + layerKey;
		// FNV-1a over the UTF-16 chars: XOR each char in, then multiply by the prime, with int
		// overflow wrapping.
		int h = 0x811C9DC5;
		for (int i = 0; i < key.length(); i++) {
			h ^= key.charAt(i);
			h *= 0x01000193;
		}
		// Masked to an unsigned 32-bit value so the modulo below never sees a negative.
		long u = h & 0xFFFFFFFFL;
		// Each channel uses different bits and a different prime modulus, mapped into 0.15–1.0.
		// For example, u % 997 = 0 gives 0.15, which rounds to 38, and 996 gives about 0.999,
		// which rounds to 255. Every channel is therefore 38–255 and never near black.
		float r = 0.15F + 0.85F * ((u) % 997) / 997.0F;
		float g = 0.15F + 0.85F * ((u >>> 10) % 991) / 991.0F;
		float b = 0.15F + 0.85F * ((u >>> 20) % 983) / 983.0F;
		// Alpha forced to 0xFF, so an id pixel is never fully transparent and differs from the
		// pass's clear colour of zero.
		return 0xFF000000 | (Math.round(r * 255) << 16) | (Math.round(g * 255) << 8) | Math.round(b * 255);
	}

	private static void onFrameStart(net.neoforged.neoforge.client.event.RenderFrameEvent.Pre event) {
		clearFrame();
	}

	/**
	 * Keeps each batch's arrays and only resets its size, so steady-state frames allocate nothing
	 * for vertex storage.
	 */
	private static void clearFrame() {
		for (Batch b : BATCHES.values())
			b.size = 0;
		vertices = 0;
		glow = null;
		glowDistance = Double.MAX_VALUE;
	}

	private static void afterLevel(net.neoforged.neoforge.client.event.RenderLevelStageEvent.AfterLevel event) {
		// Nothing submitted, or disabled: skip all GPU work but still reset any stray state.
		if (vertices == 0 || disabled) {
			clearFrame();
			return;
		}
		try {
			draw(event);
		} catch (RuntimeException | LinkageError failure) {
			// Setting disabled before releasing resources makes accepting refuse new geometry from
			// this point on.
			disabled = true;
			close();
			net.mcreator.bleachcraft.BleachcraftMod.LOGGER.warn(
					"Hasshein part outline disabled for this session: {}", failure.toString());
		} finally {
			// Runs after success, early return or failure alike, so batches never carry into the
			// next frame.
			clearFrame();
		}
	}

	private static void draw(net.neoforged.neoforge.client.event.RenderLevelStageEvent.AfterLevel event) {
		net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
		com.mojang.blaze3d.pipeline.RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
		com.mojang.blaze3d.textures.GpuTexture color = target.getColorTexture();
		com.mojang.blaze3d.textures.GpuTextureView colorView = target.getColorTextureView();
		com.mojang.blaze3d.textures.GpuTextureView mainDepth = target.getDepthTextureView();
		// The composite pipeline writes RGBA8_UNORM, so any other main colour format is skipped
		// for this frame rather than drawn.
		if (color == null || colorView == null || mainDepth == null
				|| color.getFormat() != com.mojang.blaze3d.GpuFormat.RGBA8_UNORM)
			return;
		com.mojang.blaze3d.buffers.GpuBufferSlice projection =
				com.mojang.blaze3d.systems.RenderSystem.getProjectionMatrixBuffer();
		if (projection == null)
			return;

		com.mojang.blaze3d.systems.GpuDevice device = com.mojang.blaze3d.systems.RenderSystem.getDevice();
		int width = color.getWidth(0);
		int height = color.getHeight(0);

		try (net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderBridge.Scope ignored =
				net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderBridge.open(
						net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext.WORLD)) {
			// pack is true with a bridge surface or a shader pack. Without pack the native
			// pipeline tests against the main depth. A pack alone uses the private depth, and the
			// bridge selects a scene pipeline, forward or not.
			boolean bridge = net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderBridge.offscreenSurface();
			boolean pack = bridge || SenbonzakuraMaterials.shaderPackInUse();
			com.mojang.blaze3d.pipeline.RenderPipeline idPipeline = !pack ? ID_NATIVE
					: (!bridge ? ID_PRIVATE
					: (net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderBridge.forwardDepth() ? ID_SCENE_FORWARD : ID_SCENE));
			// Each pipeline is compiled once; a failure disables the outline
			// with a single warning.
			if (!checked(device, idPipeline) || !checked(device, COMPOSITE))
				return;

			// Must precede building the passes, because idView, privateDepthView and uniforms are
			// read below.
			ensureTargets(device, width, height);
			if (staged == null) {
				staged = new net.minecraft.client.renderer.StagedVertexBuffer(
						() -> "BleachCraft Hasshein part outline", 32768);
			}

			// atlases and draws are filled in step, so index i in the id pass pairs each draw with
			// its atlas texture.
			java.util.List<net.minecraft.resources.Identifier> atlases = new java.util.ArrayList<>();
			java.util.List<net.minecraft.client.renderer.StagedVertexBuffer.Draw> draws = new java.util.ArrayList<>();
			try (net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderBridge.Scope geometry =
					net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderBridge.openGeometry()) {
				for (Map.Entry<net.minecraft.resources.Identifier, Batch> entry : BATCHES.entrySet()) {
					Batch b = entry.getValue();
					// Batches left empty after the frame clear are skipped, so they add no draw.
					if (b.size < 4)
						continue;
					net.minecraft.client.renderer.StagedVertexBuffer.Draw drawn =
							staged.appendDraw(com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_TEX_COLOR,
									com.mojang.blaze3d.PrimitiveTopology.QUADS);
					com.mojang.blaze3d.vertex.VertexConsumer out = staged.getVertexBuilder(drawn);
					float[] f = b.floats;
					int[] c = b.colours;
					for (int v = 0; v < b.size; v++) {
						// Five floats per vertex in Batch order: x, y, z, u, v.
						int o = v * 5;
						out.addVertex(f[o], f[o + 1], f[o + 2]).setUv(f[o + 3], f[o + 4]).setColor(c[v]);
					}
					atlases.add(entry.getKey());
					draws.add(drawn);
				}
			}
			// The upload must complete before the render passes reference the staged buffers.
			staged.upload();
			// The finally ensures endFrame runs even when the scissor check returns early or a
			// pass throws.
			try {
				com.mojang.blaze3d.systems.CommandEncoder encoder = device.createCommandEncoder();
				// The model-view matrix is copied into a new Matrix4f before being written as this
				// frame's transform.
				com.mojang.blaze3d.buffers.GpuBufferSlice transform =
						com.mojang.blaze3d.systems.RenderSystem.getDynamicUniforms()
								.writeTransform(new org.joml.Matrix4f(event.getModelViewMatrix()));

				// Pass 1 — paint every part's id into the private target, depth
				// tested against the main depth or the private depth target.
				com.mojang.blaze3d.systems.RenderPassDescriptor idPass =
						com.mojang.blaze3d.systems.RenderPassDescriptor.create(
										() -> "BleachCraft Hasshein part IDs")
								.withColorAttachment(idView, java.util.Optional.of(new org.joml.Vector4f(0, 0, 0, 0)))
								.withDepthAttachment(pack ? privateDepthView : mainDepth,
										pack ? java.util.OptionalDouble.of(0.0) : java.util.OptionalDouble.empty())
								.withRenderArea(new com.mojang.blaze3d.systems.RenderPass.RenderArea(
										0, 0, width, height));
				// Only scene pipelines declare SceneDepthSampler, so the view is fetched only when
				// bridge is set.
				com.mojang.blaze3d.textures.GpuTextureView sceneDepth =
						bridge ? net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderBridge.sceneDepth(mainDepth) : null;
				try (com.mojang.blaze3d.systems.RenderPass pass = encoder.createRenderPass(idPass)) {
					pass.setPipeline(idPipeline);
					com.mojang.blaze3d.systems.RenderSystem.bindDefaultUniforms(pass);
					pass.setUniform("DynamicTransforms", transform);
					pass.setUniform("Projection", projection);
					if (sceneDepth != null)
						pass.bindTexture("SceneDepthSampler", sceneDepth,
								com.mojang.blaze3d.systems.RenderSystem.getSamplerCache()
										.getClampToEdge(com.mojang.blaze3d.textures.FilterMode.NEAREST));
					// One indexed draw per atlas, each with its own texture bound as Sampler0; a
					// draw with no execute info is skipped.
					for (int i = 0; i < draws.size(); i++) {
						net.minecraft.client.renderer.StagedVertexBuffer.ExecuteInfo info =
								staged.getExecuteInfo(draws.get(i));
						if (info == null)
							continue;
						net.minecraft.client.renderer.texture.AbstractTexture atlas =
								minecraft.getTextureManager().getTexture(atlases.get(i));
						pass.bindTexture("Sampler0", atlas.getTextureView(),
								com.mojang.blaze3d.systems.RenderSystem.getSamplerCache()
										.getClampToEdge(com.mojang.blaze3d.textures.FilterMode.NEAREST));
						pass.setVertexBuffer(0, info.vertexBuffer().slice());
						pass.setIndexBuffer(info.indexBuffer(), info.indexType());
						pass.drawIndexed(info.indexCount(), 1, info.firstIndex(), info.baseVertex(), 0);
					}
				}

				// Pass 2 — outline the id image over the live frame. The scissor
				// must cover the screen bounds of quads AND glow reach.
				float pad = writeUniforms(encoder, width, height);
				// pad is the pixel reach of line plus glow. Two more pixels are added, so edge
				// pixels are not clipped by the scissor.
				ScissorState scissor = bounds(event, width, height, (int) Math.ceil(pad) + 2);
				// An enabled scissor with no area means nothing is on screen, so the composite is
				// skipped. A disabled scissor means it runs over the whole screen.
				if (scissor.enabled() && (scissor.width() <= 0 || scissor.height() <= 0))
					return;
				com.mojang.blaze3d.systems.RenderPassDescriptor composite =
						com.mojang.blaze3d.systems.RenderPassDescriptor.create(
										() -> "BleachCraft Hasshein part outline")
								.withColorAttachment(colorView)
								.withRenderArea(new com.mojang.blaze3d.systems.RenderPass.RenderArea(
										0, 0, width, height));
				try (com.mojang.blaze3d.systems.RenderPass pass = encoder.createRenderPass(composite)) {
					pass.setPipeline(COMPOSITE);
					if (scissor.enabled())
						pass.enableScissor(scissor.x(), scissor.y(), scissor.width(), scissor.height());
					pass.bindTexture("PartSampler", idView,
							com.mojang.blaze3d.systems.RenderSystem.getSamplerCache()
									.getClampToEdge(com.mojang.blaze3d.textures.FilterMode.NEAREST));
					pass.setUniform("HassheinPartOutline", uniforms);
					// Three vertices with no vertex buffer: the screen-triangle shader makes the
					// full-screen triangle itself.
					pass.draw(3, 1, 0, 0);
				}
			} finally {
				// Closes the staged buffer's frame on every path that reached upload.
				staged.endFrame();
			}
		}
	}

	private static com.mojang.blaze3d.systems.ScissorState bounds(
			net.neoforged.neoforge.client.event.RenderLevelStageEvent.AfterLevel event,
			int width, int height, int padding) {
		// Clip matrix is projection times model-view, the same transform the id pass applies, so
		// the bounds match what was drawn.
		org.joml.Matrix4f clip = new org.joml.Matrix4f(
				event.getLevelRenderState().cameraRenderState.projectionMatrix)
				.mul(event.getModelViewMatrix());
		net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuScreenBounds bounds =
				new net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuScreenBounds(clip);
		// Every vertex of every batch is projected; the scissor is their combined screen rectangle
		// widened by padding.
		for (Batch b : BATCHES.values()) {
			float[] f = b.floats;
			for (int v = 0; v < b.size; v++)
				bounds.accept(f[v * 5], f[v * 5 + 1], f[v * 5 + 2]);
		}
		return bounds.scissor(width, height, padding);
	}

	private static float writeUniforms(com.mojang.blaze3d.systems.CommandEncoder encoder, int width, int height) {
		// Widths scale with screen height against 1080, clamped to 0.75–2.0. At 1440 the scale is
		// 1.333, so if num yields 1.3 and 7.0, halfWidth is 1.733 and reach 9.333. The returned
		// pad is then 11.07, and draw pads the scissor by 12 + 2 = 14.
		float scale = Math.max(0.75F, Math.min(2.0F, height / 1080.0F));
		float halfWidth = net.mcreator.bleachcraft.ability.deathdealing.DeathdealingLayout.num("HASSHEIN_LOOK", "part_outline.half_width", 1.3F) * scale;
		float reach = net.mcreator.bleachcraft.ability.deathdealing.DeathdealingLayout.num("HASSHEIN_LOOK", "part_outline.glow_px", 7.0F) * scale;
		float strength = net.mcreator.bleachcraft.ability.deathdealing.DeathdealingLayout.num("HASSHEIN_LOOK", "part_outline.glow", 0.45F);
		float line = net.mcreator.bleachcraft.ability.deathdealing.DeathdealingLayout.num("HASSHEIN_LOOK", "part_outline.strength", 1.0F);
		float[] lineRgb = net.mcreator.bleachcraft.ability.deathdealing.DeathdealingLayout.rgb("HASSHEIN_LOOK", "part_outline.line", 0xF6EEFF);
		// Falls back to the layout outline glow colour when no submission supplied one this frame.
		float[] glowRgb = glow != null ? glow
				: net.mcreator.bleachcraft.ability.deathdealing.DeathdealingLayout.rgb("HASSHEIN_LOOK", "outline_glow", 0xC9A8FF);
		try (org.lwjgl.system.MemoryStack stack = org.lwjgl.system.MemoryStack.stackPush()) {
			com.mojang.blaze3d.buffers.Std140Builder b =
					com.mojang.blaze3d.buffers.Std140Builder.onStack(stack, UNIFORM_SIZE);
			// Packing order must match the shader's uniform block: parameters, line colour, glow
			// colour, then size with reciprocals.
			b.putVec4(halfWidth, reach, strength, line);
			b.putVec4(lineRgb[0], lineRgb[1], lineRgb[2], 0);
			b.putVec4(glowRgb[0], glowRgb[1], glowRgb[2], 0);
			b.putVec4(width, height, 1.0F / width, 1.0F / height);
			// Written each frame into the buffer ensureTargets keeps, before the composite pass
			// binds it.
			encoder.writeToBuffer(uniforms.slice(), b.get());
		}
		return halfWidth + reach;
	}

	private static boolean checked(
			com.mojang.blaze3d.systems.GpuDevice device, com.mojang.blaze3d.pipeline.RenderPipeline pipeline) {
		if (CHECKED.contains(pipeline))
			return true;
		// A failed compile disables the whole outline. The pipeline is not added to CHECKED, and
		// accepting refuses further work after that.
		if (!device.precompilePipeline(pipeline).isValid()) {
			disabled = true;
			net.mcreator.bleachcraft.BleachcraftMod.LOGGER.warn(
					"Hasshein part outline pipeline {} did not compile; the outline is off.", pipeline.getLocation());
			return false;
		}
		CHECKED.add(pipeline);
		return true;
	}

	private static void ensureTargets(com.mojang.blaze3d.systems.GpuDevice device, int width, int height) {
		// Fast path when the id texture is open and the size is unchanged. The uniform buffer can
		// still be missing here, so it is recreated alone if closed.
		if (idTexture != null && !idTexture.isClosed() && idTexture.getWidth(0) == width
				&& idTexture.getHeight(0) == height) {
			if (uniforms == null || uniforms.isClosed())
				uniforms = device.createBuffer(
						() -> "BleachCraft Hasshein part outline uniforms", 136, UNIFORM_SIZE);
			return;
		}
		// Size changed or textures lost: every target is released and rebuilt at the new size
		// together, so the id and depth images always match the main colour.
		closeTargets();
		int usage = 12;
		idTexture = device.createTexture(() -> "BleachCraft Hasshein part IDs", usage,
				com.mojang.blaze3d.GpuFormat.RGBA8_UNORM, width, height, 1, 1);
		idView = device.createTextureView(idTexture);
		// Private depth shares the id texture's size so it can be attached to the same pass.
		privateDepth = device.createTexture(() -> "BleachCraft Hasshein part depth", usage,
				com.mojang.blaze3d.GpuFormat.D32_FLOAT, width, height, 1, 1);
		privateDepthView = device.createTextureView(privateDepth);
		uniforms = device.createBuffer(() -> "BleachCraft Hasshein part outline uniforms", 136, UNIFORM_SIZE);
	}

	/**
	 * Views are closed before their textures. All fields are nulled so ensureTargets takes its
	 * rebuild path next time.
	 */
	private static void closeTargets() {
		if (idView != null && !idView.isClosed())
			idView.close();
		if (idTexture != null && !idTexture.isClosed())
			idTexture.close();
		if (privateDepthView != null && !privateDepthView.isClosed())
			privateDepthView.close();
		if (privateDepth != null && !privateDepth.isClosed())
			privateDepth.close();
		if (uniforms != null && !uniforms.isClosed())
			uniforms.close();
		idView = null;
		idTexture = null;
		privateDepthView = null;
		privateDepth = null;
		uniforms = null;
	}

	/**
	 * Releases all GPU resources. staged is nulled so a later draw would build a new one.
	 */
	private static void close() {
		closeTargets();
		if (staged != null)
			staged.close();
		staged = null;
	}

	/**
	 * Builds the shared id pipeline: the part-id shaders, matrices and Sampler0 bind groups,
	 * QUADS, no culling, and no blending so each part's id colour overwrites what lies beneath it.
	 */
	private static com.mojang.blaze3d.pipeline.RenderPipeline id(String name,
			com.mojang.blaze3d.pipeline.DepthStencilState depthStencil, boolean sceneDepth, boolean forward) {
		com.mojang.blaze3d.pipeline.RenderPipeline.Builder builder =
				com.mojang.blaze3d.pipeline.RenderPipeline.builder()
						.withLocation(rl("pipeline/hasshein_part_id_" + name))
						.withVertexShader(rl("core/hasshein_part_id"))
						.withFragmentShader(rl("core/hasshein_part_id"))
						.withBindGroupLayout(net.minecraft.client.renderer.BindGroupLayouts.MATRICES_PROJECTION)
						.withBindGroupLayout(net.minecraft.client.renderer.BindGroupLayouts.SAMPLER0)
						.withColorTargetState(new com.mojang.blaze3d.pipeline.ColorTargetState(
								java.util.Optional.empty(), com.mojang.blaze3d.GpuFormat.RGBA8_UNORM,
								15))
						.withDepthStencilState(depthStencil)
						.withVertexBinding(0, com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_TEX_COLOR)
						.withPrimitiveTopology(com.mojang.blaze3d.PrimitiveTopology.QUADS)
						.withCull(false);
		// Scene variants add the scene depth bind group and a shader define; forward adds a second
		// define on top.
		if (sceneDepth)
			builder = builder.withBindGroupLayout(SCENE_DEPTH).withShaderDefine("HP_SCENE_DEPTH");
		if (forward)
			builder = builder.withShaderDefine("HP_FORWARD");
		return builder.build();
	}

	private static net.minecraft.resources.Identifier rl(String path) {
		return net.minecraft.resources.Identifier.fromNamespaceAndPath("bleachcraft", path);
	}

	/** Per-atlas append buffer: five floats and one colour per vertex. */
	private static final class Batch {
		/**
		 * Starts with room for 1024 vertices; floats holds five per vertex.
		 */
		float[] floats = new float[5120];
		int[] colours = new int[1024];
		int size;

		/**
		 * Grows to at least double. For example, size 1000 plus 100 needs 1100 > 1024, so cap
		 * becomes 2048 and floats 10240. copyOf keeps the existing vertices.
		 */
		void ensure(int more) {
			int need = size + more;
			if (need <= colours.length)
				return;
			int cap = Math.max(need, colours.length * 2);
			floats = java.util.Arrays.copyOf(floats, cap * 5);
			colours = java.util.Arrays.copyOf(colours, cap);
		}

		/**
		 * Caller must call ensure first; put does no bounds check of its own.
		 */
		void put(float x, float y, float z, float u, float v, int colour) {
			int o = size * 5;
			floats[o] = x;
			floats[o + 1] = y;
			floats[o + 2] = z;
			floats[o + 3] = u;
			floats[o + 4] = v;
			colours[size++] = colour;
		}
	}

	private static final ThreadLocal<Recorder> RECORDER = ThreadLocal.withInitial(Recorder::new);

	/**
	 * Vertex consumer that records each vertex's position, UV and normal;
	 * colours, overlay and light are ignored.
	 */
	public static final class Recorder implements com.mojang.blaze3d.vertex.VertexConsumer {
		/**
		 * All three arrays start at 512 vertices and are doubled together, so the same vertex
		 * index is valid in each.
		 */
		public float[] xyz = new float[4 * 3 * 128];
		public float[] uv = new float[4 * 2 * 128];
		public float[] normal = new float[4 * 3 * 128];
		public int count;

		@Override
		public com.mojang.blaze3d.vertex.VertexConsumer addVertex(float x, float y, float z) {
			// Growth is triggered by position alone, since addVertex is the only call that
			// advances count.
			if (count * 3 + 3 > xyz.length) {
				xyz = java.util.Arrays.copyOf(xyz, xyz.length * 2);
				uv = java.util.Arrays.copyOf(uv, uv.length * 2);
				normal = java.util.Arrays.copyOf(normal, normal.length * 2);
			}
			xyz[count * 3] = x;
			xyz[count * 3 + 1] = y;
			xyz[count * 3 + 2] = z;
			count++;
			return this;
		}

		@Override
		public com.mojang.blaze3d.vertex.VertexConsumer setColor(int r, int g, int b, int a) {
			return this;
		}

		@Override
		public com.mojang.blaze3d.vertex.VertexConsumer setColor(int argb) {
			return this;
		}

		@Override
		public com.mojang.blaze3d.vertex.VertexConsumer setUv(float u, float v) {
			// UV applies to the most recent vertex; a call before any addVertex is ignored.
			if (count > 0) {
				uv[(count - 1) * 2] = u;
				uv[(count - 1) * 2 + 1] = v;
			}
			return this;
		}

		@Override
		public com.mojang.blaze3d.vertex.VertexConsumer setUv1(int u, int v) {
			return this;
		}

		@Override
		public com.mojang.blaze3d.vertex.VertexConsumer setUv2(int u, int v) {
			return this;
		}

		@Override
		public com.mojang.blaze3d.vertex.VertexConsumer setNormal(float x, float y, float z) {
			// Like setUv, stored against the last added vertex and ignored when none exists.
			if (count > 0) {
				normal[(count - 1) * 3] = x;
				normal[(count - 1) * 3 + 1] = y;
				normal[(count - 1) * 3 + 2] = z;
			}
			return this;
		}

		@Override
		public com.mojang.blaze3d.vertex.VertexConsumer setLineWidth(float width) {
			return this;
		}
	}
}
