/*
 * Tracks one attacker's place in a melee combo and gates when the next swing may start. Each
 * request checks the gate, restarts the combo on a profile change or when too long has passed
 * since the last swing, wraps after the final step while flipping the alternator, picks an
 * animation alternative and moves the gate forward by the step's cooldown. extendGate and hasten
 * only move the gate, while cancel clears the combo position but leaves the gate and the last
 * start tick untouched.
 */
package net.mcreator.bleachcraft.combat.melee;

public final class MeleeComboTimeline {
    public record Swing(MeleeProfile profile, int stepIndex, int alternative, MeleeProfile.Animation animation,
                        long startTick) {
        public MeleeProfile.Step step() {
            return profile.step(stepIndex);
        }

        public boolean finisher() {
            return stepIndex == profile.comboLength() - 1;
        }

        public long endTick() {
            return startTick + animation.durationTicks();
        }
    }

    private String profileId = "";
    private int nextStep;
    private boolean alternator;
    private long lastStart = Long.MIN_VALUE;
    private int lastDuration;
    private long nextAllowed = Long.MIN_VALUE;

    /**
     * Attempts to consume one attack. Returns null while the next hit gate is closed.
     */
    public Swing request(MeleeProfile profile, long tick) {
        if (profile == null) {
            return null;
        }
        if (tick < nextAllowed) {
            return null;
        }
        if (!profile.id().equals(profileId)) {
            nextStep = 0;
            alternator = false;
        } else if (lastStart != Long.MIN_VALUE && tick - lastStart > profile.comboTimeoutTicks(lastDuration)) {
            nextStep = 0;
        }
        if (nextStep >= profile.comboLength()) {
            nextStep = 0;
            alternator = !alternator;
        }
        MeleeProfile.Step step = profile.step(nextStep);
        // The condition reads as (step is even) == alternator; with the alternator false, step 0
        // takes alternative 1 and step 1 takes 0, and each full combo flips this pattern, clamped
        // to the last alternative.
        int alternative = step.alternatives().size() == 1 ? 0
                : Math.min(nextStep % 2 == 0 == alternator ? 0 : 1, step.alternatives().size() - 1);
        MeleeProfile.Animation animation = step.animation(alternative);
        // Fallback spacing, used only when the step's cooldown is -1: with a 20-tick animation and
        // a cooldown of 4, this is max(4, 14) = 14 ticks.
        int minimumSpacing = Math.max(profile.interHitCooldown(), (int) (animation.durationTicks() * 0.70));
        int wait = step.effectiveCooldown(minimumSpacing);
        Swing swing = new Swing(profile, nextStep++, alternative, animation, tick);
        profileId = profile.id();
        lastStart = tick;
        lastDuration = animation.durationTicks();
        nextAllowed = tick + wait;
        // After the finisher, a katana waits the normal gate plus the post-combo delay, and other
        // families wait the value from finalGateTicks; extendGate never shortens an existing gate.
        if (swing.finisher() && profile.postComboDelayTicks() > 0) {
            extendGate(tick + (profile.family() == MeleeProfile.Family.KATANA
                    ? wait + profile.postComboDelayTicks()
                    : profile.finalGateTicks(animation.durationTicks())));
        }
        return swing;
    }

    public long nextAllowedTick() {
        return nextAllowed;
    }

    public long lastStartTick() {
        return lastStart;
    }

    public int nextStep() {
        return nextStep;
    }

    public void extendGate(long until) {
        nextAllowed = Math.max(nextAllowed, until);
    }

    /**
     * Shortens an active combo gate without allowing immediate input.
     */
    public void hasten(long tick, double factor) {
        if (nextAllowed == Long.MIN_VALUE || nextAllowed <= tick) {
            return;
        }
        // Scales the remaining wait but keeps at least one tick: a gate 10 ticks ahead with factor
        // 0.5 becomes 5 ticks ahead.
        nextAllowed = tick + Math.max(1L, Math.round((nextAllowed - tick) * factor));
    }

    public void cancel() {
        profileId = "";
        nextStep = 0;
        alternator = false;
    }
}
