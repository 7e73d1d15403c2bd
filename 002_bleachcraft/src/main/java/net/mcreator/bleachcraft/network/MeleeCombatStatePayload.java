/*
 * Sends a player's melee combat state to the client: the player's UUID, a name of at most 64
 * characters, a start game time, a duration in ticks, a speed and a token. Fields go out in
 * declaration order, with the two longs as varlongs, and are read back in the same order. On the
 * main thread the handler calls the client's static accept through reflection and logs any
 * reflective failure instead of rethrowing it.
 */
package net.mcreator.bleachcraft.network;

import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server to client melee combat state. */
public record MeleeCombatStatePayload(
        UUID playerId, String name, long startGameTime, int durationTicks, double speed, long token
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<MeleeCombatStatePayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "melee_combat_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MeleeCombatStatePayload> STREAM_CODEC =
            CustomPacketPayload.codec((payload, buffer) -> payload.write(buffer), MeleeCombatStatePayload::new);

    public MeleeCombatStatePayload(RegistryFriendlyByteBuf buffer) {
        // readUtf(64) rejects longer names, matching the bound in write; the read order must stay
        // in step with write.
        this(buffer.readUUID(), buffer.readUtf(64), buffer.readVarLong(),
                buffer.readVarInt(), buffer.readDouble(), buffer.readVarLong());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // playerId and name are written as given with no null substitution, so the sender must
        // supply both.
        buffer.writeUUID(playerId);
        buffer.writeUtf(name, 64);
        buffer.writeVarLong(startGameTime);
        buffer.writeVarInt(durationTicks);
        buffer.writeDouble(speed);
        buffer.writeVarLong(token);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(MeleeCombatStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                // Naming the client class as a string defers loading it until the handler runs,
                // and only this handler path references it.
                Class.forName("net.mcreator.bleachcraft.client.MeleeCombatClient")
                        .getMethod("accept", MeleeCombatStatePayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException error) {
                BleachcraftMod.LOGGER.warn("Failed to apply melee combat state", error);
            }
        });
    }
}
