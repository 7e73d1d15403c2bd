/*
 * A client-to-server request for the sender's Bleach inventory snapshot. On the server thread, the
 * handler builds the snapshot with BleachInventoryService.openSnapshot. It sends the result back
 * through BleachNetwork with the client's openScreen flag unchanged. The client uses that flag to
 * decide whether to open the screen or only update it.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> server: asks for the player's Bleach inventory snapshot, answered with a
 * BleachInventoryOpenPayload that opens the screen when openScreen is set.
 */
public record BleachInventoryOpenRequestPayload(boolean openScreen) implements CustomPacketPayload {
	public static final Type<BleachInventoryOpenRequestPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "bleach_inventory_open_request"));
	/**
	 * The payload is one boolean on the wire, read and written by the composite codec through the
	 * record accessor and constructor.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, BleachInventoryOpenRequestPayload> STREAM_CODEC =
			StreamCodec.composite(ByteBufCodecs.BOOL, BleachInventoryOpenRequestPayload::openScreen,
					BleachInventoryOpenRequestPayload::new);

	public static void handle(BleachInventoryOpenRequestPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			// Only a ServerPlayer sender gets an answer. Any other context player is ignored and
			// no reply is sent.
			if (context.player() instanceof ServerPlayer player) {
				BleachInventoryService.Result result = BleachInventoryService.openSnapshot(player);
				// The reply carries the service's message alongside the snapshot, so the client
				// can show the status however the snapshot turned out.
				BleachNetwork.sendBleachInventorySnapshotTo(player, result.getSnapshot(), result.getMessage(),
						payload.openScreen());
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
