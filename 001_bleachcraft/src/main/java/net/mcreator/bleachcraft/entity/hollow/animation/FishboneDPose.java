/*
 * Builds a shared sampler for Fishbone D whose region filter keeps only hand3 (as left_palm) and
 * hand2 (as right_palm). contact finds the matching palm region in a pose placed at origin and yaw
 * and returns its centre.
 */
package net.mcreator.bleachcraft.entity.hollow.animation;

import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.minecraft.world.phys.Vec3;

/** Fishbone D pose sampler; only the two palms are exposed as regions. */
public final class FishboneDPose {
	public static final String MODEL_RESOURCE = "/assets/bleachcraft/geckolib/models/hollow_fishbone_remake.geo.json";
	public static final String ANIMATION_RESOURCE =
			"/assets/bleachcraft/geckolib/animations/hollow_fishbone_remake.animation.json";
	public static final NumericPoseSampler INSTANCE = new NumericPoseSampler(MODEL_RESOURCE, ANIMATION_RESOURCE,
			"animation.hollow_fishbone_remake.", 1.0F, bone -> switch (bone) {
				// Every other bone maps to null and gets no region.
				default -> null;
				case "hand3" -> "left_palm";
				case "hand2" -> "right_palm";
			});

	private FishboneDPose() {}

	public static Vec3 contact(NumericPoseSampler.Pose pose, boolean left, Vec3 origin, float yaw) {
		// Region names join group, bone and index with '#', and the palm uses index 0. If the
		// posed regions hold no such name, IllegalStateException is thrown.
		String palm = left ? "left_palm#hand3#0" : "right_palm#hand2#0";
		return INSTANCE.regions(pose, origin, yaw).stream().filter(region -> region.name().equals(palm))
				.findFirst().orElseThrow(() -> new IllegalStateException("Missing Fishbone D palm " + palm))
				.center();
	}
}
