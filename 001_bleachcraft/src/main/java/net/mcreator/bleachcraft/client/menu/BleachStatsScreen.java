/*
 * Shows the player's statistics as three tabbed lists (general, items, mobs), each with its own
 * scroll position and selection, and asks the server for the figures when the screen is first set
 * up. Each stats update from the server rebuilds every row list, and a row reads its values live
 * from the counter each time it is drawn or spoken. Every frame the draw pass rebuilds the
 * rectangles of the rows, tabs and column heads; the mouse handlers then test against those
 * rectangles. A phase timer steps the screen from its arrival animation to idle, then to a closing
 * fade, which ends by switching back to the previous screen.
 */
package net.mcreator.bleachcraft.client.menu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.achievement.StatsScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.stats.Stat;
import net.minecraft.stats.StatType;
import net.minecraft.stats.Stats;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * A restyle of the vanilla statistics screen: a ribbon and masthead over three
 * tabbed lists (general, items, mobs), stepped through with Q/E.
 *
 * <p>GENERAL lists each custom statistic with its value. ITEMS shows one column
 * per statistic with a head icon; the heads can be focused and clicked to sort.
 * Absent cells show the "none" text in a dimmer colour. MOBS shows a fixed pair
 * of columns (killed, killed by).
 *
 * <p>The ITEMS and MOBS tabs are unavailable while they are empty.
 */
public final class BleachStatsScreen extends StatsScreen {

    /**
     * Layout positions are fractions of the screen: the vertical ones are multiplied by its height
     * and the horizontal ones (TABS_RIGHT, CONTROL_RIGHT and the cell widths) by its width.
     */
    private static final float TAB_Y = 0.136F;
    private static final float TAB_RULE_Y = 0.172F;
    private static final float TABS_RIGHT = 0.88F;
    private static final float LIST_TOP = 0.205F;
    private static final float TABLE_TOP = 0.250F;
    private static final float LIST_BOTTOM = 0.865F;
    private static final float ROW_PITCH = 0.052F;
    private static final float CONTROL_RIGHT = 0.86F;
    private static final float CELL_WIDTH = 0.062F;
    private static final float MOB_CELL_WIDTH = 0.100F;
    /**
     * Row height in units that are multiplied by t2 when drawn.
     */
    private static final int ROW_TEXELS = 20;

    // Phased: ribbon draws, header mounts, rows deal.
    private static final float[] ARRIVE_RIBBON = {0.00F, 0.30F};
    /**
     * Start and end, in seconds after phaseStart, of the masthead and tab bar easing in.
     */
    private static final float[] ARRIVE_HEAD = {0.05F, 0.20F};
    /**
     * Rows start dealing this many seconds after dealStart while arriving; later deals start at
     * zero.
     */
    private static final float ARRIVE_ROWS_FROM = 0.15F;
    private static final float ARRIVE_STAGGER = 0.03F;
    private static final float ARRIVE_LENGTH = 0.10F;
    // After this the screen counts as idle.
    private static final float ARRIVE_END = 0.70F;
    /**
     * Per-row delay and duration, in seconds, for deals after arrival, such as a tab change or a
     * re-sort.
     */
    private static final float DEAL_STAGGER = 0.02F;
    private static final float DEAL_LENGTH = 0.08F;
    /**
     * Seconds the closing fade takes before tick() returns to the previous screen.
     */
    private static final float LEAVE = 0.18F;
    /**
     * Seconds the selection strip and the marker take to open.
     */
    private static final float OPEN_SECONDS = 0.12F;

    /**
     * Tab order here sets the index that tab, cursorRow and cursorScroll use: 0 general, 1 items,
     * 2 mobs.
     */
    private static final String[] TAB_IDS = {"general", "items", "mobs"};
    private static final String[] TAB_KEYS = {
        "stat.generalButton", "stat.itemsButton", "stat.mobsButton"
    };
    /**
     * Index 0 must stay BLOCK_MINED: buildItems skips it with subList(1, ...), and count() treats
     * it specially.
     */
    private static final List<StatType<?>> COLUMNS = List.of(
        Stats.BLOCK_MINED,
        Stats.ITEM_BROKEN,
        Stats.ITEM_CRAFTED,
        Stats.ITEM_USED,
        Stats.ITEM_PICKED_UP,
        Stats.ITEM_DROPPED);
    // Head icons, in the same order as COLUMNS.
    private static final String[][] COLUMN_ICONS = {
        MenuIcons.MINED,
        MenuIcons.BROKEN,
        MenuIcons.CRAFTED,
        MenuIcons.USED,
        MenuIcons.PICKED_UP,
        MenuIcons.DROPPED,
    };
    /**
     * Heads for the mobs tab; they are only drawn and never sort.
     */
    private static final String[][] MOB_ICONS = {MenuIcons.KILLED, MenuIcons.KILLED_BY};

    /**
     * Kept in a field so the row suppliers can read current values whenever they are called.
     */
    private final StatsCounter stats;
    /**
     * Owns the generated textures used by the draw methods; removed() releases them.
     */
    private final MenuFrame frame = new MenuFrame("stats", 0.45F, 0.50F);

    /**
     * False until the first stats update; until then tabs 1 and 2 are unavailable, navigation keys
     * are ignored and the list shows a download message.
     */
    private boolean received;

    /**
     * The built rows per tab; they start empty so rows() and available() work before any update.
     * itemList holds the unsorted items so a re-sort need not rescan the registries.
     */
    private List<Row> general = List.of();
    private List<Item> itemList = List.of();
    private List<Row> items = List.of();
    private List<Row> mobs = List.of();

    /**
     * Index of the visible tab, into TAB_IDS and the per-tab arrays.
     */
    private int tab;

