package net.mcreator.bleachcraft.client.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.lwjgl.glfw.GLFW;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/** Shared layout and input handling for menu form screens: labelled rows (text fields, cycle
 *  rows, links and headers) followed by a line of chips. The caller builds the rows from
 *  suppliers and actions, draws the form each frame, and forwards keys and clicks to it. */
final class MenuForm {

    /** Form geometry, as fractions of the layout size. */
    private static final float FORM_TOP = 0.14f;
    private static final float FORM_TOP_UNDER_BAR = 0.20f;
    private static final float FORM_TOP_UNDER_NOTE = 0.25f;
    private static final float FORM_PITCH = 0.075f;
    private static final float ROW_RIGHT = 0.86f;

    /** Animation timings, in seconds: the selection strip opening, and the staggered deal of
     *  the rows. */
    private static final float OPEN_SECONDS = 0.12f;
    private static final float DEAL_STAGGER = 0.03f;
    private static final float DEAL_LENGTH = 0.09f;

    /** What a row holds and how it reacts to input. */
    enum Kind { TEXT, CYCLE, LINK, HEADER }

    /** The text-field surface a TEXT row drives. */
    interface Text {
        String value();

        int caret();

        boolean key(KeyEvent event);

        boolean chr(CharacterEvent event);
    }

    /** Wraps a MenuTextField as a form text field; its caret is always at the end of the value. */
    static Text of(MenuTextField field) {
        return new Text() {
            @Override
            public String value() {
                return field.value();
            }

            @Override
            public int caret() {
                // MenuTextField exposes no caret here, so the form treats the caret as sitting
                // after the last character.
                return field.value().length();
            }

            @Override
            public boolean key(KeyEvent event) {
                return field.keyPressed(event);
            }

            @Override
            public boolean chr(CharacterEvent event) {
                return field.charTyped(event);
            }
        };
    }

    /** One row of the form. */
    static final class Row {
        final Kind kind;
        final Supplier<String> label;
        Supplier<String> sublabel = () -> null;
        Supplier<String> value = () -> "";
        Supplier<String> description = () -> "";
        BooleanSupplier enabled = () -> true;
        BooleanSupplier invalid = () -> false;
        Text text;
        String placeholder = "";
        IntConsumerAction turn = dir -> {};
        Runnable run = () -> {};

        Row(Kind kind, Supplier<String> label) {
            this.kind = kind;
            this.label = label;
        }

        /** A smaller line beneath the label. */
        Row sub(Supplier<String> sub) {
            this.sublabel = sub;
            return this;
        }

        Row value(Supplier<String> v) {
            this.value = v;
            return this;
        }

        Row describe(Supplier<String> d) {
            this.description = d;
            return this;
        }

        Row enabled(BooleanSupplier e) {
            this.enabled = e;
            return this;
        }

        Row turn(IntConsumerAction a) {
            this.turn = a;
            return this;
        }

        Row run(Runnable r) {
            this.run = r;
            return this;
        }

        Row invalid(BooleanSupplier i) {
            this.invalid = i;
            return this;
        }

        Row text(Text field, String placeholder) {
            this.text = field;
            this.placeholder = placeholder;
            return this;
        }
    }

    @FunctionalInterface
    interface IntConsumerAction {
        /** Called with the direction turned: 1 right, -1 left. */
        void turn(int direction);
    }

    /** A button in the line under the rows; disabled chips are drawn greyed and skipped. */
    record Chip(Supplier<String> label, BooleanSupplier enabled, Supplier<String> description, Runnable run) {}

    List<Row> rows = new ArrayList<>();
    List<Chip> chips = new ArrayList<>();
    /** An optional note drawn above the rows; while one is shown the rows start further down. */
    Supplier<String> note = () -> null;
    /** Whether the rows start lower, below a bar. */
    boolean underBar;
    /** The selected row; rows.size() means the chips line. */
    int at;
    /** The selected chip while the chips line is selected. */
    int chip;
    /** Animation start times. */
    private long selectedAt = System.nanoTime();
    private long dealt = System.nanoTime();
    /** Hit boxes recorded each draw: {x0, y0, x1, y1, rowIndex, extra}, where extra is a row's
     *  control centre x, or the chip index for a chip (whose rowIndex is rows.size()). */
    private final List<int[]> boxes = new ArrayList<>();

