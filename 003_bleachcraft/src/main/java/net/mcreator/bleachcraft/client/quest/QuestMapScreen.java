/*
 * Draws an interactive quest map for the local player and a side panel for the chosen quest. The
 * map is a layout built from synced quest data and the player's race: orbs, linking cords, auras
 * and labels inside a dithered, fading viewport, which the player can pan and zoom. The side panel
 * shows the selected quest's header, task rows and rewards. Each frame, extractRenderState
 * rebuilds the layout when the sync revision has moved, then refreshes size metrics and eases the
 * camera toward its target. It then paints ground, world, side panel and footer in device pixels.
 * Costly layers are cached behind string keys (viewKey, labelKey, chromeKey) and spaceVersion.
 * Input handlers clear those keys or move the camera so that the next frame repaints.
 */
package net.mcreator.bleachcraft.client.quest;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.client.clanroll.HellButterfly;
import net.mcreator.bleachcraft.client.clanroll.Texels;
import net.mcreator.bleachcraft.client.daten.DatenClient;
import net.mcreator.bleachcraft.client.daten.DatenOrdersScreen;
import net.mcreator.bleachcraft.client.decree.DecreeOrdersClient;
import net.mcreator.bleachcraft.client.decree.DecreeScreen;
import net.mcreator.bleachcraft.client.menu.BleachInventoryMenu;
import net.mcreator.bleachcraft.client.menu.QuestArt;
import net.mcreator.bleachcraft.client.menu.QuestMapArt;
import net.mcreator.bleachcraft.client.menu.QuestUiPaint;
import net.mcreator.bleachcraft.client.phone.DenreishinkiOrdersScreen;
import net.mcreator.bleachcraft.daten.DatenInputPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.quest.QuestSyncPayload;
import net.mcreator.bleachcraft.story.quest.QuestTrackPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * A screen that holds all view state between frames: the layout, the selection, the task cursor,
 * the camera and its target, drag tracking, and per-layer caches. Selection and camera changes
 * made by input are applied on the next extractRenderState pass.
 */
public final class QuestMapScreen extends Screen {

    /**
     * Zoom multipliers indexed by zoom. zpx multiplies the chosen entry by sizes.k, so at zoom
     * index 1 on a screen where k is 2, one world unit covers 4 device pixels.
     */
    private static final int[] ZOOMS = {1, 2, 3, 4};
    /**
     * Volume passed to the UI select sound that playSelect plays.
     */
    private static final float SELECT_VOLUME = 0.24F;

    private final @Nullable Screen parent;
    private final QuestMapArt art = new QuestMapArt("quest_map");
    private final QuestArt chrome = new QuestArt("quest_map_footer");
    /**
     * Reference time for now(), so animation phases count seconds from when the screen was built.
     */
    private final long epoch = System.nanoTime();

    private QuestMapLayout map;
    /**
     * Last sync revision this screen laid out. extractRenderState compares it with
     * QuestSyncPayload.clientRevision() every frame and rebuilds on a mismatch.
     */
    private int seenRevision;

    private QuestMapLayout.@Nullable Node selected;
    private QuestMapLayout.@Nullable Node hover;
    /**
     * Index into selected.tasks for the highlighted task row. tasksFocus decides whether W/S move
     * this index or step between quests.
     */
    private int task;
    private boolean tasksFocus;

    /**
     * camX/camY are the camera's current world position. camTX/camTY are its target, which each
     * frame eases toward unless a drag is moving the camera directly.
     */
    private double camX;
    private double camY;
    private double camTX;
    private double camTY;
    /**
     * Index into ZOOMS, kept within 0..ZOOMS.length-1 by zoomBy and qaSet.
     */
    private int zoom = 1;

    /**
     * Drag state: the press point in device pixels, the camera position at the press, and the
     * furthest distance the pointer has moved since. Movement above 4 device pixels turns a press
     * into a pan instead of a click.
     */
    private boolean pressed;
    private double dragX;
    private double dragY;
    private double dragCX;
    private double dragCY;
    private double dragMoved;
    private long lastClick;

    /**
     * A negative value marks that no frame has run yet, so the first frame's dt is 0 and the
     * camera does not jump.
     */
    private double lastFrame = -1.0;
    private int lastW;
    private int lastH;

    // World space: baked once; visible window recomputed when view moves.
    private @Nullable QuestMapCanvas space;
    /**
     * World coordinates of the baked space canvas's pixel (0,0). drawWorld subtracts them to read
     * world points out of the canvas.
     */
    private int spaceX0;
    private int spaceY0;
    /**
     * Bumped by each rebuild. It is part of the view, label and side-panel cache keys, so a new
     * layout invalidates all three.
     */
    private int spaceVersion;
    private @Nullable QuestMapCanvas view;
    private String viewKey = "";

    /**
     * One path per map edge, in the order of map.edges, with edgeKinds holding the matching cord
     * kind at the same index. Filled by paintSpace and read by drawWorld for the flowing beads.
     */
    private final List<double[][]> edgePts = new ArrayList<>();
    private final List<String> edgeKinds = new ArrayList<>();

    /**
     * Labels placed by placeLabels for the current view. They are redrawn every frame but
     * recomputed only when labelKey changes.
     */
    private final List<Txt> labels = new ArrayList<>();
    /**
     * Screen rectangles (left, top, right, bottom) of each placed label's text band. label uses
     * them to avoid overlaps, and messengerAlpha uses them to fade motes away from text.
     */
    private final List<float[]> textRects = new ArrayList<>();
    private String labelKey = "";

    private @Nullable Chrome chromeState;
    private String chromeKey = "";

    /**
     * Emblem bitmaps keyed by owner and size. A 1x1 blank is stored when no image is found, so a
     * missing file is not looked up again.
     */
    private final Map<String, QuestMapCanvas> emblems = new HashMap<>();
    private Texels[][] messengers;
    private Texels[][] perch;

    /**
     * Null until the first frame measures the screen. rebuild and qaSet also set it to null so
     * that the next frame re-homes the camera as if resized.
     */
    private Sizes sizes;

    private static final int GOLD_TITLE = 0xFFD68C;

    /**
     * rebuild runs here before any size is known. It leaves sizes null, so the first frame frames
     * the camera on the initial selection.
     */
    public QuestMapScreen(@Nullable Screen parent) {
        super(Component.translatable("screen.bleachcraft.quests.title"));
        this.parent = parent;
        rebuild();
        this.seenRevision = QuestSyncPayload.clientRevision();
    }

    // ---------------- density-derived metrics ----------------

    private record Sizes(int W, int H, int t1, int t2, int t3, int k, int d, int cols, int rows) {
        /**
         * Any name other than "t1" or "t2" falls through to t3.
         */
        int size(String s) {
            return s.equals("t1") ? t1 : s.equals("t2") ? t2 : t3;
        }
    }

    /** Texel sizes derived from the current GUI metrics. */
    private Sizes currentSizes() {
        // k scales fixed device-pixel distances with screen height: a height of 1080 gives 1, 2160
        // gives 2, and 720 rounds 0.67 up to 1, never below 1. d is twice k. cols and rows are the
        // ceiling of width and height over t1, for example 1920 wide at t1 = 4 gives 480 columns.
        QuestMapArt.Metrics a = QuestMapArt.metrics();
        int k = Math.max(1, Math.round(a.height() / 1080.0f));
        return new Sizes(a.width(), a.height(), a.t1(), a.t2(), a.t3(), k, 2 * k,
                (a.width() + a.t1() - 1) / a.t1(), (a.height() + a.t1() - 1) / a.t1());
    }

    /**
     * Device pixels per world unit at the current zoom.
     */
    private int zpx() {
        return ZOOMS[zoom] * sizes.k;
    }

    /**
     * Map window edges in device pixels: left, right, top, bottom.
     */
    private record Viewport(double l, double r, double t, double b) {
    }

    /**
     * The viewport is a fixed fraction of the screen. On a 1920x1080 screen it spans x
     * 34.56..1123.2 and y 135..901.8, leaving the right side for the panel.
     */
    private Viewport viewport() {
        return new Viewport(sizes.W * 0.018, sizes.W * 0.585, sizes.H * 0.125, sizes.H * 0.835);
    }

    private int fadeWidth() {
        // Width in device pixels of the dithered fade band along the viewport edges.
        return jsRound(sizes.H * 0.035);
    }

    /**
     * Rounds halves toward positive infinity (2.5 becomes 3, -2.5 becomes -2) and truncates to
     * int. Every screen↔world conversion goes through this so that painting and hit tests land on
     * the same cells.
     */
    private static int jsRound(double v) {
        return (int) Math.floor(v + 0.5);
    }

    /**
     * World-to-screen offset: a world x maps to device x (x + originX) * z. For example, W = 1920,
     * z = 2 and camX = 100 give 480 - 100 = 380, so world 100 lands at (100 + 380) * 2 = 960, the
     * screen centre.
     */
    private int originX(int z) {
        return jsRound(sizes.W / 2.0 / z) - jsRound(camX);
    }

    private int originY(int z) {
        return jsRound(sizes.H / 2.0 / z) - jsRound(camY);
    }

    /** Inverse of the world→screen transform, for painted-space hit tests. */
    private double[] toWorld(double sx, double sy) {
        // Uses the same rounded centre and camera terms as originX/originY. Continuing that
        // example, sx = 960 gives 100 + (960 - 480 * 2) / 2 = 100.
        int z = zpx();
        return new double[] {
                jsRound(camX) + (sx - jsRound(sizes.W / 2.0 / z) * z) / z,
                jsRound(camY) + (sy - jsRound(sizes.H / 2.0 / z) * z) / z
        };
    }

    private double now() {
        // Seconds elapsed since the screen was created, as a double.
        return (System.nanoTime() - epoch) / 1.0e9;
    }

    // ---------------- race & content ----------------

