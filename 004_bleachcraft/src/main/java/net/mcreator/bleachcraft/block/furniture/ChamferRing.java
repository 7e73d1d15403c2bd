package net.mcreator.bleachcraft.block.furniture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Chamfered block outlines for discs and rings, fitted to one quadrant of an ellipse by
 * dynamic programming and mirrored into the other three.
 *
 * <p>Coordinates are in sixteenths of a block. Nodes lie on the block grid lines at steps of
 * four; a path runs from the first vertical line down to the first horizontal line, and every
 * diagonal segment becomes the chord of one corner cell.</p>
 */
public final class ChamferRing {
	private ChamferRing() {}

	/**
	 * One cell of an outline.
	 *
	 * @param dx     cell column, west negative
	 * @param dz     cell row, north negative
	 * @param corner {@code "ne"} style, or {@code null} for a full cell
	 * @param a      run of the chord along the north/south edge from the corner
	 * @param b      run of the chord along the east/west edge from the corner
	 * @param tip    whether the kept piece is the triangle at the corner rather than the rest of the cell
	 */
	public record Cell(int dx, int dz, String corner, int a, int b, boolean tip) {
		public boolean full() { return corner == null; }
		/**
		 * This is the same chord with the other side kept: a tip becomes the cell minus that
		 * triangle, and the reverse.
		 */
		Cell flip() { return new Cell(dx, dz, corner, a, b, !tip); }
	}

	/** An ellipse in sixteenths of a block with radii {@code rx, ry}, centred at {@code (ox, oy)}. */
	record Circle(double rx, double ry, int ox, int oy) {
		/**
		 * This is the first grid line at or past the centre: with the centre at 8 it is 16, with
		 * the centre at 0 it is 0.
		 */
		int lox() { return ox == 8 ? 16 : 0; }
		int loy() { return oy == 8 ? 16 : 0; }

		/** Deviation of {@code (ux, uy)} from the ellipse; zero on it, negative inside. */
		double dev(double ux, double uy) {
			if (rx == ry) return Math.sqrt(ux * ux + uy * uy) - rx;
			// The result is the distance from the point to where its ray from the centre meets the
			// ellipse. Example: with radii 32 and 16, point (64, 0) gives rho = 2 and deviation 64
			// - 32 = 32.
			double r = Math.sqrt(ux * ux + uy * uy), u = ux / rx, v = uy / ry, rho = Math.sqrt(u * u + v * v);
			// At the centre itself the deviation is the smaller radius, negated.
			return rho > 0 ? r - r / rho : -Math.min(rx, ry);
		}

		/** Mean squared deviation along a segment, scaled by length. */
		double segCost(int ax, int ay, int bx, int by) {
			int dx = bx - ax, dy = by - ay;
			double len = Math.sqrt(dx * dx + dy * dy), cost = 0;
			for (int s = 0; s < SAMPLES; s++) {
				// Midpoint samples fall at t = 1/16, 3/16, ... 15/16.
				double t = (s + 0.5) / SAMPLES, d = dev(ax + dx * t - ox, ay + dy * t - oy);
				cost += d * d;
			}
			// Scaled by length over samples, this approximates the integral of the squared
			// deviation, so a straight run costs the same whole or split at nodes.
			return cost * len / SAMPLES;
		}

		/** Whether a point lies within the band around the ellipse. */
		boolean near(int ux, int uy) { return Math.abs(dev(ux - ox, uy - oy)) <= BAND; }
	}

	/** Half width of the band around the ellipse in which nodes are allowed. */
	static final double BAND = 28.0;
	/** Weight of a bend in the path against the fitting cost. */
	static final double TURN = 6000.0;
	static final int SAMPLES = 8;

	static Circle circle(double rx, double rz, boolean cxHalved, boolean czHalved) {
		return new Circle(16 * rx, 16 * rz, cxHalved ? 8 : 0, czHalved ? 8 : 0);
	}

