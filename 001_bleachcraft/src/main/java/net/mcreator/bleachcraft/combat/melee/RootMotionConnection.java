package net.mcreator.bleachcraft.combat.melee;

import net.minecraft.world.phys.Vec3;

/** Root-motion hooks exposed by the server-side player connection. */
public interface RootMotionConnection {
	/**
	 * Checked before any root motion is applied.
	 */
	boolean bleachcraft$canApplyRootMotion();

	/**
	 * Called after the player has moved, with the applied delta.
	 */
	void bleachcraft$publishRootMotion(Vec3 delta, boolean vertical, boolean grounded);

	void bleachcraft$acknowledgeRootMotion(long sequence);
}
