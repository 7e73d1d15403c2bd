/*
 * Carries a Violent Thorns START, HEADS or END cue with up to sixteen kind-specific doubles from
 * server to client. The compact constructor clamps kind, then copies and trims data and zeroes
 * non-finite entries. write sends a length prefix and then the doubles, and readData reads at most
 * MAX_DATA of them. handle forwards the record on the main thread to a client class found by name.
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

/**
 * S2C: the Violent Thorns overlay cue. `kind` is START, HEADS or END; `data`
 * carries the kind-specific doubles.
 */
public record SenbonzakuraThornsPayload(int kind, int casterId, int castId, long tick, double[] data)
		implements CustomPacketPayload {

	public static final int START = 0, HEADS = 1, END = 2;

	public static final CustomPacketPayload.Type<SenbonzakuraThornsPayload> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "senbonzakura_thorns"));
	public static final StreamCodec<RegistryFriendlyByteBuf, SenbonzakuraThornsPayload> STREAM_CODEC = CustomPacketPayload
			.codec((v, buf) -> v.write(buf), SenbonzakuraThornsPayload::new);

	public SenbonzakuraThornsPayload {
		kind = Math.clamp(kind, START, END);
		// Null gives an empty array, a 20-element array keeps its first 16, and a shorter one is
		// cloned, so the caller's array is never shared.
		data = data == null ? new double[0] : data.length > MAX_DATA ? Arrays.copyOf(data, MAX_DATA) : data.clone();
		for (int i = 0; i < data.length; i++) {
			if (!Double.isFinite(data[i]))
				data[i] = 0.0;
		}
	}

	/**
	 * Upper bound on the data doubles, used by both the compact constructor and readData.
	 */
	private static final int MAX_DATA = 16;

	private SenbonzakuraThornsPayload(RegistryFriendlyByteBuf buf) {
		this(buf.readByte(), buf.readVarInt(), buf.readInt(), buf.readVarLong(), readData(buf));
	}

	private static double[] readData(RegistryFriendlyByteBuf buf) {
		// A sent count of 3 reads 3 doubles; a count above 16 reads 16.
		int n = Math.min(MAX_DATA, buf.readVarInt());
		double[] out = new double[n];
		for (int i = 0; i < n; i++)
			out[i] = buf.readDouble();
		return out;
	}

	public static void handle(SenbonzakuraThornsPayload msg, IPayloadContext context) {
		// Errors in finding or running the client's accept method are logged as warnings.
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.vfx.SenbonzakuraThornsClient")
						.getMethod("accept", SenbonzakuraThornsPayload.class).invoke(null, msg);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					| InvocationTargetException ex) {
				BleachcraftMod.LOGGER.warn("Failed to deliver Violent Thorns cue", ex);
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
		buf.writeVarInt(data.length);
		for (double v : data)
			buf.writeDouble(v);
	}
}
