/*
 * An options menu that sorts settings into tabs, where each tab's supplier builds a fresh list of
 * OptionRow entries whenever that tab is selected, and the packs tab hands its page to
 * OptionsPacks. Keys, mouse and wheel move a cursor and a scroll offset kept per tab in arrays
 * indexed like the tabs list, and they adjust, activate or reset the selected row. Each frame's
 * drawing records the row, tab, slider track, arrow and mod button boxes in real pixels, and the
 * next input events hit-test those boxes, so input always follows the last drawn frame. The screen
 * moves through ARRIVE, IDLE and LEAVE phases: leave() commits pack changes and saves the options,
 * and tick() then returns to the parent screen.
 */
package net.mcreator.bleachcraft.client.menu;

import com.mojang.authlib.yggdrasil.FriendsService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.ShoulderCamera;
import net.mcreator.bleachcraft.client.audio.BleachMusicControls;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.client.overlay.CrosshairSettings;
import net.mcreator.bleachcraft.client.render.player.GarmentPhysics;
import net.mcreator.bleachcraft.client.render.player.HairPhysics;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuQuality;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.AccessibilityOptionsScreen;
import net.minecraft.client.gui.screens.options.ChatOptionsScreen;
import net.minecraft.client.gui.screens.options.LanguageSelectScreen;
import net.minecraft.client.gui.screens.options.MouseSettingsScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.client.gui.screens.options.controls.ControlsScreen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.client.gui.screens.telemetry.TelemetryInfoScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundChangeDifficultyPacket;
import net.minecraft.network.protocol.game.ServerboundLockDifficultyPacket;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;

import org.lwjgl.glfw.GLFW;

/** The options screen, rebuilt in the menu's own language.
 *
 * <p>Every row is the same {@link OptionRow}; tabs differ only in which rows they contain. The
 * few screens that have their own shape (vanilla's video page, language, telemetry) sit behind
 * one link row each, and the packs tab is drawn by {@link OptionsPacks}.</p> */
public final class BleachOptionsScreen extends Screen {
	/**
	 * ARRIVE runs the entry animation until a key, a click, a still menu ground or ARRIVE_END ends
	 * it. Hover and clicks are handled only in IDLE. In LEAVE, keys are swallowed and tick()
	 * switches back to the parent.
	 */
	private enum Phase {
		ARRIVE, IDLE, LEAVE
	}

	/**
	 * A top-level tab. {@code packs} marks the one tab drawn by {@link OptionsPacks}; every other
	 * tab's {@code rows} supplier builds its rows on request.
	 */
	private record Tab(String id, Supplier<List<OptionRow>> rows, boolean packs) {
	}

	/** A tab's cursor row and scroll offset. */
	private record Cursor(int[] row, int[] scroll) {
	}

	/**
	 * The one frame shared by every drawing call and handed to OptionsPacks; removed() closes it.
	 */
	private final MenuFrame frame = new MenuFrame("options", 0.45F, 0.50F);

	/**
	 * Filled once by buildTabs in the constructor. A tab's position here is the index used by tab,
	 * cursorRow, cursorScroll and tabBoxes.
	 */
	private final List<Tab> tabs = new ArrayList<>();
	/**
	 * Selected row index for each tab, or -1 for none. The array starts filled with -1 so
	 * selectTab picks the first selectable row. It outlives tab switches, so coming back to a tab
	 * restores its selection.
	 */
	private final int[] cursorRow;
	/**
	 * For each tab, the index of the first row drawn on the page; it starts at 0 for every tab.
	 */
	private final int[] cursorScroll;
	/**
	 * Rows of the current tab, rebuilt by its supplier on each selectTab so suppliers see current
	 * state. It stays empty while the packs tab is shown.
	 */
	private List<OptionRow> rows = List.of();
	/**
	 * Created on the first visit to the packs tab and then kept, so its pending changes can be
	 * committed when the player switches tab or leaves.
	 */
	private OptionsPacks packs;
	/**
	 * Index into tabs of the tab on show.
	 */
	private int tab;

	/**
	 * The phase only moves forward: arrival ends in IDLE, and LEAVE is never undone.
	 */
	private Phase phase = Phase.ARRIVE;
	/** Phase-entry timestamp; animations measure real elapsed time from it. */
	private long phaseStart = System.nanoTime();
	/** Timestamp the rows' deal-in animation measures from. */
	private long dealStart = System.nanoTime();
	/** Timestamp the selection strip's open animation measures from. */
	private long selectedAt;
	/**
	 * The slider row under a mouse drag. A press on the track sets it and the release clears it;
	 * while it is set, mouseMoved leaves the selection alone.
	 */
	private OptionRow dragging;

	/** A mod settings button beside the title, with the box it was last drawn in. */
	private record ModButton(String name, Screen screen, int[] box) {
	}

	/** Mod settings buttons, shown beside the title so they are reachable from every tab. */
	private final List<ModButton> modButtons = new ArrayList<>();

	/** Geometry from the last frame, for input. Real pixels. */
	private final List<int[]> rowBoxes = new ArrayList<>();
	/**
	 * One box per tab in tab order. A tab scrolled out of the bar gets an all-zero box, which
	 * within() never matches.
	 */
	private final List<int[]> tabBoxes = new ArrayList<>();
	/**
	 * Track of the selected slider row as last drawn, or null when the selected row drew no
	 * slider.
	 */
	private int[] trackBox;
	/**
	 * Column count of that track. mouseClicked and mouseDragged need it with trackBox to turn a
	 * mouse x into a slider fraction.
	 */
	private int trackCols;
	/**
	 * Left arrow of the selected cycle row as last drawn; a click inside it steps the value back.
	 */
	private int[] arrowBox;
	/**
	 * The whole bar between and including the Q and E caps, rebuilt by drawTabBar. It starts as an
	 * empty box so the wheel cannot hit it before the first frame.
	 */
	private int[] tabBarBox = new int[4];
	/** Whether this screen covers a game (pause menu) rather than the ground. */
	private final boolean inWorld;

	public BleachOptionsScreen(Screen parent) {
		super(Component.translatable("options.title"));
		this.parent = parent;
		// Kept in a field because every row, option list and save call uses the same Options
		// instance.
		this.options = minecraft.options;
		// With a level loaded this was opened from the pause menu.
		this.inWorld = minecraft.level != null;
		// buildTabs reads inWorld, so it must run after inWorld is set. The cursor arrays are then
		// sized from the finished tab count, so they must come after it.
		buildTabs();
		cursorRow = new int[tabs.size()];
		cursorScroll = new int[tabs.size()];
		// -1 means no selection yet; cursorScroll keeps its default of 0.
		java.util.Arrays.fill(cursorRow, -1);
	}

	/** Opened on a given tab. An unknown id lands on the first tab. */
	public BleachOptionsScreen(Screen parent, String tabId) {
		// The chained constructor builds the tabs first, so indexOf can search them. The chosen
		// tab takes effect when init calls selectTab.
		this(parent);
		this.tab = indexOf(tabId);
	}

	/**
	 * Screen that tick() returns to once the leave phase is over.
	 */
	private final Screen parent;
	private final Options options;

	/**
	 * Translation key for a tab id, used by the tab bar and by the names of link rows.
	 */
	private static Component tabLabel(String id) {
		return Component.translatable("bleachcraft.options.tab." + id);
	}

	/**
	 * A tab whose whole page is one link row opening another screen, named after the tab. A
	 * {@code null} screen opens nothing.
	 */
	private List<OptionRow> deferred(String id, Supplier<Screen> screen) {
		// The tab's own label is fed into both the link text and its description, so one pair of
		// keys serves every deferred tab.
		Component name = tabLabel(id);
		return List.of(
				OptionRow.link(Component.translatable("bleachcraft.options.open", name),
						Component.translatable("bleachcraft.options.open.desc", name).getString(), () -> {
							Screen next = screen.get();
							// videoScreen returns null when vanilla's button already opened a
							// screen, so nothing more is opened on top of it.
							if (next != null) open(next);
						})
		);
	}

	/**
	 * The video tab: a link to the full video settings, then this menu's own render and crosshair
	 * rows.
	 */
	private List<OptionRow> videoRows() {
		// Copied into an ArrayList because deferred hands back an immutable list.
		List<OptionRow> out = new ArrayList<>(deferred("video", this::videoScreen));
		out.add(OptionRow.of(ReiatsuQuality.option(), options));
		out.add(OptionRow.toggle(Component.translatable("bleachcraft.options.hair_physics"),
				Component.translatable("bleachcraft.options.desc.hair_physics").getString(),
				HairPhysics::physicsEnabled, HairPhysics::setPhysicsEnabled, () -> true));
		out.add(OptionRow.toggle(Component.translatable("bleachcraft.options.clothing_physics"),
				Component.translatable("bleachcraft.options.desc.clothing_physics").getString(),
				GarmentPhysics::physicsEnabled, GarmentPhysics::setPhysicsEnabled, () -> true));
		// Crosshair style and colour are cycles whose value text is read again on each frame
		// through the supplier.
		out.add(OptionRow.cycle(() -> Component.translatable("bleachcraft.options.crosshair_style"),
				() -> CrosshairSettings.styleName().getString(), CrosshairSettings::cycleStyle,
				() -> Component.translatable("bleachcraft.options.desc.crosshair_style").getString(), () -> true));
		out.add(OptionRow.of(CrosshairSettings.sizeOption(), options));
		out.add(OptionRow.cycle(() -> Component.translatable("bleachcraft.options.crosshair_colour"),
				() -> CrosshairSettings.colourName().getString(), CrosshairSettings::cycleColour,
				() -> Component.translatable("bleachcraft.options.desc.crosshair_colour").getString(), () -> true));
		return out;
	}

