/*
 * A non-pausing screen that lists the player's faction facts as label and value rows under a
 * centred title and a thin rule. rows() rebuilds the list from the player variables on every
 * render, so the rows always reflect the latest synced values. Closing the screen hands control
 * back to the screen passed in.
 */
package net.mcreator.bleachcraft.client.menu;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.data.RankData;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The faction page of the inventory ring: the player's race, clan, rank and squad, read from the
 * synced player variables. Closing it returns to the screen it was opened from.
 */
public final class BleachFactionScreen extends Screen {
	/**
	 * ARGB colours: opaque text, softer opaque labels, and a translucent rule.
	 */
	private static final int TEXT = 0xFFE6EAF0;
	private static final int SOFT = 0xFFB7BEC9;
	private static final int RULE = 0x66B7BEC9;

	private final @Nullable Screen parent;

	public BleachFactionScreen(@Nullable Screen parent) {
		super(Component.translatable("screen.bleachcraft.faction"));
		this.parent = parent;
	}

	/** The rows shown: a label and its value, for every fact the player has. */
	List<String[]> rows() {
		List<String[]> rows = new ArrayList<>();
		// Without a client or a player the list is empty, and only the title and the rule are
		// drawn.
		if (minecraft == null || minecraft.player == null)
			return rows;
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(minecraft.player);
		// The Faction row is always present and falls back to Human when the race is blank.
		rows.add(new String[] {"Faction", display(vars.Race, "Human")});
		String clan = display(vars.Clan, "");
		// A clan of None, in any case, counts as no clan and gets no row.
		if (!clan.isEmpty() && !"None".equalsIgnoreCase(clan))
			rows.add(new String[] {"Clan", clan});
		// The rank string is cleaned first and then passed through RankData.displayName; the row
		// appears only when that result is non-empty.
		String rank = RankData.displayName(display(vars.Rank, ""));
		if (!rank.isEmpty())
			rows.add(new String[] {"Rank", rank});
		// Squad numbers of zero or below show no row.
		if (vars.Squad > 0)
			rows.add(new String[] {"Squad", "Division " + vars.Squad});
		return rows;
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		// The layout is fixed: the title sits at a quarter of the height, a 180-pixel rule lies 14
		// px below it, and rows start 10 px lower at 14 px spacing. Labels start 90 px left of
		// centre and values 10 px left of centre.
		int center = width / 2;
		int y = height / 4;
		graphics.centeredText(font, title, center, y, TEXT);
		y += 14;
		graphics.fill(center - 90, y, center + 90, y + 1, RULE);
		y += 10;
		for (String[] row : rows()) {
			graphics.text(font, row[0], center - 90, y, SOFT, false);
			graphics.text(font, row[1], center - 10, y, TEXT, false);
			y += 14;
		}
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void onClose() {
		minecraft.gui.setScreen(parent);
	}

	private static String display(@Nullable String raw, String fallback) {
		// Trims the value, strips every double quote and falls back when nothing is left; for
		// example, a stored "\"Quincy\"" shows as Quincy, and a null or whitespace value shows the
		// fallback.
		String clean = raw == null ? "" : raw.trim().replace("\"", "");
		return clean.isBlank() ? fallback : clean;
	}
}
