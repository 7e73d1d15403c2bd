/*
 * Plans and lays tile floors or ceilings. A flood fill picks a connected layer of one block type
 * at one Y. Default primary and secondary tiles come from a sorted tile list that is built once,
 * and TilePatterns supplies pattern options through a two-entry cache. A Plan stored in the item's
 * custom data holds the position, tile indices, option index and label. resolve re-selects the
 * area and returns the option only if its index is still in range and its label still matches.
 * apply lays the tiles quietly, grouts them, re-lays neighbouring fields and records before and
 * after Snapshots as an Undo in ToolHistory.
 */
package net.mcreator.bleachcraft.block.furniture;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * 瓷砖规划：选区、默认主副砖、方案缓存、按方案落成与撤销（几何与样式在 TilePatterns）。
 */
public final class TilePlanner {

    /** 选区最多格数（洪泛封顶）。 */
    public static final int AREA_MAX = 256 * 256;

    /** 安静布置用的标志：通知客户端、不通知邻居、不做形状更新。 */
    private static final int QUIET = 2 | 16;

    /**
     * Key of the compound inside the stack's custom data that holds a saved Plan; plan and setPlan
     * read and write only this key.
     */
    static final String PLAN_KEY = "tile_plan";

    public static final String PINNED_PRIMARY = "las_noches_dark_floor";
    public static final String PINNED_SECONDARY = "las_noches_ivory_floor";

    private TilePlanner() {}

    /** 选好的一片地板（或天花板）：都在同一个 Y 上，俯视格子摊平。 */
    public record Area(BlockPos origin, boolean ceiling, Set<TilePatterns.Cell> cells, boolean capped) {
        public int y() {
            return origin.getY();
        }

        public boolean contains(BlockPos pos) {
            return pos.getY() == origin.getY()
                    && cells.contains(new TilePatterns.Cell(pos.getX(), pos.getZ()));
        }
    }

    // 瓷砖清单首次用到时算一次并缓存（按名排序）。
    private record Kinds(List<String> floors, List<String> ceilings,
            java.util.Set<net.minecraft.world.level.block.Block> floorBlocks,
            java.util.Set<net.minecraft.world.level.block.Block> ceilingBlocks) {
    }

    /**
     * Filled on first use; volatile so a thread that sees the record sees it fully built. Two
     * threads racing here both compute the same sorted lists.
     */
    private static volatile @Nullable Kinds kinds;

    private static Kinds kinds() {
        Kinds k = kinds;
        if (k == null) {
            // Keeps only designs of kind "tile", prefixes the namespace so the names match
            // registry keys from name(), and sorts them so list indices stay stable.
            List<String> all = FurnitureDesign.all().stream()
                    .filter(d -> d.kind().equals("tile"))
                    .map(d -> "bleachcraft:" + d.id())
                    .sorted().toList();
            // The split is by substring: any tile id containing "ceiling" goes only to the ceiling
            // list, and every other tile goes to the floor list.
            List<String> floors = all.stream().filter(n -> !n.contains("ceiling")).toList();
            List<String> ceilings = all.stream().filter(n -> n.contains("ceiling")).toList();
            kinds = k = new Kinds(floors, ceilings,
                    java.util.Set.copyOf(floors.stream().map(TilePlanner::block).toList()),
                    java.util.Set.copyOf(ceilings.stream().map(TilePlanner::block).toList()));
        }
        return k;
    }

    /**
     * 可用的瓷砖 id（地板/天花板各一份），按名排序，首次算出后不变——
     * 所以索引在两次调用之间稳定。
     */
    public static List<String> tiles(boolean ceiling) {
        return ceiling ? kinds().ceilings() : kinds().floors();
    }

    /**
     * Strips everything up to the first colon before looking the block up; a name without a colon
     * has indexOf -1, so the whole string is used as the path.
     */
    public static net.minecraft.world.level.block.Block block(String name) {
        return net.minecraft.core.registries.BuiltInRegistries.BLOCK
                .getValue(FurnitureBlockFactory.id(name.substring(name.indexOf(':') + 1)));
    }

