/*
 * Holds the cooldown settings for one ability, normalized and clamped in the constructor so the
 * gate can use the values without further checks.
 */
package net.mcreator.bleachcraft.combat.cooldown;

public final class AbilityCooldownProfile {
    private final String abilityKey;
    private final int inputCooldownTicks;
    private final String globalCooldownGroup;
    private final int globalCooldownTicks;
    private final int movestackGuardTicks;
    private final int channelFailsafeTicks;

    public AbilityCooldownProfile(String abilityKey, int inputCooldownTicks, String globalCooldownGroup, int globalCooldownTicks, int movestackGuardTicks, int channelFailsafeTicks) {
        this.abilityKey = AbilityCooldownRegistry.normalizeKey(abilityKey);
        this.inputCooldownTicks = Math.max(0, inputCooldownTicks);
        this.globalCooldownGroup = AbilityCooldownRegistry.normalizeGroup(globalCooldownGroup);
        this.globalCooldownTicks = Math.max(0, globalCooldownTicks);
        this.movestackGuardTicks = Math.max(0, movestackGuardTicks);
        // Only the failsafe has a floor of 1, so a channel always gets a guard; the other tick
        // values may be 0, which turns that timer off.
        this.channelFailsafeTicks = Math.max(1, channelFailsafeTicks);
    }

    public String getAbilityKey() {
        return this.abilityKey;
    }

    public int getInputCooldownTicks() {
        return this.inputCooldownTicks;
    }

    public String getGlobalCooldownGroup() {
        return this.globalCooldownGroup;
    }

    public int getGlobalCooldownTicks() {
        return this.globalCooldownTicks;
    }

    public int getMovestackGuardTicks() {
        return this.movestackGuardTicks;
    }

    public int getChannelFailsafeTicks() {
        return this.channelFailsafeTicks;
    }

    /**
     * A null group, which normalizeGroup returns for null or blank input, means no global cooldown
     * is read or written for this ability.
     */
    public boolean hasGlobalCooldown() {
        return this.globalCooldownGroup != null && !this.globalCooldownGroup.isEmpty();
    }
}
