/*
 * Carries a Petal Shroud cue to the client: START or COUNTER, the caster and cast ids, a tick and
 * a position. The canonical constructor normalizes the fields. write and the buffer constructor
 * mirror each other through STREAM_CODEC, and handle passes the decoded payload to a client class
 * on the game thread.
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

public record SenbonzakuraShroudPayload(int kind, int casterId, int castId, long tick, Vec3 at)
		implements CustomPacketPayload {
	public static final int START = 0;
	public static final int COUNTER = 1;
	public static final Type<SenbonzakuraShroudPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "senbonzakura_shroud"));
	public static final StreamCodec<RegistryFriendlyByteBuf, SenbonzakuraShroudPayload> STREAM_CODEC = CustomPacketPayload.codec(
			SenbonzakuraShroudPayload::write, SenbonzakuraShroudPayload::new);

	public SenbonzakuraShroudPayload {
		// A kind outside the range snaps to the nearer end, so a wire byte of 5 becomes COUNTER
		// and -3 becomes START.
		kind = Math.clamp(kind, START, COUNTER);
		// A null or non-finite coordinate becomes the origin, so write never sends NaN or
		// infinity.
		at = at == null || !Double.isFinite(at.x) || !Double.isFinite(at.y) || !Double.isFinite(at.z) ? Vec3.ZERO : at;
	}

	private SenbonzakuraShroudPayload(RegistryFriendlyByteBuf b) {
		this(b.readByte(), b.readVarInt(), b.readInt(), b.readVarLong(),
				new Vec3(b.readDouble(), b.readDouble(), b.readDouble()));
	}

	public static void handle(SenbonzakuraShroudPayload p, IPayloadContext c) {
		c.enqueueWork(() -> {
			try {
				// The client class is found by name, so this class holds no compile-time link to
				// it. A missing class or method, or an exception inside accept, is only logged.
				Class.forName("net.mcreator.bleachcraft.client.vfx.SenbonzakuraShroudClient").getMethod("accept",
						SenbonzakuraShroudPayload.class).invoke(null, p);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					| InvocationTargetException e) {
				BleachcraftMod.LOGGER.warn("Failed to deliver Petal Shroud cue", e);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf b) {
		b.writeByte(kind);
		b.writeVarInt(casterId);
		b.writeInt(castId);
		b.writeVarLong(tick);
		b.writeDouble(at.x);
		b.writeDouble(at.y);
		b.writeDouble(at.z);
	}
}
