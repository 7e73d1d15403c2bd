/*
 * Adds a HUD layer above the hotbar that draws fading damage numbers near the screen centre and,
 * while the last-hit target is a training dummy with stats, a panel at the top right. The panel
 * lists DPS, total damage, up to four breakdown rows and up to three leaderboard rows. All data is
 * read from DamageFeedbackClientState on each frame. register must be handed the mod event bus so
 * the layer is added when GUI layers are registered.
 */
package net.mcreator.bleachcraft.client.render.overlay;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.client.menu.QuestArt;
import net.mcreator.bleachcraft.combat.DamageDisplayType;
import net.mcreator.bleachcraft.network.DamageDummyStatsS2CPayload;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.joml.Matrix3x2fStack;

public final class DamageFeedbackOverlayClient {
	private static final Identifier LAYER_ID = Identifier.fromNamespaceAndPath("bleachcraft", "damage_feedback");
	private static final int FLOAT_LIFETIME_MS = 1500;
	private static final QuestArt ART = new QuestArt("dummy_stats");

	private DamageFeedbackOverlayClient() {}

	public static void register(IEventBus modBus) {
		modBus.addListener(DamageFeedbackOverlayClient::onRegisterGuiLayers);
	}

	private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
		event.registerAbove(VanillaGuiLayers.HOTBAR, LAYER_ID, DamageFeedbackOverlayClient::renderLayer);
	}

	/**
	 * With no level or player the shared state is cleared. A hidden HUD only skips drawing and
	 * leaves the state as it is.
	 */
	private static void renderLayer(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		Minecraft minecraft = Minecraft.getInstance();
		LocalPlayer player = minecraft == null ? null : minecraft.player;
		if (minecraft == null || minecraft.level == null || player == null) {
			DamageFeedbackClientState.clear();
			return;
		}
		if (minecraft.gui.hud.isHidden()) return;

		Font font = minecraft.font;

		renderFloatingNumbers(graphics, font);
		// The stats panel belongs to the training dummy last hit, while its stats are fresh.
		DamageFeedbackClientState.ActiveTarget target = DamageFeedbackClientState.getActiveTarget();
		DamageFeedbackClientState.DummyStats stats = target.dummy ? DamageFeedbackClientState.getDummyStats(target.entityId) : null;
		if (stats != null) renderDummyStats(graphics, font, stats);
	}

	private static void renderFloatingNumbers(GuiGraphicsExtractor graphics, Font font) {
		long now = System.currentTimeMillis();
		List<DamageFeedbackClientState.FloatingEntry> entries = DamageFeedbackClientState.getFloatingEntries();
		int centerX = graphics.guiWidth() / 2;
		int baseY = graphics.guiHeight() / 2 - 42;
		for (DamageFeedbackClientState.FloatingEntry entry : entries) {
			long age = now - entry.bornMs;
			// Entries are skipped here rather than removed, both when older than 1500 ms and when
			// their birth time is ahead of the current clock.
			if (age < 0L || age > FLOAT_LIFETIME_MS) continue;
			// Example: at age 750 ms, progress is 0.5, alpha is round(127.5) = 128 and the number
			// has risen round(17.0) = 17 px.
			float progress = age / (float) FLOAT_LIFETIME_MS;
			int alpha = Math.max(0, Math.min(255, Math.round(255.0F * (1.0F - progress))));
			int color = (alpha << 24) | (colorFor(entry) & 0xFFFFFF);
			String text = formatDamage(entry.damage, entry.critical);
			// Numbers are spread over five columns 18 px apart, from -36 to +36 px, and each
			// further group of five sits 10 px higher. For example, index 7 lands in the centre
			// column, one step up.
			int offsetX = (entry.sequenceIndex % 5 - 2) * 18;
			int offsetY = Math.round(progress * 34.0F) + entry.sequenceIndex / 5 * 10;
			graphics.centeredText(font, text, centerX + offsetX, baseY - offsetY, color);
		}
	}

	private static void renderDummyStats(GuiGraphicsExtractor graphics, Font font,
			DamageFeedbackClientState.DummyStats stats) {
		QuestArt.Metrics metrics = QuestArt.metrics();
		// use the small text size unless it is too tiny, then fall back to the larger one
		int textSize = metrics.t3() <= 1 ? Math.max(1, metrics.t2()) : metrics.t3();
		int unit = metrics.t2();
		List<String[]> rows = new ArrayList<>();
		// label, value, tone
		rows.add(new String[] {"DPS", String.format(Locale.US, "%.1f", Float.valueOf(stats.dps)), "dps"});
		rows.add(new String[] {"Total", String.format(Locale.US, "%,.1f", Float.valueOf(stats.totalDamage)), "total"});
		// At most four breakdown rows are shown; any further entries are dropped from the panel.
		for (int i = 0; i < Math.min(4, stats.breakdown.size()); i++) {
			DamageDummyStatsS2CPayload.BreakdownEntry
					entry = stats.breakdown.get(i);
			rows.add(new String[] {entry.label(), String.format(Locale.US, "%.1f", Float.valueOf(entry.damage())),
					"part"});
		}
		int leaders = Math.min(3, stats.leaderboard.size());
		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			// Scaling by 1/guiScale lays the panel out in the unscaled units of metrics.width()
			// and height(), not in GUI units.
			pose.scale(1.0F / metrics.guiScale(), 1.0F / metrics.guiScale());
			// The right edge sits 1.2% in from the screen edge and the panel is 20% wide. For
			// example, at width 1920: right 1896.96, width 384, left 1512.96.
			float right = metrics.width() - 0.012F * metrics.width();
			float width = 0.2F * metrics.width();
			float left = right - width;
			float y = 0.05F * metrics.height();

			// Example: textSize 2 gives a line height of round(35.2) = 35.
			int lineH = Math.round(16 * textSize * 1.1F);
			int titleH = 18 * unit;
			// The leaderboard term must match the drawing below: 3u and 5u of spacing around the
			// rule, a heading line, then one line per leader. Example with unit 2, textSize 2, six
			// rows and three leaders: 36 + 210 + (16 + 35 + 105) + 8 = 410.
			float height = (float) (titleH + rows.size() * lineH + (leaders > 0 ? (8 * unit) + lineH + leaders * lineH
					: 0) // title rule + heading + rows
					+ 4 * unit); // bottom padding
			// The band is sized in multiples of unit, with 12 units of margin on each side and 5
			// above and below, and never fewer than 8 units in either direction.
			ART.band(graphics, left - 12 * unit, y - 5 * unit, Math.max(8, Math.round((width + 24 * unit) / unit)),
					Math.max(8, Math.round((height + 10 * unit) / unit)), unit, 200, 1.0F);
			diamond(graphics, left + 3 * unit, y + 8 * unit, 3 * unit, 0xFF2B52F0);
			QuestArt.text(graphics, font, "TRAINING DUMMY", left + 9 * unit, y, unit, 1.0F, 0xFFEEF1F5);
			float cursor = y + titleH;
			float valueRight = right - 2 * unit;
			for (String[] row : rows) {
				int colour = row[2].equals("dps") ? 0xFFB9C6F2
						: (row[2].equals("total") ? 0xFFEEF1F5 : 0xFF8B93A0);
				int valueWidth = QuestArt.width(font, row[1], textSize, 1.0F);
				// The label is ellipsised to the width left after the right-aligned value and
				// padding, so the two cannot overlap.
				QuestArt.text(graphics, font, CharacterSelectType.ellipsise(font, row[0], textSize, textSize,
						Math.round(width - 14 * unit - valueWidth - 6 * unit)), left + 12 * unit, cursor, textSize,
						1.0F, colour);
				QuestArt.textRight(graphics, font, row[1], valueRight, cursor, textSize, 1.0F, colour);
				cursor += lineH;
			}
			if (leaders > 0) {
				cursor += 3 * unit;
				ART.rule(graphics, "dummy_leaders", left + 12 * unit, valueRight, cursor, 0.6F, 1.0F);
				cursor += 5 * unit;
				QuestArt.text(graphics, font, "LEADERBOARD", left + 12 * unit, cursor, textSize, 1.0F, 0xFF2B52F0);
				cursor += lineH;
				for (int i = 0; i < leaders; i++) {
					DamageDummyStatsS2CPayload.LeaderboardEntry
							entry = stats.leaderboard.get(i);
					// First place is drawn brighter than the other leaders.
					int colour = i == 0 ? 0xFFEEF1F5 : 0xFFB7BEC9;
					String value = String.format(Locale.US, "%.1f dps", Float.valueOf(entry.dps()));
					int valueWidth = QuestArt.width(font, value, textSize, 1.0F);
					QuestArt.text(graphics, font, CharacterSelectType.ellipsise(font, i + 1 + ". " + entry.playerName(),
							textSize, textSize, Math.round(width - 14 * unit - valueWidth - 6 * unit)), left + 12 * unit,
							cursor, textSize, 1.0F, colour);
					QuestArt.textRight(graphics, font, value, valueRight, cursor, textSize, 1.0F, colour);
					cursor += lineH;
				}
			}
		}
		finally {
			// Popping in finally keeps the 1/guiScale scale from leaking into later layers if
			// drawing throws.
			pose.popMatrix();
		}
	}

	/**
	 * Fills one 1-px row per dy, with half-width r minus |dy|. For example, r = 3 gives row widths
	 * 1, 3, 5, 7, 5, 3, 1.
	 */
	private static void diamond(GuiGraphicsExtractor graphics, float cx, float cy, int r, int colour) {
		for (int dy = -r; dy <= r; dy++) {
			int half = r - Math.abs(dy);
			graphics.fill(Math.round(cx - half), Math.round(cy + dy), Math.round(cx + half + 1.0F),
					Math.round(cy + dy + 1.0F), colour);
		}
	}

	private static int colorFor(DamageFeedbackClientState.FloatingEntry entry) {
		// The critical flag takes precedence over the display type. Types other than CRIT, REIATSU
		// and PHYSICAL fall through to purple.
		if (entry.critical || entry.type == DamageDisplayType.CRIT) return 0xFFFF3333;
		if (entry.type == DamageDisplayType.REIATSU) return 0xFF00BBFF;
		if (entry.type == DamageDisplayType.PHYSICAL) return 0xFFFFFFFF;
		return 0xFFCC66FF;
	}

	private static String formatDamage(float damage, boolean critical) {
		// Values of 10 or more are rounded to whole numbers and smaller ones keep one decimal. For
		// example, 12.6 becomes "13", 3.4 stays "3.4", and a critical 12.6 becomes "13!".
		String value =
				damage >= 10.0F ? Integer.toString(Math.max(0, Math.round(damage))) : String.format(Locale.US,
						"%.1f", Float.valueOf(damage));
		return critical ? value + "!" : value;
	}
}
