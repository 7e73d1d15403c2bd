/*
 * Lets an entity declare whether it refuses combat control and combat knockback.
 */
package net.mcreator.bleachcraft.combat.control;

public interface CombatActionImmunity {
	boolean rejectsCombatControl();

	boolean rejectsCombatKnockback();
}
