/*
 * Sends a Sakura Vortex START or END cue with the caster and cast ids, a tick and a position. The
 * canonical constructor normalizes the fields, write serializes them, and the buffer constructor
 * reads them back in the same order. handle invokes a client-side accept on the game thread.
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

public record SenbonzakuraVortexPayload(int kind, int casterId, int castId, long tick, Vec3 at)
        implements CustomPacketPayload {
    public static final int START = 0, END = 1;

    public static final Type<SenbonzakuraVortexPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "senbonzakura_vortex"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SenbonzakuraVortexPayload> STREAM_CODEC =
            CustomPacketPayload.codec(SenbonzakuraVortexPayload::write, SenbonzakuraVortexPayload::new);

    public SenbonzakuraVortexPayload {
        // Only two kinds exist, so any other value read from the signed byte, such as 7 or -1,
        // snaps to END or START.
        kind = Math.clamp(kind, START, END);
        // A null or non-finite position falls back to Vec3.ZERO, which keeps the three doubles
        // that write emits finite.
        at = at == null || !Double.isFinite(at.x) || !Double.isFinite(at.y) || !Double.isFinite(at.z) ? Vec3.ZERO : at;
    }

    private SenbonzakuraVortexPayload(RegistryFriendlyByteBuf b) {
        this(b.readByte(), b.readVarInt(), b.readInt(), b.readVarLong(),
                new Vec3(b.readDouble(), b.readDouble(), b.readDouble()));
    }

    public static void handle(SenbonzakuraVortexPayload p, IPayloadContext c) {
        // enqueueWork moves delivery off the network thread. The client class is looked up by
        // name, and any reflective or thrown failure is logged rather than propagated.
        c.enqueueWork(() -> {
            try {
                Class.forName("net.mcreator.bleachcraft.client.vfx.SenbonzakuraVortexClient")
                        .getMethod("accept", SenbonzakuraVortexPayload.class).invoke(null, p);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                     | InvocationTargetException e) {
                BleachcraftMod.LOGGER.warn("Failed to deliver Sakura Vortex cue", e);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf b) {
        b.writeByte(kind);
        b.writeVarInt(casterId);
        b.writeInt(castId);
        b.writeVarLong(tick);
        b.writeDouble(at.x);
        b.writeDouble(at.y);
        b.writeDouble(at.z);
    }
}
