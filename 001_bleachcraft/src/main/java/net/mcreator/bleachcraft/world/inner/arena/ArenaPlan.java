package net.mcreator.bleachcraft.world.inner.arena;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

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
 * A {@link InnerWorldArena}'s geometry, baked once from its script into compact primitive arrays.
 *
 * <h3>Layout</h3>
 * <p>Voxels are stored per xz column as a sorted array of packed ints ({@code (y + 2048) << 16 | palette index}),
 * Y ascending, so filling a chunk column by column and finding a column's {@link #floorTop} need no
 * rasterising.
 *
 * <p>Set pieces are the one exception: voxels the script tagged as belonging to a prop are kept apart
 * here, each piece with its own coordinates, block states and bounds.
 *
 * <h3>Origins</h3>
 * <p>Plans are built in <em>arena-local</em> coordinates, {@code y=0} being the floor surface.
 */
public final class ArenaPlan {
  /**
   * The blocks a player steps or stands through rather than on: {@link #floorTop} skips voxels
   * made of these.
   */
  static final Pattern NONSOLID =
      Pattern.compile("(fern|short_grass|tall_grass|dead_bush|tulip|poppy|dandelion|carpet|lily_pad|vine|hanging_roots|cobweb|(?<!sea_)lantern|snow$)");

  /** The script this plan was derived from. */
  public final InnerWorldArena arena;

  private final BlockState[] palette;
  private final boolean[] floorless;
  private final Long2ObjectOpenHashMap<int[]> columns;
  private final List<SetPiece> setPieces;
  private final double[] playerSpawn;
  private final double[] spiritSpawn;
  private final List<double[]> voices;
  private final int blocks;
  private final int minX, maxX, minY, maxY, minZ, maxZ;

  /** Visits one column's voxels, bottom to top: the voxel's {@code y} then its block state. */
  @FunctionalInterface
  public interface ColumnSink {
    void accept(int labY, BlockState state);
  }

  /**
   * A prop baked to blocks: its voxel coordinates, sorted by x, then y, then z, with their block
   * states and the piece's bounds. Pieces are kept apart from the main geometry.
   */
  public record SetPiece(String id, String label, int[] xyz, BlockState[] states,
                         int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    /** Voxel count. */
    public int size() { return states.length; }
  }

  private ArenaPlan(InnerWorldArena arena, BlockState[] palette, boolean[] floorless,
                    Long2ObjectOpenHashMap<int[]> columns, List<SetPiece> setPieces,
                    double[] playerSpawn, double[] spiritSpawn, List<double[]> voices,
                    int blocks, int[] bounds) {
    this.arena = arena;
    this.palette = palette;
    this.floorless = floorless;
    this.columns = columns;
    this.setPieces = setPieces;
    this.playerSpawn = playerSpawn;
    this.spiritSpawn = spiritSpawn;
    this.voices = voices;
    this.blocks = blocks;
    this.minX = bounds[0];
    this.maxX = bounds[1];
    this.minY = bounds[2];
    this.maxY = bounds[3];
    this.minZ = bounds[4];
    this.maxZ = bounds[5];
  }

  /**
   * Compiles {@code arena}'s script and indexes the result, resolving blocks through the registry.
   *
   * @param arena the script to compile
   * @return its baked blocks
   */
  public static ArenaPlan build(InnerWorldArena arena) {
    return build(arena, ArenaPlan::resolve);
  }

