/*
 * Damage number categories, sent as ordinals; unknown ids decode to ABILITY.
 */
package net.mcreator.bleachcraft.combat;

public enum DamageDisplayType {
	PHYSICAL,
	REIATSU,
	ABILITY,
	CRIT;

	public int toId() {
		return this.ordinal();
	}

	public static DamageDisplayType fromId(int id) {
		DamageDisplayType[] values = values();
		return id >= 0 && id < values.length ? values[id] : ABILITY;
	}
}
