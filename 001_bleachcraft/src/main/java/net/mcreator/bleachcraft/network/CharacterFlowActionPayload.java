/*
 * Carries one step of the character flow (session nonce, sequence number, action, slot, a short
 * text value and a confirmation token) and, for a server player, passes it unchanged to
 * CharacterFlowService on the main thread.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CharacterFlowActionPayload(long sessionNonce, int actionSequence, Action action, int slotIndex, String value, long confirmationToken) implements CustomPacketPayload {
	public static final int MAX_VALUE_LENGTH = 32;
	public static final Type<CharacterFlowActionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "character_flow_action"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CharacterFlowActionPayload> STREAM_CODEC = CustomPacketPayload.codec(CharacterFlowActionPayload::write, CharacterFlowActionPayload::new);

	public CharacterFlowActionPayload {
		// Only null is replaced, so write never receives a null string.
		value = value == null ? "" : value;
	}

	public CharacterFlowActionPayload(RegistryFriendlyByteBuf buf) {
		// Fields decode in write's order; an unknown ordinal becomes a null action, so the service
		// receives null for it.
		this(buf.readLong(), buf.readVarInt(), Action.fromOrdinal(buf.readVarInt()), buf.readVarInt(),
				buf.readUtf(MAX_VALUE_LENGTH), buf.readLong());
	}

	public static void handle(CharacterFlowActionPayload message, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (context.player() instanceof ServerPlayer player)
				CharacterFlowService.handle(player, message);
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeLong(this.sessionNonce);
		buf.writeVarInt(this.actionSequence);
		// A null action is sent as -1, which fromOrdinal maps back to null, so null survives the
		// round trip.
		buf.writeVarInt(this.action == null ? -1 : this.action.ordinal());
		buf.writeVarInt(this.slotIndex);
		// The value is sent with a 32-character cap, the same limit readUtf applies on the other
		// side.
		buf.writeUtf(this.value, MAX_VALUE_LENGTH);
		buf.writeLong(this.confirmationToken);
	}

	public enum Action {
		CREATE,
		SELECT,
		DELETE,
		SUBMIT_NAME,
		SELECT_RACE,
		FINISH_CREATION,
		BACK_TO_SLOTS,
		CLOSE_SELECTOR,
		CHOOSE_TUTORIAL;

		public static Action fromOrdinal(int index) {
			Action[] actions = values();
			// Any index outside 0..8 yields null rather than a default action.
			return index >= 0 && index < actions.length ? actions[index] : null;
		}
	}
}
