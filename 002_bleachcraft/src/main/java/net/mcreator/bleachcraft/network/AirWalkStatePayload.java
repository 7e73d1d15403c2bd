/*
 * Server-to-client air walk state: whether it is active, the height locked to, whether jump or
 * descend is held, and a direction sign. The client applies it on the main thread through a
 * reflective call to a client handler method.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AirWalkStatePayload(boolean active, double lockedY, boolean jumpHeld, boolean descendHeld,
		int direction) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<AirWalkStatePayload> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "air_walk_state"));
	public static final StreamCodec<RegistryFriendlyByteBuf, AirWalkStatePayload> STREAM_CODEC = CustomPacketPayload
			.codec(AirWalkStatePayload::write, AirWalkStatePayload::new);

	/**
	 * Non-finite heights become 0. Integer.compare reduces direction to its sign, for example 7 to
	 * 1 and -3 to -1, so it fits the single byte written.
	 */
	public AirWalkStatePayload {
		lockedY = Double.isFinite(lockedY) ? lockedY : 0.0;
		direction = Integer.compare(direction, 0);
	}

	public AirWalkStatePayload(RegistryFriendlyByteBuf buffer) {
		// readByte sign-extends, so a direction of -1 survives the round trip.
		this(buffer.readBoolean(), buffer.readDouble(), buffer.readBoolean(), buffer.readBoolean(), buffer.readByte());
	}

	public static void handle(AirWalkStatePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> applyOnClient(payload));
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeBoolean(active);
		buffer.writeDouble(lockedY);
		buffer.writeBoolean(jumpHeld);
		buffer.writeBoolean(descendHeld);
		buffer.writeByte(direction);
	}

	/** Looks up the client handler reflectively so this class needs no direct client references. */
	private static void applyOnClient(AirWalkStatePayload payload) {
		try {
			Class<?> client = Class.forName("net.mcreator.bleachcraft.client.movement.AirWalkClient");
			// The parameter types must match the client method exactly, as primitives; any
			// mismatch surfaces as a logged ReflectiveOperationException.
			client.getMethod("handleStatePacket", boolean.class, double.class, boolean.class, boolean.class, int.class)
					.invoke(null, payload.active(), payload.lockedY(), payload.jumpHeld(), payload.descendHeld(),
							payload.direction());
		} catch (ReflectiveOperationException e) {
			BleachcraftMod.LOGGER.warn("Failed to apply Air Walk state payload", e);
		}
	}
}
