/*
 * Enumerates the kinds of combat actions, from melee and kido to movement and defense.
 */
package net.mcreator.bleachcraft.combat.control;

public enum CombatAction {
	GENERIC_ABILITY,
	ELEMENT_MOVE,
	ELEMENT_HOLD,
	MELEE,
	KIDO,
	CERO,
	KENDO,
	MOVEMENT_ABILITY,
	FLASHSTEP,
	HIRENKYAKU,
	AIR_WALK,
	TRANSFORM,
	WEAPON_SHEATH,
	GUARD,
	PARRY,
	COUNTER,
	NPC_ABILITY
}
