/*
 * Sends a loot-crate-opened event to the client with an entity id, a soul count and an outfit
 * string of at most 96 characters. On the main thread the handler finds the client class by name
 * and calls its static accept through reflection, so this class has no compile-time link to client
 * code. Any reflective failure is logged, not rethrown, including an exception thrown inside
 * accept, which arrives wrapped in InvocationTargetException.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> client: a loot crate was opened. Carries the entity id, the souls looted
 * and the outfit id. */
public record LootCratePayload(int entityId, long souls, String outfit) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<LootCratePayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "loot_crate"));

    public static final StreamCodec<RegistryFriendlyByteBuf, LootCratePayload> STREAM_CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> payload.write(buffer),
            buffer -> new LootCratePayload(buffer));

    /**
     * A null outfit becomes an empty string, so write never hands null to writeUtf.
     */
    public LootCratePayload {
        outfit = outfit == null ? "" : outfit;
    }

    private LootCratePayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readVarInt(), buffer.readLong(), buffer.readUtf(96));
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(entityId);
        buffer.writeLong(souls);
        // writeUtf throws when the string exceeds 96 characters, so senders must keep outfit ids
        // within that bound; the reader uses the same limit.
        buffer.writeUtf(outfit, 96);
    }

    public static void handle(LootCratePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                // accept must be public and static and take exactly this payload type, since
                // invoke passes null as the receiver.
                Class.forName("net.mcreator.bleachcraft.client.halloween.LootCrateClient")
                        .getMethod("accept", LootCratePayload.class).invoke(null, payload);
            } catch (ReflectiveOperationException error) {
                BleachcraftMod.LOGGER.warn("Failed to play the loot crate open", error);
            }
        });
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
