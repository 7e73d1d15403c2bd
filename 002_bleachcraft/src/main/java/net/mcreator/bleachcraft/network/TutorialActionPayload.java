package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.world.tutorial.TutorialDirector;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> server: the player's part in the tutorial — a scene played to its end, a
 * pick-up, or a continue, with a value. The server handles it in TutorialDirector.
 *
 * <p>{@code choice} carries the selected answer of an interactive beat (0 by default).
 */
public record TutorialActionPayload(Kind kind, int value, int choice) implements CustomPacketPayload {

	// GOTCHA: the wire carries the ordinal, so the declaration order below must stay stable.
	public enum Kind { SCENE_DONE, PICK_UP, CONTINUE }

	/** Constructor for the non-interactive beats — the selected answer defaults to 0. */
	public TutorialActionPayload(Kind kind, int value) {
		// 0 is the selected answer for the non-interactive beats.
		this(kind, value, 0);
	}

	public static final Type<TutorialActionPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "tutorial_action"));

	public static final StreamCodec<RegistryFriendlyByteBuf, TutorialActionPayload> STREAM_CODEC =
			CustomPacketPayload.codec(TutorialActionPayload::write, TutorialActionPayload::new);

	private TutorialActionPayload(RegistryFriendlyByteBuf buf) {
		// Wire order is kind byte, value, choice, matching write.
		this(kindOf(buf.readByte()), buf.readVarInt(), buf.readVarInt());
	}

	public TutorialActionPayload {
		// GOTCHA: same defensive normalization as TutorialCuePayload — the wire type cannot
		// express a null enum.
		kind = kind == null ? Kind.SCENE_DONE : kind;
	}

	// GOTCHA: a byte from outside (patched/hostile client) must degrade to a harmless
	// Kind, not ArrayIndexOutOfBounds in the decoder, which would kill the connection
	// instead of just ignoring the packet.
	private static Kind kindOf(int ordinal) {
		Kind[] kinds = Kind.values();
		// readByte is signed, so a byte of 128 or more arrives negative and also falls back. An
		// unknown kind reaches TutorialDirector as SCENE_DONE.
		return ordinal >= 0 && ordinal < kinds.length ? kinds[ordinal] : Kind.SCENE_DONE;
	}

	private void write(RegistryFriendlyByteBuf buf) {
		// The ordinal travels as one byte, so Kind must stay under 128 constants for kindOf to map
		// it back.
		buf.writeByte(kind.ordinal());
		buf.writeVarInt(value);
		buf.writeVarInt(choice);
	}

	public static void handle(TutorialActionPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			Player entity = context.player();
			if (entity instanceof ServerPlayer player) {
				// Runs on the main thread and only for a ServerPlayer sender.
				TutorialDirector.handle(player, payload);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
