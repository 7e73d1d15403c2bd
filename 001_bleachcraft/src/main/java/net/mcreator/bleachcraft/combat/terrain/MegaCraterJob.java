/*
 * Digs a large crater over many server ticks. start checks the request, posts a cancellable
 * destruction event, and appends a job to a per-level FIFO queue. Each post-tick handler run then
 * drains the head job under a shared block budget and a wall-clock deadline. A job works through
 * its columns nearest-first: it plans each column into removals inside the bowl or lip placements
 * in the rim ring, and it finishes all pending removals, then all pending placements, before it
 * plans the next column. Every change a job makes is recorded in that job's single rebuild
 * session.
 */
package net.mcreator.bleachcraft.combat.terrain;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/// Paced crater used by the Bawa dive.
@EventBusSubscriber(modid = "bleachcraft")
public final class MegaCraterJob {
	public static final int PER_TICK = 12000;
	public static final long TICK_NANOS = 18_000_000L;
	public static final int BREAK_EFFECT_EVERY = 400;
	public static final double MAX_RADIUS = 128.0;
	public static final int MAX_DEPTH = 16;
	public static final int MAX_RIM = 24;
	private static final int SURFACE_UP = 24;
	private static final int SURFACE_DOWN = 24;
	/**
	 * Queues are keyed by level identity. Only the head of each deque advances, so craters in one
	 * level run strictly one after another.
	 */
	private static final Map<ServerLevel, ArrayDeque<MegaCraterJob>> JOBS = new IdentityHashMap<>();

	private final Entity source;
	private final BlockPos centre;
	private final double radius;
	private final int depth;
	private final int rim;
	private final long seed;
	/**
	 * Each entry is a {dx, dz} offset from the centre, ordered nearest-first by the constructor.
	 */
	private final ArrayDeque<int[]> columns;
	private final ArrayDeque<BlockPos> pendingRemove = new ArrayDeque<>();
	private final ArrayDeque<BlockPos> pendingPlace = new ArrayDeque<>();
	private int removed;
	private int placed;
	private int skipped;
	/**
	 * Every removal and lip placement made by this job is recorded into this one session.
	 */
	private final TerrainRebuildService.Session scar = TerrainRebuildService.session();

	private MegaCraterJob(Entity source, BlockPos centre, double radius, int depth, int rim, long seed) {
		this.source = source;
		this.centre = centre;
		this.radius = radius;
		this.depth = depth;
		this.rim = rim;
		this.seed = seed;
		// With radius 10 and rim 3, reach is 13: the square from -13 to 13 is filtered down to the
		// disk of radius 13.
		var reach = (int) Math.ceil(radius + rim);
		var points = new ArrayList<int[]>();
		for (var x = -reach; x <= reach; x++)
			for (var z = -reach; z <= reach; z++)
				if (Math.hypot(x, z) <= radius + rim)
					points.add(new int[]{x, z});
		// Ties in squared distance are broken by x, then z, so the dig order is deterministic for
		// a given size.
		points.sort(Comparator.comparingInt((int[] p) -> p[0] * p[0] + p[1] * p[1]).thenComparingInt(p -> p[0]).thenComparingInt(p -> p[1]));
		this.columns = new ArrayDeque<>(points);
	}

	/// Queues a crater. Terrain removal and lip placement are both paced across ticks.
	public static boolean start(ServerLevel level, Entity source, Vec3 centre, double radius, int depth, int rim, long seed) {
		if (level == null || source == null || source.level() != level || centre == null || !centre.isFinite() || !CombatImpactConfig.destructionEnabled(level))
			return false;
		if (source instanceof Mob && !EventHooks.canEntityGrief(level, source))
			return false;
		// The negated comparison also rejects a NaN radius.
		if (!(radius > 0.0) || radius > MAX_RADIUS || depth < 1 || depth > MAX_DEPTH || rim < 0 || rim > MAX_RIM)
			return false;
		var request = new CombatTerrainDestructionService.Request(source,
				new CombatTerrainDestructionService.AttackId(source.getUUID(), "mega_crater", level.getGameTime()),
				centre, seed, DestructionProfile.BAWA_DIVE);
		if (NeoForge.EVENT_BUS.post(new CombatTerrainDestructionEvent(level, request)).isCanceled())
			return false;
		JOBS.computeIfAbsent(level, ignored -> new ArrayDeque<>())
				.addLast(new MegaCraterJob(source, BlockPos.containing(centre), radius, depth, rim, seed));
		return true;
	}

