/*
 * Shows the roof planner's settings as rows of buttons and labels for three modes (roof, dome and
 * flare), picked by the menu's MODE value. layout() rebuilds both lists for the current mode, and
 * each label is a supplier that is read again on every frame, so the text always shows the menu's
 * latest data. A left-click sends the button's id through handleInventoryButtonClick and changes
 * nothing locally. When the screen is too short for the panel, the rows scroll inside a clipped
 * strip, while the mode cycler and the build row are pinned and never move. extractBackground
 * draws the frames, then extractLabels draws the text into the same boxes using panel coordinates.
 */
package net.mcreator.bleachcraft.block.furniture.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.block.furniture.RoofPlan;
import net.mcreator.bleachcraft.block.furniture.RoofPlannerItem;
import net.mcreator.bleachcraft.block.furniture.RoofPlannerMenu;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The planner window: the tool's numbers as `‹ value ›` rows. A click sends the
 * button's id to the menu, which does the stepping; the labels read the menu's
 * data values, so they follow every change. Drawn with BcUi. */
public final class RoofPlannerScreen extends AbstractContainerScreen<RoofPlannerMenu> {
    /**
     * Full panel size passed to the superclass; ph may shrink below H on short screens, but W
     * never changes.
     */
    private static final int W = 312;
    private static final int H = 250;
    /**
     * Vertical pitch of one settings row in pixels; a mouse-wheel notch also scrolls by this
     * amount.
     */
    private static final int ROW = 16;
    private static final int LABEL_X = 10;
    private static final int BTN_X = 96;
    /**
     * Panel y of row 0 and the top edge of the scrolling strip; status text and mode buttons sit
     * above it.
     */
    private static final int TOP = 34;
    /**
     * Widths of the arrow buttons and the standard value button; trio adds 2 pixel gaps between
     * the three parts.
     */
    private static final int ARROW = 12;
    private static final int VAL = 48;
    private static final int WIDE = 100; // family, edge and band names
    private static final int DRUM = 136; // the drum block cycler
    private static final int TOGGLE = 62;
    /**
     * Indexed with floorMod(SIDE, 4), so any integer picks one of the four names.
     */
    private static final String[] SIDES = {"north", "east", "south", "west"};

    /**
     * x and y are panel-relative; id is what the menu receives on click; label is re-evaluated on
     * every draw; pinned buttons ignore scroll and the clip strip.
     */
    private record Button(int x, int y, int w, int id, Supplier<String> label, String tip, boolean pinned) {
        /**
         * Shorthand for the common case of a scrolling, unpinned button.
         */
        Button(int x, int y, int w, int id, Supplier<String> label, String tip) {
            this(x, y, w, id, label, tip, false);
        }
    }

    private final List<Button> buttons = new ArrayList<>();
    /**
     * Each entry holds the row index as an Integer and the text supplier; extractLabels casts them
     * back.
     */
    private final List<Object[]> labels = new ArrayList<>(); // [row, supplier]
    private int ph = H;  // panel height, shrunk to the screen so rows scroll instead of running off it
    private int scroll;  // pixels the rows are scrolled
    /**
     * Panel y where the scrolling strip ends; set by pinRows during layout and used for both
     * clipping and hit testing.
     */
    private int clipBottom = H;
    /**
     * Zero when everything fits, which disables wheel handling and the scrollbar.
     */
    private int maxScroll;

