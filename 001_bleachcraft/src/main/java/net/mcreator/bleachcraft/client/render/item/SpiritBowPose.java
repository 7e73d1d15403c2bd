/*
 * Fixed bow poses for the three draw stages, each giving string rotation in degrees, nock X scale,
 * arrow visibility and arrow Z offset, chosen from how many ticks the bow has been used.
 */
package net.mcreator.bleachcraft.client.render.item;

public enum SpiritBowPose {
	IDLE(0.0F, 1.0F, false, 0.0F),
	PULLING_0(22.5F, 1.56F, true, 0.0F),
	PULLING_1(45.0F, 3.544F, true, 8.0F);

	private final float stringRotationDegrees;
	private final float nockScaleX;
	private final boolean arrowVisible;
	private final float arrowTranslationZ;

	SpiritBowPose(float stringRotationDegrees, float nockScaleX, boolean arrowVisible, float arrowTranslationZ) {
		this.stringRotationDegrees = stringRotationDegrees;
		this.nockScaleX = nockScaleX;
		this.arrowVisible = arrowVisible;
		this.arrowTranslationZ = arrowTranslationZ;
	}

	/**
	 * Zero or negative ticks give IDLE, 1 to 19 give PULLING_0, and 20 or more give PULLING_1.
	 */
	public static SpiritBowPose fromUseTicks(int useTicks) {
		if (useTicks <= 0) {
			return IDLE;
		}
		return useTicks >= 20 ? PULLING_1 : PULLING_0;
	}

	public float stringRotationDegrees() {
		return this.stringRotationDegrees;
	}

	public float nockScaleX() {
		return this.nockScaleX;
	}

	public boolean arrowVisible() {
		return this.arrowVisible;
	}

	public float arrowTranslationZ() {
		return this.arrowTranslationZ;
	}
}
