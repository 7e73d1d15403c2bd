/*
 * Runs a one-shot acceptance audit of the Hueco Mundo dimension after the server starts, then
 * stops the server. started() gates on system properties and checks biome reachability across
 * fixed seeds. It then loads FULL chunks around discovered sites, the origin descent and the
 * chambers, runs the companion check classes, scans every loaded block and writes report.json.
 * Before the report is final, it hands a few force-loaded chunks to tick() through the static
 * pending field. tick() rescans them after 80 server ticks, rewrites the report and halts. All
 * chunk loading goes through get(), which shares one cache map per run.
 */
package net.mcreator.bleachcraft.worldgen.hueco;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.registry.BleachBlocks;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.registry.HuecoGeologyBlocks;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Bounded, opt-in startup validation for Hueco dimension acceptance. */
@EventBusSubscriber(modid = "bleachcraft")
public final class HuecoWorldgenAudit {
	/**
	 * Biome paths without namespace, read once at class load; any failure to read the catalog
	 * fails class initialisation.
	 */
	private static final Set<String> EXPECTED = expectedCatalog();
	/**
	 * Block paths matched only against the minecraft namespace; counting any of them in generated
	 * chunks marks the palette as wrong.
	 */
	private static final Set<String> UNWANTED_GEOLOGY = Set.of("stone", "cobblestone", "deepslate",
			"cobbled_deepslate", "granite", "diorite", "andesite", "tuff", "gravel", "dripstone_block",
			"pointed_dripstone", "blackstone");
	/**
	 * Handoff from started() to tick(). It is non-null only after a full run that reached the
	 * forcing step, and tick() clears it before doing its work.
	 */
	private static PendingTicks pending;

	private HuecoWorldgenAudit() {
	}

	/**
	 * A discovered biome sample: the biome path and the probe position where it was confirmed. For
	 * surface biomes, y is the probe height, not the final terrain height.
	 */
	private record Site(String biome, int x, int y, int z) {
	}

	/**
	 * Everything tick() needs to finish the report: the forced chunks, the shared report and
	 * failures objects, and the output directory.
	 */
	private static final class PendingTicks {
		final ServerLevel level;
		final List<LevelChunk> chunks;
		final Map<String, Object> report;
		final List<String> failures;
		final Path output;
		/**
		 * Server ticks seen since the handoff; tick() acts once this reaches 80.
		 */
		int ticks;

		PendingTicks(ServerLevel level, List<LevelChunk> chunks, Map<String, Object> report,
				List<String> failures, Path output) {
			this.level = level;
			this.chunks = chunks;
			this.report = report;
			this.failures = failures;
			this.output = output;
		}
	}

