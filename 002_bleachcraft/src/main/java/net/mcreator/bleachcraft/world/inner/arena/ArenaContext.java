package net.mcreator.bleachcraft.world.inner.arena;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Build context handed to arena code. Collects voxels in arena-local coordinates, each stored with
 * its owning prop index in the high bits of the same int.
 */
public final class ArenaContext {

    /** Extra data for a write: {@code sc} marks a write outside any prop, {@code st} is a block state. */
    public record Data(boolean sc, String st) {
        public static final Data SC = new Data(true, null);

        public static Data st(String st) {
            return new Data(false, st);
        }

        public static Data sc(String st) {
            return new Data(true, st);
        }

        public Data withSt(String st) {
            return new Data(sc, st);
        }

        /** Null data with a state becomes a plain state data. */
        public static Data withSt(Data data, String st) {
            return data == null ? st(st) : data.withSt(st);
        }
    }

    /** A block name with an optional state. */
    public record Entry(String name, String state) {
        /** The intern identity, name alone when the state is empty. */
        public String key() {
            return state == null || state.isEmpty() ? name : name + "|" + state;
        }
    }

    public record Prop(String id, String label) {
    }

    /** Blocks that do not count as ground for {@link #groundY}. */
    static final Pattern NOT_GROUND = Pattern.compile("(fern|short_grass|tall_grass|dry_grass|bush|flower|tulip|carpet|lily|petals|leaf_litter|(?<!muddy_)mangrove_roots$|hanging_roots|(?<!sea_)lantern|vine)");

    /** Default band shares for {@link #bandFloor(String...)}. */
    public static final double[] SILBERN_WEIGHTS = {0.337, 0.265, 0.222, 0.152, 0.024};

    public final int R, M, ext, seed;
    public final Map<String, Object> opts;
    public final Spawns spawns;
    /** Voice positions in arena-local space. */
    public final List<double[]> voices = new ArrayList<>();

    private final InnerWorldArena arena;
    private final LabMath.Rng rng;
    private final LabMath.Noise noise;    // seeded by arena id + seed
    /**
     * Stored value: the low 20 bits are the entry index and the bits above are prop index + 1,
     * where 0 means untagged. A missing key reads as -1 (air), so entry indices must stay below
     * 2^20 and prop index + 1 below 2048 to keep the value non-negative.
     */
    private final Long2IntOpenHashMap vox = new Long2IntOpenHashMap(); // packed -> entryIdx | (propIdx+1) << 20
    private final List<Entry> entries = new ArrayList<>();
    private final Map<String, Integer> entryIndex = new HashMap<>();
    private final Map<String, Integer> propIndex = new LinkedHashMap<>();
    private final List<Prop> props = new ArrayList<>();
    private final LongOpenHashSet breakable = new LongOpenHashSet();
    private int curProp = -1;

    /** Spawn points in arena-local space. */
    public static final class Spawns {
        /** Player spawn, at -Z 45% of the radius. */
        public double[] player;
        /** Spirit spawn, at +Z 45% of the radius. */
        public double[] spirit;

        Spawns(int R) {
            // With R 40 the spawns sit at z -18 and 18.
            player = new double[]{0.0, 1.0, -Math.round(0.45 * R)};
            spirit = new double[]{0.0, 1.0, Math.round(0.45 * R)};
        }
    }

    ArenaContext(InnerWorldArena arena) {
        this.arena = arena;
        this.R = arena.radius();
        this.M = arena.margin();
        this.ext = R + M;
        this.seed = arena.labSeed();
        // Options are copied when the context is built, so later changes to the arena's map are
        // not seen.
        this.opts = Collections.unmodifiableMap(new LinkedHashMap<>(arena.options()));
        long hash = LabMath.hashStr(arena.labId());
        // The same labId and seed always give the same sequence.
        this.rng = new LabMath.Rng((int) hash ^ (int) (seed * 2654435761L));
        this.noise = new LabMath.Noise(seed * 7919L + hash);
        this.spawns = new Spawns(R);
        this.vox.defaultReturnValue(-1);
    }

    public double rand() {
        return rng.next();
    }

