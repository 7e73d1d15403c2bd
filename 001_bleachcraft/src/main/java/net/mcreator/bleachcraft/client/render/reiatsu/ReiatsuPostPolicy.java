/*
 * Holds the outline and bloom strengths for one Reiatsu draw, clamped to finite non-negative
 * values. resolve derives them from a material's descriptor and profile and from what the caller
 * allows. It zeroes a channel that is disallowed or disabled, and hasOutline and hasBloom report
 * whether both values of a pair are positive.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

record ReiatsuPostPolicy(float outlineWidth, float outlineIntensity, float bloomIntensity, float bloomRadius) {
	static final float BASE_PROFILE_OUTLINE_WIDTH = 0.8F;
	static final float BASE_BLOOM_RADIUS = 1.2F;

	/**
	 * NaN, infinite or negative inputs become 0, so a bad value turns an effect off rather than
	 * being stored.
	 */
	ReiatsuPostPolicy {
		outlineWidth = finiteNonNegative(outlineWidth);
		outlineIntensity = finiteNonNegative(outlineIntensity);
		bloomIntensity = finiteNonNegative(bloomIntensity);
		bloomRadius = finiteNonNegative(bloomRadius);
	}

	static ReiatsuPostPolicy resolve(ReiatsuMaterialState material, ReiatsuRenderContext context,
			double distanceToCameraSq, boolean allowOutline, boolean allowBloom) {
		// Uses a field-of-view factor of 1.
		return resolve(material, context, distanceToCameraSq, allowOutline, allowBloom, 1.0F);
	}

	static ReiatsuPostPolicy resolve(ReiatsuMaterialState material, ReiatsuRenderContext context,
			double distanceToCameraSq, boolean allowOutline, boolean allowBloom, float fovFactor) {
		ReiatsuShaderDescriptor descriptor = material.descriptor();
		ReiatsuProfileSnapshot profile = material.profile();
		boolean customizable = descriptor.consumerRole().profileCustomizationEnabled();
		// Example: outline width 2 and profile edge width 1.2 give 2 × 1.2 / 0.8 = 3; a profile
		// edge width of 0.8 leaves the descriptor width unchanged.
		float configuredWidth = customizable
				? descriptor.outlineWidth() * profile.edgeWidth() / BASE_PROFILE_OUTLINE_WIDTH
				: descriptor.outlineWidth();
		float effectiveWidth = allowOutline && descriptor.outlineEnabled()
				? ReiatsuOutlinePolicy.effectiveWidth(context, configuredWidth, distanceToCameraSq, fovFactor) : 0.0F;
		float effectiveOutline = allowOutline && descriptor.outlineEnabled()
				? descriptor.outlineIntensity() * (customizable ? profile.edgeIntensity() : 1.0F) : 0.0F;
		float effectiveBloom = allowBloom && descriptor.bloomEnabled()
				? descriptor.bloomIntensity() * (customizable ? profile.glowIntensity() : 1.0F) : 0.0F;
		// The radius is looked up only when bloom is positive, so hasBloom stays false otherwise.
		float effectiveBloomRadius = effectiveBloom > 0.0F ? configuredBloomRadius(material) : 0.0F;
		return new ReiatsuPostPolicy(effectiveWidth, effectiveOutline, effectiveBloom, effectiveBloomRadius);
	}

	static float configuredBloomRadius(ReiatsuMaterialState material) {
		// Three roles use fixed radii that ignore the profile; other customizable roles take the
		// profile glow radius, and the rest take 1.2.
		if (material.descriptor().consumerRole() == ReiatsuConsumerRole.BLUT_VENE)
			return 0.60F;
		if (material.descriptor().consumerRole() == ReiatsuConsumerRole.RANSOTENGAI)
			return 1.50F;
		if (material.descriptor().consumerRole() == ReiatsuConsumerRole.LETZT_STIL_WING)
			return 1.60F;
		return material.descriptor().consumerRole().profileCustomizationEnabled()
				? material.profile().glowRadius()
				: BASE_BLOOM_RADIUS;
	}

	boolean hasOutline() {
		return outlineWidth > 0.0F && outlineIntensity > 0.0F;
	}

	boolean hasBloom() {
		return bloomIntensity > 0.0F && bloomRadius > 0.0F;
	}

	private static float finiteNonNegative(float value) {
		return Float.isFinite(value) ? Math.max(0.0F, value) : 0.0F;
	}
}
