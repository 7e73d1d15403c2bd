/*
 * Carries a client's lock-on request to the server as an action plus a cycle direction. For server
 * players, LockOnServerState handles it on the server thread. Both fields are sanitized in the
 * compact constructor, so encoding and decoding always see a non-null action and a direction of
 * -1, 0 or 1.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.combat.lockon.LockOnServerState;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record LockOnTargetC2SPayload(Action action, int cycleDirection)
    implements CustomPacketPayload {

	/**
	 * Sent by ordinal, so reordering these constants changes which action a given byte means.
	 */
	public enum Action {
		ACQUIRE,
		CLEAR,
		CYCLE
	}

	public static final CustomPacketPayload.Type<LockOnTargetC2SPayload> TYPE =
		new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "lock_on_target_c2s")
		);

	public static final StreamCodec<RegistryFriendlyByteBuf, LockOnTargetC2SPayload> STREAM_CODEC =
		CustomPacketPayload.codec(
			(payload, buffer) -> payload.write(buffer),
			(buffer) -> new LockOnTargetC2SPayload(buffer)
		);

	/**
	 * Example: direction 5 becomes 1 and -3 becomes -1; a null action becomes CLEAR.
	 */
	public LockOnTargetC2SPayload {
		action = action == null ? Action.CLEAR : action;
		cycleDirection = cycleDirection < 0 ? -1 : cycleDirection > 0 ? 1 : 0;
	}

	/**
	 * Direction defaults to 0.
	 */
	public LockOnTargetC2SPayload(Action action) {
		this(action, 0);
	}

	public LockOnTargetC2SPayload(RegistryFriendlyByteBuf buffer) {
		// readByte is signed, so a written -1 reads back as -1.
		this(readAction(buffer), buffer.readByte());
	}

	public static void handle(LockOnTargetC2SPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (context.player() instanceof ServerPlayer player) {
				LockOnServerState.handleAction(player, payload.action(), payload.cycleDirection());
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

	/**
	 * Reads the byte unsigned and maps unknown ordinals to CLEAR instead of throwing.
	 */
	private static Action readAction(RegistryFriendlyByteBuf buffer) {
		int id = buffer.readUnsignedByte();
		Action[] values = Action.values();
		return id >= 0 && id < values.length ? values[id] : Action.CLEAR;
	}
}
