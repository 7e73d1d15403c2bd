/*
 * Carries a player's dialogue choice from client to server, and registers the payload set the
 * story system uses. The record travels as two var-ints, token then choice, and is read back in
 * that order. handle passes the decoded pair to Dialogues.reply on the game thread. The static
 * register method puts the story state payload, the dialogue segment payload and this reply
 * payload under one protocol version, so all three share it.
 */
package net.mcreator.bleachcraft.story.core;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * CLIENT → SERVER: the player's choice in an open dialogue, tagged with the dialogue's
 * token.
 */
@EventBusSubscriber(modid = "bleachcraft")
public record DialogueReplyPayload(int token, int choice) implements CustomPacketPayload {

	/** The protocol version the story and dialogue payloads are registered under. */
	static final String PROTOCOL = "1";

	public static final CustomPacketPayload.Type<DialogueReplyPayload> TYPE =
			new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "dialogue_reply"));

	public static final StreamCodec<RegistryFriendlyByteBuf, DialogueReplyPayload> STREAM_CODEC =
			CustomPacketPayload.codec(DialogueReplyPayload::write, DialogueReplyPayload::new);

	/**
	 * Reads the token before the choice, which is the order write uses; swapping either side would
	 * swap the two values.
	 */
	private DialogueReplyPayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readVarInt(), buffer.readVarInt());
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(token);
		buffer.writeVarInt(choice);
	}

	public static void handle(DialogueReplyPayload payload, IPayloadContext context) {
		// Looking up the sender and applying the reply run inside enqueueWork, on the game thread
		// rather than the network thread.
		context.enqueueWork(() -> {
			Player sender = context.player();
			// Only a server-side player is passed on; any other sender is ignored.
			if (sender instanceof ServerPlayer player) {
				Dialogues.reply(player, payload.token(), payload.choice());
			}
		});
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/** Registers the story state, dialogue segment and dialogue reply payloads on one registrar. */
	@SubscribeEvent
	public static void register(RegisterPayloadHandlersEvent event) {
		// The two client-bound payloads use playToClient and the reply uses playToServer, so each
		// is accepted only in its own direction.
		PayloadRegistrar registrar = event.registrar(PROTOCOL);
		registrar.playToClient(
				StoryStatePayload.TYPE,
				StoryStatePayload.STREAM_CODEC,
				(payload, context) -> StoryStatePayload.handle(payload, context)
		);
		registrar.playToClient(
				DialogueSegmentPayload.TYPE,
				DialogueSegmentPayload.STREAM_CODEC,
				(payload, context) -> DialogueSegmentPayload.handle(payload, context)
		);
		registrar.playToServer(
				TYPE,
				STREAM_CODEC,
				(payload, context) -> handle(payload, context)
		);
	}
}
