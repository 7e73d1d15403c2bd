/*
 * Carries one bracket-screen button choice from client to server as a single varint ordinal; the
 * handler queues the work onto the main thread and, when the sender is a server player, passes the
 * player and action to Tournament.onBracketAction.
 */
package net.mcreator.bleachcraft.story.arcs.seat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** What the bracket screen's buttons mean: enter the fight, carry on, close. */
public record BracketActionPayload(Action action) implements CustomPacketPayload {

	public enum Action { ACCEPT, CONTINUE, CLOSE }

	public static final Type<BracketActionPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "seat_bracket_action"));
	public static final StreamCodec<RegistryFriendlyByteBuf, BracketActionPayload> STREAM_CODEC = CustomPacketPayload.codec(
			(m, b) -> m.write(b), b -> read(b));

	public BracketActionPayload {
		// A null action becomes CLOSE, so write can always take an ordinal.
		action = action == null ? Action.CLOSE : action;
	}

	private static BracketActionPayload read(RegistryFriendlyByteBuf buf) {
		// floorMod folds any received number into range: with three actions, 5 and -1 both land on
		// index 2, CLOSE, instead of throwing.
		return new BracketActionPayload(Action.values()[Math.floorMod(buf.readVarInt(), Action.values().length)]);
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeVarInt(action.ordinal());
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(BracketActionPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (context.player() instanceof ServerPlayer player)
				Tournament.onBracketAction(player, payload.action());
		});
	}
}
