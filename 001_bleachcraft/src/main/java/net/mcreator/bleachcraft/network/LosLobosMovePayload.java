/*
 * Carries one cue for a caster's Los Lobos move. The kind field selects cast, hit or end, and the
 * move field selects one of eleven move codes. The compact constructor clamps both codes into
 * range, replaces a non-finite origin, yaw or value with zero, and replaces a null target with the
 * NaN vector. The cast, hit and end factories fill fields their cue does not use with fixed
 * placeholders. The handler finds a client class by name and invokes its static accept with the
 * payload on the main thread, logging a warning if the lookup or the call fails.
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
 * Single packet carrying several Los Lobos move cues, dispatched by
 * {@link #kind} (CAST/HIT/END). {@link #target} carries a hit point, or
 * NaN coordinates when there is none.
 */
public record LosLobosMovePayload(int kind, int casterId, int castId, int move, long tick,
		Vec3 origin, float yaw, Vec3 target, int targetId, double value) implements CustomPacketPayload {

	public static final int CAST = 0;
	public static final int HIT = 1;
	public static final int END = 2;

	/**
	 * Move codes run contiguously from SHOT to STANCE, and the constructor clamps to those two
	 * ends. A move code above STANCE would therefore be turned into STANCE unless the clamp bound
	 * changes too.
	 */
	public static final int SHOT = 0;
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

	public static final Type<LosLobosMovePayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "loslobos_move"));

	public static final StreamCodec<RegistryFriendlyByteBuf, LosLobosMovePayload> STREAM_CODEC =
			CustomPacketPayload.codec(LosLobosMovePayload::write, LosLobosMovePayload::new);

	/**
	 * finite() is false for this vector, so it stays distinct from Vec3.ZERO, which is a real
	 * position.
	 */
	private static final Vec3 NONE = new Vec3(Double.NaN, Double.NaN, Double.NaN);

	public LosLobosMovePayload {
		// Clamping replaces rejection: kind 7 becomes END (2), kind -1 becomes CAST, and move 20
		// becomes STANCE.
		kind = Math.clamp(kind, CAST, END);
		move = Math.clamp(move, SHOT, STANCE);
		origin = finite(origin) ? origin : Vec3.ZERO;
		// Unlike origin, target is only null-checked, so NaN or infinite coordinates read off the
		// wire are kept as they are.
		target = target == null ? NONE : target;
		yaw = Float.isFinite(yaw) ? yaw : 0f;
		value = Double.isFinite(value) ? value : 0D;
	}

	/**
	 * Fields are read in exactly the order write emits them. Kind and move arrive as signed bytes
	 * and are clamped again by the compact constructor.
	 */
	private LosLobosMovePayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readByte(), buffer.readVarInt(), buffer.readVarInt(), buffer.readByte(), buffer.readVarLong(),
				new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readFloat(),
				new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readVarInt(),
				buffer.readDouble());
	}

	/**
	 * Returns false on null as well as on any NaN or infinite coordinate.
	 */
	public static boolean finite(Vec3 v) {
		return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
	}

	public static LosLobosMovePayload cast(int casterId, int castId, int move, long tick,
			Vec3 origin, float yaw, Vec3 target, int targetId, double value) {
		return new LosLobosMovePayload(CAST, casterId, castId, move, tick, origin, yaw, target, targetId, value);
	}

	public static LosLobosMovePayload hit(int casterId, int castId, int move, long tick, Vec3 at, int targetId, double value) {
		// A hit has no origin or yaw, so both are zero. A null `at` becomes NONE.
		return new LosLobosMovePayload(HIT, casterId, castId, move, tick, Vec3.ZERO, 0f, at, targetId, value);
	}

	public static LosLobosMovePayload end(int casterId, int castId, int move, long tick) {
		// An end cue has no target, so it sends NONE and targetId -1.
		return new LosLobosMovePayload(END, casterId, castId, move, tick, Vec3.ZERO, 0f, NONE, -1, 0D);
	}

	public static void handle(LosLobosMovePayload payload, IPayloadContext ctx) {
		ctx.enqueueWork(() -> {
			try {
				// The client class is loaded by name at call time. If the class or method is
				// missing, or accept itself throws, the error is caught below and logged rather
				// than propagated.
				Class.forName("net.mcreator.bleachcraft.client.vfx.LosLobosMovesClient")
						.getMethod("accept", LosLobosMovePayload.class).invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					| InvocationTargetException e) {
				BleachcraftMod.LOGGER.warn("Failed to deliver the Los Lobos move cue", e);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeByte(this.kind);
		buffer.writeVarInt(this.casterId);
		buffer.writeVarInt(this.castId);
		buffer.writeByte(this.move);
		buffer.writeVarLong(this.tick);
		buffer.writeDouble(this.origin.x);
		buffer.writeDouble(this.origin.y);
		buffer.writeDouble(this.origin.z);
		buffer.writeFloat(this.yaw);
		buffer.writeDouble(this.target.x);
		buffer.writeDouble(this.target.y);
		buffer.writeDouble(this.target.z);
		buffer.writeVarInt(this.targetId);
		buffer.writeDouble(this.value);
	}
}
