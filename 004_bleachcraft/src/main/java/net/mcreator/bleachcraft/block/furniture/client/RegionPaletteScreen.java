/*
 * A client screen that lists regions as banners on the left and the chosen region's palettes as
 * rows on the right, each row showing its stacks. Clicking a banner only changes the static region
 * index, so the page redraws with that region's palettes and reopens on it next time. Clicking a
 * palette row sends "palette" with the region index as a string and the row index, then closes the
 * screen. The help box shows a default text unless a palette row is hovered, in which case it
 * shows that palette's help.
 */
package net.mcreator.bleachcraft.block.furniture.client;

import java.util.List;

import net.mcreator.bleachcraft.block.furniture.ArchitectPayload;
import net.mcreator.bleachcraft.block.furniture.RegionPaletteItem;
import net.mcreator.bleachcraft.block.furniture.RegionPalettes;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * The Region Palette -- pick a region, then one of its palettes, which fills the
 * hotbar's empty and block slots. Each palette row shows the stacks it gives.
 */
public final class RegionPaletteScreen extends Screen {

    private static final int W = 300;
    private static final int H = 204;
    private static final int BANNER_W = 96;
    private static final int BANNER_H = 20;
    private static final int ROW_H = 34;
    /** Survives the close: the page reopens on the region you last left. */
    private static int region;

    /**
     * Top-left corner of the window, set in init.
     */
    private int x;
    private int y;

    private RegionPaletteScreen() {
        super(Component.literal("Region Palette"));
    }

    /** Open the screen, or do nothing if the player is not holding a Region Palette. */
    public static void open() {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // Either hand will do; nothing is read from the held stack.
        if (!(mc.player.getMainHandItem().getItem() instanceof RegionPaletteItem)
                && !(mc.player.getOffhandItem().getItem() instanceof RegionPaletteItem)) return;
        mc.gui.setScreen(new RegionPaletteScreen());
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        this.x = (this.width - W) / 2;
        this.y = (this.height - H) / 2;
        // Keep the remembered region within the region list.
        region = Math.max(0, Math.min(RegionPalettes.REGIONS.size() - 1, region));
    }

    /**
     * The {@link BcUi.Region} a region's banner takes its colours from. The match
     * is by name, and anything without a match falls back to {@code SHARED}.
     */
    private static BcUi.Region colours(final RegionPalettes.Region r) {
        // Enum valueOf throws IllegalArgumentException for an unknown name, and that case falls
        // back to SHARED.
        try {
            return BcUi.Region.valueOf(r.region());
        } catch (final IllegalArgumentException e) {
            return BcUi.Region.SHARED;
        }
    }

    private int bannerY(final int i) {
        // Banners are stacked with a 3-pixel gap, so banner 2 starts at y + 22 + 2·23 = y + 68.
        return this.y + 22 + i * (BANNER_H + 3);
    }

    private int rowX() {
        // Rows start right of the banner column: x + 14 + 96 = x + 110.
        return this.x + 14 + BANNER_W;
    }

    private int rowY(final int j) {
        // Row 1 starts at y + 22 + 37 = y + 59.
        return this.y + 22 + j * (ROW_H + 3);
    }

    private int rowW() {
        // 300 − 110 − 6 gives rows 184 pixels wide.
        return W - (rowX() - this.x) - 6;
    }

    @Override
    public void extractBackground(final GuiGraphicsExtractor g, final int mouseX, final int mouseY,
            final float partial) {
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor g, final int mouseX, final int mouseY,
            final float partial) {
        BcUi.window(g, this.x, this.y, this.x + W, this.y + H);
        BcUi.masthead(g, this.font, this.title, this.x + 8, this.y + 4, W - 16);

        final List<RegionPalettes.Region> regions = RegionPalettes.REGIONS;
        // Default help, replaced below when a palette row is hovered.
        String help = "Pick a region on the left, then a palette: it fills the hotbar's empty and"
                + " block slots (tools stay). Each count is the block's share in the Mix Brush.";
        for (int i = 0; i < regions.size(); i++) {
            final int by = bannerY(i);
            BcUi.banner(g, this.font, this.x + 8, by, BANNER_W, BANNER_H, colours(regions.get(i)));
            // The selected banner gets a 2-pixel strip on its right edge; only unselected banners
            // take the hover tint.
            if (i == region) {
                g.fill(this.x + 8 + BANNER_W, by, this.x + 10 + BANNER_W, by + BANNER_H, -13937936);
            } else if (BcUi.in(mouseX, mouseY, this.x + 8, by, BANNER_W, BANNER_H)) {
                g.fill(this.x + 8, by, this.x + 8 + BANNER_W, by + BANNER_H, BcUi.fade(-591621, 0.18f));
            }
        }

        // region was clamped in init, so this index lies within the list drawn above.
        final List<RegionPalettes.Palette> palettes = regions.get(region).palettes();
        for (int j = 0; j < palettes.size(); j++) {
            final RegionPalettes.Palette p = palettes.get(j);
            final int rx = rowX(), ry = rowY(j);
            final boolean hover = BcUi.in(mouseX, mouseY, rx, ry, rowW(), ROW_H);
            BcUi.bordered(g, rx, ry, rx + rowW(), ry + ROW_H,
                    hover ? -7629920 : -14012614, hover ? -15197405 : -16053232);
            g.text(this.font, Component.literal(p.name()), rx + 4, ry + 3,
                    hover ? -1117707 : -2630943, false);
            // The stacks this palette puts into the hotbar, with their counts.
            final List<ItemStack> stacks = p.stacks();
            for (int k = 0; k < stacks.size(); k++) {
                // Stacks sit 20 pixels apart; itemDecorations draws each stack's count on its
                // icon.
                final int ix = rx + 4 + k * 20;
                g.item(stacks.get(k), ix, ry + 14);
                g.itemDecorations(this.font, stacks.get(k), ix, ry + 14);
            }
            // Rows are separated by gaps and never overlap, so at most one row replaces the help.
            if (hover) {
                help = p.help() + ": " + stacks.size() + " blocks. Click to fill the hotbar.";
            }
        }
        // The help box takes the bottom 34 pixels, less a 6-pixel margin.
        final int hy = this.y + H - 34;
        BcUi.help(g, this.font, help, this.x + 6, hy, this.x + W - 6, this.y + H - 6);
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        if (event.button() != 0) return super.mouseClicked(event, doubleClick);
        final double mx = event.x(), my = event.y();
        for (int i = 0; i < RegionPalettes.REGIONS.size(); i++) {
            if (BcUi.in(mx, my, this.x + 8, bannerY(i), BANNER_W, BANNER_H)) {
                // Only the selection changes here; the next frame draws that region's palettes.
                region = i;
                return true;
            }
        }
        // The same region's palettes and row geometry as drawn, so a click lands on the row it
        // visibly hit.
        final List<RegionPalettes.Palette> palettes = RegionPalettes.REGIONS.get(region).palettes();
        for (int j = 0; j < palettes.size(); j++) {
            if (BcUi.in(mx, my, rowX(), rowY(j), rowW(), ROW_H)) {
                // The region index goes as the string key and the palette index as the int, and
                // the screen closes straight after.
                ArchitectPayload.send("palette", String.valueOf(region), j);
                this.onClose();
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }
}
