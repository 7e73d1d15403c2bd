/*
 * Carries Murcielago ability cues from the server to the caster and every player tracking it, in
 * three kinds: a cast start, a cast end, or an event inside a cast. The factory methods fill the
 * fields a kind does not use with fixed placeholders, and broadcast sends only from the server. On
 * the client the handler first records the cue in MurcielagoClientCasts, then passes it to each
 * visual client class found by reflection. The compact constructor normalises every instance,
 * decoded ones included, and equals and hashCode compare the array components by content.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoClientCasts;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Murcielago's render cues as small facts: a cast start, a cast end, or an event within a cast.
 * The client records them and passes them on to the visual clients.
 */
public record MurcielagoMovePayload(int kind, int casterId, int castId, int move, long tick, Vec3 origin, float yaw,
                                    Vec3 pos, Vec3 to, Vec3 dir, int targetId, int event, int[] ids,
                                    float[] data) implements CustomPacketPayload {

    /**
     * Values for kind; the constructor clamps any other value into this range.
     */
    public static final int CAST = 0;
    public static final int END = 1;
    public static final int EVENT = 2;
    public static final int FORM = 0;
    public static final int THROW = 1;
    public static final int HIT = 2;
    public static final int BLADE = 3;
    public static final int SLAM = 4;
    public static final int BLAST = 5;
    public static final int GRAB = 6;
    public static final int REGROW = 7;
    public static final int STAB = 8;
    public static final int LANCE_GONE = 9;
    public static final int DIVE = 10;
    public static final int GUST = 11;
    public static final int SRC_M1 = 0;
    public static final int SRC_THROW = 1;
    public static final int SRC_BLADE = 2;
    public static final int SRC_SLAM = 3;
    public static final int SRC_BLAST = 4;
    public static final int SRC_GRAB = 5;
    public static final int SRC_STAB = 6;
    public static final int GONE_THROWN = 0;
    public static final int GONE_TIME = 1;
    public static final int GONE_CLEARED = 2;
    /**
     * Caps on the ids and data lengths, enforced both in the constructor and while decoding.
     */
    private static final int MAX_IDS = 64;
    private static final int MAX_DATA = 32;

    public MurcielagoMovePayload {
        // Example: kind 7 becomes EVENT and -1 becomes CAST, so the handler's switch always
        // matches exactly one case.
        kind = Math.clamp(kind, CAST, EVENT);
        // origin and dir fall back to zero when GiraldaMovePayload.finite rejects them, while pos
        // and to fall back to NONE only when null, so a missing position is marked with NaN rather
        // than zero.
        origin = GiraldaMovePayload.finite(origin) ? origin : Vec3.ZERO;
        pos = pos == null ? NONE : pos;
        to = to == null ? NONE : to;
        dir = GiraldaMovePayload.finite(dir) ? dir : Vec3.ZERO;
        yaw = Float.isFinite(yaw) ? yaw : 0f;
        // Example: a 70-element ids array keeps its first 64 entries; an array within the cap is
        // kept as the same instance without copying.
        ids = ids == null ? NO_IDS : ids.length > MAX_IDS ? Arrays.copyOf(ids, MAX_IDS) : ids;
        data = data == null ? NO_DATA : data.length > MAX_DATA ? Arrays.copyOf(data, MAX_DATA) : data;
    }

    public static final Type<MurcielagoMovePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "murcielago_move"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MurcielagoMovePayload> STREAM_CODEC =
            CustomPacketPayload.codec(MurcielagoMovePayload::write, MurcielagoMovePayload::new);

    private MurcielagoMovePayload(RegistryFriendlyByteBuf buf) {
        // Order must mirror write; move and event come back through readByte, so only values from
        // -128 to 127 survive the trip unchanged.
        this(buf.readByte(), buf.readVarInt(), buf.readVarInt(), buf.readByte(), buf.readVarLong(),
                readVec(buf), buf.readFloat(), readVec(buf), readVec(buf), readVec(buf),
                buf.readVarInt(), buf.readByte(), readIds(buf), readData(buf));
    }

    /**
     * NaN marker for an absent position; same() treats two NONE vectors as equal because
     * Double.compare considers NaN equal to NaN.
     */
    public static final Vec3 NONE = new Vec3(Double.NaN, Double.NaN, Double.NaN);
    private static final int[] NO_IDS = new int[0];
    private static final float[] NO_DATA = new float[0];

    public static MurcielagoMovePayload cast(int casterId, int castId, int move, long tick, Vec3 origin, float yaw,
                                             Vec3 pos, Vec3 aim, int targetId) {
        // Cast cues leave to as NONE and event as 0, and the aim vector travels in dir.
        return new MurcielagoMovePayload(CAST, casterId, castId, move, tick, origin, yaw,
                pos, NONE, aim, targetId, 0, NO_IDS, NO_DATA);
    }

    public static MurcielagoMovePayload end(int casterId, int castId, int move, long tick) {
        // End cues carry only the identifiers and tick; targetId -1 and the NONE positions mark
        // the remaining fields as unused.
        return new MurcielagoMovePayload(END, casterId, castId, move, tick, Vec3.ZERO, 0f,
                NONE, NONE, Vec3.ZERO, -1, 0, NO_IDS, NO_DATA);
    }

    public static MurcielagoMovePayload event(int casterId, int castId, int move, long tick, int event, Vec3 pos,
                                              Vec3 to, Vec3 dir, int[] ids, float... data) {
        // Event cues have no origin, yaw or target, so those fields get zero and -1.
        return new MurcielagoMovePayload(EVENT, casterId, castId, move, tick, Vec3.ZERO, 0f,
                pos, to, dir, -1, event, ids, data);
    }

    public static void broadcast(Entity caster, MurcielagoMovePayload payload) {
        // A client-side caller or a null argument makes this a no-op, and the caster's own client
        // receives the cue alongside every tracking player.
        if (caster == null || payload == null || caster.level().isClientSide()) return;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, payload);
    }

    private static Vec3 readVec(RegistryFriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    private static int[] readIds(RegistryFriendlyByteBuf buf) {
        // The count is capped at MAX_IDS; write never sends more, because the constructor has
        // already truncated the array.
        int n = Math.min(MAX_IDS, buf.readVarInt());
        int[] out = new int[n];
        for (int i = 0; i < n; i++) out[i] = buf.readVarInt();
        return out;
    }

    private static float[] readData(RegistryFriendlyByteBuf buf) {
        int n = Math.min(MAX_DATA, buf.readVarInt());
        float[] out = new float[n];
        for (int i = 0; i < n; i++) out[i] = buf.readFloat();
        return out;
    }

    /**
     * Looked up reflectively so a dedicated server never loads these client classes.
     */
    private static final String[] CLIENTS = {
            "net.mcreator.bleachcraft.client.vfx.MurcielagoMovesClient",
            "net.mcreator.bleachcraft.client.vfx.MurcielagoLanceClient"};
    /**
     * Lazily built cache of accept methods, with one slot per CLIENTS entry and null where the
     * lookup failed; volatile so a finished array is visible to every thread.
     */
    private static volatile Method[] clientAccepts;

    public static void handle(MurcielagoMovePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Record the cast state before the visual clients receive the cue.
            switch (payload.kind()) {
                case CAST -> MurcielagoClientCasts.start(payload.casterId(), payload.castId(), payload.move(),
                        payload.tick(), payload.origin(), payload.yaw(), payload.pos(), payload.dir(), payload.targetId());
                case END -> MurcielagoClientCasts.end(payload.casterId(), payload.castId());
                case EVENT -> MurcielagoClientCasts.event(payload.casterId(), payload.castId(), new MurcielagoClientCasts.Event(
                        payload.event(), payload.tick(), payload.pos(), payload.to(), payload.dir(), payload.ids(), payload.data()));
            }
            // Null slots left by classes that were not found are skipped, so a missing visual
            // client costs nothing after the first lookup.
            for (Method accept : clientAccepts()) if (accept != null) {
                try {
                    accept.invoke(null, payload);
                } catch (IllegalAccessException | InvocationTargetException cueFailure) {
                    // A failure in one visual client is only logged, and the remaining clients
                    // still receive the cue.
                    BleachcraftMod.LOGGER.warn("Failed to deliver the Murcielago move cue to {}", accept.getDeclaringClass().getSimpleName(), cueFailure);
                }
            }
        });
    }

    private static Method[] clientAccepts() {
        Method[] found = clientAccepts;
        // Two threads racing here may each build an array, but both hold the same lookups, so
        // whichever write lands last leaves an equivalent cache.
        if (found != null) return found;
        found = new Method[CLIENTS.length];
        for (int i = 0; i < CLIENTS.length; i++) {
            try {
                found[i] = Class.forName(CLIENTS[i]).getMethod("accept", MurcielagoMovePayload.class);
            } catch (ClassNotFoundException | NoSuchMethodException | LinkageError missing) {
                found[i] = null;
            }
        }
        return clientAccepts = found;
    }

    @Override
    public boolean equals(Object o) {
        // Arrays are compared by content, and vectors and yaw through Double.compare and
        // Float.compare, so two payloads holding NONE compare equal even though NaN is never ==
        // NaN.
        return o instanceof MurcielagoMovePayload p && kind == p.kind && casterId == p.casterId
                && castId == p.castId && move == p.move && tick == p.tick && same(origin, p.origin)
                && java.lang.Float.compare(yaw, p.yaw) == 0 && same(pos, p.pos) && same(to, p.to)
                && same(dir, p.dir) && targetId == p.targetId && event == p.event && Arrays.equals(ids, p.ids)
                && Arrays.equals(data, p.data);
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals also compares, so equal payloads always hash alike; the
        // vectors and yaw are left out.
        return Arrays.hashCode(new int[]{kind, casterId, castId, move, Long.hashCode(tick),
                event, targetId, Arrays.hashCode(ids), Arrays.hashCode(data)});
    }

    private static boolean same(Vec3 a, Vec3 b) {
        return java.lang.Double.compare(a.x, b.x) == 0 && java.lang.Double.compare(a.y, b.y) == 0
                && java.lang.Double.compare(a.z, b.z) == 0;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.writeVarInt(casterId);
        buf.writeVarInt(castId);
        buf.writeByte(move);
        buf.writeVarLong(tick);
        writeVec(buf, origin);
        buf.writeFloat(yaw);
        writeVec(buf, pos);
        writeVec(buf, to);
        writeVec(buf, dir);
        buf.writeVarInt(targetId);
        buf.writeByte(event);
        // Each array is prefixed by its length as a varint, which readIds and readData read before
        // the elements.
        buf.writeVarInt(ids.length);
        for (int id : ids) buf.writeVarInt(id);
        buf.writeVarInt(data.length);
        for (float q : data) buf.writeFloat(q);
    }

    private static void writeVec(RegistryFriendlyByteBuf buf, Vec3 v) {
        // The NaN components of NONE are written as ordinary doubles and read back as NaN by
        // readVec.
        buf.writeDouble(v.x);
        buf.writeDouble(v.y);
        buf.writeDouble(v.z);
    }
}
