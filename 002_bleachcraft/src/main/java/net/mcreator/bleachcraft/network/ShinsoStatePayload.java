/*
 * A clientbound snapshot of one entity's Shinso state: a window end tick, the window length and a
 * sliver count. The constructor clamps the values, the codec writes them as varints and a byte,
 * and `handle` passes the snapshot on the main thread to the client handler's `acceptState`, found
 * by name.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ShinsoStatePayload(int entityId, long windowUntil, int windowTicks, int slivers)
		implements CustomPacketPayload {
	public static final Type<ShinsoStatePayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "shinso_state"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ShinsoStatePayload> STREAM_CODEC = CustomPacketPayload.codec(ShinsoStatePayload::write,
			ShinsoStatePayload::new);

	/**
	 * Negative times become 0. Slivers are held to 0..5, so the count fits the single byte it is
	 * written as. For example, 9 is sent as 5.
	 */
	public ShinsoStatePayload {
		windowUntil = Math.max(0L, windowUntil);
		windowTicks = Math.max(0, windowTicks);
		slivers = Math.clamp(slivers, 0, 5);
	}

	private ShinsoStatePayload(RegistryFriendlyByteBuf buffer) {
		// The read order must mirror `write`. The slivers byte comes back signed but stays
		// non-negative because of the clamp.
		this(buffer.readVarInt(), buffer.readVarLong(), buffer.readVarInt(), buffer.readByte());
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(entityId);
		buffer.writeVarLong(windowUntil);
		buffer.writeVarInt(windowTicks);
		buffer.writeByte(slivers);
	}

	/**
	 * If the handler class or method cannot be found or invoked, the failure is logged and the
	 * state update is lost.
	 */
	public static void handle(ShinsoStatePayload message, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class<?> client = Class.forName("net.mcreator.bleachcraft.client.vfx.ShinsoClientHandler");
				client.getMethod("acceptState", ShinsoStatePayload.class).invoke(null, message);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					 | InvocationTargetException exception) {
				BleachcraftMod.LOGGER.warn("Failed to deliver the Shinso state", exception);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
