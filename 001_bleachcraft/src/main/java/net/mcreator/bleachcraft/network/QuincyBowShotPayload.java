/*
 * Tells clients to play a Quincy bow shot effect for an entity. The compact constructor sanitizes
 * each field and write sends the fields in record order. handle passes the payload, on the main
 * thread, to a client class found by name and logs a warning if that lookup or call fails.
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
 * Server → client cue for a Quincy bow shot: origin, normalized direction and
 * RGB color of the shot.
 */
public record QuincyBowShotPayload(
		int entityId,
		Vec3 origin,
		Vec3 direction,
		int color) implements CustomPacketPayload {
	public static final Type<QuincyBowShotPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "quincy_bow_shot"));
	public static final StreamCodec<RegistryFriendlyByteBuf, QuincyBowShotPayload> STREAM_CODEC =
			CustomPacketPayload.codec(QuincyBowShotPayload::write, QuincyBowShotPayload::new);

	/**
	 * A null, non-finite or near-zero direction (squared length at most 1e-8) becomes +Z, and any
	 * other direction is normalized, so (0, 0, 5) is stored as (0, 0, 1). The color keeps only its
	 * low 24 bits, so 0xFF00FF00 becomes 0x00FF00.
	 */
	public QuincyBowShotPayload {
		entityId = Math.max(0, entityId);
		origin = origin == null || !origin.isFinite() ? Vec3.ZERO : origin;
		direction = direction == null || !direction.isFinite() || direction.lengthSqr() <= 1.0E-8
				? new Vec3(0.0, 0.0, 1.0) : direction.normalize();
		color &= 0xFFFFFF;
	}

	private QuincyBowShotPayload(RegistryFriendlyByteBuf buffer) {
		// readVec runs twice in argument order, origin first, which matches write.
		this(buffer.readVarInt(), readVec(buffer), readVec(buffer), buffer.readInt());
	}

	public static void handle(QuincyBowShotPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.vfx.QuincyBowShotClient")
						.getMethod("accept", QuincyBowShotPayload.class)
						.invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException
					| IllegalAccessException | InvocationTargetException exception) {
				BleachcraftMod.LOGGER.warn("Failed to deliver Quincy bow shot", exception);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(entityId);
		writeVec(buffer, origin);
		writeVec(buffer, direction);
		// Written as a full int; the receiving constructor masks it to 24 bits again.
		buffer.writeInt(color);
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
