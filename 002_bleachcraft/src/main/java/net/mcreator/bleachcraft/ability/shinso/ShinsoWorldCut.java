package net.mcreator.bleachcraft.ability.shinso;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.explode.ExplodeUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.ParryService;
import net.mcreator.bleachcraft.combat.scaling.ReleaseDamage;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactConfig;
import net.mcreator.bleachcraft.combat.terrain.CombatTerrainDestructionService;
import net.mcreator.bleachcraft.combat.terrain.TerrainRebuildService;
import net.mcreator.bleachcraft.network.ShinsoCutPayload;
import net.mcreator.bleachcraft.world.instance.Instances;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** The Shinso release cut: the blade path sampled over the cut, every cell its edge sweeps
 *  ({@code slit}), those cells grouped into column pieces ({@code plan}) with their fall clock
 *  ({@code fall}/{@code topple}), and the server-side job that removes the blocks, sends the pieces
 *  to nearby players and hurts the entities the blade passes through.
 */
public final class ShinsoWorldCut {
	/** Block caps for a cut. */
	public static final int RELEASE_CAP = 6000, G_CAP = 3000;
	/** A column above a cut cell joins a piece only if it is at most this tall. */
	public static final int COLUMN_MAX = 12;
	/** A piece spans at most this many blocks along x and along z. */
	public static final int PIECE_SPAN = 12;
	/** Columns join a piece only when cut within this many seconds of its first column. */
	public static final double PIECE_DT = 0.3;
	/** Spacing of the points along the blade line, in blocks. */
	public static final double POINT_STEP = 0.5;
	/** Time step for sampling the blade path (60 Hz). */
	public static final double SAMPLE_STEP = 1.0 / 60.0;
	/** Sub-block sweep spacing, so the slit doesn't gap at any swing speed. */
	public static final double SWEEP_SPACING = 0.4;
	/** Below this extension the blade cuts nothing. */
	public static final double MIN_EXT = 1.0;
	/** Block removals allowed per server tick for one job. */
	public static final int PER_TICK = 1500;
	/** Radius around the cut origin that receives the piece packets. */
	public static final double RANGE = 192.0;
	/** How far an entity's box is grown when tested against the swept points. */
	public static final double TUBE = 0.25;
	/**
	 * Kinds returned by World. SOFT is a block without a collision shape.
	 */
	public static final int AIR = 0, SOLID = 1, SOFT = 2, FIXED = 3;
	private static final ResourceKey<DamageType> CUT_TYPE = ResourceKey.create(Registries.DAMAGE_TYPE,
			Identifier.fromNamespaceAndPath("bleachcraft", "shinso_cut"));

	/** Block classification used by the planner. */
	@FunctionalInterface
	public interface World {
		/** AIR/SOLID/SOFT, or FIXED for unloaded, protected, fluid or block-entity blocks. */
		int kind(int x, int y, int z);
	}

	/** Blade points (cast-local) at clip time {@code t}, or {@code null} when there is no cutting line. */
	@FunctionalInterface
	public interface BladeSource {
		double[][] pointsAt(double t);
	}

	/** Receives each swept point with its time and flat sweep direction. */
	@FunctionalInterface
	public interface SweepVisitor {
		void visit(double x, double y, double z, double t, double dx, double dz);
	}

	/** The blade of {@code clip} as a sampler over clip time, {@code null} when the clip has no track. */
	public static BladeSource track(ShinsoMoves.Clip clip, ShinsoCastBlade.Live live) {
		ShinsoTracks.Track track = clip == null ? null : ShinsoTracks.track(clip.name());
		if (track == null) return null;
		// A null live state is sampled as NONE.
		ShinsoCastBlade.Live lv = live == null ? ShinsoCastBlade.Live.NONE : live;
		return t -> {
			ShinsoCastBlade.Now n = ShinsoCastBlade.atClip(clip, track, new ShinsoCastBlade.Clock(t, -1, 0), lv);
			// Below this extension the blade hasn't touched the ground yet (equal to {@link #MIN_EXT}).
			return n == null || n.ext() < ShinsoWorldCut.MIN_EXT ? null : points(n.line());
		};
	}

	/** The blade's line as points (cast-local): from {@code y1} out to the run, then the tip. */
	public static double[][] points(ShinsoBlade.Line line) {
		double y1 = line.shape.y1();
		double blocks = Math.max(0, (line.run - y1) * line.frame.unit());
		int n = Math.max(1, (int) Math.ceil(blocks / POINT_STEP));
		double[][] out = new double[n + 2][];
		for (int i = 0; i <= n; i++) out[i] = line.point(y1 + (line.run - y1) * i / n);
		out[n + 1] = line.tip.clone();
		return out;
	}

