/*
 * Runs a client screen that lists catalogue entries filtered by a category tab and a search query,
 * shows a detail pane for the selected entry, and turns keys, clicks, drags and scrolls into grant
 * or delete requests through abstract send methods a subclass supplies. The owner pushes snapshot
 * NBT in through the constructor or setSnapshot. On the next render, decode turns it into held
 * counts and an owned-strip order. Each frame then lays out the search field, tabs, rows, pager,
 * detail pane and strip, and stores the hit boxes that the mouse handlers read on later events. A
 * three-phase state runs arrive, idle and leave; in leave, tick replaces the screen with an
 * inventory screen that gets a copy of the current snapshot. Animations are timed from
 * System.nanoTime stamps, and MenuGround.still() skips them.
 */
package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectRamps;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.client.inventory.BleachCatalogViewPolicy;
import net.mcreator.bleachcraft.client.inventory.BleachInventoryEntries;
import net.mcreator.bleachcraft.client.inventory.BleachInventoryScreen;
import net.mcreator.bleachcraft.gear.BleachWearableCatalog;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachRarity;
import net.mcreator.bleachcraft.inventory.BleachVirtualItemCatalog;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * The catalogue screen: browse catalogue entries by category and search,
 * grant them (keys, buttons, double-click or drag onto the owned strip), and
 * delete held entries by dragging a strip tile back onto the list.
 *
 * Everything is drawn in device pixels under one {@code pose().scale(1/s)}.
 * The list is column-major, two columns per page.
 */
public abstract class BleachCatalogScreen extends Screen {

   // ------------------------------------------------------------------
   // Relative geometry, as fractions of the stage width and height.
   // ------------------------------------------------------------------

   private static final float SEARCH_LEFT = 0.655F;
   /**
    * The owned strip reuses this right edge, so the strip ends where the search field ends.
    */
   private static final float SEARCH_RIGHT = 0.955F;

   /**
    * Centre line of the tab bar and of its Q and E key caps; TAB_RULE_Y is the rule under the
    * tabs, and the open tab's chevron hangs just below it.
    */
   private static final float TAB_Y = 0.136F;
   private static final float TAB_RULE_Y = 0.172F;
   /**
    * The Q cap sits at the left end of this span and the E cap at the right; the scrolling tab
    * window fills the space between them.
    */
   private static final float TABS_LEFT = 0.040F;
   private static final float TABS_RIGHT = 0.965F;

   /**
    * The list area's height (LIST_BOTTOM minus LIST_TOP) decides how many rows fit in a column.
    * The whole rectangle is also the drop target for deleting a strip tile.
    */
   private static final float LIST_LEFT = 0.050F;
   private static final float LIST_RIGHT = 0.640F;
   private static final float LIST_TOP = 0.205F;
   private static final float LIST_BOTTOM = 0.735F;
   /**
    * Each column's width is (list width minus this gap) / 2; on a stage 1000 px wide that is (590
    * - 16) / 2 = 287 px.
    */
   private static final float COL_GAP = 0.016F;
   /**
    * Vertical centre of the pager row under the list.
    */
   private static final float PAGER_Y = 0.758F;

   /**
    * Bounds of the detail pane; the grant box is anchored to DETAIL_BOTTOM and the pedestal and
    * text fill the space above it.
    */
   private static final float DETAIL_LEFT = 0.675F;
   private static final float DETAIL_RIGHT = 0.955F;
   private static final float DETAIL_TOP = 0.205F;
   private static final float DETAIL_BOTTOM = 0.772F;

   /**
    * Top of the owned strip's label. The flight's fallback target is also derived from it, so both
    * must move together.
    */
   private static final float OWNED_TOP = 0.790F;

   // ------------------------------------------------------------------
   // Texel geometry.
   // ------------------------------------------------------------------

   private static final int ROW_TEXELS = 30;
   /**
    * Sizes are in texels, and each texel is drawn t2 device pixels wide. A well is 28 texels so a
    * 24-texel icon drawn 2 texels in leaves an even 2-texel border.
    */
   private static final int ROW_GAP_TEXELS = 6;
   private static final int WELL_TEXELS = 28;
   private static final int TILE_TEXELS = 24;
   /**
    * Read by paintStrip to work out how much of the selection bar stays solid paper before the
    * fade stops begin.
    */
   private static final int STRIP_FADE_TEXELS = 24;

   // ------------------------------------------------------------------
   // Timing, in seconds.
   // ------------------------------------------------------------------

   /** Header fade-in window on arrival; rows deal in behind it. */
   private static final float[] ARRIVE_HEAD = {0.0F, 0.18F};
   /**
    * Rows start dealing 0.10 s after arrival, and the arrive phase is forced to idle at 0.70 s
    * even if some rows are still fading.
    */
   private static final float ARRIVE_ROWS_FROM = 0.10F;
   private static final float ARRIVE_END = 0.70F;

   /** Per-row deal stagger and duration. */
   private static final float DEAL_STAGGER = 0.018F;
   /**
    * Page slot n starts at n × 0.018 s and is full 0.08 s later; slot 10 runs from 0.18 s to 0.26
    * s, plus 0.10 s while arriving.
    */
   private static final float DEAL_LENGTH = 0.08F;

   /** Selection bar reveal. */
   private static final float OPEN_SECONDS = 0.12F;

   /** Fade-out before returning to the inventory. */
   private static final float LEAVE = 0.18F;

   /** Length of one pedestal breathe step. */
   private static final float PULSE_SECONDS = 0.28F;

   /** Grant flight: step count and step length. */
   private static final int FLIGHT_STEPS = 7;
   /**
    * A flight lasts 7 × 0.040 = 0.28 s and moves in discrete steps rather than smoothly.
    */
   private static final float FLIGHT_STEP_SECONDS = 0.040F;

   /** Transient server feedback text lives this long. */
   private static final float STATUS_SECONDS = 4.0F;

   /**
    * Paper colour as RGBA; paintStrip repeats it for the solid part of the selection bar.
    */
   private static final int[] PAPER = {246, 248, 251, 255};

   /**
    * Colour stops for the selection bar's fade; paintStrip appends them after the solid paper
    * stops, and their count also scales the solid run.
    */
   private static final int[][] FADE_STOPS = CharacterSelectRamps.ramp(new int[][]{
         PAPER, {0xE0, 0xE6, 0xEE, 0xEB}, {0xD0, 0xD8, 0xE4, 0xA0}, {0xC4, 0xCD, 0xDC, 0x00}
   }, 5);

   /** Per-category tints. */
   private static final Map<BleachVirtualItemCatalog.Category, int[]> TINTS = new EnumMap<>(BleachVirtualItemCatalog.Category.class);

   static {
      // ALL and GEAR share the same neutral grey, and tintOf falls back to ALL's tint for a null
      // entry or a category missing from this map.
      TINTS.put(BleachVirtualItemCatalog.Category.ALL, new int[]{0xB7, 0xBE, 0xC9});

      TINTS.put(BleachVirtualItemCatalog.Category.GEAR, new int[]{0xB7, 0xBE, 0xC9});
      TINTS.put(BleachVirtualItemCatalog.Category.WEAPONS, new int[]{0x96, 0xA6, 0xC4});
      TINTS.put(BleachVirtualItemCatalog.Category.REROLLS, new int[]{0xE6, 0xBE, 0x60});
      TINTS.put(BleachVirtualItemCatalog.Category.PROGRESSION, new int[]{0xB0, 0x6C, 0xDC});

      TINTS.put(BleachVirtualItemCatalog.Category.SHINIGAMI, new int[]{0x7D, 0x8F, 0xD6});
      TINTS.put(BleachVirtualItemCatalog.Category.QUINCY, new int[]{0x68, 0xBE, 0xF0});
      TINTS.put(BleachVirtualItemCatalog.Category.HOLLOW_ARRANCAR, new int[]{0x60, 0xCE, 0xBA});

      TINTS.put(BleachVirtualItemCatalog.Category.UTILITY, new int[]{0x8C, 0x96, 0xA8});
   }

   /**
    * Tab indices are positions in this array, which matches enum ordinal order. tab, counts and
    * selected are all indexed by it, and reveal uses an ordinal directly as a tab index.
    */
   private static final BleachVirtualItemCatalog.Category[] CATEGORIES = BleachVirtualItemCatalog.Category.values();

   /**
    * ARRIVE plays the entry fade, IDLE accepts hover selection, and LEAVE fades content out until
    * tick hands over to the inventory screen. A key press or click during ARRIVE jumps straight to
    * IDLE.
    */
   private enum Phase {
      ARRIVE,
      IDLE,
      LEAVE
   }

   // ------------------------------------------------------------------
   // Owning-screen contract.
   // ------------------------------------------------------------------

   private CompoundTag snapshot;
   /**
    * Shown in the footer by describe for STATUS_SECONDS after statusAt; grant, delete and
    * setSnapshot each restamp statusAt.
    */
   private String statusMessage;
   private long statusAt = System.nanoTime();
   /**
    * Replaced on each decode; it falls back to empty data when decoding throws, so stat lines and
    * held counts then show nothing equipped.
    */
   private BleachInventoryData decoded = new BleachInventoryData();
   /**
    * setSnapshot sets this and decode clears it, so NBT is decoded at most once per snapshot,
    * lazily on the next render.
    */
   private boolean dirty = true;

   /** Latest held counts, as last synced; drives strip order and bumps. */
   private final Map<String, Integer> held = new HashMap<>();
   /**
    * Display order of the owned strip. After each decode it holds exactly the keys of held, with
    * the latest grown keys first.
    */
   private final List<String> heldOrder = new ArrayList<>();

   /** Per-entry rarity cache. */
   private final Map<String, BleachRarity> rarities = new HashMap<>();

   // ------------------------------------------------------------------
   // State.
   // ------------------------------------------------------------------

   private final MenuFrame frame = new MenuFrame("catalog", 0.45F, 0.5F);
   /**
    * The text the player edits; query holds the last value that was filtered on, so onQueryChanged
    * can tell whether the field really changed.
    */
   private final MenuTextField search = new MenuTextField(48);
   private final MenuSounds.Hover hover = new MenuSounds.Hover();

   /**
    * While searching, key presses edit the field instead of navigating. swallowSlash drops the '/'
    * character event that follows the slash key press that opened search.
    */
   private boolean searching;
   private boolean swallowSlash;
   /**
    * Index into CATEGORIES of the open tab.
    */
   private int tab;
   private String query = "";
   /**
    * Immutable result list for the open tab and current query; row boxes store indices into it.
    */
   private List<BleachVirtualItemCatalog.Entry> entries = List.of();
   /**
    * Result count per category under the current query, shown beside each tab label and listed by
    * the empty-list message.
    */
   private final int[] counts = new int[CATEGORIES.length];

   private int page;
   /**
    * Recomputed from the list height on every drawRows; the value 8 only applies to paging done
    * before the first frame.
    */
   private int rowsPerColumn = 8;

   /** Per-tab remembered selection. */
   private final String[] selected = new String[CATEGORIES.length];
   /**
    * Key of the entry that amount belongs to; amountFor resets amount to that entry's default
    * whenever a different entry is asked about.
    */
   private String amountFor;
   private int amount = 1;
   /**
    * Horizontal offset of the tab strip inside its window; drawTabBar keeps it at zero or below
    * and adjusts it so the open tab stays visible.
    */
   private float tabScroll;

   private Phase phase = Phase.ARRIVE;
   private long phaseStart = System.nanoTime();
   /**
    * dealStart restarts the row deal-in whenever the visible page changes; selectedAt restarts the
    * selection bar's reveal.
    */
   private long dealStart = System.nanoTime();
   private long selectedAt = System.nanoTime();

   // Layout cache from the last frame, in real stage pixels (screen coords).
   private final List<int[]> rowBoxes = new ArrayList<>();   // {x0, y0, x1, y1, rowIndex}
   /**
    * These boxes are written while drawing and read by the input handlers on later events, so hit
    * tests use the layout of the last rendered frame.
    */
   private final List<int[]> tabBoxes = new ArrayList<>();   // {x0, y0, x1, y1, categoryIndex}
   private final List<int[]> presetBoxes = new ArrayList<>();// {x0, y0, x1, y1, preset}
   /**
    * Parallel to tileKeys: the box at index i belongs to the key at index i.
    */
   private final List<int[]> tileBoxes = new ArrayList<>();
   private final List<String> tileKeys = new ArrayList<>();
   /**
    * Each box is null until first drawn and is set back to null when its element is hidden; within
    * treats null as a miss.
    */
   private int[] searchBox, sliderBox, buttonBox, grantBox, listBox, stripBox;
   private int[] pagerPrev, pagerNext;
   /**
    * Slider width in t2 cells, saved so slideTo maps a pixel to a fraction with the same width
    * that was drawn.
    */
   private int sliderCols = 1;

