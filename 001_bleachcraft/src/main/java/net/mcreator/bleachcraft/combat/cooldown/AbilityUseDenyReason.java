/*
 * Reasons an ability use can be refused, passed to AbilityUseResult.deny.
 */
package net.mcreator.bleachcraft.combat.cooldown;

public enum AbilityUseDenyReason {
    NONE,
    NORMAL_COOLDOWN,
    INPUT_COOLDOWN,
    GLOBAL_COOLDOWN,
    LOCKOUT,
    MOVESTACKING_GUARD,
    RESOURCE,
    INVALID
}
