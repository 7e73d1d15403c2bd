package net.mcreator.bleachcraft.ability.quincy;

import net.mcreator.bleachcraft.PartyRelations;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.movement.AirWalkHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Math for the Schatten teleport: sink into the ground and emerge up to {@link #RANGE} blocks
 * away at the aimed-at ground; if a valid foe is in the aim cone, emerge behind that foe
 * instead for a backstab.
 */
public final class SchattenMath {

    private SchattenMath() {}

    // ---- Tuning ----
    public static final double TICKS_PER_SECOND = 20.0; // server tick rate
    public static final double RANGE = 14.0;            // target-resolution range (blocks)
    public static final double LATERAL = 3.0;           // max distance of a target from the aim axis
    public static final double BEHIND = 1.125;          // emerge distance behind a living foe

    // ---- Ground conformation ----
    static final int GROUND_SCAN_UP = 3;       // blocks scanned upward for a floor
    static final int GROUND_SCAN_DOWN = 10;    // blocks scanned downward for a floor

    // ---- Animation timing, in ticks ----
    public static final int SINK_TICKS = 6;          // sinking into the ground
    public static final int TRAVEL_TICKS = 1;        // underground travel
    /**
     * TELEPORT_TICK, EMERGE_END_TICK and the finisher ticks are literals, not derived; they hold
     * only while SINK_TICKS + TRAVEL_TICKS = 7 and 7 + EMERGE_TICKS = 11, so changing a duration
     * means updating these by hand.
     */
    public static final int TELEPORT_TICK = 7;       // tick the caster is moved
    public static final int EMERGE_TICKS = 4;        // rising out of the ground
    public static final int EMERGE_END_TICK = 11;    // rise complete
    public static final int BACKSTAB_TICK = EMERGE_END_TICK; // backstab starts once the emerge completes
    public static final int BACKSTAB_TICKS = 24;     // backstab length
    // Finisher offsets, relative to BACKSTAB_TICK.
    public static final int STAB_OFFSET = 3;
    public static final int PALM_OFFSET = 7;
    public static final int RIP_OFFSET = 15;
    public static final int KICK_OFFSET = 19;
    /**
     * Must equal BACKSTAB_TICK + STAB_OFFSET (11 + 3 = 14); it is not computed from them.
     */
    public static final int STAB_TICK = 14;
    /**
     * Must equal BACKSTAB_TICK + RIP_OFFSET (11 + 15 = 26); it is not computed from them.
     */
    public static final int RIP_TICK = 26;
    /**
     * 11 + 19 = 30, so the backstab ends at tick 35, which is BACKSTAB_TICK + BACKSTAB_TICKS (11 +
     * 24).
     */
    public static final int KICK_TICK = BACKSTAB_TICK + KICK_OFFSET;
    public static final int BACKSTAB_END_TICK = KICK_TICK + 5;
    public static final int TARGET_CLIP_DELAY = 2;
    /**
     * 11 + 2 = 13.
     */
    public static final int TARGET_CLIP_TICK = EMERGE_END_TICK + TARGET_CLIP_DELAY;
    public static final int STABBED_TICKS = 22;
    public static final int ARRIVAL_IFRAME_TICKS = 10;

    // ---- Finishers ----
    public static final float STAB_DAMAGE = 10.0f;
    public static final float KICK_DAMAGE = 3.0f;

    // ---- Wound ----
    public static final double LEASH = 4.0;
    // Kick launch velocity: horizontal speed + vertical pop (blocks/tick).
    public static final double KICK_HORIZONTAL = 0.5;
    public static final double KICK_VERTICAL = 0.25;

    // ---- Target selection ----
    public static final int TARGET_LOCK_TICKS = 16;
    public static final double TAP_SECONDS = 0.15;

    // ---- Aim chain and rig geometry ----
    public static final int AIM_SEGMENTS = 16;          // chain segments
    public static final double AIM_SEGMENT_PX = 16.0;   // length of one segment in px
    public static final double AIM_HEAD_PX = 12.0;      // head length in px
    public static final double AIM_LIFT = 0.03;
    public static final double RIG_SCALE = 0.05859375;  // blocks per rig pixel
    // Rig anchors in px: {right, up, back}.
    public static final double[] ENTRY_PX = {2.6, 16.5, 2.0};
    public static final double[] EXIT_PX = {1.72, 18.98, -2.0};
    public static final double[] KICK_PX = {0.6, 14.2, 2.0};

    public enum Kind { NORMAL, BACKSTAB, BLOCKED }

    /** One resolved cast. */
    public record Resolution(Kind kind, Vec3 destination, float yaw, LivingEntity target) {
        /** Castable = the caster will emerge somewhere (backstab or normal). */
        public boolean castable() {
            // A BLOCKED result still carries the raw point and any target, so callers must check
            // this rather than the destination alone.
            return kind != Kind.BLOCKED && destination != null;
        }
    }

    /** Block solidity lookup used by the floor scans. */
    @FunctionalInterface
    public interface BlockQuery { boolean solid(int x, int y, int z); }

    /** Resolve the cast from the caster's current look. */
    public static Resolution resolve(Level level, Player player) {
        return resolve(level, player, player.getLookAngle());
    }

    /**
     * Resolve a cast for an explicit aim direction.
     *
     * 1) If a valid living foe is in the aim cone, emerge {@link #BEHIND} blocks behind it.
     * 2) Otherwise use the aimed block's top face within {@link #RANGE} blocks.
     * The point is then snapped to a standable floor; none found = {@link Kind#BLOCKED}.
     */
    public static Resolution resolve(Level level, Player player, Vec3 look) {
        Vec3 eye = player.getEyePosition(1.0F);
        // A zero, non-finite or null look falls back to +z so the cone and raycast always get a
        // unit vector.
        Vec3 fwd = safeNormalize(look, new Vec3(0, 0, 1));
        BlockQuery blocks = worldQuery(level, player);
        int minY = level.getMinY();

        LivingEntity target = findTargetInSight(level, player, eye, fwd);
        if (target != null) {
            float yaw = wrapDegrees(target.getYRot());
            Vec3 raw = behind(target.position(), yaw, BEHIND);
            Vec3 floor = onAirWalkFloor(player, snapToGround(blocks, raw, minY));
            // The backstab needs both a floor behind the foe and an unobstructed line from the foe
            // to it; without the second check the caster could emerge behind a wall.
            if (floor != null && lineOfSight(level, player, target, floor)) {
                return new Resolution(Kind.BACKSTAB, floor, yaw, target);
            }
            // No floor behind the target, or no line of sight to it from there.
            return new Resolution(Kind.BLOCKED, raw, yaw, target);
        }

        Vec3 raw = rawTarget(level, player, eye, fwd);
        Vec3 floor = onAirWalkFloor(player, snapToGround(blocks, raw, minY));
        float yaw = wrapDegrees(player.getYRot());
        if (floor == null) return new Resolution(Kind.BLOCKED, raw, yaw, null);
        return new Resolution(Kind.NORMAL, floor, yaw, null);
    }

    // =================================================================================
    // Floor resolution
    // =================================================================================

    /**
     * World view for floor scans. While the caster's air walk is active, the block below
     * the caster's feet counts as solid at every x/z.
     */
    public static BlockQuery worldQuery(Level level, Player player) {
        BlockQuery world = (x, y, z) -> {
            BlockPos pos = new BlockPos(x, y, z);
            return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
        };
        if (player != null && AirWalkHandler.isAirWalkAnimationActive(player)) {
            // Putting the virtual layer one block under the feet block makes the feet block itself
            // standable, so a landing level with the caster is found while walking on air.
            return withFloor(world, airWalkFeetBlock(player) - 1);
        }
        return world;
    }

    /** Wrap a query with one solid layer across all x/z at {@code floorY}. */
    static BlockQuery withFloor(BlockQuery world, int floorY) {
        // This layer is infinite in x and z; it only limits the scan in y.
        return (x, y, z) -> y == floorY || world.solid(x, y, z);
    }

    /**
     * While air walk is active, a landing in the caster's feet block is moved to the caster's
     * exact y. Otherwise the destination is returned unchanged.
     */
    public static Vec3 onAirWalkFloor(Player player, Vec3 destination) {
        if (destination == null || player == null
                || !AirWalkHandler.isAirWalkAnimationActive(player)) return destination;
        // The scan returns whole-block heights; moving the landing to the caster's exact y keeps
        // it from dropping up to a block below where the caster is walking.
        return (int) Math.floor(destination.y) == airWalkFeetBlock(player)
                ? new Vec3(destination.x, player.getY(), destination.z) : destination;
    }

    /** The caster's feet block during air walk. */
    static int airWalkFeetBlock(Player player) {
        // The 0.001 keeps a y that is a hair under a whole number, such as 63.9999, in the block
        // above (64) rather than 63.
        return (int) Math.floor(player.getY() + 0.001);
    }

    // =================================================================================
    // Target discovery
    // =================================================================================

    /** A valid foe: alive, attackable, not the caster, not mounted with it, not an ally/party/creative player. */
    public static boolean isValidTarget(Player caster, LivingEntity candidate) {
        if (candidate == null || candidate == caster) return false;
        if (!candidate.isAlive() || candidate.isSpectator() || !candidate.isAttackable()) return false;
        if (candidate.isPassengerOfSameVehicle(caster)
                || caster.hasPassenger(candidate) || candidate.hasPassenger(caster)) return false;
        if (PartyRelations.isSameParty(caster, candidate)
                || caster.isAlliedTo(candidate) || candidate.isAlliedTo(caster)) return false;
        if (candidate instanceof Player p && p.isCreative()) return false;
        return true;
    }

    /**
     * Among valid targets whose center is within {@link #RANGE} blocks forward of the eye and
     * {@link #LATERAL} blocks off the axis, the one with the smallest forward distance.
     */
    static LivingEntity findTargetInSight(Level level, Player caster, Vec3 eye, Vec3 fwd) {
        // The box is widened by RANGE on all sides and then moved half a range forward, so it
        // reaches about 21 blocks ahead and 7 behind; the exact cylinder test below does the real
        // filtering.
        AABB scan = caster.getBoundingBox()
                .inflate(RANGE, 4.0, RANGE)
                .move(fwd.x * RANGE * 0.5, 0, fwd.z * RANGE * 0.5);
        LivingEntity best = null;
        double bestForward = Double.MAX_VALUE;
        for (LivingEntity candidate : CombatGeometry.livingEntities(level, caster, scan, c -> isValidTarget(caster, c))) {
            // Testing the body center rather than the feet lets tall foes count when aimed at
            // their torso.
            Vec3 center = candidate.position().add(0, candidate.getBbHeight() * 0.5, 0);
            double forward = coneForward(eye, fwd, center, RANGE, LATERAL);
            if (Double.isNaN(forward)) continue;
            // The strict comparison keeps the first candidate found when two are at the same
            // forward distance.
            if (forward < bestForward) {
                bestForward = forward;
                best = candidate;
            }
        }
        return best;
    }

    /** Forward distance of a point inside the aim cylinder, or NaN if it lies outside. */
    public static double coneForward(Vec3 eye, Vec3 fwd, Vec3 center, double maxDistance, double lateral) {
        Vec3 to = center.subtract(eye);
        double forward = to.dot(fwd);
        // Points at or behind the eye plane are rejected, so a foe beside or behind the caster
        // never qualifies.
        if (forward <= 0 || forward > maxDistance) return Double.NaN;
        Vec3 perpendicular = to.subtract(fwd.scale(forward));
        // Squared lengths are compared to avoid a square root; the shape is a cylinder of radius
        // lateral, not a widening cone.
        return perpendicular.lengthSqr() > lateral * lateral ? Double.NaN : forward;
    }

    /** Block line of sight from the foe's body to one block above the landing point. */
    static boolean lineOfSight(Level level, Entity caster, LivingEntity target, Vec3 fromGround) {
        // Capping the lift at one block keeps the ray start inside short bodies and at chest
        // height on tall ones.
        Vec3 from = target.position().add(0, Math.min(1.0, target.getBbHeight() * 0.5), 0);
        Vec3 to = fromGround.add(0, 1.0, 0);
        BlockHitResult hit = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hit.getType() != HitResult.Type.BLOCK;
    }

    // =================================================================================
    // Aim resolution
    // =================================================================================

    /**
     * The aimed point: on a block hit, the top of the hit block at the hit x/z; otherwise the
     * point {@link #RANGE} blocks along the look.
     */
    static Vec3 rawTarget(Level level, Player caster, Vec3 eye, Vec3 fwd) {
        Vec3 end = eye.add(fwd.scale(RANGE));
        BlockHitResult hit = level.clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        if (hit.getType() == HitResult.Type.BLOCK) {
            Vec3 loc = hit.getLocation();
            // The result is always one above the hit block's y, even when the side of a wall was
            // hit, so aiming at a wall aims at its top.
            return new Vec3(loc.x, hit.getBlockPos().getY() + 1, loc.z);
        }
        return end;
    }

    /** {@code distance} blocks behind the foe, measured against the foe's horizontal facing. */
    public static Vec3 behind(Vec3 foeFeet, float foeYaw, double distance) {
        double rad = Math.toRadians(foeYaw);
        // This is the opposite of forward(yaw): at yaw 0 the foe faces +z, so the point is (x, y,
        // z - 1.125) for BEHIND.
        return new Vec3(foeFeet.x + Math.sin(rad) * distance, foeFeet.y, foeFeet.z - Math.cos(rad) * distance);
    }

    /** Horizontal forward for a MC yaw. */
    public static Vec3 forward(float yaw) {
        double rad = Math.toRadians(yaw);
        return new Vec3(-Math.sin(rad), 0, Math.cos(rad));
    }

    /** Horizontal right for a MC yaw. */
    public static Vec3 right(float yaw) {
        double rad = Math.toRadians(yaw);
        // At yaw 0 this gives (-1, 0, 0), which is perpendicular to forward (0, 0, 1).
        return new Vec3(-Math.cos(rad), 0, -Math.sin(rad));
    }

    /**
     * Snap a point onto a standable floor: first scan up to {@link #GROUND_SCAN_UP} blocks
     * upward from the point, then up to {@link #GROUND_SCAN_DOWN} below it (not below
     * {@code minY + 1}). Returns null if none is found.
     */
    public static Vec3 snapToGround(BlockQuery blocks, Vec3 point, int minY) {
        if (point == null || !point.isFinite()) return null;
        int cx = (int) Math.floor(point.x);
        int cz = (int) Math.floor(point.z);
        int baseY = (int) Math.floor(point.y);

        // The point's own block is tried first and then higher ones, so a point on a floor is kept
        // before any lower floor is considered.
        for (int up = 0; up <= GROUND_SCAN_UP; up++) {
            int y = baseY + up;
            if (standable(blocks, cx, y, cz)) return new Vec3(point.x, y, point.z);
        }
        for (int down = 1; down <= GROUND_SCAN_DOWN; down++) {
            int y = baseY - down;
            // Stopping at minY + 1 keeps the support block y - 1 at or above the world's lowest y.
            if (y < minY + 1) break;
            if (standable(blocks, cx, y, cz)) return new Vec3(point.x, y, point.z);
        }
        return null;
    }

    /** Two free blocks at (x,y,z) and (x,y+1,z) with a solid block below. */
    private static boolean standable(BlockQuery blocks, int x, int y, int z) {
        // Two free blocks give room for a body about two blocks tall.
        return !blocks.solid(x, y, z) && !blocks.solid(x, y + 1, z) && blocks.solid(x, y - 1, z);
    }

    // =================================================================================
    // Rig geometry (pixels -> world)
    // =================================================================================

    /** A rig pixel point -> world position for the given yaw. */
    public static Vec3 rigPoint(Vec3 feet, float yaw, double[] px) {
        Vec3 right = right(yaw);
        Vec3 forward = forward(yaw);
        return feet.add(right.scale(px[0] * RIG_SCALE))
                .add(0, px[1] * RIG_SCALE, 0)
                .add(forward.scale(-px[2] * RIG_SCALE));
    }

    /**
     * Wound anchor: humanoid rigs use {@link #rigPoint}; other bodies scale the height by the
     * body height and place the point just outside the body width, on the side given by the
     * sign of the pixel z.
     */
    public static Vec3 woundPoint(Vec3 center, float yaw, double bodyHeight, double bodyWidth,
                                  boolean humanoidRig, double[] rigPx) {
        if (humanoidRig) return rigPoint(center, yaw, rigPx);

        double half = bodyHeight * 0.5;
        // Heights are scaled by half the body height over 0.9375; a body 1.8 tall gives 0.9 /
        // 0.9375 = 0.96.
        double scale = half / 0.9375;
        double r = bodyWidth * 0.5;
        double offset = r + 0.05;
        // A pixel z of exactly 0 gives sign 0, which puts the point on the body center line with
        // no front or back offset.
        double sign = Math.signum(rigPx[2]);
        Vec3 forward = forward(yaw);
        return center.add(right(yaw).scale(rigPx[0] * RIG_SCALE))
                .add(0, rigPx[1] * RIG_SCALE * scale, 0)
                .add(forward.scale(-sign * offset));
    }

    public static Vec3 kickVelocity(float casterYaw) {
        Vec3 forward = forward(casterYaw);
        return new Vec3(forward.x * KICK_HORIZONTAL, KICK_VERTICAL, forward.z * KICK_HORIZONTAL);
    }

    // =================================================================================
    // Chain geometry
    // =================================================================================

    /** Shaft length in px for a distance: (d x 16 - 12), at least 0. */
    public static double shaftPx(double distance) {
        // For example, 2 blocks gives 2 * 16 - 12 = 20 px; anything under 0.75 blocks gives 0.
        return Math.max(0, distance * AIM_SEGMENT_PX - AIM_HEAD_PX);
    }

    /** Segments needed for the shaft: ceil(shaft/16) clamped to 0..16 (epsilon guards exact multiples). */
    public static int visibleSegments(double shaftPx) {
        // 20 px gives ceil(1.25) = 2 segments; without the epsilon a value a hair over 32 px would
        // round up to 3.
        return (int) Math.min(AIM_SEGMENTS, Math.max(0, Math.ceil(shaftPx / AIM_SEGMENT_PX - 1e-9)));
    }

    /** Scale of the last visible segment, 0..1. */
    public static double lastSegmentScale(double shaftPx) {
        int edgeOn = visibleSegments(shaftPx);
        if (edgeOn <= 0) return 0;
        // For 20 px this is 1.25 - 1 = 0.25, meaning a quarter-length last segment.
        double s = shaftPx / AIM_SEGMENT_PX - (edgeOn - 1);
        return Math.max(0, Math.min(1, s));
    }

    // =================================================================================
    // Numeric helpers
    // =================================================================================

    /** Pitch for a rise over a horizontal distance; 0 for a near-zero distance. */
    public static double aimPitch(double rise, double flat) {
        // A near-zero horizontal distance would make a straight-up or straight-down pitch jump
        // between signs, so it is flattened to 0.
        return flat < 1.0e-6 ? 0 : Math.atan2(rise, flat);
    }

    public static float wrapDegrees(float degrees) {
        if (!Float.isFinite(degrees)) return 0.0f;
        // Java's % keeps the dividend's sign, so negatives need the second fix: -190 gives 170,
        // and 540 gives 180, which becomes -180. The result is in [-180, 180).
        float d = degrees % 360.0f;
        if (d >= 180.0f) d -= 360.0f;
        if (d < -180.0f) d += 360.0f;
        return d;
    }

    static Vec3 safeNormalize(Vec3 vector, Vec3 fallback) {
        // Near-zero vectors are rejected because normalizing them would magnify float error or
        // divide by zero.
        if (vector == null || !vector.isFinite() || vector.lengthSqr() < 1.0e-6) return fallback;
        return vector.normalize();
    }
}
