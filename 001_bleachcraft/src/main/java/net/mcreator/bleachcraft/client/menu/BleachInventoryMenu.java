/*
 * Draws the Bleach inventory screen. Each extractRenderState call rebuilds Metrics and Geometry,
 * decodes the server snapshot into entries when `dirty` is set, steps the camera spring and the
 * open/close phase, then paints the ring, the three projected panels from back to front, the base,
 * the footer, the flights and the drag ghost. Every frame clears and refills `hits` and `anchors`,
 * so mouse handlers and flights always work against the layout painted last. Keyboard and mouse
 * both move the one selection `at` through setAt, which remembers a pick per panel and shifts the
 * camera focus. Actions go to the server as BleachInventoryActionPayload, and setSnapshot later
 * brings the refreshed data. Leaving for another screen goes through leaveFor, which queues the
 * navigation until tick sees the close animation finished.
 */
package net.mcreator.bleachcraft.client.menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.character.CharacterNameRules;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.client.customization.HumanoidCustomizationClient;
import net.mcreator.bleachcraft.client.customization.InventoryCustomizationTransition;
import net.mcreator.bleachcraft.client.elementroll.ElementBagIcon;
import net.mcreator.bleachcraft.client.inventory.BleachCatalogViewPolicy;
import net.mcreator.bleachcraft.client.inventory.BleachInventoryClient;
import net.mcreator.bleachcraft.client.inventory.BleachInventoryEntries;
import net.mcreator.bleachcraft.client.inventory.BleachInventoryViewPolicy;
import net.mcreator.bleachcraft.client.inventory.BleachItemIcons;
import net.mcreator.bleachcraft.client.inventory.BleachVirtualCatalogScreen;
import net.mcreator.bleachcraft.client.quest.QuestMapScreen;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderer;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.gear.BleachWearableCatalog;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachRarity;
import net.mcreator.bleachcraft.network.BleachInventoryActionPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * The inventory page of the Bleach menu: a ring of menu stops above three leaning
 * panels - the worn outfit, a live player preview with its weapon sockets, and a
 * filterable, paged list of everything owned.
 */
public abstract class BleachInventoryMenu extends Screen {
	// --- Layout (fractions of the screen) ---
	private static final float RING_Y = 0.052f;
	/**
	 * All ring and stage positions are fractions of the physical screen size, multiplied out in
	 * drawRing, layout and drawBase each frame.
	 */
	private static final float RING_LEFT = 0.035f;
	private static final float RING_RIGHT = 0.965f;
	private static final float RING_RULE_Y = 0.092f;
	private static final float STAGE_TOP = 0.145f;
	private static final float PANEL_H = 0.625f;
	/**
	 * Widths of panels 0, 1 and 2 as fractions of screen width; layout rounds each to whole t1
	 * texels, so at 1920 wide with t1 = 3 they come out as 528, 504 and 558 pixels.
	 */
	private static final float[] WIDTHS = {0.275f, 0.262f, 0.290f};
	/**
	 * Gap between neighbouring panels as a fraction of width; at 1920 wide it rounds to 35 pixels
	 * and is counted twice when centring the row.
	 */
	private static final float GAP = 0.018f;
	private static final float BASE_Y = 0.822f;
	private static final float BASE_LEFT = 0.090f;
	private static final float BASE_RIGHT = 0.910f;
	/**
	 * Degrees an outer panel turns toward the middle. buildProjections multiplies it by 1 - 0.6 *
	 * weight, so an out-of-focus outer panel leans 20 degrees and a focused one 8.
	 */
	private static final float LEAN = 20.0f;
	private static final float FOCUSED_LEAN = 0.4f;
	/**
	 * Perspective distance as a multiple of screen width, handed to every PanelProjection.
	 */
	private static final float PERSPECTIVE = 1.15f;
	/**
	 * Sideways stage shift per unit of camera offset from the middle panel; with the camera on
	 * panel 0 (camX 0) the whole stage moves right by 3% of the width, and on panel 2 it moves
	 * left by the same.
	 */
	private static final float SHIFT = 0.030f;
	/**
	 * Degrees of stage yaw per unit of camera offset, with the same sign rule as SHIFT.
	 */
	private static final float YAW = 4.0f;
	/**
	 * How far a panel rises, in t2 units scaled by its weight, so only the panel in front of the
	 * camera lifts fully.
	 */
	private static final float LIFT = 14.0f;
	/**
	 * Alpha of the dark overlay on a panel with weight 0; drawPanel scales it by 1 - weight, so a
	 * focused panel gets none.
	 */
	private static final float DIM = 0.42f;
	/**
	 * Spring constant for the camera; with DAMPING 19 the damping ratio is about 0.78, so the
	 * camera settles with a small overshoot.
	 */
	private static final float STIFFNESS = 150.0f;
	private static final float DAMPING = 19.0f;
	/**
	 * Slice size in t1 texels handed to each PanelPainter.
	 */
	private static final float SLICE_TEXELS = 8.0f;
	// --- Outfit page ---
	private static final int OUTFIT_ROW = 26;
	// Rows grow to fill the space the panel leaves, capped at this many texels.
	private static final int OUTFIT_ROW_MAX = 34;
	/**
	 * Vertical gap in t2 units between outfit rows; layout subtracts it when stretching rows and
	 * adds it back for the row pitch.
	 */
	private static final int OUTFIT_GAP = 3;
	/**
	 * Outfit well side in texels; slot icons and the flight target anchor are centred in it.
	 */
	private static final int OUTFIT_WELL = 24;
	// --- Items page ---
	private static final int ITEM_ROW = 20;
	private static final int ITEM_GAP = 2;
	private static final int ITEM_WELL = 18;
	/**
	 * Toolbar height in t2 units.
	 */
	private static final int TOOL_ROWS = 16;
	/**
	 * Height in t2 units of the act button at the bottom of the items panel, also reused as the
	 * ring chip height.
	 */
	private static final int ACT_ROWS = 18;
	/**
	 * Height in t2 units of the stat block that sits just above the act row.
	 */
	private static final int DETAILS_ROWS = 28;
	private static final int STRIP_FADE = 24;
	// --- Motion (start offsets and lengths in milliseconds) ---
	private static final int[] OPEN_STARTS = {90, 0, 150};
	private static final float OPEN_LENGTH = 460.0f;
	/**
	 * Close delays per panel; the right panel finishes last at 60 + 190 = 250 ms, which is when
	 * advancePhase moves CLOSE to SHUT.
	 */
	private static final int[] CLOSE_STARTS = {30, 0, 60};
	private static final float CLOSE_LENGTH = 190.0f;
	// Rows deal in one after another once the open has run this long.
	private static final float ROWS_FROM = 300.0f;
	/**
	 * Each row starts 22 ms after the one above it; dealIn multiplies this by the row's order.
	 */
	private static final float ROW_STAGGER = 22.0f;
	/**
	 * Time one row takes to deal fully in.
	 */
	private static final float ROW_DEAL = 160.0f;
	// The base reveals between these two times of the open.
	private static final float[] BASE_REVEAL = {260.0f, 700.0f};
	/**
	 * Length of one animation frame for socket and base-marker sprites; sockets cycle 24 frames,
	 * the marker 8.
	 */
	private static final long STEP_MS = 120;
	/**
	 * Flight time of an item copy between a row and a slot; equip also delays the slot blink by
	 * this much.
	 */
	private static final float FLIGHT_MS = 420.0f;
	/**
	 * Length of the full-turn twirl the preview does after an equip.
	 */
	private static final float TWIRL_MS = 900.0f;
	/**
	 * After a focus change, hover cannot change panels again for this long.
	 */
	private static final long HOVER_LOCK_MS = 180;
	/**
	 * How long the pointer must rest near another panel before settleHover focuses it.
	 */
	private static final long HOVER_DWELL_MS = 80;
	/**
	 * Time base for the selected row's strip opening.
	 */
	private static final float STRIP_OPEN_MS = 120.0f;
	/**
	 * Total blink time; blink() splits it into 60 ms quarters and dims the odd ones, giving two
	 * flashes.
	 */
	private static final float BLINK_MS = 240.0f;
	/**
	 * How long a status message replaces the generated footer line in describe.
	 */
	private static final float MESSAGE_SECONDS = 4.0f;
	// A shut book still on screen reopens after this long.
	private static final float REOPEN_AFTER_MS = 1500.0f;
	/**
	 * The model's scale is the preview clip height times this; a 200-pixel clip draws at scale 80.
	 */
	private static final float PREVIEW_SCALE = 0.40f;
	/**
	 * Where the feet sit as a fraction of clip height, turned into a model-space offset in
	 * drawPreview.
	 */
	private static final float PREVIEW_FEET = 0.474f;
	private static final int INK = 0xFF06070A;
	private static final int SLAB_INK = 0xFF06070A;
	// Slab lettering while its panel is out of focus.
	private static final int SLAB_INK_DIM = 0xFF2A303B;
	/**
	 * Ink for kickers and text on a selected (paper) row.
	 */
	private static final int KICKER_ON_PAPER = 0xFF4A5363;
	/**
	 * Colour of a set bonus line whose set is active.
	 */
	private static final int SET_ON = 0xFF77DD88;
	// Row plate colours, resting and lit, and the drop-target variant.
	private static final int[] PLATE = {0x15, 0x19, 0x22};
	private static final int[] PLATE_LIT = {0x3a, 0x42, 0x54};
	private static final int[] PLATE_DROP = {0x1e, 0x2c, 0x5c};
	private static final int[] PLATE_DROP_LIT = {0x7d, 0x8f, 0xd6};
	/**
	 * Shade applied behind the whole menu through MenuWorld.drawShade.
	 */
	private static final MenuWorld.Shade SHADE =
			new MenuWorld.Shade(0.5f, 0.8f, 0.62f, 0.9f);
	/**
	 * Prefix that t() puts in front of every key it translates.
	 */
	private static final String P = "screen.bleachcraft.inventory.";
	/**
	 * One key per outfit slot, built once so painting does not concatenate strings each frame;
	 * equip and unequipSlot build the same "slot:" + index strings to look up anchors and blinks.
	 */
	private static final String[] SLOT_KEYS = new String[BleachInventoryEntries.SLOTS.size()];

	static {
		for (int index = 0; index < SLOT_KEYS.length; index++) {
			SLOT_KEYS[index] = "slot:" + index;
		}
	}

	/**
	 * Anchor and blink keys for the three weapon sockets, in socket order.
	 */
	private static final String[] SOCKET_KEYS = {"socket:0", "socket:1", "socket:2"};
	/** The lock glyph: five columns, seven rows. */
	private static final String[] LOCK = {
			".###.",
			"#...#",
			"#...#",
			"#####",
			"##.##",
			"##.##",
			"#####",
	};

	// --- Model ---
	/** Pseudo-panel index for the ring of menu stops. */
	private static final int RING_PANEL = -1;

	// --- Input model ---
	enum Zone { RING, SLOTS, PREVIEW, SOCKETS, TOOLS, LIST, ACTS, PAGER }

	/**
	 * What the keyboard or a click is on. {@code panel} is {@link #RING_PANEL} or 0-2.
	 */
	record Sel(int panel, Zone zone, int index) {
	}

	/** One quad the cursor can hit, as laid out this frame. */
	private record Hit(float[] quad, Sel target) {
	}

	/** A stop on the ring. {@code page} stops sit on the left; the rest are right-aligned. */
	private record Stop(String id, String label, boolean here, boolean locked,
						String reason, boolean page, String key, boolean close, boolean standout) {
		Stop(String id, String label, boolean here, boolean locked,
			 String reason, boolean page, String key, boolean close) {
			this(id, label, here, locked, reason, page, key, close, false);
		}
	}

	private enum Phase { OPEN, IDLE, CLOSE, SHUT }

	/** A copy of an item flying between a row and a slot. */
	private record Flight(ItemStack stack, Identifier sprite, int spriteSize, String name,
						  float fromX, float fromY,
						  Supplier<float[]> target, long startedAt) {
	}

	/**
	 * Owns the texture cache, icons and footer; removed() closes it.
	 */
	private final MenuFrame frame = new MenuFrame("inventory", 0.5f, 0.5f);
	private final MenuTextField search = new MenuTextField(64);
	private final MenuSounds.Hover hover = new MenuSounds.Hover();
	/**
	 * Always a private copy: both the constructor and setSnapshot copy the incoming tag, and null
	 * becomes an empty tag.
	 */
	private CompoundTag snapshot;
	/**
	 * Shown in the footer for MESSAGE_SECONDS after statusAt, then describe falls back to text
	 * about the selection.
	 */
	private String statusMessage;
	private long statusAt = System.nanoTime();
	/**
	 * Client-worded reply for the last sent action; setSnapshot uses it in place of the server's
	 * plain equip text and then clears it.
	 */
	private String pendingFriendly;
	/**
	 * Set by setSnapshot and init; decode does its work only while it is set.
	 */
	private boolean dirty = true;
	private BleachInventoryData decoded = new BleachInventoryData();
	/**
	 * Every entry decoded from the snapshot, before filter, search and sort are applied.
	 */
	private List<BleachInventoryEntries.Entry> all = List.of();
	/**
	 * The filtered and sorted view that list indices, selections and pages refer to.
	 */
	private List<BleachInventoryEntries.Entry> entries = List.of();
	/**
	 * Starts as a single empty page so drawItems and firstOnPage have a page 0 before the first
	 * layout.
	 */
	private List<List<BleachInventoryEntries.PageItem>> pages = List.of(List.of());
	private int page;
	private BleachInventoryEntries.Filter filter = BleachInventoryEntries.Filter.ALL;
	/**
	 * When not null, narrows the GEAR filter to one slot; set by showSlotGear and cleared by
	 * choosing a filter, equipping into that slot or pressing Escape.
	 */
	private String slotFilter;
	private BleachInventoryViewPolicy.SortMode sort = BleachInventoryViewPolicy.SortMode.DEFAULT;
	private boolean searching;
	/**
	 * Set when "/" opens the search, so charTyped can drop the same "/" when it arrives as a
	 * character.
	 */
	private boolean swallowSlash;
	/**
	 * The panel (0-2) the camera spring pulls toward; it never holds RING_PANEL.
	 */
	private int focus = 1;
	/**
	 * The single current selection for keyboard, mouse and painting.
	 */
	private Sel at = new Sel(1, Zone.PREVIEW, 0);
	/**
	 * Last selection on each panel, indexed by panel number; recall reads it when arriving back at
	 * a panel.
	 */
	private final Sel[] memory = {
			new Sel(0, Zone.SLOTS, 1), new Sel(1, Zone.PREVIEW, 0), new Sel(2, Zone.LIST, 0)
	};
	/**
	 * The selected item kept by uid rather than by index, so it survives refiltering, resorting
	 * and new snapshots.
	 */
	private String itemUid;
	/**
	 * Camera position in panel units; starts on the middle panel, matching `focus`.
	 */
	private float camX = 1.0f;
	private float camV;
	/**
	 * Zero until the first frame; the first step then uses 1/60 s.
	 */
	private long lastFrame;
	private Phase phase = Phase.OPEN;
	private long phaseAt = System.nanoTime();
	/**
	 * Navigation queued by leaveFor; tick runs it once the phase reaches SHUT.
	 */
	private Runnable afterClose;
	/**
	 * When the book last went SHUT; tick reopens it after REOPEN_AFTER_MS if this screen is still
	 * showing.
	 */
	private long shutAt = System.nanoTime();
	/**
	 * Start time for row deal-in outside the open phase; reset whenever the list content or page
	 * changes.
	 */
	private long dealAt = System.nanoTime();
	/**
	 * Reset only on a real selection change; drives the strip opening and name scrolling.
	 */
	private long selectedAt = System.nanoTime();
	/**
	 * Blink start times by key. A start in the future, as equip sets it, keeps the key steady
	 * until that time.
	 */
	private final Map<String, Long> blinks = new HashMap<>();
	private final List<Flight> flights = new ArrayList<>();
	/**
	 * Degrees of turn added by dragging the preview; eased back to zero in drawPreview.
	 */
	private float previewYaw;
	private boolean turning;
	private float turnLastX;
	// The preview eases back to facing forward only some time after a turn ends.
	private long homeAt;
	/**
	 * Long.MIN_VALUE means no twirl; equip sets a start slightly in the future.
	 */
	private long twirlAt = Long.MIN_VALUE;
	/**
	 * False until the first mouse move, so settleHover does not act on pointer coordinates never
	 * set.
	 */
	private boolean pointerSeen;
	private float pointerX;
	private float pointerY;
	/**
	 * Nano time until which hovering cannot switch panels; set by focusPanel.
	 */
	private long hoverLockUntil;
	/**
	 * The panel the pointer is resting near, or -1; settleHover focuses it after the dwell.
	 */
	private int hoverIntent = -1;
	private long hoverSince;
	/**
	 * A press on a worn slot or a gear row sets dragSlot or dragEntry, never both; mouseReleased
	 * clears them.
	 */
	private BleachInventoryEntries.Entry dragEntry;
	private String dragSlot;
	private float dragX0;
	private float dragY0;
	private float dragX;
	private float dragY;
	/**
	 * Turns true only after the pointer moves 6 t2 units from the press, so a plain click never
	 * counts as a drop.
	 */
	private boolean dragging;
	/**
	 * Outfit row index drawn with the drop plate while a gear row is dragged over panel 0, else
	 * -1.
	 */
	private int dropSlot = -1;
	private InventoryCustomizationTransition customizationTransition;
	/**
	 * Mixes the time and the identity hash so HumanoidPlayerRenderer can tell this screen's
	 * preview from another instance's.
	 */
	private final long previewInstanceId = System.nanoTime() ^ System.identityHashCode(this);
	private UUID previewPlayerId;
	/**
	 * Vertical offset of the customization transition in GUI units, kept for drawPreview's clip
	 * box.
	 */
	private int previewOffsetY;
	/**
	 * Filled in paint order each frame; hitAt scans from the end so the quad painted last wins.
	 */
	private final List<Hit> hits = new ArrayList<>();
	private final PanelProjection[] projections = new PanelProjection[3];
	/** Screen x of each panel's slab centre, where the base marker points. */
	private final float[] slabCentres = new float[3];
	/**
	 * Screen centres of slot wells, socket rings and item wells on the current page, rebuilt each
	 * frame; flights read targets from here while they fly.
	 */
	private final Map<String, float[]> anchors = new HashMap<>();
	/**
	 * Stacks built from an entry's icon item id, shared by drawEntryIcon and rarity.
	 */
	private final Map<String, ItemStack> iconStacks = new HashMap<>();
	/**
	 * Rarity per entry uid; cleared on each decode because a uid may then point at different data.
	 */
	private final Map<String, BleachRarity> rarities = new HashMap<>();
	private List<Stop> stops = List.of();
	/**
	 * Null until the first frame; the mouse handlers return early while it is null.
	 */
	private Metrics m;
	/**
	 * Null until the first frame; paginate and panelAt treat null as no layout yet.
	 */
	private Geometry geo;
	private final Map<String, String> translations = new HashMap<>();
	private final Map<String, String> keyNames = new HashMap<>();
	/**
	 * Text fitting caches keyed by text, scale, tracking and room; each is wiped once it holds
	 * FITS_KEPT entries.
	 */
	private final Map<Fit, String> ellipsised = new HashMap<>();
	private final Map<Fit, List<String>> wrapped = new HashMap<>();

