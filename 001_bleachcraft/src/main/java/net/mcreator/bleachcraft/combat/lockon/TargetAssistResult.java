/*
 * Carries the outcome of one target selection: the chosen entity, aim point, direction, distance,
 * score and whether the direct ray hit. Null vectors are replaced by the zero vector. isPresent
 * counts a result only while its target is alive, so a kept result can lapse. EMPTY has no target
 * and the lowest finite score.
 */
package net.mcreator.bleachcraft.combat.lockon;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class TargetAssistResult {
	public static final TargetAssistResult EMPTY = new TargetAssistResult(null, Vec3.ZERO, Vec3.ZERO, 0.0,
			-Double.MAX_VALUE, false);

	private final LivingEntity target;
	private final Vec3 aimPoint;
	private final Vec3 direction;
	private final double distance;
	private final double score;
	private final boolean directRayHit;

	public TargetAssistResult(LivingEntity target, Vec3 aimPoint, Vec3 direction, double distance, double score,
			boolean directRayHit) {
		this.target = target;
		this.aimPoint = aimPoint == null ? Vec3.ZERO : aimPoint;
		this.direction = direction == null ? Vec3.ZERO : direction;
		this.distance = distance;
		this.score = score;
		this.directRayHit = directRayHit;
	}

	public boolean isPresent() {
		return target != null && target.isAlive();
	}

	public LivingEntity getTarget() {
		return target;
	}

	public Vec3 getAimPoint() {
		return aimPoint;
	}

	public Vec3 getDirection() {
		return direction;
	}

	public double getDistance() {
		return distance;
	}

	public double getScore() {
		return score;
	}

	public boolean isDirectRayHit() {
		return directRayHit;
	}
}