	/** One minus the cosine of the bend at {@code b}; zero for a straight run. */
	static double turn(int ax, int ay, int bx, int by, int cx, int cy) {
		int ux = bx - ax, uy = by - ay, vx = cx - bx, vy = cy - by;
		// Zero on a straight run, 1 at a right angle, 2 on a reversal. Every step changes x or y,
		// and the extra points sit half a block off, so neither segment has zero length.
		return 1 - (ux * vx + uy * vy) / (Math.sqrt(ux * ux + uy * uy) * Math.sqrt(vx * vx + vy * vy));
	}

	/**
	 * The nodes one step on from {@code (x, y)}, moving towards larger x and smaller y
	 * across the edges of one cell.
	 */
	static List<Long> steps(int x, int y, Set<Long> nodes) {
		List<Long> out = new ArrayList<>();
		int cx, cy;
		// A node on a block corner may also step straight east or straight down along the grid
		// lines. Otherwise it crosses the cell below and east of it.
		if (x % 16 == 0 && y % 16 == 0) {
			if (nodes.contains(k(x + 16, y))) out.add(k(x + 16, y));
			if (nodes.contains(k(x, y - 16))) out.add(k(x, y - 16));
			cx = x;
			cy = y - 16;
		} else if (x % 16 == 0) {
			cx = x;
			cy = 16 * Math.floorDiv(y, 16);
		} else {
			cx = 16 * Math.floorDiv(x, 16);
			cy = y - 16;
		}
		boolean onVertical = x == cx, onHorizontal = y == cy + 16;
		if (onVertical)
			for (int my : new int[] { 4, 8, 12, 16 })
				if (nodes.contains(k(cx + my, cy))) out.add(k(cx + my, cy));
		if (onHorizontal)
			for (int dx : onVertical ? new int[] { 12, 8, 4 } : new int[] { 12, 8, 4, 0 })
				if (nodes.contains(k(cx + 16, cy + dx))) out.add(k(cx + 16, cy + dx));
		return out;
	}

