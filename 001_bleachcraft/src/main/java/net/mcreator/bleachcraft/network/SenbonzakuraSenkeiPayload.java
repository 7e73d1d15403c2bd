/*
 * Carries one Senkei phase cue with up to eight kind-specific doubles from server to client. The
 * compact constructor clamps kind, copies data, trims it to MAX_DATA and zeroes non-finite
 * entries. write sends a length-prefixed array and readData caps the count it reads. handle passes
 * the record on the main thread to a client class found by name.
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
 * S2C: the Senkei cue; `kind` picks the phase ({@link #SENKEI}, {@link #CALL},
 * {@link #IKKA}, {@link #LAUNCH}, {@link #END}, {@link #CONDENSE}) and `data`
 * carries the kind-specific doubles.
 */
public record SenbonzakuraSenkeiPayload(int kind, int castId, long tick, int entityId, double[] data)
		implements CustomPacketPayload {

	/**
	 * The clamp keeps kind in 0..6, so 9 becomes CONDENSE, and 1, which no constant names, passes
	 * unchanged.
	 */
	public static final int SENKEI = 0;
	public static final int CALL = 2;
	public static final int IKKA = 3;
	public static final int LAUNCH = 4;
	public static final int END = 5;
	public static final int CONDENSE = 6;

	public static final CustomPacketPayload.Type<SenbonzakuraSenkeiPayload> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "senbonzakura_senkei"));
	public static final StreamCodec<RegistryFriendlyByteBuf, SenbonzakuraSenkeiPayload> STREAM_CODEC = CustomPacketPayload
			.codec((v, buf) -> v.write(buf), SenbonzakuraSenkeiPayload::new);

	public SenbonzakuraSenkeiPayload {
		kind = Math.clamp(kind, SENKEI, CONDENSE);
		// The array is always copied, so later changes to the caller's array do not reach the
		// record. A 10-element array keeps its first 8, and null becomes empty.
		data = data == null ? new double[0] : data.length > MAX_DATA ? Arrays.copyOf(data, MAX_DATA) : data.clone();
		for (int i = 0; i < data.length; i++) {
			if (!Double.isFinite(data[i]))
				data[i] = 0.0;
		}
	}

	/** Upper bound on the `data` doubles a packet carries. */
	private static final int MAX_DATA = 8;

	private SenbonzakuraSenkeiPayload(RegistryFriendlyByteBuf buf) {
		this(buf.readByte(), buf.readInt(), buf.readVarLong(), buf.readVarInt(),
				readData(buf));
	}

	private static double[] readData(RegistryFriendlyByteBuf buf) {
		// The wire length is capped at MAX_DATA, so a count of 12 allocates and reads 8 doubles.
		int n = Math.min(MAX_DATA, buf.readVarInt());
		double[] out = new double[n];
		for (int i = 0; i < n; i++)
			out[i] = buf.readDouble();
		return out;
	}

	public static void handle(SenbonzakuraSenkeiPayload msg, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.vfx.SenbonzakuraSenkeiClient")
						.getMethod("accept", SenbonzakuraSenkeiPayload.class).invoke(null, msg);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					| InvocationTargetException ex) {
				BleachcraftMod.LOGGER.warn("Failed to deliver Senkei cue", ex);
			}
		});
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeByte(kind);
		buf.writeInt(castId);
		buf.writeVarLong(tick);
		buf.writeVarInt(entityId);
		// The length prefix lets readData size the array, and data.length never exceeds MAX_DATA
		// here.
		buf.writeVarInt(data.length);
		for (double v : data)
			buf.writeDouble(v);
	}
}
