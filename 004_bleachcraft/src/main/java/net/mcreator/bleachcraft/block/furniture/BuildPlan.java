package net.mcreator.bleachcraft.block.furniture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jspecify.annotations.Nullable;

/**
 * The module planner: joints, offsets, facings and stair rows are computed
 * here. This module is pure (ints in, block-state strings out).
 */
public final class BuildPlan {
	public static final String POST = "minecraft:stripped_dark_oak_log";
	public static final String BEAM = "minecraft:stripped_dark_oak_log";
	public static final String INFILL = "minecraft:white_concrete";
	public static final String WINDOW = "bleachcraft:seireitei_wood_framed_window";
	public static final String DEFAULT_STAIR = "bleachcraft:stair_seireitei_timber";
	public static final String FLOATING = "bleachcraft:stair_floating";

	private BuildPlan() {}

	/** One place in a run: the column to occupy and the direction of travel. */
	public record Step(int x, int z, String d) {
		boolean at(int[] c) {
			return x == c[0] && z == c[1];
		}

		long key() {
			return key(x, z);
		}

		static long key(int x, int z) {
			// x fills the high 32 bits and z the low 32. Masking z stops a negative z from
			// sign-extending over x, so every (x, z) pair gets its own key: (1, -1) gives
			// 0x1_FFFFFFFF.
			return ((long) x << 32) ^ (z & 0xffffffffL);
		}
	}

	static String dir(int[] a, int[] b) {
		int dx = b[0] - a[0],
				dz = b[1] - a[1];
		if (dx != 0 && dz != 0)
			throw new IllegalArgumentException("Runs must be straight north-south or east-west");
		return dx != 0 ? (dx > 0 ? "east" : "west") : (dz > 0 ? "south" : "north");
	}

	/**
	 * Any other string, a diagonal included, moves 0 on this axis.
	 */
	public static int dx(String d) { return d.equals("east") ? 1 : d.equals("west") ? -1 : 0; }

	public static int dz(String d) { return d.equals("south") ? 1 : d.equals("north") ? -1 : 0; }

	/** A left turn seen from above: north becomes west. */
	public static String ccw(String d) {
		return switch (d) {
			case "north" -> "west";
			case "west" -> "south";
			case "south" -> "east";
			default -> "north";
		};
	}

	public static String cw(String d) {
		return switch (d) {
			case "north" -> "east";
			case "east" -> "south";
			case "south" -> "west";
			default -> "north";
		};
	}

	public static String opposite(String d) {
		return switch (d) {
			case "north" -> "south";
			case "south" -> "north";
			case "east" -> "west";
			default -> "east";
		};
	}

	private static boolean same(int[] a, int[] b) {
		return a[0] == b[0] && a[1] == b[1];
	}

	/**
	 * The columns of a path, one per cell, each with its direction of travel.
	 * With {@code closed} the last point joins the first; an open run includes
	 * its final point.
	 */
	public static List<Step> run(List<int[]> points, boolean closed) {
		if (points.size() < 2)
			throw new IllegalArgumentException("A run needs at least two points");
		var loop = new ArrayList<int[]>(points);
		// A closed run walks back to the first point without laying it twice; only an open run
		// gets its end cell.
		if (closed) loop.add(points.get(0));
		int[] last = loop.get(loop.size() - 1);
		var cells = new ArrayList<Step>();
		for (int s = 0; s + 1 < loop.size(); s++) {
			int[] a = loop.get(s);
			int[] b = loop.get(s + 1);
			// Repeated consecutive points are skipped, so dir never sees a zero-length segment.
			if (same(a, b)) continue;
			String d = dir(a, b);
			int n = Math.abs(b[0] - a[0]) + Math.abs(b[1] - a[1]);
			// An open path's corner is kept: a 1x4 run from x=10 -> x=13 gets 4 cells.
			int extra = closed || !same(b, last) ? 0 : 1;
			for (int i = 0; i < n + extra; i++) {
				int x = a[0] + dx(d) * i,
						z = a[1] + dz(d) * i;
				// A segment ending on the final point is laid whole, so a following segment would
				// start on that same cell. This check keeps one step per column where segments
				// meet.
				if (cells.isEmpty() || !cells.get(cells.size() - 1).at(new int[] {x, z}))
					cells.add(new Step(x, z, d));
			}
		}
		return cells;
	}

