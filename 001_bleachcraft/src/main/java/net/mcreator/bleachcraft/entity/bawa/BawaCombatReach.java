/*
 * Computes where the mob's root must stand for a headbutt to land and whether a head box can hit a
 * target. Both rest on tip, which finds the front face of the head box at the target's torso
 * height by casting a horizontal line along the facing.
 */
package net.mcreator.bleachcraft.entity.bawa;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class BawaCombatReach {
    private static final double CONTACT_INSET = 0.35;
    private static final double MAX_PENETRATION = 1.0;

    private BawaCombatReach() {
    }

    /**
     * Minecraft yaw convention: yaw 0 faces +Z and yaw 90 faces -X.
     */
    private static Vec3 forward(float yaw) {
        var angle = Math.toRadians(yaw);
        return new Vec3(-Math.sin(angle), 0.0, Math.cos(angle));
    }

    /**
     * The segment runs front to back through the head centre and is long enough to cross the whole
     * box, so clip returns the front entry point; null when the line misses, such as at a height
     * outside the box.
     */
    private static @Nullable Vec3 tip(BawaBox head, float yaw, double height) {
        var origin = new Vec3(head.center().x, height, head.center().z);
        var delta = forward(yaw).scale(head.axisLengths().length());
        return head.clip(origin.add(delta), origin.subtract(delta)).orElse(null);
    }

    private static double torsoHeight(AABB box) {
        return box.minY + box.getYsize() * 0.65;
    }

    public static float groundPitch(double rootY, AABB target) {
        // Example: a root 5 blocks above the target's feet gives atan(5/21), about 13.4 degrees;
        // results stay within plus or minus 18.
        return (float) Math.clamp(Math.toDegrees(Math.atan2(rootY - target.minY, 21.0)), -18.0, 18.0);
    }

    public static Vec3 approach(Vec3 from, AABB target) {
        return approach(from, target, "headbutt", target.minY);
    }

    public static Vec3 approach(Vec3 from, AABB target, String clip, double rootY) {
        var targetPoint = new Vec3(target.getCenter().x, target.minY, target.getCenter().z);
        var horizontal = targetPoint.subtract(from).multiply(1.0, 0.0, 1.0);
        var direction = horizontal.normalize();
        // A target straight above or below leaves no horizontal direction, so +Z is used.
        if (direction.lengthSqr() < 0.001) {
            direction = new Vec3(0.0, 0.0, 1.0);
        }
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
        float pitch = clip.equals("headbutt_from_fly") ? 0.0F : groundPitch(rootY, target);
        // The head is sampled at clip time 0.5 around the origin, so tip yields an offset from the
        // root rather than a world point.
        var head = BawaPose.INSTANCE.worldRegions(clip, 0.5, Vec3.ZERO, new BawaPose.Orientation(yaw, pitch, 0.0F)).getFirst();
        var offset = tip(head, yaw, torsoHeight(target) - rootY);
        if (offset == null) {
            offset = head.center();
        }
        // Places the root so the head tip meets the target point horizontally, then moves it a
        // further 0.35 toward the target so the head overlaps it.
        return new Vec3(targetPoint.x - offset.x, rootY, targetPoint.z - offset.z).add(direction.scale(CONTACT_INSET));
    }

    public static boolean canContact(Vec3 from, float yaw, AABB target) {
        var head = BawaPose.INSTANCE.worldRegions("headbutt", 0.5, from,
                new BawaPose.Orientation(yaw, groundPitch(from.y, target), 0.0F)).getFirst();
        return canContact(head, yaw, target);
    }

    public static AABB hitVolume(AABB target) {
        return target.inflate(BawaCombatTuning.HEADBUTT_HIT_INFLATE);
    }

    public static boolean canContact(BawaBox head, float yaw, AABB target) {
        if (!head.intersects(hitVolume(target))) {
            return false;
        }
        var front = tip(head, yaw, torsoHeight(target));
        if (front == null) {
            return false;
        }
        // Distance from the tip to the target centre along the facing; a tip up to 1 block past
        // the centre, or up to 3.15 short of it, is accepted.
        double separation = target.getCenter().subtract(front).dot(forward(yaw));
        return separation >= -MAX_PENETRATION && separation <= 3.15;
    }
}
