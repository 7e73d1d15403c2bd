/*
 * Verifies the generated Soul Society city after server start, and only when a report path is
 * given. started() records the seed and height range, then fills the report from city() and
 * aroundWall() and adds the resolved arrival point. city() rebuilds, for each chunk in a list, the
 * blocks the stored sections expect and compares them with the generated chunk. aroundWall()
 * samples ground height, block and biome on rings outside the wall. The report is written as JSON,
 * and the server is then halted.
 */
package net.mcreator.bleachcraft.worldgen.soulsociety.seireitei;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.SoulSocietyArrivalService;
import net.mcreator.bleachcraft.worldgen.city.OriginCity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * When the {@code bleachcraft.seireiteiCityProbe} system property names a file: checks the
 * generated city against its stored sections, samples the ground around the wall, writes
 * both as a JSON report to that file, then halts the server.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class SeireiteiCityProbe {
	private SeireiteiCityProbe() {}

	@SubscribeEvent
	public static void started(final ServerStartedEvent event) {
		// An unset property defaults to empty, so the probe does nothing unless a non-blank path
		// is given.
		final String output = System.getProperty("bleachcraft.seireiteiCityProbe", "");
		if (output.isBlank())
			return;
		final MinecraftServer server = event.getServer();
		// LinkedHashMap keeps insertion order, so the JSON keys appear in the order they are put.
		final Map<String, Object> report = new LinkedHashMap<>();
		// Only RuntimeExceptions are caught, so a failed check still writes a report marked
		// failed, holding whatever keys were filled before the error.
		try {
			final ServerLevel level = server.getLevel(BleachDimensions.SOUL_SOCIETY);
			if (level == null)
				throw new IllegalStateException("No Soul Society level");
			report.put("seed", level.getSeed());
			report.put("min_y", level.getMinY());
			report.put("max_y", level.getMaxY());
			report.put("city", city(level));
			report.put("around_wall", aroundWall(level));
			report.put("arrival", SoulSocietyArrivalService.resolve(level)
					.map(p -> p.getX() + " " + p.getY() + " " + p.getZ()).orElse("none"));
			report.put("status", "complete");
		} catch (RuntimeException exception) {
			report.put("status", "failed");
			report.put("error", exception.toString());
		}
		try {
			final Path path = Path.of(output);
			// Taking the absolute path first gives a bare file name a parent directory to create.
			Files.createDirectories(path.toAbsolutePath().getParent());
			Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(report) + "\n");
		} catch (final IOException exception) {
			// A write failure leaves the handler as UncheckedIOException, and the halt below is
			// then not reached.
			throw new UncheckedIOException(exception);
		}
		server.halt(false);
	}

	private static Map<String, Object> city(final ServerLevel level) {
		final List<int[]> chunks = new ArrayList<>();
		// Each of four fixed points adds the 3x3 chunks around it, 36 chunks in all. The shift >>
		// 4 floors to chunk coordinates, so -1200 >> 4 is -75.
		for (final int[] centre : new int[][] { { 0, 0 }, { 0, 1100 }, { -1200, 0 }, { 600, -600 } }) {
			for (int dx = -1; dx <= 1; dx++)
				for (int dz = -1; dz <= 1; dz++)
					chunks.add(new int[] { (centre[0] >> 4) + dx, (centre[1] >> 4) + dz });
		}
		// Adds 96 chunks under points 6 blocks inside the wall's outer radius, at 1230 blocks and
		// one every 3.75 degrees, which brings the list to 132.
		for (int bearing = 0; bearing < 96; bearing++) {
			final double angle = Math.TAU * bearing / 96d;
			final double r = SeireiteiCityLayout.WALL_OUTER_RADIUS - 6;
			chunks.add(new int[] { (int) Math.round(Math.cos(angle) * r) >> 4,
					(int) Math.round(Math.sin(angle) * r) >> 4 });
		}
		// The fixed seed gives the same fill on every run. Points are drawn from a 2400-block
		// square and kept only within 1200 blocks of the origin until 216 chunks are listed, so 84
		// random chunks are added, and these may repeat earlier ones.
		final Random random = new Random(1019);
		while (chunks.size() < 216) {
			final int x = random.nextInt(2400) - 1200;
			final int z = random.nextInt(2400) - 1200;
			if (Math.hypot(x, z) < 1200d)
				chunks.add(new int[] { x >> 4, z >> 4 });
		}
		final HolderLookup<Block> lookup =
				level.holderLookup(Registries.BLOCK);
		final Map<String, Integer> wrong = new TreeMap<>();
		final Map<String, List<String>> examples = new TreeMap<>();
		long compared = 0;
		long mismatched = 0;
		long unresolved = 0;
		long stray = 0;
		// 10 layers of 48 blocks give 480 rows, starting at BASE_Y, so world Y 64 to 543 is
		// checked.
		final int height = SeireiteiCityLayout.LAYERS * SeireiteiCityLayout.CELL;
		final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (final int[] chunk : chunks) {
			final LevelChunk generated = level.getChunk(chunk[0], chunk[1]);
			final int x0 = chunk[0] << 4;
			final int z0 = chunk[1] << 4;
			// The expected block per position, from every section reaching into this chunk.
			final BlockState[][][] expected = new BlockState[height][16][16];
			// Finds the grid indices of the cells under the chunk's 16 columns, and floorDiv keeps
			// negative offsets correct. Because 48 and -1248 are multiples of 16, cell edges line
			// up with chunk edges and min equals max. For example, x0 = 0 gives 1248/48 = 26, and
			// 1263/48 also floors to 26.
			final int gxMin = Math.floorDiv(x0 - SeireiteiCityLayout.GRID_ORIGIN,
					SeireiteiCityLayout.CELL);
			final int gxMax = Math.floorDiv(x0 + 15 - SeireiteiCityLayout.GRID_ORIGIN,
					SeireiteiCityLayout.CELL);
			final int gzMin = Math.floorDiv(z0 - SeireiteiCityLayout.GRID_ORIGIN,
					SeireiteiCityLayout.CELL);
			final int gzMax = Math.floorDiv(z0 + 15 - SeireiteiCityLayout.GRID_ORIGIN,
					SeireiteiCityLayout.CELL);
			for (int gx = gxMin; gx <= gxMax; gx++) {
				for (int gz = gzMin; gz <= gzMax; gz++) {
					for (int gy = 0; gy < SeireiteiCityLayout.LAYERS; gy++) {
						// A layer with no stored section leaves its rows null, and the comparison
						// below treats null as unclaimed.
						final OriginCity.Section section = SeireiteiCitySections.get(gx, gy, gz,
								lookup);
						if (section == null)
							continue;
						final int cx0 = SeireiteiCityLayout.cellMinX(gx);
						final int cz0 = SeireiteiCityLayout.cellMinZ(gz);
						for (int i = 0; i < section.positions().length; i++) {
							// Section coordinates are relative to the cell corner. Converting them
							// to chunk-local columns and dropping those outside 0..15 keeps only
							// the part of the 48-wide cell that lies in this chunk.
							final int lx = cx0 + section.x(i) - x0;
							final int lz = cz0 + section.z(i) - z0;
							if (lx < 0 || lx > 15 || lz < 0 || lz > 15)
								continue;
							// The row stacks layers: layer gy, section y lands at gy*48 + y, so
							// layer 2 with y 5 is row 101, world Y 165.
							expected[gy * SeireiteiCityLayout.CELL + section.y(i)][lz][lx] = section.palette()[section.states()[i]];
						}
					}
				}
			}
			for (int y = 0; y < height; y++) {
				final int wy = SeireiteiCityLayout.BASE_Y + y;
				for (int lz = 0; lz < 16; lz++) {
					for (int lx = 0; lx < 16; lx++) {
						final BlockState want = expected[y][lz][lx];
						final BlockState got = generated.getBlockState(pos.set(x0 + lx, wy, z0 + lz));
						// A block no section claims counts as stray only above the floor
						// and inside the wall.
						if (want == null) {
							// Air, and any block at or below FLOOR_TOP_Y 77, never counts as
							// stray.
							if (wy <= SeireiteiCityLayout.FLOOR_TOP_Y || got.isAir())
								continue;
							if (SeireiteiCityLayout.pastWall(x0 + lx, z0 + lz) >= 0)
								continue;
							stray++;
							final String key = "stray " + name(got);
							// Each kind gets its own key with a count. TreeMap sorts the keys in
							// the JSON, and each key keeps at most three example coordinates.
							wrong.merge(key, 1, Integer::sum);
							examples.computeIfAbsent(key, k -> new ArrayList<>());
							if (examples.get(key).size() < 3)
								examples.get(key).add((x0 + lx) + " " + wy + " " + (z0 + lz));
							continue;
						}
						// Air in a section's palette is counted as unresolved, not compared.
						if (want.isAir()) {
							unresolved++;
							continue;
						}
						compared++;
						// Only blocks are compared, not their state properties, so a block with
						// different properties still matches.
						if (got.getBlock() != want.getBlock()) {
							mismatched++;
							final String key = name(got) + " where " + name(want);
							wrong.merge(key, 1, Integer::sum);
							examples.computeIfAbsent(key, k -> new ArrayList<>());
							if (examples.get(key).size() < 3)
								examples.get(key).add((x0 + lx) + " " + wy + " " + (z0 + lz));
						}
					}
				}
			}
		}
		final Map<String, Object> out = new LinkedHashMap<>();
		out.put("chunks", chunks.size());
		out.put("stored_blocks_compared", compared);
		out.put("mismatched", mismatched);
		out.put("unresolved_states", unresolved);
		out.put("natural_blocks_left_above_floor", stray);
		out.put("kinds", wrong);
		out.put("examples", examples);
		return out;
	}

	private static Map<String, Object> aroundWall(final ServerLevel level) {
		final Map<String, Object> out = new LinkedHashMap<>();
		// Each ring's radius is the outer radius plus this offset, so -30 samples inside the wall
		// at 1206 and 320 samples at 1556.
		for (final int past : new int[] { -30, 4, 20, 60, 120, 200, 320 }) {
			final List<String> ring = new ArrayList<>();
			int lowest = Integer.MAX_VALUE;
			int highest = Integer.MIN_VALUE;
			for (int bearing = 0; bearing < 16; bearing++) {
				// The 0.37 shift places the 16 bearings, 22.5 degrees apart, off the axes; bearing
				// 0 sits at about 8.3 degrees.
				final double angle = Math.TAU * (bearing + 0.37) / 16d;
				final double r = SeireiteiCityLayout.WALL_OUTER_RADIUS + past;
				final int x = (int) Math.round(Math.cos(angle) * r);
				final int z = (int) Math.round(Math.sin(angle) * r);
				// OCEAN_FLOOR skips water, so this samples the solid ground.
				final LevelChunk chunk = level.getChunk(x >> 4, z >> 4);
				// x & 15 gives the chunk-local column even for negative x; for example, -5 & 15 is
				// 11.
				final int top = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR, x & 15, z & 15);
				final BlockState ground = chunk.getBlockState(new BlockPos(x, top, z));
				final String biome = level.getBiome(new BlockPos(x, top, z)).unwrapKey()
						.map(k -> k.identifier().getPath()).orElse("?");
				ring.add(x + " " + z + " y" + top + " " + name(ground) + " " + biome);
				// These track the spread of the 16 sampled heights for each ring.
				lowest = Math.min(lowest, top);
				highest = Math.max(highest, top);
			}
			final Map<String, Object> summary = new LinkedHashMap<>();
			summary.put("lowest_ground", lowest);
			summary.put("highest_ground", highest);
			summary.put("samples", ring);
			out.put("past_wall_" + past, summary);
		}
		return out;
	}

	/**
	 * Returns the block's registry id without its state properties.
	 */
	private static String name(final BlockState state) {
		return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
	}
}