  /**
   * Compiles {@code arena} with a custom block resolver.
   */
  public static ArenaPlan build(InnerWorldArena arena, Function<ArenaContext.Entry, BlockState> resolver) {
    ArenaContext ctx = new ArenaContext(arena);
    arena.generate(ctx);

    List<ArenaContext.Entry> entries = ctx.entries();
    BlockState[] palette = new BlockState[entries.size()];
    boolean[] floorless = new boolean[entries.size()];
    for (int i = 0; i < palette.length; i++) {
      ArenaContext.Entry e = entries.get(i);
      palette[i] = resolver.apply(e);
      floorless[i] = NONSOLID.matcher(e.name()).find();
    }

    // Voxels of the same column become sorted packed ints, Y ascending; prop voxels (prop index + 1,
    // > 0) are accumulated separately so they can be sorted spatially instead
    int nProps = ctx.props().size();
    Long2ObjectOpenHashMap<IntArrayList> cols = new Long2ObjectOpenHashMap<>();
    List<IntArrayList> pieceVoxels = new ArrayList<>(nProps);
    for (int i = 0; i < nProps; i++) pieceVoxels.add(new IntArrayList());
    // The order is minX, maxX, minY, maxY, minZ, maxZ, which is the layout the constructor reads.
    int[] bounds = {
      Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE
    };
    int blocks = 0;
    for (Long2IntMap.Entry voxel : ctx.voxels().long2IntEntrySet()) {
      long key = voxel.getLongKey();
      int data = voxel.getIntValue();
      int x = ArenaContext.keyX(key);
      int y = ArenaContext.keyY(key);
      int z = ArenaContext.keyZ(key);
      // The low 20 bits of a voxel's data hold the palette index and the high bits hold the prop
      // number, where 0 means main geometry and n means props.get(n - 1).
      int state = data & 0xFFFFF;
      int prop = data >>> 20;
      // Air and unresolved entries are never stored, so a column holds only real blocks and
      // blockCount counts just those.
      if (palette[state] == null || palette[state].isAir()) continue;
      if (prop > 0) {
        IntArrayList dst = pieceVoxels.get(prop - 1);
        dst.add(x);
        dst.add(y);
        dst.add(z);
        dst.add(state);
        continue;
      }

      // Packing stores y + 2048 in the high 16 bits so that sorting the ints orders a column by Y,
      // and the palette index in the low 16 bits. For example, y = -3 and index 5 pack to 2045 <<
      // 16 | 5. Y must stay within [-2048, 2047] and the palette below 65536, or neighbouring
      // fields collide.
      cols.computeIfAbsent(columnKey(x, z), k -> new IntArrayList()).add(((y + 2048) << 16) | state);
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
      int[] packed = column.getValue().toIntArray();
      // The sort works because Y sits in the high bits. Two entries with the same Y can only come
      // from distinct keys, so ties do not arise.
      Arrays.sort(packed);
      columns.put(column.getLongKey(), packed);
    }

    // each set piece: voxels sorted by x, y, z + their block states (piece i = props.get(i))
    List<SetPiece> pieces = new ArrayList<>(nProps);
    for (int i = 0; i < nProps; i++) {
      IntArrayList src = pieceVoxels.get(i);
      int count = src.size() / 4;
      // A prop whose voxels were all air gets no piece, so setPieces() indices do not always line
      // up with ctx.props().
      if (count == 0) continue;
      Integer[] order = new Integer[count];
      for (int j = 0; j < count; j++) order[j] = j;
      // The comparison is lexicographic over x, then y, then z, using the four-int records stored
      // per voxel.
      Arrays.sort(order, (a, b) -> {
        for (int e = 0; e < 3; e++) {
          int diff = Integer.compare(src.getInt(a * 4 + e), src.getInt(b * 4 + e));
          if (diff != 0) return diff;
        }
        return 0;
      });
      int[] xyz = new int[count * 3];
      BlockState[] states = new BlockState[count];
      // These are laid out as mins then maxes (minX, minY, minZ, maxX, maxY, maxZ), unlike the
      // main bounds array, which alternates min and max per axis.
      int[] pieceBounds = {
        Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE
      };
      for (int j = 0; j < count; j++) {
        int s = order[j] * 4;
        for (int e = 0; e < 3; e++) {
          int v = src.getInt(s + e);
          xyz[j * 3 + e] = v;
          pieceBounds[e] = Math.min(pieceBounds[e], v);
          pieceBounds[e + 3] = Math.max(pieceBounds[e + 3], v);
        }
        states[j] = palette[src.getInt(s + 3)];
      }
      ArenaContext.Prop p = ctx.props().get(i);
      pieces.add(new SetPiece(p.id(), p.label(), xyz, states,
        pieceBounds[0], pieceBounds[1], pieceBounds[2], pieceBounds[3], pieceBounds[4], pieceBounds[5]));
    }
    // With no column voxels the bounds would still hold their MAX/MIN sentinels, so they are
    // zeroed to give a blockless arena all-zero bounds.
    if (blocks == 0) Arrays.fill(bounds, 0);

    return new ArenaPlan(arena, palette, floorless, columns, Collections.unmodifiableList(pieces),
      ctx.spawns.player.clone(), ctx.spawns.spirit.clone(), List.copyOf(ctx.voices),
      blocks, bounds);
  }

  /**
   * Visits the voxels of one column, lowest first. {@code x} and {@code z} are arena-local;
   * {@code labY} is the voxel's height relative to the floor surface.
   */
  public void column(int x, int z, ColumnSink sink) {
    int[] packed = columns.get(columnKey(x, z));
    if (packed == null) return;
    // Unpacking mirrors the packing in build: the high 16 bits minus 2048 give Y, and the low 16
    // bits give the palette index.
    for (int e : packed) sink.accept((e >>> 16) - 2048, palette[e & 0xFFFF]);
  }

  /** Whether the column holds any voxel, set pieces not counted. */
  public boolean hasColumn(int x, int z) {
    return columns.containsKey(columnKey(x, z));
  }

