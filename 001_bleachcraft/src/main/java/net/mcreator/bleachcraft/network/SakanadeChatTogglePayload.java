/*
 * A request with no data that flips the sending player's Sakanade reversed-chat setting. handle
 * runs on the main thread. It ignores senders that are not server players or do not have Sakanade
 * released, and it stores the setting in the player's persistent data.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.ability.sakanade.SakanadeInvertedWorld;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SakanadeChatTogglePayload() implements CustomPacketPayload {

	public static final CustomPacketPayload.Type<SakanadeChatTogglePayload> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "sakanade_chat_toggle")
	);

	public static final StreamCodec<RegistryFriendlyByteBuf, SakanadeChatTogglePayload> STREAM_CODEC = CustomPacketPayload.codec(
			SakanadeChatTogglePayload::write,
			SakanadeChatTogglePayload::new
	);

	/**
	 * Nothing is on the wire, so decoding consumes no bytes and write below is empty.
	 */
	public SakanadeChatTogglePayload(RegistryFriendlyByteBuf buffer) {
		this();
	}

	public static void handle(SakanadeChatTogglePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (!(context.player() instanceof ServerPlayer player) || !SakanadeInvertedWorld.isSakanadeReleased(player)) {
				return;
			}

			// A missing key reads as false. The first toggle stores true and reports disabled, and
			// the next stores false and reports enabled.
			boolean disabled = !player.getPersistentData().getBooleanOr("bc_sakanade_reverse_chat_disabled", false);
			player.getPersistentData().putBoolean("bc_sakanade_reverse_chat_disabled", disabled);
			// The true argument shows the message as an overlay above the hotbar rather than in
			// chat.
			player.sendSystemMessage(Component.literal("Sakanade reversed chat " + (disabled ? "disabled" : "enabled")), true);
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
	}
}
