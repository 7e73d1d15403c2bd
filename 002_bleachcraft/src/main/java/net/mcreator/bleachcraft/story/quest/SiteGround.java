package net.mcreator.bleachcraft.story.quest;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.story.academy.AcademyWorld;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Whether the ground around a spot is somewhere to stand, read from the loaded chunks where
 * there are any and from the generator where there are none.
 */
public final class SiteGround {
	private SiteGround() {
	}

	/** How far out a site's footprint reaches, in blocks. */
	public static final int RING = 8;

	/** The tallest relief the footprint may show without costing fault points. */
	public static final int MAX_RELIEF = 10;

	/** How far the dry ground may sit above the sea in the overworld. */
	public static final int MAX_ABOVE_SEA = 56;

	/** How many fault points are allowed before the ground is declined. */
	public static final int OK_FAULTS = 10;

	/** The points a wet centre costs on its own — over {@link #OK_FAULTS}, so it is declined. */
	static final int WET_CENTRE = 100;

	/** The points each wet ring sample costs. */
	static final int WET_RING = 10;

	/** The points each block of relief over {@link #MAX_RELIEF} costs, and each block above the cap. */
	static final int STEEP = 3;

	/**
	 * The eight compass directions. Scaled by RING, they put samples 8 blocks out straight and at
	 * (8, 8) on the diagonals.
	 */
	private static final int[][] RING_OFFSETS = {
			{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
	};
	public static final int STAND_REACH = 16;

	static final int STAND_CLIMB = 8;

	/** The step between samples when looking for open flat ground. */
	static final int FLAT_STEP = 2;

	/**
	 * overRoom probes ROOM_DEPTH - 1 to ROOM_DEPTH + 1 blocks below the standing height, that is 2
	 * to 4. offCityFloor allows this much above the floor.
	 */
	static final int ROOM_DEPTH = 3;

	/** The largest step in height that still counts as flat. */
	static final int FLAT_RELIEF = 1;

	static final int OPEN_STEP = 2;

	/**
	 * One column of a footprint: the height of its ground, and whether fluid lies over it.
	 * {@code null} means nothing is known, and nothing is not a reason to decline.
	 */
	record Column(int y, boolean wet) {
	}

	/**
	 * The fault points of a footprint. Zero is safe ground.
	 *
	 * Each wet ring sample costs a fixed {@link #WET_RING}, whatever its depth; relief over
	 * {@link #MAX_RELIEF} across centre and ring, and height of the centre over the cap, cost
	 * {@link #STEEP} a block.
	 */
	static int faults(@Nullable Column centre, @Nullable Column[] ring, int cap) {
		// Example: centre 70, ring heights 62 to 78, one wet sample gives 10 + (16 - 10) * 3 = 28,
		// which is declined.
		if (centre == null)
			return 0;
		if (centre.wet())
			return WET_CENTRE;
		int lowest = centre.y();
		int highest = centre.y();
		int faults = 0;
		// An unknown ring sample neither costs points nor widens the relief. A wet one still
		// counts its height.
		for (Column column : ring) {
			if (column == null)
				continue;
			if (column.wet())
				faults += WET_RING;
			lowest = Math.min(lowest, column.y());
			highest = Math.max(highest, column.y());
		}
		return faults
				+ Math.max(0, (highest - lowest) - MAX_RELIEF) * STEEP
				+ Math.max(0, centre.y() - cap) * STEEP;
	}

	/** The height above which a site costs faults: {@link #MAX_ABOVE_SEA} over the sea in the overworld, no cap elsewhere. */
	static int highest(ServerLevel level) {
		return level.dimension() == Level.OVERWORLD ? level.getSeaLevel() + MAX_ABOVE_SEA : Integer.MAX_VALUE;
	}

	/** Whether the footprint around a mark can be stood in. */
	public static boolean good(ServerLevel level, int x, int z) {
		// One wet ring sample (10 points) still passes. Two (20) do not.
		return faults(level, x, z) <= OK_FAULTS;
	}

	/** The fault points of the footprint around a spot. */
	public static int faults(ServerLevel level, int x, int z) {
		return faults(level, x, z, new Long2ObjectOpenHashMap<>());
	}

	/** A wet centre costs {@link #WET_CENTRE} before the ring is read. */
	private static int faults(ServerLevel level, int x, int z, Long2ObjectOpenHashMap<Column> read) {
		// A wet centre is declined without reading the eight ring columns.
		Column centre = column(level, x, z, read);
		if (centre != null && centre.wet())
			return WET_CENTRE;
		Column[] ring = new Column[RING_OFFSETS.length];
		for (int i = 0; i < ring.length; i++) {
			ring[i] = column(level, x + RING_OFFSETS[i][0] * RING, z + RING_OFFSETS[i][1] * RING, read);
		}
		return faults(centre, ring, highest(level));
	}

	/**
	 * Move x,z ring by ring, in steps of {@link #RING}, to the nearest spot whose footprint is
	 * good; failing that within reach, to the least faulty spot seen.
	 */
	public static int[] nudge(ServerLevel level, int x, int z, int reach) {
		// One map serves every candidate. A spot one ring away has this spot's centre among its
		// ring samples, so shared columns are read once.
		Long2ObjectOpenHashMap<Column> read = new Long2ObjectOpenHashMap<>();
		int best = faults(level, x, z, read);
		if (best <= OK_FAULTS)
			return new int[]{x, z};
		int[] bestAt = {x, z};
		// Even a reach below RING searches one ring. A reach of 40 gives five rings, with 8 * d
		// candidates on ring d.
		int rings = Math.max(1, reach / RING);
		for (int d = 1; d <= rings; d++) {
			int[] ringBest = null;
			double ringD = Double.MAX_VALUE;
			for (int dx = -d; dx <= d; dx++) {
				for (int dz = -d; dz <= d; dz++) {
					// Only the square's edge at distance d is checked here; the inner squares were
					// searched on earlier rings.
					if (Math.max(Math.abs(dx), Math.abs(dz)) != d)
						continue;
					int px = x + dx * RING;
					int pz = z + dz * RING;
					int f = faults(level, px, pz, read);
					double dist = Math.hypot(dx, dz);
					if (f <= OK_FAULTS) {
						// Only a strictly closer spot replaces the best, so ties keep the first in
						// scan order.
						if (dist < ringD) {
							ringBest = new int[]{px, pz};
							ringD = dist;
						}
					} else if (f < best) {
						best = f;
						bestAt = new int[]{px, pz};
					}
				}
			}
			if (ringBest != null)
				return ringBest;
		}
		return bestAt;
	}

	/**
	 * Step a position off water to the nearest dry floor within reach, at most eight blocks
	 * up or down. Failing that it gives the position back.
	 */
	public static Vec3 offWater(ServerLevel level, Vec3 at, int reach) {
		if (level == null || at == null)
			return at;
		if (!wet(level, at))
			return at;
		int baseX = Mth.floor(at.x);
		int baseZ = Mth.floor(at.z);
		for (int d = 1; d <= reach; d++) {
			Vec3 best = null;
			double bestD2 = Double.MAX_VALUE;
			for (int dx = -d; dx <= d; dx++) {
				for (int dz = -d; dz <= d; dz++) {
					if (Math.max(Math.abs(dx), Math.abs(dz)) != d)
						continue;
					double d2 = dx * dx + dz * dz;
					// Candidates no closer than the best so far are skipped before any block is
					// read.
					if (d2 >= bestD2)
						continue;
					int x = baseX + dx;
					int z = baseZ + dz;
					// Unloaded chunks are passed over. This method never loads or generates
					// ground.
					if (!level.hasChunk(x >> 4, z >> 4))
						continue;
					int y = top(level, x, z);
					if (Math.abs(y - at.y) > 8)
						continue;
					// The floor is the block under the surface reading, and y itself must hold no
					// fluid.
					if (!dryFloor(level, new BlockPos(x, y - 1, z)))
						continue;
					best = new Vec3(x + 0.5, y, z + 0.5);
					bestD2 = d2;
				}
			}
			if (best != null)
				return best;
		}
		return at;
	}

	/** Whether there is open, dry space two to four blocks under y — a floor over a room rather than ground. */
	public static boolean overRoom(ServerLevel level, int x, int y, int z) {
		BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
		// The first open, dry probe wins. Running below the world's bottom reads as solid ground.
		for (int d = ROOM_DEPTH - 1; d <= ROOM_DEPTH + 1; d++) {
			int above = y - d;
			if (above < level.getMinY())
				return false;
			at.set(x, above, z);
			if (level.getBlockState(at).getCollisionShape(level, at).isEmpty()
					&& level.getFluidState(at).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/** Whether y stands more than {@link #ROOM_DEPTH} above the city floor {@link AcademyWorld} reports here. */
	public static boolean offCityFloor(ServerLevel level, int x, int y, int z) {
		int top = AcademyWorld.cityFloorTop(level, x, z);
		// A negative reading counts as no city floor. With a floor top of 40, y up to 43 passes
		// and 44 does not.
		return top >= 0 && y > top + ROOM_DEPTH;
	}

	/**
	 * The nearest open flat spot around x,z, searched in steps of {@link #FLAT_STEP}, or null
	 * if x,z is open already or nothing is found within reach.
	 */
	public static int @Nullable [] openSite(ServerLevel level, int x, int z, int reach) {
		if (openFlat(level, x, z))
			return null;
		for (int d = 1; d <= reach / FLAT_STEP; d++) {
			int[] best = null;
			int bestD2 = Integer.MAX_VALUE;
			for (int dx = -d; dx <= d; dx++) {
				for (int dz = -d; dz <= d; dz++) {
					if (Math.max(Math.abs(dx), Math.abs(dz)) != d)
						continue;
					int d2 = dx * dx + dz * dz;
					if (d2 >= bestD2)
						continue;
					if (!openFlat(level, x + dx * FLAT_STEP, z + dz * FLAT_STEP))
						continue;
					best = new int[]{x + dx * FLAT_STEP, z + dz * FLAT_STEP};
					bestD2 = d2;
				}
			}
			if (best != null)
				return best;
		}
		return null;
	}

	/** Whether a loaded spot is dry, solid, open overhead and level with its neighbours. */
	public static boolean openFlat(ServerLevel level, int x, int z) {
		// An unloaded spot reads as not open. This method never consults the generator.
		if (!level.hasChunk(x >> 4, z >> 4))
			return false;
		int y = top(level, x, z);
		BlockState ground = level.getBlockState(new BlockPos(x, y - 1, z));
		if (!ground.getFluidState().isEmpty() || !ground.blocksMotion()
				|| ground.is(BlockTags.LEAVES) || ground.is(BlockTags.LOGS)) {
			return false;
		}
		// No fluid where the feet go.
		if (!level.getFluidState(new BlockPos(x, y, z)).isEmpty())
			return false;
		// Under an open sky, nothing may stand over the spot.
		if (!level.dimensionType().hasCeiling()
				&& level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) > y + 1) {
			return false;
		}
		if (overRoom(level, x, y, z) || offCityFloor(level, x, y, z))
			return false;
		// The loaded ground two blocks out each way must be within FLAT_RELIEF of the spot.
		int[][] ring = {{FLAT_STEP, 0}, {-FLAT_STEP, 0}, {0, FLAT_STEP}, {0, -FLAT_STEP}};
		for (int[] off : ring) {
			int rx = x + off[0];
			int rz = z + off[1];
			// An unloaded neighbour is skipped rather than refused, so spots at the edge of loaded
			// ground get fewer checks.
			if (!level.hasChunk(rx >> 4, rz >> 4))
				continue;
			// Spot at 70, neighbour at 72: a step of 2 exceeds FLAT_RELIEF and refuses the spot.
			if (Math.abs(top(level, rx, rz) - y) > FLAT_RELIEF)
				return false;
		}
		return true;
	}

	/**
	 * Move a spot to open flat ground: the nearest within {@code reach}, at most eight blocks
	 * up or down. No open flat ground in reach gives the position back.
	 */
	public static Vec3 nearestOpenFlat(ServerLevel level, Vec3 at, int reach) {
		int baseX = Mth.floor(at.x);
		int baseZ = Mth.floor(at.z);
		// An open start is returned untouched, with no height check. The search below steps one
		// block at a time, unlike openSite.
		if (openFlat(level, baseX, baseZ))
			return at;
		for (int d = 1; d <= reach; d++) {
			Vec3 best = null;
			double bestD2 = Double.MAX_VALUE;
			for (int dx = -d; dx <= d; dx++) {
				for (int dz = -d; dz <= d; dz++) {
					if (Math.max(Math.abs(dx), Math.abs(dz)) != d)
						continue;
					double d2 = dx * dx + dz * dz;
					if (d2 >= bestD2)
						continue;
					if (!openFlat(level, baseX + dx, baseZ + dz))
						continue;
					int y = top(level, baseX + dx, baseZ + dz);
					if (Math.abs(y - at.y) > 8)
						continue;
					best = new Vec3(baseX + dx + 0.5, y, baseZ + dz + 0.5);
					bestD2 = d2;
				}
			}
			if (best != null)
				return best;
		}
		return at;
	}

	/**
	 * Whether a position is in water: fluid at the feet or the block above them, or under the
	 * ground the position stands on.
	 */
	public static boolean wet(ServerLevel level, Vec3 at) {
		BlockPos feet = BlockPos.containing(at);
		// An unloaded position reads as dry, so offWater leaves it where it is.
		if (!level.hasChunkAt(feet))
			return false;
		if (!level.getFluidState(feet).isEmpty() || !level.getFluidState(feet.above()).isEmpty())
			return true;
		// At or above the surface, look at the surface block; below it, the block under the feet.
		int y = top(level, feet.getX(), feet.getZ());
		// With the surface block at 63 (top 64), y 63.5 checks block 63 and y 50 checks block 49.
		BlockPos under = at.y >= y - 1 ? new BlockPos(feet.getX(), y - 1, feet.getZ()) : feet.below();
		return !level.getFluidState(under).isEmpty();
	}

	/** Standable ground: dry, no leaves in it, and not itself under water. */
	private static boolean dryFloor(ServerLevel level, BlockPos at) {
		BlockState ground = level.getBlockState(at);
		// Unlike openFlat, logs count as floor here.
		return ground.getFluidState().isEmpty() && ground.blocksMotion()
				&& !ground.is(BlockTags.LEAVES) && level.getFluidState(at.above()).isEmpty();
	}

	/**
	 * One column of the footprint, read from the loaded chunk where there is one and from the
	 * generator otherwise, and kept in {@code read} for the rest of the call.
	 */
	private static @Nullable Column column(ServerLevel level, int x, int z, Long2ObjectOpenHashMap<Column> read) {
		// Packs block x and z, not chunk coordinates, into one key.
		long key = ChunkPos.pack(x, z);
		if (read.containsKey(key))
			return read.get(key);
		// A null from the generator is stored too, so a failing column is asked only once per
		// call.
		Column column = level.hasChunk(x >> 4, z >> 4) ? loaded(level, x, z) : generated(level, x, z);
		read.put(key, column);
		return column;
	}

	/** Walks down from the top to the first solid block that is not log, leaves or ice, noting fluid on the way. */
	private static Column loaded(ServerLevel level, int x, int z) {
		// The y found is the ground block itself, as in noiseColumn; top gives the space above it.
		// Fluid, logs, leaves, ice and anything not blocking motion are passed through. A column
		// with nothing solid reports the world's bottom.
		BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(x, top(level, x, z) - 1, z);
		int floor = level.getMinY();
		boolean wet = false;
		while (at.getY() > floor) {
			BlockState state = level.getBlockState(at);
			if (!state.getFluidState().isEmpty()) {
				wet = true;
			} else if (state.blocksMotion() && !state.is(BlockTags.LOGS) && !state.is(BlockTags.LEAVES) && !state.is(BlockTags.ICE)) {
				break;
			}
			at.move(0, -1, 0);
		}
		return new Column(at.getY(), wet);
	}

	/**
	 * The y just above the ground in the world as loaded: the surface reading under an open
	 * sky, the first solid block under the roof in a roofed world.
	 */
	public static int top(ServerLevel level, int x, int z) {
		if (!level.dimensionType().hasCeiling())
			return (int) AcademyWorld.surface(level, x, z);
		// Skip the roof, then the air under it.
		BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(x, Math.min(level.getMaxY(), level.getMinY() + level.dimensionType().logicalHeight() - 1), z);
		int floor = level.getMinY();
		while (at.getY() > floor && !level.getBlockState(at).isAir())
			at.move(0, -1, 0);
		while (at.getY() > floor && level.getBlockState(at).isAir())
			at.move(0, -1, 0);
		return at.getY() + 1;
	}

	/**
	 * Generator readings of unloaded columns, per level, least recently used dropped once
	 * there are more than {@link #NOISE_CACHE_SIZE}.
	 */
	private static final Map<ServerLevel, Long2ObjectLinkedOpenHashMap<Column>> NOISE_CACHE = new WeakHashMap<>();

	static final int NOISE_CACHE_SIZE = 16384;

	private static @Nullable Column generated(ServerLevel level, int x, int z) {
		long key = ChunkPos.pack(x, z);
		// Every access holds this lock, since neither the WeakHashMap nor the linked maps are
		// synchronised.
		synchronized (NOISE_CACHE) {
			Long2ObjectLinkedOpenHashMap<Column> known = NOISE_CACHE.get(level);
			// A hit moves to the back, so removeFirst drops the least recently used entry.
			Column hit = known == null ? null : known.getAndMoveToLast(key);
			if (hit != null)
				return hit;
		}
		// Outside the lock: the read touches no shared state, and doing it twice is harmless.
		Column column = noiseColumn(level, x, z);
		// Failures are not cached, so a column the generator cannot answer is retried on later
		// calls.
		if (column != null) {
			synchronized (NOISE_CACHE) {
				Long2ObjectLinkedOpenHashMap<Column> known = NOISE_CACHE.computeIfAbsent(level,
						l -> new Long2ObjectLinkedOpenHashMap<>());
				known.putAndMoveToLast(key, column);
				if (known.size() > NOISE_CACHE_SIZE)
					known.removeFirst();
			}
		}
		return column;
	}

	/** The generator's reading of one column, or null if the generator cannot answer. */
	private static @Nullable Column noiseColumn(ServerLevel level, int x, int z) {
		try {
			ServerChunkCache source = level.getChunkSource();
			NoiseColumn column = source.getGenerator().getBaseColumn(x, z, level, source.randomState());
			int bottom = level.getMinY();
			int y = level.getMaxY();
			// A roofed world starts under its logical height and skips the roof first.
			if (level.dimensionType().hasCeiling())
				for (y = Math.min(y, bottom + level.dimensionType().logicalHeight() - 1); y > bottom && !column.getBlock(y).isAir(); y--) {
				}
			for (; y > bottom && column.getBlock(y).isAir(); y--) {
			}
			// Fluid over the ground marks the column wet.
			boolean wet = false;
			// The height returned is the first block under any fluid, the same ground block that
			// loaded reports.
			for (; y > bottom && !column.getBlock(y).getFluidState().isEmpty(); y--)
				wet = true;
			return new Column(y, wet);
		} catch (RuntimeException unavailable) {
			return null;
		}
	}

	/** What one column reads as, for debugging. */
	static String explain(ServerLevel level, int x, int z) {
		int top = top(level, x, z);
		BlockState surface = level.getBlockState(new BlockPos(x, top - 1, z));
		// An unloaded column shows a null loaded reading. The generator is always asked here and
		// may fill its cache.
		Column real = level.hasChunk(x >> 4, z >> 4) ? loaded(level, x, z) : null;
		Column noise = generated(level, x, z);
		return x + " " + z + ": top " + BuiltInRegistries.BLOCK.getKey(surface.getBlock())
				+ " at " + (top - 1) + ", loaded " + real + ", noise " + noise
				+ ", biome " + OrderService.biomeAt(level, x, z);
	}
}
