package net.mcreator.bleachcraft.story.academy.site;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The field-test site as a pure description.
 *
 * This class generates and validates the layout and writes nothing: a square
 * footprint with a strip and fence round it, a gate with its road, sheds,
 * a plant quadrant with a chimney and tanks, an office, containers, shelters,
 * clutter, wall pipes, fence gaps, lamps and rubble, all kept off the clear
 * circle at the origin. Every returned layout has passed {@link #problem()}.
 */
public final class FieldSiteLayout {
	/** Clear inside this radius of the origin: the technique rings. */
	public static final int   CLEAR_RADIUS       = 15;
	public static final int   KEEP_OUT           = CLEAR_RADIUS + 3;
	/** Half-size range of the footprint, measured from the origin. */
	public static final int   MIN_HALF           = 40;
	public static final int   MAX_HALF           = 47;
	/** Containers are 6 long, 3 wide and 3 tall. */
	public static final int   CONTAINER_LENGTH   = 6;
	public static final int   CONTAINER_WIDTH    = 3;
	public static final int   CONTAINER_HEIGHT   = 3;
	/** Half-width of the gate gap in the fence, along the fence. */
	public static final int   GATE_HALF          = 3;

	static final byte FREE = 0, ROAD = 1, KEEP = 2, BLOCK = 3, FENCE = 4,
			PROP = 5, WALL = 6, FLOOR = 7, OPEN = 8, STRIP = 9, DOCK = 10;

	public final long seed;
	/** Half-size of the footprint from the origin. */
	public final int half;
	public final Side gate;
	/** Gate centreline along the gate's own axis. */
	public final int gateCentre;
	/** Which side of the gate the leaf stands on. */
	public final boolean leafPositive;

	// ---- records ----

	public enum Side {
		NORTH(0, -1), EAST(1, 0), SOUTH(0, 1), WEST(-1, 0);

		public final int dx, dz;

		Side(int dx, int dz) {
			this.dx = dx;
			this.dz = dz;
		}

		public Side opposite() {
			return values()[(ordinal() + 2) % 4];
		}

		public Side clockwise() {
			return values()[(ordinal() + 1) % 4];
		}

		public boolean runsAlongX() {
			return dz != 0;
		}
	}

	public record Rect(int x0, int z0, int x1, int z1) {
		public Rect {
			if (x0 > x1 || z0 > z1)
				throw new IllegalArgumentException("empty rect " + x0 + "," + z0 + " " + x1 + "," + z1);
		}

		public static Rect of(int ax, int az, int bx, int bz) {
			return new Rect(Math.min(ax, bx), Math.min(az, bz), Math.max(ax, bx), Math.max(az, bz));
		}

		public int width() {
			return x1 - x0 + 1;
		}

		public int depth() {
			return z1 - z0 + 1;
		}

		public boolean contains(int x, int z) {
			return x >= x0 && x <= x1 && z >= z0 && z <= z1;
		}

		public Rect grow(int n) {
			return new Rect(x0 - n, z0 - n, x1 + n, z1 + n);
		}

		public boolean overlaps(Rect o) {
			return x0 <= o.x1 && o.x0 <= x1 && z0 <= o.z1 && o.z0 <= z1;
		}

		public double distanceTo(double x, double z) {
			double dx = Math.max(Math.max(x0 - x, 0), x - x1);
			double dz = Math.max(Math.max(z0 - z, 0), z - z1);
			return Math.hypot(dx, dz);
		}

		/** The long axis is X. */
		public boolean alongX() {
			return width() >= depth();
		}

		public int centreX() {
			return (x0 + x1) / 2;
		}

		public int centreZ() {
			return (z0 + z1) / 2;
		}
	}

	public enum ShedStyle {
		TEAL, RUST, GRAY, BRICK
	}

	/**
	 * A one-storey shed in a corner quadrant, with a door in its front face,
	 * an optional roof hole, an optional loading dock and an optional lamp.
	 */
	public record Shed(Rect rect, int wallHeight, ShedStyle style, Side front,
					   boolean dock, int doorAt, int doorWidth,
					   int holeX, int holeZ, int holeRadius,
					   boolean lamp, boolean shutterLow) {
		/** Brick sheds have a flat roof. */
		public boolean flatRoof() {
			return style == ShedStyle.BRICK;
		}

		/** The apron out front. */
		public Rect apron(int depth) {
			return switch (front) {
				case NORTH -> new Rect(rect.x0(), rect.z0() - depth, rect.x1(), rect.z0() - 1);
				case EAST -> new Rect(rect.x1() + 1, rect.z0(), rect.x1() + depth, rect.z1());
				case SOUTH -> new Rect(rect.x0(), rect.z1() + 1, rect.x1(), rect.z1() + depth);
				case WEST -> new Rect(rect.x0() - depth, rect.z0(), rect.x0() - 1, rect.z1());
			};
		}

		/** The loading pad in front of the shed. */
		public Rect dockRect() {
			Rect a = apron(3);
			return front.runsAlongX()
					? new Rect(a.x0() + 1, a.z0(), a.x1() - 1, a.z1())
					: new Rect(a.x0(), a.z0() + 1, a.x1(), a.z1() - 1);
		}

		/** The door runs along the front, centred at doorAt. */
		public int doorFrom() {
			return doorAt - (doorWidth - 1) / 2;
		}

		public int doorTo() {
			return doorFrom() + doorWidth - 1;
		}

		/** Is this coordinate along the front inside the door opening? */
		public boolean inDoor(int along) {
			return along >= doorFrom() && along <= doorTo();
		}

		/** The coordinate along the front face for a perimeter cell. */
		public int along(int x, int z) {
			return front.runsAlongX() ? x : z;
		}

		/** Is this perimeter cell on the front face? */
		public boolean onFront(int x, int z) {
			return switch (front) {
				case NORTH -> z == rect.z0();
				case EAST -> x == rect.x1();
				case SOUTH -> z == rect.z1();
				case WEST -> x == rect.x0();
			};
		}
	}

	/** A container; tier 1 sits on tier 0. */
	public record Container(Rect rect, int tier, int colour) {
	}

	/** A round tank with a ladder on one side and a pipe out the other. */
	public record Tank(int x, int z, int radius, int height, Side ladder, Side pipe) {
	}

	/** A tall chimney on a plinth, with a ladder on one side. */
	public record Chimney(int x, int z, int radius, int height, Side ladder) {
	}

	/** A lamp on an arm; some are unlit. */
	public record Lamp(int x, int z, Side arm, boolean lit) {
	}

	/** A small round mound. */
	public record Rubble(int x, int z, int radius) {
	}

	/** Where the fence here is breached on purpose. */
	public record Gap(Side side, int from, int to) {
	}

	/** A run of pipe along a shed wall, with a downpipe at one end. */
	public record WallPipe(Rect strip, Side out, int downX, int downZ, int height) {
	}

	/** A sentry booth just inside the gate. */
	public record Booth(Rect rect, Side door) {
	}

	/** A post beside the gate. */
	public record Pole(int x, int z) {
	}

	/** An office against one side of the fence, with a stair beside it. */
	public record Office(
			Rect rect,        // outer footprint
			Side front,       // the front face
			Rect stair,       // the stair cells
			Side stairOut,    // the way out from the stair
			Side climb        // the fence side the office backs onto
	) {
	}

	/** A gantry spanning a container stack. */
	public record Gantry(Rect span) {
	}

	/** A small open shelter. */
	public record Shelter(Rect rect) {
	}

	public enum ClutterKind {
		PALLETS, DRUMS, CRATES, SCRAP
	}

	/** A 2x2 patch of clutter: pallets, drums, crates or scrap. */
	public record Clutter(int x, int z, ClutterKind kind) {
	}

	public final List<Shed> sheds = new ArrayList<>();
	public final List<Container> containers = new ArrayList<>();
	public final List<Tank> tanks = new ArrayList<>();
	public final List<Chimney> chimneys = new ArrayList<>();
	public final List<Lamp> lamps = new ArrayList<>();
	public final List<Rubble> rubble = new ArrayList<>();
	public final List<Gap> gaps = new ArrayList<>();
	public final List<WallPipe> pipes = new ArrayList<>();
	public final List<Pole> poles = new ArrayList<>();
	public final List<Office> offices = new ArrayList<>();
	public final List<Gantry> gantries = new ArrayList<>();
	public final List<Shelter> shelters = new ArrayList<>();
	public final List<Clutter> clutter = new ArrayList<>();
	public Booth booth;

	// ---- generation ----

	private final int size;
	private final byte[] cells;
	private final Random random;
	public Rect gateLeaf;

	private FieldSiteLayout(long seed, Random random) {
		this.seed = seed;
		this.random = random;
		this.half = MIN_HALF + random.nextInt(MAX_HALF - MIN_HALF + 1);
		this.gate = Side.values()[random.nextInt(4)];
		this.gateCentre = -4 + random.nextInt(9);
		this.leafPositive = random.nextBoolean();
		this.size = half * 2 + 1;
		this.cells = new byte[size * size];
	}

	/**
	 * Generate and validate. Each attempt derives a fresh random from the
	 * seed; the first layout that passes validation is returned.
	 */
	public static FieldSiteLayout generate(long seed) {
		IllegalStateException last = null;
		// Up to 24 attempts; a plan that throws and a plan that fails problem() are both retried,
		// and the last failure is kept as the cause of the final exception.
		for (int attempt = 0; attempt < 24; attempt++) {
			// Each attempt mixes seed and attempt number into its own Random, so the same seed
			// always yields the same layout, and a failed attempt's draws never leak into the
			// next.
			Random random = new Random(seed * -7046029254386353131L
					+ attempt * -4658895280553007687L + 2685821657736338717L);
			FieldSiteLayout layout = new FieldSiteLayout(seed, random);
			try {
				layout.plan();
				String problem = layout.problem();
				if (problem == null)
					return layout;
				last = new IllegalStateException(problem);
			} catch (IllegalStateException failure) {
				last = failure;
			}
		}
		throw new IllegalStateException("no valid field site layout for seed " + seed, last);
	}

	// ---- cells ----

	public boolean inFootprint(int x, int z) {
		return Math.abs(x) <= half && Math.abs(z) <= half;
	}

	byte cell(int x, int z) {
		// Cells are stored x-major: index (x + half) * size + (z + half). Outside the footprint
		// reads as BLOCK, so scans past the edge never pass as free or walkable.
		return inFootprint(x, z) ? cells[(x + half) * size + (z + half)] : BLOCK;
	}

	private void put(int x, int z, byte value) {
		// Writes outside the footprint are dropped silently, so fills may overhang the edge.
		if (inFootprint(x, z))
			cells[(x + half) * size + (z + half)] = value;
	}

	private void fill(Rect r, byte value) {
		for (int x = r.x0(); x <= r.x1(); x++)
			for (int z = r.z0(); z <= r.z1(); z++)
				put(x, z, value);
	}

	private boolean free(Rect r) {
		// Anything placed through free() keeps two rings clear of the fence: with half 40 a rect
		// must lie within -38..38 on both axes.
		int limit = half - 2;
		if (r.x0() < -limit || r.z0() < -limit || r.x1() > limit || r.z1() > limit)
			return false;
		for (int x = r.x0(); x <= r.x1(); x++)
			for (int z = r.z0(); z <= r.z1(); z++)
				if (cell(x, z) != FREE)
					return false;
		return true;
	}

	/**
	 * Unlike free(), this accepts ROAD and KEEP, used where ground must stay open rather than
	 * unclaimed; it has no inset from the fence.
	 */
	private boolean walkableOrFree(Rect r) {
		for (int x = r.x0(); x <= r.x1(); x++)
			for (int z = r.z0(); z <= r.z1(); z++) {
				if (!inFootprint(x, z))
					return false;
				byte c = cell(x, z);
				if (c != FREE && c != ROAD && c != KEEP)
					return false;
			}
		return true;
	}

	static boolean walkable(byte c) {
		return c == FREE || c == ROAD || c == KEEP || c == FLOOR || c == OPEN || c == DOCK;
	}

	public boolean isRoad(int x, int z) {
		return cell(x, z) == ROAD;
	}

	public boolean onFenceRing(int x, int z) {
		return Math.max(Math.abs(x), Math.abs(z)) == half - 1;
	}

	public boolean fenceOpen(int x, int z) {
		return onFenceRing(x, z) && cell(x, z) == OPEN;
	}

	/** The pillars one step either side of the gate gap. */
	public boolean gatePillar(int x, int z) {
		if (!onFenceRing(x, z))
			return false;
		int[] tu = tu(gate, x, z);
		return tu[1] == half - 1 && Math.abs(tu[0] - gateCentre) == GATE_HALF + 1;
	}

	public boolean propCell(int x, int z) {
		return cell(x, z) == PROP;
	}

	// ---- geometry helpers ----

	/**
	 * Side-relative coordinates: t runs along the side, u runs outward toward
	 * that side's fence.
	 */
	public static int[] tu(Side side, int x, int z) {
		return switch (side) {
			case NORTH -> new int[]{x, -z};
			case EAST -> new int[]{z, x};
			case SOUTH -> new int[]{x, z};
			case WEST -> new int[]{z, -x};
		};
	}

	public static int[] xz(Side side, int t, int u) {
		return switch (side) {
			case NORTH -> new int[]{t, -u};
			case EAST -> new int[]{u, t};
			case SOUTH -> new int[]{t, u};
			case WEST -> new int[]{-u, t};
		};
	}

	/** A rectangle given as a side-relative span, in world coordinates. */
	static Rect sideRect(Side side, int t0, int t1, int u0, int u1) {
		int[] a = xz(side, t0, u0), b = xz(side, t1, u1);
		return Rect.of(a[0], a[1], b[0], b[1]);
	}

	// ---- the plan ----

	private void plan() {
		for (int x = -half; x <= half; x++)
			for (int z = -half; z <= half; z++) {
				// Chebyshev ring: the outermost ring is the strip, the next is the fence, and
				// cells within KEEP_OUT of the origin (a round disc) become KEEP.
				int ring = Math.max(Math.abs(x), Math.abs(z));
				if (ring == half)
					put(x, z, STRIP);
				else if (ring == half - 1)
					put(x, z, FENCE);
				else if (x * x + z * z <= KEEP_OUT * KEEP_OUT)
					put(x, z, KEEP);
			}

		// The gate runs first so its road and gap are written before any building checks free().
		planGate();

		// One random quadrant goes to the plant; the other three get a shed each.
		List<int[]> quadrants = new ArrayList<>(List.of(
				new int[]{1, 1}, new int[]{1, -1}, new int[]{-1, 1}, new int[]{-1, -1}));
		Collections.shuffle(quadrants, random);
		int[] plant = quadrants.remove(0);

		List<ShedStyle> styles = new ArrayList<>(List.of(ShedStyle.TEAL, ShedStyle.RUST, ShedStyle.GRAY));
		Collections.shuffle(styles, random);
		for (int i = 0; i < quadrants.size(); i++)
			planShed(quadrants.get(i), styles.get(i));

		// If no shed got a dock, give one to the first shed whose apron can take it.
		if (sheds.stream().noneMatch(Shed::dock) && !sheds.isEmpty()) {
			for (int i = 0; i < sheds.size(); i++) {
				Shed s = sheds.get(i);
				if (dockFits(s)) {
					Shed docked = new Shed(s.rect(), s.wallHeight(), s.style(), s.front(),
							true, s.doorAt(), s.doorWidth(), s.holeX(), s.holeZ(),
							s.holeRadius(), s.lamp(), s.shutterLow());
					sheds.set(i, docked);
					fill(docked.dockRect(), DOCK);
					break;
				}
			}
		}

		planPlant(plant);
		planOffice();
		planContainers();
		planShelters();
		planClutter();
		planPipes();
		planGaps();
		planLamps();
		planRubble();
	}

	private void planGate() {
		int u = half - 1;
		// The span covers the gap plus one cell each side; those outer two fence cells become
		// BLOCK and are the gate pillars.
		for (int t = gateCentre - GATE_HALF - 1; t <= gateCentre + GATE_HALF + 1; t++) {
			for (int uu = 0; uu <= half; uu++) {
				int[] p = xz(gate, t, uu);
				byte c = cell(p[0], p[1]);
				if (uu == half - 1)
					put(p[0], p[1], Math.abs(t - gateCentre) <= GATE_HALF ? OPEN : BLOCK);
				else if (c != KEEP || uu > CLEAR_RADIUS + 3)
					put(p[0], p[1], ROAD);
			}
		}
		// The leaf stands just inside the fence, to one side of the gap.
		int s = leafPositive ? 1 : -1;
		// Leaf spans GATE_HALF + 2 to GATE_HALF + 6 from the centreline on one side, one row
		// inside the fence: for GATE_HALF 3 that is t offsets 5..9.
		int a = gateCentre + s * (GATE_HALF + 2), b = gateCentre + s * (GATE_HALF + 6);
		gateLeaf = sideRect(gate, Math.min(a, b), Math.max(a, b), u - 1, u - 1);
		fill(gateLeaf, BLOCK);

		// The sentry booth, on the side opposite the leaf.
		int bt0 = gateCentre - s * (GATE_HALF + 3), bt1 = gateCentre - s * (GATE_HALF + 5);
		Rect boothRect = sideRect(gate, Math.min(bt0, bt1), Math.max(bt0, bt1), u - 4, u - 2);
		// The booth is optional; if its cells are taken it is skipped and booth stays null.
		if (free(boothRect)) {
			Side door = sideFacing(gate, s);
			booth = new Booth(boothRect, door);
			fill(boothRect, BLOCK);
		}

		// Poles either side of the gate, on the outer strip.
		for (int side : new int[]{-1, 1}) {
			// Poles stand on the strip itself, u = half, one beyond the pillars at GATE_HALF + 4.
			int[] p = xz(gate, gateCentre + side * (GATE_HALF + 4), half);
			poles.add(new Pole(p[0], p[1]));
			put(p[0], p[1], BLOCK);
		}
		int[] lamp = xz(gate, gateCentre + s * (GATE_HALF + 2), u - 3);
		if (cell(lamp[0], lamp[1]) == FREE) {
			lamps.add(new Lamp(lamp[0], lamp[1], sideFacing(gate, -s), true));
			put(lamp[0], lamp[1], BLOCK);
		}
	}

	/** The side 90 degrees round from the given side, on the given hand. */
	static Side sideFacing(Side side, int sign) {
		return switch (side) {
			case NORTH, SOUTH -> sign > 0 ? Side.EAST : Side.WEST;
			case EAST, WEST -> sign > 0 ? Side.SOUTH : Side.NORTH;
		};
	}

	private boolean dockFits(Shed s) {
		Rect dock = s.dockRect();
		// One less than KEEP_OUT, matching the apron check in shedAt.
		if (dock.distanceTo(0, 0) < KEEP_OUT - 1)
			return false;
		return allIs(dock, KEEP);
	}

	/** The strip from the origin straight out along the road to the gate. */
	public boolean inRoadCorridor(int x, int z) {
		int[] tu = tu(gate, x, z);
		return tu[1] >= 0 && Math.abs(tu[0] - gateCentre) <= GATE_HALF + 1;
	}

	// ---- the sheds ----

	private void planShed(int[] quadrant, ShedStyle style) {
		for (int attempt = 0; attempt < 40; attempt++) {
			boolean hugZ = random.nextBoolean();
			// Every ten failed attempts the length drops by 2, so a shed that keeps failing to fit
			// is tried shorter: 18..26 at first, 12..20 in the last ten.
			int length = 18 + random.nextInt(9) - attempt / 10 * 2;
			int depth = 11 + random.nextInt(5);
			int height = 6 + random.nextInt(3);
			int slide = random.nextInt(7);
			Shed shed = shedAt(quadrant, hugZ, length, depth, height, slide, style, false);
			if (shed != null) {
				commitShed(shed);
				return;
			}
		}
	}

	/**
	 * The shed anchored in this quadrant's corner, or null when it does not
	 * fit. The plant's factory is placed by this too.
	 */
	private Shed shedAt(int[] quadrant, boolean hugZ, int length, int depth,
						int height, int slide, ShedStyle style, boolean factory) {
		int qx = quadrant[0], qz = quadrant[1];
		// Sheds sit with their back four cells in from the footprint edge; with grow(1) in free()
		// they still clear the fence margin.
		int back = half - 4;
		Rect rect;
		Side front;
		if (hugZ) {
			// hugZ puts the long side against the north or south fence and the front faces the
			// centre; otherwise it backs onto east or west.
			int zOuter = qz * back, zInner = zOuter - qz * (depth - 1);
			int xOuter = qx * (back - slide), xInner = xOuter - qx * (length - 1);
			rect = Rect.of(xInner, zInner, xOuter, zOuter);
			front = qz > 0 ? Side.NORTH : Side.SOUTH;
		} else {
			int xOuter = qx * back, xInner = xOuter - qx * (depth - 1);
			int zOuter = qz * (back - slide), zInner = zOuter - qz * (length - 1);
			rect = Rect.of(xInner, zInner, xOuter, zOuter);
			front = qx > 0 ? Side.WEST : Side.EAST;
		}

		if (!free(rect.grow(1)))
			return null;
		if (rect.distanceTo(0, 0) < KEEP_OUT)
			return null;

		// The apron in front must be open ground, so the shed stays reachable.
		Shed shape = new Shed(rect, height, style, front, false, 0, 4, 0, 0, 0, false, false);
		Rect apron = shape.apron(5);
		// The five-deep apron must be open ground so the door stays reachable; commitShed later
		// marks it KEEP so later items avoid it.
		if (!walkableOrFree(apron))
			return null;
		if (apron.distanceTo(0, 0) < KEEP_OUT - 1)
			return null;

		// The door is set off-centre, toward the end nearer the origin.
		boolean alongFront = front.runsAlongX();
		int lo = alongFront ? rect.x0() : rect.z0(), hi = alongFront ? rect.x1() : rect.z1();
		int doorWidth = factory ? 3 + random.nextInt(2) : 4 + random.nextInt(2);
		int span = hi - lo;
		// Needs at least six cells of span besides the door, so the clamp below always leaves two
		// cells of wall plus half the door at each end.
		if (span < doorWidth + 6)
			return null;
		int toward = Math.abs(lo) < Math.abs(hi) ? lo : hi; // end nearer the centre
		// Door offset from the nearer end is 3 + doorWidth / 2 plus up to a third of the span,
		// then clamped. Example: lo 10, hi 27, width 4: toward 10, door at 15..20 before clamping
		// to 14..23.
		int doorAt = toward + (toward == lo ? 1 : -1) * (3 + doorWidth / 2 + random.nextInt(Math.max(1, span / 3)));
		doorAt = Math.max(lo + 2 + doorWidth / 2, Math.min(hi - 2 - doorWidth / 2, doorAt));

		int holeRadius = 0, holeX = 0, holeZ = 0;
		if (random.nextFloat() < (factory ? 0.5f : 0.7f)) {
			holeRadius = 2 + random.nextInt(2);
			// Hole centre keeps 2 cells plus the radius from every wall; Math.max guards nextInt
			// against a non-positive bound.
			holeX = rect.x0() + 2 + holeRadius + random.nextInt(Math.max(1, rect.width() - 4 - 2 * holeRadius));
			holeZ = rect.z0() + 2 + holeRadius + random.nextInt(Math.max(1, rect.depth() - 4 - 2 * holeRadius));
		}
		boolean dock = !factory && random.nextFloat() < 0.5f;
		Shed shed = new Shed(rect, height, style, front, dock, doorAt, doorWidth,
				holeX, holeZ, holeRadius, random.nextFloat() < 0.6f, random.nextBoolean());
		if (dock) {
			Rect d = shed.dockRect();
			// A dock that does not fit is dropped rather than failing the shed.
			if (!free(d) || d.distanceTo(0, 0) < KEEP_OUT - 1)
				shed = new Shed(rect, height, style, front, false, doorAt, doorWidth,
						holeX, holeZ, holeRadius, shed.lamp(), shed.shutterLow());
		}
		return shed;
	}

	private void commitShed(Shed shed) {
		Rect r = shed.rect();
		boolean alongFront = shed.front().runsAlongX();
		for (int x = r.x0(); x <= r.x1(); x++)
			for (int z = r.z0(); z <= r.z1(); z++) {
				boolean border = x == r.x0() || x == r.x1() || z == r.z0() || z == r.z1();
				// An inset ring of props along the walls.
				boolean ring = x == r.x0() + 1 || x == r.x1() - 1
						|| z == r.z0() + 1 || z == r.z1() - 1;
				// Border cells are WALL, the next ring in is PROP and the inside is FLOOR; only
				// FLOOR and OPEN are walkable, so the props would fence off the inside without the
				// door clearing below.
				put(x, z, border ? WALL : ring ? PROP : FLOOR);
			}
		for (int x = r.x0(); x <= r.x1(); x++)
			for (int z = r.z0(); z <= r.z1(); z++) {
				int along = alongFront ? x : z;
				// Only the door plus one cell each side is touched: the door cells on the front
				// become OPEN and props just behind are cleared to FLOOR.
				if (along < shed.doorFrom() - 1 || along > shed.doorTo() + 1)
					continue;
				if (shed.onFront(x, z)) {
					if (shed.inDoor(along))
						put(x, z, OPEN);
				} else if (cell(x, z) == PROP)
					put(x, z, FLOOR); // keep the way in behind the door clear
			}
		Rect apron = shed.apron(5);
		for (int x = apron.x0(); x <= apron.x1(); x++)
			for (int z = apron.z0(); z <= apron.z1(); z++)
				if (cell(x, z) == FREE)
					put(x, z, KEEP);
		if (shed.dock())
			fill(shed.dockRect(), DOCK);
		sheds.add(shed);
	}

	// ---- the plant ----

	private void planPlant(int[] quadrant) {
		// Maybe a brick factory in the plant quadrant.
		Shed factory = null;
		if (random.nextFloat() < 0.75f) {
			// Factory draws happen inside the loop, so failed attempts consume fresh random values
			// each time.
			for (int attempt = 0; attempt < 30 && factory == null; attempt++)
				factory = shedAt(quadrant, random.nextBoolean(), 12 + random.nextInt(5),
						9 + random.nextInt(3), 8 + random.nextInt(2), random.nextInt(5),
						ShedStyle.BRICK, true);
			if (factory != null)
				commitShed(factory);
		}

		// The chimney: near the factory if there is one, else anywhere in the quadrant.
		boolean wantChimney = true;
		if (wantChimney) {
			int height = 22 + random.nextInt(9);
			for (int attempt = 0; attempt < 60; attempt++) {
				int x, z;
				// The first 40 attempts scatter within five cells of the factory; the remaining 20
				// fall back to anywhere in the quadrant from 18 out.
				if (factory != null && attempt < 40) {
					Rect g = factory.rect().grow(5);
					x = g.x0() + random.nextInt(g.width());
					z = g.z0() + random.nextInt(g.depth());
				} else {
					x = quadrant[0] * (18 + random.nextInt(Math.max(1, half - 6 - 18)));
					z = quadrant[1] * (18 + random.nextInt(Math.max(1, half - 6 - 18)));
				}
				Rect plinth = new Rect(x - 3, z - 3, x + 3, z + 3);
				// The plinth is 7x7 and needs a free one-cell margin and two extra cells clear of
				// KEEP_OUT.
				if (!free(plinth.grow(1)) || plinth.distanceTo(0, 0) < KEEP_OUT + 2)
					continue;
				chimneys.add(new Chimney(x, z, 2, height, Side.values()[random.nextInt(4)]));
				fill(plinth, BLOCK);
				break;
			}
		}

		// Tanks: more of them when there is no chimney.
		int tanks = chimneys.isEmpty() ? 1 + random.nextInt(2) : random.nextInt(3);
		for (int i = 0; i < tanks; i++)
			placeTank(quadrant);

		// With neither chimney nor tank, try one tank in any quadrant.
		if (chimneys.isEmpty() && this.tanks.isEmpty()) {
			for (int[] q : new int[][]{{1, 1}, {1, -1}, {-1, 1}, {-1, -1}})
				if (placeTank(q))
					return;
		}
	}

	private boolean placeTank(int[] quadrant) {
		int radius = 3 + random.nextInt(2);
		for (int attempt = 0; attempt < 80; attempt++) {
			int reach = half - 5 - radius;
			// Returns false before any draw when the footprint is too small to place a tank
			// outside KEEP_OUT.
			if (reach <= KEEP_OUT)
				return false;
			int x = quadrant[0] * (radius + random.nextInt(reach - radius));
			int z = quadrant[1] * (radius + random.nextInt(reach - radius));
			Side ladder = Side.values()[random.nextInt(4)];
			Side pipe = ladder.opposite();
			Rect body = new Rect(x - radius - 1, z - radius - 1, x + radius + 1, z + radius + 1);
			int pr = radius + 4;
			// The pipe runs out from the tank edge to radius + 4 on the side opposite the ladder.
			Rect pipeCells = Rect.of(x + pipe.dx * (radius + 1), z + pipe.dz * (radius + 1),
					x + pipe.dx * pr, z + pipe.dz * pr);
			if (!free(body.grow(1)) || !free(pipeCells.grow(1)))
				continue;
			if (body.distanceTo(0, 0) < KEEP_OUT + 1)
				continue;
			int lx = x + ladder.dx * (radius + 1), lz = z + ladder.dz * (radius + 1);
			tanks.add(new Tank(x, z, radius, 7 + random.nextInt(4), ladder, pipe));
			for (int cx = body.x0(); cx <= body.x1(); cx++)
				for (int cz = body.z0(); cz <= body.z1(); cz++) {
					double d = Math.hypot(cx - x, cz - z);
					// Only cells within radius + 0.5 of the centre are blocked, giving a rough
					// disc; the ladder cell is blocked separately.
					if (d < radius + 0.5)
						put(cx, cz, BLOCK);
				}
			put(lx, lz, BLOCK);
			fill(pipeCells, BLOCK);
			return true;
		}
		return false;
	}

	// ---- containers ----

	private void planContainers() {
		int groups = 4 + random.nextInt(4);
		int placed = 0;
		for (int attempt = 0; attempt < 400 && placed < groups; attempt++) {
			boolean alongX = random.nextBoolean();
			int count = 1 + random.nextInt(4);
			int w = alongX ? CONTAINER_LENGTH : CONTAINER_WIDTH * count;
			int d = alongX ? CONTAINER_WIDTH * count : CONTAINER_LENGTH;
			int limit = half - 3;
			// Rect origin range keeps the group within half - 3 of the centre; the +2 makes the
			// far edge reachable.
			int x0 = -limit + random.nextInt(2 * limit - w + 2);
			int z0 = -limit + random.nextInt(2 * limit - d + 2);
			Rect group = new Rect(x0, z0, x0 + w - 1, z0 + d - 1);
			if (!free(group.grow(1)) || group.distanceTo(0, 0) < KEEP_OUT + 1)
				continue;

			List<Rect> lower = new ArrayList<>();
			for (int i = 0; i < count; i++) {
				Rect c = alongX
						? new Rect(x0, z0 + i * CONTAINER_WIDTH, x0 + CONTAINER_LENGTH - 1, z0 + i * CONTAINER_WIDTH + CONTAINER_WIDTH - 1)
						: new Rect(x0 + i * CONTAINER_WIDTH, z0, x0 + i * CONTAINER_WIDTH + CONTAINER_WIDTH - 1, z0 + CONTAINER_LENGTH - 1);
				lower.add(c);
				containers.add(new Container(c, 0, random.nextInt(6)));
			}
			float roll = random.nextFloat();
			if (count >= 2 && roll < 0.45f) {
				// A crosswise container on top, bridging the row.
				int off = random.nextInt(4);
				// The crosswise top container starts up to 3 cells along the row, so it may
				// overhang the single row below.
				Rect top = alongX
						? new Rect(x0 + off, z0, x0 + off + CONTAINER_WIDTH - 1, z0 + CONTAINER_LENGTH - 1)
						: new Rect(x0, z0 + off, x0 + CONTAINER_LENGTH - 1, z0 + off + CONTAINER_WIDTH - 1);
				containers.add(new Container(top, 1, random.nextInt(6)));
			} else if (roll < 0.8f) {
				Rect top = lower.get(random.nextInt(count));
				containers.add(new Container(top, 1, random.nextInt(6)));
			}
			// The whole group footprint is blocked once; top-tier containers add no cells of their
			// own.
			fill(group, BLOCK);

			// At most one gantry, over a stack of two or more.
			if (gantries.isEmpty() && count >= 2 && random.nextFloat() < 0.6f) {
				// The gantry span is one cell wider than the group; only its four corner legs
				// become BLOCK.
				Rect span = group.grow(1);
				gantries.add(new Gantry(span));
				for (int[] leg : new int[][]{{span.x0(), span.z0()}, {span.x1(), span.z0()},
						{span.x0(), span.z1()}, {span.x1(), span.z1()}})
					put(leg[0], leg[1], BLOCK);
			}
			placed++;
		}
	}

	// ---- the office ----

	private void planOffice() {
		for (int attempt = 0; attempt < 120; attempt++) {
			Side side = Side.values()[random.nextInt(4)];
			// t0 is drawn so the ten-long office and its stair stay within half - 6 of the centre.
			int t0 = -(half - 6) + random.nextInt(Math.max(1, 2 * (half - 6) - 10));
			Rect rect = sideRect(side, t0, t0 + CONTAINER_LENGTH + 3, half - 10, half - 4);
			boolean high = random.nextBoolean();
			int st = high ? t0 + CONTAINER_LENGTH + 4 : t0 - 1;
			Rect stair = sideRect(side, st, st, half - 10, half - 5);
			if (!free(rect.grow(1)) || !free(stair.grow(1)))
				continue;
			if (rect.distanceTo(0, 0) < KEEP_OUT + 2)
				continue;
			// The ground in front of the office must be open.
			Side front = side.opposite();
			// The apron is three deep directly in front of the office, toward the centre.
			Rect apron = sideRect(side, t0, t0 + CONTAINER_LENGTH + 3, half - 13, half - 11);
			if (!walkableOrFree(apron))
				continue;
			Side out = sideFacing(side, high ? 1 : -1);
			offices.add(new Office(rect, front, stair, out, side));
			fill(rect, BLOCK);
			fill(stair, BLOCK);
			// The cell beyond the stair's end in the exit direction is blocked too.
			fill(new Rect(stair.x0() + out.dx, stair.z0() + out.dz,
					stair.x1() + out.dx, stair.z1() + out.dz), BLOCK);
			for (int x = apron.x0(); x <= apron.x1(); x++)
				for (int z = apron.z0(); z <= apron.z1(); z++)
					if (cell(x, z) == FREE)
						put(x, z, KEEP);
			return;
		}
	}

	// ---- shelters ----

	private void planShelters() {
		int wanted = 1 + random.nextInt(2);
		for (int attempt = 0; attempt < 200 && shelters.size() < wanted; attempt++) {
			boolean alongX = random.nextBoolean();
			int w = alongX ? 7 : 4;
			int d = alongX ? 4 : 7;
			int limit = half - 3;
			int x0 = -limit + random.nextInt(2 * limit - w + 2);
			int z0 = -limit + random.nextInt(2 * limit - d + 2);
			Rect rect = new Rect(x0, z0, x0 + w - 1, z0 + d - 1);
			if (!free(rect.grow(1)) || rect.distanceTo(0, 0) < KEEP_OUT + 1)
				continue;
			shelters.add(new Shelter(rect));
			fill(rect, BLOCK);
		}
	}

	// ---- clutter ----

	private void planClutter() {
		int wanted = 7 + random.nextInt(6);
		ClutterKind[] kinds = ClutterKind.values();
		for (int attempt = 0; attempt < 400 && clutter.size() < wanted; attempt++) {
			int limit = half - 3;
			// nextInt(2 * limit) keeps x + 1 within limit, so the 2x2 patch fits.
			int x = -limit + random.nextInt(2 * limit), z = -limit + random.nextInt(2 * limit);
			Rect rect = new Rect(x, z, x + 1, z + 1);
			// Only on free ground with a margin, away from the centre.
			if (!free(rect.grow(1)) || rect.distanceTo(0, 0) < KEEP_OUT + 1)
				continue;
			clutter.add(new Clutter(x, z, kinds[random.nextInt(kinds.length)]));
			fill(rect, BLOCK);
		}
	}

	// ---- pipes ----

	private void planPipes() {
		List<Shed> order = new ArrayList<>(sheds);
		Collections.shuffle(order, random);
		int wanted = 1 + random.nextInt(2);
		for (Shed shed : order) {
			if (pipes.size() >= wanted)
				break;
			Rect r = shed.rect();
			List<Side> walls = new ArrayList<>();
			for (Side s : Side.values())
				if (s != shed.front())
					walls.add(s);
			Collections.shuffle(walls, random);
			for (Side out : walls) {
				Rect strip = switch (out) {
					case NORTH -> new Rect(r.x0() + 1, r.z0() - 1, r.x1() - 1, r.z0() - 1);
					case EAST -> new Rect(r.x1() + 1, r.z0() + 1, r.x1() + 1, r.z1() - 1);
					case SOUTH -> new Rect(r.x0() + 1, r.z1() + 1, r.x1() - 1, r.z1() + 1);
					case WEST -> new Rect(r.x0() - 1, r.z0() + 1, r.x0() - 1, r.z1() - 1);
				};
				// A strip beside a side or back wall must be open; cells already BLOCK are
				// refused.
				if (!walkableOrFree(strip))
					continue;
				// The downpipe goes at a random end of the strip, or the other
				// end if that one is taken.
				boolean high = random.nextBoolean();
				int downX = high ? strip.x1() : strip.x0();
				int downZ = high ? strip.z1() : strip.z0();
				if (cell(downX, downZ) != FREE) {
					downX = high ? strip.x0() : strip.x1();
					downZ = high ? strip.z0() : strip.z1();
					if (cell(downX, downZ) != FREE)
						continue;
				}
				// Pipe height is at most 4 and two below the shed's walls, so a 6-high shed gets
				// 4.
				pipes.add(new WallPipe(strip, out, downX, downZ, Math.min(4, shed.wallHeight() - 2)));
				put(downX, downZ, BLOCK);
				break;
			}
		}
	}

	// ---- fence gaps ----

	private void planGaps() {
		int wanted = 2 + random.nextInt(2);
		for (int attempt = 0; attempt < 120 && gaps.size() < wanted; attempt++) {
			Side side = Side.values()[random.nextInt(4)];
			int width = 3 + random.nextInt(2);
			// Gaps start at least 8 cells in from each corner.
			int t0 = -(half - 8) + random.nextInt(2 * (half - 8) - width);
			int t1 = t0 + width - 1;
			// Not near the gate.
			if (side == gate && Math.abs((t0 + t1) / 2 - gateCentre) < GATE_HALF + 11)
				continue;
			boolean clash = false;
			for (Gap g : gaps)
				if (g.side() == side && !(t1 + 6 < g.from() || t0 > g.to() + 6))
					clash = true;
			if (clash)
				continue;
			// Open ground inside the gap.
			Rect apron = sideRect(side, t0, t1, half - 5, half - 2);
			if (!walkableOrFree(apron))
				continue;
			Rect fence = sideRect(side, t0, t1, half - 1, half - 1);
			// Every cell of the stretch must still be plain FENCE, so a gap never merges with the
			// gate or its pillars.
			if (!allIs(fence, FENCE))
				continue;
			gaps.add(new Gap(side, t0, t1));
			fill(fence, OPEN);
			for (int x = apron.x0(); x <= apron.x1(); x++)
				for (int z = apron.z0(); z <= apron.z1(); z++)
					if (cell(x, z) == FREE)
						put(x, z, KEEP);
		}
	}

	private boolean allIs(Rect r, byte value) {
		for (int x = r.x0(); x <= r.x1(); x++)
			for (int z = r.z0(); z <= r.z1(); z++)
				if (cell(x, z) != value)
					return false;
		return true;
	}

	// ---- lamps ----

	private void planLamps() {
		// A ring of lamps just outside the clear circle, off the road.
		int count = 5 + random.nextInt(3);
		double start = random.nextDouble() * Math.PI * 2;
		int first = lamps.size();
		for (int i = 0; i < count; i++) {
			double angle = start + i * Math.PI * 2 / count + (random.nextDouble() - 0.5) * 0.5;
			// Radius 17.5..19.3 puts the ring just past CLEAR_RADIUS + 1, the disc problem()
			// checks, and near KEEP_OUT.
			double radius = CLEAR_RADIUS + 2.5 + random.nextDouble() * 1.8;
			int x = (int) Math.round(Math.cos(angle) * radius);
			int z = (int) Math.round(Math.sin(angle) * radius);
			// Rounding can pull a point inside the checked disc or onto the road, so those are
			// skipped; the ring may end up with fewer lamps than drawn.
			if (x * x + z * z <= (CLEAR_RADIUS + 1) * (CLEAR_RADIUS + 1) || inRoadCorridor(x, z))
				continue;
			byte c = cell(x, z);
			if (c != KEEP && c != FREE)
				continue;
			// The arm points toward the centre.
			Side arm = Math.abs(x) >= Math.abs(z)
					? (x > 0 ? Side.WEST : Side.EAST) : (z > 0 ? Side.NORTH : Side.SOUTH);
			lamps.add(new Lamp(x, z, arm, random.nextFloat() < 0.6f));
			put(x, z, BLOCK);
		}
		// At least two lit, and with three or more, at least one unlit.
		List<Lamp> ring = lamps.subList(first, lamps.size());
		// The loop lights unlit lamps from the start until two are lit, or the ring runs out.
		for (int i = 0; i < ring.size() && ring.stream().filter(Lamp::lit).count() < 2; i++) {
			Lamp l = ring.get(i);
			if (!l.lit())
				ring.set(i, new Lamp(l.x(), l.z(), l.arm(), true));
		}
		// With three or more all lit, the last one is switched off.
		if (ring.size() >= 3 && ring.stream().allMatch(Lamp::lit)) {
			Lamp l = ring.get(ring.size() - 1);
			ring.set(ring.size() - 1, new Lamp(l.x(), l.z(), l.arm(), false));
		}
	}

	// ---- rubble ----

	private void planRubble() {
		int count = 9 + random.nextInt(6);
		for (int attempt = 0; attempt < 300 && rubble.size() < count; attempt++) {
			int radius = random.nextFloat() < 0.7f ? 1 : 2;
			int limit = half - 3;
			// nextInt(2 * limit + 1) covers -limit..limit inclusive.
			int x = -limit + random.nextInt(2 * limit + 1);
			int z = -limit + random.nextInt(2 * limit + 1);
			Rect box = new Rect(x - radius, z - radius, x + radius, z + radius);
			if (!free(box) || box.distanceTo(0, 0) < KEEP_OUT)
				continue;
			rubble.add(new Rubble(x, z, radius));
			for (int cx = box.x0(); cx <= box.x1(); cx++)
				for (int cz = box.z0(); cz <= box.z1(); cz++) {
					int dx = cx - x, dz = cz - z;
					// The + 1 rounds the disc: radius 1 fills the full 3x3 box, radius 2 the 5x5
					// less its corners.
					if (dx * dx + dz * dz <= radius * radius + 1)
						put(cx, cz, BLOCK);
				}
		}
	}

	// ---- validation ----

	public String problem() {
		if (sheds.size() < 3)
			return "only " + sheds.size() + " sheds";
		if (sheds.stream().noneMatch(Shed::dock))
			return "no loading dock";
		if (tanks.isEmpty() && chimneys.isEmpty())
			return "no chimney or tank";
		if (containers.size() < 4)
			return "only " + containers.size() + " containers";
		if (gaps.isEmpty())
			return "no fence gaps";
		if (lamps.size() < 4)
			return "only " + lamps.size() + " lamps";

		// The central circle must be walkable throughout.
		for (int x = -CLEAR_RADIUS; x <= CLEAR_RADIUS; x++)
			for (int z = -CLEAR_RADIUS; z <= CLEAR_RADIUS; z++)
				if (x * x + z * z <= (CLEAR_RADIUS + 1) * (CLEAR_RADIUS + 1) && !walkable(cell(x, z)))
					return "circle blocked at " + x + "," + z;

		// The gate, every gap and every shed must be reachable from the centre.
		boolean[] seen = reach();
		// Reachability is tested one cell inside the fence, since the fence ring itself is only
		// walkable where OPEN.
		int[] gateIn = xz(gate, gateCentre, half - 2);
		if (!reached(seen, gateIn[0], gateIn[1]))
			return "gate not reachable";
		for (Gap g : gaps) {
			int[] in = xz(g.side(), (g.from() + g.to()) / 2, half - 2);
			if (!reached(seen, in[0], in[1]))
				return "gap on " + g.side() + " not reachable";
		}
		// The shed centre is FLOOR and reached only through the door and cleared cells behind it.
		for (Shed s : sheds)
			if (!reached(seen, s.rect().centreX(), s.rect().centreZ()))
				return "shed at " + s.rect() + " not reachable";
		return null;
	}

	private boolean reached(boolean[] seen, int x, int z) {
		return inFootprint(x, z) && seen[(x + half) * size + (z + half)];
	}

	/**
	 * Breadth-first flood from the origin over walkable cells, four-way steps only; the outer
	 * strip ring is never entered, so a route counts only if it stays inside the fence ring or
	 * passes through an OPEN fence cell.
	 */
	boolean[] reach() {
		boolean[] seen = new boolean[size * size];
		ArrayDeque<int[]> queue = new ArrayDeque<>();
		queue.add(new int[]{0, 0});
		seen[half * size + half] = true;
		int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
		while (!queue.isEmpty()) {
			int[] p = queue.poll();
			for (int[] s : steps) {
				int x = p[0] + s[0], z = p[1] + s[1];
				if (!inFootprint(x, z) || Math.max(Math.abs(x), Math.abs(z)) >= half)
					continue;     // the strip is not walked
				int i = (x + half) * size + (z + half);
				if (!seen[i] && walkable(cells[i])) {
					seen[i] = true;
					queue.add(new int[]{x, z});
				}
			}
		}
		return seen;
	}

	/** One-line summary of the layout. */
	public String describe() {
		return "seed " + seed + ", footprint " + size + "x" + size + ", gate " + gate + "@" + gateCentre
				+ ", sheds " + sheds.stream().map(s -> s.style() + (s.dock() ? "+dock" : "") + (s.holeRadius() > 0 ? "+hole" : "")
					+ " " + s.rect().width() + "x" + s.rect().depth() + " front " + s.front()).toList()
				+ ", chimneys " + chimneys.size() + ", tanks " + tanks.size() + ", containers " + containers.size()
				+ ", lamps " + lamps.size() + " (" + lamps.stream().filter(Lamp::lit).count() + " lit)"
				+ ", gaps " + gaps.size() + ", rubble " + rubble.size() + ", pipes " + pipes.size()
				+ ", offices " + offices.size() + ", gantries " + gantries.size()
				+ ", shelters " + shelters.size() + ", clutter " + clutter.size();
	}
}
