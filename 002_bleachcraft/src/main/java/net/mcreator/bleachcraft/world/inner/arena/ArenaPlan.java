package net.mcreator.bleachcraft.world.inner.arena;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * The baked form of an {@link InnerWorldArena}: its {@link ArenaContext} voxels turned into a
 * per-column stack of packed (y, palette) voxels, plus its set pieces, spawns and breakable cells.
 *
 * <p>The column index answers "what block is at (x, y, z)" and "where is the floor" by walking
 * one short sorted stack instead of scanning the whole arena.
 */
public final class ArenaPlan {
    /**
     * Blocks a player stands inside rather than on top of: the arena's "ground" is its top-most
     * block that does not match this pattern.
     */
    static final Pattern NONSOLID = Pattern.compile("(fern|short_grass|tall_grass|dead_bush|tulip|poppy|dandelion|carpet|lily_pad|vine|hanging_roots|cobweb|pink_petals|leaf_litter|torchflower|dry_grass|firefly_bush|wildflowers|(?<!sea_)lantern|snow$)");

    public final InnerWorldArena arena;

    /**
     * Indexed by recipe entry index; floorless[i] belongs to palette[i], and both arrays have one
     * slot per entry.
     */
    private final BlockState[] palette;
    private final boolean[] floorless;
    /** key(x,z) -> packed ints from low y to high y: (y + 2048) << 16 | paletteIndex. */
    private final Long2ObjectOpenHashMap<int[]> columns;
    private final List<SetPiece> setPieces;
    private final double[] playerSpawn;
    private final double[] spiritSpawn;
    private final List<double[]> voices;
    private final int blocks;
    /** keys marked breakable (see {@link ArenaContext#markBreakable}) that still hold a non-air, non-piece block */
    private final LongOpenHashSet breakable;
    private final int minX, maxX, minY, maxY, minZ, maxZ;

    private ArenaPlan(InnerWorldArena arena, BlockState[] palette, boolean[] floorless,
                      Long2ObjectOpenHashMap<int[]> columns, List<SetPiece> setPieces,
                      double[] playerSpawn, double[] spiritSpawn, List<double[]> voices,
                      int blocks, int[] bounds, LongOpenHashSet breakable) {
        this.arena = arena;
        this.palette = palette;
        this.floorless = floorless;
        this.columns = columns;
        this.setPieces = setPieces;
        this.playerSpawn = playerSpawn;
        this.spiritSpawn = spiritSpawn;
        this.voices = voices;
        this.blocks = blocks;
        this.breakable = breakable;
        this.minX = bounds[0];
        this.maxX = bounds[1];
        this.minY = bounds[2];
        this.maxY = bounds[3];
        this.minZ = bounds[4];
        this.maxZ = bounds[5];
    }

    public static ArenaPlan build(InnerWorldArena arena) {
        return build(arena, ArenaPlan::resolve);
    }

