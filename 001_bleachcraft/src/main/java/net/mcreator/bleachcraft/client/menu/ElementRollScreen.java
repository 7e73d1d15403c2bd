/*
 * Runs the element reroll menu as a state machine: phase picks whether the prompt, the roll scene
 * or the bag browser is painted, with a short fade-out before control goes back to the parent
 * screen. Keys and clicks become string ids such as "open" or "slot:2", and act handles them in
 * one of three ways: it changes local state, opens a confirmation dialog, or sends a request
 * through ElementRollClient and records it in the awaiting fields. Each frame builds one texel
 * layer from cached pieces and uploads it only when its pixels change. Queued text then runs on
 * top, and hit boxes are rebuilt while drawing, so input always matches the last painted frame.
 */
package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.client.clanroll.ClanRollArt;
import net.mcreator.bleachcraft.client.clanroll.ClanRollPortals;
import net.mcreator.bleachcraft.client.clanroll.HeaderSlab;
import net.mcreator.bleachcraft.client.clanroll.HellButterfly;
import net.mcreator.bleachcraft.client.clanroll.Texels;
import net.mcreator.bleachcraft.client.elementroll.ElementRerollIcon;
import net.mcreator.bleachcraft.client.elementroll.ElementRollCards;
import net.mcreator.bleachcraft.client.elementroll.ElementRollData;
import net.mcreator.bleachcraft.client.elementroll.ElementRollKit;
import net.mcreator.bleachcraft.client.elementroll.ElementRollModels;
import net.mcreator.bleachcraft.client.elementroll.ElementRollScenes;
import net.mcreator.bleachcraft.client.racepick.RacePieces;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundEvent;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

/// The element reroll menu: the prompt, the roll scene with its decision, the
/// confirmation dialogs and the Element Bag browser, themed per race. Every
/// decision is sent to the server; its answer comes back through [#answer].
public final class ElementRollScreen extends Screen {
	/// A reroll as the server reports it; missing values get defaults.
	public record Roll(
			String race, String elementId, String rarity, long seed,
			int rerollsLeft, String previousId, String message, boolean resumed) {
		/**
		 * The older seven-value form treats the roll as freshly made and never resumed, so begin
		 * plays the full spin and its sounds.
		 */
		public Roll(String race, String elementId, String rarity, long seed,
				int rerollsLeft, String previousId, String message) {
			this(race, elementId, rarity, seed, rerollsLeft, previousId, message, false);
		}

		/**
		 * Normalises what the server sent. A null race becomes "shinigami" and a null rarity
		 * "common", and both are lower-cased with the root locale so the fixed lowercase keys used
		 * in later switches and equals checks match. Null ids and message become empty strings,
		 * which begin reads as "no element" and "no message".
		 */
		public Roll {
			race = race == null ? "shinigami" : race.toLowerCase(Locale.ROOT);
			elementId = elementId == null ? "" : elementId;
			rarity = rarity == null ? "common" : rarity.toLowerCase(Locale.ROOT);
			previousId = previousId == null ? "" : previousId;
			message = message == null ? "" : message;
		}
	}

	// ── Palette ───────────────────────────────────────────────────────────────────
	private static final int[] INK = ElementRollKit.INK;
	private static final int[] OFFWHITE = {238, 241, 245};
	private static final int[] SILVER = {183, 190, 201};
	private static final int[] SILVER_DIM = {139, 147, 160};
	private static final int[] DANGER = {255, 110, 110};
	private static final int[] PAPER = ClanRollArt.PAPER;
	private static final int[] LINE = ClanRollArt.LINE;
	/**
	 * The dimming colour laid under every frame and behind dialogs; its alpha is computed per
	 * frame rather than stored here.
	 */
	private static final int[] VEIL = {5, 6, 10};

	// ── Geometry: the band strip is seven rows tall, buttons pad two cells on
	//    each side of their art ──
	private static final int BAND = 7;
	/**
	 * Cells of padding on each side of a button's art; buttonRow and the prompt layout put twice
	 * this between neighbours.
	 */
	private static final int BUTTON_MARGIN = 2;

	/// The per-race backdrop: seal sheet, band glyph set, base tint and place name.
	private record Stage(String seal, String glyphs, int[] base, String place) {}

	/**
	 * Any race key other than "hollow" or "quincy", including an unknown one, gets the shinigami
	 * stage.
	 */
	private static Stage stageOf(String race) {
		return switch (race) {
			case "hollow" -> new Stage("arrancar", "espada", new int[] {176, 108, 220},
					"Hueco Mundo");
			case "quincy" -> new Stage("quincy", "roman", new int[] {104, 190, 240},
					"The Wandenreich");
			default -> new Stage("kendo", "divisions", new int[] {125, 143, 214},
					"Soul Society");
		};
	}

	/**
	 * WAITING lasts from a sent use request until begin receives the roll; CLOSING plays the 0.18
	 * second fade and then calls onClose.
	 */
	private enum Phase { PROMPT, WAITING, SCENE, BAG, CLOSING }

	// ── Bookkeeping ──────────────────────────────────────────────────────────────
	private final @Nullable Screen parent;
	private final String race;
	/**
	 * Race data resolved from the raw key; the race field below takes its key from here, not from
	 * the caller's string.
	 */
	private final ElementRollData.Race info;
	/**
	 * The elements the race can roll, in the order the prompt lays them out and the pip row lights
	 * them.
	 */
	private final List<ElementRollData.Entry> pool;
	private final Stage stage;

	private Phase phase = Phase.PROMPT;
	/**
	 * Rerolls left, never below zero; begin overwrites it with the server's figure.
	 */
	private int count;
	/**
	 * The element held when the screen opened; begin compares against it when a roll arrives
	 * without a previous id.
	 */
	private String currentId;
	/**
	 * The prompt's error line; while empty, the status line shows the pending notice or the blurb
	 * instead.
	 */
	private String error = "";

	/// The roll being shown; null at the prompt and in the bag.
	private ElementRollKit.@Nullable Roll roll;
	/**
	 * The entry held before this roll, looked up in the race's data; null for an empty or unknown
	 * id, which leaves out the comparison chip.
	 */
	private ElementRollData.@Nullable Entry was;

	/**
	 * Seconds since the prompt or bag opened, driving their fade-in; it keeps counting in every
	 * phase, so again and openBag reset it.
	 */
	private double promptClock;
	/**
	 * Scene time in seconds: ticks sound until 5.85, the lock lands at 5.8, the reveal sounds at
	 * 6.4, skip jumps to 6.45, and the result settles at 6.95.
	 */
	private double sceneClock;
	/**
	 * Seconds into CLOSING; the fade completes at 0.18.
	 */
	private double closingClock;
	/**
	 * Mark for the frame delta, taken with nanoTime so changes to the system clock do not affect
	 * it.
	 */
	private long lastNanos = System.nanoTime();
	/**
	 * Which view CLOSING keeps painting while it fades: the prompt, the bag, or the scene when
	 * both flags are false.
	 */
	private boolean closingFromPrompt;
	private boolean closingFromBag;
	/**
	 * Unbounded seconds since the screen was made; notes, slot flashes, dialog fade-ins and card
	 * animation steps all measure against it.
	 */
	private double clock;

	/// The bag view, cached so several reads share one fetch; the cache is dropped
	/// at frame start and on input.
	private ElementRollClient.@Nullable BagView view;
	/**
	 * Set once a decision succeeds; its text replaces the comparison chip and ends the deciding
	 * state.
	 */
	private @Nullable String decidedChip;
	/**
	 * Slot picked for a store during a decision; -1 lets targetSlot choose the first empty one.
	 */
	private int bagSlot = -1;
	/**
	 * Focused slot in the bag browser, clamped to the bag's maximum each time the bag is drawn.
	 */
	private int bagFocus;
	/**
	 * The open confirmation, or null; while set, keys and clicks reach only its buttons.
	 */
	private @Nullable Dialog dialog;

	/**
	 * Text of the last server answer, shown for 2.6 seconds after noteAt.
	 */
	private String note = "";
	private boolean noteError;
	/**
	 * Starts far in the past, so no note shows before the first answer.
	 */
	private double noteAt = -10;
	/**
	 * Index of the card that flashes for half a second: -1 is the current element card, and
	 * MIN_VALUE matches no card.
	 */
	private int flashSlot = Integer.MIN_VALUE;
	private double flashAt = -10;

	/// The request kind in flight (null when nothing waits); the server's answer
	/// arrives through [#answer] and is applied by the next frame.
	private @Nullable String awaiting;
	/**
	 * Slot the outstanding request targets; resolveAnswer reads it to name and flash that slot.
	 */
	private int awaitingSlot = -1;
	/**
	 * Follow-up after a successful buy; "store" chains a store into the new slot.
	 */
	private @Nullable String awaitingThen;
	/**
	 * Bag view captured just before the request, so resolveAnswer can judge success by what
	 * changed.
	 */
	private ElementRollClient.@Nullable BagView awaitingBefore;
	/**
	 * Answer text received but not yet applied; set only while a request is awaited.
	 */
	private @Nullable String answered;

	/**
	 * Highest tick index already sounded, so each reel tick plays only once.
	 */
	private int lastTick = -1;
	/**
	 * Set once the lock moment has been handled, whether its sound played or was skipped.
	 */
	private boolean lockPlayed;
	private boolean revealPlayed;
	/// Focus drives the keyboard; hover follows the mouse.
	private String focus = "open";
	/**
	 * Id under the mouse, as last found by hitAt.
	 */
	private @Nullable String hover;
	/**
	 * Id under the mouse when the button went down; a release acts only if it lands on the same
	 * id.
	 */
	private @Nullable String pressed;

	// ── The cached layers ────────────────────────────────────────────────────────
	private final MenuTextures textures = new MenuTextures("element_roll");
	/**
	 * Live textures for the stage layer and the dialog layer; each frame asks ensure for a cols by
	 * rows image, and removed closes them.
	 */
	private final MenuLiveTexture stageTex =
			new MenuLiveTexture("element_roll/stage");
	private final MenuLiveTexture dialogTex =
			new MenuLiveTexture("element_roll/dialog");
	/**
	 * The argb last uploaded and the image it went into; when both match, the frame skips the
	 * per-pixel upload.
	 */
	private int[] stageUploaded;
	private NativeImage stageUploadedImage;
	private int[] dialogUploaded;
	private NativeImage dialogUploadedImage;
	private @Nullable Texels dialogLayer;

	/**
	 * Copies source into target, reusing target when the lengths match and cloning otherwise, so
	 * steady frames allocate nothing; a null target gets a fresh clone.
	 */
	private static int[] copyInto(int[] target, int[] source) {
		if (target == null || target.length != source.length) return source.clone();
		System.arraycopy(source, 0, target, 0, source.length);
		return target;
	}
	/**
	 * One repainted card texture per card key, such as "now", "slot0" or "dlg-old".
	 */
	private final Map<String, ElementRollScreen.CardCache> cards = new HashMap<>();
	/**
	 * Shared across instances and loaded on demand by soulIcon.
	 */
	private static @Nullable Texels soulIcon;

	/**
	 * The frame's texel grid, one cell per t1 screen units. put, paintSeal and paintBand all draw
	 * into whatever this points at, which is why the dialog pass swaps it.
	 */
	private @Nullable Texels layer;
	/**
	 * Scratch grid the scene painter fills each frame, reused while its size holds.
	 */
	private @Nullable Texels scene;
	private @Nullable Texels promptLayer;
	/**
	 * Painted sprites keyed by kind and parameters, e.g. "btn|70|primary|hover"; piece empties the
	 * whole map once it passes 400 entries.
	 */
	private final Map<String, Texels> pieces = new HashMap<>();
	/**
	 * Clickable regions in screen units, rebuilt during each draw; the dialog pass replaces them.
	 */
	private final Map<String, ElementRollScreen.Hit> hits = new HashMap<>();
	/**
	 * Ids drawn greyed this frame; act refuses them, which also blocks a greyed button that still
	 * holds keyboard focus.
	 */
	private final Set<String> disabled = new HashSet<>();
	/**
	 * Reused rgb buffer for per-texel compositing in put and paintBand, so no array is allocated
	 * per texel.
	 */
	private final int[] scratch = new int[3];
	/// The hell butterfly sprites, per bank and wing beat; built once.
	private static Texels @Nullable [][] butterflies;

	/// The band art per glyph set and seed, read once:
	/// {period, height, period*height argb}.
	private static final java.util.Map<String, int @Nullable []> BANDS = new java.util.HashMap<>();

	/**
	 * Half-open on the right and bottom edges, so two adjacent boxes never both claim a point.
	 */
	private record Hit(float x, float y, float w, float h) {
		boolean contains(float px, float py) { return px >= x && px < x + w && py >= y && py < y + h; }
	}

	// ── Entry points ─────────────────────────────────────────────────────────────

	/// Open on a roll the server already made.
	public ElementRollScreen(@Nullable Screen parent, Roll roll) {
		// A negative rerollsLeft is clamped to zero here; begin then sets the same count again
		// from the roll.
		this(parent, roll.race(), Math.max(0, roll.rerollsLeft()), roll.previousId());
		begin(roll);
	}

	/**
	 * pool and stage follow the key returned through ElementRollData.race rather than the caller's
	 * raw string.
	 */
	private ElementRollScreen(@Nullable Screen parent, String raceKey, int count, String currentId) {
		super(Component.literal("Element Reroll"));
		this.parent = parent;
		this.info = ElementRollData.race(raceKey);
		this.race = info.key();
		this.pool = ElementRollData.poolFor(race);
		this.stage = stageOf(race);
		this.count = count;
		this.currentId = currentId == null ? "" : currentId;
	}

	/// Open at the prompt, from the client's current reroll state.
	public static ElementRollScreen prompt(@Nullable Screen parent) {
		// Takes count and current element from the client's stored reroll state instead of from a
		// server roll.
		ElementRollClient.State state = ElementRollClient.state();
		return new ElementRollScreen(parent, state.race(), state.count(), state.currentId());
	}

	/// Open straight to the bag browser.
	public static ElementRollScreen bag(@Nullable Screen parent) {
		// Builds the prompt screen and then switches its phase, so the bag opens with focus on
		// Equip.
		ElementRollScreen screen = prompt(parent);
		screen.openBag();
		return screen;
	}

	/// The server's answer to the request in flight; dropped when nothing waits.
	public void answer(String message) {
		// A null message becomes empty; onAnswer ignores it unless a request is outstanding.
		onAnswer(message == null ? "" : message);
	}

