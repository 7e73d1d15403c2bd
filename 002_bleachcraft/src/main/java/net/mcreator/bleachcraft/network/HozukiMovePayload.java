/*
 * Carries one Hozukimaru move event from the server to a client; kind picks one of twelve cue
 * codes, and the caster id, cast id, move and tick travel with every cue. The static factories
 * fill the fields a kind does not use with fixed defaults: a zero origin and yaw, the NaN point
 * NONE, target id -1 and value 0. Every path, decoding included, goes through the compact
 * constructor's clamps. write and the buffer constructor share one field order, and handle passes
 * the cue by name to a client class on the main thread.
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
 * Server to client: a Hozukimaru move cue, identified by its kind. The client
 * handler is reached reflectively.
 */
public record HozukiMovePayload(int kind, int casterId, int castId, int move, long tick,
		Vec3 origin, float yaw, Vec3 target, int targetId, double value) implements CustomPacketPayload {

	public static final int CAST = 0;
	public static final int END = 1;
	public static final int CUT = 2;
	public static final int AIM = 3;
	public static final int HIT = 4;
	/** Re-anchors a cast on a new start tick. */
	public static final int SEEK = 5;
	public static final int CATCH = 6;
	public static final int BIND = 7;
	public static final int BLOCK = 8;
	public static final int SHATTER = 9;
	public static final int CREST_FULL = 10;

	public static final int OINTMENT = 11;
	/**
	 * Highest kind code. The constructor clamps kind to 0..LAST, so this must change when a code
	 * is added after OINTMENT.
	 */
	private static final int LAST = 11;

	public static final Type<HozukiMovePayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "hozuki_move"));
	public static final StreamCodec<RegistryFriendlyByteBuf, HozukiMovePayload> STREAM_CODEC = CustomPacketPayload.codec(
			(message, buffer) -> message.write(buffer), buffer -> new HozukiMovePayload(buffer));

	/** Sanitizes kind, move, origin, yaw and value; a missing target becomes {@link #NONE}. */
	public HozukiMovePayload {
		// Out-of-range kinds are clamped rather than rejected, e.g. 20 becomes OINTMENT (11).
		kind = Math.clamp(kind, 0, LAST);
		// move is sent as one byte and read back signed, and the 0..127 range is what survives
		// that round trip; e.g. 200 becomes 127.
		move = Math.clamp(move, 0, 127);
		origin = finite(origin) ? origin : Vec3.ZERO;
		// Only null is replaced. A non-finite target, NONE included, passes through unchanged, so
		// finite(target) is what tells a real point from NONE.
		target = target == null ? NONE : target;
		yaw = Float.isFinite(yaw) ? yaw : 0F;
		value = Double.isFinite(value) ? value : 0.0;
	}

	/**
	 * The no-target sentinel is sent as three NaN doubles and decodes back to NaN, so finite
	 * returns false for it on both sides.
	 */
	public static final Vec3 NONE = new Vec3(Double.NaN, Double.NaN, Double.NaN);

	private HozukiMovePayload(RegistryFriendlyByteBuf buffer) {
		// Reads the fields in write's order. The tick, caster, cast and target ids are taken as
		// sent; only the clamped fields can change.
		this(buffer.readByte(), buffer.readVarInt(), buffer.readVarInt(), buffer.readByte(),
				buffer.readVarLong(),
				new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
				buffer.readFloat(),
				new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
				buffer.readVarInt(), buffer.readDouble());
	}

	/**
	 * True only when v is non-null and all three components are finite; false for NONE.
	 */
	public static boolean finite(Vec3 v) {
		return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
	}

	public static HozukiMovePayload cast(int casterId, int castId, int move, long tick,
			Vec3 origin, float yaw, Vec3 target, int targetId, double crest) {
		return new HozukiMovePayload(CAST, casterId, castId, move, tick, origin, yaw, target, targetId, crest);
	}

	public static HozukiMovePayload end(int casterId, int castId, int move, long tick) {
		// This cue carries no position, so the origin is zero, the target is NONE and the target
		// id is -1.
		return new HozukiMovePayload(END, casterId, castId, move, tick, Vec3.ZERO, 0F, NONE, -1, 0);
	}

	public static HozukiMovePayload cut(int casterId, int castId, int move, long tick) {
		// Uses the same placeholder fields as end; only the kind differs.
		return new HozukiMovePayload(CUT, casterId, castId, move, tick, Vec3.ZERO, 0F, NONE, -1, 0);
	}

	public static HozukiMovePayload aim(int casterId, int castId, int move, long tick,
			Vec3 origin, float yaw, Vec3 target, int targetId) {
		return new HozukiMovePayload(AIM, casterId, castId, move, tick, origin, yaw, target, targetId, 0);
	}

	/** A hit landing at the given point; the value carries the hit index. */
	public static HozukiMovePayload hit(int casterId, int castId, int move, long tick,
			Vec3 at, int targetId, int hitIndex) {
		// The hit point travels in target rather than origin, and the int index is widened to a
		// double in value.
		return new HozukiMovePayload(HIT, casterId, castId, move, tick, Vec3.ZERO, 0F, at, targetId, hitIndex);
	}

	/** Re-anchors a cast on the server's new start tick, carried as the tick. */
	public static HozukiMovePayload seek(int casterId, int castId, int move, long newStartTick) {
		return new HozukiMovePayload(SEEK, casterId, castId, move, newStartTick, Vec3.ZERO, 0F, NONE, -1, 0);
	}

	/** Builds a cue of any kind with a target point, target id and value. */
	public static HozukiMovePayload event(int kind, int casterId, int castId, int move,
			long tick, Vec3 at, int targetId, double value) {
		// The kind is checked only by the constructor clamp, and the point always goes in target
		// with a zero origin and yaw.
		return new HozukiMovePayload(kind, casterId, castId, move, tick, Vec3.ZERO, 0F, at, targetId, value);
	}

	public static void handle(HozukiMovePayload message, IPayloadContext context) {
		// Delivery runs on the main thread, and the client class is looked up by name when the cue
		// arrives.
		context.enqueueWork(() -> {
			try {
				Class<?> type = Class.forName("net.mcreator.bleachcraft.client.vfx.HozukiMovesClient");
				type.getMethod("accept", HozukiMovePayload.class).invoke(null, message);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					| InvocationTargetException unavailable) {
				// A failure to find or invoke accept, or an exception thrown by accept and wrapped
				// in InvocationTargetException, is logged at warn level and the cue is dropped.
				BleachcraftMod.LOGGER.warn("Failed to deliver the Hozukimaru move cue", unavailable);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeByte(kind);
		buffer.writeVarInt(casterId);
		buffer.writeVarInt(castId);
		// Written as one byte. The 0..127 clamp keeps it positive when readByte sign-extends it.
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
