/*
 * Carries one Gokei burst cue from server to client: a burst id, a tick, three world points and a
 * scale. The compact constructor replaces any null or non-finite point with the zero vector; the
 * id, tick and scale pass through unchanged. write and the buffer constructor share one field
 * order through STREAM_CODEC, and handle queues the record on the payload context and hands it to
 * a client class looked up by name, logging a warning on failure.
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
 * One Gokei burst cue for the client. Non-finite points are replaced by
 * {@link Vec3#ZERO}.
 *
 * @param castId  server-side burst id
 * @param tick    burst tick
 * @param origin  the burst's source point
 * @param center  the seal center
 * @param from    the player's position at the seal
 * @param scale   the cast's size, which the points above already carry
 */
public record SenbonzakuraGokeiPayload(int castId, long tick, Vec3 origin,
                                       Vec3 center, Vec3 from, float scale) implements CustomPacketPayload {

    public static final Type<SenbonzakuraGokeiPayload> TYPE = new Type(
            Identifier.fromNamespaceAndPath("bleachcraft", "senbonzakura_gokei"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SenbonzakuraGokeiPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (msg, buf) -> msg.write(buf), buf -> new SenbonzakuraGokeiPayload(buf));

    /**
     * Only the three points are checked; a NaN scale or any castId and tick are stored as given.
     */
    public SenbonzakuraGokeiPayload {
        origin = finite(origin);
        center = finite(center);
        from = finite(from);
    }

    private SenbonzakuraGokeiPayload(RegistryFriendlyByteBuf buf) {
        // castId is a fixed four-byte int while tick is a VarLong, matching write; the three
        // points are read as origin, center, from.
        this(buf.readInt(), buf.readVarLong(),
                read(buf), read(buf), read(buf), buf.readFloat());
    }

    /**
     * A point is replaced if any single component is NaN or infinite, so (1, NaN, 3) becomes the
     * zero vector.
     */
    private static Vec3 finite(Vec3 v) {
        return v == null || !Double.isFinite(v.x) || !Double.isFinite(v.y)
                || !Double.isFinite(v.z) ? Vec3.ZERO : v;
    }

    private static Vec3 read(RegistryFriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    /**
     * The receiver class is resolved by name at run time; any failure to find or call accept is
     * logged.
     */
    public static void handle(SenbonzakuraGokeiPayload msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                var c = Class.forName("net.mcreator.bleachcraft.client.vfx.SenbonzakuraGokeiClient");
                c.getMethod("accept", SenbonzakuraGokeiPayload.class).invoke(null, msg);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                BleachcraftMod.LOGGER.warn("Failed to deliver Gokei cue", e);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeInt(castId);
        buf.writeVarLong(tick);
        // The points are written in the same origin, center, from order the buffer constructor
        // reads them back.
        for (Vec3 v : new Vec3[]{origin, center, from}) {
            buf.writeDouble(v.x);
            buf.writeDouble(v.y);
            buf.writeDouble(v.z);
        }
        buf.writeFloat(scale);
    }
}
