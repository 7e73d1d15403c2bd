/*
 * Drives the client-side console screen for a submarine the player is riding. It is built from a
 * top ring, three perspective-projected panels (vessel readings, a turnable model preview and
 * upgrade rows) and a base line. Each frame, extractRenderState recomputes metrics and layout,
 * picks up tier changes from the entity, settles pointer hover, springs the camera toward the
 * focused panel, advances the open/close phase, then draws everything while rebuilding the hit
 * list that the mouse handlers test against. Keys and clicks move the selection (atPanel, atIndex,
 * ringIndex) through setAt. An install is sent to the server and held as pending until the synced
 * tier moves. Closing runs CLOSE then SHUT before tick runs the queued action.
 */
package net.mcreator.bleachcraft.client.menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.client.inventory.BleachInventoryScreen;
import net.mcreator.bleachcraft.client.mount.SubmarinePreview;
import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.mcreator.bleachcraft.entity.submarine.SubmarineUpgrades;
import net.mcreator.bleachcraft.inventory.BleachInventoryClientState;
import net.mcreator.bleachcraft.network.SubmarineUpgradePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix3x2fStack;
import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * The submarine menu: three panels — Vessel · Dock · Upgrades.
 *
 * <p>The side panels lean back in perspective. Unless motion is reduced or screen
 * effects are off, the camera springs toward the focused panel; otherwise the set
 * is painted flat.</p>
 *
 * <p>Upgrade installation is server-authoritative; {@link #watchInstalls} reacts
 * only to tiers the entity reports.</p>
 */
public final class BleachSubmarineScreen extends Screen {

    /**
     * Ring placement as fractions of screen height (RING_Y, RING_RULE_Y) and width (RING_LEFT,
     * RING_RIGHT); drawRing multiplies them by the current metrics every frame, so the ring
     * follows resizes.
     */
    private static final float RING_Y = 0.052F;
    private static final float RING_LEFT = 0.035F;
    private static final float RING_RIGHT = 0.965F;
    private static final float RING_RULE_Y = 0.092F;

    /**
     * Top of the panel stage as a fraction of screen height; layout rounds it to a whole pixel.
     */
    private static final float STAGE_TOP = 0.145F;

    /**
     * Panel height as a fraction of screen height; layout snaps it to a whole number of t1 texels
     * so panel bodies are painted at an exact texel count.
     */
    private static final float PANEL_H = 0.625F;

    /** Panel widths as fractions of screen width; GAP is the space left between panels. */
    private static final float[] WIDTHS = {0.235F, 0.297F, 0.295F};

    /**
     * Scaled by screen width and rounded in layout; the two gaps between the three panels are
     * counted in the total used to centre the set.
     */
    private static final float GAP = 0.018F;

    /** The base line's height and horizontal extent, as screen fractions. */
    private static final float BASE_Y = 0.822F;

    /**
     * drawBase uses the span between these only to size the base line's column count (at least
     * 202); the line itself is re-centred on the screen.
     */
    private static final float BASE_LEFT = 0.090F;
    private static final float BASE_RIGHT = 0.910F;

    /** Resting lean: degrees the side panels turn back. */
    private static final float LEAN = 20.0F;

    private static final float FOCUSED_LEAN = 0.4F;

    /** Perspective distance, in screen widths — smaller = steeper. */
    private static final float PERSPECTIVE = 1.15F;

    /** How far the set shifts sideways as focus moves. */
    private static final float SHIFT = 0.030F;

    /** Degrees of yaw across the run. */
    private static final float YAW = 4.0F;

    /** Lift of the focused panel, in t2 units. */
    private static final float LIFT = 14.0F;

    /** Dim applied to a panel as it loses focus. */
    private static final float DIM = 0.42F;

    /** Camera spring rates. */
    private static final float STIFFNESS = 150.0F;

    /**
     * Damping for the camera spring in stepCamera; against STIFFNESS 150 the damping ratio is 19 /
     * (2·√150) ≈ 0.78, so the camera is underdamped and overshoots a little before resting.
     */
    private static final float DAMPING = 19.0F;

    /** Depth-slice verticals, in panel texels. */
    private static final float SLICE_TEXELS = 8.0F;

    /**
     * Heights in t2 texels: a gauge plate is 34 rows with a 4-row bar inside it, and each gauge
     * advances y by 37 rows (the plate plus a 3-row gap).
     */
    private static final int GAUGE_ROWS = 34;
    private static final int GAUGE_BAR = 4;

    /** The system line's height. */
    private static final int LINE_ROWS = 15;

    /** The upgrade row plate height. */
    private static final int UPGRADE_ROW = 27;

    /** Gap between upgrade rows. */
    private static final int UPGRADE_GAP = 3;

    /** Upgrade icon well size. */
    private static final int UPGRADE_WELL = 22;

    /** ACT bar height. */
    private static final int ACT_ROWS = 20;

    private static final int PLATE_ROWS = 26;

    /** Per-panel open and close start offsets (ms), and their durations. */
    private static final int[] OPEN_STARTS = {90, 0, 150};
    /**
     * Panel 1 starts opening at once, panel 0 after 90 ms and panel 2 after 150 ms; each runs for
     * OPEN_LENGTH.
     */
    private static final float OPEN_LENGTH = 460.0F;
    /**
     * Closing keeps the same panel order with shorter offsets and a shorter duration.
     */
    private static final int[] CLOSE_STARTS = {30, 0, 60};
    private static final float CLOSE_LENGTH = 190.0F;

    /** The base line's reveal window on open, in ms. */
    private static final float[] BASE_REVEAL = {260.0F, 700.0F};

    /**
     * Frame interval for the base-line marker's 8-frame strip: the frame index is wall-clock
     * millis / 120 mod 8, so one cycle lasts 960 ms.
     */
    private static final long STEP_MS = 120L;

    /**
     * Timings in milliseconds (MESSAGE_SECONDS in seconds) for the strip reveal, a row blink, the
     * footer message lifetime, the pending-install timeout, the pip flash and the scan-line sweep.
     */
    private static final float STRIP_OPEN_MS = 120.0F;
    private static final float BLINK_MS = 240.0F;
    private static final float MESSAGE_SECONDS = 4.0F;
    private static final long PENDING_MS = 3000L;
    private static final float LIT_MS = 900.0F;
    private static final float SWAP_MS = 700.0F;

    /** After a focus change, hover can't move focus again until this passes. */
    private static final long HOVER_LOCK_MS = 180L;

    /** Brief pause on a new panel before focus follows the pointer there. */
    private static final long HOVER_DWELL_MS = 80L;

    /** Idle dock spin, degrees per second. */
    private static final float DOCK_SPIN = 9.0F;

    private static final int INK = 0xFF06070A;

    /**
     * SLAB_INK also serves as the dim overlay colour in drawPanel; slab titles blend from
     * SLAB_INK_DIM toward it as a panel's glow rises.
     */
    private static final int SLAB_INK = 0xFF06070A;
    private static final int SLAB_INK_DIM = 0xFF2A303B;

    /**
     * Text colour for content drawn on the lighter selected surfaces: kickers, labels of selected
     * rows and the second line of the callout chip.
     */
    private static final int KICKER_ON_PAPER = 0xFF4A5363;

    /**
     * ON_PAPER_VALUE is the value colour on a selected row that is still below its max tier; the
     * status colours below are shared by gauges, system lines and rows.
     */
    private static final int ON_PAPER_VALUE = 0xFF2B3F9E;
    private static final int GOOD = 0xFF77DD88;

    /**
     * DANGER also colours the limit tick drawn across the depth gauge.
     */
    private static final int CAUTION = 0xFFFFC77D;
    private static final int DANGER = 0xFFFF7A66;

    /**
     * Gauge track colours: TRACK_LIT paints the one-texel top row of the bar, TRACK the rows
     * beneath it.
     */
    private static final int TRACK = 0xE61A1F2A;
    private static final int TRACK_LIT = 0xE62C3342;

    /**
     * RGB triples handed to paintRowPlate: PLATE and PLATE_LIT build the upgrade rows, while the
     * hover pair builds the vessel gauge plates.
     */
    private static final int[] PLATE = {0x15, 0x19, 0x22};

    private static final int[] PLATE_LIT = {0x3A, 0x42, 0x54};
    private static final int[] PLATE_HOVER = {0x21, 0x26, 0x33};
    private static final int[] PLATE_HOVER_LIT = {0x56, 0x60, 0x76};

    /**
     * Backdrop shade parameters passed to MenuWorld.drawShade every frame at full strength.
     */
    private static final MenuWorld.Shade SHADE = new MenuWorld.Shade(0.5F, 0.78F, 0.6F, 0.9F);

    /**
     * Prefix for this console's translation keys; t() prepends it, and the inventory hint builds
     * its key with it too.
     */
    private static final String P = "screen.bleachcraft.submarine.console.";

    /** Each upgrade's icon, as a pixel mask. */
    private static final Map<SubmarineUpgrades.Type, String[]> ICONS = new EnumMap<>(Map.of(
            SubmarineUpgrades.Type.PRESSURE, new String[]{"...#####...", "..#.....#..", ".#.#...#.#.", "#.........#", "#....#....#", "#.#...#..##", "#......#..#", ".#.......#.", "..#.....#..", "...#####...", "..........."},
            SubmarineUpgrades.Type.AIR, new String[]{"....###....", "...#####...", "..#.....#..", "..#..#..#..", "..#.....#..", "..#######..", "..#.....#..", "..#.....#..", "..#.....#..", "...#####...", ".#.....#..."},
            SubmarineUpgrades.Type.NIGHT_VISION, new String[]{"...........", "...........", "...#####...", ".##.....##.", "#....#....#", "#...###...#", "#....#....#", ".##.....##.", "...#####...", "...........", "..........."},
            SubmarineUpgrades.Type.ARMOR, new String[]{"#########..", "##.....##..", "#.......#..", "#.......###", "#.......###", "##.....##.#", "#########.#", "..#.......#", "..##.....##", "..#########", "..........."},
            SubmarineUpgrades.Type.SPEED, new String[]{".....#.....", "....###....", "....###....", ".....#.....", "....###....", ".##.#.#.##.", "###..#..###", ".#.......#.", "...........", "...........", "..........."}
    ));

    /** Tier pip shapes: filled and empty. */
    private static final String[] PIP_ON = {"..#..", ".###.", "#####", ".###.", "..#.."};
    private static final String[] PIP_OFF = {"..#..", ".#.#.", "#...#", ".#.#.", "..#.."};

    /**
     * The model parts each system highlights in the dock preview. Night vision is
     * two pieces: the light and its beams.
     */
    private static final Map<SubmarineUpgrades.Type, Set<String>> PARTS = new EnumMap<>(Map.of(
            SubmarineUpgrades.Type.PRESSURE, Set.of("body"),
            SubmarineUpgrades.Type.AIR, Set.of("extension"),
            SubmarineUpgrades.Type.NIGHT_VISION, Set.of("light", "headlights_white"),
            SubmarineUpgrades.Type.ARMOR, Set.of("body"),
            SubmarineUpgrades.Type.SPEED, Set.of("rotor")
    ));

    /** Callout anchor points on the preview model, per system. */
    private static final Map<SubmarineUpgrades.Type, float[]> ANCHORS = new EnumMap<>(Map.of(
            SubmarineUpgrades.Type.PRESSURE, new float[]{0, 26, 6},
            SubmarineUpgrades.Type.AIR, new float[]{0, 55, -18},
            SubmarineUpgrades.Type.NIGHT_VISION, new float[]{0, 60, -19},
            SubmarineUpgrades.Type.ARMOR, new float[]{0, 34, 22},
            SubmarineUpgrades.Type.SPEED, new float[]{0, 24, 53}
    ));

    /**
     * Rows follow the enum's declaration order, so an index into SYSTEMS equals the ordinal sent
     * to the server and used in "row:" blink keys.
     */
    private static final SubmarineUpgrades.Type[] SYSTEMS = SubmarineUpgrades.Type.values();

    /**
     * Index of the ACT bar on the upgrades panel, one past the last system row, so panel 2 has
     * SYSTEMS.length + 1 selectable indices.
     */
    private static final int ACT = SYSTEMS.length;

    /**
     * The entity whose readings and tiers are queried live on every frame; only seenTiers keeps an
     * earlier snapshot.
     */
    private final SubmarineEntity submarine;

    public BleachSubmarineScreen(SubmarineEntity submarine) {
        super(Component.translatable("screen.bleachcraft.submarine.title"));
        this.submarine = submarine;
    }

    /**
     * Owns the cached textures and icons and draws the footer; removed() closes it.
     */
    private final MenuFrame frame = new MenuFrame("submarine", 0.5F, 0.5F);
    /**
     * Fed a combined selection value every frame (atPanel * 100 + atIndex), e.g. panel 2 row 3
     * gives 203.
     */
    private final MenuSounds.Hover hover = new MenuSounds.Hover();

    /**
     * Cache for argument-free t(key) lookups; init clears it, so lookups are redone whenever the
     * screen is initialised.
     */
    private final Map<String, String> translations = new HashMap<>();

    /**
     * nanoTime start of each active blink, keyed by a name such as "row:2" or "act"; blink()
     * removes an entry once its window has passed.
     */
    private final Map<String, Long> blinks = new HashMap<>();
    /**
     * Rebuilt during every draw; mouse handlers test against the list from the last frame, newest
     * entry first.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Per-panel arrays indexed 0 vessel, 1 dock, 2 upgrades: projection, slab header centre x
     * (used by the base marker), left x and width, all in screen pixels.
     */
    private final PanelProjection[] projections = new PanelProjection[3];
    private final float[] slabCentres = new float[3];
    private final float[] panelX = new float[3];
    private final float[] panelW = new float[3];
    /**
     * Null until the first frame has been drawn; mouse handlers return early while it is null.
     */
    private Metrics m;
    private float stageTop;
    private float stageH;
    /**
     * focus is the panel the camera aims at; atPanel/atIndex is the selected control, with atPanel
     * -1 meaning a ring control. Both start on the upgrades panel.
     */
    private int focus = 2;
    private int atPanel = 2;
    private int atIndex;
    /**
     * Last selected row per panel, so returning to a panel by arrows, Tab, number keys or hover
     * restores that row.
     */
    private final int[] memory = new int[3];
    /** The selected upgrade system; starts at the first one not fully fitted. */
    private int sys;

    /** The ring's two controls: 0 = INVENTORY, 1 = CLOSE. */
    private int ringIndex = -1;
    /**
     * Camera position along the panels (0..2) and its velocity; starting at 2 matches the initial
     * focus, so the first frame needs no swing.
     */
    private float camX = 2.0F;
    private float camV;
    /**
     * nanoTime of the previous frame, 0 before the first one; used to compute the frame delta.
     */
    private long lastFrame;
    /**
     * Lifecycle OPEN → IDLE → CLOSE → SHUT; phaseAt is the nanoTime the phase was entered, and
     * openness and the base reveal measure their timing from it.
     */
    private Phase phase = Phase.OPEN;
    private long phaseAt = System.nanoTime();
    /**
     * Action queued by leaveFor; tick runs it once the phase has reached SHUT.
     */
    private Runnable afterClose;
    /**
     * nanoTime of the last selection change; drives the selected strip's stepped reveal.
     */
    private long selectedAt = System.nanoTime();
    /**
     * Install awaiting the server; while set, further installs are refused and the system's row
     * and ACT bar show the installing caption.
     */
    private Pending pending;
    /**
     * Tiers as last observed; watchInstalls compares against them to detect installs, and
     * tiersSeen keeps init from resetting them and the chosen system on later inits.
     */
    private final int[] seenTiers = new int[SYSTEMS.length];
    private boolean tiersSeen;
    /**
     * Most recently installed system and when it was installed, for the pip flash and the flash in
     * the dock glow.
     */
    private SubmarineUpgrades.Type lit;
    private long litAt;
    /**
     * Start of the scan-line sweep after an armor or speed install; Long.MIN_VALUE means none has
     * happened.
     */
    private long swapAt = Long.MIN_VALUE;
    /**
     * Footer override text from say(), shown for MESSAGE_SECONDS after messageAt.
     */
    private String message = "";
    private long messageAt;
    /**
     * Preview yaw in degrees: it drifts by DOCK_SPIN per second unless the preview is being
     * dragged, and a drag adds 0.4° per screen pixel of horizontal motion.
     */
    private float dockTurn = 180F;
    private boolean turning;
    private float turnLastX;
    /**
     * Screen-pixel bounds {x0, y0, x1, y1} of the preview box from the last drawDock, or null when
     * the preview was not drawn that frame.
     */
    private float[] dockBox;
    /** Last pointer position in screen pixels — lets the hover intent settle between move events. */
    private boolean pointerSeen;
    private float pointerX;
    private float pointerY;
    /** After a focus change, hover can't move focus again until this time. */
    private long hoverLockUntil;
    /** The panel the pointer is edging toward and when it got there; focus follows only after dwell. */
    private int hoverIntent = -1;
    private long hoverSince;

    @Override
    protected void init() {
        // Every init restarts the open animation and drops any queued close action; the system
        // choice and seen tiers below are set only once.
        CharacterSelectType.invalidateAdvances();
        translations.clear();
        phase = Phase.OPEN;
        phaseAt = System.nanoTime();
        afterClose = null;
        // First init only: choose the first system below its max tier (the first system if all are
        // maxed) and snapshot every tier, so a resize neither moves the selection nor replays
        // installs. E.g. PRESSURE maxed and AIR not gives sys 1.
        if (!tiersSeen) {
            sys = 0;
            for (int i = 0; i < SYSTEMS.length; i++) {
                if (submarine.upgradeTier(SYSTEMS[i]) < SYSTEMS[i].maxTier()) {
                    sys = i;
                    break;
                }
            }
            memory[2] = sys;
            atIndex = sys;
            for (int i = 0; i < SYSTEMS.length; i++) {
                seenTiers[i] = submarine.upgradeTier(SYSTEMS[i]);
            }
            tiersSeen = true;
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Escape is handled in keyPressed instead, so it can play the close animation first.
     */
    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void removed() {
        frame.close();
        super.removed();
    }

    @Override
    public void tick() {
        // Closes at once, without the animation, when there is no player, the player no longer
        // rides this submarine, or the entity has been removed.
        if (minecraft == null || minecraft.player == null
                || minecraft.player.getVehicle() != submarine || submarine.isRemoved()) {
            onClose();
            return;
        }
        // Runs the queued action once after the close animation; the field is cleared before the
        // run, so the action cannot run twice.
        if (phase == Phase.SHUT && afterClose != null) {
            java.lang.Runnable next = afterClose;
            afterClose = null;
            next.run();
        }
    }

    /**
     * Milliseconds elapsed since a nanoTime stamp, as a float.
     */
    private static float ms(long since) {
        return (System.nanoTime() - since) / 1_000_000F;
    }

    /**
     * Reduced-motion flag; when it is true, animations jump straight to their end state.
     */
    private static boolean still() {
        return MenuGround.still();
    }

    /** Panels are painted flat when screen effects are turned off. */
    private boolean flatPanels() {
        // An effect scale of 0 or below counts as off; false while there is no client.
        return minecraft != null && minecraft.options.screenEffectScale().get() <= 0.0D;
    }

    /**
     * Resolves a P-prefixed key on first use and caches the string for later calls.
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
     * Formatted lookups are not cached because their arguments vary; without arguments it falls
     * back to the cached form.
     */
    private String t(String key, Object... args) {
        return args.length == 0 ? t(key) : Component.translatable(P + key, args).getString();
    }

    /**
     * Upgrade names come from their own key family outside P, keyed by the lower-case enum name,
     * e.g. AIR → screen.bleachcraft.submarine.upgrade.air.
     */
    private static String name(SubmarineUpgrades.Type type) {
        return Component.translatable("screen.bleachcraft.submarine.upgrade." + type.name().toLowerCase(Locale.ROOT)).getString();
    }

    /** What an upgrade does, in a word or two. */
    private String what(SubmarineUpgrades.Type type) {
        return t("what." + type.name().toLowerCase(Locale.ROOT));
    }

    /** The submarine part an upgrade fits, for the callout. */
    private String part(SubmarineUpgrades.Type type) {
        return t("part." + type.name().toLowerCase(Locale.ROOT));
    }

    /** A system's one-sentence account, used in the details section. */
    private static String hint(SubmarineUpgrades.Type type) {
        return Component.translatable("screen.bleachcraft.submarine.upgrade."
                + type.name().toLowerCase(Locale.ROOT) + ".hint").getString();
    }

    /**
     * Numerals only for 1 to 4; anything else, 0 included, prints as a decimal.
     */
    static String roman(int n) {
        return switch (n) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            default -> String.valueOf(n);
        };
    }

    /** A tier's rating in prose, unit spelled out. */
    String value(SubmarineUpgrades.Type type, int tier) {
        // Air is shown in whole minutes, ticks / 1200 (20 ticks × 60), truncated; speed passes
        // tier × 5, e.g. tier 2 gives 10; night vision and speed at tier 0 use fixed words.
        return switch (type) {
            case PRESSURE -> t("value.depth", SubmarineUpgrades.depthLimit(tier));
            case AIR -> t("value.air", SubmarineUpgrades.airCapacityTicks(tier) / 1200);
            case NIGHT_VISION -> tier > 0 ? t("value.fitted") : t("value.none");
            case ARMOR -> t("value.hp", Math.round(SubmarineUpgrades.maxHullHealth(tier)));
            case SPEED -> tier > 0 ? t("value.speed", tier * 5) : t("value.base");
        };
    }

    /** The step from a tier to the next, in prose. */
    String step(SubmarineUpgrades.Type type, int tier) {
        // Depth, air and armor show their from/to figures directly; other systems pair value() of
        // the current and next tier.
        return switch (type) {
            case PRESSURE -> t("step.depth", SubmarineUpgrades.depthLimit(tier), SubmarineUpgrades.depthLimit(tier + 1));
            case AIR -> t("step.air", SubmarineUpgrades.airCapacityTicks(tier) / 1200,
                    SubmarineUpgrades.airCapacityTicks(tier + 1) / 1200);
            case ARMOR -> t("step.hp", Math.round(SubmarineUpgrades.maxHullHealth(tier)),
                    Math.round(SubmarineUpgrades.maxHullHealth(tier + 1)));
            default -> t("step", value(type, tier), value(type, tier + 1));
        };
    }

    /**
     * Below max, the row shows the next step; at max, a one-tier system shows only its value,
     * while others wrap it in the max caption.
     */
    private String rowValue(SubmarineUpgrades.Type type, int tier) {
        if (tier < type.maxTier()) return step(type, tier);
        return type.maxTier() == 1 ? value(type, tier) : t("max", value(type, tier));
    }

    /** The system's installed tier, read straight from the entity. */
    private int tier(SubmarineUpgrades.Type type) {
        return submarine.upgradeTier(type);
    }

    /**
     * Derived from the fitted upgrades: the armor tier (at least I) and the speed
     * tier plus one.
     */
    private String designation() {
        return t("designation", roman(Math.max(1, tier(SubmarineUpgrades.Type.ARMOR))), roman(tier(SubmarineUpgrades.Type.SPEED) + 1));
    }

    /*=== Rendering ===*/
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Blurs the world behind the screen, then lets the HUD extract its deferred subtitles.
        MenuWorld.blur(graphics);
        minecraft.gui.hud.extractDeferredSubtitles();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // Metrics and layout are recomputed every frame, so a resize or GUI-scale change takes
        // effect without waiting for init.
        m = Metrics.of(minecraft);
        layout();
        long now = System.nanoTime();
        // State updates run before any drawing: install detection, hover dwell, the hover sound,
        // the camera and the phase.
        watchInstalls(now);
        settleHover(now);
        hover.track(atPanel * 100 + atIndex);
        // Frame delta in seconds, capped at 50 ms so a stall cannot fling the spring; the first
        // frame assumes 1/60 s.
        float dt = lastFrame == 0L ? 1F / 60F : Math.min(0.05F, (now - lastFrame) / 1_000_000_000F);
        lastFrame = now;
        stepCamera(dt);
        advancePhase();
        // The idle spin pauses while the preview is being dragged and under reduced motion.
        if (!turning && !still()) dockTurn += DOCK_SPIN * dt;
        // The draw calls below refill hits; the order of adding sets mouse priority, since hitAt
        // searches newest first.
        hits.clear();
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            // Everything lays out in screen pixels; scale down to GUI pixels.
            pose.scale(1F / m.guiScale(), 1F / m.guiScale());
            MenuWorld.drawShade(graphics, frame.textures, m.menu(), SHADE, 1F);
            drawRing(graphics);
            // Projections must exist before panels and the base line are drawn, since both read
            // them and slabCentres.
            buildProjections();
            // The focused panel is drawn last, so it covers the others where they overlap.
            for (int i : drawOrder()) {
                drawPanel(graphics, i, partial);
            }
            drawBase(graphics);
            frame.drawFooter(graphics, font, m.menu(), describe(), hints(),
                    1F);
            // The callout floats above every panel, on a later stratum.
            graphics.nextStratum();
            // Runs after drawDock has set dockBox for this frame.
            drawCallout(graphics);
        } finally {
            pose.popMatrix();
        }
    }

    private void layout() {
        // t1 is the panel texel; the stage height and each panel width are snapped to whole
        // multiples of it.
        float t1 = m.t1();
        stageTop = Math.round(STAGE_TOP * m.height());
        // E.g. height 1080 with t1 3: 0.625 × 1080 = 675, which is exactly 225 texels.
        stageH = Math.round(PANEL_H * m.height() / t1) * t1;
        float gap = Math.round(GAP * m.width());
        float total = 2 * gap;
        for (int i = 0; i < 3; i++) {
            panelW[i] = Math.round(WIDTHS[i] * m.width() / t1) * t1;
            total += panelW[i];
        }
        // Centres the set: at 1920 wide with t1 3, widths 450, 570 and 567 plus two gaps of 35
        // total 1657, so x starts at round(131.5) = 132.
        float x = Math.round((m.width() - total) / 2F);
        for (int i = 0; i < 3; i++) {
            panelX[i] = x;
            x += panelW[i] + gap;
        }
    }

    /** Any tier rise counts as an install, whoever triggered it. */
    private void watchInstalls(long now) {
        for (int i = 0; i < SYSTEMS.length; i++) {
            SubmarineUpgrades.Type type = SYSTEMS[i];
            int tier = tier(type);
            // A fall only updates the snapshot; only a rise lights the row, blinks it, speaks the
            // installed line and, for some systems, starts the sweep.
            if (tier == seenTiers[i]) continue;
            boolean up = tier > seenTiers[i];
            if (up) {
                lit = type;
                litAt = now;
                blinkNow("row:" + i);
                say(t("line.installed", name(type), roman(tier), what(type).toLowerCase(Locale.ROOT), value(type, tier)));
                // Only armor and speed installs start the dock scan line.
                if (type == SubmarineUpgrades.Type.ARMOR || type == SubmarineUpgrades.Type.SPEED) swapAt = now;
            }
            seenTiers[i] = tier;
        }
        // The wait ends when the tier changes, the control session changes, or it
        // times out.
        if (pending != null && (tier(pending.type()) != pending.tier()
                || submarine.controlSession() != pending.session()
                || Util.getMillis() - pending.sentAt() > PENDING_MS)) {
            pending = null;
        }
    }

    /*=== Camera ===*/
    private void stepCamera(float dt) {
        // With reduced motion or flat panels, the camera snaps to the focus with no velocity.
        if (still() || flatPanels()) {
            camX = focus;
            camV = 0F;
            return;
        }
        // Damped spring stepped semi-implicitly: velocity first, then position from the new
        // velocity. E.g. focus 2, camX 1, camV 0, dt 1/60 gives force 150, camV 2.5 and camX ≈
        // 1.042.
        float force = STIFFNESS * (focus - camX) - DAMPING * camV;
        camV += force * dt;
        camX += camV * dt;
        // Snaps to rest once both the offset and the speed are tiny, so camX reaches the exact
        // integer that weight and the base marker compare against.
        if (Math.abs(focus - camX) < 0.0005F && Math.abs(camV) < 0.001F) {
            camX = focus;
            camV = 0F;
        }
    }

    private void advancePhase() {
        float t = ms(phaseAt);
        // OPEN ends at 610 ms (last start 150 + 460) and CLOSE at 250 ms (60 + 190); reduced
        // motion ends either at once.
        if (phase == Phase.OPEN && (still() || t >= OPEN_STARTS[2] + OPEN_LENGTH)) {
            phase = Phase.IDLE;
        } else if (phase == Phase.CLOSE && (still() || t >= CLOSE_STARTS[2] + CLOSE_LENGTH)) {
            phase = Phase.SHUT;
        }
    }

    /** 0 = shut, 1 = fully open. */
    private float openness(int i) {
        float t = ms(phaseAt);
        return switch (phase) {
            // Opening uses backOut, so a panel briefly passes 1 before settling; closing eases
            // down to 0. Each panel's clock starts at its own offset, and IDLE returns 1.
            case OPEN -> still() ? 1F : backOut(MenuPaint.clamp01((t - OPEN_STARTS[i]) / OPEN_LENGTH));
            case CLOSE -> 1F - MenuPaint.easeInOut(MenuPaint.clamp01((t - CLOSE_STARTS[i]) / CLOSE_LENGTH));
            case SHUT -> 0F;
            default -> 1F;
        };
    }

    /** Ease-out with a slight overshoot. */
    private static float backOut(float t) {
        // Back-out curve with overshoot 1.2: f(0) = 0 and f(1) = 1; e.g. t 0.8 gives u = -0.2 and
        // 1 + 0.04 × 0.76 = 1.0304.
        float s = 1.2F;
        float u = t - 1F;
        return 1F + u * u * ((s + 1F) * u + s);
    }

    /** How focused a panel is, 0..1. */
    private float weight(int i) {
        // Triangle falloff around camX: camX 1.3 gives panel 1 a weight of 0.7, panel 2 0.3 and
        // panel 0 zero.
        return Math.max(0F, 1F - Math.abs(camX - i));
    }

    private void buildProjections() {
        boolean flat = flatPanels();
        float lean = flat ? 0F : LEAN;
        // cam is the camera offset from the middle panel (-1..1); shift and yaw move against it,
        // e.g. camX 2 shifts the set left by 3% of the width and yaws it -4°.
        float cam = camX - 1F;
        float shift = flat ? 0F : -cam * SHIFT * m.width();
        float yaw = flat ? 0F : -cam * YAW;
        float originX = m.width() / 2F;
        float originY = stageTop + stageH / 2F;
        float distance = PERSPECTIVE * m.width();
        // The perspective centre sits 46% of the way down the stage.
        float perspectiveY = stageTop + 0.46F * stageH;
        for (int i = 0; i < 3; i++) {
            float weight = weight(i);
            // +1 for the left panel and -1 for the right, giving the lean its sign; the middle
            // panel does not lean.
            int side = i == 0 ? 1 : i == 2 ? -1 : 0;
            // Side panels lean back, less so as they gain focus.
            float settled = side * lean * (1F - 0.6F * weight);
            float lift = flat ? 0F : LIFT * m.t2() * weight;
            float open = openness(i);
            float panelYaw = 0F;
            float pitch = 0F;
            float scale = 1F;
            if (side != 0) {
                // While opening, side panels swing in from nearly edge-on: an unfocused left panel
                // at open 0 has yaw 20 + 68 = 88°, and at open 1 just the settled lean.
                panelYaw = settled + (1F - open) * side * (88F - Math.abs(settled));
            } else {
                // The middle panel instead grows from 90% scale and tips up from a 14° pitch.
                scale = 0.9F + 0.1F * open;
                pitch = (1F - open) * 14F;
            }
            // Hinges: the left panel turns about its right edge, the right panel about its left
            // edge and the middle one about its centre, so the side panels fold toward the middle.
            float hingeX = i == 0 ? panelX[i] + panelW[i] : i == 2 ? panelX[i] : panelX[i] + panelW[i] / 2F;
            Matrix4f matrix = PanelProjection.panelMatrix(originX, originY, shift, yaw,
                    panelX[i], stageTop, hingeX, originY, lift, panelYaw, pitch, scale);
            // Alpha is open × 2.2 clamped, so a panel is fully opaque by open ≈ 0.45, well before
            // its motion ends.
            projections[i] = new PanelProjection(matrix, distance, originX, perspectiveY,
                    MenuPaint.clamp01(open * 2.2F), panelW[i], stageH);
            // Screen x of the centre of the panel's 16-t1 header, which the base marker slides
            // between.
            slabCentres[i] = projections[i].centre(0F, 0F, panelW[i], 16 * m.t1())[0];
        }
    }

    /** Least-focused panels first, so the focused one draws on top. */
    private int[] drawOrder() {
        // Arrays.sort on objects is stable, so panels with equal weights keep their index order.
        Integer[] order = {0, 1, 2};
        Arrays.sort(order, (a, b) -> Float.compare(weight(a), weight(b)));
        return new int[]{order[0], order[1], order[2]};
    }

    private void drawPanel(GuiGraphicsExtractor graphics, int i, float partial) {
        PanelProjection pj = projections[i];
        // A panel whose projection alpha is still zero adds no draws and no hits.
        if (pj.alpha <= 0F) return;
        PanelPainter pp = new PanelPainter(graphics, pj, SLICE_TEXELS * m.t1());
        float w = panelW[i];
        float t1 = m.t1();
        // Panel size in t1 texels, at least 1×1; it is part of the cache variant, so a new size
        // paints a new body.
        int cols = Math.max(1, Math.round(w / t1));
        int rows = Math.max(1, Math.round(stageH / t1));
        boolean nearRight = i == 2;
        MenuTextures.Tex body = frame.textures.get("body_" + i, cols + "x" + rows + "/" + nearRight,
                () -> InventoryArt.panelBody(cols, rows, nearRight));
        pp.tex(PanelPainter.Layer.GROUND, body, 0, 0, t1, -1);
        drawSlab(pp, i, cols);
        switch (i) {
            case 0 -> drawVessel(pp);
            case 1 -> drawDock(graphics, pp, partial);
            default -> drawUpgrades(pp);
        }
        // Unfocused panels dim.
        float dim = DIM * (1F - weight(i));
        // The dim grows as focus falls: weight 0.5 gives 0.42 × 0.5 = 0.21, weight 0 the full DIM.
        if (dim > 0F) pp.fill(PanelPainter.Layer.OVER, 0, 0, w, stageH, MenuPaint.fade(SLAB_INK, dim));
        pp.flush();
    }

    /*=== Panel slabs ===*/
    private void drawSlab(PanelPainter pp, int i, int cols) {
        float t1 = m.t1();
        // The middle panel flares both ways; the side panels flare toward the middle.
        String flare = i == 1 ? "both" : i == 2 ? "left" : "right";
        // Glow ramps from weight 0.2 to 0.8, e.g. weight 0.5 gives 0.5.
        float glow = MenuPaint.clamp01((weight(i) - 0.2F) / 0.6F);
        drawSlabPlate(pp, InventoryArt.slab(false, flare), flare, cols, -1);
        // A lit copy of the slab is laid over the plain one, tinted by glow, rather than replacing
        // it.
        if (glow > 0F) drawSlabPlate(pp, InventoryArt.slab(true, flare), flare, cols, MenuPaint.white(glow));
        String title = t(i == 0 ? "panel.vessel" : i == 1 ? "panel.dock" : "panel.upgrades");
        int ink = mix(SLAB_INK_DIM, SLAB_INK, glow);
        float w = panelW[i];
        // The dock slab shows only a centred title, with no kicker.
        if (i == 1) {
            pp.textCentred(font, title, w / 2F,
                    (16 * t1 - 16 * t1) / 2F, t1, 2 * t1, ink);
            return;
        }
        float inset = 10 * t1;
        float titleTop = t1;
        // The vessel kicker is the designation; the upgrades kicker reads fitted only when every
        // system is at its max tier.
        String kicker = i == 0 ? designation()
                : fittedCount() == SYSTEMS.length ? t("kicker.fitted") : t("kicker.free");
        float titleW = PanelPainter.width(font, title, t1, 2 * t1);
        float kickerW = PanelPainter.width(font, kicker, m.t3(), 2 * m.t3());
        float kickerY = titleTop + 16 * t1 - 16 * m.t3() - 5 * t1;
        // Narrow panels drop the kicker rather than let it collide with the title.
        boolean fits = kickerW <= w - 2 * inset - titleW - 6 * t1 - 12 * t1;
        int kickerInk = mix(SLAB_INK_DIM, KICKER_ON_PAPER, glow);
        // The upgrades panel mirrors the layout from its right edge, with the kicker to the left
        // of the title.
        if (i == 2) {
            pp.textRight(font, title, w - inset, titleTop, t1, 2 * t1, ink);
            if (fits) pp.textRight(font, kicker, w - inset - titleW - 6 * t1, kickerY, m.t3(), 2 * m.t3(), kickerInk);
        } else {
            pp.text(font, title, inset, titleTop, t1, 2 * t1, ink);
            if (fits) pp.text(font, kicker, inset + titleW + 6 * t1, kickerY, m.t3(), 2 * m.t3(), kickerInk);
        }
    }

    private int fittedCount() {
        int count = 0;
        for (SubmarineUpgrades.Type type : SYSTEMS) if (tier(type) >= type.maxTier()) count++;
        return count;
    }

    /**
     * Per-byte linear blend over all four channels, alpha included, with t clamped to 0..1; e.g. a
     * channel going from 0x00 to 0xFF at t 0.5 rounds to 0x80.
     */
    private static int mix(int from, int to, float t) {
        float k = MenuPaint.clamp01(t);
        int colour = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int fromChannel = (from >>> shift) & 0xFF;
            int toChannel = (to >>> shift) & 0xFF;
            colour |= Math.round(fromChannel + (toChannel - fromChannel) * k) << shift;
        }
        return colour;
    }

    private void drawSlabPlate(PanelPainter pp, MenuTextures.Tex slab, String flare, int cols, int tint) {
        float t1 = m.t1();
        // Builds the header from two regions of a 400-column slab: a flare cap of at most 28
        // columns (a quarter of cols for both sides, a third otherwise) and a head filling the
        // rest. E.g. 150 columns flaring right: cap 28, head 122.
        int cap = Math.min(28, cols / ("both".equals(flare) ? 4 : 3));
        int head = Math.max(0, cols - cap);
        // A left flare draws the cap first and the head after it; otherwise the head comes first
        // and the cap ends the header.
        if ("left".equals(flare)) {
            pp.tex(PanelPainter.Layer.PLATES, slab, 0, 0, t1, 0, 0, cap, 16, tint);
            pp.tex(PanelPainter.Layer.PLATES, slab, cap * t1, 0, t1, 400 - head, 0, head, 16, tint);
        } else {
            pp.tex(PanelPainter.Layer.PLATES, slab, 0, 0, t1, 0, 0, head, 16, tint);
            pp.tex(PanelPainter.Layer.PLATES, slab, head * t1, 0, t1, 400 - cap, 0, cap, 16, tint);
        }
    }

    /*=== Panel bodies ===*/
    /** A section divider: rule lines, a flourish and a label. */
    private float sectionRule(PanelPainter pp, float x, float y, float width, String label) {
        float u = m.t2();
        // Laid out in t2 texels with at least 40 columns; the method returns the y 23 texels below
        // its top, so callers can chain sections.
        int cols = Math.max(40, Math.round(width / u));
        MenuTextures.Tex lines = frame.textures.get("rule_" + cols, String.valueOf(cols),
                () -> InventoryArt.ruleLines(cols));
        pp.tex(PanelPainter.Layer.PLATES, lines, x, y, u, -1);
        int fly = InventoryArt.flourishAt(cols);
        // The flourish is placed 15 texels left of the column InventoryArt.flourishAt reports.
        pp.tex(PanelPainter.Layer.STRIPS, InventoryArt.flourish(), x + (fly - 15) * u, y, u, -1);
        float mid = y + 10 * u;
        pp.text(font, label, x + 8 * u, Math.round(mid - 8 * u + u), u, 2 * u, 0xFFEEF1F5);
        return y + 23 * u;
    }

    private MenuTextures.Tex plate(String name, int cols, int rows, int[] body, int[] lit) {
        // Cached under "plate_" plus the name with the size as variant; the colour triples reach
        // paintRowPlate through the supplier.
        return frame.textures.get("plate_" + name, cols + "x" + rows,
                () -> BleachCatalogScreen.paintRowPlate(cols, rows, body, lit));
    }

    private MenuTextures.Tex well(int n, boolean paper) {
        return frame.textures.get("well_" + n + (paper ? "_paper" : ""), String.valueOf(n),
                () -> BleachCatalogScreen.paintWell(n, paper));
    }

    /** The selected row's strip opens in three held steps. */
    private float stripOpen() {
        return still() ? 1F : MenuPaint.heldStep(ms(selectedAt) / STRIP_OPEN_MS, 3);
    }

    /**
     * Blinks over 240 ms in four 60 ms quarters, dropping to 0.25 in the second and fourth; e.g.
     * 70 ms is quarter 1, giving 0.25. Expired entries are removed here, and reduced motion always
     * yields 1.
     */
    private float blink(String key) {
        Long started = blinks.get(key);
        if (started == null || still()) return 1F;
        float t = ms(started);
        if (t >= BLINK_MS) {
            blinks.remove(key);
            return 1F;
        }
        return ((int) (t / (BLINK_MS / 4F))) % 2 == 1 ? 0.25F : 1F;
    }

    private void blinkNow(String key) {
        blinks.put(key, System.nanoTime());
    }

    private boolean selected(int panel, int index) {
        return atPanel == panel && atIndex == index;
    }

    /*=== Vessel ===*/
    private void drawVessel(PanelPainter pp) {
        PanelProjection pj = pp.projection();
        float u = m.t2();
        float pad = 9 * u;
        float width = panelW[0] - pad * 2;
        // Content starts below the 16-t1 slab header, with the readings rule first.
        float y = sectionRule(pp, pad, 16 * m.t1() + 8 * u, width, t("rule.readings")) + 4 * u;
        // Gauge plate width in t2 texels, at least 25.
        int cols = Math.max(25, Math.round(width / u));
        MenuTextures.Tex plate = plate("gauge", cols, GAUGE_ROWS, PLATE_HOVER, PLATE_HOVER_LIT);
        double depth = submarine.currentDepth();
        int limit = submarine.maxDepth();
        int air = submarine.airRemainingTicks();
        // Capacity and max hull are raised to at least 1 so the fractions below never divide by
        // zero.
        int capacity = Math.max(1, submarine.airCapacityTicks());
        float hull = submarine.hullHealth();
        float maxHull = Math.max(1F, submarine.maxHullHealth());
        int over = submarine.overDepthTicks();
        // Danger text blinks on a 400 ms half-period of wall-clock time; reduced motion keeps it
        // visible.
        boolean blinkOn = still() || (System.currentTimeMillis() / 400L) % 2L == 0L;
        // DEPTH gauge
        int depthColour = 0xFFEEF1F5;
        int stateColour = 0xFFB7BEC9;
        String depthState;
        // Order matters: the surface state beats any over-depth state, and failed (300 or more
        // over-depth ticks) beats the countdown.
        if (depth < 1D) {
            depthState = t("state.surface");
            stateColour = GOOD;
        } else if (over >= 300) {
            depthState = t("state.failed");
            stateColour = DANGER;
            depthColour = DANGER;
        } else if (over > 0) {
            // Seconds left before 300 over-depth ticks, rounded up: over 250 gives (50 + 19) / 20
            // = 3.
            depthState = t("state.over", Math.max(0, (300 - over + 19) / 20));
            stateColour = DANGER;
            depthColour = DANGER;
        } else if (depth >= limit * 0.85D) {
            depthState = t("state.near");
            stateColour = CAUTION;
            depthColour = CAUTION;
        } else {
            // Reports the remaining distance to the limit, never below 0.
            depthState = t("state.safe", Math.max(0L, Math.round(limit - depth)));
        }
        // The bar spans 125% of the limit, so the limit itself lands at 0.8 of the track, where
        // the tick is drawn.
        y = gauge(pp, pj, 0, pad, y, width, plate, t("gauge.depth"), t("value.depth", Math.round(depth)),
                "/ " + limit, (float) (depth / (limit * 1.25D)), depthColour,
                depthState, stateColour, stateColour == DANGER && !blinkOn, 0.8F);
        // AIR gauge
        int airColour = 0xFFEEF1F5;
        int airStateColour = 0xFFB7BEC9;
        String airState;
        // Checked in order: full, empty, the last 1,200 ticks, then a quarter of capacity. E.g.
        // capacity 6000 and air 1400 is above 1200 but under 1500, so low.
        if (air >= capacity) {
            airState = t("air.full");
            airStateColour = GOOD;
        } else if (air <= 0) {
            airState = t("air.empty");
            airStateColour = DANGER;
            airColour = DANGER;
        } else if (air <= 1_200) {
            airState = t("air.minute");
            airStateColour = DANGER;
            airColour = DANGER;
        } else if (air <= capacity * 0.25F) {
            airState = t("air.low");
            airStateColour = CAUTION;
            airColour = CAUTION;
        } else {
            airState = t("air.drawing");
        }
        // The air gauge draws no tick (-1).
        y = gauge(pp, pj, 1, pad, y, width, plate, t("gauge.air"), clock(air), "/ " + clock(capacity),
                (float) air / capacity, airColour, airState, airStateColour,
                airStateColour == DANGER && !blinkOn, -1F);
        // HULL gauge
        float share = hull / maxHull;
        // Hull bands: at or under 25% critical, at or under 50% damaged, otherwise sound.
        String hullState = share <= 0.25F ? t("hull.critical")
                : share <= 0.5F ? t("hull.damaged") : t("hull.sound");
        int hullColour = share <= 0.25F ? DANGER : share <= 0.5F ? CAUTION : 0xFFEEF1F5;
        y = gauge(pp, pj, 2, pad, y, width, plate, t("gauge.hull"), String.valueOf(Math.round(hull)),
                t("value.hp", Math.round(maxHull)).replaceFirst("^", "/ "),
                share, hullColour, hullState, hullColour == 0xFFEEF1F5 ? 0xFFB7BEC9 : hullColour, false, -1F);
        y = sectionRule(pp, pad, y + 4 * u, width, t("rule.systems")) + 4 * u;
        int speed = tier(SubmarineUpgrades.Type.SPEED);
        // The three system lines continue the vessel hit indices at 3, 4 and 5 after the gauges 0
        // to 2.
        y = line(pp, pj, 3, pad, y, width, t("system.thrust"),
                speed > 0 ? t("thrust.bonus", speed * 5, roman(speed + 1)) : t("thrust.standard"), 0xFFEEF1F5);
        boolean lights = submarine.lightsEnabled();
        y = line(pp, pj, 4, pad, y, width, t("system.lights"),
                lights ? t("on") : t("off"), lights ? GOOD : 0xFF8B93A0);
        String night;
        int nightColour;
        // Night vision has three states: not fitted, fitted and on, fitted and off.
        if (!submarine.hasNightVisionUpgrade()) {
            night = t("not_fitted");
            nightColour = 0xFF8B93A0;
        } else if (submarine.nightVisionEnabled()) {
            night = t("on");
            nightColour = GOOD;
        } else {
            night = t("off");
            nightColour = 0xFF8B93A0;
        }
        // The last row, so its returned y is not needed.
        line(pp, pj, 5, pad, y, width, t("system.night"), night, nightColour);
    }

    /** One gauge row: label and value over a track, a filled reading, then a status line. */
    private float gauge(PanelPainter pp, PanelProjection pj, int index, float x, float y, float width,
                        MenuTextures.Tex plate, String label, String value, String of,
                        float fraction, int valueColour, String state, int stateColour,
                        boolean hideState, float tick) {
        float u = m.t2();
        float h = GAUGE_ROWS * u;
        // The whole gauge is one hit on panel 0 at its index; its plate is drawn only while
        // selected.
        hits.add(new Hit(pj.quad(x, y, width, h), 0, index));
        if (selected(0, index)) pp.tex(PanelPainter.Layer.PLATES, plate, x, y, u, -1);
        float inner = x + 6 * u;
        float innerW = width - 12 * u;
        float small = m.t3() * 1.5F;
        float top = y + 3 * u;
        // The label is dropped by the height difference so its bottom lines up with the full-size
        // value.
        pp.text(font, label.toUpperCase(Locale.ROOT), inner, top + 16 * u - 16 * small, small, 2 * m.t3(), 0xFFB7BEC9);
        // The value carries the colour; the ceiling stays a quiet figure.
        float ofW = PanelPainter.width(font, of, m.t3(), m.t3());
        pp.textRight(font, of, inner + innerW, top + 16 * u - 16 * m.t3(), m.t3(), m.t3(), 0xFFB7BEC9);
        pp.textRight(font, value.toUpperCase(Locale.ROOT), inner + innerW - ofW - 3 * u, top, u, u, valueColour);
        float barY = top + 16 * u + 3 * u;
        float barH = GAUGE_BAR * u;
        pp.fill(PanelPainter.Layer.STRIPS, inner, barY, inner + innerW, barY + u, TRACK_LIT);
        pp.fill(PanelPainter.Layer.STRIPS, inner, barY + u, inner + innerW, barY + barH, TRACK);
        // The fraction is clamped, so a reading past the span fills only the track.
        float fill = innerW * MenuPaint.clamp01(fraction);
        int barColour = valueColour == 0xFFEEF1F5 ? 0xFFEEF1F5 : valueColour;
        if (fill > 0F) {
            // The filled bar's bottom texel row is drawn at 65% strength.
            pp.fill(PanelPainter.Layer.WELLS, inner, barY, inner + fill, barY + barH - u, barColour);
            pp.fill(PanelPainter.Layer.WELLS, inner, barY + barH - u, inner + fill, barY + barH,
                    MenuPaint.fade(barColour, 0.65F));
        }
        if (tick >= 0F) {
            // The tick snaps to whole t2 texels: with u 2 and innerW 300, tick 0.8 gives
            // round(120) × 2 = 240.
            float tx = inner + Math.round(innerW * tick / u) * u;
            pp.fill(PanelPainter.Layer.ICONS, tx, barY - u, tx + u, barY + barH + u, DANGER);
        }
        // hideState blanks the status on the off beat of a danger blink.
        if (!hideState) {
            pp.text(font, state.toUpperCase(Locale.ROOT), inner, barY + barH + 3 * u, m.t3(), 2 * m.t3(), stateColour);
        }
        return y + (GAUGE_ROWS + 3) * u;
    }

    /** A label/value row; the selected one gets a plate with a lighter top edge. */
    private float line(PanelPainter pp, PanelProjection pj, int index, float x, float y, float width,
                       String label, String now, int colour) {
        float u = m.t2();
        float h = LINE_ROWS * u;
        hits.add(new Hit(pj.quad(x, y, width, h), 0, index));
        float small = m.t3() * 1.5F;
        boolean selected = selected(0, index);
        if (selected) {
            // The selected line gets a plate starting one texel above it, with that top row in a
            // second colour.
            pp.fill(PanelPainter.Layer.PLATES, x, y - u, x + width, y + h, 0xE6212633);
            pp.fill(PanelPainter.Layer.PLATES, x, y - u, x + width, y, 0xE6566076);
        }
        float textY = y + (h - 16 * small) / 2F;
        float labelW = pp.text(font, label.toUpperCase(Locale.ROOT), x + 6 * u, textY, small, 2 * m.t3(),
                selected ? 0xFFEEF1F5 : 0xFFB7BEC9);
        String shown = now.toUpperCase(Locale.ROOT);
        // Room for the value after both 6-texel insets, the label's width and a 6-texel gap.
        float room = width - 12 * u - labelW - 6 * u;
        if (PanelPainter.width(font, shown, small, m.t3()) <= room) {
            pp.textRight(font, shown, x + width - 6 * u, textY, small, m.t3(), colour);
        } else {
            // Narrow panel: the smaller size, then an ellipsis.
            float tiny = m.t3();
            if (PanelPainter.width(font, shown, tiny, m.t3()) > room) {
                // The ellipsis is applied only when even the smaller size overflows.
                shown = CharacterSelectType.ellipsise(font, shown, tiny, m.t3(), Math.max(1, Math.round(room)));
            }
            // The smaller text is moved down so its bottom lines up with the larger size.
            pp.textRight(font, shown, x + width - 6 * u, textY + 16 * small - 16 * tiny, tiny, m.t3(), colour);
        }
        return y + (LINE_ROWS + 2) * u;
    }

    static String clock(int ticks) {
        // Ticks to m:ss at 20 ticks per second, negatives shown as 0:00; e.g. 2460 ticks is 123 s,
        // shown as 2:03.
        int seconds = Math.max(0, ticks) / 20;
        return "%d:%02d".formatted(seconds / 60, seconds % 60);
    }

    /*=== The dock ===*/
    private void drawDock(GuiGraphicsExtractor graphics, PanelPainter pp, float partial) {
        PanelProjection pj = pp.projection();
        float u = m.t2();
        float left = 6 * u;
        float width = panelW[1] - 12 * u;
        float top = 16 * m.t1() + 6 * u;
        float plateH = 26 * u;
        // The preview box fills from below the header down to above the 26-texel name plate and a
        // further 10-texel margin.
        float height = stageH - top - plateH - 10 * u;
        // The whole box is a single hit, index 0 on panel 1; a click there starts a drag turn.
        hits.add(new Hit(pj.quad(left, top, width, height), 1, 0));
        int floorCols = Math.max(8, Math.round(width / u));
        MenuTextures.Tex floor = frame.textures.get("floor", floorCols + "x40",
                () -> InventoryArt.floor(floorCols, 40));
        pp.tex(PanelPainter.Layer.WELLS, floor, left, top + height - 52 * u, u, -1);
        if (selected(1, 0)) {
            int bc = Math.max(8, Math.round(width / u));
            int br = Math.max(8, Math.round(height / u));
            MenuTextures.Tex corners = frame.textures.get("brackets", bc + "x" + br,
                    () -> InventoryArt.brackets(bc, br));
            pp.tex(PanelPainter.Layer.WELLS, corners, left, top, u, -1);
        }
        // Reset every frame and set only when the preview is actually drawn, which gates
        // drawCallout.
        dockBox = null;
        // The model preview is drawn only once the panel is nearly opaque and the screen is not
        // closing.
        if (pj.alpha >= 0.98F && phase != Phase.CLOSE && phase != Phase.SHUT) {
            float[] quad = pj.quad(left, top, width, height);
            // Axis-aligned screen-pixel bounds taken from the projected quad's corner coordinates.
            float x0 = Math.min(quad[0], quad[6]);
            float x1 = Math.max(quad[2], quad[4]);
            float y0 = Math.min(quad[1], quad[3]);
            float y1 = Math.max(quad[5], quad[7]);
            dockBox = new float[]{x0, y0, x1, y1};
            SubmarineUpgrades.Type shown = shownSystem();
            float glow = 0F;
            if (shown != null) {
                // Glow breathes between 0.1 and 0.3 on a sine of wall-clock time (fixed at 0.24
                // under reduced motion), plus up to 0.6 just after an install of the shown system,
                // capped at 0.85.
                float breath = still() ? 0.24F : 0.2F + 0.1F * (float) Math.sin(System.currentTimeMillis() / 380D);
                float flash = lit == shown ? Math.max(0F, 1F - ms(litAt) / LIT_MS) : 0F;
                glow = Math.min(0.85F, breath + 0.6F * flash);
            }
            // The model parts to highlight for the shown system; none while the vessel panel has
            // focus.
            Set<String> bones = shown == null ? Set.of() : PARTS.get(shown);
            // Copied into locals for the deferred draw below.
            float turn = dockTurn;
            float gl = glow;
            // Queued through pp.run on the WELLS layer; the box is divided by the GUI scale
            // because the preview is submitted in GUI pixels.
            pp.run(PanelPainter.Layer.WELLS, () -> {
                float gui = m.guiScale();
                Matrix3x2fStack pose = graphics.pose();
                pose.pushMatrix();
                try {
                    // The preview draws with an identity pose, in GUI pixels.
                    pose.identity();
                    SubmarinePreview.submit(graphics, submarine,
                            Math.round(x0 / gui), Math.round(y0 / gui),
                            Math.round(x1 / gui), Math.round(y1 / gui),
                            Math.clamp(partial, 0F, 1F), turn, bones, gl);
                } finally {
                    pose.popMatrix();
                }
            });
        }
        // Name plate: the designation, then the drag hint below it at the smaller size.
        float plateTop = stageH - plateH - 4 * u;
        pp.textCentred(font, designation().toUpperCase(Locale.ROOT),
                panelW[1] / 2F, plateTop + 3 * u, m.t3() * 1.5F, 2 * m.t3(), 0xFFEEF1F5);
        pp.textCentred(font, t("dock.drag").toUpperCase(Locale.ROOT),
                panelW[1] / 2F, plateTop + 3 * u + 16 * m.t3() * 1.5F + 3 * u,
                m.t3(), 2 * m.t3(), 0xFF8B93A0);
    }

    /**
     * The dock's callout: a two-line label chip at the box's top corner, with a
     * leader line from the shown system's part on the model. Also draws the scan
     * line that follows an armor or speed install.
     */
    private void drawCallout(GuiGraphicsExtractor graphics) {
        if (dockBox == null) return;
        // Painted in flat screen space rather than on a panel, so the chip and leader are not
        // skewed.
        PanelPainter pp = new PanelPainter(graphics, PanelProjection.screen(m.width(), m.height()), SLICE_TEXELS * m.t1());
        float u = m.t2();
        float gui = m.guiScale();
        int bx0 = Math.round(dockBox[0] / gui);
        int by0 = Math.round(dockBox[1] / gui);
        int bx1 = Math.round(dockBox[2] / gui);
        int by1 = Math.round(dockBox[3] / gui);
        // After an install a scan line descends the preview with a faint tint above it.
        float swap = swapAt == Long.MIN_VALUE || still() ? 1F : ms(swapAt) / SWAP_MS;
        if (swap < 1F) {
            float y = dockBox[1] + (dockBox[3] - dockBox[1]) * swap;
            // Alpha follows a half sine: 0 at both ends and 1 midway down the box.
            float alpha = (float) Math.sin(Math.PI * swap);
            pp.fill(PanelPainter.Layer.OVER, dockBox[0], y - 6 * u, dockBox[2], y, MenuPaint.fade(0x40B9C6F2, alpha));
            pp.fill(PanelPainter.Layer.OVER, dockBox[0], y, dockBox[2], y + u, MenuPaint.fade(0xFFEEF1F5, alpha));
        }
        SubmarineUpgrades.Type shown = shownSystem();
        if (shown == null) {
            pp.flush();
            return;
        }
        float[] anchor = ANCHORS.get(shown);
        // Projects the model-space anchor with the same turn as the preview, so the leader follows
        // the rotating model.
        float[] at = SubmarinePreview.project(bx0, by0, bx1, by1, dockTurn, anchor[0], anchor[1], anchor[2]);
        // Snap the projected anchor to the texel grid so the dot and leader line up.
        float ax = Math.round((at[0] * gui) / u) * u;
        float ay = Math.round((at[1] * gui) / u) * u;
        int t = tier(shown);
        String title = (part(shown) + " · " + name(shown) + (t > 0 ? " " + roman(t) : "")).toUpperCase(Locale.ROOT);
        String next = rowValue(shown, t).toUpperCase(Locale.ROOT);
        float small = m.t3() * 1.5F;
        float labelW = Math.max(PanelPainter.width(font, title, small, m.t3()),
                PanelPainter.width(font, next, m.t3(), m.t3())) + 10 * u;
        float labelH = 16 * small + 16 * m.t3() + 8 * u;
        // The chip goes on the side opposite the anchor: an anchor in the left half puts the chip
        // in the right corner.
        boolean right = ax < (dockBox[0] + dockBox[2]) / 2F;
        float lx = right ? Math.round((dockBox[2] - 8 * u - labelW) / u) * u : dockBox[0] + 8 * u;
        float ly = dockBox[1] + 10 * u;
        // The leader turns at the chip's vertical middle, snapped to the texel grid.
        float rowY = Math.round((ly + labelH / 2F) / u) * u;
        float edge = right ? lx : lx + labelW;
        int rule = 0xD9EEF1F5;
        // A 3×3-texel dot on the anchor, a vertical leader to the chip's row, then a horizontal
        // run to the chip's near edge.
        pp.fill(PanelPainter.Layer.PLATES, ax - u, ay - u, ax + 2 * u, ay + 2 * u, rule);
        pp.fill(PanelPainter.Layer.PLATES, ax, Math.min(rowY, ay), ax + u, Math.max(rowY, ay), rule);
        pp.fill(PanelPainter.Layer.PLATES, Math.min(ax, edge), rowY, Math.max(ax, edge) + u, rowY + u, rule);
        int cols = Math.max(1, Math.round(labelW / u));
        int rows = Math.max(1, Math.round(labelH / u));
        MenuTextures.Tex chip = frame.textures.get("callout", cols + "x" + rows,
                () -> MenuChrome.paintChip(cols, rows));
        pp.tex(PanelPainter.Layer.STRIPS, chip, lx, ly, u, -1);
        pp.text(font, title, lx + 5 * u, ly + 3 * u, small, m.t3(), 0xFF0A0C11);
        pp.text(font, next, lx + 5 * u, ly + 5 * u + 16 * small, m.t3(), m.t3(), KICKER_ON_PAPER);
        pp.flush();
    }

    /** The system the dock highlights; none while the vessel panel has focus. */
    private SubmarineUpgrades.Type shownSystem() {
        return focus == 0 ? null : SYSTEMS[sys];
    }

    /*=== Upgrades ===*/
    private void drawUpgrades(PanelPainter pp) {
        PanelProjection pj = pp.projection();
        float u = m.t2();
        float pad = 9 * u;
        float width = panelW[2] - pad * 2;
        int cols = Math.max(25, Math.round(width / u));
        MenuTextures.Tex plate = plate("upgrade", cols, UPGRADE_ROW, PLATE, PLATE_LIT);
        MenuTextures.Tex strip = frame.textures.get("upgrade_strip", cols + "x" + UPGRADE_ROW,
                () -> BleachCatalogScreen.paintStrip(cols, UPGRADE_ROW));
        MenuTextures.Tex well = well(UPGRADE_WELL, false);
        MenuTextures.Tex wellPaper = well(UPGRADE_WELL, true);
        // Rows start under the slab header and step by row height plus the 3-texel gap.
        float y = 16 * m.t1() + 8 * u;
        for (int index = 0; index < SYSTEMS.length; index++) {
            SubmarineUpgrades.Type type = SYSTEMS[index];
            int t = tier(type);
            float h = UPGRADE_ROW * u;
            // Each row is a hit on panel 2 at its system index, which selecting also copies into
            // sys.
            hits.add(new Hit(pj.quad(pad, y, width, h), 2, index));
            boolean selected = selected(2, index);
            // The row tint blinks after an install, or after an install attempt on a maxed system.
            int tint = MenuPaint.white(blink("row:" + index));
            // The strip opens over the selected row only.
            pp.tex(PanelPainter.Layer.PLATES, plate, pad, y, u, tint);
            if (selected) pp.tex(PanelPainter.Layer.STRIPS, strip, pad, y, u, 0, 0,
                    Math.max(1, Math.round(strip.width() * stripOpen())), strip.height(), tint);
            float wellX = pad + 4 * u;
            float wellY = y + (h - UPGRADE_WELL * u) / 2F;
            pp.tex(PanelPainter.Layer.WELLS, selected ? wellPaper : well, wellX, wellY, u, tint);
            MenuTextures.Tex icon = frame.icon("system_" + type.name().toLowerCase(Locale.ROOT), ICONS.get(type));
            // The icon is centred in the 22-texel well; a null icon is skipped.
            if (icon != null) pp.tex(PanelPainter.Layer.ICONS, icon,
                    wellX + (22 - icon.width()) * u / 2F, wellY + (22 - icon.height()) * u / 2F, u,
                    selected ? 0xFF2B52F0 : 0xFFEEF1F5);
            float textX = wellX + UPGRADE_WELL * u + 6 * u;
            // A small kicker over the name.
            float textH = 16 * m.t3() + 3 * u + 16 * u;
            float textTop = y + (h - textH) / 2F;
            pp.text(font, what(type).toUpperCase(Locale.ROOT), textX, textTop,
                    m.t3(), 2 * m.t3(), selected ? KICKER_ON_PAPER : 0xFFB7BEC9);
            float right = pad + width - 10 * u;
            // Tier pips, laid out backward from the right edge; the newly installed
            // tier flashes.
            float pip = 5 * u;
            float pipsY = textTop;
            // The newest pip flashes for LIT_MS after an install, toggling every 150 ms.
            boolean lighting = lit == type && ms(litAt) < LIT_MS;
            boolean flashOn = still() || ((int) (ms(litAt) / 150F)) % 2 == 0;
            // Pips are laid out from the right edge with pip 0 leftmost, and pip p is on when p is
            // below the tier; e.g. maxTier 3 at tier 1 lights only the leftmost.
            for (int p = type.maxTier() - 1; p >= 0; p--) {
                float px = right - (type.maxTier() - p) * (pip + 2 * u) + 2 * u;
                boolean on = p < t;
                int colour;
                // Only the pip of the newest tier (t - 1) flashes.
                if (lighting && p == t - 1) {
                    colour = selected ? (flashOn ? 0xFF0A0C11 : 0xFF2B52F0) : (flashOn ? -1 : 0xFFB9C6F2);
                } else if (on) {
                    colour = selected ? 0xFF2B52F0 : 0xFFB9C6F2;
                } else {
                    colour = selected ? KICKER_ON_PAPER : 0xFF8B93A0;
                }
                MenuTextures.Tex pipTex = frame.icon(on ? "pip_on" : "pip_off",
                        on ? PIP_ON : PIP_OFF);
                if (pipTex != null) pp.tex(PanelPainter.Layer.ICONS, pipTex, px, pipsY, u, colour);
            }
            // While this system's install awaits the server, the row shows installing instead of
            // its step.
            boolean waiting = pending != null && pending.type() == type;
            String value = (waiting ? t("act.installing") : rowValue(type, t)).toUpperCase(Locale.ROOT);
            int valueColour = selected
                    ? (t >= type.maxTier() ? KICKER_ON_PAPER : ON_PAPER_VALUE)
                    : t >= type.maxTier() ? 0xFFB7BEC9 : 0xFFB9C6F2;
            // The value owns the row's right edge; a long name shrinks the value first.
            float small = m.t3() * 1.5F;
            float nameY = textTop + 16 * m.t3() + 3 * u;
            String name = name(type).toUpperCase(Locale.ROOT);
            float valueScale = small;
            float valueW = PanelPainter.width(font, value, small, m.t3());
            // If the full-size name cannot fit beside the full-size value, the value drops to the
            // small size first.
            if (PanelPainter.width(font, name, small, m.t3()) > right - valueW - 6 * u - textX) {
                valueScale = m.t3();
                valueW = PanelPainter.width(font, value, valueScale, m.t3());
            }
            pp.textRight(font, value, right, nameY + (16 * u - 16 * valueScale), valueScale, m.t3(), valueColour);
            // drawName then fits the name into the room left of the value.
            drawName(pp, name, textX, nameY, right - valueW - 6 * u - textX,
                    selected ? 0xFF0A0C11 : 0xFFEEF1F5);
            y += (UPGRADE_ROW + UPGRADE_GAP) * u;
        }
        // DETAILS: name and level, the system's account, then the current step.
        y = sectionRule(pp, pad, y + 3 * u, width, t("rule.details")) + 3 * u;
        // The details follow sys, the selected system, which stays put while the ACT bar is
        // selected.
        SubmarineUpgrades.Type type = SYSTEMS[sys];
        int t = tier(type);
        // Three title variants: at max, next tier, or first install from tier 0.
        String title = t >= type.maxTier()
                ? t("details.max", name(type), roman(t))
                : t > 0 ? t("details.next", name(type), roman(t), roman(t + 1)) : t("details.first", name(type));
        int room = Math.round(width - 4 * u);
        List<String> titleLines = CharacterSelectType.wrap(font,
                title.toUpperCase(Locale.ROOT), u, 2 * u, room);
        // Each wrapped title line advances 18 texels.
        for (String line : titleLines) {
            pp.text(font, line, pad + 2 * u, y, u, 2 * u, 0xFFEEF1F5);
            y += 16 * u + 2 * u;
        }
        y += 3 * u;
        // The ACT bar sits 14 texels above the panel bottom; the account fills the space between
        // the title and the current-step line.
        float actTop = stageH - ACT_ROWS * u - 14 * u;
        float nowH = 16 * m.t3() + 4 * u;
        float space = actTop - 4 * u - nowH - y;
        // The account takes the larger size if it fits the space, else the small
        // size; lines past the space are cut with an ellipsis.
        String account = hint(type).toUpperCase(Locale.ROOT);
        float scale = m.t3() * 1.5F;
        float pitch = 16 * scale + 2 * u;
        List<String> desc = CharacterSelectType.wrap(font, account, scale, m.t3(), room);
        // Falls back to the small size when the large one overflows the space by more than 2
        // texels.
        if (desc.size() * pitch > space + 2 * u) {
            scale = m.t3();
            pitch = 16 * scale + 2 * u;
            desc = CharacterSelectType.wrap(font, account, scale, m.t3(), room);
        }
        // Number of lines that fit, at least 1; e.g. space 60 and pitch 20 give floor(62 / 20) =
        // 3.
        int fit = Math.max(1, (int) Math.floor((space + 2 * u) / pitch));
        for (int line = 0; line < Math.min(fit, desc.size()); line++) {
            String text = desc.get(line);
            // The last visible line absorbs the next one and is ellipsised, so cut text is marked.
            if (line == fit - 1 && desc.size() > fit) {
                text = CharacterSelectType.ellipsise(font, text + " " + desc.get(line + 1), scale, m.t3(), room);
            }
            pp.text(font, text, pad + 2 * u, y, scale, m.t3(), 0xFFEEF1F5);
            y += pitch;
        }
        // Below max, the from/to values; at max, the system's word and its final value.
        String now = t < type.maxTier()
                ? t("details.now", value(type, t), value(type, t + 1))
                : what(type) + " " + value(type, t);
        pp.text(font, now.toUpperCase(Locale.ROOT), pad + 2 * u, y + u, m.t3(), 2 * m.t3(), 0xFFB9C6F2);
        drawAct(pp, pj, pad, actTop, width);
    }

    /**
     * A row name: full size if it fits, else the smaller size, else the smaller
     * size with an ellipsis.
     */
    private void drawName(PanelPainter pp, String name, float x, float y, float room, int colour) {
        float u = m.t2();
        if (PanelPainter.width(font, name, u, u) <= room) {
            pp.text(font, name, x, y, u, u, colour);
            return;
        }
        float small = m.t3() * 1.5F;
        // Small text is moved down so its bottom matches the full size.
        float smallY = y + 16 * u - 16 * small;
        if (PanelPainter.width(font, name, small, m.t3()) <= room) {
            pp.text(font, name, x, smallY, small, m.t3(), colour);
            return;
        }
        pp.text(font, CharacterSelectType.ellipsise(font, name, small, m.t3(), Math.max(1, Math.round(room))),
                x, smallY, small, m.t3(), colour);
    }

    /** The ACT bar: key cap, install caption and the "free" note, or the fitted/installing state. */
    private void drawAct(PanelPainter pp, PanelProjection pj, float left, float top, float width) {
        float u = m.t2();
        float h = ACT_ROWS * u;
        // The bar is hit index ACT on panel 2, so clicking it selects the bar and runs install for
        // sys.
        hits.add(new Hit(pj.quad(left, top, width, h), 2, ACT));
        SubmarineUpgrades.Type type = SYSTEMS[sys];
        boolean max = tier(type) >= type.maxTier();
        boolean waiting = pending != null && pending.type() == type;
        // A maxed bar fades to 40%, and the act blink multiplies in.
        float alpha = (max ? 0.4F : 1F) * blink("act");
        pp.fill(PanelPainter.Layer.PLATES, left, top, left + width, top + h, MenuPaint.fade(0xFFF6F8FB, alpha));
        if (selected(2, ACT)) pp.frame(PanelPainter.Layer.STRIPS, left - 2 * u, top - 2 * u, width + 4 * u, h + 4 * u, u, 0xFF2B52F0);
        int ink = MenuPaint.fade(0xFF0A0C11, alpha);
        // Maxed or waiting: a single centred caption replaces the key cap layout.
        if (max || waiting) {
            pp.textCentred(font, (max ? t("act.fitted") : t("act.installing")).toUpperCase(Locale.ROOT),
                    left + width / 2F, top + (h - 16 * u) / 2F, u, 2 * u, ink);
            return;
        }
        String key = Component.translatable("key.bleachcraft.menu.enter").getString();
        String text = t("act.install").toUpperCase(Locale.ROOT);
        String free = t("act.free").toUpperCase(Locale.ROOT);
        // The key cap is at least 14 texels wide, otherwise the key text plus 6.
        float capW = Math.max(14 * u, PanelPainter.width(font, key, m.t3(), m.t3()) + 6 * u);
        float textW = PanelPainter.width(font, text, u, 2 * u);
        float freeW = PanelPainter.width(font, free, m.t3(), m.t3());
        // Centres the group of cap, 5-texel gap, caption, 5-texel gap and free note across the
        // bar.
        float cx = left + (width - capW - 5 * u - textW - 5 * u - freeW) / 2F;
        float capTop = top + (h - 14 * u) / 2F;
        pp.frame(PanelPainter.Layer.STRIPS, cx, capTop, capW, 14 * u, u, MenuPaint.fade(0x990A0C11, alpha));
        pp.textCentred(font, key, cx + capW / 2F, top + h / 2F - 8 * m.t3(), m.t3(), m.t3(), ink);
        pp.text(font, text, cx + capW + 5 * u, top + (h - 16 * u) / 2F, u, 2 * u, ink);
        pp.text(font, free, cx + capW + 5 * u + textW + 5 * u, top + (h - 16 * u) / 2F + 16 * u - 16 * m.t3(),
                m.t3(), m.t3(), MenuPaint.fade(KICKER_ON_PAPER, alpha));
    }

    /*=== The ring: title chip, status, inventory and close controls ===*/
    private void drawRing(GuiGraphicsExtractor graphics) {
        PanelPainter pp = new PanelPainter(graphics, PanelProjection.screen(m.width(), m.height()), SLICE_TEXELS * m.t1());
        float u = m.t2();
        // Ring elements are centred on RING_Y, and the controls are 18 texels tall.
        float h = 18 * u;
        float centreY = RING_Y * m.height();
        float left = RING_LEFT * m.width();
        float right = RING_RIGHT * m.width();
        String title = getTitle().getString().toUpperCase(Locale.ROOT);
        // The title chip is the text plus 7 texels on each side.
        float chipW = PanelPainter.width(font, title, u, u) + 14 * u;
        int cols = Math.max(1, Math.round(chipW / u));
        int rows = Math.max(1, Math.round(h / u));
        MenuTextures.Tex chip = frame.textures.get("chip", cols + "x" + rows, () -> MenuChrome.paintChip(cols, rows));
        pp.tex(PanelPainter.Layer.PLATES, chip, left, centreY - h / 2F, u, -1);
        pp.text(font, title, left + 7 * u, centreY - 8 * u, u, u, 0xFF0A0C11);
        double depth = submarine.currentDepth();
        String status = (designation() + " · "
                + (depth < 1D ? t("ring.surfaced") : t("ring.depth", Math.round(depth)))).toUpperCase(Locale.ROOT);
        float small = m.t3() * 1.5F;
        pp.text(font, status, left + chipW + 6 * u, centreY - 8 * small, small, m.t3(), 0xFFB7BEC9);
        // The close control, at the right end.
        float closeW = 14 * u;
        // Close is ring index 1 and inventory index 0, both on panel -1, matching ringIndex.
        float closeX = right - closeW;
        hits.add(new Hit(pp.projection().quad(closeX, centreY - h / 2F, closeW, h), -1, 1));
        MenuTextures.Tex cross = frame.icon("cross", MenuIcons.CROSS);
        if (cross != null) pp.tex(PanelPainter.Layer.ICONS, cross,
                closeX + (closeW - cross.width() * u) / 2F,
                centreY - cross.height() * u / 2F, u, ringIndex == 1 ? 0xFFEEF1F5 : 0xFFB7BEC9);
        // A thin rule under the focused control marks focus.
        if (ringIndex == 1) pp.fill(PanelPainter.Layer.STRIPS, closeX,
                centreY + h / 2F + 2 * u, closeX + closeW, centreY + h / 2F + 3 * u, 0xFF2B52F0);
        // The inventory control opens the player's inventory screen.
        String inventory = Component.translatable("screen.bleachcraft.submarine.player_inventory").getString().toUpperCase(Locale.ROOT);
        String key = t("key.inventory");
        float capW = Math.max(14 * u, PanelPainter.width(font, key, m.t3(), m.t3()) + 6 * u);
        float invW = PanelPainter.width(font, inventory, small, m.t3()) + 3 * u + capW + 10 * u;
        // The inventory control sits 4 texels left of close; its width covers the label, a gap,
        // the key cap and padding.
        float invX = closeX - 4 * u - invW;
        hits.add(new Hit(pp.projection().quad(invX, centreY - h / 2F, invW, h), -1, 0));
        float tw = pp.text(font, inventory, invX + 5 * u, centreY - 8 * small, small, m.t3(),
                ringIndex == 0 ? 0xFFEEF1F5 : 0xFFB7BEC9);
        float capX = invX + 5 * u + tw + 3 * u;
        pp.frame(PanelPainter.Layer.PLATES, capX, centreY - 7 * u, capW, 14 * u, u, 0xB3EEF1F5);
        pp.textCentred(font, key, capX + capW / 2F, centreY - 8 * m.t3(), m.t3(), m.t3(), 0xFFEEF1F5);
        if (ringIndex == 0) pp.fill(PanelPainter.Layer.STRIPS, invX, centreY + h / 2F + 2 * u, invX + invW, centreY + h / 2F + 3 * u, 0xFF2B52F0);
        // Flushed before the rule, which is drawn directly with MenuTextures rather than through
        // the painter.
        pp.flush();
        // The rule starts at 60% of the ring's left inset and spans to 97% of the screen width.
        int ruleCols = Math.max(1, Math.round((m.width() * 0.97F - left * 0.6F) / u));
        MenuTextures.Tex rule = frame.textures.get("ring_rule", String.valueOf(ruleCols),
                () -> MenuChrome.paintRule(ruleCols, 0.5F));
        MenuTextures.draw(graphics, rule, Math.round(left * 0.6F), Math.round(RING_RULE_Y * m.height()), u, -1);
    }

    /*=== The base line ===*/
    /**
     * The base line grows out from the centre toward both ends on open and shrinks
     * back on close. A marker walks along it between the slab centres as focus moves.
     */
    private void drawBase(GuiGraphicsExtractor graphics) {
        float u = m.t2();
        // At least 202 columns, leaving room for two 100-column end pieces plus a middle.
        int cols = Math.max(202, Math.round((BASE_RIGHT - BASE_LEFT) * m.width() / u));
        MenuTextures.Tex middle = frame.textures.get("base_middle", String.valueOf(cols),
                () -> InventoryArt.baseMiddle(cols));
        // Centred on the screen, whatever BASE_LEFT says.
        float left = Math.round((m.width() - cols * u) / 2F);
        float lineY = Math.round(BASE_Y * m.height());
        float reveal = 1F;
        float t = ms(phaseAt);
        // Opening reveals between 260 and 700 ms; closing retracts over CLOSE_LENGTH; under
        // reduced motion an opening line shows in full.
        if (phase == Phase.OPEN && !still()) {
            reveal = MenuPaint.clamp01((t - BASE_REVEAL[0]) / (BASE_REVEAL[1] - BASE_REVEAL[0]));
        } else if (phase == Phase.CLOSE) {
            reveal = 1F - MenuPaint.clamp01(t / CLOSE_LENGTH);
        } else if (phase == Phase.SHUT) {
            reveal = 0F;
        }
        // The reveal moves in held steps of an eighth.
        float held = Math.round(reveal * 8F) / 8F;
        // cut is the number of columns hidden at each end: reveal 0.5 with 240 columns gives held
        // 0.5 and cut 60.
        int cut = Math.round((1F - held) * cols / 2F);
        if (cut < cols / 2) {
            MenuTextures.drawRegion(graphics, middle, left + cut * u, lineY - 17 * u, u,
                    cut, 0, cols - 2 * cut, middle.height(), -1);
            // End pieces show only while the cut lies inside their 100 columns; the left piece is
            // trimmed from its outer left, the right piece from its outer right.
            if (cut < 100) {
                MenuTextures.drawRegion(graphics, InventoryArt.baseEnd(true), left + cut * u, lineY, u,
                        cut, 0, 100 - cut, 19, -1);
                MenuTextures.drawRegion(graphics, InventoryArt.baseEnd(false), left + (cols - 100) * u, lineY, u,
                        0, 0, 100 - cut, 19, -1);
            }
        }
        // The marker shows only once the line is fully revealed.
        if (held >= 1F) {
            // camX splits into a segment (0 or 1) and a fraction to interpolate between
            // neighbouring slab centres: camX 1.25 sits a quarter of the way from slab 1 to slab
            // 2.
            int i = Math.max(0, Math.min(1, (int) Math.floor(camX)));
            float f = MenuPaint.clamp01(camX - i);
            float x = slabCentres[i] + (slabCentres[i + 1] - slabCentres[i]) * f;
            // Marker frame from a strip of eight 15-column frames; reduced motion holds frame 0.
            int step = still() ? 0 : (int) ((System.currentTimeMillis() / STEP_MS) % 8L);
            MenuTextures.drawRegion(graphics, InventoryArt.marker(),
                    Math.round(x - 15 * u / 2F), Math.round(lineY - 7 * u), u,
                    step * 15, 0, 15, 15, -1);
        }
    }

    /*=== Hits, speech, hints ===*/
    private void say(String text) {
        // A null text clears the message.
        message = text == null ? "" : text;
        messageAt = System.nanoTime();
    }

    private String describe() {
        // Footer priority: a recent message, then the ring control, the dock, a vessel row, else
        // the selected system.
        if (!message.isBlank() && (System.nanoTime() - messageAt) / 1_000_000_000F < MESSAGE_SECONDS) return message;
        if (atPanel < 0) return ringIndex == 0 ? t("line.inventory") : t("line.close");
        if (atPanel == 1) return t("line.dock", designation());
        if (atPanel == 0) return vesselLine(atIndex);
        // On the upgrades panel, the ACT bar included, the line describes sys.
        SubmarineUpgrades.Type type = SYSTEMS[sys];
        int t = tier(type);
        return t < type.maxTier()
                ? t("line.upgrade", name(type), roman(t + 1), what(type).toLowerCase(Locale.ROOT), step(type, t))
                : t("line.max", name(type), what(type).toLowerCase(Locale.ROOT), value(type, t));
    }

    private String vesselLine(int index) {
        int limit = submarine.maxDepth();
        // Indices match the vessel panel's hit order: three gauges, then thrust and lights; any
        // index past 4 describes night vision.
        return switch (index) {
            case 0 -> submarine.overDepthTicks() > 0
                    ? t("line.depth_over", limit)
                    : t("line.depth", Math.round(submarine.currentDepth()), limit);
            case 1 -> t("line.air", clock(submarine.airRemainingTicks()), clock(submarine.airCapacityTicks()));
            case 2 -> t("line.hull", Math.round(submarine.hullHealth()), Math.round(submarine.maxHullHealth()));
            case 3 -> tier(SubmarineUpgrades.Type.SPEED) > 0
                    ? t("line.thrust", tier(SubmarineUpgrades.Type.SPEED) * 5, roman(tier(SubmarineUpgrades.Type.SPEED))) : t("line.thrust_base");
            case 4 -> t(submarine.lightsEnabled() ? "line.lights_on" : "line.lights_off");
            default -> submarine.hasNightVisionUpgrade() ? t("line.night") : t("line.night_none");
        };
    }

    private List<MenuFrame.Hint> hints() {
        return List.of(MenuFrame.Hint.icon(MenuIcons.UPDOWN, "bleachcraft.menu.hint.select"),
                MenuFrame.Hint.icon(MenuIcons.LEFTRIGHT, "bleachcraft.menu.hint.panel"),
                new MenuFrame.Hint(List.of("key.bleachcraft.menu.enter"), null, Component.literal(t("hint.install"))),
                // The player-inventory key, shown as a key like the others.
                new MenuFrame.Hint(List.of(P + "key.inventory"), null, Component.literal(t("hint.inventory"))),
                MenuFrame.Hint.key("key.bleachcraft.menu.esc", "bleachcraft.menu.hint.close"));
    }

    /*=== Input ===*/
    private void setAt(int panel, int index) {
        // Ring selection changes only ringIndex, leaving atIndex and focus as they were, so moving
        // down returns to the focused panel.
        if (panel < 0) {
            boolean moved = atPanel != -1 || ringIndex != index;
            atPanel = -1;
            ringIndex = index;
            if (moved) selectedAt = System.nanoTime();
            return;
        }
        // Index counts per panel: vessel 6, dock 1, upgrades systems plus ACT; out-of-range
        // indices are clamped.
        int count = panel == 0 ? 6 : panel == 1 ? 1 : SYSTEMS.length + 1;
        index = Math.clamp(index, 0, count - 1);
        boolean moved = atPanel != panel || atIndex != index;
        atPanel = panel;
        atIndex = index;
        ringIndex = -1;
        memory[panel] = index;
        // Only system rows change sys; selecting ACT keeps the system it acts on.
        if (panel == 2 && index < SYSTEMS.length) sys = index;
        // A focus change locks hover-driven focus for HOVER_LOCK_MS and drops any hover intent, so
        // a resting pointer cannot pull focus straight back.
        if (focus != panel) {
            focus = panel;
            hoverLockUntil = System.nanoTime() + HOVER_LOCK_MS * 1_000_000L;
            hoverIntent = -1;
        }
        if (moved) selectedAt = System.nanoTime();
    }

    private void move(int dx, int dy) {
        // From the ring, left/right walk the two controls and down returns to the focused panel's
        // remembered row; up does nothing.
        if (atPanel < 0) {
            if (dx != 0) setAt(-1, Math.clamp(ringIndex + dx, 0, 1));
            else if (dy > 0) setAt(focus, memory[focus]);
            return;
        }
        if (dx != 0) {
            // Sideways moves go to the neighbouring panel's remembered row; at either end nothing
            // changes.
            int next = Math.clamp(atPanel + dx, 0, 2);
            if (next != atPanel) setAt(next, memory[next]);
            return;
        }
        int count = atPanel == 0 ? 6 : atPanel == 1 ? 1 : SYSTEMS.length + 1;
        // Up from the first row goes to the inventory control; down past the last row does
        // nothing.
        int index = atIndex + dy;
        if (index < 0) setAt(-1, 0);
        else if (index < count) setAt(atPanel, index);
    }

    private void activate() {
        if (atPanel < 0) {
            MenuSounds.press();
            // Close goes through leaveFor, so the close animation plays before onClose.
            if (ringIndex == 0) openInventory();
            else leaveFor(this::onClose);
            return;
        }
        // Upgrades install the system in sys, whether a row or ACT is selected; vessel and dock
        // selections only speak their line.
        if (atPanel == 2) install(SYSTEMS[sys]);
        else if (atPanel == 1) say(t("line.dock", designation()));
        else say(vesselLine(atIndex));
    }

    private void install(SubmarineUpgrades.Type type) {
        // Refused while not riding this submarine, once it is removed, or while another install is
        // pending.
        if (minecraft == null || minecraft.player == null || minecraft.player.getVehicle() != submarine
                || submarine.isRemoved() || pending != null) return;
        int t = tier(type);
        // A maxed system only speaks its max line and blinks its row; nothing is sent.
        if (t >= type.maxTier()) {
            say(t("line.max", name(type), what(type).toLowerCase(Locale.ROOT), value(type, t)));
            blinkNow("row:" + type.ordinal());
            return;
        }
        MenuSounds.press();
        blinkNow("act");
        // Pending records the base tier and control session; watchInstalls clears it when the tier
        // or session changes or after PENDING_MS.
        pending = new Pending(type, t, submarine.controlSession(), Util.getMillis());
        // The server decides; the install shows once the synced tier changes.
        ClientPacketDistributor.sendToServer(new SubmarineUpgradePayload(
                submarine.getId(), submarine.controlSession(), type.ordinal(), t));
    }

    /** Hand off to the player's inventory screen. */
    private void openInventory() {
        if (minecraft == null || minecraft.player == null || minecraft.player.getVehicle() != submarine
                || submarine.isRemoved()) return;
        // The new screen opens after the close animation, built from the last inventory snapshot.
        leaveFor(() -> minecraft.gui.setScreen(new BleachInventoryScreen(
                BleachInventoryClientState.getLastSnapshot(), "")));
    }

    /** Plays the close animation, then runs {@code next} (immediately when motion is reduced). */
    private void leaveFor(Runnable next) {
        // Ignored once closing has begun, so the queued action cannot be replaced.
        if (phase == Phase.CLOSE || phase == Phase.SHUT) return;
        afterClose = next;
        phase = Phase.CLOSE;
        phaseAt = System.nanoTime();
        // Reduced motion skips straight to SHUT and runs the action now; afterClose is cleared so
        // tick will not run it again.
        if (still()) {
            phase = Phase.SHUT;
            afterClose = null;
            next.run();
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // All keys are consumed while closing.
        if (phase == Phase.CLOSE || phase == Phase.SHUT) return true;
        int key = event.key();
        if (event.isEscape() || (minecraft != null && minecraft.options.keyInventory.matches(event))) {
            // Escape or the inventory key closes the screen.
            MenuSounds.press();
            leaveFor(this::onClose);
            return true;
        }
        switch (key) {
            // W/S and the vertical arrows move rows; A/D and the horizontal arrows move panels.
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> move(0, -1);
            case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> move(0, 1);
            case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT -> move(-1, 0);
            case GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT -> move(1, 0);
            case GLFW.GLFW_KEY_TAB -> {
                int from = atPanel < 0 ? focus : atPanel;
                // Tab cycles panels with wrap-around and Shift reverses; from the ring it starts
                // at the focused panel. E.g. panel 0 with Shift gives floorMod(-1, 3) = 2.
                int next = Math.floorMod(from + (event.hasShiftDown() ? -1 : 1), 3);
                setAt(next, memory[next]);
            }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_SPACE -> activate();
            // I opens the player's inventory.
            case GLFW.GLFW_KEY_I -> { MenuSounds.press(); openInventory(); }
            // 1-3 jump to a panel, restoring its remembered row.
            case GLFW.GLFW_KEY_1, GLFW.GLFW_KEY_2, GLFW.GLFW_KEY_3 -> setAt(key - GLFW.GLFW_KEY_1, memory[key - GLFW.GLFW_KEY_1]);
            // Unhandled keys go to the base screen.
            default -> { return super.keyPressed(event); }
        }
        return true;
    }

    /** The latest-added hit wins, so later-drawn controls take priority. */
    private Hit hitAt(float x, float y) {
        for (int index = hits.size() - 1; index >= 0; index--) {
            Hit hit = hits.get(index);
            if (PanelProjection.contains(hit.quad(), x, y)) return hit;
        }
        return null;
    }

    @Override
    public void mouseMoved(double x, double y) {
        // Nothing is laid out before the first frame.
        if (m == null) return;
        // Event coordinates are in GUI pixels; multiplying by the GUI scale matches the
        // screen-pixel layout and hit quads.
        float px = (float) (x * m.guiScale());
        float py = (float) (y * m.guiScale());
        pointerSeen = true;
        pointerX = px;
        pointerY = py;
        // While dragging the preview, moves only turn the model.
        if (turning) {
            dockTurn += (px - turnLastX) * 0.4F;
            turnLastX = px;
            return;
        }
        // No hover selection while opening or closing.
        if (phase != Phase.IDLE) return;
        Hit hit = hitAt(px, py);
        // Ring controls take the selection at once.
        if (hit != null && hit.panel() < 0) {
            hoverIntent = -1;
            setAt(-1, hit.index());
            return;
        }
        int panel = hit != null ? hit.panel() : panelNear(px, py);
        if (panel < 0) {
            hoverIntent = -1;
            return;
        }
        // On the focused panel, hover selects directly; on another panel it only starts a dwell
        // toward it.
        if (panel == focus) {
            hoverIntent = -1;
            if (hit != null) setAt(hit.panel(), hit.index());
            return;
        }
        if (hoverIntent != panel) {
            hoverIntent = panel;
            hoverSince = System.nanoTime();
        }
        // Tried at once as well, so an expired dwell settles without waiting for the next frame.
        settleHover(System.nanoTime());
    }

    /**
     * Moves focus to the hovered panel once the lock after the last focus change
     * and the dwell have both passed. Called on mouse moves and once per frame, so
     * a still pointer also settles.
     */
    private void settleHover(long now) {
        if (hoverIntent < 0 || !pointerSeen || turning || phase != Phase.IDLE) return;
        // The intent is dropped if the pointer has left that panel.
        if (panelNear(pointerX, pointerY) != hoverIntent) {
            hoverIntent = -1;
            return;
        }
        if (now < hoverLockUntil || now - hoverSince < HOVER_DWELL_MS * 1_000_000L) return;
        int panel = hoverIntent;
        hoverIntent = -1;
        Hit hit = hitAt(pointerX, pointerY);
        // Lands on the hovered row if the pointer is over one, else on the panel's remembered row.
        if (hit != null && hit.panel() == panel) setAt(panel, hit.index());
        else setAt(panel, memory[panel]);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // While closing, clicks are swallowed.
        if (m == null || phase == Phase.CLOSE || phase == Phase.SHUT) return true;
        // Other buttons are consumed without acting.
        if (event.button() != GLFW.GLFW_MOUSE_BUTTON_LEFT) return true;
        float px = (float) (event.x() * m.guiScale());
        float py = (float) (event.y() * m.guiScale());
        Hit hit = hitAt(px, py);
        if (hit == null) {
            // A click on or near an unfocused panel takes its focus.
            int panel = panelNear(px, py);
            // A click in empty space near the focused panel, or away from every panel, is left
            // unhandled.
            if (panel >= 0 && panel != focus) {
                setAt(panel, memory[panel]);
                return true;
            }
            return false;
        }
        setAt(hit.panel(), hit.index());
        // A dock click starts a drag turn, and a vessel click only selects; ring and upgrade
        // clicks also activate.
        if (hit.panel() == 1) {
            turning = true;
            turnLastX = px;
        } else if (hit.panel() != 0) activate();
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragXDelta, double dragYDelta) {
        // Dragging on the dock turns the preview.
        if (turning && m != null) {
            float px = (float) (event.x() * m.guiScale());
            dockTurn += (px - turnLastX) * 0.4F;
            turnLastX = px;
            return true;
        }
        return super.mouseDragged(event, dragXDelta, dragYDelta);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Releasing ends a preview drag and is consumed.
        if (turning) {
            turning = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    /** The panel whose quad covers a point, front-most first. */
    private int panelAt(float x, float y) {
        // Walks the draw order backward, so the top-drawn panel wins where panels overlap.
        int[] order = drawOrder();
        for (int k = order.length - 1; k >= 0; k--) {
            int i = order[k];
            PanelProjection pj = projections[i];
            if (pj != null && PanelProjection.contains(pj.quad(0F, 0F, panelW[i], stageH), x, y)) return i;
        }
        return -1;
    }

    /** The panel a point is on, else the horizontally nearest one within the stage's height. */
    private int panelNear(float x, float y) {
        int under = panelAt(x, y);
        // Before any projections are built, nothing counts as near.
        if (under >= 0 || projections[0] == null) return under;
        // Outside the stage's vertical band, no panel counts.
        if (y < stageTop || y > stageTop + stageH) return -1;
        int nearest = -1;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            float[] quad = projections[i].quad(0F, 0F, panelW[i], stageH);
            float left = Math.min(quad[0], quad[6]);
            float right = Math.max(quad[2], quad[4]);
            // Horizontal distance to each panel's bounds, 0 when inside; a strict comparison means
            // ties go to the lower index.
            float distance = x < left ? left - x : x > right ? x - right : 0F;
            if (distance < best) {
                best = distance;
                nearest = i;
            }
        }
        return nearest;
    }

    /**
     * OPEN animates in, IDLE is the only phase that accepts hover, CLOSE animates out, and SHUT
     * lets tick run the queued action.
     */
    private enum Phase { OPEN, IDLE, CLOSE, SHUT }

    /** One clickable quad, tagged to the control it belongs to. */
    private record Hit(float[] quad, int panel, int index) {}

    /** A sent install: the base tier and the session it was sent under. */
    private record Pending(SubmarineUpgrades.Type type, int tier, long session, long sentAt) {}

    /**
     * Screen size and this screen's three texel scales. Below 1080 rows t2 scales
     * freely from 540 rows (at least 1); from 1080 up it is a whole number. t1 is
     * 1.5 × t2 and t3 half of t2.
     */
    private record Metrics(int width, int height, float guiScale, float t1, float t2, float t3) {

        static Metrics of(Minecraft minecraft) {
            MenuMetrics base = MenuMetrics.of(minecraft);
            int h = base.height();
            float t2;
            float t1;
            // E.g. height 720 gives t2 1.333, t1 2 and t3 0.667; height 1620 gives t2 3, t1
            // round(4.5) = 5 and t3 1.5.
            if (h < 1080) {
                t2 = Math.max(1F, h / 540F);
                t1 = t2 * 1.5F;
            } else {
                t2 = (float) Math.floor(h / 540F);
                t1 = Math.round(t2 * 1.5F);
            }
            return new Metrics(base.width(), h, base.guiScale(), t1, t2, t2 / 2F);
        }

        MenuMetrics menu() {
            // Rounds each scale to a whole number of at least 1 for the shared menu helpers, e.g.
            // t3 0.667 becomes 1.
            return new MenuMetrics(width, height, guiScale,
                    Math.max(1, Math.round(t1)), Math.max(1, Math.round(t2)), Math.max(1, Math.round(t3)));
        }
    }
}
