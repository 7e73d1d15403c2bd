/*
 * Air Walk state sent to the client, where handle passes it by reflection to
 * AirWalkClient.handleStatePacket on the game thread. The compact constructor makes lockedY finite
 * and reduces direction to its sign, and both built and decoded payloads go through it.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Air Walk state applied on the client. */
public record AirWalkStatePayload(boolean active, double lockedY, boolean jumpHeld, boolean descendHeld, int direction) implements CustomPacketPayload {
	public static final Type<AirWalkStatePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "air_walk_state"));
	public static final StreamCodec<RegistryFriendlyByteBuf, AirWalkStatePayload> STREAM_CODEC =
			CustomPacketPayload.codec(AirWalkStatePayload::write, AirWalkStatePayload::new);

	public AirWalkStatePayload {
		lockedY = Double.isFinite(lockedY) ? lockedY : 0.0;
		// Integer.compare against 0 yields the sign: 5 becomes 1, -3 becomes -1 and 0 stays 0, so
		// direction fits in the single byte that write emits.
		direction = Integer.compare(direction, 0);
	}

	public AirWalkStatePayload(RegistryFriendlyByteBuf buffer) {
		// readByte sign-extends, so a written -1 reads back as -1.
		this(buffer.readBoolean(), buffer.readDouble(), buffer.readBoolean(), buffer.readBoolean(), buffer.readByte());
	}

	public static void handle(AirWalkStatePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> applyOnClient(payload));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeBoolean(active);
		buffer.writeDouble(lockedY);
		buffer.writeBoolean(jumpHeld);
		buffer.writeBoolean(descendHeld);
		buffer.writeByte(direction);
	}

	private static void applyOnClient(AirWalkStatePayload payload) {
		try {
			var client = Class.forName("net.mcreator.bleachcraft.client.movement.AirWalkClient");
			// Parameter types must match the client method exactly, primitives included, or
			// getMethod throws and the state is only logged.
			client.getMethod("handleStatePacket", boolean.class, double.class, boolean.class, boolean.class, int.class)
					.invoke(null, payload.active(), payload.lockedY(), payload.jumpHeld(), payload.descendHeld(), payload.direction());
		} catch (ReflectiveOperationException e) {
			BleachcraftMod.LOGGER.warn("Failed to apply Air Walk state payload", e);
		}
	}
}
