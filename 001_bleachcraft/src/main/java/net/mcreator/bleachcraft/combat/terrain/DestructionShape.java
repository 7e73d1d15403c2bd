/*
 * Turns a strike's geometry and a seed into an ordered list of blocks to break, plus optional
 * debris piles to place. Each record clamps its inputs in its compact constructor, then `plan`
 * works in one of two ways. Column shapes (Bowl, Cut, Gouge, Fissure) record a depth and an order
 * key per column in a `Columns` accumulator, and its `dig` finds each column's surface and lists
 * blocks downward. Volume shapes (Pit, Bore, Blast) collect x, y, z rows with a sort key and pass
 * them to `sorted`. All randomness goes through `DestructionProfile.mix` or `Random` seeded from
 * the given seed, so one seed and one world state give one result.
 */
package net.mcreator.bleachcraft.combat.terrain;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/**
 * What a strike carves into the ground. Every shape resolves to the list of blocks it removes, most obvious
 * destruction first.
 */
public sealed interface DestructionShape {
	/** Hard ceilings the parametric shapes are clamped into, so no shape can target an unbounded area. */
	double MAX_RADIUS = 12.0;
	/**
	 * Cut, Gouge and Bore shorten `to` along the same direction to this length; Fissure clamps its
	 * length to it.
	 */
	double MAX_LENGTH = 64.0;
	/**
	 * Used only by Bore.
	 */
	double MAX_BORE_RADIUS = 4.0;
	/**
	 * Counted in blocks removed per column, or in blocks below the impact height for Pit.
	 */
	int MAX_DEPTH = 6;
	/**
	 * Enforced per list by `sorted` and `Columns.dig`, which stop adding once it is reached.
	 */
	int MAX_BLOCKS = 2048;
	/**
	 * Upper bound on how many blocks a lip pile stands above its surface.
	 */
	int MAX_LIP = 3;
	double ROUND = 0.35;

	/** The impact point. */
	Vec3 origin();

	/** Blocks to remove, most obvious destruction first. */
	List<BlockPos> plan(ServerLevel level, long seed);

	/** Debris piled along the lip of the work; empty by default. */
	default List<Raise> raise(ServerLevel level, long seed) {
		// Only Bowl with a positive lip produces piles itself; Composite and Spared pass on what
		// their parts return.
		return List.of();
	}

	/** A block to place for a pile: where, and which state. */
	record Raise(BlockPos pos, BlockState state) {
	}

	/** A round crater, deepest in the middle, with an optional raised lip. */
	record Bowl(Vec3 at, double radius, int depth, int lip) implements DestructionShape {
		/**
		 * For example, radius 20 becomes 12, depth 0 becomes 1 and lip 5 becomes 3.
		 */
		public Bowl {
			radius = Mth.clamp(radius, 0.5, MAX_RADIUS);
			depth = Mth.clamp(depth, 1, MAX_DEPTH);
			lip = Mth.clamp(lip, 0, MAX_LIP);
		}

		/**
		 * A bowl with no lip, so `raise` returns nothing.
		 */
		public Bowl(Vec3 at, double radius, int depth) {
			this(at, radius, depth, 0);
		}

		@Override
		public Vec3 origin() {
			return at;
		}

		@Override
		public List<BlockPos> plan(ServerLevel level, long seed) {
			Columns columns = new Columns();
			// `rim` scales the radius by at most 1.05 with amplitude 0.05, so a 1.06 margin plus
			// the 0.35 padding covers every column that can pass; for radius 4 that is ceil(4.59)
			// = 5.
			int r = (int) Math.ceil(radius * 1.06 + 0.35);
			for (int x = -r; x <= r; x++) {
				for (int z = -r; z <= r; z++) {
					// The 0.35 padding lets edge columns count: at radius 4, column (4,0) with rim
					// 1.0 gives f = 4 / 4.35 ≈ 0.92, which is kept with depth 1 when depth is 3.
					double f = Math.hypot(x, z) / (radius * rim(seed, x, z, 0.05) + 0.35);
					if (f <= 1.0)
						columns.put(x, z, bowlDepth(depth, f), x * x + z * z);
				}
			}
			// The order key x*x + z*z makes the centre column dig first.
			return columns.dig(level, BlockPos.containing(at), at.y);
		}

