/*
 * Picks a hostile living entity for aim assist, lock-on and melee facing, and bends an aim
 * direction toward the chosen target. Each selector follows the same steps: build a search box
 * around the view ray, gather candidates through isHostileTarget, reject those outside range or
 * the view cone, apply the profile's ray and line-of-sight rules, and then rank what is left.
 * selectTarget ranks by a weighted score and can cycle sideways by yaw. selectLockOnByDistance
 * orders candidates by distance and steps through that list. assistedDirection and meleeDirection
 * pass the winning direction through clampDirectionToward.
 */
package net.mcreator.bleachcraft.combat.lockon;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.mcreator.bleachcraft.PartyRelations;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.TargetDummyEntity;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class TargetAssistService {
    /**
     * Persistent-data keys on a summoned entity that hold the owner's UUID string, read by
     * isOwnedSummonOrMinion so that a player's own summons are never offered as targets.
     */
    private static final String MENOS_HORDE_OWNER_KEY = "bc_menos_horde_owner";
    private static final String HORNED_ECHO_OWNER_KEY = "bc_adjuchas_horned_echo_owner";

    private TargetAssistService() {
    }

    public static TargetAssistResult selectTarget(ServerPlayer actor, TargetAssistProfile profile) {
        return selectTarget(actor, profile, null, 0);
    }

    /**
     * A nonzero cycleDirection switches from scoring by aim to choosing the nearest target in yaw
     * on that side of the view. A null preferredTarget turns off both the sticky bonus and the
     * exclusion of the current target.
     */
    public static TargetAssistResult selectTarget(ServerPlayer actor, TargetAssistProfile profile, UUID preferredTarget, int cycleDirection) {
        if (actor == null || profile == null || profile.getMode() == TargetAssistMode.NONE)
            return TargetAssistResult.EMPTY;
        return selectTargetFromActorOrigin(actor, profile, preferredTarget, cycleDirection, actor.getEyePosition(1.0F));
    }

    private static TargetAssistResult selectTargetFromActorOrigin(ServerPlayer actor, TargetAssistProfile profile, UUID preferredTarget, int cycleDirection, Vec3 eye) {
        final Vec3 look = safeNormalize(actor.getLookAngle(), new Vec3(0.0D, 0.0D, 1.0D));
        final Vec3 maxEnd = eye.add(look.scale(profile.getRange()));
        final Vec3 rayEnd = traceBlockEnd(actor.level(), actor, eye, maxEnd);
        // The box is widened sideways by the cone's reach at full range. For example, a 30° cone
        // and a range of 20 give sin(30°) × 20 = 10 blocks plus searchInflate, so targets near the
        // cone edge at full distance still fall inside the box.
        final double lateralSearch = profile.getSearchInflate() + Math.sin(Math.toRadians(profile.getConeDegrees())) * profile.getRange();
        final AABB searchBox = new AABB(eye, maxEnd).inflate(lateralSearch, profile.getSearchInflate() + 1.5D, lateralSearch);
        // A candidate passes the cone test when the dot product of its direction and the look
        // vector is at least this value. At 30° that means a dot of about 0.866 or more.
        final double cosMin = Math.cos(Math.toRadians(profile.getConeDegrees()));

        LivingEntity best = null;
        Vec3 bestAim = Vec3.ZERO;
        Vec3 bestDir = Vec3.ZERO;
        double bestDistance = 0.0D;
        double bestScore = -Double.MAX_VALUE;
        boolean bestDirect = false;
        // Records whether this call is a cycle request, so the fallback can retry with the
        // direction reset to 0.
        boolean triedCycleSide = cycleDirection != 0;

        for (LivingEntity candidate : CombatGeometry.livingEntities(actor.level(), actor, searchBox, entity -> isHostileTarget(actor, entity))) {
            final Vec3 aim = CombatGeometry.aimPoint(candidate, eye);
            final Vec3 toTarget = aim.subtract(eye);
            final double distance = toTarget.length();
            if (distance <= 0.001D || distance > profile.getRange())
                continue;
            final Vec3 direction = toTarget.scale(1.0D / distance);
            final double dot = direction.dot(look);
            if (dot < cosMin)
                continue;

            // The entity test runs against rayEnd, which stops at the first block, so a target
            // behind a wall gets no direct hit. The hit tolerance is searchInflate × 0.15 but
            // never less than 0.18; an inflate of 2 gives 0.3.
            final boolean directRay = CombatGeometry.clip(candidate, eye, rayEnd, Math.max(0.18D, profile.getSearchInflate() * 0.15D)).isPresent();
            if ((profile.isDirectRayRequired() && !directRay) || (profile.isLineOfSightRequired() && !hasLineOfSight(actor.level(), actor, eye, aim)))
                continue;
            // When cycling, the current target is skipped so that the selection really moves away
            // from it.
            if (triedCycleSide && preferredTarget != null && preferredTarget.equals(candidate.getUUID()))
                continue;

            final double score;
            if (triedCycleSide) {
                // Cycling only considers targets on the requested side of the view direction, closest in yaw first
                final double signedYaw = signedYawDegrees(look, direction);
                // A 2° dead zone on either side of straight ahead keeps targets almost in the
                // centre of view out of sideways cycling.
                if (cycleDirection > 0 && signedYaw <= 2.0D)
                    continue;
                if (cycleDirection < 0 && signedYaw >= -2.0D)
                    continue;
                // The smallest yaw offset wins, and distance only breaks near-ties. For example, a
                // yaw of 10° at distance 10 with range 20 scores 180 − 10 − 4 = 166.
                score = 180.0D - Math.abs(signedYaw) - distance / Math.max(1.0D, profile.getRange()) * 8.0D;
            } else {
                // Alignment carries most of the weight. At range 20, a target dead ahead (dot 1)
                // at distance 10 scores 4 − 0.5 = 3.5, plus the ray-hit bonus if the ray touches
                // it and the sticky bonus if it is the preferred target.
                score = dot * 4.0D - distance / Math.max(1.0D, profile.getRange()) + (directRay ? profile.getRayHitBonus() : 0.0D)
                        + (preferredTarget != null && preferredTarget.equals(candidate.getUUID()) ? profile.getStickyBonus() : 0.0D);
            }
            // The comparison is strict, so on equal scores the candidate met first in iteration
            // order keeps its place.
            if (score > bestScore) {
                best = candidate;
                bestAim = aim;
                bestDir = direction;
                bestDistance = distance;
                bestScore = score;
                bestDirect = directRay;
            }
        }

        // Nothing on the requested side: fall back to a normal selection
        if (best == null && triedCycleSide)
            return selectTargetFromActorOrigin(actor, profile, preferredTarget, 0, eye);
        return best == null ? TargetAssistResult.EMPTY : new TargetAssistResult(best, bestAim, bestDir, bestDistance, bestScore, bestDirect);
    }

    public static TargetAssistResult selectLockOnByDistance(ServerPlayer actor, TargetAssistProfile profile, UUID currentTarget, int cycleDirection) {
        return selectLockOnByDistance(actor, profile, currentTarget, cycleDirection, null);
    }

    /**
     * Returns the nearest candidate when currentTarget is null or not found. Otherwise it steps
     * one place nearer (negative direction) or farther (positive), and stays put at either end of
     * the list rather than wrapping around.
     */
    public static TargetAssistResult selectLockOnByDistance(ServerPlayer actor, TargetAssistProfile profile, UUID currentTarget, int cycleDirection, UUID excludedTarget) {
        if (actor == null || profile == null || profile.getMode() == TargetAssistMode.NONE)
            return TargetAssistResult.EMPTY;

        final Vec3 eye = actor.getEyePosition(1.0F);
        final List<DistanceCandidate> candidates = lockOnDistanceCandidates(actor, profile, excludedTarget, eye);
        if (candidates.isEmpty())
            return TargetAssistResult.EMPTY;

        // Sorts by distance, then by entity id, so candidates at equal distance keep a stable
        // order between calls and the cycle does not jump around.
        candidates.sort(Comparator
                .comparingDouble((DistanceCandidate candidate) -> candidate.result.getDistance())
                .thenComparingInt(candidate -> candidate.entityId));

        final int index = indexOfTarget(candidates, currentTarget);
        if (index < 0)
            return candidates.get(0).result;

        int targetIndex = index;
        if (cycleDirection < 0 && index > 0)
            targetIndex = index - 1;
        else if (cycleDirection > 0 && index < candidates.size() - 1)
            targetIndex = index + 1;
        return candidates.get(targetIndex).result;
    }

    /**
     * Builds every qualifying candidate instead of only the best one, with score set to range
     * minus distance. excludedTarget is dropped before any geometry is computed.
     */
    private static List<DistanceCandidate> lockOnDistanceCandidates(ServerPlayer actor, TargetAssistProfile profile, UUID excludedTarget, Vec3 eye) {
        final Vec3 look = safeNormalize(actor.getLookAngle(), new Vec3(0.0D, 0.0D, 1.0D));
        final Vec3 maxEnd = eye.add(look.scale(profile.getRange()));
        final double lateralSearch = profile.getSearchInflate() + Math.sin(Math.toRadians(profile.getConeDegrees())) * profile.getRange();
        final AABB searchBox = new AABB(eye, maxEnd).inflate(lateralSearch, profile.getSearchInflate() + 1.5D, lateralSearch);
        final double cosMin = Math.cos(Math.toRadians(profile.getConeDegrees()));
        final List<DistanceCandidate> results = new ArrayList<>();

        for (LivingEntity candidate : CombatGeometry.livingEntities(actor.level(), actor, searchBox, entity -> isHostileTarget(actor, entity))) {
            if (excludedTarget != null && excludedTarget.equals(candidate.getUUID()))
                continue;
            final Vec3 aim = CombatGeometry.aimPoint(candidate, eye);
            final Vec3 toTarget = aim.subtract(eye);
            final double distance = toTarget.length();
            if (distance <= 0.001D || distance > profile.getRange())
                continue;
            final Vec3 direction = toTarget.scale(1.0D / distance);
            final double dot = direction.dot(look);
            if (dot < cosMin)
                continue;
            if (profile.isLineOfSightRequired() && !hasLineOfSight(actor.level(), actor, eye, aim))
                continue;
            // Here the ray runs to maxEnd, the full-range end, and is not cut short at a block, so
            // a block between does not decide directRay. Line of sight, when the profile requires
            // it, has already been checked above.
            final boolean directRay = CombatGeometry.clip(candidate, eye, maxEnd, Math.max(0.18D, profile.getSearchInflate() * 0.15D)).isPresent();
            if (profile.isDirectRayRequired() && !directRay)
                continue;
            final double score = profile.getRange() - distance;
            results.add(new DistanceCandidate(candidate.getId(), new TargetAssistResult(candidate, aim, direction, distance, score, directRay)));
        }
        return results;
    }

    /**
     * Matches on UUID and returns -1 for a null UUID or no match, which the caller treats as
     * "start from the nearest".
     */
    private static int indexOfTarget(List<DistanceCandidate> candidates, UUID targetUuid) {
        if (targetUuid == null)
            return -1;
        for (int i = 0; i < candidates.size(); i++) {
            LivingEntity target = candidates.get(i).result.getTarget();
            if (target != null && targetUuid.equals(target.getUUID()))
                return i;
        }
        return -1;
    }

    /**
     * With mode NONE, no actor or no profile, this returns only the normalized base direction;
     * otherwise it turns base part of the way toward the best target seen from origin.
     */
    public static Vec3 assistedDirection(ServerPlayer actor, Vec3 origin, Vec3 baseDirection, TargetAssistProfile profile) {
        final Vec3 base = safeNormalize(baseDirection, new Vec3(0.0D, 0.0D, 1.0D));
        if (actor == null || profile == null || profile.getMode() == TargetAssistMode.NONE)
            return base;

        final TargetAssistResult result = selectTargetFromOrigin(actor, origin, base, profile, null);
        if (!result.isPresent())
            return base;

        return clampDirectionToward(base, result.getDirection(), profile);
    }

    /**
     * Scores the same way as selectTarget's normal path but from any origin and along any base
     * direction. This allows aiming from a point other than the eye. A zero-length baseDirection
     * falls back to the actor's look vector.
     */
    public static TargetAssistResult selectTargetFromOrigin(ServerPlayer actor, Vec3 origin, Vec3 baseDirection, TargetAssistProfile profile, UUID preferredTarget) {
        if (actor == null || origin == null || profile == null)
            return TargetAssistResult.EMPTY;

        final Vec3 look = safeNormalize(baseDirection, actor.getLookAngle());
        final Vec3 maxEnd = origin.add(look.scale(profile.getRange()));
        final Vec3 rayEnd = traceBlockEnd(actor.level(), actor, origin, maxEnd);
        // This box is inflated evenly by searchInflate + 2 on every axis and does not grow with
        // the cone, unlike the sideways-widened box built from the eye.
        final AABB searchBox = new AABB(origin, maxEnd).inflate(profile.getSearchInflate() + 2.0D);
        final double cosMin = Math.cos(Math.toRadians(profile.getConeDegrees()));

        LivingEntity best = null;
        Vec3 bestAim = Vec3.ZERO;
        Vec3 bestDir = Vec3.ZERO;
        double bestDistance = 0.0D;
        double bestScore = -Double.MAX_VALUE;
        boolean bestDirect = false;

        for (LivingEntity candidate : CombatGeometry.livingEntities(actor.level(), actor, searchBox, entity -> isHostileTarget(actor, entity))) {
            final Vec3 aim = CombatGeometry.aimPoint(candidate, origin);
            final Vec3 toTarget = aim.subtract(origin);
            final double distance = toTarget.length();
            if (distance <= 0.001D || distance > profile.getRange())
                continue;
            final Vec3 direction = toTarget.scale(1.0D / distance);
            final double dot = direction.dot(look);
            if (dot < cosMin)
                continue;

            final boolean directRay = CombatGeometry.clip(candidate, origin, rayEnd, Math.max(0.18D, profile.getSearchInflate() * 0.15D)).isPresent();
            if ((profile.isDirectRayRequired() && !directRay) || (profile.isLineOfSightRequired() && !hasLineOfSight(actor.level(), actor, origin, aim)))
                continue;

            final double score = dot * 4.0D
                    - distance / Math.max(1.0D, profile.getRange())
                    + (directRay ? profile.getRayHitBonus() : 0.0D)
                    + (preferredTarget != null && preferredTarget.equals(candidate.getUUID()) ? profile.getStickyBonus() : 0.0D);
            if (score > bestScore) {
                best = candidate;
                bestAim = aim;
                bestDir = direction;
                bestDistance = distance;
                bestScore = score;
                bestDirect = directRay;
            }
        }

        return best == null ? TargetAssistResult.EMPTY : new TargetAssistResult(best, bestAim, bestDir, bestDistance, bestScore, bestDirect);
    }

    /**
     * Returns Vec3.ZERO for a null actor but the unmodified look vector when no target qualifies.
     * The profile is built from range and cone, and the search starts at the eye.
     */
    public static Vec3 meleeDirection(ServerPlayer actor, double range, double coneHalfAngle) {
        if (actor == null)
            return Vec3.ZERO;
        final Vec3 base = safeNormalize(actor.getLookAngle(), new Vec3(0.0D, 0.0D, 1.0D));
        final TargetAssistProfile profile = TargetAssistProfiles.melee(range, coneHalfAngle);
        final TargetAssistResult result = selectTarget(actor, profile);
        if (!result.isPresent())
            return base;
        return clampDirectionToward(base, result.getDirection(), profile);
    }

    /**
     * Each check can only reject, so a target must pass all of them. Creative and spectator
     * players, entities in another level, helper types, non-selectable entities, the actor's own
     * summons, allies and players blocked by PartyRelations are all turned away.
     */
    public static boolean isHostileTarget(ServerPlayer actor, LivingEntity target) {
        if (actor == null || target == null || target == actor)
            return false;
        if (!CombatGeometry.canTarget(actor, target))
            return false;
        if (!target.isAlive() || target.isSpectator())
            return false;
        if (target instanceof Player targetPlayer && (targetPlayer.isCreative() || targetPlayer.isSpectator()))
            return false;
        if (actor.level() != target.level())
            return false;
        if (isNonCombatHelper(target))
            return false;
        if (!isCombatSelectableEntity(target))
            return false;
        if (isOwnedSummonOrMinion(actor, target))
            return false;
        if (actor.isAlliedTo(target))
            return false;
        if (PartyRelations.shouldBlockHostilePlayerInteraction(actor, target))
            return false;
        return true;
    }

    /**
     * Only block colliders count and fluids are ignored. A block hit still passes when its squared
     * distance from the start is within 0.20 of the target's squared distance, so a hit landing
     * right at the target point is not counted as blocking.
     */
    public static boolean hasLineOfSight(Level level, Entity source, Vec3 from, Vec3 to) {
        if (level == null || from == null || to == null)
            return false;
        BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
        if (hit.getType() == HitResult.Type.MISS)
            return true;
        return hit.getLocation().distanceToSqr(from) >= to.distanceToSqr(from) - 0.20D;
    }

    public static Vec3 targetCenter(LivingEntity target) {
        // Aims at 55% of the bounding-box height above the entity's feet; a null target gives the
        // world origin.
        return target == null ? Vec3.ZERO : target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
    }

    public static AABB targetBox(LivingEntity target) {
        return target == null ? new AABB(Vec3.ZERO, Vec3.ZERO) : target.getBoundingBox();
    }

    /**
     * Vectors shorter than 0.001 (squared length under 1e-6) count as zero. The fallback gets the
     * same test, and when both fail the result is +Z.
     */
    public static Vec3 safeNormalize(Vec3 value, Vec3 fallback) {
        if (value != null && !(value.lengthSqr() < 1.0E-6D))
            return value.normalize();
        if (fallback != null && !(fallback.lengthSqr() < 1.0E-6D))
            return fallback.normalize();
        return new Vec3(0.0D, 0.0D, 1.0D);
    }

    private static Vec3 traceBlockEnd(Level level, Entity source, Vec3 start, Vec3 maxEnd) {
        BlockHitResult result = level.clip(new ClipContext(start, maxEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
        // Gives the block hit point, or maxEnd when no block is hit, so entity ray tests stop at
        // the first wall.
        return result.getType() == HitResult.Type.BLOCK ? result.getLocation() : maxEnd;
    }

    /**
     * Turns base toward desired by at most maxCorrectionDegrees, scaled by softAimStrength. For
     * example, a 40° gap with a 15° cap and strength 0.5 allows 7.5°, so t = 0.1875. The blend is
     * linear between the two unit vectors and then renormalized, so the actual turn only
     * approaches that angle. A zero cap or a gap of 0.001° or less returns base unchanged.
     */
    private static Vec3 clampDirectionToward(Vec3 base, Vec3 desired, TargetAssistProfile profile) {
        final Vec3 from = safeNormalize(base, new Vec3(0.0D, 0.0D, 1.0D));
        final Vec3 to = safeNormalize(desired, from);
        final double dot = Mth.clamp(from.dot(to), -1.0D, 1.0D);
        final double angle = Math.toDegrees(Math.acos(dot));
        if (angle <= 0.001D)
            return from;

        final double maxAngle = Math.max(0.0D, profile.getMaxCorrectionDegrees());
        if (maxAngle <= 0.0D)
            return from;

        final double allowed = Math.min(angle, maxAngle) * profile.getSoftAimStrength();
        final double t = Mth.clamp(allowed / angle, 0.0D, 1.0D);
        final Vec3 blended = from.scale(1.0D - t).add(to.scale(t));
        return safeNormalize(blended, from);
    }

    /**
     * Multipart entities, players, procedural hollows, static hollows and target dummies are
     * accepted even when the engine reports them as not pickable; anything else must be pickable.
     */
    private static boolean isCombatSelectableEntity(LivingEntity target) {
        if (CombatGeometry.multipart(target))
            return true;
        if (target instanceof Player)
            return true;
        if (target instanceof ProceduralHollowEntity.CustomEntity)
            return true;
        if (target instanceof AbstractStaticHollowEntity)
            return true;
        if (target instanceof TargetDummyEntity)
            return true;
        return target.isPickable();
    }

    private static boolean isOwnedSummonOrMinion(ServerPlayer actor, LivingEntity target) {
        if (actor == null || target == null)
            return false;
        final String actorId = actor.getUUID().toString();
        final CompoundTag data = target.getPersistentData();
        // A missing key gives the default string, which never equals a UUID string, so entities
        // with no owner key always fail this check.
        return actorId.equals(data.getStringOr(MENOS_HORDE_OWNER_KEY, ""))
                || actorId.equals(data.getStringOr(HORNED_ECHO_OWNER_KEY, ""));
    }

    private static boolean isNonCombatHelper(LivingEntity target) {
        String id = registryName(target);
        // A plain substring test on the lowercased registry id, so any entity type whose id
        // contains one of these fragments is treated as a helper, whatever its namespace.
        return id.contains("vfx") || id.contains("visual") || id.contains("marker") || id.contains("dummy_helper");
    }

    private static String registryName(Entity entity) {
        if (entity == null || entity.getType() == null)
            return "";
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id == null ? "" : id.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Projects both vectors onto the horizontal plane and returns the signed angle between them in
     * the range −180° to 180°. The sign tells the cycling code which side a target is on. If
     * either vector is nearly vertical, it returns 0, which falls inside the 2° dead zone and so
     * is skipped while cycling.
     */
    private static double signedYawDegrees(Vec3 look, Vec3 direction) {
        Vec3 a = new Vec3(look.x, 0.0D, look.z);
        Vec3 b = new Vec3(direction.x, 0.0D, direction.z);
        if (a.lengthSqr() < 1.0E-6D || b.lengthSqr() < 1.0E-6D)
            return 0.0D;
        a = a.normalize();
        b = b.normalize();
        double crossY = a.x * b.z - a.z * b.x;
        double dot = Mth.clamp(a.dot(b), -1.0D, 1.0D);
        return Math.toDegrees(Math.atan2(crossY, dot));
    }

    /**
     * Pairs a result with its entity id, which the lock-on sort uses to break ties between equal
     * distances.
     */
    private static final class DistanceCandidate {
        final int entityId;
        final TargetAssistResult result;

        DistanceCandidate(int entityId, TargetAssistResult result) {
            this.entityId = entityId;
            this.result = result;
        }
    }
}
