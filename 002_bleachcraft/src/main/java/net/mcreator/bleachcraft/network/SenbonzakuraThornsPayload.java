/*
 * Carries a Violent Thorns cue to the client: START, HEADS or END, the caster and cast ids, a tick
 * and up to MAX_DATA doubles. The canonical constructor bounds and sanitizes every field. write
 * emits the data with a length prefix that readData reads back, and handle forwards the payload to
 * a client class on the game thread.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SenbonzakuraThornsPayload(int kind, int casterId, int castId, long tick, double[] data)
		implements CustomPacketPayload {
	public static final int START = 0, HEADS = 1, END = 2;
	public static final Type<SenbonzakuraThornsPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "senbonzakura_thorns"));
	public static final StreamCodec<RegistryFriendlyByteBuf, SenbonzakuraThornsPayload> STREAM_CODEC = CustomPacketPayload.codec(
			SenbonzakuraThornsPayload::write, SenbonzakuraThornsPayload::new);
	private static final int MAX_DATA = 16;

	public SenbonzakuraThornsPayload {
		kind = Math.clamp(kind, START, END);
		// The array is always copied, either truncated or cloned, so later changes to the caller's
		// array do not reach the payload. Twenty values are cut to the first sixteen, and the next
		// line zeroes NaN or infinite entries in the copy.
		data = data == null ? new double[0] : data.length > MAX_DATA ? Arrays.copyOf(data, MAX_DATA) : data.clone();
		for (int i = 0; i < data.length; i++) if (!Double.isFinite(data[i])) data[i] = 0.0;
	}

	private SenbonzakuraThornsPayload(RegistryFriendlyByteBuf b) {
		this(b.readByte(), b.readVarInt(), b.readInt(), b.readVarLong(), readData(b));
	}

	private static double[] readData(RegistryFriendlyByteBuf b) {
		// A count above 16 is capped. A negative count makes the array allocation throw, which
		// fails the decode.
		int n = Math.min(MAX_DATA, b.readVarInt());
		double[] out = new double[n];
		for (int i = 0; i < n; i++) out[i] = b.readDouble();
		return out;
	}

	public static void handle(SenbonzakuraThornsPayload p, IPayloadContext c) {
		c.enqueueWork(() -> {
			try {
				// Reflection keeps the client class out of this class's compile-time references.
				// If accept cannot be found or run, the failure is logged and the cue is dropped.
				Class.forName("net.mcreator.bleachcraft.client.vfx.SenbonzakuraThornsClient").getMethod("accept",
						SenbonzakuraThornsPayload.class).invoke(null, p);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					| InvocationTargetException e) {
				BleachcraftMod.LOGGER.warn("Failed to deliver Violent Thorns cue", e);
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
		b.writeVarInt(data.length);
		for (double v : data) b.writeDouble(v);
	}
}
