/*
 * Client screen for a multi-tool hammer: a tab row picks the tool, and the body shows either a
 * tile brush editor or a rotatable cube for a per-face bitmask. The screen keeps local copies of
 * the brush, face mask and scope read from the menu at init. It updates each one at once on input
 * and reports it to the server as an inventory button id: 1-8 for tools, 900 plus the mask for
 * faces, 970 plus the scope ordinal, and 1000 plus the packed brush. Rendering and hit-testing
 * both rebuild their geometry from the same projection helpers on every call, so drawn positions
 * and click targets always agree.
 */
package net.mcreator.bleachcraft.block.furniture.client;

import com.mojang.blaze3d.platform.NativeImage;

import net.mcreator.bleachcraft.block.furniture.BuilderHammerItem;
import net.mcreator.bleachcraft.block.furniture.HammerBrush;
import net.mcreator.bleachcraft.block.furniture.HammerMenu;
import net.mcreator.bleachcraft.block.furniture.SkyBlock;
import net.mcreator.bleachcraft.block.furniture.SpecialBlock;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * The Builder's Hammer screen: a row of tool tabs, the Paint brush editor and the Faces cube.
 */
public final class HammerScreen extends AbstractContainerScreen<HammerMenu> {
    /**
     * Icon sheet read by icon(): 18 columns by 9 rows of 64px cells, which matches SHEET_W / ICON
     * and SHEET_H / ICON.
     */
    private static final Identifier SHAPES =
            Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/roof_shapes.png");
    private static final int SHEET_W = 1152;
    private static final int SHEET_H = 576;
    private static final int ICON = 64;

    /**
     * Tab i highlights when BuilderHammerItem.TOOLS.get(i) equals the menu's tool, and clicking it
     * sends button id i + 1. TOOL_HELP is looked up by the index in TOOLS. Both arrays must
     * therefore stay in the same order as TOOLS.
     */
    private static final String[] TOOL_NAMES =
            {"Paint", "Corner", "Edge", "Fold", "Lift", "Fill", "Pick", "Faces"};
    private static final String[] TOOL_HELP = {
            "Right-click a roof tile to give it this shape."
                    + " With roof tiles in your off hand, right-click any block to lay one.",
            "Right-click a roof tile to raise the corner nearest your click (0, 1, 2, then back to 0).",
            "Right-click a roof tile to open or close the edge you are looking at.",
            "Right-click a roof tile to swap the diagonal it folds on.",
            "Right-click a roof tile to raise or lower it half a block.",
            "Right-click a roof tile to fill its body with the block in your off hand (or the wall under it); again to clear.",
            "Right-click a roof tile to copy its shape into the brush.",
            "Right-click a light well or sky block to give it these faces (Apply to: group, plane or one). Sneak-right-click copies its faces here."};
    /**
     * Replaces the Faces help text when the menu reports live mode.
     */
    private static final String LIVE_HELP = "Each change applies to the block you aimed at (Apply to: group, plane or one) at once, one undo step each.";

    /**
     * Screen size in GUI pixels, passed to the container screen constructor and used for every
     * leftPos/topPos offset below.
     */
    private static final int W = 344;
    private static final int H = 232;
    /**
     * Tabs start at x + 8 with a 1px gap and are 14 high. Eight tabs end at 8 + 7 * 37 + 36 = 303,
     * which is inside W.
     */
    private static final int TAB_Y = 18;
    private static final int TAB_W = 36;

    /** Paint tool: the preset palette. */
    private static final int GRID_X = 8;
    /**
     * Presets sit in 5 columns. A preset's row and column are i / 5 and i % 5.
     */
    private static final int GRID_Y = 46;

    /**
     * Each cell is 25px, and the clickable swatch inside it is CELL - 1 = 24px, which leaves a 1px
     * gap.
     */
    private static final int CELL = 25;

    /** Paint tool: the tile editor, with corner handles to drag and edge marks to click. */
    private static final int ED_X = 146;

    /**
     * BIG is the drawn size of the preview icon. K scales project()'s model units into GUI pixels.
     */
    private static final int ED_Y = 46;
    private static final int BIG = 112;
    /**
     * One corner height step is 8 model y units, or 8 * K = 14 GUI pixels, which is why
     * mouseDragged divides by 14.
     */
    private static final double K = 1.75;
    /** Faces tool: the spinnable cube. */
    private static final int VX0 = 6;

    /**
     * Cube panel bounds are relative to leftPos/topPos, giving 164x148. VCX/VCY is the cube centre
     * and VS is half an edge, so an unrotated edge spans 76px.
     */
    private static final int VY0 = 44;
    private static final int VX1 = 170;
    private static final int VY1 = 192;
    private static final int VCX = (VX0 + VX1) / 2;
    private static final int VCY = 122;
    private static final int VS = 38;
    /**
     * Right column for the Faces tool: two 66px button columns with a 2px gap, 134px in all.
     */
    private static final int BX = 182;
    private static final int BW = 66;

    /**
     * Id under which the rasterised cube texture is registered and released.
     */
    private static final Identifier CUBE =
            Identifier.fromNamespaceAndPath("bleachcraft", "hammer_faces_cube");

