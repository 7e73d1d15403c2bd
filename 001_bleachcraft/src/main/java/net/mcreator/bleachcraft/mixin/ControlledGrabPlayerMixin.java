/*
 * Cancels three Player actions at their start while ControlledGrabService reports the player as
 * held: the dismount request answers false, a normal attack is cancelled, and a stab attack
 * returns false. When the player is not held, each call runs unchanged.
 */
package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.combat.grab.ControlledGrabService;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Blocks dismounting and attacks while the player is held by a controlled grab. */
@Mixin(Player.class)
abstract class ControlledGrabPlayerMixin {
	@Inject(method = "wantsToStopRiding", at = @At("HEAD"), cancellable = true)
	private void bleachcraft$heldDismount(CallbackInfoReturnable<Boolean> callback) {
		if (ControlledGrabService.isHeld((Player) (Object) this)) {
			callback.setReturnValue(false);
		}
	}

	/**
	 * attack returns nothing, so cancelling skips the whole call with no result to supply.
	 */
	@Inject(method = "attack", at = @At("HEAD"), cancellable = true)
	private void bleachcraft$heldAttack(Entity target, CallbackInfo callback) {
		if (ControlledGrabService.isHeld((Player) (Object) this)) {
			callback.cancel();
		}
	}

	/**
	 * stabAttack returns a boolean, so false is reported for a held player and the vanilla body is
	 * skipped.
	 */
	@Inject(method = "stabAttack", at = @At("HEAD"), cancellable = true)
	private void bleachcraft$heldStab(EquipmentSlot slot, Entity target, float chargePercent, boolean vertical,
			boolean horizontal, boolean periodic, CallbackInfoReturnable<Boolean> callback) {
		if (ControlledGrabService.isHeld((Player) (Object) this)) {
			callback.setReturnValue(false);
		}
	}
}
