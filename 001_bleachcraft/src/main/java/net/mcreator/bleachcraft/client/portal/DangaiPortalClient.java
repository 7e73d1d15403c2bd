/*
 * Shows a "Hold E" prompt while the player is in the Dangai dimension near an interactable portal,
 * and asks the server to use that portal once E has been held long enough. Each post-tick checks
 * focus, looks up the nearest portal in DangaiPortalRegistry, stores it in activePortal for the
 * HUD layer, and feeds the physical E state into a shared DangaiPortalHold counter whose progress
 * the layer draws as a bar. Because E is also the inventory key, the key-input hook, the pre-tick
 * hook and the post-tick hook each clear the inventory binding while E is down with focus. Losing
 * focus or leaving portal range clears both the stored portal and the hold.
 */
package net.mcreator.bleachcraft.client.portal;

import net.mcreator.bleachcraft.network.DangaiPortalUsePayload;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.DangaiPortalRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

/**
 * Dangai portal HUD prompt: hold E near a portal to use it.
 */
public final class DangaiPortalClient {
    /**
     * Layer drawn above the hotbar; the name must stay unique among registered GUI layers.
     */
    private static final Identifier LAYER_ID = Identifier.fromNamespaceAndPath("bleachcraft", "dangai_portal_use");
    /**
     * Prompt box size in GUI pixels; the label column from x+36 with a 76-pixel limit ends at
     * x+112, inside this width.
     */
    private static final int BOX_W = 118;
    private static final int BOX_H = 34;

    /**
     * Written only by the post-tick handler and cleared by reset, so the prompt appears only after
     * a tick has found a portal.
     */
    private static DangaiPortalRegistry.PortalSpec activePortal;
    /**
     * One hold counter for the whole client; it restarts whenever the portal id it is fed changes.
     */
    private static final DangaiPortalHold HOLD = new DangaiPortalHold();

    private DangaiPortalClient() {}

