/*
 * Reports a battle hotbar key going down or up, with an optional cancel flag, from client to
 * server, where it is routed to the Shinigami and Quincy kido dispatchers. A release reaches the
 * Shinigami release handler before any gating, while a press must first pass the vehicle, sheathe,
 * grab, Licht Schild and battle-mode checks.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.kido.ShinigamiKidoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.quincy.QuincyKidoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.quincy.QuincyLichtSchild;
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

public record BattleHotbarKeyStatePayload(int slot1to9, boolean pressed, boolean cancel) implements CustomPacketPayload {
	public static final Type<BattleHotbarKeyStatePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "battle_hotbar_key_state"));

	public static final StreamCodec<RegistryFriendlyByteBuf, BattleHotbarKeyStatePayload> STREAM_CODEC =
			CustomPacketPayload.codec(BattleHotbarKeyStatePayload::write, BattleHotbarKeyStatePayload::new);

	/**
	 * Two-argument form for callers that never send a cancel.
	 */
	public BattleHotbarKeyStatePayload(int slot1to9, boolean pressed) {
		this(slot1to9, pressed, false);
	}

	/**
	 * A slot failing isBasicSlot becomes 1, and cancel survives only on a release: (s, true, true)
	 * becomes (s, true, false).
	 */
	public BattleHotbarKeyStatePayload {
		slot1to9 = BattleHotbarSlots.isBasicSlot(slot1to9) ? slot1to9 : 1;
		cancel = cancel && !pressed;
	}

	public BattleHotbarKeyStatePayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readVarInt(), buffer.readBoolean(), buffer.readBoolean());
	}

	public static void handle(BattleHotbarKeyStatePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			Player contextPlayer = context.player();
			if (!(contextPlayer instanceof ServerPlayer player))
				return;
			if (!payload.pressed()) {
				// The Shinigami release handler is told to cancel when either the flag is set or a
				// sheathe transition is active. If it reports the release as handled, no other
				// dispatcher sees it.
				if (ShinigamiKidoAbilityDispatcher.onClientReleaseHotbarSlot(player, payload.slot1to9(), payload.cancel() || WeaponSheatheTransitionService.isActive(player)))
					return;
			}
			if (player.getVehicle() instanceof SubmarineEntity)
				return;
			if (payload.pressed() && WeaponSheatheTransitionService.isActive(player))
				return;
			if (payload.pressed() && ControlledGrabService.isHeld(player))
				return;
			if (payload.pressed() && QuincyLichtSchild.denyAbilityUse(player))
				return;
			BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
			// Battle mode is required only for presses, so a release still passes when BattleMode
			// is off; missing variables stop both presses and releases.
			if (variables == null || !variables.BattleMode && payload.pressed())
				return;
			if (payload.pressed()) {
				// On a press Shinigami kido has priority, and Quincy is tried only when it did not
				// claim the slot.
				if (ShinigamiKidoAbilityDispatcher.onClientPressHotbarSlot(player, payload.slot1to9()))
					return;
				QuincyKidoAbilityDispatcher.onClientPressHotbarSlot(player, payload.slot1to9());
			} else {
				QuincyKidoAbilityDispatcher.onClientReleaseHotbarSlot(player, payload.slot1to9());
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(slot1to9);
		buffer.writeBoolean(pressed);
		buffer.writeBoolean(cancel);
	}
}
