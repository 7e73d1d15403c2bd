/*
 * Makes wantsToStopRiding return false for any player whose vehicle is a SubmarineEntity, so this
 * check never reports a wish to dismount while riding one.
 */
package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
abstract class SubmarineDismountMixin {
	@Inject(method = "wantsToStopRiding", at = @At("HEAD"), cancellable = true)
	private void bleachcraft$heldSubmarineExit(CallbackInfoReturnable<Boolean> cir) {
		if (((Player) (Object) this).getVehicle() instanceof SubmarineEntity)
			cir.setReturnValue(false);
	}
}
