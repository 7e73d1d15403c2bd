/*
 * Finds where and at what body pitch Acidwire's claws can reach a victim. At class load each claw
 * gets a table of 31 body-pitch buckets by 21 time slices, sampled at origin zero and yaw 0.
 * aimIndex picks the bucket whose strike slice passes nearest the victim. canContact and lane then
 * move that bucket's frames to the mob's world position, where canContact sweeps each slice from
 * the previous one through intersects under a line-clearance predicate. approach walks outward
 * from the victim's feet and keeps spots where either claw, preferably both, can connect.
 */
package net.mcreator.bleachcraft.entity.hollow.combat;

import java.util.ArrayList;
import java.util.function.BiPredicate;

import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.entity.hollow.animation.AcidwirePose;
import net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Player-independent reach envelope used to choose approaches Acidwire can actually strike from. */
public final class AcidwireCombatReach {
    /** Claw arm sampled from elbow to wrist and on from wrist to tip. */
    public record ClawFrame(Vec3 base, Vec3 elbow, Vec3 wrist, Vec3 tip) {
        /**
         * Using the wrist as the elbow makes slots 0 to 4 all land on the wrist.
         */
        public ClawFrame(Vec3 base, Vec3 wrist, Vec3 tip) { this(base, wrist, wrist, tip); }

        Vec3 point(int slot) {
            // Slots 0 to 8 step in quarters from elbow to wrist and then from wrist to tip; slot 4
            // is the wrist, and slot 6 is halfway from wrist to tip.
            return slot <= 4 ? elbow.lerp(wrist, slot / 4.0) : wrist.lerp(tip, (slot - 4) / 4.0);
        }

        ClawFrame transform(Vec3 position, float bodyYaw) {
            // Turns the point by the negated body yaw about Y before offsetting, matching frames
            // sampled at origin zero and yaw 0.
            float radians = (float) Math.toRadians(-bodyYaw);
            return new ClawFrame(base.yRot(radians).add(position), elbow.yRot(radians).add(position),
                    wrist.yRot(radians).add(position), tip.yRot(radians).add(position));
        }
    }

    /** Body pitch buckets in degrees, starting at -48 in two-degree steps. */
    private static final int MIN_PITCH = -48, PITCH_STEP = 2, PITCH_COUNT = 31;
    /**
     * Both tables are built once at class initialisation, covering body pitches from -48 to +12
     * degrees.
     */
    private static final ClawFrame[][] LEFT = contacts(true), RIGHT = contacts(false);

    private AcidwireCombatReach() {}

    private static ClawFrame[][] contacts(boolean left) {
        var frames = new ClawFrame[PITCH_COUNT][21];
        String clip = left ? "claw_left" : "claw_right";
        for (int pitch = 0; pitch < PITCH_COUNT; pitch++) {
            for (int slot = 0; slot < frames[pitch].length; slot++) {
                // The slices run from (6 + 0) / 20 to (6 + 20 * 0.25) / 20 seconds, that is ticks
                // 6 through 11 in quarter-tick steps.
                frames[pitch][slot] = frame(clip, (6 + slot * 0.25) / 20, pitchAt(pitch), Vec3.ZERO, 0);
            }
        }
        return frames;
    }

    private static float pitchAt(int bucket) {
        // Bucket 0 is -48 degrees, bucket 24 is 0 and bucket 30 is +12, each returned in radians.
        return (float) Math.toRadians(MIN_PITCH + bucket * PITCH_STEP);
    }

    /** Chooses one coherent body angle at the strike contact instead of ranging every active slice. */
    private static int aimIndex(Vec3 origin, float yaw, AABB victim, boolean left) {
        // Turning the victim offset by +yaw brings it into the local frame of the table, undoing
        // the -yaw turn in transform.
        var aim = victim.getCenter().subtract(origin).yRot((float) Math.toRadians(yaw));
        var frames = left ? LEFT : RIGHT;
        int best = 0;
        double distance = Double.POSITIVE_INFINITY;
        for (int pitch = 0; pitch < PITCH_COUNT; pitch++) {
            // Slice 7 falls at tick 7.75, the slice taken as the strike contact.
            var frame = frames[pitch][7];
            var blade = frame.tip().subtract(frame.wrist());
            // The projection is clamped onto the wrist-to-tip segment, and the 1.0E-9 floor avoids
            // dividing by zero when wrist and tip coincide.
            double t = Math.clamp(aim.subtract(frame.wrist()).dot(blade)
                    / Math.max(1.0E-9, blade.lengthSqr()), 0, 1);
            double pointDistance = frame.wrist().add(blade.scale(t)).distanceToSqr(aim);
            // The strict comparison keeps the lower bucket on ties.
            if (pointDistance < distance) {
                distance = pointDistance;
                best = pitch;
            }
        }
        return best;
    }

    public static float aimPitch(Vec3 origin, float yaw, AABB victim, boolean left) {
        return pitchAt(aimIndex(origin, yaw, victim, left));
    }

    public static Vec3 contact(String clip, double time, float pitch, Vec3 origin, float yaw) {
        // Any clip other than "claw_left" reads the right claw's contact point.
        return AcidwirePose.INSTANCE.worldPoint(AcidwirePose.combatPose(clip, time, pitch),
                clip.equals("claw_left") ? "contact_claw_left" : "contact_claw_right", origin, yaw);
    }

