package net.mcreator.bleachcraft.entity.gillian;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;

/**
 * Caps Gillian's turn rate while walking and scales walk speed by how well his
 * facing lines up with the move target; at 70° off or more he stops and turns
 * in place.
 */
public final class GillianMoveControl<T extends Mob> extends MoveControl {
	public GillianMoveControl(T mob) {
		super(mob);
	}

	@Override
	protected float rotlerp(float from, float to, float maximum) {
		return super.rotlerp(from, to, Math.min(maximum, GillianCombatPlanner.WALK_TURN_DEGREES));
	}

	@Override
	public void tick() {
		// Read before super.tick(), which may change the operation and position.
		boolean movingToTarget = operation == Operation.MOVE_TO;
		double deltaX = wantedX - mob.getX();
		double deltaZ = wantedZ - mob.getZ();
		super.tick();
		// Only a move-to order scales speed by alignment.
		if (movingToTarget && !(deltaX * deltaX + deltaZ * deltaZ < 1.0E-6)) {
			// Converts the atan2 angle to Minecraft yaw.
			float desiredYaw = (float)(Mth.atan2(deltaZ, deltaX) * (180.0 / Math.PI)) - 90.0F;
			float offset = Math.abs(Mth.wrapDegrees(desiredYaw - mob.getYRot()));
			// Cosine falloff reaching zero at 70°: 35° off maps to cos 45°, about 0.71 of speed.
			float alignment = offset >= GillianCombatPlanner.WALK_ALIGN_DEGREES ? 0.0F : (float)Math.cos(Math.toRadians(offset * 90.0F / GillianCombatPlanner.WALK_ALIGN_DEGREES));
			mob.setSpeed(mob.getSpeed() * Math.max(0.0F, alignment));
			// Body and head are snapped to the movement yaw.
			mob.setYBodyRot(mob.getYRot());
			mob.setYHeadRot(mob.getYRot());
		}
	}
}
