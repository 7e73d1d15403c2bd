package net.mcreator.bleachcraft.client.menu;

/**
 * The boss bar's timing: when the frame opens, the fill rises, the trail drains, the name
 * scrambles in and the bar breaks or leaves. Nothing here draws.
 * <b>All times are in seconds.</b>
 */
final class BossBarMotion {

    /** The frame opens over this long. */
    static final double FRAME_OPEN = 0.45;
    /** The name's letters settle left to right within this window... */
    static final double NAME_FROM = 0.10;
    /**
     * The stagger spreads letter starts across NAME_TO - NAME_FROM - SCRAMBLE, so the last letter
     * finishes scrambling exactly at NAME_TO.
     */
    static final double NAME_TO = 0.60;
    /** ...each letter scrambling for this long before it shows its own character. */
    static final double SCRAMBLE = 0.16;
    /** The fill rises over this window... */
    static final double FILL_FROM = 0.30;
    static final double FILL_TO = 0.90;
    /** ...and the rank fades in over this one. */
    static final double RANK_FROM = 0.50;
    static final double RANK_TO = 0.80;
    /** The trail holds this long after a hit, then drains to the health over the second. */
    static final double TRAIL_HOLD = 0.50;
    static final double TRAIL_DRAIN = 0.45;
    /** A heal's glow fades over this long. */
    static final double HEAL = 0.40;
    /** The white flash after a hit. */
    static final double FLASH = 0.08;
    /** The shake after a deep enough hit. */
    static final double SHAKE = 0.10;
    /** How long after reaching zero the bar may break. */
    static final double BREAK_AFTER = 0.35;
    /** How long the break takes. */
    static final double BREAK = 0.60;
    /** After a break, the name's letters drop out one after another over this long. */
    static final double NAME_OUT = 0.40;
    /** At or below this fraction the fill blinks brighter... */
    static final double LOW = 0.20;
    /** ...in steps this long, two on and two off. */
    static final double LOW_STEP = 0.30;
    /** How long the stepped fade in or out takes. */
    static final double STEP_TIME = 0.36;
    /** The number of fade steps. */
    static final int STEPS = 3;

    /**
     * Changes smaller than this count as no change, so float jitter in the health never starts a
     * hit or a heal.
     */
    private static final double EPSILON = 1.0e-4;

    private final double born;
    private final int key;

    /**
     * NaN until the first observe, which adopts the first value without treating it as a hit or
     * heal.
     */
    private double progress = Double.NaN;
    private double trailFrom;
    /**
     * Negative infinity keeps the flash, shake and drain checks inactive until the first real
     * event.
     */
    private double drainAt = Double.NEGATIVE_INFINITY;
    private double hitAt = Double.NEGATIVE_INFINITY;
    private double healFrom = 1.0;
    private double healAt = Double.NEGATIVE_INFINITY;
    private double shakeUntil = Double.NEGATIVE_INFINITY;
    /**
     * These NaN times mean "not yet"; each is set once and only stay() clears leaveAt.
     */
    private double defeatAt = Double.NaN;
    private double breakAt = Double.NaN;
    private double leaveAt = Double.NaN;
    /**
     * Health at the start of the current run of same-direction change; NaN while health is steady.
     */
    private double runFrom = Double.NaN;
    private boolean runShook;
    private int runDirection;

    BossBarMotion(double born, int key) {
        this.born = born;
        this.key = key;
    }

