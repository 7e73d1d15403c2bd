package net.mcreator.bleachcraft.client.espada;

import net.mcreator.bleachcraft.client.division.DivisionPickerLayout;
import net.mcreator.bleachcraft.client.division.DivisionPickerState;

/**
 * Espada picker hitboxes - ten numeral cards in two rows of five, plus
 * the choose button and the confirm dialog.
 */
public final class EspadaPickerLayout {

    private EspadaPickerLayout() {
    }

    public static final int W = 480, H = 270, COUNT = 10;
    /** One numeral's card. */
    public static final int CARD_W = 80, CARD_H = 84;
    /** Horizontal step between cards in a row. */
    static final int PITCH = 84;
    /** Top edge of each card row. */
    private static final int[] ROW_Y = {50, 140};

    public static final DivisionPickerLayout.Box BOARD = DivisionPickerLayout.BOARD;
    public static final DivisionPickerLayout.Box CHOOSE = new DivisionPickerLayout.Box(330, 239, 120, 18);
    /** Centred on the screen. */
    public static final DivisionPickerLayout.Box DIALOG = new DivisionPickerLayout.Box(110, 70, 260, 130);
    public static final DivisionPickerLayout.Box YES = new DivisionPickerLayout.Box(DIALOG.x() + 92, DIALOG.y() + 100, 72, 18);
    public static final DivisionPickerLayout.Box NO = new DivisionPickerLayout.Box(DIALOG.x() + 172, DIALOG.y() + 100, 72, 18);

    public static boolean valid(int n) {
        return n >= 1 && n <= COUNT;
    }

    /** Numeral {@code n}'s card, 1-10. */
    public static DivisionPickerLayout.Box card(int n) {
        // Numerals 1-5 are on the top row and 6-10 below, 84 apart starting at x 32; for example 7
        // sits at x 116, y 140.
        return new DivisionPickerLayout.Box(32 + ((n - 1) % 5) * PITCH, ROW_Y[n <= 5 ? 0 : 1], CARD_W, CARD_H);
    }

    public static DivisionPickerLayout.Hit hit(DivisionPickerState.Mode mode, int x, int y) {
        if (mode == DivisionPickerState.Mode.CONFIRM) {
            if (YES.contains(x, y)) return new DivisionPickerLayout.Hit(DivisionPickerLayout.Target.YES, 0);
            return NO.contains(x, y) ? new DivisionPickerLayout.Hit(DivisionPickerLayout.Target.NO, 0) : DivisionPickerLayout.Hit.NONE;
        }
        // Outside BROWSE and CONFIRM nothing is hit.
        if (mode != DivisionPickerState.Mode.BROWSE) return DivisionPickerLayout.Hit.NONE;

        // Cards are 80 wide on an 84 pitch, so the 4-pixel gaps between them hit no card.
        for (int n = 1; n <= COUNT; n++) if (card(n).contains(x, y)) return new DivisionPickerLayout.Hit(DivisionPickerLayout.Target.CARD, n);
        return CHOOSE.contains(x, y) ? new DivisionPickerLayout.Hit(DivisionPickerLayout.Target.CHOOSE, 0) : DivisionPickerLayout.Hit.NONE;
    }

    public enum Dir { LEFT, RIGHT, UP, DOWN }

    /** Keyboard movement on the grid - clamped, never wrapping; up and
     * down switch rows within the same column. */
    public static int move(int n, Dir dir) {
        return switch (dir) {
            case LEFT -> Math.max(1, n - 1);
            case RIGHT -> Math.min(COUNT, n + 1);
            // Up and down only swap between matching columns, such as 3 and 8; in the edge row
            // they stay put.
            case UP -> n > 5 ? n - 5 : n;
            case DOWN -> n <= 5 ? n + 5 : n;
        };
    }
}