	/// Show a roll: an empty element id returns to the prompt with the message as
	/// the error, otherwise the scene starts (at its end for a resumed roll).
	public void begin(Roll next) {
		// The count updates even when the roll failed, so the prompt shows the server's figure.
		count = Math.max(0, next.rerollsLeft());
		if (next.elementId().isEmpty()) {
			phase = Phase.PROMPT;
			error = next.message().isEmpty() ? "The reroll could not be used." : next.message();
			return;
		}
		// An id missing from the race data still gets an entry, built from the id and the reported
		// rarity in silver and ink, so the scene can run.
		ElementRollData.Entry entry = ElementRollData.find(race, next.elementId());
		if (entry == null) {
			entry = new ElementRollData.Entry(next.elementId(), next.elementId(),
					1, next.rarity(), SILVER, INK, "spark", "", "");
		}
		// The server's previous id takes priority; without one, the element held at open is used
		// for the comparison.
		String before = next.previousId().isEmpty() ? currentId : next.previousId();
		was = ElementRollData.find(race, before);
		// Built from the race's scene kind, the pool, the rolled entry and the server's seed.
		roll = ElementRollKit.makeRoll(info.scene(), pool, entry, next.seed());
		phase = Phase.SCENE;
		// Everything left from an earlier roll is reset: the decision chip, chosen slot, dialog,
		// awaited request and note. Focus then starts on Accept.
		error = "";
		hover = null;
		pressed = null;
		decidedChip = null;
		bagSlot = -1;
		dialog = null;
		awaiting = null;
		note = "";
		focus = "accept";

		if (next.resumed()) {
			/// A resumed roll opens on the settled result with its sounds already played.
			sceneClock = 6.95;
			lastTick = roll.N;
			lockPlayed = true;
			revealPlayed = true;
		} else {
			// A fresh roll restarts the clock and re-arms every sound cue.
			sceneClock = 0;
			lastTick = -1;
			lockPlayed = false;
			revealPlayed = false;
			play(BleachSounds.CLAN_ROLL_START.get(), 1f, 0.8f);
		}
	}

	public @Nullable Screen parent() { return parent; }

	/**
	 * Every painter checks this; when it is true, they use fixed values in place of clock-driven
	 * motion.
	 */
	private static boolean still() { return MenuGround.still(); }

	// ── Assets ───────────────────────────────────────────────────────────────────
	@Override
	protected void init() {
		// Registers openAsset as the file source for the kit and the models before preloading the
		// pool's scenes; the butterfly sprites are built once and shared.
		CharacterSelectType.invalidateAdvances();
		Function<String, InputStream> source = ElementRollScreen::openAsset;
		ElementRollKit.setSource(source);
		ElementRollModels.setSource(source);
		ElementRollScenes.preload(pool);
		if (butterflies == null) butterflies = HellButterfly.makeButterfly(1.0);
	}

	/**
	 * Opens a file under the bleachcraft namespace; a missing resource or any exception gives
	 * null, and callers then leave out what failed.
	 */
	private static @Nullable InputStream openAsset(String path) {
		try {
			Identifier id = Identifier.fromNamespaceAndPath("bleachcraft", path);
			Resource resource = Minecraft.getInstance().getResourceManager().getResource(id).orElse(null);
			return resource == null ? null : resource.open();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void removed() {
		// Releases the cached and live textures when the screen goes away.
		textures.close();
		stageTex.close();
		dialogTex.close();
		super.removed();
	}

	@Override
	public boolean isPauseScreen() { return false; }

	/**
	 * Escape is handled in keyPressed instead: there it animates a close, backs out of a dialog,
	 * or opens the Deny dialog.
	 */
	@Override
	public boolean shouldCloseOnEsc() { return false; }

	@Override
	public void onClose() {
		// Returns straight to the parent, which may be null.
		if (minecraft != null) minecraft.gui.setScreen(parent);
	}

	// ── Input ────────────────────────────────────────────────────────────────────

	private void openOne() {
		// Acts only at the prompt, and refetches the view so the pending check sees current data.
		if (phase != Phase.PROMPT) return;
		view = null;
		// With zero rerolls, Open still proceeds when the server holds an undecided roll, so that
		// decision can be reached; the button reads Decide in that case.
		if (count <= 0 && v().pending() == null) {
			error = "No element rerolls left.";
			return;
		}
		error = "";
		phase = Phase.WAITING;
		ElementRollClient.sendUse();
	}

	/**
	 * Jumps to 6.45, past the lock, and sets lockPlayed so no lock sound follows. revealPlayed is
	 * left alone, so the reveal still sounds on the next frame. Once the clock is past that point,
	 * the call does nothing.
	 */
	private void skip() {
		if (roll == null || sceneClock >= 6.45) return;
		sceneClock = 6.45;
		lastTick = roll.N;
		lockPlayed = true;
		play(BleachSounds.CLAN_ROLL_SKIP.get(), 1f, 0.7f);
	}

	/**
	 * Repeated calls during the fade do not restart it.
	 */
	private void close() {
		if (phase == Phase.CLOSING) return;
		// WAITING counts as the prompt, so a close while waiting fades over the prompt.
		closingFromPrompt = phase != Phase.SCENE && phase != Phase.BAG;
		closingFromBag = phase == Phase.BAG;
		phase = Phase.CLOSING;
		closingClock = 0;
	}

	/**
	 * Needs rerolls left and no open decision; it drops the roll and returns to a fresh prompt
	 * with Open focused.
	 */
	private void again() {
		if (count <= 0 || deciding()) return;
		roll = null;
		phase = Phase.PROMPT;
		promptClock = 0;
		focus = "open";
	}

	private void act(String id) {
		// While a request is in flight every action is blocked, so two requests never overlap and
		// the awaiting fields stay consistent.
		if (awaiting != null || disabled.contains(id)) return;
		if (dialog != null) {
			switch (id) {
				case "yes" -> dialogYes();
				case "more" -> moreSlots();
				case "no" -> closeDialog();
			}
			return;
		}
		if (id.startsWith("slot:")) {
			// Ids are "slot:" plus a zero-based index, so "slot:2" is the third slot.
			int slot = Integer.parseInt(id.substring(5));
			if (phase == Phase.BAG) bagFocus = slot;
			else if (deciding()) {
				ElementRollClient.BagView v = v();
				// With a bag, a pick beyond the first unbought slot is capped at it: with 2 slots,
				// picking index 3 gives 2, and the store button then offers to buy slot 3. Without
				// a bag the pick is 0.
				bagSlot = v.owned() ? Math.min(slot, v.slots()) : 0;
				play(BleachSounds.CLAN_ROLL_TICK.get(), 1f, 0.4f);
			}
			return;
		}
		switch (id) {
			case "open" -> openOne();
			case "cancel", "close" -> close();
			case "accept" -> openDialog("accept", -1, null, null);
			case "store" -> store();
			case "deny" -> deny();
			case "buy" -> openDialog("buy", -1, null, null);
			case "equip" -> bagAct("equip", bagFocus);
			case "release" -> {
				ElementRollClient.BagView v = v();
				// Release is offered only for a bought slot that holds an element.
				if (bagFocus < v.slots() && v.stored().get(bagFocus) != null)
					openDialog("release", bagFocus, null, null);
			}
			default -> {}
		}
	}

	/**
	 * Moves focus by dir with wraparound: with ids yes and no, focus on yes and dir -1 gives no.
	 * An unknown focus lands on the first id without moving.
	 */
	private void cycle(java.util.List<String> ids, int dir) {
		int i = ids.indexOf(focus);
		focus = ids.get(Math.floorMod(i < 0 ? 0 : i + dir, ids.size()));
	}

	/**
	 * The replace dialog gets a third button whenever the price is not negative, that is, when
	 * slots can be bought.
	 */
	private java.util.List<String> dialogIds() {
		return dialog != null && dialog.kind().equals("replace") && v().price() >= 0
				? java.util.List.of("yes", "more", "no") : java.util.List.of("yes", "no");
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Key values are GLFW codes: 257 and 335 are Enter, 32 is Space, 263 and 65 are Left and
		// A, and 262, 68 and 258 are Right, D and Tab.
		int key = event.key();
		boolean enter = key == 257 || key == 335;
		boolean space = key == 32;
		boolean escape = event.isEscape();
		boolean left = key == 263 || key == 65;
		boolean right = key == 262 || key == 68 || key == 258;
		// The number keys 1 to 9 give 1 to 9; any other key gives 0.
		int digit = key >= 49 && key <= 57 ? key - 48 : 0;
		// Keys are swallowed during the fade and while a request waits.
		if (phase == Phase.CLOSING || awaiting != null) return true;
		// Drops the cached view so this key's checks see fresh bag data.
		view = null;
		if (dialog != null) {
			java.util.List<String> ids = dialogIds();
			// Enter picks the focused dialog button, or Yes when focus is elsewhere; S opens the
			// slot purchase from a replace dialog.
			if (enter || space) act(ids.contains(focus) ? focus : "yes");
			else if (escape) closeDialog();
			else if (key == 83 && ids.contains("more")) moreSlots();
			else if (left) cycle(ids, -1);
			else if (right) cycle(ids, 1);
			return true;
		}
		if (phase == Phase.PROMPT || phase == Phase.WAITING) {
			// While the roll is awaited, every key is consumed and ignored.
			if (phase == Phase.WAITING) return true;
			if (enter || space) act(focus);
			else if (escape) close();
			else if (left || right) focus = focus.equals("open") ? "cancel" : "open";
			return true;
		}
		if (phase == Phase.BAG) {
			ElementRollClient.BagView v = v();
			// Left and Right step through the slots without wrapping, X or Delete asks to release
			// the slot, and digits jump to a slot within the bag's maximum.
			if (left) bagFocus = Math.max(0, bagFocus - 1);
			else if (right) bagFocus = Math.min(v.max() - 1, bagFocus + 1);
			else if (enter || space) act(focus);
			else if (key == 88 || key == 261) act("release");
			else if (escape) close();
			else if (digit > 0 && digit <= v.max()) bagFocus = digit - 1;
			return true;
		}
		// Before the result settles, Space, Enter, Escape or S skip the spin.
		if (sceneClock < 6.95) {
			if (space || enter || escape || key == 83) skip();
		} else if (deciding()) {
			java.util.List<String> ids = java.util.List.of("accept", "store", "deny");
			if (enter || space) act(ids.contains(focus) ? focus : "accept");
			else if (escape) deny();
			else if (key == 66) store();
			else if (left) cycle(ids, -1);
			else if (right) cycle(ids, 1);
			else if (digit > 0 && digit <= v().max()) act("slot:" + (digit - 1));
		} else if (key == 82) again();
		else if (space || enter || escape || key == 69) close();
		return true;
	}

	/**
	 * Hit boxes are stored as texel positions times t1, and MenuMetrics.real converts the
	 * GUI-scaled mouse position into the same units. The first box that contains the point wins,
	 * in map order.
	 */
	private @Nullable String hitAt(double guiX, double guiY) {
		if (minecraft == null) return null;
		MenuMetrics m = MenuMetrics.of(minecraft);
		float px = m.real(guiX);
		float py = m.real(guiY);
		for (Map.Entry<String, ElementRollScreen.Hit> e : hits.entrySet())
			if (e.getValue().contains(px, py)) return e.getKey();
		return null;
	}

	@Override
	public void mouseMoved(double x, double y) {
		// No hover is tracked during the fade.
		hover = phase == Phase.CLOSING ? null : hitAt(x, y);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Only the left button is handled.
		if (event.button() != 0) return false;
		if (phase != Phase.CLOSING) pressed = hitAt(event.x(), event.y());
		return true;
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		if (event.button() != 0) return false;
		String id = pressed;
		pressed = null;
		view = null;
		// A click acts only when press and release fall on the same id, so dragging off a button
		// cancels it.
		if (id != null && id.equals(hitAt(event.x(), event.y()))) {
			act(id);
			return true;
		}
		// A click on empty space skips the spin, or closes a settled result that needs no
		// decision.
		if (phase == Phase.SCENE && dialog == null && awaiting == null) {
			if (sceneClock < 6.95) skip();
			else if (!deciding()) close();
		}
		return true;
	}

	// ── Rendering ────────────────────────────────────────────────────────────────

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
		// The world behind is blurred; the layer's veil is painted over it.
		MenuWorld.blur(graphics);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
		long nowNanos = System.nanoTime();
		// The step is capped at 0.1 s, so a stall advances every animation by at most a tenth of a
		// second.
		double dt = Math.min(0.1, (nowNanos - lastNanos) / 1e9);
		lastNanos = nowNanos;
		promptClock += dt;
		clock += dt;
		// The view is dropped at frame start, and any parked answer is applied before anything is
		// drawn, so this frame already shows its result.
		view = null;
		resolveAnswer();
		// The scene clock keeps running while the scene fades out, so its animation does not
		// freeze mid-close.
		if (phase == Phase.SCENE || (phase == Phase.CLOSING && !closingFromPrompt && !closingFromBag)) sceneClock += dt;
		if (phase == Phase.CLOSING) closingClock += dt;

		MenuMetrics m = MenuMetrics.of(minecraft);
		int t1 = m.t1();
		int cols = Math.ceilDiv(m.width(), t1);
		int rows = Math.ceilDiv(m.height(), t1);
		// A size change rebuilds the layer and drops the cached washes painted for the old size.
		if (layer == null || layer.cols != cols || layer.rows != rows) {
			layer = new Texels(cols, rows);
			pieces.keySet().removeIf(k -> k.startsWith("wash|"));
		}

		// Close progress runs from 0 to 1 over 0.18 s.
		double closing = phase == Phase.CLOSING ? clamp01(closingClock / 0.18) : 0;
		boolean calm = phase == Phase.PROMPT || phase == Phase.WAITING || phase == Phase.BAG
				|| (phase == Phase.CLOSING && closingFromBag);
		// Calm views fade the veil in over 0.2 s, while the scene starts at full strength.
		double veilA = (calm ? clamp01(promptClock / 0.2) : 1) * (1 - closing);

		// The frame carries 1 - closing as its alpha, so every queued text fades together with the
		// layer.
		Frame f = new Frame(graphics, m, t1, cols, rows, 1 - closing);
		// Boxes and greyed ids are rebuilt by this frame's button draws.
		hits.clear();
		disabled.clear();

		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			pose.scale(1f / m.guiScale(), 1f / m.guiScale());
			graphics.nextStratum();

			// veilA already includes 1 - closing, and the whole layer is later blitted at that
			// alpha, so dividing it out keeps the fade from applying twice. For example, closing
			// 0.5 with a full veil gives 0.8 * 0.5 / 0.5 = 0.8. The 0.001 floor avoids a division
			// by zero at the end of the fade.
			int veil = pack(VEIL, 0.8 * veilA / Math.max(0.001, 1 - closing));
			Arrays.fill(layer.argb, veil);
			f.texts.clear();

			// CLOSING keeps painting the view it left: the bag, or the scene if a roll exists and
			// the close did not start at the prompt, or else the prompt.
			if (phase == Phase.BAG || (phase == Phase.CLOSING && closingFromBag)) {
				drawBag(f);
			} else if (roll != null && (phase == Phase.SCENE || (phase == Phase.CLOSING && !closingFromPrompt))) {
				drawScene(f);
			} else {
				drawPrompt(f);
			}

			NativeImage image = stageTex.ensure(cols, rows);
			if (image != null) {
				int[] argb = layer.argb;
				// Re-uploads only when the image object changed or the pixels differ from the last
				// upload.
				if (image != stageUploadedImage || !Arrays.equals(argb, stageUploaded)) {
					for (int y = 0; y < rows; y++) {
						int row = y * cols;
						for (int x = 0; x < cols; x++) image.setPixel(x, y, argb[row + x]);
					}
					stageTex.upload();
					stageUploaded = copyInto(stageUploaded, argb);
					stageUploadedImage = image;
				}
				MenuTextures.draw(graphics, stageTex.tex(), 0, 0, t1,
						argb(new int[] {255, 255, 255}, 1 - closing));
			}

			// Text runs after the blit, so it lands over the layer.
			for (Runnable text : f.texts) text.run();

			if (dialog != null && phase != Phase.CLOSING) {
				// Hit boxes from the view underneath are cleared, so only the dialog's buttons
				// respond.
				hits.clear();
				disabled.clear();
				Texels base = layer;
				if (dialogLayer == null || dialogLayer.cols != cols || dialogLayer.rows != rows)
					dialogLayer = new Texels(cols, rows);
				else
					dialogLayer.clear();
				// The painters write into layer, so it points at the dialog grid for the dialog's
				// draw and is restored straight after.
				layer = dialogLayer;
				Frame fd = new Frame(graphics, m, t1, cols, rows, 1);
				double da = drawDialog(fd);
				layer = base;
				// A veil between the stage and the dialog, faded in together with the dialog.
				graphics.fill(0, 0, m.width(), m.height(), argb(VEIL, 0.6 * da));
				NativeImage dimage = dialogTex.ensure(cols, rows);
				if (dimage != null) {
					int[] dargb = dialogLayer.argb;
					if (dimage != dialogUploadedImage || !Arrays.equals(dargb, dialogUploaded)) {
						for (int y = 0; y < rows; y++) {
							int row = y * cols;
							for (int x = 0; x < cols; x++) dimage.setPixel(x, y, dargb[row + x]);
						}
						dialogTex.upload();
						dialogUploaded = copyInto(dialogUploaded, dargb);
						dialogUploadedImage = dimage;
					}
					MenuTextures.draw(graphics, dialogTex.tex(), 0, 0, t1,
							argb(new int[] {255, 255, 255}, 1));
				}
				for (Runnable text : fd.texts) text.run();
			}
		} finally {
			pose.popMatrix();
		}

		// The parent screen comes back only after the fade has fully run.
		if (phase == Phase.CLOSING && closing >= 1) onClose();
	}

