/*
 * Runs only when a system property names an output file, once the server has started, and records
 * facts about the Soul Society level in an insertion-ordered map that Gson writes as indented JSON
 * before the server is stopped. city() picks a fixed set of chunks, rebuilds the blocks the stored
 * city sections expect there from SeireiteiCitySections, and counts differences from what
 * generation produced. aroundWall() samples ground height, block and biome on rings at set
 * distances from the wall. A runtime failure while collecting is caught and recorded as status
 * "failed", so the partial report is still written before the halt.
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
 * Debug probe: when the system property is set, compares generated Soul Society chunks with the
 * stored city sections, samples the ground around the wall, writes a JSON report and halts the server.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class SeireiteiCityProbe {
	private SeireiteiCityProbe() {
	}

	@SubscribeEvent
	public static void started(ServerStartedEvent event) {
		// An unset or blank property leaves server start untouched.
		String output = System.getProperty("bleachcraft.seireiteiCityProbe", "");
		if (output.isBlank())
			return;
		MinecraftServer server = event.getServer();
		Map<String, Object> report = new LinkedHashMap<>();
		try {
			ServerLevel level = server.getLevel(BleachDimensions.SOUL_SOCIETY);
			if (level == null)
				throw new IllegalStateException("No Soul Society level");
			report.put("seed", level.getSeed());
			report.put("min_y", level.getMinY());
			report.put("max_y", level.getMaxY());
			report.put("city", city(level));
			report.put("around_wall", aroundWall(level));
			report.put("arrival", SoulSocietyArrivalService.resolve(level)
				.map(pos -> pos.getX() + " " + pos.getY() + " " + pos.getZ()).orElse("none"));
			report.put("status", "complete");
		} catch (RuntimeException exception) {
			// Only runtime exceptions land here, and keys already put stay in the report next to
			// the error text.
			report.put("status", "failed");
			report.put("error", exception.toString());
		}
		try {
			Path path = Path.of(output);
			// A bare file name has no parent, so directory creation is skipped for it.
			if (path.getParent() != null)
				Files.createDirectories(path.getParent());
			Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(report) + "\n");
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
		// Reached only after the file write succeeded.
		server.halt(false);
	}

	/**
	 * Returns totals, per-kind counts and up to three example coordinates per kind, comparing
	 * stored section blocks with generated chunks over world y 64 to 543.
	 */
	private static Map<String, Object> city(ServerLevel level) {
		List<int[]> chunks = new ArrayList<>();
		// Adds a three-by-three block of chunks around each of four block positions, 36 in all;
		// shifting right by 4 turns a block coordinate into a chunk coordinate, e.g. -1200 >> 4 =
		// -75.
		for (int[] centre : new int[][]{{0, 0}, {0, 1100}, {-1200, 0}, {600, -600}})
			for (int dx = -1; dx <= 1; dx++)
				for (int dz = -1; dz <= 1; dz++)
					chunks.add(new int[]{(centre[0] >> 4) + dx, (centre[1] >> 4) + dz});
		// A ring of chunks just inside the wall.
		for (int bearing = 0; bearing < 96; bearing++) {
			// Points 96 steps of 2π/96 around a circle of radius 1230 blocks, which brings the
			// list to 132 chunks.
			double angle = 2.0 * Math.PI * bearing / 96.0;
			double r = 1230;
			chunks.add(new int[]{(int) Math.round(Math.cos(angle) * r) >> 4, (int) Math.round(Math.sin(angle) * r) >> 4});
		}
		// The fixed seed makes every run pick the same extra chunks. The loop adds 84 more,
		// keeping only draws from the 2400-wide square that fall strictly within radius 1200.
		Random random = new Random(1019);
		while (chunks.size() < 216) {
			int x = random.nextInt(2400) - 1200;
			int z = random.nextInt(2400) - 1200;
			if (Math.hypot(x, z) < 1200)
				chunks.add(new int[]{x >> 4, z >> 4});
		}

		HolderLookup<Block> lookup = level.holderLookup(Registries.BLOCK);
		Map<String, Integer> wrong = new TreeMap<>();
		Map<String, List<String>> examples = new TreeMap<>();
		long compared = 0, mismatched = 0, unresolved = 0, stray = 0;
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		// 480 rows cover ten stacked sections of 48; row 0 is world y 64.
		int height = 480;
		for (int[] chunk : chunks) {
			LevelChunk generated = level.getChunk(chunk[0], chunk[1]);
			int x0 = chunk[0] << 4;
			int z0 = chunk[1] << 4;
			// Indexed [row][z][x]; a null entry means no stored section placed a block there.
			BlockState[][][] expected = new BlockState[height][16][16];
			// Expected blocks of every stored section overlapping this chunk.
			int gxMin = Math.floorDiv(x0 - -1248, 48);
			int gxMax = Math.floorDiv(x0 + 15 - -1248, 48);
			int gzMin = Math.floorDiv(z0 - -1248, 48);
			int gzMax = Math.floorDiv(z0 + 15 - -1248, 48);
			for (int gx = gxMin; gx <= gxMax; gx++)
				for (int gz = gzMin; gz <= gzMax; gz++)
					for (int gy = 0; gy < 10; gy++) {
						// A cell level with no stored file contributes nothing.
						SeireiteiCitySections.Section section = SeireiteiCitySections.get(gx, gy, gz, lookup);
						if (section == null)
							continue;
						int cx0 = SeireiteiCityLayout.cellMinX(gx);
						int cz0 = SeireiteiCityLayout.cellMinZ(gz);
						for (int i = 0; i < section.positions().length; i++) {
							// Converts section-local coordinates to chunk-local ones; entries
							// outside 0..15 belong to other chunks and are skipped.
							int lx = cx0 + section.x(i) - x0;
							int lz = cz0 + section.z(i) - z0;
							// The row is gy * 48 + local y, e.g. gy 2 and y 5 give row 101, world
							// y 165.
							if (lx >= 0 && lx <= 15 && lz >= 0 && lz <= 15)
								expected[gy * 48 + section.y(i)][lz][lx] = section.palette()[section.states()[i]];
						}
					}
			for (int y = 0; y < height; y++) {
				int wy = 64 + y;
				for (int lz = 0; lz < 16; lz++) {
					for (int lx = 0; lx < 16; lx++) {
						BlockState want = expected[y][lz][lx];
						BlockState got = generated.getBlockState(pos.set(x0 + lx, wy, z0 + lz));
						if (want == null) {
							// No stored block here: anything non-air above the floor inside the wall is left over.
							if (wy > 77 && !got.isAir()
								&& SeireiteiCityLayout.pastWall(x0 + lx, z0 + lz) < 0) {
								// Example lists are capped at three coordinates per key.
								stray++;
								String key = "stray " + name(got);
								wrong.merge(key, 1, Integer::sum);
								examples.computeIfAbsent(key, k -> new ArrayList<>());
								if (examples.get(key).size() < 3)
									examples.get(key).add(x0 + lx + " " + wy + " " + (z0 + lz));
							}
							continue;
						}
						// A stored air state is counted as unresolved and not compared.
						if (want.isAir()) {
							unresolved++;
							continue;
						}
						compared++;
						// Only the block is compared, so differing properties of the same block
						// are not counted as mismatches.
						if (got.getBlock() != want.getBlock()) {
							mismatched++;
							String key = name(got) + " where " + name(want);
							wrong.merge(key, 1, Integer::sum);
							examples.computeIfAbsent(key, k -> new ArrayList<>());
							if (examples.get(key).size() < 3)
								examples.get(key).add(x0 + lx + " " + wy + " " + (z0 + lz));
						}
					}
				}
			}
		}
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("chunks", chunks.size());
		out.put("stored_blocks_compared", compared);
		out.put("mismatched", mismatched);
		out.put("unresolved_states", unresolved);
		out.put("natural_blocks_left_above_floor", stray);
		out.put("kinds", wrong);
		out.put("examples", examples);
		return out;
	}

	/**
	 * For each distance from radius 1236 (negative means inside), samples 16 bearings shifted by
	 * 0.37 of a step off the axes and records the lowest and highest OCEAN_FLOOR heights on that
	 * ring.
	 */
	private static Map<String, Object> aroundWall(ServerLevel level) {
		Map<String, Object> out = new LinkedHashMap<>();
		for (int past : new int[]{-30, 4, 20, 60, 120, 200, 320}) {
			List<String> ring = new ArrayList<>();
			int lowest = Integer.MAX_VALUE, highest = Integer.MIN_VALUE;
			for (int bearing = 0; bearing < 16; bearing++) {
				double angle = 2.0 * Math.PI * (bearing + 0.37) / 16.0;
				double r = 1236.0 + past;
				int x = (int) Math.round(Math.cos(angle) * r);
				int z = (int) Math.round(Math.sin(angle) * r);
				LevelChunk chunk = level.getChunk(x >> 4, z >> 4);
				// x & 15 gives the chunk-local column for negative coordinates too, e.g. -5 & 15 =
				// 11.
				int top = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR, x & 15, z & 15);
				BlockState ground = chunk.getBlockState(new BlockPos(x, top, z));
				String biome = level.getBiome(new BlockPos(x, top, z)).unwrapKey()
					.map(key -> key.identifier().getPath()).orElse("?");
				ring.add(x + " " + z + " y" + top + " " + name(ground) + " " + biome);
				lowest = Math.min(lowest, top);
				highest = Math.max(highest, top);
			}
			Map<String, Object> summary = new LinkedHashMap<>();
			summary.put("lowest_ground", lowest);
			summary.put("highest_ground", highest);
			summary.put("samples", ring);
			out.put("past_wall_" + past, summary);
		}
		return out;
	}

	/**
	 * Gives the registry id of the block, ignoring its state properties.
	 */
	private static String name(BlockState state) {
		return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
	}
}