		@Override
		public List<Raise> raise(ServerLevel level, long seed) {
			if (lip <= 0)
				return List.of();
			BlockPos base = BlockPos.containing(at);
			List<Raise> out = new ArrayList<>();
			for (int[] c : lipColumns(radius, lip, seed))
				piles(level, base.offset(c[0], 0, c[1]), (int) Math.floor(at.y) - base.getY(), c[2], out);
			return out;
		}

		/**
		 * The lip map of a bowl: per column its x, z offset and how many blocks it stands proud, nearest the rim
		 * first. Columns close to the rim pile more often than those further out. A pure function of geometry
		 * and seed.
		 */
		public static List<int[]> lipColumns(double radius, int lip, long seed) {
			// Re-clamped because this static method can be called without a Bowl, and it must give
			// the same band that the record's own values would.
			radius = Mth.clamp(radius, 0.5, MAX_RADIUS);
			lip = Mth.clamp(lip, 0, MAX_LIP);
			if (lip <= 0)
				return List.of();
			// At least 1.2 blocks wide, otherwise 30% of the radius; radius 8 gives 2.4.
			double width = Math.max(1.2, radius * 0.3);
			int r = (int) Math.ceil(radius * 1.06 + 0.35 + width);
			List<double[]> ring = new ArrayList<>();
			for (int x = -r; x <= r; x++) {
				for (int z = -r; z <= r; z++) {
					double edge = radius * rim(seed, x, z, 0.05) + 0.35;
					double d = Math.hypot(x, z);
					// Keeps only the ring between the wobbly rim and the rim plus the band width,
					// which is the same rim that `plan` used.
					if (d <= edge || d > edge + width)
						continue;
					double u = (d - edge) / width;
					// Pile chance falls off across the band: inner columns mostly pile, the far edge rarely.
					double p = 0.7 * (1.0 - u);
					// One uniform draw per column decides its height: h is the largest k with c <
					// p / k, so at the inner edge (p = 0.7) with lip 3, c = 0.3 passes k = 1 (0.7)
					// and k = 2 (0.35) but not k = 3 (0.233), giving h = 2.
					double c = chance(seed, x, z);
					int h = 0;
					for (int k = 1; k <= lip; k++)
						if (c < p / k)
							h = k;
					if (h > 0)
						ring.add(new double[]{x, z, h, d});
				}
			}
			// Sorts by distance from the centre, so inner-band columns come first; the distance is
			// then dropped from the output rows.
			ring.sort(java.util.Comparator.comparingDouble(v -> v[3]));
			List<int[]> out = new ArrayList<>(ring.size());
			for (double[] c : ring)
				out.add(new int[]{(int) c[0], (int) c[1], (int) c[2]});
			return out;
		}
	}

	/** A pit dug downward from each column's surface, nearest the centre first. */
	record Pit(Vec3 at, double radius, int depth) implements DestructionShape {
		public Pit {
			radius = Mth.clamp(radius, 0.5, MAX_RADIUS);
			depth = Mth.clamp(depth, 1, MAX_DEPTH);
		}

		@Override
		public Vec3 origin() {
			return at;
		}

		@Override
		public List<BlockPos> plan(ServerLevel level, long seed) {
			BlockPos base = BlockPos.containing(at);
			// Depth is measured down from the block just below the impact point, not from each
			// column's surface.
			int top = (int) Math.floor(at.y) - 1;
			int r = (int) Math.ceil(radius * 1.06 + 0.35);
			List<double[]> found = new ArrayList<>();
			for (int x = -r; x <= r; x++) {
				for (int z = -r; z <= r; z++) {
					double f = Math.hypot(x, z) / (radius * rim(seed, x, z, 0.05) + 0.35);
					if (f > 1.0)
						continue;
					// The floor is fixed by the impact height, so a column whose surface stands
					// higher loses more blocks, and one whose surface is below the floor loses
					// none.
					int floor = top - bowlDepth(depth, f) + 1;
					BlockPos surface = CombatTerrainDestructionService.surface(level, new BlockPos(base.getX() + x, top, base.getZ() + z), 3, 6);
					if (surface == null)
						continue;
					for (int y = surface.getY(); y >= floor; y--)
						found.add(new double[]{base.getX() + x, y, base.getZ() + z, (x * x + z * z) * 64 + (surface.getY() - y)});
				}
			}
			// Truncation at MAX_BLOCKS drops the outermost and deepest entries first.
			return sorted(found);
		}
	}

