package net.mcreator.bleachcraft.ability.arrancar;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.combat.terrain.CombatImpactConfig;
import net.mcreator.bleachcraft.combat.terrain.CombatTerrainDestructionService;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Spills real water around a Tiburón impact.
 *
 * <p>Columns are filled outward from the impact at {@link #SPEED} blocks per
 * tick, with a seeded irregular edge and a water amount that tapers toward the
 * rim. Every placement is flowing water, never a source block.</p>
 *
 * <p>Placements respect build permissions (players) or mob griefing (other
 * casters), and the spill waits for the {@link CombatTerrainDestructionService}
 * gate to complete, at most {@link #GATE_WAIT} ticks.</p>
 *
 * <p>After the spill has landed, flowing water in its region that was not
 * there at release is thinned out step by step until it is gone. Fluid that
 * was already present at release is never touched.</p>
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class TiburonWater {

    private TiburonWater() {}

    /** Outward progress, blocks per game tick. */
    public static final double SPEED = 1.5;
    /** Columns processed per level tick across all spills in flight. */
    public static final int PER_LEVEL_TICK = 384;
    /** How long a placed block counts as Tiburón water. */
    public static final int MARK_TICKS = 100;

    // Vertical scan range around the impact when looking for ground.
    private static final int SCAN_UP = 2;
    private static final int SCAN_DOWN = 10;

    // Dry-out starts this many ticks after landing and runs a pass every DRY_EVERY ticks.
    public static final int DRY_AFTER = 50;
    public static final int DRY_EVERY = 5;
    // Delay between ticks of spilled flowing water while its spill is pending.
    public static final int SLOW_DELAY = 12;
    private static final int VANILLA_DELAY = 5;
    // Amount removed from spilled water per dry-out pass.
    private static final int DRY_STEP = 2;
    // Extra blocks around the spill's columns that belong to its region.
    private static final int DRY_MARGIN = 7;

    /**
     * Per level: packed position to the game tick its mark expires. Entries are pruned every 20
     * ticks and the map is dropped once empty.
     */
    private static final Map<ServerLevel, Long2LongOpenHashMap> MARKED = new HashMap<>();
    /**
     * Spills stay here from cast through spreading and dry-out. Entries are removed when the
     * caster is gone before landing, when dry-out finishes, or when destruction is disabled.
     */
    private static final Map<ServerLevel, List<Spill>> PENDING = new HashMap<>();

    /** Next allowed tick for spilled flowing water, per position. */
    private static final Map<ServerLevel, Long2LongOpenHashMap> NEXT_TICK = new HashMap<>();

    /**
     * Running count of blocks placed per level. It is reset only when the level unloads.
     */
    private static final Map<ServerLevel, Long> PLACED = new HashMap<>();

    static final int MAX_AMOUNT = 7;
    static final int PEAK = 5;

    private static final class Spill {
        final LivingEntity source;
        final Vec3 at;
        final long startTick;
        final CombatTerrainDestructionService.Result gate;
        final int[][] columns;
        final int x0, z0, x1, z1, y0, y1;
        int next;
        long released = -1; // tick the gate let the spill go; -1 until then
        long landed = -1;   // first tick with every column placed; dry-out starts here
        LongOpenHashSet before; // fluid already in the region at release; never dried

        Spill(LivingEntity source, Vec3 at, double radius, long seed, long startTick,
                CombatTerrainDestructionService.Result gate) {
            this.source = source;
            this.at = at;
            this.startTick = startTick;
            this.gate = gate;
            this.columns = columns(radius, seed);
            // The region reaches the widest possible edge (radius plus 20%) and then DRY_MARGIN
            // more, so water that flowed past the rim is still dried and paced. With radius 4 it
            // is ceil(4.8) + 7 = 12 blocks each way.
            int reach = (int) Math.ceil(radius * 1.2) + DRY_MARGIN;
            this.x0 = (int) Math.floor(at.x) - reach;
            this.x1 = (int) Math.floor(at.x) + reach;
            this.z0 = (int) Math.floor(at.z) - reach;
            this.z1 = (int) Math.floor(at.z) + reach;
            // One below the lowest scanned ground block, so water that settles under the placement
            // height is covered too.
            this.y0 = (int) Math.floor(at.y) - SCAN_DOWN - 1;
            this.y1 = (int) Math.floor(at.y) + SCAN_UP;
        }

        boolean contains(BlockPos p) {
            return p.getX() >= x0 && p.getX() <= x1 && p.getZ() >= z0 && p.getZ() <= z1
                    && p.getY() >= y0 && p.getY() <= y1;
        }
    }

    public static void splash(ServerLevel level, LivingEntity caster, Vec3 at, double radius,
            long seed, CombatTerrainDestructionService.Result gate) {
        if (level == null || caster == null || at == null || radius <= 0.0) return;
        // Checked again per block in place; this early check only avoids queueing a spill that
        // could never place anything.
        if (!(caster instanceof ServerPlayer) && !EventHooks.canEntityGrief(level, caster)) return;
        if (!CombatImpactConfig.destructionEnabled(level)) return;
        // Nothing is spilled where water evaporates.
        if (evaporates(level, BlockPos.containing(at))) return;
        PENDING.computeIfAbsent(level, l -> new ArrayList<>()).add(
                new Spill(caster, at, radius, seed, level.getGameTime(), gate));
    }

    /** True while pos holds water placed here and its mark has not expired. */
    public static boolean isTiburonWater(ServerLevel level, BlockPos pos) {
        Long2LongOpenHashMap marked = MARKED.get(level);
        return marked != null
                && marked.get(pos.asLong()) > level.getGameTime()
                && level.getFluidState(pos).is(FluidTags.WATER);
    }

    /** Tiburón water blocks whose centres lie within radius of at. */
    public static List<BlockPos> near(ServerLevel level, Vec3 at, double radius) {
        List<BlockPos> out = new ArrayList<>();
        Long2LongOpenHashMap marked = MARKED.get(level);
        if (marked == null) return out;
        double r2 = radius * radius;
        for (long k : marked.keySet()) {
            BlockPos pos = BlockPos.of(k);
            if (Vec3.atCenterOf(pos).distanceToSqr(at) <= r2 && isTiburonWater(level, pos)) out.add(pos);
        }
        return out;
    }

    public static long placedCount(ServerLevel level) {
        return PLACED.getOrDefault(level, 0L);
    }

    /**
     * Column offsets inside a noisy edge around the centre, each with its
     * water amount: the edge radius varies by up to 20% with seeded value
     * noise on the angle, so the shoreline is irregular.
     */
    static int[][] columns(double radius, long seed) {
        // Bound of the square to scan: the edge can grow to 1.2 * radius, and one more block
        // covers rounding. With radius 3 the square runs from -5 to 5.
        int r = (int) Math.ceil(radius * 1.2) + 1;
        List<int[]> out = new ArrayList<>();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                double d = Math.hypot(dx, dz);
                double edge = radius * (1.0 + 0.2 * edgeNoise(Math.atan2(dz, dx), seed));
                if (d > edge) continue;
                // Depth tapers with distance from the centre.
                int amount = amount(d, edge);
                out.add(new int[] {dx, dz, amount});
            }
        }
        // Near to far, so the wave spreads outward.
        out.sort((a, b) -> Integer.compare(a[0] * a[0] + a[1] * a[1], b[0] * b[0] + b[1] * b[1]));
        return out.toArray(new int[0][]);
    }

    // Water amount from 5 at the centre down to 2 at the edge.
    static int amount(double d, double edge) {
        // Taper is f^1.4 over the fraction of the edge. At f = 0.5 it gives 5 - 3 * 0.379 = 3.86,
        // which rounds to 4. At the edge it gives 2. A non-positive edge counts as the rim.
        double f = edge <= 0 ? 1 : Math.clamp(d / edge, 0, 1);
        return Math.clamp(Math.round(PEAK - 3 * Math.pow(f, 1.4)), 2, PEAK);
    }

    /** Seeded periodic value noise on the angle, ~[-1,1]: 7 knots, smoothstep. */
    static double edgeNoise(double angle, long seed) {
        int n = 7;
        // Maps atan2's range of -pi to pi onto 0 to 1, then scales it to knot units 0 to 7. The %
        // n on the knot indices wraps the last segment back to knot 0, so the edge joins up
        // without a seam.
        double u = (angle / (2 * Math.PI) + 1.0) % 1.0 * n;
        int i = (int) Math.floor(u);
        double f = u - i;
        // Smoothstep eases between knots so the edge has no corners at them.
        f = f * f * (3 - 2 * f);
        double a = hash(seed, i % n), b = hash(seed, (i + 1) % n);
        return a + (b - a) * f;
    }

    private static double hash(long seed, int i) {
        long h = seed * 0x9E3779B97F4A7C15L + i * 0xBF58476D1CE4E5B9L;
        h ^= h >>> 31;
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 29;
        // The top 53 bits give a uniform double in [0, 1), which is then mapped to [-1, 1).
        return ((h >>> 11) * 0x1.0p-53) * 2.0 - 1.0;
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        long now = level.getGameTime();

        List<Spill> pending = PENDING.get(level);
        if (pending != null) {
            if (!CombatImpactConfig.destructionEnabled(level)) pending.clear();
            int budget = PER_LEVEL_TICK;
            Iterator<Spill> it = pending.iterator();
            while (it.hasNext() && budget > 0) {
                Spill spill = it.next();
                // Only spills that have not landed yet are dropped when the caster leaves. Landed
                // spills keep drying, because their remaining fields do not depend on the caster.
                if (spill.landed < 0 && (spill.source.isRemoved() || spill.source.level() != level)) {
                    it.remove();
                    continue;
                }
                if (spill.landed < 0) {
                    // spread returns how many columns it consumed, and only those are charged
                    // against the shared budget.
                    budget -= spread(level, spill, budget, now);
                    if (spill.next >= spill.columns.length) spill.landed = now;
                } else {
                    if (now - spill.landed < DRY_AFTER) continue;
                    // Dry passes run at DRY_AFTER, then every DRY_EVERY ticks after landing: here
                    // ticks 50, 55, 60 and so on.
                    if ((now - spill.landed - DRY_AFTER) % DRY_EVERY != 0) continue;
                    // Ends the spill once no new water is left, or after DRY_MAX ticks of drying
                    // regardless.
                    if (!dry(level, spill) || now - spill.landed >= DRY_AFTER + DRY_MAX) it.remove();
                }
            }
            if (pending.isEmpty()) PENDING.remove(level);
        }

        Long2LongOpenHashMap next = NEXT_TICK.get(level);
        // With no spill pending on this level the pacing map is cleared outright. Otherwise only
        // expired entries are dropped, once per second.
        if (next != null && (!PENDING.containsKey(level) || now % 20 == 0)) {
            if (!PENDING.containsKey(level)) NEXT_TICK.remove(level);
            else next.values().removeIf(at -> at < now);
        }

        Long2LongOpenHashMap marked = MARKED.get(level);
        if (marked != null && now % 20 == 0) {
            marked.values().removeIf(until -> until <= now);
            if (marked.isEmpty()) MARKED.remove(level);
        }

    }

    private static int spread(ServerLevel level, Spill spill, int budget, long now) {
        if (spill.released < 0) {
            // Waits for the destruction gate so terrain is carved first. After GATE_WAIT ticks
            // from the cast the spill goes ahead anyway. A null gate releases at once.
            if (spill.gate != null && !spill.gate.complete() && now - spill.startTick < GATE_WAIT) return 0;
            spill.released = now;
            // The snapshot is taken at release rather than at cast, so fluid that appeared while
            // waiting on the gate also counts as pre-existing.
            spill.before = waterIn(level, spill); // fluid already here is never dried
        }
        // Reach grows from the release tick, not the cast tick.
        double reach = (now - spill.released + 1) * SPEED;
        int used = 0;
        while (used < budget && spill.next < spill.columns.length) {
            int[] c = spill.columns[spill.next];
            // The column stays at spill.next and is retried on a later tick when reach has grown.
            if (Math.hypot(c[0], c[1]) > reach) break;
            spill.next++;
            used++;
            column(level, spill, c, now);
        }
        return used;
    }

    private static void column(ServerLevel level, Spill spill, int[] c, long now) {
        int x = (int) Math.floor(spill.at.x) + c[0];
        int z = (int) Math.floor(spill.at.z) + c[1];
        int top = (int) Math.floor(spill.at.y) + SCAN_UP;
        int bottom = (int) Math.floor(spill.at.y) - SCAN_DOWN;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, top, z);
        // The top of the scan must itself be open, so a column under a roof or inside terrain is
        // skipped entirely.
        if (!level.hasChunkAt(pos) || !open(level.getBlockState(pos))) return;
        for (int y = top - 1; y >= bottom; y--) {
            pos.setY(y);
            if (!level.isInWorldBounds(pos)) return;
            BlockState state = level.getBlockState(pos);
            if (open(state)) continue;
            // The first non-open block is the ground. If it holds fluid or its top face is not
            // sturdy, the column gets nothing rather than water resting on it.
            if (!state.getFluidState().isEmpty() || !state.isFaceSturdy(level, pos, Direction.UP)) return;
            place(level, spill, pos.above(), c[2], now);
            return;
        }
    }

    // ------------------------------------------------------------ dry-out --

    // Longest wait for the destruction gate before the spill is released anyway.
    private static final int GATE_WAIT = 100;
    // Dry-out stops after this many ticks even if water is left.
    public static final int DRY_MAX = 100;

    /**
     * One dry-out pass: every flowing water block in the spill's region that
     * was not there at release loses 2 amount and becomes air at 0. Returns
     * whether any of that water is left.
     */
    private static boolean dry(ServerLevel level, Spill spill) {
        boolean left = false;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = spill.x0; x <= spill.x1; x++) {
            for (int z = spill.z0; z <= spill.z1; z++) {
                pos.set(x, spill.y0, z);
                // Unloaded columns are skipped, and they do not count as water left.
                if (!level.hasChunkAt(pos)) continue;
                for (int y = spill.y0; y <= spill.y1; y++) {
                    pos.setY(y);
                    FluidState fluid = level.getFluidState(pos);
                    if (fluid.isEmpty() || fluid.isSource() || !fluid.is(FluidTags.WATER)) continue;
                    if (spill.before.contains(pos.asLong())) continue;
                    BlockState state = level.getBlockState(pos);
                    // Waterlogged blocks report water fluid but are not the water block. They are
                    // never changed here.
                    if (!state.is(Blocks.WATER)) continue;
                    int amount = fluid.getAmount() - DRY_STEP;
                    if (amount > 0) {
                        left = true;
                        level.setBlock(pos,
                                Fluids.FLOWING_WATER.getFlowing(Math.min(amount, MAX_AMOUNT), false).createLegacyBlock(),
                                Block.UPDATE_ALL);
                    } else {
                        level.setBlock(pos, Fluids.EMPTY.defaultFluidState().createLegacyBlock(),
                                Block.UPDATE_ALL);
                    }
                }
            }
        }
        return left;
    }

    // ------------------------------------------------------- ground pacing --
    // While a spill is pending, flowing water inside its region that was not
    // there at release ticks slower than vanilla. Returns the delay to use, or
    // 0 to keep the default.

    public static int slowTick(ServerLevel level, BlockPos pos, FluidState fluid) {
        List<Spill> spills = PENDING.get(level);
        if (spills == null || fluid.isSource() || !fluid.is(FluidTags.WATER)) return 0;
        long key = pos.asLong();
        boolean inside = false;
        for (Spill spill : spills) {
            // before is null until release, so a spill still waiting on its gate does not slow
            // anything.
            if (spill.before != null && spill.contains(pos) && !spill.before.contains(key)) {
                inside = true;
                break;
            }
        }
        if (!inside) return 0;
        long now = level.getGameTime();
        Long2LongOpenHashMap next = NEXT_TICK.computeIfAbsent(level, l -> new Long2LongOpenHashMap());
        if (!next.containsKey(key)) {
            // First sighting delays this position 7 ticks instead of the default delay.
            int wait = 7;
            next.put(key, now + wait);
            return wait;
        }
        // Before the stored tick, return the remaining wait. At or after it, book the next allowed
        // tick SLOW_DELAY ahead and keep the default.
        if (now < next.get(key)) return (int) (next.get(key) - now);
        next.put(key, now + SLOW_DELAY);
        return 0;
    }

    private static LongOpenHashSet waterIn(ServerLevel level, Spill spill) {
        LongOpenHashSet out = new LongOpenHashSet();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = spill.x0; x <= spill.x1; x++) {
            for (int z = spill.z0; z <= spill.z1; z++) {
                pos.set(x, spill.y0, z);
                if (!level.hasChunkAt(pos)) continue;
                for (int y = spill.y0; y <= spill.y1; y++) {
                    // Records every fluid, not only water, so pre-existing lava or source blocks
                    // are never thinned either.
                    if (!level.getFluidState(pos.setY(y)).isEmpty()) out.add(pos.asLong());
                }
            }
        }
        return out;
    }

    /** Air, or replaceable and water-free only: never block entities, fluids, double blocks or waterloggable blocks. */
    private static boolean open(BlockState state) {
        if (state.isAir()) return true;
        return state.is(BlockTags.REPLACEABLE)
                && state.getFluidState().isEmpty()
                && !state.hasBlockEntity()
                && !state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && !state.hasProperty(BlockStateProperties.WATERLOGGED);
    }

    private static boolean evaporates(ServerLevel level, BlockPos pos) {
        return level.environmentAttributes().getValue(EnvironmentAttributes.WATER_EVAPORATES, pos);
    }

    private static void place(ServerLevel level, Spill spill, BlockPos pos, int amount, long now) {
        if (!level.getWorldBorder().isWithinBounds(pos) || !level.hasChunkAt(pos)) return;
        // Rejects block entities even though open already ruled them out in the scan, since this
        // is the block above the ground.
        if (level.getBlockEntity(pos) != null) return;
        if (evaporates(level, pos)) return;
        LivingEntity source = spill.source;
        if (source instanceof ServerPlayer player) {
            // Players need build permission at this spot; other casters need mob griefing.
            if (!player.mayBuild()
                    || !level.mayInteract(player, pos)
                    || player.blockActionRestricted(level, pos, player.gameMode.getGameModeForPlayer())) return;
        } else if (!EventHooks.canEntityGrief(level, source)) {
            return;
        }
        // Always flowing water, never a source block.
        BlockState water = Fluids.FLOWING_WATER.getFlowing(Math.min(amount, MAX_AMOUNT), false).createLegacyBlock();
        // This guard keeps the no-source rule even if the amount would ever produce a full level.
        if (water.getFluidState().isSource()) return;
        // The snapshot is taken before setBlock so a cancelled place event can restore the exact
        // prior block.
        BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos);
        if (!level.setBlock(pos, water, Block.UPDATE_ALL)) return;
        if (EventHooks.onBlockPlace(source, snapshot, Direction.UP)) {
            // UPDATE_KNOWN_SHAPE is added so the restore does not run neighbour shape updates a
            // second time.
            snapshot.restore(snapshot.getFlags() | Block.UPDATE_KNOWN_SHAPE);
            return;
        }
        // A position is marked and counted only after the place event has not cancelled it.
        MARKED.computeIfAbsent(level, l -> new Long2LongOpenHashMap()).put(pos.asLong(), now + MARK_TICKS);
        PLACED.merge(level, 1L, Long::sum);
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            PENDING.remove(level);
            NEXT_TICK.remove(level);
            MARKED.remove(level);
            PLACED.remove(level);
        }
    }
}
