/*
 * Runs a one-shot audit after server start, enabled only by a system property, that checks whether
 * two aquatic animals may spawn naturally at a fixed site. It loads a 3x3 block of FULL chunks in
 * each of two dimensions and probes a grid of positions with every spawn check. For each probe it
 * records the biome tag, the spawn table entry count, water, placement, rule and obstruction
 * results. It also checks one position just above the level floor, which both rule checks are
 * expected to reject. The JSON report is rewritten as it goes and always once more in a finally
 * block, after which the server is halted whether or not the audit passed.
 */
package net.mcreator.bleachcraft.worldgen.silbern;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.mcreator.bleachcraft.entity.animal.AbstractBleachAnimalEntity;
import net.mcreator.bleachcraft.entity.animal.AnimalDefinition;
import net.mcreator.bleachcraft.registry.BleachAnimals;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.fauna.AnimalHabitatRules;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

@EventBusSubscriber(modid = "bleachcraft")
public final class SilbernAquaticSpawnAudit {
	/**
	 * Block coordinates of the sampled site; 27648/16 = 1728 and -32256/16 = -2016, so the chunk
	 * loops below cover a 3x3 square centred on this column.
	 */
	private static final int X = 27648;
	private static final int Z = -32256;
	/**
	 * Offsets within the site's chunk and the heights probed at each, giving 4 x 4 x 6 = 96
	 * positions per species, the count the limitations text states.
	 */
	private static final int[] OFFSETS = {2, 6, 10, 14};
	private static final int[] HEIGHTS = {-384, -376, -368, -352, -320, -288};

	private SilbernAquaticSpawnAudit() {
	}

