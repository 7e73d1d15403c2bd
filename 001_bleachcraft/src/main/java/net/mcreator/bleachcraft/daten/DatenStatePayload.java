/*
 * Carries a player's Daten state from server to clients: the player, whether he owns the book, the
 * timeline action, the game tick it started and a token from DatenService. The codec writes and
 * reads the fields in one fixed order. handle passes the payload, on the game thread, to a client
 * class found by name.
 */
package net.mcreator.bleachcraft.daten;

import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DatenStatePayload(UUID playerId, boolean owned, DatenTimeline.Action action,
		long startGameTime, long token) implements CustomPacketPayload {
	public static final Type<DatenStatePayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "daten_state"));
	public static final StreamCodec<RegistryFriendlyByteBuf, DatenStatePayload> STREAM_CODEC =
			CustomPacketPayload.codec(DatenStatePayload::write, DatenStatePayload::new);

	public DatenStatePayload(RegistryFriendlyByteBuf buf) {
		// Field order here must match write: UUID, boolean, enum, then two variable-length longs.
		this(buf.readUUID(), buf.readBoolean(), buf.readEnum(DatenTimeline.Action.class),
				buf.readVarLong(), buf.readVarLong());
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeUUID(playerId);
		buf.writeBoolean(owned);
		buf.writeEnum(action);
		buf.writeVarLong(startGameTime);
		buf.writeVarLong(token);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(DatenStatePayload payload, IPayloadContext ctx) {
		ctx.enqueueWork(() -> {
			try {
				// The client class is reached only by name, so this file has no compile-time link
				// to it; any reflection failure is logged and the payload is not applied.
				Class.forName("net.mcreator.bleachcraft.client.daten.DatenClient")
						.getMethod("accept", DatenStatePayload.class)
						.invoke(null, payload);
			} catch (ReflectiveOperationException exception) {
				BleachcraftMod.LOGGER.warn("Failed to apply Daten state", exception);
			}
		});
	}
}
