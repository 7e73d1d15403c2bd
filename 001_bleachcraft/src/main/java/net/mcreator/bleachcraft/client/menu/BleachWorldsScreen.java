package net.mcreator.bleachcraft.client.menu;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldSelectionList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelSummary;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * The vanilla world picker drawn as a Bleach menu. Vanilla's own screen stays
 * the base class and keeps its list, its search filter and its dialogs; this
 * screen draws the rows, the search box and the actions itself, on the
 * {@link MenuMetrics} grid. Keyboard movement moves the highlight one row at a
 * time; the wheel scrolls the list one row at a time and leaves the highlight
 * where it was.
 */
public final class BleachWorldsScreen extends SelectWorldScreen {

	private static final float SEARCH_Y = .125f;
	private static final float LIST_TOP = .165f;
	private static final float LIST_BOTTOM = .745f;
	/**
	 * The smallest spacing between two world rows, as a share of the height.
	 */
	private static final float ROW_PITCH = .075f;
	/**
	 * Right edge of the search field and of the rows' text column, as a share
	 * of the width.
	 */
	private static final float ROW_RIGHT = .86f;
	private static final float ACTIONS_Y = .8f;
	/**
	 * The gap between two rows, in texels.
	 */
	private static final int ROW_GAP_TEXELS = 4;
	private static final float[] ARRIVE_BLACK = {0f, .45f};
	private static final float ARRIVE_ROWS_FROM = .2f;
	private static final float ARRIVE_STAGGER = .04f;
	private static final float ARRIVE_LENGTH = .12f;
	private static final float ARRIVE_END = 1f;
	private static final float LEAVE_BLACK = .35f;
	/**
	 * How long the selection strip takes to open on a newly chosen world.
	 */
	private static final float OPEN_SECONDS = .12f;
	private static final int DANGER = 0xFFFF6B66;
	private static final int QUIET_ON_PAPER = 0xB80A0C11;

	private enum Phase {ARRIVE, IDLE, LEAVE, PLAY}

	/**
	 * The actions under the list, in the order they are drawn.
	 */
	private enum Chip {PLAY, CREATE, EDIT, DELETE, RECREATE}

	private final MenuFrame frame = new MenuFrame("worlds", .45f, .45f);
	/**
	 * The search box. Seeded from the filter box vanilla already has, which is
	 * what actually filters the list.
	 */
	private final MenuTextField search = new MenuTextField(64);

	/**
	 * Vanilla's own list, read from the base class by reflection.
	 */
	private WorldSelectionList list;
	/**
	 * The visible world rows in the list's own order, while {@code selected}
	 * indexes this - never the raw entry list, which also holds header rows.
	 */
	private List<WorldSelectionList.WorldListEntry> worlds = List.of();
	private int selected;
	private int scroll;
	private boolean searching;
	private boolean inChips;
	private int chip;
	private int hovered = -1;

	private Phase phase = Phase.ARRIVE;
	private long phaseStart = System.nanoTime();
	private long selectedAt = System.nanoTime();
	private long lastClick;
	private int lastClickRow = -1;
	private boolean shown;
	/** The world the play action was chosen on, held until the fade to black is done. */
	private WorldSelectionList.WorldListEntry playing;

	private final List<int[]> rowBoxes = new ArrayList<>();
	private final List<int[]> chipBoxes = new ArrayList<>();
	private int[] searchBoxArea;

	// Private members of the vanilla list, looked up once by reflection.
	private static Method poll;
	private static Method handle;
	private static Field shownLevels;

	public BleachWorldsScreen(Screen lastScreen) {
		super(lastScreen);
	}

	@Override
	protected void init() {
		super.init();
		try {
			// Without the list, loading() reports true and no rows ever show, but the screen still
			// works.
			Field field = SelectWorldScreen.class.getDeclaredField("list");
			field.setAccessible(true);
			list = (WorldSelectionList) field.get(this);
		} catch (ReflectiveOperationException ignored) {
			list = null;
		}
		// Seeds the drawn box from vanilla's filter so that a filter kept across init() is shown
		// as it is.
		if (searchBox != null)
			search.setValue(searchBox.getValue());
	}

