/*
 * Finds the Bawa parts that a projectile or ray could hit and clips segments against them.
 * candidates turns the entities in a box into a deduplicated list of parts with living owners.
 * nearest and hits then clip a segment against those parts and can report the owner instead of the
 * part. With a positive margin, a segment that only passes near a part still counts when the
 * part's surface can be seen from that point.
 */
package net.mcreator.bleachcraft.combat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** Projectile and ray collision against the parts of multipart Bawas. */
public final class BawaProjectileGeometry {
    private BawaProjectileGeometry() {
    }

    /** Collects Bawa parts in the box; an owner found in the box contributes all of its parts. */
    public static List<Entity> candidates(Level level, Entity source, AABB box,
                                          Predicate<Entity> matching) {
        // Projectile sources default to the offensive targeting check.
        return candidates(level, source, box, matching, source instanceof Projectile);
    }

    public static List<Entity> candidates(Level level, Entity source, AABB box,
                                          Predicate<Entity> matching, boolean offensive) {
        // Keyed by part id, so a part reached both directly and through its owner appears once.
        LinkedHashMap<Integer, Entity> parts = new LinkedHashMap<>();
        for (Entity entity : level.getEntities(source, box, CombatGeometry::multipart)) {
            // The owner decides the checks that follow. Since && binds tighter than ||, a
            // projectile is skipped when either check fails.
            Entity parent = CombatGeometry.owner(entity);
            // Skip owners the source may not target and, for projectiles, owners rejected by the filter.
            if (offensive && !CombatGeometry.canTarget(source, parent)
                    || source instanceof Projectile && !matching.test(parent)) {
                continue;
            }
            // A part in the box adds only itself, while an owner in the box adds all of its parts.
            if (CombatGeometry.owner(entity) != entity) {
                Entity part = entity;
                // The predicate may accept either the owner or the part itself, and a dead owner
                // contributes nothing.
                if (parent.isAlive() && (matching.test(parent) || matching.test(part))) {
                    parts.put(part.getId(), part);
                }
                continue;
            }
            for (Entity part : CombatGeometry.parts(parent)) {
                if (parent.isAlive() && (matching.test(parent) || matching.test(part))) {
                    parts.put(part.getId(), part);
                }
            }
        }
        // Returns an unmodifiable copy in insertion order.
        return List.copyOf(parts.values());
    }

    /** Nearest hit along the segment, reported on the part or on its owner. */
    public static Optional<EntityHitResult> nearest(List<Entity> parts, Vec3 from, Vec3 to,
                                                    double margin, boolean owners) {
        // With margin 0 the raw clip point counts. With a positive margin the point must also see
        // the part's closest point. Across all parts, the hit closest to from wins.
        return parts.stream()
                .flatMap(part -> CombatGeometry.clip(part, from, to, margin)
                        .filter(point -> margin <= 0.0
                                || CombatGeometry.visible(part.level(), part, point,
                                CombatGeometry.closestPoint(part, point)))
                        .map(point -> new EntityHitResult(
                                owners ? CombatGeometry.owner(part) : part, point))
                        .stream())
                .min(Comparator.comparingDouble(hit -> from.distanceToSqr(hit.getLocation())));
    }

    /** All hits along the segment, at most one per target, keeping the one closest to the start. */
    public static List<EntityHitResult> hits(List<Entity> parts, Vec3 from, Vec3 to,
                                             double margin, boolean owners) {
        // By default, visibility uses collider shapes and parts at the start point are included.
        return hits(parts, from, to, margin, owners, ClipContext.Block.COLLIDER, true);
    }

    public static List<EntityHitResult> hits(List<Entity> parts, Vec3 from, Vec3 to,
                                             double margin, boolean owners,
                                             ClipContext.Block clipType, boolean includeFrom) {
        LinkedHashMap<Integer, EntityHitResult> hits = new LinkedHashMap<>();
        for (Entity part : parts) {
            // Skips parts whose squared distance from the start is below 1e-12.
            if (!includeFrom && CombatGeometry.distanceToSqr(part, from) < 1.0E-12) {
                continue;
            }
            // An exact hit takes precedence over the margin test.
            Optional<Vec3> hit = CombatGeometry.clip(part, from, to, 0.0);
            if (hit.isEmpty() && margin > 0.0) {
                // A near miss within the margin counts if the part's surface is visible from that point.
                hit = CombatGeometry.clip(part, from, to, margin).flatMap(outside ->
                        CombatGeometry.clip(part, outside,
                                CombatGeometry.closestPoint(part, outside), 0.0).filter(surface ->
                                CombatGeometry.visible(part.level(), part, outside, surface, clipType)));
            }
            if (hit.isEmpty()) {
                continue;
            }
            // With owners set, all parts of one owner share the owner's id as key, so only that
            // owner's hit nearest to from survives.
            Entity target = owners ? CombatGeometry.owner(part) : part;
            EntityHitResult result = new EntityHitResult(target, hit.get());
            EntityHitResult old = hits.get(target.getId());
            if (old == null || from.distanceToSqr(result.getLocation()) < from.distanceToSqr(old.getLocation())) {
                hits.put(target.getId(), result);
            }
        }
        // Returns a mutable list in the order each target was first recorded.
        return new ArrayList<>(hits.values());
    }
}
