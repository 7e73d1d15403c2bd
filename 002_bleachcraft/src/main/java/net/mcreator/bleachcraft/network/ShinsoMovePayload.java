/*
 * A single clientbound cue that describes one event of a Shinso move: its cast, end, shot, hit,
 * shove, slam or Korose burst. The `kind` field selects the event, and the factory methods pack
 * each event's extra numbers into the shared `point`, `targetId`, `clip`, `t` and `value` slots.
 * The canonical constructor clamps or replaces bad values, so decoded packets and locally built
 * ones obey the same ranges. `handle` defers to the main thread and hands the payload to a client
 * handler that is looked up by name.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.shinso.ShinsoMoves;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The canonical field order is also the wire order. `write` and the buffer constructor must list
 * the fields in the same sequence.
 */
public record ShinsoMovePayload(int kind, int casterId, int castId, int move, long tick,
		Vec3 origin, float yaw, Vec3 point, int targetId, String clip, double t, double value)
		implements CustomPacketPayload {
	/**
	 * Kind codes run from 0 to 6. Any value outside that range is clamped to CAST or KOROSE, so a
	 * kind added later must also move LAST.
	 */
	public static final int CAST = 0;
	public static final int END = 1;
	public static final int SHOT = 2;
	public static final int HIT = 3;
	public static final int SHOVE = 4;
	public static final int SLAM = 5;
	public static final int KOROSE = 6;
	/** Highest defined kind. */
	private static final int LAST = KOROSE;
	/** Wire byte for M1, which is not a {@link ShinsoMoves.Move}. */
	public static final int M1 = 0x7F;

	public static final Type<ShinsoMovePayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "shinso_move"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ShinsoMovePayload> STREAM_CODEC = CustomPacketPayload
			.codec(ShinsoMovePayload::write, ShinsoMovePayload::new);

	/** Marks an absent point. */
	public static final Vec3 NONE = new Vec3(Double.NaN, Double.NaN, Double.NaN);

	/**
	 * Bounds both the string the constructor keeps and the length `readUtf` will accept.
	 */
	private static final int CLIP_MAX = 64;

	public ShinsoMovePayload {
		// `kind` and `move` travel as single signed bytes. Clamping them to 0..0x7F keeps each one
		// positive after `readByte`, and that range still holds the M1 code 0x7F.
		kind = Math.clamp(kind, CAST, LAST);
		move = Math.clamp(move, 0, 0x7F);
		// An origin that is null or contains NaN or infinity becomes the world origin. A missing
		// point becomes NONE, which stays NaN on the wire and later makes `aimPoint` return null.
		origin = finite(origin) ? origin : Vec3.ZERO;
		point = point == null ? NONE : point;
		yaw = Float.isFinite(yaw) ? yaw : 0F;
		// For example, a 70-character clip keeps only its first 64 characters, and null becomes
		// empty.
		clip = clip == null ? "" : clip.length() > CLIP_MAX ? clip.substring(0, CLIP_MAX) : clip;
		t = Double.isFinite(t) ? t : 0D;
		value = Double.isFinite(value) ? value : 0D;
	}

	private ShinsoMovePayload(RegistryFriendlyByteBuf buf) {
		// Reads fields in exactly the order `write` emits them, and then runs through the
		// canonical constructor, so decoded values are sanitized again.
		this(buf.readByte(), buf.readVarInt(), buf.readVarInt(), buf.readByte(), buf.readVarLong(),
				new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readFloat(),
				new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readVarInt(),
				buf.readUtf(CLIP_MAX), buf.readDouble(), buf.readDouble());
	}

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
		buf.writeDouble(point.x);
		buf.writeDouble(point.y);
		buf.writeDouble(point.z);
		buf.writeVarInt(targetId);
		buf.writeUtf(clip, CLIP_MAX);
		buf.writeDouble(t);
		buf.writeDouble(value);
	}

	public static boolean finite(Vec3 v) {
		return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
	}

	/**
	 * Converts the point back into the array form that `cast` takes, or returns null when it is
	 * NONE or otherwise non-finite.
	 */
	public double[] aimPoint() {
		return finite(point) ? new double[]{point.x, point.y, point.z} : null;
	}

	public static ShinsoMovePayload cast(int casterId, int castId, int move, String clip, long startTick,
			Vec3 origin, float yaw, double[] aimPoint, int targetId, double travelScale) {
		// A null aim array is sent as NONE. A non-null array must hold at least three entries.
		Vec3 aim = aimPoint == null ? NONE : new Vec3(aimPoint[0], aimPoint[1], aimPoint[2]);
		return new ShinsoMovePayload(CAST, casterId, castId, move, startTick, origin, yaw, aim, targetId, clip, 0D,
				travelScale);
	}

	public static ShinsoMovePayload end(int casterId, int castId, int move, long tick) {
		// An END cue carries no geometry, so it uses a zero origin, no point and target -1.
		return new ShinsoMovePayload(END, casterId, castId, move, tick, Vec3.ZERO, 0F, NONE, -1, "", 0D, 0D);
	}

	/** t rides in t and dist in value. */
	public static ShinsoMovePayload shot(int casterId, int castId, int move, String clip, long swingStart,
			Vec3 frameOrigin, float frameYaw, double t, double dist, Vec3 point, int targetId) {
		return new ShinsoMovePayload(SHOT, casterId, castId, move, swingStart, frameOrigin, frameYaw, point, targetId,
				clip, t, dist);
	}

	/** The sliver count rides in t and the window in value. */
	public static ShinsoMovePayload hit(int casterId, int castId, int move, long tick, Vec3 at,
			int targetId, int window, int slivers) {
		// Both ints widen to doubles. For example, 3 slivers with a 20-tick window arrive as `t` =
		// 3.0 and `value` = 20.0.
		return new ShinsoMovePayload(HIT, casterId, castId, move, tick, Vec3.ZERO, 0F, at, targetId, "",
				slivers, window);
	}

	/** drive rides in t as 1 or 0, and blocks in value. */
	public static ShinsoMovePayload shove(int casterId, int castId, int move, long tick, Vec3 from,
			Vec3 to, int targetId, double blocks, boolean drive) {
		return new ShinsoMovePayload(SHOVE, casterId, castId, move, tick, from, 0F, to, targetId, "",
				drive ? 1D : 0D, blocks);
	}

	/** The damage rides in value. */
	public static ShinsoMovePayload slam(int casterId, int castId, int move, long tick, Vec3 at,
			int targetId, double damage) {
		return new ShinsoMovePayload(SLAM, casterId, castId, move, tick, Vec3.ZERO, 0F, at, targetId, "",
				0D, damage);
	}

	/** The sliver count rides in value. */
	public static ShinsoMovePayload korose(int casterId, int castId, long burstTick, Vec3 chest,
			int targetId, int slivers) {
		// The move is fixed to the Korose ordinal rather than taken from the caller.
		return new ShinsoMovePayload(KOROSE, casterId, castId, ShinsoMoves.Move.KOROSE.ordinal(), burstTick,
				Vec3.ZERO, 0F, chest, targetId, "", 0D, slivers);
	}

	public static void handle(ShinsoMovePayload message, IPayloadContext context) {
		// The work runs later on the main thread rather than on the network thread.
		context.enqueueWork(() -> {
			try {
				// The handler is found by class name at run time, so this payload has no
				// compile-time reference to it. A failure to find or invoke `accept` is logged and
				// the cue is dropped.
				Class<?> client = Class.forName("net.mcreator.bleachcraft.client.vfx.ShinsoClientHandler");
				client.getMethod("accept", ShinsoMovePayload.class).invoke(null, message);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					 | InvocationTargetException exception) {
				BleachcraftMod.LOGGER.warn("Failed to deliver the Shinso move cue", exception);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
