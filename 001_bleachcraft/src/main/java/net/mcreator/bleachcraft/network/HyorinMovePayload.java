/*
 * Sends Hyorinmaru move events from the server to clients. `kind` selects one of nine event
 * constants, and the factory methods fill the fields an event does not use with fixed defaults: a
 * zero origin, an all-NaN target, or -1 caster and cast ids. The codec writes `kind` and `move` as
 * bytes, `tick` as a VarLong, and the vectors as raw doubles. `handle` runs on the main thread and
 * invokes a static `accept` method on a client class looked up by name.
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
 * Server-to-client cue for Hyorinmaru moves. Carries the cast geometry plus
 * the event kind, target facts and an optional value (frost rings, frozen ticks).
 */
public record HyorinMovePayload(int kind, int casterId, int castId, int move,
		long tick, Vec3 origin, float yaw, Vec3 target, int targetId,
		double value) implements CustomPacketPayload {

	/**
	 * The constructor clamps `kind` into 0..8, so for example 12 becomes `AIM` and -3 becomes
	 * `CAST`.
	 */
	public static final int CAST = 0, HIT = 1, MISS = 2, BREAK = 3,
			LEAVES = 4, END = 5, FROST = 6, FROZEN = 7, AIM = 8;

	public static final Type<HyorinMovePayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "hyorin_move"));

	public static final StreamCodec<RegistryFriendlyByteBuf, HyorinMovePayload> STREAM_CODEC =
			CustomPacketPayload.codec(HyorinMovePayload::write, HyorinMovePayload::new);

	/**
	 * An all-NaN vector that marks "no target". Only `origin` is checked for finiteness, so this
	 * marker is written and read back unchanged.
	 */
	private static final Vec3 NONE = new Vec3(Double.NaN, Double.NaN, Double.NaN);

	/**
	 * Replaces a missing or non-finite origin, yaw or value with zero, so `write` never
	 * dereferences null and never sends NaN in those fields.
	 */
	public HyorinMovePayload {
		kind = Math.clamp(kind, CAST, AIM);
		origin = finite(origin) ? origin : Vec3.ZERO;
		target = target == null ? NONE : target;
		yaw = Float.isFinite(yaw) ? yaw : 0F;
		value = Double.isFinite(value) ? value : 0D;
	}

	private HyorinMovePayload(RegistryFriendlyByteBuf buffer) {
		// `kind` and `move` are read with a signed `readByte`, so `move` survives the round trip
		// only within -128..127.
		this(buffer.readByte(), buffer.readVarInt(), buffer.readVarInt(), buffer.readByte(),
				buffer.readVarLong(),
				new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
				buffer.readFloat(),
				new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
				buffer.readVarInt(), buffer.readDouble());
	}

	/**
	 * Fails on null or when any component is NaN or infinite.
	 */
	private static boolean finite(Vec3 v) {
		return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
	}

	public static HyorinMovePayload cast(int casterId, int castId, int move, long tick,
			Vec3 origin, float yaw, Vec3 target, int targetId) {
		// The value slot is always 0 for a cast.
		return new HyorinMovePayload(CAST, casterId, castId, move, tick, origin, yaw, target, targetId, 0D);
	}

	public static HyorinMovePayload event(int kind, int casterId, int castId, long tick,
			Vec3 target, int targetId) {
		// A follow-up event for an existing cast: it is identified by the caster and cast ids and
		// carries no move, origin or yaw.
		return new HyorinMovePayload(kind, casterId, castId, 0, tick, Vec3.ZERO, 0F,
				target, targetId, 0D);
	}

	public static HyorinMovePayload frost(int targetId, long tick, int rings) {
		// The ring count travels in `value`, and the caster and cast ids are -1 because the event
		// belongs to a target.
		return new HyorinMovePayload(FROST, -1, -1, 0, tick, Vec3.ZERO, 0F,
				NONE, targetId, rings);
	}

	public static HyorinMovePayload frozen(int targetId, long tick, int ticks) {
		// The frozen duration in ticks travels in `value`, for example `frozen(id, t, 40)` sends
		// 40.0.
		return new HyorinMovePayload(FROZEN, -1, -1, 0, tick, Vec3.ZERO, 0F,
				NONE, targetId, ticks);
	}

	public static void handle(HyorinMovePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.vfx.HyorinMovesClient")
						.getMethod("accept", HyorinMovePayload.class).invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException
					| IllegalAccessException | InvocationTargetException e) {
				// A reflective failure is logged and the cue is dropped.
				BleachcraftMod.LOGGER.warn("Failed to deliver the Hyorinmaru move cue", e);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * The field order here must match the buffer constructor exactly.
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
