/*
 * Carries one Hirenkyaku cue for an entity: an origin, a unit direction, an RGB color, a burst
 * flag and a start delay. The compact constructor cleans each field, and the private buffer
 * constructor decodes in write's order before running that same constructor. handle defers a
 * reflective call into a client effect class and logs a warning when delivery fails.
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
 * One Hirenkyaku cue, handed to the client-side effect. The direction is
 * normalized and the color kept to its RGB bits at construction.
 */
public record HirenkyakuPayload(int entityId, Vec3 origin, Vec3 direction,
                                int color, boolean burst, int delayTicks) implements CustomPacketPayload {
    public static final Type<HirenkyakuPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "hirenkyaku"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HirenkyakuPayload> STREAM_CODEC =
            CustomPacketPayload.codec((p, b) -> p.write(b), b -> new HirenkyakuPayload(b));

    public HirenkyakuPayload {
        entityId = Math.max(0, entityId);
        origin = origin != null && origin.isFinite() ? origin : Vec3.ZERO;
        // A missing, non-finite or near-zero direction (squared length at most 1e-8, so length up
        // to 1e-4) becomes +Z; any other direction is scaled to length 1.
        direction = direction == null || !direction.isFinite() || direction.lengthSqr() <= 1.0E-8
                ? new Vec3(0.0D, 0.0D, 1.0D) : direction.normalize();
        // Drops the top byte, so 0xFF123456 becomes 0x123456 and the full int that write sends
        // carries no bits above the RGB part.
        color &= 0xFFFFFF;
        // The delay is held to 0..20 ticks.
        delayTicks = Math.clamp(delayTicks, 0, 20);
    }

    private HirenkyakuPayload(RegistryFriendlyByteBuf b) {
        // Color is read as a full int and masked again by the constructor, and the decoded
        // direction is normalized again.
        this(b.readVarInt(), readVec(b), readVec(b), b.readInt(), b.readBoolean(), b.readVarInt());
    }

    public static void handle(HirenkyakuPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                Class.forName("net.mcreator.bleachcraft.client.vfx.HirenkyakuClient")
                        .getMethod("accept", HirenkyakuPayload.class).invoke(null, payload);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                     | InvocationTargetException exception) {
                BleachcraftMod.LOGGER.warn("Failed to deliver Hirenkyaku", exception);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf b) {
        b.writeVarInt(entityId);
        writeVec(b, origin);
        writeVec(b, direction);
        b.writeInt(color);
        b.writeBoolean(burst);
        b.writeVarInt(delayTicks);
    }

    private static Vec3 readVec(RegistryFriendlyByteBuf b) {
        return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
    }

    private static void writeVec(RegistryFriendlyByteBuf b, Vec3 v) {
        b.writeDouble(v.x); b.writeDouble(v.y); b.writeDouble(v.z);
    }
}