	/** One blade line at cut time {@code t}, in world space. */
	public record Line(double t, double[][] points) {}

	/** {@link #track} sampled across {@code [from, to]} and moved into the world. Times without a
	 *  cutting line become empty lines. */
	public static List<Line> lines(BladeSource blade, double from, double to, Vec3 origin, float yaw) {
		List<Line> out = new ArrayList<>();
		if (blade == null || to <= from) return out;
		// The epsilon stops rounding from adding a sample. From 0 to 0.5 s gives n = 30, that is
		// 31 samples including both ends.
		int n = Math.max(1, (int) Math.ceil((to - from) / SAMPLE_STEP - 1e-9));
		for (int i = 0; i <= n; i++) {
			double t = from + (to - from) * i / n;
			double[][] cast = blade.pointsAt(t);
			// An empty line ends the sweep run, so the blade is never joined across a gap in the
			// cutting line.
			if (cast == null || cast.length < 2) { out.add(new Line(t, new double[0][])); continue; }
			double[][] world = new double[cast.length][];
			for (int k = 0; k < cast.length; k++) {
				Vec3 w = ShinsoCastBlade.toWorld(cast[k], origin, yaw);
				world[k] = new double[] {w.x, w.y, w.z};
			}
			out.add(new Line(t, world));
		}
		return out;
	}

	/** The span of {@code clip} over which the blade extension reaches {@code minExt} ({@code null} when it
	 *  never does). */
	public static double[] window(ShinsoMoves.Clip clip, double minExt) {
		if (clip == null) return null;
		double a = Double.NaN, b = Double.NaN;
		// Sampled at half SAMPLE_STEP, and the epsilon keeps the clip's last instant in range.
		// Only the first and last times above minExt are kept, so a dip in between still lies
		// inside the span.
		for (double t = 0; t <= clip.length() + 1e-9; t += SAMPLE_STEP / 2) {
			if (ShinsoMoves.extAt(clip, t) >= minExt) {
				if (Double.isNaN(a)) a = t;
				b = t;
			}
		}
		return Double.isNaN(a) ? null : new double[] {a, b};
	}

	/** A swept cell: {@code t} and {@code dx,dz} belong to the earliest line that touched it. */
	public record Cell(long pos, double t, double dx, double dz) {
		public int x() { return BlockPos.getX(pos); }
		public int y() { return BlockPos.getY(pos); }
		public int z() { return BlockPos.getZ(pos); }
	}

	/** Walks the surface swept between consecutive lines at {@code spacing}. The first line of a run is
	 *  resampled along its length; after that each point is joined to the matching point of the previous
	 *  line. */
	public static void sweep(List<Line> lines, double spacing, SweepVisitor visitor) {
		Line prev = null;
		for (Line line : lines) {
			// A line with fewer than 2 points ends the run; the next usable line is resampled
			// afresh.
			if (line.points().length < 2) { prev = null; continue; }
			double[] axis = flat(sub(line.points()[line.points().length - 1], line.points()[0]));
			if (prev == null) {
				for (double[] p : resample(line.points(), spacing)) visitor.visit(p[0], p[1], p[2], line.t(), axis[0], axis[1]);
				prev = line;
				continue;
			}
			// Each pair is split into as many points as the denser of the two lines needs, so
			// neither line is undersampled.
			int m = Math.max(count(prev.points(), spacing), count(line.points(), spacing));
			for (int i = 0; i <= m; i++) {
				double u = (double) i / m;
				double[] a = along(prev.points(), u), b = along(line.points(), u);
				double[] d = sub(b, a);
				double len = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
				double[] dir = flat(d);
				// a point that didn't move horizontally takes the line's own direction
				if (dir[0] == 0 && dir[1] == 0) dir = axis;
				int steps = Math.max(1, (int) Math.ceil(len / spacing));
				// s starts at 1 because the previous line's own point was already visited.
				for (int s = 1; s <= steps; s++) {
					double k = (double) s / steps;
					visitor.visit(a[0] + d[0] * k, a[1] + d[1] * k, a[2] + d[2] * k,
							prev.t() + (line.t() - prev.t()) * k, dir[0], dir[1]);
				}
			}
			prev = line;
		}
	}