	private static final int FITS_KEPT = 256;
	/**
	 * The catalog permission and weapon label the current ring was built from; refreshStops
	 * rebuilds when either changes.
	 */
	private boolean stopsCatalog;
	private String stopsWeapon;

	// The cached character name and the inputs it was built from.
	private String nameFirst;
	private String nameClan;
	private String nameAccount;
	private String nameShown = "";

	// Cached derived text, recomputed when its inputs change.
	private List<BleachInventoryEntries.Entry> uidList;
	private String uidAsked;
	private int uidAt;
	private BonusLines bonusLines;
	private StatLines statLines;
	private String hintsVerb;
	private List<MenuFrame.Hint> hintsList;

	/**
	 * Copies the snapshot so later changes to the caller's tag do not reach the screen.
	 */
	protected BleachInventoryMenu(CompoundTag snapshot, String statusMessage) {
		super(Component.literal("Bleach Inventory"));
		this.snapshot = snapshot == null ? new CompoundTag() : snapshot.copy();
		this.statusMessage = statusMessage == null ? "" : statusMessage;
	}

	/**
	 * Asks for a fresh snapshot; init calls it on every open, and the reply is expected through
	 * setSnapshot.
	 */
	protected abstract void requestSnapshot();

	/**
	 * Takes a new snapshot and status line. A pending friendly text replaces a blank reply or one
	 * starting "Equipped " or "Unequipped ", so the server's plain confirmation shows in the
	 * client's words; any other reply, such as a refusal, is kept as sent.
	 */
	public void setSnapshot(CompoundTag snapshot, String statusMessage) {
		this.snapshot = snapshot == null ? new CompoundTag() : snapshot.copy();
		String said = statusMessage == null ? "" : statusMessage;
		if (pendingFriendly != null
				&& (said.startsWith("Equipped ") || said.startsWith("Unequipped ") || said.isBlank())) {
			said = pendingFriendly;
		}
		// Cleared whatever the reply was, so only the reply that directly follows a send is ever
		// rewritten.
		pendingFriendly = null;
		this.statusMessage = said;
		statusAt = System.nanoTime();
		// Marks the data for decode on the next frame instead of decoding on the network call.
		dirty = true;
	}

	/**
	 * Stops search typing while the customization transition runs; its vertical offset is read
	 * each frame in extractRenderState.
	 */
	public void beginCustomizationTransition(InventoryCustomizationTransition transition) {
		customizationTransition = transition;
		searching = false;
	}

	/**
	 * If the book closed to make way for customization, it plays the open again when the
	 * transition hands back.
	 */
	public void finishCustomizationTransition() {
		customizationTransition = null;
		if (phase == Phase.CLOSE || phase == Phase.SHUT) {
			reopen();
		}
	}

	protected CompoundTag snapshot() {
		return snapshot;
	}

	protected String statusMessage() {
		return statusMessage;
	}

	@Override
	protected void init() {
		// Drops cached text and resets the preview owner before replaying the open and requesting
		// data.
		CharacterSelectType.invalidateAdvances();
		forget();
		previewPlayerId = minecraft != null && minecraft.player != null
				? minecraft.player.getUUID() : null;
		dirty = true;
		reopen();
		requestSnapshot();
	}

	/**
	 * Restarts the open; a navigation still queued in afterClose is dropped.
	 */
	private void reopen() {
		phase = Phase.OPEN;
		phaseAt = System.nanoTime();
		afterClose = null;
		dealAt = System.nanoTime();
	}

	/**
	 * Drops cached text, so a language change since the last open shows fresh words.
	 */
	private void forget() {
		translations.clear();
		keyNames.clear();
		ellipsised.clear();
		wrapped.clear();
		stops = List.of();
		nameAccount = null;
		bonusLines = null;
		statLines = null;
		hintsList = null;
	}

	/**
	 * The game keeps running behind the menu.
	 */
	@Override
	public boolean isPauseScreen() {
		return false;
	}

	/**
	 * Escape is handled in keyPressed instead, so it can first clear a slot filter and otherwise
	 * play the close before leaving.
	 */
	@Override
	public boolean shouldCloseOnEsc() {
		return false;
	}

	// --- Lifecycle ---
	@Override
	public void onClose() {
		if (minecraft != null) {
			minecraft.gui.setScreen(null);
		}
	}

	/**
	 * Releases this instance's preview marking and the frame's resources when the screen goes
	 * away.
	 */
	@Override
	public void removed() {
		customizationTransition = null;
		HumanoidPlayerRenderer.clearPreview(previewPlayerId, previewInstanceId);
		frame.close();
		super.removed();
	}

	// --- Frame clock ---
	@Override
	public void tick() {
		// Runs the queued navigation once the close has finished; a shut book still on
		// screen reopens after a while.
		if (phase == Phase.SHUT && afterClose != null) {
			var next = afterClose;
			afterClose = null;
			shutAt = System.nanoTime();
			next.run();
		} else if (phase == Phase.SHUT && minecraft != null
				&& minecraft.gui.screen() == this && ms(shutAt) > REOPEN_AFTER_MS) {
			reopen();
		}
	}

	/**
	 * Milliseconds since a nanoTime stamp; negative when the stamp lies in the future, which blink
	 * and twirl rely on.
	 */
	private static float ms(long since) {
		return (System.nanoTime() - since) / 1e6f;
	}

	/**
	 * When MenuGround reports stillness, every animation here jumps to its end state.
	 */
	private static boolean still() {
		return MenuGround.still();
	}

	/** Screen Effects Scale at zero flattens the panels. */
	private boolean flatPanels() {
		return minecraft != null
				&& minecraft.options.screenEffectScale().get() <= 0.0;
	}

	// --- Data ---
	private void decode() {
		if (!dirty) {
			return;
		}
		dirty = false;
		if (minecraft == null || minecraft.player == null) {
			return;
		}
		try {
			decoded = BleachInventoryData.fromNbt(snapshot, minecraft.player.registryAccess());
		} catch (RuntimeException exception) {
			// A bad snapshot shows empty slots instead of failing to open.
			BleachcraftMod.LOGGER.warn(
					"Unable to decode a Bleach inventory snapshot; showing empty slots.", exception);
			decoded = new BleachInventoryData();
		}
		all = BleachInventoryEntries.build(decoded);
		// Rarities are cached by uid, so they are dropped whenever the entries are rebuilt.
		rarities.clear();
		refilter();
	}

	/**
	 * Reapplies filter, slot filter, search and sort, then puts the selection back. If the
	 * selected uid is gone, the remembered list index is clamped instead: with index 7 remembered
	 * and 5 entries left, row 4 is chosen; with no entries, itemUid becomes null and a list
	 * selection moves to the first tool.
	 */
	private void refilter() {
		entries = BleachInventoryEntries.view(all, filter, slotFilter, search.value(), sort);
		// Pages are rebuilt first so the page lookup at the end sees the new pagination.
		paginate();
		int index = indexOfUid(itemUid);
		if (index < 0) {
			index = Math.min(memory[2].zone() == Zone.LIST ? memory[2].index() : 0, entries.size() - 1);
		}
		index = Math.max(0, index);
		itemUid = entries.isEmpty() ? null : entries.get(index).uid();
		// Only a list memory is rewritten, so a remembered toolbar or act-row pick on panel 2
		// survives.
		if (memory[2].zone() == Zone.LIST) {
			memory[2] = new Sel(2, Zone.LIST, index);
		}
		if (at.panel() == 2 && at.zone() == Zone.LIST) {
			at = entries.isEmpty() ? new Sel(2, Zone.TOOLS, 0) : new Sel(2, Zone.LIST, index);
		}
		// The page follows the selected row, so a refilter never leaves the selection on an unseen
		// page.
		page = entries.isEmpty() ? 0 : BleachInventoryEntries.pageOf(pages, index);
	}

	/**
	 * Splits the view into pages that fit the list height. Before the first layout there is a
	 * single empty page; extractRenderState refilters once geometry exists.
	 */
	private void paginate() {
		if (geo == null) {
			pages = List.of(List.of());
			return;
		}
		pages = BleachInventoryEntries.paginate(entries, sort, geo.listH, geo.itemPitch, geo.groupRuleH);
	}

	/**
	 * Finds a uid in `entries`. The cache compares the list by identity, so any new list from
	 * refilter always misses and rescans.
	 */
	private int indexOfUid(String uid) {
		if (uid == null) {
			return -1;
		}
		if (entries == uidList && uid.equals(uidAsked)) {
			return uidAt;
		}
		int found = -1;
		for (int index = 0; index < entries.size(); index++) {
			if (entries.get(index).uid().equals(uid)) {
				found = index;
				break;
			}
		}
		uidList = entries;
		uidAsked = uid;
		uidAt = found;
		return found;
	}

	/**
	 * Null when nothing is selected or the selected uid has left the view.
	 */
	private BleachInventoryEntries.Entry selectedEntry() {
		int index = indexOfUid(itemUid);
		return index < 0 ? null : entries.get(index);
	}

	/**
	 * Uid of the piece in a slot, or "" when empty. The outfit lives in its own field; other slots
	 * are looked up by key, and a key with underscores is tried again with spaces, so "a_b" also
	 * matches a stored "a b".
	 */
	private String worn(String slot) {
		if ("outfit".equals(slot)) {
			String outfit = decoded.getOutfitEquipped();
			return outfit == null ? "" : outfit;
		}
		String gear = decoded.getGearSlots().getOrDefault(slot, "");
		if ((gear == null || gear.isBlank()) && slot.indexOf('_') >= 0) {
			gear = decoded.getGearSlots().getOrDefault(slot.replace('_', ' '), "");
		}
		return gear == null ? "" : gear;
	}

	/**
	 * A slot counts as covered only while it is empty and the worn outfit covers it.
	 */
	private boolean covered(String slot) {
		return worn(slot).isBlank()
				&& BleachInventoryEntries.coveredByOutfit(slot, decoded.getOutfitEquipped());
	}

	/**
	 * Display name from the wearable catalog, falling back to the raw slot text, or "" for null.
	 */
	private static String slotName(String slot) {
		BleachWearableCatalog.Slot found = BleachWearableCatalog.Slot.from(slot);
		return found == null ? (slot == null ? "" : slot) : found.displayName();
	}

	/**
	 * Catalog display name, else the id with underscores turned into spaces, else "".
	 */
	private static String gearName(String gearId) {
		BleachWearableCatalog.Wearable wearable = BleachWearableCatalog.get(gearId);
		if (wearable != null) {
			return wearable.displayName();
		}
		return gearId == null ? "" : gearId.replace('_', ' ');
	}

	/**
	 * Weapon editor data nested in the snapshot; an empty tag when absent, so its getters fall
	 * back to their defaults.
	 */
	private CompoundTag editor() {
		return snapshot.getCompoundOrEmpty("bc_weapon_editor");
	}

	/** The race family: quincy, hollow or shinigami. */
	private String raceFamily() {
		String race = editor().getStringOr("race", "");
		if (race.isBlank() && minecraft != null && minecraft.player != null) {
			race = BleachcraftModVariables.get(minecraft.player).Race;
		}
		String r = race == null ? "" : race.toLowerCase(Locale.ROOT);
		if (r.contains("quincy")) {
			return "quincy";
		}
		boolean hollow = r.contains("hollow") || r.contains("arrancar") || r.contains("menos")
				|| r.contains("adjuchas") || r.contains("vasto") || r.contains("gillian");
		return hollow ? "hollow" : "shinigami";
	}

	private String raceLabel() {
		String race = minecraft != null && minecraft.player != null
				? BleachcraftModVariables.get(minecraft.player).Race : "";
		return race == null ? "" : race;
	}

	/**
	 * The player's stored rank run through RankData's display name.
	 */
	private String rankLabel() {
		String rank = minecraft != null && minecraft.player != null
				? BleachcraftModVariables.get(minecraft.player).Rank : "";
		return RankData.displayName(rank);
	}

	/**
	 * Rebuilt only when the account name, character name or clan changes. forget() nulls
	 * nameAccount, which forces one rebuild after a reopen.
	 */
	private String characterName() {
		LocalPlayer player = minecraft == null ? null : minecraft.player;
		if (player == null) {
			return "";
		}
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		String account = player.getName().getString();
		if (!account.equals(nameAccount)
				|| !Objects.equals(vars.CharacterName, nameFirst)
				|| !Objects.equals(vars.Clan, nameClan)) {
			// An invalid character name is passed on as blank, alongside the account name.
			CharacterNameRules.Validation name = CharacterNameRules.validate(vars.CharacterName);
			nameShown = BleachInventoryEntries.characterName(
					name.isValid() ? name.getValue() : "", vars.Clan, account);
			nameFirst = vars.CharacterName;
			nameClan = vars.Clan;
			nameAccount = account;
		}
		return nameShown;
	}

	/** The weapon page's name: spirit weapon for a Quincy, zanpakuto otherwise. */
	private String weaponLabel() {
		return t("quincy".equals(raceFamily()) ? "page.spirit_weapon" : "page.zanpakuto");
	}

	private boolean female() {
		LocalPlayer player = minecraft == null ? null : minecraft.player;
		AppearanceVariables appearance = player == null ? null : AppearanceVariables.get(player);
		return appearance != null && "female".equalsIgnoreCase(appearance.Gender);
	}

	private ItemStack held() {
		return minecraft != null && minecraft.player != null
				? minecraft.player.getMainHandItem() : ItemStack.EMPTY;
	}

