/*
 * Builds a sparse block model of an arena in centre-relative coordinates from an InnerWorldArena
 * definition. The drawing calls set, fill, line and stamp round each position and store it in one
 * map keyed by packed x/y/z. Each stored value packs an index into a list of distinct block
 * name/state entries together with a tag for the prop being drawn. prop() sets that tag only while
 * its body runs. The random and noise helpers are seeded from the lab seed and a hash of the lab
 * id, so the same arena drawn with the same call order gives the same result. groundY reads the
 * model back, and the package accessors at the end hand the voxels, entries and props to other
 * code.
 */
package net.mcreator.bleachcraft.world.inner.arena;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

public final class ArenaContext {

	/**
	 * A true sc makes set never tag the write with the current prop and lets it go below y 1
	 * inside a prop. It also drops the write for y from 1 to ceilingClear() minus 1 inside the
	 * play square; st is a block state string.
	 */
	public record Data(boolean sc, String st) {
		public static final Data SC = new Data(true, null);

		public static Data st(String state) {
			return new Data(false, state);
		}

		public static Data sc(String state) {
			return new Data(true, state);
		}

		public Data withSt(String nextState) {
			return new Data(sc, nextState);
		}

		public static Data withSt(@Nullable Data data, String nextState) {
			return data == null ? st(nextState) : data.withSt(nextState);
		}
	}
	public record Entry(String name, @Nullable String state) {
		public String key() {
			// An empty state counts as no state, so both give the bare name as the key and share
			// one entry.
			return state == null || state.isEmpty() ? name : name + "|" + state;
		}
	}
	public record Prop(String id, String label) {}
	/**
	 * Matches blocks that solid() does not treat as ground; the lookbehinds keep
	 * muddy_mangrove_roots and sea_lantern counting as ground.
	 */
	static final Pattern NOT_GROUND =
			Pattern.compile("(fern|short_grass|tall_grass|bush|flower|tulip|carpet|lily"
					+ "|(?<!muddy_)mangrove_roots$|hanging_roots|(?<!sea_)lantern|vine)");
	/**
	 * Default band shares for bandFloor; they sum to 1.0, though bandFloor divides by their total
	 * anyway.
	 */
	public static final double[] SILBERN_WEIGHTS = {0.337, 0.265, 0.222, 0.152, 0.024};
	public final int R;
	public final int M;
	public final int ext;
	public final int seed;
	public final Map<String, Object> opts;
	public final Spawns spawns;
	/**
	 * Filled by voice(), each entry being {x, groundY + 1, z}.
	 */
	public final List<double[]> voices = new ArrayList<>();
	private final InnerWorldArena arena;
	private final LabMath.Rng rng;
	private final LabMath.Noise noise;
	private final Long2IntOpenHashMap vox = new Long2IntOpenHashMap();
	private final List<Entry> entries = new ArrayList<>();
	private final Map<String, Integer> entryIndex = new HashMap<>();
	private final Map<String, Integer> propIndex = new LinkedHashMap<>();
	private final List<Prop> props = new ArrayList<>();
	/**
	 * -1 means no prop is open; otherwise this is an index into props.
	 */
	private int curProp = -1;

	public static final class Spawns {
		public double[] player;
		public double[] spirit;

		Spawns(int r) {
			// For r = 64, 0.45 * 64 = 28.8 rounds to 29, so the player spawns at (0, 1, -29) and
			// the spirit at (0, 1, 29).
			player = new double[]{0, 1, -Math.round(0.45 * r)};
			spirit = new double[]{0, 1, Math.round(0.45 * r)};
		}
	}