	/** A narrow incision along the ground, shallower at its sides. */
	record Cut(Vec3 from, Vec3 to, double width, int depth) implements DestructionShape {
		public Cut {
			width = Mth.clamp(width, 1.0, 6.0);
			depth = Mth.clamp(depth, 1, MAX_DEPTH);
			// An over-long line keeps its direction and is cut back to MAX_LENGTH from `from`.
			Vec3 d = to.subtract(from);
			if (d.length() > MAX_LENGTH)
				to = from.add(d.normalize().scale(MAX_LENGTH));
		}

		@Override
		public Vec3 origin() {
			return from;
		}

		@Override
		public List<BlockPos> plan(ServerLevel level, long seed) {
			Columns columns = new Columns();
			BlockPos base = BlockPos.containing(from);
			// This is `from`'s offset from the centre of its block, so `x - ax` measures each
			// column's block centre from the exact start point.
			double ax = from.x - base.getX() - 0.5;
			double az = from.z - base.getZ() - 0.5;
			double dx = to.x - from.x;
			double dz = to.z - from.z;
			double len = Math.hypot(dx, dz);
			double half = width / 2.0;
			// Bounding box of the segment widened by half the width plus one block on each side.
			int minX = (int) Math.floor(Math.min(0, dx) - half - 1), maxX = (int) Math.ceil(Math.max(0, dx) + half + 1);
			int minZ = (int) Math.floor(Math.min(0, dz) - half - 1), maxZ = (int) Math.ceil(Math.max(0, dz) + half + 1);
			for (int x = minX; x <= maxX; x++) {
				for (int z = minZ; z <= maxZ; z++) {
					double px = x - ax, pz = z - az;
					// `t` is the column's projection onto the segment, clamped to [0,1]; a
					// zero-length segment uses 0 to avoid dividing by zero.
					double t = len < 1.0E-6 ? 0 : Mth.clamp((px * dx + pz * dz) / (len * len), 0.0, 1.0);
					double dist = Math.hypot(px - dx * t, pz - dz * t);
					// The floor of half a block keeps the centre line even when the cut is narrow.
					if (dist > Math.max(0.5, half))
						continue;
					// When the width is at least 2, the outer half of each side is one block
					// shallower; width 4 and depth 3 give 3 within 1 block of the line and 2 from
					// 1 to 2 blocks.
					int d = width >= 2.0 && dist > half * 0.5 ? Math.max(1, depth - 1) : depth;
					// Progress along the line dominates the order key, and the centre comes before
					// the sides at the same progress.
					columns.put(x, z, d, t * 1000.0 + dist);
				}
			}
			// Each column's surface search starts at a height interpolated between `from.y` and
			// `to.y` at its projection.
			return columns.dig(level, base, from.y, to.y, len, dx, dz);
		}
	}

	/** A wide trench along a line with a wobbling edge, deepest along its centre line. */
	record Gouge(Vec3 from, Vec3 to, double width, int depth) implements DestructionShape {
		public Gouge {
			width = Mth.clamp(width, 1.0, MAX_RADIUS);
			depth = Mth.clamp(depth, 1, MAX_DEPTH);
			Vec3 d = to.subtract(from);
			if (d.length() > MAX_LENGTH)
				to = from.add(d.normalize().scale(MAX_LENGTH));
		}

		@Override
		public Vec3 origin() {
			return from;
		}

