/*
 * Carries a request to use one visible battle hotbar slot from client to server and routes it to
 * the ability system. The handler drops input from zombie-converted players and then calls use,
 * which can also be called directly with a server player. use applies a series of blocking gates
 * and checks battle mode and the player's level against the slot. Special slots go to their own
 * dispatcher, and any other slot is offered to a fixed list of ability dispatchers until one
 * returns true.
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
import net.mcreator.bleachcraft.ability.underbelly.UnderbellyLocks;
import net.mcreator.bleachcraft.ability.zombie.ZombieConversion;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSpecialDispatcher;
import net.mcreator.bleachcraft.quincy.VollstandigTransformationServer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BattleHotbarUseSlotPayload(int slot1to9) implements CustomPacketPayload {
	public static final Type<BattleHotbarUseSlotPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "battle_hotbar_use_slot"));

	public static final StreamCodec<RegistryFriendlyByteBuf, BattleHotbarUseSlotPayload> STREAM_CODEC = CustomPacketPayload.codec((payload, buffer) -> payload.write(buffer), buffer -> new BattleHotbarUseSlotPayload(buffer));

	/**
	 * Any slot that is not visible is replaced by 1, both for decoded packets and for direct
	 * construction.
	 */
	public BattleHotbarUseSlotPayload {
		slot1to9 = BattleHotbarSlots.isVisibleSlot(slot1to9) ? slot1to9 : 1;
	}

	public BattleHotbarUseSlotPayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readVarInt());
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(slot1to9);
	}

	public static void handle(BattleHotbarUseSlotPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (context.player() instanceof ServerPlayer player && !ZombieConversion.dropsInput(player))
				use(player, payload.slot1to9());
		});
	}

	/**
	 * Server-side use of a 1-9 battle hotbar slot; the first dispatcher that claims the slot handles it.
	 */
	public static void use(ServerPlayer player, int slot1to9) {
		// Building a payload reuses the constructor's normalization, so a slot passed straight to
		// use is clamped the same way as one read from the network. For example, a slot that is
		// not visible is treated as slot 1.
		var data = new BattleHotbarUseSlotPayload(slot1to9);
			// Each empty branch silently drops the use: riding a submarine, a running sheathe
			// transition, being held in a grab, an Underbelly lock on this slot, a Licht Schild
			// denial, or an active Vollstandig cutscene.
			if (player.getVehicle() instanceof net.mcreator.bleachcraft.entity.SubmarineEntity) {
			} else if (net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService.isActive(player)) {
			} else if (net.mcreator.bleachcraft.combat.grab.ControlledGrabService.isHeld(player)) {
			} else if (UnderbellyLocks.denies(player, data.slot1to9())) {
			} else if (QuincyLichtSchild.denyAbilityUse(player)) {
			} else if (VollstandigTransformationServer.isVollstandigCutsceneActive(player)) {
			} else {
				var _pv = BleachcraftModVariables.get(player);
				// Missing variables or battle mode switched off end the request without any
				// message.
				if (_pv != null && _pv.BattleMode) {
					if (!BattleHotbarSlots.isUsableSlot(data.slot1to9(), _pv.Level)) {
						// The second argument true shows the text on the action bar rather than in
						// chat.
						player.sendSystemMessage(Component.literal("Slot " + data.slot1to9() + " unlocks at level " + BattleHotbarSlots.requiredLevel(data.slot1to9()) + "."), true);
					} else if (BattleHotbarSlots.isSpecialSlot(data.slot1to9())) {
						// Special slots are decided here, before any ability dispatcher, and the
						// chain below is not consulted for them.
						BattleHotbarSpecialDispatcher.onClientUseSpecialSlot(player);
					} else if (LostSoulAbilityDispatcher.onClientUseHotbarSlot(player, data.slot1to9())) {
					} else if (AdjuchasEvolutionAbilityDispatcher.onClientUseHotbarSlot(player, data.slot1to9())) {
					} else if (VastoEvolutionAbilityDispatcher.onClientUseHotbarSlot(player, data.slot1to9())) {
					} else if (DemiHollowAbilityDispatcher.onClientUseHotbarSlot(player, data.slot1to9())) {
					} else if (BeastHollowSignatureAbilityDispatcher.onClientUseHotbarSlot(player, data.slot1to9())) {
					} else if (MenosEvolutionAbilityDispatcher.onClientUseHotbarSlot(player, data.slot1to9())) {
					} else if (KendoAbilityDispatcher.onClientUseHotbarSlot(player, data.slot1to9())) {
					} else if (ShinigamiKidoAbilityDispatcher.onClientUseHotbarSlot(player, data.slot1to9())) {
					} else if (ArrancarKendoAbilityDispatcher.onClientUseHotbarSlot(player, data.slot1to9())) {
					} else if (ArrancarReleaseAbilityDispatcher.onClientUseHotbarSlot(player, data.slot1to9())) {
					} else if (CeroAbilityDispatcher.onClientUseHotbarSlot(player, data.slot1to9())) {
					} else if (ArrancarKidoAbilityDispatcher.onClientUseHotbarSlot(player, data.slot1to9())) {
					} else if (QuincyKidoAbilityDispatcher.onClientUseHotbarSlot(player, data.slot1to9())) {
					} else
						player.sendSystemMessage(Component.literal("Battle slot " + data.slot1to9() + " is waiting on ability ports."), true);
				}
			}
	}
}
