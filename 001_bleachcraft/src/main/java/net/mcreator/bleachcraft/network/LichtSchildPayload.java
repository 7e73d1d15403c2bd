/*
 * Carries one phase cue of a Licht Schild effect for an entity to a client, with a game time, a
 * point and a unit facing direction. The compact constructor cleans every instance, whether built
 * locally or decoded by the private buffer constructor that STREAM_CODEC pairs with write. handle
 * queues the work and passes the payload by reflection to a static accept method on a client
 * class, logging any lookup or invocation failure.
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
 * Client cue for a Licht Schild phase.
 */
public record LichtSchildPayload(
		int entityId,
		Phase phase,
		long gameTime,
		Vec3 point,
		Vec3 direction
) implements CustomPacketPayload {

	/**
	 * Normalizes direction here, so a received (0, 2, 0) is held as (0, 1, 0), while a null,
	 * non-finite or near-zero vector (squared length at most 1.0e-8) becomes +Z.
	 */
	public LichtSchildPayload {
		entityId = Math.max(0, entityId);
		phase = phase == null ? Phase.CLEAR : phase;
		point = point != null && point.isFinite() ? point : Vec3.ZERO;
		direction = direction != null && direction.isFinite() && direction.lengthSqr() > 1.0e-8
				? direction.normalize()
				: new Vec3(0, 0, 1);
	}

	/**
	 * Sent as a one-byte ordinal, so constant order is part of the wire format; unknown ordinals
	 * decode to CLEAR.
	 */
	public enum Phase {
		FORM,
		RUSH,
		BLOCK,
		SLAM,
		WALL,
		DISSOLVE,
		CLEAR
	}

	public static final Type<LichtSchildPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "licht_schild"));

	public static final StreamCodec<RegistryFriendlyByteBuf, LichtSchildPayload> STREAM_CODEC = CustomPacketPayload.codec(
			(payload, buffer) -> payload.write(buffer),
			LichtSchildPayload::new);

	/**
	 * Field order here must match write exactly.
	 */
	private LichtSchildPayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readVarInt(), phaseOf(buffer.readByte()), buffer.readVarLong(),
				readVec(buffer), readVec(buffer));
	}

	private static Phase phaseOf(int ordinal) {
		Phase[] values = Phase.values();
		return ordinal >= 0 && ordinal < values.length ? values[ordinal] : Phase.CLEAR;
	}

	/**
	 * The queued task looks up the client class by name and calls its accept method with the
	 * payload.
	 */
	public static void handle(LichtSchildPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			// Client-Klasse wird reflektiv aufgerufen, ohne direkte Referenz.
			try {
				Class.forName("net.mcreator.bleachcraft.client.heilig.LichtSchildClient")
						.getMethod("accept", LichtSchildPayload.class)
						.invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
							 | InvocationTargetException e) {
				BleachcraftMod.LOGGER.warn("Failed to deliver Licht Schild cue", e);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(entityId);
		buffer.writeByte(phase.ordinal());
		buffer.writeVarLong(Math.max(0L, gameTime));
		writeVec(buffer, point);
		writeVec(buffer, direction);
	}

	private static Vec3 readVec(RegistryFriendlyByteBuf buffer) {
		return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
	}

	private static void writeVec(RegistryFriendlyByteBuf buffer, Vec3 vector) {
		buffer.writeDouble(vector.x);
		buffer.writeDouble(vector.y);
		buffer.writeDouble(vector.z);
	}
}
