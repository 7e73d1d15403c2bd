/*
 * Encodes the request's source as an enum ordinal. Both decoding and construction map bad input to
 * INVALID, which the handler drops, so only INVENTORY and PAUSE_MENU reach CharacterFlowService,
 * and only for a server player.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/// Asks the server to open the character flow from the inventory or the pause menu.
public record CharacterFlowOpenRequestPayload(Source source) implements CustomPacketPayload {
	public enum Source {
		/**
		 * INVALID sits at ordinal 0, so reordering these constants changes what each wire value
		 * means.
		 */
		INVALID, INVENTORY, PAUSE_MENU;

		private static Source fromOrdinal(int ordinal) {
			Source[] values = values();
			// Negative or too-large ordinals, e.g. 3 or -1, give INVALID.
			return ordinal >= 0 && ordinal < values.length ? values[ordinal] : INVALID;
		}
	}

	public static final Type<CharacterFlowOpenRequestPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "character_flow_open_request"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CharacterFlowOpenRequestPayload> STREAM_CODEC = CustomPacketPayload.codec(CharacterFlowOpenRequestPayload::write, CharacterFlowOpenRequestPayload::new);

	public CharacterFlowOpenRequestPayload() {
		// The no-argument form defaults to an inventory request.
		this(Source.INVENTORY);
	}

	public CharacterFlowOpenRequestPayload {
		source = source == null ? Source.INVALID : source;
	}

	private CharacterFlowOpenRequestPayload(RegistryFriendlyByteBuf buf) {
		this(Source.fromOrdinal(buf.readVarInt()));
	}

	public static void handle(CharacterFlowOpenRequestPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (!(context.player() instanceof ServerPlayer player))
				return;
			switch (payload.source()) {
				case INVENTORY -> CharacterFlowService.requestOpenFromInventory(player);
				case PAUSE_MENU -> CharacterFlowService.requestOpenFromPauseMenu(player);
				// Invalid requests are ignored without a reply or log entry.
				case INVALID -> {
				}
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buf) {
		// source cannot be null here, since the compact constructor replaced null with INVALID.
		buf.writeVarInt(this.source.ordinal());
	}
}