    // Remembered per tab.
    private final int[] cursorRow = new int[3];
    /**
     * First visible row per tab; drawRows shows rows from here for pageSize() rows.
     */
    private final int[] cursorScroll = new int[3];

    // -1 rows, else a column index (items). Sorting reorders ITEMS only; general
    // is fixed by name.
    private int head = -1;
    private StatType<?> sortColumn;
    /**
     * -1 descending, 1 ascending, 0 when sortColumn is null.
     */
    private int sortOrder;

    /**
     * Starts in ARRIVE; phaseStart times both the arrival and the closing fade.
     */
    private Phase phase = Phase.ARRIVE;
    private long phaseStart = System.nanoTime();
    /**
     * Base time for the row deal, reset on a tab change, a re-sort and the first stats arrival.
     */
    private long dealStart = System.nanoTime();
    /**
     * When the selection last moved; the selected strip opens from this time.
     */
    private long selectedAt = System.nanoTime();
    /**
     * Set after the first added(); later additions start idle instead of replaying the arrival.
     */
    private boolean shown;

    /**
     * Rectangles as left, top, right, bottom in real pixels; row boxes carry the row index as a
     * fifth entry. All three lists are cleared and refilled each frame by the draw methods.
     */
    private final List<int[]> rowBoxes = new ArrayList<>();
    private final List<int[]> tabBoxes = new ArrayList<>();
    private final List<int[]> headBoxes = new ArrayList<>();

    /**
     * ARRIVE plays the opening animation, IDLE accepts mouse input, LEAVE fades out until tick()
     * switches screens.
     */
    private enum Phase {
        ARRIVE,
        IDLE,
        LEAVE
    }

    /**
     * A row. A GENERAL row reads its one value; an ITEMS row its cells plus an
     * icon; a MOBS row its two cells ({@code cells}, in column order). The text
     * is what the narrator and the status line read. Every value comes live.
     */
    private record Row(Component label, Supplier<String> value, Supplier<String[]> cells, Supplier<String> text, ItemStack icon) {}

    /**
     * Keeps its own reference to the counter besides passing it to the vanilla screen.
     */
    public BleachStatsScreen(Screen lastScreen, StatsCounter stats) {
        super(lastScreen, stats);
        this.stats = stats;
    }

    /**
     * The stats request is sent only while none have arrived, so re-running init, for example on a
     * resize, does not ask again once data is present.
     */
    @Override
    protected void init() {
        CharacterSelectType.invalidateAdvances();
        if (!received && minecraft.getConnection() != null) {
            minecraft.getConnection()
                .send(new ServerboundClientCommandPacket(ServerboundClientCommandPacket.Action.REQUEST_STATS));
        }
    }

    /**
     * The first call only marks the screen as shown; each later call drops straight to IDLE.
     */
    @Override
    public void added() {
        super.added();
        if (shown) {
            phase = Phase.IDLE;
        }
        shown = true;
    }

    /**
     * The items list is re-sorted with the current sort column, so a chosen sort survives an
     * update. dealStart is reset only for the first arrival, so later updates do not replay the
     * deal. If the visible tab has become empty it falls back to general.
     */
    @Override
    public void onStatsUpdated() {
        // Rebuilt on every stats arrival.
        general = buildGeneral();
        itemList = buildItems();
        items = itemRows();
        mobs = buildMobs();
        if (!received) {
            received = true;
            dealStart = System.nanoTime();
        }
        if (!available(tab)) {
            tab = 0;
        }
    }

    /**
     * Builds the translation key from the statistic's identifier, e.g. minecraft:jump gives
     * stat.minecraft.jump.
     */
    private static String key(Stat<Identifier> stat) {
        return "stat." + stat.getValue().toString().replace(':', '.');
    }

    // -- Building -----------------------------------------------------------

    /** Alphabetical by translated name. */
    private List<Row> buildGeneral() {
        // Sorted by the translated text, so the order follows the current language rather than the
        // identifiers.
        List<Stat<Identifier>> list = new ArrayList<>();
        Stats.CUSTOM.iterator().forEachRemaining(list::add);
        list.sort(Comparator.comparing(stat -> I18n.get(key(stat))));
        List<Row> out = new ArrayList<>();
        for (Stat<Identifier> stat : list) {
            Component label = Component.translatable(key(stat));
            // Both suppliers call the counter on each use, so the shown value and the spoken text
            // stay current without a rebuild.
            out.add(new Row(label, () -> stat.format(stats.getValue(stat)), null, () -> label.getString() + ": " + stat.format(stats.getValue(stat)), null));
        }
        return out;
    }

    /** Every item with any statistic, one row each, BLOCK_MINED included. */
    @SuppressWarnings("unchecked")
    private List<Item> buildItems() {
        // A LinkedHashSet drops an item that several columns (or a column and its block) report;
        // the order kept here is replaced by itemRows' sort.
        Set<Item> found = new LinkedHashSet<>();
        for (Item item : BuiltInRegistries.ITEM) {
            // Every column except BLOCK_MINED, which is keyed by block and is handled in the loop
            // below.
            for (StatType<?> type : COLUMNS.subList(1, COLUMNS.size())) {
                StatType<Item> itemType = (StatType<Item>) type;
                // contains() guards the lookup so only items the statistic type covers are
                // queried; zero counts are left out.
                if (itemType.contains(item) && stats.getValue(itemType.get(item)) > 0) {
                    found.add(item);
                }
            }
        }
        // Mining is counted per block, not per item: fold in each block once,
        // through its own item. Blocks without an item map to air and are dropped.
        for (Block block : BuiltInRegistries.BLOCK) {
            if (Stats.BLOCK_MINED.contains(block) && stats.getValue(Stats.BLOCK_MINED.get(block)) > 0) {
                found.add(block.asItem());
            }
        }
        // Removes the entry added by blocks whose asItem() is air.
        found.remove(Items.AIR);
        return new ArrayList<>(found);
    }