	/** Ray casting point-in-polygon test. */
	static boolean inside(List<double[]> pts, double x, double z) {
		boolean c = false;
		for (int i = 0; i < pts.size(); i++) {
			double ax = pts.get(i)[0], az = pts.get(i)[1];
			double bx = pts.get((i + 1) % pts.size())[0], bz = pts.get((i + 1) % pts.size())[1];
			// The half-open crossing test skips horizontal edges, so bz - az is never zero in the
			// division.
			if (((az > z) != (bz > z)) && x < ax + (z - az) * (bx - ax) / (bz - az))
				c = !c;
		}
		return c;
	}

	private static void put(Map<BlockPos, String> out, int x, int y, int z, String s) {
		out.put(new BlockPos(x, y, z), s);
	}

	/** Window openings. A wall without these builds itself solid. */
	public record Windows(int width, int height, int sill) {
		/**
		 * 4 wide and 3 tall; the first row is 3 above the plate.
		 */
		public static final Windows DEFAULT = new Windows(4, 3, 2);
	}

	/** Everything a perimeter wall needs, named. */
	public record WallOptions(
			List<int[]> points, boolean closed, int baseY,
			List<Integer> storeys, int top, int postEvery, @Nullable Windows windows,
			String post, String beam, String infill, @Nullable String window, @Nullable String foundation) {
		public static WallOptions of(List<int[]> points, boolean closed, int baseY) {
			// Two 7-block storeys, 2 blocks above the top plate, a post at most every 11 cells,
			// and no foundation.
			return new WallOptions(points, closed, baseY,
					List.of(7, 7), 2, 11, Windows.DEFAULT, POST, BEAM, INFILL, WINDOW, null);
		}
	}

