/*
 * Two factories build the payload's two shapes: start() with tick, origin and yaw, and cancel()
 * with only the caster id. The compact constructor keeps kind within START..CANCEL and replaces a
 * non-finite origin or yaw. It also runs on decode, so the client never receives a NaN position.
 * handle() queues delivery onto the game thread.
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
 * Starts or cancels the Tensa Zangetsu release cue on the client.
 *
 * <p>The receiver lives in a client class resolved and invoked through reflection, so this
 * common payload never imports it.</p>
 */
public record ZangetsuBankaiPayload(int kind, int casterId, long tick, Vec3 origin, float yaw)
        implements CustomPacketPayload {
    /**
     * Wire values for kind. write() sends kind as a single byte, so these values must stay within
     * byte range.
     */
    public static final int START = 0;
    public static final int CANCEL = 1;

    public static final CustomPacketPayload.Type<ZangetsuBankaiPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "zangetsu_bankai"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ZangetsuBankaiPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ZangetsuBankaiPayload::write, ZangetsuBankaiPayload::new);

    public ZangetsuBankaiPayload {
        // Out-of-range kinds are clamped; for example, 5 becomes CANCEL and -3 becomes START.
        kind = Math.clamp(kind, START, CANCEL);
        // A single non-finite coordinate discards the whole origin, not just that axis.
        origin = origin != null && Double.isFinite(origin.x) && Double.isFinite(origin.y)
                && Double.isFinite(origin.z) ? origin : Vec3.ZERO;
        yaw = Float.isFinite(yaw) ? yaw : 0.0F;
    }

    private ZangetsuBankaiPayload(RegistryFriendlyByteBuf buffer) {
        // Reads in write() order; readByte widens the kind back to int.
        this(buffer.readByte(), buffer.readVarInt(), buffer.readVarLong(),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readFloat());
    }

    public static ZangetsuBankaiPayload start(int casterId, long tick, Vec3 origin, float yaw) {
        return new ZangetsuBankaiPayload(START, casterId, tick, origin, yaw);
    }

    public static ZangetsuBankaiPayload cancel(int casterId) {
        // Tick, origin and yaw are zero-filled, so only kind and casterId distinguish a cancel.
        return new ZangetsuBankaiPayload(CANCEL, casterId, 0L, Vec3.ZERO, 0.0F);
    }

    public static void handle(ZangetsuBankaiPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                // The lookup happens on every packet. A missing receiver, or an exception inside
                // accept, is logged rather than thrown.
                Class.forName("net.mcreator.bleachcraft.client.vfx.zangetsu.ZangetsuBankaiClient")
                        .getMethod("accept", ZangetsuBankaiPayload.class)
                        .invoke(null, payload);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                    | InvocationTargetException exception) {
                BleachcraftMod.LOGGER.warn("Failed to deliver the Tensa Zangetsu release cue", exception);
            }
        });
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeByte(this.kind);
        buffer.writeVarInt(this.casterId);
        buffer.writeVarLong(this.tick);
        buffer.writeDouble(this.origin.x);
        buffer.writeDouble(this.origin.y);
        buffer.writeDouble(this.origin.z);
        buffer.writeFloat(this.yaw);
    }
}
