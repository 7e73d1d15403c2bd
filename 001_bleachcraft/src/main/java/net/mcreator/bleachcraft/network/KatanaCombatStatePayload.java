/*
 * Delivers a timed katana combat state for one player to a client. The state consists of the
 * player's UUID, a name, a starting game time, a duration in ticks and a token. The codec writes
 * the times and the token as VarLongs, and `handle` runs on the main thread and invokes a static
 * `accept` method on a client class looked up by name.
 */
package net.mcreator.bleachcraft.network;

import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record KatanaCombatStatePayload(UUID playerId, String name, long startGameTime,
		int durationTicks, long token) implements CustomPacketPayload {
	public static final Type<KatanaCombatStatePayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "katana_combat_state"));
	public static final StreamCodec<RegistryFriendlyByteBuf, KatanaCombatStatePayload>
			STREAM_CODEC = CustomPacketPayload.codec(KatanaCombatStatePayload::write,
					KatanaCombatStatePayload::new);

	public KatanaCombatStatePayload(RegistryFriendlyByteBuf buffer) {
		// The name is read with a 64-character limit that must match `writeUtf(name, 64)` in
		// `write`.
		this(buffer.readUUID(), buffer.readUtf(64), buffer.readVarLong(),
				buffer.readVarInt(), buffer.readVarLong());
	}
	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeUUID(playerId);
		buffer.writeUtf(name, 64);
		buffer.writeVarLong(startGameTime);
		buffer.writeVarInt(durationTicks);
		buffer.writeVarLong(token);
	}
	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	public static void handle(KatanaCombatStatePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.KatanaCombatClient")
						.getMethod("accept", KatanaCombatStatePayload.class).invoke(null, payload);
			} catch (ReflectiveOperationException e) {
				BleachcraftMod.LOGGER.warn("Failed to apply katana combat state", e);
			}
		});
	}
}
