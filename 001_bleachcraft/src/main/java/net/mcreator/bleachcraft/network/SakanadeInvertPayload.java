/*
 * Tells the client to start or clear a screen inversion effect with a pink tint strength. Duration
 * is clamped to 0 to 600 ticks and strength to [0, 1] on construction and decode. On the main
 * thread, a zero duration calls the client's clear method and any positive one calls beginInvert.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SakanadeInvertPayload(int durationTicks, float pinkStrength) implements CustomPacketPayload {
	private static final int MAX_DURATION_TICKS = 600;

	public static final CustomPacketPayload.Type<SakanadeInvertPayload> TYPE = new CustomPacketPayload.Type<>(
		Identifier.fromNamespaceAndPath("bleachcraft", "sakanade_invert")
	);
	public static final StreamCodec<RegistryFriendlyByteBuf, SakanadeInvertPayload> STREAM_CODEC = CustomPacketPayload.codec(
		SakanadeInvertPayload::write,
		SakanadeInvertPayload::new
	);

	public SakanadeInvertPayload {
		// For example, 900 becomes 600 and -5 becomes 0. A duration of 0 then means clear rather
		// than a zero-length effect.
		durationTicks = Math.max(0, Math.min(MAX_DURATION_TICKS, durationTicks));
		pinkStrength = Math.max(0.0F, Math.min(1.0F, pinkStrength));
	}

	public SakanadeInvertPayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readVarInt(), buffer.readFloat());
	}

	public static void handle(SakanadeInvertPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> applyOnClient(payload.durationTicks(), payload.pinkStrength()));
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(durationTicks);
		buffer.writeFloat(pinkStrength);
	}

	private static void applyOnClient(int durationTicks, float pinkStrength) {
		try {
			Class<?> client = Class.forName("net.mcreator.bleachcraft.client.effect.SakanadeInversionEffectClient");
			// Only the clamped duration picks the branch, and pinkStrength is not used when
			// clearing.
			if (durationTicks <= 0) {
				client.getMethod("clear").invoke(null);
			} else {
				client.getMethod("beginInvert", int.class, float.class).invoke(null, durationTicks, pinkStrength);
			}
		} catch (ReflectiveOperationException e) {
			// A missing class or method, or an exception either method throws, is logged rather
			// than thrown.
			BleachcraftMod.LOGGER.warn("Failed to apply Sakanade inversion effect", e);
		}
	}
}
