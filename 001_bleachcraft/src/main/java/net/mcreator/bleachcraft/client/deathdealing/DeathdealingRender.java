package net.mcreator.bleachcraft.client.deathdealing;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuConsumerRole;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderDescriptor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;

/**
 * Shared render helpers for the Hasshein visuals.
 */
public final class DeathdealingRender {
	private DeathdealingRender() {}

	public static final ReiatsuShaderDescriptor GLOW_ONLY = new ReiatsuShaderDescriptor(ReiatsuShaderDescriptor.ColorSource.FIXED, ReiatsuShaderDescriptor.SurfaceMode.ADDITIVE_OVERLAY,
			true, false, true, 1, 0, 2.5F, 0.8F, ReiatsuShaderDescriptor.OutlineMode.INTERNAL, 0, ReiatsuShaderDescriptor.DepthPolicy.TEST_ONLY, 0xC9A8FF,
			net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuConsumerRole.GENERIC);

	public static void register(net.neoforged.bus.api.IEventBus modBus) {
		HassheinPartOutline.register();
		GiftBallVisuals.register();
		LethalOverdriveStaff.register();
		LethalOverdriveVfx.register();
	}
	static final int WHITE = 0xFFFFFFFF, FULL_BRIGHT = 0x00F000F0;
	static final float PLAYER_SCALE = 0.9375F;

	public static ReiatsuMaterialState state(float[] rgb) {
		// Channels are clamped before packing so out-of-range floats cannot spill into
		// neighbouring bytes, e.g. (1, 0.5, 0) packs to 0xFF8000.
		int color = Math.round(clamp(rgb[0]) * 255) << 16 | Math.round(clamp(rgb[1]) * 255) << 8 | Math.round(clamp(rgb[2]) * 255);
		return new ReiatsuMaterialState(GLOW_ONLY, ReiatsuProfileSnapshot.parityColor(color), rgb[0], rgb[1], rgb[2]);
	}

	static ReiatsuRenderContext context() {
		// A set colour output override is taken to mean GUI rendering; otherwise world.
		return RenderSystem.outputColorTextureOverride != null ? ReiatsuRenderContext.GUI : ReiatsuRenderContext.WORLD;
	}

	static float clock(Level level, float partial) {
		// Game time wraps every 24000 ticks so the float clock stays small, at most 1200 seconds,
		// keeping precision; animation jumps once per wrap.
		long time = level == null ? 0 : level.getGameTime() % 24000L;
		return (time + partial) / 20F;
	}

	static float partial() {
		return Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
	}

	static PoseStack.Pose identity() {
		return new PoseStack().last();
	}

	/**
	 * Arrays are read as xyz and normal triples and uv pairs; from and to are vertex indices, not
	 * array offsets.
	 */
	static void replay(VertexConsumer out, float[] xyz, float[] uv, float[] normal, int from, int to, int color) {
		for(int v = from; v < to; v++) {
			out.addVertex(xyz[v * 3], xyz[v * 3 + 1], xyz[v * 3 + 2], color, uv[v * 2], uv[v * 2 + 1],
					OverlayTexture.NO_OVERLAY, FULL_BRIGHT, normal[v * 3], normal[v * 3 + 1], normal[v * 3 + 2]);
		}
	}

	// Rest position rides the overlay and light channels as fixed-point
	// shorts (REST_SCALE per block, clamped to ±32767): overlay carries x and
	// y, light carries z in its low half and REST_MARK in its high half.
	public static final int REST_MARK = 0x5A5A;
	/** Fixed-point scale of the packed rest position. */
	public static final float REST_SCALE = 2048;

	/**
	 * 2048 units per block with a ±32767 clamp limits rest positions to about ±16 blocks; 1.5
	 * blocks packs as 3072.
	 */
	private static int restShort(float block) {
		int v = Math.round(block * REST_SCALE);
		// The clamp is symmetric at ±32767, so -32768 never appears; masking keeps the sign in
		// two's-complement 16 bits.
		return Math.max(-32767, Math.min(32767, v)) & 0xFFFF;
	}

	public static int restOverlay(float gridX, float gridY) {
		return restShort(gridX) | restShort(gridY) << 16;
	}

	public static int restLight(float gridZ) {
		// REST_MARK in the high half lets a reader tell packed rest data from ordinary light
		// values.
		return restShort(gridZ) | REST_MARK << 16;
	}

