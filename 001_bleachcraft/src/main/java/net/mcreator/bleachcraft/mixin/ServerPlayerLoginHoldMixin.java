/*
 * While CharacterFlowService reports this player's UUID as held, broadcastToPlayer returns false
 * for every target and vanilla's check never runs. Once the player is released, vanilla decides
 * visibility again.
 */
package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// While a player is held by CharacterFlowService, the player is not broadcast
// to other players.
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerLoginHoldMixin {
	@Inject(method = "broadcastToPlayer", at = @At("HEAD"), cancellable = true)
	private void bleachcraft$hideWhileHeld(ServerPlayer target, CallbackInfoReturnable<Boolean> cir) {
		if (CharacterFlowService.isHeld(((ServerPlayer) (Object) this).getUUID()))
			cir.setReturnValue(false);
	}
}
