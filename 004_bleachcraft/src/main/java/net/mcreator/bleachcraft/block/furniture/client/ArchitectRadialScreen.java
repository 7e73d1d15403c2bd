package net.mcreator.bleachcraft.block.furniture.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.block.furniture.ArchitectMode;
import net.mcreator.bleachcraft.block.furniture.ArchitectPayload;
import net.mcreator.bleachcraft.block.furniture.ArchitectPlanners;
import net.mcreator.bleachcraft.block.furniture.ArchitectsToolItem;
import net.mcreator.bleachcraft.block.furniture.HammerBrush;
import net.mcreator.bleachcraft.block.furniture.SpecialBlock;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jspecify.annotations.Nullable;

/**
 * The Architect's Tool's radial, opened either by holding the radial key
 * (release to choose) or by using the item (click to choose). Never pauses.
 *
 * <p>Mode ring: Undo at the hub, the tool's modes around it, and for modes with
 * choices a second ring of entries further out. Aimed at a special block, the
 * ring shows that block's settings instead, with a way out to the tool's modes.
 */
public final class ArchitectRadialScreen extends Screen {

    // --- geometry (pixels at zoom 1) ---

    /** The shape preset icons. */
    public static final Identifier PRESETS = Identifier.fromNamespaceAndPath("bleachcraft",
            "textures/gui/architect_presets.png");
    private static final int PRESET_W = 384;  // the atlas: 8 x 4 tiles of 48
    private static final int PRESET_H = 192;

    /** Hub radius, the main ring's outer radius, the sub-ring's inner and outer
     *  radii, and the hotbar's height. */
    private static final int R0 = 25;
    private static final int R1 = 86;
    private static final int S0 = 90;
    private static final int S1 = 136;
    private static final int HOTBAR = 24;
    /** The largest angle between two entries of a sub-ring. */
    private static final double MAX_STEP = Math.toRadians(28.0);
    /** Sub-rings with more entries than this run as one rotation slider. */
    private static final int SLIDER_MIN = 20;
    /** The arc a slider spans. */
    private static final double SLIDER_SPAN = Math.toRadians(240);

    // --- colour ---

    private static final int BASE = -669969639;
    private static final int OPEN = -535027664;
    private static final int CURRENT = -534561634;
    private static final int HOVER = -252249861;
    private static final int DISABLED = -1073017840;
    private static final int RING = -669508829;
    private static final int TEXT = -1117707;
    private static final int TEXT_ON_GOLD = -16118767;
    private static final int TEXT_OFF = -7629920;

    /** Tile sizes on the Tiles ring. */
    private static final int[] SIZES = {1, 2, 3, 4, 6, 8, 16};

    /** The shape ring's slots: flat first, the four slopes, then the hip and
     *  valley corners. Each maps to its preset at the angle currently showing. */
    private static final String[] SHAPES = {"Flat", "Slope N", "Slope E", "Slope S", "Slope W",
            "Hip NW", "Hip NE", "Hip SE", "Hip SW",
            "Valley NW", "Valley NE", "Valley SE", "Valley SW"};

    // --- state ---

    private final List<Segment> segments = new ArrayList<>();
    /** The main segment whose sub-ring is open, or -1. */
    private int active = -1;
    private int hoverMain = -1;
    private int hoverSub = -1;
    private boolean hoverCentre;
    private boolean held;
    /** The pointer has left the hub since opening. Until then a held release on
     *  the hub cancels instead of undoing. */
    private boolean leftCentre;
    /** The shape ring shows the 45° presets rather than the 22.5° ones. */
    private boolean steep;
    private boolean built;
    private double scale = 1.0;
    /** The help panel sits beside the ring instead of below it. */
    private boolean helpBeside;

    // --- the special block aimed at when the ring opened ---

    private record Aim(BlockPos pos, Direction face, SpecialBlock kind) { }

    private @Nullable Aim aim;
    private boolean tools;
    private SpecialBlock.Scope scope = SpecialBlock.Scope.GROUP;
    private SpecialBlock.Selection selection = new SpecialBlock.Selection(List.of(), false);
    /** Values picked during this open, by setting id; the readout has to
     *  remember them rather than recompute. */
    private final Map<String, Integer> picked = new HashMap<>();
    /** Angle per main segment. */
    private double seg = Math.PI / 4;
    /** The current entry of the open slider, or -1. */
    private int sliderAt = -1;

    private ArchitectRadialScreen(boolean held) {
        super(Component.literal("Architect's Tool"));
        this.held = held;
    }

