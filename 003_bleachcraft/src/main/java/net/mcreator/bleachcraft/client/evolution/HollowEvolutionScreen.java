/*
 * Draws the hollow evolution screen into an EvoStage each frame and turns keyboard and mouse input
 * into selections, holds and server requests. Each frame, extractRenderState re-reads the player's
 * standing and live tree and clears the hit boxes and previews. It then paints either the lineage
 * (tiers as columns of body cards joined by links) or the growth view (one body's tree of phase
 * nodes along a spine). After that it draws the stage layers, the queued body models and the
 * overlay. Clicks and hover are tested against the boxes recorded by the latest paint, so painting
 * and hit testing must share coordinates. Takes, wakes, evolves, rerolls, turn-ins and trials go
 * to the server as HollowEvolutionPayload packets; a take waits in pendingId until the live
 * progress shows it, and an evolve waits in awaitingSince with a five-second timeout.
 */
package net.mcreator.bleachcraft.client.evolution;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.DoublePredicate;
import java.util.function.DoubleUnaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.IntUnaryOperator;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.client.clanroll.HeaderSlab;
import net.mcreator.bleachcraft.client.clanroll.Texels;
import net.mcreator.bleachcraft.client.evolution.hollow.EvoArt;
import net.mcreator.bleachcraft.client.evolution.hollow.EvoArt.Look;
import net.mcreator.bleachcraft.client.evolution.hollow.EvoHumanoid;
import net.mcreator.bleachcraft.client.evolution.hollow.EvoIcons;
import net.mcreator.bleachcraft.client.evolution.hollow.EvoPreview;
import net.mcreator.bleachcraft.client.evolution.hollow.EvoSounds;
import net.mcreator.bleachcraft.client.evolution.hollow.EvoStage;
import net.mcreator.bleachcraft.client.evolution.hollow.EvoTree;
import net.mcreator.bleachcraft.client.evolution.hollow.EvoTree.CapState;
import net.mcreator.bleachcraft.client.evolution.hollow.EvoTree.Effect;
import net.mcreator.bleachcraft.client.evolution.hollow.EvoTree.Live;
import net.mcreator.bleachcraft.client.evolution.hollow.EvoTree.Node;
import net.mcreator.bleachcraft.client.evolution.hollow.EvoTree.NodeState;
import net.mcreator.bleachcraft.client.evolution.hollow.EvoTree.Phase;
import net.mcreator.bleachcraft.client.evolution.hollow.EvoTree.Progress;
import net.mcreator.bleachcraft.client.evolution.hollow.EvoTree.Task;
import net.mcreator.bleachcraft.client.evolution.hollow.HollowLadder;
import net.mcreator.bleachcraft.client.evolution.hollow.HollowLadder.Body;
import net.mcreator.bleachcraft.client.evolution.hollow.HollowLadder.Relation;
import net.mcreator.bleachcraft.client.evolution.hollow.HollowLadder.Standing;
import net.mcreator.bleachcraft.client.evolution.hollow.HollowLadder.Tier;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.network.HollowEvolutionPayload;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * Hollow evolution screen: a lineage view of every body on the ladder and a growth view of one
 * body's tree.
 *
 * <p>Arrows or WASD move the selection, Enter or Space holds to take a node or to evolve, Q and E
 * switch views, R rerolls the body, Esc steps back to the lineage or closes. A hold key that is
 * already down when the screen opens is ignored until it has been released.
 */
public final class HollowEvolutionScreen extends Screen {

    // Seconds a node take and an evolve must be held.
    private static final double TAKE_HOLD = 0.8;
    /**
     * Compared against clock - holdStart each frame: the charge ratio reaches 1 after this many
     * seconds and beginEvolution fires, while releaseHold treats any shorter hold as letting go
     * too soon.
     */
    private static final double HOLD = 2.1;

    /**
     * Lineage card size in stage cells. CARD_H is only a ceiling, because paintLineage shrinks
     * cards so a tier's bodies fit its column; CARD_W is fixed and also places link ends, captions
     * and hit boxes.
     */
    private static final int CARD_W = 50, CARD_H = 42;
    /**
     * Height in rows of the drifting bands along the growth zone's top and bottom edges;
     * drawZoneTextures also clips the turning seal to stay between these bands.
     */
    private static final int BAND_ROWS = 7;
    // Roman numerals per phase; index 0 is unused.
    private static final String[] ROMAN =
            {"", "I", "II", "III", "IV", "V", "VI", "VII"};
    // GLFW_KEY_ENTER / KP_ENTER / SPACE. A key that is already down when init runs is remembered and
    // ignored until it goes up.
    private static final int[] KEYS_HOLD = {257, 335, 32};

    // ----- navigation state -----
    private enum View { LINEAGE, GROWTH }
    /**
     * Shared drawing surface: the paint methods write into its back and front layers and ask it
     * for text widths, wrapping and key caps, and its texture helpers supply the growth-zone art;
     * begin runs each frame and close runs in removed.
     */
    private final EvoStage stage = new EvoStage("screen");
    /**
     * Starts on the lineage; paintGrowth falls back to LINEAGE by itself when the shown body has
     * no tree.
     */
    private View view = View.LINEAGE;
    /**
     * -1 means not placed yet, so the first frame with a standing focuses the player's own body
     * and sets treeBody. tierAt clamps, so any out-of-range value is read as the nearest tier.
     */
    private int selTier = -1;              // tier under the cursor in the lineage
    /**
     * selectedBody clamps this to the tier's last body, so a row left over from a taller column
     * still picks a valid card.
     */
    private int selRow = 0;                // body within that tier
    /**
     * Can be a body other than the player's: its tree is then shown read-only, because treeOf and
     * progressOf supply live progress only for the player's own body.
     */
    private Body treeBody;                 // whose tree the growth view is showing
    /**
     * Besides node ids this may hold the literal "capstone", which treeLayout places at the
     * spine's right end and which the panel, the take and the evolve logic each test for by name.
     */
    private String node;                   // selected node id; null = nothing selected yet
    /**
     * Delegates to EvoStage.still(). When true, timed effects use their final frame: nodes show
     * fully revealed, and spins, bobs, pulses, shake, sparks and the view wipe are skipped.
     */
    private static boolean still() { return EvoStage.still(); }

    /** Clickable surfaces, hit-tested in stage coordinates. */
    private record Box(double x, double y, double w, double h, String kind, String id, Body body) {
        /**
         * Half-open on the right and bottom, so two boxes that only touch never both claim the
         * same point.
         */
        boolean contains(double gx, double gy) {
            return gx >= x && gx < x + w && gy >= y && gy < y + h;
        }

        /**
         * Identity used to notice hover changes: kind plus id, or kind plus the body's name for
         * cards, e.g. "tab:growth"; a box with neither id nor body gives just the kind and a
         * colon, as "preview:" does.
         */
        String key() { return kind + ":" + (id != null ? id : body == null ? "" : body.name()); }
    }

    /**
     * Frame geometry in stage cells, built by layout(): content rows run from top to bottom,
     * ax0..ax1 is the art area left of the panel, and px, py, pw, ph place the right-hand panel.
     */
    record Layout(int cols, int rows, int top, int bottom, int ax0, int ax1, int px, int py, int pw, int ph) {}

    /**
     * Rectangle of the growth area, rows top..bottom and columns x0..x1; the frame's copy is kept
     * in zone for the texture pass.
     */
    private record Zone(int top, int bottom, int x0, int x1) {}

    /**
     * Rebuilt every frame in paint order. hit scans it from the end, so whatever was painted last
     * wins where boxes overlap.
     */
    private final List<Box> boxes = new ArrayList<>();
    /**
     * A body model queued while painting and drawn after the stage's lower layers. Its tint is 0
     * for lit, a grey for dim or opaque black for a silhouette, and its bounds are in stage cells.
     */
    private record Preview(Body body, int tint, double x, double y, double w, double h, float yaw, float fill) {}
    /**
     * Cleared at the start of each frame along with boxes, so a model appears only in frames that
     * queue it.
     */
    private final List<Preview> previews = new ArrayList<>();
    /**
     * Box under the mouse, updated only in mouseMoved, so it refers to the boxes of whichever
     * frame was drawn before the last move.
     */
    private Box hover;
    /**
     * hoverKey lets mouseMoved tick only when the pointer enters a different box. panelKey names
     * the current selection, and a change to it restarts the panel's arrival animation.
     */
    private String hoverKey = "", panelKey = "";
    /**
     * panelSince is the clock time the selection last changed and drives arrivalK and the card
     * bracket stretch. panelYaw is the preview's extra rotation, advanced over time or set by a
     * drag.
     */
    private double panelSince, panelYaw;
    /**
     * While dragging, the yaw is dragYaw plus 0.4 per pixel moved sideways, so a 100-pixel drag
     * turns the model by 40.
     */
    private double dragX = Double.NaN, dragYaw;     // drag origin; NaN when not dragging
    /**
     * Advances by the frame delta capped at 0.05s, so after a stall animations resume instead of
     * jumping ahead. Holds, toasts, animations and timeouts all measure against it.
     */
    private double clock;                            // seconds since open
    /**
     * Zero until the first frame, which therefore adds no time to the clock.
     */
    private long lastNanos;

    // ----- evolution state -----
    private Standing standing;
    /**
     * live, like standing, is re-read every frame; it carries the tree and progress for the
     * standing's tier, so a take the server confirms shows without reopening the screen.
     */
    private Live live;
    /** The growth zone and tree drawn this frame, for the texture pass. */
    private Zone zone;
    /**
     * Only zone is reset each frame; the texture pass needs both, so a zoneTree left over from an
     * earlier growth frame is ignored once zone is null.
     */
    private EvoTree zoneTree;
    /**
     * Seconds of remaining shake: reject raises it to at least 0.18, each frame subtracts dt, and
     * the offset adds 6 cells per second of shake to the charge term.
     */
    private double shake;
    /**
     * Which input owns the running hold; tick polls that input and calls letGo once it is no
     * longer down.
     */
    private Holding holding = Holding.NONE;
    /** The key id while {@link #holding} is {@code KEY}. */
    private int heldKey = -1;
    /**
     * KEY and POINTER mean a hold ends only through the input that started it, so releasing some
     * other key or button does not cut it short.
     */
    private enum Holding { NONE, KEY, POINTER }
    /**
     * Set by beginTake; cleared by completeTake, cancelTake, a change of node or a view switch.
     * The take completes once clock - takeStart reaches TAKE_HOLD.
     */
    private String takeId;                // node whose take hold is running
    /**
     * Clock time the take hold began; paintSelection and paintRequirement both turn it into the
     * hold's progress ratio.
     */
    private double takeStart;
    /** Node id sent to the server, waiting to show up in the progress. */
    private String pendingId;
    /**
     * Clock time the request was sent; checkPending gives up 2.5s after it.
     */
    private double pendingAt;
    /**
     * Clock time an evolve hold began, -1 when none is running; the charge ratio is (clock -
     * holdStart) / HOLD.
     */
    private double holdStart = -1;
    /**
     * While set, every key but Esc and the open key is swallowed, clicks are ignored and the
     * charge shows full.
     */
    private double awaitingSince = -1;       // an evolve was sent; waiting for the server
    /**
     * Set by startHold; stopCharge stops it and drops the reference, and runs on close, on
     * removal, on an early release and when the evolve is sent.
     */
    private SoundInstance chargeSound;
    /**
     * Deadline for the second R press; -1 or a passed time means the next R only arms the reroll
     * again.
     */
    private double rerollArmedUntil = -1;

    // ----- transitions -----
    private Body linkFrom, linkTo;        // just-evolved parent->child line animates in
    /**
     * Clock time the new link starts growing. afterEvolution sets 0.35, so with the clock starting
     * at 0 when the screen opens, the line begins 0.35s in and grows over 0.9s.
     */
    private double linkStart;
    private int[] snapshot;               // previous frame, frozen for the view wipe
    /**
     * Size of the frozen frame; paintTransition drops the snapshot if the stage has been resized
     * since, instead of stamping a mismatched frame.
     */
    private int snapCols, snapRows;
    private double transStart;
    /**
     * +1 toward the growth view, -1 back to the lineage; it flips both the sweep direction and the
     * slide of the frozen frame.
     */
    private int transDir;

    // ----- feedback -----
    private final List<Particle> particles = new ArrayList<>();
    /**
     * Pruned in paintBursts once 0.42s old.
     */
    private final List<Burst> bursts = new ArrayList<>();
    /**
     * Hold keys that were already down when the screen opened, or still down after a take
     * completed. A press of one is ignored until tick or keyReleased sees it go up.
     */
    private final Set<Integer> staleKeys = new HashSet<>();
    /**
     * init may run more than once for the same screen, so the down-key snapshot is taken only on
     * the first call.
     */
    private boolean opened;
    /**
     * Empty means no toast; the footer skips drawing it.
     */
    private String toastText = "";
    /**
     * toastUntil is 2.6s after toastSince; the footer fades the toast in over 0.15s and out over
     * its last 0.4s.
     */
    private double toastSince, toastUntil;
    /**
     * Set by reject; draws the toast in the danger colour.
     */
    private boolean toastBad;

    /**
     * The title component is fixed; the header draws its own "Evolution" label.
     */
    public HollowEvolutionScreen() { super(Component.literal("Hollow Evolution")); }

    /** Opens after an evolve or reroll: the new link animates in and a toast names the change. */
    public static HollowEvolutionScreen afterEvolution(Body from, Body to, boolean rerolled) {
        // The new screen's clock starts at 0, which is why linkStart can be set here as a plain
        // number of seconds.
        HollowEvolutionScreen s = new HollowEvolutionScreen();
        // Both ends are needed; without them no link animates and no toast is shown.
        if (from != null && to != null) {
            // Only an evolve animates the parent-to-child link; a reroll gets the toast alone.
            if (!rerolled) { s.linkFrom = from; s.linkTo = to; s.linkStart = 0.35; }
            // Neither message is flagged bad, so both show in the normal colour.
            s.toast(rerolled ? "Your body is now the " + to.title : "Evolved: " + from.title + " into " + to.title, false);
        }
        return s;
    }

    @Override
    protected void init() {
        // Runs on every init call, unlike the key snapshot below.
        CharacterSelectType.invalidateAdvances();
        // Records hold keys already down on first open, so a key held while opening this screen
        // does not start a take at once.
        if (!opened && minecraft != null) {
            opened = true;
            // Each of Enter, keypad Enter and Space is checked separately, and any that is down is
            // ignored until released.
            for (int k : KEYS_HOLD)
                if (InputConstants.isKeyDown(minecraft.getWindow(), k)) staleKeys.add(k);
        }
    }

    @Override
    public void removed() {
        // Stops the charge sound and clears the humanoid preview before the stage is closed.
        stopCharge();
        EvoHumanoid.clear();
        // Release the stage's GL resources.
        stage.close();
        // Called last, after this screen's own resources are released.
        super.removed();
    }

    /**
     * The game keeps running while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
    @Override public boolean shouldCloseOnEsc() { return false; } // Esc is handled in keyPressed

    /**
     * Stops any charge sound before leaving; setScreen(null) returns to the game.
     */
    @Override
    public void onClose() { stopCharge(); if (minecraft != null) minecraft.gui.setScreen(null); }

    // ----- holds -----

    @Override
    public void tick() {
        // Polled: the hold ends when its key or button is no longer down, or the window loses focus.
        if (minecraft != null && holding != Holding.NONE) {
            // True when the owning input is still down.
            boolean down;
            // An inactive window counts as released, ending any hold.
            if (!minecraft.isWindowActive()) down = false;
            else if (holding == Holding.KEY) {
                // A heldKey below zero also counts as up.
                down = heldKey >= 0
                        && InputConstants.isKeyDown(minecraft.getWindow(), heldKey);
            } else down = GLFW.glfwGetMouseButton(minecraft.getWindow().handle(),
                    GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
            // letGo ends both the evolve hold and any take under TAKE_HOLD.
            if (!down) letGo();
        }
        // Forget stale keys once they are really up.
        if (minecraft != null && !staleKeys.isEmpty())
            staleKeys.removeIf(k -> !InputConstants.isKeyDown(minecraft.getWindow(), k));
    }

    // ----- standing / tier helpers -----

    private boolean mine(Body b) { return standing != null && b == standing.body() && live != null; }

    /**
     * The player's own body uses the live tree; any other body shows its static tree, and a null
     * body gives null.
     */
    private EvoTree treeOf(Body b) { return mine(b) ? live.tree() : b == null ? null : b.tree(); }

    /**
     * Null for any body but the player's own; the paint code treats null progress as a read-only
     * preview.
     */
    private Progress progressOf(Body b) { return mine(b) ? live.progress() : null; }

    /**
     * Clamps i into the ladder, so -1 reads as tier 0 and anything past the top as the last tier.
     */
    private Tier tierAt(int i) { return HollowLadder.TIERS.get(Math.max(0, Math.min(HollowLadder.TIERS.size() - 1, i))); }

    /**
     * Uses selTier through tierAt, so it works even before the first focus.
     */
    private Body selectedBody() {
        Tier t = tierAt(selTier);
        // selRow is clamped to the tier's last index.
        return t.bodies().get(Math.min(selRow, t.bodies().size() - 1));
    }

    private void focus(Body b) {
        // A null body leaves the selection as it was.
        if (b == null) return;
        selTier = b.tier;
        // indexOf gives -1 for a body not in its tier's list, which max(0, ...) turns into the
        // first row.
        selRow = Math.max(0, tierAt(b.tier).bodies().indexOf(b));
    }

    /**
     * Level needed to enter the tier above the standing one; used in the tier 4 texts that move on
     * by level.
     */
    private int nextLevel() { return HollowLadder.levelOf(standing.tier() + 1); }

    /** From tier 5 up, an Arrancar rank shows its rank name instead of the tier name. */
    private String standingRankName() {
        // Starts from the tier name and keeps it unless the check below finds a rank.
        String tier = tierAt(standing.tier()).name();
        // Only from tier 5 up and only with a player present.
        if (standing.tier() >= 5 && minecraft != null && minecraft.player != null) {
            PlayerVariables v = BleachcraftModVariables.get(minecraft.player);
            // A missing variables object gives an empty rank string.
            String rank = v == null ? "" : RankData.displayName(v.Rank);
            // The rank's display name replaces the tier name only when the stored rank is an
            // Arrancar rank.
            return RaceStateResolver.isArrancarRank(v == null ? "" : v.Rank) ? rank : tier;
        }
        return tier;
    }

    /**
     * Replaces any toast still showing and restarts its fade-in.
     */
    private void toast(String text, boolean bad) {
        toastText = text; toastBad = bad; toastSince = clock; toastUntil = clock + 2.6;
    }

    private void reject(String why) {
        // Feedback for a refused action: reject sound, a red toast and at least 0.18s of shake.
        EvoSounds.reject();
        toast(why, true);
        // max keeps a stronger shake already running from being cut short.
        shake = Math.max(shake, 0.18);
    }

    // ----- geometry -----

    /** Everything in stage coordinates, recomputed each frame. */
    private Layout layout() {
        // Stage size in cells for this frame; everything below scales with it.
        int cols = stage.cols;
        int rows = stage.rows;
        // Panel width is 27% of the columns clamped to 136..184, e.g. 600 columns give 162, while
        // 400 give 108, which is raised to 136.
        int panelW = Math.max(136, Math.min(184, (int) Math.round(cols * 0.27)));
        // Content spans rows 40..rows-30. The art area runs from column 10 to 16 cells left of the
        // panel, and the panel starts 8 cells in from that gap and spans rows 36..rows-34.
        return new Layout(cols, rows, 40, rows - 30, 10, cols - panelW - 16, cols - panelW - 8, 36, panelW,
                rows - 36 - 34);
    }

    // ----- frame -----

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // The stage paints its own ground.
    }

