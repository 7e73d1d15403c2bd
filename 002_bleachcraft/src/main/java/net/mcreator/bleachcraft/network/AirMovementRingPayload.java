/*
 * Server-to-client notice that an entity performed an air movement and its ring effect should be
 * shown at a given origin and yaw, with a flag for double jumps. The send method broadcasts from
 * the server to the entity and everyone tracking it. On receipt, the handler calls the client
 * effect class reflectively on the main thread. Lookup or invocation failures are logged as
 * warnings instead of thrown.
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

/** Tells the entity and its tracking clients to show the air movement ring effect. */
public record AirMovementRingPayload(Vec3 origin, float yawDegrees, boolean doubleJump) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<AirMovementRingPayload> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "air_movement_ring"));
	public static final StreamCodec<RegistryFriendlyByteBuf, AirMovementRingPayload> STREAM_CODEC = CustomPacketPayload
			.codec(AirMovementRingPayload::write, AirMovementRingPayload::new);

	public AirMovementRingPayload {
		// A null or non-finite origin becomes the zero vector and a non-finite yaw becomes 0, so
		// write never meets null and decoded NaN values are neutralized.
		origin = origin == null || !origin.isFinite() ? Vec3.ZERO : origin;
		yawDegrees = Float.isFinite(yawDegrees) ? yawDegrees : 0f;
	}

	private AirMovementRingPayload(RegistryFriendlyByteBuf buffer) {
		// The read order must mirror write: three doubles, then a float, then a boolean.
		this(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readFloat(), buffer.readBoolean());
	}

	public static void send(LivingEntity entity, Vec3 origin, float yawDegrees, boolean doubleJump) {
		// Invalid input is dropped silently here instead of being sent with a zeroed origin.
		if (entity == null || entity.level().isClientSide() || origin == null || !origin.isFinite())
			return;
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
				new AirMovementRingPayload(origin, yawDegrees, doubleJump));
	}

	public static void handle(AirMovementRingPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> invokeClient(payload));
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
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
			// Looked up on every call. InvocationTargetException wraps anything thrown by accept,
			// which is logged like a missing class or method.
			Class.forName("net.mcreator.bleachcraft.client.vfx.AirMovementRingClient")
					.getMethod("accept", AirMovementRingPayload.class).invoke(null, payload);
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
				| InvocationTargetException exception) {
			BleachcraftMod.LOGGER.warn("Failed to deliver Air Movement ring", exception);
		}
	}
}