    /** Opens the ring if the player holds the tool. */
    public static void open(boolean held) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || ArchitectsToolItem.hand(mc.player) == null) {
            return;
        }
        mc.gui.setScreen(new ArchitectRadialScreen(held));
    }

    private record Entry(String label, String help, int icon, int preset, @Nullable String text,
                         boolean enabled, boolean current, int previewSize, boolean keepOpen,
                         Runnable action) {
        static Entry icon(String label, String help, int icon, boolean current, Runnable action) {
            return new Entry(label, help, icon, -1, null, true, current, 0, false, action);
        }
    }

    /** A main segment and its sub-ring of entries. */
    private record Segment(String label, String help, int icon, @Nullable String value,
                           boolean current, List<Entry> ring, @Nullable Runnable primary,
                           boolean keepOpen) {
        Segment(String label, String help, int icon, boolean current,
                List<Entry> ring, @Nullable Runnable primary) {
            this(label, help, icon, null, current, ring, primary, false);
        }
    }

    private static Runnable send(String action, String arg, int value) {
        return () -> ArchitectPayload.send(action, arg, value);
    }

    // --- build ---

    @Override
    protected void init() {
        // init runs again whenever the window is resized. Reading the key, the brush angle and the
        // aimed block happens only the first time, so a resize keeps what was chosen. Rebuilding
        // and layout happen on every call.
        if (!built) {
            // A hold only counts while the radial key is still down.
            held = held && ArchitectClient.radialDown();
            var player = minecraft.player;
            var hand = player == null ? null : ArchitectsToolItem.hand(player);
            if (hand != null) {
                // Show the angle of the preset the brush matches.
                var brush = ArchitectsToolItem.brush(player.getItemInHand(hand));
                for (int i = 0; i < HammerBrush.PRESETS.size(); i++) {
                    if (HammerBrush.PRESETS.get(i).brush().sameShape(brush)) {
                        // The indices match preset(): 5–8 are the steep slopes and 17 and above
                        // the steep hips and valleys. If several presets share the brush's shape,
                        // the last one wins.
                        steep = i >= 5 && i <= 8 || i >= 17; // the 45° presets
                    }
                }
                scope = SpecialBlock.scope(player.getItemInHand(hand));
            }
            // Aimed at a special block: its settings instead of the tool's modes.
            if (minecraft.hitResult instanceof BlockHitResult hit
                    && hit.getType() == HitResult.Type.BLOCK && minecraft.level != null
                    && minecraft.level.getBlockState(hit.getBlockPos()).getBlock()
                            instanceof SpecialBlock kind) {
                // The position is stored for the whole open, so it is kept as an immutable copy.
                aim = new Aim(hit.getBlockPos().immutable(), hit.getDirection(), kind);
                select();
            }
            built = true;
        }
        build();
        layout();
        hover(width / 2.0, height / 2.0); // calm pointer -> no phantom hover
    }

    /** The preset for a slot on the shape ring, at the angle currently shown. */
    private int preset(int slot) {
        if (slot == 0) return 0;
        // Example: slot 3 (Slope S) gives preset 3 at 22.5° and 7 at 45°. Slot 10 (Valley NE)
        // gives 14 and 22.
        if (slot <= 4) return (steep ? 5 : 1) + slot - 1;   // slopes N,E,S,W
        if (slot <= 8) return (steep ? 17 : 9) + slot - 5;  // hips NW,NE,SE,SW
        return (steep ? 21 : 13) + slot - 9;                // valleys
    }

    private void build() {
        segments.clear();
        // The tool's mode ring always has 8 segments. buildSpecial resets seg for its own count.
        seg = Math.PI / 4;
        var player = minecraft.player;
        var hand = player == null ? null : ArchitectsToolItem.hand(player);
        if (hand == null) return;
        // Aimed at a special: its settings instead of the tool's modes.
        if (aim != null && !tools) {
            buildSpecial();
            return;
        }
        var stack = player.getItemInHand(hand);
        var mode = ArchitectsToolItem.mode(stack);
        var brush = ArchitectsToolItem.brush(stack);
        int size = ArchitectsToolItem.size(stack);

        // Shape: one preset per slot at the angle shown; painting keeps the brush's lift.
        var shape = new ArrayList<Entry>();
        for (int slot = 0; slot < SHAPES.length; slot++) {
            int i = preset(slot);
            var p = HammerBrush.PRESETS.get(i);
            shape.add(new Entry(SHAPES[slot],
                    p.name() + ": paint roof tiles with this shape (the brush's lift is kept).",
                    -1, i, null, true, mode == ArchitectMode.SHAPE && p.brush().sameShape(brush),
                    0, false, send("preset", "", i)));
        }
        // Switches the angle the shapes are shown at; the ring stays open.
        shape.add(new Entry(steep ? "45°" : "22.5°",
                "The shapes shown are at " + (steep ? "45°" : "22.5°") + "; click for "
                        + (steep ? "22.5°." : "45°."),
                -1, -1, steep ? "45°" : "22.5°",
                true, false, 0, true, () -> steep = !steep));
        shape.add(Entry.icon("Edit…",
                "Open the brush editor: drag the corners, set the fold, lift and edges.",
                11, false, send("edit", "", 0)));
        shape.add(Entry.icon("Pick", ArchitectMode.PICK.help(), ArchitectMode.PICK.icon(),
                mode == ArchitectMode.PICK, mode(ArchitectMode.PICK)));
        segments.add(new Segment("Shape", ArchitectMode.SHAPE.help() + " Brush: " + brush.describe(),
                ArchitectMode.SHAPE.icon(),
                mode == ArchitectMode.SHAPE || mode == ArchitectMode.PICK, shape,
                mode(ArchitectMode.SHAPE)));

        segments.add(single(ArchitectMode.CORNER, mode, "Corner"));
        segments.add(single(ArchitectMode.EDGE, mode, "Edges"));
        // Fold and Lift; clicking the segment picks Lift if it is the mode, else Fold.
        var foldLift = List.of(
                Entry.icon("Fold", ArchitectMode.FOLD.help(), ArchitectMode.FOLD.icon(),
                        mode == ArchitectMode.FOLD, mode(ArchitectMode.FOLD)),
                Entry.icon("Lift", ArchitectMode.LIFT.help(), ArchitectMode.LIFT.icon(),
                        mode == ArchitectMode.LIFT, mode(ArchitectMode.LIFT)));
        segments.add(new Segment("Fold/Lift",
                "Fold swaps a tile's crease; Lift raises it half a block.", 14,
                mode == ArchitectMode.FOLD || mode == ArchitectMode.LIFT, foldLift,
                mode(mode == ArchitectMode.LIFT ? ArchitectMode.LIFT : ArchitectMode.FOLD)));
        segments.add(single(ArchitectMode.FILL, mode, "Fill"));
        // One entry per planner. Absent planners are shown but unavailable, so the
        // ring never reshuffles under the pointer.
        var plans = new ArrayList<Entry>();
        for (String name : ArchitectPlanners.names()) {
            boolean on = ArchitectPlanners.available(name);
            String label = ArchitectPlanners.label(name);
            plans.add(new Entry(label,
                    on ? "Open the " + label.toLowerCase() + " planner."
                            : "The " + label.toLowerCase() + " planner is not installed yet.",
                    10, -1, null, on, false, 0, false, () -> {
                if (!ArchitectPlanners.openClient(name)) {
                    ArchitectPayload.send("plan", name, 0);
                }
            }));
        }
        segments.add(new Segment("Plan", "Planners: lay out a roof, tiles, a wall, stairs or a railing.",
                10, false, plans, null));
        // One entry per tile size, then Custom, Cut and Re-lay.
        var tiles = new ArrayList<Entry>();
        for (int n : SIZES) {
            tiles.add(new Entry(n + "×" + n,
                    "Re-lay tiles at " + n + " × " + n + " (the grid shows on the field you aim at).",
                    -1, -1, n + "×" + n,
                    true, mode == ArchitectMode.TILES && size == n, n, false, send("size", "", n)));
        }
        // A size not in SIZES is shown on the Custom entry itself and marked current there.
        boolean custom = Arrays.stream(SIZES).noneMatch(n -> n == size);
        tiles.add(new Entry(custom ? size + "×" + size : "Custom…",
                "Any size from 1 to 64, in the tile cutter.",
                15, -1, null, true, mode == ArchitectMode.TILES && custom, 0, false,
                send("chisel", "", 0)));
        tiles.add(Entry.icon("Cut",
                "Cut tiles: put floor or ceiling tiles in the cutter's slot to cut them to "
                        + size + " × " + size + ".",
                12, false, send("chisel", "", 0)));
        tiles.add(new Entry("Re-lay",
                "Re-lay the field you are looking at, at " + size + " × " + size + ".",
                13, -1, null, true, false, size, false, send("relay", "", 0)));
        segments.add(new Segment("Tiles",
                ArchitectMode.TILES.help() + " Size: " + size + " × " + size,
                ArchitectMode.TILES.icon(), mode == ArchitectMode.TILES, tiles,
                mode(ArchitectMode.TILES)));

        // Adjust, Reshape, Faces, and wiring one span or a whole line of poles.
        boolean auto = hand != null && ArchitectsToolItem.wireAuto(stack);
        var adjustWire = List.of(
                Entry.icon("Adjust", ArchitectMode.ADJUST.help(), ArchitectMode.ADJUST.icon(),
                        mode == ArchitectMode.ADJUST, mode(ArchitectMode.ADJUST)),
                Entry.icon("Reshape", ArchitectMode.RESHAPE.help(), ArchitectMode.RESHAPE.icon(),
                        mode == ArchitectMode.RESHAPE, mode(ArchitectMode.RESHAPE)),
                // Faces switches the mode and opens the faces editor.
                Entry.icon("Faces", ArchitectMode.FACES.help(), ArchitectMode.FACES.icon(),
                        mode == ArchitectMode.FACES, () -> { mode(ArchitectMode.FACES).run();
                        send("edit", "", 0).run(); }),
                Entry.icon("Wire", ArchitectMode.WIRE.help(), ArchitectMode.WIRE.icon(),
                        mode == ArchitectMode.WIRE && !auto, send("wire", "single", 0)),
                Entry.icon("Auto-link",
                        "Click the first pole, then the last: the tool walks the poles between "
                                + "them and strings every span (one undo).",
                        17, mode == ArchitectMode.WIRE && auto, send("wire", "auto", 0)));
        segments.add(new Segment("Adjust/Wire",
                "Adjust steps a property; Reshape turns a block into its slab, stairs or wall; "
                        + "Faces sets a light well's or sky block's faces; Wire strings a wire "
                        + "between poles and wall anchors.",
                18,
                mode == ArchitectMode.ADJUST || mode == ArchitectMode.RESHAPE
                        || mode == ArchitectMode.FACES || mode == ArchitectMode.WIRE,
                adjustWire,
                mode(mode != ArchitectMode.WIRE && mode != ArchitectMode.RESHAPE
                        && mode != ArchitectMode.FACES ? ArchitectMode.ADJUST : mode)));
    }

    // --- the special block's ring: one segment per setting ---

    private void select() {
        if (aim != null && minecraft.level != null) {
            selection = SpecialBlock.select(minecraft.level, aim.pos(), aim.face(), scope);
            ArchitectHologram.special = selection.cells();
        }
    }

    private static final String[] FACE_SETS = {"Top only", "Sides", "All six", "None"};
    /**
     * Each mask goes with the FACE_SETS name at the same index. Bits 0–5 are the faces T, B, N, S,
     * E, W in the order facesShort reads them, so 0b111100 is N, S, E and W.
     */
    private static final int[] FACE_MASKS = {0x01, 0b111100, 0b111111, 0};

    /** The readout label for a faces mask: a name for the common ones, the
     *  face letters for the rest. */
    private static String facesShort(int m) {
        if (m == 0x01) return "Top";
        if (m == 0b111111) return "All";
        if (m == 0b111100) return "Sides";
        if (m == 0) return "None";
        var out = new StringBuilder();
        // Example: a mask of 0b000011 reads "TB".
        for (int i = 0; i < 6; i++) if ((m >> i & 1) == 1) out.append("TBNSEW".charAt(i));
        return out.toString();
    }

    private void buildSpecial() {
        var kind = aim.kind();
        int n = selection.cells().size();
        String what = n == 1 ? kind.one() : kind.many();
        String count = (selection.capped() ? "the first " : "") + n;
        for (var s : kind.settings()) {
            // Every entry of a setting's ring sets the whole selection to its value.
            var range = SpecialBlock.range(minecraft.level, selection.cells(), s.property());
            var chosen = picked.get(s.id());
            // A setting counts as mixed only while nothing has been picked for it during this open
            // and the range's two ends differ. Once a value is picked, that value is shown as the
            // current one.
            boolean mixed = chosen == null && range[0] != range[1];
            int v = chosen != null ? chosen : range[0];
            var ring = new ArrayList<Entry>();
            for (int x : s.values()) {
                String text = s.text().apply(x);
                ring.add(new Entry(text, s.help().apply(x) + " Sets " + count + " " + what + ".",
                        -1, -1, text, true, !mixed && x == v, 0, true, () -> {
                    picked.put(s.id(), x);
                    ArchitectPayload.send("special", s.id() + ":" + scope.id()
                            + ":" + aim.pos().asLong() + ":" + aim.face().get3DDataValue(), x);
                }));
            }
            String help = mixed
                    ? "The selected " + kind.many() + " have " + s.label().toLowerCase(Locale.ROOT)
                        + " from " + s.text().apply(range[0]) + " to " + s.text().apply(range[1])
                        + ". A value from the ring sets all " + count + "."
                    : s.help().apply(v);
            // The segment shows the current value, or Mixed.
            segments.add(new Segment(s.label(), help, -1,
                    mixed ? "Mixed" : s.text().apply(v), false, ring, null, false));
        }
        // Faces: quick sets on the ring, and the faces cube on click.
        Runnable cube = () -> ArchitectPayload.send("special", "cube:" + scope.id()
                + ":" + aim.pos().asLong() + ":" + aim.face().get3DDataValue(), 0);
        var faces = picked.get("faces");
        boolean mixedFaces = faces == null
                && SpecialBlock.mixedFaces(minecraft.level, selection.cells());
        int m = faces != null ? faces
                : SpecialBlock.mask(minecraft.level.getBlockState(aim.pos()));
        var faceRing = new ArrayList<Entry>();
        for (int i = 0; i < FACE_SETS.length; i++) {
            int fm = FACE_MASKS[i];
            faceRing.add(new Entry(FACE_SETS[i],
                    "The " + kind.one() + "'s look on " + SpecialBlock.facesText(fm)
                            + "; the other faces are the plain block. Sets "
                            + count + " " + what + ".",
                    -1, -1, FACE_SETS[i], true, !mixedFaces && fm == m, 0, true, () -> {
                picked.put("faces", fm);
                ArchitectPayload.send("special", "faces:" + scope.id()
                        + ":" + aim.pos().asLong() + ":" + aim.face().get3DDataValue(), fm);
            }));
        }
        faceRing.add(Entry.icon("Cube…",
                "The faces cube: click a face to switch it; each change goes to "
                        + count + " " + what + " at once.",
                ArchitectMode.FACES.icon(), false, cube));
        String facesHelp = (mixedFaces ? "The selected " + kind.many() + " have different faces."
                        : "Faces: " + SpecialBlock.facesText(m) + ".")
                + " Click for the faces cube; the ring has quick sets.";
        segments.add(new Segment("Faces " + (mixedFaces ? "Mixed" : facesShort(m)), facesHelp,
                ArchitectMode.FACES.icon(), null, false, faceRing, cube, false));
        var scopes = new ArrayList<Entry>();
        for (var sc : SpecialBlock.Scope.values()) {
            scopes.add(new Entry(sc.label(), sc.help(kind), -1, -1, sc.label(),
                    true, sc == scope, 0, true, () -> {
                scope = sc;
                ArchitectPayload.send("special_scope", sc.id(), 0);
                select();
            }));
        }
        segments.add(new Segment("Apply to", scope.help(kind)
                + " The outline in the world shows them.", -1,
                String.valueOf(n), false, scopes, null, false));
        // Switches the ring to the tool's modes.
        segments.add(new Segment("Tools", "The Architect's Tool radial: Shape, Corner, Tiles and the rest.",
                ArchitectMode.SHAPE.icon(), null, false, List.of(),
                () -> {
                    tools = true;
                    ArchitectHologram.special = List.of(); // roof tools paint no specials
                }, true));
        // Example: two settings plus Faces, Apply to and Tools make 5 segments at 72° each.
        seg = Math.PI * 2 / segments.size();
    }

    private static Segment single(ArchitectMode m, ArchitectMode current, String label) {
        return new Segment(label, m.help(), m.icon(), current == m, List.of(), mode(m));
    }

    private static Runnable mode(ArchitectMode mode) {
        return send("mode", mode.id(), 0);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // --- layout & input ---

    /** Height of the help panel with two lines of text. */
    private int helpBlock() {
        // A 12 px header plus two text lines plus 8 px of padding, reserved below the ring.
        return 12 + 2 * font.lineHeight + 8;
    }

    /** Scales the ring to fit clear of the screen edges, the hotbar and the help
     *  panel, never above 1.25. On small windows the help panel moves beside the
     *  ring when there is room for it there. */
    private void layout() {
        double cx = width / 2.0;
        double cy = height / 2.0;
        double side = (cx - 6.0) / S1;        // ring clear of the screen edges
        double top = (cy - 4.0) / S1;         // and of the top
        double below = (height - HOTBAR - helpBlock() - 4 - cy) / S1;
        scale = Math.min(1.25, Math.min(side, Math.min(top, below)));
        helpBeside = false;
        if (scale < 0.85) {
            // Small window: put the help beside the ring if that leaves it room.
            double without = Math.min(1.25, Math.min(side, Math.min(top, (height - HOTBAR - cy) / S1)));
            // 90 px is the least room the beside panel needs. Help therefore gets at least 78 px
            // of width after its 12 px margin.
            if (cx - S1 * without >= 90) {
                scale = without;
                helpBeside = true;
            }
        }
    }

    private static double angle(double dx, double dy) {
        // Screen y grows downwards, so passing -dy puts 0 at up and makes angles run clockwise.
        // point() inverts this with sin for x and -cos for y.
        double a = Math.atan2(dx, -dy); // 0 = up, clockwise
        return a < 0 ? a + Math.PI * 2 : a;
    }

    private static double wrap(double a) {
        a %= Math.PI * 2;
        return a < 0 ? a + Math.PI * 2 : a;
    }

    /** The main segment at an angle (segment 0 centred on up). */
    private int mainAt(double a) {
        // Adding half a segment puts segment 0's boundaries at ±seg/2 around up. With 8 segments
        // (seg ≈ 0.785), a = 6.0 wraps to about 0.11 and gives 0, and a = 0.3 gives 0.88, which
        // floors to 0. The modulo keeps a value that rounds up to exactly 2π inside the list.
        return (int) Math.floor(wrap(a + seg / 2) / seg) % segments.size();
    }

    /** Angle between a sub-ring's entries; rings of more than {@link #SLIDER_MIN}
     *  entries spread over {@link #SLIDER_SPAN} as a slider. */
    private static double step(int n) {
        // Examples: 4 entries give min(28°, 90°) = 28°, 16 entries give 22.5°, and 25 entries run
        // as a slider at 240°/25 = 9.6°. The max(1, n) only keeps an empty ring from dividing by
        // zero.
        return n > SLIDER_MIN ? SLIDER_SPAN / n : Math.min(MAX_STEP, Math.PI * 2 / Math.max(1, n));
    }

    /** The sub-ring running as one rotation slider. */
    private boolean slider(int i) {
        return i >= 0 && segments.get(i).ring().size() > SLIDER_MIN;
    }

    /** The angle of a sub-ring's first entry: centred on its main segment, or
     *  from the top when the entries fill the whole circle. */
    private double firstAngle(int i) {
        int n = segments.get(i).ring().size();
        double s = step(n);
        // A ring that fills the circle starts at the top, so its entries do not depend on which
        // segment opened it. The 16-entry shape ring at 22.5° does this. Otherwise the arc is
        // centred on the segment: at seg = 90° with 5 entries at 28°, the first entry is at 90 − 2
        // × 28 = 34°.
        return s * n >= Math.PI * 2 - 1e-6 ? 0.0 : i * seg - s * (n - 1) / 2.0;
    }

    private double entryAngle(int i, int j) {
        return firstAngle(i) + j * step(segments.get(i).ring().size());
    }

    private int entryAt(int i, double a) {
        int n = segments.get(i).ring().size();
        if (n == 0) return -1;
        double s = step(n);
        // A result of n or more means the pointer is in the empty part of the circle past the
        // arc's ends, so nothing is hovered there.
        int j = (int) Math.floor(wrap(a - firstAngle(i) + s / 2) / s);
        return j < n ? j : -1;
    }

    private void hover(double mx, double my) {
        hoverCentre = false;
        hoverSub = -1;
        hoverMain = -1;
        if (segments.isEmpty()) return;
        double dx = (mx - width / 2.0) / scale;
        double dy = (my - height / 2.0) / scale;
        double r = Math.hypot(dx, dy);
        double a = angle(dx, dy);
        // leftCentre latches the first time the pointer is outside the hub and is never reset
        // while the ring is open.
        if (r < R0) {
            hoverCentre = true; // hub: keeps the previous live ring
        } else {
            leftCentre = true;
        }
        // Past the rim there is 6 px of slack where the sub-entry hovered last stays live. Beyond
        // that, hover clears but active is kept.
        if (hoverCentre || r > S1 + 6) {
            // Hub or past the rim: the live ring stays as it is.
        } else if (r < R1) {
            hoverMain = mainAt(a); // switching main segments switches the sub-ring
            active = hoverMain;
        } else if (active >= 0 && !segments.get(active).ring().isEmpty()) {
            hoverSub = entryAt(active, a);
            // Off the arc (past the ends): no sub-entry is hovered, and no main
            // segment either.
        } else {
            // This also covers no segment being active yet. Segments without entries thus answer
            // to the pointer out to the sub-ring band.
            hoverMain = mainAt(a); // no live ring (empty segment): the main ring reaches out here
            active = hoverMain;
        }
        // The size preview on the hologram while hovering a tile size.
        int preview = 0;
        // Only tile-size entries carry a non-zero size. Every other hover resets the hologram
        // preview to 0.
        if (hoverSub >= 0) preview = segments.get(active).ring().get(hoverSub).previewSize();
        ArchitectHologram.previewSize = preview;
    }

    public double[] mainPoint(int i) {
        return point(i * seg, (R0 + R1) / 2.0);
    }

    public double[] entryPoint(int i, int j) {
        return point(entryAngle(i, j), (S0 + S1) / 2.0);
    }

    public int entryIndex(int i, String label) {
        var ring = segments.get(i).ring();
        for (int j = 0; j < ring.size(); j++) {
            if (ring.get(j).label().equals(label)) return j;
        }
        return -1;
    }

    private double[] point(double a, double r) {
        return new double[]{
                width / 2.0 + Math.sin(a) * r * scale,
                height / 2.0 - Math.cos(a) * r * scale
        };
    }

    // --- render ---

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        // None: the world stays visible around the ring.
    }

    /** Draws the rings as runs of coloured pixels, one row at a time, then the
     *  icons and labels on top, then the help panel. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        if (segments.isEmpty()) return;
        var ring = active >= 0 ? segments.get(active).ring() : java.util.List.<Entry>of();
        sliderAt = current(ring);
        var pose = g.pose();
        pose.pushMatrix();
        pose.translate(width / 2f, height / 2f);
        pose.scale((float) scale, (float) scale);
        int reach = ring.isEmpty() ? R1 : S1; // the sub-ring only when one is open
        for (int y = -reach; y <= reach; y++) {
            int runColour = 0;
            int runStart = 0;
            // The loop runs one column past the edge, where the colour is forced to 0. This
            // flushes the last run of each row. A colour of 0 means nothing is drawn, so every
            // drawn colour constant must be non-zero.
            for (int x = -reach; x <= reach + 1; x++) {
                // Sampling at the pixel centre keeps the rings symmetric about the middle.
                int colour = x > reach ? 0 : colourAt(x + .5, y + .5, ring);
                if (colour != runColour) {
                    if (runColour != 0) g.fill(runStart, y, x, y + 1, runColour);
                    runColour = colour;
                    runStart = x;
                }
            }
        }
        ArchitectClient.icon(g, 9, -10, -16, 20, 0xFFFFFFFF);
        label(g, "Undo", 0, 6, .75f, hoverCentre ? TEXT_ON_GOLD : TEXT);
        // A segment with a value shows the value in place of its icon.
        for (int i = 0; i < segments.size(); i++) {
            var s = segments.get(i);
            double a = i * seg;
            double rr = (R0 + R1) / 2.0 + 2.0;
            int ix = (int) Math.round(Math.sin(a) * rr);
            int iy = (int) Math.round(-Math.cos(a) * rr);
            // A segment also lights while one of its sub-entries is hovered, so the path from the
            // hub stays visible.
            boolean lit = i == hoverMain || i == active && hoverSub >= 0;
            if (s.value() != null) {
                label(g, s.value(), ix, iy - 12, 1.5f, lit ? TEXT_ON_GOLD : TEXT);
            } else {
                ArchitectClient.icon(g, s.icon(), ix - 14, iy - 20, 28, 0xFFFFFFFF);
            }
            label(g, s.label(), ix, iy + 10, .8f, lit ? TEXT_ON_GOLD : TEXT);
        }
        if (slider(active)) {
            // Three labels: the two ends and the value itself.
            int shown = hoverSub >= 0 ? hoverSub : current(ring);
            for (int j : new int[]{0, ring.size() - 1, shown}) {
                // When an end label sits within a twelfth of the ring of the shown value, it is
                // skipped so the two labels do not overlap. With 36 entries, that means within 3
                // entries. The current entry can be -1, which is skipped too.
                if (j < 0 || j != shown && Math.abs(j - shown) < ring.size() / 12) continue;
                double a = entryAngle(active, j);
                double rr = (S0 + S1) / 2.0;
                int ix = (int) Math.round(Math.sin(a) * rr);
                int iy = (int) Math.round(-Math.cos(a) * rr);
                label(g, ring.get(j).text(), ix, iy - 4, j == shown ? 1.25f : .8f,
                        j == hoverSub ? TEXT_ON_GOLD : TEXT);
            }
            // Emptying the local list makes the per-entry loop below draw nothing. The rings
            // themselves were already filled by colourAt.
            ring = java.util.List.of(); // a slider draws no per-entry labels
        }
        for (int j = 0; j < ring.size(); j++) {
            var e = ring.get(j);
            double a = entryAngle(active, j);
            double rr = (S0 + S1) / 2.0;
            int ix = (int) Math.round(Math.sin(a) * rr);
            int iy = (int) Math.round(-Math.cos(a) * rr);
            boolean lit = j == hoverSub && e.enabled();
            // Unavailable entries keep their icon at reduced alpha, so the layout does not change.
            int tint = e.enabled() ? 0xFFFFFFFF : 0x70FFFFFF; // unavailable graphics step back
            int colour = !e.enabled() ? TEXT_OFF : lit ? TEXT_ON_GOLD : TEXT;
            if (e.preset() >= 0) {
                preset(g, e.preset(), ix - 12, iy - 18, 24);
                label(g, e.label(), ix, iy + 8, .7f, colour);
            } else if (e.text() != null && e.icon() < 0) {
                label(g, e.text(), ix, iy - 4, 1.0f, colour);
            } else {
                ArchitectClient.icon(g, e.icon(), ix - 11, iy - 17, 22, tint);
                label(g, e.label(), ix, iy + 8, .7f, colour);
            }
        }
        pose.popMatrix();
        help(g);
    }

    /** The index of the entry marked current, or -1. */
    private static int current(java.util.List<Entry> ring) {
        for (int j = 0; j < ring.size(); j++) if (ring.get(j).current()) return j;
        return -1;
    }

    private void label(GuiGraphicsExtractor g, String text, int x, int y, float scale, int colour) {
        var pose = g.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(scale, scale);
        // The shadow flag is false only for the gold-hover text colour.
        g.text(font, Component.literal(text), -font.width(text) / 2, 0, colour,
                colour != TEXT_ON_GOLD); // no shadow on gold
        pose.popMatrix();
    }

    /** The help panel for what the pointer is on: beside the ring on small
     *  windows, else above the hotbar. */
    private void help(GuiGraphicsExtractor g) {
        var ring = active >= 0 ? segments.get(active).ring() : java.util.List.<Entry>of();
        String label;
        String help;
        // The order of these checks matters: the hub message comes before any hovered entry, and
        // the readout of the aimed block's settings comes only when nothing is hovered.
        if (hoverCentre && held && !leftCentre) {
            // Still holding and never left the hub: releasing here cancels.
            label = "Undo";
            help = "Point at a choice and release " + ArchitectClient.keyName()
                    + "; release here to cancel, or click to undo.";
        } else if (hoverCentre) {
            label = "Undo";
            help = "Undo your last Architect's Tool action (up to 16, blocks and their data). "
                    + "[ and ] undo and redo any tool's last action.";
        } else if (hoverSub >= 0) {
            label = ring.get(hoverSub).label();
            help = ring.get(hoverSub).help();
        } else if (hoverMain >= 0) {
            label = segments.get(hoverMain).label();
            help = segments.get(hoverMain).help();
        } else if (aim != null && !tools) {
            var kind = aim.kind();
            var values = new ArrayList<String>();
            for (var s : kind.settings()) {
                var range = SpecialBlock.range(minecraft.level, selection.cells(), s.property());
                var chosen = picked.get(s.id());
                values.add(s.label() + " " + (chosen == null && range[0] != range[1]
                        ? "mixed" : s.text().apply(chosen != null ? chosen : range[0])));
            }
            label = kind.title() + " \u00b7 " + (selection.capped() ? "the first " : "")
                    + selection.cells().size() + " selected";
            help = String.join(" \u00b7 ", values) + ". "
                    + (held ? "Point at a setting and release " + ArchitectClient.keyName() + "."
                            : "Click a setting; right-click or Esc to close.");
        } else {
            var player = minecraft.player;
            var mode = player == null || ArchitectsToolItem.hand(player) == null
                    ? ArchitectMode.SHAPE
                    : ArchitectsToolItem.mode(player.getItemInHand(ArchitectsToolItem.hand(player)));
            label = "Mode: " + mode.label();
            help = held ? "Point at a choice and release " + ArchitectClient.keyName() + "."
                    : "Click a choice; right-click or Esc to close.";
        }
        int w;
        int x;
        int y;
        if (helpBeside) {
            // The panel fills the space left of the ring, minus margins, capped at 160 px.
            w = Math.min(160, (int) (width / 2.0 - S1 * scale) - 12);
            x = 6;
            int lines2 = font.split(net.minecraft.network.chat.Component.literal(help), w).size();
            y = height / 2 - (12 + lines2 * font.lineHeight) / 2;
        } else {
            w = Math.min(300, width - 16);
            x = width / 2 - w / 2;
            int lines = font.split(net.minecraft.network.chat.Component.literal(help), w).size();
            y = height - HOTBAR - 4 - (12 + lines * font.lineHeight); // just above the hotbar
        }
        // Lines are counted again with the final width, so the panel height fits the wrapped text.
        int lines = font.split(net.minecraft.network.chat.Component.literal(help), w).size();
        int h = 12 + lines * font.lineHeight;
        BcUi.bordered(g, x - 5, y - 5, x + w + 5, y + h + 3, -12827823, BcUi.fade(-15658215, .9f));
        BcUi.chevron(g, x, y, -13937936);
        g.text(font, Component.literal(label), x + 7, y, TEXT, false);
        BcUi.rule(g, x, y + font.lineHeight, w, TEXT_OFF);
        g.textWithWordWrap(font, Component.literal(help), x, y + 12, w, -4735287, false);
    }

    /** The colour of one ring pixel, 0 for none: hairline gaps between segments
     *  and between entries, nothing past the outer radius. */
    private int colourAt(double x, double y, java.util.List<Entry> ring) {
        double r = Math.hypot(x, y);
        if (r > S1) return 0;
        double a = angle(x, y);
        // The hub disc, with a gap to the main ring.
        if (r < 23) return hoverCentre ? HOVER : BASE;
        if (r < R0) return 0;
        if (r <= R1) {
            // Hairline between segments: a gap of constant width in pixels.
            double off = wrap(a + seg / 2) % seg;
            // The angular offset from the nearest boundary times the radius is an arc length in
            // pixels, so the gap stays about 1.2 px wide from the hub out to the rim instead of
            // widening outwards as a pure angle would.
            if (Math.min(off, seg - off) * r < 1.2) return 0;
            int i = mainAt(a);
            var s = segments.get(i);
            if (i == hoverMain || i == active && hoverSub >= 0) return HOVER;
            if (i == active && !s.ring().isEmpty()) return OPEN;
            return s.current() ? CURRENT : BASE;
        }
        if (r < S0 || ring.isEmpty()) return 0;
        int j = entryAt(active, a);
        if (j < 0) return 0;
        double s = step(ring.size());
        double off = wrap(a - firstAngle(active) + s / 2) % s;
        if (slider(active)) {
            // A tick at the rim after every tenth entry; entries up to the
            // current one are filled.
            if (j % 10 == 9 && (s - off) * r < 0.8 && r > S1 - 8) return 0;
            if (j == hoverSub) return HOVER;
            // Entries up to the current one are filled, like a gauge. When no entry is current,
            // sliderAt is -1 and nothing is filled.
            return j <= sliderAt ? CURRENT : RING;
        }
        if (Math.min(off, s - off) * r < 1.0) return 0;
        var e = ring.get(j);
        if (j == hoverSub && e.enabled()) return HOVER;
        if (!e.enabled()) return DISABLED;
        return e.current() ? CURRENT : RING;
    }

    private void preset(GuiGraphicsExtractor g, int index, int x, int y, int size) {
        int u = (index % 8) * 48, v = (index / 8) * 48;
        g.blit(RenderPipelines.GUI_TEXTURED, PRESETS, x, y, u, v, size, size, 48, 48, PRESET_W, PRESET_H);
    }

    // --- commit ---

    private void commit() {
        Runnable action = null;
        // A held ring that never left the hub cancels on release instead of undoing. A click
        // clears held first, so a click on the hub always undoes.
        if (hoverCentre && (!held || leftCentre)) {
            // The hub undoes, unless this hold never left it.
            action = send("undo", "", 0);
        } else if (hoverSub >= 0 && active >= 0) {
            var e = segments.get(active).ring().get(hoverSub);
            // Entries that keep the ring open run at once and rebuild the segments in place.
            // Clearing held means a later key release cannot commit a second choice, and the help
            // switches to the click wording.
            if (e.enabled() && e.keepOpen()) {
                e.action().run();
                held = false;
                build();
                return;
            }
            if (e.enabled()) action = e.action();
        } else if (hoverMain >= 0 && segments.get(hoverMain).keepOpen()) {
            segments.get(hoverMain).primary().run();
            held = false;
            build();
            // The Tools switch changes how many segments there are, so the old open index would
            // point at the wrong sub-ring.
            active = -1;
            return;
        } else if (hoverMain >= 0) {
            action = segments.get(hoverMain).primary();
        }
        // A release on nothing closes without running anything.
        onClose();
        if (action != null) action.run();
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // Only a held ring commits on key release. A clicked ring ignores the release.
        if (held && ArchitectClient.RADIAL != null && ArchitectClient.RADIAL.matches(event)) {
            commit();
            return true;
        }
        return super.keyReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // A ring that is not held closes on the radial key.
        if (!held && ArchitectClient.RADIAL != null && ArchitectClient.RADIAL.matches(event)) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void mouseMoved(double x, double y) {
        hover(x, y);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        hover(event.x(), event.y());
        if (event.button() == 0) {
            // Clearing held makes commit treat the hub as Undo even during a hold.
            held = false; // a click IS a commit, whatever opened the ring
            commit();
        } else {
            onClose();
        }
        return true;
    }

    /** Clears the hologram's radial fields however the ring closes. */
    @Override
    public void removed() {
        // These are static fields on the hologram. Resetting them here stops the preview or
        // outline from lingering after any kind of close.
        ArchitectHologram.previewSize = 0;
        ArchitectHologram.special = java.util.List.of();
        super.removed();
    }

}
