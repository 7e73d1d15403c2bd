package net.mcreator.bleachcraft.client.menu;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.LevelLoadTracker;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Tracks which loading screen the player is on and why, names what is being
 * loaded, and swaps Vanilla's terrain wait for the mod's own screen.
 */
final class BleachLoading {
	/** Which loading screen the player is on, and why. */
	enum Mode {SINGLEPLAYER, CREATED, MULTIPLAYER, TRAVEL, SAVING}

	/** Title keys of Vanilla's world-opening message screens. */
	private static final Set<String> WORLD_MESSAGES = Set.of("selectWorld.data_read",
		"selectWorld.resource_load", "createWorld.preparing");

	/**
	 * Title key of the message screen shown while a new world is being created.
	 */
	private static final String CREATING = "createWorld.preparing";

	/** The title key of Vanilla's saving screen. */
	private static final String SAVING = "menu.savingLevel";

	/** After this long a join no longer counts as in progress. */
	private static final long JOIN_TIMEOUT_NANOS = 180_000_000_000L;

	/** The kind of join in progress; null: none. */
	private static Mode joining;

	/** When the join started (nanoTime). */
	private static long joiningAt;

	/** The world we asked for, while its server is not up yet. */
	private static String expectedWorld;

	/** The singleplayer world that was last opened; cleared by a multiplayer join. */
	private static String currentWorld;

	/** The step Vanilla last reported while the player is loading a save. */
	private static Component lastStage;

	/// Cached reflective handles on Vanilla's private fields.
	private static Field trackerField;
	/**
	 * Read together with trackerField, which stands as the guard that both have been looked up.
	 */
	private static Field reasonField;
	private static Field statusField;

	private BleachLoading() {}

	/** The name of the world about to be opened, until its server can tell. */
	static void expectWorld(String name) {
		expectedWorld = name;
	}

	/** A join of the given kind starts now. */
	static void beginJoin(Mode mode) {
		joining = mode;
		joiningAt = System.nanoTime();
	}

	/**
	 * The load hands back to the menu: nothing completed, so nothing to remember.
	 * Only a world being opened is forgotten; other joins are left as they are.
	 */
	static void cancelJoin() {
		if (joining == Mode.SINGLEPLAYER || joining == Mode.CREATED) {
			joining = null;
			expectedWorld = null;
		}
	}

	/** The world is up. */
	static void finish() {
		// Records the world's name while the integrated server is up, so a later saving screen can
		// show it.
		if (joining == Mode.SINGLEPLAYER || joining == Mode.CREATED) currentWorld = name(joining);
		else if (joining == Mode.MULTIPLAYER) currentWorld = null;
		joining = null;
		expectedWorld = null;
		lastStage = null;
	}

	/** Vanilla announced the next step of a save load. */
	static void stage(Component stage) {
		lastStage = stage;
	}

	/** The load bar's caption while a save is opening; null: not one of ours. */
	static Component progressStage() {
		// Is only non-null while opening a save that started under 180 s ago and before any level
		// exists.
		boolean opening = (joining == Mode.SINGLEPLAYER || joining == Mode.CREATED)
			&& System.nanoTime() - joiningAt < JOIN_TIMEOUT_NANOS
			&& Minecraft.getInstance().level == null;
		if (!opening) return null;
		// Before Vanilla reports any step, the generic resource-loading caption stands in.
		return lastStage != null ? lastStage : Component.translatable("selectWorld.resource_load");
	}

	/** The open-the-world mode that is (still, or next) ours. */
	static Mode openingMode() {
		// Anything that is not CREATED, including no join at all, counts as an ordinary
		// singleplayer open.
		return joining == Mode.CREATED ? Mode.CREATED : Mode.SINGLEPLAYER;
	}

	/** Whether the screen is Vanilla's own saving screen. */
	static boolean isSaving(Screen screen) {
		// The exact class is required, so subclasses of the message screen do not count.
		return screen.getClass() == GenericMessageScreen.class
			&& screen.getTitle().getContents() instanceof TranslatableContents contents
			&& SAVING.equals(contents.getKey());
	}

	/** Whether a mode is one of the two ways of opening a world. */
	static boolean isOpening(Mode mode) {
		return mode == Mode.SINGLEPLAYER || mode == Mode.CREATED;
	}