	/** The cheapest outline of one quadrant, as nodes from the first vertical line to the first horizontal line. */
	static List<long[]> quadrant(Circle c) {
		// The grid spans the larger radius rounded up to whole blocks, plus three blocks; radius
		// 80 gives m = 128.
		int m = 16 * (int) Math.ceil(Math.max(c.rx(), c.ry()) / 16) + 3 * 16, lox = c.lox(), loy = c.loy();
		Set<Long> nodes = new HashSet<>();
		for (int x = lox; x <= m; x += 16)
			for (int y = loy; y <= m; y += 4)
				if (c.near(x, y)) nodes.add(k(x, y));
		for (int y = loy; y <= m; y += 16)
			for (int x = lox; x <= m; x += 4)
				if (c.near(x, y)) nodes.add(k(x, y));

		// Process nodes by x, then by falling y.
		List<Long> keys = new ArrayList<>(nodes);
		// Every step from steps() raises x, or keeps x and lowers y, so each node sorts after all
		// its predecessors. By the time a node is taken, the costs of the states ending there are
		// final.
		keys.sort(Comparator.comparingInt(ChamferRing::kx).thenComparing(v -> -ky(v)));

		// A state is the last two nodes of a path, newest first.
		Map<List<Long>, Double> cost = new HashMap<>();
		Map<List<Long>, List<Long>> prev = new HashMap<>(); // state -> the state it was reached from
		Map<Long, List<Long>> reach = new HashMap<>(); // node -> the nodes it was reached from

		// Start states on the first vertical line, near the top of the ellipse.
		for (int y = loy; y <= m; y += 16) {
			// A start must lie on the first vertical line, within the band and within one block of
			// the ellipse's top.
			if (Math.abs(y - (c.oy() + c.ry())) > 16 || !nodes.contains(k(lox, y))) continue;
			// The second node is a point half a block west at the same height. It only gives the
			// first bend a horizontal incoming direction, matching the mirrored half, and never
			// enters the path.
			List<Long> s = List.of(k(lox, y), k(lox - 8, y));
			// The start cost covers the horizontal run from the centre axis out to the first
			// vertical line.
			cost.put(s, c.segCost(c.ox(), y, lox, y));
			prev.put(s, null);
			reach.computeIfAbsent(k(lox, y), n -> new ArrayList<>()).add(k(lox - 8, y));
		}

		for (long last : keys) {
			List<Long> behind = reach.get(last);
			if (behind == null) continue;
			int ax = kx(last), ay = ky(last);
			for (long from : behind) {
				List<Long> key = List.of(last, from);
				double c0 = cost.get(key);
				for (long to : steps(ax, ay, nodes)) {
					int bx = kx(to), by = ky(to);
					// Fit of the new segment plus a penalty for the bend at the current node.
					double cand = c0 + c.segCost(ax, ay, bx, by)
							+ TURN * turn(kx(from), ky(from), ax, ay, bx, by);
					List<Long> k = List.of(to, last);
					Double old = cost.get(k);
					// A node's predecessor list grows only when a state is first created, so it
					// holds no duplicates and every listed state already has a cost.
					if (old == null) reach.computeIfAbsent(to, n -> new ArrayList<>()).add(last);
					if (old == null || cand < old) {
						cost.put(k, cand);
						prev.put(k, List.of(last, from));
					}
				}
			}
		}

		List<Long> end = null;
		double best = 0;
		for (int x = lox; x <= m; x += 16) {
			// Ends are taken only on the first horizontal line, within one block of the ellipse's
			// rightmost point.
			if (Math.abs(x - (c.ox() + c.rx())) > 16) continue;
			List<Long> behind = reach.get(k(x, loy));
			if (behind == null) continue;
			for (long from : behind) {
				double cand = cost.get(List.of(k(x, loy), from)) + c.segCost(x, loy, x, c.oy())
						+ TURN * turn(kx(from), ky(from), x, loy, x, loy - 8);
				if (end == null || cand < best) {
					end = List.of(k(x, loy), from);
					best = cand;
				}
			}
		}
		// Reached when no chain of band nodes joins an allowed start to an allowed end.
		if (end == null) throw new IllegalStateException(
				"no chamfer outline for radii " + c.rx() / 16 + " x " + c.ry() / 16);

		List<long[]> path = new ArrayList<>();
		// Each state contributes its newest node. The start state's newest node is the real start,
		// and its prev is null, which ends the walk.
		for (List<Long> q = end; q != null; q = prev.get(q)) path.add(new long[] { kx(q.get(0)), ky(q.get(0)) });
		Collections.reverse(path);
		return path;
	}

	// Coordinate pairs packed into a long: x in the high 32 bits, y in the low 32 bits.
	private static long k(int x, int y) { return ((long) x << 32) | (y & 0xFFFFFFFFL); }
	private static int kx(long key) { return (int) (key >> 32); }
	private static int ky(long key) { return (int) key; }

	private static final Map<String, Map<Long, Cell>> DISCS = new ConcurrentHashMap<>();

	/** Cells of a disc of block radius {@code r} centred on a block, keyed by {@link #key(int, int)}. */
	public static Map<Long, Cell> disc(int r) { return disc(r, r, true, true); }

	/** A disc with independent radii on each axis; results are cached. */
	public static Map<Long, Cell> disc(double rx, double rz, boolean cxHalved, boolean czHalved) {
		// The key uses the string form of the doubles, so disc(5) and Shape(5, 5, true, true)
		// share one entry. The cached map is shared, hence the unmodifiable wrapper.
		return DISCS.computeIfAbsent(rx + "," + rz + "," + cxHalved + "," + czHalved,
				k -> Collections.unmodifiableMap(build(rx, rz, cxHalved, czHalved)));
	}

