/*
 * Carries one Quick Gift ball's flight from server to clients. The compact constructor sanitises
 * every instance, whether built on the server or decoded, write and read share one field order,
 * and handle passes the payload to a client class looked up by name on the main thread. Looking
 * that class up by name keeps this class free of any compile-time reference to it.
 */
package net.mcreator.bleachcraft.ability.deathdealing;

import java.lang.reflect.InvocationTargetException;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Tells clients to draw a Quick Gift ball flying from its release point
 *  to the burst point over flightTicks. */
public record QuickGiftPayload(int entityId, int index, Vec3 from, Vec3 to, int flightTicks, int color,
		boolean overdrive) implements CustomPacketPayload {
	public static final Type<QuickGiftPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft",
			"deathdealing_quick_gift"));
	public static final StreamCodec<RegistryFriendlyByteBuf, QuickGiftPayload> STREAM_CODEC = CustomPacketPayload.codec(
			(payload, buffer) -> payload.write(buffer), QuickGiftPayload::read);

	public QuickGiftPayload {
		// A null or non-finite start becomes the origin, and a bad end falls back to the
		// already-fixed start, giving a zero-length throw.
		from = from != null && from.isFinite() ? from : Vec3.ZERO;
		to = to != null && to.isFinite() ? to : from;
		// Flight is held to 1..20 ticks whatever arrives over the wire.
		flightTicks = Math.clamp(flightTicks, 1, 20);
		// Keeps only the 24-bit RGB bits.
		color &= 0xFFFFFF;
	}

	private static QuickGiftPayload read(RegistryFriendlyByteBuf buffer) {
		// Field order must match write exactly: two varints, six doubles, a varint, an int and a
		// boolean.
		return new QuickGiftPayload(buffer.readVarInt(), buffer.readVarInt(),
				new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
				new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readVarInt(),
				buffer.readInt(), buffer.readBoolean());
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(entityId);
		buffer.writeVarInt(index);
		buffer.writeDouble(from.x);
		buffer.writeDouble(from.y);
		buffer.writeDouble(from.z);
		buffer.writeDouble(to.x);
		buffer.writeDouble(to.y);
		buffer.writeDouble(to.z);
		buffer.writeVarInt(flightTicks);
		buffer.writeInt(color);
		buffer.writeBoolean(overdrive);
	}

	public static void handle(QuickGiftPayload payload, IPayloadContext context) {
		// Runs on the main thread; lookup or invocation failures are logged rather than thrown.
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.deathdealing.QuickGiftClient")
						.getMethod("accept", QuickGiftPayload.class).invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
				BleachcraftMod.LOGGER.warn("Failed to deliver a Quick Gift ball", exception);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
