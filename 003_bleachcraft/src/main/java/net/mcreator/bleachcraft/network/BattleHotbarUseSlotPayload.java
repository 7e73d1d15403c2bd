/*
 * Client-to-server request to use one battle hotbar slot, plus the server logic that serves it.
 * The compact constructor replaces any slot that BattleHotbarSlots does not accept as visible with
 * slot 1, both when decoding and when use wraps a raw number. handle moves the work to the main
 * thread and calls use. use runs a series of guards, routes special slots to their own handler,
 * then offers the slot to a fixed chain of ability dispatchers and stops at the first one that
 * claims it.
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
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BattleHotbarUseSlotPayload(int slot1to9) implements CustomPacketPayload {
    public static final Type<BattleHotbarUseSlotPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "battle_hotbar_use_slot"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BattleHotbarUseSlotPayload> STREAM_CODEC =
            CustomPacketPayload.codec(BattleHotbarUseSlotPayload::write, BattleHotbarUseSlotPayload::new);

    public BattleHotbarUseSlotPayload {
        // A slot out of range becomes slot 1 instead of being rejected, so a bad value still acts
        // on slot 1.
        slot1to9 = BattleHotbarSlots.isVisibleSlot(slot1to9) ? slot1to9 : 1;
    }

    public BattleHotbarUseSlotPayload(RegistryFriendlyByteBuf buf) {
        // Reads the VarInt that write emits, then passes it through the sanitizing constructor.
        this(buf.readVarInt());
    }

    public static void handle(BattleHotbarUseSlotPayload payload, IPayloadContext context) {
        // enqueueWork runs the body on the main server thread, so use can touch player and world
        // state. A context player that is not a ServerPlayer is ignored.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                use(player, payload.slot1to9());
            }
        });
    }

    /**
     * Server-side battle hotbar dispatch: tries each ability dispatcher in turn
     * until one handles the slot.
     */
    public static void use(ServerPlayer player, int slot1to9) {
        // Wrapping the raw argument gives direct server-side callers the same slot sanitizing as
        // network packets. Every later step reads payload.slot1to9(), not the raw parameter.
        BattleHotbarUseSlotPayload payload = new BattleHotbarUseSlotPayload(slot1to9);

        // Riding a submarine: no abilities.
        if (player.getVehicle() instanceof SubmarineEntity) {
            return;
        }

        // Sheathing a weapon: no casting.
        if (WeaponSheatheTransitionService.isActive(player)) {
            return;
        }

        if (ControlledGrabService.isHeld(player)) {
            return;
        }

        // Quincy Lichtschild denies ability use.
        if (QuincyLichtSchild.denyAbilityUse(player)) {
            return;
        }

        // Vollständig cutscene lock-in.
        if (VollstandigTransformationServer.isVollstandigCutsceneActive(player)) {
            return;
        }

        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        // Missing player variables are treated the same as battle mode being off.
        if (vars == null || !vars.BattleMode) {
            return;
        }

        // Special slots go only to this handler and never reach the ability chain below.
        if (BattleHotbarSlots.isSpecialSlot(payload.slot1to9())) {
            BattleHotbarSpecialDispatcher.onClientUseSpecialSlot(player);
            return;
        }

        // Each dispatcher returns true when it handled the slot. Order matters: a slot claimed by
        // an earlier dispatcher is never offered to later ones, so moving or inserting a
        // dispatcher changes which one wins a shared slot.
        if (LostSoulAbilityDispatcher.onClientUseHotbarSlot(player, payload.slot1to9())) {
            return;
        }

        if (AdjuchasEvolutionAbilityDispatcher.onClientUseHotbarSlot(player, payload.slot1to9())) {
            return;
        }

        if (VastoEvolutionAbilityDispatcher.onClientUseHotbarSlot(player, payload.slot1to9())) {
            return;
        }

        if (DemiHollowAbilityDispatcher.onClientUseHotbarSlot(player, payload.slot1to9())) {
            return;
        }

        // Beast-evolution signature skills.
        if (BeastHollowSignatureAbilityDispatcher.onClientUseHotbarSlot(player, payload.slot1to9())) {
            return;
        }
        if (MenosEvolutionAbilityDispatcher.onClientUseHotbarSlot(player, payload.slot1to9())) {
            return;
        }

        if (KendoAbilityDispatcher.onClientUseHotbarSlot(player, payload.slot1to9())) {
            return;
        }

        if (ShinigamiKidoAbilityDispatcher.onClientUseHotbarSlot(player, payload.slot1to9())) {
            return;
        }

        if (ArrancarKendoAbilityDispatcher.onClientUseHotbarSlot(player, payload.slot1to9())) {
            return;
        }

        if (ArrancarReleaseAbilityDispatcher.onClientUseHotbarSlot(player, payload.slot1to9())) {
            return;
        }

        if (CeroAbilityDispatcher.onClientUseHotbarSlot(player, payload.slot1to9())) {
            return;
        }

        if (ArrancarKidoAbilityDispatcher.onClientUseHotbarSlot(player, payload.slot1to9())) {
            return;
        }

        if (QuincyKidoAbilityDispatcher.onClientUseHotbarSlot(player, payload.slot1to9())) {
            return;
        }

        // Reached only when no dispatcher claimed the slot. The true flag shows the text on the
        // action bar, not in chat.
        player.sendSystemMessage(Component.literal(
                "Battle slot " + payload.slot1to9() + " is waiting on ability ports."
        ), true);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // Writes the slot as a VarInt, matching the read in the buffer constructor.
        buf.writeVarInt(this.slot1to9);
    }
}