	private static Map<Long, Cell> build(double rx, double rz, boolean cxHalved, boolean czHalved) {
		Circle c = circle(rx, rz, cxHalved, czHalved);
		List<long[]> path = quadrant(c);
		// y0 is the height of the horizontal start run; x0 is the column of the vertical end run.
		int y0 = (int) path.get(0)[1], x0 = (int) path.get(path.size() - 1)[0];

		// Every diagonal segment of the path becomes the chord of one cell of the quadrant.
		Map<Long, Object[]> chords = new HashMap<>();
		for (int i = 0; i + 1 < path.size(); i++) {
			int ax = (int) path.get(i)[0], ay = (int) path.get(i)[1];
			int bx = (int) path.get(i + 1)[0], by = (int) path.get(i + 1)[1];
			// Axis-aligned steps run along grid lines and cut no cell.
			if (ax == bx || ay == by) continue;
			// For a diagonal step ax < bx always holds, so (ox, oy) is the lower corner of the
			// cell the segment crosses, in sixteenths.
			int ox = ax % 16 == 0 && ax < bx ? ax : 16 * Math.floorDiv(ax, 16);
			int oy = by % 16 == 0 && by < ay ? by : 16 * Math.floorDiv(by, 16);
			// A chord that starts on the cell's west edge and ends on its south edge cuts off a tip.
			boolean tip = ax == ox && by == oy;
			// For a tip, the runs are measured along the lower and west edges from (ox, oy);
			// otherwise they are measured from the opposite corner. Example: a step from (32, 40)
			// to (40, 32) gives cell (2, 2), tip, a = 8, b = 8.
			chords.put(k(ox / 16, oy / 16),
					tip ? new Object[] { Boolean.TRUE, bx - ox, ay - oy }
					    : new Object[] { Boolean.FALSE, ox + 16 - ax, oy + 16 - by });
		}

		Map<Long, Cell> out = new LinkedHashMap<>();
		for (int dx = 0; dx <= x0 / 16 + 1; dx++)
			for (int j = 0; j <= y0 / 16 + 1; j++) {
				Object[] ch = chords.get(k(dx, j));
				// A cell without a chord is full only if its centre lies under the path.
				boolean full = false;
				if (ch == null) {
					double avx = 16 * dx + 8, avy = 16 * j + 8;
					// On a half z axis, row 0 lies below the path's end, where the outline is the
					// vertical run at x0, so only x decides.
					full = j == 0 && czHalved ? avx < x0 : avy < height(path, y0, c.lox(), avx);
					if (!full) continue;
				}
				for (int sx = 1; sx >= -1; sx -= 2)
					for (int sy = 1; sy >= -1; sy -= 2) {
						// On a half axis the zero column or row is shared by both sides; mirror it only once.
						if (cxHalved && dx == 0 && sx < 0 || czHalved && j == 0 && sy < 0) continue;
						// On a half axis the centre lies mid-column, so column dx mirrors to -dx.
						// On a whole axis it lies on a grid line, so column dx mirrors to -1 - dx
						// (0 to -1, 2 to -3).
						int cdx = cxHalved ? sx * dx : sx > 0 ? dx : -1 - dx;
						// North is negative, so the upper half maps to negative rows. On a whole
						// axis, row 0 becomes -1 above and 0 below.
						int cdz = czHalved ? -sy * j : sy > 0 ? -1 - j : j;
						Cell cell;
						if (full) {
							cell = new Cell(cdx, cdz, null, 0, 0, false);
						} else {
							boolean tip = (boolean) ch[0];
							// A tip keeps the corner facing the centre, while other corner cells
							// cut off the corner facing away. In the north-east copy these are
							// "sw" and "ne".
							String ns = tip ? (sy > 0 ? "s" : "n") : (sy > 0 ? "n" : "s");
							String ew = tip ? (sx > 0 ? "w" : "e") : (sx > 0 ? "e" : "w");
							cell = new Cell(cdx, cdz, ns + ew, (int) ch[1], (int) ch[2], tip);
						}
						out.put(k(cdx, cdz), cell);
					}
			}
		return out;
	}