    /** Replaces the rows and chips, restarts the animations, and moves the selection off a row
     *  that cannot be selected. */
    void set(List<Row> rows, List<Chip> chips, boolean underBar) {
        this.rows = rows;
        this.chips = chips;
        this.underBar = underBar;
        // A selection past the end of a shorter row list falls onto the chips line. The chip index
        // is kept as it was, within a shorter chips list.
        this.at = Math.min(this.at, rows.size());
        this.chip = Math.min(this.chip, Math.max(0, chips.size() - 1));
        this.dealt = System.nanoTime();
        this.selectedAt = System.nanoTime();
        // The clamp above can leave at on rows.size(), which is the chips line. Only a row index
        // is checked for usability. Stepping forward from an unusable row ends on the next usable
        // row or on the chips line.
        if (this.at < rows.size() && !usable(rows.get(this.at))) step(1);
    }

    private static boolean usable(Row row) {
        return row.kind != Kind.HEADER && row.enabled.getAsBoolean();
    }

    /** Restarts the deal animation of the rows. */
    void deal() {
        this.dealt = System.nanoTime();
    }

    /** Plays the press sound for an activated row or chip. */
    private static void click() {
        MenuSounds.press();
    }

    private boolean onChips() {
        return at >= rows.size();
    }

    /** The description of the selected row or chip. */
    String description() {
        // An out-of-range chip index gives an empty description rather than an exception. The row
        // branch needs at to be a valid row index whenever at < rows.size().
        if (onChips()) return chip < chips.size() ? chips.get(chip).description().get() : "";
        return rows.get(at).description.get();
    }

    /** Moves the selection to the next usable row in the given direction, skipping headers and
     *  disabled rows; stops at the first row and at the chips line. */
    void step(int direction) {
        int candidate = this.at;
        do {
            candidate += direction;
            // Moving past the first row or past the chips line leaves the selection where it was
            // and does not restart the strip animation. Index rows.size() is always an acceptable
            // stop, so stepping down always reaches the chips line.
            if (candidate < 0 || candidate > this.rows.size()) return;
        } while (candidate != this.rows.size() && !usable(this.rows.get(candidate)));
        this.at = candidate;
        this.selectedAt = System.nanoTime();
        // a disabled chip is not kept selected; move to the first enabled one
        if (this.onChips() && (this.chip >= this.chips.size() || !this.chips.get(this.chip).enabled().getAsBoolean()))
            for (int c = 0; c < this.chips.size(); c++)
                if (this.chips.get(c).enabled().getAsBoolean()) {
                    this.chip = c;
                    return;
                }
    }

