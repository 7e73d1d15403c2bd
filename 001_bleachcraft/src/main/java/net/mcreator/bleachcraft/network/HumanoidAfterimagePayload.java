/*
 * Carries one afterimage cue from the server to clients. `send` builds the record from a living
 * entity and broadcasts it to the players tracking that entity, and to the entity itself if it is
 * a player. The codec writes and reads the fields in one fixed order. `handle` runs on the
 * receiving side's main thread and invokes a static `accept` method on a client class that it
 * looks up by name. The compact constructor clamps the position and timing fields, so payloads
 * built by `send` and payloads decoded from the wire obey the same ranges.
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
 * Server-to-client cue for a humanoid afterimage at the given feet position.
 * Delivered to the client-side afterimage handler.
 */
public record HumanoidAfterimagePayload(int entityId, Vec3 feet, float yaw,
		boolean female, String clip, float clipSeconds, float clipLength,
		float holdSeconds, float lifeSeconds, int palette)
		implements CustomPacketPayload {

	public static final Type<HumanoidAfterimagePayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft",
			"humanoid_afterimage"));
	/**
	 * Pairs `write` with the private buffer constructor, so the field order in those two must stay
	 * identical.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, HumanoidAfterimagePayload>
			STREAM_CODEC = CustomPacketPayload.codec(
			HumanoidAfterimagePayload::write, HumanoidAfterimagePayload::new);
	/**
	 * Upper bound in seconds for `lifeSeconds`, and through it also the ceiling for `holdSeconds`.
	 */
	public static final float MAX_LIFE = 3F;

	/**
	 * The clamps run in dependency order: `clipLength` is bounded before `clipSeconds` is capped
	 * by it, and `lifeSeconds` is bounded before `holdSeconds` is capped by it. For example, life
	 * 5 and hold 4 become life 3 and hold min(2.9, 4) = 2.9, and a clip length of 0 becomes 0.05.
	 */
	public HumanoidAfterimagePayload {
		// A null or non-finite position becomes the origin, so `write` can always read `feet.x`,
		// `feet.y` and `feet.z`.
		feet = feet == null || !feet.isFinite() ? Vec3.ZERO : feet;
		clip = clip == null ? "" : clip;
		clipLength = Math.max(0.05F, Math.min(30F, clipLength));
		clipSeconds = Math.max(0F, Math.min(clipLength, clipSeconds));
		lifeSeconds = Math.max(0.1F, Math.min(MAX_LIFE, lifeSeconds));
		holdSeconds = Math.max(0F, Math.min(lifeSeconds - 0.1F, holdSeconds));
	}

	/**
	 * Decoded values go through the compact constructor again, so the clamps also hold for
	 * whatever arrives on the wire.
	 */
	private HumanoidAfterimagePayload(RegistryFriendlyByteBuf buffer) {
		this(
				buffer.readVarInt(),
				new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
				buffer.readFloat(),
				buffer.readBoolean(),
				buffer.readUtf(96),
				buffer.readFloat(),
				buffer.readFloat(),
				buffer.readFloat(),
				buffer.readFloat(),
				buffer.readInt());
	}

	/**
	 * Does nothing for a null entity, an entity on the client side, or a null or non-finite
	 * position. The entity id is taken from the entity itself.
	 */
	public static void send(LivingEntity entity, Vec3 feet, float yaw, boolean female,
			String clip, float clipSeconds, float clipLength,
			float holdSeconds, float lifeSeconds, int palette) {
		if (entity == null || entity.level().isClientSide() || feet == null || !feet.isFinite())
			return;
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
				new HumanoidAfterimagePayload(entity.getId(), feet, yaw, female, clip,
						clipSeconds, clipLength, holdSeconds, lifeSeconds, palette));
	}

	public static void handle(HumanoidAfterimagePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				// The class is resolved by name when the cue is handled, rather than being
				// referenced directly. Any reflective failure is logged below and the cue is
				// dropped, not rethrown.
				Class.forName("net.mcreator.bleachcraft.client.vfx.HumanoidAfterimageClient")
						.getMethod("accept", HumanoidAfterimagePayload.class)
						.invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException
					| IllegalAccessException | InvocationTargetException e) {
				BleachcraftMod.LOGGER.warn("Failed to deliver a humanoid afterimage", e);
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
		// The 96-character limit must match the `readUtf(96)` call in the decoding constructor.
		buffer.writeUtf(clip, 96);
		buffer.writeFloat(clipSeconds);
		buffer.writeFloat(clipLength);
		buffer.writeFloat(holdSeconds);
		buffer.writeFloat(lifeSeconds);
		// The palette is written as a fixed four-byte int rather than a VarInt.
		buffer.writeInt(palette);
	}
}
