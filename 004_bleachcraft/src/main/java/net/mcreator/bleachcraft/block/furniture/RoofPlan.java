package net.mcreator.bleachcraft.block.furniture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

/**
 * Roof designer: turns a drawn footprint into final roof blocks.
 */
public final class RoofPlan {

	/** Ends a roof plane can carry. */
	public static final List<String> END_TYPES = List.of("hip", "gable", "irimoya", "pent");

	/** Every roof tile family. */
	public static final List<String> FAMILIES = List.of("blackstone", "slate", "ibushi", "tuff", "mud",
			"brick", "bamboo", "gold", "copper", "copper_exposed", "copper_weathered", "copper_oxidized");

	/** Largest footprint either axis may span. */
	public static final int MAX_SPAN = 96;

	private RoofPlan() {}

	/**
	 * A traced footprint and how to roof it.
	 *
	 * <p>{@code outline} and {@code holes} are rings of axis-aligned corners in
	 * block units. No two consecutive corners may coincide and every edge must
	 * run straight, either north-south or east-west.
	 */
	public record Options(
			List<int[]> outline,
			/** Top course of the wall: the roof starts one above this. */
			int eaveY,
			/** Rise per block of run: 0.5 or 1. */
			double pitch,
			/** Blocks the roof reaches past the wall: 0, 1 or 2. */
			int overhang,
			/** Per-edge override keyed by the index of the edge's starting corner. */
			Map<Integer, String> ends,
			/** Per-edge blocks reserved for the second plane on an irimoya (1 to 4). */
			Map<Integer, Integer> splits,
			/** Depth of the lower ring around a raised inner tier: 0 to 3. */
			int skirt,
			/** Extra half blocks the inner tier is raised by: 0 to 2. */
			int step,
			/** Half blocks the eave sits below the top of the eave course: 0 to 2. */
			int drop,
			/** Courtyards: rings cut out of the outer one. */
			List<List<int[]>> holes,
			/** Tile family the designer builds with. */
			String family,
			/** Whether verge ridge caps may be placed. */
			boolean verges) {

		/** Clamps every field into something the geometry can handle, or rejects the outline. */
		public Options validated() {
			// The copies give the result its own arrays, apart from the caller's.
			List<int[]> pts = copy(outline);
			if (pts.size() < 4) throw new IllegalArgumentException("An outline needs at least 4 corners");
			for (int i = 0; i < pts.size(); i++) {
				int[] a = pts.get(i), b = pts.get((i + 1) % pts.size());
				// This rejects repeated and diagonal corners. Collinear corners still pass.
				if ((a[0] == b[0] && a[1] == b[1]) || (a[0] != b[0] && a[1] != b[1]))
					throw new IllegalArgumentException("Edge " + i + " is not a straight north-south or east-west run");
			}
			// Snaps to the nearer of 1 and 0.5. A tie at 0.75 and NaN both give 0.5.
			double p = Math.abs(1 - pitch) < Math.abs(0.5 - pitch) ? 1 : 0.5;
			int over = overhang <= 0 ? 0 : overhang >= 2 ? 2 : 1;
			var e = new HashMap<Integer, String>();
			// Unknown end names are dropped, leaving the edge at its default.
			ends.forEach((k, v) -> { if (END_TYPES.contains(v)) e.put(k, v); });
			var s = new HashMap<Integer, Integer>();
			splits.forEach((k, v) -> s.put(k, Math.min(4, Math.max(1, v))));
			var hs = new ArrayList<List<int[]>>();
			for (List<int[]> h : holes) {
				List<int[]> hp = copy(h);
				if (hp.size() < 4) throw new IllegalArgumentException("A hole needs at least 4 corners");
				for (int i = 0; i < hp.size(); i++) {
					int[] a = hp.get(i), b = hp.get((i + 1) % hp.size());
					if ((a[0] == b[0] && a[1] == b[1]) || (a[0] != b[0] && a[1] != b[1]))
						throw new IllegalArgumentException("A hole edge is not a straight north-south or east-west run");
				}
				hs.add(hp);
			}
			int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
			int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
			for (int[] q : pts) {
				minX = Math.min(minX, q[0]); maxX = Math.max(maxX, q[0]);
				minZ = Math.min(minZ, q[1]); maxZ = Math.max(maxZ, q[1]);
			}
			// Only the outline's span is checked; holes are not.
			if (maxX - minX > MAX_SPAN || maxZ - minZ > MAX_SPAN)
				throw new IllegalArgumentException("An outline spans at most " + MAX_SPAN + " blocks");
			return new Options(pts, eaveY, p, over, e, s,
					Math.min(3, Math.max(0, skirt)), Math.min(2, Math.max(0, step)),
					Math.min(2, Math.max(0, drop)), hs, family, verges);
		}

		private static List<int[]> copy(List<int[]> pts) {
			var out = new ArrayList<int[]>();
			for (int[] q : pts) out.add(new int[]{q[0], q[1]});
			return out;
		}
	}

