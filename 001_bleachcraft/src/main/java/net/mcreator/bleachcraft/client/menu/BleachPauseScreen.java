/*
 * Runs the in-game pause menu as a small state machine over one list of rows. init calls build,
 * which fills the list with labelled entries first and utility tiles after them; added restarts
 * the arrival animation each time the screen is shown. Key and mouse handlers move the selection
 * and call activate, which only marks a row as confirming. tick runs the marked row's action after
 * its flash, or starts a fade (ONWARD, RESUME, QUIT) and finishes it once its time is up. Each
 * frame, extractRenderState works out fade amounts from the phase and its start time, calls layout
 * and draws every part.
 */
package net.mcreator.bleachcraft.client.menu;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.audio.BleachMusicController;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.network.CharacterFlowOpenRequestPayload;
import net.minecraft.SharedConstants;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.MultiplayerOptionsScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.client.gui.screens.friends.FriendsOverlayScreen;
import net.minecraft.client.gui.screens.options.OnlineOptionsScreen;
import net.minecraft.client.gui.screens.social.PlayerSocialManager;
import net.minecraft.client.gui.screens.social.SocialInteractionsScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.dialog.Dialog;
import net.minecraft.util.CommonLinks;
import net.neoforged.neoforge.client.gui.widget.ModsButton;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * The in-game pause menu, drawn over the world: a slanted ribbon with labelled entries along it, a row of
 * small utility tiles below, and a footer of key hints. Shading is resolved against {@link MenuWorld#PAUSE}.
 */
public final class BleachPauseScreen extends PauseScreen {
	/**
	 * Drives both input and drawing. tick and extractRenderState move between phases using the
	 * time stored in phaseStart.
	 */
	private enum Phase {
		/** The arrival animation is playing; any input ends it early. */
		ARRIVE,
		/**
		 * Fully shown. This is the only phase in which activate accepts a press and mouseMoved
		 * changes the selection.
		 */
		IDLE,
		/** The menu and shade are fading out before the screen closes. */
		RESUME,
		/** The menu is fading out before the chosen screen opens. */
		ONWARD,
		/** The quit curtain is falling; the disconnect waits until it is black. */
		QUIT
	}

	/**
	 * One selectable row or tile. Its position fields are rewritten by layout every frame, in real
	 * pixels rather than GUI-scaled ones.
	 */
	private static final class Item {
		/**
		 * Forms the translation keys, the icon texture's cache name and the key build uses to keep
		 * the selection across a rebuild.
		 */
		final String id;
		final String[] icon;
		/**
		 * True for a utility tile, false for a labelled entry. It decides which layout pass places
		 * the item and which branch of drawItem draws it.
		 */
		final boolean small;
		/**
		 * Read again on every frame and every narration, so a changing title (the server links
		 * dialog, the quit label) shows up without a rebuild.
		 */
		Supplier<Component> label;
		Supplier<Component> description;
		Runnable action = () -> {};
		/** Read aloud in place of the description and greys the row out; null when usable. */
		Supplier<Component> unavailable = () -> null;
		/** Whether the row wears the notice mark after its label. */
		BooleanSupplier notice = () -> false;
		/** The count worn on a small tile's corner; zero wears nothing. */
		IntSupplier badge = () -> 0;
		/** Opens a screen of its own, so the menu fades out before the action runs. */
		boolean onward;
		int x;
		int y;
		int w;
		int h;
		/** The row's vertical centre. */
		float centreY;
		/** The right edge of the row's pointer target: the icon column and the plain lettered line. */
		int hitRight;

		Item(String id, String[] icon, boolean small) {
			this.id = id;
			this.icon = icon;
			this.small = small;
		}

		/**
		 * The box is half-open, from x inclusive to hitRight exclusive, and from y to y + h. For
		 * entries it uses hitRight rather than w, so the empty part of the strip is not a target.
		 */
		boolean contains(float px, float py) {
			return px >= x && px < hitRight && py >= y && py < y + h;
		}
	}

	/** The slanted line the ribbon and the rows follow. */
	static final MenuChrome.Line LINE = new MenuChrome.Line(0.32F, 0.0F, 0.5F, 1.0F);

	/**
	 * Height shares: MASTHEAD_Y places the title, RULE_Y places the rule beneath it. RULE_TO is
	 * the width share where the rule ends.
	 */
	private static final float MASTHEAD_Y = 0.190F;
	private static final float RULE_Y = 0.232F;
	private static final float RULE_TO = 0.82F;
	/**
	 * Entry i is centred at (FIRST_ENTRY_Y + i * ENTRY_PITCH) * height. On a 1080-pixel screen,
	 * entry 2 sits at 0.436 * 1080 ≈ 470.9.
	 */
	private static final float FIRST_ENTRY_Y = 0.300F;
	private static final float ENTRY_PITCH = 0.068F;
	/** Gap between the ribbon and the rows, as a share of the screen width. */
	private static final float ENTRY_INSET = 0.006F;

	/** Least width of the selection strip, as a share of the screen width. */
	private static final float STRIP_WIDTH = 0.400F;
	/** The share of the strip the widest label may fill. */
	private static final float SOLID_SHARE = 0.62F;
	/**
	 * Height share from the last entry's centre down to the centre of the utility row.
	 */
	private static final float UTILITY_GAP = 0.075F;

	/**
	 * NOW_PLAYING_TOP is a height share for the music line's top. SIDE is the width share kept
	 * free at the right edge.
	 */
	private static final float NOW_PLAYING_TOP = 0.040F;
	private static final float SIDE = 0.031F;

	/** Where the Discord tile leads. */
	private static final String DISCORD_URL = "https://discord.example/community";

	/**
	 * Each window is {start, end} in seconds after phaseStart. Entry i appears from 0.16 + 0.03 *
	 * i for 0.10 seconds, so entry 4 animates from 0.28 to 0.38. At ARRIVE_END the phase becomes
	 * IDLE.
	 */
	private static final float[] ARRIVE_SHADE = {0.0F, 0.18F};
	private static final float[] ARRIVE_RIBBON = {0.03F, 0.30F};
	private static final float[] ARRIVE_HEAD = {0.12F, 0.27F};
	private static final float ARRIVE_ENTRIES_FROM = 0.16F;
	private static final float ARRIVE_STAGGER = 0.03F;
	private static final float ARRIVE_LENGTH = 0.10F;
	private static final float[] ARRIVE_FOOTER = {0.30F, 0.40F};
	private static final float ARRIVE_END = 0.62F;

	/**
	 * Seconds into RESUME over which the menu and then the shade fade out. The shade's end, 0.20,
	 * is also when tick closes the screen.
	 */
	private static final float[] RESUME_MENU = {0.0F, 0.14F};
	private static final float[] RESUME_SHADE = {0.04F, 0.20F};
	/**
	 * Durations in seconds: the ONWARD fade, the quit curtain reaching black, a selection strip
	 * opening, and a pressed row flashing.
	 */
	private static final float ONWARD = 0.18F;
	private static final float QUIT_BLACK = 0.5F;
	private static final float OPEN_SECONDS = 0.12F;
	private static final float CONFIRM_SECONDS = 0.24F;

	/**
	 * Holds the cached textures and draws the footer, rule and curtain. It is closed in removed.
	 */
	private final MenuFrame frame = new MenuFrame("pause", 0.5F, 0.5F);
	private final List<Item> items = new ArrayList<>();
	/** Items before this index are labelled entries; the rest form the utility row. */
	private int entryCount;
	/**
	 * Index into items, kept within range by select.
	 */
	private int selected;
	/**
	 * When the selection last changed; the opening of the selected entry's strip is timed from
	 * here.
	 */
	private long selectedAt = System.nanoTime();
	private Phase phase = Phase.ARRIVE;
	private long phaseStart = System.nanoTime();
	/** Whether this screen had already been shown, so the shade is already up. */
	private boolean shadeUp;
	/**
	 * Set on the first added call and never cleared, so it is true on every later showing.
	 */
	private boolean shown;
	/** The row whose press is flashing before its action runs. */
	private Item confirming;
	/**
	 * Start of the confirming row's flash. drawItem times the blink from it and tick times the
	 * action from it.
	 */
	private long confirmAt;
	/**
	 * The action held back while the ONWARD fade plays. It is cleared before it runs, so it runs
	 * only once.
	 */
	private Runnable onward;
	/**
	 * Written by drawItem when the selected item is a tile and read later in the same frame, after
	 * the footer, so the tile's label draws above the rows.
	 */
	private Item smallLine;
	private float smallLineAmount;

	public BleachPauseScreen() {
		super(true);
	}

	/**
	 * Returning false keeps the base class from closing on Escape; keyPressed turns Escape into
	 * the RESUME fade instead.
	 */
	@Override
	public boolean shouldCloseOnEsc() {
		return false;
	}

	private static Component t(String key) {
		return Component.translatable(key);
	}

	/**
	 * Appends an entry whose label and description keys are "bleachcraft.menu.pause.<id>" and
	 * "<id>.desc". It returns the item so the caller can override fields. Every entry call must
	 * come before any small call, because entryCount is taken between the two groups.
	 */
	private Item entry(String id, String[] icon, Runnable action) {
		Item item = new Item(id, icon, false);
		item.label = () -> t("bleachcraft.menu.pause." + id);
		item.description = () -> t("bleachcraft.menu.pause." + id + ".desc");
		item.action = action;
		this.items.add(item);
		return item;
	}

	/**
	 * Same as entry but adds a utility tile. Its place in the row follows the order of the calls.
	 */
	private Item small(String id, String[] icon, Runnable action) {
		Item item = new Item(id, icon, true);
		item.label = () -> t("bleachcraft.menu.pause." + id);
		item.description = () -> t("bleachcraft.menu.pause." + id + ".desc");
		item.action = action;
		this.items.add(item);
		return item;
	}

	/**
	 * Rebuilds the whole list from the current game state, keeping the selection by id. On the
	 * first build the list is empty, so keep is "back".
	 */
	private void build() {
		String keep = this.selected < this.items.size() ? this.items.get(this.selected).id : "back";
		this.items.clear();
		// Captured once for the report tile's check. A rebuild is needed to see a different
		// server.
		IntegratedServer server = this.minecraft.getSingleplayerServer();
		boolean local = this.minecraft.hasSingleplayerServer();

		entry("back", MenuIcons.PLAY, this::resume);
		// Closes the menu at once and asks the server to open the character flow. It is not
		// onward, so it runs straight after the flash.
		entry("switch", MenuIcons.SWAP, () -> {
			this.minecraft.gui.setScreen(null);
			ClientPacketDistributor.sendToServer(
					new CharacterFlowOpenRequestPayload(CharacterFlowOpenRequestPayload.Source.PAUSE_MENU));
		});
		// Setting onward on the returned item makes tick fade the menu out before the advancements
		// screen opens.
		entry("advancements", MenuIcons.FLAG,
				() -> this.minecraft.gui.setScreen(
						new AdvancementsScreen(this.minecraft.player.connection.getAdvancements(), this))).onward = true;
		entry("statistics", MenuIcons.STATS,
				() -> this.minecraft.gui.setScreen(new BleachStatsScreen(this, this.minecraft.player.getStats())))
				.onward = true;
		// Null when the server offers no extra links or the lookup failed. The links row then does
		// not exist at all.
		Holder<Dialog> dialog = customAdditions();
		if (dialog != null) {
			Item links = entry("links", MenuIcons.SERVER_LINKS,
					() -> this.minecraft.player.connection.showDialog(dialog, this));
			links.label = () -> dialog.value().common().computeExternalTitle();
			links.onward = true;
		}
		entry("options", MenuIcons.GEAR, () -> this.minecraft.gui.setScreen(new BleachOptionsScreen(this))).onward = true;
		// LAN sharing is offered only when this client runs a singleplayer server.
		if (local) {
			entry("lan", MenuIcons.LAN, () -> this.minecraft.gui.setScreen(new MultiplayerOptionsScreen(this))).onward = true;
		}
		// The label reads as quit or disconnect depending on isLocalServer. A pending draft report
		// changes the description and adds the notice mark.
		Item quit = entry("quit", MenuIcons.DOOR, this::quit);
		quit.label = () -> CommonComponents.disconnectButtonLabel(this.minecraft.isLocalServer());
		quit.description = () -> this.minecraft.getReportingContext().hasDraftReport()
				? t("bleachcraft.menu.pause.quit.draft")
				: t(this.minecraft.isLocalServer() ? "bleachcraft.menu.pause.quit.desc" : "bleachcraft.menu.pause.disconnect.desc");
		quit.notice = () -> this.minecraft.getReportingContext().hasDraftReport();
		// Everything added after this point belongs to the utility row.
		this.entryCount = this.items.size();

		// Builds the platform's mods button and presses it with a synthetic Enter key event.
		small("mods", MenuIcons.MODS, () -> ModsButton.create(this).onPress(new KeyEvent(GLFW.GLFW_KEY_ENTER, 0, 0)));
		Item bugs = small("bugs", MenuIcons.BUG,
				() -> ConfirmLinkScreen.confirmLinkNow(this, CommonLinks.SNAPSHOT_BUGS_FEEDBACK));
		// A non-null value greys the tile out and blocks activate. Here that happens when the
		// game's data version is a side series.
		bugs.unavailable = () -> SharedConstants.getCurrentVersion().dataVersion().isSideSeries()
				? t("bleachcraft.menu.pause.bugs.unavailable") : null;
		small("feedback", MenuIcons.FEEDBACK,
				() -> ConfirmLinkScreen.confirmLinkNow(this,
						SharedConstants.getCurrentVersion().stable()
								? CommonLinks.RELEASE_FEEDBACK : CommonLinks.SNAPSHOT_FEEDBACK));
		// The friends overlay opens only through the enable-confirmation helper.
		Item friends = small("friends", MenuIcons.FRIENDS, () -> OnlineOptionsScreen.confirmFriendsListEnabled(
				this.minecraft, () -> this.minecraft.gui.setScreen(new FriendsOverlayScreen(this)), this));
		friends.unavailable = () -> this.minecraft.isDemo() ? t("bleachcraft.menu.pause.friends.unavailable") : null;
		// The incoming request count is shown only while the friends list is enabled, otherwise
		// zero. drawItem caps the display at "5+".
		friends.badge = () -> {
			PlayerSocialManager social = this.minecraft.getPlayerSocialManager();
			return social.isFriendListEnabled() ? social.getIncomingRequests().size() : 0;
		};
		Item report = small("report", MenuIcons.REPORT,
				() -> this.minecraft.gui.setScreen(new SocialInteractionsScreen(this)));
		// Unavailable when a singleplayer server exists, the player exists, and no seen player has
		// a UUID other than the player's own.
		report.unavailable = () -> server != null && this.minecraft.player != null
				&& this.minecraft.player.connection.getSeenPlayers().keySet().stream()
				.noneMatch(id -> !id.equals(this.minecraft.player.getUUID()))
				? t("menu.playerReporting.no_players") : null;
		small("discord", MenuIcons.DISCORD, () -> ConfirmLinkScreen.confirmLinkNow(this, DISCORD_URL));

		// If the kept id is gone after a rebuild, for example lan once no local server remains,
		// the selection falls back to index 0.
		this.selected = 0;
		for (int i = 0; i < this.items.size(); i++) {
			if (this.items.get(i).id.equals(keep)) this.selected = i;
		}
	}

	/** Reads vanilla's private server-link dialog; a failure costs the row, not the screen. */
	private Holder<Dialog> customAdditions() {
		// Calls PauseScreen's private getCustomAdditions by reflection. A result that is not an
		// Optional throws ClassCastException at the cast, which the RuntimeException branch
		// catches.
		try {
			Method method = PauseScreen.class.getDeclaredMethod("getCustomAdditions");
			method.setAccessible(true);
			Optional<? extends Holder<Dialog>> found = (Optional<? extends Holder<Dialog>>) method.invoke(this);
			return found.orElse(null);
		} catch (ReflectiveOperationException | RuntimeException exception) {
			BleachcraftMod.LOGGER.warn("Could not read the server's pause-menu additions.", exception);
			return null;
		}
	}

	@Override
	protected void init() {
		// init runs whenever the screen is initialised, including on a resize, so the list is
		// rebuilt then as well.
		CharacterSelectType.invalidateAdvances();
		build();
	}

	@Override
	public void added() {
		super.added();
		// The shade only fades in the first time; coming back from a child screen it is already up.
		this.shadeUp = this.shown;
		this.shown = true;
		// Every showing restarts the arrival. Clearing confirming and onward stops a press made
		// before a child screen opened from firing on return.
		this.phase = Phase.ARRIVE;
		this.phaseStart = System.nanoTime();
		this.confirming = null;
		this.onward = null;
	}

	@Override
	public void removed() {
		this.frame.close();
		super.removed();
	}

	/**
	 * Only starts the fade. tick closes the screen once it has finished.
	 */
	private void resume() {
		this.phase = Phase.RESUME;
		this.phaseStart = System.nanoTime();
	}

	/**
	 * With a draft report pending, the curtain is skipped and disconnect runs at once, leaving the
	 * draft to draftReportHandled.
	 */
	private void quit() {
		if (this.minecraft.getReportingContext().hasDraftReport()) {
			disconnect();
			return;
		}
		this.phase = Phase.QUIT;
		this.phaseStart = System.nanoTime();
	}

	/**
	 * Hands draftReportHandled the disconnect as the action to run, with ClientLevel's default
	 * quit message.
	 */
	private void disconnect() {
		this.minecraft.getReportingContext().draftReportHandled(this.minecraft, this,
				() -> this.minecraft.disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE), true);
	}

	/**
	 * Ignores presses while another row is flashing or outside IDLE. An unavailable row plays no
	 * sound and sets nothing. Otherwise the row waits in confirming until tick runs it.
	 */
	private void activate(Item item) {
		if (this.confirming != null || this.phase != Phase.IDLE) return;
		Component why = item.unavailable.get();
		if (why != null) return;
		MenuSounds.press();
		this.confirming = item;
		this.confirmAt = System.nanoTime();
	}

	/**
	 * Elapsed seconds since a System.nanoTime reading. For example, 240,000,000 ns gives 0.24.
	 */
	private float seconds(long since) {
		return (System.nanoTime() - since) / 1_000_000_000.0F;
	}

	@Override
	public void tick() {
		super.tick();
		// When MenuGround.still() holds, the fades are skipped: onward actions run at once, and
		// RESUME and QUIT finish on the next tick.
		boolean still = MenuGround.still();
		// A pressed row runs once its flash has played.
		if (this.confirming != null && seconds(this.confirmAt) >= CONFIRM_SECONDS) {
			Item chosen = this.confirming;
			this.confirming = null;
			if (chosen.onward && !still) {
				this.onward = chosen.action;
				this.phase = Phase.ONWARD;
				this.phaseStart = System.nanoTime();
			} else {
				chosen.action.run();
			}
			return;
		}
		// The null check stops a second run, because the phase stays ONWARD until another screen
		// replaces this one.
		if (this.phase == Phase.ONWARD && seconds(this.phaseStart) >= ONWARD && this.onward != null) {
			Runnable next = this.onward;
			this.onward = null;
			next.run();
			return;
		}
		// Close once the shade has faded out.
		if (this.phase == Phase.RESUME && (still || seconds(this.phaseStart) >= RESUME_SHADE[1])) {
			this.minecraft.gui.setScreen(null);
			// Recaptures the mouse for play after the menu closes.
			this.minecraft.mouseHandler.grabMouse();
			return;
		}
		// Disconnect once the curtain has gone black.
		if (this.phase == Phase.QUIT && (still || seconds(this.phaseStart) >= QUIT_BLACK)) {
			// Leaving QUIT first keeps later ticks from calling disconnect again while it is under
			// way.
			this.phase = Phase.IDLE;
			disconnect();
		}
	}

	/**
	 * Clamps to the list. When the index is unchanged it returns early, so the strip animation and
	 * the narration do not restart.
	 */
	private void select(int index) {
		int next = Math.max(0, Math.min(this.items.size() - 1, index));
		if (next == this.selected) return;
		this.selected = next;
		this.selectedAt = System.nanoTime();
		if (this.minecraft.getNarrator().isActive()) {
			Item item = this.items.get(next);
			Component why = item.unavailable.get();
			// Narrates the label, then the reason the row is unavailable or, if it is usable, its
			// description.
			this.minecraft.getNarrator().saySystemNow(Component.empty().append(item.label.get()).append(". ")
					.append(why != null ? why : item.description.get()));
		}
	}

	/** Maps a navigation key to the index to select, or -1 when the key does not move the selection. */
	private int move(KeyEvent event) {
		// Up and Down walk the entries. Down from the last entry lands on the first tile, and Up
		// from any tile returns to the last entry. Left and Right move only inside the utility
		// row, clamped at both ends. Tab wraps over all items: with 13 items, Shift+Tab from 0
		// gives floorMod(-1, 13) = 12.
		boolean inEntries = this.selected < this.entryCount;
		return switch (event.key()) {
			case GLFW.GLFW_KEY_DOWN -> inEntries ? this.selected + 1 : this.selected;
			case GLFW.GLFW_KEY_UP -> inEntries ? this.selected - 1 : this.entryCount - 1;
			case GLFW.GLFW_KEY_HOME -> 0;
			case GLFW.GLFW_KEY_END -> this.entryCount - 1;
			case GLFW.GLFW_KEY_RIGHT -> inEntries ? this.selected : Math.min(this.items.size() - 1, this.selected + 1);
			case GLFW.GLFW_KEY_LEFT -> inEntries ? this.selected : Math.max(this.entryCount, this.selected - 1);
			case GLFW.GLFW_KEY_TAB -> Math.floorMod(this.selected + (event.hasShiftDown() ? -1 : 1), this.items.size());
			default -> -1;
		};
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Keys are swallowed during the RESUME, ONWARD and QUIT fades. A key during ARRIVE ends
		// the animation and is then handled normally, so it can also confirm a row.
		if (this.phase != Phase.IDLE && this.phase != Phase.ARRIVE) return true;
		if (this.phase == Phase.ARRIVE) this.phase = Phase.IDLE;
		if (event.isEscape()) {
			resume();
			return true;
		}
		if (event.isSelection() || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
			activate(this.items.get(this.selected));
			return true;
		}
		int next = move(event);
		if (next >= 0) {
			select(next);
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public void mouseMoved(double x, double y) {
		// Hover selects rows only when IDLE. The pointer is converted with MenuMetrics.real into
		// the real-pixel space that layout uses.
		if (this.phase != Phase.IDLE) return;
		MenuMetrics m = MenuMetrics.of(this.minecraft);
		float px = m.real(x);
		float py = m.real(y);
		for (int i = 0; i < this.items.size(); i++) {
			if (this.items.get(i).contains(px, py)) {
				select(i);
				return;
			}
		}
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// A click during the arrival ends it and is then handled. Only button 0 selects and
		// activates a row.
		if (this.phase == Phase.ARRIVE) this.phase = Phase.IDLE;
		if (this.phase != Phase.IDLE || event.button() != 0) return false;
		MenuMetrics m = MenuMetrics.of(this.minecraft);
		float px = m.real(event.x());
		float py = m.real(event.y());
		for (int i = 0; i < this.items.size(); i++) {
			Item item = this.items.get(i);
			if (item.contains(px, py)) {
				select(i);
				activate(item);
				return true;
			}
		}
		return false;
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		MenuWorld.blur(graphics);
		// The subtitles drawn here sit with the background, under the menu.
		this.minecraft.gui.hud.extractDeferredSubtitles();
	}

	private final MenuSounds.Hover hover = new MenuSounds.Hover();

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// Fed the selected index on every frame.
		this.hover.track(this.selected);
		MenuMetrics m = MenuMetrics.of(this.minecraft);
		boolean still = MenuGround.still();
		float t = seconds(this.phaseStart);
		// The switch from ARRIVE to IDLE happens here, on the render path, rather than in tick.
		if (this.phase == Phase.ARRIVE && (still || t >= ARRIVE_END)) this.phase = Phase.IDLE;

		/* How far the shade and the menu are faded in for the current phase. */
		boolean arriving = this.phase == Phase.ARRIVE;
		float shade = 1.0F;
		float menu = 1.0F;
		// The shade fades in only on the first showing. Both RESUME fades jump to zero when the
		// ground is still.
		if (arriving && !this.shadeUp) {
			shade = MenuPaint.easeOut(MenuPaint.progress(t, ARRIVE_SHADE[0], ARRIVE_SHADE[1]));
		} else if (this.phase == Phase.RESUME) {
			menu = still ? 0.0F : 1.0F - MenuPaint.easeInOut(MenuPaint.progress(t, RESUME_MENU[0], RESUME_MENU[1]));
			shade = still ? 0.0F : 1.0F - MenuPaint.easeInOut(MenuPaint.progress(t, RESUME_SHADE[0], RESUME_SHADE[1]));
		} else if (this.phase == Phase.ONWARD) {
			menu = 1.0F - MenuPaint.easeInOut(MenuPaint.progress(t, 0.0F, ONWARD));
		}

		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			// Scales the pose by 1 / guiScale so that everything after this draws in real pixels.
			pose.scale(1.0F / m.guiScale(), 1.0F / m.guiScale());
			MenuWorld.drawShade(graphics, this.frame.textures, m, MenuWorld.PAUSE, shade);

			// Runs every frame because label widths and screen metrics can change between frames.
			layout(m);
			// Cleared before the rows draw, so a tile's label line appears only in frames where a
			// selected tile sets it.
			this.smallLine = null;
			for (int i = 0; i < this.items.size(); i++) {
				// Each row's arrival is offset by ARRIVE_STAGGER per index, and the result is
				// multiplied by the menu fade.
				float amount = arriving
						? MenuPaint.heldStep(MenuPaint.progress(t, ARRIVE_ENTRIES_FROM + i * ARRIVE_STAGGER,
						ARRIVE_ENTRIES_FROM + i * ARRIVE_STAGGER + ARRIVE_LENGTH), 3) : 1.0F;
				drawItem(graphics, m, this.items.get(i), i == this.selected, amount * menu);
			}

			float reveal = arriving ? MenuPaint.easeInOut(MenuPaint.progress(t, ARRIVE_RIBBON[0], ARRIVE_RIBBON[1])) : 1.0F;
			drawRibbon(graphics, m, reveal, menu);
			float head = (arriving ? MenuPaint.heldStep(MenuPaint.progress(t, ARRIVE_HEAD[0], ARRIVE_HEAD[1]), 3) : 1.0F) * menu;
			drawMasthead(graphics, m, head);
			drawNowPlaying(graphics, m, head);
			float marker = (arriving ? MenuPaint.heldStep(MenuPaint.progress(t, ARRIVE_ENTRIES_FROM, 0.26F), 3) : 1.0F) * menu;
			frameMarker(graphics, m, marker);

			float footer = (arriving ? MenuPaint.heldStep(MenuPaint.progress(t, ARRIVE_FOOTER[0], ARRIVE_FOOTER[1]), 3) : 1.0F) * menu;
			// The footer and everything after it draw above the rows.
			graphics.nextStratum();
			this.frame.drawFooter(graphics, this.font, m, "", List.of(
					MenuFrame.Hint.icon(MenuIcons.UPDOWN, "bleachcraft.menu.hint.select"),
					MenuFrame.Hint.key("key.bleachcraft.menu.enter", "bleachcraft.menu.hint.confirm"),
					MenuFrame.Hint.key("key.bleachcraft.menu.esc", "bleachcraft.menu.hint.resume")), footer);

			// Drawn after nextStratum, so the tile label sits above the rows and the footer.
			if (this.smallLine != null) drawSmallLine(graphics, m);

			if (this.phase == Phase.QUIT) {
				this.frame.drawCurtain(graphics, m, still ? 1.0F
						: MenuPaint.easeInOut(MenuPaint.progress(t, 0.0F, QUIT_BLACK)));
			}
		} finally {
			pose.popMatrix();
		}
	}

	/** The ribbon's x position at height {@code y}. */
	private float ribbonX(MenuMetrics m, float y) {
		return MenuChrome.ribbonX(LINE, m, y);
	}

	/** How far right of the ribbon the rows sit. */
	private float inset(MenuMetrics m) {
		// Example: with t1 = 4 and a width of 1920, this is 14 + 11.52 = 25.52 pixels.
		return 3.5F * m.t1() + ENTRY_INSET * m.width();
	}

	private void layout(MenuMetrics m) {
		int t1 = m.t1();
		int t2 = m.t2();
		int widest = 0;
		for (int i = 0; i < this.entryCount; i++) {
			// The widest entry is measured as its icon column (26 * t1) plus the label drawn at
			// tracking 3, the selected tracking.
			widest = Math.max(widest, 26 * t1 + MenuType.width(this.font, this.items.get(i).label.get().getString(), t1, 3.0F));
		}
		// The strip is the larger of 40% of the width and widest / 0.62, rounded up to a multiple
		// of t1. For width 1920, t1 = 4 and widest 600: max(768, 967.7) becomes ceil(241.9) * 4 =
		// 968.
		int stripW = (int) Math.ceil(Math.max(STRIP_WIDTH * m.width(), widest / SOLID_SHARE) / t1) * t1;
		int entryH = 20 * t1;
		float inset = inset(m);
		for (int i = 0; i < this.entryCount; i++) {
			Item item = this.items.get(i);
			float centreY = (FIRST_ENTRY_Y + i * ENTRY_PITCH) * m.height();
			// Each entry starts right of the ribbon at its own height, so the rows follow the
			// slant.
			item.x = Math.round(ribbonX(m, centreY) + inset);
			item.y = Math.round(centreY - entryH / 2.0F);
			item.w = stripW;
			item.h = entryH;
			item.centreY = centreY;
			// The pointer target covers the icon and the label, not the whole strip.
			item.hitRight = item.x + 26 * t1 + MenuType.width(this.font, item.label.get().getString(), t1, 3.0F) + 6 * t1;
		}

		// The utility row sits one UTILITY_GAP below the last entry's centre, with its first tile
		// 10 * t1 further right than the entries.
		float utilY = (FIRST_ENTRY_Y + (this.entryCount - 1) * ENTRY_PITCH + UTILITY_GAP) * m.height();
		float cursor = ribbonX(m, utilY) + inset + 10 * t1;
		int size = 20 * t2;
		for (int i = this.entryCount; i < this.items.size(); i++) {
			Item item = this.items.get(i);
			item.x = Math.round(cursor);
			item.y = Math.round(utilY - size / 2.0F);
			item.w = size;
			item.h = size;
			item.hitRight = item.x + size;
			item.centreY = utilY;
			// Tiles are squares of 20 * t2, with 6 * t2 between them.
			cursor += size + 6 * t2;
		}
	}

	private MenuTextures.Tex icon(String name, String[] grid) {
		// Cached per icon name. The result can be null, and every caller checks for that.
		return this.frame.textures.get("icon_" + name, "", () -> MenuPaint.icon(grid));
	}

	private void drawItem(GuiGraphicsExtractor graphics, MenuMetrics m, Item item, boolean isSelected, float amount) {
		if (amount <= 0.0F) return;
		int t1 = m.t1();
		int t2 = m.t2();
		// Rows slide in from the left while arriving. At amount 0.5 with t1 = 4: -round(1.5) * 4 =
		// -8 pixels.
		int slide = amount >= 1.0F ? 0 : -Math.round((1.0F - amount) * 3.0F) * t1;
		int x = item.x + slide;
		float blink = 1.0F;
		if (this.confirming == item) {
			// The flash toggles every 0.06 s, dimming to 0.2 on odd steps. Over the 0.24 s confirm
			// time that gives two dim and two bright steps.
			int step = (int) Math.floor(seconds(this.confirmAt) / 0.06F);
			blink = (step % 2 == 1) ? 0.2F : 1.0F;
		}
		Component why = item.unavailable.get();

		if (item.small) {
			if (isSelected) {
				// The highlight chip is cached per tile size in t2 units.
				MenuTextures.Tex chip = this.frame.textures.get("chip", (item.w / t2) + "x" + (item.h / t2),
						() -> MenuChrome.paintChip(Math.max(1, item.w / t2), Math.max(1, item.h / t2)));
				MenuTextures.draw(graphics, chip, x, item.y, t2, MenuPaint.white(amount * blink));
			}
			// Unavailable tiles are dimmed. The discord tile keeps its own blue whenever it is
			// usable, selected or not.
			int colour = why != null ? (isSelected ? 0x730A0C11 : 0xFF5A616E)
					: item.id.equals("discord") ? 0xFF2B52F0
					: isSelected ? 0xFF0A0C11 : 0xFFB7BEC9;
			MenuTextures.Tex glyph = icon(item.id, item.icon);
			if (glyph != null) MenuTextures.draw(graphics, glyph, x + 4 * t2, item.y + 4 * t2, t2, MenuPaint.fade(colour, amount));
			// An unavailable tile shows no badge.
			int badge = why != null ? 0 : item.badge.getAsInt();
			if (badge > 0) {
				String count = badge > 5 ? "5+" : String.valueOf(badge);
				int bw = Math.max(8 * t2, MenuType.width(this.font, count, m.t3(), 1.0F) + 2 * t2);
				// The badge sits over the tile's top-right corner, reaching 3 * t2 past its right
				// edge and 4 * t2 above its top.
				int bx = item.x + item.w - bw + 3 * t2;
				int by = item.y - 4 * t2;
				graphics.fill(bx, by, bx + bw, by + 8 * t2, MenuPaint.fade(0xFF2B52F0, amount));
				MenuType.drawCentred(graphics, this.font, count, bx + bw / 2.0F, Math.round(by + 4 * t2 - 16 * m.t3() / 2.0F),
						m.t3(), 1.0F, MenuPaint.fade(0xFFEEF1F5, amount));
			}
			if (isSelected) {
				this.smallLine = item;
				this.smallLineAmount = amount;
			}
			return;
		}

		if (isSelected) {
			// The selected strip opens over OPEN_SECONDS, timed from selectedAt, and blinks
			// together with the row.
			float open = MenuPaint.heldStep(seconds(this.selectedAt) / OPEN_SECONDS, 3);
			if (open > 0.0F) drawStrip(graphics, m, item, x, open, amount * blink);
		} else if (MenuChrome.striped(this.items.indexOf(item))) {
			drawStrip(graphics, m, item, x, 1.0F, amount * 0.08F);
		}

		int colour = isSelected ? 0xFF0A0C11 : 0xFFD7DAE1;
		MenuTextures.Tex glyph = icon(item.id, item.icon);
		if (glyph != null) {
			MenuTextures.draw(graphics, glyph, x + 10 * t1, Math.round(item.centreY - glyph.height() * t1 / 2.0F),
					t1, MenuPaint.fade(colour, amount));
		}
		String label = item.label.get().getString();
		// The selected label is tracked wider.
		float tracking = isSelected ? 3.0F : 2.0F;
		float labelX = x + 26 * t1;
		MenuType.draw(graphics, this.font, label, labelX, item.y + 2 * t1, t1, tracking, MenuPaint.fade(colour, amount));
		// The notice mark sits 4 * t1 past the end of the label, measured at the tracking used
		// this frame.
		if (item.notice.getAsBoolean()) {
			MenuTextures.Tex notice = icon("notice", MenuIcons.NOTICE);
			if (notice != null) {
				MenuTextures.draw(graphics, notice, labelX + MenuType.width(this.font, label, t1, tracking) + 4 * t1,
						Math.round(item.centreY - notice.height() * t1 / 2.0F),
						t1, MenuPaint.fade(isSelected ? 0xFF3B4A8F : 0xFFB9C6F2, amount));
			}
		}
	}

	/** The selected utility tile's label, drawn under the utility row. */
	private void drawSmallLine(GuiGraphicsExtractor graphics, MenuMetrics m) {
		// Left-aligned with the first tile, items.get(entryCount), which build always creates, and
		// placed 3 * t2 below the selected tile.
		Item item = this.smallLine;
		int t2 = m.t2();
		int colour = item.unavailable.get() != null ? 0xFF8B93A0 : 0xFFEEF1F5;
		MenuType.draw(graphics, this.font, item.label.get().getString(),
				this.items.get(this.entryCount).x, item.y + item.h + 3 * t2, t2, 1.0F, MenuPaint.fade(colour, this.smallLineAmount));
	}

	/** Draws the row's slanted strip, opened to {@code open} of its length. */
	private void drawStrip(GuiGraphicsExtractor graphics, MenuMetrics m, Item item, int x, float open, float alpha) {
		int t1 = m.t1();
		float inset = inset(m);
		// The strip reaches back behind the ribbon's slant so no gap shows between them.
		float slant = ribbonX(m, item.h) - ribbonX(m, 0.0F);
		// reach is rounded up to whole t1 steps, and edge is the leftover. With t1 = 4, inset
		// 25.52 and slant 20: ceil(35.52 / 4) * 4 = 36, so edge = 0.48.
		int reach = (int) Math.ceil((inset + slant / 2.0F) / t1) * t1;
		float edge = reach - inset - slant / 2.0F;
		int texW = (item.w + reach) / t1;
		int texH = item.h / t1;
		// The cache key includes the slant to two decimals, so a new slant paints a new texture.
		MenuTextures.Tex strip = this.frame.textures.get("strip", texW + "x" + texH + "/" + Math.round(slant  * 100.0F),
				() -> MenuChrome.paintStrip(texW, texH, edge / t1, slant / t1));
		if (strip == null) return;
		// Width of the strip in texture columns, growing with open from edge / t1 to the full
		// width. The slant's columns are added on top, capped at texW.
		int shown = Math.round(edge / t1 + open * (texW - edge / t1));
		MenuTextures.drawRegion(graphics, strip, x - reach, item.y, t1, 0, 0,
				Math.min(texW, shown + (int) Math.ceil(slant / t1)), texH, MenuPaint.white(alpha));
	}

	private void drawRibbon(GuiGraphicsExtractor graphics, MenuMetrics m, float reveal, float alpha) {
		// Cached per metrics key and t1. Drawing only the top share of its rows makes the ribbon
		// grow downward as reveal rises.
		MenuTextures.Tex ribbon = this.frame.textures.get("ribbon", m.key() + "/" + m.t1(), () -> MenuChrome.paintRibbon(LINE, m));
		if (ribbon == null || reveal <= 0.0F) return;
		int rows = Math.round(ribbon.height() * reveal);
		MenuTextures.drawRegion(graphics, ribbon, 0.0F, 0.0F, m.t1(), 0, 0, ribbon.width(), rows, MenuPaint.white(alpha));
	}

	private void drawMasthead(GuiGraphicsExtractor graphics, MenuMetrics m, float alpha) {
		if (alpha <= 0.0F) return;
		int t1 = m.t1();
		float headY = MASTHEAD_Y * m.height();
		MenuType.draw(graphics, this.font, t("bleachcraft.menu.pause.title").getString(),
				Math.round(ribbonX(m, headY) + inset(m) + 10 * t1), Math.round(headY - 8 * t1),
				t1, 3.0F, MenuPaint.fade(0xFFEEF1F5, alpha));
		float ruleY = RULE_Y * m.height();
		// The rule runs from 4.5 * t1 right of the ribbon to RULE_TO of the width.
		this.frame.drawRule(graphics, m, "rule", ribbonX(m, ruleY) + 4.5F * t1, RULE_TO * m.width(), ruleY, 0.7F, alpha);
	}

	private void drawNowPlaying(GuiGraphicsExtractor graphics, MenuMetrics m, float alpha) {
		String key = this.minecraft.getMusicManager().getCurrentMusicTranslationKey();
		// Shown only when music is playing and rendersNowPlayingToast allows it.
		if (alpha <= 0.0F || key == null || !rendersNowPlayingToast()) return;
		int t2 = m.t2();
		String label = t(BleachMusicController.paused() ? "bleachcraft.menu.pause.music_paused" : "bleachcraft.menu.pause.now_playing").getString();
		// The music key's slashes become dots to form the translation key.
		String track = Component.translatable(key.replace("/", ".")).getString();
		float right = m.width() - SIDE * m.width();
		int top = Math.round(NOW_PLAYING_TOP * m.height());
		int trackW = MenuType.width(this.font, track, t2, 1.0F);
		// Laid out right to left from the side margin: the track name, then the label 6 * t2
		// before it, then the note icon 4 * t2 before that.
		MenuType.draw(graphics, this.font, track, right - trackW, top, t2, 1.0F, MenuPaint.fade(0xFFEEF1F5, alpha));
		int labelW = MenuType.width(this.font, label, t2, 1.0F);
		float labelX = right - trackW - 6 * t2 - labelW;
		MenuType.draw(graphics, this.font, label, labelX, top, t2, 1.0F, MenuPaint.fade(0xFF8B93A0, alpha));
		MenuTextures.Tex note = icon("music", MenuIcons.MUSIC);
		if (note != null) {
			MenuTextures.draw(graphics, note, labelX - note.width() * t2 - 4 * t2, top + 4 * t2, t2, MenuPaint.fade(0xFFB9C6F2, alpha));
		}
	}

	/** The chevron on the ribbon beside the selected row. */
	private void frameMarker(GuiGraphicsExtractor graphics, MenuMetrics m, float alpha) {
		// Placed on the ribbon at the selected item's centre height, so a selected tile puts the
		// chevron level with the utility row.
		MenuTextures.Tex chevron = icon("chevron", MenuIcons.CHEVRON);
		if (chevron == null || alpha <= 0.0F || this.selected >= this.items.size()) return;
		int t1 = m.t1();
		Item item = this.items.get(this.selected);
		float x = ribbonX(m, item.centreY) - chevron.width() * t1 / 2.0F + 2.5F * t1;
		MenuTextures.draw(graphics, chevron, Math.round(x), Math.round(item.centreY - chevron.height() * t1 / 2.0F),
				t1, MenuPaint.fade(0xFF2B52F0, alpha));
	}
}
