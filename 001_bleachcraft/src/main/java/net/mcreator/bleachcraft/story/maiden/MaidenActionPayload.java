/*
 * Carries a player's reply in a maiden meeting from client to server as a kind plus two integers.
 * The codec writes the kind's ordinal as a byte, then both integers as var-ints, and reads them
 * back in that order. The handler defers to the main thread and passes the payload to
 * MaidenMeeting.handle only when the sender is a ServerPlayer.
 */
package net.mcreator.bleachcraft.story.maiden;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The maiden meeting's client-to-server traffic: a finished scene ({@link Kind#SCENE_DONE}), a finished
 * stat sheet ({@link Kind#STAT_SHEET_DONE}), or {@link Kind#LEAVE}. Handled by {@link MaidenMeeting}.
 */
public record MaidenActionPayload(Kind kind, int value, int choice) implements CustomPacketPayload {
	public enum Kind { SCENE_DONE, STAT_SHEET_DONE, LEAVE }

	public static final CustomPacketPayload.Type<MaidenActionPayload> TYPE =
			new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "maiden_action"));
	public static final StreamCodec<RegistryFriendlyByteBuf, MaidenActionPayload> STREAM_CODEC =
			CustomPacketPayload.codec(MaidenActionPayload::write, MaidenActionPayload::new);

	public MaidenActionPayload {
		kind = kind == null ? Kind.LEAVE : kind;
	}

	private MaidenActionPayload(RegistryFriendlyByteBuf buf) {
		this(kindOf(buf.readByte()), buf.readVarInt(), buf.readVarInt());
	}

	private static Kind kindOf(int ordinal) {
		Kind[] values = Kind.values();
		// A byte outside the enum, such as 5 with three kinds, decodes as LEAVE instead of
		// throwing.
		return ordinal >= 0 && ordinal < values.length ? values[ordinal] : Kind.LEAVE;
	}

	private void write(RegistryFriendlyByteBuf buf) {
		// Must write in the same order the buffer constructor reads, or every field after it
		// shifts.
		buf.writeByte(this.kind.ordinal());
		buf.writeVarInt(this.value);
		buf.writeVarInt(this.choice);
	}

	public static void handle(MaidenActionPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (context.player() instanceof ServerPlayer player) {
				MaidenMeeting.handle(player, payload);
			}
		});
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
