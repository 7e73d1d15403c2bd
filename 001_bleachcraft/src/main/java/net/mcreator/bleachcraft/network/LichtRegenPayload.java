/*
 * Carries one phase cue of a Licht Regen effect for an entity from the sender to a client, with a
 * game time, a 0–255 index, a point, a vector and a hit flag. Every instance passes through the
 * compact constructor, so values built locally and values decoded from the network are held to the
 * same ranges. STREAM_CODEC pairs the private write method with the private buffer constructor,
 * which must read fields in the order write emits them. On receipt, handle queues the work and
 * hands the payload by reflection to a static accept method on a client class.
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

public record LichtRegenPayload(
		int entityId,
		Phase phase,
		long gameTime,
		int index,
		Vec3 point,
		Vec3 vector,
		boolean entityHit
) implements CustomPacketPayload {
	public static final int MAX_INDEX = 255;

	/**
	 * Each phase travels as its ordinal in one byte, so reordering or inserting constants changes
	 * what packets mean; ordinals with no matching constant decode to CLEAR.
	 */
	public enum Phase {
		CAST,
		RUSH,
		CONTACT,
		MISS,
		FLIP,
		VOLLEY,
		AIM,
		LOCK,
		ARROW,
		HIT,
		FADE,
		LAND,
		CLEAR
	}

	/**
	 * Sanitizes every field: negative ids and times become 0, a null phase becomes CLEAR, index
	 * 300 becomes 255 and -4 becomes 0, and null or non-finite vectors become the zero vector.
	 */
	public LichtRegenPayload {
		entityId = Math.max(0, entityId);
		phase = phase == null ? Phase.CLEAR : phase;
		gameTime = Math.max(0L, gameTime);
		index = Math.clamp(index, 0, MAX_INDEX);
		point = point != null && point.isFinite() ? point : Vec3.ZERO;
		vector = vector != null && vector.isFinite() ? vector : Vec3.ZERO;
	}

	public static final Type<LichtRegenPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "licht_regen"));

	public static final StreamCodec<RegistryFriendlyByteBuf, LichtRegenPayload> STREAM_CODEC = CustomPacketPayload.codec(
			(payload, buffer) -> payload.write(buffer),
			LichtRegenPayload::new);

	/**
	 * Builds a plain cue with index 0 and no entity hit.
	 */
	public static LichtRegenPayload cue(int entityId, Phase phase, long gameTime, Vec3 point, Vec3 vector) {
		return new LichtRegenPayload(entityId, phase, gameTime, 0, point, vector, false);
	}

	/**
	 * Reads in write's order; the index comes back as an unsigned byte, 0 to 255, the same range
	 * MAX_INDEX allows.
	 */
	private LichtRegenPayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readVarInt(), phaseOf(buffer.readByte()), buffer.readVarLong(), buffer.readUnsignedByte(),
				readVec(buffer), readVec(buffer), buffer.readBoolean());
	}

	private static Phase phaseOf(int ordinal) {
		Phase[] phases = Phase.values();
		return ordinal >= 0 && ordinal < phases.length ? phases[ordinal] : Phase.CLEAR;
	}

	/**
	 * A vector of (3, 0, 4) gives (0.6, 0, 0.8); a squared length of 1.0E-8 or less, including the
	 * zero vector put in by the constructor, gives +Z.
	 */
	public Vec3 direction() {
		return vector.lengthSqr() > 1.0E-8 ? vector.normalize() : new Vec3(0, 0, 1);
	}

	/**
	 * The client class is named only by string, and a missing class or accept method is logged as
	 * a warning rather than thrown out of the queued work.
	 */
	public static void handle(LichtRegenPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			// Client-Klasse wird reflektiv aufgerufen, ohne direkte Referenz.
			try {
				Class.forName("net.mcreator.bleachcraft.client.heilig.LichtRegenClient")
						.getMethod("accept", LichtRegenPayload.class).invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
							 | InvocationTargetException exception) {
				BleachcraftMod.LOGGER.warn("Failed to deliver Licht Regen cue", exception);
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
		buffer.writeVarLong(gameTime);
		buffer.writeByte(index);
		writeVec(buffer, point);
		writeVec(buffer, vector);
		buffer.writeBoolean(entityHit);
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
