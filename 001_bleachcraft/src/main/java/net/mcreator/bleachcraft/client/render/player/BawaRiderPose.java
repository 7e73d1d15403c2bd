/*
 * Replaces a player's riding pose with the Bawa Bawa rider animation while the vehicle is a
 * BawaBawaEntity. During render-state extraction, capture stores a Frame holding the mount flag,
 * braced flag, animation clock, yaw, head look and seat orientation relative to the mount body. It
 * also overwrites position, rotations and movement flags on the AvatarRenderState. apply later
 * reads that Frame back, samples BawaRiderAnimation and writes bone transforms into GeckoLib
 * snapshots. setFrame and frame use the same storage, GeckoLib data for
 * HumanoidPlayerGeoRenderState and render data otherwise, and frame returns NONE when nothing is
 * stored.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.BoneSnapshots;

import java.util.Map;

import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerModel;
import net.mcreator.bleachcraft.client.qa.BawaMountClientAudit;
import net.mcreator.bleachcraft.client.qa.BawaMountNetworkClientAudit;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.bawa.BawaPose;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Replaces the vanilla rider pose with the authored GeckoLib riding animation while on a Bawa Bawa. */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class BawaRiderPose {
	/**
	 * Two keys exist because the Frame is stored through whichever mechanism matches the state's
	 * class.
	 */
	private static final ContextKey<Frame> FRAME =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft",
					"bawa_rider_pose"));
	private static final DataTicket<Frame> GECKO_FRAME =
			DataTickets.create("bleachcraft_bawa_rider_pose", Frame.class);
	/**
	 * Stands for "not riding"; because mounted is false, apply returns immediately.
	 */
	private static final Frame NONE =
			new Frame(false, false, 0.0D, 0.0F, 0.0F, 0.0F, Vec3.ZERO);

	record Frame(boolean mounted, boolean braced, double seconds, float yaw,
			float lookYaw, float lookPitch, Vec3 localRotation) {}

	private BawaRiderPose() {}

	@SubscribeEvent
	public static void register(RegisterRenderStateModifiersEvent event) {
		event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
			@Override
			public <T extends Avatar & ClientAvatarEntity> void accept(
					T avatar, AvatarRenderState state) {
				if (avatar instanceof AbstractClientPlayer player)
					capture(player, state, state.partialTick, false);
			}
		});
	}

	/**
	 * Setting NONE first means that every early return leaves an unmounted frame instead of an
	 * earlier value. Passing frozen as true always leaves NONE.
	 */
	static void capture(AbstractClientPlayer player, AvatarRenderState state,
			float partialTick, boolean frozen) {
		setFrame(state, NONE);
		if (frozen || !(player.getVehicle() instanceof BawaBawaEntity mount))
			return;
		float bodyYaw = mount.poseYaw(partialTick);
		BawaPose.Attachment world = mount.ridingAttachment(partialTick);
		// Rotating by −(180 − bodyYaw) degrees about Y and then applying the seat orientation
		// gives the seat's rotation relative to the mount body. For example, bodyYaw 90 gives a
		// −90° turn. Its ZYX Euler angles later rotate the root bone.
		Quaterniond local = new Quaterniond()
				.rotationY(Math.toRadians(-(180.0F - bodyYaw)))
				.mul(world.orientation());
		Vector3d euler = local.getEulerAnglesZYX(new Vector3d());
		// Head yaw is measured relative to the body, wrapped to ±180, then clamped to ±85. For
		// example, head 200 with body 90 gives 110, which clamps to 85.
		float headYaw = Mth.clamp(Mth.wrapDegrees(
				Mth.rotLerp(partialTick, player.yHeadRotO, player.yHeadRot)
						- bodyYaw), -85.0F, 85.0F);
		float headPitch = player.getXRot(partialTick) - mount.posePitch(partialTick);
		Frame frame = new Frame(true, mount.riderBraced(),
				mount.ridingAnimationSeconds(partialTick), bodyYaw, headYaw,
				headPitch, new Vec3(euler.x, euler.y, euler.z));
		setFrame(state, frame);
		// Subtracting the player's attachment offset from the seat position puts the rider's
		// attachment point on the seat.
		Vec3 feet = mount.seatWorldPosition(partialTick).subtract(
				player.getVehicleAttachmentPoint(mount));
		state.x = feet.x;
		state.y = feet.y;
		state.z = feet.z;
		state.bodyRot = bodyYaw;
		state.yRot = headYaw;
		state.xRot = headPitch;
		// Zeroing swim, walk and posture values keeps the vanilla limb swing and posture from
		// showing through the riding pose.
		state.swimAmount = 0.0F;
		state.walkAnimationSpeed = 0.0F;
		state.walkAnimationPos = 0.0F;
		state.isFallFlying = false;
		state.isVisuallySwimming = false;
		state.isCrouching = false;
	}

	static void setFrame(AvatarRenderState state, Frame frame) {
		if (state instanceof HumanoidPlayerGeoRenderState gecko)
			gecko.addGeckolibData(GECKO_FRAME, frame);
		else
			state.setRenderData(FRAME, frame);
	}

	static Frame frame(AvatarRenderState state) {
		if (state instanceof HumanoidPlayerGeoRenderState gecko) {
			Frame frame = gecko.getGeckolibData(GECKO_FRAME);
			return frame == null ? NONE : frame;
		}
		return state.getRenderDataOrDefault(FRAME, NONE);
	}

	static boolean mounted(AvatarRenderState state) {
		return frame(state).mounted;
	}

	/** Applies the sampled rider pose; while an ability drives the upper body only the lower-body bones are replaced. */
	static void apply(HumanoidPlayerGeoRenderState state, BoneSnapshots snapshots) {
		// Sampling happens here rather than in capture, so only the braced flag and clock need to
		// be stored in the Frame.
		Frame frame = frame(state);
		if (!frame.mounted)
			return;
		// Any authored weapon action, compatibility ability, item use or attack swing counts as
		// owning the upper body.
		boolean abilityUpperBody = HumanoidWeaponAnimations.ownsAuthoredAction(
				state.weaponInput()) || state.weaponInput().compatibilityAbilityActive()
				|| state.isUsingItem || state.attackTime > 0.0F;
		applySample(snapshots, BawaRiderAnimation.INSTANCE.sample(frame.braced,
				frame.seconds), abilityUpperBody);
		// This rotation replaces the one the clip sampled for the root bone with the seat's local
		// orientation.
		snapshots.ifPresent("biped", root -> root.setRotation(
				(float) frame.localRotation.x, (float) frame.localRotation.y,
				(float) frame.localRotation.z));
		if (!abilityUpperBody) {
			// Head look is subtracted in radians on top of the sampled head rotation, and only
			// when no ability owns the upper body.
			snapshots.ifPresent("bipedHead", head -> head.setRotation(
					head.getRotX() - frame.lookPitch * Mth.DEG_TO_RAD,
					head.getRotY() - frame.lookYaw * Mth.DEG_TO_RAD,
					head.getRotZ()));
		}
		// The audit hooks run only when their ENABLED flags are set, and the network audit also
		// needs the appearance snapshot.
		if (BawaMountClientAudit.ENABLED) {
			BawaMountClientAudit.observe(state, snapshots, frame.braced,
					frame.seconds, abilityUpperBody, state.firstPerson(),
					frame.localRotation);
		}
		if (BawaMountNetworkClientAudit.ENABLED) {
			HumanoidPlayerRenderSnapshot appearance =
					state.getGeckolibData(HumanoidPlayerModel.APPEARANCE);
			if (appearance != null)
				BawaMountNetworkClientAudit.observe(appearance.entityId(), state,
						snapshots, frame.braced, frame.seconds,
						frame.localRotation);
		}
	}

	/**
	 * Writes translation, rotation and scale for each sampled bone that exists in the snapshots.
	 * When abilityUpperBody is true, only bones accepted by ownsLowerBody are written.
	 */
	static void applySample(
			BoneSnapshots snapshots,
			Map<String, BawaRiderAnimation.BonePose> pose,
			boolean abilityUpperBody) {
		pose.forEach((name, bone) -> {
			if (abilityUpperBody && !ownsLowerBody(name)) return;
			snapshots.ifPresent(name, snapshot -> snapshot
					.setTranslation((float) bone.translation().x,
							(float) bone.translation().y,
							(float) bone.translation().z)
					.setRotation((float) bone.rotation().x,
							(float) bone.rotation().y,
							(float) bone.rotation().z)
					.setScale((float) bone.scale().x,
							(float) bone.scale().y,
							(float) bone.scale().z));
		});
	}

	/**
	 * The root and both leg bones, so the pose keeps its seated base while an ability animates the
	 * upper body.
	 */
	static boolean ownsLowerBody(String name) {
		return name.equals("biped") || name.equals("bipedRightLeg")
				|| name.equals("bipedLeftLeg");
	}
}