    /**
     * GUI layers are registered on the mod bus, while key and tick events come from the game bus.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(DangaiPortalClient::onRegisterGuiLayers);
        NeoForge.EVENT_BUS.addListener(DangaiPortalClient::onKeyInput);
        NeoForge.EVENT_BUS.addListener(DangaiPortalClient::onPreClientTick);
        NeoForge.EVENT_BUS.addListener(DangaiPortalClient::onClientTick);
    }

    private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.HOTBAR, LAYER_ID, DangaiPortalClient::renderLayer);
    }

    /**
     * Holding E for 40 consecutive post-ticks near the same portal sends one use request on the
     * 40th; holding longer keeps the bar full but sends nothing more until E is released and held
     * again.
     */
    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!hasInteractionFocus(minecraft)) {
            reset();
            return;
        }
        DangaiPortalRegistry.PortalSpec nearest = findNearestPortal(minecraft.player);
        if (nearest == null) {
            reset();
            return;
        }

        // Set before the key check so the prompt shows even when E is not pressed.
        activePortal = nearest;
        boolean held = isInteractDown(minecraft);
        if (held) {
            suppressInventoryKey(minecraft);
        }
        // The hold is keyed by portal id, so walking from one portal to another mid-hold starts
        // again from zero.
        if (HOLD.tick(nearest.id, held)) {
            ClientPacketDistributor.sendToServer(new DangaiPortalUsePayload(nearest.id));
        }
    }

    /**
     * The dimension check runs first and also ensures the player is non-null before isAlive and
     * isSpectator are called.
     */
    public static boolean hasInteractionFocus(Minecraft minecraft) {
        return isInDangai(minecraft)
                && minecraft.gui.screen() == null
                && minecraft.player.isAlive()
                && !minecraft.player.isSpectator()
                && findNearestPortal(minecraft.player) != null;
    }

    /**
     * Reacts to press and repeat of the physical E key, whatever key the inventory binding uses.
     */
    private static void onKeyInput(InputEvent.Key event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (event.getKeyEvent().key() == GLFW.GLFW_KEY_E
                && event.getAction() != GLFW.GLFW_RELEASE
                && hasInteractionFocus(minecraft)) {
            suppressInventoryKey(minecraft);
        }
    }

    private static void onPreClientTick(ClientTickEvent.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Only acts while E is physically down, read by polling the window rather than through the
        // binding.
        if (!hasInteractionFocus(minecraft) || !isInteractDown(minecraft)) {
            return;
        }
        // E doubles as the inventory key; keep it from opening while held near a portal.
        suppressInventoryKey(minecraft);
    }

    /**
     * Hidden while any screen is open, even though activePortal may still be set.
     */
    private static void renderLayer(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (activePortal == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null || minecraft.gui.screen() != null) {
            return;
        }

        Font font = minecraft.font;
        // Centred horizontally and 42 pixels below screen centre; a 480-wide GUI gives x = (480 -
        // 118) / 2 = 181.
        int x = (graphics.guiWidth() - BOX_W) / 2;
        int y = graphics.guiHeight() / 2 + 42;
        float progress = HOLD.progress();
        // A null or blank portal label falls back to "Senkaimon".
        String label = activePortal.label == null || activePortal.label.isBlank()
                ? "Senkaimon"
                : activePortal.label;

        // Dark background, then a 5-pixel track along the bottom, then the filled part; progress
        // 0.5 fills round(118 * 0.5) = 59 pixels.
        graphics.fill(x, y, x + BOX_W, y + BOX_H, 0xAA050509);
        graphics.fill(x, y + BOX_H - 5, x + BOX_W, y + BOX_H, 0xAA1B1028);
        graphics.fill(x, y + BOX_H - 5, x + Math.round(BOX_W * progress), y + BOX_H, 0xFFE7E2C8);

        // A 20x20 badge with a 1-pixel light border around a dark centre, holding the "E" glyph.
        graphics.fill(x + 8, y + 7, x + 28, y + 27, 0xCCEEE8D1);
        graphics.fill(x + 9, y + 8, x + 27, y + 26, 0xCC211E2A);
        graphics.text(font, "E", x + 15, y + 13, 0xFFF8F1DC, true);
        graphics.text(font, "Hold", x + 36, y + 7, 0xFFDED7C2, true);
        graphics.text(font, fit(font, label, 76), x + 36, y + 18, 0xFFF8F1DC, true);
    }

    private static boolean isInDangai(Minecraft minecraft) {
        return minecraft != null
                && minecraft.player != null
                && minecraft.level != null
                && BleachDimensions.DANGAI.equals(minecraft.level.dimension());
    }

    private static DangaiPortalRegistry.PortalSpec findNearestPortal(LocalPlayer player) {
        return player == null ? null : DangaiPortalRegistry.nearestInteractable(player.position());
    }

    /**
     * E is hard-coded here, so rebinding the inventory key does not change the portal key.
     */
    private static boolean isInteractDown(Minecraft minecraft) {
        return minecraft != null
                && minecraft.getWindow() != null
                && GLFW.glfwGetKey(minecraft.getWindow().handle(), GLFW.GLFW_KEY_E) == GLFW.GLFW_PRESS;
    }

    /**
     * setDown(false) clears the held state and the loop empties any queued clicks, so the
     * inventory binding has nothing left to act on.
     */
    private static void suppressInventoryKey(Minecraft minecraft) {
        if (minecraft == null || minecraft.options == null || minecraft.options.keyInventory == null) {
            return;
        }
        minecraft.options.keyInventory.setDown(false);
        while (minecraft.options.keyInventory.consumeClick()) {
            // Drain the consumed edge so the vanilla inventory never gets a one-frame chance to open.
        }
    }

    /**
     * Returns an empty string for null, blank text or a non-positive width; otherwise text wider
     * than the limit is cut to the limit minus the ellipsis width, never below 1, and "..." is
     * appended.
     */
    private static String fit(Font font, String text, int width) {
        if (text == null || text.isBlank() || width <= 0) {
            return "";
        }
        if (font.width(text) <= width) {
            return text;
        }
        int ellipsisWidth = font.width("...");
        return font.plainSubstrByWidth(text, Math.max(1, width - ellipsisWidth)) + "...";
    }

    /**
     * Called whenever focus or the nearest portal is lost, so the next approach starts with no
     * prompt and zero progress.
     */
    private static void reset() {
        activePortal = null;
        HOLD.reset();
    }
}
