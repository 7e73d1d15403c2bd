/*
 * Draws a custom title menu in place of the vanilla title screen's rendering and keeps the vanilla
 * destinations. The constructor builds one ordered list of rows: five main entries, then four
 * utility links. Input handlers move the selected index and start a short confirm blink, and
 * tick() runs the chosen action once the blink ends. tick() also polls Realms and update status to
 * set notice flags. Each frame, extractRenderState() advances the ARRIVE/IDLE/LEAVE timeline,
 * recomputes row bounds through layout(), and paints ground, rows, ribbon, masthead, marker,
 * footer and a black curtain. Mouse hit tests read the bounds and the credits rectangle stored by
 * the last frame.
 */
package net.mcreator.bleachcraft.client.menu;

import com.mojang.authlib.minecraft.BanDetails;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.realmsclient.RealmsAvailability;
import com.mojang.realmsclient.RealmsMainScreen;
import com.mojang.realmsclient.dto.RealmsNotification;
import com.mojang.realmsclient.gui.RealmsDataFetcher;
import com.mojang.realmsclient.gui.task.DataFetcher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.CreditsAndAttributionScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.friends.FriendsOverlayScreen;
import net.minecraft.client.gui.screens.multiplayer.SafetyScreen;
import net.minecraft.client.gui.screens.options.LanguageSelectScreen;
import net.minecraft.client.gui.screens.options.OnlineOptionsScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.VersionChecker;
import net.neoforged.fml.loading.FMLConfig;
import net.neoforged.neoforge.client.gui.widget.ModsButton;
import net.neoforged.neoforge.client.loading.ClientModLoader;
import net.neoforged.neoforge.internal.BrandingControl;

import org.joml.Matrix3x2fStack;

/**
 * Main menu drawn natively over the menu ground, replacing the rendering of the vanilla
 * {@link TitleScreen} while keeping its destinations. Five entries sit along the ribbon with a row
 * of utility links below them.
 * <p>
 * When multiplayer is unavailable, Multiplayer and Realms are disabled and show the reason as their
 * description. Realms and mod updates mark their items with a notice.
 */
public final class BleachMainMenuScreen extends TitleScreen {

	/**
	 * Layout fractions of the screen width or height. See {@link MenuMetrics}.
	 */
	private static final float MASTHEAD_LEFT = 0.050f;
	private static final float MASTHEAD_TOP = 0.032f;
	private static final float RULE_Y = 0.088f;
	private static final float RULE_FROM = 0.020f;
	private static final float RULE_TO = 0.62f;
	private static final float WORDMARK_WIDTH = 0.15f;
	private static final float WORDMARK_RIGHT = 0.031f;
	private static final float WORDMARK_TOP = 0.034f;
	/**
	 * Entry centres sit at (0.19 + i * 0.10) of the height, giving 0.19, 0.29, 0.39, 0.49 and 0.59
	 * for the five entries, so UTILITY_Y at 0.72 stays below the last one.
	 */
	private static final float FIRST_ENTRY_Y = 0.19f;
	private static final float ENTRY_PITCH = 0.10f;
	private static final float ENTRY_INSET = 0.006f;
	private static final float STRIP_WIDTH = 0.46f;
	/**
	 * layout() widens the strip until the widest label plus 10 t1 of padding fills no more than
	 * this share of its width.
	 */
	private static final float SOLID_SHARE = 0.62f;
	private static final float UTILITY_Y = 0.72f;
	private static final float FOOTER_HEIGHT = 0.12f;
	private static final float FOOTER_SIDE = 0.031f;
	private static final float FOOTER_BOTTOM = 0.028f;

	/**
	 * Arrival timeline in seconds; pairs are {start, end}. Arrival ends at {@link #ARRIVE_END}.
	 */
	private static final float[] ARRIVE_BLACK = {0.00f, 0.80f};
	/**
	 * The ribbon wipes top-down over this window and the masthead uses the next one, both measured
	 * from phaseStart.
	 */
	private static final float[] ARRIVE_RIBBON = {0.10f, 0.55f};
	private static final float[] ARRIVE_MASTHEAD = {0.30f, 0.45f};
	/**
	 * Row i starts at 0.40 + 0.07 * i and lasts 0.15 s, so the ninth row (index 8) runs from 0.96
	 * to 1.11, inside ARRIVE_END.
	 */
	private static final float ARRIVE_ENTRIES_FROM = 0.40f;
	private static final float ARRIVE_STAGGER = 0.07f;
	private static final float ARRIVE_ENTRY_LENGTH = 0.15f;
	private static final float[] ARRIVE_FOOTER = {0.80f, 0.95f};
	/**
	 * extractRenderState forces IDLE at this time even if a window is still open, and sooner when
	 * the ground is still.
	 */
	private static final float ARRIVE_END = 1.3f;

	/**
	 * Leaving fades to black over this many seconds before returning to the start screen.
	 */
	private static final float LEAVE_BLACK = 0.5f;

	/**
	 * Highlight snap time.
	 */
	private static final float OPEN_SECONDS = 0.12f;
	/**
	 * Strip blinks for 240 ms before handing off.
	 */
	private static final float CONFIRM_SECONDS = 0.24f;

	/**
	 * ARRIVE becomes IDLE by time, key or click; Escape moves to LEAVE, which ends with tick()
	 * switching to the start screen.
	 */
	private enum Phase {ARRIVE, IDLE, LEAVE}