	@SubscribeEvent
	public static void onServerStarted(ServerStartedEvent event) {
		// Boolean.getBoolean is false unless the property is exactly "true", so normal server
		// starts skip the audit entirely.
		if (!Boolean.getBoolean("bleachcraft.silbernAquaticAudit")) return;
		MinecraftServer server = event.getServer();
		Path output = Path.of(System.getProperty("bleachcraft.soulSocietyAuditDir", "silbern-aquatic-audit"))
				.toAbsolutePath().normalize().resolve("aquatic-spawns.json");
		// LinkedHashMap keeps insertion order, so the JSON keys come out in the order they are put
		// here.
		Map<String, Object> report = new LinkedHashMap<>();
		List<String> failures = new ArrayList<>();
		List<Map<String, Object>> dimensions = new ArrayList<>();
		long start = System.nanoTime();
		report.put("schema_version", 1);
		report.put("status", "running");
		report.put("bop_loaded", ModList.get().isLoaded("biomesoplenty"));
		// The failures and dimensions lists go into the report by reference, so anything added
		// later shows up in every later save.
		report.put("failures", failures);
		report.put("dimensions", dimensions);
		report.put("limitations", List.of(
				"This checks actual generated water, registered NATURAL spawn predicates and entity second-stage checks; "
						+ "it does not observe distance-limited natural population or AI.",
				"No entity is added and no blocks or production gameplay state are edited.",
				"A fixed seed12345 Mariana site, 3x3 FULL chunks per dimension and 96 candidate positions per species "
						+ "are the complete bounded sample."));
		try {
			// The site and its expected results are tied to seed 12345; any other seed fails at
			// once, and the finally block still writes the report and halts.
			if (server.overworld().getSeed() != 12345L)
				throw new IllegalStateException("Wrong seed for the verified site");
			if (Boolean.getBoolean("bleachcraft.silbernAudit") || Boolean.getBoolean("bleachcraft.shadowsAudit"))
				throw new IllegalStateException("The aquatic probe must run without the broad or travel audits");
			// The code source may be a jar or a class directory, and sha256 handles both cases, so
			// the report records exactly which build produced it.
			Path artifact = Path
					.of(SilbernAquaticSpawnAudit.class.getProtectionDomain()
							.getCodeSource().getLocation().toURI());
			report.put("artifact_sha256", sha256(artifact));
			report.put("loaded_code_source", artifact.toString());
			report.put("world_seed", 12345L);
			// Saving before any chunk work leaves a "running" report on disk even if the server
			// dies mid-audit.
			save(output, report);
			for (ResourceKey<Level> key : List.of(BleachDimensions.SOUL_SOCIETY, BleachDimensions.SILBERN)) {
				ServerLevel level = server.getLevel(key);
				if (level == null) throw new IllegalStateException("Missing dimension " + key.identifier());
				Map<String, Object> dimension = new LinkedHashMap<>();
				dimensions.add(dimension);
				dimension.put("dimension", key.identifier().toString());
				dimension.put("region_center", List.of(X, -371, Z));
				dimension.put("min_y", level.getMinY());
				for (int cz = -2017; cz <= -2015; cz++)
					for (int cx = 1727; cx <= 1729; cx++) {
						// The 180-second limit is checked once before each chunk load, so a single
						// slow load can overrun it before the throw happens.
						if ((System.nanoTime() - start) / 1_000_000_000.0 > 180.0)
							throw new IllegalStateException("Aquatic probe exceeded 180 seconds");
						// The final true forces generation up to FULL, which places the water and
						// biomes that the probes below read.
						level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, true);
					}
				dimension.put("full_chunks", 9);
				List<Map<String, Object>> species = new ArrayList<>();
				dimension.put("species", species);
				for (AnimalDefinition animal : List.of(AnimalDefinition.ANGLER_FISH, AnimalDefinition.SEA_SQUID)) {
					// TYPES maps each definition to a DeferredHolder; the unchecked casts unwrap
					// it to the registered entity type.
					EntityType<? extends AbstractBleachAnimalEntity> type =
							(EntityType<? extends AbstractBleachAnimalEntity>) ((DeferredHolder<?, ?>) BleachAnimals.TYPES
									.get(animal)).get();
					Map<String, Object> row = new LinkedHashMap<>();
					species.add(row);
					row.put("entity", "bleachcraft:" + animal.registryId());
					List<Map<String, Object>> samples = new ArrayList<>();
					row.put("samples", samples);
					int eligible = 0;
					for (int dx : OFFSETS) {
						for (int dz : OFFSETS) {
							for (int y : HEIGHTS) {
								BlockPos pos = new BlockPos(X + dx, y, Z + dz);
								Holder<Biome> biome = level.getBiome(pos);
								boolean habitat = biome.is(TagKey.create(Registries.BIOME, Identifier
										.fromNamespaceAndPath("bleachcraft", "fauna/" + animal.registryId())));
								// Counts the biome's spawn entries for this exact type in the
								// animal's category; a position passes only with exactly one
								// entry, so zero or a duplicate both fail.
								long spawnEntries = biome.value().getMobSettings().getMobs(animal.category()).unwrap()
										.stream().filter(entry -> entry.value().type() == type).count();
								boolean water = level.getFluidState(pos).is(FluidTags.WATER);
								boolean placement = SpawnPlacements.isSpawnPositionOk(type, level, pos);
								boolean direct = AnimalHabitatRules.canSpawn(type, level, EntitySpawnReason.NATURAL,
										pos, level.getRandom());
								boolean registered = SpawnPlacements.checkSpawnRules(type, level,
										EntitySpawnReason.NATURAL, pos, level.getRandom());
								// The entity is created only to run its own spawn and obstruction
								// checks; it is never added to the level and is discarded straight
								// after.
								AbstractBleachAnimalEntity entity =
										type.create(level, EntitySpawnReason.NATURAL);
								boolean entityRules = false;
								boolean obstruction = false;
								if (entity != null) {
									entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
									entityRules = entity.checkSpawnRules(level, EntitySpawnReason.NATURAL);
									obstruction = entity.checkSpawnObstruction(level);
									entity.discard();
								}
								// Eligible only if every check agrees, so one false check marks
								// the sample ineligible even when the others pass.
								boolean pass = water && habitat && spawnEntries == 1 && placement && direct
										&& registered && entityRules && obstruction;
								if (pass) eligible++;
								Map<String, Object> sample = new LinkedHashMap<>();
								sample.put("position", List.of(pos.getX(), pos.getY(), pos.getZ()));
								sample.put("biome", biome.unwrapKey().orElseThrow().identifier().toString());
								sample.put("water", water);
								sample.put("habitat_tag", habitat);
								sample.put("spawn_table_entries", spawnEntries);
								sample.put("raw_brightness", level.getRawBrightness(pos, 0));
								sample.put("placement", placement);
								sample.put("direct_rules", direct);
								sample.put("registered_rules", registered);
								sample.put("entity_rules", entityRules);
								sample.put("entity_obstruction", obstruction);
								sample.put("eligible", pass);
								samples.add(sample);
								// The registered placement predicate should give the same answer
								// as calling the habitat rules directly; any mismatch is logged as
								// a failure.
								if (direct != registered) failures.add(key.identifier()
										+ " registered predicate differs at " + pos + " for " + animal);
							}
						}
					}
					row.put("eligible_negative_y_positions", eligible);
					row.put("sampled_positions", samples.size());
					if (eligible == 0) failures.add("No fully eligible negative-Y water for "
							+ key.identifier() + " " + animal);
					// The negative control sits five blocks above the level's minimum Y, and it
					// passes only if both the direct and the registered check reject it.
					BlockPos belowFloor = new BlockPos(27654, level.getMinY() + 5, -32250);
					boolean bottomRejected = !AnimalHabitatRules.canSpawn(type, level, EntitySpawnReason.NATURAL,
							belowFloor, level.getRandom())
							&& !SpawnPlacements.checkSpawnRules(type, level, EntitySpawnReason.NATURAL,
							belowFloor, level.getRandom());
					row.put("below_floor_negative_control", Map.of("position",
							List.of(belowFloor.getX(), belowFloor.getY(), belowFloor.getZ()),
							"actual_block", level.getBlockState(belowFloor).toString(),
							"rejected", bottomRejected));
					if (!bottomRejected) failures.add("Bottom exclusion failed for "
							+ key.identifier() + " " + animal);
				}
				// Saving after each dimension keeps the finished dimensions on disk if the next
				// one throws.
				save(output, report);
			}
			report.put("status", "complete");
		} catch (Exception error) {
			failures.add(error.toString());
			report.put("status", "error");
		} finally {
			report.put("elapsed_seconds", (System.nanoTime() - start) / 1_000_000_000.0);
			// Passing needs both an empty failure list and a "complete" status, so an exception
			// fails the report even when no check failed.
			report.put("passed", failures.isEmpty() && "complete".equals(report.get("status")));
			try {
				save(output, report);
			} catch (Exception error) {
				throw new IllegalStateException("Cannot write aquatic audit", error);
			} finally {
				// The halt runs even when the final save throws, so an audit run always ends the
				// server.
				server.halt(false);
			}
		}
	}

	/**
	 * Each save overwrites the whole file with the full report; the parent directory is created
	 * first because the audit directory may not exist yet.
	 */
	private static void save(Path path, Map<String, Object> report) throws IOException {
		Files.createDirectories(path.getParent());
		Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(report) + "\n",
				StandardCharsets.UTF_8);
	}

	private static String sha256(Path path) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		List<Path> files = new ArrayList<>();
		if (Files.isDirectory(path)) {
			try (Stream<Path> walk = Files.walk(path)) {
				walk.filter(Files::isRegularFile).sorted().forEach(files::add);
			}
		} else files.add(path);
		for (Path file : files) {
			// For a directory, each file's path relative to the root, with forward slashes and a
			// NUL terminator, is hashed before its bytes, so renaming a file changes the digest; a
			// single jar contributes only its bytes.
			if (!file.equals(path)) digest.update((path.relativize(file).toString().replace('\\', '/') + "\0")
					.getBytes(StandardCharsets.UTF_8));
			try (InputStream input = Files.newInputStream(file)) {
				byte[] buffer = new byte[65_536];
				int count;
				while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
			}
		}
		return HexFormat.of().formatHex(digest.digest());
	}
}
