/*
 * Tracks zone entities by identity in a copy-on-write list, so clamp can iterate over it while
 * zones register or unregister. Wall timing and radius are read once from the timeline layout and
 * then cached. clamp tests an entity's box against the spherical wall of every zone in its level
 * whose walls are up, and pushes the requested movement back to the side of the wall the entity
 * started on.
 */
package net.mcreator.bleachcraft.ability.deathdealing;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.mcreator.bleachcraft.entity.GiftBereichZoneEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Registry of live domain zones and the movement clamp that keeps entities on
 * their side of a domain wall. The owner of a zone is not exempted from the clamp.
 */
public final class GiftBereichZones {
    /**
     * Membership is by identity, not equals.
     */
    private static final CopyOnWriteArrayList<GiftBereichZoneEntity> ZONES =
            new CopyOnWriteArrayList<>();

    /**
     * Volatile flag for the double-checked load. The three fields below are written before the
     * flag is set and are read only after loadTiming returns.
     */
    private static volatile boolean timingLoaded;
    private static double radius;
    private static long wallsFromTicks;
    private static long deathWallTicks;

    private GiftBereichZones() {}

    public static void register(GiftBereichZoneEntity zone) {
        // Removed zones and zones already in the list by identity are not added.
        if (zone != null && !zone.isRemoved() && !containsSame(zone)) ZONES.add(zone);
    }

    public static void unregister(GiftBereichZoneEntity zone) {
        if (zone != null) ZONES.removeIf(z -> z == zone);
    }

    private static boolean containsSame(GiftBereichZoneEntity zone) {
        for (GiftBereichZoneEntity z : ZONES) if (z == zone) return true;
        return false;
    }

    public static boolean isEmpty() { return ZONES.isEmpty(); }

    /** Returns the most recently started live zone in this level owned by the given id. */
    public static GiftBereichZoneEntity forOwner(Level level, UUID ownerId) {
        if (level == null || ownerId == null) return null;
        GiftBereichZoneEntity found = null;
        for (GiftBereichZoneEntity zone : ZONES) {
            if (zone.level() != level || zone.isRemoved() || !ownerId.equals(zone.getOwnerUUID())) continue;
            // When start times are equal, the zone found first in the list is kept.
            if (found == null || zone.getStartTime() > found.getStartTime()) found = zone;
        }
        return found;
    }

    /**
     * Walls stand from the end of the swell until the zone ends, or until the
     * death collapse begins once the zone has been marked dead.
     */
    public static boolean wallsActive(GiftBereichZoneEntity zone, long gameTime) {
        loadTiming();
        long start = zone.getStartTime();
        // A start time of zero or less means the zone has not started. With the default 82 ticks,
        // a zone started at tick 1000 raises its walls at tick 1082.
        if (start <= 0L || gameTime - start < wallsFromTicks) return false;
        long end = zone.getEndTime();
        if (end >= 0L && gameTime >= end) return false;
        long death = zone.getDeathTime();
        // With the default collapse start of 30.0 s (600 ticks), a zone marked dead at tick 5000
        // keeps its walls until tick 5600.
        return death < 0L || gameTime < death + deathWallTicks;
    }

    public static double wallRadius() {
        loadTiming();
        return radius;
    }

    public record Clamp(Vec3 movement, Vec3 towardWall) {}

