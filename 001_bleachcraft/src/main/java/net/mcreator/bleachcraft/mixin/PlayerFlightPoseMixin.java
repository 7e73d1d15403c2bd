package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.movement.PlayerFlightGeometry;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Collision check runs against the live box, so a flight-shaped box decides whether standing up or
 * swimming is allowed.
 */
@Mixin(Player.class)
abstract class PlayerFlightPoseMixin {
	// While the player has a flight pose, standing and swimming fit checks use the
	// player's current bounding box instead of vanilla's constructed pose box.
	@Inject(method = "canPlayerFitWithinBlocksAndEntitiesWhen", at = @At("HEAD"), cancellable = true)
	private void bleachcraft$flightPoseFits(Pose desiredPose, CallbackInfoReturnable<Boolean> callback) {
		Player player = (Player) (Object) this;
		// The box is deflated by 1.0E-7 so a box exactly touching a surface does not count as
		// colliding.
		if ((desiredPose == Pose.STANDING || desiredPose == Pose.SWIMMING)
				&& PlayerFlightGeometry.hasPose(player))
			callback.setReturnValue(player.level().noCollision(player, player.getBoundingBox().deflate(1.0E-7D)));
	}
}
