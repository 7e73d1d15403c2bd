package net.mcreator.bleachcraft.client.heilig;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoObjectRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;

import net.mcreator.bleachcraft.ability.quincy.SchattenMath;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightAnchor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightSource;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderDescriptor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSparkleEmitter;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Renders one kind of Schatten VFX (portal, blood, spear arrow,
 * bursts or the aim line) at the frame's position and exact seek
 * positions, sharing the {@link SchattenVfxObject} animatable.
 */
public class SchattenVfxRenderer extends GeoObjectRenderer<SchattenVfxObject, SchattenVfxRenderer.Frame, GeoRenderState> {

	/**
	 * The per-render frame: the clips and their seek positions, the
	 * placement, tint, fade and the aim line's dress (null when the
	 * kind has no aim line).
	 */
	public record Frame(String key, String main, double mainSeconds, boolean mainLoop,
			String loop, double loopSeconds, Vec3 position, Quaternionf rotation,
			int color, ReiatsuProfileSnapshot profile,
			float alpha, double distanceSq,
			Aim aim) {}

	/** The aim line's dress: beam length in pixels, the trace's
	 *  variant, and which part this pass draws. */
	public record Aim(double lengthPx, SchattenMath.Kind variant, int part) {
		/**
		 * Part values: ALL draws the shaft and the rings, SHAFT only the shaft, RINGS only the
		 * rings.
		 */
		public static final int ALL = 0, SHAFT = 1, RINGS = 2;
	}
	/** Packed full-brightness light. */
	private static final int FULL_BRIGHT = 15728880;

	public static final DataTicket<Frame> FRAME = DataTicket.create(
			"bleachcraft_schatten_vfx_frame", Frame.class);

	/** How a kind's colour is applied. */
	public enum Material {
		/** The texture is drawn as authored; the frame colour is not
		 *  applied. */
		FIXED,
		/** The spirit-bow shader material, tinted by the frame colour. */
		BOW,
		/** The burst shader material, tinted by the frame colour. */
		BURST;
	}

	public enum Kind {
		PORTAL("schatten_portal", Material.FIXED),
		ARROW("schatten_arrow", Material.BOW),
		BLOOD("schatten_blood", Material.FIXED),
		SPARKS("schatten_sparks", Material.BURST),
		KICK_RING("schatten_kick_ring", Material.BURST),
		AIM("schatten_aim", Material.FIXED);

		public final Identifier model, texture;
		public final Material material;

		Kind(String path, Material material) {
			model = Identifier.fromNamespaceAndPath("bleachcraft", path);
			texture = Identifier.fromNamespaceAndPath("bleachcraft",
					"textures/vfx/" + path + ".png");
			this.material = material;
		}
	}

	private final Kind kind;

	public SchattenVfxRenderer(Kind kind) {
		super(new Model(kind));
		this.kind = kind;
	}

	public Kind kind() {
		return kind;
	}

	@Override
	public void addRenderData(SchattenVfxObject animatable, Frame frame,
			GeoRenderState renderState, float partialTick) {
		renderState.addGeckolibData(FRAME, frame);
		// GeckoLib's tick follows the main clip's seek position.
		double ticks = frame.mainSeconds() * SchattenTimeline.TICKS_PER_SECOND;
		// GeckoLib's tick is set in ticks, so a main seek of 0.5 s is written as 10.
		renderState.addGeckolibData(DataTickets.TICK, ticks);
		renderState.addGeckolibData(DataTickets.PACKED_LIGHT, FULL_BRIGHT);
	}

	@Override
	public int getRenderColor(SchattenVfxObject animatable, Frame frame, float partialTick) {
		// The frame's fade as alpha; fixed materials draw white, the
		// others carry the frame colour.
		int alpha = Math.round(Math.clamp(frame.alpha(), 0f, 1f) * 255f) << 24;
		return this.kind.material == Material.FIXED
				? alpha | 0xffffff : alpha | (frame.color() & 0xffffff);
	}

