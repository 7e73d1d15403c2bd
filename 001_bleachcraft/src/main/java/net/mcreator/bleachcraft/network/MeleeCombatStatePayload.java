/*
 * Delivers a melee state to the receiving side: a player's UUID, a name of at most 64 characters,
 * a starting game time, a duration in ticks, a speed and a token. The handler runs on the main
 * thread and calls a static accept method on a client class found by reflection. If that fails, it
 * logs instead of throwing.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.Method;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MeleeCombatStatePayload(UUID playerId, String name, long startGameTime, int durationTicks, double speed, long token) implements CustomPacketPayload {
	public static final Type<MeleeCombatStatePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "melee_combat_state"));
	public static final StreamCodec<RegistryFriendlyByteBuf, MeleeCombatStatePayload> STREAM_CODEC = CustomPacketPayload.codec(
			MeleeCombatStatePayload::write, MeleeCombatStatePayload::new
	);

	public MeleeCombatStatePayload(RegistryFriendlyByteBuf buffer) {
		// readUtf(64) rejects longer strings; the bound matches writeUtf's, so anything write
		// sends can be read back.
		this(buffer.readUUID(), buffer.readUtf(64), buffer.readVarLong(), buffer.readVarInt(), buffer.readDouble(), buffer.readVarLong());
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeUUID(playerId);
		buffer.writeUtf(name, 64);
		// Fields must be written in the same order the buffer constructor reads them: UUID, name,
		// time, duration, speed, token.
		buffer.writeVarLong(startGameTime);
		buffer.writeVarInt(durationTicks);
		buffer.writeDouble(speed);
		buffer.writeVarLong(token);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(MeleeCombatStatePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class<?> client = Class.forName("net.mcreator.bleachcraft.client.MeleeCombatClient");
				Method method = client.getMethod("accept", MeleeCombatStatePayload.class);
				method.invoke(null, payload);
			} catch (ReflectiveOperationException exception) {
				BleachcraftMod.LOGGER.warn("Failed to apply melee combat state", exception);
			}
		});
	}
}
