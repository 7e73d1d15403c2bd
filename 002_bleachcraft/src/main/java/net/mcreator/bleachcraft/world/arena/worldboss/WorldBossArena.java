/*
 * Drives each arena session as a small state machine advanced once per server tick, keyed by a
 * string. tick() runs one bounded slice of the current stage, and a stage moves on by setting
 * s.stage for the next tick. Scanning fills a palette-indexed array of the original blocks, which
 * is written to disk off-thread. Building starts only after that write succeeds, so the world is
 * not changed before its old state is saved. A release sends a built session back through LOAD
 * into RESTORE, which replays the array, reloads the saved block entities and deletes the file.
 * onServerStarted turns leftover files into sessions bound for RESTORE.
 */
package net.mcreator.bleachcraft.world.arena.worldboss;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.story.quest.SitePreload;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Raises the world boss arena ({@link WorldBossArenaPlan}) in the world and puts the world back
 * afterwards, a little each tick. Per key, a session goes through its stages: {@link Stage#LOAD} the
 * ground, {@link Stage#SCAN} every block the dome will touch into a palette, {@link Stage#WRITE} that
 * record to {@code data/bleachcraft_world_boss_arenas/<id>.dat}, {@link Stage#BUILD} the plan and
 * stand {@link Stage#BUILT}; a release loads the ground again and {@link Stage#RESTORE}s every block
 * and block entity, then deletes the record. A record left by a server that stopped with an arena
 * up is restored at the next start. Entities are left standing; those the arena stood over are put
 * on its floor once it is built.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class WorldBossArena {
	/**
	 * BUILT is idle. LOAD serves both directions, and Session.afterLoad chooses whether it hands
	 * over to SCAN or to RESTORE.
	 */
	public enum Stage {
		LOAD, SCAN, WRITE, BUILD, BUILT, RESTORE
	}

	/** Columns scanned, and cells built or restored, each tick. */
	static final int SCAN_COLUMNS = 96;
	/**
	 * A per-tick budget shared across columns; a column may be left half done, with Session.column
	 * and Session.cell marking where to resume.
	 */
	static final int CELLS = 6000;
	/**
	 * Sends each change to clients but leaves out the neighbour-update flag; UPDATE_KNOWN_SHAPE
	 * skips recomputing neighbour shapes.
	 */
	static final int FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;
	static final String FOLDER = "bleachcraft_world_boss_arenas";

	/**
	 * Insertion order fixes the order in which sessions are ticked.
	 */
	private static final Map<String, Session> SESSIONS = new LinkedHashMap<>();
	/**
	 * Outlives its session and holds the summary of the last release under each key, read by
	 * lastNumbers.
	 */
	private static final Map<String, String> LAST = new HashMap<>();
	/**
	 * Copy-on-write, so entries can be removed while awaitPlans iterates its snapshot.
	 */
	private static final List<CompletableFuture<?>> PLANS = new CopyOnWriteArrayList<>();

	private WorldBossArena() {
	}

	/** One arena from survey to restore. */
	public static final class Session {
		final String key;
		final String id;
		final ServerLevel level;
		final int x, z, floorY;
		final WorldBossArenaPlan.Side side;
		final WorldBossArenaPlan.Columns columns = WorldBossArenaPlan.columns();
		/** Per column: the lowest y recorded, how many cells, and where they start in {@link #data}. */
		final int[] y0, heights, offsets;
		/** Every recorded cell as its index into {@link #palette}. */
		int[] data;
		final List<BlockState> palette = new ArrayList<>();
		/**
		 * A reverse map that gives each distinct state a single palette slot. It is filled only
		 * during scanning; recover fills palette directly.
		 */
		private final Map<BlockState, Integer> paletteIndex = new HashMap<>();
		/**
		 * Full saved tags, each carrying its own x, y and z, which restore reads back to place it.
		 */
		final List<CompoundTag> blockEntities = new ArrayList<>();
		/** The entities the arena stood over when it was built. */
		final List<Entity> entities = new ArrayList<>();
		/**
		 * Drawn up off-thread from the moment the session exists; build polls it until it is done.
		 */
		final CompletableFuture<WorldBossArenaPlan.Plan> plan;

		/**
		 * Every session starts by loading the ground. afterLoad is SCAN for a new arena and
		 * RESTORE after a release or a recovery.
		 */
		Stage stage = Stage.LOAD;
		Stage afterLoad = Stage.SCAN;
		@Nullable CompletableFuture<?> loading;
		@Nullable CompletableFuture<Void> writing;
		/**
		 * The number of columns scanned so far; scan resumes from here on each tick.
		 */
		int scanned;
		/** The build or restore cursor: a column and a cell in it. */
		int column, cell;
		/**
		 * Blocks actually changed by put during the whole session, build and restore together.
		 */
		long writes;
		/** {@link #writes} when the restore began, so it counts only its own. */
		long restoreFrom;
		long ticks;
		/**
		 * The restore time in LAST is measured from here, so it covers the whole session and not
		 * only the restore.
		 */
		private final long startedAt = System.nanoTime();
		@Nullable IntConsumer surveyed, built;
		@Nullable Consumer<String> refused;
		@Nullable Runnable restored;

		Session(String key, ServerLevel level, int x, int z, int floorY, WorldBossArenaPlan.Side side) {
			this.key = key;
			this.id = key.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
			this.level = level;
			this.x = x;
			this.z = z;
			this.floorY = floorY;
			this.side = side;
			int n = columns.size();
			y0 = new int[n];
			heights = new int[n];
			offsets = new int[n];
			// Columns are laid end to end in data; each runs from FLOOR_LAYERS under the floor to
			// one above the plan's top. Example: heights 5, 7 and 6 give offsets 0, 5 and 12 and a
			// data array of 18 cells.
			int total = 0;
			for (int i = 0; i < n; i++) {
				y0[i] = floorY - WorldBossArenaPlan.FLOOR_LAYERS;
				heights[i] = WorldBossArenaPlan.top(columns.dx()[i], columns.dz()[i]) + WorldBossArenaPlan.FLOOR_LAYERS + 1;
				offsets[i] = total;
				total += heights[i];
			}
			data = new int[total];
			// supplyAsync without an executor runs on the common pool. The future is also kept in
			// PLANS so awaitPlans can wait on it.
			plan = CompletableFuture.supplyAsync(() -> WorldBossArenaPlan.plan(side));
			PLANS.add(plan);
		}

		int index(BlockState state) {
			// A state seen for the first time is appended, so indices follow the order in which
			// states are first seen.
			return paletteIndex.computeIfAbsent(state, s -> {
				palette.add(s);
				return palette.size() - 1;
			});
		}
	}

	// ---- raising and releasing ---------------------------------------------

	/**
	 * Starts raising an arena with its floor at {@code centre}'s height. Null when it begins, else
	 * the refusal; later, {@code surveyed} gets the floor once the ground is recorded, {@code built}
	 * once the arena stands, and {@code refused} a reason if it cannot go on.
	 */
	public static @Nullable String raise(ServerLevel level, BlockPos centre, String key, IntConsumer surveyed,
			IntConsumer built, Consumer<String> refused) {
		// One session per key; a key still ticking, even one being restored, is refused.
		if (SESSIONS.containsKey(key))
			return "An arena is already up under " + key + ".";
		int floorY = centre.getY();
		// The arena must fit FLOOR_LAYERS below and RADIUS above the floor within the level's
		// height.
		if (floorY - WorldBossArenaPlan.FLOOR_LAYERS < level.getMinY()
				|| floorY + WorldBossArenaPlan.RADIUS > level.getMaxY())
			return "The ground here is too close to the edge of the world.";
		for (Session other : SESSIONS.values()) {
			// Longs keep the squares from overflowing, and comparing squared distances avoids a
			// square root. Centres closer than 2 * FOOTPRINT + 1 in the same level are refused.
			long dx = other.x - centre.getX(), dz = other.z - centre.getZ();
			long reach = 2L * WorldBossArenaPlan.FOOTPRINT + 1;
			if (other.level == level && dx * dx + dz * dz < reach * reach)
				return "Another world boss arena stands too close.";
		}
		// Nothing in the world changes yet; the session starts in LOAD, and the next server tick
		// begins loading chunks.
		Session s = new Session(key, level, centre.getX(), centre.getZ(), floorY, gateFor(level, centre));
		s.surveyed = surveyed;
		s.built = built;
		s.refused = refused;
		SESSIONS.put(key, s);
		return null;
	}

	/** The side whose approach lies nearest the floor's height. */
	static WorldBossArenaPlan.Side gateFor(ServerLevel level, BlockPos centre) {
		// Ties go to the side that comes first in Side.values(), since only a strictly smaller gap
		// replaces the best. SOUTH is kept only as the starting value.
		WorldBossArenaPlan.Side best = WorldBossArenaPlan.Side.SOUTH;
		int bestGap = Integer.MAX_VALUE;
		for (WorldBossArenaPlan.Side side : WorldBossArenaPlan.Side.values()) {
			// Samples the surface EXIT_RING blocks out along each side's direction. Example: a
			// floor at 70 with ground at 72 on one side and 69 on another picks the second side
			// (gap 1).
			int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
					centre.getX() + side.x * WorldBossArenaPlan.EXIT_RING, centre.getZ() + side.z * WorldBossArenaPlan.EXIT_RING);
			int gap = Math.abs(ground - centre.getY());
			if (gap < bestGap) {
				best = side;
				bestGap = gap;
			}
		}
		return best;
	}

	/**
	 * Puts the world back under {@code key}; {@code restored} runs once it is. False when nothing is
	 * up under the key. An arena not yet building is simply dropped.
	 */
	public static boolean release(String key, @Nullable Runnable restored) {
		Session s = SESSIONS.get(key);
		if (s == null)
			return false;
		s.restored = restored;
		// Already being taken down, so only the callback is replaced.
		if (s.stage == Stage.RESTORE || (s.stage == Stage.LOAD && s.afterLoad == Stage.RESTORE))
			return true;
		// Once building has begun, the world has changed, so the session loads the ground again
		// and then restores from the first column. restoreFrom marks the writes made so far, so
		// the summary counts only the restore's own writes.
		if (s.stage == Stage.BUILD || s.stage == Stage.BUILT) {
			s.stage = Stage.LOAD;
			s.afterLoad = Stage.RESTORE;
			s.restoreFrom = s.writes;
			s.loading = null;
			s.column = 0;
			s.cell = 0;
			return true;
		}
		// Nothing was built: forget the record once any pending write is done.
		SESSIONS.remove(key);
		// The write may still be running. Deleting only after it completes keeps a late write from
		// leaving a record that the next start would restore.
		CompletableFuture<Void> writing = s.writing;
		if (writing != null)
			writing.whenComplete((done, failure) -> delete(s));
		LAST.put(key, "nothing was built");
		// With nothing to undo, restored runs at once, on the caller's thread.
		if (restored != null)
			restored.run();
		return true;
	}

	public static @Nullable Session session(String key) {
		return SESSIONS.get(key);
	}

	/** Waits for every plan still being drawn up. */
	public static void awaitPlans() {
		// Joins each plan in turn and blocks the caller; the snapshot iterator lets entries be
		// removed inside the loop.
		for (CompletableFuture<?> plan : PLANS) {
			plan.join();
			PLANS.remove(plan);
		}
	}

	// ---- what stands where -------------------------------------------------

	public static List<String> keys() {
		return List.copyOf(SESSIONS.keySet());
	}

	/** Up under the key and not being taken down. */
	public static boolean active(String key) {
		Session s = SESSIONS.get(key);
		// A session in LOAD heading for RESTORE counts as being taken down.
		return s != null && s.stage != Stage.RESTORE && !(s.stage == Stage.LOAD && s.afterLoad == Stage.RESTORE);
	}

	public static boolean built(String key) {
		Session s = SESSIONS.get(key);
		return s != null && s.stage == Stage.BUILT;
	}

	public static @Nullable Vec3 domeCentre(String key) {
		Session s = SESSIONS.get(key);
		return s == null ? null : new Vec3(s.x + 0.5, s.floorY, s.z + 0.5);
	}

	/** The column just inside the gate, on the floor. */
	public static @Nullable Vec3 entrance(String key) {
		Session s = SESSIONS.get(key);
		if (s == null)
			return null;
		int[] at = {s.side.dx(0, WorldBossArenaPlan.ENTRANCE_RING), s.side.dz(0, WorldBossArenaPlan.ENTRANCE_RING)};
		return new Vec3(s.x + at[0] + 0.5, s.floorY, s.z + at[1] + 0.5);
	}

	/** A point on the ground outside, beyond the gate. */
	public static @Nullable Vec3 exit(String key) {
		Session s = SESSIONS.get(key);
		if (s == null)
			return null;
		int ex = s.x + s.side.dx(0, WorldBossArenaPlan.EXIT_RING), ez = s.z + s.side.dz(0, WorldBossArenaPlan.EXIT_RING);
		// The height comes from the current surface at that column, so the point sits on whatever
		// ground is there now.
		return new Vec3(ex + 0.5, s.level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ex, ez), ez + 0.5);
	}

	/** The yaw looking in from the gate. */
	public static @Nullable Float entranceYaw(String key) {
		Session s = SESSIONS.get(key);
		// atan2(x, -z) converted to degrees: a side with x = 1 and z = 0 gives a yaw of 90.
		return s == null ? null : (float) Math.toDegrees(Math.atan2(s.side.x, -s.side.z));
	}

	public static WorldBossArenaPlan.@Nullable Side gateSide(String key) {
		Session s = SESSIONS.get(key);
		return s == null ? null : s.side;
	}

	public static @Nullable String describe(String key) {
		Session s = SESSIONS.get(key);
		if (s == null)
			return null;
		return String.format(Locale.ROOT, "Arena %s in %s at %d %d %d, gate %s: %s, %d cells recorded in %d states, %d block entities, %d written",
				key, s.level.dimension().identifier(), s.x, s.floorY, s.z, s.side, s.stage, s.data.length, s.palette.size(),
				s.blockEntities.size(), s.writes);
	}

	/** How the last restore under the key went, or null. */
	public static @Nullable String lastNumbers(String key) {
		return LAST.get(key);
	}

	// ---- the work ----------------------------------------------------------

	/** Does one tick of the session's work; the nanoseconds it took. */
	public static long tick(Session s) {
		long t0 = System.nanoTime();
		s.ticks++;
		// Each stage does a bounded slice of work and returns; BUILT does nothing until a release
		// changes its stage.
		switch (s.stage) {
			case LOAD -> load(s);
			case SCAN -> scan(s);
			case WRITE -> written(s);
			case BUILD -> build(s);
			case RESTORE -> restore(s);
			case BUILT -> {
			}
		}
		return System.nanoTime() - t0;
	}

	private static void load(Session s) {
		if (s.loading == null) {
			List<CompletableFuture<?>> warm = new ArrayList<>();
			// The chunk radius covers the footprint plus one chunk of margin: a FOOTPRINT of 40
			// gives r = 3, a square of 7 by 7 chunks.
			int r = (WorldBossArenaPlan.FOOTPRINT >> 4) + 1;
			for (int cx = (s.x >> 4) - r; cx <= (s.x >> 4) + r; cx++)
				for (int cz = (s.z >> 4) - r; cz <= (s.z >> 4) + r; cz++)
					warm.add(SitePreload.warmChunk(s.level, cx, cz));
			// The first call only starts the chunk loads; later calls poll until all of them are
			// done.
			s.loading = CompletableFuture.allOf(warm.toArray(CompletableFuture[]::new));
			return;
		}
		if (s.loading.isDone()) {
			s.stage = s.afterLoad;
			// The cursor is reset so that restoring, too, starts at the first column.
			s.column = 0;
			s.cell = 0;
		}
	}

	private static void scan(Session s) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		// At most SCAN_COLUMNS columns per tick; s.scanned carries the position over to the next
		// tick.
		for (int n = 0; n < SCAN_COLUMNS && s.scanned < s.columns.size(); n++, s.scanned++) {
			int i = s.scanned;
			for (int k = 0; k < s.heights[i]; k++) {
				pos.set(s.x + s.columns.dx()[i], s.y0[i] + k, s.z + s.columns.dz()[i]);
				// A palette index is stored instead of the state, so a repeated block costs one
				// int per cell.
				s.data[s.offsets[i] + k] = s.index(s.level.getBlockState(pos));
				BlockEntity be = s.level.getBlockEntity(pos);
				// The tag is taken now, before building overwrites the block.
				if (be != null)
					s.blockEntities.add(be.saveWithFullMetadata(s.level.registryAccess()));
			}
		}
		if (s.scanned < s.columns.size())
			return;
		// The tag is built on the server thread before the async step, so the worker only writes
		// it to disk.
		CompoundTag tag = record(s);
		Path path = path(s);
		s.writing = CompletableFuture.runAsync(() -> {
			try {
				Files.createDirectories(path.getParent());
				NbtIo.writeCompressed(tag, path);
			} catch (IOException failure) {
				// Wrapping the IOException makes the future finish exceptionally, which written()
				// turns into a refusal.
				throw new IllegalStateException(failure);
			}
		});
		s.stage = Stage.WRITE;
	}

	private static void written(Session s) {
		CompletableFuture<Void> writing = s.writing;
		if (writing == null || !writing.isDone())
			return;
		// A failed write drops the session before any block is touched, so there is nothing to
		// restore; refused carries the reason.
		if (writing.isCompletedExceptionally()) {
			SESSIONS.remove(s.key);
			String reason = "The ground could not be saved, so nothing was built.";
			BleachcraftMod.LOGGER.warn("World boss arena {}: {}", s.key, reason);
			if (s.refused != null)
				s.refused.accept(reason);
			return;
		}
		// surveyed fires only once the record is on disk.
		s.stage = Stage.BUILD;
		if (s.surveyed != null)
			s.surveyed.accept(s.floorY);
	}

	private static void build(Session s) {
		// Waits for the off-thread plan without blocking the tick; join after isDone returns at
		// once.
		if (!s.plan.isDone())
			return;
		WorldBossArenaPlan.Plan plan = s.plan.join();
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		int budget = CELLS;
		while (budget > 0 && s.column < s.columns.size()) {
			int i = s.column;
			int dx = s.columns.dx()[i], dz = s.columns.dz()[i];
			for (; s.cell < s.heights[i] && budget > 0; s.cell++, budget--) {
				// dy is relative to the floor, from -FLOOR_LAYERS upward; these are the
				// coordinates the plan is indexed by.
				int dy = s.y0[i] + s.cell - s.floorY;
				int want = plan.want(dx, dy, dz);
				// KEEP leaves the recorded ground as it is, but the cell still uses up budget.
				if (want == WorldBossArenaPlan.KEEP)
					continue;
				put(s, pos.set(s.x + dx, s.floorY + dy, s.z + dz), state(want));
			}
			// A finished column moves the cursor on; a column cut off by the budget resumes at the
			// same cell on the next tick.
			if (s.cell >= s.heights[i]) {
				s.column++;
				s.cell = 0;
			}
		}
		if (s.column < s.columns.size())
			return;
		s.stage = Stage.BUILT;
		// The plan is no longer pending, so awaitPlans need not wait on it.
		PLANS.remove(s.plan);
		// Entities are settled before built fires, so listeners see them already on the floor.
		settle(s);
		if (s.built != null)
			s.built.accept(s.floorY);
	}

	/** The entities inside the dome stand on its floor, not in the ground below it. */
	private static void settle(Session s) {
		double r = WorldBossArenaPlan.RADIUS;
		// The box runs from one below the recorded depth up to the dome's top, and the distance
		// check below trims it to a circle.
		AABB box = new AABB(s.x - r, s.floorY - WorldBossArenaPlan.FLOOR_LAYERS - 1, s.z - r, s.x + r + 1, s.floorY + r, s.z + r + 1);
		// Players are left out, so they are neither recorded nor moved here.
		for (Entity entity : s.level.getEntities((Entity) null, box, e -> !(e instanceof Player))) {
			double dx = entity.getX() - (s.x + 0.5), dz = entity.getZ() - (s.z + 0.5);
			if (dx * dx + dz * dz > r * r)
				continue;
			s.entities.add(entity);
			// Entities are only raised, never lowered; those above the floor keep their height.
			if (entity.getY() < s.floorY)
				entity.teleportTo(entity.getX(), s.floorY, entity.getZ());
		}
	}

	private static void restore(Session s) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		int budget = CELLS;
		while (budget > 0 && s.column < s.columns.size()) {
			int i = s.column;
			for (; s.cell < s.heights[i] && budget > 0; s.cell++, budget--) {
				pos.set(s.x + s.columns.dx()[i], s.y0[i] + s.cell, s.z + s.columns.dz()[i]);
				// Every recorded cell is written, not only those the build changed; put skips
				// cells that already match.
				put(s, pos, s.palette.get(s.data[s.offsets[i] + s.cell]));
			}
			if (s.cell >= s.heights[i]) {
				s.column++;
				s.cell = 0;
			}
		}
		if (s.column < s.columns.size())
			return;
		int entities = 0;
		// Block entities go in after every block, so loadStatic sees the restored state at each
		// position. A null result is skipped and not counted.
		for (CompoundTag tag : s.blockEntities) {
			BlockPos at = new BlockPos(tag.getIntOr("x", 0), tag.getIntOr("y", 0), tag.getIntOr("z", 0));
			BlockEntity be = BlockEntity.loadStatic(at, s.level.getBlockState(at), tag, s.level.registryAccess());
			if (be != null) {
				s.level.setBlockEntity(be);
				entities++;
			}
		}
		// The record is deleted only here, once the world is whole, so a stop during the restore
		// leaves it for the next start.
		delete(s);
		SESSIONS.remove(s.key);
		// Example: 1200 writes when the restore began and 4800 now gives "3600 blocks put back".
		LAST.put(s.key, String.format(Locale.ROOT, "%d blocks put back, %d block entities, in %.1f s", s.writes - s.restoreFrom, entities,
				(System.nanoTime() - s.startedAt) / 1e9));
		if (s.restored != null)
			s.restored.run();
	}

	private static void put(Session s, BlockPos pos, BlockState state) {
		// An identity comparison suffices because block states are shared instances. An unchanged
		// cell costs nothing and is not counted.
		if (s.level.getBlockState(pos) == state)
			return;
		// Restore loads the recorded block entities from their tags afterwards, not through
		// setBlock.
		if (s.level.getBlockEntity(pos) != null)
			s.level.removeBlockEntity(pos);
		s.level.setBlock(pos, state, FLAGS);
		s.writes++;
	}

	/** The block a planned cell is built of. */
	static BlockState state(int cell) {
		int variant = WorldBossArenaPlan.variant(cell);
		return switch (WorldBossArenaPlan.piece(cell)) {
			case AIR -> Blocks.AIR.defaultBlockState();
			// The level is clamped to 0 through 15, the property's range; a variant of 20 gives
			// 15.
			case LIGHT -> Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, Math.max(0, Math.min(15, variant)));
			case PETALS -> Blocks.PINK_TULIP.defaultBlockState();
			case CALCITE -> Blocks.CALCITE.defaultBlockState();
			case DIORITE -> Blocks.POLISHED_DIORITE.defaultBlockState();
			case QUARTZ, EDGE -> Blocks.SMOOTH_QUARTZ.defaultBlockState();
			case GROUT, INLAY_EDGE, APRON -> Blocks.POLISHED_ANDESITE.defaultBlockState();
			case INLAY -> Blocks.QUARTZ_BLOCK.defaultBlockState();
			case WALK -> Blocks.SMOOTH_STONE.defaultBlockState();
			case WALK_EDGE, FACE, LANTERN_BASE, GATE_FOOT -> Blocks.STONE_BRICKS.defaultBlockState();
			case SUPPORT -> Blocks.STONE.defaultBlockState();
			case LOG, WOOD, GRIP -> Blocks.DARK_OAK_LOG.defaultBlockState();
			// PERSISTENT leaves do not decay.
			case LEAVES -> Blocks.SPRUCE_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
			case LANTERN_POST -> Blocks.STONE_BRICK_WALL.defaultBlockState();
			case LANTERN -> Blocks.LANTERN.defaultBlockState();
			case LANTERN_CAP -> Blocks.STONE_BRICK_SLAB.defaultBlockState();
			case BLADE -> Blocks.IRON_BLOCK.defaultBlockState();
			case GUARD, POMMEL, GATE_ROOF, GATE_TIP -> Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
			case GATE_PILLAR, GATE_BEAM -> Blocks.TERRACOTTA.defaultBlockState();
			case GATE_PLAQUE -> Blocks.SPRUCE_PLANKS.defaultBlockState();
		};
	}

	// ---- the record on disk ------------------------------------------------

	private static Path folder(MinecraftServer server) {
		return server.getWorldPath(LevelResource.ROOT).resolve("data").resolve(FOLDER);
	}

	private static Path path(Session s) {
		return folder(s.level.getServer()).resolve(s.id + ".dat");
	}

	private static CompoundTag record(Session s) {
		CompoundTag tag = new CompoundTag();
		tag.putString("key", s.key);
		tag.putString("dimension", s.level.dimension().identifier().toString());
		tag.putInt("x", s.x);
		tag.putInt("z", s.z);
		tag.putInt("floor", s.floorY);
		tag.putString("side", s.side.name());
		// data is packed here and unpacked in recover to the session's own length. y0 is saved,
		// but recover rebuilds it from the floor.
		tag.putIntArray("data", WorldBossArenaRuns.pack(s.data));
		tag.putIntArray("y0", s.y0);
		ListTag palette = new ListTag();
		for (BlockState state : s.palette)
			palette.add(NbtUtils.writeBlockState(state));
		tag.put("palette", palette);
		ListTag blockEntities = new ListTag();
		blockEntities.addAll(s.blockEntities);
		tag.put("block_entities", blockEntities);
		return tag;
	}

	private static void delete(Session s) {
		try {
			Files.deleteIfExists(path(s));
		} catch (IOException failure) {
			BleachcraftMod.LOGGER.warn("World boss arena {}: record not deleted: {}", s.key, failure.toString());
		}
	}

	/** A record a stopped server left behind: the arena stands, so it is taken down again. */
	private static @Nullable Session recover(MinecraftServer server, CompoundTag tag) {
		// An unknown or unloaded dimension gives null: the record is skipped and its file left in
		// place.
		Identifier dimension = Identifier.tryParse(tag.getStringOr("dimension", ""));
		ServerLevel level = dimension == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
		if (level == null)
			return null;
		// An unknown side name throws, which onServerStarted catches and logs.
		WorldBossArenaPlan.Side side = WorldBossArenaPlan.Side.valueOf(tag.getStringOr("side", "SOUTH"));
		// Rebuilt from key, place and side, so columns, heights and offsets come out as they were
		// when the record was written.
		Session s = new Session(tag.getStringOr("key", "recovered"), level, tag.getIntOr("x", 0), tag.getIntOr("z", 0),
				tag.getIntOr("floor", 0), side);
		s.data = WorldBossArenaRuns.unpack(tag.getIntArray("data").orElse(new int[0]), s.data.length);
		for (Tag state : tag.getListOrEmpty("palette"))
			s.palette.add(NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK), (CompoundTag) state));
		for (Tag be : tag.getListOrEmpty("block_entities"))
			s.blockEntities.add((CompoundTag) be);
		// Starts in LOAD bound for RESTORE, so it never scans or builds.
		s.afterLoad = Stage.RESTORE;
		return s;
	}

	// ---- the server's rhythm -----------------------------------------------

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		// Iterates a copy because a tick can remove its own session from the map.
		for (Session s : List.copyOf(SESSIONS.values()))
			tick(s);
	}

	@SubscribeEvent
	public static void onServerStarted(ServerStartedEvent event) {
		// Sessions left from an earlier server in the same process are dropped before recovery.
		SESSIONS.clear();
		Path folder = folder(event.getServer());
		if (!Files.isDirectory(folder))
			return;
		try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.dat")) {
			for (Path file : files) {
				try {
					Session s = recover(event.getServer(), NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()));
					// A second file whose key was already recovered is ignored.
					if (s != null && !SESSIONS.containsKey(s.key)) {
						SESSIONS.put(s.key, s);
						BleachcraftMod.LOGGER.info("World boss arena {} was left standing; putting the world back", s.key);
					}
				} catch (IOException | RuntimeException failure) {
					BleachcraftMod.LOGGER.warn("World boss arena record {} unreadable: {}", file.getFileName(), failure.toString());
				}
			}
		} catch (IOException failure) {
			BleachcraftMod.LOGGER.warn("World boss arena records unreadable: {}", failure.toString());
		}
	}

	/** Arenas still up stay on disk and are put back at the next start. */
	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		SESSIONS.clear();
		// Pending plans are dropped without waiting for them.
		PLANS.clear();
	}
}
