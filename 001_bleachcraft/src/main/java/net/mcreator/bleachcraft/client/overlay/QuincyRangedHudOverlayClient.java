/*
 * Draws the ranged-weapon ammo plate on its own layer above the vanilla hotbar, using state read
 * each frame from QuincyRangedHudClient. renderLayer sizes the pip grid from the max ammo and adds
 * a reload-bar row while reloading. It then places the plate with hudX and hudY, beside the battle
 * HUD bounds when battle mode or its animation is active, otherwise beside the vanilla hotbar.
 * Last it draws the padded background, border, pips and bar. Nothing is kept between frames.
 */
package net.mcreator.bleachcraft.client.overlay;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.client.QuincyRangedHudClient;
import net.mcreator.bleachcraft.client.hotbar.BattleControlsLayout;
import net.mcreator.bleachcraft.client.hud.BattleHudAnimationState;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Client-side visual overlay for Quincy ranged ammo and reload progress.
 *
 * The ammo plate sits to the left of the battle HUD while it is shown, otherwise
 * to the left of the vanilla hotbar, vertically centred on it. Ammo pips fill rows
 * of up to {@link #MAX_COLUMNS}; while reloading a progress bar runs below them.
 */
public final class QuincyRangedHudOverlayClient {
    private static final Identifier LAYER_ID = Identifier.fromNamespaceAndPath("bleachcraft", "quincy_ranged_hud");
    private static final int VANILLA_HOTBAR_W = 182;
    private static final int VANILLA_HOTBAR_H = 22;
    private static final int BATTLE_WIDGET_GAP = 8;
    private static final int MAX_COLUMNS = 15;
    private static final int PIP_W = 4;
    private static final int PIP_H = 7;
    private static final int PIP_GAP = 2;
    private static final int ROW_GAP = 2;
    private static final int PANEL_PAD = 3;
    private static final int PANEL_BG = 0x66070A0F;
    private static final int PANEL_BORDER = 0x884BCAE8;
    private static final int PIP_DIM = 0x55303038;
    private static final int BAR_TRACK = 0x66202026;

    private QuincyRangedHudOverlayClient() {}

    public static void register(IEventBus modBus) {
        modBus.addListener(QuincyRangedHudOverlayClient::onRegisterGuiLayers);
    }

    private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.HOTBAR, LAYER_ID, QuincyRangedHudOverlayClient::renderLayer);
    }

    private static void renderLayer(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft == null ? null : minecraft.player;
        // Skips drawing whenever a screen is open or there is no level or player.
        if (minecraft == null || minecraft.level == null || player == null || minecraft.gui.screen() != null) return;
        if (!QuincyRangedHudClient.hasAmmo()) return;

        int maxAmmo = QuincyRangedHudClient.getMaxAmmo();
        // Pips fill row-major in rows of up to 15. With maxAmmo 20 there are 15 columns and 2
        // rows, totalW is 15*4+14*2 = 88 and rowsH is 2*7+2 = 16. A maxAmmo of 0 still yields one
        // column and one row but draws no pips.
        int columns = Math.max(1, Math.min(MAX_COLUMNS, maxAmmo));
        int rows = Math.max(1, (int) Math.ceil((float) maxAmmo / (float) columns));
        int totalW = columns * PIP_W + (columns - 1) * PIP_GAP;
        int rowsH = rows * PIP_H + (rows - 1) * ROW_GAP;
        boolean hasBottomRow = QuincyRangedHudClient.isReloading();
        // The extra row reserves PIP_H (7) pixels. The bar starts 4 pixels below the pips and is 3
        // tall, so it ends exactly at widgetH.
        int widgetH = rowsH + (hasBottomRow ? PIP_H : 0);

        int x = hudX(graphics, player, totalW);
        int y = hudY(graphics, player, widgetH);

        // Background and border cover the widget plus PANEL_PAD on every side.
        graphics.fill(x - PANEL_PAD, y - PANEL_PAD,
                x + totalW + PANEL_PAD, y + widgetH + PANEL_PAD, PANEL_BG);
        drawBorder(graphics, x - PANEL_PAD, y - PANEL_PAD,
                totalW + PANEL_PAD * 2, widgetH + PANEL_PAD * 2, PANEL_BORDER);

        renderAmmoPips(graphics, player, x, y, maxAmmo, rows, columns);
        renderReloadBar(graphics, player, x, y + rowsH + 4, totalW);
    }

    private static void renderAmmoPips(GuiGraphicsExtractor graphics, LocalPlayer player,
                                       int x, int y, int maxAmmo, int rows, int columns) {
        // Current ammo is clamped to the max, so pips with index below ammo are lit and the rest
        // use PIP_DIM.
        int ammo = Mth.clamp(QuincyRangedHudClient.getAmmo(), 0, maxAmmo);
        // Lit pips are more opaque while firing (0xEE) than otherwise (0xD2).
        int activeColor = QuincyHudColors.active(player, QuincyRangedHudClient.isFiring() ? 0xEE : 0xD2);

        for (int i = 0; i < maxAmmo; i++) {
            int row = i / columns;
            int col = i % columns;
            int pipX = x + col * (PIP_W + PIP_GAP);
            int pipY = y + row * (PIP_H + ROW_GAP);
            graphics.fill(pipX, pipY, pipX + PIP_W, pipY + PIP_H,
                    i < ammo ? activeColor : PIP_DIM);
        }
    }

    private static void renderReloadBar(GuiGraphicsExtractor graphics, LocalPlayer player,
                                        int x, int y, int totalW) {
        if (!QuincyRangedHudClient.isReloading()) return;
        // Progress is clamped to 0..1, and the filled width never drops below 1 pixel. With totalW
        // 88 and progress 0.5 it fills 44 pixels.
        int fillW = Math.max(1, Math.round(totalW * Mth.clamp(QuincyRangedHudClient.getReloadProgress(), 0.0F, 1.0F)));
        graphics.fill(x, y, x + totalW, y + 3, BAR_TRACK);
        graphics.fill(x, y, x + fillW, y + 3, QuincyHudColors.light(player, 0xE6));
    }

    private static int hudX(GuiGraphicsExtractor graphics, LocalPlayer player, int widgetW) {
        if (isBattleHudVisible(player)) {
            // The result is clamped to at least 4 so a narrow screen never pushes the plate off
            // the left edge.
            BattleControlsLayout.Bounds bounds = BattleControlsLayout.lowerHudScreenBounds(graphics);
            // Place the plate (including its padding) to the left of the battle HUD, separated by the widget gap.
            return Math.max(4, bounds.left() - widgetW - PANEL_PAD - BATTLE_WIDGET_GAP);
        }

        // Example: with guiWidth 480 the hotbar starts at (480-182)/2 = 149. A gap of 8*3/4 = 6
        // then puts an 88-wide plate at x 55.
        int vanillaLeft = (graphics.guiWidth() - VANILLA_HOTBAR_W) / 2;
        return Math.max(4, vanillaLeft - widgetW - BATTLE_WIDGET_GAP * 3 / 4);
    }

    private static int hudY(GuiGraphicsExtractor graphics, LocalPlayer player, int widgetH) {
        int hotbarTop = graphics.guiHeight() - VANILLA_HOTBAR_H;
        int hotbarH = VANILLA_HOTBAR_H;
        if (isBattleHudVisible(player)) {
            BattleControlsLayout.Bounds bounds = BattleControlsLayout.lowerHudScreenBounds(graphics);
            hotbarTop = bounds.top();
            hotbarH = bounds.height();
        }
        // Centres the widget on the hotbar or battle HUD, then clamps it to stay 4 pixels inside
        // the screen. With guiHeight 270, hotbar top 248 and widgetH 16, the centre is 251, but
        // the upper bound 270-16-4 = 250 wins.
        return Mth.clamp(hotbarTop + (hotbarH - widgetH) / 2, 4,
                Math.max(4, graphics.guiHeight() - widgetH - 4));
    }

    private static boolean isBattleHudVisible(LocalPlayer player) {
        // Also follow the battle HUD while its animation is still rendering after BattleMode is cleared.
        return isBattleMode(player) || BattleHudAnimationState.shouldRender();
    }

    private static boolean isBattleMode(LocalPlayer player) {
        var variables = BleachcraftModVariables.get(player);
        return variables != null && variables.BattleMode;
    }

    /**
     * Draws four 1-pixel edges inside the given rectangle, so the outline overlaps the outer
     * pixels of the background fill.
     */
    private static void drawBorder(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int color) {
        graphics.fill(x, y, x + w, y + 1, color);
        graphics.fill(x, y + h - 1, x + w, y + h, color);
        graphics.fill(x, y, x + 1, y + h, color);
        graphics.fill(x + w - 1, y, x + w, y + h, color);
    }
}