	/// Per-frame drawing context; text draws are queued in [#texts] and run after
	/// the layer blit.
	private final class Frame {
		/**
		 * Grid and screen sizes are fixed for the whole frame, and the painters read them here.
		 */
		final GuiGraphicsExtractor graphics;
		final MenuMetrics m;
		final int t1, cols, rows;
		final double alpha;
		final List<Runnable> texts = new ArrayList<>();

		Frame(GuiGraphicsExtractor graphics, MenuMetrics m, int t1, int cols, int rows, double alpha) {
			this.graphics = graphics;
			this.m = m;
			this.t1 = t1;
			this.cols = cols;
			this.rows = rows;
			this.alpha = alpha;
		}

		/**
		 * The small text size is three quarters of t2, but never below 1.
		 */
		float small() { return Math.max(1, m.t2() * 0.75f); }
		float t2() { return m.t2(); }
		float W() { return m.width(); }
	}

	// ── Prompt: the stage opens, the pool is laid out, the centrepiece waits ─────
	private void drawPrompt(ElementRollScreen.Frame f) {
		// The stage opens from its middle over 0.35 s, through the clip built below.
		double t = promptClock;
		boolean S = still();
		double a = S ? 1 : clamp01(t / 0.25);
		double open = S ? 1 : ElementRollKit.easeOut(clamp01(t / 0.35));
		int top = 34;
		// The zone fills the space between a 34-row header and a 62-row footer, and is at least
		// 120 rows tall.
		int rows = Math.max(120, f.rows - 62 - top);
		int bottom = top + rows;
		double mid = top + rows / 2.0;
		int[] tint = stage.base();

		// For example, 120 rows half open leave 60 rows visible, starting 30 rows below the top.
		int openRows = (int) Math.max(2, jsRound(rows * open));
		int clipTop = top + (int) jsRound((rows - openRows) / 2.0);
		int clipBottom = clipTop + openRows;
		ElementRollScreen.Clip clip = new ElementRollScreen.Clip(clipTop, clipBottom, 0);
		paintZone(f, tint, top, rows, false,
				S ? 0 : (int) Math.floor(t / 0.6),
				S ? 0 : (int) Math.floor(t * 6), clip);

		/// The pool, alternating left and right of the centre: a glow, the letter or
		/// the weapon sprite, the name and the odds.
		int P = pool.size();
		// Columns between neighbours on one side: at most 70, otherwise shared out. With 6 entries
		// and 400 columns, (200 - 80) / 3 = 40.
		double spread = Math.min(70, (f.cols / 2.0 - 80) / Math.ceil(P / 2.0));
		int[] percents = ElementRollData.percentsOf(pool);
		for (int i = 0; i < P; i++) {
			ElementRollData.Entry e = pool.get(i);
			int side = i % 2 == 0 ? -1 : 1;
			int k = i / 2;
			// Even indices go left and odd ones right, and pair k sits 86 + k * spread from the
			// centre. With spread 40, entries 0 and 1 land at 114 and 286, and entries 2 and 3 at
			// 74 and 326.
			double x = f.cols / 2.0 + side * (86 + k * spread);
			// A slow bob, offset by index so the entries do not move together.
			double y = mid - 6 + (S ? 0 : StrictMath.sin(t * 1.4 + i) * 1.5);
			int h = 64;
			put(glowDisc(e.colour(), 30, 0.5), jsRound(x - 30), jsRound(y - 30), a, clip);
			// Entries with a letter show it in large type; the others show their weapon sprite.
			if (!e.letter().isEmpty()) {
				text(f, e.letter(), (float) (x * f.t1), (float) ((y - 14) * f.t1),
						f.t1 * 2.4f, lighten(e.colour(), 0.35), a, 0, true, e.deep(), clip);
			} else {
				Texels sprite = ElementRollModels.weapon(e.id(), h, 0, side * 18, false,
						lighten(e.colour(), 0.25), 0);
				if (sprite != null) put(sprite, jsRound(x - h / 2.0), jsRound(y - h / 2.0), a, clip);
			}
			ClanRollArt.Rarity R = ElementRollData.rarityTone(e.rarity());
			int odds = percents[i];
			text(f, e.name(), (float) (x * f.t1), (float) ((y + 30) * f.t1),
					f.small(), lighten(e.colour(), 0.2), a, 1, true, LINE, clip);
			text(f, R.name() + " " + odds + "%", (float) (x * f.t1), (float) ((y + 38) * f.t1),
					f.small(), R.light(), a * 0.9, 1, true, LINE, clip);
		}

		/// The centrepiece: a flame for shinigami, the Hogyoku for hollows, the
		/// reroll icon otherwise, with a soft bob.
		int bob = S ? 0 : new int[] {0, 0, -1, -1, 0, 0, 1, 1}[(int) Math.floor(t / 0.12) % 8];
		// The centrepiece rests on a glow disc; its bob cycles through eight steps of 0.12 s each.
		put(glowDisc(lighten(tint, 0.3), 50, 0.5), jsRound(f.cols / 2.0 - 50), jsRound(mid - 50), a, clip);
		if (race.equals("shinigami")) {
			paintFlamePrompt(f, rows, mid, S ? 0 : t, a, clip);
		} else if (race.equals("hollow")) {
			// The radius is at most 40, otherwise 22 per cent of the zone; the layer is four radii
			// square to leave room around the orb.
			int r = (int) jsRound(Math.min(40, rows * 0.22));
			int size = r * 4;
			Texels L = promptLayer(size, size);
			ElementRollScenes.paintHogyokuAt(L, size / 2.0, size / 2.0 + bob, r,
					S ? 0 : t);
			put(L, jsRound(f.cols / 2.0 - size / 2.0),
					jsRound(mid - size / 2.0), a, clip);
		} else {
			// The icon is scaled by four once and then served from the piece cache.
			Texels icon = piece("icon|" + race,
					() -> scaled(ElementRerollIcon.paint(race), 4));
			put(icon, jsRound(f.cols / 2.0 - 36), jsRound(mid - 36) + bob, a, clip);
		}

		/// Chrome: the title slab, the banner, the status line and the button row.
		slab(f, "Element Reroll", f.cols / 2.0, 6, a);
		text(f, stage.place() + " - " + pool.size() + " " + info.plural()
				+ " - " + count + " in your inventory",
				f.W() / 2, 24 * f.t1, f.small(), PAPER, a, 0.5f, true, LINE, null);
		// A roll still awaiting a decision changes the headline, the status line and the Open
		// label.
		ElementRollClient.Pending waiting = v().pending();
		ElementRollData.Entry waitingEntry = waiting == null ? null : entryOf(race, waiting.id());
		text(f, waitingEntry != null ? "Undecided" : "Open?", f.W() / 2, (bottom + 4) * f.t1,
				f.t1, OFFWHITE, a, 2, true, LINE, null);
		ElementRollData.Entry cur = ElementRollData.find(race, currentId);
		// The error takes priority, then the waiting notice, then the race blurb with the current
		// element.
		String line = !error.isEmpty() ? error
				: waitingEntry != null ? waitingEntry.name() + " is still waiting for your decision."
				: info.blurb() + " Now: " + (cur != null ? cur.name() : "none") + ".";
		text(f, line, f.W() / 2, (bottom + 19) * f.t1, f.t2(),
				!error.isEmpty() ? DANGER : SILVER, a, trackingFor(line, f.t2(), f.W() * 0.8f),
				true, LINE, null);
		int by = bottom + 30;
		String openLabel = waitingEntry != null ? "Decide" : "Open";
		// Both buttons share one width, at least 70 columns, sized for the Open label, and they
		// sit on either side of the centre.
		int bw = Math.max(70, buttonCols(f, openLabel, "Enter"));
		button(f, "open", openLabel, "Enter",
				(int) jsRound(f.cols / 2.0 - bw - BUTTON_MARGIN * 2 - 4), by, bw, "primary", a);
		button(f, "cancel", "Cancel", "Esc",
				(int) jsRound(f.cols / 2.0 + BUTTON_MARGIN * 2), by, bw, "normal", a);
	}

	/// The flame palette, darkest to brightest.
	private static final int[][] FLAME = {
			{30, 44, 130}, {56, 86, 206}, {100, 140, 248}, {166, 196, 255}, {228, 238, 255}
	};

	/// A noise-driven flame with rising sparks, and three hell butterflies circling it.
	private void paintFlamePrompt(ElementRollScreen.Frame f, int rows, double mid,
			double tt, double a, ElementRollScreen.Clip clip) {
		int fw = 120;
		int fh = (int) Math.min(150, jsRound(rows * 0.8));
		Texels L = promptLayer(fw, fh);
		// wmax is the widest half-width, 36 per cent of the layer's width.
		double wmax = fw * 0.36;
		for (int y = 0; y < fh; y++) {
			double v = 1 - (y + 0.5) / fh;
			// v runs from about 1 at the top row to about 0 at the bottom. The half-width grows as
			// a square root over the bottom 24 per cent, then narrows to a point at the top.
			double half = v < 0.24 ? wmax * Math.sqrt(Math.max(0, v / 0.24))
					: wmax * Math.pow(1 - (v - 0.24) / 0.76, 0.85);
			// The sway grows with height, so the base stays put while the tip moves.
			double sway = StrictMath.sin(tt * 2.1 + v * 4) * v * fw * 0.06;
			for (int x = 0; x < fw; x++) {
				// u is the distance from the swayed centre line in half-widths. Density falls from
				// the axis outward, and two octaves of noise cut it away, more strongly near the
				// top.
				double u = Math.abs(x + 0.5 - fw / 2.0 - sway) / Math.max(1, half);
				double noise = ClanRollPortals.fbm(x * 0.06, y * 0.045 + tt * 2.6) * 0.75
						+ ClanRollPortals.fbm(x * 0.13, y * 0.09 + tt * 4) * 0.25;
				double density = (1 - u) * (0.9 + 0.3 * (1 - v)) - (noise - 0.35) * (0.5 + v * 0.9);
				if (density <= 0) continue;
				// Density picks the palette step: below 0.12 gives the darkest, 0.75 and above the
				// brightest; the darkest also draws fainter.
				int k = density < 0.12 ? 0 : density < 0.3 ? 1 : density < 0.52 ? 2
						: density < 0.75 ? 3 : 4;
				L.dot(x, y, FLAME[k], k == 0 ? 0.55 : 0.95, 4);
			}
		}
		for (int i = 0; i < 24; i++) {
			// Each of the 24 sparks loops on its own phase; life 0 is at the base and 1 at the
			// top, where the spark has faded out.
			double life = (tt * 0.7 + i / 24.0) % 1;
			double x = fw / 2.0 + StrictMath.sin(i * 2.4 + tt) * fw * 0.3 * life;
			L.dot(x, fh * (1 - life) - 4, FLAME[4], 1 - life, 4);
		}
		put(L, jsRound(f.cols / 2.0 - fw / 2.0),
				jsRound(mid - fh / 2.0) + 6, a, clip);
		// Until init has built the sprites, the butterflies are left out.
		Texels[][] wings = butterflies;
		if (wings == null) return;
		int beats = HellButterfly.BEAT.length;
		for (int i = 0; i < 3; i++) {
			// Three butterflies a third of a turn apart, on an ellipse 58 columns wide and 18 rows
			// tall, 8 rows above the middle.
			double ang = tt * 0.9 + i * Math.PI * 2 / 3;
			double bx = f.cols / 2.0 + StrictMath.cos(ang) * 58;
			double byy = mid + StrictMath.sin(ang) * 18 - 8;
			/// The horizontal velocity along the orbit picks the bank.
			double vx = -StrictMath.sin(ang) * 58 * 0.9;
			// Wing beats advance 14 times a second, staggered by 3 per butterfly.
			int beat = Math.floorMod((int) Math.floor(tt * 14 + i * 3), beats);
			Texels frame = wings[HellButterfly.bankFor(vx * 0.05)][beat];
			put(frame, jsRound(bx - frame.cols / 2.0), jsRound(byy - frame.rows / 2.0),
					a, clip);
		}
	}

	// ── Scene: the reel ticks, the element locks and is revealed ─────────────────
	/// Extra reveal shake per rarity.
	private static final Map<String, Integer> RANK_SHAKE = Map.of(
			"common", 0, "rare", 0, "epic", 1, "legendary", 1, "mythical", 2);
	private static final float FACE = 0.8f;
	/**
	 * Width of a space in text, in units of text size; every other character uses the font's
	 * advance.
	 */
	private static final float LAB_SPACE = 5.6f;

