/*
 * Triggers a spiritual-pressure screen effect on the client. The payload carries a duration,
 * strength, sound flag, look index, a source entity id, an optional source position and a tint.
 * The compact constructor clamps the duration to zero or more, the strength to [0, 1] and the look
 * to 0 to 3, for both built and decoded payloads. On the client thread, applyOnClient calls stop
 * on the client effect class when the duration is zero, and otherwise calls play with every field.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The source entity is shifted by one on the wire because varints encode non-negative numbers
 * compactly. An id of -1 goes out as 0, and the reader subtracts 1 to restore it.
 */
public record SpiritualPressureEffectPayload(
        int durationTicks,
        float strength,
        boolean playSfx,
        int look,
        // Sent on the wire as sourceEntity + 1.
        int sourceEntity,
        boolean hasSourcePosition,
        double sourceX,
        double sourceY,
        double sourceZ,
        int tint) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SpiritualPressureEffectPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "spiritual_pressure_effect"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SpiritualPressureEffectPayload> STREAM_CODEC =
            CustomPacketPayload.codec(SpiritualPressureEffectPayload::write, SpiritualPressureEffectPayload::new);

    public SpiritualPressureEffectPayload {
        durationTicks = Math.max(0, durationTicks);
        strength = Math.max(0.0F, Math.min(strength, 1.0F));
        // Example: a look of 7 becomes 3 and -2 becomes 0, so the value always fits the single
        // byte written for it.
        look = Math.max(0, Math.min(look, 3));
    }

    public SpiritualPressureEffectPayload(RegistryFriendlyByteBuf buffer) {
        // Field order mirrors write exactly. readByte sign-extends into the int look, which the
        // compact constructor then clamps.
        this(buffer.readVarInt(), buffer.readFloat(), buffer.readBoolean(), buffer.readByte(),
                buffer.readVarInt() - 1, buffer.readBoolean(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readInt());
    }

    public static void handle(SpiritualPressureEffectPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> applyOnClient(payload));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(durationTicks);
        buffer.writeFloat(strength);
        buffer.writeBoolean(playSfx);
        // writeByte keeps only the low 8 bits, which is lossless because look is already within 0
        // to 3.
        buffer.writeByte(look);
        buffer.writeVarInt(sourceEntity + 1);
        buffer.writeBoolean(hasSourcePosition);
        buffer.writeDouble(sourceX);
        buffer.writeDouble(sourceY);
        buffer.writeDouble(sourceZ);
        buffer.writeInt(tint);
    }

    /** Applies the effect through the client-only class, reflectively, so this class loads without client code. */
    private static void applyOnClient(SpiritualPressureEffectPayload p) {
        try {
            Class<?> client = Class.forName("net.mcreator.bleachcraft.client.effect.SpiritualPressureEffectClient");
            // A duration of zero, including any negative value clamped to zero, means stop rather
            // than play.
            if (p.durationTicks <= 0) {
                client.getMethod("stop").invoke(null);
            } else {
                // The position is passed only when the flag is set. Otherwise the client receives
                // null and the three coordinates are ignored.
                Vec3 origin = p.hasSourcePosition ? new Vec3(p.sourceX, p.sourceY, p.sourceZ) : null;
                // The listed parameter types must exactly match the client method's signature. A
                // mismatch raises NoSuchMethodException, which is logged below.
                client.getMethod("play", int.class, float.class, boolean.class, int.class, int.class, Vec3.class, int.class)
                        .invoke(null, p.durationTicks, p.strength, p.playSfx, p.look, p.sourceEntity, origin, p.tint);
            }
        } catch (ReflectiveOperationException e) {
            BleachcraftMod.LOGGER.warn("Failed to apply spiritual pressure client effect", e);
        }
    }
}
