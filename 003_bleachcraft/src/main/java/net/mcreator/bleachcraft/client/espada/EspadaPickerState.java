package net.mcreator.bleachcraft.client.espada;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.client.division.DivisionPickerLayout;
import net.mcreator.bleachcraft.client.division.DivisionPickerState;

/** What the Espada pledge picker knows that the layout and the painter do not.
 *
 *  Modes BROWSE, CONFIRM and STAMP; {@link #done} turns true once the stamp has been held.
 *
 *  One {@link DivisionPickerState.Key} vocabulary is fed by mouse and keyboard, and
 *  drain() hands over the side effects, so the screen plays sounds and closes and
 *  nothing here does. */
public final class EspadaPickerState {
    /** How long the stamp is held before the screen closes, seconds. */
    public static final double STAMP_CLOSE = 0.8;

    /** The Espada number the player already holds, 0 if none. */
    private final int current;

    /** The Espada currently highlighted. */
    private int selected;

    /**
     * Recomputed on every pointer move; in CONFIRM it also moves the yes/no focus.
     */
    private DivisionPickerLayout.Hit hover = DivisionPickerLayout.Hit.NONE;
    /** What a left press went down on, to release on. */
    private DivisionPickerLayout.Hit pressed = DivisionPickerLayout.Hit.NONE;

    private DivisionPickerState.Mode mode = DivisionPickerState.Mode.BROWSE;
    /** Whether the confirm dialog's focus is on yes; it starts on no. */
    private boolean focusYes;

    private final double openedAt;
    /** When the mode last changed: every transition is measured from it. */
    private double modeAt;

    private final List<DivisionPickerState.Event> events = new ArrayList<>();

    public EspadaPickerState(double now, int current) {
        // Invalid numbers are treated as none held.
        this.current = EspadaPickerLayout.valid(current) ? current : 0;
        // With no current Espada, start on Nº.1.
        this.selected = this.current == 0 ? 1 : this.current;
        this.openedAt = now;
        this.modeAt = now;
    }

    public int current() { return current; }
    public int selected() { return selected; }
    public DivisionPickerLayout.Hit hover() { return hover; }
    public DivisionPickerLayout.Hit pressed() { return pressed; }
    public DivisionPickerState.Mode mode() { return mode; }
    public boolean focusYes() { return focusYes; }
    public double openedAt() { return openedAt; }
    public double modeAt() { return modeAt; }

    public List<DivisionPickerState.Event> drain() {
        // The copy is taken before clearing, so callers may hold the list while new events queue.
        List<DivisionPickerState.Event> out = List.copyOf(events);
        events.clear();
        return out;
    }

    private void sound(DivisionPickerState.Sound sound) {
        events.add(new DivisionPickerState.Event(DivisionPickerState.Event.Type.SOUND, 0, sound));
    }

    /**
     * Every mode change restarts the timing clock and cancels any press in progress, so a release
     * after the change does nothing. Entering CONFIRM always puts focus on no.
     */
    void setMode(DivisionPickerState.Mode next, double now) {
        this.mode = next;
        this.modeAt = now;
        pressed = DivisionPickerLayout.Hit.NONE;
        if (next == DivisionPickerState.Mode.CONFIRM) focusYes = false;
    }

    public void select(int n) {
        // No sound when the selection does not change, for example at a clamped edge.
        if (n == selected || !EspadaPickerLayout.valid(n)) return;
        selected = n;
        sound(DivisionPickerState.Sound.MOVE);
    }

    public void pointer(int x, int y) {
        hover = EspadaPickerLayout.hit(mode, x, y);
        if (mode == DivisionPickerState.Mode.CONFIRM
                && (hover.is(DivisionPickerLayout.Target.YES) || hover.is(DivisionPickerLayout.Target.NO)))
            focusYes = hover.is(DivisionPickerLayout.Target.YES);
    }

    public void down(int x, int y, boolean secondary, double now) {
        if (secondary) {
            if (mode == DivisionPickerState.Mode.CONFIRM) back(now);
            return;
        }
        pressed = EspadaPickerLayout.hit(mode, x, y);
    }

    public void up(int x, int y, double now) {
        DivisionPickerLayout.Hit was = pressed;
        pressed = DivisionPickerLayout.Hit.NONE;
        // A click counts only when the release lands on the same hit the press went down on.
        if (was.is(DivisionPickerLayout.Target.NONE) || !was.equals(EspadaPickerLayout.hit(mode, x, y))) return;
        switch (was.target()) {
            case CARD -> {
                // First click only selects; clicking the focused card asks.
                if (was.division() == selected) ask(now);
                else select(was.division());
            }
            case CHOOSE -> ask(now);
            case YES -> sign(now);
            case NO -> back(now);
            default -> {}
        }
    }

    public void wheel(double dy) {
        if (mode != DivisionPickerState.Mode.BROWSE || dy == 0) return;
        // Moves one step per wheel event whatever the magnitude, clamped to 1..10.
        select(Math.max(1, Math.min(10, selected + (dy > 0 ? 1 : -1))));
    }

    /**
     * STAMP ignores every key; the screen closes by itself once done().
     */
    public void key(DivisionPickerState.Key key, double now) {
        if (mode == DivisionPickerState.Mode.BROWSE) {
            switch (key) {
                case LEFT -> select(EspadaPickerLayout.move(selected, EspadaPickerLayout.Dir.LEFT));
                case RIGHT -> select(EspadaPickerLayout.move(selected, EspadaPickerLayout.Dir.RIGHT));
                case UP -> select(EspadaPickerLayout.move(selected, EspadaPickerLayout.Dir.UP));
                case DOWN -> select(EspadaPickerLayout.move(selected, EspadaPickerLayout.Dir.DOWN));
                case OK -> ask(now);
                case BACK -> events.add(new DivisionPickerState.Event(DivisionPickerState.Event.Type.CANCEL, 0, null));
                default -> {}
            }
        } else if (mode == DivisionPickerState.Mode.CONFIRM) {
            switch (key) {
                case LEFT, RIGHT -> { focusYes = !focusYes; sound(DivisionPickerState.Sound.MOVE); }
                case OK -> { if (focusYes) sign(now); else back(now); }
                case BACK -> back(now);
                default -> {}
            }
        }
    }

    private void ask(double now) {
        setMode(DivisionPickerState.Mode.CONFIRM, now);
        sound(DivisionPickerState.Sound.OPEN);
    }

    private void back(double now) {
        setMode(DivisionPickerState.Mode.BROWSE, now);
        sound(DivisionPickerState.Sound.BACK);
    }

    private void sign(double now) {
        setMode(DivisionPickerState.Mode.STAMP, now);
        // CHOOSE carries the number in the event's division slot; the screen sends it on the next
        // drain.
        events.add(new DivisionPickerState.Event(DivisionPickerState.Event.Type.CHOOSE, selected, null));
        sound(DivisionPickerState.Sound.STAMP);
    }

    /** The stamp is down and its hold is over. */
    public boolean done(double now) {
        // For example, with STAMP_CLOSE 0.8 a stamp at 12.0 s closes on the first frame at or
        // after 12.8 s.
        return mode == DivisionPickerState.Mode.STAMP && now - modeAt >= STAMP_CLOSE;
    }
}