	ArenaContext(InnerWorldArena arena) {
		this.arena = arena;
		this.R = arena.radius();
		this.M = arena.margin();
		this.ext = this.R + this.M;
		this.seed = arena.labSeed();
		this.opts = Collections.unmodifiableMap(new LinkedHashMap<>(arena.options()));
		long idHash = LabMath.hashStr(arena.labId());
		this.rng = new LabMath.Rng(((int) idHash) ^ (int) (seed * 2654435761L));
		this.noise = new LabMath.Noise(seed * 7919L + idHash);
		this.spawns = new Spawns(this.R);
		// Stored values are never negative, so -1 marks an empty cell for get and solid.
		this.vox.defaultReturnValue(-1);
	}


	public double rand() {
		return rng.next();
	}

	public int randInt(int a, int b) {
		// Both ends are inclusive because there are b - a + 1 slots; for a = 1 and b = 6 this is 1
		// + floor(r * 6).
		return a + (int) Math.floor(rng.next() * (b - a + 1));
	}

	public <T> T pick(java.util.List<T> list) {
		return list.get((int) Math.floor(rng.next() * list.size()));
	}

	public <T> T pick(T[] array) {
		return array[(int) Math.floor(rng.next() * array.length)];
	}
	public double noise(double x, double z) {
		return noise.at(x, z);
	}

	public double noise(double x, double z, double scale, int octaves) {
		return noise.at(x, z, scale, octaves);
	}

	public static LabMath.Noise makeNoise(long seed) {
		return new LabMath.Noise(seed);
	}
	public boolean opt(String id) {
		Object v = opts.get(id);
		// A Boolean option is returned as is, any other present value counts as true, and a
		// missing one counts as false.
		return v instanceof Boolean b ? b : v != null;
	}

	@Nullable
	public String optString(String id) {
		Object v = opts.get(id);
		return v == null ? null : v.toString();
	}

	public boolean inPlay(double x, double z) {
		return x >= -R && x < R && z >= -R && z < R;
	}

	public boolean inExt(double x, double z) {
		return x >= -R - M && x < R + M && z >= -R - M && z < R + M;
	}
	public void set(double x, double y, double z, String block) {
		set(x, y, z, block, null);
	}

	public void set(double x, double y, double z, String block, @Nullable Data data) {
		int ix = (int) Math.round(x);
		int iy = (int) Math.round(y);
		int iz = (int) Math.round(z);
		boolean sc = data != null && data.sc();
		// Inside a prop, writes at or below y 0 are dropped unless sc is set.
		if (curProp >= 0 && iy <= 0 && !sc)
			return;
		if (sc && iy > 0 && iy < arena.ceilingClear() && ix >= -R && ix < R && iz >= -R && iz < R)
			return;
		long k = key(ix, iy, iz);
		// A null block clears the cell instead of writing.
		if (block == null) {
			vox.remove(k);
			return;
		}
		int entryId = entry(block, data == null ? null : data.st());
		int propId = (curProp >= 0 && !sc) ? (curProp + 1) : 0;
		// The entry index takes the low 20 bits and the prop id (curProp + 1, with 0 meaning
		// untagged) sits above them. For example, entry 5 written in prop 0 stores 5 | 1 << 20 =
		// 1048581.
		vox.put(k, (entryId) | (propId << 20));
	}

	public void setIfEmpty(double x, double y, double z, String block, @Nullable Data data) {
		if (!vox.containsKey(key((int) Math.round(x), (int) Math.round(y), (int) Math.round(z))))
			set(x, y, z, block, data);
	}

	public void setIfEmpty(double x, double y, double z, String block) {
		setIfEmpty(x, y, z, block, null);
	}
	@Nullable
	public String get(double x, double y, double z) {
		int v = vox.get(key((int) Math.round(x), (int) Math.round(y), (int) Math.round(z)));
		// The mask removes the prop bits to recover the entry index.
		return v < 0 ? null : entries.get(v & 0xFFFFF).name();
	}
	public void fill(double x0, double y0, double z0, double x1, double y1, double z1, String block) {
		fill(x0, y0, z0, x1, y1, z1, block, null);
	}

