/*
 * Drops client vehicle-movement packets on the server whenever the player's root vehicle is a
 * ControlledGrabHost, so client-reported movement for that vehicle is never applied.
 */
package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.combat.grab.ControlledGrabHost;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
abstract class ControlledGrabVehicleMixin {
	@Shadow
	public ServerPlayer player;

	@Inject(method = "handleMoveVehicle", at = @At("HEAD"), cancellable = true)
	private void bleachcraft$serverOwnsGrab(ServerboundMoveVehiclePacket packet, CallbackInfo callback) {
		// The thread check comes first: on the network thread, ensureRunningOnSameThread schedules
		// the packet onto the server thread and aborts this call, so the root-vehicle check reads
		// player state only on the server thread.
		PacketUtils.ensureRunningOnSameThread(packet, (ServerGamePacketListenerImpl) (Object) this, player.level());
		if (player.getRootVehicle() instanceof ControlledGrabHost) {
			callback.cancel();
		}
	}
}
