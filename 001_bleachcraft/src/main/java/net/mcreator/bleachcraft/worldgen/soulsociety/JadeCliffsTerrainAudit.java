/*
 * Runs a one-shot terrain audit after server start, but only when a system property enables it,
 * then halts the server. It compares native generator output (base height, noise biome and a Jade
 * mask density function) with fully generated chunks, writing CSV files and a JSON report into one
 * directory. onServerStarted checks the seed, builds Samplers, chooses two sites (from a replayed
 * manifest or by discovery and hill climbing), runs region and fullOnly around each, then runs
 * controls. The report map and its failures list are shared by every step and saved again after
 * each step. budget caps the whole run at 900 seconds.
 */
package net.mcreator.bleachcraft.worldgen.soulsociety;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Subscribes under modid bleachcraft so onServerStarted runs once the server has fully started.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class JadeCliffsTerrainAudit {
	/**
	 * World seed the audit requires. It also seeds every Sampler and is written into each native
	 * CSV row and into jade-sites.json.
	 */
	private static final long SEED = 5709140902267166678L;
	/**
	 * Used only by controls, to build a Sampler with its own RandomState for the "old_canyon" grid
	 * around (3400, 120).
	 */
	private static final long CANYON_SEED = -7706905016523464894L;
	/**
	 * Biome id matched in Soul Society and Silbern samples. The Overworld region filters on the
	 * biomesoplenty id instead.
	 */
	private static final String JADE = "bleachcraft:jade_cliffs";
	/**
	 * Native grid half-width in blocks. With STEP 8 it gives 33 by 33 = 1089 points per dimension
	 * per site.
	 */
	private static final int RADIUS = 128;
	private static final int STEP = 8;

	private JadeCliffsTerrainAudit() {
	}

	@SubscribeEvent
	public static void onServerStarted(ServerStartedEvent event) {
		// Opt-in guard. Every path below ends in server.halt, so without this check every server
		// start would stop the server.
		if (!Boolean.getBoolean("bleachcraft.jadeCliffsAudit"))
			return;
		MinecraftServer server = event.getServer();
		// A relative default resolves against the working directory, and toAbsolutePath makes the
		// loaded path explicit.
		Path directory = Path.of(System.getProperty("bleachcraft.soulSocietyAuditDir", "jade-cliffs-audit"))
				.toAbsolutePath();
		// LinkedHashMap keeps keys in insertion order in the JSON. failures is stored by
		// reference, so later adds appear in each later save.
		Map<String, Object> report = new LinkedHashMap<>();
		List<String> failures = new ArrayList<>();
		long start = System.nanoTime();
		report.put("schema_version", 1);
		report.put("status", "running");
		report.put("failures", failures);
		report.put("seed", server.overworld().getSeed());
		// This list is replaced with a parity-specific one when parityOnly runs.
		report.put("limitations", List.of("Two deliberately selected Jade sites are local comparisons, not biome-wide frequency or height statistics.",
				"Native grids precede carvers, surface rules and vegetation. FULL ground excludes logs, leaves and snow layers; solid decorations can still affect it.",
				"The Overworld location is the user's BOP reference, not a Soul Society waypoint.",
				"Silbern exactness is checked for native height at every matching Jade grid point. Its snow and ecology may differ after FULL generation.",
				"Old canyon and non-Jade controls use native sampling only. No broad biome campaign, travel audit or player/client fixture runs."));
		try {
			Files.createDirectories(directory);
			// The class's code source is a jar file or a directory. Only a regular file gets a
			// SHA-256 hash.
			Path code = Path.of(JadeCliffsTerrainAudit.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			if (Files.isRegularFile(code))
				report.put("artifact_sha256", hash(code));
			report.put("loaded_code_source", code.toString());
			boolean parityOnly = Boolean.getBoolean("bleachcraft.jadeCliffsAuditParityOnly");
			// && binds tighter than ||, so this throws on any seed mismatch, or when biomesoplenty
			// is absent outside parity-only mode. Parity-only runs tolerate a missing mod.
			if (server.overworld().getSeed() != SEED || !parityOnly && !ModList.get().isLoaded("biomesoplenty"))
				throw new IllegalStateException("This audit requires the exact reference seed and installed BOP palette");
			report.put("bop_version", ModList.get().getModContainerById("biomesoplenty")
					.map(mod -> mod.getModInfo().getVersion().toString()).orElse("absent"));
			ServerLevel soul = server.getLevel(BleachDimensions.SOUL_SOCIETY);
			ServerLevel silbern = server.getLevel(BleachDimensions.SILBERN);
			if (soul == null || silbern == null)
				throw new IllegalStateException("Missing mirrored dimension");
			// All three use SEED. Because the seed check above passed, each Sampler reuses its
			// level's own RandomState instead of creating one.
			Sampler soulSampler = new Sampler(soul, SEED);
			Sampler silbernSampler = new Sampler(silbern, SEED);
			Sampler overworld = new Sampler(server.overworld(), SEED);
			// Returning here still runs the finally block, which records elapsed time and passed,
			// saves and halts.
			if (parityOnly) {
				parityOnly(soulSampler, silbernSampler, directory, report, start);
				report.put("status", "complete");
				return;
			}
			// Generator biome at the user position, before any chunk there exists. The actual
			// post-generation biome is read after region has forced FULL chunks.
			String referenceBiome = overworld.biome(4275, 189, -1558);
			report.put("reference_source_at_user_position", Map.of("position", List.of(4275, 189, -1558),
					"biome", referenceBiome));
			List<Site> sites = sites(soulSampler, directory, report, start);
			report.put("sites", sites);
			// Saved early so a later timeout or error still leaves the chosen sites on disk.
			save(directory, report);
			List<Map<String, Object>> regions = new ArrayList<>();
			report.put("regions", regions);
			// Both writers are shared by all region calls in this block and close only after every
			// site is done.
			try (BufferedWriter base = Files.newBufferedWriter(directory.resolve("native-heights.csv"));
					BufferedWriter full = Files.newBufferedWriter(directory.resolve("full-columns.csv"))) {
				base.write("site,dimension,seed,x,z,base_y,source_biome,jade_mask\n");
				full.write("site,dimension,x,z,native_ground_y,ground_y,ground_minus_native,surface_y,actual_biome,ground_block,leaves_above,logs_above,plants_above\n");
				// Overworld pass with no mirror, so no native height comparison. fullRadius 1
				// covers the 3 by 3 chunks around the position.
				regions.add(region(overworld, new Site("bop_reference", 4275, 189, -1558), 1, null, base, full, start, failures));
				// Read after region generated the surrounding chunks, so it reflects the placed
				// biome rather than the noise sample.
				String actualReference = server.overworld().getBiome(new BlockPos(4275, 189, -1558)).unwrapKey().orElseThrow().identifier().toString();
				report.put("reference_actual_at_user_position", Map.of("position", List.of(4275, 189, -1558),
						"biome", actualReference));
				if (!actualReference.equals("biomesoplenty:jade_cliffs"))
					failures.add("Actual reference position is not BOP Jade Cliffs: " + actualReference);
				save(directory, report);
				for (Site site : sites) {
					// Soul Society region with Silbern as mirror, so any native height mismatch
					// becomes a failure. The Silbern FULL pass that follows uses radius 0, a
					// single chunk, under a "_silbern" suffixed name.
					regions.add(region(soulSampler, site, 1, silbernSampler, base, full, start, failures));
					save(directory, report);
					regions.add(fullOnly(silbernSampler, new Site(site.name + "_silbern", site.x, site.y, site.z), 0, full, start));
					save(directory, report);
				}
			}
			report.put("controls", controls(soulSampler, soul, directory, start));
			report.put("status", "complete");
		} catch (Exception error) {
			report.put("status", "error");
			failures.add(error.toString());
		} finally {
			report.put("elapsed_seconds", (System.nanoTime() - start) / 1_000_000_000.0);
			// Passes only when the run reached "complete" and nothing was appended to failures.
			report.put("passed", "complete".equals(report.get("status")) && failures.isEmpty());
			try {
				save(directory, report);
			} catch (Exception error) {
				// A failed final save is rethrown, but the inner finally still halts the server.
				throw new IllegalStateException(error);
			} finally {
				server.halt(false);
			}
		}
	}

	/**
	 * Needs the site manifest property, since without it sites would fall back to discovery. Both
	 * dimensions get 3 by 3 FULL regions in the same Z-then-X order, and the resulting CSV is then
	 * compared voxel by voxel.
	 */
	private static void parityOnly(Sampler soul, Sampler silbern, Path directory, Map<String, Object> report, long start) throws Exception {
		if (System.getProperty("bleachcraft.jadeCliffsAuditSites", "").isBlank())
			throw new IllegalArgumentException("Parity-only mode requires the frozen same-seed site manifest");
		List<Site> sites = sites(soul, directory, report, start);
		List<Map<String, Object>> regions = new ArrayList<>();
		report.put("mode", "matched_full_parity_only");
		report.put("sites", sites);
		report.put("regions", regions);
		report.put("limitations", List.of("Two frozen sites, matching3x3 FULL target regions and identical Z-then-X request order in each dimension.",
				"This omits Overworld, broad native grids, discovery and control resampling. Every FULL column retains an independent native floor measurement.",
				"Native generation may prepare neighboring prerequisite chunks. Actual request-order acceptance must be attributed through the separate feature trace.",
				"Raised components describe relief, not automatically proven configured-feature identities; snow/ecology may differ between dimensions."));
		save(directory, report);
		// Rewrites full-columns.csv from scratch. comparePillarVoxels later reads exactly these
		// rows.
		try (BufferedWriter full = Files.newBufferedWriter(directory.resolve("full-columns.csv"))) {
			full.write("site,dimension,x,z,native_ground_y,ground_y,ground_minus_native,surface_y,actual_biome,ground_block,leaves_above,logs_above,plants_above\n");
			for (Site site : sites) {
				regions.add(fullOnly(soul, site, 1, full, start));
				save(directory, report);
				regions.add(fullOnly(silbern, new Site(site.name + "_silbern", site.x, site.y, site.z), 1, full, start));
				save(directory, report);
			}
		}
		// Runs after the try-with-resources has closed the writer, so every row is on disk before
		// it is read back.
		report.put("paired_pillar_voxels", comparePillarVoxels(soul.level, silbern.level, directory));
	}

	/**
	 * Pairs FULL rows by "site,x,z", stripping the "_silbern" suffix from mirror rows
	 * ("jade_high_silbern" becomes "jade_high"). It requires identical key sets and identical
	 * native floors, then compares up to 53 blocks above each floor. A floor of 100 examines y 101
	 * to 153.
	 */
	private static Map<String, Object> comparePillarVoxels(ServerLevel soul, ServerLevel silbern, Path directory) throws Exception {
		Map<String, String[]> left = new LinkedHashMap<>();
		Map<String, String[]> right = new HashMap<>();
		for (String line : Files.readAllLines(directory.resolve("full-columns.csv"))) {
			String[] row = line.split(",");
			if (row[0].equals("site"))
				continue;
			// Column 1 is the dimension id. Any row not from Soul Society is treated as a mirror
			// row and must carry the suffix.
			boolean source = row[1].equals("bleachcraft:soul_society");
			String site = source ? row[0] : row[0].substring(0, row[0].length() - "_silbern".length());
			(source ? left : right).put(site + "," + row[2] + "," + row[3], row);
		}
		if (!left.keySet().equals(right.keySet()))
			throw new IllegalStateException("Parity FULL coordinate sets differ");
		long cells = 0;
		long matched = 0;
		long retained = 0;
		long unexplained = 0;
		List<Map<String, Object>> examples = new ArrayList<>();
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (Map.Entry<String, String[]> entry : left.entrySet()) {
			String[] row = entry.getValue();
			String[] mirror = right.get(entry.getKey());
			// Column 4 is native_ground_y, measured independently in each dimension.
			if (!row[4].equals(mirror[4]))
				throw new IllegalStateException("Paired native floors differ at " + entry.getKey());
			int x = Integer.parseInt(row[2]);
			int z = Integer.parseInt(row[3]);
			int floor = Integer.parseInt(row[4]);
			// x >> 4 floors toward negative infinity, so x = -1 maps to chunk -1, matching how the
			// chunk was generated.
			LevelChunk soulChunk = soul.getChunk(x >> 4, z >> 4);
			LevelChunk silbernChunk = silbern.getChunk(x >> 4, z >> 4);
			for (int y = floor + 1; y <= Math.min(floor + 53, soul.getMaxY()); y++) {
				cells++;
				pos.set(x, y, z);
				BlockState soulState = soulChunk.getBlockState(pos);
				BlockState silbernState = silbernChunk.getBlockState(pos);
				boolean soulPillar = pillarMaterial(soulState);
				boolean silbernPillar = pillarMaterial(silbernState);
				// Both sides pillar counts as matched, and neither side is counted only as an
				// examined cell. If just one side is pillar and the other is a leaf or log, it
				// counts as retained flora. Anything else is unexplained, and only the first 40
				// cases are kept as examples.
				if (soulPillar && silbernPillar)
					matched++;
				else if (soulPillar || silbernPillar) {
					BlockState other = soulPillar ? silbernState : soulState;
					if (other.is(BlockTags.LEAVES) || other.is(BlockTags.LOGS)) {
						retained++;
						continue;
					}
					unexplained++;
					if (examples.size() < 40)
						examples.add(Map.of("position", List.of(x, y, z), "native_floor", floor,
								"source", soulState.toString(), "silbern", silbernState.toString()));
				}
			}
		}
		return Map.of("matched_native_columns", left.size(), "examined_voxel_pairs", cells,
				"matching_pillar_material_pairs", matched,
				"pillar_material_vs_retained_log_or_leaf", retained,
				"unexplained_pillar_material_differences", unexplained,
				"unexplained_examples", examples,
				"definition", "Above each identical independent native floor through+53, compare stone/dirt/grass pillar material. A differing cell occupied by a leaf or log is explicitly retained flora; air, liquid or other differing material remains unexplained. This is local material evidence, not proof of every feature's identity.");
	}

	/**
	 * Pillar material means exactly stone, dirt or grass block. Other stone variants count as
	 * differing material.
	 */
	private static boolean pillarMaterial(BlockState state) {
		return state.is(Blocks.STONE) || state.is(Blocks.DIRT) || state.is(Blocks.GRASS_BLOCK);
	}

	/**
	 * Replay mode reads a manifest with a seed and sites of name plus [x, y, z] position, requires
	 * exactly two sites and records the file hash. Otherwise discovery scans a 257 by 257 grid,
	 * 66049 columns spaced 256 blocks apart.
	 */
	private static List<Site> sites(Sampler sampler, Path directory, Map<String, Object> report, long start) throws Exception {
		String input = System.getProperty("bleachcraft.jadeCliffsAuditSites", "");
		if (!input.isBlank()) {
			Path path = Path.of(input);
			JsonObject json = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
			if (json.get("seed").getAsLong() != SEED)
				throw new IllegalArgumentException("Replay sites have wrong seed");
			List<Site> sites = new ArrayList<>();
			for (JsonElement value : json.getAsJsonArray("sites")) {
				JsonObject row = value.getAsJsonObject();
				JsonArray pos = row.getAsJsonArray("position");
				sites.add(new Site(row.get("name").getAsString(),
						pos.get(0).getAsInt(), pos.get(1).getAsInt(), pos.get(2).getAsInt()));
			}
			if (sites.size() != 2)
				throw new IllegalArgumentException("Replay requires exactly two frozen Jade sites");
			report.put("replay_sites_sha256", hash(path));
			return sites;
		}
		List<Site> candidates = new ArrayList<>();
		int scanned = 0;
		try (BufferedWriter csv = Files.newBufferedWriter(directory.resolve("jade-candidates.csv"))) {
			csv.write("x,z,base_y,source_biome,jade_mask\n");
			for (int z = -32768; z <= 32768; z += 256) {
				budget(start);
				for (int x = -32768; x <= 32768; x += 256) {
					scanned++;
					// Cheap prefilter at two fixed planes. Only columns hitting Jade at y 224 or
					// 128 pay for a native height query.
					if (!JADE.equals(sampler.biome(x, 224, z)) && !JADE.equals(sampler.biome(x, 128, z)))
						continue;
					// Checked on each plane hit, so the run aborts once a hit arrives after 256
					// confirmed candidates.
					if (candidates.size() >= 256)
						throw new IllegalStateException("Discovery budget exceeds256 confirmed Jade candidates");
					int y = sampler.height(x, z);
					String biome = sampler.biome(x, y + 1, z);
					csv.write(x + "," + z + "," + y + "," + biome + "," + sampler.mask(x, y, z) + "\n");
					// A candidate is confirmed only when the biome just above its native surface
					// is also Jade. Unconfirmed hits still appear in the CSV.
					if (JADE.equals(biome))
						candidates.add(new Site("candidate", x, y, z));
				}
			}
		}
		report.put("discovery", Map.of("source_columns", scanned,
				"confirmed_native_jade_candidates", candidates.size(), "radius", 32768,
				"step", 256, "planes", List.of(224, 128)));
		// Highest native surface first, with ties broken by squared distance from the origin.
		candidates.sort(Comparator.comparingInt(Site::y).reversed()
				.thenComparingLong(s -> (long) s.x * s.x + (long) s.z * s.z));
		if (candidates.isEmpty())
			throw new IllegalStateException("No actual native Jade terrain found");
		Site first = ascend(sampler, candidates.getFirst(), "jade_high", start);
		// The second seed is the candidate nearest the origin that lies more than 1024 blocks from
		// the ascended first site, compared as squared distances. orElseThrow aborts if no
		// candidate qualifies.
		Site secondStart = candidates.stream().filter(s -> distance(s, first) > 1024L * 1024L)
				.min(Comparator.comparingLong(s -> (long) s.x * s.x + (long) s.z * s.z)).orElseThrow();
		Site second = ascend(sampler, secondStart, "jade_near_origin", start);
		List<Site> sites = List.of(first, second);
		List<Map<String, Object>> rows = sites.stream().map(s -> Map.<String, Object>of(
				"name", s.name, "position", List.of(s.x, s.y, s.z), "source_id", JADE)).toList();
		// Same shape the replay branch reads (seed, and sites with name and position), so this
		// file can be fed back through bleachcraft.jadeCliffsAuditSites.
		write(directory.resolve("jade-sites.json"), Map.of("schema_version", 1, "seed", SEED, "sites", rows));
		return sites;
	}

	/**
	 * Greedy hill climb on a 16-block lattice. Each round moves to the strictly highest of the 8
	 * neighbours whose surface biome is Jade. It stops when none is higher or after 24 rounds, at
	 * most 384 blocks per axis.
	 */
	private static Site ascend(Sampler sampler, Site initial, String name, long start) {
		Site current = initial;
		for (int iteration = 0; iteration < 24; iteration++) {
			budget(start);
			Site best = current;
			for (int dz : new int[]{-16, 0, 16})
				for (int dx : new int[]{-16, 0, 16}) {
					if (dx == 0 && dz == 0)
						continue;
					int x = current.x + dx;
					int z = current.z + dz;
					int y = sampler.height(x, z);
					if (y > best.y && JADE.equals(sampler.biome(x, y + 1, z)))
						best = new Site(name, x, y, z);
				}
			// Identity comparison works because best is only ever reassigned to a newly built
			// Site.
			if (best == current)
				break;
			current = best;
		}
		return new Site(name, current.x, current.y, current.z);
	}

	/**
	 * Samples the native grid and, when mirror is given, counts points where the mirror's native
	 * height differs. It then runs fullOnly and attaches grid statistics and the mismatch count. A
	 * non-zero count also goes into failures.
	 */
	private static Map<String, Object> region(Sampler sampler, Site site, int fullRadius, Sampler mirror,
			BufferedWriter base, BufferedWriter full, long start, List<String> failures) throws Exception {
		List<Point> points = new ArrayList<>();
		int mismatch = 0;
		for (int z = site.z - RADIUS; z <= site.z + RADIUS; z += STEP) {
			budget(start);
			for (int x = site.x - RADIUS; x <= site.x + RADIUS; x += STEP) {
				int y = sampler.height(x, z);
				String biome = sampler.biome(x, y + 1, z);
				points.add(new Point(x, z, y, biome));
				base.write(site.name + "," + sampler.level.dimension().identifier() + "," + SEED + "," +
						x + "," + z + "," + y + "," + biome + "," + sampler.mask(x, y, z) + "\n");
				if (mirror != null) {
					int wy = mirror.height(x, z);
					if (wy != y)
						mismatch++;
					base.write(site.name + "," + mirror.level.dimension().identifier() + "," + SEED + "," +
							x + "," + z + "," + wy + "," + mirror.biome(x, wy + 1, z) + "," + mirror.mask(x, wy, z) + "\n");
				}
			}
		}
		// Flushes native rows before the slow FULL generation, which may hit the budget and throw.
		base.flush();
		Map<String, Object> result = fullOnly(sampler, site, fullRadius, full, start);
		result.put("native_grid", stats(points, STEP));
		// For the Overworld sampler the owned biome is the biomesoplenty id, and for the mirrored
		// dimensions it is JADE.
		result.put("native_owned_grid", stats(points.stream().filter(p -> p.biome.equals(sampler.level == sampler.level.getServer().overworld()
				? "biomesoplenty:jade_cliffs" : JADE)).toList(), STEP));
		result.put("mirror_native_height_mismatches", mirror == null ? null : mismatch);
		if (mismatch != 0)
			failures.add("Silbern native height differs in " + site.name + ": " + mismatch);
		return result;
	}

	/**
	 * Forces the (2r+1)² chunks around the site's chunk to FULL status. It scans each column down
	 * from the WORLD_SURFACE heightmap to the first motion-blocking, fluid-free block that is not
	 * leaves, a log or a snow layer. Raise is that ground minus native height, so native 120 and
	 * ground 131 give 11, which is stored as raised.
	 */
	private static Map<String, Object> fullOnly(Sampler sampler, Site site, int radius, BufferedWriter csv, long start) throws Exception {
		Map<String, Object> report = new LinkedHashMap<>();
		List<Point> points = new ArrayList<>();
		Map<String, Integer> blocks = new TreeMap<>();
		Map<String, Integer> biomes = new TreeMap<>();
		Map<Long, Point> raised = new HashMap<>();
		List<Integer> raises = new ArrayList<>();
		long leaves = 0;
		long logs = 0;
		long plants = 0;
		int canopyColumns = 0;
		for (int cz = (site.z >> 4) - radius; cz <= (site.z >> 4) + radius; cz++)
			for (int cx = (site.x >> 4) - radius; cx <= (site.x >> 4) + radius; cx++) {
				budget(start);
				// create=true makes the chunk source load or generate the chunk up to FULL before
				// returning.
				LevelChunk chunk = (LevelChunk) sampler.level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, true);
				if (chunk == null)
					throw new IllegalStateException("FULL target missing");
				BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
				for (int z = cz << 4; z < (cz << 4) + 16; z++)
					for (int x = cx << 4; x < (cx << 4) + 16; x++) {
						int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
						// Sentinel below the world. It stays when no qualifying block exists in
						// the column.
						int ground = sampler.level.getMinY() - 1;
						for (int y = top; y >= sampler.level.getMinY(); y--) {
							BlockState state = chunk.getBlockState(cursor.set(x, y, z));
							if (!state.blocksMotion() || !state.getFluidState().isEmpty()
									|| state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)
									|| state.is(Blocks.SNOW))
								continue;
							ground = y;
							break;
						}
						String biome = sampler.level.getBiome(new BlockPos(x, ground + 1, z)).unwrapKey().orElseThrow().identifier().toString();
						String block = BuiltInRegistries.BLOCK.getKey(chunk.getBlockState(cursor.set(x, ground, z)).getBlock()).toString();
						int lc = 0;
						int logc = 0;
						int pc = 0;
						for (int y = ground + 1; y <= top; y++) {
							BlockState state = chunk.getBlockState(cursor.set(x, y, z));
							if (state.is(BlockTags.LEAVES))
								lc++;
							else if (state.is(BlockTags.LOGS))
								logc++;
							else if (!state.isAir() && state.getFluidState().isEmpty() && !state.is(Blocks.SNOW))
								pc++;
						}
						int nativeY = sampler.height(x, z);
						int raise = ground - nativeY;
						raises.add(raise);
						// Only columns raised 8 or more enter component detection. Every raise,
						// including negative ones, feeds the quantiles.
						if (raise >= 8)
							raised.put(key(x, z), new Point(x, z, raise, biome));
						leaves += lc;
						logs += logc;
						plants += pc;
						if (lc > 0)
							canopyColumns++;
						blocks.merge(block, 1, Integer::sum);
						biomes.merge(biome, 1, Integer::sum);
						points.add(new Point(x, z, ground, biome));
						csv.write(site.name + "," + sampler.level.dimension().identifier() + "," + x + "," + z +
								"," + nativeY + "," + ground + "," + raise + "," + top + "," + biome + "," +
								block + "," + lc + "," + logc + "," + pc + "\n");
					}
			}
		csv.flush();
		report.put("site", site);
		report.put("dimension", sampler.level.dimension().identifier().toString());
		// Radius 1 gives 9 chunks and radius 0 gives 1.
		report.put("full_chunks", (2 * radius + 1) * (2 * radius + 1));
		report.put("full_ground", stats(points, 1));
		report.put("actual_biome_columns", biomes);
		report.put("ground_blocks", blocks);
		report.put("vegetation", Map.of("leaves_above_ground", leaves,
				"logs_above_ground", logs, "other_nonfluid_blocks_above_ground", plants,
				"canopy_columns", canopyColumns, "total_columns", points.size()));
		// quantiles indexes by position and needs sorted input.
		raises.sort(Integer::compare);
		report.put("ground_minus_native_min_p10_median_p90_max", quantiles(raises));
		// Bounds are passed in chunk coordinates. raisedComponents converts them to block edges
		// for truncation checks.
		report.put("raised_components", raisedComponents(raised,
				(site.x >> 4) - radius, (site.z >> 4) - radius,
				(site.x >> 4) + radius, (site.z >> 4) + radius));
		report.put("raised_component_definition",
				"4-connected FULL ground columns at least8 above their independent native floor; shape statistics describe relief and do not independently attribute a configured feature. Components touching the inspected48x48 (or16x16 mirror) boundary are explicitly truncated.");
		return report;
	}

	/**
	 * Flood fill over 4-connected neighbours on a copy of the raised map. Each column is removed
	 * when first reached, so it joins exactly one component. The growing list with a moving index
	 * serves as a BFS queue.
	 */
	private static List<Map<String, Object>> raisedComponents(Map<Long, Point> input, int minCx, int minCz, int maxCx, int maxCz) {
		Map<Long, Point> remaining = new HashMap<>(input);
		List<Map<String, Object>> result = new ArrayList<>();
		while (!remaining.isEmpty()) {
			// Start points follow HashMap iteration order, which only affects the order of
			// components that tie on max_raise after sorting.
			Point first = remaining.values().iterator().next();
			List<Point> queue = new ArrayList<>();
			queue.add(first);
			remaining.remove(key(first.x, first.z));
			int minX = first.x;
			int maxX = first.x;
			int minZ = first.z;
			int maxZ = first.z;
			// In the raised map a Point's y holds the raise, not a height.
			int maxRaise = first.y;
			for (int i = 0; i < queue.size(); i++) {
				Point p = queue.get(i);
				minX = Math.min(minX, p.x);
				maxX = Math.max(maxX, p.x);
				minZ = Math.min(minZ, p.z);
				maxZ = Math.max(maxZ, p.z);
				maxRaise = Math.max(maxRaise, p.y);
				for (int[] offset : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
					Point next = remaining.remove(key(p.x + offset[0], p.z + offset[1]));
					if (next != null)
						queue.add(next);
				}
			}
			// A component is truncated when its block bounds touch the inspected area's edge. For
			// minCx -3 that edge is x = -48, and for maxCx -1 it is x = -1.
			boolean truncated = minX == minCx << 4 || minZ == minCz << 4
					|| maxX == (maxCx << 4) + 15 || maxZ == (maxCz << 4) + 15;
			result.add(Map.of("columns", queue.size(), "width_x", maxX - minX + 1,
					"width_z", maxZ - minZ + 1, "max_raise", maxRaise,
					"bounds_xz", List.of(minX, minZ, maxX, maxZ),
					"boundary_truncated", truncated));
		}
		result.sort(Comparator.comparingInt(row -> -((Number) row.get("max_raise")).intValue()));
		return result;
	}

	/**
	 * Samples four 9 by 9 native grids (81 columns each, 324 total) at 16-block spacing. Three use
	 * the main sampler, and the (3400, 120) grid uses the canyon-seeded one. It counts columns
	 * where the Jade mask is exactly zero.
	 */
	private static Map<String, Object> controls(Sampler current, ServerLevel soul, Path directory, long start) throws Exception {
		Sampler canyon = new Sampler(soul, CANYON_SEED);
		int zeroMask = 0;
		int count = 0;
		try (BufferedWriter csv = Files.newBufferedWriter(directory.resolve("control-heights.csv"))) {
			csv.write("control,seed,x,z,base_y,source_biome,jade_mask\n");
			for (int[] center : new int[][]{{0, 0}, {8192, 8192}, {-8192, -8192}, {3400, 120}}) {
				boolean old = center[0] == 3400;
				Sampler sampler = old ? canyon : current;
				for (int z = center[1] - 64; z <= center[1] + 64; z += 16)
					for (int x = center[0] - 64; x <= center[0] + 64; x += 16) {
						budget(start);
						int y = sampler.height(x, z);
						double mask = sampler.mask(x, y, z);
						if (mask == 0.0)
							zeroMask++;
						count++;
						csv.write((old ? "old_canyon" : "control_" + center[0]) + "," +
								(old ? CANYON_SEED : SEED) + "," + x + "," + z + "," + y + "," +
								sampler.biome(x, y + 1, z) + "," + mask + "\n");
					}
			}
		}
		return Map.of("native_columns", count, "zero_jade_mask_columns", zeroMask,
				"comparison", "Compare exact coordinate rows against baseline; controls do not assert that every selected location is outside Jade until its mask is measured.");
	}

	/**
	 * Builds height quantiles and edge deltas between each point and its +step neighbours in x and
	 * z. A full 33 by 33 grid yields 2 × 33 × 32 = 2112 edges. A delta of at least step means a
	 * grade of 1 or more, and at least 3 × step means a grade of 3 or more.
	 */
	private static Map<String, Object> stats(List<Point> points, int step) {
		if (points.isEmpty())
			return Map.of("columns", 0);
		List<Integer> heights = points.stream().map(Point::y).sorted().toList();
		Map<Long, Point> grid = new HashMap<>();
		// Points sharing a coordinate overwrite each other here, so only the last one serves as a
		// neighbour.
		points.forEach(point -> grid.put(key(point.x, point.z), point));
		List<Integer> deltas = new ArrayList<>();
		for (Point p : points)
			for (Point next : new Point[]{grid.get(key(p.x + step, p.z)), grid.get(key(p.x, p.z + step))})
				if (next != null)
					deltas.add(Math.abs(p.y - next.y));
		deltas.sort(Integer::compare);
		return Map.of("columns", points.size(), "height_min_p10_median_p90_max", quantiles(heights),
				"edge_step", step, "edges", deltas.size(),
				"edge_delta_min_p10_median_p90_max", quantiles(deltas),
				"edges_grade_at_least1", deltas.stream().filter(n -> n >= step).count(),
				"edges_grade_at_least3", deltas.stream().filter(n -> n >= step * 3).count());
	}

	/**
	 * Lower nearest-rank indices. For 1089 sorted values it picks indices 0, 108, 544, 979 and
	 * 1088. Empty input gives an empty list.
	 */
	private static List<Integer> quantiles(List<Integer> sorted) {
		if (sorted.isEmpty())
			return List.of();
		return List.of(sorted.getFirst(), sorted.get((sorted.size() - 1) / 10), sorted.get((sorted.size() - 1) / 2),
				sorted.get((sorted.size() - 1) * 9 / 10), sorted.getLast());
	}

	private static long key(int x, int z) {
		// x fills the high 32 bits. Masking z stops a negative z from sign-extending over them, so
		// x = 1, z = -1 gives 0x00000001FFFFFFFF.
		return ((long) x << 32) ^ (z & 0xffffffffL);
	}

	/**
	 * Squared distance in long arithmetic, so coordinates near ±32768 cannot overflow int.
	 */
	private static long distance(Site a, Site b) {
		long x = (long) a.x - b.x;
		long z = (long) a.z - b.z;
		return x * x + z * z;
	}

	/**
	 * Wall-clock limit measured from the start of onServerStarted. Loops call it often so a slow
	 * FULL generation aborts with an error status.
	 */
	private static void budget(long start) {
		if ((System.nanoTime() - start) / 1_000_000_000.0 > 900.0)
			throw new IllegalStateException("Jade audit exceeded900 seconds");
	}

	private static void save(Path dir, Map<String, Object> report) throws Exception {
		// Overwrites the whole report each call, so the file always holds the latest full state.
		write(dir.resolve("jade-terrain.json"), report);
	}

	private static void write(Path file, Object object) throws Exception {
		Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(object) + "\n",
				StandardCharsets.UTF_8);
	}

	/**
	 * Streams the file in 64 KiB blocks and returns lowercase hex.
	 */
	private static String hash(Path path) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try (InputStream stream = Files.newInputStream(path)) {
			byte[] buffer = new byte[65536];
			int n;
			while ((n = stream.read(buffer)) != -1)
				digest.update(buffer, 0, n);
		}
		return HexFormat.of().formatHex(digest.digest());
	}

	/**
	 * y is the native surface height at the site's column.
	 */
	private record Site(String name, int x, int y, int z) {
	}

	/**
	 * y is reused: native height in region, FULL ground in fullOnly, and raise in the
	 * raised-column map.
	 */
	private record Point(int x, int z, int y, String biome) {
	}

	/**
	 * Queries a level's noise-based generator directly for base height, biome and Jade mask
	 * without generating chunks. The seed selects which RandomState those queries use.
	 */
	private static final class Sampler {
		final ServerLevel level;
		final NoiseBasedChunkGenerator generator;
		final RandomState random;
		final DensityFunction jade;

		Sampler(ServerLevel level, long seed) {
			this.level = level;
			// Cast through Object. A level whose generator is not noise-based throws
			// ClassCastException here.
			this.generator = (NoiseBasedChunkGenerator) (Object) level.getChunkSource().getGenerator();
			// Reuses the level's random state when the seeds match. Otherwise it builds one from
			// the level's noise settings and the given seed.
			this.random = level.getSeed() == seed ? level.getChunkSource().randomState()
					: RandomState.create(generator.generatorSettings().value(),
					level.registryAccess().lookupOrThrow(Registries.NOISE), seed);
			// Only the two mirrored dimensions have the mask. Elsewhere jade is null and mask
			// returns 0.0.
			if (level.dimension().equals(BleachDimensions.SOUL_SOCIETY) || level.dimension().equals(BleachDimensions.SILBERN)) {
				DensityFunction raw = level.registryAccess()
						.lookupOrThrow(Registries.DENSITY_FUNCTION)
						.getOrThrow(ResourceKey.create(Registries.DENSITY_FUNCTION,
								Identifier.parse("bleachcraft:soul_society/jade_cliffs_mask")))
						.value();
				// Rebind every noise in the mask to this sampler's random state
				this.jade = raw.mapAll(new DensityFunction.Visitor() {
					@Override
					public DensityFunction apply(DensityFunction value) {
						// Non-noise nodes pass through unchanged, so only noise holders are
						// replaced.
						return value;
					}

					@Override
					public DensityFunction.NoiseHolder visitNoise(DensityFunction.NoiseHolder noise) {
						Holder<net.minecraft.world.level.levelgen.synth.NormalNoise.NoiseParameters> parameters =
								noise.noiseData();
						return new DensityFunction.NoiseHolder(parameters,
								random.getOrCreateNoise(parameters.unwrapKey().orElseThrow()));
					}
				});
			} else {
				this.jade = null;
			}
		}

		int height(int x, int z) {
			// getBaseHeight gives the first free y above the top solid block of the worldgen
			// ocean-floor heightmap. Subtracting 1 gives the top solid block itself.
			return generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, random) - 1;
		}

		String biome(int x, int y, int z) {
			// Noise biomes are indexed in 4-block quart units, so x = 7 becomes quart 1 and x = -1
			// becomes quart -1.
			return generator.getBiomeSource().getNoiseBiome(x >> 2, y >> 2, z >> 2, random.sampler())
					.unwrapKey().orElseThrow().identifier().toString();
		}

		double mask(int x, int y, int z) {
			// Evaluates the rebound mask at one block position.
			return jade == null ? 0.0 : jade.compute(new DensityFunction.SinglePointContext(x, y, z));
		}
	}
}