  /**
   * The {@link BlockState} at {@code (x, y, z)} in arena-local frame, {@link Blocks#AIR} where the
   * column holds no voxel there.
   */
  public BlockState get(int x, int y, int z) {
    int[] packed = columns.get(columnKey(x, z));
    if (packed != null) {
      for (int e : packed) {
        // This is a linear scan. Columns are short, and packed order is kept for floorTop and
        // column.
        if ((e >>> 16) - 2048 == y) return palette[e & 0xFFFF];
      }
    }
    return Blocks.AIR.defaultBlockState();
  }

  /**
   * The highest voxel in the column between {@code -20} and the top of the floor band (40, or just
   * below the arena's ceiling clearance if lower), skipping non-solid blocks (a rug, a flower): the
   * height a player walks on. {@link Integer#MIN_VALUE} where there is none.
   */
  public int floorTop(int x, int z) {
    int[] packed = columns.get(columnKey(x, z));
    if (packed == null) return Integer.MIN_VALUE;
    // The top is capped at 40 when there is no ceiling (MAX_VALUE). Otherwise it sits one below
    // the ceiling, for example a ceilingClear of 30 gives a top of 29.
    int top = Math.min(40,
      arena.ceilingClear() == Integer.MAX_VALUE ? 40 : arena.ceilingClear() - 1);
    // The scan runs top down, so the first solid voxel inside the band is the highest one.
    for (int i = packed.length - 1; i >= 0; i--) {
      int y = (packed[i] >>> 16) - 2048;
      if (y <= top && y >= -20 && !floorless[packed[i] & 0xFFFF]) return y;
    }
    return Integer.MIN_VALUE;
  }

  /** The detached set pieces, each with its voxels sorted by x, y, z. */
  public List<SetPiece> setPieces() { return setPieces; }

  /** The arena-local player spawn. */
  public double[] playerSpawn() { return playerSpawn.clone(); }

  /** The arena-local spirit spawn. */
  public double[] spiritSpawn() { return spiritSpawn.clone(); }

  /** The arena-local ambient voices. */
  public List<double[]> voices() { return voices; }

  /** Voxels across columns, set pieces not counted. */
  public int blockCount() { return blocks; }

  /** Arena-local bounds of every column voxel; all zero for a blockless arena. */
  public int minX() { return minX; }

  public int maxX() { return maxX; }

  public int minY() { return minY; }

  public int maxY() { return maxY; }

  public int minZ() { return minZ; }

  public int maxZ() { return maxZ; }

  /** Packs a column's {@code x} and {@code z} into one key. */
  static long columnKey(int x, int z) {
    // The low 32 bits of z are masked so that a negative z does not sign-extend over the x half.
    // For example, x = 1 and z = -1 give 0x1_FFFFFFFF.
    return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
  }

  /**
   * The default {@link #build(InnerWorldArena)} resolver: a registry {@link Block}
   * lookup plus the state string's {@code key=value} pairs. Unknown names and properties throw, so
   * typos surface when the plan compiles rather than as wrong blocks in the world.
   */
  public static BlockState resolve(ArenaContext.Entry entry) {
    String name = entry.name();
    Identifier id = name.contains(":")
      ? Identifier.parse(name)
      : Identifier.withDefaultNamespace(name);
    Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(id);
    if (block.isEmpty()) throw new IllegalArgumentException("Inner world plan: unknown block " + id);
    BlockState state = block.get().defaultBlockState();
    if (entry.state() != null) {
      for (String part : entry.state().split(",")) {
        int eq = part.indexOf('=');
        // A part without '=' is silently ignored rather than rejected.
        if (eq < 0) continue;
        state = withProperty(state, part.substring(0, eq).trim(), part.substring(eq + 1).trim(), id);
      }
    }
    // leaves are made persistent so a scripted leaf canopy does not decay
    if (state.getBlock() instanceof LeavesBlock
        && state.hasProperty(LeavesBlock.PERSISTENT)) {
      state = state.setValue(LeavesBlock.PERSISTENT, true);
    }
    return state;
  }

  private static <T extends Comparable<T>> BlockState withProperty(BlockState state, String key, String value, Identifier id) {
    Property<?> property = state.getBlock().getStateDefinition().getProperty(key);
    if (property == null) throw new IllegalArgumentException("Inner world plan: " + id + " has no property " + key);
    return set(state, property, value, id);
  }

  private static <T extends Comparable<T>> BlockState set(BlockState state, Property<T> property, String value, Identifier id) {
    Optional<T> parsed = property.getValue(value);
    if (parsed.isEmpty()) {
      throw new IllegalArgumentException("Inner world plan: " + id + " " + property.getName() + "=" + value + " is not valid");
    }
    return state.setValue(property, parsed.get());
  }
}
