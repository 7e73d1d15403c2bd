package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.arrancar.ResurreccionMoveDispatcher;
import net.mcreator.bleachcraft.ability.kendo.KendoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.quincy.QuincyKidoAbilityDispatcher;
import net.mcreator.bleachcraft.combat.grab.ControlledGrabService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Carries only a hotbar staged index; the server resolves the move itself, so the client never
 * names a move directly.
 */
public record BattleStagedMovePayload(int stagedIndex) implements CustomPacketPayload {
	public static final Type<BattleStagedMovePayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "battle_staged_move"));
	public static final StreamCodec<RegistryFriendlyByteBuf, BattleStagedMovePayload> STREAM_CODEC = CustomPacketPayload
			.codec(BattleStagedMovePayload::write, BattleStagedMovePayload::new);

	public BattleStagedMovePayload(RegistryFriendlyByteBuf buffer) {
		// Must read exactly the single varint that write emits, in the same order.
		this(buffer.readVarInt());
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(this.stagedIndex);
	}

	/**
	 * Server-authoritative dispatch of the Battle-Mode staged move on the hotbar. Ignored while
	 * riding a submarine, during a sheathe transition, while held by a grab, or outside battle mode;
	 * otherwise the Kendo, Resurreccion and Quincy/Kido dispatchers are tried in that order.
	 */
	public static void handle(BattleStagedMovePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			Player entity = context.player();
			if (entity instanceof ServerPlayer serverPlayer) {
				// An index with no staged key yields null and the packet is dropped; this also
				// covers negative or out-of-range indices if stagedKey returns null for them.
				String moveId = BattleHotbarSlots.stagedKey(payload.stagedIndex());
				if (moveId == null)
					return;
				// Riding a submarine suppresses staged-move dispatch.
				if (serverPlayer.getVehicle() instanceof SubmarineEntity)
					return;
				// Checks run cheapest-state first and each one returns early; any one of them
				// blocks all three dispatchers.
				if (WeaponSheatheTransitionService.isActive(serverPlayer))
					return;
				// A held player cannot fire staged moves.
				if (ControlledGrabService.isHeld(serverPlayer))
					return;
				BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(serverPlayer);
				// Missing player variables count as not in battle mode.
				if (variables == null || !variables.BattleMode) // legal in Battle Mode only
					return;
				// Kendo slots are handled by the Kendo branch and stop here.
				if (KendoAbilityDispatcher.onStagedMove(serverPlayer, payload.stagedIndex())) {
					return;
				}
				// Arrancar Resurreccion moves.
				if (ResurreccionMoveDispatcher.onStagedMove(serverPlayer, payload.stagedIndex())) {
					return;
				}
				// Everything else falls through to the Quincy/Kido dispatcher.
				QuincyKidoAbilityDispatcher.onStagedMove(serverPlayer, payload.stagedIndex());
			}
		});
	}
}
