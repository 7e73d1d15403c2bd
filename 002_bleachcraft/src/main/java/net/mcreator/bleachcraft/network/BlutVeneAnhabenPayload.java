/*
 * A server-to-client payload for one phase of a Blut Vene Anhaben dome, handed to
 * BlutVeneAnhabenClient on the client thread. The phase travels as its enum ordinal and each
 * vector as three doubles, in the field order used by write. The compact constructor replaces a
 * null phase with CLEAR and null vectors with Vec3.ZERO, so write always has values to send.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.client.heilig.BlutVeneAnhabenClient;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client: one phase of a Blut Vene Anhaben dome. gameTime is when the cue was sent and
 * castTime when the dome was cast; targetId, point, vector and value carry what the phase needs
 * (a target, a hit point and its normal, a remaining value).
 */
public record BlutVeneAnhabenPayload(int casterId, Phase phase, long gameTime, long castTime, Vec3 anchor, float yaw,
		int targetId, Vec3 point, Vec3 vector, int value) implements CustomPacketPayload {
	/**
	 * Phases travel as ordinals, so adding or reordering constants changes what existing ordinals
	 * mean.
	 */
	public enum Phase {
		CAST, TARGET, SPARED, ERUPT, HIT, END, CLEAR
	}

	public static final Type<BlutVeneAnhabenPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "blut_vene_anhaben"));
	public static final StreamCodec<RegistryFriendlyByteBuf, BlutVeneAnhabenPayload> STREAM_CODEC =
			CustomPacketPayload.codec(BlutVeneAnhabenPayload::write, BlutVeneAnhabenPayload::new);

	public BlutVeneAnhabenPayload {
		// A missing phase is sent as CLEAR.
		phase = phase == null ? Phase.CLEAR : phase;
		anchor = anchor == null ? Vec3.ZERO : anchor;
		point = point == null ? Vec3.ZERO : point;
		vector = vector == null ? Vec3.ZERO : vector;
	}

	private BlutVeneAnhabenPayload(RegistryFriendlyByteBuf buffer) {
		// An ordinal past the end is clamped to the last constant, CLEAR. For example, 9 reads as
		// CLEAR, not as an error.
		this(buffer.readVarInt(), Phase.values()[Math.min(buffer.readVarInt(), Phase.values().length - 1)], buffer.readLong(),
				buffer.readLong(), readVec(buffer), buffer.readFloat(), buffer.readVarInt(), readVec(buffer), readVec(buffer),
				buffer.readVarInt());
	}

	/**
	 * Write order must match the reading constructor: caster, phase, the two times, anchor, yaw,
	 * target, point, vector, value.
	 */
	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(casterId);
		buffer.writeVarInt(phase.ordinal());
		buffer.writeLong(gameTime);
		buffer.writeLong(castTime);
		writeVec(buffer, anchor);
		buffer.writeFloat(yaw);
		buffer.writeVarInt(targetId);
		writeVec(buffer, point);
		writeVec(buffer, vector);
		buffer.writeVarInt(value);
	}

	/**
	 * Each vector takes 24 bytes, three doubles in x, y, z order, matching writeVec.
	 */
	private static Vec3 readVec(RegistryFriendlyByteBuf buffer) {
		return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
	}

	private static void writeVec(RegistryFriendlyByteBuf buffer, Vec3 vec) {
		buffer.writeDouble(vec.x);
		buffer.writeDouble(vec.y);
		buffer.writeDouble(vec.z);
	}

	public static void handle(BlutVeneAnhabenPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> BlutVeneAnhabenClient.accept(payload));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