	/** Even-odd crossing test against a closed ring of corners in block units. */
	public static boolean inside(List<int[]> pts, double x, double z) {
		boolean c = false;
		for (int i = 0; i < pts.size(); i++) {
			int[] a = pts.get(i), b = pts.get((i + 1) % pts.size());
			// The half-open test counts a vertex shared by two edges once and never divides by
			// zero, since horizontal edges fail it. Callers pass cell centres at .5, which never
			// lie on an integer edge.
			if ((a[1] > z) != (b[1] > z) && x < a[0] + (z - a[1]) * (b[0] - a[0]) / (b[1] - a[1]))
				c = !c;
		}
		return c;
	}

	/** Edge {@code i} runs from corner {@code i} to corner {@code i + 1}. */
	record Edge(int i, int ax, int az, int bx, int bz, int nx, int nz, String end, int split) {
		Edge with(String e, int s) { return new Edge(i, ax, az, bx, bz, nx, nz, e, s); }
	}

	/** Edges of a ring with their normals: hips by default, winding-independent. */
	static List<Edge> edges(List<int[]> pts, boolean hole) {
		// Shoelace sign says which side is inside; holes point the other way.
		long area = 0;
		for (int i = 0; i < pts.size(); i++) {
			int[] a = pts.get(i), b = pts.get((i + 1) % pts.size());
			area += (long) a[0] * b[1] - (long) b[0] * a[1];
		}
		// Flipping the sign for a hole makes its normals point into the hole. Every normal then
		// points away from the roofed cells the ring bounds. For example, an outer edge running
		// east along the north side gets (0, -1).
		if (hole) area = -area;
		var out = new ArrayList<Edge>();
		for (int i = 0; i < pts.size(); i++) {
			int[] a = pts.get(i), b = pts.get((i + 1) % pts.size());
			int dx = b[0] - a[0], dz = b[1] - a[1];
			int l = Math.abs(dx) + Math.abs(dz);
			// Edges are axis-aligned, so l equals the one non-zero delta and this yields a unit
			// step. For example, dx = -5 and dz = 0 give l = 5, tx = -1 and tz = 0.
			int tx = Math.floorDiv(dx, l), tz = Math.floorDiv(dz, l);
			int nx = area > 0 ? tz : -tz;  // normal: rotate the travel direction
			int nz = area > 0 ? -tx : tx;
			out.add(new Edge(i, a[0], a[1], b[0], b[1], nx, nz, "hip", 0));
		}
		return out;
	}

	/** A rectangle of a cell grid: columns {@code [i0,i1)}, rows {@code [k0,k1)}. */
	record Rect(int i0, int k0, int i1, int k1) {}

	static List<Rect> rectangles(boolean[][] cells) {
		int d = cells.length, w = d == 0 ? 0 : cells[0].length;
		var out = new LinkedHashSet<Rect>();
		for (int k0 = 0; k0 < d; k0++) {
			var run = new boolean[w]; Arrays.fill(run, true);
			for (int k1 = k0; k1 < d; k1++) {
				boolean any = false;
				for (int i = 0; i < w; i++) { run[i] &= cells[k1][i]; any |= run[i]; }
				// Once the intersected run is empty, no taller rectangle can start at row k0.
				if (!any) break;
				// Split the intersected run at its gaps.
				for (int i = 0; i < w; ) {
					if (!run[i]) { i++; continue; }
					int i0 = i;
					while (i < w && run[i]) i++;
					// A rect must be as tall as it can be: skip it if the row
					// just above or below covers all of its columns.
					boolean up = k0 > 0 && all(cells[k0 - 1], i0, i);
					boolean down = k1 + 1 < d && all(cells[k1 + 1], i0, i);
					// Overlapping rectangles are kept; the set only drops duplicates found from
					// different start rows.
					if (!up && !down) out.add(new Rect(i0, k0, i, k1 + 1));
				}
			}
		}
		return new ArrayList<>(out);
	}

	private static boolean all(boolean[] row, int from, int to) {
		for (int i = from; i < to; i++) if (!row[i]) return false;
		return true;
	}

	/**
	 * x sits in the high 32 bits and z in the low 32, masked so a negative z does not fill the
	 * high bits. kz's cast restores the sign: key(-1, -2) reads back as -1 and -2.
	 */
	private static long key(int x, int z) { return ((long) x << 32) | (z & 0xffffffffL); }
	private static int kx(long k) { return (int) (k >> 32); }
	private static int kz(long k) { return (int) k; }

