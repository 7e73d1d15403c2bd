/*
 * Carries a player's lock-on request from client to server as an action plus a cycle direction.
 * The compact constructor normalizes both: a null action becomes CLEAR and the direction collapses
 * to -1, 0 or 1. On the server, the handler queues work on the main thread and passes both values
 * to LockOnServerState for the sending ServerPlayer. Each field travels as one byte, with the
 * action sent by ordinal.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.combat.lockon.LockOnServerState;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record LockOnTargetC2SPayload(Action action, int cycleDirection) implements CustomPacketPayload {
	public enum Action {
		ACQUIRE,
		CLEAR,
		CYCLE
	}

	public static final Type<LockOnTargetC2SPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "lock_on_target_c2s"));
	public static final StreamCodec<RegistryFriendlyByteBuf, LockOnTargetC2SPayload> STREAM_CODEC = CustomPacketPayload.codec(
			LockOnTargetC2SPayload::write, LockOnTargetC2SPayload::new
	);

	public LockOnTargetC2SPayload {
		action = action == null ? Action.CLEAR : action;
		// Any negative becomes -1 and any positive becomes 1, so 5 turns into 1 and the value
		// always fits the single byte that write emits.
		cycleDirection = cycleDirection < 0 ? -1 : cycleDirection > 0 ? 1 : 0;
	}

	public LockOnTargetC2SPayload(Action action) {
		this(action, 0);
	}

	public LockOnTargetC2SPayload(RegistryFriendlyByteBuf buffer) {
		// Reads follow write's order, and readByte is signed, so a written -1 comes back as -1.
		this(readAction(buffer), buffer.readByte());
	}

	public static void handle(LockOnTargetC2SPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (context.player() instanceof ServerPlayer serverPlayer) {
				LockOnServerState.handleAction(serverPlayer, payload.action(), payload.cycleDirection());
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeByte(this.action.ordinal());
		buffer.writeByte(this.cycleDirection);
	}

	private static Action readAction(RegistryFriendlyByteBuf buffer) {
		int ordinal = buffer.readUnsignedByte();
		Action[] actions = Action.values();
		// An unknown ordinal, such as 200, falls back to CLEAR instead of throwing.
		return ordinal >= 0 && ordinal < actions.length ? actions[ordinal] : Action.CLEAR;
	}
}
