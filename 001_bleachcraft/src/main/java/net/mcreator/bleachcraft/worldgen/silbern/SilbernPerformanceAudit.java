/*
 * Runs a one-shot server-side generation audit when a system property enables it, writing a JSON
 * report and then halting the server. For three fixed sites in the Soul Society and Silbern
 * dimensions it times FULL generation of a 3x3 chunk region, then revisits every region to hash
 * block states and above-sea ice, and for Silbern rebuilds the ice landform plan. The report map
 * is rewritten to disk after each step, so a run that stops early still leaves its last recorded
 * status. It finishes with height-batch and biome-search parity probes.
 */
package net.mcreator.bleachcraft.worldgen.silbern;

import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.command.tools.BiomeLocateAudit;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

@EventBusSubscriber(modid = "bleachcraft")
public final class SilbernPerformanceAudit {

	private SilbernPerformanceAudit() {
	}

	private record Site(String name, int x, int z) {
	}

	/**
	 * The row map is the same object placed in the report's regions list, so later writes to it
	 * appear in the next save.
	 */
	private record Region(ServerLevel level, String site, List<int[]> chunks, Map<String, Object> row) {
	}

	@SubscribeEvent
	public static void onServerStarted(ServerStartedEvent event) {
		// Without the property the handler returns at once and the server keeps running normally.
		if (!Boolean.getBoolean("bleachcraft.silbernPerformanceAudit"))
			return;
		MinecraftServer server = event.getServer();
		Path output = Path.of(System.getProperty("bleachcraft.silbernPerformanceDir", "silbern-performance-audit"));
		Map<String, Object> report = new LinkedHashMap<>();
		List<String> failures = new ArrayList<>();
		report.put("schema_version", 1);
		report.put("status", "running");
		report.put("failures", failures);
		report.put("seed", server.overworld().getSeed());
		report.put("bop_loaded", ModList.get().isLoaded("biomesoplenty"));
		report.put("limitations", List.of(
			"Selected 3x3 FULL regions include required neighboring generation; times are workloads, not per-chunk isolated feature timings.",
			"No player, renderer, Distant Horizons or client network is involved. Generation-order and palette comparisons can differ in unrelated underground decoration.",
			"State and plan measurement runs after ALL timed generation. Repeat fresh-process runs for timing variance; one run is not a population estimate."));
		long start = System.nanoTime();
		try {
			// The sites and workload are fixed for seed 42; any other seed fails the run through
			// the catch below.
			if (server.overworld().getSeed() != 42L)
				throw new IllegalArgumentException("The registered workload is seed 42");
			ServerLevel soul = server.getLevel(BleachDimensions.SOUL_SOCIETY);
			ServerLevel winter = server.getLevel(BleachDimensions.SILBERN);
			if (soul == null || winter == null)
				throw new IllegalStateException("Both dimensions required");
			Files.createDirectories(output);
			Path code = Path.of(SilbernPerformanceAudit.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			// Only a regular file is hashed; a directory code source leaves artifact_sha256 out.
			if (Files.isRegularFile(code))
				report.put("artifact_sha256", hash(Files.readAllBytes(code)));
			List<ServerLevel> levels = Boolean.getBoolean("bleachcraft.silbernPerformanceWinterFirst")
				? List.of(winter, soul) : List.of(soul, winter);
			List<Site> sites = List.of(new Site("civic", 128, 128), new Site("giant", -26_624, -17_920),
				new Site("glacier", -1_792, 3_072));
			List<Region> regions = new ArrayList<>();
			List<Map<String, Object>> rows = new ArrayList<>();
			report.put("regions", rows);
			for (Site site : sites) {
				for (ServerLevel level : levels) {
					List<int[]> chunks = new ArrayList<>();
					for (int z = -1; z <= 1; z++)
						for (int x = -1; x <= 1; x++)
							chunks.add(new int[] {(site.x >> 4) + x, (site.z >> 4) + z});
					if (Boolean.getBoolean("bleachcraft.silbernPerformanceReverse"))
						Collections.reverse(chunks);
					Map<String, Object> row = new LinkedHashMap<>();
					rows.add(row);
					row.put("dimension", level.dimension().identifier().toString());
					row.put("site", site.name);
					row.put("requested_chunks", chunks);
					row.put("status", "generating");
					// Saving before generation leaves the row at "generating" in the file if a
					// chunk request never returns.
					save(output, report);
					List<Double> times = new ArrayList<>();
					long regionStart = System.nanoTime();
					for (int[] c : chunks) {
						long chunkStart = System.nanoTime();
						level.getChunk(c[0], c[1], ChunkStatus.FULL, true);
						times.add((System.nanoTime() - chunkStart) / 1_000_000_000.0D);
						// The 30-minute bound counts from the audit start and is checked only
						// after each request completes, so it cannot cut a single request short.
						if ((System.nanoTime() - start) / 1_000_000_000.0D > 30.0D * 60.0D)
							throw new IllegalStateException("Workload exceeded 30-minute bound");
					}
					row.put("full_generation_seconds", (System.nanoTime() - regionStart) / 1_000_000_000.0D);
					row.put("request_seconds", times);
					row.put("status", "generated");
					regions.add(new Region(level, site.name, chunks, row));
					save(output, report);
					BleachcraftMod.LOGGER.info("[Silbern performance] {} {} FULL {} seconds",
						level.dimension().identifier(), site.name, row.get("full_generation_seconds"));
				}
			}
			// Taken before measurement, so this total covers only the timed generation loop.
			report.put("timed_workload_seconds", (System.nanoTime() - start) / 1_000_000_000.0D);
			for (Region region : regions) {
				List<Map<String, Object>> chunks = new ArrayList<>();
				region.row.put("chunks", chunks);
				// These chunks were already generated above, so measure's FULL request loads
				// rather than times new work.
				for (int[] c : region.chunks)
					chunks.add(measure(region.level, c[0], c[1]));
				region.row.put("status", "measured");
				save(output, report);
			}
			report.put("height_batch_parity", SilbernHeightBatchAudit.probe(winter));
			report.put("biome_search_parity", BiomeLocateAudit.probe(winter));
			report.put("status", "complete");
			report.put("passed_checked_contracts", failures.isEmpty());
		} catch (Exception exception) {
			failures.add(exception.toString());
			report.put("status", "error");
			BleachcraftMod.LOGGER.error("Silbern performance audit failed", exception);
		} finally {
			report.put("total_seconds", (System.nanoTime() - start) / 1_000_000_000.0D);
			try {
				save(output, report);
			} catch (Exception exception) {
				BleachcraftMod.LOGGER.error("Cannot save performance report", exception);
			}
			// The server halts whatever the outcome, after the final save; a failed save is only
			// logged.
			server.halt(false);
		}
	}

	/**
	 * Builds one chunk's measurement row: a SHA-256 over every block state's text, a SHA-256 and
	 * count of packed or blue ice at y 63 and above, the center column's base height and biome,
	 * and for Silbern the plan's hash and spire and glacier counts.
	 */
	private static Map<String, Object> measure(ServerLevel level, int cx, int cz) throws Exception {
		LevelChunk chunk = (LevelChunk) level.getChunk(cx, cz, ChunkStatus.FULL, true);
		MessageDigest all = MessageDigest.getInstance("SHA-256");
		MessageDigest ice = MessageDigest.getInstance("SHA-256");
		// Each state's encoded text is computed once per state instance and reused for every block
		// holding it.
		Map<BlockState, byte[]> strings = new IdentityHashMap<>();
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		long aboveSeaIce = 0;
		// The digest depends on this z, x, then y traversal order as well as on the states.
		for (int z = 0; z < 16; z++)
			for (int x = 0; x < 16; x++)
				for (int y = level.getMinY(); y <= level.getMaxY(); y++) {
					pos.set(cx * 16 + x, y, cz * 16 + z);
					BlockState state = chunk.getBlockState(pos);
					all.update(strings.computeIfAbsent(state, s -> (s.toString() + "\n").getBytes(StandardCharsets.UTF_8)));
					if (y >= 63 && (state.is(Blocks.PACKED_ICE) || state.is(Blocks.BLUE_ICE))) {
						aboveSeaIce++;
						// Ice entries carry local x and z with absolute y, so the ice hash also
						// captures positions.
						ice.update((x + "," + y + "," + z + ":" + state + "\n").getBytes(StandardCharsets.UTF_8));
					}
				}
		NoiseBasedChunkGenerator generator = (NoiseBasedChunkGenerator) level.getChunkSource().getGenerator();
		RandomState random = level.getChunkSource().randomState();
		int x = cx * 16 + 8;
		int z = cz * 16 + 8;
		// The center block's OCEAN_FLOOR_WG base height is recorded as native_center_first_air.
		int y = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, random);
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("chunk_x", cx);
		row.put("chunk_z", cz);
		row.put("block_state_sha256", HexFormat.of().formatHex(all.digest()));
		row.put("above_sea_ice_sha256", HexFormat.of().formatHex(ice.digest()));
		row.put("above_sea_ice_blocks", aboveSeaIce);
		row.put("native_center_first_air", y);
		row.put("native_center_biome", generator.getBiomeSource()
			.getNoiseBiome(x >> 2, (y - 1) >> 2, z >> 2, random.sampler()).unwrapKey().orElseThrow().identifier().toString());
		if (level.dimension().equals(BleachDimensions.SILBERN)) {
			SilbernBaseHeightSampler heights = new SilbernBaseHeightSampler(generator, level, random);
			// The terrain adapter answers first-air heights from the Silbern sampler and profiles
			// from the noise biome at each queried block, feeding the same plan builder the
			// feature uses.
			SilbernIceLandformPlan.Terrain terrain = new SilbernIceLandformPlan.Terrain() {
				@Override
				public int firstAir(int bx, int bz) {
					return heights.firstAir(bx, bz);
				}

				@Override
				public SilbernIceLandformPlan.Profile profile(int bx, int by, int bz) {
					return SilbernIceLandformFeature.profileFor(generator.getBiomeSource()
						.getNoiseBiome(bx >> 2, by >> 2, bz >> 2, random.sampler()).unwrapKey().orElseThrow().identifier().toString());
				}
			};
			SilbernIceLandformPlan.Plan plan = SilbernIceLandformPlan.forChunk(level.getSeed(), cx, cz, terrain, level.getMinY(), level.getMaxY());
			// The plan is fingerprinted through its string form, so the hash follows whatever its
			// toString includes.
			row.put("plan_sha256", hash(plan.toString().getBytes(StandardCharsets.UTF_8)));
			row.put("spires", plan.spires().size());
			row.put("glaciers", plan.glaciers().size());
		}
		return row;
	}

	private static String hash(byte[] data) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
	}

	private static void save(Path output, Map<String, Object> report) throws Exception {
		Files.createDirectories(output);
		// The whole report is serialized afresh on every call, replacing the previous report.json.
		Files.writeString(output.resolve("report.json"), new GsonBuilder().setPrettyPrinting().create().toJson(report));
	}
}