	/**
	 * One row: the five entries first ({@link #entryCount}), then the utility line under them.
	 */
	private static final class Item {
		/**
		 * The id is the lookup key for item() and also names the chip and icon textures, so ids
		 * must be unique.
		 */
		final String id;
		final Component label;
		/**
		 * Not final because init() swaps in the multiplayer-disabled reason and later restores the
		 * translated description.
		 */
		Component description;
		final boolean utility;
		/**
		 * Null for the main entries; only utility rows draw a glyph.
		 */
		final String[] icon;
		final Runnable action;
		/**
		 * Only the multiplayer and realms rows are ever set inactive, and activate() ignores
		 * inactive rows.
		 */
		boolean active = true;
		boolean notice;
		/**
		 * Bounds in the scaled pixel space of extractRenderState, rewritten by layout() each
		 * frame; all zero before the first frame, so contains() matches nothing yet.
		 */
		int x;
		int y;
		int w;
		int h;
		float centreY;

		Item(String id, Component label, Component description, boolean utility, String[] icon, Runnable action) {
			this.id = id;
			this.label = label;
			this.description = description;
			this.utility = utility;
			this.icon = icon;
			this.action = action;
		}

		/**
		 * Half-open on the right and bottom, so rows that touch never both match one point.
		 */
		boolean contains(float px, float py) {
			return px >= x && px < x + w && py >= y && py < y + h;
		}
	}

	/**
	 * Shared with the ground, which draws from the same cache; both are closed in removed().
	 */
	private final MenuTextures textures = new MenuTextures("main");
	private final MenuGround ground = new MenuGround(this.textures, "main", 0.38f, 0.45f);
	private final List<Item> items = new ArrayList<>();
	/**
	 * Index of the first utility row; move() and layout() use it to tell the two groups apart.
	 */
	private final int entryCount;
	private final String version;
	/**
	 * Started when the screen is built; tick() reads it with getNow(false), so the menu never
	 * waits on it.
	 */
	private final CompletableFuture<Boolean> realmsAvailable = RealmsAvailability.get()
			.thenApply(result -> result.type() == RealmsAvailability.Type.SUCCESS);
	private DataFetcher.Subscription realmsData;
	/**
	 * Volatile so the values written in the subscription callbacks are visible where tick() reads
	 * them.
	 */
	private volatile int pendingInvites;
	private volatile boolean unreadNews;
	private volatile boolean unseenNotifications;
	/**
	 * Null until init() runs; the mods notice requires it to be non-null.
	 */
	private VersionChecker.Status modUpdates;

	private boolean shown;
	/**
	 * Static so the request survives into whichever instance is shown next; added() consumes and
	 * clears it.
	 */
	private static boolean returningThroughBlack;
	private Phase phase = Phase.ARRIVE;
	private long phaseStart = System.nanoTime();
	/**
	 * Index into items, starting on the first entry.
	 */
	private int selected;
	private long selectedAt;
	/**
	 * Non-null while a row blinks before its action; activate() refuses new picks until tick()
	 * clears it.
	 */
	private Item confirming;
	private long confirmAt;
	/**
	 * Credits hit box {left, top, right, bottom} from the last footer draw; all zero at first, so
	 * no click can match.
	 */
	private int[] copyright = new int[4];

	/**
	 * @param arrive whether the menu fades in from black.
	 */
	public BleachMainMenuScreen(boolean arrive) {
		super(false);
		// Without arrival the menu starts idle and the curtain is never drawn.
		this.phase = arrive ? Phase.ARRIVE : Phase.IDLE;
		this.version = BleachMenuClient.modVersion();
		// Multiplayer goes through SafetyScreen unless its warning is skipped.
		entry("singleplayer", () -> minecraft.gui.setScreen(new BleachWorldsScreen(this)));
		entry("multiplayer", () -> minecraft.gui.setScreen(minecraft.options.skipMultiplayerWarning
				? new BleachMultiplayerScreen(this)
				: new SafetyScreen(this)));
		entry("options", () -> minecraft.gui.setScreen(new BleachOptionsScreen(this)));
		entry("realms", () -> minecraft.gui.setScreen(new RealmsMainScreen(this)));
		entry("quit", () -> minecraft.stop());
		// Read after the five entries and before any utility rows, so utility indices start at 5.
		this.entryCount = items.size();
		// Builds the loader's mods button and presses it with a Return key event, so that button's
		// own handler does the work.
		utility("mods", MenuIcons.MODS, () -> ModsButton.create(this)
				.onPress(new KeyEvent(InputConstants.KEY_RETURN, 0, 0)));
		// The friends overlay opens only in the continuation that confirmFriendsListEnabled runs.
		utility("friends", MenuIcons.FRIENDS, () -> OnlineOptionsScreen.confirmFriendsListEnabled(
				minecraft, () -> minecraft.gui.setScreen(new FriendsOverlayScreen(this)), this));
		utility("language", MenuIcons.LANGUAGE,
				() -> minecraft.gui.setScreen(new LanguageSelectScreen(this, minecraft.options, minecraft.getLanguageManager())));
		utility("accessibility", MenuIcons.ACCESSIBILITY,
				() -> minecraft.gui.setScreen(new BleachOptionsScreen(this, "accessibility")));
	}