	/**
	 * The perimeter corridor wall: posts on the grid, a beam under every plate,
	 * and windows between the posts. Every given point is a post.
	 */
	public static LinkedHashMap<BlockPos, String> wall(WallOptions o) {
		boolean closed = o.closed();
		int y0 = o.baseY();
		var storeys = new ArrayList<Integer>();
		// An empty list falls back to 7, 7. Each storey is at least 2, leaving at least one infill
		// row between plates.
		for (int s : o.storeys().isEmpty() ? List.of(7, 7) : o.storeys()) storeys.add(Math.max(2, s));
		int top = Math.max(0, o.top());
		int every = Math.max(2, o.postEvery());
		List<int[]> pts = o.points();
		var cells = run(pts, closed);
		// The rows of the plate: base, then the top of each storey.
		var beams = new ArrayList<>(List.of(y0));
		for (int s : storeys) beams.add(beams.get(beams.size() - 1) + s);
		// With baseY 64 and storeys 7, 7 the plate rows are 64, 71 and 78. With top 2 the height
		// is 78 - 64 + 1 + 2 = 17, filling y 64 to 80.
		int height = beams.get(beams.size() - 1) - y0 + 1 + top;
		var index = new HashMap<Long, Integer>();
		for (int i = 0; i < cells.size(); i++) index.put(cells.get(i).key(), i);
		var posts = new HashSet<Long>();
		// Every named point IS a post: a window needs one at each end to split on.
		for (int[] p : pts) posts.add(Step.key(p[0], p[1]));
		var vs = new ArrayList<Integer>(); // vertex indices around the loop
		for (int[] p : pts) {
			Integer i = index.get(Step.key(p[0], p[1]));
			if (i != null) vs.add(i);
		}
		// cells.size() stands for the first vertex again; floorMod below wraps it to cell 0.
		if (closed) vs.add(cells.size()); // back to the first vertex
		for (int s = 0; s + 1 < vs.size(); s++) {
			int a = vs.get(s), b = vs.get(s + 1), span = b - a;
			// Each span between vertices is cut into equal bays no longer than every. A span of 23
			// with every 11 gives 3 bays, with posts at a + 8 and a + 15 (23/3 and 46/3 rounded).
			int bays = Math.max(1, (int) Math.ceil((double) span / every));
			for (int k = 1; k < bays; k++)
				posts.add(cells.get(Math.floorMod(a + (int) Math.rint((double) (k * span) / bays), cells.size())).key());
		}
		var ring = new ArrayList<double[]>();
		for (int[] p : pts) ring.add(new double[] {p[0] + 0.5, p[1] + 0.5});
		var out = new LinkedHashMap<BlockPos, String>();
		var beamRows = new TreeSet<>(beams);
		for (var c : cells) {
			for (int y = y0; y < y0 + height; y++) {
				String s;
				// Posts win over plate rows, so a post column is log all the way up; beams lie
				// along the run's axis.
				if (posts.contains(c.key()))
					s = o.post() + "[axis=y]";
				else if (beamRows.contains(y))
					s = o.beam() + "[axis=" + ((c.d().equals("east") || c.d().equals("west")) ? "x" : "z") + "]";
				else
					s = o.infill();
				put(out, c.x(), y, c.z(), s);
			}
			// The foundation sits one block below the base row, under every cell, posts included.
			if (o.foundation() != null && !o.foundation().isEmpty())
				put(out, c.x(), y0 - 1, c.z(), o.foundation());
		}

		// Windows between the posts, facing outward.
		var win = o.windows();
		if (win != null && o.window() != null && !o.window().isEmpty()) {
			int w = win.width(), h = win.height(), sill = win.sill(), n = cells.size();
			var pidx = new ArrayList<Integer>();
			for (int i = 0; i < n; i++) if (posts.contains(cells.get(i).key())) pidx.add(i);
			var pairs = new ArrayList<int[]>();
			for (int i = 0; i + 1 < pidx.size(); i++) pairs.add(new int[] {pidx.get(i), pidx.get(i + 1)});
			if (closed && !pidx.isEmpty())
				pairs.add(new int[] {pidx.get(pidx.size() - 1), pidx.get(0) + n});
			for (var pr : pairs) {
				var bay = new ArrayList<Step>();
				var dirs = new HashSet<String>();
				for (int i = pr[0] + 1; i < pr[1]; i++) {
					bay.add(cells.get(Math.floorMod(i, n)));
					dirs.add(cells.get(Math.floorMod(i, n)).d());
				}
				// A bay needs one infill cell each side of the window and must not turn a corner;
				// otherwise it stays solid.
				if (bay.size() < w + 2 || dirs.size() != 1) continue;
				String d = dirs.iterator().next();
				// Centres the window: a bay of 9 with width 4 gives off 2 and uses cells 2 to 5.
				int off = Math.floorDiv(bay.size() - w, 2);
				var span = bay.subList(Math.max(0, off), Math.max(Math.max(0, off), Math.min(bay.size(), off + w)));
				if (span.isEmpty()) continue;
				String face = outward(span.get(0), d, closed, ring);
				String lft = cw(face), rgt = ccw(face);
				for (int k = 0; k < storeys.size(); k++) {
					int r0 = beams.get(k) + 1 + sill;
					// The top window row, r0 + h - 1, must sit below the next plate. With
					// defaults, a plate at 64 gives rows 67 to 69, under the plate at 71.
					if (r0 + h <= beams.get(k) + storeys.get(k))
						for (int i = 0; i < span.size(); i++) {
							var c = span.get(i);
							for (int j = 0; j < h; j++) {
								boolean left = on(lft, d, i, w), right = on(rgt, d, i, w);
								// down and up link the rows of one column; left and right link
								// cells along the span.
								put(out, c.x(), r0 + j, c.z(), o.window() + "[down=" + (j > 0) + ",facing=" + face
										+ ",left=" + left + ",right=" + right + ",up=" + (j < h - 1) + "]");
							}
						}
				}
			}
		}
		return out;
	}

	private static boolean on(String n, String d, int i, int w) {
		// n is the travel direction or its opposite. The last cell has no neighbour ahead and the
		// first none behind.
		return n.equals(d) ? i < w - 1 : n.equals(opposite(d)) ? i > 0 : false;
	}

