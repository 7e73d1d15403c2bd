/*
 * Binds the staged battle moves to rebindable keys and turns their presses into server requests.
 * register fills KEYS, then hooks key-mapping registration on the mod bus and a per-tick poll on
 * the game bus. It has to run before any tick, because onClientTick reads every KEYS entry without
 * a null check. Each tick drains the queued clicks for each slot and filters them by battle mode,
 * focus, held-key and Sakanade rules. An accepted press fires local HUD feedback and a
 * BattleStagedMovePayload, while isDown and keyLabel expose live key state and display names to
 * other hotbar code.
 */
package net.mcreator.bleachcraft.client.hotbar;

import com.mojang.blaze3d.platform.InputConstants;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaUtils;
import net.mcreator.bleachcraft.ability.underbelly.UnderbellyUtils;
import net.mcreator.bleachcraft.client.SakanadeChatToggleClient;
import net.mcreator.bleachcraft.client.hud.BattleHudAnimationState;
import net.mcreator.bleachcraft.client.hud.ExplodeAmmoHud;
import net.mcreator.bleachcraft.client.hud.VisionaryImaginationClientState;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.mcreator.bleachcraft.network.BattleStagedMovePayload;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;

public final class BattleStagedMoveClient {
    public static final int X_INDEX = 3;

    private static final KeyMapping[] KEYS = new KeyMapping[BattleStagedMoveSlot.values().length];
    /**
     * Holds each key's down state from the previous tick, indexed like KEYS, so a click that
     * arrives while the key stayed held can be told apart from a fresh press.
     */
    private static final boolean[] WAS_DOWN = new boolean[KEYS.length];
    /**
     * The bindings count as active only when a client exists and its player has BattleMode set; a
     * null player yields false through isBattleMode.
     */
    private static final IKeyConflictContext BATTLE_CONTEXT = new BattleKeyContext(() -> {
        Minecraft m = Minecraft.getInstance();
        return m != null && isBattleMode(m.player);
    });

    private BattleStagedMoveClient() {
    }

    static void register(IEventBus modBus, KeyMapping.Category category) {
        for (BattleStagedMoveSlot slot : BattleStagedMoveSlot.values()) {
            KEYS[slot.index()] = new KeyMapping(slot.translationKey(), BATTLE_CONTEXT, InputConstants.Type.KEYSYM, defaultKeyCode(slot), category);
        }
        modBus.addListener(BattleStagedMoveClient::onRegisterKeyMappings);
        NeoForge.EVENT_BUS.addListener(BattleStagedMoveClient::onClientTick);
    }

    public static boolean isDown(int index) {
        // Indexes outside the slot range, and keys that register has not created yet, read as not
        // held instead of throwing.
        if (index < 0 || index >= KEYS.length) {
            return false;
        }
        KeyMapping key = KEYS[index];
        return key != null && key.isDown();
    }

    static String keyLabel(BattleStagedMoveSlot slot) {
        if (slot == null) {
            return "";
        }
        KeyMapping key = KEYS[slot.index()];
        // Before register has run, the slot's built-in label is used; after that, the label
        // follows the player's current binding.
        return key == null ? slot.keyLabel() : key.getTranslatedKeyMessage().getString();
    }

    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        for (KeyMapping key : KEYS) {
            event.register(key);
        }
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Presses count only when the world has focus: no screen is open and the mouse is
        // captured.
        boolean active = mc != null
                && mc.player != null
                && mc.level != null
                && isBattleMode(mc.player)
                && mc.gui.screen() == null
                && mc.mouseHandler.isMouseGrabbed();
        for (BattleStagedMoveSlot slot : BattleStagedMoveSlot.values()) {
            KeyMapping key = KEYS[slot.index()];
            boolean click = false;
            // Every queued click is drained even while inactive, so clicks made in a menu or
            // outside battle mode never fire later. Several clicks in one tick still make a single
            // press.
            while (key.consumeClick()) {
                click = true;
            }
            boolean heldBefore = WAS_DOWN[slot.index()];
            // This is updated before the filters below, so the next tick compares against this
            // tick's state whether or not this press is accepted.
            WAS_DOWN[slot.index()] = key.isDown();
            // A held key does not re-fire X with Underbelly, nor C/X while Giralda is released;
            // C is skipped while Sakanade's chat toggle reserves Shift+C.
            boolean pressed = click && active
                    && !(heldBefore && key.isDown() && slot == BattleStagedMoveSlot.X && UnderbellyUtils.hasUnderbelly(mc.player))
                    && !(heldBefore && key.isDown() && (slot == BattleStagedMoveSlot.C || slot == BattleStagedMoveSlot.X) && giraldaReleased(mc.player))
                    && !(slot == BattleStagedMoveSlot.C && SakanadeChatToggleClient.reservesShiftC(mc));
            if (pressed) {
                // Local feedback runs right away; the server packet remains the gameplay authority.
                BattleHudAnimationState.triggerElementSlotUse(slot.index());
                // The press is noted before remainingTicks is read, so both HUD handlers below see
                // whatever notePress recorded.
                BattleHotbarClientState.notePress(BattleHotbarSlots.stagedSlot(slot.index()));
                ExplodeAmmoHud.onRailPress(mc.player, slot.index(),
                        BattleHotbarClientState.remainingTicks(BattleHotbarSlots.stagedSlot(slot.index())));
                VisionaryImaginationClientState.onRailPress(mc.player, slot.index(),
                        BattleHotbarClientState.remainingTicks(BattleHotbarSlots.stagedSlot(slot.index())));
                // A packet is sent once per accepted press and carries only the slot index.
                ClientPacketDistributor.sendToServer(new BattleStagedMovePayload(slot.index()));
            }
        }
    }

    /** True while Giralda is active and the player holds it. */
    private static boolean giraldaReleased(Player player) {
        BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(player);
        // A missing variables record counts as not released.
        return v != null && v.GiraldaActive && GiraldaUtils.hasGiralda(v);
    }

    private static int defaultKeyCode(BattleStagedMoveSlot slot) {
        // The switch expression must cover every slot, so a new BattleStagedMoveSlot constant will
        // not compile here until it is given a default key.
        return switch (slot) {
            case R -> InputConstants.KEY_R;
            case G -> InputConstants.KEY_G;
            case Z -> InputConstants.KEY_Z;
            case X -> InputConstants.KEY_X;
            case C -> InputConstants.KEY_C;
        };
    }

    private static boolean isBattleMode(LocalPlayer player) {
        if (player == null) {
            return false;
        }
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        return vars != null && vars.BattleMode;
    }
}