	/**
	 * Keys are derived from the id, e.g. "quit" gives bleachcraft.menu.main.quit and
	 * bleachcraft.menu.main.quit.desc.
	 */
	private void entry(String id, Runnable action) {
		items.add(new Item(id, Component.translatable("bleachcraft.menu.main." + id),
				Component.translatable("bleachcraft.menu.main." + id + ".desc"), false, null, action));
	}

	private void utility(String id, String[] icon, Runnable action) {
		items.add(new Item(id, Component.translatable("bleachcraft.menu.main." + id),
				Component.translatable("bleachcraft.menu.main." + id + ".desc"), true, icon, action));
	}

	/**
	 * Linear search that throws for an unknown id, so any id renamed in the constructor must also
	 * change in init() and tick().
	 */
	private Item item(String id) {
		for (Item item : items) {
			if (item.id.equals(id)) {
				return item;
			}
		}
		throw new IllegalArgumentException(id);
	}

	/**
	 * The menu never pauses, and Escape is handled by {@link #keyPressed} instead of closing it.
	 */
	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public boolean shouldCloseOnEsc() {
		return false;
	}

	@Override
	protected void init() {
		CharacterSelectType.invalidateAdvances();
		// Recomputed on every init, so a changed ban or permission shows the next time the menu is
		// laid out.
		Component blocked = multiplayerDisabledReason();
		for (String id : new String[]{"multiplayer", "realms"}) {
			Item item = item(id);
			item.active = blocked == null;
			item.description = blocked != null
					? blocked
					: Component.translatable("bleachcraft.menu.main." + id + ".desc");
		}
		// The status is only read in tick() to light the mods notice.
		this.modUpdates = ClientModLoader.checkForUpdates();
	}

	/**
	 * Asks the next showing of the menu to replay the fade in from black.
	 */
	static void returnThroughBlack() {
		returningThroughBlack = true;
	}

	/**
	 * Showing the menu again skips an unfinished arrival, unless {@link #returnThroughBlack()} asked
	 * for the fade from black to replay.
	 */
	@Override
	public void added() {
		super.added();
		// On a later showing, a half-finished arrival is dropped, unless the flag below restarts
		// it with a fresh clock.
		if (shown && phase == Phase.ARRIVE) {
			phase = Phase.IDLE;
		}
		if (shown && returningThroughBlack) {
			phase = Phase.ARRIVE;
			phaseStart = System.nanoTime();
		}
		returningThroughBlack = false;
		// On the first showing only the clock restarts, so the constructor's phase choice stands.
		if (!shown) {
			phaseStart = System.nanoTime();
		}
		shown = true;
		// Drops a blink left from before the menu was hidden, so it cannot fire its action on
		// return.
		if (confirming != null) {
			confirming = null;
		}
		// Refresh Realms notifications each time the menu is shown.
		minecraft.realmsDataFetcher().notificationsTask.reset();
	}

	@Override
	public void removed() {
		ground.close();
		textures.close();
		super.removed();
	}

	/**
	 * Checks in order: multiplayer allowed gives null, then a banned name, then a multiplayer ban
	 * (temporary if it has an expiry, otherwise permanent), else the generic disabled text.
	 */
	private Component multiplayerDisabledReason() {
		if (minecraft.allowsMultiplayer()) {
			return null;
		}
		if (minecraft.isNameBanned()) {
			return Component.translatable("title.multiplayer.disabled.banned.name");
		}
		BanDetails ban = minecraft.multiplayerBan();
		if (ban != null) {
			return ban.expires() != null
					? Component.translatable("title.multiplayer.disabled.banned.temporary")
					: Component.translatable("title.multiplayer.disabled.banned.permanent");
		}
		return Component.translatable("title.multiplayer.disabled");
	}

	@Override
	public void tick() {
		// The subscription is made once, on the first tick after the Realms check has succeeded;
		// invites and news are followed only when Realms notifications are enabled, notifications
		// always.
		if (realmsData == null && realmsAvailable.getNow(false)) {
			RealmsDataFetcher fetcher = minecraft.realmsDataFetcher();
			realmsData = fetcher.dataFetcher.createSubscription();
			if (minecraft.options.realmsNotifications().get()) {
				realmsData.subscribe(fetcher.pendingInvitesTask, value -> pendingInvites = value);
				realmsData.subscribe(fetcher.newsTask, value -> {
					fetcher.newsManager.updateUnreadNews(value);
					unreadNews = fetcher.newsManager.hasUnreadNews();
				});
			}
			realmsData.subscribe(fetcher.notificationsTask, notifications -> {
				boolean unseen = false;
				// One unseen notification is enough to light the Realms notice.
				for (RealmsNotification notification : notifications) {
					if (!notification.seen()) {
						unseen = true;
						break;
					}
				}
				unseenNotifications = unseen;
			});
		}
		if (realmsData != null) {
			// Ticking the subscription is what drives its fetch tasks and callbacks.
			realmsData.tick();
		}
		// The confirm is cleared before the action runs, and tick returns at once because the
		// action may have switched screens.
		if (confirming != null && seconds(confirmAt) >= CONFIRM_SECONDS) {
			Item chosen = confirming;
			confirming = null;
			chosen.action.run();
			return;
		}
		// Return to the start screen once the fade to black is done, or at once when the ground is still.
		if (phase == Phase.LEAVE && (MenuGround.still() || seconds(phaseStart) >= LEAVE_BLACK)) {
			minecraft.gui.setScreen(new BleachStartScreen());
			return;
		}
		// Realms is lit by unread news, any pending invite or any unseen notification.
		item("realms").notice = unreadNews || pendingInvites > 0 || unseenNotifications;
		// The mods notice needs an update status that asks to be drawn and version checking
		// enabled in the loader config.
		item("mods").notice = modUpdates != null && modUpdates.shouldDraw()
				&& FMLConfig.getBoolConfigValue(FMLConfig.ConfigValue.VERSION_CHECK);
	}

