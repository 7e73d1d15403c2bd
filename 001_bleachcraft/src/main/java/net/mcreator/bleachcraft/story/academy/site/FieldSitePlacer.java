package net.mcreator.bleachcraft.story.academy.site;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The training ground: {@link FieldSiteDesigner} says what is inside, this
 * chooses the spot, shapes the terrain and places it.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class FieldSitePlacer {
    /** How long the chunks around the site stay loaded while it settles, in ticks. */
    public static final int SETTLE_TICKS = 300;
    /**
     * The ticket keeps its chunks loaded for SETTLE_TICKS after being added; the second argument
     * is passed through to the engine's ticket type as is.
     */
    private static final TicketType SITE_TICKET = new TicketType(SETTLE_TICKS, 2);

    /** Width of the blended ring of terrain around the site's footprint. */
    public static final int MARGIN = 10;

    private static final int LEAF_REACH = 7;
    /**
     * Flag bits handed to setBlock for every placement here; all terrain, canvas and cleanup
     * writes use the same value.
     */
    private static final int FLAGS = 18;
    /**
     * Caps foundation depth so a site over a ravine or cliff edge does not pour stone down to the
     * bottom.
     */
    private static final int MAX_FILL = 48;

    @SubscribeEvent
    public static void registerTicket(RegisterEvent event) {
        event.register(Registries.TICKET_TYPE, helper -> helper.register(
                Identifier.fromNamespaceAndPath("bleachcraft", "academy_field_site"), SITE_TICKET));
    }

    /**
     * A built site: where it stands, its layout, its ground level, its seed,
     * and a summary of what was generated and measured at build time.
     */
    public record Result(BlockPos centre, FieldSiteLayout layout,
                         int groundY, long seed, String summary) {}

    private FieldSitePlacer() {
    }

    /** Deterministic per 64-block cell of the world. */
    public static long seedFor(ServerLevel level, BlockPos near) {
        // Coordinates are shifted right by 6, so every position in the same 64 by 64 cell gets the
        // same seed; for example x 0..63 all give cell 0 and x 64 gives cell 1.
        return level.getSeed() * 31L
                + ((long) (near.getX() >> 6)) * 341873128712L
                + ((long) (near.getZ() >> 6)) * 132897987541L + 46L;
    }

    /**
     * Places the field site near {@code near}, once: if one is already
     * built within reach, returns the existing site's centre instead.
     */
    public static BlockPos build(ServerLevel level, BlockPos near) {
        // Any recorded site within 192 blocks counts as this one, so repeated calls near the same
        // place reuse it instead of building again.
        FieldSiteRecord.Site existing = FieldSiteRecord.get(level).near(level, near, 192);
        if (existing != null) return existing.centre();
        Result placed = place(level, near, seedFor(level, near));
        return placed == null ? null : placed.centre();
    }

    /**
     * The spot a site near {@code near} would be chosen at, without building.
     * {@code null} if no dry, even ground is near {@code near}.
     */
    public static BlockPos spotNear(ServerLevel level, BlockPos near) {
        // Uses a fixed half width of 47 because no layout is generated here; the real build
        // chooses with its own layout's half, so the spot can differ. The y is only sea level, not
        // the ground height.
        int[] spot = choose(level, near, 47);
        return spot == null ? null : new BlockPos(spot[0], level.getSeaLevel(), spot[1]);
    }

    public static Result place(ServerLevel level, BlockPos near, long seed) {
        long start = System.nanoTime();
        FieldSiteLayout layout = FieldSiteLayout.generate(seed);
        FieldSiteCanvas canvas = FieldSiteDesigner.design(layout);
        int half = layout.half;

        int[] spot = choose(level, near, half);
        if (spot == null) {
            BleachcraftMod.LOGGER.warn("[academy-site] no dry, even ground near {} for the field site", near);
            return null;
        }
        int cx = spot[0], cz = spot[1];

        // Loads enough chunks to cover the footprint, the blended ring and any tree crown that can
        // reach into it, matching the leaf scan below.
        int reach = half + MARGIN + LEAF_REACH;
        int chunksForced = 0;
        for (int chunkX = (cx - reach) >> 4; chunkX <= (cx + reach) >> 4; chunkX++) {
            for (int chunkZ = (cz - reach) >> 4; chunkZ <= (cz + reach) >> 4; chunkZ++) {
                // The ticket must be in place before getChunk so the chunk stays loaded while
                // terrain and blocks are written across chunk borders.
                level.getChunkSource().addTicketWithRadius(SITE_TICKET, new ChunkPos(chunkX, chunkZ), 0);
                level.getChunk(chunkX, chunkZ);
                chunksForced++;
            }
        }
        long loaded = System.nanoTime();

        // Slots: 0 foundation, 1 cleared, 2 natural low, 3 natural high, 4 blended, 5 lowest
        // ground, 6 highest surface.
        int[] stats = new int[7];
        int groundY = shapeTerrain(level, layout, cx, cz, stats);

        // Canvas y is relative to the levelled ground, so terrain has to be shaped before anything
        // is placed.
        for (Map.Entry<Long, BlockState> entry : canvas.blocks().entrySet()) {
            BlockPos relative = BlockPos.of(entry.getKey());
            level.setBlock(new BlockPos(cx + relative.getX(), groundY + relative.getY(), cz + relative.getZ()),
                    entry.getValue(), FLAGS);
        }
        // Runs only after every canvas block is down, because connections depend on neighbours
        // that may be placed later in the map order.
        int reshaped = settleConnections(level, canvas, cx, groundY, cz);
        // The vertical range covers both the natural terrain seen and the tallest canvas block,
        // with two blocks of slack either side.
        int orphans = dropOrphanLeaves(level, cx, cz, half + MARGIN,
                Math.min(stats[5], groundY) - 2, Math.max(stats[6], groundY + canvas.maxY()) + 2);
        int lifted = liftMobs(level, cx, cz, half + MARGIN);

        BlockPos centre = new BlockPos(cx, groundY + 1, cz);
        FieldSiteRecord.get(level).add(level, centre, seed);
        String summary = String.format(Locale.ROOT,
                "field site at %s (asked near %s): %s; ground y %d, natural %d..%d, foundation %d, cleared %d, blended %d, canvas %d, connections %d, orphan leaves %d, mobs lifted %d, chunks %d held %d ticks; %.0f ms load, %.0f ms total",
                centre.toShortString(), near.toShortString(), layout.describe(), groundY,
                stats[2], stats[3], stats[0], stats[1], stats[4], canvas.size(),
                reshaped, orphans, lifted, chunksForced, SETTLE_TICKS,
                (loaded - start) / 1e6, (System.nanoTime() - start) / 1e6);
        BleachcraftMod.LOGGER.info("[academy-site] {}", summary);
        return new Result(centre, layout, groundY, seed, summary);
    }

    // ---- site selection ---------------------------------------------------

    /**
     * The dry, even spot the field gets, or {@code null}. Samples the
     * generator's base columns on a 16-block grid around {@code near}; a
     * column is wet if fluid lies on top of its ground.
     */
    static int[] choose(ServerLevel level, BlockPos near, int half) {
        ServerChunkCache source = level.getChunkSource();
        ChunkGenerator generator = source.getGenerator();
        RandomState randomState = source.randomState();
        int step = 16;
        int radius = 8;
        // Number of 16-block grid steps from the centre to the edge of the footprint, plus a small
        // margin; a half of 47 gives 3, so each candidate is judged on a 7 by 7 window.
        int ring = (half + 5) / step;

        // Sampled grid is wide enough that every candidate within radius still has its whole
        // window inside the array.
        int span = 2 * (radius + ring) + 1;
        int[] height = new int[span * span];
        boolean[] wet = new boolean[span * span];
        for (int i = -(radius + ring); i <= radius + ring; i++) {
            for (int j = -(radius + ring); j <= radius + ring; j++) {
                NoiseColumn column = generator.getBaseColumn(
                        near.getX() + i * step, near.getZ() + j * step, level, randomState);
                int y = level.getMaxY();
                while (y > level.getMinY() && column.getBlock(y).isAir()) y--;
                boolean water = false;
                // Walks down through any fluid so the height is the bed beneath it; the column is
                // marked wet if that happened.
                while (y > level.getMinY() && !column.getBlock(y).getFluidState().isEmpty()) {
                    water = true;
                    y--;
                }
                height[(i + radius + ring) * span + (j + radius + ring)] = y;
                wet[(i + radius + ring) * span + (j + radius + ring)] = water;
            }
        }
        int[] best = null;
        double bestScore = Double.MAX_VALUE;
        String closest = "";
        int fewestWet = Integer.MAX_VALUE;
        for (int ox = -radius; ox <= radius; ox++) {
            for (int oz = -radius; oz <= radius; oz++) {
                double sum = 0, sumSq = 0;
                int count = 0, water = 0;
                for (int i = ox - ring; i <= ox + ring; i++) {
                    for (int j = oz - ring; j <= oz + ring; j++) {
                        int h = height[(i + radius + ring) * span + (j + radius + ring)];
                        if (wet[(i + radius + ring) * span + (j + radius + ring)]) water++;
                        sum += h;
                        sumSq += (double) h * h;
                        count++;
                    }
                }
                double mean = sum / count;
                // Standard deviation of heights. Clamped at zero because rounding can make the
                // variance slightly negative on flat ground.
                double spread = Math.sqrt(Math.max(0.0, sumSq / count - mean * mean));
                // Tracks the least wet window only for the warning message when every candidate is
                // rejected.
                if (water < fewestWet) {
                    fewestWet = water;
                    closest = String.format(Locale.ROOT, "%d of %d samples wet, spread %.1f",
                            water, count, spread);
                }
                // Rejects windows where more than a fifth of the samples are wet, for example more
                // than 9 of 49.
                if (water * 5 > count) continue;
                // The centre sample itself must also be dry.
                if (wet[(ox + radius + ring) * span + (oz + radius + ring)]) continue;
                // Even ground first, then few wet samples, then closeness.
                double score = spread + water * 2.0 + Math.hypot(ox, oz) * step * 0.03;
                if (score < bestScore) {
                    bestScore = score;
                    best = new int[]{near.getX() + ox * step, near.getZ() + oz * step};
                }
            }
        }
        if (best == null) {
            BleachcraftMod.LOGGER.warn("[academy-site] every spot near {} is too wet (best: {})", near, closest);
        }
        return best;
    }

    /**
     * Treats as not ground anything the site would clear or build over: trees, plants, huge
     * mushrooms and fluids.
     */
    static boolean notGround(BlockState state) {
        return state.isAir()
                || state.is(BlockTags.LOGS)
                || state.is(BlockTags.LEAVES)
                // anything without collision: plants, thin snow, carpets
                || !state.blocksMotion()
                || state.is(Blocks.BAMBOO)
                || state.is(Blocks.CACTUS)
                || state.is(Blocks.MUSHROOM_STEM)
                || state.is(Blocks.BROWN_MUSHROOM_BLOCK)
                || state.is(Blocks.RED_MUSHROOM_BLOCK)
                // fluids are not ground
                || !state.getFluidState().isEmpty();
    }

    /** Where a column's ground stands: below canopy, plants and fluid. */
    private static int groundAt(ServerLevel level, int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(
                x, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1, z);
        int bottom = level.getMinY();
        while (pos.getY() > bottom && notGround(level.getBlockState(pos))) {
            pos.move(0, -1, 0);
        }
        return pos.getY();
    }

    // ---- terrain ----------------------------------------------------------

    /**
     * Levels the footprint at the median ground height (at least sea level)
     * and blends a ring of {@link #MARGIN} blocks back to the surroundings on
     * a smoothstep. Fills {@code stats} with foundation blocks, cleared blocks,
     * natural low and high, blended columns, and the lowest ground and highest
     * surface seen; returns the level ground height.
     */
    private static int shapeTerrain(ServerLevel level, FieldSiteLayout layout,
            int cx, int cz, int[] stats) {
        int half = layout.half;
        int r = half + MARGIN;
        int size = 2 * r + 1;
        int[] ground = new int[size * size];
        int[] top = new int[size * size];
        BlockState[] surface = new BlockState[size * size];
        int[] footprint = new int[(2 * half + 1) * (2 * half + 1)];
        int n = 0, low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                int i = (x + r) * size + (z + r);
                int wx = cx + x, wz = cz + z;
                ground[i] = groundAt(level, wx, wz);
                top[i] = level.getHeight(Heightmap.Types.WORLD_SURFACE, wx, wz);
                surface[i] = level.getBlockState(new BlockPos(wx, ground[i], wz));
                // The first sampled column seeds the minimum; after that it takes the running min.
                // Slot 6 starts from the array's 0.
                stats[5] = n == 0 && x == -r && z == -r ? ground[i] : Math.min(stats[5], ground[i]);
                stats[6] = Math.max(stats[6], top[i]);
                if (Math.abs(x) <= half && Math.abs(z) <= half) {
                    footprint[n++] = ground[i];
                    low = Math.min(low, ground[i]);
                    high = Math.max(high, ground[i]);
                }
            }
        }
        Arrays.sort(footprint, 0, n);
        // Median rather than mean so a few spikes or pits do not move the level; never below sea
        // level, so the yard stays dry.
        int groundY = Math.max(footprint[n / 2], level.getSeaLevel());
        stats[2] = low;
        stats[3] = high;

        BlockState stone = Blocks.STONE.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int blend = 0;
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                int i = (x + r) * size + (z + r);
                int wx = cx + x, wz = cz + z;
                int h = ground[i];
                boolean inside = Math.abs(x) <= half && Math.abs(z) <= half;
                if (inside) {
                    // Trees and buildings overhang the yard: clear them.
                    for (int y = groundY + 1; y < Math.max(top[i], groundY + 1); y++) {
                        pos.set(wx, y, wz);
                        if (!level.getBlockState(pos).isAir()) {
                            level.setBlock(pos, air, FLAGS);
                            stats[1]++;
                        }
                    }
                    // Fill down towards the natural ground (at most MAX_FILL deep)
                    // and make sure the block under the level is solid.
                    for (int y = groundY - 1; y > Math.max(h, groundY - MAX_FILL); y--) {
                        pos.set(wx, y, wz);
                        level.setBlock(pos, stone, FLAGS);
                        stats[0]++;
                    }
                    pos.set(wx, groundY - 1, wz);
                    // Covers columns where the ground was dug down or was fluid, so the yard never
                    // stands on air or water.
                    if (notGround(level.getBlockState(pos))) level.setBlock(pos, stone, FLAGS);
                    continue;
                }
                // Outside the footprint only the margin ring is blended.
                double dx = Math.max(Math.abs(x) - half, 0), dz = Math.max(Math.abs(z) - half, 0);
                double d = Math.hypot(dx, dz);
                if (d > MARGIN) continue;
                // The first two blocks out from the footprint stay fully at the level, then it
                // eases to natural height by MARGIN. At d = 6 with MARGIN 10, t = 0.5, which the
                // smoothstep leaves at 0.5.
                double t = Math.max(0.0, Math.min(1.0, (d - 2.0) / (MARGIN - 2.0)));
                t = t * t * (3.0 - 2.0 * t);
                int target = (int) Math.round(groundY + (h - groundY) * t);
                // The lane leading out from the gate is paved.
                int[] tu = FieldSiteLayout.tu(layout.gate, x, z);
                int dt = Math.abs(tu[0] - layout.gateCentre);
                // The lane runs outward past the footprint edge along the gate side and is 9
                // blocks wide, four either side of the gate centre.
                boolean drive = tu[1] > half && dt <= 4;
                // On the lane and close to the footprint, everything above the
                // new surface is cleared.
                boolean clearAbove = drive || d <= 3.5;
                // Columns already at the target that need no clearing are left untouched and not
                // counted.
                if (target == h && !clearAbove) continue;
                blend++;
                // The replacement ground is the block the column already wears, so the
                // change reads as grading, not a scar.
                BlockState topState = surface[i];
                // Anything that is not a plain solid block becomes grass; the
                // drive gets pavement over stone.
                if (notGround(topState) || !topState.isSolidRender() || topState.hasBlockEntity())
                    topState = Blocks.GRASS_BLOCK.defaultBlockState();
                BlockState under = topState.is(Blocks.GRASS_BLOCK) || topState.is(Blocks.PODZOL)
                        || topState.is(Blocks.MYCELIUM) ? Blocks.DIRT.defaultBlockState() : topState;
                if (drive) {
                    // The edges of the lane get andesite, and a sparse hashed pattern, about one
                    // block in 16, gets deepslate among gray concrete.
                    topState = dt == 4 ? Blocks.POLISHED_ANDESITE.defaultBlockState()
                            : (wx * 7 + wz * 13 & 15) == 0 ? Blocks.COBBLED_DEEPSLATE.defaultBlockState()
                            : Blocks.CONCRETE.pick(DyeColor.GRAY).defaultBlockState();
                    under = stone;
                }
                if (target <= h) {
                    // Cut down: clear everything above the new surface.
                    for (int y = target + 1; y < Math.max(top[i], h + 1); y++) {
                        pos.set(wx, y, wz);
                        if (!level.getBlockState(pos).isAir()) {
                            level.setBlock(pos, air, FLAGS);
                            stats[1]++;
                        }
                    }
                    pos.set(wx, target, wz);
                    level.setBlock(pos, topState, FLAGS);
                } else {
                    for (int y = h; y < target; y++) {
                        pos.set(wx, y, wz);
                        // When raising, only the top four blocks below the surface use the
                        // surface's subsoil; deeper fill is stone.
                        level.setBlock(pos, y < target - 4 ? stone : under, FLAGS);
                    }
                    pos.set(wx, target, wz);
                    level.setBlock(pos, topState, FLAGS);
                    // Outside the lane and inner ring only the two blocks above the new top are
                    // checked, and only plants without collision are removed; fluids are always
                    // kept.
                    for (int y = target + 1; y < (clearAbove ? top[i] : target + 2); y++) {
                        pos.set(wx, y, wz);
                        BlockState above = level.getBlockState(pos);
                        if (!above.isAir() && above.getFluidState().isEmpty()
                                && (clearAbove || !above.blocksMotion())) {
                            level.setBlock(pos, air, FLAGS);
                            stats[1]++;
                        }
                    }
                }
                // A few blades of grass on the grass surface.
                if (topState.is(Blocks.GRASS_BLOCK) && (wx * 31 + wz * 17 & 7) == 0) {
                    pos.set(wx, target + 1, wz);
                    if (level.getBlockState(pos).isAir())
                        level.setBlock(pos, Blocks.SHORT_GRASS.defaultBlockState(), FLAGS);
                }
            }
        }
        stats[4] = blend;
        return groundY;
    }

    // ---- connections ------------------------------------------------------

    /**
     * Recomputes the connection state of every wall, fence, pane and stair
     * against the blocks now standing around it, since the shapes it connects
     * to exist only once everything is placed.
     */
    private static int settleConnections(ServerLevel level, FieldSiteCanvas canvas,
            int cx, int groundY, int cz) {
        int changed = 0;
        for (Map.Entry<Long, BlockState> entry : canvas.blocks().entrySet()) {
            Block block = entry.getValue().getBlock();
            if (!(block instanceof WallBlock) && !(block instanceof CrossCollisionBlock)
                    && !(block instanceof StairBlock)) continue;
            BlockPos local = BlockPos.of(entry.getKey());
            BlockPos pos = new BlockPos(cx + local.getX(), groundY + local.getY(), cz + local.getZ());
            BlockState now = level.getBlockState(pos);
            BlockState settled = Block.updateFromNeighbourShapes(now, level, pos);
            if (settled != now) {
                level.setBlock(pos, settled, FLAGS);
                changed++;
            }
        }
        return changed;
    }

    // ---- finishing touches ------------------------------------------------

    /**
     * Removes non-persistent leaves within {@code r} of the centre and between
     * {@code minY} and {@code maxY} that no log reaches through at most six
     * steps of leaves, as vanilla decay would.
     */
    private static int dropOrphanLeaves(ServerLevel level, int cx, int cz,
            int r, int minY, int maxY) {
        // Logs up to LEAF_REACH outside the area can still hold up leaves inside it, so they are
        // included as sources.
        int scan = r + LEAF_REACH; // a crown only ever touches our ground within its spread
        int sx = 2 * scan + 1, sy = maxY - minY + 1;
        // 127 means no log was reached; distances here never exceed 6, so they fit in a byte.
        byte[] dist = new byte[sx * sx * sy];
        Arrays.fill(dist, (byte) 127);
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = -scan; x <= scan; x++) {
            for (int z = -scan; z <= scan; z++) {
                for (int y = minY; y <= maxY; y++) {
                    pos.set(cx + x, y, cz + z);
                    if (level.getBlockState(pos).is(BlockTags.LOGS)) {
                        dist[index(x + scan, y - minY, z + scan, sx, sy)] = 0;
                        queue.add(new int[]{x, y, z});
                    }
                }
            }
        }
        // Breadth-first from every log through the six neighbours, leaves only,
        // up to a distance of six.
        int[][] steps = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        while (!queue.isEmpty()) {
            int[] p = queue.poll();
            int d = dist[index(p[0] + scan, p[1] - minY, p[2] + scan, sx, sy)];
            // Leaves at distance 6 are kept but do not pass support any further, like vanilla's
            // seven-level leaf distance.
            if (d >= 6) continue;
            for (int[] s : steps) {
                int x = p[0] + s[0], y = p[1] + s[1], z = p[2] + s[2];
                if (Math.abs(x) > scan || Math.abs(z) > scan || y < minY || y > maxY) continue;
                int i = index(x + scan, y - minY, z + scan, sx, sy);
                // Skips cells already reached at the same or a shorter distance, so each cell is
                // queued at most a few times.
                if (dist[i] <= d + 1) continue;
                pos.set(cx + x, y, cz + z);
                if (!(level.getBlockState(pos).getBlock() instanceof LeavesBlock)) continue;
                dist[i] = (byte) (d + 1);
                queue.add(new int[]{x, y, z});
            }
        }
        int removed = 0;
        BlockState air = Blocks.AIR.defaultBlockState();
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                for (int y = minY; y <= maxY; y++) {
                    pos.set(cx + x, y, cz + z);
                    BlockState state = level.getBlockState(pos);
                    if (!(state.getBlock() instanceof LeavesBlock)) continue;
                    // Leaves placed by hand or by the canvas are never removed.
                    if (state.getValue(LeavesBlock.PERSISTENT)) continue;
                    if (dist[index(x + scan, y - minY, z + scan, sx, sy)] != 127) continue;
                    level.setBlock(pos, air, FLAGS);
                    removed++;
                }
            }
        }
        return removed;
    }

    private static int index(int x, int y, int z, int sx, int sy) {
        return (x * sy + y) * sx + z;
    }

    /**
     * Moves every mob in the site whose feet or head are inside a block up to
     * the surface of its column.
     */
    private static int liftMobs(ServerLevel level, int cx, int cz, int r) {
        int lifted = 0;
        AABB box = new AABB(cx - r, level.getMinY(), cz - r, cx + r + 1, level.getMaxY(), cz + r + 1);
        for (Mob mob : level.getEntitiesOfClass(Mob.class, box)) {
            BlockPos feet = mob.blockPosition();
            // Only mobs whose body overlaps a non-air block are moved; the y used comes from a
            // heightmap that ignores leaves.
            if (!level.getBlockState(feet).isAir() || !level.getBlockState(feet.above()).isAir()) {
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, feet.getX(), feet.getZ());
                mob.teleportTo(mob.getX(), y, mob.getZ());
                lifted++;
            }
        }
        return lifted;
    }
}