    public static ArenaPlan build(InnerWorldArena arena, Function<ArenaContext.Entry, BlockState> resolve) {
        ArenaContext ctx = new ArenaContext(arena);
        arena.generate(ctx);
        List<ArenaContext.Entry> entries = ctx.entries();
        BlockState[] palette = new BlockState[entries.size()];
        boolean[] floorless = new boolean[entries.size()];
        for (int i = 0; i < palette.length; i++) {
            ArenaContext.Entry entry = entries.get(i);
            palette[i] = resolve.apply(entry);
            // Non-solid entries are decided by block name only, before any state is applied;
            // "snow" must end the name, and "lantern" counts unless it follows "sea_".
            floorless[i] = NONSOLID.matcher(entry.name()).find();
        }
        int setCount = ctx.props().size();
        // World blocks go into per-column stacks; set piece blocks are collected separately.
        Long2ObjectOpenHashMap<IntArrayList> cols = new Long2ObjectOpenHashMap<>();
        List<IntArrayList> setVoxels = new ArrayList<>(setCount); // packed x, y, z, paletteIndex
        for (int i = 0; i < setCount; i++) {
            setVoxels.add(new IntArrayList());
        }
        int[] bounds = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE,
                Integer.MAX_VALUE, Integer.MIN_VALUE};
        int blocks = 0;
        for (Long2IntMap.Entry cell : ctx.voxels().long2IntEntrySet()) {
            long key = cell.getLongKey();
            int value = cell.getIntValue();
            int x = ArenaContext.keyX(key);
            int y = ArenaContext.keyY(key);
            int z = ArenaContext.keyZ(key);
            // A voxel value keeps the palette index in its low 20 bits and the set piece number
            // above them; 0 there means a world block, n means prop n-1.
            int paletteIndex = value & 0xFFFFF;
            int propId = value >>> 20;
            // Unresolved or air entries are dropped here, so they never count as blocks, widen the
            // bounds or reach a set piece.
            if (palette[paletteIndex] == null || palette[paletteIndex].isAir()) {
                continue;
            }
            if (propId > 0) {
                // Set piece voxels stay out of the column stacks and the world bounds.
                IntArrayList init = setVoxels.get(propId - 1);
                init.add(x);
                init.add(y);
                init.add(z);
                init.add(paletteIndex);
                continue;
            }
            cols.computeIfAbsent(columnKey(x, z), k -> new IntArrayList())
                    .add(((y + 2048) << 16) | paletteIndex);
            blocks++;
            bounds[0] = Math.min(bounds[0], x);
            bounds[1] = Math.max(bounds[1], x);
            bounds[2] = Math.min(bounds[2], y);
            bounds[3] = Math.max(bounds[3], y);
            bounds[4] = Math.min(bounds[4], z);
            bounds[5] = Math.max(bounds[5], z);
        }
        Long2ObjectOpenHashMap<int[]> columns = new Long2ObjectOpenHashMap<>(cols.size());
        for (Long2ObjectMap.Entry<IntArrayList> column : cols.long2ObjectEntrySet()) {
            int[] stack = column.getValue().toIntArray();
            // Stacks are kept ascending so column() streams bottom up and floorTop() can scan top
            // down.
            Arrays.sort(stack);
            columns.put(column.getLongKey(), stack);
        }
        List<SetPiece> setPieces = new ArrayList<>(setCount);
        for (int prop = 0; prop < setCount; prop++) {
            IntArrayList noted = setVoxels.get(prop);
            int n = noted.size() / 4;
            if (n == 0) {
                continue; // no visible voxel left for this prop
            }
            // Order the voxels by x, then y, then z.
            Integer[] order = new Integer[n];
            for (int i = 0; i < n; i++) {
                order[i] = i;
            }
            Arrays.sort(order, (a, b) -> {
                for (int axis = 0; axis < 3; axis++) {
                    int cmp = Integer.compare(noted.getInt(a * 4 + axis), noted.getInt(b * 4 + axis));
                    if (cmp != 0) {
                        return cmp;
                    }
                }
                return 0;
            });
            int[] xyz = new int[n * 3];
            BlockState[] states = new BlockState[n];
            // Unlike the world bounds, this is min x, y, z then max x, y, z, which matches the
            // SetPiece argument order.
            int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                    Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
            for (int i = 0; i < n; i++) {
                int base = order[i] * 4;
                for (int axis = 0; axis < 3; axis++) {
                    int value = noted.getInt(base + axis);
                    xyz[i * 3 + axis] = value;
                    b[axis] = Math.min(b[axis], value);
                    b[axis + 3] = Math.max(b[axis + 3], value);
                }
                states[i] = palette[noted.getInt(base + 3)];
            }
            ArenaContext.Prop handle = ctx.props().get(prop);
            setPieces.add(new SetPiece(handle.id(), handle.label(), xyz, states, b[0], b[1], b[2], b[3], b[4], b[5]));
        }
        // Without any world block the bounds would still hold MAX_VALUE and MIN_VALUE; an empty
        // arena reports 0 on every side instead.
        if (blocks == 0) {
            Arrays.fill(bounds, 0);
        }
        // Keep only marked cells that still hold a visible world block.
        LongOpenHashSet breakable = new LongOpenHashSet();
        for (long key : ctx.breakables()) {
            // A negative value is taken as an empty cell.
            int value = ctx.voxels().get(key);
            if (value < 0 || (value >>> 20) != 0) {
                continue; // nothing there, or part of a set piece
            }
            if (palette[value & 0xFFFFF] != null && !palette[value & 0xFFFFF].isAir()) {
                breakable.add(key);
            }
        }
        // The set is only read after this point, so the spare capacity is released.
        breakable.trim();
        // Spawns are cloned and the voice list copied, so later changes to ctx do not reach the
        // plan; the double[] entries of voices are shared, not copied.
        return new ArenaPlan(arena, palette, floorless, columns, Collections.unmodifiableList(setPieces),
                ctx.spawns.player.clone(), ctx.spawns.spirit.clone(), List.copyOf(ctx.voices),
                blocks, bounds, breakable);
    }

    /** Consumer of one column's blocks, bottom up, by arena-local y. */
    @FunctionalInterface
    public interface ColumnSink {
        void accept(int absoluteY, BlockState state);
    }

    /** A set piece's voxels (sorted by x, y, z), the block at each, and its bounding box. */
    public record SetPiece(String id, String label, int[] xyz, BlockState[] states,
                           int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        public int size() {
            return states.length;
        }
    }

    /**
     * Streams one (x, z) column's world blocks to {@code sink}, bottom up, by arena-local y.
     * Set pieces are not included.
     */
    public void column(int x, int z, ColumnSink sink) {
        int[] stack = columns.get(columnKey(x, z));
        if (stack == null) {
            return;
        }
        for (int packed : stack) {
            // Reverses the packing from build(): the high 16 bits minus 2048 give y, the low 16
            // bits the palette index.
            sink.accept((packed >>> 16) - 2048, palette[packed & 0xFFFF]);
        }
    }

    /** True iff the column holds any world block. */
    public boolean hasColumn(int x, int z) {
        return columns.containsKey(columnKey(x, z));
    }

    /** The world block at a voxel, or air if none. */
    public BlockState get(int x, int y, int z) {
        int[] stack = columns.get(columnKey(x, z));
        if (stack != null) {
            // A linear scan, since one column stack holds only a few blocks.
            for (int packed : stack) {
                if ((packed >>> 16) - 2048 == y) {
                    return palette[packed & 0xFFFF];
                }
            }
        }
        return Blocks.AIR.defaultBlockState();
    }

    /** The local y a player should STAND on at (x, z): the top-most solid block between -20 and
     *  min(40, ceilingClear - 1). {@link Integer#MIN_VALUE} if there is none. */
    public int floorTop(int x, int z) {
        int[] stack = columns.get(columnKey(x, z));
        if (stack == null) {
            return Integer.MIN_VALUE;
        }
        // With no ceiling (MAX_VALUE) the limit is 40; otherwise one below ceilingClear, capped at
        // 40, e.g. ceilingClear 30 gives 29.
        int ceiling = Math.min(40, arena.ceilingClear() == Integer.MAX_VALUE ? 40 : arena.ceilingClear() - 1);
        // Scans top down, so the first solid block within range is the highest one.
        for (int i = stack.length - 1; i >= 0; i--) {
            int y = (stack[i] >>> 16) - 2048;
            if (y > ceiling || y < -20) {
                continue;
            }
            // Plants, carpets and the like are skipped, so a player stands on the block beneath
            // them.
            if (!floorless[stack[i] & 0xFFFF]) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    public List<SetPiece> setPieces() {
        return setPieces;
    }

    /** Where a player spawns in this arena (a copy). */
    public double[] playerSpawn() {
        return playerSpawn.clone();
    }

    /** Where its inner spirit spawns (a copy). */
    public double[] spiritSpawn() {
        return spiritSpawn.clone();
    }

    /** The arena's voice positions. */
    public List<double[]> voices() {
        return voices;
    }

    /** True iff the recipe marked this world block as breakable. */
    public boolean isBreakable(int x, int y, int z) {
        // The isEmpty check skips key packing when no cell is breakable.
        return !breakable.isEmpty() && breakable.contains(ArenaContext.key(x, y, z));
    }

    public int breakableCount() {
        return breakable.size();
    }

    public int blockCount() {
        return blocks;
    }

    public int minX() {
        return minX;
    }

    public int maxX() {
        return maxX;
    }

    public int minY() {
        return minY;
    }

    public int maxY() {
        return maxY;
    }

    public int minZ() {
        return minZ;
    }

    public int maxZ() {
        return maxZ;
    }

    static long columnKey(int x, int z) {
        // z is widened without sign extension, so a negative z cannot flip the x bits; e.g. (1,
        // -1) gives 0x00000001_FFFFFFFF.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /**
     * Turns a recipe entry into a block state: the block's default state with the entry's
     * {@code key=value} properties applied. Leaves are made {@code persistent=true}.
     */
    public static BlockState resolve(ArenaContext.Entry entry) {
        String id = entry.name();
        // A name without a namespace is looked up in the minecraft namespace.
        Identifier name = id.contains(":") ? Identifier.parse(id) : Identifier.withDefaultNamespace(id);
        Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(name);
        if (block.isEmpty()) {
            throw new IllegalArgumentException("Inner world plan: unknown block " + name);
        }
        BlockState state = block.get().defaultBlockState();
        if (entry.state() != null) {
            for (String property : entry.state().split(",")) {
                int equals = property.indexOf('=');
                // A property without '=' is ignored rather than rejected.
                if (equals < 0) {
                    continue;
                }
                state = withProperty(state, property.substring(0, equals).trim(), property.substring(equals + 1).trim(), name);
            }
        }
        // Persistent leaves do not decay when no log is nearby.
        if (block.get() instanceof LeavesBlock && state.hasProperty(LeavesBlock.PERSISTENT)) {
            state = state.setValue(LeavesBlock.PERSISTENT, true);
        }
        return state;
    }

    /**
     * An unknown property name fails the whole build instead of being dropped.
     */
    private static <T extends Comparable<T>> BlockState withProperty(BlockState state, String key, String value, Identifier name) {
        Property<?> property =
                state.getBlock().getStateDefinition().getProperty(key);
        if (property == null) {
            throw new IllegalArgumentException("Inner world plan: " + name + " has no property " + key);
        }
        return set(state, property, value, name);
    }

    /**
     * T ties the parsed value to the property's own type, so setValue accepts it.
     */
    private static <T extends Comparable<T>> BlockState set(BlockState state,
                                                           Property<T> property,
                                                           String value, Identifier name) {
        Optional<T> parsed = property.getValue(value);
        if (parsed.isEmpty()) {
            throw new IllegalArgumentException("Inner world plan: " + name + " " + property.getName() + "=" + value + " is not valid");
        }
        return state.setValue(property, parsed.get());
    }
}
