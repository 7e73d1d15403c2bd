package net.mcreator.bleachcraft.story.arcs.arc6;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.story.quest.SitePreload;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Finds and levels a tile for Arc 6's duelling ground.
 */
final class Arc6Pad {
	private Arc6Pad() {}

	/**
	 * Half-width of the pad, so the footprint is 9x9 blocks (2 * 4 + 1) around the candidate's
	 * centre column.
	 */
	static final int HALF = 4;

	/** Extra ring around the pad that is sampled for wetness. */
	static final int MARGIN = 6;

	/** Tried this many before taking the least bad. */
	static final int TRIES = 24;

	/**
	 * Sends each change to clients; the known-shape flag skips neighbour shape updates while the
	 * pad is rebuilt.
	 */
	private static final int FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;

	private record Eval(int x, int z, int relief, int wet, boolean structure, int median) {
		/** Lower is better; a structure or wet ground weighs far more than relief. */
		int score() {
			// Example: relief 3 with 2 wet columns scores 3 + 200 = 203. A structure adds 10000,
			// which equals 100 wet columns.
			return relief + wet * 100 + (structure ? 10000 : 0);
		}
	}

	/**
	 * Evaluates one candidate per tick, waiting for its chunks to load, then
	 * levels the best; hands null when nothing was found.
	 */
	static void search(ServerPlayer player, List<int[]> candidates, Consumer<@Nullable Vec3> done) {
		// Only the first TRIES candidates are tried, in the caller's order. The copy is consumed
		// without touching the caller's list. An empty list reports null on the first step.
		List<int[]> left = new ArrayList<>(candidates.subList(0, Math.min(TRIES, candidates.size())));
		// The first step runs synchronously within this call; later steps run one tick apart.
		step(player, left, null, done);
	}

	/** Consecutive ticks spent waiting on one candidate, so a stuck chunk can't wedge a search. */
	private static final int[] waited = {0};
	/**
	 * 1200 ticks is 60 seconds at 20 ticks per second.
	 */
	private static final int WAIT_GIVE_UP_TICKS = 1200;

	/**
	 * Processes one candidate per call and reschedules itself. done is called exactly once, on the
	 * path where the list is empty or a near-perfect site is found.
	 */
	private static void step(ServerPlayer player, List<int[]> left, @Nullable Eval best, Consumer<@Nullable Vec3> done) {
		ServerLevel level = player.level().getServer().overworld();
		// A score of 0 or 1 needs no wetness, no structure and at most 1 block of relief, so
		// searching further cannot do meaningfully better.
		if (left.isEmpty() || (best != null && best.score() <= 1)) {
			if (best == null) {
				done.accept(null);
				Arc6Pad.releaseForced(level);
				return;
			}
			long t = System.nanoTime();
			Vec3 feet = Arc6Pad.level(level, best);
			Arc6Quests.phase("pad level", t);
			done.accept(feet);
			Arc6Pad.releaseForced(level);
			return;
		}
		int[] c = left.getFirst();
		// Request the next candidates' chunks now, so loading overlaps this one.
		for (int i = 1; i < Math.min(3, left.size()); i++) {
			// The return value is ignored; the call only queues loads.
			Arc6Pad.ready(level, left.get(i));
		}
		// Sample only once the candidate's chunks are loaded, unless waiting took too long.
		if (!Arc6Pad.ready(level, c) && ++waited[0] < WAIT_GIVE_UP_TICKS) {
			Arc6Quests.later(player, 1, p -> step(p, left, best, done));
			return;
		}
		// Reset for the next candidate.
		waited[0] = 0;
		left.removeFirst();
		Eval e = null;
		try {
			long t = System.nanoTime();
			e = evaluate(level, c[0], c[1]);
			Arc6Quests.phase("pad evaluate", t);
		} catch (RuntimeException ex) {
			// One broken sample must not take the whole pick with it; skip the site.
			BleachcraftMod.LOGGER.warn("Arc 6 pad candidate {} failed", Arrays.toString(c), ex);
		}
		Eval next = best;
		if (e != null && (best == null || e.score() < best.score()))
			next = e;
		// Effectively final copy for the lambda.
		Eval carry = next;
		Arc6Quests.later(player, 1, p -> step(p, left, carry, done));
	}