   // Drag: press, move past 6 cells to lift, drop on the strip to grant or on the list to delete.
   private String hoveredKey;
   /**
    * Set only by mouseMoved and cleared on every move, so the hover plate shows just while the
    * cursor stays over a row.
    */
   private BleachVirtualItemCatalog.Entry dragEntry;
   private boolean dragFromStrip;
   /**
    * dragX0 and dragY0 hold the press point. dragX and dragY follow the cursor, also from
    * mouseMoved, and become the flight origin when a grant fires during a drag.
    */
   private float dragX0, dragY0, dragX, dragY;
   private boolean dragging;
   /**
    * True while the amount slider is held; it blocks hover selection and sends drag events to
    * slideTo.
    */
   private boolean sliding;

   /**
    * Non-null only while a grant flight is animating; drawFlight clears it after the last step.
    */
   private BleachVirtualItemCatalog.Entry flightEntry;
   private long flightStart;
   private float flightX0, flightY0;
   /**
    * Key of the strip tile that lifts briefly once a flight lands, timed from bumpAt.
    */
   private String bumpKey;
   private long bumpAt;

   /**
    * Centre of the detail pedestal from the last frame, used as the flight origin for keyboard and
    * button grants.
    */
   private float pedestalX, pedestalY;

   /**
    * A null snapshot becomes an empty tag and a null message an empty string. The snapshot is
    * copied, so later changes to the caller's tag do not reach this screen.
    */
   protected BleachCatalogScreen(CompoundTag snapshot, String statusMessage) {
      super(Component.translatable("screen.bleachcraft.catalog.title"));
      this.snapshot = snapshot == null ? new CompoundTag() : snapshot.copy();
      this.statusMessage = statusMessage == null ? "" : statusMessage;
   }

   /** Sends a grant request for the entry. */
   protected abstract void sendGrant(BleachVirtualItemCatalog.Entry entry, int amount);

   /** Sends a delete request for a held entry. */
   protected abstract void sendDelete(BleachVirtualItemCatalog.Entry entry);

   /** Draws an entry's icon at the given position and size in device pixels. */
   protected abstract void drawEntryIcon(GuiGraphicsExtractor graphics, BleachVirtualItemCatalog.Entry entry, float x, float y, float pixels);

   /**
    * Marks the data dirty so the next render re-decodes, and restamps statusAt so the new message
    * is shown for the full STATUS_SECONDS.
    */
   public void setSnapshot(CompoundTag snapshot, String statusMessage) {
      this.snapshot = snapshot == null ? new CompoundTag() : snapshot.copy();
      this.statusMessage = statusMessage == null ? "" : statusMessage;
      this.statusAt = System.nanoTime();
      this.dirty = true;
   }

   /**
    * Returns the screen's own copy, not a fresh one; callers that change it change what this
    * screen later decodes and hands on.
    */
   protected CompoundTag snapshot() {
      return this.snapshot;
   }

   /** Decoded inventory (equipped gear feeds the preview's tooltip lines). */
   protected BleachInventoryData decoded() {
      return this.decoded;
   }

   @Override
   protected void init() {
      // Minecraft's Screen calls init again after a resize; refilter(true) keeps each tab's
      // remembered selection and moves the page to it.
      CharacterSelectType.invalidateAdvances();
      this.refilter(true);
   }

   @Override
   public boolean isPauseScreen() {
      return false;
   }

   /** Escape is handled in keyPressed (search cancel / leave); closes route through onClose. */
   public boolean shouldCloseOnEsc() {
      return false;
   }

   @Override
   public void onClose() {
      // Closing requests the fade-out instead of removing the screen; tick does the actual switch
      // once the leave phase ends.
      this.leave();
   }

   @Override
   public void tick() {
      // Switches once the leave fade has run for LEAVE seconds, or at once when motion is still.
      // The new inventory screen gets a copy of the snapshot and the current status text.
      if (this.phase == Phase.LEAVE && (MenuGround.still() || seconds(this.phaseStart) >= LEAVE) && this.minecraft != null) {
         this.minecraft.gui.setScreen(new BleachInventoryScreen(this.snapshot.copy(), this.statusMessage));
      }
   }

   @Override
   public void removed() {
      // Releases the frame's resources before the base class finishes removal.
      this.frame.close();
      super.removed();
   }

   private void leave() {
      // Guarded so repeated Escape presses or close calls do not restart the fade timer or replay
      // the press sound.
      if (this.phase != Phase.LEAVE) {
         MenuSounds.press();
         this.phase = Phase.LEAVE;
         this.phaseStart = System.nanoTime();
      }
   }

   private static float seconds(long since) {
      // Elapsed time since a System.nanoTime stamp, in seconds as a float.
      return (System.nanoTime() - since) / 1.0E9F;
   }