	private static String outward(Step c, String d, boolean closed, List<double[]> ring) {
		// An open run has no inside, so its windows always face left of travel.
		if (!closed) return ccw(d);
		for (String n : new String[] {ccw(d), cw(d)})
			if (!inside(ring, c.x() + 0.5 + dx(n) * 0.75, c.z() + 0.5 + dz(n) * 0.75)) return n;
		return ccw(d);
	}

	/** Stair blocks that take the detail state set (open_left/open_right/runner). */
	public static final Set<String> DETAIL_STAIRS =
			Set.of("bleachcraft:stair_seireitei_timber", "bleachcraft:stair_grand");

	/** What a stair lands on when asked to land: material in, flooring out. */
	private static final List<Object[]> LANDINGS = List.of(
			new Object[] {Pattern.compile("floating|steel"), "minecraft:polished_andesite"},
			new Object[] {Pattern.compile("marble|white|ivory|pale"), "minecraft:smooth_quartz"},
			new Object[] {Pattern.compile("granite|grey|slate|charcoal|stone|inlay"), "minecraft:polished_deepslate"},
			new Object[] {Pattern.compile("grand"), "minecraft:dark_oak_planks"},
			new Object[] {null, "minecraft:spruce_planks"});

	public static String landing(String block) {
		String name = block.substring(block.indexOf(':') + 1);
		// Rows are tried in order with a substring search on the name after the namespace, so a
		// name matching several takes the first. The null row catches the rest.
		for (var l : LANDINGS)
			if (l[0] == null || ((Pattern) l[0]).matcher(name).find()) return (String) l[1];
		return "minecraft:spruce_planks";
	}

	public static final String PARAPET = "bleachcraft:las_noches_stair_parapet";

	public static boolean parapetAvailable() {
		return BuiltInRegistries.BLOCK.containsKey(Identifier.parse(PARAPET));
	}

	/** A staircase from start to end, straight or turning one corner as an L. */
	public record StairOptions(int[] start, int[] end, String block, int width,
			String rails, String railStyle, @Nullable String landing, String parapet) {
		public static StairOptions of(int[] start, int[] end) {
			return new StairOptions(start, end, "bleachcraft:stair_seireitei_timber", 1, "both", "timber", null, "none");
		}
	}

	private static String stairState(String block, Map<String, String> p) {
		var sb = new StringBuilder(block).append('[');
		boolean first = true;
		// Keys are written sorted, so the same properties give the same string whatever the map's
		// order. states() caches on that string.
		for (var e : new TreeMap<>(p).entrySet()) {
			if (!first) sb.append(',');
			sb.append(e.getKey()).append('=').append(e.getValue());
			first = false;
		}
		return sb.append(']').toString();
	}

