// Stand-in for the host (net.minecraft.world.entity.projectile): the members the mods call; not the real library.
package net.minecraft.world.entity.projectile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Which entities a segment passes through: their boxes (widened by a margin) that it enters or starts in. */
public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** What the entity's look meets within the range: the nearest matching entity before the first block, else the block. */
    public static HitResult getHitResultOnViewVector(Entity entity, Predicate<Entity> filter, double range) {
        Vec3 from = entity.getEyePosition();
        Vec3 to = from.add(entity.getViewVector(1.0F).scale(range));
        HitResult block = entity.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        Vec3 end = block.getType() == HitResult.Type.MISS ? to : block.getLocation();
        EntityHitResult hit = getEntityHitResult(entity.level(), entity, from, end,
                entity.getBoundingBox().expandTowards(end.subtract(from)).inflate(1.0), filter, 0.3F);
        return hit != null ? hit : block;
    }

    /** The nearest entity the look from a shooter meets within the squared distance (for picking). */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter,
            double maxDistanceSqr) {
        EntityHitResult best = null;
        double bestSqr = maxDistanceSqr;
        for (Entity entity : shooter.level().getEntities(shooter, box, filter)) {
            AABB bounds = entity.getBoundingBox();
            Vec3 at = bounds.contains(from) ? from : bounds.clip(from, to).orElse(null);
            if (at == null) continue;
            double d = from.distanceToSqr(at);
            if (d <= bestSqr && (best == null || d < bestSqr)) {
                best = new EntityHitResult(entity, at);
                bestSqr = d;
            }
        }
        return best;
    }

    /** The nearest entity a projectile's segment meets, boxes widened by the margin. */
    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box,
            Predicate<Entity> filter, float margin) {
        EntityHitResult best = null;
        double bestSqr = Double.MAX_VALUE;
        for (EntityHitResult hit : hits(level, projectile, from, to, box, filter, margin, true)) {
            double d = from.distanceToSqr(hit.getLocation());
            if (d < bestSqr) {
                best = hit;
                bestSqr = d;
            }
        }
        return best;
    }

    /** Every entity a piercing segment meets before the first block, boxes widened by the margin. */
    public static Collection<EntityHitResult> getManyEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box,
            Predicate<Entity> filter, float margin, ClipContext.Block blockMode, boolean includeFromEntity) {
        HitResult block = level.clip(new ClipContext(from, to, blockMode, ClipContext.Fluid.NONE, projectile));
        Vec3 end = block.getType() == HitResult.Type.MISS ? to : block.getLocation();
        return hits(level, projectile, from, end, box, filter, margin, includeFromEntity);
    }

    private static List<EntityHitResult> hits(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter,
            float margin, boolean includeFrom) {
        List<EntityHitResult> out = new ArrayList<>();
        for (Entity entity : level.getEntities(projectile, box, filter)) {
            AABB bounds = entity.getBoundingBox().inflate(margin);
            if (bounds.contains(from)) {
                if (includeFrom) out.add(new EntityHitResult(entity, from));
                continue;
            }
            bounds.clip(from, to).ifPresent(at -> out.add(new EntityHitResult(entity, at)));
        }
        return out;
    }
}