	/**
	 * The boundary of a set of unit cells as ordered corner rings, largest first.
	 *
	 * <p>Collinear corners are dropped so that every edge of a ring is a full
	 * run, which is what {@link #edges} assumes. Where several segments leave
	 * one corner, the one turning right is taken.
	 */
	static List<List<int[]>> loops(Set<Long> cells) {
		// A directed segment for every cell edge that is not shared with a
		// neighbouring cell.
		var nxt = new LinkedHashMap<Long, List<Long>>();
		var sorted = new TreeSet<Long>(Comparator.<Long>comparingInt(RoofPlan::kz)
				.thenComparingInt(RoofPlan::kx));
		sorted.addAll(cells);
		for (long c : sorted) {
			int x = kx(c), z = kz(c);
			// Each cell contributes its uncovered sides as directed segments: top eastward, right
			// southward, bottom westward, left northward. Shared sides cancel because they are
			// never added.
			if (!cells.contains(key(x, z - 1))) nxt.computeIfAbsent(key(x, z), q -> new ArrayList<>()).add(key(x + 1, z));
			if (!cells.contains(key(x + 1, z))) nxt.computeIfAbsent(key(x + 1, z), q -> new ArrayList<>()).add(key(x + 1, z + 1));
			if (!cells.contains(key(x, z + 1))) nxt.computeIfAbsent(key(x + 1, z + 1), q -> new ArrayList<>()).add(key(x, z + 1));
			if (!cells.contains(key(x - 1, z))) nxt.computeIfAbsent(key(x, z + 1), q -> new ArrayList<>()).add(key(x, z));
		}
		var out = new ArrayList<List<int[]>>();
		while (!nxt.isEmpty()) {
			long start = nxt.keySet().stream()
					.min(Comparator.<Long>comparingInt(RoofPlan::kx).thenComparingInt(RoofPlan::kz)).orElseThrow();
			long cur = start;
			Long prev = null;
			var pts = new ArrayList<Long>();
			pts.add(start);
			for (;;) {
				var opts = nxt.get(cur);
				long n;
				if (opts.size() > 1 && prev != null) {
					int dx = kx(cur) - kx(prev), dz = kz(cur) - kz(prev);
					// This is a right turn from the heading (dx, dz). At a corner where two cells
					// touch only diagonally, turning right closes each cell's ring on its own side
					// instead of crossing over.
					long right = key(kx(cur) - dz, kz(cur) + dx);
					n = opts.contains(right) ? right : opts.get(0);
				} else n = opts.get(0);
				opts.remove(n);
				if (opts.isEmpty()) nxt.remove(cur);
				prev = cur; cur = n;
				if (cur == start) break;
				pts.add(cur);
			}
			var loop = new ArrayList<int[]>();
			int m = pts.size();
			for (int i = 0; i < m; i++) {
				long p = pts.get((i - 1 + m) % m), q = pts.get(i), r = pts.get((i + 1) % m);
				boolean straight = (kx(p) == kx(q) && kx(q) == kx(r)) || (kz(p) == kz(q) && kz(q) == kz(r));
				if (!straight) loop.add(new int[]{kx(q), kz(q)});
			}
			out.add(loop);
		}
		// Largest ring first: field() treats index 0 as the outer boundary of the inner tier.
		out.sort(Comparator.comparingLong((List<int[]> l) -> -Math.abs(area2(l))));
		return out;
	}

	private static long area2(List<int[]> l) {
		long a = 0;
		for (int i = 0; i < l.size(); i++) {
			int[] p = l.get(i), q = l.get((i + 1) % l.size());
			a += (long) p[0] * q[1] - (long) q[0] * p[1];
		}
		return a;
	}

	/**
	 * Cells that survive {@code n} steps of eight-neighbour shrinking. Cells
	 * on the grid border never survive.
	 */
	static boolean[][] erode(boolean[][] cells, int n) {
		// The grid must have at least one row. The border stays false because the loop never
		// writes it.
		int d = cells.length, w = cells[0].length;
		var out = copy(cells);
		for (int r = 0; r < n; r++) {
			var g = new boolean[d][w];
			for (int k = 1; k < d - 1; k++) for (int i = 1; i < w - 1; i++) {
				boolean v = true;
				for (int dk = -1; dk <= 1 && v; dk++) for (int di = -1; di <= 1 && v; di++)
					v = out[k + dk][i + di];
				g[k][i] = v;
			}
			out = g;
		}
		return out;
	}

	private static boolean[][] copy(boolean[][] a) {
		var out = new boolean[a.length][];
		for (int k = 0; k < a.length; k++) out[k] = a[k].clone();
		return out;
	}

	/** A rectangle of roof with the end and split of each side: west, east, north, south. */
	record Frame(int x0, int z0, int x1, int z1, String[] ends, int[] splits) {}

	private record Tier(List<Frame> rects, double eave, int grow) {}

