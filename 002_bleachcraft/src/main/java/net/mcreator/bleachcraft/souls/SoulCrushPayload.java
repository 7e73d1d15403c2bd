package net.mcreator.bleachcraft.souls;

import java.lang.reflect.InvocationTargetException;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server to one client: the matched souls were crushed.
 *
 * The tier is sent as a byte index into SoulItemTier.values(); tier and count are clamped
 * to their valid ranges on construction.
 */
public record SoulCrushPayload(int entityId, int tier, int count) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<SoulCrushPayload> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "soul_crush"));
	public static final StreamCodec<RegistryFriendlyByteBuf, SoulCrushPayload> STREAM_CODEC = CustomPacketPayload.codec(SoulCrushPayload::write, SoulCrushPayload::new);

	public SoulCrushPayload {
		// The canonical constructor also runs for packets read off the wire, so out-of-range
		// values there land on the nearest valid tier and count.
		tier = Math.clamp(tier, 0, SoulItemTier.values().length - 1);
		count = Math.clamp(count, 1, 64);
	}

	private SoulCrushPayload(RegistryFriendlyByteBuf buffer) {
		// Read order must match write(): varint, byte, varint.
		this(buffer.readVarInt(), buffer.readByte(), buffer.readVarInt());
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(entityId);
		// readByte() is signed, so the index survives the round trip only while there are at most
		// 128 tiers.
		buffer.writeByte(tier);
		buffer.writeVarInt(count);
	}

	/**
	 * Reflection keeps the client classes out of reach of the dedicated server.
	 */
	public static void handle(SoulCrushPayload payload, IPayloadContext context) {
		// The client call is deferred to the main thread rather than run on the network thread.
		context.enqueueWork(() -> {
			try {
				// The client class and method are found by name. Renaming them or changing the
				// three int parameters fails only at runtime, with a logged warning.
				Class.forName("net.mcreator.bleachcraft.client.souls.SoulCrushClient")
						.getMethod("accept", int.class, int.class, int.class)
						.invoke(null, payload.entityId(), payload.tier(), payload.count());
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
				BleachcraftMod.LOGGER.warn("Failed to deliver the soul crush", ex);
			}
		});
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
