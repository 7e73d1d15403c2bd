/*
 * Describes one combat cue from a caster: its kind, a cast key, a start tick, positions, an
 * optional target, and lists of points and scalar values. The compact constructor bounds and
 * cleans every field. Write and the buffer constructor share one field order, with each list's
 * count written before its items. On the receiving side, delivery goes through a static accept
 * method of a client class found by name, run on the main thread.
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
 * A Visionary combat cue, broadcast S2C. Free of any client-only class; the client handler is
 * reached by reflection.
 */
public record VisionaryCuePayload(
		int casterId,
		Kind kind,
		String cast,
		long startTick,
		Vec3 feet,
		float yaw,
		int targetId,
		Vec3 targetFeet,
		List<Vec3> points,
		List<Float> values) implements CustomPacketPayload {

	/** Upper bound on the points list, so a hostile packet cannot grow it without limit. */
	public static final int MAX_POINTS = 64;
	/** Upper bound on the per-cast scalar list. */
	public static final int MAX_VALUES = 64;
	public static final double CUE_RADIUS = 192.0D;

	public static final CustomPacketPayload.Type<VisionaryCuePayload> TYPE =
			new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "visionary_cue"));

	public static final StreamCodec<RegistryFriendlyByteBuf, VisionaryCuePayload> STREAM_CODEC =
			CustomPacketPayload.codec(VisionaryCuePayload::write, VisionaryCuePayload::new);

	public VisionaryCuePayload {
		// Negative ids become 0, and a null kind becomes CANCEL.
		casterId = Math.max(0, casterId);
		kind = kind == null ? Kind.CANCEL : kind;
		// Cast keys are capped at 32 characters, the wire limit used by write().
		cast = cast == null ? "" : cast.length() > 32 ? cast.substring(0, 32) : cast;
		startTick = Math.max(0L, startTick);
		// feet is cleaned first because targetFeet and every bad point fall back to it.
		feet = finite(feet, Vec3.ZERO);
		yaw = Float.isFinite(yaw) ? yaw : 0.0F;
		// Ids below -1 become -1, the no-target value, so the targetId + 1 written never goes
		// negative.
		targetId = Math.max(-1, targetId);
		targetFeet = finite(targetFeet, feet);
		// Points beyond MAX_POINTS are dropped, and each null or non-finite point is replaced by
		// feet. Since no null remains, List.copyOf does not throw and yields an unmodifiable list.
		List<Vec3> cleanPoints = new ArrayList<>();
		if (points != null)
			for (Vec3 p : points) {
				if (cleanPoints.size() >= MAX_POINTS)
					break;
				cleanPoints.add(finite(p, feet));
			}
		points = List.copyOf(cleanPoints);
		// Values are capped the same way, with null, NaN or infinite entries stored as 0.
		List<Float> cleanValues = new ArrayList<>();
		if (values != null)
			for (Float v : values) {
				if (cleanValues.size() >= MAX_VALUES)
					break;
				cleanValues.add(v == null || !Float.isFinite(v) ? 0.0F : v);
			}
		values = List.copyOf(cleanValues);
	}

	/**
	 * Fields are read in the order write emits them, and subtracting one restores a -1 target id.
	 * The result still passes through the compact constructor's checks.
	 */
	private VisionaryCuePayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readVarInt(),
				enumOf(Kind.values(), buffer.readByte()),
				buffer.readUtf(32),
				buffer.readVarLong(),
				readVec(buffer),
				buffer.readFloat(),
				buffer.readVarInt() - 1,
				readVec(buffer),
				readVecs(buffer),
				readValues(buffer));
	}

	/** Convenience constructor for casts that carry no geometry, only per-cast scalars. */
	public static VisionaryCuePayload of(int casterId, Kind kind, String cast, long startTick,
			Vec3 feet, float yaw, int targetId, Vec3 targetFeet, float... values) {
		// Each float is boxed into the list, and the points list is left empty.
		List<Float> list = new ArrayList<>(values.length);
		for (float v : values)
			list.add(v);
		return new VisionaryCuePayload(casterId, kind, cast, startTick, feet, yaw, targetId,
				targetFeet, List.of(), list);
	}

	/** An index outside the list reads as the fallback. */
	public float value(int i, float fallback) {
		// With values [2.5], value(0, 1) gives 2.5 and value(1, 1) gives the fallback 1.
		return i >= 0 && i < values.size() ? values.get(i) : fallback;
	}

	private static Vec3 finite(Vec3 v, Vec3 fallback) {
		return v == null || !v.isFinite() ? fallback : v;
	}

	private static Kind enumOf(Kind[] values, int ordinal) {
		// readByte is signed, so a byte above 127 arrives negative; both that and any ordinal past
		// the last constant decode as CANCEL.
		return ordinal < 0 || ordinal >= values.length ? Kind.CANCEL : values[ordinal];
	}

	private static Vec3 readVec(RegistryFriendlyByteBuf buffer) {
		return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
	}

	private static List<Vec3> readVecs(RegistryFriendlyByteBuf buffer) {
		int n = buffer.readVarInt();
		// The count is checked before allocating, so a negative or larger count throws and the
		// packet fails to decode instead of being clamped.
		if (n < 0 || n > MAX_POINTS)
			throw new IllegalArgumentException("Visionary cue: " + n + " points (max " + MAX_POINTS + ")");
		List<Vec3> out = new ArrayList<>(n);
		for (int i = 0; i < n; i++)
			out.add(readVec(buffer));
		return out;
	}

	private static List<Float> readValues(RegistryFriendlyByteBuf buffer) {
		int n = buffer.readVarInt();
		if (n < 0 || n > MAX_VALUES)
			throw new IllegalArgumentException("Visionary cue: " + n + " values (max " + MAX_VALUES + ")");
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

	public static void handle(VisionaryCuePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				// The class is looked up at delivery time, so only a side that has it can run the
				// cue; anywhere else the failure is logged.
				Class.forName("net.mcreator.bleachcraft.client.visionary.VisionaryClient")
						.getMethod("accept", VisionaryCuePayload.class)
						.invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					| InvocationTargetException exception) {
				BleachcraftMod.LOGGER.warn("Failed to deliver Visionary cue", exception);
			}
		});
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(casterId);
		buffer.writeByte(kind.ordinal());
		buffer.writeUtf(cast, 32);
		buffer.writeVarLong(startTick);
		writeVec(buffer, feet);
		buffer.writeFloat(yaw);
		// Shifted by one so a target id of -1 is written as zero.
		buffer.writeVarInt(targetId + 1);
		writeVec(buffer, targetFeet);
		// Counts come first so the reader knows how many items follow, and the constructor's caps
		// keep them within the reader's limits.
		buffer.writeVarInt(points.size());
		for (Vec3 p : points)
			writeVec(buffer, p);
		buffer.writeVarInt(values.size());
		for (float v : values)
			buffer.writeFloat(v);
	}

	/**
	 * The constant order is part of the wire format: write sends the ordinal as one byte and
	 * enumOf decodes it by position.
	 */
	public enum Kind {
		CAST,
		CANCEL,
		RIP,
		CUTSCENE_START,
		CUTSCENE_STOP,
		SHAKE,
		REFUSED,
		BURST
	}
}
