/*
 * Runs on the server tick and, every 100 ticks, walks the arena sites. A site is settled once, and
 * only when its key is not yet recorded, its dimension exists, a player is close and every chunk
 * of its footprint plus a margin is loaded. Settling first surveys a 90 by 90 grid of ground
 * columns, then clears the pad above the template height, places the template and strips trees. It
 * then computes target heights, eases them and fills, cuts and resurfaces each column. The survey
 * is taken before any block changes, so fill and cut always work from the land as it was. The site
 * key is then stored in per-level saved data, whether the settle succeeded or failed.
 */
package net.mcreator.bleachcraft.world.arena;

import com.mojang.serialization.Codec;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Settles the battle arenas into their surroundings: once a player is near and the land around
 * an arena is loaded, its template is placed, the trees on and around the pad are removed, and
 * the apron is shaped from the floor height onto the surrounding ground.
 *
 * <p>Each settle is recorded in the {@link Data} saved data and never repeats.</p>
 */
public final class BattleArenaKeeper {

	private BattleArenaKeeper() {
	}

	/** Ticks between terrain checks. */
	private static final int CHECK_EVERY = 100;
	/** A settle starts when a player is within this many blocks of the centre. */
	private static final int NEAR = 192;
	/** Height above the floor up to which the pad is cleared and trees are searched. */
	private static final int CLEAR_ABOVE = 64;
	/** How far below the floor the survey looks for ground. */
	private static final int FILL_DEPTH = 48;
	/** Margin around the pad, and depth below the floor, searched for tree blocks. */
	private static final int TREE_REACH = 12;
	/** How many leaf blocks a canopy is followed from where it was found. */
	private static final int LEAF_REACH = 6;
	/** The tallest step tolerated between neighbours. */
	private static final int MAX_STEP = 2;
	/** Half-width of the arena ring, whose ground sits one below the floor. */
	private static final int RING = 32;

	/** The server tick: checks each arena's pad when a player nears it and its surroundings have loaded. */
	public static void onServerTick(ServerTickEvent.Post event) {
		final MinecraftServer server = event.getServer();
		// One tick in every CHECK_EVERY does the work; at the usual 20 ticks per second that is
		// every five seconds.
		if (server.getTickCount() % CHECK_EVERY != 0) {
			return;
		}
		for (BattleArenaSites.Site site : BattleArenaSites.SITES) {
			final ServerLevel level = server.getLevel(site.dimension());
			// The short-circuit order runs the saved-data lookup and the player distance before
			// the chunk scan, which makes about 14 by 14 chunk lookups per site.
			if (level == null || Data.get(level).settled(site.settleKey()) || !playerNear(level, site)
					|| !surroundingsReady(level, site)) {
				continue;
			}
			// Either way the site ends marked, so settle runs at most once per key and level.
			// Blocks changed before a failure stay as they are.
			try {
				settle(level, site);
				Data.get(level).markSettled(site.settleKey());
			} catch (RuntimeException failure) {
				// A failed settle is marked as done too, so it is not retried on every check.
				BleachcraftMod.LOGGER.warn("[BattleArena] settling {} failed", site.id(), failure);
				Data.get(level).markSettled(site.settleKey());
			}
		}
	}

	/** {@code true} once the arena's terrain has been settled in {@code level}. */
	public static boolean isSettled(ServerLevel level, BattleArenaSites.Site site) {
		return Data.get(level).settled(site.settleKey());
	}