    /** Per face: normal, then the u and v axes of its texture. */
    private static final int[][][] FACE_AXES = {
            {{0, 1, 0}, {1, 0, 0}, {0, 0, 1}},
            {{0, -1, 0}, {1, 0, 0}, {0, 0, -1}},
            {{0, 0, -1}, {-1, 0, 0}, {0, -1, 0}},
            {{0, 0, 1}, {1, 0, 0}, {0, -1, 0}},
            {{1, 0, 0}, {0, 0, -1}, {0, -1, 0}},
            {{-1, 0, 0}, {0, 0, 1}, {0, -1, 0}},
    };
    /**
     * Index i names face i in FACE_AXES and bit i of the face mask.
     */
    private static final String[] FACE_NAMES = {"Top", "Bottom", "North", "South", "East", "West"};
    private static final String[] QUICK_NAMES = {"Top only", "All six", "Sides", "None"};
    /**
     * Bit 0 is Top. 63 sets all six bits. 60 = 4 + 8 + 16 + 32 sets North, South, East and West. A
     * quick button shows as on only when the mask equals its value exactly.
     */
    private static final int[] QUICK_MASKS = {1, 63, 60, 0};

    /**
     * Local copy of the brush, replaced by send() before the server hears of it, so the editor
     * redraws at once.
     */
    private HammerBrush brush;
    /**
     * The corner handle being dragged, or -1.
     */
    private int dragging = -1;

    /**
     * Six-bit shader mask, bit i for FACE_NAMES[i].
     */
    private int faces;
    private SpecialBlock.Scope scope = SpecialBlock.Scope.GROUP;
    /**
     * Only picks which look the cube preview draws. press() flips it locally, and it is never
     * sent.
     */
    private boolean sky;
    /**
     * Crosshair block captured once in init, with the SpecialBlock under it. Both stay null when
     * the crosshair was not on such a block.
     */
    private BlockHitResult aim;
    private SpecialBlock aimKind;
    /**
     * Blocks the current scope covers around aim. Rebuilt by reselect() and shown as a count on
     * the scope button.
     */
    private SpecialBlock.Selection aimed;
    /**
     * View angles in radians. Yaw turns about the vertical axis and pitch tilts toward the viewer.
     */
    private double yaw = -0.62;
    private double pitch = 0.5;
    /**
     * Mouse x, y, yaw and pitch captured when a press starts in the cube panel. Null when no such
     * press is active.
     */
    private double[] down;
    /**
     * Set once a press has moved more than 3px. It turns the press into a spin instead of a face
     * click.
     */
    private boolean spun;
    private DynamicTexture cube;
    /**
     * Text key of the inputs last rasterised into cube. A matching key skips the redraw.
     */
    private String cubeKey = "";

