/*
 * Carries each player's weapon draw or sheathe animation state: weapon family, locomotion label,
 * direction, start time, duration, a sequence number and an active flag. start records the state
 * per player UUID and sends it to the player and its trackers. clear sends an inactive copy of the
 * last state, and sendCurrent replays a still-running state to one observer. On the client, the
 * payload goes to the sheathe client class, resolved by name.
 */
package net.mcreator.bleachcraft.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WeaponSheatheStatePayload(
    UUID playerId, String family, String locomotion, boolean drawing,
    long startGameTime, int durationTicks, long sequence, boolean active
) implements CustomPacketPayload {
    /**
     * Latest started state per player UUID, held in a concurrent map; entries stay until clear or
     * clearAll removes them.
     */
    private static final Map<UUID, WeaponSheatheStatePayload> CURRENT = new ConcurrentHashMap<>();
    /**
     * One counter serves both start and clear, so an inactive copy always has a higher sequence
     * than the start it ends.
     */
    private static long nextSequence;
    public static final Type<WeaponSheatheStatePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "weapon_sheathe_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WeaponSheatheStatePayload> STREAM_CODEC =
            CustomPacketPayload.codec(WeaponSheatheStatePayload::write, WeaponSheatheStatePayload::new);

    public WeaponSheatheStatePayload(RegistryFriendlyByteBuf buffer) {
        // Field order and the 32 and 12 character limits must match write exactly.
        this(buffer.readUUID(), buffer.readUtf(32), buffer.readUtf(12), buffer.readBoolean(),
                buffer.readVarLong(), buffer.readVarInt(), buffer.readVarLong(), buffer.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(playerId);
        buffer.writeUtf(family, 32);
        buffer.writeUtf(locomotion, 12);
        buffer.writeBoolean(drawing);
        buffer.writeVarLong(startGameTime);
        buffer.writeVarInt(durationTicks);
        buffer.writeVarLong(sequence);
        buffer.writeBoolean(active);
    }

    public static WeaponSheatheStatePayload start(ServerPlayer player, String family, String locomotion, boolean drawing, int duration) {
        WeaponSheatheStatePayload payload = new WeaponSheatheStatePayload(player.getUUID(), family, locomotion,
                drawing, player.level().getGameTime(), duration, ++nextSequence, true);
        CURRENT.put(player.getUUID(), payload);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload);
        return payload;
    }

    public static void clear(ServerPlayer player) {
        WeaponSheatheStatePayload previous = CURRENT.remove(player.getUUID());
        if (previous != null) {
            // The inactive copy keeps the original family, locomotion, direction and timing, and
            // changes only the sequence and the active flag. If nothing was recorded, no packet
            // goes out.
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new WeaponSheatheStatePayload(previous.playerId,
                    previous.family, previous.locomotion, previous.drawing, previous.startGameTime,
                    previous.durationTicks, ++nextSequence, false));
        }
    }

    public static void sendCurrent(ServerPlayer observer, ServerPlayer subject) {
        WeaponSheatheStatePayload payload = CURRENT.get(subject.getUUID());
        // There is no looping case here. A state starting at 500 with duration 10 is replayed up
        // to tick 509 and not at 510.
        if (payload != null && subject.level().getGameTime() < payload.startGameTime + payload.durationTicks) {
            PacketDistributor.sendToPlayer(observer, payload);
        }
    }

    public static void clearAll() {
        // Empties the map without sending anything to clients.
        CURRENT.clear();
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(WeaponSheatheStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                Class<?> client = Class.forName("net.mcreator.bleachcraft.client.weapon.WeaponSheatheClient");
                client.getMethod("accept", WeaponSheatheStatePayload.class).invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                BleachcraftMod.LOGGER.warn("Failed to apply weapon sheathe state", exception);
            }
        });
    }
}
