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
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraMaterials;
import net.mcreator.bleachcraft.item.BankaiHozukimaruItem;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * Item renderer for the bankai weapon. It draws either the guandao or the spade bones, plus their
 * tassel, one bone at a time instead of the whole model.
 */
public final class HozukimaruBankaiRenderer extends GeoItemRenderer<BankaiHozukimaruItem>
{
	// The state data carries the wearer's identity across capture → render: in the
	// renderer's `submitRenderTasks`, null in the item GUI.
	record Holder(int id, boolean leftHand, boolean firstPerson, double renderTicks,
			double x, double y, double z, boolean inHands)
	{
	}

	/**
	 * Set by captureDefaultRenderState only for a hand display context with an entity owner and a
	 * level. Otherwise it is absent, and the renderer uses the static pose and publishes nothing.
	 */
	static final DataTicket<Holder> HOLDER = DataTickets.create("bleachcraft_hozuki_bankai_holder", Holder.class);

	public HozukimaruBankaiRenderer()
	{
		super(new Model());
	}

	@Override
	public void captureDefaultRenderState(BankaiHozukimaruItem animatable, GeoItemRenderer.RenderData renderData,
			GeoRenderState renderState, float partialTick)
	{
		super.captureDefaultRenderState(animatable, renderData, renderState, partialTick);

		ItemDisplayContext context = renderData.renderPerspective();
		boolean hand = context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
				|| context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
				|| context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
				|| context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
		// GUI, ground and other non-hand contexts return here without a Holder, so holder can be
		// null in submitRenderTasks.
		if (!hand || !(renderData.itemOwner() instanceof Entity owner)
				|| renderData.level() == null)
			return;
		Vec3 at = owner.getPosition(partialTick);
		// Game time plus partial tick, e.g. 1000 and 0.25 give 1000.25. This is the same clock
		// HozukimaruClipClock measures clip seconds against.
		double ticks = (double) renderData.level().getGameTime() + partialTick;
		renderState.addGeckolibData(HOLDER, new Holder(owner.getId(),
				context.leftHand(), context.firstPerson(), ticks, at.x, at.y, at.z,
				HozukimaruBankaiClient.inHands(HozukimaruClipClock.of(owner, ticks))));
	}

