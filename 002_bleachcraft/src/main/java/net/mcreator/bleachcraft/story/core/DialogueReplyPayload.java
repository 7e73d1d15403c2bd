/*
 * Carries a player's dialogue reply (a token and a choice index) from client to server as two
 * VarInts, and registers all three story payloads under one protocol version. On arrival the
 * handler queues its work, then passes the reply to Dialogues only when the sender is a
 * server-side player.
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

/** A player's reply choice (client → server); also registers the story payloads. */
@EventBusSubscriber(modid = "bleachcraft")
public record DialogueReplyPayload(int token, int choice) implements CustomPacketPayload {

	/**
	 * Version string handed to the registrar that every story payload is registered under.
	 */
	static final String PROTOCOL = "2";
	public static final Type<DialogueReplyPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "dialogue_reply"));
	public static final StreamCodec<RegistryFriendlyByteBuf, DialogueReplyPayload> STREAM_CODEC = CustomPacketPayload.codec(DialogueReplyPayload::write, DialogueReplyPayload::new);

	private DialogueReplyPayload(RegistryFriendlyByteBuf buf) {
		// Reads in the same order write() emits: token first, then choice.
		this(buf.readVarInt(), buf.readVarInt());
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeVarInt(this.token);
		buf.writeVarInt(this.choice);
	}

	public static void handle(DialogueReplyPayload payload, IPayloadContext context) {
		// Deferred with enqueueWork so the reply is handled on the game thread rather than the
		// network thread.
		context.enqueueWork(() -> {
			Player sender = context.player();
			// Replies from any sender that is not a ServerPlayer are dropped.
			if (sender instanceof ServerPlayer player)
				Dialogues.reply(player, payload.token(), payload.choice());
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	@SubscribeEvent
	public static void register(RegisterPayloadHandlersEvent event) {
		PayloadRegistrar registrar = event.registrar(PROTOCOL);
		// The state and segment payloads go server to client; only the reply goes client to
		// server.
		registrar.playToClient(StoryStatePayload.TYPE, StoryStatePayload.STREAM_CODEC, StoryStatePayload::handle);
		registrar.playToClient(DialogueSegmentPayload.TYPE, DialogueSegmentPayload.STREAM_CODEC, DialogueSegmentPayload::handle);
		registrar.playToServer(TYPE, STREAM_CODEC, DialogueReplyPayload::handle);
	}
}