	@SubscribeEvent
	public static void started(ServerStartedEvent event) {
		// The whole audit is opt-in: without -Dbleachcraft.huecoAudit=true the server starts
		// normally and nothing is written.
		if (!Boolean.getBoolean("bleachcraft.huecoAudit"))
			return;
		MinecraftServer server = event.getServer();
		var report = new LinkedHashMap<String, Object>();
		var failures = new ArrayList<String>();
		// Output directory, relative to the working directory unless the property gives an
		// absolute path.
		Path output = Path.of(System.getProperty("bleachcraft.huecoAuditDir", "hueco-audit"));
		long started = System.nanoTime();
		try {
			Files.createDirectories(output);
			ServerLevel level = Objects.requireNonNull(server.getLevel(BleachDimensions.HUECO_MUNDO));
			// Later code calls the noise-generator-only methods generatorSettings, getBaseHeight
			// and getBaseColumn, so a Hueco level with another generator type throws here and
			// lands in the catch block as a failure.
			var generator = (NoiseBasedChunkGenerator) (Object) level.getChunkSource().getGenerator();
			report.put("seed", level.getSeed());
			report.put("bop", ModList.get().isLoaded("biomesoplenty"));
			var environment = HuecoEnvironmentChecks.inspect(level);
			report.put("environment", environment);
			// Companion checks report a "passed" entry; anything other than Boolean.TRUE,
			// including a missing key, counts as failure.
			if (!Boolean.TRUE.equals(environment.get("passed")))
				failures.add("Night/weather environment check failed");

			var all = new LinkedHashMap<String, Map<String, Site>>();
			Map<String, Site> actual = null;
			// Each fixed seed gets a fresh RandomState from the dimension's own noise settings, so
			// reachability is tested without generating any chunks. The level's real seed is only
			// reused if it happens to be one of these five.
			for (long seed : new long[] { 0, 1, 42, 12345, -2026 }) {
				var state = RandomState.create(generator.generatorSettings().value(),
						level.registryAccess().lookupOrThrow(Registries.NOISE), seed);
				var layout = Objects.requireNonNull(HuecoDensity.from(state), "Hueco depth function binding");
				var sites = discover(generator, state, layout);
				all.put(Long.toString(seed), sites);
				// Set equality, so both a missing expected biome and an extra unexpected one fail
				// the seed.
				if (!sites.keySet().equals(EXPECTED))
					failures.add("Unreachable catalog seed " + seed + ": " + sites.keySet());
				// Reuses the discovery for the running world when its seed is in the fixed list;
				// otherwise it is recomputed below with the level's real RandomState.
				if (seed == level.getSeed())
					actual = sites;
			}
			report.put("biome_sites", all);
			if (Boolean.getBoolean("bleachcraft.huecoRegionMeasurements"))
				report.put("region_measurements", HuecoRegionMeasurements.inspect(level));
			// Measurement-only runs return here, but the finally block still writes the report and
			// halts, because pending is still null.
			if (Boolean.getBoolean("bleachcraft.huecoMeasurementsOnly"))
				return;
			var state = level.getChunkSource().randomState();
			var layout = Objects.requireNonNull(HuecoDensity.from(state));
			if (actual == null)
				actual = discover(generator, state, layout);
			// Writes layout.csv using the running world's RandomState, not the fixed test seeds.
			writeMap(output, generator, state, layout);

			// Chunk cache keyed by packed chunk coordinates. Insertion order is load order, and
			// the block scans later iterate in that order.
			var chunks = new LinkedHashMap<Long, LevelChunk>();
			var regions = new ArrayList<Map<String, Object>>();
			boolean reverse = Boolean.getBoolean("bleachcraft.huecoAuditReverse");
			report.put("reverse", reverse);
			var orderedSites = new ArrayList<>(actual.values());
			if (reverse)
				Collections.reverse(orderedSites);
			for (Site site : orderedSites) {
				long start = System.nanoTime();
				// Broad biomes get a 5x5 chunk window (span 2). Others get a 3x1 strip, because
				// the x range never drops below ±1 while z uses span directly, e.g. span 0 loads
				// (cx-1..cx+1, cz).
				int span = site.biome.equals("bone_wastes") || site.biome.equals("fossil_chasms")
						|| site.biome.contains("spikes") ? 2 : 0;
				// With reverse set, offsets are visited in mirrored order. This changes the order
				// of neighbour generation around each site, which shows up as different landform
				// digests only if generation depends on load order.
				for (int dz = -span; dz <= span; dz++)
					for (int i = -Math.max(1, span); i <= Math.max(1, span); i++)
						get(level, chunks, (site.x >> 4) + (reverse ? -i : i),
								(site.z >> 4) + (reverse ? -dz : dz));
				// Analytic ocean-floor height from the generator, computed without reading the
				// loaded chunk blocks.
				int h = generator.getBaseHeight(site.x, site.z, Heightmap.Types.OCEAN_FLOOR_WG,
						level, state);
				// Cavern biomes are checked at their discovered underground y. Surface biomes are
				// checked at the analytic floor height, so a surface site only matches when the
				// biome at real ground level agrees.
				String real = level.getBiome(new BlockPos(site.x,
								site.biome.endsWith("caverns") ? site.y : h, site.z))
						.unwrapKey().orElseThrow().identifier().getPath();
				if (!real.equals(site.biome))
					failures.add("FULL habitat mismatch " + site + " -> " + real);
				regions.add(Map.<String, Object>of("site", site, "base_height", h,
                        "full_ms", (System.nanoTime() - start) / 1e6));
			}
			report.put("full_regions", regions);

			// Region (0,0) holds the origin descent path and its chambers. The walk below checks
			// that the path can be traversed on foot in the generated world.
			var origin = layout.region(0, 0);
			var steps = new ArrayList<Map<String, Object>>();
			int checked = 0;
			int blocked = 0;
			// Walks each consecutive pair of descent points. previous resets per segment, so step
			// height is compared only within a segment.
			for (int i = 1; i < origin.descent().size(); i++) {
				var a = origin.descent().get(i - 1);
				var b = origin.descent().get(i);
				double length = Math.hypot(b.x() - a.x(), b.z() - a.z());
				int previous = Integer.MIN_VALUE;
				// Samples roughly once per block along the segment. For length 10.5, n runs 0..11
				// and the last t is clamped to 1, so the endpoint b itself is sampled.
				for (int n = 0; n <= Math.ceil(length); n++) {
					double t = Math.min(1, n / length);
					int x = (int) Math.round(a.x() + (b.x() - a.x()) * t);
					int z = (int) Math.round(a.z() + (b.z() - a.z()) * t);
					var col = layout.column(x, z);
					int floor = (int) col.routeFloor();
					boolean clear = true;
					// A sample is clear only if every column in the 3x3 around it has a route
					// floor within one block of the centre, has a non-air block at that floor, and
					// has three blocks of collision-free headroom above it.
					for (int dx = -1; dx <= 1; dx++)
						for (int dz = -1; dz <= 1; dz++) {
							get(level, chunks, (x + dx) >> 4, (z + dz) >> 4);
							var nearby = layout.column(x + dx, z + dz);
							int adjacentFloor = (int) nearby.routeFloor();
							if (Math.abs(adjacentFloor - floor) > 1 || level.getBlockState(
									new BlockPos(x + dx, adjacentFloor, z + dz)).isAir())
								clear = false;
							for (int dy = 1; dy <= 3; dy++)
								if (!level.getBlockState(new BlockPos(x + dx, adjacentFloor + dy, z + dz))
										.getCollisionShape(level, new BlockPos(x + dx, adjacentFloor + dy, z + dz))
										.isEmpty())
									clear = false;
						}
					// Also rejects a rise or drop of more than one block between consecutive
					// samples, which a walking player could not step over.
					if (previous != Integer.MIN_VALUE && Math.abs(floor - previous) > 1)
						clear = false;
					previous = floor;
					checked++;
					if (!clear)
						blocked++;
					// && binds tighter than ||: every 32nd sample is always recorded, while
					// blocked samples are only added while fewer than 300 entries exist.
					if (n % 32 == 0 || !clear && steps.size() < 300)
						steps.add(Map.<String, Object>of("x", x, "y", floor + 1, "z", z,
                                "clear", clear));
				}
			}
			var landing = origin.descent().getLast();
			var landingColumn = layout.column((int) landing.x(), (int) landing.z());
			var firstChamber = origin.chambers().getFirst();
			// The landing must sit in forest space eight blocks above the route floor, with more
			// than 24 blocks between floor and roof. Any chamber centre that lies on the route
			// fails the check below.
			boolean endsInside = landingColumn.forest(landingColumn.routeFloor() + 8)
					&& landingColumn.roof() - landingColumn.routeFloor() > 24;
			boolean interiorReserved = origin.chambers().stream().anyMatch(c -> layout.column(
					(int) c.x(), (int) c.z()).route());
			report.put("entrance", Map.<String, Object>of("checked_steps", checked,
					"blocked_steps", blocked, "samples", steps,
					"terminal_x", landing.x(), "terminal_z", landing.z(),
					"terminal_floor", landingColumn.routeFloor(), "ends_inside_chamber", endsInside,
					"chamber_centers_reserved", interiorReserved,
					"terminal_distance_from_center", Math.hypot(landing.x() - firstChamber.x(),
							landing.z() - firstChamber.z())));
			if (!endsInside || interiorReserved)
				failures.add("Descent must end in the first chamber without crossing its interior");
			if (blocked > 0)
				failures.add("Blocked on-foot descent samples: " + blocked);

			long fluids = 0, logs = 0, bones = 0, ore = 0, basalAir = 0, dirt = 0, gray = 0;
			long whiteDripstone = 0, red = 0;
			var chamberChecks = new ArrayList<Map<String, Object>>();
			for (var c : origin.chambers()) {
				// Probes a column offset 45 blocks in z from each chamber centre, counting
				// interior air and solid blocks in the 32 layers starting at ceil(roof).
				int x = (int) c.x(), z = (int) c.z() + 45;
				get(level, chunks, x >> 4, z >> 4);
				var col = layout.column(x, z);
				int air = 0, roofSolid = 0;
				for (int y = (int) Math.floor(col.floor()) + 1; y < col.roof(); y++)
					if (level.getBlockState(new BlockPos(x, y, z)).isAir())
						air++;
				for (int y = (int) Math.ceil(col.roof()); y < (int) Math.ceil(col.roof()) + 32; y++)
					if (!level.getBlockState(new BlockPos(x, y, z)).isAir())
						roofSolid++;
				chamberChecks.add(Map.<String, Object>of("x", x, "z", z, "floor", col.floor(),
						"roof", col.roof(), "air", air, "roof_solid", roofSolid,
						"intentional_breach", col.exposed()));
				// Unexposed chambers need all 32 layers above the roof to be solid; a single air
				// block fails. Chambers marked exposed are intentional breaches and are exempt.
				if (!col.exposed() && roofSolid < 32)
					failures.add("Chamber roof protection at " + x + "," + z);
			}
			report.put("chambers", chamberChecks);
			// Adds its own FULL chunks to the shared cache, so the full-block scan below also
			// covers the breach footprint.
			var breaches = inspectExposedBreaches(level, generator, state, layout, chunks, reverse);
			report.put("exposed_breaches", breaches);
			if (!Boolean.TRUE.equals(breaches.get("passed")))
				failures.add("Exposed cavern acceptance: " + breaches.get("failures"));
			var landmarks = HuecoLandformChecks.inspect(level);
			report.put("landmarks", landmarks);
			if (!Boolean.TRUE.equals(landmarks.get("passed")))
				failures.add("Natural landmark acceptance: " + landmarks.get("failures"));
			var geology = HuecoGeologyChecks.inspect(level);
			report.put("geology", geology);
			if (!Boolean.TRUE.equals(geology.get("passed")))
				failures.add("White geology behavior: " + geology.get("failures"));
			var fauna = HuecoFaunaChecks.inspect(level);
			report.put("fauna", fauna);
			if (!Boolean.TRUE.equals(fauna.get("passed")))
				failures.add("Fauna acceptance: " + fauna.get("failures"));

			// Sorted by the "cx,cz" string, so digest order in the report does not depend on load
			// order or the reverse flag.
			var landforms = new TreeMap<String, String>();
			var pos = new BlockPos.MutableBlockPos();
			for (var chunk : chunks.values()) {
				// FNV-style digest over landform block positions
				long digest = 0xcbf29ce484222325L;
				for (int x = chunk.getPos().getMinBlockX(); x <= chunk.getPos().getMaxBlockX(); x++)
					for (int z = chunk.getPos().getMinBlockZ(); z <= chunk.getPos().getMaxBlockZ(); z++)
						for (int y = -64; y < 320; y++) {
							pos.set(x, y, z);
							var block = chunk.getBlockState(pos);
							if (!block.getFluidState().isEmpty())
								fluids++;
							if (block.is(BlockTags.LOGS))
								logs++;
							if (block.is(Blocks.BONE_BLOCK))
								bones++;
							if (y <= -41 && block.isAir())
								basalAir++;
							if (block.is(BlockTags.DIRT))
								dirt++;
							String blockId = BuiltInRegistries.BLOCK.getKey(block.getBlock()).toString();
							// substring(10) strips the ten-character "minecraft:" prefix, leaving
							// the path to compare with UNWANTED_GEOLOGY.
							if (blockId.startsWith("minecraft:")
									&& UNWANTED_GEOLOGY.contains(blockId.substring(10)))
								gray++;
							if (blockId.equals("bleachcraft:white_pointed_dripstone"))
								whiteDripstone++;
							if (block.is(Blocks.CONCRETE.pick(DyeColor.RED)))
								red++;
							if (!block.isAir() && BuiltInRegistries.BLOCK.getKey(block.getBlock())
									.getPath().contains("ore"))
								ore++;
							// Only three block kinds feed the digest, each tagged 1, 2 or 3, so
							// other blocks changing leaves it unchanged. Iteration order is fixed
							// x, z, y, so identical placements give identical digests.
							int type = block.is(Blocks.STRIPPED_PALE_OAK_WOOD) ? 1 : block.is(Blocks.BONE_BLOCK) ? 2
									: block.is(BleachBlocks.WEATHERED_QUARTZ.get()) ? 3 : 0;
							if (type != 0)
								digest = (digest ^ y ^ x * 31L ^ z * 17L ^ type) * 0x100000001b3L;
						}
				// Printed unsigned in hex so the values in the report are never negative.
				landforms.put(chunk.getPos().x() + "," + chunk.getPos().z(), Long.toUnsignedString(digest, 16));
			}
			report.put("landform_digests", landforms);
			report.put("full_chunk_count", chunks.size());
			report.put("fluid_blocks", fluids);
			report.put("logs", logs);
			report.put("bone_blocks", bones);
			report.put("ore_blocks", ore);
			report.put("basal_air", basalAir);
			report.put("dirt_blocks", dirt);
			report.put("unwanted_gray_geology", gray);
			report.put("white_pointed_dripstone", whiteDripstone);
			report.put("red_concrete", red);
			if (dirt > 0 || gray > 0)
				failures.add("Non-pale generated geology dirt=" + dirt + " gray=" + gray);
			if (whiteDripstone == 0)
				failures.add("No actual white pointed dripstone in the sampled caverns");
			if (fluids != 0 || basalAir != 0)
				failures.add("Dry/basal regression fluids=" + fluids + " basalAir=" + basalAir);
			if (logs == 0 || bones == 0 || ore == 0)
				failures.add("Missing decoration/ores: " + logs + "," + bones + "," + ore);
			report.put("new_item_names", List.of(
					BleachItems.SALT_CRUST.get().getDescriptionId(),
					BleachItems.WEATHERED_QUARTZ.get().getDescriptionId()));
			if (!BleachItems.SALT_CRUST.get().getDescriptionId()
					.equals("block.bleachcraft.salt_crust"))
				failures.add("Salt item translation prefix");
			report.put("landform_profile", HuecoLandformFeature.profile());
			if (Boolean.getBoolean("bleachcraft.huecoBenchmark"))
				report.put("generation_benchmark", benchmark(server));
			report.put("limits", List.of(
					"Bounded FULL regions and origin network; broad discovery uses analytic surface heights with FULL verification at selected coordinates.",
					"Human in-game scenery and weather passage over long play sessions remain additional review."));

			// Selects up to 16 cached chunks whose cx+cz is a multiple of 7, in load order.
			// Forcing them keeps them loaded and ticking until tick() releases them.
			var ticking = chunks.values().stream().filter(c -> Math.floorMod(c.getPos().x() + c.getPos().z(), 7) == 0).limit(16).toList();
			for (var chunk : ticking)
				level.setChunkForced(chunk.getPos().x(), chunk.getPos().z(), true);
			// Set last inside the try, so a failure anywhere earlier leaves pending null and the
			// finally block halts the server at once.
			pending = new PendingTicks(level, ticking, report, failures, output);
		} catch (Throwable error) {
			failures.add(error.toString());
			BleachcraftMod.LOGGER.error("Hueco audit failed", error);
		} finally {
			// Always written, even after an exception. With pending set, this is an interim report
			// that tick() overwrites.
			report.put("seconds", (System.nanoTime() - started) / 1e9);
			report.put("failures", failures);
			report.put("passed", failures.isEmpty());
			try {
				Files.createDirectories(output);
				Files.writeString(output.resolve("report.json"),
						new GsonBuilder().setPrettyPrinting().create().toJson(report));
			} catch (Exception error) {
				BleachcraftMod.LOGGER.error("Hueco report write", error);
			}
			// When ticks are pending, shutdown is deferred to tick().
			if (pending == null)
				server.halt(false);
		}
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		var run = pending;
		// Acts on the 80th post-tick after the handoff. The earlier calls only increment the
		// counter.
		if (run == null || ++run.ticks < 80)
			return;
		// Cleared first, so later ticks return immediately even if the scan or write below throws.
		pending = null;
		long fluids = 0, dirt = 0, gray = 0;
		var pos = new BlockPos.MutableBlockPos();
		for (var chunk : run.chunks) {
			for (int x = chunk.getPos().getMinBlockX(); x <= chunk.getPos().getMaxBlockX(); x++)
				for (int z = chunk.getPos().getMinBlockZ(); z <= chunk.getPos().getMaxBlockZ(); z++)
					for (int y = -64; y < 320; y++) {
						var block = chunk.getBlockState(pos.set(x, y, z));
						if (!block.getFluidState().isEmpty())
							fluids++;
						if (block.is(BlockTags.DIRT))
							dirt++;
						var id = BuiltInRegistries.BLOCK.getKey(block.getBlock());
						if (id.getNamespace().equals("minecraft") && UNWANTED_GEOLOGY.contains(id.getPath()))
							gray++;
					}
			// Releases each forced chunk right after it is scanned.
			run.level.setChunkForced(chunk.getPos().x(), chunk.getPos().z(), false);
		}
		run.report.put("after_ticking", Map.of("server_ticks", run.ticks, "forced_full_chunks",
				run.chunks.size(), "fluid_blocks", fluids, "dirt_blocks", dirt,
				"unwanted_gray_geology", gray));
		if (fluids > 0 || dirt > 0 || gray > 0)
			run.failures.add("Fluid/palette regression after actual server ticks");
		// Recomputed because this tick may have added a failure to the shared list.
		run.report.put("passed", run.failures.isEmpty());
		try {
			Files.writeString(run.output.resolve("report.json"),
					new GsonBuilder().setPrettyPrinting().create().toJson(run.report));
		} catch (Exception failure) {
			throw new IllegalStateException(failure);
		}
		event.getServer().halt(false);
	}