    /**
     * Corrects the movement so the entity's box stays on its current side of every
     * active wall it would cross. Returns null when no wall was touched.
     */
    public static Clamp clamp(Entity entity, Vec3 requested, Vec3 movement) {
        if (ZONES.isEmpty() || entity == null || movement == null
                || entity instanceof GiftBereichZoneEntity) return null;
        Level level = entity.level();
        if (level == null) return null;
        loadTiming();
        long now = level.getGameTime();
        AABB box = entity.getBoundingBox();
        // Centre and half extents of the entity's bounding box.
        double px = (box.minX + box.maxX) * 0.5;
        double py = (box.minY + box.maxY) * 0.5;
        double pz = (box.minZ + box.maxZ) * 0.5;
        double hx = (box.maxX - box.minX) * 0.5;
        double hy = (box.maxY - box.minY) * 0.5;
        double hz = (box.maxZ - box.minZ) * 0.5;
        double mx = movement.x;
        double my = movement.y;
        double mz = movement.z;
        Vec3 toward = null;

        for (GiftBereichZoneEntity zone : ZONES) {
            if (zone.level() != level || zone.isRemoved() || !wallsActive(zone, now)) continue;
            double r = zone.wallRadius();
            double dx = px - zone.getX();
            double dy = py - zone.getY();
            double dz = pz - zone.getZ();
            double d2 = dx * dx + dy * dy + dz * dz;
            // Loose bound on how far the box and this move can reach from the box centre; the 0.5
            // is extra margin. Zones with the box centre beyond r + reach, or well inside r −
            // reach, cannot be touched by this move and are skipped.
            double reach = hx + hy + hz + Math.abs(mx) + Math.abs(my) + Math.abs(mz) + 0.5;
            double far = r + reach;
            if (d2 > far * far) continue;
            double near = r - reach;
            if (near > 0.0 && d2 < near * near) continue;

            double d = Math.sqrt(d2);
            // Which side of the wall counts as the entity's side is decided by the box centre
            // before the move.
            boolean inside = d < r;
            double qx = dx + mx;
            double qy = dy + my;
            double qz = dz + mz;
            // dq is the distance from the zone centre after the move. Below 1e-6 there is no
            // usable direction, so the zone is skipped.
            double dq = Math.sqrt(qx * qx + qy * qy + qz * qz);
            if (dq < 1.0e-6) continue;
            double nx = qx / dq;
            double ny = qy / dq;
            double nz = qz / dq;
            // The box's half-extent along the wall normal, so the box's face rather than its
            // centre is kept off the wall.
            double e = hx * Math.abs(nx) + hy * Math.abs(ny) + hz * Math.abs(nz);
            double shift;
            if (inside) {
                // Flooring the limit at d means a box that already overlaps the wall is not pulled
                // inward, only stopped from going further out. For example, with r 128, e 0.3, d
                // 127 and dq 129, the limit is 127.7 and the shift is −1.3.
                double limit = Math.max(r - e, d);
                if (dq <= limit) continue;
                shift = limit - dq;
            } else {
                // Mirror of the inside case: the centre must stay at least r + e out, or no closer
                // than it already is.
                double limit = Math.min(r + e, d);
                if (dq >= limit) continue;
                shift = limit - dq;
            }

            double cx = nx * shift;
            double cy = ny * shift;
            double cz = nz * shift;
            // Collision has already cut vertical movement short of what was requested. If the
            // correction would push further in that blocked direction, it is moved into the
            // horizontal plane. Dividing by h2 keeps the correction's component along the normal
            // equal to shift. When the normal is nearly vertical (h2 ≤ 0.05), the correction is
            // left unchanged.
            boolean blockedDown = requested != null && requested.y < 0.0 && movement.y > requested.y;
            boolean blockedUp = requested != null && requested.y > 0.0 && movement.y < requested.y;
            if ((cy < 0.0 && blockedDown) || (cy > 0.0 && blockedUp)) {
                double h2 = nx * nx + nz * nz;
                if (h2 > 0.05) {
                    cx = nx * shift / h2;
                    cy = 0.0;
                    cz = nz * shift / h2;
                }
            }
            // Corrections accumulate across zones, and later zones are tested against the already
            // corrected movement.
            mx += cx;
            my += cy;
            mz += cz;
            // Points from the entity toward the wall it touched: outward when inside, inward when
            // outside. When several walls are touched, the last one processed sets it.
            toward = inside ? new Vec3(nx, ny, nz) : new Vec3(-nx, -ny, -nz);
        }
        return toward == null ? null : new Clamp(new Vec3(mx, my, mz), toward);
    }

    private static void loadTiming() {
        if (timingLoaded) return;
        // Double-checked locking: the layout is read at most once, and the cached values then stay
        // fixed.
        synchronized (GiftBereichZones.class) {
            if (timingLoaded) return;
            radius = GiftBereichTimeline.radius();
            wallsFromTicks = GiftBereichTimeline.ticks(GiftBereichTimeline.wallsFrom());
            float[] collapse = DeathdealingLayout.nums("DELUXE", "events.death.collapse", 30.0F, 31.6F);
            // Only the first value of the collapse range is used.
            deathWallTicks = GiftBereichTimeline.ticks(collapse[0]);
            timingLoaded = true;
        }
    }
}