		@Override
		public List<BlockPos> plan(ServerLevel level, long seed) {
			Columns columns = new Columns();
			BlockPos base = BlockPos.containing(from);
			double ax = from.x - base.getX() - 0.5;
			double az = from.z - base.getZ() - 0.5;
			double dx = to.x - from.x;
			double dz = to.z - from.z;
			double len = Math.hypot(dx, dz);
			double half = width / 2.0;
			int minX = (int) Math.floor(Math.min(0, dx) - half - 1), maxX = (int) Math.ceil(Math.max(0, dx) + half + 1);
			int minZ = (int) Math.floor(Math.min(0, dz) - half - 1), maxZ = (int) Math.ceil(Math.max(0, dz) + half + 1);
			for (int x = minX; x <= maxX; x++) {
				for (int z = minZ; z <= maxZ; z++) {
					double px = x - ax, pz = z - az;
					double t = len < 1.0E-6 ? 0 : Mth.clamp((px * dx + pz * dz) / (len * len), 0.0, 1.0);
					double dist = Math.hypot(px - dx * t, pz - dz * t);
					// Two seeded sine terms vary the half-width by at most 13% along the trench,
					// with phases taken from separate 10-bit slices of the seed.
					double wobble = 1.0 + 0.08 * Math.sin(t * len * 0.9 + (seed & 1023)) + 0.05 * Math.sin(t * len * 2.3 + ((seed >> 10) & 1023));
					double f = dist / (half * wobble);
					if (f > 1.0)
						continue;
					// The cross-section follows `bowlDepth`, and the order key is only progress
					// along the line.
					columns.put(x, z, bowlDepth(depth, f), t * 1000.0);
				}
			}
			return columns.dig(level, base, from.y, to.y, len, dx, dz);
		}
	}

	/** A wandering crack with seeded branches; each crack narrows and shallows as it runs. */
	record Fissure(Vec3 origin, Vec3 direction, double length, double width, int depth, int branches) implements DestructionShape {
		public Fissure {
			length = Mth.clamp(length, 1.0, MAX_LENGTH);
			width = Mth.clamp(width, 1.0, 6.0);
			depth = Mth.clamp(depth, 1, MAX_DEPTH);
			branches = Mth.clamp(branches, 0, 6);
		}

		@Override
		public List<BlockPos> plan(ServerLevel level, long seed) {
			Columns columns = new Columns();
			double heading = Math.atan2(direction.z, direction.x);
			// `atan2` of finite components is finite, so this catches NaN components and falls
			// back to the +x direction.
			if (!Double.isFinite(heading))
				heading = 0;
			crack(columns, seed, 0, 0, heading, length, width, depth, 0);
			// A separate random stream chooses the branch placements, so they do not disturb the
			// crack's own noise.
			Random random = new Random(seed ^ 0x5DEECE66DL);
			for (int b = 0; b < branches; b++) {
				// Each branch starts 20% to 70% of the way along the main crack.
				double s = length * (0.2 + 0.5 * random.nextDouble());
				// `walk` replays the main crack's drift with the same seed and step, so the branch
				// leaves from a point on the crack and from its local heading.
				double[] at = walk(seed, heading, s);
				// Branches turn 30 to 60 degrees to a random side.
				double side = (random.nextBoolean() ? 1 : -1) * Math.toRadians(30 + 30 * random.nextDouble());
				// A branch gets its own seed, 30% to 55% of the length, 60% of the width (at least
				// 1) and one less depth (at least 1); its order starts at `s`, so it digs after
				// main-crack columns nearer the start.
				crack(columns, seed * 31 + b, at[0], at[1], at[2] + side, length * (0.3 + 0.25 * random.nextDouble()), Math.max(1.0, width * 0.6), Math.max(1, depth - 1), s);
			}
			return columns.dig(level, BlockPos.containing(origin), origin.y);
		}

