/*
 * Holds one immutable set of targeting parameters and clamps them on construction. Range,
 * correction and search inflation cannot go negative, the cone is held to 0–180 degrees, soft-aim
 * strength is held to 0–1, and a null mode becomes NONE. withRange and withCone copy every other
 * field into a new instance through the same constructor, so the new values are clamped the same
 * way.
 */
package net.mcreator.bleachcraft.combat.lockon;

/**
 * Immutable targeting tuning shared by Lock-On, melee correction, ranged aim assist and Look Target.
 */
public final class TargetAssistProfile {
	private final TargetAssistMode mode;
	private final double range;
	private final double coneDegrees;
	private final boolean lineOfSightRequired;
	private final boolean directRayRequired;
	private final double maxCorrectionDegrees;
	private final double softAimStrength;
	private final double searchInflate;
	private final double stickyBonus;
	private final double rayHitBonus;

	public TargetAssistProfile(TargetAssistMode mode, double range, double coneDegrees, boolean lineOfSightRequired,
			boolean directRayRequired, double maxCorrectionDegrees, double softAimStrength, double searchInflate,
			double stickyBonus, double rayHitBonus) {
		this.mode = mode == null ? TargetAssistMode.NONE : mode;
		this.range = Math.max(0.0, range);
		// A cone of 200 is stored as 180, and -5 as 0.
		this.coneDegrees = Math.max(0.0, Math.min(180.0, coneDegrees));
		this.lineOfSightRequired = lineOfSightRequired;
		this.directRayRequired = directRayRequired;
		this.maxCorrectionDegrees = Math.max(0.0, maxCorrectionDegrees);
		this.softAimStrength = Math.max(0.0, Math.min(1.0, softAimStrength));
		this.searchInflate = Math.max(0.0, searchInflate);
		// The sticky and ray-hit bonuses are stored unclamped and may be negative.
		this.stickyBonus = stickyBonus;
		this.rayHitBonus = rayHitBonus;
	}

	public TargetAssistMode getMode() {
		return mode;
	}

	public double getRange() {
		return range;
	}

	public double getConeDegrees() {
		return coneDegrees;
	}

	public boolean isLineOfSightRequired() {
		return lineOfSightRequired;
	}

	public boolean isDirectRayRequired() {
		return directRayRequired;
	}

	public double getMaxCorrectionDegrees() {
		return maxCorrectionDegrees;
	}

	public double getSoftAimStrength() {
		return softAimStrength;
	}

	public double getSearchInflate() {
		return searchInflate;
	}

	public double getStickyBonus() {
		return stickyBonus;
	}

	public double getRayHitBonus() {
		return rayHitBonus;
	}

	public TargetAssistProfile withRange(double newRange) {
		return new TargetAssistProfile(mode, newRange, coneDegrees, lineOfSightRequired, directRayRequired,
				maxCorrectionDegrees, softAimStrength, searchInflate, stickyBonus, rayHitBonus);
	}

	public TargetAssistProfile withCone(double newConeDegrees) {
		return new TargetAssistProfile(mode, range, newConeDegrees, lineOfSightRequired, directRayRequired,
				maxCorrectionDegrees, softAimStrength, searchInflate, stickyBonus, rayHitBonus);
	}
}
