/*
 * Sends a single held flag and, on the receiving side's main thread, passes it to applyHold on a
 * client class looked up by name, so this code has no compile-time reference to that class.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CharacterFlowHoldPayload(boolean held) implements CustomPacketPayload {
	public static final Type<CharacterFlowHoldPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "character_flow_hold"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CharacterFlowHoldPayload> STREAM_CODEC = CustomPacketPayload.codec(CharacterFlowHoldPayload::write, CharacterFlowHoldPayload::new);

	private CharacterFlowHoldPayload(RegistryFriendlyByteBuf buf) {
		this(buf.readBoolean());
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeBoolean(this.held);
	}

	public static void handle(CharacterFlowHoldPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				// applyHold is looked up with the primitive boolean.class, so it must declare a
				// boolean parameter, not Boolean; invoke unboxes the argument.
				Class.forName("net.mcreator.bleachcraft.client.characterflow.CharacterFlowClient")
						.getMethod("applyHold", boolean.class)
						.invoke(null, payload.held());
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
					InvocationTargetException e) {
				// Failures, including exceptions thrown by applyHold, are logged and the task ends
				// normally.
				BleachcraftMod.LOGGER.warn("Failed to apply the character-flow login hold", e);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
