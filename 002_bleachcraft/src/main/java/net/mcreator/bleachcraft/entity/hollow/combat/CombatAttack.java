/*
 * Defines one timed melee attack as an animation clip played at a rate after a hold, with a
 * contact window in clip frames, recovery, damage and allowed follow-up clips. Phase maps elapsed
 * ticks to clip position, while duration and anticipation convert clip positions back to ticks.
 */
package net.mcreator.bleachcraft.entity.hollow.combat;

import java.util.Set;

public record CombatAttack(String clip, float rate, int offset, int hold, int firstContact,
        int lastContact, int recovery, float damage, float turnDegrees, boolean moving,
        Set<String> followups) {
    /**
     * Rejects rates outside 0.85 to 1.15 and contact windows starting before offset or ending
     * before they start.
     */
    public CombatAttack {
        if (rate < 0.85F || rate > 1.15F || offset < 0 || hold < 0
                || firstContact < offset || lastContact < firstContact || recovery < 0
                || damage < 0.0F) {
            throw new IllegalArgumentException("Invalid combat attack: " + clip);
        }
        followups = Set.copyOf(followups);
    }

    /**
     * Phase stays at offset through the hold; offset 2, hold 3, rate 1 gives 2 at tick 3 and 4 at
     * tick 5.
     */
    public double phase(double elapsedTicks) {
        return offset + Math.max(0.0D, elapsedTicks - hold) * rate;
    }

    public int duration(double authoredEnd) {
        // The small subtraction stops an exact tick count rounding up one extra tick.
        int epsilon = (int) Math.ceil((authoredEnd - offset) / rate - 1.0E-5D);
        return hold + epsilon;
    }

    /**
     * Tests the span between phases, so a step jumping past the window still hits.
     */
    public boolean active(double previousPhase, double currentPhase) {
        return currentPhase >= firstContact && previousPhase <= lastContact;
    }

    public int anticipation() {
        return hold + (int) Math.ceil((firstContact - offset) / rate);
    }

    /**
     * With offset 0 and delay 0, a claw's anticipation is 4 ticks.
     */
    public static CombatAttack fishbone(String clip, int offset, int delay) {
        boolean slam = clip.equals("melee_overhead_slam");
        return new CombatAttack(clip, 1.0F, offset, delay, slam ? 9 : 4, slam ? 14 : 9,
                slam ? 12 : 8, slam ? 6.0F : 3.0F, 2.0F, false,
                slam ? Set.of() : clip.equals("melee_claw_left")
                        ? Set.of("melee_claw_right", "melee_overhead_slam")
                        : Set.of("melee_overhead_slam"));
    }

    public static CombatAttack acidClaw(boolean left) {
        return new CombatAttack(left ? "claw_left" : "claw_right", 0.85F, 0, 1,
                6, 11, 12, 4.0F, 4.0F, false,
                Set.of(left ? "claw_right" : "claw_left", "grab_start"));
    }

    public static CombatAttack bawa(String clip, boolean dive) {
        return new CombatAttack(clip, 1.0F, 0, 0, 10, 12, dive ? 30 : 18,
                dive ? 8.0F : 5.0F, 1.0F, dive, Set.of());
    }
}
