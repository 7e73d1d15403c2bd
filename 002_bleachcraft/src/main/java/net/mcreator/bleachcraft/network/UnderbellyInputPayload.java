/*
 * Carries a key action and the player's view angles from client to server. The compact constructor
 * runs for decoded packets too, so the server always sees a known action, a finite yaw and a pitch
 * inside [-90, 90]; handle then passes the packet on to UnderbellyServer on the main thread.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.ability.underbelly.UnderbellyServer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Key input sent from the client to the server: {@code RELEASE} or
 * {@code CANCEL}, with the player's view angles.
 */
public record UnderbellyInputPayload(Action action, float yaw, float pitch) implements CustomPacketPayload {

	public enum Action {
		RELEASE,
		CANCEL
	}

	public static final CustomPacketPayload.Type<UnderbellyInputPayload> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "underbelly_input"));

	public static final StreamCodec<RegistryFriendlyByteBuf, UnderbellyInputPayload> STREAM_CODEC = CustomPacketPayload.codec(
			(payload, buffer) -> payload.write(buffer),
			buffer -> new UnderbellyInputPayload(buffer));

	public UnderbellyInputPayload {
		action = action == null ? Action.CANCEL : action;
		yaw = Float.isFinite(yaw) ? yaw : 0f;
		// Pitch is clamped but yaw is only made finite, so a yaw of 370 passes through unchanged
		// while a pitch of 120 becomes 90.
		pitch = Float.isFinite(pitch) ? Math.max(-90f, Math.min(90f, pitch)) : 0f;
	}

	private UnderbellyInputPayload(RegistryFriendlyByteBuf buffer) {
		this(readAction(buffer.readByte()), buffer.readFloat(), buffer.readFloat());
	}

	private static Action readAction(int ordinal) {
		// An unknown ordinal maps to CANCEL, the same fallback as a null action.
		return ordinal >= 0 && ordinal < Action.values().length ? Action.values()[ordinal] : Action.CANCEL;
	}

	public static void handle(UnderbellyInputPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			// Only a server-side player is forwarded; any other context player ends the task.
			if (!(context.player() instanceof ServerPlayer player))
				return;
			UnderbellyServer.onInput(player, payload);
		});
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeByte(action.ordinal());
		buffer.writeFloat(yaw);
		buffer.writeFloat(pitch);
	}
}
