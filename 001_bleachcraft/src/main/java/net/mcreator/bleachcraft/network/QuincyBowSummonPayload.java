/*
 * Tells clients to play the Quincy bow summon or stow effect for an entity, carrying origin,
 * direction, color and the summoning flag. The compact constructor sanitizes the fields, write
 * sends them in record order and the buffer constructor reads them back in that order. handle
 * passes the payload, on the main thread, to a client class looked up by name and logs failures
 * instead of throwing.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client cue for the Quincy bow summon ({@code summoning} true) or
 * stow ({@code summoning} false) effect.
 */
public record QuincyBowSummonPayload(
        int entityId,
        Vec3 origin,
        Vec3 direction,
        int color,
        boolean summoning) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<QuincyBowSummonPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "quincy_bow_summon"));
    public static final StreamCodec<RegistryFriendlyByteBuf, QuincyBowSummonPayload> STREAM_CODEC =
            CustomPacketPayload.codec(QuincyBowSummonPayload::write, QuincyBowSummonPayload::new);

    /**
     * Negative entity ids become 0. A null, non-finite or near-zero direction falls back to +Z,
     * and anything else is normalized, so (3, 0, 4) becomes (0.6, 0, 0.8). The color keeps only
     * its low 24 bits.
     */
    public QuincyBowSummonPayload {
        entityId = Math.max(0, entityId);
        origin = origin == null || !origin.isFinite() ? Vec3.ZERO : origin;
        direction = direction == null || !direction.isFinite() || direction.lengthSqr() <= 1.0E-8
                ? new Vec3(0.0, 0.0, 1.0) : direction.normalize();
        color &= 0xFFFFFF;
    }

    private QuincyBowSummonPayload(RegistryFriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so origin is read before direction and the flag
        // last, the same order write uses.
        this(buffer.readVarInt(), readVec(buffer), readVec(buffer), buffer.readInt(), buffer.readBoolean());
    }

    public static void handle(QuincyBowSummonPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Resolving the client class by name means this class has no compile-time link to it.
            try {
                Class.forName("net.mcreator.bleachcraft.client.vfx.QuincyBowSummonClient")
                        .getMethod("accept", QuincyBowSummonPayload.class)
                        .invoke(null, payload);
            } catch (ClassNotFoundException | NoSuchMethodException
                     | IllegalAccessException | InvocationTargetException exception) {
                BleachcraftMod.LOGGER.warn("Failed to deliver Quincy bow summon/stow", exception);
            }
        });
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(entityId);
        writeVec(buffer, origin);
        writeVec(buffer, direction);
        buffer.writeInt(color);
        // The summoning flag goes last. Adding a field means changing write and the buffer
        // constructor together.
        buffer.writeBoolean(summoning);
    }

    private static Vec3 readVec(RegistryFriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    private static void writeVec(RegistryFriendlyByteBuf buffer, Vec3 vector) {
        buffer.writeDouble(vector.x);
        buffer.writeDouble(vector.y);
        buffer.writeDouble(vector.z);
    }
}