	/**
	 * Writes a coarse CSV of the analytic layout: 129 x 129 = 16,641 points at 64-block spacing
	 * over ±4096, each with surface height, biome and forest floor/roof, without generating
	 * chunks.
	 */
	private static void writeMap(Path output, NoiseBasedChunkGenerator generator, RandomState state,
			HuecoDensity layout) throws IOException {
		try (BufferedWriter writer = Files.newBufferedWriter(output.resolve("layout.csv"))) {
			writer.write("x,z,surface_y,surface_biome,forest_floor,forest_roof\n");
			for (int z = -4096; z <= 4096; z += 64)
				for (int x = -4096; x <= 4096; x += 64) {
					int y = layout.surfaceAt(x, z);
					var column = layout.column(x, z);
					// The biome is sampled two blocks above the analytic surface; the >>2 shifts
					// convert block coordinates to biome-noise quart coordinates.
					String biome = generator.getBiomeSource()
							.getNoiseBiome(x >> 2, (y + 2) >> 2, z >> 2, state.sampler())
							.unwrapKey().orElseThrow().identifier().getPath();
					writer.write(x + "," + z + "," + y + "," + biome + "," + column.floor() + ","
							+ column.roof() + "\n");
				}
		}
	}

	/**
	 * A breach candidate column; feet is the first block above the nominal forest floor.
	 */
	private record BreachSite(int x, int feet, int z) {
	}

