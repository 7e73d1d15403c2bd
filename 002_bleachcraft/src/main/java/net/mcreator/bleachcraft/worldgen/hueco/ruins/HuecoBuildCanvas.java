package net.mcreator.bleachcraft.worldgen.hueco.ruins;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.mcreator.bleachcraft.world.inner.arena.LabMath;
import net.minecraft.core.BlockPos;

/**
 * A buffer of ruin voxels, filled by the builders before anything is written
 * to the level. It tracks the highest voxel per column and answers whether a
 * position is taken, by a buffered block or by the ground below it.
 */
public final class HuecoBuildCanvas {
	public record Blk(String id, String state) {
		public Blk(String id) {
			this(id, null);
		}
	}

	/**
	 * has() tests this instance by reference, so only voxels set through clear() or to AIR itself
	 * count as free.
	 */
	public static final Blk AIR = new Blk("air");
	/** Sand piled by {@link #drift}. */
	public static final Blk SAND = new Blk("bleachcraft:white_sand");

	private final Long2ObjectOpenHashMap<Blk> vox = new Long2ObjectOpenHashMap<>();
	private final Long2IntOpenHashMap colTop = new Long2IntOpenHashMap();
	private final Heights plan;
	private final Heights ground;
	private final LabMath.Noise nz;
	private final long salt;

	public interface Heights {
		int at(int x, int z);
	}

	/** @param plan heights read by {@link #P};
	 * @param ground heights for burial, column tops and drifts. */
	public HuecoBuildCanvas(Heights plan, Heights ground, long seed) {
		this.plan = plan;
		this.ground = ground;
		this.nz = new LabMath.Noise(seed * 31L + 5L);
		this.salt = seed * -7046029254386353131L + 7146057691288625177L;
		// With MIN_VALUE as the default, top() falls back to the ground height for columns with no
		// voxels.
		colTop.defaultReturnValue(Integer.MIN_VALUE);
	}

	/**
	 * Math.round rounds halves up: 2.5 becomes 3 and -2.5 becomes -2.
	 */
	static int r(double v) {
		return (int) Math.round(v);
	}

	private static long col(int x, int z) {
		// x goes in the high 32 bits. Masking z stops a negative z from sign-extending over x.
		return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
	}

	public void set(double x, double y, double z, Blk b) {
		int ix = r(x);
		int iy = r(y);
		int iz = r(z);
		vox.put(BlockPos.asLong(ix, iy, iz), b);
		long c = col(ix, iz);
		// colTop only grows, and clear() does not lower it.
		if (iy > colTop.get(c)) colTop.put(c, iy);
	}

	/** Marks the position as air, overriding whatever rests there. */
	public void clear(double x, double y, double z) {
		vox.put(BlockPos.asLong(r(x), r(y), r(z)), AIR);
	}

	/** Whether the position is occupied by a ruin block or buried by the terrain. */
	public boolean has(double x, double y, double z) {
		int ix = r(x);
		int iy = r(y);
		int iz = r(z);
		Blk b = vox.get(BlockPos.asLong(ix, iy, iz));
		if (b != null) return b != AIR;
		// A position with no buffered entry is taken when it is at or below the ground height.
		return iy <= ground.at(ix, iz);
	}

	public int top(double x, double z) {
		int ix = r(x);
		int iz = r(z);
		return Math.max(colTop.get(col(ix, iz)), ground.at(ix, iz));
	}

	/** Ground height at a column. */
	public int G(double x, double z) {
		return ground.at(r(x), r(z));
	}

	public int P(double x, double z) {
		return plan.at(r(x), r(z));
	}

	public double noise(double x, double z, double scale) {
		return nz.at(x, z, scale, 2);
	}

	/**
	 * A uniform draw in [0,1) keyed on a position and an index, fixed for the
	 * canvas seed.
	 */
	public double rv(int x, int y, int z, int k) {
		long h = BlockPos.asLong(x, y, z) * -4658895280553007687L ^ salt
			^ ((long) k * -7723592293110705685L);
		h ^= h >>> 31;
		h *= -2960836687051489901L;
		h ^= h >>> 32;
		// The top 53 bits of the mixed hash, times 2^-53, give a double in [0,1).
		return (h >>> 11) * (1.0 / (1L << 53));
	}

	public void drift(double x, double z, double rad, double h) {
		int R = (int) Math.ceil(rad);
		int x0 = r(x);
		int z0 = r(z);
		for (int dx = -R; dx <= R; dx++)
			for (int dz = -R; dz <= R; dz++) {
				double d = Math.hypot(dx, dz);
				if (d > rad) continue;
				int px = x0 + dx;
				int pz = z0 + dz;
				// The height falls linearly from h at the centre to 0 at rad, plus noise scaled by
				// 0.9. For example, h 4 at d = rad/2 gives 2 before the noise.
				int hh = r(h * (1.0 - d / rad) + (nz.at(px * 3, pz * 3, 2.0, 1) - 0.5) * 0.9);
				// Pile sand only into free positions above the ground.
				int g = G(px, pz);
				for (int y = g + 1; y <= g + hh; y++)
					if (!has(px, y, pz)) set(px, y, pz, SAND);
			}
	}

	double noise1(double x, double z, double scale) {
		return nz.at(x, z, scale, 1);
	}

	public int size() {
		return vox.size();
	}

	public interface Sink {
		void accept(int x, int y, int z, Blk b);
	}

	public void forEach(Sink sink) {
		for (Long2ObjectMap.Entry<Blk> e : vox.long2ObjectEntrySet()) {
			long k = e.getLongKey();
			sink.accept(BlockPos.getX(k), BlockPos.getY(k), BlockPos.getZ(k), e.getValue());
		}
	}
}