	@Override
	public void added() {
		super.added();
		// Coming back to this screen from one opened over it: show the list at
		// once and drop any join that was still pending.
		if (shown) {
			// The first added() call keeps the arrival fade; later calls skip it because the
			// screen is already on show.
			phase = Phase.IDLE;
			playing = null;
			BleachLoading.cancelJoin();
		}
		shown = true;
	}

	/**
	 * Asks the vanilla list to pick up new saves, as its own ticker would. On
	 * failure a warning is logged, the list is dropped and the screen carries on
	 * showing what it had.
	 */
	private void pollLevels() {
		if (list == null)
			return;
		try {
			// All three members are looked up together, so poll being set means handle and
			// shownLevels are set too.
			if (poll == null) {
				poll = WorldSelectionList.class.getDeclaredMethod("pollLevelsIgnoreErrors");
				poll.setAccessible(true);
				handle = WorldSelectionList.class.getDeclaredMethod("handleNewLevels", List.class);
				handle.setAccessible(true);
				shownLevels = WorldSelectionList.class.getDeclaredField("currentlyDisplayedLevels");
				shownLevels.setAccessible(true);
			}
			Object levels = poll.invoke(list);
			// New levels are handed on only when the poll returned a different object from the one
			// already shown, which is checked by reference.
			if (levels != shownLevels.get(list))
				handle.invoke(list, levels);
		} catch (ReflectiveOperationException | RuntimeException ex) {
			BleachcraftMod.LOGGER.warn("Could not poll the world list.", ex);
			list = null;
		}
	}

	/**
	 * Rebuilds the visible rows from vanilla's entries, keeping the chosen world
	 * chosen by reference rather than by position.
	 */
	private void refresh() {
		pollLevels();
		// Polling can make the vanilla list move to another screen; if that happened, this screen
		// is no longer current and the rows are left as they were.
		if (minecraft.gui.screen() != this)
			return;
		List<WorldSelectionList.WorldListEntry> now = new ArrayList<>();
		if (list != null)
			for (var entry : list.children())
				if (entry instanceof WorldSelectionList.WorldListEntry world)
					now.add(world);
		// Comparing the whole list means the selection and scroll are only recomputed when the
		// rows really changed, not on every frame.
		if (!now.equals(worlds)) {
			WorldSelectionList.WorldListEntry keep = current();
			worlds = now;
			// A chosen world that is no longer visible (for example filtered out) falls back to
			// the first row, since indexOf returns -1.
			selected = keep == null ? 0 : Math.max(0, worlds.indexOf(keep));
			scroll = Math.max(0, Math.min(scroll, Math.max(0, worlds.size() - pageSize())));
		}
		// This clamp also runs when nothing changed, so selected stays within 0..size-1, or is 0
		// when the list is empty.
		selected = Math.max(0, Math.min(selected, Math.max(0, worlds.size() - 1)));
	}

	private boolean loading() {
		return list == null || list.children().stream().anyMatch(e -> e instanceof WorldSelectionList.LoadingHeader);
	}

	private WorldSelectionList.WorldListEntry current() {
		return selected >= 0 && selected < worlds.size() ? worlds.get(selected) : null;
	}

	private LevelSummary summary() {
		WorldSelectionList.WorldListEntry entry = current();
		return entry == null ? null : entry.getLevelSummary();
	}

	private void click() {
		MenuSounds.press();
	}

	/**
	 * Whether an action is available for the chosen world.
	 */
	private boolean enabled(Chip which) {
		LevelSummary summary = summary();
		return switch (which) {
			case PLAY -> summary != null && summary.primaryActionActive();
			case CREATE -> true;
			case EDIT -> summary != null && summary.canEdit();
			case DELETE -> summary != null && summary.canDelete();
			case RECREATE -> summary != null && summary.canRecreate();
		};
	}

	private String label(Chip which) {
		return switch (which) {
			case PLAY -> (summary() != null ? summary().primaryActionMessage() : LevelSummary.PLAY_WORLD).getString();
			case CREATE -> Component.translatable("selectWorld.create").getString();
			case EDIT -> Component.translatable("selectWorld.edit").getString();
			case DELETE -> Component.translatable("selectWorld.delete").getString();
			case RECREATE -> Component.translatable("selectWorld.recreate").getString();
		};
	}

