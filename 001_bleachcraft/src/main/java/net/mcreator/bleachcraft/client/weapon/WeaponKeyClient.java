/*
 * Registers four key mappings under one shared category and turns their presses into toggle
 * payloads sent to the server. Each client tick drains every mapping's click queue, but a payload
 * goes out only while game input is active: a player exists and is not riding a SubmarineEntity, a
 * level is loaded, no screen is open and the mouse is grabbed. The same tick then sheathes a drawn
 * weapon when the hotbar selection moves off its slot, unless battle mode is on. register must run
 * on the mod bus before key mapping registration fires.
 */
package net.mcreator.bleachcraft.client.weapon;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.client.BleachKeyCategory;
import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.mcreator.bleachcraft.network.AwakenTogglePayload;
import net.mcreator.bleachcraft.network.BattleModeTogglePayload;
import net.mcreator.bleachcraft.network.VizardTogglePayload;
import net.mcreator.bleachcraft.network.WeaponSheathTogglePayload;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

public final class WeaponKeyClient {
    /**
     * Shared by all four mappings; onRegisterKeyMappings registers it before any mapping that uses
     * it.
     */
    private static final KeyMapping.Category CATEGORY = BleachKeyCategory.MAIN;

    private static final KeyMapping WEAPON_SHEATH =
            new KeyMapping("key.bleachcraft.WeaponSheath", InputConstants.Type.KEYSYM, 86, CATEGORY);

    private static final KeyMapping BATTLE_MODE_TOGGLE =
            new KeyMapping("key.bleachcraft.CombatMode", InputConstants.Type.KEYSYM, 66, CATEGORY);

    private static final KeyMapping AWAKEN =
            new KeyMapping("key.bleachcraft.Awaken", InputConstants.Type.KEYSYM, 74, CATEGORY);

    private static final KeyMapping VIZARD =
            new KeyMapping("key.bleachcraft.vizard", InputConstants.Type.KEYSYM, InputConstants.KEY_K, CATEGORY);

    private WeaponKeyClient() {
    }

    /**
     * Key mappings are registered through the mod bus, while the per-tick handler listens on the
     * game event bus.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(WeaponKeyClient::onRegisterKeyMappings);
        NeoForge.EVENT_BUS.addListener(WeaponKeyClient::onClientTick);
    }

    /**
     * Gives the display text of the sheath key's current binding, so it follows any rebinding.
     */
    public static String weaponSheathKeyLabel() {
        return WEAPON_SHEATH.getTranslatedKeyMessage().getString();
    }

    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // The category is registered before the mappings that refer to it.
        event.registerCategory(CATEGORY);
        event.register(AWAKEN);
        event.register(VIZARD);
        event.register(BATTLE_MODE_TOGGLE);
        event.register(WEAPON_SHEATH);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        boolean validGameContext = minecraft.player != null && !(minecraft.player.getVehicle() instanceof SubmarineEntity)
                && minecraft.level != null && minecraft.gui.screen() == null && minecraft.mouseHandler.isMouseGrabbed();

        // Combat mode toggle. Clicks are always drained, but only sent with game input active.
        boolean battleModeToggleTriggered = false;
        // Draining every queued click, even when the context is invalid, keeps presses made behind
        // a screen from firing once it closes. Several presses in one tick collapse into one
        // payload, so two presses send a single toggle.
        while (BATTLE_MODE_TOGGLE.consumeClick()) {
            battleModeToggleTriggered = true;
        }
        if (battleModeToggleTriggered && validGameContext) {
            ClientPacketDistributor.sendToServer(new BattleModeTogglePayload());
        }

        // Weapon sheath toggle.
        boolean weaponSheatheTriggered = false;
        while (WEAPON_SHEATH.consumeClick()) {
            weaponSheatheTriggered = true;
        }
        if (weaponSheatheTriggered && validGameContext) {
            ClientPacketDistributor.sendToServer(new WeaponSheathTogglePayload());
        }

        // Awaken toggle; the sneak key state is sent along.
        boolean awakenTriggered = false;
        while (AWAKEN.consumeClick()) {
            awakenTriggered = true;
        }
        if (awakenTriggered && validGameContext) {
            // The sneak state is sampled at this tick, not at the moment of the press.
            ClientPacketDistributor.sendToServer(new AwakenTogglePayload(Minecraft.getInstance().options.keyShift.isDown()));
        }

        // Vizard toggle.
        boolean vizardTriggered = false;
        while (VIZARD.consumeClick()) {
            vizardTriggered = true;
        }
        if (vizardTriggered && validGameContext) {
            ClientPacketDistributor.sendToServer(new VizardTogglePayload());
        }

        // Switching the hotbar away from a drawn weapon sheathes it automatically,
        // unless battle mode is on. Only while game input is active.
        if (!validGameContext || minecraft.player == null) return;

        UUID playerId = minecraft.player.getUUID();
        // With nothing drawn there is no slot to compare, so the rest is skipped.
        if (!WeaponDrawStateManager.isDrawn(playerId)) return;

        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(minecraft.player);
        // Missing player variables count as battle mode off, so auto-sheathing still applies.
        if (vars != null && vars.BattleMode) return;

        int drawnIdx = WeaponDrawStateManager.getDrawnSlot(playerId);
        // A negative slot means no drawn slot is recorded, and nothing is sheathed.
        if (drawnIdx < 0) return;
        int selected = minecraft.player.getInventory().getSelectedSlot();
        if (selected != drawnIdx) {
            // Hotbar switched away from drawn weapon → sheathe automatically
            WeaponDrawStateManager.setSheathed(playerId);
            ClientPacketDistributor.sendToServer(new WeaponSheathTogglePayload());
        }
    }
}