	/**
	 * Finds up to three exposed-cavern sites whose native base column is open to the sky, then
	 * loads a bounded set of FULL chunks around them. It verifies after decoration that the sites
	 * stay sky-connected, measures opening widths, checks the palette and checks that every white
	 * dripstone component is rooted. It returns its own report map with a passed flag.
	 */
	private static Map<String, Object> inspectExposedBreaches(ServerLevel level,
			NoiseBasedChunkGenerator generator, RandomState state, HuecoDensity layout,
			Map<Long, LevelChunk> chunks, boolean reverse) {
		long start = System.nanoTime();
		var result = new LinkedHashMap<String, Object>();
		var failures = new ArrayList<String>();
		var sites = new ArrayList<BreachSite>();
		var seen = new HashSet<Long>();
		int samples = 0;
		int baseChecks = 0;
		// Searches region coordinates ring by ring out to radius 4. The labelled break stops the
		// whole search at any of the three bounds: 16,384 layout samples, 32 native column checks,
		// or three sites.
		search:
		for (int radius = 0; radius <= 4; radius++)
			for (int rx = -radius; rx <= radius; rx++)
				for (int rz = -radius; rz <= radius; rz++) {
					// Keeps only the outer ring at each radius. At radius 1 that is the 8 regions
					// around (0,0), whose centre was handled at radius 0.
					if (radius > 0 && Math.abs(rx) != radius && Math.abs(rz) != radius)
						continue;
					for (var chamber : layout.region(rx, rz).chambers())
						for (int dx = (int) -chamber.radiusX(); dx <= chamber.radiusX(); dx += 32)
							for (int dz = (int) -chamber.radiusZ(); dz <= chamber.radiusZ(); dz += 32) {
								// samples counts every grid point, including duplicates and
								// rejects, so the cap bounds total work rather than unique
								// positions.
								if (samples++ >= 16_384 || baseChecks >= 32)
									break search;
								int x = (int) Math.round(chamber.x()) + dx;
								int z = (int) Math.round(chamber.z()) + dz;
								// Packs x into the high 32 bits and z into the low 32 bits; &
								// binds tighter than ^, so z is masked before mixing. This lets
								// overlapping chamber grids skip columns already tried.
								if (!seen.add((long) x << 32 ^ z & 0xffff_ffffL))
									continue;
								var col = layout.column(x, z);
								if (!col.exposed() || !col.forest(col.floor() + 8)
										|| col.route() || layout.surfaceAt(x, z) > col.roof())
									continue;
								// The native base column is noise terrain only, without features.
								// baseChecks counts only these calls, which are the costly part of
								// the search.
								var nativeColumn = generator.getBaseColumn(x, z, level, state);
								baseChecks++;
								int feet = (int) Math.floor(col.floor()) + 1;
								int highest = -65;
								for (int y = 319; y >= -64; y--)
									if (!nativeColumn.getBlock(y).isAir()) {
										highest = y;
										break;
									}
								// Accepts only if nothing native stands above feet+1 and feet+1 is
								// air. For example, with floor 40.3, feet is 41, and any native
								// block at y 43 or higher rejects the column.
								if (highest > feet + 1 || !nativeColumn.getBlock(feet + 1).isAir())
									continue;
								sites.add(new BreachSite(x, feet, z));
								if (sites.size() == 3)
									break search;
							}
				}
		if (sites.isEmpty())
			failures.add("No native open Menos roof found within bounded current-seed discovery");
		// A 3x3 chunk window around each site; duplicates collapse in the TreeSet.
		var footprint = new TreeSet<Long>();
		for (var site : sites)
			for (int dx = -1; dx <= 1; dx++)
				for (int dz = -1; dz <= 1; dz++)
					footprint.add((long) ((site.x >> 4) + dx) << 32
							^ ((site.z >> 4) + dz) & 0xffff_ffffL);
		// Picks at most two width-measurement sites, at least 96 blocks apart. Each one adds
		// chunks along x and z out to ±192 blocks, but only if the total footprint stays within
		// 128 chunks.
		var widthSites = new ArrayList<BreachSite>();
		for (var site : sites) {
			if (widthSites.size() == 2)
				break;
			if (widthSites.stream().anyMatch(previous -> Math.hypot(site.x - previous.x,
					site.z - previous.z) < 96))
				continue;
			var proposed = new TreeSet<>(footprint);
			for (int axis = 0; axis < 2; axis++)
				for (int distance = -192; distance <= 192; distance += 4) {
					int x = site.x + (axis == 0 ? distance : 0);
					int z = site.z + (axis == 1 ? distance : 0);
					proposed.add((long) (x >> 4) << 32 ^ (z >> 4) & 0xffff_ffffL);
				}
			// If the transects would exceed the bound, this site is skipped and the footprint is
			// left unchanged, so later sites can still fit.
			if (proposed.size() <= 128) {
				footprint = proposed;
				widthSites.add(site);
			}
		}
		var order = new ArrayList<>(footprint);
		if (reverse)
			Collections.reverse(order);
		int before = chunks.size();
		// Unpacks the high and low 32 bits back to chunk x and z. Loading through get() also adds
		// these chunks to the caller's shared cache.
		for (long key : order)
			get(level, chunks, (int) (key >> 32), (int) key);
		var rows = new ArrayList<Map<String, Object>>();
		for (var site : sites) {
			int skyColumns = 0;
			int supportedColumns = 0;
			BlockPos review = null;
			// Samples a 9x9 grid at 2-block spacing over ±8 around the site, using only columns
			// the layout also marks as exposed forest.
			for (int dx = -8; dx <= 8; dx += 2)
				for (int dz = -8; dz <= 8; dz += 2) {
					int x = site.x + dx;
					int z = site.z + dz;
					var col = layout.column(x, z);
					if (!col.exposed() || !col.forest(col.floor() + 8))
						continue;
					int floor = (int) Math.floor(col.floor());
					boolean support = false;
					// Searches from two above to two below the nominal floor, top first, for a
					// solid, dry, non-wood, non-leaf block with empty collision directly above.
					// The floor moves to that block, so decoration shifted by up to two blocks
					// still counts.
					for (int offset = 2; offset >= -2; offset--) {
						var ground = new BlockPos(x, floor + offset, z);
						var block = level.getBlockState(ground);
						if (!block.isAir() && block.getFluidState().isEmpty()
								&& !block.is(BlockTags.LOGS) && !block.is(BlockTags.LEAVES)
								&& !block.getCollisionShape(level, ground).isEmpty()
								&& level.getBlockState(ground.above()).getCollisionShape(level, ground.above()).isEmpty()) {
							floor += offset;
							support = true;
							break;
						}
					}
					if (!support)
						continue;
					supportedColumns++;
					boolean open = true;
					var pos = new BlockPos.MutableBlockPos();
					// Sky-connected means every block from just above the support up to y 319 is
					// air; any block at all, including leaves, breaks the column.
					for (int y = floor + 1; y < 320; y++)
						if (!level.getBlockState(pos.set(x, y, z)).isAir()) {
							open = false;
							break;
						}
					if (open) {
						skyColumns++;
						if (review == null)
							review = new BlockPos(x, floor + 1, z);
					}
				}
			var geometry = layout.column(site.x, site.z);
			var row = new LinkedHashMap<String, Object>();
			row.put("x", site.x);
			row.put("y", site.feet);
			row.put("z", site.z);
			row.put("nominal_roof", geometry.roof());
			row.put("forest_floor", geometry.floor());
			row.put("exposed_layout", geometry.exposed());
			row.put("supported_columns", supportedColumns);
			row.put("continuous_air_to_sky_columns", skyColumns);
			row.put("full_generation_verified", true);
			row.put("passed", supportedColumns > 0 && skyColumns > 0);
			// Raised three blocks above the open column's first air block for the report.
			if (review != null)
				row.put("review_position", Map.of("x", review.getX(), "y", review.getY() + 3,
						"z", review.getZ()));
			if (supportedColumns == 0 || skyColumns == 0)
				failures.add("FULL breach lost supported sky connection at " + site.x + "," + site.z);
			rows.add(row);
		}
		var widths = new ArrayList<Map<String, Object>>();
		for (var site : widthSites)
			widths.add(finishedOpeningWidths(level, layout, chunks, site));
		long fluids = 0;
		long dirt = 0;
		long gray = 0;
		long basalAir = 0;
		var mineral = new HashSet<Long>();
		// Every footprint key was loaded above, so chunks.get finds each one here.
		for (long key : footprint) {
			var chunk = chunks.get(key);
			var pos = new BlockPos.MutableBlockPos();
			for (int x = chunk.getPos().getMinBlockX(); x <= chunk.getPos().getMaxBlockX(); x++)
				for (int z = chunk.getPos().getMinBlockZ(); z <= chunk.getPos().getMaxBlockZ(); z++)
					for (int y = -64; y < 320; y++) {
						var block = chunk.getBlockState(pos.set(x, y, z));
						if (!block.getFluidState().isEmpty())
							fluids++;
						if (block.is(BlockTags.DIRT))
							dirt++;
						if (y <= -41 && block.isAir())
							basalAir++;
						var id = BuiltInRegistries.BLOCK.getKey(block.getBlock());
						if (id.getNamespace().equals("minecraft") && UNWANTED_GEOLOGY.contains(id.getPath()))
							gray++;
						// Collects full-block white dripstone positions packed as longs; these are
						// the nodes of the connectivity check below.
						if (block.is(HuecoGeologyBlocks.WHITE_DRIPSTONE_BLOCK.get()))
							mineral.add(pos.asLong());
					}
		}
		int components = 0;
		int rooted = 0;
		int edge = 0;
		int floating = 0;
		var floatingSamples = new ArrayList<Map<String, Integer>>();
		// Breadth-first flood fill over 6-connected dripstone blocks. Each component is seeded
		// from any block still in remaining, and neighbours are removed from it once queued, so no
		// block is visited twice.
		var remaining = new HashSet<>(mineral);
		var queue = new ArrayDeque<Long>();
		while (!remaining.isEmpty()) {
			long first = remaining.iterator().next();
			remaining.remove(first);
			queue.add(first);
			boolean supported = false;
			boolean touchesEdge = false;
			while (!queue.isEmpty()) {
				var current = BlockPos.of(queue.removeFirst());
				for (var direction : Direction.values()) {
					var adjacent = current.relative(direction);
					int x = adjacent.getX();
					int y = adjacent.getY();
					int z = adjacent.getZ();
					// Neighbours outside the footprint chunks or the -64..319 range cannot be
					// judged and mark the component as touching the edge.
					long key = (long) (x >> 4) << 32 ^ (z >> 4) & 0xffff_ffffL;
					if (y < -64 || y >= 320 || !footprint.contains(key)) {
						touchesEdge = true;
						continue;
					}
					long packed = adjacent.asLong();
					if (mineral.contains(packed)) {
						if (remaining.remove(packed))
							queue.add(packed);
						continue;
					}
					// A single solid, dry, collidable neighbour roots the component. Wood, leaves
					// and pointed dripstone do not count as support.
					var block = chunks.get(key).getBlockState(adjacent);
					if (!block.isAir() && block.getFluidState().isEmpty()
							&& !block.is(BlockTags.LOGS) && !block.is(BlockTags.LEAVES)
							&& !block.is(HuecoGeologyBlocks.WHITE_POINTED_DRIPSTONE.get())
							&& !block.getCollisionShape(level, adjacent).isEmpty())
						supported = true;
				}
			}
			// Support takes priority: a rooted component that also touches the edge counts only as
			// rooted. Only unsupported components fully inside the footprint count as floating and
			// fail the check.
			components++;
			if (supported)
				rooted++;
			else if (touchesEdge)
				edge++;
			else {
				floating++;
				var p = BlockPos.of(first);
				if (floatingSamples.size() < 16)
					floatingSamples.add(Map.of("x", p.getX(), "y", p.getY(), "z", p.getZ()));
			}
		}
		if (floating > 0)
			failures.add("Floating full-block dripstone components in exposed cavern FULL sample: "
					+ floating);
		if (fluids > 0 || dirt > 0 || gray > 0 || basalAir > 0)
			failures.add("Exposed cavern dry/pale/basal regression");
		result.put("seed", level.getSeed());
		result.put("sites", rows);
		// The loop increments samples once more before breaking on the cap, so it is clamped here.
		result.put("layout_samples", Math.min(samples, 16_384));
		result.put("native_column_checks", baseChecks);
		result.put("finished_opening_cross_sections", widths);
		result.put("full_chunk_bound", 128);
		result.put("full_chunks", footprint.size());
		result.put("new_full_chunks", chunks.size() - before);
		result.put("reverse", reverse);
		result.put("fluid_blocks", fluids);
		result.put("dirt_blocks", dirt);
		result.put("unwanted_gray_geology", gray);
		result.put("basal_air", basalAir);
		result.put("macro_dripstone_components", components);
		result.put("rooted_components", rooted);
		result.put("unresolved_boundary_components", edge);
		result.put("floating_components", floating);
		result.put("floating_samples", floatingSamples);
		result.put("seconds", (System.nanoTime() - start) / 1e9);
		result.put("limits", List.of(
				"Up to three native sky-connected breach sites for the running world's seed, with 3x3 FULL windows and up to two four-block-resolution cross sections, all within 128 FULL chunks.",
				"Opening widths are contiguous transect samples at least 24 blocks below the unbreached nominal terrain. They are not full 2D diameters or population distributions; cross sections touching their 192-block endpoints are lower bounds.",
				"Finished heights exclude logs/leaves and include solid mineral formations, so rooted spikes can divide the visible opening width.",
				"Actual full-block dripstone connectivity is checked after all decoration. Unrooted components touching the sample boundary remain explicitly unresolved."));
		result.put("failures", failures);
		result.put("passed", failures.isEmpty());
		return result;
	}

