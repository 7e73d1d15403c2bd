/*
 * Delivers one frozen afterimage of a humanoid entity to clients. send builds the payload on the
 * server and sends it to every player tracking the entity and to the entity itself, and the client
 * decodes it with the buffer constructor. The compact constructor bounds the clip and timing
 * fields, and some bounds depend on others, so their order matters. handle passes the result by
 * name to a client class on the main thread.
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

/**
 * Server to client: one afterimage of a humanoid entity, frozen at a position,
 * facing and animation clip time.
 */
public record HumanoidAfterimagePayload(int entityId, Vec3 feet, float yaw,
		boolean female, String clip, float clipSeconds, float clipLength,
		float holdSeconds, float lifeSeconds, int palette) implements CustomPacketPayload {
	public static final Type<HumanoidAfterimagePayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "humanoid_afterimage"));
	public static final StreamCodec<RegistryFriendlyByteBuf, HumanoidAfterimagePayload> STREAM_CODEC =
			CustomPacketPayload.codec((message, buffer) -> message.write(buffer),
					buffer -> new HumanoidAfterimagePayload(buffer));

	/** Upper bound on an afterimage's lifetime in seconds. */
	public static final float MAX_LIFE = 3f;

	public HumanoidAfterimagePayload {
		feet = feet != null && feet.isFinite() ? feet : Vec3.ZERO;
		clip = clip == null ? "" : clip;
		clipLength = Math.max(0.05f, Math.min(30f, clipLength));
		// Clamped against the already bounded clipLength, so clipLength has to be settled first;
		// e.g. a length of 2 and seconds of 5 give 2.
		clipSeconds = Math.max(0f, Math.min(clipLength, clipSeconds));
		lifeSeconds = Math.max(0.1f, Math.min(MAX_LIFE, lifeSeconds));
		// Hold is bounded by the clamped lifetime minus 0.1 s, so lifeSeconds has to be settled
		// first; e.g. a life of 5 clamps to 3, and a hold of 4 then becomes 2.9.
		holdSeconds = Math.max(0f, Math.min(lifeSeconds - 0.1f, holdSeconds));
	}

	private HumanoidAfterimagePayload(RegistryFriendlyByteBuf buffer) {
		// Reads the fields back in write's order, with the clip name limited to 96 characters.
		this(buffer.readVarInt(), new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
				buffer.readFloat(), buffer.readBoolean(), buffer.readUtf(96), buffer.readFloat(),
				buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readInt());
	}

	public static void send(LivingEntity entity, Vec3 feet, float yaw, boolean female,
			String clip, float clipSeconds, float clipLength, float holdSeconds,
			float lifeSeconds, int palette) {
		// Returns without sending for a null entity, a client-side call, or a missing or
		// non-finite position, so only the server sends.
		if (entity == null || entity.level().isClientSide() || feet == null || !feet.isFinite()) return;
		// Reaches the players tracking the entity and, when the entity is itself a player, that
		// player too.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
				new HumanoidAfterimagePayload(entity.getId(), feet, yaw, female, clip,
						clipSeconds, clipLength, holdSeconds, lifeSeconds, palette));
	}

	public static void handle(HumanoidAfterimagePayload message, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class<?> type = Class.forName("net.mcreator.bleachcraft.client.vfx.HumanoidAfterimageClient");
				type.getMethod("accept", HumanoidAfterimagePayload.class).invoke(null, message);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					| InvocationTargetException unavailable) {
				// A failure to find or invoke accept, or an exception thrown by accept, is logged
				// at warn level and the afterimage is skipped.
				BleachcraftMod.LOGGER.warn("Failed to deliver a humanoid afterimage", unavailable);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(entityId);
		buffer.writeDouble(feet.x);
		buffer.writeDouble(feet.y);
		buffer.writeDouble(feet.z);
		buffer.writeFloat(yaw);
		buffer.writeBoolean(female);
		buffer.writeUtf(clip, 96);
		buffer.writeFloat(clipSeconds);
		buffer.writeFloat(clipLength);
		buffer.writeFloat(holdSeconds);
		buffer.writeFloat(lifeSeconds);
		// The palette is sent as a full four-byte int with no bounds check.
		buffer.writeInt(palette);
	}
}