	/** Upper boundary height at horizontal {@code x} on the final path, or very negative outside it. */
	private static double height(List<long[]> path, int y0, int lox, double x) {
		// West of the first vertical line, the outline is the horizontal start run at y0.
		if (x < lox) return y0;
		for (int i = 0; i + 1 < path.size(); i++) {
			long[] a = path.get(i), b = path.get(i + 1);
			// Vertical segments are skipped, which also avoids dividing by zero. Path x never
			// decreases, so the first segment spanning x gives the height.
			if (a[0] <= x && x <= b[0] && a[0] != b[0]) return a[1] + (b[1] - a[1]) * (x - a[0]) / (b[0] - a[0]);
		}
		return -1e9;
	}

	/** Builds a ring of block radii by subtracting the inner disc's cells from the outer disc's. */
	public static Map<Long, Cell> ring(int out, int in) { return ringCells(disc(out), disc(in), "raise"); }

	/**
	 * Subtracts the hole's cells from the outer cells.
	 *
	 * @param conflict where both cells are corner cells: {@code "outer"} keeps the outer cell,
	 *                 {@code "full"} fills the cell, anything else fails
	 */
	public static Map<Long, Cell> ringCells(Map<Long, Cell> outer, Map<Long, Cell> inner, String conflict) {
		Map<Long, Cell> cells = new LinkedHashMap<>();
		for (Map.Entry<Long, Cell> e : outer.entrySet()) {
			Cell hole = inner.get(e.getKey()), o = e.getValue();
			// A full hole removes the cell, and a corner hole in a full outer cell leaves the
			// other side of the hole's chord. Hole cells outside the outer map are ignored.
			if (hole == null) cells.put(e.getKey(), o);
			else if (hole.full()) continue;
			else if (o.full()) cells.put(e.getKey(), hole.flip());
			else if (conflict.equals("outer")) cells.put(e.getKey(), o);
			else if (conflict.equals("full")) cells.put(e.getKey(), new Cell(o.dx(), o.dz(), null, 0, 0, false));
			else throw new IllegalStateException("ring too thin at " + o);
		}
		return cells;
	}

	/** A disc shape. Half axes put the centre in the middle of a block rather than on its corner. */
	public record Shape(double rx, double rz, boolean cxHalf, boolean czHalf) {
		public Map<Long, Cell> cells() { return disc(rx, rz, cxHalf, czHalf); }
		/** The centre in sixteenths of a block: {@code 0} on a whole axis, {@code 8} on a half one. */
		public int ox() { return cxHalf ? 8 : 0; }
		public int oz() { return czHalf ? 8 : 0; }
		/** The larger radius rounded up, plus a margin of three blocks. */
		public int reach() { return (int) Math.ceil(Math.max(rx, rz)) + 3; }
	}
	public record RingShape(Shape outer, Shape inner, String conflict) {
		public Map<Long, Cell> cells() { return ringCells(outer.cells(), inner.cells(), conflict); }
	}

	/** The disc shapes to check: whole radii, fractional radii and unequal axes, with each centring. */
	public static List<Shape> shapes() {
		List<Shape> out = new ArrayList<>();
		for (int r = 3; r <= 14; r++) {
			out.add(new Shape(r, r, false, false));
			out.add(new Shape(r, r, true, false));
			out.add(new Shape(r, r, false, true));
		}
		for (double r : new double[] { 2.5, 3.5, 5.25, 7.75, 10.5, 16.25, 22.5, 30.75 })
			for (boolean a : new boolean[] { true, false })
				for (boolean b : new boolean[] { true, false })
					out.add(new Shape(r, r, a, b));
		// Ellipses with unequal axes.
		for (double[] ab : new double[][] { { 6, 4.0 }, { 4, 6.0 }, { 10.5, 6.5 }, { 20, 12 },
				{ 15.0, 15.5 }, { 9.0, 5.25 }, { 30.0, 18.0 }, { 12.0, 12.5 } })
			for (boolean a : new boolean[] { true, false })
				for (boolean b : new boolean[] { true, false })
					out.add(new Shape(ab[0], ab[1], a, b));
		return out;
	}

