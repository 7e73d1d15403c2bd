/*
 * Lays out deterministic underground regions on a grid of 2048-block cells; every value comes only
 * from the seed, the cell or column coordinates and the surface heights passed in. rawRegion
 * hashes each cell into a salt, places three elliptical chambers around a root point and builds a
 * six-point descent from a surface mouth to a landing inside the first chamber. It empties a
 * region whose descent passes near the world origin or is too steep. region then empties a descent
 * that crosses, or comes within 64 blocks of, the descent of a neighbouring cell that outranks it.
 * column merges the chambers and the nearest descent segment of the given regions into a Column,
 * whose predicates tell which heights are forest, protected or kept free of decoration.
 */
package net.mcreator.bleachcraft.worldgen.hueco;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntBinaryOperator;

/**
 * Layout of the Hueco Mundo: every macro-region (chambers + descent route from
 * the surface) is placed on a regular grid, each grid cell seeded by its own
 * hash of the world seed.
 * <p>
 * All geometry here is a pure function of world coordinates and seed.
 */
public final class HuecoLayout {
	/** Spacing of regional systems on the grid. */
	public static final int SPACING = 2048;

	public static final int MIN_Y = -64;
	/**
	 * Every y at or below this level is protected by Column.protects.
	 */
	public static final int BASAL_TOP = -41;
	/**
	 * Least horizontal gap allowed between descents of neighbouring cells; routesConflict uses it
	 * both to widen bounding boxes and, squared, as a distance limit.
	 */
	private static final double ROUTE_SEPARATION = 64.0;

	/**
	 * Elliptical chamber with centre x, z, half-axes radiusX and radiusZ, and base floor and
	 * height at the centre.
	 */
	public record Chamber(double x, double z, double radiusX, double radiusZ,
			double floor, double height) {
	}

	public record Point(double x, double z, double floor) {
	}

	/**
	 * The salt fixes the tunnel sizes; a region with both lists empty carves nothing.
	 */
	public record Region(long salt, List<Chamber> chambers, List<Point> descent) {
		public Region {
			chambers = List.copyOf(chambers);
			descent = List.copyOf(descent);
		}

		/**
		 * Each size is a base plus unit(salt, k) times a span, so it is fixed per region and lies
		 * in [base, base + span): tunnel width 9 to 18, tunnel headroom 12 to 26, landing width 18
		 * to 26, landing headroom 26 to 38.
		 */
		public double tunnelWidth() {
			return 9 + unit(salt, 204) * 9;
		}

		public double tunnelHeadroom() {
			return 12 + unit(salt, 205) * 14;
		}

		public double landingWidth() {
			return 18 + unit(salt, 206) * 8;
		}

		public double landingHeadroom() {
			return 26 + unit(salt, 207) * 12;
		}
	}

	/**
	 * A roof at or below the floor means no chamber, and a cutRoof at or below cutFloor means no
	 * descent cut.
	 */
	public record Column(double floor, double roof, double routeFloor, double routeRoof,
			boolean route, double cutFloor, double cutRoof, boolean exposed,
			double protectedRoofTop) {
		public static final Column EMPTY = new Column(0, -1, 0, -1, false, 0, -1,
				false);

		/**
		 * Without an explicit value, an exposed column protects nothing above its roof, and any
		 * other column protects 32 blocks above it.
		 */
		public Column(double floor, double roof, double routeFloor, double routeRoof,
				boolean route, double cutFloor, double cutRoof, boolean exposed) {
			this(floor, roof, routeFloor, routeRoof, route, cutFloor, cutRoof,
					exposed, exposed ? roof : roof + 32);
		}

		/**
		 * Only chambers more than 24 blocks tall count, from 3 blocks below the floor up to just
		 * below the roof.
		 */
		public boolean forest(double y) {
			return roof > floor + 24 && y >= floor - 3 && y < roof;
		}

		/**
		 * Example with floor -30, roof 20, no route, an empty cut and protectedRoofTop 52: y -33
		 * is protected (floor shell), y 0 is not, y 40 is (roof shell).
		 */
		public boolean protects(int y) {
			return y <= BASAL_TOP
					|| route && y >= routeFloor - 3 && y <= routeRoof
					|| roof > floor + 24 && (cutRoof <= cutFloor || y <= cutFloor
							|| y >= cutRoof)
							&& (y >= floor - 4 && y <= floor
									|| y >= roof && y < protectedRoofTop);
		}

		/**
		 * Reaches one block lower than the route part of protects, which starts three blocks down.
		 */
		public boolean blocksDecoration(int y) {
			return route && y >= routeFloor - 1 && y <= routeRoof;
		}
	}

