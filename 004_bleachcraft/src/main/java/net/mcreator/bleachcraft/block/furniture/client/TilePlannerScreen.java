/*
 * A client-side container screen for choosing a main tile, a second tile and then one pattern that
 * fits the area. Each choice reaches the server through handleInventoryButtonClick: 16 plus a tile
 * index for the main tile, 32 plus a tile index for the second, and the bare row index for a
 * pattern, after which the screen closes. The area, the fitting patterns and their previews come
 * from TilePlannerView's static state, which the screen invalidates on opening and on removal.
 * Each frame, extractBackground clamps the scroll and stores the hovered row in
 * TilePlannerView.hovered, and extractLabels reads it back to highlight the same row's text.
 */
package net.mcreator.bleachcraft.block.furniture.client;

import java.util.List;

import net.mcreator.bleachcraft.block.furniture.TilePatterns;
import net.mcreator.bleachcraft.block.furniture.TilePlanner;
import net.mcreator.bleachcraft.block.furniture.TilePlannerMenu;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import org.jspecify.annotations.Nullable;

/**
 * Picks a tile pattern for one area: two tile pickers (main and second) above a scrolling
 * list of the patterns that fit, each with a thumbnail and its tile count.
 */
public final class TilePlannerScreen extends AbstractContainerScreen<TilePlannerMenu> {
    /**
     * Layout sizes in pixels, relative to the panel's top-left corner.
     */
    private static final int W = 270;
    private static final int ROW = 23;
    private static final int LIST_Y = 44;
    private static final int THUMB = 20;
    private static final int FOOT = 22;
    /**
     * The tallest panel, with the list at its 14-row maximum: 44 + 14 * 23 + 22 = 388.
     */
    private static final int H = 388;

    /**
     * rows and h are recomputed in init from the screen height, and scroll is the option index
     * shown in the top row.
     */
    private int rows = 14;
    private int h = H;
    private int scroll;

    /** The two tile pickers, kept so their labels can name the current choice. */
    private Button primaryButton;
    private Button secondaryButton;