   /**
    * Without a client player this is false. Otherwise the view policy decides from creative mode
    * and the gamemaster command permission.
    */
   private boolean canUseCatalog() {
      LocalPlayer player = this.minecraft == null ? null : this.minecraft.player;
      return player != null && BleachCatalogViewPolicy.canUseCatalog(
            player.isCreative(),
            player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)
      );
   }

   // ------------------------------------------------------------------
   // Data: snapshot decode, ordering.
   // ------------------------------------------------------------------

   /** Re-decodes only after the snapshot changes. */
   private void decode() {
      // Skips all work unless setSnapshot marked the data dirty since the last decode.
      if (!this.dirty) {
         return;
      }
      this.dirty = false;

      // Only positive counts for keys the catalogue knows are kept, stored under the key of the
      // entry the catalogue returns. If two raw keys resolve to the same entry, the later one in
      // map order wins.
      Map<String, Integer> next = new HashMap<>();
      // With no player this block is skipped and next stays empty, so the held counts and strip
      // order below are cleared.
      if (this.minecraft != null && this.minecraft.player != null) {
         try {
            this.decoded = BleachInventoryData.fromNbt(this.snapshot, this.minecraft.player.registryAccess());
            for (Map.Entry<String, Integer> count : this.decoded.getVirtualItems().entrySet()) {
               if (count.getValue() != null && count.getValue() > 0 && BleachVirtualItemCatalog.get(count.getKey()) != null) {
                  next.put(BleachVirtualItemCatalog.get(count.getKey()).getKey(), count.getValue());
               }
            }
         } catch (RuntimeException exception) {
            // On failure the data resets to empty, but counts already copied into next before the
            // exception are still applied below.
            BleachcraftMod.LOGGER.warn("Unable to decode a Bleach catalogue snapshot.", exception);
            this.decoded = new BleachInventoryData();
         }
      }

      // Strip order: freshly grown keys lead; the rest keep their order,
      // new holdings are appended sorted by name.
      boolean first = this.heldOrder.isEmpty() && this.held.isEmpty();
      // first is true only when nothing was held before, for example the very first decode or
      // after every holding was deleted. In that case no key counts as grown, and all holdings
      // land in rest sorted by name instead of being pushed to the front.
      List<String> grew = new ArrayList<>();
      for (Map.Entry<String, Integer> count : next.entrySet()) {
         Integer before = this.held.get(count.getKey());
         // A key has grown if it is new or its count went up. Shrinking keeps its position.
         if (!first && (before == null || count.getValue() > before)) {
            grew.add(count.getKey());
         }
      }
      // Keys no longer held drop out. Grown keys are pulled out and reinserted at the front, in
      // HashMap iteration order among themselves.
      this.heldOrder.removeIf(key -> !next.containsKey(key));
      this.heldOrder.removeAll(grew);
      this.heldOrder.addAll(0, grew);
      // After the grown keys are placed, rest holds only keys that are neither old nor grown,
      // which happens only when first is true. Sorting them case-insensitively puts "Axe" before
      // "bow".
      List<String> rest = new ArrayList<>(next.keySet());
      rest.removeAll(this.heldOrder);
      // Every key in rest came from next, which only holds keys the catalogue resolves, so
      // get(key) here is non-null.
      rest.sort(Comparator.comparing(key -> BleachVirtualItemCatalog.get(key).getDisplayName(), String.CASE_INSENSITIVE_ORDER));
      this.heldOrder.addAll(rest);

      // held is replaced only after the ordering above, because the grown check compares against
      // the previous counts.
      this.held.clear();
      this.held.putAll(next);
   }

   /**
    * Count last decoded for the entry, or 0 for a null entry or one not held.
    */
   private int heldOf(BleachVirtualItemCatalog.Entry entry) {
      return entry == null ? 0 : this.held.getOrDefault(entry.getKey(), 0);
   }

   private BleachRarity rarityOf(BleachVirtualItemCatalog.Entry entry) {
      // Cached per key and never cleared. Gear rarity comes from its key, and other entries take
      // it from an item stack built from their icon item id.
      return this.rarities.computeIfAbsent(
            entry.getKey(),
            key -> entry.isGear() ? BleachRarity.ofGear(key) : BleachRarity.of(BleachInventoryEntries.itemStack(entry.getIconItemId()))
      );
   }

   /** Re-filter after a query / tab change, keeping the selection when it survives. */
   private void refilter(boolean keepSelection) {
      // Runs one catalogue search for every category, reusing the open tab's result, so each
      // refilter costs as many searches as there are categories.
      this.entries = List.copyOf(BleachVirtualItemCatalog.search(CATEGORIES[this.tab], this.query));
      for (int index = 0; index < CATEGORIES.length; index++) {
         this.counts[index] = index == this.tab
               ? this.entries.size()
               : BleachVirtualItemCatalog.search(CATEGORIES[index], this.query).size();
      }
      // Without keepSelection, or when the remembered key is not in the new results, the first
      // result is selected and the page resets to 0. An empty result sets the tab's selection to
      // null.
      int at = keepSelection ? this.indexOf(this.selected[this.tab]) : -1;
      if (at < 0) {
         this.selected[this.tab] = this.entries.isEmpty() ? null : this.entries.get(0).getKey();
         this.page = 0;
      } else {
         // Moves the page to wherever the kept selection now falls; for example index 20 with 16
         // per page lands on page 1 if the policy pages by integer division.
         this.page = BleachCatalogViewPolicy.pageOf(at, this.perPage());
      }
   }

   /**
    * Linear scan of the current results; returns -1 for null or for a key not in them.
    */
   private int indexOf(String key) {
      if (key == null) {
         return -1;
      }
      for (int index = 0; index < this.entries.size(); index++) {
         if (this.entries.get(index).getKey().equals(key)) {
            return index;
         }
      }
      return -1;
   }

   /**
    * Null when the open tab has no selection or its remembered key is not in the current results.
    */
   private BleachVirtualItemCatalog.Entry selectedEntry() {
      int at = this.indexOf(this.selected[this.tab]);
      return at < 0 ? null : this.entries.get(at);
   }

   /**
    * Two columns per page, so 8 rows per column gives 16 entries a page.
    */
   private int perPage() {
      return this.rowsPerColumn * 2;
   }

   /**
    * The page count comes from the view policy; turnPage and drawRows clamp page against one less
    * than it.
    */
   private int pages() {
      return BleachCatalogViewPolicy.pageCount(this.entries.size(), this.perPage());
   }

   /**
    * Falls back to the ALL tint for a null entry or a category without its own tint.
    */
   private static int[] tintOf(BleachVirtualItemCatalog.Entry entry) {
      return entry == null ? TINTS.get(BleachVirtualItemCatalog.Category.ALL)
            : TINTS.getOrDefault(entry.getCategory(), TINTS.get(BleachVirtualItemCatalog.Category.ALL));
   }

   private static int argb(int[] rgb, int alpha) {
      return MenuPaint.argb(alpha, rgb[0], rgb[1], rgb[2]);
   }

   /**
    * The translation key is built from the enum name in lower case; HOLLOW_ARRANCAR reads
    * "screen.bleachcraft.catalog.category.hollow_arrancar".
    */
   private static String categoryLabel(BleachVirtualItemCatalog.Category category) {
      return Component.translatable(
            "screen.bleachcraft.catalog.category." + category.name().toLowerCase(Locale.ROOT)
      ).getString();
   }

   /**
    * Gear shows its wearable slot, falling back to the entry's slot hint when the wearable
    * catalogue has no match. Physical items read as weapons, and anything else shows its category
    * label.
    */
   private static String kindOf(BleachVirtualItemCatalog.Entry entry) {
      if (entry.isGear()) {
         BleachWearableCatalog.Wearable wearable = BleachWearableCatalog.get(entry.getKey());
         String slot = wearable != null ? wearable.slot().displayName() : entry.getSlotHint();
         return Component.translatable("screen.bleachcraft.catalog.kind.gear", slot).getString();
      }

      if (entry.isPhysicalItem()) {
         return Component.translatable("screen.bleachcraft.catalog.kind.weapon").getString();
      }

      return Component.translatable(
            "screen.bleachcraft.catalog.kind.virtual",
            categoryLabel(entry.getCategory())
      ).getString();
   }

   // ------------------------------------------------------------------
   // Navigation: cursor, tabs, pages.
   // ------------------------------------------------------------------

   private void select(String key) {
      // Ignoring null and the current key means selectedAt, and so the selection bar's reveal,
      // restarts only on a real change.
      if (key == null || key.equals(this.selected[this.tab])) {
         return;
      }
      this.selected[this.tab] = key;
      this.selectedAt = System.nanoTime();
   }

   /**
    * With no current selection, the first result is selected and the cursor does not move.
    * Otherwise the policy gives the next index, and a negative or unchanged result leaves
    * everything as it is.
    */
   private void move(int dx, int dy) {
      int at = this.indexOf(this.selected[this.tab]);
      if (at < 0) {
         if (!this.entries.isEmpty()) {
            this.select(this.entries.get(0).getKey());
         }
         return;
      }

      int next = BleachCatalogViewPolicy.step(at, this.entries.size(), this.rowsPerColumn, dx, dy);
      if (next < 0 || next == at) {
         return;
      }

      this.select(this.entries.get(next).getKey());
      // The page follows the cursor, and the row deal replays only when the page actually changes.
      int nextPage = BleachCatalogViewPolicy.pageOf(next, this.perPage());
      if (nextPage != this.page) {
         this.page = nextPage;
         this.dealStart = System.nanoTime();
      }
   }

   /**
    * The cursor keeps its slot on the new page. With 16 per page and index 5 selected on page 0,
    * turning forward targets 21; if only 18 entries exist it lands on the last one, 17. Without a
    * selection, the offset clamps to slot 0.
    */
   private void turnPage(int delta) {
      int next = Math.clamp(this.page + delta, 0, this.pages() - 1);
      if (next == this.page) {
         return;
      }
      // The cursor lands on the same slot one page over.
      int onDot = Math.max(0, this.indexOf(this.selected[this.tab]) - this.page * this.perPage());
      this.page = next;
      // target is negative only when there are no entries, and then the selection is left alone.
      int target = Math.min(this.entries.size() - 1, next * this.perPage() + onDot);
      if (target >= 0) {
         this.select(this.entries.get(target).getKey());
      }
      this.dealStart = System.nanoTime();
      MenuSounds.hover();
   }

   /**
    * floorMod wraps both ways: Q on the first tab opens the last, and E on the last opens the
    * first.
    */
   private void chooseTab(int index) {
      int next = Math.floorMod(index, CATEGORIES.length);
      if (next == this.tab) {
         return;
      }
      this.tab = next;
      this.refilter(true);
      this.dealStart = System.nanoTime();
      this.selectedAt = System.nanoTime();
      MenuSounds.press();
   }

   /** Re-filters when the search text changes. */
   private void onQueryChanged() {
      // A real change re-filters without keeping the selection, so the open tab jumps to its first
      // result on page 0. Other tabs keep their remembered keys until they are opened.
      String value = this.search.value();
      if (!value.equals(this.query)) {
         this.query = value;
         this.refilter(false);
         this.dealStart = System.nanoTime();
      }
   }

   /** Clears the search and jumps to the entry's category and row. */
   private void reveal(String key) {
      // Clears the search first so the entry cannot be filtered out. It then opens the tab at the
      // entry's category ordinal and stores the key there before refiltering, so refilter(true)
      // finds and pages to it.
      BleachVirtualItemCatalog.Entry entry = BleachVirtualItemCatalog.get(key);
      if (entry == null) {
         return;
      }
      this.search.setValue("");
      this.query = "";
      this.tab = Math.max(0, entry.getCategory().ordinal());
      this.selected[this.tab] = entry.getKey();
      this.refilter(true);
      this.dealStart = System.nanoTime();
      this.selectedAt = System.nanoTime();
      MenuSounds.hover();
   }

   // ------------------------------------------------------------------
   // Grants.
   // ------------------------------------------------------------------

   private int amountFor(BleachVirtualItemCatalog.Entry entry) {
      // A null entry gives 1, for callers such as the minus and plus keys with nothing selected.
      if (entry == null) {
         return 1;
      }

      // The amount resets only when the asked-about entry changes. The default is the entry's
      // grant count, raised to at least 1 and clamped by the policy, with separate limits for
      // physical items.
      if (!entry.getKey().equals(this.amountFor)) {
         this.amountFor = entry.getKey();
         this.amount = BleachCatalogViewPolicy.clampGrant(Math.max(1, entry.getGrantCount()), entry.isPhysicalItem());
      }

      return this.amount;
   }

   /**
    * amountFor runs first so a stale amount from another entry is reset before the new value is
    * compared; the hover sound plays only when the clamped value changes.
    */
   private void setAmount(int value) {
      BleachVirtualItemCatalog.Entry entry = this.selectedEntry();
      if (entry == null) {
         return;
      }

      this.amountFor(entry);
      int next = BleachCatalogViewPolicy.clampGrant(value, entry.isPhysicalItem());
      if (next != this.amount) {
         this.amount = next;
         MenuSounds.hover();
      }
   }

   /**
    * Same value amountFor resets to, but without changing the remembered amount; used by
    * double-click and drag-drop grants.
    */
   private int defaultGrant(BleachVirtualItemCatalog.Entry entry) {
      return BleachCatalogViewPolicy.clampGrant(Math.max(1, entry.getGrantCount()), entry.isPhysicalItem());
   }

   /**
    * A null entry is ignored. Without catalogue permission, only a status message is set and
    * nothing is sent.
    */
   private void grant(BleachVirtualItemCatalog.Entry entry, int requested) {
      if (entry == null) {
         return;
      }

      if (!this.canUseCatalog()) {
         this.statusMessage = Component.translatable("screen.bleachcraft.catalog.permission_required").getString();
         this.statusAt = System.nanoTime();
         return;
      }

      // Clamped again because keyboard quick grants and presets arrive here without passing
      // through setAmount.
      int count = BleachCatalogViewPolicy.clampGrant(requested, entry.isPhysicalItem());
      this.sendGrant(entry, count);
      this.statusMessage = Component.translatable("screen.bleachcraft.catalog.granting", count, entry.getDisplayName()).getString();
      this.statusAt = System.nanoTime();
      MenuSounds.press();

      // The flight starts from the cursor during a drop, because dragging is still true while
      // mouseReleased calls grant, and from the pedestal centre otherwise. With still motion no
      // flight is started.
      if (!MenuGround.still()) {
         this.flightEntry = entry;
         this.flightStart = System.nanoTime();
         this.flightX0 = this.dragging ? this.dragX : this.pedestalX;
         this.flightY0 = this.dragging ? this.dragY : this.pedestalY;
      }
   }

   /**
    * Unlike grant, a missing permission returns here without any status message.
    */
   private void delete(BleachVirtualItemCatalog.Entry entry) {
      if (entry == null || !this.canUseCatalog()) {
         return;
      }

      this.sendDelete(entry);
      this.statusMessage = Component.translatable("screen.bleachcraft.catalog.deleting", entry.getDisplayName()).getString();
      this.statusAt = System.nanoTime();
      MenuSounds.press();
   }

   // ------------------------------------------------------------------
   // Input.
   // ------------------------------------------------------------------

   @Override
   public boolean keyPressed(KeyEvent event) {
      // During the leave fade every key is consumed and ignored; any other key first ends the
      // arrival phase.
      if (this.phase == Phase.LEAVE) {
         return true;
      }
      this.phase = Phase.IDLE;

      int key = event.key();
      // In search mode Escape and Enter only end search, not the screen. Down also ends search and
      // moves the cursor one row.
      if (this.searching) {
         if (event.isEscape() || event.isConfirmation()) {
            this.searching = false;
            return true;
         }
         if (key == GLFW.GLFW_KEY_DOWN) {
            this.searching = false;
            this.move(0, 1);
            return true;
         }
         // Every other key goes to the field, and the query is checked for changes after each one.
         this.search.keyPressed(event);
         this.onQueryChanged();
         return true;
      }

      if (event.isEscape()) {
         this.leave();
         return true;
      }

      // May be null; the amount keys then call amountFor(null), which returns 1, and setAmount
      // returns early.
      BleachVirtualItemCatalog.Entry entry = this.selectedEntry();
      switch (key) {
         case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_W -> this.move(0, -1);
         case GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_S -> this.move(0, 1);
         case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_A -> this.move(-1, 0);
         case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_D -> this.move(1, 0);
         case GLFW.GLFW_KEY_Q -> this.chooseTab(this.tab - 1);
         case GLFW.GLFW_KEY_E -> this.chooseTab(this.tab + 1);
         case GLFW.GLFW_KEY_Z, GLFW.GLFW_KEY_PAGE_UP -> this.turnPage(-1);
         case GLFW.GLFW_KEY_C, GLFW.GLFW_KEY_PAGE_DOWN -> this.turnPage(1);
         case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
            if (entry != null) {
               this.grant(entry, event.hasShiftDown() ? BleachCatalogViewPolicy.quickGrant(entry.isGear(), entry.isPhysicalItem()) : this.amountFor(entry));
            }
         }
         // Shift changes the step from 1 to 10 before the policy clamps it.
         case GLFW.GLFW_KEY_MINUS, GLFW.GLFW_KEY_LEFT_BRACKET, GLFW.GLFW_KEY_KP_SUBTRACT ->
               this.setAmount(this.amountFor(entry) - (event.hasShiftDown() ? 10 : 1));
         case GLFW.GLFW_KEY_EQUAL, GLFW.GLFW_KEY_RIGHT_BRACKET, GLFW.GLFW_KEY_KP_ADD ->
               this.setAmount(this.amountFor(entry) + (event.hasShiftDown() ? 10 : 1));
         // The character event for '/' arrives after this key event; swallowSlash keeps it out of
         // the field.
         case GLFW.GLFW_KEY_SLASH -> {
            this.searching = true;
            this.swallowSlash = true;
         }
         // Unhandled keys go to Screen's own handling; the handled keys fall through to the final
         // true.
         default -> {
            return super.keyPressed(event);
         }
      }

      return true;
   }

   /**
    * Only consumes characters while searching, so outside search typed text is not captured.
    */
   @Override
   public boolean charTyped(CharacterEvent event) {
      if (!this.searching) {
         return false;
      }

      // Only the first character after opening search is checked. The flag clears either way, so a
      // non-slash first character still reaches the field.
      if (this.swallowSlash) {
         this.swallowSlash = false;
         if ("/".equals(event.codepointAsString())) {
            return true;
         }
      }

      boolean used = this.search.charTyped(event);
      this.onQueryChanged();
      return used;
   }

   /**
    * Half-open box test, with a null box counted as a miss; a point on the right or bottom edge
    * falls outside.
    */
   private static boolean within(int[] box, float x, float y) {
      return box != null && x >= box[0] && x < box[2] && y >= box[1] && y < box[3];
   }

   @Override
   public void mouseMoved(double mouseX, double mouseY) {
      if (this.minecraft == null) {
         return;
      }
      // Cursor coordinates are converted into the stage pixel space that the cached boxes use.
      MenuMetrics m = MenuMetrics.of(this.minecraft);
      float px = m.real(mouseX);
      float py = m.real(mouseY);

      // The drag position follows the cursor even without a drag, so a drag starting later begins
      // at the live position.
      this.dragX = px;
      this.dragY = py;
      this.hoveredKey = null;

      // Hover selection only works in IDLE and is suspended while dragging an entry or the slider.
      if (this.phase != Phase.IDLE || this.dragEntry != null || this.sliding) {
         return;
      }

      for (int[] box : this.rowBoxes) {
         // The index check skips boxes left over from a frame drawn before a refilter shrank the
         // results.
         if (within(box, px, py) && box[4] < this.entries.size()) {
            this.hoveredKey = this.entries.get(box[4]).getKey();
            // Hovering a row also selects it.
            this.select(this.hoveredKey);
            return;
         }
      }
   }

   @Override
   public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
      if (this.phase == Phase.LEAVE || this.minecraft == null) {
         return true;
      }
      // A click ends the arrival animation the same way a key press does.
      this.phase = Phase.IDLE;
      MenuMetrics m = MenuMetrics.of(this.minecraft);
      float px = m.real(event.x());
      float py = m.real(event.y());

      // Right button goes to rightClick with its shift state; buttons other than left and right
      // are not consumed.
      if (event.button() == 1) {
         return this.rightClick(px, py, event.hasShiftDown());
      }
      if (event.button() != 0) {
         return false;
      }

      // Clicking the search box enters search mode, and any other left click leaves it.
      if (within(this.searchBox, px, py)) {
         this.searching = true;
         return true;
      }
      this.searching = false;

      // Hit tests run in a fixed order and the first match consumes the click: tabs, pager,
      // presets, slider, grant button, rows, then strip tiles.
      for (int index = 0; index < this.tabBoxes.size(); index++) {
         if (within(this.tabBoxes.get(index), px, py)) {
            this.chooseTab(this.tabBoxes.get(index)[4]);
            return true;
         }
      }

      if (within(this.pagerPrev, px, py)) {
         this.turnPage(-1);
         return true;
      }
      if (within(this.pagerNext, px, py)) {
         this.turnPage(1);
         return true;
      }

      BleachVirtualItemCatalog.Entry entry = this.selectedEntry();
      for (int[] box : this.presetBoxes) {
         if (within(box, px, py)) {
            this.setAmount(box[4]);
            return true;
         }
      }

      // The slider and the grant button only react when an entry is selected.
      if (within(this.sliderBox, px, py) && entry != null) {
         this.sliding = true;
         this.slideTo(m, px);
         return true;
      }

      if (within(this.buttonBox, px, py) && entry != null) {
         this.grant(entry, event.hasShiftDown() ? BleachCatalogViewPolicy.quickGrant(entry.isGear(), entry.isPhysicalItem()) : this.amountFor(entry));
         return true;
      }

      // A row press selects the row. A double-click grants the default amount at once, and a
      // single press arms a drag that only lifts after the cursor moves.
      for (int[] box : this.rowBoxes) {
         if (within(box, px, py) && box[4] < this.entries.size()) {
            BleachVirtualItemCatalog.Entry row = this.entries.get(box[4]);
            this.select(row.getKey());
            if (doubleClick) {
               this.grant(row, this.defaultGrant(row));
            } else {
               this.beginDrag(row, false, px, py);
            }
            return true;
         }
      }

      // A strip tile press arms a drag from the strip; releasing without moving reveals the entry
      // in the list instead.
      for (int index = 0; index < this.tileBoxes.size(); index++) {
         if (within(this.tileBoxes.get(index), px, py)) {
            BleachVirtualItemCatalog.Entry tile = BleachVirtualItemCatalog.get(this.tileKeys.get(index));
            if (tile != null) {
               this.beginDrag(tile, true, px, py);
            }
            return true;
         }
      }

      return false;
   }

   /**
    * Right-click selects a row and, with shift, quick-grants it. On a strip tile it is consumed
    * but does nothing without shift.
    */
   private boolean rightClick(float px, float py, boolean shift) {
      for (int[] box : this.rowBoxes) {
         if (within(box, px, py) && box[4] < this.entries.size()) {
            BleachVirtualItemCatalog.Entry row = this.entries.get(box[4]);
            this.select(row.getKey());
            if (shift) {
               this.grant(row, BleachCatalogViewPolicy.quickGrant(row.isGear(), row.isPhysicalItem()));
            }
            return true;
         }
      }
      for (int index = 0; index < this.tileBoxes.size(); index++) {
         if (within(this.tileBoxes.get(index), px, py)) {
            BleachVirtualItemCatalog.Entry tile = BleachVirtualItemCatalog.get(this.tileKeys.get(index));
            if (tile != null && shift) {
               this.grant(tile, BleachCatalogViewPolicy.quickGrant(tile.isGear(), tile.isPhysicalItem()));
            }
            return true;
         }
      }
      return false;
   }

   /**
    * The drag is armed but not lifted; mouseDragged sets dragging once the cursor passes the
    * threshold.
    */
   private void beginDrag(BleachVirtualItemCatalog.Entry entry, boolean fromStrip, float x, float y) {
      this.dragEntry = entry;
      this.dragFromStrip = fromStrip;
      this.dragX0 = x;
      this.dragY0 = y;
      this.dragX = x;
      this.dragY = y;
      this.dragging = false;
   }

   private void slideTo(MenuMetrics m, float px) {
      BleachVirtualItemCatalog.Entry entry = this.selectedEntry();
      if (entry == null || this.sliderBox == null) {
         return;
      }
      // MenuSlider converts the pixel into a fraction of the drawn slider, and the policy turns
      // that fraction into a grant amount for physical or virtual entries.
      float fraction = MenuSlider.fraction(px, this.sliderBox[0], this.sliderCols, m.t2());
      this.setAmount(BleachCatalogViewPolicy.grantFromFraction(fraction, entry.isPhysicalItem()));
   }

   @Override
   public boolean mouseDragged(MouseButtonEvent event, double dragXDelta, double dragYDelta) {
      if (this.minecraft == null) {
         return false;
      }
      MenuMetrics m = MenuMetrics.of(this.minecraft);
      float px = m.real(event.x());
      float py = m.real(event.y());

      // A held slider takes every drag event, even when the cursor leaves the slider box.
      if (this.sliding) {
         this.slideTo(m, px);
         return true;
      }

      if (this.dragEntry != null) {
         this.dragX = px;
         this.dragY = py;
         // The lift threshold is 6 texels, so 18 px at t2 = 3. The |= keeps the drag lifted once
         // past it, even if the cursor returns near the press point.
         this.dragging |= Math.hypot(px - this.dragX0, py - this.dragY0) >= 6 * m.t2();
         return true;
      }

      return super.mouseDragged(event, dragXDelta, dragYDelta);
   }

   @Override
   public boolean mouseReleased(MouseButtonEvent event) {
      // Releasing the slider only ends sliding; the amount was already set while dragging.
      if (this.sliding) {
         this.sliding = false;
         return true;
      }

      if (this.dragEntry != null && this.minecraft != null) {
         MenuMetrics m = MenuMetrics.of(this.minecraft);
         float px = m.real(event.x());
         float py = m.real(event.y());
         BleachVirtualItemCatalog.Entry entry = this.dragEntry;
         // A lifted list entry dropped on the strip is granted, and a lifted strip tile dropped on
         // the list is deleted. A strip tile released without lifting is revealed; any other
         // release just ends the drag.
         if (this.dragging && !this.dragFromStrip && within(this.stripBox, px, py)) {
            this.grant(entry, this.defaultGrant(entry));
         } else if (this.dragging && this.dragFromStrip && within(this.listBox, px, py)) {
            this.delete(entry);
         } else if (!this.dragging && this.dragFromStrip) {
            this.reveal(entry.getKey());
         }
         // Drag state clears only after grant has run, so grant still sees dragging as true and
         // starts the flight from the cursor.
         this.dragEntry = null;
         this.dragging = false;
         return true;
      }

      return super.mouseReleased(event);
   }

   @Override
   public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
      // Horizontal-only scrolls are ignored; vertical ones are always consumed.
      if (scrollY == 0.0 || this.minecraft == null) {
         return false;
      }
      MenuMetrics m = MenuMetrics.of(this.minecraft);
      float px = m.real(mouseX);
      float py = m.real(mouseY);
      // Over the grant box, scrolling up adds one to the amount. Elsewhere scrolling up turns to
      // the previous page.
      if (within(this.grantBox, px, py)) {
         this.setAmount(this.amountFor(this.selectedEntry()) + (scrollY > 0.0 ? 1 : -1));
      } else {
         this.turnPage(scrollY > 0.0 ? -1 : 1);
      }
      return true;
   }

   // ------------------------------------------------------------------
   // Rendering.
   // ------------------------------------------------------------------

   @Override
   public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
      // Blurs the world behind the screen, then lets the HUD draw its deferred subtitles.
      MenuWorld.blur(graphics);
      this.minecraft.gui.hud.extractDeferredSubtitles();
   }

   @Override
   public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
      // Decoding first means counts, strip order and stat lines in this frame reflect the latest
      // snapshot.
      this.decode();
      // Given a string made from the tab index and the selected key, so the hover tracker sees a
      // new value whenever either changes.
      this.hover.track(this.tab + ":" + this.selected[this.tab]);

      MenuMetrics m = MenuMetrics.of(this.minecraft);
      boolean still = MenuGround.still();

      float t = seconds(this.phaseStart);
      // Arrival ends after ARRIVE_END seconds or at once when motion is still.
      if (this.phase == Phase.ARRIVE && (still || t >= ARRIVE_END)) {
         this.phase = Phase.IDLE;
      }

      boolean arriving = this.phase == Phase.ARRIVE;
      // content is 1 outside the leave phase. During leave it eases from 1 to 0 over LEAVE
      // seconds, or drops straight to 0 when still.
      float content = this.phase == Phase.LEAVE
            ? still ? 0.0F : 1.0F - MenuPaint.easeInOut(MenuPaint.progress(t, 0.0F, LEAVE))
            : 1.0F;
      // The header fades in over the arrive window and is multiplied by content, so it also fades
      // out on leave.
      float headIn = (arriving && !still ? MenuPaint.heldStep(MenuPaint.progress(t, ARRIVE_HEAD[0], ARRIVE_HEAD[1]), 3) : 1.0F) * content;

      Matrix3x2fStack pose = graphics.pose();
      pose.pushMatrix();
      try {
         // The stage renders in device pixels regardless of the GUI scale slider.
         pose.scale(1.0F / m.guiScale(), 1.0F / m.guiScale());

         MenuWorld.drawShade(graphics, this.frame.textures, m, MenuWorld.WIDE, 1.0F);

         // The masthead returns where its title ends, and the tag text is placed 8 texels after
         // that.
         int mastheadEnd = this.frame.drawMasthead(graphics, this.font, m, this.title, headIn);
         MenuType.draw(graphics, this.font, Component.translatable("screen.bleachcraft.catalog.tag").getString(),
               mastheadEnd + 8 * m.t2(), Math.round(m.height() * 0.032F) + 16 * m.t1() - 16 * m.t3() - 2 * m.t3(),
               m.t3(), 2.0F, MenuPaint.fade(0xFFB7BEC9, headIn));

         this.drawSearch(graphics, m, headIn);
         this.drawTabBar(graphics, m, headIn);

         this.drawRows(graphics, m, still, arriving, content);
         this.drawPager(graphics, m, headIn);
         this.drawDetail(graphics, m, still, headIn);
         this.drawStrip(graphics, m, still, headIn);

         // Starts a new layer, so the flight and the dragged icon draw over all panels.
         graphics.nextStratum();

         // The dragged icon is drawn above the flight.
         this.drawFlight(graphics, m);
         this.drawDrag(graphics, m);

         List<MenuFrame.Hint> hints = new ArrayList<>();
         hints.add(MenuFrame.Hint.icon(MenuIcons.UPDOWN, "bleachcraft.menu.hint.select"));
         hints.add(MenuFrame.Hint.keys("key.bleachcraft.menu.q", "key.bleachcraft.menu.e", "bleachcraft.menu.hint.category"));
         hints.add(MenuFrame.Hint.keys("key.bleachcraft.menu.z", "key.bleachcraft.menu.c", "bleachcraft.menu.hint.page"));
         hints.add(MenuFrame.Hint.key("key.bleachcraft.menu.enter", "bleachcraft.menu.hint.grant"));
         hints.add(MenuFrame.Hint.key("key.bleachcraft.menu.esc", "bleachcraft.menu.hint.back"));
         this.frame.drawFooter(graphics, this.font, m, this.describe(), hints, headIn);
      } finally {
         pose.popMatrix();
      }
   }

   /** Status message if fresh, else the selection's caption (grant amount / held). */
   private String describe() {
      // Priority order: the permission notice, then a status message under STATUS_SECONDS old,
      // then a caption for the selection. Physical items show only the amount, and virtual ones
      // also show the held count when above zero.
      if (!this.canUseCatalog()) {
         return Component.translatable("screen.bleachcraft.catalog.permission_required").getString();
      }

      if (this.statusMessage != null && !this.statusMessage.isBlank() && seconds(this.statusAt) < STATUS_SECONDS) {
         return this.statusMessage;
      }

      BleachVirtualItemCatalog.Entry entry = this.selectedEntry();
      if (entry == null) {
         return "";
      }

      int count = this.amountFor(entry);
      if (entry.isPhysicalItem()) {
         return Component.translatable("screen.bleachcraft.catalog.message.physical", count).getString();
      }

      int have = this.heldOf(entry);
      return have > 0
            ? Component.translatable("screen.bleachcraft.catalog.message.more", have, count).getString()
            : Component.translatable("screen.bleachcraft.catalog.message.grant", count).getString();
   }

   /** The search field with its [/] key cap. */
   private void drawSearch(GuiGraphicsExtractor graphics, MenuMetrics m, float headIn) {
      // The field is 20 texels tall and centred at the masthead height. searchBox spans both the
      // field and the key cap, so clicking the cap also opens search.
      int t2 = m.t2();
      int h = 20 * t2;
      int left = Math.round(SEARCH_LEFT * m.width());
      int right = Math.round(SEARCH_RIGHT * m.width());
      int centre = Math.round(m.height() * 0.032F + 8 * m.t1());
      int top = centre - h / 2;
      String slash = Component.translatable("key.bleachcraft.menu.slash").getString();
      int capW = MenuFrame.capWidth(this.font, m, slash, null);
      this.searchBox = new int[]{left, top, right, top + h};

      this.search.draw(graphics, this.font, m, left, top, right - left - capW - 4 * t2, h,
            false, this.searching,
            Component.translatable("screen.bleachcraft.catalog.search").getString(), headIn);
      MenuChrome.keyCap(graphics, this.font, slash, null, right - capW, centre, m, Math.round(headIn * 255.0F));
   }

   /** The category ring: Q/E caps, a chip over the open category, every count visible. */
   private void drawTabBar(GuiGraphicsExtractor graphics, MenuMetrics m, float headIn) {
      // Tab boxes are cleared before the early return, so a hidden tab bar takes no clicks.
      this.tabBoxes.clear();
      if (headIn <= 0.0F) {
         return;
      }
      int t2 = m.t2();
      int t3 = m.t3();
      float tabY = TAB_Y * m.height();
      float left = TABS_LEFT * m.width();
      float right = TABS_RIGHT * m.width();
      int alpha = Math.round(headIn * 255.0F);

      String q = Component.translatable("key.bleachcraft.menu.q").getString();
      String e = Component.translatable("key.bleachcraft.menu.e").getString();
      int qW = MenuFrame.capWidth(this.font, m, q, null);
      int eW = MenuFrame.capWidth(this.font, m, e, null);

      MenuChrome.keyCap(graphics, this.font, q, null, left, tabY, m, alpha);
      MenuChrome.keyCap(graphics, this.font, e, null, right - eW, tabY, m, alpha);

      // The scrolling window sits between the two key caps with an 8-texel gap on each side.
      int windowLeft = Math.round(left + qW + 8 * t2);
      int windowRight = Math.round(right - eW - 8 * t2);
      int tabH = 24 * t2;
      int tabTop = Math.round(tabY - tabH / 2.0F);

      int[] widths = new int[CATEGORIES.length];
      String[] labels = new String[CATEGORIES.length];
      String[] numbers = new String[CATEGORIES.length];
      int total = 0;
      int openFrom = 0;
      // Each tab is 8 texels padding, label, 4 texels, count, 8 texels padding, with a 4-texel gap
      // after it. openFrom is the open tab's offset from the strip start, and total includes the
      // last trailing gap.
      for (int index = 0; index < CATEGORIES.length; index++) {
         labels[index] = categoryLabel(CATEGORIES[index]);
         numbers[index] = String.valueOf(this.counts[index]);
         widths[index] = 8 * t2 + MenuType.width(this.font, labels[index], t2, 1.0F) + 4 * t2
               + MenuType.width(this.font, numbers[index], t3, 1.0F) + 8 * t2;
         if (index == this.tab) {
            openFrom = total;
         }
         total += widths[index] + 4 * t2;
      }

      // Keep the open category inside the window with a margin.
      int room = windowRight - windowLeft;
      float margin = 24 * t2;
      if (openFrom + this.tabScroll < margin) {
         this.tabScroll = margin - openFrom;
      }
      if (openFrom + widths[this.tab] + this.tabScroll > room - margin) {
         this.tabScroll = room - margin - openFrom - widths[this.tab];
      }
      // Clamps the scroll between 0 and room minus total, so the strip never leaves a gap at
      // either end. With total 1000 and room 600 the lower bound is -400, and -268 survives.
      this.tabScroll = Math.min(0.0F, Math.max(this.tabScroll, Math.min(0, room - total)));

      // Drawing is clipped to the window. The clip extends 12 texels below the tabs so the chevron
      // under the open tab stays visible.
      graphics.enableScissor(windowLeft, tabTop - t2, windowRight, tabTop + tabH + 12 * t2);
      try {
         int x = Math.round(windowLeft + this.tabScroll);
         for (int index = 0; index < CATEGORIES.length; index++) {
            int w = widths[index];
            boolean open = index == this.tab;
            // Only tabs at least partly inside the window get a hit box, and each box is clipped
            // to the window edges.
            if (x + w > windowLeft && x < windowRight) {
               this.tabBoxes.add(new int[]{Math.max(x, windowLeft), tabTop, Math.min(x + w, windowRight), tabTop + tabH, index});
            }

            if (open) {
               // The chip texture is sized in t2 cells and cached per size, so a new width paints
               // a new texture once.
               int cols = Math.max(1, w / t2);
               int rows = Math.max(1, tabH / t2);
               MenuTextures.Tex chip = this.frame.textures.get("tab_chip", cols + "x" + rows, () -> MenuChrome.paintChip(cols, rows));
               MenuTextures.draw(graphics, chip, x, tabTop, t2, MenuPaint.white(headIn));

               // A chevron under the rule marks the open tab.
               MenuTextures.Tex chevron = this.frame.icon("chevron_down", MenuIcons.CHEVRON_DOWN);
               MenuTextures.draw(graphics, chevron, Math.round(x + w / 2.0F - chevron.width() * t2 / 2.0F),
                     Math.round(TAB_RULE_Y * m.height() + t2), t2, MenuPaint.fade(0xFF2B52F0, headIn));
            }

            // A zero count greys the label only while a query is active; without one, empty
            // categories keep the normal colour.
            boolean empty = this.counts[index] == 0 && !this.query.isEmpty();
            int colour = open ? 0xFF0A0C11 : empty ? 0xFF5A616E : 0xFFB7BEC9;
            MenuType.draw(graphics, this.font, labels[index], x + 8 * t2, tabTop + 4 * t2, t2, 1.0F, MenuPaint.fade(colour, headIn));
            int labelEnd = x + 8 * t2 + MenuType.width(this.font, labels[index], t2, 1.0F) + 4 * t2;
            MenuType.draw(graphics, this.font, numbers[index], labelEnd, tabTop + 4 * t2 + 16 * t2 - 16 * t3 - 2 * t3,
                  t3, 1.0F, MenuPaint.fade(open ? 0xB30A0C11 : colour, headIn * 0.85F));

            x += w + 4 * t2;
         }
      } finally {
         graphics.disableScissor();
      }

      // The rule under the tabs is drawn even when the tab strip is scrolled.
      this.frame.drawRule(graphics, m, "tab_rule", left, right, TAB_RULE_Y * m.height(), 0.55F, headIn);
   }

   /** Row content brightness at this frame: rows deal in one after another by page slot. */
   private float rowAmount(int order, boolean still, boolean arriving) {
      // Rows are fully lit when still. Otherwise slot 3 on arrival starts at 0.10 + 3 × 0.018 =
      // 0.154 s and is full at 0.234 s; on a page change it starts 0.10 s earlier.
      if (still) {
         return 1.0F;
      }
      float from = arriving ? ARRIVE_ROWS_FROM : 0.0F;
      float start = from + order * DEAL_STAGGER;
      return MenuPaint.heldStep(MenuPaint.progress(seconds(this.dealStart), start, start + DEAL_LENGTH), 3);
   }

   private void drawRows(GuiGraphicsExtractor graphics, MenuMetrics m, boolean still, boolean arriving, float content) {
      this.rowBoxes.clear();
      int t2 = m.t2();
      int t3 = m.t3();
      int rowH = ROW_TEXELS * t2;
      int gap = ROW_GAP_TEXELS * t2;
      float listLeft = LIST_LEFT * m.width();
      float listTop = LIST_TOP * m.height();

      // Rows per column are recomputed from the list height each frame, and the page is clamped
      // right after because the page size may have changed.
      this.rowsPerColumn = BleachCatalogViewPolicy.rowsPerColumn(m.height() * (LIST_BOTTOM - LIST_TOP), rowH, gap);
      this.page = Math.clamp(this.page, 0, this.pages() - 1);

      float colW = ((LIST_RIGHT - LIST_LEFT) * m.width() - COL_GAP * m.width()) / 2.0F;
      // Column width in t2 cells, never below 25; textures below are cached by this width.
      int cols = Math.max(25, Math.round(colW / t2));
      // listBox is set before the empty check, so a strip tile can still be dropped on an empty
      // list to delete it.
      this.listBox = new int[]{Math.round(listLeft), Math.round(listTop),
            Math.round(LIST_RIGHT * m.width()), Math.round(LIST_BOTTOM * m.height())};

      if (this.entries.isEmpty()) {
         this.drawEmpty(graphics, m, listLeft, listTop, content);
         return;
      }

      MenuTextures.Tex plate = this.frame.textures.get("row_plate", cols + "x" + ROW_TEXELS,
            () -> paintRowPlate(cols, ROW_TEXELS, new int[]{0x15, 0x19, 0x22}, new int[]{0x3A, 0x42, 0x54}));
      MenuTextures.Tex plateHover = this.frame.textures.get("row_plate_hover", cols + "x" + ROW_TEXELS,
            () -> paintRowPlate(cols, ROW_TEXELS, new int[]{0x21, 0x26, 0x33}, new int[]{0x56, 0x60, 0x76}));
      MenuTextures.Tex strip = this.frame.textures.get("row_strip", cols + "x" + ROW_TEXELS,
            () -> paintStrip(cols, ROW_TEXELS));
      MenuTextures.Tex well = this.frame.textures.get("well", String.valueOf(WELL_TEXELS), () -> paintWell(WELL_TEXELS, false));
      MenuTextures.Tex wellPaper = this.frame.textures.get("well_paper", String.valueOf(WELL_TEXELS), () -> paintWell(WELL_TEXELS, true));

      // Only the current page's slice is drawn; start is the first entry index on this page.
      int start = this.page * this.perPage();
      int end = Math.min(this.entries.size(), start + this.perPage());
      String selectedKey = this.selected[this.tab];
      // Reveal fraction of the selection bar after the last selection change; the bar is drawn
      // cropped to this fraction of its width.
      float open = still ? 1.0F : MenuPaint.heldStep(seconds(this.selectedAt) / OPEN_SECONDS, 3);

      for (int index = start; index < end; index++) {
         BleachVirtualItemCatalog.Entry entry = this.entries.get(index);
         // Column-major layout: with 8 rows per column, slot 11 lands in column 1, row 3.
         int slot = index - start;
         int column = slot / this.rowsPerColumn;
         int row = slot % this.rowsPerColumn;

         float amountIn = this.rowAmount(slot, still, arriving) * content;
         // Rows not yet dealt in are skipped entirely, so they have no hit box and cannot be
         // hovered or clicked.
         if (amountIn <= 0.0F) {
            continue;
         }

         int left = Math.round(listLeft + column * (colW + COL_GAP * m.width()));
         int top = Math.round(listTop + row * (rowH + gap));
         int width = cols * t2;
         // The box stores the absolute entry index, which the input handlers use to look up
         // entries.
         this.rowBoxes.add(new int[]{left, top, left + width, top + rowH, index});

         boolean isSelected = entry.getKey().equals(selectedKey);
         boolean hovered = entry.getKey().equals(this.hoveredKey);

         MenuTextures.draw(graphics, hovered && !isSelected ? plateHover : plate, left, top, t2, MenuPaint.white(amountIn));
         if (isSelected && strip != null) {
            MenuTextures.drawRegion(graphics, strip, left, top, t2, 0, 0, Math.round(strip.width() * open), strip.height(), MenuPaint.white(amountIn));
         }

         // Category tint stripe along the row's left edge.
         graphics.fill(left + 2 * t2, top + t2, left + 4 * t2, top + rowH - t2, argb(tintOf(entry), Math.round(255.0F * amountIn)));

         int wellPx = WELL_TEXELS * t2;
         int wellLeft = left + 6 * t2;
         int wellTop = top + (rowH - wellPx) / 2;
         MenuTextures.draw(graphics, isSelected ? wellPaper : well, wellLeft, wellTop, t2, MenuPaint.white(amountIn));
         // The icon is drawn only at full brightness, because the icon call takes no fade value.
         if (amountIn >= 1.0F) {
            this.drawEntryIcon(graphics, entry, wellLeft + 2 * t2, wellTop + 2 * t2, TILE_TEXELS * t2);
         }

         int textX = wellLeft + wellPx + 6 * t2;
         int textH = 16 * t2 + 3 * t2 + 16 * t3;
         int textTop = top + (rowH - textH) / 2;

         // Physical items never show a held count in the list.
         int have = entry.isPhysicalItem() ? 0 : this.heldOf(entry);
         String haveText = have > 0 ? "x" + have : "";
         int haveW = have > 0 ? MenuType.width(this.font, haveText, t2, 1.0F) : 0;
         // Room for the name is what remains after the text start, a 10-texel right margin and,
         // when a count shows, its width plus 8 texels; the ellipsis width below never goes under
         // 8 texels.
         int nameRoom = left + width - 10 * t2 - (have > 0 ? haveW + 8 * t2 : 0) - textX;

         int ink = rarityOf(entry).colour(isSelected);
         String name = CharacterSelectType.ellipsise(this.font, entry.getDisplayName(), t2, t2, Math.max(8 * t2, nameRoom));
         MenuType.draw(graphics, this.font, name, textX, textTop, t2, 1.0F, MenuPaint.fade(ink, amountIn));
         String kind = CharacterSelectType.ellipsise(this.font, kindOf(entry), t3, t3, Math.max(8 * t2, nameRoom));
         MenuType.draw(graphics, this.font, kind, textX, textTop + 16 * t2 + 3 * t2, t3, 1.0F,
               MenuPaint.fade(isSelected ? 0xFF4A5363 : 0xFFB7BEC9, amountIn));

         if (have > 0) {
            MenuType.drawRight(graphics, this.font, haveText, left + width - 10 * t2, top + (rowH - 16 * t2) / 2.0F,
                  t2, 1.0F, MenuPaint.fade(isSelected ? 0xFF2B3F9E : 0xFFB9C6F2, amountIn));
         }
      }
   }

   /** An empty category is informative: which others hold entries, for the search. */
   private void drawEmpty(GuiGraphicsExtractor graphics, MenuMetrics m, float left, float top, float headIn) {
      // Without a query it just says the category is empty. With one it lists the counts in other
      // categories, skipping the first entry of CATEGORIES and the open tab, or says nothing
      // matched anywhere.
      int t2 = m.t2();
      String text;
      if (this.query.isEmpty()) {
         text = Component.translatable("screen.bleachcraft.catalog.none_here").getString();
      } else {
         List<String> elsewhere = new ArrayList<>();
         for (int index = 1; index < CATEGORIES.length; index++) {
            if (index != this.tab && this.counts[index] > 0) {
               elsewhere.add(this.counts[index] + " " + categoryLabel(CATEGORIES[index]));
            }
         }
         text = elsewhere.isEmpty()
               ? Component.translatable("screen.bleachcraft.catalog.none_match", this.query).getString()
               : Component.translatable("screen.bleachcraft.catalog.elsewhere", this.query,
                     categoryLabel(CATEGORIES[this.tab]), String.join(", ", elsewhere)).getString();
      }
      int room = Math.round((LIST_RIGHT - LIST_LEFT) * m.width() - 24 * t2);
      float y = top + 12 * t2;
      for (String line : CharacterSelectType.wrap(this.font, text, t2, t2, room)) {
         MenuType.draw(graphics, this.font, line, left + 12 * t2, y, t2, 1.0F, MenuPaint.fade(0xFFB7BEC9, headIn));
         y += 20 * t2;
      }
   }

   /** [Z] prev / page label and dots / next [C]; clicks reuse the keys' path. */
   private void drawPager(GuiGraphicsExtractor graphics, MenuMetrics m, float headIn) {
      // Pager boxes are cleared first, so with one page or a hidden header the pager takes no
      // clicks.
      this.pagerPrev = null;
      this.pagerNext = null;
      int pages = this.pages();
      if (pages <= 1 || headIn <= 0.0F) {
         return;
      }

      int t2 = m.t2();
      int alpha = Math.round(headIn * 255.0F);
      String label = Component.translatable("screen.bleachcraft.catalog.page", this.page + 1, pages).getString();
      int labelW = MenuType.width(this.font, label, t2, 1.0F);
      // At most 24 dots are drawn; every page past the 24th lights the last dot.
      int dots = Math.min(pages, 24);
      int dotsW = dots * 4 * t2;

      String z = Component.translatable("key.bleachcraft.menu.z").getString();
      String c = Component.translatable("key.bleachcraft.menu.c").getString();
      int zW = MenuFrame.capWidth(this.font, m, z, null);
      int cW = MenuFrame.capWidth(this.font, m, c, null);

      // Total width of cap, label, dots and cap with 5-texel gaps; the row is centred under the
      // list.
      int total = zW + 5 * t2 + labelW + 5 * t2 + dotsW + 5 * t2 + cW;
      float centreY = PAGER_Y * m.height();
      float x = (LIST_LEFT + LIST_RIGHT) / 2.0F * m.width() - total / 2.0F;

      MenuChrome.keyCap(graphics, this.font, z, null, x, centreY, m, alpha);
      this.pagerPrev = new int[]{Math.round(x), Math.round(centreY - 7 * t2), Math.round(x + zW), Math.round(centreY + 7 * t2)};
      x += zW + 5 * t2;

      MenuType.draw(graphics, this.font, label, x, Math.round(centreY - 8 * t2), t2, 1.0F, MenuPaint.fade(0xFFEEF1F5, headIn));
      x += labelW + 5 * t2;

      int onDot = Math.min(this.page, dots - 1);
      for (int index = 0; index < dots; index++) {
         int dx = Math.round(x + index * 4 * t2);
         int dy = Math.round(centreY - 1.5F * t2);
         if (index == onDot) {
            graphics.fill(dx, dy, dx + 3 * t2, dy + 3 * t2, MenuPaint.fade(0xFF2B52F0, headIn));
         } else {
            graphics.fill(dx + t2, dy + t2, dx + 2 * t2, dy + 2 * t2, MenuPaint.fade(0x8CB7BEC9, headIn));
         }
      }
      x += dotsW + 5 * t2;

      MenuChrome.keyCap(graphics, this.font, c, null, x, centreY, m, alpha);
      this.pagerNext = new int[]{Math.round(x), Math.round(centreY - 7 * t2), Math.round(x + cW), Math.round(centreY + 7 * t2)};
   }

   /** The detail pane for the selected entry. */
   private void drawDetail(GuiGraphicsExtractor graphics, MenuMetrics m, boolean still, float openIn) {
      // Detail boxes are cleared first so a hidden pane does not respond to clicks or scrolls.
      this.presetBoxes.clear();
      this.sliderBox = null;
      this.buttonBox = null;
      this.grantBox = null;

      // With no selection, or while openIn is not above zero, the pane is skipped.
      BleachVirtualItemCatalog.Entry entry = this.selectedEntry();
      if (entry == null || openIn <= 0.0F) {
         return;
      }

      int t1 = m.t1();
      int t2 = m.t2();
      int t3 = m.t3();
      int left = Math.round(DETAIL_LEFT * m.width());
      int top = Math.round(DETAIL_TOP * m.height());
      int width = Math.round((DETAIL_RIGHT - DETAIL_LEFT) * m.width());
      int height = Math.round((DETAIL_BOTTOM - DETAIL_TOP) * m.height());
      int pad = 6 * t2;

      // Dark plate painted at t1 resolution, dithered out at its edges.
      int cols = Math.ceilDiv(width, t1);
      int rows = Math.ceilDiv(height, t1);
      MenuTextures.Tex plate = this.frame.textures.get("panel", cols + "x" + rows, () -> paintPanel(cols, rows));
      MenuTextures.draw(graphics, plate, left, top, t1, MenuPaint.white(openIn));

      // Physical items get a kicker naming their category. Anything above COMMON rarity gets the
      // rarity name put in front.
      String kicker = entry.isPhysicalItem()
            ? Component.translatable("screen.bleachcraft.catalog.kind.physical", categoryLabel(entry.getCategory())).getString()
            : kindOf(entry);
      BleachRarity rarity = rarityOf(entry);
      if (rarity != BleachRarity.COMMON) {
         kicker = Component.translatable("screen.bleachcraft.catalog.kicker_rarity",
               Component.translatable("screen.bleachcraft.rarity." + rarity.name().toLowerCase(Locale.ROOT)), kicker).getString();
      }

      int kickerY = top + 6 * t2;
      MenuType.draw(graphics, this.font, CharacterSelectType.ellipsise(this.font, kicker, t3, 2 * t3, width - 2 * pad),
            left + pad, kickerY, t3, 2.0F, MenuPaint.fade(0xFFB7BEC9, openIn));

      int titleY = kickerY + 16 * t3 + 4 * t2;
      int titleLine = Math.round(16 * t2 * 1.2F);
      List<String> title = CharacterSelectType.wrap(this.font, entry.getDisplayName(), t2, 2 * t2, width - 2 * pad);
      // At most two title lines are drawn. When wrapping gives three or more, the second line
      // joins the third and is ellipsised; any further lines are dropped.
      for (int line = 0; line < Math.min(2, title.size()); line++) {
         String text = line == 1 && title.size() > 2
               ? CharacterSelectType.ellipsise(this.font, title.get(1) + " " + title.get(2), t2, 2 * t2, width - 2 * pad)
               : title.get(line);
         MenuType.draw(graphics, this.font, text, left + pad, titleY + line * titleLine, t2, 2.0F,
               MenuPaint.fade(rarity.colour(), openIn));
      }

      // The rule always leaves room for two title lines, so one-line titles keep the same layout.
      int ruleY = titleY + 2 * titleLine + 3 * t2;
      this.frame.drawRule(graphics, m, "detail_rule", left + 4 * t2, left + width - 2 * t2, ruleY, 0.75F, openIn);
      // A small ring at the rule's start.
      drawRing(graphics, left + t2, ruleY - t2, t2, MenuPaint.fade(0xE6F6F8FB, openIn));

      // ---- The grant box is anchored to the bottom of the pane. ----
      int boxOwned = 5 * t2;
      // Offsets of each grant box part, measured from the box top and added up in order. The full
      // height is 77 × t2 + 16 × t3 + 16 × t1, for example 154 + 16 + 16 = 186 px at t1 = 1, t2 =
      // 2, t3 = 1.
      int boxAmount = boxOwned + 16 * t3 + 5 * t2;
      int boxPresets = boxAmount + 16 * t1 + 4 * t2;
      int boxSlider = boxPresets + 20 * t2 + 3 * t2;
      int boxButton = boxSlider + 13 * t2 + 4 * t2;
      int boxHeight = boxButton + 18 * t2 + 5 * t2;
      int boxTop = top + height - boxHeight;

      int lineH = Math.round(16 * t2 * 1.25F);
      int statLine = Math.round(16 * t3 * 1.2F + 3 * t3);
      int room = boxTop - 5 * t2 - (ruleY + 5 * t2);
      // The icon scale takes 42% of the free height divided by 16, held between 2 and 5 × t2. With
      // room 400 and t2 = 2, floor(168 / 16) = 10, so the icon is 160 px.
      int iconScale = Math.max(2, Math.min(t2 * 5, (int) Math.floor(room * 0.42F / 16.0F)));
      int pedestalTop = ruleY + 5 * t2;
      int pedestalH = 16 * iconScale + 12 * t2;
      this.drawPedestal(graphics, m, entry, left + 3 * t1, pedestalTop, width - 7 * t1, pedestalH, still, openIn);

      int iconSize = 16 * iconScale;
      // The pedestal centre is saved for grant flights started from the keyboard or the button.
      this.pedestalX = left + width / 2.0F;
      this.pedestalY = pedestalTop + pedestalH / 2.0F;
      if (openIn >= 1.0F) {
         this.drawEntryIcon(graphics, entry, this.pedestalX - iconSize / 2.0F, this.pedestalY - iconSize / 2.0F, iconSize);
      }

      int descTop = pedestalTop + pedestalH + 5 * t2;
      List<StatLine> stats = this.statLines(entry);
      int textRoom = boxTop - 5 * t2 - descTop;
      // Stat lines get first claim on the room; the description fills what's
      // left, ellipsised on its last visible line.
      int statsRoom = Math.min(Math.min(4, stats.size()) * statLine, Math.max(0, textRoom - 2 * lineH));
      int descLines = Math.max(1, (textRoom - statsRoom) / lineH);

      String desc = description(entry);
      List<String> lines = CharacterSelectType.wrap(this.font, desc, t2, t2, width - 2 * pad);
      for (int line = 0; line < Math.min(descLines, lines.size()); line++) {
         // On the last visible line, if more lines follow, the next line is joined on and the
         // result is ellipsised.
         String text = line == descLines - 1 && lines.size() > descLines
               ? CharacterSelectType.ellipsise(this.font, lines.get(line) + " " + lines.get(line + 1), t2, t2, width - 2 * pad)
               : lines.get(line);
         MenuType.draw(graphics, this.font, text, left + pad, descTop + line * lineH, t2, 1.0F, MenuPaint.fade(0xFFEEF1F5, openIn));
      }

      // Stats start below the description lines actually drawn, so a short description moves them
      // up.
      int statsTop = descTop + Math.min(descLines, lines.size()) * lineH + 2 * t2;
      for (int index = 0; index < stats.size() && (index + 1) * statLine <= statsRoom + 1; index++) {
         MenuType.draw(graphics, this.font, stats.get(index).text(), left + pad, statsTop + index * statLine,
               t3, 1.0F, MenuPaint.fade(stats.get(index).colour(), openIn));
      }

      this.drawGrantBox(graphics, m, entry, left, boxTop, width, boxHeight, pad,
            boxOwned, boxAmount, boxPresets, boxSlider, boxButton, openIn);
   }

   /**
    * One stat line as drawn: its text and ARGB colour.
    */
   private record StatLine(String text, int colour) {
   }

   /** Gear stat lines as shown in tooltips, coloured by line type. */
   private List<StatLine> statLines(BleachVirtualItemCatalog.Entry entry) {
      // Only gear that the wearable catalogue resolves has stat lines; everything else gets an
      // empty list.
      List<StatLine> out = new ArrayList<>();
      if (!entry.isGear()) {
         return out;
      }
      BleachWearableCatalog.Wearable wearable = BleachWearableCatalog.get(entry.getKey());
      if (wearable == null) {
         return out;
      }
      // Lines are built against the gear currently equipped in the decoded data, so set bonuses
      // show as active or inactive for the player's real loadout.
      for (GearStatBonusService.TooltipLine line : GearStatBonusService.tooltipLineDataForGearId(wearable.id(), GearStatBonusService.equippedCustomGear(this.decoded))) {
         int colour = switch (line.type()) {
            case PIECE -> 0xFFB9C6F2;
            case SET_ACTIVE -> 0xFF8EE0A0;
            case SET_INACTIVE -> 0xFFE09A8A;
         };
         out.add(new StatLine(line.text(), colour));
      }
      return out;
   }

   /**
    * For gear, the wearable's description wins; the entry's own description is the fallback.
    */
   private static String description(BleachVirtualItemCatalog.Entry entry) {
      if (entry.isGear()) {
         BleachWearableCatalog.Wearable wearable = BleachWearableCatalog.get(entry.getKey());
         if (wearable != null) {
            return wearable.description();
         }
      }
      return entry.getDescription();
   }

   /** The grant box: held count, amount, presets, slider and grant button. */
   private void drawGrantBox(GuiGraphicsExtractor graphics, MenuMetrics m, BleachVirtualItemCatalog.Entry entry,
                             int left, int top, int width, int height, int pad,
                             int owned, int amountY, int presetsY, int sliderY, int buttonY, float openIn) {
      int t1 = m.t1();
      int t2 = m.t2();
      int t3 = m.t3();
      // The whole grant box is a scroll target that changes the amount, not just the slider.
      this.grantBox = new int[]{left, top, left + width, top + height};

      // Thin outline with corner brackets.
      int frame = MenuPaint.fade(0x59B7BEC9, openIn);
      graphics.fill(left + t2, top, left + width - t2, top + t2, frame);
      graphics.fill(left + t2, top + height - t2, left + width - t2, top + height, frame);
      graphics.fill(left, top, left + t2, top + height, frame);
      graphics.fill(left + width - t2, top, left + width, top + height, frame);
      drawBrackets(graphics, left, top, width, height, 5 * t2, t2, MenuPaint.fade(0xF2F6F8FB, openIn));

      // amountFor runs during drawing too, so the first frame after a selection change resets the
      // amount to the new entry's default.
      int count = this.amountFor(entry);
      String ownedText = entry.isPhysicalItem()
            ? Component.translatable("screen.bleachcraft.catalog.physical_note").getString()
            : Component.translatable("screen.bleachcraft.catalog.held", this.heldOf(entry)).getString();
      MenuType.draw(graphics, this.font, ownedText, left + pad, top + owned, t3, 2.0F, MenuPaint.fade(0xFFB7BEC9, openIn));

      MenuType.draw(graphics, this.font, Component.translatable("screen.bleachcraft.catalog.grant_label").getString(),
            left + pad, top + amountY + 16 * t1 - 16 * t3, t3, 2.0F, MenuPaint.fade(0xFFB7BEC9, openIn));
      MenuType.drawRight(graphics, this.font, "x" + count, left + width - pad, top + amountY, t1, 1.0F, MenuPaint.fade(0xFFEEF1F5, openIn));

      // Presets: active chip filled, idle chips outlined.
      int x = left + pad;
      int chipH = 16 * t3 + 6 * t2;
      // Presets come from the policy per entry kind. The chip equal to the current amount is
      // filled, and each chip's box stores its value for mouseClicked.
      for (int value : BleachCatalogViewPolicy.presets(entry.isPhysicalItem())) {
         String text = String.valueOf(value);
         int w = MenuType.width(this.font, text, t3, 1.0F) + 8 * t2;
         int chipTop = top + presetsY;
         boolean on = value == count;
         if (on) {
            graphics.fill(x, chipTop, x + w, chipTop + chipH, MenuPaint.fade(0xFFF6F8FB, openIn));
         } else {
            int line = MenuPaint.fade(0x59EEF1F5, openIn);
            graphics.fill(x, chipTop, x + w, chipTop + t2, line);
            graphics.fill(x, chipTop + chipH - t2, x + w, chipTop + chipH, line);
            graphics.fill(x, chipTop, x + t2, chipTop + chipH, line);
            graphics.fill(x + w - t2, chipTop, x + w, chipTop + chipH, line);
         }
         MenuType.draw(graphics, this.font, text, x + 4 * t2, chipTop + (chipH - 16 * t3) / 2.0F, t3, 1.0F,
               MenuPaint.fade(on ? 0xFF0A0C11 : 0xFFB7BEC9, openIn));
         this.presetBoxes.add(new int[]{x, chipTop, x + w, chipTop + chipH, value});
         x += w + 4 * t2;
      }

      // The slider is at least 10 cells wide. Its box reaches 2 texels above and 15 below the
      // slider top, giving a larger grab area than the bar.
      this.sliderCols = Math.max(10, (width - 2 * pad) / t2);
      int sliderTop = top + sliderY;
      MenuSlider.draw(graphics, left + pad, sliderTop, t2, this.sliderCols,
            BleachCatalogViewPolicy.fractionOfGrant(count, entry.isPhysicalItem()),
            false, true, openIn);
      this.sliderBox = new int[]{left + pad, sliderTop - 2 * t2, left + pad + this.sliderCols * t2, sliderTop + 15 * t2};

      // The grant button: a chip with an [Enter] cap and the label, centred together.
      int buttonTop = top + buttonY;
      int buttonW = width - 2 * pad;
      int buttonH = 18 * t2;
      // The button chip is 18 texels tall and cached per width.
      int bCols = Math.max(1, buttonW / t2);
      int bRows = 18;
      MenuTextures.Tex paper = this.frame.textures.get("grant_button", bCols + "x" + bRows, () -> MenuChrome.paintChip(bCols, bRows));
      MenuTextures.draw(graphics, paper, left + pad, buttonTop, t2, MenuPaint.white(openIn));
      this.buttonBox = new int[]{left + pad, buttonTop, left + pad + buttonW, buttonTop + buttonH};

      String enter = Component.translatable("key.bleachcraft.menu.enter").getString();
      String label = Component.translatable("screen.bleachcraft.catalog.grant_button", count).getString();
      // The cap is at least 14 texels wide; cap, gap and label are centred together across the
      // button.
      int capW = Math.max(14 * t2, MenuType.width(this.font, enter, t3, 1.0F) + 6 * t2);
      int labelW = MenuType.width(this.font, label, t2, 2.0F);
      int start = Math.round(left + pad + buttonW / 2.0F - (capW + 5 * t2 + labelW) / 2.0F);
      int centre = buttonTop + buttonH / 2;

      int capTop = centre - 7 * t2;
      int capLine = MenuPaint.fade(0x990A0C11, openIn);
      graphics.fill(start, capTop, start + capW, capTop + t2, capLine);
      graphics.fill(start, capTop + 13 * t2, start + capW, capTop + 14 * t2, capLine);
      graphics.fill(start, capTop, start + t2, capTop + 14 * t2, capLine);
      graphics.fill(start + capW - t2, capTop, start + capW, capTop + 14 * t2, capLine);
      MenuType.drawCentred(graphics, this.font, enter, start + capW / 2.0F, centre - 8 * t3, t3, 1.0F,
            MenuPaint.fade(0xFF0A0C11, openIn));
      MenuType.draw(graphics, this.font, label, start + capW + 5 * t2, centre - 8 * t2, t2, 2.0F, MenuPaint.fade(0xFF0A0C11, openIn));
   }

   /** The tinted, breathing well behind the icon, with corner brackets. */
   private void drawPedestal(GuiGraphicsExtractor graphics, MenuMetrics m, BleachVirtualItemCatalog.Entry entry,
                             int left, int top, int width, int height, boolean still, float openIn) {
      // Pedestal texture size in t1 cells, at least 4 × 4.
      int t1 = m.t1();
      int cols = Math.max(4, width / t1);
      int rows = Math.max(4, height / t1);
      int[] tint = tintOf(entry);

      // The breathe step cycles 0 to 3, advancing every 0.28 s after phaseStart. When still it
      // holds at step 2, which gives strength 1.0.
      int step = still ? 2 : (int) Math.floor(seconds(this.phaseStart) / PULSE_SECONDS) % 4;
      float breathe = new float[]{0.75F, 0.9F, 1.0F, 0.9F}[step];

      // The cache key includes size, tint and step, so each pedestal size and tint paints up to
      // four textures, one per breathe step.
      MenuTextures.Tex tex = this.frame.textures.get("pedestal",
            cols + "x" + rows + "/" + tint[0] + "," + tint[1] + "," + tint[2] + "/" + step,
            () -> paintPedestal(cols, rows, tint, breathe));
      MenuTextures.draw(graphics, tex, left, top, t1, MenuPaint.white(openIn));
      // Brackets use cols × t1 and rows × t1 so they match the texture's drawn size, which is
      // rounded down to whole cells.
      drawBrackets(graphics, left, top, cols * t1, rows * t1, 6 * t1, t1, MenuPaint.fade(0xF2F6F8FB, openIn));
   }

   /** L-shaped brackets at the four corners. */
   private static void drawBrackets(GuiGraphicsExtractor graphics, int left, int top, int width, int height,
                                    int arm, int t, int colour) {
      // Two fills per corner, one horizontal and one vertical arm, each t thick and arm long.
      int right = left + width;
      int bottom = top + height;
      graphics.fill(left, top, left + arm, top + t, colour);
      graphics.fill(left, top, left + t, top + arm, colour);
      graphics.fill(right - arm, top, right, top + t, colour);
      graphics.fill(right - t, top, right, top + arm, colour);
      graphics.fill(left, bottom - t, left + arm, bottom, colour);
      graphics.fill(left, bottom - arm, left + t, bottom, colour);
      graphics.fill(right - arm, bottom - t, right, bottom, colour);
      graphics.fill(right - t, bottom - arm, right, bottom, colour);
   }

   /** A four-cell diamond ring. */
   private static void drawRing(GuiGraphicsExtractor graphics, int x, int y, int t, int colour) {
      // Fills the four edge-centre cells of a 3 × 3 grid of t-sized cells, leaving the centre and
      // corners empty.
      graphics.fill(x + t, y, x + 2 * t, y + t, colour);
      graphics.fill(x, y + t, x + t, y + 2 * t, colour);
      graphics.fill(x + 2 * t, y + t, x + 3 * t, y + 2 * t, colour);
      graphics.fill(x + t, y + 2 * t, x + 2 * t, y + 3 * t, colour);
   }

   /** The owned strip: held entries as tiles with counts, and a bump on fresh grants. */
   private void drawStrip(GuiGraphicsExtractor graphics, MenuMetrics m, boolean still, float headIn) {
      // Tile boxes and keys are cleared together so they stay index-aligned and hidden tiles take
      // no clicks.
      this.tileBoxes.clear();
      this.tileKeys.clear();
      if (headIn <= 0.0F) {
         return;
      }

      int t2 = m.t2();
      int t3 = m.t3();
      int left = Math.round(LIST_LEFT * m.width());
      int right = Math.round(SEARCH_RIGHT * m.width());
      int top = Math.round(OWNED_TOP * m.height());
      int tile = TILE_TEXELS * t2;
      int tilesTop = top + 16 * t3 + 4 * t2;
      // The drop box reaches 6 texels past the label and the tiles, so drops near the strip still
      // count.
      this.stripBox = new int[]{left, top - 6 * t2, right, tilesTop + tile + 6 * t2};

      MenuType.draw(graphics, this.font, Component.translatable("screen.bleachcraft.catalog.owned_label").getString(),
            left, top, t3, 2.0F, MenuPaint.fade(0xFFB7BEC9, headIn));

      // Drop-target lines while a list entry is being dragged.
      if (this.dragging && !this.dragFromStrip) {
         // Lines above and below the tiles mark the drop target while a list entry is lifted.
         int line = MenuPaint.fade(0xCC7D8FD6, headIn);
         graphics.fill(left - 2 * t2, tilesTop - 2 * t2, right + 2 * t2, tilesTop - t2, line);
         graphics.fill(left - 2 * t2, tilesTop + tile + t2, right + 2 * t2, tilesTop + tile + 2 * t2, line);
      }

      MenuTextures.Tex well = this.frame.textures.get("tile", String.valueOf(TILE_TEXELS),
            () -> paintWell(TILE_TEXELS, false));
      // Counts tiles that fit with 3-texel gaps; adding one gap to the width allows for having no
      // trailing gap. A width of 900 with 48 px tiles and 6 px gaps fits 906 / 54 = 16.
      int room = Math.max(1, (right - left + 3 * t2) / (tile + 3 * t2));
      List<String> keys = this.heldOrder;

      if (keys.isEmpty()) {
         MenuType.draw(graphics, this.font, Component.translatable("screen.bleachcraft.catalog.owned_empty").getString(),
               left, tilesTop + (tile - 16 * t3) / 2.0F, t3, 1.0F, MenuPaint.fade(0xFF8B93A0, headIn));
         return;
      }

      // When holdings overflow, one slot is kept for the "+N" tile. With 20 keys and room for 16,
      // 15 tiles show plus "+5".
      int shown = keys.size() > room ? room - 1 : keys.size();
      int x = left;
      for (int index = 0; index < shown; index++) {
         String key = keys.get(index);
         BleachVirtualItemCatalog.Entry entry = BleachVirtualItemCatalog.get(key);
         // Skipped keys add no box or key, so the parallel lists stay aligned, though the slot
         // count still includes them.
         if (entry == null) {
            continue;
         }

         // The bump: lift 0, 2, then 1 cells over 0.24s.
         boolean bumping = key.equals(this.bumpKey) && !still && seconds(this.bumpAt) < 0.24F;
         // The bump lifts the tile 0 texels for the first 0.08 s, 2 texels until 0.16 s, then 1
         // until 0.24 s, then it rests.
         int lift = bumping ? (seconds(this.bumpAt) < 0.08F ? 0 : seconds(this.bumpAt) < 0.16F ? 2 * t2 : t2) : 0;

         int y = tilesTop - lift;
         MenuTextures.draw(graphics, well, x, y, t2, MenuPaint.white(headIn));
         if (headIn >= 1.0F) {
            this.drawEntryIcon(graphics, entry, x + 3 * t2, y + 3 * t2, 18 * t2);
         }

         // Bottom-right count, offset shadow + flat text.
         String number = String.valueOf(this.heldOf(entry));
         // The count is drawn twice, a dark copy offset by one t3 cell down and right, then the
         // light text on top.
         float numberRight = x + tile - t2;
         float numberTop = y + tile - 16 * t3 - t2;
         MenuType.drawRight(graphics, this.font, number, numberRight + t3, numberTop + t3, t3, 1.0F, MenuPaint.fade(0xFF06070A, headIn));
         MenuType.drawRight(graphics, this.font, number, numberRight, numberTop, t3, 1.0F,
               MenuPaint.fade(bumping ? 0xFFB9C6F2 : 0xFFEEF1F5, headIn));

         // The hit box includes the bump lift, so it follows the tile as drawn.
         this.tileBoxes.add(new int[]{x, y, x + tile, y + tile});
         this.tileKeys.add(key);
         x += tile + 3 * t2;
      }

      // The overflow tile has no hit box and only shows how many holdings are hidden.
      if (keys.size() > shown) {
         MenuTextures.draw(graphics, well, x, tilesTop, t2, MenuPaint.white(headIn));
         MenuType.drawCentred(graphics, this.font, "+" + (keys.size() - shown), x + tile / 2.0F,
               tilesTop + (tile - 16 * t3) / 2.0F, t3, 1.0F, MenuPaint.fade(0xFFEEF1F5, headIn));
      }
   }

   /** The grant flight: an arc toward the entry's tile, the strip's first slot, or off the bottom for physical items. */
   private void drawFlight(GuiGraphicsExtractor graphics, MenuMetrics m) {
      // Nothing to draw unless grant started a flight.
      if (this.flightEntry == null) {
         return;
      }

      // Elapsed time in whole 0.04 s steps, so the icon jumps in fixed steps rather than gliding.
      int step = (int) Math.floor(seconds(this.flightStart) / FLIGHT_STEP_SECONDS);
      int t2 = m.t2();
      float size = 16 * Math.max(2, t2 * 2);

      // Looks the entry up in this frame's strip, drawn just before, so a new holding targets its
      // tile once a snapshot adds it.
      int target = this.tileKeys.indexOf(this.flightEntry.getKey());
      float x1;
      float y1;
      // Physical items fly straight down past the bottom edge. Held virtual entries fly to their
      // tile, and others to where the strip's first tile sits.
      if (this.flightEntry.isPhysicalItem()) {
         x1 = this.flightX0;
         y1 = m.height() + size;
      } else if (target >= 0) {
         int[] box = this.tileBoxes.get(target);
         x1 = (box[0] + box[2]) / 2.0F;
         y1 = (box[1] + box[3]) / 2.0F;
      } else {
         // Same position formula as drawStrip's first tile centre; changes to the strip layout
         // must be mirrored here.
         x1 = LIST_LEFT * m.width() + TILE_TEXELS * t2 / 2.0F;
         y1 = OWNED_TOP * m.height() + 16 * m.t3() + 4 * t2 + TILE_TEXELS * t2 / 2.0F;
      }

      // After the last step the flight ends and its key starts a bump, which only shows if that
      // key has a tile.
      if (step >= FLIGHT_STEPS) {
         this.bumpKey = this.flightEntry.getKey();
         this.bumpAt = System.nanoTime();
         this.flightEntry = null;
         return;
      }

      // Quadratic ease-out with a sine arc peaking at 40 texels mid-flight. At step 3, p = 0.429,
      // eased = 1 - 0.571² = 0.673, and lift ≈ 0.975 × 40 ≈ 39 texels.
      float p = step / (float) FLIGHT_STEPS;
      float eased = 1 - (1 - p) * (1 - p);
      float lift = (float) Math.sin(p * Math.PI) * 40.0F * t2;
      // Snap the position to the t2 grid.
      float x = Math.round((this.flightX0 + (x1 - this.flightX0) * eased) / t2) * t2;
      float y = Math.round((this.flightY0 + (y1 - this.flightY0) * eased - lift) / t2) * t2;
      this.drawEntryIcon(graphics, this.flightEntry, x - size / 2.0F, y - size / 2.0F, size);
   }

   /** The dragged entry's icon under the cursor. */
   private void drawDrag(GuiGraphicsExtractor graphics, MenuMetrics m) {
      // The icon follows the cursor only after the drag has lifted, sized 16 × max(2, 2 × t2).
      if (this.dragEntry == null || !this.dragging) {
         return;
      }

      float size = 16 * Math.max(2, m.t2() * 2);
      this.drawEntryIcon(graphics, this.dragEntry, this.dragX - size / 2.0F, this.dragY - size / 2.0F, size);
   }

   // ------------------------------------------------------------------
   // Texture painters.
   // ------------------------------------------------------------------

   /** The row plate: lit top edge, dark bottom edge, dithered fade over the last fifth. */
   static NativeImage paintRowPlate(int cols, int rows, int[] body, int[] lit) {
      // The last fifth of columns dithers away up to 75% of pixels. With 100 columns fading from
      // 80, column 90 keeps 1 - 10 / 20 × 0.75 = 0.625, and any pixel whose threshold exceeds that
      // is left transparent.
      NativeImage image = new NativeImage(cols, rows, true);
      int fadeFrom = Math.round(cols * 0.80F);
      for (int y = 0; y < rows; y++) {
         for (int x = 0; x < cols; x++) {
            float keep = x < fadeFrom ? 1.0F : 1.0F - (x - fadeFrom) / (float) (cols - fadeFrom) * 0.75F;
            if (keep < 1.0F && CharacterSelectRamps.threshold(x, y) > keep) {
               continue;
            }
            // Row 0 uses the lit colour and the last row a near-black edge at alpha 200; the body
            // is drawn at alpha 235.
            int[] c = y == 0 ? lit : y == rows - 1 ? new int[]{0x06, 0x07, 0x0A} : body;
            image.setPixel(x, y, MenuPaint.argb(y == rows - 1 ? 200 : 235, c[0], c[1], c[2]));
         }
      }
      return image;
   }

   /** The selection bar: solid paper, then the fade stops across the last texels. */
   static NativeImage paintStrip(int cols, int rows) {
      // Solid paper stops are FADE_STOPS.length scaled by (cols - STRIP_FADE_TEXELS) / 24, at
      // least one; 100 columns give round(length × 76 / 24). The paper run is then followed by the
      // fade stops.
      int solid = Math.max(1, Math.round(FADE_STOPS.length * (cols - STRIP_FADE_TEXELS) / 24.0F));
      int[][] stops = CharacterSelectRamps.concat(CharacterSelectRamps.hold(PAPER, solid), FADE_STOPS);
      return MenuPaint.gradient(cols, rows, stops, 90.0F, 0.95F);
   }

   /** Icon well: vertical gradient floor, 1px rim, corner highlight. */
   static NativeImage paintWell(int n, boolean onPaper) {
      // Fills the inside with a vertical gradient, draws a one-pixel rim that leaves the four
      // corner pixels transparent, and adds a 3-pixel highlight along the inner top and left
      // edges. The paper variant, used for selected rows, has a blue rim and highlight.
      NativeImage image = new NativeImage(n, n, true);
      int[] top = new int[]{0x3C, 0x43, 0x54};
      int[] bottom = new int[]{0x26, 0x2B, 0x38};
      for (int y = 1; y < n - 1; y++) {
         // t runs from 0 at row 1 to 1 at row n - 2; max(1, ...) keeps the division defined for
         // very small wells.
         float t = (y - 1) / (float) Math.max(1, n - 3);
         int r = Math.round(top[0] + (bottom[0] - top[0]) * t);
         int g = Math.round(top[1] + (bottom[1] - top[1]) * t);
         int b = Math.round(top[2] + (bottom[2] - top[2]) * t);
         for (int x = 1; x < n - 1; x++) {
            image.setPixel(x, y, MenuPaint.argb(255, r, g, b));
         }
      }

      int rim = onPaper ? MenuPaint.argb(255, 0x2B, 0x52, 0xF0) : MenuPaint.argb(217, 0xC8, 0xCF, 0xDB);
      for (int i = 1; i < n - 1; i++) {
         image.setPixel(i, 0, rim);
         image.setPixel(i, n - 1, rim);
         image.setPixel(0, i, rim);
         image.setPixel(n - 1, i, rim);
      }

      int corner = onPaper ? MenuPaint.argb(255, 0x96, 0xAC, 0xFF) : MenuPaint.argb(204, 0xEE, 0xF1, 0xF5);
      for (int i = 1; i <= 3; i++) {
         image.setPixel(i, 1, corner);
         image.setPixel(1, i, corner);
      }

      return image;
   }

   /** The detail panel: a dark dithered plate fading out at its edges. */
   private static NativeImage paintPanel(int cols, int rows) {
      // Opacity rises with distance from the nearest edge and reaches its full 0.72 four cells in;
      // the edge cells themselves are clear.
      return MenuPaint.ditherField(cols, rows,
            new int[]{0x06, 0x07, 0x0A, 0xFF}, 5,
            (x, y) -> {
               int edge = Math.min(Math.min(x, cols - 1 - x), Math.min(y, rows - 1 - y));
               return 0.72F * MenuPaint.clamp01(edge / 4.0F);
            });
   }

   /** The tinted pedestal: lit centre dissolving out toward the edges, floor bar at the base. */
   private static NativeImage paintPedestal(int cols, int rows, int[] tint, float strength) {
      // Starts from a dark base at alpha 217, adds a tinted oval glow, then a floor bar three rows
      // above the bottom.
      NativeImage image = new NativeImage(cols, rows, true);
      float cx = (cols - 1) / 2.0F;
      for (int y = 0; y < rows; y++) {
         for (int x = 0; x < cols; x++) {
            image.setPixel(x, y, MenuPaint.argb(217, 0x1A, 0x1E, 0x28));
            // u runs from about -1 at the left to 1 at the right, and v from 0 at the bottom row
            // to 1 at the top.
            float u = (x - cx) / Math.max(1.0F, cols / 2.0F);
            float v = (rows - 1 - y) / (float) Math.max(1, rows - 1);
            // A wide oval centred near the bottom.
            float glow = MenuPaint.clamp01(1.0F - (float) Math.hypot(u * 0.90F, (v - 0.15F) * 1.30F)) * 0.75F * strength;
            // The glow centre is at u = 0, v = 0.15 and falls off with stretched distance; there
            // glow is 0.75 × strength, so 0.75 at breathe step 2. Dithering at 5 levels turns it
            // into discrete alpha steps.
            float level = MenuPaint.dithered(glow, 5, x, y);
            if (level > 0.0F) {
               MenuPaint.over(image, x, y, MenuPaint.argb(Math.round(level * 255.0F), tint[0], tint[1], tint[2]));
            }
         }
      }

      // The floor bar covers columns 6 to cols - 7 on row rows - 3 and fades linearly from 0.90 at
      // the centre to 0 at the ends.
      int floor = rows - 3;
      for (int x = 6; x < cols - 6; x++) {
         float u = Math.abs((x - cx) / Math.max(1.0F, cols / 2.0F - 6.0F));
         float level = MenuPaint.dithered((1.0F - u) * 0.90F, 4, x, floor);
         if (level > 0.0F) {
            MenuPaint.over(image, x, floor, MenuPaint.argb(Math.round(level * 255.0F), tint[0], tint[1], tint[2]));
         }
      }

      return image;
   }
}
