package net.mcreator.bleachcraft.client.halloween;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.client.vfx.VfxGlowMaterials;
import net.mcreator.bleachcraft.story.halloween.QuincyLootCrateEntity;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;

/**
 * Renders the Quincy loot crate by walking its bones by hand, in up to three
 * passes:
 *
 * <ul>
 *   <li>the crate itself, every bone outside the {@code fx} branches;
 *   <li>the {@code fx} bones, full-bright with the glow material;
 *   <li>{@link #CROSS_BONES the cross}'s bones over its mask texture, tinted
 *       by the current cross glow.
 * </ul>
 */
public final class LootCrateRenderer extends GeoEntityRenderer<QuincyLootCrateEntity, LootCrateRenderer.State> {
	private static final int MIN_BLOCK_LIGHT = 12;
	/**
	 * Block 15 and sky 15 in the same packing as lightCoords.
	 */
	private static final int FULL_BRIGHT = 0x00F000F0;
	static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(
			"bleachcraft", "textures/entity/loot_crate_quincy_boss.png");
	static final Identifier CROSS_MASK = Identifier.fromNamespaceAndPath(
			"bleachcraft", "textures/entity/loot_crate_quincy_boss_cross.png");
	private static final Set<String> CROSS_BONES = Set.of("group", "group2");
	private static final int[] DEEP = {0xA2, 0x00, 0x26};
	private static final int[] HOT = {0xFF, 0x56, 0x70};
	/**
	 * The cross glow per clip, as {time, strength} points. Linear between
	 * the points.
	 */
	private static final double[][][] CROSS_GLOW = {
			{{0.0, 0.0}, {0.125, 0.30}, {0.2917, 1.40}, {0.5, 0.60}},
			{{0.0, 0.55}, {0.5, 0.80}, {1.0, 0.55}, {1.5, 0.30}, {2.0, 0.55},
					{2.5, 0.80}, {3.0, 0.55}, {3.5, 0.30}, {4.0, 0.55}},
			{{0.0, 0.60}, {0.0833, 0.60}, {0.125, 1.60}, {0.5, 0.70}, {1.0, 0.60}},
			{{0.0, 0.60}, {0.3300, 0.60}, {0.4167, 1.70}, {0.7000, 1.00},
					{2.7400, 1.50}, {2.7866, 1.90}, {3.3350, 0.30}, {3.9350, 0.25}},
	};
	private enum Pass { CRATE, FX, CROSS }

	public LootCrateRenderer(EntityRendererProvider.Context context) {
		super(context, new Model());
		this.shadowRadius = 0.5F;
	}

	@Override
	public RenderType getRenderType(State renderState, Identifier texture) {
		return RenderTypes.entityCutout(texture);
	}

	@Override
	public State createRenderState(QuincyLootCrateEntity entity, Void related) {
		return new State();
	}

	@Override
	public void extractRenderState(QuincyLootCrateEntity entity, State state, float partialTick) {
		super.extractRenderState(entity, state, partialTick);
		// Block light never drops below 12; sky light passes through untouched.
		int block = Math.max(MIN_BLOCK_LIGHT, (state.lightCoords >> 4) & 0xF);
		int sky = (state.lightCoords >> 20) & 0xF;
		state.lightCoords = block << 4 | sky << 20;
		// The cross glow follows the entity's current clip and time in it.
		double[] clip = entity.clipNow(partialTick);
		state.crossGlow = (float) crossGlow((int) clip[0], clip[1]);
	}

	/** The cull box, widened sideways and extended eight blocks upward. */
	@Override
	protected AABB getBoundingBoxForCulling(QuincyLootCrateEntity entity) {
		return entity.getBoundingBox().inflate(1.5, 0.0, 1.5).expandTowards(0.0, 8.0, 0.0);
	}

	/** Linear lookup of the clip's sampled glow curve. */
	static double crossGlow(int clip, double t) {
		// An out-of-range clip uses the nearest of the four curves.
		double[][] list = CROSS_GLOW[Math.clamp(clip, 0, 3)];
		// Before the first point the first value holds; after the last, the last value holds.
		if (t <= list[0][0])
			return list[0][1];
		for (int i = 1; i < list.length; i++) {
			if (t <= list[i][0]) {
				double t0 = list[i - 1][0];
				double a = list[i - 1][1];
				double t1 = list[i][0];
				double b = list[i][1];
				// Clip 0 at t = 0.2: 0.30 + 1.10 × 0.075 / 0.1667 ≈ 0.795.
				return a + (b - a) * (t - t0) / (t1 - t0);
			}
		}
		return list[list.length - 1][1];
	}