	/**
	 * Per-cell roof surface in block units, in world coordinates.
	 */
	public static final class Field {
		public final int x0, z0, w, d;
		/** Inside the traced footprint. */
		public final boolean[][] walls;
		/** Walls plus the overhang apron. */
		public final boolean[][] plan;
		/** Roof surface per cell in block units; negative infinity where there is no roof. */
		public final double[][] h;
		/** Surface at the four corners, NW NE SE SW, in half-block units; NaN where there is no roof. */
		public final double[][][] c;
		Field(int x0, int z0, int w, int d, boolean[][] walls, boolean[][] plan, double[][] h, double[][][] c) {
			this.x0 = x0; this.z0 = z0; this.w = w; this.d = d; this.walls = walls; this.plan = plan; this.h = h; this.c = c;
		}
	}

	// Corner slots: NW NE SE SW as (di, dk) offsets from the cell's low corner.
	private static final int[][] CORNERS = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};

	/** Assembles the roof for the given eave level in sixteenths of a block. */
	public static Field field(Options o, double eavePx) {
		List<int[]> pts = o.outline();
		double pitch = o.pitch();
		int over = o.overhang(), skirt = o.skirt(), step = o.step();

		var loops = new ArrayList<List<int[]>>();
		loops.add(pts);
		loops.addAll(o.holes());
		int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
		int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
		for (int[] q : pts) {
			minX = Math.min(minX, q[0]); maxX = Math.max(maxX, q[0]);
			minZ = Math.min(minZ, q[1]); maxZ = Math.max(maxZ, q[1]);
		}
		// The grid spans the outline's box plus the overhang on every side. For example, x from 0
		// to 10 with overhang 2 gives x0 = -2 and w = 14.
		int x0 = minX - over, z0 = minZ - over;
		int w = (maxX + over) - x0, d = (maxZ + over) - z0;

		boolean[][] walls = new boolean[d][w];
		for (int k = 0; k < d; k++) for (int i = 0; i < w; i++) {
			int n = 0;
			for (List<int[]> l : loops) if (inside(l, x0 + i + 0.5, z0 + k + 0.5)) n++;
			// A hole cell lies inside two rings, so an even count leaves it unroofed.
			walls[k][i] = n % 2 == 1; // holes subtract
		}

		// The overhang apron: the wall footprint dilated once per block of overhang.
		boolean[][] plan = copy(walls);
		// Dilation uses all eight neighbours, so corners get a diagonal apron; the margin from the
		// overhang keeps it on the grid.
		for (int r = 0; r < over; r++) {
			var g = new boolean[d][w];
			for (int k = 0; k < d; k++) for (int i = 0; i < w; i++) {
				boolean v = false;
				for (int dk = -1; dk <= 1 && !v; dk++) for (int di = -1; di <= 1 && !v; di++) {
					int kk = k + dk, ii = i + di;
					v = kk >= 0 && kk < d && ii >= 0 && ii < w && plan[kk][ii];
				}
				g[k][i] = v;
			}
			plan = g;
		}

		var outer = new ArrayList<Edge>();
		for (Edge e : edges(pts, false))
			outer.add(e.with(o.ends().getOrDefault(e.i(), "hip"), o.splits().getOrDefault(e.i(), 2)));
		var holeEdges = new ArrayList<Edge>();
		for (List<int[]> h : o.holes())
			for (Edge e : edges(h, true)) holeEdges.add(e.with("pent", 0));

		// With a skirt the roof splits in two: a ring along the walls and a
		// raised inner tier.
		List<Tier> tiers;
		boolean[][] inner = skirt > 0 ? erode(walls, skirt) : null;
		boolean anyInner = false;
		if (inner != null) for (boolean[] row : inner) for (boolean b : row) anyInner |= b;
		// A skirt that erodes every cell falls back to a single tier.
		if (inner == null || !anyInner) {
			inner = null;
			var all = new ArrayList<Edge>(outer);
			all.addAll(holeEdges);
			tiers = List.of(new Tier(frames(walls, all, x0, z0), eavePx, over));
		} else {
			var cellsIn = new LinkedHashSet<Long>();
			for (int k = 0; k < d; k++) for (int i = 0; i < w; i++)
				if (inner[k][i]) cellsIn.add(key(x0 + i, z0 + k));
			var lin = loops(cellsIn);
			var rim = new ArrayList<Edge>();
			// A ring wound against the largest bounds a hole of the inner tier; one wound with it
			// bounds a part of the tier.
			boolean outerWinding = area2(lin.get(0)) > 0;
			for (List<int[]> l : lin) for (Edge e : edges(l, (area2(l) > 0) == outerWinding)) rim.add(e.with("pent", 0));
			// The inner tier's outer edges take their ends from the outer edges they face.
			var upper = new ArrayList<Edge>();
			for (Edge e : edges(lin.get(0), false)) upper.add(inherit(e, outer, skirt));
			for (List<int[]> l : lin.subList(1, lin.size()))
				for (Edge e : edges(l, (area2(l) > 0) != outerWinding)) upper.add(e.with("pent", 0));

			// The ring hips every side that is not a pent.
			var ring = new ArrayList<Edge>();
			for (Edge e : outer)
				ring.add(e.with(e.end().equals("pent") ? "pent" : "hip", e.split()));
			var ringCells = new boolean[d][w];
			for (int k = 0; k < d; k++) for (int i = 0; i < w; i++)
				ringCells[k][i] = walls[k][i] && !inner[k][i];
			var ringEdges = new ArrayList<Edge>(ring);
			ringEdges.addAll(holeEdges);
			ringEdges.addAll(rim);
			var upperEdges = new ArrayList<Edge>(upper);
			upperEdges.addAll(holeEdges);
			tiers = List.of(
					new Tier(frames(ringCells, ringEdges, x0, z0), eavePx, over),
					new Tier(frames(inner, upperEdges, x0, z0), eavePx + pitch * 16 * skirt + step * 8, 0));
		}

		double[][] h = new double[d][w];
		double[][][] c = new double[d][w][4];
		for (int k = 0; k < d; k++) for (int i = 0; i < w; i++) {
			h[k][i] = Double.NEGATIVE_INFINITY;
			Arrays.fill(c[k][i], Double.NaN);
			if (!plan[k][i]) continue;
			// Apron and ring cells take the lower tier; only eroded inner cells take the raised
			// one.
			Tier t = tiers.get(inner != null && inner[k][i] ? 1 : 0);
			Double v = height(x0 + i + 0.5, z0 + k + 0.5, t, pitch);
			if (v == null) continue; // clear of every frame
			h[k][i] = v;
			for (int q = 0; q < 4; q++) {
				int di = CORNERS[q][0], dk = CORNERS[q][1];
				// Sample each corner nudged slightly toward the cell centre.
				Double cv = height(x0 + i + di + (0.5 - di) * 0.02, z0 + k + dk + (0.5 - dk) * 0.02, t, pitch);
				// Half-block units; rint rounds exact halves to even.
				c[k][i][q] = Math.rint(cv * 2);
			}
		}
		return new Field(x0, z0, w, d, walls, plan, h, c);
	}

	private static List<Frame> frames(boolean[][] cells, List<Edge> edges, int x0, int z0) {
		var out = new ArrayList<Frame>();
		for (Rect r : rectangles(cells)) {
			int bx0 = x0 + r.i0(), bz0 = z0 + r.k0();
			int bx1 = x0 + r.i1(), bz1 = z0 + r.k1();
			int[] splits = new int[4];
			String[] ends = {
					side(edges, -1, 0, bx0, bz0, bz1, splits, 0)[0], // west
					side(edges, 1, 0, bx1, bz0, bz1, splits, 1)[0],  // east
					side(edges, 0, -1, bz0, bx0, bx1, splits, 2)[0], // north
					side(edges, 0, 1, bz1, bx0, bx1, splits, 3)[0],  // south
			};
			out.add(new Frame(bx0, bz0, bx1, bz1, ends, splits));
		}
		return out;
	}

	/** End and split for one side of a frame: taken from the edge overlapping its span the most. */
	private static String[] side(List<Edge> edges, int nx, int nz, int line, int lo, int hi, int[] split, int slot) {
		int best = 0; String end = "hip"; int sp = 0;
		for (Edge e : edges) {
			if (e.nx() != nx || e.nz() != nz) continue;
			if ((nx != 0 ? e.ax() : e.az()) != line) continue;
			int a = nx != 0 ? Math.min(e.az(), e.bz()) : Math.min(e.ax(), e.bx());
			int b = nx != 0 ? Math.max(e.az(), e.bz()) : Math.max(e.ax(), e.bx());
			int ov = Math.min(b, hi) - Math.max(a, lo);
			if (ov > best) { best = ov; end = e.end(); sp = e.split(); }
		}
		split[slot] = sp;
		return new String[]{end};
	}

	/**
	 * Height a tier's frames give a point, or null under no rectangle.
	 *
	 * <p>The highest rectangle wins.
	 */
	private static @Nullable Double height(double px, double pz, Tier t, double pitch) {
		Double best = null;
		for (Frame f : t.rects()) {
			int g = t.grow();
			// A tier grows its frames by its overhang so apron cells still get a surface. There
			// the side distance is negative and the height drops below the eave: half a block out
			// at pitch 1 lies 8 px under it.
			if (px < f.x0() - g || px > f.x1() + g || pz < f.z0() - g || pz > f.z1() + g) continue;
			double[] ds = {px - f.x0(), f.x1() - px, pz - f.z0(), f.z1() - pz};
			double min = Double.POSITIVE_INFINITY; boolean any = false;
			for (int s = 0; s < 4; s++) {
				String e = f.ends()[s];
				// A hip side slopes over the whole frame; an irimoya side slopes only within its
				// split, and the surface stops rising past it. Gable and pent sides never slope.
				if (e.equals("hip") || (e.equals("irimoya") && ds[s] < f.splits()[s])) {
					min = Math.min(min, ds[s]); any = true;
				}
			}
			// The height is the eave in px plus the rise over the distance to the nearest sloping
			// side, converted to blocks. With no sloping side the frame is flat at the eave. For
			// example, eave 80, pitch 0.5 and distance 3 give (80 + 24) / 16 = 6.5.
			double v = (t.eave() + pitch * 16 * (any ? min : 0)) / 16;
			// Maximal rectangles overlap, so a point may fall in several frames; taking the
			// highest joins them into one surface.
			if (best == null || v > best) best = v;
		}
		return best;
	}

	/**
	 * One output cell: a tile seat or a peak, with per-corner heights in
	 * half-block units measured from the cell's deck.
	 */
	public record Cell(
			int x, int y, int z,
			boolean peak,
			int nw, int ne, int se, int sw,
			/** Deck raised half a block. */
			boolean lift,
			/** Folded from SW up to NE rather than NW down to SE. */
			boolean foldNeSw,
			/** Peaks: which axis the rise runs along. */
			boolean axisX, int rise, int level,
			/** Lies inside the traced footprint. */
			boolean wall) {}

	/** Solves the roof and rasterises it to cells. */
	public static List<Cell> cells(Options o) {
		// The roof begins one course above the eave course, lowered by drop half blocks. For
		// example, eaveY 64 and drop 1 give 65 * 16 - 8 = 1032.
		double eavePx = (o.eaveY() + 1) * 16 - o.drop() * 8;
		Field f = field(o, eavePx);
		var out = new ArrayList<Cell>();
		for (int k = 0; k < f.d; k++) for (int i = 0; i < f.w; i++) {
			double hv = f.h[k][i];
			// h is negative infinity where no frame covers the cell.
			if (Double.isInfinite(hv) || Double.isNaN(hv)) continue;
			double[] c = f.c[k][i];

			// The lowest corner picks the course and whether the deck sits half a block up. For
			// example, low = 131 gives b = 65, lift and base = 131; floorDiv and floorMod keep low
			// = -3 at b = -2, lift.
			int low = (int) Math.min(Math.min(c[0], c[1]), Math.min(c[2], c[3]));
			int b = Math.floorDiv(low, 2);           // lowest whole course under the cell
			boolean lift = Math.floorMod(low, 2) == 1;
			int base = 2 * b + (lift ? 1 : 0);       // deck height, half-block units

			int[] rel = new int[4];
			// Corners are measured from the deck and limited to 0 to 2 half blocks, one block at
			// most.
			for (int q = 0; q < 4; q++) rel[q] = (int) Math.min(2, Math.max(0, c[q] - base));
			double cen = 2 * hv - base;

			boolean nwse = RoofShell.foldNwSe(rel, cen, false);
			double top = hv * 16;
			double edge = (base + Math.max(Math.max(rel[0], rel[1]), Math.max(rel[2], rel[3]))) * 8;

			boolean flat = rel[0] == rel[1] && rel[1] == rel[2] && rel[2] == rel[3];
			// A level cell whose centre rises above its corners becomes a peak.
			if (flat && top - edge >= 2) {
				// The peak runs along x when a neighbour in x shares its height.
				boolean alongX = (i > 0 && Math.abs(f.h[k][i - 1] - hv) < 1e-6)
						|| (i < f.w - 1 && Math.abs(f.h[k][i + 1] - hv) < 1e-6);
				// Rise is the centre's height above the corners in quarter blocks, limited to 1 to
				// 4. For example, 6 px gives rint(1.5) = 2.
				int rise = (int) Math.min(4, Math.max(1, Math.rint((top - edge) / 4)));
				out.add(new Cell(f.x0 + i, b, f.z0 + k, true, rel[0], rel[1], rel[2], rel[3],
						lift, false, alongX, rise, rel[0], f.walls[k][i]));
			} else {
				out.add(new Cell(f.x0 + i, b, f.z0 + k, false, rel[0], rel[1], rel[2], rel[3],
						lift, !nwse, false, 0, 0, f.walls[k][i]));
			}
		}
		return out;
	}

	/** Finds the outer edge the inner tier's edge faces and takes over its end and split. */
	private static Edge inherit(Edge e, List<Edge> outer, int skirt) {
		int n0 = e.nx() != 0 ? e.nx() : e.nz();
		for (Edge o : outer) {
			if (o.nx() != e.nx() || o.nz() != e.nz()) continue;
			// The matching outer edge must face the same way and lie exactly skirt blocks further
			// out along the normal. For example, an inner edge at x = 5 facing west with skirt 2
			// needs an outer edge at x = 3.
			if ((e.nx() != 0 ? o.ax() : o.az()) != (e.nx() != 0 ? e.ax() : e.az()) + skirt * n0) continue;
			int a = e.nx() != 0 ? Math.min(e.az(), e.bz()) : Math.min(e.ax(), e.bx());
			int b = e.nx() != 0 ? Math.max(e.az(), e.bz()) : Math.max(e.ax(), e.bx());
			int cc = e.nx() != 0 ? Math.min(o.az(), o.bz()) : Math.min(o.ax(), o.bx());
			int dd = e.nx() != 0 ? Math.max(o.az(), o.bz()) : Math.max(o.ax(), o.bx());
			// The spans must overlap by a positive length; edges that only touch at an end do not
			// match.
			if (Math.min(b, dd) > Math.max(a, cc))
				return e.with(o.end().equals("pent") ? "gable" : o.end(), o.split());
		}
		// An inner edge that faces no outer edge is hipped.
		return e.with("hip", 0);
	}

	/** What a roof build produces: every block, with the fills kept apart. */
	public record Result(Map<BlockPos, BlockState> blocks,
			/** The block below each wall tile that the tile takes in, keyed by the tile's position. */
			Map<BlockPos, BlockState> fills,
			/** Tile blocks placed. */
			int tiles, int peaks, int caps) {}

	/** Families that have no ridge block. */
	public static final Set<String> NO_RIDGE = Set.of("las_noches_shell",
			"las_noches_shell_band_steel_blue", "las_noches_shell_band_navy");

	public static boolean hasRidge(String family) {
		return !NO_RIDGE.contains(family);
	}

	/** Looks up the registered roof block of a kind and colour. */
	public static Block roofBlock(String kind, String family) {
		Identifier id = FurnitureBlockFactory.id("roof_" + kind + "_" + family);
		// An unknown colour must never place air: fail loudly.
		if (!BuiltInRegistries.BLOCK.containsKey(id))
			throw new IllegalArgumentException("No roof colour " + family);
		return BuiltInRegistries.BLOCK.getValue(id);
	}

	/** Plans the roof blocks for the options against the current world. */
	public static Result plan(BlockGetter world, Options options) {
		Options o = options.validated();
		boolean ridged = hasRidge(o.family());
		Block tile = roofBlock("tile", o.family());
		Block peak = roofBlock("peak", o.family());
		Block ridge = ridged ? roofBlock("ridge", o.family()) : null;
		// The property setters below need exactly these block classes.
		if (!(tile instanceof RoofTileBlock) || !(peak instanceof RoofPeakBlock)
				|| (ridged && !(ridge instanceof RoofRidgeBlock))) {
			throw new IllegalArgumentException("No roof colour " + o.family());
		}
		var tiles = new LinkedHashMap<BlockPos, BlockState>();
		var fills = new LinkedHashMap<BlockPos, BlockState>();
		int peaks = 0;
		for (var c : cells(o)) {
			BlockPos pos = new BlockPos(c.x(), c.y(), c.z());
			// A wall cell may take in the block below it as a fill.
			BlockState fill = null;
			if (c.wall()) {
				BlockPos below = pos.below();
				BlockState s = world.getBlockState(below);
				if (RoofTileBlock.fillable(s, world, below)) fill = s;
			}
			BlockState state;
			if (c.peak()) {
				peaks++;
				state = peak.defaultBlockState()
						.setValue(RoofPeakBlock.AXIS, c.axisX() ? Direction.Axis.X : Direction.Axis.Z)
						.setValue(RoofPeakBlock.RISE, c.rise())
						.setValue(RoofPeakBlock.LEVEL, c.level())
						.setValue(RoofTileBlock.LIFT, c.lift())
						.setValue(RoofTileBlock.CUSTOM, fill != null);
			} else {
				state = tile.defaultBlockState()
						.setValue(RoofTileBlock.NW, c.nw()).setValue(RoofTileBlock.NE, c.ne())
						.setValue(RoofTileBlock.SE, c.se()).setValue(RoofTileBlock.SW, c.sw())
						.setValue(RoofTileBlock.SPLIT, c.foldNeSw()
								? RoofTileBlock.Fold.NE_SW : RoofTileBlock.Fold.NW_SE)
						.setValue(RoofTileBlock.LIFT, c.lift())
						.setValue(RoofTileBlock.CUSTOM, fill != null);
			}
			tiles.put(pos, state);
			if (fill != null) fills.put(pos, fill);
		}

		// Ridge caps: resolve a cap above each tile, lowest first, against a
		// view of the world with the planned roof laid over it.
		var caps = new LinkedHashMap<BlockPos, BlockState>();
		var look = new Overlay(world, tiles, caps);
		// Families without a ridge get no caps.
		var capState = ridged ? ridge.defaultBlockState() : null;
		// Without a ridge family the order is empty, so no caps are tried.
		var order = new ArrayList<BlockPos>(ridged ? tiles.keySet() : List.of());
		// Lowest first, then north to south, then west to east, so the west or north neighbour
		// checked below is resolved before this cap.
		order.sort(Comparator.<BlockPos>comparingInt(q -> q.getY())
				.thenComparingInt(q -> q.getZ()).thenComparingInt(q -> q.getX()));
		for (var pos : order) {
			var cap = pos.above();
			// Caps go only where no tile is planned and the world currently has air.
			if (tiles.containsKey(cap) || !world.getBlockState(cap).isAir()) continue;
			RidgeVariant fit = null;
			BlockState fitState = null;
			// The first fit with an allowed shape is taken, in the order RidgeFit returns them.
			for (var f : RidgeFit.fits(look, cap, capState)) {
				var v = RoofRidgeBlock.variant(f.state());
				// Only hips, straights and, where the roof allows them, verges.
				var shapeOk = v.shape == RoofRidgeBlock.Shape.HIP
						|| v.shape == RoofRidgeBlock.Shape.STRAIGHT
						|| (o.verges() && v.shape == RoofRidgeBlock.Shape.VERGE);
				if (shapeOk) { fit = v; fitState = f.state(); break; }
			}
			if (fit == null) continue;
			// Skip a straight's NEG end when the cap before it on the run is already a POS end.
			if (fit.shape == RoofRidgeBlock.Shape.STRAIGHT
					&& fit.edge == RoofRidgeBlock.Edge.NEG) {
				// An axis-Z straight checks the cap to its west, an axis-X straight the cap to its
				// north.
				var twin = caps.get(fit.axis == RoofRidgeBlock.Axis.Z
						? cap.west() : cap.north());
				if (twin != null && RoofRidgeBlock.variant(twin).edge
						== RoofRidgeBlock.Edge.POS) continue;
			}
			// Caps enter the overlay at once, so later fits see them.
			caps.put(cap, fitState);
		}

		var blocks = new LinkedHashMap<BlockPos, BlockState>(tiles);
		// Caps never share a position with tiles, since a cap is skipped wherever a tile is
		// planned.
		blocks.putAll(caps);
		return new Result(Collections.unmodifiableMap(blocks),
				Collections.unmodifiableMap(fills), tiles.size() - peaks, peaks, caps.size());
	}

	/** Reads the planned roof where the planner has placed it, the world elsewhere. */
	private record Overlay(BlockGetter world, Map<BlockPos, BlockState> tiles,
			Map<BlockPos, BlockState> caps) implements BlockGetter {
		@Override
		public BlockState getBlockState(BlockPos pos) {
			// Planned tiles win over planned caps, and both win over the world.
			BlockState s = tiles.get(pos);
			if (s != null) return s;
			s = caps.get(pos);
			return s != null ? s : world.getBlockState(pos);
		}

		@Override
		public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
			// A planned cell has no entity; elsewhere whatever stands there now does.
			return tiles.containsKey(pos) || caps.containsKey(pos) ? null : world.getBlockEntity(pos);
		}

		@Override
		public FluidState getFluidState(BlockPos pos) {
			// Fluid follows the overlaid state, so a planned block hides any world fluid there.
			return getBlockState(pos).getFluidState();
		}

		@Override
		public int getHeight() { return world.getHeight(); }

		@Override
		public int getMinY() { return world.getMinY(); }
	}

	/**
	 * Canonical "block[prop=value,...]" text for a planned state, properties
	 * sorted by name.
	 */
	public static String canonical(BlockState s) {
		var sb = new StringBuilder(BuiltInRegistries.BLOCK
				.getKey(s.getBlock()).toString());
		// A TreeMap sorts the properties by name, which keeps the text stable.
		var props = new TreeMap<String, String>();
		for (var p : s.getProperties()) props.put(p.getName(), value(s, p));
		if (!props.isEmpty()) {
			sb.append('[');
			boolean first = true;
			for (var e : props.entrySet()) {
				if (!first) sb.append(',');
				sb.append(e.getKey()).append('=').append(e.getValue());
				first = false;
			}
			sb.append(']');
		}
		return sb.toString();
	}

	/**
	 * The type parameter ties the value to its property so getName type-checks.
	 */
	private static <T extends Comparable<T>> String value(BlockState s, Property<T> p) {
		return p.getName(s.getValue(p));
	}

}