	/**
	 * Presses the video button of vanilla's options screen, so whatever that button opens is
	 * used; returns {@code null} when it opened a screen, vanilla's video settings otherwise.
	 */
	private Screen videoScreen() {
		try {
			// A throwaway vanilla options screen, initialised at this screen's size so its buttons
			// exist. Pressing its own video button uses whatever another mod may have put behind
			// it.
			OptionsScreen vanilla = new OptionsScreen(this, options, false);
			vanilla.init(this.width, this.height);
			for (var child : vanilla.children()) {
				// The button is found by its translation key, not by its position among the
				// children.
				if (child instanceof net.minecraft.client.gui.components.AbstractButton button
						&& button.getMessage().getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents key
						&& key.getKey().equals("options.video")) {
					Screen before = minecraft.gui.screen();
					// Pressed with a synthetic key event carrying GLFW's Enter key code.
					button.onPress(new net.minecraft.client.input.KeyEvent(257, 0, 0));
					// A changed screen means the button opened something itself. Returning null
					// then stops deferred from opening a second screen; otherwise the loop goes on
					// to the other children.
					if (minecraft.gui.screen() != before) return null;
				}
			}
		} catch (RuntimeException e) {
			// A runtime failure anywhere above is logged and falls through to vanilla's own video
			// settings.
			BleachcraftMod.LOGGER.warn("Opening vanilla's video settings instead.", e);
		}
		// Also reached when no child matched or the press left the screen unchanged.
		return new VideoSettingsScreen(this, minecraft, options);
	}

	/**
	 * Vanilla's own option list for a subpage, read reflectively from the screen's static
	 * {@code options(Options)}; the fallback is used when that cannot be read.
	 */
	private OptionInstance<?>[] vanillaList(Class<?> screen, OptionInstance<?>[] fallback) {
		try {
			// getDeclaredMethod finds only a method declared on that very class, with one Options
			// parameter.
			java.lang.reflect.Method method = screen.getDeclaredMethod("options", Options.class);
			method.setAccessible(true);
			// Invoked with a null target because the method is static.
			return (OptionInstance<?>[]) method.invoke(null, options);
		} catch (ReflectiveOperationException | RuntimeException e) {
			// Missing methods, access failures and a failed cast all end here, so the tab still
			// shows its hand-written list.
			return fallback;
		}
	}

	/**
	 * Keeps the given order and sends each instance through optionRow, so special enable rules
	 * apply on every tab.
	 */
	private List<OptionRow> rowsOf(OptionInstance<?>... instances) {
		List<OptionRow> out = new ArrayList<>();
		for (OptionInstance<?> instance : instances) out.add(optionRow(instance));
		return out;
	}

	/**
	 * High contrast is enabled only while its resource pack is available; without it the switch
	 * would do nothing visible.
	 */
	private OptionRow optionRow(OptionInstance<?> instance) {
		// Matched by identity against the instance the Options getter returns, so only that exact
		// option gets the condition.
		if (instance == options.highContrast()) {
			return OptionRow.of(instance, options,
					() -> minecraft.getResourcePackRepository().getAvailableIds().contains("high_contrast"));
		}
		// Rotating with minecarts only applies when the level has the minecart improvements.
		if (instance == options.rotateWithMinecart()) {
			return OptionRow.of(instance, options, () -> minecraft.level != null
					&& minecraft.level.enabledFeatures().contains(net.minecraft.world.flag.FeatureFlags.MINECART_IMPROVEMENTS));
		}
		// Any other option becomes a plain row without an extra enable condition.
		return OptionRow.of(instance, options);
	}

	/**
	 * Insertion order is the tab bar order. The world tab exists only in a world, which shifts
	 * later indices, so other code finds tabs by id through indexOf.
	 */
	private void buildTabs() {
		tabs.add(new Tab("general", () -> List.of(
				optionRow(options.fov()),
				OptionRow.of(ShoulderCamera.option(), options),
				OptionRow.of(ShoulderCamera.heightOption(), options),
				// Also on the controls tab.
				OptionRow.toggle(Component.translatable("bleachcraft.options.key_hints"),
						Component.translatable("bleachcraft.options.desc.key_hints").getString(),
						KeyHintHud::enabled, KeyHintHud::setEnabled, () -> true)
		), false));
		// Outside a world there is no level to configure, so the tab is left out.
		if (inWorld) tabs.add(new Tab("world", this::worldRows, false));
		tabs.add(new Tab("video", this::videoRows, false));
		// Master volume first, then every other sound source in the enum's declared order.
		tabs.add(new Tab("sound", () -> {
			List<OptionRow> out = new ArrayList<>();
			// Master first, the other sources under it.
			out.add(optionRow(options.getSoundSourceOptionInstance(SoundSource.MASTER)));
			for (SoundSource source : SoundSource.values())
				if (source != SoundSource.MASTER) out.add(optionRow(options.getSoundSourceOptionInstance(source)));
			out.addAll(rowsOf(options.soundDevice(), options.showSubtitles(), options.directionalAudio(),
					options.musicFrequency(), options.musicToast()));
			// Media keys belong to the music controls and are only enabled where supported.
			out.add(OptionRow.of(BleachMusicControls.mediaKeysOption(), options,
					BleachMusicControls::mediaKeysSupported));
			return out;
		}, false));
		// Mouse and key bindings open vanilla screens with this one as parent; the toggles come
		// from ControlsScreen's list when it can be read.
		tabs.add(new Tab("controls", () -> {
			List<OptionRow> out = new ArrayList<>();
			out.add(OptionRow.link(Component.translatable("options.mouse_settings"),
					Component.translatable("bleachcraft.options.desc.mouse_settings").getString(), () -> open(new MouseSettingsScreen(this, options))));
			out.add(OptionRow.link(Component.translatable("controls.keybinds"),
					Component.translatable("bleachcraft.options.desc.keybinds").getString(), () -> open(new KeyBindsScreen(this, options))));
			// Same switch as on the general tab.
			out.add(OptionRow.toggle(Component.translatable("bleachcraft.options.key_hints"),
					Component.translatable("bleachcraft.options.desc.key_hints").getString(),
					KeyHintHud::enabled, KeyHintHud::setEnabled, () -> true));
			out.addAll(rowsOf(vanillaList(ControlsScreen.class,
					new OptionInstance<?>[]{options.toggleCrouch(), options.toggleSprint(), options.toggleAttack(), options.toggleUse(),
							options.autoJump(), options.sprintWindow(), options.operatorItemsTab()})));
			return out;
		}, false));
		// The chat page is vanilla's chat list, or this fixed list when reflection fails.
		tabs.add(new Tab("chat", () -> rowsOf(vanillaList(ChatOptionsScreen.class,
				new OptionInstance<?>[]{options.chatVisibility(), options.chatColors(), options.chatLinks(), options.chatLinksPrompt(),
						options.chatOpacity(), options.textBackgroundOpacity(), options.chatScale(), options.chatLineSpacing(),
						options.chatDelay(), options.chatWidth(), options.chatHeightFocused(), options.chatHeightUnfocused(),
						options.narrator(), options.autoSuggestions(), options.hideMatchedNames(), options.reducedDebugInfo(),
						options.onlyShowSecureChat(), options.saveChatDrafts()})), false));
		// Online rows are rebuilt on each visit, so friend states are read fresh.
		tabs.add(new Tab("online", this::onlineRows, false));
		// This supplier is never asked, because selectTab sees the packs flag and draws the page
		// through OptionsPacks.
		tabs.add(new Tab("packs", List::of, true));
		// Opens vanilla's language screen over this one.
		tabs.add(new Tab("language", () -> deferred("language", () ->
				new LanguageSelectScreen(this, options, minecraft.getLanguageManager())), false));
		tabs.add(new Tab("accessibility", () -> {
			// A link to the controls tab sits right after the first row.
			OptionInstance<?>[] list = vanillaList(AccessibilityOptionsScreen.class,
					new OptionInstance<?>[]{options.narrator(), options.showSubtitles(), options.highContrast(),
							options.menuBackgroundBlurriness(), options.textBackgroundOpacity(), options.backgroundForChatOnly(),
							options.chatOpacity(), options.chatLineSpacing(), options.chatDelay(), options.notificationDisplayTime(),
							options.bobView(), options.screenEffectScale(), options.fovEffectScale(),
							options.darknessEffectScale(), options.damageTiltStrength(), options.glintSpeed(),
							options.glintStrength(), options.hideLightningFlash(), options.darkMojangStudiosBackground(),
							options.panoramaSpeed(), options.hideSplashTexts(), options.narratorHotkey(),
							options.rotateWithMinecart(), options.highContrastBlockOutline()});
			List<OptionRow> out = new ArrayList<>();
			// The first entry of the list comes before the controls link, and copyOfRange below
			// takes the rest from index 1.
			out.add(optionRow(list[0]));
			out.add(OptionRow.link(Component.translatable("options.controls"),
					Component.translatable("bleachcraft.options.desc.controls_link").getString(),
					() -> selectTab(indexOf("controls"))));
			out.addAll(rowsOf(java.util.Arrays.copyOfRange(list, 1, list.length)));
			// Vanilla's accessibility guide.
			out.add(OptionRow.link(Component.translatable("options.accessibility.link"),
					Component.translatable("bleachcraft.options.desc.accessibility_guide").getString(),
					() -> net.minecraft.client.gui.screens.ConfirmLinkScreen.confirmLinkNow(this,
							net.minecraft.util.CommonLinks.ACCESSIBILITY_HELP)));
			return out;
		}, false));
		// With telemetry not allowed, the page is a disabled row that explains why instead of
		// the link.
		tabs.add(new Tab("telemetry", () -> {
			// Checked each time the tab is selected, so the page follows the current telemetry
			// permission.
			if (!minecraft.allowsTelemetry()) {
				return List.<OptionRow>of(new DisabledLink(Component.translatable("bleachcraft.options.open", tabLabel("telemetry")),
						Component.translatable("options.telemetry.disabled").getString()));
			}
			return deferred("telemetry", () -> new TelemetryInfoScreen(this, options));
		}, false));
		// The credits screen's callback sets this screen back, so leaving the credits returns
		// here.
		tabs.add(new Tab("credits", () -> List.of(
				OptionRow.link(Component.translatable("credits_and_attribution.button.credits"),
						Component.translatable("bleachcraft.options.desc.credits").getString(), () -> open(
						new net.minecraft.client.gui.screens.WinScreen(false, () -> minecraft.gui.setScreen(this)))),
				OptionRow.link(Component.translatable("credits_and_attribution.button.attribution"),
						Component.translatable("bleachcraft.options.desc.attribution").getString(), () -> net.minecraft.client.gui.screens.ConfirmLinkScreen.confirmLinkNow(this,
						net.minecraft.util.CommonLinks.ATTRIBUTION)),
				OptionRow.link(Component.translatable("credits_and_attribution.button.licenses"),
						Component.translatable("bleachcraft.options.desc.licenses").getString(), () -> net.minecraft.client.gui.screens.ConfirmLinkScreen.confirmLinkNow(this,
						net.minecraft.util.CommonLinks.LICENSES))
		), false));
	}

