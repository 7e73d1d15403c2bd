/*
 * Carries one client-side cue: caster, Move, Kind, timing, two points, a target, a colour, a seed
 * and up to MAX_VALUES floats. The of factory, direct construction and the buffer decoder all pass
 * through the compact constructor, so decoded packets obey the same limits as local ones. write
 * and the buffer constructor must keep the same field order, and handle queues the payload for a
 * client class named by string.
 */
package net.mcreator.bleachcraft.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A cue delivered to the client.
 *
 * Fields are sanitized in the compact constructor, which also runs when the
 * payload is decoded; what the trailing {@code values} mean depends on the
 * {@link Kind} — see {@link UnderbellyCuePayload#value}.
 */
public record UnderbellyCuePayload(int casterId,
        Move move,
        Kind kind,
        long startTick,
        long gameTime,
        Vec3 from,
        Vec3 to,
        int targetId,
        int colour,
        long seed,
        List<Float> values)
        implements CustomPacketPayload {

	/** Accepted {@code colour} values; anything else becomes {@link #AMBER}. */
	public static final int AMBER = 0, RED = 1, GREEN = 2;

	/** State codes. */
	public static final int STATE_FREE = 0, STATE_SLOWED = 1, STATE_ROOTED = 2;

	public static final int MAX_VALUES = 12;

	public static final double CUE_RADIUS = 160.0;

	public static final CustomPacketPayload.Type<UnderbellyCuePayload> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "underbelly_cue"));

	public static final StreamCodec<RegistryFriendlyByteBuf, UnderbellyCuePayload> STREAM_CODEC = CustomPacketPayload.codec(
			UnderbellyCuePayload::write, UnderbellyCuePayload::new);

	/**
	 * to is cleaned after from, so a missing or non-finite end point falls back to the cleaned
	 * start; from NaN with to null gives Vec3.ZERO for both.
	 */
	public UnderbellyCuePayload {
		casterId = Math.max(0, casterId);
		move = move == null ? Move.MORPHINE : move;
		kind = kind == null ? Kind.CLEAR : kind;
		startTick = Math.max(0, startTick);
		gameTime = Math.max(0, gameTime);
		from = finite(from, Vec3.ZERO);
		to = finite(to, from);
		targetId = Math.max(-1, targetId);
		colour = colour >= AMBER && colour <= GREEN ? colour : AMBER;
		// Bad floats become 0f instead of being dropped, so later indices keep their positions;
		// only the first MAX_VALUES are kept, so 14 inputs keep indices 0 to 11.
		List<Float> clean = new ArrayList<>();
		if (values != null)
			for (Float v : values) {
				if (clean.size() >= MAX_VALUES)
					break;
				clean.add(v == null || !Float.isFinite(v) ? 0f : v);
			}
		values = List.copyOf(clean);
	}

	private UnderbellyCuePayload(RegistryFriendlyByteBuf buffer) {
		// Arguments evaluate left to right, matching write's order; unknown enum bytes fall back
		// to MORPHINE and CLEAR, and the minus one undoes the shift write applies to targetId.
		this(buffer.readVarInt(), enumOf(Move.values(), buffer.readByte(), Move.MORPHINE),
				enumOf(Kind.values(), buffer.readByte(), Kind.CLEAR), buffer.readVarLong(), buffer.readVarLong(),
				readVec(buffer), readVec(buffer), buffer.readVarInt() - 1, buffer.readByte(), buffer.readLong(),
				readValues(buffer));
	}

	public static UnderbellyCuePayload of(int casterId, Move move, Kind kind,
			long startTick, long gameTime, Vec3 from, Vec3 to, int targetId,
			int colour, long seed, double... values) {
		List<Float> list = new ArrayList<>(values.length);
		for (double v : values)
			list.add((float) v);
		return new UnderbellyCuePayload(casterId, move, kind, startTick, gameTime,
				from, to, targetId, colour, seed, list);
	}

	/** The value at {@code index}, or {@code fallback} when there is none. */
	public float value(int index, float fallback) {
		// With three values, value(5, 1f) and value(-1, 1f) both return 1f.
		return index >= 0 && index < values.size() ? values.get(index) : fallback;
	}

	private static Vec3 finite(Vec3 v, Vec3 fallback) {
		return v == null || !v.isFinite() ? fallback : v;
	}

	private static <E extends Enum<E>> E enumOf(E[] values, int ordinal, E fallback) {
		return ordinal >= 0 && ordinal < values.length ? values[ordinal] : fallback;
	}

	private static Vec3 readVec(RegistryFriendlyByteBuf buffer) {
		return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
	}

	private static List<Float> readValues(RegistryFriendlyByteBuf buffer) {
		int n = buffer.readVarInt();
		// The count is checked before anything is read, so an oversized count fails decoding
		// instead of being truncated as constructor input would be.
		if (n < 0 || n > MAX_VALUES)
			throw new IllegalArgumentException("Underbelly cue: " + n + " values (max " + MAX_VALUES + ")");
		List<Float> out = new ArrayList<>(n);
		for (int i = 0; i < n; i++)
			out.add(buffer.readFloat());
		return out;
	}

	private static void writeVec(RegistryFriendlyByteBuf buffer, Vec3 v) {
		buffer.writeDouble(v.x);
		buffer.writeDouble(v.y);
		buffer.writeDouble(v.z);
	}

	public static void handle(UnderbellyCuePayload payload, IPayloadContext context) {
		// enqueueWork moves delivery onto the main thread; the client class is passed by name, not
		// referenced directly.
		context.enqueueWork(() -> UnderbellyClientBridge.deliver(
				"net.mcreator.bleachcraft.client.underbelly.UnderbellyClient",
				net.mcreator.bleachcraft.network.UnderbellyCuePayload.class, payload));
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(casterId);
		buffer.writeByte(move.ordinal());
		buffer.writeByte(kind.ordinal());
		buffer.writeVarLong(startTick);
		buffer.writeVarLong(gameTime);
		writeVec(buffer, from);
		writeVec(buffer, to);
		// Shifting by one makes the -1 no-target value a one-byte VarInt 0 instead of a five-byte
		// negative one; for example targetId 7 goes out as 8.
		buffer.writeVarInt(targetId + 1);
		buffer.writeByte(colour);
		buffer.writeLong(seed);
		buffer.writeVarInt(values.size());
		for (float v : values)
			buffer.writeFloat(v);
	}

	/**
	 * Sent by ordinal byte, so reordering or inserting constants changes what the other side
	 * decodes.
	 */
	public enum Move {
		MORPHINE, BLIND_SPOT, WEAKNESS, OPIUM, LIDOCAINE, ANALYSIS
	}

	/**
	 * Each kind owns the meaning of {@link #values}. Kinds are sent by ordinal,
	 * so their order is part of the wire format.
	 */
	public enum Kind {
		SCAN, GRID_OFF, CONJURE, FLY, HOVER, HIT, INSCRIBE, ABSORB, BURST, ROOT, EMERGE,
		HOLES, HAND_FIRE, AIM, STATE, DISSIPATE, DASH, REFUSED, CLEAR
	}
}
