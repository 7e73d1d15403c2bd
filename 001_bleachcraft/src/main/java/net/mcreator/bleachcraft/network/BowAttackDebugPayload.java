/*
 * Carries a bow attack's debug segment, radius and strict flag, and on receipt hands the payload
 * to a client class found by name on the main thread. The buffer constructor goes through the
 * compact constructor, so decoded packets are sanitized exactly like locally built ones.
 * Reflection failures are logged rather than thrown.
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
 * Debug geometry for a bow attack. Positions are kept finite, the segment is capped at 256 blocks
 * and the radius is clamped to 0..16 on construction.
 */
public record BowAttackDebugPayload(Vec3 start, Vec3 end, double radius, boolean strict)
		implements CustomPacketPayload {

	public static final Type<BowAttackDebugPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "bow_attack_debug"));

	public static final StreamCodec<RegistryFriendlyByteBuf, BowAttackDebugPayload> STREAM_CODEC =
			CustomPacketPayload.codec(BowAttackDebugPayload::write, BowAttackDebugPayload::new);

	public BowAttackDebugPayload {
		start = start != null && start.isFinite() ? start : Vec3.ZERO;
		// Falls back to the already-fixed start, so start must be handled first; a bad end gives a
		// zero-length segment.
		end = end != null && end.isFinite() ? end : start;
		// Example: start (0,0,0) and end (300,0,0) give a squared length of 90000, above 65536, so
		// end is pulled back to (256,0,0) along the same direction.
		Vec3 delta = end.subtract(start);
		// Finite points can still overflow when the difference is squared, e.g. points 1e200
		// apart, and that also collapses the segment.
		if (!Double.isFinite(delta.lengthSqr())) end = start;
		else if (delta.lengthSqr() > 256.0 * 256.0) end = start.add(delta.normalize().scale(256.0));
		// NaN or infinite becomes 0; otherwise -1 gives 0 and 20 gives 16.
		radius = Double.isFinite(radius) ? Math.clamp(radius, 0.0, 16.0) : 0.0;
	}

	private BowAttackDebugPayload(RegistryFriendlyByteBuf buffer) {
		// Arguments evaluate left to right, matching write: six doubles for the two points, then
		// radius, then strict.
		this(readVec(buffer), readVec(buffer), buffer.readDouble(), buffer.readBoolean());
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		writeVec(buffer, this.start);
		writeVec(buffer, this.end);
		buffer.writeDouble(this.radius);
		buffer.writeBoolean(this.strict);
	}

	private static Vec3 readVec(RegistryFriendlyByteBuf buffer) {
		return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
	}

	private static void writeVec(RegistryFriendlyByteBuf buffer, Vec3 vector) {
		buffer.writeDouble(vector.x);
		buffer.writeDouble(vector.y);
		buffer.writeDouble(vector.z);
	}

	public static void handle(BowAttackDebugPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.debug.QuincyBowAttackDebugClient")
						.getMethod("accept", BowAttackDebugPayload.class)
						.invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					| InvocationTargetException exception) {
				BleachcraftMod.LOGGER.warn("Failed to deliver bow attack debug bounds", exception);
			}
		});
	}
}
