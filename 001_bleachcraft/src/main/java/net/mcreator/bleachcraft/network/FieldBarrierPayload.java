/*
 * Carries a barrier position, radius and shatter flag from the server to one player, where a
 * client class looked up by name draws it. send filters out a missing player and a non-finite
 * centre. The constructor normalises both fields for built and decoded payloads alike, and handle
 * queues the hand-off on the client thread.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S→C: a field barrier cue for a single player, drawn on the client by
 * {@code net.mcreator.bleachcraft.client.vfx.FieldBarrierClient}.
 */
public record FieldBarrierPayload(
	Vec3 centre,
	/** Barrier radius, clamped to 1..64; 16 when not finite. */
	float radius,
	boolean shatter
) implements CustomPacketPayload {

	public static final Type<FieldBarrierPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "field_barrier"));

	public static final StreamCodec<RegistryFriendlyByteBuf, FieldBarrierPayload> STREAM_CODEC =
			CustomPacketPayload.codec(FieldBarrierPayload::write, FieldBarrierPayload::new);

	public FieldBarrierPayload {
		// A null or non-finite centre only reaches this fallback when the record is built
		// directly, because send returns early for those.
		centre = centre == null || !centre.isFinite() ? Vec3.ZERO : centre;
		radius = !Float.isFinite(radius) ? 16.0F : Math.clamp(radius, 1.0F, 64.0F);
	}

	private FieldBarrierPayload(RegistryFriendlyByteBuf buffer) {
		this(
			new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
			buffer.readFloat(),
			buffer.readBoolean()
		);
	}

	/** Sent to the given player only. */
	public static void send(ServerPlayer player, Vec3 centre, double radius, boolean shatter) {
		if (player == null || centre == null || !centre.isFinite()) {
			return;
		}
		// The double radius is narrowed to float here. A value too large for float becomes
		// infinity, which the constructor replaces with 16, while 100.0 is clamped to 64.
		PacketDistributor.sendToPlayer(player,
				new FieldBarrierPayload(centre, (float) radius, shatter));
	}

	/**
	 * Reflective: the client class must not sit in the server's class graph.
	 */
	public static void handle(FieldBarrierPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> invokeClient(payload));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * The field order must match the buffer constructor: three doubles, then the radius float,
	 * then the flag.
	 */
	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeDouble(centre.x);
		buffer.writeDouble(centre.y);
		buffer.writeDouble(centre.z);
		buffer.writeFloat(radius);
		buffer.writeBoolean(shatter);
	}

	/**
	 * If the client method cannot be found or called, a warning is logged and the cue is dropped.
	 */
	private static void invokeClient(FieldBarrierPayload payload) {
		try {
			Class<?> client = Class.forName("net.mcreator.bleachcraft.client.vfx.FieldBarrierClient");
			client.getMethod("accept", FieldBarrierPayload.class).invoke(null, payload);
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					| InvocationTargetException exception) {
			BleachcraftMod.LOGGER.warn("Failed to deliver the field barrier", exception);
		}
	}
}
