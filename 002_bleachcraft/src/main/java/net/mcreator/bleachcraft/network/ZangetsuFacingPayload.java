/*
 * Carries an entity id, a yaw and a tick count to the client's facing receiver. The compact
 * constructor, which runs for both built and decoded payloads, zeroes a non-finite yaw and clamps
 * ticks. handle() passes the payload on the game thread to the receiver, which is found by name.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ZangetsuFacingPayload(int entityId, float yaw, int ticks) implements CustomPacketPayload {
    /**
     * Upper bound for ticks, applied on construction and therefore on decode as well.
     */
    public static final int MAX_TICKS = 100;

    public static final CustomPacketPayload.Type<ZangetsuFacingPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "zangetsu_facing"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ZangetsuFacingPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ZangetsuFacingPayload::write, ZangetsuFacingPayload::new);

    public ZangetsuFacingPayload {
        yaw = Float.isFinite(yaw) ? yaw : 0.0F;
        // For example, 250 becomes 100 and -5 becomes 0.
        ticks = Math.clamp(ticks, 0, MAX_TICKS);
    }

    private ZangetsuFacingPayload(RegistryFriendlyByteBuf buffer) {
        // Order must match write(): entity id, yaw, then ticks.
        this(buffer.readVarInt(), buffer.readFloat(), buffer.readVarInt());
    }

    public static void handle(ZangetsuFacingPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                // A missing receiver class or method, or an exception thrown inside it, is logged
                // as a warning and the payload is dropped.
                Class.forName("net.mcreator.bleachcraft.client.vfx.ZangetsuVfxClient")
                        .getMethod("facing", ZangetsuFacingPayload.class)
                        .invoke(null, payload);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                    | InvocationTargetException exception) {
                BleachcraftMod.LOGGER.warn("Failed to deliver Zangetsu facing", exception);
            }
        });
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(this.entityId);
        buffer.writeFloat(this.yaw);
        buffer.writeVarInt(this.ticks);
    }
}