	public static List<RingShape> ringShapes() {
		// "raise" matches neither conflict rule, so these rings throw on any overlapping corner
		// cells. The last two rings exercise the other rules.
		return List.of(
				new RingShape(new Shape(8, 8, true, true), new Shape(6, 6, true, true), "raise"),
				new RingShape(new Shape(8, 8, false, false), new Shape(6, 6, false, false), "raise"),
				new RingShape(new Shape(12, 8, true, false), new Shape(10, 6, true, false), "raise"),
				new RingShape(new Shape(7.5, 7.5, false, true), new Shape(5.5, 5.5, false, true), "raise"),
				new RingShape(new Shape(10.5, 10.5, false, false), new Shape(8.5, 8.5, false, false), "raise"),
				new RingShape(new Shape(20, 12, false, false), new Shape(18, 10, false, false), "raise"),
				new RingShape(new Shape(16.25, 16.25, true, true), new Shape(13.75, 13.75, true, true), "raise"),
				// A thin ring whose corner cells overlap, once with each conflict rule.
				new RingShape(new Shape(5, 5, true, true), new Shape(4, 4, true, true), "outer"),
				new RingShape(new Shape(5, 5, true, true), new Shape(4, 4, true, true), "full"));
	}

	/** The long key for a column; exposed so consumers reuse the packing. */
	public static long key(int dx, int dz) { return k(dx, dz); }

	// ------------------------------------------------------------------------------------
	// Geometry: each cell's polygon, used to check that neighbouring cells meet seamlessly.
	// ------------------------------------------------------------------------------------

	private static final Map<String, int[]> CORNER = Map.of(
			"ne", new int[] { 16, 0 }, "se", new int[] { 16, 16 },
			"sw", new int[] { 0, 16 }, "nw", new int[] { 0, 0 });

	/**
	 * The cell's polygon in pixels. A tip cell keeps the triangle at its corner; any other
	 * corner cell keeps the square with that corner cut off.
	 */
	public static int[][] poly(Cell cell) {
		if (cell.full()) return new int[][] { { 0, 0 }, { 16, 0 }, { 16, 16 }, { 0, 16 } };
		int[] co = CORNER.get(cell.corner());
		int cx = co[0], cz = co[1];
		// on lies on the corner's north/south edge, a pixels in from the corner; ov lies on its
		// east/west edge, b pixels in.
		int[] on = new int[] { cx + (cx == 16 ? -cell.a() : cell.a()), cz };
		int[] ov = new int[] { cx, cz + (cz == 16 ? -cell.b() : cell.b()) };
		if (cell.tip()) return new int[][] { { cx, cz }, on, ov };
		int[][] ring = { { 0, 0 }, { 16, 0 }, { 16, 16 }, { 0, 16 } };
		int i = 0;
		while (ring[i][0] != cx || ring[i][1] != cz) i++;
		// Order the two cut points by which edge the kept run takes from the removed corner.
		int[] prev = ring[(i + 3) % 4];
		// The corner before the cut, in ring order, decides which cut point comes first, so the
		// polygon keeps one winding direction.
		int[] firstCut = prev[1] == cz ? on : ov, secondCut = prev[1] == cz ? ov : on;
		List<int[]> out = new ArrayList<>();
		// add() drops a cut point equal to the previous square corner, which happens when a run is
		// the full 16.
		for (int k = 0; k < i; k++) add(out, ring[k]);
		add(out, firstCut);
		add(out, secondCut);
		for (int k = i + 1; k < 4; k++) add(out, ring[k]);
		// Drop a closing point that repeats the first.
		if (out.size() > 1 && same(out.get(0), out.get(out.size() - 1))) out.remove(out.size() - 1);
		return out.toArray(new int[0][]);
	}

	private static void add(List<int[]> out, int[] p) {
		if (out.isEmpty() || !same(out.get(out.size() - 1), p)) out.add(p);
	}

	private static boolean same(int[] a, int[] b) { return a[0] == b[0] && a[1] == b[1]; }