	private HuecoLayout() {
	}

	/**
	 * Drops the descent of this region when it comes too close to the descent
	 * of a neighbouring region with higher seed-derived priority.
	 */
	public static Region region(long seed, int cx, int cz,
			IntBinaryOperator surface) {
		// Neighbours are rebuilt with the same surface, so only descents that are actually built
		// take part in the conflict test.
		Region candidate = rawRegion(seed, cx, cz, surface);
		// The origin cell keeps its descent unconditionally.
		if (candidate.descent.isEmpty() || cx == 0 && cz == 0) {
			return candidate;
		}
		for (int dx = -1; dx <= 1; ++dx) {
			for (int dz = -1; dz <= 1; ++dz) {
				if (dx == 0 && dz == 0) continue;
				int nx = cx + dx, nz = cz + dz;
				// Only neighbours that outrank this cell are tested, so of two conflicting
				// descents only the lower-ranked one is removed.
				if (higherPriority(seed, nx, nz, cx, cz)) {
					Region neighbor = rawRegion(seed, nx, nz, surface);
					if (routesConflict(candidate.descent, neighbor.descent)) {
						// The chambers go along with the descent; only the salt is kept.
						return new Region(candidate.salt, List.of(), List.of());
					}
				}
			}
		}
		return candidate;
	}

	private static boolean higherPriority(long seed, int ax, int az, int bx,
			int bz) {
		// The origin cell outranks every other cell.
		if (ax == 0 && az == 0) return true;
		// Ranking uses the cell hash with an extra constant, so it differs from the salt. The
		// lower unsigned hash wins, with ties going to the smaller x, then z, so of two distinct
		// cells exactly one outranks the other.
		long a = mix(seed ^ ax * 73428767L ^ az * 912931L
				^ 0x4D454E4F53524F55L);
		long b = mix(seed ^ bx * 73428767L ^ bz * 912931L
				^ 0x4D454E4F53524F55L);
		int comparison = Long.compareUnsigned(a, b);
		return comparison < 0 || comparison == 0
				&& (ax < bx || ax == bx && az < bz);
	}

	private static boolean routesConflict(List<Point> first, List<Point> second) {
		double threshold = ROUTE_SEPARATION * ROUTE_SEPARATION;
		for (int i = 1; i < first.size(); ++i) {
			for (int j = 1; j < second.size(); ++j) {
				Point a = first.get(i - 1), b = first.get(i);
				Point c = second.get(j - 1), d = second.get(j);
				// Boxes more than 64 apart on one axis cannot bring the segments within 64 of each
				// other, so the pair is skipped.
				if (Math.max(a.x, b.x) + ROUTE_SEPARATION < Math.min(c.x, d.x)
						|| Math.max(c.x, d.x) + ROUTE_SEPARATION < Math.min(a.x, b.x)
						|| Math.max(a.z, b.z) + ROUTE_SEPARATION < Math.min(c.z, d.z)
						|| Math.max(c.z, d.z) + ROUTE_SEPARATION < Math.min(a.z, b.z)) {
					continue;
				}
				double ax = b.x - a.x, az = b.z - a.z;
				double bx = d.x - c.x, bz = d.z - c.z;
				double determinant = ax * bz - az * bx;
				// A near-zero determinant means parallel segments; they cannot cross, so only the
				// endpoint distances below apply.
				if (Math.abs(determinant) > 1e-9) {
					double cx = c.x - a.x, cz = c.z - a.z;
					double t = (cx * bz - cz * bx) / determinant;
					double u = (cx * az - cz * ax) / determinant;
					// t and u are the positions along each segment where the lines meet; both in
					// [0, 1] means the segments cross.
					if (t >= 0 && t <= 1 && u >= 0 && u <= 1) return true;
				}
				// For segments that do not cross, the closest approach always lies at an endpoint
				// of one of them.
				if (distanceSquared(a, c, d) <= threshold
						|| distanceSquared(b, c, d) <= threshold
						|| distanceSquared(c, a, b) <= threshold
						|| distanceSquared(d, a, b) <= threshold) {
					return true;
				}
			}
		}
		return false;
	}

