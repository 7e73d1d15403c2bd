package net.mcreator.bleachcraft.world.arena;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Temporary unbreakable zones, square or round, keyed by owner and kind (one of each kind per owner).
 * A zone lasts until it is explicitly removed.
 */
public final class TemporaryProtection {

    /**
     * A footprint in {@code dimension}. A {@code round} zone reads {@code half} as its radius in the plane;
     * otherwise it is a square {@code 2*half} wide in X and Z.
     */
    private record Zone(ResourceKey<Level> dimension, double x, double z, double half, boolean round) {
        boolean contains(BlockPos pos) {
            // The +0.5 measures from the block's centre. With a square zone centred at x 0.0 and
            // half 2, blocks -2..1 are covered: their centres are -1.5..1.5.
            double dx = pos.getX() + 0.5 - x;
            double dz = pos.getZ() + 0.5 - z;
            // Squared distances avoid a square root. Both shapes include their boundary.
            return round ? dx * dx + dz * dz <= half * half
                         : Math.abs(dx) <= half && Math.abs(dz) <= half;
        }
    }

    /**
     * A concurrent map lets contains iterate while zones are added or removed, without throwing.
     */
    private static final Map<String, Zone> ZONES = new ConcurrentHashMap<>();

    private TemporaryProtection() {}

    /** Protect the square centred at {@code centre} in {@code level}. */
    public static void add(UUID owner, String kind, Level level, Vec3 centre, double half) {
        // A null owner, level or centre adds nothing, and no error is raised.
        if (owner == null || level == null || centre == null) return;
        // The key is kind plus owner. Adding again replaces that owner's zone of this kind, and a
        // square and a round zone of the same kind share the key.
        ZONES.put(kind + ":" + owner, new Zone(level.dimension(), centre.x, centre.z, half, false));
    }

    /** Protect the circle of {@code radius} around {@code centre} in {@code level}. */
    public static void addRound(UUID owner, String kind, Level level, Vec3 centre, double radius) {
        if (owner == null || level == null || centre == null) return;
        ZONES.put(kind + ":" + owner, new Zone(level.dimension(), centre.x, centre.z, radius, true));
    }

    /** Drop the owner's zone of this kind. */
    public static void remove(@Nullable UUID owner, String kind) {
        if (owner != null) ZONES.remove(kind + ":" + owner);
    }

    /** Whether {@code pos} is inside any live temporary zone and must not be broken. */
    public static boolean contains(@Nullable Level level, BlockPos pos) {
        // The empty check skips the loop entirely when no zone is live.
        if (level == null || ZONES.isEmpty()) return false;
        for (Zone zone : ZONES.values()) {
            if (zone.dimension().equals(level.dimension()) && zone.contains(pos)) return true;
        }
        return false;
    }
}