	/** The chord as two endpoints. */
	private static int[][] chord(Cell cell) {
		int[] co = CORNER.get(cell.corner());
		return new int[][] { { co[0] + (co[0] == 16 ? -cell.a() : cell.a()), co[1] },
				{ co[0], co[1] + (co[1] == 16 ? -cell.b() : cell.b()) } };
	}

	/** The interval a cell's polygon covers on its {@code n}/{@code s}/{@code w}/{@code e} edge, or null. */
	private static int[] cover(int[][] pl, char edge) {
		int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE, n = 0;
		for (int[] p : pl) {
			boolean on = switch (edge) { case 'n' -> p[1] == 0; case 's' -> p[1] == 16;
				case 'w' -> p[0] == 0; default -> p[0] == 16; };
			if (!on) continue;
			int t = (edge == 'n' || edge == 's') ? p[0] : p[1];
			lo = Math.min(lo, t); hi = Math.max(hi, t); n++;
		}
		// Null when fewer than two vertices lie on the edge or they span no length.
		return n >= 2 && hi > lo ? new int[] { lo, hi } : null;
	}

	private static boolean inside(int[][] pl, double x, double y) {
		int sign = 0;
		for (int i = 0; i < pl.length; i++) {
			int[] a = pl[i], b = pl[(i + 1) % pl.length];
			// Cross product sign, with both directions accepted per polygon (CW or CCW).
			double c = (b[0] - a[0]) * (y - a[1]) - (b[1] - a[1]) * (x - a[0]);
			// A point exactly on an edge line counts for neither side, so pixel centres on a chord
			// count as inside. The test assumes a convex polygon, as poly() builds.
			if (c == 0) continue;
			int s = c > 0 ? 1 : -1;
			if (sign == 0) sign = s; else if (s != sign) return false;
		}
		return true;
	}

	/**
	 * Checks that chords of neighbouring cells meet and that the outline encloses no air,
	 * then returns the number of chord joints.
	 *
	 * @param hole whether the cells form a ring around an open centre
	 */
	public static int verify(Map<Long, Cell> cells, boolean hole) { return verify(cells, hole, 8, 8); }

