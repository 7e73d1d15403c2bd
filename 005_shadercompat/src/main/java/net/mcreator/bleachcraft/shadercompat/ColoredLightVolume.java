/*
 * Keeps a 64-block cube of colored light around the camera as a 512x512 RGBA atlas texture. The
 * atlas is rebuilt from the engine's radiance snapshot whenever the snapshot object or the cube's
 * origin changes. On a snapshot change, the old atlas and its origin are kept as the previous
 * volume, and a blend factor ramps from 0 to 1 over 50 ms so the shader can interpolate between
 * the two. draw runs update itself and then issues a single triangle that samples both volumes and
 * both depth textures. endFrame is meant to run once per frame, and close frees every GPU resource
 * so the next update recreates them.
 */
package net.mcreator.bleachcraft.shadercompat;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Optional;

import net.irisshaders.iris.targets.RenderTargets;
import net.irisshaders.iris.uniforms.CapturedRenderingState;
import net.mcreator.bleachcraft.client.render.reiatsu.light.ReiatsuColoredLightEngine;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DynamicUniformStorage;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class ColoredLightVolume implements AutoCloseable {
	/**
	 * The 64 z-slices of 64x64 cells are tiled 8 per row, and 8 times 64 gives the 512-pixel atlas
	 * edge.
	 */
	static final int SIDE = 64, ATLAS = 512;
	/**
	 * Both pipelines are built when the class loads; they differ only in the BC_REVERSE_Z shader
	 * define.
	 */
	static final RenderPipeline PIPELINE = lightPipeline(false), PIPELINE_REVERSE = lightPipeline(true);
	private static RenderPipeline lightPipeline(boolean reverseDepth) {
		var builder = RenderPipeline.builder()
				.withLocation(IrisReiatsuBridge.id(reverseDepth ? "pipeline/colored_light_reverse" : "pipeline/colored_light"))
				.withVertexShader(IrisReiatsuBridge.id("core/screen"))
				.withFragmentShader(IrisReiatsuBridge.id("core/colored_light"))
				.withBindGroupLayout(BindGroupLayout.builder().withSampler("LightVolume").withSampler("PreviousLightVolume")
						.withSampler("SceneDepth").withSampler("MainDepth")
						.withUniform("LightState", UniformType.UNIFORM_BUFFER).build())
				.withColorTargetState(new ColorTargetState(Optional.of(BlendFunction.LIGHTNING), GpuFormat.RGBA8_UNORM, 0x7))
				.withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
				.withCull(false);
		if (reverseDepth) builder.withShaderDefine("BC_REVERSE_Z");
		return builder.build();
	}
	private DynamicUniformStorage<State> uniforms;
	/**
	 * Holds the snapshot map last written. It is compared by identity, not by contents.
	 */
	private Map<Long, ReiatsuColoredLightEngine.Radiance> uploaded;
	private GpuTexture texture, depthTexture, previousTexture;
	private GpuTextureView view, depthView, previousView;
	/**
	 * The System.nanoTime value at the last snapshot change; blend measures from it.
	 */
	private long changedNanos;
	private boolean interpolating;
	private int originX, originY, originZ, previousOriginX, previousOriginY, previousOriginZ;
	private boolean hasLight;
	/**
	 * Package-visible counters of completed draws and atlas uploads.
	 */
	long draws, uploads;

	// Packs the SIDE^3 volume around the camera into an ATLAS x ATLAS image, 8x8 z-slices.
	void update() {
		var field = ReiatsuColoredLightEngine.radianceSnapshot();
		// An empty snapshot turns drawing off but keeps the textures. Storing the empty map makes
		// the next non-empty snapshot count as a change.
		if (field.isEmpty()) {
			hasLight = false;
			uploaded = field;
			interpolating = false;
			return;
		}
		Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
		// The origin is floor(camera) minus 32 on each axis. For example, camera x of 10.7 gives
		// 10 - 32 = -22, so the cube covers -22 to 41.
		int x = (int) Math.floor(camera.x) - SIDE / 2, y = (int) Math.floor(camera.y) - SIDE / 2,
				z = (int) Math.floor(camera.z) - SIDE / 2;
		if (texture == null) {
			texture = RenderSystem.getDevice().createTexture("Reiatsu occluded RGB field", 5,
					GpuFormat.RGBA8_UNORM, ATLAS, ATLAS, 1, 1);
			view = RenderSystem.getDevice().createTextureView(texture);
		}
		// A new map object counts as a change even if its contents are equal. Crossing a block
		// boundary re-uploads without counting as a field change.
		if (field != uploaded || x != originX || y != originY || z != originZ) {
			var hadLight = hasLight;
			boolean fieldChanged = field != uploaded;
			// On a field change after a first upload, the current atlas becomes the previous one
			// and the old previous atlas is reused as the write target. At most two atlases ever
			// exist, and the second is allocated on the first swap.
			if (fieldChanged && uploaded != null) {
				var nextTexture = previousTexture;
				var nextView = previousView;
				previousTexture = texture;
				previousView = view;
				previousOriginX = originX;
				previousOriginY = originY;
				previousOriginZ = originZ;
				if (nextTexture == null) {
					nextTexture = RenderSystem.getDevice().createTexture(
							"Reiatsu next RGB field",
							5,
							GpuFormat.RGBA8_UNORM,
							ATLAS,
							ATLAS,
							1,
							1
					);
					nextView = RenderSystem.getDevice().createTextureView(nextTexture);
				}
				texture = nextTexture;
				view = nextView;
			}
			originX = x;
			originY = y;
			originZ = z;
			hasLight = false;
			// A fresh zero-filled image is built on each upload, so cells without an entry stay
			// zero.
			try (var image = new NativeImage(ATLAS, ATLAS, true)) {
				for (var entry : field.entrySet()) {
					var position = BlockPos.of(entry.getKey());
					int dx = position.getX() - x, dy = position.getY() - y, dz = position.getZ() - z;
					// Entries outside the cube are dropped.
					if (dx < 0 || dy < 0 || dz < 0 || dx >= SIDE || dy >= SIDE || dz >= SIDE) continue;
					var rgb = entry.getValue();
					// Each channel is scaled to 0-255 and clamped; for example, red 1.2 becomes
					// 306 and is clamped to 255.
					int red = Math.clamp(Math.round(rgb.red() * 255f), 0, 255),
							green = Math.clamp(Math.round(rgb.green() * 255f), 0, 255),
							blue = Math.clamp(Math.round(rgb.blue() * 255f), 0, 255);
					int encoded = 0xFF000000 | (red << 16) | (green << 8) | blue;
					// Slice dz goes in tile column dz%8 and row dz/8. For example, dz=10 puts cell
					// (dx, dy) at pixel (dx+128, dy+64).
					image.setPixel(dx + (dz % 8) * SIDE, dy + (dz / 8) * SIDE, encoded);
					// hasLight becomes true only if some cell inside the cube is not black.
					hasLight |= (red | green | blue) != 0;
				}
				RenderSystem.getDevice().createCommandEncoder().writeToTexture(texture, image);
			}
			uploaded = field;
			if (fieldChanged) {
				// Interpolation needs light in the previous volume and an existing previous atlas.
				// The very first upload has no swap, so it never interpolates.
				interpolating = hadLight && previousTexture != null;
				changedNanos = System.nanoTime();
			}
			uploads++;
		}
	}

	int textureId() {
		// Returns 0 when there is no atlas yet or the texture is not an OpenGL one.
		return texture instanceof GlTexture gl ? gl.glId() : 0;
	}

	int previousTextureId() {
		return previousTexture instanceof GlTexture gl ? gl.glId() : textureId();
	}

	boolean enabled() {
		return hasLight;
	}

	Vector3f previousOffset() {
		// Gives the shift from the previous origin to the current one in blocks; for example,
		// current x of -22 and previous x of -23 give 1.
		return previousTexture == null
				? new Vector3f()
				: new Vector3f(originX - previousOriginX, originY - previousOriginY, originZ - previousOriginZ);
	}

	float blend() {
		// 50,000,000 ns is 50 ms, so 25 ms after a change the blend is 0.5.
		return interpolating
				? Math.clamp((System.nanoTime() - changedNanos) / 50_000_000f, 0, 1)
				: 1f;
	}

	Vector3f cameraInVolume() {
		var camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
		// Right after an update each component lies between 32 and 33, since the origin sits 32
		// blocks below the floored camera.
		return new Vector3f((float) (camera.x - originX), (float) (camera.y - originY), (float) (camera.z - originZ));
	}

	void draw(GpuTextureView output, RenderTargets targets, boolean reverseDepth) {
		update();
		if (!hasLight) return;
		// Each uniform slot is 96 bytes: the 64-byte matrix plus eight 4-byte floats written by
		// State.write.
		if (uniforms == null) uniforms = new DynamicUniformStorage<>("Reiatsu Iris light", 96, 2);
		var depth = targets.getDepthTextureNoHand();
		// A new view is made only when Iris hands back a different depth texture object, and the
		// old view is closed first.
		if (depth != depthTexture) {
			if (depthView != null) depthView.close();
			depthTexture = depth;
			depthView = RenderSystem.getDevice().createTextureView(depth);
		}
		// The inverse of the gbuffer projection times the model-view matrix lets the shader
		// rebuild positions from depth.
		var inverse = new Matrix4f(CapturedRenderingState.INSTANCE.getGbufferProjection())
				.mul(CapturedRenderingState.INSTANCE.getGbufferModelView()).invert();
		Vector3f camera = cameraInVolume();
		Vector3f offset = previousOffset();
		GpuBufferSlice state = uniforms.writeUniform(new State(inverse, camera.x, camera.y, camera.z, blend(), offset));
		try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
				() -> "BleachCraft Iris occluded colored light", output, Optional.empty())) {
			pass.setPipeline(reverseDepth ? PIPELINE_REVERSE : PIPELINE);
			pass.setUniform("LightState", state);
			pass.bindTexture("LightVolume", view, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
			// Without a previous atlas the current one is bound twice, so both samplers read the
			// same data.
			pass.bindTexture("PreviousLightVolume", previousView == null ? view : previousView, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
			pass.bindTexture("SceneDepth", depthView, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
			pass.bindTexture("MainDepth", Minecraft.getInstance().gameRenderer.mainRenderTarget().getDepthTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
			// One triangle: three vertices, a single instance.
			pass.draw(3, 1, 0, 0);
		}
		draws++;
	}

	void endFrame() {
		// Does nothing until the first draw has created the uniform storage.
		if (uniforms != null) uniforms.endFrame();
	}

	@Override
	public void close() {
		// Views are closed before their textures. Every reference is then cleared so the next
		// update or draw recreates everything lazily.
		if (depthView != null) depthView.close();
		if (view != null) view.close();
		if (texture != null) texture.close();
		if (previousView != null) previousView.close();
		if (previousTexture != null) previousTexture.close();
		if (uniforms != null) uniforms.close();
		uniforms = null;
		depthTexture = null;
		depthView = null;
		view = null;
		texture = null;
		uploaded = null;
		hasLight = false;
		previousView = null;
		previousTexture = null;
		interpolating = false;
	}

	private record State(Matrix4f inverse, float x, float y, float z, float blend, Vector3f offset) implements DynamicUniformStorage.DynamicUniform {
		@Override
		public void write(ByteBuffer buffer) {
			// JOML's get(ByteBuffer) writes at the current position without moving it, so the 64
			// bytes are skipped by hand. Then come camera x, y, z, offset x, the atlas size, the
			// blend, offset y and offset z.
			inverse.get(buffer);
			buffer.position(buffer.position() + 64);
			buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(offset.x)
					.putFloat(ATLAS).putFloat(blend).putFloat(offset.y).putFloat(offset.z);
		}
	}
}
