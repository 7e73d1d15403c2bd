/*
 * Binds five rebindable keys, one for each staged-move slot, and turns their presses into
 * staged-move requests. register builds every KeyMapping into KEYS and adds two listeners. The
 * mod-bus registration event hands KEYS to the game, and each client tick drains every key's
 * clicks. A press only counts while the local player is in battle mode, no screen is open and the
 * mouse is grabbed. A counted press updates the HUD animation, the hotbar press state and two rail
 * HUDs, then sends the slot index to the server.
 */
package net.mcreator.bleachcraft.client.hotbar;

import com.mojang.blaze3d.platform.InputConstants;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.client.SakanadeChatToggleClient;
import net.mcreator.bleachcraft.client.hud.BattleHudAnimationState;
import net.mcreator.bleachcraft.client.hud.ExplodeAmmoHud;
import net.mcreator.bleachcraft.client.hud.VisionaryImaginationClientState;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.mcreator.bleachcraft.network.BattleStagedMovePayload;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;

final class BattleStagedMoveClient {
   /**
    * Indexed by slot index and filled only by register, so register must run before key mappings
    * are registered or ticks arrive.
    */
   private static final KeyMapping[] KEYS = new KeyMapping[BattleStagedMoveSlot.values().length];
   /**
    * The context gets a supplier that is true only while a player exists and is in battle mode.
    */
   private static final IKeyConflictContext BATTLE_CONTEXT = new BattleKeyContext(
      () -> {
         Minecraft minecraft = Minecraft.getInstance();
         return minecraft != null && isBattleMode(minecraft.player);
      }
   );

   private BattleStagedMoveClient() {
   }

   static void register(IEventBus modBus, KeyMapping.Category category) {
      for (BattleStagedMoveSlot slot : BattleStagedMoveSlot.values()) {
         KEYS[slot.index()] = new KeyMapping(
            slot.translationKey(),
            BATTLE_CONTEXT,
            InputConstants.Type.KEYSYM,
            defaultKeyCode(slot),
            category
         );
      }

      modBus.addListener(BattleStagedMoveClient::onRegisterKeyMappings);
      NeoForge.EVENT_BUS.addListener(BattleStagedMoveClient::onClientTick);
   }

   /**
    * Before register has run, this falls back to the slot's fixed letter. After that it shows the
    * bound key's display name, which follows rebinding. A null slot gives an empty string.
    */
   static String keyLabel(BattleStagedMoveSlot slot) {
      if (slot == null) {
         return "";
      } else {
         KeyMapping mapping = KEYS[slot.index()];
         return mapping == null ? slot.keyLabel() : mapping.getTranslatedKeyMessage().getString();
      }
   }

   private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
      for (KeyMapping key : KEYS) {
         event.register(key);
      }
   }

   private static void onClientTick(ClientTickEvent.Post event) {
      Minecraft minecraft = Minecraft.getInstance();
      boolean allowInput = minecraft != null
         && minecraft.player != null
         && minecraft.level != null
         && isBattleMode(minecraft.player)
         && minecraft.gui.screen() == null
         && minecraft.mouseHandler.isMouseGrabbed();

      for (BattleStagedMoveSlot slot : BattleStagedMoveSlot.values()) {
         KeyMapping key = KEYS[slot.index()];
         boolean consumed = false;

         // Drains every queued click, even when input is not allowed, so presses made in a menu do
         // not fire later. Several clicks in one tick send one request.
         while (key.consumeClick()) {
            consumed = true;
         }

         // Slot C is skipped while SakanadeChatToggleClient.reservesShiftC reports true.
         if (consumed && allowInput && (slot != BattleStagedMoveSlot.C || !SakanadeChatToggleClient.reservesShiftC(minecraft))) {
            BattleHudAnimationState.triggerElementSlotUse(slot.index());
            BattleHotbarClientState.notePress(BattleHotbarSlots.stagedSlot(slot.index()));
            ExplodeAmmoHud.onRailPress(minecraft.player, slot.index(), BattleHotbarClientState.remainingTicks(BattleHotbarSlots.stagedSlot(slot.index())));
            VisionaryImaginationClientState.onRailPress(minecraft.player, slot.index(), BattleHotbarClientState.remainingTicks(BattleHotbarSlots.stagedSlot(slot.index())));
            ClientPacketDistributor.sendToServer(new BattleStagedMovePayload(slot.index()));
         }
      }
   }

   /**
    * GLFW key codes of the letter each slot is named after, for example R is 82.
    */
   private static int defaultKeyCode(BattleStagedMoveSlot slot) {
      return switch (slot) {
         case R -> 82;
         case G -> 71;
         case Z -> 90;
         case X -> 88;
         case C -> 67;
      };
   }

   /**
    * A missing player or missing variables count as out of battle.
    */
   private static boolean isBattleMode(LocalPlayer player) {
      if (player == null) {
         return false;
      } else {
         BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
         return variables != null && variables.BattleMode;
      }
   }
}