    /** Random int in {@code [a, b]}, inclusive. */
    public int randInt(int a, int b) {
        // For next() below 1 the result stays in range. With a = 2 and b = 4, floor(r * 3) adds 0
        // to 2.
        return a + (int) Math.floor(rng.next() * (b - a + 1));
    }

    public <T> T pick(List<T> list) {
        // An empty list or array throws.
        return list.get((int) Math.floor(rng.next() * list.size()));
    }

    public <T> T pick(T[] array) {
        return array[(int) Math.floor(rng.next() * array.length)];
    }

    public double noise(double x, double z) {
        return noise.at(x, z);
    }

    public double noise(double x, double z, double tile, int octaves) {
        return noise.at(x, z, tile, octaves);
    }

    /** A fresh noise with a caller-chosen seed. */
    public static LabMath.Noise makeNoise(long seed) {
        return new LabMath.Noise(seed);
    }

    public boolean opt(String name) {
        Object v = opts.get(name);
        // Any non-Boolean value counts as true, including the string "false".
        return v instanceof Boolean b ? b : v != null;
    }

    public String optString(String name) {
        Object v = opts.get(name);
        return v == null ? null : v.toString();
    }

    /** On-plan check backed by the outline when one is present. */
    public boolean inPlay(double x, double z) {
        ArenaOutline outline = arena.outline();
        if (outline != null) {
            // Rounds to the nearest column, whereas the outline's own double overload floors.
            return outline.inside((int) Math.round(x), (int) Math.round(z));
        }
        // Without an outline the plan is the half-open square [-R, R).
        return x >= -R && x < R && z >= -R && z < R;
    }

    /** Inside the play area plus margin. */
    public boolean inExt(double x, double z) {
        return x >= -R - M && x < R + M && z >= -R - M && z < R + M;
    }

    public void set(double x, double y, double z, String block) {
        set(x, y, z, block, null);
    }

    public void set(double x, double y, double z, String block, Data data) {
        int ix = (int) Math.round(x), iy = (int) Math.round(y), iz = (int) Math.round(z);
        boolean sc = data != null && data.sc();
        // props never write at or below the floor
        if (curProp >= 0 && iy <= 0 && !sc) return;
        // sc writes may not enter the cleared space above the play area
        if (sc && iy > 0 && iy < arena.ceilingClear() && ix >= -R && ix < R && iz >= -R && iz < R) return;
        long k = key(ix, iy, iz);
        // A null block erases the voxel.
        if (block == null) {
            vox.remove(k);
            return;
        }
        int e = entry(block, data == null ? null : data.st());
        // sc writes stay untagged even inside a prop.
        int propBits = (curProp >= 0 && !sc) ? (curProp + 1) << 20 : 0;
        vox.put(k, e | propBits);
    }

    /** Writes only where nothing has been placed yet. */
    public void setIfEmpty(double x, double y, double z, String block, Data data) {
        // Rounds the same way as set. A write set itself refuses still leaves the voxel empty.
        if (!vox.containsKey(key((int) Math.round(x), (int) Math.round(y), (int) Math.round(z)))) {
            set(x, y, z, block, data);
        }
    }

    public void setIfEmpty(double x, double y, double z, String block) {
        setIfEmpty(x, y, z, block, null);
    }

    /** The block name written at the position, or null for air. */
    public String get(double x, double y, double z) {
        int v = vox.get(key((int) Math.round(x), (int) Math.round(y), (int) Math.round(z)));
        return v < 0 ? null : entries.get(v & 0xFFFFF).name();
    }

    public void fill(double x0, double y0, double z0, double x1, double y1, double z1, String block) {
        fill(x0, y0, z0, x1, y1, z1, block, null);
    }

