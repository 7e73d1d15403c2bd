/*
 * Creates one part per hitbox name, in AcidwirePose order, and serves each part's boxes from a
 * single cached pose evaluation. The cache is keyed on pose origin, animation seconds, yaw and
 * animation sequence, so parts read while those inputs stay the same share one groupedHitboxes
 * call.
 */
package net.mcreator.bleachcraft.entity.hollow;

import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.combat.BawaPickingContext;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.entity.hollow.animation.AcidwirePose;
import net.minecraft.world.phys.Vec3;

/// Holds Acidwire's hitbox parts and caches the posed regions they read.
public final class AcidwireParts {
    private final AcidwireEntity owner;
    private final AcidwirePart[] parts = new AcidwirePart[AcidwirePose.HITBOX_NAMES.size()];
    private Map<String, List<BawaBox>> cached;
    private Vec3 cachedOrigin;
    /**
     * Starts as NaN, which is unequal to every value, including itself.
     */
    private double cachedSeconds = Double.NaN;
    private int cachedSequence;
    private float cachedYaw;

    public AcidwireParts(AcidwireEntity owner) {
        this.owner = owner;
        for (int i = 0; i < parts.length; i++) {
            parts[i] = new AcidwirePart(owner, this, AcidwirePose.HITBOX_NAMES.get(i));
        }
    }

    public List<BawaBox> regions(String name) {
        // The client poses at the current render partial tick; the server always poses at whole
        // ticks.
        float partial = owner.level().isClientSide() ? BawaPickingContext.partialTick() : 0.0F;
        Vec3 origin = owner.poseOrigin(partial);
        double seconds = owner.animationSeconds(partial);
        float yaw = owner.poseYaw(partial);
        // Rebuild only when the pose inputs changed since the last lookup.
        if (cached == null || !origin.equals(cachedOrigin) || cachedSeconds != seconds
                || cachedYaw != yaw || cachedSequence != owner.animationSequence()) {
            cached = AcidwirePose.groupedHitboxes(owner.animationPose(partial), origin, yaw);
            cachedOrigin = origin;
            cachedSeconds = seconds;
            cachedYaw = yaw;
            cachedSequence = owner.animationSequence();
        }
        // A name with no boxes gives an empty list rather than null.
        return cached.getOrDefault(name, List.of());
    }

    public AcidwirePart[] parts() {
        return parts;
    }

    /**
     * Part ids follow the owner's id in order: an owner id of 100 with three parts gives 101, 102
     * and 103, so ids ownerId+1 through ownerId+parts.length are taken.
     */
    public void setIds(int ownerId) {
        for (int i = 0; i < parts.length; i++) {
            parts[i].setId(ownerId + i + 1);
        }
    }

    public void update() {
        for (AcidwirePart part : parts) {
            part.update();
        }
    }
}