    /** Samples the forearm, hand and claw contact points of a claw pose. */
    public static ClawFrame frame(String clip, double time, float pitch, Vec3 origin, float yaw) {
        var local = AcidwirePose.combatPose(clip, time, pitch);
        String side = clip.equals("claw_left") ? "left" : "right";
        // The base sits two blocks above origin and is not rotated; the forearm, hand and claw
        // contact points become the elbow, wrist and tip.
        return new ClawFrame(origin.add(0, 2, 0),
                AcidwirePose.INSTANCE.worldPoint(local, side + "_forearm", origin, yaw),
                AcidwirePose.INSTANCE.worldPoint(local, side + "_hand", origin, yaw),
                AcidwirePose.INSTANCE.worldPoint(local, "contact_claw_" + side, origin, yaw));
    }

    public static boolean intersects(ClawFrame from, ClawFrame to, AABB victim,
                                     BiPredicate<Vec3, Vec3> clear) {
        // The destination frame's base-to-elbow line must be clear first. Then any slot whose
        // 0.85-radius sweep hits the victim counts only if three lines are clear: elbow to slot,
        // old to new slot position, and slot to the nearest victim point.
        if (!clear.test(to.base(), to.elbow())) return false;
        for (int slot = 0; slot <= 8; slot++) {
            var previous = from.point(slot);
            var current = to.point(slot);
            if (SweptContact.intersects(previous, current, 0.85, victim)
                    && clear.test(to.elbow(), current)
                    && clear.test(previous, current)
                    && clear.test(current, SweptContact.closest(current, victim))) return true;
        }
        return false;
    }

    public static boolean canContact(Vec3 origin, float yaw, AABB victim, boolean left) {
        // Treats every line as clear.
        return canContact(origin, yaw, victim, left, (from, to) -> true);
    }

    /** Checks each traced segment for a clear line in the mob's level. */
    public static boolean canContact(Mob mob, Vec3 origin, float yaw, AABB victim, boolean left) {
        return canContact(origin, yaw, victim, left,
                (from, to) -> CombatGeometry.visible(mob.level(), mob, from, to));
    }

    public static boolean canContact(Vec3 origin, float yaw, AABB victim, boolean left,
                                     BiPredicate<Vec3, Vec3> clear) {
        ClawFrame previous = null;
        // Only the aimed bucket's 21 slices are walked. The first slice sweeps from itself, and
        // each later slice sweeps from the one before.
        for (var local : (left ? LEFT : RIGHT)[aimIndex(origin, yaw, victim, left)]) {
            var current = local.transform(origin, yaw);
            var from = previous == null ? current : previous;
            if (intersects(from, current, victim, clear)) return true;
            previous = current;
        }
        return false;
    }

    /** Union of the inflated claw bounds over the aimed sweep. */
    public static AABB lane(Vec3 origin, float yaw, AABB victim, boolean left) {
        AABB result = null;
        for (var local : (left ? LEFT : RIGHT)[aimIndex(origin, yaw, victim, left)]) {
            var frame = local.transform(origin, yaw);
            // The box spans wrist and tip, is stretched to the elbow and grown by the same 0.85
            // radius the sweep uses; since each bucket has 21 slices, the result is never null.
            var pose = new AABB(frame.wrist(), frame.tip()).minmax(new AABB(frame.elbow(), frame.elbow())).inflate(0.85);
            result = result == null ? pose : result.minmax(pose);
        }
        return result;
    }

    public static float facing(Vec3 origin, Vec3 target) {
        // A target straight along +z gives atan2(1, 0) = 90 degrees, minus 90, so 0; one along +x
        // gives -90.
        return (float) Math.toDegrees(Math.atan2(target.z - origin.z, target.x - origin.x)) - 90;
    }

    /** Middle reachable position on the ring around the victim's feet. */
    public static Vec3 approach(Vec3 origin, AABB victim, double mobWidth) {
        // The anchor is the centre of the victim's bottom face.
        Vec3 anchor = new Vec3(victim.getCenter().x, victim.minY, victim.getCenter().z);
        Vec3 fromTarget = origin.subtract(anchor).multiply(1, 0, 1).normalize();
        // When origin is straight above or below the anchor the horizontal offset has no length,
        // so the ring is walked along -z instead.
        if (fromTarget.lengthSqr() < 1.0E-3) fromTarget = new Vec3(0, 0, -1);
        // The yaw faces from the ring back toward the anchor.
        float yaw = facing(anchor.add(fromTarget), anchor);
        ArrayList<Vec3> candidates = new ArrayList<>(), fullReach = new ArrayList<>();
        // Each horizontal side is trimmed by 10% of that side's size, up to 0.1; a 0.6-wide victim
        // loses 0.06 per side.
        var measuredVictim = victim.deflate(Math.min(0.1, victim.getXsize() * 0.1), 0,
                Math.min(0.1, victim.getZsize() * 0.1));
        // For a 2.0-wide mob and a 0.6-wide victim the walk starts at 1.4 and steps by 0.25 up to
        // 10.
        double start = (mobWidth + Math.max(victim.getXsize(), victim.getZsize())) * 0.5 + 0.1;
        for (double distance = start; distance <= 10; distance += 0.25) {
            var point = anchor.add(fromTarget.scale(distance));
            boolean left = canContact(point, yaw, measuredVictim, true);
            boolean right = canContact(point, yaw, measuredVictim, false);
            if (left || right) candidates.add(point);
            if (left && right) fullReach.add(point);
        }
        var primary = fullReach.isEmpty() ? candidates : fullReach;
        // When no spot on the ring lets either claw connect, the anchor itself is returned.
        if (primary.isEmpty()) return anchor;
        // Prefer spots both claws reach, otherwise either; take the middle one.
        return primary.get(primary.size() / 2);
    }
}