    /** How many of this statistic one item has, -1 where the column has no meaning. */
    private int count(StatType<?> column, Item item) {
        // Mining is stored per block, so only block items have a value; any other item reports -1,
        // which the cells show as none.
        if (column == Stats.BLOCK_MINED) {
            return item instanceof BlockItem block ? stats.getValue(Stats.BLOCK_MINED, block.getBlock()) : -1;
        }
        return stats.getValue((StatType<Item>) column, item);
    }

    private List<Row> itemRows() {
        // Sorts a copy so itemList keeps the found order for later re-sorts.
        List<Item> order = new ArrayList<>(itemList);
        if (sortColumn == null) {
            // With no sort column, rows follow numeric item id.
            order.sort(Comparator.comparingInt(Item::getId));
        } else {
            // Ties on the count fall back to item id, in the same direction. Example with
            // sortOrder -1: counts 5 and 3 give -1 * compare(5, 3) = -1, so 5 comes first; two
            // items with equal counts are ordered by descending id.
            order.sort((a, b) -> {
                int ka = count(sortColumn, a);
                int kb = count(sortColumn, b);
                return ka == kb
                    ? sortOrder * Integer.compare(Item.getId(a), Item.getId(b))
                    : sortOrder * Integer.compare(ka, kb);
            });
        }
        List<Row> out = new ArrayList<>();
        for (Item item : order) {
            ItemStack stack = item.getDefaultInstance();
            Component name = stack.getHoverName();
            // Cells are recomputed on each call; a zero or -1 count becomes null, which drawRows
            // renders as the none text in its dimmer colour.
            out.add(new Row(name, null, () -> {
                String[] cells = new String[COLUMNS.size()];
                for (int index = 0; index < cells.length; index++) {
                    int value = count(COLUMNS.get(index), item);
                    cells[index] = value > 0
                        ? (COLUMNS.get(index) == Stats.BLOCK_MINED
                            ? Stats.BLOCK_MINED.get(((BlockItem) item).getBlock()).format(value)
                            : format(COLUMNS.get(index), item, value))
                        : null;
                }
                return cells;
            }, () -> {
                // The whole row in one sentence, so the narrator reads the
                // numbers along with the name.
                StringBuilder text = new StringBuilder(name.getString()).append(": ");
                boolean first = true;
                for (StatType<?> column : COLUMNS) {
                    int value = count(column, item);
                    if (value > 0) {
                        // Only non-zero columns are spoken; the first one gets no leading comma.
                        text.append(first ? "" : ", ")
                            .append(Component.translatable(
                                    "stat_type." + BuiltInRegistries.STAT_TYPE.getKey(column).toString().replace(':', '.'))
                                .getString())
                            .append(" ")
                            .append(value);
                        first = false;
                    }
                }
                return text.append('.').toString();
            }, stack));
        }
        return out;
    }

    /** Formats a value with the statistic's own formatter. */
    private static String format(StatType<?> column, Item item, int value) {
        // Unchecked cast: every column but BLOCK_MINED is keyed by Item, and BLOCK_MINED never
        // reaches here.
        return ((StatType<Item>) column).get(item).format(value);
    }