	/**
	 * Re-emit vertices {@code from} (inclusive) to {@code to} (exclusive) with
	 * the given rest positions, scaled by {@code restScale}, packed into the
	 * overlay and light channels.
	 */
	public static void replayRest(VertexConsumer out, float[] xyz, float[] uv, float[] normal, float[] rest,
			float restScale, int from, int to, int color) {
		for(int v = from; v < to; v++) {
			out.addVertex(xyz[v * 3], xyz[v * 3 + 1], xyz[v * 3 + 2], color, uv[v * 2], uv[v * 2 + 1],
					restOverlay(rest[v * 3] * restScale, rest[v * 3 + 1] * restScale),
					restLight(rest[v * 3 + 2] * restScale), normal[v * 3], normal[v * 3 + 1], normal[v * 3 + 2]);
		}
	}

	static float clamp(float value) {
		return Math.max(0F, Math.min(1F, value));
	}

	/**
	 * Unit lat/long sphere stored as a table of quad corners (LON x LAT quads).
	 */
	static final class Sphere {
		static final int LON = 40, LAT = 28;
		static final float[] CORNERS = build();
		/**
		 * QUADS is declared after CORNERS but is a compile-time constant, so build() sees 1120
		 * here rather than 0.
		 */
		static final int QUADS = LON * LAT;

		private Sphere() {}

		private static float[] build() {
			final float[] out = new float[QUADS * 4 * 3];
			int o = 0;
			for(int j = 0; j < LAT; j++) {
				double t0 = Math.PI * j / LAT, t1 = Math.PI * (j + 1) / LAT;
				for(int i = 0; i < LON; i++) {
					double p0 = 2.0 * Math.PI * i / LON, p1 = 2.0 * Math.PI * (i + 1) / LON;
					double[][] ring = {{t0, p0}, {t1, p0}, {t1, p1}, {t0, p1}};
					for(double[] c : ring) {
						out[o++] = (float) (Math.sin(c[0]) * Math.cos(c[1]));
						// Y is the polar axis: j = 0 sits at the top pole (y = 1).
						out[o++] = (float) Math.cos(c[0]);
						out[o++] = (float) (Math.sin(c[0]) * Math.sin(c[1]));
					}
				}
			}
			return out;
		}

		/**
		 * Write a sphere at (cx,cy,cz) with radius r, relative to the eye at
		 * the origin. When the eye is outside the sphere, quads facing away
		 * past the silhouette are skipped. Normals are the radial corner
		 * directions.
		 */
		static void write(VertexConsumer out, float cx, float cy, float cz, float r, int color, float u, float v) {
			float ox = cx, oy = cy, oz = cz;
			float d = (float) Math.sqrt(ox * ox + oy * oy + oz * oz);
			// With the eye at the centre, any fixed direction works, since the silhouette test
			// below is then disabled.
			float eyeX = d > 1.0e-4F ? -ox / d : 0, eyeY = d > 1.0e-4F ? -oy / d : 0, eyeZ = d > 1.0e-4F ? -oz / d : 1;
			// Facing quads satisfy dot > r/d; the 0.10 margin keeps rim quads. Inside the sphere,
			// -2 is below every dot, so all quads draw.
			float silhouette = d > r ? r / d - 0.10F : -2.0F;
			float[] c = CORNERS;
			for(int q = 0; q < QUADS; q++) {
				int o = q * 12;
				float nx = c[o] + c[o + 3] + c[o + 6] + c[o + 9];
				float ny = c[o + 1] + c[o + 4] + c[o + 7] + c[o + 10];
				float nz = c[o + 2] + c[o + 5] + c[o + 8] + c[o + 11];
				float g = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
				// Skips quads whose corner sum cancels to nothing.
				if(g < 1.0e-6F)
					continue;
				nx /= g;
				ny /= g;
				nz /= g;
				if(nx * eyeX + ny * eyeY + nz * eyeZ < silhouette)
					continue;
				for(int k = 0; k < 4; k++) {
					int p = o + k * 3;
					out.addVertex(cx + c[p] * r, cy + c[p + 1] * r, cz + c[p + 2] * r, color, u, v,
							OverlayTexture.NO_OVERLAY, FULL_BRIGHT, c[p], c[p + 1], c[p + 2]);
				}
			}
		}
	}
}
