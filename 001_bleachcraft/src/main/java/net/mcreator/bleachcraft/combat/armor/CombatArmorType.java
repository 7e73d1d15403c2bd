/*
 * Enumerates the four armor categories, with NONE meaning no armor.
 */
package net.mcreator.bleachcraft.combat.armor;

public enum CombatArmorType {
	NONE,
	ARMOR,
	HYPER_ARMOR,
	SUPER_ARMOR
}