	@Override
	public RenderType getRenderType(GeoRenderState renderState, Identifier texture) {
		return RenderTypes.entityTranslucent(texture);
	}

	@Override
	public void adjustRenderPose(RenderPassInfo<GeoRenderState> renderPassInfo) {
		// Place the model at the frame's world position, relative to
		// the camera.
		Frame frame = renderPassInfo.getGeckolibData(FRAME);
		if (frame == null) return;
		// A frame with no position falls back to the arrow mount's translation and rotation, and
		// the frame's own rotation is not used.
		if (frame.position() == null) {
			// No world position: use the arrow mount's pose instead.
			renderPassInfo.poseStack().translate(
					SchattenArrowMount.translation().x,
					SchattenArrowMount.translation().y,
					SchattenArrowMount.translation().z);
			renderPassInfo.poseStack().mulPose(SchattenArrowMount.rotation());
			return;
		}
		Vec3 cameraPos = renderPassInfo.cameraState().pos;
		renderPassInfo.poseStack().translate(
				frame.position().x - cameraPos.x,
				frame.position().y - cameraPos.y,
				frame.position().z - cameraPos.z);
		// An absolute world rotation, applied after the position.
		if (frame.rotation() != null) {
			// The rotation is applied after the camera-relative translation, so the model turns
			// about its own origin at the world position.
			renderPassInfo.poseStack().mulPose(frame.rotation());
		}
	}