	/** Every block cell the blade sweeps, each with its earliest touch, sorted by time. */
	public static List<Cell> slit(List<Line> lines) {
		Map<Long, Cell> cells = new LinkedHashMap<>();
		sweep(lines, SWEEP_SPACING, (x, y, z, t, dx, dz) -> {
			// Math.floor, not an int cast, so negative coordinates land in the right cell: -0.5
			// goes to -1, not 0.
			long key = BlockPos.asLong((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
			Cell had = cells.get(key);
			// Only the earliest touch is kept, together with that touch's sweep direction.
			if (had == null || t < had.t()) cells.put(key, new Cell(key, t, dx, dz));
		});
		List<Cell> out = new ArrayList<>(cells.values());
		out.sort((a, b) -> Double.compare(a.t(), b.t()));
		return out;
	}

	/** The blocks above one cut cell, from {@code bottom} to {@code top}. */
	public record Column(int x, int z, long slit, int bottom, int top, double t, double dx, double dz) {}

	/** A connected group of columns the blade cut free, animated as one unit. {@code blocks} are the member
	 *  blocks' world positions, {@code slit} the cut cells under them; {@code dx,dz} is the flat fall
	 *  direction and {@code drop} how far it sinks. */
	public record Piece(double t, double dx, double dz, int minX, int minZ, int maxX, int maxZ,
	                    int baseY, int topY, double pivotX, double pivotZ, int drop,
	                    long[] blocks, long[] slit) {
		public int height() { return topY - baseY + 1; }
	}

	/** How far a piece slides and over how long. */
	public static final double SLIDE = 0.5, SLIDE_TIME = 0.25;
	/** Fall timing in seconds: tipping runs from TIP_FROM to TIP_TO, sinking from DROP_FROM to BREAK_AT. */
	public static final double TIP_FROM = 0.3, TIP_TO = 1.05, DROP_FROM = 0.8, BREAK_AT = 1.15;

	/** One planned step at {@code t} from cut start: the slit cells to remove and an optional piece. */
	public record Step(double t, long[] slit, Piece piece) {}
	/** What {@link #plan} produced; {@code steps} are sorted by {@code t}. */
	public record Plan(List<Step> steps, int blocks) {
		public static final Plan EMPTY = new Plan(List.of(), 0);
		/** The steps' pieces in step order. */
		public List<Piece> pieces() {
			List<Piece> out = new ArrayList<>();
			for (Step s : steps) if (s.piece != null) out.add(s.piece);
			return out;
		}
	}

	/** Plans the cut: each swept solid cell takes the column standing on it (up to AIR or FIXED) if that
	 *  column is at most COLUMN_MAX tall and fits the remaining {@code cap}; otherwise the cell is removed on
	 *  its own. Columns are then grouped into pieces. */
	public static Plan plan(List<Cell> slit, World world, int cap) {
		Set<Long> claimed = new HashSet<>();
		List<Column> columns = new ArrayList<>();
		List<Cell> loose = new ArrayList<>();
		int total = 0;
		for (Cell c : slit) {   // slit is t-sorted: the earliest cutting line owns the column
			if (total >= cap) break;
			if (claimed.contains(c.pos())) continue;
			int x = c.x(), y = c.y(), z = c.z();
			int kind = world.kind(x, y, z);
			// SOFT cells are still claimed and removed, but only SOLID cells look for a column, so
			// a SOFT cell always ends up loose.
			if (kind == AIR || kind == FIXED) continue;
			List<Long> column = new ArrayList<>();
			if (kind == SOLID) {
				boolean ground = false;
				for (int yy = y + 1;; yy++) {
					long p = BlockPos.asLong(x, yy, z);
					// A block another column already owns counts as AIR here, so a column stops
					// beneath it instead of sharing it.
					int k = claimed.contains(p) ? AIR : world.kind(x, yy, z);
					if (k == AIR || k == FIXED) break;
					// taller than COLUMN_MAX: treated as ground, no column is taken
					if (column.size() >= COLUMN_MAX) { ground = true; break; }
					column.add(p);
				}
				// the column is kept only if all of it fits the remaining cap
				if (ground || total + 1 + column.size() > cap) column.clear();
			}
			claimed.add(c.pos());
			total++;
			if (column.isEmpty()) loose.add(c);   // no column: the cell is removed on its own
			else {
				claimed.addAll(column);
				total += column.size();
				// The column starts one block above the cut cell. A 5-block stack on a cell at y
				// 64 gives bottom 65 and top 69.
				columns.add(new Column(x, z, c.pos(), y + 1, y + column.size(), c.t(), c.dx(), c.dz()));
			}
		}
		List<Step> steps = new ArrayList<>();
		for (Cell c : loose) steps.add(new Step(c.t(), new long[] { c.pos() }, null));
		// A piece's slit cells go out in the piece's step at its earliest member's time, not at
		// their own touch times.
		for (Piece piece : group(columns, world, claimed)) steps.add(new Step(piece.t(), piece.slit(), piece));
		// List.sort is stable and loose steps were added first, so at equal t a loose cell is
		// removed before a piece.
		steps.sort((a, b) -> Double.compare(a.t(), b.t()));
		return new Plan(List.copyOf(steps), total);
	}

	/** Flood-fills side-adjacent columns into pieces. A neighbour joins when its height range overlaps,
	 *  it was cut within PIECE_DT of the seed, and the piece stays within PIECE_SPAN on x and z. */
	static List<Piece> group(List<Column> columns, World world, Set<Long> claimed) {
		// Several columns can share one x,z when the blade cut the same spot at different heights,
		// hence a list per key.
		Map<Long, List<Integer>> at = new HashMap<>();
		for (int i = 0; i < columns.size(); i++) {
			Column c = columns.get(i);
			at.computeIfAbsent(xz(c.x(), c.z()), k -> new ArrayList<>()).add(i);
		}
		boolean[] taken = new boolean[columns.size()];
		List<Piece> out = new ArrayList<>();
		// Only the four side neighbours connect; diagonal columns never join the same piece.
		int[][] sides = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
		for (int seed = 0; seed < columns.size(); seed++) {
			if (taken[seed]) continue;
			List<Column> members = new ArrayList<>();
			ArrayDeque<Integer> queue = new ArrayDeque<>();
			Column first = columns.get(seed);
			int minX = first.x(), maxX = first.x(), minZ = first.z(), maxZ = first.z();
			taken[seed] = true;
			queue.add(seed);
			while (!queue.isEmpty()) {
				Column c = columns.get(queue.removeFirst());
				members.add(c);
				for (int[] s : sides) {
					List<Integer> near = at.get(xz(c.x() + s[0], c.z() + s[1]));
					if (near == null) continue;
					for (int j : near) {
						if (taken[j]) continue;
						Column o = columns.get(j);
						// joinable only when the two columns' vertical ranges overlap
						if (!(o.bottom() <= c.top() && c.bottom() <= o.top())) continue;
						// only columns cut close in time to the seed
						if (Math.abs(o.t() - first.t()) > PIECE_DT) continue;
						int nx0 = Math.min(minX, o.x()), nx1 = Math.max(maxX, o.x());
						int nz0 = Math.min(minZ, o.z()), nz1 = Math.max(maxZ, o.z());
						// A neighbour rejected for span stays untaken and later seeds a piece of
						// its own.
						if (nx1 - nx0 + 1 > PIECE_SPAN || nz1 - nz0 + 1 > PIECE_SPAN) continue;
						minX = nx0; maxX = nx1; minZ = nz0; maxZ = nz1;
						taken[j] = true;
						queue.add(j);
					}
				}
			}
			out.add(piece(members, world, claimed));
		}
		return out;
	}

	/** Builds a piece from its columns. The fall direction is the earliest-cut member's; the pivot sits at
	 *  the footprint's furthest reach along that direction. */
	private static Piece piece(List<Column> members, World world, Set<Long> claimed) {
		Column gen = members.get(0);
		for (Column c : members) if (c.t() < gen.t()) gen = c;
		double[] d = flat(new double[] { gen.dx(), 0, gen.dz() });
		if (d[0] == 0 && d[1] == 0) d = new double[] { 1, 0 };
		int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
		int base = Integer.MAX_VALUE, top = Integer.MIN_VALUE, count = 0;
		for (Column c : members) {
			minX = Math.min(minX, c.x()); maxX = Math.max(maxX, c.x());
			minZ = Math.min(minZ, c.z()); maxZ = Math.max(maxZ, c.z());
			base = Math.min(base, c.bottom()); top = Math.max(top, c.top());
			count += c.top() - c.bottom() + 1;
		}
		long[] blocks = new long[count], slit = new long[members.size()];
		int n = 0;
		for (int i = 0; i < members.size(); i++) {
			Column c = members.get(i);
			slit[i] = c.slit();
			for (int y = c.bottom(); y <= c.top(); y++) blocks[n++] = BlockPos.asLong(c.x(), y, c.z());
		}
		// The footprint centre is in block-corner units, so the far edge is maxX + 1. For minX 4
		// and maxX 6 the centre is 5.5.
		double cx = (minX + maxX + 1) / 2.0, cz = (minZ + maxZ + 1) / 2.0;
		// furthest corner of any member along the fall direction
		double reach = 0;
		for (Column c : members) for (int k = 0; k < 4; k++) {
			double px = c.x() + (k & 1), pz = c.z() + (k >> 1);
			reach = Math.max(reach, (px - cx) * d[0] + (pz - cz) * d[1]);
		}
		double pivotX = cx + d[0] * reach, pivotZ = cz + d[1] * reach;
		// The landing spot is sampled half the piece's height past the pivot, where the toppled
		// piece comes down. A piece 6 blocks tall is sampled 3 blocks out.
		int drop = dropAt(world, claimed, pivotX + d[0] * (top - base + 1) / 2.0, base, pivotZ + d[1] * (top - base + 1) / 2.0);
		return new Piece(gen.t(), d[0], d[1], minX, minZ, maxX, maxZ, base, top, pivotX, pivotZ, drop, blocks, slit);
	}

	/** Deepest a piece may sink below its base. */
	public static final int MAX_DROP = 32;

	/** How far below {@code base} the first SOLID or FIXED block lies at the given column, skipping
	 *  claimed blocks; MAX_DROP when none is found. */
	static int dropAt(World world, Set<Long> claimed, double atX, int base, double atZ) {
		int bx = (int) Math.floor(atX), bz = (int) Math.floor(atZ);
		for (int y = base - 1; y >= base - MAX_DROP; y--) {
			if (claimed.contains(BlockPos.asLong(bx, y, bz))) continue;
			int k = world.kind(bx, y, bz);
			// This is the number of open cells between base and the first support. With base 70
			// and a solid block at 67 it returns 2. Claimed cells count as open because this cut
			// removes them.
			if (k == SOLID || k == FIXED) return base - (y + 1);
		}
		return MAX_DROP;
	}

	/**
	 * x fills the high 32 bits. The mask keeps a negative z from sign-extending into x's half.
	 */
	private static long xz(int x, int z) { return ((long) x << 32) ^ (z & 0xffffffffL); }

	/** A piece's fall at {@code age} seconds after its cut: {@code x} the slide, {@code tip} the tip angle
	 *  and {@code down} how far of {@code drop} it has sunk. */
	public static double[] fall(double age, double drop) {
		double x = SLIDE * ShinsoMoves.ease(age / SLIDE_TIME);
		// k is clamped, so tip stays 0 before TIP_FROM and π/2 after TIP_TO. Squaring k starts the
		// tip slowly. At age 0.675, k is 0.5 and tip is π/8.
		double k = Math.max(0, Math.min(1, (age - TIP_FROM) / (TIP_TO - TIP_FROM)));
		double tip = (Math.PI / 2) * k * k;
		double down = drop * ShinsoMoves.ease((age - DROP_FROM) / (BREAK_AT - DROP_FROM));
		return new double[] { x, tip, down };
	}

	/** Rotation of {@code tip} radians about the horizontal axis perpendicular to {@code (dx,dz)}. */
	public static float[] topple(double dx, double dz, double tip) {
		double l = Math.sqrt(dx * dx + dz * dz);
		// The axis (ax, az) is the fall direction turned a quarter turn in the xz plane. A zero
		// direction falls back to the z axis.
		double ax = l < 1e-9 ? 0 : -dz / l, az = l < 1e-9 ? 1 : dx / l;
		double c = Math.cos(-tip), s = Math.sin(-tip), t = 1 - c;
		// These are the nine entries of the rotation about (ax, 0, az) by -tip, written row by
		// row.
		return new float[] {
				(float) (c + t * ax * ax), (float) (-s * az), (float) (t * ax * az),
				(float) (s * az), (float) c, (float) (-s * ax),
				(float) (t * ax * az), (float) (s * ax), (float) (c + t * az * az),
		};
	}

	private static double[] sub(double[] a, double[] b) { return new double[] { a[0] - b[0], a[1] - b[1], a[2] - b[2] }; }
	/** A 3D delta laid flat: the normalised (x, z) part, or zero when it has none. */
	private static double[] flat(double[] d) {
		double l = Math.sqrt(d[0] * d[0] + d[2] * d[2]);
		return l < 1e-9 ? new double[] { 0, 0 } : new double[] { d[0] / l, d[2] / l };
	}
	private static int count(double[][] pts, double spacing) {
		double len = 0;
		for (int i = 1; i < pts.length; i++) len += Math.sqrt(dist2(pts[i], pts[i - 1]));
		return Math.max(1, (int) Math.ceil(len / spacing));
	}
	private static List<double[]> resample(double[][] pts, double spacing) {
		int m = count(pts, spacing);
		List<double[]> out = new ArrayList<>(m + 1);
		for (int i = 0; i <= m; i++) out.add(along(pts, (double) i / m));
		return out;
	}
	/** Point at fraction {@code u} of the polyline's arc length. */
	static double[] along(double[][] pts, double u) {
		double total = 0;
		double[] seg = new double[pts.length];
		for (int i = 1; i < pts.length; i++) { seg[i] = Math.sqrt(dist2(pts[i], pts[i - 1])); total += seg[i]; }
		double want = Math.max(0, Math.min(1, u)) * total;
		for (int i = 1; i < pts.length; i++) {
			// The last segment also takes any leftover from rounding. A zero-length segment yields
			// its start point.
			if (want <= seg[i] || i == pts.length - 1) {
				double k = seg[i] < 1e-12 ? 0 : Math.min(1, want / seg[i]);
				double[] a = pts[i - 1], b = pts[i];
				return new double[] { a[0] + (b[0] - a[0]) * k, a[1] + (b[1] - a[1]) * k, a[2] + (b[2] - a[2]) * k };
			}
			want -= seg[i];
		}
		return pts[pts.length - 1].clone();
	}
	private static double dist2(double[] a, double[] b) {
		double x = a[0] - b[0], y = a[1] - b[1], z = a[2] - b[2];
		return x * x + y * y + z * z;
	}

	/** One in-flight cut, driven by {@link #onServerTick}. */
	public static final class Job {
		private final UUID caster; private final ResourceKey<Level> dimension;
		private final String clip;   // name of the clip this cut came from
		private final BladeSource blade;
		private final long startTick; private final double from, to;
		private final Vec3 origin; private final float yaw;
		private final int cap;
		private final float damage;
		/** Entities this cut has already hurt; each is struck at most once. */
		private final Set<UUID> struck = new HashSet<>();
		/** Terrain records of the blocks this cut removed. */
		private final TerrainRebuildService.Session scar = TerrainRebuildService.session();
		/** The cut's plan, made on the job's first tick once the cut has started. */
		private Plan plan;
		private int next;   // plan steps already applied
		/**
		 * Starts at the cut's first time, so damage testing begins where the cut does.
		 */
		private double hitUntil; // the t up to which this cut has tested entities
		private int taken; // blocks actually cut
		private boolean done;

		private Job(UUID caster, ResourceKey<Level> dimension, String clip, BladeSource blade, long startTick,
		            double from, double to, Vec3 origin, float yaw, int cap, float damage) {
			this.caster = caster; this.dimension = dimension; this.clip = clip;
			this.blade = blade; this.startTick = startTick;
			this.from = from; this.to = to; this.origin = origin;
			this.yaw = yaw; this.cap = cap; this.damage = damage;
			this.hitUntil = from;
		}

		/** Stops the cut; nothing already cut is undone. */
		public void cancel() { this.done = true; }
		public boolean done() { return done; }

		/** The cut's plan, {@code null} until the job's first scheduler tick has made it. */
		public Plan plan() { return plan; }
		/** Blocks cut so far. */
		public int taken() { return taken; }
		public String clip() { return clip; }
	}

	// ================= runtime: scheduler, block removal, damage ===================

	private static final List<Job> JOBS = new ArrayList<>();

	/** Starts a cut without damage, sampling the clip's own track from now. */
	public static Job cut(ServerLevel level, LivingEntity caster, ShinsoMoves.Clip clip, double from, double to,
	                      Vec3 origin, float yaw, int cap) {
		// With zero damage, hit never runs for this job.
		return cut(level, caster, clip, track(clip, null), level.getGameTime(), from, to, origin, yaw, cap, 0.0F);
	}

	/** Starts a cut over clip time {@code [from, to]}; {@code null} when there is nothing to cut. */
	public static Job cut(ServerLevel level, LivingEntity caster, ShinsoMoves.Clip clip, BladeSource blade,
	                      long startTick, double from, double to, Vec3 origin, float yaw, int cap, float damage) {
		if (level == null || caster == null || blade == null || to <= from) return null;
		Job job = new Job(caster.getUUID(), level.dimension(), clip == null ? "" : clip.name(), blade, startTick,
				from, to, origin, yaw, Math.max(0, cap), damage);
		JOBS.add(job);
		return job;
	}

	/** Cancel every cut this caster has in flight. */
	public static void cancel(UUID caster) {
		if (caster == null) return;
		for (Job job : JOBS) if (caster.equals(job.caster)) job.cancel();
	}

	public static boolean busy() { return !JOBS.isEmpty(); }

	/** Advances every job once per server tick and drops finished ones. */
	public static void onServerTick(ServerTickEvent.Post event) {
		if (JOBS.isEmpty()) return;
		Iterator<Job> it = JOBS.iterator();
		while (it.hasNext()) {
			Job job = it.next();
			if (!job.done) {
				ServerLevel level = event.getServer().getLevel(job.dimension);
				// A failure stops only the job that threw; the other jobs still advance this tick.
				try {
					if (level == null) job.done = true;
					else step(level, job);
				} catch (RuntimeException failure) {
					BleachcraftMod.LOGGER.warn("Shinso cut stopped ({})", failure.toString());
					job.done = true;
				}
			}
			// A cancelled job is removed here on the next tick, so busy() stays true until then.
			if (job.done) it.remove();
		}
	}

	private static void step(ServerLevel level, Job job) {
		Entity entity = level.getEntity(job.caster);
		// The job ends once the caster is gone, dead, or in another level.
		if (!(entity instanceof LivingEntity caster) || !caster.isAlive() || caster.level() != level) {
			job.done = true;
			return;
		}
		// The previous instance is restored in the finally block, including on the early return
		// and on failure.
		UUID instPrev = Instances.enter(Instances.instanceOf(caster));
		try {
			long now = level.getGameTime();
			// Game ticks to seconds at 20 per second.
			double c = (now - job.startTick) / 20.0;
			// Work starts one tick (0.05 s) before the cut's first time.
			if (c < job.from - 0.05) return;
			// Entities are tested only over the stretch of time since the last tick, capped at the
			// cut's end, so no span is tested twice.
			if (job.damage > 0.0F && job.hitUntil < job.to) {
				double b = Math.min(job.to, c);
				if (b > job.hitUntil) {
					hit(level, caster, job, job.hitUntil, b);
					job.hitUntil = b;
				}
			}
			// The plan reads the world once; take checks each block again when it is removed.
			if (job.plan == null) {
				job.plan = CombatImpactConfig.destructionEnabled(level)
						? plan(slit(lines(job.blade, job.from, job.to, job.origin, job.yaw)),
								(x, y, z) -> kindAt(level, caster, x, y, z), job.cap)
						: Plan.EMPTY;
			}
			List<ShinsoCutPayload.Piece> pieces = new ArrayList<>();
			List<ShinsoCutPayload.Dust> dust = new ArrayList<>();
			List<Step> steps = job.plan.steps();
			// apply the steps that are due, within this tick's block budget
			int budget = PER_TICK;
			// The 0.025 s lookahead is half a tick, so a step due before the next tick's midpoint
			// runs now. A step is never split, so the budget can go negative; due steps beyond the
			// budget wait for the next tick.
			while (job.next < steps.size() && budget > 0 && steps.get(job.next).t() <= c + 0.025) {
				Step s = steps.get(job.next++);
				budget -= apply(level, caster, job, s, pieces, dust);
			}
			if (!pieces.isEmpty() || !dust.isEmpty()) {
				PacketDistributor.sendToPlayersNear(level, null, job.origin.x, job.origin.y, job.origin.z, RANGE,
						ShinsoCutPayload.pieces(caster.getId(), pieces, dust));
			}
			// The job ends two ticks after the cut's end, and only after every step has been
			// applied.
			if (c > job.to + 0.1 && job.next >= steps.size()) job.done = true;
		} finally {
			Instances.exit(instPrev);
		}
	}

	private static int kindAt(ServerLevel level, LivingEntity caster, int x, int y, int z) {
		BlockPos pos = new BlockPos(x, y, z);
		if (!level.hasChunkAt(pos)) return FIXED;
		BlockState state = level.getBlockState(pos);
		if (state.isAir()) return AIR;
		if (!state.getFluidState().isEmpty() || state.hasBlockEntity()) return FIXED;
		if (CombatTerrainDestructionService.debrisRestriction(level, caster, pos, state) != null) return FIXED;
		return state.getCollisionShape(level, pos).isEmpty() ? SOFT : SOLID;
	}

	/** Removes one step's blocks, collecting the piece and dust to send; returns the blocks tried. */
	private static int apply(ServerLevel level, LivingEntity caster, Job job, Step step,
	                         List<ShinsoCutPayload.Piece> pieces, List<ShinsoCutPayload.Dust> dust) {
		int tried = 0;
		// The step's time as a fractional game tick, sent so clients start the fall at the cut's
		// own moment.
		double tick = job.startTick + step.t() * 20.0;
		Piece piece = step.piece();
		if (piece != null) {
			List<int[]> blocks = new ArrayList<>();
			// Piece blocks are stored column by column from bottom to top, so walking them
			// backwards empties each column from its top down. The slit cells under the piece are
			// taken only after this loop, so no piece block stands over an already emptied cell
			// during the step.
			for (int i = piece.blocks().length - 1; i >= 0; i--) {
				tried++;
				BlockPos pos = BlockPos.of(piece.blocks()[i]);
				BlockState state = take(level, caster, job, pos);
				if (state != null) {
					// Offsets are relative to the piece's min corner and base, as is the pivot
					// below.
					blocks.add(new int[] { pos.getX() - piece.minX(), pos.getY() - piece.baseY(),
							pos.getZ() - piece.minZ(), Block.getId(state) });
				}
			}
			if (!blocks.isEmpty()) {
				pieces.add(new ShinsoCutPayload.Piece(piece.minX(), piece.baseY(), piece.minZ(), (float) piece.dx(),
						(float) piece.dz(), tick, (float) (piece.pivotX() - piece.minX()),
						(float) (piece.pivotZ() - piece.minZ()), piece.drop(), List.copyOf(blocks)));
			}
		}
		// The dust list is shared by every step applied this tick, so the 256 limit caps one
		// packet, not one step.
		for (long cell : step.slit()) {
			tried++;
			BlockPos pos = BlockPos.of(cell);
			BlockState state = take(level, caster, job, pos);
			// a hash of the position keeps roughly one cell in four as dust
			if (state != null && (cell * -7046029254386353131L) >>> 62 == 0L && dust.size() < 256) {
				dust.add(new ShinsoCutPayload.Dust(cell, Block.getId(state), (float) tick));
			}
		}
		return tried;
	}

	/** Removes the block at {@code pos} if allowed; returns its state, or {@code null} when nothing was cut. */
	private static BlockState take(ServerLevel level, LivingEntity caster, Job job, BlockPos pos) {
		if (!level.hasChunkAt(pos)) return null;
		BlockState state = level.getBlockState(pos);
		// These checks repeat the planner's, because the world may have changed since the plan was
		// made.
		if (state.isAir() || !state.getFluidState().isEmpty() || state.hasBlockEntity()) return null;
		if (CombatTerrainDestructionService.debrisRestriction(level, caster, pos, state) != null) return null;
		if (!CombatTerrainDestructionService.removeAsCrater(level, pos, caster, false, job.scar)) return null;
		// Only actual removals are counted; apply reports every block it tried.
		job.taken++;
		return state;
	}

	/** Hurts every entity the blade sweeps through between clip times {@code a} and {@code b}. */
	private static void hit(ServerLevel level, LivingEntity caster, Job job, double a, double b) {
		List<Line> lines = lines(job.blade, a, b, job.origin, job.yaw);
		List<double[]> pts = new ArrayList<>();
		sweep(lines, SWEEP_SPACING, (x, y, z, t, dx, dz) -> pts.add(new double[] { x, y, z }));
		if (pts.isEmpty()) return;
		double x0 = Double.MAX_VALUE, y0 = x0, z0 = x0, x1 = -x0, y1 = -x0, z1 = -x0;
		for (double[] p : pts) {
			x0 = Math.min(x0, p[0]); y0 = Math.min(y0, p[1]); z0 = Math.min(z0, p[2]);
			x1 = Math.max(x1, p[0]); y1 = Math.max(y1, p[1]); z1 = Math.max(z1, p[2]);
		}
		// The box grown by 1 only gathers candidates. The exact test is against each body grown by
		// TUBE.
		AABB box = new AABB(x0, y0, z0, x1, y1, z1).inflate(1.0);
		// The damage position is 0.6 of the way up the caster's height.
		Vec3 foot = caster.position().add(0.0, caster.getBbHeight() * 0.6, 0.0);
		for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, e -> mayHit(caster, e))) {
			if (job.struck.contains(target.getUUID())) continue;
			AABB body = target.getBoundingBox().inflate(TUBE);
			for (double[] p : pts) {
				if (!body.contains(p[0], p[1], p[2])) continue;
				job.struck.add(target.getUUID());
				DamageSource source = damageSource(level, caster, foot);
				// Clearing invulnerableTime lets the hit land even if the target was just hurt by
				// something else.
				target.invulnerableTime = 0;
				// the hit keeps the target's motion
				Vec3 motion = target.getDeltaMovement();
				float amount = ReleaseDamage.scale(caster, "shinso", "release_cut", job.damage);
				ParryService.unparryable(() -> AbilityHurtSound.muted(() -> target.hurtServer(level, source, amount)));
				target.setDeltaMovement(motion);
				// Marks the restored motion to be sent to the client.
				target.hurtMarked = true;
				// One point inside is enough; the target is struck once and the rest are skipped.
				break;
			}
		}
	}

	private static boolean mayHit(LivingEntity caster, LivingEntity entity) {
		if (entity == null || entity == caster || !entity.isAlive() || entity.isSpectator()) return false;
		if (entity instanceof ArmorStand stand && stand.isMarker()) return false;
		if (ExplodeUtils.isSameTeamOrSelf(caster, entity)) return false;
		if (!KendoCaster.mayHit(caster, entity)) return false;
		return !(entity instanceof ServerPlayer other) || !other.isCreative();
	}

	/** The cut's damage source; falls back to the kendo damage type when the cut type isn't registered. */
	static DamageSource damageSource(ServerLevel level, LivingEntity caster, Vec3 from) {
		Holder<DamageType> type;
		try {
			type = level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(CUT_TYPE);
		} catch (RuntimeException missing) {
			type = KendoCaster.damageSource(caster).typeHolder();
		}
		return new DamageSource(type, null, caster, from);
	}

	/**
	 * A snapshot, so callers cannot change the running list.
	 */
	public static Collection<Job> jobs() { return List.copyOf(JOBS); }
}
