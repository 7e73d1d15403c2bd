package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix3x2fStack;

/**
 * The realm announcement: a card shown on arrival in a dimension and again once the
 * player settles into a new biome. Centred near the top of the screen, it carries the
 * realm and biome name, a realm sigil and a telemetry band.
 *
 * <p>The vignette, the sigil and the band are painted procedurally. The sigil and the
 * band are painted into a {@link MenuLiveTexture} and uploaded, so they are only
 * repainted at a capped rate: {@link #REPAINT} while the card moves and
 * {@link #HOLD_REPAINT} for a held generative seal.
 */
public final class BleachAreaTitle {
	private static final Identifier LAYER_ID = Identifier.fromNamespaceAndPath("bleachcraft", "area_title");
	/** Headline centre line, as a fraction of the viewport height. */
	private static final float TITLE_Y = 0.100f;
	/** The title's texel size per pixel of viewport height. */
	private static final float TITLE_PER_LINE = 34f / 28800f;
	/** The microglyph texel, for the timestamp strip only. */
	private static final float MICRO_PER_LINE = 4f / 4320f;
	/** Pixel-font cell, in texels. */
	private static final int CELL = 16;
	/** Faction sigil height on screen, as a fraction of the viewport. */
	private static final float ICON_HEIGHT = 0.1275f;
	/** The timestamp band's top edge, in micro-texels below the headline's bottom. */
	private static final int BAND_GAP = 3;
	/** Band width as a fraction of the viewport. */
	private static final float BAND_LENGTH = 0.20f;
	/** Band texture height in micro-texels. */
	private static final int BAND_ROWS = 8;
	/** Vignette padding beyond the title box, in title texels. */
	private static final int SHADE_PAD_X = 22;
	private static final int SHADE_PAD_Y = 9;
	private static final float SIDE = 0.040f;
	/** Sigil peak alpha, the lift toward white of its lines, and the darkening of its glow ink. */
	private static final float SIGIL_ALPHA = 0.74f;
	private static final float SIGIL_LIFT = 0.20f;
	private static final float SIGIL_INK = 0.38f;
	/** Alpha levels the sigil is dithered to. */
	private static final int SIGIL_LEVELS = 6;
	/** Solid fill alpha inside a draw-on face. */
	private static final double MARK_BODY = 0.34;
	/** Repaint cadence, and the held card's (both are CPU and upload work - see the class doc). */
	private static final float REPAINT = 1f / 30f;
	private static final float HOLD_REPAINT = 0.125f;

	// Animation phases, in seconds from the card's start.

	/** Sigil draw-on window. */
	private static final float SIGIL_FROM = 0f, SIGIL_TO = 1.100f;
	/** Where the generative seal settles, and its slow drift thereafter (rad/s). */
	private static final float SPIN_TO = 1.400f;
	private static final float DRIFT_HEXAGRAM = -0.09f;
	/** Title reveal: letters stagger across this span, each scrambling before it locks on. */
	private static final float TITLE_FROM = 0.300f, TITLE_TO = 1.000f;
	/** A letter's time scrambling before it locks on. */
	private static final float SCRAMBLE = 0.160f;
	/** Telemetry band sweep. */
	private static final float BAND_FROM = 0.550f, BAND_TO = 1.500f;
	// Beats, in seconds.
	private static final float ARRIVE = 1.600f, HOLD = 3.500f, LEAVE = 0.700f;
	/** Steps of the reduced-motion fade. */
	private static final int STEPS = 3;
	private static final float STEP_TIME = 0.36f;

	// Sigil phases, as fractions of the sigil's draw-on: a mark draws its edge, then
	// fills; the gate draws its hexagram, ring and torii in overlapping windows.
	/** Mark: edge draw-on. */
	private static final float[] MARK_EDGE = { 0f, 0.700f };
	/** Mark: solid fill. */
	private static final float[] MARK_FILL = { 0.400f, 1.000f };
	/** {@link Emblem#GATE}: seal draw-on. */
	private static final float[] GATE_HEXAGRAM = { 0f, 0.600f };
	/** {@link Emblem#GATE}: seal band. */
	private static final float[] GATE_RING = { 0.200f, 0.700f };
	/** {@link Emblem#GATE}: torii draw-on. */
	private static final float[] GATE_GATE = { 0.400f, 1.000f };

	/** Glyphs a title letter flickers through before it locks on. */
	private static final String SCRAMBLE_GLYPHS = "#%&*+=/<>0123456789ABCDEFKXZ";

	/** How often the player is sampled for biome changes, in ticks. */
	private static final int SAMPLE_TICKS = 10;
	/** How long a new biome must hold before it is announced, in ticks. */
	private static final int SETTLE_TICKS = 60;
	/** Unblocked ticks after a world/dimension change before the arrival card plays, so
	 *  the announcement waits for loading screens to clear. */
	private static final int ARRIVAL_TICKS = 10;
	/** Minimum gap between BIOME cards, in ticks (30s). The arrival card ignores this. */
	private static final long BIOME_COOLDOWN_TICKS = 600;
	/** A recently-shown biome won't announce again within this window, in ticks (5 min). */
	private static final long RECENT_TICKS = 6000;
	/** Biomes remembered as "recently shown", most recent first. */
	private static final int REMEMBERED = 4;

	private static final int SILVER = 0xB7BEC9;
	private static final int WHITE = 0xEEF1F5;
	private static final int SHADOW = 0x06070C;
	/** The vignette's dither palette. */
	private static final int[] SHADE = { 6, 7, 12, 255 };
	/** The title's drop shadow. */
	private static final int TITLE_DROP = 0x8C000000;

	/** 3x5 micro-glyphs for the telemetry band, rows top to bottom. */
	private static final Map<Character, String> MICRO = Map.ofEntries(
			Map.entry('A', "010101111101101"), Map.entry('B', "110101110101110"), Map.entry('C', "011100100100011"),
			Map.entry('D', "110101101101110"), Map.entry('E', "111100110100111"), Map.entry('F', "111100110100100"),
			Map.entry('G', "011100101101011"), Map.entry('H', "101101111101101"), Map.entry('I', "111010010010111"),
			Map.entry('J', "001001001101010"), Map.entry('K', "101101110101101"), Map.entry('L', "100100100100111"),
			Map.entry('M', "101111111101101"), Map.entry('N', "110101101101101"), Map.entry('O', "010101101101010"),
			Map.entry('P', "110101110100100"), Map.entry('Q', "010101101110011"), Map.entry('R', "110101110101101"),
			Map.entry('S', "011100010001110"), Map.entry('T', "111010010010010"), Map.entry('U', "101101101101111"),
			Map.entry('V', "101101101101010"), Map.entry('W', "101101111111101"), Map.entry('X', "101101010101101"),
			Map.entry('Y', "101101010010010"), Map.entry('Z', "111001010100111"),
			Map.entry('0', "111101101101111"), Map.entry('1', "010110010010111"), Map.entry('2', "110001010100111"),
			Map.entry('3', "110001010001110"), Map.entry('4', "101101111001001"), Map.entry('5', "111100110001110"),
			Map.entry('6', "011100111101111"), Map.entry('7', "111001010010010"), Map.entry('8', "111101111101111"),
			Map.entry('9', "111101111001110"),
			Map.entry(' ', "000000000000000"), Map.entry('.', "000000000000010"), Map.entry(',', "000000000010100"),
			Map.entry(':', "000010000010000"), Map.entry('/', "001001010100100"), Map.entry('\\', "100100010001001"),
			Map.entry('_', "000000000000111"), Map.entry('-', "000000111000000"), Map.entry('+', "000010111010000"),
			Map.entry('=', "000111000111000"), Map.entry('>', "100010001010100"), Map.entry('<', "001010100010001"),
			Map.entry('#', "101111101111101"), Map.entry('[', "110100100100110"), Map.entry(']', "011001001001011"),
			Map.entry('|', "010010010010010"), Map.entry('*', "000101010101000"), Map.entry('?', "110001010000010"),
			Map.entry('!', "010010010000010"), Map.entry('\'', "010010000000000"),
			Map.entry('(', "010100100100010"), Map.entry(')', "010001001001010"), Map.entry('%', "101001010100101"),
			Map.entry('~', "000011110000000"), Map.entry('@', "111111111111111"));
	/** Advance per character, in micro-texels. */
	private static final int MICRO_ADVANCE = 4;
	/** Filler glyphs for the band's noise runs and scrambles. */
	private static final String MICRO_NOISE = "0123456789ABCDEF#+=/<>:_-*%";