	public static LinkedHashMap<BlockPos, String> stairs(StairOptions o) {
		String block = o.block();
		// Width is held to 1..4.
		int w = Math.min(4, Math.max(1, o.width()));
		String rails = o.rails(), style = o.railStyle();
		String landing = o.landing() == null || o.landing().isEmpty() ? landing(block) : o.landing();
		int x0 = o.start()[0], y0 = o.start()[1], z0 = o.start()[2];
		int x1 = o.end()[0], y1 = o.end()[1], z1 = o.end()[2];
		if (y1 < y0) { // always walk upward: start from the lower end
			int t = x0; x0 = x1; x1 = t; t = y0; y0 = y1; y1 = t; t = z0; z0 = z1; z1 = t;
		}
		// Every stair cell climbs one block, so a rise of 3 needs 4 stair cells. The remaining
		// cells of the path become landings.
		int steps = y1 - y0 + 1;

		// The footprint of the flight: along x first, then along z. A path too
		// short for its rise is refused before anything is placed.
		var path = new ArrayList<int[]>();
		path.add(new int[] {x0, z0});
		Integer turn = null;
		while (path.get(path.size() - 1)[0] != x1)
			path.add(new int[] {path.get(path.size() - 1)[0] + (x1 > x0 ? 1 : -1), z0});
		if (z1 != z0) {
			// The turn is the corner cell, recorded only when the path moved along x before
			// turning to z.
			if (path.size() > 1) turn = path.size() - 1;
			while (path.get(path.size() - 1)[1] != z1)
				path.add(new int[] {x1, path.get(path.size() - 1)[1] + (z1 > z0 ? 1 : -1)});
		}
		if (turn != null && w > 1)
			throw new IllegalArgumentException("A turning staircase is one block wide for now");
		int flat = path.size() - steps;
		if (flat < 0)
			throw new IllegalArgumentException("Too steep: " + steps + " steps need a run of " + steps
					+ " blocks; this one is " + path.size() + ". Move the end " + (-flat) + " further out.");
		if (turn != null && flat < 1)
			throw new IllegalArgumentException("An L staircase needs a landing at the turn: move the end one block further out");
		if (path.size() < 2)
			throw new IllegalArgumentException("A staircase needs its last step beside or beyond its first");

		// Landings: the turn of an L, then the remaining flat cells nearest the
		// middle of the path.
		var landingAt = new HashSet<Integer>();
		if (turn != null) {
			landingAt.add(turn);
			flat--;
		}
		if (flat != 0) {
			// With start (0, 64, 0) and end (5, 67, 0), the path is 6, steps 4, flat 2 and mid 2.
			// Cells 2 and 3 become landings at y 65, and the last step lands on y 67.
			int mid = Math.max(1, Math.floorDiv(path.size() - flat, 2));
			var free = new ArrayList<Integer>();
			// The first and last cells are never landings, so the flight starts and ends on a
			// step.
			for (int i = 1; i < path.size() - 1; i++)
				if (!landingAt.contains(i)) free.add(i);
			// The free cell nearest the middle starts the landing.
			int start = 0;
			for (int k = 1; k < free.size(); k++)
				if (Math.abs(free.get(k) - mid) < Math.abs(free.get(start) - mid)) start = k;
			for (int k = start; k < Math.min(free.size(), start + flat); k++) landingAt.add(free.get(k));
			// Landings are taken from start onward only, so a start near the end of free can leave
			// too few.
			if (landingAt.size() - (turn != null ? 1 : 0) < flat)
				throw new IllegalArgumentException("No room for the landing");
		}

		var out = new LinkedHashMap<BlockPos, String>();
		record Col(boolean landing, int y, List<int[]> row, String d) {}
		var cols = new ArrayList<Col>();
		int y = y0;
		for (int i = 0; i < path.size(); i++) {
			var c = path.get(i);
			String d = i + 1 < path.size() ? dir(c, path.get(i + 1)) : dir(path.get(i - 1), c);
			String right = cw(d); // the row spans perpendicular to travel
			var row = new ArrayList<int[]>();
			// The row widens to the right of travel, so k = 0 is the left edge and k = w - 1 the
			// right. With width 1 one block carries both rails.
			for (int k = 0; k < w; k++) row.add(new int[] {c[0] + dx(right) * k, c[1] + dz(right) * k});
			if (landingAt.contains(i)) {
				// A landing sits one below y, level with the step before it, and does not advance
				// y.
				for (var rc : row) put(out, rc[0], y - 1, rc[1], landing);
				cols.add(new Col(true, y - 1, row, d));
				continue;
			}
			for (int k = 0; k < w; k++) {
				var p = new HashMap<String, String>();
				p.put("facing", d);
				p.put("half", "bottom");
				p.put("shape", "straight");
				p.put("waterlogged", "false");
				p.put("rail_left", k == 0 && (rails.equals("both") || rails.equals("left")) ? style : "none");
				p.put("rail_right", k == w - 1 && (rails.equals("both") || rails.equals("right")) ? style : "none");
				if (DETAIL_STAIRS.contains(block)) {
					p.put("open_left", String.valueOf(k == 0));
					p.put("open_right", String.valueOf(k == w - 1));
					p.put("runner", "true");
				}
				if (block.equals("bleachcraft:stair_floating")) {
					p.remove("waterlogged");
					// Even blocks across the row carry the support: centred on an odd width, to
					// the right on an even one.
					p.put("support", k % 2 != 0 ? "none" : (w % 2 != 0 ? "center" : "right"));
				}
				put(out, row.get(k)[0], y, row.get(k)[1], stairState(block, p));
			}
			cols.add(new Col(false, y, row, d));
			y++;
		}
		if (y - 1 != y1) // the flight must end on its last step
			throw new IllegalArgumentException("Internal: the flight does not end on the last step");
		// Railings stand on the edge cells of every landing; the parapet lines the
		// outside of every step.
		if (!rails.equals("none"))
			for (var col : cols) {
				if (!col.landing()) continue;
				for (int s = 0; s < 2; s++) {
					String side = s == 0 ? "left" : "right";
					int[] cell = s == 0 ? col.row().get(0) : col.row().get(col.row().size() - 1);
					if (rails.equals("both") || rails.equals(side))
						put(out, cell[0], col.y() + 1, cell[1],
								"bleachcraft:railing_" + style + "[facing=" + col.d() + ",side=" + side + ",sloped=false]");
				}
			}
		if (!o.parapet().equals("none")) {
			// Checked only when a parapet is asked for, so stairs without one build even when the
			// block is not registered.
			if (!parapetAvailable())
				throw new IllegalArgumentException("The stair parapet block is not in this version of the add-on");
			for (var col : cols) {
				if (col.landing()) continue; // a railing owns a landing's edge
				for (int s = 0; s < 2; s++) {
					String side = s == 0 ? "left" : "right";
					if (!o.parapet().equals("both") && !o.parapet().equals(side)) continue;
					int[] cell = s == 0 ? col.row().get(0) : col.row().get(col.row().size() - 1);
					String out_ = s == 0 ? ccw(col.d()) : cw(col.d());
					var at = new BlockPos(cell[0] + dx(out_), col.y(), cell[1] + dz(out_));
					// putIfAbsent keeps any stair, landing or railing already planned there. The
					// left parapet goes one block to the ccw side of the row, the right one to the
					// cw side.
					out.putIfAbsent(at, PARAPET + "[facing=" + col.d() + "]");
				}
			}
		}
		return out;
	}

