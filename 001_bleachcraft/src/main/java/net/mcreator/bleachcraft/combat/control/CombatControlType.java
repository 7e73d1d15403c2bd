/*
 * Enumerates the four crowd-control categories a request can carry.
 */
package net.mcreator.bleachcraft.combat.control;

public enum CombatControlType {
	STAGGER,
	HITSTUN,
	SOFT_CC,
	HARD_CC
}
