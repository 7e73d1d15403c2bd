package net.mcreator.bleachcraft.combat;

import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Straight-line dash path checks: how far a body can travel horizontally from one point toward
 * another before a wall stops it, sampled in small steps with a few lifts so low steps along the
 * way don't count as walls.
 *
 * <p>The core march works over a "does the body fit here" predicate.
 */
public final class FlashPath
{
    /** Horizontal step between sampled path checks, in blocks. */
    private static final double STEP = 0.25;
    public static final double HOP = 1.2;
    /** Lifts tried above the path height at every sample, in blocks. */
    private static final double[] LIFTS = {0.0, 0.6, 1.2};
    /** The shortest shortened dash worth taking, in blocks. */
    private static final double MIN_STEP = 1.5;

    private FlashPath() {}

    /** Whether a body can pass along the whole straight segment. */
    public static boolean clear(Level level, Entity body, Vec3 from, Vec3 to)
    {
        // Exact comparison works because an unobstructed reach returns flat itself. A zero-length
        // segment is always clear, since every branch of reach then returns 0.
        return reach(level, body, from, to) >= flat(from, to);
    }

    /**
     * The farthest horizontal distance along from → to the body can travel before a wall stops it
     * (the full segment length when unobstructed).
     */
    public static double reach(Level level, Entity body, Vec3 from, Vec3 to)
    {
        return reach(body.getDimensions(body.getPose()), from, to, box -> level.noCollision(body, box));
    }

    /**
     * The reach along from → to: the start and landing columns must be free up to the higher of the
     * two heights, and every sample along the way must fit at that height with one of the lifts.
     */
    static double reach(EntityDimensions size, Vec3 from, Vec3 to, java.util.function.Predicate<AABB> room)
    {
        // Samples run at the higher of the two feet heights, so rising ground is handled by the
        // start column rather than by the march.
        final double top = Math.max(from.y, to.y);
        if(!column(room, size, from.x, from.z, from.y, top)) {
            return 0;                                                // wedged against something already
        }
        final double dx = to.x - from.x;
        final double dz = to.z - from.z;
        final double flat = Math.sqrt(dx * dx + dz * dz);
        // With flat 1.0 this gives 4 samples at 0.25, 0.5, 0.75 and 1.0. With flat 1.1 it gives 5,
        // and the last one is clamped to t = 1 on the next lines. With flat 0 there are no steps,
        // so the division below never runs.
        final int steps = (int) Math.ceil(flat / STEP);
        for(int i = 1; i <= steps; i++) {
            final double t = Math.min(1.0, i * STEP / flat);
            final double x = from.x + dx * t;
            final double z = from.z + dz * t;
            if(!fits(room, size, x, top, z)) {
                // Reach is the distance of the last sample that fit, so a blocked first sample
                // gives 0.
                return Math.max(0, (i - 1) * STEP);
            }
        }
        if(!column(room, size, to.x, to.z, to.y, top)) {
            // The path fits but the landing column does not, so back off one step from the end.
            return Math.max(0, flat - STEP);                         // the near side of the blocking wall
        }
        return flat;
    }

    /** Whether a body standing at {@code feet} has line of sight to the target's eyes or middle. */
    public static boolean sees(Level level, Entity body, Vec3 feet, LivingEntity target)
    {
        final Vec3 eye = feet.add(0, body.getEyeHeight(), 0);
        for(Vec3 at : new Vec3[]{target.getEyePosition(), target.position().add(0, target.getBbHeight() * 0.5, 0)})
        {
            // COLLIDER blocks with Fluid.NONE, so water and lava never block sight.
            if(level.clip(new ClipContext(eye, at, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, body))
                    .getType() == HitResult.Type.MISS)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Where the dash should land: {@code to} when the path is clear (and the target is visible from
     * there), otherwise a standable spot half a block short of the blocking wall, or null when no
     * usable landing remains.
     */
    @Nullable
    public static Vec3 landing(Level level, Entity body, Vec3 from, Vec3 to, @Nullable LivingEntity faceTo,
                               Function<Vec3, Vec3> standable)
    {
        if(ok(level, body, from, to, faceTo))
        {
            return to;
        }
        final double flat = flat(from, to);
        final double reach = reach(level, body, from, to);
        // Requires reach ≥ 2.0: half a block back from the wall must still leave at least
        // MIN_STEP. The flat check keeps the division on the next line away from zero.
        if(flat < 0.001 || reach - 0.5 < MIN_STEP)
        {
            return null;
        }
        // lerp is three-dimensional, so y is interpolated too. For flat 6 and reach 4, the point
        // is 3.5/6 of the way. standable may move it or return null.
        final Vec3 shorter = standable.apply(from.lerp(to, (reach - 0.5) / flat));
        // Rechecked because standable can shift the point closer or behind a wall.
        return shorter != null && flat(from, shorter) >= MIN_STEP && ok(level, body, from, shorter, faceTo)
                ? shorter
                : null;
    }

    /** A clear path that, when a target is given, also keeps it in sight from the landing. */
    private static boolean ok(Level level, Entity body, Vec3 from, Vec3 to, @Nullable LivingEntity faceTo)
    {
        return clear(level, body, from, to) && (faceTo == null || sees(level, body, to, faceTo));
    }

    /** The horizontal distance between two points. */
    private static double flat(Vec3 from, Vec3 to)
    {
        final double dx = to.x - from.x;
        final double dz = to.z - from.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Whether the body fits at (x, y, z) with any of the lifts. */
    private static boolean fits(java.util.function.Predicate<AABB> room, EntityDimensions size,
                                double x, double y, double z)
    {
        // Lift 0 is tried first. Any lift that fits counts, so ledges up to 1.2 blocks along the
        // path don't stop the march.
        for(double lift : LIFTS)
        {
            if(room.test(box(size, x, y + lift, z)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A column test from low to high: every half-block step in between plus the top itself must be
     * free.
     */
    private static boolean column(java.util.function.Predicate<AABB> room, EntityDimensions size,
                                  double x, double z, double low, double high)
    {
        // For low 64 and high 65.2, this tests 64.5 and 65.0, then 65.2 on the return line. The
        // low position itself is never tested. When high ≤ low, nothing is tested and the column
        // counts as free.
        for(double y = low + 0.5; y < high; y += 0.5)
        {
            if(!room.test(box(size, x, y, z)))
            {
                return false;
            }
        }
        return high <= low || room.test(box(size, x, high, z));
    }

    /** The body's bounding box at a feet position, slightly deflated horizontally. */
    private static AABB box(EntityDimensions size, double x, double y, double z)
    {
        // Shrinks each horizontal side by 0.05, so a box exactly flush with a block face isn't
        // reported as colliding.
        return size.makeBoundingBox(x, y, z).deflate(0.05, 0, 0.05);
    }
}