	/** A level rail along a path of points. */
	public record RailingOptions(List<int[]> points, boolean closed, int y, String style, String side) {
		public static RailingOptions of(List<int[]> points, boolean closed, int y) {
			return new RailingOptions(points, closed, y, "timber", "center");
		}
	}

	public static LinkedHashMap<BlockPos, String> railing(RailingOptions o) {
		String style = o.style(), side = o.side();
		int y = o.y();
		if (!side.equals("center") && !side.equals("left") && !side.equals("right"))
			throw new IllegalArgumentException("side is center, left or right");
		var out = new LinkedHashMap<BlockPos, String>();
		for (var c : run(o.points(), o.closed()))
			put(out, c.x(), y, c.z(), "bleachcraft:railing_" + style + "[facing=" + c.d() + ",side=" + side + ",sloped=false]");
		// Each rail turns its own corners: a level rail meeting a perpendicular
		// level rail takes `corner`, and the facing and `side` that fit it.
		if (railCorners() && !side.equals("center")) {
			// Corners are decided from this snapshot, so rewriting one rail never changes what a
			// later rail sees, whatever the iteration order.
			var before = new LinkedHashMap<>(out);
			for (var e : out.entrySet()) {
				var at = e.getKey();
				e.setValue(railingCorner(e.getValue(), d -> before.getOrDefault(at.offset(dx(d), 0, dz(d)), "minecraft:air")));
			}
		}
		return out;
	}

	public static boolean railCorners() {
		Block b = BuiltInRegistries.BLOCK.getValue(Identifier.parse("bleachcraft:railing_timber"));
		return b instanceof RailingBlock && b.getStateDefinition().getProperty("corner") != null;
	}

	/** The outward direction a level rail's side faces. */
	private static @Nullable String railEdge(Map<String, String> p) {
		if ("true".equals(p.get("sloped"))) return null; // sloped rails take no corner
		String f = p.getOrDefault("facing", "east");
		return switch (p.getOrDefault("side", "left")) {
			case "left" -> ccw(f);
			// right faces cw(f), the opposite of left's edge.
			case "right" -> opposite(ccw(f));
			default -> null; // the centre baluster sits on no edge
		};
	}

