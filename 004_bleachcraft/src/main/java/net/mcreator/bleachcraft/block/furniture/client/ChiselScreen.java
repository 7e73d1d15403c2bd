package net.mcreator.bleachcraft.block.furniture.client;

import net.mcreator.bleachcraft.block.furniture.ChiselMenu;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * The chisel's screen: step buttons and presets for the cut size, the current
 * size, and the slots. Each click is sent to the server as a menu button
 * carrying the new size.
 *
 * <p>The hit boxes in {@link #mouseClicked} use the same constants as the
 * drawn boxes.
 */
public final class ChiselScreen extends AbstractContainerScreen<ChiselMenu> {
	/**
	 * Nine presets on an 18 step: the last starts at 8 + 8 * 18 = 152 and ends at 169, inside the
	 * 176 width.
	 */
	private static final int[] PRESETS = {1, 2, 3, 4, 6, 8, 16, 32, 64};
	/* Each step button's amount and x offset. */
	private static final int[][] STEPS = {{-8, 8}, {-1, 30}, {1, 124}, {8, 146}};
	private static final int STEP_Y = 18;
	private static final int PRESET_Y = 40;

	public ChiselScreen(ChiselMenu menu, Inventory inventory, Component title) {
		/* Only as tall as the controls and the player's inventory need. */
		super(menu, inventory, title, 176, 186);
		// Puts the inventory caption below the chisel controls.
		this.inventoryLabelY = 93;
	}

	private void send(int size) {
		// The size is clamped to 1..64 before it goes out as the button id: 60 + 8 sends 64, and 3
		// - 8 sends 1.
		int n = Math.max(1, Math.min(64, size));
		if (minecraft != null && minecraft.gameMode != null) {
			minecraft.gameMode.handleInventoryButtonClick(menu.containerId, n);
		}
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
		super.extractBackground(g, mouseX, mouseY, partial);
		int x = leftPos;
		int y = topPos;
		int n = menu.size();
		BcUi.window(g, x, y, x + imageWidth, y + imageHeight);
		BcUi.masthead(g, font, title, x + 8, y + 4, imageWidth - 16);
		for (int[] s : STEPS) {
			int bx = x + s[1];
			int by = y + STEP_Y;
			// Negative steps use the minus sign rather than a hyphen.
			String label = (s[0] > 0 ? "+" : "\u2212") + Math.abs(s[0]);
			BcUi.button(g, font, bx, by, 22, 18, label,
					BcUi.State.of(false, BcUi.in(mouseX, mouseY, bx, by, 22, 18), true));
		}
		/* The current size, centred in its well. */
		BcUi.well(g, x + 53, y + STEP_Y, x + 123, y + STEP_Y + 18);
		String size = n + " \u00d7 " + n;
		// 88 is the centre of the well, halfway between 53 and 123.
		g.text(font, Component.literal(size), x + 88 - font.width(size) / 2,
				y + STEP_Y + 5, 0xFFEEF1F5, false);
		/* Presets jump straight to a size; the current one is lit. */
		for (int i = 0; i < PRESETS.length; i++) {
			int bx = x + 8 + i * 18;
			int by = y + PRESET_Y;
			BcUi.button(g, font, bx, by, 17, 16, String.valueOf(PRESETS[i]),
					BcUi.State.of(PRESETS[i] == n, BcUi.in(mouseX, mouseY, bx, by, 17, 16), true));
		}
		/* A bordered box behind every slot. */
		for (Slot slot : menu.slots) {
			// The box starts one pixel outside the slot so that an 18 square frames the 16 slot.
			int sx = x + slot.x - 1;
			int sy = y + slot.y - 1;
			BcUi.bordered(g, sx, sy, sx + 18, sy + 18, 0xFF2A2F3A, 0xFF0B0C10);
		}
		/* The tile slots' captions. */
		g.text(font, Component.literal("Tiles"), x + 50, y + 62 + 4, 0xFFB7BEC9, false);
		g.text(font, Component.literal(n == 1 ? "single" : n + " a side"),
				x + 102, y + 62 + 4, 0xFFB7BEC9, false);
		/* The seam between the chiselling and the player's own inventory. */
		BcUi.rule(g, x + 8, y + inventoryLabelY - 3, imageWidth - 16, 0xFF3C4351);
	}

	protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		// The title is drawn by the masthead, so only the inventory caption is drawn here.
		g.text(font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0xFFB7BEC9, false);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		if (event.button() == 0) {
			double mx = event.x();
			double my = event.y();
			for (int[] s : STEPS) {
				// These hit boxes use the same offsets and sizes as the drawn buttons.
				if (BcUi.in(mx, my, leftPos + s[1], topPos + STEP_Y, 22, 18)) {
					send(menu.size() + s[0]);
					return true;
				}
			}
			for (int i = 0; i < PRESETS.length; i++) {
				if (BcUi.in(mx, my, leftPos + 8 + i * 18, topPos + PRESET_Y, 17, 16)) {
					send(PRESETS[i]);
					return true;
				}
			}
		}
		return super.mouseClicked(event, doubleClick);
	}
}