	/**
	 * Seconds elapsed since the given {@link System#nanoTime()} stamp.
	 */
	private float seconds(long since) {
		// Converts nanoseconds to seconds, e.g. a difference of 240,000,000 ns gives 0.24.
		return (System.nanoTime() - since) / 1e9f;
	}

	private void finishArrival() {
		if (phase == Phase.ARRIVE) {
			phase = Phase.IDLE;
		}
	}

	private void select(int index) {
		// Clamps into range, so -1 becomes 0 and items.size() becomes the last index; an unchanged
		// index returns early, so selectedAt and the highlight animation are not restarted.
		int next = Math.max(0, Math.min(items.size() - 1, index));
		if (next == selected) {
			return;
		}
		selected = next;
		selectedAt = System.nanoTime();
		if (minecraft.getNarrator().isActive()) {
			Item item = items.get(next);
			// With the narrator on, reads the label, a full stop and the description.
			minecraft.getNarrator().saySystemNow(Component.empty().append(item.label).append(". ").append(item.description));
		}
	}

	private void activate(Item item) {
		// Disabled rows and any pick made during a running blink are ignored.
		if (!item.active || confirming != null) {
			return;
		}
		if (item.utility) {
			MenuSounds.press();
		} else {
			MenuSounds.major();
		}
		// Only records the choice; tick() runs the action once CONFIRM_SECONDS have passed.
		confirming = item;
		confirmAt = System.nanoTime();
	}

	/**
	 * Returns the new index or -1 for keys that are not navigation keys.
	 */
	private int move(KeyEvent event) {
		boolean inEntries = selected < entryCount;
		return switch (event.key()) {
			// Tab wraps both ways: with nine rows, Tab from 8 gives floorMod(9, 9) = 0, and
			// Shift+Tab from 0 gives 8.
			case InputConstants.KEY_TAB -> Math.floorMod(selected + (event.hasShiftDown() ? -1 : 1), items.size());
			// Left and Right act only within the utility row, and Left stops at the first utility
			// link.
			case InputConstants.KEY_RIGHT -> inEntries ? selected : Math.min(items.size() - 1, selected + 1);
			case InputConstants.KEY_LEFT -> inEntries ? selected : Math.max(entryCount, selected - 1);
			// Down from the last entry (4) lands on the first utility link (5); Up from any
			// utility link returns to entry 4, and Up from entry 0 gives -1, which keyPressed
			// passes on to the superclass.
			case InputConstants.KEY_DOWN -> inEntries ? selected + 1 : selected;
			case InputConstants.KEY_UP -> inEntries ? selected - 1 : entryCount - 1;
			case InputConstants.KEY_HOME -> 0;
			case InputConstants.KEY_END -> entryCount - 1;
			default -> -1;
		};
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// During the fade out every key is swallowed.
		if (phase == Phase.LEAVE) {
			return true;
		}
		// A key during arrival only skips it, except Escape, which also goes on to start leaving.
		if (phase == Phase.ARRIVE) {
			finishArrival();
			if (!event.isEscape()) {
				return true;
			}
		}
		// Starts the fade to black; tick() then opens the start screen.
		if (event.isEscape()) {
			phase = Phase.LEAVE;
			phaseStart = System.nanoTime();
			return true;
		}
		// Numpad Enter is accepted as well as the keys the event counts as selection.
		if (event.isSelection() || event.key() == InputConstants.KEY_NUMPADENTER) {
			activate(items.get(selected));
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
		// Hover selects only while idle, so moving the mouse cannot change the selection
		// mid-animation.
		if (phase != Phase.IDLE) {
			return;
		}
		// Maps the mouse position into the same pixel space as the row bounds set by layout().
		MenuMetrics metrics = MenuMetrics.of(minecraft);
		float px = metrics.real(x);
		float py = metrics.real(y);
		for (int index = 0; index < items.size(); index++) {
			if (items.get(index).contains(px, py)) {
				select(index);
				return;
			}
		}
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// A click during arrival only skips the animation and is consumed.
		if (phase == Phase.ARRIVE) {
			finishArrival();
			return true;
		}
		// Only the left button acts, and only while idle.
		if (phase != Phase.IDLE || event.button() != 0) {
			return false;
		}
		MenuMetrics metrics = MenuMetrics.of(minecraft);
		float px = metrics.real(event.x());
		float py = metrics.real(event.y());
		for (int index = 0; index < items.size(); index++) {
			Item item = items.get(index);
			if (item.contains(px, py)) {
				// Selecting first makes the blink and description belong to the clicked row.
				select(index);
				activate(item);
				return true;
			}
		}
		// The credits line opens the attribution screen with this menu as its parent.
		if (px >= copyright[0] && px < copyright[2] && py >= copyright[1] && py < copyright[3]) {
			MenuSounds.press();
			minecraft.gui.setScreen(new CreditsAndAttributionScreen(this));
			return true;
		}
		return false;
	}

	/**
	 * No vanilla backdrop; the menu ground is drawn in {@link #extractRenderState}. Only the
	 * deferred subtitles are released here.
	 */
	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
		minecraft.gui.hud.extractDeferredSubtitles();
	}

