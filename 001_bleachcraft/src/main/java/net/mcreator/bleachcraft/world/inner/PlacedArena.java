package net.mcreator.bleachcraft.world.inner;

import net.mcreator.bleachcraft.world.inner.arena.InnerWorldArena;
import net.mcreator.bleachcraft.world.inner.arena.InnerWorldArenas;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * An arena placed in the inner world for a theme, centred at {@code centerX/centerZ}.
 * {@code localX/localZ} convert world coordinates to centre-relative ones.
 */
public record PlacedArena(String themeId, int centerX, int centerZ) {

	private static final int SENBONZAKURA_TINT = 0xFF9EC8;
	private static final int SAKANADE_TINT = 0xE07AFF;

	@Nullable
	public InnerWorldArena arena() {
		return InnerWorldArenas.forTheme(themeId);
	}

	/**
	 * Shell tint (0xRRGGBB). From the arena definition, with a fallback by theme id
	 * when no arena is registered for it.
	 */
	public int hexTint() {
		InnerWorldArena arena = arena();
		if (arena != null)
			return arena.hexTint();
		// Any theme other than sakanade falls back to the senbonzakura tint.
		return "sakanade".equals(themeId) ? SAKANADE_TINT : SENBONZAKURA_TINT;
	}

	public int hexHeight() {
		InnerWorldArena arena = arena();
		return arena == null ? 48 : arena.hexHeight();
	}

	public int edge() {
		InnerWorldArena arena = arena();
		return arena == null ? 128 : arena.edge();
	}

	public double localX(double worldX) {
		return worldX - centerX;
	}

	public double localZ(double worldZ) {
		return worldZ - centerZ;
	}

	/** Whether a world position is inside the arena volume. */
	public boolean contains(double x, double y, double z) {
		return InnerWorldArenaLayout.isInsideArenaVolume(localX(x), y, localZ(z));
	}

	public boolean contains(Vec3 p) {
		return contains(p.x, p.y, p.z);
	}

	public boolean withinEdge(double x, double z) {
		int e = edge();
		double lx = localX(x);
		double lz = localZ(z);
		// The lower bound is inclusive and the upper exclusive, so edge 128 covers local -128 to
		// 127.
		return lx >= -e && lx < e && lz >= -e && lz < e;
	}

	/** Distance from a position to the nearest of the four walls on the ground plane. */
	public double distanceToWall(double x, double z) {
		double lx = localX(x);
		double lz = localZ(z);
		double r = 64.0;
		// Uses a fixed half-width of 64, not edge(); values turn negative outside the walls.
		return Math.min(Math.min(lx + r, r - lx), Math.min(lz + r, r - lz));
	}

	/** The point on the nearest wall face, with its height clamped to the wall. */
	public Vec3 nearestWallPoint(Vec3 p) {
		double lx = localX(p.x);
		double lz = localZ(p.z);
		double r = 64.0;
		double chebyshev = r;
		double cx = lx;
		double cz = lz;
		// Moves to the x wall when |lx| is larger, otherwise the z wall; a zero coordinate is
		// pushed to the positive side.
		if (chebyshev - Math.abs(lx) < chebyshev - Math.abs(lz))
			cx = Math.signum(lx == 0 ? 1 : lx) * r;
		else
			cz = Math.signum(lz == 0 ? 1 : lz) * r;
		double base = 73.0;
		// Height is kept between half a block above 73 and one block under the wall top.
		double y = Math.min(Math.max(p.y, base + 0.5), base + hexHeight() - 1.0);
		return new Vec3(cx + centerX, y, cz + centerZ);
	}

	public Vec3 labToWorld(double[] lab) {
		// Lab coordinates are offset by half a block to hit block centres, and lab y 0 maps to
		// world y 72.
		return new Vec3(centerX + lab[0] + 0.5, 72.0 + lab[1], centerZ + lab[2] + 0.5);
	}
}