	private static double distanceSquared(Point p, Point a, Point b) {
		double dx = b.x - a.x, dz = b.z - a.z;
		double length2 = dx * dx + dz * dz;
		// Projects p onto the segment and clamps it to the ends. A zero-length segment uses a.
		// Example: p (5,5), a (0,0), b (10,0) gives t 0.5 and a result of 25.
		double t = length2 == 0 ? 0 : Math.clamp(
				((p.x - a.x) * dx + (p.z - a.z) * dz) / length2, 0.0, 1.0);
		double x = p.x - a.x - dx * t;
		double z = p.z - a.z - dz * t;
		return x * x + z * z;
	}

	private static Region rawRegion(long seed, int cx, int cz,
			IntBinaryOperator surface) {
		long salt = mix(seed ^ cx * 73428767L ^ cz * 912931L);
		boolean origin = cx == 0 && cz == 0;

		// System root — inside the grid cell, not at its boundary.
		double x = origin ? 1460
				: cx * (double) SPACING + 800 + unit(salt, 1) * 440;
		double z = origin ? 0
				: cz * (double) SPACING + 660 + unit(salt, 2) * 650;

		// Root tunnel direction.
		double angle = origin ? 0 : unit(salt, 3) * Math.PI * 2;

		// Floor -32 to -17, height 60 to 75.
		double floor = -32 + unit(salt, 4) * 15;
		double height = 60 + unit(salt, 5) * 15;
		Chamber entryChamber = new Chamber(x, z,
				200 + unit(salt, 6) * 65, 180 + unit(salt, 7) * 65, floor, height);
		double dx = Math.cos(angle), dz = Math.sin(angle);
		// The other two chambers are placed in the frame turned by the angle: along (dx, dz) and
		// sideways along (-dz, dx).
		Chamber[] chambers = {
				entryChamber,
				new Chamber(x + dx * 290 - dz * 80, z + dz * 290 + dx * 80,
						165 + unit(salt, 8) * 65, 170 + unit(salt, 9) * 60,
						floor + 4, height - 5),
				new Chamber(x + dx * 110 - dz * 155, z + dz * 110 + dx * 155,
						130 + unit(salt, 10) * 70, 135 + unit(salt, 11) * 55,
						floor + 2, height - 7),
		};

		// Entrance tunnel from the surface to the root chamber:
		// a seed-dependent bend so every hole is different on the map.
		double mouthX = x - dx * 700, mouthZ = z - dz * 700;
		ArrayList<Point> route = new ArrayList<>();
		int entry = surface.applyAsInt((int) Math.round(mouthX),
				(int) Math.round(mouthZ));
		int approach = surface.applyAsInt(
				(int) Math.round(mouthX - dx * 36),
				(int) Math.round(mouthZ - dz * 36));
		// At the origin, the mouth height is held within 12 blocks of the approach height.
		if (origin) entry = Math.clamp(entry, approach - 12, approach + 12);
		// The route starts 36 blocks outside the mouth, one block under the sampled surface.
		route.add(new Point(mouthX - dx * 36, mouthZ - dz * 36, approach - 1));
		route.add(new Point(mouthX, mouthZ, entry - 1));
		// Seed-dependent side and amplitude of the bends; the route descends
		// linearly to a landing inside the root chamber.
		double sign = unit(salt, 200) < 0.5 ? -1 : 1;
		// The radius of the entry ellipse along the tunnel direction. The landing sits 0.58 of it
		// back toward the mouth: with dx 1 and radiusX 200, it is 116 west of the root and about
		// 584 along the route from the mouth.
		double directionalRadius = 1 / Math.sqrt(
				dx * dx / (entryChamber.radiusX * entryChamber.radiusX)
						+ dz * dz / (entryChamber.radiusZ * entryChamber.radiusZ));
		double landingX = Math.rint(x - dx * directionalRadius * 0.58);
		double landingZ = Math.rint(z - dz * directionalRadius * 0.58);
		double landingAlong = (landingX - mouthX) * dx + (landingZ - mouthZ) * dz;
		double landingFloor = chamberFloor(entryChamber, landingX, landingZ);
		double[] along = {115, 260, 420};
		double[] bend = {
				sign * (25 + unit(salt, 201) * 30),
				-sign * (35 + unit(salt, 202) * 40),
				sign * (30 + unit(salt, 203) * 45),
		};
		// Each bend point has its floor interpolated linearly. Example: with entry 70,
		// landingFloor -30 and landingAlong 584, the point at 115 gets 69 - 99 * 115 / 584, about
		// 49.5.
		for (int i = 0; i < along.length; ++i) {
			route.add(new Point(mouthX + dx * along[i] - dz * bend[i],
					mouthZ + dz * along[i] + dx * bend[i],
					entry - 1
							+ (landingFloor - entry + 1)
									* (along[i] / landingAlong)));
		}
		route.add(new Point(landingX, landingZ, landingFloor));
		// Outside the origin cell, drop regions whose route passes near the
		// origin or is too steep.
		if (!origin) {
			Point civic = new Point(0, 0, 0);
			for (int i = 1; i < route.size(); ++i) {
				Point a = route.get(i - 1), b = route.get(i);
				// The region is emptied if any segment passes within 620 blocks of the world
				// origin, or drops more than half a block per block of horizontal travel.
				if (distanceSquared(civic, a, b) < 620 * 620
						|| Math.abs(b.floor - a.floor)
						> 0.5 * Math.hypot(b.x - a.x, b.z - a.z)) {
					return new Region(salt, List.of(), List.of());
				}
			}
		}
		return new Region(salt, List.of(chambers), route);
	}

