/*
 * Carries one Ginto spell cue to a client-side handler: a spell and phase for a caster, two tick
 * values, an anchor and yaw, a target point and id, plus three bounded lists. The compact
 * constructor cleans every field, so payloads built directly, through of, or by decoding all end
 * up with non-negative ticks, finite vectors and capped unmodifiable lists. STREAM_CODEC pairs
 * write with the private buffer constructor, which reads fields in the same order and passes them
 * through the same constructor. handle defers delivery through the context's work queue and
 * reaches the client class only by reflection.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoKitMath;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * One Ginto cue. The lists are capped and copied immutably at the construction
 * boundary.
 */
public record GintoCuePayload(int casterId, Spell spell, Phase phase, long startTick,
                              long gameTime, Vec3 anchor, float yaw, Vec3 point, int targetId,
                              List<Integer> ids, List<Vec3> points, List<Float> values)
        implements CustomPacketPayload {
    /**
     * The caps are enforced twice: the constructor silently truncates longer lists, while the
     * decoder rejects a larger declared count with an exception.
     */
    public static final int MAX_IDS = 48;
    public static final int MAX_POINTS = 48;
    public static final int MAX_VALUES = 32;
    public static final double CUE_RADIUS = 128.0D;

    public static final Type<GintoCuePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "ginto_cue"));
    /**
     * Encoding is write and decoding is the private buffer constructor, so the two must keep the
     * same field order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GintoCuePayload> STREAM_CODEC = CustomPacketPayload.codec(
            (p, b) -> p.write(b), b -> new GintoCuePayload(b));

    /**
     * Constants travel as their ordinal in one byte, so reordering or inserting constants changes
     * what an encoded cue means.
     */
    public enum Spell { HEIZEN, GRITZ, WOLKE, SPRENGER, RANSOTENGAI, SEELE_SCHNEIDER, GELDSCHRANK, LETZT_STIL }
    public enum Phase { START, LAND, HIT, BREAK, RESIST, STRIKE, PULSE, BLAST, FIZZLE, END, CANCEL, CLEAR }

    public GintoCuePayload {
        casterId = Math.max(0, casterId);
        spell = spell == null ? Spell.HEIZEN : spell;
        phase = phase == null ? Phase.CLEAR : phase;
        startTick = Math.max(0L, startTick);
        gameTime = Math.max(0L, gameTime);
        // Anchor is cleaned first because point and every list point fall back to it when they are
        // not finite.
        anchor = finite(anchor, Vec3.ZERO);
        // Non-finite yaw becomes 0, while finite yaw is passed through GintoKitMath.wrapDeg before
        // it is stored.
        yaw = Float.isFinite(yaw) ? (float) GintoKitMath.wrapDeg(yaw) : 0F;
        point = finite(point, anchor);
        // Anything below -1 becomes -1, which write shifts to 0 on the wire.
        targetId = Math.max(-1, targetId);
        List<Integer> cleanIds = new ArrayList<>();
        // Null ids are dropped rather than replaced, so later ids move down an index; an input of
        // 50 non-null ids keeps only the first 48.
        if (ids != null) for (Integer id : ids) {
            if (cleanIds.size() >= MAX_IDS) break;
            if (id != null) cleanIds.add(id);
        }
        ids = List.copyOf(cleanIds);
        List<Vec3> cleanPoints = new ArrayList<>();
        if (points != null) for (Vec3 p : points) {
            if (cleanPoints.size() >= MAX_POINTS) break;
            // Unlike ids, bad points are replaced by the anchor instead of skipped, so indices
            // used with pointAt keep their positions.
            cleanPoints.add(finite(p, anchor));
        }
        points = List.copyOf(cleanPoints);
        List<Float> cleanValues = new ArrayList<>();
        if (values != null) for (Float v : values) {
            if (cleanValues.size() >= MAX_VALUES) break;
            // Null, NaN or infinite values become 0, which keeps positions stable for value(i,
            // fallback).
            cleanValues.add(v == null || !Float.isFinite(v) ? 0F : v);
        }
        values = List.copyOf(cleanValues);
    }

    private GintoCuePayload(RegistryFriendlyByteBuf b) {
        // Reads in write's order and shifts the target id back by one; out-of-range ordinal bytes
        // fall back to HEIZEN and CLEAR before the constructor cleans the rest.
        this(b.readVarInt(), enumOf(Spell.values(), b.readByte(), Spell.HEIZEN),
                enumOf(Phase.values(), b.readByte(), Phase.CLEAR),
                b.readVarLong(), b.readVarLong(), readVec(b), b.readFloat(), readVec(b),
                b.readVarInt() - 1, readIds(b), readVecs(b), readValues(b));
    }

    private static Vec3 finite(Vec3 v, Vec3 fallback) {
        return v != null && v.isFinite() ? v : fallback;
    }

    /**
     * Builds a cue whose three lists are all empty.
     */
    public static GintoCuePayload of(int casterId, Spell spell, Phase phase, long startTick,
                                     long gameTime, Vec3 anchor, float yaw, Vec3 point, int targetId) {
        return new GintoCuePayload(casterId, spell, phase, startTick, gameTime, anchor, yaw, point, targetId,
                List.of(), List.of(), List.of());
    }

    /**
     * Any out-of-range index, including a negative one, returns the caller's fallback instead of
     * throwing.
     */
    public float value(int i, float fallback) {
        return i >= 0 && i < values.size() ? values.get(i) : fallback;
    }

    public Vec3 pointAt(int i, Vec3 fallback) {
        return i >= 0 && i < points.size() ? points.get(i) : fallback;
    }

    /**
     * readByte is signed, so an encoded byte above 127 arrives negative and also takes the
     * fallback.
     */
    private static <E extends Enum<E>> E enumOf(E[] values, int ordinal, E fallback) {
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : fallback;
    }

    private static Vec3 readVec(RegistryFriendlyByteBuf b) {
        return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
    }

    private static List<Integer> readIds(RegistryFriendlyByteBuf b) {
        int n = b.readVarInt();
        // A negative or oversized count fails the decode before any element is read, so the list
        // is never allocated for it.
        if (n < 0 || n > MAX_IDS) throw new IllegalArgumentException("Ginto cue: " + n + " ids (max " + MAX_IDS + ")");
        List<Integer> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(b.readVarInt());
        return out;
    }

    private static List<Vec3> readVecs(RegistryFriendlyByteBuf b) {
        int n = b.readVarInt();
        if (n < 0 || n > MAX_POINTS) throw new IllegalArgumentException("Ginto cue: " + n + " points (max " + MAX_POINTS + ")");
        List<Vec3> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(readVec(b));
        return out;
    }

    private static List<Float> readValues(RegistryFriendlyByteBuf b) {
        int n = b.readVarInt();
        if (n < 0 || n > MAX_VALUES) throw new IllegalArgumentException("Ginto cue: " + n + " values (max " + MAX_VALUES + ")");
        List<Float> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(b.readFloat());
        return out;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf b) {
        b.writeVarInt(casterId);
        b.writeByte(spell.ordinal());
        b.writeByte(phase.ordinal());
        b.writeVarLong(startTick);
        b.writeVarLong(gameTime);
        writeVec(b, anchor);
        b.writeFloat(yaw);
        writeVec(b, point);
        // targetId is at least -1 after construction, so the shifted value is non-negative; for
        // example, -1 is sent as 0.
        b.writeVarInt(targetId + 1);
        b.writeVarInt(ids.size());
        for (int id : ids) b.writeVarInt(id);
        b.writeVarInt(points.size());
        for (Vec3 p : points) writeVec(b, p);
        b.writeVarInt(values.size());
        for (float v : values) b.writeFloat(v);
    }

    private static void writeVec(RegistryFriendlyByteBuf b, Vec3 v) {
        b.writeDouble(v.x); b.writeDouble(v.y); b.writeDouble(v.z);
    }

    public static void handle(GintoCuePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                // The lookup is by name, so this class holds no direct reference to the client
                // class; a missing class or accept method, or an exception thrown inside accept,
                // is logged as a warning and the cue is dropped.
                Class.forName("net.mcreator.bleachcraft.client.ginto.GintoClient")
                        .getMethod("accept", GintoCuePayload.class).invoke(null, payload);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                     | InvocationTargetException exception) {
                BleachcraftMod.LOGGER.warn("Failed to deliver Ginto cue", exception);
            }
        });
    }
}