    private boolean quincyPlayer() {
        // Any runtime exception from the lookup counts as not Quincy.
        try {
            return DatenClient.localIsQuincy();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private boolean hollowPlayer() {
        // A missing player or missing variables counts as not hollow. The effective race is
        // resolved from Race, Rank and ArrancarStage before the comparison.
        try {
            LocalPlayer player = Minecraft.getInstance().player;
            BleachcraftModVariables.PlayerVariables vars = player == null
                    ? null : BleachcraftModVariables.get(player);
            return vars != null && "hollow".equals(RaceStateResolver.resolveEffectiveRace(
                    vars.Race, vars.Rank, vars.ArrancarStage));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private String playerRace() {
        // Hollow is checked before Quincy, and shinigami is the fallback race passed to the
        // layout.
        return hollowPlayer() ? "hollow" : (quincyPlayer() ? "quincy" : "shinigami");
    }

    /**
     * Rebuilds the layout from the latest synced view and keeps the selection by id when that
     * quest still exists; otherwise it falls back to map.initial(). The task index survives only
     * when the same quest stayed selected and the index is still within its task list. Every cache
     * key is cleared so that space, labels and the side panel repaint.
     */
    private void rebuild() {
        String keep = selected == null ? null : selected.id;
        map = QuestMapLayout.build(QuestSyncPayload.clientView(), playerRace());
        selected = keep == null ? null : map.byId(keep);
        boolean placed = selected != null;
        if (selected == null) {
            selected = map.initial();
        }
        hover = null;
        // A freshly placed selection, or an old index past the end of the task list, resets task
        // to the quest's current task.
        if (selected != null && (!placed || task >= selected.tasks.size())) {
            task = selected.currentTask();
        }
        // Nulling space makes drawWorld re-bake it on the next frame, and the spaceVersion bump
        // changes viewKey.
        space = null;
        spaceVersion++;
        labelKey = "";
        chromeKey = "";
        // Wipe the real viewport size so the first frame re-homes against the true one.
        if (!placed) {
            sizes = null;
        }
    }

    // ---------------- camera ----------------

    /** Camera target that centres a quest in the map viewport and frames its column. */
    private double[] frameCam(QuestMapLayout.Node n) {
        // Horizontally, the node goes to the viewport's centre rather than the screen's.
        // Vertically, the camera centres the extent of every node within half a viewport width of
        // it. When that extent is taller than the viewport, only nodes from the node's own group
        // are used. Both results are rounded to whole world units.
        int z = zpx();
        Viewport vp = viewport();
        double f = (double) fadeWidth() / z;
        // Shifts by the gap between viewport centre and screen centre, in world units. On a
        // 1920-wide screen that gap is 578.88 - 960 = -381.12 device pixels, which is -190.56 at z
        // = 2, so camX becomes n.x + 190.56 rounded.
        double camX = jsRound(n.x - ((vp.l() + vp.r()) / 2.0 - sizes.W / 2.0) / z);
        double half = (vp.r() - vp.l()) / 2.0 / z;
        List<QuestMapLayout.Node> near = new ArrayList<>();
        for (QuestMapLayout.Node q : map.nodes) {
            // A node counts as near when any part of its radius can fall within the half-width of
            // the viewport.
            if (Math.abs(q.x - n.x) <= half + q.r) {
                near.add(q);
            }
        }
        // tb holds the top and bottom world y that the column needs, padded by the fade width in
        // world units.
        double[] tb = extent(near, z, f);
        // The comparison is made in device pixels against the viewport's height.
        if ((tb[1] - tb[0]) * z > vp.b() - vp.t()) {
            List<QuestMapLayout.Node> own = new ArrayList<>();
            for (QuestMapLayout.Node q : near) {
                if (q.group == n.group) {
                    own.add(q);
                }
            }
            tb = extent(own, z, f);
        }
        // Centres the extent in the viewport vertically, using the same centre offset as camX.
        double camY = jsRound((tb[0] + tb[1]) / 2.0 - ((vp.t() + vp.b()) / 2.0 - sizes.H / 2.0) / z);
        return new double[] {camX, camY};
    }

    /** Vertical space nodes, names, and stacked aura writing need in one column. */
    private double[] extent(List<QuestMapLayout.Node> list, int z, double f) {
        // Line heights in world units at the current zoom: each line takes 12 texels of its text
        // size.
        double l3 = 12.0 * sizes.t3 / z;
        double l2 = 12.0 * sizes.t2 / z;
        double top = Double.POSITIVE_INFINITY;
        double bottom = Double.NEGATIVE_INFINITY;
        for (QuestMapLayout.Node q : list) {
            // The orb itself plus 8 units of margin on each side.
            double t = q.y - q.r - 8;
            double b = q.y + q.r + 8;
            // The name line, plus one more line when the node has a branch label.
            int lines = 1 + (q.branch == null ? 0 : 1);
            if (q.side.equals("above")) {
                // Names above the node raise the top; all others extend the bottom. nameDrop keeps
                // this in step with placeLabels.
                t = Math.min(t, q.y - nameDrop(q) - lines * l3);
            } else {
                b = Math.max(b, q.y + nameDrop(q) + lines * l3);
            }
            QuestMapLayout.Chapter c = map.chapterOf(q);
            // The first node of a story chapter carries the chapter marker above it: the name
            // line, the wrapped subtitle, and an optional any-order line. The offsets 33 and 22
            // match where placeLabels puts the marker.
            if (c != null && c.story() && c.nodes.get(0) == q) {
                t = Math.min(t, q.y - 33 - 22 - l3 - markerLines(c, z).size() * l2
                        - (c.anyOrder ? l3 : 0.0));
            }
            top = Math.min(top, t);
            bottom = Math.max(bottom, b);
        }
        // An empty list yields only the fade margin around zero.
        if (list.isEmpty()) {
            return new double[] {-f, f};
        }
        return new double[] {top - f, bottom + f};
    }

    /** Name drop's basis, shared with {@link #placeLabels} so framing and drawing agree. */
    private static int nameDrop(QuestMapLayout.Node n) {
        // Nodes sitting on a row drop their name a fixed 55 units whatever their radius. Other
        // nodes drop it just past the orb edge.
        return n.onRow ? 55 : n.r + 8;
    }

    /** Story marker wrap's basis, so framing and label layout agree. */
    private List<String> markerLines(QuestMapLayout.Chapter c, int z) {
        // An unknown chapter shows "?". The subtitle wraps to at most 2 lines at the widest of
        // three widths: the chapter's node spread plus 66 units in pixels, a tenth of the screen,
        // and its longest word, so that no word is split.
        String sub = c.known ? c.sub : "?";
        if (sub.isEmpty()) {
            return List.of();
        }
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        for (QuestMapLayout.Node n : c.nodes) {
            minX = Math.min(minX, n.x);
            maxX = Math.max(maxX, n.x);
        }
        double span = (maxX - minX + 66) * z;
        double word = 0.0;
        for (String w : sub.split("\\s+")) {
            word = Math.max(word, measure(w, sizes.t2, 2.0f));
        }
        return wrap(sub, Math.max(Math.max(span, sizes.W * 0.1), word), sizes.t2, 2.0f, 2);
    }

    // ---------------- world space ----------------

    private void paintSpace() {
        // Bakes the static world layer once per layout: group auras first, then one cord per edge,
        // rope or reishi style by race. The canvas covers the bounding box of node centres padded
        // by 200 units horizontally and 120 vertically, so an empty map gives a 400x240 canvas
        // around the origin. Each group's aura result is stored on the group for label placement.
        QuestMapPaint.Race race = map.race;
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (QuestMapLayout.Node n : map.nodes) {
            minX = Math.min(minX, n.x);
            maxX = Math.max(maxX, n.x);
            minY = Math.min(minY, n.y);
            maxY = Math.max(maxY, n.y);
        }
        if (map.nodes.isEmpty()) {
            minX = minY = maxX = maxY = 0;
        }
        // The negated origin is passed to the painters so that world coordinates land inside the
        // canvas.
        spaceX0 = minX - 200;
        spaceY0 = minY - 120;
        QuestMapCanvas c = new QuestMapCanvas(maxX + 200 - spaceX0, maxY + 120 - spaceY0);
        for (QuestMapLayout.Group g : map.groups) {
            g.aura = QuestMapPaint.aura(c, g, map.chapters, -spaceX0, -spaceY0);
        }
        edgePts.clear();
        edgeKinds.clear();
        for (QuestMapLayout.Edge e : map.edges) {
            String kind = QuestMapPaint.cordKind(e.a(), e.b());
            double[][] pts = QuestMapPaint.cordPath(e.a(), e.b());
            edgeKinds.add(kind);
            edgePts.add(pts);
            if (race.rope()) {
                QuestMapPaint.rope(c, pts, kind, race, -spaceX0, -spaceY0);
            } else {
                QuestMapPaint.reishi(c, pts, kind, race, -spaceX0, -spaceY0);
            }
        }
        space = c;
    }

    /** Dithered fade by distance from the viewport edge. */
    private boolean inWindow(int x, int y, int z, Viewport vp, int fade) {
        // Tests the texel centre in device pixels. f is its distance to the nearest viewport edge
        // in units of the fade width: negative outside the viewport and 1 one fade width inside
        // it. Comparing f with a per-cell threshold thins cells out in a dither pattern as they
        // near the edge.
        double sx = (x + 0.5) * z;
        double sy = (y + 0.5) * z;
        double f = Math.min(Math.min(sx - vp.l(), vp.r() - sx),
                Math.min(sy - vp.t(), vp.b() - sy)) / fade;
        return f > QuestMapCanvas.threshold(x, y);
    }

    // ---------------- frame ----------------

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the map is open.
        return false;
    }

    /**
     * Left empty so that no default background covers the map; all painting happens in
     * extractRenderState.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Intentionally empty: everything is drawn in extractRenderState.
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // A new server sync since the last frame triggers a full re-layout before any drawing.
        if (seenRevision != QuestSyncPayload.clientRevision()) {
            seenRevision = QuestSyncPayload.clientRevision();
            rebuild();
        }
        Sizes now = currentSizes();
        // A null sizes, as set by the constructor, rebuild or qaSet, counts as a resize, which
        // re-homes the camera.
        boolean resized = sizes == null || now.W() != lastW || now.H() != lastH;
        sizes = now;
        if (resized) {
            lastW = sizes.W;
            lastH = sizes.H;
            // Label positions and the side panel depend on screen size, so both caches are
            // cleared.
            labelKey = "";
            chromeKey = "";
            // A new size re-homes the camera on the selected quest.
            if (selected != null) {
                double[] c = frameCam(selected);
                camX = camTX = c[0];
                camY = camTY = c[1];
            }
        }
        double t = now();
        // dt is capped at 0.25 s so that a stall does not snap the camera, and it is 0 on the
        // first frame.
        double dt = lastFrame < 0.0 ? 0.0 : Math.min(0.25, t - lastFrame);
        lastFrame = t;
        // While a real drag is under way, mouseMoved sets the camera directly, so easing is
        // skipped. A press that has not yet moved past 4 pixels still eases.
        if (!pressed || dragMoved <= 4.0) {
            // Frame-rate independent easing: each 1/60 s closes 16 % of the gap. At 60 fps k is
            // 0.16 per frame; at 30 fps it is 1 - 0.84² = 0.2944.
            double k = 1.0 - Math.pow(1.0 - 0.16, dt * 60.0);
            camX += (camTX - camX) * k;
            camY += (camTY - camY) * k;
            // Snapping within 0.3 units lets the camera settle exactly, so the rounded camera and
            // the view cache stop changing.
            if (Math.abs(camTX - camX) < 0.3) {
                camX = camTX;
            }
            if (Math.abs(camTY - camY) < 0.3) {
                camY = camTY;
            }
        }

        // The map paints in device pixels, undoing the GUI scale.
        Matrix3x2fStack pose = graphics.pose();
        // Everything between push and pop uses the scaled pose. The finally block pops it even
        // when a draw throws.
        pose.pushMatrix();
        try {
            // After this scale one unit is one device pixel, which is what every size in sizes is
            // measured in.
            pose.scale(1.0f / QuestMapArt.metrics().guiScale(), 1.0f / QuestMapArt.metrics().guiScale());
            drawGround(graphics, t);
            drawWorld(graphics, t);
            drawChrome(graphics, t);
            drawFooter(graphics);
        } finally {
            pose.popMatrix();
        }

        // hover comes from the last mouseMoved when no button was held.
        if (hover != null) {
            graphics.requestCursor(CursorTypes.POINTING_HAND);
        }
    }

    /**
     * Paints the parallax ground and the ambient motes behind the world. The ground shifts
     * opposite the camera at 4 % of camera movement in t1 texels, clamped to ±14 texels, then
     * offset by -14 so the 14-texel margin painted around it covers the shift. For example, camX =
     * 1000, z = 2 and t1 = 4 give -(500) * 0.04 = -20, clamped to -14, so gx = -28 and the ground
     * is drawn at -112 pixels.
     */
    private void drawGround(GuiGraphicsExtractor graphics, double t) {
        QuestMapPaint.Race race = map.race;
        int mg = 14;
        int z = zpx();
        int gx = -mg + Math.max(-mg, Math.min(mg, jsRound(-(camX * z / sizes.t1) * 0.04)));
        int gy = -mg + Math.max(-mg, Math.min(mg, jsRound(-(camY * z / sizes.t1) * 0.04)));
        // The cache key includes race and grid size, so the ground is regenerated only when either
        // changes.
        art.draw(graphics, "ground", race.id() + "/" + sizes.cols + "x" + sizes.rows,
                () -> QuestMapPaint.ground(race, sizes.cols, sizes.rows, mg),
                gx * sizes.t1, gy * sizes.t1, sizes.t1, 1.0f);

        Viewport vp = viewport();
        // The viewport converted to t1 texel units, which the motes are positioned in.
        double vl = vp.l() / sizes.t1;
        double vw = (vp.r() - vp.l()) / sizes.t1;
        double vt = vp.t() / sizes.t1;
        double vh = (vp.b() - vp.t()) / sizes.t1;
        // Rope races get four butterflies drifting up through the viewport; other races get 70
        // rising single-texel motes.
        if (race.rope()) {
            if (messengers == null) {
                messengers = HellButterfly.makeButterfly(0.28);
            }
            for (int i = 0; i < 4; i++) {
                // Each butterfly has its own period (14, 17.1, 20.2, 23.3 s) and phase offset. k
                // is its progress through the cycle, from 0 up to but not including 1.
                double period = 14.0 + i * 3.1;
                double k = ((t + i * 4.7) % period) / period;
                // Odd-numbered butterflies drift right and even ones left, rising from the bottom
                // to just past the top (1.1 viewport heights).
                int side = (i % 2 != 0) ? 1 : -1;
                double bx = vl + vw * (0.15 + 0.7 * QuestMapCanvas.threshold(i, 3)) + side * k * vw * 0.18
                        + Math.sin(t * 1.1 + i) * 5.0;
                double by = vt + vh * (1.0 - k * 1.1) + Math.sin(t * 2.0 + i) * 3.0;
                // bank is 1 or 3 depending on drift direction and selects the frame set; beat
                // cycles frames at 9 per second.
                int bank = 2 + side;
                int beat = ((int) Math.floor(t * 9 + i * 3)) % HellButterfly.BEAT.length;
                Texels f = messengers[bank][beat];
                double half = Math.max(f.cols, f.rows) * sizes.t1 / 2.0;
                // Fades in over the first sixth of the cycle and out over the last sixth, then is
                // scaled by the edge and text fade.
                double alpha = 0.85 * QuestMapCanvas.clamp01(k * 6) * QuestMapCanvas.clamp01((1 - k) * 6)
                        * messengerAlpha(bx * sizes.t1, by * sizes.t1, half);
                // Near-invisible sprites are skipped rather than drawn.
                if (alpha <= 0.02) {
                    continue;
                }
                art.draw(graphics, "bfly/" + bank + "/" + beat, "",
                        () -> canvasOf(f),
                        jsRound(bx - f.cols / 2.0) * sizes.t1, jsRound(by - f.rows / 2.0) * sizes.t1,
                        sizes.t1, (float) alpha);
            }
        } else {
            for (int i = 0; i < 70; i++) {
                // Each mote rises at a hashed speed of 3 to 9 texels per second from a hashed
                // starting height, wrapping every viewport height. Its alpha ramps up over its
                // first 20 texels of rise.
                double speed = 3.0 + 6.0 * QuestMapCanvas.threshold(i, 9);
                double k = (t * speed + QuestMapCanvas.threshold(i, 7) * vh) % vh;
                double x = vl + vw * QuestMapCanvas.threshold(i, 4) + 3.0 * Math.sin(t * 0.7 + i);
                double y = vt + vh - k;
                double alpha = (0.25 + 0.45 * QuestMapCanvas.threshold(i, 8)) * QuestMapCanvas.clamp01(k / 20.0)
                        * messengerAlpha(x * sizes.t1, y * sizes.t1, 2.0);
                if (alpha <= 0.02) {
                    continue;
                }
                int px = jsRound(x) * sizes.t1;
                int py = jsRound(y) * sizes.t1;
                QuestUiPaint.fill(graphics, px, py, px + sizes.t1, py + sizes.t1, race.orbLight(), (float) alpha);
            }
        }
    }

    /**
     * Copies a butterfly frame's pixels into a canvas. The min keeps the copy within the shorter
     * of the two arrays.
     */
    private static QuestMapCanvas canvasOf(Texels f) {
        QuestMapCanvas c = new QuestMapCanvas(f.cols, f.rows);
        System.arraycopy(f.argb, 0, c.argb, 0, Math.min(f.argb.length, c.argb.length));
        return c;
    }

    /** Visibility of a ground mote at a screen point: faded out near the viewport edges
     *  and around placed text. */
    private double messengerAlpha(double sx, double sy, double half) {
        // Alpha is 0 until the mote's half-size clears the nearest viewport edge, reaching 1 at
        // 30k pixels beyond that. For example, with k = 1 and half = 15, a mote 45 pixels from the
        // edge gets (45 - 15) / 30 = 1. Each label rectangle then multiplies in a similar fade
        // over 24k pixels of box distance.
        Viewport vp = viewport();
        double a = QuestMapCanvas.clamp01(
                (Math.min(Math.min(sx - vp.l(), vp.r() - sx), Math.min(sy - vp.t(), vp.b() - sy))
                        - half) / (30.0 * sizes.k));
        for (float[] r : textRects) {
            // Once the alpha reaches zero, the remaining rectangles cannot change it.
            if (a <= 0.0) {
                break;
            }
            // dx and dy are each zero when the point lies within the rectangle's span on that
            // axis.
            double dx = Math.max(Math.max(r[0] - sx, 0.0), sx - r[2]);
            double dy = Math.max(Math.max(r[1] - sy, 0.0), sy - r[3]);
            a *= QuestMapCanvas.clamp01((Math.hypot(dx, dy) - half) / (24.0 * sizes.k));
        }
        return a;
    }

    /**
     * The race id alone, or race/arc when an arc is active. It goes into emblem cache keys and orb
     * sprite keys, so orbs repaint when the emblem owner changes.
     */
    private String emblemOwner() {
        return map.arc != null ? map.race.id() + "/" + map.arc.id() : map.race.id();
    }

    /**
     * An arc-specific emblem is tried first, then the race's, then a 1x1 blank. Whichever is found
     * is cached under the size-specific key.
     */
    private QuestMapCanvas emblem(int size) {
        String key = emblemOwner() + "_" + size;
        QuestMapCanvas kept = emblems.get(key);
        if (kept != null) {
            return kept;
        }
        QuestMapCanvas c = map.arc != null
                ? readEmblem("arc_" + map.arc.id() + "_" + size) : null;
        if (c == null) {
            c = readEmblem(map.race.id() + "_" + size);
        }
        if (c == null) {
            c = new QuestMapCanvas(1, 1);
        }
        emblems.put(key, c);
        return c;
    }

    /**
     * A missing resource returns null quietly, while a read failure is logged with the id and also
     * returns null. The stream and image are closed by try-with-resources, and pixels are copied
     * unchanged in row-major order.
     */
    private @Nullable QuestMapCanvas readEmblem(String name) {
        Identifier id = Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/quest_map/emblem_" + name + ".png");
        try {
            Optional<Resource> resource = minecraft.getResourceManager().getResource(id);
            if (resource.isEmpty()) {
                return null;
            }
            try (InputStream in = resource.get().open(); NativeImage image = NativeImage.read(in)) {
                QuestMapCanvas c = new QuestMapCanvas(image.getWidth(), image.getHeight());
                for (int y = 0; y < c.height; y++) {
                    for (int x = 0; x < c.width; x++) {
                        c.argb[y * c.width + x] = image.getPixel(x, y);
                    }
                }
                return c;
            }
        } catch (Exception e) {
            BleachcraftMod.LOGGER.warn("Could not read the quest map emblem {}.", id, e);
            return null;
        }
    }

    /**
     * Draws the world in layers: the window of the baked space, flowing beads on cords, orbs with
     * hover rings, the selection animation, the tracked butterfly, state badges, and finally
     * labels. The last five are clipped to the viewport. Node visibility computed here is stored
     * on each node and reused by labels, hit tests and qaScreenOf.
     */
    private void drawWorld(GuiGraphicsExtractor graphics, double t) {
        int z = zpx();
        Viewport vp = viewport();
        int fade = fadeWidth();
        int ox = originX(z);
        int oy = originY(z);
        QuestMapPaint.Race race = map.race;

        // The space is baked lazily, on the first frame after a rebuild has cleared it.
        if (space == null) {
            paintSpace();
        }

        // The visible part of the baked space, rebuilt only when the view changes.
        int vx0 = (int) Math.floor(vp.l() / z);
        // The view canvas spans the viewport in cells of z device pixels, with bounds widened
        // outward to whole cells.
        int vy0 = (int) Math.floor(vp.t() / z);
        int vx1 = (int) Math.ceil(vp.r() / z);
        int vy1 = (int) Math.ceil(vp.b() / z);
        // The key captures everything that changes which world pixels are visible. Easing alone
        // does not change it until the rounded camera origin moves.
        String key = ox + "," + oy + "," + z + "," + sizes.W + "x" + sizes.H + "," + spaceVersion;
        boolean changed = !key.equals(viewKey);
        if (changed) {
            viewKey = key;
            // The existing canvas is cleared and reused when its size still fits; otherwise a new
            // one is made.
            if (view != null && view.width == vx1 - vx0 && view.height == vy1 - vy0) {
                view.clear();
            } else {
                view = new QuestMapCanvas(vx1 - vx0, vy1 - vy0);
            }
            for (int y = vy0; y < vy1; y++) {
                for (int x = vx0; x < vx1; x++) {
                    if (!inWindow(x, y, z, vp, fade)) {
                        continue;
                    }
                    // A view cell maps to world x - ox and then to canvas x - spaceX0. Only cells
                    // inside the dithered window are copied, and zero-alpha pixels are not
                    // written.
                    int c = space.get(x - ox - spaceX0, y - oy - spaceY0);
                    if (c >>> 24 != 0) {
                        view.argb[(y - vy0) * view.width + (x - vx0)] = c;
                    }
                }
            }
        }
        // changed tells drawLive whether the pixels were rewritten since the last frame.
        art.drawLive(graphics, "space", view, changed, vx0 * z, vy0 * z, z);

        // Non-rope races animate two beads per cord, half a path apart and moving 14 world units
        // per second. Cords of kind "ahead" and empty paths get none. Column 5 of each path point
        // is treated as the distance along the path, and the last point's value is the total
        // length.
        if (!race.rope()) {
            for (int i = 0; i < edgePts.size(); i++) {
                double[][] pts = edgePts.get(i);
                if (edgeKinds.get(i).equals("ahead") || pts.length == 0) {
                    continue;
                }
                double len = pts[pts.length - 1][5];
                // A zero-length path uses a length of 1 so that the modulo below stays finite.
                if (len == 0.0) {
                    len = 1.0;
                }
                for (int k = 0; k < 2; k++) {
                    double s = (t * 14.0 + k * len / 2) % len;
                    for (double[] p : pts) {
                        // The bead is drawn at the first point at or past distance s, and the loop
                        // breaks after it.
                        if (p[5] < s) {
                            continue;
                        }
                        // A small bright core over a wider, fainter halo in the race's thread
                        // colour.
                        bead(graphics, p[0] + ox, p[1] + oy, 1.6, 0xF6F8FB, 0.95, z, vp, fade);
                        bead(graphics, p[0] + ox, p[1] + oy, 3.0, race.threadLight(), 0.35, z, vp, fade);
                        break;
                    }
                }
            }
        }

        // Nodes, badges and labels are clipped to the viewport.
        graphics.enableScissor(jsRound(vp.l()), jsRound(vp.t()), jsRound(vp.r()), jsRound(vp.b()));
        // The finally block releases the scissor even if a draw throws.
        try {
            for (QuestMapLayout.Node n : map.nodes) {
                double sx = (double) (n.x + ox) * z;
                double sy = (double) (n.y + oy) * z;
                // Visibility is 1 while the centre is inside the viewport and falls to 0 once the
                // centre is r + 4 world units outside it, so orbs fade out as they cross the edge.
                n.vis = QuestMapCanvas.clamp01(1.0 + Math.min(Math.min(sx - vp.l(), vp.r() - sx),
                        Math.min(sy - vp.t(), vp.b() - sy)) / ((n.r + 4.0) * z));
                if (n.vis <= 0.02) {
                    continue;
                }
                double share = n.share();
                // The sprite extends 14 units past the orb radius, and the drawing position is
                // offset by that padding.
                int pad = n.r + 14;
                art.draw(graphics, n.orbKey(emblemOwner()), "",
                        () -> QuestMapPaint.orbSprite(n.state, n.r, share, race, emblem(QuestMapPaint.emblemSize(n.r))),
                        (n.x + ox - pad) * z, (n.y + oy - pad) * z, z, n.vis);
                // The selected node shows the selection animation instead of a hover ring.
                if (n == hover && n != selected) {
                    int hp = n.r + 9;
                    art.draw(graphics, "hover/" + n.r, "",
                            () -> QuestMapPaint.ringSprite(n.r + 6, 0xF6F8FB, 0.55, 0.7, hp),
                            (n.x + ox - hp) * z, (n.y + oy - hp) * z, z, n.vis);
                }
            }

            QuestMapLayout.Node s = selected;
            if (s != null && s.vis > 0.02) {
                // Sixteen frames of 0.3 s each make a 4.8 s loop. The frame number is in the key
                // so that each frame's sprite is requested separately.
                int step = ((int) Math.floor(t / 0.3)) % 16;
                int pad = s.r + 16;
                art.draw(graphics, "sel/" + s.r + "/" + step, "",
                        () -> QuestMapPaint.selection(s.r, step),
                        (s.x + ox - pad) * z, (s.y + oy - pad) * z, z, s.vis);
            }

            // The tracked quest's butterfly, perched on its orb.
            QuestMapLayout.Node tr = map.byId(map.tracked);
            // The butterfly is drawn only for rope races, and only when the tracked id matches a
            // visible node.
            if (tr != null && tr.vis > 0.02 && race.rope()) {
                if (perch == null) {
                    // Built once, at a different scale from the drifting butterflies.
                    perch = HellButterfly.makeButterfly(0.24);
                }
                // Alternates between frames 1 and 2 every 0.4 s.
                int beat = ((int) Math.floor(t * 2.5)) % 2 != 0 ? 1 : 2;
                Texels f = perch[2][beat];
                // Positioned up and to the left of the orb's top edge, sitting on it.
                int fx = tr.x + ox - jsRound(tr.r * 0.6) - jsRound(f.cols / 2.0);
                int fy = tr.y + oy - tr.r - 2 - jsRound(f.rows * 0.8);
                art.draw(graphics, "perch/" + beat, "", () -> canvasOf(f),
                        fx * z, fy * z, z, tr.vis);
            }

            // Badges sit at the orb's lower right, offset by 0.7 of the radius on each axis.
            // Locked and hidden nodes get none.
            for (QuestMapLayout.Node n : map.nodes) {
                if (n.vis <= 0.02 || n.state.equals("locked")) {
                    continue;
                }
                int bx = jsRound(n.x + ox + n.r * 0.7);
                int by = jsRound(n.y + oy + n.r * 0.7);
                double br = QuestMapPaint.badgeR(n.r);
                if (n.state.equals("ready")) {
                    // Pulse quantised to twelve steps so its sprites can be cached.
                    double p = Math.round((0.5 + 0.5 * Math.sin(t * 4)) * 12) / 12.0;
                    // p takes one of 13 values, 0, 1/12 … 1. The ring grows by up to 2 units and
                    // fades as p rises.
                    int rp = (int) Math.ceil(br + 8);
                    art.draw(graphics, "breath/" + br + "/" + p, "",
                            () -> QuestMapPaint.ringSprite(br + 3.0 + p * 2.0, 0xFFB83C,
                                    0.6 * (1.0 - p * 0.6), 0.7, rp),
                            (bx - rp) * z, (by - rp) * z, z, n.vis);
                }
                double share = n.share();
                // An odd size keeps the badge centred on (bx, by), with h pixels on either side of
                // the centre pixel.
                int size = (int) Math.ceil(br + 2) * 2 + 1;
                int h = (size - 1) / 2;
                String state = n.state;
                art.draw(graphics, n.badgeKey(race.id(), br), "",
                        () -> QuestMapPaint.badgeSprite(state, share, br),
                        (bx - h) * z, (by - h) * z, z, n.vis);
            }

            // Labels are drawn last so no orb covers them.
            placeLabels(ox, oy, z, vp);
            // drawGround ran before this, so mote fading uses the rectangles from the previous
            // label layout.
            for (Txt l : labels) {
                l.draw(graphics);
            }
        } finally {
            graphics.disableScissor();
        }
    }

    /** A single bead of the flow, dropped by distance from the viewport edge. */
    private void bead(GuiGraphicsExtractor graphics, double cx, double cy, double r, int colour, double a,
                      int z, Viewport vp, int fade) {
        // Fills every world cell whose centre is within r of the bead centre and inside the
        // dithered window, painting each as a z by z block.
        for (int y = (int) Math.floor(cy - r); y <= Math.ceil(cy + r); y++) {
            for (int x = (int) Math.floor(cx - r); x <= Math.ceil(cx + r); x++) {
                if (Math.hypot(x + 0.5 - cx, y + 0.5 - cy) > r || !inWindow(x, y, z, vp, fade)) {
                    continue;
                }
                QuestUiPaint.fill(graphics, x * z, y * z, (x + 1) * z, (y + 1) * z, colour, (float) a);
            }
        }
    }

    /** One placed text draw. */
    private record Txt(String s, int texel, float x, float y, float track, int rgb) {
        /**
         * The colour is forced fully opaque by setting the top alpha byte.
         */
        void draw(GuiGraphicsExtractor graphics) {
            QuestArt.text(graphics, Minecraft.getInstance().font, s, x, y, texel, track, 0xFF000000 | rgb);
        }
    }

    private int measure(String s, int texel, float track) {
        // Width in device pixels of the string at the given texel size and letter spacing.
        return QuestArt.width(font, s, texel, track);
    }

    private List<String> wrap(String s, double width, int texel, float track, int max) {
        // The width is floored to whole pixels, and the result has at most max lines.
        return QuestUiPaint.wrap(s, (int) Math.floor(width), str -> measure(str, texel, track), max);
    }

    /** Lays out the map labels, cached by view, selection and visibility. */
    private void placeLabels(int ox, int oy, int z, Viewport vp) {
        // The cache key combines the rounded camera, zoom, selection, screen size, a one-character
        // visibility flag per node, and spaceVersion. Any change rebuilds every label. Group names
        // go first, then story chapter markers, then node names, because each later label steps
        // around the rectangles of earlier ones.
        StringBuilder vis = new StringBuilder();
        for (QuestMapLayout.Node n : map.nodes) {
            vis.append(n.vis > 0.02 ? '1' : '0');
        }
        String key = jsRound(camX) + "," + jsRound(camY) + "," + z + ","
                + (selected == null ? "" : selected.id) + "," + sizes.W + "x" + sizes.H + ","
                + vis + "," + spaceVersion;
        if (key.equals(labelKey)) {
            return;
        }
        labelKey = key;
        labels.clear();
        textRects.clear();
        // Line heights in device pixels; extent uses the same values divided by z.
        double l3 = 12.0 * sizes.t3;
        double l2 = 12.0 * sizes.t2;

        for (QuestMapLayout.Group g : map.groups) {
            if (g.aura == null) {
                continue;
            }
            // Group names are right-aligned just left of their aura at its vertical centre. A drop
            // of 0 means they never step aside.
            label(g.name, sizes.t2, (g.aura.x0() + ox - 8) * z, (g.aura.cy() + oy) * z - 8 * sizes.t2,
                    QuestMapCanvas.mix(g.tint, 0xEEF1F5, 0.55), "right", 2.0f, 0.0, vp);
        }
        for (QuestMapLayout.Chapter c : map.chapters) {
            if (!c.story() || c.nodes.isEmpty()) {
                continue;
            }
            QuestMapLayout.Node n = c.nodes.get(0);
            if (n.vis <= 0.02) {
                continue;
            }
            double ax = (n.x + ox - 33) * z;
            List<String> lines = markerLines(c, z);
            // The marker block's height: name line plus a gap, subtitle lines, and an optional
            // any-order line. It is placed so that it ends 55 world units above the first node's
            // centre, matching extent.
            double h = l3 + sizes.t3 + lines.size() * l2 + (c.anyOrder ? l3 + 2 * sizes.t3 : 0.0);
            double y = (n.y + oy - 33 - 22) * z - h;
            boolean lit = false;
            // A chapter is drawn lit when any of its quests is not locked.
            for (QuestMapLayout.Node q : c.nodes) {
                if (!q.state.equals("locked")) {
                    lit = true;
                }
            }
            label(c.name, sizes.t3, ax, y, lit ? 0xB7BEC9 : 0x8B93A0, "left", 2.0f, 0.0, vp);
            y += l3 + sizes.t3;
            for (String l : lines) {
                label(l, sizes.t2, ax, y, lit ? 0xEEF1F5 : 0x8B93A0, "left", 2.0f, 0.0, vp);
                y += l2;
            }
            if (c.anyOrder) {
                label(QuestUiText.screen("map.any_order"), sizes.t3, ax, y + 2 * sizes.t3,
                        QuestMapCanvas.mix(map.race.storyAura(), 0xEEF1F5, 0.35), "left", 2.0f, 0.0, vp);
            }
        }

        for (QuestMapLayout.Node n : map.nodes) {
            if (n.hideName || n.state.equals("locked") || n.vis <= 0.02) {
                continue;
            }
            List<String> strs = new ArrayList<>();
            List<Integer> cols = new ArrayList<>();
            strs.add(n.shortName());
            cols.add(n == selected ? 0xEEF1F5 : 0xB7BEC9);
            if (n.branch != null) {
                strs.add(n.branch);
                cols.add(0x788096);
            }
            double x = (n.x + ox) * z;
            // Names above a node end nameDrop above its centre; names below start nameDrop below
            // it. The 2 * t3 shift lines up the glyphs' visible band.
            double y = n.side.equals("above")
                    ? (n.y + oy - nameDrop(n)) * z - strs.size() * l3 - 2 * sizes.t3
                    : (n.y + oy + nameDrop(n)) * z - 2 * sizes.t3;
            double dy = 0.0;
            for (int i = 0; i < strs.size(); i++) {
                // Only the first line of a name placed below its node may step down, by one line,
                // to clear a crowded neighbour.
                Double at = label(strs.get(i), sizes.t3, x, y + dy + i * l3, cols.get(i), "center", 2.0f,
                        i == 0 && !n.side.equals("above") ? l3 : 0.0, vp);
                // dy records how far the name moved, so the branch line keeps its spacing under
                // it. An off-screen name leaves dy at 0.
                if (i == 0 && at != null) {
                    dy = at - y;
                }
            }
        }
    }

    /** Places one label, stepping down past crowded neighbours. Returns its final y, or null
     *  when it lies outside the viewport. */
    private @Nullable Double label(String s, int texel, double x, double y, int colour, String align,
                                   float track, double drop, Viewport vp) {
        // Steps down by drop at most twice while the text band (3 to 12 texels below y) overlaps
        // an earlier label. The viewport test uses the full 16-texel height. The stored draw
        // position is rounded, while the stored rectangle is not.
        double w = measure(s, texel, track);
        double left = align.equals("center") ? x - w / 2.0
                : align.equals("right") ? x - w : x;
        double h = 16.0 * texel;
        int k = 0;
        while (drop != 0.0 && k < 2 && hits(left, y + 3 * texel, left + w, y + 12 * texel)) {
            y += drop;
            k++;
        }
        if (left + w < vp.l() || left > vp.r() || y + h < vp.t() || y > vp.b()) {
            return null;
        }
        labels.add(new Txt(s, texel, jsRound(left), jsRound(y), track, colour));
        textRects.add(new float[] {(float) left, (float) (y + 3 * texel), (float) (left + w), (float) (y + 12 * texel)});
        return y;
    }

    private boolean hits(double l, double t, double r, double b) {
        // Rectangles count as overlapping with extra space of 10 t3 horizontally and 2 t3
        // vertically, so labels keep clear of each other.
        for (float[] q : textRects) {
            if (l < q[2] + 10 * sizes.t3 && r > q[0] - 10 * sizes.t3
                    && t < q[3] + 2 * sizes.t3 && b > q[1] - 2 * sizes.t3) {
                return true;
            }
        }
        return false;
    }

    // ---------------- chrome ----------------

    private record Row(QuestMapLayout.Task t, int i, int rx, int y, int h, List<String> lines, String count,
                       int textX, int cy) {
    }

    /**
     * ui is painted on the t1 texel grid and dir on the finer d grid. seg is the current task's
     * rail segment (x, y0, y1, colour) and rewards is the rewards panel (x, y, width, height),
     * both in d units. Either is null when there is nothing to animate.
     */
    private record Chrome(QuestMapCanvas ui, QuestMapCanvas dir, List<Txt> texts, List<Row> rows,
                          int @Nullable [] seg, int @Nullable [] rewards) {
    }

    /**
     * kind selects the icon and colour; text is the already translated line.
     */
    private record Reward(String kind, String text) {
    }

    private List<Reward> rewards(QuestMapLayout.Node n) {
        // Parses colon-separated reward strings. "souls" needs 2 parts, "loyalty" needs 3 with a
        // non-zero integer change, and "item" needs 4. Other shapes are skipped. A positive
        // loyalty change gets a "+" prefix, so a change of 5 reads "+5", while -5 keeps its own
        // sign.
        List<Reward> out = new ArrayList<>();
        if (n.quest != null) {
            for (String raw : n.quest.rewards()) {
                String[] p = raw.split(":");
                if (p[0].equals("souls") && p.length == 2) {
                    out.add(new Reward("souls", QuestUiText.screen("map.souls", p[1])));
                } else if (p[0].equals("loyalty") && p.length == 3) {
                    int change;
                    try {
                        change = Integer.parseInt(p[2]);
                    } catch (NumberFormatException e) {
                        // An unparsable change counts as 0 and is skipped by the check below.
                        change = 0;
                    }
                    if (change == 0) {
                        continue;
                    }
                    String faction = QuestUiText.screen("faction." + p[1].toLowerCase(Locale.ROOT));
                    out.add(new Reward("loyalty", QuestUiText.screen("map.standing", faction,
                            (change > 0 ? "+" : "") + change)));
                } else if (p[0].equals("item") && p.length == 4) {
                    QuestUiText.Reward r = QuestUiText.reward(raw);
                    out.add(new Reward("item", QuestUiText.screen("map.item", p[3], r.name())));
                }
            }
        }
        // Arc extras for this quest are appended after the synced rewards. Souls extras are
        // dropped when the synced rewards already list souls, so souls are not shown twice.
        if (map.arc != null) {
            boolean synced = out.stream().anyMatch(r -> r.kind().equals("souls"));
            for (QuestMapData.Extra e : map.arc.rewards().getOrDefault(n.id, List.of())) {
                if (synced && "souls".equals(e.kind())) {
                    continue;
                }
                out.add(new Reward(e.kind(), QuestUiText.tr(e.key())));
            }
        }
        return out;
    }

    private String[] chapterHead(QuestMapLayout.@Nullable Chapter c) {
        // No chapter yields two empty strings, which paintChrome skips.
        if (c == null) {
            return new String[] {"", ""};
        }
        return new String[] {c.head, c.known ? c.sub : "?"};
    }

    /** Camera-independent overlays (header, directive panel, tasks, rewards), painted to
     *  offscreen canvases and cached. */
    private Chrome paintChrome() {
        // Paints the camera-independent overlay and returns it with parked text draws and hit
        // rows. The order is: top shade, header with icon, chapter head and rule, directive
        // heading with flourish, the panel shade and legend, then the selection-dependent part. It
        // returns early for no selection or a locked quest. Otherwise it adds the tracked tag,
        // wrapped title, task rows with rail and badges, and the rewards panel. y counts t1 texels
        // down the panel.
        Sizes sz = sizes;
        int t1 = sz.t1;
        int d = sz.d;
        QuestMapCanvas ux = new QuestMapCanvas(sz.cols, sz.rows);
        QuestMapCanvas dg = new QuestMapCanvas((sz.W + d - 1) / d, (sz.H + d - 1) / d);
        List<Txt> texts = new ArrayList<>();
        List<Row> rows = new ArrayList<>();
        int[] seg = null;
        int[] rewardsRect = null;

        // A 40-texel shade across the top that fades out downward.
        ux.draw(QuestMapCanvas.ditherField(sz.cols, 40, 0x06070A, 0xD7, 6,
                (x, y) -> QuestMapCanvas.clamp01(1.0 - y / 40.0)), 0, 0, 1.0);

        QuestMapLayout.Node s = selected;
        int hx = toTexel(sz.W * 0.030);
        int hy = toTexel(sz.H * 0.055);
        QuestMapPaint.questsIcon(ux, hx, hy - 8, 0xF6F8FB);
        String[] head = chapterHead(s == null ? null : map.chapterOf(s));
        // The chapter head and its subtitle share the header line; the subtitle drops to the
        // smaller size and is cut to one line when it would not fit before the rule.
        double end = toPixels(hx + 22);
        // end is the pixel x where the next header text may start.
        if (!head[0].isEmpty()) {
            end += text(texts, head[0], sz.t1, end, toPixels(hy) - 8 * sz.t1, 1.0f, 0xEEF1F5, "left");
        }
        if (!head[1].isEmpty()) {
            double room = sz.W * 0.430 - end - toPixels(8);
            // The subtitle drops to the t1 size when the t2 version overflows the room and t1 is
            // smaller.
            int size = measure(head[1], sz.t2, 2.0f) > room && sz.t1 < sz.t2 ? sz.t1 : sz.t2;
            List<String> name = wrap(head[1], room, size, 2.0f, 1);
            if (!name.isEmpty()) {
                end += toPixels(5) + text(texts, name.get(0), size, end + toPixels(5),
                        toPixels(hy) - 8 * size, 2.0f, 0xEEF1F5, "left");
            }
        }
        // The rule starts 3 texels past the header text and is drawn only when more than 24 texels
        // remain before its end.
        int ruleStart = (int) Math.ceil(end / t1) + 3;
        int ruleEnd = toTexel(sz.W * 0.440);
        if (ruleEnd - ruleStart > 24) {
            QuestMapPaint.flourish(ux, ruleStart, ruleEnd, hy, 0xF6F8FB, false);
        }

        // L and R2 are the panel's left and right edges in t1 texels, at 60 % and 97.2 % of the
        // width.
        int L = toTexel(sz.W * 0.60);
        int R2 = toTexel(sz.W * 0.972);
        String directive = QuestUiText.screen("map.directive");
        int dw = measure(directive, sz.t2, 2.0f);
        text(texts, directive, sz.t2, toPixels(R2), toPixels(hy) - 8 * sz.t2, 2.0f, 0xEEF1F5, "right");
        // The directive flourish stops 6 texels short of the right-aligned directive text.
        QuestMapPaint.flourish(ux, L - 30, R2 - (int) Math.ceil(dw / (double) t1) - 6, hy, 0xF6F8FB, true);

        int top = hy + 8;
        int shadeH = toTexel(sz.H * 0.78);
        // The panel shade fades in over 18 texels from its left edge and out over its last 50
        // rows, and starts at 0.4 strength at its top.
        ux.draw(QuestMapCanvas.ditherField(R2 - L + 30, shadeH, 0x06070A, 0xC8, 6,
                (x, y) -> QuestMapCanvas.clamp01(x / 18.0) * QuestMapCanvas.clamp01((shadeH - y) / 50.0)
                        * QuestMapCanvas.clamp01(y / 14.0 + 0.4)), L - 20, top - 6, 1.0);

        drawKey(ux, texts);

        int y = top + 4;
        // Row height in t1 texels for t2 text; with t2 = 6 and t1 = 4 it is 24.
        int lineT = (int) Math.ceil(16.0 * sz.t2 / t1);
        if (s == null) {
            return new Chrome(ux, dg, texts, rows, null, null);
        }

        // A locked quest shows only "not received" and when it opens. If the chapter just before
        // it is a story chapter with any quest not done, the line names that chapter (its
        // subtitle, or its name when the subtitle is empty); otherwise it says the quest opens
        // later.
        if (s.state.equals("locked")) {
            text(texts, QuestUiText.screen("map.not_received"), sz.t2, toPixels(L), toPixels(y), 2.0f, 0x8B93A0, "left");
            y += lineT + 4;
            QuestMapLayout.Chapter c = map.chapterOf(s);
            int ci = map.chapters.indexOf(c);
            // A quest outside every chapter gives an index of -1, so there is no previous chapter.
            QuestMapLayout.Chapter before = ci > 0 ? map.chapters.get(ci - 1) : null;
            boolean open = false;
            if (before != null && before.story()) {
                for (QuestMapLayout.Node n : before.nodes) {
                    if (!n.state.equals("done")) {
                        open = true;
                    }
                }
            }
            String line = open
                    ? QuestUiText.screen("map.opens_after", before.sub.isEmpty() ? before.name : before.sub)
                    : QuestUiText.screen("map.opens_later");
            text(texts, line, sz.t3, toPixels(L), toPixels(y), 2.0f, 0xB7BEC9, "left");
            return new Chrome(ux, dg, texts, rows, null, null);
        }

        if (s.id.equals(map.tracked)) {
            text(texts, QuestUiText.screen("state.tracked"), sz.t2, toPixels(L), toPixels(y), 2.0f, 0x5C9CFF, "left");
            y += lineT + 2;
        }
        for (String l : wrap(s.title, toPixels(R2 - L), sz.t2, 2.0f, 2)) {
            text(texts, l, sz.t2, toPixels(L), toPixels(y), 2.0f, 0xEEF1F5, "left");
            y += lineT + 1;
        }
        y += 8;

        int mx = L + 2;
        int textX = mx + 11;
        // Each task row shows "progress / count" except for TURN_IN tasks and counts of 1 or less.
        // A row is lines * (lineT + 1) + 5 texels tall, and cy is its vertical centre where the
        // badge sits.
        for (int i = 0; i < s.tasks.size(); i++) {
            QuestMapLayout.Task tk = s.tasks.get(i);
            String count = tk.type().equals("TURN_IN") || tk.count() <= 1 ? "" : tk.progress() + " / " + tk.count();
            // The text width shrinks by the count's width plus 4 texels when a count is shown.
            List<String> lines = wrap(tk.text(),
                    toPixels(R2 - textX - 2) - (count.isEmpty() ? 0 : measure(count, sz.t2, 1.0f) + toPixels(4)),
                    sz.t2, 1.0f, 2);
            int h = lines.size() * (lineT + 1) + 5;
            rows.add(new Row(tk, i, mx - 6, y, h, lines, count, textX,
                    y - 2 + jsRound((lines.size() * (lineT + 1) + 3) / 2.0)));
            y += h + 5;
        }
        int mxD = toDevice(mx);
        // Rail segments run on the device grid, 12 units clear of each badge. The first segment
        // starts 20 units above the first badge and fades in over 8 rows. A segment 10 or more
        // units long gets a chevron. The current task's segment is saved for the travelling arrow.
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            Row prev = i > 0 ? rows.get(i - 1) : null;
            int y0 = prev != null ? toDevice(prev.cy()) + 12 : toDevice(r.cy()) - 20;
            int y1 = toDevice(r.cy()) - 12;
            int col = r.t().done() ? QuestMapCanvas.darken(0x5CCE80, 0.2)
                    : r.t().current() ? 0x5C9CFF : 0x464C5C;
            for (int yy = y0; yy <= y1; yy++) {
                dg.dot(mxD, yy, col, prev != null ? 1.0
                        : QuestMapCanvas.level(QuestMapCanvas.clamp01((yy - y0) / 8.0), 4, mxD, yy));
            }
            if (y1 - y0 >= 10) {
                QuestMapPaint.chevron(dg, mxD, jsRound((y0 + y1) / 2.0), col, 0.85);
            }
            if (r.t().current()) {
                seg = new int[] {mxD, y0, y1 - 2, s.state.equals("ready") ? 0xFFB83C : 0x5C9CFF};
            }
        }
        for (Row r : rows) {
            // The row under the task cursor is filled bright when the task list has focus, and
            // shaded darker than the other rows otherwise. Both fills fade over 6 texels past R2.
            boolean on = tasksFocus && r.i() == task;
            boolean marked = r.i() == task;
            for (int yy = 0; yy < r.h(); yy++) {
                for (int x = r.textX() - 3; x < R2 + 6; x++) {
                    if (on) {
                        ux.dot(x, r.y() - 2 + yy, yy == 0 ? 0xF6F8FB : 0xE4E9F0,
                                x > R2 ? QuestMapCanvas.level(1.0 - (x - R2) / 6.0, 4, x, yy) : 1.0);
                    } else {
                        ux.dot(x, r.y() - 2 + yy, 0x06070A, QuestMapCanvas.level(
                                (marked ? 0.62 : 0.45) * (x > R2 ? 1.0 - (x - R2) / 6.0 : 1.0), 4, x, yy));
                    }
                }
            }
            // Badge kinds: done, ready or active for the current task depending on quest state,
            // and later for the rest.
            String kind = r.t().done() ? "done"
                    : r.t().current() ? (s.state.equals("ready") ? "ready" : "active") : "later";
            // The badge fill is progress / count, or 0 when the count is 0.
            QuestMapPaint.badge(dg, kind, r.t().count() > 0 ? (double) r.t().progress() / r.t().count() : 0.0,
                    mxD, toDevice(r.cy()), 9.0);
            // Ink is dark on the focused bright row so that it reads against the fill.
            int ink = on ? 0x0A0C11 : r.t().done() ? 0x8B93A0 : r.t().current() ? 0xF5D547 : 0xB7BEC9;
            for (int k = 0; k < r.lines().size(); k++) {
                text(texts, r.lines().get(k), sz.t2, toPixels(r.textX()),
                        toPixels(r.y() + k * (lineT + 1)), 1.0f, ink, "left");
            }
            if (!r.count().isEmpty()) {
                text(texts, r.count(), sz.t2, toPixels(R2), toPixels(r.y()), 1.0f,
                        on ? 0x0A0C11 : r.t().done() ? 0x8B93A0 : r.t().current() ? 0xF5D547 : 0xB7BEC9, "right");
            }
        }

        List<Reward> rewards = rewards(s);
        if (!rewards.isEmpty()) {
            // The rewards panel starts 14 texels below the last task row.
            y += 14;
            // Panel bounds, also kept for the live shine drawn over it.
            int top0 = y;
            int x0 = L - 4;
            int w0 = R2 - L + 10;
            // Minimum row height in texels, 29 device units converted; each reward row is the
            // taller of this and its text.
            int plateT = (int) Math.ceil(29.0 * d / (double) t1);
            List<List<String>> laid = new ArrayList<>();
            for (Reward r : rewards) {
                laid.add(wrap(r.text(), toPixels(R2 - L - 32), sz.t2, 1.0f, 2));
            }
            int headT = (int) Math.ceil(16.0 * sz.t2 / (double) t1) - 4;
            int bodyH = 0;
            for (List<String> l : laid) {
                bodyH += Math.max(l.size() * (lineT + 1), plateT);
            }
            int h0 = headT + bodyH + 6;
            // The width and height are differences of rounded corners, so the frame and the stored
            // rectangle cover the same device pixels.
            rewardsRect = new int[] {toDevice(x0), toDevice(top0), toDevice(x0 + w0) - toDevice(x0),
                    toDevice(top0 + h0) - toDevice(top0)};
            String title = QuestUiText.screen("map.rewards");
            QuestMapPaint.rewardsFrame(dg, toDevice(x0), toDevice(top0), toDevice(x0 + w0) - toDevice(x0),
                    toDevice(top0 + h0) - toDevice(top0),
                    measure(title, sz.t2, 2.0f) / (double) d);
            text(texts, title, sz.t2, toPixels(x0) + toPixels(w0) / 2.0, toPixels(top0) - 8 * sz.t2 + d,
                    2.0f, GOLD_TITLE, "center");
            y += headT;
            for (int i = 0; i < rewards.size(); i++) {
                Reward r = rewards.get(i);
                List<String> lines = laid.get(i);
                int rt = Math.max(lines.size() * (lineT + 1), plateT);
                int cxD = toDevice(L + 9);
                // The icon's centre on the device grid, halfway down its row.
                int cyD = jsRound(toDevice(y) + (rt * (double) t1 / d) / 2.0);
                int rc = QuestMapPaint.rewardColour(r.kind());
                dg.disc(cxD + 0.5, cyD + 0.5, 12.5, 0x06070A, 0.85);
                dg.ring(cxD + 0.5, cyD + 0.5, 12.5, QuestMapCanvas.darken(rc, 0.2), 0.95, null, 0.6);
                dg.ring(cxD + 0.5, cyD + 0.5, 11.5, QuestMapCanvas.darken(rc, 0.55), 0.8, null, 0.5);
                QuestMapPaint.rewardIcon(dg, r.kind(), cxD - 7, cyD - 7);
                // Text is centred vertically within the row's height.
                int textY = y + jsRound((rt - lines.size() * (lineT + 1)) / 2.0);
                for (int k = 0; k < lines.size(); k++) {
                    text(texts, lines.get(k), sz.t2, toPixels(L + 24),
                            toPixels(textY + k * (lineT + 1)) + t1, 1.0f,
                            r.kind().equals("souls") ? QuestMapPaint.rewardColour("souls") : 0xEEF1F5, "left");
                }
                y += rt;
            }
        }
        return new Chrome(ux, dg, texts, rows, seg, rewardsRect);
    }

    private void drawKey(QuestMapCanvas ux, List<Txt> texts) {
        // Lays the legend out left to right: a small badge, then its label, then 10 texels of
        // space. Each step advances by the label's measured width in texels.
        int x = jsRound(sizes.W * 0.030 / sizes.t1);
        int y = jsRound(sizes.H * 0.855 / sizes.t1);
        for (String id : new String[] {"done", "active", "ready"}) {
            QuestMapPaint.badge(ux, id, 0.5, x + 3, y + 3, 5.0);
            int w = text(texts, QuestUiText.screen("map.key." + id), sizes.t3,
                    toPixels(x + 10), toPixels(y + 3) - 7 * sizes.t3, 2.0f, 0xB7BEC9, "left");
            x += 10 + (int) Math.ceil(w / (double) sizes.t1) + 10;
        }
    }

    private int toTexel(double v) {
        // Device pixels to t1 texels, rounded.
        return jsRound(v / sizes.t1);
    }

    private int toPixels(int t) {
        // t1 texels to device pixels.
        return t * sizes.t1;
    }

    private int toDevice(int v) {
        // t1 texels to d units; with t1 = 4 and d = 2, 10 texels become 20.
        return jsRound(v * (double) sizes.t1 / sizes.d);
    }

    /** Appends one draw to the parked list and returns its pixel width. */
    private int text(List<Txt> out, String s, int texel, double x, double y,
                     float track, int colour, String align) {
        // The alignment is applied to the measured width before rounding the draw position.
        int w = measure(s, texel, track);
        double left = align.equals("right") ? x - w : align.equals("center") ? x - w / 2.0 : x;
        out.add(new Txt(s, texel, jsRound(left), jsRound(y), track, colour));
        return w;
    }

    private void drawChrome(GuiGraphicsExtractor graphics, double t) {
        // The side panel depends only on size, selection, focus, task index, tracking and layout
        // version. Camera moves and hover do not repaint it.
        String key = sizes.W + "x" + sizes.H + "|" + (selected == null ? "" : selected.id)
                + "|" + tasksFocus + "|" + task + "|" + map.tracked + "|" + spaceVersion;
        if (!key.equals(chromeKey) || chromeState == null) {
            chromeKey = key;
            chromeState = paintChrome();
        }
        Chrome c = chromeState;
        // The ui canvas is scaled by t1 and the directive canvas by d, so each texel covers that
        // many device pixels.
        art.draw(graphics, "chrome", key, c::ui, 0.0f, 0.0f, sizes.t1, 1.0f);
        art.draw(graphics, "directive", key, c::dir, 0.0f, 0.0f, sizes.d, 1.0f);
        // Both animations are redrawn every frame, above the cached canvases and below the text.
        drawRewardsShine(graphics, c, t);
        drawProgressArrow(graphics, c, t);
        for (Txt l : c.texts()) {
            l.draw(graphics);
        }
    }

    private void dotD(GuiGraphicsExtractor graphics, int x, int y, int rgb, double a) {
        // Non-positive alpha draws nothing, and alpha above 1 is capped.
        if (a <= 0.0) {
            return;
        }
        int d = sizes.d;
        QuestUiPaint.fill(graphics, x * d, y * d, (x + 1) * d, (y + 1) * d, rgb, (float) Math.min(1.0, a));
    }

    /** Travelling arrow down the current task's rail segment. */
    private void drawProgressArrow(GuiGraphicsExtractor graphics, Chrome c, double t) {
        // Without a current task segment there is no arrow.
        int[] seg = c.seg();
        if (seg == null) {
            return;
        }
        // The arrow travels from y0 to y1 every 1/0.7 ≈ 1.43 s, fading in and out over the first
        // and last fifth of its run.
        double k = (t * 0.7) % 1.0;
        double y = seg[1] + (seg[2] - seg[1]) * k;
        double a = QuestMapCanvas.clamp01(k * 5) * QuestMapCanvas.clamp01((1 - k) * 5);
        int cy = jsRound(y);
        chevronD(graphics, seg[0], cy, QuestMapCanvas.lighten(seg[3], 0.35), a);
        chevronD(graphics, seg[0], cy - 1, seg[3], a * 0.5);
    }

    /** Device-resolution twin of {@link QuestMapPaint#chevron}. */
    private void chevronD(GuiGraphicsExtractor graphics, int cx, int cy, int col, double a) {
        // Paints the 7 by 5 chevron pattern centred on (cx, cy), one d cell per set bit.
        for (int ry = 0; ry < 5; ry++) {
            for (int rx = 0; rx < 7; rx++) {
                if (QuestMapPaint.chevronAt(rx, ry)) {
                    dotD(graphics, cx - 3 + rx, cy - 2 + ry, col, a);
                }
            }
        }
    }

    /** Live light over the rewards panel: a periodic diagonal sweep plus a twinkling spark,
     *  painted at device resolution. */
    private void drawRewardsShine(GuiGraphicsExtractor graphics, Chrome c, double t) {
        int[] r = c.rewards();
        // No rewards panel, no shine.
        if (r == null) {
            return;
        }
        int rx = r[0];
        int ry = r[1];
        int rw = r[2];
        int rh = r[3];

        // A glint crossing the panel once per period.
        double period = 4.2;
        // The glint crosses during the first 1.6 s of each 4.2 s period, with k running 0 to 1.
        double k = (t % period) / 1.6;
        if (k < 1.0) {
            // The span adds the lean and 20 units either side, so the glint enters and leaves
            // beyond the panel's edges.
            double span = rw + rh * 0.7 + 40;
            double pos = rx - 20 + span * k;
            double w = 10.0;
            for (int y = ry + 3; y < ry + rh - 3; y++) {
                double cc = pos - (y - ry) * 0.7; // leans left as it falls
                for (int x = Math.max(rx + 3, (int) Math.floor(cc - w));
                        x < Math.min(rx + rw - 3, Math.ceil(cc + w)); x++) {
                    // Brightness falls off quadratically from the glint's centre line, to at most
                    // 0.16 before dither levelling.
                    double a = 1.0 - Math.abs(x - cc) / w;
                    dotD(graphics, x, y, 0xF6F8FB, QuestMapCanvas.level(a * a * 0.16, 4, x, y));
                }
            }
        }
        // A single spark that grows and fades.
        int slot = (int) Math.floor(t / 1.1);
        // A new spark starts every 1.1 s and shows for the first 0.7 s, with its slot hashing its
        // position.
        double ph = (t % 1.1) / 0.7;
        if (ph < 1.0) {
            double h1 = QuestMapCanvas.threshold(slot * 7 + 3, slot * 13 + 5);
            double h2 = QuestMapCanvas.threshold(slot * 11 + 1, slot * 3 + 9);
            // Most sparks sit on the panel's rim, the rest inside it.
            boolean rim = QuestMapCanvas.threshold(slot, 17) < 0.6;
            // Rim sparks walk the perimeter clockwise from the top-left: top, right, bottom, left.
            // With rw = 100, rh = 40 and along = 150, the spark lands on the bottom edge at sx =
            // rx + 90, sy = ry + 39.
            double sx;
            double sy;
            if (rim) {
                double along = h1 * 2 * (rw + rh);
                if (along < rw) {
                    sx = rx + along;
                    sy = ry;
                } else if (along < rw + rh) {
                    sx = rx + rw - 1;
                    sy = ry + along - rw;
                } else if (along < 2 * rw + rh) {
                    sx = rx + 2 * rw + rh - along;
                    sy = ry + rh - 1;
                } else {
                    sx = rx;
                    sy = ry + 2 * (rw + rh) - along;
                }
            } else {
                sx = rx + 30 + h1 * (rw - 40);
                sy = ry + 8 + h2 * (rh - 16);
            }
            int px = jsRound(sx);
            int py = jsRound(sy);
            // grow rises and falls once over the phase. Arms reach 1 to 4 cells and weaken
            // outward, and diagonal dots appear at arm length 3 and above.
            double grow = Math.sin(ph * Math.PI);
            int arm = jsRound(1.0 + grow * 3.0);
            int col = 0xFFECBE;
            dotD(graphics, px, py, 0xF6F8FB, grow);
            for (int i = 1; i <= arm; i++) {
                double a = grow * (1.0 - (i - 1) / (double) (arm + 1));
                dotD(graphics, px + i, py, col, a);
                dotD(graphics, px - i, py, col, a);
                dotD(graphics, px, py + i, col, a);
                dotD(graphics, px, py - i, col, a);
            }
            if (arm >= 3) {
                for (int[] o : new int[][] {{1, 1}, {-1, 1}, {1, -1}, {-1, -1}}) {
                    dotD(graphics, px + o[0], py + o[1], col, grow * 0.5);
                }
            }
        }
    }

    private void drawFooter(GuiGraphicsExtractor graphics) {
        // The W/S and Tab hints change wording with tasksFocus, matching what those keys do in
        // keyPressed.
        String p = "screen.bleachcraft.quests.map.hint.";
        List<QuestArt.Hint> hints = new ArrayList<>(List.of(
                new QuestArt.Hint(List.of("key.bleachcraft.menu.drag"), p + "pan"),
                new QuestArt.Hint(List.of("key.bleachcraft.menu.wheel"), p + "zoom"),
                new QuestArt.Hint(List.of("key.bleachcraft.menu.w", "key.bleachcraft.menu.s"),
                        p + (tasksFocus ? "task" : "quest")),
                new QuestArt.Hint(List.of("key.bleachcraft.menu.tab"), p + (tasksFocus ? "quests" : "tasks")),
                new QuestArt.Hint(List.of("key.bleachcraft.menu.enter"), p + "track")));
        // The orders hint names the screen the O key actually opens for this player.
        if (DecreeOrdersClient.localIsArrancar()) {
            // Arrancar is checked first, as openOrders does. A race with no device gets no O hint.
            hints.add(new QuestArt.Hint(List.of("key.bleachcraft.menu.o"), p + "decrees"));
        } else if (!map.race.device().isEmpty()) {
            hints.add(new QuestArt.Hint(List.of("key.bleachcraft.menu.o"),
                    p + (quincyPlayer() ? "daten" : "denreishinki")));
        }
        hints.add(new QuestArt.Hint(List.of("key.bleachcraft.menu.esc"), p + "back"));
        chrome.footer(graphics, font, "", hints, 1.0f);
    }

    // ---------------- input ----------------

    private void playSelect() {
        // Plays the select sound at pitch 1.0 and SELECT_VOLUME.
        minecraft.getSoundManager()
                .play(SimpleSoundInstance.forUI(BleachSounds.UI_QUEST_MAP_SELECT.get(), 1.0f, SELECT_VOLUME));
    }

    private void select(QuestMapLayout.@Nullable Node n, boolean sound) {
        // A null node is ignored, so a step with no candidate leaves the selection unchanged.
        if (n == null) {
            return;
        }
        if (sound && n != selected) {
            playSelect();
        }
        selected = n;
        // Resets the task cursor to the quest's current task. The camera target is set only when
        // sizes exist; before the first frame, the resize path frames the camera instead.
        task = n.currentTask();
        if (sizes != null) {
            double[] c = frameCam(n);
            camTX = c[0];
            camTY = c[1];
        }
        labelKey = "";
    }

    /** Selects the nearest quest in the pressed direction, penalising sideways offset. */
    private void step(int ddx, int ddy) {
        // Among nodes strictly ahead in the pressed direction, picks the one with the lowest
        // forward distance plus twice its sideways offset. Pressing right from (0,0), a node at
        // (10,8) scores 10 + 16 = 26 and beats one at (30,0), which scores 30.
        QuestMapLayout.Node s = selected;
        if (s == null) {
            return;
        }
        QuestMapLayout.Node best = null;
        double bestD = Double.POSITIVE_INFINITY;
        for (QuestMapLayout.Node n : map.nodes) {
            if (n == s) {
                continue;
            }
            double vx = n.x - s.x;
            double vy = n.y - s.y;
            double along = vx * ddx + vy * ddy;
            if (along <= 0.0) {
                continue;
            }
            // The cross term is the perpendicular offset, because the direction has length 1.
            double d = along + Math.abs(vx * ddy - vy * ddx) * 2.0;
            if (d < bestD) {
                bestD = d;
                best = n;
            }
        }
        select(best, true);
    }

    /**
     * Keeps the world point under (sx, sy) fixed across the zoom change by shifting the camera by
     * how far that point moved. The target is set to the camera so easing does not undo the shift.
     * It does nothing before the first frame.
     */
    private void zoomBy(int d, double sx, double sy) {
        if (sizes == null) {
            return;
        }
        double[] before = toWorld(sx, sy);
        zoom = Math.max(0, Math.min(ZOOMS.length - 1, zoom + d));
        double[] after = toWorld(sx, sy);
        camX += before[0] - after[0];
        camY += before[1] - after[1];
        camTX = camX;
        camTY = camY;
        labelKey = "";
    }

    public void toggleTrack() {
        QuestMapLayout.Node s = selected;
        // Locked and finished quests cannot be tracked. Sending an empty id untracks the quest
        // that is currently tracked.
        if (s == null || s.state.equals("locked") || s.state.equals("done")) {
            return;
        }
        ClientPacketDistributor.sendToServer(new QuestTrackPayload(map.tracked.equals(s.id) ? "" : s.id));
    }

    /** Opens the orders screen for this player: decrees for an Arrancar, otherwise the
     *  race's device, and nothing when the race has none. */
    private void openOrders() {
        // Arrancar players get the decree screen whatever the race layout says. Otherwise a race
        // with no device opens nothing, Quincy players also notify the server before their screen
        // opens, and everyone else gets the Denreishinki screen.
        if (DecreeOrdersClient.localIsArrancar()) {
            minecraft.gui.setScreen(null);
            DecreeScreen.open();
            return;
        }
        if (map != null && map.race.device().isEmpty()) {
            return;
        }
        minecraft.gui.setScreen(null);
        if (quincyPlayer()) {
            ClientPacketDistributor.sendToServer(new DatenInputPayload(DatenInputPayload.Action.OPEN));
            DatenOrdersScreen.open();
        } else {
            DenreishinkiOrdersScreen.open();
        }
    }

    @Override
    public void onClose() {
        // Returning to the inventory menu closes to the game rather than reopening it; any other
        // parent is shown again.
        minecraft.gui.setScreen(parent instanceof BleachInventoryMenu ? null : parent);
    }

    @Override
    public void removed() {
        // Releases the art resources held by both painters before the base cleanup.
        art.close();
        chrome.close();
        super.removed();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        QuestMapLayout.Node s = selected;
        // Handled keys return true; anything else goes to the base screen.
        switch (key) {
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> {
                if (tasksFocus && s != null) {
                    if (task > 0) {
                        playSelect();
                    }
                    // Stops at the first task. The sound plays only when the cursor actually
                    // moves.
                    task = Math.max(0, task - 1);
                } else {
                    step(0, -1);
                }
            }
            case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> {
                if (tasksFocus && s != null) {
                    if (task < s.tasks.size() - 1) {
                        playSelect();
                    }
                    // Stops at the last task; with no tasks the index stays at 0.
                    task = Math.max(0, Math.min(s.tasks.size() - 1, task + 1));
                } else {
                    step(0, 1);
                }
            }
            case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT -> step(-1, 0);
            case GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT -> step(1, 0);
            case GLFW.GLFW_KEY_TAB -> tasksFocus = !tasksFocus;
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> toggleTrack();
            case GLFW.GLFW_KEY_R -> {
                // R re-centres on the tracked quest, or re-frames the current selection when
                // nothing tracked is on the map.
                QuestMapLayout.Node tr = map.byId(map.tracked);
                select(tr != null ? tr : s, false);
            }
            case GLFW.GLFW_KEY_O -> openOrders();
            case GLFW.GLFW_KEY_EQUAL, GLFW.GLFW_KEY_KP_ADD ->
                    zoomBy(1, sizes == null ? 0.0 : sizes.W / 2.0, sizes == null ? 0.0 : sizes.H / 2.0);
            case GLFW.GLFW_KEY_MINUS, GLFW.GLFW_KEY_KP_SUBTRACT ->
                    zoomBy(-1, sizes == null ? 0.0 : sizes.W / 2.0, sizes == null ? 0.0 : sizes.H / 2.0);
            default -> {
                return super.keyPressed(event);
            }
        }
        return true;
    }

    // ---------------- mouse ----------------

    private double scale() {
        // Mouse events arrive in GUI coordinates; multiplying by this gives device pixels.
        return minecraft.getWindow().getGuiScale();
    }

    /**
     * Returns the nearest visible node whose centre is within its radius plus 5 world units of the
     * point, or null.
     */
    private QuestMapLayout.@Nullable Node questAt(double sx, double sy) {
        if (sizes == null) {
            return null;
        }
        double[] w = toWorld(sx, sy);
        QuestMapLayout.Node best = null;
        double bestD = Double.POSITIVE_INFINITY;
        for (QuestMapLayout.Node n : map.nodes) {
            if (n.vis <= 0.02) {
                continue;
            }
            double d = Math.hypot(n.x - w[0], n.y - w[1]);
            if (d <= n.r + 5 && d < bestD) {
                best = n;
                bestD = d;
            }
        }
        return best;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() != 0) {
            return super.mouseClicked(event, doubleClick);
        }
        // A press only records the start point and camera position. Selection happens on release,
        // and panning happens in mouseMoved.
        pressed = true;
        dragX = event.x() * scale();
        dragY = event.y() * scale();
        dragCX = camX;
        dragCY = camY;
        dragMoved = 0.0;
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // All drags are consumed while a left press is held.
        return pressed || super.mouseDragged(event, dx, dy);
    }

    @Override
    public void mouseMoved(double x, double y) {
        double sx = x * scale();
        double sy = y * scale();
        if (!pressed) {
            hover = questAt(sx, sy);
            super.mouseMoved(x, y);
            return;
        }
        // dragMoved keeps the furthest distance from the press, so moving back toward the start
        // does not turn a pan into a click.
        dragMoved = Math.max(dragMoved, Math.hypot(sx - dragX, sy - dragY));
        if (dragMoved <= 4.0) {
            return;
        }
        int z = zpx();
        // The camera follows the pointer one world unit per z device pixels, with the target kept
        // equal so easing does not pull it back.
        camX = camTX = dragCX - (sx - dragX) / z;
        camY = camTY = dragCY - (sy - dragY) / z;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() != 0 || !pressed) {
            return super.mouseReleased(event);
        }
        pressed = false;
        if (dragMoved > 4.0 || sizes == null) {
            return true; // a drag, or nothing laid out yet
        }
        double sx = event.x() * scale();
        double sy = event.y() * scale();
        // Texel coordinates, which the task rows are stored in.
        double tx = sx / sizes.t1;
        double ty = sy / sizes.t1;

        Chrome c = chromeState;
        // Clicks on the right side first test the task rows. A row hit focuses the task list and
        // moves the cursor without touching the map selection.
        if (c != null && sx > sizes.W * 0.55) {
            for (Row row : c.rows()) {
                if (tx >= row.rx() - 6 && ty >= row.y() - 2 && ty <= row.y() - 2 + row.h()) {
                    if (row.i() != task || !tasksFocus) {
                        playSelect();
                    }
                    tasksFocus = true;
                    task = row.i();
                    return true;
                }
            }
        }

        QuestMapLayout.Node hit = questAt(sx, sy);
        if (hit == null) {
            return true;
        }
        long now = System.currentTimeMillis();
        // A second click on the selected quest within 400 ms toggles tracking. Every click on a
        // quest resets the double-click timer.
        if (hit == selected && now - lastClick < 400L) {
            toggleTrack();
        }
        lastClick = now;
        tasksFocus = false;
        select(hit, true);
        return true;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Pure horizontal scrolling is passed on to the base screen.
        if (scrollY == 0.0) {
            return super.mouseScrolled(x, y, scrollX, scrollY);
        }
        // Any vertical scroll is one zoom step, anchored on the cursor.
        zoomBy(scrollY > 0 ? 1 : -1, x * scale(), y * scale());
        return true;
    }

