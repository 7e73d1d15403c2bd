/*
 * Carries one server-to-client Schatten cue: caster id, phase, game tick, an optional target id, a
 * point, a vector, a yaw and a flag. The compact constructor replaces nulls, non-finite values and
 * out-of-range ids, and STREAM_CODEC ties write to the buffer constructor, which share one field
 * order. handle queues the record on the payload context and passes it to a client class looked up
 * by name, logging a warning on failure.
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
 * The single S&gt;C channel for Schatten presentation cues.
 *
 * <p>Wire field order, exactly:
 * {@code casterId} (VarInt) · {@code phase} (byte ordinal) ·
 * {@code gameTime} (VarLong) · {@code targetId} (VarInt, wire
 * {@code targetId+1} so no target ({@code -1}) encodes as 0) · {@code point}
 * X/Y/Z (Double) · {@code vector} X/Y/Z (Double) · {@code yaw} (Float) ·
 * {@code flag} (boolean).
 */
public record SchattenPayload(int casterId, Phase phase, long gameTime,
							  int targetId, Vec3 point, Vec3 vector, float yaw, boolean flag) implements CustomPacketPayload {

	/**
	 * Phases travel as a byte ordinal, so constant order is part of the wire format.
	 */
	public enum Phase {CAST, EMERGE, STAB, RIP, KICK, END, CLEAR}

	public static final Type<SchattenPayload> TYPE = new Type(
			Identifier.fromNamespaceAndPath("bleachcraft", "schatten"));

	public static final StreamCodec<RegistryFriendlyByteBuf, SchattenPayload> STREAM_CODEC = CustomPacketPayload.codec(
			(msg, buf) -> msg.write(buf), buf -> new SchattenPayload(buf));

	public SchattenPayload {
		casterId = Math.max(0, casterId);
		phase = phase == null ? Phase.CLEAR : phase;
		gameTime = Math.max(0L, gameTime);
		// Any id below -1 collapses to -1, so -5 becomes -1 and every "no target" value encodes
		// the same way.
		targetId = Math.max(-1, targetId); // -1 = no target
		// Null or non-finite point and vector each fall back to the zero vector independently.
		point = point != null && point.isFinite() ? point : Vec3.ZERO;
		vector = vector != null && vector.isFinite() ? vector : Vec3.ZERO;
		yaw = Float.isFinite(yaw) ? yaw : 0f;
	}

	/**
	 * A byte outside 0..6, negative ones included, decodes as CLEAR.
	 */
	private static Phase phaseOf(int ordinal) {
		Phase[] p = Phase.values();
		return ordinal >= 0 && ordinal < p.length ? p[ordinal] : Phase.CLEAR;
	}

	private SchattenPayload(RegistryFriendlyByteBuf buf) {
		// Subtracting 1 undoes the shift from write: wire 0 becomes -1 (no target), wire 5 becomes
		// target 4.
		this(buf.readVarInt(), phaseOf(buf.readByte()), buf.readVarLong(), buf.readVarInt() - 1,
				vec(buf), vec(buf), buf.readFloat(), buf.readBoolean());
	}

	/**
	 * An exception from accept is caught as InvocationTargetException and logged; nothing is
	 * rethrown.
	 */
	public static void handle(SchattenPayload msg, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class<?> c = Class.forName("net.mcreator.bleachcraft.client.heilig.SchattenClient");
				c.getMethod("accept", SchattenPayload.class).invoke(null, msg);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				BleachcraftMod.LOGGER.warn("Failed to deliver Schatten cue", e);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeVarInt(casterId);
		buf.writeByte(phase.ordinal());
		buf.writeVarLong(gameTime);
		// Shifting by one makes the smallest legal id, -1, encode as 0, so the VarInt never
		// carries a negative value.
		buf.writeVarInt(targetId + 1);
		writeVec(buf, point);
		writeVec(buf, vector);
		buf.writeFloat(yaw);
		buf.writeBoolean(flag);
	}

	private static Vec3 vec(RegistryFriendlyByteBuf buf) {
		return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
	}

	private static void writeVec(RegistryFriendlyByteBuf buf, Vec3 v) {
		buf.writeDouble(v.x);
		buf.writeDouble(v.y);
		buf.writeDouble(v.z);
	}
}