	/** Carve data of chambers + descent routes for one column. */
	public static Column column(int x, int z, double surface,
			List<Region> nearby) {
		// One surface height serves both for the roof limit and for exposure.
		return column(x, z, surface, surface, nearby);
	}

	public static Column column(int x, int z, double roofSurface, double surface,
			List<Region> nearby) {
		double floor = 0, roof = -1, routeFloor = 0, routeRoof = -1;
		double nearest = Double.POSITIVE_INFINITY, cutFloor = 0, cutRoof = -1;
		boolean core = false;
		for (Region region : nearby) {
			for (Chamber c : region.chambers()) {
				double nx = (x - c.x) / c.radiusX;
				double nz = (z - c.z) / c.radiusZ;
				// The edge wobbles by up to 0.22 around 1, so chamber outlines are irregular
				// rather than true ellipses.
				double radial = nx * nx + nz * nz;
				double edge = 1 + 0.13 * Math.sin(nx * 7 + nz * 3)
						+ 0.09 * Math.sin(nz * 11 - nx * 4);
				if (radial >= edge) continue;

				// cap is 1 at the centre and falls to 0 at the edge; the 0.36 power keeps the roof
				// high until close to the edge.
				double cap = Math.pow(Math.max(0, 1 - radial / edge), 0.36);
				double localFloor = chamberFloor(c, x, z, cap);
				// The roof always stays at least 32 blocks below roofSurface.
				double localRoof = Math.min(
						roofSurface - 32,
						c.floor + c.height * cap + 4 * Math.sin(x / 31.0)
								* Math.sin(z / 43.0) + 2 * Math.sin((x - z) / 17.0));
				if (localRoof <= localFloor) continue;
				// The first chamber to reach the column sets the span, and later ones only widen
				// it.
				if (roof <= floor) {
					floor = localFloor;
					roof = localRoof;
				} else {
					floor = Math.min(floor, localFloor);
					roof = Math.max(roof, localRoof);
				}
			}
			for (int i = 1; i < region.descent().size(); ++i) {
				Point a = region.descent().get(i - 1);
				Point b = region.descent().get(i);
				double dx = b.x - a.x, dz = b.z - a.z;
				double length2 = dx * dx + dz * dz;
				double t = Math.clamp(
						((x - a.x) * dx + (z - a.z) * dz) / length2, 0, 1);
				double px = a.x + dx * t, pz = a.z + dz * t;
				double dist = Math.hypot(x - px, z - pz);
				double width = (i == region.descent().size() - 1
						? region.landingWidth() : region.tunnelWidth())
						* (1 + 0.25 * Math.sin((px + pz) / 31)
								+ 0.14 * Math.sin((x - z) / 13.0));
				// Among all regions and segments, only the closest segment within its width sets
				// the route and cut values.
				if (dist <= width && dist < nearest) {
					nearest = dist;
					routeFloor = Math.floor(a.floor + (b.floor - a.floor) * t);
					core = dist <= 3.25;
					double headroom = i == region.descent().size() - 1
							? region.landingHeadroom() : region.tunnelHeadroom();
					routeRoof = routeFloor + 5;
					double shoulder = Math.max(0, dist - 3.25);
					// The cut floor rises 0.23 per block beyond the 3.25-block core, plus a wobble
					// of up to 2 blocks.
					double localCutFloor = routeFloor + shoulder * 0.23
							+ Math.min(shoulder, 2) * Math.sin(x / 9.0 + z / 13.0);
					// The headroom follows an elliptical profile across the width, never below the
					// square root of 0.08 of its full value.
					double localCutRoof = routeFloor + headroom
							* (0.85 + 0.25 * Math.sin(px / 37 + pz / 29))
							* Math.sqrt(Math.max(0.08,
									1 - Math.pow(dist / width, 2)));
					// The first segment, and the first part of the second, open the cut to 8 above
					// the surface, so the mouth is open to the sky.
					if (i == 1 || i == 2 && t < 0.55
							&& dist < width * (1 - t)) {
						localCutRoof = Math.max(localCutRoof, surface + 8);
					}
					if (core) {
						localCutFloor = Math.min(localCutFloor, routeFloor);
						localCutRoof = Math.max(localCutRoof, routeRoof);
					}
					// The cut floor is held at -39 or higher.
					cutFloor = Math.max(-39, localCutFloor);
					cutRoof = localCutRoof;
				}
			}
		}
		// Exposed needs a chamber, a surface within 32 blocks of its roof, and roofSurface above
		// surface.
		boolean exposed = roof > floor && surface < roof + 32
				&& roofSurface - surface > 0.001;
		double protectedRoofTop = exposed
				? Math.clamp(surface, roof, roof + 32) : roof + 32;
		// The route flag passed is core, so the route band is protected only within 3.25 blocks of
		// the nearest segment.
		return new Column(floor, roof, routeFloor, routeRoof, core, cutFloor,
				cutRoof, exposed, protectedRoofTop);
	}

