/*
 * Sends a start or cancel cue for one caster to the client. start carries the tick, origin and
 * yaw, and cancel zeroes all three, so the client tells the two apart only by kind. Both the
 * factories and the decoder pass through the compact constructor, which clamps and sanitises.
 * handle queues a reflective call to a static accept method on a client class found by name, and
 * logs the failure if that lookup or call throws.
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
 * Client-only cue for the Tensa Zangetsu release.
 */
public record ZangetsuBankaiPayload(
		int kind,
		int casterId,
		long tick,
		Vec3 origin,
		float yaw) implements CustomPacketPayload {

	/**
	 * These kind codes are the only values that survive the constructor's clamp.
	 */
	public static final int START = 0;
	public static final int CANCEL = 1;

	public static final Type<ZangetsuBankaiPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "zangetsu_bankai"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ZangetsuBankaiPayload> STREAM_CODEC =
			CustomPacketPayload.codec(ZangetsuBankaiPayload::write, ZangetsuBankaiPayload::new);

	public ZangetsuBankaiPayload {
		// An out-of-range kind is pulled to the nearest code rather than rejected; for example, -3
		// becomes START and 7 becomes CANCEL.
		kind = Math.clamp(kind, START, CANCEL);
		// If any single component is non-finite, the whole origin is replaced; for example, (4,
		// NaN, 2) becomes (0, 0, 0).
		origin = origin != null && Double.isFinite(origin.x) && Double.isFinite(origin.y) && Double.isFinite(origin.z) ?
				origin : Vec3.ZERO;
		yaw = Float.isFinite(yaw) ? yaw : 0F;
	}

	private ZangetsuBankaiPayload(RegistryFriendlyByteBuf buffer) {
		// The kind arrives as a signed byte widened to int, then passes through the same clamp as
		// locally built payloads.
		this(buffer.readByte(), buffer.readVarInt(), buffer.readVarLong(),
				new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
				buffer.readFloat());
	}

	public static ZangetsuBankaiPayload start(int casterId, long tick, Vec3 origin, float yaw) {
		return new ZangetsuBankaiPayload(START, casterId, tick, origin, yaw);
	}

	public static ZangetsuBankaiPayload cancel(int casterId) {
		return new ZangetsuBankaiPayload(CANCEL, casterId, 0L, Vec3.ZERO, 0F);
	}

	public static void handle(ZangetsuBankaiPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.vfx.zangetsu.ZangetsuBankaiClient")
						.getMethod("accept", ZangetsuBankaiPayload.class).invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					| InvocationTargetException exception) {
				BleachcraftMod.LOGGER.warn("Failed to deliver the Tensa Zangetsu release cue", exception);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		// writeByte keeps only the low 8 bits. That is enough because the clamp leaves kind at 0
		// or 1.
		buffer.writeByte(this.kind);
		buffer.writeVarInt(this.casterId);
		buffer.writeVarLong(this.tick);
		buffer.writeDouble(this.origin.x);
		buffer.writeDouble(this.origin.y);
		buffer.writeDouble(this.origin.z);
		buffer.writeFloat(this.yaw);
	}
}