	/**
	 * Measures, for one site and each axis, how many 4-block samples through the centre are open,
	 * i.e. at least 24 blocks below the nominal roof surface. Heights come from the finished
	 * chunks after decoration.
	 */
	private static Map<String, Object> finishedOpeningWidths(ServerLevel level,
			HuecoDensity layout, Map<Long, LevelChunk> chunks, BreachSite site) {
		var axes = new ArrayList<Map<String, Object>>();
		for (int axis = 0; axis < 2; axis++) {
			var samples = new ArrayList<Map<String, Object>>();
			// 97 samples cover -192..+192 blocks at 4-block spacing; index 48 is the site itself.
			boolean[] open = new boolean[97];
			for (int i = 0; i < open.length; i++) {
				int distance = (i - 48) * 4;
				int x = site.x + (axis == 0 ? distance : 0);
				int z = site.z + (axis == 1 ? distance : 0);
				// Every probe is on one of the two axis lines added to the footprint when this
				// site was accepted, so a missing chunk means the footprint and the probes have
				// diverged.
				long key = (long) (x >> 4) << 32 ^ (z >> 4) & 0xffff_ffffL;
				var chunk = chunks.get(key);
				if (chunk == null)
					throw new IllegalStateException("Width probe escaped its bounded FULL footprint");
				// finished is one above the highest solid, dry, collidable block, ignoring wood
				// and leaves; -65 remains if the column has no such block.
				int finished = -65;
				var pos = new BlockPos.MutableBlockPos();
				for (int y = 319; y >= -64; y--) {
					var state = chunk.getBlockState(pos.set(x, y, z));
					if (!state.isAir() && state.getFluidState().isEmpty()
							&& !state.is(BlockTags.LOGS) && !state.is(BlockTags.LEAVES)
							&& !state.getCollisionShape(level, pos).isEmpty()) {
						finished = y + 1;
						break;
					}
				}
				// The nominal roof height comes from the layout's density function, evaluated at y
				// 0 without any generated blocks.
				double nominal = layout.roofSurface().compute(
						new DensityFunction.SinglePointContext(x, 0, z));
				double drop = nominal - finished;
				open[i] = drop >= 24;
				samples.add(Map.of("x", x, "z", z, "finished_surface_y", finished,
						"nominal_surface_y", nominal, "drop_blocks", drop, "opening", open[i]));
			}
			// Grows outward from index 48 while neighbours stay open. For example, open indices
			// 45..50 give low 45 and high 50, so the width is 6 x 4 = 24 blocks; a closed centre
			// reports width 0.
			int low = 48;
			int high = 48;
			if (open[48]) {
				while (low > 0 && open[low - 1])
					low--;
				while (high < 96 && open[high + 1])
					high++;
			}
			// Truncation is flagged when the run reaches index 0 or 96, where the true opening may
			// extend past ±192.
			axes.add(Map.of("axis", axis == 0 ? "x" : "z", "center_is_open", open[48],
					"sample_spacing_blocks", 4, "contiguous_width_blocks",
					open[48] ? (high - low + 1) * 4 : 0,
					"endpoint_truncated", open[48] && (low == 0 || high == 96),
					"samples", samples));
		}
		return Map.of("x", site.x, "z", site.z, "axes", axes,
				"measurement_stage", "FULL after decoration", "opening_drop_threshold_blocks", 24,
				"half_extent_blocks", 192);
	}

