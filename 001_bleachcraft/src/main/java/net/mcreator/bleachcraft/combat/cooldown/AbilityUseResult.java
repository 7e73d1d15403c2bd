/*
 * Immutable value describing whether an ability use may go ahead, with a deny reason and the
 * cooldown ticks still left. Callers use the shared ALLOW instance or build denials through either
 * deny overload, and both of those go through the private constructor.
 */
package net.mcreator.bleachcraft.combat.cooldown;

public final class AbilityUseResult {

    public static final AbilityUseResult ALLOW = new AbilityUseResult(true, AbilityUseDenyReason.NONE, 0);

    private final boolean allowed;
    private final AbilityUseDenyReason denyReason;
    private final int remainingTicks;

    /**
     * Normalizes input so getters never return null or negatives: a null reason becomes INVALID
     * and negative ticks clamp to 0. For example, deny(null, -5) yields INVALID with 0 ticks.
     */
    private AbilityUseResult(boolean allowed, AbilityUseDenyReason denyReason, int remainingTicks) {
        this.allowed = allowed;
        this.denyReason = denyReason == null ? AbilityUseDenyReason.INVALID : denyReason;
        this.remainingTicks = Math.max(0, remainingTicks);
    }

    public static AbilityUseResult deny(AbilityUseDenyReason reason) {
        return deny(reason, 0);
    }

    public static AbilityUseResult deny(AbilityUseDenyReason reason, int remainingTicks) {
        return new AbilityUseResult(false, reason, remainingTicks);
    }

    public boolean isAllowed() {
        return allowed;
    }

    public AbilityUseDenyReason getDenyReason() {
        return denyReason;
    }

    public int getRemainingTicks() {
        return remainingTicks;
    }
}