	public void fill(double x0, double y0, double z0, double x1, double y1, double z1,
			String block, @Nullable Data data) {
		// The range is inclusive whatever the order of the ends and steps by 1 from the smaller
		// end, so 0.5..2 visits 0.5 and 1.5, which set then rounds.
		for (double x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
			for (double y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
				for (double z = Math.min(z0, z1); z <= Math.max(z0, z1); z++)
					set(x, y, z, block, data);
	}
	public void line(double[] a, double[] b, String block) {
		line(a, b, block, 0, null);
	}

	public void line(double[] a, double[] b, String block, double thick) {
		line(a, b, block, thick, null);
	}

	public void line(double[] a, double[] b, String block, double thick, @Nullable Data data) {
		// Samples 1.5 times per block along the longest axis so the line has no gaps. From (0,0,0)
		// to (4,1,0), n = ceil(6) + 1 = 7, which gives 8 points.
		int n = (int) Math.ceil(Math.max(Math.abs(b[0] - a[0]),
				Math.max(Math.abs(b[1] - a[1]), Math.abs(b[2] - a[2]))) * 1.5) + 1;
		for (int i = 0; i <= n; i++) {
			double t = (double) i / n;
			double x = a[0] + (b[0] - a[0]) * t;
			double y = a[1] + (b[1] - a[1]) * t;
			double z = a[2] + (b[2] - a[2]) * t;
			if (thick <= 0) {
				set(x, y, z, block, data);
				continue;
			}
			for (double dx = -thick; dx <= thick; dx++)
				for (double dy = -thick; dy <= thick; dy++)
					for (double dz = -thick; dz <= thick; dz++)
						if (dx * dx + dy * dy + dz * dz <= thick * thick + 0.5)
							set(x + dx, y + dy, z + dz, block, data);
		}
	}
	public void prop(String id, String label, Runnable body) {
		// A repeated id reuses its first index and label. The previous prop is restored in
		// finally, so nested props and exceptions leave the outer tag in place.
		int prev = curProp;
		Integer propId = propIndex.get(id);
		if (propId == null) {
			propId = props.size();
			props.add(new Prop(id, label));
			propIndex.put(id, propId);
		}
		curProp = propId;
		try {
			body.run();
		} finally {
			curProp = prev;
		}
	}

	public int groundY(int x, int z) {
		// Scans from y 12 down to -29 for a solid cell with two non-solid cells above it, and
		// returns 0 when none is found.
		for (int y = 12; y > -30; y--)
			if (solid(x, y, z) && !solid(x, y + 1, z) && !solid(x, y + 2, z))
				return y;
		return 0;
	}

	private boolean solid(int x, int y, int z) {
		int v = vox.get(key(x, y, z));
		// Only untagged voxels count, so prop blocks never become ground.
		return v >= 0 && (v >>> 20) == 0 && !NOT_GROUND.matcher(entries.get(v & 0xFFFFF).name()).find();
	}
	/** A labelled reference marker; a no-op here. */
	public void mark(String text, double x, double y, double z) {}

	/** A designed spirit-voice position: floats one block above the ground. */
	public void voice(double x, double z, String note) {
		double y = groundY((int) Math.round(x), (int) Math.round(z)) + 1;
		voices.add(new double[]{x, y, z});
	}

	/** Per-lab extra hook; a no-op here. */
	public void extra(Runnable labExtra) {}
	public void stamp(ArenaTrees.Tree tree, double x, double z, int rot) {
		stamp(tree, x, z, rot, null, null);
	}

	public void stamp(ArenaTrees.Tree tree, double x, double z, int rot, @Nullable Data data,
			@Nullable Predicate<String> skip) {
		int[] b = tree.blocks();
		// The mask maps any int to 0..3, so -1 becomes 3 quarter turns.
		int turn = rot & 3;
		for (int i = 0; i < b.length; i += 4) {
			String name = tree.names()[b[i + 3]];
			String st = tree.states()[b[i + 3]];
			if (skip != null && skip.test(name))
				continue;
			int dx = b[i];
			int dz = b[i + 2];
			// Each quarter turn maps (dx, dz) to (-dz, dx), for example (1,0) to (0,1) to (-1,0).
			for (int k = 0; k < turn; k++) {
				int t = dx;
				dx = -dz;
				dz = t;
			}
			// The block state is rotated by the same turn count, and the tree's y is used as an
			// absolute height.
			String s = st == null ? null : net.mcreator.bleachcraft.world.inner.arena.ArenaTrees.rotateState(st, turn);
			set(x + dx, b[i + 1], z + dz, name, s != null ? Data.withSt(data, s) : data);
		}
	}

	public BandFloor bandFloor(String... palette) {
		return bandFloor(palette, SILBERN_WEIGHTS, 34, 0.035, 0);
	}

	public BandFloor bandFloor(String[] palette, double[] weights, double scale, double rag, int salt) {
		long idHash = LabMath.hashStr(arena.labId());
		LabMath.Noise nz = new LabMath.Noise(seed * 104729L + idHash + salt);
		LabMath.Noise jit = new LabMath.Noise(seed * 7L + salt + 99L);
		// Three-octave noise plus fine jitter centred on 0 and scaled by 2 * rag, which roughens
		// the band edges.
		BandFloor.Field f = (x, z) -> nz.at(x, z, scale, 3) + (jit.at(x, z, 1.6, 1) - 0.5) * rag * 2.0;
		List<Double> sample = new ArrayList<>();
		// Samples every second column of the play square, which for R = 64 is 64 * 64 = 4096
		// values.
		for (int x = -R; x < R; x += 2)
			for (int z = -R; z < R; z += 2)
				sample.add(f.at(x, z));
		Collections.sort(sample);
		double tot = 0;
		for (double w : weights)
			tot += w;
		double acc = 0;
		double[] cut = new double[weights.length - 1];
		for (int i = 0; i < cut.length; i++) {
			acc += weights[i];
			// Each cut is the field value at the cumulative-weight quantile. With the default
			// weights and 4096 samples, the first cut is sample 1380. The palette needs
			// weights.length colours.
			cut[i] = sample.get(Math.min(sample.size() - 1, (int) Math.floor(acc / tot * sample.size())));
		}
		return new BandFloor(palette.clone(), cut, f);
	}

	public record BandFloor(String[] palette, double[] cut, Field field) {
		public String at(double x, double z) {
			double v = field.at(x, z);
			int i = 0;
			// The palette index is the number of cuts that v reaches, so a value below cut[0]
			// gives palette[0].
			while (i < cut.length && v >= cut[i])
				i++;
			return palette[i];
		}

		@FunctionalInterface
		public interface Field {
			double at(double x, double z);
		}
	}
	static long key(int x, int y, int z) {
		// Packs x + 2048 from bit 24, z + 2048 into 12 bits and y + 2048 into 12 bits, so z and y
		// decode correctly only within -2048..2047.
		return ((long) (x + 2048) << 24) | ((long) (z + 2048) << 12) | (y + 2048);
	}

	static int keyX(long k) {
		return (int) (k >>> 24) - 2048;
	}

	static int keyZ(long k) {
		return (int) ((k >>> 12) & 0xFFF) - 2048;
	}

	static int keyY(long k) {
		return (int) (k & 0xFFF) - 2048;
	}

	private int entry(String block, @Nullable String state) {
		Entry e = new Entry(block, state == null || state.isEmpty() ? null : state);
		// Each distinct name/state key gets one index, in the order first seen.
		return entryIndex.computeIfAbsent(e.key(), ignored -> {
			entries.add(e);
			return entries.size() - 1;
		});
	}
	/**
	 * These return the live collections that the drawing calls have filled.
	 */
	Long2IntOpenHashMap voxels() {
		return vox;
	}

	List<Entry> entries() {
		return entries;
	}

	List<Prop> props() {
		return props;
	}
}