    public RoofPlannerScreen(RoofPlannerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, W, H);
    }

    /**
     * Every label, tooltip state and status line reads through here, so nothing is cached between
     * frames.
     */
    private int v(RoofPlannerMenu.Value value) {
        return menu.get(value);
    }

    private boolean closed() {
        return v(RoofPlannerMenu.Value.CLOSED) == 1;
    }

    /**
     * Mode the current button list was built for; -1 means no layout has run yet.
     */
    private int laidOut = -1;

    /**
     * Shared tooltip for all three mode-cycler buttons.
     */
    private static final String MODE_TIP = "Roof: trace wall tops. Dome: a centre and radii (Las Noches domes, the false sky). Flare: the skirt at a round tower's foot";

    @Override
    protected void init() {
        super.init();
        // Keeps 2 pixels of margin at top and bottom; for example a 200 pixel tall screen gives ph
        // 196 and topPos 2.
        ph = Math.min(H, height - 4);
        topPos = (height - ph) / 2;
        scroll = 0;
        layout();
    }

    private void layout() {
        // Must run before laidOut is overwritten below, or a mode change would never be detected
        // here.
        if (laidOut != v(RoofPlannerMenu.Value.MODE)) scroll = 0; // tab switches never strand the rows past their new end
        buttons.clear();
        labels.clear();
        laidOut = v(RoofPlannerMenu.Value.MODE);
        int mx = 210;
        // The mode cycler is pinned at the top right; id 110 steps back, while the value button
        // and > both send 19.
        buttons.add(new Button(mx, 4, ARROW, 110, () -> "<", MODE_TIP, true));
        buttons.add(new Button(mx + ARROW + 2, 4, 66, 19, () -> new String[] {"mode: roof", "mode: dome", "mode: flare"}[Math.floorMod(v(RoofPlannerMenu.Value.MODE), 3)], MODE_TIP, true));
        buttons.add(new Button(mx + ARROW + 2 + 66 + 2, 4, ARROW, 19, () -> ">", MODE_TIP, true));
        // Mode 1 is the dome, 2 the flare; any other value falls through to the roof rows.
        if (laidOut == 1) {
            domeLayout();
            return;
        }
        if (laidOut == 2) {
            flareLayout();
            return;
        }
        int r = 0;
        row(r, () -> "Pitch");
        // Previous and next both send id 1, so this trio acts as a two-state toggle.
        trio(BTN_X, y(r), VAL, 1, 1, () -> v(RoofPlannerMenu.Value.PITCH) == 1 ? "1:1" : "1:2", "Half a block per block (1:2) or a block per block (1:1)");
        r++;
        row(r, () -> "Overhang");
        trio(BTN_X, y(r), VAL, 100, 2, () -> v(RoofPlannerMenu.Value.OVERHANG) + (v(RoofPlannerMenu.Value.OVERHANG) == 1 ? " block" : " blocks"), "Whole blocks past the walls (0, 1 or 2)");
        r++;
        row(r, () -> "Eave drop");
        trio(BTN_X, y(r), VAL, 101, 3, () -> v(RoofPlannerMenu.Value.DROP) + " half", "Half blocks the eave line sits below the wall top (0-2)");
        r++;
        row(r, () -> "Skirt / step");
        trio(BTN_X, y(r), VAL, 102, 4, () -> "skirt " + v(RoofPlannerMenu.Value.SKIRT), "A lower hip ring this many blocks wide around the roof (0-3)");
        trio(176, y(r), VAL, 103, 5, () -> "step " + v(RoofPlannerMenu.Value.STEP), "Half blocks the upper roof's eave sits above the ring (0-2)");
        r++;
        row(r, () -> "Colour");
        // floorMod wraps an out-of-range family index into the list instead of throwing.
        trio(BTN_X, y(r), WIDE, 7, 6, () -> RoofPlan.FAMILIES.get(Math.floorMod(v(RoofPlannerMenu.Value.FAMILY), RoofPlan.FAMILIES.size())), "Roof colour");
        r++;
        row(r, () -> "Verge rolls");
        trio(BTN_X, y(r), VAL, 8, 8, () -> v(RoofPlannerMenu.Value.VERGES) == 1 ? "on" : "off", "Smooth verge rolls down open gable edges");
        r++;
        // SELECTED is shown 1-based, so selected 0 of 4 edges reads Edge 1/4; nothing is shown
        // until the outline is closed.
        row(r, () -> closed() ? "Edge " + (v(RoofPlannerMenu.Value.SELECTED) + 1) + "/" + v(RoofPlannerMenu.Value.EDGES) : "Edge -");
        trio(BTN_X, y(r), WIDE, 9, 10, () -> closed() ? SIDES[Math.floorMod(v(RoofPlannerMenu.Value.SIDE), 4)] + ", " + v(RoofPlannerMenu.Value.LENGTH) + " long" : "close first", "Edge (outlined in the world)");
        r++;
        row(r, () -> "  end / split");
        trio(BTN_X, y(r), VAL, 104, 11, () -> RoofPlan.END_TYPES.get(Math.floorMod(v(RoofPlannerMenu.Value.END), 4)), "Hip slopes up from the edge; gable stays vertical; irimoya is hip below, gable above; pent leans on a higher wall");
        trio(176, y(r), VAL, 105, 12, () -> "split " + v(RoofPlannerMenu.Value.SPLIT), "Irimoya: blocks of hip below the gable (1-4)");
        r++;
        row(r, () -> "Holes (" + v(RoofPlannerMenu.Value.HOLES) + ")");
        // Holes and outline use plain buttons instead of trios because they are actions, not
        // stepped values.
        buttons.add(new Button(BTN_X, y(r), 60, 13, () -> v(RoofPlannerMenu.Value.HOLE_MODE) == 1 ? "tracing" : "add", "Trace a loop inside the outline the roof leaves open (a tower)"));
        buttons.add(new Button(160, y(r), 60, 14, () -> "remove", "Remove the last hole"));
        r++;
        row(r, () -> "Outline");
        buttons.add(new Button(BTN_X, y(r), 60, 15, () -> closed() ? "reopen" : "undo corner", "Take back the last corner (or reopen a closed outline)"));
        buttons.add(new Button(160, y(r), 60, 16, () -> "clear", "Start again"));
        r++;
        // Ten rows (0 to 9) come before this, so r is 10 here.
        buildRow(r, "Build roof", "Undo roof", "Remove the roof you built last");
    }

    private void domeLayout() {
        int r = 0;
        int second = 176; // the second column
        row(r, () -> "Radius x");
        trio(BTN_X, y(r), VAL, 20, 21, () -> String.valueOf(v(RoofPlannerMenu.Value.RX)), "Right-click a block where the rim should pass, or step it here (whole blocks)");
        // Both ids are 24, making round/ellipse a toggle in the second column.
        trio(second, y(r), TOGGLE, 24, 24, () -> v(RoofPlannerMenu.Value.ROUND) == 1 ? "round" : "ellipse", "Round: both radii together; ellipse: each on its own");
        r++;
        row(r, () -> "Radius z");
        trio(BTN_X, y(r), VAL, 22, 23, () -> String.valueOf(v(RoofPlannerMenu.Value.RZ)), "The north-south radius (whole blocks)");
        r++;
        row(r, () -> "Rise");
        // RISE2 is in half blocks, so 7 shows as 3.5, with " a" appended when the menu reports
        // automatic rise.
        trio(BTN_X, y(r), VAL, 25, 26, () -> half(v(RoofPlannerMenu.Value.RISE2)) + (v(RoofPlannerMenu.Value.RISE_AUTO) == 1 ? " a" : ""), "The crown above the eave line, in half blocks (a: automatic, half the smaller radius)");
        trio(second, y(r), TOGGLE, 27, 27, () -> v(RoofPlannerMenu.Value.PROFILE) == 1 ? "hemisphere" : "segmental", "Segmental: a spherical cap through the rim and the crown. Hemisphere: the rise is the mean radius");
        r++;
        row(r, () -> "Eave drop");
        trio(BTN_X, y(r), VAL, 101, 3, () -> v(RoofPlannerMenu.Value.DROP) + " half", "Half blocks the eave line sits below the top of the clicked block (0-2)");
        r++;
        row(r, () -> "Colour");
        trio(BTN_X, y(r), WIDE, 7, 6, () -> RoofPlan.FAMILIES.get(Math.floorMod(v(RoofPlannerMenu.Value.FAMILY), RoofPlan.FAMILIES.size())), "The shell's colour");
        r++;
        row(r, () -> "Drum");
        // The wide DRUM box fits block names; the label comes from drumName.
        trio(BTN_X, y(r), DRUM, 111, 28, this::drumName, "The block of the steep part, where the shell is steeper than 1:1");
        r++;
        row(r, () -> "Oculus");
        trio(BTN_X, y(r), VAL, 29, 30, () -> v(RoofPlannerMenu.Value.OCULUS) == 0 ? "none" : String.valueOf(v(RoofPlannerMenu.Value.OCULUS)), "A radius left open at the crown");
        r++;
        row(r, () -> "Band");
        bandRow(r);
        r++;
        row(r, () -> "Daylight");
        trio(BTN_X, y(r), VAL, 33, 33, () -> v(RoofPlannerMenu.Value.DAYLIGHT) == 1 ? "on" : "off", "Light blocks (level 15) on an 8-block grid, 6 below the shell");
        r++;
        row(r, () -> "Centre");
        // The label depends on DOME_SET; the click always sends 34.
        buttons.add(new Button(BTN_X, y(r), 60, 34, () -> v(RoofPlannerMenu.Value.DOME_SET) == 1 ? "clear" : "not set", "Clear the centre; the next right-click sets a new one"));
        r++;
        buildRow(r, "Build dome", "Undo build", "Remove what you built last");
    }

    private void flareLayout() {
        int r = 0;
        row(r, () -> "Tower radius");
        trio(BTN_X, y(r), VAL, 35, 36, () -> String.valueOf(v(RoofPlannerMenu.Value.R0)), "r0: where the flare meets the tower (or right-click the tower's foot), whole blocks");
        r++;
        row(r, () -> "Base radius");
        trio(BTN_X, y(r), VAL, 37, 38, () -> String.valueOf(v(RoofPlannerMenu.Value.R1)), "r1: where the flare reaches the ground (or right-click there), whole blocks");
        r++;
        row(r, () -> "Height");
        trio(BTN_X, y(r), VAL, 39, 40, () -> half(v(RoofPlannerMenu.Value.FH2)) + (v(RoofPlannerMenu.Value.FH_AUTO) == 1 ? " a" : ""), "Where it meets the tower, in half blocks (a: automatic, the steepest skirt that is all shell, width over 2.8; higher gets a chamfer drum by the tower)");
        r++;
        row(r, () -> "Colour");
        trio(BTN_X, y(r), WIDE, 7, 6, () -> RoofPlan.FAMILIES.get(Math.floorMod(v(RoofPlannerMenu.Value.FAMILY), RoofPlan.FAMILIES.size())), "The shell's colour");
        r++;
        row(r, () -> "Drum");
        trio(BTN_X, y(r), DRUM, 111, 28, this::drumName, "The block of any part steeper than 1:1");
        r++;
        row(r, () -> "Band");
        bandRow(r);
        r++;
        row(r, () -> "Centre");
        buttons.add(new Button(BTN_X, y(r), 60, 41, () -> v(RoofPlannerMenu.Value.FLARE_STAGE) > 0 ? "clear" : "not set", "Clear the centre and radii; the next right-click sets a new centre"));
        // Passes row 10 directly, the same row index the roof and dome layouts reach after their
        // ten rows.
        buildRow(10, "Build flare", "Undo build", "Remove what you built last");
    }

    private String drumName() {
        // floorMod keeps any DRUM value inside the list; the text after the first colon is shown,
        // so minecraft:stone becomes stone, and an id with no colon is shown whole.
        String id = RoofPlannerItem.DRUMS.get(Math.floorMod(v(RoofPlannerMenu.Value.DRUM), RoofPlannerItem.DRUMS.size()));
        return id.substring(id.indexOf(':') + 1);
    }

    private void bandRow(int r) {
        // A negative BAND value means no band; otherwise it wraps into FAMILIES like the colour
        // rows.
        trio(BTN_X, y(r), WIDE, 112, 31, () -> v(RoofPlannerMenu.Value.BAND) < 0 ? "none" : RoofPlan.FAMILIES.get(Math.floorMod(v(RoofPlannerMenu.Value.BAND), RoofPlan.FAMILIES.size())), "Tiles every N half blocks of height take this colour");
        // Placed at x 228, to the right of the wide band trio that ends at 224.
        trio(228, y(r), VAL, 113, 32, () -> "every " + v(RoofPlannerMenu.Value.BAND_EVERY), "The band's spacing in half blocks (1-8)");
    }

    private static String half(int halves) {
        // Turns a count of half blocks into blocks, for example 5 becomes 2.5 and 4 becomes 2.
        return halves % 2 == 0 ? String.valueOf(halves / 2) : (halves / 2) + ".5";
    }

    /** A `<` button, the value button and a `>` button; the value and `>` buttons
     * both send {@code nextId}. */
    private void trio(int x, int y, int valueW, int prevId, int nextId, Supplier<String> value, String tip) {
        // At BTN_X with VAL width the parts start at 96, 110 and 160, and the last arrow ends at
        // 172, just left of the second column at 176.
        buttons.add(new Button(x, y, ARROW, prevId, () -> "<", tip));
        buttons.add(new Button(x + ARROW + 2, y, valueW, nextId, value, tip));
        buttons.add(new Button(x + ARROW + 2 + valueW + 2, y, ARROW, nextId, () -> ">", tip));
    }

    private void buildRow(int rows, String build, String undo, String undoTip) {
        int by = pinRows(rows);
        // Three equal buttons between 10 pixel side margins with two 6 pixel gaps: (312 - 32) / 3
        // = 93 each, starting at 10, 109 and 208.
        int bw = (W - 20 - 12) / 3;
        buttons.add(new Button(LABEL_X, by, bw, 17, () -> build, "Build it as one action (creative); again replaces the last build", true));
        // Undo (18) and redo (42) keep their ids even when greyed; state marks them idle when the
        // menu reports nothing to undo or redo.
        buttons.add(new Button(LABEL_X + bw + 6, by, bw, 18, () -> v(RoofPlannerMenu.Value.UNDO) == 1 ? undo : "(no undo)", undoTip + " ([ undoes any tool's last action)", true));
        buttons.add(new Button(LABEL_X + 2 * (bw + 6), by, bw, 42, () -> v(RoofPlannerMenu.Value.REDO) == 1 ? "Redo" : "(no redo)", "Build what you undid last again (] redoes any tool's last undo)", true));
    }

    // The build row sits under the last row when the full panel fits; on short screens
    // it sits just above the hint well and the rows above it scroll.
    private int pinRows(int rows) {
        // For example, with ph 196 the row sits at 142, which is 18 pixels above the well at ph -
        // 36.
        int by = ph >= H ? y(rows) + 4 : ph - 36 - 18;
        clipBottom = by - 3;
        // Overflow of the last row's top past the clip line; with ph 196, y(10) is 194 and
        // clipBottom is 139, so maxScroll is 55.
        maxScroll = Math.max(0, y(rows) - clipBottom);
        // Re-clamps after a layout change or resize shrinks the scroll range.
        scroll = Math.min(scroll, maxScroll);
        return by;
    }

    private int sy(Button b) {
        // Pinned buttons keep their layout y; all others move up by the scroll offset.
        return b.pinned() ? b.y() : b.y() - scroll;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (maxScroll > 0) {
            // signum makes every wheel event move exactly one row whatever its size; a positive
            // delta scrolls toward the top, clamped to 0..maxScroll.
            scroll = Math.max(0, Math.min(maxScroll, scroll - (int) Math.signum(sy) * ROW));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    private static int y(int row) {
        // Row 10 lands at 34 + 160 = 194.
        return TOP + row * ROW;
    }

    private void row(int r, Supplier<String> text) {
        labels.add(new Object[]{r, text});
    }

    private boolean over(Button b, double mx, double my) {
        int x = leftPos + b.x(), y = topPos + sy(b);
        // Tests the mouse, not the button, against the strip, so the hidden part of a half-visible
        // button takes no hover or click.
        if (!b.pinned() && (my < topPos + TOP || my >= topPos + clipBottom)) return false; // clipped out of sight
        // The hit box is 14 pixels tall, matching the drawn button height.
        return mx >= x && mx < x + b.w() && my >= y && my < y + 14;
    }

    private BcUi.State state(Button b, int mouseX, int mouseY) {
        // The build condition depends on the mode: flare needs stage 3 or more, dome needs a
        // centre set, and roof needs a closed outline.
        boolean ready = v(RoofPlannerMenu.Value.MODE) == 2
                ? v(RoofPlannerMenu.Value.FLARE_STAGE) >= 3
                : v(RoofPlannerMenu.Value.MODE) == 1 ? v(RoofPlannerMenu.Value.DOME_SET) == 1 : closed();
        // Only undo (18) and redo (42) can be idle; every other button is always drawn active.
        boolean idle = (b.id() == 18 && v(RoofPlannerMenu.Value.UNDO) != 1)
                || (b.id() == 42 && v(RoofPlannerMenu.Value.REDO) != 1);
        // The ready flag is passed only for the build button (id 17), along with hover and the
        // inverse of idle.
        return BcUi.State.of(b.id() == 17 && ready, over(b, mouseX, mouseY), !idle);
    }

    private void button(GuiGraphicsExtractor g, Button b, int mouseX, int mouseY) {
        // Draws an empty frame; its text is drawn later by extractLabels so it can scroll when it
        // is too long.
        BcUi.button(g, this.font, leftPos + b.x(), topPos + sy(b), b.w(), 14, "", state(b, mouseX, mouseY));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        // A mode change made by the menu alone, not by this screen, is picked up here before
        // anything is drawn.
        if (v(RoofPlannerMenu.Value.MODE) != laidOut) layout(); // the mode arrives through the menu data; follow it
        int x = leftPos, y = topPos;
        BcUi.window(g, x, y, x + W, y + ph);
        BcUi.masthead(g, this.font, title, x + 8, y + 4, W - 120);
        // Alternate row shades, then the buttons, on the scrolling strip.
        g.enableScissor(x, y + TOP, x + W, y + clipBottom);
        // Shades odd rows 1 to 19 with a faint stripe shifted by scroll; rows that fall outside
        // the scissor are simply cut off.
        for (int r = 1; r < 20; r += 2) g.fill(x + 6, y + y(r) - 1 - scroll, x + W - 8, y + y(r) + ROW - 1 - scroll, BcUi.fade(0xFFF6F8FB, 0.04F));
        for (Button b : buttons) if (!b.pinned()) button(g, b, mouseX, mouseY);
        g.disableScissor();
        // Pinned buttons are drawn after the scissor is cleared, so the mode cycler and build row
        // are never clipped.
        for (Button b : buttons) if (b.pinned()) button(g, b, mouseX, mouseY);
        // Only shown when rows overflow; passes the strip height as the visible span and the strip
        // plus maxScroll as the content span.
        if (maxScroll > 0) BcUi.scrollbar(g, x + W - 6, y + TOP, clipBottom - TOP, scroll, clipBottom - TOP, clipBottom - TOP + maxScroll);
        // The hint well fills the bottom 32 pixels of the panel, which is why pinRows keeps the
        // build row above ph - 36.
        BcUi.well(g, x + 6, y + ph - 36, x + W - 6, y + ph - 4);
    }

    /**
     * Picks one status line from the mode, then in roof mode from the tracing state, and draws the
     * label and button texts in panel coordinates.
     */
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Title already drawn by extractBackground.
        String status = v(RoofPlannerMenu.Value.MODE) == 2
                ? new String[] {"Flare: right-click the tower's top for its centre", "Flare: right-click the ground at the tower's foot (r0)", "Flare: right-click where it reaches the ground (r1)", "Flare " + v(RoofPlannerMenu.Value.R0) + " to " + v(RoofPlannerMenu.Value.R1) + ", height " + half(v(RoofPlannerMenu.Value.FH2))}[Math.floorMod(v(RoofPlannerMenu.Value.FLARE_STAGE), 4)]
                : v(RoofPlannerMenu.Value.MODE) == 1
                ? (v(RoofPlannerMenu.Value.DOME_SET) == 1
                ? "Dome " + v(RoofPlannerMenu.Value.RX) + " x " + v(RoofPlannerMenu.Value.RZ) + ", rise " + half(v(RoofPlannerMenu.Value.RISE2))
                : "Dome: right-click a block for the centre")
                : v(RoofPlannerMenu.Value.HOLE_MODE) == 1 ? "Tracing a hole"
                : closed() ? "Outline closed: " + v(RoofPlannerMenu.Value.EDGES) + " edges"
                : v(RoofPlannerMenu.Value.POINTS) == 0 ? "No outline yet" : "Tracing: " + v(RoofPlannerMenu.Value.POINTS) + " corners";
        // Drawn at y 20, between the masthead and the strip at TOP.
        g.text(this.font, Component.literal(status), 8, 20, 0xFF8B93A0, false);

        // The same strip as in extractBackground, expressed in the panel coordinates used by the
        // text calls below.
        g.enableScissor(0, TOP, W, clipBottom);
        for (Object[] l : labels) {
            // Safe only because row() is the only method that adds entries, always as an Integer
            // and a Supplier<String>.
            String text = ((Supplier<String>) l[1]).get();
            // A 3 pixel offset drops the text into the row; subtracting scroll keeps labels level
            // with their buttons.
            g.text(this.font, Component.literal(text), 10, y((int) l[0]) + 3 - scroll, 0xFFB7BEC9, false);
        }
        // Each label is coloured from the same state as its frame, so hover and idle states affect
        // both alike.
        for (Button b : buttons) if (!b.pinned()) ScrollingText.draw(g, this.font, b.label().get(), b.x(), sy(b), b.w(), 14, BcUi.ink(state(b, mouseX, mouseY)));
        g.disableScissor();
        for (Button b : buttons) if (b.pinned()) ScrollingText.draw(g, this.font, b.label().get(), b.x(), b.y(), b.w(), 14, BcUi.ink(state(b, mouseX, mouseY)));
        // Wrapped within W - 20 starting at ph - 32, so it sits 4 pixels inside the top of the
        // well on any panel height.
        g.textWithWordWrap(this.font,
                Component.literal(v(RoofPlannerMenu.Value.MODE) == 2
                        ? "Right-click the tower's top (its centre), then the ground at its foot (r0, and the ground level), then where the flare ends (r1). Sneak-right-click builds; Ctrl+X clears."
                        : v(RoofPlannerMenu.Value.MODE) == 1
                        ? "Right-click a block for the centre (its top is the eave), then where the rim should pass. Sneak-right-click builds; Ctrl+X clears."
                        : "Right-click wall tops to trace, the first corner to close. Right-click an edge to cycle its end; sneak-right-click builds, Ctrl+X takes back a corner."),
                10, ph - 32, W - 20, 0xFFB7BEC9, false);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Base tooltips first, then one is queued for each button under the mouse; clipped buttons
        // fail over() and add none.
        super.extractTooltip(g, mouseX, mouseY);
        for (Button b : buttons) {
            if (over(b, mouseX, mouseY)) {
                g.setTooltipForNextFrame(this.font, Component.literal(b.tip()), mouseX, mouseY);
            }
        }
    }

    /** A left-click on a button sends its id to the menu; buttons scrolled out of
     * sight take no clicks. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button is handled; other buttons go straight to the superclass.
        if (event.button() == 0) {
            for (Button b : buttons) {
                if (over(b, event.x(), event.y())) {
                    // Sends the id to the server-side menu through the game mode; the click is
                    // consumed even if those references are null.
                    if (minecraft != null && minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, b.id());
                    return true;
                }
            }
        }
        // Clicks that miss every button reach the normal container handling.
        return super.mouseClicked(event, doubleClick);
    }
}
