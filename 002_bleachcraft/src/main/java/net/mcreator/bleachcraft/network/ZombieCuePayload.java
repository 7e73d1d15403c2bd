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
 * A server → client cue for a zombie-power effect.
 *
 * <p>Each cue carries its absolute endpoints, the move and kind it belongs
 * to, and up to {@link #MAX_VALUES} extra float values. Move and kind travel
 * as their ordinals, one byte each.
 */
public record ZombieCuePayload(
		int casterId,
		Move move,
		Kind kind,
		long startTick,
		long gameTime,
		Vec3 from,
		Vec3 to,
		int targetId,
		int colour,
		long seed,
		List<Float> values
) implements CustomPacketPayload {

	// ── colours ────────────────────────────────────────────────────────────
	public static final int TINT = 0;
	public static final int BLOOD = 1;
	public static final int DDBC = 2;

	// ── tracker states ─────────────────────────────────────────────────────
	public static final int STATE_FREE = 0;
	public static final int STATE_SLOWED = 1;
	public static final int STATE_ROOTED = 2;

	/** Most values a cue carries; extra values are dropped. */
	public static final int MAX_VALUES = 12;

	/** Relevance distance for cues. */
	public static final double CUE_RADIUS = 160.0D;

	public static final Type<ZombieCuePayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "zombie_cue"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ZombieCuePayload> STREAM_CODEC = CustomPacketPayload
			.codec(ZombieCuePayload::write, ZombieCuePayload::new);

	/**
	 * @param from      where the action starts, absolute
	 * @param to        where it ends; falls back to {@code from}
	 * @param targetId  a tracked entity, or -1
	 * @param colour    {@link #TINT}/{@link #BLOOD}/{@link #DDBC}
	 * @param values    extra values, no more than {@link #MAX_VALUES}
	 */
	public ZombieCuePayload {
		// Every field is normalised here, so both decoded and locally built cues carry no null
		// enum, non-finite vector, or id below its floor.
		casterId = Math.max(0, casterId);
		move = move == null ? Move.PASSIVE : move;
		kind = kind == null ? Kind.CLEAR : kind;
		startTick = Math.max(0L, startTick);
		gameTime = Math.max(0L, gameTime);
		from = finite(from, Vec3.ZERO);
		// This falls back to the already cleaned from, so it must stay after the line above.
		to = finite(to, from);
		// -1 means no target and is the lowest value kept.
		targetId = Math.max(-1, targetId);
		// A colour outside TINT..DDBC becomes TINT, e.g. 5 becomes 0.
		colour = colour >= 0 && colour <= DDBC ? colour : TINT;
		List<Float> clean = new java.util.ArrayList<>();
		if (values != null) {
			for (Float v : values) {
				// Values past MAX_VALUES are dropped. Null or non-finite ones become 0 so later
				// values keep their index, e.g. [1, NaN, 2] becomes [1, 0, 2].
				if (clean.size() >= MAX_VALUES)
					break;
				clean.add(v == null || !Float.isFinite(v) ? 0F : v);
			}
		}
		values = List.copyOf(clean);
	}

	/**
	 * Argument order is the wire order. Java evaluates arguments left to right, so reordering them
	 * changes what is read.
	 */
	private ZombieCuePayload(RegistryFriendlyByteBuf buffer) {
		this(
				buffer.readVarInt(),
				enumOf(Move.values(), buffer.readByte(), Move.PASSIVE),
				enumOf(Kind.values(), buffer.readByte(), Kind.CLEAR),
				buffer.readVarLong(),
				buffer.readVarLong(),
				readVec(buffer),
				readVec(buffer),
				// target id is sent shifted by one so -1 fits a varint
				buffer.readVarInt() - 1,
				buffer.readByte(),
				buffer.readLong(),
				readValues(buffer));
	}

	/**
	 * Each double is narrowed to float. One beyond float range turns infinite and is then stored
	 * as 0 by the constructor.
	 */
	public static ZombieCuePayload of(int casterId, Move move, Kind kind, long startTick, long gameTime,
			Vec3 from, Vec3 to, int targetId, int colour, long seed, double... values) {
		List<Float> list = new java.util.ArrayList<>(values.length);
		for (double v : values)
			list.add((float) v);
		return new ZombieCuePayload(casterId, move, kind, startTick, gameTime, from, to, targetId, colour, seed,
				list);
	}

	/**
	 * An out-of-range index gives the fallback, so callers need not check the size.
	 */
	public float value(int i, float fallback) {
		return i < 0 || i >= values.size() ? fallback : values.get(i);
	}

	private static Vec3 finite(Vec3 v, Vec3 fallback) {
		return v == null || !v.isFinite() ? fallback : v;
	}

	/**
	 * Shared by the other payloads in this package. A bad ordinal gives the fallback instead of
	 * throwing.
	 */
	static <E extends Enum<E>> E enumOf(E[] values, int ordinal, E fallback) {
		return ordinal < 0 || ordinal >= values.length ? fallback : values[ordinal];
	}

	static Vec3 readVec(RegistryFriendlyByteBuf buffer) {
		return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
	}

	static void writeVec(RegistryFriendlyByteBuf buffer, Vec3 v) {
		buffer.writeDouble(v.x);
		buffer.writeDouble(v.y);
		buffer.writeDouble(v.z);
	}

	private static List<Float> readValues(RegistryFriendlyByteBuf buffer) {
		int n = buffer.readVarInt();
		// The count is checked before the list is allocated. Unlike the constructor, which
		// truncates, the reader refuses an oversized count.
		if (n < 0 || n > MAX_VALUES)
			throw new IllegalArgumentException("Zombie cue: " + n + " values (max " + MAX_VALUES + ")");
		List<Float> out = new java.util.ArrayList<>(n);
		for (int i = 0; i < n; i++)
			out.add(buffer.readFloat());
		return out;
	}

	/** The wire order of the reading constructor. */
	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(casterId);
		buffer.writeByte(move.ordinal());
		buffer.writeByte(kind.ordinal());
		buffer.writeVarLong(startTick);
		buffer.writeVarLong(gameTime);
		writeVec(buffer, from);
		writeVec(buffer, to);
		buffer.writeVarInt(targetId + 1);
		buffer.writeByte(colour);
		buffer.writeLong(seed);
		buffer.writeVarInt(values.size());
		for (float v : values)
			buffer.writeFloat(v);
	}

	public static void handle(ZombieCuePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> ZombieClientBridge.deliver(
				"net.mcreator.bleachcraft.client.zombie.ZombieClient", ZombieCuePayload.class, payload));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * Ordinals are sent on the wire, so the order matters.
	 */
	public enum Kind {
		CONVERT,
		RISE,
		STAIN,
		SPRAY,
		HEAL,
		CUT,
		DROPS,
		SPLAT,
		ROOT,
		WAVE,
		WAVE_HIT,
		MUNCHY,
		FLY,
		BITE,
		SHAKE,
		POP,
		BONES,
		PIN,
		STORE,
		SUMMON,
		MODE,
		CLEAR,
		REFUSED,
		STATE
	}

	/** Which move the cue belongs to. */
	public enum Move {
		/**
		 * Also sent as an ordinal byte, so new moves belong at the end.
		 */
		PASSIVE, CONTROL, SEVERANCE, GRAVEROBBER, MUNCHY, DEAD_BOYS
	}
}
