/*
 * Carries a press or release of one basic battle hotbar slot from client to server, plus a cancel
 * flag that only a release can carry. On receipt the handler runs on the main thread and walks an
 * ordered chain of gates, where each empty branch swallows the input. A release is first offered
 * to the Shinigami kido release handler. Anything that survives the gates reaches the Shinigami or
 * Quincy kido dispatchers.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.quincy.QuincyKidoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.quincy.QuincyLichtSchild;
import net.mcreator.bleachcraft.ability.underbelly.UnderbellyLocks;
import net.mcreator.bleachcraft.ability.zombie.ZombieConversion;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BattleHotbarKeyStatePayload(int slot1to9, boolean pressed, boolean cancel) implements CustomPacketPayload {
	/**
	 * Form used for ordinary input; cancel defaults to false.
	 */
	public BattleHotbarKeyStatePayload(int slot1to9, boolean pressed) {
		this(slot1to9, pressed, false);
	}

	/**
	 * Runs on every construction, including decoding, so received values are normalized as well: a
	 * slot that is not a basic slot becomes 1, and a pressed event with cancel set ends up with
	 * cancel false.
	 */
	public BattleHotbarKeyStatePayload {
		slot1to9 = BattleHotbarSlots.isBasicSlot(slot1to9) ? slot1to9 : 1;
		cancel = cancel && !pressed;
	}

	public static final Type<BattleHotbarKeyStatePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "battle_hotbar_key_state"));

	public static final StreamCodec<RegistryFriendlyByteBuf, BattleHotbarKeyStatePayload> STREAM_CODEC = CustomPacketPayload.codec((payload, buffer) -> payload.write(buffer), buffer -> new BattleHotbarKeyStatePayload(buffer));

	public BattleHotbarKeyStatePayload(RegistryFriendlyByteBuf buffer) {
		// Reads in the same order that write emits: slot as a VarInt, then pressed, then cancel.
		this(buffer.readVarInt(), buffer.readBoolean(), buffer.readBoolean());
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

	public static void handle(BattleHotbarKeyStatePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (context.player() instanceof ServerPlayer player) {
				// Zombie-converted players lose their input, except cancel releases, which go on
				// to the checks below.
				if (ZombieConversion.dropsInput(player) && !payload.cancel()) {
				} else if (!payload.pressed() && net.mcreator.bleachcraft.ability.kido.ShinigamiKidoAbilityDispatcher.onClientReleaseHotbarSlot(player, payload.slot1to9(), payload.cancel() || net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService.isActive(player))) {
				} else if (player.getVehicle() instanceof net.mcreator.bleachcraft.entity.SubmarineEntity) {
				} else if (payload.pressed() && net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService.isActive(player)) {
				} else if (payload.pressed() && net.mcreator.bleachcraft.combat.grab.ControlledGrabService.isHeld(player)) {
				} else if (payload.pressed() && UnderbellyLocks.denies(player, payload.slot1to9())) {
				} else if (payload.pressed() && QuincyLichtSchild.denyAbilityUse(player)) {
				} else {
					BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
					// By precedence this reads null || (!BattleMode && pressed): missing variables
					// swallow everything, but battle mode off only blocks presses, so a release
					// still reaches the Quincy release below.
					if (variables == null || !variables.BattleMode && payload.pressed()) {
					} else if (payload.pressed() && !BattleHotbarSlots.isUsableSlot(payload.slot1to9(), variables.Level)) {
					} else if (payload.pressed()) {
						if (net.mcreator.bleachcraft.ability.kido.ShinigamiKidoAbilityDispatcher.onClientPressHotbarSlot(player, payload.slot1to9())) {
						} else {
							QuincyKidoAbilityDispatcher.onClientPressHotbarSlot(player, payload.slot1to9());
						}
					} else QuincyKidoAbilityDispatcher.onClientReleaseHotbarSlot(player, payload.slot1to9());
				}
			}
		});
	}
}