	/** Pending chunk loads, keyed by packed chunk position. */
	private static final Map<Long, CompletableFuture<?>> LOADING = new HashMap<>();

	/** True if the chunk is loaded; otherwise requests it (again, if a finished request left it unloaded). */
	static boolean ready(ServerLevel level, int chunkX, int chunkZ, ChunkStatus status) {
		// getChunkNow returns a chunk only once it is fully loaded; it never blocks.
		if (level.getChunkSource().getChunkNow(chunkX, chunkZ) != null)
			return true;
		long key = ChunkPos.pack(chunkX, chunkZ);
		CompletableFuture<?> f = LOADING.get(key);
		// && binds tighter than ||: re-request when there is no request, or when the request
		// finished without leaving the chunk loaded.
		if (f == null || f.isDone() && level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
			// Clearing only forgets the futures; loads already in flight still run.
			if (LOADING.size() > 500)
				LOADING.clear();
			LOADING.put(key, SitePreload.warmChunk(level, chunkX, chunkZ));
		}
		return false;
	}

	static void releaseForced(ServerLevel level) {
	}

	/** True once every chunk the candidate samples is loaded; requests the missing ones. */
	private static boolean ready(ServerLevel level, int[] c) {
		boolean all = true;
		// >> 4 floors toward negative infinity, so negative coordinates map correctly. Example: x
		// = -3 with MARGIN 6 spans chunks (-9 >> 4) = -1 through (3 >> 4) = 0.
		for (int cx = (c[0] - MARGIN) >> 4; cx <= (c[0] + MARGIN) >> 4; cx++) {
			for (int cz = (c[1] - MARGIN) >> 4; cz <= (c[1] + MARGIN) >> 4; cz++) {
				all &= ready(level, cx, cz, ChunkStatus.FULL);
			}
		}
		return all;
	}

