/*
 * Carries a player's maiden-scene action to the server as a kind plus two integers, `value` and
 * `choice`. On the wire the kind's ordinal goes out as one byte, followed by the two varints.
 * Unknown or null kinds always become `LEAVE`. On receipt, `handle` defers to the main thread and
 * forwards the payload to `MaidenMeeting` only when the sender is a server-side player.
 */
package net.mcreator.bleachcraft.story.maiden;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MaidenActionPayload(Kind kind, int value, int choice) implements CustomPacketPayload {

	public enum Kind {
		SCENE_DONE,
		STAT_SHEET_DONE,
		LEAVE,
		TALK
	}

	public static final Type<MaidenActionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "maiden_action"));
	public static final StreamCodec<RegistryFriendlyByteBuf, MaidenActionPayload> STREAM_CODEC = CustomPacketPayload.codec(MaidenActionPayload::write, MaidenActionPayload::new);

	/**
	 * A null kind is replaced here, so `write` can always call `ordinal()` without a null check.
	 */
	public MaidenActionPayload {
		kind = kind == null ? Kind.LEAVE : kind;
	}

	private MaidenActionPayload(RegistryFriendlyByteBuf buf) {
		// The read order must mirror `write` exactly: the kind byte first, then `value`, then
		// `choice`.
		this(kindOf(buf.readByte()), buf.readVarInt(), buf.readVarInt());
	}

	private static Kind kindOf(int ordinal) {
		Kind[] kinds = Kind.values();
		// A byte outside the enum's range, such as 7 or a negative value, decodes as `LEAVE`
		// instead of throwing.
		return ordinal >= 0 && ordinal < kinds.length ? kinds[ordinal] : Kind.LEAVE;
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeByte(kind.ordinal());
		buf.writeVarInt(value);
		buf.writeVarInt(choice);
	}

	public static void handle(MaidenActionPayload payload, IPayloadContext context) {
		// The work runs later on the main thread, so the lambda reads the sender inside the task,
		// not at receipt.
		context.enqueueWork(() -> {
			Player sender = context.player();
			// Any sender that is not a `ServerPlayer`, such as a client-side player, is silently
			// ignored.
			if (sender instanceof ServerPlayer player)
				MaidenMeeting.handle(player, payload);
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

}