	/**
	 * A link row that is always disabled yet selectable, built straight from a label and a
	 * description instead of through the OptionRow factories.
	 */
	private static final class DisabledLink extends OptionRow {
		private final Component label;
		private final String description;

		DisabledLink(Component label, String description) {
			this.label = label;
			this.description = description;
		}

		/**
		 * Drawn with the link icon like any other link, but greyed out.
		 */
		@Override Kind kind() {return Kind.LINK;}
		@Override Component label() {return label;}
		@Override String description() {return description;}
		@Override boolean enabled() {return false;}
		/** Selectable, so its description, the reason it is disabled, shows in the footer. */
		@Override boolean selectable() {return true;}
	}

	/**
	 * Settings of the level being played: game rules, difficulty and its lock, and on an
	 * integrated server the game mode and commands. Rows disable themselves when the player may
	 * not change them.
	 */
	private List<OptionRow> worldRows() {
		// Looked up once per tab visit; on a remote server it is null and the server-only rows
		// below are skipped.
		List<OptionRow> out = new ArrayList<>();
		IntegratedServer server = minecraft.getSingleplayerServer();
		// Hardcore is only known from the integrated server, so it is false on a remote server.
		boolean hardcore = server != null && server.isHardcore();
		// Asked each time it is used, so a permission change shows without rebuilding the rows.
		java.util.function.BooleanSupplier gamemaster = () -> minecraft.player != null
				&& minecraft.player.permissions().hasPermission(net.minecraft.server.permissions.Permissions.COMMANDS_GAMEMASTER);

		// The description picks its reason in order: hardcore first, then missing permission; the
		// enable check uses the same two conditions.
		out.add(OptionRow.action(Component.translatable("editGamerule.inGame.button"),
				() -> hardcore ? Component.translatable("editGamerule.inGame.disabled.hardcore.tooltip").getString()
						: gamemaster.getAsBoolean()
						? Component.translatable("bleachcraft.options.desc.game_rules").getString()
						: Component.translatable("editGamerule.inGame.disabled.tooltip").getString(),
				() -> {
					// The player is checked again at press time because the connection comes from
					// it.
					if (minecraft.player != null)
						open(new net.minecraft.client.gui.screens.options.InWorldGameRulesScreen(
								minecraft.player.connection, next -> minecraft.gui.setScreen(this), this));
				}, () -> !hardcore && gamemaster.getAsBoolean()));

		// The difficulty counts as locked when the level data says so or when the level is
		// hardcore.
		java.util.function.BooleanSupplier locked = () -> minecraft.level != null
				&& (minecraft.level.getLevelData().isDifficultyLocked() || minecraft.level.getLevelData().isHardcore());
		// Changing difficulty and locking it are offered only with an integrated server and an
		// unlocked difficulty.
		java.util.function.BooleanSupplier canChange = () -> minecraft.hasSingleplayerServer() && !locked.getAsBoolean();
		out.add(OptionRow.cycle(
				() -> Component.translatable(minecraft.hasSingleplayerServer() ? "options.difficulty" : "options.difficulty.online"),
				() -> difficulty().getDisplayName().getString(), direction -> {
					Difficulty[] values = Difficulty.values();
					// floorMod wraps both ways. With four difficulties, ordinal 0 and direction -1
					// give floorMod(-1, 4) = 3, the last one. The value shown only changes once
					// the level reports the new difficulty.
					Difficulty next = values[Math.floorMod(difficulty().ordinal() + direction, values.length)];
					// The server owns the difficulty; ask it to change.
					if (minecraft.getConnection() != null)
						minecraft.getConnection().send(new ServerboundChangeDifficultyPacket(next));
				},
				() -> locked.getAsBoolean()
						? Component.translatable("bleachcraft.options.desc.difficulty_locked").getString()
						: difficulty().getInfo().getString(), canChange));
		// Irreversible, so it asks first; the packet is sent only on confirmation.
		out.add(OptionRow.action(Component.translatable("difficulty.lock.title"),
				() -> Component.translatable(locked.getAsBoolean()
						? "bleachcraft.options.desc.difficulty_locked" : "bleachcraft.options.desc.lock_difficulty").getString(),
				() -> open(new net.minecraft.client.gui.screens.ConfirmScreen(result -> {
					// The screen comes back first whatever the answer; the lock packet goes out
					// only on a yes.
					minecraft.gui.setScreen(this);
					if (result && minecraft.getConnection() != null)
						minecraft.getConnection().send(new ServerboundLockDifficultyPacket(true));
				}, Component.translatable("difficulty.lock.title"),
						Component.translatable("difficulty.lock.question", difficulty().getDisplayName()))), canChange));

		// Game mode and commands can only be changed through an integrated server.
		if (server != null) {
			// Cycle order. From CREATIVE at index 2, direction 1 gives ADVENTURE and direction -1
			// gives SPECTATOR.
			GameType[] modes = {GameType.SURVIVAL, GameType.SPECTATOR, GameType.CREATIVE, GameType.ADVENTURE};
			out.add(OptionRow.cycle(() -> Component.translatable("selectWorld.gameMode"),
					() -> server.getWorldData().getGameType().getShortDisplayName().getString(), direction -> {
						// Looked up each time, so the step starts from the world's current mode.
						int at = java.util.Arrays.asList(modes).indexOf(server.getWorldData().getGameType());
						// Integrated server: set the world's game mode directly.
						server.setWorldGameType(modes[Math.floorMod(at + direction, modes.length)]);
					},
					() -> Component.translatable(hardcore ? "options.worldOptions.game_mode.disabled.tooltip"
							: gamemaster.getAsBoolean() ? "bleachcraft.options.desc.world_game_mode"
							: "options.worldOptions.game_mode.disabled.operator.tooltip").getString(),
					() -> !hardcore && gamemaster.getAsBoolean()));

			// Commands can change in any world that is not hardcore; in a hardcore world only with
			// owner permission.
			java.util.function.BooleanSupplier commandsOpen = () -> !hardcore
					|| (minecraft.player != null
					&& minecraft.player.permissions().hasPermission(net.minecraft.server.permissions.Permissions.COMMANDS_OWNER));
			// The value text reads the world's live flag on each frame.
			out.add(OptionRow.cycle(() -> Component.translatable("selectWorld.allowCommands"),
					() -> (server.getWorldData().isAllowCommands()
							? net.minecraft.network.chat.CommonComponents.OPTION_ON
							: net.minecraft.network.chat.CommonComponents.OPTION_OFF).getString(),
					// Flips the world's live value.
					direction -> server.setWorldAllowCommands(!server.getWorldData().isAllowCommands()),
					() -> Component.translatable(commandsOpen.getAsBoolean()
							? "bleachcraft.options.desc.world_commands"
							: "options.worldOptions.allow_commands.disabled.tooltip").getString(),
					commandsOpen));
		}

		// Enabled only while there is a player, since the restrictions come from its chat
		// abilities.
		out.add(OptionRow.action(Component.translatable("restrictions_screen.button"),
				() -> Component.translatable("bleachcraft.options.desc.restrictions").getString(), () -> {
					if (minecraft.player != null) open(new net.minecraft.client.gui.screens.multiplayer.RestrictionsScreen(
							this, minecraft.player.chatAbilities()));
				}, () -> minecraft.player != null));
		return out;
	}

	private Difficulty difficulty() {
		// Falls back to NORMAL without a level, so the difficulty rows still have something to
		// show.
		return minecraft.level != null ? minecraft.level.getDifficulty() : Difficulty.NORMAL;
	}