	/**
	 * Set one rail's corner flag. `diagonal` returns the block state found one
	 * block away from the rail in the given direction.
	 */
	static String railingCorner(String state, Function<String, String> diagonal) {
		String block = name(state);
		var p = props(state);
		String edge = railEdge(p);
		if (edge == null) {
			if ("true".equals(p.get("corner"))) p.put("corner", "false");
			return stairState(block, p);
		}
		// The neighbouring block, when it is a level rail whose side faces the
		// perpendicular way: this is a corner of an L or a U.
		String n = diagonal.apply(opposite(edge));
		// Anything that is not a railing block, air included, gives no edge and so clears the
		// corner.
		String o = BuiltInRegistries.BLOCK.getValue(Identifier.parse(name(n))) instanceof RailingBlock
				? railEdge(props(n)) : null;
		boolean perpendicular = o != null && ((o.equals("east") || o.equals("west"))
				!= (edge.equals("east") || edge.equals("west")));
		if (perpendicular) {
			p.put("facing", o);                               // follow the walk
			// edge is perpendicular to o, so it is ccw(o) or cw(o). The side picked keeps this
			// rail's outward edge unchanged under the new facing.
			p.put("side", edge.equals(ccw(o)) ? "left" : "right");
			p.put("corner", "true");
		} else if ("true".equals(p.get("corner")))
			p.put("corner", "false");                          // re-derived, never trusted
		return stairState(block, p);
	}

	public static String name(String full) {
		int s = full.indexOf('[');
		return s < 0 ? full : full.substring(0, s);
	}

	public static Map<String, String> props(String full) {
		var out = new LinkedHashMap<String, String>();
		int s = full.indexOf('[');
		if (s < 0) return out;
		// Drops the closing bracket. A key without '=' maps to an empty value, and limit 2 keeps
		// any later '=' inside the value.
		for (String kv : full.substring(s + 1, full.length() - 1).split(",")) {
			if (kv.isEmpty()) continue;
			var parts = kv.split("=", 2);
			out.put(parts[0], parts.length > 1 ? parts[1] : "");
		}
		return out;
	}

	public static BlockState state(String full) {
		// A malformed id, an unregistered block, an unknown property or a bad value each throws
		// with the full state text.
		Identifier id = Identifier.tryParse(name(full));
		if (id == null || !BuiltInRegistries.BLOCK.containsKey(id))
			throw new IllegalArgumentException("Unknown block " + name(full));
		Block b = BuiltInRegistries.BLOCK.getValue(id);
		BlockState state = b.defaultBlockState();
		for (var e : props(full).entrySet()) {
			Property<?> prop = b.getStateDefinition().getProperty(e.getKey());
			if (prop == null) throw new IllegalArgumentException(name(full) + " has no property " + e.getKey());
			state = with(state, prop, e.getValue(), full);
		}
		return state;
	}

	private static <T extends Comparable<T>> BlockState with(BlockState s, Property<T> p, String v, String text) {
		return s.setValue(p, p.getValue(v).orElseThrow(() -> new IllegalArgumentException(text + ": " + p.getName() + " cannot be " + v)));
	}

	/** A plan of string states, parsed once per distinct string. */
	public static LinkedHashMap<BlockPos, BlockState> states(Map<BlockPos, String> plan) {
		var cache = new HashMap<String, BlockState>();
		var out = new LinkedHashMap<BlockPos, BlockState>();
		for (var e : plan.entrySet())
			out.put(e.getKey(), cache.computeIfAbsent(e.getValue(), BuildPlan::state));
		return out;
	}

	/** The comparable form of a state: block id, then its properties with keys sorted. */
	public static String canonical(BlockState s) {
		var sb = new StringBuilder(BuiltInRegistries.BLOCK.getKey(s.getBlock()).toString());
		var props = new TreeMap<String, String>();
		// Keys are sorted as stairState writes them. A state with no properties prints as the bare
		// id, without brackets.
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

	private static <T extends Comparable<T>> String value(BlockState s, Property<T> p) {
		return p.getName(s.getValue(p));
	}
}