	public static boolean busy(ServerLevel level) {
		var queue = JOBS.get(level);
		return queue != null && !queue.isEmpty();
	}

	@SubscribeEvent
	public static void tick(LevelTickEvent.Post event) {
		if (!(event.getLevel() instanceof ServerLevel level))
			return;
		var queue = JOBS.get(level);
		if (queue == null)
			return;
		if (!CombatImpactConfig.destructionEnabled(level)) {
			JOBS.remove(level);
			return;
		}
		// The budget and the 18 ms deadline are shared by every job this tick. step charges at
		// least 1, so the loop always makes progress.
		var budget = PER_TICK;
		var deadline = System.nanoTime() + TICK_NANOS;
		while (budget > 0 && !queue.isEmpty() && System.nanoTime() < deadline) {
			var job = queue.peekFirst();
			budget -= job.step(level, budget);
			if (job.done()) {
				queue.removeFirst();
				if (Boolean.getBoolean("bleachcraft.combatAudit"))
					BleachcraftMod.LOGGER.info("Mega crater at {} removed={} placed={} skipped={}", job.centre,
							job.removed, job.placed, job.skipped);
			}
		}
		// Dropping the empty queue makes busy return false and lets later ticks return early.
		if (queue.isEmpty())
			JOBS.remove(level);
	}

	@SubscribeEvent
	public static void unload(LevelEvent.Unload event) {
		if (event.getLevel() instanceof ServerLevel level)
			JOBS.remove(level);
	}

	private boolean done() {
		return columns.isEmpty() && pendingRemove.isEmpty() && pendingPlace.isEmpty();
	}

	private int step(ServerLevel level, int budget) {
		var used = 0;
		// A removed non-player source abandons the job by emptying all three queues. A removed
		// player keeps digging.
		if (source.isRemoved() && !(source instanceof ServerPlayer)) {
			columns.clear();
			pendingRemove.clear();
			pendingPlace.clear();
			return 1;
		}
		var deadline = System.nanoTime() + TICK_NANOS;
		// The clock is read only when used is a multiple of 64 (0, 64, 128…), which keeps nanoTime
		// calls rare. This deadline is separate from the one in tick.
		while (used < budget && !done() && ((used & 63) != 0 || System.nanoTime() < deadline)) {
			if (!pendingRemove.isEmpty()) {
				var pos = pendingRemove.removeFirst();
				used++;
				var state = level.getBlockState(pos);
				// Restricted positions are counted as skipped and never retried.
				if (CombatTerrainDestructionService.craterRestriction(level, source, pos, state, DestructionProfile.BAWA_DIVE.resistanceLimit()) != null) {
					skipped++;
					continue;
				}
				// Only every 400th successful removal shows a break effect, starting with the
				// first one (removed == 0).
				var effect = removed % BREAK_EFFECT_EVERY == 0;
				if (CombatTerrainDestructionService.removeAsCrater(level, pos, source, effect, scar))
					removed++;
				else
					skipped++;
			} else if (!pendingPlace.isEmpty()) {
				var pos = pendingPlace.removeFirst();
				used++;
				if (place(level, pos))
					placed++;
				else {
					skipped++;
					// Columns are planned only once both pending queues are empty, so this holds
					// just one column's lip. Clearing it drops the blocks above the failed one.
					pendingPlace.clear();
				}
			} else {
				var column = columns.removeFirst();
				used++;
				plan(level, column[0], column[1]);
			}
		}
		// Returning at least 1 keeps the caller's budget shrinking even when nothing was
		// processed.
		return Math.max(1, used);
	}