	/** One realm: its card name, the band's descriptor, whether the band shows
	 *  coordinates, its sigil, and whether its biome and dimension stay hidden. */
	private record Realm(String name, String descriptor, boolean coords, Emblem emblem, boolean hidden) {
		Realm(String name, String descriptor, boolean coords, Emblem emblem) {
			this(name, descriptor, coords, emblem, false);
		}
	}

	private static final Map<String, Realm> REALMS = Map.of(
			"bleachcraft:tutorial_island", new Realm("Unknown Location", "Unknown Realm", false, Emblem.BUTTERFLY, true),
			"minecraft:overworld", new Realm("Overworld", "Human World", true, Emblem.HUMAN),
			"minecraft:the_nether", new Realm("Nether", "Underworld", true, Emblem.NETHER),
			"minecraft:the_end", new Realm("The End", "Outer Void", true, Emblem.END),
			"bleachcraft:soul_society", new Realm("Soul Society", "Spirit World", true, Emblem.GOTEI),
			"bleachcraft:hueco_mundo", new Realm("Hueco Mundo", "Hollow World", true, Emblem.HOLLOW),
			"bleachcraft:silbern", new Realm("Silbern", "Shadow Realm", true, Emblem.WANDENREICH),
			"bleachcraft:dangai", new Realm("Dangai", "Precipice World", false, Emblem.DANGAI),
			"bleachcraft:inner_world", new Realm("Inner World", "Soul Realm", true, Emblem.INNER_WORLD));

	private enum Emblem {
		/** The generative seal with a torii at its centre. */
		GATE(null),
		/** The butterfly silhouette, drawn from {@link CharacterStageArt}. */
		BUTTERFLY(null),
		/** Shinigami - the Gotei 13. */
		GOTEI("shinigami_soulsociety"),
		/** Wandenreich - the Quincy mark. */
		WANDENREICH("quincy_silbern"),
		/** Hollow. */
		HOLLOW("hollow_huecomundo"),
		/** Human world (a.k.a. Overworld) */
		HUMAN("human_overworld"),
		DANGAI("area_dangai"),
		/** Inner World. */
		INNER_WORLD("area_inner_world"),
		/** Nether. */
		NETHER("area_nether"),
		// End.
		END("area_end");

		/** Faction texture name under {@code textures/gui/faction/}, or null for a drawn emblem. */
		final String mark;

		Emblem(String mark) {
			this.mark = mark;
		}
	}

	private record Card(String title, String biomeId, String dimensionId, Realm realm, int x, int y, int z, int reiatsu) {
	}

	// --- the card queue (one deep: the newest trigger wins the slot) ---------------------

	private static Card card;
	private static Card next;
	/** {@link System#nanoTime} when {@link #card} began. */
	private static long cardStart;
	/** Seconds into {@link #card} at which it starts dissolving, or NaN. A new request that
	 *  arrives mid-hold dissolves the current card now instead of waiting out its hold. */
	private static float cutAt = Float.NaN;

	// --- trigger state -------------------------------------------------------------------

	private static ResourceKey<Level> dimension;
	private static boolean arrivalPending;
	private static int arrivalTicks;
	private static int sampleCountdown;
	private static ResourceKey<Biome> candidate;
	private static int candidateTicks;
	private static ResourceKey<Biome> announced;
	/** Client ticks elapsed in a world, for the biome cooldown and the recently-shown window. */
	private static long ticks;
	/** Tick of the last biome card, for the global cooldown. */
	private static long lastBiomeCard = Long.MIN_VALUE / 2;

	private record Recent(ResourceKey<Biome> biome, long tick) {
	}

	/** Biomes shown recently, most recent first. */
	private static final ArrayDeque<Recent> RECENT = new ArrayDeque<>();

	private static final MenuTextures TEXTURES = new MenuTextures("area_title");
	private static final MenuLiveTexture SIGIL = new MenuLiveTexture("area_title_sigil");
	private static final MenuLiveTexture BAND = new MenuLiveTexture("area_title_band");
	/** The cached layout; rebuilt when the metrics or the card change. */
	private static Layout layout;
	private static long sigilPainted, bandPainted;
	private static int[] sigilPixels;
	private static float[] sigilNoise;
	/** Along-segment parameter of the last {@link #segment} call, for the draw-on test. */
	private static double segmentAlong;

	private BleachAreaTitle() {
	}

	public static void register(IEventBus modBus) {
		modBus.addListener(BleachAreaTitle::onRegisterGuiLayers);
		NeoForge.EVENT_BUS.addListener(BleachAreaTitle::onClientTick);
		NeoForge.EVENT_BUS.addListener(BleachAreaTitle::onScreenRender);
		NeoForge.EVENT_BUS.addListener(BleachAreaTitle::onLoggingOut);
	}

