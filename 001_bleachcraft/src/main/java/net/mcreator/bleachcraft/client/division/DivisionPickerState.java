package net.mcreator.bleachcraft.client.division;

import java.util.ArrayList;
import java.util.List;

/**
 * The interaction model of the Division-choice screen: pure state, no Minecraft types.
 */
public final class DivisionPickerState {

    public enum Mode {
        /** Surveying the thirteen. */
        BROWSE,
        /** The notice on top: nothing has been decided yet. */
        CONFIRM,
        /** The appointment is made; the screen closes shortly. */
        STAMP,
    }

    public enum Key {
        LEFT,
        RIGHT,
        UP,
        DOWN,
        /** Choose / agree. In CONFIRM it activates whichever answer has focus. */
        OK,
        /** Decline or leave. */
        BACK,
    }

    public enum Sound {
        MOVE,
        OPEN,
        BACK,
        STAMP,
    }

    /** What the screen must DO — the state decides, the screen executes. */
    public record Event(Type type, int division, Sound sound) {
        public enum Type {
            SOUND,
            CHOOSE,
            CANCEL,
        }
    }

    /** Delay after signing before the screen closes, in seconds. */
    public static final double STAMP_CLOSE = 0.8;

    private int selected = 1;
    private DivisionPickerLayout.Hit hover = DivisionPickerLayout.Hit.NONE;
    private DivisionPickerLayout.Hit pressed = DivisionPickerLayout.Hit.NONE;
    private Mode mode = Mode.BROWSE;
    /** The notice opens with NO focused, so Enter never signs by accident. */
    private boolean focusYes;
    private final double openedAt;
    private double modeAt;
    private final List<Event> events = new ArrayList<>();

    public DivisionPickerState(double now) {
        this.openedAt = now;
        this.modeAt = now;
    }

    // --- Read side ---------------------------------------------------------------------

    public int selected() {
        return selected;
    }

    public DivisionPickerLayout.Hit hover() {
        return hover;
    }

    public DivisionPickerLayout.Hit pressed() {
        return pressed;
    }

    public Mode mode() {
        return mode;
    }

    public boolean focusYes() {
        return focusYes;
    }

    public double openedAt() {
        return openedAt;
    }

    public double modeAt() {
        return modeAt;
    }

    public List<Event> drain() {
        // A copy is returned so that handling events cannot change the list while it is being
        // walked; new events wait for the next drain.
        List<Event> out = List.copyOf(events);
        events.clear();
        return out;
    }

    private void sound(Sound sound) {
        events.add(new Event(Event.Type.SOUND, 0, sound));
    }

    // --- Input --------------------------------------------------------------------------

    void setMode(Mode next, double now) {
        this.mode = next;
        this.modeAt = now;
        this.pressed = DivisionPickerLayout.Hit.NONE;
        if (next == Mode.CONFIRM) {
            // The notice always opens with NO focused.
            this.focusYes = false;
        }
    }

    /** Moves the cursor to a valid Division without choosing it. */
    public void select(int division) {
        // Reselecting the same division, or an invalid one, is silent and plays no MOVE sound.
        if (division == selected || !DivisionPickerLayout.valid(division)) return;
        selected = division;
        sound(Sound.MOVE);
    }

    public void pointer(int x, int y) {
        hover = DivisionPickerLayout.hit(mode, x, y);
        // Hovering an answer of the notice moves the focus to it; elsewhere the focus is kept.
        if (mode == Mode.CONFIRM && (hover.is(DivisionPickerLayout.Target.YES) || hover.is(DivisionPickerLayout.Target.NO))) {
            focusYes = hover.is(DivisionPickerLayout.Target.YES);
        }
    }

    public void down(int x, int y, boolean rightButton, double now) {
        if (rightButton) {
            // Right click closes the notice; in other modes it does nothing.
            if (mode == Mode.CONFIRM) back(now);
            return;
        }
        pressed = DivisionPickerLayout.hit(mode, x, y);
    }

    public void up(int x, int y, double now) {
        DivisionPickerLayout.Hit was = pressed;
        pressed = DivisionPickerLayout.Hit.NONE;
        // The release must land on the same target, and for a card the same division, as the
        // press; dragging off the target cancels the click.
        if (was.is(DivisionPickerLayout.Target.NONE) || !was.equals(DivisionPickerLayout.hit(mode, x, y))) return;
        switch (was.target()) {
            // Clicking a card selects it; clicking the already selected card opens the notice.
            case CARD -> {
                // Two clicks on a card therefore open the notice: the first selects it and the
                // second asks.
                if (was.division() == selected) ask(now);
                else select(was.division());
            }
            case CHOOSE -> ask(now);
            case YES -> sign(now);
            case NO -> back(now);
            case NONE -> {}
        }
    }

    public void wheel(double dy) {
        if (mode != Mode.BROWSE || dy == 0) return;
        // A positive delta, which the screen passes as -scrollY so scrolling down goes forward,
        // steps exactly one division regardless of magnitude and clamps to the range 1 to 13.
        select(Math.max(1, Math.min(DivisionPickerLayout.DIVISIONS, selected + (dy > 0 ? 1 : -1))));
    }

    public void key(Key key, double now) {
        if (mode == Mode.BROWSE) {
            switch (key) {
                case LEFT -> select(DivisionPickerLayout.move(selected, DivisionPickerLayout.Dir.LEFT));
                case RIGHT -> select(DivisionPickerLayout.move(selected, DivisionPickerLayout.Dir.RIGHT));
                case UP -> select(DivisionPickerLayout.move(selected, DivisionPickerLayout.Dir.UP));
                case DOWN -> select(DivisionPickerLayout.move(selected, DivisionPickerLayout.Dir.DOWN));
                case OK -> ask(now);
                // CANCEL carries no sound, so the sound switch in the screen never sees a null
                // sound for it.
                case BACK -> events.add(new Event(Event.Type.CANCEL, 0, null));
            }
        } else if (mode == Mode.CONFIRM) {
            switch (key) {
                case LEFT, RIGHT -> {
                    focusYes = !focusYes;
                    sound(Sound.MOVE);
                }
                case OK -> {
                    if (focusYes) sign(now);
                    else back(now);
                }
                case BACK -> back(now);
                // During STAMP every key is ignored; the screen only waits for done().
                default -> {}
            }
        }
    }

    // --- Resolution ---------------------------------------------------------------------

    private void ask(double now) {
        setMode(Mode.CONFIRM, now);
        sound(Sound.OPEN);
    }

    private void back(double now) {
        setMode(Mode.BROWSE, now);
        sound(Sound.BACK);
    }

    private void sign(double now) {
        setMode(Mode.STAMP, now);
        // CHOOSE is queued before STAMP, so the answer is sent ahead of the sound in the same
        // drain.
        events.add(new Event(Event.Type.CHOOSE, selected, null));
        sound(Sound.STAMP);
    }

    /** The stamp has landed and its delay has passed. */
    public boolean done(double now) {
        // The delay is measured from modeAt, which setMode reset when the stamp began.
        return mode == Mode.STAMP && now - modeAt >= STAMP_CLOSE;
    }
}
