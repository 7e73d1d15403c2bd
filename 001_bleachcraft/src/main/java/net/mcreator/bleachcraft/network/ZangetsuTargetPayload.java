/*
 * Sends a caster id, a clip name, a target id and a world position to the client. The constructor
 * bounds the clip and coordinates before the data is encoded or used. The fields are written and
 * read in one fixed order. handle queues a reflective call to a static accept method on a client
 * class found by name, and logs any lookup or invocation failure.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ZangetsuTargetPayload(int casterId, String clip, int targetId, double x, double y, double z)
		implements CustomPacketPayload {

	public static final Type<ZangetsuTargetPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "zangetsu_target"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ZangetsuTargetPayload> STREAM_CODEC =
			CustomPacketPayload.codec(ZangetsuTargetPayload::write, ZangetsuTargetPayload::new);

	public ZangetsuTargetPayload {
		// A null clip becomes an empty string, and a longer one is cut to its first 64 characters.
		// This matches the 64-character limit used by both writeUtf and readUtf.
		clip = clip == null ? "" : clip.length() > 64 ? clip.substring(0, 64) : clip;
		// Each coordinate is checked on its own, so (NaN, 5, 6) becomes (0, 5, 6).
		x = Double.isFinite(x) ? x : 0.0;
		y = Double.isFinite(y) ? y : 0.0;
		z = Double.isFinite(z) ? z : 0.0;
	}

	/**
	 * The read order mirrors write: varint, string, varint, then three doubles.
	 */
	private ZangetsuTargetPayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readVarInt(), buffer.readUtf(64), buffer.readVarInt(),
				buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
	}

	public static void handle(ZangetsuTargetPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.vfx.zangetsu.ZangetsuMoveTargets")
						.getMethod("accept", ZangetsuTargetPayload.class).invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					| InvocationTargetException exception) {
				BleachcraftMod.LOGGER.warn("Failed to deliver a Zangetsu target", exception);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(this.casterId);
		buffer.writeUtf(this.clip, 64);
		buffer.writeVarInt(this.targetId);
		buffer.writeDouble(this.x);
		buffer.writeDouble(this.y);
		buffer.writeDouble(this.z);
	}
}