    /** Takes the latest health fraction; starts hits, heals, shakes and the break. */
    void observe(double t, double value, boolean still) {
        double p = BossBarPainter.clamp01(value);
        if (Double.isNaN(this.progress)) {
            this.progress = p;
            this.trailFrom = p;
        }
        // -1 for a drop, 1 for a rise, 0 when within EPSILON of the last value.
        int direction = p < this.progress - EPSILON ? -1 : p > this.progress + EPSILON ? 1 : 0;
        if (direction != this.runDirection) {
            // A new run starts whenever the direction of change flips.
            this.runFrom = direction == 0 ? Double.NaN : this.progress;
            this.runShook = false;
            this.runDirection = direction;
            if (direction < 0) {
                this.hitAt = t;
            } else if (direction > 0) {
                this.healFrom = this.progress;
                this.healAt = t;
            }
        }
        if (direction < 0) {
            // A fresh hit keeps the trail at the old line before it drains again.
            this.trailFrom = Math.max(trail(t, still), this.progress);
            // Every further drop restarts the hold, so the trail waits until the hits stop.
            this.drainAt = t + TRAIL_HOLD;
            // Shake once per run, as soon as the run has lost enough.
            if (!this.runShook && this.runFrom - p >= 0.05) {
                this.shakeUntil = t + SHAKE;
                this.runShook = true;
            }
        }
        this.progress = p;
        // defeatAt is set once and never cleared, even if health later rises again.
        if (p <= 0.0 && Double.isNaN(this.defeatAt)) {
            this.defeatAt = t;
        }
        if (!Double.isNaN(this.defeatAt) && Double.isNaN(this.breakAt)) {
            // The break waits until the trail has drained and at least BREAK_AFTER has passed
            // since zero; both are checked only when observe is called.
            boolean drained = still || t >= this.drainAt + TRAIL_DRAIN;
            if (drained && t >= this.defeatAt + BREAK_AFTER) {
                this.breakAt = t;
            }
        }
    }

    /** Starts fading the bar out, unless it is already leaving or breaking. */
    void leave(double t) {
        // A breaking bar ignores leave, so the break animation always plays out.
        if (Double.isNaN(this.leaveAt) && Double.isNaN(this.breakAt)) {
            this.leaveAt = t;
        }
    }

    /** Cancels a pending leave. */
    void stay() {
        this.leaveAt = Double.NaN;
    }

    double progress() {
        return Double.isNaN(this.progress) ? 0.0 : this.progress;
    }

    /** The trail's line in the bar: the health itself when still, the old line while it holds. */
    double trail(double t, boolean still) {
        double p = progress();
        if (still) {
            return p;
        }
        // While holding, the trail sits at its old line, but never below the health.
        if (t < this.drainAt) {
            return Math.max(this.trailFrom, p);
        }
        double f = easeInOut(BossBarPainter.clamp01((t - this.drainAt) / TRAIL_DRAIN));
        // Drains from trailFrom toward the health; e.g. from 0.8 to 0.4 at half time the eased f
        // is 0.5, giving 0.6.
        return Math.max(p, this.trailFrom + (p - this.trailFrom) * f);
    }

    /** The fill rising toward the bar's real length: 0 nothing, 1 all of it. */
    double rise(double t, boolean still) {
        return still ? 1.0 : easeOut(progress(t - this.born, FILL_FROM, FILL_TO));
    }

    /** The frame's opening: 0 closed, 1 open. */
    double reveal(double t, boolean still) {
        return still ? 1.0 : easeOut(progress(t - this.born, 0.0, FRAME_OPEN));
    }

    /** How far the break has run: 0 before it starts or when still, 1 when done. */
    double breakProgress(double t, boolean still) {
        return still || Double.isNaN(this.breakAt) ? 0.0 : BossBarPainter.clamp01((t - this.breakAt) / BREAK);
    }

    boolean breaking() {
        return !Double.isNaN(this.breakAt);
    }

    boolean flash(double t, boolean still) {
        return !still && t - this.hitAt < FLASH;
    }

    /** How far the current heal's glow has faded: 0 just healed, 1 gone. */
    double heal(double t) {
        return BossBarPainter.clamp01((t - this.healAt) / HEAL);
    }

    /** Where the fill stood when the current heal began. */
    double healFrom() {
        return this.healFrom;
    }

    /** Whether the low-health blink is lit right now. */
    boolean low(double t, boolean still) {
        double p = progress();
        // Four LOW_STEP slots per cycle, lit in the last two: at 0.30 s steps, on for 0.6 s of
        // every 1.2 s.
        return !still && p > 0.0 && p <= LOW
                && Math.floorMod((long) Math.floor(t / LOW_STEP), 4) >= 2;
    }

    /** -1 or 1, alternating every 0.03 s while the shake lasts; 0 otherwise. */
    int shake(double t, boolean still) {
        if (still || t >= this.shakeUntil) {
            return 0;
        }
        return Math.floorMod((long) Math.floor(t / 0.03), 2) == 1 ? 1 : -1;
    }

