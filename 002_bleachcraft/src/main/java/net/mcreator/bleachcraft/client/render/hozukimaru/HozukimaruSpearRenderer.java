package net.mcreator.bleachcraft.client.render.hozukimaru;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruFrame;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruLayout;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruMath;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruStaffPose;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruState;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraMaterials;
import net.mcreator.bleachcraft.item.ShikaiHozukimaruItem;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * Renders the Shikai Hozukimaru spear item: the GeckoLib model's bones are
 * posed from the jointed staff simulation (or from weapon animation tracks
 * while a clip drives it), baked in world space and submitted through
 * renderPosed.
 */
public final class HozukimaruSpearRenderer extends GeoItemRenderer<ShikaiHozukimaruItem> {

	/**
	 * Shared by the model and by the fallback cutout render type, so both always sample the same
	 * texture.
	 */
	static final Identifier TEXTURE = id("textures/items/shikai_hozukimaru.png");

	/**
	 * Per-frame snapshot of the holding entity, captured with the render state
	 * for the staff driver.
	 */
	record Holder(int id, boolean leftHand, boolean firstPerson, double renderTicks, double floor,
				  double x, double y, double z, boolean split, HozukimaruClipClock.@Nullable Active clip, boolean offHand) {}

	/**
	 * Render-state key under which captureDefaultRenderState stores the Holder and
	 * submitRenderTasks reads it back.
	 */
	static final DataTicket<Holder> HOLDER =
			DataTickets.create("bleachcraft_hozuki_spear_holder", Holder.class);

	/** Max distance in blocks between the item frame's origin and the holder for the frame to count as held. */
	static final double NEAR_HOLDER = 8.0;
	/** Largest model pixel size accepted as an in-hand item transform. */
	static final double MAX_PIXEL = 0.25;

	public HozukimaruSpearRenderer() {
		super(new Model());
	}

	/** Attaches the holder snapshot when the item is rendered in a hand. */
	@Override
	public void captureDefaultRenderState(ShikaiHozukimaruItem animatable, GeoItemRenderer.RenderData renderData,
										  GeoRenderState renderState, float partialTick) {
		super.captureDefaultRenderState(animatable, renderData, renderState, partialTick);
		Holder holder = holder(renderData, partialTick);
		if (holder != null) renderState.addGeckolibData(HOLDER, holder);
	}

