/*
 * Sends an entity id, a yaw and a tick count to the client, and the constructor sanitises the yaw
 * and tick count. On the wire the fields are a varint, a float and a varint, in that order. handle
 * queues a reflective call to a static facing method on a client class resolved by name, and logs
 * the error if it fails.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ZangetsuFacingPayload(int entityId, float yaw, int ticks) implements CustomPacketPayload {

	/**
	 * Upper bound for ticks, applied in the constructor to senders and decoded payloads alike.
	 */
	public static final int MAX_TICKS = 100;

	public static final Type<ZangetsuFacingPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "zangetsu_facing"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ZangetsuFacingPayload> STREAM_CODEC = CustomPacketPayload.codec(ZangetsuFacingPayload::write, ZangetsuFacingPayload::new);

	/**
	 * A non-finite yaw becomes 0. Ticks are clamped into the range 0 to 100; for example, 250
	 * becomes 100 and -5 becomes 0.
	 */
	public ZangetsuFacingPayload {
		yaw = Float.isFinite(yaw) ? yaw : 0F;
		ticks = Math.clamp(ticks, 0, MAX_TICKS);
	}

	private ZangetsuFacingPayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readVarInt(), buffer.readFloat(), buffer.readVarInt());
	}

	public static void handle(ZangetsuFacingPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.vfx.ZangetsuVfxClient")
						.getMethod("facing", ZangetsuFacingPayload.class).invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					| InvocationTargetException exception) {
				BleachcraftMod.LOGGER.warn("Failed to deliver Zangetsu facing", exception);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * Must stay in the same order as the buffer constructor reads.
	 */
	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(this.entityId);
		buffer.writeFloat(this.yaw);
		buffer.writeVarInt(this.ticks);
	}
}