	/**
	 * Lays out the zone, the painted scene strip between the two bands, the header, and either the
	 * spin footer or the result, then fires the sound cues for the current time.
	 */
	private void drawScene(ElementRollScreen.Frame f) {
		ElementRollKit.Roll r = roll;
		ElementRollData.Entry entry = r.entry;
		double t = sceneClock;
		boolean S = still();
		double open = S ? 1 : ElementRollKit.easeOut(clamp01(t / 0.4));
		int top = 34;
		int bottom = Math.max(top + 120, f.rows - 62);
		int sceneTop = top + BAND + 2;
		// The scene strip fits inside the bands: with top 34 and bottom 200 it starts at row 43
		// and is 200 - 34 - 14 - 4 = 148 rows tall.
		int sceneRows = bottom - top - 2 * BAND - 4;
		/// A short shake at the lock and a rarity-scaled one at the reveal.
		int shake = 0;
		// The lock shake is at most about one column, while the reveal's amplitude adds
		// RANK_SHAKE, so a mythical element shakes up to three.
		if (!S && t > 5.8 && t < 6.05) {
			shake = (int) jsRound(StrictMath.sin(t * 90) * 1.2);
		}
		if (!S && t > 6.45 && t < 6.75) {
			shake = (int) jsRound(StrictMath.sin(t * 80) * (1 + RANK_SHAKE.getOrDefault(entry.rarity(), 0)));
		}
		/// The backdrop tint follows the element on show, then the rolled one.
		ElementRollData.Entry shown = r.shownAt(t);
		// From the lock onward, the zone takes the rolled element's colour.
		int[] tint = t >= 5.8 ? entry.colour()
				: (shown != null ? shown.colour() : stage.base());
		/// The zone opens from its middle.
		int zoneRows = bottom - top;
		// The zone opens from its middle over 0.4 s, and the shake travels in the clip's dx.
		int openRows = (int) Math.max(2, jsRound(zoneRows * open));
		int clipTop = top + (int) jsRound((zoneRows - openRows) / 2.0);
		ElementRollScreen.Clip clip = new ElementRollScreen.Clip(clipTop, clipTop + openRows, shake);
		paintZone(f, tint, top, zoneRows, t >= 6.45,
				(int) Math.floor((S ? 0 : t) / 0.6), S ? 0 : (int) Math.floor(t * 6), clip);

		// The scene strip is left out for the first 0.15 s while the zone opens; the kit is told
		// the strip's size before painting.
		if (t > 0.15) {
			ElementRollKit.setSceneSize(f.cols, sceneRows);
			if (scene == null || scene.cols != f.cols || scene.rows != sceneRows)
				scene = new Texels(f.cols, sceneRows);
			else
				scene.clear();
			ElementRollScenes.paint(info.scene(), scene, t, r, S);
			// Drawn at full alpha; ElementRollScenes.flippedAt decides whether the rows are
			// mirrored.
			put(scene, 0, sceneTop, 1, clip, ElementRollScenes.flippedAt(r, t, S));
		}

		slab(f, "Element Reroll", f.cols / 2.0, 6, open);
		// Singular for exactly one reroll.
		String left = count == 1 ? "1 reroll left" : count + " rerolls left";
		text(f, stage.place() + " - " + pool.size() + " " + info.plural() + " - " + left,
				f.W() / 2, 24 * f.t1, f.small(), PAPER, open, 0.5f, true, LINE, null);
		// The result replaces the footer once the scene settles at 6.95.
		if (t < 6.95) {
			drawFooter(f, r, t, bottom + 2, open);
		} else {
			drawResult(f, r, t, bottom + 2);
		}

		sounds(r, t);
	}

	/**
	 * Sounds play only in SCENE, so the fade-out never retriggers a cue.
	 */
	private void sounds(ElementRollKit.Roll r, double t) {
		if (phase != Phase.SCENE) return;
		int tick = r.tickAt(t);
		// A tick sounds when a new reel step is reached before 5.85; steps after 4.3 s play lower
		// and louder.
		if (tick > lastTick && t < 5.85) {
			boolean late = t > 4.3;
			// Pitch varies by up to 0.04 either way, so repeated ticks do not sound identical.
			float pitch = (float) ((late ? 0.9 : 1.0) + (Math.random() - 0.5) * 0.08);
			play(BleachSounds.CLAN_ROLL_TICK.get(), pitch, late ? 0.9f : 0.7f);
			lastTick = tick;
		}
		if (!lockPlayed && t >= 5.8) {
			lockPlayed = true;
			// The lock sound is dropped if the clock is already past 6.0 when the flag first
			// trips.
			if (t < 6.0) play(BleachSounds.CLAN_ROLL_LOCK.get(), 1f, 0.8f);
		}
		// The reveal sound is chosen by rarity; epic shares the legendary sound at a lower volume.
		if (!revealPlayed && t >= 6.4) {
			revealPlayed = true;
			SoundEvent reveal = switch (r.entry.rarity()) {
				case "rare" -> BleachSounds.CLAN_ROLL_REVEAL_RARE.get();
				case "epic", "legendary" -> BleachSounds.CLAN_ROLL_REVEAL_LEGENDARY.get();
				case "mythical" -> BleachSounds.CLAN_ROLL_REVEAL_MYTHICAL.get();
				default -> BleachSounds.CLAN_ROLL_REVEAL_COMMON.get();
			};
			play(reveal, 1f, r.entry.rarity().equals("epic") ? 0.8f : 1f);
		}
	}

	/// The footer during the spin: the pip row, the shown name, and the skip hint
	/// until the lock.
	private void drawFooter(ElementRollScreen.Frame f, ElementRollKit.Roll r, double t, int top, double alpha) {
		int tick = r.tickAt(t);
		ElementRollData.Entry shown = r.shownAt(t);
		// Time since the current tick started, or 0 before the first one.
		double since = tick >= 0 ? t - r.tickTime(tick) : 0;
		int P = pool.size();
		int pitch = 11;
		// Pips sit 11 columns apart, and the row is centred: 5 pips start 22 + 3 columns left of
		// the centre.
		int px = (int) jsRound(f.cols / 2.0 - (P - 1) * pitch / 2.0 - 3);
		for (int i = 0; i < P; i++) {
			ElementRollData.Entry e = pool.get(i);
			put(piece("pip|" + e.id() + "|dim", () -> paintPip(e.colour(), false)),
					px + i * pitch, top + 4, alpha, null);
		}
		if (shown != null) {
			int i = pool.indexOf(shown);
			// The lit pip for the element on show covers its dim one and hops up one row for 0.08
			// s after each tick.
			put(piece("pip|" + shown.id() + "|lit", () -> paintPip(shown.colour(), true)),
					px + i * pitch, top + 4 - (since < 0.08 ? 1 : 0), alpha, null);
		}
		// Names carry a question mark until tick roll.N - 1; before any element shows, the scene
		// title is used instead.
		String label = shown != null ? (tick == r.N - 1 ? shown.name() : shown.name() + "?") : info.sceneTitle();
		// The name also pops up one row for 0.1 s after each tick.
		int pop = shown != null && since < 0.1 && !still() ? 1 : 0;
		text(f, label, f.W() / 2, (top + 14 - pop) * f.t1,
				f.t1, shown != null ? lighten(shown.colour(), 0.2) : SILVER, alpha, 2, true, LINE, null);
		if (shown != null) {
			ClanRollArt.Rarity R = ElementRollData.rarityTone(shown.rarity());
			text(f, R.name(), f.W() / 2, (top + 31) * f.t1,
					f.small(), R.light(), alpha * 0.9, 1, true, LINE, null);
		}
		// The skip hint goes away at the lock.
		if (t < 5.8)
			text(f, "Click to skip", f.W() / 2, (top + 44) * f.t1,
					f.small(), SILVER_DIM, alpha * 0.9, 1, true, null, null);
	}

	/// The result: the name on a slab with the rarity tag above it, the chips, then
	/// either the continue hint or the decision row.
	private void drawResult(ElementRollScreen.Frame f, ElementRollKit.Roll r, double t, int top) {
		ElementRollData.Entry entry = r.entry;
		ClanRollArt.Rarity R = ElementRollData.rarityTone(entry.rarity());
		// The result fades in over 0.3 s after settling, rising from 5 rows below its place.
		double a = still() ? 1 : clamp01((t - 6.95) / 0.3);
		int lift = (int) jsRound((1 - ElementRollKit.easeOut(a)) * 5);

		String name = entry.name();
		// Slab width covers the name at tracking 2 plus 44 t1 of margin, rounded up to whole
		// columns.
		int slabCols = (int) Math.ceil((textWidth(name, f.t1, 2) + 44 * f.t1) / f.t1);
		int sy = top + 8 + lift;
		put(piece("slab|" + slabCols, () -> HeaderSlab.paint(slabCols, 16, true, "both")),
				jsRound(f.cols / 2.0 - slabCols / 2.0), sy, a, null);
		text(f, name, f.W() / 2, (sy + 0.5f) * f.t1,
				f.t1, INK, a, 2, true, null, null);

		String tag = R.name() + " " + info.power();
		int tagCols = (int) Math.ceil(textWidth(tag, f.t2(), 2) / f.t1) + 8;
		int ty = sy - 7;
		String rarity = entry.rarity();
		float tagX = (float) (jsRound(f.cols / 2.0 - tagCols / 2.0) * f.t1);
		float tagY = ty * f.t1;
		double fa = f.alpha;
		// The plate is a texture drawn in the text pass so it sits over the layer, and it is
		// queued before the tag text so the text lands on it.
		f.texts.add(() -> {
			MenuTextures.Tex plate = tex("tag|" + rarity + "|" + tagCols,
					() -> ClanRollArt.paintPlate(tagCols, 10, R));
			if (plate != null) MenuTextures.draw(f.graphics, plate, tagX, tagY, f.t1,
					argb(new int[] {255, 255, 255}, a * fa));
		});
		// Common and legendary plates take ink text; the others take paper.
		boolean dark = rarity.equals("common") || rarity.equals("legendary");
		text(f, tag, f.W() / 2, (ty + 5) * f.t1 - 6.5f * f.t2(),
				f.t2(), dark ? INK : PAPER, a, 2, true, null, null);

		/// The chips: the element's line and what the choice means for the current one.
		ElementRollClient.BagView v = v();
		boolean deciding = deciding();
		java.util.List<String> chips = new java.util.ArrayList<>();
		chips.add(entry.line());
		// After a decision, its chip shows. Otherwise the chip compares the roll with the element
		// held before, worded as a prospect while the roll still waits.
		if (decidedChip != null) chips.add(decidedChip);
		else if (was != null && was.id().equals(entry.id())) chips.add("Same as yours");
		else if (was != null) chips.add(deciding || v.pending() != null
				? "Would replace " + was.name() : "Was " + was.name());
		float size = f.small();
		int[] widths = new int[chips.size()];
		int total = 0;
		for (int i = 0; i < chips.size(); i++) {
			// Each chip is its text width plus six columns; chips sit three apart and are centred
			// as a group.
			widths[i] = (int) Math.ceil(textWidth(chips.get(i), size, 0.5f) / f.t1) + 6;
			total += widths[i];
		}
		total += (chips.size() - 1) * 3;
		int cx = (int) jsRound(f.cols / 2.0 - total / 2.0);
		int cy = sy + 16 + 4;
		for (int i = 0; i < chips.size(); i++) {
			int w = widths[i];
			put(piece("chip|" + w, () -> ClanRollArt.paintPlate(w, 9)), cx, cy, a, null);
			text(f, chips.get(i), (cx + w / 2.0f) * f.t1, (cy + 4.5f) * f.t1 - 6.5f * size,
					size, INK, a, 0.5f, true, null, null);
			cx += w + 3;
		}

		// The decision row shows while deciding, or while a roll still waits undecided; otherwise
		// a pulsing hint is shown.
		if (deciding || (v.pending() != null && decidedChip == null)) {
			drawDecision(f, v, cy + 12, a, top);
		} else {
			double pulse = still() ? 1 : 0.65 + 0.35 * StrictMath.sin(t * 3);
			String hint = count > 0 ? "Click to continue - R to open another (" + count + " left)"
					: "Click to continue";
			text(f, hint, f.W() / 2, (cy + 13) * f.t1,
					f.small(), PAPER, a * pulse, 0.5f, true, LINE, null);
		}
	}

	/// A clip rectangle: rows [top, bottom), columns [left, right), and a
	/// horizontal shake offset.
	private record Clip(int top, int bottom, int dx, int left, int right) {
		/**
		 * Columns are unbounded unless given, so most clips limit rows only.
		 */
		Clip(int top, int bottom, int dx) { this(top, bottom, dx, Integer.MIN_VALUE, Integer.MAX_VALUE); }
		boolean column(int x) { return x >= left && x < right; }
	}

	/// The zone backdrop: the wash, the race seal in the middle, and a scrolling
	/// glyph band at the top and bottom.
	private void paintZone(ElementRollScreen.Frame f, int[] tint, int top, int rows, boolean strong,
			int sealStep, int shift, ElementRollScreen.Clip clip) {
		// The wash is cached per tint, width, height and strength.
		Texels wash = piece("wash|" + key(tint) + "|" + f.cols + "|" + rows + "|" + strong,
				() -> washTexels(tint, f.cols, rows, strong));
		put(wash, 0, top, 1, clip);
		paintSeal(f, tint, top, rows, sealStep, clip);
		// The two bands scroll in opposite directions.
		paintBand(f, tint, shift, 1, top, clip);
		paintBand(f, tint, -shift, 2, top + rows - BAND, clip);
	}

	/// The dithered wash: an ink field with the tint fading in toward the sides.
	private static Texels washTexels(int[] tint, int cols, int rows, boolean strong) {
		Texels tex = new Texels(cols, rows);
		for (int y = 0; y < rows; y++) {
			// body is 0.55 at the top and bottom rows and rises to 1 in the middle.
			double body = 0.55 + 0.45 * StrictMath.sin(Math.PI * y / rows);
			for (int x = 0; x < cols; x++) {
				// u is 0 at the centre column and 1 at the edges.
				double u = Math.abs((double) x / cols - 0.5) * 2;
				double ink = 0.46 + 0.14 * body;
				// The tint is full out to u = 0.1 and then fades, losing three quarters of its
				// strength by u = 0.95.
				double fall = u < 0.1 ? 0 : u > 0.95 ? 1 : (u - 0.1) / 0.85;
				double wash = (strong ? 0.5 : 0.36) * body * (1 - fall * fall * 0.75);
				// Each alpha is quantised to sixths by the ordered dither; the ink pattern is
				// offset by (3, 1) so the two layers do not dither in step.
				double ia = ElementRollScreen.level(ink, 6, x + 3, y + 1);
				double ta = ElementRollScreen.level(wash, 6, x, y);
				// Tint over ink with the over operator: ta = 0.5 and ia = 0.5 give 0.5 + 0.5 * 0.5
				// = 0.75 alpha. Each colour is weighted by its layer's share, then divided by that
				// alpha.
				double outA = ta + ia * (1 - ta);
				if (outA <= 0) continue;
				int r = (int) jsRound((tint[0] * ta + INK[0] * ia * (1 - ta)) / outA);
				int g = (int) jsRound((tint[1] * ta + INK[1] * ia * (1 - ta)) / outA);
				int b = (int) jsRound((tint[2] * ta + INK[2] * ia * (1 - ta)) / outA);
				tex.argb[y * cols + x] = ((int) jsRound(outA * 255)) << 24 | r << 16 | g << 8 | b;
			}
		}
		return tex;
	}

