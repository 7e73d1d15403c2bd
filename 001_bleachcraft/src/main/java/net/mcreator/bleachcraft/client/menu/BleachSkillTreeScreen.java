/*
 * Builds the client skill-tree screen: it lays out the skill nodes of the player's race and open
 * tab on a texel grid, draws them from cached textures, and shows the selected skill in a side
 * panel. Every frame, extractRenderState calls layout, which rebuilds the View only when the
 * metrics key or the "race:tab" slot changes. It then draws the chart, advances any hold and
 * scrolls the description. Input selects nodes, starts holds that fire unlock, take-path or
 * default-shot actions, assigns battle and special slots, and switches tabs or pages. All game
 * state is read and changed through the Player interface: LivePlayer reads player variables and
 * sends payloads to the server, while PreviewPlayer keeps a local sample. The ARRIVE, IDLE and
 * LEAVE phases drive the curtain, and once the curtain has closed, tick returns to the parent
 * screen.
 */
package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.cero.CeroSkills;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.client.customization.HumanoidCustomizationClient;
import net.mcreator.bleachcraft.client.gui.video.GuiVideoPlayer;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSpecialDispatcher;
import net.mcreator.bleachcraft.network.BleachInventoryOpenRequestPayload;
import net.mcreator.bleachcraft.network.CeroSkillTreePayload;
import net.mcreator.bleachcraft.network.LoadoutAssignPayload;
import net.mcreator.bleachcraft.network.SpecialSlotAssignPayload;
import net.mcreator.bleachcraft.network.UnifiedSkillTreePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The skill tree screen shared by every race: a chart of skill nodes for the
 * current tab, with a reading panel for the selected skill.
 */
public final class BleachSkillTreeScreen extends Screen {
    // Where things sit, as fractions of the screen.
    private static final float CREST_TOP = 0.014f;
    private static final float PAGES_Y = 0.074f;
    private static final float PAGES_GAP = 0.052f;
    private static final float PAGES_PITCH = 0.058f;
    private static final float TABS_Y = 0.172f;
    private static final float TABS_LEFT = 0.064f;
    private static final float TABS_PITCH = 0.046f;
    /**
     * The chart zone runs from ZONE_TOP to ZONE_BOTTOM of the screen height; the tree grid, the
     * seals, the wash and the reading panel all sit inside it, inset by the ornament bands.
     */
    private static final float ZONE_TOP = 0.232f;
    private static final float ZONE_BOTTOM = 0.872f;
    private static final float TREE_LEFT = 0.030f;
    private static final float TREE_RIGHT = 0.690f;
    /**
     * A single tree spans SINGLE_LEFT to TREE_RIGHT; a pair shares TREE_LEFT to TREE_RIGHT, split
     * at PAIR_SPLIT with a 4-texel gutter on each side of the split.
     */
    private static final float SINGLE_LEFT = 0.20f;
    private static final float PAIR_SPLIT = 0.360f;
    private static final float PANEL_LEFT = 0.712f;
    private static final float PANEL_RIGHT = 0.972f;

    /**
     * Node measures are in texels; SPRITE is the square each halo and orb sprite is drawn in,
     * centred on the node and twice NODE_SIZE wide, so glows can spill past the node.
     */
    private static final int NODE_SIZE = 26;
    private static final int NODE_RADIUS = NODE_SIZE / 2;
    private static final int SPRITE = 52;
    /**
     * Height in texels of the ornament bands at the zone's top and bottom; the grid, the seal clip
     * and the panel are all inset by it.
     */
    private static final int BAND_ROWS = 7;
    /**
     * Caps on node spacing in texels: pitchFor never returns more, so a tree with few columns
     * stays compact instead of stretching across its span.
     */
    private static final int MAX_PITCH_X = 44;
    private static final int MAX_PAIR_PITCH_X = 38;
    private static final int MAX_PITCH_Y = 46;

    // Shared palette.
    private static final int[] PAPER = SkillTreeArt.PAPER;
    /**
     * Colours in this class are {r, g, b} arrays, turned into ARGB with an alpha by
     * SkillTreeArt.argb or SkillTreeArt.dot at the point of drawing.
     */
    private static final int[] INK = SkillTreeArt.INK;
    private static final int[] SILVER = SkillTreeArt.SILVER;
    private static final int[] DIM = SkillTreeArt.DIM;
    private static final int[] ACCENT = SkillTreeArt.ACCENT;
    /** The showcase slate's green ink. */
    private static final int GREEN_INK = 0xFF06381A;

    // Motion timings, in seconds.
    private static final float CURTAIN = 0.35f;
    /**
     * During the arrival the header shows after HEADER_AT seconds, and the nodes begin dealing at
     * NODES_AT plus each node's own stagger.
     */
    private static final float HEADER_AT = 0.12f;
    private static final float NODES_AT = 0.30f;
    /**
     * Each node's deal delay is COL_STAGGER per column plus ROW_STAGGER per row; for example,
     * column 2 on row 3 waits 0.07 + 0.066 = 0.136 s after the deal starts.
     */
    private static final float COL_STAGGER = 0.035f;
    private static final float ROW_STAGGER = 0.022f;
    /**
     * Each arrival stage (ring stamp, halo, orb) lasts one POP_STEP, so a node is complete 0.09 s
     * after it first appears.
     */
    private static final float POP_STEP = 0.045f;
    /**
     * A hold must run this long before tickHold fires its action.
     */
    private static final float HOLD_SECONDS = 0.80f;
    private static final float BURST_SECONDS = 0.42f;
    /**
     * Description auto-scroll pauses DESC_FIRST before the first step, DESC_LINE between steps and
     * DESC_END at the bottom before jumping back to the top.
     */
    private static final float DESC_FIRST = 2.8f;
    private static final float DESC_LINE = 2.1f;
    private static final float DESC_END = 2.8f;
    /**
     * Length of the virtual clock and progress line used while no clip is ready.
     */
    private static final float CLIP_SECONDS = 6.0f;
    /**
     * Time the curtain takes to close on leave; tick waits an extra 0.10 s before switching
     * screens.
     */
    private static final float LEAVE_SECONDS = 0.28f;
    private static final float NOTICE_SECONDS = 2.6f;

    /**
     * Seconds per seal animation frame and per one-texel scroll of the band tiles.
     */
    private static final float SEAL_STEP = 0.6f;
    private static final float BAND_STEP = 0.09f;

    /**
     * GLFW key codes for Enter, keypad Enter and Space: the keys that start and keep a keyboard
     * hold.
     */
    private static final int KEY_ENTER = 257;
    private static final int KEY_PAD_ENTER = 335;
    private static final int KEY_SPACE = 32;

    /**
     * Owns the texture cache that every paint method fills, plus the ground, curtain and footer
     * drawing; it is closed in removed().
     */
    private final MenuFrame frame = new MenuFrame("skill_tree", 0.36f, 0.52f);
    private final MenuSounds.Hover hover = new MenuSounds.Hover();
    /**
     * Base for now(): every animation time in this class is in seconds since the screen was
     * constructed.
     */
    private final long opened = System.nanoTime();
    /** Page marks ignore clicks this soon after the screen opens. */
    private static final float PAGE_SETTLE_S = 0.4f;

    /**
     * Screen to return to after the leave, and the parent handed to the stat sheet; may be null.
     */
    private final @Nullable Screen parent;
    /**
     * Non-null only for preview screens, and it makes init build a PreviewPlayer for that race.
     */
    private final @Nullable String previewRace;

    /**
     * ARRIVE lasts until the ground is still or 1.3 s pass; only IDLE takes mouse input; LEAVE
     * closes the curtain before tick switches screens.
     */
    private enum Phase { ARRIVE, IDLE, LEAVE }

    /**
     * phaseAt is when the current phase began; dealAt restarts the node stagger on a tab change;
     * leaveFrom is the curtain cover at the moment leave began.
     */
    private Phase phase = Phase.ARRIVE;
    private float phaseAt;
    private float dealAt;
    private float leaveFrom;

    /** Unlock keys currently held down: Enter, keypad Enter or Space. */
    private final Set<Integer> heldKeys = new HashSet<>();
    /** {@code key} is the node's key, pointer records whether the mouse is holding it. */
    private record Hold(String key, float start, boolean pointer, String action) {}

    /**
     * At most one hold runs at a time; null when none.
     */
    private @Nullable Hold hold;
    /** When a refused node started to shake. */
    private float shakeAt = -10f;

    /**
     * Loaded on the first init; while it or player is null, only the error text is drawn and only
     * Esc works.
     */
    private @Nullable SkillTreeCatalog catalog;
    private @Nullable Player player;
    /**
     * Open tab index per race id.
     */
    private final Map<String, Integer> tabs = new HashMap<>();
    /**
     * Selected node key per "race:tab" slot, so coming back to a tab restores what was selected
     * there.
     */
    private final Map<String, String> selected = new HashMap<>();
    private @Nullable View view;
    /**
     * The layout key: metrics key, "|", then the selection slot. An empty value forces the next
     * layout to rebuild the view.
     */
    private String viewKey = "";
    /**
     * Current metrics and screen size in texels (cols by rows), updated by layout at the start of
     * every frame.
     */
    private @Nullable MenuMetrics metrics;
    private int cols;
    private int rows;
    private @Nullable Panel panel;
    private String notice = "";
    private float noticeAt = -10f;
    /**
     * Node key plus metrics key of the description held in descLines; a change re-wraps the text
     * and resets scrolling.
     */
    private String descKey = "";
    private List<String> descLines = List.of();
    /** Index in the description text where the appended facts begin. */
    private int factsFrom = Integer.MAX_VALUE;
    /**
     * descLine is the first visible description line, descNext when auto-scroll next steps, and
     * descManualUntil when a wheel scroll stops pausing it.
     */
    private int descLine;
    private float descNext;
    private float descManualUntil;
    /**
     * The open showcase player; showcase() replaces it when the selected skill's clip path
     * changes, and removed() closes it.
     */
    private @Nullable GuiVideoPlayer clip;
    /** Unlock bursts still animating. */
    private record Burst(int x, int y, boolean diamond, int[] colour, float start) {}
    /**
     * Bursts older than BURST_SECONDS are pruned in drawBursts.
     */
    private final List<Burst> bursts = new ArrayList<>();

    /**
     * With no preview race, init picks a LivePlayer, unless there is no client player, in which
     * case it falls back to a shinigami sample.
     */
    public BleachSkillTreeScreen(@Nullable Screen parent) { this(parent, null); }

    private BleachSkillTreeScreen(@Nullable Screen parent, @Nullable String previewRace) {
        super(Component.translatable("bleachcraft.skill_tree.title"));
        this.parent = parent;
        this.previewRace = previewRace;
    }

    /**
     * Opens the chart with a client-only sample player of one race, starting on
     * the given tab. The sample keeps its unlocks locally and sends nothing.
     */
    public static BleachSkillTreeScreen preview(Screen parent, String race, @Nullable String tab) {
        // previewTab is set after construction but before init reads it, so init opens on that tab
        // when the race has one with that id.
        BleachSkillTreeScreen screen = new BleachSkillTreeScreen(parent, race);
        screen.previewTab = tab;
        return screen;
    }

    /** The tab to open on in preview; {@code null} opens on Kido. */
    private @Nullable String previewTab;

    @Override
    protected void init() {
        // Catalog, player and tab choices are built only on the first init; later calls keep them,
        // so tab and selection state survive, and only viewKey is cleared.
        CharacterSelectType.invalidateAdvances();
        if (catalog == null) catalog = SkillTreeCatalog.get();
        if (catalog != null && player == null) {
            // A preview race or a missing client player gives a local sample; a preview without a
            // race given samples shinigami.
            player = previewRace != null || minecraft.player == null
                    ? new PreviewPlayer(catalog, previewRace != null ? previewRace : "shinigami")
                    : new LivePlayer();
            for (SkillTreeCatalog.Race race : catalog.races.values()) {
                // Open on the preview tab when the race has it, otherwise on Kido.
                int wanted = -1;
                int kido = -1;
                List<SkillTreeCatalog.Tab> tabList = race.tabs();
                for (int i = 0; i < tabList.size(); i++) {
                    // If no tab matches the preview id and none is "kido", Math.max(0, -1) opens
                    // tab 0.
                    if (tabList.get(i).id().equals(previewTab)) wanted = i;
                    if (tabList.get(i).id().equals("kido")) kido = i;
                }
                tabs.put(race.id(), wanted >= 0 ? wanted : Math.max(0, kido));
            }
        }
        // Clearing viewKey makes the next frame's layout rebuild the view and restart the deal.
        viewKey = "";
    }

    @Override
    public void removed() {
        // Closes the video player before the frame's textures, so nothing here keeps the clip open
        // after the screen goes.
        if (clip != null) { clip.close(); clip = null; }
        frame.close();
        super.removed();
    }

    @Override
    public boolean isPauseScreen() { return false; }
    @Override
    public boolean shouldCloseOnEsc() { return false; }
    @Override
    public void onClose() { leave(); }

    private float now() { return (System.nanoTime() - opened) / 1_000_000_000f; }

    private void setPhase(Phase next) { phase = next; phaseAt = now(); }

    @Override
    public void tick() {
        // Switches screens only once the curtain has had LEAVE_SECONDS plus 0.10 s to close, or at
        // once when the ground is still and the curtain jumps to closed.
        if (phase == Phase.LEAVE && (MenuGround.still() || now() - phaseAt >= LEAVE_SECONDS + 0.10f)) {
            minecraft.gui.setScreen(parent);
            return;
        }
        // A key release lost to a focus change must not leave a hold running.
        if (!minecraft.isWindowActive()) { heldKeys.clear(); cancelHold(); }
    }

    // Model

    private SkillTreeCatalog.@Nullable Race race() {
        // Null when the catalog or player is missing, or when the player's race id has no entry in
        // the catalog.
        return catalog == null || player == null ? null : catalog.races.get(player.race());
    }

    private List<SkillTreeCatalog.Tab> raceTabs() {
        SkillTreeCatalog.Race race = race();
        return race == null ? List.of() : race.tabs();
    }

    private int tabIndex() { return player == null ? 0 : tabs.getOrDefault(player.race(), 0); }

    private SkillTreeCatalog.@Nullable Tab currentTab() {
        List<SkillTreeCatalog.Tab> list = raceTabs();
        // floorMod keeps any stored index in range; for example, index 5 with 3 tabs shows tab 2,
        // and index -1 shows the last tab.
        return list.isEmpty() ? null : list.get(Math.floorMod(tabIndex(), list.size()));
    }

    private String selectionSlot() {
        SkillTreeCatalog.Tab tab = currentTab();
        // The key for per-tab state, such as "quincy:kido"; missing parts become empty strings,
        // giving ":" at worst.
        return (player == null ? "" : player.race()) + ":" + (tab == null ? "" : tab.id());
    }

    private @Nullable Node selectedNode() {
        if (view == null) return null;
        // The stored key may come from another layout; null is returned when no node in the
        // current view has it.
        String key = selected.get(selectionSlot());
        for (Node node : view.nodes) if (node.key().equals(key)) return node;
        return null;
    }

    private boolean castableHere(SkillTreeCatalog.Skill skill) {
        // Castable needs the skill not marked future, marked castable, and either no castableFor
        // list or one that names the player's race. It reads player, so it must not run before
        // init sets it.
        return !skill.future() && skill.castable()
                && (skill.castableFor() == null || skill.castableFor().contains(player.race()));
    }

    /** Names of the races that may cast the skill. */
    private String castersOf(SkillTreeCatalog.Skill skill) {
        // Joins race labels with " or "; an id missing from the catalog is shown raw, and an empty
        // string comes back when castableFor is null.
        List<String> names = new ArrayList<>();
        if (skill.castableFor() != null) for (String id : skill.castableFor()) {
            SkillTreeCatalog.Race race = catalog.races.get(id);
            names.add(race == null ? id : race.label());
        }
        return String.join(" or ", names);
    }

    private int statOf(SkillTreeCatalog.Tree tree) { return player.stat(tree.stat()); }
    private String statName(SkillTreeCatalog.Tree tree) { return catalog.statNames.getOrDefault(tree.stat(), tree.stat()); }

