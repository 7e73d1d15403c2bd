/*
 * Tells the receiving side that a caster started or cancelled a release. It carries the caster's
 * entity id, the release name, a tick, a world origin and a yaw. start and cancel build the two
 * kinds, and the compact constructor sanitises values on both construction and decode. handle
 * passes the whole record to a client class, found by name, on the main thread.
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

public record ResurreccionReleasePayload(int kind, int casterId, String release, long tick, Vec3 origin, float yaw) implements CustomPacketPayload {
	public static final int START = 0;
	public static final int CANCEL = 1;

	public static final CustomPacketPayload.Type<ResurreccionReleasePayload> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "resurreccion_release"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ResurreccionReleasePayload> STREAM_CODEC = CustomPacketPayload.codec(ResurreccionReleasePayload::write, ResurreccionReleasePayload::new);

	public ResurreccionReleasePayload {
		// Any kind outside START..CANCEL is clamped, so 5 arrives as CANCEL and -3 as START.
		kind = Math.clamp(kind, START, CANCEL);
		release = release == null ? "" : release;
		// A null origin, or one with any NaN or infinite coordinate, becomes Vec3.ZERO. A
		// non-finite yaw becomes 0.
		origin = origin != null && Double.isFinite(origin.x) && Double.isFinite(origin.y) && Double.isFinite(origin.z) ? origin : Vec3.ZERO;
		yaw = Float.isFinite(yaw) ? yaw : 0F;
	}

	private ResurreccionReleasePayload(RegistryFriendlyByteBuf buffer) {
		// Reads in write's order: kind as a signed byte, the caster id, a release name of at most
		// 32 characters, the tick as a var-long, three origin doubles, then yaw.
		this(buffer.readByte(), buffer.readVarInt(), buffer.readUtf(32), buffer.readVarLong(), new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readFloat());
	}

	public static ResurreccionReleasePayload start(int casterId, String release, long tick, Vec3 origin, float yaw) {
		return new ResurreccionReleasePayload(START, casterId, release, tick, origin, yaw);
	}

	/**
	 * A cancel needs only the caster and the release, so tick, origin and yaw are zeroed.
	 */
	public static ResurreccionReleasePayload cancel(int casterId, String release) {
		return new ResurreccionReleasePayload(CANCEL, casterId, release, 0L, Vec3.ZERO, 0F);
	}

	public static void handle(ResurreccionReleasePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				// The record itself is passed to accept, so that client method's single parameter
				// must be this record type.
				Class.forName("net.mcreator.bleachcraft.client.arrancar.ResurreccionReleaseClient")
						.getMethod("accept", ResurreccionReleasePayload.class)
						.invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
				// Reflection failures, including an exception thrown by accept, are logged and the
				// cue is dropped.
				BleachcraftMod.LOGGER.warn("Failed to deliver the Resurreccion release cue", exception);
			}
		});
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeByte(kind);
		buffer.writeVarInt(casterId);
		buffer.writeUtf(release, 32);
		buffer.writeVarLong(tick);
		buffer.writeDouble(origin.x);
		buffer.writeDouble(origin.y);
		buffer.writeDouble(origin.z);
		buffer.writeFloat(yaw);
	}
}