    /**
     * Gives the full registry key with namespace, which is the form stored in the tiles lists, so
     * indexOf in defaultPrimary can match it directly.
     */
    public static String name(net.minecraft.world.level.block.Block block) {
        return net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block).toString();
    }

    /** 按路径名（去掉命名空间）找索引，找不到返回 -1。 */
    private static int indexOfPath(List<String> names, String path) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).substring(names.get(i).indexOf(':') + 1).equals(path)) return i;
        }
        return -1;
    }

    /**
     * 默认主砖：底板是可选瓷砖之一就用它，
     * 否则地板默认暗地板（没有就第一项）、天花板默认第一项。
     */
    public static int defaultPrimary(net.minecraft.world.level.block.Block clicked, boolean ceiling) {
        List<String> names = tiles(ceiling);
        // If the clicked block is itself a listed tile, planning starts from that tile.
        int clickedAt = names.indexOf(name(clicked));
        if (clickedAt >= 0) return clickedAt;
        // Math.max turns a missing dark floor (-1) into 0. Ceilings have no pinned default.
        return ceiling ? 0 : Math.max(0, indexOfPath(names, "las_noches_dark_floor"));
    }

    /**
     * 默认副砖：地板先找奶白地板、再找暗地板（须与主砖不同），
     * 否则取第一块与主砖不同的；都没有就同主砖。
     */
    public static int defaultSecondary(int primary, boolean ceiling) {
        List<String> names = tiles(ceiling);
        if (!ceiling) {
            for (String pin : List.of("las_noches_ivory_floor", "las_noches_dark_floor")) {
                int at = indexOfPath(names, pin);
                if (at >= 0 && at != primary) return at;
            }
        }
        // Example: floors [a, b] with no pinned tiles and primary 0 gives 1; a single-tile list
        // falls through and returns primary, so both tiles are the same.
        for (int i = 0; i < names.size(); i++) if (i != primary) return i;
        return primary;
    }

    /**
     * Structure void counts as empty, the same as air, for both selection and nothingAt.
     */
    private static boolean air(BlockState state) {
        return state.isAir() || state.is(Blocks.STRUCTURE_VOID);
    }

    public static boolean nothingAt(LevelReader level, BlockPos pos) {
        return air(level.getBlockState(pos));
    }

    /**
     * 以 {@code pos} 为锚点选一整片连着的底板（地板或天花板）：同一块方块、同一个 Y，四连通洪泛，封顶 {@link #AREA_MAX}。
     * 锚点是空气时返回空选区。
     */
    public static Area select(LevelReader level, BlockPos pos, boolean ceiling) {
        // Every cell in the area must be this exact block; other tiles or blocks at the same Y end
        // the fill.
        net.minecraft.world.level.block.Block base = level.getBlockState(pos).getBlock();
        if (air(level.getBlockState(pos)))
            return new Area(pos.immutable(), ceiling, java.util.Set.of(), false);
        // 地板和天花板都按同一种方块连通。
        java.util.function.Predicate<BlockState> joins = st -> st.is(base);

        int y = pos.getY();
        long start = key(pos.getX(), pos.getZ());
        it.unimi.dsi.fastutil.longs.LongOpenHashSet seen = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
        seen.add(start);
        it.unimi.dsi.fastutil.longs.LongArrayList todo = new it.unimi.dsi.fastutil.longs.LongArrayList();
        todo.add(start);
        it.unimi.dsi.fastutil.longs.LongArrayList area = new it.unimi.dsi.fastutil.longs.LongArrayList();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

        // Stops at AREA_MAX cells even if neighbours are still queued; those leftovers set the
        // capped flag below.
        while (!todo.isEmpty() && area.size() < AREA_MAX) {
            // Pops from the end, so the fill is depth-first; the order does not change which cells
            // are found, only which ones are dropped when the cap is hit.
            long c = todo.removeLong(todo.size() - 1);
            area.add(c);
            int cx = x(c), cz = z(c);
            for (int s = 0; s < 4; s++) {
                int kx = cx + (s == 0 ? 1 : s == 1 ? -1 : 0);
                int kz = cz + (s == 2 ? 1 : s == 3 ? -1 : 0);
                long k = key(kx, kz);
                if (seen.contains(k)) continue;
                at.set(kx, y, kz);
                // Cells in unloaded chunks are treated as a boundary and never read, and they are
                // not marked seen, so they add no cells.
                if (level.hasChunkAt(at) && joins.test(level.getBlockState(at))) {
                    seen.add(k);
                    todo.add(k);
                }
            }
        }
        // Presized above size/0.75 so filling the set at the default load factor never rehashes.
        java.util.HashSet<TilePatterns.Cell> cells = new java.util.HashSet<>(area.size() * 4 / 3 + 1);
        for (int i = 0; i < area.size(); i++)
            cells.add(new TilePatterns.Cell(x(area.getLong(i)), z(area.getLong(i))));
        // The anchor position is kept as origin, so y() and contains use its Y for every cell.
        return new Area(pos.immutable(), ceiling, java.util.Collections.unmodifiableSet(cells), !todo.isEmpty());
    }

    /** LongSet 键：x 高 32 位、z 低 32 位。 */
    private static long key(int x, int z) {
        // The mask stops a negative z from sign-extending over x. Example: x=1, z=-1 packs to
        // 0x00000001_FFFFFFFF; x() shifts back to 1 and z() truncates to -1.
        return (long) x << 32 | (long) z & 0xFFFFFFFFL;
    }

    private static int x(long key) {
        return (int) (key >> 32);
    }

    private static int z(long key) {
        return (int) key;
    }

    /**
     * 方案缓存：按主砖、副砖与选区格子记住最近两组方案（按访问顺序淘汰）。
     */
    private record OptionsKey(String primary, String secondary,
            java.util.Set<TilePatterns.Cell> cells) {
    }

    /**
     * Access order plus removeEldestEntry above two keeps only the two most recently read or
     * written keys. Example: after A, B, then a get of A, inserting C evicts B.
     */
    private static final Map<OptionsKey, List<TilePatterns.Option>> OPTIONS =
            new java.util.LinkedHashMap<>(4, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<OptionsKey, List<TilePatterns.Option>> eldest) {
                    // Runs after each put, so the map briefly holds three entries before the
                    // eldest goes.
                    return size() > 2;
                }
            };

    /** 方案列表；没有可用瓷砖或选区为空时是空表。 */
    public static List<TilePatterns.Option> options(Area area, int primary, int secondary) {
        List<String> names = tiles(area.ceiling());
        if (names.isEmpty() || area.cells().isEmpty()) return List.of();
        // Out-of-range indices are clamped before use. With three names, primary 7 becomes 2 and
        // -1 becomes 0. The key holds names rather than indices, so equal names share a cache
        // entry.
        OptionsKey key = new OptionsKey(names.get(clamp(primary, names)),
                names.get(clamp(secondary, names)), area.cells());
        // The lock also covers get, because in an access-ordered LinkedHashMap a get reorders
        // entries.
        synchronized (OPTIONS) {
            List<TilePatterns.Option> kept = OPTIONS.get(key);
            if (kept != null) return kept;
        }
        // Computed outside the lock, so the map is held only for the lookup and the insert; two
        // callers missing at once each compute the list, and the later put wins.
        List<TilePatterns.Option> options = TilePatterns.options(area.cells(),
                key.primary(), key.secondary());
        synchronized (OPTIONS) {
            OPTIONS.put(key, options);
        }
        return options;
    }

    private static int clamp(int i, List<String> names) {
        return Math.max(0, Math.min(names.size() - 1, i));
    }

    public static String tileName(boolean ceiling, int index) {
        List<String> names = tiles(ceiling);
        return names.isEmpty() ? "" : names.get(clamp(index, names));
    }

    // ---- 存在物品上的规划 ----

    /** 规划本身：去哪铺、铺什么（主/副是 {@link #tiles} 里的索引、option 是方案序号、label 用来核对方案）。 */
    public record Plan(BlockPos pos, boolean ceiling, int primary, int secondary, int option,
            String label) {

        /**
         * Stored field by field in the compound; load reads the same keys back.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putInt("x", pos.getX());
            t.putInt("y", pos.getY());
            t.putInt("z", pos.getZ());
            t.putBoolean("ceiling", ceiling);
            t.putInt("primary", primary);
            t.putInt("secondary", secondary);
            t.putInt("option", option);
            t.putString("label", label);
            return t;
        }

        static Plan load(CompoundTag t) {
            // Missing keys fall back to position 0,0,0, floor, primary 0, secondary 1, option 0
            // and an empty label.
            return new Plan(new BlockPos(t.getIntOr("x", 0), t.getIntOr("y", 0), t.getIntOr("z", 0)),
                    t.getBooleanOr("ceiling", false),
                    t.getIntOr("primary", 0), t.getIntOr("secondary", 1),
                    t.getIntOr("option", 0), t.getStringOr("label", ""));
        }
    }

    public static @Nullable Plan plan(ItemStack stack) {
        net.minecraft.world.item.component.CustomData data =
                stack.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                        net.minecraft.world.item.component.CustomData.EMPTY);
        // Works on a copy of the custom data; an absent plan compound gives null.
        return data.copyTag().getCompound(PLAN_KEY).map(Plan::load).orElse(null);
    }

    public static void setPlan(ItemStack stack, @Nullable Plan plan) {
        net.minecraft.world.item.component.CustomData.update(
                net.minecraft.core.component.DataComponents.CUSTOM_DATA, stack, t -> {
                    if (plan == null) t.remove(PLAN_KEY);
                    else t.put(PLAN_KEY, plan.save());
                });
        // Once the plan was the only entry, removing it leaves an empty custom data component;
        // that component is then dropped so a cleared stack does not carry it.
        if (stack.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.EMPTY).isEmpty())
            stack.remove(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
    }

    /**
     * 按规划重新选区、重算方案：序号越界或方案标签与规划记录的对不上时返回 null。
     */
    public static TilePatterns.@Nullable Option resolve(LevelReader level, Plan plan) {
        // The area is flood-filled again from the saved position, so changes to the world since
        // planning can change the cells and therefore the options.
        return resolve(select(level, plan.pos(), plan.ceiling()), plan);
    }

    public static TilePatterns.@Nullable Option resolve(Area area, Plan plan) {
        List<TilePatterns.Option> options = options(area, plan.primary(), plan.secondary());
        // Checks the index against the recomputed list; if the area shrank and fewer options
        // exist, the result is null.
        if (plan.option() < 0 || plan.option() >= options.size()) return null;
        TilePatterns.Option o = options.get(plan.option());
        // Same index but a different label means the option list changed order or content, so the
        // plan is rejected rather than laying a different pattern.
        return o.label().equals(plan.label()) ? o : null;
    }

    /** 一组格子的方块状态、瓷砖格位（没有为 -1）与其它方块实体的数据。 */
    private record Snapshot(long[] pos, BlockState[] states, int[] tiles,
            @Nullable CompoundTag[] data) {

        /**
         * Compares element-wise over all four arrays, so two snapshots are the same only with
         * identical positions in identical order.
         */
        boolean same(Snapshot o) {
            return java.util.Arrays.equals(pos, o.pos)
                    && java.util.Arrays.equals(states, o.states)
                    && java.util.Arrays.equals(tiles, o.tiles)
                    && java.util.Arrays.equals(data, o.data);
        }
    }

    private record Undo(ResourceKey<Level> dimension, String label, Snapshot cells, Snapshot after)
            implements ToolHistory.Change {

        @Override public String what() {
            return label;
        }

        /**
         * Counts cells whose block state reference or packed tile slot differs between before and
         * after; cells changed only in other block entity data are not counted.
         */
        @Override public int size() {
            int n = 0;
            for (int i = 0; i < cells.pos().length; i++) {
                if (cells.states()[i] != after.states()[i] || cells.tiles()[i] != after.tiles()[i]) n++;
            }
            return n;
        }

        /**
         * Takes a fresh snapshot of the recorded positions and compares it with the before
         * snapshot (after false) or the after snapshot (after true).
         */
        @Override public boolean matches(ServerLevel level, boolean after) {
            Snapshot want = after ? this.after : cells;
            return want.same(snapshot(level, want.pos()));
        }

        /**
         * Writes back the chosen snapshot through restore, which also re-lays surrounding fields.
         */
        @Override public void put(ServerLevel level, boolean after) {
            restore(level, after ? this.after : cells);
        }

        /**
         * Only creative players who may build can reach this change, the same rule as laying.
         */
        @Override public boolean reachable(ServerPlayer player) {
            return player.isCreative() && player.mayBuild();
        }
    }

    /**
     * 按方案铺下选区，有玩家时记一步撤销。
     *
     * @return 铺完后格位与方案对不上的格子数。
     */
    public static int apply(ServerLevel level, @Nullable UUID player, Area area,
            TilePatterns.Option option) {
        int y = area.y();
        it.unimi.dsi.fastutil.longs.LongArrayList positions =
                new it.unimi.dsi.fastutil.longs.LongArrayList(area.cells().size());
        // Cell positions come from the option at the area's Y; this first pass only gathers them,
        // so the before snapshot is taken before anything changes.
        TilePatterns.cells(option, (x, z, tile, n, ox, oz) -> positions.add(BlockPos.asLong(x, y, z)));
        long[] cells = positions.toLongArray();
        Snapshot saved = snapshot(level, cells);

        // Caches name-to-block lookups so each tile name hits the registry only once.
        java.util.HashMap<String, net.minecraft.world.level.block.Block> blocks = new java.util.HashMap<>();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        TileBlock.quietly(() -> {
            // 逐格换方块并写格位。
            TilePatterns.cells(option, (x, z, tile, n, ox, oz) -> {
                at.set(x, y, z);
                net.minecraft.world.level.block.Block block =
                        blocks.computeIfAbsent(tile.block(), TilePlanner::block);
                // Leaves a block that is already the right tile in place, which keeps its existing
                // block entity.
                if (!level.getBlockState(at).is(block))
                    level.setBlock(at, block.defaultBlockState(), QUIET);
                // 方块已对就不重放，格位照写。
                net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(at);
                if (be instanceof TileBlockEntity t) t.set(n, ox, oz);
            });
            // 再逐格补缝。
            for (long c : cells) {
                at.set(c);
                TileBlock.grout(level, at, QUIET);
            }
            // 选区外相邻的瓷砖场也重排一遍。
            relayAround(level, cells);
        });

        // 自校验：数出格位没按方案落下的格子。
        int[] off = {0};
        // Runs after the quiet block, so it sees the slots as they are after grouting and
        // re-laying neighbouring fields.
        TilePatterns.cells(option, (x, z, tile, n, ox, oz) -> {
            net.minecraft.world.level.block.entity.BlockEntity be =
                    level.getBlockEntity(at.set(x, y, z));
            if (!(be instanceof TileBlockEntity t) || t.size() != n || t.ox() != ox || t.oz() != oz) off[0]++;
        });
        // The after snapshot is also taken after relayAround, so undo and redo compare against the
        // final state.
        if (player != null)
            ToolHistory.push(player, "tile",
                    new Undo(level.dimension(), option.label(), saved, snapshot(level, cells)), UNDO_LIMIT);
        return off[0];
    }

    /**
     * 选区外四邻的瓷砖各按自己的场重排一次，每片场只排一次。
     */
    private static void relayAround(ServerLevel level, long[] cells) {
        // Cells inside the laid area are skipped; only tile neighbours outside it are re-laid.
        it.unimi.dsi.fastutil.longs.LongOpenHashSet inside =
                new it.unimi.dsi.fastutil.longs.LongOpenHashSet(cells);
        it.unimi.dsi.fastutil.longs.LongOpenHashSet done =
                new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (long c : cells) {
            int cx = BlockPos.getX(c), cy = BlockPos.getY(c), cz = BlockPos.getZ(c);
            for (int s = 0; s < 4; s++) {
                long k = BlockPos.asLong(cx + (s == 0 ? 1 : s == 1 ? -1 : 0), cy,
                        cz + (s == 2 ? 1 : s == 3 ? -1 : 0));
                if (inside.contains(k) || done.contains(k)) continue;
                at.set(k);
                // Unloaded neighbours are skipped without loading chunks, and only blocks that are
                // TileBlocks trigger a re-lay.
                if (!level.isLoaded(at) || !(level.getBlockState(at).getBlock() instanceof TileBlock tile))
                    continue;
                // Marked done before layField so this seed is skipped even if layField does not
                // return it.
                done.add(k);
                // 这片场里排过的格子都记为已排。
                for (net.minecraft.core.BlockPos p : tile.layField(level, at.immutable())) done.add(p.asLong());
            }
        }
    }

    /** 每人保留的瓷砖撤销步数。 */
    public static final int UNDO_LIMIT = 4;

    private static Snapshot snapshot(ServerLevel level, long[] cells) {
        BlockState[] states = new BlockState[cells.length];
        int[] tiles = new int[cells.length];
        CompoundTag[] data = new CompoundTag[cells.length];
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int i = 0; i < cells.length; i++) {
            at.set(cells[i]);
            states[i] = level.getBlockState(at);
            net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(at);
            // Packs size above bit 16, ox in bits 8-15 and oz in the low byte; restore unpacks ox
            // and oz as 8 bits each, so the round trip holds only for values 0-255. Non-tile cells
            // store -1.
            tiles[i] = be instanceof TileBlockEntity t ? t.size() << 16 | t.ox() << 8 | t.oz() : -1;
            // 其它方块实体存下完整数据，撤销时原样读回。
            if (be != null && !(be instanceof TileBlockEntity))
                data[i] = be.saveWithoutMetadata(level.registryAccess());
        }
        return new Snapshot(cells, states, tiles, data);
    }

    /**
     * True only when the last tile change exists and was made in this level's dimension.
     */
    public static boolean hasUndo(ServerLevel level, UUID id) {
        ToolHistory.Change undo = ToolHistory.last(id, "tile");
        return undo != null && level.dimension().equals(undo.dimension());
    }

    /**
     * Undo as the player, so reachable is checked against them.
     */
    public static ToolHistory.Result undo(ServerPlayer player) {
        return ToolHistory.undo(player.level(), player.getUUID(), player, "tile");
    }

    public static ToolHistory.Result redo(ServerPlayer player) {
        return ToolHistory.redo(player.level(), player.getUUID(), player, "tile");
    }

    // 不带玩家：按 id 撤销/重做，成功时返回那一步的名字。
    public static @Nullable String undo(ServerLevel level, UUID id) {
        // Passes no player, and returns the step's label only when ToolHistory reports it was
        // done.
        ToolHistory.Result r = ToolHistory.undo(level, id, null, "tile");
        return r.done() ? r.change().what() : null;
    }

    public static @Nullable String redo(ServerLevel level, UUID id) {
        ToolHistory.Result r = ToolHistory.redo(level, id, null, "tile");
        return r.done() ? r.change().what() : null;
    }

    /** 照快照落回方块、格位和方块实体数据，再重排四周的场。 */
    private static void restore(ServerLevel level, Snapshot saved) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        TileBlock.quietly(() -> {
            for (int i = 0; i < saved.pos().length; i++) {
                at.set(saved.pos()[i]);
                // Compares by reference and rewrites only differing cells, so cells that already
                // match keep their block entities.
                if (level.getBlockState(at) != saved.states()[i])
                    level.setBlock(at, saved.states()[i], QUIET);
                net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(at);
                int tile = saved.tiles()[i];
                CompoundTag data = saved.data()[i];
                // Tile slots are unpacked from the packed int; the block entity must already be a
                // TileBlockEntity, for example after the block was set back above.
                if (tile >= 0 && be instanceof TileBlockEntity t) {
                    t.set(tile >>> 16, tile >>> 8 & 0xFF, tile & 0xFF);
                } else if (data != null && be != null) {
                    be.loadWithComponents(net.minecraft.world.level.storage.TagValueInput
                            .create(net.minecraft.util.ProblemReporter.DISCARDING,
                                    level.registryAccess(), data));
                    // Marks the block entity dirty so the loaded data is saved with the chunk.
                    be.setChanged();
                }
            }
            relayAround(level, saved.pos());
        });
    }
}