		private static void crack(Columns columns, long seed, double x0, double z0, double heading, double length, double width, int depth, double order) {
			double x = x0, z = z0, h = heading;
			for (double s = 0; s <= length; s += 0.5) {
				double u = s / length;
				// Half-width tapers to a quarter at the tip and never drops below 0.5; width 4
				// ends at half 0.5.
				double half = Math.max(0.5, (width / 2.0) * (1.0 - 0.75 * u));
				// Depth tapers to 30% and is rounded up; depth 4 ends at ceil(1.2) = 2.
				int d = Math.max(1, (int) Math.ceil(depth * (1.0 - 0.7 * u)));
				int r = (int) Math.ceil(half);
				for (int ix = -r; ix <= r; ix++) {
					for (int iz = -r; iz <= r; iz++) {
						int cx = (int) Math.round(x) + ix, cz = (int) Math.round(z) + iz;
						double dist = Math.hypot(cx - x, cz - z);
						// `speckle` shrinks the reach by up to 13% per column, which roughens the
						// edges.
						if (dist <= half * speckle(seed, cx, cz))
							columns.put(cx, cz, dist <= half * 0.5 ? d : Math.max(1, d - 1), order + s);
					}
				}
				// Each half-block step drifts the heading by up to ±0.35 rad, and the clamp keeps
				// it within 0.6 rad of the start, so the crack bends but never turns back.
				h += (noise(seed, (long) (s * 2.0)) - 0.5) * 0.7;
				h = heading + Mth.clamp(h - heading, -0.6, 0.6);
				x += Math.cos(h) * 0.5;
				z += Math.sin(h) * 0.5;
			}
		}

		private static double[] walk(long seed, double heading, double s) {
			double x = 0, z = 0, h = heading;
			for (double t = 0; t < s; t += 0.5) {
				h += (noise(seed, (long) (t * 2.0)) - 0.5) * 0.7;
				h = heading + Mth.clamp(h - heading, -0.6, 0.6);
				x += Math.cos(h) * 0.5;
				z += Math.sin(h) * 0.5;
			}
			return new double[]{x, z, h};
		}
	}

	/** A tunnel along a line with a slightly irregular cross-section, starting {@code skip} blocks along it. */
	record Bore(Vec3 from, Vec3 to, double radius, double skip) implements DestructionShape {
		public Bore {
			radius = Mth.clamp(radius, 0.5, MAX_BORE_RADIUS);
			Vec3 d = to.subtract(from);
			if (d.length() > MAX_LENGTH)
				to = from.add(d.normalize().scale(MAX_LENGTH));
			skip = Math.max(0.0, skip);
		}

		@Override
		public Vec3 origin() {
			return from;
		}

		@Override
		public List<BlockPos> plan(ServerLevel level, long seed) {
			Vec3 axis = to.subtract(from);
			double len = axis.length();
			// A zero-length bore has no direction and removes nothing.
			if (len < 1.0E-6)
				return List.of();
			Vec3 dir = axis.scale(1.0 / len);
			// Near-vertical bores use +x as the side axis, because the cross product with +y would
			// collapse toward zero.
			Vec3 side = Math.abs(dir.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0).cross(dir).normalize();
			// Together with `side`, this gives a frame for measuring each block's angle around the
			// axis.
			Vec3 up = dir.cross(side);
			int r = (int) Math.ceil(radius) + 1;
			BlockPos lo = BlockPos.containing(Math.min(from.x, to.x) - r, Math.min(from.y, to.y) - r, Math.min(from.z, to.z) - r);
			BlockPos hi = BlockPos.containing(Math.max(from.x, to.x) + r, Math.max(from.y, to.y) + r, Math.max(from.z, to.z) + r);
			List<double[]> found = new ArrayList<>();
			for (BlockPos p : BlockPos.betweenClosed(lo, hi)) {
				Vec3 c = Vec3.atCenterOf(p).subtract(from);
				double t = c.dot(dir);
				// Skips the first `skip` blocks along the axis and allows half a radius past the
				// end to round off the far cap.
				if (t < skip || t > len + radius * 0.5)
					continue;
				// Past the end, the offset is measured from the end point rather than from the
				// line.
				Vec3 off = c.subtract(dir.scale(Math.min(t, len)));
				double dist = off.length();
				double angle = Math.atan2(off.dot(up), off.dot(side));
				// The radius varies by up to ±6% with the angle around the axis, which gives the
				// irregular cross-section.
				if (dist <= radius * lobes(seed, angle, 0.06))
					found.add(new double[]{p.getX(), p.getY(), p.getZ(), t * 100.0 + dist});
			}
			return sorted(found);
		}
	}

	/** A squashed sphere with an irregular surface, nearest the centre first. */
	record Blast(Vec3 centre, double radius, double squash) implements DestructionShape {
		public Blast {
			radius = Mth.clamp(radius, 0.5, MAX_RADIUS);
			squash = Mth.clamp(squash, 0.3, 1.5);
		}

