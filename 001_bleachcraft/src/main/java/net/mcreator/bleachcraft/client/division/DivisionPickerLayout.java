package net.mcreator.bleachcraft.client.division;

/**
 * Deterministic geometry for the Division-choice screen. Everything here is in texels of the
 * 480×270 plane, so hit-testing matches the painted pixels; pointer positions are converted once,
 * in the screen.
 */
public final class DivisionPickerLayout {

    // ---------------------------------------------------------------------------------------
    // The canvas.
    // ---------------------------------------------------------------------------------------
    public static final int W = 480;
    public static final int H = 270;

    public static final int DIVISIONS = 13;

    public static final int CARD_W = 50;
    public static final int CARD_H = 58;

    /** Card width plus the gutter between cards: the step from one card to the next. */
    static final int PITCH = 54;

    /** Row tops: 1-4, 5-9, 10-13. */
    private static final int[] ROW_Y = {52, 116, 180};

    /** Axis-aligned rectangle in texels (origin top-left). */
    public record Box(int x, int y, int w, int h) {
        public boolean contains(int px, int py) {
            // The right and bottom edges are exclusive, so a box of width w covers exactly w
            // texels.
            return px >= x && py >= y && px < x + w && py < y + h;
        }

        public Box down(int dy) {
            return new Box(x, y + dy, w, h);
        }
    }

    /** The board itself. */
    public static final Box BOARD = new Box(20, 10, 440, 252);

    /** The right page with the selected Division's details. */
    public static final Box DETAIL = new Box(312, 50, 140, 190);

    /** The Choose button at the foot of the detail page. */
    public static final Box CHOOSE = new Box(DETAIL.x() + 10, DETAIL.y() + 160, 120, 18);

    /** The confirmation notice, centred on the board. */
    public static final Box DIALOG = new Box(120, 78, 240, 118);

    // The two answers of the confirmation notice.
    public static final Box YES = new Box(DIALOG.x() + 76, DIALOG.y() + 88, 72, 18);
    /**
     * YES spans 76 to 148 and NO spans 156 to 228 from the dialog's left edge, leaving an 8-texel
     * gap that hits nothing.
     */
    public static final Box NO = new Box(DIALOG.x() + 156, DIALOG.y() + 88, 72, 18);

    /** What a pointer position is over. */
    public enum Target {
        NONE,
        CARD,
        CHOOSE,
        YES,
        NO
    }

    public record Hit(Target target, int division) {
        /**
         * Division 0 means no card; only CARD hits carry a division from 1 to 13.
         */
        public static final Hit NONE = new Hit(Target.NONE, 0);

        public boolean is(Target t) {
            return target == t;
        }

        public boolean card(int n) {
            return target == Target.CARD && division == n;
        }
    }

    private DivisionPickerLayout() {}

    public static boolean valid(int division) {
        return division >= 1 && division <= DIVISIONS;
    }

    /** Row 0 holds divisions 1-4, row 1 five through nine, row 2 the last four. */
    public static int row(int n) {
        // Any n above 9 lands in row 2, and any n below 1 in row 0, so callers should check
        // valid() first.
        return n <= 4 ? 0 : n <= 9 ? 1 : 2;
    }

    static int first(int row) {
        return row == 0 ? 1 : row == 1 ? 5 : 10;
    }

    static int count(int row) {
        return row == 1 ? 5 : 4;
    }

    /**
     * A card's box. Rows of four are shifted by half a step so they sit centred under the row of
     * five.
     */
    public static Box card(int n) {
        int r = row(n);
        int shift = (r == 1 ? 0 : PITCH / 2);
        // Worked example: division 7 is in row 1 with no shift, so x = 31 + (7 - 5) * 54 = 139;
        // division 2 is in row 0, so x = 31 + 27 + 54 = 112.
        int x = 31 + shift + (n - first(r)) * PITCH;
        return new Box(x, ROW_Y[r], CARD_W, CARD_H);
    }

    /**
     * Which part of the board the pointer is over. Clicking a line or the margin between cards
     * hits nothing.
     */
    public static Hit hit(DivisionPickerState.Mode mode, int x, int y) {
        if (mode == DivisionPickerState.Mode.CONFIRM) {
            if (YES.contains(x, y)) return new Hit(Target.YES, 0);
            if (NO.contains(x, y)) return new Hit(Target.NO, 0);
            return Hit.NONE;
        }
        // STAMP, or any mode other than BROWSE and CONFIRM, hits nothing, so a click during the
        // closing delay has no effect.
        if (mode != DivisionPickerState.Mode.BROWSE) return Hit.NONE;
        for (int n = 1; n <= DIVISIONS; n++) {
            // Cards never overlap, so the first box that contains the point is the only one that
            // can.
            if (card(n).contains(x, y)) return new Hit(Target.CARD, n);
        }
        if (CHOOSE.contains(x, y)) return new Hit(Target.CHOOSE, 0);
        return Hit.NONE;
    }

    public enum Dir {
        LEFT,
        RIGHT,
        UP,
        DOWN
    }

    /**
     * Keyboard travel. Left/right stop at the first and last Division instead of wrapping.
     */
    public static int move(int n, Dir dir) {
        if (dir == Dir.LEFT) return Math.max(1, n - 1);
        if (dir == Dir.RIGHT) return Math.min(DIVISIONS, n + 1);
        // Left and right follow division numbers, not rows, so RIGHT from 4 goes to 5 on the next
        // row.
        int r = row(n) + (dir == Dir.UP ? -1 : 1);
        if (r < 0 || r > 2) return n;
        // Up/down picks the card in the neighbouring row whose x is closest.
        int cx = card(n).x();
        int best = n;
        int bestD = Integer.MAX_VALUE;
        for (int m = first(r); m < first(r) + count(r); m++) {
            int d = Math.abs(card(m).x() - cx);
            // A strict less-than keeps the lower-numbered card on a tie; from card 7 (x 139),
            // going up finds 3 at 139, distance 0.
            if (d < bestD) {
                bestD = d;
                best = m;
            }
        }
        return best;
    }

    // ---------------------------------------------------------------------------------------
    // Screen geometry: texels <-> physical pixels. Shared so the paint and the input cannot
    // disagree about where the face sits.
    // ---------------------------------------------------------------------------------------

    /** Largest whole scale that fits {@code width}×{@code height}, never below 1. */
    public static int scaleFor(int width, int height) {
        // Example: a 1920×1080 window gives min(4, 4) = 4; a window smaller than 480×270 still
        // gets 1, so the face overflows it.
        return Math.max(1, Math.min(width / W, height / H));
    }

    /**
     * Pointer position measured from the face's top-left, in texels. {@code px}/{@code py} arrive
     * in physical pixels; the result is floored so positions left of or above the face are
     * negative.
     */
    public static int[] texelAt(double px, double py, int fx, int fy, int scale) {
        // Floor rather than a cast, so -0.5 becomes -1 and not 0, and a pointer just left of the
        // face cannot hit column 0.
        return new int[] {(int) Math.floor((px - fx) / scale), (int) Math.floor((py - fy) / scale)};
    }
}
