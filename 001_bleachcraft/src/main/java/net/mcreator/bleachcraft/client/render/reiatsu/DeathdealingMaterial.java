/*
 * Describes a custom reiatsu material whose shader parameters are a flat float array, read as
 * consecutive vec4 slots of one of four named uniform blocks. A Builder sizes that array from the
 * chosen Block, callers fill slots through set or rgb using the slot constants, and build hands
 * the same array to the material. When drawing, prepare gates the material on alpha. The pipeline
 * for each pass comes from the block's family, textures are bound per block, and writeUniform
 * overwrites the block's policy slot with per-draw values before writing every vec4 in std140
 * order.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

/**
 * Custom reiatsu material backed by one of the Deathdealing uniform blocks.
 *
 * <p>
 * Slot constants index vec4 slots in the block's uniform values.
 */
public final class DeathdealingMaterial implements ReiatsuCustomMaterial {

	public static final Identifier ENERGY_ATLAS = Identifier.fromNamespaceAndPath("bleachcraft", "textures/effect/energy_atlas.png");
	public static final Identifier HOTSPOT_NOISE = Identifier.fromNamespaceAndPath("bleachcraft", "textures/effect/reiatsu_hotspot_noise.png");
	public static final Identifier PIXEL_ATLAS = Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/deathdealing_pixel_vfx.png");

	public static final int HS_CLOCK = 0;
	public static final int HS_ORIGIN = 1;
	public static final int HS_FORM = 2;
	public static final int HS_TINT = 3;
	public static final int HS_DEEP = 4;
	public static final int HS_CLOUD = 5;
	public static final int HS_GLOW = 6;
	public static final int HS_CLOTH = 7;
	public static final int HS_CLOTH_SHADE = 8;
	public static final int HS_CLOTH_GLOW = 9;
	public static final int HS_ORB = 10;
	public static final int HS_LOOK = 11;
	public static final int HS_AMBIENT = 12;
	public static final int HS_CAPTURE = 13;
	public static final int DP_CLOCK = 0;
	public static final int DP_SHAPE = 1;
	public static final int DP_AXIS = 2;
	public static final int DP_TINT = 3;
	public static final int DP_DARK = 4;
	public static final int DP_BODY = 5;
	public static final int DP_HOT = 6;
	public static final int DP_LIGHT = 7;
	public static final int DP_CORE = 8;
	public static final int DP_LOOK = 9;
	public static final int DP_LOOK2 = 10;
	public static final int DP_CAPTURE = 11;
	public static final int DD_CLOCK = 0;
	public static final int DD_BODY = 1;
	/**
	 * DD_BODY is 1 and the next DD_ constant is 5, so slots 2 to 4 have no names of their own.
	 */
	public static final int DD_ORIGIN = 5;
	public static final int DD_NORMAL = 6;
	public static final int DD_TINT = 7;
	public static final int DD_SHAPE = 8;
	public static final int DD_TEX = 9;
	public static final int DD_CAPTURE = 10;
	public static final int GB_CLOCK = 0;
	public static final int GB_SHAPE = 1;
	public static final int GB_LOOK = 2;
	public static final int GB_GROUND = 3;
	public static final int GB_DARK = 4;
	public static final int GB_BODY = 5;
	public static final int GB_HOT = 6;
	public static final int GB_LIGHT = 7;
	public static final int GB_CORE = 8;
	public static final int GB_SEAL_LOOK = 9;
	public static final int GB_CAPTURE = 10;
	public static final int GB_COUNTS = 12;
	public static final int GB_RIPPLE = 13;
	public static final int GB_EVENT = 14;
	public static final int GB_MIST = 15;
	public static final int GB_MIST_COLOUR = 16;
	public static final int GB_EVENT_CLOCK = 17;
	public static final int GB_WARP = 18;
	public static final int GB_WARP_CENTRE = 19;
	/**
	 * GB_NODES, GB_NODE_TIMES and GB_EDGES are 160 slots apart, and 340 + 160 = 500, the vec4
	 * count of DELUXE.
	 */
	public static final int GB_NODES = 20;
	public static final int GB_NODE_TIMES = 180;
	public static final int GB_EDGES = 340;