	/** A player is within {@link #NEAR} blocks of the arena's centre. */
	private static boolean playerNear(ServerLevel level, BattleArenaSites.Site site) {
		for (ServerPlayer player : level.players()) {
			final double dx = player.getX() - site.centreX();
			final double dz = player.getZ() - site.centreZ();
			// Squared horizontal distance, so height is ignored and no square root is needed; the
			// limit is 192 squared, 36864.
			if (dx * dx + dz * dz <= (double) NEAR * NEAR) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The chunks covering the arena footprint, plus a margin of two chunks around it, are loaded.
	 */
	private static boolean surroundingsReady(ServerLevel level, BattleArenaSites.Site site) {
		// The shift turns block into chunk coordinates and floors negatives too: for Silbern, -112
		// - 73 = -185 gives chunk -12.
		final int x0 = (site.centreX() - BattleArenaSites.HALF) >> 4;
		final int x1 = (site.centreX() + BattleArenaSites.HALF) >> 4;
		final int z0 = (site.centreZ() - BattleArenaSites.HALF) >> 4;
		final int z1 = (site.centreZ() + BattleArenaSites.HALF) >> 4;
		for (int cx = x0 - 2; cx <= x1 + 2; cx++) {
			for (int cz = z0 - 2; cz <= z1 + 2; cz++) {
				// getChunkNow reports only chunks already loaded, so this check does not load the
				// land itself.
				if (level.getChunkSource().getChunkNow(cx, cz) == null) {
					return false;
				}
			}
		}
		return true;
	}

	// -----------------------------------------------------------------------------------------
	// Settle
	// -----------------------------------------------------------------------------------------
	static void settle(ServerLevel level, BattleArenaSites.Site site) {
		// The template id is built from the site id. A missing template throws, which onServerTick
		// logs before marking the site settled anyway.
		final StructureTemplate template = level.getServer().getStructureManager()
				.get(Identifier.parse(site.template()))
				.orElseThrow(() -> new IllegalStateException("Missing template " + site.template()));
		final int clear = BattleArenaSites.CLEAR;
		final int flat = BattleArenaSites.FLAT;
		// The width of the sloping margin between the flat apron and the grid edge: 45 - 36 = 9.
		final int band = clear - flat;
		final BlockPos origin = site.templateOrigin();
		// The grid covers the template footprint, 90 by 90 cells, with cell (i, k) at origin plus
		// (i, k).
		final int size = clear * 2;
		final int floor = site.floorY();
		final BlockState air = Blocks.AIR.defaultBlockState();

		// ---- Survey ----------------------------------------------------------------------------
		final int[][] surface = new int[size][size];
		final net.minecraft.world.level.block.state.BlockState[][] top = new net.minecraft.world.level.block.state.BlockState[size][size];
		final net.minecraft.world.level.block.state.BlockState[][] sub = new net.minecraft.world.level.block.state.BlockState[size][size];
		final net.minecraft.world.level.block.state.BlockState[][] deep = new net.minecraft.world.level.block.state.BlockState[size][size];
		final net.minecraft.world.level.block.state.BlockState[][] cover = new net.minecraft.world.level.block.state.BlockState[size][size];
		final int[][] dist = new int[size][size];
		final boolean[][] ring = new boolean[size][size];
		for (int i = 0; i < size; i++) {
			for (int k = 0; k < size; k++) {
				final int offI = i - clear;
				final int offK = k - clear;
				// Chebyshev distance in cells beyond the flat apron. Offsets -36 to 35 give 0, so
				// the apron is exactly 72 cells wide, and the outermost offsets -45 and 44 give 9,
				// the band edge.
				final int da = offI < 0 ? -offI - flat : offI - (flat - 1);
				final int db = offK < 0 ? -offK - flat : offK - (flat - 1);
				dist[i][k] = Math.max(0, Math.max(da, db));
				// The ring spans offsets -32 to 31, 64 cells, wholly inside the dist 0 apron.
				ring[i][k] = offI >= -RING && offI < RING && offK >= -RING && offK < RING;
				final int x = origin.getX() + i;
				final int z = origin.getZ() + k;

				// Scan down for ground: from below the floor inside the ring, from the floor on the
				// flat apron, and from high above it in the band.
				int y;
				// These starts keep every ring and apron height at or below its later target, so
				// those columns are only ever filled, never cut. Band columns start at floor + 64
				// so that hills above the floor are found.
				if (ring[i][k]) {
					y = floor - 1;
				} else {
					y = dist[i][k] == 0 ? floor : floor + 64;
				}
				// Stops at the first ground block or at floor - 48. A column with no ground in
				// reach records floor - 48 and takes the fallback materials.
				for (; y > floor - FILL_DEPTH && !isGround(level.getBlockState(new BlockPos(x, y, z))); y--) {
				}
				surface[i][k] = y;
				// Each layer falls back to the one above it, with dirt at the very top, so a
				// column of air or fluid still yields solid materials; sub is one below the ground
				// and deep four below.
				top[i][k] = groundOr(level.getBlockState(new BlockPos(x, y, z)), Blocks.DIRT.defaultBlockState());
				sub[i][k] = groundOr(level.getBlockState(new BlockPos(x, y - 1, z)), top[i][k]);
				deep[i][k] = groundOr(level.getBlockState(new BlockPos(x, y - 4, z)), sub[i][k]);
				final BlockState above = level.getBlockState(new BlockPos(x, y + 1, z));
				// Only a snow layer lying directly on the ground is remembered as the column's
				// cover; null means none.
				cover[i][k] = above.is(Blocks.SNOW) ? above : null;
			}
		}

		// ---- Survey the land the arena sits in -------------------------------------------------
		// The outer edge of the band decides the natural top block and whether snow covers it.
		BlockState naturalTop = Blocks.GRASS_BLOCK.defaultBlockState();
		BlockState naturalCover = null;
		{
			// Counts how often each natural top block appears on the band edge; the commonest
			// wins, and grass stays when none appears.
			final Map<BlockState, Integer> tops = new HashMap<>();
			int edge = 0;
			int snowy = 0;
			BlockState snowCover = Blocks.SNOW.defaultBlockState();
			for (int i = 0; i < size; i++) {
				for (int k = 0; k < size; k++) {
					if (dist[i][k] != band) {
						continue;
					}
					edge++;
					if (isCoverTop(top[i][k])) {
						tops.merge(top[i][k], 1, Integer::sum);
					}
					if (cover[i][k] != null) {
						snowy++;
						snowCover = cover[i][k];
					}
				}
			}
			naturalTop = tops.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey)
					.orElse(naturalTop);
			// Snow has to cover the majority of the edge, not a scatter along it.
			if (snowy * 2 > edge) {
				// The edge has 4 * 90 - 4 = 356 cells, so at least 179 must carry snow; the snow
				// state kept is the last one seen.
				naturalCover = snowCover;
			}
		}

		// ---- Clear the flat pad above the template ----------------------------------------------
		final int height = template.getSize().getY();
		for (int i = 0; i < size; i++) {
			for (int k = 0; k < size; k++) {
				if (dist[i][k] != 0) {
					continue;
				}
				for (int y = floor + height; y <= floor + CLEAR_ABOVE; y++) {
					final BlockPos pos = new BlockPos(origin.getX() + i, y, origin.getZ() + k);
					if (!level.getBlockState(pos).isAir()) {
						// UPDATE_CLIENTS alone sends the change to clients without notifying
						// neighbours, here and in every write below.
						level.setBlock(pos, air, Block.UPDATE_CLIENTS);
					}
				}
			}
		}
		// Seeding from the site id's hash makes any randomised part of placement come out the same
		// for a given site.
		template.placeInWorld(level, origin, origin, new StructurePlaceSettings().setRotation(Rotation.NONE),
				RandomSource.create(site.id().hashCode()), Block.UPDATE_CLIENTS);
		// The count of logs and leaves removed is used only in the final log line.
		final int logs = removeTrees(level, site);

		// ---- Surface ----------------------------------------------------------------------------
		final int[][] target = new int[size][size];
		for (int i = 0; i < size; i++) {
			for (int k = 0; k < size; k++) {
				// A band cell between the apron and the edge blends linearly. With band 9, a cell
				// at dist 5 whose ground is 20 above the floor aims at floor + round(20 * 5 / 10)
				// = floor + 10.
				if (ring[i][k]) {
					target[i][k] = floor - 1;
				} else if (dist[i][k] == 0) {
					target[i][k] = floor;
				} else if (dist[i][k] == band) {
					target[i][k] = surface[i][k];
				} else {
					target[i][k] = (int) Math.round(floor + (surface[i][k] - floor) * (double) dist[i][k] / (band + 1));
				}
			}
		}
		// Easing moves only the cells strictly between the apron and the band edge; the values set
		// here for the others stay fixed.
		easeBand(target, dist, ring, band);

		int filled = 0;
		int cut = 0;
		int trimmed = 0;
		for (int i = 0; i < size; i++) {
			for (int k = 0; k < size; k++) {
				final int x = origin.getX() + i;
				final int z = origin.getZ() + k;
				final int from = surface[i][k];
				final int target2 = target[i][k];
				// Paved sites keep each column's own surveyed top. Others keep it only when it is
				// already a natural top block, and otherwise take the edge's commonest top.
				final BlockState surfaceTop = site.paved() || isCoverTop(top[i][k]) ? top[i][k] : naturalTop;
				// Runs only when the target is above the surveyed ground. With ground at floor - 5
				// and target floor, it writes floor - 4 and floor - 3 from deep, floor - 2 and
				// floor - 1 from sub, and the top block at floor. In the ring the top cell takes
				// sub instead.
				for (int y = Math.min(from, target2) + 1; y <= target2; y++) {
					final BlockState fill = y == target2 && !ring[i][k] ? surfaceTop : (target2 - y < 3 ? sub[i][k] : deep[i][k]);
					level.setBlock(new BlockPos(x, y, z), fill, Block.UPDATE_CLIENTS);
					filled++;
				}
				// Only band cells strictly inside the edge can stand above their target. Such a
				// column is emptied from one above the target up to 20 above the old ground or
				// floor + 64, whichever is higher.
				if (from > target2) {
					for (int y = target2 + 1; y <= Math.max(from + 20, floor + 64); y++) {
						final BlockPos pos = new BlockPos(x, y, z);
						if (!level.getBlockState(pos).isAir()) {
							level.setBlock(pos, air, Block.UPDATE_CLIENTS);
						}
					}
					cut++;
				}
				// The counter for these writes is trimmed. Cover goes only onto air, the column's
				// own snow first, else the edge-wide cover.
				if (!ring[i][k]) {
					// Give the surface a natural top block, then lay the cover where there is room.
					if (!isCoverTop(level.getBlockState(new BlockPos(x, target2, z)))) {
						level.setBlock(new BlockPos(x, target2, z), surfaceTop, Block.UPDATE_CLIENTS);
					}
					final BlockState lay = cover[i][k] != null ? cover[i][k] : naturalCover;
					final BlockPos above = new BlockPos(x, target2, z).above();
					if (lay != null && level.getBlockState(above).isAir()) {
						level.setBlock(above, lay, Block.UPDATE_CLIENTS);
						trimmed++;
					}
				}
			}
		}

			BleachcraftMod.LOGGER.info(
					"[BattleArena] settled {} at ({}, {}, {}); apron {} x {}, band {}; trees removed {} blocks; raised {} cells, cut {} columns, covered {}; top {}, cover {}",
				site.id(), site.centreX(), floor, site.centreZ(), flat * 2, flat * 2, band, logs, filled, cut, trimmed, naturalTop,
				naturalCover == null ? "none" : naturalCover);
	}

	/**
	 * Removes the trees on the pad: every log inside it with the wood and leaves connected to it,
	 * and leaves around it that no log outside the pad holds.
	 *
	 * <p>Returns the number of blocks taken.</p>
	 */
	private static int removeTrees(ServerLevel level, BattleArenaSites.Site site) {
		final int clear = BattleArenaSites.CLEAR;
		// The search box reaches TREE_REACH beyond the pad sideways and below the floor, and
		// CLEAR_ABOVE above it: 115 blocks square for a pad half-width of 45.
		final int x0 = site.centreX() - clear - TREE_REACH;
		final int x1 = site.centreX() + clear + TREE_REACH;
		final int z0 = site.centreZ() - clear - TREE_REACH;
		final int z1 = site.centreZ() + clear + TREE_REACH;
		final int y0 = site.floorY() - TREE_REACH;
		final int y1 = site.floorY() + CLEAR_ABOVE;
		// Tests the block centre, so x from centreX - 45 to centreX + 44 counts, the same
		// half-open span the seed loop below walks.
		final Predicate<BlockPos> inside = pos -> Math.abs(pos.getX() + 0.5 - site.centreX()) <= clear
				&& Math.abs(pos.getZ() + 0.5 - site.centreZ()) <= clear;
		final Predicate<BlockPos> inRegion = pos -> pos.getX() >= x0 && pos.getX() <= x1 && pos.getZ() >= z0
				&& pos.getZ() <= z1 && pos.getY() >= y0 && pos.getY() <= y1;

		// Logs and leaves standing on the pad itself.
		final ArrayDeque<BlockPos> queue = new ArrayDeque<>();
		final Set<BlockPos> logs = new HashSet<>();
		final Set<BlockPos> seenLeaves = new HashSet<>();
		final ArrayDeque<BlockPos> leafQueue = new ArrayDeque<>();
		// Every log on the pad seeds the wood search and every leaf seeds the canopy search. The
		// sets make sure each position is queued once.
		for (int x = site.centreX() - clear; x < site.centreX() + clear; x++) {
			for (int z = site.centreZ() - clear; z < site.centreZ() + clear; z++) {
				for (int y = y0; y <= y1; y++) {
					final BlockPos p = new BlockPos(x, y, z);
					final BlockState s = level.getBlockState(p);
					if (s.is(BlockTags.LOGS)) {
						if (logs.add(p)) {
							queue.add(p);
						}
					} else if (s.is(BlockTags.LEAVES) && seenLeaves.add(p)) {
						leafQueue.add(p);
					}
				}
			}
		}

		// Follow the canopies outward to find the logs they hang from.
		final Map<BlockPos, Integer> leafDepth = new HashMap<>();
		for (BlockPos p : leafQueue) {
			leafDepth.put(p, 0);
		}
		// Breadth-first over face neighbours, so a leaf's depth is its shortest leaf path from the
		// pad and the walk stops six leaves out. Any log reached joins the wood search even off
		// the pad, so a tree whose crown overhangs the pad goes whole.
		while (!leafQueue.isEmpty()) {
			final BlockPos p = leafQueue.poll();
			final int d = leafDepth.get(p);
			if (d >= LEAF_REACH) {
				continue;
			}
			for (Direction dir : Direction.values()) {
				final BlockPos q = p.relative(dir);
				if (!inRegion.test(q)) {
					continue;
				}
				final BlockState s = level.getBlockState(q);
				if (s.is(BlockTags.LOGS)) {
					if (logs.add(q)) {
						queue.add(q);
					}
				} else if (s.is(BlockTags.LEAVES) && seenLeaves.add(q)) {
					leafDepth.put(q, d + 1);
					leafQueue.add(q);
				}
			}
		}

		// Follow the wood to every log connected to the ones found, diagonals included.
		while (!queue.isEmpty()) {
			final BlockPos p = queue.poll();
			// All 26 neighbours are tried, so wood joined only at an edge or corner is still
			// followed. inRegion keeps the flood inside the search box.
			for (int dx = -1; dx <= 1; dx++) {
				for (int dy = -1; dy <= 1; dy++) {
					for (int dz = -1; dz <= 1; dz++) {
						final BlockPos q = p.offset(dx, dy, dz);
						if (inRegion.test(q) && level.getBlockState(q).is(BlockTags.LOGS) && logs.add(q)) {
							queue.add(q);
						}
					}
				}
			}
		}
		final BlockState air = Blocks.AIR.defaultBlockState();
		int removed = 0;
		// Logs are cleared before the leaf pass, so removed wood no longer holds any leaves.
		for (BlockPos p : logs) {
			level.setBlock(p, air, Block.UPDATE_CLIENTS);
			removed++;
		}

		// Leaves outside the pad still held by a remaining log stay; all other leaves go.
		final Map<BlockPos, Integer> held = new HashMap<>();
		final ArrayDeque<BlockPos> holdQueue = new ArrayDeque<>();
		final List<BlockPos> leaves = new ArrayList<>();
		// A second full scan of the box after the logs are gone: it lists every leaf and seeds the
		// hold search with the logs left standing off the pad.
		for (int x = x0; x <= x1; x++) {
			for (int z = z0; z <= z1; z++) {
				for (int y = y0; y <= y1; y++) {
					final BlockPos p = new BlockPos(x, y, z);
					final BlockState s = level.getBlockState(p);
					if (s.is(BlockTags.LEAVES)) {
						leaves.add(p);
					} else if (s.is(BlockTags.LOGS) && !inside.test(p)) {
						held.put(p, 0);
						holdQueue.add(p);
					}
				}
			}
		}
		// Holding spreads from those logs through off-pad leaves for up to six face steps; leaves
		// farther out are not held.
		while (!holdQueue.isEmpty()) {
			final BlockPos p = holdQueue.poll();
			final int d = held.get(p);
			if (d >= LEAF_REACH) {
				continue;
			}
			for (Direction dir : Direction.values()) {
				final BlockPos q = p.relative(dir);
				if (inRegion.test(q) && !held.containsKey(q) && !inside.test(q)
						&& level.getBlockState(q).is(BlockTags.LEAVES)) {
					held.put(q, d + 1);
					holdQueue.add(q);
				}
			}
		}
		for (BlockPos p : leaves) {
			// Pad leaves always go, and off-pad leaves go unless held. Snow on top and vines on
			// the four sides go with them but are not counted.
			if (!inside.test(p) && held.containsKey(p)) {
				continue;
			}
			level.setBlock(p, air, Block.UPDATE_CLIENTS);
			removed++;
			final BlockPos up = p.above();
			if (level.getBlockState(up).is(Blocks.SNOW)) {
				level.setBlock(up, air, Block.UPDATE_CLIENTS);
			}
			for (Direction dir : Direction.Plane.HORIZONTAL) {
				final BlockPos side = p.relative(dir);
				if (level.getBlockState(side).is(Blocks.VINE)) {
					level.setBlock(side, air, Block.UPDATE_CLIENTS);
				}
			}
		}
		return removed;
	}

	/**
	 * Ground is a block that is not air, holds no fluid, blocks motion and is neither log nor
	 * leaf, so the survey sees through trunks, canopies, water and plants to the land.
	 */
	private static boolean isGround(BlockState state) {
		return !state.isAir() && state.getFluidState().isEmpty() && state.blocksMotion() && !state.is(BlockTags.LEAVES)
				&& !state.is(BlockTags.LOGS);
	}

	/** Natural surface blocks that serve as the top layer of the ground. */
	private static boolean isCoverTop(BlockState state) {
		return state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.PODZOL) || state.is(Blocks.MYCELIUM)
				|| state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.MOSS_BLOCK) || state.is(Blocks.POWDER_SNOW);
	}

	private static BlockState groundOr(BlockState state, BlockState fallback) {
		return isGround(state) ? state : fallback;
	}

	/**
	 * Eases the apron into a walkable field: no step between neighbours is larger than
	 * {@link #MAX_STEP}. The ring, the flat pad and the outer edge of the band are the fixed anchors.
	 */
	private static void easeBand(int[][] target, int[][] dist, boolean[][] ring, int band) {
		final int size = target.length;
		// Sweeps update cells in place, so later cells already see this sweep's values. It stops
		// after a sweep that changes nothing, or after 200 sweeps.
		for (int pass = 0; pass < 200; pass++) {
			boolean changed = false;
			for (int i = 0; i < size; i++) {
				for (int k = 0; k < size; k++) {
					if (ring[i][k] || dist[i][k] == 0 || dist[i][k] == band) {
						continue;
					}
					// Clamp the cell into the interval its neighbours allow; when they allow none,
					// take the middle.
					int lo = Integer.MIN_VALUE;
					int hi = Integer.MAX_VALUE;
					for (final int[] d : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } }) {
						final int na = i + d[0];
						final int nb = k + d[1];
						if (na < 0 || nb < 0 || na >= size || nb >= size || ring[na][nb]) {
							continue;
						}
						lo = Math.max(lo, target[na][nb] - MAX_STEP);
						hi = Math.min(hi, target[na][nb] + MAX_STEP);
					}
					final int t = target[i][k];
					// With neighbours at 70 and 76, lo is 74 and hi is 72, which conflict, so the
					// cell takes 73; with neighbours at 70 and 71, a cell at 80 is pulled down to
					// 72.
					final int eased = lo <= hi ? Math.max(lo, Math.min(hi, t)) : (lo + hi) / 2;
					if (eased != t) {
						target[i][k] = eased;
						changed = true;
					}
				}
			}
			if (!changed) {
				break;
			}
		}
	}

	/** Where the settled arenas are written down. */
	public static final class Data extends SavedData {

		/**
		 * Saved as a plain list of settle keys. Decoding copies it into a mutable list so
		 * markSettled can append.
		 */
		public static final Codec<Data> CODEC = Codec.STRING.listOf()
				.xmap(Data::new, d -> d.settled);
		/**
		 * The factory gives a level with no stored data an empty record, kept under
		 * bleachcraft:battle_arenas.
		 */
		public static final SavedDataType<Data> TYPE = new SavedDataType<>(
				Identifier.fromNamespaceAndPath("bleachcraft", "battle_arenas"), () -> new Data(List.of()), CODEC);

		private final List<String> settled;

		private Data(List<String> settled) {
			this.settled = new java.util.ArrayList<>(settled);
		}

		boolean settled(String id) {
			return settled.contains(id);
		}

		void markSettled(String id) {
			// Duplicates are skipped; setDirty flags the data so the level storage writes it out.
			if (!settled.contains(id)) {
				settled.add(id);
				setDirty();
			}
		}

		static Data get(ServerLevel level) {
			// Each level has its own record, so a key counts as settled per dimension.
			return level.getDataStorage().computeIfAbsent(TYPE);
		}
	}
}
