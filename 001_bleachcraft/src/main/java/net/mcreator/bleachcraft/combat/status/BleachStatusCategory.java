/*
 * Enumerates three status categories: user-driven, combat-driven and ability-stack-driven.
 */
package net.mcreator.bleachcraft.combat.status;

public enum BleachStatusCategory { USER_DRIVEN, COMBAT_DRIVEN, ABILITY_STACK_DRIVEN }
