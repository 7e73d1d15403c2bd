package net.mcreator.bleachcraft.client.worldboss;

import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.client.hud.BleachHudCanvas;
import net.mcreator.bleachcraft.client.hud.BleachStatusHudLayout;
import net.mcreator.bleachcraft.client.menu.QuestArt;
import net.mcreator.bleachcraft.client.menu.QuestUiPaint;
import net.mcreator.bleachcraft.client.order.OrderArrowMath;
import net.mcreator.bleachcraft.client.quest.QuestMapScreen;
import net.mcreator.bleachcraft.client.tutorial.TutorialClient;
import net.mcreator.bleachcraft.story.quest.OrderBoardPayload;
import net.mcreator.bleachcraft.story.quest.QuestSyncPayload;
import net.mcreator.bleachcraft.story.quest.QuestWaypointPayload;
import net.mcreator.bleachcraft.story.worldboss.WorldBossPayload;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

/**
 * The world boss on the player's HUD: a banner for the call and the outcome, a card while the wall
 * stands, a pointer toward the site, and the break bar during the fight.
 *
 * Everything is drawn in window pixels: the pose is scaled down by the GUI scale once per layer.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class WorldBossHudLayer {

	/** The alarm red the card and banners are drawn in. */
	static final int EMERGENCY = 0xFF4848;

	private static final int CAP = 10;
	private static final int CAP_TOP = 2;
	/** Within this distance of the wall the card tells the player they are at the dome. */
	private static final double NEAR = 32.0;
	/**
	 * The light, mid, dark and outline shades, picked by pointerColour.
	 */
	private static final int[] POINTER = {0xFFFF9A8A, 0xFFE8382E, 0xFFA01A14, 0xE63A0808};
	private static final int POINTER_TIP = 0xFFFFF1E8;
	private static final int RING_DOT = 0x80FF4A40;
	private static final int RING_MAJOR = 0xC0FF7A6E;
	/** The pointer grid in pixels. */
	private static final int POINTER_GRID = 17;

	/** Band rows per texel of content height. */
	private static final float BAND_TALL = 2.0F;
	/** The share of a band's box that obstacles must stay clear of. */
	private static final float FOOT_W = 0.9F;
	private static final float FOOT_H = 0.83F;

	/** The share of a band's width its widest line may take. */
	private static final float WORDS_W = 0.76F;

	/**
	 * A non-breaking space. The balanced wrapper splits on whitespace only, so words joined by it stay
	 * together; it is drawn as an ordinary space.
	 */
	private static final char KEEP = '\u00A0';

	private static final String KEY = "worldboss.bleachcraft.hud.";

	private static final Identifier LAYER = Identifier.fromNamespaceAndPath("bleachcraft", "world_boss_hud");
	private static final Identifier BREAK = Identifier.fromNamespaceAndPath("bleachcraft", "world_boss_break");
	private static final Identifier BARS_MARK = Identifier.fromNamespaceAndPath("bleachcraft", "world_boss_bars_mark");

	private static final QuestUiPaint ART = new QuestUiPaint("world_boss_hud");
	private static final QuestArt BANDS = new QuestArt("world_boss_hud");

	/** The lowest Y the boss bars reached this frame, in window pixels; the break banner sits below it. */
	private static int barsBottom;
	/** Whether the pointer drew this frame. */
	private static boolean pointerShown;

	private static final Map<String, List<String>> WRAPS = new LinkedHashMap<>();

	private WorldBossHudLayer() {}

	@SubscribeEvent
	public static void register(RegisterGuiLayersEvent event) {
		event.registerBelow(VanillaGuiLayers.CHAT, LAYER, WorldBossHudLayer::render);
		// This layer sits just below the boss bars and resets barsBottom each frame, so the bar
		// events that follow start from zero. renderBreak, registered above the bars, then reads
		// that frame's lowest edge.
		event.registerBelow(VanillaGuiLayers.BOSS_OVERLAY, BARS_MARK, (graphics, tracker) -> barsBottom = 0);
		event.registerAbove(VanillaGuiLayers.BOSS_OVERLAY, BREAK, WorldBossHudLayer::renderBreak);
	}

	/** Track the bars' bottom edge, canceled bars included, so the break banner sits below them. */
	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
	public static void bossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
		float scale = Minecraft.getInstance().getWindow().getGuiScale();
		// A canceled bar takes its bottom as y plus its increment less 9; a drawn bar takes y + 6.
		// Both are in GUI pixels and are scaled to window pixels here.
		int bottom = event.isCanceled()
				? Math.round((event.getY() - 9 + event.getIncrement()) * scale)
				: Math.round((event.getY() + 6) * scale);
		// Several bars may report in one frame; only the lowest edge is kept.
		barsBottom = Math.max(barsBottom, bottom);
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		// Observing waits until a level is loaded.
		if (Minecraft.getInstance().level != null)
			WorldBossHud.observe();
	}

	@SubscribeEvent
	public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
		WorldBossHud.clear();
		// Cached wraps are dropped with the session.
		WRAPS.clear();
	}

	/** Whether the pointer was drawn this frame. */
	static boolean pointerShown() {
		return pointerShown;
	}

	private static String tr(String key, Object... args) {
		return I18n.get(KEY + key, args);
	}

	/** The quest tracker's greedy wrap, cached by text, width and style. */
	private static List<String> wrap(Font font, String text, int width, int v, boolean bold, int maxLines) {
		// The NUL after the text keeps text ending in digits from running into the width field.
		String key = text + '\0' + width + '/' + v + '/' + bold + '/' + maxLines;
		List<String> lines = WRAPS.get(key);
		if (lines == null) {
			// The cache is bounded by dropping everything once it holds more than 64 entries, not
			// by evicting the oldest.
			if (WRAPS.size() > 64) WRAPS.clear();
			lines = QuestUiPaint.wrap(text, width, s -> QuestUiPaint.bodyWidth(font, s, v, bold), maxLines);
			WRAPS.put(key, lines);
		}
		return lines;
	}

	/**
	 * Wraps at the narrowest width that keeps the line count the greedy wrap needs, found by a binary
	 * search, so the lines come out evenly long. Cached like {@link #wrap}.
	 */
	private static List<String> balanced(Font font, String text, int width, int v, int maxLines) {
		// The "=" prefix and the four-field tail keep balanced entries apart from greedy ones in
		// the shared cache.
		String key = "=" + text + '\0' + width + '/' + v + '/' + maxLines;
		List<String> lines = WRAPS.get(key);
		if (lines != null) return lines;
		if (WRAPS.size() > 64) WRAPS.clear();
		// Measuring the plain form gives a non-breaking space the width of an ordinary space.
		QuestUiPaint.Measure measure = s -> QuestUiPaint.bodyWidth(font, plain(s), v, false);
		lines = QuestUiPaint.wrap(text, width, measure, maxLines);
		int n = lines.size();
		// Only a multi-line wrap that was not cut short is rebalanced. An ellipsised wrap has
		// already run out of lines.
		if (n > 1 && !lines.get(n - 1).endsWith("...")) {
			// The search starts no lower than half the width or the widest single word, whichever
			// is larger. Below the widest word, no wrap could keep that word on one line.
			int lo = width / 2, hi = width;
			for (String word : text.strip().split("\\s+")) lo = Math.max(lo, measure.width(word));
			// When one word is wider than the whole width, lo ends above hi and the greedy lines
			// are kept.
			if (lo <= hi) {
				while (lo < hi) {
					int mid = (lo + hi) >>> 1;
					// The wrap is allowed n + 1 lines so that a width that is too narrow shows up
					// as an extra line instead of being hidden by truncation. The search finds the
					// smallest width that still fits in n lines.
					if (QuestUiPaint.wrap(text, mid, measure, n + 1).size() <= n) hi = mid;
					else lo = mid + 1;
				}
				lines = QuestUiPaint.wrap(text, lo, measure, maxLines);
			}
		}
		WRAPS.put(key, lines);
		return lines;
	}

	/** Turns non-breaking spaces back into plain spaces for measuring and drawing. */
	private static String plain(String line) {
		return line.replace(KEEP, ' ');
	}

	/** A title texel of at least seven-tenths of the body size. */
	private static int titleTexel(QuestUiPaint.Metrics m, int base) {
		return Math.max(base, Math.ceilDiv(7 * m.v(), 10));
	}

	/** Where the status widget sits, in window pixels. */
	private static int[] statusBox() {
		Window window = Minecraft.getInstance().getWindow();
		float k = BleachHudCanvas.compute(window.getWidth(), window.getHeight(),
				window.getGuiScale(), 3.0F).poseScale() * window.getGuiScale();
		BleachStatusHudLayout.Layout layout = BleachStatusHudLayout.fixed();
		return new int[]{0, 0, Math.round((layout.originX() + layout.drawWidth()) * k),
				Math.round((layout.originY() + layout.drawHeight()) * k)};
	}

	/**
	 * Places a band of {@code rows} by up to {@code want} columns around the preferred middle, or below any
	 * obstacle, narrowing it to the gap the obstacles leave at that height. Each candidate costs its shift
	 * from the centre, its drop and its lost columns; the cheapest wins.
	 *
	 * @return {x, y, cols}, or null when no candidate keeps at least {@code min} columns.
	 */
	private static float @Nullable [] fit(QuestUiPaint.Metrics m, int t, int want, int min, int rows, float mid,
			float wordsHalf, float floor, List<int[]> obstacles) {
		float h = rows * t;
		float gap = 3 * t;
		float centre = m.width() / 2.0F;
		List<Float> mids = new ArrayList<>();
		mids.add(mid);
		for (int[] o : obstacles) {
			// The candidate middle puts the footprint's top one gap below the obstacle's bottom.
			float under = o[3] + gap + h * FOOT_H / 2.0F;
			if (under > mid) mids.add(under);
		}
		float[] best = null;
		float bestCost = Float.MAX_VALUE;
		for (float y : mids) {
			// A candidate below an obstacle is dropped when its content would reach past the
			// floor. The preferred middle is always tried.
			if (y != mid && y + wordsHalf > floor) continue;
			float fy0 = y - h * FOOT_H / 2.0F, fy1 = y + h * FOOT_H / 2.0F;
			float lo = gap, hi = m.width() - gap;
			for (int[] o : obstacles) {
				// Obstacles that miss the footprint vertically, gap included, do not narrow it.
				if (o[3] + gap <= fy0 || o[1] - gap >= fy1) continue;
				// An obstacle whose centre is left of the screen centre pushes the left bound
				// right; any other pulls the right bound left.
				if ((o[0] + o[2]) / 2.0F < centre) lo = Math.max(lo, o[2] + gap);
				else hi = Math.min(hi, o[0] - gap);
			}
			// Columns fill the gap at that height, counting only the footprint share. For example,
			// a 400 px gap with t = 4 gives floor(400 / 0.9 / 4) = 111, capped at want.
			int cols = Math.min(want, (int) Math.floor((hi - lo) / FOOT_W / t));
			if (cols < min) continue;
			float fw = cols * t * FOOT_W;
			// Since cols * t * FOOT_W never exceeds hi - lo, the clamp's lower bound never passes
			// its upper one.
			float cx = Math.clamp(centre, lo + fw / 2.0F, hi - fw / 2.0F);
			// Every term is in pixels: sideways shift, drop below the preferred middle, and lost
			// columns times t.
			float cost = Math.abs(cx - centre) + (y - mid) + (want - cols) * t;
			if (cost < bestCost) {
				bestCost = cost;
				// x is centred on the full band width, not the footprint, so the band's margin
				// overhangs the footprint evenly.
				best = new float[]{Math.round(cx - cols * t / 2.0F), Math.round(y - h / 2.0F), cols};
			}
		}
		return best;
	}

	/**
	 * Opacity 0 to 1 by age in seconds: four steps in over the first 0.24 seconds, held, then four steps
	 * out over the last 0.9 seconds before {@code hold}.
	 */
	private static float fade(double age, double hold) {
		if (age < 0.0) return 0.0F;
		// Four steps of 0.06 seconds. Age 0 gives 0.25 and age 0.07 gives 0.5, so the first frame
		// is never fully transparent.
		if (age < 0.24) return (float) (Math.floor(age / 0.24 * 4.0) + 1.0) / 4.0F;
		double out = age - (hold - 0.9);
		// Out steps round up. Age 0.3 seconds into the last 0.9 gives 1 - 2/4 = 0.5, and 0 from
		// the end of the hold onward. An infinite hold never fades out.
		return (out > 0.0) ? 1.0F - (float) Math.ceil(Math.min(1.0, out / 0.9) * 4.0) / 4.0F : 1.0F;
	}

	// The persistent plate

	private static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		// This is reset before any early return, so pointerShown() reads false on frames where
		// nothing drew.
		pointerShown = false;
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.level == null) return;
		if (minecraft.gui.hud.isHidden()) return;
		WorldBossPayload view = WorldBossHud.view();
		double t = WorldBossHud.now();
		double call = WorldBossHud.callAge(t);
		double outcome = WorldBossHud.outcomeAge(t);
		boolean card = view.wallUp() && !(minecraft.gui.screen() instanceof QuestMapScreen);
		if (!card && call < 0.0 && outcome < 0.0) return;

		Font font = minecraft.font;
		WorldBossHud.Site site = WorldBossHud.site(view);
		QuestUiPaint.Metrics m = QuestUiPaint.metrics();
		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			pose.scale(1.0F / m.guiScale(), 1.0F / m.guiScale());
			int[] hud = statusBox();
			// The card is only measured here, so the banners can avoid it. It is painted after the
			// banner so that a banner with no room beside it can suppress it.
			int[] cardBox = card ? drawCard(null, font, m, view, site, false) : null;
			boolean cardStays = true;
			// The call banner wins over the outcome banner and shows only while the boss is
			// active.
			if (call >= 0.0 && view.active())
				cardStays = drawCall(graphics, font, m, view, site, call, hud, cardBox);
			else if (outcome >= 0.0)
				cardStays = drawOutcome(graphics, font, m, outcome, hud, cardBox);
			if (card && cardStays) drawCard(graphics, font, m, view, site, true);
			if (card && site != null && pointerWanted(minecraft, view, site)) {
				// The pointer stays hidden while the call banner shows, then fades in from the end
				// of the call and never fades out.
				float alpha = call >= 0.0 ? 0.0F : fade(WorldBossHud.sinceCall(t), Double.POSITIVE_INFINITY);
				if (alpha > 0.0F) {
					drawPointer(graphics, m, minecraft.player, site, delta.getGameTimeDeltaPartialTick(false), alpha);
					pointerShown = true;
				}
			}
		} finally {
			// This pops in finally so an exception while drawing cannot leave the GUI-scale undo
			// on the pose.
			pose.popMatrix();
		}
	}

	private record Row(String text, boolean current) {}

	private static List<Row> rows(WorldBossPayload view, WorldBossHud.@Nullable Site site) {
		List<Row> rows = new ArrayList<>();
		boolean near = site != null && site.here() && site.fromWall() <= NEAR;
		if (view.state() == 1) {
			rows.add(new Row(tr("opens_in", WorldBossHud.clock(WorldBossHud.ticksToOpen())), true));
			if (site != null) rows.add(new Row(near ? tr("at_dome") : WorldBossHud.whereLine(site), false));
		} else if (view.inside()) {
			rows.add(new Row(tr("time_left", WorldBossHud.clock(WorldBossHud.fightTicksLeft())), true));
			rows.add(new Row(tr("fighters", view.participants()), false));
		} else {
			rows.add(new Row(tr("in_progress", view.participants()), true));
			if (site != null) rows.add(new Row(near ? tr("enter_hint") : WorldBossHud.whereLine(site), false));
		}
		return rows;
	}

	/** The card's column in window pixels, anchored to the right edge: {left, right, preferred bottom}. */
	private static int[] column(QuestUiPaint.Metrics m) {
		int u = m.u();
		// The width is 19 per cent of the window, rounded to whole texels and held between 300 and
		// 360 texels. For example, a width of 1920 with u = 2 gives 364, raised to 600.
		int w = Math.max(300 * u, Math.min(360 * u, Math.round(m.width() * 0.19F / u) * u));
		int x1 = m.width() - Math.round(m.width() * 0.012F);
		return new int[]{x1 - w, x1, Math.round(m.height() * .3F) - 18 * u};
	}

	private static int[] drawCard(@Nullable GuiGraphicsExtractor graphics, Font font, QuestUiPaint.Metrics m,
			WorldBossPayload view, WorldBossHud.@Nullable Site site, boolean paint) {
		int u = m.u(), v = m.v();
		int[] box = column(m);
		int x0 = box[0], x1 = box[1];
		float tx = x0 + 15 * u, right = x1 - 10 * u;
		int width = Math.round(right - tx);

		boolean fought = view.state() == 2 && !view.inside();
		String timer = fought ? WorldBossHud.clock(WorldBossHud.fightTicksLeft()) : "";
		// Only a fight in progress outside the dome shows a timer. Its width plus an 8-texel gap
		// is taken from the kicker's room.
		int timerW = timer.isEmpty() ? 0 : QuestUiPaint.upWidth(font, timer, u, 1.0F) + 8 * u;
		String kickerText = view.inside() ? tr("kicker.inside") : WorldBossHud.dimensionName(view);
		String kicker = QuestUiPaint.upFit(font, kickerText, u, width - timerW, 1.5F);
		List<String> title = wrap(font, WorldBossHud.bossName(view.boss()), width, v, true, 2);
		List<Row> rows = rows(view, site);

		List<List<String>> wrapped = new ArrayList<>();
		float ky = 13 * u, ty = ky + CAP * u + 7 * u;
		float ry = ty + title.size() * m.line() + 3 * u;
		float y = ry + 7 * u;
		float[] at = new float[rows.size()];
		for (int i = 0; i < rows.size(); i++) {
			List<String> lines = balanced(font, rows.get(i).text(), width, v, 3);
			wrapped.add(lines);
			at[i] = y;
			y += lines.size() * m.line() + (i < rows.size() - 1 ? 5 * u : 0);
		}
		float end = y + 12 * u;

		int cols = Math.round((float) (x1 - x0) / u);
		int rowsT = Math.round(end / u);
		// The top is held at least 11 texels plus 2 per cent of the height down, so the plate
		// drawn 11 texels above it stays on screen. Otherwise the card's bottom sits at the
		// column's preferred bottom.
		int y0 = Math.max(Math.round(m.height() * .02F) + 11 * u, box[2] - rowsT * u);
		// The returned box includes the plate above the card, so banners keep clear of it too.
		int[] where = {x0, y0 - 11 * u, x1, y0 + rowsT * u};
		// The measuring pass passes null graphics and stops here with the same box the painting
		// pass returns.
		if (!paint || graphics == null) return where;

		ART.card(graphics, "card", x0, y0, cols, rowsT, u, EMERGENCY, 0.86F, 4, 0.55F);
		QuestUiPaint.up(graphics, font, kicker, tx, y0 + ky, u, 0x8B93A0, 1.5F, 1.0F);
		if (!timer.isEmpty())
			QuestUiPaint.upRight(graphics, font, timer, right, y0 + ky, u, 0xF5D547, 1.0F, 1.0F);
		QuestUiPaint.diamond(graphics, tx - 8 * u, y0 + ty + Math.round(m.cap() / 2.0F), 3 * u, EMERGENCY, 1.0F, false);
		for (int k = 0; k < title.size(); k++)
			QuestUiPaint.body(graphics, font, title.get(k), tx, y0 + ty + k * m.line(), v,
					0xEEF1F5, true, true, 1.0F);
		QuestUiPaint.rule(graphics, tx, right, y0 + ry, u, EMERGENCY, 0.7F);

		for (int i = 0; i < rows.size(); i++) {
			Row row = rows.get(i);
			int ink = row.current() ? 0xF5D547 : 0xB7BEC9;
			float yy = y0 + at[i];
			QuestUiPaint.diamond(graphics, tx - 8 * u, yy + Math.round(m.cap() / 2.0F), 2 * u, ink, 1.0F, !row.current());
			List<String> lines = wrapped.get(i);
			for (int k = 0; k < lines.size(); k++)
				QuestUiPaint.body(graphics, font, plain(lines.get(k)), tx, yy + k * m.line(), v, ink, false, true, 1.0F);
		}
		String label = tr("plate");
		// Rounds up to whole texels: the label width plus 26 texels of padding.
		int pcols = (QuestUiPaint.upWidth(font, label, u, 1.5F) + 26 * u + u - 1) / u;
		float px = x0 + 7 * u, py = y0 - 11 * u;
		ART.plate(graphics, "plate", px, py, pcols, 17, u, EMERGENCY, 0, 1.0F);
		QuestUiPaint.up(graphics, font, label, px + 12 * u, py + 3 * u, u, 0x0A0C11, 1.5F, 1.0F);
		return where;
	}

	/** One line of {@link QuestArt} lettering, centred on {@code centre} with its cap line at {@code capTop}. */
	private static void face(GuiGraphicsExtractor graphics, Font font, String text, float centre, float capTop,
			int texel, float tracking, int rgb, float alpha) {
		if (text.isEmpty() || alpha <= 0.0F) return;
		float x = centre - QuestArt.width(font, text, texel, tracking) / 2.0F;
		QuestArt.text(graphics, font, text, x, capTop - CAP_TOP * texel, texel, tracking, QuestArt.fade(0xFF000000 | rgb, alpha));
	}

	private static void sentences(GuiGraphicsExtractor graphics, Font font, QuestUiPaint.Metrics m, List<String> lines,
			float centre, float y, int rgb, float alpha) {
		for (int k = 0; k < lines.size(); k++) {
			String line = plain(lines.get(k));
			float w = QuestUiPaint.bodyWidth(font, line, m.v(), false);
			QuestUiPaint.body(graphics, font, line, Math.round(centre - w / 2.0F), y + k * m.line(), m.v(),
					rgb, false, true, alpha);
		}
	}

	/** A centred banner: kicker, headline and sentences on a band. Returns whether the card may still draw. */
	private static boolean banner(GuiGraphicsExtractor graphics, Font font, QuestUiPaint.Metrics m,
			String kicker, String headline, int ink, List<String> lines, int[] inks, float alpha, int[] hud, int @Nullable [] cardBox) {
		// A fully faded banner draws nothing and leaves the card alone.
		if (alpha <= 0.0F) return true;
		QuestArt.Metrics a = QuestArt.metrics();
		int t2 = a.t2(), t1 = titleTexel(m, a.t1());
		// The band wants half the screen or enough for the headline, at most nine-tenths of it; sentences
		// wrap within 62 per cent of it.
		int headW = QuestArt.width(font, headline, t1, 2.0F);
		// The band is at least 80 columns; it grows to half the screen, or enough that the
		// headline takes 80 per cent of it.
		int want = Math.max(80, Math.max(Math.round(m.width() * 0.5F / t2), (int) Math.ceil(headW / 0.8F / t2)));
		// The nine-tenths cap is applied last, so it wins over the 80-column floor on narrow
		// windows.
		want = Math.min(want, Math.round(m.width() * 0.9F / t2));
		int textWidth = Math.round(want * t2 * 0.62F);
		int widest = Math.max(Math.min(headW, Math.round(want * t2 * 0.8F)),
				QuestArt.width(font, kicker, t2, 2.0F) + 24 * t2);
		List<List<String>> wrapped = new ArrayList<>();
		float content = 10 * t2 + 7 * t2 + 10 * t1 + 9 * t2;
		for (int i = 0; i < lines.size(); i++) {
			List<String> w = balanced(font, lines.get(i), textWidth, m.v(), 2);
			wrapped.add(w);
			for (String s : w) widest = Math.max(widest, QuestUiPaint.bodyWidth(font, plain(s), m.v(), false));
			content += w.size() * m.line() + (i < lines.size() - 1 ? 3 * t2 : 0);
		}
		// The minimum keeps the widest line within WORDS_W of the band.
		int min = Math.min(want, (int) Math.ceil(widest / WORDS_W / t2));
		int rows = (int) Math.ceil(content / t2 * BAND_TALL);
		float mid = Math.round(m.height() * .25F);
		// The floor is half the screen less 10 GUI pixels, in window pixels.
		float floor = m.height() / 2.0F - 10.0F * m.guiScale();
		boolean cardStays = true;
		float[] at = fit(m, t2, want, min, rows, mid, content / 2.0F, floor,
				cardBox == null ? java.util.List.of(hud) : java.util.List.of(hud, cardBox));
		if (at == null && cardBox != null) {
			// No room beside the card: the card gives way to the banner.
			cardStays = false;
			at = fit(m, t2, want, min, rows, mid, content / 2.0F, floor, java.util.List.of(hud));
		}
		// With no fit even without the card, the band is centred at full width on the preferred
		// middle, over any obstacle.
		if (at == null)
			at = new float[]{Math.round(m.width() / 2.0F - want * t2 / 2.0F), Math.round(mid - rows * t2 / 2.0F), want};
		int cols = (int) at[2];
		float cx = at[0] + cols * t2 / 2.0F, top = at[1];
		// A long headline is ellipsised to the band's width.
		String head = CharacterSelectType.ellipsise(font, headline, t1, 2 * t1, Math.round(cols * t2 * 0.8F));

		BANDS.band(graphics, at[0], top, cols, rows, t2, 214, alpha);
		float y = Math.round(top + (rows * t2 - content) / 2.0F);
		int kw = QuestArt.width(font, kicker, t2, 2.0F);
		QuestUiPaint.diamond(graphics, cx - kw / 2.0F - 9 * t2, y + CAP * t2 / 2.0F, 3 * t2, EMERGENCY, alpha, false);
		face(graphics, font, kicker, cx, y, t2, 2.0F, EMERGENCY, alpha);
		y += CAP * t2 + 7 * t2;
		face(graphics, font, head, cx, y, t1, 2.0F, ink, alpha);
		y += CAP * t1 + 9 * t2;
		for (int i = 0; i < wrapped.size(); i++) {
			// Sentences past the end of inks reuse its last colour.
			sentences(graphics, font, m, wrapped.get(i), cx, y, inks[Math.min(i, inks.length - 1)], alpha);
			y += wrapped.get(i).size() * m.line() + 3 * t2;
		}
		return cardStays;
	}

	/** The banner announcing the boss: the region, where the site is, and when it opens or how many fight. */
	private static boolean drawCall(GuiGraphicsExtractor graphics, Font font, QuestUiPaint.Metrics m,
			WorldBossPayload view, WorldBossHud.@Nullable Site site, double age, int[] hud, int @Nullable [] cardBox) {
		List<String> lines = new ArrayList<>();
		String region = WorldBossHud.dimensionName(view);
		lines.add(region.isEmpty() ? tr("appeared") : tr("appeared_in", region));
		if (site != null) lines.add(WorldBossHud.whereLine(site));
		lines.add(view.state() == 1
				? tr("call.opens_in", WorldBossHud.clock(WorldBossHud.ticksToOpen()))
				: tr("in_progress", view.participants()));
		int[] inks = new int[lines.size()];
		Arrays.fill(inks, 0xB7BEC9);
		// The last line, the opening time or fighter count, is drawn in yellow.
		inks[inks.length - 1] = 0xF5D547;
		return banner(graphics, font, m, tr("plate"), WorldBossHud.bossName(view.boss()),
				0xEEF1F5, lines, inks, fade(age, 7.5), hud, cardBox);
	}

	/** The banner naming how the fight ended. */
	private static boolean drawOutcome(GuiGraphicsExtractor graphics, Font font, QuestUiPaint.Metrics m, double age,
			int[] hud, int @Nullable [] cardBox) {
		String name = WorldBossHud.bossName(WorldBossHud.outcomeBoss());
		String kind = switch (WorldBossHud.outcome()) {
			case 1 -> "victory";
			case 2 -> "time";
			default -> "stopped";
		};
		int ink = kind.equals("victory") ? 0xF5D547 : kind.equals("time") ? EMERGENCY : 0xB7BEC9;
		return banner(graphics, font, m, tr("plate"), tr("outcome." + kind), ink,
				List.of(tr("outcome." + kind + ".line", name), tr("outcome.sub")),
				new int[]{0xEEF1F5, 0xB7BEC9}, fade(age, 7.0), hud, cardBox);
	}

	// The pointer

	private static boolean pointerWanted(Minecraft minecraft, WorldBossPayload view, WorldBossHud.Site site) {
		return !view.inside() && site.here() && site.fromWall() > 10.0
				&& minecraft.gui.screen() == null && !guideArrowLeads(minecraft);
	}

	/**
	 * Whether the tracked order's guide arrow already leads to an unengaged world boss in this dimension,
	 * in which case the pointer stays hidden. A quest waypoint in this dimension, an untracked quest or a
	 * guided tutorial means it does not.
	 */
	private static boolean guideArrowLeads(Minecraft minecraft) {
		if (minecraft.level == null) return false;
		if (QuestSyncPayload.clientView().untracked() || TutorialClient.guided()) return false;
		Identifier level = minecraft.level.dimension().identifier();
		QuestWaypointPayload quest = QuestWaypointPayload.clientView();
		if (quest.present() && level.equals(Identifier.tryParse(quest.dimension()))) return false;
		OrderBoardPayload.Entry entry = OrderArrowMath.pick(
				OrderBoardPayload.clientView().entries(), QuestSyncPayload.clientView().tracked());
		return entry != null && entry.questId().startsWith("order/worldboss/")
				&& !entry.engaged() && level.equals(Identifier.tryParse(entry.dimension()));
	}

	/** A pixel arrow on a dotted ring around the screen centre, turned toward the site. */
	private static void drawPointer(GuiGraphicsExtractor graphics, QuestUiPaint.Metrics m, LocalPlayer player,
			WorldBossHud.Site site, float partial, float alpha) {
		double yaw = Math.toRadians(player.getViewYRot(partial));
		double fx = -Math.sin(yaw), fz = Math.cos(yaw);
		double ahead = site.dx() * fx + site.dz() * fz;
		double across = -site.dx() * fz + site.dz() * fx;
		// turn is 0 when the site is straight ahead. The pointer sits on the ring at that angle
		// from the top.
		double turn = Math.atan2(across, ahead);

		// The pointer pixel is one per 540 window rows but never below 2. For example, 1080 rows
		// gives 2 and 2160 gives 4.
		int p = Math.max(2, Math.round(m.height() / 540.0F));
		float ring = m.height() * 0.16F;
		int half = POINTER_GRID / 2;

		int dots = 5 * p;
		// The dot count is a multiple of eight, at least 48, spaced about 5 pixels apart. For
		// example, a ring of 172.8 at p = 2 gives 8 * round(1085.7 / 10 / 8) = 112.
		dots = 8 * Math.max(6, Math.round((float) (2 * Math.PI * ring / dots) / 8.0F));
		for (int k = 0; k < dots; k++) {
			double angle = k * Math.PI * 2.0 / dots;
			// Dots within the arrow's half size plus three pixels of arc from the pointer are
			// skipped, leaving a gap for it.
			if (Math.abs(Math.IEEEremainder(angle - turn, 2 * Math.PI)) * ring < (half + 3) * p) continue;
			int dx = Math.round((m.width() / 2.0F + (float) Math.sin(angle) * ring) / p) * p;
			int dy = Math.round((m.height() / 2.0F - (float) Math.cos(angle) * ring) / p) * p;
			graphics.fill(dx, dy, dx + p, dy + p, QuestArt.fade(
					(k % (dots / 8) == 0) ? RING_MAJOR : RING_DOT, alpha));
		}

		int cx = Math.round((m.width() / 2.0F + (float) Math.sin(turn) * ring) / p) * p;
		int cy = Math.round((m.height() / 2.0F - (float) Math.cos(turn) * ring) / p) * p;

		// The grid is padded by one cell on each side so the outline can reach past the arrow's
		// edge.
		int n = POINTER_GRID + 2;
		boolean[][] in = new boolean[n][n];
		double[][] along = new double[n][n];
		double c = Math.cos(turn), s = Math.sin(turn);
		int tipI = -1, tipJ = -1;
		double reach = Double.MAX_VALUE;
		for (int j = 0; j < POINTER_GRID; j++) {
			for (int i = 0; i < POINTER_GRID; i++) {
				double sx = i - half, sy = j - half;
				// Grid offsets are rotated into the arrow's frame, so the arrow shape is tested
				// unrotated.
				double ly = -sx * s + sy * c;
				in[i + 1][j + 1] = arrow(sx * c + sy * s, ly);
				along[i + 1][j + 1] = ly; // negative is forward, and we want the furthest out to win
				// The inside cell furthest forward becomes the tip, drawn in the tip colour.
				if (in[i + 1][j + 1] && ly < reach) {
					reach = ly;
					tipI = i + 1;
					tipJ = j + 1;
				}
			}
		}
		// The extra p offsets for the padding cell.
		int x0 = cx - half * p - p, y0 = cy - half * p - p;
		for (int j = 0; j < n; j++) {
			int runStart = -1, runColour = 0;
			// i runs one past the grid so the colour-0 sentinel flushes the last run. Each row
			// draws as one fill per run of a colour.
			for (int i = 0; i <= n; i++) {
				int colour = (i == n) ? 0 : (i == tipI && j == tipJ)
						? POINTER_TIP : pointerColour(in, along, i, j);
				if (colour != runColour) {
					if (runColour != 0)
						graphics.fill(x0 + runStart * p, y0 + j * p, x0 + i * p, y0 + (j + 1) * p,
								QuestArt.fade(runColour, alpha));
					runStart = i;
					runColour = colour;
				}
			}
		}
	}

	private static int pointerColour(boolean[][] in, double[][] along, int i, int j) {
		int n = in.length;
		if (in[i][j])
			return along[i][j] < -3.0 ? POINTER[0] : along[i][j] > 2.5 ? POINTER[2] : POINTER[1];
		for (int dy = -1; dy <= 1; dy++)
			for (int dx = -1; dx <= 1; dx++) {
				int a = i + dx, b = j + dy;
				// The outline takes orthogonal neighbours only.
				if ((dx != 0 || dy != 0) && Math.abs(dx) + Math.abs(dy) == 1
						&& a >= 0 && b >= 0 && a < n && b < n && in[a][b]) return POINTER[3];
			}
		return 0;
	}

	/** An arrowhead 9 wide at the back, its tip toward negative y. */
	private static boolean arrow(double x, double y) {
		// The tip is at (0, -8) and the back corners are at (±4.5, 5).
		return triangle(x, y, 0.0, -8.0, 4.5, 5.0, -4.5, 5.0);
	}

	private static boolean triangle(double px, double py, double ax, double ay, double bx, double by,
			double cx, double cy) {
		double d1 = (px - bx) * (ay - by) - (ax - bx) * (py - by);
		double d2 = (px - cx) * (by - cy) - (bx - cx) * (py - cy);
		double d3 = (px - ax) * (cy - ay) - (cx - ax) * (py - ay);
		boolean negative = d1 < 0 || d2 < 0 || d3 < 0;
		boolean positive = d1 > 0 || d2 > 0 || d3 > 0;
		// A point is inside when the three edge products do not have mixed signs. A zero counts as
		// inside, so edge cells are filled.
		return !negative || !positive;
	}

	// The break bar

	private static void bar(GuiGraphicsExtractor graphics, float x0, float y, float x1, int t, int h, float share, int rgb) {
		QuestUiPaint.fill(graphics, x0, y, x1, y + h * t, 0x06070A, 0.95F);
		QuestUiPaint.fill(graphics, x0 + t, y + t, x1 - t, y + (h - 1) * t, 0x1E2330, 1.0F);
		// The fill moves in 24 steps and grows outward from the middle, rounded to whole texels
		// per side.
		float steps = (float) Math.floor(Math.clamp(share, 0.0F, 1.0F) * 24.0F) / 24.0F;
		float inner = (x1 - x0) - 2 * t;
		float mid = (x0 + x1) / 2.0F;
		float halfFill = Math.round(inner * steps / 2.0F / t) * t;
		// A share under 1/24 leaves an empty track.
		if (halfFill <= 0.0F) return;
		float a = mid - halfFill, b = mid + halfFill;
		QuestUiPaint.fill(graphics, a, y + t, b, y + (h - 1) * t, rgb, 1.0F);
		QuestUiPaint.fill(graphics, a, y + t, b, y + 2 * t, QuestUiPaint.lighten(rgb, 0.45F), 1.0F);
		QuestUiPaint.fill(graphics, a, y + (h - 2) * t, b, y + (h - 1) * t, QuestUiPaint.shade(rgb, 0.62F), 1.0F);
	}

	/** The break banner inside the fight: a title, the bar and a note, under the boss bars. */
	private static void renderBreak(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.level == null) return;
		if (minecraft.gui.hud.isHidden()) return;
		WorldBossPayload view = WorldBossHud.view();
		// The break banner shows only during a fight, for players inside, when bar is non-zero. A
		// bar of 2 means opening.
		if (view.state() != 2 || !view.inside() || view.bar() == 0) return;

		Font font = minecraft.font;
		QuestUiPaint.Metrics m = QuestUiPaint.metrics();
		QuestArt.Metrics a = QuestArt.metrics();
		int t2 = a.t2(), u = m.u();
		boolean open = view.bar() == 2;

		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			pose.scale(1.0F / m.guiScale(), 1.0F / m.guiScale());
			int barW = Math.round(m.width() * 0.24F / u) * u;

			// While opening, the note gives the cause and the seconds; otherwise a warning.
			int titleTexel = titleTexel(m, open ? a.t1() : t2);
			String title = open ? tr("opening") : tr("break");
			String note = open
					? tr("cause." + cause(view.cause())) + '\u00A0' + "- " + tr("seconds", WorldBossHud.seconds(WorldBossHud.openTicks())).replace(' ', KEEP)
					: tr("danger");
			// The note wraps within 115 per cent of the bar's width.
			List<String> noteLines = balanced(font, note, Math.round(barW * 1.15F), m.v(), 3);
			int tw = QuestArt.width(font, title, titleTexel, 2.0F);
			int widest = Math.max(barW, tw);
			for (String line : noteLines) widest = Math.max(widest, QuestUiPaint.bodyWidth(font, plain(line), m.v(), false));
			int barH = 8;
			float content = 10 * titleTexel + 6 * t2 + barH * u + 6 * t2 + noteLines.size() * m.line() - u;

			int min = (int) Math.ceil(widest / WORDS_W / t2);
			int want = Math.max(Math.round(barW * 1.5F / t2), min);
			int rows = (int) Math.ceil(content / t2 * BAND_TALL);
			// Just under the boss bars when any drew this frame, otherwise near the top.
			float top = barsBottom > 0 ? barsBottom + 2 * t2
					: Math.round(m.height() * .05F);
			List<int[]> obstacles = new ArrayList<>();
			obstacles.add(statusBox());
			// The card is treated as an obstacle under the same condition render uses to show it.
			if (view.wallUp() && !(minecraft.gui.screen() instanceof QuestMapScreen))
				obstacles.add(drawCard(null, font, m, view, WorldBossHud.site(view), false));
			float[] at = fit(m, t2, want, min, rows, top + rows * t2 / 2.0F, content / 2.0F,
					m.height() / 2.0F - 10.0F * m.guiScale(), obstacles);
			if (at == null)
				at = new float[]{Math.round(m.width() / 2.0F - want * t2 / 2.0F), top, want};
			int cols = (int) at[2];
			float cx = at[0] + cols * t2 / 2.0F;

			BANDS.band(graphics, at[0], at[1], cols, rows, t2, 200, 1.0F);
			float y = Math.round(at[1] + (rows * t2 - content) / 2.0F);
			int ink = open ? 0xF5D547
					: ((int) Math.floor(WorldBossHud.now() / 0.3) % 2 == 0 ? EMERGENCY : 0xEEF1F5);
			float mid = y + titleTexel * CAP / 2.0F;
			QuestUiPaint.diamond(graphics, cx - tw / 2.0F - 8 * t2, mid, 3 * t2,
					open ? 0xF5D547 : EMERGENCY, 1.0F, false);
			QuestUiPaint.diamond(graphics, cx + tw / 2.0F + 8 * t2, mid, 3 * t2,
					open ? 0xF5D547 : EMERGENCY, 1.0F, false);
			face(graphics, font, title, cx, y, titleTexel, 2.0F, ink, 1.0F);
			y += titleTexel * CAP + 6 * t2;

			float share = open ? WorldBossHud.openShare() : view.barFill();
			bar(graphics, cx - barW / 2.0F, y, cx + barW / 2.0F, u, barH, share, open ? 0xF5D547 : EMERGENCY);
			y += barH * u + 6 * t2;
			sentences(graphics, font, m, noteLines, cx, y, open ? 0xEEF1F5 : 0xB7BEC9, 1.0F);
		} finally {
			pose.popMatrix();
		}
	}

	private static String cause(int cause) {
		return switch (cause) {
			case 2 -> "swords_spent";
			case 3 -> "blade_shattered";
			case 4 -> "whiff";
			default -> "broken";
		};
	}
}