	private void plan(ServerLevel level, int dx, int dz) {
		// The surface is searched 24 blocks above and below the centre's height. When none is
		// found, the column is skipped.
		var surface = CombatTerrainDestructionService.surface(level, centre.offset(dx, 0, dz), SURFACE_UP, SURFACE_DOWN);
		if (surface == null)
			return;
		var d = Math.hypot(dx, dz);
		var bits = DestructionProfile.mix(seed ^ dx * 341873128712L ^ dz * 132897987541L);
		// bits >>> 11 leaves 53 bits; scaled by 2^-53 this gives [0, 1). noise is therefore in
		// [0.9, 1.0), so the bowl edge wobbles per column between 90% and 100% of the radius.
		var noise = 0.9 + (bits >>> 11) * 0x1.0p-53 * 0.10;
		var edge = radius * noise;
		if (d <= edge) {
			var f = d / edge;
			// The profile is parabolic. With depth 16 and f = 0.5, n = ceil(12) = 12 blocks,
			// counted down from the surface block itself (below(0)). Every bowl column loses at
			// least 1 block.
			var n = Math.max(1, (int) Math.ceil(depth * (1.0 - f * f)));
			for (var y = 0; y < n; y++)
				pendingRemove.addLast(surface.below(y));
		} else if (rim > 0 && d <= radius + rim) {
			var u = Math.max(0.0, (d - radius) / rim);
			// With rim 8 at d = radius + 2.5, u = 0.3125 and sin(π·0.5) = 1, so h = 2.2·1·0.84375
			// ≈ 1.86, which rounds to 2 blocks. From u ≥ 0.625 the sine reaches π and h rounds to
			// 0. Columns between edge and radius also get u = 0 and no lip.
			var h = 2.2 * Math.max(1.0, rim / 8.0) * Math.sin(Math.PI * Math.min(1.0, u * 1.6)) * (1.0 - u * 0.5);
			var n = (int) Math.round(h);
			for (var y = 1; y <= n; y++)
				pendingPlace.addLast(surface.above(y));
		}
	}

	private boolean place(ServerLevel level, BlockPos pos) {
		if (!CombatImpactConfig.destructionEnabled(level) || !level.isInWorldBounds(pos) || !level.getWorldBorder().isWithinBounds(pos) || !level.hasChunkAt(pos))
			return false;
		var existing = level.getBlockState(pos);
		// Only air or replaceable blocks without fluid or a block entity are overwritten. Any
		// other outcome makes step drop the rest of the column.
		if (!existing.isAir() && !existing.canBeReplaced()) {
			return false;
		}
		if (!existing.getFluidState().isEmpty()) {
			return false;
		}
		if (level.getBlockEntity(pos) != null) {
			return false;
		}
		if (source instanceof Mob && !EventHooks.canEntityGrief(level, source))
			return false;
		if (source instanceof ServerPlayer player && (player.isRemoved() || player.level() != level
				|| !player.mayBuild() || !level.mayInteract(player, pos) || player.blockActionRestricted(level, pos, player.gameMode.getGameModeForPlayer())))
			return false;
		var rimState = scorch(pos);
		// The snapshot is taken before setBlock so that a cancelled place event can restore the
		// prior state.
		var snapshot = BlockSnapshot.create(level.dimension(), level, pos);
		if (!level.setBlock(pos, rimState, Block.UPDATE_ALL))
			return false;
		if (EventHooks.onBlockPlace(source, snapshot, Direction.UP)) {
			snapshot.restore(snapshot.getFlags() | Block.UPDATE_INVISIBLE);
			return false;
		}
		TerrainRebuildService.record(level, scar, pos, existing, rimState);
		return true;
	}

	private BlockState scorch(BlockPos pos) {
		var bits = DestructionProfile.mix(seed ^ pos.asLong());
		// bits >>> 33 is non-negative, so pick is 0–9. Picks 0–5 give coarse dirt (6 in 10), 6–8
		// tuff (3 in 10) and 9 blackstone (1 in 10). The choice is fixed per position and seed.
		var pick = (int) ((bits >>> 33) % 10);
		return pick < 6 ? Blocks.COARSE_DIRT.defaultBlockState()
				: pick < 9 ? Blocks.TUFF.defaultBlockState() : Blocks.BLACKSTONE.defaultBlockState();
	}
}