    /** locked / available / unlocked / base / choosable / chosen. */
    private String statusOf(Node node) {
        // A path node is "base" until its base skill exists and is unlocked. After that, an
        // unlocked path is "chosen" when it is the selected path and "choosable" otherwise. A
        // locked path, like a locked plain skill, falls to the stat check: for example, stat 26
        // against req 20 gives "available", and against req 30 gives "locked".
        SkillTreeCatalog.Tree tree = node.tree;
        SkillTreeCatalog.Skill skill = node.skill;
        if (skill.pathOf() != null) {
            SkillTreeCatalog.Skill base = tree.skill(skill.pathOf());
            if (base == null || !player.unlocked(tree, base)) return "base";
            if (player.unlocked(tree, skill))
                return skill.id().equals(player.selectedPath(tree, base.id())) ? "chosen" : "choosable";
        } else if (player.unlocked(tree, skill)) return "unlocked";
        return statOf(tree) >= skill.req() ? "available" : "locked";
    }

    /** The look a node has for a given status; "ready" is the glow itself. */
    private static String lookOf(String status) {
        // Maps the six statuses to the three looks the orb and halo sprites are painted in.
        return switch (status) {
            case "unlocked", "chosen", "choosable" -> "lit";
            case "available" -> "ready";
            default -> "dark"; // locked and base read the same: not yet.
        };
    }

    private int slotOf(Node node) {
        // Path and passive nodes never hold a battle slot. The result is a 0-based index into
        // slots(), so a skill in Move3 gives 2, shown to the player as slot 3.
        if (node.skill.pathOf() != null || node.skill.passive()) return -1;
        List<String> slots = player.slots();
        for (int index = 0; index < slots.size(); index++) {
            if (node.skill.id().equals(slots.get(index))) return index;
        }
        return -1;
    }

    private boolean inSpecial(Node node) {
        // Only path trees can fill the special slot, so plain trees never show the S badge.
        return node.tree.paths() && node.skill.id().equals(player.special());
    }

    /** What holding Enter on this node would do, or null if nothing. */
    private @Nullable String holdAction(Node node) {
        // "default" applies only to an unlocked base in a path tree that currently has a path
        // chosen; holding it returns the base to its default shot. Chosen, locked and base nodes
        // get null.
        String status = statusOf(node);
        if (status.equals("available")) return "unlock";
        if (status.equals("choosable")) return "take";
        if (status.equals("unlocked") && node.tree.paths()
                && player.selectedPath(node.tree, node.skill.id()) != null) return "default";
        return null;
    }

    /**
     * Converts real pixels to whole texels, for example 640 real pixels at t1 = 2 gives 320. It
     * needs metrics set, so it only runs after layout has started.
     */
    private int texels(float real) { return Math.round(real / metrics.t1()); }

    // Layout

    private void layout(MenuMetrics m) {
        // metrics, cols, rows and panel are refreshed every frame, even when the view itself is
        // reused.
        metrics = m;
        cols = (int) Math.ceil(m.width() / (float) m.t1());
        rows = (int) Math.ceil(m.height() / (float) m.t1());
        panel = panelGeometry(m);
        String key = m.key() + "|" + selectionSlot();
        if (key.equals(viewKey)) return;
        // A tab change deals the nodes in again; a resize of the same tab
        // re-lays them silently.
        boolean sameTab = viewKey.endsWith("|" + selectionSlot());
        viewKey = key;
        buildView(m);
        if (!sameTab) dealAt = now();
    }

    private void rebuild() {
        // Forces the next layout to rebuild; dealAt is set here too, so the new tab deals in from
        // the moment it was chosen.
        viewKey = "";
        dealAt = now();
    }

    /** Rows with gated-off skills removed; empty skill rows are dropped. */
    private List<SkillTreeCatalog.Row> rowsOf(SkillTreeCatalog.Tree tree) {
        // In path trees a row survives whenever its base passes the gate, even with every path
        // gated off; in plain trees a row is dropped when none of its skills pass.
        List<SkillTreeCatalog.Row> out = new ArrayList<>();
        for (SkillTreeCatalog.Row row : tree.rows()) {
            if (tree.paths()) {
                SkillTreeCatalog.Skill base = tree.skill(row.base());
                if (base == null || !player.gateOpen(tree, base)) continue;
                List<String> paths = new ArrayList<>();
                for (String id : row.paths()) {
                    SkillTreeCatalog.Skill path = tree.skill(id);
                    if (path != null && player.gateOpen(tree, path)) paths.add(id);
                }
                // Gated rows are rebuilt as new Rows, so the catalog's own rows are left as they
                // were.
                out.add(new SkillTreeCatalog.Row(List.of(), row.base(), paths));
            } else {
                List<String> ids = new ArrayList<>();
                for (String id : row.ids()) {
                    SkillTreeCatalog.Skill skill = tree.skill(id);
                    if (skill != null && player.gateOpen(tree, skill)) ids.add(id);
                }
                if (!ids.isEmpty()) out.add(new SkillTreeCatalog.Row(ids, null, List.of()));
            }
        }
        return out;
    }

    /** A node on the grid: its column index, fractional for the stagger. */
    private record Cell(String id, float col, boolean path) {}

    private void buildView(MenuMetrics m) {
        View v = new View();
        SkillTreeCatalog.Tab tab = currentTab();
        // Tree ids the catalog does not know are skipped, so a tab can end up with one tree or
        // none.
        if (tab != null) for (String id : tab.trees()) {
            SkillTreeCatalog.Tree tree = catalog.trees.get(id);
            if (tree != null) v.trees.add(tree);
        }
        v.zoneTop = texels(ZONE_TOP * m.height());
        v.zoneBottom = texels(ZONE_BOTTOM * m.height());
        // The grid is inset from the bands by 16 texels above, leaving room for the tree labels,
        // and by 15 below.
        int gridTop = v.zoneTop + BAND_ROWS + 16;
        int gridBottom = v.zoneBottom - BAND_ROWS - 15;
        // Only as many trees as spans get nodes: one tree alone, or the first two when there are
        // more.
        boolean pair = v.trees.size() > 1;
        // The halves are in texels. For example, width 1280 with t1 = 2 gives a left half from 19
        // to 226 and a right half from 234 to 442.
        int[][] spans = pair
                ? new int[][] { { texels(TREE_LEFT * m.width()), texels(PAIR_SPLIT * m.width()) - 4 },
                        { texels(PAIR_SPLIT * m.width()) + 4, texels(TREE_RIGHT * m.width()) } }
                : new int[][] { { texels(SINGLE_LEFT * m.width()), texels(TREE_RIGHT * m.width()) } };

        for (int half = 0; half < v.trees.size() && half < spans.length; half++) {
            SkillTreeCatalog.Tree tree = v.trees.get(half);
            int left = spans[half][0];
            int right = spans[half][1];
            List<SkillTreeCatalog.Row> rowList = rowsOf(tree);

            // Stagger alternate rows when there is room; otherwise align the columns.
            List<List<Cell>> cells = cellsFor(tree, rowList, true);
            int maxPitch = pair ? MAX_PAIR_PITCH_X : MAX_PITCH_X;
            // Staggering adds half a column to odd rows, widening the grid; if that forces the
            // pitch below 32 texels, the columns are aligned instead.
            if (pitchFor(cells, left, right, maxPitch) < 32) {
                cells = cellsFor(tree, rowList, false);
            }
            // Pitch is in whole texels.
            float widest = widestOf(cells);
            // The pitch never drops below 28 texels, even if the grid then overruns its span.
            int pitchX = Math.max(28, pitchFor(cells, left, right, maxPitch));
            // The row pitch fills the grid height up to MAX_PITCH_Y; for example, a grid 200
            // texels tall with 5 rows gives (200 - 26) / 4 = 43. A single row gets 0.
            int pitchY = rowList.size() > 1
                    ? Math.min(MAX_PITCH_Y, (gridBottom - gridTop - NODE_SIZE) / (rowList.size() - 1)) : 0;
            int blockH = (rowList.size() - 1) * pitchY;
            // Centres the block of rows vertically between gridTop and gridBottom.
            int top = Math.round((gridTop + gridBottom) / 2f - blockH / 2f);
            float blockW = widest * pitchX;
            // Centred for a single tree; in a pair each tree hugs its outer edge.
            int x0 = !pair
                    ? Math.round((left + right) / 2f - blockW / 2f)
                    : half == 0 ? left + NODE_RADIUS + 2
                        : Math.round(right - NODE_RADIUS - 2 - blockW);

            for (int r = 0; r < cells.size(); r++) {
                List<Node> inRow = new ArrayList<>();
                for (Cell cell : cells.get(r)) {
                    SkillTreeCatalog.Skill skill = tree.skill(cell.id());
                    if (skill == null) continue;
                    Node node = new Node();
                    node.tree = tree;
                    node.skill = skill;
                    node.half = half;
                    node.row = r;
                    // Fractional columns round to whole texels; for example, x0 = 100, column 1.5
                    // and pitch 40 put the node centre at 160.
                    node.cx = Math.round(x0 + cell.col() * pitchX);
                    node.cy = top + r * pitchY;
                    node.diamond = skill.passive();
                    node.path = cell.path();
                    node.deal = COL_STAGGER * cell.col() + ROW_STAGGER * r;
                    // The caption must not cross the next row: where rows are
                    // too close, the chip is left out.
                    node.captionRoom = r == cells.size() - 1
                            || !tree.paths() && pitchY - NODE_SIZE >= 14;
                    inRow.add(node);
                    v.nodes.add(node);
                }
                // Links join neighbours within a row only. A link is dashed only between two
                // paths, so the base-to-first-path link stays solid.
                for (int i = 1; i < inRow.size(); i++) {
                    v.links.add(new Link(inRow.get(i - 1), inRow.get(i), inRow.get(i).path && inRow.get(i - 1).path));
                }
                List<Node> paths = new ArrayList<>();
                for (Node node : inRow) if (node.path) paths.add(node);
                // Each row with paths gets one tray, sized by the row pitch; a one-row tree has
                // pitch 0, so 36 is used instead.
                if (!paths.isEmpty()) v.trays.add(new Tray(paths, pitchY > 0 ? pitchY : 36));
            }

            Half h = new Half();
            h.tree = tree;
            v.halves.add(h);
        }

        // The view must be assigned before placeTreeLabels, which reads view.halves.
        view = v;
        placeTreeLabels(m);
        // Keep the remembered selection of this tab; otherwise pick the first
        // node ready to unlock, else the first node.
        String current = selected.get(selectionSlot());
        boolean present = false;
        for (Node node : v.nodes) if (node.key().equals(current)) present = true;
        if (!present) {
            Node pick = null;
            for (Node node : v.nodes) {
                // Nodes are in row-major order, so this picks the first ready node reading across
                // and down.
                if (lookOf(statusOf(node)).equals("ready")) { pick = node; break; }
            }
            if (pick == null && !v.nodes.isEmpty()) pick = v.nodes.get(0);
            if (pick != null) selected.put(selectionSlot(), pick.key());
        }
    }

    /**
     * Alternate rows shift half a column when staggered; path rows put the base
     * first and its paths after a gap.
     */
    private static List<List<Cell>> cellsFor(SkillTreeCatalog.Tree tree,
            List<SkillTreeCatalog.Row> rowList, boolean staggered) {
        List<List<Cell>> out = new ArrayList<>();
        for (int index = 0; index < rowList.size(); index++) {
            SkillTreeCatalog.Row row = rowList.get(index);
            List<Cell> cells = new ArrayList<>();
            if (tree.paths()) {
                // The base sits in column 0 and the paths start at 1.3, one column apart; three
                // paths sit at 1.3, 2.3 and 3.3, leaving a wider gap after the base.
                cells.add(new Cell(row.base(), 0, false));
                for (int p = 0; p < row.paths().size(); p++) {
                    cells.add(new Cell(row.paths().get(p), 1.3f + p, true));
                }
            } else {
                float stagger = staggered && index % 2 == 1 ? 0.5f : 0f;
                for (int c = 0; c < row.ids().size(); c++) {
                    cells.add(new Cell(row.ids().get(c), c + stagger, false));
                }
            }
            out.add(cells);
        }
        return out;
    }

    private static float widestOf(List<List<Cell>> cells) {
        // The result is the column of the widest row's last node, centre to centre, and never less
        // than 1, so pitchFor never divides by zero.
        float widest = 1f;
        for (List<Cell> row : cells) {
            if (!row.isEmpty()) widest = Math.max(widest, row.get(row.size() - 1).col());
        }
        return widest;
    }

    /** The whole-texel pitch the grid can afford across the half, capped. */
    private static int pitchFor(List<List<Cell>> cells, int left, int right, int max) {
        // Span minus one node and 4 texels of margin, divided by the widest column; for example,
        // (200 - 26 - 4) / 3.3 = 51.5, floored to 51 and capped to 44.
        return Math.min(max, (int) Math.floor((right - left - NODE_SIZE - 4) / widestOf(cells)));
    }

    private void placeTreeLabels(MenuMetrics m) {
        // Label positions are stored in real pixels (texels times t1), unlike node positions,
        // because text is drawn at real-pixel positions.
        int t1 = m.t1();
        // Labels sit at the outer edge of each half; the right tree's label is
        // right-aligned.
        boolean pair = view.halves.size() > 1;
        for (int index = 0; index < view.halves.size(); index++) {
            Half half = view.halves.get(index);
            int w = MenuType.width(font, half.tree.label(), m.t2(), 2);
            int y = (view.zoneTop + BAND_ROWS + 5) * t1;
            // The right tree's label ends 6 texels inside TREE_RIGHT; the left label starts 8
            // texels in from its edge fraction.
            int x = index == 1 ? texels(TREE_RIGHT * m.width()) * t1 - w - 6 * t1
                    : texels((pair ? TREE_LEFT : 0.049999997f) * m.width()) * t1 + 8 * t1;
            half.labelX = x;
            half.labelW = w;
            half.labelY = y;
        }
    }

    // The reading panel.

    private Panel panelGeometry(MenuMetrics m) {
        // Every field of the panel is in texels; its vertical stack runs kicker, title, rule,
        // video, cast line, description, and the requires box pinned to the bottom.
        int t1 = m.t1();
        int left = texels(PANEL_LEFT * m.width());
        int right = texels(PANEL_RIGHT * m.width());
        int top = texels(ZONE_TOP * m.height()) + BAND_ROWS + 4;
        int bottom = texels(ZONE_BOTTOM * m.height()) - BAND_ROWS - 4;
        int width = right - left;
        // Text heights in texels for the t2 and t3 type sizes, rounded up so lines never overlap.
        int small = (int) Math.ceil(16f * m.t2() / t1);
        int legal = (int) Math.ceil(16f * m.t3() / t1);

        int kickerY = top + 4;
        int titleY = kickerY + legal + 2;
        int titleRule = titleY + small + 3;
        // head, bar, stateY and reqH are offsets inside the requires box, measured from reqY.
        int head = 4;
        int bar = head + small + 2;
        int stateY = bar + 5;
        int reqH = stateY + small + 3;
        int reqY = bottom - reqH;

        // Height of one description line in texels, matching the line height of 16 × t2 × 1.25
        // real pixels used when drawing.
        float lineT = 16f * m.t2() * 1.25f / t1;
        // The video shrinks when it would leave fewer than three description lines.
        int castH = legal + 1;
        int fixed = 9 + castH + 3 + 4;
        // The video is at most 138 texels wide and 12 narrower than the panel, at 16:9; 138 wide
        // gives round(77.625) = 78 tall.
        int videoW = Math.min(width - 12, 138);
        int videoH = Math.round(videoW * 9 / 16f);
        int room = reqY - titleRule - fixed - videoH;
        int want = (int) Math.ceil(3 * lineT);
        // If fewer than three description lines would fit, the video loses the shortfall from its
        // height, down to 40; for example, want 30 and room 20 turn 78 into 68 tall and round(68 ×
        // 16 / 9) = 121 wide.
        if (room < want) {
            videoH = Math.max(40, videoH - (want - room));
            videoW = Math.round(videoH * 16 / 9f);
        }
        int vx = left + Math.round((width - videoW) / 2f);
        int vy = titleRule + 5;
        int castY = vy + videoH + 4;
        int descTop = castY + castH + 3;
        // The requires box spans the panel's full width; the description starts 2 texels in, is 8
        // narrower, and ends 4 texels above the requires box.
        return new Panel(left, right, top, bottom, width, kickerY, titleY, titleRule,
                vx, vy, videoW, videoH, castY, left, reqY, width, reqH, bar, stateY,
                left + 2, descTop, width - 8, reqY - 4 - descTop);
    }