	/**
	 * Online settings: friends, server listing and Realms notifications. Friend settings change
	 * only after the friends service agrees.
	 */
	private List<OptionRow> onlineRows() {
		net.minecraft.client.gui.screens.social.PlayerSocialManager social = minecraft.getPlayerSocialManager();
		List<OptionRow> out = new ArrayList<>();

		// Headers are neither selectable nor controls; they only split the page into friends,
		// servers and Realms.
		out.add(OptionRow.header(Component.translatable("options.online.friends.header")));
		// Turning it on goes through setFriendsList's confirm screen first. The toggle is off
		// limits in the demo.
		out.add(OptionRow.toggle(Component.translatable("options.friendsList"),
				Component.translatable("bleachcraft.options.desc.friends_list").getString(),
				social::isFriendListEnabled, this::setFriendsList, () -> !minecraft.isDemo()));
		// Sends the current friends-list state together with the new request setting. The local
		// value changes only when the service answers with success, and the row is enabled only
		// while the friends list is on.
		out.add(OptionRow.toggle(Component.translatable("options.allowFriendRequests"),
				Component.translatable("options.allowFriendRequests.tooltip").getString(),
				social::isAllowFriendRequests, enabled -> applyFriendSettings(social.isFriendListEnabled(), enabled),
				social::isFriendListEnabled));
		// Notifications and presence only mean something with the friends list on, so they share
		// its enable check.
		out.add(OptionRow.of(options.inGameNotification(), options, social::isFriendListEnabled));
		// Shares your presence with your friends.
		out.add(OptionRow.of(options.sharePresence(), options, social::isFriendListEnabled));
		out.add(OptionRow.link(Component.translatable("options.online.xboxSettings"),
				Component.translatable("bleachcraft.options.desc.xbox").getString(), () -> net.minecraft.client.gui.screens.PrivacyConfirmLinkScreen.confirmLinkNow(this, net.minecraft.util.CommonLinks.PRIVACY_AND_ONLINE_SETTINGS)));

		out.add(OptionRow.header(Component.translatable("options.online.servers.header")));
		// Plain rows through optionRow, without special enable rules.
		out.add(optionRow(options.allowServerListing()));

		out.add(OptionRow.header(Component.translatable("options.online.realms.header")));
		out.add(optionRow(options.realmsNotifications()));
		return out;
	}

	private void setFriendsList(boolean enabled) {
		net.minecraft.client.gui.screens.social.PlayerSocialManager social = minecraft.getPlayerSocialManager();
		if (enabled) {
			// Turning the friends list on asks first; the message links to the privacy settings.
			Component link = Component.translatable("options.friendsList.confirm.message.link")
					.withStyle(style -> style.withUnderlined(true).withColor(net.minecraft.ChatFormatting.BLUE)
							.withClickEvent(new net.minecraft.network.chat.ClickEvent.OpenUrl(net.minecraft.util.CommonLinks.PRIVACY_AND_ONLINE_SETTINGS)));
			// The callback brings this screen back first; on acceptance both settings are switched
			// on locally and then sent to the service.
			minecraft.gui.setScreen(new net.minecraft.client.gui.screens.friends.FriendsListConfirmScreen(accepted -> {
				minecraft.gui.setScreen(this);
				if (accepted) {
					social.setFriendListEnabled(true);
					social.setAllowFriendRequests(true);
					// applyFriendSettings sets them again on success; on failure the local values
					// stay on.
					applyFriendSettings(true, true);
				}
			}, Component.translatable("options.friendsList.confirm.title").withStyle(net.minecraft.ChatFormatting.UNDERLINE),
					Component.translatable("options.friendsList.confirm.message", link),
					Component.translatable("options.friendsList.confirm.turnOn"),
					Component.translatable("options.friendsList.confirm.turnOff")));
		} else {
			// Switching off also stops requests and in-game notifications; the previous state
			// comes back if the service refuses.
			boolean wasEnabled = social.isFriendListEnabled();
			// The old values are captured before the optimistic switch-off, so a refusal can put
			// them back.
			boolean wasAllowing = social.isAllowFriendRequests();
			social.setFriendListEnabled(false);
			social.setAllowFriendRequests(false);
			// The in-game notification option is turned off here and stays off even if the service
			// refuses.
			options.inGameNotification().set(false);
			// The callback runs through the client as executor. A failed call brings a null
			// result, which is not SUCCESS, so the old values return.
			social.updateFriendSettings(false, false).whenCompleteAsync((result, error) -> {
				if (result != FriendsService.ResultCode.SUCCESS) {
					social.setFriendListEnabled(wasEnabled);
					social.setAllowFriendRequests(wasAllowing);
				}
			}, minecraft);
		}
	}

	/**
	 * Nothing changes locally until the service reports success; any other result or an error
	 * leaves the local state as it was.
	 */
	private void applyFriendSettings(boolean friendsList, boolean allowRequests) {
		net.minecraft.client.gui.screens.social.PlayerSocialManager social = minecraft.getPlayerSocialManager();
		social.updateFriendSettings(friendsList, allowRequests).whenCompleteAsync((result, error) -> {
			if (result == FriendsService.ResultCode.SUCCESS) {
				social.setFriendListEnabled(friendsList);
				social.setAllowFriendRequests(allowRequests);
			}
		}, minecraft);
	}

	private int indexOf(String id) {
		// The first tab with a matching id wins; any other id falls back to index 0.
		for (int index = 0; index < tabs.size(); index++) if (tabs.get(index).id().equals(id)) return index;
		return 0;
	}

	@Override
	protected void init() {
		// Called on each init, so also after every resize.
		net.mcreator.bleachcraft.client.characterflow.CharacterSelectType.invalidateAdvances();
		// Cleared first because init runs again on every resize and would otherwise add the
		// buttons twice.
		modButtons.clear();
		// Each entry's first element is the mod id looked up in the mod list.
		for (String[] mod : MOD_SETTINGS) {
			java.util.Optional<? extends net.neoforged.fml.ModContainer> container =
					net.neoforged.fml.ModList.get().getModContainerById(mod[0]);
			// Only a mod that is installed and has a config screen gets a button.
			container.ifPresent(found -> found.getCustomExtension(
							net.neoforged.neoforge.client.gui.IConfigScreenFactory.class)
					.ifPresent(factory -> modButtons.add(new ModButton(found.getModInfo().getDisplayName(), null, new int[4]))));
		}
		// init re-runs on resize; that must not replay the rows' deal-in.
		selectTab(tab, false);
	}

	/** Mods whose config screens get a button here, by mod id. */
	private static final String[][] MOD_SETTINGS = {
			{"distanthorizons"},
	};

	/**
	 * Finds the mod again by its display name, the only thing the button stores, and opens its
	 * config screen with this one as parent.
	 */
	private void openModSettings(String name) {
		for (String[] mod : MOD_SETTINGS) {
			net.neoforged.fml.ModList.get().getModContainerById(mod[0]).ifPresent(container -> {
				if (container.getModInfo().getDisplayName().equals(name))
					container.getCustomExtension(net.neoforged.neoforge.client.gui.IConfigScreenFactory.class)
							.ifPresent(factory -> open(factory.createScreen(container, this)));
			});
		}
	}

	private void open(Screen screen) {
		// Every row link, mod button and confirm dialog opens its screen through here.
		minecraft.gui.setScreen(screen);
	}

	/**
	 * Switching away from the packs tab commits pack changes. {@code rise} is off when the
	 * cause is not the player, such as a resize, so the rows do not deal in again.
	 */
	private void selectTab(int index) {
		// Player-driven switches restart the deal-in animation.
		selectTab(index, true);
	}

	private void selectTab(int index, boolean rise) {
		// Wraps in both directions: with n tabs, -1 becomes n - 1 and n becomes 0, so Q on the
		// first tab goes to the last.
		int next = Math.floorMod(index, tabs.size());
		// Packs are committed only when the player actually leaves the packs tab; choosing it
		// again commits nothing.
		if (packs != null && tabs.get(tab).packs() && next != tab) packs.commitIfChanged();
		tab = next;
		Tab current = tabs.get(tab);
		if (current.packs()) {
			// Created once with this screen as parent, then reused on later visits.
			if (packs == null) packs = new OptionsPacks(minecraft, options, frame, this);
			rows = List.of();
		} else {
			// Rebuilt on every selection, so rows show what is true now, such as telemetry
			// permission or a world's server.
			rows = current.rows().get();
			// Keep the tab's cursor only while it still points at a selectable row.
			if (cursorRow[tab] < 0 || cursorRow[tab] >= rows.size() || !rows.get(cursorRow[tab]).selectable()) {
				cursorRow[tab] = firstSelectable();
			}
		}
		// Restarts the selection strip's opening animation.
		selectedAt = System.nanoTime();
		if (rise) dealStart = System.nanoTime();
	}

	private int firstSelectable() {
		for (int index = 0; index < rows.size(); index++) if (rows.get(index).selectable()) return index;
		// -1 when no row can be selected, which selectRow ignores.
		return -1;
	}

	private int pageSize() {
		// (0.865 - 0.205) / 0.058 is about 11.38, so a page holds 11 rows; it never drops below 1.
		return Math.max(1, (int) Math.floor((LIST_BOTTOM - LIST_TOP) / ROW_PITCH));
	}

	private void selectRow(int index, boolean hover) {
		// Indices out of range and rows that cannot be selected, like headers, are ignored.
		if (index < 0 || index >= rows.size() || !rows.get(index).selectable()) return;
		if (cursorRow[tab] != index) {
			selectedAt = System.nanoTime();
			// Narrate only when the selection actually moves.
			if (minecraft.getNarrator().isActive()) {
				OptionRow row = rows.get(index);
				// Reads the label, value and description in one message.
				minecraft.getNarrator().saySystemNow(net.minecraft.network.chat.Component.empty()
						.append(row.label()).append(": ").append(row.value())
						.append(". ").append(row.description()));
			}
		}
		cursorRow[tab] = index;
		// Hover selection never scrolls; that is left to keys, clicks and the wheel.
		if (hover) return;
		// Keep the row above the selection in view, and one row below it.
		int page = pageSize();
		// One row above stays in view, such as a header above the first option; at the first
		// selectable row the page goes right back to the top.
		int preferredTop = index <= firstSelectable() ? 0 : index - 1;
		if (preferredTop < cursorScroll[tab]) cursorScroll[tab] = Math.max(0, preferredTop);
		// Keeps one row under the selection in view. With page 11, scroll 0 and index 10, 10 + 1
		// >= 11, so scroll becomes min(size - 11, 1) = 1 once there are at least 12 rows.
		if (index + 1 >= cursorScroll[tab] + page)
			cursorScroll[tab] = Math.min(Math.max(0, rows.size() - page), index + 2 - page);
		// A final clamp, since the branch above can go negative on short lists.
		cursorScroll[tab] = Math.max(0, cursorScroll[tab]);
	}

