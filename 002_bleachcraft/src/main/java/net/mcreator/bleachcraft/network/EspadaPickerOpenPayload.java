/*
 * Tells the client to open the Espada picker and carries the player's current Espada number. The
 * compact constructor turns anything outside 1..10 into 0, whether the payload is built or
 * decoded. handle then passes the payload to the client picker class by reflection on the main
 * thread.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: open the Espada picker. {@code current} is the current number (1..10), or 0 if
 * there is none.
 */
public record EspadaPickerOpenPayload(int current) implements CustomPacketPayload {
	public static final Type<EspadaPickerOpenPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "espada_picker_open"));
	public static final StreamCodec<RegistryFriendlyByteBuf, EspadaPickerOpenPayload> STREAM_CODEC = CustomPacketPayload
			.codec(EspadaPickerOpenPayload::write, EspadaPickerOpenPayload::new);

	public EspadaPickerOpenPayload {
		// 0 stands for no current number, so both 12 and -3 become 0.
		current = current >= 1
				&& current <= 10 ? current : 0;
	}

	private EspadaPickerOpenPayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readVarInt());
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(current);
	}

	public static void handle(EspadaPickerOpenPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				// accept is looked up by this payload type as its single parameter. If the class
				// or method is missing, or accept throws, a warning is logged and nothing opens.
				Class.forName("net.mcreator.bleachcraft.client.espada.EspadaPickerClient")
						.getMethod("accept", EspadaPickerOpenPayload.class).invoke(null, payload);
			} catch (ReflectiveOperationException exception) {
				BleachcraftMod.LOGGER.warn("Failed to open the Espada picker", exception);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
