package net.mcreator.bleachcraft.entity.hollow.combat;

import java.util.ArrayList;
import java.util.function.BiPredicate;

import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.entity.hollow.animation.FishboneDPose;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Swept reach and placement for Fishbone's claw slash clips. */
public final class FishboneCombatReach {
    /** Radius of the sphere swept along the claw path. */
    public static final double CLAW_RADIUS = 1.3;

    /**
     * Both claw paths are sampled once, at class load, from the pose clips.
     */
    private static final Vec3[] LEFT = contacts(true);
    private static final Vec3[] RIGHT = contacts(false);

    private FishboneCombatReach() {}

    private static Vec3[] contacts(boolean left) {
        Vec3[] contacts = new Vec3[21];
        String clip = left ? "claw_slash_left" : "claw_slash_right";
        for (int index = 0; index < contacts.length; index++) {
            // Example: index 0 is tick 13 and index 20 is tick 18, giving 21 samples a quarter
            // tick apart.
            double seconds = (13 + index * 0.25) / 20.0; // ticks 13 to 18 of the clip in quarter-tick samples
            var pose = FishboneDPose.INSTANCE.sample(clip, seconds);
            contacts[index] = FishboneDPose.contact(pose, left, Vec3.ZERO, 0.0F);
        }
        return contacts;
    }

    public static boolean canContact(Vec3 origin, float yaw, AABB victim, boolean left) {
        return canContact(origin, yaw, victim, left, (from, to) -> true);
    }

    public static boolean canContact(Mob mob, Vec3 origin, float yaw, AABB victim, boolean left) {
        // Deflating the victim by 0.12 requires a real overlap, and the line-of-sight predicate
        // rejects contacts through blocks.
        return canContact(origin, yaw, victim.deflate(0.12), left,
                (from, to) -> CombatGeometry.visible(mob.level(), mob, from, to));
    }

    /**
     * Sweep the claw sphere between consecutive sampled points; a segment counts when it touches the victim, the
     * segment itself is clear, and the path from its end to the closest point on the victim is clear.
     */
    public static boolean canContact(Vec3 origin, float yaw, AABB victim, boolean left,
            BiPredicate<Vec3, Vec3> clear) {
        Vec3 previous = null;
        for (Vec3 contact : left ? LEFT : RIGHT) {
            // Samples are stored relative to a zero origin, so each is rotated by the facing and
            // then placed at the origin.
            Vec3 next = contact.yRot((float) Math.toRadians(-yaw)).add(origin);
            // The first sample sweeps a zero-length segment, which tests the sphere at that point.
            Vec3 from = previous == null ? next : previous;
            if (SweptContact.intersects(from, next, CLAW_RADIUS, victim)) {
                Vec3 entry = from;
                Vec3 impact = next;
                // A reach counts only when both the swept segment and the line from the impact to
                // the victim's closest point are clear.
                if (clear.test(entry, impact)
                        && clear.test(impact, SweptContact.closest(impact, victim))) return true;
            }
            previous = next;
        }
        return false;
    }

    /** Bounding box of the whole claw sweep for the given origin and facing. */
    public static AABB lane(Vec3 origin, float yaw, boolean left) {
        AABB result = null;
        for (Vec3 contact : left ? LEFT : RIGHT) {
            Vec3 world = contact.yRot((float) Math.toRadians(-yaw)).add(origin);
            AABB ball = new AABB(world, world).inflate(CLAW_RADIUS);
            result = result == null ? ball : result.minmax(ball);
        }
        return result;
    }

    public static float facing(Vec3 from, Vec3 to) {
        // Minecraft yaw is measured from +Z, so the atan2 from +X is shifted by 90 degrees.
        return (float) Math.toDegrees(Math.atan2(to.z - from.z, to.x - from.x)) - 90.0F;
    }

    /**
     * Pick the middle of the radial band from which a claw can reach the victim, preferring positions where
     * both claws reach; falls back to the victim's feet.
     */
    public static Vec3 approach(Vec3 origin, AABB victim, double radius) {
        Vec3 targetFeet = new Vec3(victim.getCenter().x, victim.minY, victim.getCenter().z);
        Vec3 away = origin.subtract(targetFeet).multiply(1.0, 0.0, 1.0).normalize();
        // A hollow standing right above the victim gets a fixed direction, since normalizing the
        // zero vector yields zero.
        if (away.lengthSqr() < 1.0e-3) away = new Vec3(0, 0, -1);
        float yaw = facing(targetFeet.add(away), targetFeet);
        ArrayList<Vec3> any = new ArrayList<>();
        ArrayList<Vec3> both = new ArrayList<>();
        // The search begins just outside half of the combined radius and body width, then steps
        // out to 10 blocks in quarter-block steps.
        double base = (radius + Math.max(victim.getXsize(), victim.getZsize())) * 0.5 + 0.10;
        AABB feet = victim.deflate(Math.min(0.10, victim.getXsize() * 0.10), 0, Math.min(0.10, victim.getZsize() * 0.10));
        for (double distance = base; distance <= 10.0; distance += 0.25) {
            Vec3 position = targetFeet.add(away.scale(distance));
            boolean left = canContact(position, yaw, feet, true);
            boolean right = canContact(position, yaw, feet, false);
            if (left || right) {
                any.add(position);
            }
            if (left && right) {
                both.add(position);
            }
        }
        ArrayList<Vec3> choices = both.isEmpty() ? any : both;
        // Taking the middle of the reachable band leaves room to move in either direction without
        // losing reach.
        return choices.isEmpty() ? targetFeet : choices.get(choices.size() / 2);
    }
}