	/** Tracks selection changes for the hover sound. */
	private final MenuSounds.Hover hover = new MenuSounds.Hover();

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
		// Fed every frame so the hover sound can follow changes of the selected index.
		hover.track(this.selected);

		MenuMetrics m = MenuMetrics.of(minecraft);
		// A still ground ends arrival at once; tick() uses the same check to cut the fade out
		// short.
		boolean still = MenuGround.still();
		float t = seconds(phaseStart);
		if (phase == Phase.ARRIVE && (still || t >= ARRIVE_END)) {
			phase = Phase.IDLE;
		}
		boolean arriving = phase == Phase.ARRIVE;
		Matrix3x2fStack pose = graphics.pose();
		// Popped in finally so the scale below cannot leak into later drawing if a draw throws.
		pose.pushMatrix();
		try {
			// From here on all coordinates are actual pixels, e.g. at gui scale 3 a 30-pixel width
			// covers 10 GUI units.
			pose.scale(1f / m.guiScale(), 1f / m.guiScale());
			ground.draw(graphics, m);
			// Layout runs before any row is drawn and refreshes the bounds that the mouse handlers
			// test.
			layout(m);
			for (int index = 0; index < items.size(); index++) {
				// Each row has its own window; e.g. index 2 animates over 0.54 to 0.69 s, and
				// outside arrival every row is at 1.
				float phase = arriving
						? MenuPaint.heldStep(MenuPaint.progress(t, ARRIVE_ENTRIES_FROM + index * ARRIVE_STAGGER,
						ARRIVE_ENTRIES_FROM + index * ARRIVE_STAGGER + ARRIVE_ENTRY_LENGTH), 3) : 1f;
				drawItem(graphics, m, items.get(index), index == selected, phase);
			}
			float reveal = arriving
					? MenuPaint.easeInOut(MenuPaint.progress(t, ARRIVE_RIBBON[0], ARRIVE_RIBBON[1])) : 1f;
			// Drawn after the rows, so the ribbon paints over any overlap with them.
			drawRibbon(graphics, m, reveal);
			// Masthead text and wordmark share one window but use different easings.
			float head = arriving
					? MenuPaint.heldStep(MenuPaint.progress(t, ARRIVE_MASTHEAD[0], ARRIVE_MASTHEAD[1]), 3) : 1f;
			float mark = arriving
					? MenuPaint.easeInOut(MenuPaint.progress(t, ARRIVE_MASTHEAD[0], ARRIVE_MASTHEAD[1])) : 1f;
			drawMasthead(graphics, m, head, mark);
			float marker = arriving
					? MenuPaint.heldStep(MenuPaint.progress(t, ARRIVE_ENTRIES_FROM, ARRIVE_ENTRIES_FROM + 0.15f), 3) : 1f;
			drawMarker(graphics, m, marker);
			float footer = arriving
					? MenuPaint.heldStep(MenuPaint.progress(t, ARRIVE_FOOTER[0], ARRIVE_FOOTER[1]), 3) : 1f;
			/* The footer draws on its own stratum above the menu, the curtain on one above that. */
			graphics.nextStratum();
			drawFooter(graphics, m, footer);
			// The curtain goes from 1 to 0 over the first 0.8 s of arrival, and from 0 to 1 over
			// 0.5 s after Escape resets phaseStart; while idle it stays 0 and no fill is drawn.
			float curtain = 0f;
			if (arriving) {
				curtain = 1f - MenuPaint.easeOut(MenuPaint.progress(t, ARRIVE_BLACK[0], ARRIVE_BLACK[1]));
			} else if (phase == Phase.LEAVE) {
				curtain = MenuPaint.easeInOut(MenuPaint.progress(t, 0, LEAVE_BLACK));
			}
			if (curtain > 0f) {
				graphics.nextStratum();
				graphics.fill(0, 0, m.width(), m.height(), MenuPaint.fade(0xFF06070A, curtain));
			}
		} finally {
			pose.popMatrix();
		}
	}

	private void layout(MenuMetrics m) {
		int t1 = m.t1();
		int t2 = m.t2();
		int widest = 0;
		// Measured with tracking 4, the wider spacing used for a selected label, so a selected
		// label still fits its strip.
		for (int index = 0; index < entryCount; index++) {
			widest = Math.max(widest, MenuType.width(font, items.get(index).label.getString(), t1, 4f));
		}
		// E.g. width 1920, t1 = 4 and widest 600: 0.46 * 1920 / 4 rounds to 221, and (40 + 600) /
		// 0.62 / 4 rounds up to 259, so the strip is 259 * 4 = 1036 pixels and always a whole
		// number of t1 texels.
		int stripW = Math.max(Math.round(STRIP_WIDTH * m.width() / t1),
				(int) Math.ceil((10 * t1 + widest) / SOLID_SHARE / t1)) * t1;
		int entryH = 20 * t1;
		// E.g. t1 = 4 at width 1920 gives 14 + 11.52 = 25.52 pixels past the ribbon edge.
		float inset = 3.5f * t1 + ENTRY_INSET * m.width();
		for (int index = 0; index < entryCount; index++) {
			Item item = items.get(index);
			float centreY = (FIRST_ENTRY_Y + index * ENTRY_PITCH) * m.height();
			// Each entry starts from the ribbon edge at its own centre height, so the column
			// follows the ribbon's slant.
			item.x = Math.round(MenuChrome.ribbonX(m, centreY) + inset);
			item.y = Math.round(centreY - entryH / 2f);
			item.w = stripW;
			item.h = entryH;
			item.centreY = centreY;
		}
		// Utility links sit in one row below the entries, sized in the smaller tier.
		float utilY = UTILITY_Y * m.height();
		float cursor = MenuChrome.ribbonX(m, utilY) + inset + 10 * t1;
		int utilH = 20 * t2;
		for (int index = entryCount; index < items.size(); index++) {
			Item item = items.get(index);
			int labelW = MenuType.width(font, item.label.getString(), t2, 1f);
			// Width is 6 of padding, a 12 slot for the glyph, a 4 gap, the label and 6 more
			// padding, in t2 units; e.g. t2 = 2 and a 40-pixel label give 12 + 24 + 8 + 40 + 12 =
			// 96.
			item.w = 6 * t2 + 12 * t2 + 4 * t2 + labelW + 6 * t2;
			item.h = utilH;
			item.x = Math.round(cursor);
			item.y = Math.round(utilY - utilH / 2f);
			item.centreY = utilY;
			// The next link starts 14 t2 after this one ends.
			cursor += item.w + 14 * t2;
		}
	}

	private MenuTextures.Tex icon(String name, String[] grid) {
		// Cached per icon name and painted lazily from its grid on the first request.
		return textures.get("icon_" + name, "", () -> MenuPaint.icon(grid));
	}

	private void drawItem(GuiGraphicsExtractor graphics, MenuMetrics m, Item item, boolean isSelected, float amount) {
		if (amount <= 0f) {
			return;
		}
		int t1 = m.t1();
		int t2 = m.t2();
		// Rows slide in from up to 3 t1 on the left; e.g. amount 0.5 with t1 = 4 gives -round(1.5)
		// * 4 = -8 pixels.
		int slide = amount >= 1f ? 0 : -Math.round((1f - amount) * 3f) * t1;
		int x = item.x + slide;
		float blink = 1f;
		if (confirming == item) {
			// Steps of 0.06 s alternate full and dim, so a 0.24 s confirm shows steps 0 to 3 with
			// two dim flashes.
			int step = (int) Math.floor(seconds(confirmAt) / 0.06f);
			blink = step % 2 == 1 ? 0.2f : 1f;
		}
		String label = item.label.getString();
		if (!item.utility) {
			// Grows from 0 when the selection changes and is complete OPEN_SECONDS later.
			float open = MenuPaint.heldStep(seconds(selectedAt) / OPEN_SECONDS, 3);
			if (isSelected && open > 0f) {
				drawStrip(graphics, m, item, x, open, amount * blink);
			} else if (!isSelected && MenuChrome.striped(items.indexOf(item))) {
				drawStrip(graphics, m, item, x, 1f, amount * 0.08f);
			}
			int colour = !item.active ? 0xFF5A616E : isSelected ? 0xFF0A0C11 : 0xFFD7DAE1;
			float tracking = isSelected ? 4f : 2f;
			float labelX = x + 10 * t1;
			int labelY = item.y + 2 * t1;
			MenuType.draw(graphics, font, label, labelX, labelY, t1, tracking, MenuPaint.fade(colour, amount));
			if (item.notice) {
				MenuTextures.Tex notice = icon("notice", MenuIcons.NOTICE);
				// The notice sits 4 t1 after the label, measured with the same tracking the label
				// is drawn with.
				int after = MenuType.width(font, label, t1, tracking) + 4 * t1;
				if (notice != null) {
					MenuTextures.draw(graphics, notice, labelX + after, Math.round(item.centreY - notice.height() * t1 / 2f),
							t1, MenuPaint.fade(isSelected ? 0xFF3B4A8F : 0xFFB9C6F2, amount));
				}
			}
			if (isSelected) {
				MenuType.draw(graphics, font, item.description.getString(), x + 12 * t1, item.y + item.h + 3 * t2,
						t2, 1f, MenuPaint.fade(0xFFEEF1F5, amount));
			}
		} else {
			if (isSelected) {
				// The chip is cached per id and size in t2 texels, and max(1, ...) keeps a
				// zero-sized chip from being painted.
				MenuTextures.Tex chip = textures.get("chip_" + item.id, (item.w / t2) + "x" + (item.h / t2),
						() -> MenuChrome.paintChip(Math.max(1, item.w / t2), Math.max(1, item.h / t2)));
				MenuTextures.draw(graphics, chip, x, item.y, t2, MenuPaint.white(amount * blink));
			}
			int colour = isSelected ? 0xFF0A0C11 : 0xFFB7BEC9;
			MenuTextures.Tex glyph = icon(item.id, item.icon);
			if (glyph != null) {
				MenuTextures.draw(graphics, glyph, x + 6 * t2, item.y + 4 * t2, t2, MenuPaint.fade(colour, amount));
			}
			int labelX = x + 6 * t2 + 12 * t2 + 4 * t2;
			MenuType.draw(graphics, font, label, labelX, item.y + 2 * t2, t2, 1f, MenuPaint.fade(colour, amount));
			if (item.notice) {
				MenuTextures.Tex notice = icon("notice", MenuIcons.NOTICE);
				if (notice != null) {
					// The notice is centred on the link's top-right corner.
					MenuTextures.draw(graphics, notice, item.x + item.w - notice.width() * t2 / 2f,
							item.y - notice.height() * t2 / 2f, t2, MenuPaint.fade(0xFFB9C6F2, amount));
				}
			}
			if (isSelected) {
				MenuType.draw(graphics, font, item.description.getString(), x, item.y + item.h + 3 * t2, t2, 1f,
						MenuPaint.fade(0xFFEEF1F5, amount));
			}
		}
	}

	/**
	 * Draws the slanted highlight strip behind an entry, revealed from the ribbon edge by
	 * {@code open}.
	 */
	private void drawStrip(GuiGraphicsExtractor graphics, MenuMetrics m, Item item, int x, float open, float alpha) {
		int t1 = m.t1();
		float inset = 3.5f * t1 + ENTRY_INSET * m.width();
		// How far the ribbon edge shifts across one entry height.
		float slant = MenuChrome.ribbonX(m, item.h) - MenuChrome.ribbonX(m, 0f);
		// The strip starts reach pixels left of the row, rounded up to whole t1 texels, and edge
		// is what that rounding adds; e.g. inset 25.52, slant 20 and t1 = 4 give reach 36 and edge
		// 0.48.
		int reach = (int) Math.ceil((inset + slant / 2f) / t1) * t1;
		float edge = reach - inset - slant / 2f;
		int cols = (item.w + reach) / t1;
		int rows = item.h / t1;
		float edgeTexels = edge / t1;
		float slantTexels = slant / t1;
		// The key includes size and slant (times 100, rounded), so a change in either paints a new
		// strip.
		MenuTextures.Tex strip = textures.get("strip",
				cols + "x" + rows + "/" + Math.round(slant * 100f),
				() -> MenuChrome.paintStrip(cols, rows, edgeTexels, slantTexels));
		if (strip == null) {
			return;
		}
		// At open 0 only the edge texels show and at open 1 every column does; the slant width is
		// added so the sloped end is not cut, capped at cols.
		int shown = Math.round(edgeTexels + open * (cols - edgeTexels));
		MenuTextures.drawRegion(graphics, strip, x - reach, item.y, t1, 0, 0,
				Math.min(cols, shown + (int) Math.ceil(slantTexels)), rows, MenuPaint.white(alpha));
	}

	private void drawRibbon(GuiGraphicsExtractor graphics, MenuMetrics m, float reveal) {
		MenuTextures.Tex ribbon = textures.get("ribbon", m.key() + "/" + m.t1(), () -> MenuChrome.paintRibbon(m));
		if (ribbon == null || reveal <= 0f) {
			return;
		}
		// Reveals from the top down, e.g. reveal 0.5 of a 270-row texture shows 135 rows.
		int rows = Math.round(ribbon.height() * reveal);
		MenuTextures.drawRegion(graphics, ribbon, 0, 0, m.t1(), 0, 0, ribbon.width(), rows, 0xFFFFFFFF);
	}

	private void drawMasthead(GuiGraphicsExtractor graphics, MenuMetrics m, float head, float mark) {
		int t1 = m.t1();
		int t2 = m.t2();
		if (head > 0f) {
			MenuType.draw(graphics, font, Component.translatable("bleachcraft.menu.main.title").getString(),
					Math.round(MASTHEAD_LEFT * m.width()), Math.round(MASTHEAD_TOP * m.height()), t1, 2f,
					MenuPaint.fade(0xFFEEF1F5, head));
			float from = RULE_FROM * m.width();
			// E.g. width 1920 and t2 = 2 give (0.62 - 0.02) * 1920 / 2 = 576 rule columns.
			int cols = Math.max(1, Math.round((RULE_TO - RULE_FROM) * m.width() / t2));
			MenuTextures.Tex rule = textures.get("rule", "" + cols, () -> MenuChrome.paintRule(cols, 0.7f));
			MenuTextures.draw(graphics, rule, Math.round(from), Math.round(RULE_Y * m.height()), t2, MenuPaint.white(head));
		}
		int markW = Math.round(WORDMARK_WIDTH * m.width());
		// wordmarkBottom repeats this sizing, so the two must change together.
		int markH = Math.round(markW * 0.124497995f);
		MenuTextures.Tex tex = MenuWordmark.at(textures, markW, markH);
		if (tex != null && mark > 0f) {
			MenuWordmark.draw(graphics, tex, Math.round(m.width() - WORDMARK_RIGHT * m.width() - markW),
					Math.round(WORDMARK_TOP * m.height()), mark);
		}
	}

	/**
	 * Wordmark's bottom edge; measured from the same fractions that place it.
	 */
	static int wordmarkBottom(MenuMetrics m) {
		// Repeats drawMasthead's sizing so callers can place content under the wordmark without
		// drawing it.
		int markW = Math.round(WORDMARK_WIDTH * m.width());
		int markH = Math.round(markW * 0.124497995f);
		return Math.round(WORDMARK_TOP * m.height()) + markH;
	}

	/**
	 * Chevron on the ribbon beside the selected item.
	 */
	private void drawMarker(GuiGraphicsExtractor graphics, MenuMetrics m, float amount) {
		if (amount <= 0f) {
			return;
		}
		int t1 = m.t1();
		MenuTextures.Tex chevron = icon("chevron", MenuIcons.CHEVRON);
		if (chevron == null) {
			return;
		}
		Item item = items.get(selected);
		// The chevron is centred on the ribbon edge at the selected row's centre, then shifted 2.5
		// t1 right.
		float x = MenuChrome.ribbonX(m, item.centreY) - chevron.width() * t1 / 2f + 2.5f * t1;
		MenuTextures.draw(graphics, chevron, Math.round(x), Math.round(item.centreY - chevron.height() * t1 / 2f),
				t1, MenuPaint.fade(0xFF2B52F0, amount));
	}

	private void drawFooter(GuiGraphicsExtractor graphics, MenuMetrics m, float amount) {
		if (amount <= 0f) {
			return;
		}
		int t2 = m.t2();
		int t3 = m.t3();
		// ceilDiv makes the band cover the whole width, e.g. 1921 / 2 gives 961 columns.
		int rows = Math.max(1, Math.round(FOOTER_HEIGHT * m.height() / t2));
		int cols = Math.ceilDiv(m.width(), t2);
		MenuTextures.Tex band = textures.get("footer", cols + "x" + rows, () -> MenuChrome.paintFooterBand(cols, rows));
		MenuTextures.draw(graphics, band, 0f, m.height() - rows * t2, t2, MenuPaint.white(amount));
		float side = FOOTER_SIDE * m.width();
		float bottom = m.height() - FOOTER_BOTTOM * m.height();
		int line = 20 * t3;
		List<String> lines = new ArrayList<>();
		// The mod version is appended to the last branding line; with no lines it is not shown.
		BrandingControl.forEachLine(true, false, (index, text) -> lines.add(text));
		if (!lines.isEmpty()) {
			lines.set(lines.size() - 1, lines.getLast() + "  /  BleachCraft " + version);
		}
		int silver = MenuPaint.fade(0xFFB7BEC9, amount);
		for (int index = 0; index < lines.size(); index++) {
			// Lines stack upward from bottom, so the last one sits one line height above it.
			float top = bottom - (lines.size() - index) * line + 2 * t3;
			MenuType.draw(graphics, font, lines.get(index), Math.round(side), Math.round(top), t3, 1f, silver);
		}
		String credits = Component.translatable("title.credits").getString();
		float right = m.width() - side;
		int creditsW = MenuType.width(font, credits, t3, 1f);
		int creditsTop = Math.round(bottom - line - 2f);
		// Rewritten each frame the footer draws; before the footer appears the box keeps its old
		// value.
		copyright = new int[]{Math.round(right - creditsW), creditsTop, Math.round(right), Math.round(bottom)};
		MenuType.draw(graphics, font, credits, right - creditsW, creditsTop + 2 + 2 * t3, t3, 1f, silver);

		// Key hints, laid out right to left above the credits line.
		float hintsCentre = creditsTop - 4 * t2 - 8 * t2;
		int offwhite = MenuPaint.fade(0xFFEEF1F5, amount);
		int alpha = Math.round(MenuPaint.clamp01(amount) * 255f);
		float cursor = right;
		String[][] hints = {
				{"key.bleachcraft.menu.esc", "bleachcraft.menu.hint.back"},
				{"key.bleachcraft.menu.enter", "bleachcraft.menu.hint.confirm"},
				{null, "bleachcraft.menu.hint.select"},
		};
		// Laid out right to left, so the first hint (back) ends up rightmost; each hint is text, a
		// 3 t2 gap, a key cap, then 10 t2 before the next.
		for (String[] hint : hints) {
			String text = Component.translatable(hint[1]).getString();
			int textW = MenuType.width(font, text, t2, 1f);
			cursor -= textW;
			MenuType.draw(graphics, font, text, cursor, Math.round(hintsCentre - 8 * t2), t2, 1f, offwhite);
			cursor -= 3 * t2;
			// A hint with no key draws the up/down glyph in its cap instead of text.
			MenuTextures.Tex glyph = hint[0] == null ? icon("updown", MenuIcons.UPDOWN) : null;
			String key = hint[0] == null ? "" : Component.translatable(hint[0]).getString();
			int capW = capWidth(m, key, glyph);
			cursor -= capW;
			MenuChrome.keyCap(graphics, font, key, glyph, cursor, hintsCentre, m, alpha);
			cursor -= 10 * t2;
		}
	}

	private int capWidth(MenuMetrics m, String key, MenuTextures.Tex glyph) {
		// Caps are at least 14 t2 wide, otherwise content plus 6 t2; e.g. t2 = 2 and a 10-texel
		// glyph give max(28, 32) = 32.
		int inner = glyph != null ? glyph.width() * m.t2() : MenuType.width(font, key, m.t3(), 1f);
		return Math.max(14 * m.t2(), inner + 6 * m.t2());
	}
}
