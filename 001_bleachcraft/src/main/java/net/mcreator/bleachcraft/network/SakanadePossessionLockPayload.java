/*
 * Tells the client whether a Sakanade possession lock is on and for how many ticks. The duration
 * is clamped to 0 to 1200 ticks whenever the record is built or decoded, and the flag is sent as
 * is. handle passes both values on the main thread to setLocked on a client class looked up by
 * name.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SakanadePossessionLockPayload(boolean locked, int durationTicks) implements CustomPacketPayload {
	private static final int MAX_DURATION_TICKS = 1200;

	public static final CustomPacketPayload.Type<SakanadePossessionLockPayload> TYPE = new CustomPacketPayload.Type<>(
		Identifier.fromNamespaceAndPath("bleachcraft", "sakanade_possession_lock")
	);
	public static final StreamCodec<RegistryFriendlyByteBuf, SakanadePossessionLockPayload> STREAM_CODEC = CustomPacketPayload.codec(
		SakanadePossessionLockPayload::write,
		SakanadePossessionLockPayload::new
	);

	public SakanadePossessionLockPayload {
		// For example, 2000 becomes 1200 and -1 becomes 0. No rule ties the duration to the locked
		// flag, so an unlock can still carry a duration.
		durationTicks = Math.max(0, Math.min(MAX_DURATION_TICKS, durationTicks));
	}

	public SakanadePossessionLockPayload(RegistryFriendlyByteBuf buffer) {
		// The order must match write: the flag as one boolean, then the duration as a var-int.
		this(buffer.readBoolean(), buffer.readVarInt());
	}

	public static void handle(SakanadePossessionLockPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> applyOnClient(payload.locked(), payload.durationTicks()));
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeBoolean(locked);
		buffer.writeVarInt(durationTicks);
	}

	private static void applyOnClient(boolean locked, int durationTicks) {
		try {
			Class<?> client = Class.forName("net.mcreator.bleachcraft.client.SakanadePossessionClient");
			// Looking the class up by name keeps this class free of a compile-time reference to
			// client code. Failures, including exceptions thrown by setLocked, go to the log
			// below.
			client.getMethod("setLocked", boolean.class, int.class).invoke(null, locked, durationTicks);
		} catch (ReflectiveOperationException e) {
			BleachcraftMod.LOGGER.warn("Failed to apply Sakanade possession lock payload", e);
		}
	}
}