    public HammerScreen(HammerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, W, H);
    }

    @Override
    protected void init() {
        // Brush, faces and scope are read back from the menu each time init runs, overwriting any
        // local values.
        super.init();
        brush = menu.brush();
        faces = menu.faces();
        scope = menu.scope();
        // Targets only a block hit whose block is a SpecialBlock. Anything else leaves aim,
        // aimKind and aimed unset, and the status line asks the player to aim.
        if (minecraft != null && minecraft.level != null
                && minecraft.hitResult instanceof BlockHitResult hit
                && hit.getType() == HitResult.Type.BLOCK
                && minecraft.level.getBlockState(hit.getBlockPos()).getBlock()
                instanceof SpecialBlock kind) {
            aim = hit;
            aimKind = kind;
            // The cube starts with the look of the aimed block, and otherwise with the light well
            // look.
            sky = kind instanceof SkyBlock;
            reselect();
        }
    }

    @Override
    public void removed() {
        super.removed();
        // Free the dynamic texture when the screen closes.
        if (cube != null && minecraft != null) {
            // Releases the texture registered in raster(), so reopening the screen starts from a
            // fresh allocation.
            minecraft.getTextureManager().release(CUBE);
        }
        cube = null;
    }

    private void reselect() {
        if (aim != null && minecraft != null && minecraft.level != null) {
            // Does nothing without an aim, so aimed keeps its old value or stays null.
            aimed = SpecialBlock.select(minecraft.level, aim.getBlockPos(), aim.getDirection(), scope);
        }
    }

    /** Sets the face mask and sends it to the server. */
    private void sendFaces(int mask) {
        // A mask of 0..63 maps to ids 900..963, below the scope ids at 970.
        faces = mask;
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 900 + mask);
        }
    }

    /** Sets the "apply to" scope, reselects the aimed blocks and sends it to the server. */
    private void sendScope(SpecialBlock.Scope next) {
        // Reselects before sending so the scope button's count already matches the new scope on
        // the next frame.
        scope = next;
        reselect();
        if (minecraft != null && minecraft.gameMode != null) {
            // The scope switch in buttons() covers GROUP, PLANE and ONE with no default, so the
            // ordinal is 0..2 and the id is 970..972.
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 970 + next.ordinal());
        }
    }

    private int tabs() {
        return TOOL_NAMES.length;
    }

    /**
     * The Faces view is chosen by the menu's tool string, not by a local tab index.
     */
    private boolean facesView() {
        return menu.tool().equals("faces");
    }

    /** Send the brush to the server. */
    private void send(HammerBrush next) {
        brush = next;
        if (minecraft != null && minecraft.gameMode != null) {
            // Ids from 1000 up carry the packed brush, above all other id ranges used here.
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 1000 + next.pack());
        }
    }

    private void sendTool(int index) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, index + 1);
        }
    }

    /** Projected screen position of a model-space point ((0,0,0) corner, +x right, +z recedes). */
    private double[] project(double x, double y, double z) {
        // Oblique projection: x goes right, z goes right and down, and y goes up. Lift raises the
        // whole tile by 8 units. For example, (0,0,0) without lift gives u = 8 and v = 24, which
        // maps to leftPos + 170 and topPos + 94. The corner (16,0,16) gives u = 60.8 and v = 49.6.
        double u = 8 + x * 2.4 + z * 0.9;
        double v = 24 + z * 1.6 - y * 1.0 - (brush.lift() ? 8 : 0);
        return new double[]{leftPos + ED_X + 10 + u * K, topPos + ED_Y + 6 + v * K};
    }

    /**
     * Corners 0..3 run around the tile. With +z as south, the four edges below are north (0-1),
     * east (1-2), south (3-2) and west (0-3).
     */
    private static final int[][] CORNER_XZ = {{0, 0}, {16, 0}, {16, 16}, {0, 16}};
    private static final Direction[] EDGE_DIRS =
            {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
    private static final int[][] EDGE_CORNERS = {{0, 1}, {1, 2}, {3, 2}, {0, 3}};

    private double[] handle(int i) {
        // A corner height of 0..2 is drawn at 0, 8 or 16 model units.
        return project(CORNER_XZ[i][0], brush.corner(i) * 8, CORNER_XZ[i][1]);
    }

    private double[] edgeMark(int e) {
        int a = EDGE_CORNERS[e][0];
        int b = EDGE_CORNERS[e][1];
        // Midpoint of the edge. Its height (ha + hb) * 4 is the average of the two corner heights
        // of ha * 8 and hb * 8.
        return project((CORNER_XZ[a][0] + CORNER_XZ[b][0]) / 2.0,
                (brush.corner(a) + brush.corner(b)) * 4.0,
                (CORNER_XZ[a][1] + CORNER_XZ[b][1]) / 2.0);
    }

    private int[] toggle(int i) {
        // Three 40x14 buttons under the editor, 42px apart: Fold, Lift and Auto.
        return new int[]{leftPos + ED_X + 4 + i * 42, topPos + ED_Y + 128};
    }

    // ---- the spinnable cube ----------------------------------------------------------

    private double[] rot(double x, double y, double z) {
        // Rotates by yaw about y, then by pitch about x. The result's z is used as depth, and
        // positive z faces the viewer.
        double cy = Math.cos(yaw);
        double sy = Math.sin(yaw);
        double cp = Math.cos(pitch);
        double sp = Math.sin(pitch);
        double rx = x * cy + z * sy;
        double rz = -x * sy + z * cy;
        return new double[]{rx, y * cp - rz * sp, y * sp + rz * cp};
    }

    /**
     * A face in panel space: corner, u edge, v edge, its rotated normal z and its shade.
     */
    private double[] quad(int i) {
        // The cube spans -1..1. c = n - u - v is the face corner at texture (0,0), and the u and v
        // edges are 2 long. For the top face, c = (-1,1,-1). Screen y is flipped. Index 6 is the
        // rotated normal's z, used to cull, and index 7 is a fixed shade per face.
        int[] n = FACE_AXES[i][0];
        int[] u = FACE_AXES[i][1];
        int[] v = FACE_AXES[i][2];
        double[] c = {n[0] - u[0] - v[0], n[1] - u[1] - v[1], n[2] - u[2] - v[2]};
        double[] o = rot(c[0], c[1], c[2]);
        double[] pu = rot(c[0] + 2 * u[0], c[1] + 2 * u[1], c[2] + 2 * u[2]);
        double[] pv = rot(c[0] + 2 * v[0], c[1] + 2 * v[1], c[2] + 2 * v[2]);
        // Top gets 1.0, bottom 0.5, north and south 0.8, and east and west 0.6.
        double shade = n[1] > 0 ? 1.0 : n[1] < 0 ? 0.5 : n[2] != 0 ? 0.8 : 0.6;
        return new double[]{VCX + o[0] * VS, VCY - o[1] * VS,
                (pu[0] - o[0]) * VS, -(pu[1] - o[1]) * VS,
                (pv[0] - o[0]) * VS, -(pv[1] - o[1]) * VS,
                rot(n[0], n[1], n[2])[2], shade};
    }

    /** Inverse affine map: the face coordinates (0-1, 0-1) of a panel-local point. */
    private static double[] uv(double[] q, double x, double y) {
        // Solves dx = a*q2 + b*q4 and dy = a*q3 + b*q5. For every face u x v = -n, so with the y
        // flip det works out to 4 * VS^2 * q[6] = 5776 * q[6]. That is positive for the faces
        // callers keep, those with q[6] > 0.02.
        double det = q[2] * q[5] - q[3] * q[4];
        double dx = x - q[0];
        double dy = y - q[1];
        return new double[]{(dx * q[5] - dy * q[4]) / det, (q[2] * dy - q[3] * dx) / det};
    }

    /**
     * x and y are panel-local. Visible faces of the cube do not overlap, so the first face whose
     * (u,v) is in [0,1] is the hit. -1 means empty panel.
     */
    private int faceAt(double x, double y) {
        for (int i = 0; i < 6; i++) {
            double[] q = quad(i);
            if (q[6] <= 0.02) {
                continue;
            }
            double[] t = uv(q, x, y);
            if (t[0] >= 0 && t[0] <= 1 && t[1] >= 0 && t[1] <= 1) {
                return i;
            }
        }
        return -1;
    }

    /** One texel of a face: light well or sky look, shader on or off. */
    private static double[] texel(boolean sky, boolean on, int tu, int tv) {
        // Returns RGB in 0..1. n is a small 0..4 pattern term, and e is the distance of texel
        // (tu,tv) to the nearest border of the 16x16 face. For example, tu = 3 and tv = 10 give n
        // = 151 % 5 = 1 and e = 3.
        int n = (tu * 7 + tv * 13) % 5;
        int e = Math.min(Math.min(tu, tv), Math.min(15 - tu, 15 - tv));
        if (!sky) {
            if (!on) {
                return new double[]{0.09 + n / 40.0, 0.10 + n / 40.0, 0.14 + n / 40.0};
            }
            if (e == 0) {
                return new double[]{0.55, 0.95, 1.0};
            }
            if (e >= 5) {
                return new double[]{0.42 + n / 40.0, 0.92, 0.98};
            }
            // Texels with e of 1 to 4 blend from dark to bright. For example, e = 3 gives d = 0.4.
            double d = Math.min(1.0, (e - 1) / 5.0);
            return new double[]{0.006 + 0.03 * (1 - d) + 0.4 * d * d,
                    0.055 + 0.25 * (1 - d) + 0.6 * d * d,
                    0.085 + 0.31 * (1 - d) + 0.6 * d * d};
        }
        if (!on) {
            return new double[]{0.90 - n / 40.0, 0.89 - n / 40.0, 0.86 - n / 40.0};
        }
        // Sky look: a vertical gradient by row, with two elliptical cloud patches drawn flat.
        double t = tv / 15.0;
        boolean cloud = (tu - 9) * (tu - 9) / 14.0 + (tv - 6) * (tv - 6) / 5.0 < 1
                || (tu - 4) * (tu - 4) / 8.0 + (tv - 8) * (tv - 8) / 4.0 < 1;
        return cloud ? new double[]{0.93, 0.95, 0.98}
                : new double[]{0.24 + 0.3 * t, 0.50 + 0.25 * t, 0.92 + 0.05 * t};
    }

    /**
     * Draw the cube into a cached texture at GUI-scale resolution; it is redrawn only when the
     * view, the faces, the look or the scale change.
     */
    private void raster() {
        if (minecraft == null) {
            return;
        }
        // The texture has gs device pixels per GUI pixel. At gs = 3 it is 492x444, so the cube
        // stays sharp at any GUI scale.
        int gs = minecraft.getWindow().getGuiScale();
        int w = (VX1 - VX0) * gs;
        int h = (VY1 - VY0) * gs;
        // Yaw, pitch, faces, look and scale are the only inputs to the image, so an equal key
        // means the pixels are still valid.
        String key = yaw + ":" + pitch + ":" + faces + ":" + sky + ":" + gs;
        if (key.equals(cubeKey) && cube != null) {
            return;
        }
        cubeKey = key;
        // Reallocates only when the size changes, which happens when the GUI scale changes.
        // Otherwise the existing image is overwritten in place.
        if (cube == null || cube.getPixels() == null || cube.getPixels().getWidth() != w
                || cube.getPixels().getHeight() != h) {
            if (cube != null) {
                // Releases the old texture before the new one is registered under the same id.
                minecraft.getTextureManager().release(CUBE);
            }
            cube = new DynamicTexture(() -> "BleachCraft Hammer faces cube",
                    new NativeImage(w, h, true));
            minecraft.getTextureManager().register(CUBE, cube);
        }
        NativeImage img = cube.getPixels();
        // Culls faces turned away once, instead of per pixel. index keeps each kept quad's face
        // number for the mask bit and the texel.
        java.util.ArrayList<double[]> quads = new java.util.ArrayList<>();
        java.util.ArrayList<Integer> index = new java.util.ArrayList<>();
        for (int i = 0; i < 6; i++) {
            double[] q = quad(i);
            if (q[6] > 0.02) {
                quads.add(q);
                index.add(i);
            }
        }
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                // Samples each device pixel at its centre, converted back to panel GUI coordinates
                // so uv() can use the quads as they are.
                double gx = VX0 + (px + 0.5) / gs;
                double gy = VY0 + (py + 0.5) / gs;
                // Pixels that no face covers stay fully transparent.
                int argb = 0;
                for (int k = 0; k < quads.size(); k++) {
                    double[] q = quads.get(k);
                    double[] t = uv(q, gx, gy);
                    // Half-open bounds keep floor(t * 16) within 0..15 for texel(). Unlike
                    // faceAt's closed test, a shared edge pixel goes to a single face.
                    if (t[0] < 0 || t[0] >= 1 || t[1] < 0 || t[1] >= 1) {
                        continue;
                    }
                    int i = index.get(k);
                    double[] c = texel(sky, (faces >> i & 1) == 1,
                            (int) Math.floor(t[0] * 16), (int) Math.floor(t[1] * 16));
                    double l = q[7];
                    // Each channel is scaled by the face shade, then clamped by channel().
                    argb = 0xFF000000 | channel(c[0] * l) << 16 | channel(c[1] * l) << 8
                            | channel(c[2] * l);
                    break;
                }
                img.setPixel(px, py, argb);
            }
        }
        // Pushes the rewritten pixels to the GPU. Without this call, the blit would keep showing
        // the previous image.
        cube.upload();
    }

    private static int channel(double v) {
        // Clamps to 0..255 before rounding, so over-bright products such as 1.0 * 1.0 * 255 +
        // noise cannot wrap.
        return (int) Math.round(Math.max(0, Math.min(255, v * 255)));
    }

    // ---- Faces tool: the right column ------------------------------------------------

    /**
     * One button in the right column, with its hover tip (or null).
     */
    private record Button(int x, int y, int w, String label, boolean on, String tip) {
    }

    /**
     * List order is the button index press() uses: 0-5 faces, 6-9 quick sets, 10 scope, 11 look.
     * Positions are relative to leftPos/topPos, and each button is 14 high.
     */
    private java.util.List<Button> buttons() {
        java.util.ArrayList<Button> out = new java.util.ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // Two buttons per row, with the column from i % 2 and the row from i / 2, 16px apart.
            out.add(new Button(BX + i % 2 * (BW + 2), VY0 + 8 + i / 2 * 16, BW, FACE_NAMES[i],
                    (faces >> i & 1) == 1,
                    "Shader on the " + FACE_NAMES[i].toLowerCase(java.util.Locale.ROOT) + " face"));
        }
        for (int i = 0; i < 4; i++) {
            out.add(new Button(BX + i % 2 * (BW + 2), VY0 + 68 + i / 2 * 16, BW, QUICK_NAMES[i],
                    faces == QUICK_MASKS[i], null));
        }
        String where = switch (scope) {
            case GROUP -> "group";
            case PLANE -> "plane";
            case ONE -> "one block";
        };
        String tip = switch (scope) {
            case GROUP -> "Every connected block of this kind";
            case PLANE -> "Only the connected ones in the plane you click: one floor, ceiling or wall";
            case ONE -> "Only the block you click";
        };
        out.add(new Button(BX, VY0 + 102, BW * 2 + 2,
                "Apply to: " + where + (aimed != null ? " (" + aimed.cells().size() + ")" : ""),
                false, tip));
        out.add(new Button(BX, VY0 + 118, BW * 2 + 2, "Look: " + (sky ? "Sky" : "Light well"), false,
                "Which block the cube shows"));
        return out;
    }

    private void press(int button) {
        if (button < 6) {
            // Shift binds tighter than XOR, so this flips only bit `button`.
            sendFaces(faces ^ 1 << button);
        } else if (button < 10) {
            // Indices 6-9 map to QUICK_MASKS[0..3].
            sendFaces(QUICK_MASKS[button - 6]);
        } else if (button == 10) {
            sendScope(scope.next());
        } else {
            // The look index (11) changes only the preview and sends nothing.
            sky = !sky;
        }
    }

    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        // Half-open: the right and bottom edges belong to the next cell.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** The face under the cursor, unless a drag is spinning the cube. */
    private int hoverFace(int mouseX, int mouseY) {
        // Hides the hover outline and face tip while a drag is spinning, but keeps them during a
        // still press.
        return down != null && spun ? -1 : faceAt(mouseX - leftPos, mouseY - topPos);
    }

    private void backgroundFaces(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        // Draw order matters: panel well, then cube image, then outlines and labels on top of it,
        // then the right column.
        BcUi.section(g, font, "Drag to spin, click a face", x + VX0 + 2, y + VY0 - 10, VX1 - VX0 - 2);
        BcUi.well(g, x + VX0, y + VY0, x + VX1, y + VY1);
        raster();
        if (cube != null) {
            NativeImage img = cube.getPixels();
            // Draws the whole texture, gs times larger than the panel, shrunk into the 164x148 GUI
            // area.
            g.blit(RenderPipelines.GUI_TEXTURED, CUBE, x + VX0, y + VY0, 0, 0,
                    VX1 - VX0, VY1 - VY0, img.getWidth(), img.getHeight(),
                    img.getWidth(), img.getHeight());
        }
        int hot = hoverFace(mouseX, mouseY);
        for (int i = 0; i < 6; i++) {
            double[] q = quad(i);
            if (q[6] <= 0.02) {
                continue;
            }
            // Outline runs corner, corner + u, corner + u + v, corner + v.
            double[][] pts = {{x + q[0], y + q[1]}, {x + q[0] + q[2], y + q[1] + q[3]},
                    {x + q[0] + q[2] + q[4], y + q[1] + q[3] + q[5]}, {x + q[0] + q[4], y + q[1] + q[5]}};
            for (int k = 0; k < 4; k++) {
                // The hovered face gets a 2px light outline. Others get a 1px dark one.
                line(g, pts[k], pts[(k + 1) % 4], i == hot ? 2 : 1, i == hot ? 0xFFB9C6F2 : 0xFF06070A);
            }
        }
        for (int i = 0; i < 6; i++) {
            double[] q = quad(i);
            // Labels appear only on faces turned well toward the viewer (z of 0.3 or more), so
            // names skip thin slanted faces.
            if (q[6] < 0.3) {
                continue;
            }
            double cx = x + q[0] + (q[2] + q[4]) / 2.0;
            double cy = y + q[1] + (q[3] + q[5]) / 2.0;
            String name = FACE_NAMES[i];
            g.text(font, Component.literal(name), (int) Math.round(cx - font.width(name) / 2.0),
                    (int) Math.round(cy - 4), (faces >> i & 1) == 1 ? 0xFFEEF1F5 : 0xFF8B93A0, true);
        }
        int cw = BW * 2 + 2;
        BcUi.section(g, font, "Shader on", x + BX, y + VY0 - 10, cw);
        BcUi.section(g, font, "Quick sets", x + BX, y + VY0 + 56, cw);
        for (Button b : buttons()) {
            boolean hover = in(mouseX, mouseY, x + b.x(), y + b.y(), b.w(), 14);
            BcUi.button(g, font, x + b.x(), y + b.y(), b.w(), 14, b.label(),
                    BcUi.State.of(b.on(), hover, true));
        }
        String where = aimed == null ? "Aim at a light well or sky block"
                : "Aimed at " + (aimed.capped() ? "the first " : "") + aimKind.count(aimed.cells().size());
        g.textWithWordWrap(font, Component.literal(where), x + BX, y + VY0 + 138, cw, 0xFFD7DAE1, false);
    }

    private static void line(GuiGraphicsExtractor g, double[] a, double[] b, int w, int colour) {
        double dx = b[0] - a[0];
        double dy = b[1] - a[1];
        // Steps once per pixel along the longer axis. For identical points, n is 0 and max(1, n)
        // avoids dividing by zero while still drawing one square.
        int n = (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy)));
        for (int i = 0; i <= n; i++) {
            int x = (int) Math.round(a[0] + dx * i / Math.max(1, n));
            int y = (int) Math.round(a[1] + dy * i / Math.max(1, n));
            // Each step fills a w by w square centred on the point. A w of 1 gives single pixels.
            g.fill(x - w / 2, y - w / 2, x - w / 2 + w, y - w / 2 + w, colour);
        }
    }

    /**
     * One 64px icon from the shape sheet by index.
     */
    private void icon(GuiGraphicsExtractor g, int index, int x, int y, int size) {
        // The sheet is 18 icons wide. For example, index 20 gives u = 128 and v = 64.
        int u = index % 18 * ICON;
        int v = index / 18 * ICON;
        // Scales one 64px cell to size, so the palette and the editor share the same sheet.
        g.blit(RenderPipelines.GUI_TEXTURED, SHAPES, x, y, u, v, size, size, ICON, ICON,
                SHEET_W, SHEET_H);
    }

    // ---- rendering ------------------------------------------------------------------

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        super.extractBackground(g, mouseX, mouseY, partial);
        int x = leftPos;
        int y = topPos;
        BcUi.window(g, x, y, x + W, y + H);
        BcUi.masthead(g, font, title, x + 8, y + 4, W - 16);
        String tool = menu.tool();
        for (int i = 0; i < tabs(); i++) {
            int tx = x + 8 + i * (TAB_W + 1);
            int ty = y + TAB_Y;
            // Highlighted by the menu's tool, so a tab click shows only once the menu reports the
            // new tool.
            boolean on = BuilderHammerItem.TOOLS.get(i).equals(tool);
            boolean hover = mouseX >= tx && mouseX < tx + TAB_W && mouseY >= ty && mouseY < ty + 14;
            BcUi.tab(g, font, tx, ty, TAB_W, 14, TOOL_NAMES[i], BcUi.State.of(on, hover, true));
        }
        if (facesView()) {
            backgroundFaces(g, mouseX, mouseY);
        } else {
            paintView(g, mouseX, mouseY);
        }

        // An unknown tool yields indexOf of -1, which is clamped to 0 and shows the Paint help.
        int toolIndex = Math.max(0, BuilderHammerItem.TOOLS.indexOf(tool));
        BcUi.help(g, font, facesView() && menu.live() ? LIVE_HELP : TOOL_HELP[toolIndex],
                x + 6, y + H - 33, x + W - 6, y + H - 5);
    }

    /**
     * Paint tool: the preset palette beside the live tile editor.
     */
    private void paintView(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // The preset order in HammerBrush.PRESETS sets each grid cell. The same i % 5 and i / 5
        // math is repeated in the tooltip and click code.
        int x = leftPos;
        int y = topPos;
        int sw = CELL - 1;
        BcUi.section(g, font, "Presets", x + GRID_X, y + GRID_Y - 12, 5 * CELL);
        BcUi.well(g, x + GRID_X - 2, y + GRID_Y - 2, x + GRID_X + 5 * CELL + 2, y + GRID_Y + 5 * CELL + 2);
        java.util.List<HammerBrush.Preset> presets = HammerBrush.PRESETS;
        for (int i = 0; i < presets.size(); i++) {
            int px = x + GRID_X + i % 5 * CELL;
            int py = y + GRID_Y + i / 5 * CELL;
            // Marks the preset whose shape matches the current brush, compared with sameShape().
            boolean on = presets.get(i).brush().sameShape(brush);
            boolean hover = mouseX >= px && mouseX < px + sw && mouseY >= py && mouseY < py + sw;
            if (on) {
                BcUi.bordered(g, px, py, px + sw, py + sw, 0xFFB9C6F2,
                        BcUi.fade(0xFF2B52F0, 0.45F));
            } else {
                BcUi.bordered(g, px, py, px + sw, py + sw, hover ? 0xFF8B93A0 : 0xFF2A2F3A,
                        0xFF181B23);
            }
            icon(g, presets.get(i).brush().icon(), px + 1, py + 1, sw - 2);
        }

        BcUi.section(g, font, "Custom: drag corners, click edges", x + ED_X, y + ED_Y - 12,
                W - ED_X - 6);
        BcUi.well(g, x + ED_X - 2, y + ED_Y - 2, x + W - 6, y + ED_Y + BIG + 34);
        // Anchored to the projected origin. Without lift, that is leftPos + 170 and topPos + 94,
        // minus 14 and 42, which puts the icon at ED_X + 10 and ED_Y + 6. Lift moves it up 14px
        // along with the handles.
        icon(g, brush.icon(), (int) Math.round(project(0, 0, 0)[0] - BIG / 8.0),
                (int) Math.round(project(0, 0, 0)[1] - BIG * 3 / 8.0), BIG);
        for (int e = 0; e < 4; e++) {
            int a = EDGE_CORNERS[e][0];
            int b = EDGE_CORNERS[e][1];
            double[] pa = handle(a);
            double[] pb = handle(b);
            // With auto edges on, no edge is drawn open and every mark turns grey, whatever the
            // stored edge flags say.
            boolean open = brush.autoEdges() ? false : brush.edge(EDGE_DIRS[e]);
            if (open) {
                line(g, pa, pb, 2, 0xFFB9C6F2);
            }
            double[] m = edgeMark(e);
            int mx = (int) Math.round(m[0]);
            int my = (int) Math.round(m[1]);
            int fill = brush.autoEdges() ? 0xFF5A616E : open ? 0xFFB9C6F2 : 0xFF0B0C10;
            BcUi.bordered(g, mx - 4, my - 4, mx + 4, my + 4, 0xFF06070A, fill);
        }
        // Indexed by corner height 0..2.
        int[] heightColour = {0xFF6FB3E8, 0xFF7FD48A, 0xFFE8A35A};
        for (int i = 0; i < 4; i++) {
            double[] h = handle(i);
            // Vertical guide from the corner's floor point up to its handle.
            double[] f = project(CORNER_XZ[i][0], 0, CORNER_XZ[i][1]);
            line(g, f, h, 1, 0x80FFFFFF);
            int hx = (int) Math.round(h[0]);
            int hy = (int) Math.round(h[1]);
            boolean hot =
                    dragging == i || (Math.abs(mouseX - hx) <= 5 && Math.abs(mouseY - hy) <= 5);
            BcUi.bordered(g, hx - 5, hy - 5, hx + 5, hy + 5, 0xFF06070A,
                    hot ? 0xFFEEF1F5 : heightColour[brush.corner(i)]);
        }
        g.text(font, Component.literal(brush.describe()), x + ED_X + 2, y + ED_Y + BIG + 2, 0xFFD7DAE1, false);
        String[] toggles = {brush.foldNeSw() ? "Fold /" : "Fold \\",
                brush.lift() ? "Lift \u00BD" : "Lift 0",
                "Auto"};
        // Fold never shows as on; its label shows which diagonal is set.
        boolean[] states = {false, brush.lift(), brush.autoEdges()};
        for (int i = 0; i < 3; i++) {
            int[] t = toggle(i);
            boolean hover = mouseX >= t[0] && mouseX < t[0] + 40 && mouseY >= t[1] && mouseY < t[1] + 14;
            BcUi.button(g, font, t[0], t[1], 40, 14, toggles[i], BcUi.State.of(states[i], hover, true));
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // The masthead already draws the title.
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // In the Faces view, a hovered face's tip overrides any button tip, and nothing below is
        // shown.
        super.extractTooltip(g, mouseX, mouseY);
        if (facesView()) {
            String tip = null;
            for (Button b : buttons()) {
                if (b.tip() != null && in(mouseX, mouseY, leftPos + b.x(), topPos + b.y(), b.w(), 14)) {
                    tip = b.tip();
                }
            }
            int f = hoverFace(mouseX, mouseY);
            if (f >= 0) {
                tip = FACE_NAMES[f] + ": click to switch the shader "
                        + ((faces >> f & 1) == 1 ? "off" : "on");
            }
            if (tip != null) {
                g.setTooltipForNextFrame(font, Component.literal(tip), mouseX, mouseY);
            }
            return;
        }
        java.util.List<HammerBrush.Preset> presets = HammerBrush.PRESETS;
        for (int i = 0; i < presets.size(); i++) {
            int px = leftPos + GRID_X + i % 5 * CELL;
            int py = topPos + GRID_Y + i / 5 * CELL;
            if (mouseX >= px && mouseX < px + CELL - 1 && mouseY >= py && mouseY < py + CELL - 1) {
                g.setTooltipForNextFrame(font, Component.literal(presets.get(i).name()), mouseX, mouseY);
            }
        }
        String[] tips = {"Fold: the diagonal a folded tile creases on",
                "Lift: raise the tile half a block (odd 45\u00B0 rows)",
                "Auto: edges open where no tile continues (the normal rule); click an edge marker to set it by hand"};
        for (int i = 0; i < 3; i++) {
            int[] t = toggle(i);
            if (mouseX >= t[0] && mouseX < t[0] + 40 && mouseY >= t[1] && mouseY < t[1] + 14) {
                g.setTooltipForNextFrame(font, Component.literal(tips[i]), mouseX, mouseY);
            }
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x();
        double my = event.y();
        if (event.button() == 0) {
            for (int i = 0; i < tabs(); i++) {
                int tx = leftPos + 8 + i * (TAB_W + 1);
                int ty = topPos + TAB_Y;
                if (mx >= tx && mx < tx + TAB_W && my >= ty && my < ty + 14) {
                    sendTool(i);
                    return true;
                }
            }
            if (facesView()) {
                java.util.List<Button> list = buttons();
                for (int i = 0; i < list.size(); i++) {
                    Button b = list.get(i);
                    if (in(mx, my, leftPos + b.x(), topPos + b.y(), b.w(), 14)) {
                        press(i);
                        return true;
                    }
                }
                // A press in the panel does not act yet. It records the start, and mouseReleased
                // or mouseDragged decides between a face click and a spin.
                if (in(mx, my, leftPos + VX0, topPos + VY0, VX1 - VX0, VY1 - VY0)) {
                    down = new double[]{mx, my, yaw, pitch};
                    spun = false;
                    return true;
                }
                return super.mouseClicked(event, doubleClick);
            }
            java.util.List<HammerBrush.Preset> presets = HammerBrush.PRESETS;
            for (int i = 0; i < presets.size(); i++) {
                int px = leftPos + GRID_X + i % 5 * CELL;
                int py = topPos + GRID_Y + i / 5 * CELL;
                if (mx >= px && mx < px + CELL - 1 && my >= py && my < py + CELL - 1) {
                    HammerBrush p = presets.get(i).brush();
                    // Presets keep the current lift rather than the preset's own.
                    send(p.withLift(brush.lift()));
                    return true;
                }
            }
            for (int i = 0; i < 4; i++) {
                double[] h = handle(i);
                // A handle catches clicks within 6px on each axis, which is a 13px square.
                if (Math.abs(mx - h[0]) <= 6 && Math.abs(my - h[1]) <= 6) {
                    dragging = i;
                    return true;
                }
            }
            for (int e = 0; e < 4; e++) {
                double[] m = edgeMark(e);
                if (Math.abs(mx - m[0]) <= 5 && Math.abs(my - m[1]) <= 5) {
                    // Setting an edge by hand first turns auto edges off, so the toggle starts
                    // from the stored flags.
                    HammerBrush base = brush.autoEdges() ? brush.withAutoEdges(false) : brush;
                    send(base.toggleEdge(EDGE_DIRS[e]));
                    return true;
                }
            }
            for (int i = 0; i < 3; i++) {
                int[] t = toggle(i);
                if (mx >= t[0] && mx < t[0] + 40 && my >= t[1] && my < t[1] + 14) {
                    HammerBrush next = switch (i) {
                        case 0 -> brush.withFold(!brush.foldNeSw());
                        case 1 -> brush.withLift(!brush.lift());
                        default -> brush.withAutoEdges(!brush.autoEdges());
                    };
                    send(next);
                    return true;
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Angles are recomputed from the press start, not added up per event, so the view follows
        // the pointer without drift. For example, 50px right gives start yaw + 1.0.
        if (down != null) {
            double ox = event.x() - down[0];
            double oy = event.y() - down[1];
            if (Math.hypot(ox, oy) > 3) {
                spun = true;
            }
            if (spun) {
                yaw = down[2] + ox * 0.02;
                // Pitch is clamped to ±1.45 rad, short of a quarter turn, so the cube cannot tip
                // over the top.
                pitch = Math.max(-1.45, Math.min(1.45, down[3] + oy * 0.02));
            }
            return true;
        }
        if (dragging >= 0) {
            double[] floor = project(CORNER_XZ[dragging][0], 0, CORNER_XZ[dragging][1]);
            // Each height step is 14 GUI pixels above the corner's floor point. For example, 20px
            // above gives round(1.43) = 1, and the result is clamped to 0..2.
            int h = (int) Math.round((floor[1] - event.y()) / 14.0);
            h = Math.max(0, Math.min(2, h));
            // Sends only when the height actually changes, not on every drag event.
            if (h != brush.corner(dragging)) {
                send(brush.withCorner(dragging, h));
            }
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (down != null) {
            // A press that never moved 3px counts as a click, which toggles the face under the
            // release point.
            if (!spun) {
                int f = faceAt(event.x() - leftPos, event.y() - topPos);
                if (f >= 0) {
                    sendFaces(faces ^ 1 << f);
                }
            }
            // Clears the press state so the next drag or release falls through to the corner
            // handle logic.
            down = null;
            spun = false;
            return true;
        }
        if (dragging >= 0) {
            // Ends a corner drag. The brush was already sent during the drag.
            dragging = -1;
            return true;
        }
        return super.mouseReleased(event);
    }
}