	/**
	 * Submits the weapon's own bones one by one, each under its placed matrix, and publishes the
	 * hand anchors when the item is held in the world.
	 */
	@Override
	public void submitRenderTasks(RenderPassInfo<GeoRenderState> renderPassInfo, OrderedSubmitNodeCollector submitNodeCollector,
			@Nullable RenderType renderType)
	{
		BakedGeoModel model = renderPassInfo.model();

		// A missing model goes to the parent renderer so its placeholder still draws.
		if(model.isMissingno())
		{
			super.submitRenderTasks(renderPassInfo, submitNodeCollector, renderType);
			return;
		}

		Holder holder = renderPassInfo.getGeckolibData(HOLDER);
		HozukimaruLayout.Bankai spec = HozukimaruLayout.bankai();

		// The left hand carries the guandao, the right hand the spade.
		boolean guandao = holder != null && holder.leftHand();

		// The item pose recovered as a world frame; `world` only when that frame sits near the holder.
		Matrix4f root = new Matrix4f(renderPassInfo.poseStack().last().pose());
		Vec3 camera = HozukimaruGeo.camera();
		HozukimaruFrame frame = camera == null ? null : HozukimaruGeo.itemFrame(root, camera);
		boolean world = holder != null && frame != null && inWorld(frame, holder);

		// Hand anchors are published outside the shadow pass only.
		if (world && !SenbonzakuraMaterials.renderingShadowPass())
		{
			HozukimaruBankaiClient.publishHand(holder.id(), holder.leftHand(), holder.firstPerson(), frame, holder.renderTicks());
			// Weapon points come only from the third-person right hand.
			if (!holder.leftHand()
					&& !holder.firstPerson())
				HozukimaruWeaponPoints.publishHand(holder.id(), frame, holder.renderTicks());
		}

		// Nothing draws while the weapon is out of the hands; the anchors above are still published.
		if (holder != null && !holder.inHands())
			return;

		List<HozukimaruSpearRenderer.Placed> placed = new ArrayList<>(3);
		// An identity matrix draws the bone in the model's own pose under the item pose.
		model.getBone(guandao ? spec.guandaoBone() : spec.spadeBone())
				.ifPresent(bone -> placed.add(new HozukimaruSpearRenderer.Placed(bone, new Matrix4f())));
		// With a live tassel chain the upper bone hangs from the collar toward the knee and the lower
		// bone from the knee toward the end; otherwise the tassel keeps the model's static pose.
		String[] tasselBones = guandao ? spec.guandaoTassel() : spec.spadeTassel();
		double[][] tassel = world ? HozukimaruBankaiClient.tassel(holder.id(), guandao) : null;
		// Only indices 1 and 2 are read, so fewer than three points falls back to the static pose.
		// The collar comes from the frame, not from tassel[0].
		if (tassel != null && tassel.length >= 3)
		{
			double[] collar = frame.at(0, spec.tasselTop(), 0);
			double[] knee = tassel[1];
			double[] end = tassel[2];
			// World placements are brought back into the item's space.
			Matrix4f toItem = new Matrix4f(root).invert();
			double px = frame.px();
			GeoBone upper = HozukimaruBankaiClient.bone(model, tasselBones[0]);
			GeoBone lower = HozukimaruBankaiClient.bone(model, tasselBones[1]);
			if (upper != null)
				placed.add(new HozukimaruSpearRenderer.Placed(upper,
						new Matrix4f(toItem).mul(HozukimaruGeo.worldTassel(collar, knee, px, upper, camera))));
			if (lower != null)
				placed.add(new HozukimaruSpearRenderer.Placed(lower,
						new Matrix4f(toItem).mul(HozukimaruGeo.worldTassel(knee, end, px, lower, camera))));
		}
		else
		{
			for (String name : tasselBones)
				model.getBone(name).ifPresent(bone -> placed.add(new HozukimaruSpearRenderer.Placed(bone, new Matrix4f())));
		}

		// A render type passed in by the caller wins; otherwise use cutout with the bankai
		// texture.
		RenderType type = renderType != null ? renderType : RenderTypes.entityCutout(HozukimaruBankaiClient.TEXTURE);
		submitNodeCollector.submitCustomGeometry(renderPassInfo.poseStack(), type, (rootPose, consumer) -> {
			PoseStack stack = renderPassInfo.poseStack();

			stack.pushPose();

			try
			{
				// The geometry runs later with the pose handed back by the collector. That pose is
				// set on the shared stack, and the pop in finally restores the stack even if a
				// bone throws.
				stack.last().set(rootPose);

				renderPassInfo.renderPosed(() -> {
					for (HozukimaruSpearRenderer.Placed p : placed)
						HozukimaruGeo.render(p.bone(), p.matrix(), renderPassInfo, stack, consumer,
								renderPassInfo.packedLight(), renderPassInfo.renderColor());
				});
			}
			finally
			{
				stack.popPose();
			}
		});
	}

	/** A frame is in the world when its pixel scale is sane and its origin lies within 8 blocks of the holder. */
	static boolean inWorld(HozukimaruFrame frame, Holder holder)
	{
		double pixel = frame.px();
		double[] o = frame.origin();
		double dx = o[0] - holder.x(), dy = o[1] - holder.y(), dz = o[2] - holder.z();
		// NaN, zero or negative scales and scales of 0.25 or more are rejected; a normal model
		// pixel is 0.0625 blocks. 64 is 8 squared, so the distance check needs no square root.
		return Double.isFinite(pixel) && pixel > 1.0e-6 && pixel < 0.25
				&& dx * dx + dy * dy + dz * dz < 64.0;
	}

	static final class Model extends GeoModel<BankaiHozukimaruItem>
	{
		private static final Identifier ANIMATION = Identifier.fromNamespaceAndPath("bleachcraft", "zanpakuto_katana_master");

		@Override
		public Identifier getModelResource(GeoRenderState renderState)
		{
			return HozukimaruBankaiClient.MODEL;
		}

		public Identifier getTextureResource(GeoRenderState renderState)
		{
			return HozukimaruBankaiClient.TEXTURE;
		}

		@Override
		public Identifier getAnimationResource(BankaiHozukimaruItem animatable)
		{
			return ANIMATION;
		}
	}
}
