package net.mcreator.bleachcraft.story.npc.human;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The per-duel temper of a roster fighter: how he reads the player and how angry he has got.
 *
 * <p>Resolve is data ({@link ShinigamiKit.Escalation}): it grows from trades and from the
 * clock, and fires the scripted surges. The read is data ({@link ShinigamiKit.Adaptation}):
 * habits the fighter observed this duel (closing distance, camping at range, turtling,
 * dodging), forgotten slowly.</p>
 */
final class FighterTemper {
    /** Read retention per tick. */
    static final double FADE = 0.996;

    /** Distance from which the opponent reads as zoning. */
    static final double ZONE_FROM = 9.0;

    /** Opponent speed read as evasive. */
    static final double DASH_SPEED = 0.55;

    private final ShinigamiKit.Escalation escalation;
    private final ShinigamiKit.Adaptation adaptation;

    enum Habit { AGGRESSIVE, ZONER, TURTLE, EVASIVE }

    /**
     * Every habit is put in by reset(), so read.get() in tick() and see() never finds a missing
     * key.
     */
    private final Map<Habit, Double> read = new EnumMap<>(Habit.class);
    private double resolve;
    private int surgesTold;

    FighterTemper(ShinigamiKit kit) {
        // A kit without escalation or adaptation gets all-zero values, which makes resolve and the
        // read stay at zero.
        this.escalation = kit.escalation() != null ? kit.escalation()
                : new ShinigamiKit.Escalation(0, 0, 0, 0, 0, 0, 0, List.of());
        this.adaptation = kit.adaptation() != null ? kit.adaptation()
                : new ShinigamiKit.Adaptation(0, 0);
        reset();
    }

    /** Back to round one: a new fight meets a fresh fighter. */
    void reset() {
        resolve = 0;
        surgesTold = 0;
        for (Habit habit : Habit.values()) read.put(habit, 0.0);
    }

    double resolve() {
        return resolve;
    }

    double read(Habit habit) {
        return read.getOrDefault(habit, 0.0);
    }

    /**
     * One tick of observation and clock.
     *
     * @param distance       horizontal distance to the opponent
     * @param guardingClose  the opponent guards while at striking range
     * @param opponentSpeed  the opponent's horizontal speed (dash reads)
     * @param secondPassed   a whole second elapsed since the last tick (drives the clock)
     */
    void tick(double distance, boolean guardingClose, double opponentSpeed, boolean secondPassed) {
        for (Habit habit : Habit.values()) {
            // At 0.996 per tick an unrefreshed read halves in roughly 173 ticks.
            read.put(habit, read.get(habit) * FADE);
        }
        if (distance >= ZONE_FROM) see(Habit.ZONER, 0.012);
        if (guardingClose) see(Habit.TURTLE, 0.02);
        if (opponentSpeed >= DASH_SPEED) see(Habit.EVASIVE, 0.06);
        if (secondPassed) grow(escalation.perSecond());
    }

    /** The opponent swung at something. */
    void swingSeen() {
        see(Habit.AGGRESSIVE, 0.16);
    }

    /** The opponent fired a shot. */
    void shotSeen() {
        see(Habit.ZONER, 0.2);
    }

    /** The fighter's attack missed: the opponent reads as evasive. */
    void missSeen() {
        see(Habit.EVASIVE, 0.18);
    }

    /** The fighter took a hit. */
    void hitTaken() {
        grow(escalation.perHitTaken());
    }

    /** The fighter landed one. */
    void hitLanded() {
        grow(escalation.perHitLanded());
    }

    /** A scripted surge fired: its declared share of resolve. */
    void surge(double share) {
        grow(share);
    }

    /** Adaptation off is adaptation inert: observation goes nowhere. */
    private void see(Habit habit, double gain) {
        // Gain is closed against the remaining headroom, so a read approaches 1 but never passes
        // it. Example: rate 1, swing gain 0.16 gives 0.24, so a read of 0.5 becomes 0.62.
        double g = gain * adaptation.rate() * 1.5;
        if (g <= 0) return;
        read.put(habit, Math.min(1.0, read.get(habit) + g * (1.0 - read.get(habit))));
    }

    private void grow(double amount) {
        // Negative or zero amounts are dropped; resolve only grows and is capped at 1.
        if (amount > 0) resolve = Math.min(1.0, resolve + amount);
    }

    /** Scripted surges fire as declared, each exactly once, at their resolve step. */
    int takeSurge() {
        List<Double> surges = escalation.surges();
        // Surge steps must be in ascending order, as only the next one is checked; at most one
        // surge fires per call even if resolve jumped past several. The small tolerance lets a
        // float sum land exactly on its step.
        if (surgesTold < surges.size() && resolve >= surges.get(surgesTold) - 1e-9) return surgesTold++;
        return -1;
    }

    /**
     * The planner temper from what the fighter has read of the opponent and how much resolve
     * he has built up.
     */
    ShinigamiDuelPlanner.Temper temper() {
        double s = adaptation.strength();
        double aggressive = read(Habit.AGGRESSIVE);
        double zoner = read(Habit.ZONER);
        double turtle = read(Habit.TURTLE);
        double evasive = read(Habit.EVASIVE);
        Map<ShinigamiKit.Tag, Double> answer = new EnumMap<>(ShinigamiKit.Tag.class);
        answer.put(ShinigamiKit.Tag.COUNTER, s * 1.6 * aggressive);
        answer.put(ShinigamiKit.Tag.RANGED, s * 0.7 * aggressive);
        answer.put(ShinigamiKit.Tag.CLOSER, s * 1.6 * zoner);
        answer.put(ShinigamiKit.Tag.BREAKER, s * 1.8 * turtle);
        answer.put(ShinigamiKit.Tag.BIND, s * 1.4 * evasive);
        answer.put(ShinigamiKit.Tag.AREA, s * 1.0 * evasive);
        // Guard pressure grows with resolve alone; the read-based parts scale with adaptation
        // strength.
        double guard = escalation.guard() * resolve;
        return new ShinigamiDuelPlanner.Temper(
                guard + s * 0.35 * aggressive,
                guard * 0.5 + s * 0.45 * aggressive,
                s * 0.5 * zoner,
                answer);
    }

    double tempoScale() {
        // With tempo 0.5 and full resolve the scale is 0.5; a tempo above 1 would turn it
        // negative.
        return 1.0 - escalation.tempo() * resolve;
    }

    float damageScale() {
        return (float) (1.0 + escalation.damage() * resolve);
    }

    double speedScale() {
        return 1.0 + escalation.speed() * resolve;
    }

    String describe() {
        return String.format(Locale.ROOT,
                "resolve %.2f read A%.2f Z%.2f T%.2f E%.2f", resolve,
                read(Habit.AGGRESSIVE), read(Habit.ZONER), read(Habit.TURTLE), read(Habit.EVASIVE));
    }
}
