/*
 * While the player's vehicle is a Bawa Bawa that reports flight, the request to stop riding is
 * forced to false before vanilla decides.
 */
package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The rider cannot dismount while the Bawa Bawa mount is flying.
 */
@Mixin(Player.class)
abstract class BawaRiderDismountMixin {
	@Inject(method = "wantsToStopRiding", at = @At("HEAD"),
			cancellable = true)
	private void bleachcraft$flightDescent(
			CallbackInfoReturnable<Boolean> cir) {
		// Only the direct vehicle is checked, and when the mount is not flying vanilla's decision
		// stands.
		if (((Player) (Object) this).getVehicle()
				instanceof BawaBawaEntity mount && mount.isMountFlying())
			cir.setReturnValue(false);
	}
}
