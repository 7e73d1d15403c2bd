package net.mcreator.bleachcraft.souls;

import java.lang.reflect.InvocationTargetException;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The replication of one Soul Crush: an entity id, the crushed sphere's tier and a piece count.
 *
 * <p>The effect is handled in client code, reached by reflection through
 * {@code net.mcreator.bleachcraft.client.souls.SoulCrushClient#accept(int, int, int)}.
 *
 * @param tier the {@link SoulItemTier} ordinal of the crushed sphere
 * @param count the piece count, clamped to 1..64
 */
public record SoulCrushPayload(int entityId, int tier, int count) implements CustomPacketPayload {

	public static final Type<SoulCrushPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "soul_crush"));

	public static final StreamCodec<RegistryFriendlyByteBuf, SoulCrushPayload> STREAM_CODEC =
			CustomPacketPayload.codec(SoulCrushPayload::write, SoulCrushPayload::new);

	public SoulCrushPayload {
		// Clamping in the compact constructor applies to decoded packets too, so a received tier
		// always indexes a valid SoulItemTier and a count stays within 1..64.
		tier = Math.clamp(tier, 0, SoulItemTier.values().length - 1);
		count = Math.clamp(count, 1, 64);
	}

	private SoulCrushPayload(RegistryFriendlyByteBuf buffer) {
		// The tier travels as a signed byte, so it must stay within byte range; the clamp to the
		// tier count keeps it there as long as there are fewer than 128 tiers.
		this(buffer.readVarInt(), buffer.readByte(), buffer.readVarInt());
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(entityId);
		buffer.writeByte(tier);
		buffer.writeVarInt(count);
	}

	public static void handle(SoulCrushPayload payload, IPayloadContext context) {
		// The work runs on the main thread; reflection keeps the client-only class from loading on
		// a dedicated server, where a lookup failure is logged rather than thrown.
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.souls.SoulCrushClient")
						.getMethod("accept", int.class, int.class, int.class)
						.invoke(null, payload.entityId(), payload.tier(), payload.count());
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
				BleachcraftMod.LOGGER.warn("Failed to deliver the soul crush", exception);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