	/** {@code (ox, oz)} is the centre in pixels within cell {@code (0, 0)}. */
	public static int verify(Map<Long, Cell> cells, boolean hole, int ox, int oz) {
		// --- Seams: each chord endpoint inside an edge must meet the neighbour's chord.
		int joints = 0;
		for (Cell cell : cells.values()) {
			if (cell.full()) continue;

			for (int[] p : chord(cell)) {
				int nx = cell.dx(), nz = cell.dz();
				char edge, other; int t;
				if (p[1] == 0 && p[0] > 0 && p[0] < 16) { edge = 'n'; other = 's'; t = p[0]; nz--; }
				else if (p[1] == 16 && p[0] > 0 && p[0] < 16) { edge = 's'; other = 'n'; t = p[0]; nz++; }
				else if (p[0] == 0 && p[1] > 0 && p[1] < 16) { edge = 'w'; other = 'e'; t = p[1]; nx--; }
				else if (p[0] == 16 && p[1] > 0 && p[1] < 16) { edge = 'e'; other = 'w'; t = p[1]; nx++; }
				else continue; // an endpoint on a cell corner needs no seam
				Cell nb = cells.get(k(nx, nz));
				if (nb == null || nb.full()) throw new IllegalStateException(
						"chord of " + cell + " ends inside its " + edge + " edge at " + t + " but the next cell is " + nb);
				// The neighbour's chord must pass through the shared endpoint.
				boolean meets = false;
				for (int[] q : chord(nb))
					meets |= q[0] + 16 * (nx - cell.dx()) == p[0] && q[1] + 16 * (nz - cell.dz()) == p[1];
				if (!meets) throw new IllegalStateException("chords of " + cell + " and " + nb + " do not meet");
				if (!Arrays.equals(cover(poly(cell), edge), cover(poly(nb), other)))
					throw new IllegalStateException("edge cover differs: " + cell + " / " + nb);
				// The same seam is also found from the neighbour's side, so each seam counts twice
				// when both sides pass.
				joints++;
			}
		}

		// --- Outline: rasterise and flood.
		int loX = Integer.MAX_VALUE, hiX = Integer.MIN_VALUE, loZ = Integer.MAX_VALUE, hiZ = Integer.MIN_VALUE;
		for (Cell c : cells.values()) {
			loX = Math.min(loX, c.dx()); hiX = Math.max(hiX, c.dx());
			loZ = Math.min(loZ, c.dz()); hiZ = Math.max(hiZ, c.dz());
		}
		loX--; hiX++; loZ--; hiZ++; // keep an empty margin so the outside flood can start at pixel 0
		int w = (hiX - loX + 1) * 16, h = (hiZ - loZ + 1) * 16;
		boolean[] solid = new boolean[w * h];
		for (Cell cell : cells.values()) {
			int[][] pl = poly(cell);
			for (int py = 0; py < 16; py++)
				for (int px = 0; px < 16; px++)
					if (inside(pl, px + 0.5, py + 0.5))
						solid[((cell.dz() - loZ) * 16 + py) * w + (cell.dx() - loX) * 16 + px] = true;
		}

		// Pixel 0 lies in the empty margin, so this floods the outside.
		boolean[] outside = flood(solid, w, h, 0);
		// Cell (0, 0) starts at pixel (-loX * 16, -loZ * 16) in the raster.
		int centre = ((-loZ * 16 + oz) * w) + (-loX * 16 + ox);

		int holes = 0;
		for (int i = 0; i < solid.length; i++) if (!solid[i] && !outside[i]) holes++;
		if (hole) {
			// The centre must be air that the outside flood did not reach.
			if (outside[centre] || solid[centre]) throw new IllegalStateException("the ring does not close round its hole");
			// Any enclosed air not connected to the centre is trapped in the wall.
			boolean[] b = flood(solid, w, h, centre);
			int inner = 0; for (boolean x : b) if (x) inner++;
			if (inner != holes) throw new IllegalStateException((holes - inner) + " enclosed air pixels in the ring wall");
		} else if (holes > 0) throw new IllegalStateException(holes + " enclosed air pixels in a disc");
		return joints;
	}

	private static boolean[] flood(boolean[] solid, int w, int h, int start) {
		boolean[] outside = new boolean[solid.length];
		// Each pixel is marked before it is pushed, so the stack never holds more than
		// solid.length entries.
		int[] stack = new int[solid.length];
		// The start pixel is marked even if solid; both callers here pass an air pixel.
		int top = 0; outside[start] = true; stack[top++] = start;
		while (top > 0) {
			int i = stack[--top], x = i % w, y = i / w;
			// Four-connected neighbours; -1 stands for a step off the grid.
			for (int n : new int[] { x + 1 < w ? i + 1 : -1, x > 0 ? i - 1 : -1, y + 1 < h ? i + w : -1, y > 0 ? i - w : -1 })
				if (n >= 0 && !outside[n] && !solid[n]) { outside[n] = true; stack[top++] = n; }
		}
		return outside;
	}

	// ------------------------------------------------------------------------------------

	/** Worst boundary deviation of the fitted quadrant, in sixteenths of a block. */
	public static double deviation(int r) { return deviation(r, r, true, true); }

	public static double deviation(double rx, double rz, boolean cxHalved, boolean czHalved) {
		Circle c = circle(rx, rz, cxHalved, czHalved);
		List<long[]> path = quadrant(c);
		double worst = 0;
		List<long[]> pts = new ArrayList<>();
		// The runs out to both axes are included through their points on the axes. Only vertices
		// are measured, not points along segments.
		pts.add(new long[] { c.ox(), path.get(0)[1] });
		pts.addAll(path);
		pts.add(new long[] { path.get(path.size() - 1)[0], c.oy() });
		for (long[] p : pts) worst = Math.max(worst, Math.abs(c.dev(p[0] - c.ox(), p[1] - c.oy())));
		return worst;
	}
}
