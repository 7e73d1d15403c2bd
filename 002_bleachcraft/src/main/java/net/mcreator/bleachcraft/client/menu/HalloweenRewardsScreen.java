/*
 * Shows a non-pausing reward card built from a soul count and a comma-joined list of gear ids. The
 * constructor splits and freezes the id list once. Each frame, extractRenderState scales the
 * painted card to the window, then lays the title, the soul line and one painted slot per gear id
 * over it, naming each slot through the wearable catalog. The QuestMapArt instance owns the
 * painted textures for the screen's life and is closed in removed.
 */
package net.mcreator.bleachcraft.client.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.client.quest.HalloweenRewardsPaint;
import net.mcreator.bleachcraft.gear.BleachWearableCatalog;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The Halloween rewards card: the souls the run paid out and every piece of gear it granted, one
 * framed slot each. A preview shows a sample payout and says so.
 */
public final class HalloweenRewardsScreen extends Screen {
	private static final int TEXT = 0xFFE6EAF0;
	private static final int SOFT = 0xFFB7BEC9;
	private static final int GOLD = 0xFFFFC45C;
	/** Card rows, the rule's row, and the slot size, in canvas texels. */
	private static final int ROWS = 220;
	private static final int RULE_Y = 40;
	private static final int SLOT = 36;

	private final long souls;
	private final List<String> gear;
	private final boolean preview;
	private final QuestMapArt art = new QuestMapArt("halloween_rewards");

	public HalloweenRewardsScreen(long souls, String outfit, boolean preview) {
		super(Component.translatableWithFallback("screen.bleachcraft.halloween_rewards", "Halloween Rewards"));
		this.souls = souls;
		this.preview = preview;
		// The gear ids arrive comma-joined; an empty string means nothing was granted.
		List<String> ids = new ArrayList<>();
		// Null counts as empty, blank pieces are dropped and the rest are trimmed, so " a, ,b,"
		// yields [a, b] and an empty string yields no gear.
		for (String id : (outfit == null ? "" : outfit).split(","))
			if (!id.isBlank())
				ids.add(id.trim());
		// The copy is unmodifiable, so gear() can hand out the field itself.
		this.gear = List.copyOf(ids);
	}

	/** The gear granted, by id, in the order the server sent it. */
	List<String> gear() {
		return gear;
	}

	static String gearName(String id) {
		BleachWearableCatalog.Wearable wearable = BleachWearableCatalog.get(id);
		// Falls back to the raw id when the catalog has no entry for it or the entry's display
		// name is blank.
		return wearable == null || wearable.displayName().isBlank() ? id : wearable.displayName();
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		// One canvas texel per GUI pixel, or less on a narrow window.
		float texel = Math.min(1f, (width - 20) / (float) HalloweenRewardsPaint.COLS);
		float x = (width - HalloweenRewardsPaint.COLS * texel) / 2f;
		// Centred vertically, but never closer than 10 pixels to the top on a short window.
		float y = Math.max(10f, (height - ROWS * texel) / 2f);
		double titleWidth = font.width(title) + 16;
		art.draw(graphics, "card", ROWS + "|" + titleWidth, () -> HalloweenRewardsPaint.card(ROWS, titleWidth, RULE_Y),
				x, y, texel, 1f);
		int left = Math.round(x + 22 * texel);
		graphics.centeredText(font, title, width / 2, Math.round(y + 14 * texel), GOLD);
		// Text starts 10 texels below the rule row; left is 22 texels in from the card's edge.
		int line = Math.round(y + (RULE_Y + 10) * texel);
		// Locale.ROOT grouping gives 12345 as "12,345" on every client.
		graphics.text(font, String.format(Locale.ROOT, "Souls: %,d", souls), left, line, TEXT, false);
		line += 16;
		// With no gear the placeholder takes the slot row and the loop below draws nothing.
		if (gear.isEmpty()) {
			graphics.text(font, "No gear this time.", left, line, SOFT, false);
		}
		int slotY = line;
		// Two columns 180 texels apart and rows every SLOT + 6 = 42 texels; i / 2 is integer
		// division, so gear 3 lands in column 1 of row 1, at left + 180·texel and slotY +
		// 42·texel.
		for (int i = 0; i < gear.size(); i++) {
			int slotX = Math.round(left + i % 2 * 180 * texel);
			int rowY = Math.round(slotY + i / 2 * (SLOT + 6) * texel);
			art.draw(graphics, "slot", SLOT, () -> HalloweenRewardsPaint.slot(SLOT), slotX, rowY, texel, 1f);
			// The name sits 42 texels right of the slot's left edge and SLOT / 2 − 4 = 14 texels
			// down, about level with its middle.
			graphics.text(font, gearName(gear.get(i)), Math.round(slotX + (SLOT + 6) * texel),
					Math.round(rowY + (SLOT / 2f - 4) * texel), TEXT, false);
		}
		// The preview note sits 18 texels above the card's bottom row.
		if (preview)
			graphics.centeredText(font, "Preview: a sample payout", width / 2, Math.round(y + (ROWS - 18) * texel), SOFT);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void removed() {
		// Released before super.removed, so the painted textures do not outlive the screen.
		art.close();
		super.removed();
	}
}