		@Override
		public Vec3 origin() {
			return centre;
		}

		@Override
		public List<BlockPos> plan(ServerLevel level, long seed) {
			int r = (int) Math.ceil(radius * 1.06);
			// The vertical reach scales with `squash`; 0.5 gives half the horizontal extent.
			int ry = (int) Math.ceil(radius * 1.06 * squash);
			BlockPos c = BlockPos.containing(centre);
			List<double[]> found = new ArrayList<>();
			for (int x = -r; x <= r; x++) {
				for (int y = -ry; y <= ry; y++) {
					for (int z = -r; z <= r; z++) {
						BlockPos p = c.offset(x, y, z);
						Vec3 d = Vec3.atCenterOf(p).subtract(centre);
						// Ellipsoidal distance normalised to 1 at the surface before any wobble.
						double f = Math.sqrt(d.x * d.x + d.z * d.z + (d.y / squash) * (d.y / squash)) / radius;
						// The horizontal angle wobbles by ±5% and the elevation by ±3%; the two
						// use different seeds so their lobes do not line up.
						double wobble = lobes(seed, Math.atan2(d.z, d.x), 0.05) * lobes(seed * 7 + 3, Math.atan2(d.y, Math.hypot(d.x, d.z)) * 2.0, 0.03);
						if (f <= wobble)
							found.add(new double[]{p.getX(), p.getY(), p.getZ(), f});
					}
				}
			}
			return sorted(found);
		}
	}

	/** Several shapes combined; each part gets its own seed derived from the shared one. */
	record Composite(Vec3 origin, List<DestructionShape> parts) implements DestructionShape {
		public Composite {
			// `List.copyOf` gives an unmodifiable copy, so later changes to the caller's list do
			// not reach the shape.
			parts = List.copyOf(parts);
		}

		@Override
		public List<BlockPos> plan(ServerLevel level, long seed) {
			LinkedHashSet<BlockPos> all = new LinkedHashSet<>();
			int i = 0;
			for (DestructionShape part : parts)
				all.addAll(part.plan(level, DestructionProfile.mix(seed + i++)));
			return new ArrayList<>(all);
		}

		@Override
		public List<Raise> raise(ServerLevel level, long seed) {
			List<Raise> all = new ArrayList<>();
			int i = 0;
			for (DestructionShape part : parts)
				all.addAll(part.raise(level, DestructionProfile.mix(seed + i++)));
			return all;
		}
	}

	/** Another shape with the blocks within {@code guard} (horizontally) of {@code feet} left standing. */
	record Spared(DestructionShape shape, Vec3 feet, double guard) implements DestructionShape {
		@Override
		public Vec3 origin() {
			return shape.origin();
		}

		@Override
		public List<BlockPos> plan(ServerLevel level, long seed) {
			List<BlockPos> out = new ArrayList<>();
			// Filtering keeps the wrapped shape's order.
			for (BlockPos pos : shape.plan(level, seed))
				if (!spared(pos)) out.add(pos);
			return out;
		}

		@Override
		public List<Raise> raise(ServerLevel level, long seed) {
			List<Raise> out = new ArrayList<>();
			for (Raise raise : shape.raise(level, seed))
				if (!spared(raise.pos())) out.add(raise);
			return out;
		}

		private boolean spared(BlockPos pos) {
			// Horizontal distance from the block centre to `feet`; a block exactly at `guard` is
			// spared.
			double dx = pos.getX() + 0.5 - feet.x, dz = pos.getZ() + 0.5 - feet.z;
			return dx * dx + dz * dz <= guard * guard;
		}
	}

