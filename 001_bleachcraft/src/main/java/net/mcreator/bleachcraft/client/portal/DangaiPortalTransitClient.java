/*
 * Draws a full-screen "Crossing the Dangai" overlay with the destination label and a progress bar
 * while a portal crossing runs. start sets the label, duration and a timeout, and each post-tick
 * then advances the elapsed count and counts the timeout down. When the timeout reaches zero the
 * overlay calls stop itself, so it clears even if stop is never called from outside. The layer
 * draws only while active, filling the bar by elapsed over total ticks.
 */
package net.mcreator.bleachcraft.client.portal;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

public final class DangaiPortalTransitClient {
    private static final Identifier LAYER_ID = Identifier.fromNamespaceAndPath("bleachcraft", "dangai_portal_transit");
    /**
     * Floor for the self-clearing timeout, so even very short crossings stay visible for at least
     * 80 ticks.
     */
    private static final int MIN_TIMEOUT_TICKS = 80;

    private static boolean active;
    private static String targetLabel = "";
    private static int ticksRemaining;
    private static int totalTicks;
    private static int elapsedTicks;

    private DangaiPortalTransitClient() {}

    public static void register(IEventBus modBus) {
        modBus.addListener(DangaiPortalTransitClient::onRegisterGuiLayers);
        NeoForge.EVENT_BUS.addListener(DangaiPortalTransitClient::onClientTick);
    }

    /**
     * Duration 100 gives totalTicks 100 and a timeout of max(80, 160) = 160; duration 0 or below
     * is clamped to 1, which keeps the progress division defined, and gives a timeout of 80.
     */
    public static void start(String label, int durationTicks) {
        targetLabel = label == null || label.trim().isEmpty() ? "Senkaimon" : label.trim();
        totalTicks = Math.max(1, durationTicks);
        elapsedTicks = 0;
        ticksRemaining = Math.max(MIN_TIMEOUT_TICKS, totalTicks + 60);
        active = true;
    }

    /**
     * Returns every field to its idle value; the tick handler also calls this when the timeout
     * runs out.
     */
    public static void stop() {
        active = false;
        targetLabel = "";
        ticksRemaining = 0;
        totalTicks = 0;
        elapsedTicks = 0;
    }

    private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.HOTBAR, LAYER_ID, DangaiPortalTransitClient::renderLayer);
    }

    /**
     * Counts only while active, so the timeout starts at the start call and not at registration.
     */
    private static void onClientTick(ClientTickEvent.Post event) {
        if (!active) {
            return;
        }
        elapsedTicks++;
        ticksRemaining--;
        if (ticksRemaining <= 0) {
            stop();
        }
    }

    private static void renderLayer(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (!active) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            return;
        }

        Font font = minecraft.font;
        int screenW = graphics.guiWidth();
        int screenH = graphics.guiHeight();
        int centerX = screenW / 2;
        int centerY = screenH / 2;
        String title = "Crossing the Dangai";
        // The subtitle may use the screen width minus 48 pixels, but never less than 40.
        String subtitle = fit(font, targetLabel, Math.max(40, screenW - 48));
        // The timeout runs 60 ticks past totalTicks, so elapsed can exceed total; the clamp keeps
        // the bar full during that extra time.
        float progress = totalTicks <= 0 ? 1.0F : Math.min(1.0F, Math.max(0.0F, (float) elapsedTicks / (float) totalTicks));
        // Bar width is a fifth of the screen, at least 100, at most 180 and at most screen width
        // minus 32, and never below 60; 480 gives 100, 1000 gives 180, 80 gives 60.
        int barW = Math.max(60, Math.min(Math.min(180, screenW - 32), Math.max(100, screenW / 5)));
        int barX = centerX - barW / 2;
        int barY = centerY + 24;

        // Darkens the whole screen behind the text and bar.
        graphics.fill(0, 0, screenW, screenH, 0xCC020107);
        graphics.centeredText(font, title, centerX, centerY - 16, 0xFFF6EED5);
        graphics.centeredText(font, subtitle, centerX, centerY - 3, 0xFFD8CBA7);
        graphics.fill(barX, barY, barX + barW, barY + 3, 0xAA17121D);
        graphics.fill(barX, barY, barX + Math.round(barW * progress), barY + 3, 0xFFE5D7A8);
    }

    /**
     * Same truncation as in DangaiPortalClient: an empty result for null, blank text or a
     * non-positive width; otherwise cut and "..." appended.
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
}
