/*
 * Lets an implementer decide whether to turn away a given combat control request.
 */
package net.mcreator.bleachcraft.combat.control;

public interface CombatControlProtection {
	boolean rejectControl(CombatControlRequest request);
}
