/*
 * Draws a map-table window: a framed panel with a title, a scale caption, the map named by the
 * menu's map id enlarged from its 128-pixel texture, and a centre marker. Until the client holds
 * that map's data, a placeholder line is shown instead of the map.
 */
package net.mcreator.bleachcraft.block.furniture.client;

import net.mcreator.bleachcraft.block.furniture.MapTableMenu;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** Shows the table's map, drawn large. */
public final class MapTableScreen extends AbstractContainerScreen<MapTableMenu> {

	/**
	 * The panel is the 192-pixel map plus 10 pixels of padding on each side, so 212 wide, with 14
	 * more rows above for the masthead, so 226 tall.
	 */
	private static final int MAP = 192, PAD = 10, W = MAP + PAD * 2, H = 14 + MAP + PAD * 2;

	public MapTableScreen(MapTableMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title, W, H);
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
		super.extractBackground(g, mouseX, mouseY, partial);
		int x = leftPos, y = topPos;
		BcUi.window(g, x, y, x + W, y + H);
		BcUi.masthead(g, font, title, x + PAD, y + 4, MAP);

		var scale = "1 : 8  ·  1024 blocks";
		g.text(font, Component.literal(scale), x + W - PAD - font.width(scale), y + 4, 0xFF8B93A0, false);

		// The frame reaches 3 pixels outside the map area that begins at mx, my.
		BcUi.bordered(g, x + PAD - 3, y + 10 + 11, x + PAD + MAP + 3, y + 10 + 14 + MAP + 3, 0xFF06070A, 0xFFD9C79A);
		int mx = x + PAD, my = y + 10 + 14;

		var mc = minecraft;
		var level = mc == null ? null : mc.level;
		var data = level == null ? null : level.getMapData(new MapId(menu.mapId()));
		if (data == null) {
			/// Not synced yet; it arrives a moment after the menu opens.
			g.centeredText(font, Component.literal("Drawing the map..."), x + W / 2, my + MAP / 2 - 4, 0xFF3A2A1A);
			return;
		}
		var texture = mc.getMapTextureManager().prepareMapTexture(new MapId(menu.mapId()), data);
		// The 128 by 128 map texture is stretched over 192 by 192 pixels, a scale of 1.5.
		g.blit(RenderPipelines.GUI_TEXTURED, texture, mx, my, 0, 0, MAP, MAP, 128, 128, 128, 128);

		/// A marker at the centre of the map.
		int px = mx + MAP / 2, py = my + MAP / 2;
		// A 6-pixel dark square under a 4-pixel blue one leaves a 1-pixel outline.
		g.fill(px - 3, py - 3, px + 3, py + 3, 0xFF1A1A1A);
		g.fill(px - 2, py - 2, px + 2, py + 2, 0xFF2B52F0);
	}

	/**
	 * Left empty, so the title shows only through the masthead drawn in the background.
	 */
	@Override
	protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
	}
}