	private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
		// Below the hotbar, so the hotbar draws over the card.
		event.registerBelow(VanillaGuiLayers.HOTBAR, LAYER_ID, BleachAreaTitle::extract);
	}

	private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
		reset();
	}

	private static void reset() {
		card = null;
		next = null;
		cutAt = Float.NaN;
		dimension = null;
		arrivalPending = false;
		candidate = null;
		announced = null;
		// Must match the field's initial value, so the first biome card after a logout is not held
		// back by the cooldown.
		lastBiomeCard = Long.MIN_VALUE / 2;
		RECENT.clear();
		layout = null;
	}

	// --- the trigger ---------------------------------------------------------------------

	private static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		if (mc.level == null || player == null) {
			if (dimension != null)
				reset();
			return;
		}
		ticks++;
		advance(); // pull the next card in promptly, even inside a menu
		ResourceKey<Level> d = mc.level.dimension();
		if (!d.equals(dimension)) {
			// A world load / dimension change: arm the arrival card, which waits until
			// the player has been unblocked for a moment.
			dimension = d;
			arrivalPending = true;
			arrivalTicks = 0;
			candidate = null;
			candidateTicks = 0;
		}
		// Never fire under a menu, an overlay, a hidden HUD, death, sleep or spectating.
		boolean blocked = blocked(mc, player);
		ResourceKey<Biome> biome = biomeAt(mc, player.blockPosition());
		if (arrivalPending) {
			// No biome cards while the arrival is pending; the arrival card fires once
			// the player has been unblocked for ARRIVAL_TICKS in a row.
			arrivalTicks = blocked ? 0 : arrivalTicks + 1;
			// A null biome keeps the arrival pending even after the unblocked wait, until the
			// player's position resolves to a biome.
			if (arrivalTicks >= ARRIVAL_TICKS && biome != null) {
				arrivalPending = false;
				announced = biome;
				remember(biome);
				show(make(player, d, biome));
			}
			return;
		}
		// The countdown starts at zero, so the first sample after an arrival happens on the next
		// tick.
		if (--sampleCountdown > 0)
			return;
		sampleCountdown = SAMPLE_TICKS;
		if (biome == null)
			return;
		// A biome must stay the sampled one for SETTLE_TICKS before it counts.
		if (biome.equals(candidate))
			candidateTicks += SAMPLE_TICKS;
		else {
			candidate = biome;
			candidateTicks = 0;
		}
		if (!biome.equals(announced) && candidateTicks >= SETTLE_TICKS && !blocked
				&& ticks - lastBiomeCard >= BIOME_COOLDOWN_TICKS) {
			announced = biome;
			// announced is set before the recent check. A suppressed biome then counts as current
			// and will not be retried every sample while the player stays in it.
			if (recentlyShown(biome))
				return; // already introduced this biome recently - stay quiet
			remember(biome);
			lastBiomeCard = ticks;
			show(make(player, d, biome));
		}
	}

	/** Screens under which a card may show: none, chat and the pause menu. */
	static boolean shownOver(Screen screen) {
		return screen == null || screen instanceof ChatScreen || screen instanceof PauseScreen;
	}

	private static boolean blocked(Minecraft mc, LocalPlayer player) {
		return !shownOver(mc.gui.screen()) || mc.gui.overlay() != null || mc.gui.hud.isHidden()
				|| player.isDeadOrDying() || player.isSleeping() || player.isSpectator();
	}

	private static ResourceKey<Biome> biomeAt(Minecraft mc, BlockPos pos) {
		return mc.level.getBiome(pos).unwrapKey().orElse(null);
	}

	private static boolean recentlyShown(ResourceKey<Biome> biome) {
		for (Recent recent : RECENT) {
			if (recent.biome().equals(biome) && ticks - recent.tick() < RECENT_TICKS)
				return true;
		}
		return false;
	}

	private static void remember(ResourceKey<Biome> biome) {
		RECENT.removeIf(recent -> recent.biome().equals(biome));
		RECENT.addFirst(new Recent(biome, ticks));
		while (RECENT.size() > REMEMBERED)
			RECENT.removeLast();
	}

	private static Card make(LocalPlayer player, ResourceKey<Level> level, ResourceKey<Biome> biome) {
		String dim = level.identifier().toString();
		// An unlisted dimension falls back to the generative seal, its title-cased path as the
		// name, and coordinates shown.
		Realm realm = REALMS.getOrDefault(dim, new Realm(titleCase(level.identifier().getPath()), "Unknown Realm", true, Emblem.GATE));
		BlockPos pos = player.blockPosition();
		int reiatsu = AppearanceVariables.get(player).getReiatsuVisualProfile().primaryColor().rgb() & 0xFFFFFF;
		if (realm.hidden()) {
			// A hidden realm shows only its name; the band shows "???" for biome and dimension.
			return new Card(realm.name(), "???", "???", realm, pos.getX(), pos.getY(), pos.getZ(), reiatsu);
		}
		// Card carries identifiers only, and its title is composed once here. Later language
		// changes do not retitle a card that is showing.
		return new Card(compose(realm, biomeName(biome.identifier())), biome.identifier().toString(), dim, realm, pos.getX(), pos.getY(), pos.getZ(), reiatsu);
	}

	/** "Realm: Biome", or just the realm when it is hidden or the biome repeats its name. */
	private static String compose(Realm realm, String biomeName) {
		// The comparison ignores case, so a biome named like its realm gives just one name, for
		// example "Nether" rather than "Nether: Nether".
		return realm.hidden() || biomeName.equalsIgnoreCase(realm.name()) ? realm.name() : realm.name() + ": " + biomeName;
	}

	/** The card title for a known dimension id and a biome name. */
	static String title(String dimensionId, String biomeName) {
		// Throws for an unknown dimension id, because REALMS.get returns null and compose reads
		// the realm.
		return compose(REALMS.get(dimensionId), biomeName);
	}

	static String biomeName(Identifier id) {
		// The translation if it exists, otherwise the title-cased last path segment -
		// never a raw translation key.
		Language language = Language.getInstance();
		// The slash-to-dot key is tried first, then the raw path.
		for (String key : new String[] { "biome." + id.getNamespace() + "." + id.getPath().replace('/', '.'),
				"biome." + id.getNamespace() + "." + id.getPath() }) {
			if (language.has(key))
				return Component.translatable(key).getString();
		}
		String path = id.getPath();
		return titleCase(path.substring(path.lastIndexOf('/') + 1));
	}

	static String titleCase(String path) {
		StringBuilder out = new StringBuilder();
		for (String word : path.split("[_/]+")) {
			if (word.isEmpty())
				continue;
			if (!out.isEmpty())
				out.append(' ');
			out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
		}
		return out.toString();
	}

	/** Queue a card; if one is showing, dissolve it sooner rather than interrupt. */
	private static void show(Card made) {
		if (card == null) {
			start(made);
			return;
		}
		next = made;
		float t = (System.nanoTime() - cardStart) / 1e9f;
		// A cut already set at or before now is left alone, so repeated triggers cannot push the
		// departure later.
		if (Float.isNaN(cutAt) || t < cutAt)
			cutAt = Math.min(t, leaveAt(false)); // never delay a card already departing
	}

	private static void start(Card made) {
		card = made;
		cardStart = System.nanoTime();
		cutAt = Float.NaN;
		layout = null;
	}

	/** Promote the queued card once the current one has finished leaving. */
	private static void advance() {
		if (card == null)
			return;
		boolean reduce = MenuGround.still();
		float t = (System.nanoTime() - cardStart) / 1e9f;
		// The card is finished only after its dissolve ends. That is leaveAt plus LEAVE, or plus
		// one STEP_TIME under reduced motion, so the queued card never overlaps it.
		if (t > leaveAt(reduce) + (reduce ? STEP_TIME : LEAVE)) {
			Card waiting = next;
			next = null;
			card = null;
			layout = null;
			if (waiting != null)
				start(waiting);
		}
	}

	/** When the card begins dissolving, in seconds since {@link #cardStart}. */
	private static float leaveAt(boolean reduce) {
		float scheduled = (reduce ? STEP_TIME : ARRIVE) + HOLD;
		// NaN means no cut has been requested, so the card leaves on its own schedule. For
		// example, arriving at 1.6 s plus a 3.5 s hold starts the dissolve at 5.1 s.
		return Float.isNaN(cutAt) ? scheduled : Math.min(cutAt, scheduled);
	}

	// --- rendering -----------------------------------------------------------------------

	private record Layout(String key, float ts, int ps, int tm, float[] charX, int titleLeft, int titleTop, int titleW,
			int titleH, int radius, int cols, int sigilLeft, int sigilTop, int bandCols, int bandLeft, int bandTop,
			String bandText, Mark mark) {
	}

	/** The HUD layer: draws only when no screen is open; screens get {@link #onScreenRender}. */
	private static void extract(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		if (Minecraft.getInstance().gui.screen() == null)
			render(graphics);
	}

	/** The same card over chat and the pause menu. */
	private static void onScreenRender(ScreenEvent.Render.Post event) {
		Screen screen = event.getScreen();
		if (screen == null || !shownOver(screen))
			return;
		render(event.getGuiGraphics());
	}

	private static void render(GuiGraphicsExtractor graphics) {
		advance(); // a dissolve the screen swallowed still promotes the card on time
		Minecraft mc = Minecraft.getInstance();
		if (card == null || mc.player == null || mc.gui.hud.isHidden())
			return;
		MenuMetrics m = MenuMetrics.of(mc);
		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			pose.scale(1f / m.guiScale(), 1f / m.guiScale());
			draw(graphics, mc.font, m);
		} catch (RuntimeException exception) {
			// A failure costs the card, never the rest of the HUD.
			BleachcraftMod.LOGGER.warn("Could not draw the area card; dropping it.", exception);
			// The card's state is cleared here, but the layout is kept and rebuilt on the next
			// card by its key.
			card = null; // never retry a failing card every frame
			next = null;
		} finally {
			pose.popMatrix();
		}
	}

	private static void draw(GuiGraphicsExtractor graphics, Font font, MenuMetrics m) {
		Card c = card;
		// The identity hash ties the cached layout to this Card instance. Two cards with equal
		// fields still force a rebuild, as long as their identity hashes differ.
		String key = m.key() + "|" + System.identityHashCode(c);
		if (layout == null || !layout.key().equals(key)) {
			layout = layout(font, m, c, key);
			// Zero means "never painted" and forces a paint on the first frame, even while the
			// card is held and would not otherwise repaint.
			bandPainted = 0; // a new layout needs fresh paints
			sigilPainted = 0;
		}
		Layout l = layout;

		// Shift the whole card down when the boss bar stack would reach it.
		int stack = BleachBossBars.stackBottom();
		int cardTop = Math.min(l.sigilTop(), l.titleTop() - 9 * l.ps());
		if (stack > 0 && stack + 6 * l.ps() > cardTop) {
			int drop = stack + 6 * l.ps() - cardTop;
			graphics.pose().translate(0f, drop);
		}
		boolean reduce = MenuGround.still();
		float t = (System.nanoTime() - cardStart) / 1e9f;
		float arrive = reduce ? STEP_TIME : ARRIVE;
		float cut = leaveAt(reduce);
		float leaveTime = reduce ? STEP_TIME : LEAVE;
		float end = cut + leaveTime;

		// The whole card's presence: in, hold, out. Under reduced motion it fades in
		// and out by steps; otherwise it eases out on leaving.
		float presence;
		if (reduce) {
			// The STEP_TIME / STEPS offset makes the first step visible at t = 0. With 0.36 s and
			// 3 steps, presence is 1/3, then 2/3 at 0.12 s, then full at 0.24 s.
			presence = t < arrive ? held((t + STEP_TIME / STEPS) / arrive) : 1f - held((t - cut) / leaveTime);
			// held() can land on a step above zero right at the end, so presence is forced to zero
			// once the dissolve window closes.
			if (t >= end)
				presence = 0f;
			presence = MenuPaint.clamp01(presence);
		} else {
			presence = 1f - MenuPaint.easeInOut(MenuPaint.progress(t, cut, end));
		}
		if (presence <= 0f)
			return;

		long now = System.nanoTime();
		// The vignette fades in alongside the title reveal; reduced motion follows the
		// card's presence instead.
		float shade = reduce ? presence
				: Math.min(MenuPaint.easeOut(MenuPaint.progress(t, TITLE_FROM, TITLE_TO)), presence);
		int shadeCols = (int) Math.ceil((float) l.titleW() / l.ps()) + SHADE_PAD_X * 2;
		int shadeRows = (int) Math.ceil((float) l.titleH() / l.ps()) + SHADE_PAD_Y * 2;
		MenuTextures.Tex shadeTex = TEXTURES.get("shade", shadeCols + "x" + shadeRows, () -> paintShade(shadeCols, shadeRows));
		MenuTextures.draw(graphics, shadeTex,
				l.titleLeft() - SHADE_PAD_X * l.ps(), l.titleTop() - SHADE_PAD_Y * l.ps(), l.ps(),
				MenuPaint.white(shade));

		// While moving the sigil repaints at REPAINT; while held only the generative
		// seal keeps repainting, at HOLD_REPAINT, and a mark stays as painted.
		boolean moving = !reduce || t < arrive || t > cut;
		boolean holding = t >= arrive && t <= cut;
		boolean repaint = !holding ? now - sigilPainted >= REPAINT * 1e9f
				: l.mark() == null && !reduce && now - sigilPainted >= HOLD_REPAINT * 1e9f;
		if (sigilPainted == 0 || moving && repaint) {
			NativeImage image = SIGIL.ensure(l.cols(), l.cols());
			if (image != null) {
				paintSigil(image, l, c.reiatsu(), t, presence, reduce);
				SIGIL.upload();
				sigilPainted = now;
			}
		}
		MenuTextures.draw(graphics, SIGIL.tex(), l.sigilLeft(), l.sigilTop(), l.ps(), -1);

		// The timestamp band repaints at REPAINT while the card moves.
		if (bandPainted == 0 || moving && now - bandPainted >= REPAINT * 1e9f) {
			NativeImage image = BAND.ensure(l.bandCols(), BAND_ROWS);
			if (image != null) {
				paintBand(image, l, c.reiatsu(), t, presence, reduce);
				BAND.upload();
				bandPainted = now;
			}
		}
		MenuTextures.draw(graphics, BAND.tex(), l.bandLeft(), l.bandTop(), l.tm(), -1);

		drawTitle(graphics, font, l, c, t, cut, reduce, presence);
	}

	private static Layout layout(Font font, MenuMetrics m, Card c, String key) {
		int w = m.width(), h = m.height();
		int tm = MenuMetrics.texel(h, MICRO_PER_LINE);

		float ts = TITLE_PER_LINE * h;
		int titleW = CharacterSelectType.width(font, c.title(), ts, ts);
		// Shrink the type by 10% per step until the title fits within 92% of the viewport width.
		// The ts > 1 guard stops the loop for titles that never fit.
		while (ts > 1f && titleW > w * 0.92f) {
			ts *= 0.9f;
			titleW = CharacterSelectType.width(font, c.title(), ts, ts);
		}
		int titleH = Math.round(CELL * ts);
		int titleLeft = Math.round(w / 2f - titleW / 2f);
		int titleTop = Math.round(TITLE_Y * h - titleH / 2f);

		// Per-glyph pen positions, measured once so each letter can animate on its own.
		float[] charX = new float[c.title().length()];
		float cursor = 0;
		for (int i = 0; i < charX.length; i++) {
			charX[i] = cursor;
			// The extra ts after each advance is one texel of letter spacing. The scramble glyphs
			// are centred against these same advances.
			cursor += CharacterSelectType.advance(font, c.title().charAt(i), ts) + ts;
		}

		int ps = Math.max(1, Math.round(ts));
		// The sigil is at least one pixel-font cell on a side. For example, on a 1080-line
		// viewport with ps 1, it is round(0.1275 × 1080) = 138 texels.
		int size = Math.max(CELL, Math.round(ICON_HEIGHT * h / ps));
		Mark mark = c.realm().emblem() == Emblem.GATE ? null : mark(c.realm().emblem(), size);

		// The realm sigil, centred on the title.
		int radius = Math.round(size / 1.6f);
		// A mark needs one spare texel on each side for its edge. The seal needs room for its
		// 0.8-radius hexagram plus a 5-texel margin, doubled for both sides.
		int cols = mark != null ? size + 2 : 2 * (int) Math.ceil(0.8 * radius + 5);
		float cx = titleLeft + titleW / 2f, cy = titleTop + titleH / 2f;
		int sigilLeft = Math.round(cx - cols * ps / 2f);
		int sigilTop = Math.round(cy - cols * ps / 2f);

		// The band, centred under the title.
		int bandCols = Math.max(4, Math.round(BAND_LENGTH * w / tm));
		int bandLeft = Math.round(cx - bandCols * tm / 2f);
		int bandTop = titleTop + titleH + BAND_GAP * tm;

		return new Layout(key, ts, ps, tm, charX, titleLeft, titleTop, titleW, titleH, radius, cols, sigilLeft, sigilTop,
				bandCols, bandLeft, bandTop, bandText(c, bandCols), mark);
	}

	/** The dithered backing behind the title, strongest at its centre. */
	private static NativeImage paintShade(int cols, int rows) {
		return MenuPaint.ditherField(cols, rows, SHADE, 5, (x, y) -> {
			float u = Math.abs((x + 0.5f) / cols * 2 - 1), v = Math.abs((y + 0.5f) / rows * 2 - 1);
			float across = MenuPaint.clamp01((1f - u) / 0.45f);
			float down = MenuPaint.clamp01((1f - v) / 0.70f);
			return across * down * 0.42f; // solid enough to keep the name legible
		});
	}

	/** ">> DESCRIPTOR // BIOME // DIMENSION :: RSC#COLOUR :: POSITION // SEKI NNNN", with
	 *  noise glyph runs before it and padding it out to the band's width. */
	private static String bandText(Card c, int cols) {
		String rsc = String.format(Locale.ROOT, "%06X", c.reiatsu());
		String seq = String.format(Locale.ROOT, "%04X", (int) Math.floor(hash(c.x(), c.y(), c.z()) * 0xFFFF));
		String where = c.realm().coords() ? c.x() + "." + c.y() + "." + c.z() : "___.___.___";
		String ids = ">> " + c.realm().descriptor() + "  //  " + c.biomeId() + "  //  " + c.dimensionId() + "  ::  RSC#" + rsc + "  ::  " + where + "  //  SEKI " + seq + "  ";
		// Leading noise, then the readable part, then noise runs to the right edge.
		StringBuilder lead = new StringBuilder();
		int i = 0;
		// The left noise run is sized against a pixel budget that shrinks as the readable text
		// grows. Long text gets no leading noise at all.
		for (; (lead.length() + 20) * MICRO_ADVANCE < cols / 2 - ids.length() * 2; i++)
			lead.append(MICRO_NOISE.charAt((int) Math.floor(hash(i, 77, 0) * MICRO_NOISE.length())))
					.append(hash(i, 78, 0) > 0.7 ? " " : "");
		StringBuilder text = new StringBuilder(lead.isEmpty() ? ids : lead + "  " + ids);
		// Noise runs are appended until the text covers the band's width in micro-texels, so
		// paintBand never runs out of characters.
		for (; text.length() * MICRO_ADVANCE < cols; i++) {
			int n = 2 + (int) Math.floor(hash(i, 91, 0) * 5);
			for (int k = 0; k < n; k++)
				text.append(MICRO_NOISE.charAt((int) Math.floor(hash(i, k, 7) * MICRO_NOISE.length())));
			text.append(hash(i, 3, 0) > 0.5 ? "  " : " ");
		}
		return text.toString().toUpperCase(Locale.ROOT);
	}

	/** The title reveal: each letter scrambles then locks in left to right, with a slight
	 *  stagger, and scrambles out again on leaving. */
	private static void drawTitle(GuiGraphicsExtractor graphics, Font font, Layout l, Card c, float t, float cut,
			boolean reduce, float presence) {
		String title = c.title();
		int n = title.length();
		float ts = l.ts();
		int drop = Math.max(1, Math.round(ts));
		int flick = (int) Math.floor(t / 0.05f);
		int seed = title.hashCode() & 0x3FF;
		// The title slides in from the right as it reveals.
		int slide = reduce ? 0 : Math.round((1f - MenuPaint.easeOut(MenuPaint.progress(t, TITLE_FROM, TITLE_TO))) * 8 * ts);
		// Letter start times are spread so the last letter finishes scrambling exactly at
		// TITLE_TO. For 8 letters that is (0.7 - 0.16) / 7 ≈ 0.077 s apart. A single letter
		// divides by 1.
		float stagger = (TITLE_TO - TITLE_FROM - SCRAMBLE) / Math.max(1, n - 1);
		float leaveStagger = (0.5f) / Math.max(1, n - 1);
		float alpha = reduce ? presence : 1f;

		for (int i = 0; i < n; i++) {
			char ch = title.charAt(i);
			if (ch == ' ')
				continue;
			boolean scramble = false;
			if (!reduce) {
				float begin = TITLE_FROM + i * stagger, out = cut + i * leaveStagger;
				// On leaving, each letter scrambles for 0.12 s after its own leave time and then
				// disappears. The leaving sweep spans 0.5 s across the title.
				if (t < begin || t >= out + 0.12f)
					continue; // not arrived yet / already gone
				// A roughly 1-in-1000 chance per letter and 50 ms frame gives a settled letter an
				// occasional glitch.
				scramble = t < begin + SCRAMBLE || t >= out || hash(i, flick, 61 + seed) > 0.999;
			}
			float x = l.titleLeft() - slide + l.charX()[i];
			int y = l.titleTop();
			if (scramble) {
				char glyph = SCRAMBLE_GLYPHS.charAt((int) Math.floor(hash(i, flick, 5) * SCRAMBLE_GLYPHS.length()));
				// Centred on the target letter's advance.
				float own = CharacterSelectType.advance(font, ch, ts);
				float its = CharacterSelectType.advance(font, glyph, ts);
				float gx = (float) Math.round(x + (own - its) / 2f);
				// A scrambling letter: a reiatsu-coloured shadow under a white core.
				glyph(graphics, font, glyph, gx, y + drop, ts, MenuPaint.fade(0xFF000000 | c.reiatsu(), alpha));
				glyph(graphics, font, glyph, gx, y, ts, MenuPaint.fade(0xFFFFFFFF, alpha));
			} else {
				// A settled letter: a dark drop shadow under its near-white core.
				glyph(graphics, font, ch, x, y + drop, ts, MenuPaint.fade(TITLE_DROP, alpha));
				glyph(graphics, font, ch, x, y, ts, MenuPaint.fade(0xFFEEF1F5, alpha));
			}
		}
	}

	private static void glyph(GuiGraphicsExtractor graphics, Font font, char ch, float x, float y, float texel, int colour) {
		CharacterSelectType.draw(graphics, font, String.valueOf(ch), x, y, texel, 0f, colour);
	}

	// --- procedural art ------------------------------------------------------------------

	/** The realm sigil: a faction mark that draws its edge on and then fills, or, with no
	 *  mark, the generative seal. */
	private static void paintSigil(NativeImage image, Layout l, int rgb, float t, float presence, boolean reduce) {
		int cols = l.cols();
		// The buffer and its noise field are reused, and rebuilt only when the sigil's size
		// changes. The noise is therefore stable between repaints of the same size.
		if (sigilPixels == null || sigilPixels.length != cols * cols) {
			sigilPixels = new int[cols * cols];
			sigilNoise = noiseField(cols, 7);
		}
		int[] px = sigilPixels;
		Arrays.fill(px, 0);
		float whole = reduce ? 1f : MenuPaint.progress(t, SIGIL_FROM, SIGIL_TO);
		int[] lit = lift(rgb, SIGIL_LIFT);
		if (l.mark() != null)
			paintMark(px, cols, l.mark(), whole, presence, reduce, lit);
		else
			paintGate(px, cols, l.radius(), whole, t, presence, reduce, lit, rgb);
		copy(px, image, cols, cols);
	}

	private static void paintMark(int[] px, int cols, Mark mark, float whole, float presence, boolean reduce, int[] lit) {
		float edgeP = reduce ? 1f : MenuPaint.easeInOut(MenuPaint.progress(whole, MARK_EDGE[0], MARK_EDGE[1]));
		float bodyP = reduce ? 1f : MenuPaint.easeInOut(MenuPaint.progress(whole, MARK_FILL[0], MARK_FILL[1]));
		int size = mark.size();
		int left = (cols - size) / 2;
		double tau = 2 * Math.PI;
		for (int ey = 0; ey < size; ey++) {
			for (int ex = 0; ex < size; ex++) {
				int e = ey * size + ex;
				if (!mark.fill()[e])
					continue;
				int x = left + ex, y = left + ey;
				int i = y * cols + x;
				double alpha;
				if (mark.edge()[e]) {
					// The edge draws on clockwise from twelve o'clock.
					double a = wrap(Math.atan2(ey + 0.5 - size / 2.0, ex + 0.5 - size / 2.0) + Math.PI / 2);
					if (a > edgeP * tau)
						continue;
					alpha = 0.95 * (0.55 + 0.45 * sigilNoise[i]);
				} else {
					alpha = MARK_BODY * bodyP;
				}
				put(px, i, x, y, alpha * SIGIL_ALPHA * presence, lit);
			}
		}
	}

	/** The generative seal: a hexagram, a ring and a torii, drawn on in phases; the
	 *  hexagram turns in, settles and then drifts slowly. */
	private static void paintGate(int[] px, int cols, float r0, float whole, float t, float presence, boolean reduce,
			int[] lit, int rgb) {
		float hexP = reduce ? 1f : MenuPaint.easeInOut(MenuPaint.progress(whole, GATE_HEXAGRAM[0], GATE_HEXAGRAM[1]));
		float ringP = reduce ? 1f : MenuPaint.easeInOut(MenuPaint.progress(whole, GATE_RING[0], GATE_RING[1]));
		float gateP = reduce ? 1f : MenuPaint.easeInOut(MenuPaint.progress(whole, GATE_GATE[0], GATE_GATE[1]));
		// The spin starts a quarter turn back and eases to zero by SPIN_TO. The hexagram turns
		// opposite to the torii and by a larger factor.
		double spin = reduce ? 0 : (1.0 - MenuPaint.easeOut(MenuPaint.progress(t, 0f, SPIN_TO))) * (-Math.PI / 2);
		double settled = reduce ? 0 : Math.max(0.0, t - SPIN_TO);
		double rotHex = -spin * 0.6 + settled * DRIFT_HEXAGRAM;
		double rotGate = spin * 0.25;
		double[][] hexPoints = new double[6][];
		for (int k = 0; k < 6; k++) {
			double a = rotHex - Math.PI / 2 + k * Math.PI / 3;
			hexPoints[k] = new double[] { Math.cos(a) * 0.8 * r0, Math.sin(a) * 0.8 * r0 };
		}
		int[][] hexPairs = { { 0, 2 }, { 2, 4 }, { 4, 0 }, { 1, 3 }, { 3, 5 }, { 5, 1 } };
		double cosG = Math.cos(rotGate), sinG = Math.sin(rotGate);
		// Torii strokes: {ax, ay, bx, by, width}, in units of the radius.
		double[][] gate = { { -0.27, -0.3, 0.27, -0.3, 1.7 }, { -0.2, -0.22, 0.2, -0.22, 1.1 },
				{ -0.15, -0.3, -0.15, 0.34, 1.5 }, { 0.15, -0.3, 0.15, 0.34, 1.5 }, { 0.0, -0.22, 0.0, 0.34, 1.0 },
				{ -0.15, 0.06, 0.15, 0.06, 0.9 } };
		for (double[] g : gate) {
			double ax = g[0], ay = g[1], bx = g[2], by = g[3];
			g[0] = (ax * cosG - ay * sinG) * r0;
			g[1] = (ax * sinG + ay * cosG) * r0;
			g[2] = (bx * cosG - by * sinG) * r0;
			g[3] = (bx * sinG + by * cosG) * r0;
		}
		int[] ink = { Math.round((rgb >> 16 & 0xFF) * SIGIL_INK), Math.round((rgb >> 8 & 0xFF) * SIGIL_INK),
				Math.round((rgb & 0xFF) * SIGIL_INK) };
		double c = cols / 2.0;
		Stroke s = new Stroke();
		for (int y = 0; y < cols; y++) {
			for (int x = 0; x < cols; x++) {
				double dx = x + 0.5 - c, dy = y + 0.5 - c;
				double r = Math.sqrt(dx * dx + dy * dy);
				double rr = r / r0;
				// Texels beyond 0.9 of the radius are skipped entirely. The hexagram points sit at
				// 0.8, which leaves room for their dots and glow.
				if (rr > 0.9)
					continue;
				int i = y * cols + x;
				float n = sigilNoise[i];
				// The noise varies the line width between 0.7 and 1.4 times the nominal width,
				// which roughens the strokes.
				s.reset(0.7 + 0.7 * n);
				double d = Math.abs(r - 0.46 * r0);
				if (s.near(d, 1.1))
					s.stroke(d, 1.1, arc(Math.atan2(dy, dx) - rotHex, ringP));
				if (hexP > 0f) {
					for (int[] pair : hexPairs) {
						double[] a = hexPoints[pair[0]], b = hexPoints[pair[1]];
						double dist = segment(dx, dy, a[0], a[1], b[0], b[1]);
						if (s.near(dist, 1.4))
							s.stroke(dist, 1.4, segmentAlong <= hexP);
					}
					if (hexP >= 1f) {
						// Dots at the hexagram's points once it is complete.
						for (double[] p : hexPoints) {
							double hx = dx - p[0], hy = dy - p[1];
							if (hx * hx + hy * hy <= 2.2 * 2.2)
								s.line = true;
						}
					}
				}
				if (rr < 0.46 && gateP > 0f) {
					for (double[] g : gate) {
						double dist = segment(dx, dy, g[0], g[1], g[2], g[3]);
						if (s.near(dist, g[4]))
							s.stroke(dist, g[4], segmentAlong <= gateP);
					}
				}
				double alpha = s.line ? 0.95 * (0.55 + 0.45 * n) : s.glow;
				put(px, i, x, y, alpha * SIGIL_ALPHA * presence, s.line ? lit : ink);
			}
		}
	}

	/** Writes a sigil texel dithered to {@link #SIGIL_LEVELS} levels; empty levels stay clear. */
	private static void put(int[] px, int i, int x, int y, double alpha, int[] paint) {
		// The alpha is dithered to six levels, and level zero leaves the texel transparent from
		// the cleared buffer.
		int level = Math.round(MenuPaint.dithered((float) alpha, SIGIL_LEVELS, x, y) * SIGIL_LEVELS);
		if (level > 0)
			px[i] = MenuPaint.argb(Math.round(level / (float) SIGIL_LEVELS * 255f), paint[0], paint[1], paint[2]);
	}

	/** One texel's stroke state: inside a line, or in the glow just outside one. */
	private static final class Stroke {
		double ink;
		boolean line;
		double glow;

		void reset(double width) {
			ink = width;
			line = false;
			glow = 0;
		}

		boolean near(double distance, double width) {
			// The near test includes the 1.2-texel glow band. Points past it are skipped before
			// stroke() is called.
			return distance <= width * ink * 0.5 + 1.2;
		}

		void stroke(double distance, double width, boolean reveal) {
			if (!reveal)
				return;
			if (distance <= width * ink * 0.5)
				line = true;
			else if (distance <= width * ink * 0.5 + 1.2)
				glow = Math.max(glow, 0.34);
		}
	}

	/** Whether an angle lies within the revealed part of a clockwise sweep from twelve o'clock. */
	private static boolean arc(double angle, float reveal) {
		return wrap(angle + Math.PI / 2) <= reveal * 2.0 * Math.PI;
	}

	/** An angle wrapped into [0, 2pi). */
	private static double wrap(double angle) {
		double tau = 2 * Math.PI;
		return angle - tau * Math.floor(angle / tau);
	}

	/** Steps a 0..1 value down to thirds: 0, 1/3, 2/3, 1. */
	private static float held(float t) {
		// For example, 0.5 becomes floor(1.5) / 3 = 1/3, and only an input of 1 or more reaches
		// full.
		return (float) Math.floor(MenuPaint.clamp01(t) * STEPS) / STEPS;
	}

	/** Value noise over a {@code size}x{@code size} field, on a lattice of {@code cell}-texel cells. */
	private static float[] noiseField(int size, int cell) {
		float[] field = new float[size * size];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				int gx = x / cell, gy = y / cell;
				// The smoothstep fraction lets each lattice cell blend into its neighbours without
				// visible creases.
				float fx = smooth((x % cell) / (float) cell), fy = smooth((y % cell) / (float) cell);
				float a = (float) hash(gx, gy, cell), b = (float) hash(gx + 1, gy, cell);
				float c = (float) hash(gx, gy + 1, cell), d = (float) hash(gx + 1, gy + 1, cell);
				field[y * size + x] = (a + (b - a) * fx) * (1 - fy) + (c + (d - c) * fx) * fy;
			}
		}
		return field;
	}

	private static float smooth(float t) {
		return t * t * (3 - 2 * t);
	}

	/** A deterministic hash of three ints to [0, 1). */
	static double hash(int x, int y, int z) {
		// Multiplying z by Integer.MAX_VALUE is the same as multiplying by -1 modulo 2^32, so z
		// only subtracts and is not scrambled before the mix steps.
		int h = x * 374761393 + y * 668265263 + z * Integer.MAX_VALUE;
		h = (h ^ (h >>> 13)) * 1274126177;
		h = h ^ (h >>> 16);
		// Masking to an unsigned 32-bit value and dividing by 2^32 gives [0, 1); for example h =
		// -1 maps to 4294967295 / 4294967296, just under 1.
		return (h & 0xFFFFFFFFL) / 4294967296d;
	}

	// Curves ----------------------------------------------------------------------------------------------

	/** A shape as its filled texels plus the outer edge among them, so draw-on can tell
	 *  its outline from the solid inside. */
	private record Mark(int size, boolean[] fill, boolean[] edge) {
	}

	private static final Map<String, float[]> MARK_ALPHA = new HashMap<>();

	private static Mark mark(Emblem emblem, int size) {
		boolean[] fill = new boolean[size * size];
		if (emblem == Emblem.BUTTERFLY) {
			butterfly(fill, size); // drawn, not loaded from a texture
		} else {
			float[] alpha = markAlpha(emblem.mark);
			if (alpha != null)
				resample(alpha, (int) Math.round(Math.sqrt(alpha.length)), fill, size);
		}
		boolean[] edge = new boolean[size * size];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				int i = y * size + x;
				// Texels on the image border always count as edge. The short-circuit also keeps
				// the neighbour indices inside the array.
				edge[i] = fill[i] && (x == 0 || y == 0 || x == size - 1 || y == size - 1
						|| !fill[i - 1] || !fill[i + 1] || !fill[i - size] || !fill[i + size]);
			}
		}
		return new Mark(size, fill, edge);
	}

	/** The faction texture's alpha channel, cached per name (null when missing or unreadable). */
	private static float[] markAlpha(String name) {
		// containsKey is checked rather than get, so a cached null for a missing texture is not
		// retried and the warning is not logged again.
		if (MARK_ALPHA.containsKey(name))
			return MARK_ALPHA.get(name);
		float[] alpha = null;
		Identifier id = Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/faction/" + name + ".png");
		Resource resource = Minecraft.getInstance().getResourceManager().getResource(id).orElse(null);
		if (resource == null)
			BleachcraftMod.LOGGER.warn("Missing {}; the area card shows no icon.", id);
		else {
			try (InputStream stream = resource.open(); NativeImage image = NativeImage.read(stream)) {
				// Only the top-left square of a non-square texture is used, so resample can treat
				// it as side x side.
				int side = Math.min(image.getWidth(), image.getHeight());
				alpha = new float[side * side];
				for (int y = 0; y < side; y++)
					for (int x = 0; x < side; x++)
						alpha[y * side + x] = (image.getPixel(x, y) >>> 24) / 255f;
			} catch (Exception exception) {
				BleachcraftMod.LOGGER.warn("Could not read {}; the area card shows no icon.", id, exception);
			}
		}
		MARK_ALPHA.put(name, alpha);
		return alpha;
	}

	/** Resample a {@code side}-square alpha grid into {@code size}-square fill flags:
	 *  bilinear, filled where the alpha reaches one half. */
	static void resample(float[] alpha, int side, boolean[] fill, int size) {
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				// Texel centres are mapped between grids. Samples beyond the source edge read zero
				// through at(), so the border fades out.
				double sx = (x + 0.5) * side / size - 0.5, sy = (y + 0.5) * side / size - 0.5;
				int x0 = (int) Math.floor(sx), y0 = (int) Math.floor(sy);
				double fx = sx - x0, fy = sy - y0;
				double a = at(alpha, side, x0, y0) * (1 - fx) * (1 - fy) + at(alpha, side, x0 + 1, y0) * fx * (1 - fy)
						+ at(alpha, side, x0, y0 + 1) * (1 - fx) * fy + at(alpha, side, x0 + 1, y0 + 1) * fx * fy;
				fill[y * size + x] = a >= 0.5;
			}
		}
	}

	private static float at(float[] alpha, int side, int x, int y) {
		return x < 0 || y < 0 || x >= side || y >= side ? 0f : alpha[y * side + x];
	}

	// Insect silhouette -------------------------------------------------------------------------------------

	/**
	 * The butterfly silhouette, rasterised from {@code CharacterStageArt}'s 60-unit
	 * canvas at the mark's size: wings with veins and crescent spots cut out, body,
	 * head and antennae.
	 */
	static void butterfly(boolean[] fill, int size) {
		double k = size / 60.0;
		double ox = size / 2.0;
		// The art is raised by 5 units, scaled to the mark's size, from the image centre.
		double oy = size / 2.0 - 5.0 * k;

		// Minimum widths, in art units, so thin lines survive at small sizes.
		double antenna = Math.max(0.45, 0.6 / k);
		double vein = 0.5 / k;
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				// Art units; the art is mirrored at the centreline.
				double u = (x + 0.5 - ox) / k;
				double v = (y + 0.5 - oy) / k;
				double au = Math.abs(u);

				boolean wing = inside(CharacterStageArt.FOREWING, au, v) || inside(CharacterStageArt.HINDWING, au, v);
				double tx = (u - CharacterStageArt.THORAX[0]) / CharacterStageArt.THORAX[2],
						ty = (v - CharacterStageArt.THORAX[1]) / CharacterStageArt.THORAX[3];
				double hx = u - CharacterStageArt.HEAD[0], hy = v - CharacterStageArt.HEAD[1];
				boolean bodyPart = inside(CharacterStageArt.ABDOMEN, u, v) || tx * tx + ty * ty <= 1
						|| hx * hx + hy * hy <= CharacterStageArt.HEAD[2] * CharacterStageArt.HEAD[2];
				double[] base = CharacterStageArt.ANTENNA_BASE, bend = CharacterStageArt.ANTENNA_BEND,
						tip = CharacterStageArt.ANTENNA_TIP;
				double cx = au - tip[0], cy = v - tip[1];
				boolean feeler = segment(au, v, base[0], base[1], bend[0], bend[1]) <= antenna
						|| segment(au, v, bend[0], bend[1], tip[0], tip[1]) <= antenna
						|| cx * cx + cy * cy <= 1.1 * 1.1;

				// Veins and crescent spots are cut out of the wings; the body is exempt.
				if (wing && !bodyPart) {
					for (double[][] line : CharacterStageArt.VEINS) {
						// The + 1 keeps veins from cutting within one unit of their inner end, so
						// the wing stays joined to the body.
						if (au > line[0][0] + 1f && segment(au, v, line[0][0], line[0][1], line[1][0], line[1][1]) <= vein) {
							wing = false;
							break;
						}
					}
					for (double[] crescent : CharacterStageArt.CRESCENTS) {
						double qx = au - crescent[0], qy = v - crescent[1];
						// The 0.36 factor cuts only the inner 60% of each crescent's radius.
						if (qx * qx + qy * qy <= crescent[2] * crescent[2] * 0.36)
							wing = false;
					}
				}
				fill[y * size + x] = wing || bodyPart || feeler;
			}
		}
	}

	/** Ray-casting point-in-polygon. */
	private static boolean inside(double[][] polygon, double x, double y) {
		boolean in = false;
		for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
			double xi = polygon[i][0], yi = polygon[i][1], xj = polygon[j][0], yj = polygon[j][1];
			// The straddle test is true only when the edge spans y, so yj - yi is never zero in
			// the division.
			if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi)
				in = !in;
		}
		return in;
	}

	private static double segment(double px, double py, double ax, double ay, double bx, double by) {
		double dx = bx - ax, dy = by - ay, len2 = dx * dx + dy * dy;
		// A zero-length segment makes len2 zero and the projection NaN. Math.max and Math.min with
		// NaN return NaN, so along and the distance come out NaN, and every comparison against
		// them fails.
		double along = Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / len2));
		double qx = ax + dx * along - px, qy = ay + dy * along - py;
		// This is shared static state. The caller must read segmentAlong right after this call and
		// before the next segment call, or the draw-on test reads another stroke's parameter.
		segmentAlong = along; // read by the draw-on tests
		return Math.sqrt(qx * qx + qy * qy);
	}

	// The timestamp + telemetry ticker band ---------------------------------------------------------------------------

	private static void paintBand(NativeImage image, Layout l, int rgb, float t, float presence, boolean reduce) {
		int cols = l.bandCols();
		int[] px = new int[cols * BAND_ROWS];
		String text = l.bandText();
		int chars = (int) Math.ceil(cols / (float) MICRO_ADVANCE);

		// The reveal sweeps left to right; the characters at its head scramble.
		float head = reduce ? chars + 4 : MenuPaint.progress(t, BAND_FROM, BAND_TO) * (chars + 4);
		int flick = (int) Math.floor(t / 0.080f);
		for (int i = 0; i < chars && i < text.length() && i < head; i++) {
			char ch = text.charAt(i);
			int colour = hash(i, 17, 0) > 0.84 ? rgb : SILVER;
			if (i >= head - 3f) {
				ch = MICRO_NOISE.charAt((int) Math.floor(hash(i, flick, 3) * MICRO_NOISE.length()));
				colour = WHITE;
			} else if (!reduce && ch != ' ' && hash(i, flick, 9) > 0.985) {
				// A rare glitch swaps in a noise glyph.
				ch = MICRO_NOISE.charAt((int) Math.floor(hash(i, flick, 4) * MICRO_NOISE.length()));
				colour = rgb;
			}
			// Groups of six occasionally drop a texel.
			int drop = !reduce && hash(i / 6, (int) Math.floor(t / 0.500f), 21) > 0.93 ? 1 : 0;
			microGlyph(px, cols, BAND_ROWS, i * MICRO_ADVANCE, drop, ch, colour, bandAlong(i * MICRO_ADVANCE + 1, cols) * presence);
		}
		// A broken hairline under the revealed text.
		int reach = Math.min(cols, Math.round(head * MICRO_ADVANCE));
		for (int x = 0; x < reach; x++) {
			int s = x / 9;
			if (hash(s, reduce ? 0 : (int) Math.floor(t / 0.25f), 31) > 0.86)
				continue;
			float along = bandAlong(x, cols) * presence;
			setTexel(px, cols, BAND_ROWS, x, 7, hash(s, 41, 0) > 0.9 ? rgb : SILVER, 0.70f * along);
			if (hash(s, 43, 0) > 0.93 && x % 9 < 3) // occasional accent ticks above it
				setTexel(px, cols, BAND_ROWS, x, 6, rgb, 0.80f * along);
		}
		copy(px, image, cols, BAND_ROWS);
	}

	/** Centre of the band is bright, the ends fade out. */
	private static float bandAlong(int x, int cols) {
		float u = (float) x / cols;
		return 0.95f * Math.min(1f, (1f - Math.abs(u * 2 - 1)) / 0.60f);
	}

	/** One 3x5 glyph with a dimmer shadow one texel below. */
	private static void microGlyph(int[] px, int width, int height, int ox, int oy, char ch, int rgb, float alpha) {
		String bits = MICRO.getOrDefault(Character.toUpperCase(ch), MICRO.get('?'));
		// Quantised to five levels.
		alpha = Math.round(MenuPaint.clamp01(alpha) * 5) / 5f;
		if (alpha <= 0)
			return;
		// The shadow is drawn first, then the glyph over it. The shadow fills only empty texels,
		// so it never darkens a neighbouring glyph.
		for (int pass = 0; pass < 2; pass++) {
			for (int gy = 0; gy < 5; gy++) {
				for (int gx = 0; gx < 3; gx++) {
					if (bits.charAt(gy * 3 + gx) != '1')
						continue;
					int x = ox + gx, y = oy + gy + (pass == 0 ? 1 : 0);
					if (x < 0 || x >= width || y < 0 || y >= height)
						continue;
					int at = y * width + x;
					if (pass == 0 && px[at] >>> 24 > 0)
						continue; // the shadow never paints over an existing texel
					int colour = pass == 0 ? SHADOW : rgb;
					int a = Math.round((pass == 0 ? alpha * 0.55f : alpha) * 255);
					px[at] = a << 24 | (colour & 0xFFFFFF);
				}
			}
		}
	}

	/** Writes a texel dithered to five levels, keeping the brighter of its alpha and the
	 *  alpha already there. */
	private static void setTexel(int[] px, int width, int height, int x, int y, int rgb, float alpha) {
		if (x < 0 || y < 0 || x >= width || y >= height)
			return;
		int level = Math.round(MenuPaint.dithered(alpha, 5, x, y) * 5);
		if (level <= 0)
			return;
		int at = y * width + x;
		// Keeping the maximum alpha lets overlapping hairline and tick writes brighten but never
		// dim a texel.
		int a = Math.max(px[at] >>> 24, Math.round(level / 5f * 255));
		px[at] = a << 24 | (rgb & 0xFFFFFF);
	}

	private static void copy(int[] px, NativeImage image, int width, int height) {
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				image.setPixel(x, y, px[y * width + x]);
	}

	/** The colour moved toward white by {@code amount}, as {r, g, b}. */
	private static int[] lift(int rgb, float amount) {
		int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
		return new int[] { Math.round(r + (255 - r) * amount), Math.round(g + (255 - g) * amount),
				Math.round(b + (255 - b) * amount) };
	}

	/** The title of the card on screen, or null. */
	public static String showingTitle() {
		// The returned title is null when no card is active. It still returns a title while the
		// card fades or is hidden with the HUD.
		return card == null ? null : card.title();
	}

}