    public TilePlannerScreen(TilePlannerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, W, H);
        TilePlannerView.invalidate();
        TilePlannerView.hovered = -1;
    }

    @Override
    protected void init() {
        super.init();
        // Size the list to the actual screen height.
        leftPos = 8;
        // For example, a screen 240 high gives (240 - 16 - 44 - 22) / 23 = 6 rows, h = 44 + 138 +
        // 22 = 204 and topPos = (240 - 204) / 2 = 18.
        rows = Math.clamp((height - 16 - LIST_Y - FOOT) / ROW, 3, 14);
        h = LIST_Y + rows * ROW + FOOT;
        topPos = Math.max(0, (height - h) / 2);

        // MAIN tile picker.
        addRenderableWidget(BcUi.widget(Component.literal("<"),
                b -> cycle(16, menu.primary(), -1),
                leftPos + 8, topPos + 18, 16, 18, null));
        // The wide middle button also steps forward; its label is filled in each frame by
        // extractBackground.
        primaryButton = addRenderableWidget(BcUi.widget(Component.empty(),
                b -> cycle(16, menu.primary(), 1),
                leftPos + 26, topPos + 18, 89, 18, null));
        addRenderableWidget(BcUi.widget(Component.literal(">"),
                b -> cycle(16, menu.primary(), 1),
                leftPos + 117, topPos + 18, 16, 18, null));

        // SECOND tile picker.
        addRenderableWidget(BcUi.widget(Component.literal("<"),
                b -> cycle(32, menu.secondary(), -1),
                leftPos + 137, topPos + 18, 16, 18, null));
        secondaryButton = addRenderableWidget(BcUi.widget(Component.empty(),
                b -> cycle(32, menu.secondary(), 1),
                leftPos + 155, topPos + 18, 89, 18, null));
        addRenderableWidget(BcUi.widget(Component.literal(">"),
                b -> cycle(32, menu.secondary(), 1),
                leftPos + 246, topPos + 18, 16, 18, null));
    }

    /** Asks the server to select the next or previous tile; does nothing with fewer than two tiles. */
    private void cycle(int base, int current, int step) {
        // The tile list depends on the ceiling flag, so floor and ceiling menus can cycle through
        // different counts.
        int count = TilePlanner.tiles(menu.ceiling()).size();
        if (count < 2) return;
        // Wrap, so cycling past the last block lands on the first one.
        send(base + Math.floorMod(current + step, count));
    }

    private void send(int id) {
        // Without a game mode the click is dropped silently.
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    /** The patterns that fit the current area, or none until the menu is ready. */
    private List<TilePatterns.Option> options() {
        if (minecraft == null || minecraft.level == null || !menu.ready()) return List.of();
        // area is called with the menu's current position, ceiling flag and tiles before the
        // options are read.
        TilePlannerView.area(minecraft.level, menu.pos(), menu.ceiling(), menu.primary(), menu.secondary());
        return TilePlannerView.options();
    }

    // ------------------------------------------------------------------------------------------
    // Hit testing
    // ------------------------------------------------------------------------------------------

    /** The pattern row under (x, y), or {@code -1}. */
    private int row(double x, double y, int count) {
        if (x < leftPos + 4 || x >= leftPos + W - 4) return -1;
        // floor rather than a cast, so points just above the list give a negative row instead of
        // row 0.
        int i = (int) Math.floor((y - topPos - LIST_Y) / ROW);
        if (y < topPos + LIST_Y || i < 0 || i >= rows) return -1;
        int index = scroll + i;
        // For example, with scroll 2 and y at 50 pixels into the list, i = 2 and index 4, which is
        // -1 unless there are at least 5 options.
        return index < count ? index : -1;
    }

    private int maxScroll(int count) {
        // For example, 20 options in 14 rows allow scrolling down by 6.
        return Math.max(0, count - rows);
    }

    private static String shortName(boolean ceiling, int index) {
        String name = TilePlanner.tileName(ceiling, index);
        // A tile with an empty name shows as "-".
        return name.isEmpty() ? "-" : TilePatterns.shortName(name);
    }

    // ------------------------------------------------------------------------------------------
    // Rendering
    // ------------------------------------------------------------------------------------------

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (minecraft != null) minecraft.gui.hud.extractDeferredSubtitles();
        int x = leftPos;
        int y = topPos;
        BcUi.window(g, x, y, x + W, y + h);
        BcUi.masthead(g, font, title, x + 8, y + 4, W - 16);

        List<TilePatterns.Option> options = options();
        // Clamped every frame, since the option list can shrink while the screen is open.
        scroll = Math.clamp(scroll, 0, maxScroll(options.size()));
        int hover = row(mouseX, mouseY, options.size());
        TilePlannerView.hovered = hover;

        // Name what each picker will place next.
        if (primaryButton != null) {
            primaryButton.setMessage(Component.literal("Main: " + shortName(menu.ceiling(), menu.primary())));
            secondaryButton.setMessage(Component.literal("Second: " + shortName(menu.ceiling(), menu.secondary())));
        }

        int last = Math.min(options.size(), scroll + rows);

        // When a scrollbar is needed, rows end 5 pixels earlier so they do not cover it.
        int right = maxScroll(options.size()) > 0 ? W - 9 : W - 4;
        for (int i = scroll; i < last; i++) {
            int ry = y + LIST_Y + (i - scroll) * ROW;
            if (i == hover) {
                // The whole row lights up, so the click target is obvious.
                g.fill(x + 4, ry, x + right, ry + ROW - 1, BcUi.fade(-591621, 0.14f));
            } else if (i % 2 == 1) {
                g.fill(x + 4, ry, x + right, ry + ROW - 1, BcUi.fade(-591621, 0.05f));
            }
            if (i == hover) BcUi.chevron(g, x + right - 8, ry + 8, -13937936);
            // The thumbnail sits at the row's left; row text starts at x 33, right of it.
            plan(g, TilePlannerView.preview(i), x + 7, ry + 1);
        }

        BcUi.scrollbar(g, x + W - 7, y + LIST_Y, rows * ROW - 1, scroll, rows, options.size());

        // Footer hint strip.
        BcUi.well(g, x + 4, y + h - FOOT + 2, x + W - 4, y + h - 4);
    }

    /**
     * Draws the thumbnail of one pattern: a bordered box filled with rectangles packed as
     * (x1, y1, x2, y2, colour) in the preview's thumb array.
     */
    private static void plan(GuiGraphicsExtractor g, TilePlannerView.@Nullable Preview mark, int x, int y) {
        BcUi.bordered(g, x - 1, y - 1, x + THUMB + 1, y + THUMB + 1, -14012614, -16053232);
        if (mark == null) return;
        int[] r = mark.thumb();
        // Only whole groups of five values are drawn; any leftover values at the end are ignored.
        for (int i = 0; i + 4 < r.length; i += 5) {
            g.fill(x + r[i], y + r[i + 1], x + r[i + 2], y + r[i + 3], r[i + 4]);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Until the menu is ready, only this notice is drawn.
        if (!menu.ready()) {
            g.text(font, Component.literal("Reading the floor..."), 8, LIST_Y + 4, -7629920, false);
            return;
        }
        List<TilePatterns.Option> options = options();

        // Area size in the corner.
        TilePlanner.Area area = minecraft == null || minecraft.level == null ? null
                : TilePlannerView.area(minecraft.level, menu.pos(), menu.ceiling(), menu.primary(), menu.secondary());
        if (area != null) {
            // capped marks an area that stopped growing at a size limit, so the count may be short
            // of the real floor.
            String size = area.cells().size() + " blocks" + (area.capped() ? " (size limit reached)" : "");
            g.text(font, Component.literal(size), W - 8 - font.width(size), 4, -7629920, false);
        }

        if (TilePlannerView.working()) {
            g.text(font, Component.literal("Working out the patterns..."), 8, LIST_Y + 4, -7629920, false);
        } else if (options.isEmpty()) {
            g.text(font, Component.literal("No pattern fits this floor exactly."), 8, LIST_Y + 4, -7629920, false);
        }

        // Two lines per pattern: the name, scrolling when too long, then the kind and tile count.
        for (int i = scroll; i < Math.min(options.size(), scroll + rows); i++) {
            TilePatterns.Option o = options.get(i);
            int ry = LIST_Y + (i - scroll) * ROW;
            TilePlannerView.Preview mark = TilePlannerView.preview(i);
            // A row whose preview is not ready yet reports 0 tiles.
            int tiles = mark == null ? 0 : mark.tiles();
            int body = i == TilePlannerView.hovered ? -1117707 : -2630943;
            rowText(g, o.label(), ry + 2, body);
            // Rows are numbered from 1, so option 0 reads "1. ...".
            rowText(g, (i + 1) + ". " + o.kind() + " \u00b7 " + tiles + " tiles \u00b7 none cut",
                    ry + 12, -7629920);
        }

        g.text(font, Component.literal("Click a pattern, then right-click the floor to lay it."),
                8, h - FOOT + 6, -4735287, false);
    }

    /** A pattern line with the name scrolling in place rather than being cut off. */
    private void rowText(GuiGraphicsExtractor g, String text, int y, int color) {
        int x = 33;
        // 270 - 20 - 33 leaves 217 pixels for text before scrolling is needed.
        int width = W - 20 - x;
        if (font.width(text) <= width) {
            g.text(font, Component.literal(text), x, y, color, false);
        } else {
            // The scroll box is 2 pixels wider on each side than the text column and starts 3
            // pixels higher.
            ScrollingText.draw(g, font, text, x - 2, y - 3, width + 4, 12, color);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Input
    // ------------------------------------------------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == 0) {
            int i = row(event.x(), event.y(), options().size());
            if (i >= 0) {
                // The row index is sent as the button id, and the screen closes at once rather
                // than waiting for a reply.
                send(i);
                onClose();
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        int max = maxScroll(options().size());
        // With nothing to scroll, or only sideways movement, the event goes to the default
        // handling.
        if (max <= 0 || scrollY == 0) return super.mouseScrolled(x, y, scrollX, scrollY);
        // One row per wheel notch whatever its size; positive scrollY moves the list up. The long
        // casts choose the clamp overload that returns an int.
        scroll = Math.clamp((long) scroll - (long) Math.signum(scrollY), 0, max);
        return true;
    }

    @Override
    public void removed() {
        super.removed();
        // The shared view state is reset so that the next screen opened starts without a stale
        // hover or cached area.
        TilePlannerView.hovered = -1;
        TilePlannerView.invalidate();
    }
}
