/*
 * Carries a Petal Shroud START or COUNTER cue with a position from server to client. The compact
 * constructor clamps kind and replaces a null or non-finite position with Vec3.ZERO. write and the
 * buffer constructor share one field order, and handle passes the decoded record on the main
 * thread to a client class found by name.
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
 * S2C: the Petal Shroud cue. `kind` is START or COUNTER; `at` is the position
 * the cue plays at.
 */
public record SenbonzakuraShroudPayload(int kind, int casterId, int castId, long tick, Vec3 at)
		implements CustomPacketPayload {

	public static final int START = 0, COUNTER = 1;

	public static final CustomPacketPayload.Type<SenbonzakuraShroudPayload> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "senbonzakura_shroud"));
	public static final StreamCodec<RegistryFriendlyByteBuf, SenbonzakuraShroudPayload> STREAM_CODEC = CustomPacketPayload
			.codec((v, buf) -> v.write(buf), SenbonzakuraShroudPayload::new);

	public SenbonzakuraShroudPayload {
		// Any kind above COUNTER becomes COUNTER and any below START becomes START, so writeByte
		// stays in 0..1.
		kind = Math.clamp(kind, START, COUNTER);
		at = at == null || !Double.isFinite(at.x) || !Double.isFinite(at.y)
				|| !Double.isFinite(at.z) ? Vec3.ZERO : at;
	}

	private SenbonzakuraShroudPayload(RegistryFriendlyByteBuf buf) {
		// Reads fields in write's order and re-validates them through the compact constructor.
		this(buf.readByte(), buf.readVarInt(), buf.readInt(), buf.readVarLong(),
				new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));
	}

	public static void handle(SenbonzakuraShroudPayload msg, IPayloadContext context) {
		// A missing client class or accept method, or an exception thrown by accept, is logged,
		// not rethrown.
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.vfx.SenbonzakuraShroudClient")
						.getMethod("accept", SenbonzakuraShroudPayload.class).invoke(null, msg);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					| InvocationTargetException ex) {
				BleachcraftMod.LOGGER.warn("Failed to deliver Petal Shroud cue", ex);
			}
		});
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeByte(kind);
		buf.writeVarInt(casterId);
		buf.writeInt(castId);
		buf.writeVarLong(tick);
		buf.writeDouble(at.x);
		buf.writeDouble(at.y);
		buf.writeDouble(at.z);
	}
}
