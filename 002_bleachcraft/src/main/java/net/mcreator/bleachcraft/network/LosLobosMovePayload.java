/*
 * Encodes one cue of a Los Lobos move, sent from server to client: a kind (cast, hit or end), the
 * caster and cast ids, the move id, a tick, an origin with yaw, a target point and entity id, and
 * a per-move double. The cast, hit and end factories fill the fields each kind leaves unused with
 * fixed defaults. The compact constructor clamps kind and move and replaces null or non-finite
 * numbers before anything is written, and decoding runs it again. handle calls the client's accept
 * through reflection on the main thread and logs reflective failures.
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

/** Server → client: a Los Lobos move cue. Carries the kind, the caster and cast ids,
 * the move, the tick, and the origin/aim of the move. */
public record LosLobosMovePayload(int kind, int casterId, int castId, int move, long tick,
        Vec3 origin, float yaw, Vec3 target, int targetId, double value) implements CustomPacketPayload {

    /** Begin a move. */
    public static final int CAST = 0;
    /** One landing effect. */
    public static final int HIT = 1;
    /** The move ended. */
    public static final int END = 2;

    // The move ids.
    public static final int SHOT = 0;
    /**
     * Move ids are sent as one byte and clamped to SHOT..STANCE, so an id above STANCE would
     * arrive as STANCE.
     */
    public static final int WOLVES = 1;
    public static final int TRIGGER = 2;
    public static final int CARRERA = 3;
    public static final int METRALLETA = 4;
    public static final int FANGED = 5;
    public static final int FANGED_RECAST = 6;
    public static final int BLADEDANCE = 7;
    public static final int CHAIN = 8;
    public static final int JUDGING = 9;
    public static final int STANCE = 10;

    public static final CustomPacketPayload.Type<LosLobosMovePayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "loslobos_move"));

    public static final StreamCodec<RegistryFriendlyByteBuf, LosLobosMovePayload> STREAM_CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> payload.write(buffer),
            buffer -> new LosLobosMovePayload(buffer));

    /** {@link #target} when the move has none. */
    private static final Vec3 NONE = new Vec3(Double.NaN, Double.NaN, Double.NaN);

    public LosLobosMovePayload {
        // Out-of-range values are pinned to the nearest end rather than rejected: kind 7 becomes
        // END (2), and move -3 becomes SHOT (0).
        kind = Math.clamp(kind, CAST, END);
        move = Math.clamp(move, SHOT, STANCE);
        // origin must be fully finite; null or any NaN or infinite component turns it into
        // Vec3.ZERO. target is only checked for null, so the all-NaN NONE survives the round trip
        // as the marker for no target.
        origin = finite(origin) ? origin : Vec3.ZERO;
        target = target == null ? NONE : target;
        yaw = Float.isFinite(yaw) ? yaw : 0.0F;
        value = Double.isFinite(value) ? value : 0.0;
    }

    private LosLobosMovePayload(RegistryFriendlyByteBuf buffer) {
        // readByte is signed, but the constructor keeps kind and move within 0 to 10, so the
        // written bytes read back unchanged.
        this(buffer.readByte(), buffer.readVarInt(), buffer.readVarInt(), buffer.readByte(),
                buffer.readVarLong(), new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                buffer.readFloat(), new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                buffer.readVarInt(), buffer.readDouble());
    }

    /**
     * Because NONE is all NaN, this returns false for the target of any move sent without one.
     */
    public static boolean finite(Vec3 point) {
        return point != null && Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z);
    }

    /** Begin a move: where it starts, where it aims, the target's id and a per-move value. */
    public static LosLobosMovePayload cast(int casterId, int castId, int move, long tick, Vec3 origin, float yaw,
            Vec3 target, int targetId, double value) {
        return new LosLobosMovePayload(CAST, casterId, castId, move, tick, origin, yaw, target, targetId, value);
    }

    public static LosLobosMovePayload hit(int casterId, int castId, int move, long tick, Vec3 at, int targetId,
            double value) {
        // A hit carries its landing point in target and leaves origin at zero and yaw at 0.
        return new LosLobosMovePayload(HIT, casterId, castId, move, tick, Vec3.ZERO, 0, at, targetId, value);
    }

    public static LosLobosMovePayload end(int casterId, int castId, int move, long tick) {
        // An end cue carries no position: target is NONE, targetId is -1 and value is 0.
        return new LosLobosMovePayload(END, casterId, castId, move, tick, Vec3.ZERO, 0, NONE, -1, 0);
    }

    public static void handle(LosLobosMovePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                // An exception from accept itself arrives wrapped in InvocationTargetException and
                // is logged. Throwables outside the four caught types leave the queued task.
                Class.forName("net.mcreator.bleachcraft.client.vfx.LosLobosMovesClient")
                        .getMethod("accept", LosLobosMovePayload.class).invoke(null, payload);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                     | InvocationTargetException error) {
                BleachcraftMod.LOGGER.warn("Failed to deliver the Los Lobos move cue", error);
            }
        });
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * This order must match the buffer constructor: a byte, two varints, a byte, a varlong, three
     * doubles, a float, three doubles, a varint and a double.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeByte(kind);
        buffer.writeVarInt(casterId);
        buffer.writeVarInt(castId);
        buffer.writeByte(move);
        buffer.writeVarLong(tick);
        buffer.writeDouble(origin.x);
        buffer.writeDouble(origin.y);
        buffer.writeDouble(origin.z);
        buffer.writeFloat(yaw);
        buffer.writeDouble(target.x);
        buffer.writeDouble(target.y);
        buffer.writeDouble(target.z);
        buffer.writeVarInt(targetId);
        buffer.writeDouble(value);
    }
}