	/// The race seal at the zone's centre, tinted; each texel byte holds a 7-bit
	/// alpha and a highlight bit.
	private void paintSeal(ElementRollScreen.Frame f, int[] tint, int top, int rows, int step, ElementRollScreen.Clip clip) {
		// If the catalog lookup throws, the seal is simply left out.
		SkillTreeCatalog catalog;
		try {
			catalog = SkillTreeCatalog.get();
		}
		catch (RuntimeException exception) {
			return;
		}
		SkillTreeSheets.Seal seal = catalog == null ? null : SkillTreeSheets.seal(catalog, stage.seal());
		if (seal == null) return;
		int[] colour = lighten(tint, 0.2);
		// Highlight texels use the seal colour lifted a further 45 per cent toward white.
		int[] light = {
				Math.round(colour[0] + (255 - colour[0]) * 0.45f),
				Math.round(colour[1] + (255 - colour[1]) * 0.45f),
				Math.round(colour[2] + (255 - colour[2]) * 0.45f)
		};
		// The seal animates by stepping through its frames, wrapping with floorMod.
		byte[] texels = seal.texels()[Math.floorMod(step, seal.frames())];
		int size = seal.size();
		int x0 = (int) jsRound(f.cols / 2.0 - size / 2.0) + clip.dx();
		int y0 = (int) jsRound(top + rows / 2.0 - size / 2.0);
		for (int y = 0; y < size; y++) {
			int ty = y0 + y;
			if (ty < clip.top() || ty >= clip.bottom() || ty < 0 || ty >= layer.rows) continue;
			for (int x = 0; x < size; x++) {
				int value = texels[y * size + x] & 0xFF;
				// For example, a byte of 0x85 gives alpha 5 << 1 = 10 with the highlight bit set.
				int alpha = (value & 0x7F) << 1;
				if (alpha == 0 || !clip.column(x0 + x)) continue;
				layer.over(x0 + x, ty, (value & 0x80) != 0 ? light : colour, alpha / 255.0);
			}
		}
	}

	/// One glyph band strip, tinted and scrolled horizontally by shift.
	private void paintBand(ElementRollScreen.Frame f, int[] tint, int shift, int seed, int y0, ElementRollScreen.Clip clip) {
		String key = stage.glyphs() + "_" + seed;
		// HashMap.computeIfAbsent stores nothing when the reader returns null, so a missing band
		// is looked up again on the next call.
		int[] strip = BANDS.computeIfAbsent(key, k -> readBand(stage.glyphs(), seed));
		if (strip == null || strip.length < 2) return;
		int period = strip[0];
		int height = strip[1];
		int[] colour = lighten(tint, 0.25);
		// At most BAND rows of the strip are drawn.
		for (int y = 0; y < Math.min(BAND, height); y++) {
			int ty = y0 + y;
			if (ty < clip.top() || ty >= clip.bottom() || ty < 0 || ty >= layer.rows) continue;
			for (int x = 0; x < f.cols; x++) {
				// The strip repeats every period columns, wrapped with floorMod so negative shifts
				// work too.
				int p = strip[2 + y * period + Math.floorMod(x + shift, period)];
				int pa = p >>> 24;
				if (pa == 0 || !clip.column(x + clip.dx())) continue;
				/// The strip's own colour scales the tint.
				scratch[0] = colour[0] * (p >> 16 & 255) / 255;
				// For example, a tint channel of 200 over a strip channel of 128 gives 200 * 128 /
				// 255 = 100 in integer division.
				scratch[1] = colour[1] * (p >> 8 & 255) / 255;
				scratch[2] = colour[2] * (p & 255) / 255;
				layer.over(x + clip.dx(), ty, scratch, pa / 255.0);
			}
		}
	}