	/**
	 * Each constant holds the uniform block name, its size in vec4 slots and the slot that
	 * writeUniform overwrites, e.g. GALAXY is 15 slots with slot 14 as the last one.
	 */
	public enum Block {
		GALAXY("HassheinGalaxy", 15, 14), POISON("DeathdealingPoison", 13, 12), DELUXE("GiftBallDeluxe", 500, 11), DISSOLVE("DeathDissolve", 12, 11);

		public final String name;
		private final int vec4s;
		private final int policyIndex;

		Block(String name, int vec4s, int policyIndex) {
			this.name = name;
			this.vec4s = vec4s;
			this.policyIndex = policyIndex;
		}

		/**
		 * Selects the pipeline family that pipeline(Pass) delegates to.
		 */
		DeathdealingPipelines.Family family() {
			return switch (this) {
			case GALAXY -> DeathdealingPipelines.GALAXY;
			case POISON -> DeathdealingPipelines.POISON;
			case DELUXE -> DeathdealingPipelines.DELUXE;
			case DISSOLVE -> DeathdealingPipelines.DISSOLVE;
			};
		}
		public int vec4s() { return vec4s; }
		/**
		 * std140 vec4s take 16 bytes each: GALAXY gives 15 * 16 = 240 and DELUXE 500 * 16 = 8000.
		 */
		int bytes() { return vec4s * 16; }
	}

	private final Block block;
	private final BiConsumer<PoseStack.Pose, VertexConsumer> geometry;
	private final float[] values;
	private final Identifier texture;
	private final Identifier pixelAtlas;
	private final boolean captures;
	private final boolean writesSceneDepth;
	private final boolean bridgePrepass;
	private final boolean occluderOnly;
	private final float alpha;

	private DeathdealingMaterial(Builder b) {
		block = b.block;
		geometry = b.geometry;
		values = b.values;
		texture = b.texture;
		pixelAtlas = b.pixelAtlas;
		captures = b.captures;
		writesSceneDepth = b.writesSceneDepth;
		bridgePrepass = b.bridgePrepass;
		occluderOnly = b.occluderOnly;
		alpha = b.alpha;
	}

	public static Builder builder(Block block,
			BiConsumer<PoseStack.Pose, VertexConsumer> geometry) {
		return new Builder(block, geometry);
	}

	/**
	 * The geometry callback supplied to the builder emits all vertices.
	 */
	@Override public void render(PoseStack.Pose pose, VertexConsumer consumer) {
		geometry.accept(pose, consumer);
	}

	@Override public RenderPipeline pipeline(Pass pass) { return block.family().pipeline(pass); }
	/** Fully transparent materials are skipped. */
	@Override public boolean prepare() { return alpha > 0.0F; }
	@Override public String uniformBlock() { return block.name; }
	/**
	 * DELUXE's 8000 bytes exceed 2048 and get 8192; the other blocks are at most 240 bytes and get
	 * 2048. A block above 512 vec4s would not fit.
	 */
	@Override public int uniformCapacity() { return block.bytes() > 2048 ? 8192 : 2048; }