	private void act(Chip which) {
		if (!enabled(which))
			return;
		click();
		WorldSelectionList.WorldListEntry entry = current();
		switch (which) {
			// Playing only starts the fade; the join itself happens in tick().
			case PLAY -> {
				playing = entry;
				phase = Phase.PLAY;
				phaseStart = System.nanoTime();
			}
			case CREATE -> CreateWorldScreen.openFresh(minecraft, list::returnToScreen);
			case EDIT -> entry.editWorld();
			case DELETE -> entry.deleteWorld();
			case RECREATE -> entry.recreateWorld();
		}
	}

	/**
	 * @param keepScroll leave the scroll where it is, as for a click on a row
	 *                   that is already on screen
	 */
	private void select(int index, boolean keepScroll) {
		if (index < 0 || index >= worlds.size())
			return;
		// The strip reopens only for a new world, or when coming back from the search box or the
		// actions; reselecting the same row keeps it open.
		if (index != selected || inChips || searching)
			selectedAt = System.nanoTime();
		selected = index;
		inChips = false;
		searching = false;
		if (list != null)
			list.setSelected(worlds.get(index));
		if (!keepScroll) {
			int page = pageSize();
			// Keeps one row of context above and below the chosen row while moving. Example: page
			// 6, index 7 with scroll 0 sets scroll to 7 + 2 - 6 = 3, leaving row 8 visible below.
			if (index - 1 < scroll)
				scroll = Math.max(0, index - 1);
			if (index + 1 >= scroll + page)
				scroll = index + 2 - page;
			// The final clamp keeps the last page full, and puts scroll at 0 when every world fits
			// on one page.
			scroll = Math.max(0, Math.min(scroll, Math.max(0, worlds.size() - page)));
		}
		if (minecraft.getNarrator().isActive()) {
			LevelSummary summary = worlds.get(index).getLevelSummary();
			minecraft.getNarrator().saySystemNow(
					Component.literal(summary.getLevelName() + ". " + summary.getInfo().getString()));
		}
	}

	private void updateSearch() {
		if (searchBox != null && !searchBox.getValue().equals(search.value())) {
			searchBox.setValue(search.value());
			selected = 0;
			scroll = 0;
		}
	}

	private void leave() {
		phase = Phase.LEAVE;
		phaseStart = System.nanoTime();
	}

	@Override
	public void tick() {
		super.tick();
		// Leaves once the fade reaches black, or at once when MenuGround reports the menu as
		// still.
		if (phase == Phase.LEAVE && (MenuGround.still() || seconds(phaseStart) >= LEAVE_BLACK)) {
			BleachMainMenuScreen.returnThroughBlack();
			minecraft.gui.setScreen(lastScreen);
		}
		if (phase == Phase.PLAY && playing != null && (MenuGround.still() || seconds(phaseStart) >= LEAVE_BLACK)) {
			// Once the screen is black, join the world; the loading code is told
			// which world's name to expect.
			var entry = playing;
			// Cleared before joining so a join that stays on this screen cannot run again on the
			// next tick.
			playing = null;
			BleachLoading.expectWorld(entry.getLevelName());
			entry.joinWorld();
			// The join did not replace this screen: fade back in.
			if (minecraft.gui.screen() == this) {
				phase = Phase.ARRIVE;
				phaseStart = System.nanoTime();
			}
		}
	}

	@Override
	public void removed() {
		frame.close();
		super.removed();
	}

	private float seconds(long since) {
		return (System.nanoTime() - since) / 1_000_000_000f;
	}

	// --- input ---

	@Override
	public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
		// Keys are swallowed during the fade-out, so the selection cannot change under a pending
		// join.
		if (phase == Phase.LEAVE || phase == Phase.PLAY)
			return true;
		// Any key skips the arrival animation.
		if (phase == Phase.ARRIVE)
			phase = Phase.IDLE;
		int key = event.key();

		if (searching) {
			if (event.isEscape()) {
				// Escape first empties the search; a second Escape leaves the box, and only a
				// third leaves the screen.
				if (!search.value().isEmpty()) {
					search.setValue("");
					updateSearch();
				} else
					searching = false;
				return true;
			}
			if (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
				searching = false;
				select(selected, false);
				return true;
			}
			boolean used = search.keyPressed(event);
			updateSearch();
			return used;
		}

		if (event.isEscape()) {
			leave();
			return true;
		}

