/*
 * Shows a client-side fast-travel screen built from a list payload sent to it. The constructor
 * flattens groups and entries into header and bonfire rows, finds the bonfire the player stands
 * at, and picks a starting selection. Keys, mouse moves, clicks and scrolling change `selected`
 * and `scroll`. travel() sends a TRAVEL payload and stamps `chosenAt`, which locks input while the
 * render pass flashes the row, fades to ink and then closes the screen. Layout uses a fixed
 * 640x360 frame; each render recomputes `scale`, `ox` and `oy`, which the mouse handlers reuse,
 * and all artwork is generated on canvases and drawn through `textures`, which removed() closes.
 */
package net.mcreator.bleachcraft.client.bonfire;

import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.client.travel.TravelPie;
import net.mcreator.bleachcraft.client.travel.TravelSelectorScreen;
import net.mcreator.bleachcraft.client.travel.TravelTextures;
import net.mcreator.bleachcraft.world.bonfire.BonfireSites;
import net.mcreator.bleachcraft.world.bonfire.BonfireTravelEntry;
import net.mcreator.bleachcraft.world.bonfire.BonfireTravelListPayload;
import net.mcreator.bleachcraft.world.bonfire.BonfireTravelPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * The fast-travel screen: a list of found bonfires on the left and a map of the
 * current dimension on the right. Selecting a row draws a tracker line and label
 * on the map; confirming sends the travel request and fades the screen out.
 */
public final class BonfireTravelScreen extends Screen {
	/**
	 * Fixed when the class loads, so now() counts seconds from then and keeps the double small
	 * enough for smooth animation maths.
	 */
	private static final long EPOCH = System.nanoTime();
	private static final int CAP_H = 10;
	/**
	 * Seconds from confirming travel until the screen closes: the row flashes during the first
	 * 0.35 of this span and the ink fade runs over the rest.
	 */
	private static final double CHOSEN_CLOSE = 0.62;

	/**
	 * Header rows carry a group and its found count with a null entry; bonfire rows carry an entry
	 * and a zero count, and their group is null when the entry's group was not in the payload.
	 */
	private record Row(boolean head, BonfireSites.Group group, int found, BonfireTravelEntry entry) {
		/**
		 * The header test comes first, so the null entry of a header row is never dereferenced.
		 */
		boolean selectable() {
			return !head && entry.found();
		}
		/**
		 * The current bonfire can be highlighted, but it cannot be travelled to.
		 */
		boolean pickable() {
			return selectable() && !entry.current();
		}
	}

	/**
	 * The bonfire the screen was opened from; travel and rename payloads both send it as the
	 * source.
	 */
	private final BlockPos origin;
	/**
	 * Static, so it outlives this screen; the next constructor reads it and then clears it.
	 */
	private static BlockPos reselect;

	static void reselect(BlockPos site) {
		reselect = site;
	}
	/**
	 * Taken from the payload; it gates the R key and the footer's RENAME entry.
	 */
	private final boolean renaming;

	/** Pixel coordinates are authored against a 640x360 frame scaled by an integer factor to fit the window. */
	private static final int FRAME_W = 640, FRAME_H = 360;
	/**
	 * List and map rectangles in frame pixels; both sit at the same y and share the same height.
	 */
	private static final int LIST_X = 24, LIST_Y = 82, LIST_W = 232, LIST_H = 244;
	private static final int MAP_X = 268, MAP_Y = 82, MAP_W = 348, MAP_H = 244;
	private static final int ROW_H = 15, HEAD_H = 14, PAD = 7;

	/**
	 * Palette values are 24-bit RGB with no alpha byte; fill() and the canvas dots supply alpha
	 * separately.
	 */
	private static final int INK = 0x06070A;
	private static final int FIELD = 0x0B0D14;
	private static final int LIFT = 0x181C28;
	private static final int FLECK = 0x242938;
	private static final int SILVER = 0xB7BEC9;
	private static final int SILVER_DIM = 0x8B93A0;
	private static final int UNAVAILABLE = 0x5A616E;
	private static final int OFF = 0xEEF1F5;
	private static final int PAPER_LOW = 0xCCD3DE;
	private static final int INK_ON_PAPER = 0x0A0C11;
	private static final int REIATSU = 0x7D8FD6;
	private static final int REI_BRIGHT = 0xB9C6F2;
	private static final int ACCENT = 0x2B52F0;
	private static final int ACCENT_LIT = 0x7896FF;
	private static final int RIM_LIGHT = 0x68728C;
	private static final int RIM_DARK = 0x262B3A;
	private static final int GOLD = 0xF5B82E;
	private static final int GOLD_LIGHT = 0xFFE08A;
	private static final int LOG = 0x56463A;
	private static final int LOG_DARK = 0x302620;

	/**
	 * Flame mask: '#' body, 'o' core, 'W' heart, 'l' log, '.' empty. flame() and on() read the
	 * width from row 0, so every row must match it (9 cells by 11 rows).
	 */
	private static final String[] FLAME = {
			"....#....", "...##....", "...###.#.", "..####...", "..#####..",
			".##oo###.", ".#oooo##.", ".#ooWoo#.", "..#oWo#..",
			"ll.###.ll", ".lllllll." };

	/**
	 * Rows in display order; `selected` and every hit test use an index into this list.
	 */
	private final List<Row> rows = new ArrayList<>();
	/**
	 * Where distances are measured from and where the HERE marker is drawn; the constructor
	 * ensures it is non-null.
	 */
	private final BonfireTravelEntry here;
	/**
	 * totalCount is -1 when any group reports a negative total, which makes the header show only
	 * the found count.
	 */
	private final int foundCount, totalCount;
	/**
	 * `seg` chooses the title orb and `mapKey` chooses the map ground colour; both fall back to
	 * the overworld for an unknown dimension, while `dimensionName` is still built from the raw
	 * path.
	 */
	private final TravelPie.Seg seg;
	private final String mapKey, dimensionName;
	private final TravelTextures textures = new TravelTextures("bonfire");
	/**
	 * Start time of the opening slide-in animation.
	 */
	private final double openedAt = now();

	/**
	 * -1 means nothing is selected. `scroll` is the list's content offset in frame pixels.
	 */
	private int selected = -1, scroll;
	/**
	 * -1 until travel is confirmed; any value of 0 or more locks all input and starts the closing
	 * animation.
	 */
	private double chosenAt = -1;
	/**
	 * Written by each render pass; toFrame() reads them, so mouse mapping follows the most recent
	 * frame.
	 */
	private int ox, oy, scale = 1;
	/**
	 * Map projection: frame pixels per block and the block-space centre, rebuilt by project() on
	 * every drawMap().
	 */
	private double mapK = 1, mapCx, mapCz;

