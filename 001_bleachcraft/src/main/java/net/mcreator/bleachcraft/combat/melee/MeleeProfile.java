/*
 * Immutable description of a melee combo: weapon family, hit spacing and timeout ticks, hit cone,
 * and an ordered list of steps, each with alternative animations and hit frames. The compact
 * constructors copy their lists and reject bad values, so a built profile has at least one step,
 * and each step has at least one alternative and one hit frame, with frames ordered and inside the
 * shortest alternative. A step marks unset values with -1 for cooldown and slow duration, and NaN
 * for the speed override; the effective methods swap in a fallback for these. Family checks choose
 * distance advance, a start impulse and severing.
 */
package net.mcreator.bleachcraft.combat.melee;

import java.util.List;
import java.util.Objects;

public record MeleeProfile(String id, Family family, int interHitCooldown, int timeoutGrace, double speedReduction,
                           boolean dynamicSlow, double range, double halfAngle, List<Step> steps,
                           int postComboDelayTicks, Animation postComboRecovery, boolean idleRecoveryAddsDelay) {
    public MeleeProfile {
        Objects.requireNonNull(id);
        Objects.requireNonNull(family);
        steps = List.copyOf(steps);
        // The speed reduction may reach -1.0, the half-angle must lie in (0, 180], and
        // postComboRecovery is not checked for null here.
        if (id.isBlank()
                || steps.isEmpty()
                || interHitCooldown < 0
                || timeoutGrace < 0
                || !Double.isFinite(speedReduction)
                || speedReduction < -1.0
                || !Double.isFinite(range)
                || range <= 0.0
                || !Double.isFinite(halfAngle)
                || halfAngle <= 0.0
                || halfAngle > 180.0
                || postComboDelayTicks < 0) {
            throw new IllegalArgumentException("Invalid melee profile " + id);
        }
    }

    public enum Family {KATANA, GREATSWORD, DUAL_WIELD, UNARMED, SAKANADE, PANTERA, TIBURON, STAFF, LOS_LOBOS, SENBONZAKURA, GIRALDA, MURCIELAGO, HOZUKIMARU, SHINSO, TIGRE}

    public enum FinalEffect {NONE, STAFF_LETHAL_DOSAGE}

    public record Animation(String name, int durationTicks, double speed) {
        public Animation {
            Objects.requireNonNull(name);
            if (name.isBlank() || durationTicks < 1 || !Double.isFinite(speed) || speed <= 0.0) {
                throw new IllegalArgumentException("Invalid melee animation " + name);
            }
        }

    }

    public record HitFrame(int tick, float multiplier) {
        public HitFrame {
            if (tick < 0 || !Float.isFinite(multiplier) || multiplier <= 0.0F) {
                throw new IllegalArgumentException("Invalid melee hit frame");
            }
        }

    }

    public record Step(List<Animation> alternatives, List<HitFrame> hitFrames, int cooldown, int slowDuration,
                       double speedOverride, boolean bypassHurtCooldown, double finalKnockback,
                       FinalEffect finalEffect, int advanceTick, double advance, boolean advanceOnEveryHit) {
        public Step {
            alternatives = List.copyOf(alternatives);
            hitFrames = List.copyOf(hitFrames);
            Objects.requireNonNull(finalEffect);
            // A value of -1 marks cooldown, slow duration or advance tick as unset; speedOverride
            // is either NaN for unset or a finite value of at least -1.
            if (alternatives.isEmpty()
                    || hitFrames.isEmpty()
                    || cooldown < -1
                    || slowDuration < -1
                    || !(Double.isNaN(speedOverride) || Double.isFinite(speedOverride) && speedOverride >= -1.0)
                    || !Double.isFinite(finalKnockback)
                    || finalKnockback < 0.0
                    || advanceTick < -1
                    || !Double.isFinite(advance)
                    || advance < 0.0) {
                throw new IllegalArgumentException("Invalid melee combo step");
            }
            int previous = -1;
            // Frames are checked against the shortest alternative so every hit lands whichever
            // alternative is played; equal ticks and a tick equal to the duration pass, so with
            // alternatives of 12 and 16 ticks, frames 4, 4, 12 pass but 13 fails.
            int duration = alternatives.stream().mapToInt(Animation::durationTicks).min().orElseThrow();
            for (HitFrame hit : hitFrames) {
                if (hit.tick() < previous || hit.tick() > duration) {
                    throw new IllegalArgumentException(
                            "Melee hit frames must be ordered and inside every alternative");
                }
                previous = hit.tick();
            }
        }

        public Animation animation(int alternative) {
            return alternatives.get(alternative);
        }

        /**
         * A cooldown of -1 takes the fallback, such as the timeline's minimum spacing, while 0
         * means no gate at all.
         */
        public int effectiveCooldown(int fallback) {
            return cooldown >= 0 ? cooldown : fallback;
        }

        /**
         * Unset slow duration lasts as long as the chosen alternative's animation.
         */
        public int effectiveSlowDuration(int alternative) {
            return slowDuration >= 0 ? slowDuration : animation(alternative).durationTicks();
        }

        public double effectiveSpeedReduction(double fallback) {
            return Double.isNaN(speedOverride) ? fallback : speedOverride;
        }

        /**
         * The constructor guarantees at least one hit frame, so getFirst and getLast here do not
         * fail on an empty list.
         */
        public int firstHitTick() {
            return hitFrames.getFirst().tick();
        }

        public int lastHitTick() {
            return hitFrames.getLast().tick();
        }
    }

    public int comboLength() {
        return steps.size();
    }

    public int standardComboLength() {
        return steps.size();
    }

    public Step step(int index) {
        return steps.get(index);
    }

    /**
     * Ticks allowed after the previous swing starts before the combo restarts: 20 + cooldown 4 +
     * grace 6 gives 30.
     */
    public int comboTimeoutTicks(int previousDuration) {
        return previousDuration + interHitCooldown + timeoutGrace;
    }

    public int recoveryDurationTicks() {
        // No recovery animation counts as zero ticks.
        return postComboRecovery == null ? 0 : postComboRecovery.durationTicks();
    }

    /**
     * Gate length after the final step: the katana's last-step cooldown (other families: the
     * animation length) plus the post-combo delay.
     */
    public int finalGateTicks(int animationTicks) {
        // Example: a katana whose last step has cooldown -1, with an 18-tick animation and a delay
        // of 10, gives 28, and with cooldown 12 gives 22; other families always give 18 + 10.
        int recoveryEnd = family == Family.KATANA ? steps.getLast().effectiveCooldown(animationTicks) : animationTicks;
        return recoveryEnd + postComboDelayTicks;
    }

    public boolean advanceIsDistance() {
        return family == Family.KATANA || family == Family.PANTERA;
    }

    public double startImpulse() {
        // Only the PANTERA family starts a swing with a 0.12 push.
        return family == Family.PANTERA ? 0.12 : 0.0;
    }

    /**
     * Whether a connecting hit severs; false only for the unarmed and staff families.
     */
    public boolean severing() {
        return family != Family.UNARMED && family != Family.STAFF;
    }
}
