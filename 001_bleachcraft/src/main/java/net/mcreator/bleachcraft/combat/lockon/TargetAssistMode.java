/*
 * Modes a TargetAssistProfile can carry; a null mode becomes NONE.
 */
package net.mcreator.bleachcraft.combat.lockon;

public enum TargetAssistMode {
	NONE,
	MELEE_SOFT,
	SOFT_AIM,
	HARD_AIM,
	HOMING_TARGET
}