	/** A row of parallel cuts, the outer ones slightly shorter. */
	static DestructionShape claws(Vec3 origin, Vec3 direction, int count, double length, double spacing, int depth) {
		Vec3 flat = new Vec3(direction.x, 0.0, direction.z);
		// A vertical or zero direction falls back to +x.
		flat = flat.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : flat.normalize();
		Vec3 side = new Vec3(-flat.z, 0.0, flat.x);
		List<DestructionShape> parts = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			// Offsets are centred on the origin: count 3 and spacing 1 give -1, 0 and 1.
			double o = (i - (count - 1) / 2.0) * spacing;
			Vec3 a = origin.add(side.scale(o));
			// Count 3 and spacing 1 shorten the outer cuts by 0.15 / 3, to 95% of the length.
			Vec3 b = a.add(flat.scale(length * (1.0 - 0.15 * Math.abs(o) / Math.max(1.0, spacing * count))));
			// At width 1.2 the cut is below 2, so it keeps full depth across its width.
			parts.add(new Cut(a, b, 1.2, depth));
		}
		return new Composite(origin, parts);
	}

	/** A crater with cracks radiating from its rim. */
	static DestructionShape slam(Vec3 at, double radius, int depth, int lip, int cracks, double crackLength, long seed) {
		List<DestructionShape> parts = new ArrayList<>();
		parts.add(new Bowl(at, radius, depth, lip));
		Random random = new Random(seed);
		// The cracks are evenly spaced from a random start angle, each jittered by up to ±0.3 rad.
		double start = random.nextDouble() * Math.PI * 2.0;
		for (int i = 0; i < cracks; i++) {
			double a = start + i * Math.PI * 2.0 / cracks + (random.nextDouble() - 0.5) * 0.6;
			Vec3 dir = new Vec3(Math.cos(a), 0.0, Math.sin(a));
			// Each crack starts at 80% of the radius, inside the rim, and runs 70% to 130% of
			// `crackLength` with one branch.
			parts.add(new Fissure(at.add(dir.scale(radius * 0.8)), dir, crackLength * (0.7 + 0.6 * random.nextDouble()), 1.4, Math.max(1, depth - 1), 1));
		}
		return new Composite(at, parts);
	}

	/** Deepest in the middle, at least one block at the edge. */
	private static int bowlDepth(int depth, double f) {
		// Depth 4 at f 0.5 gives ceil(3.0) = 3, and at f 1 the floor of 1 applies.
		return Math.max(1, (int) Math.ceil(depth * (1.0 - f * f)));
	}

	/** Seeded edge wobble for a column's angle; the centre column is unscaled. */
	private static double rim(long seed, int x, int z, double amp) {
		// `atan2(0,0)` has no meaningful angle, so the centre column is fixed at 1.
		return x == 0 && z == 0 ? 1.0 : lobes(seed, Math.atan2(z, x), amp);
	}

	/** A smooth, seeded perimeter wobble ("lobes") in [1 - amp, 1 + amp]. */
	static double lobes(long seed, double angle, double amp) {
		double p1 = noise(seed, 1) * Math.PI * 2.0;
		double p2 = noise(seed, 2) * Math.PI * 2.0;
		double p3 = noise(seed, 3) * Math.PI * 2.0;
		// The weights sum to 1, so w lies in [-1,1] and the result lies in [1 - amp, 1 + amp].
		double w = 0.55 * Math.sin(angle * 2.0 + p1) + 0.30 * Math.sin(angle * 3.0 + p2) + 0.15 * Math.sin(angle * 5.0 + p3);
		return 1.0 + amp * w;
	}

	private static double chance(long seed, int x, int z) {
		// The top 53 bits of the hash scaled by 2^-53 give a uniform value in [0,1); the extra
		// constant separates it from `speckle`, which hashes the same inputs.
		return (DestructionProfile.mix(seed ^ x * 341873128712L ^ z * 132897987541L ^ 0x2545F4914F6CDD1DL) >>> 11) * 0x1.0p-53;
	}

	private static double speckle(long seed, int x, int z) {
		long bits = DestructionProfile.mix(seed ^ x * 341873128712L ^ z * 132897987541L);
		// Ranges from 0.87 up to just under 1.0.
		return 0.87 + ((bits >>> 11) * 0x1.0p-53) * 0.13;
	}

	private static double noise(long seed, long i) {
		return (DestructionProfile.mix(seed * -7046029254386353131L + i) >>> 11) * 0x1.0p-53;
	}

	private static List<BlockPos> sorted(List<double[]> found) {
		// Sorts the caller's list in place.
		found.sort(Comparator.comparingDouble(e -> e[3]));
		List<BlockPos> out = new ArrayList<>(Math.min(found.size(), MAX_BLOCKS));
		for (double[] a : found) {
			if (out.size() >= MAX_BLOCKS)
				break;
			out.add(new BlockPos((int) a[0], (int) a[1], (int) a[2]));
		}
		return out;
	}

	/**
	 * Stacks {@code height} blocks on a column's surface: the surface block on top, the block beneath it as
	 * filler. Skipped where the column has no surface, lies below its original top, was already raised, or
	 * its surface is not a plain block.
	 */
	private static void piles(ServerLevel level, BlockPos at, int dy, int height, List<Raise> out) {
		// Without a level, no pile is produced.
		if (level == null)
			return;
		BlockPos surface = CombatTerrainDestructionService.surface(level, at.above(dy), 3, 6);
		if (surface == null || TerrainRebuildService.originalTop(level, surface.getX(), surface.getZ(), surface.getY(), 8) > surface.getY()
				|| TerrainRebuildService.raised(level, surface))
			return;
		BlockState top = level.getBlockState(surface);
		BlockState under = level.getBlockState(surface.below());
		// A pile is only built from a plain surface block.
		if (!plain(level, surface, top))
			return;
		// An unsuitable block beneath the surface is replaced by the top state as filler.
		if (!plain(level, surface.below(), under))
			under = top;
		for (int k = 1; k <= height; k++)
			out.add(new Raise(surface.above(k), k == height ? top : under));
	}

	/** A full, solid, ordinary block: no fluid, block entity, two-part block, hard or immune block. */
	private static boolean plain(ServerLevel level, BlockPos pos, BlockState state) {
		return !state.isAir() && state.getFluidState().isEmpty() && !state.hasBlockEntity()
				&& !state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) && state.isCollisionShapeFullBlock(level, pos)
				&& state.getBlock().getExplosionResistance() <= 30.0F && !state.is(CombatTerrainDestructionService.IMMUNE);
	}

	/** Column accumulator: overlapping wounds take the deepest cut and keep their earliest order. */
	final class Columns {
		private final Map<Long, double[]> columns = new LinkedHashMap<>();

		void put(int x, int z, int depth, double order) {
			// x goes in the high 32 bits and z in the low 32 bits, masked so that a negative z
			// does not sign-extend into x's bits.
			long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
			double[] c = columns.get(key);
			if (c == null)
				columns.put(key, new double[]{x, z, depth, order});
			else {
				// Where wounds overlap, the deeper cut wins and the earlier order is kept.
				c[2] = Math.max(c[2], depth);
				c[3] = Math.min(c[3], order);
			}
		}

		/** Columns in order, each dug down from its surface; each entry is one block to break. */
		List<BlockPos> dig(ServerLevel level, BlockPos base, double y) {
			// A single height with zero length makes `t` 0 for every column.
			return dig(level, base, y, y, 0, 0, 0);
		}

		List<BlockPos> dig(ServerLevel level, BlockPos base, double y0, double y1, double len, double dx, double dz) {
			List<double[]> list = new ArrayList<>(columns.values());
			// The sort is stable, so columns with equal keys keep their insertion order.
			list.sort(Comparator.comparingDouble(col -> col[3]));
			List<BlockPos> out = new ArrayList<>();
			for (double[] c : list) {
				int x = (int) c[0], z = (int) c[1];
				double t = len < 1.0E-6 ? 0 : Mth.clamp((x * dx + z * dz) / (len * len), 0.0, 1.0);
				int y = (int) Math.floor(Mth.lerp(t, y0, y1));
				// Columns whose surface search returns null are skipped entirely.
				BlockPos surface = CombatTerrainDestructionService.surface(level, new BlockPos(base.getX() + x, y, base.getZ() + z), 3, 6);
				if (surface == null)
					continue;
				// Blocks are taken from the surface down, including the surface block, and the
				// whole list stops at MAX_BLOCKS.
				for (int k = 0; k < (int) c[2]; k++) {
					if (out.size() >= MAX_BLOCKS)
						return out;
					out.add(surface.below(k));
				}
			}
			return out;
		}
	}
}