	/**
	 * Sampler names must match the block's shader. GALAXY and DISSOLVE bind the texture field
	 * (default PIXEL_ATLAS) with nearest, clamped sampling. POISON binds two fixed textures with
	 * linear repeat plus pixelAtlas, and DELUXE binds nothing.
	 */
	@Override public void bindTextures(RenderPass pass) {
		TextureManager textures = Minecraft.getInstance().getTextureManager();
		GpuSampler linear = RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR);
		switch (block) {
		case GALAXY -> {
			AbstractTexture atlas = textures.getTexture(texture);
			pass.bindTexture("Sampler0", atlas.getTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
		}
		case POISON -> {
			pass.bindTexture("EnergyAtlas", textures.getTexture(ENERGY_ATLAS).getTextureView(), linear);
			pass.bindTexture("HotspotNoise", textures.getTexture(HOTSPOT_NOISE).getTextureView(), linear);
			pass.bindTexture("PixelAtlas", textures.getTexture(pixelAtlas).getTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
		}
		case DISSOLVE -> {
			pass.bindTexture("Sampler0", textures.getTexture(texture).getTextureView(),
					RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
		}
		default -> {}
		}
	}

	@Override public boolean captures() { return captures; }
	@Override public boolean writesSceneDepth() { return writesSceneDepth; }
	@Override public boolean bridgeDepthPrepass() { return bridgePrepass; }
	@Override public boolean occluderOnly() { return occluderOnly; }

	/**
	 * With GALAXY, p = 14 * 4 = 56, so floats 56 to 59 receive outline width, outline intensity,
	 * bloom and a 1 or 0 forward-depth flag. Anything the builder put in that slot is replaced on
	 * every draw. The loop then writes values.length / 4 vec4s, so the buffer needs block.bytes()
	 * of space.
	 */
	@Override public void writeUniform(ByteBuffer buffer, DrawContext context) {
		int p = block.policyIndex * 4;
		values[p] = context.outlineWidth();
		values[p + 1] = context.outlineIntensity();
		values[p + 2] = context.bloomIntensity();
		values[p + 3] = context.forwardDepth() ? 1.0F : 0.0F;
		Std140Builder b = Std140Builder.intoBuffer(buffer);
		// values.length is always vec4s * 4, so each step reads four in-range floats.
		for (int i = 0; i < values.length; i += 4) b.putVec4(values[i], values[i + 1], values[i + 2], values[i + 3]);
	}

	/**
	 * Defaults: captures on, the three depth-related flags off, alpha 1, and both textures
	 * PIXEL_ATLAS.
	 */
	public static final class Builder {
		private final Block block;
		private final BiConsumer<PoseStack.Pose, VertexConsumer> geometry;
		private final float[] values;
		private Identifier texture = PIXEL_ATLAS;
		private Identifier pixelAtlas = PIXEL_ATLAS;
		private boolean captures = true;
		private boolean writesSceneDepth = false;
		private boolean bridgePrepass = false;
		private boolean occluderOnly = false;
		private float alpha = 1.0F;

		private Builder(Block block, BiConsumer<PoseStack.Pose, VertexConsumer> geometry) {
			this.block = block;
			this.geometry = Objects.requireNonNull(geometry);
			// Starts zero-filled, so any slot never set reaches the shader as zeros.
			values = new float[block.vec4s * 4];
		}

		/**
		 * Slot 3 fills floats 12 to 15; a slot at or beyond the block's vec4 count throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public Builder set(int slot, float x, float y, float z, float w) {
			int i = slot * 4;
			values[i] = x;
			values[i + 1] = y;
			values[i + 2] = z;
			values[i + 3] = w;
			return this;
		}

		/**
		 * Reads only rgb[0] to rgb[2]; a shorter array throws.
		 */
		public Builder rgb(int slot, float[] rgb, float w) {
			return set(slot, rgb[0], rgb[1], rgb[2], w);
		}

		public Builder pixelAtlas(Identifier atlas) {
			pixelAtlas = Objects.requireNonNull(atlas);
			return this;
		}
		public Builder texture(Identifier texture) {
			this.texture = Objects.requireNonNull(texture);
			return this;
		}
		public Builder captures(boolean captures) { this.captures = captures; return this; }
		public Builder writesSceneDepth(boolean writes) { writesSceneDepth = writes; return this; }
		public Builder bridgeDepthPrepass(boolean prepass) { bridgePrepass = prepass; return this; }
		public Builder occluderOnly(boolean occluder) { occluderOnly = occluder; return this; }
		public Builder alpha(float alpha) { this.alpha = alpha; return this; }

		/**
		 * The material receives this builder's values array itself, so set calls after build
		 * change the built material.
		 */
		public DeathdealingMaterial build() { return new DeathdealingMaterial(this); }
	}

}
