package net.mcreator.bleachcraft.client.render.reiatsu;

/**
 * Static gates deciding whether a Reiatsu material gets outer sparkles and a visual light.
 * sparklePointCount builds on hasOuterSparkles and scales the emitter's maximum by profile
 * density, camera distance and quality. hasVisualLight and effectiveLightRadius both drop the
 * light in GUI context.
 */
final class ReiatsuAuxiliaryPolicy {
	private ReiatsuAuxiliaryPolicy() {
	}

	static boolean hasOuterSparkles(ReiatsuMaterialState material, ReiatsuDebugState.Snapshot debug) {
		ReiatsuProfileSnapshot profile = material.profile();
		// Requires the consumer role, the debug feature and a positive intensity, density and
		// size; any zero disables sparkles.
		return material.descriptor().consumerRole().profileCustomizationEnabled()
				&& debug.enabled(ReiatsuDebugState.Feature.SPARKLE) && profile.outerSparkleEnabled()
				&& profile.outerSparkleIntensity() > 0.0F && profile.outerSparkleDensity() > 0.0F
				&& profile.outerSparkleSize() > 0.0F;
	}

	static int sparklePointCount(ReiatsuMaterialState material, ReiatsuSparkleEmitter emitter,
			double distanceToCameraSq, ReiatsuDebugState.Snapshot debug) {
		if (!hasOuterSparkles(material, debug) || !emitter.enabled()) {
			return 0;
		}
		// Density is normalised against 128: 64 gives 0.5, and 200 clamps to 1.
		float density = Math.clamp(material.profile().outerSparkleDensity() / 128.0F, 0.0F, 1.0F);
		double distance = ReiatsuQuality.sparkleRange();
		float distanceScale;
		// Squared distances are compared against squared band limits, avoiding a square root. With
		// range 1 the bands are 24, 48 and 80 units, giving scales of 1, 0.65 and 0.35; beyond 80
		// nothing is drawn.
		if (distanceToCameraSq <= 24.0 * distance * 24.0 * distance) {
			distanceScale = 1.0F;
		} else if (distanceToCameraSq <= 48.0 * distance * 48.0 * distance) {
			distanceScale = 0.65F;
		} else if (distanceToCameraSq <= 80.0 * distance * 80.0 * distance) {
			distanceScale = 0.35F;
		} else {
			return 0;
		}
		// E.g. maxParticles 40, density 0.5, scale 0.65 and quality 1 give ceil(13) = 13. An
		// enabled sparkle in range always gets at least one point.
		return Math.clamp((int) Math.ceil(emitter.maxParticles() * density * distanceScale * ReiatsuQuality.sparkleScale()),
				1, emitter.maxParticles());
	}

	static boolean hasVisualLight(ReiatsuMaterialState material, ReiatsuRenderContext context,
			ReiatsuDebugState.Snapshot debug) {
		ReiatsuProfileSnapshot profile = material.profile();
		return context != ReiatsuRenderContext.GUI
				&& material.descriptor().consumerRole().profileCustomizationEnabled()
				&& debug.enabled(ReiatsuDebugState.Feature.LIGHT) && profile.visualLightEnabled()
				&& profile.visualLightIntensity() > 0.0F
				&& profile.visualLightRadius() > 0.0F;
	}

	static float effectiveLightRadius(ReiatsuProfileSnapshot profile, ReiatsuRenderContext context) {
		// GUI drawing gets a zero radius, matching hasVisualLight's GUI exclusion.
		return context == ReiatsuRenderContext.GUI ? 0.0F : profile.visualLightRadius();
	}
}
