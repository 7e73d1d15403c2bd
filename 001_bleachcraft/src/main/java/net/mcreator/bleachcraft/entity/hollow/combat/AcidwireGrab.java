/*
 * Models the grab as a reel segment from a point 1.5 blocks ahead of Acidwire, at the anchor's
 * height, out to the exported victim anchor raised 0.9. intersects sweeps that segment between two
 * poses and needs clear lines from the torso.
 */
package net.mcreator.bleachcraft.entity.hollow.combat;

import java.util.function.BiPredicate;

import net.mcreator.bleachcraft.entity.hollow.animation.AcidwirePose;
import net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Reel geometry from the exported anchor to the victim's current torso. */
public final class AcidwireGrab {
    public record Reach(Vec3 base, Vec3 inner, Vec3 outer, Vec3 forward) {}

    private AcidwireGrab() {}

    public static Reach reach(NumericPoseSampler.Pose pose, Vec3 origin, float yaw) {
        double radians = Math.toRadians(yaw);
        // Yaw 0 gives forward along +z and yaw 90 gives forward along -x.
        var forward = new Vec3(-Math.sin(radians), 0, Math.cos(radians));
        var outer = AcidwirePose.INSTANCE.worldPoint(pose, "anchor_victim", origin, yaw).add(0, 0.9, 0);
        // Inner end sits 1.5 blocks ahead, at the outer end's height.
        var inner = origin.add(forward.scale(1.5));
        inner = new Vec3(inner.x, outer.y, inner.z);
        return new Reach(origin.add(0, 1, 0), inner, outer, forward);
    }

    /** Travels from Acidwire's torso through a point on the reel segment that lies in its front cone. */
    public static boolean intersects(Reach from, Reach to, AABB victim,
                                     BiPredicate<Vec3, Vec3> clear) {
        // The victim centre must lie at least 0.65 blocks ahead of the destination base along
        // forward.
        if (victim.getCenter().subtract(to.base()).dot(to.forward()) < 0.65) return false;
        for (int slot = 0; slot <= 4; slot++) {
            double t = slot / 4.0;
            var previous = from.inner().lerp(to.inner(), t);
            var current = from.outer().lerp(to.outer(), t);
            // Five evenly spaced blends of the two segments are tested with a 2.0 radius.
            if (SweptContact.intersects(previous, current, 2.0, victim)) {
                var axis = current.subtract(previous);
                // This finds the point on the segment nearest the victim centre, clamped to its
                // ends.
                double clip = Math.clamp(victim.getCenter().subtract(previous).dot(axis)
                        / Math.max(1.0E-9, axis.lengthSqr()), 0, 1);
                var attached = previous.add(axis.scale(clip));
                if (clear.test(to.base(), attached)
                        && clear.test(attached, SweptContact.closest(attached, victim))) return true;
            }
        }
        return false;
    }
}
