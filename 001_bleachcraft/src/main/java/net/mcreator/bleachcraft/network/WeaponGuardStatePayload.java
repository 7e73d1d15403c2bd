/*
 * Tracks and broadcasts each living entity's current weapon guard animation state. broadcast
 * stamps a payload with the game time and a new token, remembers it per entity, and sends it to
 * the entity and its trackers. sendCurrent replays that remembered state to one observer, and
 * clear sends an empty-name state to end it. On the client, the payload is handed to the client
 * guard class, resolved by name.
 */
package net.mcreator.bleachcraft.network;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WeaponGuardStatePayload(
    UUID playerId, String name, long startGameTime, int durationTicks,
    long token, boolean looping, boolean guarding
) implements CustomPacketPayload {
    /**
     * Latest non-empty state per entity. Weak keys let an entity that is no longer referenced
     * elsewhere drop out without an explicit clear.
     */
    private static final Map<LivingEntity, WeaponGuardStatePayload> CURRENT = new WeakHashMap<>();
    /**
     * Incremented before each broadcast and sent as the token, so each new state carries a larger
     * value than the previous one from this server.
     */
    private static long sequence;
    public static final Type<WeaponGuardStatePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "weapon_guard_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WeaponGuardStatePayload> STREAM_CODEC =
            CustomPacketPayload.codec(WeaponGuardStatePayload::write, WeaponGuardStatePayload::new);

    public WeaponGuardStatePayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readUUID(), buffer.readUtf(64), buffer.readVarLong(), buffer.readVarInt(),
                buffer.readVarLong(), buffer.readBoolean(), buffer.readBoolean());
    }

    /**
     * Returns at once on the client side. An empty name removes the entity's entry yet is still
     * sent, which is how clear tells clients to stop.
     */
    public static void broadcast(LivingEntity entity, String name, int durationTicks, boolean looping, boolean guarding) {
        if (entity.level().isClientSide()) return;
        WeaponGuardStatePayload payload = new WeaponGuardStatePayload(entity.getUUID(), name,
                entity.level().getGameTime(), durationTicks, ++sequence, looping, guarding);
        if (name.isEmpty()) CURRENT.remove(entity); else CURRENT.put(entity, payload);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, payload);
    }

    public static void sendCurrent(ServerPlayer observer, LivingEntity entity) {
        WeaponGuardStatePayload payload = CURRENT.get(entity);
        // A looping state is always replayed. Otherwise it is replayed only while running: with
        // start 1000 and duration 20 it is sent at tick 1019 but not at 1020.
        if (payload != null && (payload.looping() || entity.level().getGameTime() < payload.startGameTime() + payload.durationTicks())) {
            PacketDistributor.sendToPlayer(observer, payload);
        }
    }

    public static void clear(LivingEntity entity) {
        // Sends nothing when no state is remembered, so clearing an idle entity costs no packet.
        if (CURRENT.containsKey(entity)) broadcast(entity, "", 0, false, false);
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(this.playerId);
        // The name is limited to 64 characters, matching the limit on the read side.
        buffer.writeUtf(this.name, 64);
        buffer.writeVarLong(this.startGameTime);
        buffer.writeVarInt(this.durationTicks);
        buffer.writeVarLong(this.token);
        buffer.writeBoolean(this.looping);
        buffer.writeBoolean(this.guarding);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(WeaponGuardStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                Class<?> client = Class.forName("net.mcreator.bleachcraft.client.WeaponGuardClient");
                client.getMethod("accept", WeaponGuardStatePayload.class).invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                BleachcraftMod.LOGGER.warn("Failed to apply weapon guard state", exception);
            }
        });
    }
}