    /** Applies a render-check view: selection, zoom, task focus and task index. A zoom of 0
     *  or below keeps the current zoom; a negative task index keeps the current task. */
    public void qaSet(@Nullable String id, int zoomPx, boolean tasks, int taskIndex) {
        // zoomPx counts from 1, so zoomPx = 2 selects index 1, and values above the table clamp to
        // the last entry.
        if (zoomPx > 0) {
            zoom = Math.max(0, Math.min(ZOOMS.length - 1, zoomPx - 1));
        }
        QuestMapLayout.Node n = id == null ? selected : map.byId(id);
        if (n != null) {
            select(n, false);
        }
        tasksFocus = tasks;
        if (taskIndex >= 0) {
            task = taskIndex;
        }
        // With sizes known the camera jumps straight to the framing; otherwise the next frame
        // re-homes it.
        if (sizes != null && selected != null) {
            double[] c = frameCam(selected);
            camX = camTX = c[0];
            camY = camTY = c[1];
        } else {
            // The next frame re-homes the camera once sizes are known.
            sizes = null;
        }
        labelKey = "";
    }

    /** Screen position and visibility of a node, or null when there is no sizing to measure
     *  against yet. */
    public double @Nullable [] qaScreenOf(String id) {
        // Returns the device-pixel centre of the node's cell and its current visibility.
        QuestMapLayout.Node n = map.byId(id);
        if (n == null || sizes == null) {
            return null;
        }
        int z = zpx();
        return new double[] {(n.x + originX(z)) * z + z / 2.0, (n.y + originY(z)) * z + z / 2.0, n.vis};
    }

    /** Moves the camera by a world-space delta. */
    public void qaPan(double dx, double dy) {
        // Pans the camera and its target together, so no easing follows.
        camX = camTX = camX + dx;
        camY = camTY = camY + dy;
        labelKey = "";
    }

    /**
     * A one-line state summary. Any node that is neither locked nor done counts as open.
     */
    public String describe() {
        int locked = 0;
        int open = 0;
        int done = 0;
        for (QuestMapLayout.Node n : map.nodes) {
            if (n.state.equals("locked")) {
                locked++;
            } else if (n.state.equals("done")) {
                done++;
            } else {
                open++;
            }
        }
        return "race " + map.race.id() + " arc " + (map.arc == null ? "none" : map.arc.id())
                + " selected " + (selected == null ? "none" : selected.id)
                + " zoom " + ZOOMS[zoom] + " focus " + (tasksFocus ? "tasks" : "map")
                + " task " + task + " tracked '" + map.tracked + "'"
                + " nodes " + map.nodes.size() + " (done " + done + ", open " + open
                + ", locked " + locked + ") edges " + map.edges.size();
    }
}