	/** Deep red shading toward the hot colour as the glow rises, dimmed by the glow itself. */
	static int crossColour(float g) {
		// Heat saturates at g = 1.4. Glows above roughly 1.5 can push a channel past 255, which is
		// clamped.
		double heat = Math.clamp(g - 0.4, 0.0, 1.0);
		double k = g * 0.80;
		int rgb = 0;
		for (int i = 0; i < 3; i++) {
			// At g = 1.0: heat 0.6, k 0.8, which gives red 174, green 41, blue 66.
			double c = (DEEP[i] + (HOT[i] - DEEP[i]) * heat) * k;
			rgb = rgb << 8 | Math.clamp(Math.round(c), 0, 255);
		}
		// Always opaque.
		return 0xFF000000 | rgb;
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<State> pass,
			OrderedSubmitNodeCollector tasks, RenderType renderType) {
		if (renderType == null)
			return;
		if (pass.model().isMissingno()) {
			submitMissingModelRender(pass, tasks);
			return;
		}
		submit(pass, tasks, renderType, Pass.CRATE, pass.packedLight(), pass.renderColor());
		// The fx bones are drawn full-bright, whatever light reaches the crate.
		submit(pass, tasks, VfxGlowMaterials.glow(TEXTURE), Pass.FX, FULL_BRIGHT, 0xFFFFFFFF);
		float glow = ((State) pass.renderState()).crossGlow;
		// Below this the cross pass is skipped as dark.
		if (glow > 0.01F)
			submit(pass, tasks, VfxGlowMaterials.glow(CROSS_MASK), Pass.CROSS, FULL_BRIGHT, crossColour(glow));
	}

	// Walks the bones by hand so each pass draws only the bones it owns.
	private static void submit(RenderPassInfo<State> pass,
			OrderedSubmitNodeCollector tasks, RenderType type, Pass which, int light, int colour) {
		// The geometry is drawn later, so the stack is set to the submitted pose and restored
		// afterwards.
		tasks.submitCustomGeometry(pass.poseStack(), type, (submittedPose, vertices) -> {
			PoseStack stack = pass.poseStack();
			stack.pushPose();
			try {
				stack.last().set(submittedPose);
				pass.renderPosed(() -> {
					for (GeoBone root : pass.model().topLevelBones())
						renderBone(root, pass, vertices, which, false, false, light, colour);
				});
			} finally {
				stack.popPose();
			}
		});
	}

	private static void renderBone(GeoBone bone, RenderPassInfo<State> pass,
			VertexConsumer vertices, Pass which, boolean underFx, boolean underCross,
			int light, int colour) {
		String name = bone.name();
		if ("hitbox".equals(name))
			return; // the hitbox bone and its children are never drawn
		// fx and cross status passes down to every child.
		boolean fx = underFx || name.startsWith("fx");
		boolean cross = underCross || CROSS_BONES.contains(name);
		PoseStack stack = pass.poseStack();
		stack.pushPose();
		try {
			// Applied even when this bone isn't drawn, so drawn children still sit in the right
			// place.
			RenderUtil.prepMatrixForBone(stack, bone);
			boolean draw = switch (which) {
				case CRATE -> !fx;
				case FX -> fx;
				// Bones under both branches belong to the fx pass only.
				case CROSS -> cross && !fx;
			};
			if (draw)
				bone.render(pass, stack, vertices, light, pass.packedOverlay(), colour);
			// Children are visited whether or not this bone was drawn.
			for (GeoBone child : bone.children())
				renderBone(child, pass, vertices, which, fx, cross, light, colour);
		} finally {
			stack.popPose();
		}
	}

	/** The render state: GeckoLib's data map plus the cross glow. */
	public static final class State extends EntityRenderState implements GeoRenderState {
		float crossGlow;
		private final Map<DataTicket<?>, Object> data = new IdentityHashMap<>();

		@Override
		public <D> void addGeckolibData(DataTicket<D> ticket, D data) {
			this.data.put(ticket, data);
		}

		@Override
		public boolean hasGeckolibData(DataTicket<?> ticket) {
			return this.data.containsKey(ticket);
		}

		@Override
		public Map<DataTicket<?>, Object> getDataMap() {
			return this.data;
		}
	}

	static final class Model extends GeoModel<QuincyLootCrateEntity> {
		private static final Identifier MODEL = Identifier.fromNamespaceAndPath(
				"bleachcraft", "loot_crate_quincy_boss");

		@Override
		public Identifier getModelResource(GeoRenderState renderState) {
			return MODEL;
		}

		@Override
		public Identifier getTextureResource(GeoRenderState renderState) {
			return TEXTURE;
		}

		@Override
		public Identifier getAnimationResource(QuincyLootCrateEntity animatable) {
			// The animation file shares the model's id.
			return MODEL;
		}
	}
}