	/**
	 * What the wait for terrain is: the join in progress, an opening world
	 * when nothing is loaded, or a trip with a world already loaded.
	 */
	static Mode modeForTerrain() {
		if (joining != null && System.nanoTime() - joiningAt < JOIN_TIMEOUT_NANOS) return joining;
		return Minecraft.getInstance().level == null ? Mode.SINGLEPLAYER : Mode.TRAVEL;
	}

	/** The title key of a Vanilla world-opening message screen, or null for any other screen. */
	static String worldMessageKey(Screen screen) {
		if (screen instanceof GenericMessageScreen
			&& screen.getClass() == GenericMessageScreen.class
			&& screen.getTitle().getContents() instanceof TranslatableContents contents
			&& WORLD_MESSAGES.contains(contents.getKey())) return contents.getKey();
		return null;
	}

	/** Whether this step is about creating the world rather than loading it. */
	static boolean isCreating(String key) {
		return CREATING.equals(key);
	}

	/** The loading screen's eyebrow, depending on why the player sits here. */
	static Component eyebrow(Mode mode) {
		return switch (mode) {
			case SINGLEPLAYER, CREATED -> Component.translatable("bleachcraft.loading.singleplayer");
			case MULTIPLAYER -> Component.translatable("bleachcraft.loading.multiplayer");
			case TRAVEL -> Component.translatable("bleachcraft.loading.travel");
			case SAVING -> Component.translatable("bleachcraft.loading.saving");
		};
	}

	/** The name under the eyebrow: the server, the world, or the dimension being entered. */
	static String name(Mode mode) {
		Minecraft minecraft = Minecraft.getInstance();
		return switch (mode) {
			case MULTIPLAYER -> {
				ServerData server = minecraft.getCurrentServer();
				yield server == null ? "" : server.name;
			}
			case TRAVEL -> minecraft.level == null ? "" : dimensionName(minecraft.level.dimension());
			// A save writes the world that was last opened.
			case SAVING -> currentWorld == null ? "" : currentWorld;
			default -> {
				// The integrated server knows the world's name; before it is up,
				// the world that was asked for is the best guess there is.
				IntegratedServer server = minecraft.getSingleplayerServer();
				yield server != null ? server.getWorldData().getLevelName()
					: expectedWorld == null ? "" : expectedWorld;
			}
		};
	}

	/** A readable name for a dimension, translated where we know it and de-snaked where we don't. */
	static String dimensionName(ResourceKey<Level> dimension) {
		String key = "bleachcraft.dimension." + dimension.identifier().getNamespace()
			+ "." + dimension.identifier().getPath();
		Component named = Component.translatable(key);
		String text = named.getString();
		// Translatable text equal to its key means that no translation exists; only then is the
		// path title-cased.
		if (!text.equals(key)) return text;
		StringBuilder out = new StringBuilder();
		// E.g. a path "deep_caves/inner" gives "Deep Caves Inner".
		for (String word : dimension.identifier().getPath().split("[_/]")) {
			if (word.isEmpty()) continue;
			out.append(out.isEmpty() ? "" : " ").append(word.substring(0, 1).toUpperCase(Locale.ROOT))
				.append(word.substring(1));
		}
		return out.toString();
	}

	private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/**
	 * Our screen in place of Vanilla's terrain wait, built from its tracker
	 * and reason; Vanilla's screen stays when those cannot be read.
	 */
	static Screen replaceTerrainWait(LevelLoadingScreen vanilla) {
		try {
			if (trackerField == null) {
				trackerField = field(LevelLoadingScreen.class, "loadTracker");
				reasonField = field(LevelLoadingScreen.class, "reason");
			}
			return new BleachLoadingScreen((LevelLoadTracker) trackerField.get(vanilla),
				(LevelLoadingScreen.Reason) reasonField.get(vanilla), modeForTerrain());
		} catch (ReflectiveOperationException | RuntimeException exception) {
			BleachcraftMod.LOGGER.warn("Keeping vanilla's loading screen.", exception);
			return vanilla;
		}
	}

	/** The connect screen's current status line. */
	static Component connectStatus(ConnectScreen screen) {
		try {
			if (statusField == null) statusField = field(ConnectScreen.class, "status");
			return (Component) statusField.get(screen);
		} catch (ReflectiveOperationException | RuntimeException exception) {
			// On any reflection failure, a generic caption stands in for the status.
			return Component.translatable("connect.connecting");
		}
	}
}
