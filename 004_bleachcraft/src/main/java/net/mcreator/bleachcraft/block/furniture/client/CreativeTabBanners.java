package net.mcreator.bleachcraft.block.furniture.client;

import net.mcreator.bleachcraft.block.furniture.TabMarkerItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.world.inventory.Slot;

/**
 * The tab markers, for as long as their tab is open: drawn over the slot the
 * item sits in, a whole row wide, and keeping clicks off that slot.
 */
public final class CreativeTabBanners {
	/** The creative inventory's width. */
	private static final int W = 195;
	/** The creative inventory's height. */
	private static final int H = 136;
	/** A marker's width: a row of nine slots. */
	private static final int ROW_W = 9 * 18;

	private CreativeTabBanners() {
	}

	/** Draws every marker in an open creative tab, over its slot. */
	public static void draw(Screen screen, GuiGraphicsExtractor g) {
		if (!(screen instanceof CreativeModeInventoryScreen creative)) return;
		// The screen's position is worked out from the fixed size, centred the same way the
		// creative inventory is.
		int left = (screen.width - W) / 2;
		int top = (screen.height - H) / 2;
		Font font = Minecraft.getInstance().font;
		for (Slot slot : creative.getMenu().slots) {
			TabMarkerItem.Marker m = TabMarkerItem.read(slot.getItem());
			// A marker that is not drawn still has its slot blocked by blocks().
			if (m == null || !m.drawn()) continue;
			int x = left + slot.x - 1;
			int y = top + slot.y - 1;
			BcUi.Region region = region(m.region());
			if (m.kind().equals("banner")) {
				BcUi.banner(g, font, x, y, ROW_W, 18, region);
				continue;
			}
			/* A plain section header: dark strip, region-coloured underline. */
			g.fill(x, y, x + ROW_W, y + 18, 0xFF111319);
			// The bottom pixel row is the region-coloured underline.
			g.fill(x, y + 17, x + ROW_W, y + 18, region.trim);
			BcUi.section(g, font, m.label(), x + 4, y + 5, ROW_W - 8);
		}
	}

	/** Whether the point lies over a marker's slot, so the click is swallowed. */
	public static boolean blocks(Screen screen, double mx, double my) {
		if (!(screen instanceof CreativeModeInventoryScreen creative)) return false;
		int left = (screen.width - W) / 2;
		int top = (screen.height - H) / 2;
		for (Slot slot : creative.getMenu().slots) {
			// Any marker blocks its slot, whether or not it is drawn.
			if (TabMarkerItem.read(slot.getItem()) != null
					&& BcUi.in(mx, my, left + slot.x - 1, top + slot.y - 1, 18, 18)) {
				return true;
			}
		}
		return false;
	}

	private static BcUi.Region region(String name) {
		// An unknown region name falls back to SHARED.
		try {
			return BcUi.Region.valueOf(name);
		} catch (IllegalArgumentException e) {
			return BcUi.Region.SHARED;
		}
	}
}
