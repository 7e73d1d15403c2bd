/*
 * Registers a rebindable key, default P, that asks the server to use a portal. Presses queue
 * clicks on the mapping; each post-tick drains every queued click and sends at most one
 * PortalUsePayload, and only while the player is in game with no screen open and the mouse
 * grabbed. The key-input hook clears the social interactions binding when it matches the same key,
 * so one press does not also open that screen.
 */
package net.mcreator.bleachcraft.client.portal;

import com.mojang.blaze3d.platform.InputConstants;

import net.mcreator.bleachcraft.client.BleachKeyCategory;
import net.mcreator.bleachcraft.network.PortalUsePayload;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public final class PortalKeyClient {
    private static final KeyMapping.Category CATEGORY = BleachKeyCategory.MAIN;
    /**
     * Registered on the mod bus; its translation key names it in the controls menu.
     */
    private static final KeyMapping SENKAIMON = new KeyMapping(
            "key.bleachcraft.senkaimon",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_P,
            CATEGORY
    );

    private PortalKeyClient() {
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(PortalKeyClient::onRegisterKeyMappings);
        NeoForge.EVENT_BUS.addListener(PortalKeyClient::onKeyInput);
        NeoForge.EVENT_BUS.addListener(PortalKeyClient::onClientTick);
    }

    /**
     * Shows the key currently bound, so the text follows any rebinding.
     */
    public static String keyLabel() {
        return SENKAIMON.getTranslatedKeyMessage().getString();
    }

    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(SENKAIMON);
    }

    /**
     * A grabbed mouse together with no open screen means the player is actively controlling the
     * game.
     */
    private static boolean allowsInput(Minecraft minecraft) {
        return minecraft.player != null
                && minecraft.level != null
                && minecraft.gui.screen() == null
                && minecraft.mouseHandler.isMouseGrabbed();
    }

    private static void onKeyInput(InputEvent.Key event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Only the first press counts; repeats and releases are ignored.
        if (!allowsInput(minecraft) || event.getAction() != GLFW.GLFW_PRESS) {
            return;
        }
        if (SENKAIMON.matches(event.getKeyEvent())) {
            // Keep a shared binding from also opening the social interactions screen.
            if (minecraft.options.keySocialInteractions.matches(event.getKeyEvent())) {
                minecraft.options.keySocialInteractions.setDown(false);
                while (minecraft.options.keySocialInteractions.consumeClick()) {
                }
            }
        }
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        boolean pressed = false;
        // Clicks are drained even when input is not allowed, so a press made while a screen was
        // open is discarded rather than firing later.
        while (SENKAIMON.consumeClick()) {
            pressed = true;
        }

        // Several presses within one tick still send a single request.
        if (!pressed || !allowsInput(minecraft)) {
            return;
        }

        ClientPacketDistributor.sendToServer(new PortalUsePayload());

    }
}