    /**
     * Every frame: advance the clock, refresh player state, rebuild the boxes, paint the current
     * view, then run the hold and timeout checks.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        long now = System.nanoTime();
        // Frame delta in seconds, 0 on the first frame and capped at 0.05, e.g. a 200ms hitch
        // advances the clock by only 50ms.
        double dt = lastNanos == 0 ? 0 : Math.min(0.05, (now - lastNanos) / 1e9);
        lastNanos = now;
        clock += dt;
        // The clock still advances with no player, but nothing is drawn.
        if (minecraft == null || minecraft.player == null) return;

        standing = HollowLadder.standing(minecraft.player);
        // Closing on a missing standing also stops any charge sound, through onClose.
        if (standing == null) { onClose(); return; }   // not on the hollow ladder
        // Looked up by tier, so a tier change picks up the new tree on the next frame.
        live = EvoTree.live(minecraft.player, standing.tier());
        // First drawn frame only: put the cursor on the player's body and make its tree the one
        // Growth will show.
        if (selTier < 0) { focus(standing.body()); treeBody = standing.body(); }

        // Begin the stage frame, then reset the per-frame lists so this frame's hit boxes match
        // exactly what it paints.
        stage.begin(minecraft);
        boxes.clear();
        previews.clear();
        zone = null;
        // Computed once here and passed to every paint method.
        Layout L = layout();

        // The panel's arrival animation restarts whenever the selection changes.
        String key = view == View.LINEAGE ? "f:" + selectedBody() : "n:" + treeBody + ":" + node;
        // A lineage key names the selected body and a growth key the tree body and node, e.g. "n:"
        // plus the body plus ":null" before any node is chosen.
        if (!key.equals(panelKey)) { panelKey = key; panelSince = clock; }
        // The preview turns slowly while it is not dragged.
        if (Double.isNaN(dragX) && !still()) panelYaw += dt * 14;

        // Runs before painting, so a confirmed take's burst is queued in time to be drawn this
        // frame.
        checkPending();

        // Charge ratio 0..1: hold time over HOLD, pinned at 1 while awaiting the server, else 0;
        // e.g. 1.05s into a hold gives 0.5.
        double charge = holdStart >= 0 ? EvoArt.clamp01((clock - holdStart) / HOLD)
                : awaitingSince >= 0 ? 1 : 0;
        int sx = 0, sy = 0;
        if ((shake > 0 || charge > 0) && !still()) {
            // Shake amplitude in cells: 6 per second of shake plus twice the squared charge, e.g.
            // a fresh 0.18 reject gives 1.08 and a full charge alone 2.
            double a = shake * 6 + charge * charge * 2;
            // Fast sine and cosine of different rates make the offset jitter; y moves at half the
            // x amplitude.
            sx = (int) Math.round(Math.sin(clock * 83) * a);
            sy = (int) Math.round(Math.cos(clock * 71) * a * 0.5);
        }
        // Shake decays linearly, so a 0.18 shake is gone about 0.18s later.
        shake = Math.max(0, shake - dt);

        // Paint order matters: world behind, then the view, header, footer, charge and wipe on
        // top, and boxes added later win hit tests.
        paintWorld(L);
        if (view == View.LINEAGE) {
            paintLineage(L);
            paintFormPanel(L);
        } else {
            paintGrowth(L);
            paintNodePanel(L);
        }
        paintHeader(L);
        paintFooter(L);
        // The charge overlay appears only during a hold or while awaiting the server.
        if (charge > 0) paintCharge(L, charge);
        // A snapshot exists only while a view wipe is running.
        if (snapshot != null) paintTransition();
        // Particles move by this frame's delta and are drawn on the front layer.
        paintParticles(dt);

        // Fires once the charge fills; beginEvolution clears holdStart, so the evolve is sent only
        // once.
        if (holdStart >= 0 && charge >= 1) beginEvolution();
        // completeTake clears takeId, so each take sends a single request.
        if (takeId != null && clock - takeStart >= TAKE_HOLD) completeTake();
        // If the server never answers the evolve, give up after five seconds and say so.
        if (awaitingSince >= 0 && clock - awaitingSince > 5.0) {
            // Cleared first so the timeout toast shows once.
            awaitingSince = -1;
            reject("The body did not break - see the message above");
        }

        // Stage layers under the previews, drawn at real pixel scale.
        float ox = sx * stage.t1, oy = sy * stage.t1;
        // The pose is pushed and popped in try/finally so a throw while drawing cannot leave it
        // scaled.
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            // Scaling by 1/guiScale lets the stage draw in real pixels rather than GUI units.
            pose.scale(1f / stage.guiScale, 1f / stage.guiScale);
            stage.ground(graphics);
            // Only in growth frames, where paintGrowth set zone earlier in this frame.
            if (zone != null && zoneTree != null) drawZoneTextures(graphics, ox, oy);
            // Both this layer and the zone textures receive the shake offset.
            stage.drawUnder(graphics, ox, oy);
        } finally { pose.popMatrix(); }
        // Body previews, in GUI coordinates.
        for (Preview p : previews) {
            // Preview bounds are scaled by t1, shifted by the shake offset and divided by
            // guiScale; floor on the start and ceil on the end round outward so no edge pixel is
            // lost.
            int x0 = (int) Math.floor((p.x() * stage.t1 + ox) / stage.guiScale);
            int y0 = (int) Math.floor((p.y() * stage.t1 + oy) / stage.guiScale);
            int x1 = (int) Math.ceil(((p.x() + p.w()) * stage.t1 + ox) / stage.guiScale);
            int y1 = (int) Math.ceil(((p.y() + p.h()) * stage.t1 + oy) / stage.guiScale);
            // The preview receives the same tint, yaw and fill queued by body().
            if (p.body().form != null) {
                EvoPreview.draw(graphics, p.body().form, p.tint(), x0, y0, x1, y1, p.yaw(), p.fill());
            } else {
                // Bodies without a form model draw as a humanoid.
                EvoHumanoid.draw(graphics, "Arrancar", p.tint(), x0, y0, x1, y1, p.yaw(), p.fill());
            }
        }
        // Overlay layer above the previews.
        pose.pushMatrix();
        try {
            // Same scaling as the lower layers.
            pose.scale(1f / stage.guiScale, 1f / stage.guiScale);
            // The overlay gets no shake offset, so it stays put while the layers beneath shake.
            stage.drawOver(graphics, 0f, 0f);
        } finally { pose.popMatrix(); }
    }

    private void checkPending() {
        // Nothing is pending between takes.
        if (pendingId == null) return;
        // Without a live tree there is no progress, and the take can only time out.
        Progress p = live == null ? null : live.progress();
        // The capstone is confirmed by the progress's capstone flag, a node by its id appearing
        // among the purchased ones.
        boolean done = p != null && ("capstone".equals(pendingId)
                ? p.capstone() : p.purchased().contains(pendingId));
        // Cleared before celebrate, so a confirmation is celebrated only once.
        if (done) { String id = pendingId; pendingId = null; celebrate(id); }
        // A take the server never confirms is dropped after 2.5 seconds.
        else if (clock - pendingAt > 2.5) { pendingId = null; reject("The tree did not take it"); }
    }

    // ----- paint: world -----

    private void box(double x, double y, double w, double h, String kind, String id, Body b) {
        // Boxes are recorded in stage cells at paint time.
        boxes.add(new Box(x, y, w, h, kind, id, b));
    }

    private Box hit(double gx, double gy) {
        // Divides by t1 to reach the coordinates the boxes were recorded in.
        double x = gx / stage.t1, y = gy / stage.t1;
        // Scans from the end, so the most recently painted box wins.
        for (int i = boxes.size() - 1; i >= 0; i--) if (boxes.get(i).contains(x, y)) return boxes.get(i);
        // Null means empty space; clicks there do nothing.
        return null;
    }

    private boolean hovering(String kind, String id) {
        // Objects.equals lets a null id match a box recorded with no id.
        return hover != null && hover.kind().equals(kind) && Objects.equals(hover.id(), id);
    }

    /**
     * Shorthand for stage.text with its last two flags fixed as true and false.
     */
    private void text(String s, double px, double py, int t, int[] rgb, double a,
                      double spacing, int align) { stage.text(s, px, py, t, rgb, a, spacing, align, true, false); }

    private void textLower(String s, double px, double py, int t, int[] rgb, double a) {
        // Left-aligned with no extra spacing; unlike text, its first flag is false.
        stage.text(s, px, py, t, rgb, a, 0, -1, false, false);
    }

    /**
     * Rows taken by a heading line and a body line: 8 per heading size plus 4 per body size, over
     * t1, rounded up, plus 1; e.g. sizes 2 and 1 with t1 of 2 give 10, so 11.
     */
    private int stack(int heading, int body) { return (int) Math.ceil((8.0 * heading + 4.0 * body) / stage.t1) + 1; }

    private String fit(String s, double px, int t) {
        // The width in cells is scaled by t1 before ellipsising.
        return CharacterSelectType.ellipsise(stage.font, s, t, t, (int) Math.floor(px * stage.t1));
    }

