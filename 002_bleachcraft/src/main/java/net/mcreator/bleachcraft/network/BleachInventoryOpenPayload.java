/*
 * A server-to-client payload carrying a Bleach inventory snapshot as NBT, a status message and a
 * flag. It is written as tag, string, then boolean, and read back in that order. The compact
 * constructor swaps nulls for an empty tag and "", so write never meets a null. On arrival the
 * handler queues BleachInventoryClient.openOrUpdate onto the client's main thread. The flag
 * decides whether openOrUpdate opens the screen.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.client.inventory.BleachInventoryClient;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client: the Bleach inventory snapshot with a status message, which updates an open
 * inventory screen or opens one when openScreen is set.
 */
public record BleachInventoryOpenPayload(CompoundTag snapshot, String message, boolean openScreen) implements CustomPacketPayload {
	/**
	 * The channel id under which this payload is registered and dispatched.
	 */
	public static final Type<BleachInventoryOpenPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "bleach_inventory_open"));
	public static final StreamCodec<RegistryFriendlyByteBuf, BleachInventoryOpenPayload> STREAM_CODEC =
			CustomPacketPayload.codec(BleachInventoryOpenPayload::write, BleachInventoryOpenPayload::new);

	/** A null snapshot travels as an empty tag and a null message as "". */
	public BleachInventoryOpenPayload {
		// Also applies to decoded payloads, so a null tag from readNbt becomes an empty tag.
		snapshot = snapshot == null ? new CompoundTag() : snapshot;
		message = message == null ? "" : message;
	}

	private BleachInventoryOpenPayload(RegistryFriendlyByteBuf buffer) {
		// Read order must match write: tag, then message, then flag.
		this(buffer.readNbt(), buffer.readUtf(), buffer.readBoolean());
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeNbt(snapshot);
		buffer.writeUtf(message);
		buffer.writeBoolean(openScreen);
	}

	public static void handle(BleachInventoryOpenPayload payload, IPayloadContext context) {
		// enqueueWork defers the call to the game thread, since payloads arrive on the network
		// thread.
		context.enqueueWork(() -> BleachInventoryClient.openOrUpdate(payload.snapshot(), payload.message(), payload.openScreen()));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