	BonfireTravelScreen(BonfireTravelListPayload data) {
		super(Component.literal("Bonfire travel"));
		this.origin = new BlockPos(data.ox(), data.oy(), data.oz());
		this.renaming = data.renaming();
		String dim = data.dimension();
		// Drops any namespace prefix, so "a:b_c" becomes "b_c"; a bare id is kept as it is.
		String path = dim.contains(":") ? dim.substring(dim.indexOf(':') + 1) : dim;
		TravelPie.Seg parsed = TravelPie.Seg.byId(path);
		this.seg = parsed == null ? TravelPie.Seg.OVERWORLD : parsed;
		this.mapKey = parsed == null ? "overworld" : path;
		this.dimensionName = displayName(path);

		BonfireTravelEntry current = null;
		int found = 0, total = 0;
		boolean open = false;
		// Entries are matched to groups by id; a group with no found entry gets no header, and its
		// unfound entries are dropped as well.
		for (BonfireSites.Group group : data.groups()) {
			List<BonfireTravelEntry> mine = data.entries().stream()
					.filter(e -> e.group().equals(group.id())).toList();
			int lit = (int) mine.stream().filter(BonfireTravelEntry::found).count();
			if (lit == 0) continue;
			// A negative group total marks an open-ended group, which leaves the overall total out
			// of the heading.
			if (group.total() < 0) open = true; else total += group.total();
			// The header is listed even if some of the group's entries are not yet found; those
			// entries render as NOT FOUND rows.
			rows.add(new Row(true, group, lit, null));
			for (BonfireTravelEntry entry : mine) {
				rows.add(new Row(false, group, 0, entry));
				if (entry.current()) current = entry;
			}
			found += lit;
		}
		// Found bonfires whose group isn't listed.
		for (BonfireTravelEntry entry : data.entries()) {
			// Only found entries are added here, at the end of the list with a null group; they
			// add to the found count but not to the total.
			if (entry.found() && data.groups().stream().noneMatch(g -> g.id().equals(entry.group()))) {
				rows.add(new Row(false, null, 0, entry));
				if (entry.current()) current = entry;
				found++;
			}
		}
		// If no entry is flagged current, a placeholder at the origin stands in, so distance() and
		// the map still have an anchor.
		this.here = current != null ? current
				: new BonfireTravelEntry("", "", "", "", null, origin.getX(), origin.getY(), origin.getZ(), true);
		this.foundCount = found;
		this.totalCount = open ? -1 : total;

		// Open on the nearest reachable bonfire.
		double best = Double.MAX_VALUE;
		// The strict < keeps the earliest row on a tie; if no row is pickable, `selected` stays
		// -1.
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).pickable()) {
				double d = distance(rows.get(i).entry());
				if (d < best) {
					best = d;
					selected = i;
				}
			}
		}
		// Reselect the bonfire passed to reselect(), if any.
		if (reselect != null) {
			for (int i = 0; i < rows.size(); i++) {
				BonfireTravelEntry entry = rows.get(i).entry();
				// This matches on selectable rather than pickable, so the current bonfire can be
				// reselected too; the exact block position must match, and the last matching row
				// wins.
				if (rows.get(i).selectable() && entry.x() == reselect.getX()
						&& entry.y() == reselect.getY() && entry.z() == reselect.getZ())
					selected = i;
			}
			// Cleared so that a later, unrelated opening does not jump to the same bonfire.
			reselect = null;
		}
	}

	/**
	 * Known segments get fixed names; any other path is title-cased word by word at underscores,
	 * so "deep_dark" becomes "Deep Dark", and empty words from doubled underscores are skipped.
	 */
	private static String displayName(String path) {
		TravelPie.Seg known = TravelPie.Seg.byId(path);
		if (known == TravelPie.Seg.SOUL_SOCIETY) return "Soul Society";
		if (known == TravelPie.Seg.HUECO_MUNDO) return "Hueco Mundo";
		if (known == TravelPie.Seg.SILBERN) return "Silbern";
		if (known == TravelPie.Seg.OVERWORLD) return "Overworld";
		StringBuilder out = new StringBuilder();
		for (String word : path.split("_")) {
			if (word.isEmpty()) continue;
			out.append(out.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
		}
		return out.toString();
	}

	private static double now() {
		return (System.nanoTime() - EPOCH) / 1_000_000_000.0;
	}

	/**
	 * Horizontal distance only; height is ignored. An entry at (30, 70, 40) seen from (0, 64, 0)
	 * is 50 blocks away.
	 */
	private double distance(BonfireTravelEntry entry) {
		return Math.hypot(entry.x() - here.x(), entry.z() - here.z());
	}

	/**
	 * Rounds to the nearest 5 below 100 and to the nearest 10 from there up: 47.4 gives 45 M, 97.6
	 * gives 100 M, and 152 gives 150 M.
	 */
	private static String metres(double d) {
		long m = d < 100 ? Math.round(d / 5) * 5 : Math.round(d / 10) * 10;
		return m + " M";
	}

	@Override
	protected void init() {
		CharacterSelectType.invalidateAdvances();
	}

	@Override
	public boolean isPauseScreen() {
		// The world keeps ticking while the screen is open.
		return false;
	}

	@Override
	public void removed() {
		// Frees the generated textures whenever this screen goes away, including when it is
		// replaced by the rename screen.
		textures.close();
		super.removed();
	}

	/**
	 * Every UI sound is the button click, and pitch tells the actions apart: 1.6 for moving, 1.3
	 * for renaming, 1.0 for travelling and 0.6 for a refusal.
	 */
	private static void sound(float pitch, float volume) {
		Minecraft.getInstance().getSoundManager().play(
				SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), pitch, volume));
	}

	// --- List layout, in frame px ------------------------------------------

	private int rowTop(int i) {
		// Sums the heights of all rows above, adding a 4 px gap before every header except the
		// first. For rows [head, entry, entry, head, entry] the tops are 0, 14, 29, 48 and 62.
		// Each call is linear, so loops that call it are quadratic.
		int y = 0;
		for (int k = 0; k < i; k++) y += rows.get(k).head() ? HEAD_H + (k > 0 ? 4 : 0) : ROW_H;
		return y + (rows.get(i).head() && i > 0 ? 4 : 0);
	}

	/**
	 * With a 244 px list and 7 px padding, 230 px of rows are visible.
	 */
	private int listInner() {
		return LIST_H - 2 * PAD;
	}

	/**
	 * Bottom edge of the last row, or 0 for an empty list.
	 */
	private int contentH() {
		if (rows.isEmpty()) return 0;
		int last = rows.size() - 1;
		return rowTop(last) + (rows.get(last).head() ? HEAD_H : ROW_H);
	}

	/**
	 * Scrolls the least amount needed to show the selected row, and also its header when it is the
	 * first row under one. For example, with a 230 px view, a row spanning 240 to 255 sets scroll
	 * to 25. The result is then clamped to the scrollable range.
	 */
	private void keepInView() {
		if (selected < 0) return;
		int top = rowTop(selected), bottom = top + ROW_H, view = listInner();
		int headTop = selected > 0 && rows.get(selected - 1).head() ? rowTop(selected - 1) : top;
		if (headTop < scroll) scroll = headTop;
		if (bottom > scroll + view) scroll = bottom - view;
		scroll = Math.max(0, Math.min(scroll, Math.max(0, contentH() - view)));
	}

	private boolean pickable(int i) {
		return i >= 0 && i < rows.size() && rows.get(i).pickable();
	}

	private boolean selectable(int i) {
		return i >= 0 && i < rows.size() && rows.get(i).selectable();
	}

	private void select(int i) {
		// Does nothing while travel is locked, for rows that cannot be selected, or for the row
		// already selected, so hovering over one row clicks only once.
		if (chosenAt >= 0 || !selectable(i) || i == selected) return;
		selected = i;
		keepInView();
		sound(1.6f, 0.25f);
	}

	/**
	 * Walks in one direction past headers and unfound rows and stops at either end without
	 * wrapping. With nothing selected, a step down starts at row 0 and a step up does nothing.
	 */
	private void step(int dir) {
		for (int i = selected + dir; i >= 0 && i < rows.size(); i += dir) {
			if (selectable(i)) {
				select(i);
				return;
			}
		}
	}

	/**
	 * Opens the rename screen for the selected bonfire, which may be the current one, passing the
	 * origin, the target position and the current name.
	 */
	private void rename() {
		if (chosenAt >= 0 || !renaming || !selectable(selected)) return;
		BonfireTravelEntry pick = rows.get(selected).entry();
		sound(1.3f, 0.25f);
		Minecraft.getInstance().gui.setScreen(
				new BonfireRenameScreen(origin, new BlockPos(pick.x(), pick.y(), pick.z()), pick.name()));
	}

	/**
	 * A row that cannot be picked gives a low refusal click and nothing else.
	 */
	private void travel() {
		if (chosenAt >= 0) return;
		if (!pickable(selected)) {
			sound(0.6f, 0.3f);
			return;
		}
		BonfireTravelEntry pick = rows.get(selected).entry();
		// Set before the packet is sent, so later input is ignored. The close animation runs even
		// when there is no connection and no packet goes out.
		chosenAt = now();
		sound(1.0f, 0.4f);
		if (Minecraft.getInstance().getConnection() != null)
			ClientPacketDistributor.sendToServer(new BonfireTravelPayload(
					BonfireTravelPayload.Action.TRAVEL, origin, new BlockPos(pick.x(), pick.y(), pick.z())));
	}

	// --- Input: keys + mouse -----------------------------------------------

	@Override
	public boolean keyPressed(KeyEvent input) {
		// Every key is consumed once travel is confirmed; keys not handled below go to the default
		// handling.
		if (chosenAt >= 0) return true;
		int key = input.key();
		if (key == GLFW.GLFW_KEY_ESCAPE || key == GLFW.GLFW_KEY_BACKSPACE) {
			onClose();
		} else if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_SPACE) {
			travel();
		} else if (key == GLFW.GLFW_KEY_W || key == GLFW.GLFW_KEY_UP) {
			step(-1);
		} else if (key == GLFW.GLFW_KEY_S || key == GLFW.GLFW_KEY_DOWN) {
			step(1);
		} else if (key == GLFW.GLFW_KEY_R) {
			rename();
		} else {
			return super.keyPressed(input);
		}
		return true;
	}

	/**
	 * Mouse positions arrive in GUI-scaled units. They are multiplied by the GUI scale to get
	 * window pixels, then the frame offset and scale are removed: with a GUI scale of 2, ox of 0
	 * and scale 3, a pcx of 150 maps to frame x 100.
	 */
	private double[] toFrame(double pcx, double pcy) {
		double gui = Minecraft.getInstance().getWindow().getGuiScale();
		return new double[] { (pcx * gui - ox) / scale, (pcy * gui - oy) / scale };
	}

	/**
	 * Ignores the 4 px side margins and anything outside the padded inner area, then adds scroll
	 * to get content y. Each band is ROW_H tall even for headers, so the first match wins where
	 * bands overlap, and callers drop header hits through selectable().
	 */
	private int rowAt(double mx, double my) {
		if (mx < LIST_X + 4 || mx > LIST_X + LIST_W - 4) return -1;
		if (my < LIST_Y + PAD || my > LIST_Y + PAD + listInner()) return -1;
		double y = my - LIST_Y - PAD + scroll;
		for (int i = 0; i < rows.size(); i++) {
			int top = rowTop(i);
			if (y >= top && y < top + ROW_H) return i;
		}
		return -1;
	}

	/**
	 * Finds the nearest pickable node within 10 frame pixels; positions come from at() and so use
	 * the projection from the last drawn map.
	 */
	private int nodeAt(double fx, double fy) {
		int best = -1;
		double bd = 10;
		for (int i = 0; i < rows.size(); i++) {
			if (!pickable(i)) continue;
			int[] p = at(rows.get(i).entry());
			double d = Math.hypot(fx - p[0], fy - p[1]);
			if (d < bd) {
				bd = d;
				best = i;
			}
		}
		return best;
	}

	@Override
	public void mouseMoved(double pcx, double pcy) {
		if (chosenAt >= 0) return;
		double[] p = toFrame(pcx, pcy);
		int hit = rowAt(p[0], p[1]);
		if (selectable(hit)) select(hit);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
		if (chosenAt >= 0) return true;
		if (event.button() == 1) { // right-click backs out
			onClose();
			return true;
		}
		if (event.button() != 0) return true;
		double[] p = toFrame(event.x(), event.y());
		int hit = rowAt(p[0], p[1]);
		if (hit < 0) hit = nodeAt(p[0], p[1]);
		if (selectable(hit)) {
			if (hit == selected) travel();
			else select(hit);
		}
		return true;
	}

	@Override
	public boolean mouseScrolled(double x, double y, double dx, double dy) {
		if (dy != 0)
			scroll = Math.max(0, Math.min(scroll - (int) Math.signum(dy) * ROW_H, Math.max(0, contentH() - listInner())));
		return true;
	}

	// --- Rendering ---------------------------------------------------------

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// The world stays visible behind the window.
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
		// The close timer is checked before anything is drawn, so the screen closes on the first
		// frame after CHOSEN_CLOSE seconds.
		Minecraft mc = Minecraft.getInstance();
		double time = now();
		if (chosenAt >= 0 && time - chosenAt > CHOSEN_CLOSE) {
			mc.gui.setScreen(null);
			return;
		}

		Window window = mc.getWindow();
		float gui = window.getGuiScale();
		int W = window.getWidth(), H = window.getHeight();
		// Picks the largest whole scale whose frame height rounds to the window height, capped by
		// how many whole frame widths fit. 1920x1080 gives 3, 2560x1440 gives 4 and 1366x768 gives
		// 2. Text uses about two thirds of it (3 gives 2, 4 gives 3) and key caps about one third.
		scale = Math.max(1, Math.min(Math.round(H / (float) FRAME_H), W / FRAME_W));
		int textScale = Math.max(1, Math.round(scale * 2 / 3f));
		int keyScale = Math.max(1, Math.round(scale / 3f));
		// Centres the frame; the offset can be negative when the rounded height scale overshoots
		// the window.
		ox = Math.round((W - FRAME_W * scale) / 2f);
		oy = Math.round((H - FRAME_H * scale) / 2f);
		Font font = mc.font;

		double age = time - openedAt;
		// For 0.18 s after opening, everything is drawn 6, then 3, then 1 frame pixel lower, and
		// at half alpha for the first 0.06 s.
		int rise = (age < 0.06 ? 6 : age < 0.12 ? 3 : age < 0.18 ? 1 : 0) * scale;
		float alpha = age < 0.06 ? 0.5f : 1f;

		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			// Undoes the GUI scale so all drawing below is in raw window pixels; the first fill
			// dims the world behind the screen.
			pose.scale(1f / gui, 1f / gui);
			graphics.fill(0, 0, W, H, 0x6B06070A);

			// Ceiling division, so the band covers the full window width even when it is not a
			// multiple of scale.
			int bandCols = (W + scale - 1) / scale;
			textures.draw(graphics, "band", bandCols, () -> TravelPie.band(bandCols, 96, 170), 0, Y(0), scale, alpha);

			textures.draw(graphics, "orb", seg,
					() -> TravelPie.orbSprite(seg, SILVER_DIM, false, null, 0,
							seg.emblem == null ? null : TravelTextures.emblem(seg.emblem)),
					X(24 + 24) - 37 * scale, Y(24 + 18) - 37 * scale + rise, scale, alpha);
			text(graphics, font, dimensionName.toUpperCase(Locale.ROOT), X(82), Y(26) + rise, scale, 1, OFF, true, alpha);
			// Shows "found / total" only when every group has a known total.
			String sub = totalCount >= 0
					? "BONFIRES  " + foundCount + " / " + totalCount
					: "BONFIRES  " + foundCount;
			// The subtitle sits 17 scaled pixels below the title's cap top.
			text(graphics, font, sub, X(82), Y(26) + 10 * scale + 7 * scale + rise, textScale, 2, SILVER, true, alpha);

			drawList(graphics, font, time, textScale, rise, alpha);
			drawMap(graphics, font, time, textScale, rise, alpha);
			drawFooter(graphics, font, H, textScale, keyScale, alpha);

			if (chosenAt >= 0) {
				// k runs from 0 to 1 over the close span. After 0.35 the fade rises in four steps:
				// at k = 0.5, (0.15/0.65)*4 is about 0.92, the ceiling gives 1, and alpha is 64 of
				// 255.
				double k = (time - chosenAt) / CHOSEN_CLOSE;
				if (k > 0.35) {
					int fade = (int) Math.round(Math.ceil(clamp01((k - 0.35) / 0.65) * 4) / 4 * 255);
					graphics.fill(0, 0, W, H, (fade << 24) | INK);
				}
			}
		} finally {
			// Popping in finally keeps the pose stack balanced if a draw call throws.
			pose.popMatrix();
		}
	}

	/**
	 * Maps frame pixels to window pixels using the layout from the current render pass.
	 */
	private int X(double frameX) {
		return ox + (int) Math.round(frameX * scale);
	}

	private int Y(double frameY) {
		return oy + (int) Math.round(frameY * scale);
	}

	/** The scrollable bonfire list. */
	private void drawList(GuiGraphicsExtractor g, Font font, double time, int textScale, int rise, float alpha) {
		// The list card is drawn with a REIATSU spine, while the map card further down has none.
		textures.draw(g, "list", 1, () -> card(LIST_W, LIST_H, REIATSU, 6),
				X(LIST_X), Y(LIST_Y) + rise, scale, alpha);
		// Four pixels are kept back from the row width for the scroll bar.
		int x0 = LIST_X + PAD, w = LIST_W - 2 * PAD - 4, top = LIST_Y + PAD, inner = listInner();
		for (int i = 0; i < rows.size(); i++) {
			Row row = rows.get(i);
			// Row top in frame pixels after scrolling; header rows are shorter than bonfire rows.
			int y = top + rowTop(i) - scroll, h = row.head() ? HEAD_H : ROW_H;
			// Skip rows scrolled out of the list area.
			if (y < top - 1 || y + h - 2 > top + inner) continue;
			// Centres the 10-texel cap height within the row's h-2 pixels.
			int capY = Y(y) + Math.round(((h - 2) * scale - 10 * textScale) / 2f) + rise;

			if (row.head()) {
				// The header plate fades out over its right 35%.
				textures.draw(g, "plate", w, () -> plate(w, 12, LIFT, Math.round(w * 0.35f)),
						X(x0), Y(y) + rise, scale, alpha);
				text(g, font, row.group().name().toUpperCase(Locale.ROOT), X(x0 + 8) , capY, textScale, 2, SILVER, false, alpha);
				// As in the heading, the total is shown only for groups that report one.
				String count = row.group().total() >= 0 ? row.found() + " / " + row.group().total() : String.valueOf(row.found());
				textRight(g, font, count, X(x0 + w - 4), capY, textScale, SILVER_DIM, alpha);
			} else {
				BonfireTravelEntry entry = row.entry();
				if (!entry.found()) {
					textures.draw(g, "ask", 1, BonfireTravelScreen::ask, X(x0 + 5), Y(y + 3) + rise, scale, alpha);
					text(g, font, "NOT FOUND", X(x0 + 20), capY, textScale, 2, UNAVAILABLE, false, alpha);
				} else {
					boolean sel = i == selected;
					// During the first 0.35 s after confirming travel, the selected strip
					// alternates every 0.07 s, and even phases 0, 2 and 4 draw it at 55% alpha.
					boolean flashing = sel && chosenAt >= 0 && Math.floor((time - chosenAt) / 0.07) % 2 == 0 && time - chosenAt < 0.35;
					if (sel) {
						textures.draw(g, "strip", w, () -> strip(w + 3, 13, 3),
								X(x0), Y(y) + rise, scale, flashing ? alpha * 0.55f : alpha);
						QuestChevron.draw(g, X(x0 - 5), Y(y) + Math.round(13 * scale / 2f) + rise, Math.max(1, scale / 2), ACCENT, alpha);
					}
					boolean isHere = entry.current();
					// The current bonfire gets the gold flame, keyed separately from the plain
					// flame.
					textures.draw(g, isHere ? "flame_here" : "flame", isHere, () -> flame(isHere ? 2 : 1),
							X(x0 + 3), Y(y + 1) + rise, scale, alpha);
					String right = isHere ? "HERE" : metres(distance(entry)).toUpperCase(Locale.ROOT);
					int rw = width(font, right, textScale);
					// Room for the name in window pixels: from the name's start to the right-hand
					// text, less an 8 px gap; fit() trims the name to this width.
					int room = X(x0 + w - 4) - rw - 8 * scale - X(x0 + 20);
					// Dark ink is used on the light selected strip and off-white on the dark card.
					int ink = sel ? INK_ON_PAPER : OFF;
					text(g, font, fit(font, entry.name().toUpperCase(Locale.ROOT), textScale, room), X(x0 + 20), capY, textScale, 2, ink, false, alpha);
					textRight(g, font, right, X(x0 + w - 4), capY, textScale, sel ? INK_ON_PAPER : isHere ? GOLD : SILVER_DIM, alpha);
				}
			}
		}
		// The empty-state hint shows when nothing can be travelled to, placed 14 px below the last
		// row.
		if (rows.stream().noneMatch(Row::pickable)) {
			int y = top + contentH() + 14;
			textCentre(g, font, "NO OTHER BONFIRES", X(LIST_X + LIST_W / 2f), Y(y) + rise, textScale, SILVER_DIM, alpha);
			textCentre(g, font, "REST AT ONE TO ADD IT", X(LIST_X + LIST_W / 2f), Y(y) + 10 * textScale + 6 * textScale + rise,
					textScale, UNAVAILABLE, alpha);
		}
		// Scroll bar.
		int ch = contentH();
		// A scroll bar appears only when the content overflows. The thumb is proportional with a
		// 12 px minimum: with 230 px visible of 460, it is 115 px tall, and at scroll 115 of 230
		// it sits halfway down the free track.
		if (ch > inner) {
			int bx = LIST_X + LIST_W - 8;
			fill(g, X(bx), Y(top) + rise, X(bx + 2), Y(top + inner) + rise, INK, 0.8f * alpha);
			double th = Math.max(12, (double) inner * inner / ch);
			double ty = top + (double) scroll / (ch - inner) * (inner - th);
			fill(g, X(bx), Y(ty) + rise, X(bx + 2), Y(ty + th) + rise, SILVER_DIM, alpha);
		}
	}

	// --- Map ---------------------------------------------------------------

	private void project() {
		// Bounding box over every bonfire row, found or not. With no entries, the box collapses to
		// the HERE position.
		int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z0 = Integer.MAX_VALUE, z1 = Integer.MIN_VALUE;
		for (Row row : rows) {
			if (row.head()) continue;
			x0 = Math.min(x0, row.entry().x());
			x1 = Math.max(x1, row.entry().x());
			z0 = Math.min(z0, row.entry().z());
			z1 = Math.max(z1, row.entry().z());
		}
		if (x0 > x1) {
			x0 = x1 = here.x();
			z0 = z1 = here.z();
		}
		mapCx = (x0 + x1) / 2.0;
		mapCz = (z0 + z1) / 2.0;
		// Fits the box into 278x164 frame pixels, well inside the map, and treats any span under
		// 200 blocks as 200 so close bonfires are not spread apart. Spans of 1000 blocks in x and
		// 300 in z give min(0.278, 0.547), so mapK is 0.278.
		mapK = Math.min(278.0 / Math.max(200, x1 - x0), 164.0 / Math.max(200, z1 - z0));
	}

	/**
	 * East maps to the right and south maps down, around the map centre shifted 4 px down. An
	 * entry 500 blocks east of centre with mapK 0.278 lands 139 px right of x 442.
	 */
	private int[] at(BonfireTravelEntry entry) {
		return new int[] {
				(int) Math.round(MAP_X + MAP_W / 2 + (entry.x() - mapCx) * mapK),
				(int) Math.round(MAP_Y + MAP_H / 2 + 4 + (entry.z() - mapCz) * mapK) };
	}

	private void drawMap(GuiGraphicsExtractor g, Font font, double time, int textScale, int rise, float alpha) {
		// Rebuilt on every draw, so nodeAt() and labels match the nodes on screen.
		project();
		textures.draw(g, "mapcard", 1, () -> card(MAP_W, MAP_H, 0, 6),
				X(MAP_X), Y(MAP_Y) + rise, scale, alpha);
		// The ground texture is inset 5 px inside the map card.
		int gx = MAP_X + 5, gy = MAP_Y + 5, gw = MAP_W - 10, gh = MAP_H - 10;
		textures.draw(g, "ground", mapKey, () -> mapGround(gw, gh, mapKey),
				X(gx), Y(gy) + rise, scale, alpha);

		int[] h = at(here);
		boolean hasSel = pickable(selected);
		BonfireTravelEntry sel = hasSel ? rows.get(selected).entry() : null;

		// Tracker line from HERE to the cursor.
		if (hasSel) {
			int[] to = at(sel);
			double len = Math.hypot(to[0] - h[0], to[1] - h[1]);
			// Dots are spaced 4 px apart and start at s = 1 to keep the HERE end clear. `step`
			// advances 8 times a second, which slides the dots along the line and moves the bright
			// one (every sixth) towards the target; t > 1 stops any dot past the target.
			int segs = (int) Math.floor(len / 4);
			int step = (int) Math.floor(time * 8);
			for (int s = 1; s < segs; s++) {
				double t = ((s * 4 + step % 4) / len);
				if (t > 1) break;
				double x = h[0] + (to[0] - h[0]) * t, y = h[1] + (to[1] - h[1]) * t;
				boolean head = (s + step) % 6 == 0;
				fill(g, X(x), Y(y) + rise, X(x + 1), Y(y + 1) + rise, head ? REI_BRIGHT : REIATSU, (head ? 1 : 0.8f) * alpha);
			}
		}

		// Nodes in three passes so HERE and the selection draw on top.
		for (int pass = 0; pass < 3; pass++) {
			for (int i = 0; i < rows.size(); i++) {
				Row row = rows.get(i);
				if (row.head()) continue;
				boolean isHere = row.entry().current();
				boolean isSel = i == selected && hasSel;
				// Pass 0 draws ordinary nodes, pass 1 the current bonfire and pass 2 the
				// selection. The current bonfire is never pickable, so both flags cannot be true
				// for one row.
				if (pass == 0 && (isHere || isSel)) continue;
				if (pass == 1 && !isHere) continue;
				if (pass == 2 && !isSel) continue;
				// Node kinds: 2 for the current bonfire, 3 for the selection, 1 for other found
				// bonfires and 4 for ones not yet found.
				int kind = isHere ? 2 : isSel ? 3 : row.entry().found() ? 1 : 4;
				int[] p = at(row.entry());
				textures.draw(g, "node" + kind, kind, () -> node(kind),
						X(p[0] - 10), Y(p[1] - 10) + rise, scale, alpha);
				// Short tags are drawn only under plain found nodes, so they cannot overlap the
				// HERE or selection labels.
				if (kind == 1 && !row.entry().shortTag().isEmpty())
					textCentreShadow(g, font, row.entry().shortTag().toUpperCase(Locale.ROOT),
							X(p[0]), Y(p[1] + 11) + rise, textScale, SILVER_DIM, alpha);
			}
		}

		// Cursor ring + labels.
		if (hasSel) {
			int[] p = at(sel);
			// The radius switches between 12 and 13 every 0.25 s. Sixty-four samples, with 6 drawn
			// and 2 skipped in every 8, give eight dashes.
			int r = 12 + (int) Math.floor(time * 4) % 2;
			for (int idx = 0; idx < 64; idx++) {
				if (idx % 8 > 5) continue; // dashes
				double t = idx / 64.0 * Math.PI * 2;
				int x = (int) Math.round(p[0] + Math.cos(t) * r), y = (int) Math.round(p[1] + 0.5 + Math.sin(t) * r);
				fill(g, X(x), Y(y) + rise, X(x) + scale, Y(y) + scale + rise, ACCENT_LIT, alpha);
			}
		}
		// When the two markers are within 26 px vertically, HERE moves above its node if there is
		// room. The selected label moves above its node only near the map's bottom edge and when
		// not near.
		boolean near = hasSel && Math.abs(at(sel)[1] - h[1]) < 26;
		label(g, font, "HERE", h[0], near && h[1] > gy + 29 ? h[1] - 20 : h[1] + 13, GOLD, textScale, rise, false, alpha);
		if (hasSel) {
			int[] p = at(sel);
			label(g, font, sel.name().toUpperCase(Locale.ROOT) + "  " + metres(distance(sel)).toUpperCase(Locale.ROOT),
					p[0], p[1] > gy + gh - 41 && !near ? p[1] - 20 : p[1] + 12, OFF, textScale, rise, true, alpha);
		}

		// North marker + distance scale.
		text(g, font, "N", X(gx + 7), Y(gy + 7) + rise, textScale, 2, SILVER, true, alpha);
		// Picks the first round length that spans at least 36 px, or 2000 if none does. At mapK
		// 0.278, 50 and 100 are too short, so 200 is chosen and the bar is 56 px wide.
		int nice = 2000;
		for (int v : new int[] { 50, 100, 200, 250, 500, 1000, 2000 })
			if (v * mapK >= 36) {
				nice = v;
				break;
			}
		int bw = (int) Math.round(nice * mapK);
		int bx = gx + 7, by = gy + gh - 9;
		fill(g, X(bx), Y(by) + rise, X(bx + bw), Y(by + 1) + scale + rise, INK, 0.9f * alpha);
		fill(g, X(bx), Y(by) - scale + rise, X(bx + bw), Y(by) + rise, SILVER, alpha);
		fill(g, X(bx), Y(by - 3) + rise, X(bx) + scale, Y(by) + rise, SILVER, alpha);
		fill(g, X(bx + bw) - scale, Y(by - 3) + rise, X(bx + bw), Y(by) + rise, SILVER, alpha);
		text(g, font, nice + " M", X(bx + bw + 5), Y(by - 4) + rise, textScale, 2, SILVER, true, alpha);
	}

	/**
	 * Clamps the centre so the text stays 10 px inside the map edges. A banded label gets a
	 * backing band sized in frame pixels with 22 and 10 px padding, keyed by that size.
	 */
	private void label(GuiGraphicsExtractor g, Font font, String s, double cx, double top, int rgb, int textScale, int rise, boolean banded, float alpha) {
		int w = width(font, s, textScale), h = 10 * textScale;
		double half = w / 2.0 / scale;
		cx = Math.max(MAP_X + 10 + half, Math.min(MAP_X + MAP_W - 10 - half, cx));
		if (banded) {
			int bc = (int) Math.ceil((double) w / scale) + 22, br = (int) Math.ceil((double) h / scale) + 10;
			textures.draw(g, "label", bc + "x" + br, () -> TravelPie.band(bc, br, 220),
					X(cx - bc / 2.0), Y(top) + h / 2f - br * scale / 2f + rise, scale, alpha);
		}
		textCentreShadow(g, font, s, X(cx), Y(top) + rise, textScale, rgb, alpha);
	}

	private void drawFooter(GuiGraphicsExtractor g, Font font, int H, int textScale, int keyScale, float alpha) {
		// Laid out right to left from frame x 616: each label, then its key caps to its left, with
		// a 14-texel gap between groups. The keys, labels and alpha arrays must have the same
		// length and order. TRAVEL dims unless the row can be picked, and RENAME dims unless it
		// can be selected.
		int fy = Y(FRAME_H - 16);
		boolean can = pickable(selected);
		String[][] keys = renaming
				? new String[][] { { "W", "S" }, { "Enter" }, { "R" }, { "Esc" } }
				: new String[][] { { "W", "S" }, { "Enter" }, { "Esc" } };
		String[] labels = renaming
				? new String[] { "SELECT", "TRAVEL", "RENAME", "LEAVE" }
				: new String[] { "SELECT", "TRAVEL", "LEAVE" };
		float[] as = renaming
				? new float[] { 1f, can ? 1f : 0.35f, selectable(selected) ? 1f : 0.35f, 1f }
				: new float[] { 1f, can ? 1f : 0.35f, 1f };
		int x = X(640 - 24);
		for (int k = labels.length - 1; k >= 0; k--) {
			x -= width(font, labels[k], textScale);
			text(g, font, labels[k], x, fy - Math.round(10 * textScale / 2f), textScale, 2, OFF, false, as[k] * alpha);
			for (int j = keys[k].length - 1; j >= 0; j--) {
				x -= TravelSelectorScreen.keyCapWidth(font, keys[k][j], textScale, keyScale) + 4 * textScale;
				TravelSelectorScreen.keyCap(g, font, keys[k][j], x, fy, textScale, keyScale, as[k] * alpha);
			}
			x -= 14 * textScale;
		}
	}

	// --- Primitives --------------------------------------------------------

	private static int width(Font font, String s, int texel) {
		return CharacterSelectType.width(font, s, texel, 2 * texel);
	}

	private static void text(GuiGraphicsExtractor g, Font font, String s, float x, float capTop, int texel, int track, int rgb, boolean shadow, float alpha) {
		TravelSelectorScreen.text(g, font, s, x, capTop, texel, track, rgb, shadow, -1, alpha);
	}

	private static void textRight(GuiGraphicsExtractor g, Font font, String s, float right, float capTop, int texel, int rgb, float alpha) {
		text(g, font, s, right - width(font, s, texel), capTop, texel, 2, rgb, false, alpha);
	}

	private static void textCentre(GuiGraphicsExtractor g, Font font, String s, float cx, float capTop, int texel, int rgb, float alpha) {
		TravelSelectorScreen.text(g, font, s, cx, capTop, texel, 2, rgb, false, 0, alpha);
	}

	private static void textCentreShadow(GuiGraphicsExtractor g, Font font, String s, float cx, float capTop, int texel, int rgb, float alpha) {
		TravelSelectorScreen.text(g, font, s, cx, capTop, texel, 2, rgb, true, 0, alpha);
	}

	/**
	 * Removes one character at a time until the text plus "..." fits, strips trailing spaces, and
	 * returns only "..." if even that is too wide.
	 */
	private static String fit(Font font, String s, int texel, int room) {
		if (width(font, s, texel) <= room) return s;
		String c = s;
		while (!c.isEmpty() && width(font, c + "...", texel) > room) c = c.substring(0, c.length() - 1);
		return c.stripTrailing() + "...";
	}

	/**
	 * Alpha is clamped to 0..255. Fully transparent fills and empty or inverted rectangles are
	 * skipped. rgb must have no alpha bits, since it is ORed with the shifted alpha.
	 */
	private static void fill(GuiGraphicsExtractor g, double x0, double y0, double x1, double y1, int rgb, float alpha) {
		int a = (int) Math.round(clamp01(alpha) * 255);
		if (a <= 0 || x1 <= x0 || y1 <= y0) return;
		g.fill((int) Math.round(x0), (int) Math.round(y0), (int) Math.round(x1), (int) Math.round(y1), (a << 24) | rgb);
	}

	/** Four-column chevron marking the selected row. */
	private static final class QuestChevron {
		/**
		 * Columns i = 0..3 are 7u, 5u, 3u and 1u tall around cy, forming a wedge that points
		 * right.
		 */
		static void draw(GuiGraphicsExtractor g, int x, int cy, int u, int rgb, float alpha) {
			for (int i = 0; i < 4; i++)
				fill(g, x + i * u, cy - (3 - i) * u, x + (i + 1) * u, cy + (4 - i) * u, rgb, alpha);
		}
	}

	private static double clamp01(double v) {
		return v < 0 ? 0 : v > 1 ? 1 : v;
	}

	// --- Texture art (hash-noise dither) -----------------------------------

	private static double threshold(int x, int y) {
		// A repeatable pseudo-random value in [0,1) taken from the fractional part of a scaled
		// sine, so generated art comes out the same on every build.
		double v = Math.sin(x * 12.9898 + y * 78.233) * 43758.5453;
		return v - Math.floor(v);
	}

	/**
	 * Quantises v to `levels` steps and rounds up where the threshold is below the remainder. With
	 * v 0.5 and 3 levels, s is 1.5, so pixels become 2/3 where the threshold is under 0.5 and 1/3
	 * elsewhere.
	 */
	private static double dithered(double v, int levels, int x, int y) {
		double s = clamp01(v) * levels;
		int w = (int) Math.floor(s);
		return Math.min(levels, w + (s - w > threshold(x, y) ? 1 : 0)) / (double) levels;
	}

	/**
	 * Scales each channel by k; values of k above 1 can overflow a channel into its neighbour.
	 */
	private static int shade(int c, double k) {
		return (int) Math.round(((c >> 16) & 255) * k) << 16 | (int) Math.round(((c >> 8) & 255) * k) << 8 | (int) Math.round((c & 255) * k);
	}

	/**
	 * Moves each channel towards 255 by the fraction k.
	 */
	private static int lighten(int c, double k) {
		int r = (c >> 16) & 255, gg = (c >> 8) & 255, b = c & 255;
		return (int) Math.round(r + (255 - r) * k) << 16 | (int) Math.round(gg + (255 - gg) * k) << 8 | (int) Math.round(b + (255 - b) * k);
	}

	/**
	 * Per-channel linear blend from a at t = 0 to b at t = 1.
	 */
	private static int mix(int a, int b, double t) {
		int r = (int) Math.round(((a >> 16) & 255) + (((b >> 16) & 255) - ((a >> 16) & 255)) * t);
		int gg = (int) Math.round(((a >> 8) & 255) + (((b >> 8) & 255) - ((a >> 8) & 255)) * t);
		int bb = (int) Math.round((a & 255) + ((b & 255) - (a & 255)) * t);
		return (r << 16) | (gg << 8) | bb;
	}

	/** A bevelled, corner-cut card with a dithered ground, a top bloom and an optional spine. */
	private static TravelPie.Canvas card(int W, int H, int spine, int cut) {
		TravelPie.Canvas canvas = new TravelPie.Canvas(W, H);
		for (int y = 0; y < H; y++) {
			double v = (y + 0.5) / H;
			for (int x = 0; x < W; x++) {
				int dTR = (W - 1 - x) + y - cut, dBL = x + (H - 1 - y) - cut;
				if (dTR < 0 || dBL < 0) continue;
				if ((x == 0 || x == W - 1) && (y == 0 || y == H - 1)) continue; // the 1 px corners
				int ring = Math.min(Math.min(Math.min(x, y), Math.min(W - 1 - x, H - 1 - y)), Math.min(dTR, dBL));
				if (ring == 0) {
					canvas.dot(x, y, INK, 0.95);
				} else if (ring == 1) {
					boolean light = y == 1 || x == 1 || dTR == 1;
					canvas.dot(x, y, light && dBL != 1 ? RIM_LIGHT : RIM_DARK, 1);
				} else {
					int c = threshold(x, y) < 0.32 + 0.42 * v ? INK : FIELD;
					if (threshold(x + 7, y + 3) < 0.34 * (1 - v) * (1 - v)) c = LIFT;
					if (threshold(x * 3 + 11, y * 5 + 2) > 0.988) c = FLECK;
					canvas.dot(x, y, c, 0.90);
					if (ring == 2 && y == 2) { // top-inner bloom
						double f = dithered((1 - (double) x / W) * 0.55, 3, x, y);
						if (f > 0) canvas.dot(x, y, REIATSU, f);
					}
					if (spine != 0 && x >= 2 && x < 5) {
						double foot = Math.min(1, (H - 1 - y) / Math.max(4.0, H * 0.35));
						double a = dithered(foot, 3, x, y / 2);
						if (a > 0) canvas.dot(x, y, x == 4 ? shade(spine, 0.62) : spine, a);
					}
				}
			}
		}
		return canvas;
	}

	/** A group header plate with a slanted left end and a dithered fade on the right. */
	private static TravelPie.Canvas plate(int W, int H, int ground, int run) {
		TravelPie.Canvas canvas = new TravelPie.Canvas(W, H);
		for (int y = 0; y < H; y++) {
			int slant = (H - 1 - y) / 2;
			for (int x = slant; x < W; x++) {
				int far = W - 1 - x;
				double a = run <= 0 || far >= run ? 1 : dithered((double) far / run, 4, x, y);
				if (a <= 0) continue;
				int c = y == H - 1 ? INK : y == 0 ? lighten(ground, 0.35) : y >= H - 3 ? shade(ground, 0.80) : ground;
				canvas.dot(x, y, c, y == H - 1 ? 0.9 * a : a);
			}
		}
		return canvas;
	}

	/** The selected-row highlight: a paper band fading out at its right end. */
	private static TravelPie.Canvas strip(int W, int H, int run) {
		TravelPie.Canvas canvas = new TravelPie.Canvas(W, H);
		for (int y = 0; y < H; y++) {
			int slant = (H - 1 - y) / 2;
			for (int x = slant; x < W; x++) {
				int far = W - 1 - x;
				double a = far >= run ? 1 : dithered((double) far / run, 4, x, y);
				if (a <= 0) continue;
				canvas.dot(x, y, y == 0 ? 0xF6F8FB : y >= H - 2 ? PAPER_LOW : 0xE4E9F0, a);
			}
		}
		return canvas;
	}

	/** The 9x11 bonfire flame with an ink outline; kind 2 is the gold flame of the current bonfire. */
	private static TravelPie.Canvas flame(int kind) {
		int fw = FLAME[0].length(), fh = FLAME.length;
		TravelPie.Canvas canvas = new TravelPie.Canvas(fw + 2, fh + 2);
		int body = kind == 2 ? GOLD : REIATSU, core = kind == 2 ? GOLD_LIGHT : REI_BRIGHT, heart = kind == 2 ? 0xFFFAEC : 0xF4F7FF;
		for (int y = -1; y <= fh; y++) {
			for (int x = -1; x <= fw; x++) {
				char cell = on(x, y) ? FLAME[y].charAt(x) : 0;
				if (cell != 0) {
					int c = cell == 'l' ? (y == fh - 1 ? LOG_DARK : LOG) : cell == 'o' ? core : cell == 'W' ? heart : body;
					canvas.dot(x + 1, y + 1, c, 1);
				} else if (on(x - 1, y) || on(x + 1, y) || on(x, y - 1) || on(x, y + 1)) {
					canvas.dot(x + 1, y + 1, INK, 0.85);
				}
			}
		}
		return canvas;
	}

	/**
	 * Checks bounds before reading the mask, so the outline can test cells outside it.
	 */
	private static boolean on(int x, int y) {
		return y >= 0 && y < FLAME.length && x >= 0 && x < FLAME[0].length() && FLAME[y].charAt(x) != '.';
	}

	/** The "not found yet" mark -- a silver question sign with an ink shadow. */
	private static TravelPie.Canvas ask() {
		String[] q = { ".###.", "#...#", "...#.", "..#..", ".....", "..#.." };
		TravelPie.Canvas canvas = new TravelPie.Canvas(7, 8);
		for (int y = 0; y < q.length; y++)
			for (int x = 0; x < q[y].length(); x++)
				if (q[y].charAt(x) == '#') {
					canvas.dot(x + 1, y + 1, SILVER_DIM, 1);
					canvas.dot(x + 2, y + 2, INK, 0.8);
				}
		return canvas;
	}

	/** A 21x21 map node -- rim ring + recessed centre + kind mark. */
	private static TravelPie.Canvas node(int kind) {
		int r = 8, s = 21, c = 10;
		TravelPie.Canvas canvas = new TravelPie.Canvas(s, s);
		int rim = kind == 2 ? GOLD : kind == 3 ? ACCENT_LIT : kind == 4 ? UNAVAILABLE : SILVER_DIM;
		for (int y = 0; y < s; y++)
			for (int x = 0; x < s; x++) {
				int dx = x - c, dy = y - c;
				double d = Math.hypot(dx, dy);
				if (d > r + 1.5) continue;
				if (d > r) {
					canvas.dot(x, y, INK, 0.95);
				} else if (d > r - 2) {
					canvas.dot(x, y, dx + dy < 0 ? lighten(rim, 0.3) : shade(rim, 0.62), 1);
				} else {
					double v = dithered(clamp01(1 - Math.hypot(dx + 3, dy + 3) / (r * 1.6)), 3, x, y);
					canvas.dot(x, y, mix(FIELD, LIFT, v), 1);
				}
			}
		TravelPie.Canvas mark = kind == 4 ? ask() : flame(kind == 2 ? 2 : 1);
		int mx = c - mark.w / 2, my = c - mark.h / 2 + (kind == 4 ? 0 : 1);
		for (int y = 0; y < mark.h; y++)
			for (int x = 0; x < mark.w; x++) {
				int p = mark.argb[y * mark.w + x];
				if ((p >>> 24) > 0) canvas.dot(mx + x, my + y, p & 0xFFFFFF, (p >>> 24) / 255.0);
			}
		return canvas;
	}

	/** Per-dimension map ground: dithered terrain, a faint grid and a darkened edge. */
	private static TravelPie.Canvas mapGround(int cols, int rows, String key) {
		int ground = switch (key) {
			case "soul_society" -> 0x1E1A2E;
			case "silbern" -> 0x141E2E;
			case "hueco_mundo" -> 0x28221C;
			default -> 0x16211A;
		};
		TravelPie.Canvas canvas = new TravelPie.Canvas(cols, rows);
		for (int y = 0; y < rows; y++)
			for (int x = 0; x < cols; x++) {
				int c = threshold(x, y) < 0.4 ? shade(ground, 0.82) : ground;
				if (threshold(x * 3 + 5, y * 7 + 1) > 0.985) c = lighten(ground, 0.12);
				if ((x % 24 == 0 && y % 2 == 0) || (y % 24 == 0 && x % 2 == 0)) c = lighten(ground, 0.10);
				double edge = Math.min(Math.min(x, y), Math.min(cols - 1 - x, rows - 1 - y)) / 14.0;
				double a = dithered(clamp01(edge), 4, x, y);
				canvas.dot(x, y, mix(INK, c, 0.25 + 0.75 * a), 1);
			}
		return canvas;
	}
}
