package net.mcreator.bleachcraft.client.racepick;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.client.clanroll.ClanRollArt;
import net.mcreator.bleachcraft.client.clanroll.Texels;

/**
 * Paints the faction emblems:
 * <ul>
 * <li>{@code hollow}     — delegated to {@link RaceEmblems#paintEmblem};</li>
 * <li>{@code shinigami}  — a bone skull with cut-out eyes, nose and teeth, set in a tinted flame;</li>
 * <li>{@code human}      — a tinted heart with a bone ring hanging at its tip;</li>
 * <li>{@code quincy}     — a cyan disc with a five-point cross notched into it (also the fallback).</li>
 * </ul>
 * Shapes are defined in unit coordinates and scaled to the requested height.
 */
public final class FactionEmblems {

    private FactionEmblems() {
    }

    private static final int[] LINE = {0, 0, 0};            // outlines / mouth / skull holes
    private static final int[] PAPER = {246, 248, 251};     // white face plate
    private static final int[] BONE_BODY = {232, 226, 212};
    private static final int[] BONE_SHADE = {160, 152, 138};
    private static final int[] RIM_SHADE = {196, 214, 226};
    private static final int[] CUT = {8, 16, 38};            // the dark inside of the crest's notches
    private static final int[] CYAN_WHITE = {236, 252, 255};
    private static final int[] CYAN_LIGHT = {150, 236, 255};
    private static final int[] CYAN_MID = {44, 200, 248};
    private static final int[] CYAN_DEEP = {14, 104, 170};

    // -------------------------------------------------------------------------------------------
    // Outline rings — unit coordinates (u,v in [0,1]), given as the left half and mirrored across
    // u = 0.5. A third value on a point is passed through to the smoothing.
    // -------------------------------------------------------------------------------------------

    private static double[][] mirror(double[][] half) {
        List<double[]> out = new ArrayList<>(List.of(half));
        // Walks back from the second-to-last point to the second, so the first point (on the axis)
        // and the last point (on the axis) are not doubled when the ring is closed.
        for (int i = half.length - 2; i >= 1; i--) {
            double[] p = half[i];
            out.add(p.length > 2 ? new double[]{1 - p[0], p[1], p[2]} : new double[]{1 - p[0], p[1]});
        }
        return out.toArray(double[][]::new);
    }

    private static RaceEmblems.Mask unitPolygon(RaceEmblems.Mask m, double[][] ring, int W, int H, boolean smooth) {
        double[][] pts = new double[ring.length][];
        for (int i = 0; i < ring.length; i++) {
            double[] p = ring[i];
            // Maps unit coordinates into the inner area with a one-pixel margin on each side, left
            // for the outline; u = 0 gives x = 1 and u = 1 gives x = W - 1.
            double x = 1 + p[0] * (W - 2), y = 1 + p[1] * (H - 2);
            pts[i] = p.length > 2 ? new double[]{x, y, p[2]} : new double[]{x, y};
        }
        return m.polygon(smooth ? RaceEmblems.smoothLoop(pts) : pts);
    }

    // The flame behind the shinigami skull.
    private static final double[][] FLAME = mirror(new double[][]{
            {0.50, 0.00, 1.0}, {0.43, 0.14}, {0.38, 0.26, 1.0}, {0.30, 0.16},
            {0.22, 0.04, 1.0}, {0.12, 0.20}, {0.07, 0.38}, {0.00, 0.30, 1.0},
            {0.02, 0.56}, {0.10, 0.74}, {0.26, 0.86}, {0.50, 0.90},
    });

    // The skull, sitting in the lower part of the flame.
    private static final double[][] SKULL = mirror(new double[][]{
            {0.50, 0.26}, {0.34, 0.28}, {0.22, 0.37}, {0.18, 0.50},
            {0.21, 0.63}, {0.29, 0.70}, {0.30, 0.86}, {0.36, 0.98}, {0.50, 0.99},
    });