	private static double chamberFloor(Chamber chamber, double x, double z) {
		double nx = (x - chamber.x) / chamber.radiusX;
		double nz = (z - chamber.z) / chamber.radiusZ;
		double edge = 1 + 0.13 * Math.sin(nx * 7 + nz * 3)
				+ 0.09 * Math.sin(nz * 11 - nx * 4);
		double cap = Math.pow(Math.max(0, 1 - (nx * nx + nz * nz) / edge),
				0.36);
		return chamberFloor(chamber, x, z, cap);
	}

	private static double chamberFloor(Chamber chamber, double x, double z,
			double cap) {
		// The floor rises up to 7 blocks toward the edge as cap falls, with a wobble of up to 2.4
		// blocks, and never goes below -36.
		return Math.max(-36, chamber.floor + (1 - cap) * 7
				+ 2.4 * Math.sin(x / 47.0) * Math.sin(z / 61.0));
	}

	public static long mix(long n) {
		// Xor-shift and multiply rounds spread every input bit over the result; the same input
		// always gives the same output.
		n = (n ^ n >>> 30) * 0xBF58476D1CE4E5B9L;
		n = (n ^ n >>> 27) * 0x94D049BB133111EBL;
		return n ^ n >>> 31;
	}

	public static double unit(long n, int salt) {
		// The top 53 bits times 2^-53 give a double in [0, 1); the salt is spread by a constant
		// before mixing, so each salt gives its own value.
		return (mix(n + salt * 0x9E3779B97F4A7C15L) >>> 11)
				* 0x1.0p-53;
	}
}
