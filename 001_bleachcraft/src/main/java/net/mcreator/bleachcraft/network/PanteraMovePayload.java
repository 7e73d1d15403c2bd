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
 * Cue for a Pantera move, delivered to the client handler: cast, aim, end or cut.
 *
 * Fields are serialised unconditionally so the codec stays a flat struct; kinds that carry no
 * position send {@link Vec3#ZERO} for the origin and a NaN vector for the target.
 */
public record PanteraMovePayload(
        int kind,
        int casterId,
        int castId,
        int move,
        long tick,
        Vec3 origin,
        float yaw,
        Vec3 target,
        int targetId
) implements CustomPacketPayload {

    /** The move was cast. */
    public static final int CAST = 0;
    /** The move ended. */
    public static final int END = 1;
    /** The move is being aimed. */
    public static final int AIM = 2;
    /** The move was cut. */
    public static final int CUT = 3;

    // Bounds the recipient trusts before it builds or plays anything from these values.
    public PanteraMovePayload {
        // Kind is sent as one byte; clamping keeps it to CAST..CUT, e.g. 9 becomes CUT.
        kind = Math.clamp(kind, CAST, CUT);
        // Move index is clamped to 0..5 before it is written as a single byte.
        move = Math.clamp(move, 0, 5);
        // Origin must be finite; anything else, including null, becomes ZERO.
        origin = finite(origin) ? origin : Vec3.ZERO;
        // Target is allowed to be non-finite, since the NaN vector NONE means no aim point; only
        // null is replaced.
        target = target != null ? target : NONE;
        yaw = Float.isFinite(yaw) ? yaw : 0f;
    }

    /**
     * True only for a non-null vector with all three coordinates finite; receivers can use it to
     * tell a real target from NONE.
     */
    public static boolean finite(Vec3 v) {
        return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }

    /** Stands in for "no aim point" on the wire, without making the field nullable. */
    private static final Vec3 NONE = new Vec3(Double.NaN, Double.NaN, Double.NaN);

    public static final Type<PanteraMovePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "pantera_move"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PanteraMovePayload> STREAM_CODEC =
            CustomPacketPayload.codec(PanteraMovePayload::write, PanteraMovePayload::new);

    /**
     * Read order must mirror write; kind and move use one byte each, ticks a var-long.
     */
    private PanteraMovePayload(RegistryFriendlyByteBuf buf) {
        this(
                buf.readByte(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readByte(),
                buf.readVarLong(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                buf.readFloat(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                buf.readVarInt());
    }

    /** A move was cast, with its origin, facing and target. */
    public static PanteraMovePayload cast(
            int casterId, int castId, int move, long tick, Vec3 origin, float yaw, Vec3 target, int targetId) {
        return new PanteraMovePayload(CAST, casterId, castId, move, tick, origin, yaw, target, targetId);
    }

    /** The move finished. */
    public static PanteraMovePayload end(int casterId, int castId, int move, long tick) {
        // End and cut send no position, facing or target, and -1 as the target id.
        return new PanteraMovePayload(END, casterId, castId, move, tick, Vec3.ZERO, 0f, NONE, -1);
    }

    /** The move was cut. */
    public static PanteraMovePayload cut(int casterId, int castId, int move, long tick) {
        return new PanteraMovePayload(CUT, casterId, castId, move, tick, Vec3.ZERO, 0f, NONE, -1);
    }

    /** The move is being aimed, with its origin, facing and target. */
    public static PanteraMovePayload aim(
            int casterId, int castId, int move, long tick, Vec3 origin, float yaw, Vec3 target, int targetId) {
        return new PanteraMovePayload(AIM, casterId, castId, move, tick, origin, yaw, target, targetId);
    }

    public static void handle(PanteraMovePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                Class<?> client = Class.forName(
                        "net.mcreator.bleachcraft.client.vfx.PanteraMovesClient");
                // Looked up by name each time, so this class never links client code.
                client.getMethod("accept", PanteraMovePayload.class).invoke(null, payload);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                    | InvocationTargetException exception) {
                BleachcraftMod.LOGGER.warn("Failed to deliver the Pantera move cue", exception);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Target coordinates may be NaN on the wire; the receiver must check them before use.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.writeVarInt(casterId);
        buf.writeVarInt(castId);
        buf.writeByte(move);
        buf.writeVarLong(tick);
        buf.writeDouble(origin.x);
        buf.writeDouble(origin.y);
        buf.writeDouble(origin.z);
        buf.writeFloat(yaw);
        buf.writeDouble(target.x);
        buf.writeDouble(target.y);
        buf.writeDouble(target.z);
        buf.writeVarInt(targetId);
    }
}