	/// Read one band strip: period and height at 0/1, then the pixels; null when
	/// the set has no such band.
	private static int @Nullable [] readBand(String set, int seed) {
		// Try-with-resources closes the image once it is copied, and it also accepts a null image.
		try (NativeImage image = SkillTreeSheets.band(set, seed)) {
			if (image == null) return null;
			int w = image.getWidth();
			int h = image.getHeight();
			int[] out = new int[2 + w * h];
			out[0] = w;
			out[1] = h;
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					out[2 + y * w + x] = image.getPixel(x, y);
			return out;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/// A button: the art plate, a key cap on the left and the label beside it.
	private void button(ElementRollScreen.Frame f, String id, String label, String key,
			int x, int y, int cols, String variant, double alpha) {
		button(f, id, label, key, x, y, cols, variant, alpha, false);
	}

	private void button(ElementRollScreen.Frame f, String id, String label, String key,
			int x, int y, int cols, String variant, double alpha, boolean disabled) {
		// State precedence runs disabled, then pressed, hover, focused, and finally idle.
		String st = disabled ? "disabled"
				: id.equals(pressed) ? "pressed"
				: id.equals(hover) ? "hover"
				: id.equals(focus) ? "focused" : "idle";
		// While a use request is out, the Open button stays drawn pressed.
		if (phase == Phase.WAITING && id.equals("open")) st = "pressed";
		int rows = 14;
		String state = st;
		put(piece("btn|" + cols + "|" + variant + "|" + state,
						() -> art(CharacterArt.buttonTexels(cols, rows, state, variant))),
				x, y, alpha, null);
		boolean paper = variant.equals("primary");
		// The key cap is its text width plus six columns.
		int capCols = (int) Math.ceil(textWidth(key, f.small(), 1) / f.t1) + 6;
		int labelCols = (int) Math.ceil(textWidth(label, f.t2(), 2) / f.t1);
		/// Cap, gap and label are centred as a group.
		int left = x + 2 + (int) jsRound((cols - capCols - 5 - labelCols) / 2.0);
		// Cap, a five-column gap and label are centred as a group within the art, and the nine-row
		// cap is centred in the 14-row button.
		int top = y + 2 + (int) jsRound((rows - 9) / 2.0);
		put(piece("cap|" + capCols + "|" + paper, () -> RacePieces.keyCap(capCols, 9, paper)),
				left, top, alpha, null);
		text(f, key, (left + capCols / 2.0f) * f.t1, (top + 4.5f) * f.t1 - 6.5f * f.small(),
				f.small(), paper ? INK : OFFWHITE, alpha, 1, true, null, null);
		text(f, label, (left + capCols + 5) * f.t1, (y + 2 + rows / 2.0f) * f.t1 - 6.5f * f.t2(),
				f.t2(), paper ? INK : OFFWHITE, disabled ? alpha * 0.45 : alpha, 2, false, null, null);
		// The box covers the art plus its two margins. A greyed button gets no box and is listed
		// instead, so act refuses it.
		if (!disabled) hits.put(id, new ElementRollScreen.Hit(x * f.t1, y * f.t1, (cols + 4) * f.t1, (rows + 4) * f.t1));
		else this.disabled.add(id);
	}

	/// The title slab with its text centred on it.
	private void slab(ElementRollScreen.Frame f, String title, double cx, int y, double alpha) {
		// Width is the title at tracking 2 plus 44 t1 of margin, in whole columns.
		int cols = (int) Math.ceil((textWidth(title, f.t1, 2) + 44 * f.t1) / f.t1);
		put(piece("slab|" + cols, () -> HeaderSlab.paint(cols, 16, true, "both")),
				jsRound(cx - cols / 2.0), y, alpha, null);
		text(f, title, (float) (cx * f.t1), (y + 0.5f) * f.t1,
				f.t1, INK, alpha, 2, true, null, null);
	}

	// ── Cached art ───────────────────────────────────────────────────────────────

	/// A dithered glow disc, cached per colour, radius and peak.
	private Texels glowDisc(int[] c, int r, double peak) {
		// Alpha falls off with the square of the distance from the centre, from the peak down to 0
		// at radius r, and is quantised to fifths by the dither.
		return piece("glow|" + key(c) + "|" + r + "|" + peak, () -> {
			Texels tex = new Texels(r * 2, r * 2);
			for (int y = 0; y < r * 2; y++) {
				for (int x = 0; x < r * 2; x++) {
					double d = ElementRollKit.hypot(x + 0.5 - r, y + 0.5 - r) / r;
					if (d >= 1) continue;
					double v = peak * (1 - d) * (1 - d);
					double l = ElementRollScreen.level(v, 5, x, y);
					if (l > 0) tex.put(x, y, c, l);
				}
			}
			return tex;
		});
	}

	/// The pip row's diamond: ink outline, dark when unlit, bevelled when lit.
	private static Texels paintPip(int[] c, boolean lit) {
		Texels tex = new Texels(7, 7);
		for (int y = 0; y < 7; y++) {
			for (int x = 0; x < 7; x++) {
				// Cells at Manhattan distance 3 from the centre form the diamond's ink outline.
				// Inside it, a lit pip has a bright centre, a lighter upper-left half and its
				// plain colour on the lower right.
				int d = Math.abs(x - 3) + Math.abs(y - 3);
				if (d == 3) tex.put(x, y, INK);
				else if (d < 3) tex.put(x, y, lit
						? (d == 0 ? lighten(c, 0.6) : (x + y < 6 ? lighten(c, 0.25) : c))
						: darken(c, 0.55));
			}
		}
		return tex;
	}

	/// A nearest-neighbour integer upscale.
	private static Texels scaled(Texels src, int k) {
		// Each source texel becomes a k by k block, so k = 4 turns 18 columns into 72.
		Texels out = new Texels(src.cols * k, src.rows * k);
		for (int y = 0; y < out.rows; y++) {
			for (int x = 0; x < out.cols; x++) {
				out.argb[y * out.cols + x] = src.argb[(y / k) * src.cols + (x / k)];
			}
		}
		return out;
	}

	/// A reusable scratch layer for the prompt's centrepiece, cleared on reuse.
	private Texels promptLayer(int w, int h) {
		// Reused while the size holds, and cleared before reuse.
		if (promptLayer == null || promptLayer.cols != w || promptLayer.rows != h)
			promptLayer = new Texels(w, h);
		else
			promptLayer.clear();
		return promptLayer;
	}

	// ── Conversions and cache glue ──────────────────────────────────

	private static Texels art(CharacterArt.Texels a) {
		// Copies as many pixels as both arrays hold.
		Texels out = new Texels(a.width, a.height);
		System.arraycopy(a.argb, 0, out.argb, 0, Math.min(a.argb.length, out.argb.length));
		return out;
	}

	private Texels piece(String key, Supplier<Texels> paint) {
		Texels value = pieces.get(key);
		if (value == null) {
			value = paint.get();
			// Past 400 entries the whole cache is emptied, which bounds memory at the cost of
			// repainting.
			if (pieces.size() > 400) pieces.clear();
			pieces.put(key, value);
		}
		return value;
	}

	private MenuTextures.@Nullable Tex tex(String key, Supplier<Texels> paint) {
		// The supplier converts the painted texels into a NativeImage pixel by pixel for
		// MenuTextures to hold under the key.
		return textures.get(key, key, () -> {
			Texels t = paint.get();
			NativeImage image = new NativeImage(t.cols, t.rows, true);
			for (int y = 0; y < t.rows; y++)
				for (int x = 0; x < t.cols; x++)
					image.setPixel(x, y, t.argb[y * t.cols + x]);
			return image;
		});
	}

	private void put(@Nullable Texels src, double x, double y, double alpha, @Nullable Clip clip) { put(src, x, y, alpha, clip, false); }

	private void put(@Nullable Texels src, double x, double y, double alpha, @Nullable Clip clip, boolean flipped) {
		// Nothing is drawn for a null sprite or a non-positive alpha, and alpha above 1 is capped.
		if (src == null || alpha <= 0) return;
		Texels L = layer;
		// The clip's shake shifts every column.
		int dx = (int) x + (clip != null ? clip.dx() : 0);
		int dy = (int) y;
		double a = Math.min(1, alpha);
		for (int j = 0; j < src.rows; j++) {
			int ty = dy + j;
			if (ty < 0 || ty >= L.rows) continue;
			if (clip != null && (ty < clip.top() || ty >= clip.bottom())) continue;
			// Flipping mirrors the rows only.
			int sj = flipped ? src.rows - 1 - j : j;
			for (int i = 0; i < src.cols; i++) {
				int tx = dx + i;
				if (tx < 0 || tx >= L.cols) continue;
				if (clip != null && !clip.column(tx)) continue;
				int p = src.argb[sj * src.cols + i];
				int pa = p >>> 24;
				if (pa == 0) continue;
				scratch[0] = (p >> 16) & 255;
				scratch[1] = (p >> 8) & 255;
				scratch[2] = p & 255;
				// Each texel is composited with its own alpha times the requested one.
				L.over(tx, ty, scratch, (pa / 255.0) * a);
			}
		}
	}

	private float advance(char c, float size) {
		// The font's advance less one, scaled by 0.8 to match glyphs drawn at size * 0.8.
		return c == ' ' ? LAB_SPACE * size : (CharacterSelectType.advance(font, c, 1) - 1) * 0.8f * size;
	}

	private float textWidth(String text, float size, float tracking) {
		// Measured in upper case, as drawn.
		String upper = text.toUpperCase(Locale.ROOT);
		if (upper.isEmpty()) return 0;
		float total = 0;
		for (int i = 0; i < upper.length(); i++) total += advance(upper.charAt(i), size) + tracking * size;
		// Tracking sits between characters only, so "AB" at size 2 and tracking 1 measures adv(A)
		// + adv(B) + 2.
		return total - tracking * size;
	}

	private void glyphs(ElementRollScreen.Frame f, String upper, float left, float top, float size, float tracking, int colour) {
		float cursor = left;
		// Glyphs are placed 2.4 sizes below top.
		float cell = top + 2.4f * size;
		for (int i = 0; i < upper.length(); i++) {
			char c = upper.charAt(i);
			if (c != ' ') CharacterSelectType.draw(f.graphics, font, String.valueOf(c), cursor, cell, size * 0.8f, 0, colour);
			cursor += advance(c, size) + tracking * size;
		}
	}

	/// The widest tracking, one notch tighter at a time, that fits the room.
	private float trackingFor(String str, float size, float room) {
		// Tries tracking 1, 0.5, 0 and -0.5 in turn; if none fits, -0.5 is used anyway.
		for (float t : new float[] {1, 0.5f, 0, -0.5f}) if (textWidth(str, size, t) <= room) return t;
		return -0.5f;
	}

	// Text is queued and drawn after the layer blit so it lands on top of it.

	private void text(ElementRollScreen.Frame f, String value, float x, float y, float size,
			int[] colour, double alpha, float tracking, boolean centre, int @Nullable [] outline, @Nullable Clip clip) {
		double a = alpha * f.alpha;
		// Text that would draw nearly invisible is skipped.
		if (a <= 0.004) return;
		String upper = value.toUpperCase(Locale.ROOT);
		// The clip's shake moves the text too, in screen units.
		float shift = clip != null ? clip.dx() * f.t1 : 0;
		f.texts.add(() -> {
			// The scissor limits the text to the clip's rows across the whole width.
			if (clip != null)
				f.graphics.enableScissor(0, clip.top() * f.t1, f.cols * f.t1, clip.bottom() * f.t1);
			try {
				float width = textWidth(upper, size, tracking);
				float left = Math.round((centre ? x - width / 2 : x) + shift);
				float top = Math.round(y);
				if (outline != null) {
					int o = Math.max(1, Math.round(size));
					int line = argb(outline, a);
					// The outline is the same text drawn eight times, offset by at least one unit
					// in each direction, before the fill goes on top.
					int[][] offsets = {{-o, 0}, {o, 0}, {0, -o}, {0, o}, {-o, -o}, {o, -o}, {-o, o}, {o, o}};
					for (int[] d : offsets) glyphs(f, upper, left + d[0], top + d[1], size, tracking, line);
				}
				glyphs(f, upper, left, top, size, tracking, argb(colour, a));
			} finally {
				if (clip != null) f.graphics.disableScissor();
			}
		});
	}

	private void play(SoundEvent sound, float pitch, float volume) {
		Minecraft mc = Minecraft.getInstance();
		// UI sounds play without a position in the world.
		if (mc == null) return;
		mc.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
	}

	// ── Pure helpers ─────────────────────────────────────────────────────────────

	private static double clamp01(double v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

	private static double jsRound(double v) { return ElementRollKit.jsRound(v); }

	/**
	 * Ordered dither: v is scaled to n steps and the cell's threshold is added, then the sum is
	 * floored and capped at n. Neighbouring cells can therefore land one step apart, and the
	 * result is a fraction of 1.
	 */
	private static double level(double v, int n, int x, int y) {
		return Math.min(n, Math.floor(clamp01(v) * n + ClanRollArt.threshold(x, y))) / n;
	}

	/**
	 * Moves each channel toward 255 by k: 125 with k = 0.2 becomes 125 + 130 * 0.2 = 151.
	 */
	private static int[] lighten(int[] c, double k) {
		return new int[] {
				(int) jsRound(c[0] + (255 - c[0]) * k),
				(int) jsRound(c[1] + (255 - c[1]) * k),
				(int) jsRound(c[2] + (255 - c[2]) * k)
		};
	}

	/**
	 * Scales each channel toward 0: with k = 0.55, 200 becomes 200 * 0.45 = 90.
	 */
	private static int[] darken(int[] c, double k) {
		return new int[] {(int) jsRound(c[0] * (1 - k)), (int) jsRound(c[1] * (1 - k)),
				(int) jsRound(c[2] * (1 - k))};
	}

	private static String key(int[] c) { return c[0] + "," + c[1] + "," + c[2]; }

	private static int argb(int[] rgb, double alpha) {
		// Alpha 0.8 gives round(204.0) = 204; the colour channels are packed as given, so each
		// must lie within 0 to 255.
		int a = (int) Math.round(clamp01(alpha) * 255);
		return a << 24 | rgb[0] << 16 | rgb[1] << 8 | rgb[2];
	}

	private static int pack(int[] rgb, double alpha) {
		return argb(rgb, alpha);
	}

	/**
	 * The lost wording is a function so that the element's name can be placed inside the sentence.
	 */
	private record Words(Function<String, String> lost, String bag, String slot) {}

	/// One race's wording for a lost element, the bag and a new slot.
	private static Words wordsOf(String race) {
		return switch (race) {
			case "hollow" -> new Words(
					lost -> "The Hogyoku devours " + lost + ".",
					"Bone bound in black: it holds what the Hogyoku gives.",
					"One more form held in the bone."
			);
			case "quincy" -> new Words(
					lost -> "Auswahlen takes " + lost + ".",
					"Sealed with the Quincy cross: His gifts kept safe.",
					"One more Schrift kept from Auswahlen."
			);
			default -> new Words(
					lost -> lost + " returns to the field of swords.",
					"A Soul Reaper's pouch, sealed with kido.",
					"One more blade kept sealed."
			);
		};
	}

	/**
	 * Display names used when a bag slot holds another race's element.
	 */
	private static final Map<String, String> RACE_NAMES = Map.of("shinigami", "Shinigami",
			"hollow", "Arrancar", "quincy", "Quincy");

	// ── Card colours ──
	private static final int[] FIELD = {11, 13, 20};
	/**
	 * Card rim colour, the same as the dim silver.
	 */
	private static final int[] RIM = ElementRollScreen.SILVER_DIM;

	// ── Modal dialogs; prev is the dialog to return to ────────────────────────────

	private record Dialog(String kind, int slot, @Nullable String then, @Nullable Dialog prev, double at, String back) {}

	/**
	 * sig records the inputs the texture was last painted with.
	 */
	private static final class CardCache {
		@Nullable Texels tex;
		String sig = "";
	}

	/**
	 * Per-card flags for drawMini; a number of 0 shows no number.
	 */
	private record Mini(boolean dim, boolean locked, boolean buyable, boolean focus, boolean flash, int number, boolean name) {}

	// ── Accessors ──

	/// The bag view, fetched once and cached until the cache is dropped.
	private ElementRollClient.BagView v() {
		if (view == null) view = ElementRollClient.view();
		return view;
	}

	/// The entry for an id in a race's pool; null for a null or empty id.
	private static ElementRollData.@Nullable Entry entryOf(String raceKey, @Nullable String id) {
		return id == null || id.isEmpty() ? null : ElementRollData.find(raceKey, id);
	}

	private ElementRollData.@Nullable Entry storedEntry(ElementRollClient.BagView v, int i) {
		// Out-of-range and empty slots give null.
		if (i < 0 || i >= v.stored().size()) return null;
		ElementRollClient.Stored it = v.stored().get(i);
		return it == null ? null : entryOf(it.race(), it.id());
	}

	private static String souls(long n) {
		// Grouped with commas, so 12345 reads 12,345; negative values show as 0.
		return String.format(Locale.US, "%,d", Math.max(0, n));
	}

	/// The scene has settled and the roll waits for a decision.
	private boolean deciding() {
		// All of these must hold: a roll is on show, no decision has been made yet, the scene has
		// settled, and the server still holds a pending roll.
		return roll != null && decidedChip == null
				&& phase == Phase.SCENE && sceneClock >= 6.95 && v().pending() != null;
	}

	private void openBag() {
		// promptClock also drives the bag's fade-in, so it is reset here.
		phase = Phase.BAG;
		promptClock = 0.0;
		bagFocus = 0;
		focus = "equip";
	}

	// ── Answers: the message is kept and applied on the next frame, judged against
	//    the view from before the request ──
	private void onAnswer(String message) {
		// Overwrites any earlier answer that has not been applied yet.
		if (awaiting != null) answered = message;
	}

	private void resolveAnswer() {
		// Does nothing until both an outstanding request and its answer exist.
		if (answered == null || awaiting == null) return;
		String message = answered;
		String kind = awaiting;
		int slot = awaitingSlot;
		String then = awaitingThen;
		ElementRollClient.BagView before = awaitingBefore;
		// Request state is cleared first, so a follow-up request below can set it anew.
		answered = null;
		awaiting = null;
		awaitingThen = null;
		awaitingBefore = null;
		ElementRollClient.BagView v = v();
		// Success is inferred from the refreshed view, not from the text: accept, deny and store
		// succeed when nothing is pending any more.
		boolean ok = switch (kind) {
			case "accept", "deny", "store" -> v.pending() == null;
			// A buy succeeds when the slot count grew.
			case "buy" -> before == null || v.slots() > before.slots();
			// Equip and release succeed when the bag contents or the current element changed; an
			// equip answer ending " is yours now." also counts.
			case "equip", "release" -> before == null
					|| !v.stored().equals(before.stored())
					|| !v.currentId().equals(before.currentId())
					|| kind.equals("equip") && message.endsWith(" is yours now.");
			default -> true;
		};
		// The note always shows, in red when the request failed, and a failure changes nothing
		// else.
		note = message;
		noteError = !ok;
		noteAt = clock;
		if (!ok) return;
		switch (kind) {
			case "accept" -> decidedChip = "Your " + info.power() + " now";
			case "deny" -> decidedChip = "Kept " + (was != null ? was.name() : "yours");
			case "store" -> {
				decidedChip = "In bag slot " + (slot + 1);
				flashSlot = slot;
				flashAt = clock;
			}
			case "buy" -> {
				// The new slot is the last bought one: going from 1 to 2 slots gives index 1,
				// shown as slot 2.
				int added = v.slots() - 1;
				bagSlot = added;
				bagFocus = added;
				flashSlot = added;
				flashAt = clock;
				play(BleachSounds.CLAN_ROLL_REVEAL_RARE.get(), 1f, 0.6f);
				// A buy started from the replace dialog stores the pending roll into the new slot
				// straight away, as a second request.
				if ("store".equals(then)) decide("store", added);
			}
			case "equip", "release" -> {
				// Equip flashes the current element card, while release flashes the slot.
				flashSlot = kind.equals("equip") ? -1 : slot;
				flashAt = clock;
			}
			default -> {}
		}
		// After a decision, focus moves to Open for the next prompt.
		if (kind.equals("accept") || kind.equals("deny") || kind.equals("store"))
			focus = "open";
	}

	/**
	 * Marks the request and captures the view before sending it, so resolveAnswer can compare.
	 */
	private void decide(String kind, int slot) {
		awaiting = kind;
		awaitingSlot = slot;
		awaitingBefore = v();
		ElementRollClient.act(kind, slot);
		play(BleachSounds.CLAN_ROLL_LOCK.get(), 1f, 0.7f);
	}

	/**
	 * Deny always asks for confirmation first.
	 */
	private void deny() { openDialog("deny", -1, null, null); }

	private void store() {
		ElementRollClient.BagView v = v();
		if (!v.owned()) {
			openDialog("buy", -1, null, null);
			return;
		}
		int slot = targetSlot(v);
		// Storing into an unbought slot offers a purchase, an occupied slot asks to replace, and
		// an empty slot stores at once.
		if (slot >= v.slots()) openDialog("buy", -1, null, null);
		else if (v.stored().get(slot) != null) openDialog("replace", slot, null, null);
		else decide("store", slot);
	}

	/**
	 * A buy carries its follow-up in awaitingThen and plays no lock sound.
	 */
	private void buy(@Nullable String then) {
		awaiting = "buy";
		awaitingSlot = -1;
		awaitingThen = then;
		awaitingBefore = v();
		ElementRollClient.act("buy", -1);
	}

	/**
	 * Bag actions work like decide, with a quieter lock sound.
	 */
	private void bagAct(String kind, int slot) {
		awaiting = kind;
		awaitingSlot = slot;
		awaitingBefore = v();
		ElementRollClient.act(kind, slot);
		play(BleachSounds.CLAN_ROLL_LOCK.get(), 1f, 0.6f);
	}
	/**
	 * A negative price never allows a purchase.
	 */
	private boolean canBuy() {
		ElementRollClient.BagView v = v();
		return v.price() >= 0 && v.souls() >= v.price();
	}

	private void openDialog(String kind, int slot, @Nullable String then, @Nullable Dialog prev) {
		// A nested dialog inherits the outer one's back focus, so leaving the chain restores the
		// focus held before the first dialog.
		dialog = new ElementRollScreen.Dialog(kind, slot, then, prev, clock, prev != null ? prev.back() : focus);
		focus = "yes";
	}

	/// Close one dialog: back to the one behind it if any, otherwise out of the
	/// dialogs with the earlier focus restored.
	private void closeDialog() {
		ElementRollScreen.Dialog d = dialog;
		// Backing out of a nested dialog restores the outer one with a fresh fade-in and puts
		// focus on More, the button that opened it.
		if (d != null && d.prev() != null) {
			ElementRollScreen.Dialog p = d.prev();
			dialog = new ElementRollScreen.Dialog(p.kind(), p.slot(), p.then(), p.prev(), clock, p.back());
			focus = "more";
		} else {
			focus = d != null ? d.back() : "accept";
			dialog = null;
		}
	}

	private void moreSlots() {
		// Works only from a replace dialog and only when slots are for sale.
		if (dialog == null || !dialog.kind().equals("replace") || v().price() < 0) return;
		openDialog("buy", -1, "store", dialog);
	}

	private void dialogYes() {
		ElementRollScreen.Dialog d = dialog;
		// A buy the souls cannot cover does nothing, even from the keyboard.
		if (d == null || (d.kind().equals("buy") && !canBuy())) return;
		dialog = null;
		// The dialog closes and focus returns before the request goes out.
		focus = d.back();
		switch (d.kind()) {
			case "replace" -> decide("store", d.slot());
			case "accept" -> decide("accept", -1);
			case "deny" -> decide("deny", -1);
			case "buy" -> buy(d.then());
			case "release" -> bagAct("release", d.slot());
			default -> {}
		}
	}

	/// The slot a store goes to: the picked slot (capped at the first unbought
	/// one), else the first empty slot, else slot 0.
	private int targetSlot(ElementRollClient.BagView v) {
		if (!v.owned()) return 0;
		// A pick is capped at the first unbought slot and at the last slot: with 2 slots and a
		// maximum of 4, picking index 3 gives 2.
		if (bagSlot >= 0) return Math.min(bagSlot, Math.min(v.slots(), v.max() - 1));
		// Otherwise the first empty bought slot is used; if none is empty, slot 0, which then gets
		// the replace dialog.
		for (int i = 0; i < v.slots(); i++) if (v.stored().get(i) == null) return i;
		return 0;
	}

	/// The store button's label for the target slot.
	private String storeLabel(ElementRollClient.BagView v) {
		// Names what Store will do for the slot targetSlot picks.
		if (!v.owned()) return "Get the Element Bag";
		int slot = targetSlot(v);
		return slot >= v.slots() ? "Buy bag slot " + (slot + 1) : "Put in bag slot " + (slot + 1);
	}

	// ── Button rows ──────────────────────────────────────────────────────────────
	private int buttonCols(ElementRollScreen.Frame f, String label, String key) {
		// Cap width, a five-column gap, the label at tracking 2, and 12 columns of padding.
		return (int) Math.ceil(textWidth(key, f.small(), 1) / f.t1) + 6
				+ 5 + (int) Math.ceil(textWidth(label, f.t2(), 2) / f.t1) + 12;
	}

	private void buttonRow(ElementRollScreen.Frame f, String[][] list, double cx, int y, double alpha) {
		int[] widths = new int[list.length];
		int total = 0;
		for (int i = 0; i < list.length; i++) {
			widths[i] = buttonCols(f, list[i][1], list[i][2]);
			total += widths[i] + BUTTON_MARGIN * 2;
		}
		// Buttons are spaced by their margins plus 6, and the whole row is centred on cx.
		total += (list.length - 1) * 6;
		int x = (int) jsRound(cx - total / 2.0);
		for (int i = 0; i < list.length; i++) {
			String[] b = list[i];
			button(f, b[0], b[1], b[2], x, y, widths[i], b[3], alpha, b.length > 4 && b[4].equals("disabled"));
			x += widths[i] + BUTTON_MARGIN * 2 + 6;
		}
	}

	// ── The answer note: shown for a while after it arrives ─────────────────
	private void noteLine(ElementRollScreen.Frame f, float x, float y, double a) {
		// Hidden when there is no note, or once 2.6 s have passed since the answer arrived.
		if (note.isEmpty() || clock - noteAt > 2.6) return;
		text(f, note, x, y, f.small(), noteError ? DANGER : PAPER,
				a, 0.5f, true, LINE, null);
		return;
	}

	// ── The decision: the buttons, the current element and the bag slots ──
	private void drawDecision(ElementRollScreen.Frame f, ElementRollClient.BagView v, int by, double a, int top) {
		// All three buttons are greyed while a request waits.
		boolean wait = awaiting != null;
		buttonRow(f, new String[][] {
				{"accept", "Accept", "Enter", "primary", wait ? "disabled" : ""},
				{"store", storeLabel(v), "B", "normal", wait ? "disabled" : ""},
				{"deny", "Deny", "Esc", "normal", wait ? "disabled" : ""}
		}, f.cols / 2.0, by, a);

		// Below 600 columns the mini cards shrink.
		boolean narrow = f.cols < 600;
		int cw = narrow ? 20 : 24;
		int ch = narrow ? 30 : 34;
		int y = top + 13;
		ElementRollData.Entry now = entryOf(race, v.currentId());
		int lx = 16;
		text(f, "Yours now", lx * f.t1, (top + 3) * f.t1, f.small(), SILVER, a, 1, false, LINE, null);
		drawMini(f, now, lx, y, cw, ch, a, new Mini(true, false, false, false, false, 0, false));
		if (now != null) text(f, now.name(), lx * f.t1, (y + ch + 3) * f.t1,
				f.small(), lighten(now.colour(), 0.2), a, 0.5f, false, LINE, null);

		int slots = v.max();
		int gap = 3;
		int width = slots * cw + (slots - 1) * gap;
		// The slot row is right-aligned 16 columns from the edge, and the current card sits 16
		// columns from the left.
		int x0 = f.cols - 16 - width;
		int target = targetSlot(v);
		String head = v.owned() ? "Element Bag " + v.slots() + "/" + v.max() : "No Element Bag";
		text(f, head, (x0 + width / 2.0f) * f.t1, (top + 3) * f.t1,
				f.small(), SILVER, a, 1, true, LINE, null);
		for (int i = 0; i < slots; i++) {
			int x = x0 + i * (cw + gap);
			// Slots past the bought count are locked, and the first of them is offered for sale.
			boolean locked = i >= v.slots();
			ElementRollData.Entry it = locked ? null : storedEntry(v, i);
			// Focus marks the store target, and a slot flashes for 0.5 s after an answer touched
			// it.
			drawMini(f, it, x, y, cw, ch, a, new Mini(false, locked,
					i == v.slots(), v.owned() && i == target, flashSlot == i && clock - flashAt < 0.5, i + 1, false));
			// Every slot is clickable, so clicking one sets the store target.
			hits.put("slot:" + i, new ElementRollScreen.Hit(x * f.t1, y * f.t1, cw * f.t1, ch * f.t1));
		}
		String under;
		int[] tone;
		boolean afford = v.price() >= 0 && v.souls() >= v.price();
		// Under the row: what storing would overwrite, or that the slot is empty, or the purchase
		// price, shown in red when it cannot be afforded.
		if (v.owned() && target < v.slots()) {
			if (storedEntry(v, target) != null) {
				under = "Replaces " + storedEntry(v, target).name();
				tone = DANGER;
			} else {
				under = "Slot " + (target + 1) + " is empty";
				tone = SILVER;
			}
		} else {
			under = v.price() < 0 ? "" : souls(v.price()) + " souls";
			tone = afford ? PAPER : DANGER;
		}
		if (!under.isEmpty()) {
			float w = textWidth(under, f.small(), 0.5f);
			// Right-aligned to the end of the row.
			text(f, under, (x0 + width) * f.t1 - w, (y + ch + 3) * f.t1, f.small(), tone,
					a, 0.5f, false, LINE, null);
		}
		noteLine(f, f.W() / 2, (by - 9) * f.t1, a);
	}

	// ── Cards: a chamfered plate with a shaded foot and a two-tone rim ──────────────

	private static Texels paintCard(int w, int h, int[] rim, int[] ground, double groundA) {
		// A chamfered card: fill inside a cut of 3 with a shaded foot, a dark outer outline and a
		// rim-coloured inner one, and a light top edge.
		Texels tex = new Texels(w, h);
		int cut = 3;
		int[] shade = darken(ground, 0.45);
		// The foot is a third of the inner height, and at least 2 rows.
		int foot = Math.max(2, (int) Math.floor((h - 4) / 3.0));
		for (int y = 2; y < h - 2; y++) {
			for (int x = 2; x < w - 2; x++) {
				if (!inCut(x - 1, y - 1, w - 2, h - 2, cut - 1)) continue;
				int yy = y - (h - 2 - foot);
				// Further down the foot the dither lets more shade through, up to 55 per cent at
				// the bottom row.
				tex.put(x, y, yy >= 0 && ClanRollArt.threshold(x, y) < (yy + 1.0) / foot * 0.55 ? shade : ground,
						groundA);
			}
		}
		cardFrame(tex, 0, 0, w, h, darken(rim, 0.45), cut);
		cardFrame(tex, 1, 1, w - 2, h - 2, rim, cut - 1);
		for (int x = cut; x < w - cut; x++) tex.put(x, 1.0, lighten(rim, 0.3));
		return tex;
	}

	/// Inside a w×h rectangle with its corners cut diagonally by cut cells.
	private static boolean inCut(int x, int y, int w, int h, int cut) {
		// With cut 2 in a 10 by 10 box, (0, 0) and (1, 0) are cut away and (1, 1) is kept, because
		// each corner drops the cells whose distances from it along both axes sum to less than
		// cut.
		return x >= 0 && y >= 0 && x < w && y < h && x + y >= cut && w - 1 - x + y >= cut
				&& x + h - 1 - y >= cut && w - 1 - x + h - 1 - y >= cut;
	}

	/// The outline of the cut rectangle.
	private static void cardFrame(Texels tex, int ox, int oy, int w, int h, int[] c, int cut) {
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// A cell belongs to the outline when it is inside the shape but one of its side
				// neighbours is not.
				if (inCut(x, y, w, h, cut) && (!inCut(x - 1, y, w, h, cut) || !inCut(x + 1, y, w, h, cut)
						|| !inCut(x, y - 1, w, h, cut) || !inCut(x, y + 1, w, h, cut)))
					tex.put(ox + x, oy + y, c);
			}
		}
	}

	/**
	 * A six by six glyph; the 8 by 8 cell leaves a one-cell border for the outline.
	 */
	private static final String[] PADLOCK = {"..##..", ".#..#.", ".#..#.", "######", "##..##", "######"};

	/// The padlock glyph in an 8×8 cell with an ink outline.
	private static Texels paintPadlock(int[] c) {
		Texels tex = new Texels(8, 8);
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				// The shackle rows above row 4 are lighter, and the empty cells beside the glyph
				// get ink.
				if (padlockAt(x, y)) tex.put(x, y, y >= 4 ? c : lighten(c, 0.2));
				else if (padlockAt(x - 1, y) || padlockAt(x + 1, y) || padlockAt(x, y - 1) || padlockAt(x, y + 1))
					tex.put(x, y, INK);
			}
		}
		return tex;
	}

	private static boolean padlockAt(int x, int y) {
		// Shifted by one to centre the glyph in the 8 by 8 cell; anything outside the pattern
		// counts as empty.
		int r = y - 1;
		int q = x - 1;
		return r >= 0 && r < PADLOCK.length && q >= 0 && q < PADLOCK[r].length() && PADLOCK[r].charAt(q) == '#';
	}

	/// A small card: a padlock when locked, the element's glow and mark when held,
	/// "Empty" on wide empty cards, plus the optional number and name.
	private void drawMini(ElementRollScreen.Frame f, ElementRollData.@Nullable Entry entry, int x, int y, int w, int h,
			double a, Mini o) {
		// Rim precedence: focus, then flash, then locked, which is brighter when the slot is
		// buyable.
		int[] rim = o.focus() ? PAPER
				: o.flash() ? lighten(SILVER, 0.4)
				: o.locked() ? (o.buyable() ? SILVER : darken(RIM, 0.3)) : RIM;
		int[] ground = o.locked() ? new int[] {7, 8, 12} : FIELD;
		// Cached per size, rim and lock state; the ground follows the lock state, so it needs no
		// key of its own.
		put(piece("mini|" + w + "|" + h + "|" + key(rim) + "|" + (o.locked() ? 1 : 0),
				() -> paintCard(w, h, rim, ground, 0.97)), x, y, a, null);
		double cx = x + w / 2.0;
		boolean tall = h >= 70;
		// With a name below, the art moves up by 8 on tall cards and by 4 on short ones.
		double cy = y + h / 2.0 - (o.name() ? (tall ? 8 : 4) : 0);
		if (o.locked()) {
			// Cards 40 or more columns wide get the padlock at double size.
			int k = w >= 40 ? 2 : 1;
			boolean lit = o.buyable();
			Texels lock = piece("padlock|" + (lit ? 1 : 0) + "|" + k,
					() -> scaled(paintPadlock(lit ? PAPER : SILVER_DIM), k));
			put(lock, jsRound(cx - 4 * k), jsRound(cy - 4 * k), a * (lit ? 1 : 0.6), null);
		} else if (entry != null) {
			int r = (int) jsRound(Math.min(w, h) * 0.45);
			put(glowDisc(entry.colour(), r, o.dim() ? 0.3 : 0.5), jsRound(cx - r), jsRound(cy - r), a, null);
			if (!entry.letter().isEmpty()) {
				// Letter size grows with card height, with 30 rows as the base.
				float size = (float) (f.t1 * Math.max(1, h / 30.0));
				text(f, entry.letter(), (float) (cx * f.t1), (float) (cy * f.t1 - 8 * size), size,
						lighten(entry.colour(), 0.35), a, 0, true, entry.deep(), null);
			} else {
				int sh = (int) Math.max(8, jsRound(h * 0.8));
				Texels sprite = ElementRollModels.weapon(entry.id(), sh, 0, -18, false,
						lighten(entry.colour(), 0.25), 0);
				put(sprite, jsRound(cx - sh / 2.0), jsRound(cy - sh / 2.0), a, null);
			}
		} else if (w >= 40) {
			text(f, "Empty", (float) (cx * f.t1), (float) (cy * f.t1 - 8 * f.small()), f.small(), SILVER_DIM, a,
					1, true, null, null);
		}
		if (o.number() > 0) {
			text(f, String.valueOf(o.number()), (x + 3) * f.t1, (y + 2) * f.t1, f.small(),
					o.focus() ? PAPER : SILVER_DIM, a, 0, false, LINE, null);
		}
		if (o.name() && entry != null) {
			float size = f.small();
			text(f, entry.name(), (float) (cx * f.t1), (y + h - (tall ? 20 : 11)) * f.t1, size,
					lighten(entry.colour(), 0.2), a, trackingFor(entry.name(), size, (w - 4) * f.t1), true, LINE, null);
			if (tall) {
				ClanRollArt.Rarity R = ElementRollData.rarityTone(entry.rarity());
				text(f, R.name(), (float) (cx * f.t1), (y + h - 11) * f.t1, size, R.light(), a * 0.9,
						trackingFor(R.name(), size, (w - 4) * f.t1), true, LINE, null);
			}
		}
	}

	/// A full element card, its painted frame cached per key and repainted when its
	/// look changes; empty entries fall back to a mini card.
	private void drawCard(ElementRollScreen.Frame f, ElementRollData.@Nullable Entry entry, int x, int y, int w, int h,
			String key, double a, boolean focus, boolean dim, boolean flash, int number) {
		// With no entry, the full card falls back to a plain mini card.
		if (entry == null) {
			drawMini(f, null, x, y, w, h, a, new Mini(false, false, false, focus, false, number, false));
			return;
		}
		boolean S = still();
		// Cards animate at 12 steps a second.
		int step = S ? 0 : (int) Math.floor(clock * 12);
		int pad = 26;
		ElementRollScreen.CardCache c = cards.computeIfAbsent(key, k -> new ElementRollScreen.CardCache());
		// Repainted only when the entry, size, highlight, dimming or step changes; focus and flash
		// share one highlight.
		String sig = entry.id() + "|" + w + "|" + h + "|" + (focus || flash) + "|" + dim + "|" + step;
		if (!sig.equals(c.sig)) {
			if (c.tex == null || c.tex.cols != w + 2 * pad || c.tex.rows != h + 2 * pad)
				c.tex = new Texels(w + 2 * pad, h + 2 * pad);
			else
				c.tex.clear();
			ElementRollCards.paint(c.tex, entry, w, h, step / 12.0, focus || flash, S, dim);
			c.sig = sig;
		}
		// The painted card has 26 columns of margin on each side, hence the offset; dimmed cards
		// draw at 70 per cent.
		put(c.tex, x - pad, y - pad, a * (dim ? 0.7 : 1), null);
		boolean tall = h >= 70;
		// The bob phase is offset by the key length, so "now" and "slot0" bob out of step.
		int bob = S ? 0 : new int[] {0, 0, -1, -1, 0, 0, 1, 1}[Math.floorMod(step + key.length(), 8)];
		double cx = x + w / 2.0;
		double cy = y + h * (tall ? 0.4 : 0.42) + bob;
		if (!entry.letter().isEmpty()) {
			// Letters scale with height, and are at least 1.2 units.
			float size = (float) (f.t1 * Math.max(1.2, h / 26.0));
			text(f, entry.letter(), (float) (cx * f.t1), (float) (cy * f.t1 - 8 * size), size,
					lighten(entry.colour(), 0.35), a, 0, true, entry.deep(), null);
		} else {
			int sh = (int) Math.max(10, jsRound(h * (tall ? 0.66 : 0.78)));
			Texels sprite = ElementRollModels.weapon(entry.id(), sh, 0, -14, false, lighten(entry.colour(), 0.3), 0);
			put(sprite, jsRound(cx - sh / 2.0), jsRound(cy - sh / 2.0), a, null);
		}
		if (number > 0) {
			text(f, String.valueOf(number), (x + 4) * f.t1, (y + 3) * f.t1, f.small(), focus ? PAPER : SILVER, a, 0,
					false, LINE, null);
		}
		float size = f.small();
		text(f, entry.name(), (float) (cx * f.t1), (y + h - (tall ? 21 : 11)) * f.t1, size,
				lighten(entry.colour(), 0.3), a, trackingFor(entry.name(), size, (w - 6) * f.t1), true, LINE, null);
		if (tall) {
			ClanRollArt.Rarity R = ElementRollData.rarityTone(entry.rarity());
			// The tag plate fits the rarity name, but never more than the card width minus 8.
			int pc = Math.min(w - 8, (int) Math.ceil(textWidth(R.name(), size, 1) / f.t1) + 8);
			put(piece("tag|" + entry.rarity() + "|" + pc, () -> ClanRollArt.paintPlate(pc, 9, R)),
					jsRound(cx - pc / 2.0), y + h - 12, a, null);
			boolean dark = entry.rarity().equals("common") || entry.rarity().equals("legendary");
			text(f, R.name(), (float) (cx * f.t1), (y + h - 7.5f) * f.t1 - 6.5f * size, size, dark ? INK : PAPER, a,
					trackingFor(R.name(), size, (pc - 2) * f.t1), true, null, null);
		}
	}

	/// The soul currency icon, read once; a blank 1×1 if reading fails.
	private static @Nullable Texels soulIcon() {
		if (soulIcon == null) {
			// If the asset is missing, the icon stays null and the read is tried again on the next
			// call; only a failed read leaves the blank 1 by 1.
			try (InputStream in = openAsset("textures/gui/souls/soul_icon.png")) {
				if (in != null) {
					try (NativeImage image = NativeImage.read(in)) {
						Texels t = new Texels(image.getWidth(), image.getHeight());
						for (int y = 0; y < t.rows; y++)
							for (int x = 0; x < t.cols; x++)
								t.argb[y * t.cols + x] = image.getPixel(x, y);
						soulIcon = t;
					}
				}
			} catch (Exception exception) {
				soulIcon = new Texels(1, 1);
			}
		}
		return soulIcon;
	}

	// ── The confirmation dialogs ────────────────────────────────────────────────

	private double drawDialog(ElementRollScreen.Frame f) {
		ElementRollScreen.Dialog d = dialog;
		ElementRollClient.BagView v = v();
		boolean S = still();
		// Dialog time runs from when the dialog opened or was returned to.
		double t = clock - d.at();
		double a = S ? 1 : clamp01(t / 0.15);
		boolean more = d.kind().equals("replace") && v.price() >= 0;
		// Wider with three buttons, but never within 12 columns of the edges.
		int w = Math.min(more ? 312 : 272, f.cols - 24);
		int h = 136;
		int x0 = (int) jsRound(f.cols / 2.0 - w / 2.0);
		// Slides up 6 rows as it fades in over 0.15 s.
		int y0 = (int) jsRound(f.rows / 2.0 - h / 2.0)
				+ (S ? 0 : (int) jsRound((1 - ElementRollKit.easeOut(a)) * 6));

		/// The frame, then inside it the stage's wash, seal and bands.
		put(piece("dlg|" + w + "|" + h, () -> paintCard(w, h, RIM, FIELD, 0.97)), x0, y0, a, null);
		// Painting inside is clipped two cells in from the frame on every side.
		ElementRollScreen.Clip inside = new ElementRollScreen.Clip(y0 + 2, y0 + h - 2, 0, x0 + 2, x0 + w - 2);
		int[] tint = stage.base();
		put(piece("dlgwash|" + key(tint) + "|" + w + "|" + h,
						() -> washTexels(tint, w - 4, h - 4, true)),
				x0 + 2, y0 + 2, a * 0.9, inside);
		paintSeal(f, tint, y0, h, (int) Math.floor((S ? 0 : t) / 0.6), inside);
		int shift = S ? 0 : (int) Math.floor(t * 6);
		// Subtracting the inner left edge starts the band pattern at the dialog's edge wherever
		// the dialog sits.
		paintBand(f, tint, shift - (x0 + 2), 1, y0 + BAND + 4, inside);
		paintBand(f, tint, -shift - (x0 + 2), 2, y0 + h - 2 - BAND, inside);

		Words words = wordsOf(race);
		// Names fall back to "it" when the element cannot be resolved.
		ElementRollData.Entry pend = v.pending() == null ? null : entryOf(race, v.pending().id());
		String pendName = pend != null ? pend.name() : "it";
		int cy = y0 + 22;
		double cx = f.cols / 2.0;
		String title;
		String line;
		String note;
		String yes;
		switch (d.kind()) {
			case "replace" -> {
				ElementRollData.Entry old = storedEntry(v, d.slot());
				String oldName = old != null ? old.name() : "it";
				title = "Replace?";
				line = "Replace " + oldName + " with " + pendName + "?";
				note = words.lost().apply(oldName);
				yes = "Replace";
				drawCard(f, old, (int) jsRound(cx - 70), cy, 52, 56, "dlg-old", a, false, true, false, d.slot() + 1);
				drawCard(f, pend, (int) jsRound(cx + 18), cy, 52, 56, "dlg-new", a, true, false, false, 0);
				text(f, ">", f.W() / 2, (cy + 22) * f.t1, f.t1, PAPER, a, 1, true, LINE, null);
			}
			case "accept" -> {
				ElementRollData.Entry now = entryOf(race, v.currentId());
				title = "Accept?";
				yes = "Accept";
				// Old and new cards show only when a different element would replace the held one;
				// otherwise a single card appears with a keep or take line.
				if (now != null && pend != null && !now.id().equals(pend.id())) {
					line = "Replace your " + now.name() + " with " + pendName + "?";
					note = words.lost().apply(now.name());
					drawCard(f, now, (int) jsRound(cx - 70), cy, 52, 56, "dlg-old", a, false, true, false, 0);
					drawCard(f, pend, (int) jsRound(cx + 18), cy, 52, 56, "dlg-new", a, true, false, false, 0);
					text(f, ">", f.W() / 2, (cy + 22) * f.t1, f.t1, PAPER, a, 1, true, LINE, null);
				} else {
					line = now != null ? "Keep " + pendName + " as your " + info.power() + "?"
							: "Take " + pendName + " as your " + info.power() + "?";
					note = now != null ? "It is the one you hold already." : "You hold no element now.";
					drawCard(f, pend, (int) jsRound(cx - 26), cy, 52, 56, "dlg-one", a, true, false, false, 0);
				}
			}
			case "deny" -> {
				title = "Deny?";
				line = "Let " + pendName + " go?";
				note = words.lost().apply(pendName);
				yes = "Deny";
				drawCard(f, pend, (int) jsRound(cx - 26), cy, 52, 56, "dlg-one", a, true, false, false, 0);
			}
			case "release" -> {
				ElementRollData.Entry it = storedEntry(v, d.slot());
				String itName = it != null ? it.name() : "it";
				title = "Release?";
				line = "Release " + itName + " from slot " + (d.slot() + 1) + "?";
				note = words.lost().apply(itName);
				yes = "Release";
				drawCard(f, it, (int) jsRound(cx - 26), cy, 52, 56, "dlg-one", a, false, false, false, d.slot() + 1);
			}
			default -> {
				/// Buying the bag or a slot: the bag icon, the price and the souls carried.
				boolean first = !v.owned();
				title = first ? "Element Bag" : "Bag slot " + (v.slots() + 1);
				// A buy chained to a store explains that both elements are kept.
				line = "store".equals(d.then()) ? pendName + " goes into slot " + (v.slots() + 1) + "; the rest stay."
						: first ? "Holds one element besides your own." : words.slot();
				note = first ? words.bag() : (v.slots() + " of " + v.max() + " slots open now.");
				yes = "store".equals(d.then()) ? "Buy and keep both" : "Buy";
				put(piece("bagicon|" + race, () -> scaled(ElementRerollIcon.paintBag(race), 3)),
						jsRound(cx - 70), cy + 2, a, null);
				// A negative price shows as 0.
				long price = Math.max(0, v.price());
				boolean ok = v.souls() >= price;
				put(soulIcon(), jsRound(cx - 8), cy + 12, a, null);
				text(f, souls(price), (float) ((cx + 10) * f.t1), (cy + 9) * f.t1,
						f.t1 * 1.4f, ok ? PAPER : DANGER, a, 1, false, LINE, null);
				text(f, "souls - you carry " + souls(v.souls()),
						(float) ((cx - 8) * f.t1), (cy + 34) * f.t1, f.small(), ok ? SILVER : DANGER,
						a, 0.5f, false, LINE, null);
			}
		}

		slab(f, title, cx, y0 - 7, a);
		text(f, line, f.W() / 2, (y0 + 80) * f.t1, f.t2(),
				OFFWHITE, a, trackingFor(line, f.t2(), (w - 16) * f.t1), true, LINE, null);
		text(f, note, f.W() / 2, (y0 + 91) * f.t1, f.small(),
				SILVER, a, trackingFor(note, f.small(), (w - 16) * f.t1), true, LINE, null);

		/// Buy stays disabled until the souls cover the price.
		boolean poor = d.kind().equals("buy") && !canBuy();
		// The replace dialog's More button opens the purchase, and its Yes is not greyed.
		if (more) {
			buttonRow(f, new String[][] {
					{"yes", yes, "Enter", "primary"},
					{"more", "Buy more slots", "S", "normal"},
					{"no", "Back", "Esc", "normal"}
			}, cx, y0 + 104, a);
		} else {
			buttonRow(f, new String[][] {
					{"yes", yes, "Enter", "primary", poor ? "disabled" : ""},
					{"no", "Back", "Esc", "normal"}
			}, cx, y0 + 104, a);
		}
		// The fade level goes back to the caller, which uses it for the veil.
		return a;
	}

	// ── The bag browser: the current element, the bag slots, and the focused
	//    slot's details and actions ────────
	private void drawBag(ElementRollScreen.Frame f) {
		ElementRollClient.BagView v = v();
		double t = promptClock;
		boolean S = still();
		double a = S ? 1 : clamp01(t / 0.25);
		double open = S ? 1 : ElementRollKit.easeOut(clamp01(t / 0.35));
		int top = 34;
		int rows = Math.max(120, f.rows - 62 - top);
		int bottom = top + rows;
		double mid = top + rows / 2.0;
		int openRows = (int) Math.max(2, jsRound(rows * open));
		int clipTop = top + (int) jsRound((rows - openRows) / 2.0);
		ElementRollScreen.Clip clip = new ElementRollScreen.Clip(clipTop, clipTop + openRows, 0);
		paintZone(f, stage.base(), top, rows, false,
				S ? 0 : (int) Math.floor(t / 0.6), S ? 0 : (int) Math.floor(t * 6), clip);

		/// The row: the current element, then every bag slot; locked slots show a
		/// padlock, the next one its price.
		int n = v.max() + 1;
		int gap = 34;
		// n cards share the width at 40 to 70 columns each. With 500 columns and a bag of 3, (500
		// - 40 - 102 - 12) / 4 = 86, which is capped to 70, giving a height of 105 if the rows
		// allow it.
		int cw = Math.max(40, Math.min(70, (f.cols - 40 - gap * (n - 1) - 12) / n));
		int ch = Math.min(rows - 64, (int) jsRound(cw * 1.5));
		int total = n * cw + (n - 1) * gap + 12;
		int x = (int) jsRound(f.cols / 2.0 - total / 2.0);
		int y = (int) jsRound(mid - ch / 2.0) - 2;
		text(f, "Yours now", (x + cw / 2.0f) * f.t1, (y + ch + 9) * f.t1,
				f.small(), PAPER, a, 1, true, LINE, null);
		drawCard(f, entryOf(race, v.currentId()), x, y, cw, ch, "now", a, true, false,
				(flashSlot == -1) && clock - flashAt < 0.5, 0);
		// The current card is set 12 columns further from the slots.
		x += cw + gap + 12;

		// Focus is clamped because the bag size can change with an answer.
		bagFocus = Math.max(0, Math.min(v.max() - 1, bagFocus));
		for (int i = 0; i < v.max(); i++) {
			boolean locked = i >= v.slots();
			ElementRollClient.Stored it = locked ? null : v.stored().get(i);
			boolean buyable = i == v.slots();
			// The first locked slot shows its price once the bag is owned; later ones just read
			// Locked.
			String label = locked ? (buyable && v.owned() ? souls(Math.max(0, v.price())) + " souls" : "Locked")
					: "Slot " + (i + 1);
			text(f, label, (x + cw / 2.0f) * f.t1, (y + ch + 9) * f.t1,
					f.small(), (buyable ? PAPER : SILVER_DIM), a, 1, true, LINE, null);
			boolean focused = i == bagFocus;
			ElementRollData.Entry e = it == null ? null : entryOf(it.race(), it.id());
			if (e != null) {
				/// Elements of another race are shown dimmed.
				drawCard(f, e, x, y - (focused ? 3 : 0), cw, ch, "slot" + i, a, focused,
						!it.race().equals(race), (flashSlot == i) && clock - flashAt < 0.5, i + 1);
			} else {
				// Focused slots rise 3 rows.
				drawMini(f, null, x, y - (focused ? 3 : 0), cw, ch, a,
						new Mini(false, locked, buyable, focused, false, i + 1, false));
			}
			// Every slot is clickable, locked or not, to move the focus.
			hits.put("slot:" + i, new ElementRollScreen.Hit(x * f.t1, y * f.t1, cw * f.t1, ch * f.t1));
			x += cw + gap;
		}

		slab(f, "Element Bag", f.cols / 2.0, 6, a);
		String head = stage.place() + " - "
				+ (v.owned() ? v.slots() + " of " + v.max() + " slots" : "no bag yet")
				+ " - " + souls(v.souls()) + " souls";
		text(f, head, f.W() / 2, 24 * f.t1, f.small(), PAPER, a, 0.5f, true, LINE, null);

		/// The details for the focused slot and its actions.
		int i = bagFocus;
		ElementRollClient.Stored it = i < v.slots() ? v.stored().get(i) : null;
		ElementRollData.Entry e = it == null ? null : entryOf(it.race(), it.id());
		boolean wait = awaiting != null;
		String title;
		String line;
		String[][] buttons;
		// Details by case: no bag yet, a held element, an empty slot, the next slot for sale, or a
		// slot still locked behind it.
		if (!v.owned()) {
			title = "No Element Bag";
			line = "It keeps one element besides your own: " + souls(Math.max(0, v.price()))
					+ " souls (you carry " + souls(v.souls()) + ").";
			buttons = new String[][] {
					{"buy", "Get the Element Bag", "Enter", "primary", canBuy() && !wait ? "" : "disabled"},
					{"close", "Close", "Esc", "normal"}
			};
		} else if (it != null) {
			boolean other = !it.race().equals(race);
			title = e != null ? e.name() : "?";
			ElementRollData.Entry now = entryOf(race, v.currentId());
			// Equip is greyed for another race's element, while a roll waits, and while a request
			// is out.
			line = other ? "Only a " + RACE_NAMES.getOrDefault(it.race(), "?") + " can take it."
					: v.pending() != null ? "Decide on your waiting roll first."
					: "Equip swaps it with " + (now != null ? now.name() : "nothing") + ".";
			buttons = new String[][] {
					{"equip", "Equip", "Enter", "primary", (other || v.pending() != null || wait) ? "disabled" : ""},
					{"release", "Release", "X", "normal", wait ? "disabled" : ""},
					{"close", "Close", "Esc", "normal"}
			};
		} else if (i < v.slots()) {
			title = "Empty";
			line = "Put an element here when you roll one.";
			buttons = new String[][] {{"close", "Close", "Esc", "normal"}};
		} else if (i == v.slots()) {
			title = "Bag slot " + (i + 1);
			line = souls(Math.max(0, v.price())) + " souls - you carry " + souls(v.souls()) + ".";
			buttons = new String[][] {
					{"buy", "Buy bag slot " + (i + 1), "Enter", "primary", !canBuy() || wait ? "disabled" : ""},
					{"close", "Close", "Esc", "normal"}
			};
		} else {
			title = "Locked";
			line = "Buy slot " + (v.slots() + 1) + " first.";
			buttons = new String[][] {{"close", "Close", "Esc", "normal"}};
		}
		int[] tone = e != null ? lighten(e.colour(), 0.2) : OFFWHITE;
		text(f, title, f.W() / 2, (bottom + 4) * f.t1, f.t1, tone, a, 2, true, LINE, null);
		text(f, line, f.W() / 2, (bottom + 19) * f.t1, f.t2(),
				SILVER, a, trackingFor(line, f.t2(), f.W() * 0.8f), true, LINE, null);
		// A focus that is not an enabled button of this row falls back to the row's first button;
		// if that one is greyed, act still refuses it.
		boolean focusOk = false;
		for (String[] b : buttons)
			if (b[0].equals(focus) && (b.length <= 4 || !b[4].equals("disabled"))) focusOk = true;
		if (!focusOk) focus = buttons[0][0];
		buttonRow(f, buttons, f.cols / 2.0, bottom + 30, a);
		// The answer note sits just above the footer.
		noteLine(f, f.W() / 2, (bottom - 12) * f.t1, a);
	}
}