    private static final double[][] EYE = {{0.26, 0.46}, {0.46, 0.53}, {0.44, 0.63}, {0.30, 0.60}};
    private static final double[][] EYE_RIGHT = {{0.74, 0.46}, {0.54, 0.53}, {0.56, 0.63}, {0.70, 0.60}};
    private static final double[][] NOSE = {{0.47, 0.67}, {0.53, 0.67}, {0.50, 0.74}};

    // The human heart: two lobes with a dip at the top centre, tapering to the point at the bottom.
    private static final double[][] HEART = mirror(new double[][]{
            {0.50, 0.16, 1.0}, {0.36, 0.02}, {0.17, 0.00}, {0.04, 0.11},
            {0.00, 0.28}, {0.08, 0.45}, {0.27, 0.60}, {0.50, 0.72, 1.0},
    });

    /** A filled unit ellipse — used for the human emblem's ring and its hole. */
    private static RaceEmblems.Mask unitEllipse(RaceEmblems.Mask m, double u, double v, double ru, double rv, int W, int H) {
        double cx = 1 + u * (W - 2), cy = 1 + v * (H - 2);
        // The radii are held at 0.6 px or more, so the small hole still covers a pixel at small
        // sizes.
        double rx = Math.max(0.6, ru * (W - 2)), ry = Math.max(0.6, rv * (H - 2));
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                // Measures from pixel centres, hence the + 0.5.
                double dx = (x + 0.5 - cx) / rx, dy = (y + 0.5 - cy) / ry;
                if (dx * dx + dy * dy <= 1.0) m.set(x, y);
            }
        return m;
    }

    // -------------------------------------------------------------------------------------------
    // Human — a tinted heart with a bone ring at its tip.
    // -------------------------------------------------------------------------------------------
    private static Texels human(int H, RaceData.Tone t) {
        H = Math.max(10, H);
        int W = (int) Math.max(9, Math.round(H * 0.86));
        RaceEmblems.Mask heart = unitPolygon(new RaceEmblems.Mask(W, H), HEART, W, H, true);
        RaceEmblems.Mask ring = unitEllipse(new RaceEmblems.Mask(W, H), 0.50, 0.84, 0.20, 0.15, W, H);
        RaceEmblems.Mask hole = unitEllipse(new RaceEmblems.Mask(W, H), 0.50, 0.84, 0.07, 0.05, W, H);

        Texels out = new Texels(W, H);
        // The heart is painted without the ring area, so the bone ring sits in front of the
        // heart's tip.
        RaceEmblems.solid(out, heart.copy().subtract(ring), t.light(), t.mid(), t.deep(), null);
        RaceEmblems.solid(out, ring.copy().subtract(hole), PAPER, BONE_BODY, BONE_SHADE, null);
        // Ink the ring's hole, and the ring's edge where it overlaps the heart from above.
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                if (hole.get(x, y) || (ring.edge(x, y) && heart.get(x, y) && !ring.get(x, y - 1)))
                    out.put(x, y, LINE);
        RaceEmblems.outline(out);
        return out;
    }

    // -------------------------------------------------------------------------------------------
    // Shinigami — a bone skull with eyes, nose and teeth cut out, set in a tinted flame.
    // -------------------------------------------------------------------------------------------
    private static Texels shinigami(int H, RaceData.Tone t) {
        H = Math.max(10, H);
        int W = (int) Math.max(9, Math.round(H * 0.92));
        RaceEmblems.Mask flame = unitPolygon(new RaceEmblems.Mask(W, H), FLAME, W, H, true);
        RaceEmblems.Mask skull = unitPolygon(new RaceEmblems.Mask(W, H), SKULL, W, H, true);
        // Cutout: two slit eyes, nose (only when there's room), and the teeth.
        RaceEmblems.Mask holes = new RaceEmblems.Mask(W, H);
        unitPolygon(holes, EYE, W, H, false);
        unitPolygon(holes, EYE_RIGHT, W, H, false);
        // Below 14 px the nose triangle would be only a pixel or two, so it is left out.
        if (H >= 14) unitPolygon(holes, NOSE, W, H, false);
        // Mouth line at row 0.82, with two tooth gaps running down from it.
        int jawY = (int) Math.round(1 + 0.82 * (H - 2));
        int xl = (int) Math.round(1 + 0.37 * (W - 2));
        // Runs symmetrically from xl to W - 1 - xl; with W = 18, xl = 7 and the line covers x =
        // 7..10.
        for (int x = xl; x <= W - 1 - xl; x++) holes.set(x, jawY);
        int tx = (int) Math.round(1 + 0.43 * (W - 2) - 0.5);
        int ty0 = (int) Math.round(1 + 0.95 * (H - 2));
        // The two tooth gaps mirror each other as tx and W - 1 - tx, and they run from the mouth
        // line down to row 0.95.
        for (int y = jawY; y < ty0; y++) { holes.set(tx, y); holes.set(W - 1 - tx, y); }

        Texels out = new Texels(W, H);
        RaceEmblems.solid(out, flame.copy().subtract(skull), t.light(), t.mid(), t.deep(), null);
        // Cutouts are removed before the bone shading, so the holes read as ink and not as bone.
        RaceEmblems.solid(out, skull.copy().subtract(holes), PAPER, BONE_BODY, BONE_SHADE, null);
        // Ink the cutouts, only where they lie inside the skull.
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) if (holes.get(x, y) && skull.get(x, y)) out.put(x, y, LINE);
        // Ink the skull's outer edge against the flame, above the mouth.
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                // Considers skull edge pixels that are not cutouts and lie inside the flame; of
                // these, only pixels that touch non-skull on the left, the right or above are
                // inked.
                if (!(skull.edge(x, y) && !holes.get(x, y) && flame.get(x, y))) continue;
                boolean outside = !skull.get(x - 1, y) || !skull.get(x + 1, y) || !skull.get(x, y - 1);
                // Stops at the mouth line, so the jaw below it keeps no dark edge against the
                // flame.
                if (outside && y < jawY) out.put(x, y, LINE);
            }
        RaceEmblems.outline(out);
        return out;
    }

    // -------------------------------------------------------------------------------------------
    // Quincy — a cyan disc with a five-point cross notched into it.
    // -------------------------------------------------------------------------------------------

    /**
     * Whether the offset (dx, dy) from the disc centre lies in one of the five notches: each arm,
     * spaced 72° apart starting straight down, is a round bulb at 0.6 r joined to the centre by a
     * wedge that widens from 0.16 r out to the bulb.
     */
    private static boolean notchAt(double dx, double dy, double r) {
        for (int k = 0; k < 5; k++) {
            // Starts at pi/2, which points straight down in screen coordinates where y grows
            // downward, then steps 72 degrees per arm.
            double a = Math.PI / 2 + k * 2 * Math.PI / 5.0;
            double along = dx * StrictMath.cos(a) + dy * StrictMath.sin(a);
            double side = -dx * StrictMath.sin(a) + dy * StrictMath.cos(a);
            double bulbAt = r * 0.6;
            double bulb = r * 0.2;
            if (ClanRollArt.hypot(along - bulbAt, side) <= bulb) return true;
            double tipAt = r * 0.16;
            // The wedge half-width grows linearly from 0 at 0.16 r to the bulb radius at 0.6 r, so
            // it meets the bulb flush.
            if (along > tipAt && along < bulbAt && Math.abs(side) <= bulb * (along - tipAt) / (bulbAt - tipAt))
                return true;
        }
        return false;
    }

    private static Texels quincy(int H) {
        // Forces the size odd and at least 9, so the disc has a centre pixel; 10 becomes 11, 9
        // stays 9. The quincy crest ignores the tone and always uses its fixed cyan palette.
        H = Math.max(9, H) | 1;
        double c = H / 2.0;
        double r = c - 1.0;                 // the disc touches the cell
        Texels out = new Texels(H, H);
        int rim = r >= 9 ? 2 : 1;           // a pale rim, thicker on larger discs
        for (int y = 0; y < H; y++)
            for (int x = 0; x < H; x++) {
                double dx = x + 0.5 - c, dy = y + 0.5 - c;
                double d = ClanRollArt.hypot(dx, dy);
                if (d > r) continue;
                // Dot of the unit direction with (0.6, 0.8), negated, so it is +1 toward the
                // top-left and -1 toward the bottom-right; the centre pixel divides by 1 to avoid
                // dividing by zero.
                double facing = -(dx * 0.6 + dy * 0.8) / (d != 0 ? d : 1); // top-left facing
                int[] col;
                // The tests run in order: rim first, so notches never break the pale rim; then
                // notches; then a one-pixel highlight ring; then the flat interior split across
                // the diagonal.
                if (d > r - rim)
                    col = facing < -0.3 ? RIM_SHADE : PAPER;
                else if (notchAt(dx, dy, r))
                    col = notchAt(dx - 1.0, dy - 1.0, r) ? CUT : CYAN_DEEP; // lighter where the notch is offset by 1px
                else if (d > r - rim - 1.0)
                    col = facing > 0.2 ? CYAN_WHITE : CYAN_MID;
                else
                    col = (dx * 0.6 + dy * 0.8) / r > 0.35 ? CYAN_MID : CYAN_LIGHT;
                out.put(x, y, col);
            }
        RaceEmblems.outline(out);
        return out;
    }

    // -------------------------------------------------------------------------------------------
    // Dispatch
    // -------------------------------------------------------------------------------------------

    /** Paint one faction emblem at {@code H} px, tinted to {@code t}; unknown ids get the Quincy crest. */
    public static Texels paint(String id, int H, RaceData.Tone t) {
        return switch (id) {
            case "shinigami" -> shinigami(H, t);
            case "hollow" -> RaceEmblems.paintEmblem("hollow", H, t);
            case "human" -> human(H, t);
            // Any id other than the three named ones, null excepted, falls through to the quincy
            // crest; a null id throws from the switch.
            default -> quincy(H);
        };
    }

    /**
     * A finished faction medallion: the plate from {@link RaceEmblems#paintMedallion} with the
     * emblem centred on it.
     */
    public static Texels medallion(String id, int size, RaceData.Tone tone, double lit) {
        int border = (int) Math.max(2, Math.round(size * 0.08));
        int inset = (int) Math.max(1, Math.round(size * 0.05));
        // Plates of 24 px or larger get a clearance of 8; smaller plates get none.
        int clearance = size >= 24 ? 8 : 0;

        Texels out = RaceEmblems.paintMedallion(size, tone, lit, border, inset, clearance);

        // The Quincy crest fills the plate inside the border; the other emblems use a fixed share of the size.
        int h;
        // The quincy crest sits inside the border with one pixel to spare on each side; for size
        // 40 the border is 3 and the crest is 32, which quincy then rounds up to 33.
        if ("quincy".equals(id)) h = size - 2 * (border + 1);
        else h = (int) Math.round(size * ("shinigami".equals(id) ? 0.74 : 0.66));

        Texels emblem = paint(id, h, tone);
        // Centres the emblem; an odd difference rounds half up, so the leftover pixel goes to the
        // left or top.
        out.blit(emblem, (int) Math.round((size - emblem.cols) / 2.0),
                (int) Math.round((size - emblem.rows) / 2.0), 1.0);
        return out;
    }

    /** A small 14px mark: the emblem painted at 13px and centred, with no plate. */
    public static Texels rowMark(String id, RaceData.Tone t) {
        Texels out = new Texels(14, 14);
        // Painted at 13 and placed in a 14-pixel cell; emblems with a 10-pixel minimum still fit,
        // and the quincy crest at 13 stays odd.
        Texels e = paint(id, 13, t);
        out.blit(e, (int) Math.round((14 - e.cols) / 2.0), (int) Math.round((14 - e.rows) / 2.0), 1.0);
        return out;
    }
}
