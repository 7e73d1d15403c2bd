package net.mcreator.bleachcraft.block.furniture.client;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.block.furniture.WireBlockEntity;
import net.mcreator.bleachcraft.block.furniture.WireLinks;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Wire strand geometry for {@link WireRenderer}: each link's curve as points relative to the host
 * block, with one light value per segment.
 */
public final class WireStrands {

    /**
     * Opaque ARGB, alpha 0xFF.
     */
    public static final int POWER = 0xFF1B1D20;
    public static final int COMM = 0xFF2A2622;

    /** One strand: its point list, per-segment light and colour. */
    public record Strand(float[] pts, int[] light, int argb) {
        /**
         * There is one light value per segment, so this equals the point count minus one.
         */
        public int segments() { return light.length; }
    }

    private WireStrands() {}

    /**
     * The strands of a wire block entity, cached on it and rebuilt when its links change or the
     * game time enters a new 10-tick bucket (so light values follow the world).
     */
    @SuppressWarnings("unchecked")
    public static List<Strand> of(WireBlockEntity be) {
        var level = be.getLevel();
        // With no level there is nothing to sample. The empty result is not cached.
        if (level == null) return List.of();
        // Ticks 0 to 9 give stamp 0 and ticks 10 to 19 give 1, so light is resampled every 10
        // ticks.
        long stamp = level.getGameTime() / 10;
        // The cache holds only while both the bucket and the link version match. The cast assumes
        // be.cache holds what this method stores.
        if (be.cache != null && be.cachedAt == stamp && be.cachedVersion == be.version()) return (List<Strand>) be.cache;
        var out = new ArrayList<Strand>();
        var host = be.getBlockPos();
        for (var l : be.links()) {
            Vec3[] pts = WireLinks.curveOf(level, host, l, true);
            if (pts == null) continue;
            float[] a = new float[pts.length * 3];
            int[] light = new int[pts.length - 1];
            for (int i = 0; i < pts.length; i++) {
                // Points are relative to the host block, which is where the renderer's pose sits.
                a[i * 3] = (float) (pts[i].x - host.getX());
                a[i * 3 + 1] = (float) (pts[i].y - host.getY());
                a[i * 3 + 2] = (float) (pts[i].z - host.getZ());
                if (i > 0) { // one light sample per segment, taken at its midpoint
                    Vec3 mid = pts[i].add(pts[i - 1]).scale(0.5);
                    // BlockPos.containing floors the midpoint to the block it lies in.
                    light[i - 1] = LightCoordsUtil.getLightCoords(level, BlockPos.containing(mid));
                }
            }
            // The kind "comm" gets COMM and every other kind gets POWER.
            out.add(new Strand(a, light, l.kind().equals("comm") ? COMM : POWER));
        }
        // An unmodifiable copy is cached and handed out on later calls, so callers cannot alter
        // the cache.
        var result = List.copyOf(out);
        be.cache = result;
        be.cachedAt = stamp;
        be.cachedVersion = be.version();
        return result;
    }

    /** The host block unioned with every link's far end, each grown by two blocks. */
    public static AABB bounds(WireBlockEntity be) {
        var pos = be.getBlockPos();
        // A one-block box grown by 2 on every side spans 5 blocks. Each far end gets the same
        // margin.
        AABB box = new AABB(pos).inflate(2.0);
        for (var l : be.links()) box = box.minmax(new AABB(be.far(l)).inflate(2.0));
        return box;
    }
}
