package net.mcreator.bleachcraft.world.inner;

import net.mcreator.bleachcraft.world.inner.arena.ArenaOutline;
import net.mcreator.bleachcraft.world.inner.arena.InnerWorldArena;
import net.mcreator.bleachcraft.world.inner.arena.InnerWorldArenas;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One arena placed in the world: a theme id and the world position of its centre. Local coordinates
 * are relative to that centre.
 */
public record PlacedArena(String themeId, int centerX, int centerZ) {
    private static final int FALLBACK_TINT = 0xFF9EC8;

    /** The themed arena this placement is, null if the id is unknown. */
    public @Nullable InnerWorldArena arena() {
        return InnerWorldArenas.forTheme(themeId);
    }

    public int hexTint() {
        InnerWorldArena arena = arena();
        return arena != null ? arena.hexTint() : FALLBACK_TINT;
    }

    public int hexHeight() {
        InnerWorldArena arena = arena();
        return arena == null ? 48 : arena.hexHeight();
    }

    public int edge() {
        InnerWorldArena arena = arena();
        return arena == null ? 128 : arena.edge();
    }

    /** World to arena-local coordinates. */
    public double localX(double worldX) { return worldX - centerX; }

    public double localZ(double worldZ) { return worldZ - centerZ; }

    /** The plan footprint, null when the theme id is unknown. */
    public @Nullable ArenaOutline outline() {
        InnerWorldArena arena = arena();
        return arena == null ? null : arena.outline();
    }

    /** Inside test: the outline below y 255 when present, otherwise the default arena volume. */
    public boolean contains(double x, double y, double z) {
        ArenaOutline outline = outline();
        if (outline != null) {
            // This branch has no lower height limit; only the default volume below checks the
            // floor.
            return y < 255.0
                    && outline.inside(localX(x), localZ(z));
        }
        return InnerWorldArenaLayout.isInsideArenaVolume(localX(x), y, localZ(z));
    }

    public boolean contains(Vec3 p) {
        return contains(p.x, p.y, p.z);
    }

    /** True inside the square bounds of half-width {@link #edge()} around the centre. */
    public boolean withinEdge(double x, double z) {
        int e = edge();
        double lx = localX(x), lz = localZ(z);
        // Half-open bounds: with edge 128, local columns -128 through 127 are inside.
        return lx >= -e && lx < e && lz >= -e && lz < e;
    }

    /**
     * Horizontal distance from {@code (x,z)} to the nearest wall: the outline's nearest segment when
     * present, otherwise the nearest side of a square of half-width 64.
     */
    public double distanceToWall(double x, double z) {
        ArenaOutline outline = outline();
        if (outline != null) {
            return outline.nearest(localX(x), localZ(z))[2];
        }
        double lx = localX(x), lz = localZ(z);
        double r = 64.0;
        // Negative once the point is outside the square. With lx = 70, r - lx is -6.
        return Math.min(Math.min(lx + r, r - lx), Math.min(lz + r, r - lz));
    }

    /**
     * The wall point closest to {@code p}: the nearest outline point when an outline exists, otherwise
     * the projection onto the nearest side of the square fallback. The height is clamped to the wall.
     */
    public Vec3 nearestWallPoint(Vec3 p) {
        double lx = localX(p.x), lz = localZ(p.z);
        double r = 64.0;
        double x = lx, z = lz;
        ArenaOutline o = outline();
        if (o != null) {
            double[] n = o.nearest(lx, lz);
            x = n[0];
            z = n[1];
        } else if (r - Math.abs(lx) < r - Math.abs(lz)) {
            x = Math.signum(lx == 0 ? 1 : lx) * r;
        } else {
            z = Math.signum(lz == 0 ? 1 : lz) * r;
        }
        double base = 73.0;
        // Clamps y to [73.5, 72 + hexHeight]. With hexHeight 48 that is 73.5 to 120.
        double y = Math.min(Math.max(p.y, base + 0.5), base + hexHeight() - 1);
        return new Vec3(x + centerX, y, z + centerZ);
    }

    /** Converts a point in arena build coordinates (centred on the origin) to world coordinates. */
    public Vec3 labToWorld(double[] lab) {
        // Lab y 0 maps to world y 72. The 0.5 offset places the point at the centre of the block
        // column.
        return new Vec3(centerX + lab[0] + 0.5, 72.0 + lab[1],
                centerZ + lab[2] + 0.5);
    }
}
