/*
 * Registers a C key binding and sends a SakanadeChatTogglePayload to the server when it is pressed
 * while Shift is held. The game must also have mouse focus with no screen open, and
 * SakanadeInvertedWorld must report the local player's Sakanade as released. Key registration goes
 * on the mod bus and the tick check on the game bus. The full condition is exposed as
 * reservesShiftC.
 */
package net.mcreator.bleachcraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.mcreator.bleachcraft.ability.sakanade.SakanadeInvertedWorld;
import net.mcreator.bleachcraft.network.SakanadeChatTogglePayload;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public final class SakanadeChatToggleClient {
    private static final KeyMapping.Category CATEGORY = BleachKeyCategory.MAIN;
    private static final KeyMapping CHAT_TOGGLE = new KeyMapping(
        "key.bleachcraft.sakanade_chat_toggle",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_C,
        CATEGORY
    );

    private SakanadeChatToggleClient() {}

    public static void register(IEventBus modBus) {
        modBus.addListener(SakanadeChatToggleClient::onRegisterKeyMappings);
        NeoForge.EVENT_BUS.addListener(SakanadeChatToggleClient::onClientTick);
    }

    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(CHAT_TOGGLE);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        boolean allowInput = minecraft.player != null
            && minecraft.level != null
            && minecraft.gui.screen() == null
            && minecraft.mouseHandler.isMouseGrabbed();
        boolean consumed = false;
        // Clicks are always drained, even when input is not allowed, so presses made in a menu are
        // not replayed later; several presses in one tick send at most one packet.
        while (CHAT_TOGGLE.consumeClick()) {
            consumed = true;
        }
        // Shift is read at the tick when the click is handled, not when the key was pressed.
        if (consumed && allowInput && reservesShiftC(minecraft)) {
            ClientPacketDistributor.sendToServer(new SakanadeChatTogglePayload());
        }
    }

    public static boolean reservesShiftC(Minecraft minecraft) {
        return minecraft != null
            && minecraft.player != null
            && minecraft.level != null
            && minecraft.gui.screen() == null
            && minecraft.mouseHandler.isMouseGrabbed()
            && minecraft.options != null
            && minecraft.options.keyShift != null
            && minecraft.options.keyShift.isDown()
            && SakanadeInvertedWorld.isSakanadeReleased(minecraft.player);
    }
}