	/** Top ground block of the column, below any trees and snow. */
	static int ground(ServerLevel level, int x, int z) {
		// Loads the chunk synchronously if needed, so sampling still works after the wait gives
		// up.
		level.getChunk(x >> 4, z >> 4);
		// The heightmap gives the first free y above the column; subtracting 1 gives the top
		// block.
		int y = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z)).getY() - 1;
		// Lower bound for the descent, so an all-air or all-log column stops just above the world
		// bottom.
		int floor = level.getMinY() + 1;
		while (y > floor) {
			BlockState s = level.getBlockState(new BlockPos(x, y, z));
			// Step down through logs, leaves, snow layers and air.
			if (!s.is(BlockTags.LOGS) && !s.is(BlockTags.LEAVES) && !s.is(Blocks.SNOW) && !s.isAir())
				break;
			y--;
		}
		return y;
	}

	/** True where the ground block is fluid or ice, or fluid sits on it. */
	static boolean wetColumn(ServerLevel level, int x, int y, int z) {
		BlockPos p = new BlockPos(x, y, z);
		BlockState s = level.getBlockState(p);
		return !s.getFluidState().isEmpty() || s.is(BlockTags.ICE) || !level.getFluidState(p.above()).isEmpty();
	}

	private static Eval evaluate(ServerLevel level, int cx, int cz) {
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE, wet = 0;
		// 81 slots, filled only from the footprint.
		int[] heights = new int[(2 * HALF + 1) * (2 * HALF + 1)];
		int n = 0;
		// The whole square with its margin counts for wetness, but level() only
		// shapes the pad, so flatness and the median come from the 9x9 footprint.
		for (int dx = -MARGIN; dx <= MARGIN; dx++)
			for (int dz = -MARGIN; dz <= MARGIN; dz++) {
				int y = ground(level, cx + dx, cz + dz);
				if (wetColumn(level, cx + dx, y, cz + dz))
					wet++;
				// Margin columns count toward wetness only.
				if (Math.abs(dx) > HALF || Math.abs(dz) > HALF)
					continue;
				min = Math.min(min, y);
				max = Math.max(max, y);
				heights[n++] = y;
			}
		// After sorting, index 40 is the median of the 81 heights.
		Arrays.sort(heights);
		// Probe the footprint's corners, edges and centre at the median height for structures.
		boolean structure = false;
		// A step of HALF gives offsets -4, 0 and 4: nine probes, stopping at the first hit.
		for (int dx = -HALF; dx <= HALF && !structure; dx += HALF)
			for (int dz = -HALF; dz <= HALF && !structure; dz += HALF)
				structure = level.structureManager()
						.hasAnyStructureAt(new BlockPos(cx + dx, heights[heights.length / 2], cz + dz));
		return new Eval(cx, cz, max - min, wet, structure, heights[heights.length / 2]);
	}

	/** Flattens a pad under the chosen footprint; returns the standing point. */
	private static Vec3 level(ServerLevel level, Eval e) {
		int target = e.median();
		// The pad takes the dominant dirt, sand or gravel block of its own footprint.
		Map<Block, Integer> tops = new HashMap<>();
		for (int dx = -HALF; dx <= HALF; dx++)
			for (int dz = -HALF; dz <= HALF; dz++) {
				int y = ground(level, e.x() + dx, e.z() + dz);
				BlockState s = level.getBlockState(new BlockPos(e.x() + dx, y, e.z() + dz));
				if (s.getFluidState().isEmpty() && !s.is(BlockTags.ICE) && (s.is(BlockTags.DIRT) || s.is(BlockTags.SAND) || s.is(Blocks.GRAVEL)))
					tops.merge(s.getBlock(), 1, Integer::sum);
			}
		// On a tie, the winner depends on HashMap iteration order. With no dirt, sand or gravel on
		// top, the pad is grass.
		Block top = tops.entrySet().stream().max(Map.Entry.comparingByValue())
				.map(Map.Entry::getKey).orElse(Blocks.GRASS_BLOCK);
		BlockState topState = top.defaultBlockState();
		// Sand pads are filled with the same sand; every other top gets dirt beneath it.
		BlockState filler = top.defaultBlockState().is(BlockTags.SAND) ? topState : Blocks.DIRT.defaultBlockState();
		for (int dx = -HALF; dx <= HALF; dx++) {
			for (int dz = -HALF; dz <= HALF; dz++) {
				int x = e.x() + dx, z = e.z() + dz;
				level.getChunk(x >> 4, z >> 4);
				// WORLD_SURFACE reaches the real top block, so everything above the pad is cleared.
				int top2 = Math.max(target + 4, level.getHeightmapPos(Heightmap.Types.WORLD_SURFACE, new BlockPos(x, 0, z)).getY() + 1);
				for (int y = target + 1; y <= top2; y++)
					level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), FLAGS);
				level.setBlock(new BlockPos(x, target, z), topState, FLAGS);
				// Fill the four blocks under the surface wherever they aren't solid ground.
				for (int y = target - 1; y >= target - 4; y--) {
					BlockPos p = new BlockPos(x, y, z);
					BlockState s = level.getBlockState(p);
					// Non-solid blocks, trunks, leaves and ice count as gaps and are replaced with
					// filler.
					boolean natural = s.isSolidRender() && !s.is(BlockTags.LOGS) && !s.is(BlockTags.LEAVES) && !s.is(BlockTags.ICE);
					if (!natural)
						level.setBlock(p, filler, FLAGS);
				}
			}
		}
		// Centre of the middle block, one above the new surface.
		return new Vec3(e.x() + 0.5, target + 1, e.z() + 0.5);
	}
}
