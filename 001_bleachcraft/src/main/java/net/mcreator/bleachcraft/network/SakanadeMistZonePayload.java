/*
 * Sends a timed mist zone at a world position to the client, with radius, duration, density and
 * strength. The compact constructor clamps everything except the coordinates on both construction
 * and decode. handle forwards the values on the main thread to addMistZone on a client visual
 * class found by name. SakanadeZoneIndicatorPayload calls the same class.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SakanadeMistZonePayload(
	double x,
	double y,
	double z,
	float radius,
	int durationTicks,
	float density,
	float strength
) implements CustomPacketPayload {
	private static final int MAX_DURATION_TICKS = 600;
	private static final float MAX_RADIUS = 64.0F;

	public static final CustomPacketPayload.Type<SakanadeMistZonePayload> TYPE = new CustomPacketPayload.Type<>(
		Identifier.fromNamespaceAndPath("bleachcraft", "sakanade_mist_zone")
	);
	public static final StreamCodec<RegistryFriendlyByteBuf, SakanadeMistZonePayload> STREAM_CODEC = CustomPacketPayload.codec(
		SakanadeMistZonePayload::write,
		SakanadeMistZonePayload::new
	);

	/**
	 * Radius stays in [0, 64], duration in [0, 600] ticks, and density and strength in [0, 1]. A
	 * radius of 100 arrives as 64. The coordinates are not checked.
	 */
	public SakanadeMistZonePayload {
		radius = Math.max(0.0F, Math.min(MAX_RADIUS, radius));
		durationTicks = Math.max(0, Math.min(MAX_DURATION_TICKS, durationTicks));
		density = clamp01(density);
		strength = clamp01(strength);
	}

	public SakanadeMistZonePayload(RegistryFriendlyByteBuf buffer) {
		// Reads the same order and types write uses: three doubles, the radius float, the var-int
		// duration, then the density and strength floats.
		this(
			buffer.readDouble(),
			buffer.readDouble(),
			buffer.readDouble(),
			buffer.readFloat(),
			buffer.readVarInt(),
			buffer.readFloat(),
			buffer.readFloat()
		);
	}

	public static void handle(SakanadeMistZonePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> applyOnClient(
			payload.x(),
			payload.y(),
			payload.z(),
			payload.radius(),
			payload.durationTicks(),
			payload.density(),
			payload.strength()
		));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeDouble(x);
		buffer.writeDouble(y);
		buffer.writeDouble(z);
		buffer.writeFloat(radius);
		buffer.writeVarInt(durationTicks);
		buffer.writeFloat(density);
		buffer.writeFloat(strength);
	}

	private static void applyOnClient(
		double x,
		double y,
		double z,
		float radius,
		int durationTicks,
		float density,
		float strength
	) {
		try {
			Class<?> client = Class.forName("net.mcreator.bleachcraft.client.effect.SakanadeZoneVisualClient");
			// The parameter types must match addMistZone's signature exactly and in this order, or
			// getMethod throws and the zone is only logged.
			client.getMethod("addMistZone", double.class, double.class, double.class, float.class, int.class, float.class, float.class)
				.invoke(null, x, y, z, radius, durationTicks, density, strength);
		} catch (ReflectiveOperationException e) {
			BleachcraftMod.LOGGER.warn("Failed to apply Sakanade mist zone payload", e);
		}
	}

	/**
	 * Values below 0 become 0 and values above 1 become 1, so 1.5 becomes 1.0.
	 */
	private static float clamp01(float value) {
		return value < 0.0F ? 0.0F : Math.min(value, 1.0F);
	}
}