    // Model types

    private static final class Node {
        /**
         * One placed skill: cx and cy are its centre in texels, half is its tree's index in the
         * view, deal is its arrival delay, and diamond marks a passive.
         */
        SkillTreeCatalog.Tree tree;
        SkillTreeCatalog.Skill skill;
        int half;
        int row;
        int cx;
        int cy;
        boolean diamond;
        boolean path;
        float deal;
        boolean captionRoom;

        /**
         * "treeId.skillId" is the key for selection, holds and the icon lookup.
         */
        String key() { return tree.id() + "." + skill.id(); }
    }

    /**
     * or marks a link between two paths, which drawLinks dashes.
     */
    private record Link(Node a, Node b, boolean or) {}
    private record Tray(List<Node> paths, int pitchY) {}
    private record PageSpot(SkillTreeCatalog.Page page, int index, int x, int y) {}
    private record TabSpot(SkillTreeCatalog.Tab tab, int index, int x, int y) {}

    /**
     * One per shown tree; the label coordinates are in real pixels, set by placeTreeLabels.
     */
    private static final class Half {
        SkillTreeCatalog.Tree tree;
        int labelX;
        int labelW;
        int labelY;
    }

    private static final class View {
        final List<SkillTreeCatalog.Tree> trees = new ArrayList<>();
        final List<Node> nodes = new ArrayList<>();
        final List<Link> links = new ArrayList<>();
        final List<Tray> trays = new ArrayList<>();
        final List<Half> halves = new ArrayList<>();
        int zoneTop;
        int zoneBottom;
    }

    /** Everything layout places: the same numbers bake the art and the text. */
    private record Panel(
            int left, int right, int top, int bottom, int width,
            int kickerY, int titleY, int titleRule,
            int vx, int vy, int vw, int vh,
            int castY,
            int reqX, int reqY, int reqW, int reqH, int reqBar, int reqStateY,
            int descX, int descY, int descW, int descH) {}

    /** Live or sample: the whole screen asks through this. */
    private interface Player {
        String race();
        int stat(String stat);
        boolean unlocked(SkillTreeCatalog.Tree tree, SkillTreeCatalog.@Nullable Skill skill);

        /** Whether the skill is shown for this player at all. */
        boolean gateOpen(SkillTreeCatalog.Tree tree, SkillTreeCatalog.Skill skill);

        /** The chosen path for a base, or null while the default shot is in force. */
        @Nullable String selectedPath(SkillTreeCatalog.Tree tree, String baseId);
        List<String> slots();
        String special();
        boolean canSpecial(SkillTreeCatalog.Tree tree, SkillTreeCatalog.Skill skill);
        void unlock(SkillTreeCatalog.Tree tree, SkillTreeCatalog.Skill skill);
        void takePath(SkillTreeCatalog.Tree tree, SkillTreeCatalog.Skill path);
        void defaultShot(SkillTreeCatalog.Tree tree, SkillTreeCatalog.Skill base);
        /**
         * The slot arguments of assign and clearSlot are 1-based, as callers pass index + 1, while
         * the list from slots() is 0-based.
         */
        void assign(SkillTreeCatalog.Skill skill, int slot);
        void clearSlot(int slot);
        void assignSpecial(SkillTreeCatalog.Skill skill);
    }

    /** Crest scale: full at 360 rows or more, down to 0.72 on short screens. */
    private float crestScale() {
        // For example, 300 rows gives 300 / 360 ≈ 0.83.
        return Math.max(0.72f, Math.min(1f, rows / 360f));
    }

    private int hereIndex() {
        // Index of the "skills" page, the one this screen is; 0 when the catalog lists none.
        for (int index = 0; index < catalog.pages.size(); index++) {
            if (catalog.pages.get(index).id().equals("skills")) return index;
        }
        return 0;
    }

    /** Page marks spread out either side of this page, leaving room for the crest. */
    private List<PageSpot> pages(MenuMetrics m) {
        // Offset 0 sits at the centre; offsets ±1 sit one gap out; each further step adds one
        // pitch. For example, with cx 320, gap 60 and pitch 30, offset -2 lands at 320 - 90 = 230.
        int cx = Math.round(cols / 2f);
        int y = texels(PAGES_Y * m.height());
        int pitch = Math.max(24, texels(PAGES_PITCH * m.width()));
        // The gap is at least the crest's scaled half-width of 44 plus 16 texels, so the first
        // marks clear the crest.
        int gap = Math.max(texels(PAGES_GAP * m.width()), Math.round(44f * crestScale()) + 16);
        int here = hereIndex();
        List<PageSpot> out = new ArrayList<>();
        for (int index = 0; index < catalog.pages.size(); index++) {
            int offset = index - here;
            int x = offset == 0 ? cx : cx + Integer.signum(offset) * (gap + (Math.abs(offset) - 1) * pitch);
            out.add(new PageSpot(catalog.pages.get(index), index, x, y));
        }
        return out;
    }

    private List<TabSpot> tabSpots(MenuMetrics m) {
        int left = texels(TABS_LEFT * m.width());
        int pitch = texels(TABS_PITCH * m.width());
        int y = texels(TABS_Y * m.height());
        List<SkillTreeCatalog.Tab> list = raceTabs();
        List<TabSpot> out = new ArrayList<>();
        for (int index = 0; index < list.size(); index++) {
            // Tab centres start 14 texels right of TABS_LEFT and step by the pitch.
            out.add(new TabSpot(list.get(index), index, left + 14 + index * pitch, y));
        }
        return out;
    }

