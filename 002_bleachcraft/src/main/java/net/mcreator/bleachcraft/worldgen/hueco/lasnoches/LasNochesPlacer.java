package net.mcreator.bleachcraft.worldgen.hueco.lasnoches;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.world.HuecoMundoArrivalData;
import net.mcreator.bleachcraft.worldgen.city.OriginCity;
import net.mcreator.bleachcraft.worldgen.city.OriginCityPiece;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Places Las Noches into a level over several ticks, one chunk at a time:
 * natural blocks above the city floor are cleared where the city is not past
 * its line, then the city's cells reaching the chunk are written. When every
 * chunk is done, the level's arrival data is marked as placed.
 */
public final class LasNochesPlacer {
	/** Time budget per level tick. */
	private static final long TICK_NANOS = 25_000_000L;
	/** Highest Y the clearing pass reaches. */
	private static final int OLD_TOP_Y = 319;
	/** Send to clients without neighbour shape updates. */
	private static final int FLAGS = 18;

	/**
	 * One placement run. Its chunks are queued x outer, z inner, and each is polled once.
	 */
	private static final class Job {
		final ServerLevel level;
		final Consumer<String> report;
		final Deque<ChunkPos> chunks = new ArrayDeque<>();
		/** Chunks in the whole job. */
		final int total;
		int done;
		long cleared;
		long written;

		Job(ServerLevel level, Consumer<String> report) {
			this.level = level;
			this.report = report;
			OriginCity city = LasNochesCityLayout.CITY;
			// Every chunk the city grid covers.
			int minX = city.gridOriginX();
			int minZ = city.gridOriginZ();
			// City cells are 48 blocks wide and maxX is exclusive, so (maxX - 1) >> 4 is the last
			// chunk. For example, origin 0 and gridX 2 give chunks 0 to 5.
			int maxX = minX + city.gridX() * 48;
			int maxZ = minZ + city.gridZ() * 48;
			// >> 4 floors for negative block coordinates: -1 >> 4 is -1.
			for (int cx = minX >> 4; cx <= (maxX - 1) >> 4; cx++)
				for (int cz = minZ >> 4; cz <= (maxZ - 1) >> 4; cz++)
					chunks.add(new ChunkPos(cx, cz));
			total = chunks.size();
		}
	}

	/**
	 * There is at most one job. A second start replaces it, and the chunks left in the old job are
	 * not placed.
	 */
	private static Job job;
	private static boolean listening;

	private LasNochesPlacer() {}

	public static int start(ServerLevel level, Consumer<String> report) {
		// The tick listener is added only once and serves every later job.
		if (!listening) {
			NeoForge.EVENT_BUS.addListener(LasNochesPlacer::onLevelTick);
			listening = true;
		}
		job = new Job(level, report);
		BleachcraftMod.LOGGER.info("Las Noches: placing into {} ({} chunks)",
			level.dimension().identifier(), job.total);
		return job.total;
	}

	public static boolean busy() {
		return job != null;
	}

	public static String progress() {
		Job j = job;
		return j == null ? "idle" : j.done + " / " + j.total + " chunks";
	}

	private static void onLevelTick(LevelTickEvent.Post event) {
		Job j = job;
		// Ticks of other levels do nothing, so the job only runs while its own level ticks.
		if (j == null || event.getLevel() != j.level)
			return;
		// The deadline is checked before each chunk, so a tick can overrun by the cost of one
		// chunk.
		long deadline = System.nanoTime() + TICK_NANOS;
		while (!j.chunks.isEmpty() && System.nanoTime() < deadline) {
			place(j, j.chunks.poll());
			j.done++;
			if (j.done % 256 == 0)
				j.report.accept("Las Noches: " + j.done + " / " + j.total + " chunks");
		}
		if (!j.chunks.isEmpty())
			return;
		// The job is cleared before the arrival data is marked, so busy() is already false when
		// the final report is sent.
		job = null;
		HuecoMundoArrivalData.get(j.level).markLasNochesPlaced();
		j.report.accept("Las Noches: placed (" + j.written + " blocks written, "
			+ j.cleared + " natural blocks cleared). Arrivals now search from the north forecourt.");
		BleachcraftMod.LOGGER.info("Las Noches: placed in {} ({} blocks written, {} cleared)",
			j.level.dimension().identifier(), j.written, j.cleared);
	}

	private static void place(Job sweep, ChunkPos at) {
		ServerLevel level = sweep.level;
		OriginCity city = LasNochesCityLayout.CITY;
		LevelChunk chunk = level.getChunk(at.x(), at.z());
		int x0 = at.getMinBlockX();
		int z0 = at.getMinBlockZ();

		// 1. Clear natural blocks above the city floor, up to the surface or
		// the old top, in every column the city is not past its line.
		BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
		for (int dx = 0; dx < 16; dx++) {
			for (int dz = 0; dz < 16; dz++) {
				int x = x0 + dx;
				int z = z0 + dz;
				if (city.past(x, z) >= 0) continue;
				// The WORLD_SURFACE height is one above the top block. The cap keeps the sweep at
				// or below OLD_TOP_Y.
				int top = Math.min(chunk.getHeight(Heightmap.Types.WORLD_SURFACE, dx, dz), OLD_TOP_Y);
				for (int y = city.floorTopY() + 1; y <= top; y++) {
					BlockState s = chunk.getBlockState(mp.set(x, y, z));
					// Only blocks that city.natural accepts are removed, and a block counts only
					// when setBlock reports a change.
					if (city.natural(s) && level.setBlock(mp, Blocks.AIR.defaultBlockState(), FLAGS))
						sweep.cleared++;
				}
			}
		}

		// 2. Write every city cell that reaches this chunk, clipped to the
		// chunk's full-height box.
		BoundingBox box = new BoundingBox(x0, level.getMinY(), z0,
			x0 + 15, level.getMaxY(), z0 + 15);
		// floorDiv keeps negative offsets in the right cell. A chunk is 16 blocks wide and a cell
		// is 48, so at most two cells per axis are visited.
		int gx0 = Math.floorDiv(x0 - city.gridOriginX(), 48);
		int gz0 = Math.floorDiv(z0 - city.gridOriginZ(), 48);
		int gx1 = Math.floorDiv(x0 + 15 - city.gridOriginX(), 48);
		int gz1 = Math.floorDiv(z0 + 15 - city.gridOriginZ(), 48);
		// The cell range is clamped to the grid, so chunks on the edge skip cells beyond it.
		for (int gx = Math.max(gx0, 0); gx <= Math.min(gx1, city.gridX() - 1); gx++)
			for (int gz = Math.max(gz0, 0); gz <= Math.min(gz1, city.gridZ() - 1); gz++) {
				int mask = city.column(gx, gz);
				// A column mask of 0 writes nothing and is skipped.
				if (mask != 0)
					sweep.written += OriginCityPiece.place(level, city, gx, gz, mask, box, FLAGS);
			}
	}
}