    /** One caption line: heading size if it fits, else the small size, else wrapped to two lines. */
    private void fitLine(String s, double px, double py, double budget, int[] rgb) {
        // Widths are measured on the upper-cased text, matching how it is drawn.
        String upper = s.toUpperCase(Locale.ROOT);
        // First choice: the t2 size on one line.
        if (stage.textWidth(upper, stage.t2, 1) <= budget) {
            text(upper, px, py, stage.t2, rgb, 1, 1, -1);
            return;
        }
        // Half the height difference between t2 and t3 in cells, so smaller text stays centred on
        // the same line.
        double lift = 8.0 * (stage.t2 - stage.t3) / stage.t1 / 2.0;
        // Second choice: the t3 size on one line, lowered by lift.
        if (stage.textWidth(upper, stage.t3, 1) <= budget) {
            text(upper, px, py + lift, stage.t3, rgb, 1, 1, -1);
            return;
        }
        // Last resort: wrap at t3, then draw at most two lines.
        List<String> lines = stage.wrap(upper, budget, stage.t3, 1);
        int step = stack(stage.t3, stage.t3);
        // Starts half a step above the centre line, so two lines sit around it the way one line
        // would.
        double top = py + lift - step / 2.0;
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            // With more than two wrapped lines, everything after the first is joined into the
            // second, which fit then ellipsises.
            String line = i == 1 && lines.size() > 2 ? String.join(" ", lines.subList(1, lines.size())) : lines.get(i);
            text(fit(line, budget, stage.t3), px, top + i * step, stage.t3, rgb, 1, 1, -1);
        }
    }

    /** A ring {@code thick} wide around {@code radius}, kept only where {@code keep} accepts the angle
     * (radians, 0 = +X, increasing toward +Y); a null {@code keep} draws the whole ring. */
    private void ringAt(int cx, int cy, double radius, int[] rgb, double alpha, double thick,
                        DoublePredicate keep) {
        // Scans a square reaching radius + thick each way from the centre.
        int reach = (int) Math.ceil(radius + thick);
        for (int y = -reach; y < reach; y++)
            for (int x = -reach; x < reach; x++) {
                // Measured from pixel centres (+0.5), so the ring is symmetric about the corner
                // point cx,cy.
                double d = Math.hypot(x + 0.5, y + 0.5);
                // Keeps pixels within half the thickness of the radius, e.g. radius 4 and
                // thickness 3 keep distances 2.5..5.5.
                if (Math.abs(d - radius) > thick / 2) continue;
                // Angle from the same pixel centre, so dashed rings line up with the distance
                // test.
                if (keep != null && !keep.test(Math.atan2(y + 0.5, x + 0.5))) continue;
                stage.back.dot(cx + x, cy + y, rgb, alpha);
            }
    }

    /** Five-pixel corner brackets. */
    private void corners(int x, int y, int w, int h, int[] rgb) { brackets(x, y, w, h, rgb, 5); }

    /**
     * Eight 2-cell-thick strokes: a horizontal and a vertical arm of length arm at each corner.
     */
    private void brackets(int x, int y, int w, int h, int[] rgb, int arm) {
        stage.back.rect(x, y, arm, 2, rgb, 0.95);
        stage.back.rect(x, y, 2, arm, rgb, 0.95);
        stage.back.rect(x + w - arm, y, arm, 2, rgb, 0.95);
        stage.back.rect(x + w - 2, y, 2, arm, rgb, 0.95);
        stage.back.rect(x, y + h - 2, arm, 2, rgb, 0.95);
        stage.back.rect(x, y + h - arm, 2, arm, rgb, 0.95);
        stage.back.rect(x + w - arm, y + h - 2, arm, 2, rgb, 0.95);
        stage.back.rect(x + w - 2, y + h - arm, 2, arm, rgb, 0.95);
    }

    private void card(int x, int y, int w, int h, int[] rim, int[] ground, double groundA) {
        // Corner cut of the outer frame; the inner frame uses one less so the two plates nest.
        int cut = 3;
        // Ground fill inset 2 cells, inside both rim plates.
        stage.back.rect(x + 2, y + 2, w - 4, h - 4, ground, groundA);
        // Dithered shade over the lower third.
        int[] shade = EvoArt.darken(ground, 0.45);
        // Shade band is a third of the inner height, and at least 2 rows.
        int band = Math.max(2, (h - 4) / 3);
        // Rows nearer the bottom pass the dither test more often: row dy is shaded where the
        // threshold is below (dy + 1) / band * 0.55.
        for (int dy = 0; dy < band; dy++)
            for (int dx = 2; dx < w - 2; dx++)
                if (EvoArt.threshold(x + dx, y + h - 2 - band + dy) < (dy + 1.0) / band * 0.55)
                    stage.back.dot(x + dx, y + h - 2 - band + dy, shade, groundA);
        // Clipped rim: dark outer plate, light inner plate.
        stage.back.frame(x, y, w, h, EvoArt.darken(rim, 0.45), 1, cut);
        // The lighter inner plate sits 1 cell inside the darker outer one.
        stage.back.frame(x + 1, y + 1, w - 2, h - 2, rim, 1, cut - 1);
        // A one-row highlight along the top, between the cuts.
        stage.back.rect(x + cut, y + 1, w - 2 * cut, 1, EvoArt.lighten(rim, 0.3), 1);
    }

    /**
     * Backdrop drawn first, beneath everything else in the frame.
     */
    private void paintWorld(Layout L) {
        // A moon behind the growth view, dunes along the bottom.
        if (view != View.LINEAGE)
            stage.back.put(EvoArt.moon(), L.ax0() + 14, 46, 0.16);
        // Dunes are drawn in both views, 50 rows above the bottom.
        stage.back.put(EvoArt.dunes(L.cols()), 0, L.rows() - 50, 0.18);
    }

    // ----- paint: chrome -----

    private void paintHeader(Layout L) {
        // Fixed label; the constructor's title is not what is drawn here.
        String title = "Evolution";
        int t1 = stage.t1;
        // Slab width fits the title at spacing 2 plus 44 cells of margin.
        int slabCols = (int) Math.ceil(stage.textWidth(title.toUpperCase(), t1, 2.0) + 44.0);
        // Centres the slab on the columns.
        int sx = (int) Math.round(L.cols() / 2.0 - slabCols / 2.0);
        // The supplier builds a 16-row slab of the computed width, drawn 6 rows from the top.
        stage.back.put(EvoArt.cached("slab|" + slabCols, () -> HeaderSlab.paint(slabCols, 16, true, "both")), sx, 6.0);
        // Drawn after the slab so it sits on top, centred at column cols/2.
        text(title, L.cols() / 2.0, 10.0, t1, EvoArt.INK, 1.0, 2.0, 0);
        // View tabs between the Q and E key caps.
        int x = stage.keyCap(stage.back, "Q", L.ax0(), 11, false, false, 1.0) + 4;
        // Each tab is an id and a label; the id is matched against the view name and used as the
        // box id.
        for (String[] tab : new String[][]{{"lineage", "Lineage"}, {"growth", "Growth"}}) {
            // A tab is on when its id matches the current view's enum name, ignoring case.
            boolean on = view.name().equalsIgnoreCase(tab[0]);
            int w = (int) Math.round(stage.textWidth(tab[1].toUpperCase(), stage.t2, 2) + 10);
            boolean hot = hovering("tab", tab[0]);
            // On tabs are solid off-white, hovered ones deep, and the rest ink at 0.8.
            stage.back.rect(x, 9, w, 12, on ? EvoArt.OFFWHITE : hot ? EvoArt.DEEP : EvoArt.INK, on ? 1 : 0.8);
            stage.back.frame(x, 9, w, 12, EvoArt.darken(on ? EvoArt.OFFWHITE : hot ? EvoArt.SILVER : EvoArt.DIM, 0.45), 1, 1);
            stage.back.frame(x + 1, 10, w - 2, 10, on ? EvoArt.OFFWHITE : hot ? EvoArt.SILVER : EvoArt.DIM, 1, 0);
            if (on) stage.back.rect(x + 2, 22, w - 4, 1, EvoArt.ACCENT);
            // Label placed 5 cells in and centred vertically in the 12-row tab.
            text(tab[1], x + 5, 9 + (12 - 8.0 * stage.t2 / t1) / 2, stage.t2, on ? EvoArt.INK : hot ? EvoArt.OFFWHITE : EvoArt.SILVER, 1, 2, -1);
            // Recorded as kind "tab", which mouseClicked switches on.
            box(x, 9, w, 12, "tab", tab[0], null);
            // Next tab starts 3 cells after this one.
            x += w + 3;
        }
        // E cap placed just after the last tab.
        stage.keyCap(stage.back, "E", x + 1, 11, false, false, 1.0);

        int right = L.cols() - 10;
        // Level drawn right-aligned at the far right.
        String lvl = "Lv " + standing.level();
        text(lvl, right, 9, t1, EvoArt.OFFWHITE, 1, 1, 1);
        double lw = stage.textWidth(lvl.toUpperCase(), t1, 1);
        // Rank or tier name right-aligned 6 cells left of the level text.
        text(standingRankName(), right - lw - 6, 11, stage.t2,
                EvoArt.SILVER, 1, 2, 1);
        // Unspent points show only for the player's own tree, the only one with live progress.
        if (view == View.GROWTH && mine(treeBody)) {
            int unspent = live.progress().unspent();
            // Singular only for exactly 1, e.g. "1 point" but "0 points".
            text(unspent + " point" + (unspent == 1 ? "" : "s"), right, 22, stage.t2,
                    EvoArt.REI, 1, 1, 1);
        }
    }

    private void paintFooter(Layout L) {
        // Hints sit 20 rows above the bottom, below a divider at 27.
        int y = L.rows() - 20;
        stage.back.rect(0, L.rows() - 27, L.cols(), 1, EvoArt.DIM, 0.6);
        List<String[]> hints = new ArrayList<>();
        // Lineage hints describe selecting and opening; growth hints describe holding and
        // rerolling.
        if (view == View.LINEAGE) {
            hints.add(new String[]{"Arrows", "Select"});
            hints.add(new String[]{"Enter", "Growth tree"});
            hints.add(new String[]{"Q E", "View"});
            hints.add(new String[]{"Drag", "Turn"});
            hints.add(new String[]{"Esc", "Close"});
        } else {
            // What Enter does on the current selection.
            String act = "capstone".equals(node)
                    ? (mine(treeBody) && live.progress().capstone() ? "Hold to evolve" : "Hold to wake")
                    : "Hold to take";
            // The Enter label below is worked out from the current node and progress.
            hints.add(new String[]{"Arrows", "Select"});
            hints.add(new String[]{"Enter", act});
            hints.add(new String[]{"R", "Reroll body"});
            hints.add(new String[]{"Esc", "Lineage"});
        }
        // Hints are laid out right to left from the right edge.
        double x = L.cols() - 10;
        for (int i = hints.size() - 1; i >= 0; i--) {
            String[] h = hints.get(i);
            // Each hint is built leftward: its label, a 4-cell gap, its caps with 2-cell gaps,
            // then 10 cells before the next hint.
            x -= stage.textWidth(h[1].toUpperCase(), stage.t2, 1);
            text(h[1], x, y + 1, stage.t2, EvoArt.SILVER, 1, 1, -1);
            x -= 4;
            // A hint such as "Q E" splits into one cap per key.
            String[] keys = h[0].split(" ");
            for (int k = keys.length - 1; k >= 0; k--) {
                x -= stage.keyCapWidth(keys[k]);
                stage.keyCap(stage.back, keys[k], (int) Math.round(x), y, false, false, 1);
                x -= 2;
            }
            x -= 10;
        }

        // Toast near the top, fading in and out.
        if (!toastText.isEmpty() && clock < toastUntil) {
            // Fade factor: ramps from 0 to 1 over the first 0.15s and back to 0 over the last
            // 0.4s, e.g. 1.0s in it is 1.
            double k = EvoArt.smooth(0, 0.15, clock - toastSince) * (1 - EvoArt.smooth(toastUntil - 0.4, toastUntil, clock));
            // The toast rises up to 4 rows as it fades in and falls as it fades out.
            int lift = (int) Math.round((1 - k) * 4);
            double tw = stage.textWidth(toastText.toUpperCase(), stage.t2, 1);
            // Backing sized to the upper-cased text plus 4 cells each side, drawn on the front
            // layer.
            stage.front.rect(L.cols() / 2.0 - tw / 2 - 4, 25 - lift, tw + 8, stage.lineH(stage.t2) + 1, EvoArt.INK, 0.85 * k);
            // The opacity k applies to both the backing and the text.
            stage.text(toastText, L.cols() / 2.0, 26 - lift, stage.t2, toastBad ? EvoArt.DANGER : EvoArt.OFFWHITE, k, 1, 0, true, true);
        }
    }

    // ----- paint: lineage -----

    private record Card(int x, int y, int h, int cx, int cy, int tier, int row) {}

    /**
     * Lays out tier columns of cards, then draws links, tier brackets, the moon, the cards and the
     * rank rail, in that order.
     */
    private void paintLineage(Layout L) {
        int x0 = L.ax0(), x1 = L.ax1();
        int n = HollowLadder.TIERS.size();
        // Columns share the art width equally, and column t is centred at x0 + pitch * (t + 0.5).
        double pitch = (double) (x1 - x0) / n;
        // Cards fit between these rows, leaving room for headers above and the rank rail below.
        int top = L.top() + 22, bottom = L.bottom() - 30;

        // LinkedHashMap keeps tier-then-row order when the cards are drawn.
        Map<Body, Card> pos = new LinkedHashMap<>();
        int standingTier = standing.tier();

        for (Tier tier : HollowLadder.TIERS) {
            int t = tier.index();
            // Centre of this tier's column.
            int cx = (int) Math.round(x0 + pitch * (t + 0.5));
            // Headers are brightest for the standing tier, silver for tiers below it, dim for
            // tiers above.
            int[] headCol = t == standingTier ? EvoArt.OFFWHITE
                    : t < standingTier ? EvoArt.SILVER : EvoArt.SILVER_DIM;
            // Stage emblem left of the rank name.
            Texels mark = EvoArt.stageMark(t, headCol);
            // Width of the wider of the name and level lines, both measured at t3.
            double nameW = Math.max(
                    stage.textWidth(tier.name().toUpperCase(), stage.t3, 1),
                    stage.textWidth(("Lv " + tier.level()).toUpperCase(), stage.t3, 1));
            // Name and emblem are centred together on the column.
            double tx = cx + (mark.cols + 3) / 2.0;
            // Emblem sits 3 cells left of the text block, so the pair centres on the column.
            int mx = (int) Math.round(tx - nameW / 2 - mark.cols - 3);
            stage.back.put(mark, mx, L.top() - 1);
            text(tier.name(), tx, L.top(), stage.t3, headCol, 1, 1, 0);
            // Levels at or below the standing tier are shown in the reached colour.
            text("Lv " + tier.level(), tx, L.top() + 8, stage.t3,
                    t <= standingTier ? EvoArt.REI : EvoArt.DIM, 1, 1, 0);

            int bodies = tier.bodies().size();
            // Height of the name caption under each card.
            int chip = stage.lineH(stage.t2) + 2;
            // Cards shrink so every body fits: the rows left after captions and 2-cell gaps,
            // shared per body, capped at CARD_H; e.g. 3 bodies in 200 rows with 10-row captions
            // give 55, capped to 42.
            int ch = Math.min(CARD_H, (bottom - top - bodies * chip - (bodies - 1) * 2) / bodies);
            // Vertical step per card: card, caption and a 2-row gap.
            int card = ch + chip + 2;
            // Centres the stack between top and bottom.
            int y = (int) Math.round((top + bottom) / 2.0 - (bodies * ch + (bodies - 1) * (chip + 2)) / 2.0);
            for (int r = 0; r < bodies; r++) {
                // Card keeps both the top-left corner and the centre; links use the centre row,
                // boxes the corner.
                pos.put(tier.bodies().get(r), new Card(cx - CARD_W / 2, y, ch, cx, y + ch / 2, t, r));
                y += card;
            }
        }

        // Links first, cards on top; sorted so lit links draw over the rest.
        record Link(int rank, int ax, int ay, int bx, int bx2, int by, int[] rgb, String kind, double alpha) {}
        List<Link> links = new ArrayList<>();
        // Tier 0 has no incoming links, so the scan starts at 1; the vertical leg runs on the
        // boundary between columns t-1 and t.
        for (int t = 1; t < n; t++) {
            // Column boundary x where the link turns.
            int busX = (int) Math.round(x0 + pitch * t);
            for (Body b : tierAt(t).bodies()) {
                // Child card, looked up from the layout above.
                Card cb = pos.get(b);
                // One link for each parent that linksInto returns.
                for (Body a : HollowLadder.linksInto(b)) {
                    Card ca = pos.get(a);
                    // Lit when both ends lie on the path already walked.
                    boolean lit = standing.walked(a) && standing.walked(b);
                    // Ahead when it leads from the current body to a NEXT body, or when it
                    // involves tiers for which unknown is true.
                    boolean ahead = a == standing.body()
                            && HollowLadder.relation(standing, b) == Relation.NEXT
                            || standing.unknown(a.tier) && (standing.walked(b) || standing.unknown(b.tier))
                            || standing.walked(a) && standing.unknown(b.tier);
                    // Links draw whole unless they are the just-evolved one.
                    double animate = 1;
                    // Only the link from linkFrom to linkTo animates, growing over 0.9s from
                    // linkStart with ease in-out.
                    if (linkTo == b && linkFrom == a) {
                        animate = EvoArt.easeInOut(EvoArt.clamp01((clock - linkStart) / 0.9));
                    }
                    // Rank 2 for lit, 1 for ahead, 0 for dark; the link starts at the parent
                    // card's right edge and ends 1 cell before the child's left edge.
                    links.add(new Link(lit ? 2 : ahead ? 1 : 0, ca.x() + CARD_W, ca.cy(), busX,
                            cb.x() - 1, cb.cy(), b.accent(), lit ? "lit" : ahead ? "ahead" : "dark", animate));
                }
            }
        }
        // List.sort is stable, so dark links draw first and lit ones last, on top.
        links.sort(Comparator.comparingInt(Link::rank));
        // Elbows are drawn in sorted order.
        for (Link l : links) {
            drawElbow(l.ax(), l.ay(), l.bx(), l.bx2(), l.by(), l.rgb(), l.kind(), l.alpha());
            // Pulses run only on lit links once fully drawn.
            if ("lit".equals(l.kind()) && l.alpha() >= 1) flowElbow(l.ax(), l.ay(), l.bx(), l.bx2(), l.by(), l.rgb());
        }

        // Dotted bracket beside the bodies of tiers 1 and 3.
        for (int t : new int[]{1, 3}) {
            // Bodies of tier t, top to bottom.
            List<Body> row = tierAt(t).bodies();
            // The first and last cards span the bracket.
            Card first = pos.get(row.get(0)), last = pos.get(row.get(row.size() - 1));
            // Bracket sits 4 cells left of the cards and is inset 4 at each end.
            int sx = first.x() - 4, sy0 = first.y() + 4, sy1 = last.y() + last.h() - 4;
            // One dot every other row.
            for (int y = sy0; y < sy1; y += 2) stage.back.dot(sx, y, EvoArt.DIM, 0.6);
        }

        // Moon behind the Arrancar card.
        Card arr = pos.get(Body.ARRANCAR);
        // Skipped when the Arrancar body has no card in the layout.
        if (arr != null) {
            // Moon size in cells.
            int med = Math.round(85);
            // Drawn before the cards, so it sits behind them, offset 8 right and 6 up from the
            // card centre.
            stage.back.put(EvoArt.moon(med), arr.cx() - med / 2 + 8, arr.cy() - med / 2 - 6, 0.22);
        }

        // Cards, names, markers and odds.
        for (var e : pos.entrySet()) {
            // Entries come in tier-then-row order from the layout map.
            Body b = e.getKey();
            Card c = e.getValue();
            // Relation of this body to the player's standing decides how it is drawn.
            Relation st = HollowLadder.relation(standing, b);
            // Identity comparison against the clamped selection.
            boolean selected = selectedBody() == b;
            // Hover counts only for a card box of this same body.
            boolean hot = hover != null && "card".equals(hover.kind()) && hover.body() == b;
            // Bodies beyond reach draw as silhouettes.
            String view = st == Relation.CURRENT || st == Relation.BEEN ? "lit"
                    : st == Relation.NEXT || st == Relation.SIBLING ? "dim" : "silhouette";
            // Hover and selection lift the card 1px.
            int rise = (hot || selected) && !still() ? 1 : 0;
            // Card drawn lifted by rise.
            int x = c.x(), y = c.y() - rise;
            // Per-tier card height from the layout.
            int cardH = c.h();
            // Rim is white for the current or selected body, silver when hovered, dim silver once
            // walked, otherwise dim.
            int[] rim = st == Relation.CURRENT || selected ? EvoArt.OFFWHITE
                    : hot ? EvoArt.SILVER
                    : st == Relation.BEEN ? EvoArt.SILVER_DIM : EvoArt.DIM;
            int[] ground = st == Relation.CURRENT ? EvoArt.DEEP : EvoArt.INK;
            // Card ground at 0.86 opacity.
            card(x, y, CARD_W, cardH, rim, ground, 0.86);
            if (st == Relation.CURRENT) { // dithered accent wash on the current body's card
                int[] a = b.accent();
                // Dithered wash over the card's lower rows, denser toward the bottom.
                for (int dy = 0; dy < 10; dy++)
                    for (int dx = 3; dx < CARD_W - 3; dx++)
                        if (EvoArt.threshold(dx + x, dy + y) < dy / 10.0 * 0.5)
                            stage.back.dot(x + dx, y + cardH - 13 + dy, a, 0.35);
            }
            // The model is inset 3 cells inside the card.
            body(b, view, x + 3, y + 3, CARD_W - 6, cardH - 6, b.yaw, 0.84f);

            // Bodies beyond reach hide their name as ? ? ?.
            boolean secret = st == Relation.BEYOND;
            int[] nameCol = st == Relation.CURRENT || selected ? EvoArt.OFFWHITE
                    : secret ? EvoArt.DIM : EvoArt.SILVER;
            // Upper-cased with Locale.ROOT so the caption does not change with the system locale.
            String cap = (secret ? "? ? ?" : b.shortName).toUpperCase(Locale.ROOT);
            double capBudget = CARD_W + 4.0;
            // Caption size: t2 if it fits 4 cells wider than the card, else t3.
            int nameT = stage.textWidth(cap, stage.t2, 1) <= capBudget ? stage.t2 : stage.t3;
            // Ellipsised only if even t3 overflows.
            if (nameT == stage.t3 && stage.textWidth(cap, nameT, 1) > capBudget) cap = fit(cap, capBudget, nameT);
            // A t3 caption is pushed down by half the height difference so both sizes share a
            // centre line.
            text(cap, c.cx(), y + cardH + 1 + (nameT == stage.t2 ? 0 : 8.0
                    * (stage.t2 - stage.t3) / stage.t1 / 2), nameT, nameCol, 1, 1, 0);

            // Current body: a bobbing marker above and an accent bar inside; selection: corner brackets.
            if (st == Relation.CURRENT) {
                // Marker bobs under one cell at 4 radians per second.
                int bob = still() ? 0 : (int) Math.round(Math.sin(clock * 4.0) * 0.8);
                int cxx = c.cx();
                // Marker sits 5 rows above the card.
                int sy = y - 5 + bob;
                // A 3-row downward triangle with widths 5, 3 and 1.
                for (int i = 0; i < 3; i++) stage.back.rect(cxx - 2 + i, sy + i, 5 - 2 * i, 1, EvoArt.ACCENT);
                // Accent bar 4 cells in from each side, near the card's bottom.
                stage.front.rect(c.x() + 4, y + cardH - 4, CARD_W - 8, 2, EvoArt.ACCENT, 1);
            }
            if (selected) {
                // Brackets start 3 cells further out and ease into place over 0.18s after the
                // selection changes.
                double arrive = EvoArt.easeOut(EvoArt.clamp01((clock - panelSince) / 0.18));
                int stretch = (int) Math.round(3 * (1 - arrive));
                corners(x - 1 - stretch, y - 1 - stretch, CARD_W + 2 + 2 * stretch, cardH + 2 + 2 * stretch, EvoArt.OFFWHITE);
            }
            // Odds chip.
            String odds = b.odds();
            // Odds show only for the current body and bodies reachable next or beside it.
            if (odds != null && (st == Relation.NEXT || st == Relation.SIBLING || st == Relation.CURRENT)) {
                // Chip sized to the odds text at t3.
                double w = stage.textWidth(odds, stage.t3, 1);
                stage.front.rect(x + CARD_W - w - 5, y + 2, w + 4, stage.lineH(stage.t3), EvoArt.INK, 0.85);
                // Right-aligned 3 cells inside the card's top-right corner.
                stage.text(odds, x + CARD_W - 3, y + 2, stage.t3, EvoArt.SILVER, 1, 1, 1, true, true);
            }
            // The box reaches 8 rows below the card to cover its caption.
            box(x, y, CARD_W, cardH + 8, "card", null, b);
        }

        // Rail sits 14 rows above the content bottom.
        paintRankRail(L, L.bottom() - 14);
    }

    /** Queues a body preview: lit, dimmed, or a black silhouette. */
    private void body(Body b, String state, double x, double y, double w, double h,
                      float yaw, float fill) {
        // ARGB tint passed unchanged to the preview: 0 leaves the model lit, the grey dims it,
        // opaque black makes a silhouette.
        int tint = "lit".equals(state) ? 0 : "dim".equals(state) ? 0xFF9097A8 : 0xFF000000;
        // Queued now and drawn after the stage layers in extractRenderState.
        previews.add(new Preview(b, tint, x, y, w, h, yaw, fill));
    }

    /**
     * Unbuilt link colours by edge index for linkColour: rim, highlight, core, shadow.
     */
    private static final int[][] DARK = {{17, 19, 26}, {62, 68, 83}, {41, 46, 58}, {28, 32, 41}};

    /**
     * A link is three axis-aligned legs: to busX on the parent's row, down or up to the child's
     * row, then on to bx2; alpha 0..1 is how much of the total length is drawn.
     */
    private void drawElbow(int ax, int ay, int bx, int bx2, int by, int[] rgb, String kind, double alpha) {
        int[] hi, mid, lo;
        double str;
        // Lit links use the body's accent with lighter and darker bevels; ahead and dark links use
        // fixed greys.
        if ("lit".equals(kind)) { hi = EvoArt.lighten(rgb, 0.55); mid = rgb; lo = EvoArt.darken(rgb, 0.45); str = 1; }
        else if ("ahead".equals(kind)) { hi = new int[]{214, 220, 230}; mid = new int[]{139, 147, 160}; lo = new int[]{44, 49, 60}; str = 0.95; }
        else { hi = new int[]{58, 64, 78}; mid = new int[]{36, 40, 51}; lo = new int[]{16, 18, 24}; str = 0.9; }
        // Leg endpoints as {x0, y0, x1, y1}.
        int[][] segs = {{ax, ay, bx, ay}, {bx, ay, bx, by}, {bx, by, bx2, by}};
        int[] len = new int[3];
        int total = 0;
        for (int i = 0; i < 3; i++) {
            // Legs are axis-aligned, so |dx| + |dy| is each leg's length.
            len[i] = Math.abs(segs[i][2] - segs[i][0]) + Math.abs(segs[i][3] - segs[i][1]);
            total += len[i];
        }
        // Length to draw, e.g. 0.5 of a 60-cell link is 30: all of a 20-cell first leg and 10 of a
        // 40-cell second.
        double remaining = total * alpha;
        int[] tip = null;
        for (int i = 0; i < 3; i++) {
            int[] s = segs[i];
            // Skipped legs still use up their length, so later legs stay in step.
            if (remaining <= 0 || len[i] == 0) { remaining -= len[i]; continue; }
            // Fraction of this leg drawn.
            double f = Math.min(1, remaining / len[i]);
            // End point of the drawn part of this leg.
            int ex = (int) Math.round(s[0] + (s[2] - s[0]) * f);
            int ey = (int) Math.round(s[1] + (s[3] - s[1]) * f);
            if (s[1] == s[3]) { // horizontal: 3px bevel, bright edge above
                int lx = Math.min(s[0], ex), w = Math.abs(ex - s[0]) + 1;
                stage.back.rect(lx, s[1] - 1, w, 1, hi, str);
                stage.back.rect(lx, s[1], w, 1, mid, str);
                stage.back.rect(lx, s[1] + 1, w, 1, lo, str);
                if ("lit".equals(kind))
                    for (int dx = lx; dx < lx + w; dx++) {
                        // Sparse dithered glow one row outside each bevel edge.
                        if (EvoArt.level(0.3, 3, dx, s[1]) > 0) stage.back.dot(dx, s[1] - 2, rgb, 0.35);
                        if (EvoArt.level(0.2, 3, dx, s[1] + 5) > 0) stage.back.dot(dx, s[1] + 2, rgb, 0.3);
                    }
            } else {
                // Vertical legs draw the same three-strip bevel sideways.
                int ly = Math.min(s[1], ey), h = Math.abs(ey - s[1]) + 1;
                stage.back.rect(s[0] - 1, ly, 1, h, hi, str);
                stage.back.rect(s[0], ly, 1, h, mid, str);
                stage.back.rect(s[0] + 1, ly, 1, h, lo, str);
                if ("lit".equals(kind))
                    for (int dy = ly; dy < ly + h; dy++) {
                        // Same glow as the horizontal case, to the left and right.
                        if (EvoArt.level(0.3, 3, s[0], dy) > 0) stage.back.dot(s[0] - 2, dy, rgb, 0.35);
                        if (EvoArt.level(0.2, 3, s[0] + 5, dy) > 0) stage.back.dot(s[0] + 2, dy, rgb, 0.3);
                    }
            }
            // The tip follows the last leg drawn.
            tip = new int[]{ex, ey};
            remaining -= len[i];
        }
        // Round joints at the bends once the line has reached them.
        int[][] bends = {{bx, ay, 0}, {bx, by, 1}};
        // The first bend joins legs 0 and 1, the second legs 1 and 2.
        for (int[] bend : bends) {
            // The first bend needs leg 0 fully drawn, the second legs 0 and 1.
            if (len[0] + (bend[2] == 1 ? len[1] : 0) > total * alpha) continue;
            // Links whose parent and child share a row get no joints.
            if (ay == by) continue;
            for (int dy = -2; dy <= 2; dy++)
                for (int dx = -2; dx <= 2; dx++) {
                    double d = Math.hypot(dx, dy);
                    // A disc of radius 2.4, shaded from rim to centre.
                    if (d > 2.4) continue;
                    stage.back.dot(bend[0] + dx, bend[1] + dy, d > 1.5 ? lo : d > 0.5 ? mid : hi, str);
                }
        }
        // A finished link gets an end cap at the child card.
        if (alpha >= 1) {
            stage.back.rect(bx2 - 1, by - 2, 2, 5, lo, str);
            stage.back.rect(bx2, by - 1, 1, 3, hi, str);
        }
        // A growing link shows a bright tip at its leading end.
        if (alpha < 1 && tip != null) {
            stage.back.dot(tip[0], tip[1], EvoArt.OFFWHITE);
            stage.back.dot(tip[0], tip[1] - 1, EvoArt.OFFWHITE, 0.6);
            stage.back.dot(tip[0], tip[1] + 1, EvoArt.OFFWHITE, 0.6);
        }
    }

    /** Pulses travelling along a lit link. */
    private void flowElbow(int ax, int ay, int bx, int bx2, int by, int[] rgb) {
        // No pulses while still.
        if (still()) return;
        int[][] segs = {{ax, ay, bx, ay}, {bx, ay, bx, by}, {bx, by, bx2, by}};
        int[] len = new int[3];
        int total = 0;
        for (int i = 0; i < 3; i++) {
            len[i] = Math.abs(segs[i][2] - segs[i][0]) + Math.abs(segs[i][3] - segs[i][1]);
            total += len[i];
        }
        // A zero-length link has nowhere to place a pulse and would make the modulo below divide
        // by zero.
        if (total <= 0) return;
        for (int p = 0; p < 3; p++) {
            // Three pulses a third of the length apart, moving 26 cells per second and wrapping at
            // the end.
            double at = (clock * 26 + p * total / 3.0) % total;
            for (int i = 0; i < 3; i++) {
                // Walks the legs to find the one that holds this position.
                if (at <= len[i]) {
                    int[] s = segs[i];
                    // max(1, ...) keeps a zero-length leg from dividing by zero.
                    double f = at / Math.max(1, len[i]);
                    int px = (int) Math.round(s[0] + (s[2] - s[0]) * f);
                    int py = (int) Math.round(s[1] + (s[3] - s[1]) * f);
                    stage.back.dot(px, py, EvoArt.mix(rgb, EvoArt.OFFWHITE, 0.5));
                    // A dimmer trailing dot one cell behind, opposite the leg's direction.
                    stage.back.dot(px - Integer.signum(s[2] - s[0]), py - Integer.signum(s[3] - s[1]), rgb, 0.6);
                    break;
                }
                // Not in this leg; carry the rest into the next.
                at -= len[i];
            }
        }
    }

    /** Level rail on a log scale up to 100. */
    private void paintRankRail(Layout L, int y) {
        // Rail inset 6 cells inside the art area.
        int x0 = L.ax0() + 6, x1 = L.ax1() - 6;
        // Log scale from level 1 at x0 to level 100 at x1, e.g. level 10 lands halfway, since log
        // 10 / log 100 = 0.5; levels below 1 read as 1.
        IntUnaryOperator at = level -> (int) Math.round(x0 + (x1 - x0)
                * Math.log(Math.max(1, level)) / Math.log(100));
        // Full-width dim rail first, then the reached part over it.
        stage.back.rect(x0, y, x1 - x0, 1, EvoArt.DIM, 0.8);
        int lvl = standing.level();
        // Fill up to the player's level, capped at 100.
        stage.back.rect(x0, y, at.applyAsInt(Math.min(100, lvl)) - x0, 1, EvoArt.REI);
        // The second element of each entry is treated as a level and cast to Integer.
        for (Object[] r : HollowLadder.rankRail()) {
            int wx = at.applyAsInt((Integer) r[1]);
            // A mark counts as reached once the player's level is at least its level.
            boolean reached = lvl >= (Integer) r[1];
            stage.back.rect(wx, y - 2, 1, 5, reached ? EvoArt.REI : EvoArt.DIM);
            text(String.valueOf(r[1]), wx, y + 4, stage.t3, reached ? EvoArt.SILVER : EvoArt.DIM, 1, 1, 0);
        }
        // Triangle pointer at the current level.
        int tx = at.applyAsInt(Math.min(100, lvl));
        int bob = still() ? 0 : (int) Math.round(Math.sin(clock * 3.0) * 0.6);
        // A 3-row triangle pointing down at the rail, bobbing less than a cell.
        for (int i = 0; i < 3; i++) stage.back.rect(tx - 2 + i, y - 6 + i + bob, 5 - 2 * i, 1, EvoArt.OFFWHITE);
    }

    // ----- paint: right panel -----

    private void paintPanelFrame(Layout L) {
        // Same card style as the lineage cards, at 0.82 opacity.
        card(L.px(), L.py(), L.pw(), L.ph(), EvoArt.DIM, EvoArt.INK, 0.82);
    }

    /** Selection arrival: ease-out over 220ms. */
    private double arrivalK() { return still() ? 1 : EvoArt.easeOut(EvoArt.clamp01((clock - panelSince) / 0.22)); }

    private void paintPreview(Layout L, Body body, int y, int h, String state) {
        // Preview card is inset 4 cells each side.
        int pw = L.pw() - 8;
        // The model swings in as the selection arrives.
        double arrive = arrivalK();
        // Extra spin of 70 at the start of arrival, easing to 0.
        double spin = still() ? 0 : (1 - arrive) * 70;
        // Base yaw plus the shared panel turn plus the arrival spin.
        float yaw = (float) (body.yaw + panelYaw + spin);
        // Deep rim over the field colour.
        card(L.px() + 4, y, pw, h, EvoArt.DEEP, EvoArt.FIELD, 0.9);
        // Dithered elliptical floor shadow under the model.
        for (int dy = 0; dy < 8; dy++)
            for (int dx = 0; dx < pw; dx++) {
                // Ellipse test: half-width 42% of the preview width, half-height 4 rows, centred
                // in the 8-row strip.
                double e = Math.pow((dx - pw / 2.0) / (pw * 0.42), 2) + Math.pow((dy - 4) / 4.0, 2);
                // Denser toward the centre: coverage falls with (1 - e) * 0.45.
                if (e < 1 && EvoArt.threshold(dx + L.px(), dy + y) < (1 - e) * 0.45)
                    stage.back.dot(L.px() + 4 + dx, y + h - 11 + dy, EvoArt.DIM, 0.8);
            }
        // Model inset 2 cells inside the preview card.
        body(body, state, L.px() + 6, y + 2, pw - 4, h - 4, yaw, 0.82f);
        // Box kind "preview" starts a drag in mouseClicked.
        box(L.px() + 4, y, pw, h, "preview", null, null);
    }

    private void paintFormPanel(Layout L) {
        // Frame first so the contents draw over it.
        paintPanelFrame(L);
        Body b = selectedBody();
        Relation st = HollowLadder.relation(standing, b);
        // Bodies beyond reach show as a silhouette with no title, signature or capstone.
        boolean searching = st == Relation.BEYOND;
        tierAt(b.tier);
        double k = arrivalK();
        // Contents start 6 cells to the right and slide in as they arrive.
        int shift = (int) Math.round((1 - k) * 6);

        // Preview takes 60% of the panel height, at most 180.
        int previewH = Math.min(180, (int) Math.round(L.ph() * 0.6));
        paintPreview(L, b, L.py() + 4, previewH, searching ? "silhouette" : "lit");

        // Text starts 9 rows below the preview.
        int y = L.py() + previewH + 9;
        int x = L.px() + 8 + shift;
        // Text width: the panel less 8 cells each side.
        int fit = L.pw() - 16;

        // Title wrapped to the panel width at t1.
        for (String ln : stage.wrap(searching ? "? ? ?" : b.title, fit, stage.t1, 1)) {
            text(ln, x, y, stage.t1, EvoArt.OFFWHITE, k, 1, -1);
            y += stage.lineH(stage.t1);
        }
        y += 5;
        List<String[]> rows = new ArrayList<>();
        // Signature row only for known bodies that have one.
        if (!searching && b.signature != null) rows.add(new String[]{"Signature", b.signature});
        // Player's own body gives the live tree, any other its static tree.
        EvoTree tree = treeOf(b);
        // Capstone row only for bodies with a tree.
        if (tree != null && !searching) rows.add(new String[]{"Capstone", tree.capstoneTitle});
        for (String[] row : rows) {
            text(row[0], x, y + 1, stage.t3, EvoArt.SILVER_DIM, k, 1, -1);
            double lw = stage.textWidth(row[0].toUpperCase(), stage.t3, 1);
            // A value too wide for the row wraps below its label.
            if (lw + 4 + stage.textWidth(row[1].toUpperCase(), stage.t2, 1) > fit) {
                y += stack(stage.t3, stage.t2);
                for (String ln : stage.wrap(row[1], fit, stage.t2, 1)) {
                    text(ln, x, y, stage.t2, EvoArt.OFFWHITE, k, 1, -1); y += stage.lineH(stage.t2);
                }
            } else {
                // Otherwise the value is right-aligned on the label's row.
                text(row[1], x + fit, y, stage.t2, EvoArt.OFFWHITE, k, 1, 1);
                y += stage.lineH(stage.t2);
            }
        }

        // Button that opens the body's growth tree.
        int plateY = L.py() + L.ph() - 22;
        // Only bodies with a tree get the open button, labelled by whether this is the player's
        // current body.
        if (tree != null)
            paintPlate(L.px() + 6, plateY, L.pw() - 16, 12,
                    st == Relation.CURRENT ? "Open growth tree" : "Preview its tree", "open", "normal", 0, false, b.accent());
    }

    /** Plate button. {@code fill} 0..1 paints a hold wash behind the label; a disabled plate
     * ({@code arm}) gets no hit box. */
    private void paintPlate(int x, int y, int w, int h, String capText, String id, String variant, double fill,
                            boolean arm, int[] accent) {
        // The plate's hover state comes from the previous frame's boxes.
        boolean hot = hovering("plate", id);
        // The evolve plate looks pressed and jitters while the hold or the server wait runs.
        boolean driven = (holdStart >= 0 || awaitingSince >= 0) && "evolve".equals(id);
        // A true arm wins over every other state and shows the plate disabled.
        String state = arm ? "disabled" : driven ? "pressed" : hot ? "hover" : "idle";
        int sx = x, sy = y;
        if (driven && !still()) {
            // Jitter grows with fill, from 0.4 to 1.8 cells.
            double amp = 0.4 + 1.4 * fill;
            sx += (int) Math.round(Math.sin(clock * 91) * amp);
            sy += (int) Math.round(Math.cos(clock * 67) * amp * 0.5);
        }
        // Plate art drawn at the jittered position.
        stage.back.put(EvoArt.plate(w, h, state, variant), sx, sy);
        int inset = 2;
        if (fill > 0) {
            // Fill width across the inner w-2 cells, checkerboarded between two accent mixes.
            int fillW = (int) Math.round((w - 2) * fill);
            for (int dy = 0; dy < h - 2; dy++)
                for (int dx = 0; dx < fillW; dx++)
                    stage.back.dot(sx + inset + 1 + dx, sy + inset + 1 + dy,
                            (dx + dy & 1) == 1 ? EvoArt.mix(accent, EvoArt.INK, 0.35)
                                    : EvoArt.mix(accent, EvoArt.INK, 0.15));
        }
        // Primary plates use dark text on the light plate; disabled plates use dim text.
        int[] textCol = "primary".equals(variant) && !arm ? EvoArt.INK
                : arm ? EvoArt.DIM : EvoArt.OFFWHITE;
        // Label centred vertically within the inset plate.
        double ty = sy + inset + (h - 8.0 * stage.t2 / stage.t1) / 2.0;
        double cxp = sx + inset + w / 2.0;
        if (fill > 0) {
            // The label is drawn twice, clipped at the fill edge, so it changes colour where the fill ends.
            int edge = sx + inset + 1 + (int) Math.round((w - 2) * fill);
            int u = stage.t1;
            // Left of the edge in off-white, right of it in the plate's text colour; the clip
            // rectangles are cell edges multiplied by t1.
            stage.text(capText, cxp, ty, stage.t2, EvoArt.OFFWHITE, 1, 2, 0, true, false,
                    new int[]{sx * u, sy * u, edge * u, (sy + h + 2 * inset) * u});
            stage.text(capText, cxp, ty, stage.t2, textCol, 1, 2, 0, true, false,
                    new int[]{edge * u, sy * u, (sx + w + 2 * inset) * u, (sy + h + 2 * inset) * u});
        } else {
            // Without a fill the label is drawn once.
            text(capText, cxp, ty, stage.t2, textCol, 1, 2, 0);
        }
        // The box covers the plate plus its inset on each side.
        if (!arm) box(x, y, w + 2 * inset, h + 2 * inset, "plate", id, null);
    }

    // ----- paint: growth -----

    /** Growth area left of the panel. */
    private Zone growthZone(Layout L) {
        // Runs from just above the content top to 98 rows above the bottom, leaving space for the
        // task cards, and from column 0 to just left of the panel.
        return new Zone(L.top() - 4, L.rows() - 98, 0, L.px() - 6);
    }

    /** Node positions: per phase, majors and minors in their own columns, above and below the spine. */
    private record At(int x, int y, boolean major, int phase, int row) {}

    /**
     * root is the x of the root socket, 16 cells left of the first phase column; pitch is the
     * width of one phase column.
     */
    private record TreeLayout(Map<String, At> at, int cy, int dy, int gx0, int gx1, double pitch, Zone zone, int root) {}

    private TreeLayout treeLayout(Layout L, EvoTree tree) {
        Zone z = growthZone(L);
        // At least 1, so an empty phase list does not divide by zero.
        int phases = Math.max(1, tree.phases.size());
        // Phase columns run from 30 cells into the art area to 52 short of the zone end, leaving
        // room for the capstone.
        int gx0 = L.ax0() + 30, gx1 = z.x1() - 52;
        double pitch = (double) (gx1 - gx0) / phases;
        // Spine row, shared by every socket and stem.
        int cy = (int) Math.round((z.top() + z.bottom()) / 2.0) + 9; // spine sits a little below centre
        // Nodes sit this far above and below the spine: 19% of the zone height, clamped to 30..40.
        int dy = Math.max(30, Math.min(40, (int) Math.round((z.bottom() - z.top()) * 0.19)));

        Map<String, At> at = new LinkedHashMap<>();
        List<Phase> ph = new ArrayList<>(tree.phases);
        // Phases are laid out by number, whatever their order in the tree.
        ph.sort(Comparator.comparingInt(Phase::n));
        for (int i = 0; i < ph.size(); i++) {
            // Nodes of this phase, split below into majors and minors.
            List<Node> nodes = tree.nodesFor(ph.get(i).n());
            // Copied, since Stream.toList returns an unmodifiable list that cannot be sorted.
            List<Node> majors = new ArrayList<>(nodes.stream().filter(Node::major).toList());
            List<Node> minors = new ArrayList<>(nodes.stream().filter(m -> !m.major()).toList());
            // Sorting by y decides placement: the lowest y goes above the spine.
            majors.sort(Comparator.comparingInt(Node::y));
            minors.sort(Comparator.comparingInt(Node::y));
            // Majors sit 30% into the phase column, minors 74%.
            int mx = (int) Math.round(gx0 + pitch * i + pitch * 0.3);
            int mnx = (int) Math.round(gx0 + pitch * i + pitch * 0.74);
            // k 0 goes above the spine and each later k below it.
            for (int k = 0; k < majors.size(); k++)
                at.put(majors.get(k).id(), new At(mx, k == 0 ? cy - dy : cy + dy, true, i, k));
            for (int k = 0; k < minors.size(); k++)
                at.put(minors.get(k).id(), new At(mnx, k == 0 ? cy - dy : cy + dy, false, i, k + 2));
        }
        // Capstone at the right end of the spine.
        at.put("capstone", new At(z.x1() - 26, cy, true, phases, 0));
        // Root socket 16 cells left of the first phase column.
        return new TreeLayout(at, cy, dy, gx0, gx1, pitch, z, gx0 - 16);
    }

    /** Staged reveal after the growth view opens: 0 hidden, 1 ring, 2 halo, 3 full node; later phases
     * and rows come in later. */
    private int shownOf(At node) {
        // Still: everything is fully shown at once.
        if (still()) return 3;
        // Each phase starts 0.07s after the one before and each row 0.03s later, after a 0.12s
        // lead-in.
        double t = clock - growthSince - 0.12 - node.phase() * 0.07 - node.row() * 0.03;
        // Not started yet: hidden.
        if (t < 0) return 0;
        // Steps up one stage every 0.045s, e.g. t = 0.1 gives 1 + 2 = 3.
        return Math.min(3, 1 + (int) Math.floor(t / 0.045));
    }

    /**
     * Edge colours by index: 0 rim, 1 highlight, 2 core, 3 shadow.
     */
    private static int[] linkColour(int[] tint, boolean built, int e) {
        // Unbuilt links use the fixed greys in DARK.
        if (!built) return DARK[e];
        return switch (e) {
            case 0 -> EvoArt.darken(tint, 0.62);   // rim
            case 1 -> EvoArt.lighten(tint, 0.55);  // highlight
            case 2 -> tint;
            default -> EvoArt.darken(tint, 0.28);
        };
    }

    /** Horizontal spine between two x's; a lit spine glows and carries moving pulses. */
    private void spine(int x0, int x1, int cy, int[] tint, boolean built) {
        // An empty or reversed span draws nothing.
        if (x1 <= x0) return;
        int[] rim = linkColour(tint, built, 0), hi = linkColour(tint, built, 1),
                mid = linkColour(tint, built, 2), lo = linkColour(tint, built, 3);
        // Rim rows at cy-2 and cy+2 frame the bevel.
        stage.back.rect(x0, cy - 2, x1 - x0, 1, rim);
        // Highlight above, core, shadow below.
        stage.back.rect(x0, cy - 1, x1 - x0, 1, hi, built ? 1 : 0.9);
        stage.back.rect(x0, cy, x1 - x0, 1, mid);
        stage.back.rect(x0, cy + 1, x1 - x0, 1, lo);
        stage.back.rect(x0, cy + 2, x1 - x0, 1, rim);
        // Pleats are placed by absolute column, every seventh, so they stay put while the spine
        // grows.
        for (int x = x0 + 3; x < x1 - 2; x += 1) {
            boolean pleat = Math.floorMod(x, 7) == 0;
            if (pleat) {
                stage.back.rect(x, cy - 1, 1, 3, rim, 0.9);
                stage.back.dot(x, cy - 3, built ? hi : new int[]{52, 57, 70}, built ? 0.9 : 0.7);
                stage.back.dot(x, cy + 3, built ? mid : new int[]{40, 45, 56}, built ? 0.8 : 0.6);
            }
        }
        // An unbuilt spine stops here, without glow or pulses.
        if (!built) return;
        // Dithered glow above and below a lit spine.
        for (int x = x0; x < x1; x++) {
            if (EvoArt.level(0.35, 3, x, cy) > 0) stage.back.dot(x, cy - 4, tint, 0.33);
            if (EvoArt.level(0.22, 3, x, cy + 9) > 0) stage.back.dot(x, cy + 4, tint, 0.3);
            if (EvoArt.level(0.12, 3, x + 5, cy) > 0) stage.back.dot(x, cy - 5, tint, 0.2);
        }
        if (still()) return;
        // Pulses travelling left to right along the lit part.
        int span = x1 - x0;
        // One pulse per 34 cells, at least one, moving 30 cells per second and wrapping at the
        // end.
        for (int i = 0; i < Math.max(1, span / 34); i++) {
            double head = x0 + (clock * 30 + i * 34) % span;
            // Each pulse is a 6-cell trail fading behind its head.
            for (int k = 0; k < 6; k++) {
                int px = (int) Math.round(head - k);
                // Trail cells outside the spine are skipped.
                if (px < x0 || px >= x1) continue;
                stage.back.dot(px, cy, k == 0 ? EvoArt.OFFWHITE : EvoArt.lighten(tint, 0.7 - k * 0.1), 1 - k * 0.14);
                if (k < 3) stage.back.dot(px, cy - 1, EvoArt.OFFWHITE, 0.5 - k * 0.15);
            }
        }
    }

    /** Vertical stem from the spine toward a node. */
    private void stem(int x, int ay, int by, int[] tint, boolean built) {
        // Works in either direction between ay and by.
        int ly = Math.min(ay, by), len = Math.abs(by - ay);
        // A zero-length stem draws nothing, which also keeps the modulo below from dividing by
        // zero.
        if (len <= 0) return;
        // Five columns centred on x: rim, highlight, core, shadow, rim.
        stage.back.rect(x - 2, ly, 1, len, linkColour(tint, built, 0));
        stage.back.rect(x - 1, ly, 1, len, linkColour(tint, built, 1), built ? 1 : 0.9);
        stage.back.rect(x, ly, 1, len, linkColour(tint, built, 2));
        stage.back.rect(x + 1, ly, 1, len, linkColour(tint, built, 3));
        stage.back.rect(x + 2, ly, 1, len, linkColour(tint, built, 0));
        // The same glow and pulse as the spine.
        if (!built) return;
        for (int y = ly; y < ly + len; y++) {
            if (EvoArt.level(0.35, 3, x, y) > 0) stage.back.dot(x - 3, y, tint, 0.33);
            if (EvoArt.level(0.25, 3, x + 7, y) > 0) stage.back.dot(x + 3, y, tint, 0.3);
        }
        if (still()) return;
        // The pulse moves from ay toward by at 22 cells per second.
        int dir = Integer.signum(by - ay);
        double head = clock * 22 % len;
        for (int k = 0; k < 4; k++) {
            int py = (int) Math.round(ay + dir * (head - k));
            // Trail cells outside the stem are skipped.
            if (py - ly < 0 || py - ly >= len) continue;
            stage.back.dot(x, py, k == 0 ? EvoArt.OFFWHITE : EvoArt.lighten(tint, 0.6), 1 - k * 0.2);
        }
    }

    /**
     * Diamond sockets use distance |dx| + |dy| with radius 5, round ones straight-line distance
     * with radius 4.
     */
    private void socket(int x, int cy, int[] tint, boolean built, boolean diamond) {
        int r = diamond ? 5 : 4;
        for (int dy = -r - 1; dy <= r + 1; dy++)
            for (int dx = -r - 1; dx <= r + 1; dx++) {
                double d = diamond ? Math.abs(dx) + Math.abs(dy) : Math.hypot(dx, dy);
                if (d > r + 0.5) continue;
                // Outermost ring: highlight when built, a fixed grey when not.
                if (d > r - 0.5) stage.back.dot(x + dx, cy + dy, built ? linkColour(tint, true, 1) : new int[]{72, 79, 94});
                else if (d > r - 1.5) stage.back.dot(x + dx, cy + dy, linkColour(tint, built, 0));
                else stage.back.dot(x + dx, cy + dy, d < 1.5 ? (built ? EvoArt.OFFWHITE : EvoArt.DIM)
                        : built ? linkColour(tint, true, 2) : EvoArt.INK);
            }
    }

    /**
     * A 9-cell rim line with a 7-cell line one row toward dir.
     */
    private void collar(int x, int y, int dir, int[] tint, boolean built) {
        stage.back.rect(x - 4, y, 9, 1, linkColour(tint, built, 0));
        // Built collars light the inner line.
        stage.back.rect(x - 3, y + dir, 7, 1, built ? linkColour(tint, true, 1) : new int[]{72, 79, 94});
    }

    /**
     * Draws the tree for treeBody: phase headers, the spine, stems and sockets, node orbs, the
     * capstone, then the selection, bursts and tasks.
     */
    private void paintGrowth(Layout L) {
        Body b = treeBody;
        EvoTree tree = treeOf(b);
        // No tree: switch back to the lineage and paint it this frame instead.
        if (tree == null) { view = View.LINEAGE; paintLineage(L); return; }
        Progress p = progressOf(b);
        // Only the player's own tree has progress, so mine also means the tree can be acted on.
        boolean mine = p != null;
        int[] tint = tree.tint();
        TreeLayout lay = treeLayout(L, tree);
        Zone z = lay.zone();
        // Completed phase run and active phase come from the tree; previews use 0.
        int done = mine ? tree.completedRun(p) : 0;
        int active = mine ? tree.activePhase(p) : 0;
        // Remember what was drawn, for the texture pass.
        zone = z;
        // Kept for drawZoneTextures, which runs after the stage layers begin.
        zoneTree = tree;

        // Phase headers and the dotted seams between phases.
        List<Phase> phases = new ArrayList<>(tree.phases);
        // Same number order as treeLayout, so the headers line up with the columns.
        phases.sort(Comparator.comparingInt(Phase::n));
        for (int i = 0; i < phases.size(); i++) {
            Phase phase = phases.get(i);
            // Header x is the left edge of phase column i.
            int cx = (int) Math.round(lay.gx0() + lay.pitch() * i);
            // Seams go between phases, so there is none before the first.
            if (i > 0) {
                // A seam starts below the header and stops 11 rows above the zone bottom.
                int y0 = z.top() + 7 + 22, y1 = z.bottom() - 7 - 4;
                for (int y = y0; y < y1; y++) {
                    // Rows within 9 of the spine are skipped.
                    if (Math.abs(y - lay.cy()) < 9) continue; // leave the spine gap clean
                    // Every third row is skipped, making a dotted line.
                    if ((y - y0) % 3 == 2) continue;
                    // Fades toward the seam's ends.
                    double fade = 1 - Math.abs(y - lay.cy()) / ((y1 - y0) / 2.0);
                    stage.back.dot(cx, y, EvoArt.OFFWHITE, EvoArt.level(0.4 * Math.sqrt(Math.max(0, fade)), 4, cx, y));
                }
            }
            // Phase numbers past 7 are clamped to index 7.
            String roman = ROMAN[Math.min(ROMAN.length - 1, phase.n())];
            // Previews show "preview"; the player's own tree shows done, active or later.
            String status = !mine ? "preview"
                    : tree.phaseDone(p, phase.n()) ? "done"
                    : phase.n() == active ? "active" : "later";
            int ph2y = z.top() + 7 + 4;
            double numW = stage.textWidth(roman, stage.t2, 1);
            // Titles wrap to the pitch and keep at most two lines.
            List<String> titleLines = stage.wrap(phase.title(), lay.pitch() - numW - 16, stage.t3, 1);
            // At most two title lines are kept.
            if (titleLines.size() > 2) titleLines = titleLines.subList(0, 2);
            double titleW = 0;
            for (String ln : titleLines) titleW = Math.max(titleW, stage.textWidth(ln, stage.t3, 1));
            // Backing width fits the numeral, a gap and the title, capped just under the pitch.
            int maxW = (int) Math.min(lay.pitch() - 6, numW + 10 + titleW);
            // Dithered dark backing that fades out to the right.
            for (int dy = 0; dy < 13; dy++)
                for (int dx = -2; dx < maxW + 22; dx++) {
                    // Fully dark over the header, fading to nothing over the 22 cells past it.
                    double out = EvoArt.clamp01((dx - maxW) / 22.0);
                    double a = EvoArt.level(0.8 * (1 - out), 5, cx + dx, ph2y + dy);
                    if (a > 0) stage.back.dot(cx + 4 + dx, ph2y + dy, EvoArt.INK, a);
                }
            // Fading hairline under the header.
            int[] bevel = "done".equals(status) ? EvoArt.lighten(tint, 0.3) : "active".equals(status) ? EvoArt.OFFWHITE : EvoArt.DIM;
            for (int dx = 0; dx < maxW + 22; dx++) {
                // Hairline opacity falls linearly from 0.9 to 0 across its width.
                double na = 0.9 * (1 - dx / (double) (maxW + 22));
                double a = EvoArt.level(na, 4, cx + dx, ph2y);
                if (a > 0) stage.back.dot(cx + 4 + dx, ph2y + 13, bevel, a);
            }
            // Numeral colour by status.
            int[] accent = "done".equals(status) ? EvoArt.lighten(tint, 0.35) : "active".equals(status) ? EvoArt.OFFWHITE : EvoArt.SILVER_DIM;
            text(roman, cx + 6, ph2y + 2, stage.t2,
                    accent, 1, 1, -1);
            // A single title line is dropped 3 rows to centre against the numeral.
            for (int li = 0; li < titleLines.size(); li++)
                text(titleLines.get(li), cx + 10 + numW, ph2y + (titleLines.size() == 1 ? 4 : 1) + li
                        * stage.lineH(stage.t3), stage.t3,
                        "later".equals(status) ? EvoArt.SILVER_DIM : EvoArt.OFFWHITE, 1, 1, -1);
            // Previews get no status line.
            String subtext = switch (status) {
                case "done" -> "Complete";
                case "active" -> "In progress";
                case "later" -> "Locked";
                default -> "";
            };
            if (!subtext.isEmpty())
                text(subtext, cx + 6, ph2y + 16, stage.t3,
                        "done".equals(status) ? EvoArt.lighten(tint, 0.3) : "active".equals(status) ? EvoArt.REI : EvoArt.DIM, 1, 1, -1);
        }

        // The spine grows out from the root; the part earned so far is lit.
        double sp = still() ? 1 : EvoArt.easeOut(EvoArt.clamp01((clock - growthSince) / 0.55));
        // Capstone position from the layout.
        At capAt = lay.at().get("capstone");
        // The spine grows from the root to 17 cells short of the capstone over 0.55s.
        int spineNow = (int) Math.round(lay.root() + (capAt.x() - 17 - lay.root()) * sp);
        int litTo;
        // Nothing is lit on a preview.
        if (!mine) litTo = lay.root();
        else if (p.capstone()) litTo = capAt.x();
        else if (done >= tree.phases.size()) litTo = capAt.x() - 17;
        else {
            int minors = done == 0 ? 0 : 1;
            // Lit to the end of the last finished phase plus 30% into the next once one is done,
            // e.g. done 2 with pitch 80 lights to gx0 + 184.
            litTo = (int) Math.round(lay.gx0() + lay.pitch() * done + lay.pitch() * 0.3 * minors);
        }
        // The lit and dark parts meet at the smaller of the grown length and the lit length.
        spine(lay.root(), Math.min(spineNow, litTo), lay.cy(), tint, true);
        // Dark remainder from that point to the spine's current end.
        spine(Math.max(lay.root(), Math.min(spineNow, litTo)), spineNow, lay.cy(), tint, false);
        // The root socket is lit only on the player's own tree.
        socket(lay.root(), lay.cy(), tint, mine, true);
        // Ten turning dots around the root socket.
        for (int i = 0; i < 10; i++) {
            // The ring turns in steps of 0.13 radians every 0.11s.
            double ang = i / 10.0 * Math.PI * 2 + (still() ? 0 : Math.floor(clock / 0.11) * 0.13);
            stage.back.dot(lay.root() + (int) Math.round(Math.cos(ang) * 9), lay.cy() + (int) Math.round(Math.sin(ang) * 9),
                    mine ? EvoArt.lighten(tint, 0.3) : EvoArt.DIM, 0.8);
        }

        for (Phase ph : phases) {
            // Nodes of this phase, in the tree's order.
            List<Node> nodes = tree.nodesFor(ph.n());
            List<Node> majors = nodes.stream().filter(Node::major).toList();
            List<Node> minors = nodes.stream().filter(m -> !m.major()).toList();
            for (Node node : nodes) {
                At a = lay.at().get(node.id());
                // Skipped until its reveal has started.
                if (a == null || shownOf(a) < 1) continue;
                // Skipped until the spine has reached it.
                if (a.x() > spineNow) continue; // spine has not reached it yet
                boolean built = mine && p.purchased().contains(node.id());
                // -1 for nodes above the spine, +1 below.
                int dir = Integer.signum(a.y() - lay.cy());
                // The stem ends 17 cells short of a major's centre and 14 of a minor's.
                int sy = a.y() - dir * (node.major() ? 17 : 14);
                // The stem grows out from the spine; the collar appears when it arrives.
                double k = still() ? 1 : EvoArt.clamp01((clock - growthSince - 0.2 - a.phase() * 0.07) / 0.25);
                // The stem grows from just off the spine to full length over 0.25s, starting 0.2s
                // after the view opens plus 0.07s per phase.
                stem(a.x(), lay.cy() + dir * 3, (int) Math.round(lay.cy() + dir * 3 + (sy - lay.cy() - dir * 3) * k), tint, built);
                // The collar appears only once the stem is full.
                if (k >= 1) collar(a.x(), sy, -dir, tint, built);
            }
            // One diamond socket for the phase's majors, marked "or" when there are two.
            At ma = majors.isEmpty() ? null : lay.at().get(majors.get(0).id());
            // Placed at the first major's x, once the spine reaches it.
            if (ma != null && ma.x() <= spineNow) {
                // The diamond lights when either of the phase's majors is taken.
                boolean claimed = mine && majors.stream().anyMatch(m -> p.purchased().contains(m.id()));
                socket(ma.x(), lay.cy(), tint, claimed, true);
                // The "or" label shows only when the phase has exactly two majors.
                if (majors.size() == 2) {
                    double w = stage.textWidth("OR", stage.t3, 1);
                    // Dark chip behind the label, left of the socket.
                    stage.back.rect(ma.x() - w - 11, lay.cy() - 3, w + 4, 7, EvoArt.INK, 0.9);
                    text("or", ma.x() - w - 9, lay.cy() - 2, stage.t3,
                            claimed ? EvoArt.lighten(tint, 0.4) : EvoArt.SILVER, 1, 1, -1);
                }
            }
            for (Node node : minors) {
                At a = lay.at().get(node.id());
                // Minors the spine has not reached are skipped.
                if (a == null || a.x() > spineNow) continue;
                // A round socket on the spine under each minor.
                socket(a.x(), lay.cy(), tint, mine && p.purchased().contains(node.id()), false);
            }
        }

        // Node orbs, halos and badges.
        double pulseK = still() ? 1 : new double[]{0.55, 0.8, 1.0, 0.8}[(int) Math.floor(clock / 0.18) % 4];
        // Sprites are drawn offset by ds so they centre on the node.
        int ds = 26; // half the sprite size
        for (Node node : tree.nodes) {
            At a = lay.at().get(node.id());
            // Nodes without a layout position are skipped.
            if (a == null) continue;
            int sh = shownOf(a);
            if (sh == 0) continue;
            // Reveal stage 1 is only a ring.
            if (sh == 1) { ringAt(a.x(), a.y(), 4, EvoArt.OFFWHITE, 1, 3, null); continue; }
            NodeState st = tree.state(p, node);
            boolean major = node.major();
            // Taken shows lit, open ready, excluded or full void, and any other state dark.
            Look look = switch (st) { case TAKEN -> Look.LIT; case OPEN -> Look.READY;
                case EXCLUDED, FULL -> Look.VOID; default -> Look.DARK; };
            // Lit halo at full strength; a ready halo pulses through 0.55, 0.8, 1.0, 0.8 in 0.18s
            // steps.
            if (look == Look.LIT) stage.back.put(EvoArt.halo(major, tint, 13), a.x() - ds, a.y() - ds);
            else if (look == Look.READY) stage.back.put(EvoArt.halo(major, EvoArt.lighten(tint, 0.6), 13), a.x() - ds, a.y() - ds, pulseK);
            // Stage 2 stops at the halo.
            if (sh == 2) continue;
            // The icon comes from the node's effects; preview and ability flags change the orb's
            // look.
            stage.back.put(EvoArt.orb(major, look, tint, EvoIcons.iconFor(node.effects()), 13,
                    st == NodeState.PREVIEW, EvoTree.isAbilityNode(node)), a.x() - ds, a.y() - ds);
            // Badge at the orb's lower right.
            String mark = null; int[] markCol = EvoArt.SILVER;
            // Taken nodes get a check, excluded or full ones a cross, locked ones a lock.
            if (st == NodeState.TAKEN) { mark = "check"; markCol = EvoArt.lighten(tint, 0.4); }
            else if (st == NodeState.EXCLUDED || st == NodeState.FULL) { mark = "cross"; markCol = EvoArt.DIM; }
            else if (st == NodeState.LOCKED) mark = "lock";
            // The badge sits 7 cells down and right of a major's centre, 8 of a minor's.
            if (mark != null) { int bo = major ? 7 : 8; stage.back.put(EvoArt.badge(mark, markCol), a.x() + bo - 5, a.y() + bo - 5); }
            // A 29-cell box centred on the node, kind "node".
            box(a.x() - 14, a.y() - 14, 29, 29, "node", node.id(), null);
        }

        // Capstone: a larger orb with a turning dashed ring.
        if (shownOf(capAt) >= 2) {
            // Capstone state from the tree and progress.
            CapState cs = tree.capState(p);
            int r = 17;
            // Sprite size from the radius: 2 * (17 + 4) + 18 = 60, drawn centred.
            int ss = 2 * (r + 4) + 18;
            // Woken shows lit and open ready; any other state dark.
            Look look = cs == CapState.WOKEN ? Look.LIT : cs == CapState.OPEN ? Look.READY : Look.DARK;
            // Dark capstones get no halo.
            if (look != Look.DARK) {
                stage.back.put(EvoArt.halo(false, look == Look.LIT ? tint : EvoArt.lighten(tint, 0.6), r),
                        capAt.x() - ss / 2, capAt.y() - ss / 2, look == Look.READY ? pulseK : 1);
            }
            // Drawn with the "mask" icon.
            stage.back.put(EvoArt.orb(false, look, tint, "mask", r, cs == CapState.PREVIEW, false),
                    capAt.x() - ss / 2, capAt.y() - ss / 2);
            int step = still() ? 0 : (int) Math.floor(clock / 0.11);
            // The ring turns one 10-degree step every 0.11s and has six 60-degree sectors, each
            // 60% drawn.
            double base = step % 36 * (Math.PI / 18), ang = Math.PI / 3;
            // Angle relative to the rotation, folded into 0..60 degrees; the double modulo keeps
            // negative angles positive.
            DoubleUnaryOperator arm = a -> ((a - base) % ang + ang) % ang;
            ringAt(capAt.x(), capAt.y(), r + 4, look == Look.DARK ? EvoArt.DIM : EvoArt.lighten(tint, 0.3), 0.9, 1,
                    a -> arm.applyAsDouble(a) < ang * 0.6);
            // Only a locked capstone gets the lock badge.
            if (cs == CapState.LOCKED)
                stage.back.put(EvoArt.badge("lock", EvoArt.SILVER), capAt.x() + 11 - 5, capAt.y() + 11 - 5);
            // Title below the orb, label above it.
            text(tree.capstoneTitle, capAt.x(), capAt.y() + r + 17, stage.t3, EvoArt.OFFWHITE, 1, 1, 0);
            text("Capstone", capAt.x(), capAt.y() - r - 22, stage.t3,
                    look == Look.DARK ? EvoArt.SILVER_DIM : EvoArt.lighten(tint, 0.35), 1, 1, 0);
            // A box slightly larger than the orb, with id "capstone".
            box(capAt.x() - r - 2, capAt.y() - r - 2, 2 * r + 5, 2 * r + 5, "node", "capstone", null);
        }

        // The selection, bursts and tasks are drawn after the nodes so they sit on top.
        paintSelection(tree, lay);
        paintBursts();
        paintTasks(L, tree, p, lay);
    }

    /** Growth zone textures: the tinted field, the turning seal, and the drifting bands along the
     * zone's top and bottom edges. */
    private void drawZoneTextures(GuiGraphicsExtractor graphics, float dx, float dy) {
        // Zone and tree cached by paintGrowth this frame.
        Zone z = zone;
        EvoTree tree = zoneTree;
        // Textures are drawn in pixels, each cell scaled by u.
        int u = stage.t1;
        int[] tint = tree.tint();
        int zw = z.x1() - z.x0(), zh = z.bottom() - z.top();
        // An empty zone has nothing to draw.
        if (zw <= 0 || zh <= 0) return;

        // The key joins the tree id and zone size, and the wash is built at that size.
        EvoStage.Tex field = stage.texture("wash", tree.id + "|" + zw + "x" + zh, EvoArt.wash(tree.id, tint, zw, zh));
        // Whole wash drawn over the zone, offset by the shake.
        EvoStage.drawRegion(graphics, field, z.x0() * u + dx, z.top() * u + dy, u, 0, 0, zw, zh, 0xFFFFFFFF);

        // The seal turns in steps every 0.6s and is clipped to the zone, inside its top and bottom bands.
        int step = still() ? 0 : (int) Math.floor(clock / 0.6);
        // May be null, in which case the seal is skipped.
        EvoStage.Tex seal = stage.seal(tree.id, step, EvoArt.lighten(tint, 0.15));
        if (seal != null) {
            int size = seal.width();
            int cy = Math.round((z.top() + z.bottom()) / 2f);
            // Seal centred 60 cells into the art area and vertically on the zone.
            int sx0 = layout().ax0() + 60 - size / 2;
            int sy0 = cy - size / 2;
            // Rows between the top and bottom bands.
            int top = z.top() + BAND_ROWS, bottom = z.bottom() - BAND_ROWS;
            // Source window clipped to the zone sideways and between the bands vertically; e.g. a
            // 64-row seal centred at row 100 spans 68..132, and bands ending at 80 and 120 leave
            // texture rows 12..52.
            int su0 = Math.max(0, z.x0() - sx0);
            int sv0 = Math.max(0, top - sy0);
            int su1 = Math.min(size, z.x1() - sx0);
            int sv1 = Math.min(size, bottom - sy0);
            // Drawn only if any of it is left after clipping.
            if (su1 > su0 && sv1 > sv0)
                EvoStage.drawRegion(graphics, seal, (sx0 + su0) * u + dx, (sy0 + sv0) * u + dy, u, su0, sv0,
                        su1 - su0, sv1 - sv0, 0xFFFFFFFF);
        }

        // Bands drift in opposite directions along the top and bottom edges.
        int drift = still() ? 0 : (int) Math.floor(clock / 0.09);
        // Band tint, fully opaque.
        int light = EvoArt.argb(EvoArt.lighten(tint, 0.2), 1.0);
        int ztop = z.top(), zbot = z.bottom();
        // Top band uses texture 1 drifting one way; the bottom band uses texture 2, BAND_ROWS
        // above the bottom, drifting the other way.
        for (int[] edge : new int[][]{{ztop, 1, drift}, {zbot - BAND_ROWS, 2, -drift}}) {
            EvoStage.Tex band = stage.band(edge[1]);
            // A missing band texture is skipped.
            if (band == null) continue;
            int avail = band.width();
            // tile the band horizontally by offsetting the source u each segment
            for (int x = z.x0(); x < z.x1(); ) {
                // floorMod wraps the source column, so a negative drift still lands in range.
                int su = Math.floorMod(x + edge[2], avail);
                // Draw to the texture's end or the zone's end, then carry on from column 0, e.g. a
                // 64-wide texture at su 50 draws 14 columns first.
                int sw = Math.min(z.x1() - x, avail - su);
                // Band rows are capped at the texture's height.
                EvoStage.drawRegion(graphics, band, x * u + dx, edge[0] * u + dy, u, su, 0, sw, Math.min(BAND_ROWS, band.height()), light);
                x += sw;
            }
        }
    }

    private void paintSelection(EvoTree tree, TreeLayout lay) {
        // Nothing is selected yet.
        if (node == null) return;
        At a = lay.at().get(node);
        // Waits until the node is fully revealed.
        if (a == null || shownOf(a) < 3) return;
        boolean capstone = "capstone".equals(node);
        boolean major = !capstone && a.major();
        // Orb radius: 17 for the capstone, 13 for nodes, matching the sprites in paintGrowth.
        int r = capstone ? 17 : 13;
        int step = still() ? 0 : (int) Math.floor(clock / 0.11);
        int tog = still() ? 0 : (int) Math.floor(clock / 0.42) % 2; // ticks breathe in and out
        int x = a.x(), cy = a.y();
        // Aura radius: r+5 for majors, r+3 otherwise, plus 4 for the capstone through cap, e.g. 17
        // + 3 + 4 = 24.
        int aura = major ? r + 5 : r + 3 + (cap(capstone));
        for (int dy = -aura - 1; dy < aura + 1; dy++)
            for (int dx = -aura - 1; dx < aura + 1; dx++) {
                // Dithered glow between the orb and the outer ring only.
                if (EvoArt.metric(major, dx + 0.5, dy + 0.5) <= r) continue;
                // Only inside the aura radius.
                if (Math.hypot(dx + 0.5, dy + 0.5) >= aura) continue;
                if (EvoArt.level(0.3, 3, dx + x, dy + cy) > 0) stage.back.dot(x + dx, cy + dy, EvoArt.OFFWHITE, 1.0 / 3);
            }
        // Solid ring at the aura radius.
        ringAt(x, cy, aura, EvoArt.OFFWHITE, 0.95, 1, null);
        // Turning dashed ring: four dashes, each with a faint trailing edge.
        double base = step % 48 * (Math.PI / 24), quarter = Math.PI / 2;
        // Angle relative to the rotation, folded into one quarter turn.
        DoubleUnaryOperator phase = a2 -> ((a2 - base) % quarter + quarter) % quarter;
        // The first 60 degrees of each quarter is the solid dash.
        ringAt(x, cy, aura + 3, EvoArt.ACCENT, 1, 1, a2 -> phase.applyAsDouble(a2) < Math.PI / 3);
        // A fainter band follows each dash.
        ringAt(x, cy, aura + 3, EvoArt.lighten(EvoArt.ACCENT, 0.5), 0.6, 1,
                a2 -> phase.applyAsDouble(a2) >= Math.PI / 3 && phase.applyAsDouble(a2) < 1.1371975511965977);
        // Four ticks around the ring.
        int t = aura + 7 + tog;
        // Up, right, down and left.
        int[][] dirs = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
        for (int[] dd : dirs) {
            // Ticks sit 7 or 8 cells outside the aura; positive directions shift back one cell so
            // ticks stay symmetric.
            int tx0 = x + dd[0] * t - (dd[0] > 0 ? 1 : 0), ty0 = cy + dd[1] * t - (dd[1] > 0 ? 1 : 0);
            stage.back.dot(tx0, ty0, EvoArt.OFFWHITE);
            // With the next two lines, a plus-shaped tick: centre, two sideways dots and one
            // toward the orb.
            stage.back.dot(tx0 - dd[1], ty0 - dd[0], EvoArt.OFFWHITE, 0.8);
            stage.back.dot(tx0 + dd[1], ty0 + dd[0], EvoArt.OFFWHITE, 0.8);
            stage.back.dot(tx0 - dd[0], ty0 - dd[1], EvoArt.OFFWHITE, 0.8);
        }
        // Take hold: a stepped radial wipe, clockwise from 12 o'clock, in the band just outside the orb.
        double k = takeId != null && takeId.equals(node) ? EvoArt.clamp01((clock - takeStart) / TAKE_HOLD) : 0;
        // Only while this node's take is held.
        if (k > 0) {
            // The wipe advances in 32 steps.
            double q = Math.floor(k * 32) / 32;
            int[] band2 = EvoArt.lighten(tree.tint(), 0.65);
            for (int dy = -r - 3; dy < r + 3; dy++)
                for (int dx = -r - 3; dx < r + 3; dx++) {
                    double md = EvoArt.metric(major, dx + 0.5, dy + 0.5);
                    // A 2-cell band just outside the orb.
                    if (md <= r || md > r + 2) continue;
                    // Angle measured clockwise from 12 o'clock: atan2 plus a quarter turn, folded
                    // into 0..2pi.
                    double from = (Math.atan2(dy + 0.5, dx + 0.5) + Math.PI / 2 + 2 * Math.PI) % (2 * Math.PI);
                    // Draws the share of the band already swept.
                    if (from <= q * Math.PI * 2)
                        stage.back.dot(x + dx, cy + dy, band2);
                }
        }

        // The capstone has no name chip; its title is drawn under the orb.
        if (capstone) return;
        Node node = tree.node(this.node);
        // An unknown id draws no chip.
        if (node == null) return;
        // Name chip above or below the node, with a small arrow pointing at it.
        String label = node.title().toUpperCase(Locale.ROOT);
        // Chip width fits the title plus 14 cells.
        int cw = (int) Math.ceil(stage.textWidth(label, stage.t2, 1)) + 14;
        int ch = (int) Math.ceil(8.0 * stage.t2 / stage.t1) + 8;
        // The chip goes below nodes under the spine and above the rest, pointing away from the
        // spine.
        boolean below = a.y() > lay.cy();
        // 11 rows clear of the aura.
        int ty2 = below ? cy + aura + 11 : cy - aura - 11 - ch;
        // Clamped to stay 4 cells inside the zone.
        int tx2 = Math.max(lay.zone().x0() + 4, Math.min(lay.zone().x1() - cw - 4, x - cw / 2));
        int[] tileRim = {150, 158, 176};
        stage.back.rect(tx2 + 2, ty2 + 2, cw - 4, ch - 4, EvoArt.PAPER);
        stage.back.frame(tx2, ty2, cw, ch, EvoArt.darken(tileRim, 0.45), 1, 2);
        stage.back.frame(tx2 + 1, ty2 + 1, cw - 2, ch - 2, tileRim, 1, 1);
        stage.back.rect(tx2 + 3, ty2 + ch - 4, cw - 6, 2, EvoArt.ACCENT);
        // The arrow stays over the chip, 5 cells from its ends.
        int ax2 = Math.max(tx2 + 5, Math.min(tx2 + cw - 6, x));
        for (int i = 0; i < 3; i++) {
            // The arrow points at the node: up from a chip below, down from one above.
            int ay3 = below ? ty2 - 1 - i : ty2 + ch + i;
            stage.back.rect(ax2 - 2 + i, ay3, 5 - 2 * i, 1, EvoArt.darken(tileRim, 0.45));
        }
        // Dark text centred on the paper chip.
        stage.text(label, tx2 + cw / 2.0, ty2 + (ch - 2 - 8.0 * stage.t2 / stage.t1) / 2,
                stage.t2, EvoArt.INK, 1, 1, 0, false, false);
    }

    /**
     * Extra aura for the capstone's larger ring.
     */
    private static int cap(boolean capstone) { return capstone ? 4 : 0; }

    /** Expanding stepped ring plus a brief flash over a newly taken node. */
    private void paintBursts() {
        // Expired bursts are pruned before drawing; each lasts 0.42s.
        bursts.removeIf(bu -> clock - bu.start() >= 0.42);
        for (Burst bu : bursts) {
            // Progress 0..1 over the burst's life.
            double k = (clock - bu.start()) / 0.42;
            // The ring grows in 7 steps and fades as it travels.
            double qk = Math.floor(k * 7) / 7;
            // The radius steps from r+2 out by 16 * qk, up to about r+16 at 6/7.
            double r = bu.r() + 2 + qk * 16;
            // The ring fades as it grows.
            ringAt(bu.x(), bu.y(), r, bu.rgb(), 1 - qk, 2, null);
            if (k < 0.2) { // dithered flash over the orb
                // Flash opacity falls from 1 to 0 over the first 20% of the burst.
                double al = 1 - k / 0.2;
                for (int dy = -bu.r() - 2; dy < bu.r() + 2; dy++)
                    for (int dx = -bu.r() - 2; dx < bu.r() + 2; dx++) {
                        // Only over the orb's own shape.
                        if (EvoArt.metric(bu.diamond(), dx + 0.5, dy + 0.5) > bu.r() - 1) continue;
                        double l = EvoArt.level(al, 3, dx, dy);
                        if (l > 0) stage.back.dot(bu.x() + dx, bu.y() + dy, EvoArt.PAPER, l);
                    }
            }
        }
    }

    /** Task cards for the selected node's phase, or the active phase when none is selected. */
    private void paintTasks(Layout L, EvoTree tree, Progress p, TreeLayout lay) {
        // Previews show zero progress and no buttons.
        boolean mine = p != null;
        // The capstone counts as no node here.
        Node node = this.node == null || "capstone".equals(this.node) ? null
                : tree.node(this.node);
        // Phase shown: the selected node's, else the active phase on the player's tree or phase 1
        // on a preview, never above maxPhase.
        int phase = node != null ? node.phase()
                : Math.min(tree.maxPhase, mine ? tree.activePhase(p) : 1);
        // May be null, in which case the title and lore are left out.
        Phase ph = tree.phase(phase);
        // The cards span from the art area's left edge to 4 cells inside the zone end.
        int x0 = L.ax0() + 4, x1 = lay.zone().x1() - 4;
        // Just below the growth zone.
        int y = lay.zone().bottom() + 5;
        int[] tint = tree.tint();

        String label = "Phase " + ROMAN[Math.min(ROMAN.length - 1, phase)] + "  -  "
                + (ph == null ? "" : ph.title());
        text(label, x0, y, stage.t2, EvoArt.OFFWHITE, 1, 1, -1);
        // Finished only counts on the player's own tree.
        boolean stageDone = mine && tree.phaseDone(p, phase);
        // Active means not finished and equal to the tree's active phase.
        boolean active = mine && !stageDone && phase == tree.activePhase(p);
        String tail = stageDone ? "Complete  +2 points" : active ? "In progress"
                : mine ? "Locked" : "Preview";
        text(tail, x1, y + 1, stage.t3,
                stageDone ? EvoArt.lighten(tint, 0.35) : EvoArt.SILVER_DIM, 1, 1, 1);
        y += stage.lineH(stage.t2);
        if (ph != null) {
            // Only the lore's first wrapped line is drawn.
            List<String> lore = stage.wrap(ph.lore(), x1 - x0, stage.t3, 1, false);
            if (!lore.isEmpty()) {
                stage.text(lore.get(0), x0, y, stage.t3, EvoArt.SILVER_DIM, 1, 1, -1, false, false);
            }
        }
        y += stage.lineH(stage.t3) + 3;

        // May be empty; the card loop then draws nothing.
        List<Task> tasks = tree.tasksFor(phase);
        int gap = 10;
        // Equal card widths with 10-cell gaps; e.g. 300 cells and 3 tasks give (300 - 20) / 3 =
        // 93.
        int cw = (x1 - x0 - gap * Math.max(0, tasks.size() - 1)) / Math.max(1, tasks.size());
        // The tree names at most one turn-in task and one trial, only on the player's tree.
        Task turnIn = mine ? tree.turnInTask(p) : null;
        Task trial = mine ? tree.trialTask(p) : null;

        for (int i = 0; i < tasks.size(); i++) {
            Task task = tasks.get(i);
            int cx = x0 + i * (cw + gap);
            // Progress is capped at the task's count, so the meter cannot overfill.
            int prog = mine ? Math.min(task.count(), p.task(task.id())) : 0;
            double k = (double) prog / task.count();
            int th = 30;
            // The rim brightens once the task is complete.
            card(cx, y - 3, cw, th + 2, k >= 1 ? EvoArt.lighten(tint, 0.2) : EvoArt.DIM, EvoArt.INK, 0.7);
            text(EvoTree.taskKind(task), cx + 4, y + 1, stage.t3, EvoArt.lighten(tint, 0.35), 1, 1, -1);
            // Survival tasks get an "s" suffix.
            String meter = prog + "/" + task.count() + (task.survival() ? " s" : "");
            text(meter, cx + cw - 4, y + 1, stage.t3,
                    k >= 1 ? EvoArt.lighten(tint, 0.35) : EvoArt.SILVER, 1, 1, 1);
            // Title at t2 if it fits, otherwise up to two t3 lines.
            if (stage.textWidth(task.title().toUpperCase(), stage.t2, 1) <= cw - 8) {
                text(task.title(), cx + 4, y + 7, stage.t2, EvoArt.OFFWHITE, 1, 1, -1);
            } else {
                List<String> wrapped = stage.wrap(task.title(), cw - 8, stage.t3, 1);
                for (int li = 0; li < Math.min(2, wrapped.size()); li++)
                    text(wrapped.get(li), cx + 4, y + 7 + li * stage.lineH(stage.t3), stage.t3, EvoArt.OFFWHITE, 1, 1, -1);
            }
            // Progress meter: rail, then the filled part with a bright top row.
            int ty = y + 18;
            // Meter rail 3 rows high, 4 cells in from each card edge.
            stage.back.rect(cx + 4, ty, cw - 8, 3, new int[]{28, 32, 41});
            // Filled columns in proportion to progress.
            int lit = (int) Math.round((cw - 8) * k);
            for (int dx = 0; dx < lit; dx++)
                for (int dyy = 0; dyy < 3; dyy++)
                    stage.back.dot(cx + 4 + dx, ty + dyy,
                            dyy == 0 ? EvoArt.lighten(tint, 0.45) : (dx + dyy & 1) == 1 ? tint : EvoArt.darken(tint, 0.15));

            // Material line, leaving room for the status control on the right.
            String where = task.materialName();
            // Harvest tasks still short of the count show how much material is held.
            if (mine && task.harvest() && p.material(task.materialId()) > 0 && prog < task.count())
                where = (where.isEmpty() ? "" : where + "  ") + "held " + p.material(task.materialId());
            // Room kept on the right for the turn-in button or trial status, so the material line
            // is ellipsised before it.
            double reserve = 0;
            if (task == turnIn) reserve = stage.textWidth("TURN IN", stage.t3, 1) + 6;
            else if (task == trial)
                reserve = stage.textWidth(p.startedTrials().contains(task.id()) ? "TRIAL ACTIVE"
                        : tree.tasksBeforeDone(p, task) ? "START NOW" : "AFTER THE OTHERS", stage.t3, 1)
                        + (tree.tasksBeforeDone(p, task) && !p.startedTrials().contains(task.id()) ? 6 : 0);
            // Width left for the material line.
            double room = cw - 8 - (reserve > 0 ? reserve + 4 : 0);
            if (!where.isEmpty()) {
                // Ellipsised to fit; an empty result is not drawn.
                String shown = fit(where.toUpperCase(Locale.ROOT), room, stage.t3);
                if (!shown.isEmpty()) text(shown, cx + 4, ty + 5, stage.t3, EvoArt.SILVER_DIM, 1, 1, -1);
            }

            // Turn-in button, or for the trial: an active note, a start button once the other
            // tasks are done, or a waiting note.
            if (task == turnIn)
                taskButton(cx + cw - 4, ty + 4, "Turn in", "turnin");
            else if (task == trial) {
                if (p.startedTrials().contains(task.id()))
                    text("Trial active", cx + cw - 4, ty + 5, stage.t3, EvoArt.REI, 1, 1, 1);
                else if (tree.tasksBeforeDone(p, task))
                    taskButton(cx + cw - 4, ty + 4, "Start now", "trial");
                else
                    text("After the others", cx + cw - 4, ty + 5, stage.t3, EvoArt.DIM, 1, 1, 1);
            }
        }
    }

    private void taskButton(int right, int y, String cap, String id) {
        // Width of the t3 caption plus 6 cells.
        double w = stage.textWidth(cap.toUpperCase(), stage.t3, 1) + 6;
        // Right-aligned on right.
        int x = (int) Math.round(right - w);
        // Hover comes from the previous frame's boxes.
        boolean hot = hovering("task", id);
        // A small outlined button.
        stage.back.rect(x, y, w, 7, hot ? EvoArt.OFFWHITE : EvoArt.DEEP, 1);
        stage.back.frame(x - 1, y - 1, (int) Math.round(w) + 2, 9,
                EvoArt.darken(hot ? EvoArt.OFFWHITE : EvoArt.SILVER_DIM, 0.45), 1, 1);
        stage.back.frame(x, y, (int) Math.round(w), 7,
                hot ? EvoArt.OFFWHITE : EvoArt.SILVER_DIM, 1, 0);
        text(cap, x + 3, y + 1, stage.t3, hot ? EvoArt.INK : EvoArt.OFFWHITE, 1, 1, -1);
        // Box id "turnin" or "trial" decides the action sent on click.
        box(x, y, w, 7, "task", id, null);
    }

    private void panelRule(int x, int y, int w, int[] rgb) {
        // A small ring, then a half-opacity line running right from it.
        ringAt(x + 1, y, 1.5, rgb, 0.9, 1, null);
        stage.back.rect(x + 4, y, w - 4, 1, rgb, 0.5);
    }

    // ----- paint: node panel (growth right side) -----

    private void paintNodePanel(Layout L) {
        // Frame first so the contents draw over it.
        paintPanelFrame(L);
        Body b = treeBody;
        EvoTree tree = treeOf(b);
        // No tree: the panel stays empty.
        if (tree == null) return;
        // Null for previews; the summary rows below are then skipped.
        Progress p = progressOf(b);
        int[] tint = tree.tint();
        double k = arrivalK();
        // Contents start 6 cells right and slide in as they arrive.
        int shift = (int) Math.round((1 - k) * 6);
        int x = L.px() + 8 + shift;
        int fit = L.pw() - 16;
        int y = L.py() + 6;

        // The capstone and no selection both give a null node; the texts below tell them apart by
        // the selection string.
        Node node = this.node == null || "capstone".equals(this.node) ? null : tree.node(this.node);
        // Kicker: phase and kind for a node, "Capstone", or the body's title.
        String kicker = node != null
                ? "Phase " + ROMAN[Math.min(ROMAN.length - 1, node.phase())] + "  -  "
                + (node.major() ? "Major - one of two" : "Minor")
                : "capstone".equals(this.node) ? "Capstone" : b.title;
        text(kicker, x, y, stage.t3, EvoArt.lighten(tint, 0.35), k, 1, -1);
        // Room for the kicker above a t1 title.
        y += stack(stage.t3, stage.t1);
        // Title: the node's, the capstone's, or the tree's name.
        String title = node != null ? node.title()
                : "capstone".equals(this.node) ? tree.capstoneTitle : tree.name;
        for (String ln : stage.wrap(title, fit, stage.t1, 1)) {
            text(ln, x, y, stage.t1, EvoArt.OFFWHITE, k, 1, -1);
            y += stage.lineH(stage.t1);
        }
        // Rule under the title.
        panelRule(L.px() + 6, y + 1, L.pw() - 12, EvoArt.SILVER);
        y += 5;

        // A smaller preview here: 27% of the panel height, at most 84.
        int previewH = Math.min(84, (int) Math.round(L.ph() * 0.27));
        paintPreview(L, b, y, previewH, "lit");
        text("Body", L.px() + 9, y + 4, stage.t3, EvoArt.SILVER_DIM, 1, 1, -1);
        // Body short name right-aligned in the preview's lower corner.
        stage.text(b.shortName, L.px() + L.pw() - 9, y + previewH - 10,
                stage.t3, EvoArt.SILVER, 1, 1, 1, true, true);
        y += previewH + 5;

        // Node text, the capstone's text, or a hint when nothing is selected.
        String detail = node != null ? node.text()
                : "capstone".equals(this.node) ? tree.capstoneText
                : "Choose a node. A finished phase gives 2 points; a phase's two majors shut each other.";
        // Wrapped without extra spacing and drawn through textLower.
        for (String ln : stage.wrap(detail, fit, stage.t2, 0, false)) {
            textLower(ln, x, y, stage.t2, EvoArt.SILVER, k);
            y += stage.lineH(stage.t2);
        }
        y += 3;
        if (node != null) {
            // One bullet line, or several wrapped lines, per effect.
            for (Effect e : node.effects()) {
                // Ability effects are drawn in gold, body effects in white.
                boolean gifted = EvoTree.isAbilityEffect(e);
                // 2px bullet
                stage.back.rect(x, y + 2, 2, 2, gifted ? EvoArt.GOLD : tint);
                // Wrapped 6 cells narrower to leave room for the bullet.
                for (String ln : stage.wrap(EvoTree.effectLabel(e), fit - 6, stage.t2, 1)) {
                    text(ln, x + 5, y, stage.t2, gifted ? EvoArt.GOLD : EvoArt.OFFWHITE, k, 1, -1);
                    y += stage.lineH(stage.t2);
                }
            }
            // A note explaining the gold colour on ability nodes.
            if (EvoTree.isAbilityNode(node)) {
                y += 2;
                for (String ln : stage.wrap("Gold: an ability trait - it shapes an ability rather than the body",
                        fit, stage.t3, 1)) {
                    text(ln, x, y, stage.t3, EvoArt.GOLD, k, 1, -1);
                    y += stage.lineH(stage.t3);
                }
            }
        } else if (p != null) {
            // Summary for the player's own tree when no node is selected (or the capstone is):
            // nodes taken capped at the required count, completed phases and unspent points.
            String[][] rows = {{"Nodes", Math.min(p.purchased().size(), tree.required) + " / " + tree.required},
                    {"Phases", tree.completedRun(p) + " / " + tree.maxPhase},
                    {"Points", String.valueOf(p.unspent())}};
            for (String[] row : rows) {
                text(row[0], x, y + 1, stage.t3, EvoArt.SILVER_DIM, k, 1, -1);
                // Values right-aligned at the panel's text edge.
                text(row[1], x + fit, y, stage.t2, EvoArt.OFFWHITE, k, 1, 1);
                y += stage.lineH(stage.t2);
            }
        }
        // The requirement box is drawn last, at the panel's foot.
        paintRequirement(L, tree, p, node, b);
    }

    /** The REQUIRES box at the panel's foot, with the take / wake / evolve control or a note. */
    private void paintRequirement(Layout L, EvoTree tree, Progress p, Node node, Body b) {
        int[] tint = tree.tint();
        // The box fills the panel width less 5 cells each side and is 34 rows high.
        int bx = L.px() + 5, bw = L.pw() - 10, bh = 34;
        // 5 rows above the panel's bottom.
        int by = L.py() + L.ph() - bh - 5;
        // Box background.
        card(bx, by, bw, bh, EvoArt.DIM, EvoArt.INK, 0.7);

        // cap and id stay empty for a note-only box; primary marks one with an action.
        String cap = "", id = null;
        boolean primary = false;
        String past = "";
        double fill;
        String what;

        if (node != null) {
            // State decides both the note and whether a take can start.
            NodeState st = tree.state(p, node);
            // Used to name the major that shut this one.
            Node partner = tree.partner(node);
            // A locked node requires its phase's tasks; any other costs one point.
            what = st == NodeState.LOCKED ? "Phase " + ROMAN[Math.min(ROMAN.length - 1, node.phase())] + " tasks" : "1 Point";
            // A locked node's meter shows its phase's task progress.
            List<Task> phase = tree.tasksFor(node.phase());
            // Sum of per-task completion.
            double k = 0;
            // Each task counts its completion capped at 1; e.g. tasks at 3/5 and 5/5 sum to 1.6,
            // so 2 tasks fill 0.8.
            for (Task t : phase) k += p == null ? 0 : Math.min(1, (double) p.task(t.id()) / t.count());
            // A locked node shows task progress, a taken node a full bar.
            fill = st == NodeState.LOCKED ? k / Math.max(1, phase.size())
                    : st == NodeState.TAKEN ? 1 : p != null && p.unspent() > 0 ? 1 : 0;
            switch (st) {
                case TAKEN -> past = "Taken";
                case OPEN -> { cap = "Hold to take"; id = "take"; primary = true; }
                case EXCLUDED -> past = "Shut by " + (partner == null ? "its pair" : partner.title());
                case FULL -> past = "This phase has its two traits";
                case LOCKED -> past = "Finish the phase's tasks";
                case SHORT -> past = "No points - finish a phase";
                default -> past = "Preview only";
            }
            // While this node's take is held, the meter shows the hold instead.
            if (takeId != null && takeId.equals(node.id()))
                fill = EvoArt.clamp01((clock - takeStart) / TAKE_HOLD);
        } else {
            // No node selected, or the capstone: the box describes the capstone.
            CapState cs = tree.capState(p);
            // true while a tier exists above the standing one.
            boolean top = standing.tier() + 1 < HollowLadder.TIERS.size();
            // Level needed for the next tier.
            int need = nextLevel();
            // Tier 4 moves on by level rather than by the tree.
            boolean byLevel = standing.tier() == 4;
            // A woken capstone requires the next level on tier 4 and nothing more elsewhere;
            // otherwise the tree's required node count.
            what = cs == CapState.WOKEN && top ? (byLevel ? "Level " + need : "Ready")
                    : tree.required + " nodes";
            // On tier 4 a woken capstone fills by level over the needed level, e.g. 30 of 40 is
            // 0.75; otherwise taken nodes over required.
            fill = cs == CapState.WOKEN ? top && byLevel ? EvoArt.clamp01((double) standing.level() / need) : 1
                    : p == null ? 0 : Math.min(1, (double) p.purchased().size() / tree.required);
            // Checked in order, so the first matching case sets the note.
            if (this.node == null) past = "Select a node";
            else if (cs == CapState.PREVIEW) past = "Preview only";
            else if (cs == CapState.LOCKED) past = "Take every node first";
            else if (cs == CapState.OPEN) { cap = "Hold to wake"; id = "wake"; primary = true; }
            else if (!top) past = "The top of the climb";
            else if (standing.tier() == 4) past = "The mask tears at level " + need;
            else { cap = holdStart >= 0 || awaitingSince >= 0 ? "Evolving" : "Hold to evolve"; id = "evolve";
                primary = true; }
            // An evolve hold or a server wait overrides the meter.
            if (holdStart >= 0) fill = EvoArt.clamp01((clock - holdStart) / HOLD);
            else if (awaitingSince >= 0) fill = 1;
            // A capstone take shows its own hold progress.
            if (takeId != null && "capstone".equals(takeId))
                fill = EvoArt.clamp01((clock - takeStart) / TAKE_HOLD);
            // Above the box: what the evolve leads into.
            if (cs == CapState.WOKEN && top && "capstone".equals(this.node)) {
                // Possible outcomes of the next evolve.
                List<Object[]> odds = HollowLadder.outcomes(standing);
                Tier next = tierAt(standing.tier() + 1);
                // A single outcome names that body; otherwise the next tier's name with its roll,
                // or its rule if it has no roll.
                String to = odds.size() == 1 ? ((Body) odds.get(0)[0]).title
                        : next.name() + " - " + (next.roll() != null ? next.roll() : next.rule());
                List<String> lines = stage.wrap("Into: " + to, bw - 8, stage.t3, 1);
                // At most two lines.
                if (lines.size() > 2) lines = lines.subList(0, 2);
                // Lines are drawn upward from just above the box, so the last line sits nearest
                // it.
                for (int li = 0; li < lines.size(); li++)
                    text(lines.get(lines.size() - 1 - li), bx + bw / 2.0,
                            by - 4 - (li + 1) * stage.lineH(stage.t3), stage.t3,
                            EvoArt.SILVER, 1, 1, 0);
            }
        }

        // Label at the box's top left.
        text("Requires", bx + 5, by + 4, stage.t3, EvoArt.SILVER_DIM, 1, 1, -1);
        // Falls back to the small size, ellipsised, when too wide.
        double reqRoom = bw - 10 - stage.textWidth("REQUIRES", stage.t3, 1) - 4;
        // At t2 if it fits beside the label, otherwise at t3 and ellipsised.
        if (stage.textWidth(what.toUpperCase(Locale.ROOT), stage.t2, 1) <= reqRoom)
            text(what, bx + bw - 5, by + 3, stage.t2, EvoArt.OFFWHITE, 1, 1, 1);
        else text(fit(what.toUpperCase(Locale.ROOT), reqRoom, stage.t3), bx + bw - 5, by + 4,
                stage.t3, EvoArt.OFFWHITE, 1, 1, 1);

        // Meter: rail, light and dark fill rows, bright leading dot.
        int barY = by + 14;
        // Rail 2 rows high, 5 cells in from each side.
        stage.back.rect(bx + 5, barY, bw - 10, 2, new int[]{28, 32, 41});
        // Fill width from the fill ratio computed above.
        int w = (int) Math.round((bw - 10) * fill);
        stage.back.rect(bx + 5, barY, w, 1, EvoArt.lighten(tint, 0.5));
        stage.back.rect(bx + 5, barY + 1, w, 1, tint);
        // A bright dot at the leading edge, hidden when empty or full.
        if (w > 0 && w < bw - 10) stage.back.dot(bx + 5 + w, barY, EvoArt.OFFWHITE);

        if (primary) {
            // Enter key cap and action label; both shake while the evolve is held.
            boolean armed = "evolve".equals(id) && (holdStart >= 0 || awaitingSince >= 0);
            // Jitter offsets for the cap and label.
            int jx = 0, jy = 0;
            if (armed && !still()) {
                // Same jitter as the evolve plate: 0.4 to 1.8 cells.
                double amp = 0.4 + 1.4 * fill;
                jx = (int) Math.round(Math.sin(clock * 91) * amp);
                jy = (int) Math.round(Math.cos(clock * 67) * amp * 0.5);
            }
            // keyCap returns where the cap ends, and the label starts 4 cells after it.
            int cx0 = stage.keyCap(stage.back, "Enter", bx + 5 + jx, by + 21 + jy, false, false, 1);
            // The label uses the width left of the box's right inset.
            fitLine(cap, cx0 + 4, by + 22 + jy, bx + bw - 5 - (cx0 + 4),
                    hovering("plate", id) ? EvoArt.OFFWHITE
                            : armed ? EvoArt.lighten(tint, 0.5) : EvoArt.OFFWHITE);
            // Hover underline along the box's bottom.
            if (hovering("plate", id)) stage.back.rect(bx + 5, by + bh - 3, bw - 10, 1, EvoArt.ACCENT);
            // The whole box is the hit target, kind "plate" with the action id.
            box(bx, by, bw, bh, "plate", id, null);
        } else {
            // Note-only boxes show the reason in dim text.
            fitLine(past, bx + 5, by + 22, bw - 10, EvoArt.SILVER_DIM);
        }
    }

    // ----- paint: charge + transitions -----

    private void paintCharge(Layout L, double k) {
        // Darkening wash, wandering strands rising from the panel's foot, and rising particles.
        stage.front.rect(0, 0, L.cols(), L.rows(), new int[]{5, 6, 10}, k * 0.55);
        // Falls back to the player's own body.
        Body b = treeBody != null ? treeBody : standing.body();
        int[] accent = b.accent();
        // Strands start at the foot of the panel, centred.
        int cx = L.px() + L.pw() / 2, cy = L.py() + L.ph() - 16;
        for (int a = 0; a < 7; a++) {
            // Seven strands fanned 0.45 radians apart around straight up.
            double x = cx, y = cy, ang = -Math.PI / 2 + (a - 3) * 0.45;
            // Length grows with the square of the charge, up to 90 steps.
            int len = (int) Math.round(k * k * 90);
            for (int s = 0; s < len; s++) {
                // Each step turns by a dither-derived amount, so a strand's wiggle is the same
                // every frame.
                ang += (EvoArt.threshold(a * 31 + s, 7) - 0.5) * 0.7;
                x += Math.cos(ang);
                y += Math.sin(ang);
                // The last 3 steps take the accent colour.
                stage.front.dot(x, y, s < len - 3 ? EvoArt.OFFWHITE : accent, 0.75);
            }
        }
        // Per-frame spawn chance of 0.7 times the charge.
        if (!still() && Math.random() < k * 1.4 * 0.5) {
            Particle q = new Particle();
            q.x = L.px() + Math.random() * L.pw();
            // Spawned along the panel's bottom edge.
            q.y = L.py() + L.ph();
            q.vx = (Math.random() - 0.5) * 8;
            // Rises at 30 cells per second plus up to 50 more with charge.
            q.vy = -30 - Math.random() * 50 * k;
            q.max = 0.8 + Math.random() * 0.6;
            q.c = Math.random() < 0.5 ? accent : EvoArt.OFFWHITE;
            q.size = 1;
            particles.add(q);
        }
    }

    /** True when a hold on the selected, woken capstone of your own tree evolves (tiers 1 to 3). */
    private boolean evolveReady() {
        // Only in the growth view, with the capstone selected, on the player's own tree.
        if (view != View.GROWTH || !"capstone".equals(node) || !mine(treeBody)) return false;
        EvoTree tree = treeOf(treeBody);
        int tier = standing.tier();
        // Tiers 4 and up move on by level and never evolve here.
        return tree.capState(live.progress()) == CapState.WOKEN && tier >= 1 && tier <= 3;
    }

    private void startHold() {
        // No new hold while an evolve is waiting on the server.
        if (awaitingSince >= 0) return;
        holdStart = clock;
        // Any earlier charge sound is stopped first, so only one plays.
        stopCharge();
        chargeSound = EvoSounds.charge();
    }

    private void releaseHold() {
        // No evolve hold is running.
        if (holdStart < 0) return;
        double held = clock - holdStart;
        holdStart = -1;
        // Short holds stop the sound and explain; a full hold is sent by the frame loop instead.
        if (held < HOLD) {
            stopCharge();
            toast("Let go too soon - hold until it breaks", false);
        }
    }

    private void stopCharge() {
        EvoSounds.stop(chargeSound);
        chargeSound = null;
    }

    private void beginEvolution() {
        // Send the evolve; the screen then waits for the server's answer.
        holdStart = -1;
        // Drops hold ownership, so the key's later release does nothing more.
        holding = Holding.NONE;
        stopCharge();
        // Starts the five-second wait checked in extractRenderState.
        awaitingSince = clock;
        // The evolve action carries an empty argument.
        ClientPacketDistributor.sendToServer(new HollowEvolutionPayload(
                HollowEvolutionPayload.Action.EVOLVE, ""));
    }

    /** Whether an evolve request is still waiting for the server. */
    public boolean awaitingEvolution() { return awaitingSince >= 0; }

    // ----- particles -----

    private void paintParticles(double dt) {
        // Moves and draws in one pass; removeIf drops particles past their lifetime.
        particles.removeIf(q -> {
            q.life += dt;
            if (q.life > q.max) return true;
            // Velocity changes by g per second before the position updates.
            q.vy += q.g * dt;
            q.x += q.vx * dt;
            q.y += q.vy * dt;
            // Opacity falls linearly to 0 over max.
            stage.front.rect(q.x, q.y, q.size, q.size, q.c, 1 - q.life / q.max);
            return false;
        });
    }

    private void sparks(int x, int y, int[] color, int count) {
        // No sparks while still.
        if (still()) return;
        for (int i = 0; i < count; i++) {
            double a = Math.random() * Math.PI * 2;
            // Random direction at 20..70 cells per second.
            double s = 20 + Math.random() * 50;
            Particle q = new Particle();
            q.x = x;
            q.y = y;
            q.vx = Math.cos(a) * s;
            q.vy = Math.sin(a) * s;
            // Each spark lives 0.35..0.65s.
            q.max = 0.35 + Math.random() * 0.3;
            q.c = color;
            q.size = 1;
            particles.add(q);
        }
    }

    // ----- navigation -----

    private void switchView(View target, boolean silent) {
        // silent forces a switch even to the same view and skips the whoosh.
        if (view == target && !silent) return;
        // Skipped when still, so the switch is instant.
        if (!still() && stage.back.cols() > 1) {
            // Freeze the current frame for the wipe.
            snapshot = stage.back.pixels().clone();
            // Size at freeze time, checked again in paintTransition.
            snapCols = stage.back.cols();
            snapRows = stage.back.rows();
            transStart = clock;
            // +1 toward growth, -1 toward the lineage.
            transDir = target == View.GROWTH ? 1 : -1;
        }
        view = target;
        // Restarts the panel's arrival animation.
        panelSince = clock;
        // Restarts the staged node reveal each time growth opens.
        if (target == View.GROWTH) growthSince = clock;
        // A view change cancels any running take.
        takeId = null;
        if (!silent) EvoSounds.whoosh();
    }

    /**
     * Clock time the growth view last opened; drives shownOf, stem growth and spine growth.
     */
    private double growthSince;

    /** Dithered wipe from the frozen frame to the new view over 0.42 s. */
    private void paintTransition() {
        // Progress of the 0.42s wipe.
        double k = (clock - transStart) / 0.42;
        // Ends after 0.42s, or if the stage was resized since the snapshot.
        if (k >= 1 || snapCols != stage.cols || snapRows != stage.rows) {
            snapshot = null;
            return;
        }
        int cols = stage.cols, rows = stage.rows;
        // Sweep runs from -0.25 to 1.25, so the dithered edge starts and ends off screen.
        double sweep = EvoArt.easeInOut(k) * 1.5 - 0.25; // travels past both edges
        // The frozen frame slides up to 10px sideways as it wipes.
        int shift = (int) Math.round(EvoArt.easeInOut(k) * 10 * transDir);
        int dir = transDir;
        IntBinaryOperator keep = (x, y) -> {
            // Gradient 85% horizontal and 15% vertical.
            double g = x / (double) cols * 0.85 + y / (double) rows * 0.15; // mostly-horizontal sweep
            if (dir < 0) g = 1 - g; // reversed direction
            // Dither shifts the edge by up to a quarter either way; cells past the sweep keep the
            // old frame.
            return g + (EvoArt.threshold(x, y) - 0.5) * 0.5 > sweep ? 1 : 0;
        };
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < cols; x++)
                if (keep.applyAsInt(x, y) != 0) stage.front.over(x, y, EvoArt.FIELD, 1 - 0.12);
        // The snapshot is stamped through the same mask, shifted sideways.
        stage.front.stamp(snapshot, snapCols, snapRows, shift, keep);
    }

    // ----- input: keyboard + mouse -----

    private void moveLineage(int dTier, int dRow) {
        // Works on copies so the sound plays only on a real move.
        int tier = selTier, row = selRow;
        if (dTier != 0) {
            // Horizontal moves keep a similar relative height, not the same index.
            Tier from = tierAt(tier);
            // Relative position in the old column: row over last index, or 0.5 for a single body;
            // e.g. row 1 of 3 bodies is 0.5, which lands on row 1 of a 3-body column or row 2 of a
            // 5-body one.
            double frac = from.bodies().size() > 1 ? (double) row / (from.bodies().size() - 1) : 0.5;
            // Clamped at both ends of the ladder.
            tier = Math.max(0, Math.min(HollowLadder.TIERS.size() - 1, tier + dTier));
            row = (int) Math.round(frac * (tierAt(tier).bodies().size() - 1));
        }
        // Vertical moves stop at the column's ends.
        if (dRow != 0) row = Math.max(0, Math.min(tierAt(tier).bodies().size() - 1, row + dRow));
        // Ticks only when the selection actually moves.
        if (tier != selTier || row != selRow) { selTier = tier; selRow = row; EvoSounds.tick(); }
    }

    /** Spatial node navigation: the nearest node in the pressed direction, from the laid-out
     * positions. {@code dx,dy} is a unit vector. */
    private void moveGrowth(int dx, int dy) {
        // No tree: nothing to navigate.
        EvoTree tree = treeOf(treeBody);
        if (tree == null) return;
        // Layout recomputed for the current size, so navigation matches what is drawn.
        TreeLayout lay = treeLayout(layout(), tree);
        List<String> ids = new ArrayList<>();
        tree.nodes.forEach(n -> ids.add(n.id()));
        // The capstone is navigable like a node.
        ids.add("capstone");
        if (node == null) { // first move lands on phase 1's major
            // Falls back to the first id, which is the capstone when the tree has no nodes.
            node = tree.nodes.stream().filter(n -> n.phase() == 1 && n.major())
                    .map(Node::id).findFirst().orElse(ids.get(0));
            EvoSounds.tick();
            return;
        }
        At here = lay.at().get(node);
        // The current node has no position: nothing moves.
        if (here == null) return;
        String best = null;
        double bestScore = Double.MAX_VALUE;
        for (String id : ids) {
            if (id.equals(node)) continue;
            At c = lay.at().get(id);
            if (c == null) continue;
            double vx = c.x() - here.x(), vy = c.y() - here.y();
            double along = vx * dx + vy * dy; // progress in the requested direction
            // Only candidates strictly ahead count.
            if (along <= 0) continue;
            double across = Math.abs(vx * dy) + Math.abs(vy * dx); // offset off the direction line
            // Sideways offset costs 2.2 times forward distance; e.g. moving right, a node 40 ahead
            // and 30 off scores 106, while one 60 ahead on the same row scores 60 and wins.
            double score = along + across * 2.2;
            if (score < bestScore) { bestScore = score; best = id; }
        }
        // No candidate leaves the selection unchanged; a move also cancels any take.
        if (best != null) { node = best; takeId = null; EvoSounds.tick(); }
    }

    private void openSelectedTree() {
        Body b = selectedBody();
        // Bodies without a tree refuse, with a separate message for the Arrancar body.
        if (treeOf(b) == null) { reject(b == Body.ARRANCAR ? "Arrancar ranks have their own screens" : "This body has no growth tree"); return; }
        treeBody = b;
        // Opening a tree starts with no node selected.
        node = null;
        // Not silent, so the whoosh plays.
        switchView(View.GROWTH, false);
    }

    /** Enter or Space: opens the tree, selects a first node, or starts a take. */
    private void act() {
        // In the lineage, Enter opens the selected tree.
        if (view == View.LINEAGE) { openSelectedTree(); return; }
        // The first press in the growth view only selects a node; the next starts a take.
        if (node == null) { moveGrowth(1, 0); return; }
        beginTake();
    }

    /** Starts the take hold for the selected node or capstone; returns whether it started. */
    private boolean beginTake() {
        // Without a tree nothing can start.
        EvoTree tree = treeOf(treeBody);
        if (tree == null) return false;
        Progress p = progressOf(treeBody);
        if ("capstone".equals(node)) {
            CapState cs = tree.capState(p);
            // A woken capstone cannot be taken again: on the player's tree the press explains what
            // moves it on, on a preview it just fails.
            if (cs == CapState.WOKEN) {
                if (!mine(treeBody)) return false;
                int tier = standing.tier();
                // Tier 4 and up are told the level at which the mask tears.
                reject(tier >= 4 ? "The mask tears at level " + nextLevel() : "The body is ready");
                return false;
            }
            if (cs != CapState.OPEN) {
                // Preview trees and capstones with nodes still to take refuse.
                reject(cs == CapState.PREVIEW ? "Only your own body's tree can grow" : "Take every node first");
                return false;
            }
        } else {
            Node n = tree.node(node);
            // An unknown node id does nothing.
            if (n == null) return false;
            NodeState st = tree.state(p, n);
            if (st != NodeState.OPEN) {
                String why = switch (st) {
                    case TAKEN -> "Already taken";
                    case EXCLUDED -> "Its pair is taken - majors exclude each other";
                    case LOCKED -> "Locked - finish the phase's tasks";
                    case SHORT -> "No points - finish a phase";
                    case FULL -> "This phase already has its two traits";
                    // Any other state is treated as a preview.
                    default -> "Only your own body's tree can grow";
                };
                reject(why);
                return false;
            }
        }
        // One request at a time: no new take while one is waiting on the server.
        if (pendingId != null) return false;
        takeId = node;
        // Completes in extractRenderState once TAKE_HOLD has passed.
        takeStart = clock;
        EvoSounds.press();
        return true;
    }

    /** Releasing early cancels the take. */
    private void cancelTake() {
        // A finished take has already cleared takeId; this drops only one still under TAKE_HOLD.
        if (takeId != null && clock - takeStart < TAKE_HOLD) takeId = null;
    }

    private void completeTake() {
        String id = takeId;
        // Cleared first so the frame loop cannot complete it twice.
        takeId = null;
        // A key still held after the take is ignored until it has been released.
        if (holding == Holding.KEY && heldKey >= 0) staleKeys.add(heldKey);
        // The hold ends here even if the input is still down.
        holding = Holding.NONE;
        // checkPending watches the progress for this id.
        pendingId = id;
        pendingAt = clock;
        // The capstone uses its own action with an empty argument; nodes send their id.
        if ("capstone".equals(id))
            ClientPacketDistributor.sendToServer(new HollowEvolutionPayload(
                    HollowEvolutionPayload.Action.CAPSTONE, ""));
        else
            ClientPacketDistributor.sendToServer(new HollowEvolutionPayload(
                    HollowEvolutionPayload.Action.PURCHASE, id));
    }

    private void celebrate(String id) {
        EvoTree tree = treeOf(treeBody);
        // Only while the growth view is showing.
        if (tree == null || view != View.GROWTH) return;
        TreeLayout lay = treeLayout(layout(), tree);
        At a = lay.at().get(id);
        int[] tint = tree.tint();
        // An id without a position is not celebrated.
        if (a == null) return;
        if ("capstone".equals(id)) {
            // A louder burst and more sparks for the capstone.
            EvoSounds.burst(1.25f, 0.45f);
            bursts.add(new Burst(a.x(), a.y(), 17, false, EvoArt.lighten(tint, 0.6), clock));
            sparks(a.x(), a.y(), tint, 30);
            toast(tree.capstoneTitle + " - the body is ready", false);
        } else {
            Node n = tree.node(id);
            EvoSounds.focus();
            // Major nodes burst with the diamond flag set.
            bursts.add(new Burst(a.x(), a.y(), 13, n != null && n.major(), EvoArt.lighten(tint, 0.6), clock));
            sparks(a.x(), a.y(), tint, 14);
            toast((n == null ? "Trait" : n.title()) + " taken", false);
        }
    }

    private void reroll() {
        // Only the player's own tree can reroll.
        if (!mine(treeBody)) { reject("Only your own body can be rerolled"); return; }
        // Needs a woken capstone.
        if (!live.progress().capstone()) { reject("Reroll opens after the capstone"); return; }
        int tier = standing.tier();
        // Only tiers 1 and 3.
        if (tier != 1 && tier != 3) { reject("This rank cannot reroll its body"); return; }
        // The first press, or any press after the 3-second window, only arms.
        if (clock > rerollArmedUntil) {
            rerollArmedUntil = clock + 3;
            EvoSounds.press();
            toast("Press R again to reroll - the tree starts over", false);
            return;
        }
        // Disarmed before sending, so a third press must arm again.
        rerollArmedUntil = -1;
        EvoSounds.whoosh();
        // The argument is empty.
        ClientPacketDistributor.sendToServer(new HollowEvolutionPayload(HollowEvolutionPayload.Action.REROLL, ""));
    }

    /**
     * Clears ownership, then ends whichever hold was running; releaseHold and cancelTake each do
     * nothing when their hold is not active.
     */
    private void letGo() { holding = Holding.NONE; heldKey = -1; releaseHold(); cancelTake(); }

    private boolean isHoldKey(int key) {
        // Must list the same keys as KEYS_HOLD.
        return key == 257 || key == 335 || key == 32; // ENTER, KP_ENTER, SPACE
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Esc is handled first, so it still works while waiting on the server.
        if (event.isEscape()) {
            // From growth, Esc returns to the lineage with the tree's body selected.
            if (view == View.GROWTH) { focus(treeBody); switchView(View.LINEAGE, false); }
            else onClose();
            return true;
        }
        if (BeastEvolutionClient.isOpenKey(event)) { onClose(); return true; } // the open key closes it
        // While an evolve is pending, other keys are swallowed.
        if (awaitingSince >= 0) return true;
        switch (key) {
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_W -> move(0, -1);
            case GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_S -> move(0, 1);
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_A -> move(-1, 0);
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_D -> move(1, 0);
            case GLFW.GLFW_KEY_Q -> switchView(View.LINEAGE, false);
            // E and Tab toggle: open the selected tree from the lineage, go back from growth.
            case GLFW.GLFW_KEY_E, GLFW.GLFW_KEY_TAB -> {
                if (view == View.LINEAGE) openSelectedTree();
                else switchView(View.LINEAGE, false);
            }
            // R only works in the growth view.
            case GLFW.GLFW_KEY_R -> { if (view == View.GROWTH) reroll(); }
            default -> {
                // Keys that are not hold keys go to the default screen handling.
                if (!isHoldKey(key)) return super.keyPressed(event);
                // Only one key owns a hold at a time; keys still down from before the screen opened are ignored.
                if (holding != Holding.NONE) return true;
                // Keys still down from before are ignored until released.
                if (staleKeys.contains(key)) return true;
                // A woken capstone on tiers 1 to 3 starts the evolve hold instead of a take.
                if (evolveReady()) { holding = Holding.KEY; heldKey = key; startHold(); return true; }
                // The key owns the hold only if a take actually started.
                boolean growth = view == View.GROWTH && node != null;
                // act may open a tree, select a node or start a take.
                act();
                // The key owns the hold only if a take actually started.
                if (growth && takeId != null) { holding = Holding.KEY; heldKey = key; }
            }
        }
        // Handled keys are consumed.
        return true;
    }

    private void move(int dx, int dy) {
        // Directions go to the current view's navigation.
        if (view == View.LINEAGE) moveLineage(dx, dy);
        else moveGrowth(dx, dy);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // Any release clears the key from the stale set.
        staleKeys.remove(event.key());
        // Only the key that started the hold ends it.
        if (holding == Holding.KEY && event.key() == heldKey) { letGo(); return true; }
        // Other releases go to the default handling.
        return super.keyReleased(event);
    }

    // Mouse positions arrive in GUI units; hit boxes are tested in real pixels.
    @Override
    public void mouseMoved(double x, double y) {
        // Converted to real pixels with guiScale.
        double gx = x * stage.guiScale;
        double gy = y * stage.guiScale;
        // dragging turns the preview
        if (!Double.isNaN(dragX)) { panelYaw = dragYaw + (gx - dragX) * 0.4; return; }
        // Hit test uses the boxes from the last painted frame.
        Box b = hit(gx, gy);
        String key = b == null ? "" : b.key();
        // Ticks on entering a new box, except the preview.
        if (!key.equals(hoverKey) && b != null && !"preview".equals(b.kind()))
            EvoSounds.tick();
        hoverKey = key;
        // Stored for the next frame's hover styling.
        hover = b;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button; clicks are swallowed while waiting on the server.
        if (event.button() != 0 || minecraft == null || awaitingSince >= 0) return true;
        double gx = event.x() * stage.guiScale;
        // Same conversion as mouseMoved.
        double gy = event.y() * stage.guiScale;
        Box b = hit(gx, gy);
        // Empty space does nothing.
        if (b == null) return true;
        switch (b.kind()) {
            // Starts a drag; mouseReleased ends it.
            case "preview" -> { dragX = gx; dragYaw = panelYaw; }
            case "tab" -> {
                // The growth tab opens the selected tree from the lineage; otherwise it switches
                // to the tab's view.
                if ("growth".equals(b.id()) && view == View.LINEAGE) openSelectedTree();
                else switchView("growth".equals(b.id()) ? View.GROWTH : View.LINEAGE, false);
            }
            case "card" -> {
                // A second click on the selected card opens its tree.
                if (selectedBody() == b.body()) openSelectedTree();
                else { focus(b.body()); EvoSounds.press(); }
            }
            case "node" -> {
                // Clicking the selected node again evolves, or starts its take.
                if (!b.id().equals(node)) { node = b.id(); takeId = null; EvoSounds.press(); }
                else if (evolveReady()) { holding = Holding.POINTER; startHold(); }
                else if (beginTake()) holding = Holding.POINTER;
            }
            // "open" opens the tree, "evolve" starts the evolve hold, and "take" or "wake" start a
            // take.
            case "plate" -> {
                if ("open".equals(b.id())) openSelectedTree();
                else if ("evolve".equals(b.id())) { if (evolveReady()) { holding = Holding.POINTER; startHold(); } }
                else if (("take".equals(b.id()) || "wake".equals(b.id())) && beginTake()) holding = Holding.POINTER;
            }
            // Task buttons send a request directly, with no hold.
            case "task" -> {
                EvoSounds.press();
                // The argument is empty; the box id picks turn-in or trial.
                ClientPacketDistributor.sendToServer(new HollowEvolutionPayload(
                        "turnin".equals(b.id()) ? HollowEvolutionPayload.Action.TURN_IN
                                : HollowEvolutionPayload.Action.START_TRIAL, ""));
            }
        }
        // Clicks are always consumed.
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0) {
            // Any left release ends a drag.
            dragX = Double.NaN;
            // Only a pointer-owned hold ends on release.
            if (holding == Holding.POINTER) letGo();
            return true;
        }
        // Other buttons go to the default handling.
        return super.mouseReleased(event);
    }

    /** A screen-space particle that fades over its lifetime. */
    private static final class Particle {
        /**
         * Position in stage cells, velocity in cells per second, life and max in seconds; g is
         * added to vy per second, c is the colour and size the square's side.
         */
        double x, y, vx, vy, g, life, max; int[] c; int size;
    }

    /** Ring burst over a newly taken node. */
    private record Burst(int x, int y, int r, boolean diamond, int[] rgb, double start) {}
}