    /** Up/down move between the rows and onto the chips; left/right turn a cycle row or walk the
     *  chips; Enter activates the selected row or chip (other rows move on), Space activates a
     *  non-text row; remaining keys go to a selected TEXT row. Returns whether the key was
     *  handled. */
    boolean key(KeyEvent event) {
        int key = event.key();
        Row row = this.onChips() ? null : this.rows.get(this.at);
        if (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_UP) {
            this.step(key == GLFW.GLFW_KEY_DOWN ? 1 : -1);
            return true;
        }
        if (row != null && row.kind == Kind.CYCLE && (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT)) {
            if (row.enabled.getAsBoolean()) row.turn.turn(key == GLFW.GLFW_KEY_RIGHT ? 1 : -1);
            return true;
        }
        if (this.onChips() && (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT)) {
            // walk the chips line, skipping disabled chips
            int direction = key == GLFW.GLFW_KEY_RIGHT ? 1 : -1;
            // The walk stops at either end without wrapping. If no enabled chip lies in that
            // direction, the selection stays.
            for (int c = this.chip + direction; c >= 0 && c < this.chips.size(); c += direction)
                if (this.chips.get(c).enabled().getAsBoolean()) {
                    this.chip = c;
                    break;
                }
            return true;
        }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            if (this.onChips()) {
                // The chip index is used as it stands. A chips line with no chips would fail here.
                Chip chip = this.chips.get(this.chip);
                if (chip.enabled().getAsBoolean()) {
                    click();
                    chip.run().run();
                }
            } else if (row.kind == Kind.CYCLE) {
                if (row.enabled.getAsBoolean()) {
                    click();
                    row.turn.turn(1);
                }
            } else if (row.kind == Kind.LINK) {
                if (row.enabled.getAsBoolean()) {
                    click();
                    row.run.run();
                }
            } else this.step(1);
            return true;
        }
        if (key == GLFW.GLFW_KEY_SPACE && row != null && row.kind != Kind.TEXT) {
            if (row.enabled.getAsBoolean()) {
                click();
                if (row.kind == Kind.CYCLE) row.turn.turn(1); else row.run.run();
            }
            return true;
        }
        // Only keys the earlier branches did not consume reach the field. The arrow keys, Enter
        // and Space are already handled above. This covers Space on a TEXT row, which goes to the
        // field as a key.
        if (row != null && row.kind == Kind.TEXT && row.text != null) return row.text.key(event);
        return false;
    }

    /** A typed character, for the selected row when it is a TEXT row. */
    boolean chr(CharacterEvent event) {
        if (!this.onChips() && this.rows.get(this.at).kind == Kind.TEXT && this.rows.get(this.at).text != null)
            return this.rows.get(this.at).text.chr(event);
        return false;
    }

    /** Whether a TEXT row is selected. */
    boolean typing() {
        return !this.onChips() && this.rows.get(this.at).kind == Kind.TEXT;
    }

    /** Selects and activates the row or chip under a point; the left half of a CYCLE row turns it
     *  backwards. Returns whether the point hit the form. */
    boolean click(float x, float y) {
        // Boxes are tested in the order they were added, rows before chips, and the first hit
        // wins. Edges are half-open: x0 and y0 are inside the box, x1 and y1 are not. The boxes
        // come from the last draw, so a click made before any draw hits nothing.
        for (int[] box : this.boxes) if (!(x < box[0]) && !(x >= box[2]) && !(y < box[1]) && !(y >= box[3])) {
            if (box[4] < this.rows.size()) {
                Row row = this.rows.get(box[4]);
                // a header or disabled row takes the click without being selected
                if (!usable(row)) return true;
                this.at = box[4];
                this.selectedAt = System.nanoTime();
                if (row.kind == Kind.CYCLE) {
                    click();
                    // The clicked point is compared with the control's centre x stored in box[5].
                    // Left of the centre turns the row by -1, and the centre or right of it turns
                    // the row by +1.
                    row.turn.turn(x < box[5] ? -1 : 1);
                } else if (row.kind == Kind.LINK) {
                    click();
                    row.run.run();
                }
            } else {
                Chip chip = this.chips.get(box[5]);
                this.at = this.rows.size();
                this.chip = box[5];
                // A click on a disabled chip still moves the selection onto it, unlike a disabled
                // row, but it does not run the chip.
                if (chip.enabled().getAsBoolean()) {
                    click();
                    chip.run().run();
                }
            }
            return true;
        }
        return false;
    }

    /** Tracks the selection for the hover sound. */
    private final MenuSounds.Hover hover = new MenuSounds.Hover();

    /** Draws the note, the rows and the chips, and returns the centre y of the selected row or
     *  chip (0 when none is drawn). */
    float draw(GuiGraphicsExtractor graphics, Font font, MenuMetrics m, MenuFrame frame) {
        // The hover key joins the row index with the chip index, or -1 while on a row, for example
        // "2:-1" or "5:1". Moving between chips therefore also counts as a selection change.
        this.hover.track(this.at + ":" + (this.at >= this.rows.size() ? this.chip : -1));
        int t2 = m.t2();
        int t3 = m.t3();
        // rows are taller when any of them carries a sublabel
        boolean tall = this.rows.stream().anyMatch(r -> r.sublabel.get() != null);
        // Rows are 26 or 20 units tall, scaled by t2. The pitch keeps at least 6 units of gap
        // between rows: with t2 = 2 and tall rows, rowH is 52 and the pitch is at least 64 pixels.
        int rowH = (tall ? 26 : 20) * t2;
        String noteText = this.note.get();
        float top = (noteText != null ? FORM_TOP_UNDER_NOTE : this.underBar ? FORM_TOP_UNDER_BAR : FORM_TOP)
                * m.height();
        float pitch = Math.max(MenuForm.FORM_PITCH * m.height(), rowH + 6 * t2);
        float inset = MenuFrame.inset(m);
        float right = ROW_RIGHT * m.width() + 28 * t2;
        boolean still = MenuGround.still();
        this.boxes.clear();
        float stripeY = 0f;
        // the note, wrapped to the row width, above the rows
        if (noteText != null) {
            float noteY = FORM_TOP * m.height() - 4 * t2;
            int nx = Math.round(MenuChrome.ribbonX(m, noteY + 63 * t2) + inset + 8 * t2);
            int ny = Math.round(noteY);
            int budget = Math.round(ROW_RIGHT * m.width()) - nx;
            for (String ln : CharacterSelectType.wrap(font, noteText, t2, t2, budget)) {
                MenuType.draw(graphics, font, ln, nx, ny, t2, 1f, 0xFFFF6B66);
                ny += 21 * t2;
            }
        }
        for (int i = 0; i < this.rows.size(); i++) {
            Row row = this.rows.get(i);
            // the deal: rows slide in one after another unless the ground is still
            float dealt = still ? 1f : MenuPaint.heldStep(MenuPaint.progress(MenuForm.seconds(this.dealt), i * DEAL_STAGGER, i * DEAL_STAGGER + DEAL_LENGTH), 3);
            if (dealt <= 0f) continue;
            float centreY = top + (i + 0.5f) * pitch;
            int y0 = Math.round(centreY - rowH / 2f);
            // An unfinished row is shifted left by up to 3 units, and the shift shrinks to 0 as
            // the deal completes.
            int svx = dealt >= 1f ? 0 : -Math.round((1f - dealt) * 3f) * t2;
            int x0 = Math.round(MenuChrome.ribbonX(m, centreY) + inset) + svx;
            boolean selected = i == this.at;
            boolean ok = row.enabled.getAsBoolean();
            if (row.kind == Kind.HEADER) {
                // a header shows only its label
                MenuType.draw(graphics, font, row.label.get(), x0 + 8 * t2,
                        y0 + (rowH - 16 * t2) / 2, t2, 4f, MenuPaint.fade(0xFF8B93A0, dealt));
                continue;
            }
            int x1 = Math.round(right - 36 * t2) + svx;
            // The value slot is 0.40 of the layout width wide and ends at x1. The label is
            // ellipsised to the space before the slot.
            int vx = Math.round(0.40f * m.width());
            int valLeft = x1 - vx;
            // the whole row is clickable; the control's centre x tells which side was clicked
            this.boxes.add(new int[] {x0, y0, Math.round(right), y0 + rowH, i, (valLeft + x1) / 2});
            // the selected row gets the opening strip, striped rows a faint one
            if (selected) {
                stripeY = centreY;
                // The strip opens over 0.12 s, measured from the last selection change.
                frame.drawStrip(graphics, m, y0, right + svx, t2, rowH / t2,
                        MenuPaint.heldStep(MenuForm.seconds(this.selectedAt) / OPEN_SECONDS, 3), dealt);
            } else if (MenuChrome.striped(i)) {
                frame.drawStrip(graphics, m, y0, right + svx, t2, rowH / t2, 1f, dealt * 0.08f);
            }
            int ink = !ok ? 0xFF5A616E : selected ? 0xFF0A0C11 : 0xFFD7DAE1;
            // the label is centred alone, or sits on top when a sublabel follows
            String sub = row.sublabel.get();
            int topY = sub == null ? y0 + (rowH - 16 * t2) / 2 : y0 + 2 * t2;
            String name = CharacterSelectType.ellipsise(font, row.label.get(), t2, (selected ? 2 : 1) * t2, valLeft - x0 - 16 * t2);
            MenuType.draw(graphics, font, name, x0 + 8 * t2, topY, t2,
                    selected ? 2f : 1f, MenuPaint.fade(ink, dealt));
            if (sub != null) {
                int subInk = !ok ? 0xFF5A616E : selected ? 0x990A0C11 : 0xFF8B93A0;
                MenuType.draw(graphics, font, CharacterSelectType.ellipsise(font, sub, t3, t3, valLeft - x0 - 16 * t2), x0 + 8 * t2,
                        topY + 16 * t2 + 2 * t2, t3, 1f, MenuPaint.fade(subInk, dealt));
            }
            int vy = y0 + (rowH - 20 * t2) / 2;
            int valueInk = !ok ? 0xFF5A616E : selected ? 0xFF0A0C11 : 0xFFEEF1F5;
            switch (row.kind) {
                case TEXT -> drawText(graphics, font, m, row, valLeft, vy, vx, selected, dealt);
                case CYCLE -> {
                    int arrowInk = !ok ? 0xFF5A616E : selected ? 0xFF0A0C11 : 0xFFB7BEC9;
                    MenuTextures.Tex left = frame.icon("arrow_left", MenuIcons.ARROW_LEFT);
                    MenuTextures.Tex right2 = frame.icon("arrow_right", MenuIcons.ARROW_RIGHT);
                    int ay = Math.round(centreY - 7 * t2 / 2f);
                    MenuTextures.draw(graphics, left, valLeft + 2 * t2, ay, t2, MenuPaint.fade(arrowInk, dealt));
                    MenuTextures.draw(graphics, right2, x1 - 6 * t2, ay, t2, MenuPaint.fade(arrowInk, dealt));
                    String vt = CharacterSelectType.ellipsise(font, row.value.get(), t2, t2, vx - 20 * t2);
                    MenuType.drawCentred(graphics, font, vt, (valLeft + x1) / 2f, vy + 2 * t2, t2, 1f, MenuPaint.fade(valueInk, dealt));
                }
                case LINK -> {
                    MenuTextures.Tex arrow = frame.icon("link", MenuIcons.LINK);
                    int arrowInk = !ok ? 0xFF5A616E : selected ? 0xFF0A0C11 : 0xFFB7BEC9;
                    MenuTextures.draw(graphics, arrow, x1 - arrow.width() * t2, Math.round(centreY - arrow.height() * t2 / 2f), t2, MenuPaint.fade(arrowInk, dealt));
                }
                default -> {
                }
            }
        }
        // the chips, in a line below the rows, starting at the ribbon's edge
        float chipsY = top + (this.rows.size() + 0.9f) * pitch;
        int x = Math.round(MenuChrome.ribbonX(m, chipsY) + inset + 8 * t2);
        int h = 24 * t2;
        int y = Math.round(chipsY - h / 2f);
        for (int c = 0; c < this.chips.size(); c++) {
            Chip chip = this.chips.get(c);
            String txt = chip.label().get();
            int chipW = MenuType.width(font, txt, t2, 1f) + 12 * t2;
            this.boxes.add(new int[] {x, y, x + chipW, y + h, this.rows.size(), c});
            boolean ok = chip.enabled().getAsBoolean();
            boolean touched = this.onChips() && this.chip == c;
            if (touched) {
                stripeY = chipsY;
                // the selected chip gets a paper backing
                MenuTextures.Tex paper = frame.textures.get("form_chip_" + c + "_" + chipW, (chipW / t2) + "x" + (h / t2),
                        () -> MenuChrome.paintChip(Math.max(1, chipW / t2), Math.max(1, h / t2)));
                MenuTextures.draw(graphics, paper, x, y, t2, 0xFFFFFFFF);
            }
            int chipInk = !ok ? 0xFF5A616E : touched ? 0xFF0A0C11 : 0xFFB7BEC9;
            MenuType.draw(graphics, font, txt, x + 6 * t2, y + 4 * t2, t2, 1f, chipInk);
            x += chipW + 6 * t2;
        }
        // When the selected row is not drawn, this returns 0. That happens before the row has been
        // dealt in, or when the selected row is a header.
        return stripeY;
    }

    /** Draws a text field in a row's value slot: the text trimmed to fit around the caret, the
     *  placeholder when empty, and a blinking caret while selected. */
    private void drawText(GuiGraphicsExtractor graphics, Font font, MenuMetrics m, Row row, int x, int y, int w, boolean sel, float ease) {
        int t2 = m.t2();
        int h = 20 * t2;
        graphics.fill(x, y, x + w, y + h, MenuPaint.fade(sel ? 0x120A0C11 : 0x8C07080C, ease));
        graphics.fill(x, y + h - t2, x + w, y + h, MenuPaint.fade(sel ? 0xFF2B52F0 : 0x8CB7BEC9, ease));
        String value = row.text == null ? row.value.get() : row.text.value();
        // the caret clamped to the text's end
        int caret = row.text == null ? value.length() : Math.min(value.length(), row.text.caret());
        int x0 = x + 4 * t2;
        int y0 = y + 2 * t2;
        int strip = w - 8 * t2;
        String shown = value;
        int shownCaret = caret;
        // trim from the start while the caret is in the right half, from the end otherwise
        while (shown.length() > 1 && MenuType.width(font, shown, t2, 1f) > strip) {
            if (shownCaret > shown.length() / 2) {
                shown = shown.substring(1);
                shownCaret--;
            } else {
                shown = shown.substring(0, shown.length() - 1);
            }
        }
        if (value.isEmpty()) {
            // a disabled empty field shows neither placeholder nor caret
            if (!row.enabled.getAsBoolean()) return;
            MenuType.draw(graphics, font, CharacterSelectType.ellipsise(font, row.placeholder, t2, t2, strip), x0, y0, t2, 1f, MenuPaint.fade(sel ? 0x730A0C11 : 0xFF8B93A0, ease));
        } else {
            int valueInk = row.invalid.getAsBoolean() ? 0xFFFF6B66 : sel ? 0xFF0A0C11 : 0xFFEEF1F5;
            MenuType.draw(graphics, font, shown, x0, y0, t2, 1f, MenuPaint.fade(valueInk, ease));
        }
        // The caret blinks at 1 Hz: it is drawn for the even half-second slots of the wall clock,
        // 500 ms on and 500 ms off.
        if (sel && System.currentTimeMillis() / 500 % 2 == 0) {
            // The caret x is the width of the shown text before it plus one unit of gap, and 0
            // when the caret is at or before the start. The substring end is clamped to shown's
            // length, since trimming from the end can leave shownCaret past the last shown
            // character.
            int cx = x0 + (shownCaret <= 0 ? 0 : MenuType.width(font, shown.substring(0, Math.min(shownCaret, shown.length())), t2, 1f) + t2);
            graphics.fill(cx, y0, cx + t2, y0 + 8 * 2 * t2, MenuPaint.fade(0xFF2B52F0, ease));
        }
    }

    /** Seconds elapsed since a System.nanoTime() stamp. */
    private static float seconds(long since) {
        // This converts nanoseconds to seconds, 1e9 ns per second. It is measured with the
        // monotonic clock, so it is unaffected by changes to the wall clock.
        return (System.nanoTime() - since) / 1_000_000_000f;
    }
}
