package net.mcreator.bleachcraft.entity.hollow.animation;

import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.minecraft.world.phys.Vec3;

/**
 * Fishbone-D pose sampling: maps the model's hand bones to named palm regions
 * and resolves palm contact points.
 */
public final class FishboneDPose {
    public static final String MODEL_RESOURCE =
            "/assets/bleachcraft/geckolib/models/hollow_fishbone_remake.geo.json";
    public static final String ANIMATION_RESOURCE =
            "/assets/bleachcraft/geckolib/animations/hollow_fishbone_remake.animation.json";
    /**
     * The 0.38 scale equals FishboneDTuning.SCALE, so change both together. Bones other than hand2
     * and hand3 map to null and yield no palm region.
     */
    public static final NumericPoseSampler INSTANCE = new NumericPoseSampler(
            MODEL_RESOURCE, ANIMATION_RESOURCE,
            "animation.hollow_fishbone_remake.", 0.38F, bone -> switch (bone) {
                case "hand2" -> "right_palm";
                case "hand3" -> "left_palm";
                default -> null;
            });

    private FishboneDPose() {}

    /** Center of the left or right palm region for the given pose, origin and yaw. */
    public static net.minecraft.world.phys.Vec3 contact(
            NumericPoseSampler.Pose pose, boolean left, net.minecraft.world.phys.Vec3 origin, float yaw) {
        // These names must match the regions built from the bone mapping above. A mismatch throws
        // rather than falling back to another point.
        String name = left ? "left_palm#hand3#0" : "right_palm#hand2#0";
        BawaBox box = INSTANCE.regions(pose, origin, yaw).stream()
                .filter(candidate -> candidate.name().equals(name))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Missing Fishbone D palm " + name));
        return box.center();
    }
}