	/** Builds the holder snapshot, or null unless the item is rendered in a
	 * hand of an entity in a level. */
	static @Nullable Holder holder(GeoItemRenderer.RenderData data, float partialTick) {
		ItemDisplayContext context = data.renderPerspective();
		boolean hand = context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
				|| context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
				|| context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
				|| context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
		// Item frames, GUI and ground contexts, non-entity owners and level-less renders get no
		// holder, so pose() falls back to the rest pose.
		if (!hand || !(data.itemOwner() instanceof Entity owner) || data.level() == null) return null;
		Vec3 at = owner.getPosition(partialTick);
		// Fractional game time, e.g. 1200 + 0.5 = 1200.5 ticks; the driver later divides by 20 for
		// seconds.
		double ticks = (double) data.level().getGameTime() + partialTick;
		boolean split = owner instanceof LivingEntity living && HozukimaruState.split(living);
		// Off-hand when the rendering hand is not on the main arm's side.
		boolean leftMain = owner instanceof LivingEntity living
				&& living.getMainArm() == HumanoidArm.LEFT;
		// floor is the owner's y only while on the ground; NEGATIVE_INFINITY otherwise. A
		// non-living owner counts as right-handed, so its left-hand render is the off-hand.
		return new Holder(owner.getId(), context.leftHand(), context.firstPerson(),
				ticks, owner.onGround() ? at.y : Double.NEGATIVE_INFINITY, at.x, at.y, at.z, split,
				HozukimaruClipClock.of(owner, ticks),
				context.leftHand() != leftMain);
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<GeoRenderState> pass, OrderedSubmitNodeCollector tasks,
								  @Nullable RenderType renderType) {
		BakedGeoModel model = pass.model();
		// A model that failed to load is left to the default GeckoLib path.
		if (model.isMissingno()) {
			super.submitRenderTasks(pass, tasks, renderType);
			return;
		}
		Holder holder = pass.getGeckolibData(HOLDER);
		// A sealed release clip hands rendering over to the release props.
		if (holder != null && HozukimaruReleaseProps.sealed(holder.clip())) {
			// If the props decline to draw, rendering falls through to the normal staff.
			if (HozukimaruReleaseProps.submit(pass, tasks, holder.offHand(), holder.clip().seconds())) {
				return;
			}
		}
		// Pose and bone matrices are resolved now; the deferred geometry callback below only
		// replays the captured list.
		HozukimaruStaffPose pose = pose(pass, holder);
		List<Placed> placed = place(model, pose);
		RenderType type = renderType != null ? renderType : RenderTypes.entityCutout(TEXTURE);
		tasks.submitCustomGeometry(pass.poseStack(), type, (rootPose, consumer) -> {
			// Restore the submitted root pose, then render each placed bone with its baked matrix.
			PoseStack stack = pass.poseStack();
			// Push/pop keeps the pass's pose stack unchanged for later users, even if a bone
			// render throws.
			stack.pushPose();
			try {
				stack.last().set(rootPose);
				pass.renderPosed(() -> {
					for (Placed p : placed) {
						HozukimaruGeo.render(p.bone(), p.matrix(), pass, stack,
								consumer, pass.packedLight(), pass.renderColor());
					}
				});
			} finally {
				stack.popPose();
			}
		});
	}

	/** Steps the staff driver for a valid in-world hand frame; otherwise holds
	 * the hand's last pose, or the rest pose. */
	private static HozukimaruStaffPose pose(RenderPassInfo<GeoRenderState> pass, @Nullable Holder holder) {
		if (holder == null) return HozukimaruStaffPose.rest();
		HozukimaruStaffDriver.Key key = new HozukimaruStaffDriver.Key(
				holder.id(), holder.leftHand(), holder.firstPerson());
		Vec3 camera = HozukimaruGeo.camera();
		// Copied so the frame computation works on its own matrix rather than the live stack
		// entry.
		Matrix4f root = new Matrix4f(pass.poseStack().last().pose());
		// No camera means no frame, which takes the last-pose fallback below.
		HozukimaruFrame frame = camera == null ? null : HozukimaruGeo.itemFrame(root, camera);
		// Shadow passes reuse the last pose; the sim only steps on the main pass.
		if (frame != null && !SenbonzakuraMaterials.renderingShadowPass() && inWorld(frame, holder)) {
			// Only the third-person main hand publishes weapon points.
			if (!holder.offHand() && !holder.firstPerson()) {
				HozukimaruWeaponPoints.publishHand(holder.id(), frame, holder.renderTicks());
			}
			// Ticks to seconds at 20 ticks per second, e.g. 100 ticks gives 5.0.
			return HozukimaruStaffDriver.step(
					key, frame, holder.renderTicks() / 20.0, holder.clip(), holder.split(), holder.floor());
		}
		// last() is null for a hand with no driver yet or one dropped by the sweep.
		HozukimaruStaffPose last = HozukimaruStaffDriver.last(key);
		return last != null ? last : HozukimaruStaffPose.rest();
	}

	/** Whether the frame's pixel size fits a held item and its origin lies
	 * near the holder. */
	static boolean inWorld(HozukimaruFrame frame, Holder holder) {
		double pixel = frame.px();
		double[] o = frame.origin();
		double dx = o[0] - holder.x();
		double dy = o[1] - holder.y();
		double dz = o[2] - holder.z();
		// A zero, negative, non-finite or oversized pixel rejects the frame. Squared distances
		// avoid a sqrt: an offset of (4, 4, 4) gives 48 < 64, so it counts as near.
		return Double.isFinite(pixel) && pixel > 1e-6 && pixel < MAX_PIXEL
				&& dx * dx + dy * dy + dz * dz < NEAR_HOLDER * NEAR_HOLDER;
	}

