/*
 * Each constant fixes three flags, damageable, targetable and pushable, which callers read through
 * the matching getters.
 */
package net.mcreator.bleachcraft.story.npc;

/**
 * How a story NPC may be treated. Passive characters and vendors are never harmed, targeted or
 * pushed; neutral ones fight back like any creature; bosses can be fought but hold their ground.
 */
public enum NpcKind {
	PASSIVE(false, false, false),
	NEUTRAL(true, true, true),
	/**
	 * Differs from NEUTRAL only in not being pushable.
	 */
	BOSS(true, true, false),
	/**
	 * Has the same flags as PASSIVE; only the name tells them apart.
	 */
	VENDOR(false, false, false);

	private final boolean damageable;
	private final boolean targetable;
	private final boolean pushable;

	NpcKind(boolean damageable, boolean targetable, boolean pushable) {
		this.damageable = damageable;
		this.targetable = targetable;
		this.pushable = pushable;
	}

	public boolean damageable() {
		return damageable;
	}

	public boolean targetable() {
		return targetable;
	}

	public boolean pushable() {
		return pushable;
	}
}
