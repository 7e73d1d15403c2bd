/*
 * Lets a FoodData object store and report a fixed-hunger flag.
 */
package net.mcreator.bleachcraft.stats;

public interface RaceFoodPolicyAccess {
	void bleachcraft$setFixedHunger(boolean fixed);

	boolean bleachcraft$hasFixedHunger();
}
