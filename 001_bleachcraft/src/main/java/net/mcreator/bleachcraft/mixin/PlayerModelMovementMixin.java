package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.client.movement.MovementPlayerPoseClient;
import net.mcreator.bleachcraft.client.movement.VisionaryPlayerPoseClient;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerPoseBridge;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderer;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Applies the mod's movement poses on top of the vanilla player model pose.
@Mixin(PlayerModel.class)
public abstract class PlayerModelMovementMixin {
	// Applied at RETURN so the mod's poses override the vanilla animation.
	@Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V", at = @At("RETURN"))
	private void bleachcraft$applyMovementAnimationPose(AvatarRenderState renderState, CallbackInfo callbackInfo) {
		// While the bridge is preparing its own pose, nothing is applied, so a half-built pose is
		// not layered over.
		if (HumanoidPlayerPoseBridge.isPreparing(renderState))
			return;
		// When the humanoid renderer owns the pose, only its bridge is applied.
		if (HumanoidPlayerRenderer.ownsAnimationPose(renderState)) {
			PlayerModel playerModel = (PlayerModel) (Object) this;
			HumanoidPlayerPoseBridge.apply((HumanoidModel<?>) playerModel, renderState);
			return;
		}
		// Visionary pose runs after the movement pose, so it wins where both set the same parts.
		MovementPlayerPoseClient.apply((PlayerModel) (Object) this, renderState);
		VisionaryPlayerPoseClient.apply((PlayerModel) (Object) this, renderState);
	}
}