	/**
	 * Times three 2x2 chunk requests per dimension, in milliseconds. The starting chunk x moves 16
	 * chunks each round so each request hits chunks not yet loaded by earlier rounds.
	 */
	private static Map<String, Object> benchmark(MinecraftServer server) {
		var result = new LinkedHashMap<String, Object>();
		for (var key : List.of(BleachDimensions.SOUL_SOCIETY,
				BleachDimensions.SILBERN, BleachDimensions.HUECO_MUNDO)) {
			ServerLevel level = Objects.requireNonNull(server.getLevel(key));
			var samples = new ArrayList<Double>();
			for (int i = 0; i < 3; i++) {
				long before = System.nanoTime();
				int cx = 288 + i * 16;
				int cz = 288;
				for (int dx = 0; dx < 2; dx++)
					for (int dz = 0; dz < 2; dz++)
						level.getChunk(cx + dx, cz + dz);
				samples.add((System.nanoTime() - before) / 1e6);
			}
			result.put(key.identifier().toString(), samples);
		}
		result.put("method", "Three fresh 2x2 FULL requests per dimension, seed42, identical chunk coordinates (288+16*i,288); serial cold startup and neighboring status work included. Different ecology makes this a bounded runtime comparison, not a universal speed guarantee.");
		return result;
	}

