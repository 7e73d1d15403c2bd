/*
 * Broadcasts an air-movement ring cue. send posts it to the entity's trackers and to the entity
 * itself, and on receipt handle calls AirMovementRingClient.accept by reflection on the game
 * thread. The client class is reached only by name, so this class keeps no compile-time reference
 * to it. Lookup or invocation failures are logged rather than thrown.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AirMovementRingPayload(Vec3 origin, float yawDegrees, boolean doubleJump) implements CustomPacketPayload {
	public static final Type<AirMovementRingPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "air_movement_ring"));
	public static final StreamCodec<RegistryFriendlyByteBuf, AirMovementRingPayload> STREAM_CODEC =
			CustomPacketPayload.codec(AirMovementRingPayload::write, AirMovementRingPayload::new);

	public AirMovementRingPayload {
		// Null or non-finite origins become Vec3.ZERO and non-finite yaw becomes 0, so a decoded
		// payload always holds finite values.
		origin = origin != null && origin.isFinite() ? origin : Vec3.ZERO;
		yawDegrees = Float.isFinite(yawDegrees) ? yawDegrees : 0.0f;
	}

	private AirMovementRingPayload(RegistryFriendlyByteBuf buffer) {
		// Fields are read in the order write emits them: x, y, z, yaw, doubleJump.
		this(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readFloat(), buffer.readBoolean());
	}

	public static void send(LivingEntity entity, Vec3 origin, float yawDegrees, boolean doubleJump) {
		// send drops bad origins instead of letting the constructor silently place the ring at the
		// world origin.
		if (entity == null || entity.level().isClientSide() || origin == null || !origin.isFinite())
			return;
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, new AirMovementRingPayload(origin, yawDegrees, doubleJump));
	}

	public static void handle(AirMovementRingPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> invokeClient(payload));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeDouble(origin.x);
		buffer.writeDouble(origin.y);
		buffer.writeDouble(origin.z);
		buffer.writeFloat(yawDegrees);
		buffer.writeBoolean(doubleJump);
	}

	private static void invokeClient(AirMovementRingPayload payload) {
		try {
			Class.forName("net.mcreator.bleachcraft.client.vfx.AirMovementRingClient")
					.getMethod("accept", AirMovementRingPayload.class)
					.invoke(null, payload);
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
				 | InvocationTargetException exception) {
			// Exceptions thrown inside accept arrive wrapped in InvocationTargetException and are
			// logged here too.
			BleachcraftMod.LOGGER.warn("Failed to deliver Air Movement ring", exception);
		}
	}
}
