/*
 * Lists the six ways a WeaponBlock can be shown. Each serialized name is both the MOUNT state
 * value and the key used to fetch that mount's shape from the design.
 */
package net.mcreator.bleachcraft.block.furniture;

import net.minecraft.util.StringRepresentable;

public enum WeaponMount implements StringRepresentable {
	WALL_FLAT("wall_flat"),
	WALL_UPRIGHT("wall_upright"),
	WALL_CROSSED("wall_crossed"),
	FLOOR_STAND("floor_stand"),
	FLOOR_LYING("floor_lying"),
	HANGING("hanging");

	private final String name;

	WeaponMount(String name) {
		this.name = name;
	}

	@Override
	public String getSerializedName() {
		return this.name;
	}
}
