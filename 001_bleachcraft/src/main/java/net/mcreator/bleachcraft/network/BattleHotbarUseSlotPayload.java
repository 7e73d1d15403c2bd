/*
 * Asks the server to use one visible battle hotbar slot, then tries each ability dispatcher in a
 * fixed order until one claims it. Before dispatch the player must be a ServerPlayer, not riding a
 * submarine, not mid sheathe transition, not held by a controlled grab, not denied by Licht
 * Schild, not in a Vollstandig cutscene, and in battle mode. Special slots skip the dispatcher
 * chain entirely. If no dispatcher returns true, the player gets an action bar message naming the
 * slot.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarKendoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarKidoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarReleaseAbilityDispatcher;
import net.mcreator.bleachcraft.ability.cero.CeroAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hollow.AdjuchasEvolutionAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hollow.BeastHollowSignatureAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hollow.DemiHollowAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hollow.LostSoulAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hollow.MenosEvolutionAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hollow.VastoEvolutionAbilityDispatcher;
import net.mcreator.bleachcraft.ability.kendo.KendoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.kido.ShinigamiKidoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.quincy.QuincyKidoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.quincy.QuincyLichtSchild;
import net.mcreator.bleachcraft.combat.grab.ControlledGrabService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSpecialDispatcher;
import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.mcreator.bleachcraft.quincy.VollstandigTransformationServer;
import net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BattleHotbarUseSlotPayload(int slot1to9) implements CustomPacketPayload {
	public static final Type<BattleHotbarUseSlotPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "battle_hotbar_use_slot"));

	public static final StreamCodec<RegistryFriendlyByteBuf, BattleHotbarUseSlotPayload> STREAM_CODEC =
			CustomPacketPayload.codec(BattleHotbarUseSlotPayload::write, BattleHotbarUseSlotPayload::new);

	/**
	 * Any slot failing isVisibleSlot, whether from a constructor call or the wire, is replaced
	 * with 1, so a bad value triggers slot 1 instead of being rejected.
	 */
	public BattleHotbarUseSlotPayload {
		slot1to9 = BattleHotbarSlots.isVisibleSlot(slot1to9) ? slot1to9 : 1;
	}

	public BattleHotbarUseSlotPayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readVarInt());
	}

	/**
	 * Runs on the main thread. Each gate below returns without a message, so a blocked use gives
	 * the player no feedback.
	 */
	public static void handle(BattleHotbarUseSlotPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			Player contextPlayer = context.player();
			if (!(contextPlayer instanceof ServerPlayer player))
				return;
			if (player.getVehicle() instanceof SubmarineEntity)
				return;
			if (WeaponSheatheTransitionService.isActive(player))
				return;
			if (ControlledGrabService.isHeld(player))
				return;
			if (QuincyLichtSchild.denyAbilityUse(player))
				return;
			if (VollstandigTransformationServer.isVollstandigCutsceneActive(player))
				return;
			// Missing player variables are treated the same as battle mode being off.
			BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
			if (variables == null || !variables.BattleMode)
				return;
			// Special slots are handled before the chain, so no ability dispatcher ever receives
			// one.
			if (BattleHotbarSlots.isSpecialSlot(payload.slot1to9())) {
				BattleHotbarSpecialDispatcher.onClientUseSpecialSlot(player);
				return;
			}
			// The first dispatcher to return true ends the chain, so a slot claimed by two
			// dispatchers goes to the earlier one; moving a line changes which ability wins.
			if (LostSoulAbilityDispatcher.onClientUseHotbarSlot(player, payload.slot1to9()))
				return;
			if (AdjuchasEvolutionAbilityDispatcher.onClientUseHotbarSlot(player, payload.slot1to9()))
				return;
			if (VastoEvolutionAbilityDispatcher.onClientUseHotbarSlot(player, payload.slot1to9()))
				return;
			if (DemiHollowAbilityDispatcher.onClientUseHotbarSlot(player, payload.slot1to9()))
				return;
			if (BeastHollowSignatureAbilityDispatcher.onClientUseHotbarSlot(player, payload.slot1to9()))
				return;
			if (MenosEvolutionAbilityDispatcher.onClientUseHotbarSlot(player, payload.slot1to9()))
				return;
			if (KendoAbilityDispatcher.onClientUseHotbarSlot(player, payload.slot1to9()))
				return;
			if (ShinigamiKidoAbilityDispatcher.onClientUseHotbarSlot(player, payload.slot1to9()))
				return;
			if (ArrancarKendoAbilityDispatcher.onClientUseHotbarSlot(player, payload.slot1to9()))
				return;
			if (ArrancarReleaseAbilityDispatcher.onClientUseHotbarSlot(player, payload.slot1to9()))
				return;
			if (CeroAbilityDispatcher.onClientUseHotbarSlot(player, payload.slot1to9()))
				return;
			if (ArrancarKidoAbilityDispatcher.onClientUseHotbarSlot(player, payload.slot1to9()))
				return;
			if (QuincyKidoAbilityDispatcher.onClientUseHotbarSlot(player, payload.slot1to9()))
				return;
			// Reached only when every dispatcher declined. The true flag shows the text in the
			// action bar rather than in chat.
			player.sendSystemMessage(Component.literal("Battle slot " + payload.slot1to9() + " is waiting on ability ports."), true);
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * The slot is the only field written; the buffer constructor reads it back and runs the
	 * visible-slot check again.
	 */
	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(slot1to9);
	}
}