    // Input

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Without a catalog or player only Esc does anything, and every key is consumed.
        if (catalog == null || player == null) {
            if (event.isEscape()) leave();
            return true;
        }
        // While leaving, every key is swallowed so nothing changes under the closing curtain.
        if (phase == Phase.LEAVE) return true;
        // Esc always leaves.
        if (event.isEscape()) { leave(); return true; }
        switch (event.key()) {
            case KEY_ENTER, KEY_PAD_ENTER, KEY_SPACE -> {
                // Track every held unlock key, so the hold only breaks once
                // the last of them is released.
                boolean fresh = heldKeys.add(event.key());
                // Auto-repeat presses find the key already in heldKeys, so add returns false and
                // the hold is not restarted.
                if (fresh && hold == null) startHold(false);
            }
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> move(0, -1);
            case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> move(0, 1);
            case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT -> move(-1, 0);
            case GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT -> move(1, 0);
            // The GLFW number key codes are consecutive, so 1 to 5 become slot indexes 0 to 4.
            case GLFW.GLFW_KEY_1, GLFW.GLFW_KEY_2, GLFW.GLFW_KEY_3, GLFW.GLFW_KEY_4, GLFW.GLFW_KEY_5 ->
                assign(event.key() - GLFW.GLFW_KEY_1);
            case GLFW.GLFW_KEY_6 -> assignSpecial();
            case GLFW.GLFW_KEY_DELETE, GLFW.GLFW_KEY_BACKSPACE -> clearSlot();
            // Q and E step the tab, wrapping through floorMod in chooseTab.
            case GLFW.GLFW_KEY_Q -> chooseTab(tabIndex() - 1);
            case GLFW.GLFW_KEY_E -> chooseTab(tabIndex() + 1);
            case GLFW.GLFW_KEY_Z -> choosePage(-1);
            case GLFW.GLFW_KEY_C -> choosePage(+1);
            default -> { return super.keyPressed(event); }
        }
        return true;
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // Keys other than the three hold keys go to the default handling.
        if (event.key() != KEY_ENTER && event.key() != KEY_PAD_ENTER && event.key() != KEY_SPACE) {
            return super.keyReleased(event);
        }
        heldKeys.remove(event.key());
        // Only the last unlock key up breaks a keyboard hold.
        if (heldKeys.isEmpty() && hold != null && !hold.pointer()) cancelHold();
        return true;
    }

    /**
     * Converts GUI coordinates to real pixels and then to texels. Nodes are tested first (a circle
     * of radius 16), then tabs, then page marks (12-texel squares); the current page's mark never
     * hits.
     */
    private @Nullable Object hitTest(double guiX, double guiY) {
        if (metrics == null || view == null || catalog == null) return null;
        float x = metrics.real(guiX) / metrics.t1();
        float y = metrics.real(guiY) / metrics.t1();
        for (Node node : view.nodes) {
            if (Math.hypot(x - node.cx, y - node.cy) <= NODE_RADIUS + 3) return node;
        }
        for (TabSpot tab : tabSpots(metrics)) {
            if (Math.abs(x - tab.x) <= 12 && Math.abs(y - tab.y) <= 12) return tab;
        }
        for (PageSpot page : pages(metrics)) {
            if (!page.page.id().equals("skills") && Math.abs(x - page.x) <= 12 && Math.abs(y - page.y) <= 12) return page;
        }
        return null;
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        // Mouse movement only selects or breaks holds in IDLE.
        if (phase != Phase.IDLE) return;
        Object hit = hitTest(mouseX, mouseY);
        // Sliding off the node being held breaks the hold.
        if (hold != null && hold.pointer() && !(hit instanceof Node node && node.key().equals(hold.key()))) cancelHold();
        // While a hold runs, hovering does not move the selection.
        if (hit instanceof Node node && hold == null) select(node.key());
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double dragX, double dragY) {
        // A drag is treated as a move, so dragging off the held node breaks the hold.
        mouseMoved(click.x(), click.y());
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
        // Only the left button acts, and only in IDLE.
        if (phase != Phase.IDLE || click.button() != 0) return false;
        Object hit = hitTest(click.x(), click.y());
        if (hit instanceof Node node) {
            select(node.key());
            // The click selects first, so the hold starts on the clicked node; a node with no
            // action shakes or does nothing.
            startHold(true);
            return true;
        }
        if (hit instanceof TabSpot tab) {
            chooseTab(tab.index);
            return true;
        } else if (hit instanceof PageSpot page) {
            // A double click or a click within PAGE_SETTLE_S of opening is swallowed without
            // changing page.
            if (doubleClick || now() < PAGE_SETTLE_S) return true;
            choosePage(page.index - hereIndex());
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        // Releasing any button ends a pointer hold; keyboard holds are left alone.
        if (hold != null && hold.pointer()) cancelHold();
        return super.mouseReleased(click);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only scrolls that land inside the description box are consumed.
        if (panel == null || metrics == null || scrollY == 0) return false;
        float x = metrics.real(mouseX) / metrics.t1();
        float y = metrics.real(mouseY) / metrics.t1();
        if (x < panel.descX || x > panel.descX + panel.descW || y < panel.descY || y > panel.descY + panel.descH) return false;
        int visible = visibleLines();
        // Clamps to the last full page; for example, 10 lines with 4 visible allows descLine from
        // 0 to 6. Scrolling up moves back one line.
        descLine = Math.max(0, Math.min(Math.max(0, descLines.size() - visible), descLine + (scrollY > 0 ? -1 : 1)));
        // Holds off auto-scroll for 6 s after a manual scroll.
        descManualUntil = now() + 6f;
        return true;
    }

    // Actions

    private void select(String key) {
        // Reselecting the current node keeps any hold; a new selection drops it.
        if (key.equals(selected.get(selectionSlot()))) return;
        selected.put(selectionSlot(), key);
        hold = null;
    }

    /** Directional selection: nearest node in the given direction, never a wrap. */
    private void move(int dx, int dy) {
        Node from = selectedNode();
        if (from == null || view == null) return;
        Node best = null;
        float bestScore = Float.MAX_VALUE;
        // Only nodes strictly ahead in the chosen direction count, so the selection never wraps.
        for (Node node : view.nodes) {
            if (node == from) continue;
            int ox = node.cx - from.cx;
            int oy = node.cy - from.cy;
            int along = dx != 0 ? ox * dx : oy * dy;
            int across = dx != 0 ? Math.abs(oy) : Math.abs(ox);
            if (along <= 0) continue;
            // Sideways moves weigh row changes more heavily, keeping the selection on its row.
            float score = along + across * (dx != 0 ? 3f : 1.4f);
            if (score < bestScore) { bestScore = score; best = node; }
        }
        if (best != null) select(best.key());
    }

    private void chooseTab(int index) {
        List<SkillTreeCatalog.Tab> list = raceTabs();
        if (list.isEmpty()) return;
        // Choosing the open tab again does nothing, so it does not replay the deal.
        int next = Math.floorMod(index, list.size());
        if (next == tabIndex()) return;
        tabs.put(player.race(), next);
        hold = null;
        // Drops the hold and forces a rebuild; the selection for the new tab comes back from the
        // per-slot map.
        rebuild();
    }

    private void choosePage(int offset) {
        int index = hereIndex() + offset;
        // Pages do not wrap: an offset past either end is ignored without a sound.
        if (index < 0 || index >= catalog.pages.size()) return;
        String id = catalog.pages.get(index).id();
        if (player instanceof PreviewPlayer) {
            // The sample has no server to open other pages.
            flash(label(catalog.pages.get(index)) + " opens here in game.");
            return;
        }
        MenuSounds.press();
        // Page ids not listed here only play the press sound; "stats" replaces this screen
        // directly, passing on its parent.
        switch (id) {
            case "inventory" -> ClientPacketDistributor.sendToServer(new BleachInventoryOpenRequestPayload(true));
            case "character" -> HumanoidCustomizationClient.requestOpenFromInventory(false);
            case "weapon" -> HumanoidCustomizationClient.requestOpenFromInventory(true);
            case "stats" -> minecraft.gui.setScreen(new BleachStatSheetScreen(parent));
            default -> {}
        }
    }

    private String label(SkillTreeCatalog.Page page) {
        // Quincy players see a page's Quincy label when the catalog gives one.
        return "quincy".equals(player.race()) && page.labelQuincy() != null ? page.labelQuincy() : page.label();
    }

    /** Starts a hold on the selected node; its action fires once the hold completes. */
    private void startHold(boolean pointer) {
        // A second hold cannot start while one runs, whether it came from the keyboard or the
        // mouse.
        Node node = selectedNode();
        if (node == null || hold != null) return;
        String action = holdAction(node);
        if (action == null) {
            // A refused node says what would unlock it, and shakes.
            String status = statusOf(node);
            // Unlocked and chosen nodes with no action are refused silently; only locked and base
            // nodes shake and show what they need.
            if (status.equals("locked") || status.equals("base")) {
                shakeAt = now();
                flash(messageFor(node, status));
            }
            return;
        }
        hold = new Hold(node.key(), now(), pointer, action);
    }

    private void cancelHold() {
        hold = null;
    }

    private void tickHold() {
        // Runs every frame from extractRenderState and fires only once the hold has lasted
        // HOLD_SECONDS; hold is cleared before acting, so the action runs exactly once.
        if (hold == null || now() - hold.start() < HOLD_SECONDS) return;
        Hold done = hold;
        hold = null;
        Node node = null;
        // The held node is found again by key in the current view; if it is gone, the hold ends
        // with no action.
        for (Node candidate : view.nodes) {
            if (candidate.key().equals(done.key())) node = candidate;
        }
        if (node == null) return;
        // Anything other than "take" or "default" is treated as "unlock".
        switch (done.action()) {
            case "take" -> player.takePath(node.tree, node.skill);
            case "default" -> player.defaultShot(node.tree, node.skill);
            default -> player.unlock(node.tree, node.skill);
        }
        // The burst and sound follow the request at once; the screen does not wait for a result.
        bursts.add(new Burst(node.cx, node.cy, node.diamond, SkillTreeArt.lighten(node.tree.tint(), 0.5f), now()));
        MenuSounds.press();
    }

    /** Assigns the selected skill to a battle slot, or says why it cannot go there. */
    private void assign(int slot) {
        Node node = selectedNode();
        if (node == null) return;
        SkillTreeCatalog.Skill skill = node.skill;
        String refusal = null;
        // Refusals are checked in order: passive, path, not assignable (naming the special slot
        // for specials), then not yet unlocked. The first to apply is flashed.
        if (skill.passive()) refusal = skill.name() + " is passive: it needs no slot.";
        else if (skill.pathOf() != null) refusal = "A path goes with its Cero: put the Cero in a slot.";
        else if (!skill.assignable()) refusal = skill.special() ? skill.name() + " uses your special slot."
                : skill.name() + " cannot go in a battle slot.";
        else if (!statusOf(node).equals("unlocked")) refusal = "Unlock " + skill.name() + " first.";
        if (refusal != null) {
            flash(refusal);
            return;
        }
        // The Player takes a 1-based slot.
        player.assign(skill, slot + 1);
        MenuSounds.press();
    }

    private void assignSpecial() {
        Node node = selectedNode();
        if (node == null) return;
        // Which skills may go in the special slot is left to the Player, which differs between
        // live and sample.
        if (!player.canSpecial(node.tree, node.skill)) {
            flash(node.skill.name() + " cannot go in the special slot.");
            return;
        }
        player.assignSpecial(node.skill);
        MenuSounds.press();
    }

    private void clearSlot() {
        Node node = selectedNode();
        // Only a node currently in a battle slot clears anything; otherwise the key is ignored.
        int slot = node == null ? -1 : slotOf(node);
        if (slot >= 0) {
            player.clearSlot(slot + 1);
            MenuSounds.hover();
        }
    }

    private void leave() {
        // Only the first request starts the leave; the curtain closes from where it stands.
        if (phase == Phase.LEAVE) return;
        MenuSounds.press();
        // curtain() is read before the phase changes, so a leave started mid-arrival closes from
        // the cover already showing.
        leaveFrom = curtain(now());
        setPhase(Phase.LEAVE);
    }

    private void flash(String text) {
        notice = text;
        noticeAt = now();
    }

    // Copy

    private String nameOf(SkillTreeCatalog.Tree tree, @Nullable String id) {
        // An id that is not in the tree is shown as the raw id.
        SkillTreeCatalog.Skill skill = id == null ? null : tree.skill(id);
        return skill == null ? String.valueOf(id) : skill.name();
    }

    /** The cast line as segments; "b" marks the bright ones. */
    private List<String[]> castLine(Node node) {
        SkillTreeCatalog.Skill skill = node.skill;
        List<String[]> out = new ArrayList<>();
        int slot = slotOf(node);
        if (skill.passive()) {
            out.add(new String[] { "Passive: always on once unlocked", "" });
        } else if (!castableHere(skill)) {
            // Says who can cast it, where the skill names its casters.
            out.add(new String[] { skill.castableFor() != null
                    ? "Only a " + castersOf(skill) + " can cast it" : "Cannot be cast in game yet", "" });
        } else if (skill.pathOf() != null) {
            out.add(new String[] { "Fires from ", "" });
            out.add(new String[] { nameOf(node.tree, skill.pathOf()), "b" });
            out.add(new String[] { "'s slot", "" });
        } else if (inSpecial(node)) {
            out.add(new String[] { "Special slot: key ", "" });
            out.add(new String[] { catalog.specialKey, "b" });
            out.add(new String[] { " in combat mode", "" });
        } else if (!skill.assignable()) {
            out.add(new String[] { skill.special() ? "Special slot: key " + catalog.specialKey
                    + " in combat mode" : "Cannot go in a battle slot", "" });
        } else if (slot >= 0) {
            out.add(new String[] { "Battle slot ", "" });
            out.add(new String[] { String.valueOf(slot + 1), "b" });
            out.add(new String[] { ": key ", "" });
            // The slot's key label comes from the catalog's hotbar keys, falling back to the slot
            // number.
            out.add(new String[] { slot < catalog.hotbarKeys.size() ? catalog.hotbarKeys.get(slot) : String.valueOf(slot + 1), "b" });
            out.add(new String[] { " in combat mode", "" });
        } else {
            out.add(new String[] { "Cast from a battle slot in combat mode", "" });
        }
        return out;
    }

    /** Shed the least important words first, then end with "...". */
    private List<String[]> fitted(List<String[]> line, int room, int texel) {
        List<String[]> out = new ArrayList<>(line);
        // If the line already fits, it is returned as a copy.
        if (widthOf(out, texel) <= room) return out;
        // "in combat mode" goes before the hotkeys do.
        String[] last = out.getLast();
        if (last[0].endsWith(" in combat mode")) {
            String shorter = last[0].substring(0, last[0].length() - " in combat mode".length());
            if (shorter.isEmpty()) out.removeLast(); else out.set(out.size() - 1, new String[] { shorter, last[1] });
            if (widthOf(out, texel) <= room) return out;
        }
        // Then characters come off the last segment one at a time (segments of one character are
        // removed whole) until the text plus "..." fits; for example, "Battle slot 3: key R" can
        // end as "Battle slot 3: k...".
        while (!out.isEmpty() && widthOf(out, texel) + MenuType.width(font, "...", texel, 1) > room) {
            String[] tail = out.getLast();
            if (tail[0].length() <= 1) out.removeLast();
            else out.set(out.size() - 1, new String[] { tail[0].substring(0, tail[0].length() - 1).stripTrailing(), tail[1] });
        }
        out.add(new String[] { "...", "" });
        return out;
    }

    private String fit(String text, int texel, float tracking, float room) {
        // Shortens one char at a time, trimming trailing spaces, until head + "..." fits; an empty
        // string comes back when not even one character fits.
        if (MenuType.width(font, text, texel, tracking) <= room) return text;
        int dots = MenuType.width(font, "...", texel, tracking);
        for (int length = text.length() - 1; length > 0; length--) {
            String head = text.substring(0, length).stripTrailing();
            if (MenuType.width(font, head, texel, tracking) + dots <= room) return head + "...";
        }
        return "";
    }

    private int widthOf(List<String[]> line, int texel) {
        int width = 0;
        for (String[] segment : line) width += MenuType.width(font, segment[0], texel, 1);
        return width;
    }

    private String messageFor(Node node, String status) {
        SkillTreeCatalog.Skill skill = node.skill;
        SkillTreeCatalog.Tree tree = node.tree;
        int slot = slotOf(node);
        // The locked case names the stat and the requirement, then what raises it, such as "Needs
        // Kido 20. Raise X in Stats.", where X comes from statSources or falls back to the stat's
        // name.
        return switch (status) {
            case "unlocked" -> {
                if (skill.passive()) yield skill.name() + " is always on.";
                String path = tree.paths() ? player.selectedPath(tree, skill.id()) : null;
                // For unlocked skills the message checks in order: a chosen path, not castable
                // here, in the special slot, not assignable, slotted, unslotted.
                yield path != null ? skill.name() + " fires as " + nameOf(tree, path) + "."
                        : !castableHere(skill) ? skill.castableFor() != null
                            ? "Only a " + castersOf(skill) + " can cast " + skill.name() + "."
                            : skill.name() + " cannot be cast yet."
                        : inSpecial(node) ? skill.name() + " is in your special slot."
                        : !skill.assignable() ? skill.special()
                            ? skill.name() + " goes in your special slot: press 6."
                            : skill.name() + " cannot go in a battle slot."
                        : slot >= 0 ? skill.name() + " is in battle slot " + (slot + 1) + "."
                        : "Put it in a battle slot with 1-5.";
            }
            case "available" -> "Hold Enter to unlock " + skill.name() + ".";
            case "chosen" -> nameOf(tree, skill.pathOf()) + " fires as " + skill.name() + ".";
            case "choosable" -> "Hold Enter to take this path.";
            case "base" -> "Unlock " + nameOf(tree, skill.pathOf()) + " to choose a path.";
            default -> "Needs " + statName(tree) + " " + skill.req() + ". Raise "
                    + catalog.statSources.getOrDefault(tree.stat(), statName(tree)) + " in Stats.";
        };
    }

    // Description

    private void measureDescription(Node node, MenuMetrics m) {
        String key = node.key() + "|" + m.key();
        // Wrapping is cached per node and metrics, so scroll state survives across frames until
        // either changes.
        if (key.equals(descKey)) return;
        descKey = key;
        SkillTreeCatalog.Skill skill = node.skill;
        String desc = skill.desc();
        if (skill.pathOf() != null) {
            String prefix = nameOf(node.tree, skill.pathOf()) + " path.";
            // A path's description may start with "<base name> path."; that prefix is dropped,
            // ignoring case, since the kicker already says it.
            if (desc.regionMatches(true, 0, prefix, 0, prefix.length())) desc = desc.substring(prefix.length()).trim();
        }
        // Tag facts are appended only when the description has not already said them.
        String said = skill.desc().toLowerCase(Locale.ROOT);
        StringBuilder facts = new StringBuilder();
        for (SkillTreeCatalog.Tag tag : skill.tags()) {
            if (tag.label().equals("Path")) continue;
            if (!said.contains(tag.value().toLowerCase(Locale.ROOT))) {
                // Facts join as "Label value" separated by ". "; for example, tags Range 12 and
                // Cost 5 add " Range 12. Cost 5.".
                facts.append(facts.isEmpty() ? "" : ". ").append(tag.label()).append(' ').append(tag.value());
            }
        }
        String text = facts.isEmpty() ? desc : desc + " " + facts + ".";
        // factsFrom points just past the joining space, where the dimmer facts begin; MAX_VALUE
        // means the whole text is bright.
        factsFrom = facts.isEmpty() ? Integer.MAX_VALUE : desc.length() + 1;
        // Wraps to the description width in real pixels.
        descLines = CharacterSelectType.wrap(font, text, m.t2(), m.t2(), panel.descW * m.t1());
        descLine = 0;
        descNext = now() + DESC_FIRST;
        descManualUntil = 0f;
    }

    private int visibleLines() {
        if (panel == null || metrics == null) return 1;
        float lineH = 16f * metrics.t2() * 1.25f;
        // For example, descH 40 texels at t1 = 2 with t2 = 1 gives 80 / 20 = 4 lines, and never
        // fewer than 1.
        return Math.max(1, (int) Math.floor(panel.descH * metrics.t1() / lineH));
    }

    private void tickDescription() {
        int visible = visibleLines();
        // Nothing scrolls when the text fits, while a manual scroll is being honoured, or before
        // the next step is due.
        if (descLines.size() <= visible || now() < descManualUntil || now() < descNext) return;
        // At the last page it jumps back to the top and waits DESC_FIRST again.
        if (descLine >= descLines.size() - visible) {
            descLine = 0;
            descNext = now() + DESC_FIRST;
        } else {
            descLine++;
            // Landing on the last page waits DESC_END instead of DESC_LINE.
            descNext = now() + (descLine >= descLines.size() - visible ? DESC_END : DESC_LINE);
        }
    }

    // Rendering

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // The ground is drawn in extractRenderState.
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        MenuMetrics m = MenuMetrics.of(minecraft);
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            // Scaling by 1 / guiScale lets every draw below work in real pixels.
            pose.scale(1f / m.guiScale(), 1f / m.guiScale());
            graphics.nextStratum();
            frame.ground.draw(graphics, m);

            if (catalog == null || player == null) {
                MenuType.drawCentred(graphics, font, "The skill tree could not be read.",
                        m.width() / 2f, m.height() / 2f, m.t2(), 1, 0xFFEEF1F5);
                return;
            }

            // Layout runs every frame, so metrics and the panel follow resizes, while the view
            // itself is rebuilt only when its key changes.
            layout(m);
            Node node = selectedNode();
            // The hover sound tracks the tab and the selected node, changing when either does.
            hover.track(selectionSlot() + ":" + (node == null ? "" : node.key()));

            float t = now();
            boolean still = MenuGround.still();
            // The arrival ends when the ground is still or after 1.3 s, whichever comes first.
            if (phase == Phase.ARRIVE && (still || t - phaseAt > 1.3f)) setPhase(Phase.IDLE);

            // Drawing comes before the hold and scroll updates, and the curtain is drawn last so
            // it covers everything.
            drawScreen(graphics, m, t, still);
            tickHold();
            tickDescription();
            frame.drawCurtain(graphics, m, curtain(t));
        } finally {
            // The finally pops the pose even when the error branch returns early.
            pose.popMatrix();
        }
    }

    /** Curtain cover for the arrival and the leave, from 0 (open) to 1 (closed). */
    private float curtain(float t) {
        // In the still mode the curtain is simply open, or fully shut while leaving.
        if (MenuGround.still()) return phase == Phase.LEAVE ? 1f : 0f;
        return switch (phase) {
            case ARRIVE -> 1f - MenuPaint.easeOut(MenuPaint.clamp01(t / CURTAIN));
            // For example, leaving from a cover of 0.4, halfway through LEAVE_SECONDS gives 0.4 +
            // 0.6 × 0.5 = 0.7.
            case LEAVE -> leaveFrom + (1f - leaveFrom) * MenuPaint.clamp01((t - phaseAt) / LEAVE_SECONDS);
            case IDLE -> 0f;
        };
    }

    private void drawScreen(GuiGraphicsExtractor graphics, MenuMetrics m, float t, boolean still) {
        int t1 = m.t1();
        // Plots in texels onto the screen.
        SkillTreeArt.Plot screen = (x, y, w, h, argb) -> graphics.fill(x * t1, y * t1, (x + w) * t1, (y + h) * t1, argb);
        View v = view;
        if (v != null && !v.trees.isEmpty()) {
            drawWash(graphics, m, v);
            // The seal frame and the band scroll advance in whole steps of time; the still mode
            // pins both to step 0.
            drawSeals(graphics, m, v, still ? 0 : (int) Math.floor(t / SEAL_STEP));
            drawBands(graphics, m, v, still ? 0 : (int) Math.floor(t / BAND_STEP));

            // The zone art is one cached surface per view and chosen paths.
            MenuTextures.Tex zone = frame.textures.get("zone", viewKey + "|" + pathsKey(v), () -> paintZone(v));
            MenuTextures.draw(graphics, zone, 0, 0, t1, -1);
            drawLinks(screen, v, t, still);
            drawNodes(graphics, screen, m, v, t, still);
            drawSelection(screen, t, still);
            drawBursts(screen, t);
            drawPanel(graphics, screen, m, t, still);
        }
        // The header goes over the chart, once the arrival reaches it.
        if (phase != Phase.ARRIVE || still || t > HEADER_AT) {
            MenuTextures.Tex header = frame.textures.get("header", m.key() + "|" + player.race() + "|" + tabIndex(),
                    () -> paintHeader(m));
            MenuTextures.draw(graphics, header, 0, 0, t1, -1);
            drawHeaderText(graphics, m);
        }
        // Text is drawn after all the texture layers so it sits on top.
        if (v != null) {
            drawTreeLabels(graphics, m, v);
            drawCaption(graphics, screen, m);
            drawPanelText(graphics, m, t, still);
        }
        drawFooter(graphics, m, t);
    }

    private String pathsKey(View v) {
        StringBuilder key = new StringBuilder();
        // One digit per path in tray order, '1' when chosen; for example "010" means only the
        // second path is taken.
        for (Tray tray : v.trays) for (Node node : tray.paths()) key.append(statusOf(node).equals("chosen") ? '1' : '0');
        return key.toString();
    }

    /** Tinted wash behind the chart, lifted to a flat tone behind the panel. */
    private void drawWash(GuiGraphicsExtractor graphics, MenuMetrics m, View v) {
        int top = v.zoneTop;
        int height = v.zoneBottom - v.zoneTop;
        // Painted once per view into a cols-wide, zone-tall image, then cached under viewKey.
        MenuTextures.Tex wash = frame.textures.get("wash", viewKey, () -> {
            NativeImage image = new NativeImage(cols, Math.max(1, height), true);
            int[] tintA = v.trees.get(0).tint();
            int[] tintB = v.trees.size() > 1 ? v.trees.get(1).tint() : tintA;
            boolean pair = v.trees.size() > 1;
            // The panel's footprint gets a flat, denser ink.
            int panelL = texels(PANEL_LEFT * m.width()) - 3;
            int panelR = texels(PANEL_RIGHT * m.width()) + 3;
            for (int y = 0; y < height; y++) {
                float vy = (float) y / height;
                // body rises from 0.55 at the zone's top and bottom to 1.0 at its middle.
                float body = 0.55f + 0.45f * (float) Math.sin(Math.PI * vy);
                for (int x = 0; x < cols; x++) {
                    float u = (float) x / cols;
                    float ink = 0.42f + 0.12f * body;
                    // Inside the panel's footprint, clear of the bands, the ink is flat at 0.74 so
                    // the text reads evenly.
                    if (x >= panelL && x < panelR && y > BAND_ROWS + 1 && y < height - BAND_ROWS - 1) ink = 0.74f;
                    int[] tint;
                    float washAmount;
                    if (pair) {
                        // In a pair the second tree's tint takes over through a dithered blend
                        // between 0.28 and 0.44 of the width, near the split.
                        float b = SkillTreeArt.smooth(0.28000003f, 0.44f, u);
                        tint = b > SkillTreeArt.threshold(x, y) ? tintB : tintA;
                        washAmount = 0.30f * body * (1f - SkillTreeArt.smooth(0.60f, 0.72f, u) * 0.75f);
                    } else {
                        tint = tintA;
                        washAmount = 0.30f * body * (1f - SkillTreeArt.smooth(0.05f, 0.70f, u) * 0.85f);
                    }
                    // Both layers are dithered to stepped levels.
                    float ia = SkillTreeArt.level(ink, 6, x + 3, y + 1);
                    float ta = SkillTreeArt.level(washAmount, 5, x, y);
                    // The tint is laid over the ink; for example, ta 0.2 over ia 0.5 gives alpha
                    // 0.2 + 0.5 × 0.8 = 0.6, and the colour is the same weighted mix divided by
                    // that alpha.
                    float out = ta + ia * (1f - ta);
                    if (out <= 0f) continue;
                    int red = Math.round((tint[0] * ta + INK[0] * ia * (1f - ta)) / out);
                    int green = Math.round((tint[1] * ta + INK[1] * ia * (1f - ta)) / out);
                    int blue = Math.round((tint[2] * ta + INK[2] * ia * (1f - ta)) / out);
                    image.setPixel(x, y, MenuPaint.argb(Math.round(out * 255f), red, green, blue));
                }
            }
            return image;
        });
        MenuTextures.draw(graphics, wash, 0, top * m.t1(), m.t1(), -1);
    }

    /** Which seal a tree shows. */
    private String sealKind(SkillTreeCatalog.Tree tree) {
        // Cero trees show the vizard seal for vizards and the arrancar seal for everyone else.
        if (tree.sigil().equals("cero")) return "vizard".equals(player.race()) ? "vizard" : "arrancar";
        if (tree.sigil().equals("hollow")) return "arrancar";
        return tree.sigil();
    }

    /** The band ornament set a tree uses. */
    private String bandSet(SkillTreeCatalog.Tree tree) {
        // Cero trees use the mask glyphs for vizards and the espada glyphs otherwise.
        if (tree.glyphs().equals("cero")) return "vizard".equals(player.race()) ? "mask" : "espada";
        return tree.glyphs();
    }

    /** The animated seal behind each tree, clipped to the zone between the bands. */
    private void drawSeals(GuiGraphicsExtractor graphics, MenuMetrics m, View v, int step) {
        int t1 = m.t1();
        int clipTop = v.zoneTop + BAND_ROWS;
        int clipBottom = v.zoneBottom - BAND_ROWS;
        int mid = Math.round((v.zoneTop + v.zoneBottom) / 2f);
        // Seal centres sit near the outer edges of a pair, or left of centre for a single tree.
        int[] centres = v.trees.size() > 1
                ? new int[] { texels(0.050f * m.width()), texels(0.655f * m.width()) }
                : new int[] { texels(0.155f * m.width()) };
        for (int index = 0; index < v.trees.size() && index < centres.length; index++) {
            SkillTreeCatalog.Tree tree = v.trees.get(index);
            String kind = sealKind(tree);
            SkillTreeSheets.Seal seal = SkillTreeSheets.seal(catalog, kind);
            if (seal == null) continue;
            int size = seal.size();
            // floorMod wraps the step into the seal's frame count; each frame is cached
            // separately.
            int frameIndex = Math.floorMod(step, seal.frames());
            int[] colour = SkillTreeArt.lighten(tree.tint(), 0.15f);
            MenuTextures.Tex tex = frame.textures.get("seal_" + index,
                    kind + "|" + tree.id() + "|" + frameIndex,
                    () -> SkillTreeSheets.paintSeal(seal, frameIndex, colour));
            if (tex == null) continue;
            int x0 = centres[index] - size / 2;
            int y0 = mid - size / 2;
            // Clip by the texture's own uv rather than squashing it.
            int u = Math.max(0, -x0);
            int vTop = Math.max(0, clipTop - y0);
            int right = Math.min(size, cols - x0);
            int bottom = Math.min(size, clipBottom - y0);
            if (right <= u || bottom <= vTop) continue;
            MenuTextures.drawRegion(graphics, tex, (x0 + u) * t1, (y0 + vTop) * t1, t1,
                    u, vTop, right - u, bottom - vTop, -1);
        }
    }

    /** Top and bottom ornament bands, tiled per tree and scrolling in opposite directions. */
    private void drawBands(GuiGraphicsExtractor graphics, MenuMetrics m, View v, int shift) {
        int t1 = m.t1();
        int split = v.trees.size() > 1 ? texels(PAIR_SPLIT * m.width()) : cols;
        // Each entry is {row, seed, shift}: the top band uses seed 1 and scrolls one way, the
        // bottom uses seed 2 and scrolls the other.
        int[][] bands = { { v.zoneTop, 1, shift }, { v.zoneBottom - BAND_ROWS, 2, -shift } };
        for (int[] band : bands) {
            for (int index = 0; index < v.trees.size() && index < 2; index++) {
                SkillTreeCatalog.Tree tree = v.trees.get(index);
                String set = bandSet(tree);
                int seed = band[1];
                MenuTextures.Tex strip = frame.textures.get("band_" + set + "_" + seed,
                        "", () -> SkillTreeSheets.band(set, seed));
                if (strip == null) continue;
                // In a pair the first tree's bands fill up to the split and the second's fill from
                // it; a single tree fills all columns.
                int from = index == 0 ? 0 : split;
                int to = index == 0 ? split : cols;
                int tint = SkillTreeArt.argb(SkillTreeArt.lighten(tree.tint(), 0.20f), 1f);
                // Tiled by the texture's own uv.
                int period = strip.width();
                for (int x = from; x < to;) {
                    // Each pass draws to the end of the texture or of the span; for example,
                    // period 32, x 30 and shift 5 start at u 3 and draw at most 29 columns.
                    int u = Math.floorMod(x + band[2], period);
                    int w = Math.min(to - x, period - u);
                    MenuTextures.drawRegion(graphics, strip, x * t1, band[0] * t1, t1, u, 0, w,
                            Math.min(BAND_ROWS, strip.height()), tint);
                    x += w;
                }
            }
        }
    }

    /** Label plates, the divider between a pair of trees, and the path trays. */
    private NativeImage paintZone(View v) {
        // Painted once per view and chosen paths, at full screen size in texels, then cached under
        // that key.
        NativeImage image = new NativeImage(cols, rows, true);
        SkillTreeArt.Plot g = SkillTreeArt.into(image);
        MenuMetrics m = metrics;
        int t1 = m.t1();

        for (int index = 0; index < v.halves.size(); index++) {
            Half half = v.halves.get(index);
            int plateH = 13;
            boolean right = index == 1;
            // Fractional bounds, rounded at the end.
            float bx = (float) half.labelX / t1;
            float bw = (float) half.labelW / t1;
            float by = (float) half.labelY / t1;
            int x0 = Math.round(bx) - 6;
            int x1 = Math.round(bx + bw) + 6;
            int fadeLen = 26;
            // Centres the 13-texel plate on the label's text line.
            int y0 = Math.round(by + 8f * m.t2() / t1 - plateH / 2f);
            for (int y = y0; y < y0 + plateH; y++) {
                // The plate fades away from the label's outer edge: leftward for the right tree,
                // rightward for the left tree.
                int from = right ? x0 - fadeLen : x0 - 2;
                int to = right ? x1 + 2 : x1 + fadeLen;
                for (int x = from; x < to; x++) {
                    float out = right ? MenuPaint.clamp01((x0 - x) / (float) fadeLen)
                            : MenuPaint.clamp01((x - x1) / (float) fadeLen);
                    SkillTreeArt.dot(g, x, y, INK, SkillTreeArt.level(0.80f * (1 - out), 5, x, y));
                }
            }
            // The underline runs from the label's outer edge across the label and its fade,
            // getting fainter along its length.
            int length = x1 - x0 + fadeLen;
            for (int i = 0; i < length; i++) {
                int x = right ? x1 - i : x0 + i;
                // The underline fades out along its length.
                SkillTreeArt.dot(g, x, y0 + plateH, SkillTreeArt.lighten(half.tree.tint(), 0.30f),
                        SkillTreeArt.level(0.9f * (1 - i / (float) length), 4, x, y0));
            }
        }
        // The dashed divider sits at PAIR_SPLIT, the same line the tree spans were split at.
        if (v.halves.size() > 1) {
            int x = texels(PAIR_SPLIT * m.width());
            int top = v.zoneTop + BAND_ROWS + 6;
            int bottom = v.zoneBottom - BAND_ROWS - 6;
            int mid = Math.round((top + bottom) / 2f);
            for (int y = top; y < bottom; y++) {
                if (Math.abs(y - mid) < 6) continue; // the diamond holds the middle
                if ((y - top) % 3 == 2) continue; // dashed
                float fade = 1f - Math.abs(y - mid) / ((bottom - top) / 2f);
                SkillTreeArt.dot(g, x, y, PAPER, SkillTreeArt.level(0.5f * (float) Math.sqrt(Math.max(0f, fade)), 4, x, y));
            }
            // A small diamond, 3 texels in radius, holds the divider's middle.
            for (int i = -3; i <= 3; i++) {
                int w = 3 - Math.abs(i);
                for (int j = -w; j <= w; j++) {
                    boolean edge = Math.abs(j) == w;
                    SkillTreeArt.dot(g, x + j, mid + i, edge ? PAPER : INK, edge ? 0.8f : 0.9f);
                }
            }
        }
        for (Tray tray : v.trays) {
            Node first = tray.paths().get(0);
            Node last = tray.paths().get(tray.paths().size() - 1);
            int x0 = first.cx - NODE_RADIUS - 5;
            int x1 = last.cx + NODE_RADIUS + 5;
            // The tray's height fits the row pitch so it never laps the next row.
            int reach = Math.min(17, tray.pitchY() / 2 - 1);
            int y0 = first.cy - reach;
            int y1 = first.cy + reach;
            boolean taken = false;
            for (Node node : tray.paths()) taken |= statusOf(node).equals("chosen");
            for (int y = y0; y < y1; y++) {
                for (int x = x0; x < x1; x++) SkillTreeArt.dot(g, x, y, INK, SkillTreeArt.level(0.55f, 4, x, y));
            }
            // The tray edge takes the tree's tint once any of its paths is chosen, and stays dim
            // otherwise.
            int[] edge = taken ? SkillTreeArt.lighten(first.tree.tint(), 0.20f) : DIM;
            for (int x = x0; x < x1; x += 2) {
                SkillTreeArt.dot(g, x, y0, edge, 0.7f);
                SkillTreeArt.dot(g, x, y1 - 1, edge, 0.7f);
            }
            int[][] corners = { { x0, y0, 1, 1 }, { x1 - 1, y0, -1, 1 }, { x0, y1 - 1, 1, -1 }, { x1 - 1, y1 - 1, -1, -1 } };
            for (int[] c : corners) for (int i = 0; i < 4; i++) {
                SkillTreeArt.dot(g, c[0] + c[2] * i, c[1], PAPER, 0.85f);
                SkillTreeArt.dot(g, c[0], c[1] + c[3] * i, PAPER, 0.85f);
            }
        }
        return image;
    }

    private NativeImage paintHeader(MenuMetrics m) {
        // Cached under the metrics, race and tab, so switching tabs repaints the notch and the
        // icon colours.
        NativeImage image = new NativeImage(cols, rows, true);
        SkillTreeArt.Plot g = SkillTreeArt.into(image);
        int cx = Math.round(cols / 2f);
        int crestTop = texels(CREST_TOP * m.height());

        // The crest, centred at the top.
        try (NativeImage crest = SkillTreeArt.crest(crestScale(), catalog.icons.get("ui.skills"))) {
            int left = cx - crest.getWidth() / 2;
            for (int y = 0; y < crest.getHeight(); y++) {
                for (int x = 0; x < crest.getWidth(); x++) {
                    MenuPaint.over(image, left + x, crestTop + y, crest.getPixel(x, y));
                }
            }
        }

        // Page icons; this page is the crest itself.
        for (PageSpot page : pages(m)) {
            // The current page's mark is the crest itself, so it gets no icon.
            if (page.page.id().equals("skills")) continue;
            SkillTreeArt.icon(g, catalog.icons.get(page.page.icon()), page.x - 8, page.y - 8, SILVER, 0.8f);
        }
        // A rule under the page marks, broken around the crest and fading toward the edges.
        List<PageSpot> pageSpots = pages(m);
        if (!pageSpots.isEmpty()) {
            int gap = Math.round(44f * crestScale()) + 8;
            int ruleY = pageSpots.get(0).y + 13;
            for (int x = 4; x < cols - 4; x++) {
                // The rule breaks for 44 texels times the crest scale plus 8 on each side of the
                // centre.
                if (Math.abs(x + 0.5f - cx) < gap) continue;
                float u = Math.abs(x - cx) / (cols / 2f);
                SkillTreeArt.dot(g, x, ruleY, PAPER, SkillTreeArt.level(0.5f * (1 - u), 4, x, 1));
            }
        }

        // Tabs: a notch behind the open one.
        int open = tabIndex();
        for (TabSpot tab : tabSpots(m)) {
            boolean isOpen = tab.index == open;
            // Only the open tab gets the notch and the full paper colour.
            if (isOpen) paintNotch(g, tab.x, tab.y);
            SkillTreeArt.icon(g, catalog.icons.get(tab.tab.icon()), tab.x - 8, tab.y - 8,
                    isOpen ? PAPER : SILVER, isOpen ? 1f : 0.7f);
        }
        return image;
    }

    /** The notch behind the open tab, pointing down. */
    private static void paintNotch(SkillTreeArt.Plot g, int x, int y) {
        int top = y - 11;
        int tip = y + 17;
        for (int row = top; row < tip; row++) {
            // The half-width narrows from 13 at the top row to 0 at the tip, giving a downward
            // triangle.
            float hw = 13f * (1f - (row - top) / (float) (tip - top));
            for (int i = (int) Math.floor(x - hw); i < (int) Math.ceil(x + hw); i++) {
                if (Math.abs(i + 0.5f - x) > hw - 1) continue;
                SkillTreeArt.dot(g, i, row, INK, 0.8f);
            }
        }
        SkillTreeArt.line(g, x - 13, top, x - 1, tip, PAPER, 0.95f);
        SkillTreeArt.line(g, x + 12, top, x, tip, PAPER, 0.95f);
        SkillTreeArt.line(g, x - 9, top, x - 1, tip - 5, ACCENT, 1f);
        SkillTreeArt.line(g, x + 8, top, x, tip - 5, ACCENT, 1f);
        SkillTreeArt.dot(g, x - 1, tip + 1, ACCENT, 1f);
        SkillTreeArt.dot(g, x, tip + 1, ACCENT, 1f);
    }

    /**
     * Cached under the metrics key alone by drawPanel, since it depends only on the panel
     * geometry.
     */
    private NativeImage paintPanel(Panel p) {
        NativeImage image = new NativeImage(cols, rows, true);
        SkillTreeArt.Plot g = SkillTreeArt.into(image);

        // Rules at the panel top and under the title, fading to the right.
        for (int y : new int[] { p.top, p.titleRule }) {
            SkillTreeArt.ring(g, p.left + 2, y + 1, 1.5f, PAPER, 0.9f, null, 1f);
            for (int x = p.left + 4; x < p.right; x++) {
                float u = (float) (x - p.left) / p.width;
                SkillTreeArt.dot(g, x, y, PAPER, SkillTreeArt.level(0.75f * (1f - 0.6f * u * u), 4, x, y));
            }
        }
        // The green showcase slate.
        try (NativeImage green = SkillTreeArt.green(p.vw, p.vh)) {
            for (int y = 0; y < p.vh; y++) for (int x = 0; x < p.vw; x++) {
                image.setPixel(p.vx + x, p.vy + y, green.getPixel(x, y));
            }
        }
        // Frame and corner brackets around the slate.
        int frameColour = SkillTreeArt.argb(SILVER, 0.45f);
        g.rect(p.vx - 1, p.vy - 1, p.vw + 2, 1, frameColour);
        g.rect(p.vx - 1, p.vy + p.vh, p.vw + 2, 1, frameColour);
        g.rect(p.vx - 1, p.vy, 1, p.vh, frameColour);
        g.rect(p.vx + p.vw, p.vy, 1, p.vh, frameColour);
        int[][] corners = { { p.vx - 3, p.vy - 3, 1, 1 }, { p.vx + p.vw + 2, p.vy - 3, -1, 1 },
                { p.vx - 3, p.vy + p.vh + 2, 1, -1 }, { p.vx + p.vw + 2, p.vy + p.vh + 2, -1, -1 } };
        for (int[] c : corners) for (int i = 0; i < 6; i++) {
            SkillTreeArt.dot(g, c[0] + c[2] * i, c[1], PAPER, 0.95f);
            SkillTreeArt.dot(g, c[0], c[1] + c[3] * i, PAPER, 0.95f);
        }
        // The requires box: a faint border with corner marks.
        int reqColour = SkillTreeArt.argb(SILVER, 0.35f);
        g.rect(p.reqX, p.reqY, p.reqW, 1, reqColour);
        g.rect(p.reqX, p.reqY + p.reqH - 1, p.reqW, 1, reqColour);
        g.rect(p.reqX, p.reqY + 1, 1, p.reqH - 2, reqColour);
        g.rect(p.reqX + p.reqW - 1, p.reqY + 1, 1, p.reqH - 2, reqColour);
        int[][] reqCorners = { { p.reqX, p.reqY, 1, 1 }, { p.reqX + p.reqW - 1, p.reqY, -1, 1 },
                { p.reqX, p.reqY + p.reqH - 1, 1, -1 }, { p.reqX + p.reqW - 1, p.reqY + p.reqH - 1, -1, -1 } };
        for (int[] c : reqCorners) {
            for (int i = 0; i < 5; i++) {
                SkillTreeArt.dot(g, c[0] + c[2] * i, c[1], PAPER, 0.9f);
                SkillTreeArt.dot(g, c[0], c[1] + c[3] * i, PAPER, 0.9f);
            }
            SkillTreeArt.dot(g, c[0] + c[2] * 2, c[1] + c[3] * 2, PAPER, 0.9f);
        }
        return image;
    }

    /** Arrival stage of a node: 0 hidden, 1 stamp, 2 halo, 3 complete. */
    private int shown(Node node, float t) {
        // In the still mode every node is complete at once.
        if (MenuGround.still()) return 3;
        float base = phase == Phase.ARRIVE ? NODES_AT : 0f;
        // The deal is offset by NODES_AT only during the arrival; for example, with dealAt 0 and
        // deal 0.1, t 0.42 is stage 1 and t 0.47 is stage 2.
        float since = t - dealAt - base - node.deal;
        if (since < 0f) return 0;
        return Math.min(3, 1 + (int) Math.floor(since / POP_STEP));
    }

    private void drawLinks(SkillTreeArt.Plot screen, View v, float t, boolean still) {
        for (Link link : v.links) {
            Node a = link.a();
            Node b = link.b();
            // A link is drawn only once both its ends are complete.
            if (Math.min(shown(a, t), shown(b, t)) < 3) continue;
            boolean aLit = lookOf(statusOf(a)).equals("lit");
            // A link into a path tray is lit by its base alone.
            boolean lit = b.path && !a.path ? aLit : aLit && lookOf(statusOf(b)).equals("lit");
            int x0 = a.cx + NODE_RADIUS + 1;
            // Links into a tray stop at the tray's left edge.
            int x1 = b.path && !a.path ? b.cx - NODE_RADIUS - 5 : b.cx - NODE_RADIUS - 1;
            int[] tint = a.tree.tint();

            // A 1px line above a 1px shade; dashed between paths.
            List<int[]> spans = new ArrayList<>();
            if (link.or()) {
                // Dashed links draw 2 texels and then skip 2, trimmed at the end.
                for (int x = x0; x < x1; x += 4) spans.add(new int[] { x, Math.min(2, x1 - x) });
            } else spans.add(new int[] { x0, x1 - x0 });
            int upper = lit ? SkillTreeArt.argb(SkillTreeArt.lighten(tint, 0.35f), 0.95f) : SkillTreeArt.argb(DIM, 0.75f);
            int lower = lit ? SkillTreeArt.argb(tint, 0.90f) : SkillTreeArt.argb(new int[] { 40, 45, 56 }, 0.75f);
            for (int[] span : spans) {
                if (span[1] <= 0) continue;
                screen.rect(span[0], a.cy - 1, span[1], 1, upper);
                screen.rect(span[0], a.cy, span[1], 1, lower);
            }
            if (!lit) continue;
            // A dithered glow above and below lit links.
            int glow = SkillTreeArt.argb(tint, 0.33333334f);
            for (int[] span : spans) for (int i = span[0]; i < span[0] + span[1]; i++) {
                if (SkillTreeArt.level(0.35f, 3, i, a.cy) > 0f) screen.rect(i, a.cy - 2, 1, 1, glow);
                if (SkillTreeArt.level(0.25f, 3, i, a.cy + 7) > 0f) screen.rect(i, a.cy + 1, 1, 1, glow);
            }
        }
    }

    private void drawNodes(GuiGraphicsExtractor graphics, SkillTreeArt.Plot screen,
            MenuMetrics m, View v, float t, boolean still) {
        int t1 = m.t1();
        // The ready halo pulses in four steps; still holds it fully open.
        float[] pulses = { 0.55f, 0.80f, 1.00f, 0.80f };
        // The pulse changes every 0.18 s, cycling through four steps.
        float pulse = still ? 1f : pulses[(int) Math.floor(t / 0.18f) % pulses.length];
        for (Node node : v.nodes) {
            int stage = shown(node, t);
            if (stage == 0) continue;
            String status = statusOf(node);
            String look = lookOf(status);
            int x = (node.cx - SPRITE / 2) * t1;
            int y = (node.cy - SPRITE / 2) * t1;
            if (stage == 1) { // stamped: a small paper ring
                SkillTreeArt.ring(screen, node.cx, node.cy, NODE_RADIUS - 9, PAPER, 1f, null, 3f);
                continue;
            }
            // A choosable path is lit but gets no halo, so the chosen one stands out.
            if (look.equals("lit") && !status.equals("choosable")) {
                MenuTextures.Tex halo = sprite("halo|" + node.diamond + "|" + rgb(node.tree.tint()),
                        () -> SkillTreeArt.halo(node.diamond, node.tree.tint()));
                MenuTextures.draw(graphics, halo, x, y, t1, -1);
            } else if (look.equals("ready")) {
                int[] colour = SkillTreeArt.lighten(node.tree.tint(), 0.60f);
                MenuTextures.Tex halo = sprite("halo|" + node.diamond + "|" + rgb(colour),
                        () -> SkillTreeArt.halo(node.diamond, colour));
                MenuTextures.draw(graphics, halo, x, y, t1, MenuPaint.white(pulse));
            }
            // At stage 2 only the halo has landed; the orb and badge follow at stage 3.
            if (stage == 2) continue; // the orb lands a step after the halo
            boolean broken = !castableHere(node.skill);
            // The orb cache key holds everything it is painted from, so a status change picks up a
            // different sprite.
            MenuTextures.Tex orb = sprite("orb|" + node.key() + "|" + look + "|" + broken + "|" + node.diamond,
                    () -> SkillTreeArt.orb(node.diamond, look, node.tree.tint(),
                            catalog.icons.get(node.key()), broken));
            MenuTextures.draw(graphics, orb, x, y, t1, -1);
            drawBadge(graphics, m, node, status, broken);
        }
    }

    private static String rgb(int[] c) {
        return c[0] + "," + c[1] + "," + c[2];
    }

    private MenuTextures.Tex sprite(String name, Supplier<NativeImage> paint) {
        // Slot named by hash and length, keyed by the full name.
        return frame.textures.get("sprite_" + Integer.toHexString(name.hashCode()) + "_" + name.length(), name, paint);
    }

    private void drawBadge(GuiGraphicsExtractor graphics, MenuMetrics m, Node node, String status, boolean broken) {
        // Precedence: slot, special slot, check, lock, hourglass.
        int slot = slotOf(node);
        String name = null;
        int[] rim = SILVER;
        if (slot >= 0) { name = String.valueOf(slot + 1); rim = SkillTreeArt.lighten(node.tree.tint(), 0.40f); }
        else if (inSpecial(node)) { name = "S"; rim = SkillTreeArt.lighten(node.tree.tint(), 0.40f); }
        else if (status.equals("chosen")) { name = "check"; rim = SkillTreeArt.lighten(node.tree.tint(), 0.40f); }
        else if (status.equals("locked") || status.equals("base")) name = "lock";
        else if (broken) name = "hourglass";
        if (name == null) return;
        String badgeName = name;
        int[] badgeRim = rim;
        MenuTextures.Tex badge = sprite("badge|" + name + "|" + rgb(rim),
                () -> SkillTreeArt.badge(badgeName, badgeRim));
        // Diamonds put the badge one texel closer to the centre than circles do.
        int offset = node.diamond ? 7 : 8;
        MenuTextures.draw(graphics, badge, (node.cx + offset - 5) * m.t1(),
                (node.cy + offset - 5) * m.t1(), m.t1(), -1);
    }

    private void drawSelection(SkillTreeArt.Plot screen, float t, boolean still) {
        Node node = selectedNode();
        // The selection ring waits until the node has fully arrived.
        if (node == null || shown(node, t) < 3) return;
        int turn = still ? 0 : (int) Math.floor(t / 0.11f);
        int breathe = still ? 0 : (int) Math.floor(t / 0.42f) % 2;
        // A refused node jitters sideways for a moment.
        float shakeT = t - shakeAt;
        int[] jitters = { 2, -2, 1, -1, 0 };
        // The shake lasts 0.24 s, stepping every 0.05 s; for example, 0.12 s in is step 2, a
        // 1-texel offset.
        int jitter = shakeT < 0.24f ? jitters[Math.min(4, (int) Math.floor(shakeT / 0.05f))] : 0;

        int cx = node.cx + jitter;
        int cy = node.cy;
        // Diamonds need a wider ring to clear their corners.
        int r0 = node.diamond ? NODE_RADIUS + 5 : NODE_RADIUS + 3;
        // A dithered glow between the node and the selection ring.
        int glow = SkillTreeArt.argb(PAPER, 0.33333334f);
        // Glow fills the space outside the node's own shape but inside the ring.
        for (int y = -r0 - 1; y < r0 + 1; y++) for (int x = -r0 - 1; x < r0 + 1; x++) {
            if (SkillTreeArt.metric(node.diamond, x + 0.5f, y + 0.5f) <= NODE_RADIUS
                    || Math.hypot(x + 0.5, y + 0.5) >= r0) continue;
            if (SkillTreeArt.level(0.3f, 3, x + cx, y + cy) > 0f) screen.rect(cx + x, cy + y, 1, 1, glow);
        }
        SkillTreeArt.ring(screen, cx, cy, r0, PAPER, 0.95f, null, 1f);
        // Four rotating accent arcs with a dim trailing edge, and four ticks.
        double offset = (turn % 48) * (Math.PI / 24);
        double quarter = Math.PI / 2;
        // In each quarter turn the first π/3 is drawn bright and a thin 0.09 rad sliver after it
        // dim.
        SkillTreeArt.ring(screen, cx, cy, r0 + 3, ACCENT, 1f, angle ->
                phaseOf(angle, offset, quarter) < Math.PI / 3, 1f);
        SkillTreeArt.ring(screen, cx, cy, r0 + 3, SkillTreeArt.lighten(ACCENT, 0.5f), 0.6f, angle -> {
            double p = phaseOf(angle, offset, quarter);
            return p >= Math.PI / 3 && p < Math.PI / 3 + 0.09;
        }, 1f);
        int tick = r0 + 7 + breathe;
        for (int[] dir : new int[][] { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } }) {
            int ux = dir[0];
            int uy = dir[1];
            int tx = cx + ux * tick - (ux > 0 ? 1 : 0);
            int ty = cy + uy * tick - (uy > 0 ? 1 : 0);
            SkillTreeArt.dot(screen, tx, ty, PAPER, 1f);
            SkillTreeArt.dot(screen, tx - uy, ty - ux, PAPER, 0.8f);
            SkillTreeArt.dot(screen, tx + uy, ty + ux, PAPER, 0.8f);
            SkillTreeArt.dot(screen, tx - ux, ty - uy, PAPER, 0.8f);
        }

        // Hold progress fills a band around the node, clockwise from the top.
        if (hold != null && hold.key().equals(node.key())) {
            float p = MenuPaint.clamp01((t - hold.start()) / HOLD_SECONDS);
            // Progress fills in 32 steps; the angle is shifted a quarter turn so it starts from
            // the top.
            double stepped = Math.floor(p * 32f) / 32.0;
            SkillTreeArt.shapeBand(screen, node.diamond, cx, cy, NODE_RADIUS, NODE_RADIUS + 2,
                    SkillTreeArt.lighten(node.tree.tint(), 0.65f), 1f,
                    angle -> (angle + Math.PI / 2 + 2 * Math.PI) % (2 * Math.PI) <= stepped * Math.PI * 2);
        }
    }

    private static double phaseOf(double angle, double offset, double quarter) {
        // A modulo that is never negative, keeping the phase in [0, quarter).
        return ((angle - offset) % quarter + quarter) % quarter;
    }

    private void drawBursts(SkillTreeArt.Plot screen, float t) {
        // Expired bursts are pruned here before drawing.
        bursts.removeIf(burst -> t - burst.start() >= BURST_SECONDS);
        for (Burst burst : bursts) {
            float p = (t - burst.start()) / BURST_SECONDS;
            // The ring grows in steps, not smoothly.
            float step = (float) Math.floor(p * 7) / 7;
            SkillTreeArt.ring(screen, burst.x, burst.y, NODE_RADIUS + 2 + step * 14,
                    burst.colour, 1f - step, null, 2f);
            // A brief bright pad in the node's own shape.
            if (p < 0.20f) for (int y = -17; y < 17; y++) {
                for (int x = -17; x < 17; x++) {
                    if (SkillTreeArt.metric(burst.diamond, x + 0.5f, y + 0.5f) > NODE_RADIUS - 1) continue;
                    float alpha = SkillTreeArt.level(1f - p / 0.20f, 3, x, y);
                    SkillTreeArt.dot(screen, burst.x + x, burst.y + y, PAPER, alpha);
                }
            }
        }
    }

    /** The name chip under the selected node. */
    private void drawCaption(GuiGraphicsExtractor graphics, SkillTreeArt.Plot screen, MenuMetrics m) {
        Node node = selectedNode();
        float t = now();
        // No chip appears where the row has no room for it, or before the node has arrived.
        if (node == null || !node.captionRoom || shown(node, t) < 3) return;
        int t1 = m.t1();
        String name = node.skill.name();
        int w = MenuType.width(font, name, m.t2(), 1);
        int chipW = (int) Math.ceil(w / (float) t1) + 8;
        int chipH = (int) Math.ceil(13f * m.t2() / t1);
        int cy = node.cy + NODE_RADIUS + (node.diamond ? 6 : 4);
        // The chip is clamped 2 texels inside the screen's edges.
        int chipX = Math.max(2, Math.min(cols - chipW - 2, node.cx - Math.round(chipW / 2f)));
        screen.rect(chipX + 1, cy, chipW - 2, chipH, SkillTreeArt.argb(PAPER, 1f));
        int edge = SkillTreeArt.argb(new int[] { 196, 204, 218 }, 1f);
        screen.rect(chipX, cy, 1, chipH, edge);
        screen.rect(chipX + chipW - 1, cy, 1, chipH, edge);
        screen.rect(chipX + 1, cy + chipH, chipW - 2, 1, SkillTreeArt.argb(ACCENT, 1f));
        MenuType.draw(graphics, font, name, (chipX * t1) + (chipW * t1 - w) / 2f,
                Math.round((cy + chipH / 2f) * t1 - 8f * m.t2()), m.t2(), 1, 0xFF0A0C11);
    }

    private void drawPanel(GuiGraphicsExtractor graphics, SkillTreeArt.Plot screen, MenuMetrics m, float t, boolean still) {
        Panel p = panel;
        Node node = selectedNode();
        if (p == null || node == null) return;

        MenuTextures.Tex layer = frame.textures.get("panel", m.key(), () -> paintPanel(p));
        MenuTextures.draw(graphics, layer, 0, 0, m.t1(), -1);

        // The showcase clip, scaled into the slate.
        GuiVideoPlayer showcase = showcase(node);
        // The still mode pauses the clip rather than closing it.
        if (still) showcase.pause(); else showcase.play();
        showcase.draw(graphics, p.vx * m.t1(), p.vy * m.t1(), p.vw * m.t1(), p.vh * m.t1(), GuiVideoPlayer.Fit.FILL);

        // Progress line: the clip's own time when ready, otherwise a virtual clock.
        float length = showcase.ready() && showcase.duration() > 0f ? showcase.duration() : CLIP_SECONDS;
        // Without a ready clip, the line runs on a virtual clock of CLIP_SECONDS, pinned to 2 s in
        // the still mode.
        float clipT = showcase.ready() ? showcase.position() : still ? 2.0f : t % CLIP_SECONDS;
        int barY = p.vy + p.vh - 4;
        int barX0 = p.vx + 4;
        int barX1 = p.vx + p.vw - 4;
        // For example, an 80-texel bar at 3 of 6 seconds fills up to barX0 + 40.
        int filled = barX0 + (int) Math.floor((barX1 - barX0) * clipT / length);
        screen.rect(barX0, barY, filled - barX0, 1, SkillTreeArt.argb(new int[] { 0xE2, 0xFF, 0xEA }, 1f));
        screen.rect(filled, barY, barX1 - filled, 1, SkillTreeArt.argb(new int[] { 0x00, 0x70, 0x2A }, 1f));

        // Scroll rail for a description longer than its box.
        int visible = visibleLines();
        if (descLines.size() > visible) {
            float lineH = 16f * m.t2() * 1.25f;
            int h = Math.round(visible * lineH / m.t1());
            int trackX = p.right - 3;
            screen.rect(trackX, p.descY, 1, h, SkillTreeArt.argb(SILVER, 0.3f));
            // The thumb is at least 3 texels, sized by the share of lines visible and placed by
            // the share scrolled.
            int thumbH = Math.max(3, Math.round(h * visible / (float) descLines.size()));
            int thumbY = p.descY + Math.round((h - thumbH) * descLine / (float) Math.max(1, descLines.size() - visible));
            screen.rect(trackX, thumbY, 1, thumbH, SkillTreeArt.argb(PAPER, 1f));
            screen.rect(trackX + 1, thumbY, 1, thumbH, SkillTreeArt.argb(PAPER, 0.5f));
            SkillTreeArt.ring(screen, trackX + 1, p.descY + h + 2, 1.5f, PAPER, 0.8f, null, 1f);
        }

        // The requirement bar; a path whose base is locked shows an empty bar.
        String status = statusOf(node);
        // For example, stat 15 against req 20 fills 0.75 of the bar; a req of 0 divides by 1
        // instead.
        float have = status.equals("base") ? 0f
                : MenuPaint.clamp01(statOf(node.tree) / (float) Math.max(1, node.skill.req()));
        int barW = p.reqW - 10;
        int bx = p.reqX + 5;
        int by = p.reqY + p.reqBar;
        int on = Math.round(barW * have);
        // A met requirement draws the bar in a lighter tint.
        int[] colour = have >= 1f ? SkillTreeArt.lighten(node.tree.tint(), 0.35f) : node.tree.tint();
        screen.rect(bx, by, on, 1, SkillTreeArt.argb(colour, 1f));
        screen.rect(bx, by + 1, on, 1, SkillTreeArt.argb(SkillTreeArt.darken(colour, 0.25f), 1f));
        screen.rect(bx + on, by, barW - on, 1, SkillTreeArt.argb(new int[] { 34, 38, 48 }, 1f));
        screen.rect(bx + on, by + 1, barW - on, 1, SkillTreeArt.argb(new int[] { 24, 27, 35 }, 1f));
        // End marks on the bar.
        SkillTreeArt.dot(screen, bx + barW, by - 1, PAPER, 0.8f);
        SkillTreeArt.dot(screen, bx + barW, by + 2, PAPER, 0.8f);
    }

    /** Header texts on top of the header art. */
    private void drawHeaderText(GuiGraphicsExtractor graphics, MenuMetrics m) {
        int t1 = m.t1();
        int cx = Math.round(cols / 2f);
        int crestTop = texels(CREST_TOP * m.height());
        String title = getTitle().getString();
        MenuType.drawCentred(graphics, font, title, cx * t1, (crestTop + 5) * t1, m.t2(), 3, 0xFFEEF1F5);

        // Key caps either side of the page marks.
        List<PageSpot> pageSpots = pages(m);
        if (!pageSpots.isEmpty()) {
            PageSpot first = pageSpots.get(0);
            PageSpot last = pageSpots.get(pageSpots.size() - 1);
            String prev = Component.translatable("key.bleachcraft.menu.z").getString();
            String next = Component.translatable("key.bleachcraft.menu.c").getString();
            // The Z and C caps sit 16 texels outside the first and last page marks.
            MenuChrome.keyCap(graphics, font, prev, null,
                    (first.x - 16) * t1 - MenuFrame.capWidth(font, m, prev, null), first.y * t1, m, 0xFF);
            MenuChrome.keyCap(graphics, font, next, null,
                    (last.x + 16) * t1, last.y * t1, m, 0xFF);
        }
        // Key caps around the tabs, then the tab's name and the race below it.
        List<TabSpot> tabList = tabSpots(m);
        int tabsY = texels(TABS_Y * m.height());
        if (!tabList.isEmpty()) {
            TabSpot firstTab = tabList.get(0);
            TabSpot lastTab = tabList.get(tabList.size() - 1);
            float textLeft = (lastTab.x + 16) * t1;
            // The Q and E caps appear only when there is more than one tab to switch to.
            if (tabList.size() > 1) {
                String q = Component.translatable("key.bleachcraft.menu.q").getString();
                String e = Component.translatable("key.bleachcraft.menu.e").getString();
                MenuChrome.keyCap(graphics, font, q, null,
                        (firstTab.x - 16) * t1 - MenuFrame.capWidth(font, m, q, null), tabsY * t1, m, 0xFF);
                // keyCap returns the drawn width, so the tab name starts after the E cap.
                textLeft += (float) MenuChrome.keyCap(graphics, font, e, null,
                        (lastTab.x + 16) * t1, tabsY * t1, m, 0xFF);
            }
            textLeft += (float) (8 * m.t2());
            SkillTreeCatalog.Tab tab = currentTab();
            MenuType.draw(graphics, font, tab == null ? "" : tab.label(),
                    textLeft, tabsY * t1 - 8f * m.t2(),
                    m.t2(), 2, 0xFFEEF1F5);
            SkillTreeCatalog.Race race = race();
            MenuType.draw(graphics, font, race == null ? "" : race.label(),
                    textLeft, tabsY * t1 + 9f * m.t2(),
                    m.t3(), 2, 0xFFB7BEC9);
        }
        // The stats of the shown trees, right-aligned on the tabs' line.
        if (view != null) {
            List<String> stats = new ArrayList<>();
            Set<String> seen = new LinkedHashSet<>();
            for (SkillTreeCatalog.Tree tree : view.trees) seen.add(tree.stat());
            float right = PANEL_RIGHT * m.width();
            List<String> parts = new ArrayList<>(seen);
            // Drawn right to left from the panel's right edge, so the first tree's stat ends up
            // leftmost; each stat appears once, kept in first-seen order.
            for (int index = parts.size() - 1; index >= 0; index--) {
                String stat = parts.get(index);
                String value = String.valueOf(player.stat(stat));
                String name = catalog.statNames.getOrDefault(stat, stat) + " ";
                MenuType.drawRight(graphics, font, value, right, tabsY * t1 - 8f * m.t2(), m.t2(), 1, 0xFFEEF1F5);
                right -= MenuType.width(font, value, m.t2(), 1);
                MenuType.drawRight(graphics, font, name, right, tabsY * t1 - 8f * m.t2(), m.t2(), 1, 0xFFB7BEC9);
                right -= MenuType.width(font, name, m.t2(), 1) + 12 * m.t2();
                stats.add(stat);
            }
        }
    }

    private void drawTreeLabels(GuiGraphicsExtractor graphics, MenuMetrics m, View v) {
        for (Half half : v.halves) {
            MenuType.draw(graphics, font, half.tree.label(), half.labelX, half.labelY, m.t2(), 2, 0xFFEEF1F5);
        }
    }

    /** The authored showcase path, or a default path built from the tree and skill ids. */
    static String showcasePath(SkillTreeCatalog.Tree tree, SkillTreeCatalog.Skill skill) {
        // For example, tree "a" and skill "b" with no authored showcase give "showcase/a/b.mp4".
        return skill.showcase().isEmpty() ? "showcase/" + tree.id() + "/" + skill.id() + ".mp4" : skill.showcase();
    }

    /** The clip for a skill, reopened when the selected skill changes. */
    private GuiVideoPlayer showcase(Node node) {
        Identifier path = Identifier.fromNamespaceAndPath("bleachcraft", showcasePath(node.tree, node.skill));
        // A new player is made only when the path changes; the old one is closed first.
        if (clip == null || !clip.clip().equals(path)) {
            if (clip != null) clip.close();
            clip = new GuiVideoPlayer(path);
        }
        return clip;
    }

    static String clockOf(float seconds) {
        // Whole seconds as m:ss; for example, 75.9 gives "1:15", and negative times show as
        // "0:00".
        int whole = Math.max(0, (int) Math.floor(seconds));
        return whole / 60 + ":" + (whole % 60 < 10 ? "0" : "") + whole % 60;
    }

    private void drawPanelText(GuiGraphicsExtractor graphics, MenuMetrics m, float t, boolean still) {
        Panel p = panel;
        Node node = selectedNode();
        if (p == null || node == null) return;
        int t1 = m.t1();
        SkillTreeCatalog.Tree tree = node.tree;
        SkillTreeCatalog.Skill skill = node.skill;
        String status = statusOf(node);

        // Kicker: tree and number, the path's base, passive, and who can cast it.
        List<String> kicker = new ArrayList<>();
        kicker.add(tree.label().toUpperCase(Locale.ROOT) + (skill.number() != null ? " " + skill.number() : ""));
        if (skill.pathOf() != null) kicker.add(nameOf(tree, skill.pathOf()) + " path");
        if (skill.passive()) kicker.add("Passive");
        if (!castableHere(skill) && !skill.passive()) kicker.add(skill.castableFor() != null
                ? castersOf(skill) + " only" : "Not in game yet");
        // The kicker is cut with "..." to the panel width.
        MenuType.draw(graphics, font, fit(String.join("  -  ", kicker), m.t3(), 2, (p.width - 8) * t1),
                (p.left + 5) * t1, p.kickerY * t1, m.t3(), 2, 0xFFB7BEC9);

        // Long titles drop to tighter tracking.
        int titleWidth = MenuType.width(font, skill.name(), m.t2(), 2);
        int panelWidth = (p.width - 8) * t1;
        // A title wider than the panel drops from tracking 2 to 1; it is not cut.
        float titleTracking = titleWidth > panelWidth ? 1f : 2f;
        MenuType.draw(graphics, font, skill.name(), (p.left + 5) * t1, p.titleY * t1, m.t2(), titleTracking, 0xFFEEF1F5);

        GuiVideoPlayer showcase = showcase(node);
        if (showcase.ready()) {
            String time = clockOf(showcase.position()) + " / " + clockOf(showcase.duration());
            MenuType.drawRight(graphics, font, time, (p.vx + p.vw - 4) * t1,
                    (p.vy + p.vh - 11) * t1, m.t3(), 1, 0xFFEEF1F5);
        } else {
            // Without a playing clip the slate names the clip it expects.
            MenuType.draw(graphics, font, "Showcase", (p.vx + 4) * t1, (p.vy + 4) * t1, m.t3(), 2, GREEN_INK);
            String clip = (showcase.failed() && skill.passive())
                    ? "Passive - no clip"
                    : showcasePath(tree, skill);
            int room = (p.vw - 8) * t1;
            // A long path falls back to the file name, and it is drawn only if even that fits.
            if (MenuType.width(font, clip, m.t3(), 1) > room) {
                clip = clip.substring(clip.lastIndexOf('/') + 1);
            }
            if (MenuType.width(font, clip, m.t3(), 1) <= room) {
                MenuType.drawCentred(graphics, font, clip,
                        (p.vx + p.vw / 2f) * t1, (p.vy + p.vh / 2f + 6) * t1, m.t3(), 1, GREEN_INK);
            }
            // The virtual clock, matching the progress line.
            float clipT = still ? 2.0f : t % CLIP_SECONDS;
            String time = clockOf(clipT) + " / " + clockOf(CLIP_SECONDS);
            MenuType.drawRight(graphics, font, time, (p.vx + p.vw - 4) * t1,
                    (p.vy + p.vh - 11) * t1, m.t3(), 1, GREEN_INK);
        }

        // The cast line, with bright segments for the keys.
        float x = (p.left + 3) * t1;
        for (String[] segment : fitted(castLine(node), (p.width - 6) * t1, m.t3())) {
            MenuType.draw(graphics, font, segment[0], x, p.castY * t1, m.t3(), 1,
                    segment[1].isEmpty() ? 0xFF8B93A0 : 0xFFEEF1F5);
            x += MenuType.width(font, segment[0], m.t3(), 1);
        }

        // The description, with appended facts drawn dimmer.
        measureDescription(node, m);
        float lineH = 16f * m.t2() * 1.25f;
        int visible = visibleLines();
        int consumed = 0;
        String full = String.join(" ", descLines);
        for (int index = 0; index < descLines.size(); index++) {
            String lineText = descLines.get(index);
            int start = consumed;
            // Character offsets assume one space joined each pair of wrapped lines, the same count
            // factsFrom was taken in.
            consumed += lineText.length() + 1;
            if (index < descLine || index >= descLine + visible) continue;
            float y = p.descY * t1 + (index - descLine) * lineH;
            float lx = p.descX * t1;
            // For example, factsFrom 40 on a 25-character line starting at 30 splits after 10
            // characters; the rest is drawn dim.
            int split = Math.max(0, Math.min(lineText.length(), factsFrom - start));
            String bright = lineText.substring(0, split);
            String rest = lineText.substring(split);
            if (!bright.isEmpty()) {
                MenuType.draw(graphics, font, bright, lx, y, m.t2(), 1, 0xFFEEF1F5);
                lx += MenuType.width(font, bright, m.t2(), 1);
            }
            if (!rest.isEmpty()) MenuType.draw(graphics, font, rest, lx, y, m.t2(), 1, 0xFFB7BEC9);
        }
        if (full.isEmpty()) descLine = 0;

        // The requires box: the base skill for a locked path, otherwise the stat.
        boolean baseLocked = node.skill.pathOf() != null && !player.unlocked(tree, tree.skill(node.skill.pathOf()));
        String need = baseLocked ? nameOf(tree, skill.pathOf())
                : statName(tree) + " " + skill.req();
        // The requirement steps down a size, then drops the label, when the room is short.
        int reqRoom = (p.reqW - 10) * t1;
        int labelW = MenuType.width(font, "Requires", m.t3(), 2) + 4 * m.t2();
        // The value drops to the t3 size when it will not fit next to the label at t2; if it still
        // does not fit, the label is dropped.
        int needTexel = labelW + MenuType.width(font, need, m.t2(), 1) <= reqRoom ? m.t2() : m.t3();
        boolean label = labelW + MenuType.width(font, need, needTexel, 1) <= reqRoom;
        if (label) MenuType.draw(graphics, font, "Requires", (p.reqX + 5) * t1, (p.reqY + 4) * t1, m.t3(), 2, 0xFFB7BEC9);
        MenuType.drawRight(graphics, font, fit(need, needTexel, 1, reqRoom),
                (p.reqX + p.reqW - 5) * t1,
                (p.reqY + 4) * t1 + (needTexel == m.t2() ? 0 : 4 * m.t3()), needTexel, 1, 0xFFEEF1F5);

        // The state line, with the Enter cap when a hold is possible.
        boolean holding = hold != null && hold.key().equals(node.key());
        boolean cap = false;
        int colour = 0xFFEEF1F5;
        String stateText;
        String action = holdAction(node);
        // The default-shot action is checked before the status, since its node reads as plain
        // "unlocked".
        if ("default".equals(action)) {
            cap = true;
            stateText = holding ? "Returning..." : "Hold for the default shot";
        } else switch (status) {
            case "unlocked" -> {
                colour = 0xFFB9C6F2;
                int slot = slotOf(node);
                stateText = slot >= 0 ? "Unlocked - slot " + (slot + 1)
                        : inSpecial(node) ? "Unlocked - special slot" : "Unlocked";
            }
            case "chosen" -> {
                colour = 0xFFB9C6F2;
                stateText = "Path taken";
            }
            case "available" -> {
                cap = true;
                stateText = holding ? "Unlocking..." : "Hold to unlock";
            }
            case "choosable" -> {
                cap = true;
                stateText = holding ? "Taking it..." : "Hold to take it";
            }
            case "base" -> {
                colour = 0xFF8B93A0;
                stateText = "Unlock " + nameOf(tree, skill.pathOf()) + " first";
            }
            default -> {
                colour = 0xFF8B93A0;
                stateText = "Your " + statName(tree) + ": " + statOf(tree);
            }
        }
        float stateX = (p.reqX + 5) * t1;
        float stateCentre = (p.reqY + p.reqStateY) * t1 + 8f * m.t2();
        String enter = Component.translatable("key.bleachcraft.menu.enter").getString();
        // The Enter cap's width plus a gap is taken out of the room for the state text.
        int capW = cap ? MenuFrame.capWidth(font, m, enter, null) + 3 * m.t2() : 0;
        int roomState = (p.reqW - 10) * t1 - capW;
        // State text that is too wide drops to the smaller size.
        int texel = MenuType.width(font, stateText, m.t2(), 1) > roomState ? m.t3() : m.t2();
        if (cap) MenuChrome.keyCap(graphics, font, enter, null, stateX, stateCentre, m, 0xFF);
        MenuType.draw(graphics, font, stateText, stateX + capW,
                stateCentre - 8f * texel, texel, 1, colour);
    }

    private void drawFooter(GuiGraphicsExtractor graphics, MenuMetrics m, float t) {
        Node node = selectedNode();
        // A fresh notice wins for NOTICE_SECONDS; after that the footer reads from the selected
        // node, and with no node it says whether the race has any trees.
        String message = t - noticeAt < NOTICE_SECONDS ? notice
                : node != null ? messageFor(node, statusOf(node))
                : race() == null || race().tabs().isEmpty() ? "This race has no skill trees yet." : "";
        // The Enter hint names what holding would do on the selected node.
        String action = node == null ? null : holdAction(node);
        // The Enter hint names the hold's action; with no action it falls back to the unlock hint.
        String enter = "take".equals(action) ? "bleachcraft.skill_tree.hint.take_path"
                : "default".equals(action) ? "bleachcraft.skill_tree.hint.default_shot"
                : "bleachcraft.skill_tree.hint.unlock";
        List<MenuFrame.Hint> hints = new ArrayList<>();
        hints.add(MenuFrame.Hint.icon(MenuIcons.UPDOWN, "bleachcraft.menu.hint.select"));
        // The Q/E hint appears only when there is more than one tab.
        if (raceTabs().size() > 1) hints.add(MenuFrame.Hint.keys("key.bleachcraft.menu.q",
                "key.bleachcraft.menu.e", "bleachcraft.skill_tree.hint.tree"));
        hints.add(MenuFrame.Hint.key("key.bleachcraft.menu.enter", enter));
        hints.add(MenuFrame.Hint.key("key.bleachcraft.skill_tree.slots",
                "bleachcraft.skill_tree.hint.slot"));
        hints.add(MenuFrame.Hint.key("key.bleachcraft.menu.esc", "bleachcraft.menu.hint.back"));
        frame.drawFooter(graphics, font, m, message, hints, 1f);
    }

    private static String normalize(@Nullable String value) {
        // Removes quotes, trims and lower-cases; for example, "\" Hado_1 \"" becomes "hado_1", and
        // null becomes "".
        return value == null ? "" : value.replace("\"", "").trim().toLowerCase(Locale.ROOT);
    }

    private static boolean csvContains(@Nullable String csv, String id) {
        // Matches whole entries after normalize, so a partial id never matches.
        if (csv == null || csv.isEmpty()) return false;
        for (String entry : csv.split(",")) if (normalize(entry).equals(id)) return true;
        return false;
    }

    private static final class LivePlayer implements Player {
        /**
         * Reads fresh variables on every call; with no client player it uses a default
         * PlayerVariables.
         */
        private BleachcraftModVariables.PlayerVariables vars() {
            Minecraft minecraft = Minecraft.getInstance();
            var variables = minecraft.player == null ? null : BleachcraftModVariables.get(minecraft.player);
            return variables == null ? new BleachcraftModVariables.PlayerVariables() : variables;
        }

        @Override
        public String race() {
            // The hollow check comes first, so an arrancar or hollow player never reads as vizard,
            // quincy or shinigami.
            var vars = vars();
            if (CeroSkills.isHollowish(vars))
                return CeroSkills.isArrancar(vars) ? "arrancar" : "hollow";
            if (CeroSkills.isVizard(vars)) return "vizard";
            return normalize(vars.Race).equals("quincy") ? "quincy" : "shinigami";
        }

        @Override
        public int stat(String stat) {
            var vars = vars();
            // The tiny epsilon keeps a stored 19.9999999 from flooring to 19; any stat but "kendo"
            // reads the kido stat.
            return (int) Math.floor(("kendo".equals(stat) ? vars.KendoStat : vars.KidoStat) + 1.0e-6d);
        }

        private String csvFor(String treeId, BleachcraftModVariables.PlayerVariables vars) {
            // Hado and bakudo share one unlock list; an unknown tree id gives "", which unlocks
            // nothing.
            return switch (treeId) {
                case "shinigami_kendo" -> vars.KendoUnlocked;
                case "shinigami_hado", "shinigami_bakudo" -> vars.KidoUnlocked;
                case "quincy_kendo" -> vars.QuincyKendoUnlocked;
                case "quincy_kido" -> vars.QuincyKidoUnlocked;
                case "arrancar_kendo" -> vars.ArrancarKendoUnlocked;
                case "arrancar_kido" -> vars.ArrancarKidoUnlocked;
                default -> "";
            };
        }

        @Override
        public boolean unlocked(SkillTreeCatalog.Tree tree, SkillTreeCatalog.@Nullable Skill skill) {
            if (skill == null) return false;
            var vars = vars();
            // Path trees ask CeroSkills; plain trees look for the id in the tree's unlock list.
            return tree.paths()
                    ? CeroSkills.isUnlocked(vars, skill.id())
                    : csvContains(csvFor(tree.id(), vars), skill.id());
        }

        @Override
        public boolean gateOpen(SkillTreeCatalog.Tree tree, SkillTreeCatalog.Skill skill) {
            // Plain trees never gate; path-tree skills show when the race qualifies or the skill
            // was already unlocked the old way.
            if (!tree.paths()) return true;
            var vars = vars();
            // Eligible by race, or already unlocked the old way.
            return CeroSkills.isRaceEligible(vars, skill.id())
                    || CeroSkills.hasLegacyUnlock(vars, skill.id());
        }

        @Override
        public @Nullable String selectedPath(SkillTreeCatalog.Tree tree, String baseId) {
            String path = CeroSkills.selectedPathFor(vars(), baseId);
            // A blank selection, or one equal to the base id, means the default shot and comes
            // back as null.
            return path == null || path.isEmpty() || path.equals(baseId) ? null : path;
        }

        @Override
        public List<String> slots() {
            var vars = vars();
            // The five loadout moves are normalized so they compare with catalog skill ids.
            return List.of(normalize(vars.Move1), normalize(vars.Move2), normalize(vars.Move3),
                    normalize(vars.Move4), normalize(vars.Move5));
        }

        @Override
        public String special() { return normalize(vars().VizardSpecialCero); }

        @Override
        public boolean canSpecial(SkillTreeCatalog.Tree tree, SkillTreeCatalog.Skill skill) {
            return tree.paths() && BattleHotbarSpecialDispatcher.isValidVizardSpecialCero(vars(), skill.id());
        }

        @Override
        public void unlock(SkillTreeCatalog.Tree tree, SkillTreeCatalog.Skill skill) {
            // The payload depends on the tree kind; for plain trees the flag says whether the
            // tree's stat is kido.
            if (tree.paths()) {
                ClientPacketDistributor.sendToServer(new CeroSkillTreePayload(
                        CeroSkillTreePayload.Action.UNLOCK, skill.id()));
            } else {
                ClientPacketDistributor.sendToServer(
                        new UnifiedSkillTreePayload(
                                UnifiedSkillTreePayload.Action.UNLOCK,
                                skill.id(), "kido".equals(tree.stat())));
            }
        }

        @Override
        public void takePath(SkillTreeCatalog.Tree tree, SkillTreeCatalog.Skill path) {
            ClientPacketDistributor.sendToServer(new CeroSkillTreePayload(
                    CeroSkillTreePayload.Action.SELECT_PATH, path.id()));
        }

        @Override
        public void defaultShot(SkillTreeCatalog.Tree tree, SkillTreeCatalog.Skill base) {
            // The default shot is selected by sending the base id as the path.
            ClientPacketDistributor.sendToServer(new CeroSkillTreePayload(
                    CeroSkillTreePayload.Action.SELECT_PATH, base.id()));
        }

        @Override
        public void assign(SkillTreeCatalog.Skill skill, int slot) {
            ClientPacketDistributor.sendToServer(new LoadoutAssignPayload(skill.id(), slot));
        }

        @Override
        public void clearSlot(int slot) {
            // Sending an empty skill id clears the slot.
            ClientPacketDistributor.sendToServer(new LoadoutAssignPayload("", slot));
        }

        @Override
        public void assignSpecial(SkillTreeCatalog.Skill skill) {
            ClientPacketDistributor.sendToServer(new SpecialSlotAssignPayload(skill.id()));
        }
    }

    /** The same screen with no server behind it, for judging what it looks like. */
    private static final class PreviewPlayer implements Player {
        /**
         * Keeps unlocks as "treeId.skillId" keys, chosen paths by base id, and five slot ids, with
         * "" for an empty slot.
         */
        private final SkillTreeCatalog catalog;
        private final String race;
        private final Set<String> unlocked = new HashSet<>();
        private final Map<String, String> paths = new HashMap<>();
        private final String[] slots = { "", "", "", "", "" };
        private String special = "";

        PreviewPlayer(SkillTreeCatalog catalog, String race) {
            this.catalog = catalog;
            // An unknown race falls back to shinigami.
            this.race = catalog.races.containsKey(race) ? race : "shinigami";
            // A sample level: every reachable base but the highest is unlocked,
            // two paths per unlocked base, and the strongest castable skills slotted.
            SkillTreeCatalog.Race definition = catalog.races.get(this.race);
            List<SkillTreeCatalog.Skill> reached = new ArrayList<>();
            Set<String> seenTrees = new LinkedHashSet<>();
            // Trees named in several tabs are visited once, in first-seen order.
            for (SkillTreeCatalog.Tab tab : definition.tabs()) seenTrees.addAll(tab.trees());
            for (String treeId : seenTrees) {
                SkillTreeCatalog.Tree tree = catalog.trees.get(treeId);
                if (tree == null) continue;
                List<SkillTreeCatalog.Skill> bases = new ArrayList<>();
                for (SkillTreeCatalog.Skill skill : tree.skills()) {
                    // Candidates are bases that pass the gate and meet the sample stat (30 for
                    // kendo, 26 for other stats), and are not already unlocked.
                    if (skill.pathOf() == null && gateOpen(tree, skill)
                            && stat(tree.stat()) >= skill.req() && !unlocked(tree, skill)) {
                        bases.add(skill);
                    }
                }
                bases.sort((a, b) -> Integer.compare(a.req(), b.req()));
                // Sorted by req, all but the last are unlocked; for example, reqs 5, 10 and 20
                // unlock 5 and 10 and leave 20 available.
                for (int index = 0; index < bases.size() - 1; index++) {
                    unlocked.add(key(tree, bases.get(index).id()));
                }
                for (SkillTreeCatalog.Skill skill : tree.skills()) {
                    if (skill.pathOf() == null && unlocked(tree, skill) && skill.assignable()
                            && !skill.passive() && skill.castable() && !skill.future()) reached.add(skill);
                }
                if (tree.paths()) {
                    int index = 0;
                    for (SkillTreeCatalog.Row row : tree.rows()) {
                        SkillTreeCatalog.Skill base = tree.skill(row.base());
                        if (base != null && unlocked(tree, base) && !row.paths().isEmpty()) {
                            // The path pair rotates with the row index, which counts every row;
                            // for example, three paths at index 4 take paths 1 and 2. A single
                            // path fills both picks.
                            String first = row.paths().get(index % row.paths().size());
                            String second = row.paths().get((index + 1) % row.paths().size());
                            unlocked.add(key(tree, first));
                            unlocked.add(key(tree, second));
                            paths.put(base.id(), first);
                        }
                        index++;
                    }
                }
            }
            // The five highest-req reached skills fill the slots, strongest first.
            reached.sort((a, b) -> Integer.compare(b.req(), a.req()));
            for (int index = 0; index < Math.min(5, reached.size()); index++) slots[index] = reached.get(index).id();
        }

        private static String key(SkillTreeCatalog.Tree tree, String id) { return tree.id() + "." + id; }

        @Override
        public String race() { return race; }

        /**
         * Fixed sample stats: 30 for kendo, 26 for anything else.
         */
        @Override
        public int stat(String stat) { return "kendo".equals(stat) ? 30 : 26; }

        @Override
        public boolean unlocked(SkillTreeCatalog.Tree tree, SkillTreeCatalog.@Nullable Skill skill) {
            if (skill == null) return false;
            if (unlocked.contains(key(tree, skill.id()))) return true;
            // The alsoUnlockedBy value is looked up as given among the stored unlock keys.
            return skill.alsoUnlockedBy() != null && unlocked.contains(skill.alsoUnlockedBy());
        }

        @Override
        public boolean gateOpen(SkillTreeCatalog.Tree tree, SkillTreeCatalog.Skill skill) {
            if (skill.gate() == null) return true;
            // Open when the race lists the gate, or the skill is unlocked through another.
            JsonGates gates = JsonGates.of(catalog, race);
            // A gated skill shows when the race's gates list it, or when the skill it also unlocks
            // through is unlocked.
            return gates.contains(skill.gate()) || skill.alsoUnlockedBy() != null
                    && unlocked.contains(skill.alsoUnlockedBy());
        }

        @Override
        public @Nullable String selectedPath(SkillTreeCatalog.Tree tree, String baseId) { return paths.get(baseId); }

        @Override
        public List<String> slots() { return List.of(slots); }

        @Override
        public String special() { return special; }

        @Override
        public boolean canSpecial(SkillTreeCatalog.Tree tree, SkillTreeCatalog.Skill skill) {
            // Only vizard samples may fill the special slot, and only with an unlocked base from a
            // path tree.
            return tree.paths() && "vizard".equals(race) && skill.pathOf() == null && unlocked(tree, skill);
        }

        @Override
        public void unlock(SkillTreeCatalog.Tree tree, SkillTreeCatalog.Skill skill) { unlocked.add(key(tree, skill.id())); }

        /**
         * Paths are stored under their base's id, taken from pathOf.
         */
        @Override
        public void takePath(SkillTreeCatalog.Tree tree, SkillTreeCatalog.Skill path) { paths.put(path.pathOf(), path.id()); }

        @Override
        public void defaultShot(SkillTreeCatalog.Tree tree, SkillTreeCatalog.Skill base) { paths.remove(base.id()); }

        @Override
        public void assign(SkillTreeCatalog.Skill skill, int slot) {
            // Clears the skill from any other slot first, so it sits in one slot at most; slot is
            // 1-based.
            for (int index = 0; index < slots.length; index++) if (slots[index].equals(skill.id())) slots[index] = "";
            slots[slot - 1] = skill.id();
        }

        @Override
        public void clearSlot(int slot) { slots[slot - 1] = ""; }

        @Override
        public void assignSpecial(SkillTreeCatalog.Skill skill) { special = skill.id(); }
    }

    /** The gates a race may open. */
    private record JsonGates(Set<String> gates) {
        /**
         * An unknown race has no gates, so every gated skill stays hidden unless unlocked through
         * another.
         */
        static JsonGates of(SkillTreeCatalog catalog, String race) {
            SkillTreeCatalog.Race r = catalog.races.get(race);
            return new JsonGates(r == null ? Set.of() : Set.copyOf(r.gates()));
        }
        boolean contains(String gate) { return gates.contains(gate); }
    }
}
