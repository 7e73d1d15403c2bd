/*
 * Sends a movement cue from the server to the moving entity and every player tracking it, and on
 * the client passes the same cue to two presentation classes looked up by name. send checks its
 * inputs and acts only on the logical server. The constructor clamps the id, positions and
 * duration for both built and decoded payloads. The flag also selects extra effects that the
 * server emits at both ends of the path.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.movement.HirenkyakuVfx;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S->C flashstep visual cue, sent to the moving entity and every player tracking it.
 * The duration is clamped to 1..{@value #MAX_PRESENTATION_TICKS} ticks.
 */
public record FlashstepBlitzPayload(int entityId, Vec3 from, Vec3 to, int durationTicks, boolean hirenkyaku)
		implements CustomPacketPayload {

	private static final int MAX_PRESENTATION_TICKS = 20;

	public static final Type<FlashstepBlitzPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "flashstep_blitz"));

	public static final StreamCodec<RegistryFriendlyByteBuf, FlashstepBlitzPayload> STREAM_CODEC =
			CustomPacketPayload.codec(FlashstepBlitzPayload::write, FlashstepBlitzPayload::new);

	public FlashstepBlitzPayload {
		entityId = Math.max(0, entityId);
		from = finiteOrZero(from);
		to = finiteOrZero(to);
		// For example, a duration of 0 becomes 1 and 45 becomes 20. A null or non-finite position
		// becomes the origin.
		durationTicks = Math.max(1, Math.min(MAX_PRESENTATION_TICKS, durationTicks));
	}

	/**
	 * Sets the flag to false, skipping the Quincy check that the four-argument send makes.
	 */
	public FlashstepBlitzPayload(int entityId, Vec3 from, Vec3 to, int durationTicks) {
		this(entityId, from, to, durationTicks, false);
	}

	private FlashstepBlitzPayload(RegistryFriendlyByteBuf buffer) {
		this(
				buffer.readVarInt(),
				readVec(buffer),
				readVec(buffer),
				buffer.readVarInt(),
				buffer.readBoolean()
		);
	}

	public static void send(LivingEntity entity, Vec3 from, Vec3 to, int durationTicks) {
		// The flag is decided from the entity through HirenkyakuVfx.isQuincy rather than by the
		// caller.
		send(entity, from, to, durationTicks, HirenkyakuVfx.isQuincy(entity));
	}

	/**
	 * With {@code hirenkyaku} set, Hirenkyaku effects are also emitted at the start and
	 * the end position; the cue itself is sent either way.
	 */
	public static void send(LivingEntity entity, Vec3 from, Vec3 to, int durationTicks, boolean hirenkyaku) {
		// Returning on the client side keeps the packet and the effects on the server. Checking
		// finiteness here stops a bad path before anything is sent, whereas the constructor would
		// substitute the origin.
		if (entity == null || entity.level().isClientSide() || from == null || to == null || !from.isFinite() || !to.isFinite()) {
			return;
		}
		FlashstepBlitzPayload cue = new FlashstepBlitzPayload(entity.getId(), from, to, durationTicks, hirenkyaku);
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, cue);
		if (hirenkyaku) {
			// The direction is the raw, unnormalised offset from start to end. The end effect gets
			// the clamped duration from the cue, not the caller's value, so a request of 45 ticks
			// passes 20.
			Vec3 direction = to.subtract(from);
			HirenkyakuVfx.emit(entity, from, direction, true, 0);
			HirenkyakuVfx.emit(entity, to, direction, true, cue.durationTicks());
		}
	}

	public static void handle(FlashstepBlitzPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			// Both client receivers get the same cue.
			invokeClient("net.mcreator.bleachcraft.client.movement.FlashstepBlitzPresentation", payload);
			invokeClient("net.mcreator.bleachcraft.client.vfx.FlashstepPixelClient", payload);
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(entityId);
		writeVec(buffer, from);
		writeVec(buffer, to);
		buffer.writeVarInt(durationTicks);
		buffer.writeBoolean(hirenkyaku);
	}

	/**
	 * Each call has its own try, so if one receiver class is missing or fails, the warning names
	 * it and the other receiver still gets the cue.
	 */
	private static void invokeClient(String className, FlashstepBlitzPayload payload) {
		try {
			Class.forName(className)
					.getMethod("accept", FlashstepBlitzPayload.class)
					.invoke(null, payload);
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
				| InvocationTargetException exception) {
			BleachcraftMod.LOGGER.warn("Failed to deliver flashstep blitz to {}", className, exception);
		}
	}

	private static void writeVec(RegistryFriendlyByteBuf buffer, Vec3 vector) {
		buffer.writeDouble(vector.x);
		buffer.writeDouble(vector.y);
		buffer.writeDouble(vector.z);
	}

	private static Vec3 readVec(RegistryFriendlyByteBuf buffer) {
		return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
	}

	private static Vec3 finiteOrZero(Vec3 vector) {
		return vector == null || !vector.isFinite() ? Vec3.ZERO : vector;
	}
}
