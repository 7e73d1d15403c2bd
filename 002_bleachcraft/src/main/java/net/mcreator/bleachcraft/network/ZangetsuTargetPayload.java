/*
 * Server-to-client message naming a caster, a clip string, a target entity and a world point.
 * handle() passes it on the game thread to a client receiver resolved by name. The compact
 * constructor limits the clip to 64 characters and zeroes non-finite coordinates. Decoding calls
 * it as well, so both sides apply the same limits.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ZangetsuTargetPayload(int casterId, String clip, int targetId, double x, double y, double z)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ZangetsuTargetPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "zangetsu_target"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ZangetsuTargetPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ZangetsuTargetPayload::write, ZangetsuTargetPayload::new);

    public ZangetsuTargetPayload {
        // Null becomes empty and longer clips are cut; for example, a 70-character clip keeps its
        // first 64, so the writeUtf limit in write() is never exceeded.
        clip = clip == null ? "" : clip.length() > 64 ? clip.substring(0, 64) : clip;
        // Each axis falls back to 0 independently, so one bad axis does not reset the others.
        x = Double.isFinite(x) ? x : 0.0D;
        y = Double.isFinite(y) ? y : 0.0D;
        z = Double.isFinite(z) ? z : 0.0D;
    }

    private ZangetsuTargetPayload(RegistryFriendlyByteBuf buffer) {
        // Reads with the same 64-character limit that write() uses, in the same field order.
        this(buffer.readVarInt(), buffer.readUtf(64), buffer.readVarInt(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    public static void handle(ZangetsuTargetPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                // Resolved on every packet; failures, including exceptions thrown by accept, are
                // only logged.
                Class.forName("net.mcreator.bleachcraft.client.vfx.zangetsu.ZangetsuMoveTargets")
                        .getMethod("accept", ZangetsuTargetPayload.class).invoke(null, payload);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                    | InvocationTargetException exception) {
                BleachcraftMod.LOGGER.warn("Failed to deliver a Zangetsu target", exception);
            }
        });
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(this.casterId);
        buffer.writeUtf(this.clip, 64);
        buffer.writeVarInt(this.targetId);
        buffer.writeDouble(this.x);
        buffer.writeDouble(this.y);
        buffer.writeDouble(this.z);
    }
}
