/*
 * Sends one party action and a target player id from client to server, encoded as a single byte
 * for the action ordinal followed by the UUID. Decoding never fails on the action byte, and
 * handling runs on the server thread and reaches PartyService only for server players.
 */
package net.mcreator.bleachcraft.party;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client to server: one party action, handed to {@link PartyService} on the server thread. */
public record PartyActionPayload (Action action, UUID target) implements CustomPacketPayload {

	public enum Action {OPEN, CLOSE, INVITE, ACCEPT, DECLINE, LEAVE, KICK, PROMOTE, DISBAND, FF_ON, FF_OFF}

	// cached for ordinal lookup when decoding
	private static final Action[]ACTIONS = Action.values();

	public static final Type<PartyActionPayload>TYPE = new Type<>(
		Identifier.fromNamespaceAndPath("bleachcraft", "party/action")
	);

	public static final StreamCodec<RegistryFriendlyByteBuf, PartyActionPayload>STREAM_CODEC = CustomPacketPayload.codec((value, buf) -> value.write(buf), buf -> read(buf));

	public PartyActionPayload {
		// Replacing a null target means write never has to encode null.
		target = target == null ? new UUID(0, 0): target;
	}

	@Override
	public Type<? extends CustomPacketPayload>type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buf) {
		// The action travels as its ordinal, so reordering the Action constants changes what every
		// sent byte means.
		buf.writeByte(action.ordinal());
		UUIDUtil.STREAM_CODEC.encode(buf, target);
	}

	private static PartyActionPayload read(RegistryFriendlyByteBuf buf) {
		int idx = buf.readByte();
		// Any index outside the enum, including a negative one from the signed byte read, becomes
		// OPEN instead of throwing.
		Action a = idx >= 0 && idx < ACTIONS.length ? ACTIONS[idx]: Action.OPEN;
		return new PartyActionPayload(a, UUIDUtil.STREAM_CODEC.decode(buf));
	}

	public static void handle(PartyActionPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			Player contextPlayer = context.player();
			// The queued action is dropped when the context player is not a ServerPlayer.
			if(contextPlayer instanceof ServerPlayer player) {
				PartyService.act(player, payload.action(), payload.target());
			}
		});
	}
}
