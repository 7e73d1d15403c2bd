package net.mcreator.bleachcraft.block.furniture;

import java.util.List;

/**
 * The architect's tool modes, each with an id, a label, an optional hammer tool name,
 * an overlay icon index and a help text.
 */
public enum ArchitectMode {

    /**
     * Icon indices share one range with the ICON_ constants below. Modes use 0 to 8, 16, 19 and
     * 20, and tool actions use the rest, so a new icon must not reuse a taken index.
     */
    SHAPE("shape", "Shape", "paint", 0,
            "Right-click a roof tile to give it the brush shape. With roof tiles in your off hand, right-click any block to lay one."),
    PICK("pick", "Pick", "pick", 1,
            "Right-click a roof tile to copy its shape and edges into the brush."),
    CORNER("corner", "Corner", "corner", 2,
            "Right-click a roof tile to raise the corner nearest your click (0, 1, 2, then back to 0)."),
    EDGE("edge", "Edges", "edge", 3,
            "Right-click a roof tile or peak to open or close the edge you aim at; from below, toggle its soffit."),
    FOLD("fold", "Fold", "fold", 4,
            "Right-click a roof tile to swap the diagonal it folds on."),
    LIFT("lift", "Lift", "lift", 5,
            "Right-click a roof tile to raise or lower it half a block."),
    FILL("fill", "Fill", "fill", 6,
            "Right-click a roof tile or arched bars to fill the body with the block in your off hand (or the wall below); again to clear."),

    /**
     * Modes with a null hammer tool can never come back from fromHammerTool.
     */
    TILES("tiles", "Tiles", null, 7,
            "Right-click a floor or ceiling tile to re-lay its whole field at the chosen size."),

    ADJUST("adjust", "Adjust", null, 8,
            "Right-click a BleachCraft block to step the chosen property; sneak-right-click to choose the property. Ridge caps step through the caps that fit."),

    WIRE("wire", "Wire", null, 16,
            "Right-click a pole or wall anchor, then another, to string a wire (a crossarm bundles all three; sneak for one). Ctrl+X (or sneak-right-click) removes the wire aimed at, or lets go of the one being strung. Auto-link runs from the first pole to the last."),

    RESHAPE("reshape", "Reshape", null, 19,
            "Right-click a block to turn it into the next shape of its family: full block, slab, stairs, wall. Sneak-right-click to step back."),

    FACES("faces", "Faces", "faces", 20,
            "Right-click a light well or sky block to give it the faces chosen on the cube (Edit; Apply to: group, plane or one). Sneak-right-click one to copy its faces.");

    /** The order {@link #step(int)} cycles through. PICK is not in it. */
    public static final List<ArchitectMode> STEP_ORDER =
            List.of(SHAPE, CORNER, EDGE, FOLD, LIFT, FILL, TILES, ADJUST, RESHAPE, FACES, WIRE);

    private final String id;
    private final String label;
    private final String hammerTool;
    private final String help;
    private final int icon;

    ArchitectMode(String id, String label, String hammerTool, int icon, String help) {
        this.id = id;
        this.label = label;
        this.hammerTool = hammerTool;
        this.icon = icon;
        this.help = help;
    }

    /** Icon indices for tool actions that are not modes. */
    public static final int ICON_UNDO = 9, ICON_PLAN = 10, ICON_EDIT = 11, ICON_CUT = 12, ICON_RELAY = 13, ICON_FOLD_LIFT = 14, ICON_CUSTOM = 15;

    public static final int ICON_AUTO_LINK = 17;

    public static final int ICON_ADJUST_WIRE = 18;

    public String id() { return id; }

    public String label() { return label; }

    /** The hammer tool name for this mode, or null when it has none. */
    public String hammerTool() { return hammerTool; }

    public int icon() { return icon; }

    public String help() { return help; }

    /**
     * A null or unknown id matches nothing and gives SHAPE.
     */
    public static ArchitectMode byId(String id) {
        for (ArchitectMode m : values()) if (m.id.equals(id)) return m;
        return SHAPE; // unknown ids fall back to SHAPE
    }

    /** Reverse of {@link #hammerTool()}. */
    public static ArchitectMode fromHammerTool(String tool) {
        // tool must not be null. Modes without a hammer tool never match.
        for (ArchitectMode m : values()) if (tool.equals(m.hammerTool)) return m;
        return SHAPE; // unknown tools fall back to SHAPE
    }

    /**
     * The mode {@code steps} places further along {@link #STEP_ORDER}, wrapping around.
     * PICK steps as if it were SHAPE.
     */
    public ArchitectMode step(int steps) {
        // PICK counts as SHAPE. Math.max turns indexOf's -1 for any mode left out of STEP_ORDER
        // into 0. floorMod wraps both ways: WIRE (index 10) step(1) gives SHAPE, and SHAPE
        // step(-1) gives WIRE.
        int i = Math.max(0, STEP_ORDER.indexOf(this == PICK ? SHAPE : this));
        return STEP_ORDER.get(Math.floorMod(i + steps, STEP_ORDER.size()));
    }
}