	/**
	 * Reads the "biomes" array from the bundled QA JSON and keeps only the part after the first
	 * colon.
	 */
	private static Set<String> expectedCatalog() {
		try (InputStream input = BleachcraftMod.class
				.getResourceAsStream("/data/bleachcraft/worldgen/qa/hueco_mundo_expected_biomes.json")) {
			var rows = JsonParser.parseReader(new InputStreamReader(Objects.requireNonNull(input),
							StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("biomes");
			var ids = new HashSet<String>();
			// An entry without a colon throws here, and the failure is wrapped below, so EXPECTED
			// and the whole class fail to initialise.
			for (var row : rows)
				ids.add(row.getAsString().split(":", 2)[1]);
			return Set.copyOf(ids);
		} catch (Exception failure) {
			throw new IllegalStateException("Missing authored Hueco QA catalog", failure);
		}
	}

	/**
	 * Searches outward from the origin on a 192-block grid, one square ring at a time, sampling
	 * biomes analytically from the RandomState without loading chunks. It keeps the first stable
	 * sighting of each biome.
	 */
	private static Map<String, Site> discover(NoiseBasedChunkGenerator generator, RandomState state,
			HuecoDensity layout) {
		var found = new LinkedHashMap<String, Site>();
		// found.size() is only checked between rings, so the ring being searched is always
		// finished. The search ends at radius 12,288 even if some biomes were never found.
		for (int radius = 0; radius <= 12_288 && found.size() < EXPECTED.size(); radius += 192)
			for (int x = -radius; x <= radius; x += 192)
				for (int z = -radius; z <= radius; z += 192) {
					// Skips interior points already covered by smaller rings. At radius 192 that
					// leaves the 8 points around (0,0).
					if (radius > 0 && Math.abs(x) != radius && Math.abs(z) != radius)
						continue;
					int h = layout.surfaceAt(x, z) + 2;
					var c = layout.column(x, z);
					// Probes each grid point at the surface (h), just above the forest floor, and
					// four fixed depths. The first height that passes wins for each biome.
					for (int y : new int[] { h, (int) c.floor() + 12, -16, 8, 32, 56 }) {
						String id = generator.getBiomeSource()
								.getNoiseBiome(x >> 2, y >> 2, z >> 2, state.sampler())
								.unwrapKey().orElseThrow().identifier().getPath();
						// stableBiome rejects positions near biome borders, so the later FULL
						// check at the same spot does not land in a neighbour.
						if (found.containsKey(id) || !stableBiome(generator, state, id, x, y, z))
							continue;
						// Cavern biomes must have air at the probe and four blocks above in the
						// noise-only base column, so the FULL check samples open cave space rather
						// than solid rock.
						if (id.endsWith("caverns")) {
							var column = generator.getBaseColumn(x, z,
									new LevelHeightAccessor() {
										@Override
										public int getHeight() {
											return 384;
										}

										@Override
										public int getMinY() {
											return -64;
										}
									}, state);
							if (!column.getBlock(y).isAir() || !column.getBlock(y + 4).isAir())
								continue;
						} else if (y != h) {
							continue;
						}
						found.put(id, new Site(id, x, y, z));
					}
				}
		return found;
	}

	/**
	 * True only if all 18 samples in the box ±8 horizontally and ±4 vertically around the point
	 * report the same biome path.
	 */
	private static boolean stableBiome(NoiseBasedChunkGenerator generator, RandomState state,
			String id, int x, int y, int z) {
		for (int dx : new int[] { -8, 0, 8 })
			for (int dz : new int[] { -8, 0, 8 })
				for (int dy : new int[] { -4, 4 })
					if (!generator.getBiomeSource()
							.getNoiseBiome((x + dx) >> 2, (y + dy) >> 2, (z + dz) >> 2, state.sampler())
							.unwrapKey().orElseThrow().identifier().getPath().equals(id))
						return false;
		return true;
	}

	/**
	 * Returns a cached chunk or loads it through the level, so repeated requests for a chunk
	 * during one run cost only a map lookup.
	 */
	private static LevelChunk get(ServerLevel level, Map<Long, LevelChunk> chunks, int x, int z) {
		// Same packing as in the breach code: chunk x in the high 32 bits, chunk z masked into the
		// low 32 bits, so negative z does not bleed into x.
		long key = (long) x << 32 ^ z & 0xffff_ffffL;
		return chunks.computeIfAbsent(key, k -> level.getChunk(x, z));
	}

}