    /** A fixed two-cell row (killed, killed by), so the columns hold. Mobs with neither are omitted. */
    private List<Row> buildMobs() {
        List<Row> out = new ArrayList<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            // Types with neither a kill nor a death are skipped; the rest keep registry order.
            if (stats.getValue(Stats.ENTITY_KILLED.get(type)) <= 0 && stats.getValue(Stats.ENTITY_KILLED_BY.get(type)) <= 0) {
                continue;
            }
            Component name = type.getDescription();
            out.add(new Row(name, null, () -> {
                int kills = stats.getValue(Stats.ENTITY_KILLED.get(type));
                int deaths = stats.getValue(Stats.ENTITY_KILLED_BY.get(type));
                // Two cells always, kills then deaths, with null for a zero so drawRows shows
                // none.
                return new String[] {kills > 0 ? String.valueOf(kills) : null, deaths > 0 ? String.valueOf(deaths) : null};
            }, () -> {
                int kills = stats.getValue(Stats.ENTITY_KILLED.get(type));
                int deaths = stats.getValue(Stats.ENTITY_KILLED_BY.get(type));
                // Different translation keys when a count is zero, and the argument order differs
                // between the killed and killed-by keys.
                Component killed =
                    kills == 0 ? Component.translatable("stat_type.minecraft.killed.none", name) : Component.translatable("stat_type.minecraft.killed", kills, name);
                Component killedBy =
                    deaths == 0 ? Component.translatable("stat_type.minecraft.killed_by.none", name) : Component.translatable("stat_type.minecraft.killed_by", name, deaths);
                return killed.getString() + ". " + killedBy.getString() + ".";
            }, null));
        }
        return out;
    }

    // -- Lists ---------------------------------------------------------------

    private List<Row> rows() {
        // Any index other than 1 or 2 reads as general.
        return switch (tab) {
            case 1 -> items;
            case 2 -> mobs;
            default -> general;
        };
    }

    private boolean available(int index) {
        // General is always available; items and mobs need stats to have arrived and at least one
        // row.
        return index == 0 || received && (index == 1 ? !items.isEmpty() : !mobs.isEmpty());
    }

    // -- Input ---------------------------------------------------------------

    private void click() {
        MenuSounds.press();
    }

    /**
     * Elapsed time in seconds since the given nanoTime stamp.
     */
    private float seconds(long since) {
        return (System.nanoTime() - since) / 1_000_000_000F;
    }

    /**
     * Also leaves the column heads and restarts the deal and the selection strip; the cursor and
     * scroll of the new tab are kept from its last visit.
     */
    private void selectTab(int index) {
        tab = index;
        head = -1;
        dealStart = System.nanoTime();
        selectedAt = System.nanoTime();
    }

    /**
     * Tries each other tab in turn in the given direction, wrapping, and never reselects the
     * current one. Example from general (0) going back with mobs unavailable: step 1 gives
     * floorMod(-1, 3) = 2, skipped; step 2 gives 1, items. If no other tab is available nothing
     * happens and no sound plays.
     */
    private void stepTab(int direction) {
        for (int step = 1; step < TAB_IDS.length; step++) {
            int at = Math.floorMod(tab + direction * step, TAB_IDS.length);
            if (available(at)) {
                selectTab(at);
                click();
                return;
            }
        }
    }

    private int pageSize() {
        // General starts higher because it has no column heads.
        float top = tab == 0 ? LIST_TOP : TABLE_TOP;
        // Whole rows that fit between the top and LIST_BOTTOM, at least one. General: (0.865 -
        // 0.205) / 0.052 is about 12.7, so 12 rows; items and mobs: (0.865 - 0.250) / 0.052 is
        // about 11.8, so 11.
        return Math.max(1, (int) Math.floor((LIST_BOTTOM - top) / ROW_PITCH));
    }

    /**
     * Clamps the index into the list, speaks the row through the narrator only when the selection
     * actually changes, and with keepScroll false scrolls so the selection stays visible.
     */
    private void selectRow(int index, boolean keepScroll) {
        List<Row> rows = rows();
        if (rows.isEmpty()) {
            return;
        }
        int next = Math.max(0, Math.min(rows.size() - 1, index));
        if (next != cursorRow[tab]) {
            selectedAt = System.nanoTime();
            if (minecraft.getNarrator().isActive()) {
                minecraft.getNarrator().saySystemNow(Component.literal(rows.get(next).text().get()));
            }
        }
        cursorRow[tab] = next;
        if (!keepScroll) {
            // Keep a row of context around the selection where the list allows.
            int page = pageSize();
            if (next - 1 < cursorScroll[tab]) {
                cursorScroll[tab] = Math.max(0, next - 1);
            }
            // Example with page 11, scroll 0 and 20 rows, moving to row 10: 10 + 1 >= 11, so
            // scroll becomes min(20 - 11, 10 + 2 - 11) = 1, leaving row 11 visible below the
            // selection. The min stops the window running past the last row.
            if (next + 1 >= cursorScroll[tab] + page) {
                cursorScroll[tab] = Math.min(Math.max(0, rows.size() - page), next + 2 - page);
            }
            // The min above can go negative when the list is shorter than a page; this clamps it
            // back to 0.
            cursorScroll[tab] = Math.max(0, cursorScroll[tab]);
        }
    }

    private void scroll(int direction) {
        // Scrolling is itself a selection to a screen reader: move the cursor or the user hears row 0 while the window pans away from it.
        List<Row> rows = rows();
        int page = pageSize();
        // Moves the window one row and clamps it to between 0 and the last full page.
        cursorScroll[tab] = Math.max(0, Math.min(Math.max(0, rows.size() - page), cursorScroll[tab] + direction));
        // Pulls the cursor into the new window, between its first and last visible row, without
        // scrolling again.
        selectRow(Math.max(cursorScroll[tab], Math.min(cursorScroll[tab] + page - 1, cursorRow[tab])), true);
    }

    /**
     * Each press cycles the column: a new column sorts descending, a second press ascending, a
     * third removes the sort. The items list is rebuilt, the cursor and scroll return to the top
     * and the rows deal in again.
     */
    private void sortBy(int column) {
        StatType<?> type = COLUMNS.get(column);
        if (type != sortColumn) {
            sortColumn = type;
            sortOrder = -1;
        } else if (sortOrder == -1) {
            sortOrder = 1;
        } else {
            sortColumn = null;
            sortOrder = 0;
        }
        items = itemRows();
        cursorRow[1] = 0;
        cursorScroll[1] = 0;
        dealStart = System.nanoTime();
        click();
    }

    /**
     * Starting the fade only once keeps repeated Escape presses or close calls from restarting its
     * timer.
     */
    private void leave() {
        if (phase != Phase.LEAVE) {
            phase = Phase.LEAVE;
            phaseStart = System.nanoTime();
        }
    }

    @Override
    public void tick() {
        // Switches to the previous screen once the fade ends, or at once when MenuGround.still()
        // holds.
        if (phase == Phase.LEAVE && (MenuGround.still() || seconds(phaseStart) >= LEAVE)) {
            minecraft.gui.setScreen(lastScreen);
        }
    }

    @Override
    public void onClose() {
        leave();
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    // -- Hit testing ---------------------------------------------------------

    @Override
    public boolean keyPressed(KeyEvent event) {
        // All keys are swallowed while closing.
        if (phase == Phase.LEAVE) {
            return true;
        }
        // Any key press ends the arrival animation.
        phase = Phase.IDLE;
        int key = event.key();
        if (event.isEscape()) {
            leave();
            return true;
        }
        // Tab stepping works even before stats arrive; stepTab then only finds general.
        if (key == GLFW.GLFW_KEY_Q || key == GLFW.GLFW_KEY_E) {
            stepTab(key == GLFW.GLFW_KEY_E ? 1 : -1);
            return true;
        }
        // Nothing to move through until the stats arrive.
        if (!received) {
            return true;
        }

        // The header is a strip you move into: left/right walks the columns,
        // Space or Enter sorts and down returns to the rows.
        if (head >= 0) {
            switch (key) {
                case GLFW.GLFW_KEY_SPACE:
                case GLFW.GLFW_KEY_ENTER:
                case GLFW.GLFW_KEY_KP_ENTER:
                    sortBy(head);
                    break;
                case GLFW.GLFW_KEY_RIGHT:
                    // Left and right stop at the first and last column; they do not wrap.
                    head = Math.min(COLUMNS.size() - 1, head + 1);
                    break;
                case GLFW.GLFW_KEY_LEFT:
                    head = Math.max(0, head - 1);
                    break;
                case GLFW.GLFW_KEY_DOWN:
                    head = -1;
                    break;
                default:
                    // Unhandled keys go to the vanilla screen's handling.
                    return super.keyPressed(event);
            }
            return true;
        }
        int row = cursorRow[tab];
        switch (key) {
            case GLFW.GLFW_KEY_DOWN:
                selectRow(row + 1, false);
                break;
            case GLFW.GLFW_KEY_UP:
                // Up from the first item row climbs into the column heads.
                if (tab == 1 && row == 0) {
                    // Focus lands on the current sort column, or on column 0 when none is sorted,
                    // since indexOf(null) is -1.
                    head = Math.max(0, COLUMNS.indexOf(sortColumn));
                    break;
                }
                selectRow(row - 1, false);
                break;
            case GLFW.GLFW_KEY_PAGE_UP:
                // Page moves step one row less than a page, so the old edge row stays in view.
                selectRow(row - pageSize() + 1, false);
                break;
            case GLFW.GLFW_KEY_PAGE_DOWN:
                selectRow(row + pageSize() - 1, false);
                break;
            case GLFW.GLFW_KEY_HOME:
                selectRow(0, false);
                break;
            case GLFW.GLFW_KEY_END:
                selectRow(rows().size() - 1, false);
                break;
            default:
                return super.keyPressed(event);
        }
        return true;
    }

    /**
     * Half-open test: the left and top edges count as inside, the right and bottom edges do not. A
     * null box never matches.
     */
    private static boolean within(int[] box, float x, float y) {
        return box != null && x >= box[0] && x < box[2] && y >= box[1] && y < box[3];
    }

    @Override
    public void mouseMoved(double x, double y) {
        // Hover is ignored while arriving or closing.
        if (phase != Phase.IDLE) {
            return;
        }
        MenuMetrics m = MenuMetrics.of(minecraft);
        // Converts the event position to the real-pixel space the boxes were recorded in.
        float px = m.real(x);
        float py = m.real(y);
        for (int[] box : rowBoxes) {
            if (within(box, px, py)) {
                head = -1;
                // Hovering a row leaves the head strip and selects the row, keeping the scroll so
                // the list does not move under the pointer.
                selectRow(box[4], true);
                return;
            }
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A click during the arrival skips it and is then handled as a normal click.
        phase = phase == Phase.ARRIVE ? Phase.IDLE : phase;
        // Only the left button is handled.
        if (phase != Phase.IDLE || event.button() != 0) {
            return false;
        }
        MenuMetrics m = MenuMetrics.of(minecraft);
        float px = m.real(event.x());
        float py = m.real(event.y());
        for (int index = 0; index < tabBoxes.size(); index++) {
            if (within(tabBoxes.get(index), px, py)) {
                // A click on the current tab or on an unavailable one is consumed without change.
                if (index != tab && available(index)) {
                    click();
                    selectTab(index);
                }
                return true;
            }
        }
        // Clicking a column head focuses it and steps its sort.
        if (tab == 1) {
            // Head boxes are also recorded on the mobs tab, but only item heads sort.
            for (int index = 0; index < headBoxes.size(); index++) {
                if (within(headBoxes.get(index), px, py)) {
                    head = index;
                    sortBy(index);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        if (scrollY == 0 || !received) {
            return false;
        }
        // Wheel up (positive) scrolls toward the first row.
        scroll(scrollY > 0 ? -1 : 1);
        return true;
    }

    // Drawn without calling super: blur the world, then flush deferred subtitles.
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The world blur stands in for the vanilla background.
        MenuWorld.blur(graphics);
        minecraft.gui.hud.extractDeferredSubtitles();
    }

    /**
     * Given a key of tab, row and focused head every frame, so it sees each change in selection.
     */
    private final MenuSounds.Hover hover = new MenuSounds.Hover();

    // -- Drawing ------------------------------------------------------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        hover.track(tab + ":" + cursorRow[tab] + ":" + head);
        MenuMetrics m = MenuMetrics.of(minecraft);
        boolean still = MenuGround.still();
        float t = seconds(phaseStart);
        // The arrival ends after ARRIVE_END seconds, or at once when MenuGround.still() holds.
        if (phase == Phase.ARRIVE && (still || t >= ARRIVE_END)) {
            phase = Phase.IDLE;
        }
        boolean arriving = phase == Phase.ARRIVE;
        // Content opacity: 1 outside the closing fade, eased from 1 to 0 over LEAVE seconds during
        // it, and 0 at once when still.
        float content = phase == Phase.LEAVE
            ? (still ? 0F : 1F - MenuPaint.easeInOut(MenuPaint.progress(t, 0F, LEAVE)))
            : 1F;

        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            // Undoes the GUI scale so everything below draws in real pixels, the same space the
            // mouse handlers convert into.
            pose.scale(1F / m.guiScale(), 1F / m.guiScale());
            MenuWorld.drawShade(graphics, frame.textures, m, MenuWorld.WIDE, 1F);

            // The masthead, tab bar, heads and footer share this amount, so they arrive together
            // and fade with the content.
            float headIn = (arriving ? MenuPaint.heldStep(MenuPaint.progress(t, ARRIVE_HEAD[0], ARRIVE_HEAD[1]), 3) : 1F) * content;
            // The rows are drawn before the heads and the ribbon; the returned centre places the
            // marker, and 0 means no row is selected.
            float marker = drawRows(graphics, m, still, arriving, content);
            if (tab != 0 && received) {
                drawHeads(graphics, m, headIn);
            }
            float reveal = arriving ? MenuPaint.easeInOut(MenuPaint.progress(t, ARRIVE_RIBBON[0], ARRIVE_RIBBON[1])) : 1F;
            if (content > 0F) {
                frame.drawRibbon(graphics, m, reveal * content);
            }
            frame.drawMasthead(graphics, font, m, title, headIn);
            drawTabBar(graphics, m, headIn);
            if (marker > 0F) {
                float in =
                    still ? 1F : MenuPaint.heldStep(MenuPaint.progress(seconds(dealStart), arriving ? ARRIVE_ROWS_FROM : 0F, (arriving ? ARRIVE_ROWS_FROM : 0F) + OPEN_SECONDS), 3);
                frame.drawMarker(graphics, m, marker, in * content);
            }

            // The footer goes on a new stratum after the rest of the screen.
            graphics.nextStratum();
            List<MenuFrame.Hint> hints = new ArrayList<>();
            hints.add(MenuFrame.Hint.icon(MenuIcons.UPDOWN, "bleachcraft.menu.hint.select"));
            // The column and sort hints appear only on the items tab, the only one with sortable
            // heads.
            if (tab == 1) {
                hints.add(MenuFrame.Hint.icon(MenuIcons.LEFTRIGHT, "bleachcraft.menu.hint.column"));
                hints.add(MenuFrame.Hint.key("key.bleachcraft.menu.enter", "bleachcraft.menu.hint.sort"));
            }
            hints.add(MenuFrame.Hint.keys("key.bleachcraft.menu.q", "key.bleachcraft.menu.e", "bleachcraft.menu.hint.tab"));
            hints.add(MenuFrame.Hint.key("key.bleachcraft.menu.esc", "bleachcraft.menu.hint.back"));
            frame.drawFooter(graphics, font, m, describe(), hints, headIn);
        } finally {
            pose.popMatrix();
        }
    }

    /** What the status line reports: the focused header while one has it. */
    private String describe() {
        // Until stats arrive, the status line carries the download message.
        if (!received) {
            return Component.translatable("multiplayer.downloadingStats").getString();
        }
        if (head >= 0 && tab == 1) {
            // Reads the focused column's name, its current sort state and what the next press will
            // do, following the cycle in sortBy.
            String column = Component.translatable("stat_type." + BuiltInRegistries.STAT_TYPE.getKey(COLUMNS.get(head)).toString().replace(':', '.')).getString();
            boolean sorted = sortColumn == COLUMNS.get(head);
            String now = Component.translatable(
                !sorted ? "bleachcraft.stats.sort.none" : sortOrder == -1 ? "bleachcraft.stats.sort.down" : "bleachcraft.stats.sort.up")
                .getString();
            String next = Component.translatable(
                !sorted ? "bleachcraft.stats.sort.next.down" : sortOrder == -1 ? "bleachcraft.stats.sort.next.up" : "bleachcraft.stats.sort.next.none")
                .getString();
            return column + ". " + now + " " + next;
        }
        List<Row> rows = rows();
        int row = cursorRow[tab];
        // General rows report nothing here; items and mobs report the selected row's full text.
        return tab == 0 || row < 0 || row >= rows.size() ? "" : rows.get(row).text().get();
    }

    /** A row's share of the deal: label and values settle as one unit. */
    private float rowAmount(int order, boolean still, boolean arriving) {
        // When still, every row is shown fully at once.
        if (still) {
            return 1F;
        }
        float from = arriving ? ARRIVE_ROWS_FROM : 0F;
        float stagger = arriving ? ARRIVE_STAGGER : DEAL_STAGGER;
        float length = arriving ? ARRIVE_LENGTH : DEAL_LENGTH;
        // Each row starts one stagger later than the previous visible row. Example while arriving:
        // the fourth visible row (order 3) starts at 0.15 + 3 * 0.03 = 0.24 s after dealStart and
        // is fully in at 0.34 s.
        float start = from + order * stagger;
        return MenuPaint.heldStep(MenuPaint.progress(seconds(dealStart), start, start + length), 3);
    }

    /** The right edge of the rows on every tab. */
    private float rowRight(MenuMetrics m) {
        // The same edge is used for rows, cells and heads, so the columns line up.
        return CONTROL_RIGHT * m.width() + 36 * m.t2();
    }

    private int cellWidth(MenuMetrics m) {
        // Rounds the width to a whole multiple of t2; e.g. a width of 1920 with t2 of 2 gives
        // round(119.04 / 2) * 2 = 120.
        return Math.round((tab == 2 ? MOB_CELL_WIDTH : CELL_WIDTH) * m.width() / m.t2()) * m.t2();
    }

    /** Draws the visible rows of this tab. Returns the selected row's centre Y (0 when nothing is selected). */
    private float drawRows(GuiGraphicsExtractor graphics, MenuMetrics m, boolean still, boolean arriving, float content) {
        rowBoxes.clear();
        m.t1();
        int t2 = m.t2();
        // Before stats arrive only the download message is drawn, and no marker.
        if (!received) {
            float y = 0.231F * m.height();
            MenuType.draw(
                graphics,
                font,
                Component.translatable("multiplayer.downloadingStats").getString(),
                Math.round(MenuChrome.ribbonX(m, y) + MenuFrame.inset(m) + 8 * t2),
                Math.round(y - 8 * t2),
                t2,
                2F,
                MenuPaint.fade(0xFFB7BEC9, content));
            return 0F;
        }
        List<Row> rows = rows();
        int rowH = ROW_TEXELS * t2;
        float top0 = tab == 0 ? LIST_TOP : TABLE_TOP;
        float right = rowRight(m);
        int controlRight = Math.round(right - 36 * t2);
        int cellW = cellWidth(m);
        int page = pageSize();
        float inset = MenuFrame.inset(m);
        float markerY = 0F;
        int order = 0;

        // Only the window from cursorScroll for one page is drawn; order counts the drawn rows so
        // the deal staggers from the top of the window.
        for (int index = cursorScroll[tab]; index < Math.min(rows.size(), cursorScroll[tab] + page); index++) {
            Row row = rows.get(index);
            int slot = index - cursorScroll[tab];
            float centreY = (top0 + (slot + 0.5F) * ROW_PITCH) * m.height();
            int rowTop = Math.round(centreY - rowH / 2F);
            float amount = rowAmount(order++, still, arriving) * content;
            // Rows that have not started dealing get no box, so they can be neither hovered nor
            // seen.
            if (amount <= 0F) {
                continue;
            }
            // Each row slides in from the left as it deals.
            int slide = amount >= 1F ? 0 : -Math.round((1F - amount) * 3F) * t2;
            int left = Math.round(MenuChrome.ribbonX(m, centreY) + inset) + slide;
            // The fifth entry is the row's list index, which mouseMoved selects.
            rowBoxes.add(new int[] {left, rowTop, Math.round(right), rowTop + rowH, index});

            // While a column head is focused, no row counts as selected.
            boolean isSelected = head < 0 && index == cursorRow[tab];
            if (isSelected) {
                markerY = centreY;
                frame.drawStrip(graphics, m, rowTop, right + slide, t2, ROW_TEXELS, MenuPaint.heldStep(seconds(selectedAt) / OPEN_SECONDS, 3), amount);
            } else if (MenuChrome.striped(index)) {
                frame.drawStrip(graphics, m, rowTop, right + slide, t2, ROW_TEXELS, 1F, amount * 0.08F);
            }
            int ink = isSelected ? 0xFF0A0C11 : 0xFFD7DAE1;
            int value = isSelected ? 0xFF0A0C11 : 0xFFD7DAE1;
            int none = isSelected ? 0x730A0C11 : 0xFF8B93A0;
            int labelX = left + 8 * t2;
            if (row.icon() != null) {
                Matrix3x2fStack pose = graphics.pose();
                pose.pushMatrix();
                try {
                    pose.translate(labelX, rowTop + 2 * t2);
                    pose.scale(t2, t2);
                    graphics.item(row.icon(), 0, 0);
                } finally {
                    pose.popMatrix();
                }
                // Moves the label past the 16-unit icon plus a 4-unit gap.
                labelX += 16 * t2 + 4 * t2;
            }
            // The label is shortened to fit, never the numbers.
            int cellsW = row.cells() == null
                ? MenuType.width(font, row.value().get(), t2, 1F)
                : cellW * (tab == 2 ? 2 : COLUMNS.size());
            String label = CharacterSelectType.ellipsise(
                font,
                row.label().getString(),
                t2,
                (isSelected ? 2 : 1) * t2,
                controlRight - cellsW - labelX - 12 * t2);
            MenuType.draw(graphics, font, label, labelX, rowTop + 2 * t2, t2, isSelected ? 2F : 1F, MenuPaint.fade(ink, amount));
            if (row.cells() == null) {
                MenuType.drawRight(graphics, font, row.value().get(), controlRight, rowTop + 2 * t2, t2, 1F, MenuPaint.fade(value, amount));
            } else {
                String[] cells = row.cells().get();
                for (int cell = 0; cell < cells.length; cell++) {
                    // Cells are right-aligned from the right edge: the last cell ends at
                    // controlRight and each earlier one a cell width further left, so with six
                    // columns cell 0 ends at controlRight - 5 * cellW.
                    int cellRight = controlRight - (cells.length - 1 - cell) * cellW;
                    boolean empty = cells[cell] == null;
                    MenuType.drawRight(
                        graphics,
                        font,
                        empty ? Component.translatable("stats.none").getString() : cells[cell],
                        cellRight,
                        rowTop + 2 * t2,
                        t2,
                        1F,
                        MenuPaint.fade(empty ? none : value, amount));
                }
            }
        }

        // Chevrons show there are more rows above or below.
        MenuTextures.Tex up = frame.icon("chevron_up", MenuIcons.CHEVRON_UP);
        MenuTextures.Tex down = frame.icon("chevron_down", MenuIcons.CHEVRON_DOWN);
        // The up chevron shows only when rows are scrolled off the top, the down one only when
        // rows remain below the window; each is skipped if its texture is null.
        if (cursorScroll[tab] > 0 && up != null) {
            float y = top0 * m.height() - 3 * t2;
            MenuTextures.draw(graphics, up, Math.round(MenuChrome.ribbonX(m, y) + inset + 8 * t2), Math.round(y - 5 * t2), t2, MenuPaint.fade(0xFF2B52F0, content));
        }
        if (cursorScroll[tab] + page < rows.size() && down != null) {
            float y = LIST_BOTTOM * m.height() + 2 * t2;
            MenuTextures.draw(graphics, down, Math.round(MenuChrome.ribbonX(m, y) + inset + 8 * t2), Math.round(y), t2, MenuPaint.fade(0xFF2B52F0, content));
        }
        return markerY;
    }

    /** Statistic glyphs over the ITEMS and MOBS columns (GENERAL has none). */
    private void drawHeads(GuiGraphicsExtractor graphics, MenuMetrics m, float alpha) {
        // Boxes are cleared even when nothing is drawn, so a stale head cannot be clicked while
        // they are hidden.
        headBoxes.clear();
        if (alpha <= 0F) {
            return;
        }
        int t2 = m.t2();
        int cellW = cellWidth(m);
        int controlRight = Math.round(rowRight(m) - 36 * t2);
        // Picks the glyph set by tab; drawRows spaces the cells the same way, so each head sits
        // over its column.
        String[][] icons = tab == 1 ? COLUMN_ICONS : MOB_ICONS;
        float centreY = 0.220F * m.height();
        int h = 18 * t2;
        int top = Math.round(centreY - h / 2F);
        for (int index = 0; index < icons.length; index++) {
            // Each head box extends 3 * t2 past its cell's right edge, the room the chip needs
            // around the glyph.
            int right = controlRight - (icons.length - 1 - index) * cellW + 3 * t2;
            int left = right - cellW;
            headBoxes.add(new int[] {left, top, right, top + h});
            // Focus and sort marks apply only on the items tab.
            boolean chosen = tab == 1 && head == index;
            boolean sorted = tab == 1 && sortColumn == COLUMNS.get(index);
            MenuTextures.Tex glyph = frame.icon("head_" + tab + "_" + index, icons[index]);
            int iconW = glyph.width() * t2;
            if (chosen) {
                // The chip hugs the glyph, plus the sort mark when there is one.
                int chipW = iconW + 6 * t2 + (sorted ? 12 * t2 : 0);
                int chipLeft = right - chipW;
                // The chip texture is cached under its width, so each chip size is generated once
                // per frame object.
                MenuTextures.Tex chip = frame.textures.get(
                    "head_chip_" + chipW,
                    (chipW / t2) + "x" + (h / t2),
                    () -> MenuChrome.paintChip(Math.max(1, chipW / t2), Math.max(1, h / t2)));
                MenuTextures.draw(graphics, chip, chipLeft, top, t2, MenuPaint.white(alpha));
            }
            int colour = sorted ? 0xFF2B52F0 : chosen ? 0xFF0A0C11 : 0xFFB7BEC9;
            int iconX = right - 3 * t2 - iconW;
            MenuTextures.draw(graphics, glyph, iconX, top + 3 * t2, t2, MenuPaint.fade(colour, alpha));
            if (sorted) {
                // The down chevron marks a descending sort and the up one an ascending sort,
                // placed left of the glyph.
                MenuTextures.Tex mark = sortOrder == -1 ? frame.icon("chevron_down", MenuIcons.CHEVRON_DOWN) : frame.icon("chevron_up", MenuIcons.CHEVRON_UP);
                MenuTextures.draw(graphics, mark, iconX - mark.width() * t2 - 2 * t2, Math.round(centreY - mark.height() * t2 / 2F), t2, MenuPaint.fade(colour, alpha));
            }
        }
    }

    private void drawTabBar(GuiGraphicsExtractor graphics, MenuMetrics m, float alpha) {
        // Boxes are cleared first so hidden tabs cannot be clicked.
        tabBoxes.clear();
        if (alpha <= 0F) {
            return;
        }
        int t1 = m.t1();
        int t2 = m.t2();
        float tabY = TAB_Y * m.height();
        float left = MenuChrome.ribbonX(m, tabY) + 5.5F * t1;
        float right = TABS_RIGHT * m.width();
        int alphaByte = Math.round(alpha * 255F);

        // Q/E key caps bracket the tabs.
        String q = Component.translatable("key.bleachcraft.menu.q").getString();
        String e = Component.translatable("key.bleachcraft.menu.e").getString();
        int qW = MenuFrame.capWidth(font, m, q, null);
        int eW = MenuFrame.capWidth(font, m, e, null);
        MenuChrome.keyCap(graphics, font, q, null, left, tabY, m, alphaByte);
        // The Q cap sits at the left end of the bar and the E cap is right-aligned at TABS_RIGHT.
        MenuChrome.keyCap(graphics, font, e, null, right - eW, tabY, m, alphaByte);

        // The first tab starts after the Q cap plus an 18 * t2 gap.
        int x = Math.round(left + qW + 6 * t2 + 12 * t2);
        int tabH = 24 * t2;
        int tabTop = Math.round(tabY - tabH / 2F);
        for (int index = 0; index < TAB_IDS.length; index++) {
            String label = Component.translatable(TAB_KEYS[index]).getString();
            // Each tab is its label plus 8 * t2 padding on each side; tabs are 4 * t2 apart.
            int w = 8 * t2 + MenuType.width(font, label, t2, 1F) + 8 * t2;
            tabBoxes.add(new int[] {x, tabTop, x + w, tabTop + tabH});
            boolean isSelected = index == tab;
            if (isSelected) {
                // The chip is sized to the tab label.
                MenuTextures.Tex chip =
                    frame.textures.get("tab_chip_" + index, (w / t2) + "x" + (tabH / t2), () -> MenuChrome.paintChip(Math.max(1, w / t2), Math.max(1, tabH / t2)));
                MenuTextures.draw(graphics, chip, x, tabTop, t2, MenuPaint.white(alpha));

                // A chevron on the rule, centred under the selected tab.
                MenuTextures.Tex chevron = frame.icon("chevron_down", MenuIcons.CHEVRON_DOWN);
                MenuTextures.draw(
                    graphics,
                    chevron,
                    Math.round(x + w / 2F - chevron.width() * t2 / 2F),
                    Math.round(TAB_RULE_Y * m.height() + t2),
                    t2,
                    MenuPaint.fade(0xFF2B52F0, alpha));
            }
            // Unavailable tabs still get a box, but a third colour marks them and clicks on them
            // are ignored.
            int colour = isSelected ? 0xFF0A0C11 : available(index) ? 0xFFB7BEC9 : 0xFF5A616E;
            MenuType.draw(graphics, font, label, x + 8 * t2, tabTop + 4 * t2, t2, 1F, MenuPaint.fade(colour, alpha));
            x += w + 4 * t2;
        }
        float ruleY = TAB_RULE_Y * m.height();
        frame.drawRule(graphics, m, "tab_rule", MenuChrome.ribbonX(m, ruleY) + 4.5F * t1, right, ruleY, 0.55F, alpha);
    }

    @Override
    public void removed() {
        // Releases the textures the frame generated.
        frame.close();
        super.removed();
    }
}