    /** Inclusive box fill, corners in any order. */
    public void fill(double x0, double y0, double z0, double x1, double y1, double z1, String block, Data data) {
        // Steps by 1 from the smaller corner, and set rounds each point.
        for (double x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
            for (double y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
                for (double z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) set(x, y, z, block, data);
    }

    public void line(double[] a, double[] b, String block) {
        line(a, b, block, 0);
    }

    /** A line with a spherical brush of radius {@code thick}; 0 or less writes single blocks. */
    public void line(double[] a, double[] b, String block, double thick) {
        line(a, b, block, thick, null);
    }

    public void line(double[] a, double[] b, String block, double thick, Data data) {
        // Samples about 1.5 per block along the longest axis so consecutive rounded points leave
        // no gaps. From (0,0,0) to (10,2,0): n = 16, giving 17 points.
        int n = (int) Math.ceil(Math.max(Math.abs(b[0] - a[0]), Math.max(Math.abs(b[1] - a[1]), Math.abs(b[2] - a[2]))) * 1.5) + 1;
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n;
            double x = a[0] + (b[0] - a[0]) * t, y = a[1] + (b[1] - a[1]) * t, z = a[2] + (b[2] - a[2]) * t;
            if (thick <= 0) set(x, y, z, block, data);
            else
                for (double dx = -thick; dx <= thick; dx++)
                    for (double dy = -thick; dy <= thick; dy++)
                        for (double dz = -thick; dz <= thick; dz++)
                            if (dx * dx + dy * dy + dz * dz <= thick * thick + 0.5)
                                set(x + dx, y + dy, z + dz, block, data);
        }
    }

    /** Tags the writes {@code fn} makes with the prop {@code id}. The tag lives in the voxel. */
    public void prop(String id, String label, Runnable fn) {
        // Calls nest: the outer prop is restored afterwards, even if fn throws. A reused id keeps
        // its index and its first label.
        int prev = curProp;
        Integer idx = propIndex.get(id);
        if (idx == null) {
            idx = props.size();
            props.add(new Prop(id, label));
            propIndex.put(id, idx);
        }
        curProp = idx;
        try {
            fn.run();
        } finally {
            curProp = prev;
        }
    }

    /** Highest untagged ground block with two free blocks above it, 0 if none. */
    public int groundY(int x, int z) {
        // Scans y from 12 down to -29. A hit at y 0 and no hit both return 0.
        for (int y = 12; y > -30; y--)
            if (solid(x, y, z) && !solid(x, y + 1, z) && !solid(x, y + 2, z)) return y;
        return 0;
    }

    private boolean solid(int x, int y, int z) {
        int v = vox.get(key(x, y, z));
        // Prop-tagged blocks and names matching NOT_GROUND anywhere never count as ground.
        return v >= 0 && (v >>> 20) == 0 && !NOT_GROUND.matcher(entries.get(v & 0xFFFFF).name()).find();
    }

    public void mark(String label, double x, double y, double z) {
    }

    public void voice(double x, double z, String label) {
        double y = groundY((int) Math.round(x), (int) Math.round(z)) + 1; // one above the ground
        voices.add(new double[]{x, y, z});
    }

    public void extra(Runnable task) {
    }

    /** Stamps a tree, rotated by quarter turns around Y. */
    public void stamp(ArenaTrees.Tree tree, double x, double z, int q) {
        stamp(tree, x, z, q, null, null);
    }

    /** As above; {@code skip} leaves out matching block names, rotated states are merged into {@code compact}. */
    public void stamp(ArenaTrees.Tree tree, double x, double z, int q, Data compact, Predicate<String> skip) {
        int[] b = tree.blocks();
        // q & 3 also wraps negative turns: -1 becomes 3.
        int turn = q & 3;
        // Tree blocks are flat quads of x, y, z and a palette index. y is used as is, not offset.
        for (int i = 0; i < b.length; i += 4) {
            String name = tree.names()[b[i + 3]], st = tree.states()[b[i + 3]];
            if (skip != null && skip.test(name)) continue;
            int dx = b[i], dz = b[i + 2];
            // Each quarter turn maps (dx, dz) to (-dz, dx), so (1, 0) becomes (0, 1).
            for (int k = 0; k < turn; k++) {
                int tx = dx;
                dx = -dz;
                dz = tx;
            }
            String rotated = st == null ? null : ArenaTrees.rotateState(st, turn);
            set(x + dx, b[i + 1], z + dz, name, rotated != null ? Data.withSt(compact, rotated) : compact);
        }
    }

    /** A surface palette cut by a noise field with the default weights. */
    public BandFloor bandFloor(String... palette) {
        return bandFloor(palette, SILBERN_WEIGHTS, 34, 0.035, 0);
    }

    /** @param weights area share per band; n bands, n-1 cuts ascending by noise level.
     *  @param rag amplitude of the jitter noise that roughens band edges.
     *  @param salt extra seed offset. */
    public BandFloor bandFloor(String[] palette, double[] weights, double scale, double rag, int salt) {
        long hash = LabMath.hashStr(arena.labId());
        LabMath.Noise nz = new LabMath.Noise(seed * 104729L + hash + salt);
        LabMath.Noise jit = new LabMath.Noise(seed * 7L + salt + 99L);
        // Three-octave noise plus a jitter shifted by 0.5 and scaled by 2·rag.
        BandFloor.Field f = (x, z) -> nz.at(x, z, scale, 3) + (jit.at(x, z, 1.6, 1) - 0.5) * rag * 2;
        // sample the field on a coarse grid and take quantile cuts by weight
        List<Double> sample = new ArrayList<>();
        // Every second column is sampled. With R 64 that gives 64 × 64 = 4096 values.
        for (int x = -R; x < R; x += 2)
            for (int z = -R; z < R; z += 2) sample.add(f.at(x, z));
        Collections.sort(sample);
        double tot = 0;
        for (double w : weights) tot += w;
        double acc = 0;
        // weights needs at least one entry, and palette at least weights.length entries, because
        // at() can return palette[cut.length].
        double[] cut = new double[weights.length - 1];
        for (int i = 0; i < cut.length; i++) {
            acc += weights[i];
            // Quantile cut. With the default weights and 4096 samples, the first cut is sample
            // floor(0.337 · 4096) = 1380. The min clamp keeps a full share in range.
            cut[i] = sample.get(Math.min(sample.size() - 1, (int) Math.floor(acc / tot * sample.size())));
        }
        return new BandFloor(palette.clone(), cut, f);
    }

    public record BandFloor(String[] palette, double[] cut, BandFloor.Field field) {
        public String at(double x, double z) {
            double v = field.at(x, z);
            int i = 0;
            while (i < cut.length && v >= cut[i]) i++;
            return palette[i];
        }

        @FunctionalInterface
        public interface Field {
            double at(double x, double z);
        }
    }

    /** Writes a voxel directly with {@code piece} as prop index (-1 untagged), without the set checks. */
    public void put(int x, int y, int z, String block, String state, int piece) {
        // Skips the floor, ceiling and current-prop rules of set.
        vox.put(key(x, y, z), entry(block, state) | (piece >= 0 ? piece + 1 : 0) << 20);
    }

    /** Prop index for {@code id}, registering it on first use. */
    public int piece(String id, String label) {
        // Shares its id map with prop, so the same id yields the same index.
        return propIndex.computeIfAbsent(id, k -> {
            props.add(new Prop(id, label));
            return props.size() - 1;
        });
    }

    public void markBreakable(int x, int y, int z) {
        breakable.add(key(x, y, z));
    }

    // packs x, z, y into 12-bit fields each, offset by 2048
    static long key(int x, int y, int z) {
        // Each axis must lie in [-2048, 2047] to fit its 12-bit field. The y field is not masked,
        // so an out-of-range y spills into z.
        return ((long) (x + 2048) << 24) | ((long) (z + 2048) << 12) | (y + 2048);
    }

    static int keyX(long key) {
        return (int) (key >>> 24) - 2048;
    }

    static int keyZ(long key) {
        return (int) ((key >>> 12) & 0xFFF) - 2048;
    }

    static int keyY(long key) {
        return (int) (key & 0xFFF) - 2048;
    }

    private int entry(String block, String state) {
        // An empty state is stored as null, so "" and null intern as one entry.
        Entry e = new Entry(block, state == null || state.isEmpty() ? null : state);
        return entryIndex.computeIfAbsent(e.key(), k -> {
            entries.add(e);
            return entries.size() - 1;
        });
    }

    Long2IntOpenHashMap voxels() {
        return vox;
    }

    List<Entry> entries() {
        return entries;
    }

    List<Prop> props() {
        return props;
    }

    LongOpenHashSet breakables() {
        return breakable;
    }
}
