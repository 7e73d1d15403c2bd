/*
 * Server-to-client packet that tells the client to open the Espada picker, carrying the player's
 * current number. On the main thread, handle looks up the client picker class by name and
 * reflectively calls its static accept method with the payload. This class therefore has no
 * compile-time reference to client code.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** S→C: open the Espada picker. {@code current} is the player's current Espada number
 * (1-10), or 0 if none. */
public record EspadaPickerOpenPayload(int current) implements CustomPacketPayload {
	public static final Type<EspadaPickerOpenPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "espada_picker_open"));

	public static final StreamCodec<RegistryFriendlyByteBuf, EspadaPickerOpenPayload> STREAM_CODEC =
			CustomPacketPayload.codec(EspadaPickerOpenPayload::write, EspadaPickerOpenPayload::new);

	public EspadaPickerOpenPayload {
		// Anything outside 1 to 10 maps to 0, the no-Espada value, so the client receives only 0
		// through 10.
		current = current >= 1 && current <= 10 ? current : 0;
	}

	private EspadaPickerOpenPayload(RegistryFriendlyByteBuf buf) {
		this(buf.readVarInt());
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeVarInt(current);
	}

	public static void handle(EspadaPickerOpenPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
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
