/*
 * A clientbound command to start or stop the spiritual pressure screen effect. It carries
 * duration, strength, sound flag, look, source entity, an optional source position and a tint. The
 * constructor clamps the ranges, and the codec shifts the source id by one. `handle` calls the
 * client effect class, found by name, on the main thread, using `stop` when the duration is zero
 * and `play` otherwise.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SpiritualPressureEffectPayload(int durationTicks, float strength, boolean playSfx, int look, int sourceEntity,
		boolean hasSourcePosition, double sourceX, double sourceY, double sourceZ, int tint) implements CustomPacketPayload {

	public static final Type<SpiritualPressureEffectPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "spiritual_pressure_effect"));
	public static final StreamCodec<RegistryFriendlyByteBuf, SpiritualPressureEffectPayload> STREAM_CODEC =
			CustomPacketPayload.codec(SpiritualPressureEffectPayload::write, SpiritualPressureEffectPayload::new);

	/**
	 * Negative durations become 0, which the client side treats as a stop. Strength is held to
	 * 0..1 and look to 0..3, so look fits its byte.
	 */
	public SpiritualPressureEffectPayload {
		durationTicks = Math.max(0, durationTicks);
		strength = Math.max(0F, Math.min(strength, 1F));
		look = Math.max(0, Math.min(look, 3));
	}

	public SpiritualPressureEffectPayload(RegistryFriendlyByteBuf buf) {
		// The source id is read with 1 subtracted, which undoes the +1 added in `write`.
		this(buf.readVarInt(), buf.readFloat(), buf.readBoolean(), buf.readByte(), buf.readVarInt() - 1,
				buf.readBoolean(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readInt());
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeVarInt(durationTicks);
		buf.writeFloat(strength);
		buf.writeBoolean(playSfx);
		buf.writeByte(look);
		// The shift lets -1 (no source) travel as a non-negative varint. For example, -1 is
		// written as 0 and read back as -1.
		buf.writeVarInt(sourceEntity + 1);
		buf.writeBoolean(hasSourcePosition);
		buf.writeDouble(sourceX);
		buf.writeDouble(sourceY);
		buf.writeDouble(sourceZ);
		buf.writeInt(tint);
	}

	public static void handle(SpiritualPressureEffectPayload data, IPayloadContext context) {
		context.enqueueWork(() -> applyOnClient(data));
	}

	private static void applyOnClient(SpiritualPressureEffectPayload p) {
		try {
			Class<?> client = Class.forName("net.mcreator.bleachcraft.client.effect.SpiritualPressureEffectClient");
			// A zero duration calls `stop`. Any positive duration calls `play` with every field.
			if (p.durationTicks <= 0) {
				client.getMethod("stop").invoke(null);
			} else {
				// The source coordinates are only used when the flag is set. Otherwise the client
				// receives a null position.
				Vec3 position = p.hasSourcePosition ? new Vec3(p.sourceX, p.sourceY, p.sourceZ) : null;
				client.getMethod("play", int.class, float.class, boolean.class, int.class, int.class, Vec3.class, int.class)
						.invoke(null, p.durationTicks, p.strength, p.playSfx, p.look, p.sourceEntity, position, p.tint);
			}
		} catch (ReflectiveOperationException e) {
			BleachcraftMod.LOGGER.warn("Failed to apply spiritual pressure client effect", e);
		}
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
