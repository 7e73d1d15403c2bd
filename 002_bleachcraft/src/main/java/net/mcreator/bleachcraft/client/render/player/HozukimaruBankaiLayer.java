/*
 * Draws the Hozukimaru bankai geometry at a player's back in two steps. addRenderData stores a
 * Pending record under a DataTicket, holding the interpolated position, body yaw, scale, ground
 * height, crest and clip clock, but only when the current channel shows the effect and the player
 * holds the bankai. addPerBoneRender reads that record back and, on the bipedBody bone, submits
 * custom geometry at order 25. Its callback passes a Capture to HozukimaruBankaiClient.draw.
 * anchor turns the body bone's pose matrix into the world-space frame that the Capture carries.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruFrame;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruState;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruUtils;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerAnimatable;
import net.mcreator.bleachcraft.client.render.hozukimaru.HozukimaruBankaiClient;
import net.mcreator.bleachcraft.client.render.hozukimaru.HozukimaruClipClock;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class HozukimaruBankaiLayer
		extends
			GeoRenderLayer<HumanoidPlayerAnimatable, AbstractClientPlayer, HumanoidPlayerGeoRenderState> {
	private static final DataTicket<Pending> PENDING =
			DataTicket.create("bleachcraft_hozuki_bankai", Pending.class);
	private static final int ORDER = 25;

	/**
	 * feet is the interpolated x, y, z of the player. floor is that y when the player is on the
	 * ground and negative infinity otherwise.
	 */
	private record Pending(int entityId, double renderTicks, double[] feet, double yawDegrees, double scale,
			double floor, float crest, HozukimaruClipClock.Active clip) {
	}

	private final HumanoidPlayerRenderInstance renderInstance;

	HozukimaruBankaiLayer(HumanoidPlayerGeoRenderer renderer, HumanoidPlayerRenderInstance renderInstance) {
		super(renderer);
		this.renderInstance = renderInstance;
	}

	@Override
	public void addRenderData(HumanoidPlayerAnimatable animatable, AbstractClientPlayer player,
			HumanoidPlayerGeoRenderState state, float partialTick) {
		if (!LichtSchildLayer.shows(renderInstance.channel(), RenderSystem.outputColorTextureOverride != null)
				|| !HozukimaruUtils.isHoldingBankai(player))
			return;
		// Game time plus the partial tick gives fractional ticks; for example, 1000 with
		// partialTick 0.25 gives 1000.25.
		double ticks = player.level().getGameTime() + (double) partialTick;
		Vec3 at = player.getPosition(partialTick);
		state.addGeckolibData(PENDING,
				new Pending(player.getId(), ticks, new double[]{at.x, at.y, at.z},
						Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot), player.getScale(),
						player.onGround() ? at.y : Double.NEGATIVE_INFINITY, HozukimaruState.crest(player),
						HozukimaruClipClock.of(player, ticks)));
	}

	public void addPerBoneRender(
			RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
			BiConsumer<GeoBone, PerBoneRender<HumanoidPlayerGeoRenderState>> consumer) {
		HumanoidPlayerGeoRenderState state = pass.renderState();
		Pending pending = state.getGeckolibData(PENDING);
		// Visibility and the channel are checked again at this point, so a frame can hold pending
		// data and still draw nothing.
		if (pending == null || state.isInvisible || !LichtSchildLayer.shows(renderInstance.channel(),
				RenderSystem.outputColorTextureOverride != null)) {
			return;
		}
		// First-person drawing applies when either the render channel or the state says so.
		boolean firstPerson = renderInstance.channel() == HumanoidPlayerRenderInstance.Channel.FIRST_PERSON
				|| state.firstPerson();
		getDefaultBakedModel(state).getBone("bipedBody").ifPresent(body -> consumer.accept(body, (renderPass, bone, tasks) -> {
			// The pose matrix is treated as camera-relative, and anchor adds this camera position
			// to reach world coordinates.
			Vec3 camera = renderPass.cameraState().pos;
			HozukimaruBankaiClient.Capture capture = new HozukimaruBankaiClient.Capture(
					pending.entityId(), firstPerson, pending.renderTicks(),
					anchor(renderPass.poseStack().last().pose(), camera, pending), pending.feet(),
					pending.yawDegrees(), pending.scale(), pending.floor(), pending.crest(), pending.clip());
			// The PoseStack passed here is empty; the callback rebuilds a stack from the pose it
			// is given before drawing.
			tasks.order(ORDER).submitCustomGeometry(new PoseStack(), RenderTypes.entityCutout(HozukimaruBankaiClient.TEXTURE),
					(pose, buffer) -> {
						PoseStack stack = new PoseStack();
						stack.last().set(pose);
						HozukimaruBankaiClient.draw(capture, camera, renderPass, stack, buffer);
					});
		}));
	}

	/**
	 * The frame sits 0.55 units behind the body pivot horizontally and 0.62 above it, with a bob
	 * of up to 0.05. Example: renderTicks 20 gives t = 1, so the height offset is 0.62 + 0.05 *
	 * sin(2.4), about 0.654.
	 */
	static HozukimaruFrame anchor(Matrix4f body, Vec3 camera, Pending pending) {
		Vector3f pivot = body.transformPosition(new Vector3f());
		Vector3f back = body.transformDirection(new Vector3f(0.0f, 0.0f, 1.0f));
		back.y = 0.0f;
		// If the body's +Z direction is nearly vertical, flattening leaves almost nothing, so the
		// direction is rebuilt from the body yaw.
		if (back.lengthSquared() < 1.0e-8f) {
			double yaw = Math.toRadians(pending.yawDegrees());
			back.set((float) Math.sin(yaw), 0.0f, (float) -Math.cos(yaw));
		}
		back.normalize();
		double yaw = Math.toRadians(pending.yawDegrees());
		// The dot product is taken with the yaw's facing vector (-sin, cos), and a positive result
		// means back points forward, so it is flipped. The fallback vector scores -1 here and is
		// never flipped.
		if (back.x * (-Math.sin(yaw)) + back.z * Math.cos(yaw) > 0.0)
			back.negate();
		double t = pending.renderTicks() / 20.0;
		double[] where = {pivot.x + camera.x + back.x * 0.55, pivot.y + camera.y + 0.62 + 0.05 * Math.sin(t * 2.4),
				pivot.z + camera.z + back.z * 0.55};
		return HozukimaruFrame.aimed(new double[]{0.0, 1.0, 0.0}, new double[]{back.x, 0.0, back.z},
				0.05859375, new double[3], where);
	}
}
