/*
 * Defines the contract between an entity's own guard script and the guard service: one query that
 * gates the guard and three notifications for its start, its stop and its hits.
 */
package net.mcreator.bleachcraft.combat.guard;

/**
 * A non-player entity that raises a weapon guard on its own script. The guard service asks it
 * whether a guard may start or go on, and tells it when its guard starts, stops or takes a hit.
 */
public interface ScriptedGuardUser {
	boolean guardsAllowed();

	void onGuardStarted();

	void onGuardStopped();

	/** A hit reached the guard; parry is true when the guard's parry window took it. */
	void onGuardHit(boolean parry);
}
