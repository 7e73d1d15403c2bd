/*
 * Asks the client to show a zone indicator around an entity, given by its network id, with a
 * radius and a lifetime. The compact constructor clamps all three fields on both construction and
 * decode. handle forwards them on the main thread to showIndicator on the same client visual class
 * that receives mist zones.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SakanadeZoneIndicatorPayload(
	int casterEntityId,
	float radius,
	int durationTicks
) implements CustomPacketPayload {
	private static final int MAX_DURATION_TICKS = 600;
	private static final float MAX_RADIUS = 64.0F;

	public static final CustomPacketPayload.Type<SakanadeZoneIndicatorPayload> TYPE = new CustomPacketPayload.Type<>(
		Identifier.fromNamespaceAndPath("bleachcraft", "sakanade_zone_indicator")
	);
	public static final StreamCodec<RegistryFriendlyByteBuf, SakanadeZoneIndicatorPayload> STREAM_CODEC = CustomPacketPayload.codec(
		SakanadeZoneIndicatorPayload::write,
		SakanadeZoneIndicatorPayload::new
	);

	public SakanadeZoneIndicatorPayload {
		// Ids below -1 are raised to -1, so -7 arrives as -1. Radius stays in [0, 64] and duration
		// in [0, 600] ticks.
		casterEntityId = Math.max(-1, casterEntityId);
		radius = Math.max(0.0F, Math.min(MAX_RADIUS, radius));
		durationTicks = Math.max(0, Math.min(MAX_DURATION_TICKS, durationTicks));
	}

	public SakanadeZoneIndicatorPayload(RegistryFriendlyByteBuf buffer) {
		// The entity id and duration are var-ints and the radius is a float, read in write's
		// order.
		this(buffer.readVarInt(), buffer.readFloat(), buffer.readVarInt());
	}

	public static void handle(SakanadeZoneIndicatorPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> applyOnClient(payload.casterEntityId(), payload.radius(), payload.durationTicks()));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(casterEntityId);
		buffer.writeFloat(radius);
		buffer.writeVarInt(durationTicks);
	}

	private static void applyOnClient(int casterEntityId, float radius, int durationTicks) {
		try {
			// showIndicator must accept (int, float, int). A missing class or method, or an
			// exception it throws, is caught and logged.
			Class<?> client = Class.forName("net.mcreator.bleachcraft.client.effect.SakanadeZoneVisualClient");
			client.getMethod("showIndicator", int.class, float.class, int.class).invoke(null, casterEntityId, radius, durationTicks);
		} catch (ReflectiveOperationException e) {
			BleachcraftMod.LOGGER.warn("Failed to apply Sakanade zone indicator payload", e);
		}
	}
}