		if (inChips) {
			switch (key) {
				case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT -> {
					// Skip the disabled ones.
					int step = key == GLFW.GLFW_KEY_RIGHT ? 1 : -1;
					// The cursor stays put when no enabled action lies in that direction.
					for (int at = chip + step; at >= 0 && at < Chip.values().length; at += step)
						if (enabled(Chip.values()[at])) {
							chip = at;
							break;
						}
				}
				case GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER ->
						act(Chip.values()[chip]);
				case GLFW.GLFW_KEY_UP -> select(selected, false);
				default -> {
					return false;
				}
			}
			return true;
		}

		switch (key) {
			case GLFW.GLFW_KEY_UP -> {
				if (selected > 0)
					select(selected - 1, false);
				else
					searching = true;
			}
			case GLFW.GLFW_KEY_DOWN -> {
				// Moving down past the last world, or on an empty list, enters the actions on the
				// first enabled one. If none is enabled, chip keeps its old value.
				if (selected < worlds.size() - 1)
					select(selected + 1, false);
				else {
					inChips = true;
					for (int at = 0; at < Chip.values().length; at++)
						if (enabled(Chip.values()[at])) {
							chip = at;
							break;
						}
				}
			}
			case GLFW.GLFW_KEY_HOME -> select(0, false);
			case GLFW.GLFW_KEY_END -> select(worlds.size() - 1, false);
			case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_SPACE -> act(Chip.PLAY);
			case GLFW.GLFW_KEY_DELETE -> act(Chip.DELETE);
			default -> {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean charTyped(net.minecraft.client.input.CharacterEvent event) {
		if (!searching)
			return false;
		boolean used = search.charTyped(event);
		updateSearch();
		return used;
	}

	private static boolean within(int[] box, float x, float y) {
		return box != null && x >= box[0] && x < box[2] && y >= box[1] && y < box[3];
	}

	@Override
	public void mouseMoved(double x, double y) {
		MenuMetrics m = MenuMetrics.of(minecraft);
		float px = m.real(x), py = m.real(y);
		hovered = -1;
		for (int[] box : rowBoxes)
			if (within(box, px, py))
				hovered = box[4];
	}

	@Override
	public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
		if (phase == Phase.ARRIVE)
			phase = Phase.IDLE;
		// Only the left button does anything, and only while idle; every click is reported as
		// used.
		if (phase != Phase.IDLE || event.button() != 0)
			return true;
		MenuMetrics m = MenuMetrics.of(minecraft);
		float px = m.real(event.x()), py = m.real(event.y());
		if (within(searchBoxArea, px, py)) {
			searching = true;
			return true;
		}
		// chipBoxes follows Chip order, so a box index is also the Chip ordinal.
		for (int index = 0; index < chipBoxes.size(); index++)
			if (within(chipBoxes.get(index), px, py)) {
				act(Chip.values()[index]);
				return true;
			}
		for (int[] box : rowBoxes)
			if (within(box, px, py)) {
				long now = System.currentTimeMillis();
				// Either the platform's double click or two clicks on the same row within 250 ms
				// counts as a play.
				boolean twice = doubleClick || (lastClickRow == box[4] && now - lastClick < 250);
				// The row was hit on screen, so the scroll is left where it is.
				select(box[4], true);
				lastClick = now;
				lastClickRow = box[4];
				if (twice)
					act(Chip.PLAY);
				return true;
			}
		searching = false;
		return true;
	}

	@Override
	public boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent event) {
		return true;
	}

	@Override
	public boolean mouseDragged(net.minecraft.client.input.MouseButtonEvent event, double dx, double dy) {
		return true;
	}