	private void step(int delta) {
		// From -1 with no selection, a step of +1 starts at row 0.
		int index = cursorRow[tab];
		do {
			index += delta;
			// Stops at the ends instead of wrapping, leaving the cursor where it was.
			if (index < 0 || index >= rows.size()) return;
		} while (!rows.get(index).selectable());
		// Headers are skipped, so the cursor lands only on a selectable row.
		selectRow(index, false);
	}

	/**
	 * The wheel scrolls the page. The cursor follows only if it would otherwise be left off the
	 * page.
	 */
	private void scrollRows(int delta) {
		int page = pageSize();
		// The greatest scroll that still fills a page; with 15 rows and page 11 that is 4.
		int most = Math.max(0, rows.size() - page);
		int next = Math.max(0, Math.min(most, cursorScroll[tab] + delta));
		// Already at the limit, so neither the scroll nor the cursor moves.
		if (next == cursorScroll[tab]) return;
		cursorScroll[tab] = next;
		int first = next;
		int last = next + page - 1;
		int index = cursorRow[tab];
		// A cursor above the page searches down from its top; one below searches up from its
		// bottom, taking the first selectable row found.
		if (index < first || index > last) {
			for (int offset = 0; offset < page; offset++) {
				int candidate = index < first ? first + offset : last - offset;
				if (candidate >= 0 && candidate < rows.size() && rows.get(candidate).selectable()) {
					selectRow(candidate, true); // scroll already moved: hover, do not page again
					return;
				}
			}
		}
	}

	private OptionRow selected() {
		int index = cursorRow[tab];
		// Null when no row is selected, such as on an empty tab.
		return index >= 0 && index < rows.size() ? rows.get(index) : null;
	}

	private void click() {
		// The press sound for every action the keys and the mouse perform.
		MenuSounds.press();
	}

	private void leave() {
		// Called again during LEAVE, it does nothing, so commits and saves happen once per leave.
		if (phase == Phase.LEAVE) return;
		// Pending pack changes are committed before saving, whichever tab is open.
		if (packs != null) packs.commitIfChanged();
		options.save();
		phase = Phase.LEAVE;
		// The screen stays up; tick() changes it when the leave animation allows.
		phaseStart = System.nanoTime();
	}

	@Override
	public void tick() {
		// In a world the parent returns on the very next tick. Otherwise it returns once the menu
		// ground is still or 0.35 s have passed, the same span as LEAVE_BLACK.
		if (phase == Phase.LEAVE && (inWorld || net.mcreator.bleachcraft.client.menu.MenuGround.still() || seconds(phaseStart) >= 0.35f)) {
			if (!inWorld) net.mcreator.bleachcraft.client.menu.BleachMainMenuScreen.returnThroughBlack();
			// Returns to the screen given to the constructor.
			minecraft.gui.setScreen(parent);
		}
	}

	@Override
	public void onClose() {
		// Closing always goes through leave(), so packs are committed and options saved.
		leave();
	}

	@Override
	public boolean shouldCloseOnEsc() {
		// Escape is handled in keyPressed, where pack text entry can take it first.
		return false;
	}

	@Override
	public boolean isPauseScreen() {
		// Pauses the game only when a world is running under the screen.
		return inWorld;
	}

	private float seconds(long since) {
		// Real time in seconds from System.nanoTime, independent of tick rate and partial ticks.
		return (System.nanoTime() - since) / 1.0E9f;
	}

	// Layout, as fractions of the screen.
	private static final float
			TAB_Y = 0.136f, TAB_RULE_Y = 0.172f, TABS_RIGHT = 0.88f,
			LIST_TOP = 0.205f, LIST_BOTTOM = 0.865f, ROW_PITCH = 0.058f,
			CONTROL_RIGHT = 0.86f, TRACK_WIDTH = 0.14f, VALUE_WIDTH = 0.075f;
	/**
	 * Row height in t2 units; drawRows draws each row 20 * t2 pixels tall.
	 */
	private static final int ROW_TEXELS = 20;

	// Timings in seconds; the arrays hold a start and an end.
	private static final float[] ARRIVE_BLACK = {0.00f, 0.45f};
	/**
	 * The side ribbon is revealed over the first 0.35 s.
	 */
	private static final float[] ARRIVE_RIBBON = {0.00f, 0.35f};
	/**
	 * Masthead, tab bar and footer come in between 0.10 and 0.25 s.
	 */
	private static final float[] ARRIVE_HEAD = {0.10f, 0.25f};
	/**
	 * On arrival, row n deals from 0.20 + 0.035n s for 0.12 s, so row 10 is in by 0.67 s;
	 * ARRIVE_END forces IDLE at 0.90 s. On a tab change row 10 deals from 0.25 s to 0.34 s.
	 */
	private static final float
			ARRIVE_ROWS_FROM = 0.20f, ARRIVE_STAGGER = 0.035f, ARRIVE_LENGTH = 0.12f, ARRIVE_END = 0.90f,
			DEAL_STAGGER = 0.025f, DEAL_LENGTH = 0.09f,
			LEAVE_BLACK = 0.35f, OPEN_SECONDS = 0.12f;

	private void finishArrival() {
		// Only the arrival can be cut short; in IDLE and LEAVE this does nothing.
		if (phase != Phase.ARRIVE) return;
		phase = Phase.IDLE;
		// Set the deal clock far enough back that the rows show as already dealt.
		dealStart = System.nanoTime() - 10_000_000_000L;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Keys are swallowed while leaving, so nothing changes after the options are saved.
		if (phase == Phase.LEAVE) return true;
		// Any key finishes the arrival, as a click does.
		finishArrival();
		int key = event.key();
		// While the packs page is typing, every key but Escape goes to it, so Q and E become
		// letters rather than tab switches.
		if (tabs.get(tab).packs() && packs.typing() && !event.isEscape()) return packs.keyPressed(event);
		if (event.isEscape()) {
			// While typing on the packs tab, the packs get Escape first.
			if (tabs.get(tab).packs() && packs.typing()) return packs.keyPressed(event);
			leave();
			return true;
		}
		if (key == GLFW.GLFW_KEY_Q || key == GLFW.GLFW_KEY_E) {
			// Q and E turn tabs, wrapping at either end.
			selectTab(tab + (key == GLFW.GLFW_KEY_E ? 1 : -1));
			click();
			return true;
		}
		// On the packs tab, every key other than Escape, Q and E is handled by the packs page.
		if (tabs.get(tab).packs()) return packs.keyPressed(event);
		OptionRow row = selected();
		switch (key) {
			case GLFW.GLFW_KEY_UP -> step(-1);
			case GLFW.GLFW_KEY_DOWN -> step(1);
			case GLFW.GLFW_KEY_PAGE_UP -> {
				// Steps one short of a page: with an 11-row page, 10 steps, each of which skips
				// headers and stops at the ends.
				for (int i = 0; i < pageSize() - 1; i++) step(-1);
			}
			case GLFW.GLFW_KEY_PAGE_DOWN -> {
				for (int i = 0; i < pageSize() - 1; i++) step(1);
			}
			// With no selectable row, firstSelectable returns -1 and selectRow ignores it.
			case GLFW.GLFW_KEY_HOME -> selectRow(firstSelectable(), false);
			case GLFW.GLFW_KEY_END -> {
				// Searches up from the last row for the last selectable one.
				for (int i = rows.size() - 1; i >= 0; i--) {
					if (rows.get(i).selectable()) {
						selectRow(i, false);
						break;
					}
				}
			}
			case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_LEFT -> {
				if (row != null && row.enabled()) {
					// Right steps +1 and left -1, with the Shift state passed on to the row.
					row.adjust(key == GLFW.GLFW_KEY_RIGHT ? 1 : -1, event.hasShiftDown());
					applyEffects();
				}
			}
			// Enter and space activate the row; sliders ignore them.
			case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_KP_ENTER -> {
				// Disabled rows and sliders fall through to return true, so the key is consumed
				// without effect.
				if (row != null && row.enabled() && row.kind() != OptionRow.Kind.SLIDER) {
					click();
					row.activate();
					applyEffects();
				}
			}
			// Delete and backspace reset the row.
			case GLFW.GLFW_KEY_DELETE, GLFW.GLFW_KEY_BACKSPACE -> {
				if (row != null && row.enabled()) {
					// Reset is offered only on enabled rows.
					row.reset();
					applyEffects();
				}
			}
			default -> {
				// Unhandled keys go to the base Screen handling.
				return super.keyPressed(event);
			}
		}
		// Every handled key reports consumed, even when it changed nothing.
		return true;
	}

	@Override
	public boolean charTyped(CharacterEvent event) {
		// Only the packs page takes typed characters; elsewhere they are not consumed.
		if (tabs.get(tab).packs() && packs != null) return packs.charTyped(event);
		return false;
	}

	private void applyEffects() {
		// Settings take effect as they are set; nothing further to apply.
	}

	private boolean within(int[] box, float px, float py) {
		// Half-open box [x0, x1) by [y0, y1) in real pixels. A null box means not drawn and never
		// matches.
		return box != null && px >= box[0] && px < box[2] && py >= box[1] && py < box[3];
	}