	/**
	 * False when there is no player; otherwise the catalog policy decides from creative mode and
	 * the gamemaster permission.
	 */
	private boolean canUseCatalog() {
		LocalPlayer player = minecraft == null ? null : minecraft.player;
		return player != null && BleachCatalogViewPolicy.canUseCatalog(
				player.isCreative(),
				player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER));
	}

	/**
	 * Translates P + key once and caches it until forget() runs.
	 */
	private String t(String key) {
		String text = translations.get(key);
		if (text == null) {
			text = Component.translatable(P + key).getString();
			translations.put(key, text);
		}
		return text;
	}

	/**
	 * Calls with arguments are translated fresh each time because the filled text varies; with no
	 * arguments it uses the cache.
	 */
	private String t(String key, Object... args) {
		return args.length == 0 ? t(key) : Component.translatable(P + key, args).getString();
	}

	/**
	 * Translates a full key without the P prefix, cached like t().
	 */
	private String keyName(String key) {
		String text = keyNames.get(key);
		if (text == null) {
			text = Component.translatable(key).getString();
			keyNames.put(key, text);
		}
		return text;
	}

	// The cache key includes scale, tracking and room.
	private record Fit(String text, float scale, float tracking, int room) {
	}

	/**
	 * Cuts text with an ellipsis to fit `room`. The cache is wiped whole when it reaches FITS_KEPT
	 * entries, so its size never grows past 256.
	 */
	private String ellipsise(String text, float scale, float tracking, int room) {
		Fit fit = new Fit(text, scale, tracking, room);
		String shown = ellipsised.get(fit);
		if (shown == null) {
			if (ellipsised.size() >= FITS_KEPT) {
				ellipsised.clear();
			}
			shown = CharacterSelectType.ellipsise(font, text, scale, tracking, room);
			ellipsised.put(fit, shown);
		}
		return shown;
	}

	/**
	 * Wraps text to `room`; the result is copied to an immutable list so a caller cannot alter a
	 * cached value.
	 */
	private List<String> wrap(String text, float scale, float tracking, int room) {
		Fit fit = new Fit(text, scale, tracking, room);
		List<String> lines = wrapped.get(fit);
		if (lines == null) {
			if (wrapped.size() >= FITS_KEPT) {
				wrapped.clear();
			}
			lines = List.copyOf(CharacterSelectType.wrap(font, text, scale, tracking, room));
			wrapped.put(fit, lines);
		}
		return lines;
	}

	// --- Style ---
	/**
	 * Scale metrics shared by the layout and the painters: text scales are whole numbers
	 * from 1080 pixels tall up and fractional below it.
	 */
	private record Metrics(int width, int height, float guiScale, float t1, float t2, float t3) {
		/**
		 * Text scales follow screen height. Below 1080 they are fractional: at 720, t2 = 1.333, t1
		 * = 2.0, t3 = 0.667. From 1080 up t2 is floored and t1 rounded: 1440 gives t2 = 2, t1 = 3,
		 * t3 = 1; 2160 gives 4, 6 and 2.
		 */
		static Metrics of(Minecraft minecraft) {
			MenuMetrics base = MenuMetrics.of(minecraft);
			int h = base.height();
			float t2;
			float t1;
			if (h < 1080) {
				t2 = Math.max(1f, h / 540f);
				t1 = t2 * 1.5f;
			} else {
				t2 = (float) Math.floor(h / 540f);
				t1 = Math.round(t2 * 1.5f);
			}
			return new Metrics(base.width(), h, base.guiScale(), t1, t2, t2 / 2f);
		}

		/**
		 * The same metrics with each scale rounded to a whole number of at least 1, for the shared
		 * menu parts; at 720 tall this gives 2, 1 and 1.
		 */
		MenuMetrics menu() {
			return new MenuMetrics(width, height, guiScale,
					Math.max(1, Math.round(t1)), Math.max(1, Math.round(t2)), Math.max(1, Math.round(t3)));
		}
	}

	/** Everything the panels and the ring share, in physical pixels. */
	private static final class Geometry {
		float top;
		float height;
		final float[] x = new float[3];
		final float[] w = new float[3];
		float slabH;
		float ruleH;
		float rowsTop;
		// Outfit row height in texels, stretched to fill the panel between the default
		// and the cap.
		int outfitRows;
		float bonusTop;
		float previewTop;
		float previewH;
		float socketsTop;
		float itemsTop;
		float listH;
		float itemPitch;
		float groupRuleH;
		float detailsTop;
		float actsTop;
	}

	/**
	 * Lays out the three panels and their inner blocks. At 1920x1080 (t1 = 3, t2 = 2): height 675,
	 * widths 528/504/558, gap 35, first x 130; slabH 48, ruleH 46, previewTop 110, previewH 335,
	 * itemsTop 108, listH 427, detailsTop 567, actsTop 627, item pitch 44.
	 */
	private Geometry layout(Metrics m) {
		Geometry g = new Geometry();
		float t1 = m.t1();
		float u = m.t2();
		g.top = Math.round(STAGE_TOP * m.height());
		// The height is snapped to whole t1 texels so the panel body texture tiles evenly.
		g.height = Math.round(PANEL_H * m.height() / t1) * t1;
		float total = 2 * Math.round(GAP * m.width());
		for (int i = 0; i < 3; i++) {
			g.w[i] = Math.round(WIDTHS[i] * m.width() / t1) * t1;
			total += g.w[i];
		}
		// Centres the three panels and two gaps; a negative x is possible when they are wider than
		// the screen.
		float x = Math.round((m.width() - total) / 2f);
		for (int i = 0; i < 3; i++) {
			g.x[i] = x;
			x += g.w[i] + Math.round(GAP * m.width());
		}
		g.slabH = 16 * t1;
		g.ruleH = 23 * u;
		float wornBottom = g.slabH + 6 * u + g.ruleH;
		g.rowsTop = wornBottom + 3 * u;
		// Space left for outfit rows in t2 units, after the header, the bonus rule and 58 units
		// kept for the bonus text.
		float room = (g.height - g.rowsTop - g.ruleH - 58 * u) / u;
		// Each slot gets an equal share of that space minus the row gap, held between OUTFIT_ROW
		// and OUTFIT_ROW_MAX.
		g.outfitRows = Math.max(OUTFIT_ROW, Math.min(OUTFIT_ROW_MAX,
				(int) Math.floor(room / BleachInventoryEntries.SLOTS.size()) - OUTFIT_GAP));
		g.bonusTop = g.rowsTop
				+ BleachInventoryEntries.SLOTS.size() * (g.outfitRows + OUTFIT_GAP) * u + 4 * u;
		g.previewTop = g.slabH + 6 * u + g.ruleH + 2 * u;
		float socketBlock = 48 * u + 30 * u;
		// The preview takes what remains after the header, the weapons rule, 78 units for the
		// sockets and a 14-unit margin.
		g.previewH = g.height - g.previewTop - g.ruleH - socketBlock - 14 * u;
		g.socketsTop = g.previewTop + g.previewH + 6 * u + g.ruleH + 2 * u;
		g.itemsTop = g.slabH + 8 * u + 16 * u + 6 * u;
		g.actsTop = g.height - ACT_ROWS * u - 6 * u;
		// The stat block sits directly above the act row, and the list ends 16 units above the
		// stat block, leaving room for the pager.
		g.detailsTop = g.actsTop - DETAILS_ROWS * u - 2 * u;
		g.listH = g.detailsTop - g.itemsTop - 16 * u;
		g.itemPitch = (ITEM_ROW + ITEM_GAP) * u;
		g.groupRuleH = g.ruleH + ITEM_GAP * u;
		return g;
	}

	// --- Ring ---
	private List<Stop> ringStops(boolean catalog, String weapon) {
		List<Stop> list = new ArrayList<>();
		// Machine ids paired with translated labels.
		list.add(new Stop("inventory", t("page.inventory"), true, false, "", true, null, false));
		list.add(new Stop("stats", t("page.stats"), false, false, "", true, null, false));
		list.add(new Stop("skills", t("page.skills"), false, false, "", true, null, false));
		list.add(new Stop("character", t("page.character"), false, false, "", true, null, false));
		list.add(new Stop("weapon", weapon, false, false, "", true, null, false));
		list.add(new Stop("quests", t("extra.quests"), false, false, "", false, null, false));
		// The party stop is always locked and its reason is shown when it is chosen.
		list.add(new Stop("party", t("extra.party"), false, true, t("locked.party"), false, null, false));
		list.add(new Stop("faction", t("extra.faction"), false, false, "", false, null, false, true));
		// Without catalog permission the stop becomes the shop label, locked, with the permission
		// text as its reason.
		list.add(new Stop("catalog", t(catalog ? "extra.catalog" : "extra.shop"),
				false, !catalog, keyName("screen.bleachcraft.catalog.permission_required"), false, null, false));
		list.add(new Stop("vanilla", t("extra.vanilla"), false, false, "",
				false, t("key.shift_e"), false));
		list.add(new Stop("close", "", false, false, "", false, null, true));
		return list;
	}

	/** The ring's content follows the weapon label and the catalog permission. */
	private void refreshStops() {
		boolean catalog = canUseCatalog();
		String weapon = weaponLabel();
		if (stops.isEmpty() || catalog != stopsCatalog || !weapon.equals(stopsWeapon)) {
			stops = ringStops(catalog, weapon);
			stopsCatalog = catalog;
			stopsWeapon = weapon;
		}
	}

	/**
	 * Builds the ring on demand for input that arrives before the first frame.
	 */
	private List<Stop> stops() {
		if (stops.isEmpty()) {
			refreshStops();
		}
		return stops;
	}

	// --- Frame ---
	// Blurs the world behind the menu.
	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
		MenuWorld.blur(graphics);
		minecraft.gui.hud.extractDeferredSubtitles();
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
		// Metrics and geometry are rebuilt every frame, so a resize takes effect at once.
		m = Metrics.of(minecraft);
		Geometry g = layout(m);
		// Only a change of list height alters pagination, so only then is a refilter forced.
		boolean resized = geo == null || geo.listH != g.listH;
		geo = g;
		decode();
		if (resized) {
			refilter();
		}
		refreshStops();
		long now = System.nanoTime();
		// Run every frame as well as on mouse moves, so a dwell completes while the pointer stays
		// still.
		settleHover(now);
		hover.track(at);
		// Frame time is capped at 50 ms; a 200 ms hitch steps the spring as if 50 ms had passed,
		// keeping the integration stable.
		float dt = lastFrame == 0 ? 1f / 60f : Math.min(0.05f, (now - lastFrame) / 1e9f);
		lastFrame = now;
		stepCamera(dt);
		advancePhase();
		// Painting refills hits and anchors in the order drawn.
		hits.clear();
		anchors.clear();
		long animation = System.currentTimeMillis();
		// Offset of the customization transition in GUI units, or 0 when none runs.
		int offsetY = customizationTransition == null
				? 0
				: customizationTransition.captureInventoryOffsetY(animation, height);
		previewOffsetY = offsetY;
		var pose = graphics.pose();
		pose.pushMatrix();
		try {
			// Everything below is drawn in physical pixels; the GUI offset is multiplied back up
			// by the GUI scale to match.
			pose.scale(1f / m.guiScale(), 1f / m.guiScale());
			pose.translate(0f, offsetY * m.guiScale());
			MenuWorld.drawShade(graphics, frame.textures, m.menu(), SHADE, 1f);
			drawRing(graphics);
			buildProjections();
			for (int i : drawOrder()) {
				drawPanel(graphics, i, partial);
			}
			drawBase(graphics);
			frame.drawFooter(graphics, font, m.menu(), describe(), hints(), 1f);
			// Flights and the drag ghost go on a later stratum, above every panel.
			graphics.nextStratum();
			drawFlights(graphics);
			drawDrag(graphics);
		} finally {
			pose.popMatrix();
		}
	}

	/** Damped spring toward the focused panel. */
	private void stepCamera(float dt) {
		// Damped spring integrated one step per frame. With camX 1, focus 2, zero speed and dt
		// 1/60, the force is 150, speed becomes 2.5 and camX 1.042. It snaps to the target once
		// within 0.0005 and moving slower than 0.001.
		if (still() || flatPanels()) {
			camX = focus;
			camV = 0;
			return;
		}
		float force = STIFFNESS * (focus - camX) - DAMPING * camV;
		camV += force * dt;
		camX += camV * dt;
		if (Math.abs(focus - camX) < 0.0005f && Math.abs(camV) < 0.001f) {
			camX = focus;
			camV = 0;
		}
	}

	/** Moves OPEN to IDLE and CLOSE to SHUT once their animations end. */
	private void advancePhase() {
		// OPEN ends at 610 ms and CLOSE at 250 ms, the end of the last panel's animation;
		// stillness ends either at once.
		float t = ms(phaseAt);
		if (phase == Phase.OPEN && (still() || t >= OPEN_STARTS[2] + OPEN_LENGTH)) {
			phase = Phase.IDLE;
		} else if (phase == Phase.CLOSE && (still() || t >= CLOSE_STARTS[2] + CLOSE_LENGTH)) {
			phase = Phase.SHUT;
		}
	}

	/** The staggered reveal: 0 shut, 1 open, for one panel. */
	private float openness(int i) {
		float t = ms(phaseAt);
		return switch (phase) {
			case OPEN -> still() ? 1f
					: backOut(MenuPaint.clamp01((t - OPEN_STARTS[i]) / OPEN_LENGTH));
			case CLOSE -> 1f - MenuPaint.easeInOut(
					MenuPaint.clamp01((t - CLOSE_STARTS[i]) / CLOSE_LENGTH));
			case SHUT -> 0f;
			default -> 1f;
		};
	}

	/** Ease out with a slight overshoot. */
	private static float backOut(float t) {
		float s = 1.2f;
		float u = t - 1f;
		return 1f + u * u * ((s + 1f) * u + s);
	}

	/** Emphasis: 1 in front of the camera, 0 behind it. */
	private float weight(int i) {
		return Math.max(0f, 1f - Math.abs(camX - i));
	}

	/**
	 * Builds each panel's projection from camera position, weight and openness, and records slab
	 * centres for the base marker.
	 */
	private void buildProjections() {
		boolean flat = flatPanels();
		float lean = flat ? 0f : LEAN;
		float c = camX - 1f;
		float shift = flat ? 0f : -c * SHIFT * m.width();
		float yaw = flat ? 0f : -c * YAW;
		float originX = m.width() / 2f;
		float originY = geo.top + geo.height / 2f;
		float distance = PERSPECTIVE * m.width();
		float perspectiveY = geo.top + 0.46f * geo.height;
		for (int i = 0; i < 3; i++) {
			float weight = weight(i);
			// outer panels lean in; the middle panel stays face-on
			int side = i == 0 ? 1 : (i == 2 ? -1 : 0);
			// Lean shrinks toward the focused panel: 20 degrees at weight 0, 8 at weight 1.
			float settled = side * lean * (1f - 0.6f * weight);
			float lift = flat ? 0f : LIFT * m.t2() * weight;
			float open = openness(i);
			float panelYaw = 0f;
			float pitch = 0f;
			float scale = 1f;
			if (side != 0) {
				// outer panels swing in on their hinge as they open
				panelYaw = settled + (1f - open) * side * (88f - Math.abs(settled));
			} else {
				// the middle panel grows and tilts up as it opens
				scale = 0.9f + 0.1f * open;
				pitch = (1f - open) * 14f;
			}
			// The left panel hinges on its right edge, the right panel on its left edge and the
			// middle panel on its centre line.
			float hingeX = i == 0 ? geo.x[i] + geo.w[i] : (i == 2 ? geo.x[i] : geo.x[i] + geo.w[i] / 2f);
			Matrix4f matrix = PanelProjection.panelMatrix(originX, originY, shift, yaw,
					geo.x[i], geo.top, hingeX, originY, lift, panelYaw, pitch, scale);
			projections[i] = new PanelProjection(matrix, distance, originX, perspectiveY,
					MenuPaint.clamp01(open * 2.2f), geo.w[i], geo.height);
			float[] centre = projections[i].centre(0, 0, geo.w[i], geo.slabH);
			slabCentres[i] = centre[0];
		}
	}

	/** Back to front, by emphasis, so the focused page always covers the dim ones. */
	private int[] drawOrder() {
		Integer[] order = {0, 1, 2};
		Arrays.sort(order, (a, b) -> Float.compare(weight(a), weight(b)));
		return new int[] {order[0], order[1], order[2]};
	}

	private PanelPainter painter(GuiGraphicsExtractor graphics, PanelProjection projection) {
		return new PanelPainter(graphics, projection, SLICE_TEXELS * m.t1());
	}

	/**
	 * Paints one panel: body, slab, the page's contents, then the dimming overlay, all flushed in
	 * one batch.
	 */
	private void drawPanel(GuiGraphicsExtractor graphics, int i, float partial) {
		PanelProjection pj = projections[i];
		if (pj.alpha <= 0f) {
			return;
		}
		PanelPainter pp = painter(graphics, pj);
		float w = geo.w[i];
		float h = geo.height;
		float t1 = m.t1();
		// The body texture is sized in whole t1 texels and cached by size and side, so it is
		// regenerated only on resize.
		int cols = Math.max(1, Math.round(w / t1));
		int rows = Math.max(1, Math.round(h / t1));
		boolean nearRight = i == 2;
		MenuTextures.Tex body = frame.textures.get("body_" + i, cols + "x" + rows + "/" + nearRight,
				() -> InventoryArt.panelBody(cols, rows, nearRight));
		pp.tex(PanelPainter.Layer.GROUND, body, 0, 0, t1, 0xFFFFFFFF);
		drawSlab(pp, i, cols);
		switch (i) {
			case 0 -> drawOutfit(graphics, pp);
			case 1 -> drawPlayer(graphics, pp, partial);
			default -> drawItems(graphics, pp);
		}
		float dim = DIM * (1f - weight(i));
		if (dim > 0f) {
			pp.fill(PanelPainter.Layer.OVER, 0, 0, w, h, MenuPaint.fade(SLAB_INK, dim));
		}
		pp.flush();
	}

	// --- Slabs and headers ---

	private void drawSlab(PanelPainter pp, int i, int cols) {
		float t1 = m.t1();
		String flare = i == 1 ? "both" : (i == 2 ? "left" : "right");
		// Glow is 0 up to weight 0.2 and full from weight 0.8, fading the lit plate and ink in
		// between.
		float glow = MenuPaint.clamp01((weight(i) - 0.2f) / 0.6f);
		drawSlabPlate(pp, InventoryArt.slab(false, flare), flare, cols, 0xFFFFFFFF);
		if (glow > 0f) {
			drawSlabPlate(pp, InventoryArt.slab(true, flare), flare, cols, MenuPaint.white(glow));
		}
		String title = switch (i) {
			case 0 -> t("panel.outfit");
			case 1 -> characterName();
			default -> t("panel.items");
		};
		int ink = mix(SLAB_INK_DIM, SLAB_INK, glow);
		float inset = 10 * t1;
		float w = geo.w[i];
		if (i == 1) {
			// The character name shrinks to fit rather than being cut.
			float room = w - 28 * t1;
			float scale = t1;
			float tracking = 2 * t1;
			if (PanelPainter.width(font, title, scale, tracking) > room) {
				scale = m.t2();
				tracking = 2 * m.t2();
			}
			if (PanelPainter.width(font, title, scale, tracking) > room) {
				scale = m.t3() * 1.5f;
				tracking = m.t2();
			}
			float top = (geo.slabH - 16 * scale) / 2f;
			pp.textCentred(font, title, w / 2f, top, scale, tracking, ink);
			return;
		}
		float titleTop = t1;
		String kicker = i == 0
				? t("worn_count", wornCount(), BleachInventoryEntries.SLOTS.size())
				: entriesLabel();
		float titleW = PanelPainter.width(font, title, t1, 2 * t1);
		float kickerW = PanelPainter.width(font, kicker, m.t3(), 2 * m.t3());
		// Places the smaller kicker so its bottom sits 5 t1 above the title's bottom.
		float kickerY = titleTop + 16 * t1 - 16 * m.t3() - 5 * t1;
		// The kicker shows only when it fits beside the title.
		boolean kickerFits = kickerW <= w - inset * 2 - titleW - 6 * t1 - 12 * t1;
		int kickerInk = mix(SLAB_INK_DIM, KICKER_ON_PAPER, glow);
		if (i == 2) {
			pp.textRight(font, title, w - inset, titleTop, t1, 2 * t1, ink);
			if (kickerFits) {
				pp.textRight(font, kicker, w - inset - titleW - 6 * t1, kickerY,
						m.t3(), 2 * m.t3(), kickerInk);
			}
		} else {
			pp.text(font, title, inset, titleTop, t1, 2 * t1, ink);
			if (kickerFits) {
				pp.text(font, kicker, inset + titleW + 6 * t1, kickerY,
						m.t3(), 2 * m.t3(), kickerInk);
			}
		}
	}

	/** Per-channel linear blend between two packed ARGB colours. */
	private static int mix(int from, int to, float t) {
		float k = MenuPaint.clamp01(t);
		int colour = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			int a = from >>> shift & 0xFF;
			int b = to >>> shift & 0xFF;
			colour |= Math.round(a + (b - a) * k) << shift;
		}
		return colour;
	}

	/** The slab plate: its head stretched, its flared cap on the outer edge. */
	private void drawSlabPlate(PanelPainter pp, MenuTextures.Tex slab, String flare,
							   int cols, int tint) {
		float t1 = m.t1();
		int cap = Math.min(28, cols / ("both".equals(flare) ? 4 : 3));
		int head = Math.max(0, cols - cap);
		if ("left".equals(flare)) {
			pp.tex(PanelPainter.Layer.PLATES, slab, 0, 0, t1, 0, 0, cap, 16, tint);
			pp.tex(PanelPainter.Layer.PLATES, slab, cap * t1, 0, t1, 400 - head, 0, head, 16, tint);
		} else {
			pp.tex(PanelPainter.Layer.PLATES, slab, 0, 0, t1, 0, 0, head, 16, tint);
			pp.tex(PanelPainter.Layer.PLATES, slab, head * t1, 0, t1, 400 - cap, 0, cap, 16, tint);
		}
	}

	/**
	 * Counts slots whose worn id is not blank, the outfit slot included.
	 */
	private int wornCount() {
		int count = 0;
		for (String slot : BleachInventoryEntries.SLOTS) {
			if (!worn(slot).isBlank()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Counts every owned entry, not just the filtered view, with a separate text for exactly one.
	 */
	private String entriesLabel() {
		return all.size() == 1 ? t("entries.one") : t("entries", all.size());
	}

	/** A section rule with its flourish, label and optional count; returns the y below it. */
	private float sectionRule(PanelPainter pp, float x, float y, float width, String label, String count) {
		float u = m.t2();
		int cols = Math.max(40, Math.round(width / u));
		MenuTextures.Tex lines = frame.textures.get("rule_" + cols, String.valueOf(cols),
				() -> InventoryArt.ruleLines(cols));
		pp.tex(PanelPainter.Layer.PLATES, lines, x, y, u, 0xFFFFFFFF);
		int fly = InventoryArt.flourishAt(cols);
		pp.tex(PanelPainter.Layer.STRIPS, InventoryArt.flourish(), x + (fly - 15) * u, y, u, 0xFFFFFFFF);
		float mid = y + 10 * u;
		float labelTop = Math.round(mid - 8 * u + u);
		float labelX = x + 8 * u;
		float labelW = pp.text(font, label, labelX, labelTop, u, 2 * u, 0xFFEEF1F5);
		if (count != null && !count.isEmpty()) {
			float small = m.t3() * 1.5f;
			pp.text(font, count, labelX + labelW + 5 * u, labelTop + 16 * u - 16 * small,
					small, m.t3(), 0xFFB7BEC9);
		}
		return y + 23 * u;
	}

	// --- Page one: the outfit ---

	private void drawOutfit(GuiGraphicsExtractor graphics, PanelPainter pp) {
		PanelProjection pj = pp.projection();
		float u = m.t2();
		float left = 8 * u;
		float width = geo.w[0] - 16 * u;
		sectionRule(pp, left, geo.slabH + 6 * u, width, t("rule.worn"), null);
		int cols = Math.max(25, Math.round(width / u));
		int rowRows = geo.outfitRows;
		MenuTextures.Tex plate = plate("outfit", cols, rowRows, PLATE, PLATE_LIT);
		MenuTextures.Tex plateDrop = plate("outfit_drop", cols, rowRows, PLATE_DROP, PLATE_DROP_LIT);
		MenuTextures.Tex strip = frame.textures.get("outfit_strip", cols + "x" + rowRows,
				() -> BleachCatalogScreen.paintStrip(cols, rowRows));
		MenuTextures.Tex well = well(OUTFIT_WELL, false);
		MenuTextures.Tex wellPaper = well(OUTFIT_WELL, true);
		// During the open rows wait ROWS_FROM; afterwards they count from dealAt.
		float rowsIn = rowsIn();
		for (int index = 0; index < BleachInventoryEntries.SLOTS.size(); index++) {
			String slot = BleachInventoryEntries.SLOTS.get(index);
			float top = geo.rowsTop + index * (rowRows + OUTFIT_GAP) * u;
			float rowH = rowRows * u;
			Sel sel = new Sel(0, Zone.SLOTS, index);
			hits.add(new Hit(pj.quad(left, top, width, rowH), sel));
			anchors.put(SLOT_KEYS[index],
					pj.centre(left + 6 * u, top + (rowH - OUTFIT_WELL * u) / 2f, OUTFIT_WELL * u, OUTFIT_WELL * u));
			float dealt = dealIn(index, rowsIn);
			if (dealt <= 0f) {
				continue;
			}
			boolean selected = at.equals(sel);
			float blink = blink(SLOT_KEYS[index]);
			int tint = MenuPaint.white(dealt * blink);
			// Rows slide in from 10 t2 units to the left as they deal in.
			float dx = (1f - dealt) * -10 * u;
			pp.tex(PanelPainter.Layer.PLATES, dropSlot == index ? plateDrop : plate, left + dx, top, u, tint);
			if (selected) {
				// The selected strip opens from the left as stripOpen rises, at least one texel
				// wide.
				pp.tex(PanelPainter.Layer.STRIPS, strip, left + dx, top, u,
						0, 0, Math.max(1, Math.round(strip.width() * stripOpen())), strip.height(), tint);
			}
			float wellX = left + dx + 4 * u;
			float wellY = top + (rowH - OUTFIT_WELL * u) / 2f;
			pp.tex(PanelPainter.Layer.WELLS, selected ? wellPaper : well, wellX, wellY, u, tint);
			String gearId = worn(slot);
			boolean isCovered = covered(slot);
			// Icons appear once the row has fully dealt in.
			if (dealt >= 1f) {
				if (!gearId.isBlank()) {
					drawGearIcon(pp, gearId, wellX + 2 * u, wellY + 2 * u, 20 * u, 20);
				} else {
					// An empty slot shows its slot glyph.
					Identifier icon = BleachItemIcons.slotIcon(slot, isCovered);
					float size = ITEM_WELL * u;
					pp.tex(PanelPainter.Layer.ICONS,
							new MenuTextures.Tex(icon, ITEM_WELL, ITEM_WELL),
							wellX + (OUTFIT_WELL * u - size) / 2f, wellY + (OUTFIT_WELL * u - size) / 2f,
							u, tint);
				}
			}
			float textX = wellX + OUTFIT_WELL * u + 6 * u;
			float room = left + width - 8 * u - textX;
			float textH = 16 * m.t3() + 3 * u + 16 * u;
			float textTop = top + (rowH - textH) / 2f;
			pp.text(font, slotName(slot).toUpperCase(Locale.ROOT), textX, textTop,
					m.t3(), 2 * m.t3(), MenuPaint.fade(selected ? KICKER_ON_PAPER : 0xFFB7BEC9, dealt));
			String name;
			int colour;
			boolean small;
			if (!gearId.isBlank()) {
				name = gearName(gearId);
				colour = BleachRarity.ofGear(gearId).colour(selected);
				// Gear names longer than 22 characters use the small scale.
				small = name.length() > 22;
			} else if (isCovered) {
				name = t("slot.covered");
				colour = selected ? KICKER_ON_PAPER : 0xFF8B93A0;
				small = true;
			} else {
				name = t("slot.empty");
				colour = selected ? KICKER_ON_PAPER : 0xFF8B93A0;
				small = false;
			}
			drawName(pp, name, textX, textTop + 16 * m.t3() + 3 * u, room,
					small, selected, MenuPaint.fade(colour, dealt));
		}
		float bonus = sectionRule(pp, left, geo.bonusTop, width, t("rule.bonuses"), null);
		drawBonuses(pp, left + 6 * u, bonus + 3 * u, width - 12 * u);
	}

	/**
	 * A row name: whole when it fits, scrolled back and forth on a selected row, and
	 * otherwise cut with an ellipsis.
	 */
	private void drawName(PanelPainter pp, String name, float x, float y, float room,
						  boolean small, boolean selected, int colour) {
		float scale = small ? m.t3() * 1.5f : m.t2();
		float tracking = small ? m.t3() : m.t2();
		float width = PanelPainter.width(font, name, scale, tracking);
		if (width <= room) {
			pp.text(font, name, x, y, scale, tracking, colour);
			return;
		}
		if (selected && !still()) {
			float over = width - room;
			float period = Math.max(2400f, over / 60f * 1000f + 2000f);
			float t = (ms(selectedAt) - 600f) / period;
			float cycle = t <= 0 ? 0 : t % 2f;
			float travel = cycle <= 1f ? cycle : 2f - cycle;
			float eased = MenuPaint.easeInOut(MenuPaint.clamp01((travel - 0.15f) / 0.7f));
			float cursor = x - over * eased;
			for (int index = 0; index < name.length(); index++) {
				char character = name.charAt(index);
				float advance = CharacterSelectType.advance(font, character, scale);
				if (cursor >= x - 0.5f && cursor + advance <= x + room + 0.5f) {
					pp.text(font, String.valueOf(character), cursor, y, scale, 0, colour);
				}
				cursor += advance + tracking;
			}
			return;
		}
		pp.text(font, ellipsise(name, scale, tracking, Math.round(room)), x, y, scale, tracking, colour);
	}

	/** Cached bonus block lines and their colours, for one snapshot and selected slot. */
	private record BonusLines(BleachInventoryData data, int slot, List<String> texts, int[] colours) {
	}

	/**
	 * Shows up to four bonus lines, fewer if the panel ends sooner. The cache compares `decoded`
	 * by identity, so every decode rebuilds it.
	 */
	private void drawBonuses(PanelPainter pp, float x, float y, float width) {
		float u = m.t2();
		float scale = m.t3() * 1.5f;
		float line = 16 * scale + 4 * u;
		int selectedSlot = at.panel() == 0 && at.zone() == Zone.SLOTS ? at.index() : -1;
		// Recomputed only when the snapshot or the selected slot changes.
		if (bonusLines == null || bonusLines.data() != decoded || bonusLines.slot() != selectedSlot) {
			bonusLines = bonusLines(selectedSlot);
		}
		List<String> texts = bonusLines.texts();
		int fit = Math.max(1, (int) Math.floor((geo.height - y) / line));
		for (int index = 0; index < Math.min(Math.min(4, fit), texts.size()); index++) {
			String text = ellipsise(texts.get(index), scale, m.t3(), Math.round(width));
			pp.text(font, text, x, y + index * line, scale, m.t3(), bonusLines.colours()[index]);
		}
	}

	/**
	 * Builds the bonus lines: the stat totals (or a none line), up to two distinct set lines, then
	 * the selected slot's own piece lines when that slot is worn.
	 */
	private BonusLines bonusLines(int selectedSlot) {
		List<String> texts = new ArrayList<>();
		List<Integer> colours = new ArrayList<>();
		String totals = formatBonus(GearStatBonusService.getBonus(decoded));
		if (totals.isEmpty()) {
			texts.add(t("bonus.none"));
			colours.add(0xFF8B93A0);
		} else {
			texts.add(totals);
			colours.add(0xFFEEF1F5);
		}
		Map<String, String> equipped = GearStatBonusService.equippedCustomGear(decoded);
		// At most two distinct set lines.
		List<String> seen = new ArrayList<>();
		for (String slot : BleachInventoryEntries.SLOTS) {
			String gearId = worn(slot);
			if (gearId.isBlank()) {
				continue;
			}
			for (GearStatBonusService.TooltipLine set : GearStatBonusService
					.tooltipLineDataForGearId(gearId, equipped)) {
				// Piece lines are left to the selected-slot section; set lines already seen, or
				// beyond the second, are skipped.
				if (set.type() == GearStatBonusService.TooltipLine.Type.PIECE
						|| seen.contains(set.text()) || seen.size() >= 2) {
					continue;
				}
				seen.add(set.text());
				boolean on = set.type() == GearStatBonusService.TooltipLine.Type.SET_ACTIVE;
				texts.add(t(on ? "bonus.set_on" : "bonus.set_off", set.text()));
				colours.add(on ? SET_ON : 0xFF8B93A0);
			}
		}
		// With a worn slot selected, its own piece lines follow.
		if (selectedSlot >= 0) {
			String slot = BleachInventoryEntries.SLOTS.get(selectedSlot);
			String gearId = worn(slot);
			if (!gearId.isBlank()) {
				List<String> piece = new ArrayList<>();
				for (GearStatBonusService.TooltipLine own : GearStatBonusService
						.tooltipLineDataForGearId(gearId, equipped)) {
					if (own.type() == GearStatBonusService.TooltipLine.Type.PIECE) {
						piece.add(own.text());
					}
				}
				if (!piece.isEmpty()) {
					texts.add(slotName(slot) + ": " + String.join("  ", piece));
					colours.add(0xFFB9C6F2);
				}
			}
		}
		// Unboxes the colours into an array parallel to the texts.
		int[] inks = new int[colours.size()];
		for (int index = 0; index < inks.length; index++) {
			inks[index] = colours.get(index);
		}
		return new BonusLines(decoded, selectedSlot, List.copyOf(texts), inks);
	}

	/**
	 * Returns "" for a missing or zero bonus, else the non-zero stats in stat units joined by
	 * three spaces.
	 */
	private static String formatBonus(BleachWearableCatalog.StatBonus raw) {
		if (raw == null || raw.isZero()) {
			return "";
		}
		// Shown in stat units.
		BleachWearableCatalog.StatBonus bonus = GearStatBonusService.inStatUnits(raw);
		List<String> values = new ArrayList<>();
		addBonus(values, "Rei", bonus.rei());
		addBonus(values, "Def", bonus.defense());
		addBonus(values, "Zan", bonus.zanjutsu());
		addBonus(values, "Kido", bonus.kido());
		addBonus(values, "Spd", bonus.speed());
		return String.join("   ", values);
	}

	/**
	 * Whole values lose their decimals and positive ones gain a plus: 2.0 prints "+2 Rei" and -0.5
	 * prints "-0.5 Def". Zero adds nothing.
	 */
	private static void addBonus(List<String> values, String label, double amount) {
		if (amount != 0) {
			values.add((amount > 0 ? "+" : "")
					+ (amount == Math.rint(amount) ? Long.toString(Math.round(amount))
					: String.format(Locale.ROOT, "%.1f", amount)) + " " + label);
		}
	}

	/** A piece's own pixel art, else its slot's silhouette. */
	private void drawGearIcon(PanelPainter pp, String gearId, float x, float y, float box, int size) {
		float u = m.t2();
		Identifier icon = BleachItemIcons.pixelGear(gearId, female(), size);
		int drawn = size;
		if (icon == null) {
			BleachWearableCatalog.Slot slot = BleachWearableCatalog.requiredSlot(gearId);
			icon = BleachItemIcons.slotIcon(slot == null ? "outfit" : slot.id(), false);
			drawn = ITEM_WELL;
		}
		float px = drawn * u;
		pp.tex(PanelPainter.Layer.ICONS, new MenuTextures.Tex(icon, drawn, drawn),
				x + (box - px) / 2f, y + (box - px) / 2f, u, 0xFFFFFFFF);
	}

	/**
	 * Gear uses pixel art, the element bag and reroll use their race icons, and everything else
	 * draws its stack or sprite.
	 */
	private void drawEntryIcon(GuiGraphicsExtractor graphics, PanelPainter pp, BleachInventoryEntries.Entry entry,
							   float x, float y, float box) {
		if (entry.kind() == BleachInventoryEntries.Kind.GEAR) {
			drawGearIcon(pp, entry.id(), x, y, box, 16);
			return;
		}
		Identifier rerollIcon = elementRerollIcon(entry);
		if (rerollIcon != null) {
			pp.around(PanelPainter.Layer.ICONS, x, y, box, box,
					() -> BleachItemIcons.drawTexture(graphics, rerollIcon,
							ITEM_WELL, ITEM_WELL, x, y, box));
			return;
		}
		// A virtual entry with no stack but an icon item id draws a stack built from that id,
		// cached in iconStacks.
		ItemStack stack = entry.stack().isEmpty() && !entry.iconItem().isEmpty()
				? iconStacks.computeIfAbsent(entry.iconItem(), BleachInventoryEntries::itemStack)
				: entry.stack();
		pp.around(PanelPainter.Layer.ICONS, x, y, box, box,
				() -> BleachItemIcons.draw(graphics, font, stack, entry.sprite(),
						entry.label(), x, y, box));
	}

	/**
	 * Only two virtual ids get a race-specific icon; every other entry returns null.
	 */
	private Identifier elementRerollIcon(BleachInventoryEntries.Entry entry) {
		if (entry != null && entry.kind() == BleachInventoryEntries.Kind.VIRTUAL
				&& "item:element_bag".equals(entry.id())) {
			return ElementBagIcon.icon(raceFamily());
		}
		return entry != null && entry.kind() == BleachInventoryEntries.Kind.VIRTUAL
				&& "item:element_reroll".equals(entry.id())
				? ElementRollClient.icon(raceFamily()) : null;
	}

	/**
	 * Cached per uid until the next decode; virtual entries take their rarity from the icon stack
	 * when they have one.
	 */
	private BleachRarity rarity(BleachInventoryEntries.Entry entry) {
		return rarities.computeIfAbsent(entry.uid(), uid -> switch (entry.kind()) {
			case GEAR -> BleachRarity.ofGear(entry.id());
			case PHYSICAL -> BleachRarity.of(entry.stack());
			case VIRTUAL -> BleachRarity.of(entry.iconItem().isEmpty()
					? entry.stack() : iconStacks.computeIfAbsent(entry.iconItem(), BleachInventoryEntries::itemStack));
		});
	}

	// --- Page two: the character and the weapon sockets ---

	private void drawPlayer(GuiGraphicsExtractor graphics, PanelPainter pp, float partial) {
		PanelProjection pj = pp.projection();
		float u = m.t2();
		float left = 8 * u;
		float width = geo.w[1] - 16 * u;
		sectionRule(pp, left, geo.slabH + 6 * u, width, t("rule.character"), null);
		Sel previewSel = new Sel(1, Zone.PREVIEW, 0);
		boolean selected = at.equals(previewSel);
		hits.add(new Hit(pj.quad(left, geo.previewTop, width, geo.previewH), previewSel));
		int floorCols = Math.max(8, Math.round(width / u));
		MenuTextures.Tex floor = frame.textures.get("floor", floorCols + "x26",
				() -> InventoryArt.floor(floorCols, 26));
		pp.tex(PanelPainter.Layer.WELLS, floor, left, geo.previewTop + geo.previewH - 26 * u, u, 0xFFFFFFFF);
		float boxTop = geo.previewTop;
		float boxH = geo.previewH;
		// The model, then the selection brackets over it.
		pp.run(PanelPainter.Layer.WELLS, () ->
				drawPreview(graphics, pj, left, boxTop, width, boxH, partial));
		if (selected) {
			int bc = Math.max(8, Math.round(width / u));
			int br = Math.max(8, Math.round(geo.previewH / u));
			MenuTextures.Tex corners = frame.textures.get("brackets", bc + "x" + br,
					() -> InventoryArt.brackets(bc, br));
			pp.tex(PanelPainter.Layer.WELLS, corners, left, geo.previewTop, u, 0xFFFFFFFF);
		}
		// The race, then the rank beneath it when it differs.
		float small = m.t3() * 1.5f;
		pp.text(font, raceLabel().toUpperCase(Locale.ROOT), left + 6 * u, geo.previewTop + 5 * u,
				small, 2 * m.t3(), 0xFFEEF1F5);
		String rank = rankLabel();
		if (!rank.isBlank() && !rank.equalsIgnoreCase(raceLabel())) {
			pp.text(font, rank.toUpperCase(Locale.ROOT), left + 6 * u,
					geo.previewTop + 5 * u + 16 * small + 3 * u, m.t3(), 2 * m.t3(), 0xFFB7BEC9);
		}
		pp.text(font, t("preview.drag").toUpperCase(Locale.ROOT), left + 6 * u,
				geo.previewTop + geo.previewH - 4 * u - 16 * m.t3(), m.t3(), 2 * m.t3(), 0xFF8B93A0);
		float rulesTop = geo.previewTop + geo.previewH + 6 * u;
		sectionRule(pp, left, rulesTop, width, t("rule.weapons"), null);
		// The panel width is split into thirds, one per socket, each centred in its third.
		float third = Math.round(width / 3f);
		String race = raceFamily();
		// Socket art per kind: spirit weapon, sheathed, offhand.
		String[] kinds = {"spirit_weapon", "sheathe", "offhand"};
		// The first socket never holds an item; it opens the weapon editor.
		ItemStack[] items = {ItemStack.EMPTY, decoded.getWeaponSlot(), decoded.getOffhandWeaponSlot()};
		String[] labels = {weaponLabel(), t("socket.sheathed"), t("socket.offhand")};
		// Animation frame for a focused socket.
		int step = (int) ((System.currentTimeMillis() / STEP_MS) % 24);
		for (int index = 0; index < 3; index++) {
			Sel sel = new Sel(1, Zone.SOCKETS, index);
			boolean focused = at.equals(sel);
			float centre = left + third * index + third / 2f;
			float ring = 48 * u;
			float ringX = centre - ring / 2f;
			float ringY = geo.socketsTop;
			hits.add(new Hit(pj.quad(centre - third / 2f, ringY, third, ring + 26 * u), sel));
			anchors.put(SOCKET_KEYS[index], pj.centre(ringX, ringY, ring, ring));
			boolean filled = index != 0 && !items[index].isEmpty();
			int col;
			int row;
			// A focused socket plays across 24 frames on sheet row 1 (empty) or row 2 (filled);
			// otherwise row 0 shows frame 0 for empty or 1 for filled, in 48-texel cells.
			if (focused && !still()) {
				col = step;
				row = filled ? 2 : 1;
			} else {
				col = filled ? 1 : 0;
				row = 0;
			}
			float blink = blink(SOCKET_KEYS[index]);
			pp.tex(PanelPainter.Layer.WELLS, InventoryArt.ring(kinds[index], race),
					ringX, ringY, u, col * 48, row * 48, 48, 48, MenuPaint.white(blink));
			if (filled) {
				float box = 16 * u;
				float ix = centre - box / 2f;
				float iy = ringY + (ring - box) / 2f;
				ItemStack stack = items[index];
				pp.around(PanelPainter.Layer.ICONS, ix, iy, box, box,
						() -> BleachItemIcons.draw(graphics, font, stack, null,
								stack.getHoverName().getString(), ix, iy, box));
			}
			float labelY = ringY + ring + 3 * u;
			pp.textCentred(font, labels[index].toUpperCase(Locale.ROOT), centre, labelY,
					m.t3(), 2 * m.t3(), focused ? 0xFFEEF1F5 : 0xFFB7BEC9);
			float lineY = labelY + 16 * m.t3() + 3 * u;
			if (index == 0) {
				drawTiers(pp, centre, lineY);
			} else {
				// An empty socket invites putting the held item when the hand is full, else shows
				// the empty text.
				String name = items[index].isEmpty()
						? (held().isEmpty() ? t("socket.empty") : t("socket.put"))
						: items[index].getHoverName().getString();
				int colour = items[index].isEmpty() && held().isEmpty() ? 0xFF8B93A0 : 0xFFEEF1F5;
				List<String> lines = wrap(name.toUpperCase(Locale.ROOT),
						m.t3(), 2 * m.t3(), Math.round(third - 8 * u));
				// At most two wrapped lines fit under a socket.
				for (int line = 0; line < Math.min(2, lines.size()); line++) {
					float y = lineY + line * (16 * m.t3() + 2 * u);
					if (focused) {
						float lw = PanelPainter.width(font, lines.get(line), m.t3(), 2 * m.t3());
						pp.fill(PanelPainter.Layer.STRIPS, centre - lw / 2f - 3 * u, y - u,
								centre + lw / 2f + 3 * u, y + 16 * m.t3() + u, 0xFFF6F8FB);
					}
					pp.textCentred(font, lines.get(line), centre, y, m.t3(), 2 * m.t3(),
							focused ? 0xFF0A0C11 : colour);
				}
			}
		}
	}

	/** Tier pips, filled for unlocked tiers, then the highest unlocked tier's name. */
	private void drawTiers(PanelPainter pp, float centre, float y) {
		float u = m.t2();
		CompoundTag editor = editor();
		String race = raceFamily();
		String[] names;
		boolean[] on;
		if ("hollow".equals(race)) {
			names = new String[] {t("tier.sealed"), t("tier.resurreccion")};
			on = new boolean[] {
					editor.getBooleanOr("tier_sealed", true),
					editor.getBooleanOr("tier_res", false),
			};
		} else if ("quincy".equals(race)) {
			names = new String[] {t("tier.sealed")};
			on = new boolean[] {true};
		} else {
			names = new String[] {t("tier.sealed"), t("tier.shikai"), t("tier.bankai")};
			on = new boolean[] {
					editor.getBooleanOr("tier_sealed", true),
					editor.getBooleanOr("tier_shikai", false),
					editor.getBooleanOr("tier_bankai", false),
			};
		}
		int highest = 0;
		for (int index = 0; index < on.length; index++) {
			if (on[index]) {
				highest = index;
			}
		}
		String text = names[highest].toUpperCase(Locale.ROOT);
		float pip = 3 * u;
		float textW = PanelPainter.width(font, text, m.t3(), 2 * m.t3());
		float total = names.length * (pip + 2 * u) + u + textW;
		float x = centre - total / 2f;
		float pipY = y + (16 * m.t3() - pip) / 2f;
		for (int index = 0; index < names.length; index++) {
			if (on[index]) {
				pp.fill(PanelPainter.Layer.WELLS, x, pipY, x + pip, pipY + pip, 0xFFB9C6F2);
			} else {
				pp.frame(PanelPainter.Layer.WELLS, x, pipY, pip, pip, Math.max(1f, m.t3()), 0xFF8B93A0);
			}
			x += pip + 2 * u;
		}
		pp.text(font, text, x + u, y, m.t3(), 2 * m.t3(), 0xFFEEF1F5);
	}

	/** The model inside the preview quad. Guarded: a render failure only logs. */
	private void drawPreview(GuiGraphicsExtractor graphics, PanelProjection pj, float x, float y,
							 float w, float h, float partial) {
		LocalPlayer player = minecraft == null ? null : minecraft.player;
		if (player == null || pj.alpha < 0.98f
				|| phase == Phase.CLOSE || phase == Phase.SHUT) {
			return;
		}
		previewPlayerId = player.getUUID();
		float[] quad = pj.quad(x, y, w, h);
		// Screen-space bounds of the projected preview box.
		float left = Math.min(quad[0], quad[6]);
		float right = Math.max(quad[2], quad[4]);
		float top = Math.min(quad[1], quad[3]);
		float bottom = Math.max(quad[5], quad[7]);
		float gui = m.guiScale();
		// Converted back to GUI units, with the transition's offset added, because the entity draw
		// takes GUI coordinates.
		int x0 = Math.round(left / gui);
		int y0 = Math.round(top / gui) + previewOffsetY;
		int x1 = Math.round(right / gui);
		int y1 = Math.round(bottom / gui) + previewOffsetY;
		if (x1 - x0 < 8 || y1 - y0 < 8) {
			return;
		}
		float yaw = 180f + previewYaw + twirl();
		// Each frame shrinks the turn by 15% once homeAt has passed; a 90-degree turn drops below
		// 0.5 degrees after about 32 frames and then snaps to 0.
		if (!turning && homeAt != 0 && System.nanoTime() > homeAt) {
			// Ease back home only once the pointer has let go for a while.
			previewYaw *= 0.85f;
			if (Math.abs(previewYaw) < 0.5f) {
				previewYaw = 0;
				homeAt = 0;
			}
		}
		// The player's rotation is set for the render and restored afterwards.
		float savedYaw = player.getYRot();
		float savedYawOld = player.yRotO;
		float savedHeadYaw = player.yHeadRot;
		float savedHeadYawOld = player.yHeadRotO;
		float savedBodyYaw = player.yBodyRot;
		float savedBodyYawOld = player.yBodyRotO;
		float savedPitch = player.getXRot();
		float savedPitchOld = player.xRotO;
		try {
			player.setYRot(yaw);
			player.yRotO = yaw;
			player.yHeadRot = yaw;
			player.yHeadRotO = yaw;
			player.yBodyRot = yaw;
			player.yBodyRotO = yaw;
			player.setXRot(0f);
			player.xRotO = 0f;
			EntityRenderState state = minecraft.getEntityRenderDispatcher()
					.extractEntity(player, Math.clamp(partial, 0f, 1f));
			// Mark the render state as this screen's idle preview.
			if (state instanceof AvatarRenderState avatar) {
				HumanoidPlayerRenderer.orientPreview(avatar, yaw);
				HumanoidPlayerRenderer.markIdlePreview(avatar, previewInstanceId);
				HumanoidPlayerRenderer.showVollstandigWings(avatar);
			}
			// Scale to the box and place the feet near its bottom.
			int clipH = y1 - y0;
			int modelScale = Math.max(1, Math.round(clipH * PREVIEW_SCALE));
			float yOffset = (clipH * PREVIEW_FEET - 2f) / modelScale;
			graphics.entity(state, modelScale, new Vector3f(0f, yOffset, 0f),
					new Quaternionf().rotateZ((float) Math.PI), new Quaternionf(), x0, y0, x1, y1);
		} catch (RuntimeException exception) {
			BleachcraftMod.LOGGER.warn("Unable to render the Bleach inventory player preview.", exception);
		} finally {
			player.setYRot(savedYaw);
			player.yRotO = savedYawOld;
			player.yHeadRot = savedHeadYaw;
			player.yHeadRotO = savedHeadYawOld;
			player.yBodyRot = savedBodyYaw;
			player.yBodyRotO = savedBodyYawOld;
			player.setXRot(savedPitch);
			player.xRotO = savedPitchOld;
		}
	}

	/** A quick full turn after an item is equipped. */
	private float twirl() {
		if (twirlAt == Long.MIN_VALUE || still()) {
			return 0f;
		}
		float t = ms(twirlAt) / TWIRL_MS;
		if (t < 0) {
			return 0f;
		}
		if (t >= 1f) {
			twirlAt = Long.MIN_VALUE;
			return 0f;
		}
		return MenuPaint.easeInOut(t) * 360f;
	}

	// --- Page three: the toolbar and every item you own ---

	private void drawItems(GuiGraphicsExtractor graphics, PanelPainter pp) {
		PanelProjection pj = pp.projection();
		float u = m.t2();
		float left = 8 * u;
		float width = geo.w[2] - 16 * u;
		drawToolbar(pp, left, geo.slabH + 8 * u, width);
		int cols = Math.max(25, Math.round(width / u));
		MenuTextures.Tex plate = plate("item", cols, ITEM_ROW, PLATE, PLATE_LIT);
		MenuTextures.Tex strip = frame.textures.get("item_strip", cols + "x" + ITEM_ROW,
				() -> BleachCatalogScreen.paintStrip(cols, ITEM_ROW));
		MenuTextures.Tex well = well(ITEM_WELL, false);
		MenuTextures.Tex wellPaper = well(ITEM_WELL, true);
		// Pages may have shrunk since the last frame, so the page is clamped before use.
		page = Math.clamp(page, 0, Math.max(0, pages.size() - 1));
		List<BleachInventoryEntries.PageItem> items = pages.isEmpty() ? List.of() : pages.get(page);
		float y = geo.itemsTop;
		int selectedIndex = indexOfUid(itemUid);
		float rowsIn = rowsIn();
		// Only real rows advance the deal-in order, so group rules add no delay.
		int order = 0;
		for (BleachInventoryEntries.PageItem item : items) {
			// Rule items carry a group name, a continued flag and a group size instead of an
			// entry.
			if (item.rule()) {
				String label = t("group." + item.group());
				if (item.continued()) {
					label = t("group.continued", label);
				}
				sectionRule(pp, left, y, width, label, String.valueOf(item.groupSize()));
				y += geo.groupRuleH;
				continue;
			}
			BleachInventoryEntries.Entry entry = entries.get(item.index());
			Sel sel = new Sel(2, Zone.LIST, item.index());
			float rowH = ITEM_ROW * u;
			hits.add(new Hit(pj.quad(left, y, width, rowH), sel));
			String rowKey = "item:" + entry.uid();
			anchors.put(rowKey,
					pj.centre(left + 4 * u, y + (rowH - ITEM_WELL * u) / 2f, ITEM_WELL * u, ITEM_WELL * u));
			float dealt = dealIn(order++, rowsIn);
			if (dealt <= 0f) {
				y += geo.itemPitch;
				continue;
			}
			// A row is drawn selected only while panel 2 holds the selection; elsewhere itemUid is
			// still remembered but not highlighted.
			boolean selected = item.index() == selectedIndex && at.panel() == 2;
			float blink = blink(rowKey);
			int tint = MenuPaint.white(dealt * blink);
			float dx = (1f - dealt) * -10 * u;
			pp.tex(PanelPainter.Layer.PLATES, plate, left + dx, y, u, tint);
			if (selected) {
				pp.tex(PanelPainter.Layer.STRIPS, strip, left + dx, y, u,
						0, 0, Math.max(1, Math.round(strip.width() * stripOpen())), strip.height(), tint);
			}
			float wellX = left + dx + 4 * u;
			float wellY = y + (rowH - ITEM_WELL * u) / 2f;
			pp.tex(PanelPainter.Layer.WELLS, selected ? wellPaper : well, wellX, wellY, u, tint);
			if (dealt >= 1f) {
				drawEntryIcon(graphics, pp, entry, wellX + u, wellY + u, 16 * u);
			}
			float textX = wellX + ITEM_WELL * u + 6 * u;
			// Gear rows are tagged with their slot, other rows with their count.
			String tag;
			float tagScale;
			int tagColour;
			if (entry.kind() == BleachInventoryEntries.Kind.GEAR) {
				tag = slotName(entry.slot()).toUpperCase(Locale.ROOT);
				tagScale = m.t3() * 1.5f;
				tagColour = selected ? KICKER_ON_PAPER : 0xFFB7BEC9;
			} else {
				tag = "x" + entry.count();
				tagScale = u;
				tagColour = selected ? 0xFF2B3F9E : 0xFFB9C6F2;
			}
			float tagTracking = entry.kind() == BleachInventoryEntries.Kind.GEAR ? m.t3() : u;
			float tagW = PanelPainter.width(font, tag, tagScale, tagTracking);
			float right = left + dx + width - 8 * u;
			pp.textRight(font, tag, right, y + (rowH - 16 * tagScale) / 2f,
					tagScale, tagTracking, MenuPaint.fade(tagColour, dealt));
			float room = right - tagW - 8 * u - textX;
			// Long names drop to the small scale, still vertically centred.
			boolean small = entry.label().length() > 20;
			float nameScale = small ? m.t3() * 1.5f : u;
			drawName(pp, entry.label(), textX, y + (rowH - 16 * nameScale) / 2f, room,
					small, selected, MenuPaint.fade(rarity(entry).colour(selected), dealt));
			y += geo.itemPitch;
		}
		if (entries.isEmpty()) {
			List<String> lines = wrap(emptyText(), m.t3() * 1.5f, m.t3(), Math.round(width - 16 * u));
			for (int line = 0; line < lines.size(); line++) {
				pp.text(font, lines.get(line), left + 8 * u, geo.itemsTop + 8 * u + line * (16 * m.t3() * 1.5f + 3 * u),
						m.t3() * 1.5f, m.t3(), 0xFFB7BEC9);
			}
		}
		drawPager(pp, left, width);
		drawStats(pp, left, width);
		drawAct(pp, left, width);
	}

	/**
	 * Picks the empty message by priority: a search query first, then a slot filter, then the main
	 * filter.
	 */
	private String emptyText() {
		if (!search.value().isEmpty()) {
			return t("empty.query", search.value());
		}
		if (slotFilter != null) {
			return t("empty.slot", slotName(slotFilter).toLowerCase(Locale.ROOT));
		}
		return switch (filter) {
			case GEAR -> t("empty.gear");
			case ITEMS -> t("empty.items");
			default -> t("empty.all");
		};
	}

	// --- The toolbar: filters, sort, search ---

	private void drawToolbar(PanelPainter pp, float left, float top, float width) {
		float u = m.t2();
		float h = TOOL_ROWS * u;
		float scale = m.t3() * 1.5f;
		float tracking = m.t3();
		float pad = 5 * u;
		float gap = 4 * u;
		String[] labels = {t("filter.all"),
				slotFilter != null ? t("filter.slot", slotName(slotFilter)) : t("filter.gear"),
				t("filter.items")};
		BleachInventoryEntries.Filter[] filters = {
				BleachInventoryEntries.Filter.ALL, BleachInventoryEntries.Filter.GEAR,
				BleachInventoryEntries.Filter.ITEMS};
		float x = left;
		for (int index = 0; index < 3; index++) {
			String label = labels[index].toUpperCase(Locale.ROOT);
			float w = PanelPainter.width(font, label, scale, tracking) + pad * 2;
			// With a slot filter on, only the middle (gear) button lights, in the slot tint.
			boolean on = filter == filters[index] && (slotFilter == null || index == 1);
			drawTool(pp, new Sel(2, Zone.TOOLS, index), x, top, w, h, on, slotFilter != null && index == 1);
			pp.text(font, label, x + pad, top + (h - 16 * scale) / 2f,
					scale, tracking, on ? 0xFF0A0C11 : 0xFFB7BEC9);
			x += w + gap;
		}
		// Sort: up-down arrows and the key that cycles it.
		String rKey = keyName("key.bleachcraft.menu.r");
		float sortW = 22 * u;
		float sortX = left + width - sortW;
		drawTool(pp, new Sel(2, Zone.TOOLS, 4), sortX, top, sortW, h, false, false);
		MenuTextures.Tex arrows = frame.icon("updown", MenuIcons.UPDOWN);
		if (arrows != null) {
			pp.tex(PanelPainter.Layer.ICONS, arrows, sortX + 3 * u,
					top + (h - arrows.height() * m.t3()) / 2f, m.t3(), 0xFFB7BEC9);
		}
		keyCap(pp, rKey, sortX + sortW - 3 * u - capWidth(rKey), top + h / 2f, 1f);
		// Search fills the space between the filters and the sort tool.
		float searchX = x;
		float searchW = sortX - gap - searchX;
		drawTool(pp, new Sel(2, Zone.TOOLS, 3), searchX, top, searchW, h, false, false);
		if (searching) {
			pp.fill(PanelPainter.Layer.STRIPS, searchX, top + h - u, searchX + searchW, top + h, 0xFF2B52F0);
		}
		String slash = keyName("key.bleachcraft.menu.slash");
		float slashW = capWidth(slash);
		String value = search.value();
		float textX = searchX + pad;
		float room = searchW - pad * 2 - slashW - 2 * u;
		if (value.isEmpty() && !searching) {
			pp.text(font, t("search").toUpperCase(Locale.ROOT), textX, top + (h - 16 * scale) / 2f,
					scale, tracking, 0xFF8B93A0);
		} else {
			String shown = value.toUpperCase(Locale.ROOT);
			// Characters are dropped from the front until the query fits, so the typed end stays
			// visible.
			while (shown.length() > 1 && PanelPainter.width(font, shown, scale, tracking) > room) {
				shown = shown.substring(1);
			}
			float w = pp.text(font, shown, textX, top + (h - 16 * scale) / 2f,
					scale, tracking, 0xFFEEF1F5);
			// The caret shows in alternate 500 ms periods while searching.
			if (searching && (System.currentTimeMillis() / 500) % 2 == 0) {
				float caretX = textX + w + u;
				pp.fill(PanelPainter.Layer.STRIPS, caretX, top + 3 * u, caretX + u, top + h - 3 * u, 0xFF2B52F0);
			}
		}
		keyCap(pp, slash, searchX + searchW - 2 * u - slashW, top + h / 2f, 1f);
	}

	/**
	 * Registers the tool's hit quad and draws it filled when on, outlined when off, with the
	 * selection outline on top.
	 */
	private void drawTool(PanelPainter pp, Sel sel, float x, float y, float w, float h, boolean on, boolean slot) {
		hits.add(new Hit(pp.projection().quad(x, y, w, h), sel));
		if (on) {
			pp.fill(PanelPainter.Layer.PLATES, x, y, x + w, y + h,
					slot ? 0xFFB9C6F2 : 0xFFF6F8FB);
		} else {
			pp.frame(PanelPainter.Layer.PLATES, x, y, w, h, Math.max(1f, m.t3()), 0x4DEEF1F5);
		}
		if (at.equals(sel)) {
			outline(pp, x, y, w, h);
		}
	}

	private void outline(PanelPainter pp, float x, float y, float w, float h) {
		float s = m.t2();
		pp.frame(PanelPainter.Layer.STRIPS, x - 2 * s, y - 2 * s, w + 4 * s, h + 4 * s, s, 0xFF2B52F0);
	}

	/**
	 * Key caps are at least 14 t2 units wide, wider for longer key names.
	 */
	private float capWidth(String key) {
		return Math.max(14 * m.t2(), PanelPainter.width(font, key, m.t3(), m.t3()) + 6 * m.t2());
	}

	private void keyCap(PanelPainter pp, String key, float x, float centreY, float alpha) {
		float u = m.t2();
		float w = capWidth(key);
		float h = 14 * u;
		pp.frame(PanelPainter.Layer.PLATES, x, centreY - h / 2f, w, h, u, MenuPaint.fade(0xB3EEF1F5, alpha));
		pp.textCentred(font, key, x + w / 2f, centreY - 8 * m.t3(), m.t3(), m.t3(),
				MenuPaint.fade(0xFFEEF1F5, alpha));
	}

	/**
	 * Shown only when there is more than one page. From right to left: the next cap (PAGER index
	 * 1), the page text, the previous cap (index 0).
	 */
	private void drawPager(PanelPainter pp, float left, float width) {
		if (pages.size() <= 1) {
			return;
		}
		PanelProjection pj = pp.projection();
		float u = m.t2();
		float y = geo.itemsTop + geo.listH + 2 * u;
		float centreY = y + 7 * u;
		String next = t("key.pgdn");
		String prev = t("key.pgup");
		String text = t("page", page + 1, pages.size()).toUpperCase(Locale.ROOT);
		float right = left + width - 2 * u;
		float nextW = capWidth(next);
		keyCap(pp, next, right - nextW, centreY, 1f);
		hits.add(new Hit(pj.quad(right - nextW, centreY - 7 * u, nextW, 14 * u), new Sel(2, Zone.PAGER, 1)));
		float textW = PanelPainter.width(font, text, m.t3(), 2 * m.t3());
		float textX = right - nextW - 4 * u - textW;
		pp.text(font, text, textX, centreY - 8 * m.t3(), m.t3(), 2 * m.t3(), 0xFFB7BEC9);
		float prevW = capWidth(prev);
		float prevX = textX - 4 * u - prevW;
		keyCap(pp, prev, prevX, centreY, 1f);
		hits.add(new Hit(pj.quad(prevX, centreY - 7 * u, prevW, 14 * u), new Sel(2, Zone.PAGER, 0)));
	}

	/** Cached stat text for the selected gear. */
	private record StatLines(BleachInventoryData data, String gearId, String text) {
	}

	/**
	 * Shows the selected gear's tooltip lines, de-duplicated and upper-cased, cached per snapshot
	 * and gear id.
	 */
	private void drawStats(PanelPainter pp, float left, float width) {
		BleachInventoryEntries.Entry entry = selectedEntry();
		if (entry == null || entry.kind() != BleachInventoryEntries.Kind.GEAR) {
			return;
		}
		float u = m.t2();
		// Recomputed only when the snapshot or the selected gear changes.
		if (statLines == null || statLines.data() != decoded || !statLines.gearId().equals(entry.id())) {
			List<String> stats = new ArrayList<>();
			for (GearStatBonusService.TooltipLine line : GearStatBonusService
					.tooltipLineDataForGearId(entry.id(), GearStatBonusService.equippedCustomGear(decoded))) {
				if (!stats.contains(line.text())) {
					stats.add(line.text());
				}
			}
			statLines = new StatLines(decoded, entry.id(), String.join("   ", stats).toUpperCase(Locale.ROOT));
		}
		if (statLines.text().isEmpty()) {
			return;
		}
		float scale = m.t3() * 1.5f;
		int room = Math.round(width - 8 * u);
		List<String> lines = wrap(statLines.text(), scale, m.t3(), room);
		float pitch = 16 * scale + 3 * u;
		float clear = geo.actsTop - 3 * u - geo.detailsTop;
		// One or two lines, as many as fit between the stat top and the act row.
		int count = Math.min(Math.min(2, Math.max(1, (int) Math.floor((clear + 3 * u) / pitch))), lines.size());
		for (int line = 0; line < count; line++) {
			String text = lines.get(line);
			// The last line shown gathers all remaining text and ends with an ellipsis.
			if (line == count - 1 && lines.size() > count) {
				text = ellipsise(String.join(" ", lines.subList(line, lines.size())), scale, m.t3(), room);
			}
			pp.text(font, text, left + 4 * u, geo.detailsTop + line * pitch, scale, m.t3(), 0xFFB9C6F2);
		}
	}

	/**
	 * Draws the single act button. A disabled action draws at 40% alpha but stays selectable, so
	 * activating it explains why.
	 */
	private void drawAct(PanelPainter pp, float left, float width) {
		float u = m.t2();
		float h = ACT_ROWS * u;
		float y = geo.actsTop;
		Sel sel = new Sel(2, Zone.ACTS, 0);
		Action action = itemAction(selectedEntry());
		hits.add(new Hit(pp.projection().quad(left, y, width, h), sel));
		float alpha = (action.enabled() ? 1f : 0.4f) * blink("act:0");
		pp.fill(PanelPainter.Layer.PLATES, left, y, left + width, y + h, MenuPaint.fade(0xFFF6F8FB, alpha));
		if (at.equals(sel)) {
			outline(pp, left, y, width, h);
		}
		// key cap + verb, centred as one unit so the cap never floats off the word
		String key = keyName("key.bleachcraft.menu.enter");
		String text = action.label().toUpperCase(Locale.ROOT);
		float capW = capWidth(key);
		float textW = PanelPainter.width(font, text, u, 2 * u);
		float cx = left + (width - capW - 5 * u - textW) / 2f;
		float capTop = y + (h - 14 * u) / 2f;
		int ink = MenuPaint.fade(0xFF0A0C11, alpha);
		pp.frame(PanelPainter.Layer.STRIPS, cx, capTop, capW, 14 * u, u, MenuPaint.fade(0x990A0C11, alpha));
		pp.textCentred(font, key, cx + capW / 2f, y + h / 2f - 8 * m.t3(), m.t3(), m.t3(), ink);
		pp.text(font, text, cx + capW + 5 * u, y + (h - 16 * u) / 2f, u, 2 * u, ink);
	}

	// --- The menu ring ---

	private void drawRing(GuiGraphicsExtractor graphics) {
		PanelPainter pp = painter(graphics, PanelProjection.screen(m.width(), m.height()));
		float u = m.t2();
		float h = ACT_ROWS * u;
		float centreY = RING_Y * m.height();
		float left = RING_LEFT * m.width();
		float right = RING_RIGHT * m.width();
		// Smaller text only when the full-size ring no longer fits.
		boolean compact = ringWidth(false) > right - left;
		float x = left;
		// The Z cap leads the page stops and the C cap follows them.
		String z = keyName("key.bleachcraft.menu.z");
		String c = keyName("key.bleachcraft.menu.c");
		// The Z cap is dimmed to 35% alpha.
		keyCap(pp, z, x, centreY, 0.35f);
		x += capWidth(z) + 6 * u;
		for (int index = 0; index < stops.size(); index++) {
			Stop stop = stops.get(index);
			if (stop.page()) {
				x += drawChip(pp, stop, index, x, centreY, h, compact) + 4 * u;
			}
		}
		keyCap(pp, c, x + 2 * u, centreY, 1f);
		// The other stops are right-aligned, from the last one inward.
		float cursor = right;
		// Walks back from the end and stops at the first page stop, which relies on ringStops
		// listing page stops first.
		for (int index = stops.size() - 1; index >= 0; index--) {
			Stop stop = stops.get(index);
			if (stop.page()) {
				break;
			}
			cursor -= chipWidth(stop, compact);
			drawChip(pp, stop, index, cursor, centreY, h, compact);
			cursor -= 4 * u;
		}
		// Flush the ring, then draw the rule beneath it.
		pp.flush();
		int ruleCols = Math.max(1, Math.round((m.width() * 0.97f - left * 0.6f) / u));
		MenuTextures.Tex rule = frame.textures.get("ring_rule", String.valueOf(ruleCols),
				() -> MenuChrome.paintRule(ruleCols, 0.5f));
		MenuTextures.draw(graphics, rule, Math.round(left * 0.6f), Math.round(RING_RULE_Y * m.height()),
				u, 0xFFFFFFFF);
	}

	/**
	 * Estimated ring width: two Z-sized caps, every chip with its 4-unit gap, and 24 units between
	 * the two groups.
	 */
	private float ringWidth(boolean compact) {
		float u = m.t2();
		float total = 2 * (capWidth("Z") + 6 * u);
		for (Stop stop : stops) {
			total += chipWidth(stop, compact) + 4 * u;
		}
		return total + 24 * u; // the gap between the page row and the navigation row
	}

	/** Text scale for a ring stop. */
	private float chipScale(Stop stop, boolean compact) {
		if (stop.page()) {
			return compact ? m.t3() * 1.5f : m.t2();
		}
		return compact ? m.t3() : m.t3() * 1.5f;
	}

	/**
	 * The close stop is a fixed 14 units; others are the label plus side padding (7 units for page
	 * stops, 5 otherwise), 9 more for a lock and room for a key cap.
	 */
	private float chipWidth(Stop stop, boolean compact) {
		float u = m.t2();
		if (stop.close()) {
			return 14 * u;
		}
		float scale = chipScale(stop, compact);
		float w = PanelPainter.width(font, stop.label().toUpperCase(Locale.ROOT), scale, scale)
				+ 2 * (stop.page() ? 7 : 5) * u;
		if (stop.locked()) {
			w += 9 * u;
		}
		if (stop.key() != null) {
			w += capWidth(stop.key()) + 4 * u;
		}
		return w;
	}

	/**
	 * Draws one stop, registers its hit, and returns its width for the left-side cursor.
	 */
	private float drawChip(PanelPainter pp, Stop stop, int index, float x, float centreY, float h, boolean compact) {
		float u = m.t2();
		float w = chipWidth(stop, compact);
		float top = centreY - h / 2f;
		Sel sel = new Sel(RING_PANEL, Zone.RING, index);
		hits.add(new Hit(pp.projection().quad(x, top, w, h), sel));
		boolean selected = at.equals(sel);
		if (stop.here()) {
			int cols = Math.max(1, Math.round(w / u));
			int rows = Math.max(1, Math.round(h / u));
			MenuTextures.Tex chip = frame.textures.get("chip", cols + "x" + rows,
					() -> MenuChrome.paintChip(cols, rows));
			pp.tex(PanelPainter.Layer.PLATES, chip, x, top, u, 0xFFFFFFFF);
		}
		if (stop.close()) {
			// The close glyph, centred.
			MenuTextures.Tex cross = frame.icon("cross", MenuIcons.CROSS);
			if (cross != null) {
				pp.tex(PanelPainter.Layer.ICONS, cross, x + (w - cross.width() * u) / 2f,
						centreY - cross.height() * u / 2f, u, selected ? 0xFFEEF1F5 : 0xFFB7BEC9);
			}
		} else {
			float scale = chipScale(stop, compact);
			// A standout stop is tinted even when it is not selected.
			int colour = stop.here() ? 0xFF0A0C11
					: stop.locked() ? 0xFFFF7026
					: stop.standout() ? (selected ? 0xFFFF9A62 : 0xFFFF7026)
					: selected ? 0xFFEEF1F5 : 0xFFB7BEC9;
			float tx = x + (stop.page() ? 7 : 5) * u;
			float tw = pp.text(font, stop.label().toUpperCase(Locale.ROOT), tx, centreY - 8 * scale,
					scale, scale, MenuPaint.fade(colour, blink("ring:" + stop.id())));
			float after = tx + tw + 3 * u;
			if (stop.locked()) {
				MenuTextures.Tex lock = frame.icon("lock", LOCK);
				if (lock != null) {
					pp.tex(PanelPainter.Layer.ICONS, lock, after, centreY - lock.height() * m.t3() / 2f,
							m.t3(), 0xFFB7BEC9);
				}
			}
			if (stop.key() != null) {
				keyCap(pp, stop.key(), after + u, centreY, 1f);
			}
		}
		if (selected) {
			pp.fill(PanelPainter.Layer.STRIPS, x, top + h + 2 * u, x + w, top + h + 3 * u, 0xFF2B52F0);
		}
		return w;
	}

	// --- The base and the marker of the focused panel ---

	private void drawBase(GuiGraphicsExtractor graphics) {
		float u = m.t2();
		int cols = Math.max(202, Math.round((BASE_RIGHT - BASE_LEFT) * m.width() / u));
		MenuTextures.Tex middle = frame.textures.get("base_middle", String.valueOf(cols),
				() -> InventoryArt.baseMiddle(cols));
		float left = Math.round((m.width() - cols * u) / 2f);
		float lineY = Math.round(BASE_Y * m.height());
		// Reveals from the middle outward on open and retracts on close.
		float reveal = 1f;
		float t = ms(phaseAt);
		if (phase == Phase.OPEN && !still()) {
			reveal = MenuPaint.clamp01(
					(t - BASE_REVEAL[0]) / (BASE_REVEAL[1] - BASE_REVEAL[0]));
		} else if (phase == Phase.CLOSE) {
			reveal = 1f - MenuPaint.clamp01(t / CLOSE_LENGTH);
		} else if (phase == Phase.SHUT) {
			reveal = 0f;
		}
		// Revealed in eighth steps.
		float held = Math.round(reveal * 8) / 8f;
		int cut = Math.round((1f - held) * cols / 2f);
		if (cut < cols / 2) {
			MenuTextures.drawRegion(graphics, middle, left + cut * u, lineY - 17 * u,
					u, cut, 0, cols - 2 * cut, middle.height(), 0xFFFFFFFF);
			if (cut < 100) {
				MenuTextures.drawRegion(graphics, InventoryArt.baseEnd(true), left + cut * u,
						lineY, u, cut, 0, 100 - cut, 19, 0xFFFFFFFF);
				MenuTextures.drawRegion(graphics, InventoryArt.baseEnd(false),
						left + (cols - 100) * u, lineY, u, 0, 0, 100 - cut, 19, 0xFFFFFFFF);
			}
		}
		if (held >= 1f) {
			// The marker slides between slab centres: camX 1.5 sits halfway between panels 1 and
			// 2, and camX 2 uses i = 1 with f = 1, landing on panel 2.
			int i = Math.max(0, Math.min(1, (int) Math.floor(camX)));
			float f = MenuPaint.clamp01(camX - i);
			float x = slabCentres[i] + (slabCentres[i + 1] - slabCentres[i]) * f;
			int frameIndex = still() ? 0 : (int) ((System.currentTimeMillis() / STEP_MS) % 8);
			MenuTextures.drawRegion(graphics, InventoryArt.marker(),
					Math.round(x - 15 * u / 2f), Math.round(lineY - 7 * u),
					u, frameIndex * 15, 0, 15, 15, 0xFFFFFFFF);
		}
	}

	// --- Textures ---

	private MenuTextures.Tex plate(String name, int cols, int rows, int[] body, int[] lit) {
		return frame.textures.get("plate_" + name, cols + "x" + rows,
				() -> BleachCatalogScreen.paintRowPlate(cols, rows, body, lit));
	}

	private MenuTextures.Tex well(int n, boolean paper) {
		return frame.textures.get("well_" + n + (paper ? "_paper" : ""), String.valueOf(n),
				() -> BleachCatalogScreen.paintWell(n, paper));
	}

	// --- Motion ---

	private float stripOpen() {
		return still() ? 1f : MenuPaint.heldStep(ms(selectedAt) / STRIP_OPEN_MS, 3);
	}

	/**
	 * Rows wait 300 ms into the open; at other times they count from dealAt.
	 */
	private float rowsIn() {
		return phase == Phase.OPEN ? ROWS_FROM : 0f;
	}

	/**
	 * Row 3 during the open starts at 300 + 66 ms and is fully in 160 ms later, at 526 ms.
	 */
	private float dealIn(int order, float from) {
		if (still()) {
			return 1f;
		}
		float t = ms(phase == Phase.OPEN ? phaseAt : dealAt) - from - order * ROW_STAGGER;
		return MenuPaint.heldStep(MenuPaint.clamp01(t / ROW_DEAL), 4);
	}

	/**
	 * Quarter 1 and quarter 3 of the 240 ms dim to 0.25, giving two flashes. A future start gives
	 * a negative quarter, which never has remainder 1, so the key stays steady until then.
	 * Finished blinks are removed.
	 */
	private float blink(String key) {
		Long started = blinks.get(key);
		if (started == null || still()) {
			return 1f;
		}
		float t = ms(started);
		if (t >= BLINK_MS) {
			blinks.remove(key);
			return 1f;
		}
		// two flashes, then off
		int quarter = (int) (t / 60f);
		return quarter % 2 == 1 ? 0.25f : 1f;
	}

	private void blinkNow(String key) {
		blinks.put(key, System.nanoTime());
	}

	/**
	 * No flight starts while still or when the start anchor is missing, as for a row on another
	 * page.
	 */
	private void launch(ItemStack stack, Identifier sprite, int spriteSize, String name,
						float[] from, Supplier<float[]> target) {
		if (still() || from == null) {
			return;
		}
		flights.add(new Flight(stack, sprite, spriteSize, name, from[0], from[1], target, System.nanoTime()));
	}

	/**
	 * Draws four copies per flight, each lagging 0.05 in progress and dimmer, back copy first so
	 * the lead copy is on top. The path arcs up to 12% of screen height mid-flight. The target is
	 * read every frame, so it follows the layout; a null target keeps the copy at its start.
	 * Finished flights are removed.
	 */
	private void drawFlights(GuiGraphicsExtractor graphics) {
		if (flights.isEmpty()) {
			return;
		}
		float u = m.t2();
		float size = 30 * u;
		MenuTextures.Tex well = well(30, true);
		float[] alphas = {1f, 0.55f, 0.30f, 0.15f};
		flights.removeIf(flight -> {
			float t = MenuPaint.clamp01(ms(flight.startedAt()) / FLIGHT_MS);
			float[] to = flight.target().get();
			if (to == null) {
				to = new float[] {flight.fromX(), flight.fromY()};
			}
			for (int copy = alphas.length - 1; copy >= 0; copy--) {
				float k = MenuPaint.easeInOut(MenuPaint.clamp01(t - copy * 0.05f));
				float lift = (float) Math.sin(k * Math.PI) * 0.12f * m.height();
				float x = flight.fromX() + (to[0] - flight.fromX()) * k - size / 2f;
				float y = flight.fromY() + (to[1] - flight.fromY()) * k - lift - size / 2f;
				float alpha = alphas[copy];
				MenuTextures.draw(graphics, well, x, y, u, MenuPaint.white(alpha));
				drawFlightIcon(graphics, flight, x + 3 * u, y + 3 * u, size - 6 * u, alpha);
			}
			return t >= 1f;
		});
	}

	/**
	 * Sprites draw at every alpha; item stacks draw only on the lead copy.
	 */
	private void drawFlightIcon(GuiGraphicsExtractor graphics, Flight flight, float x, float y, float box, float alpha) {
		if (flight.sprite() != null) {
			float u = m.t2();
			float px = flight.spriteSize() * u;
			MenuTextures.draw(graphics, new MenuTextures.Tex(flight.sprite(), flight.spriteSize(), flight.spriteSize()),
					x + (box - px) / 2f, y + (box - px) / 2f, u, MenuPaint.white(alpha));
		} else if (alpha >= 0.99f) {
			BleachItemIcons.draw(graphics, font, flight.stack(), null,
					flight.name(), x, y, box);
		}
	}

	/**
	 * Only after the drag threshold is passed; a dragged slot shows the worn piece's pixel art.
	 */
	private void drawDrag(GuiGraphicsExtractor graphics) {
		if (!dragging) {
			return;
		}
		float u = m.t2();
		float size = 24 * u;
		// A dragged gear shows its own pixel art when it has one.
		String gearId = dragEntry != null ? dragEntry.id() : worn(dragSlot);
		Identifier icon = BleachItemIcons.pixelGear(gearId, female(), 20);
		if (icon != null) {
			float px = 20 * u;
			MenuTextures.draw(graphics, new MenuTextures.Tex(icon, 20, 20),
					dragX - px / 2f, dragY - px / 2f, u, 0xFFFFFFFF);
		} else if (elementRerollIcon(dragEntry) != null) {
			BleachItemIcons.drawTexture(graphics, elementRerollIcon(dragEntry),
					ITEM_WELL, ITEM_WELL, dragX - size / 2f, dragY - size / 2f, size);
		} else if (dragEntry != null) {
			BleachItemIcons.draw(graphics, font, dragEntry.stack(),
					dragEntry.sprite(), dragEntry.label(), dragX - size / 2f, dragY - size / 2f, size);
		}
	}

	// --- Navigation ---

	private void setAt(Sel next) {
		Sel before = at;
		at = next;
		if (next.panel() != RING_PANEL) {
			memory[next.panel()] = next;
			if (next.zone() == Zone.LIST && next.index() >= 0 && next.index() < entries.size()) {
				itemUid = entries.get(next.index()).uid();
				int onPage = BleachInventoryEntries.pageOf(pages, next.index());
				// Jumping to a row on another page turns the page and restarts the deal-in.
				if (onPage != page) {
					page = onPage;
					dealAt = System.nanoTime();
				}
			}
			focusPanel(next.panel());
		}
		// Restart the selection timers only on a real change.
		if (!before.equals(next)) {
			selectedAt = System.nanoTime();
		}
	}

	/**
	 * Panel switches start the hover lock and drop any pending hover intent.
	 */
	private void focusPanel(int panel) {
		if (focus == panel) {
			return;
		}
		focus = panel;
		// Hovering cannot switch panels again right after a switch.
		hoverLockUntil = System.nanoTime() + HOVER_LOCK_MS * 1_000_000L;
		hoverIntent = -1;
	}

	/**
	 * Where the keyboard lands when arriving at a panel: its remembered pick, with an
	 * item row re-found by id, or the toolbar when the list is empty.
	 */
	private Sel recall(int panel) {
		Sel memo = memory[panel];
		if (memo.zone() == Zone.LIST) {
			if (entries.isEmpty()) {
				return new Sel(2, Zone.TOOLS, 0);
			}
			return new Sel(2, Zone.LIST, Math.max(0, indexOfUid(itemUid)));
		}
		return memo;
	}

	/** The first real row on the current page (group rules carry no item). */
	private int firstOnPage() {
		if (pages.isEmpty()) {
			return 0;
		}
		for (BleachInventoryEntries.PageItem item : pages.get(page)) {
			if (!item.rule()) {
				return item.index();
			}
		}
		return 0;
	}

	/**
	 * Arrow movement through the ring, the slot column, the preview and sockets, and the items
	 * page. Moves past an edge either change panel, go up to the ring, or do nothing.
	 */
	private void move(int dx, int dy) {
		Sel s = at;
		if (s.panel() == RING_PANEL) {
			if (dx != 0) {
				// Left and right stop at the ring's ends; down returns to the remembered pick on
				// the focused panel.
				setAt(new Sel(RING_PANEL, Zone.RING, Math.clamp(s.index() + dx, 0, stops().size() - 1)));
			} else if (dy > 0) {
				setAt(recall(focus));
			}
			return;
		}
		Sel ring = new Sel(RING_PANEL, Zone.RING, 0);
		switch (s.panel()) {
			case 0 -> {
				if (dy != 0) {
					int index = s.index() + dy;
					if (index < 0) {
						setAt(ring);
					} else if (index < BleachInventoryEntries.SLOTS.size()) {
						setAt(new Sel(0, Zone.SLOTS, index));
					}
				} else if (dx > 0) {
					setAt(recall(1));
				}
			}
			case 1 -> {
				if (s.zone() == Zone.PREVIEW) {
					if (dy > 0) {
						setAt(new Sel(1, Zone.SOCKETS, memory[1].zone() == Zone.SOCKETS ? memory[1].index() : 0));
					} else if (dy < 0) {
						setAt(ring);
					} else if (dx < 0) {
						setAt(recall(0));
					} else if (dx > 0) {
						setAt(recall(2));
					}
				} else {
					if (dy < 0) {
						setAt(new Sel(1, Zone.PREVIEW, 0));
					} else if (dx != 0) {
						int index = s.index() + dx;
						if (index < 0) {
							setAt(recall(0));
						} else if (index > 2) {
							setAt(recall(2));
						} else {
							setAt(new Sel(1, Zone.SOCKETS, index));
						}
					}
				}
			}
			default -> moveInItems(s, dx, dy, ring);
		}
	}

	/** Moving on the items page: the toolbar above, the list, and the act row below. */
	private void moveInItems(Sel s, int dx, int dy, Sel ring) {
		switch (s.zone()) {
			case TOOLS -> {
				if (dx != 0) {
					int index = s.index() + dx;
					if (index < 0) {
						setAt(recall(1));
					} else if (index < 5) {
						setAt(new Sel(2, Zone.TOOLS, index));
					}
				} else if (dy < 0) {
					setAt(ring);
				} else if (dy > 0) {
					setAt(entries.isEmpty() ? new Sel(2, Zone.ACTS, 0)
							: new Sel(2, Zone.LIST, firstOnPage()));
				}
			}
			case LIST -> {
				if (dy != 0) {
					int index = s.index() + dy;
					if (index < 0) {
						// Up from the first row lands on the filter tool whose position equals the
						// filter's ordinal, the same index order activate uses.
						setAt(new Sel(2, Zone.TOOLS, Math.max(0, filter.ordinal())));
					} else if (index >= entries.size()) {
						setAt(new Sel(2, Zone.ACTS, 0));
					} else {
						setAt(new Sel(2, Zone.LIST, index));
					}
				} else if (dx < 0) {
					setAt(recall(1));
				}
			}
			case ACTS -> {
				if (dx < 0) {
					setAt(recall(1));
				} else if (dy < 0) {
					setAt(entries.isEmpty() ? new Sel(2, Zone.TOOLS, 0)
							: new Sel(2, Zone.LIST, Math.max(0, indexOfUid(itemUid))));
				}
			}
			default -> {
			}
		}
	}

	/**
	 * Cycles focus through panels 0-2 with wrap-around; from panel 0, Shift+Tab gives floorMod(-1,
	 * 3) = 2.
	 */
	private void cyclePanel(int delta) {
		int from = at.panel() == RING_PANEL ? focus : at.panel();
		setAt(recall(Math.floorMod(from + delta, 3)));
	}

	/** Turn the items page; a selected row moves to the new page's first item. */
	private void turnPage(int delta) {
		int next = Math.clamp(page + delta, 0, Math.max(0, pages.size() - 1));
		if (next == page) {
			return;
		}
		page = next;
		dealAt = System.nanoTime();
		MenuSounds.hover();
		int index = firstOnPage();
		if (at.panel() == 2 && at.zone() == Zone.LIST) {
			setAt(new Sel(2, Zone.LIST, index));
		} else if (!entries.isEmpty()) {
			itemUid = entries.get(index).uid();
		}
	}

	// --- Activation ---

	/** A label, whether the action is allowed, and why not when it is not. */
	private record Action(String label, boolean enabled, String why) {
	}

	/** What the selected item will do, judged from the snapshot the client holds. */
	private Action itemAction(BleachInventoryEntries.Entry entry) {
		if (entry == null) {
			return new Action(t("act.use"), false, "");
		}
		return switch (entry.kind()) {
			case GEAR -> "outfit".equals(entry.slot())
							|| !BleachInventoryEntries.coveredByOutfit(entry.slot(), decoded.getOutfitEquipped())
					? new Action(t("act.equip"), true, "")
					: new Action(t("act.equip"), false,
					t("line.covered_slot", slotName(entry.slot()).toLowerCase(Locale.ROOT)));
			case PHYSICAL -> new Action(t("act.withdraw"), true, "");
			case VIRTUAL -> switch (BleachInventoryEntries.useOf(entry.id())) {
				case USE, CONFIRM, CRUSH -> new Action(t("act.use"), true, "");
				case OPEN -> new Action(t("act.open"), true, "");
				case SPEND_IN_CHARACTER -> new Action(t("act.spend", t("page.character")), true, "");
				case SPEND_IN_WEAPON -> new Action(t("act.spend", weaponLabel()), true, "");
				case QUINCY_ONLY -> "quincy".equals(raceFamily())
						? new Action(t("act.use"), true, "")
						: new Action(t("act.use"), false, t("line.quincy_only", entry.label()));
				default -> new Action(t("act.none"), false, t("line.no_use", entry.label()));
			};
		};
	}

	/**
	 * Enter, Space and most clicks end here. Nothing happens during close or shut.
	 */
	private void activate() {
		if (phase == Phase.CLOSE || phase == Phase.SHUT) {
			return;
		}
		Sel s = at;
		if (s.panel() == RING_PANEL) {
			ringAction(stops().get(s.index()));
			return;
		}
		switch (s.panel()) {
			case 0 -> {
				// A worn slot unequips, a covered one explains, and an empty one filters the list
				// to that slot's gear.
				String slot = BleachInventoryEntries.SLOTS.get(s.index());
				if (!worn(slot).isBlank()) {
					unequipSlot(slot);
				} else if (covered(slot)) {
					say(t("line.covered", slotName(slot)));
				} else {
					showSlotGear(slot);
				}
			}
			case 1 -> {
				if (s.zone() == Zone.PREVIEW) {
					leaveFor(this::openCharacter);
				} else {
					// The first socket opens the weapon editor; the others take or put a weapon.
					if (s.index() == 0) {
						leaveFor(this::openWeaponEditor);
					} else {
						weaponRing(s.index());
					}
				}
			}
			default -> {
				switch (s.zone()) {
					case TOOLS -> {
						if (s.index() < 3) {
							chooseFilter(BleachInventoryEntries.Filter.values()[s.index()]);
						} else if (s.index() == 3) {
							searching = true;
						} else {
							cycleSort();
						}
					}
					case PAGER -> turnPage(s.index() == 0 ? -1 : 1);
					case ACTS -> useItem(selectedEntry());
					default -> useItem(selectedEntry());
				}
			}
		}
	}

	/** A ring stop activated: act here, or leave for another screen. */
	private void ringAction(Stop stop) {
		if (stop.here()) {
			say(t("line.here"));
			return;
		}
		if (stop.close()) {
			MenuSounds.press();
			leaveToWorld(this::onClose);
			return;
		}
		if (stop.locked()) {
			blinkNow("ring:" + stop.id());
			say(stop.reason());
			return;
		}
		MenuSounds.press();
		switch (stop.id()) {
			case "stats" -> leaveFor(() -> minecraft.gui.setScreen(new BleachStatSheetScreen(this)));
			case "skills" -> leaveFor(() -> minecraft.gui.setScreen(new BleachSkillTreeScreen(this)));
			case "character" -> leaveFor(this::openCharacter);
			case "weapon" -> leaveFor(this::openWeaponEditor);
			case "quests" -> leaveFor(() -> minecraft.gui.setScreen(new QuestMapScreen(this)));
			case "faction" -> leaveFor(() -> minecraft.gui.setScreen(new BleachFactionScreen(this)));
			case "catalog" -> leaveFor(() -> minecraft.gui.setScreen(
					new BleachVirtualCatalogScreen(snapshot.copy(), statusMessage)));
			case "vanilla" -> leaveFor(BleachInventoryClient::openVanillaInventory);
			default -> {
			}
		}
	}

	private void openCharacter() {
		HumanoidCustomizationClient.requestOpenFromInventory(false);
	}

	private void openWeaponEditor() {
		HumanoidCustomizationClient.requestOpenFromInventory(true);
	}

	/**
	 * Plays the close sound only when no close is already running.
	 */
	private void leaveToWorld(Runnable next) {
		if (phase != Phase.CLOSE && phase != Phase.SHUT) {
			MenuSounds.inventoryClose();
		}
		leaveFor(next);
	}

	/** Play the close animation, then run {@code next}. */
	private void leaveFor(Runnable next) {
		if (phase == Phase.CLOSE || phase == Phase.SHUT) {
			return;
		}
		afterClose = next;
		phase = Phase.CLOSE;
		phaseAt = System.nanoTime();
		if (still()) {
			phase = Phase.SHUT;
		}
	}

	/**
	 * Filters to gear for one slot, clears the search and selects the first match, or the gear
	 * tool when nothing fits.
	 */
	private void showSlotGear(String slot) {
		slotFilter = slot;
		filter = BleachInventoryEntries.Filter.GEAR;
		search.setValue("");
		refilter();
		dealAt = System.nanoTime();
		MenuSounds.press();
		String name = slotName(slot).toLowerCase(Locale.ROOT);
		if (entries.isEmpty()) {
			setAt(new Sel(2, Zone.TOOLS, 1));
			say(t("empty.slot", name));
		} else {
			setAt(new Sel(2, Zone.LIST, 0));
			say(t("browse", entries.size(), name));
		}
	}

	/**
	 * A main filter always drops the slot filter.
	 */
	private void chooseFilter(BleachInventoryEntries.Filter next) {
		filter = next;
		slotFilter = null;
		refilter();
		dealAt = System.nanoTime();
		MenuSounds.press();
	}

	/**
	 * Steps to the next sort mode and wraps from the last back to the first.
	 */
	private void cycleSort() {
		sort = BleachInventoryViewPolicy.SortMode.values()[(sort.ordinal() + 1)
												   % BleachInventoryViewPolicy.SortMode.values().length];
		refilter();
		dealAt = System.nanoTime();
		MenuSounds.press();
		say(t("sorted", sort.label()));
	}

	/**
	 * Use, withdraw or equip an item, when its action is enabled.
	 */
	private void useItem(BleachInventoryEntries.Entry entry) {
		if (entry == null) {
			return;
		}
		Action action = itemAction(entry);
		String rowKey = "item:" + entry.uid();
		if (!action.enabled()) {
			blinkNow(rowKey);
			say(action.why());
			return;
		}
		CompoundTag args = new CompoundTag();
		switch (entry.kind()) {
			case GEAR -> {
				equip(entry, args);
				return; // equip owns its own messaging and animation
			}
			case PHYSICAL -> {
				args.putString("item_id", entry.id());
				args.putInt("count", 1);
				send(BleachInventoryActionPayload.Action.WITHDRAW_PHYSICAL, args, null);
			}
			default -> {
				BleachInventoryEntries.Use use = BleachInventoryEntries.useOf(entry.id());
				if (use == BleachInventoryEntries.Use.SPEND_IN_CHARACTER) {
					leaveFor(this::openCharacter);
					return;
				}
				if (use == BleachInventoryEntries.Use.SPEND_IN_WEAPON) {
					leaveFor(this::openWeaponEditor);
					return;
				}
				if (use == BleachInventoryEntries.Use.CRUSH) {
					// Shift crushes the whole stack; the menu closes to the world first.
					args.putString("item_id", entry.id());
					if (minecraft != null && minecraft.hasShiftDown()) {
						args.putString("context", "all");
					}
					MenuSounds.press();
					// The packet is sent only after the close has finished, and the screen is then
					// closed.
					leaveToWorld(() -> {
						send(BleachInventoryActionPayload.Action.USE_VIRTUAL_ITEM, args, null);
						onClose();
					});
					return;
				}
				if ("item:element_reroll".equals(entry.id()) && minecraft != null) {
					MenuSounds.press();
					blinkNow(rowKey);
					minecraft.gui.setScreen(ElementRollScreen.prompt(this));
					return;
				}
				if (use == BleachInventoryEntries.Use.OPEN && minecraft != null) {
					MenuSounds.press();
					blinkNow(rowKey);
					minecraft.gui.setScreen(ElementRollScreen.bag(this));
					return;
				}
				args.putString("item_id", entry.id());
				send(BleachInventoryActionPayload.Action.USE_VIRTUAL_ITEM, args, null);
			}
		}
		// Withdrawals and plain uses share this feedback.
		MenuSounds.press();
		blinkNow(rowKey);
		blinkNow("act:0");
		say(t("using", entry.label()));
	}

	/**
	 * Sends an outfit or gear equip, flies the piece's art from its row to its slot, blinks the
	 * slot as it lands, then twirls the model.
	 */
	private void equip(BleachInventoryEntries.Entry entry, CompoundTag args) {
		BleachWearableCatalog.Wearable wearable = BleachWearableCatalog.get(entry.id());
		if (wearable != null && wearable.outfit()) {
			args.putString("outfit_id", wearable.id());
			send(BleachInventoryActionPayload.Action.EQUIP_OUTFIT, args, t("msg.equipped", entry.label()));
		} else {
			args.putString("gear_id", entry.id());
			send(BleachInventoryActionPayload.Action.EQUIP_GEAR_AUTO_SLOT, args, t("msg.equipped", entry.label()));
		}
		MenuSounds.press();
		String slot = entry.slot();
		// An unknown slot falls back to row 0 rather than an index of -1.
		int slotIndex = Math.max(0, BleachInventoryEntries.SLOTS.indexOf(slot));
		// Fly a copy of the piece into its slot, blink the slot as it lands, and turn
		// the model.
		Identifier icon = BleachItemIcons.pixelGear(entry.id(), female(), 20);
		launch(ItemStack.EMPTY, icon, 20, entry.label(),
				anchors.get("item:" + entry.uid()), () -> anchors.get("slot:" + slotIndex));
		// The blink starts 420 ms ahead, the flight time, so the slot flashes as the copy lands.
		blinks.put("slot:" + slotIndex, System.nanoTime() + 420L * 1_000_000L);
		twirlAt = System.nanoTime() + 252_000_016L; // let the flight land, then turn
		// Leave the slot filter once its slot is filled.
		if (slot.equals(slotFilter)) {
			slotFilter = null;
			filter = BleachInventoryEntries.Filter.ALL;
			refilter();
			setAt(new Sel(0, Zone.SLOTS, slotIndex));
		}
		say(t("msg.equipped", entry.label()));
	}

	/**
	 * Sends the unequip for a worn slot, flies its art back to its row and selects that row. Does
	 * nothing for an empty slot.
	 */
	private void unequipSlot(String slot) {
		String gearId = worn(slot);
		if (gearId.isBlank()) {
			return;
		}
		CompoundTag args = new CompoundTag();
		String name = gearName(gearId);
		if ("outfit".equals(slot)) {
			send(BleachInventoryActionPayload.Action.UNEQUIP_OUTFIT, args, t("msg.unequipped", name));
		} else {
			args.putString("slot", slot);
			send(BleachInventoryActionPayload.Action.UNEQUIP_SLOT, args, t("msg.unequipped", name));
		}
		MenuSounds.press();
		int index = BleachInventoryEntries.SLOTS.indexOf(slot);
		// The piece's icon flies from the slot back to its row, which becomes the selection.
		Identifier icon = BleachItemIcons.pixelGear(gearId, female(), 20);
		// The uid is built from the GEAR kind constant and the canonical id, so when the next
		// snapshot lists the piece again, refilter finds and keeps it selected.
		String uid = BleachInventoryEntries.Kind.GEAR + ":" + BleachWearableCatalog.canonicalId(gearId);
		itemUid = uid;
		launch(ItemStack.EMPTY, icon, 20, name, anchors.get("slot:" + index), () -> {
			float[] row = anchors.get("item:" + uid);
			// While the row has no anchor, such as on another page, the copy flies to the items
			// panel's header.
			return row != null ? row : new float[] {slabCentres[2], geo.top + geo.slabH};
		});
		say(t("msg.unequipped", name));
	}

	/**
	 * Socket 1 is the main weapon and socket 2 the offhand. A filled socket is emptied; an empty
	 * one takes the held item, or blinks and asks the player to hold one.
	 */
	private void weaponRing(int index) {
		ItemStack inRing = index == 1 ? decoded.getWeaponSlot() : decoded.getOffhandWeaponSlot();
		CompoundTag args = new CompoundTag();
		if (!inRing.isEmpty()) {
			send(index == 1 ? BleachInventoryActionPayload.Action.UNEQUIP_WEAPON
					: BleachInventoryActionPayload.Action.UNEQUIP_OFFHAND_WEAPON, args, null);
		} else if (held().isEmpty()) {
			blinkNow("socket:" + index);
			say(t("line.hold"));
			return;
		} else {
			send(index == 1 ? BleachInventoryActionPayload.Action.EQUIP_WEAPON_FROM_HAND
					: BleachInventoryActionPayload.Action.EQUIP_OFFHAND_WEAPON_FROM_HAND, args, null);
		}
		MenuSounds.press();
		blinkNow("socket:" + index);
	}

	/**
	 * Sends an inventory action that keeps this menu open; {@code friendly} replaces the
	 * server's plain reply.
	 */
	private void send(BleachInventoryActionPayload.Action action, CompoundTag args, String friendly) {
		args.putBoolean("open_screen", false);
		pendingFriendly = friendly;
		ClientPacketDistributor.sendToServer(new BleachInventoryActionPayload(action, args));
	}

	/**
	 * A null text becomes "", which describe treats as no message.
	 */
	private void say(String text) {
		statusMessage = text == null ? "" : text;
		statusAt = System.nanoTime();
	}

	// --- Footer ---

	private List<MenuFrame.Hint> hints() {
		String verb = enterVerb();
		if (hintsList != null && verb.equals(hintsVerb)) {
			return hintsList;
		}
		List<MenuFrame.Hint> hints = new ArrayList<>();
		hints.add(MenuFrame.Hint.icon(MenuIcons.UPDOWN, "bleachcraft.menu.hint.select"));
		hints.add(MenuFrame.Hint.key("key.bleachcraft.menu.tab", "bleachcraft.menu.hint.panel"));
		// The verb follows what Enter will actually do right here.
		hints.add(new MenuFrame.Hint(List.of("key.bleachcraft.menu.enter"), null, Component.literal(verb)));
		hints.add(MenuFrame.Hint.keys("key.bleachcraft.menu.z", "key.bleachcraft.menu.c",
				"bleachcraft.menu.hint.screens"));
		hints.add(MenuFrame.Hint.key("key.bleachcraft.menu.esc",
				"bleachcraft.menu.hint.close"));
		hintsVerb = verb;
		hintsList = List.copyOf(hints);
		return hintsList;
	}

	/**
	 * Follows what activate would do for the current selection.
	 */
	private String enterVerb() {
		Sel s = at;
		if (s.panel() == RING_PANEL) {
			return t("verb.open");
		}
		return switch (s.panel()) {
			case 0 -> {
				String slot = BleachInventoryEntries.SLOTS.get(s.index());
				yield t(worn(slot).isBlank() ? "verb.browse" : "verb.unequip");
			}
			case 1 -> s.zone() == Zone.PREVIEW || s.index() == 0
					? t("verb.edit")
					: (s.index() == 1 ? decoded.getWeaponSlot() : decoded.getOffhandWeaponSlot()).isEmpty()
					? t("verb.put") : t("verb.take");
			default -> switch (s.zone()) {
				case LIST, ACTS -> itemAction(selectedEntry()).label();
				default -> t("verb.select");
			};
		};
	}

	/**
	 * A fresh status message wins for MESSAGE_SECONDS; otherwise the line describes the current
	 * selection.
	 */
	private String describe() {
		if (statusMessage != null && !statusMessage.isBlank()
				&& (System.nanoTime() - statusAt) / 1e9f < MESSAGE_SECONDS) {
			return statusMessage;
		}
		Sel s = at;
		if (s.panel() == RING_PANEL) {
			Stop stop = stops().get(s.index());
			if (stop.here()) {
				return t("line.here");
			}
			if (stop.close()) {
				return t("line.close");
			}
			return stop.locked() ? stop.reason() : t("line.open", stop.label());
		}
		if (s.panel() == 0) {
			String slot = BleachInventoryEntries.SLOTS.get(s.index());
			String gearId = worn(slot);
			if (!gearId.isBlank()) {
				return t("line.unequip", gearName(gearId));
			}
			return covered(slot) ? t("line.covered", slotName(slot))
					: t("line.browse", slotName(slot).toLowerCase(Locale.ROOT));
		}
		if (s.panel() == 1) {
			if (s.zone() == Zone.PREVIEW) {
				return t("line.preview");
			}
			if (s.index() == 0) {
				return t("line.editor", weaponLabel());
			}
			ItemStack inRing = s.index() == 1 ? decoded.getWeaponSlot() : decoded.getOffhandWeaponSlot();
			if (!inRing.isEmpty()) {
				return t("line.take", inRing.getHoverName().getString());
			}
			return held().isEmpty() ? t("line.hold") : t("line.put", held().getHoverName().getString());
		}
		if (s.zone() == Zone.TOOLS) {
			return s.index() == 0 ? t("line.filter.all")
					: s.index() < 3
							? t("line.filter",
									(s.index() == 1 ? t("filter.gear") : t("filter.items")).toLowerCase(Locale.ROOT))
							: s.index() == 3 ? t("line.search") : t("line.sort", sort.label());
		}
		return itemLine();
	}

	/**
	 * A disabled action shows its reason; otherwise the line names the action and the entry.
	 */
	private String itemLine() {
		BleachInventoryEntries.Entry entry = selectedEntry();
		if (entry == null) {
			return emptyText();
		}
		Action action = itemAction(entry);
		if (!action.enabled()) {
			return action.why();
		}
		return switch (entry.kind()) {
			case GEAR -> t("line.equip", entry.label(), slotName(entry.slot()));
			case PHYSICAL -> t("line.withdraw", entry.label());
			default -> switch (BleachInventoryEntries.useOf(entry.id())) {
				case OPEN -> t("line.open", entry.label());
				case SPEND_IN_CHARACTER -> t("line.spend", t("page.character"));
				case SPEND_IN_WEAPON -> t("line.spend", weaponLabel());
				default -> t("line.use", entry.label());
			};
		};
	}

	// --- Input ---

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (phase == Phase.CLOSE || phase == Phase.SHUT) {
			return true;
		}
		int key = event.key();
		if (searching) {
			if (event.isEscape() || event.isConfirmation()) {
				searching = false;
				return true;
			}
			if (key == GLFW.GLFW_KEY_DOWN) {
				// Down walks out of the search field.
				searching = false;
				move(0, 1);
				return true;
			}
			search.keyPressed(event);
			onQueryChanged();
			return true;
		}
		// The inventory key closes to the world, or with Shift goes to the vanilla inventory.
		if (minecraft != null && minecraft.options.keyInventory.matches(event)) {
			if (event.hasShiftDown()) {
				MenuSounds.press();
				leaveFor(BleachInventoryClient::openVanillaInventory);
			} else {
				leaveToWorld(this::onClose);
			}
			return true;
		}
		// Escape first clears a slot filter; only a second Escape closes.
		if (event.isEscape()) {
			if (slotFilter != null) {
				slotFilter = null;
				filter = BleachInventoryEntries.Filter.ALL;
				refilter();
				dealAt = System.nanoTime();
				return true;
			}
			leaveToWorld(this::onClose);
			return true;
		}
		switch (key) {
			case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_W -> move(0, -1);
			case GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_S -> move(0, 1);
			case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_A -> move(-1, 0);
			case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_D -> move(1, 0);
			case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_SPACE -> activate();
			case GLFW.GLFW_KEY_TAB -> cyclePanel(event.hasShiftDown() ? -1 : 1);
			case GLFW.GLFW_KEY_PAGE_UP -> turnPage(-1);
			case GLFW.GLFW_KEY_PAGE_DOWN -> turnPage(1);
			case GLFW.GLFW_KEY_SLASH -> {
				searching = true;
				swallowSlash = true;
				setAt(new Sel(2, Zone.TOOLS, 3));
			}
			case GLFW.GLFW_KEY_R -> cycleSort();
			// Z only says this is already the first page.
			case GLFW.GLFW_KEY_Z -> say(t("line.first"));
			case GLFW.GLFW_KEY_C -> {
				MenuSounds.press();
				leaveFor(() -> minecraft.gui.setScreen(new BleachStatSheetScreen(this)));
			}
			case GLFW.GLFW_KEY_DELETE, GLFW.GLFW_KEY_BACKSPACE -> {
				if (at.panel() == 0 && !worn(BleachInventoryEntries.SLOTS.get(at.index())).isBlank()) {
					unequipSlot(BleachInventoryEntries.SLOTS.get(at.index()));
				} else if (at.panel() == 1 && at.zone() == Zone.SOCKETS && at.index() > 0) {
					weaponRing(at.index());
				}
			}
			// GLFW's codes for 1, 2 and 3 are consecutive, so subtracting GLFW_KEY_1 gives panels
			// 0-2.
			case GLFW.GLFW_KEY_1, GLFW.GLFW_KEY_2, GLFW.GLFW_KEY_3 -> setAt(recall(key - GLFW.GLFW_KEY_1));
			default -> {
				return super.keyPressed(event);
			}
		}
		return true;
	}

	@Override
	public boolean charTyped(CharacterEvent event) {
		if (!searching) {
			return false;
		}
		if (swallowSlash) {
			// the "/" that opened the field arrives here too; eating it keeps the query clean
			swallowSlash = false;
			if ("/".equals(event.codepointAsString())) {
				return true;
			}
		}
		boolean used = search.charTyped(event);
		onQueryChanged();
		return used;
	}

	/**
	 * Every edit refilters and restarts the deal-in.
	 */
	private void onQueryChanged() {
		refilter();
		dealAt = System.nanoTime();
	}

	/**
	 * Scans from the end, so the quad painted last (the front panel) is found first.
	 */
	private Hit hitAt(float x, float y) {
		for (int index = hits.size() - 1; index >= 0; index--) {
			Hit hit = hits.get(index);
			if (PanelProjection.contains(hit.quad(), x, y)) {
				return hit;
			}
		}
		return null;
	}

	@Override
	public void mouseMoved(double mouseX, double mouseY) {
		if (minecraft == null || m == null) {
			return;
		}
		float px = (float) (mouseX * m.guiScale());
		float py = (float) (mouseY * m.guiScale());
		pointerSeen = true;
		pointerX = px;
		pointerY = py;
		// While the preview is gripped, movement turns it by 0.6 degrees per pixel.
		if (turning) {
			previewYaw += (px - turnLastX) * 0.6f;
			turnLastX = px;
			return;
		}
		if (dragEntry != null || dragSlot != null || phase != Phase.IDLE) {
			return;
		}
		Hit hit = hitAt(px, py);
		// Pager caps are not hover targets, so passing over them does not move the selection.
		Sel target = hit != null && hit.target().zone() != Zone.PAGER ? hit.target() : null;
		if (target != null && target.panel() == RING_PANEL) {
			hoverIntent = -1;
			if (!at.equals(target)) {
				setAt(target);
			}
			return;
		}
		int panel = target != null ? target.panel() : panelNear(px, py);
		if (panel < 0) {
			hoverIntent = -1;
			return;
		}
		// Over the focused panel the selection follows the pointer directly.
		if (panel == focus) {
			hoverIntent = -1;
			if (target != null && !at.equals(target)) {
				setAt(target);
			}
			return;
		}
		if (hoverIntent != panel) {
			hoverIntent = panel;
			hoverSince = System.nanoTime();
		}
		settleHover(System.nanoTime());
	}

	/**
	 * Focus the panel the pointer has rested near, once the hover lock has passed and
	 * the pointer has dwelt long enough. Never while turning, dragging or animating.
	 */
	private void settleHover(long now) {
		if (hoverIntent < 0 || !pointerSeen || turning || dragEntry != null
				|| dragSlot != null || phase != Phase.IDLE || geo == null) {
			return;
		}
		if (panelNear(pointerX, pointerY) != hoverIntent) {
			hoverIntent = -1;
			return;
		}
		if (now < hoverLockUntil || now - hoverSince < HOVER_DWELL_MS * 1_000_000L) {
			return;
		}
		int panel = hoverIntent;
		hoverIntent = -1;
		Hit hit = hitAt(pointerX, pointerY);
		boolean onRow = hit != null && hit.target().panel() == panel
				&& hit.target().zone() != Zone.PAGER;
		setAt(onRow ? hit.target() : recall(panel));
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		if (minecraft == null || m == null || phase == Phase.CLOSE || phase == Phase.SHUT) {
			return true;
		}
		float px = (float) (event.x() * m.guiScale());
		float py = (float) (event.y() * m.guiScale());
		Hit hit = hitAt(px, py);
		// A click on empty space ends the search and focuses the nearest unfocused panel.
		if (hit == null) {
			searching = false;
			int panel = panelNear(px, py);
			if (panel >= 0 && panel != focus) {
				setAt(recall(panel));
				return true;
			}
			return false;
		}
		Sel target = hit.target();
		if (target.zone() == Zone.PAGER) {
			turnPage(target.index() == 0 ? -1 : 1);
			return true;
		}
		// Clicking anywhere but the search box ends the search.
		searching = target.zone() == Zone.TOOLS && target.index() == 3;
		if (event.button() == 1) { // right-click uses
			setAt(target);
			if (target.zone() == Zone.LIST) {
				useItem(selectedEntry());
			} else if (target.zone() == Zone.SLOTS) {
				unequipSlot(BleachInventoryEntries.SLOTS.get(target.index()));
			} else if (target.zone() == Zone.SOCKETS && target.index() > 0) {
				weaponRing(target.index());
			}
			return true;
		}
		if (event.button() != 0) {
			return false;
		}
		setAt(target);
		switch (target.zone()) {
			case SLOTS -> {
				String slot = BleachInventoryEntries.SLOTS.get(target.index());
				if (doubleClick) {
					activate();
				} else if (!worn(slot).isBlank()) {
					beginDrag(null, slot, px, py);
				}
			}
			case PREVIEW -> {
				if (doubleClick) {
					activate(); // turning the character is a drag
				} else {
					turning = true;
					turnLastX = px;
				}
			}
			case SOCKETS -> {
				if (doubleClick) {
					activate();
				}
			}
			case LIST -> {
				if (doubleClick) {
					useItem(selectedEntry());
				} else if (selectedEntry() != null
						&& selectedEntry().kind() == BleachInventoryEntries.Kind.GEAR) {
					beginDrag(selectedEntry(), null, px, py);
				}
			}
			default -> activate();
		}
		return true;
	}

	/**
	 * Records a pending drag; it becomes visible only past the threshold in mouseDragged.
	 */
	private void beginDrag(BleachInventoryEntries.Entry entry, String slot, float x, float y) {
		dragEntry = entry;
		dragSlot = slot;
		dragX0 = x;
		dragY0 = y;
		dragX = x;
		dragY = y;
		dragging = false;
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dragXDelta, double dragYDelta) {
		if (m == null) {
			return false;
		}
		float px = (float) (event.x() * m.guiScale());
		float py = (float) (event.y() * m.guiScale());
		if (turning) {
			previewYaw += (px - turnLastX) * 0.6f;
			turnLastX = px;
			return true;
		}
		if (dragEntry == null && dragSlot == null) {
			return super.mouseDragged(event, dragXDelta, dragYDelta);
		}
		dragX = px;
		dragY = py;
		// The threshold is 6 t2 units: 12 pixels at t2 = 2.
		dragging |= Math.hypot(px - dragX0, py - dragY0) >= 6 * m.t2();
		dropSlot = -1;
		if (dragging) {
			int panel = panelNear(px, py);
			if (dragEntry != null && panel == 0) {
				dropSlot = BleachInventoryEntries.SLOTS.indexOf(dragEntry.slot());
				focusPanel(0);
			} else if (dragSlot != null && panel == 2) {
				focusPanel(2);
			}
		}
		return true;
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		if (turning) {
			turning = false;
			// Come home only after a while, not the instant the grip opens (the easing
			// lives in drawPreview).
			homeAt = System.nanoTime() + 2_500_000_000L;
			return true;
		}
		if ((dragEntry == null && dragSlot == null) || m == null) {
			return super.mouseReleased(event);
		}
		float px = (float) (event.x() * m.guiScale());
		float py = (float) (event.y() * m.guiScale());
		// -2 means no drag happened, so neither drop branch runs.
		int panel = dragging ? panelNear(px, py) : -2;
		BleachInventoryEntries.Entry entry = dragEntry;
		String slot = dragSlot;
		dragEntry = null;
		dragSlot = null;
		dragging = false;
		dropSlot = -1;
		// Dropping gear on the outfit panel equips it; dropping a slot on the items panel unequips
		// it.
		if (entry != null && panel == 0) {
			useItem(entry); // dropped on the outfit panel: equip it
		} else if (slot != null && panel == 2) {
			unequipSlot(slot); // dropped on the items panel: unequip
		}
		return true;
	}

	/** Front to back, so the hit under the pointer is the panel you can actually see. */
	private int panelAt(float x, float y) {
		if (geo == null) {
			return -1;
		}
		int[] order = drawOrder();
		for (int k = order.length - 1; k >= 0; k--) {
			int i = order[k];
			PanelProjection pj = projections[i];
			if (pj != null && PanelProjection.contains(pj.quad(0, 0, geo.w[i], geo.height), x, y)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The panel under the pointer, else the horizontally nearest panel while the pointer
	 * is within the panels' vertical band.
	 */
	private int panelNear(float x, float y) {
		int under = panelAt(x, y);
		if (under >= 0 || geo == null) {
			return under;
		}
		if (y < geo.top || y > geo.top + geo.height) {
			return -1;
		}
		int nearest = -1;
		float best = Float.MAX_VALUE;
		for (int i = 0; i < 3; i++) {
			PanelProjection pj = projections[i];
			if (pj == null) {
				continue;
			}
			float[] quad = pj.quad(0, 0, geo.w[i], geo.height);
			float left = Math.min(quad[0], quad[6]);
			float right = Math.max(quad[2], quad[4]);
			float distance = x < left ? left - x : (x > right ? x - right : 0);
			if (distance < best) {
				best = distance;
				nearest = i;
			}
		}
		return nearest;
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (scrollY == 0 || m == null) {
			return false;
		}
		if (panelNear((float) (mouseX * m.guiScale()), (float) (mouseY * m.guiScale())) == 2) {
			turnPage(scrollY > 0 ? -1 : 1);
			return true;
		}
		return false;
	}

}
