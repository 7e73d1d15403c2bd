/*
 * Describes one render cue of a multi-step move, sent from the server and handed to a client class
 * found by name. The compact constructor is the single place where values are sanitised, and the
 * buffer constructor runs through it too, so built and decoded cues obey the same fallbacks and
 * list caps. write and the buffer constructor must keep the same field order. Both enums travel as
 * ordinal bytes, so both sides need the same constant order.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S→C render cue for one Explode move. The client side is drawn by
 * {@code net.mcreator.bleachcraft.client.explode.ExplodeClient}, reached reflectively
 * so this class can be loaded on a dedicated server.
 *
 * <p>{@code points} and {@code values} are capped at {@value #MAX_POINTS} and
 * {@value #MAX_VALUES} entries.
 */
public record ExplodeCuePayload(
	int casterId,
	Move move,
	Kind kind,
	long startTick,
	long gameTime,
	Vec3 anchor,
	Vec3 point,
	Vec3 dir,
	float yaw,
	int targetId,
	List<Vec3> points,
	List<Float> values
) implements CustomPacketPayload {

	public enum Move { KICK, BOMBING_RUN, MELTDOWN, PULVERIZE, MIDNIGHT }

	public enum Kind { START, SLASH, DASH, CROSS, IMPACT, PILLAR, RETARGET, FLIGHT, RELEASE, BLINK, END, CLEAR, REFUSED }

	public static final int MAX_POINTS = 32;
	public static final int MAX_VALUES = 16;
	public static final double CUE_RADIUS = 160.0D;

	public static final Type<ExplodeCuePayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "explode_cue"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ExplodeCuePayload> STREAM_CODEC =
			CustomPacketPayload.codec(ExplodeCuePayload::write, ExplodeCuePayload::new);

	/**
	 * Replaces missing or non-finite parts with fallbacks and caps the lists.
	 */
	public ExplodeCuePayload {
		casterId = Math.max(0, casterId);
		move = move == null ? Move.KICK : move;
		kind = kind == null ? Kind.CLEAR : kind;
		startTick = Math.max(0L, startTick);
		gameTime = Math.max(0L, gameTime);
		// anchor is resolved before point and the list entries because both fall back to it. If
		// those lines ran first, they would fall back to the raw, possibly null anchor.
		anchor = finite(anchor, Vec3.ZERO);
		point = finite(point, anchor);
		dir = finite(dir, new Vec3(0.0D, 0.0D, 1.0D));
		yaw = Float.isFinite(yaw) ? yaw : 0.0F;
		targetId = Math.max(-1, targetId);
		// The lists are rebuilt rather than kept. Entries past the cap are dropped, so 40 input
		// points keep the first 32. Bad entries take a fallback instead of being removed.
		// List.copyOf leaves the stored lists unmodifiable.
		List<Vec3> cleanPoints = new ArrayList<>();
		if (points != null) {
			for (Vec3 p : points) {
				if (cleanPoints.size() >= MAX_POINTS) break;
				cleanPoints.add(finite(p, anchor));
			}
		}
		points = List.copyOf(cleanPoints);
		List<Float> cleanValues = new ArrayList<>();
		if (values != null) {
			for (Float v : values) {
				if (cleanValues.size() >= MAX_VALUES) break;
				cleanValues.add(v == null || !Float.isFinite(v) ? 0.0F : v);
			}
		}
		values = List.copyOf(cleanValues);
	}

	private ExplodeCuePayload(RegistryFriendlyByteBuf buffer) {
		this(
			buffer.readVarInt(),
			enumOf(Move.values(), buffer.readByte(), Move.KICK),
			enumOf(Kind.values(), buffer.readByte(), Kind.CLEAR),
			buffer.readVarLong(),
			buffer.readVarLong(),
			readVec(buffer),
			readVec(buffer),
			readVec(buffer),
			buffer.readFloat(),
			buffer.readVarInt() - 1,
			readVecs(buffer),
			readValues(buffer)
		);
	}

	/** Convenience factory for cues that carry only scalar values and no points. */
	public static ExplodeCuePayload of(
		int casterId, Move move, Kind kind, long startTick, long gameTime,
		Vec3 anchor, Vec3 point, Vec3 dir, float yaw, int targetId, float... values
	) {
		// The primitive floats are boxed one by one, since a float array cannot be wrapped as a
		// List<Float>.
		List<Float> list = new ArrayList<>(values.length);
		for (float v : values) list.add(v);
		return new ExplodeCuePayload(casterId, move, kind, startTick, gameTime, anchor, point, dir, yaw, targetId, List.of(), list);
	}

	private static Vec3 finite(Vec3 v, Vec3 fallback) {
		return v == null || !v.isFinite() ? fallback : v;
	}

	/**
	 * An index outside the list, for example 3 on a cue with two values, returns the fallback
	 * instead of throwing.
	 */
	public float value(int i, float fallback) {
		return i >= 0 && i < values.size() ? values.get(i) : fallback;
	}

	private static <E extends Enum<E>> E enumOf(E[] values, int ordinal, E fallback) {
		return ordinal >= 0 && ordinal < values.length ? values[ordinal] : fallback;
	}

	private static Vec3 readVec(RegistryFriendlyByteBuf buffer) {
		return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
	}

	private static List<Vec3> readVecs(RegistryFriendlyByteBuf buffer) {
		int n = buffer.readVarInt();
		// A count above the cap makes decoding fail with an exception before anything is read.
		// Payloads written from this record never reach it, because the constructor already caps
		// the lists.
		if (n < 0 || n > MAX_POINTS) throw new IllegalArgumentException("Explode cue: " + n + " points (max " + MAX_POINTS + ")");
		List<Vec3> out = new ArrayList<>(n);
		for (int i = 0; i < n; i++) out.add(readVec(buffer));
		return out;
	}

	private static List<Float> readValues(RegistryFriendlyByteBuf buffer) {
		int n = buffer.readVarInt();
		if (n < 0 || n > MAX_VALUES) throw new IllegalArgumentException("Explode cue: " + n + " values (max " + MAX_VALUES + ")");
		List<Float> out = new ArrayList<>(n);
		for (int i = 0; i < n; i++) out.add(buffer.readFloat());
		return out;
	}

	private static void writeVec(RegistryFriendlyByteBuf buffer, Vec3 v) {
		buffer.writeDouble(v.x);
		buffer.writeDouble(v.y);
		buffer.writeDouble(v.z);
	}

	/**
	 * Reflective hand-off: the client class must not sit in the dedicated server's class graph.
	 */
	public static void handle(ExplodeCuePayload payload, IPayloadContext context) {
		// Runs on the client's main thread through enqueueWork. The static accept method is
		// invoked with a null receiver, and any lookup or call failure is only logged.
		context.enqueueWork(() -> {
			try {
				Class<?> client = Class.forName("net.mcreator.bleachcraft.client.explode.ExplodeClient");
				client.getMethod("accept", ExplodeCuePayload.class).invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					| InvocationTargetException exception) {
				BleachcraftMod.LOGGER.warn("Failed to deliver Explode cue", exception);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(casterId);
		buffer.writeByte(move.ordinal());
		buffer.writeByte(kind.ordinal());
		buffer.writeVarLong(startTick);
		buffer.writeVarLong(gameTime);
		writeVec(buffer, anchor);
		writeVec(buffer, point);
		writeVec(buffer, dir);
		buffer.writeFloat(yaw);
		// After the constructor, targetId is at least -1. Adding one writes -1 as 0, and the
		// buffer constructor subtracts one to restore it.
		buffer.writeVarInt(targetId + 1);
		buffer.writeVarInt(points.size());
		for (Vec3 p : points) writeVec(buffer, p);
		buffer.writeVarInt(values.size());
		for (float v : values) buffer.writeFloat(v);
	}
}