	@Override
	public void mouseMoved(double x, double y) {
		// Hover is ignored until the arrival ends, while leaving, and during a slider drag.
		if (phase != Phase.IDLE || dragging != null) return;
		MenuMetrics m = MenuMetrics.of(minecraft);
		// Converted to real pixels, the units the boxes were recorded in.
		float px = m.real(x);
		float py = m.real(y);
		if (tabs.get(tab).packs()) {
			packs.mouseMoved(px, py);
			return;
		}
		for (int index = 0; index < rowBoxes.size(); index++) {
			int[] box = rowBoxes.get(index);
			// The fifth box value is the row index; null slots are rows not yet dealt in.
			if (box != null && within(box, px, py) && rows.get(box[4]).selectable()) {
				selectRow(box[4], true);
				return;
			}
		}
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// A click during the arrival ends it at once and is then handled as a normal click.
		if (phase == Phase.ARRIVE) finishArrival();
		// Only the left button (0) does anything, and only in IDLE.
		if (phase != Phase.IDLE || event.button() != 0) return false;
		MenuMetrics m = MenuMetrics.of(minecraft);
		float px = m.real(event.x());
		float py = m.real(event.y());

		// Tabs are tested first, then mod buttons, then the packs page or rows.
		for (int index = 0; index < tabBoxes.size(); index++) {
			if (within(tabBoxes.get(index), px, py)) {
				if (index != tab) {
					click();
					selectTab(index);
				}
				// A click on the tab already open is consumed without reloading it.
				return true;
			}
		}
		// A mod's button, from every tab: the mod's settings open over this screen.
		for (ModButton button : modButtons) {
			if (within(button.box(), px, py)) {
				click();
				openModSettings(button.name());
				return true;
			}
		}
		// The rest goes to the packs page in real pixels with the double-click flag.
		if (tabs.get(tab).packs()) return packs.mouseClicked(px, py, doubleClick);

		for (int[] box : rowBoxes) {
			if (box == null || !within(box, px, py)) continue;
			OptionRow row = rows.get(box[4]);
			// Header rows take the click and do nothing.
			if (!row.selectable()) return true;
			// Selected as by hover, without scrolling the page under the pointer.
			selectRow(box[4], true);
			// A disabled row still selects, so its description can be read.
			if (!row.enabled()) return true;
			// A slider starts a drag only from a press on its track; elsewhere on the row the
			// press only selects it.
			if (row.kind() == OptionRow.Kind.SLIDER) {
				if (within(trackBox, px, py)) {
					dragging = row;
					// The value jumps to the press position at once, before any drag.
					row.setFraction(MenuSlider.fraction(px, trackBox[0], trackCols, m.t1()));
					applyEffects();
				}
			} else if (row.kind() == OptionRow.Kind.CYCLE && within(arrowBox, px, py)) {
				click();
				row.adjust(-1, false);
			} else {
				click();
				row.activate();
			}
			applyEffects();
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dX, double dY) {
		// trackBox is read again on each drag event, so it follows the track drawn in the latest
		// frame.
		if (dragging != null && trackBox != null) {
			MenuMetrics m = MenuMetrics.of(minecraft);
			dragging.setFraction(MenuSlider.fraction(m.real(event.x()), trackBox[0], trackCols, m.t1()));
			applyEffects();
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		if (dragging != null) {
			// The row is told the drag ended before the reference is dropped.
			dragging.release();
			dragging = null;
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
		// Vertical wheel only; a zero vertical delta passes the event on.
		if (phase == Phase.LEAVE || scrollY == 0) return false;
		finishArrival();
		// Wheel up (positive) is -1, the previous tab or earlier rows.
		int direction = scrollY > 0 ? -1 : 1;
		// Over the tab bar the wheel changes tab.
		MenuMetrics m = MenuMetrics.of(minecraft);
		float px = m.real(x);
		float py = m.real(y);
		// Over the tab bar, including its key caps, the wheel steps tabs with wrap-around and the
		// deal-in.
		if (within(tabBarBox, px, py)) {
			selectTab(tab + direction);
			return true;
		}
		// Elsewhere it scrolls the page.
		if (tabs.get(tab).packs()) {
			// The packs page scrolls itself and gets the pointer position.
			packs.scroll(px, py, direction);
			return true;
		}
		scrollRows(direction);
		return true;
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
		// Only a world is blurred here; outside one, the menu ground is drawn in
		// extractRenderState.
		if (inWorld) net.mcreator.bleachcraft.client.menu.MenuWorld.blur(graphics);
		minecraft.gui.hud.extractDeferredSubtitles();
	}

	/**
	 * Remembers the last hover key, so a sound plays only when it changes.
	 */
	private final net.mcreator.bleachcraft.client.menu.MenuSounds.Hover hover
			= new net.mcreator.bleachcraft.client.menu.MenuSounds.Hover();

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseXi, int mouseYi, float a) {
		// Hover sound whenever the selected tab or row changes.
		hover.track(tab + ":" + cursorRow[tab]);
		MenuMetrics m = MenuMetrics.of(minecraft);
		boolean still = net.mcreator.bleachcraft.client.menu.MenuGround.still();
		float t = seconds(phaseStart);
		// The arrival also ends once the menu ground is still, not only after ARRIVE_END.
		if (phase == Phase.ARRIVE && (still || t >= ARRIVE_END)) phase = Phase.IDLE;
		boolean arriving = phase == Phase.ARRIVE;

		var pose = graphics.pose();

		// Everything below is drawn in real pixels: undo the GUI scale.
		pose.pushMatrix();
		// try/finally makes sure the pushed pose is popped even if drawing throws.
		try {
			// Divides out the GUI scale, so one unit is one screen pixel, matching the hit boxes.
			pose.scale(1f / m.guiScale(), 1f / m.guiScale());

			if (inWorld) {
				net.mcreator.bleachcraft.client.menu.MenuWorld.drawShade(graphics, frame.textures, m, net.mcreator.bleachcraft.client.menu.MenuWorld.WIDE, 1f);
			} else {
				// Outside a world the frame's own ground fills the background.
				frame.ground.draw(graphics, m);
			}

			// Masthead, mod buttons, tab bar and footer all share this value, which runs 0 to 1
			// over 0.10 to 0.25 s of the arrival.
			float head = arriving ? MenuPaint.heldStep(MenuPaint.progress(t, ARRIVE_HEAD[0], ARRIVE_HEAD[1]), 3) : 1f;
			if (tabs.get(tab).packs()) {
				// Cleared so the last tab's row boxes cannot catch input on the packs page.
				rowBoxes.clear();
				// The packs page gets the first row's deal amount.
				float dealt = rowAmount(0, still, arriving);
				packs.draw(graphics, font, m, packsBox(m), dealt);
			} else {
				drawRows(graphics, m, still, arriving);
			}

			// Eased ribbon reveal, fully open once the arrival is over.
			float reveal = arriving ? MenuPaint.easeInOut(MenuPaint.progress(t, ARRIVE_RIBBON[0], ARRIVE_RIBBON[1])) : 1f;
			frame.drawRibbon(graphics, m, reveal);
			// The title's right edge places the mod buttons after it.
			int titleRight = frame.drawMasthead(graphics, font, m, this.title, head);
			drawModSlot(graphics, m, titleRight, head, m.real(mouseXi), m.real(mouseYi));
			drawTabBar(graphics, m, head);

			if (!tabs.get(tab).packs()) {
				OptionRow row = selected();
				// The marker follows the first row's deal timing; with a still ground it shows at
				// once.
				float marker = still ? 1f
						: MenuPaint.heldStep(MenuPaint.progress(seconds(dealStart),
								arriving ? ARRIVE_ROWS_FROM : 0f, (arriving ? ARRIVE_ROWS_FROM : 0f) + ARRIVE_LENGTH), 3);
				// Slot on the page, so a selected row above or below the page gives an
				// out-of-range slot.
				int slot = cursorRow[tab] - cursorScroll[tab];
				// No marker while the selected row is scrolled off the page.
				if (row != null && slot >= 0 && slot < pageSize()) {
					frame.drawMarker(graphics, m,
							(LIST_TOP + (slot + 0.5f) * ROW_PITCH) * m.height(), marker);
				}
			}

			// The footer and curtain go to a later stratum, drawn after the rows and chrome.
			graphics.nextStratum();
			// On the packs tab the footer text comes from the packs page; elsewhere from the
			// selected row, or empty with none.
			String description = tabs.get(tab).packs() ? packs.description() : describe(selected());
			frame.drawFooter(graphics, font, m, description, List.of(
					MenuFrame.Hint.icon(MenuIcons.UPDOWN, "bleachcraft.menu.hint.select"),
					MenuFrame.Hint.icon(MenuIcons.LEFTRIGHT, "bleachcraft.menu.hint.adjust"),
					MenuFrame.Hint.keys("key.bleachcraft.menu.q", "key.bleachcraft.menu.e", "bleachcraft.menu.hint.tab"),
					MenuFrame.Hint.key("key.bleachcraft.menu.del", "bleachcraft.menu.hint.reset"),
					MenuFrame.Hint.key("key.bleachcraft.menu.esc", "bleachcraft.menu.hint.back")
			), head);

			// 0 is no cover and 1 is full black.
			float curtain = 0f;
			// The game is running: leaving shows the world under this screen, so there is no
			// blackout to play.
			if (inWorld) {
				curtain = 0f;
			} else if (arriving) {
				// Arrival: starts at 1 and eases to 0 over 0.45 s.
				curtain = 1f - MenuPaint.easeOut(MenuPaint.progress(t, ARRIVE_BLACK[0], ARRIVE_BLACK[1]));
			} else if (phase == Phase.LEAVE) {
				// Leaving: rises from 0 to 1 over 0.35 s, or is black at once on a still ground;
				// tick() switches screens by the same measure.
				curtain = still ? 1f : MenuPaint.easeInOut(MenuPaint.progress(t, 0f,
						LEAVE_BLACK));
			}
			frame.drawCurtain(graphics, m, curtain);
		} finally {
			// Popped in finally, so the GUI scale is restored for later drawing.
			pose.popMatrix();
		}
	}

	private static String describe(OptionRow row) {
		// An empty string when nothing is selected.
		return row == null ? "" : row.description();
	}

	private float rowAmount(int order, boolean still, boolean arriving) {
		// A still ground shows every row fully dealt.
		if (still) return 1f;
		float since = seconds(dealStart);
		float from = arriving ? ARRIVE_ROWS_FROM : 0f;
		float stagger = arriving ? ARRIVE_STAGGER : DEAL_STAGGER;
		float length = arriving ? ARRIVE_LENGTH : DEAL_LENGTH;
		// On a tab switch, row order 2 starts at 0.05 s and ends at 0.14 s, so at 0.095 s it is
		// halfway before heldStep quantises it.
		float start = from + order * stagger;
		return MenuPaint.heldStep(MenuPaint.progress(since, start, start + length), 3);
	}

	private int[] packsBox(MenuMetrics m) {
		int t2 = m.t2();
		// Left edge follows the ribbon's slant at the list's bottom, plus the frame inset and six
		// t2.
		float left = MenuChrome.ribbonX(m, LIST_BOTTOM * m.height()) + MenuFrame.inset(m) + 6 * t2;
		return new int[]{
				Math.round(left), Math.round(LIST_TOP * m.height()),
				Math.round(CONTROL_RIGHT * m.width()), Math.round(LIST_BOTTOM * m.height())
		};
	}

	private float rowRight(MenuMetrics m) {
		// Rows reach 36 * t2 past the control column, which drawRows pulls back for controlRight.
		return CONTROL_RIGHT * m.width() + 36 * m.t2();
	}

	private void drawRows(GuiGraphicsExtractor graphics, MenuMetrics m, boolean still, boolean arriving) {
		int t1 = m.t1();
		int t2 = m.t2();
		int rowH = ROW_TEXELS * t2;
		float inset = MenuFrame.inset(m);
		// Snapped to whole t2 units: width 1920 with t2 = 4 gives 268.8 / 4 = 67.2, rounded to 67,
		// so 268 pixels.
		int trackW = Math.round(TRACK_WIDTH * m.width() / t2) * t2;
		int valueW = Math.round(VALUE_WIDTH * m.width() / t2) * t2;
		float right = rowRight(m);
		// Every control right-aligns to one column.
		int controlRight = Math.round(right - 36 * t2);
		int page = pageSize();
		// Input geometry is rebuilt every frame; a selected row that is off the page leaves
		// trackBox and arrowBox null.
		rowBoxes.clear();
		trackBox = null;
		arrowBox = null;

		int order = 0;
		// Draws only the rows of the current page.
		for (int index = cursorScroll[tab]; index < Math.min(rows.size(), cursorScroll[tab] + page); index++) {
			OptionRow row = rows.get(index);
			int slot = index - cursorScroll[tab];
			float centreY = (LIST_TOP + (slot + 0.5f) * ROW_PITCH) * m.height();
			int top = Math.round(centreY - rowH / 2f);
			// Order counts from the top of the page, so the stagger follows slots, not row
			// indices.
			float amount = rowAmount(order++, still, arriving);
			if (amount <= 0f) {
				// A row not yet dealt keeps a null box and cannot be hovered or clicked.
				rowBoxes.add(null);
				continue;
			}
			// While dealing in, rows step in from the left by whole texels.
			int slide = amount >= 1f ? 0 : -Math.round((1f - amount) * 3f) * t2;
			// The row's left edge follows the ribbon's slant at the row's centre height.
			int left = Math.round(MenuChrome.ribbonX(m, centreY) + inset) + slide;
			rowBoxes.add(new int[]{
					left, top, Math.round(right), top + rowH, index
			});

			boolean isSelected = index == cursorRow[tab];
			boolean enabled = row.enabled();
			int textY = top + 2 * t2;
			// Headers draw their label in a dim fixed colour and skip the strip, controls and
			// label sizing below.
			if (row.kind() == OptionRow.Kind.HEADER) {
				// A heading has no strip and no control.
				MenuType.draw(graphics, font, row.label().getString(), left + 8 * t2, textY, t2, 4f,
						MenuPaint.fade(0xFF8B93A0, amount));
				continue;
			}
			if (isSelected) {
				// The selection strip opens from the edge.
				float open = MenuPaint.heldStep(seconds(selectedAt) / OPEN_SECONDS, 3);
				frame.drawStrip(graphics, m, top, right + slide, t2, ROW_TEXELS, open, amount);
			} else if (MenuChrome.striped(index)) {
				// A faint strip on alternate rows.
				frame.drawStrip(graphics, m, top, right + slide, t2, ROW_TEXELS, 1f, amount * 0.08f);
			}

			// Disabled rows are grey, the selected row dark on its strip, other rows light.
			int ink = !enabled ? 0xFF5A616E : isSelected ? 0xFF0A0C11 : 0xFFD7DAE1;
			int control = !enabled ? 0xFF5A616E : isSelected ? 0xFF0A0C11 : 0xFFD7DAE1;
			int cr = controlRight + slide;
			// Room for the label: from its start to the control column, less the track and value
			// width and margins.
			int labelRoom = cr - (trackW + valueW + 7 * t2)
					- (left + 8 * t2) - 8 * t2;
			// The selected label is drawn at double size, so it is ellipsised at that size.
			String label = CharacterSelectType.ellipsise(font, row.label().getString(), t2, (isSelected ? 2 : 1) * t2, labelRoom);
			MenuType.draw(graphics, font, label, left + 8 * t2, textY, t2,
					isSelected ? 2f : 1f, MenuPaint.fade(ink, amount));

			switch (row.kind()) {
				case SLIDER -> {
					String value = row.value();
					MenuType.drawRight(graphics, font, value, cr, textY, t2, 1f,
							MenuPaint.fade(control, amount));
					// Width of the widest value the slider can show, so the column does not jump
					// as the value changes.
					int wide = row.valueWidth(text -> MenuType.width(font, text, t2, 1f), t2);
					int columnW = Math.max(valueW, wide);
					// Where a full-width track would start; a wide value column moves only the
					// track's right end.
					int trackStart = cr - valueW - 7 * t2 - Math.round((float) trackW / t1) * t1;
					int trackRight = cr - columnW - 7 * t2;
					// The widest value takes its space; the bar gives up the rest.
					int cols = Math.max(12, (trackRight - trackStart) / t1);
					// Built from the right, so the track always ends just before the value column.
					int trackLeft = trackRight - cols * t1;
					int trackTop = Math.round(centreY - (12 + 1) * t1 / 2f);
					MenuSlider.draw(graphics, trackLeft, trackTop, t1, cols,
							row.fraction(), isSelected, enabled, amount);
					// Only the selected row's track is recorded, since a click selects its row
					// before testing the track.
					if (isSelected) {
						trackBox = new int[]{
								trackLeft, top, trackLeft + cols * t1, top + rowH
						};
						trackCols = cols;
					}
				}
				case CYCLE -> {
					// Left arrow, value, right arrow.
					net.mcreator.bleachcraft.client.menu.MenuTextures.Tex left2 = frame.icon("arrow_left", net.mcreator.bleachcraft.client.menu.MenuIcons.ARROW_LEFT);
					net.mcreator.bleachcraft.client.menu.MenuTextures.Tex right2 = frame.icon("arrow_right", net.mcreator.bleachcraft.client.menu.MenuIcons.ARROW_RIGHT);
					// Arrow boxes are 8 * t2 wide, each drawn 2 * t2 in.
					int arrowW = 4 * t2 + 4 * t2;
					// The value box takes the space a slider's track and value would, less the
					// arrows' share.
					int valueBox = trackW + valueW - 17 * t2;
					int rightArrowX = cr - arrowW;
					int valueRight = rightArrowX - 4 * t2;
					int valueLeft = valueRight - valueBox;
					int leftArrowX = valueLeft - 4 * t2 - arrowW;
					int arrowColour = !enabled ? 0xFF5A616E : isSelected ? 0xFF0A0C11 : 0xFFB7BEC9;
					int arrowY = Math.round(centreY - 7 * t2 / 2f);
					net.mcreator.bleachcraft.client.menu.MenuTextures.draw(graphics, left2, leftArrowX + 2 * t2, arrowY, t2, MenuPaint.fade(arrowColour, amount));
					net.mcreator.bleachcraft.client.menu.MenuTextures.draw(graphics, right2, rightArrowX + 2 * t2, arrowY, t2, MenuPaint.fade(arrowColour, amount));
					// Values too long for the box are cut with an ellipsis.
					String value = CharacterSelectType.ellipsise(font, row.value(), t2, t2, valueBox);
					MenuType.drawCentred(graphics, font, value, (valueLeft + valueRight) / 2f,
							textY, t2, 1f, MenuPaint.fade(control, amount));
					if (isSelected) {
						// Only the left arrow's box is recorded; a click elsewhere on the row
						// activates it.
						arrowBox = new int[]{
								leftArrowX, top, leftArrowX + arrowW, top + rowH
						};
					}
				}
				case LINK -> {
					net.mcreator.bleachcraft.client.menu.MenuTextures.Tex mark = frame.icon("link", net.mcreator.bleachcraft.client.menu.MenuIcons.LINK);
					int colour = !enabled ? 0xFF5A616E : isSelected ? 0xFF0A0C11 : 0xFFB7BEC9;
					// The link icon right-aligns to the control column and is centred on the row.
					net.mcreator.bleachcraft.client.menu.MenuTextures.draw(graphics, mark, cr - mark.width() * t2,
							Math.round(centreY - mark.height() * t2 / 2f), t2, MenuPaint.fade(colour, amount));
				}
				default -> {
				}
			}
		}

		// Chevrons when there are more rows above or below the page.
		net.mcreator.bleachcraft.client.menu.MenuTextures.Tex up = frame.icon("chevron_up", net.mcreator.bleachcraft.client.menu.MenuIcons.CHEVRON_UP);
		net.mcreator.bleachcraft.client.menu.MenuTextures.Tex down = frame.icon("chevron_down", net.mcreator.bleachcraft.client.menu.MenuIcons.CHEVRON_DOWN);
		// An up chevron shows once the page is scrolled down at all.
		if (cursorScroll[tab] > 0 && up != null) {
			float upY = LIST_TOP * m.height() - 3 * t2;
			net.mcreator.bleachcraft.client.menu.MenuTextures.draw(graphics, up, Math.round(MenuChrome.ribbonX(m, upY) + inset + 8 * t2),
					Math.round(upY - 5 * t2), t2, 0xFF2B52F0);
		}
		// A down chevron shows while rows remain below the page.
		if (cursorScroll[tab] + page < rows.size() && down != null) {
			float downY = LIST_BOTTOM * m.height() + 2 * t2;
			net.mcreator.bleachcraft.client.menu.MenuTextures.draw(graphics, down, Math.round(MenuChrome.ribbonX(m, downY) + inset + 8 * t2),
					Math.round(downY), t2, 0xFF2B52F0);
		}
	}

	/**
	 * The mod settings buttons right of the title, after a thin divider: an icon and the mod's
	 * name each, with a chip behind the hovered one. Records each button's box for input.
	 */
	private void drawModSlot(GuiGraphicsExtractor graphics, MenuMetrics m, int titleRight, float alpha, float mx, float my) {
		// Nothing is drawn, and no box is updated, with no buttons or while the masthead is
		// invisible.
		if (modButtons.isEmpty() || alpha <= 0f) return;
		int t1 = m.t1();
		int t2 = m.t2();
		// Sits on the masthead's line near the top of the screen.
		int top = Math.round(0.032f * m.height());
		float centreY = top + 16 * t1 / 2f;

		// A thin divider, then one button per mod.
		int x = titleRight + 8 * t2;
		// A thin divider one t2 wide, 12 * t2 tall, centred on the title line.
		graphics.fill(x, Math.round(centreY - 6 * t2), x + t2, Math.round(centreY + 6 * t2), MenuPaint.fade(0x59B7BEC9, alpha));
		x += t2 + 8 * t2;
		net.mcreator.bleachcraft.client.menu.MenuTextures.Tex glyph = frame.icon("horizons", net.mcreator.bleachcraft.client.menu.MenuIcons.HORIZONS);
		for (ModButton button : modButtons) {
			int labelW = MenuType.width(font, button.name(), t2, 1f);
			int w = 4 * t2 + glyph.width() * t2 + 3 * t2 + labelW + 4 * t2;
			int h = 16 * t2 + 4 * t2;
			int y = Math.round(centreY - h / 2f);
			// Written into the record's array in place, so mouseClicked sees this frame's box.
			button.box()[0] = x;
			button.box()[1] = y;
			button.box()[2] = x + w;
			button.box()[3] = y + h;
			// Hover is tested against the box just computed.
			boolean hot = within(button.box(), mx, my);
			if (hot) {
				// The same chip the active tab gets.
				net.mcreator.bleachcraft.client.menu.MenuTextures.Tex chip = frame.textures.get(
						"mod_chip_" + button.name(), (w / t2) + "x" + (h / t2),
						() -> MenuChrome.paintChip(Math.max(1, w / t2), Math.max(1, h / t2)));
				net.mcreator.bleachcraft.client.menu.MenuTextures.draw(graphics, chip, x, y, t2, MenuPaint.white(alpha));
			}
			int colour = MenuPaint.fade(hot ? 0xFF0A0C11 : 0xFFB7BEC9, alpha);
			net.mcreator.bleachcraft.client.menu.MenuTextures.draw(graphics, glyph, x + 4 * t2, Math.round(centreY - glyph.height() * t2 / 2f), t2, colour);
			MenuType.draw(graphics, font, button.name(), x + 4 * t2 + glyph.width() * t2 + 3 * t2, Math.round(centreY - 8 * t2), t2, 1f, colour);
			// Buttons are set side by side with a 4 * t2 gap.
			x += w + 4 * t2;
		}
	}

	private void drawTabBar(GuiGraphicsExtractor graphics, MenuMetrics m, float alpha) {
		// Skipped while hidden; tabBoxes and tabBarBox then keep the previous frame's values.
		if (alpha <= 0f) return;
		int t1 = m.t1();
		int t2 = m.t2();
		float tabY = TAB_Y * m.height();
		float left = MenuChrome.ribbonX(m, tabY) + 5.5f * t1;
		float right = TABS_RIGHT * m.width();
		// Opacity scaled to 0..255 for the key caps.
		int a = Math.round(alpha * 255);
		String q = Component.translatable("key.bleachcraft.menu.q").getString();
		String e = Component.translatable("key.bleachcraft.menu.e").getString();
		int qW = MenuFrame.capWidth(font, m, q, null);
		int eW = MenuFrame.capWidth(font, m, e, null);
		MenuChrome.keyCap(graphics, font, q, null, left, tabY, m, a);
		MenuChrome.keyCap(graphics, font, e, null, right - eW, tabY, m, a);

		// The box runs 12 * t2 above and below the bar's line and covers both caps, so the wheel
		// works over them too.
		tabBarBox = new int[]{
				Math.round(left), Math.round(tabY - 12 * t2),
				Math.round(right), Math.round(tabY + 12 * t2)
		};
		// The tabs scroll in the space between the two key caps.
		int windowLeft = Math.round(left + qW + 6 * t2);
		int windowRight = Math.round(right - eW - 6 * t2);
		int windowW = windowRight - windowLeft;

		// The strip scrolls to keep the active tab in view; the scissor keeps partly visible
		// tabs off the key caps.
		int[] starts = new int[tabs.size()];
		int[] widths = new int[tabs.size()];
		int cursor = 12 * t2;
		// Tab offsets from a 12 * t2 lead-in, each tab its label plus 8 * t2 on each side and a 4
		// * t2 gap.
		for (int index = 0; index < tabs.size(); index++) {
			starts[index] = cursor;
			widths[index] = 8 * t2 + MenuType.width(font, tabLabel(tabs.get(index).id()).getString(), t2, 1f) + 8 * t2;
			cursor += widths[index] + 4 * t2;
		}
		// Total strip width: the last gap removed, a trailing 12 * t2 added.
		int contentW = cursor - 4 * t2 + 12 * t2;
		float centre = starts[tab] + widths[tab] / 2f;
		// Puts the active tab's centre in the window's middle, clamped to [0, contentW - windowW]
		// and snapped to t2. When everything fits, the upper bound is negative and max makes the
		// shift 0.
		int shift = Math.round(Math.max(0, Math.min(contentW - windowW, centre - windowW / 2f)) / t2) * t2;
		int tabH = 24 * t2;
		int tabTop = Math.round(tabY - tabH / 2f);
		tabBoxes.clear();
		// The scissor clips tabs that are partly in view so they never draw over the key caps.
		graphics.enableScissor(windowLeft, tabTop - t2, windowRight, tabTop + tabH + t2);
		try {
			for (int index = 0; index < tabs.size(); index++) {
				int x = windowLeft + starts[index] - shift;
				int w = widths[index];
				boolean isSelected = index == tab;
				// Tabs outside the window get an empty box and are not drawn.
				boolean visible = x + w > windowLeft && x < windowRight;
				// Visible boxes are clipped to the window, so a click on a cap never reaches a
				// half-hidden tab.
				tabBoxes.add(visible ? new int[]{
						Math.max(x, windowLeft), tabTop, Math.min(x + w, windowRight), tabTop + tabH
				} : new int[]{0, 0, 0, 0});
				if (!visible) continue;
				// Fade a tab by how much of it is inside the window.
				float shown = Math.min(x + w, windowRight) - Math.max(x, windowLeft);
				// The 1.2 factor gives full strength to any tab at least about 83% inside the
				// window.
				float fade = alpha * MenuPaint.heldStep(MenuPaint.clamp01(shown / w * 1.2f), 3);
				if (fade <= 0f) continue;
				if (isSelected) {
					// The chip behind the active tab, baked once per size.
					net.mcreator.bleachcraft.client.menu.MenuTextures.Tex chip = frame.textures.get(
							"tab_chip_" + index, (w / t2) + "x" + (tabH / t2),
							() -> MenuChrome.paintChip(Math.max(1, w / t2), Math.max(1, tabH / t2)));
					net.mcreator.bleachcraft.client.menu.MenuTextures.draw(graphics, chip, x, tabTop, t2, MenuPaint.white(alpha));
				}
				// Tabs whose page is only a link to another screen draw in a dimmer colour.
				boolean deferred = java.util.List.of("video", "language", "telemetry").contains(tabs.get(index).id());
				int colour = isSelected ? 0xFF0A0C11 : (deferred ? 0xFF8B93A0 : 0xFFB7BEC9);
				MenuType.draw(graphics, font, tabLabel(tabs.get(index).id()).getString(), x + 8 * t2, tabTop + 4 * t2, t2, 1f, MenuPaint.fade(colour, fade));
				if (isSelected) {
					// A chevron under the active tab, just below the rule.
					net.mcreator.bleachcraft.client.menu.MenuTextures.Tex chevron = frame.icon("chevron_down", net.mcreator.bleachcraft.client.menu.MenuIcons.CHEVRON_DOWN);
					net.mcreator.bleachcraft.client.menu.MenuTextures.draw(graphics, chevron,
							Math.round(x + w / 2f - chevron.width() * t2 / 2f),
							Math.round(TAB_RULE_Y * m.height() + t2), t2,
							MenuPaint.fade(0xFF2B52F0, alpha));
				}
			}
		} finally {
			// Disabled in finally so the clip cannot leak into later drawing.
			graphics.disableScissor();
		}

		float ruleY = TAB_RULE_Y * m.height();
		// The rule starts at the ribbon's slant at its own height and runs to the tab bar's right
		// edge.
		frame.drawRule(graphics, m, "tab_rule", MenuChrome.ribbonX(m, ruleY) + 4.5f * t1, right, ruleY,
				0.55f, alpha);
	}

	@Override
	public void removed() {
		// Closes the frame and saves the options again, which also covers closes that never went
		// through leave().
		frame.close();
		options.save();
	}
}