	/** A bone paired with its baked world-space matrix. */
	record Placed(GeoBone bone, Matrix4f matrix) {}

	/**
	 * Resolves the pose onto the model: the section bones along the pose's
	 * segments, the link bones at the midpoints of the two chains' edges, and
	 * the tassel bones along the tassel points.
	 */
	static List<Placed> place(BakedGeoModel model, HozukimaruStaffPose pose) {
		HozukimaruLayout.Spear spec = HozukimaruLayout.spear();
		List<Placed> out = new ArrayList<>(48);
		// Section rolls are kept so chain j's links can reuse section j's roll.
		double[][] rolls = new double[3][];
		for (int i = 0; i < 3; i++) {
			// Effectively final copy of i for the lambda.
			int s = i;
			model.getBone(spec.sectionBones()[i]).ifPresent(bone -> out.add(new Placed(bone,
					HozukimaruGeo.itemBone(pose.a()[s], HozukimaruMath.sub(pose.b()[s], pose.a()[s]),
							pose.roll()[s], bone))));
			rolls[i] = pose.roll()[i];
		}
		// Link bones sit at each edge's midpoint, oriented along the edge and
		// rolled like their chain's section.
		for (int j = 0; j < 2; j++) {
			double[][] pts = pose.chains()[j];
			String[] names = spec.links()[j];
			// Bounded by both the link names and the chain's edge count (points - 1); surplus
			// names stay unplaced, and bones absent from the model are skipped by ifPresent.
			for (int k = 0; k < names.length && k < pts.length - 1; k++) {
				double[] p = pts[k];
				double[] q = pts[k + 1];
				double[] mid = HozukimaruMath.lerp(p, q, 0.5);
				double[] d = HozukimaruMath.sub(q, p);
				// A zero-length edge has no direction, so +Y stands in.
				double[] dir = HozukimaruMath.len(d) > 1.0e-6 ? d : new double[] {0, 1, 0};
				double[] roll = rolls[j];
				model.getBone(names[k]).ifPresent(bone -> out.add(
						new Placed(bone, HozukimaruGeo.itemBone(mid, dir, roll, bone))));
			}
		}
		// Both tassel bones use the first section's roll.
		double[][] t = pose.tassel();
		double[] rollB = pose.roll()[0];
		// Tassel directions run from the next point back to this one, so the pose must supply at
		// least three tassel points.
		model.getBone(spec.tasselBone()).ifPresent(bone -> out.add(new Placed(bone,
				HozukimaruGeo.itemBone(t[0], HozukimaruMath.sub(t[0], t[1]), rollB, bone))));
		model.getBone(spec.tasselTipBone()).ifPresent(bone -> out.add(new Placed(bone,
				HozukimaruGeo.itemBone(t[1], HozukimaruMath.sub(t[1], t[2]), rollB, bone))));
		return out;
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}

	/** The spear geometry with the katana master animation file and the spear texture. */
	static final class Model extends GeoModel<ShikaiHozukimaruItem> {

		private static final Identifier MODEL = id("shikai_hozukimaru");
		/**
		 * Animations come from the shared katana master file.
		 */
		private static final Identifier ANIMATION = id("zanpakuto_katana_master");

		@Override
		public Identifier getModelResource(GeoRenderState renderState) {
			return MODEL;
		}

		public Identifier getTextureResource(GeoRenderState renderState) {
			return TEXTURE;
		}

		@Override
		public Identifier getAnimationResource(ShikaiHozukimaruItem animatable) {
			return ANIMATION;
		}
	}
}