	@Override
	public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
		// Each wheel notch moves one row and is clamped like select(); the highlight does not
		// move.
		if (scrollY != 0)
			scroll = Math.max(0, Math.min(Math.max(0, worlds.size() - pageSize()), scroll + (scrollY > 0 ? -1 : 1)));
		return true;
	}

	// --- layout ---

	private int rowHeight(MenuMetrics m) {
		// Row height in pixels, rounded up to a whole t2 and padded by 6 t2. Example with t2 = 2
		// and t3 = 1: content is 32 + 6 + 40 = 78, which rounds to 39 t2 = 78, plus 12 gives 90.
		int content = 2 * (8 * m.t2()) + 3 * m.t2() + 40 * m.t3();
		return (int) Math.ceil(content / (float) m.t2()) * m.t2() + 6 * m.t2();
	}

	private float pitch(MenuMetrics m) {
		// The pitch never drops below the row height plus the gap, so rows cannot overlap on short
		// windows even though ROW_PITCH asks for less.
		return Math.max(ROW_PITCH * m.height(), rowHeight(m) + ROW_GAP_TEXELS * m.t2());
	}

	private int pageSize() {
		MenuMetrics m = MenuMetrics.of(minecraft);
		// Whole rows that fit between LIST_TOP and LIST_BOTTOM, at least one. Example: a height of
		// 1000 with a pitch of 90 gives floor(580 / 90) = 6.
		return Math.max(1, (int) Math.floor((LIST_BOTTOM - LIST_TOP) * m.height() / pitch(m)));
	}

	// --- render ---

	@Override
	public void extractBackground(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY,
								  float partialTick) {
		// This screen paints its own ground; only the deferred subtitles are
		// passed through.
		minecraft.gui.hud.extractDeferredSubtitles();
	}

	private final net.mcreator.bleachcraft.client.menu.MenuSounds.Hover hover
			= new net.mcreator.bleachcraft.client.menu.MenuSounds.Hover();

	@Override
	public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY,
								   float partialTick) {
		hover.track(searching ? "search" : inChips ? "chip:" + chip : "world:" + selected);
		// refresh() runs every frame, and the hover key is tracked before it so the sound follows
		// what the user moved to.
		refresh();
		// refresh() can open another screen; nothing is drawn then.
		if (minecraft.gui.screen() != this)
			return;
		MenuMetrics m = MenuMetrics.of(minecraft);
		boolean still = MenuGround.still();
		float t = seconds(phaseStart);
		// The arrival ends by time or when the menu is still; from then on rows draw fully.
		if (phase == Phase.ARRIVE && (still || t >= ARRIVE_END))
			phase = Phase.IDLE;
		boolean arriving = phase == Phase.ARRIVE;

		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			pose.scale(1f / m.guiScale(), 1f / m.guiScale());

			frame.ground.draw(graphics, m);
			drawSearch(graphics, m);
			float marker = drawList(graphics, m, still, arriving, t);
			float chipsY = drawChips(graphics, m);
			if (inChips)
				marker = chipsY;

			frame.drawRibbon(graphics, m, 1f);
			frame.drawMasthead(graphics, font, m, Component.translatable("menu.singleplayer"), 1f);
			// The marker is hidden while searching, and also when no row is chosen, since a 0
			// marker means none.
			if (marker > 0 && !searching)
				frame.drawMarker(graphics, m, marker, 1f);

			// The footer and the curtain are drawn in a stratum above the list.
			graphics.nextStratum();
			frame.drawFooter(graphics, font, m, describe(), List.of(
					MenuFrame.Hint.icon(MenuIcons.UPDOWN, "bleachcraft.menu.hint.select"),
					MenuFrame.Hint.key("key.bleachcraft.menu.enter", "bleachcraft.menu.hint.play"),
					MenuFrame.Hint.key("key.bleachcraft.menu.del", "bleachcraft.menu.hint.delete"),
					MenuFrame.Hint.key("key.bleachcraft.menu.esc", "bleachcraft.menu.hint.back")), 1f);

			float curtain = 0f;
			if (arriving)
				curtain = still ? 0f
						: 1f - MenuPaint.easeOut(MenuPaint.progress(t, ARRIVE_BLACK[0], ARRIVE_BLACK[1]));
			else if (phase == Phase.LEAVE || phase == Phase.PLAY)
				curtain = still ? 1f : MenuPaint.easeInOut(MenuPaint.progress(t, 0, LEAVE_BLACK));
			frame.drawCurtain(graphics, m, curtain);
		} finally {
			pose.popMatrix();
		}
	}

	private String describe() {
		if (inChips)
			return Component.translatable("bleachcraft.worlds.chip." + Chip.values()[chip].name().toLowerCase(java.util.Locale.ROOT)).getString();
		if (searching)
			return Component.translatable("bleachcraft.worlds.search.desc").getString();
		LevelSummary summary = summary();
		if (summary == null)
			return loading() ? "" : search.value().isEmpty() ? ""
					: Component.translatable("bleachcraft.worlds.no_match").getString();
		List<String> notes = new ArrayList<>();
		notes.add(summary.getLevelId() + " - "
				+ Component.translatable("bleachcraft.worlds.last_played", date(summary)).getString());
		if (summary.isLocked() || !summary.isCompatible())
			notes.add(summary.getInfo().getString());
		else if (summary.requiresFileFixing())
			notes.add(Component.translatable("selectWorld.requiresFileFixingTooltip.play").getString());
		else if (summary.isDowngrade())
			notes.add(Component.translatable("bleachcraft.worlds.downgrade",
					summary.getWorldVersionName().getString()).getString());
		return String.join(" - ", notes);
	}

	/**
	 * The last-played date in vanilla's own format, with narrow and
	 * non-breaking spaces turned into plain ones; empty if never played.
	 */
	private static String date(LevelSummary summary) {
		// Zero or negative means the world has never been played.
		if (summary.getLastPlayed() <= 0)
			return "";
		return WorldSelectionList.DATE_FORMAT.format(java.time.Instant.ofEpochMilli(summary.getLastPlayed())
				.atZone(java.time.ZoneId.systemDefault())).replace('\u202f', ' ').replace('\u00a0', ' ');
	}

	private void drawSearch(net.minecraft.client.gui.GuiGraphicsExtractor graphics, MenuMetrics m) {
		int t2 = m.t2();
		float y = SEARCH_Y * m.height();
		int left = Math.round(MenuChrome.ribbonX(m, y) + MenuFrame.inset(m) + 8 * t2);
		String label = Component.translatable("bleachcraft.worlds.search").getString();
		MenuType.draw(graphics, font, label, left, Math.round(y - 8 * t2), t2, 1f, 0xFF8B93A0);
		int fieldLeft = left + MenuType.width(font, label, t2, 1f) + 6 * t2;
		int fieldRight = Math.round(ROW_RIGHT * m.width());
		int top = Math.round(y - 10 * t2);
		// The hit box starts at the label, so clicking the label also focuses the search.
		searchBoxArea = new int[]{left, top, fieldRight, top + 20 * t2};
		search.draw(graphics, font, m, fieldLeft, top, fieldRight - fieldLeft, 20 * t2, false, searching,
				Component.translatable("bleachcraft.worlds.search.hint").getString(), 1f);
	}

	/**
	 * @return the vertical centre of the chosen row in {@code m} space, for the
	 * marker that follows along
	 */
	private float drawList(net.minecraft.client.gui.GuiGraphicsExtractor graphics, MenuMetrics m, boolean still,
						   boolean arriving, float t) {
		int t2 = m.t2();
		int rowH = rowHeight(m);
		float pitch = pitch(m);
		int page = pageSize();
		float inset = MenuFrame.inset(m);
		float right = ROW_RIGHT * m.width() + 28 * t2;
		rowBoxes.clear();

		if (worlds.isEmpty()) {
			float y = LIST_TOP * m.height() + pitch / 2;
			int left = Math.round(MenuChrome.ribbonX(m, y) + inset + 8 * t2);
			String text = loading() ? Component.translatable("selectWorld.loading_list").getString()
					: search.value().isEmpty() ? Component.translatable("selectWorld.noWorlds").getString()
					: Component.translatable("bleachcraft.worlds.no_match").getString();
			MenuType.draw(graphics, font, text, left, Math.round(y - 8 * t2), t2, 1f, 0xFFB7BEC9);
			return 0f;
		}

		float markerY = 0f;
		int order = 0;
		for (int index = scroll; index < Math.min(worlds.size(), scroll + page); index++) {
			float centreY = LIST_TOP * m.height() + (index - scroll + .5f) * pitch;
			int top = Math.round(centreY - rowH / 2f);
			float amount = 1f;
			if (arriving && !still) {
				// Rows arrive one after another, each 0.04 s after the one above and lasting 0.12
				// s. Example: the third visible row runs from 0.28 to 0.40 s.
				float start = ARRIVE_ROWS_FROM + order * ARRIVE_STAGGER;
				amount = MenuPaint.heldStep(MenuPaint.progress(t, start, start + ARRIVE_LENGTH), 3);
			}
			order++;
			// A row that has not yet arrived gets no hit box and cannot be clicked.
			if (amount <= 0f)
				continue;

			// Arriving rows slide in from the left as they fade in.
			int slide = amount >= 1f ? 0 : -Math.round((1f - amount) * 3) * t2;
			int left = Math.round(MenuChrome.ribbonX(m, centreY) + inset) + slide;
			// Holds left, top, right and bottom, with the world index fifth for the hit tests.
			rowBoxes.add(new int[]{left, top, Math.round(right), top + rowH, index});

			boolean isSelected = index == selected && !searching;
			if (isSelected) {
				markerY = centreY;
				// The strip opens in held steps after a new world is chosen.
				frame.drawStrip(graphics, m, top, right + slide, t2, rowH / t2,
						MenuPaint.heldStep(seconds(selectedAt) / OPEN_SECONDS, 3), amount);
			} else {
				if (MenuChrome.striped(index))
					frame.drawStrip(graphics, m, top, right + slide, t2, rowH / t2, 1f, amount * .08f);
				if (index == hovered)
					// The hover fill stops short of the strip's right end.
					graphics.fill(left, top, Math.round(right) - 28 * t2, top + rowH,
							MenuPaint.fade(0x0DEEF1F5, amount));
			}

			drawWorld(graphics, m, index, worlds.get(index).getLevelSummary(), left, top, rowH,
					Math.round(right), isSelected, index == hovered, amount);
		}

		MenuTextures.Tex up = frame.icon("chevron_up", MenuIcons.CHEVRON_UP);
		MenuTextures.Tex down = frame.icon("chevron_down", MenuIcons.CHEVRON_DOWN);
		if (scroll > 0) {
			float upY = LIST_TOP * m.height() - 2 * t2;
			MenuTextures.draw(graphics, up, Math.round(MenuChrome.ribbonX(m, upY) + inset + 8 * t2),
					Math.round(upY - 5 * t2), t2, 0xFF2B52F0);
		}
		if (scroll + page < worlds.size()) {
			float downY = LIST_BOTTOM * m.height() + t2;
			MenuTextures.draw(graphics, down, Math.round(MenuChrome.ribbonX(m, downY) + inset + 8 * t2),
					Math.round(downY), t2, 0xFF2B52F0);
		}
		return markerY;
	}

	private void drawWorld(net.minecraft.client.gui.GuiGraphicsExtractor graphics, MenuMetrics m, int index,
						   LevelSummary summary, int left, int top, int rowH, int right, boolean onPaper,
						   boolean hot, float alpha) {
		int t1 = m.t1();
		int t2 = m.t2();
		int t3 = m.t3();
		int contentLeft = left + 8 * t2;
		int iconSize = 16 * t1;
		int iconTop = top + (rowH - iconSize) / 2;

		MenuTextures.Tex icon = icon(summary, iconSize);
		if (icon != null) {
			MenuTextures.draw(graphics, icon, contentLeft, iconTop, 1f, MenuPaint.white(alpha));
		} else {
			// No picture: a filled square with a one-texel frame stands in for it.
			graphics.fill(contentLeft, iconTop, contentLeft + iconSize, iconTop + iconSize,
					MenuPaint.fade(0x6612141C, alpha));
			int edge = MenuPaint.fade(onPaper ? 0x590A0C11 : 0x598B93A0, alpha);
			graphics.fill(contentLeft, iconTop, contentLeft + iconSize, iconTop + t1, edge);
			graphics.fill(contentLeft, iconTop + iconSize - t1, contentLeft + iconSize, iconTop + iconSize, edge);
			graphics.fill(contentLeft, iconTop, contentLeft + t1, iconTop + iconSize, edge);
			graphics.fill(contentLeft + iconSize - t1, iconTop, contentLeft + iconSize, iconTop + iconSize, edge);
		}

		int textLeft = contentLeft + iconSize + 6 * t2;
		int content = 2 * (8 * t2) + 3 * t2 + 40 * t3;
		// This matches the content sum in rowHeight(); the two must change together.
		int nameTop = top + (rowH - content) / 2;
		int infoTop = nameTop + 2 * (8 * t2) + 3 * t2;
		// 36 t2 is kept free on the right before the text is cut with an ellipsis.
		int room = right - 36 * t2 - textLeft;

		int ink = onPaper ? 0xFF0A0C11 : hot ? 0xFFffffff : 0xFFD7DAE1;
		int soft = onPaper ? QUIET_ON_PAPER : 0xFFD7DAE1;
		MenuType.draw(graphics, font, CharacterSelectType.ellipsise(font, summary.getLevelName(), t2, t2, room),
				textLeft, nameTop, t2, 1f, MenuPaint.fade(ink, alpha));

		String folder = summary.getLevelId()
				+ (date(summary).isEmpty() ? "" : " (" + date(summary) + ")");
		MenuType.draw(graphics, font, CharacterSelectType.ellipsise(font, folder, t3, t3, room),
				textLeft, infoTop, t3, 1f, MenuPaint.fade(soft, alpha));

		// The world's info line, fitted to the row's text width and drawn in the
		// danger colour when the world cannot be opened.
		boolean blocked = summary.isLocked() || !summary.isCompatible();
		MotdDrawer.draw(graphics, font, summary.getInfo(), textLeft, infoTop + 2 * (8 * t3) + 4 * t3, t3,
				room, 2 * (8 * t3) + 4 * t3, 1, onPaper && !blocked,
				blocked ? (onPaper ? 0xFFb3261e : DANGER) : soft, alpha);
	}

	/**
	 * The world's own icon file, scaled to the given size and cached by folder,
	 * size and file time; null when there is none or it cannot be read.
	 */
	private MenuTextures.Tex icon(LevelSummary summary, int size) {
		java.nio.file.Path path = summary.getIcon();
		if (path == null || !java.nio.file.Files.isRegularFile(path))
			return null;
		// Named by the hash of the folder. Size and file time sit in the cache key, so a new icon
		// or a resize loads again.
		String name = "world_" + Integer.toHexString(summary.getLevelId().hashCode());
		long stamp;
		try {
			stamp = java.nio.file.Files.getLastModifiedTime(path).toMillis();
		} catch (Exception ex) {
			// An unreadable time becomes 0 and the icon is still cached.
			stamp = 0;
		}
		return frame.textures.get(name, size + "/" + stamp, () -> {
			try (java.io.InputStream stream = java.nio.file.Files.newInputStream(path);
				 com.mojang.blaze3d.platform.NativeImage source = com.mojang.blaze3d.platform.NativeImage.read(stream)) {
				com.mojang.blaze3d.platform.NativeImage out = new com.mojang.blaze3d.platform.NativeImage(size, size, true);
				// The whole source is scaled into a square, whatever its aspect ratio.
				source.resizeSubRectTo(0, 0, source.getWidth(), source.getHeight(), out);
				return out;
			} catch (Exception ex) {
				return null;
			}
		});
	}

	/**
	 * @return the vertical centre of the actions, in {@code m} space, for the
	 * marker that follows along
	 */
	private float drawChips(net.minecraft.client.gui.GuiGraphicsExtractor graphics, MenuMetrics m) {
		int t2 = m.t2();
		float centreY = ACTIONS_Y * m.height();
		int start = Math.round(MenuChrome.ribbonX(m, centreY) + MenuFrame.inset(m) + 8 * t2);
		int x = start;
		int h = 24 * t2;
		int top = Math.round(centreY - h / 2f);
		int limit = Math.round(.95f * m.width());
		chipBoxes.clear();
		for (Chip which : Chip.values()) {
			String label = label(which);
			int w = MenuType.width(font, label, t2, 1f) + 12 * t2;
			// Actions wrap to a new line once the next one would pass 95% of the width; the first
			// one on a line never wraps, even when too wide.
			if (x + w > limit && x > start) {
				x = start;
				top += h + 4 * t2;
			}
			chipBoxes.add(new int[]{x, top, x + w, top + h});
			boolean on = enabled(which);
			boolean isSelected = inChips && chip == which.ordinal();
			if (isSelected) {
				int width = w;
				// The painted chip is cached by action and width, so a label change produces a new
				// texture.
				MenuTextures.Tex paper = frame.textures.get("chip_" + which.name() + "_" + w, (w / t2) + "x" + (h / t2),
						() -> MenuChrome.paintChip(Math.max(1, width / t2), Math.max(1, h / t2)));
				MenuTextures.draw(graphics, paper, x, top, t2, 0xFFffffff);
			}
			int colour = !on ? 0xFF5A616E : isSelected ? 0xFF0A0C11 : 0xFFB7BEC9;
			MenuType.draw(graphics, font, label, x + 6 * t2, top + 4 * t2, t2, 1f, colour);
			x += w + 6 * t2;
		}
		return centreY;
	}
}
