package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.movement.SmoothMovementHandler;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Client and server players both pass through travel, so this runs wherever the player is
 * simulated.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityTravelMixin {
	/**
	 * At RETURN so the vanilla move has already set onGround; setting it earlier would be
	 * overwritten by the collision result.
	 */
	@Inject(method = "travel", at = @At("RETURN"))
	private void bleachcraft$keepAssistedStepDownGrounded(Vec3 input, CallbackInfo callback) {
		Entity entity = (Entity) (Object) this;
		if (!(entity instanceof Player player))
			return;
		// Only the first move of a transition is pinned; finishing it below stops later ticks from
		// being forced onto the ground.
		if (!SmoothMovementHandler.isFreshSmoothStepDownTransition(player))
			return;

		// Keep the player grounded for the move that just entered a smooth
		// step-down transition, then mark the transition as finished.
		entity.setOnGround(true);
		SmoothMovementHandler.finishSmoothStepDown(player);
	}
}
