/*
 * Carries one Hirenkyaku effect cue: an entity id, a start point, a unit direction, a 24-bit
 * color, a burst flag and a delay of 0 to 20 ticks. The compact constructor repairs each field.
 * Because the buffer constructor decodes through it, values read off the wire are repaired the
 * same way. On receipt, handle queues the payload onto the game thread and passes it by reflection
 * to a static accept method on a client class, logging a warning if the lookup or the call fails.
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

public record HirenkyakuPayload(int entityId, Vec3 origin, Vec3 direction, int color, boolean burst, int delayTicks)
		implements CustomPacketPayload {

	public static final Type<HirenkyakuPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "hirenkyaku"));
	public static final StreamCodec<RegistryFriendlyByteBuf, HirenkyakuPayload> STREAM_CODEC =
			CustomPacketPayload.codec(HirenkyakuPayload::write, HirenkyakuPayload::new);

	public HirenkyakuPayload {
		entityId = Math.max(0, entityId);
		origin = origin != null && origin.isFinite() ? origin : Vec3.ZERO;
		// A null, non-finite or near-zero direction falls back to +Z; any other direction is
		// rescaled to length 1, so (0, 0, 3) becomes (0, 0, 1) and is normalized again when
		// decoded.
		direction = direction != null && direction.isFinite() && direction.lengthSqr() > 1.0e-8
				? direction.normalize()
				: new Vec3(0, 0, 1);
		// Keeps only the low 24 bits, so 0xFF336699 becomes 0x336699.
		color &= 0x00_FFFFFF;
		delayTicks = Math.clamp(delayTicks, 0, 20);
	}

	private HirenkyakuPayload(RegistryFriendlyByteBuf buffer) {
		// Java evaluates arguments left to right, so these reads happen in exactly the order write
		// emits the fields.
		this(buffer.readVarInt(), readVec(buffer), readVec(buffer),
				buffer.readInt(), buffer.readBoolean(), buffer.readVarInt());
	}

	public static void handle(HirenkyakuPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.vfx.HirenkyakuClient")
						.getMethod("accept", HirenkyakuPayload.class)
						.invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					| InvocationTargetException exception) {
				BleachcraftMod.LOGGER.warn("Failed to deliver Hirenkyaku", exception);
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
		buffer.writeInt(color);
		buffer.writeBoolean(burst);
		buffer.writeVarInt(delayTicks);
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
