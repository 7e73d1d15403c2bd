/*
 * Carries one Enhanced Hirenkyaku chain from the server to clients: the entity, the game tick the
 * chain began on, its yaw, the zig-zag points and a tint. EnhancedHirenkyaku builds it for players
 * and NPCs and sends it to trackers and the mover itself. STREAM_CODEC writes and reads the fields
 * in one fixed order, and handle passes the decoded record to the client class on the game thread.
 */
package net.mcreator.bleachcraft.ability.deathdealing;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record EnhancedHirenkyakuPayload(int entityId, long startTick, float yaw,
                                         List<Vec3> points, int color) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<EnhancedHirenkyakuPayload> TYPE = new CustomPacketPayload.Type(
            Identifier.fromNamespaceAndPath("bleachcraft", "deathdealing_enhanced_hirenkyaku"));
    // Points beyond this are dropped, both when built and when read.
    public static final int MAX_POINTS = 8;
    public static final StreamCodec<RegistryFriendlyByteBuf, EnhancedHirenkyakuPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (payload, buf) -> payload.write(buf),
            buf -> read(buf));

    public EnhancedHirenkyakuPayload {
        // Cuts the list to the first MAX_POINTS before copying, so ten points keep eight; a null
        // list or null point throws here.
        points = List.copyOf(points.size() <= MAX_POINTS ? points : points.subList(0, MAX_POINTS));
        // Keeps only the low 24 RGB bits, so any alpha byte is dropped; NPC chains send 0.
        color &= 0xFFFFFF;
    }

    // Wire layout: entity id, start tick, yaw, colour, point count, then each
    // point's coordinates as doubles.
    private static EnhancedHirenkyakuPayload read(RegistryFriendlyByteBuf buf) {
        int entityId = buf.readVarInt();
        long startTick = buf.readVarLong();
        float yaw = buf.readFloat();
        int color = buf.readInt();
        // write never sends more than MAX_POINTS because the constructor caps the list, and a
        // negative count reads no points.
        int count = Math.min(MAX_POINTS, buf.readVarInt());
        List<Vec3> points = new ArrayList<>(count);
        for (int i = 0; i < count; i++)
            points.add(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));
        return new EnhancedHirenkyakuPayload(entityId, startTick, yaw, points, color);
    }

    /**
     * Must stay in the same field order as read, or every later field is decoded from the wrong
     * bytes.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        buf.writeVarLong(startTick);
        buf.writeFloat(yaw);
        buf.writeInt(color);
        buf.writeVarInt(points.size());
        for (Vec3 point : points) {
            buf.writeDouble(point.x);
            buf.writeDouble(point.y);
            buf.writeDouble(point.z);
        }
    }

    public static void handle(EnhancedHirenkyakuPayload data, IPayloadContext ctx) {
        // Deferred to the game thread, since the network handler may run elsewhere.
        ctx.enqueueWork(() -> {
            // Looked up by name so this class has no compile-time link to client code.
            try {
                Class.forName("net.mcreator.bleachcraft.client.deathdealing.EnhancedHirenkyakuClient")
                        .getMethod("accept", EnhancedHirenkyakuPayload.class)
                        .invoke(null, data);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                     | InvocationTargetException e) {
                // The payload is dropped after logging; nothing is rethrown to the network layer.
                BleachcraftMod.LOGGER.warn("Failed to deliver the Enhanced Hirenkyaku", e);
            }
        });
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