	@Override
	public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> renderPassInfo,
			BoneSnapshots boneSnapshots) {
		// Bones scaled to zero are skipped, children included, rather
		// than drawn collapsed.
		for (GeoBone bone : renderPassInfo.model().boneLookup().get().values()) {
			BoneSnapshot snap = boneSnapshots.get(bone);
			if (snap == null) continue;
			boolean hidden = hidden(snap.getScaleX(), snap.getScaleY(), snap.getScaleZ());
			// Hiding the children too means a zero-scaled parent takes its whole subtree out of
			// the draw.
			snap.skipRender(hidden).skipChildrenRender(hidden);
		}
		Frame frame = renderPassInfo.getGeckolibData(FRAME);
		// The aim dressing runs after the zero-scale pass, so its skip flags override what that
		// pass set.
		if (frame != null && frame.aim() != null) applyAim(boneSnapshots, frame.aim());
	}

	/** True when a bone's scale collapses it to (near) zero volume. */
	static boolean hidden(float scaleX, float scaleY, float scaleZ) {
		// The product covers any single axis at zero; the threshold lets a shrink that is nearly
		// finished still count as hidden.
		return Math.abs(scaleX * scaleY * scaleZ) < 1e-9f;
	}

	/**
	 * Dresses the aim rig for the beam:
	 *   - the 16-segment shaft shows as many segments as the length
	 *     needs, the last one scaled to the remainder;
	 *   - the head moves to the beam's end and is turned half a turn
	 *     about Z for a backstab;
	 *   - exactly one ring shows, matching the variant.
	 * The part selects whether the shaft, the rings, or both draw.
	 */
	static void applyAim(BoneSnapshots boneSnapshots, Aim aim) {
		// The pixel length is divided by 16 before it reaches SchattenMath.shaftPx.
		double shaftPx = SchattenMath.shaftPx(aim.lengthPx() / 16.0);
		int visible = SchattenMath.visibleSegments(shaftPx);
		float last = (float) SchattenMath.lastSegmentScale(shaftPx);
		boolean shaftPart = aim.part() != Aim.RINGS;
		// The rig is assumed to have exactly 16 segments named aim_seg_00 to aim_seg_15; any that
		// are missing are skipped by ifPresent.
		for (int i = 0; i < 16; i++) {
			String segName = String.format(Locale.ROOT, "aim_seg_%02d", i);
			final int index = i;
			boolean segVisible = shaftPart && i < visible;
			boneSnapshots.ifPresent(segName, snap -> {
				snap.skipRender(!segVisible).skipChildrenRender(!segVisible);
				if (!segVisible) return;
				// When visible is 0, no index matches this test, so no segment is scaled.
				boolean terminal = index == visible - 1;
				// The last visible segment takes the remaining length.
				snap.setScaleY(terminal && last < 0.999f
						? Math.max(0.001f, last) : 1f);
			});
		}
		boneSnapshots.ifPresent("aim_head", snap -> {
			// The head is moved by the full length and is not clamped to the shaft that is shown.
			snap.setTranslateY((float) aim.lengthPx());
			snap.setRotZ(aim.variant() == SchattenMath.Kind.BACKSTAB
					? (float) Math.PI : 0f);
		});
		// The arrowhead belongs to the shaft part.
		boneSnapshots.ifPresent("aim_arrowhead", snap -> snap.skipRender(!shaftPart));
		boolean ringPart = aim.part() != Aim.SHAFT;
		// Only the ring matching the variant shows, and only when this pass includes rings.
		boneSnapshots.ifPresent("aim_ring", snap -> snap.skipRender(!ringPart
				|| aim.variant() != SchattenMath.Kind.NORMAL));
		boneSnapshots.ifPresent("aim_ring_backstab", snap -> snap.skipRender(!ringPart
				|| aim.variant() != SchattenMath.Kind.BACKSTAB));
		boneSnapshots.ifPresent("aim_ring_blocked", snap -> snap.skipRender(!ringPart
				|| aim.variant() != SchattenMath.Kind.BLOCKED));
	}

	/**
	 * Bow and burst kinds go through the Reiatsu shader when it is
	 * active, as a special submit node; everything else uses the
	 * default submit.
	 */
	@Override
	public void submitRenderTasks(RenderPassInfo<GeoRenderState> passInfo,
			OrderedSubmitNodeCollector collector, RenderType baseRenderType) {
		Frame frame = passInfo.getGeckolibData(FRAME);
		if (frame == null) return;
		if (kind.material != Material.FIXED
				&& ReiatsuShaderClient.isActive()) {
			ReiatsuShaderDescriptor descriptor =
					kind.material == Material.BURST
							? ReiatsuShaderDescriptor.lichtRegenBurst()
							: ReiatsuShaderDescriptor.defaultSpiritBow();
			ReiatsuMaterialState state =
					ReiatsuMaterialState.resolve(
							descriptor, frame.profile(), frame.color());
			PoseStack poseStack = passInfo.poseStack();
			// Keep the frame's alpha but draw white: the material
			// carries the colour.
			int white = passInfo.renderColor() & ~0xffffff | 0xffffff;
			ReiatsuSubmitNode node =
					new ReiatsuSubmitNode(
							poseStack.last(),
							this.kind.texture,
							state,
							ReiatsuRenderContext.WORLD,
							(pose, submitBuffer) -> {
								// The push and pop, done in a finally block, restore the shared
								// pose stack even if rendering throws.
								poseStack.pushPose();
								try {
									// The node's pose replaces the current top entry so the model
									// draws where the node is placed.
									poseStack.last().set(pose);
									passInfo.renderPosed(() -> passInfo.model().render(
											passInfo, submitBuffer, passInfo.packedLight(),
											passInfo.packedOverlay(), white));
								} finally {
									poseStack.popPose();
								}
							},
							frame.distanceSq(), this.kind.model.getPath(),
							ReiatsuSparkleEmitter.none(),
							ReiatsuLightSource.origin(),
							ReiatsuLightAnchor.none());
			collector.submitSpecial(
					ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
					node);
			return;
		}
		super.submitRenderTasks(passInfo, collector, baseRenderType);
	}

	/** Resolves every resource from the kind. */
	private static final class Model extends GeoModel<SchattenVfxObject> {
		private final Kind kind;

		Model(Kind kind) {
			this.kind = kind;
		}

		@Override public Identifier getModelResource(GeoRenderState state) {
			return kind.model;
		}

		@Override public Identifier getTextureResource(GeoRenderState state) {
			return kind.texture;
		}

		@Override public Identifier getAnimationResource(SchattenVfxObject animatable) {
			// Animations share the model's identifier.
			return kind.model;
		}
	}
}
