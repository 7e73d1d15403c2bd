/*
 * At the start of vehicle move handling, the packet is dropped whenever the player's root vehicle
 * is a Bawa Bawa or a submarine, so vanilla never applies the client's vehicle position.
 */
package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The server is authoritative over Bawa Bawa and submarine positions:
 * client vehicle move packets are ignored while riding either of them.
 */
@Mixin(ServerGamePacketListenerImpl.class)
abstract class BawaVehicleAuthorityMixin {
	@Shadow public ServerPlayer player;

	@Inject(method = "handleMoveVehicle", at = @At("HEAD"),
			cancellable = true)
	private void bleachcraft$rejectBawaPosition(ServerboundMoveVehiclePacket packet,
			CallbackInfo ci) {
		// Vanilla's thread guard runs first: off the server thread it queues the packet for the
		// main thread and aborts this call, so the check below only runs on the server thread.
		PacketUtils.ensureRunningOnSameThread((Packet) packet,
				(ServerGamePacketListenerImpl) (Object) this, player.level());
		if (player.getRootVehicle() instanceof BawaBawaEntity
				|| player.getRootVehicle() instanceof SubmarineEntity)
			ci.cancel();
	}
}