    /** The bar's overall opacity: 0 hidden, 1 fully shown. */
    double life(double t, boolean still) {
        double life = 1.0;
        if (still) {
            // Up: stepped in thirds.
            life = held((t - this.born + STEP_TIME / STEPS) / STEP_TIME);
            // Down after a break.
            if (!Double.isNaN(this.breakAt)) {
                life = 1.0 - held((t - this.breakAt) / STEP_TIME);
            }
        }
        // Leaving fades from wherever the life stands, taking the lower of the two.
        if (!Double.isNaN(this.leaveAt)) {
            // Applied in both modes, so a leave can only dim the bar, never brighten it.
            life = Math.min(life, 1.0 - held((t - this.leaveAt) / STEP_TIME));
        }
        return life;
    }

    /** The rank's opacity: fades in after the bar opens and out with the break. */
    double rank(double t, boolean still) {
        if (still) {
            return life(t, true);
        }
        double alpha = held(progress(t - this.born, RANK_FROM, RANK_TO));
        if (!Double.isNaN(this.breakAt)) {
            alpha *= 1.0 - held((t - this.breakAt) / BREAK);
        }
        return alpha * life(t, false);
    }

    /** Whether the bar has finished breaking or leaving and needs no more drawing. */
    boolean done(double t, boolean still) {
        // When still, the break is the stepped fade of STEP_TIME; otherwise the full BREAK
        // animation.
        if (!Double.isNaN(this.breakAt) && t >= this.breakAt + (still ? STEP_TIME : BREAK)) {
            return true;
        }
        return !Double.isNaN(this.leaveAt) && t >= this.leaveAt + STEP_TIME;
    }

    /**
     * The name as shown right now, one entry per character: null where a letter is hidden,
     * a scramble character while it flickers, otherwise the letter itself. Spaces, and every
     * letter when still, always show as they are.
     */
    Character[] glyphs(String name, double t, boolean still) {
        int n = name.length();
        Character[] out = new Character[n];
        long flick = (long) Math.floor(t / 0.05);
        // Math.max guards a one-letter name from a division by zero; e.g. 5 letters give a stagger
        // of 0.085 s.
        double stagger = (NAME_TO - NAME_FROM - SCRAMBLE) / Math.max(1, n - 1);
        double outStagger = NAME_OUT / Math.max(1, n);
        double age = t - this.born;
        for (int i = 0; i < n; i++) {
            char ch = name.charAt(i);
            if (ch == ' ' || still) {
                out[i] = ch;
                continue;
            }
            // 0 gone, 1 scrambling, 2 settled.
            double begin = NAME_FROM + i * stagger;
            int mode = age < begin ? 0 : age < begin + SCRAMBLE ? 1 : 2;
            if (!Double.isNaN(this.breakAt)) {
                // After a break, letter i drops out at i * NAME_OUT / n, scrambling for 0.12 s
                // before it vanishes.
                double gone = this.breakAt + i * outStagger;
                if (t >= gone + 0.12) {
                    mode = 0;
                } else if (t >= gone) {
                    mode = 1;
                }
            }
            out[i] = mode == 0 ? null
                    : mode == 1
                            ? BossType.SCRAMBLE.charAt((int) Math.floor(BossBarPainter.hash(i, flick, this.key)
                            * BossType.SCRAMBLE.length()))
                            : ch;
        }
        return out;
    }

    /** Snaps a fraction down to whole steps. */
    static double held(double value) {
        // Floors to the nearest step below; with STEPS 3, 0.9 gives 2/3 and only 1.0 gives 1.
        return Math.floor(BossBarPainter.clamp01(value) * STEPS) / STEPS;
    }

    static double progress(double value, double from, double to) {
        // Divides by to - from, so from must differ from to.
        return BossBarPainter.clamp01((value - from) / (to - from));
    }

    static double easeOut(double t) {
        return 1.0 - (1.0 - t) * (1.0 - t) * (1.0 - t);
    }

    static double easeInOut(double t) {
        return t < 0.5 ? 4.0 * t * t * t : 1.0 - Math.pow(-2.0 * t + 2.0, 3.0) / 2.0;
    }
}
